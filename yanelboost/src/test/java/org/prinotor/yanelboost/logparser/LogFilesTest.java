/*
 * Writes small log files into a temporary folder and checks the two readers. Log4jLogFile takes a
 * current file plus its numbered rotated siblings and a cutoff time. LogFile yields every line of
 * one file. Both reject a missing path with InvalidLogFileException when constructed. Each line's
 * message is taken as the text after its last space, and one test counts descriptors open under
 * the folder to confirm files are closed.
 */
package org.prinotor.yanelboost.logparser;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.prinotor.yanelboost.exceptions.InvalidLogFileException;

public class LogFilesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Files.write ends each given line with the platform line separator; the returned path string
     * is what the readers are constructed with.
     */
    private String write(String name, String... lines) throws Exception {
        File f = new File(folder.getRoot(), name);
        Files.write(f.toPath(), Arrays.asList(lines));
        return f.getPath();
    }

    /**
     * Parsed in the JVM default time zone on the same day as every line written by these tests.
     */
    private static Date at(String time) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2010-12-10 " + time);
    }

    private static List<String> messages(Iterable<String> log) {
        List<String> result = new ArrayList<String>();
        for (String line : log) {
            // For a line without a space, lastIndexOf returns -1, so the whole line is kept.
            result.add(line.substring(line.lastIndexOf(' ') + 1));
        }
        return result;
    }

    // Number of files in the test folder that this process holds open, read from Linux's /proc.
    private int openFiles() throws Exception {
        Path fdDir = Paths.get("/proc/self/fd");
        // Assume skips the test instead of failing it where /proc/self/fd does not exist.
        Assume.assumeTrue(Files.isDirectory(fdDir));
        // Descriptor links in /proc point to real paths, so symlinks in the temporary folder's
        // path are resolved first or startsWith could miss every file.
        Path root = folder.getRoot().toPath().toRealPath();
        int count = 0;
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(fdDir)) {
            for (Path fd : fds) {
                try {
                    // Path.startsWith compares whole name elements, so a sibling folder sharing a
                    // name prefix does not count.
                    if (Files.readSymbolicLink(fd).startsWith(root)) count++;
                } catch (Exception e) {
                    // the descriptor was closed while listing
                }
            }
        }
        return count;
    }

    @Test
    public void log4jLogFileGivesNewEntriesNewestFileFirst() throws Exception {
        String log = write("app.log",
                "4 2010-12-10 12:00:00,000 [main] - d",
                "5 2010-12-10 13:00:00,000 [main] - e");
        write("app.log.1",
                "1 2010-12-10 10:00:00,000 [main] - a",
                "2 2010-12-10 11:00:00,000 [main] - b",
                "3 2010-12-10 11:30:00,000 [main] - c");
        // app.log.1 already held an outdated entry, so this older file is never opened.
        write("app.log.2", "0 2010-12-10 11:45:00,000 [main] - z");
        // With a 10:30 cutoff, d and e from app.log are kept, then app.log.1 gives b and c but
        // drops a at 10:00. Z at 11:45 would pass the cutoff, so its absence proves app.log.2 was
        // not read.
        assertEquals(Arrays.asList("d", "e", "b", "c"), messages(new Log4jLogFile(log, at("10:30:00"))));
        // Each file read is closed again once its entries run out.
        assertEquals(0, openFiles());
    }

    @Test
    public void log4jLogFileKeepsLastLineOfRotatedFile() throws Exception {
        String log = write("app.log",
                "3 2010-12-10 12:00:00,000 [main] - c",
                "4 2010-12-10 13:00:00,000 [main] - d");
        write("app.log.1",
                "1 2010-12-10 10:00:00,000 [main] - a",
                "2 2010-12-10 11:00:00,000 [main] - b");
        // B is the final line of app.log.1 and is after the cutoff, so it must still appear after
        // the current file's c and d.
        assertEquals(Arrays.asList("c", "d", "b"), messages(new Log4jLogFile(log, at("10:30:00"))));
    }

    @Test(expected = InvalidLogFileException.class)
    public void log4jLogFileRejectsMissingFile() throws Exception {
        new Log4jLogFile(new File(folder.getRoot(), "missing.log").getPath(), new Date(0));
    }

    @Test
    public void logFileGivesEveryLine() throws Exception {
        String log = write("plain.log", "x 1", "x 2", "x 3");
        // LogFile applies no timestamp parsing or cutoff, so lines with no log4j layout still come
        // through in file order.
        assertEquals(Arrays.asList("1", "2", "3"), messages(new LogFile(log)));
    }

    @Test(expected = InvalidLogFileException.class)
    public void logFileRejectsMissingFile() throws Exception {
        new LogFile(new File(folder.getRoot(), "missing.log").getPath());
    }
}
