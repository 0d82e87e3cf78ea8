/*
 * Supplies a base name, an extension, entries and an active flag, and from them builds file names
 * and resolves a File under one of two directories of a FileLocation.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface FileNameSource {

    @Nullable
    String getDescription();

    /**
     * The base and the extension are joined by a separator produced by a decoder call.
     */
    default String getFullName() {
        return getBase() + StringDecoderA.decodeString("\u053c\u0593", (byte) 96, 69) + getExtension();
    }

    /**
     * The v2 name is the plain name plus one more decoded suffix, so both names share the base,
     * separator, extension and first suffix.
     */
    default String buildFileName(boolean v2) {
        String fileName = getBase() + FileNameDecoder.decode("\u0128", (byte) 62, 66) + getExtension()
                + FileSuffixDecoder.decodeString("\u0528\u0565\u055d\u056f", (byte) 62, 69);
        if (v2) {
            fileName += VariantSuffixDecoder.decode("\u049d\u04e4\u04de\u04e2", (byte) 62, 68);
        }
        return fileName;
    }

    List<ReplacedText> getEntries();

    String getExtension();

    String getBase();

    // With entries present and v2 off the primary location is used, otherwise the secondary one.
    default File resolveFile(FileLocation location, boolean v2) {
        return new File(getEntries().isEmpty() || v2 ? location.SECONDARY : location.PRIMARY, buildFileName(v2));
    }

    boolean isActive();
}
