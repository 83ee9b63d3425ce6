/*
 * Shows a read-only, paged chest view of a list of item stacks, 45 per page, with a navigation row
 * along the bottom. The constructor builds a 54-slot inventory held by itself, registers one
 * shared listener, tracks itself in a static map keyed by the viewer's UUID and draws the first
 * page. The static listener cancels clicks and top-area drags on any inventory held by this class,
 * then forwards clicks to the viewer's tracked instance, which changes page and redraws. On close,
 * the tracking entry is removed only when the serials match.
 */
package com.caldato.seekinventory.gui;

import com.caldato.seekinventory.SeekInventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.realizationpart.builder.ItemBuilder;
import pers.tany.yukinoaapi.realizationpart.item.GlassPaneUtil;

public class CuriosHistoryInterface implements InventoryHolder {
    
    /**
     * Holds one entry per viewer, so a later view for the same player replaces the earlier entry.
     * Clicks are routed by the player's UUID, not by the clicked inventory's holder.
     */
    private static final Map<UUID, CuriosHistoryInterface> ACTIVE_GUIS = new ConcurrentHashMap<>();
    /**
     * Keeps registerListener from adding a second listener, which would handle every event twice.
     */
    private static boolean registered = false;
    
    public static synchronized void registerListener(Plugin plugin) {
        if (registered) return;
        Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
        registered = true;
    }
    
    /**
     * Resets both static fields, so the next registerListener call registers a new listener.
     */
    public static synchronized void cleanup() {
        ACTIVE_GUIS.clear();
        registered = false;
    }
    
    private final SeekInventory plugin;
    private final Inventory inventory;
    private final Player viewer;
    private final List<ItemStack> items;
    /**
     * An 8-character random string that identifies this instance; the close handler compares it to
     * tell views apart.
     */
    private final String serial;
    private int currentPage;
    private final int totalPages;
    
    /**
     * Items fill rows one to five (slots 0-44); the sixth row (45-53) is for navigation.
     */
    private static final int ITEMS_PER_PAGE = 45;
    
    public CuriosHistoryInterface(Player viewer, List<ItemStack> items, String targetName, SeekInventory plugin) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.items = items;
        this.serial = IRandom.createRandomString(8);
        this.currentPage = 0;
        // For example, 46 items gives ceil(46/45.0) = 2 pages. Zero items still gives 1 page,
        // which shows an empty grid with both arrows disabled.
        this.totalPages = Math.max(1, (int) Math.ceil(items.size() / (double) ITEMS_PER_PAGE));
        
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", targetName);
        String title = plugin.getLanguageManager().getMessage("gui.history-curios-title", placeholders);
        // 9 * 6 gives 54 slots. Passing this as the holder is how the listener recognises the
        // inventory through getHolder.
        this.inventory = Bukkit.createInventory(this, 9 * 6, IString.color(title));
        
        registerListener(plugin);
        // This is tracked before the first render, so the instance is already reachable by the
        // time the viewer can click.
        ACTIVE_GUIS.put(viewer.getUniqueId(), this);
        
        renderPage();
    }
    
    @Override
    public Inventory getInventory() {
        return inventory;
    }
    
    /**
     * Clears the item area first so that a short last page keeps no items left over from the page
     * before.
     */
    private void renderPage() {
        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            inventory.setItem(i, null);
        }
        
        int startIndex = currentPage * ITEMS_PER_PAGE;
        // With 100 items, page 1 covers 45 to 90 and page 2 covers 90 to 100, which lands in slots
        // 0-9.
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, items.size());
        
        for (int i = startIndex; i < endIndex; i++) {
            inventory.setItem(i - startIndex, items.get(i));
        }
        
        renderNavigationBar();
    }
    
    private void renderNavigationBar() {
        ItemStack filler = GlassPaneUtil.getGlassPane(1)
            .setDisplayName(plugin.getLanguageManager().getMessage("gui.curios-filler-name"))
            .setLore(plugin.getLanguageManager().getMessageList("gui.curios-filler-lore"))
            .getItemStack();
        // Fills the whole bottom row with the filler, then overwrites slots 45, 49 and 53 below.
        for (int i = ITEMS_PER_PAGE; i < 54; i++) {
            inventory.setItem(i, filler);
        }
        
        // Slot 45 gets the active previous button only when an earlier page exists; otherwise it
        // gets the disabled variant.
        if (currentPage > 0) {
            ItemStack prevButton = GlassPaneUtil.getGlassPane(5)
                .setDisplayName(plugin.getLanguageManager().getMessage("gui.curios-prev-page"))
                .setLore(plugin.getLanguageManager().getMessageList("gui.curios-prev-lore"))
                .getItemStack();
            inventory.setItem(45, prevButton);
        } else {
            ItemStack disabledPrev = GlassPaneUtil.getGlassPane(7)
                .setDisplayName(plugin.getLanguageManager().getMessage("gui.curios-no-prev"))
                .setLore(plugin.getLanguageManager().getMessageList("gui.curios-disabled-lore"))
                .getItemStack();
            inventory.setItem(45, disabledPrev);
        }
        
        Map<String, String> pagePlaceholders = new HashMap<>();
        pagePlaceholders.put("page", String.valueOf(currentPage + 1));
        pagePlaceholders.put("total", String.valueOf(totalPages));
        pagePlaceholders.put("count", String.valueOf(items.size()));
        
        // The display name gets its values through the placeholder map passed to getMessage. The
        // lore list is fetched without placeholders, so the {page}, {total} and {count} tokens are
        // replaced here by hand.
        List<String> pageLoreRaw = plugin.getLanguageManager().getMessageList("gui.curios-page-lore");
        List<String> pageLore = new ArrayList<>();
        for (String line : pageLoreRaw) {
            pageLore.add(line.replace("{page}", String.valueOf(currentPage + 1))
                           .replace("{total}", String.valueOf(totalPages))
                           .replace("{count}", String.valueOf(items.size())));
        }
        
        ItemStack pageInfo = new ItemBuilder(Material.PAPER)
            .setDisplayName(plugin.getLanguageManager().getMessage("gui.curios-page-info", pagePlaceholders))
            .setLore(pageLore)
            .getItemStack();
        inventory.setItem(49, pageInfo);
        
        // The last page index is totalPages - 1, so slot 53 stays disabled when there is only one
        // page.
        if (currentPage < totalPages - 1) {
            ItemStack nextButton = GlassPaneUtil.getGlassPane(5)
                .setDisplayName(plugin.getLanguageManager().getMessage("gui.curios-next-page"))
                .setLore(plugin.getLanguageManager().getMessageList("gui.curios-next-lore"))
                .getItemStack();
            inventory.setItem(53, nextButton);
        } else {
            ItemStack disabledNext = GlassPaneUtil.getGlassPane(7)
                .setDisplayName(plugin.getLanguageManager().getMessage("gui.curios-no-next"))
                .setLore(plugin.getLanguageManager().getMessageList("gui.curios-disabled-lore"))
                .getItemStack();
            inventory.setItem(53, disabledNext);
        }
    }
    
    private void handleClick(InventoryClickEvent evt) {
        // Raw slots 0-53 are this inventory; higher values belong to the player's own inventory
        // below it.
        int rawSlot = evt.getRawSlot();
        
        // The history view is read-only: no item may be moved in or out of it
        evt.setCancelled(true);
        
        // Navigation bar occupies the bottom row (slots 45-53)
        if (rawSlot >= ITEMS_PER_PAGE && rawSlot <= 53) {
            
            // Clicks on a disabled arrow, on the page info or on the filler do nothing. Clicks
            // outside the bottom row are only cancelled.
            if (rawSlot == 45 && currentPage > 0) {
                currentPage--;
                renderPage();
            } else if (rawSlot == 53 && currentPage < totalPages - 1) {
                currentPage++;
                renderPage();
            }
        }
    }
    
    public String getSerial() {
        return serial;
    }
    
    private static class GUIListener implements Listener {
        
        /**
         * Runs at LOWEST priority and cancels every click in the view, including clicks in the
         * player's own inventory. Raw slot -999, a click outside the window, returns without being
         * cancelled.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        private void onInventoryClick(InventoryClickEvent evt) {
            if (!(evt.getWhoClicked() instanceof Player)) return;
            if (evt.getRawSlot() == -999) return;
            if (!(evt.getInventory().getHolder() instanceof CuriosHistoryInterface)) return;
            
            evt.setCancelled(true);
            
            Player player = (Player) evt.getWhoClicked();
            CuriosHistoryInterface gui = ACTIVE_GUIS.get(player.getUniqueId());
            
            if (gui != null) {
                gui.handleClick(evt);
            }
        }
        
        @EventHandler(priority = EventPriority.LOWEST)
        private void onInventoryDrag(InventoryDragEvent evt) {
            // A drag that touches only the player's own inventory is allowed. If any dragged slot
            // lies in the top inventory, the whole drag is cancelled.
            if (!(evt.getInventory().getHolder() instanceof CuriosHistoryInterface)) return;
            
            int topSize = evt.getView().getTopInventory().getSize();
            for (int slot : evt.getRawSlots()) {
                if (slot < topSize) {
                    evt.setCancelled(true);
                    return;
                }
            }
        }
        
        @EventHandler
        private void onInventoryClose(InventoryCloseEvent evt) {
            if (!(evt.getInventory().getHolder() instanceof CuriosHistoryInterface)) return;
            if (!(evt.getPlayer() instanceof Player)) return;
            
            Player player = (Player) evt.getPlayer();
            UUID uuid = player.getUniqueId();
            
            CuriosHistoryInterface gui = ACTIVE_GUIS.get(uuid);
            if (gui != null) {
                CuriosHistoryInterface holder = (CuriosHistoryInterface) evt.getInventory().getHolder();
                // Only drop the entry if the closed inventory is the one currently tracked for this player
                if (holder.getSerial().equals(gui.getSerial())) {
                    ACTIVE_GUIS.remove(uuid);
                }
            }
        }
    }
}
