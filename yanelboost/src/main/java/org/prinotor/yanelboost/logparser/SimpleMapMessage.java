package org.prinotor.yanelboost.logparser;

/**
 * Map-like message interface (key/value)
 */
public interface SimpleMapMessage {
    /**
     * Stores value under key; the interface itself fixes no rule for repeated keys.
     */
    void setString(String key, String value);
}
