// Stand-in for cocos2d-android's CCFormatter (no drawing).
package org.cocos2d.utils;

public class CCFormatter {
	public static String format(String format, Object... args) {
		return String.format(format, args);
	}
}
