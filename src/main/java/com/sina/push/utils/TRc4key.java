/*
 * Holds two int counters x, y and a 256-byte state.
 */
package com.sina.push.utils;

public class TRc4key {
	int x;
	int y;
	byte[] state=new byte[256];
}
