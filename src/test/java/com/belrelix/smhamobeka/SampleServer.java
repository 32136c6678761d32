package com.belrelix.smhamobeka;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves the sample data's remote entries of http://localhost:8000: a Shoutcast stream with its
 * /7.html status page, a remote file, and an M3U and a PLS list of remote files. It listens on a
 * free port and is the JVM's HTTP proxy while open, so that tests running side by side don't need
 * port 8000 itself.
 */
public final class SampleServer implements AutoCloseable {
	/** The status page's line: listeners 3, online, peak 7, max 50, unique 2, 128 kbps. */
	public static final String STATUS = "3,1,7,50,2,128,Sample Song";
	public static final byte[] AUDIO = new byte[4096];

	private final HttpServer server;

	public SampleServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		serve("/7.html", "text/html", "<html><body>" + STATUS + "</body></html>");
		serve("/stream", "audio/mpeg", AUDIO);
		serve("/remote.mp3", "audio/mpeg", AUDIO);
		serve("/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:60,Listed one\nhttp://localhost:8000/remote.mp3?one\n"
				+ "#EXTINF:60,Listed two\nhttp://localhost:8000/remote.mp3?two\n");
		serve("/list.pls", "audio/x-scpls", "[playlist]\nFile1=http://localhost:8000/remote.mp3?one\nTitle1=Listed one\n"
				+ "File2=http://localhost:8000/remote.mp3?two\nTitle2=Listed two\nNumberOfEntries=2\n");
		server.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.setProperty("http.nonProxyHosts", "");
	}

	private void serve(String path, String type, String body) {
		serve(path, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private void serve(String path, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	@Override
	public void close() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
		server.stop(0);
	}
}
