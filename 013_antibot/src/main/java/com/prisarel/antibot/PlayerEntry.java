package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface PlayerEntry {

    String getBaseName();

    String getPrefix();

    String getSuffix();

    boolean isLegacy();

    List<ObfuscatedString> listEntries();

    @Nullable
    String getOverride();

    default String buildFileName(boolean lowerCase) {
        String fileName = getPrefix() + StringDecoderE.decode("", (byte) 79, 70) + getSuffix() + ErrorMessageDecoder.decode("", (byte) 79, 65);
        if (lowerCase) {
            fileName += ErrorMessageDecoder.decodeExtra("", (byte) 79, 67);
        }
        return fileName;
    }

    default String buildAltName() {
        return getPrefix() + MessageCatalogG.decode("", (byte) 26, 68) + getSuffix();
    }

    default File resolveFile(RuleSource ctx, boolean lowerCase) {
        File directory = listEntries().isEmpty() || lowerCase ? ctx.baseDirectory : ctx.entriesDirectory;
        return new File(directory, buildFileName(lowerCase));
    }

}
