/*
 * Encrypts chosen values inside JSON documents with format-preserving ciphers keyed by a
 * KeyContext, through three public entry points. transform takes an explicit map of dotted paths
 * to cipher types and rewrites the matching values in place through applyFunction. redactUsingAI
 * passes the whole document to a redaction controller that was given dataCryptReplacementFunction,
 * which encrypts detected PII spans inside string values. reduceJson removes or keeps paths
 * through JsonReducer. Each entry point first calls validateOverrideToken and returns its input
 * unchanged on a result of 0. All cipher work goes through invokeDataCrypt, which chooses a cipher
 * class from a type string.
 */
package com.calnenex.util.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.databind.node.ValueNode;
import com.calnenex.datacrypt.Aes128CBC;
import com.calnenex.datacrypt.CipherAlphaNumeric;
import com.calnenex.datacrypt.CipherNumeric;
import com.calnenex.datacrypt.CreditCardNumber;
import com.calnenex.datacrypt.CurrencyAmount;
import com.calnenex.datacrypt.DateNice;
import com.calnenex.datacrypt.DateTimeNice;
import com.calnenex.datacrypt.EmailAddress;
import com.calnenex.datacrypt.GPSCoordinate;
import com.calnenex.datacrypt.HmacToken;
import com.calnenex.datacrypt.IPAddress;
import com.calnenex.datacrypt.KeyContext;
import com.calnenex.datacrypt.PersonNameNice;
import com.calnenex.datacrypt.PhoneNumber;
import com.calnenex.datacrypt.SSN;
import com.calnenex.datacrypt.StreetAddress;
import com.calnenex.datacrypt.StreetAddressNice;
import com.calnenex.datacrypt.UPC;
import com.calnenex.util.awsnlp.JsonRedactionController;

import java.io.IOException;
import java.text.ParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.services.comprehend.model.PiiEntity;
import software.amazon.awssdk.services.comprehend.model.PiiEntityType;

public class JsonDataCrypt {

	/**
	 * Prefixes every log line written here and the error strings that invokeDataCrypt returns in
	 * place of a value, so those strings can end up inside the output JSON.
	 */
	static final String versionTag="v2.0.4";
	
	/**
	 * One Jackson mapper per instance; it only parses input strings into trees, and output is
	 * produced with JsonNode.toString.
	 */
	private ObjectMapper OBJECT_MAPPER = new ObjectMapper(); //Default ObjectMapper (Jackson)
	/**
	 * Set by transform and redactUsingAI on each call and read by dataCryptReplacementFunction, so
	 * the callback uses the tweak of the latest call on this instance; calls that share an
	 * instance overwrite each other's value.
	 */
	private String tweak;
	/**
	 * Key material handed to every cipher object; the entry points also pass this same context to
	 * validateOverrideToken.
	 */
	private KeyContext kc;
	private String action;
	
	/**
	 * Entity types the redaction controller is given. Because it is an EnumSet, entries listed
	 * more than once collapse to one, and the set includes ALL. Every type here is mapped to a
	 * cipher type in dataCryptReplacementFunction.
	 */
	private Set<PiiEntityType> piiTypes = EnumSet.of(PiiEntityType.SSN, PiiEntityType.CREDIT_DEBIT_NUMBER, PiiEntityType.BANK_ACCOUNT_NUMBER,
			PiiEntityType.IP_ADDRESS, PiiEntityType.EMAIL, PiiEntityType.PHONE, PiiEntityType.NAME, PiiEntityType.ADDRESS, PiiEntityType.BANK_ROUTING,PiiEntityType.CREDIT_DEBIT_CVV, PiiEntityType.CREDIT_DEBIT_EXPIRY,
			PiiEntityType.PIN,PiiEntityType.EMAIL,PiiEntityType.ADDRESS,PiiEntityType.BANK_ROUTING, PiiEntityType.CREDIT_DEBIT_NUMBER,PiiEntityType.CREDIT_DEBIT_CVV, PiiEntityType.CREDIT_DEBIT_EXPIRY, PiiEntityType.PIN, PiiEntityType.EMAIL, PiiEntityType.ADDRESS,
			PiiEntityType.BANK_ACCOUNT_NUMBER, PiiEntityType.NAME, PiiEntityType.PHONE, PiiEntityType.SSN, PiiEntityType.DATE_TIME, PiiEntityType.PASSPORT_NUMBER, PiiEntityType.DRIVER_ID, PiiEntityType.URL, PiiEntityType.AGE, PiiEntityType.USERNAME, PiiEntityType.PASSWORD, 
			PiiEntityType.AWS_ACCESS_KEY, PiiEntityType.AWS_SECRET_KEY, PiiEntityType.IP_ADDRESS, PiiEntityType.MAC_ADDRESS, PiiEntityType.ALL, PiiEntityType.LICENSE_PLATE, PiiEntityType.VEHICLE_IDENTIFICATION_NUMBER, PiiEntityType.UK_NATIONAL_INSURANCE_NUMBER,
			PiiEntityType.CA_SOCIAL_INSURANCE_NUMBER, PiiEntityType.US_INDIVIDUAL_TAX_IDENTIFICATION_NUMBER, PiiEntityType.UK_UNIQUE_TAXPAYER_REFERENCE_NUMBER, PiiEntityType.IN_PERMANENT_ACCOUNT_NUMBER, PiiEntityType.IN_NREGA, PiiEntityType.INTERNATIONAL_BANK_ACCOUNT_NUMBER,			
			PiiEntityType.SWIFT_CODE, PiiEntityType.UK_NATIONAL_HEALTH_SERVICE_NUMBER, PiiEntityType.IN_VOTER_NUMBER);

	/**
	 * Created once per instance in the constructor and used only by redactUsingAI.
	 */
	private JsonRedactionController jsonRedactionController ;
	
	public JsonDataCrypt(KeyContext kc) {
		this.kc = kc;
        jsonRedactionController = new JsonRedactionController();
        // Java runs all field initializers before a constructor body, wherever they appear in the
        // class, so piiTypes and the replacement function declared further down are already set
        // when they are passed here.
        jsonRedactionController.initialize(piiTypes, dataCryptReplacementFunction);
	}
	
	/**
	 * Returns 0 when the token verifies, which every entry point takes as the signal to hand its
	 * input back untouched; 1 and 2 are logged as invalid and expired, and any other value as not
	 * accepted. -1 means no check was made or it failed: a null or empty token or pass phrase, or
	 * any Throwable from the check, which is caught and logged rather than thrown.
	 */
	public int validateOverrideToken (KeyContext kc, String overRideToken, String overRidePassPhrase) throws ParseException, IOException {

		int tokenResponse = -1;
		try {
			if ( (overRideToken == null || overRideToken.isEmpty()) ||
				 (overRidePassPhrase == null || overRidePassPhrase.isEmpty())) {
				return tokenResponse;
			}
			HmacToken token = new HmacToken();
			tokenResponse = token.verifyToken(kc, overRidePassPhrase, overRideToken);
			if (tokenResponse == 1) {
				System.out.println(versionTag + " - OverrideToken Invalid ");
			} else if (tokenResponse == 2){
				System.out.println(versionTag + " OverrideToken Expired ");
			} else if (tokenResponse == 0) {
				System.out.println(versionTag +" Valid OverrideToken Provided - Encryption Disabled");
			} else {
				System.out.println(versionTag + " - OverrideToken Not Accepted ");
			}
		} catch (Throwable t) {
			System.out.println(versionTag +" Unable to validate OverrideToken. " + t);
		}
		finally {
			// The finally block runs on every exit, including the early return above, so a call
			// with no token also logs this line.
			if (tokenResponse == -1) {
				System.out.println(versionTag +" - Unexpected Error while validating OverrideToken");
			}
		}
		return tokenResponse;
	}
	
	/**
	 * sensitiveFields must be a JSON object whose field names are dot-separated paths into data
	 * and whose values name the cipher type, for example {"customer.ssn":"FE:SSN"}. Returns the
	 * re-serialized document, or data itself when the override token is valid. Malformed JSON in
	 * either argument makes readTree throw.
	 */
	public String transform(String action, String tweak, String data, String sensitiveFields, 
						 String overRideToken, String overRidePassPhrase) throws ParseException, IOException {
		
		int tokenResponse = validateOverrideToken(kc, overRideToken, overRidePassPhrase);
		if (tokenResponse == 0) {
			return data;
		}
		JsonNode transformer = OBJECT_MAPPER.readTree(sensitiveFields);
		JsonNode input = OBJECT_MAPPER.readTree(data);
		// Stored for dataCryptReplacementFunction only; the lambda below captures the action and
		// tweak parameters directly.
		this.tweak = tweak;
		this.action = action;
		System.out.println(versionTag +" - In JsonDataCrypt::transform ");

		// Each field name is split on dots, so "orders.card" becomes ["orders","card"], and paired
		// with its type node. applyFunction then rewrites matching values in input, each
		// replacement built by invokeDataCrypt from the type text and the old value's text. Paths
		// run one after another in field order, so two paths that reach the same value apply both
		// transformations in turn.
		getChildren(transformer)
		        .map(path -> new AbstractMap.SimpleEntry<String[], JsonNode>(path.split("\\."), transformer.get(path)))
		        .forEach(e -> applyFunction(input, node -> new TextNode(invokeDataCrypt(kc, action, tweak, e.getValue().asText(), node.asText())), e.getKey(), 0));
		

		// input was changed in place, so serializing it yields the transformed document; every
		// rewritten value is now a JSON string, even one that was a number before.
		return input.toString();
	}
	
	/**
	 * Walks path from currentIndex and replaces each value node reached under the last key. A
	 * segment that does not exist yields Jackson's missing node, which has no fields or elements,
	 * so an absent path ends the walk with no change and no error.
	 */
	private void applyFunction(JsonNode currentNode, Function<ValueNode, ValueNode> function, String[] path, int currentIndex) {

		// Reachable only with an empty path, which a field name made solely of dots produces
		// because String.split drops trailing empty strings.
		if (currentIndex >= path.length)
			throw new IllegalStateException(String.format("Path not found: %s", String.join(".", path)));
		
	    String key = path[currentIndex];
	    
	    // Every segment but the last only navigates; the last one is the key whose value gets
	    // replaced.
	    if (currentIndex <= path.length - 2) { // If not last index, keep getting nodeJsons...
	    	
	        JsonNode nextNode = currentNode.path(key);
	        
	        // An array met along the way fans the walk out: each element continues with the next
	        // segment, so "items.price" reaches the price of every object in items.
	        if (nextNode.isArray())
	            nextNode.forEach(node -> applyFunction(node, function, path, currentIndex + 1)); // When find array, test if inner values require function
	        else
	            applyFunction(nextNode, function, path, currentIndex + 1); // Apply function on the found nextNode
	            
	    } else { // When the last index is reached

	        // currentNode is an array here when the root is an array or when arrays are nested
	        // directly. Any non-container value counts as a value node, so numbers, booleans and
	        // null go through the function too, null as the text "null". Objects and arrays under
	        // the key are left alone.
	        if (currentNode.isArray()) { // If it is array and current path is value, applies function on inner items

	            ArrayNode arrayNode = (ArrayNode) currentNode;
	            
	            // has(key) holds only for object elements, which is what makes the ObjectNode cast
	            // safe to perform; path ["ssn"] over [{"ssn":"1"},{"name":"x"}] rewrites only the
	            // first element.
	            IntStream.range(0, arrayNode.size())
	                    .mapToObj(arrayNode::path)
	                    .filter(node -> !node.isMissingNode() && node.has(key) && node.get(key).isValueNode())
	                    .map(ObjectNode.class::cast)
	                    .forEach(node -> node.set(key, function.apply((ValueNode) node.get(key))));
	        } else if (currentNode.has(key) && currentNode.get(key).isValueNode()) { // Apply function directly on the current, if it is a value
	        	
		        ((ObjectNode) currentNode).set(key, function.apply((ValueNode) currentNode.get(key)));
		        
		    }
	    }
	}
	
	/**
	 * Streams the transformer's top-level field names sequentially in document order; a node that
	 * is not an object has no field names, and transform then changes nothing.
	 */
	private Stream<String> getChildren(JsonNode transformer) {
	    return StreamSupport.stream(
	        Spliterators.spliteratorUnknownSize(transformer.fieldNames(), Spliterator.ORDERED),
	        false);
	}
	
	/**
	 * Finds and encrypts PII inside data through the redaction controller rather than by path; the
	 * override token check behaves as in transform.
	 */
	public String redactUsingAI(String action, String tweak, String data, String overRideToken, String overRidePassPhrase) throws ParseException, IOException {
		
		int tokenResponse = validateOverrideToken(kc, overRideToken, overRidePassPhrase);
		if (tokenResponse == 0) {
			return data;
		}
		@SuppressWarnings("unused")
		JsonNode input = OBJECT_MAPPER.readTree(data);
		// Must be set before the controller runs, because dataCryptReplacementFunction reads this
		// field as its tweak; that function always encrypts, whatever action is stored next.
		this.tweak = tweak;
		this.action = action;
		System.out.println(versionTag +" - In JsonDataCrypt::transform ");

		return jsonRedactionController.transform(data);
	}

    /**
     * Replacement callback handed to the redaction controller: for one string value and the PII
     * entities found in it, each entity's span is encrypted in place and the whole value comes
     * back as a TextNode. With no entities the original node is returned unchanged. Spans are
     * replaced from the end of the text backwards, so a replacement that changes the length does
     * not shift the spans still to come.
     */
    private BiFunction<List<PiiEntity>, ValueNode, ValueNode> dataCryptReplacementFunction = (entities, originalValue) -> {
        // With no entities the very same node is returned, not a new one.
        if (entities.isEmpty()){
            return originalValue;
        }
        // Types are matched by comparing entity.type().toString() against these names. Types in
        // this list go through CipherNumeric, those in the next list through CipherAlphaNumeric.
        // Both lists are rebuilt on every call.
        List<String> numericTypes = new ArrayList<>();

        numericTypes.add("BANK_ACCOUNT_NUMBER");
        numericTypes.add("BANK_ROUTING");
        numericTypes.add("CREDIT_DEBIT_NUMBER");
        numericTypes.add("CREDIT_DEBIT_CVV");
        numericTypes.add("CREDIT_DEBIT_EXPIRY");
        numericTypes.add("PIN");
        numericTypes.add("PASSPORT_NUMBER");
        numericTypes.add("DRIVER_ID");
        numericTypes.add("AGE");
        numericTypes.add("UK_NATIONAL_INSURANCE_NUMBER");
        numericTypes.add("CA_SOCIAL_INSURANCE_NUMBER");
        numericTypes.add("US_INDIVIDUAL_TAX_IDENTIFICATION_NUMBER");
        numericTypes.add("UK_UNIQUE_TAXPAYER_REFERENCE_NUMBER");
        numericTypes.add("IN_PERMANENT_ACCOUNT_NUMBER");
        numericTypes.add("IN_NREGA");
        numericTypes.add("INTERNATIONAL_BANK_ACCOUNT_NUMBER");
        numericTypes.add("UK_NATIONAL_HEALTH_SERVICE_NUMBER");
        numericTypes.add("CA_HEALTH_NUMBER");
        numericTypes.add("IN_AADHAAR");
        numericTypes.add("AWS_ACCESS_KEY");
        numericTypes.add("AWS_SECRET_KEY");
        
        
        List<String> alphaNumericTypes = new ArrayList<>();

        alphaNumericTypes.add("USERNAME");
        alphaNumericTypes.add("PASSWORD");
        alphaNumericTypes.add("MAC_ADDRESS");
        alphaNumericTypes.add("ALL");
        alphaNumericTypes.add("LICENSE_PLATE");
        alphaNumericTypes.add("VEHICLE_IDENTIFICATION_NUMBER");
        alphaNumericTypes.add("SWIFT_CODE");
        alphaNumericTypes.add("IN_VOTER_NUMBER");

        // All replacements are made in this one buffer; newText is cleared and reused as scratch
        // for each entity.
        StringBuffer originalText = new StringBuffer(originalValue.asText());
        StringBuffer newText = new StringBuffer();
        String dataCryptType = "";

        // Sort entities by begin offset in descending order to avoid index shifting
        entities.sort((e1, e2) -> Integer.compare(e2.beginOffset(), e1.beginOffset()));

        // Worked example: in "SSN 123-45-6789 call 555-0100" the spans are 4..15 and 21..29. The
        // phone span is encrypted first, and whatever length its ciphertext has, 4..15 still
        // points at the SSN.
        for (PiiEntity entity : entities) {
            Integer beginOffset = entity.beginOffset();
            Integer endOffset = entity.endOffset();
            
            // Entities lacking either offset are skipped, and their text stays as it was.
            if (beginOffset == null || endOffset == null) {
            	continue;
            }
            
            newText.setLength(0);
            
            // Adjust begin and end offset value to origin text length to avoid IndexOutOfBounds exception
            beginOffset = Math.max(0, beginOffset);
            // The end is clamped to the buffer's current length, which already reflects
            // replacements made further along the text.
            endOffset = Math.min(originalText.length(), endOffset);

            // Spans that are empty or inverted after clamping, such as one starting past the end
            // of the text, are skipped.
            if (beginOffset < endOffset) {
            	
                // The list checks run before the single-type checks, so a type in either list
                // takes that list's cipher; CREDIT_DEBIT_NUMBER is in the numeric list and so gets
                // FE:Numeric.
                if (numericTypes.contains(entity.type().toString())) 
                {
                	dataCryptType = "FE:Numeric";
                }
                else if (alphaNumericTypes.contains(entity.type().toString())) 
                {
                	dataCryptType = "FE:AlphaNumeric";
                }
                else if (entity.type() == PiiEntityType.PHONE) 
                {
                	dataCryptType = "FE:PhoneNumber";
                }
                else if (entity.type() == PiiEntityType.IP_ADDRESS) 
                {
                	// Every IP_ADDRESS entity is sent to the IPv4 cipher.
                	dataCryptType = "FE:IP-Address-v4";
                }
                else if (entity.type() == PiiEntityType.EMAIL) 
                {
                	dataCryptType = "FE:EmailAddress";
                }
                else if (entity.type() == PiiEntityType.NAME) 
                {
                	dataCryptType = "FE:PersonName";
                }
                else if (entity.type() == PiiEntityType.ADDRESS) 
                {
                	dataCryptType = "FE:StreetAddressNice";
                }
                else if (entity.type() == PiiEntityType.DATE_TIME) 
                {
                	dataCryptType = "FE:MultiFormatDateTime";
                }
                else if (entity.type() == PiiEntityType.CREDIT_DEBIT_NUMBER) 
                {
                	dataCryptType = "FE:CreditCardNumber";
                }
                else if (entity.type() == PiiEntityType.URL) 
                {
                	dataCryptType = "FE:WebUrl";
                }
                else if (entity.type() == PiiEntityType.SSN) 
                {
                	dataCryptType = "FE:SSN";
                }
             
                String sensitiveSubText = originalText.substring(beginOffset, endOffset);
                // The action here is always "Encrypt". If the cipher throws, the error string
                // invokeDataCrypt returns is spliced into the value in place of ciphertext.
                newText.append(invokeDataCrypt(this.kc, "Encrypt", tweak, dataCryptType, sensitiveSubText));
                // StringBuffer.replace edits this buffer and returns it; text after endOffset
                // shifts by the length change, text before beginOffset does not move.
                originalText = originalText.replace(beginOffset, endOffset, newText.toString());
            }
        }
        // A new TextNode comes back even when every entity was skipped, so a non-string original
        // value leaves as a string.
        return new TextNode(originalText.toString());
    };


	/**
	 * Any action other than "Encrypt" is treated as decrypt. On an unknown type the result is an
	 * error string rather than an exception. If a cipher throws, the error is logged and "<action>
	 * Transformation Error" is returned as the value. Numeric, AlphaNumeric, WebUrl and
	 * MultiFormatDateTime have only an encrypt side.
	 */
	String invokeDataCrypt(KeyContext kc, String action, String tweak, String dataType, String value) {
		// Preset failure value. It stays the result whenever a cipher throws, because both catch
		// blocks only log.
		String response = action + " Transformation Error";
		// Exact, case-sensitive match, so "encrypt" goes to the decrypt branch; action must not be
		// null, since this check sits outside the try.
		if (action.contentEquals("Encrypt")) {
			try {
				// A web address keeps its punctuation and has its letters and digits encrypted.
				if (dataType.contentEquals("FE:AlphaNumeric") || dataType.contentEquals("FE:WebUrl")) {
					CipherAlphaNumeric an = new CipherAlphaNumeric(kc);
					// This cipher and CipherNumeric take the tweak as bytes in the platform
					// default charset; the other ciphers take the string itself.
					response = an.encrypt(value, tweak.getBytes());
				}
				else if (dataType.contentEquals("FE:Numeric")) {
					CipherNumeric num = new CipherNumeric(kc);
					response = num.encrypt(value, tweak.getBytes());
				}
				else if (dataType.contentEquals("FE:PhoneNumber")) {
					PhoneNumber ph = new PhoneNumber(kc);
					response = ph.encrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:PersonName")) {
					PersonNameNice phn = new PersonNameNice(kc);
					response = phn.encrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:StreetAddress")) {
					StreetAddress sa = new StreetAddress(kc);
					response = sa.encrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:StreetAddressNice")) {
					StreetAddressNice san = new StreetAddressNice(kc);
					response = san.encrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:Date-MM/dd/yyyy")) {
					DateNice dtNice = new DateNice(kc);
					response = dtNice.encrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:DateTime-MM/dd/yyyy HH:mm:ss")) {
					DateTimeNice dtmNice = new DateTimeNice(kc);
					response = dtmNice.encrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:MultiFormatDateTime")) {
					MultiFormatDateTimeCrypt mfdc = new MultiFormatDateTimeCrypt(kc);
					response = mfdc.encrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:IP-Address-v4")) {
					IPAddress ip = new IPAddress(kc);
					response = ip.encrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:GPS")) {
					GPSCoordinate gps = new GPSCoordinate(kc);
					response = gps.encrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:UPC-A")) {
					UPC upc = new UPC(kc);
					response = upc.encrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:CreditCardNumber")) {
					CreditCardNumber ccn = new CreditCardNumber(kc);
					response = ccn.encrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:SSN")) {
					SSN ssn = new SSN(kc);
					response = ssn.encrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:CurrencyAmount")) {
					CurrencyAmount amount = new CurrencyAmount(kc);
					response = amount.encrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:EmailAddress")) {
					// An empty or whitespace-only value is returned unchanged; the decrypt side
					// has no such check.
					if (value.trim().isEmpty()) {
						response = value;
					}else {
						EmailAddress ea = new EmailAddress(kc);
						response = ea.encrypt(value, tweak);
					}
				} 
				else if (dataType.contentEquals("AES:CBC")) {
					Aes128CBC aes128Cbc = new Aes128CBC(kc);
					response = aes128Cbc.encrypt(value, tweak);
				}
				else if (dataType.startsWith("MASK:")) {
					// Index 5 is the first character after "MASK:", and the output holds exactly
					// value.length() of it: "MASK:#" turns "1234" into "####". A bare "MASK:"
					// throws here, which leaves the preset error string.
					response = (StringUtils.repeat("*", value.length())).replace('*', dataType.charAt(5));
				}
				else {
					// Unlike the decrypt branch's message, this one names the type that was not
					// recognized.
					response = versionTag + " ERROR::Unknown Type for Encryption "+dataType;
				}
			} catch (Exception e) {
				System.err.println(versionTag + " Caught Exception in Encryption" + e);
			}
			
		}
		else {
			try {
			    if (dataType.contentEquals("FE:PhoneNumber")) {
					PhoneNumber ph = new PhoneNumber(kc);
					response = ph.decrypt(value, tweak);
			    }
				else if (dataType.contentEquals("FE:PersonName")) {
					PersonNameNice phn = new PersonNameNice(kc);
					response = phn.decrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:StreetAddress")) {
					StreetAddress sa = new StreetAddress(kc);
					response = sa.decrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:StreetAddressNice")) {
					StreetAddressNice san = new StreetAddressNice(kc);
					response = san.decrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:Date-MM/dd/yyyy")) {
					DateNice dtNice = new DateNice(kc);
					response = dtNice.decrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:DateTime-MM/dd/yyyy HH:mm:ss")) {
					DateTimeNice dtmNice = new DateTimeNice(kc);
					response = dtmNice.decrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:IP-Address-v4")) {
					IPAddress ip = new IPAddress(kc);
					response = ip.decrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:GPS")) {
					GPSCoordinate gps = new GPSCoordinate(kc);
					response = gps.decrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:UPC-A")) {
					UPC upc = new UPC(kc);
					response = upc.decrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:CreditCardNumber")) {
					CreditCardNumber ccn = new CreditCardNumber(kc);
					response = ccn.decrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:SSN")) {
					SSN ssn = new SSN(kc);
					response = ssn.decrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:CurrencyAmount")) {
					CurrencyAmount amount = new CurrencyAmount(kc);
					response = amount.decrypt(value, tweak);
				}
				else if (dataType.contentEquals("FE:EmailAddress")) {
					EmailAddress ea = new EmailAddress(kc);
					response = ea.decrypt(value, tweak);
				} 
				else if (dataType.contentEquals("AES:CBC")) {
					Aes128CBC aes128Cbc = new Aes128CBC(kc);
					response = aes128Cbc.decrypt(value, tweak);
				}
				else if (dataType.startsWith("MASK:")) {
					// Masking keeps none of the original characters, so there is nothing to
					// reverse.
					response = "ERROR : "+dataType+" can't be decrypted"; 
				}
				else {
					response = versionTag +" ERROR::Unknown Type for Decryption";
				}
			} catch (Exception e) {
				System.err.println(versionTag +" Caught Exception In Decryption" + e);
			}
			
		}
		return response;
	}
	
	/**
	 * Through JsonReducer, removes the given paths when operation is exactly "remove" and keeps
	 * only those paths for any other value; a valid override token returns jsonInput untouched.
	 */
	public String reduceJson(String paths, String jsonInput, String operation, String overRideToken, String overRidePassPhrase) throws IOException, Exception {
		
		int tokenResponse = validateOverrideToken(kc, overRideToken, overRidePassPhrase);
		if (tokenResponse == 0) {
			return jsonInput;
		} 
		JsonReducer jsonReducer = new JsonReducer();
		if (operation.contentEquals("remove")) {
			return jsonReducer.removePaths(jsonInput, paths);
		}
		else {
			return jsonReducer.retainPaths(jsonInput, paths);
		}
	}
}
