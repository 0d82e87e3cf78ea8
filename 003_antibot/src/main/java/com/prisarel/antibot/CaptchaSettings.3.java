package com.prisarel.antibot;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;

import lombok.Getter;

public class CaptchaSettings {

    public static CaptchaSettings secondInstance;
    public static CaptchaSettings instance;

    @Getter private final boolean hidden, animated, flipped;
    @Getter private final String name;
    @Getter private final boolean locked;
    @Getter private final int depth2;
    private final int columns;
    private final int minCount;
    private final int maxCount;

    // Obfuscation keys passed to the tag name decoders below.
    private static int decodeMask1, decodeMask2, decodeMask3, decodeMask4, decodeMask5, decodeMask6, decodeMask7,
            decodeMask8, decodeMask9, decodeMask10, decodeMask11, decodeMask12, decodeMask13, decodeMask14,
            decodeMask15, decodeMask16, decodeMask17, decodeMask18, decodeMask19, decodeMask20, decodeMask21,
            decodeMask22, decodeMask23, decodeMask24, decodeMask25, decodeMask26, decodeMask27, decodeMask28,
            decodeMask29, decodeMask30, decodeMask31, decodeMask32, decodeMask33, decodeMask34;
    private static long decodeSeed1, decodeSeed2, decodeSeed3, decodeSeed4, decodeSeed5, decodeSeed6, decodeSeed7,
            decodeSeed8, decodeSeed9, decodeSeed10, decodeSeed11, decodeSeed12, decodeSeed13, decodeSeed14,
            decodeSeed15, decodeSeed16, decodeSeed17, decodeSeed18, decodeSeed19, decodeSeed20, decodeSeed21,
            decodeSeed22, decodeSeed23, decodeSeed24, decodeSeed25, decodeSeed26, decodeSeed27, decodeSeed28,
            decodeSeed29, decodeSeed30, decodeSeed31, decodeSeed32, decodeSeed33, decodeSeed34;

    // Links an invokedynamic call site to this class's static dispatch method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // The method name comes from a byte array and the descriptor is decoded when the call
            // site links, resolved with this class's loader. asType adapts the handle to the type
            // the call site asks for.
            return new MutableCallSite(lookup.findStatic(CaptchaSettings.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder.decode("\u052e\u0550\u0552\u0532\u0556\u0575\u056d\u0583\u056f\u053e\u057c\u0572\u0580\u057a\u0543\u0568\u058a\u0589\u0581\u0587\u0581\u0556",
                    (byte) 74, 70), CaptchaSettings.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException whose message carries
            // the call site name and type.
            throw new RuntimeException(MessageDecoder.decode("\u0176\u0183\u0182\u0145\u0185\u0181\u017c\u0185\u0190\u017f\u014c\u017f\u018d\u0194\u018a\u0184\u0192\u0198\u0154\u04ef\u04f0\u04f1\u04d1\u04db\u04be\u04de\u04e1\u04ea\u04e6\u04d9\u04c4\u04d2\u04f4\u016e",
                    (byte) 74, 65) + s + TextDecoder.decode("\u0540", (byte) 74, 69)
                    + type.toString(), e);
        }
    }

    /**
     * Builds a root compound holding the option's own entries plus a nested compound. That
     * compound nests extras, and extras nests advanced.
     */
    private com.prisarel.antibot.captcha.nbt.CompoundTag buildNbt(ProtocolVersion version, CaptchaOption option) {
        com.prisarel.antibot.captcha.nbt.CompoundTag nbt = new com.prisarel.antibot.captcha.nbt.CompoundTag();
        // Every key is decoded from a mask and seed pair at call time. Changing any mask or seed
        // changes the key that is written.
        nbt.put(decodeText18(decodeMask12, decodeSeed12 ^ decodeSeed34), new com.prisarel.antibot.captcha.nbt.CaptchaText(option.label));
        nbt.put(decodeText19(decodeMask23, decodeSeed17 ^ decodeSeed31), new com.prisarel.antibot.captcha.nbt.BooleanTag(option.index));

        // builds the tag
        com.prisarel.antibot.captcha.nbt.CompoundTag compound = new com.prisarel.antibot.captcha.nbt.CompoundTag();
        compound.put(decodeText20(decodeMask15 & decodeMask21, decodeSeed23), new com.prisarel.antibot.captcha.nbt.CaptchaText(option.mode));
        // Clients older than FLAG_MIN_VERSION get this compound without the byte entry.
        if (version.isAtLeast(ProtocolVersion.FLAG_MIN_VERSION)) {
            // The byte is decodeMask31 when the mode matches the decoded text, otherwise
            // decodeMask24.
            int validField = option.mode.equals(decodeText21(decodeMask33, decodeSeed19 ^ decodeSeed11)) ? decodeMask31 : decodeMask24;
            compound.put(decodeText22(decodeMask26, decodeSeed15), new com.prisarel.antibot.captcha.nbt.ByteTag(validField));
        }
        compound.put(decodeText23(decodeMask30, decodeSeed7 ^ decodeSeed21), new com.prisarel.antibot.captcha.nbt.Threshold(option.baseThreshold));
        compound.put(decodeText24(decodeMask6, decodeSeed24 ^ decodeSeed33), new com.prisarel.antibot.captcha.nbt.Threshold(option.upperThreshold));
        compound.put(decodeText25(decodeMask5, decodeSeed1 ^ decodeSeed16), new com.prisarel.antibot.captcha.nbt.Threshold(option.lowerThreshold));
        compound.put(decodeText26(decodeMask19 & decodeMask29, decodeSeed26), new com.prisarel.antibot.captcha.nbt.Threshold(option.stepThreshold));
        compound.put(decodeText27(decodeMask8 & decodeMask2, decodeSeed28), new com.prisarel.antibot.captcha.nbt.CaptchaText(option.group));

        // extras
        com.prisarel.antibot.captcha.nbt.CompoundTag extras = new com.prisarel.antibot.captcha.nbt.CompoundTag();
        extras.put(decodeText28(decodeMask14 & decodeMask4, decodeSeed18), new com.prisarel.antibot.captcha.nbt.BooleanTag(option.primaryValue));
        extras.put(decodeText29(decodeMask11, decodeSeed2 ^ decodeSeed4), new com.prisarel.antibot.captcha.nbt.BooleanTag(option.secondaryValue));
        extras.put(decodeText30(decodeMask9, decodeSeed20), new com.prisarel.antibot.captcha.nbt.BooleanTag(option.tertiaryValue));
        extras.put(decodeText31(decodeMask18 & decodeMask3, decodeSeed30), new com.prisarel.antibot.captcha.nbt.BooleanTag(option.quaternaryValue));
        // A null optionalText leaves the key absent instead of writing an empty value.
        if (option.optionalText != null) {
            extras.put(decodeText32(decodeMask22, decodeSeed13), new com.prisarel.antibot.captcha.nbt.CaptchaText(option.optionalText));
        }
        // An optionalValue equal to decodeMask16 writes no entry, so readers must treat a missing
        // key as that value.
        if (option.optionalValue != decodeMask16) {
            extras.put(decodeText33(decodeMask7, decodeSeed5 ^ decodeSeed25), new com.prisarel.antibot.captcha.nbt.BooleanTag(option.optionalValue));
        }

        // advanced
        com.prisarel.antibot.captcha.nbt.CompoundTag advanced = new com.prisarel.antibot.captcha.nbt.CompoundTag();
        advanced.put(decodeText34(decodeMask20 & decodeMask17, decodeSeed32), new com.prisarel.antibot.captcha.nbt.BooleanTag(option.advancedValue));
        advanced.put(decodeText35(decodeMask32, decodeSeed27), new com.prisarel.antibot.captcha.nbt.TagDouble(option.advancedRatio));
        advanced.put(decodeText36(decodeMask13, decodeSeed22), new com.prisarel.antibot.captcha.nbt.BooleanTag(option.advancedRange));
        advanced.put(decodeText37(decodeMask25, decodeSeed9 ^ decodeSeed14), new com.prisarel.antibot.captcha.nbt.CaptchaText(option.advancedText));
        // Advanced is filled in completely before being attached to extras. The same holds for
        // extras into compound and compound into the root.
        extras.put(decodeText38(decodeMask28, decodeSeed3 ^ decodeSeed10), advanced);
        compound.put(decodeText39(decodeMask10, decodeSeed8 ^ decodeSeed6), extras);
        nbt.put(decodeText40(decodeMask1 & decodeMask27, decodeSeed29), compound);
        return nbt;
    }

}
