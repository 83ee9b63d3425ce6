/*
 * Knows where and how the server keeps each player's saved data: gzip NBT files named
 * <uuid>.dat in the main world's playerdata folder, holding the Inventory and EnderItems lists.
 * Servers from 1.21.5 on keep armour and offhand in an equipment compound instead of Inventory
 * slots 100-103 and -106. Edits of these files go through a temporary copy in the same folder that
 * replaces the original in one atomic move, so a crash never leaves a half-written file.
 */
package com.caldato.seekinventory.util;

import de.tr7zw.nbtapi.NBTFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;

public final class PlayerDataFiles {
    /**
     * Keys of the equipment compound in view order: helmet, chestplate, leggings, boots, offhand,
     * the same order as slots 36-40 of the offline inventory view.
     */
    public static final List<String> EQUIPMENT_KEYS = List.of("head", "chest", "legs", "feet", "offhand");

    /**
     * DataVersion of 1.21.5, the first version that writes the equipment compound.
     */
    private static final int EQUIPMENT_DATA_VERSION = 4325;

    /**
     * Set by init from the main world; null before onEnable has called init.
     */
    private static File worldFolder;

    /**
     * Lets a caller change a player data file; returning true asks for the file to be written
     * back, false leaves it untouched.
     */
    @FunctionalInterface
    public interface Editor {
        boolean edit(NBTFile nbtFile) throws Exception;
    }

    private PlayerDataFiles() {
    }

    /**
     * Player data lives in the main world, the first one the server loads.
     */
    public static void init() {
        worldFolder = Bukkit.getWorlds().get(0).getWorldFolder();
    }

    public static File folder() {
        return new File(worldFolder, "playerdata");
    }

    /**
     * The folder that servers before 1.7.6 used, with files named after players rather than UUIDs;
     * current servers no longer read it.
     */
    public static File legacyFolder() {
        return new File(worldFolder, "players");
    }

    public static int countStaleLegacyFiles() {
        File[] files = legacyFolder().listFiles((dir, name) -> name.endsWith(".dat"));
        return files == null ? 0 : files.length;
    }

    public static File file(UUID uuid) {
        return new File(folder(), uuid + ".dat");
    }

    /**
     * A file without DataVersion reads as 0, the old layout.
     */
    public static boolean usesEquipmentCompound(NBTFile nbtFile) {
        return nbtFile.getInteger("DataVersion") >= EQUIPMENT_DATA_VERSION;
    }

    /**
     * The editor works on a temporary copy beside the file; only when it returns true is the copy
     * saved and moved over the original. The copy is removed in every other case, including when
     * the editor throws.
     */
    public static void edit(File file, Editor editor) throws Exception {
        Path temp = Files.createTempFile(file.getParentFile().toPath(), file.getName(), ".tmp");
        try {
            Files.copy(file.toPath(), temp, StandardCopyOption.REPLACE_EXISTING);
            NBTFile nbtFile = new NBTFile(temp.toFile());
            if (editor.edit(nbtFile)) {
                nbtFile.save();
                Files.move(temp, file.toPath(), StandardCopyOption.ATOMIC_MOVE);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}
