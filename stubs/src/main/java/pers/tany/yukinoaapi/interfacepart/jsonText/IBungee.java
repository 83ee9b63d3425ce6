/* Stand-in for YukinoaAPI's IBungee (the library is not served): only the members SeekInventory calls.
   This server has no chat components: a clickable part is shown as its text followed by the command it runs. */
package pers.tany.yukinoaapi.interfacepart.jsonText;

import org.bukkit.entity.Player;
import pers.tany.yukinoaapi.interfacepart.other.IString;

public final class IBungee {
    private IBungee() {
    }

    /**
     * Sends the message with {@code part} replaced by {@code replacement}, made clickable to run {@code command} (shown as
     * "replacement (command)"); {@code hover} is the text a client would show on hovering, which this server does not show.
     * With {@code color}, &-colour codes in the texts are translated.
     */
    public static void sendPartShowCommandMessage(Player player, String message, String part, String replacement,
                                                  String hover, String command, boolean color) {
        String text = message;
        if (part != null && !part.isEmpty() && message.contains(part)) {
            text = message.replace(part, replacement + " (" + command + ")");
        }
        player.sendMessage(color ? IString.color(text) : text);
    }
}
