package com.calnenex.util.awsnlp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calnenex.datacrypt.EmailAddress;
import com.calnenex.datacrypt.IPAddress;
import com.calnenex.datacrypt.KeyContext;
import com.calnenex.datacrypt.SSN;
import com.calnenex.util.json.JsonDataCrypt;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.databind.node.ValueNode;
import com.sun.net.httpserver.HttpServer;

import comprehend.ComprehendStub;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.comprehend.ComprehendClient;
import software.amazon.awssdk.services.comprehend.model.PiiEntity;
import software.amazon.awssdk.services.comprehend.model.PiiEntityType;

class ComprehendRedactionTest {
	static final KeyContext KC = new KeyContext("CipherWorks", "Admin", "1.0", "1234567812345678".getBytes());
	static final ObjectMapper MAPPER = new ObjectMapper();
	static HttpServer stub;

	@BeforeAll
	static void startStub() throws Exception {
		stub = ComprehendStub.start(0);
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
				             "city": "Springfield", "age": 42}}""";
		JsonNode result = MAPPER.readTree(new JsonDataCrypt(KC).redactUsingAI("Encrypt", tweak, document, null, null));
		assertEquals("from " + new IPAddress(KC).encrypt("10.0.0.1", tweak) + " with SSN " + new SSN(KC).encrypt("123-45-6789", tweak)
				+ " today", result.at("/profile/note").asText());
		assertEquals("mail " + new EmailAddress(KC).encrypt("john.smith@example.com", tweak), result.at("/profile/contact").asText());
		assertEquals("Springfield", result.at("/profile/city").asText());
		assertEquals(MAPPER.readTree("42"), result.at("/profile/age"));
	}

	@Test
	void redactPiiPutsEntitiesOnTheirValues() throws Exception {
		BiFunction<List<PiiEntity>, ValueNode, ValueNode> markTypes = (entities, value) -> {
			StringBuilder text = new StringBuilder(value.asText());
			entities.sort((e1, e2) -> Integer.compare(e2.beginOffset(), e1.beginOffset()));
			entities.forEach(e -> text.replace(e.beginOffset(), e.endOffset(), "<" + e.type() + ">"));
			return new TextNode(text.toString());
		};
		String document = """
				{"customer": {"details": {"ssn": "my ssn is 123-45-6789"}},
				 "phones": ["call 555-123-4567 now", "nothing here", "card 4111 1111 1111 1111 or 555-765-4321"]}""";
		try (ComprehendClient client = ComprehendClient.builder().region(Region.US_EAST_1).build()) {
			String result = new JsonPiiRedactor(client).redactPii(document, EnumSet.allOf(PiiEntityType.class), markTypes);
			assertEquals(MAPPER.readTree("""
					{"customer": {"details": {"ssn": "my ssn is <SSN>"}},
					 "phones": ["call <PHONE> now", "nothing here", "card <CREDIT_DEBIT_NUMBER> or <PHONE>"]}"""), MAPPER.readTree(result));
		}
	}
}
