package com.calnenex.util.awsnlp;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ValueNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

import software.amazon.awssdk.services.comprehend.ComprehendClient;
import software.amazon.awssdk.services.comprehend.model.PiiEntity;
import software.amazon.awssdk.services.comprehend.model.PiiEntityType;

/**
 * Main class for PII redaction in JSON documents.
 * 
 * This class orchestrates the entire process from text extraction through PII detection to final reconstruction.
 * It uses AWS Comprehend to identify personally identifiable information (PII) in JSON text fields
 * and replaces them with the provided redaction function.
 * 
 * The redactor processes JSON documents by:
 * 1. Extracting all text values from the JSON structure
 * 2. Batching texts for Comprehend processing
 * 3. Detecting PII entities in each batch
 * 4. Reconstructing the JSON with redacted content
 */
public class JsonPiiRedactor {
    
    /**
     * Every collaborator is created in the constructor and held for the life of this instance, so
     * one redactor reuses the same detector and client for every call.
     */
    private final JsonTextExtractor textExtractor;
    private final TextBatcher textBatcher;
    private final PiiDetector piiDetector;
    private final JsonReconstructor jsonReconstructor;
    private final ObjectMapper objectMapper;
    
    /**
     * Creates a new JsonPiiRedactor with default language (English).
     * 
     * @param comprehendClient The AWS Comprehend client for PII detection
     */
    public JsonPiiRedactor(ComprehendClient comprehendClient) {
        this(comprehendClient, "en");
    }
    
    /**
     * Creates a new JsonPiiRedactor with specified language.
     * 
     * @param comprehendClient The AWS Comprehend client for PII detection
     * @param languageCode The language code for PII detection (e.g., "en")
     */
    public JsonPiiRedactor(ComprehendClient comprehendClient, String languageCode) {
        // A null client would otherwise surface only later, when the first batch is sent for
        // detection.
        if (comprehendClient == null) {
            throw new IllegalArgumentException("ComprehendClient cannot be null");
        }
        
        this.textExtractor = new JsonTextExtractor();
        this.textBatcher = new TextBatcher();
        this.piiDetector = new PiiDetector(comprehendClient, languageCode);
        this.jsonReconstructor = new JsonReconstructor();
        this.objectMapper = new ObjectMapper();
    }
    
    /**
     * Redacts PII from a JSON node using the provided redaction function with all PII detection enabled.
     * 
     * This version enables detection of all available PII entity types using EnumSet.allOf().
     * 
     * @param jsonNode The JSON node to process
     * @param redactionFunction Function that takes (piiEntities, originalValue) and returns the redacted replacement
     * @return A new JsonNode with PII redacted according to the redaction function
     */
    public JsonNode redactPii(JsonNode jsonNode, BiFunction<List<PiiEntity>, ValueNode, ValueNode> redactionFunction) {
        // Enable detection of all available PII entity types
        return redactPii(jsonNode, EnumSet.allOf(PiiEntityType.class), redactionFunction);
    }
    
    /**
     * Redacts PII from a JSON node using the provided redaction function.
     * 
     * @param jsonNode The JSON node to process
     * @param piiTypesToRedact The specific PII entity types to detect and redact
     * @param redactionFunction Function that takes (piiEntities, originalValue) and returns the redacted replacement
     * @return A new JsonNode with PII redacted according to the redaction function
     */
    public JsonNode redactPii(JsonNode jsonNode, 
                              Set<PiiEntityType> piiTypesToRedact,
                              BiFunction<List<PiiEntity>, ValueNode, ValueNode> redactionFunction) {
        // Null input passes straight through as null, without touching Comprehend.
        if (jsonNode == null) {
            return null;
        }
        
        return processJsonForPii(jsonNode, piiTypesToRedact, redactionFunction);
    }
    
    /**
     * Convenience method that accepts a JSON string and returns a JSON string.
     * 
     * @param jsonString The JSON string to process
     * @param piiTypesToRedact The specific PII entity types to detect and redact
     * @param redactionFunction Function that takes (piiEntities, originalValue) and returns the redacted replacement
     * @return A JSON string with PII redacted according to the redaction function
     * @throws IOException if JSON parsing fails
     */
    public String redactPii(String jsonString,
                           Set<PiiEntityType> piiTypesToRedact,
                           BiFunction<List<PiiEntity>, ValueNode, ValueNode> redactionFunction) throws IOException {
        // Unlike the JsonNode overload, there is no null guard here, so the string must hold
        // parseable JSON or readTree throws.
        JsonNode jsonNode = objectMapper.readTree(jsonString);
        JsonNode redactedNode = processJsonForPii(jsonNode, piiTypesToRedact, redactionFunction);
        return objectMapper.writeValueAsString(redactedNode);
    }
    
    /**
     * Main processing pipeline for PII redaction.
     * 
     * @param jsonDocument The JSON document to process
     * @param piiTypesToRedact The PII entity types to detect and redact
     * @param redactionFunction Function that takes (piiEntities, originalValue) and returns the redacted replacement
     * @return The processed JSON with PII redacted according to the redaction function
     */
    private JsonNode processJsonForPii(JsonNode jsonDocument,
                                      Set<PiiEntityType> piiTypesToRedact,
                                      BiFunction<List<PiiEntity>, ValueNode, ValueNode> redactionFunction) {
        // Step 1: Extract all text segments from the JSON
        List<TextSegment> textSegments = textExtractor.extractTextSegments(jsonDocument);
        
        // A document with no qualifying text makes no Comprehend calls at all and is returned as
        // the same instance, not a copy.
        if (textSegments.isEmpty()) {
            // No text to process, return original document
            return jsonDocument;
        }
        
        // Step 2: Group segments into batches for Comprehend
        List<TextBatch> textBatches = textBatcher.createOptimalBatches(textSegments);
        
        // Step 3: Detect PII in all batches
        List<BatchResult> batchResults = piiDetector.detectPiiInBatches(textBatches, piiTypesToRedact);
        
        // Step 4: Map PII entities back to their JSON locations
        Map<JsonPointer, List<PiiEntity>> piiEntitiesByPointer = mapPiiEntitiesToJsonPointers(batchResults);
        
        // Step 5: Reconstruct the JSON with PII redaction
        return jsonReconstructor.buildRedactedJson(jsonDocument, piiEntitiesByPointer, redactionFunction);
    }
    
    /**
     * Maps PII entities from batch processing back to their JSON locations.
     * 
     * @param batchResults The results from PII detection across all batches
     * @return A map from JsonPointer to list of PII entities found at that location
     */
    private Map<JsonPointer, List<PiiEntity>> mapPiiEntitiesToJsonPointers(List<BatchResult> batchResults) {
        // Keys are the pointers of extracted segments, and the reconstructor later looks values up
        // by pointer equality, so both sides must build pointers the same way.
        Map<JsonPointer, List<PiiEntity>> entitiesByPointer = new HashMap<>();
        
        for (BatchResult batchResult : batchResults) {
            for (PiiEntity entity : batchResult.detectedEntities()) {
                // Find the segment that contains this PII entity
                Optional<TextSegment> segmentOpt = findSegmentContainingEntity(entity, batchResult.batch().segments());
                
                // Entities that fall in no single segment, for example one spanning two segments
                // or one with null offsets, are dropped and never redacted.
                if (segmentOpt.isPresent()) {
                    TextSegment segment = segmentOpt.get();
                    JsonPointer pointer = segment.pointer();
                    
                    // Adjust entity offsets to be relative to the original value (excluding prefixes)
                    PiiEntity adjustedEntity = adjustEntityOffsetsToOriginalValue(entity, segment);
                    
                    // Add to the pointer's entity list
                    entitiesByPointer.computeIfAbsent(pointer, k -> new ArrayList<>()).add(adjustedEntity);
                }
            }
        }
        
        return entitiesByPointer;
    }
    
    /**
     * Adjusts the entity offsets from batch-relative to original-value-relative.
     * 
     * @param batchEntity The entity with batch-relative offsets
     * @param segment The segment containing the entity (with original offset information)
     * @return A new PiiEntity with offsets adjusted to be relative to the original value
     */
    private PiiEntity adjustEntityOffsetsToOriginalValue(PiiEntity batchEntity, TextSegment segment) {
        // Comprehend offsets are relative to the whole batch text, which includes the context
        // prefix of each segment.
        Integer beginOffset = batchEntity.beginOffset();
        Integer endOffset = batchEntity.endOffset();
        
        // If offsets are null, we can't adjust them
        if (beginOffset == null || endOffset == null) {
            return batchEntity;
        }
        
        // Calculate the offset relative to the start of the original value
        // entityOffset = batchOffset - originalValueOffset
        int originalValueBegin = beginOffset - segment.originalValueBatchOffset();
        // Example: if the value starts at batch offset 120 and the entity spans 125 to 130, the
        // adjusted span is 5 to 10 within the value.
        int originalValueEnd = endOffset - segment.originalValueBatchOffset();
        
        // Ensure offsets are within the original value's bounds
        String originalValue = segment.originalValue();
        int originalValueLength = originalValue.length();
        
        // An entity that overlaps the context prefix, such as a field label detected as a name,
        // falls here and is widened to cover the whole value rather than being dropped.
        if (originalValueBegin < 0 || originalValueEnd > originalValueLength || originalValueBegin >= originalValueEnd) {
            // If calculated offsets are invalid, cover the whole original value instead
            return PiiEntity.builder()
                .type(batchEntity.type())
                .score(batchEntity.score())
                .beginOffset(0)                    // Cover the entire original value
                .endOffset(originalValueLength)
                .build();
        }
        
        // Create new entity with adjusted offsets
        return PiiEntity.builder()
            .type(batchEntity.type())
            .score(batchEntity.score())
            .beginOffset(originalValueBegin)
            .endOffset(originalValueEnd)
            .build();
    }
    
    /**
     * Finds the text segment that contains the given PII entity.
     * 
     * @param entity The PII entity to find
     * @param segments The segments to search in
     * @return Optional containing the matching segment, or empty if none found
     */
    private Optional<TextSegment> findSegmentContainingEntity(PiiEntity entity, List<TextSegment> segments) {
        // Null offsets cannot be placed in any segment, so the entity gets no location.
        Integer beginOffset = entity.beginOffset();
        Integer endOffset = entity.endOffset();
        
        if (beginOffset == null || endOffset == null) {
            return Optional.empty();
        }
        
        int entityStart = beginOffset;
        int entityEnd = endOffset;
        
        // The first segment that fully contains the span wins; this relies on segment ranges in a
        // batch not overlapping.
        return segments.stream()
            .filter(segment -> entityFallsWithinSegment(entityStart, entityEnd, segment))
            .findFirst();
    }
    
    /**
     * Checks if a PII entity falls within a text segment's boundaries.
     * 
     * @param entityStart The entity's start offset
     * @param entityEnd The entity's end offset
     * @param segment The segment to check against
     * @return true if the entity falls within the segment
     */
    private boolean entityFallsWithinSegment(int entityStart, int entityEnd, TextSegment segment) {
        // Both bounds are inclusive comparisons, so an entity ending exactly at the segment end
        // still matches.
        return entityStart >= segment.startOffset() && entityEnd <= segment.endOffset();
    }
}
