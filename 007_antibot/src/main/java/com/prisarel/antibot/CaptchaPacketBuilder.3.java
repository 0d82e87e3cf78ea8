package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.prisarel.antibot.captcha.nbt.CaptchaToken;
import com.prisarel.antibot.captcha.nbt.FloatValue;
import com.prisarel.antibot.captcha.nbt.NbtCompound;
import com.prisarel.antibot.captcha.nbt.NbtList;
import com.prisarel.antibot.captcha.nbt.StringTag;

import lombok.Generated;

public class CaptchaPacketBuilder {
    private static long site22Key;
    public static CaptchaPacketBuilder activeInstance;
    private static long site36KeyMask;
    public static CaptchaPacketBuilder instance;
    private static long site33Key;
    private static int site23Index;
    private static int tokenValue;
    private final boolean active;
    private static int reservedIndex;
    private static long site31KeyMask;
    private static int site25Index;
    private static int site21Index;
    private static long site32Key;
    private final boolean blinking;
    private final String captchaPrefix;
    private static String[] decryptedStrings;
    private static long site26KeyMask;
    private static int site28Index;
    private static int site26Index;
    private static long site38Key;
    private final boolean custom;
    private static long site37KeyMask;
    private static int site22Index;
    private final boolean hasCaptcha;
    private static long site26Key;
    private static long site24Key;
    private static long site19KeyMask;
    private static long site35Key;
    public static NbtCompound fallbackTemplate;
    private static long site19Key;
    private static long site33KeyMask;
    private final String label;
    private static int site17IndexMask;
    private static int site34Index;
    private static long site18KeyMask;
    private static int site28IndexMask;
    private static int site18Index;
    private static int site24Index;
    private final float scale;
    private static int site31Index;
    private static long site35KeyMask;
    private static int site29Index;
    private static int site33Index;
    private static int listElementType;
    private static long site38KeyMask;
    private static long site29Key;
    public static NbtCompound baseTemplate;
    private static long site37Key;
    private static long site29KeyMask;
    private static long site23Key;
    private static int site17Index;
    private static int site30Index;
    private static int site23IndexMask;
    private static int site35Index;
    private static long site28Key;
    private static int site32Index;
    private static long site30Key;
    private static long site18Key;
    private static long site17Key;
    private final int index;
    private static int site36Index;
    private static long site27Key;
    private static float floatTagValue;
    private static long site20Key;
    private static String[] encryptedStrings;
    private static int site37Index;
    private static int site22IndexMask;
    private static long site27KeyMask;
    private static int site20Index;
    private static long site21Key;
    private final int duration;
    public static NbtCompound matchingTemplate;
    private static long site21KeyMask;
    private static int site19Index;
    private static long site25Key;
    private static long site36Key;
    private static int site30IndexMask;
    private final boolean enabled;
    private static long site34Key;
    private static int site20IndexMask;
    private static long site31Key;
    private static int site38Index;
    private static int site27Index;
    private static int site25IndexMask;

    // Decrypts the string at the given index with a DES key derived from the given value and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 0x43L ^ 0xc42addae82b9e5fbL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherInitMessages.decode("",
                        (byte) 106, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public NbtCompound buildTag(ProtocolVersion protocolVersion) {
        NbtCompound root = new NbtCompound();
        root.throwMismatch(decryptSite17(site17Index & site17IndexMask, site17Key),
                new StringTag(decryptSite18(site18Index, site18Key ^ site18KeyMask)));
        NbtCompound captchaCompound = new NbtCompound();
        captchaCompound.throwMismatch(decryptSite19(site19Index, site19Key ^ site19KeyMask),
                new StringTag(decryptSite20(site20Index & site20IndexMask, site20Key)));
        captchaCompound.throwMismatch(decryptSite21(site21Index, site21Key ^ site21KeyMask),
                new CaptchaToken(tokenValue));
        NbtCompound captchaData = new NbtCompound();
        captchaData.throwMismatch(decryptSite22(site22Index & site22IndexMask, site22Key),
                new NbtCompound());
        NbtCompound captchaDataTemp = new NbtCompound();
        captchaDataTemp.throwMismatch(decryptSite23(site23Index & site23IndexMask, site23Key),
                new StringTag(decryptSite24(site24Index, site24Key)));
        captchaData.throwMismatch(decryptSite25(site25Index & site25IndexMask, site25Key),
                captchaDataTemp);
        captchaCompound.throwMismatch(decryptSite26(site26Index, site26Key ^ site26KeyMask),
                captchaData);
        root.throwMismatch(decryptSite27(site27Index, site27Key ^ site27KeyMask),
                new NbtList(listElementType,
                Collections.singletonList(captchaCompound)));
        return root;
    }

    @Generated
    public float getScale() {
        return scale;
    }

    @Generated
    public boolean isBlinking() {
        return blinking;
    }

    @Generated
    public boolean isEnabled() {
        return enabled;
    }

    @Generated
    public boolean isActive() {
        return active;
    }

    public NbtCompound selectTag(ProtocolVersion protocolVersion) {
        NbtCompound packet = protocolVersion.isAtLeast(ProtocolVersion.MINIMUM)
                ? matchingTemplate : fallbackTemplate;
        NbtCompound compound = new NbtCompound();
        compound.throwMismatch(decryptSite28(site28Index & site28IndexMask, site28Key),
                new StringTag(decryptSite29(site29Index, site29Key ^ site29KeyMask)));
        compound.throwMismatch(decryptSite30(site30Index & site30IndexMask, site30Key),
                new StringTag(decryptSite31(site31Index, site31Key ^ site31KeyMask)));
        compound.throwMismatch(decryptSite32(site32Index, site32Key),
                new FloatValue(floatTagValue));
        packet.throwMismatch(decryptSite33(site33Index, site33Key ^ site33KeyMask),
                compound);
        return packet;
    }

    @Generated
    public int getDuration() {
        return duration;
    }

    // Call site bootstrap that binds to the static method named "a"
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(CaptchaPacketBuilder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("",
                    (byte) 11, 65), CaptchaPacketBuilder.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessages.decode("",
                    (byte) 11, 66) + name + BootstrapDetailMessages.decode("", (byte) 11, 66)
                    + type.toString(), e);
        }
    }

    @Generated
    public String getLabel() {
        return label;
    }

    @Generated
    public int getIndex() {
        return index;
    }

    private static NbtCompound loadCompound(String directory,
            String name) throws IOException {
        String path = directory + decryptSite34(site34Index, site34Key) + name;
        InputStream stream = ResourceLoader.getResourceStream(path + decryptSite35(site35Index, site35Key ^ site35KeyMask));
        if (stream == null) {
            throw new IllegalArgumentException(decryptSite36(site36Index, site36Key ^ site36KeyMask) + path
                    + decryptSite37(site37Index, site37Key ^ site37KeyMask));
        }
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            return (NbtCompound) NbtCompound.read(new DataInputStream(input))
                    .get(decryptSite38(site38Index, site38Key ^ site38KeyMask));
        }
    }
}
