/*
 * Describes a profile's settings and builds its display name and file name from getBaseName and
 * getSuffix joined by decoded separators; resolveFile places that name under the provider's
 * dataFolder.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface ProfileSettings {

    boolean isEnabled();

    List<TaggedString> getEntries();

    String getSuffix();

    default String getDisplayName() {
        return getBaseName() + StringDecoder02.unscramble("", (byte)79, 66) + getSuffix();
    }

    String getBaseName();

    String getExtension();

    /**
     * The flag only decides whether one more decoded piece is appended; base name and suffix are
     * always included.
     */
    default String buildFileName(boolean withSuffix) {
        String base = getBaseName() + StringDecoder07.decrypt("", (byte)13, 69) + getSuffix() + StringDecoderH.decode("", (byte)13, 68);
        if (withSuffix) {
            base += DescriptorStrings.decrypt("", (byte)13, 69);
        }
        return base;
    }

    /**
     * token is passed on as buildFileName's flag.
     */
    default File resolveFile(ClassLoaderProvider dir, boolean token) {
        return new File(dir.dataFolder, buildFileName(token));
    }

    @Nullable
    String getOptionalToken();

    boolean isLocked();
}
