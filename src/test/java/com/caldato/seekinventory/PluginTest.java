package com.caldato.seekinventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Helpers of the command, claim and cleanup tests: the plug-in's database and snapshots made by auto-save. */
abstract class PluginTest extends ServerTest {
    static final long DAY = 86400;

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Runs a statement on data.db: a query gives its first value (-1 if none), an update its row count. */
    long sql(String statement, Object... args) throws Exception {
        try (Connection c = plugin().getDataManager().getDatabaseManager().getConnection();
             PreparedStatement s = c.prepareStatement(statement)) {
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

    /** Polls a query (bounded) until it gives the expected value: writes run on the plug-in's own threads. */
    void await(long expected, String query, Object... args) throws Exception {
        long value = sql(query, args);
        for (int i = 0; i < 100 && value != expected; i++) {
            Thread.sleep(50);
            value = sql(query, args);
        }
        assertEquals(expected, value, query);
    }

    /** Id of the player's newest snapshot of the type, once the writer has stored it. */
    long snapshot(String player, String type) throws Exception {
        String query = "SELECT MAX(id) FROM inventory_snapshots WHERE player_name = ? AND snapshot_type = ?";
        for (int i = 0; i < 100 && sql(query, player, type) <= 0; i++) {
            Thread.sleep(50);
        }
        return sql(query, player, type);
    }

    /** Starts with a one-minute auto-save, lets the players join with the lines given, and saves them all once. */
    void startWithSnapshots(String... lines) throws Exception {
        start("save-interval: 1");
        run(lines);
        run("wait 1200");
    }

    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
