/*
 * Uses the bundled zip4j ZipFile to pack a file or folder into an archive and to extract a whole
 * archive into a folder.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.zip4j.ZipFile;

import java.io.File;
import java.io.IOException;

public class ZipHelper {

    public static void compressToZip(File file, File dest) throws IOException {
        // try-with-resources closes the archive even when adding content throws.
        try (ZipFile zipFile = new ZipFile(dest)) {
            if (file.isDirectory()) {
                zipFile.addFolder(file);
            } else {
                zipFile.addFile(file);
            }
        }
    }

    public static void unzip(File file, File destFolder) throws IOException {
        try (ZipFile zipFile = new ZipFile(file)) {
            // extractAll takes a path string, hence destFolder.toString().
            zipFile.extractAll(destFolder.toString());
        }
    }

}
