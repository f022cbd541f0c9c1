/*
 * Checks that a path exists and is readable, then hands out its lines one by one through a
 * Scanner, acting as both Iterator and Iterable. Every failed check or open is raised as
 * InvalidLogFileException.
 */
package org.prinotor.yanelboost.logparser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Scanner;
import java.util.logging.Logger;

import org.prinotor.yanelboost.exceptions.InvalidLogFileException;

public class LogFile implements Iterator<String>, Iterable<String>
{
  private static Logger logger = Logger.getLogger(LogFile.class.getName());
  private Scanner scanner;

  public LogFile(String logfile) throws InvalidLogFileException
  {
    File f = null;
    boolean exists;
    boolean readable;

    try
    {
      // A null path makes the File constructor throw NullPointerException, which is reported as
      // InvalidLogFileException.
      f = new File(logfile);
      exists = f.exists();
      readable = f.canRead();
    }
    catch (NullPointerException e)
    {
      throw new InvalidLogFileException("Can't read from " + logfile + " (NullPointerException).");
    }    
    catch (SecurityException e)
    {
      throw new InvalidLogFileException("Can't read from " + logfile + " (SecurityException).");
    }

    if (!exists) throw new InvalidLogFileException("Can't read from " + logfile + " (File does not exist).");
    if (!readable) throw new InvalidLogFileException("Can't read from " + logfile + " (File is not readable).");

    try
    {
      logger.info("Read/scan log file: " + f);
      this.scanner = new Scanner(f);
    }
    catch (FileNotFoundException e)
    {
       throw new InvalidLogFileException("Can't read from " + logfile + " (FileNotFoundException).");
    }
  }

  public boolean hasNext()
  {
    return this.scanner.hasNextLine();
  }

  public String next()
  {
    return this.scanner.nextLine();
  }

  public void remove()
  {
    throw new UnsupportedOperationException();
  }

  public Iterator<String> iterator()
  {
    // Returns itself, so all for-each loops share one read position and a second loop sees only
    // the lines not yet read.
    return this;
  }
}
