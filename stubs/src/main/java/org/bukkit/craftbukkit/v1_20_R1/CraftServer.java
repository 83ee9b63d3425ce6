/* Stand-in for CraftBukkit's CraftServer (no Minecraft server can run here): the stand-in server itself, driven by
   lines (see the README). It loads the plug-ins of <server folder>/plugins/*.jar and those whose plugin.yml
   is on the class path, enables them, ticks 20 times a second on its own main thread (async tasks on a pool), and
   runs lines from standard input until `stop` or the end of input.

   Output: to a player `[Name] text`, to the console `[console] text` (plug-in loggers `[console] [Plugin] text`),
   broadcasts `[broadcast] text`, titles `[Name title] title | subtitle`, completions `[Name tab] a, b`, views
   `[Name look] ...`, items `[Name items] ...`, drops `[world] dropped ...`, bad lines `[error] ...`. Each line run is
   echoed as `> line` (comments as they are). § colour codes are stripped.

   Determinism: before a line runs, and before each tick that follows it, the server waits (10 s at most) until no
   async task is queued or running and no other thread of the server's thread group (the pool, threads the plug-ins
   started) is runnable. After a line it ticks at least once and goes on ticking while a one-shot task is due within
   the next 20 ticks (100 ticks at most); repeating tasks do not hold it. `wait N` runs N ticks back to back (no
   sleeping), then settles the same way. So a line's follow-up work is done before the next line runs.

   API for tests (one server at a time per JVM):
     static CraftServer start(File folder, PrintStream out)  loads and enables the plug-ins; returns once ticking
     void run(String line)                                    runs one line as stdin would; returns when it is done
     void stop()                                              disables plug-ins, saves online players, stops threads
                                                              and resets Bukkit's server so another can start */
package org.bukkit.craftbukkit.v1_20_R1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.minecraft.world.entity.LivingEntity;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R1.inventory.CraftInventory;
import org.bukkit.craftbukkit.v1_20_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CraftServer implements Server {
    private static final long TICK_NANOS = 50_000_000L;
    private static final long SETTLE_WINDOW = 20;
    private static final int SETTLE_MAX_TICKS = 100;
    private static final long IDLE_TIMEOUT_NANOS = 10_000_000_000L;
    private static final long IDLE_STABLE_NANOS = 2_000_000L;
    /** Plug-ins the server carries itself (the YukinoaAPI stand-in is part of the server jar). */
    private static final Set<String> PROVIDED = Set.of("yukinoaapi");

    private final File folder;
    private final PrintStream out;
    private final ThreadGroup group = new ThreadGroup("stand-in server");
    private final CraftScheduler scheduler;
    private final CraftPluginManager pluginManager = new CraftPluginManager(this);
    private final CraftWorld world;
    private final ConsoleCommandSender console = new Console();
    private final Logger logger = consoleLogger(null);
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<CraftPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, LivingEntity> handles = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<String>> granted = new ConcurrentHashMap<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private volatile boolean running = true;
    private volatile Thread mainThread;
    private long currentTick;

    private CraftServer(File folder, PrintStream out) {
        this.folder = folder.getAbsoluteFile();
        this.out = out;
        this.scheduler = new CraftScheduler(this, group);
        this.world = new CraftWorld(this, "world", new File(this.folder, "world"));
    }

    // ------------------------------------------------------------------ test-facing API and main

    /** Starts a server on the folder, printing to out; returns once the plug-ins are enabled and it ticks. */
    public static CraftServer start(File folder, PrintStream out) {
        CraftServer server = new CraftServer(folder, out);
        Bukkit.setServer(server);
        CountDownLatch started = new CountDownLatch(1);
        Thread main = new Thread(server.group, () -> server.mainLoop(started), "Server thread");
        server.mainThread = main;
        main.start();
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return server;
    }

    /** Runs one line as stdin would and returns when it is done (`stop` stops the server). */
    public void run(String line) {
        if (line != null && line.trim().equals("stop")) {
            print(">", "stop");
            stop();
            return;
        }
        if (Thread.currentThread() == mainThread) {
            runLine(line);
            return;
        }
        if (!running) {
            throw new IllegalStateException("The server is stopped");
        }
        FutureTask<Void> job = new FutureTask<>(() -> runLine(line), null);
        jobs.add(job);
        await(job);
    }

    /** Disables the plug-ins, saves the online players' data files, stops the threads and resets Bukkit's server. */
    public void stop() {
        Thread main = mainThread;
        if (main == null) {
            return;
        }
        if (running) {
            FutureTask<Void> job = new FutureTask<>(this::shutdownOnMain, null);
            jobs.add(job);
            await(job);
        }
        try {
            main.join(10_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mainThread = null;
        scheduler.shutdown();
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // nothing more to free
            }
        }
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
    }

    /** `java -jar <server jar> <server folder>`: runs the lines of standard input, then stops. */
    public static void main(String[] args) throws IOException {
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        CraftServer server = start(new File(args.length > 0 ? args[0] : "."), stdout);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            server.run(line);
        }
        server.stop();
        stdout.flush();
        System.exit(0);
    }

    private static void await(FutureTask<Void> job) {
        try {
            job.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException("Line failed", e.getCause());
        }
    }

    // ------------------------------------------------------------------ main thread

    private void mainLoop(CountDownLatch started) {
        try {
            loadPlugins();
            for (JavaPlugin plugin : pluginManager.loaded()) {
                pluginManager.enablePlugin(plugin);
            }
            print("[console]", "Done! The stand-in server ticks; " + pluginManager.loaded().size() + " plug-in(s) loaded.");
        } catch (Throwable t) {
            printError("Server start failed", t);
        } finally {
            started.countDown();
        }
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            Runnable job;
            try {
                long wait = next - System.nanoTime();
                job = wait > 0 ? jobs.poll(wait, TimeUnit.NANOSECONDS) : jobs.poll();
            } catch (InterruptedException e) {
                break;
            }
            if (job != null) {
                job.run();
                next = System.nanoTime() + TICK_NANOS;
            } else if (System.nanoTime() >= next) {
                tick();
                next += TICK_NANOS;
                if (System.nanoTime() - next > 1_000_000_000L) {
                    next = System.nanoTime() + TICK_NANOS;
                }
            }
        }
        Runnable left;
        while ((left = jobs.poll()) != null) {
            left.run();
        }
    }

    private void tick() {
        currentTick++;
        scheduler.heartbeat(currentTick);
    }

    private void shutdownOnMain() {
        waitIdle(true);
        List<JavaPlugin> loaded = pluginManager.loaded();
        Collections.reverse(loaded);
        for (JavaPlugin plugin : loaded) {
            pluginManager.disablePlugin(plugin);
        }
        for (CraftPlayer player : online) {
            savePlayer(player);
            player.setOnline(false);
        }
        online.clear();
        running = false;
        print("[console]", "Stopped.");
    }

    /** Waits until no async task is pending and no other thread of the server's group is runnable. */
    private void waitIdle(boolean stable) {
        long start = System.nanoTime();
        long idleSince = -1;
        while (true) {
            long now = System.nanoTime();
            if (!scheduler.asyncBusy() && groupIdle()) {
                if (!stable) {
                    return;
                }
                if (idleSince < 0) {
                    idleSince = now;
                } else if (now - idleSince >= IDLE_STABLE_NANOS) {
                    return;
                }
            } else {
                idleSince = -1;
            }
            if (now - start > IDLE_TIMEOUT_NANOS) {
                print("[console]", "(background work still running after 10 s; going on)");
                return;
            }
            LockSupport.parkNanos(100_000L);
        }
    }

    private boolean groupIdle() {
        Thread[] threads = new Thread[group.activeCount() + 16];
        int count = group.enumerate(threads, true);
        Thread self = Thread.currentThread();
        for (int i = 0; i < count; i++) {
            Thread t = threads[i];
            if (t == self || t == mainThread) {
                continue;
            }
            Thread.State state = t.getState();
            if (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED) {
                return false;
            }
        }
        return true;
    }

    /** Ticks at least minTicks, then while a one-shot task is due within SETTLE_WINDOW ticks. */
    private void settle(int minTicks) {
        for (int ticks = 0; ; ticks++) {
            waitIdle(true);
            if (ticks >= minTicks && !scheduler.oneShotDueWithin(SETTLE_WINDOW)) {
                return;
            }
            if (ticks >= SETTLE_MAX_TICKS) {
                return;
            }
            tick();
        }
    }

    // ------------------------------------------------------------------ lines

    private void runLine(String raw) {
        if (raw == null) {
            return;
        }
        String line = raw.replace("\r", "").replaceFirst("^\\s+", "");
        if (line.isBlank()) {
            return;
        }
        if (line.startsWith("#")) {
            print("", line);
            return;
        }
        print(">", line);
        waitIdle(true);
        try {
            if (line.startsWith("@")) {
                playerLine(line.substring(1));
            } else if (line.trim().matches("wait\\s+-?\\d+")) {
                long ticks = Long.parseLong(line.trim().substring(4).trim());
                for (long i = 0; i < ticks; i++) {
                    waitIdle(false);
                    tick();
                }
                settle(0);
                return;
            } else {
                dispatchCommand(console, line.trim());
            }
        } catch (LineException e) {
            print("[error]", e.getMessage());
        } catch (Throwable t) {
            printError("The line failed: " + line, t);
        }
        settle(1);
    }

    private static final class LineException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        LineException(String message) {
            super(message);
        }
    }

    private void playerLine(String rest) {
        String[] head = rest.split("\\s+", 2);
        String name = head[0];
        String body = head.length > 1 ? head[1] : "";
        if (name.isEmpty() || body.isBlank()) {
            throw new LineException("Malformed line: @" + rest);
        }
        String[] words = body.trim().split("\\s+");
        String verb = words[0];
        if (verb.equals("join")) {
            join(name, words.length > 1 && words[1].equalsIgnoreCase("op"));
            return;
        }
        CraftPlayer player = (CraftPlayer) getPlayerExact(name);
        if (player == null) {
            throw new LineException(name + " is not online");
        }
        if (verb.startsWith("/")) {
            dispatchCommand(player, body.trim());
            return;
        }
        switch (verb) {
            case "quit":
                quit(player);
                break;
            case "perm":
                need(words, 2, "@Name perm <permission>");
                granted.computeIfAbsent(player.getName().toLowerCase(Locale.ROOT), k -> ConcurrentHashMap.newKeySet()).add(words[1]);
                break;
            case "give":
            case "ender": {
                need(words, 4, "@Name " + verb + " <slot> <MATERIAL> <amount> [display name]");
                Inventory target = verb.equals("give") ? player.getInventory() : player.getEnderChest();
                int slot = number(words[1], 0, target.getSize() - 1);
                String display = words.length > 4 ? body.trim().split("\\s+", 5)[4] : null;
                target.setItem(slot, item(words[2], number(words[3], 0, 127), display));
                break;
            }
            case "curio": {
                need(words, 4, "@Name curio <type> <index> <MATERIAL> [amount]");
                int amount = words.length > 4 ? number(words[4], 0, 127) : 1;
                CuriosApi.setStack(player.getHandle(), words[1], number(words[2], 0, 1000),
                        CraftItemStack.asNMSCopy(item(words[3], amount, null)));
                break;
            }
            case "hold":
                need(words, 2, "@Name hold <0-8>");
                player.getInventory().setHeldItemSlot(number(words[1], 0, 8));
                break;
            case "tab": {
                String partial = body.replaceFirst("^\\s*tab\\s", "");
                List<String> completions = tabComplete(player, partial);
                print("[" + player.getName() + " tab]", completions.isEmpty() ? "(none)" : String.join(", ", completions));
                break;
            }
            case "click":
                need(words, 2, "@Name click <raw slot> [ClickType]");
                click(player, words);
                break;
            case "drag":
                need(words, 2, "@Name drag <raw slot> <raw slot>...");
                drag(player, Arrays.copyOfRange(words, 1, words.length));
                break;
            case "close":
                player.closeInventory();
                break;
            case "look":
                look(player);
                break;
            case "items":
                items(player);
                break;
            default:
                throw new LineException("Unknown line: @" + rest);
        }
    }

    private static void need(String[] words, int count, String usage) {
        if (words.length < count) {
            throw new LineException("Usage: " + usage);
        }
    }

    private static int number(String text, int min, int max) {
        try {
            int value = Integer.parseInt(text);
            if (value < min || value > max) {
                throw new LineException(text + " is not between " + min + " and " + max);
            }
            return value;
        } catch (NumberFormatException e) {
            throw new LineException("Not a number: " + text);
        }
    }

    private static ItemStack item(String materialName, int amount, String displayName) {
        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            throw new LineException("Unknown material: " + materialName);
        }
        if (material.isAir() || amount == 0) {
            return null;
        }
        ItemStack item = new ItemStack(material, amount);
        if (displayName != null) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(displayName);
            item.setItemMeta(meta);
        }
        return item;
    }

    private void join(String name, boolean op) {
        if (getPlayerExact(name) != null) {
            throw new LineException(name + " is already online");
        }
        if (op) {
            ops.add(name.toLowerCase(Locale.ROOT));
        }
        UUID uuid = offlineUuid(name);
        CraftPlayer player = new CraftPlayer(this, name, uuid, handles.computeIfAbsent(uuid, id -> new LivingEntity()));
        File file = dataFile(uuid);
        if (file.isFile()) {
            try {
                player.loadData(file);
            } catch (IOException | RuntimeException e) {
                printError("Could not load the data file of " + name, e);
            }
        }
        knownNames.put(uuid, name);
        player.setOnline(true);
        online.add(player);
        // The join line is fixed text printed before the event. Unlike Bukkit's join message, no
        // handler can change or hide it.
        print("[console]", name + " joined the game");
        // Only PlayerJoinEvent is called. CraftBukkit first calls AsyncPlayerPreLoginEvent and
        // PlayerLoginEvent, either of which can refuse the player.
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(CraftPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        savePlayer(player);
        online.remove(player);
        player.setOnline(false);
        // The leave line is fixed. Unlike Bukkit's quit message, a PlayerQuitEvent handler cannot
        // change or hide it.
        print("[console]", player.getName() + " left the game");
    }

    private void savePlayer(CraftPlayer player) {
        try {
            player.saveData(dataFile(player.getUniqueId()));
            knownNames.put(player.getUniqueId(), player.getName());
        } catch (IOException | RuntimeException e) {
            printError("Could not save the data file of " + player.getName(), e);
        }
    }

    private void click(CraftPlayer player, String[] words) {
        InventoryView view = player.getOpenInventory();
        int raw;
        try {
            raw = Integer.parseInt(words[1]);
        } catch (NumberFormatException e) {
            throw new LineException("Not a number: " + words[1]);
        }
        if (raw != -999 && (raw < 0 || raw >= view.countSlots())) {
            throw new LineException("Raw slot " + raw + " is outside the view (0.." + (view.countSlots() - 1) + ")");
        }
        ClickType type;
        try {
            type = words.length > 2 ? ClickType.valueOf(words[2].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
        } catch (IllegalArgumentException e) {
            throw new LineException("Unknown ClickType: " + words[2]);
        }
        InventoryClickEvent event = new InventoryClickEvent(view, raw, type, action(view, raw, type));
        pluginManager.callEvent(event);
        if (event.isCancelled() || player.getOpenInventory() != view) {
            return;
        }
        // Only LEFT and SHIFT_LEFT change any items here. Every other ClickType still fires the
        // click event with its computed action but moves nothing, unlike a real server.
        if (type == ClickType.LEFT) {
            leftClick(player, view, raw);
        } else if (type == ClickType.SHIFT_LEFT && raw >= 0) {
            shiftClick(view, raw);
        }
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    private static InventoryAction action(InventoryView view, int raw, ClickType type) {
        ItemStack cursor = view.getCursor();
        if (raw < 0) {
            if (empty(cursor)) {
                return InventoryAction.NOTHING;
            }
            return type == ClickType.LEFT ? InventoryAction.DROP_ALL_CURSOR
                    : type == ClickType.RIGHT ? InventoryAction.DROP_ONE_CURSOR : InventoryAction.NOTHING;
        }
        ItemStack current = view.getInventory(raw).getItem(view.convertSlot(raw));
        boolean noCursor = empty(cursor);
        boolean noCurrent = empty(current);
        switch (type) {
            case LEFT:
                if (noCursor && noCurrent) {
                    return InventoryAction.NOTHING;
                }
                if (noCursor) {
                    return InventoryAction.PICKUP_ALL;
                }
                if (noCurrent) {
                    return InventoryAction.PLACE_ALL;
                }
                if (current.isSimilar(cursor)) {
                    int room = current.getMaxStackSize() - current.getAmount();
                    return room <= 0 ? InventoryAction.NOTHING
                            : cursor.getAmount() <= room ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
                }
                return InventoryAction.SWAP_WITH_CURSOR;
            case RIGHT:
                if (noCursor && noCurrent) {
                    return InventoryAction.NOTHING;
                }
                if (noCursor) {
                    return InventoryAction.PICKUP_HALF;
                }
                if (noCurrent) {
                    return InventoryAction.PLACE_ONE;
                }
                if (current.isSimilar(cursor)) {
                    return current.getAmount() < current.getMaxStackSize() ? InventoryAction.PLACE_ONE : InventoryAction.NOTHING;
                }
                return InventoryAction.SWAP_WITH_CURSOR;
            case SHIFT_LEFT:
            case SHIFT_RIGHT:
                return noCurrent ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            case DOUBLE_CLICK:
                return noCursor ? InventoryAction.NOTHING : InventoryAction.COLLECT_TO_CURSOR;
            case NUMBER_KEY:
            case SWAP_OFFHAND:
                return InventoryAction.HOTBAR_SWAP;
            case DROP:
                return noCurrent ? InventoryAction.NOTHING : InventoryAction.DROP_ONE_SLOT;
            case CONTROL_DROP:
                return noCurrent ? InventoryAction.NOTHING : InventoryAction.DROP_ALL_SLOT;
            case MIDDLE:
            case CREATIVE:
                return noCurrent ? InventoryAction.NOTHING : InventoryAction.CLONE_STACK;
            default:
                return InventoryAction.UNKNOWN;
        }
    }

    /** LEFT: picks up, puts down, merges into or swaps with the cursor; outside the window drops the cursor. */
    private void leftClick(CraftPlayer player, InventoryView view, int raw) {
        ItemStack cursor = empty(view.getCursor()) ? null : view.getCursor().clone();
        if (raw < 0) {
            if (cursor != null) {
                view.setCursor(null);
                // The cursor stack goes straight into the world with no PlayerDropItemEvent, which
                // CraftBukkit calls when a player drops the cursor outside the window.
                world.dropItemNaturally(player.getLocation(), cursor);
            }
            return;
        }
        Inventory inventory = view.getInventory(raw);
        int slot = view.convertSlot(raw);
        ItemStack current = inventory.getItem(slot);
        if (current == null && cursor == null) {
            return;
        }
        if (cursor == null) {
            view.setCursor(current.clone());
            inventory.setItem(slot, null);
        } else if (current == null) {
            inventory.setItem(slot, cursor);
            view.setCursor(null);
        } else if (current.isSimilar(cursor)) {
            int moved = Math.max(0, Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount()));
            ItemStack merged = current.clone();
            merged.setAmount(current.getAmount() + moved);
            inventory.setItem(slot, merged);
            cursor.setAmount(cursor.getAmount() - moved);
            view.setCursor(cursor);
        } else {
            ItemStack picked = current.clone();
            inventory.setItem(slot, cursor);
            view.setCursor(picked);
        }
    }

    /** SHIFT_LEFT: moves the stack between the top inventory and the player's (hotbar 8..0, then storage 35..9, as
        a real server fills it); not modelled in the player's own CRAFTING view. */
    private void shiftClick(InventoryView view, int raw) {
        Inventory top = view.getTopInventory();
        if (top.getType() == InventoryType.CRAFTING) {
            return;
        }
        Inventory from = view.getInventory(raw);
        int slot = view.convertSlot(raw);
        ItemStack moving = from.getItem(slot);
        if (moving == null) {
            return;
        }
        Inventory to;
        List<Integer> order = new ArrayList<>();
        if (from == top) {
            to = view.getBottomInventory();
            for (int i = 8; i >= 0; i--) {
                order.add(i);
            }
            for (int i = 35; i >= 9; i--) {
                order.add(i);
            }
        } else {
            to = top;
            for (int i = 0; i < top.getSize(); i++) {
                order.add(i);
            }
        }
        ItemStack rest = moving.clone();
        int max = Math.max(1, rest.getMaxStackSize());
        for (int pass = 0; pass < 2 && rest.getAmount() > 0; pass++) {
            for (int i : order) {
                if (rest.getAmount() <= 0) {
                    break;
                }
                ItemStack there = to.getItem(i);
                if (pass == 0 && there != null && there.isSimilar(rest) && there.getAmount() < max) {
                    int moved = Math.min(rest.getAmount(), max - there.getAmount());
                    ItemStack merged = there.clone();
                    merged.setAmount(there.getAmount() + moved);
                    to.setItem(i, merged);
                    rest.setAmount(rest.getAmount() - moved);
                } else if (pass == 1 && there == null) {
                    ItemStack placed = rest.clone();
                    placed.setAmount(Math.min(rest.getAmount(), max));
                    to.setItem(i, placed);
                    rest.setAmount(rest.getAmount() - placed.getAmount());
                }
            }
        }
        from.setItem(slot, rest.getAmount() > 0 ? rest : null);
    }

    /** Spreads the cursor evenly over the raw slots (drag event; applied unless cancelled). */
    private void drag(CraftPlayer player, String[] rawSlots) {
        InventoryView view = player.getOpenInventory();
        ItemStack cursor = view.getCursor();
        if (empty(cursor)) {
            throw new LineException("Nothing on the cursor to drag");
        }
        Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
        for (String text : rawSlots) {
            newItems.put(number(text, 0, view.countSlots() - 1), null);
        }
        int each = cursor.getAmount() / newItems.size();
        if (each == 0) {
            throw new LineException("Not enough items on the cursor for " + newItems.size() + " slots");
        }
        int left = cursor.getAmount();
        for (Map.Entry<Integer, ItemStack> entry : newItems.entrySet()) {
            ItemStack current = view.getInventory(entry.getKey()).getItem(view.convertSlot(entry.getKey()));
            if (current != null && !current.isSimilar(cursor)) {
                throw new LineException("Raw slot " + entry.getKey() + " holds another item");
            }
            int had = current == null ? 0 : current.getAmount();
            int added = Math.max(0, Math.min(each, cursor.getMaxStackSize() - had));
            ItemStack placed = cursor.clone();
            placed.setAmount(had + added);
            entry.setValue(placed);
            left -= added;
        }
        ItemStack newCursor = cursor.clone();
        newCursor.setAmount(left);
        InventoryDragEvent event = new InventoryDragEvent(view, newItems.keySet());
        pluginManager.callEvent(event);
        if (event.isCancelled() || player.getOpenInventory() != view) {
            return;
        }
        for (Map.Entry<Integer, ItemStack> entry : newItems.entrySet()) {
            view.getInventory(entry.getKey()).setItem(view.convertSlot(entry.getKey()), entry.getValue());
        }
        view.setCursor(left > 0 ? newCursor : null);
    }

    private void look(CraftPlayer player) {
        String prefix = "[" + player.getName() + " look]";
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        if (top.getType() == InventoryType.CRAFTING) {
            print(prefix, "(no view open)");
        } else {
            print(prefix, view.getTitle() + " (" + top.getSize() + " slots)");
            for (int i = 0; i < top.getSize(); i++) {
                ItemStack item = top.getItem(i);
                if (item != null) {
                    print(prefix, i + ": " + describe(item));
                }
            }
        }
        if (!empty(view.getCursor())) {
            print(prefix, "cursor: " + describe(view.getCursor()));
        }
    }

    private void items(CraftPlayer player) {
        String prefix = "[" + player.getName() + " items]";
        print(prefix, "held slot " + player.getInventory().getHeldItemSlot());
        for (int i = 0; i < 41; i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item != null) {
                print(prefix, "inventory " + i + ": " + describe(item));
            }
        }
        for (int i = 0; i < 27; i++) {
            ItemStack item = player.getEnderChest().getItem(i);
            if (item != null) {
                print(prefix, "ender " + i + ": " + describe(item));
            }
        }
        Optional<ICuriosItemHandler> curios = CuriosApi.getCuriosInventory(player.getHandle()).resolve();
        if (curios.isPresent()) {
            for (Map.Entry<String, ICurioStacksHandler> type : new TreeMap<>(curios.get().getCurios()).entrySet()) {
                IDynamicStackHandler stacks = type.getValue().getStacks();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    net.minecraft.world.item.ItemStack stack = stacks.getStackInSlot(i);
                    if (stack != null && !stack.isEmpty()) {
                        print(prefix, "curios " + type.getKey() + " " + i + ": " + describe(CraftItemStack.asBukkitCopy(stack)));
                    }
                }
            }
        }
        if (!empty(player.getItemOnCursor())) {
            print(prefix, "cursor: " + describe(player.getItemOnCursor()));
        }
    }

    /** `DIAMOND x5 "Name" [lore 1 / lore 2]`. */
    public static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                text.append(" \"").append(meta.getDisplayName()).append('"');
            }
            if (meta.hasLore()) {
                text.append(" [").append(String.join(" / ", meta.getLore())).append(']');
            }
        }
        return text.toString();
    }

    // ------------------------------------------------------------------ plug-ins and commands

    private static final class Candidate {
        final PluginDescriptionFile description;
        final ClassLoader loader;
        final String resourceBase;
        final String source;

        Candidate(PluginDescriptionFile description, ClassLoader loader, String resourceBase, String source) {
            this.description = description;
            this.loader = loader;
            this.resourceBase = resourceBase;
            this.source = source;
        }
    }

    private void loadPlugins() throws IOException {
        Map<String, Candidate> found = new LinkedHashMap<>();
        ClassLoader own = CraftServer.class.getClassLoader();
        Enumeration<URL> onClassPath = own.getResources("plugin.yml");
        while (onClassPath.hasMoreElements()) {
            URL url = onClassPath.nextElement();
            String base = url.toString().substring(0, url.toString().length() - "plugin.yml".length());
            addCandidate(found, url, own, base, url.toString());
        }
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                URL jarUrl = jar.toURI().toURL();
                URLClassLoader loader = new URLClassLoader(new URL[] {jarUrl}, own);
                URL yml = loader.findResource("plugin.yml");
                if (yml == null) {
                    print("[console]", "Could not load 'plugins/" + jar.getName() + "': Jar does not contain plugin.yml");
                    loader.close();
                    continue;
                }
                loaders.add(loader);
                addCandidate(found, yml, loader, "jar:" + jarUrl + "!/", "plugins/" + jar.getName());
            }
        }
        // Dependencies: drop plug-ins whose depend is neither loaded nor carried by the server, then order them.
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Candidate candidate : new ArrayList<>(found.values())) {
                for (String dep : candidate.description.getDepend()) {
                    String key = dep.toLowerCase(Locale.ROOT);
                    if (!PROVIDED.contains(key) && !found.containsKey(key)) {
                        print("[console]", "Could not load '" + candidate.source + "': Unknown dependency " + dep);
                        found.remove(candidate.description.getName().toLowerCase(Locale.ROOT));
                        changed = true;
                        break;
                    }
                }
            }
        }
        // Only depend entries shape this order. Bukkit also orders plug-ins by softdepend and
        // loadbefore, which are not read here.
        List<Candidate> ordered = new ArrayList<>();
        while (ordered.size() < found.size()) {
            boolean progress = false;
            for (Candidate candidate : found.values()) {
                if (ordered.contains(candidate)) {
                    continue;
                }
                boolean ready = true;
                for (String dep : candidate.description.getDepend()) {
                    Candidate needed = found.get(dep.toLowerCase(Locale.ROOT));
                    if (needed != null && !ordered.contains(needed)) {
                        ready = false;
                    }
                }
                if (ready) {
                    ordered.add(candidate);
                    progress = true;
                }
            }
            if (!progress) {
                // Plug-ins caught in a cycle are still loaded here. Bukkit refuses to load them
                // and reports a circular dependency.
                print("[console]", "Circular plug-in dependencies; loading the rest in any order");
                for (Candidate candidate : found.values()) {
                    if (!ordered.contains(candidate)) {
                        ordered.add(candidate);
                    }
                }
            }
        }
        for (Candidate candidate : ordered) {
            PluginDescriptionFile description = candidate.description;
            try {
                print("[console]", "[" + description.getName() + "] Loading " + description.getFullName());
                JavaPlugin.prepare(this, description, new File(new File(folder, "plugins"), description.getName()),
                        candidate.resourceBase);
                Class<?> main = Class.forName(description.getMain(), true, candidate.loader);
                JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
                pluginManager.add(plugin);
                registerCommands(plugin);
            } catch (Throwable t) {
                printError("Could not load '" + candidate.source + "'", t);
            }
        }
    }

    private void addCandidate(Map<String, Candidate> found, URL yml, ClassLoader loader, String base, String source) {
        try (InputStream in = yml.openStream()) {
            PluginDescriptionFile description = new PluginDescriptionFile(in);
            String key = description.getName().toLowerCase(Locale.ROOT);
            if (found.containsKey(key)) {
                print("[console]", "Ambiguous plug-in name '" + description.getName() + "': " + source + " skipped");
                return;
            }
            found.put(key, new Candidate(description, loader, base, source));
        } catch (Exception e) {
            print("[console]", "Could not load '" + source + "': " + e.getMessage());
        }
    }

    private void registerCommands(JavaPlugin plugin) {
        PluginDescriptionFile description = plugin.getDescription();
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            Map<String, Object> details = entry.getValue();
            List<String> aliases = PluginDescriptionFile.strings(details.get("aliases"));
            Object usage = details.get("usage");
            PluginCommand command = new PluginCommand(entry.getKey(), usage == null ? null : String.valueOf(usage), plugin);
            String prefix = description.getName().toLowerCase(Locale.ROOT) + ":";
            for (String label : withAliases(entry.getKey(), aliases)) {
                String key = label.toLowerCase(Locale.ROOT);
                commands.putIfAbsent(key, command);
                commands.putIfAbsent(prefix + key, command);
            }
        }
        permissionDefaults.putAll(description.getPermissionDefaults());
    }

    private static List<String> withAliases(String name, List<String> aliases) {
        List<String> labels = new ArrayList<>();
        labels.add(name);
        labels.addAll(aliases);
        return labels;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return name == null ? null : commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs `label args...` (a leading slash is dropped) as the sender; false for an unknown command. */
    private boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Commands run with no PlayerCommandPreprocessEvent or ServerCommandEvent called first,
        // unlike CraftBukkit, so no handler can rewrite or cancel them.
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        String label = parts[0];
        PluginCommand command = getPluginCommand(label);
        if (command == null || label.isEmpty()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            printError("Unhandled exception executing '" + line + "' in " + command.getPlugin().getDescription().getFullName(), t);
        }
        return true;
    }

    private List<String> tabComplete(CommandSender sender, String partial) {
        String line = partial.startsWith("/") ? partial.substring(1) : partial;
        // No TabCompleteEvent is called, so plug-ins see only the command's own completions,
        // unlike CraftBukkit.
        if (!line.contains(" ")) {
            List<String> labels = new ArrayList<>();
            for (String key : new TreeMap<>(commands).keySet()) {
                if (!key.contains(":") && key.startsWith(line.toLowerCase(Locale.ROOT))) {
                    labels.add("/" + key);
                }
            }
            return labels;
        }
        String[] parts = line.split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            return Collections.emptyList();
        }
        try {
            List<String> result = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            return result == null ? Collections.emptyList() : result;
        } catch (Throwable t) {
            printError("Exception when " + sender.getName() + " attempted to tab complete " + partial, t);
            return Collections.emptyList();
        }
    }

    // ------------------------------------------------------------------ permissions

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    public boolean hasPermission(CraftPlayer player, String permission) {
        // Ops pass every check here, even permissions whose default is false or not op, which
        // Bukkit denies to ops. A non-op passes only through a perm line or a default of true or
        // not op.
        if (player.isOp()) {
            return true;
        }
        Set<String> own = granted.get(player.getName().toLowerCase(Locale.ROOT));
        if (own != null && own.contains(permission)) {
            return true;
        }
        String def = permissionDefaults.get(permission);
        return def != null && (def.equalsIgnoreCase("true") || def.equalsIgnoreCase("not op") || def.equalsIgnoreCase("notop"));
    }

    // ------------------------------------------------------------------ output

    private static String strip(String text) {
        return text == null ? "null" : text.replaceAll("§.", "").replace("§", "");
    }

    /** Prints every line of the text after the prefix, § colour codes stripped. */
    public void print(String prefix, String text) {
        synchronized (out) {
            for (String line : strip(text).split("\n", -1)) {
                out.println(prefix.isEmpty() ? line : prefix + " " + line);
            }
            out.flush();
        }
    }

    /** Stand-in only: prints `[console] text`. */
    public void printConsole(String text) {
        print("[console]", text);
    }

    /** One line on the output, the stack trace on standard error. */
    public void printError(String message, Throwable t) {
        print("[console]", "ERROR " + message + ": " + t);
        t.printStackTrace();
    }

    /** A logger printing through the console as `[console] [prefix] LEVEL: message` (INFO shows no level). */
    public static Logger consoleLogger(String prefix) {
        Logger logger = new Logger(prefix == null ? "Minecraft" : prefix, null) {
        };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel().intValue() < Level.INFO.intValue()) {
                    return;
                }
                String text = (prefix == null ? "" : "[" + prefix + "] ")
                        + (record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + ": ")
                        + formatter.formatMessage(record)
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")");
                Server server = Bukkit.getServer();
                if (server != null) {
                    server.getConsoleSender().sendMessage(text);
                } else {
                    System.out.println("[console] " + strip(text));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            print("[console]", message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public boolean hasPermission(String permission) {
            // The console passes every permission check here, while in Bukkit it is an op, so
            // permissions defaulting to false or not op are still denied to it.
            return true;
        }
    }

    // ------------------------------------------------------------------ Server

    @Override
    public String getName() {
        return "CraftBukkit";
    }

    @Override
    public String getVersion() {
        // A fixed string, unlike CraftBukkit, whose version names its own build before the
        // Minecraft version.
        return "stand-in (MC: 1.20.1)";
    }

    @Override
    public boolean getOnlineMode() {
        // Always false here, whereas CraftBukkit returns the online-mode setting of
        // server.properties.
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A copy taken now, unlike CraftBukkit's unmodifiable live view, so it does not change as
        // players join or leave later.
        return Collections.unmodifiableList(new ArrayList<>(online));
    }

    @Override
    public Player getPlayer(UUID id) {
        for (CraftPlayer player : online) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        Player best = null;
        for (CraftPlayer player : online) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower)
                    && (best == null || player.getName().length() < best.getName().length())) {
                best = player;
            }
        }
        return best;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (CraftPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** Offline-mode UUID of a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Stand-in only: `<server>/world/playerdata/<uuid>.dat`. */
    public File dataFile(UUID uuid) {
        return new File(new File(world.getWorldFolder(), "playerdata"), uuid + ".dat");
    }

    private String lastKnownName(UUID uuid) {
        String name = knownNames.get(uuid);
        if (name != null) {
            return name;
        }
        File file = dataFile(uuid);
        if (!file.isFile()) {
            return null;
        }
        try {
            CompoundBinaryTag root = BinaryTagIO.unlimitedReader().read(file.toPath(), BinaryTagIO.Compression.GZIP);
            name = root.getCompound("bukkit").getString("lastKnownName", "");
            if (name.isEmpty()) {
                return null;
            }
            knownNames.put(uuid, name);
            return name;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        for (OfflinePlayer known : getOfflinePlayers()) {
            if (name.equalsIgnoreCase(known.getName())) {
                return known;
            }
        }
        return new CraftOfflinePlayer(this, offlineUuid(name), name);
    }

    private OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new CraftOfflinePlayer(this, id, lastKnownName(id));
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> players = new ArrayList<>();
        File[] files = new File(world.getWorldFolder(), "playerdata").listFiles((dir, name) -> name.endsWith(".dat"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                UUID uuid;
                try {
                    uuid = UUID.fromString(file.getName().substring(0, file.getName().length() - 4));
                } catch (IllegalArgumentException e) {
                    continue;
                }
                players.add(getOfflinePlayer(uuid));
            }
        }
        return players.toArray(new OfflinePlayer[0]);
    }

    @Override
    public List<World> getWorlds() {
        // Only the one world is listed, whereas a default CraftBukkit server also loads a nether
        // and an end world.
        return List.of(world);
    }

    @Override
    public CraftScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public CraftPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public int broadcastMessage(String message) {
        // The message is printed once as a broadcast line instead of being sent to each receiver.
        // The count returned is just the number of online players, not the receivers Bukkit would
        // count.
        print("[broadcast]", message);
        return online.size();
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size) {
        return createInventory(holder, size, null);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 between 9 and 54, not " + size);
        }
        return new CraftInventory(holder, InventoryType.CHEST, size, title);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
