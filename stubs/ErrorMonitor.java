/*
 * Stand-in for the error-monitor server that HttpPostErrorConsumer posts to; not the real server.
 * Run: java stubs/ErrorMonitor.java [port]   (default 18080, on loopback)
 * Answers each POST with 200 and prints the decoded form fields of each error it receives.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ErrorMonitor {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			if ("POST".equals(exchange.getRequestMethod())) {
				StringBuilder printed = new StringBuilder("error received at " + exchange.getRequestURI() + "\n");
				for (String pair : read(exchange.getRequestBody()).split("&")) {
					String[] kv = pair.split("=", 2);
					printed.append("  ").append(URLDecoder.decode(kv[0], StandardCharsets.UTF_8)).append(": ")
							.append(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "").append('\n');
				}
				System.out.print(printed);
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(405, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("ErrorMonitor stand-in listening on http://localhost:" + port + "/");
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		return body.toString(StandardCharsets.UTF_8);
	}
}
