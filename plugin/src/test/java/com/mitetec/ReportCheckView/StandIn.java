package com.mitetec.ReportCheckView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in server in a fresh server folder with the built plug-in jar, as README starts
 * it, feeding it action lines and returning what it printed.
 */
final class StandIn {

    static final Path STUBS = Path.of(System.getProperty("stubs.dir")).toAbsolutePath().normalize();
    static final Path PLUGIN_JAR = Path.of(System.getProperty("plugin.jar"));

    final Path dir;
    final Path data;
    final List<String> jvmArgs = new ArrayList<>();
    boolean folia;

    StandIn() throws IOException {
        dir = Files.createTempDirectory("rcv-server");
        Files.createDirectories(dir.resolve("plugins"));
        Files.copy(PLUGIN_JAR, dir.resolve("plugins/ReportCheckView.jar"));
        data = dir.resolve("plugins/ReportCheckView");
    }

    /**
     * Writes the bundled config.yml with each pair of (text, replacement) applied.
     */
    StandIn config(String... pairs) throws IOException {
        String cfg = Files.readString(STUBS.resolve("../plugin/src/main/resources/config.yml"));
        for (int i = 0; i < pairs.length; i += 2) {
            if (!cfg.contains(pairs[i])) throw new IllegalArgumentException("not in config.yml: " + pairs[i]);
            cfg = cfg.replace(pairs[i], pairs[i + 1]);
        }
        Files.createDirectories(data);
        Files.writeString(data.resolve("config.yml"), cfg);
        return this;
    }

    /**
     * Runs the server on these lines, then stop, and returns everything it printed.
     */
    String run(String... lines) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-Djdk.net.hosts.file=" + STUBS.resolve("hosts"));
        cmd.addAll(jvmArgs);
        cmd.add("-cp");
        cmd.add(STUBS.resolve("target/stubs.jar") + File.pathSeparator + STUBS.resolve("target/lib/*"));
        cmd.add("standin.StandInServer");
        if (folia) cmd.add("--folia");
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(30, TimeUnit.SECONDS)) p.destroyForcibly();
        System.out.println(out);
        return out;
    }

    /**
     * How often text stands in out.
     */
    static int count(String out, String text) {
        return out.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    String read(String file) throws IOException {
        return Files.readString(data.resolve(file));
    }
}
