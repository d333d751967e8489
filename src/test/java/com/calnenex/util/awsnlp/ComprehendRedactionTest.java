/*
 * Runs the PII paths against a local HTTP stub in place of the Comprehend service. The endpoint
 * and dummy credentials go into system properties before any client is built. The tests check that
 * JsonDataCrypt encrypts each found span with the cipher for its type, that JsonPiiRedactor hands
 * each value its own entities, and that large documents are split across calls while service
 * errors are thrown.
 */
package com.calnenex.util.awsnlp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.EnumSet;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calnenex.datacrypt.CipherAlphaNumeric;
import com.calnenex.datacrypt.EmailAddress;
import com.calnenex.datacrypt.IPAddress;
import com.calnenex.datacrypt.KeyContext;
import com.calnenex.datacrypt.SSN;
import com.calnenex.util.json.JsonDataCrypt;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.databind.node.ValueNode;
import com.sun.net.httpserver.HttpServer;

import comprehend.ComprehendStub;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.comprehend.ComprehendClient;
import software.amazon.awssdk.services.comprehend.model.ComprehendException;
import software.amazon.awssdk.services.comprehend.model.PiiEntity;
import software.amazon.awssdk.services.comprehend.model.PiiEntityType;

class ComprehendRedactionTest {
	static final KeyContext KC = new KeyContext("CipherWorks", "Admin", "1.0", "1234567812345678".getBytes());
	static final ObjectMapper MAPPER = new ObjectMapper();
	static HttpServer stub;

	@BeforeAll
	static void startStub() throws Exception {
		// Port 0 lets the system choose a free port, which is read back from the server's address
		// below.
		stub = ComprehendStub.start(0);
		// The AWS SDK reads this property as the Comprehend endpoint, so every client built
		// afterwards talks to the stub.
		System.setProperty("aws.endpointUrlComprehend", "http://127.0.0.1:" + stub.getAddress().getPort());
		System.setProperty("aws.accessKeyId", "test");
		System.setProperty("aws.secretAccessKey", "test");
	}

	@AfterAll
	static void stopStub() {
		stub.stop(0);
	}

	@Test
	void redactUsingAIEncryptsEachSpanInPlace() throws Exception {
		String tweak = "tweak";
		String document = """
				{"profile": {"note": "from 10.0.0.1 with SSN 123-45-6789 today",
				             "contact": "mail john.smith@example.com",
				             "link": "see https://example.com/a1 or mail jo@example.com",
				             "city": "Springfield", "age": 42}}""";
		JsonNode result = MAPPER.readTree(new JsonDataCrypt(KC).redactUsingAI("Encrypt", tweak, document, null, null));
		// The expected text is built by calling the same ciphers with the same tweak, so each span
		// must be encrypted in place while the words around it stay.
		assertEquals("from " + new IPAddress(KC).encrypt("10.0.0.1", tweak) + " with SSN " + new SSN(KC).encrypt("123-45-6789", tweak)
				+ " today", result.at("/profile/note").asText());
		assertEquals("mail " + new EmailAddress(KC).encrypt("john.smith@example.com", tweak), result.at("/profile/contact").asText());
		// A URL span goes through the alphanumeric cipher rather than a type of its own.
		assertEquals("see " + new CipherAlphaNumeric(KC).encrypt("https://example.com/a1", tweak.getBytes()) + " or mail "
				+ new EmailAddress(KC).encrypt("jo@example.com", tweak), result.at("/profile/link").asText());
		// Values with no entity, including the number 42, come back unchanged and keep their JSON
		// type.
		assertEquals("Springfield", result.at("/profile/city").asText());
		assertEquals(MAPPER.readTree("42"), result.at("/profile/age"));
	}

	static final BiFunction<List<PiiEntity>, ValueNode, ValueNode> MARK_TYPES = (entities, value) -> {
		StringBuilder text = new StringBuilder(value.asText());
		// Sorting by begin offset, latest first, means each replacement happens before the offsets
		// of earlier spans could shift; in "card ... or 555-765-4321" the phone is replaced before
		// the card. The list is sorted in place, so it must be mutable.
		entities.sort((e1, e2) -> Integer.compare(e2.beginOffset(), e1.beginOffset()));
		entities.forEach(e -> text.replace(e.beginOffset(), e.endOffset(), "<" + e.type() + ">"));
		return new TextNode(text.toString());
	};

	@Test
	void redactPiiPutsEntitiesOnTheirValues() throws Exception {
		// The top-level key "customer/details" reads like the path of the nested details object,
		// yet each SSN must be marked only in its own value.
		String document = """
				{"customer": {"details": {"ssn": "my ssn is 123-45-6789"}}, "customer/details": {"ssn": "ssn 987-65-4321 here"},
				 "phones": ["call 555-123-4567 now", "nothing here", "card 4111 1111 1111 1111 or 555-765-4321"]}""";
		try (ComprehendClient client = ComprehendClient.builder().region(Region.US_EAST_1).build()) {
			String result = new JsonPiiRedactor(client).redactPii(document, EnumSet.allOf(PiiEntityType.class), MARK_TYPES);
			assertEquals(MAPPER.readTree("""
					{"customer": {"details": {"ssn": "my ssn is <SSN>"}}, "customer/details": {"ssn": "ssn <SSN> here"},
					 "phones": ["call <PHONE> now", "nothing here", "card <CREDIT_DEBIT_NUMBER> or <PHONE>"]}"""), MAPPER.readTree(result));
		}
	}

	/** The service takes at most 100,000 UTF-8 bytes a call; 60 values of 1,000 euro signs are 180,000. */
	@Test
	void batchesStayUnderTheServiceLimitAndItsRefusalsAreThrown() throws Exception {
		ObjectNode document = MAPPER.createObjectNode().put("ssn", "my ssn is 123-45-6789");
		for (int i = 0; i < 60; i++) {
			// Each value takes 3,000 bytes, so only about 33 fit under the limit and the document
			// must go out in more than one call, with the SSN still found.
			document.put("f" + i, "€".repeat(1000));
		}
		try (ComprehendClient client = ComprehendClient.builder().region(Region.US_EAST_1).build()) {
			JsonNode result = MAPPER.readTree(new JsonPiiRedactor(client).redactPii(document.toString(), EnumSet.allOf(PiiEntityType.class), MARK_TYPES));
			assertEquals("my ssn is <SSN>", result.get("ssn").asText());
			// A value with no entities comes back exactly as it was sent.
			assertEquals(document.get("f0"), result.get("f0"));
			// With language "fr" the stub's refusal must surface as a ComprehendException rather
			// than be swallowed.
			assertThrows(ComprehendException.class, () -> new JsonPiiRedactor(client, "fr").redactPii("{\"ssn\": \"my ssn is 123-45-6789\"}", EnumSet.allOf(PiiEntityType.class), MARK_TYPES));
		}
	}
}
