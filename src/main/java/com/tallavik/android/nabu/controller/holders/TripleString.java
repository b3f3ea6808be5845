/*
 * Holds three strings set once by the constructor and read through getters; each parameter goes to
 * the field of the same name.
 */
package com.tallavik.android.nabu.controller.holders;

public class TripleString {
    String first, second, third;
    public TripleString(String first, String second, String third) {
        this.first = first;
        this.third = third;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    public String getThird() {
        return third;
    }
}
