/*
 * Stand-in for the servers the app talks to (the Circle backend www.circle-portal.example, the bank host
 * direct.lorratia.com and the weather-icon host api.avatardata.cn), run on this machine: the HTTP plumbing.
 * HTTPS on port 443 (-Dstub.https.port) and 8080 (-Dstub.https.alt.port) with the key from -Dstub.keystore (default
 * target/stub.jks, storepass changeit), plain HTTP on port 80 (-Dstub.http.port), all on -Dstub.addr (default
 * 127.0.0.1); all serve every host. Reads request parameters from the
 * query string, urlencoded and multipart bodies, stores uploaded files in a temp dir and serves them back under
 * /Circle/upload/, draws placeholder PNGs for /img/<name>.png, and hands everything else to Api.
 */
package com.draretia.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
	private static final Pattern IMG = Pattern.compile(".*/img/([A-Za-z0-9_-]+)\\.png");
	private static final AtomicInteger FILE_SEQ = new AtomicInteger();
	private static File uploadDir;

	public static void main(String[] args) throws InterruptedException {
		startServers();
		Thread.currentThread().join();
	}

	private static void startServers() {
		try {
			final Api api = new Api(new File(System.getProperty("stub.data", "stubs/server/data.json")));
			uploadDir = Files.createTempDirectory("stub-upload").toFile();
			ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			});
			InetAddress lo = InetAddress.getByName(System.getProperty("stub.addr", "127.0.0.1"));
			HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, Integer.getInteger("stub.https.port", 443)), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl()));
			// the app also asks the backend host for store pictures on port 8080 (StoreListActivity)
			HttpsServer https8080 = HttpsServer.create(new InetSocketAddress(lo, Integer.getInteger("stub.https.alt.port", 8080)), 50);
			https8080.setHttpsConfigurator(https.getHttpsConfigurator());
			HttpServer http = HttpServer.create(new InetSocketAddress(lo, Integer.getInteger("stub.http.port", 80)), 50);
			https.createContext("/", handler(api, "https"));
			https8080.createContext("/", handler(api, "https"));
			http.createContext("/", handler(api, "http"));
			https.setExecutor(pool);
			https8080.setExecutor(pool);
			http.setExecutor(pool);
			https.start();
			https8080.start();
			http.start();
			log("listening: https " + https.getAddress() + " and " + https8080.getAddress() + ", http " + http.getAddress() + ", uploads in " + uploadDir);
		} catch (Exception e) {
			throw new IllegalStateException("stub server failed to start", e);
		}
	}

	private static SSLContext ssl() throws Exception {
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.jks"))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), null, null);
		return c;
	}

	static void log(String s) {
		System.out.println("[stub] " + s);
	}

	private static HttpHandler handler(final Api api, final String scheme) {
		return ex -> {
			Out out;
			Req r = null;
			try {
				r = new Req(ex, scheme);
				out = serveFile(r);
				if (out == null) {
					Object o;
					synchronized (api) {
						o = api.handle(r);
					}
					out = o instanceof Out ? (Out) o : o instanceof JsonElement
							? new Out(200, "application/json;charset=UTF-8", GSON.toJson((JsonElement) o))
							: o instanceof String ? new Out(200, "text/html;charset=UTF-8", (String) o)
							: new Out(404, "text/html;charset=UTF-8", "<html><body>404 Not Found</body></html>");
				}
				if (r.setCookie != null) {
					ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
				}
			} catch (Throwable e) {
				e.printStackTrace();
				out = new Out(500, "text/plain;charset=UTF-8", String.valueOf(e));
			}
			log(ex.getRequestMethod() + " " + (r == null ? "" : r.base) + ex.getRequestURI() + " -> " + out.status
					+ (out.type.startsWith("application/json") && out.body.length < 600 ? " " + new String(out.body, StandardCharsets.UTF_8) : ""));
			try {
				ex.getResponseHeaders().set("Content-Type", out.type);
				ex.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
				if (out.body.length > 0) {
					ex.getResponseBody().write(out.body);
				}
			} finally {
				ex.close();
			}
		};
	}

	/** Uploaded files and drawn placeholder images; null for everything else. */
	private static Out serveFile(Req r) throws IOException {
		if (r.path.startsWith("/Circle/upload/")) {
			String name = r.path.substring("/Circle/upload/".length());
			File f = new File(uploadDir, name);
			if (name.contains("/") || !f.isFile()) {
				return new Out(404, "text/plain", "no such file");
			}
			String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			String type = ext.equals("png") ? "image/png" : ext.matches("jpe?g") ? "image/jpeg" : ext.equals("gif") ? "image/gif"
					: "application/octet-stream";
			return new Out(200, type, Files.readAllBytes(f.toPath()));
		}
		Matcher m = IMG.matcher(r.path);
		return m.matches() ? new Out(200, "image/png", png(m.group(1))) : null;
	}

	/** A 96x96 PNG in a colour taken from the name, with a white frame. */
	static byte[] png(String name) throws IOException {
		int w = 96, h = 96, c = name.hashCode();
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				boolean edge = x < 4 || y < 4 || x >= w - 4 || y >= h - 4;
				raw.write(edge ? 255 : 60 + (c & 0x7f));
				raw.write(edge ? 255 : 60 + ((c >> 8) & 0x7f));
				raw.write(edge ? 255 : 60 + ((c >> 16) & 0x7f));
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream dz = new DeflaterOutputStream(z)) {
			dz.write(raw.toByteArray());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(w);
		d.writeInt(h);
		d.write(new byte[] {8, 2, 0, 0, 0});
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	/** A finished response. */
	static class Out {
		final int status;
		final String type;
		final byte[] body;

		Out(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Out(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** One request: its parameters from every source, its uploaded files and its cookies. */
	static class Req {
		final String method, path;
		/** scheme://host[:port] as the client addressed it, for absolute URLs. */
		final String base;
		final Map<String, List<String>> params = new LinkedHashMap<>();
		/** Part name -> host-root path of the stored file. */
		final Map<String, String> files = new LinkedHashMap<>();
		final Map<String, String> cookies = new HashMap<>();
		String setCookie;

		Req(HttpExchange ex, String scheme) throws IOException {
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			base = scheme + "://" + (host == null ? "localhost" : host);
			form(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (ct.toLowerCase().startsWith("multipart/form-data")) {
				Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
				if (m.find()) {
					multipart(body, m.group(1));
				}
			} else if (body.length > 0) {
				form(new String(body, StandardCharsets.UTF_8));
			}
			String ck = ex.getRequestHeaders().getFirst("Cookie");
			if (ck != null) {
				for (String c : ck.split(";")) {
					int i = c.indexOf('=');
					if (i > 0) {
						cookies.put(c.substring(0, i).trim(), c.substring(i + 1).trim());
					}
				}
			}
		}

		/** First value of a parameter, or null. */
		String param(String k) {
			List<String> v = params.get(k);
			return v == null ? null : v.get(0);
		}

		/** First value, trimmed; def when absent or empty. */
		String param(String k, String def) {
			String v = param(k);
			return v == null || v.trim().isEmpty() ? def : v.trim();
		}

		int intParam(String k, int def) {
			try {
				return Integer.parseInt(param(k, "").trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		List<String> all(String k) {
			List<String> v = params.get(k);
			return v == null ? new ArrayList<String>() : v;
		}

		/** Absolute URL for a host-root path; empty and absolute values stay as they are. */
		String abs(String p) {
			return p == null || p.isEmpty() || p.contains("://") ? p : base + p;
		}

		private void add(String k, String v) {
			List<String> l = params.get(k);
			if (l == null) {
				params.put(k, l = new ArrayList<>());
			}
			l.add(v);
		}

		private void form(String s) throws IOException {
			if (s == null || s.isEmpty()) {
				return;
			}
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				if (!pair.isEmpty()) {
					add(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}

		private void multipart(byte[] b, String boundary) throws IOException {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(b, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length + 2;
				int next = indexOf(b, delim, start);
				int hEnd = indexOf(b, crlf2, start);
				if (next < 0 || hEnd < 0 || hEnd > next) {
					break;
				}
				String headers = new String(b, start, hEnd - start, StandardCharsets.UTF_8);
				int from = hEnd + 4, to = Math.max(from, next - 2);
				String name = attr(headers, "name"), file = attr(headers, "filename");
				if (name != null && file != null) {
					if (to > from) {
						files.put(name, save(file, Arrays.copyOfRange(b, from, to)));
					}
				} else if (name != null) {
					Matcher cs = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE).matcher(headers);
					add(name, new String(b, from, to - from, cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8));
				}
				pos = next;
			}
		}

		private static String attr(String headers, String key) {
			Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(headers);
			return m.find() ? m.group(1) : null;
		}

		private static String save(String fileName, byte[] data) throws IOException {
			String name = FILE_SEQ.incrementAndGet() + "_" + fileName.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
			Files.write(new File(uploadDir, name).toPath(), data);
			log("stored upload " + name + " (" + data.length + " bytes)");
			return "/Circle/upload/" + name;
		}

		private static int indexOf(byte[] b, byte[] pat, int from) {
			outer:
			for (int i = Math.max(from, 0); i <= b.length - pat.length; i++) {
				for (int j = 0; j < pat.length; j++) {
					if (b[i + j] != pat[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}
}
