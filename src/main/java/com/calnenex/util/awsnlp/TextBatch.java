package com.calnenex.util.awsnlp;

import java.util.Collections;
import java.util.List;

/**
 * Represents a batch of text segments that have been prepared for PII
 * detection.
 *
 * <p>
 * A batch consists of multiple {@link TextSegment} instances that are combined
 * into a single concatenated string, optimized for processing by AWS
 * Comprehend's {@code DetectPiiEntities} API. The segments within a batch have
 * their offsets adjusted to be relative to the batch's {@code concatenatedText}
 * string.
 * </p>
 */
public class TextBatch {
        /**
         * Each segment's offsets point into concatenatedText; the two fields must stay in step.
         */
        private final List<TextSegment> segments;
        private final String concatenatedText;

        /**
         * Constructs a new TextBatch.
         *
         * @param segments           The text segments in this batch, wrapped as an unmodifiable list.
         * @param concatenatedText   The combined text of all segments in the batch.
         */
        public TextBatch(List<TextSegment> segments, String concatenatedText) {
                // The list is wrapped, not copied, so later changes to the caller's list still
                // show through.
                this.segments = Collections.unmodifiableList(segments);
                this.concatenatedText = concatenatedText;
        }

        public List<TextSegment> segments() {
                return segments;
        }

        public String concatenatedText() {
                return concatenatedText;
        }
}
