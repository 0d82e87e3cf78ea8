package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface StorageTarget {

    default String getQualifiedName() {
        return getName() + StringDecoderH.F("", (byte)73, 70) + getPath();
    }

    String getName();

    @Nullable
    String getNote();

    boolean isActive();

    String getPath();

    String getKey();

    default String buildLabel(boolean asIdentifier) {
        String result = getName() + CipherDecoder.F("", (byte)119, 70) + getPath() + StringDecoderG.C("", (byte)119, 67);
        if (asIdentifier) {
            result = result + ErrorDecoder2.B("", (byte)119, 66);
        }
        return result;
    }

    List<StringPair2> getSessions();

    default File resolveFile(ClassLoaderHost host, boolean isLegacy) {
        return new File(!getSessions().isEmpty() && !isLegacy ? host.zeroOffset : host.cipherKeySeed, buildLabel(isLegacy));
    }
}
