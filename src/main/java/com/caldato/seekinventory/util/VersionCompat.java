/*
 * Keeps the few API differences between server versions in one place: materials renamed in the
 * 1.13 flattening, titles with timings, and the storage part of a player inventory.
 */
package com.caldato.seekinventory.util;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class VersionCompat {
    /**
     * The clock is WATCH and the totem TOTEM before 1.13; the current name is tried first.
     */
    public static final Material CLOCK = material("CLOCK", "WATCH");
    public static final Material TOTEM = material("TOTEM_OF_UNDYING", "TOTEM");

    /**
     * Slots 0-35 of a player inventory are the hotbar and the main storage; armour and offhand
     * follow them.
     */
    private static final int STORAGE_SIZE = 36;

    private VersionCompat() {
    }

    private static Material material(String... names) {
        for (String name : names) {
            Material material = Material.getMaterial(name);
            if (material != null) {
                return material;
            }
        }
        return null;
    }

    /**
     * Servers without timed titles (before 1.11) get the title and subtitle as chat lines instead.
     */
    public static void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        try {
            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        } catch (NoSuchMethodError e) {
            player.sendMessage(title);
            player.sendMessage(subtitle);
        }
    }

    /**
     * Copies the 36 storage slots (hotbar first, as slot numbers go); empty slots stay null.
     */
    public static ItemStack[] getStorageContents(PlayerInventory inventory) {
        ItemStack[] contents = new ItemStack[STORAGE_SIZE];
        for (int i = 0; i < STORAGE_SIZE; i++) {
            contents[i] = inventory.getItem(i);
        }
        return contents;
    }
}
