package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Describes a stored file through its base name, prefix, entries and flags. getEntries must not
 * return null.
 */
public interface FileStorage {

    String getBase();

    String getKey();

    String getPrefix();

    /**
     * Base and prefix joined by a fixed separator, with no file suffix.
     */
    default String getFullName() {
        return getBase() + StringDecoder.unscramble("\u03e1\u0438", (byte) 4, 68)
                + getPrefix();
    }

    @Nullable
    String getSecret();

    boolean isReadOnly();

    List<EncodedText> getEntries();

    /**
     * Builds the file name from base and prefix, adding one more suffix when the flag is set.
     *
     * @param encrypted whether the extra suffix is appended
     * @return the file name
     */
    default String describe(boolean encrypted) {
        // The same base-and-prefix pattern as getFullName, followed by a fixed suffix.
        String path = getBase() + ByteSource.decode("\u00de", (byte) 25, 66)
                + getPrefix() + FlagsList.reveal("\u0503\u0540\u0538\u054a", (byte) 25, 70);
        if (encrypted) {
            path = path + MinecraftExt.decode("\u00df\u0126\u0120\u0124", (byte) 25, 66);
        }
        return path;
    }

    /**
     * Resolves the file in one of the plugin file's folders, chosen by whether entries exist and by the flag.
     *
     * @return a File instance
     */
    default File getFile(PluginFile pluginFile, boolean encrypted) {
        // The data folder is used only when there are entries and the flag is false. Otherwise the
        // fallback folder is used, even when entries exist.
        String path = !getEntries().isEmpty() && !encrypted ? pluginFile.dataFolder : pluginFile.fallbackFolder;
        return new File(path, describe(encrypted));
    }
}
