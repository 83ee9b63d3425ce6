/* Stand-in for the Bukkit API's ItemMeta (no server can run here): an item's display name and lore.
   Implemented by the stand-in server's CraftItemMeta. */
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);
}
