/*
 * Tests a whole string against a regex, compiling the pattern on every call; a null input is false
 * without touching the regex.
 */
package com.draretia.circle.util;

import java.util.regex.Pattern;

/**
 * 正则校验。
 */
public class Validator {

	/** input 整体匹配 regex 时为 true */
	public static boolean validate(String regex, String input) {
		return input != null && Pattern.matches(regex, input);
	}
}
