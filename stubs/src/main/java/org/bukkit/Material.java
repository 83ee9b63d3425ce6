/* Stand-in for the Bukkit API's Material (no server can run here): the item kinds the plug-in, the other stand-ins,
   the example and the tests name, each with its stack size. */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(64), STONE(64), DIRT(64), COBBLESTONE(64), OAK_LOG(64), STICK(64), COAL(64),
    DIAMOND(64), GOLD_INGOT(64), IRON_INGOT(64), EMERALD(64), NETHER_STAR(64),
    APPLE(64), BREAD(64), GOLDEN_APPLE(64), ENDER_PEARL(16),
    DIAMOND_SWORD(1), IRON_SWORD(1), BOW(1), ARROW(64),
    DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), DIAMOND_LEGGINGS(1), DIAMOND_BOOTS(1), ELYTRA(1),
    SHIELD(1), TOTEM_OF_UNDYING(1),
    CLOCK(64), BARRIER(64), BOOK(64), PAPER(64), CHEST(64), ENDER_CHEST(64),
    WHITE_STAINED_GLASS_PANE(64), ORANGE_STAINED_GLASS_PANE(64), MAGENTA_STAINED_GLASS_PANE(64),
    LIGHT_BLUE_STAINED_GLASS_PANE(64), YELLOW_STAINED_GLASS_PANE(64), LIME_STAINED_GLASS_PANE(64),
    PINK_STAINED_GLASS_PANE(64), GRAY_STAINED_GLASS_PANE(64), LIGHT_GRAY_STAINED_GLASS_PANE(64),
    CYAN_STAINED_GLASS_PANE(64), PURPLE_STAINED_GLASS_PANE(64), BLUE_STAINED_GLASS_PANE(64),
    BROWN_STAINED_GLASS_PANE(64), GREEN_STAINED_GLASS_PANE(64), RED_STAINED_GLASS_PANE(64),
    BLACK_STAINED_GLASS_PANE(64);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** The exact constant name, or null. */
    public static Material getMaterial(String name) {
        if (name == null) {
            return null;
        }
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Forgiving lookup: "diamond", "minecraft:diamond", "Diamond Sword" all match; null when nothing does. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim();
        if (key.toLowerCase(Locale.ROOT).startsWith("minecraft:")) {
            key = key.substring("minecraft:".length());
        }
        key = key.toUpperCase(Locale.ROOT).replaceAll("[\\s-]+", "_");
        return getMaterial(key);
    }
}
