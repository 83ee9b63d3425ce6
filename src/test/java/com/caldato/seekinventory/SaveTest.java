/*
 * Covers enabling, stopping and saving. Enabling creates the config, the language files, data.db
 * and its four tables. Stopping writes offline edits to player data files and closes the database.
 * The timer, the save command and a direct call each store snapshots. Rows are written on the
 * plug-in's own threads, so counts are polled rather than read once.
 */
package com.caldato.seekinventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class SaveTest extends ServerTest {
    @Test
    void startSetsUpAndStopSavesOfflineEditsAndClosesTheDatabase() throws Exception {
        start();
        File data = new File(folder, "plugins/SeekInventory");
        for (String file : new String[] {"config.yml", "lang/en_us.yml", "lang/zh_cn.yml", "data.db"}) {
            assertTrue(new File(data, file).isFile(), file);
        }
        await(4, "SELECT COUNT(*) FROM sqlite_master WHERE name IN (?, ?, ?, ?)",
                "inventory_snapshots", "claim_grants", "claim_taken", "claim_logs");
        has(printed(), "Auto-save every 30 minutes.", "[SeekInventory] Enabled.");
        // Steve's helmet from slot 39 shows at view slot 36 and is moved to 8, and his emerald
        // moves from ender slot 3 to 4. These offline edits reach his data file only when stop
        // runs.
        String out = run("@Alex join op", "@Steve join", "@Steve give 39 DIAMOND_HELMET 1", "@Steve ender 3 EMERALD 2",
                "@Steve quit", "@Alex /inv", "@Alex /seekclaim", "@Alex tab /seekinventory openi",
                "@Alex /inv Steve", "@Alex click 36", "@Alex click 8", "@Alex close",
                "@Alex /seekinventory end Steve", "@Alex click 3", "@Alex click 4", "stop");
        has(out, "[Alex] Usage: /inv <player>", "[Alex] /seekclaim info", "[Alex tab] openinv",
                "Offline inventory edits of Steve saved", "Offline ender chest edits of Steve saved", "Disabled.");
        assertEquals("8=DIAMOND_HELMET x1", fileList("Steve", "Inventory"));
        assertEquals("4=EMERALD x2", fileList("Steve", "EnderItems"));
        // SQLite deletes the -wal file when the last connection closes, so finding it would mean
        // the plug-in's connection stayed open.
        assertFalse(new File(data, "data.db-wal").exists(), "database left open");
    }

    @Test
    void autoSaveSnapshotsEveryoneEachInterval() throws Exception {
        start("save-interval: 1");
        // The interval is in minutes, and 1250 ticks is just over the 1200 ticks of one minute, so
        // the timer fires once.
        String out = run("@Alex join", "@Kai join", "@Kai give 0 DIAMOND 5", "@Kai ender 3 EMERALD 2",
                "@Kai curio ring 0 GOLD_INGOT", "wait 1250");
        has(out, "Saved 2 snapshots", "[broadcast] [SeekInventory] Inventories saved.");
        assertEquals("0=DIAMOND x5", snapshot("Kai", "inventory"));
        assertEquals("3=EMERALD x2", snapshot("Kai", "enderchest"));
        assertEquals("0=GOLD_INGOT x1", snapshot("Kai", "curios"));
        // Both players get all three snapshot types, 2 × 3 = 6 rows, while the message above
        // counts players.
        await(6, "SELECT COUNT(*) FROM inventory_snapshots");
    }

    @Test
    void saveTakesASnapshotOfOneself() throws Exception {
        start();
        String out = run("@Alex join op", "@Alex give 0 DIAMOND 5", "@Alex /seekinventory save");
        assertTrue(out.contains("[Alex] Snapshot saved."), out);
        assertEquals("0=DIAMOND x5", snapshot("Alex", "inventory"));
    }

    @Test
    void aRoundSpansTicksAndCapturesQuittersAndWhoIsLeftAtDisable() throws Exception {
        start("claim:", "  join-reminder: false");
        for (int i = 1; i <= 13; i++) {
            run("@P" + i + " join");
        }
        plugin().saveAllSnapshots(); // what the auto-save timer runs, here at a known tick
        run("wait 1");
        // One tick into the round, no row has been stored yet.
        await(0, "SELECT COUNT(*) FROM inventory_snapshots");
        // The quitter and the players still online at stop all end up saved, 13 players in all.
        has(run("@P13 quit", "stop"), "Saved 13 snapshots");
        await(13, "SELECT COUNT(DISTINCT player_name) FROM inventory_snapshots");
    }

    @Test
    void configValuesBelowOneAreResetWithAWarning() throws Exception {
        // Every key outside its range is reset. claim.default-hours 8761 is reset as well, so that
        // key has an upper limit, while page-size 1 is accepted.
        start("save-interval: 0", "max-snapshots: -1", "page-size: 1", "auto-clean-days: 0",
                "claim:", "  default-hours: 8761", "  log-keep-days: 0");
        String out = printed();
        for (String reset : new String[] {"save-interval, reset to 30", "max-snapshots, reset to 10",
                "auto-clean-days, reset to 3", "claim.default-hours, reset to 12", "claim.log-keep-days, reset to 30"}) {
            has(out, "[WARN] Invalid value for " + reset + ".");
        }
        assertFalse(out.contains("page-size"), out);
        has(out, "Auto-save every 30 minutes.");
    }
}
