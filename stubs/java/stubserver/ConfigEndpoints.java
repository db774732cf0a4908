package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Stands in for the app vendor's resource host rest.listings.example: the per-MLS search
 * configurations (GET /customers/app_resource/client/&lt;name&gt;.xml, e.g. search1.xml for MLS 1) from the
 * folder stubs/searchconfig, in the format of res/xml/brand.xml. The answer carries the file's ETag;
 * a request whose ETag header names the current one gets 304 Not Modified.
 */
final class ConfigEndpoints {

	private static final Path FOLDER = Paths.get("stubs", "searchconfig");

	private ConfigEndpoints() {
	}

	static void clientResource(HttpExchange ex, String[] path) throws IOException {
		String name = path.length == 4 && path[0].equals("customers") && path[1].equals("app_resource")
				&& path[2].equals("client") ? path[3] : "";
		Path file = FOLDER.resolve(name);
		if (!name.matches("[A-Za-z0-9_-]+\\.xml") || !Files.isRegularFile(file)) {
			StubServer.send(ex, 404, "text/plain", "no such resource");
			return;
		}
		byte[] body = Files.readAllBytes(file);
		String etag;
		try {
			etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(body)) + "\"";
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		ex.getResponseHeaders().set("ETag", etag);
		if (etag.equals(ex.getRequestHeaders().getFirst("ETag"))) {
			ex.sendResponseHeaders(304, -1);
			ex.close();
			return;
		}
		StubServer.send(ex, 200, "application/xml", body);
	}
}
