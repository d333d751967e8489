package com.calnenex.util.awsnlp;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ValueNode;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import software.amazon.awssdk.services.comprehend.model.PiiEntity;

/**
 * Rebuilds JSON documents with PII redacted according to the provided redaction function.
 */
public class JsonReconstructor {
    
    /**
     * Builds a new JSON document with PII redacted according to the provided redaction function.
     * 
     * @param originalJson The original JSON document
     * @param piiEntitiesByPointer Map from JsonPointer to list of PII entities at that location
     * @param redactionFunction Function that transforms original values with PII entities to redacted values
     * @return New JsonNode with PII redacted according to the redaction function
     */
    public JsonNode buildRedactedJson(JsonNode originalJson,
                                    Map<JsonPointer, List<PiiEntity>> piiEntitiesByPointer,
                                    BiFunction<List<PiiEntity>, ValueNode, ValueNode> redactionFunction) {
        // Null input yields null, matching the redactor's own null handling.
        if (originalJson == null) {
            return null;
        }
        
        // A null map is treated as "nothing detected", so every value is copied unchanged.
        if (piiEntitiesByPointer == null) {
            piiEntitiesByPointer = Collections.emptyMap();
        }
        
        // Traversal starts at the empty pointer, the same root the extractor uses, so the pointers
        // built here match the keys in the map.
        return reconstructNode(JsonPointer.empty(), originalJson, piiEntitiesByPointer, redactionFunction);
    }
    
    /**
     * Reconstructs a JSON node with PII redaction applied.
     * 
     * @param currentPointer The current pointer location in the JSON document
     * @param node The current node to process
     * @param piiEntitiesByPointer Map of PII entities by location
     * @param redactionFunction Function that transforms original values with PII entities to redacted values
     * @return Reconstructed node with PII redaction applied
     */
    private JsonNode reconstructNode(JsonPointer currentPointer,
                                   JsonNode node,
                                   Map<JsonPointer, List<PiiEntity>> piiEntitiesByPointer,
                                   BiFunction<List<PiiEntity>, ValueNode, ValueNode> redactionFunction) {
        if (node == null) {
            return null;
        }
        
        if (node.isObject()) {
            return reconstructObject(currentPointer, (ObjectNode) node, piiEntitiesByPointer, redactionFunction);
        } else if (node.isArray()) {
            return reconstructArray(currentPointer, (ArrayNode) node, piiEntitiesByPointer, redactionFunction);
        } else if (node.isValueNode()) {
            // Every scalar, including numbers, booleans and nulls, is checked against the map, but
            // only textual values ever receive entities from extraction.
            return reconstructValue(currentPointer, (ValueNode) node, piiEntitiesByPointer, redactionFunction);
        } else {
            // For other node types (Missing, etc.), return as-is
            return node;
        }
    }
    
    /**
     * Reconstructs an object node with PII redaction applied to its fields.
     */
    private ObjectNode reconstructObject(JsonPointer currentPointer,
                                       ObjectNode originalObject,
                                       Map<JsonPointer, List<PiiEntity>> piiEntitiesByPointer,
                                       BiFunction<List<PiiEntity>, ValueNode, ValueNode> redactionFunction) {
        ObjectNode newObject = JsonNodeFactory.instance.objectNode();
        
        originalObject.fields().forEachRemaining(field -> {
            String fieldName = field.getKey();
            JsonNode fieldValue = field.getValue();
            
            // The pointer is built from the field name, escaped, in the same way as in
            // JsonTextExtractor; both must stay in step or lookups miss.
            JsonPointer fieldPointer = currentPointer.appendProperty(fieldName);
            JsonNode reconstructedValue = reconstructNode(fieldPointer, fieldValue, piiEntitiesByPointer, redactionFunction);
            
            // The result is a fresh object tree; the input document is never modified.
            newObject.set(fieldName, reconstructedValue);
        });
        
        return newObject;
    }
    
    /**
     * Reconstructs an array node with PII redaction applied to its elements.
     */
    private ArrayNode reconstructArray(JsonPointer currentPointer,
                                     ArrayNode originalArray,
                                     Map<JsonPointer, List<PiiEntity>> piiEntitiesByPointer,
                                     BiFunction<List<PiiEntity>, ValueNode, ValueNode> redactionFunction) {
        ArrayNode newArray = JsonNodeFactory.instance.arrayNode();
        
        for (int i = 0; i < originalArray.size(); i++) {
            JsonNode element = originalArray.get(i);
            
            // Array indices become pointer segments such as "/0", so they line up with the
            // extractor's keys.
            JsonPointer elementPointer = currentPointer.append(JsonPointer.compile("/" + i));
            JsonNode reconstructedElement = reconstructNode(elementPointer, element, piiEntitiesByPointer, redactionFunction);
            
            newArray.add(reconstructedElement);
        }
        
        return newArray;
    }
    
    /**
     * Reconstructs a value node with PII redaction applied if needed.
     */
    private ValueNode reconstructValue(JsonPointer currentPointer,
                                     ValueNode originalValue,
                                     Map<JsonPointer, List<PiiEntity>> piiEntitiesByPointer,
                                     BiFunction<List<PiiEntity>, ValueNode, ValueNode> redactionFunction) {
        // Check if this location had PII entities detected
        List<PiiEntity> entitiesAtPointer = piiEntitiesByPointer.get(currentPointer);
        
        // Locations with no entities keep the original node instance, and the redaction function
        // is never called for them.
        if (entitiesAtPointer == null || entitiesAtPointer.isEmpty()) {
            // No PII detected at this location, return original
            return originalValue;
        }
        
        // Apply the redaction function to get the replacement value
        return redactionFunction.apply(entitiesAtPointer, originalValue);
    }
}
