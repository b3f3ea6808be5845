/*
 * Holds a login name with its verified flag and a timestamp, where -1 means no timestamp was
 * given. Equality compares only the login string, so entries that differ in flag or timestamp
 * count as equal.
 */
package com.tallavik.synapsesdk;

public class LoginData
{
	public String Login;
	public boolean Verified;
	public long TimeStamp;
	
	public LoginData()
	{
		Login = "";
		Verified = false;
		TimeStamp = -1;
	}
	    
	public LoginData(String login, boolean verified)
	{
		Login = login;
		Verified = verified;
		TimeStamp = -1;
	}
	
	public LoginData(String login, boolean verified, long timeStamp)
	{
		Login = login;
		Verified = verified;
		TimeStamp = timeStamp;
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (other instanceof LoginData)
		{
			return ((LoginData)other).Login.equals(Login);
		}
		return false;
	}
	
	@Override
	public String toString()
	{
		return "LoginData [Login=" + Login + ", Verified=" + Verified + "]";
	}
}
