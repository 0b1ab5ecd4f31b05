/*
 * Stand-in for the Crashlytics crash-reporting kit (not served on any registry reached here): the kit
 * that App hands to Fabric.with, with nothing in it.
 */
package com.crashlytics.android;

public class Crashlytics {
}
