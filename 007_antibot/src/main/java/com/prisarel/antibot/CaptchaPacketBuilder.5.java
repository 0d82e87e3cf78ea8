package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import com.prisarel.antibot.captcha.nbt.ByteTag;
import com.prisarel.antibot.captcha.nbt.CaptchaToken;
import com.prisarel.antibot.captcha.nbt.DoubleTag;
import com.prisarel.antibot.captcha.nbt.FloatValue;
import com.prisarel.antibot.captcha.nbt.NbtCompound;
import com.prisarel.antibot.captcha.nbt.NbtList;
import com.prisarel.antibot.captcha.nbt.StringTag;
import lombok.Generated;

public class CaptchaPacketBuilder {

    private final String label;
    private final String captchaPrefix;
    private final String key;
    private final float alpha;
    private final int level;

    private final List<CaptchaOption> entries;
    private final int kLimit;
    private final int iLimit;
    private final int countValue;
    private final boolean active;
    private final boolean custom;

    public static CaptchaPacketBuilder activeInstance;
    public static CaptchaPacketBuilder instance;

    public static NbtCompound cachedTag;

    private static int reversedZero;
    private static String[] decryptedCache;
    private static long auxKey;

    // Values placed in the byte tag, depending on the option's nested text
    private static int matchedFlag;
    private static int unmatchedFlag;
    // Value of the option's optional number that means "not set"
    private static int unsetNumber;
    private static int listElementType;

    // Arguments for the string decoders
    private static int site70Index;
    private static long site70KeyA;
    private static long site70KeyB;
    private static int site71Index;
    private static long site71Key;
    private static int site72Index;
    private static long site72KeyA;
    private static long site72KeyB;
    private static int site73Index;
    private static long site73Key;
    private static int site74Index;
    private static long site74Key;
    private static int site75Index;
    private static long site75KeyA;
    private static long site75KeyB;
    private static int site76MaskA;
    private static int site76MaskB;
    private static long site76Key;
    private static int site77Index;
    private static long site77Key;
    private static int site78MaskA;
    private static int site78MaskB;
    private static long site78Key;
    private static int site79MaskA;
    private static int site79MaskB;
    private static long site79Key;
    private static int site80Index;
    private static long site80KeyA;
    private static long site80KeyB;
    private static int site81Index;
    private static long site81KeyA;
    private static long site81KeyB;
    private static int site82Index;
    private static long site82Key;
    private static int site83Index;
    private static long site83KeyA;
    private static long site83KeyB;
    private static int site84Index;
    private static long site84Key;
    private static int site85Index;
    private static long site85KeyA;
    private static long site85KeyB;
    private static int site86MaskA;
    private static int site86MaskB;
    private static long site86Key;
    private static int site87Index;
    private static long site87Key;
    private static int site88MaskA;
    private static int site88MaskB;
    private static long site88Key;
    private static int site89Index;
    private static long site89KeyA;
    private static long site89KeyB;
    private static int site90Index;
    private static long site90KeyA;
    private static long site90KeyB;
    private static int site91Index;
    private static long site91Key;
    private static int site92MaskA;
    private static int site92MaskB;
    private static long site92Key;
    private static int site93Index;
    private static long site93KeyA;
    private static long site93KeyB;
    private static int site94Index;
    private static long site94Key;
    private static int site95Index;
    private static long site95KeyA;
    private static long site95KeyB;
    private static int site96Index;
    private static long site96Key;
    private static int site97Index;
    private static long site97Key;
    private static long site98KeyA;
    private static long site98KeyB;

    static {
        reversedZero = Integer.reverse(0);
    }

    private NbtCompound buildTemplate(ProtocolVersion version, CaptchaOption option) {
        NbtCompound root = new NbtCompound();
        root.put(decodeSite70(site70Index, site70KeyA ^ site70KeyB), new StringTag(option.rootText));
        root.put(decodeSite71(site71Index, site71Key), new CaptchaToken(option.rootNumber));
        NbtCompound nested = new NbtCompound();
        nested.put(decodeSite72(site72Index, site72KeyA ^ site72KeyB), new StringTag(option.nestedText));
        if (version.isAtLeast(ProtocolVersion.BYTE_FLAG_VERSION)) {
            int i = option.nestedText.equals(decodeSite73(site73Index, site73Key)) ? matchedFlag : unmatchedFlag;
            nested.put(decodeSite74(site74Index, site74Key), new ByteTag(i));
        }
        nested.put(decodeSite75(site75Index, site75KeyA ^ site75KeyB), new FloatValue(option.minX));
        nested.put(decodeSite76(site76MaskA & site76MaskB, site76Key), new FloatValue(option.minY));
        nested.put(decodeSite77(site77Index, site77Key), new FloatValue(option.maxX));
        nested.put(decodeSite78(site78MaskA & site78MaskB, site78Key), new FloatValue(option.maxY));
        nested.put(decodeSite79(site79MaskA & site79MaskB, site79Key), new StringTag(option.nestedLabel));
        NbtCompound other = new NbtCompound();
        other.put(decodeSite80(site80Index, site80KeyA ^ site80KeyB), new CaptchaToken(option.innerX));
        other.put(decodeSite81(site81Index, site81KeyA ^ site81KeyB), new CaptchaToken(option.innerY));
        other.put(decodeSite82(site82Index, site82Key), new CaptchaToken(option.innerWidth));
        other.put(decodeSite83(site83Index, site83KeyA ^ site83KeyB), new CaptchaToken(option.innerHeight));
        if (option.optionalText != null) {
            other.put(decodeSite84(site84Index, site84Key), new StringTag(option.optionalText));
        }
        if (option.optionalNumber != unsetNumber) {
            other.put(decodeSite85(site85Index, site85KeyA ^ site85KeyB), new CaptchaToken(option.optionalNumber));
        }
        NbtCompound stats = new NbtCompound();
        stats.put(decodeSite86(site86MaskA & site86MaskB, site86Key), new CaptchaToken(option.statCount));
        stats.put(decodeSite87(site87Index, site87Key), new DoubleTag(option.statRatio));
        stats.put(decodeSite88(site88MaskA & site88MaskB, site88Key), new CaptchaToken(option.statLimit));
        stats.put(decodeSite89(site89Index, site89KeyA ^ site89KeyB), new StringTag(option.statText));
        other.put(decodeSite90(site90Index, site90KeyA ^ site90KeyB), stats);
        nested.put(decodeSite91(site91Index, site91Key), other);
        root.put(decodeSite92(site92MaskA & site92MaskB, site92Key), nested);
        return root;
    }

    @Generated
    public List<CaptchaOption> getEntries() {
        return entries;
    }

    @Generated
    public int getCountValue() {
        return countValue;
    }

    public NbtCompound makeTag(ProtocolVersion version) {
        if (version.isBefore(ProtocolVersion.LIST_FORMAT_VERSION)) {
            // Older format: a single-element list holding the attachment
            NbtCompound root = new NbtCompound();
            root.put(decodeSite93(site93Index, site93KeyA ^ site93KeyB),
                    new NbtList(listElementType, Collections.singletonList(buildAttachment(version))));
            return root;
        }
        NbtCompound root = new NbtCompound();
        root.put(decodeSite94(site94Index, site94Key), toPacket(version));
        root.put(decodeSite95(site95Index, site95KeyA ^ site95KeyB), build(version));
        if (version.isAtLeast(ProtocolVersion.BYTE_FLAG_VERSION)) {
            root.put(decodeSite96(site96Index, site96Key), buildLevel(version));
        }
        if (version == ProtocolVersion.EXTRA_LIST_VERSION) {
            root.put(decodeSite97(site97Index, site97Key), buildFlags(version));
        }
        return root;
    }

    @Generated
    public int getKLimit() {
        return kLimit;
    }

    @Generated
    public boolean isActive() {
        return active;
    }

    @Generated
    public String getCaptchaPrefix() {
        return captchaPrefix;
    }

    // Reads a Base64-encoded, gzip-compressed tag
    private static NbtCompound decodeTemplate(String s) throws IOException {
        byte[] data = Base64.getDecoder().decode(s);
        ByteArrayInputStream raw = new ByteArrayInputStream(data);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
            return (NbtCompound) NbtCompound.read(new DataInputStream(in)).createNamed(decodeSite98(reversedZero, site98KeyA ^ site98KeyB));
        }
    }

    @Generated
    public int getLevel() {
        return level;
    }

    @Generated
    public int getILimit() {
        return iLimit;
    }

    @Generated
    public float getAlpha() {
        return alpha;
    }

}
