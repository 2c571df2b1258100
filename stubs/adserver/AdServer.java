/*
 * Stand-in for the maker's house-ad server: a plain local server over one folder, for tests and
 * tries. ValsaTroUtils reaches it when the system property valsatro.ad.url is its base URL.
 *   GET <base>get_app_ad.php          the id of the newest ad (highest N of N.json), 0 when none
 *   GET <base>get_app_ad.php?id=N     N.json, 404 when missing
 *   GET <base>ad_img/NAME             the file NAME, 404 when missing
 * By hand: java stubs/adserver/AdServer.java PORT FOLDER  (base URL http://127.0.0.1:PORT/api/)
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AdServer {
	private final HttpServer mServer;
	private final File mFolder;
	
	public AdServer(int port, File folder) throws IOException {
		mFolder = folder;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
	}
	
	public void start() {
		mServer.start();
	}
	
	public void stop() {
		mServer.stop(0);
	}
	
	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		String id = null;
		if (query != null) {
			for (String param : query.split("&")) {
				if (param.startsWith("id=")) {
					id = param.substring(3);
				}
			}
		}
		
		byte[] body = null;
		if (path.endsWith("/get_app_ad.php")) {
			body = (id == null) ? String.valueOf(newestAdId()).getBytes(StandardCharsets.UTF_8)
					: read(new File(mFolder, id + ".json"));
		} else if (path.contains("/ad_img/")) {
			body = read(new File(mFolder, new File(path.substring(path.indexOf("/ad_img/") + 8)).getName()));
		}
		
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		}
		exchange.close();
	}
	
	private int newestAdId() {
		int newest = 0;
		File[] files = mFolder.listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (file.getName().matches("\\d+\\.json")) {
				newest = Math.max(newest, Integer.parseInt(file.getName().replace(".json", "")));
			}
		}
		return newest;
	}
	
	private static byte[] read(File file) throws IOException {
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}
	
	public static void main(String[] args) throws IOException {
		new AdServer(Integer.parseInt(args[0]), new File(args[1])).start();
		System.out.println("Ad server on http://127.0.0.1:" + args[0] + "/api/ serving " + args[1]);
	}
}
