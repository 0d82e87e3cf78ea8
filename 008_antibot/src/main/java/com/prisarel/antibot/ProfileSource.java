/*
 * Describes a named profile by base name, extension, optional tag and replacement entries, and
 * builds its file name and location from these. resolveFile relies on describeWithSuffix for the
 * file name.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface ProfileSource {

    String getName();

    @Nullable
    String getTag();

    String getBase();

    String getExtension();

    List<ReplacedText> getEntries();

    /**
     * Profiles with entries use entriesDir unless absolutePath is set. With no entries, or with
     * absolutePath true, rootDir is used, so an empty entry list always lands in rootDir.
     */
    default File resolveFile(FileLocation location, boolean absolutePath) {
        return new File(!((ProfileSource) this).getEntries().isEmpty() && !absolutePath
                ? location.entriesDir
                : location.rootDir,
                ((ProfileSource) this).describeWithSuffix(absolutePath));
    }

    default String describe() {
        return ((ProfileSource) this).getBase() + StringDecoderDelta.decode("", (byte) 102, 70)
                + ((ProfileSource) this).getExtension();
    }

    /**
     * The result is base, a decoded separator, extension and a decoded suffix. When executing is
     * true, one more decoded piece is appended.
     */
    default String describeWithSuffix(boolean executing) {
        String base = ((ProfileSource) this).getBase() + DecryptorA.decode("", (byte) 94, 69)
                + ((ProfileSource) this).getExtension() + CodeDecoder.decode("", (byte) 94, 65);
        if (executing) {
            base += Decoder11.decode("", (byte) 94, 69);
        }
        return base;
    }
}
