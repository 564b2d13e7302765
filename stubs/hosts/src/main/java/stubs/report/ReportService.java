package stubs.report;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the data-centre report service (the real one is not available). It pages a CSV
 * data set the way the tag rule "report" (TagResource through RestClient) reads it:
 *
 *   GET /report/api/<xmlname>/data?[COLUMN=value&...]&pageSize=N&pageNum=M
 *
 * reads <dataDir>/<xmlname>.csv (first line the header, plain comma separated), keeps the rows
 * whose cells equal the values of any parameters that name a column, and answers
 *
 *   {"total":T,"pages":P,"pageNum":M,"pageSize":N,"list":[["ID","NAME"],["1","a"],...]}
 *
 * where total counts the kept data rows (header excluded), pages = ceil(T/N), and list holds the
 * header row first, then the rows of page M. An unknown xmlname answers 404.
 */
public class ReportService {

	private static final String PREFIX = "/report/api/";
	private static final String SUFFIX = "/data";

	public static HttpServer start(int port, Path dataDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PREFIX, exchange -> {
			try {
				handle(exchange, dataDir);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, Path dataDir) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!path.startsWith(PREFIX) || !path.endsWith(SUFFIX)) {
			send(exchange, 404, "{\"error\":\"not found\"}");
			return;
		}
		String xmlname = path.substring(PREFIX.length(), path.length() - SUFFIX.length());
		Path file = dataDir.resolve(xmlname + ".csv");
		if (xmlname.isEmpty() || xmlname.contains("/") || xmlname.contains("..") || !Files.isRegularFile(file)) {
			send(exchange, 404, "{\"error\":\"report not found: " + escape(xmlname) + "\"}");
			return;
		}
		int pageSize = intParam(exchange.getRequestURI().getRawQuery(), "pageSize", 10);
		int pageNum = intParam(exchange.getRequestURI().getRawQuery(), "pageNum", 1);
		if (pageSize < 1) {
			pageSize = 10;
		}
		if (pageNum < 1) {
			pageNum = 1;
		}

		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty()) {
				lines.add(line);
			}
		}
		String header = lines.isEmpty() ? "" : lines.get(0);
		// Report parameters that name a column keep the rows whose cell equals the value.
		String[] columns = header.split(",", -1);
		for (int i = 0; i < columns.length; i++) {
			String value = param(exchange.getRequestURI().getRawQuery(), columns[i].trim());
			int col = i;
			if (value != null) {
				lines.subList(1, lines.size()).removeIf(line -> {
					String[] cells = line.split(",", -1);
					return col >= cells.length || !value.equals(cells[col].trim());
				});
			}
		}
		int total = Math.max(lines.size() - 1, 0);
		int pages = (total + pageSize - 1) / pageSize;

		StringBuilder json = new StringBuilder();
		json.append("{\"total\":").append(total)
				.append(",\"pages\":").append(pages)
				.append(",\"pageNum\":").append(pageNum)
				.append(",\"pageSize\":").append(pageSize)
				.append(",\"list\":[");
		json.append(row(header));
		long from = 1 + (long) (pageNum - 1) * pageSize;
		for (long i = from; i < from + pageSize && i <= total; i++) {
			json.append(',').append(row(lines.get((int) i)));
		}
		json.append("]}");
		send(exchange, 200, json.toString());
	}

	private static String row(String line) {
		StringBuilder sb = new StringBuilder("[");
		String[] cells = line.split(",", -1);
		for (int i = 0; i < cells.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('"').append(escape(cells[i].trim())).append('"');
		}
		return sb.append(']').toString();
	}

	private static int intParam(String query, String name, int def) {
		String value = param(query, name);
		try {
			return value == null ? def : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The decoded value of the first parameter of that name, or null. */
	private static String param(String query, String name) {
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && name.equals(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8))) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
