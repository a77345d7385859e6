// Stand-in for xUtils 2 (com.lidroid.xutils.exception.HttpException): a failed request (I/O error or HTTP
// status >= 300).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	/**
	 * Keeps no status code, unlike xUtils 2, whose HttpException gives one through
	 * getExceptionCode.
	 */
	public HttpException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
