/*
 * Tests the claim grant rules: type aliases, stacking of counts, which expiry is kept, checks on
 * the arguments, the results of tryConsume, and refused claim requests and log pages. Each test
 * starts a server with snapshots for the players named, then drives it through scripted player and
 * console lines. It checks the replies together with the rows in claim_grants, claim_taken and
 * claim_logs.
 */
package com.caldato.seekinventory;

import static com.caldato.seekinventory.claim.ClaimManager.ConsumeResult.ALREADY_TAKEN;
import static com.caldato.seekinventory.claim.ClaimManager.ConsumeResult.EXHAUSTED;
import static com.caldato.seekinventory.claim.ClaimManager.ConsumeResult.EXPIRED;
import static com.caldato.seekinventory.claim.ClaimManager.ConsumeResult.NO_GRANT;
import static com.caldato.seekinventory.claim.ClaimManager.ConsumeResult.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caldato.seekinventory.claim.ClaimManager;
import org.junit.jupiter.api.Test;

class ClaimRulesTest extends ServerTest {
    @Test
    void typeAliasesStackAndTheLaterExpiryWins() throws Exception {
        startWithSnapshots("@Steve join");
        // inv and INVENTORY add up to 3 inventory claims, end, ender and EnderChest to 3 ender
        // chest claims, and curio and curios to 2 curios claims; bag is the one unknown type. The
        // close shuts the claim view that a grant opens for an online player.
        String out = run("seekclaim grant Steve inv 1 24", "seekclaim grant Steve INVENTORY 2 1",
                "seekclaim grant Steve end 1", "seekclaim grant Steve ender 1", "seekclaim grant Steve EnderChest 1",
                "seekclaim grant Steve curio 1", "seekclaim grant Steve curios 1", "seekclaim grant Steve bag 1",
                "@Steve close", "seekclaim query Steve");
        assertEquals(1, count(out, "[console] Unknown type. Use inv, end or curios."), out);
        assertTrue(out.contains("[console] Steve Inventory: 3/3, by CONSOLE"), out);
        assertTrue(out.contains("[console] Steve Ender Chest: 3/3, by CONSOLE"), out);
        assertTrue(out.contains("[console] Steve Curios: 2/2, by CONSOLE"), out);
        long expire = sql("SELECT expire_at FROM claim_grants WHERE grant_type = 'inventory'");
        // The first grant runs 24h and the second only 1h, and the expiry must stay above now +
        // 23h, so a renewal keeps the later of the two expiries.
        assertTrue(expire > now() + 23 * 3600, "a shorter renewal must not shorten the grant");
        plugin().getClaimManager().grant("steve", "inventory", 1, 1, "test");
        // A grant made in code with the lowercase name still updates the single existing row, so
        // player names match without regard to case.
        assertEquals(1, sql("SELECT COUNT(*) FROM claim_grants WHERE grant_type = 'inventory'"));

        // The first revoke removes the ender chest grant, so the second one, through the end
        // alias, finds nothing left to remove.
        out = run("seekclaim revoke Steve ender", "seekclaim revoke Steve end", "seekclaim query Steve");
        assertTrue(out.contains("[console] Removed 1 claims of Steve."), out);
        assertTrue(out.contains("[console] Steve has no claims to remove."), out);
        assertFalse(out.contains("Ender Chest:"), out);

        // The direct grant has 0 hours and is therefore already expired. The later 1-claim grant
        // shows 1/1, not 6/6, so an expired grant is replaced instead of being stacked on.
        plugin().getClaimManager().grant("Steve", "enderchest", 5, 0, "test");
        out = run("seekclaim grant Steve end 1", "@Steve close", "seekclaim query Steve");
        assertTrue(out.contains("[console] Steve Ender Chest: 1/1"), out);
    }

    @Test
    void grantArgumentsAreChecked() throws Exception {
        startWithSnapshots("@Steve join");
        // The counts 0, 1001 and x fail, as do the hours 0 and 8761. The names fail for an
        // apostrophe, 17 characters and a percent sign. The line without a count gets the usage
        // text, and non-op Steve is refused. Alex never joined and so has no snapshots: the single
        // type reports that, and all reports it once for each of the three types.
        String out = run("seekclaim grant Steve inv 0", "seekclaim grant Steve inv 1001", "seekclaim grant Steve inv x",
                "seekclaim grant Steve inv 1 0", "seekclaim grant Steve inv 1 8761",
                "seekclaim grant Steve's inv 1", "seekclaim grant Abcdefghijklmnopq inv 1", "seekclaim grant 100% inv 1",
                "seekclaim grant Steve inv", "@Steve /seekclaim grant Steve inv 1",
                "seekclaim grant Alex end 1", "seekclaim grant Alex all 1");
        assertEquals(3, count(out, "[console] The count must be between 1 and 1000."), out);
        assertEquals(2, count(out, "[console] The hours must be between 1 and 8760."), out);
        assertEquals(3, count(out, "[console] Invalid player name."), out);
        assertEquals(1, count(out, "[console] Usage: /seekclaim grant <player> <type|all> <count> [hours]"), out);
        assertTrue(out.contains("[Steve] You do not have permission."), out);
        assertTrue(out.contains("[console] Alex has no Ender Chest snapshot."), out);
        assertEquals(3, count(out, " snapshot, skipped."), out);
        assertTrue(out.contains("[console] Alex has no Curios snapshot, skipped."), out);
        assertEquals(0, sql("SELECT COUNT(*) FROM claim_grants"));

        // Both upper bounds, 1000 claims and 8760 hours, are accepted.
        out = run("seekclaim grant Steve inv 1000 8760");
        assertTrue(out.contains("[console] Gave Steve 1000 Inventory claims for 8760h (left: 1000"), out);
    }

    @Test
    void tryConsumeResults() throws Exception {
        startWithSnapshots("@Steve join");
        long inv = snapshotId("Steve", "inventory");
        long end = snapshotId("Steve", "enderchest");
        ClaimManager claims = plugin().getClaimManager();
        // NO_GRANT comes before any grant. The same slot taken again under the lowercase name
        // gives ALREADY_TAKEN without spending a claim, so remaining stays at 1.
        assertEquals(NO_GRANT, claims.tryConsume("Steve", "inventory", inv, 0));
        claims.grant("Steve", "inventory", 2, 1, "test");
        assertEquals(SUCCESS, claims.tryConsume("Steve", "inventory", inv, 0));
        assertEquals(ALREADY_TAKEN, claims.tryConsume("steve", "inventory", inv, 0));
        assertEquals(1, claims.getUsableGrant("Steve", "inventory").getRemaining());
        // Taking a second slot spends the last claim and removes the grant row, while both taken
        // slots stay recorded for the snapshot.
        assertEquals(SUCCESS, claims.tryConsume("Steve", "inventory", inv, 1));
        assertNull(claims.getGrant("Steve", "inventory"));
        await(0, "SELECT COUNT(*) FROM claim_grants");
        await(2, "SELECT COUNT(*) FROM claim_taken WHERE snapshot_id = ?", inv);

        claims.grant("Steve", "enderchest", 0, 1, "test");
        // A grant with 0 claims gives EXHAUSTED and does not record the slot, and a grant with 0
        // hours gives EXPIRED.
        assertEquals(EXHAUSTED, claims.tryConsume("Steve", "enderchest", end, 0));
        assertFalse(claims.loadTakenSlots("Steve", end).contains(0));
        claims.grant("Steve", "curios", 1, 0, "test");
        assertEquals(EXPIRED, claims.tryConsume("Steve", "curios", snapshotId("Steve", "curios"), 0));

        // The open command reports the same three states, one for each type.
        String out = run("@Steve /seekclaim open end", "@Steve /seekclaim open curios", "@Steve /seekclaim open inv");
        assertTrue(out.contains("[Steve] Your claim for this type is used up."), out);
        assertTrue(out.contains("[Steve] Your claim for this type has expired."), out);
        assertTrue(out.contains("[Steve] You have no claim for this type."), out);
    }

    @Test
    void claimRequestsAreChecked() throws Exception {
        startWithSnapshots("@Steve join", "@Steve give 0 DIAMOND 1", "@Alex join", "@Alex give 0 DIAMOND 1");
        long alex = snapshotId("Alex", "inventory");
        long end = snapshotId("Steve", "enderchest");
        // Opening an inventory claim with Alex's snapshot id, or with Steve's own ender chest id,
        // both give "Snapshot not found", so an id must belong to both the player and the type. Id
        // 0 is invalid. Page 2 is past the only page, page 0 fails the number check, and end has
        // no grant. The final look shows that none of these requests left a view open.
        String out = run("seekclaim grant Steve inv 1", "@Steve close", "@Steve /seekclaim open inv " + alex,
                "@Steve /seekclaim open inv " + end, "@Steve /seekclaim open inv 0", "@Steve /seekclaim open bag",
                "@Steve /seekclaim list inv 2", "@Steve /seekclaim list inv 0", "@Steve /seekclaim list end",
                "@Steve look");
        assertEquals(2, count(out, "[Steve] Snapshot not found."), out);
        assertTrue(out.contains("[Steve] Invalid snapshot id."), out);
        assertTrue(out.contains("[Steve] Unknown type. Use inv, end or curios."), out);
        assertTrue(out.contains("[Steve] That page does not exist."), out);
        assertTrue(out.contains("[Steve] The page must be a number of 1 or more."), out);
        assertTrue(out.contains("[Steve] You have no claim for this type."), out);
        assertTrue(out.contains("[Steve look] (no view open)"), out);

        // Fills all 36 storage slots with full stone stacks, so a taken item has nowhere to go.
        for (int i = 0; i < 36; i++) {
            run("@Steve give " + i + " STONE 64");
        }
        long inv = snapshotId("Steve", "inventory");
        out = run("@Steve /seekclaim open inv " + inv, "@Steve click 0 SHIFT_LEFT", "@Steve close");
        // A take that fails on a full inventory spends no claim and marks no slot.
        assertTrue(out.contains("[Steve] Your inventory is full."), out);
        assertEquals(1, plugin().getClaimManager().getUsableGrant("Steve", "inventory").getRemaining());
        assertTrue(plugin().getClaimManager().loadTakenSlots("Steve", inv).isEmpty());
    }

    @Test
    void claimLogPages() throws Exception {
        // With a page size of 2, Steve's three logs at now-9, now-8 and now-7 and Alex's at now
        // come out newest first. Page 1 holds itemA and item3, page 2 holds item2 and item1.
        start("page-size: 2");
        String insert = "INSERT INTO claim_logs (player_name, grant_type, snapshot_id, snapshot_time, item_summary,"
                + " item_count, remaining_after, claimed_at) VALUES (?, 'inventory', 1, 0, ?, 1, 0, ?)";
        for (int i = 1; i <= 3; i++) {
            sql(insert, "Steve", "item" + i, now() - 10 + i);
        }
        sql(insert, "Alex", "itemA", now());
        String out = run("seekclaim log");
        assertTrue(out.contains("[console] Claim logs of all players (page 1/2)"), out);
        assertTrue(out.contains("itemA") && out.contains("item3") && !out.contains("item2"), out);
        out = run("seekclaim log 2");
        assertTrue(out.contains("(page 2/2)") && out.contains("item2") && out.contains("item1"), out);
        // Filtering by the lowercase name still finds Steve's three logs, and page 2 holds only
        // the oldest.
        out = run("seekclaim log steve 2");
        assertTrue(out.contains("[console] Claim logs of steve (page 2/2)"), out);
        assertTrue(out.contains("item1") && !out.contains("item2") && !out.contains("itemA"), out);
        // Page 3, past the last page, gives "No claim logs." Page 0 and the non-number x both fail
        // the page check, and non-op Steve is refused the log.
        out = run("seekclaim log 3", "seekclaim log 0", "seekclaim log Steve x", "@Steve join", "@Steve /seekclaim log");
        assertTrue(out.contains("[console] No claim logs."), out);
        assertEquals(2, count(out, "[console] The page must be a number of 1 or more."), out);
        assertTrue(out.contains("[Steve] You do not have permission."), out);
    }
}
