package org.prinotor.yanelboost.logparser;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Scanner;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.prinotor.yanelboost.exceptions.InvalidLogFileException;

/**
 * Read log files in Log4j format while ensuring that the lines read have not
 * been sent yet (according to the supplied timestamp).
 *
 */
public class Log4jLogFile implements Iterator<String>, Iterable<String> {
    
    private static Logger logger = Logger.getLogger(Log4jLogFile.class.getName());
    /**
     * DATE_PATTERN must stay in step with DATE_FORMAT: exactly three millisecond digits.
     */
    private static String DATE_PATTERN =
            "[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2},[0-9]{3}";
    private static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS";
    
    private Scanner scanner;
    private String prefix;

    // has another entry
    private boolean has_next;

    // breaks for older logfiles
    private boolean last_file;

    // current logfile index
    private int lf_index = 0;

    // date of last sent entry
    private Date timestamp;
    private Pattern timepat;
    
    private String current;
    private String current_file;
    private int current_line;
    
    /**
     * Creates a new Log4jLogFile and opens the first file
     * @param prefix full path of the newest logfile
     * @param timestamp date of the last sent message
     * @throws InvalidLogFileException 
     */
    public Log4jLogFile(String prefix, Date timestamp) throws InvalidLogFileException {
        this.last_file = false;
        this.has_next = false;
        this.prefix = prefix;
        logger.info("Ignore all entries older than: " + timestamp);
        this.timestamp = timestamp;
        this.timepat = Pattern.compile(DATE_PATTERN);
        // Index 0 is the bare prefix; rotated files are prefix.1, prefix.2, and so on.
        openFile(getFilename(prefix, 0));
    }

    /**
     * Open the file logfile base on the prefix
     * @param logfile full path of the logfile
     * @throws InvalidLogFileException
     */
    private void openFile(String logfile) throws InvalidLogFileException {
        File f = null;
        boolean exists;
        boolean readable;

        try {
            f = new File(logfile);
            exists = f.exists();
            readable = f.canRead();
        } catch (NullPointerException e) {
            throw new InvalidLogFileException("Can't read from " + logfile + " (NullPointerException).");
        } catch  (SecurityException e) {
            throw new InvalidLogFileException("Can't read from " + logfile + " (SecurityException).");
        }

        if (!exists) throw new InvalidLogFileException("Can't read from " + logfile + " (File does not exist).");
        if (!readable) throw new InvalidLogFileException("Can't read from " + logfile + " (File is not readable).");
        try {
            this.scanner = new Scanner(f);
        } catch (FileNotFoundException e) {
            throw new InvalidLogFileException("Can't read from " + logfile + " (FileNotFoundException).");
        }
        this.current_line = 1;
        this.current_file = logfile;
        skipToNext();
    }

    /**
     * Read until the next new log line
     */
    private void skipToNext() {
        // Sets current to the next line newer than timestamp, moving on to older rotated files
        // while no outdated line has been seen yet.
        if (scanner.hasNextLine()) {
            // try to read until end of logfile
            this.current = scanner.nextLine();
            this.current_line++;
            // either logfile finished or next entry is new
            while (isOutdated(this.current) && scanner.hasNextLine()) {
                // Once an outdated line is found, older rotated files cannot hold newer entries,
                // so they are not opened.
                this.last_file = true;
                this.current = scanner.nextLine();
                this.current_line++;
            }
            if (!scanner.hasNextLine() && isOutdated(this.current)) {
                // current logfile is finished
                this.has_next = false;
                // This recursion lands in the last_file branch because last_file is already true,
                // so has_next ends false.
                skipToNext();
            } else {
                // found a new entry
                this.has_next = true;
            }
        } else if (!last_file) {
            try {
                // try if old entries exist
                scanner.close();
                lf_index++;
                openFile(getFilename(prefix, lf_index));
            } catch (Exception e) {
                // ignore file not fount exception, log is finished
                this.last_file = true;
                has_next = false;
            }
        } else {
            scanner.close();
            has_next = false;
        }
    }

    /**
     * Check whether timestamp of the entry e is older than the given timestamp
     * @param e Log4j log line
     * @return e.timestamp <= timestamp
     */
    private boolean isOutdated(String e) {
        Matcher m = timepat.matcher(e);
        if (m.find()) {
            DateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
            Date date;
            try {
                date = formatter.parse(m.group());
            } catch (Exception ex) {
                logger.fine("Found invalid log entry in logfile, skipping it!");
                return false;
            }
            if (date.getTime() > timestamp.getTime()) {
                return false;
            }
        } else {
            logger.warning("Found invalid entry in logfile, skipping it!");
            return false;
        }
        return true;
    }

    /**
     * Timestamp of the current line, or epoch 0 when it has none or it cannot be parsed.
     */
    public Date getTimestamp() {
        Matcher m = timepat.matcher(this.current);
        if (m.find()) {
            DateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
            try {
                return formatter.parse(m.group());
            } catch (Exception ex) {
                ex.printStackTrace();
                return new Date(0);
            }
        }
        return new Date(0);
    }
    
    /**
     * Return full filename with index of the log file
     * @param prefix full path for the logfile
     * @param index the loggers index, where 0 means hottest logs
     * @return full path, with an optional index (if index != 0)
     */
    private String getFilename(String prefix, int index) {
        if (index == 0) return prefix;
        return prefix+"."+index;
    }

    @Override
    public boolean hasNext() {
        return this.has_next;
    }

    @Override
    public String next() {
        // The line is returned before moving ahead, so current always holds the entry that next()
        // will give out next.
        String result = this.current;
        skipToNext();
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<String> iterator() {
        return this;
    }
    
    public String getCurrentFile() {
        return this.current_file;
    }
    
    public int getCurrentLine() {
        return this.current_line;
    }
}
