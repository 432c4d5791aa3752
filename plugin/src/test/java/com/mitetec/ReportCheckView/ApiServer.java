/*
 * Starts standin.ApiStandIn in a child JVM with token T, Telegram chat 42, Discord channel 7 and
 * the given latest version. It waits for the first output line to be "ready", then collects every
 * later line in a buffer on a background thread. trust adds truststore properties pointing into
 * the temp directory to a StandIn's JVM arguments, so that StandIn can reach this process. out
 * stops the process, waits for the reader to finish and returns the text.
 */
package com.mitetec.ReportCheckView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs standin.ApiStandIn (Telegram token T, chat 42, Discord token T, channel 7) beside the
 * stand-in server and collects what it prints.
 */
final class ApiServer implements AutoCloseable {

    private final Process p;
    private final Thread reader;
    private final StringBuffer out = new StringBuffer();
    private final Path dir = Files.createTempDirectory("rcv-api");

    ApiServer(String latestVersion) throws Exception {
        // Standard error is merged into standard output, so a failed start shows its first error
        // line in the exception message below.
        p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                StandIn.STUBS.resolve("target/stubs.jar") + ":" + StandIn.STUBS.resolve("target/lib/*"), "standin.ApiStandIn",
                "--telegram-token", "T", "--telegram-chat", "42", "--discord-token", "T", "--discord-channel", "7",
                "--latest-version", latestVersion, "--dir", dir.toString()).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String first = r.readLine();
        if (!"ready".equals(first)) {
            close();
            throw new IllegalStateException("ApiStandIn did not start: " + first);
        }
        // Draining on its own thread keeps the child from stalling on a full output pipe while the
        // tests run.
        reader = new Thread(() -> r.lines().forEach(l -> out.append(l).append('\n')));
        reader.start();
    }

    /**
     * Lets the server's JVM trust the stand-in's certificate.
     */
    StandIn trust(StandIn server) {
        server.jvmArgs.add("-Djavax.net.ssl.trustStore=" + dir.resolve("truststore.p12"));
        server.jvmArgs.add("-Djavax.net.ssl.trustStorePassword=changeit");
        return server;
    }

    /**
     * Stops the stand-in and returns all it printed.
     */
    String out() throws InterruptedException {
        close();
        // Joining the reader after the process ends makes sure the buffer holds every line before
        // it is read.
        reader.join();
        return out.toString();
    }

    @Override
    public void close() throws InterruptedException {
        p.destroy();
        p.waitFor();
    }
}
