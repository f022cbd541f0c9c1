/*
 * Checked exception for an unusable log file; its message gets a fixed "Invalid log file: "
 * prefix.
 */
package org.prinotor.yanelboost.exceptions;

public class InvalidLogFileException extends Exception {

    public InvalidLogFileException(String message) {
        super("Invalid log file: " + message);
    }
}
