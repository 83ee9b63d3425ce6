/* Stand-in for NBT-API's NBTFile (the library is not served): only the members SeekInventory calls.
   A gzip NBT file (such as a player data file) read into a mutable compound and written back on save. */
package de.tr7zw.nbtapi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.kyori.adventure.nbt.BinaryTagIO;

public class NBTFile extends NBTCompound {
    private final File file;

    /** Reads the file; a missing file gives an empty compound. */
    public NBTFile(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            readFrom(BinaryTagIO.unlimitedReader().read(file.toPath(), BinaryTagIO.Compression.GZIP));
        }
    }

    /** Writes the compound to the file (gzip), through a temporary file so a failed write leaves the old one. */
    public void save() throws IOException {
        Path target = file.toPath().toAbsolutePath();
        Files.createDirectories(target.getParent());
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        BinaryTagIO.writer().write(toTag(), temp, BinaryTagIO.Compression.GZIP);
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
