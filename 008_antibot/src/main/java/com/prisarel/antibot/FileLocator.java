/*
 * Gives file-backed resources their base path, prefix, suffix and validity, and builds paths and
 * File objects from them. Both default methods cast this to LocatedResource, so an implementer
 * that is not also a LocatedResource fails with ClassCastException.
 */
package com.prisarel.antibot;

import java.io.File;

import javax.annotation.Nullable;

public interface FileLocator {

    @Nullable
    String getBasePath();

    String getPrefix();

    String getSuffix();

    boolean isValid();

    default String getFullPath() {
        // The full path is the prefix, then a fixed decoded separator, then the suffix.
        return ((LocatedResource) this).getPrefix()
                + StringDecoder7.decode("\u0524\u057b", (byte) 72, 69)
                + ((LocatedResource) this).getSuffix();
    }

    /**
     * The join flag is passed to buildPath to form the file name.
     */
    default File resolveFile(FileLocation location, boolean join) {
        // Entries present and not joining: use the entry directory, otherwise the default one
        return new File(!((LocatedResource) this).getEntries().isEmpty() && !join
                ? location.entryDirectory
                : location.defaultDirectory,
                ((LocatedResource) this).buildPath(join));
    }
}
