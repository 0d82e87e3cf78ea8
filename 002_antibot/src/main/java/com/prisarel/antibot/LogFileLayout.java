/*
 * Describes where a log file lives, with its directory, names, entries and enabled state, and
 * builds path strings and a File from its base name and file name.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface LogFileLayout {

    String getDirectory();

    @Nullable
    String getPrefix();

    String getFileName();

    String getBaseName();

    List<LayoutEntry> getEntries();

    boolean isEnabled();

    default String getFullName() {
        return this.getBaseName() + ErrorTextDecoder.decode("", (byte) 53, 69) + this.getFileName();
    }

    /**
     * The extra suffix is appended only for old paths.
     */
    default String getPath(boolean old) {
        String path = this.getBaseName() + LogTextDecoder.decode("", (byte) 111, 68) + this.getFileName() + SuffixTextDecoder.decode("", (byte) 111, 65);
        if (old) {
            path = path + HostTextDecoder.decode("", (byte) 111, 66);
        }
        return path;
    }

    /**
     * The active directory is used only when there are entries and the file is not an archive;
     * otherwise the base directory is used, and archive also selects the old-style path.
     */
    default File resolveFile(TemplateValue now, boolean archive) {
        return new File(!this.getEntries().isEmpty() && !archive ? now.activeDirectory : now.baseDirectory, this.getPath(archive));
    }
}
