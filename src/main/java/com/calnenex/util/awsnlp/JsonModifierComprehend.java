package com.calnenex.util.awsnlp;

import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.databind.node.ValueNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.comprehend.ComprehendClient;
import software.amazon.awssdk.services.comprehend.model.PiiEntity;
import software.amazon.awssdk.services.comprehend.model.PiiEntityType;

/**
 * Example demonstrating PII redaction with asterisk (*) replacement.
 *
 * Loads a JSON dataset, replaces each detected PII range with asterisks of the same length and writes the result to
 * the output directory.
 */
public class JsonModifierComprehend {

    /**
     * Relative to the working directory, not to the class or jar location.
     */
    private static final String OUTPUT_DIR = "output/";

    static {
        // Runs once on class load; a failure is only logged, so the later write may fail and be
        // reported by main's catch.
        try {
            Files.createDirectories(Paths.get(OUTPUT_DIR));
        } catch (IOException e) {
            System.err.println("Failed to create output directory: " + e.getMessage());
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("=== JSON PII Redaction with Asterisk Replacement ===\n");

        // Initialize Comprehend client
        try (ComprehendClient comprehendClient =
                ComprehendClient.builder()
                        .region(Region.US_EAST_1) // Change to your preferred region
                        .build()) {

            // Create PII redactor
            JsonPiiRedactor redactor = new JsonPiiRedactor(comprehendClient, "en");

            // Load the e-commerce dataset
            String jsonData = loadEcommerceDataset();
            System.out.printf("📊 Loaded dataset - Size: %,d characters%n", jsonData.length());

            // Define PII types to redact
            Set<PiiEntityType> piiTypes =
                    EnumSet.of(
                            PiiEntityType.SSN,
                            PiiEntityType.CREDIT_DEBIT_NUMBER,
                            PiiEntityType.BANK_ACCOUNT_NUMBER,
                            PiiEntityType.IP_ADDRESS,
                            PiiEntityType.EMAIL,
                            PiiEntityType.PHONE,
                            PiiEntityType.NAME,
                            PiiEntityType.ADDRESS);

            // Create replacement function that uses asterisks
            BiFunction<List<PiiEntity>, ValueNode, ValueNode> asteriskReplacementFunction =
                    (entities, originalValue) -> {
                        // With no findings the same node is returned, keeping its type, such as a
                        // number.
                        if (entities.isEmpty()) {
                            return originalValue;
                        }

                        // asText() also gives a text form of non-text nodes, and the result is
                        // always a TextNode, so a redacted number becomes a string.
                        String originalText = originalValue.asText();
                        StringBuilder redacted = new StringBuilder(originalText);

                        // Sort entities by beginOffset in descending order to process from end to beginning
                        entities.sort((e1, e2) -> Integer.compare(e2.beginOffset(), e1.beginOffset()));

                        // The list was sorted in place above, so it must be mutable, and the
                        // caller sees the new order.
                        for (PiiEntity entity : entities) {
                            Integer beginOffset = entity.beginOffset();
                            Integer endOffset = entity.endOffset();

                            // Check for null offsets
                            if (beginOffset == null || endOffset == null) {
                                continue;
                            }

                            // Offsets are clamped to the text: for length 10, a range from 8 to 15
                            // masks characters 8 and 9.
                            int start = Math.max(0, beginOffset);
                            int end = Math.min(redacted.length(), endOffset);

                            // Empty or reversed ranges are skipped; masks keep the length, so the
                            // remaining offsets stay valid.
                            if (start < end) {
                                // Replace the exact PII range with asterisks
                                int length = end - start;
                                StringBuilder asterisks = new StringBuilder(length);
                                for (int i = 0; i < length; i++) {
                                    asterisks.append('*');
                                }
                                // Use the specific start and end position, then replace with asterisks of same
                                // length
                                redacted.replace(start, end, asterisks.toString());
                            }
                        }

                        return new TextNode(redacted.toString());
                    };

            // Process the JSON data with performance monitoring
            long startTime = System.currentTimeMillis();

            // The timing covers only this call, not loading or writing.
            String result =
                    redactor.redactPii(jsonData, piiTypes, asteriskReplacementFunction);

            long endTime = System.currentTimeMillis();

            // Save result
            String outputFile = OUTPUT_DIR + "asterisk-redacted.json";
            Files.write(Paths.get(outputFile), result.getBytes(StandardCharsets.UTF_8));

            System.out.printf("🎯 Processing completed in %d ms%n", (endTime - startTime));
            System.out.printf("📤 Result size: %,d characters%n", result.length());
            System.out.printf("💾 Saved to: %s%n", outputFile);
            System.out.println(
                    "✨ PII replaced with asterisks (*) at detected positions");

        } catch (Exception e) {
            // Every exception ends here, so main still returns normally; try-with-resources has
            // already closed the client.
            System.err.println("❌ Error during processing: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /** Loads the e-commerce dataset from resources, falling back to the file system. */
    private static String loadEcommerceDataset() throws IOException {
        try (InputStream resourceStream =
                    JsonModifierComprehend.class.getResourceAsStream("/ecommerce-large-dataset.json")) {
            
            // Null means the resource is not on the classpath, and loading falls through to the
            // file path below, relative to the working directory.
            if (resourceStream != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[16384];
                int nRead;
                while ((nRead = resourceStream.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                // Decoding only after all chunks are joined keeps UTF-8 characters that span two
                // 16 KiB reads intact.
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // If resource loading fails, try file system approach
            System.out.println("⚠️  Could not load from resources, trying file system...");
        }
        
        // Fallback to file system
        byte[] fileBytes = Files.readAllBytes(Paths.get("src/main/resources/ecommerce-large-dataset.json"));
        return new String(fileBytes, StandardCharsets.UTF_8);
    }
}
