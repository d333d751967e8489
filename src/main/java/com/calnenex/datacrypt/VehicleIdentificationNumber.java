/*
 * Declares an empty datacrypt class with no fields or methods.
 */
package com.calnenex.datacrypt;

public class VehicleIdentificationNumber {
}
