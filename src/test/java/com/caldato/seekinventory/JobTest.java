package com.caldato.seekinventory;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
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
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;

/**
 * Helpers of the job tests: data.db, snapshots, inventories and player data files as short strings. A player who gets
 * Curios items has a name no other test uses, since the Curios stand-in keeps slots by UUID for the whole JVM.
 */
abstract class JobTest extends ServerTest {
    static void has(String out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), "missing <" + line + "> in:\n" + out);
        }
    }

    static int count(String out, String line) {
        return out.split(Pattern.quote(line), -1).length - 1;
    }

    private Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "plugins/SeekInventory/data.db"));
    }

    /** First value of the query, read again for up to 5 s while below min (the writer is its own thread). */
    long query(long min, String sql) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            long n;
            try (Connection c = db(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
                n = r.next() ? r.getLong(1) : 0;
            }
            if (n >= min || System.currentTimeMillis() > end) {
                return n;
            }
            Thread.sleep(20);
        }
    }

    void update(String sql) throws Exception {
        try (Connection c = db(); Statement s = c.createStatement()) {
            s.executeUpdate(sql);
        }
    }

    /** The newest snapshot of the player and type, as slots(). */
    String snapshot(String player, String type) throws Exception {
        String where = " FROM inventory_snapshots WHERE player_name='" + player + "' AND snapshot_type='" + type + "'";
        query(1, "SELECT COUNT(*)" + where);
        try (Connection c = db(); Statement s = c.createStatement();
             ResultSet r = s.executeQuery("SELECT snapshot_data" + where + " ORDER BY id DESC LIMIT 1")) {
            Inventory inv = Bukkit.createInventory(null, 54);
            ISerializer.deserializerInventory(inv, r.getString(1));
            return slots(inv);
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
