package com.tallavik.android.nabu.controller.tape.server.tasks;

/**
 * Posted when a fitness history store ran without a response to store.
 */
public class Placeholder {
}
