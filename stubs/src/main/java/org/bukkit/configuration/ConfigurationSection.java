// Stand-in for the Bukkit API (not served by any registry): only the members that the project calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    boolean isSet(String path);

    Object get(String path);

    void set(String path, Object value);

    ConfigurationSection getConfigurationSection(String path);

    boolean getBoolean(String path);

    List<?> getList(String path, List<?> def);

    List<String> getStringList(String path);
}
