/*
 * Describes a data file by prefix, suffix, entries and flags, and derives its display name and
 * file name from the prefix and suffix.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface DataFileSource {

    String getBaseName();
    String getPrefix();
    boolean isEnabled();

    default File resolveFile(ClassLoaderFactory env, boolean binary) {
        return new File(env.directory, buildFileName(binary));
    }

    boolean isHidden();
    String getSuffix();

    @Nullable
    String getComment();

    default String getDisplayName() {
        return getPrefix() + StringCipher.decode("\u047a\u04d1", (byte) 55, 67) + getSuffix();
    }

    List<DataEntry> getEntries();

    /**
     * The name is the prefix, a decoded separator, the suffix and a decoded extension, and
     * useBinary appends one more decoded fragment, so the two resolveFile modes name different
     * files.
     */
    default String buildFileName(boolean useBinary) {
        String fileName = getPrefix() + StringCodec.decode("\u00f8", (byte) 38, 65) + getSuffix()
                + StringDecoder.decode("\u0510\u054d\u0545\u0557", (byte) 38, 69);
        if (useBinary) {
            fileName += StringDecoder.decode("\u0510\u0557\u0551\u0555", (byte) 38, 69);
        }
        return fileName;
    }
}
