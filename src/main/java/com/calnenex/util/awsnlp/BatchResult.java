package com.calnenex.util.awsnlp;

import java.util.List;
import java.util.Objects;

import software.amazon.awssdk.services.comprehend.model.PiiEntity;

/**
 * Represents the result of processing a batch.
 * 
 * Contains the original batch and the list of PII entities detected within it.
 */
public class BatchResult {
    
    private final TextBatch batch;
    private final List<PiiEntity> detectedEntities;
    
    /**
     * Creates a new BatchResult.
     * 
     * @param batch The original text batch
     * @param detectedEntities List of detected PII entities
     */
    public BatchResult(TextBatch batch, List<PiiEntity> detectedEntities) {
        // Both arguments are required; a null fails here with NullPointerException instead of at
        // first use.
        this.batch = Objects.requireNonNull(batch, "TextBatch cannot be null");
        this.detectedEntities = Objects.requireNonNull(detectedEntities, "Detected entities list cannot be null");
    }
    
    /**
     * Gets the original batch.
     * 
     * @return The TextBatch that was analyzed
     */
    public TextBatch batch() {
        return batch;
    }
    
    /**
     * Gets the list of detected PII entities.
     * 
     * @return List of PiiEntity objects found in this batch
     */
    public List<PiiEntity> detectedEntities() {
        // Returns the stored list itself, which the constructor did not copy, so changes are
        // shared with the caller.
        return detectedEntities;
    }
}
