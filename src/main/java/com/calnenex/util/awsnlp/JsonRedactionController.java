/*
 * Wraps JsonPiiRedactor in a set-up-then-use API and shows it working on a sample document.
 * initialize builds the Comprehend client and redactor, and stores the entity types and
 * replacement function. transform then hands a JSON string and those stored values to the
 * redactor's string overload, which returns the redacted JSON string. The fields are shared
 * mutable state: piiTypes can be swapped between calls, and calling initialize again closes and
 * replaces the client. main builds a type set and a placeholder-substituting function, redacts a
 * sample, and prints the result with its timing.
 */
package com.calnenex.util.awsnlp;

import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.databind.node.ValueNode;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.comprehend.ComprehendClient;
import software.amazon.awssdk.services.comprehend.model.PiiEntity;
import software.amazon.awssdk.services.comprehend.model.PiiEntityType;

public class JsonRedactionController {
    
    /**
     * These four fields stay null until initialize runs. transform reads piiTypes and the function
     * on every call, so changing them affects the next call.
     */
    Set<PiiEntityType> piiTypes = null;
    JsonPiiRedactor redactor = null;
    ComprehendClient comprehendClient = null;
	private BiFunction<List<PiiEntity>, ValueNode, ValueNode> dataCryptReplacementFunction;
 
    /**
     * Replaces only the entity set, leaving the client, redactor and replacement function as
     * built, so only later transform calls pass the new set to the redactor.
     */
    public void piiTypes(final Set<PiiEntityType> piiTypes) {
    	this.piiTypes = piiTypes;
    }

    /**
     * Each call builds a new Comprehend client in us-east-1 using the default credential chain,
     * fixed to English detection, and closes the one built before.
     */
    public void initialize(final Set<PiiEntityType> piiTypes, final BiFunction<List<PiiEntity>, ValueNode, ValueNode> dataCryptReplacementFunction) {
    	// Closing first keeps one client open per controller. The redactor built just below
    	// replaces the old one, which would otherwise still hold the closed client.
    	if (this.comprehendClient != null) this.comprehendClient.close();
    	this.comprehendClient = ComprehendClient.builder()
                .region(Region.US_EAST_1)
                .build();
    	this.redactor = new JsonPiiRedactor(this.comprehendClient, "en");
    	this.dataCryptReplacementFunction = dataCryptReplacementFunction;
    	this.piiTypes = piiTypes;
    }
    
    /**
     * initialize must run first, because until then redactor is null and this line throws
     * NullPointerException. If the input cannot be parsed as JSON, the redactor's string overload
     * throws IOException.
     */
    public String transform(final String jsonData) throws IOException {     
        return this.redactor.redactPii(jsonData, this.piiTypes, this.dataCryptReplacementFunction);
    }
    
    public static void main(String[] args) throws Exception {
        try {
            // The set built next lists several constants more than once, and EnumSet keeps each
            // constant only once. It also includes ALL.
            System.out.println("=== JSON PII Redaction with Custom Replacement ===\n");
            
            // Define PII types to detect
            Set<PiiEntityType> piiTypes = EnumSet.of(
                PiiEntityType.SSN,
                PiiEntityType.CREDIT_DEBIT_NUMBER,
                PiiEntityType.BANK_ACCOUNT_NUMBER,
                PiiEntityType.IP_ADDRESS,
        	    PiiEntityType.EMAIL,
        	    PiiEntityType.PHONE,
        	    PiiEntityType.NAME,
        	    PiiEntityType.ADDRESS,
        	    PiiEntityType.BANK_ROUTING,
        	    PiiEntityType.CREDIT_DEBIT_CVV,
        	    PiiEntityType.CREDIT_DEBIT_EXPIRY,
        	    PiiEntityType.PIN,
        	    PiiEntityType.EMAIL,
        	    PiiEntityType.ADDRESS,
        	    PiiEntityType.BANK_ROUTING,
        	    PiiEntityType.CREDIT_DEBIT_NUMBER,
        	    PiiEntityType.CREDIT_DEBIT_CVV,
        	    PiiEntityType.CREDIT_DEBIT_EXPIRY,
        	    PiiEntityType.PIN,
        	    PiiEntityType.EMAIL,
        	    PiiEntityType.ADDRESS,
        	    PiiEntityType.BANK_ACCOUNT_NUMBER,
        	    PiiEntityType.NAME,
        	    PiiEntityType.PHONE,
        	    PiiEntityType.SSN,
        	    PiiEntityType.DATE_TIME,
        	    PiiEntityType.PASSPORT_NUMBER,
        	    PiiEntityType.DRIVER_ID,
        	    PiiEntityType.URL,
        	    PiiEntityType.AGE,
        	    PiiEntityType.USERNAME,
        	    PiiEntityType.PASSWORD,
        	    PiiEntityType.AWS_ACCESS_KEY,
        	    PiiEntityType.AWS_SECRET_KEY,
        	    PiiEntityType.IP_ADDRESS,
        	    PiiEntityType.MAC_ADDRESS,
        	    PiiEntityType.ALL,
        	    PiiEntityType.LICENSE_PLATE,
        	    PiiEntityType.VEHICLE_IDENTIFICATION_NUMBER,
        	    PiiEntityType.UK_NATIONAL_INSURANCE_NUMBER,
        	    PiiEntityType.CA_SOCIAL_INSURANCE_NUMBER,
        	    PiiEntityType.US_INDIVIDUAL_TAX_IDENTIFICATION_NUMBER,
        	    PiiEntityType.UK_UNIQUE_TAXPAYER_REFERENCE_NUMBER,
        	    PiiEntityType.IN_PERMANENT_ACCOUNT_NUMBER,
        	    PiiEntityType.IN_NREGA,
        	    PiiEntityType.INTERNATIONAL_BANK_ACCOUNT_NUMBER,
        	    PiiEntityType.SWIFT_CODE,
        	    PiiEntityType.UK_NATIONAL_HEALTH_SERVICE_NUMBER,
        	    PiiEntityType.IN_VOTER_NUMBER
        	);
            
            // Receives the entity list for one JSON value, with offsets relative to that value's
            // text. Returns a TextNode in which each in-range entity span is replaced by a
            // placeholder chosen by type.
            BiFunction<List<PiiEntity>, ValueNode, ValueNode> dataCryptReplacementFunction = (entities, originalValue) -> {
                // JsonReconstructor only calls this for pointers that have at least one entity, so
                // this guard matters only for other callers.
                if (entities.isEmpty()) {
                    return originalValue;
                }
                
                StringBuilder redactedText = new StringBuilder(originalValue.asText());
                StringBuilder newText = new StringBuilder();
                
                // Sort entities by begin offset in descending order to avoid index shifting
                entities.sort((e1, e2) -> Integer.compare(e2.beginOffset(), e1.beginOffset()));
                
                // The sort above reorders the caller's list in place. Take a 16-character value
                // with NAME at [0,3) and SSN at [5,16): SSN is replaced first, so [0,3) still
                // covers the name. In ascending order, the 10-character ***NAME*** would shift the
                // SSN span by 7.
                for (PiiEntity entity : entities) {
                    Integer beginOffset = entity.beginOffset();
                    Integer endOffset = entity.endOffset();
                    
                    if (beginOffset != null && endOffset != null) {
                        newText.setLength(0); // Clear the buffer for reuse
                        
                        // Clamping to 0 and to the current buffer length keeps replace from
                        // throwing when offsets run past the end. A span that is empty or inverted
                        // after clamping fails start < end and is skipped.
                        int start = Math.max(0, beginOffset);
                        int end = Math.min(redactedText.length(), endOffset);
                        
                        if (start < end) {
                            // Replace with new text based on entity type
                            if (entity.type() == PiiEntityType.SSN) {
                                newText.append("***SSN***");
                            } else if (entity.type() == PiiEntityType.CREDIT_DEBIT_NUMBER) {
                                newText.append("***CREDIT_DEBIT_NUMBER***");
                            } else if (entity.type() == PiiEntityType.BANK_ACCOUNT_NUMBER) {
                                newText.append("***BANK_ACCOUNT_NUMBER***");
                            } else if (entity.type() == PiiEntityType.IP_ADDRESS) {
                                newText.append("***IP_ADDRESS***");
                            } else if (entity.type() == PiiEntityType.NAME) {
                                newText.append("***NAME***");
                            } else {
                                // Only five types get a named placeholder. Every other type, such
                                // as EMAIL or PHONE, becomes ***SOMETHING***.
                                newText.append("***SOMETHING***");
                            }
                            
                            // Replace the content at position start to end with the new text
                            redactedText = redactedText.replace(start, end, newText.toString());
                        }
                    }
                }
                
                // The result is always a string node, whatever kind of value node came in.
                return new TextNode(redactedText.toString());
            };
            
            // Initialize with PII types and replacement function
            JsonRedactionController jsonRedactionController = new JsonRedactionController();
            // This builds a real Comprehend client, so running main needs AWS credentials and
            // network access to us-east-1.
            jsonRedactionController.initialize(piiTypes, dataCryptReplacementFunction);
            // Sample JSON input
            String json = """
                    {
                        "employee": {
                            "personalDetails": {
                                "fullName": "David Brown",
                                "age": 30,
                                "ssn": "123456789",
                                "creditCardNumber": "1234567890123456",
                                "bankAccountNumber": "1234567890123456",
                                "ipAddress": "123.45.67.89",
                                "email": "david.brown@example.com",
                                "phone": "1234567890",
                                "name": "David Brown",
                                "address": "123 Main St, Anytown, USA",
                                "isActive": true
                            },
                            "performance": {
                                "score": 95.5,
                                "tags": ["excellent", "reliable"]
                            }
                        }
                    }""";

            // Process the JSON
            long startTime = System.currentTimeMillis();
            // The timing covers the whole pipeline, including every Comprehend call made for this
            // document's batches.
            String result = jsonRedactionController.transform(json);
            long endTime = System.currentTimeMillis();
            
            System.out.printf("🎯 Processing completed in %d ms%n", (endTime - startTime));
            System.out.println(result);
            System.out.printf("📤 Result size: %,d characters%n", result.length());
            
        } catch (Exception e) {
            // The error is caught and printed here, so main returns normally even when parsing or
            // a Comprehend call fails.
            System.err.println("❌ Error during processing: " + e.getMessage());
            e.printStackTrace();
        }
    	
    }
}
