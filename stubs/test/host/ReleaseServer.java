/*
 * Stand-in for the release server: an HTTPS file server on 127.0.0.1:443 for updates.example that
 * serves what was published into a folder (stubs/publish-release), with byte ranges. The host's
 * hosts file and trust store (made by the build) point the fixed URL here.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer {
	private static HttpsServer server;
	private static volatile Path folder;

	/** Serves folder from now on, starting the server on first use. */
	public static synchronized void serve(Path served) throws Exception {
		folder = served.toAbsolutePath().normalize();
		if (server != null) {
			return;
		}
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("host.dir") + "/server.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(keyManagers.getKeyManagers(), null, null);
		// The JDK's TLS engine sets up its curves once, which fails on the binary curves while
		// Robolectric's Conscrypt provider comes first: that set-up runs without it.
		Provider conscrypt = Security.getProvider("Conscrypt");
		if (conscrypt != null) {
			int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
			Security.removeProvider("Conscrypt");
			tls.createSSLEngine().getSession();
			Security.insertProviderAt(conscrypt, position);
		}
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", ReleaseServer::answer);
		server.start();
	}

	private static void answer(HttpExchange exchange) throws IOException {
		try (exchange) {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = Files.readAllBytes(file);
			int start = 0;
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (range != null && range.matches("bytes=[0-9]+-")) {
				start = Integer.parseInt(range.substring(6, range.length() - 1));
				if (start >= body.length) {
					exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
					exchange.sendResponseHeaders(416, -1);
					return;
				}
				exchange.getResponseHeaders().set("Content-Range",
						"bytes " + start + "-" + (body.length - 1) + "/" + body.length);
			}
			exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - start);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body, start, body.length - start);
			}
		}
	}
}
