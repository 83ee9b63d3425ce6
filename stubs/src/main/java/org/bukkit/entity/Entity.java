/* Stand-in for the Bukkit API's Entity (no server can run here): what the YukinoaAPI stand-in schedules tasks on, and
   whose world and location the plug-in reads. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    World getWorld();

    Location getLocation();
}
