// Stand-in for the AppONLY service (update check, "More Games" list, icon and apk downloads), which
// can't be had here. Test scope only. It answers from catalogue.txt beside it, one package a line,
// tab-separated: package, latest versionCode, title, desc, icon file, apk file; the files lie beside it.
// By hand: mvn test-compile, then java -cp target/test-classes apponly.AppOnlyServer 8765
package apponly;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppOnlyServer {
	public final List<String[]> catalogue = new ArrayList<String[]>();
	public final List<String> asked = new CopyOnWriteArrayList<String>();//paths of the requests so far
	public final HttpServer server;

	public AppOnlyServer(int port) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				AppOnlyServer.class.getResourceAsStream("catalogue.txt"), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;)
			catalogue.add(line.split("\t"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		asked.add(path);
		String pkg = param(ex, "package");
		String files = "http://127.0.0.1:" + port() + "/files/";
		byte[] body = null;
		if (path.equals("/update")) {
			String answer = "{\"result\":0}";
			for (String[] g : catalogue)
				if (g[0].equals(pkg) && Integer.parseInt(g[1]) > Integer.parseInt(param(ex, "version")))
					answer = "{\"result\":1,\"desc\":" + quote(g[1] + ": " + g[3]) + ",\"download_url\":"
							+ quote(files + g[5]) + "}";
			body = answer.getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/games")) {
			StringBuilder games = new StringBuilder();
			int n = 0;
			for (String[] g : catalogue)
				if (!g[0].equals(pkg))
					games.append(n++ > 0 ? "," : "").append("{\"id\":" + quote(g[0]) + ",\"icon_url\":"
							+ quote(files + g[4]) + ",\"title\":" + quote(g[2]) + ",\"desc\":" + quote(g[3])
							+ ",\"download_url\":" + quote(files + g[5]) + "}");
			body = ("{\"result\":" + n + ",\"games\":[" + games + "]}").getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/files/") && path.indexOf('/', 7) < 0) {
			InputStream file = AppOnlyServer.class.getResourceAsStream(path.substring(7));
			body = file == null ? null : file.readAllBytes();
		}
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			ex.getResponseBody().write(body);
		ex.close();
	}

	private static String param(HttpExchange ex, String name) {
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&"))
			if (pair.startsWith(name + "="))
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		return "";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		AppOnlyServer stand = new AppOnlyServer(Integer.parseInt(args[0]));
		System.out.println("AppONLY stand-in on http://127.0.0.1:" + stand.port());
	}
}
