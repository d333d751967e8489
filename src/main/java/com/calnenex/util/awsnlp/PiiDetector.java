package com.calnenex.util.awsnlp;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import software.amazon.awssdk.services.comprehend.ComprehendClient;
import software.amazon.awssdk.services.comprehend.model.ComprehendException;
import software.amazon.awssdk.services.comprehend.model.DetectPiiEntitiesRequest;
import software.amazon.awssdk.services.comprehend.model.PiiEntity;
import software.amazon.awssdk.services.comprehend.model.PiiEntityType;

public class PiiDetector {
    private final ComprehendClient comprehendClient;
    private final String languageCode;

    public PiiDetector(ComprehendClient apiClient, String languageCode) {
        // The client is required because every batch is sent through it, and the language code is
        // checked once here so that each request carries a non-blank value.
        this.comprehendClient = Objects.requireNonNull(apiClient, "ComprehendApiClient cannot be null.");
        if (languageCode == null || languageCode.trim().isEmpty()) {
            throw new IllegalArgumentException("Language code cannot be null or empty.");
        }
        this.languageCode = languageCode;
    }

    public List<BatchResult> detectPiiInBatches(List<TextBatch> batches) {
        return detectPiiInBatches(batches, Collections.emptySet());
    }
/**
 * Detects PII in the provided text batches, with an optional filter for PII
 * types.
 *
 * <p>
 * This method processes text segments in parallel for efficiency. If a non-null
 * and non-empty set of {@link PiiEntityType}s is provided in the
 * {@code piiTypesToDetect} parameter, this method will only return entities
 * matching one of those types. Otherwise, all detected PII entities are
 * returned.
 * </p>
 *
 * @param batches           A list of {@link TextBatch} objects to process.
 * @param piiTypesToDetect  An optional set of PII types to detect. If this set
 *                          is null or empty, all detected PII types will be
 *                          returned.
 * @return A list of {@link BatchResult} containing the original batch and the
 *         filtered list of detected PII entities.
 */

    public List<BatchResult> detectPiiInBatches(List<TextBatch> batches, Set<PiiEntityType> piiTypesToDetect) {
        // Determine if we need to apply the filter.
        final boolean applyFilter = piiTypesToDetect != null && !piiTypesToDetect.isEmpty();

        // Batches are sent concurrently, yet the collected list keeps the input order, so result i
        // always belongs to batch i.
        return batches.parallelStream()
                .map(batch -> {
                    // Entity offsets refer to the batch's concatenated text, not to any single
                    // segment.
                    List<PiiEntity> detectedEntities = detectPiiEntities(batch.concatenatedText(), languageCode);

                    Stream<PiiEntity> entityStream = detectedEntities.stream();

                    // Apply the PII type filter if it's specified
                    if (applyFilter) {
                        // Filtering happens after the call, so all types are still detected and
                        // charged; only the returned list is narrowed.
                        entityStream = entityStream
                                .filter(entity -> piiTypesToDetect.contains(entity.type()));
                    }

                    return new BatchResult(batch, entityStream.collect(Collectors.toList()));
                })
                .collect(Collectors.toList());
    }

    /**
     * The language code is passed in rather than read from the field, so callers may override it
     * per call.
     */
    public List<PiiEntity> detectPiiEntities(String text, String languageCode) {
        try {
            var request = DetectPiiEntitiesRequest.builder()
                    .text(text)
                    .languageCode(languageCode)
                    .build();
            return comprehendClient.detectPiiEntities(request).entities();
        } catch (ComprehendException e) {
            // An API failure is reported and thrown on, so it is never taken for text with no PII.
            System.err.println("AWS Comprehend API error: " + e.getMessage());
            throw e;
        }
    }

}
