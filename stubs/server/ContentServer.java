/*
 * Stand-in for the content server that the app registers and reads its books from. It checks a
 * book's password against <books>/<id>/password and serves the book's folder.
 *
 *   java stubs/server/ContentServer.java [port] [books dir]     (defaults 80 and stubs/books)
 *
 * POST /src/authentication.php  form Contents_ID, Contents_PWD, Contents_Device: the book URL
 *                               http://<Host header>/books/<id>/, or 0 for a wrong ID or password
 * POST /src/bookdownload.php    form bid, pwd, device: 200
 * GET  /books/<id>/<path>       the file (a query string, the author string, is ignored), else 404
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ContentServer {
	private final HttpServer server;
	private final Path books;

	public ContentServer(int port, Path books) throws IOException {
		this.books = books.toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/src/authentication.php", this::authenticate);
		server.createContext("/src/bookdownload.php", exchange -> send(exchange, 200, new byte[0]));
		server.createContext("/books/", this::file);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void authenticate(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(),
				StandardCharsets.UTF_8));
		String id = form.getOrDefault("Contents_ID", "");
		Path password = books.resolve(id).normalize().resolve("password");
		String body = "0";
		if (!id.isEmpty() && !id.contains("/") && password.startsWith(books) && Files.isRegularFile(password)
				&& Files.readString(password).trim().equals(form.get("Contents_PWD"))) {
			body = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/books/" + id + "/";
		}
		send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange exchange) throws IOException {
		String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8)
				.substring("/books/".length());
		Path file = books.resolve(path).normalize();
		if (path.contains("..") || !file.startsWith(books) || !Files.isRegularFile(file)
				|| file.getFileName().toString().equals("password")) {
			send(exchange, 404, new byte[0]);
		} else {
			send(exchange, 200, Files.readAllBytes(file));
		}
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		Path books = Paths.get(args.length > 1 ? args[1] : "stubs/books");
		new ContentServer(port, books).start();
		System.out.println("content server on port " + port + ", books in " + books);
	}
}
