/*
 * Tests the plugin's own commands: delete of the held item across all players, help and reload
 * from a player and from the console, tab completion, and the choice of language file. Each test
 * drives a started server with scripted lines and checks the replies, the live inventories or the
 * files in the plugin folder.
 */
package com.caldato.seekinventory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CommandsTest extends ServerTest {
    @Test
    void deleteRemovesTheHeldItemEverywhereButFromOpenOfflineViews() throws Exception {
        start();
        // Bob holds 4 plain diamonds, 2 diamonds named Shiny and 1 in the ender chest, then goes
        // offline. Carl holds 7 and is offline, and op Dan keeps Carl's inventory open. Alex holds
        // one plain diamond.
        run("@Bob join", "@Bob give 3 DIAMOND 4", "@Bob give 4 DIAMOND 2 Shiny", "@Bob ender 2 DIAMOND 1", "@Bob quit",
                "@Carl join", "@Carl give 0 DIAMOND 7", "@Carl quit",
                "@Steve join", "@Steve give 5 DIAMOND 6", "@Steve ender 1 DIAMOND 3",
                "@Dan join op", "@Dan /inv Carl", "@Alex join op", "@Alex give 2 DIAMOND 1", "@Alex hold 2");
        // Delete matches plain diamonds whatever the amount, leaves the named stack alone, and
        // skips Carl because an offline view of him is open.
        String out = run("@Steve /seekinventory delete", "@Alex /seekinventory delete", "@Dan close");
        assertTrue(out.contains("[Steve] You do not have permission."), out);
        assertTrue(out.contains("[Alex] Carl is being edited offline, skipped."), out);
        assertTrue(out.contains("[Alex] Removed 4 from the inventory of Bob (offline)."), out);
        assertTrue(out.contains("[Alex] Removed 1 from the ender chest of Bob (offline)."), out);
        assertTrue(out.contains("[Alex] Removed 6 from the inventory of Steve."), out);
        assertTrue(out.contains("[console] Removed 3 from the ender chest of Steve."), out);
        Player steve = Bukkit.getPlayerExact("Steve");
        assertNull(steve.getInventory().getItem(5));
        assertNull(steve.getEnderChest().getItem(1));
        // The rejoin shows that Bob's offline file kept only the Shiny stack, while Carl's 7
        // diamonds are untouched.
        out = run("@Bob join", "@Bob items", "@Carl join", "@Carl items");
        assertTrue(out.contains("[Bob items] inventory 4: DIAMOND x2 \"Shiny\""), out);
        assertFalse(out.contains("[Bob items] inventory 3") || out.contains("[Bob items] ender"), out);
        assertTrue(out.contains("[Carl items] inventory 0: DIAMOND x7"), out);
    }

    @Test
    void helpAndReloadFromAPlayerAndTheConsole() throws Exception {
        start();
        // Non-op Steve still sees help but is refused reload, and the console cannot open an
        // inventory view.
        String out = run("@Steve join", "@Steve /seekinventory", "seekinventory help", "@Steve /seekinventory reload",
                "seekinventory inv Steve");
        assertTrue(out.contains("[Steve] ===== SeekInventory =====") && out.contains("[Steve] /inv <player> - "), out);
        assertTrue(out.contains("[console] ===== SeekInventory =====") && out.contains("[console] /seekinventory curios"), out);
        assertTrue(out.contains("[Steve] You do not have permission."), out);
        assertTrue(out.contains("[console] Only players can use this command."), out);

        // Appends an invalid page size, which a reload replaces with 10 and reports.
        Files.writeString(folder.toPath().resolve("plugins/SeekInventory/config.yml"), "page-size: 0\n",
                StandardOpenOption.APPEND);
        out = run("seekinventory reload", "@Alex join op", "@Alex /seekinventory reload");
        assertTrue(out.contains("[console] Config and language reloaded."), out);
        assertTrue(out.contains("Invalid value for page-size, reset to 10."), out);
        assertTrue(out.contains("[Alex] Config and language reloaded."), out);
    }

    @Test
    void tabCompletion() throws Exception {
        start();
        run("@Alex join op", "@Steve join");
        // Ops see every subcommand while Steve sees only help. Player names complete from any case
        // of the prefix, and Steve gets nothing for inv and claim list.
        String[][] cases = {
            {"@Alex", "/seekinventory ", "help, reload, inv, end, curios, check, checkid, delete, save, timeinv, timeend, "
                    + "openinv, openend, timecurios, opencurios"},
            {"@Steve", "/seekinventory ", "help"},
            {"@Alex", "/seekinventory timeinv s", "Steve"},
            {"@Alex", "/inv St", "Steve"},
            {"@Steve", "/inv ", "(none)"},
            {"@Alex", "/seekclaim ", "info, list, open, grant, revoke, query, log"},
            {"@Alex", "/seekclaim grant Steve ", "inv, end, curios, all"},
            {"@Steve", "/seekclaim ", "info, list, open"},
            {"@Steve", "/seekclaim list ", "(none)"}};
        for (String[] c : cases) {
            tab(c[0], c[1], c[2]);
        }
        // Once Steve holds an ender chest grant, claim list offers its type.
        plugin().getClaimManager().grant("Steve", "enderchest", 1, 1, "test");
        tab("@Steve", "/seekclaim list ", "end");
    }

    private void tab(String player, String line, String expected) {
        String out = run(player + " tab " + line);
        // The completion list is expected on the last output line.
        assertTrue(out.endsWith(" tab] " + expected + "\n"), out);
    }

    @Test
    void languageIsChosenByConfigSwitchedByReloadAndFallsBackToTheBundledFile() throws Exception {
        Path data = folder.toPath().resolve("plugins/SeekInventory");
        Files.createDirectories(data);
        // The config selects zh_cn, so the bundled Chinese permission text is used.
        Files.writeString(data.resolve("config.yml"), "ConfigVersion: '1.0.0'\nLanguage: zh_cn\n");
        start();
        String out = run("@Steve join", "@Steve /seekinventory reload");
        assertTrue(out.contains("[Steve] 你没有权限。"), out);

        Path zh = data.resolve("lang/zh_cn.yml");
        // Edits the permission text and drops the reload-success key. After the reload the edited
        // text shows, and the missing key falls back to the bundled file.
        String text = Files.readString(zh).replace("你没有权限。", "无权限").replaceAll("\n\\s*reload-success:[^\n]*", "");
        Files.writeString(zh, text);
        out = run("seekinventory reload", "@Steve /seekinventory reload");
        assertTrue(out.contains("[console] 配置和语言已重载。"), out);
        assertTrue(out.contains("[Steve] 无权限"), out);

        // Switching to en_us and reloading brings the English texts back.
        Files.writeString(data.resolve("config.yml"), "ConfigVersion: '1.0.0'\nLanguage: en_us\n");
        out = run("seekinventory reload", "@Steve /seekinventory reload");
        assertTrue(out.contains("[console] Config and language reloaded."), out);
        assertTrue(out.contains("[Steve] You do not have permission."), out);

        Locale locale = Locale.getDefault();
        try {
            // With Language set to default, the JVM default locale picks the language. It is set
            // to Simplified Chinese here and restored afterwards, so that other tests keep their
            // locale.
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            Files.writeString(data.resolve("config.yml"), "ConfigVersion: '1.0.0'\nLanguage: default\n");
            assertTrue(run("seekinventory reload").contains("[console] 配置和语言已重载。"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
