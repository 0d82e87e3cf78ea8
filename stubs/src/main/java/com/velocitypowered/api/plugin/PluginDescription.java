// Stand-in for the Velocity API (not served by any registry): only the members that the project calls.
package com.velocitypowered.api.plugin;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public interface PluginDescription {

    String getId();

    Optional<String> getVersion();

    List<String> getAuthors();

    Optional<Path> getSource();
}
