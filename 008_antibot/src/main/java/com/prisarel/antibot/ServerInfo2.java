/*
 * Describes a server entry by title, host, port, active flag and replaced-text entries, and builds
 * display strings from base and extension parts. The describe defaults cast this to NameParts, so
 * implementations must also implement it or a ClassCastException follows.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nullable;

public interface ServerInfo2 {

    @Nullable String getTitle();

    default String describe() {
        // Joins base and extension with a separator produced at runtime by StringDecoderN2.decode.
        return ((NameParts) this).getBase() + StringDecoderN2.decode("\u00d3\u012a", (byte) 26, 65)
                + ((NameParts) this).getExtension();
    }

    default String describeDetailed(boolean line) {
        String base = ((NameParts) this).getBase() + StringDecoderJ.decode("\u03fa", (byte) 8, 67)
                + ((NameParts) this).getExtension()
                + StringDecoderN2.unscramble("\u04f2\u052f\u0527\u0539", (byte) 8, 70);
        // The extra decoded suffix is appended only when line is true.
        if (line) {
            base += StringDecoderN2.decipher("\u03fb\u0442\u043c\u0440", (byte) 8, 68);
        }
        return base;
    }

    List<ReplacedText> getEntries();

    String getHost();

    boolean isActive();

    String getPort();

}
