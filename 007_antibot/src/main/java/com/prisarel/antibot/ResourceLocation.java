/*
 * Describes a resource by protocol, host, path, query and a list of entries, and derives URIs and
 * file locations from those parts. resolveFile names the file with buildUri and chooses its
 * directory from the entries list and the blocked flag.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface ResourceLocation {

    default File resolveFile(ClassDefiner sourceDir, boolean isBlocked) {
        // zeroB is chosen only when entries is non-empty and isBlocked is false. An empty list or
        // a blocked flag selects fallbackDir.
        return new File(!getEntries().isEmpty() && !isBlocked ? sourceDir.zeroB : sourceDir.fallbackDir,
                buildUri(isBlocked));
    }

    boolean isLocal();

    String getHostName();

    String getProtocol();

    String getPath();

    List<EncryptedText> getEntries();

    @Nullable
    String getQuery();

    default String toFullUri() {
        return getProtocol() +
                StringDecoderD2.decodeSeparator("\u04fd\u0554", (byte) 33, 70) + getPath();
    }

    default String buildUri(boolean isBlocked) {
        // The URI is built as protocol, separator, path, then a fixed suffix.
        String uri = getProtocol() + StringDecoderD2
                        .decode("\u0550", (byte) 122, 68) + getPath()
                        + CipherTextDecoderOne
                            .decodeSuffix("\u0564\u05a1\u0599\u05ab", (byte) 122, 69);

        // Blocked locations get one more fixed suffix after the first, so blocked and unblocked
        // names differ.
        if (isBlocked) {
            uri = uri + CipherTextDecoderOne
                            .decodeAuthority("\u0551\u0598\u0592\u0596", (byte) 122, 68);
        }

        return uri;
    }

}
