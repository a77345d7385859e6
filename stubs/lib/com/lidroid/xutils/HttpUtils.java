// Stand-in for xUtils 2 (com.lidroid.xutils.HttpUtils): asynchronous HTTP requests and downloads, sent with
// Apache httpclient 4.5 on a pool of daemon threads; the callbacks run on the Android main thread.
// Each HttpUtils keeps its own cookie store (or the one given to configCookieStore), so a session cookie
// set by the server travels on later requests of the same instance.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpUtils {

	static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "xutils-http");
		t.setDaemon(true);
		return t;
	});

	// 系统代理与 trustStore 生效；超时 15 秒。https 用下面的 TlsSocketFactory：Robolectric 的 android-all 带着
	// 旧版 org.apache.http.conn.ssl 校验器，会使 httpclient 自己的 SSLConnectionSocketFactory 无法初始化。
	static final CloseableHttpClient CLIENT;
	static {
		PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.INSTANCE)
						.register("https", new TlsSocketFactory()).build());
		cm.setDefaultMaxPerRoute(10);
		cm.setMaxTotal(30);
		CLIENT = HttpClients.custom().useSystemProperties().setConnectionManager(cm)
				.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(15000).setSocketTimeout(15000)
						.setConnectionRequestTimeout(15000).build())
				.build();
	}

	private CookieStore cookieStore = new BasicCookieStore();

	public HttpUtils() {
	}

	public void configCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	public <T> void send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
		send(method, url, null, callBack);
	}

	/**
	 * Returns nothing, so a request cannot be cancelled; xUtils 2 returns an HttpHandler.
	 */
	public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<T> callBack) {
		start(callBack, () -> {
			HttpRequestBase req = build(method, url, params);
			try (CloseableHttpResponse resp = execute(req)) {
				checkStatus(resp);
				HttpEntity entity = resp.getEntity();
				// The body is decoded with the charset of the params, or UTF-8 without params.
				// xUtils 2 uses the response charset of the HttpUtils instance, set by
				// configResponseTextCharset.
				String charset = params != null ? params.getCharset() : "UTF-8";
				String body = entity == null ? "" : EntityUtils.toString(entity, charset);
				@SuppressWarnings("unchecked")
				T result = (T) body;
				return result;
			}
		});
	}

	public void download(String url, String target, RequestCallBack<File> callBack) {
		download(url, target, false, false, callBack);
	}

	/** autoResume / autoRename 不支持：总是从头下载到 target */
	public void download(final String url, final String target, boolean autoResume, boolean autoRename,
			final RequestCallBack<File> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		start(callBack, () -> {
			try (CloseableHttpResponse resp = execute(new HttpGet(url))) {
				checkStatus(resp);
				File file = new File(target);
				File dir = file.getAbsoluteFile().getParentFile();
				if (dir != null)
					dir.mkdirs();
				HttpEntity entity = resp.getEntity();
				long length = entity == null ? -1 : entity.getContentLength();
				long current = 0, lastReport = 0;
				try (OutputStream out = new FileOutputStream(file)) {
					if (entity != null) {
						InputStream in = entity.getContent();
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) != -1;) {
							out.write(buf, 0, n);
							current += n;
							long now = System.currentTimeMillis();
							// Progress is posted at most every 200 ms, while xUtils 2 follows the
							// callback's rate, which is 1000 ms unless set.
							if (callBack != null && length > 0 && now - lastReport >= 200) {
								lastReport = now;
								final long cur = current;
								main.post(() -> callBack.onLoading(length, cur, false));
							}
						}
					}
				}
				if (callBack != null && current > 0) {
					final long total = current;
					main.post(() -> callBack.onLoading(total, total, false));
				}
				return file;
			}
		});
	}

	private interface Task<T> {
		T run() throws Exception;
	}

	/** onStart 在调用线程（主线程）上、请求之前；结果总在 send 返回之后投递到主线程 */
	private static <T> void start(final RequestCallBack<T> callBack, final Task<T> task) {
		final Handler main = new Handler(Looper.getMainLooper());
		// onStart is called here, synchronously on the calling thread, before send returns. In
		// xUtils 2 it reaches the main thread later, from the worker.
		if (callBack != null)
			callBack.onStart();
		EXECUTOR.execute(() -> {
			try {
				final T result = task.run();
				if (callBack != null)
					main.post(() -> callBack.onSuccess(new ResponseInfo<T>(result)));
			} catch (Throwable e) {
				final HttpException he = e instanceof HttpException ? (HttpException) e
						: new HttpException(String.valueOf(e), e);
				if (callBack != null)
					main.post(() -> callBack.onFailure(he, he.getMessage()));
			}
		});
	}

	private static HttpRequestBase build(HttpRequest.HttpMethod method, String url, RequestParams params) {
		if (params != null && !params.getQueryStringParams().isEmpty())
			url += (url.indexOf('?') >= 0 ? "&" : "?")
					+ URLEncodedUtils.format(params.getQueryStringParams(), params.getCharset());
		if (method == HttpRequest.HttpMethod.GET)
			return new HttpGet(url);
		HttpPost post = new HttpPost(url);
		if (params != null)
			post.setEntity(params.getEntity());
		return post;
	}

	private CloseableHttpResponse execute(HttpRequestBase req) throws IOException {
		HttpClientContext ctx = HttpClientContext.create();
		ctx.setCookieStore(cookieStore);
		return CLIENT.execute(req, ctx);
	}

	private static void checkStatus(CloseableHttpResponse resp) throws HttpException {
		StatusLine st = resp.getStatusLine();
		if (st.getStatusCode() >= 300) {
			EntityUtils.consumeQuietly(resp.getEntity());
			String reason = st.getReasonPhrase();
			throw new HttpException(
					reason == null || reason.isEmpty() ? "HTTP " + st.getStatusCode() : reason, null);
		}
	}

	/** TLS over the JVM's default SSLSocketFactory, with httpclient's host name check */
	private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket s = sock != null ? sock : createSocket(context);
			if (localAddress != null)
				s.bind(localAddress);
			s.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(s, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target,
					port, true);
			ssl.startHandshake();
			if (!new DefaultHostnameVerifier().verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("Certificate does not match host " + target);
			}
			return ssl;
		}
	}
}
