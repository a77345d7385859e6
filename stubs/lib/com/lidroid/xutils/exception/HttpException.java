// Stand-in for xUtils 2 (com.lidroid.xutils.exception.HttpException): a failed request (I/O error or HTTP
// status >= 300; exceptionCode is the status, or 0).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private final int exceptionCode;

	public HttpException(int exceptionCode, String msg, Throwable cause) {
		super(msg, cause);
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
