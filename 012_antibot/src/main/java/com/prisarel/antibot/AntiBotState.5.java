package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.prisarel.antibot.captcha.nbt.CaptchaTextAnswer;
import com.prisarel.antibot.captcha.nbt.CompoundTag;
import com.prisarel.antibot.captcha.nbt.FloatTag;
import com.prisarel.antibot.captcha.nbt.ListTag;

import lombok.Generated;

public class AntiBotState {
    private static int secondEntryKeyMask;
    public static AntiBotState instance;
    private static int rootListType;
    private final int width;
    private static float thickness;
    private static int firstEntryKeyIndex;
    private static int secondValueKeyIndex;
    private static long firstValueKeySeed;
    public static AntiBotState alternateInstance;
    private final float noise;
    private static long rootKeySeed;
    private static int secondEntryKeyIndex;
    private static long secondEntryKeySeed;
    private final String text;
    private static long missingPrefixSeed;
    private final int frames;
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static int encodedTagKeyIndex = Integer.reverse(0);
    private static long encodedTagKeySeed = Long.reverse(-6440361850687610786L);
    private final boolean colored;
    private static long wrapperKeySeed;
    private static long suffixSeed;
    private static long firstEntryKeySeed;
    private static int spareKeyIndex;
    private static int secondElementKeyIndex;
    private static long secondValueKeyMask;
    private static int thirdEntryKeyIndex;
    private static long wrapperKeyMask;
    private final String description;
    public static CompoundTag emptyCaptcha;
    private final boolean tiled;
    private static long resourceTagKeySeed;
    private static int separatorIndex;
    private static long fourthEntryKeyMask;
    private static long suffixMask;
    private final boolean visible;
    private static int thirdElementKeyIndex;
    private static long secondValueKeySeed;
    private static long thirdElementKeyMask;
    private static long rootKeyMask;
    private static int suffixIndex;
    private final int columns;
    private static int fourthEntryKeyIndex;
    private final int lineCount;
    private static long firstElementKeySeed;
    private static long thirdEntryKeySeed;
    private static int firstElementKeyIndex;
    private final boolean inverted;
    private static int missingSuffixIndex;
    private final int rows;
    private final boolean lineCoded;
    private final String label;
    private final List<CaptchaChallenge> parts;
    private static long fourthEntryKeySeed;
    private static int firstValueKeyMask;
    private final boolean animated;
    private static long missingPrefixMask;
    private static int wrapperKeyIndex;
    private static long encodedTagKeyMask = Long.reverse(-3314649325744685056L);
    private static int firstValueKeyIndex;
    private static long secondElementKeySeed;
    private final int pixelSize;
    private static long separatorSeed;
    private final boolean bordered;
    private static int rootKeyIndex;
    public static CompoundTag fallbackCaptcha;
    private static long thirdEntryKeyMask;
    private static int resourceTagKeyIndex;
    private static int missingPrefixIndex;
    public static CompoundTag altCaptcha;
    private static long thirdElementKeySeed;
    private static int firstElementKeyMask;
    private final int rotation;
    private final float spacing;
    private static long separatorMask;
    private final boolean flipped;
    private static long missingSuffixSeed;

    public CompoundTag build(ProtocolDirection direction) {
        if (direction.isBefore(ProtocolDirection.LIST_CODEC_LIMIT)) {
            CompoundTag info = new CompoundTag();
            info.put(callSite85(rootKeyIndex, rootKeySeed ^ rootKeyMask),
                    new ListTag(rootListType,
                    Collections.singletonList(buildListEntry(direction))));
            return info;
        }
        CompoundTag info = new CompoundTag();
        info.put(callSite86(firstEntryKeyIndex, firstEntryKeySeed),
                buildFirstEntry(direction));
        info.put(callSite87(secondEntryKeyIndex & secondEntryKeyMask, secondEntryKeySeed),
                buildSecondEntry(direction));
        if (direction.isAtLeast(ProtocolDirection.THIRD_ENTRY_MIN)) {
            info.put(callSite88(thirdEntryKeyIndex, thirdEntryKeySeed ^ thirdEntryKeyMask),
                    select(direction));
        }
        if (direction == ProtocolDirection.FOURTH_ENTRY_VERSION) {
            info.put(callSite89(fourthEntryKeyIndex, fourthEntryKeySeed ^ fourthEntryKeyMask),
                    buildFourthEntry(direction));
        }
        return info;
    }

    private static CompoundTag readResourceTag(String prefix,
            String name) throws IOException {
        String path = prefix + callSite90(separatorIndex, separatorSeed ^ separatorMask) + name;
        InputStream stream = ResourceUtils.openResource(path + callSite91(suffixIndex, suffixSeed ^ suffixMask));
        if (stream == null) {
            throw new IllegalArgumentException(callSite92(missingPrefixIndex, AntiBotState.missingPrefixSeed ^ missingPrefixMask) + path
                    + callSite93(missingSuffixIndex, missingSuffixSeed));
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            return (CompoundTag) CompoundTag.read(new DataInputStream(in))
                    .get(callSite94(resourceTagKeyIndex, resourceTagKeySeed));
        }
    }

    @Generated
    public String getLabel() {
        return label;
    }

    @Generated
    public boolean isVisible() {
        return visible;
    }

    @Generated
    public float getNoise() {
        return noise;
    }

    @Generated
    public AntiBotState(String text, int width, int rotation, boolean bordered, boolean tiled, float noise,
            String description, boolean animated, boolean lineCoded, boolean visible, String label, boolean flipped, int lineCount, int rows, int frames, float spacing,
            boolean colored, boolean inverted, int pixelSize, int columns, List<CaptchaChallenge> parts) {
        this.text = text;
        this.width = width;
        this.rotation = rotation;
        this.bordered = bordered;
        this.tiled = tiled;
        this.noise = noise;
        this.description = description;
        this.animated = animated;
        this.lineCoded = lineCoded;
        this.visible = visible;
        this.label = label;
        this.flipped = flipped;
        this.lineCount = lineCount;
        this.rows = rows;
        this.frames = frames;
        this.spacing = spacing;
        this.colored = colored;
        this.inverted = inverted;
        this.pixelSize = pixelSize;
        this.columns = columns;
        this.parts = parts;
    }

    @Generated
    public boolean isLineCoded() {
        return lineCoded;
    }

    private static CompoundTag fromBase64(String base64Data)
            throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(Base64.getDecoder().decode(base64Data));
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            return (CompoundTag) CompoundTag.read(new DataInputStream(in))
                    .get(callSite95(encodedTagKeyIndex, encodedTagKeySeed ^ encodedTagKeyMask));
        }
    }

    public CompoundTag select(ProtocolDirection direction) {
        CompoundTag dispatch = direction.isAtLeast(ProtocolDirection.ALT_TEMPLATE_MIN)
                ? altCaptcha : fallbackCaptcha;
        CompoundTag compound = new CompoundTag();
        compound.put(callSite96(firstElementKeyIndex & firstElementKeyMask, firstElementKeySeed),
                new CaptchaTextAnswer(callSite97(firstValueKeyIndex & firstValueKeyMask, firstValueKeySeed)));
        compound.put(callSite98(secondElementKeyIndex, secondElementKeySeed),
                new CaptchaTextAnswer(callSite99(secondValueKeyIndex, secondValueKeySeed ^ secondValueKeyMask)));
        compound.put(callSite100(thirdElementKeyIndex, thirdElementKeySeed ^ thirdElementKeyMask),
                new FloatTag(thickness));
        dispatch.put(callSite101(wrapperKeyIndex, wrapperKeySeed ^ wrapperKeyMask),
                compound);
        return dispatch;
    }

    // Decrypts the string at the given index with DES and caches the result
    private static String decrypt(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 0x4bL ^ 0xc55602e44e274c78L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ByteStringDecoder.decode("",
                        (byte) 104, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Generated
    public int getRotation() {
        return rotation;
    }

    @Generated
    public boolean isAnimated() {
        return animated;
    }

    @Generated
    public boolean isTiled() {
        return tiled;
    }

    @Generated
    public int getFrames() {
        return frames;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Resolves the string through a lazily linked call site
    private static String callSite0(int p0, long p1) {
        CallSiteLink linked = CallSiteLink.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLink linked = CallSiteLink.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AntiBotState.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String callSite1(int p0, long p1) {
        CallSiteLink linked = CallSiteLink.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String callSite2(int p0, long p1) {
        CallSiteLink linked = CallSiteLink.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String callSite3(int p0, long p1) {
        CallSiteLink linked = CallSiteLink.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String callSite4(int p0, long p1) {
        CallSiteLink linked = CallSiteLink.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String callSite5(int p0, long p1) {
        CallSiteLink linked = CallSiteLink.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(6, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }
}
