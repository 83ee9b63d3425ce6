/* Stand-in for CraftBukkit's CraftWorld (no server can run here): the one world, "world", in <server folder>/world;
   items dropped in it are printed as `[world] dropped ...`. */
package org.bukkit.craftbukkit.v1_20_R1;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public final class CraftWorld implements World {
    private final CraftServer server;
    private final String name;
    private final File folder;

    CraftWorld(CraftServer server, String name, File folder) {
        this.server = server;
        this.name = name;
        this.folder = folder;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File getWorldFolder() {
        return folder;
    }

    @Override
    public void dropItemNaturally(Location location, ItemStack item) {
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            return;
        }
        server.print("[world]", "dropped " + CraftServer.describe(item) + " at " + location);
    }
}
