/*
 * Exercises the live, offline, ender chest and curios views opened by /inv and /seekinventory.
 * Clicks and drags in a view go straight back to an online player; for an offline player they are
 * applied when he joins or when the server stops. When a target quits, every viewer is moved to
 * the offline view. The tests also cover helmet-first armour order, locked slots 41 to 44, edit
 * rights and data files that keep armour in an equipment compound.
 */
package com.caldato.seekinventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.tr7zw.nbtapi.NBTCompound;
import de.tr7zw.nbtapi.NBTFile;
import de.tr7zw.nbtapi.NBTItem;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ViewTest extends ServerTest {
    @Test
    void liveViewWritesEditsBackAndTurnsOfflineWhenTheTargetQuits() throws Exception {
        start();
        run("@Alex join op", "@Steve join", "@Steve give 0 DIAMOND 5");
        has(run("@Alex /inv Steve", "@Alex look"), "Inventory: Steve (45 slots)", "0: DIAMOND x5");
        // Picking up slot 0 and placing it in 8 moves the stack within Steve's own inventory.
        run("@Alex click 0", "@Alex click 8", "@Alex close");
        assertEquals("8=DIAMOND x5", inv("Steve"));
        // The check runs before close, so edits reach the player while the view is still open.
        run("@Alex /seekinventory inv Steve", "@Alex click 8", "@Alex click 2");
        assertEquals("2=DIAMOND x5", inv("Steve"));
        // The click picks the 5 diamonds back up, and dragging over two slots puts 2 in each and
        // keeps 1 on the cursor. The check runs after 10 ticks.
        run("@Alex click 2", "@Alex drag 3 4", "wait 10");
        assertEquals("3=DIAMOND x2 4=DIAMOND x2", inv("Steve"));
        // Both open viewers are told and switched to the offline view, which still shows the
        // diamonds left at slot 3.
        has(run("@Bob join op", "@Bob /inv Steve", "@Steve quit", "@Alex look"),
                "[Alex] Steve went offline, opening the saved inventory.",
                "[Bob] Steve went offline, opening the saved inventory.", "Offline Inv: Steve (45 slots)", "3: DIAMOND x2");
    }

    @Test
    void endShowsOwnOnlineAndOfflineEnderChests() throws Exception {
        start();
        run("@Bob join", "@Bob ender 1 GOLD_INGOT 4", "@Bob quit", "@Alex join op", "@Alex ender 0 STONE 1",
                "@Steve join", "@Steve ender 3 EMERALD 2");
        has(run("@Alex /seekinventory end", "@Alex look", "@Alex close"), "Ender Chest: Alex (27 slots)", "0: STONE x1");
        has(run("@Alex /seekinventory end Steve", "@Alex look", "@Alex click 3", "@Alex click 4", "@Alex close"),
                "Ender Chest: Steve (27 slots)", "3: EMERALD x2");
        assertEquals("4=EMERALD x2", ender("Steve"));
        run("@Alex /seekinventory end Steve", "@Alex click 4", "@Alex drag 5 6", "wait 10");
        assertEquals("5=EMERALD x1 6=EMERALD x1", ender("Steve"));
        has(run("@Eve join op", "@Eve /seekinventory end Steve", "@Steve quit"),
                "[Alex] Steve went offline, opening the saved ender chest.",
                "[Eve] Steve went offline, opening the saved ender chest.");
        // Bob is offline, so the offline ender chest view opens with the gold he had.
        has(run("@Alex /seekinventory end Bob", "@Alex look"), "Offline End: Bob (27 slots)", "1: GOLD_INGOT x4");
    }

    @Test
    void offlineEditsReachThePlayerWhenHeJoins() throws Exception {
        start();
        run("@Steve join", "@Steve give 39 DIAMOND_HELMET 1", "@Steve ender 3 EMERALD 2", "@Steve quit", "@Alex join op");
        has(run("@Alex /seekinventory inv Steve", "@Alex look"), "Offline Inv: Steve (45 slots)", "36: DIAMOND_HELMET x1");
        // View slot 36 holds the helmet from slot 39, and view slot 37 maps to inventory slot 38,
        // so the helmet ends at 38 in the assert below.
        run("@Alex click 36", "@Alex click 37", "@Alex close",
                "@Alex /seekinventory end Steve", "@Alex click 3", "@Alex click 8", "@Alex close");
        // Both offline edits wait until Steve joins and are then applied and reported.
        has(run("@Steve join"), "Offline inventory changes applied to Steve.", "Offline ender chest changes applied to Steve.");
        assertEquals("38=DIAMOND_HELMET x1", inv("Steve"));
        assertEquals("8=EMERALD x2", ender("Steve"));
    }

    @Test
    void curiosViewWritesEditsBack() throws Exception {
        start();
        run("@Alex join op", "@Cleo join", "@Cleo curio ring 1 EMERALD");
        has(run("@Alex /seekinventory curios Cleo", "@Alex look"), "Curios: Cleo (54 slots)", "1: EMERALD x1");
        // Moving the emerald from view slot 1 to 0 moves it from ring slot 1 to ring slot 0.
        String out = run("@Alex click 1", "@Alex click 0", "@Cleo items");
        has(out, "[Cleo items] curios ring 0: EMERALD x1");
        assertFalse(out.contains("curios ring 1"), out);
    }

    @Test
    void liveViewShowsTheHelmetFirstAndLocksSlots41To44() throws Exception {
        start();
        run("@Alex join op", "@Steve join", "@Steve give 36 DIAMOND_BOOTS 1", "@Steve give 37 DIAMOND_LEGGINGS 1",
                "@Steve give 38 DIAMOND_CHESTPLATE 1", "@Steve give 39 DIAMOND_HELMET 1", "@Steve give 40 SHIELD 1");
        // The armour slots are reversed, with the helmet at 36 and the boots at 39. The off hand
        // stays at 40, and slots 41 to 44 hold orange panes.
        has(run("@Alex /inv Steve", "@Alex look"), "36: DIAMOND_HELMET", "37: DIAMOND_CHESTPLATE", "38: DIAMOND_LEGGINGS",
                "39: DIAMOND_BOOTS", "40: SHIELD", "41: ORANGE_STAINED_GLASS_PANE", "44: ORANGE_STAINED_GLASS_PANE");
        run("@Alex click 36", "@Alex click 0");
        assertEquals("0=DIAMOND_HELMET x1 36=DIAMOND_BOOTS x1 37=DIAMOND_LEGGINGS x1 38=DIAMOND_CHESTPLATE x1 40=SHIELD x1",
                inv("Steve"));
        String out = run("@Alex click 41", "@Alex look");
        has(out, "[Alex] This slot cannot be used.", "41: ORANGE_STAINED_GLASS_PANE");
        assertFalse(out.contains("cursor"), out);
    }

    @Test
    void viewersWithoutSiEditChangeNothing() throws Exception {
        start();
        run("@Bob join", "@Bob give 0 DIAMOND 1", "@Bob ender 0 DIAMOND 1", "@Bob quit", "@Nia join",
                "@Nia give 0 EMERALD 1", "@Nia ender 0 EMERALD 1", "@Nia curio ring 0 EMERALD", "@Eve join",
                "@Eve perm si.open");
        // Eve holds only si.open, so each of the five views refuses her click once and nothing
        // moves. Nia's and Bob's items stay put, and Bob's join applies no change.
        String out = run("@Eve /inv Nia", "@Eve click 0", "@Eve close", "@Eve /seekinventory end Nia",
                "@Eve click 0", "@Eve close", "@Eve /seekinventory curios Nia", "@Eve click 0", "@Eve close",
                "@Eve /inv Bob", "@Eve click 0", "@Eve close", "@Eve /seekinventory end Bob", "@Eve click 0",
                "@Eve close", "@Nia items", "@Bob join");
        assertEquals(5, count(out, "[Eve] You do not have permission to edit."));
        has(out, "[Nia items] curios ring 0: EMERALD x1");
        assertFalse(out.contains("changes applied"), out);
        assertEquals("", inv("Eve"));
        assertEquals("0=EMERALD x1|0=EMERALD x1", inv("Nia") + "|" + ender("Nia"));
        assertEquals("0=DIAMOND x1|0=DIAMOND x1", inv("Bob") + "|" + ender("Bob"));
    }

    @Test
    void commandsCheckRightsAndTargets() throws Exception {
        start();
        run("@Alex join op", "@Steve join");
        // Steve is not an op, so all nine commands are refused.
        String out = run("@Steve /inv Alex", "@Steve /seekinventory inv Alex", "@Steve /seekinventory end Alex",
                "@Steve /seekinventory curios Alex", "@Steve /seekinventory check", "@Steve /seekinventory checkid",
                "@Steve /seekinventory save", "@Steve /seekinventory timeinv Alex", "@Steve /seekinventory openinv Alex 0");
        assertEquals(9, count(out, "[Steve] You do not have permission."));
        // A line without @name runs as the console, which cannot use player commands.
        has(run("@Alex /inv Alex", "@Alex /seekinventory inv Nobody", "@Alex /seekinventory curios Nobody",
                "@Alex /seekinventory check", "seekinventory inv Steve"),
                "[Alex] You cannot open your own inventory.", "[Alex] Player Nobody not found.",
                "[Alex] Hold an item in your hand first.", "[console] Only players can use this command.");
    }

    @Test
    void newerDataFilesKeepArmourInTheEquipmentCompound() throws Exception {
        // The data file is written before the server starts, with DataVersion 4325 and with the
        // helmet and shield under equipment head and offhand rather than in the Inventory list.
        NBTFile file = dataFile("Zed");
        file.setInteger("DataVersion", 4325);
        file.getCompoundList("Inventory").addCompound(NBTItem.convertItemtoNBT(new ItemStack(Material.DIAMOND, 2)))
                .setByte("Slot", (byte) 0);
        NBTCompound equipment = file.addCompound("equipment");
        equipment.addCompound("head").mergeCompound(NBTItem.convertItemtoNBT(new ItemStack(Material.DIAMOND_HELMET)));
        equipment.addCompound("offhand").mergeCompound(NBTItem.convertItemtoNBT(new ItemStack(Material.SHIELD)));
        file.addCompound("bukkit").setString("lastKnownName", "Zed");
        file.save();
        start();
        has(run("@Alex join op", "@Alex /inv Zed", "@Alex look"), "0: DIAMOND x2", "36: DIAMOND_HELMET x1", "40: SHIELD x1");
        // With a shield in hand, check reports Zed, who is offline, as holding one.
        has(run("@Alex click 36", "@Alex click 1", "@Alex close", "@Alex give 0 SHIELD 1", "@Alex /seekinventory check"),
                "[Alex] Found in the inventory of Zed (offline).");
        run("stop");
        file = dataFile("Zed");
        // After stop writes the edit, the helmet moved to slot 1 has left the equipment compound
        // and joined the Inventory list, so only offhand remains.
        assertEquals("[offhand]", file.getCompound("equipment").getKeys().toString());
        assertEquals("0=DIAMOND x2 1=DIAMOND_HELMET x1", fileList("Zed", "Inventory"));
    }
}
