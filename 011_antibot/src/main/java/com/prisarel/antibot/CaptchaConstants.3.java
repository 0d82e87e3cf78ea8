package com.prisarel.antibot;

import com.prisarel.antibot.captcha.cipher.CaptchaGroup;
import com.prisarel.antibot.captcha.cipher.IntTag;
import com.prisarel.antibot.captcha.cipher.NbtList;
import com.prisarel.antibot.captcha.cipher.TextCaptcha;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

// This file holds part 3 of 9 of the class CaptchaConstants. The part covers the field set,
// the constructor, the accessors, the template loaders and the builders that assemble captcha
// groups. Members used here and declared in other parts:
//   private static String decryptString17(int index, long key)
//   private static String decryptString18(int index, long key)
//   private static String decryptString19(int index, long key)
//   private static String decryptString20(int index, long key)
//   private static String decryptString21(int index, long key)
//   private static String decryptString22(int index, long key)
//   private static String decryptString23(int index, long key)
//   private static String decryptString24(int index, long key)
//   private static String decryptString25(int index, long key)
//   private static String decryptString26(int index, long key)
//   private static String decryptString27(int index, long key)
//   private static String decryptString28(int index, long key)
//   private static String decryptString29(int index, long key)
//   private static String decryptString30(int index, long key)
//   private static String decryptString31(int index, long key)
//   private static String decryptString32(int index, long key)
//   private static String decryptString33(int index, long key)
//   private static String decryptString34(int index, long key)
//   private static String decryptString35(int index, long key)
//   private static String decryptString36(int index, long key)
//   private static String decryptString37(int index, long key)
//   private static String decryptString38(int index, long key)
//   private static String decryptString39(int index, long key)
//   serialize
public class CaptchaConstants {

    private final String name;
    private final int width;
    private final int height;
    private final int rows;
    private final int columns;
    private final float ratio;
    private final boolean enabled;
    private final boolean enabled2;
    private final boolean enabled3;
    private final boolean hidden;
    private final int level;
    private final int level2;
    private final int slot;

    private final String description;
    private final String label;

    /**
     * Static key, mask and index fields without an initializer read as 0 unless assigned. The
     * builders and template loaders below pass them to the string lookups, so they need their
     * values before those methods run.
     */
    private static int intKeyA;

    private final float scale;

    private static int intIndexG;

    private final boolean strict;

    private final List<CaptchaRecord> items;

    private static long keyLoO;

    private static long keyLoB;

    private static long keyLoI;

    private static long keyHiA;

    private static long keyLoH;

    private static int intTableIndexE;

    private static int intKeyL;

    private static long seedP;

    private static long keyByteT;

    private static long keyLoN;

    private static long reversedKeyMask = Long.reverse(5294349932903580364L);

    private static long keyHiB;

    private static int intMaskC;

    private static long keyHiM;

    private static long allowedFlags;

    private static long keyLoJ;

    private static long keyLoD;

    private static long keyLoA;

    private static long keyHiE;

    private static long timeSeedA;

    private static long keyLoP;

    private static int intKeyP;

    private static int intKeyC;

    private static long limitTable;

    private final boolean visible;

    private static long keyLoE;

    private static int intIndexD;

    private static int secondFilter = Integer.reverse(0);

    private static long keyLoG;

    private static int intSeedF;

    private static long keyLoL;

    private static long keyLoQ;

    private static int seedS;

    private static int intIndexH;

    private static int intMaskL;

    private final boolean flipped;

    private static int intMaskO;

    private static long seedG2;

    private static int intIndexS;

    private static int intIndexR;

    private static long keyHiF;

    private static long keyHiK;

    private static long keyLoF;

    private final boolean draggable;

    private static int seedW;

    private static int intIndexM;

    private static long keyHiL;

    private static long keyLoK;

    private static int intIndexI;

    private static int seedO;

    private static int intIndexK;

    private static int intMaskB;

    private static int intMaskP;

    private static int intMaskQ;

    private static int intMaskA;

    private static int intIndexQ;

    private static int intKeyO;

    private static int intIndexP;

    private static long cipherKeySeed;

    private static long keyLoM;

    private static int maskAll;

    private static long keyLoC;

    private static long keyHiI;

    private static int intIndexN;

    private static int intIndexJ;

    private static int intIndexE;

    private static int intIndexF;

    private static int intKeyB;

    public boolean isVisible() {
        return this.visible;
    }

    public float getRatio() {
        return this.ratio;
    }

    public List<CaptchaRecord> getItems() {
        return this.items;
    }

    public boolean isDraggable() {
        return this.draggable;
    }

    /**
     * Parameter order differs from field order. For example, strict comes fifth and items comes
     * last. Positional callers must follow this list exactly, because most neighbouring parameters
     * share a type and a swap still compiles.
     */
    public CaptchaConstants(String name, int width, int height, boolean enabled, boolean strict, float scale, String description, boolean visible, boolean hidden, boolean draggable, String label, boolean flipped, int level, int rows, int columns, float ratio, boolean enabled2, boolean enabled3, int level2, int slot, List<CaptchaRecord> items) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.enabled = enabled;
        this.strict = strict;
        this.scale = scale;
        this.description = description;
        this.visible = visible;
        this.hidden = hidden;
        this.draggable = draggable;
        this.label = label;
        this.flipped = flipped;
        this.level = level;
        this.rows = rows;
        this.columns = columns;
        this.ratio = ratio;
        this.enabled2 = enabled2;
        this.enabled3 = enabled3;
        this.level2 = level2;
        this.slot = slot;
        // The list is stored as given, with no copy. getItems returns the same reference, so
        // changes on either side show through.
        this.items = items;
    }

    /**
     * This builds a fixed structure. The root holds a text entry and a one-element list of one
     * group. That group holds a text entry, an int entry and a nested group. The nested group
     * holds an empty group and a group with one text entry. Every key and text comes from the
     * static key fields, not from this instance.
     */
    public CaptchaGroup toCompoundTag(PacketContext packetContext) {
        CaptchaGroup tag = new CaptchaGroup();
        tag.addNode(decryptString17(intIndexG, keyLoA ^ keyHiA), new TextCaptcha(decryptString18(intIndexF, keyLoB ^ keyHiB)));
        CaptchaGroup compoundTag2 = new CaptchaGroup();
        compoundTag2.addNode(decryptString19(intKeyC & intMaskC, keyLoC), new TextCaptcha(decryptString20(intIndexD, keyLoD)));
        compoundTag2.addNode(decryptString21(intIndexE, keyLoE ^ keyHiE), new IntTag(intIndexH));
        CaptchaGroup compoundTag3 = new CaptchaGroup();
        compoundTag3.addNode(decryptString22(intIndexI, keyLoF ^ keyHiF), new CaptchaGroup());
        CaptchaGroup compoundTag4 = new CaptchaGroup();
        compoundTag4.addNode(decryptString23(intKeyA & intMaskA, keyLoG), new TextCaptcha(decryptString24(intKeyB & intMaskB, keyLoH)));
        compoundTag3.addNode(decryptString25(intIndexM, keyLoP), compoundTag4);
        compoundTag2.addNode(decryptString26(intIndexN, keyLoI ^ keyHiI), compoundTag3);
        tag.addNode(decryptString27(intKeyO & intMaskO, keyLoQ), new NbtList(intIndexP, Collections.singletonList(compoundTag2)));
        return tag;
    }

    public String getLabel() {
        return this.label;
    }

    public int getRows() {
        return this.rows;
    }

    public float getScale() {
        return this.scale;
    }

    private static CaptchaGroup loadTemplate(String template, String suffix) throws IOException {
        String str = template + decryptString28(intMaskQ & intSeedF, seedG2) + suffix;
        InputStream resourceStream = ResourceLoader.getResourceStream(str + decryptString29(seedO, seedP ^ limitTable));
        if (resourceStream == null) {
            throw new IllegalArgumentException(decryptString30(maskAll & CaptchaConstants.seedS, keyByteT) + str + decryptString31(intTableIndexE, timeSeedA));
        }
        // The template path is the template name, a fixed separator and the suffix. A fixed
        // extension is added only for the lookup, so the error message shows the path without it.
        // A missing resource fails with IllegalArgumentException, not IOException.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(resourceStream)))) {
            // The resource is read as GZIP-compressed data. A stream that is not valid GZIP fails
            // here with an IOException. Closing the outer stream also closes the resource stream.
            CaptchaGroup root = CaptchaGroup.readGroup(new DataInputStream(in));
            // Only one entry of the root group is returned, found by a fixed key. If that entry is
            // not a CaptchaGroup, the cast throws ClassCastException.
            return (CaptchaGroup) root.findEntry(decryptString32(seedW, allowedFlags));
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public int getWidth() {
        return this.width;
    }

    private static CaptchaGroup decodeTemplate(String base64) throws IOException {
        // Input that is not valid Base64 throws IllegalArgumentException before any decompression
        // starts. Null input is not checked here.
        ByteArrayInputStream baos = new ByteArrayInputStream(Base64.getDecoder().decode(base64));
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(baos)))) {
            CaptchaGroup root = CaptchaGroup.readGroup(new DataInputStream(in));
            // This reads the same compressed layout as loadTemplate, but from an inline string
            // instead of a resource. Only one entry under a fixed key is returned, and the same
            // cast applies.
            return (CaptchaGroup) root.findEntry(decryptString33(secondFilter, reversedKeyMask ^ keyHiM));
        }
    }

    /**
     * This wraps this instance's name, height and serialized form in a one-element list under a
     * second, outer group. The outer group is what gets returned.
     */
    public CaptchaGroup toCompoundTagWithLayout(PacketContext packetContext) {
        CaptchaGroup tag = new CaptchaGroup();
        tag.addNode(decryptString34(intKeyP & intMaskP, keyLoJ), new TextCaptcha(this.name));
        tag.addNode(decryptString35(intIndexQ, keyLoK ^ keyHiK), new IntTag(this.height));
        tag.addNode(decryptString36(intIndexR, keyLoL ^ keyHiL), serialize(packetContext));
        CaptchaGroup compoundTag2 = new CaptchaGroup();
        if (!packetContext.matches(PacketContext.REFERENCE)) {
        }
        compoundTag2.addNode(decryptString37(intIndexJ, keyLoM), new TextCaptcha(decryptString38(intIndexK, keyLoN)));
        compoundTag2.addNode(decryptString39(intKeyL & intMaskL, keyLoO), new NbtList(intIndexS, Collections.singletonList(tag)));
        return compoundTag2;
    }

    public int getLevel() {
        return this.level;
    }

    public boolean isStrict() {
        return this.strict;
    }

}
