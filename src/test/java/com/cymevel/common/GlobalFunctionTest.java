package com.cymevel.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The size and duration shown on each row of the recordings screen.
 */
public class GlobalFunctionTest {

	@Test
	public void formatSizePicksTheUnit() {
		assertEquals("512B", GlobalFunction.formatSize(512));
		assertEquals("1.5KB", GlobalFunction.formatSize(1536));
		assertEquals("2.5MB", GlobalFunction.formatSize(2621440));
	}

	@Test
	public void formatTimeSplitsHoursMinutesAndSeconds() {
		assertEquals("00:02:05", GlobalFunction.formatTime(125000));
		assertEquals("01:02:05", GlobalFunction.formatTime(3725000));
	}
}
