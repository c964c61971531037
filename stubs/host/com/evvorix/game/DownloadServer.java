// Stand-in for the game's resource download server, which can't be had here: a plain HTTP file
// server on 127.0.0.1 that serves a folder under /dgbox/ and honours "Range: bytes=N-" with 206
// and the rest of the file. useAsProxy() points the JVM's standard http.proxyHost / http.proxyPort
// settings at it, so that the code's http://files.example/dgbox/ reaches it unresolved.
package com.evvorix.game;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class DownloadServer {
	private final HttpServer server;
	private final File folder;

	public DownloadServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/dgbox/", this::serve);
		server.start();
	}

	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/dgbox/".length());
		File file = new File(folder, name);
		String range = exchange.getRequestHeaders().getFirst("Range");
		long start = range != null && range.matches("bytes=\\d+-")
				? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
		if (name.contains("/") || !file.isFile() || start > file.length()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long length = file.length() - start;
		exchange.sendResponseHeaders(range != null ? 206 : 200, length == 0 ? -1 : length);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(start);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
		}
	}
}
