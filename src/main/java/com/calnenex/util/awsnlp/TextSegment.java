package com.calnenex.util.awsnlp;

import com.fasterxml.jackson.core.JsonPointer;

import java.util.UUID;

public class TextSegment {

    /**
     * This is the key that ties a detected entity back to its source segment.
     */
    private final UUID segmentId;
    private final JsonPointer jsonPointer;
    /**
     * This is the text actually sent for detection. It may be wider than originalValue, since the
     * value sits inside it.
     */
    private final String contextualText;
    private final String originalValue;
    /**
     * These offsets are relative to the batch text and are -1 until batching sets them.
     */
    private final int startOffset;
    private final int endOffset;
    /**
     * This is relative to contextualText, and it is fixed once the segment is created.
     */
    private final int originalValueOffsetInContext;
    /**
     * This equals startOffset plus originalValueOffsetInContext once batched, for example 40 + 7 =
     * 47.
     */
    private final int originalValueBatchOffset;

    /**
     * Full constructor for creating a complete TextSegment instance.
     */
    public TextSegment(
        UUID segmentId,
        JsonPointer jsonPointer,
        String contextualText,
        String originalValue,
        int startOffset,
        int endOffset,
        int originalValueOffsetInContext,
        int originalValueBatchOffset
    ) {
        this.segmentId = segmentId;
        this.jsonPointer = jsonPointer;
        this.contextualText = contextualText;
        this.originalValue = originalValue;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.originalValueOffsetInContext = originalValueOffsetInContext;
        this.originalValueBatchOffset = originalValueBatchOffset;
    }

    /**
     * Convenience method to create a TextSegment without its batch-related offsets.
     * These will be populated later during the batching process.
     */
    public static TextSegment withoutBatchOffsets(
        UUID segmentId,
        JsonPointer jsonPointer,
        String contextualText,
        String originalValue,
        int originalValueOffsetInContext
    ) {
        // The value -1 marks a segment that has not yet been placed in a batch, since no real
        // offset is negative.
        return new TextSegment(
            segmentId,
            jsonPointer,
            contextualText,
            originalValue,
            -1, // startOffset is not yet known
            -1, // endOffset is not yet known
            originalValueOffsetInContext,
            -1  // originalValueBatchOffset is not yet known
        );
    }

    /**
     * A copy-on-write method to update the batch-related offsets.
     * This maintains the immutability of the segment.
     */
    public TextSegment withBatchOffsets(
        int newStartOffset,
        int newEndOffset,
        int newOriginalValueBatchOffset
    ) {
        // Identity, text and in-context offset carry over, so a segment may be rebatched many
        // times without drift.
        return new TextSegment(
            this.segmentId,
            this.jsonPointer,
            this.contextualText,
            this.originalValue,
            newStartOffset,
            newEndOffset,
            this.originalValueOffsetInContext,
            newOriginalValueBatchOffset
        );
    }

    // Accessor methods
    public UUID segmentId() { return segmentId; }
    public JsonPointer pointer() { return jsonPointer; }
    public String contextualText() { return contextualText; }
    public String originalValue() { return originalValue; }
    public int startOffset() { return startOffset; }
    public int endOffset() { return endOffset; }
    public int originalValueOffsetInContext() { return originalValueOffsetInContext; }
    public int originalValueBatchOffset() { return originalValueBatchOffset; }
}
