// Stand-in for the update and stats servers (not the real services): see the README.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

/**
 * GET serves the files of a folder, the query ignored; POST prints its path and body and answers 200.
 * Usage: java -cp server.jar org.bukkit.StandInWeb PORT FOLDER
 */
public class StandInWeb {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = new byte[0];
			int status = 200;
			if (exchange.getRequestMethod().equals("POST")) {
				System.out.println("POST " + exchange.getRequestURI().getPath() + " "
						+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			} else {
				File file = new File(folder, exchange.getRequestURI().getPath());
				if (file.isFile()) {
					body = Files.readAllBytes(file.toPath());
				} else {
					status = 404;
				}
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
