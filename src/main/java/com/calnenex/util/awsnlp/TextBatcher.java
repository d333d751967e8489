package com.calnenex.util.awsnlp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class TextBatcher {
    /**
     * Sizes are counted in UTF-8 bytes, as the service counts its limit, including the two-byte
     * ". " separator after each segment.
     */
    private static final int MAX_BATCH_SIZE = 95_000;

    public List<TextBatch> createOptimalBatches(List<TextSegment> textSegments) {
        if (textSegments == null || textSegments.isEmpty()) {
            return Collections.emptyList();
        }

        // Sort segments by length, descending, to improve packing efficiency (First
        // Fit Decreasing heuristic).
        var sortedSegments = textSegments.stream()
                .sorted((a, b) -> Integer.compare(b.contextualText().length(), a.contextualText().length()))
                .collect(Collectors.toList());

        List<TextBatch> batches = new ArrayList<>();
        // The UTF-8 size of each batch's text, kept beside it so it is not counted again.
        List<Integer> batchSizes = new ArrayList<>();

        for (TextSegment segment : sortedSegments) {
            // The separator is counted here so the size check matches what addSegmentToBatch
            // appends.
            String segmentText = segment.contextualText() + ". ";
            int segmentSize = segmentText.getBytes(StandardCharsets.UTF_8).length;
            // A segment longer than the limit is dropped without notice and will not appear in any
            // batch.
            if (segmentSize > MAX_BATCH_SIZE) {
                // Segments that do not fit into a single batch are skipped.
                continue;
            }

            boolean placed = false;
            // First fit: the segment goes into the earliest batch with room, so batches fill in
            // creation order.
            for (int i = 0; i < batches.size(); i++) {
                TextBatch batch = batches.get(i);
                if (batchSizes.get(i) + segmentSize <= MAX_BATCH_SIZE) {
                    // Create new lists to maintain immutability
                    List<TextSegment> updatedSegments = new ArrayList<>(batch.segments());
                    StringBuilder updatedText = new StringBuilder(batch.concatenatedText());

                    addSegmentToBatch(segment, updatedSegments, updatedText);
                    // The batch is rebuilt rather than changed in place, since TextBatch exposes
                    // an unmodifiable list.
                    batches.set(i, createFinishedBatch(
                            updatedSegments,
                            updatedText));
                    batchSizes.set(i, batchSizes.get(i) + segmentSize);
                    placed = true;
                    break;
                }
            }

            if (!placed) {
                List<TextSegment> newBatch = new ArrayList<>();
                StringBuilder newBatchText = new StringBuilder();
                addSegmentToBatch(segment, newBatch, newBatchText);
                batches.add(createFinishedBatch(newBatch, newBatchText));
                batchSizes.add(segmentSize);
            }
        }

        // Batch order follows placement, not input order, because the segments were sorted by
        // length first.
        return batches;
    }

    /** Check if adding a segment would exceed batch limits */
    private boolean wouldExceedBatchLimit(StringBuilder currentText, String additionalText) {
        // This has the same rule as the check in createOptimalBatches.
        if (currentText.toString().getBytes(StandardCharsets.UTF_8).length + additionalText.getBytes(StandardCharsets.UTF_8).length > MAX_BATCH_SIZE) {
            return true;
        }

        return false;
    }

    /** Add segment to batch and update tracking variables */
    private void addSegmentToBatch(
            TextSegment segment,
            List<TextSegment> currentBatch,
            StringBuilder batchText) {
        // For example, with 10 chars already present and the text "Call Bob", start is 10 and end
        // is 18, just before the separator.
        int startOffset = batchText.length();
        batchText.append(segment.contextualText()).append(". ");
        int endOffset = batchText.length() - 2; // End is before the ". "

        // Calculate offset for the original value within the batch
        int originalValueBatchOffset = startOffset + segment.originalValueOffsetInContext();

            currentBatch.add(
                segment.withBatchOffsets(
                startOffset,
                endOffset,
                originalValueBatchOffset
            ));
    }

    /** Create a completed batch with verified offsets */
    private TextBatch createFinishedBatch(
            List<TextSegment> batchSegments,
            StringBuilder batchText) {
        String finalText = batchText.toString();
        // Offsets are recomputed from the final string, which overrides those set by
        // addSegmentToBatch.
        List<TextSegment> verifiedSegments = verifyAndUpdateOffsets(batchSegments, finalText);

        return new TextBatch(
                verifiedSegments,
                finalText);
    }

    /**
     * Verifies and updates segment offsets by searching for the original contextual
     * text WITHIN the final batch text.
     */
    private List<TextSegment> verifyAndUpdateOffsets(List<TextSegment> segments, String batchText) {
        return segments.stream()
                .map(segment -> updateSegmentOffset(segment, batchText))
                .collect(Collectors.toList());
    }

    private TextSegment updateSegmentOffset(TextSegment segment, String batchText) {
        String contextText = segment.contextualText();
        // Search from the segment's own start so repeated or contained texts map to the right place.
        int actualStart = batchText.indexOf(contextText, segment.startOffset());
        // The end is exclusive, and the separator is not part of the span.
        int actualEnd = actualStart + contextText.length();

        // Also update the originalValueBatchOffset relative to the new contextual start.
        int actualOriginalValueBatchOffset = actualStart + segment.originalValueOffsetInContext();

        return segment.withBatchOffsets(
                actualStart,
                actualEnd,
                actualOriginalValueBatchOffset);
    }
}
