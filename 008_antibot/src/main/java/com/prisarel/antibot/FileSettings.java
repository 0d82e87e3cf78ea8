/*
 * Describes a settings file by name, secret, enabled flag, entries, prefix and suffix, and derives
 * a full name and a File location from them.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface FileSettings {

    String getName();

    /**
     * Implementations must also be FileSettings, or this cast throws ClassCastException.
     */
    default String getFullName() {
        // Joins prefix and suffix around a separator that is decoded on each call.
        return ((FileSettings) this).getPrefix()
                + StringDecoderA2.decode("\u0441\u0498", (byte) 36, 68)
                + ((FileSettings) this).getSuffix();
    }

    @Nullable String getSecret();

    boolean isEnabled();

    List<ReplacedText> getEntries();

    String getPrefix();

    String getSuffix();

    default File getFile(FileLocation location, boolean resource) {
        // The directory is defaultDirectory when there are no entries or resource is true. For
        // example, two entries with resource false pick entriesDirectory.
        return new File(((FileSettings) this).getEntries().isEmpty() || resource
                ? location.defaultDirectory
                : location.entriesDirectory,
                ((FileSettings) this).buildPath(resource));
    }
}
