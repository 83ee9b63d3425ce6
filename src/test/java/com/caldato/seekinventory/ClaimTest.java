/*
 * Tests the claim flow from grant to take: the grant messages and view, revoke and query, taking
 * one item per claim with taken slots kept across a restart, reports of claims to admins, and the
 * join reminder. Replies are checked together with the remaining, taken and log rows in the
 * database.
 */
package com.caldato.seekinventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ClaimTest extends ServerTest {
    private static final String REMAINING = "SELECT remaining FROM claim_grants WHERE player_name = 'Steve' AND grant_type = ?";

    @Test
    void grantRevokeAndQuery() throws Exception {
        startWithSnapshots("@Alex join op", "@Steve join", "@Steve give 0 DIAMOND 5");
        // With no hours given, the grant runs 12h. Online Steve gets a chat message, a
        // click-to-open line and a title, and the claim view opens at once.
        String out = run("seekclaim grant Steve inv 2", "@Steve look");
        assertTrue(out.contains("[console] Gave Steve 2 Inventory claims for 12h (left: 2, until "), out);
        assertTrue(out.contains("[Steve] You got 2 Inventory claims (left: 2, until "), out);
        assertTrue(out.contains("[Steve] Shift + left click an item to take it back."), out);
        assertTrue(out.contains("[Steve] Open the claim menu: [Open] (/seekclaim open inv)"), out);
        assertTrue(out.contains("[Steve title] Claims granted | Type /seekclaim open"), out);
        assertTrue(out.contains("[Steve look] Claim - Inventory"), out);
        await(2, REMAINING, "inventory");

        // Revoke without a type removes Steve's one grant, and query without a player then finds
        // no usable claims.
        out = run("@Steve close", "@Alex /seekclaim query Steve", "seekclaim revoke Steve", "seekclaim query");
        assertTrue(out.contains("[Alex] Steve Inventory: 2/2, by CONSOLE, until "), out);
        assertTrue(out.contains("[console] Removed 1 claims of Steve."), out);
        assertTrue(out.contains("[console] No usable claims."), out);
        assertEquals(0, sql("SELECT COUNT(*) FROM claim_grants"));
    }

    @Test
    void claimViewTakesOneItemPerUseAndKeepsTakenSlotsMarked() throws Exception {
        startWithSnapshots("@Steve join", "@Steve give 0 DIAMOND 5", "@Steve give 1 GOLD_INGOT 3");
        long id = snapshotId("Steve", "inventory");
        // Putting dirt in slot 0 after the snapshot changes only the live inventory. The close
        // shuts the view the grant opened.
        String out = run("@Steve give 0 DIRT 1", "seekclaim grant Steve inv 2", "@Steve close",
                "@Steve /seekclaim info", "@Steve /seekclaim list inv");
        assertTrue(out.contains("[Steve] Inventory: 2/2 left, until "), out);
        assertTrue(out.contains("[Steve] Inventory snapshots (page 1/1), 2 claims left"), out);
        assertTrue(out.contains("(/seekclaim open inv " + id + ")"), out);

        // The first shift-left click takes the diamonds and spends one claim, the second on the
        // same slot is refused at no cost, and a plain click on slot 1 only shows the hint.
        out = run("@Steve /seekclaim open inv " + id, "@Steve click 0 SHIFT_LEFT", "@Steve click 0 SHIFT_LEFT",
                "@Steve click 1", "@Steve close", "@Steve items");
        assertTrue(out.contains("[Steve] Took DIAMOND x5. Claims left: 1"), out);
        assertTrue(out.contains("[Steve] You already took this item."), out);
        assertTrue(out.contains("[Steve] Shift + left click to take this item."), out);
        assertTrue(out.contains(": DIAMOND x5"), out);
        await(1, REMAINING, "inventory");
        await(1, "SELECT COUNT(*) FROM claim_taken WHERE player_name = 'Steve' AND snapshot_id = ? AND slot = 0", id);

        // After a restart the taken slot is still drawn as a gray pane named Taken, while the gold
        // stays takeable.
        server.stop();
        start();
        out = run("@Steve join", "@Steve /seekclaim open inv " + id, "@Steve look");
        assertTrue(out.contains("[Steve] Claims left: 1. This snapshot has 2 items."), out);
        assertTrue(out.contains("[Steve look] 0: GRAY_STAINED_GLASS_PANE x1 \"Taken\""), out);
        assertTrue(out.contains("[Steve look] 1: GOLD_INGOT x3"), out);
    }

    @Test
    void claimLogsReachAdminsNowOrWhenTheyJoin() throws Exception {
        startWithSnapshots("@Steve join", "@Steve give 0 DIAMOND 5", "@Steve give 1 GOLD_INGOT 3",
                "@Steve ender 0 EMERALD 2");
        long inv = snapshotId("Steve", "inventory");
        long end = snapshotId("Steve", "enderchest");
        // Two takes spend both claims, which closes the view. No admin is online, so nothing is
        // broadcast and the single log row, holding both items, stays unreported.
        String out = run("seekclaim grant Steve inv 2", "@Steve close", "@Steve /seekclaim open inv " + inv,
                "@Steve click 0 SHIFT_LEFT", "@Steve click 1 SHIFT_LEFT");
        assertTrue(out.contains("[Steve] No claims left, closing."), out);
        assertFalse(out.contains("[Claim]"), out);
        await(1, "SELECT COUNT(*) FROM claim_logs WHERE reported = 0 AND item_count = 2");

        // Op Alex joins and after 60 more ticks gets the away summary, and the row is then marked
        // reported.
        out = run("@Alex join op", "wait 60");
        assertTrue(out.contains("[Alex] 1 claims while you were away:"), out);
        assertTrue(out.contains("[Alex] [Claim] Steve took 2 items from Inventory ("), out);
        assertTrue(out.contains(", 0 left: DIAMOND×5、GOLD_INGOT×3"), out);
        await(0, "SELECT COUNT(*) FROM claim_logs WHERE reported = 0");

        out = run("seekclaim grant Steve end 1", "@Steve close", "@Steve /seekclaim open end " + end,
                "@Steve click 0 SHIFT_LEFT", "@Alex /seekclaim log Steve");
        assertTrue(out.contains("[Alex] [Claim] Steve took 1 items from Ender Chest ("), out);
        assertTrue(out.contains("[Alex] Claim logs of Steve (page 1/1)"), out);
        // Both logs are listed, and each listing line starts with the year digits of its time.
        assertEquals(2, count(out, "[Alex] 20"), out);
        assertTrue(out.contains(" Steve Ender Chest (") && out.contains("1 items, 0 left - EMERALD×2"), out);
        await(2, "SELECT COUNT(*) FROM claim_logs WHERE reported = 1");
    }

    @Test
    void joinReminderOfUsableGrants() throws Exception {
        startWithSnapshots("@Steve join", "@Steve give 0 DIAMOND 1", "@Alex join");
        // Steve is offline when granted. On rejoining he alone gets the reminder; Alex has no
        // grant and gets no message.
        String out = run("@Steve quit", "@Alex quit", "seekclaim grant Steve inv 3");
        assertTrue(out.contains("[console] The player is offline and will see the claims on joining."), out);
        out = run("@Steve join", "@Alex join", "wait 60");
        assertTrue(out.contains("[Steve] You have claims to use: Inventory 3"), out);
        assertTrue(out.contains("[Steve] Open the claim menu: [Open] (/seekclaim open inv)"), out);
        assertFalse(out.contains("[Alex]"), out);
    }
}
