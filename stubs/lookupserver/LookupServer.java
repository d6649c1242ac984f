/*
 * Stand-in for the phone lookup service, which can't be had here. It serves, from the data file
 * lookup-data.tsv beside it:
 *   .../all_numbers.json.gz   the gzipped list {"telefonnumre":[{telefon, firma, kategori, status, landskode}]}
 *   .../countries.php         the countries [{country_code, country_name}]
 *   .../phone.php?q=NUMBER    a lookup {funnet, telefon, firma, kategori, landskode, land}; funnet is
 *                             "treff" (approved), "ubekreftet" (not approved) or "ikke_treff"
 * Start it with: java stubs/lookupserver/LookupServer.java [port]   (default 8080), and point the
 * app at it with the system property lookup.server=http://127.0.0.1:PORT
 */
package lookupserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class LookupServer {

	private final Map<String, String[]> numbers = new LinkedHashMap<>();
	private final Map<String, String> countries = new LinkedHashMap<>();
	private final HttpServer server;

	/**
	 * Reads the data file and listens on 127.0.0.1 at the port; 0 takes a free one.
	 */
	public LookupServer(Path dataFile, int port) throws IOException {
		String section = "";
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			if (line.startsWith("[")) {
				section = line;
				continue;
			}
			String[] fields = line.split("\t", -1);
			if (section.equals("[telefonnumre]"))
				numbers.put(fields[0], fields);
			else if (section.equals("[land]"))
				countries.put(fields[0], fields[1]);
		}

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		if (path.endsWith("/all_numbers.json.gz"))
			body = gzip(phoneList());
		else if (path.endsWith("/countries.php"))
			body = countryList().getBytes(StandardCharsets.UTF_8);
		else if (path.endsWith("/phone.php"))
			body = lookup(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
		else
			body = null;

		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private String phoneList() {
		List<String> phones = new ArrayList<>();
		for (String[] n : numbers.values())
			phones.add(object("telefon", n[0], "firma", n[1], "kategori", n[2], "status", n[3], "landskode", n[4]));
		return "{\"telefonnumre\":[" + String.join(",", phones) + "]}";
	}

	private String countryList() {
		List<String> list = new ArrayList<>();
		for (Map.Entry<String, String> c : countries.entrySet())
			list.add(object("country_code", c.getKey(), "country_name", c.getValue()));
		return "[" + String.join(",", list) + "]";
	}

	/**
	 * The number is cleaned as the app cleans it: digits only, without 0047 or 00, and without 47
	 * in front of eight digits.
	 */
	private String lookup(String number) {
		String clean = number.replaceAll("\\D", "").replaceFirst("^0047", "").replaceFirst("^00", "");
		if (clean.length() == 10)
			clean = clean.replaceFirst("^47", "");
		String[] n = numbers.get(clean);
		if (n == null)
			return object("funnet", "ikke_treff", "telefon", clean);
		String match = n[3].equals("godkjent") ? "treff" : "ubekreftet";
		String country = countries.get(n[4]);
		return "{" + pairs("funnet", match, "telefon", n[0], "firma", n[1], "kategori", n[2], "land", country == null ? "" : country)
				+ ",\"landskode\":" + (n[4].isEmpty() ? "0" : n[4]) + "}";
	}

	private static String query(String rawQuery) throws IOException {
		if (rawQuery != null)
			for (String pair : rawQuery.split("&"))
				if (pair.startsWith("q="))
					return URLDecoder.decode(pair.substring(2), "UTF-8");
		return "";
	}

	private static String object(String... keysAndValues) {
		return "{" + pairs(keysAndValues) + "}";
	}

	private static String pairs(String... keysAndValues) {
		List<String> pairs = new ArrayList<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			pairs.add(quote(keysAndValues[i]) + ":" + quote(keysAndValues[i + 1]));
		return String.join(",", pairs);
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static byte[] gzip(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		Path data = Paths.get("stubs/lookupserver/lookup-data.tsv");
		LookupServer server = new LookupServer(data, args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Lookup server at " + server.address());
	}
}
