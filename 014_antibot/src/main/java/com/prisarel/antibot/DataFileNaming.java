/*
 * Builds the path of a named data file by joining the base directory, encoded separator pieces and
 * the file name, then picks the directory that path is resolved against.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface DataFileNaming {

    default String getFullPath() {
        return getBaseDir() + StringDecoderF.decrypt("\u0534\u058b", (byte) 88, 69) + getFileName();
    }

    default String buildPath(boolean fallback) {
        String path = getBaseDir() + StringDecryptorF.decrypt("\u0513", (byte) 42, 70) + getFileName() + StringDecryptorE2.decrypt("\u0101\u013e\u0136\u0148", (byte) 42, 66);
        // With fallback set, one more encoded piece is appended after the fixed ending.
        if (fallback) {
            path += StringDecoderF3.decrypt("\u0461\u04a8\u04a2\u04a6", (byte) 42, 67);
        }
        return path;
    }

    boolean isEnabled();

    String getPrefix();

    @Nullable
    String getSuffix();

    String getFileName();

    /**
     * Resolves against PRIMARY when there are no entries or when migrating, otherwise against
     * FALLBACK; the migration flag also adds the extra piece in buildPath.
     */
    default File resolveFile(TextRegistry dir, boolean migration) {
        return new File(getEntries().isEmpty() || migration ? dir.PRIMARY : dir.FALLBACK, buildPath(migration));
    }

    String getBaseDir();

    List<TextPair> getEntries();
}
