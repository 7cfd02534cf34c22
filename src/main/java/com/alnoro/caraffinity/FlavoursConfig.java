/*
 * Holds a single compile-time build flag, DEV, set to false.
 */
package com.alnoro.caraffinity;

public class FlavoursConfig {
	public static final boolean DEV = false;
}
