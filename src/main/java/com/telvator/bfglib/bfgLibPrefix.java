/*
 * Packs library version numbers into single ints so that versions compare as plain integers.
 */
package com.telvator.bfglib;

public class bfgLibPrefix {
	public static int BFGLIB_VERSION_5_5_0_0 = BFGLIB_VERSION_MAKER(5, 5, 0, 0);
	public static int BFGLIB_VERSION_5_4_0_0 = BFGLIB_VERSION_MAKER(5, 4, 0, 0);
	public static int BFGLIB_VERSION_5_3_0_0 = BFGLIB_VERSION_MAKER(5, 3, 0, 0);
	public static int BFGLIB_VERSION_5_2_1_0 = BFGLIB_VERSION_MAKER(5, 2, 1, 0);
	public static int BFGLIB_VERSION_5_2_0_0 = BFGLIB_VERSION_MAKER(5, 2, 0, 0);
	public static int BFGLIB_VERSION_5_1_0_1 = BFGLIB_VERSION_MAKER(5, 1, 0, 1);
	public static int BFGLIB_VERSION_5_1_0_0 = BFGLIB_VERSION_MAKER(5, 1, 0, 0);
	public static int BFGLIB_VERSION_5_0_0_0 = BFGLIB_VERSION_MAKER(5, 0, 0, 0);
	public static int BFGLIB_VERSION_4_1_0_0 = BFGLIB_VERSION_MAKER(4, 1, 0, 0);
	public static int BFGLIB_VERSION_4_0_0_0 = BFGLIB_VERSION_MAKER(4, 0, 0, 0);
	public static int BFGLIB_VERSION_3_1_0_0 = BFGLIB_VERSION_MAKER(3, 1, 0, 0);
	public static int BFGLIB_VERSION_3_0_0_0 = BFGLIB_VERSION_MAKER(3, 0, 0, 0);
	public static int BFGLIB_VERSION_2_1_0_1 = BFGLIB_VERSION_MAKER(2, 1, 0, 1);
	public static int BFGLIB_VERSION_2_2_1_0 = BFGLIB_VERSION_MAKER(2, 2, 1, 0);
	
	/**
	 * The version this library reports as its own.
	 */
	public static int BFGLIB_VERSION_CURRENT = BFGLIB_VERSION_5_5_0_0;

	private static int BFGLIB_VERSION_MAKER(int major, int minor, int revision, int build) {
		return (major & 0xff) << 24 | (minor & 0xff) << 16 | (revision & 0xff) << 8 | (build & 0xff);
	}
}
