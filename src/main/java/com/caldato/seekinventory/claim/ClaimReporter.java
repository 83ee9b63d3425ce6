/*
 * Reports claims to operators and to holders of si.claim.report. submit stores a log through the
 * claim manager off the main thread, then messages every online admin on the global scheduler. It
 * marks the log reported only if at least one admin was online. Logs that nobody saw stay
 * unreported until an admin joins; the join listener then waits 60 ticks and calls deliverPending, which
 * sends every unreported line to that admin. Database calls always run async, while messaging runs
 * on the global or entity scheduler.
 */
package com.caldato.seekinventory.claim;

import com.caldato.seekinventory.SeekInventory;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

public class ClaimReporter {

    private final SeekInventory plugin;
    /**
     * Shared by every buildMessage call to render epoch-second timestamps as local date-time text;
     * it is immutable, so calls on several threads can use it at once.
     */
    private final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    public static final String REPORT_PERMISSION = "si.claim.report";

    public ClaimReporter(SeekInventory plugin) {
        this.plugin = plugin;
    }

    /**
     * Without this call, admins who join later never receive pending reports.
     */
    public void registerListener() {
        Bukkit.getPluginManager().registerEvents(new JoinListener(), plugin);
    }

    public void submit(final ClaimLog log) {
        // A disabled plugin cannot schedule tasks, so the log is stored on the calling thread and
        // nobody is notified. It stays unreported and is delivered when the next admin joins.
        if (!plugin.isEnabled()) {
            plugin.getClaimManager().insertLog(log);
            return;
        }
        IScheduler.runAsync(plugin, new Runnable() {
            @Override
            public void run() {
                long id = plugin.getClaimManager().insertLog(log);
                // A negative id means the insert failed, so nothing is announced or marked.
                if (id < 0) return;

                final String message = buildMessage(log);
                IScheduler.runGlobal(plugin, new Runnable() {
                    @Override
                    public void run() {
                        List<Player> admins = getOnlineAdmins();
                        // With no admin online, the log is left unreported so that deliverPending
                        // can send it later.
                        if (admins.isEmpty()) return;

                        for (Player admin : admins) {
                            admin.sendMessage(IString.color(message));
                        }

                        // Marked only after sending, and in a list because markReported works on
                        // batches of ids.
                        final List<Long> ids = new ArrayList<Long>();
                        ids.add(id);
                        IScheduler.runAsync(plugin, new Runnable() {
                            @Override
                            public void run() {
                                plugin.getClaimManager().markReported(ids);
                            }
                        });
                    }
                });
            }
        });
    }

    public void deliverPending(final Player admin) {
        IScheduler.runAsync(plugin, new Runnable() {
            @Override
            public void run() {
                // Reading and formatting happen off the main thread; only the sending is moved to
                // the admin's entity scheduler.
                List<ClaimLog> pending = plugin.getClaimManager().getUnreportedLogs();
                if (pending.isEmpty()) return;

                final List<String> messages = new ArrayList<String>();
                final List<Long> ids = new ArrayList<Long>();
                for (ClaimLog log : pending) {
                    messages.add(buildMessage(log));
                    ids.add(log.getId());
                }

                IScheduler.runAtEntity(plugin, admin, new Runnable() {
                    @Override
                    public void run() {
                        // If the admin left during the async read, nothing is marked, and the logs
                        // wait for the next join.
                        if (!admin.isOnline()) return;

                        Map<String, String> ph = new HashMap<String, String>();
                        ph.put("count", String.valueOf(messages.size()));
                        admin.sendMessage(IString.color(plugin.getLanguageManager().getMessage("claim.report-pending-header", ph)));

                        for (String m : messages) {
                            admin.sendMessage(IString.color(m));
                        }

                        IScheduler.runAsync(plugin, new Runnable() {
                            @Override
                            public void run() {
                                plugin.getClaimManager().markReported(ids);
                            }
                        });
                    }
                });
            }
        });
    }

    private String buildMessage(ClaimLog log) {
        Map<String, String> ph = new HashMap<String, String>();
        ph.put("player", log.getPlayerName());
        ph.put("type", getTypeDisplay(log.getGrantType()));
        ph.put("snapshot", dateFormat.format(Instant.ofEpochSecond(log.getSnapshotTime())));
        ph.put("time", dateFormat.format(Instant.ofEpochSecond(log.getClaimedAt())));
        ph.put("count", String.valueOf(log.getItemCount()));
        ph.put("items", log.getItemSummary());
        ph.put("remaining", String.valueOf(log.getRemainingAfter()));
        return plugin.getLanguageManager().getMessage("claim.report-line", ph);
    }

    /**
     * Any type other than inventory or enderchest, including null, gets the curios label.
     */
    public String getTypeDisplay(String type) {
        if ("inventory".equals(type)) return plugin.getLanguageManager().getMessage("snapshot.type-inventory");
        if ("enderchest".equals(type)) return plugin.getLanguageManager().getMessage("snapshot.type-enderchest");
        return plugin.getLanguageManager().getMessage("snapshot.type-curios");
    }

    private List<Player> getOnlineAdmins() {
        List<Player> admins = new ArrayList<Player>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Operators count as admins even without the report permission.
            if (p.isOp() || p.hasPermission(REPORT_PERMISSION)) {
                admins.add(p);
            }
        }
        return admins;
    }

    private class JoinListener implements Listener {
        @EventHandler
        public void onPlayerJoin(PlayerJoinEvent evt) {
            final Player player = evt.getPlayer();
            // The same admin test as getOnlineAdmins, so only players who could receive live
            // reports get pending ones.
            if (!player.isOp() && !player.hasPermission(REPORT_PERMISSION)) return;

            IScheduler.runAtEntityLater(plugin, player, new Runnable() {
                @Override
                public void run() {
                    // Checked again because the player may leave during the delay.
                    if (!player.isOnline()) return;
                    deliverPending(player);
                }
            }, 60L);
        }
    }
}
