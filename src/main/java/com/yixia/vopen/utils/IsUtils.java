/*
 * True for a null or empty collection, so callers need no separate null check.
 */
package com.yixia.vopen.utils;

import java.util.Collection;

public class IsUtils {

	public static boolean isNullOrEmpty(Collection<?> list) {
		return list == null || list.isEmpty();
	}
}
