/*
 * Describes a source of log entries, with its base name, host and extension. Default methods build
 * display names from these parts and map the source to a File in one of two folders.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface LogSource {

    List<ReplacedText> getEntries();

    @Nullable
    String findLabel();

    String getBase();

    String getHost();

    String getExtension();

    default String describeFull() {
        // Joins the base and the extension with a decoded separator.
        return getBase() + StringDecoder10.C("\u03fc\u0453", (byte) 13, 67) + getExtension();
    }

    default String describe(boolean log) {
        String message = getBase() + CodeDecoder.C("\u0547", (byte) 119, 67) + getExtension() + Decoder8.C("\u0548\u0585\u057d\u058f", (byte) 119, 67);
        // When log is true, a further decoded suffix is appended to the name.
        return log ? message + MessageDecoderF.B("\u019b\u01e2\u01dc\u01e0", (byte) 119, 66) : message;
    }

    default File toFile(FileLocation logFolder, boolean full) {
        // The fallback folder is chosen when there are no entries or full is true. Otherwise the
        // primary folder is used, and full also picks the name form.
        return new File(getEntries().isEmpty() || full ? logFolder.fallback : logFolder.primary, describe(full));
    }

    boolean isReady();

}
