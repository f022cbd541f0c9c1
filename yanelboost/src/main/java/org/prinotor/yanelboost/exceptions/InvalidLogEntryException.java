/*
 * Checked exception for a rejected log entry; its message gets a fixed "Invalid log entry: "
 * prefix.
 */
package org.prinotor.yanelboost.exceptions;

public class InvalidLogEntryException extends Exception {
    
    public InvalidLogEntryException(String message) {
        super("Invalid log entry: " + message);
    }
}
