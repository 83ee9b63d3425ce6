/*
 * Captures snapshots of each online player's inventory, ender chest and optional Curios items,
 * either on a timer or on demand, and hands the serialized text to one background writer thread
 * that stores it through DataManager. On a regular server a round queues every online UUID, and a
 * one-tick global timer captures a few players per tick within a time budget. On Folia each player
 * is captured on their own entity scheduler, and a shared round object counts down until all are
 * done. Players who quit mid-round are captured at once by a quit listener, and disabling the
 * plugin captures everyone left, then waits for the writer before closing the data store.
 */
package com.caldato.seekinventory;

import org.bstats.bukkit.Metrics;
import com.caldato.seekinventory.claim.ClaimManager;
import com.caldato.seekinventory.claim.ClaimReporter;
import com.caldato.seekinventory.command.ClaimCommands;
import com.caldato.seekinventory.command.ClaimTabComplete;
import com.caldato.seekinventory.command.Commands;
import com.caldato.seekinventory.command.Inv;
import com.caldato.seekinventory.command.InvTabComplete;
import com.caldato.seekinventory.command.SeekTabComplete;
import com.caldato.seekinventory.config.ConfigManager;
import com.caldato.seekinventory.config.DataManager;
import com.caldato.seekinventory.config.LanguageManager;
import com.caldato.seekinventory.curios.CuriosHandler;
import com.caldato.seekinventory.curios.CuriosSupport;
import com.caldato.seekinventory.gui.ClaimInterface;
import com.caldato.seekinventory.gui.ClaimMenuInterface;
import com.caldato.seekinventory.gui.CuriosHistoryInterface;
import com.caldato.seekinventory.gui.OfflineEndInterface;
import com.caldato.seekinventory.gui.OfflineInterface;
import com.caldato.seekinventory.gui.OnlineCuriosInterface;
import com.caldato.seekinventory.gui.OnlineEndInterface;
import com.caldato.seekinventory.gui.OnlineInterface;
import com.caldato.seekinventory.listenevent.Events;
import com.caldato.seekinventory.util.PlayerDataFiles;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.register.IRegister;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;

/**
 * Plugin entry point. The manager fields are set in onEnable and stay null if it returns early,
 * which is why onDisable and the message helpers check for null.
 */
public class SeekInventory extends JavaPlugin {

    /**
     * Set at the start of onEnable and returned by getInstance; null before that.
     */
    private static SeekInventory instance;
    
    private ConfigManager configManager;
    private LanguageManager languageManager;
    private DataManager dataManager;
    private ClaimManager claimManager;
    private ClaimReporter claimReporter;
    
    /**
     * Stays null when auto-save is disabled in the config, and is reset to null by
     * stopAutoSaveTask.
     */
    private IScheduler.Task autoSaveTask;
    private IScheduler.Task cleanupTask;
    private Metrics metrics;

    private static final int BSTATS_PLUGIN_ID = 29016;

    /**
     * Curios 分批序列化结果之间的分隔符。
     */
    public static final String CURIOS_BATCH_SEPARATOR = "|||";

    /**
     * Per-tick capture limits: at most 3 players, and after the first player the batch also stops
     * once 2,000,000 ns (2 ms) have passed, so every tick still captures at least one player.
     */
    private static final int CAPTURE_MAX_PLAYERS_PER_TICK = 3;
    private static final long CAPTURE_BUDGET_NANOS = 2_000_000L;
    /**
     * onDisable waits this many seconds for queued writes before forcing the writer to stop.
     */
    private static final long WRITER_SHUTDOWN_WAIT_SECONDS = 60L;

    /**
     * UUIDs still to capture in the current non-Folia round; only the non-Folia path reads or
     * changes it.
     */
    private final Deque<UUID> pendingCapture = new ArrayDeque<>();
    /**
     * Non-null only while a non-Folia round runs; finishRound hands it to writeRound and then
     * drops the reference.
     */
    private List<CapturedSnapshot> roundSnapshots;
    /**
     * Doubles as the "non-Folia round in progress" flag checked by saveAllSnapshots,
     * captureRoundBatch, the quit listener and finishRoundNow.
     */
    private IScheduler.Task roundTask;
    private long roundStartTime;
    /**
     * The active Folia round or null; compareAndSet ensures only one round is installed and that
     * finishing a round clears only that same round.
     */
    private final AtomicReference<FoliaRound> foliaRound = new AtomicReference<>();
    /**
     * Single thread, so queued writes run one after another in submission order; null after
     * shutdown, which makes submitWrite run tasks inline.
     */
    private ExecutorService snapshotWriter;

    /**
     * Folia 下每名在线玩家各自在所属区域抓取，每轮用一个快照容器收齐，
     * 全部抓完后一次性交给写库线程。
     */
    private static final class FoliaRound {
        /**
         * Removing a UUID from this set is the claim to capture that player: the entity task, the
         * quit listener and finishRoundNow each capture only if their remove succeeds, so a player
         * is captured at most once.
         */
        private final Set<UUID> pending = ConcurrentHashMap.newKeySet();
        private final Queue<CapturedSnapshot> captured = new ConcurrentLinkedQueue<>();
        /**
         * Starts at the player count and drops by one each time a player's done callback runs; the
         * call that brings it to zero finishes the round.
         */
        private final AtomicInteger remaining = new AtomicInteger();
        /**
         * Lets finishFoliaRound write the round only once, even when the countdown, the
         * stale-round path and onDisable all reach it.
         */
        private final AtomicBoolean finished = new AtomicBoolean();
        /**
         * Used both for the 300,000 ms staleness check in startFoliaRound and for the elapsed time
         * in the completion message.
         */
        private final long startTime = System.currentTimeMillis();
    }
    /**
     * Immutable serialized result of one capture. curiosExpected records whether Curios was
     * available at capture time, so a null curiosData then means the Curios part failed rather
     * than that Curios is absent.
     */
    private static final class CapturedSnapshot {
        private final String playerName;
        private final String inventoryData;
        private final String enderChestData;
        private final String curiosData;
        private final boolean curiosExpected;

        private CapturedSnapshot(String playerName, String inventoryData, String enderChestData,
                                 String curiosData, boolean curiosExpected) {
            this.playerName = playerName;
            this.inventoryData = inventoryData;
            this.enderChestData = enderChestData;
            this.curiosData = curiosData;
            this.curiosExpected = curiosExpected;
        }
    }
    
    @Override
    public void onEnable() {
        instance = this;
        
        // Language is loaded before the scheduler check so that the missing-scheduler message can
        // be localized.
        languageManager = new LanguageManager(this);
        languageManager.loadLanguage();
        
        // Without the scheduler class the plugin disables itself and returns before any other
        // field is set; onDisable's null checks cover this path.
        if (!hasScheduler()) {
            sendMessage(languageManager.getMessage("plugin.scheduler-missing"));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        configManager = new ConfigManager(this);
        configManager.loadConfig();
        
        PlayerDataFiles.init();
        sendMessage(languageManager.getMessage("console.player-data-folder",
                "folder", PlayerDataFiles.folder().getPath()));
        // Legacy files still present are only reported with their folder and count, not moved or
        // deleted here.
        int staleFiles = PlayerDataFiles.countStaleLegacyFiles();
        if (staleFiles > 0) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("folder", PlayerDataFiles.legacyFolder().getPath());
            placeholders.put("count", String.valueOf(staleFiles));
            sendWarning(languageManager.getMessage("console.stale-legacy-player-data", placeholders));
        }
        
        dataManager = new DataManager(this);
        dataManager.initialize();
        // The writer is created after dataManager is ready and before the listeners and timers
        // that can submit writes. It is a daemon thread, so onDisable has to wait for it
        // explicitly.
        snapshotWriter = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "SeekInventory-SnapshotWriter");
            t.setDaemon(true);
            return t;
        });
        
        claimManager = new ClaimManager(this);
        claimManager.initialize();
        
        claimReporter = new ClaimReporter(this);
        claimReporter.registerListener();
        
        Commands commands = new Commands(this);
        Inv invCommand = new Inv(this);
        ClaimCommands claimCommands = new ClaimCommands(this);
        SeekTabComplete seekTabComplete = new SeekTabComplete(this);
        InvTabComplete invTabComplete = new InvTabComplete(this);
        ClaimTabComplete claimTabComplete = new ClaimTabComplete(this);
        
        IRegister.registerCommands(this, "SeekInventory", commands);
        IRegister.registerCommands(this, "Inv", invCommand);
        IRegister.registerCommands(this, "SeekClaim", claimCommands);
        
        // getCommand returns null when the command is not declared in the plugin descriptor, so
        // tab completers are attached only to commands that exist.
        if (getCommand("SeekInventory") != null) {
            getCommand("SeekInventory").setTabCompleter(seekTabComplete);
        }
        if (getCommand("Inv") != null) {
            getCommand("Inv").setTabCompleter(invTabComplete);
        }
        if (getCommand("SeekClaim") != null) {
            getCommand("SeekClaim").setTabCompleter(claimTabComplete);
        }
        
        IRegister.registerEvents(this, new Events(this));
        // Registered so that a player leaving during a round is captured before they are gone.
        IRegister.registerEvents(this, new RoundQuitListener());
        
        startAutoSaveTask();
        startCleanupTask();
        
        metrics = new Metrics(this, BSTATS_PLUGIN_ID);
        
        // A failed CuriosHandler init only warns; captures still try Curios and log a warning for
        // each player that fails.
        if (CuriosSupport.isAvailable()) {
            if (CuriosHandler.isInitialized()) {
                sendMessage(languageManager.getMessage("console.curios-detected"));
            } else {
                sendWarning(languageManager.getMessage("console.curios-handler-init-failed"));
            }
        }
        
        sendMessage(languageManager.getMessage("plugin.enabled"));
    }
    
    @Override
    public void onDisable() {
        // Order matters: auto-save stops first so no new round starts, finishRoundNow captures
        // whoever is left and submits the last write, and the writer is drained before
        // dataManager.close so no queued write hits a closed store.
        stopAutoSaveTask();
        finishRoundNow();
        shutdownSnapshotWriter();
        stopCleanupTask();
        
        OfflineInterface.saveAndCloseAll();
        OfflineEndInterface.saveAndCloseAll();
        
        OfflineInterface.cleanup();
        OfflineEndInterface.cleanup();
        ClaimInterface.cleanup();
        ClaimMenuInterface.cleanup();
        OnlineCuriosInterface.cleanup();
        OnlineInterface.cleanup();
        OnlineEndInterface.cleanup();
        CuriosHistoryInterface.cleanup();
        
        if (dataManager != null) {
            dataManager.close();
        }
        
        if (languageManager != null) {
            sendMessage(languageManager.getMessage("plugin.disabled"));
        }
    }
    
    private void startAutoSaveTask() {
        if (!configManager.isAutoSave()) {
            sendMessage(languageManager.getMessage("console.auto-save-disabled"));
            return;
        }
        
        // Minutes become ticks as ×60 seconds ×20 ticks, e.g. 5 minutes gives 6000 ticks, used as
        // both the first delay and the period.
        int intervalTicks = configManager.getSaveInterval() * 60 * 20;
        
        autoSaveTask = IScheduler.runGlobalTimer(this, task -> saveAllSnapshots(), 
            intervalTicks, intervalTicks);
        
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("interval", String.valueOf(configManager.getSaveInterval()));
        sendMessage(languageManager.getMessage("console.auto-save-started", placeholders));
    }
    
    private void stopAutoSaveTask() {
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
            autoSaveTask = null;
        }
    }
    
    private void startCleanupTask() {
        // Async timer that removes old snapshots, then expired ones by the configured day count,
        // then runs claim cleanup; first run after 78000 ticks, then every 72000.
        cleanupTask = IScheduler.runAsyncTimer(this, task -> {
            dataManager.cleanAllOldSnapshots();
            dataManager.cleanExpiredSnapshots(configManager.getAutoCleanDays());
            if (claimManager != null) {
                claimManager.cleanup();
            }
        }, 78000L, 72000L);
    }
    
    private void stopCleanupTask() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }
    
    /**
     * On Folia a per-player round starts; otherwise the call is moved to the primary thread,
     * because capturing must happen there.
     */
    public void saveAllSnapshots() {
        if (IScheduler.isFolia()) {
            startFoliaRound();
            return;
        }

        if (!Bukkit.isPrimaryThread()) {
            IScheduler.runGlobal(this, this::saveAllSnapshots);
            return;
        }

        // A new round is skipped, not queued, while the previous one is still capturing.
        if (roundTask != null) {
            getLogger().warning("上一轮自动保存还没采集完（剩 " + pendingCapture.size() + " 名玩家），本次跳过");
            return;
        }

        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        if (players.isEmpty()) {
            return;
        }

        pendingCapture.clear();
        for (Player player : players) {
            if (player != null) {
                pendingCapture.add(player.getUniqueId());
            }
        }
        // The list is sized to the queue after null players are skipped, and the start time covers
        // capture as well as writing.
        roundSnapshots = new ArrayList<>(pendingCapture.size());
        roundStartTime = System.currentTimeMillis();
        // Timer with a 1-tick delay and period, plus an immediate first batch in this tick. With
        // 10 players and no budget cut, the ticks capture 3, 3, 3 and 1, and the last tick calls
        // finishRound.
        roundTask = IScheduler.runGlobalTimer(this, task -> captureRoundBatch(), 1L, 1L);
        captureRoundBatch();
    }

    /**
     * The limit check runs before each poll, so a player is never dequeued and then left behind.
     * Offline players are skipped without counting toward the limit, and an empty queue ends the
     * round.
     */
    private void captureRoundBatch() {
        // Returns when no round is active, for example after finishRound or finishRoundNow has
        // already ended it.
        if (roundTask == null) {
            return;
        }

        long start = System.nanoTime();
        int captured = 0;
        while (!pendingCapture.isEmpty()) {
            if (captured >= CAPTURE_MAX_PLAYERS_PER_TICK
                    || (captured > 0 && System.nanoTime() - start >= CAPTURE_BUDGET_NANOS)) {
                return;
            }

            Player player = Bukkit.getPlayer(pendingCapture.poll());
            if (player == null || !player.isOnline()) {
                continue;
            }
            captureIntoRound(player);
            captured++;
        }
        finishRound();
    }

    /**
     * A failed capture is logged and the player is left out; the rest of the round continues.
     */
    private void captureIntoRound(Player player) {
        try {
            roundSnapshots.add(capturePlayerSnapshot(player));
        } catch (Exception e) {
            logCaptureFailure(player, e);
        }
    }

    private void logCaptureFailure(Player player, Exception e) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", player.getName());
        placeholders.put("error", getErrorMessage(e));
        sendError(languageManager.getMessage("snapshot.save-player-failed", placeholders));
    }

    private void startFoliaRound() {
        FoliaRound old = foliaRound.get();
        if (old != null) {
            // A round younger than 300,000 ms blocks the new one; an older one is finished with
            // whatever it has captured so far, and the new round then replaces it.
            if (System.currentTimeMillis() - old.startTime < 300_000L) {
                getLogger().warning("上一轮自动保存还没采集完（剩 "
                        + old.pending.size() + " 名玩家），本次跳过");
                return;
            }
            finishFoliaRound(old);
            // 结束旧轮后引用已被清空，新一轮从空引用开始替换
            old = null;
        }

        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        if (players.isEmpty()) {
            return;
        }

        FoliaRound round = new FoliaRound();
        for (Player player : players) {
            round.pending.add(player.getUniqueId());
        }
        round.remaining.set(players.size());
        // Installs the round only if the reference is still null; if another thread installed one
        // meanwhile, this round is dropped before any task is scheduled.
        if (!foliaRound.compareAndSet(old, round)) {
            return;
        }

        // Each player's task runs one tick later on that player's scheduler, captures only if it
        // wins the remove from pending, and always runs done; done is also passed to
        // runAtEntityLater as its second argument.
        for (Player player : players) {
            Runnable done = () -> {
                // With 4 players, the fourth call brings remaining to 0 and finishes the round;
                // any extra call goes below zero and is stopped by the finished flag.
                if (round.remaining.decrementAndGet() <= 0) {
                    finishFoliaRound(round);
                }
            };
            IScheduler.runAtEntityLater(this, player, () -> {
                if (round.pending.remove(player.getUniqueId())) {
                    captureIntoFoliaRound(round, player, false);
                }
                done.run();
            }, done, 1L);
        }
    }

    /**
     * anyThread true skips the region-ownership check in capturePlayerSnapshot; only
     * finishRoundNow passes true.
     */
    private void captureIntoFoliaRound(FoliaRound round, Player player, boolean anyThread) {
        try {
            round.captured.add(capturePlayerSnapshot(player, anyThread));
        } catch (Exception e) {
            logCaptureFailure(player, e);
        }
    }

    private void finishFoliaRound(FoliaRound round) {
        if (!round.finished.compareAndSet(false, true)) {
            return;
        }
        // The reference is cleared only if it still points to this round. Clearing pending makes
        // later entity tasks or quit events fail their remove and skip capture, and captured is
        // copied into a list for the writer.
        foliaRound.compareAndSet(round, null);
        round.pending.clear();
        writeRound(new ArrayList<>(round.captured), round.startTime);
    }

    private final class RoundQuitListener implements Listener {
        /**
         * LOWEST priority runs this handler before other quit handlers, while the player's
         * inventory is still as it was at quit time.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onPlayerQuit(PlayerQuitEvent evt) {
            FoliaRound round = foliaRound.get();
            if (round != null) {
                Player player = evt.getPlayer();
                // With a Folia round active, the player is captured only if still pending, and the
                // non-Folia state is never touched. The capture keeps the region-ownership check,
                // so on a thread that does not own the player it throws and is logged.
                if (round.pending.remove(player.getUniqueId())) {
                    captureIntoFoliaRound(round, player, false);
                }
                return;
            }
            if (roundTask == null) {
                return;
            }
            Player player = evt.getPlayer();
            // The UUID is removed from the queue so the batch timer will not poll it later.
            if (pendingCapture.remove(player.getUniqueId())) {
                captureIntoRound(player);
            }
        }
    }

    /**
     * onDisable 路径：在当前线程同步采集名单上剩余的在线玩家，然后结束本轮。
     */
    private void finishRoundNow() {
        FoliaRound round = foliaRound.get();
        if (round != null) {
            // A copy of pending is iterated because entries are removed during the loop; capture
            // runs on the current thread with anyThread true, and only for players still online.
            for (UUID uuid : new ArrayList<>(round.pending)) {
                Player player = Bukkit.getPlayer(uuid);
                if (round.pending.remove(uuid) && player != null && player.isOnline()) {
                    captureIntoFoliaRound(round, player, true);
                }
            }
            finishFoliaRound(round);
            return;
        }

        if (roundTask == null) {
            return;
        }
        // Drains the whole queue in one go, ignoring the per-tick limits, since no later tick will
        // run.
        while (!pendingCapture.isEmpty()) {
            Player player = Bukkit.getPlayer(pendingCapture.poll());
            if (player != null && player.isOnline()) {
                captureIntoRound(player);
            }
        }
        finishRound();
    }

    /**
     * Fields are reset before the write is submitted, so a new round can start at once; the list
     * passed on is no longer used by this class.
     */
    private void finishRound() {
        if (roundTask != null) {
            roundTask.cancel();
            roundTask = null;
        }
        List<CapturedSnapshot> capturedSnapshots = roundSnapshots;
        long totalStartTime = roundStartTime;
        roundSnapshots = null;
        pendingCapture.clear();
        writeRound(capturedSnapshots, totalStartTime);
    }

    private void writeRound(List<CapturedSnapshot> capturedSnapshots, long totalStartTime) {
        // A round with nothing captured writes nothing and sends no completion messages.
        if (capturedSnapshots == null || capturedSnapshots.isEmpty()) {
            return;
        }

        // On the writer thread: persists each snapshot, counts successes and reports the count and
        // the milliseconds since the round started. The in-game broadcast is scheduled only while
        // the plugin is enabled, and a scheduling failure just drops it.
        submitWrite(() -> {
            int successCount = 0;
            for (CapturedSnapshot snapshot : capturedSnapshots) {
                if (persistCapturedSnapshot(snapshot)) {
                    successCount++;
                }
            }
            long totalElapsed = System.currentTimeMillis() - totalStartTime;

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("count", String.valueOf(successCount));
            placeholders.put("time", String.valueOf(totalElapsed));
            sendMessage(languageManager.getMessage("snapshot.batch-save-complete", placeholders));

            if (isEnabled()) {
                try {
                    IScheduler.runGlobal(this, () -> {
                        String message = languageManager.getMessage("snapshot.auto-save-complete");
                        Bukkit.broadcastMessage(IString.color(message));
                    });
                } catch (RuntimeException ignored) {
                    // 调度失败时放弃广播
                }
            }
        });
    }

    /**
     * Falls back to running the task on the calling thread when the writer is null or rejects it,
     * so writes submitted during or after shutdown still run, synchronously.
     */
    private void submitWrite(Runnable task) {
        ExecutorService writer = snapshotWriter;
        if (writer != null) {
            try {
                writer.execute(task);
                return;
            } catch (RejectedExecutionException ignored) {
                // 写库线程已关闭时在当前线程写入
            }
        }
        task.run();
    }

    private void shutdownSnapshotWriter() {
        ExecutorService writer = snapshotWriter;
        // The field is cleared first so that any later submitWrite runs inline instead of reaching
        // a closing executor.
        snapshotWriter = null;
        if (writer == null) {
            return;
        }
        writer.shutdown();
        try {
            // shutdown lets queued writes finish; after the wait they are cut off with shutdownNow
            // and a severe log. On interrupt the flag is restored and the writer is left running.
            if (!writer.awaitTermination(WRITER_SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS)) {
                getLogger().severe("快照写库线程 " + WRITER_SHUTDOWN_WAIT_SECONDS + " 秒内没有写完，剩下的快照没有保存");
                writer.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private CapturedSnapshot capturePlayerSnapshot(Player player) {
        return capturePlayerSnapshot(player, false);
    }

    private CapturedSnapshot capturePlayerSnapshot(Player player, boolean anyThread) {
        // Unless anyThread is set, the caller must own the player's region; a null player is
        // checked against the primary thread instead and is then rejected by the online check
        // below.
        if (!anyThread
                && (player == null ? !Bukkit.isPrimaryThread() : !IScheduler.isOwnedByCurrentRegion(player))) {
            throw new IllegalStateException("玩家快照只能在服务器主线程采集");
        }
        if (player == null || !player.isOnline()) {
            throw new IllegalStateException("玩家已离线，无法采集快照");
        }

        Inventory invTemp = Bukkit.createInventory(null, 45);
        Inventory endTemp = Bukkit.createInventory(null, 27);

        // Copy slots 36–39 take player slots 39, 38, 37 and 36 in reverse order; every other index
        // up to 40 is copied directly if it is below the player inventory size. Copy slots 41–44
        // stay empty, and a slot that fails to read is logged and stored as empty.
        for (int i = 0; i < 41; i++) {
            ItemStack itemStack = null;

            if (i == 36) {
                itemStack = player.getInventory().getItem(39);
            }
            else if (i == 37) {
                itemStack = player.getInventory().getItem(38);
            }
            else if (i == 38) {
                itemStack = player.getInventory().getItem(37);
            }
            else if (i == 39) {
                itemStack = player.getInventory().getItem(36);
            }
            else if (i < player.getInventory().getSize()) {
                try {
                    itemStack = player.getInventory().getItem(i);
                } catch (Exception e) {
                    getLogger().warning("读取玩家 " + player.getName() + " 背包槽位 " + i
                            + " 失败，已按空槽处理: " + getErrorMessage(e));
                }
            }

            invTemp.setItem(i, itemStack);
        }
        
        for (int i = 0; i < 27; i++) {
            endTemp.setItem(i, player.getEnderChest().getItem(i));
        }
        
        String invData = ISerializer.serializerInventory(invTemp);
        String endData = ISerializer.serializerInventory(endTemp);
        
        // If Curios reading or serializing throws, curiosData stays null and a warning is logged;
        // persistCapturedSnapshot then counts that player as failed.
        boolean curiosExpected = CuriosSupport.isAvailable();
        String curiosData = null;
        if (curiosExpected) {
            try {
                curiosData = serializeCuriosItems(CuriosHandler.getCuriosItems(player));
            } catch (Exception e) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("player", player.getName());
                placeholders.put("error", getErrorMessage(e));
                sendWarning(languageManager.getMessage("snapshot.curios-save-failed", placeholders));
            }
        }

        return new CapturedSnapshot(player.getName(), invData, endData, curiosData, curiosExpected);
    }

    /**
     * 将 Curios 物品按每批最多 54 格序列化为多个库存，
     * 批次之间用 {@link #CURIOS_BATCH_SEPARATOR} 连接。
     *
     * @param curiosItems 已展开的 Curios 物品列表
     * @return 序列化结果；列表为空时返回一个空的 54 格库存
     */
    private String serializeCuriosItems(List<ItemStack> curiosItems) {
        // Example: 130 items give (130+53)/54 = 3 batches covering indexes 0–53, 54–107 and
        // 108–129; the last 22 items go into a 27-slot inventory. Items are cloned before being
        // placed.
        if (curiosItems == null || curiosItems.isEmpty()) {
            return ISerializer.serializerInventory(Bukkit.createInventory(null, 54));
        }

        StringBuilder curiosDataBuilder = new StringBuilder();
        int totalItems = curiosItems.size();
        int batchCount = (totalItems + 53) / 54;

        for (int batch = 0; batch < batchCount; batch++) {
            int batchStart = batch * 54;
            int batchEnd = Math.min(batchStart + 54, totalItems);
            int batchSize = batchEnd - batchStart;
            int invSize = calculateInventorySize(batchSize);
            Inventory curiosTemp = Bukkit.createInventory(null, invSize);
            for (int i = 0; i < batchSize; i++) {
                ItemStack item = curiosItems.get(batchStart + i);
                curiosTemp.setItem(i, item == null ? null : item.clone());
            }
            if (batch > 0) {
                curiosDataBuilder.append(CURIOS_BATCH_SEPARATOR);
            }
            curiosDataBuilder.append(ISerializer.serializerInventory(curiosTemp));
        }

        return curiosDataBuilder.toString();
    }

    private boolean persistCapturedSnapshot(CapturedSnapshot snapshot) {
        long startTime = System.currentTimeMillis();

        // Both writes are always attempted, even if the first fails. Curios is written only when
        // it was expected, and a null curiosData then counts as a failure.
        boolean inventorySaved = dataManager.saveSnapshot(snapshot.playerName, "inventory", snapshot.inventoryData);
        boolean enderChestSaved = dataManager.saveSnapshot(snapshot.playerName, "enderchest", snapshot.enderChestData);
        boolean curiosSaved = true;

        if (snapshot.curiosExpected) {
            curiosSaved = snapshot.curiosData != null
                    && dataManager.saveSnapshot(snapshot.playerName, "curios", snapshot.curiosData);
        }

        boolean success = inventorySaved && enderChestSaved && curiosSaved;
        if (success) {
            // The time reported for each player covers only its own writes, not the capture.
            long elapsed = System.currentTimeMillis() - startTime;
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", snapshot.playerName);
            placeholders.put("time", String.valueOf(elapsed));
            sendMessage(languageManager.getMessage("snapshot.save-player-success", placeholders));
        }
        return success;
    }

    /**
     * 计算库存大小（9 的倍数，最小 9，最大 54）
     * @param itemCount 物品数量
     * @return 库存大小
     */
    private int calculateInventorySize(int itemCount) {
        if (itemCount <= 0) {
            return 9;
        }
        // Rounds up to a multiple of 9 and clamps it to 9..54, e.g. 22 items → (30/9)*9 = 27
        // slots, while 0 or fewer gives 9.
        int size = ((itemCount + 8) / 9) * 9;
        return Math.min(54, Math.max(9, size));
    }

    public void savePlayerSnapshot(Player player) {
        // 采集必须在玩家所属区域/主线程完成，写库交给写库线程
        if (player == null ? !Bukkit.isPrimaryThread() : !IScheduler.isOwnedByCurrentRegion(player)) {
            if (player == null) {
                IScheduler.runGlobal(this, () -> savePlayerSnapshot(null));
            } else {
                IScheduler.runAtEntity(this, player, () -> savePlayerSnapshot(player));
            }
            return;
        }

        CapturedSnapshot snapshot;
        try {
            snapshot = capturePlayerSnapshot(player);
        } catch (Exception e) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", player == null ? "Unknown" : player.getName());
            placeholders.put("error", getErrorMessage(e));
            sendError(languageManager.getMessage("snapshot.save-player-failed", placeholders));
            return;
        }

        submitWrite(() -> persistCapturedSnapshot(snapshot));
    }
    
    private static boolean hasScheduler() {
        try {
            // Only checks whether the class can be loaded; a ClassNotFoundException means the
            // dependency is absent.
            Class.forName("pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    private String getErrorMessage(Throwable throwable) {
        if (throwable == null) {
            return "Unknown";
        }

        Throwable current = throwable;
        // Walks to the deepest cause and stops on a self-referencing cause. For example, a
        // RuntimeException wrapping an IOException with message "disk full" gives
        // "java.io.IOException: disk full".
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }

        String message = current.getMessage();
        if (message == null || message.isEmpty()) {
            return current.getClass().getName();
        }

        return current.getClass().getName() + ": " + message;
    }
    
    public void sendMessage(String message) {
        Bukkit.getConsoleSender().sendMessage(message);
    }
    
    public void sendWarning(String message) {
        // The prefix comes from the language file; the hard-coded prefix is used only before
        // languageManager exists.
        if (languageManager != null) {
            String prefix = languageManager.getMessage("console.warning-prefix");
            Bukkit.getConsoleSender().sendMessage(prefix + message);
        } else {
            Bukkit.getConsoleSender().sendMessage("§e[WARNING] " + message);
        }
    }
    
    public void sendError(String message) {
        if (languageManager != null) {
            String prefix = languageManager.getMessage("console.error-prefix");
            Bukkit.getConsoleSender().sendMessage(prefix + message);
        } else {
            Bukkit.getConsoleSender().sendMessage("§c[ERROR] " + message);
        }
    }
    
    /**
     * Null until onEnable has run.
     */
    public static SeekInventory getInstance() {
        return instance;
    }
    
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    public LanguageManager getLanguageManager() {
        return languageManager;
    }
    
    public DataManager getDataManager() {
        return dataManager;
    }
    
    public ClaimManager getClaimManager() {
        return claimManager;
    }

    public ClaimReporter getClaimReporter() {
        return claimReporter;
    }
}
