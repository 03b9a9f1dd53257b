import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * @description Stand-in for the servers that the jobs read and this machine can't reach: the news
 * 				sites (an RSS 2.0 feed and its article pages) and the XML quote feed. It serves a
 * 				folder (stubs/ by default) on 127.0.0.1:
 * 				/SITE/rss			RSS 2.0 feed of the pages (*.html) in folder SITE
 * 				/SITE/PAGE.html		the page itself
 * 				/quotes?s=A&s=B		one <finance> element per symbol asked, from quotes.csv
 * 				Start: java stubs/FeedServer.java [port] [folder]
 */
public class FeedServer {

	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File folder = new File(args.length > 1 ? args[1] : "stubs");
		start(port, folder);
		System.out.println("Serving " + folder + " on http://127.0.0.1:" + port + "/");
	}

	/**
	 * @description Start the server on 127.0.0.1
	 * @param port: port to listen on, 0 for a free one
	 * @param folder: folder with a subfolder per news site and quotes.csv
	 * @return HttpServer
	 */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange, folder);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File folder) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(folder, path);
		byte[] body = null;
		String type = "text/xml; charset=utf-8";
		if (path.equals("/quotes")) {
			body = quotes(exchange.getRequestURI().getRawQuery(), new File(folder, "quotes.csv")).getBytes(StandardCharsets.UTF_8);
		} else if (path.endsWith("/rss") && file.getParentFile().isDirectory()) {
			String site = "http://" + exchange.getRequestHeaders().getFirst("Host") + path.substring(0, path.length() - 3);
			body = feed(site, file.getParentFile()).getBytes(StandardCharsets.UTF_8);
		} else if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
			type = "text/html; charset=utf-8";
		}
		int code = body == null ? 404 : 200;
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + code);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/**
	 * @description RSS 2.0 feed with an item per page of the folder, in name order
	 * @param site: address of the folder on this server, ending with "/"
	 * @param dir: folder of the pages
	 * @return String
	 */
	private static String feed(String site, File dir) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
		xml.append("<title>").append(dir.getName()).append("</title><link>").append(site).append("</link><description>")
			.append(dir.getName()).append("</description>\n");
		File[] pages = dir.listFiles((d, name) -> name.endsWith(".html"));
		Arrays.sort(pages);
		for (File page : pages) {
			Matcher m = TITLE.matcher(Files.readString(page.toPath()));
			String title = m.find() ? m.group(1).trim() : page.getName();
			xml.append("<item><title>").append(escape(title)).append("</title><link>").append(site).append(page.getName())
				.append("</link></item>\n");
		}
		return xml.append("</channel></rss>\n").toString();
	}

	/**
	 * @description Quote feed: a <finance> element per symbol asked, in that order, whose children
	 * 				are the columns of quotes.csv with the value in their "data" attribute. A symbol
	 * 				that the file lacks gets empty values.
	 * @param query: raw query string, every parameter value a symbol
	 * @param data: quotes file, a header line and a row per symbol, comma separated
	 * @return String
	 */
	private static String quotes(String query, File data) throws IOException {
		List<String> rows = Files.readAllLines(data.toPath());
		String[] header = rows.get(0).split(",");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<quotes>\n");
		for (String parm : query == null ? new String[0] : query.split("&")) {
			String symbol = URLDecoder.decode(parm.substring(parm.indexOf('=') + 1), StandardCharsets.UTF_8);
			String[] values = {symbol};
			for (String row : rows.subList(1, rows.size())) {
				String[] cells = row.split(",", -1);
				if (cells[0].equals(symbol)) values = cells;
			}
			xml.append("<finance>");
			for (int i = 0; i < header.length; i++) {
				String value = i < values.length ? values[i] : "";
				xml.append("<").append(header[i]).append(" data=\"").append(escape(value)).append("\"/>");
			}
			xml.append("</finance>\n");
		}
		return xml.append("</quotes>\n").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
