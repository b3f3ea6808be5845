/*
 * Mutable pair of ints, both zero until set, with no equality override.
 */
package com.tallavik.android.nabu.controller.models;

public class IntPair {
    public int first;
    public int second;
}
