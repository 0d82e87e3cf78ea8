/*
 * Default helpers for naming and locating a stored data file. They cast this to StoredDataFile, so
 * any implementer must also be a StoredDataFile.
 */
package com.prisarel.antibot;

import java.io.File;

public interface DataFileLocator {

    default String describe() {
        String b = ((StoredDataFile) this).getBase();
        String c = ((StoredDataFile) this).getSuffix();
        return b + StringDecoder.decode("\u0526\u057d", (byte) 74, 70) + c;
    }

    String getPrefix();

    String getSuffix();

    boolean isReady();

    default File getDataFile(FileLocation fileLocation, boolean shadow) {
        // The data folder is used only when the directory name is non-empty and shadow is false.
        // Otherwise the base folder is used.
        File dataFile = new File(!((StoredDataFile) this).getDirectoryName().isEmpty() && !shadow ? fileLocation.dataFolder : fileLocation.baseFolder, ((StoredDataFile) this).buildPath(shadow));
        return dataFile;
    }

}
