package org.pelrovex.playertime;

import static org.junit.jupiter.api.Assertions.fail;

import host.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Starts the mod on the stand-in host in a fresh game dir, with the console and log captured. */
final class TestHost {
    /**
     * One buffer serves the whole test JVM; run slices off only what a single call added.
     */
    static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    static Path gameDir;

    /** Writes the config first when one is given, at the place the mod reads it from. */
    static Launcher start(boolean client, String language, String config) throws IOException {
        PrintStream capture = new PrintStream(OUTPUT, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        // Both streams are captured, so log lines land in the buffer too.
        System.setErr(capture);
        // A new dir is made on each start, so gameDir then points only at the latest one.
        gameDir = Files.createTempDirectory("playertime");
        if (config != null) {
            // The client reads its config from config/config, and the server reads it from config.
            Path file = gameDir.resolve(client ? "config/config" : "config").resolve("playertime-config.json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        return new Launcher(gameDir, client, language);
    }

    /** Points the update check at a feed file with that text, or at a missing file, then starts. */
    static Launcher startWithFeed(String feed) throws IOException {
        Path file = Files.createTempFile("feed", ".rss");
        if (feed == null) {
            // Deleted so that the URI names a file that does not exist.
            Files.delete(file);
        } else {
            Files.writeString(file, feed);
        }
        // The property stays set for the rest of the JVM.
        System.setProperty("playertime.updateFeed", file.toUri().toString());
        return start(false, null, null);
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket closes on return, leaving the port free for the mod to bind.
            return socket.getLocalPort();
        }
    }

    static String output() {
        return OUTPUT.toString(StandardCharsets.UTF_8);
    }

    /** The output of the lines, run one after another on the open world. */
    static String run(Launcher launcher, String... lines) throws InterruptedException {
        int from = output().length();
        for (String line : lines) {
            launcher.run(line);
        }
        return output().substring(from);
    }

    /** Waits up to ten seconds for the text to appear in the output. */
    static void awaitOutput(String text) throws InterruptedException {
        // Checks the output every 50 ms.
        for (long deadline = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < deadline; Thread.sleep(50)) {
            if (output().contains(text)) {
                return;
            }
        }
        fail("Missing \"" + text + "\" in:\n" + output());
    }
}
