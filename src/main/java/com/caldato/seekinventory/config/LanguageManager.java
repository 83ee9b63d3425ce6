/*
 * Loads the plugin's message texts and turns message keys into strings for the rest of the plugin.
 * loadLanguage must run before any lookup. It first refreshes config.yml and the bundled language
 * files when the major version changes, then makes sure every supported language file exists on
 * disk. Next it picks the language from the Language setting or the JVM locale. Finally it layers
 * the file on disk over the jar copy of that language, which in turn falls back to the jar copy of
 * en_us. The getMessage variants and getMessageList read from that layered configuration, and they
 * log and return a visible marker for keys missing at every layer.
 */
package com.caldato.seekinventory.config;

import com.caldato.seekinventory.SeekInventory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;

/**
 * 语言管理器
 * 负责加载和管理插件的多语言支持，使用 YukinoaAPI IConfig
 * 支持目标语言和 en_us（备份语言）双层还原机制
 */
public class LanguageManager {

    private final SeekInventory plugin;
    /**
     * Null until loadLanguage runs; it is reset to en_us when the chosen file cannot be loaded, so
     * it always names the language actually in use.
     */
    private String currentLanguage;
    /**
     * Null only before loadLanguage runs; afterwards it holds the loaded file or an empty
     * configuration, so the null checks in the lookup methods only catch calls made too early.
     */
    private FileConfiguration langConfig;

    // 默认语言（当系统语言和设置语言都不可用时使用）
    private static final String DEFAULT_LANGUAGE = "en_us";

    // 支持的语言列表
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList(
            "en_us", "zh_cn"
    );

    /**
     * Performs no loading; loadLanguage must be called before messages are read.
     */
    public LanguageManager(SeekInventory plugin) {
        this.plugin = plugin;
    }

    /**
     * 加载语言文件
     * 双层还原机制：
     * 1. 目标语言配置（如 zh_cn）- 主要语言
     * 2. 默认语言配置（en_us）- 备份语言，用于缺失的键
     */
    public void loadLanguage() {
        // 检查配置文件版本，大版本变化时覆盖
        handleConfigVersion();

        // 确保所有语言文件存在
        ensureAllLanguageFiles();

        // 检查配置文件中的语言设置（重新读盘，否则 reload 时仍是首次缓存的配置）
        plugin.reloadConfig();
        String configLang = plugin.getConfig().getString("Language", DEFAULT_LANGUAGE);
        // The value default, in any case, switches to locale detection; any other value is
        // lowercased and used as is, even if it is not in SUPPORTED_LANGUAGES, so a hand-added
        // file in the lang folder can be selected.
        if ("default".equalsIgnoreCase(configLang)) {
            // 自动检测系统语言
            this.currentLanguage = detectSystemLanguage();
            plugin.getServer().getConsoleSender().sendMessage("§7[§bSeekInventory§7] §7Auto-detected system language: §e" + currentLanguage);
        } else {
            // 使用指定的语言（支持所有语言代码）
            this.currentLanguage = configLang.toLowerCase();
        }

        // 加载目标语言配置（使用 IConfig 自动处理文件创建）
        YamlConfiguration targetLangConfig =
                IConfig.loadConfig(plugin, "lang", currentLanguage);

        if (targetLangConfig == null) {
            // 目标语言加载失败，尝试使用默认语言
            plugin.getServer().getConsoleSender()
                    .sendMessage("§e[SeekInventory] Failed to load language file '" + currentLanguage + "', using default language");
            currentLanguage = DEFAULT_LANGUAGE;
            targetLangConfig = IConfig.loadConfig(plugin, "lang", DEFAULT_LANGUAGE);
        }

        // If even en_us fails to load, an empty configuration with no defaults is used, so every
        // lookup returns a Missing marker instead of throwing.
        if (targetLangConfig == null) {
            plugin.getServer().getConsoleSender()
                    .sendMessage("§c[SeekInventory] Language file loading failed, using empty configuration");
            this.langConfig = new YamlConfiguration();
            return;
        }

        this.langConfig = targetLangConfig;

        // 设置默认语言作为备份
        try {
            // The fallback chain is built from jar resources, not disk files, so edits on disk
            // cannot remove a fallback; for zh_cn the lookup order is disk zh_cn, jar zh_cn, jar
            // en_us, and for en_us it is disk en_us, jar en_us.
            FileConfiguration defaultLangConfig = loadBundled(DEFAULT_LANGUAGE);
            // 如果当前语言就是默认语言，不再读第二次。
            FileConfiguration bundledCurrentLang = DEFAULT_LANGUAGE.equals(currentLanguage)
                    ? null : loadBundled(currentLanguage);
            // Places the jar copy of the current language in front of the jar en_us copy; if the
            // jar has no copy of that language, en_us alone becomes the defaults.
            if (bundledCurrentLang != null) {
                if (defaultLangConfig != null) bundledCurrentLang.setDefaults(defaultLangConfig);
                defaultLangConfig = bundledCurrentLang;
            }

            if (defaultLangConfig != null) {
                langConfig.setDefaults(defaultLangConfig);
            }
        } catch (Exception e) {
            // Any failure here keeps the loaded file without defaults instead of aborting the
            // load.
            plugin.getServer().getConsoleSender()
                    .sendMessage("§e[SeekInventory] Failed to load default language backup: " + e.getMessage());
        }
    }

    /**
     * 直接从 jar 内读取 lang 资源。
     */
    private FileConfiguration loadBundled(String language) throws IOException {
        // Returns null when the jar has no such resource, which loadLanguage treats as an absent
        // layer; the stream is parsed as UTF-8 and closed even if parsing throws.
        InputStream input = plugin.getResource("lang/" + language + ".yml");
        if (input == null) return null;
        try {
            return YamlConfiguration.loadConfiguration(
                    new InputStreamReader(input, StandardCharsets.UTF_8));
        } finally {
            input.close();
        }
    }

    /**
     * 确保所有支持的语言文件都已生成到磁盘
     */
    private void ensureAllLanguageFiles() {
        // Files are only written when absent, so local edits survive here; forced overwrites
        // happen earlier, in handleConfigVersion.
        IConfig.createDir(plugin, "lang");

        List<String> createdFiles = new ArrayList<>();
        for (String langCode : SUPPORTED_LANGUAGES) {
            String fileName = langCode + ".yml";
            File langFile = new File(plugin.getDataFolder(), "lang/" + fileName);

            if (!langFile.exists()) {
                // A false result is logged as a skip for that language; successful writes are
                // collected and reported in one console line.
                boolean created = IConfig.createResource(plugin, "lang", fileName, false);
                if (created) {
                    createdFiles.add(fileName);
                } else {
                    plugin.getServer().getConsoleSender()
                            .sendMessage("§e[SeekInventory] Language file " + fileName + " not in jar, skipping");
                }
            }
        }

        if (!createdFiles.isEmpty()) {
            plugin.getServer().getConsoleSender()
                    .sendMessage("§a[SeekInventory] Auto-generated language files: §e" + String.join(", ", createdFiles));
        }
    }

    /**
     * 自动检测系统语言
     * 根据 JVM 默认 Locale 匹配最接近的语言文件
     *
     * @return 匹配到的语言代码，没有匹配则返回 en_us
     */
    private String detectSystemLanguage() {
        // Only files already present in the lang folder count, which is why loadLanguage calls
        // ensureAllLanguageFiles before this.
        Locale systemLocale = Locale.getDefault();
        String language = systemLocale.getLanguage().toLowerCase();
        String country = systemLocale.getCountry().toLowerCase();

        // 尝试精确匹配：语言_国家
        String langCode = language + "_" + country;
        File langFile = new File(plugin.getDataFolder(), "lang/" + langCode + ".yml");
        if (langFile.exists()) {
            return langCode;
        }

        // 仅匹配语言（de_xx → de_de）
        String[] commonVariants = {
                language + "_" + language,  // de_de
                language + "_cn",           // zh_cn
                language + "_us",           // en_us
                language + "_gb"            // en_gb
        };

        // The first variant whose file exists wins; a de_AT locale tries de_at, then de_de, de_cn,
        // de_us and de_gb, and otherwise returns en_us.
        for (String variant : commonVariants) {
            File variantFile = new File(plugin.getDataFolder(), "lang/" + variant + ".yml");
            if (variantFile.exists()) {
                return variant;
            }
        }

        // 没有匹配到，返回默认语言
        return DEFAULT_LANGUAGE;
    }

    /**
     * 处理配置文件版本
     * 只比对大版本号（1.0.0 和 1.0.5 视为同一大版本，不重新执行更新）
     * 如果大版本号不同，覆盖所有配置文件
     */
    private void handleConfigVersion() {
        String pluginVersion = plugin.getDescription().getVersion();
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        boolean needOverwrite = false;
        // Read before createResource below writes the file, so a first run shows no update notice.
        boolean configExisted = configFile.exists();

        if (configExisted) {
            YamlConfiguration existingConfig = YamlConfiguration.loadConfiguration(configFile);
            // A missing ConfigVersion yields an empty string, which extractMajorVersion maps to
            // -1, so a config without the key differs from any parsable plugin version.
            String configVersion = existingConfig.getString("ConfigVersion", "");

            // 提取大版本号（第一个点号之前的部分）
            int pluginMajor = extractMajorVersion(pluginVersion);
            int configMajor = extractMajorVersion(configVersion);

            // 只比对大版本号
            if (pluginMajor != configMajor) {
                // Example: plugin 2.1.0 against config 1.9.3 compares 2 with 1 and overwrites,
                // while 1.0.5 against 1.0.0 compares 1 with 1 and keeps the files; if neither
                // version parses, both are -1 and nothing is overwritten.
                needOverwrite = true;
                plugin.getServer().getConsoleSender().sendMessage(
                        "§e[SeekInventory] Major version change ("
                                + configVersion + " → " + pluginVersion
                                + "), overwriting config files");
            }
        } else {
            // A first run with no config.yml also takes the overwrite path, writing config.yml and
            // every supported language file.
            needOverwrite = true;
        }

        // 执行覆盖（config.yml 确保存在 + 语言文件覆盖）
        IConfig.createResource(plugin, "", "config.yml", needOverwrite);
        if (needOverwrite) {
            IConfig.createDir(plugin, "lang");
            for (String langCode : SUPPORTED_LANGUAGES) {
                // Language files are rewritten with overwrite set to true, discarding local edits,
                // before ensureAllLanguageFiles runs.
                IConfig.createResource(plugin, "lang", langCode + ".yml", true);
            }
            // 仅在配置文件存在时显示提示
            if (configExisted) {
                plugin.getServer().getConsoleSender().sendMessage(
                        "§a[SeekInventory] Config files updated to new version");
            }
        }
    }

    /**
     * 提取版本号的大版本号（第一个点号之前的部分）
     *
     * @param version 版本号字符串（如 "1.0.0"）
     * @return 大版本号（如 1），无法解析则返回 -1
     */
    private int extractMajorVersion(String version) {
        // Only the text before the first dot is parsed: 1.0.5 gives 1, 12 gives 12, and v1.0
        // fails, logs a warning and gives -1.
        if (version == null || version.isEmpty()) return -1;
        try {
            String[] parts = version.split("\\.");
            // A string of only dots splits to an empty array, which gives -1.
            return parts.length > 0 ? Integer.parseInt(parts[0].trim()) : -1;
        } catch (NumberFormatException e) {
            plugin.getServer().getConsoleSender()
                    .sendMessage("§e[SeekInventory] Unable to parse version number: " + version);
            return -1;
        }
    }
    
    /**
     * 获取语言消息
     * @param path 消息路径（如 "gui.main_menu.start_search"）
     * @return 对应的消息文本
     */
    public String getMessage(String path) {
        if (langConfig == null) {
            return "§c[Language Error] " + path;
        }
        
        // getString also searches the layered defaults, so a key missing from the disk file still
        // resolves from the jar copies.
        String message = langConfig.getString(path);
        // Each lookup of an absent key logs again and returns a marker instead of null, so callers
        // never need a null check.
        if (message == null) {
            // 在控制台输出缺失的语言键
            plugin.getServer().getConsoleSender()
                  .sendMessage("§e[SeekInventory] Missing message: §7" + path);
            return "§c[Missing: " + path + "]";
        }

        return message;
    }
    
    /**
     * 获取语言消息列表
     * @param path 消息路径
     * @return 消息列表
     */
    public List<String> getMessageList(String path) {
        List<String> list = new ArrayList<>();
        
        if (langConfig == null) {
            list.add("§c[Language Error] " + path);
            return list;
        }
        
        // getStringList gives an empty list for an absent key, so a list that is present but empty
        // is also reported as missing.
        List<String> messages = langConfig.getStringList(path);
        if (messages.isEmpty()) {
            plugin.getServer().getConsoleSender()
                .sendMessage("§e[SeekInventory] Missing message list: §7" + path);
            list.add("§c[Missing: " + path + "]");
            return list;
        }
        
        // On success the configuration's own list is returned; the fallback branches return a new
        // one-element list.
        return messages;
    }
    
    /**
     * 获取格式化的消息
     * @param path 消息路径
     * @param placeholders 占位符映射
     * @return 格式化后的消息
     */
    public String getMessage(String path, Map<String, String> placeholders) {
        String message = getMessage(path);
        
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // Each {key} is replaced literally wherever it occurs, in the map's iteration
                // order; Found {count} items with count=3 gives Found 3 items, and a Missing
                // marker goes through the same replacement.
                message = message.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        
        return message;
    }
    
    /**
     * 获取带参数的消息
     * @param path 消息路径
     * @param key 参数名
     * @param value 参数值
     * @return 格式化后的消息
     */
    public String getMessage(String path, String key, String value) {
        return getMessage(path).replace("{" + key + "}", value);
    }
    
    /**
     * 获取当前语言
     * @return 当前语言代码
     */
    public String getCurrentLanguage() {
        return currentLanguage;
    }
    
    /**
     * 获取语言配置文件对象
     * @return FileConfiguration 对象
     */
    public FileConfiguration getConfig() {
        // Returns the field itself, so changes made through it affect later lookups.
        return langConfig;
    }
}
