/* Stand-in for CraftBukkit's CraftPlayer (no server can run here): an online player of the stand-in server, a new
   object for each join. Holds the 41-slot inventory, the 27-slot ender chest, the cursor and the open view; reads
   and writes the player data file (gzip NBT: DataVersion, Inventory, EnderItems, SelectedItemSlot,
   bukkit.lastKnownName; items in CraftItemStack.save's form plus a byte Slot: 0-35 storage, 100 boots, 101 leggings,
   102 chestplate, 103 helmet, -106 off hand; ender chest 0-26). */
package org.bukkit.craftbukkit.v1_20_R1.entity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.minecraft.world.entity.LivingEntity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R1.CraftServer;
import org.bukkit.craftbukkit.v1_20_R1.inventory.CraftInventory;
import org.bukkit.craftbukkit.v1_20_R1.inventory.CraftInventoryPlayer;
import org.bukkit.craftbukkit.v1_20_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class CraftPlayer implements Player {
    public static final int DATA_VERSION = 3465;

    private final CraftServer server;
    private final String name;
    private final UUID uuid;
    private final LivingEntity handle;
    private final CraftInventoryPlayer inventory = new CraftInventoryPlayer(this);
    private final CraftInventory enderChest = new CraftInventory(this, InventoryType.ENDER_CHEST, 27, "Ender Chest");
    private final InventoryView craftingView;
    private volatile boolean online;
    private volatile InventoryView openView;
    private InventoryView closingView;
    private ItemStack cursor;
    private CompoundBinaryTag loadedData = CompoundBinaryTag.empty();

    public CraftPlayer(CraftServer server, String name, UUID uuid, LivingEntity handle) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.handle = handle;
        this.craftingView = new InventoryView(this, new CraftInventory(this, InventoryType.CRAFTING, 5, "Crafting"),
                inventory, "Crafting");
    }

    /** The native entity (one per player for the whole server run); CuriosHandler reaches it by reflection. */
    public LivingEntity getHandle() {
        return handle;
    }

    /** Stand-in only: set by the server on join and quit. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "]", message);
    }

    @Override
    public boolean isOp() {
        return server.isOp(name);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }

    /**
     * Prints the title and subtitle on one line joined by " | " and ignores the three timing
     * arguments; CraftBukkit sends them to the client to show as a title.
     */
    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        String text = title == null ? "" : title;
        if (subtitle != null && !subtitle.isEmpty()) {
            text += " | " + subtitle;
        }
        server.print("[" + name + " title]", text);
    }

    /**
     * Does nothing here; CraftBukkit resends the contents of the open view to the player's client.
     */
    @Override
    public void updateInventory() {
    }

    /**
     * Always the server's first world, whatever the player did; CraftBukkit returns the world the
     * player's entity is in.
     */
    @Override
    public World getWorld() {
        return server.getWorlds().get(0);
    }

    /**
     * A fixed spot in the first world, so returnCursor always drops its leftovers here;
     * CraftBukkit returns the player's actual position.
     */
    @Override
    public Location getLocation() {
        return new Location(getWorld(), 0.5, 64, 0.5);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        if (!online) {
            return null;
        }
        InventoryView current = openView;
        if (current != null && current != closingView) {
            closeInventory();
        }
        String title = top instanceof CraftInventory ? ((CraftInventory) top).getTitle() : top.getType().getDefaultTitle();
        InventoryView view = new InventoryView(this, top, inventory, title);
        openView = view;
        return view;
    }

    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null || view == closingView) {
            return;
        }
        closingView = view;
        try {
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        } finally {
            closingView = null;
        }
        if (openView == view) {
            openView = null;
        }
        returnCursor();
    }

    @Override
    public InventoryView getOpenInventory() {
        InventoryView view = openView;
        return view != null ? view : craftingView;
    }

    @Override
    public synchronized ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR, 0) : cursor;
    }

    @Override
    public synchronized void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    /** Puts the cursor stack back into the inventory, dropping what does not fit. */
    private void returnCursor() {
        ItemStack held;
        synchronized (this) {
            held = cursor;
            cursor = null;
        }
        if (held != null) {
            for (ItemStack rest : inventory.addItem(held).values()) {
                getWorld().dropItemNaturally(getLocation(), rest);
            }
        }
    }

    private static int toFileSlot(int index) {
        if (index < 36) {
            return index;
        }
        return index == 40 ? -106 : 100 + (index - 36);
    }

    private static int fromFileSlot(int slot) {
        if (slot >= 0 && slot < 36) {
            return slot;
        }
        if (slot >= 100 && slot <= 103) {
            return 36 + (slot - 100);
        }
        return slot == -106 ? 40 : -1;
    }

    /** Stand-in only: loads inventory, ender chest and held slot from the data file. */
    public void loadData(File file) throws IOException {
        CompoundBinaryTag root = BinaryTagIO.unlimitedReader().read(file.toPath(), BinaryTagIO.Compression.GZIP);
        loadedData = root;
        inventory.clear();
        enderChest.clear();
        readItems(root.getList("Inventory", BinaryTagTypes.COMPOUND), true);
        readItems(root.getList("EnderItems", BinaryTagTypes.COMPOUND), false);
        int held = root.getInt("SelectedItemSlot", 0);
        inventory.setHeldItemSlot(held >= 0 && held <= 8 ? held : 0);
    }

    private void readItems(ListBinaryTag list, boolean playerInventory) {
        for (BinaryTag element : list) {
            CompoundBinaryTag tag = (CompoundBinaryTag) element;
            int slot = tag.getByte("Slot", (byte) -1);
            int index = playerInventory ? fromFileSlot(slot) : slot;
            if (index < 0 || index >= (playerInventory ? 41 : 27)) {
                server.printConsole("Skipped an item of " + name + "'s data file in unknown slot " + slot);
                continue;
            }
            try {
                (playerInventory ? inventory : enderChest).setItem(index, CraftItemStack.load(tag));
            } catch (IllegalArgumentException e) {
                server.printConsole("Skipped an item of " + name + "'s data file: " + e.getMessage());
            }
        }
    }

    /** Stand-in only: writes the data file (keeping the tags it does not manage from the file it loaded). */
    public void saveData(File file) throws IOException {
        ListBinaryTag.Builder<CompoundBinaryTag> items = ListBinaryTag.builder(BinaryTagTypes.COMPOUND);
        for (int i = 0; i < 41; i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null) {
                items.add(CraftItemStack.save(item).putByte("Slot", (byte) toFileSlot(i)));
            }
        }
        ListBinaryTag.Builder<CompoundBinaryTag> ender = ListBinaryTag.builder(BinaryTagTypes.COMPOUND);
        for (int i = 0; i < 27; i++) {
            ItemStack item = enderChest.getItem(i);
            if (item != null) {
                ender.add(CraftItemStack.save(item).putByte("Slot", (byte) i));
            }
        }
        CompoundBinaryTag root = CompoundBinaryTag.builder()
                .put(loadedData)
                .putInt("DataVersion", DATA_VERSION)
                .put("Inventory", items.build())
                .put("EnderItems", ender.build())
                .putInt("SelectedItemSlot", inventory.getHeldItemSlot())
                .put("bukkit", loadedData.getCompound("bukkit").putString("lastKnownName", name))
                .build();
        File parent = file.getParentFile();
        Files.createDirectories(parent.toPath());
        File tmp = new File(parent, file.getName() + ".tmp");
        BinaryTagIO.writer().write(root, tmp.toPath(), BinaryTagIO.Compression.GZIP);
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        loadedData = root;
    }
}
