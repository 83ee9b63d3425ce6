/* Stand-in for YukinoaAPI's ItemBuilder (the library is not served): only the members SeekInventory calls. */
package pers.tany.yukinoaapi.realizationpart.builder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import pers.tany.yukinoaapi.interfacepart.other.IString;

public class ItemBuilder {
    private final ItemStack item;

    public ItemBuilder(Material material) {
        this.item = new ItemStack(material);
    }

    /** Sets the display name (&-colour codes translated). */
    public ItemBuilder setDisplayName(String name) {
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(IString.color(name));
        item.setItemMeta(meta);
        return this;
    }

    /** Sets the lore lines (&-colour codes translated). */
    public ItemBuilder setLore(List<String> lore) {
        List<String> lines = new ArrayList<>();
        for (String line : lore) lines.add(IString.color(line));
        ItemMeta meta = item.getItemMeta();
        meta.setLore(lines);
        item.setItemMeta(meta);
        return this;
    }

    /** A copy of the item built so far. */
    public ItemStack getItemStack() {
        return item.clone();
    }
}
