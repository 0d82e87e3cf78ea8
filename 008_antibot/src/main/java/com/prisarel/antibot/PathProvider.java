/*
 * Builds file names from a base and an extension and resolves them to a File inside a
 * FileLocation. Implementers supply the base, extension, entries and other properties, and the
 * default methods only join strings. toFile feeds its custom flag to buildPath, so the directory
 * and the suffix are chosen together.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface PathProvider{

    default String getFullPath() {
        String base = this.getBase();
        final String extension = this.getExtension();
        // Base and extension are joined by a decoded separator, with no suffix.
        return base + StringDecoderF2.C("\u03ff\u0456", (byte) 14, 67) + extension;
    }

    default java.lang.String buildPath(final boolean withSuffix) {
        String path = this.getBase() + ErrorMessages.E("\u053f", (byte) 86, 69) + this.getExtension() + StringDecoderA2.F("\u0540\u057d\u0575\u0587", (byte) 86, 70);
        // The extra decoded text is appended only when withSuffix is true.
        if (withSuffix) {
            path += StringDecoderE4.E("\u0540\u0587\u0581\u0585", (byte) 86, 69);
        }
        return path;
    }

    String getSuffix();

    default File toFile(final FileLocation cacheLocation, final boolean custom) {
        // Custom files, and providers with an empty entry list, go to cacheLocation.directory. All
        // others go under cacheDir.
        return new File((this.getEntries().isEmpty() || custom) ? cacheLocation.directory : cacheLocation.cacheDir, this.buildPath(custom));
    }

    @Nullable String getName();

    boolean isCached();

    String getExtension();

    List<ReplacedText> getEntries();

    String getBase();

}
