/*
 * Describes a stored file through its directory, base name, suffix, flags and profile list. Its
 * default methods build the file's path and display name from those parts.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface StorageConfig {

    String getSuffix();

    String getBaseName();

    default File getFile(PathConfig paths, boolean saving) {
        // The file sits in paths.folder under the display name, so the saving flag decides which
        // of two file names is returned.
        return new File(paths.folder, getDisplayName(saving));
    }

    boolean isEnabled();

    default String getFullPath() {
        return getDirectory() + StringDecryptor3.unmask("",(byte) 5, 67) + getBaseName();
    }

    @Nullable
    String getDescription();

    List<ProtectedString> getProfiles();

    default String getDisplayName(boolean saving) {
        // The name is the directory, a fixed string, the base name and a trailing string. When
        // saving, one more string is appended, which yields a separate file name.
        String s = getDirectory() + StringCipherZeta.unmask("",(byte) 96, 67) + getBaseName() + DecoderFive.decode("",(byte) 96, 65);
        if (saving) {
            s += DecoderTwo.decode("",(byte) 96, 65);
        }
        return s;
    }

    boolean isActive();

    String getDirectory();
}
