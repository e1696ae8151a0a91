/*
 * Stand-in for the content server that the app registers and reads its books from. It checks a
 * book's password against <books>/<id>/password and serves the book's folder.
 *
 *   java stubs/server/ContentServer.java [port] [books dir] [TLS port]
 *                                              (defaults 80, stubs/books and 443)
 *
 * The two forms that carry an ID and password are taken over HTTPS only, on the TLS port, with
 * the self-signed key in stubs/contents.p12 (for contents.example, password "changeit").
 * POST /src/authentication.php  form Contents_ID, Contents_PWD, Contents_Device: the book URL
 *                               http://<Host header>/books/<id>/, or 0 for a wrong ID or password
 * POST /src/bookdownload.php    form bid, pwd, device: 200
 * GET  /books/<id>/<path>       the file (a query string, the author string, is ignored), else 404
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {
	private static final char[] KEY_PASSWORD = "changeit".toCharArray();
	private final HttpServer server;
	private final HttpsServer tls;
	private final Path books;

	public ContentServer(int port, Path books, int tlsPort, Path keyStore)
			throws IOException, GeneralSecurityException {
		this.books = books.toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/books/", this::file);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			keys.load(in, KEY_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEY_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", tlsPort), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(context));
		tls.createContext("/src/authentication.php", this::authenticate);
		tls.createContext("/src/bookdownload.php", exchange -> send(exchange, 200, new byte[0]));
	}

	public void start() {
		server.start();
		tls.start();
	}

	public void stop() {
		server.stop(0);
		tls.stop(0);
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

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		Path books = Paths.get(args.length > 1 ? args[1] : "stubs/books");
		int tlsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
		new ContentServer(port, books, tlsPort, Paths.get("stubs/contents.p12")).start();
		System.out.println("content server on ports " + port + " and " + tlsPort + " (TLS), books in " + books);
	}
}
