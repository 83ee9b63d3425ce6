/*
 * Tests the check and checkid commands from an op holding a named diamond, against online and
 * offline players' inventories and ender chests. check matches the held item including its name,
 * while checkid matches every stack of the same material.
 */
package com.caldato.seekinventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CheckTest extends ServerTest {
    @Test
    void checkFindsTheHeldItemExactlyAndCheckidByMaterial() throws Exception {
        start();
        // Every player gets one stack in the inventory and one in the ender chest, and exactly one
        // of each pair is named Lucky with a differing amount. Bob and Cat quit so that their
        // stacks are read as offline.
        run("@Bob join", "@Bob give 5 DIAMOND 1", "@Bob ender 2 DIAMOND 3 Lucky", "@Bob quit",
                "@Cat join", "@Cat give 5 DIAMOND 1 Lucky", "@Cat ender 2 DIAMOND 3", "@Cat quit",
                "@Steve join", "@Steve give 0 DIAMOND 7", "@Steve ender 0 DIAMOND 1 Lucky",
                "@Alex join op", "@Alex give 0 DIAMOND 1 Lucky", "@Alex ender 0 DIAMOND 1");
        String check = run("@Alex /seekinventory check");
        has(check, "[Alex] Found in the inventory of Alex.", "[console] Found in the ender chest of Steve.",
                "[Alex] Found in the ender chest of Bob (offline).", "[Alex] Found in the inventory of Cat (offline).",
                "[Alex] Search complete.");
        // The four Lucky stacks held by Alex, Steve, Bob and Cat match whatever their amount, so
        // stack size is not part of the check match.
        assertEquals(4, count(check, "[Alex] Found"), check);
        String checkid = run("@Alex /seekinventory checkid");
        has(checkid, "[Alex] Found in the inventory of Steve.", "[Alex] Found in the inventory of Bob (offline).",
                "[Alex] Found in the ender chest of Cat (offline).");
        // By material, all eight diamond stacks match, two per player.
        assertEquals(8, count(checkid, "[Alex] Found"), checkid);
    }
}
