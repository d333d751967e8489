/*
 * Builds, once at class load, a read-only map from lower-cased field names to short labels naming
 * the kind of personal data a field holds, and looks names up in it. Each add method puts one
 * group of synonyms, so spellings such as fname, first_name and firstname share one label.
 * getContextForField lower-cases its argument before the lookup, making matching case-insensitive
 * but otherwise exact.
 */
package com.calnenex.util.awsnlp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Field context mappings for different PII field types.
 * 
 * <p>This class maps lower-case field names to a short description of the
 * kind of PII the field holds.
 */
public class FieldContextMappings {
    
    /**
     * Filled by the static initializer before any call to getContextForField can run, so every
     * lookup sees the complete map.
     */
    private static final Map<String, String> FIELD_CONTEXTS = createFieldContextMappings();
    
    private static Map<String, String> createFieldContextMappings() {
        // The groups run in order into one map; because put replaces, a key added by a later group
        // would overwrite an earlier group's label.
        Map<String, String> contextMap = new HashMap<>();
        
        // Name fields
        addNameFieldMappings(contextMap);
        
        // Contact fields
        addContactFieldMappings(contextMap);
        
        // Address fields
        addAddressFieldMappings(contextMap);
        
        // Personal identification fields
        addPersonalFieldMappings(contextMap);
        
        // Financial fields
        addFinancialFieldMappings(contextMap);
        
        // Security fields
        addSecurityFieldMappings(contextMap);
        
        // Technical fields
        addTechnicalFieldMappings(contextMap);
        
        // Identification fields
        addIdentificationFieldMappings(contextMap);
        
        // Wrapping makes put or remove on the returned map throw UnsupportedOperationException, so
        // the table cannot change after loading.
        return Collections.unmodifiableMap(contextMap);
    }
    
    /**
     * Keys must stay lower-case, since the lookup lower-cases its input and would never match a
     * key containing capitals.
     */
    private static void addNameFieldMappings(Map<String, String> contextMap) {
        contextMap.put("firstname", "First name");
        contextMap.put("first_name", "First name");
        contextMap.put("fname", "First name");
        contextMap.put("lastname", "Last name");
        contextMap.put("last_name", "Last name");
        contextMap.put("lname", "Last name");
        contextMap.put("surname", "Last name");
        contextMap.put("name", "Full name");
        contextMap.put("fullname", "Full name");
        contextMap.put("full_name", "Full name");
    }
    
    private static void addContactFieldMappings(Map<String, String> contextMap) {
        contextMap.put("email", "Email address");
        contextMap.put("emailaddress", "Email address");
        contextMap.put("email_address", "Email address");
        contextMap.put("phone", "Phone number");
        contextMap.put("phonenumber", "Phone number");
        contextMap.put("phone_number", "Phone number");
        contextMap.put("mobile", "Phone number");
        contextMap.put("telephone", "Phone number");
    }
    
    private static void addAddressFieldMappings(Map<String, String> contextMap) {
        // Of the numbered address fields only address1 is listed; a field such as address2 gets no
        // label and the lookup returns null.
        contextMap.put("address", "Street address");
        contextMap.put("streetaddress", "Street address");
        contextMap.put("street_address", "Street address");
        contextMap.put("address1", "Street address");
        contextMap.put("city", "City");
        contextMap.put("state", "State");
        // Province shares the State label, so callers cannot tell the two apart from the label
        // alone.
        contextMap.put("province", "State");
        contextMap.put("zipcode", "Postal code");
        contextMap.put("zip_code", "Postal code");
        contextMap.put("postalcode", "Postal code");
        contextMap.put("postal_code", "Postal code");
        contextMap.put("country", "Country");
    }
    
    private static void addPersonalFieldMappings(Map<String, String> contextMap) {
        contextMap.put("ssn", "Social Security Number");
        contextMap.put("socialsecurity", "Social Security Number");
        contextMap.put("social_security_number", "Social Security Number");
        contextMap.put("dateofbirth", "Date of birth");
        contextMap.put("date_of_birth", "Date of birth");
        contextMap.put("birthdate", "Date of birth");
        contextMap.put("birth_date", "Date of birth");
        contextMap.put("dob", "Date of birth");
    }
    
    private static void addFinancialFieldMappings(Map<String, String> contextMap) {
        contextMap.put("creditcard", "Credit card number");
        contextMap.put("credit_card", "Credit card number");
        contextMap.put("cardnumber", "Credit card number");
        contextMap.put("card_number", "Credit card number");
        contextMap.put("accountnumber", "Account number");
        contextMap.put("account_number", "Account number");
        contextMap.put("bankaccount", "Account number");
        contextMap.put("bank_account", "Account number");
        contextMap.put("routingnumber", "Routing number");
        contextMap.put("routing_number", "Routing number");
    }
    
    private static void addSecurityFieldMappings(Map<String, String> contextMap) {
        contextMap.put("password", "Password");
        contextMap.put("pwd", "Password");
        contextMap.put("token", "Access token");
        contextMap.put("accesstoken", "Access token");
        contextMap.put("access_token", "Access token");
        contextMap.put("username", "Username");
        contextMap.put("user_name", "Username");
        // Userid and user_id share the Username label, so an id field is labelled the same as a
        // login name.
        contextMap.put("userid", "Username");
        contextMap.put("user_id", "Username");
    }
    
    private static void addTechnicalFieldMappings(Map<String, String> contextMap) {
        // Only these three ip spellings are mapped; names such as ip_addr or ipv4 return null.
        contextMap.put("ip", "IP address");
        contextMap.put("ipaddress", "IP address");
        contextMap.put("ip_address", "IP address");
    }
    
    private static void addIdentificationFieldMappings(Map<String, String> contextMap) {
        contextMap.put("license", "License number");
        contextMap.put("drivinglicense", "License number");
        contextMap.put("driving_license", "License number");
        contextMap.put("licensenumber", "License number");
        contextMap.put("passport", "Passport number");
        contextMap.put("passportnumber", "Passport number");
        contextMap.put("passport_number", "Passport number");
    }
    
    /**
     * Gets the context for a given field name.
     * 
     * @param fieldName The name of the field
     * @return The context string or null if no context is available
     */
    public static String getContextForField(String fieldName) {
        // A null name returns null here, before toLowerCase, which would otherwise throw
        // NullPointerException.
        if (fieldName == null) {
            return null;
        }
        // Example: "Email_Address" becomes "email_address" and yields "Email address", while
        // "e-mail" and "ZIP" lower-case to absent keys, so null is returned.
        return FIELD_CONTEXTS.get(fieldName.toLowerCase());
    }
}
