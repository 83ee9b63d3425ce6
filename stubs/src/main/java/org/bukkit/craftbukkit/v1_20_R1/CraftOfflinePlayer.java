/* Stand-in for CraftBukkit's CraftOfflinePlayer (no server can run here): a player who is not online, known by the
   UUID of their data file and their last known name. */
package org.bukkit.craftbukkit.v1_20_R1;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class CraftOfflinePlayer implements OfflinePlayer {
    private final CraftServer server;
    private final UUID uuid;
    private final String name;

    CraftOfflinePlayer(CraftServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public String getName() {
        Player online = getPlayer();
        return online != null ? online.getName() : name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    private Player getPlayer() {
        return server.getPlayer(uuid);
    }
}
