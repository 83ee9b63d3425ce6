/*
 * Tests the cleanup timer on a server with auto-save off, at most 2 snapshots kept per type, and
 * removal after 3 days. It also tests removal of expired grants, of old reported logs, and of
 * taken slots whose snapshot is gone.
 */
package com.caldato.seekinventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CleanupTest extends ServerTest {
    private static final String SNAPSHOTS = "SELECT COUNT(*) FROM inventory_snapshots WHERE player_name = ?";

    @Test
    void cleanupTimerRemovesOldSnapshotsGrantsLogsAndTakenSlots() throws Exception {
        start("auto-save: false", "max-snapshots: 2", "auto-clean-days: 3");
        run("@Alex join op", "@Bob join op", "wait 60");
        for (int i = 0; i < 3; i++) {
            run("@Alex /seekinventory save");
        }
        run("@Bob /seekinventory save");
        // Three saves by Alex give 9 rows, three types each, and Bob's single save gives 3.
        await(9, SNAPSHOTS, "Alex");
        await(3, SNAPSHOTS, "Bob");
        long oldest = sql("SELECT MIN(id) FROM inventory_snapshots WHERE player_name = 'Alex' AND snapshot_type = 'inventory'");
        long newest = snapshotId("Alex", "inventory");
        run("seekclaim grant Alex inv 1", "seekclaim grant Bob inv 1", "@Alex close", "@Bob close");
        await(2, "SELECT COUNT(*) FROM claim_grants");

        long now = now();
        // Ages Bob's snapshots to 4 days and expires his grant, so both fall past their limits.
        sql("UPDATE inventory_snapshots SET created_at = ? WHERE player_name = 'Bob'", now - 4 * DAY);
        sql("UPDATE claim_grants SET expire_at = ? WHERE player_name = 'Bob'", now - 1);
        String log = "INSERT INTO claim_logs (player_name, grant_type, snapshot_id, snapshot_time, item_summary,"
                + " item_count, remaining_after, claimed_at, reported) VALUES ('Alex', 'inventory', 1, 0, ?, 1, 0, ?, ?)";
        // Of the logs older than 30 days, only the reported one is to be removed; the unreported
        // one and the new one stay.
        sql(log, "old reported", now - 31 * DAY, 1);
        sql(log, "old unreported", now - 31 * DAY, 0);
        sql(log, "new reported", now, 1);
        String taken = "INSERT INTO claim_taken (player_name, snapshot_id, slot, taken_at) VALUES ('Alex', ?, 0, ?)";
        // Marks a slot taken on Alex's oldest inventory snapshot, which trimming will remove, and
        // one on the newest, which stays.
        sql(taken, oldest, now);
        sql(taken, newest, now);

        // Just before the timer fires nothing has been removed yet.
        run("wait 77900");
        assertEquals(9, sql(SNAPSHOTS, "Alex"));
        assertEquals(3, sql("SELECT COUNT(*) FROM claim_logs"));

        run("wait 100");
        await(0, SNAPSHOTS, "Bob");
        // Alex is trimmed to 2 snapshots of each of the 3 types, giving 6, and the oldest id is
        // gone. Its taken slot goes with it, leaving only the row for the newest snapshot.
        await(6, SNAPSHOTS, "Alex");
        assertEquals(-1, sql("SELECT id FROM inventory_snapshots WHERE id = ?", oldest));
        await(1, "SELECT COUNT(*) FROM claim_grants WHERE player_name = 'Alex'");
        await(0, "SELECT COUNT(*) FROM claim_grants WHERE player_name = 'Bob'");
        await(0, "SELECT COUNT(*) FROM claim_logs WHERE item_summary = 'old reported'");
        assertEquals(2, sql("SELECT COUNT(*) FROM claim_logs"));
        await(newest, "SELECT snapshot_id FROM claim_taken");
        assertEquals(1, sql("SELECT COUNT(*) FROM claim_taken"));
        assertTrue(printed().contains("[console] [SeekInventory] Removed 3 old snapshots."), printed());
        assertTrue(printed().contains("[console] [SeekInventory] Removed 3 snapshots older than 3 days."), printed());
    }
}
