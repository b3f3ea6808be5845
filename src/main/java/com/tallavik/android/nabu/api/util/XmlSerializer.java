/*
 * Converts an object to an XML string with Simple XML's Persister, and returns null if
 * serialization throws.
 */
package com.tallavik.android.nabu.api.util;

import java.io.ByteArrayOutputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class XmlSerializer {

	public String serialize(Object object){
		final Serializer serializer = new Persister();
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		String xml = null;
		try {
			serializer.write(object, outputStream);
			xml = outputStream.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xml;
	}
}
