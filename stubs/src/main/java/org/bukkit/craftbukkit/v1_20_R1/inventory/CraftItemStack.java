/* Stand-in for CraftBukkit's CraftItemStack (no server can run here): conversion between Bukkit and native stacks
   (CuriosHandler reaches asBukkitCopy/asNMSCopy by reflection), and THE item NBT form used by the player data files,
   the NBT-API stand-in and the serializer stand-in:
   {id:"minecraft:<material>", Count:<byte>, tag:{display:{Name:"<name>", Lore:["<line>", ...]}}} (tag only with meta). */
package org.bukkit.craftbukkit.v1_20_R1.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class CraftItemStack {
    private CraftItemStack() {
    }

    /** A Bukkit copy of a native stack; an AIR stack for an empty one. */
    public static ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack original) {
        ItemStack copy = original == null ? null : original.bukkitCopy();
        return copy == null ? new ItemStack(Material.AIR, 0) : copy;
    }

    /** A native copy of a Bukkit stack; EMPTY for null or AIR. */
    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack original) {
        net.minecraft.world.item.ItemStack copy = new net.minecraft.world.item.ItemStack(original);
        return copy.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : copy;
    }

    /** The item's NBT form (null or AIR give {id:"minecraft:air", Count:0b}). */
    public static CompoundBinaryTag save(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return CompoundBinaryTag.builder().putString("id", "minecraft:air").putByte("Count", (byte) 0).build();
        }
        CompoundBinaryTag.Builder builder = CompoundBinaryTag.builder()
                .putString("id", "minecraft:" + item.getType().name().toLowerCase(Locale.ROOT))
                .putByte("Count", (byte) item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            CompoundBinaryTag.Builder display = CompoundBinaryTag.builder();
            if (meta.hasDisplayName()) {
                display.putString("Name", meta.getDisplayName());
            }
            if (meta.hasLore()) {
                List<BinaryTag> lore = new ArrayList<>();
                for (String line : meta.getLore()) {
                    lore.add(StringBinaryTag.stringBinaryTag(line));
                }
                display.put("Lore", ListBinaryTag.listBinaryTag(BinaryTagTypes.STRING, lore));
            }
            builder.put("tag", CompoundBinaryTag.builder().put("display", display.build()).build());
        }
        return builder.build();
    }

    /** The inverse of save; an unknown id throws IllegalArgumentException. */
    public static ItemStack load(CompoundBinaryTag tag) {
        String id = tag.getString("id", "");
        Material material = Material.matchMaterial(id);
        if (material == null) {
            throw new IllegalArgumentException("Unknown item id: '" + id + "'");
        }
        ItemStack item = new ItemStack(material, tag.getByte("Count", (byte) 1));
        CompoundBinaryTag display = tag.getCompound("tag").getCompound("display");
        if (display.size() > 0 && !material.isAir()) {
            ItemMeta meta = item.getItemMeta();
            if (display.get("Name") != null) {
                meta.setDisplayName(display.getString("Name"));
            }
            ListBinaryTag loreTag = display.getList("Lore", BinaryTagTypes.STRING);
            if (loreTag.size() > 0) {
                List<String> lore = new ArrayList<>();
                for (int i = 0; i < loreTag.size(); i++) {
                    lore.add(loreTag.getString(i));
                }
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}
