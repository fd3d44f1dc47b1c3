/*
 * Derived durations: DAY = 24 × 3,600,000 = 86,400,000 ms.
 */
package me.belratro.util;

/**
 * Durations in milliseconds.
 */
public class TimeConstants {
	public static final long HOUR = 60 * 60 * 1000L;
	public static final long DAY = 24 * HOUR;
}
