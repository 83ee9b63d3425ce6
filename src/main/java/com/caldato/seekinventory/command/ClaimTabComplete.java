/*
 * Suggests completions for the claim command by argument position. The first word offers only the
 * subcommands the sender's permissions allow. Later words offer snapshot types, online player
 * names or fixed numbers, chosen by the lowercased subcommand. Type lists come either from the
 * sender's usable grants through the plugin's claim manager, or from the base types plus curios
 * when CuriosSupport reports it available. Word suggestions pass through a case-insensitive prefix
 * filter, while number suggestions are returned as they are.
 */
package com.caldato.seekinventory.command;

import com.caldato.seekinventory.SeekInventory;
import com.caldato.seekinventory.claim.ClaimGrant;
import com.caldato.seekinventory.curios.CuriosSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Tab 补全
 *
 * si.claim 提供基础子命令补全；
 * si.claim.grant / si.claim.log 提供管理补全。
 */
public class ClaimTabComplete implements TabCompleter {

    /**
     * Each group is shown only when the sender holds its permission; a sender with all three sees
     * info, list, open, grant, revoke, query, log in that order.
     */
    private static final List<String> PLAYER_COMMANDS = Arrays.asList("info", "list", "open");
    private static final List<String> GRANT_COMMANDS = Arrays.asList("grant", "revoke", "query");
    private static final List<String> LOG_COMMANDS = Arrays.asList("log");

    /**
     * Short type names typed by users; getOwnedTypes maps stored grant types onto these same
     * names.
     */
    private static final List<String> BASE_TYPES = Arrays.asList("inv", "end");
    private static final String CURIOS_TYPE = "curios";

    private final SeekInventory plugin;

    public ClaimTabComplete(SeekInventory plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // First word: the subcommand list is built from permissions and then cut to entries
        // starting with the input, e.g. "re" for a grant holder gives only "revoke".
        if (args.length == 1) {
            List<String> subs = new ArrayList<>();
            if (sender.hasPermission("si.claim")) {
                subs.addAll(PLAYER_COMMANDS);
            }
            if (sender.hasPermission("si.claim.grant")) {
                subs.addAll(GRANT_COMMANDS);
            }
            if (sender.hasPermission("si.claim.log")) {
                subs.addAll(LOG_COMMANDS);
            }
            completions.addAll(filter(subs, args[0]));
            return completions;
        }

        // Lowercased so "GRANT" and "grant" complete alike, since every case below is lowercase.
        String sub = args[0].toLowerCase();
        if (args.length == 2) {
            switch (sub) {
                case "open": // 第一参数：选快照类型
                case "list": // 第一参数：选快照类型
                    // Only types the sender holds a usable grant for are offered; info has no case
                    // here and gets nothing.
                    completions.addAll(filter(getOwnedTypes(sender), args[1]));
                    break;
                case "grant":
                case "revoke":
                case "query":
                case "log":
                    // Names are offered only with the permission owning the subcommand: log needs
                    // si.claim.log, the other three need si.claim.grant.
                    if (hasAdminPermission(sender, sub)) {
                        completions.addAll(filter(getOnlinePlayerNames(), args[1]));
                    }
                    break;
                default:
                    break;
            }
            return completions;
        }

        if (args.length == 3) {
            switch (sub) {
                case "list":
                    // Fixed suggestions that skip filter, so they appear whatever the third word
                    // already holds.
                    completions.addAll(Arrays.asList("1", "2", "3"));
                    break;
                case "grant":
                    if (sender.hasPermission("si.claim.grant")) {
                        List<String> types = getAllTypes();
                        // getAllTypes returns a new ArrayList, so adding "all" never touches
                        // BASE_TYPES, whose Arrays.asList backing cannot grow; revoke gets the
                        // same list without "all".
                        types.add("all");
                        completions.addAll(filter(types, args[2]));
                    }
                    break;
                case "revoke":
                    if (sender.hasPermission("si.claim.grant")) {
                        completions.addAll(filter(getAllTypes(), args[2]));
                    }
                    break;
                case "log":
                    if (sender.hasPermission("si.claim.log")) {
                        completions.addAll(Arrays.asList("1", "2", "3"));
                    }
                    break;
                default:
                    break;
            }
            return completions;
        }

        if (args.length == 4 && "grant".equals(sub) && sender.hasPermission("si.claim.grant")) {
            completions.addAll(Arrays.asList("1", "2", "3", "5", "10"));
            return completions;
        }

        if (args.length == 5 && "grant".equals(sub) && sender.hasPermission("si.claim.grant")) {
            completions.addAll(Arrays.asList("12", "24", "48", "72"));
        }

        return completions;
    }

    /**
     * Maps each admin subcommand to its permission; anything other than log falls back to
     * si.claim.grant.
     */
    private boolean hasAdminPermission(CommandSender sender, String sub) {
        if ("log".equals(sub)) {
            return sender.hasPermission("si.claim.log");
        }
        return sender.hasPermission("si.claim.grant");
    }

    private List<String> getAllTypes() {
        List<String> types = new ArrayList<>(BASE_TYPES);
        if (CuriosSupport.isAvailable()) {
            types.add(CURIOS_TYPE);
        }
        return types;
    }

    /**
     * Non-player senders get an empty list. Each usable grant, at most one per type, adds its
     * short name, and unknown grant types are skipped.
     */
    private List<String> getOwnedTypes(CommandSender sender) {
        List<String> types = new ArrayList<>();
        if (!(sender instanceof Player)) {
            return types;
        }
        for (ClaimGrant grant : plugin.getClaimManager().getUsableGrants(sender.getName())) {
            String grantType = grant.getGrantType();
            if ("inventory".equals(grantType)) {
                types.add("inv");
            } else if ("enderchest".equals(grantType)) {
                types.add("end");
            } else if (CURIOS_TYPE.equals(grantType)) {
                types.add(CURIOS_TYPE);
            }
        }
        return types;
    }

    private List<String> getOnlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    /**
     * Case-insensitive prefix match that keeps each option's original casing; an empty input
     * matches every option.
     */
    private List<String> filter(List<String> options, String input) {
        String lower = input.toLowerCase();
        return options.stream()
                .filter(option -> option.toLowerCase().startsWith(lower))
                .collect(Collectors.toList());
    }
}
