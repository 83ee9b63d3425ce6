package com.caldato.seekinventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.regex.Pattern;

import de.tr7zw.nbtapi.NBTCompound;
import de.tr7zw.nbtapi.NBTFile;
import de.tr7zw.nbtapi.NBTItem;
import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_20_R1.CraftServer;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;

/**
 * Base of the tests: starts the stand-in server in a temporary folder with the plug-in from the
 * test class path (English, bStats off), feeds it lines as the example does, and stops it after
 * each test. Helpers read the plug-in's database, snapshots, inventories and data files as short
 * strings.
 */
public abstract class ServerTest {
    static final long DAY = 86400;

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

    /** Starts with a one-minute auto-save, runs the lines given, and lets auto-save snapshot everyone once. */
    void startWithSnapshots(String... lines) throws Exception {
        start("save-interval: 1");
        run(lines);
        run("wait 1200");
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

    static void has(String out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), "missing <" + line + "> in:\n" + out);
        }
    }

    static int count(String out, String line) {
        return out.split(Pattern.quote(line), -1).length - 1;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "plugins/SeekInventory/data.db"));
    }

    /** Runs a statement on data.db: a query gives its first value (-1 if none), an update its row count. */
    long sql(String statement, Object... args) throws Exception {
        try (Connection c = db(); PreparedStatement s = c.prepareStatement(statement)) {
            for (int i = 0; i < args.length; i++) {
                s.setObject(i + 1, args[i]);
            }
            if (!s.execute()) {
                return s.getUpdateCount();
            }
            try (ResultSet r = s.getResultSet()) {
                return r.next() ? r.getLong(1) : -1;
            }
        }
    }

    /** Polls a query (5 s at most) until it gives the expected value: writes run on the plug-in's own threads. */
    void await(long expected, String query, Object... args) throws Exception {
        long value = sql(query, args);
        for (int i = 0; i < 100 && value != expected; i++) {
            Thread.sleep(50);
            value = sql(query, args);
        }
        assertEquals(expected, value, query);
    }

    /** Id of the player's newest snapshot of the type, once the writer has stored it. */
    long snapshotId(String player, String type) throws Exception {
        String query = "SELECT MAX(id) FROM inventory_snapshots WHERE player_name = ? AND snapshot_type = ?";
        for (int i = 0; i < 100 && sql(query, player, type) <= 0; i++) {
            Thread.sleep(50);
        }
        return sql(query, player, type);
    }

    /** The newest snapshot of the player and type, as slots(). */
    String snapshot(String player, String type) throws Exception {
        long id = snapshotId(player, type);
        try (Connection c = db();
             PreparedStatement s = c.prepareStatement("SELECT snapshot_data FROM inventory_snapshots WHERE id = ?")) {
            s.setLong(1, id);
            try (ResultSet r = s.executeQuery()) {
                Inventory inv = Bukkit.createInventory(null, 54);
                ISerializer.deserializerInventory(inv, r.getString(1));
                return slots(inv);
            }
        }
    }

    /** Non-empty slots as "0=DIAMOND x5 36=DIAMOND_HELMET x1". */
    static String slots(Inventory inv) {
        StringJoiner out = new StringJoiner(" ");
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item != null && !item.getType().isAir()) {
                out.add(i + "=" + item.getType() + " x" + item.getAmount());
            }
        }
        return out.toString();
    }

    static String inv(String player) {
        return slots(Bukkit.getPlayerExact(player).getInventory());
    }

    static String ender(String player) {
        return slots(Bukkit.getPlayerExact(player).getEnderChest());
    }

    NBTFile dataFile(String player) throws Exception {
        return new NBTFile(new File(folder, "world/playerdata/" + CraftServer.offlineUuid(player) + ".dat"));
    }

    /** A list of the data file (Inventory, EnderItems) as "Slot=ID xN" by slot. */
    String fileList(String player, String list) throws Exception {
        TreeMap<Byte, String> out = new TreeMap<>();
        for (NBTCompound c : dataFile(player).getCompoundList(list)) {
            ItemStack item = NBTItem.convertNBTtoItem(c);
            out.put(c.getByte("Slot"), c.getByte("Slot") + "=" + item.getType() + " x" + item.getAmount());
        }
        return String.join(" ", out.values());
    }
}
