// Stand-in for xUtils 2 (com.lidroid.xutils.http.ResponseInfo): the result of a request handed to onSuccess.
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

	/** 响应正文（String）或下载的文件（File） */
	public final T result;

	/**
	 * Carries only the result; xUtils 2 also gives the status code, reason phrase and headers.
	 */
	public ResponseInfo(T result) {
		this.result = result;
	}
}
