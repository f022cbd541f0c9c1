/*
 * Turns one log record into string properties of a BoostMessage. A record arrives either as a
 * log4j LoggingEvent, which supplies its message text and event time, or as a raw file line, whose
 * id, date, time and optional offset are read from a fixed prefix. Both routes end in
 * parseLogMessage. It pulls space-separated key:value attributes through parseAttribute,
 * URL-decoding some of them, and normalizes the comma-separated tag list.
 */
package org.prinotor.yanelboost.logparser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.spi.LoggingEvent;
import org.prinotor.yanelboost.exceptions.InvalidLogEntryException;
import org.prinotor.yanelboost.msg.BoostMessage;

public class DefaultLogParser implements LogParser {

    /**
     * The same separator splits the tag list and joins it again in normalizeTags.
     */
    private static final String EXTERNAL_TAG_SEPARATOR = ",";

    // also means, URLDecoder.decode(encodedString, ENCODING) or URLEncoder.encode(decodedString, ENCODING), accordingly
    public static final String EXTERNAL_LOG_ENCODING = "UTF-8";

    private static Logger logger = Logger.getLogger(DefaultLogParser.class.getName());

    /**
     * Returns capture group 1 of the first match of pattern in entry, URL-decoded if decode is
     * set. A required attribute that is missing or empty throws; an optional one yields null. Each
     * pattern matches only at the start of entry or after a space, so a short key such as "d:" is
     * not found inside "sid:", and stops at the first space, so values must not contain raw spaces.
     */
    private String parseAttribute(String pattern, String entry, Boolean optional, boolean decode) throws InvalidLogEntryException {
        Matcher m = Pattern.compile("(?<![^ ])" + pattern).matcher(entry);
        if (m.find()) {
            if (m.group(1) != null && m.group(1).length() > 0) {
                if (decode) {
                    try {
                        return URLDecoder.decode(m.group(1), EXTERNAL_LOG_ENCODING);
                    } catch (UnsupportedEncodingException usee) {
                        // This fallback decodes with the platform default charset.
                        return URLDecoder.decode(m.group(1));
                    }
                }
                return m.group(1);
            } else {
                if (!optional) {
                    throw new InvalidLogEntryException("Attribute '" + pattern + "' is empty, but required!");
                } else {
                    logger.warning("Value of attribute '" + pattern + "' is empty, but attribute is optional, hence will be ignored.");
                }
            }
        } else {
            if (!optional) {
                throw new InvalidLogEntryException("Unable to read attribute '" + pattern + "' from log entry");
            } else {
                logger.fine("Unable to read attribute '" + pattern + "' from log entry, but optional, hence will be ignored.");
            }
        }
        // Only an optional attribute that is missing or empty gets here.
        return null;
    }

    public void parseLogEntry(LoggingEvent le,
                              BoostMessage mm,
                              long timezoneOffset) throws InvalidLogEntryException {
        // Only the message text and event time are used; the offset is applied later, in
        // parseLogMessage.
        String message = le.getMessage().toString();
        long timestamp = le.getTimeStamp();
        logger.fine("Decode log message: " + message);
        parseLogMessage(message, mm, timestamp, timezoneOffset);
    }

    /**
     * Parse log message
     *
     * @param message Log message
     * @param mm BoostMessage
     */
    protected void parseLogMessage(String message, BoostMessage mm, long timestamp, long timezoneOffset) throws InvalidLogEntryException {
        // Occurrence is epoch millis plus the offset, as a decimal string: 1000 plus 3600000 gives
        // "3601000".
        mm.setStringProperty("occurrence","" + (timestamp + timezoneOffset));
        // The four required attributes throw when missing or empty, and properties set before the
        // failing one stay on mm.
        mm.setStringProperty("url", parseAttribute("url:([^ ]*)", message, false, true));
        mm.setStringProperty("domain", parseAttribute("d:([^ ]*)", message, false, true));
        mm.setStringProperty("cookie", parseAttribute("c:([^ ]*)", message, false, true));
        mm.setStringProperty("userAgent", parseAttribute("ua:([^ ]*)", message, false, true));
        // Optional attributes yield null when missing, and that null is passed on. Page type,
        // request action, session id and HTTP status are kept undecoded.
        mm.setStringProperty("pagetype", parseAttribute("pt:([^ ]*)", message, true, false));
        mm.setStringProperty("requestaction", parseAttribute("ra:([^ ]*)", message, true, false));
        mm.setStringProperty("sessionid", parseAttribute("sid:([^ ]*)", message, true, false));
        mm.setStringProperty("referer", parseAttribute("ref:([^ ]*)", message, true, true));
        mm.setStringProperty("username", parseAttribute("u:([^ ]*)", message, true, true));
        mm.setStringProperty("ip", parseAttribute("ip:([^ ]*)", message, true, true));
        mm.setStringProperty("httpStatus", parseAttribute("http-status:([^ ]*)", message, true, false));

        // Tags are decoded here and again per tag in normalizeTags. So "foo%20,bar" becomes "foo
        // ,bar", splits into "foo " and "bar", and ends as "foo,bar". An encoded %2C turns into a
        // separator after this first decode.
        String tags = parseAttribute("t:([^ ]*)", message, true, true);
        if (tags != null) {
            tags = normalizeTags(tags);
            mm.setStringProperty("tags", tags);
        } else {
            logger.warning("Message contains no tags: " + message);
        }

        // These two fields are set only when present, under a custom profile prefix.
        String email = parseAttribute("e-mail:([^ ]*)", message, true, true);
        if (email != null) mm.setStringProperty("customProfileField_e-mail", email);

        String alang = parseAttribute("a-lang:([^ ]*)", message, true, true);
        if (alang != null) mm.setStringProperty("customProfileField_a-lang", alang);
    }

    /**
     * Decode, trim and re-encode each comma separated tag and join them again
     */
    private String normalizeTags(String tagsFlat) {
        boolean decodeTags = true;
        // String.split drops trailing empty strings, so "a,b," gives two tags, while "a,,b" keeps
        // an empty middle tag.
        String[] tagsRaw = tagsFlat.split(EXTERNAL_TAG_SEPARATOR);
        String[] tags = new String[tagsRaw.length];
        String tagsConcat = "";
        for (int x=0; x < tagsRaw.length; x++) {
            String tag = tagsRaw[x];
            try {
                if (decodeTags) tag = URLDecoder.decode(tag, EXTERNAL_LOG_ENCODING);
                // Trimming after decoding also removes spaces that were percent-encoded.
                // Re-encoding turns inner spaces into "+", as URLEncoder does.
                tags[x] = URLEncoder.encode(tag.trim(), EXTERNAL_LOG_ENCODING);
            } catch (UnsupportedEncodingException usee) {
                logger.severe("Unable to decode or encode Tag! : " + usee.getMessage());
            }
            // The check is on length, not index, so a leading empty tag leaves no separator and
            // ",b" becomes "b".
            if (tagsConcat.length() > 0) tagsConcat = tagsConcat + EXTERNAL_TAG_SEPARATOR;
            tagsConcat = tagsConcat + tags[x];
        }
        return tagsConcat;
    }

    /**
     * Extract property values from log
     */
    public void parseLogFileLine(String log, BoostMessage mm) throws InvalidLogEntryException {
        logger.fine("Parsing log entry: >>" + log + "<<");

        // Groups are 1 id, 2 date, 3 time with comma millis, 4 an optional " +hhmm" offset with
        // its leading space, and 5 the text after the bracketed logger name and "-". For "3433
        // 2010-12-10 14:48:39,681 [main] - url:x" the message is " url:x", and its leading space
        // still satisfies parseAttribute's lookbehind.
        Matcher m = Pattern.compile("([0-9]+) ([0-9]{1,4}-[0-9]{1,2}-[0-9]{1,2}) ([0-9]{1,2}:[0-9]{1,2}:[0-9]{1,2},[0-9]{1,6})( [+-][0-9]{4})? \\[[a-zA-Z0-9 \\]]+-(.+)").matcher(log);

        if (m.find()) {
            // e.g. 3433 2010-12-10 14:48:39,681 [LoggerName...
            try {
                // Group 1 is digits only, but a value past the long range still throws
                // NumberFormatException here.
                Long id = Long.parseLong(m.group(1));
                mm.setStringProperty("LOG_ENTRY_ID" ,""+id);
            } catch (NumberFormatException e) {
                throw new InvalidLogEntryException("Log id has invalid number format.");
            }
 
            long timestamp = -1;

            String message = null;
            String timezone = null;
            String date = m.group(2);
            String time = m.group(3);
            // groupCount counts the groups in the pattern, not the matched ones, so it is 5 here.
            // When no offset is written, group(4) is null.
            if(m.groupCount() > 4){
                timezone = m.group(4);
                message = m.group(5);
            } else {
                message = m.group(4);
            }

            try {
                // The offset string, if any, is decided by parseDateTime. A line without one is
                // read in the JVM default time zone.
                Date d = parseDateTime(date, time, timezone);
                Calendar c = Calendar.getInstance();
                // getTimeInMillis is the same instant as d; setting UTC does not shift it.
                c.setTimeZone(TimeZone.getTimeZone("UTC"));
                c.setTime(d);
                timestamp = c.getTimeInMillis();
            } catch (ParseException pe) {
                throw new InvalidLogEntryException("Log date/time/timezone has invalid number format.");
            }
            // The timestamp is already absolute, so no offset is added.
            parseLogMessage(message, mm, timestamp, 0);
        } else {
            throw new InvalidLogEntryException("Log Entry innot in the correct format. " + log);
        }
    }

    /**
     * Returns null when date or time is blank. With no timezone the text still ends in " null",
     * which parse ignores because DateFormat.parse(String) need not use all of the text. "S" reads
     * the digits as plain milliseconds, so ",681" is 681 ms and ",6" is 6 ms.
     */
    public static Date parseDateTime(String date,String time, String timezone) throws ParseException{
        Date ret = null;
        if(date != null && time != null && date.trim().length() > 0 && time.trim().length() > 0){
            String tz = "";
            if(timezone != null) tz = " z";
            // specific date pattern, e.g. 2010-12-10 14:48:39,681
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,S" + tz);
            ret = formatter.parse(date + " " + time + " " + timezone);
        }
        return ret;

    }
}
