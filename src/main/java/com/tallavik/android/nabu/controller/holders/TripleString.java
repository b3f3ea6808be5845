package com.tallavik.android.nabu.controller.holders;

/**
 * Only first and second have getters. Third is reachable only within this package.
 */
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
}
