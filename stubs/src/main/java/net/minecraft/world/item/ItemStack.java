/* Stand-in for Minecraft's native ItemStack (no server can run here): what CraftItemStack.asNMSCopy returns and the
   Curios stand-in stores; it holds a copy of a Bukkit ItemStack, or nothing (EMPTY). */
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final org.bukkit.inventory.ItemStack bukkit;

    /** Keeps a copy; null, AIR or an amount of 0 or less make an empty stack. */
    public ItemStack(org.bukkit.inventory.ItemStack bukkit) {
        this.bukkit = bukkit == null || bukkit.getType().isAir() || bukkit.getAmount() <= 0 ? null : bukkit.clone();
    }

    public boolean isEmpty() {
        return bukkit == null;
    }


    /** Stand-in only: a copy of the held Bukkit stack, or null when empty. */
    public org.bukkit.inventory.ItemStack bukkitCopy() {
        return bukkit == null ? null : bukkit.clone();
    }

    @Override
    public String toString() {
        return bukkit == null ? "EMPTY" : bukkit.toString();
    }
}
