/*
 * Loads config.yml through IConfig, copies each setting into a field, and then resets out-of-range
 * numbers to their defaults with one warning per reset. The getters are meaningful only after
 * loadConfig has run; before that the fields hold Java defaults of false and 0. When loading
 * fails, hard-coded defaults are used, validation is skipped, and getConfig returns an empty
 * YamlConfiguration. Calling loadConfig again rereads the file and replaces every setting.
 */
package com.caldato.seekinventory.config;

import com.caldato.seekinventory.SeekInventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;

public class ConfigManager {
    private final SeekInventory plugin;
    private YamlConfiguration config;
    
    // 配置项
    private boolean autoSave;              // 是否自动记录快照
    private int saveInterval;              // 记录时间间隔
    private int maxSnapshots;              // 最多保存快照数量
    private int pageSize;                  // 每页显示数量
    private int autoCleanDays;             // 自动清理天数
    // ===== claim 配置 =====
    private int claimDefaultHours;         // grant 默认时长（小时）
    private int claimLogKeepDays;          // 发放记录保留天数
    private boolean claimAutoOpenOnGrant;  // 发放授权时自动打开
    private boolean claimJoinReminder;     // 登录时汇总提醒
    
    public ConfigManager(SeekInventory plugin) {
        this.plugin = plugin;
    }
    
    /**
     * 加载配置文件
     */
    public void loadConfig() {
        // 使用 Yukinoaapi 的 IConfig 加载配置文件
        config = IConfig.loadConfig(plugin, "", "config");
        
        // A null result takes the fallback path: an error is logged, an empty configuration
        // replaces the missing one, and setDefaults fills the fields before returning early.
        if (config == null) {
            plugin.sendError(plugin.getLanguageManager().getMessage("error.config-load-failed"));
            config = new YamlConfiguration();
            setDefaults();
            return;
        }
        
        // 读取配置项
        autoSave = config.getBoolean("auto-save", true);
        // Missing keys fall back to the same values setDefaults uses, so an absent key and a
        // failed load give identical settings.
        saveInterval = config.getInt("save-interval", 30);
        maxSnapshots = config.getInt("max-snapshots", 10);
        pageSize = config.getInt("page-size", 10);
        autoCleanDays = config.getInt("auto-clean-days", 3);
        claimDefaultHours = config.getInt("claim.default-hours", 12);
        claimLogKeepDays = config.getInt("claim.log-keep-days", 30);
        claimAutoOpenOnGrant = config.getBoolean("claim.auto-open-on-grant", true);
        claimJoinReminder = config.getBoolean("claim.join-reminder", true);
        
        // 验证配置值
        validateConfig();
    }
    
    /**
     * 设置默认值
     */
    private void setDefaults() {
        autoSave = true;
        saveInterval = 30;
        maxSnapshots = 10;
        pageSize = 10;
        autoCleanDays = 3;
        claimDefaultHours = 12;
        claimLogKeepDays = 30;
        claimAutoOpenOnGrant = true;
        claimJoinReminder = true;
    }
    
    /**
     * 验证配置值的合法性
     */
    private void validateConfig() {
        // Every numeric setting must be at least 1; zero or a negative value is logged and
        // replaced, e.g. save-interval: 0 becomes 30. Only claim.default-hours also has an upper
        // limit.
        if (saveInterval < 1) {
            warnReset("save-interval", "30");
            saveInterval = 30;
        }
        
        if (maxSnapshots < 1) {
            warnReset("max-snapshots", "10");
            maxSnapshots = 10;
        }
        
        if (pageSize < 1) {
            warnReset("page-size", "10");
            pageSize = 10;
        }
        
        if (autoCleanDays < 1) {
            warnReset("auto-clean-days", "3");
            autoCleanDays = 3;
        }

        // claim 配置项校验（超出合理范围回退默认值）
        if (claimDefaultHours < 1 || claimDefaultHours > 8760) {
            // The only two-sided range: values above 8760 or below 1 revert to 12.
            warnReset("claim.default-hours", "12");
            claimDefaultHours = 12;
        }
        if (claimLogKeepDays < 1) {
            warnReset("claim.log-keep-days", "30");
            claimLogKeepDays = 30;
        }
    }
    
    /**
     * Sends one warning naming the config key and the value it was reset to, filled into the
     * invalid-value-reset message.
     */
    private void warnReset(String field, String value) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("field", field);
        placeholders.put("value", value);
        plugin.sendWarning(plugin.getLanguageManager().getMessage("config.invalid-value-reset", placeholders));
    }
    
    // ===== Getters =====
    
    public boolean isAutoSave() {
        return autoSave;
    }
    
    public int getSaveInterval() {
        return saveInterval;
    }
    
    public int getMaxSnapshots() {
        return maxSnapshots;
    }
    
    public int getPageSize() {
        return pageSize;
    }
    
    public int getAutoCleanDays() {
        return autoCleanDays;
    }

    public int getClaimDefaultHours() {
        return claimDefaultHours;
    }

    public int getClaimLogKeepDays() {
        return claimLogKeepDays;
    }

    public boolean isClaimAutoOpenOnGrant() {
        return claimAutoOpenOnGrant;
    }

    public boolean isClaimJoinReminder() {
        return claimJoinReminder;
    }

    /**
     * Returns the loaded configuration object, the empty one after a failed load, or null before
     * loadConfig has run.
     */
    public YamlConfiguration getConfig() {
        return config;
    }
}
