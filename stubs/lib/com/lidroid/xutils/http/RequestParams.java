// Stand-in for xUtils 2 (com.lidroid.xutils.http.RequestParams): query-string and body parameters of an
// HttpUtils request. The body is form-encoded, or multipart once a File was added.
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	private final String charset;
	private final List<NameValuePair> queryParams = new ArrayList<>();
	// 按加入顺序：值为 String 或 File
	private final List<Object[]> bodyParams = new ArrayList<>();
	private boolean hasFile;

	public RequestParams() {
		this("UTF-8");
	}

	public RequestParams(String charset) {
		this.charset = charset;
	}

	public String getCharset() {
		return charset;
	}

	/** 同名参数可加多次；null 当作空串 */
	public void addQueryStringParameter(String name, String value) {
		queryParams.add(new BasicNameValuePair(name, value == null ? "" : value));
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new Object[] { name, value == null ? "" : value });
	}

	public void addBodyParameter(String name, File file) {
		bodyParams.add(new Object[] { name, file });
		hasFile = true;
	}

	public List<NameValuePair> getQueryStringParams() {
		return queryParams;
	}

	/** 请求体：无参数时为 null */
	public HttpEntity getEntity() {
		if (bodyParams.isEmpty())
			return null;
		Charset cs = Charset.forName(charset);
		if (!hasFile) {
			List<NameValuePair> pairs = new ArrayList<>();
			for (Object[] p : bodyParams)
				pairs.add(new BasicNameValuePair((String) p[0], (String) p[1]));
			return new UrlEncodedFormEntity(pairs, cs);
		}
		MultipartEntityBuilder b = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
				.setCharset(cs);
		ContentType text = ContentType.create("text/plain", cs);
		for (Object[] p : bodyParams) {
			if (p[1] instanceof File) {
				File f = (File) p[1];
				b.addBinaryBody((String) p[0], f, ContentType.APPLICATION_OCTET_STREAM, f.getName());
			} else {
				b.addTextBody((String) p[0], (String) p[1], text);
			}
		}
		return b.build();
	}
}
