package com.prisarel.antibot;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plugin's settings. Each constant is one setting, read through SettingsReader from the values
 * that reload stores with DebugSettings. The key of each setting is the constant's own name, the
 * settings file is named by the class's own name; the fallback is false, 0 or an empty list.
 */
public enum BotPunisher implements PluginConfig {
    RATE_LIMITED(Boolean.FALSE),
    STRICT_MODE(Boolean.FALSE),
    THRESHOLD(0),
    ATTACK_ACTIVE(Boolean.FALSE),
    NOTIFY(Boolean.FALSE),
    ADDRESS_LIST(Collections.emptyList()),
    STRICT_FLAG(Boolean.FALSE),
    LISTED_ADDRESSES(Collections.emptyList()),
    blockTime(0),
    expireTime(0),
    storeBlocked(Boolean.FALSE),
    attackThreshold(0),
    PRIMARY_DELAY(0),
    ATTEMPT_LIMIT(0),
    SECONDARY_DELAY(0),
    MISS_LIMIT(0),
    HIT_LIMIT(0),
    LEAVE_LIMIT(0),
    SUMMARY_INTERVAL(0),
    INSTANCE(Boolean.FALSE),
    CHECKING(Boolean.FALSE),
    MODE_A(Boolean.FALSE),
    OVERLOADED(Boolean.FALSE),
    MODE_B(Boolean.FALSE),
    PAGES(Collections.emptyList()),
    ENABLED(Boolean.FALSE),
    ADDRESSES(Collections.emptyList()),
    CURRENT(0);

    static final NameEntry ENTRY = new NameEntry(BotPunisher.class.getSimpleName(), values().length);

    static final Set<String> ENTRIES = ConcurrentHashMap.newKeySet();

    final Object fallback;

    BotPunisher(Object fallback) {
        this.fallback = fallback;
    }

    /**
     * Loads the settings file from the plugin's data folder and stores every setting; false when
     * the file could not be read.
     */
    public static boolean reload(BotPlugin<?> plugin, boolean startup) {
        ObjectFileCache config = new ObjectFileCache(ENTRY.getName(), plugin.getDataFolder());
        if (!config.hasValue()) {
            return false;
        }
        DebugSettings.storeAll(values(), ENTRY, config);
        return true;
    }

    public static void addEntries(String[] entries) {
        Collections.addAll(ENTRIES, entries);
    }

    public static void removeEntries(String[] entries) {
        for (String entry : entries) {
            ENTRIES.remove(entry);
        }
    }

    public static void clearEntries() {
        ENTRIES.clear();
    }

    public boolean asBoolean() {
        return isEnabled();
    }

    public int asInt() {
        return getInt();
    }

    public List<String> asList(Object... args) {
        return getStrings(args);
    }

    public boolean requiresPermission() {
        return isEnabled();
    }

    @Override
    public NameEntry getKey() {
        return ENTRY;
    }

    @Override
    public CommandArgs getSource() {
        return CommandArgs.of(name());
    }

    @Override
    public Object getFallback() {
        return fallback;
    }

    @Override
    public int getCount() {
        return ordinal();
    }
}
