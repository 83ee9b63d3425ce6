/* Stand-in for CraftBukkit's item meta (no server can run here): the one ItemMeta implementation, display name and lore. */
package org.bukkit.craftbukkit.v1_20_R1.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.meta.ItemMeta;

public final class CraftItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return hasLore() ? new ArrayList<>(lore) : null;
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    public boolean isEmpty() {
        return !hasDisplayName() && !hasLore();
    }

    @Override
    public CraftItemMeta clone() {
        CraftItemMeta copy = new CraftItemMeta();
        copy.displayName = displayName;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        return copy;
    }

    /**
     * Compares only name and lore, the two things this meta holds; CraftBukkit's item meta also
     * keeps and compares enchantments, flags and other data.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CraftItemMeta)) {
            return false;
        }
        CraftItemMeta other = (CraftItemMeta) obj;
        return Objects.equals(displayName, other.displayName) && Objects.equals(getLore(), other.getLore());
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, getLore());
    }
}
