/*
 * Checks the snapshot history commands, where time* lists a player's snapshots a page at a time
 * with links to open* commands that open one snapshot by index, 0 being the newest. Snapshot rows
 * are written off the main thread, so each test polls the table before listing. The second test
 * adds older rows directly in SQL and then probes every page and index bound.
 */
package com.caldato.seekinventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HistoryTest extends ServerTest {
    @Test
    void listsAndOpensInventoryEnderAndCuriosSnapshots() throws Exception {
        start();
        run("@Alex join op", "@Lea join op", "@Lea give 0 DIAMOND 5", "@Lea give 39 DIAMOND_HELMET 1",
                "@Lea give 36 DIAMOND_BOOTS 1", "@Lea ender 3 EMERALD 2", "@Lea curio ring 1 GOLD_INGOT",
                "@Lea /seekinventory save");
        // Three rows: one each for the inventory, ender chest and curios snapshot taken by the
        // single save.
        await(3, "SELECT COUNT(*) FROM inventory_snapshots WHERE player_name = ?", "Lea");
        has(run("@Alex /seekinventory timeinv Lea", "@Alex /seekinventory timeend Lea",
                "@Alex /seekinventory timecurios Lea"),
                "[Alex] Lea - Inventory snapshots (page 1/1)", "(/seekinventory openinv Lea 0)",
                "(/seekinventory openend Lea 0)", "(/seekinventory opencurios Lea 0)");
        // The saved view puts the helmet first, so the helmet given to slot 39 shows at 36 and the
        // boots from 36 show at 39.
        has(run("@Alex /seekinventory openinv Lea 0", "@Alex look"), "Saved Inv: Lea (45 slots)",
                "0: DIAMOND x5", "36: DIAMOND_HELMET x1", "39: DIAMOND_BOOTS x1");
        has(run("@Alex /seekinventory openend Lea 0", "@Alex look"), "Saved Ender: Lea (27 slots)", "3: EMERALD x2");
        has(run("@Alex /seekinventory opencurios Lea 0", "@Alex look"), "Saved Curios: Lea", "0: GOLD_INGOT x1");
    }

    /** Three inventory snapshots of Alex, 100 s apart, shown one a page: the newest holds diamonds, the others emeralds. */
    private void threeSnapshots() throws Exception {
        start("page-size: 1");
        run("@Alex join op", "@Alex give 0 DIAMOND 5", "@Alex ender 3 EMERALD 2", "@Alex /seekinventory save");
        await(2, "SELECT COUNT(*) FROM inventory_snapshots WHERE snapshot_type IN (?, ?)", "inventory", "enderchest");
        // The cross join with the two-row age table copies the ender chest row twice as inventory
        // snapshots, 100 and 200 seconds older. Index 0 keeps the diamonds, and indexes 1 and 2
        // hold the emerald at slot 3.
        sql("INSERT INTO inventory_snapshots (player_name, snapshot_type, snapshot_data, created_at)"
                + " SELECT player_name, ?, snapshot_data, created_at - age FROM inventory_snapshots,"
                + " (SELECT 100 AS age UNION SELECT 200) WHERE snapshot_type = ?", "inventory", "enderchest");
    }

    @Test
    void pagesAndIndexesStayInBounds() throws Exception {
        threeSnapshots();
        // Page 1 shows the newest snapshot as #3, because numbering counts down, and links to
        // index 0 and to page 2.
        has(run("@Alex /seekinventory timeinv Alex"), "(page 1/3)", "#3 ", "(/seekinventory openinv Alex 0)",
                "(/seekinventory timeinv Alex 2)");
        has(run("@Alex /seekinventory timeinv Alex 3"), "(page 3/3)", "#1 ", "(/seekinventory openinv Alex 2)",
                "(/seekinventory timeinv Alex 2)");
        has(run("@Alex /seekinventory timeinv Alex 2"), "(/seekinventory timeinv Alex 1)", "(/seekinventory timeinv Alex 3)");
        // Page 4 is past the last page, page 0 and abc both give the page-number message, Nobody
        // has no snapshots, index 3 is past 0 to 2, and -1 fails the index check.
        String out = run("@Alex /seekinventory timeinv Alex 4", "@Alex /seekinventory timeinv Alex 0",
                "@Alex /seekinventory timeinv Alex abc", "@Alex /seekinventory timeinv Nobody",
                "@Alex /seekinventory openinv Alex 3", "@Alex /seekinventory openinv Alex -1");
        has(out, "[Alex] That page does not exist.", "[Alex] No snapshots found.", "[Alex] Snapshot not found.",
                "[Alex] The index must be a number of 0 or more.");
        assertEquals(2, count(out, "[Alex] The page must be a number of 1 or more."));
        has(run("@Alex /seekinventory openinv Alex 0", "@Alex look"), "0: DIAMOND x5");
        has(run("@Alex /seekinventory openinv Alex 2", "@Alex look"), "3: EMERALD x2");
    }
}
