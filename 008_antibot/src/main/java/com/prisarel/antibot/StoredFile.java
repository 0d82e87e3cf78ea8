/*
 * Describes a file stored as a name plus an extension. resolveFile places it under baseDirectory
 * when it has no entries or when path is true, and under entriesDirectory otherwise.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface StoredFile {

    List<ReplacedText> getEntries();

    @Nullable String getSuffix();

    String getDirectory();

    String getFileName();

    String getExtension();

    default String getFullPath() {
        return getFileName() + TokenDecoder.decode("\u048f\u04e6", (byte) 62, 67) + getExtension();
    }

    default File resolveFile(FileLocation location, boolean path) {
        // Implementations must also be ManagedFile, which supplies buildPath; any other
        // implementation fails this cast.
        return new File(getEntries().isEmpty() || path ? location.baseDirectory : location.entriesDirectory, ((ManagedFile) this).buildPath(path));
    }
}
