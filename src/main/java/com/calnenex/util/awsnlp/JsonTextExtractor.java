package com.calnenex.util.awsnlp;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ValueNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Turns each textual JSON value into a segment whose text is the value prefixed with a readable
 * label derived from field names, giving Comprehend context.
 */
public class JsonTextExtractor {
    
    public List<TextSegment> extractTextSegments(JsonNode jsonRoot) {
        List<TextSegment> segments = new ArrayList<>();
        // The root has no field name, so a bare top-level string is sent without any prefix.
        extractTextFromNode(JsonPointer.empty(), jsonRoot, segments, null, null);
        return segments;
    }
    
    private void extractTextFromNode(JsonPointer currentPointer, JsonNode node, 
                                   List<TextSegment> segments, String currentFieldName, String parentFieldName) {
        // Numbers, booleans and nulls are skipped; only textual values become segments.
        if (node.isObject()) {
            processObjectFields(currentPointer, (ObjectNode) node, segments, currentFieldName);
        } else if (node.isArray()) {
            processArrayElements(currentPointer, (ArrayNode) node, segments, currentFieldName);
        } else if (node.isValueNode() && node.isTextual()) {
            processTextualValue(currentPointer, (ValueNode) node, segments, currentFieldName, parentFieldName);
        }
    }
    
    private void processObjectFields(JsonPointer currentPointer, ObjectNode objNode, 
                                   List<TextSegment> segments, String parentFieldName) {
        // The parent name passed down is the enclosing object's own field name, so nested fields
        // are labelled with their immediate parent.
        objNode.fields().forEachRemaining(entry -> {
            JsonPointer fieldPointer = currentPointer.appendProperty(entry.getKey());
            extractTextFromNode(fieldPointer, entry.getValue(), segments, entry.getKey(), parentFieldName);
        });
    }
    
    private void processArrayElements(JsonPointer currentPointer, ArrayNode arrayNode, 
                                    List<TextSegment> segments, String currentFieldName) {
        for (int i = 0; i < arrayNode.size(); i++) {
            JsonPointer elementPointer = currentPointer.append(JsonPointer.compile("/" + i));
            // Array elements have no field name of their own and borrow the array's field name as
            // context.
            extractTextFromNode(elementPointer, arrayNode.get(i), segments, null, currentFieldName);
        }
    }
    
    private void processTextualValue(JsonPointer currentPointer, ValueNode valueNode, 
                                   List<TextSegment> segments, String currentFieldName, String parentFieldName) {
        // The value is trimmed, so the segment's originalValue and all mapped offsets are relative
        // to the trimmed text, not the raw JSON string.
        String textValue = valueNode.asText().trim();
        
        if (isWorthProcessing(textValue)) {
            String contextualText = createContextualText(currentFieldName, parentFieldName, textValue);
            
            // Calculate where the original value starts in the contextual text
            // (contextual text is either "context: value" or the value alone)
            int originalValueOffset = contextualText.lastIndexOf(textValue); // Use lastIndexOf to avoid finding it in field name
            if (originalValueOffset == -1) {
                // Fallback: original value is at the end
                originalValueOffset = contextualText.length() - textValue.length();
            }
            
            // Batch offsets are left unset here and are filled in once segments are placed into
            // batches.
            segments.add(TextSegment.withoutBatchOffsets(
                UUID.randomUUID(), 
                currentPointer, 
                contextualText, 
                textValue, // original value
                originalValueOffset // offset where original value starts in contextual text
            ));
        }
    }
    
    private String createContextualText(String currentFieldName, String parentFieldName, String textValue) {
        if (currentFieldName != null && !currentFieldName.trim().isEmpty()) {
            String contextDescription = inferContextFromFieldName(currentFieldName, parentFieldName);
            return contextDescription + ": " + textValue;
        }
        
        // For array elements or when no field name is available
        if (parentFieldName != null && !parentFieldName.trim().isEmpty()) {
            String contextDescription = inferContextFromFieldName(parentFieldName, null);
            return contextDescription + ": " + textValue;
        }
        
        // No context available, use the value alone
        return textValue;
    }
    
    private String inferContextFromFieldName(String currentFieldName, String parentFieldName) {
        // Try to find a predefined context first
        String directContext = FieldContextMappings.getContextForField(currentFieldName);
        if (directContext != null) {
            return directContext;
        }
        
        // If we have a parent field name, try to construct a more specific context
        String formattedCurrent = formatFieldNameAsContext(currentFieldName);
        
        // A purely numeric parent name is taken to be an array index and gives no context.
        if (parentFieldName != null && !parentFieldName.matches("\\d+")) { // Not an array index
            String parentContext = FieldContextMappings.getContextForField(parentFieldName);
            if (parentContext != null) {
                return parentContext + ": " + formattedCurrent;
            }
            
            // Try to construct a meaningful parent context
            String formattedParent = formatFieldNameAsContext(parentFieldName);
            // Example: parent "personalDetails" and field "fullName" give "personal details full
            // name".
            return formattedParent + " " + formattedCurrent;
        }
        
        // Fall back to just the formatted field name
        return formattedCurrent;
    }
    
    private String formatFieldNameAsContext(String fieldName) {
        return fieldName
            // Handle underscores first
            .replaceAll("_", " ")
            // Then handle camelCase (after underscores are converted to spaces)
            .replaceAll("([a-z])([A-Z])", "$1 $2")
            // Convert to lowercase
            .toLowerCase()
            // Trim surrounding whitespace
            .trim();
    }
    
    private boolean isWorthProcessing(String textValue) {
        // Values longer than 1000 characters are never sent for detection and are left unredacted.
        return textValue != null && !textValue.trim().isEmpty() && textValue.length() <= 1000;
    }
}
