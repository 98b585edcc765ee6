/*
 * A small stand-in for the medication list server, for runs and tests on this machine only.
 * It answers getxml.php?list=ID (other parameters are ignored) with the file <folder>/<ID>.xml,
 * with the error code 2500 when the folder holds no such list and 2510 when no id is given.
 *
 * Start: java stubs/ListServer.java <folder> <port>   (listens on 127.0.0.1)
 * Point the app at it with the default preference settings_list_server = http://127.0.0.1:<port>/
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ListServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("List server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Starts the server on 127.0.0.1 (port 0 takes a free port); stop it with stop(0). */
	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/getxml.php", exchange -> {
			String id = null;
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("list=") && pair.length() > 5) {
					id = pair.substring(5);
				}
			}
			File list = new File(folder, id + ".xml");
			byte[] body;
			if (id == null) {
				body = error(2510, "No list id supplied");
			} else if (!id.matches("[0-9]+") || !list.isFile()) {
				body = error(2500, "No such list");
			} else {
				body = Files.readAllBytes(list.toPath());
			}
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private static byte[] error(int code, String message) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<errors><errorcode>" + code
				+ "</errorcode><error>" + message + "</error></errors>\n").getBytes(StandardCharsets.UTF_8);
	}
}
