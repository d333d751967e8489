/*
 * Stand-in for Amazon Comprehend's DetectPiiEntities, for local runs and tests only: a small HTTP
 * server on 127.0.0.1 that speaks the SDK's rpc-v2-cbor protocol for that one operation and finds
 * URL, EMAIL, IP_ADDRESS, SSN, CREDIT_DEBIT_NUMBER and PHONE in the text with regular expressions.
 * Names, street addresses and the other types of the real service are not detected. Like the
 * service, it refuses a language other than English or Spanish, and text over 100,000 UTF-8 bytes.
 */
package comprehend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ComprehendStub {
	static final String OCTET = "(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
	/** Tried in this order; a match overlapping one found before it is not reported. */
	static final Map<String, Pattern> PATTERNS = new LinkedHashMap<>();
	static {
		PATTERNS.put("URL", Pattern.compile("https?://[^\\s\"]+"));
		PATTERNS.put("EMAIL", Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"));
		PATTERNS.put("IP_ADDRESS", Pattern.compile("(?<![\\d.])" + OCTET + "(?:\\." + OCTET + "){3}(?![\\d.]*\\d)"));
		PATTERNS.put("SSN", Pattern.compile("(?<!\\d)\\d{3}-?\\d{2}-?\\d{4}(?!\\d)"));
		PATTERNS.put("CREDIT_DEBIT_NUMBER", Pattern.compile("(?<!\\d)(?:\\d{4}[ -]?){3}\\d{1,4}(?!\\d)"));
		PATTERNS.put("PHONE", Pattern.compile("(?<!\\d)(?:\\+?1[ .-]?)?(?:\\(\\d{3}\\) ?|\\d{3}[ .-]?)\\d{3}[ .-]?\\d{4}(?!\\d)"));
	}
	static final ObjectMapper CBOR = new ObjectMapper(new CBORFactory());

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/service/Comprehend_20171127/operation/DetectPiiEntities", ComprehendStub::detectPiiEntities);
		server.start();
		return server;
	}

	static void detectPiiEntities(HttpExchange exchange) throws IOException {
		Map<?, ?> request = CBOR.readValue(exchange.getRequestBody(), Map.class);
		// A request without Text fails here with a NullPointerException, where the service answers
		// with a validation error.
		String text = (String) request.get("Text");
		int status = 400;
		byte[] body;
		if (!List.of("en", "es").contains(request.get("LanguageCode"))) {
			body = CBOR.writeValueAsBytes(Map.of("__type", "com.amazonaws.comprehend#UnsupportedLanguageException", "message", "Unsupported language"));
		} else if (text.getBytes(StandardCharsets.UTF_8).length > 100_000) {
			body = CBOR.writeValueAsBytes(Map.of("__type", "com.amazonaws.comprehend#TextSizeLimitExceededException", "message", "Text is over 100000 bytes"));
		} else {
			status = 200;
			body = CBOR.writeValueAsBytes(Map.of("Entities", findEntities(text)));
		}
		exchange.getResponseHeaders().add("Content-Type", "application/cbor");
		exchange.getResponseHeaders().add("smithy-protocol", "rpc-v2-cbor");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static List<Map<String, Object>> findEntities(String text) {
		List<Map<String, Object>> entities = new ArrayList<>();
		List<int[]> taken = new ArrayList<>();
		PATTERNS.forEach((type, pattern) -> {
			Matcher m = pattern.matcher(text);
			while (m.find()) {
				int begin = m.start(), end = m.end();
				if (taken.stream().noneMatch(span -> begin < span[1] && span[0] < end)) {
					taken.add(new int[] {begin, end});
					Map<String, Object> entity = new LinkedHashMap<>();
					// Every entity gets this fixed score, while the real service returns each
					// entity's own confidence between 0 and 1.
					entity.put("Score", 0.99f);
					entity.put("Type", type);
					entity.put("BeginOffset", begin);
					entity.put("EndOffset", end);
					entities.add(entity);
				}
			}
		});
		return entities;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 4566);
		System.out.println("Comprehend stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
	}
}
