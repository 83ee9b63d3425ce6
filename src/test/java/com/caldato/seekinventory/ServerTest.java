package com.caldato.seekinventory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.craftbukkit.v1_20_R1.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base of the tests: starts the stand-in server in a temporary folder with the plug-in from the
 * test class path (English, bStats off), feeds it lines as the example does, and stops it after
 * each test.
 */
public abstract class ServerTest {
    @TempDir
    protected File folder;
    protected CraftServer server;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Starts the server; extra lines are appended to the plug-in's config.yml before it loads. */
    protected void start(String... configLines) throws IOException {
        File bStats = new File(folder, "plugins/bStats");
        bStats.mkdirs();
        Files.writeString(new File(bStats, "config.yml").toPath(), "enabled: false\n");
        File data = new File(folder, "plugins/SeekInventory");
        data.mkdirs();
        File config = new File(data, "config.yml");
        if (!config.exists()) {
            StringBuilder text = new StringBuilder("ConfigVersion: '1.0.0'\nLanguage: en_us\n");
            for (String line : configLines) {
                text.append(line).append('\n');
            }
            Files.writeString(config.toPath(), text);
        }
        server = CraftServer.start(folder, new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    /** Runs the lines one after another and returns what they printed. */
    protected String run(String... lines) {
        int from = printed().length();
        for (String line : lines) {
            server.run(line);
        }
        return printed().substring(from);
    }

    /** Everything printed since the server started. */
    protected String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    protected SeekInventory plugin() {
        return SeekInventory.getInstance();
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
