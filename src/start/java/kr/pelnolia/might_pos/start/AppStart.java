/*
 * The start command: runs the app on Robolectric and plays the calls file named by the argument,
 * printing each line and what it produced.
 */
package kr.pelnolia.might_pos.start;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs as a Robolectric test so the Android app can start on the JVM; main passes the calls file
 * through a system property because JUnitCore builds the test instance itself and takes no
 * arguments for it.
 */
@RunWith(RobolectricTestRunner.class)
public final class AppStart {

    /**
     * Expects the calls file path as the first argument and exits with 0 when play passes, or 1
     * after printing each failure's stack trace.
     */
    public static void main(String[] args) {
        System.setProperty("calls.file", args[0]);
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println("FAILED " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        // Building the Session takes MainActivity through its lifecycle and leaves the startup
        // output in session.out, printed below before any line is played.
        Session session = new Session();
        System.out.println("started MainActivity entrypoint=" + session.activity.flutterEngine.dartExecutor.entrypoint
                + " channels=" + session.activity.flutterEngine.dartExecutor.handlers.keySet());
        for (String line : session.out) System.out.println("  " + line);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls.file")))) {
            // Blank lines and lines starting with "#" are skipped, so a calls file can hold notes.
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            for (String printed : session.play(line)) System.out.println("  " + printed);
        }
    }
}
