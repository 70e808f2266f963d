/*
 * Starts the family database stub as a child JVM on the port taken from the familydb.url system
 * property, then blocks until it answers. The static process field is shared by every test in the
 * JVM, so repeated start calls only wait for readiness. stop kills the child and clears the field,
 * which lets a later start launch a fresh one.
 */
package com.evbevex;

import java.net.HttpURLConnection;
import java.net.URL;

/** Runs stubs/FamilyDb.java on the port of familydb.url, as the README starts it. */
final class FamilyDbProcess {
    /**
     * Null while no stub is running.
     */
    private static Process process;

    static void start() throws Exception {
        String url = System.getProperty("familydb.url");
        if (process == null) {
            // Uses the same Java installation as the tests, and passes only the port number from
            // the URL to the stub.
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FamilyDb.java",
                    String.valueOf(new URL(url).getPort())).inheritIO().start();
            // The hook captures this process object, so it still kills it at JVM exit even if stop
            // later clears the field.
            Process started = process;
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        }
        // Polls up to 200 times. It sleeps 100 ms only when the connection throws, so a non-200
        // answer is retried at once.
        for (int i = 0; i < 200; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url + "/up.json").openConnection();
                if (c.getResponseCode() == 200) return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("FamilyDb did not start");
    }

    /**
     * Waits for the exit so that the port is free before a following start binds it again.
     */
    static void stop() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
        process = null;
    }
}
