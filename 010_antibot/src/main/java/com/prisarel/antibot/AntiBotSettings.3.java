package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import com.prisarel.antibot.captcha.nbt.CaptchaCode;
import com.prisarel.antibot.captcha.nbt.ListTag;
import com.prisarel.antibot.captcha.nbt.NbtCompound;
import com.prisarel.antibot.captcha.nbt.NbtInt;
import lombok.Generated;

public class AntiBotSettings {
    private static int key30;
    private static String[] strings;
    private final List<CaptchaCodeEntry> entries;
    private final boolean enabled;
    private static long seed37Mask;
    private static long seed33Mask;
    public static NbtCompound root;
    private static long seed35;
    private static long seed24Mask;
    private static long seed23Mask;
    private static int key36;
    private static long seed19Mask;
    private final boolean strict;
    private static long seed35Mask;
    private static int key27Mask;
    private static long seed22;
    private static int key41;
    private static long seed32;
    private static int key31;
    public static NbtCompound seventhCaptcha;
    private static int key33;
    private static int key29;
    private static long seed24;
    private static int listType32;
    private static long seed40;
    private static long seed39;
    private static int key40;
    private final int index;
    private static int key25;
    private static int key23;
    private static int key24;
    private static long seed42Mask;
    private static long seed39Mask;
    private final int count2;
    private static int key31Mask;
    private static long seed42;
    private static long seed38;
    private final String title;
    private static int key27;
    private static long seed36;
    private static int key30Mask;
    private static long seed38Mask;
    private static long seed33;
    private static int key40Mask;
    private static int listType28;
    private final boolean darkTheme;
    private static int key20;
    private static long seed28;
    private static int value22;
    private static int key26;
    private static long seed30;
    private static int key38;
    private static int key22;
    private static int key19;
    private static long seed29;
    private static long seed23;
    private static long seed37;
    private final int size;
    private static long seed31;
    private static int key39;
    private static int key21;
    private static int key21Mask;
    private static long seed34;
    private final int retries;
    private static long seed20Mask;
    private final boolean logging;
    private static long seed36Mask;
    private static long seed18Mask;
    private static long seed27;
    private final float scale;
    private static int key37 = Integer.reverse(0);
    private static long seed25;
    private static int key34;
    private static int key28;
    private final boolean useAltCaptcha;
    private static long seed41;
    private static int listType31;
    private static long seed26;
    private static long seed28Mask;
    private static int key22Mask;
    private final boolean ready;
    private static long seed19;
    private static int key18;
    private static long seed18;
    private static long seed20;
    private static long seed21;
    private static int key42;
    private static int key35;
    private static int key32;
    private static long seed29Mask;

    @Generated
    public float getScale() {
        return scale;
    }

    @Generated
    public boolean isReady() {
        return ready;
    }

    @Generated
    public boolean isStrict() {
        return strict;
    }

    @Generated
    public String getTitle() {
        return title;
    }

    // Links invokedynamic call sites to the static method named "a" of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotSettings.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u0513\u0535\u0537\u0517\u053b\u055a\u0552\u0568\u0554\u0523\u0561\u0557\u0565\u055f\u0528\u054d\u056f\u056e\u0566\u056c\u0566\u053b",
                    (byte) 47, 69), AntiBotSettings.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decode("\u04a5\u04b2\u04b1\u0474\u04b4\u04b0\u04ab\u04b4\u04bf\u04ae\u047b\u04ae\u04bc\u04c3\u04b9\u04b3\u04c1\u04c7\u0483\u081e\u081f\u0820\u0800\u080a\u07ed\u080d\u0810\u0819\u0815\u0808\u07f3\u0801\u0823\u049d",
                    (byte) 47, 67) + s + SeparatorDecoder.decode("\u047c", (byte) 47, 68)
                    + type.toString(), e);
        }
    }

    public NbtCompound buildRoot(ProtocolVersion2 protocolVersion2) {
        NbtCompound compound = new NbtCompound();
        compound.put(decryptString18(key18, seed18 ^ seed18Mask),
                new CaptchaCode(decryptString19(key19, seed19 ^ seed19Mask)));
        NbtCompound entry = new NbtCompound();
        entry.put(decryptString20(key20, seed20 ^ seed20Mask),
                new CaptchaCode(decryptString21(key21 & key21Mask, seed21)));
        entry.put(decryptString22(key22 & key22Mask, seed22),
                new NbtInt(value22));
        NbtCompound element = new NbtCompound();
        element.put(decryptString23(key23, seed23 ^ seed23Mask),
                new NbtCompound());
        NbtCompound nested = new NbtCompound();
        nested.put(decryptString24(key24, seed24 ^ seed24Mask),
                new CaptchaCode(decryptString25(key25, seed25)));
        element.put(decryptString26(key26, seed26),
                nested);
        entry.put(decryptString27(key27 & key27Mask, seed27),
                element);
        compound.put(decryptString28(key28, seed28 ^ seed28Mask),
                new ListTag(listType28,
                Collections.singletonList(entry)));
        return compound;
    }

    @Generated
    public int getSize() {
        return size;
    }

    @Generated
    public boolean isDarkTheme() {
        return darkTheme;
    }

    public NbtCompound buildEntries(ProtocolVersion2 protocolVersion2) {
        NbtCompound compound = new NbtCompound();
        if (!protocolVersion2.isAfter(ProtocolVersion2.ENTRIES_VERSION)) {}
        compound.put(decryptString29(key29, seed29 ^ seed29Mask), new CaptchaCode(decryptString30(key30 & key30Mask, seed30)));
        List<NbtCompound> captchas = new ArrayList<>();
        for (CaptchaCodeEntry entry : this.entries) {
            captchas.add(createCaptcha(protocolVersion2, entry));
        }
        compound.put(decryptString31(key31 & key31Mask, seed31), new ListTag(listType31, captchas));
        return compound;
    }

    public NbtCompound buildTree(ProtocolVersion2 protocolVersion2) {
        if (protocolVersion2.isBefore(ProtocolVersion2.REGISTRY_VERSION)) {
            NbtCompound compound = new NbtCompound();
            compound.put(decryptString32(key32, seed32), new ListTag(listType32, Collections.singletonList(buildListEntry(protocolVersion2))));
            return compound;
        }
        NbtCompound compound = new NbtCompound();
        compound.put(decryptString33(key33, seed33 ^ seed33Mask), encode(protocolVersion2));
        compound.put(decryptString34(key34, seed34), buildEntries(protocolVersion2));
        if (protocolVersion2.isAtLeast(ProtocolVersion2.SETTINGS_VERSION)) compound.put(decryptString35(key35, seed35 ^ seed35Mask), buildSettings(protocolVersion2));
        if (protocolVersion2 == ProtocolVersion2.ROOT_VERSION) compound.put(decryptString36(key36, seed36 ^ seed36Mask), buildRoot(protocolVersion2));
        return compound;
    }

    @Generated
    public int getIndex() {
        return index;
    }

    private static NbtCompound loadFromBase64(String s) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(Base64.getDecoder().decode(s));
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            return (NbtCompound) NbtCompound.readCompound(new DataInputStream(input)).findTag(decryptString37(key37, seed37 ^ seed37Mask));
        }
    }

    @Generated
    public int getRetries() {
        return retries;
    }

    private static NbtCompound loadResource(String path, String language) throws IOException {
        String resourceName = path + decryptString38(key38, seed38 ^ seed38Mask) + language;
        InputStream stream = ResourceStreams.openResourceDefault(resourceName + decryptString39(key39, seed39 ^ seed39Mask));
        if (stream == null) {
            throw new IllegalArgumentException(decryptString40(key40 & AntiBotSettings.key40Mask, seed40) + resourceName + decryptString41(key41, seed41));
        }
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            return (NbtCompound) NbtCompound.readCompound(new DataInputStream(input)).findTag(decryptString42(key42, seed42 ^ seed42Mask));
        }
    }

    @Generated
    public boolean isLogging() {
        return logging;
    }
}
