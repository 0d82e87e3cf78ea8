package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface DataFileProvider {

    /**
     * Returns the main name of the file, or {@code null}.
     */
    @Nullable
    String findName();

    String getPrefix();

    List<FileEntry> getEntries();

    String getSuffix();

    /**
     * Resolves the file in the location's primary directory when there are
     * entries and no fallback is requested, otherwise in its fallback directory.
     */
    default File resolveFile(FileLocation location, boolean checkFallback) {
        // PRIMARY is chosen only with non-empty entries and no fallback requested. Empty entries
        // always go to FALLBACK. The cast throws ClassCastException unless this is a
        // DataFileSource.
        File dir = !((DataFileSource) this).getEntries().isEmpty() && !checkFallback ? location.PRIMARY : location.FALLBACK;
        String name = ((DataFileSource) this).buildName(checkFallback);
        return new File(dir, name);
    }

    String getLabel();

}
