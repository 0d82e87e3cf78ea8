/*
 * Default methods build file paths by casting this to PathProvider, so any implementer that is not
 * also a PathProvider throws ClassCastException.
 */
package com.prisarel.antibot;

import java.io.File;

import javax.annotation.Nullable;

public interface PluginFileSource {

    boolean isReady();

    /**
     * customFolder is chosen only when entries are non-empty and immutable is false; otherwise
     * defaultFolder is used, and the child path comes from buildPath(immutable).
     */
    default File resolveFile(FileLocation primaryRoot, boolean immutable) {
        return new File(!((PathProvider) this).getEntries().isEmpty() && !immutable ? primaryRoot.customFolder : primaryRoot.defaultFolder,
                ((PathProvider) this).buildPath(immutable));
    }

    default String getPath(boolean admin) {
        String path = ((PathProvider) this).getBase() + StringDecoderC.decode("\u011a", (byte) 55, 66) + ((PathProvider) this).getExtension() + StringDecoder2.decrypt("\u0488\u04c5\u04bd\u04cf", (byte) 55, 68);
        // admin adds one more fixed string to the end.
        if (admin) path += StringDecoderB2.decode("\u0488\u04cf\u04c9\u04cd", (byte) 55, 67);
        return path;
    }

    default String getDefaultPath() {
        return ((PathProvider) this).getBase() + StringDecoder2.decode("\u041d\u0474", (byte) 24, 67) + ((PathProvider) this).getExtension();
    }

    String getExtension();

    String getSuffix();

    @Nullable
    String getBaseName();
}
