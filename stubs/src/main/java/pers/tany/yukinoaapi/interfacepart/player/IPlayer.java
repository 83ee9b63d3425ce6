/* Stand-in for YukinoaAPI's IPlayer (the library is not served): only the members SeekInventory calls. */
package pers.tany.yukinoaapi.interfacepart.player;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public final class IPlayer {
    private IPlayer() {
    }

    /** Whether a player of exactly that name is online. */
    public static boolean hasOnlinePlayer(String name) {
        return Bukkit.getPlayerExact(name) != null;
    }

    /** Whether a player of that name (any case) has played on this server, online now or not. */
    public static boolean hasOfflinePlayer(String name) {
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            if (name.equalsIgnoreCase(player.getName())) return true;
        }
        return false;
    }

    /** Every player who has played on this server (online ones too). */
    public static OfflinePlayer[] getOfflinePlayers() {
        return Bukkit.getOfflinePlayers();
    }
}
