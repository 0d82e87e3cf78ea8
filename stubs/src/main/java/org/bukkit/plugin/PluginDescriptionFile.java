// Stand-in for the Bukkit API (not served by any registry): only the members that the project calls.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String website;
    private final List<String> authors = new ArrayList<>();

    /** Reads the values of a loaded plugin.yml, as the host does. */
    public PluginDescriptionFile(Map<?, ?> map) {
        this.name = String.valueOf(map.get("name"));
        this.version = map.get("version") == null ? null : String.valueOf(map.get("version"));
        this.website = map.get("website") == null ? null : String.valueOf(map.get("website"));
        if (map.get("author") != null)
            authors.add(String.valueOf(map.get("author")));
        if (map.get("authors") instanceof List<?> list)
            list.forEach(author -> authors.add(String.valueOf(author)));
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getAuthors() {
        return Collections.unmodifiableList(authors);
    }

    public String getWebsite() {
        return website;
    }
}
