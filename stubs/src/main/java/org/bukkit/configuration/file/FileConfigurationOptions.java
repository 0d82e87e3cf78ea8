// Stand-in for the Bukkit API (not served by any registry): only the members that the project calls.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {

    private String header;

    public String header() {
        return header;
    }

    public FileConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
