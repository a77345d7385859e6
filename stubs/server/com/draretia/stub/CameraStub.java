/*
 * Stand-in for the store's network cameras (a device, not the backend): answers GET /GetSnapshot with a
 * placeholder JPEG when the request's Basic credentials are the camera's, 401 otherwise; anything else is 404.
 * One process serves one address and a list of ports, one camera a port, so a camera address "addr:port" names
 * its camera. Usage: java com.draretia.stub.CameraStub <addr> <port>[,<port>...] [user:password] (default
 * admin:123456, the cameras' factory login).
 */
package com.draretia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

public class CameraStub {

	public static void main(String[] args) throws Exception {
		InetAddress addr = InetAddress.getByName(args[0]);
		String login = args.length > 2 ? args[2] : "admin:123456";
		for (String p : args[1].split(",")) {
			final int port = Integer.parseInt(p.trim());
			HttpServer s = HttpServer.create(new InetSocketAddress(addr, port), 10);
			s.createContext("/", ex -> serve(ex, port, login));
			s.start();
			System.out.println("[camera] listening on " + s.getAddress());
		}
		Thread.currentThread().join();
	}

	private static void serve(HttpExchange ex, int port, String login) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String expected = "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8));
		byte[] body;
		int status;
		if (!"/GetSnapshot".equals(ex.getRequestURI().getPath())) {
			status = 404;
			body = "not found".getBytes(StandardCharsets.UTF_8);
		} else if (!expected.equals(auth)) {
			status = 401;
			body = "unauthorized".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
		} else {
			status = 200;
			body = snapshot(port);
			ex.getResponseHeaders().set("Content-Type", "image/jpeg");
		}
		System.out.println("[camera] " + ex.getRequestMethod() + " :" + port + ex.getRequestURI() + " -> " + status);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A 160x90 frame in a colour of the camera's own, with a white frame and a bar that moves with the seconds. */
	private static byte[] snapshot(int port) throws IOException {
		BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((port % 12) / 12f, 0.5f, 0.8f)));
		g.fillRect(0, 0, 160, 90);
		g.setColor(Color.WHITE);
		g.drawRect(2, 2, 155, 85);
		g.fillRect(8 + (int) (System.currentTimeMillis() / 1000 % 60) * 2, 40, 20, 10);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}
}
