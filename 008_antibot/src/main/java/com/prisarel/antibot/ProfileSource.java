package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface ProfileSource {

    String getName();

    @Nullable
    String getTag();

    String getBase();

    String getExtension();

    List<ReplacedText> getEntries();

    default File resolveFile(FileLocation location, boolean absolutePath) {
        return new File(!((ProfileDefinition) this).getEntries().isEmpty() && !absolutePath
                ? location.entriesDir
                : location.rootDir,
                ((ProfileDefinition) this).describeWithSuffix(absolutePath));
    }

    default String describe() {
        return ((ProfileDefinition) this).getBase() + StringDecoderDelta.decode("", (byte) 102, 70)
                + ((ProfileDefinition) this).getExtension();
    }

    default String describeWithSuffix(boolean executing) {
        String base = ((ProfileDefinition) this).getBase() + DecryptorA.decode("", (byte) 94, 69)
                + ((ProfileDefinition) this).getExtension() + CodeDecoder.decode("", (byte) 94, 65);
        if (executing) {
            base += Decoder11.decode("", (byte) 94, 69);
        }
        return base;
    }
}
