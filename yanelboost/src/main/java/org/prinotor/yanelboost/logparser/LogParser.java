/*
 * Contract for filling a BoostMessage either from a log4j LoggingEvent, with a millisecond offset
 * added to its time, or from one raw log file line.
 */
package org.prinotor.yanelboost.logparser;

import org.apache.log4j.spi.LoggingEvent;
import org.prinotor.yanelboost.exceptions.InvalidLogEntryException;
import org.prinotor.yanelboost.msg.BoostMessage;

public interface LogParser
{
    // timezoneOffset in milliseconds
    public void parseLogEntry(LoggingEvent le, BoostMessage mm, long timezoneOffset) throws InvalidLogEntryException;

    public void parseLogFileLine(String log, BoostMessage mm) throws InvalidLogEntryException;
}
