/*
 * Describes a named, switchable data file holding entries and an optional owner; its display path
 * and file name are built from prefix and suffix, and getFile resolves that name inside the
 * checker's data folder.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface PluginDataFile {
    String getName();

    boolean isEnabled();

    List<ObfuscatedText2> getEntries();

    String getPrefix();

    String getSuffix();

    default String getDisplayPath() {
        return getPrefix() + StringDecoder23.decode("", (byte)124, 65) + getSuffix();
    }

    default File getFile(ClassChecker checker, boolean useDat) {
        return new File(checker.dataFolder, buildFileName(useDat));
    }

    default String buildFileName(boolean useDat) {
        String fileName = getPrefix() + StringDecoder16.decode("", (byte)15, 70) + getSuffix() + CodedStrings.decode("", (byte)15, 66);
        // With useDat set, one more piece is appended, so true and false yield different file
        // names.
        if (useDat) {
            fileName = fileName + CipherStringHelper.decodeSecondary("", (byte)15, 68);
        }
        return fileName;
    }

    @Nullable String getOwner();

    boolean isValid();
}
