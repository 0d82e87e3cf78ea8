/*
 * Holds an ordered list of named entries and moves them to and from a stream in NBT compound
 * layout: each entry writes itself and a 0 byte ends the list. read builds a full compound,
 * readInto keeps only the entries that NamedTag.readNamed accepts, and skipEntries discards a
 * compound. Format text, messages and names come from the linkedString methods, which bind a call
 * site once through bootstrap c and cache it in a shared LinkCell slot. a decrypts Base64 entries
 * of encryptedStrings, which the static initializer fills through initStrings, and caches each
 * result by index. The static fields must be set before initStrings runs, because the string
 * arrays are sized from them.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecryptorP;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringTableA;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecryptorB;
import com.prisarel.antibot.CipherStringDecoderC;
import com.prisarel.antibot.StringDecoderI2;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.DescriptorDecoder2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Entries keep insertion order, and addPart allows duplicate names; fromName and equals then see
 * only the first entry with a given name.
 */
public class CompoundTag
        extends AbstractPacket
        implements Iterable<NamedTag> {
    // Indexes and keys passed to the string call sites
    private static long pathSeparatorKey;
    private static int entryFormatIndex;
    private static long entryFormatKey;
    private static long entryFormatMask;
    private static int formatArgCount;
    private static int pathArgIndex;
    private static int nameArgIndex;
    private static int indentIndex;
    private static long indentKey;
    private static int typeNameIndex;
    private static long typeNameKey;
    private static int hashTextIndex;
    private static int hashTextMask;
    private static long hashTextKey;
    private static int typeId;
    private static int hasEndFlag;
    private static int missingPrefixIndex;
    private static long missingPrefixKey;
    private static long missingPrefixMask;
    private static int missingSuffixIndex;
    private static long missingSuffixKey;
    private static long missingSuffixMask;
    private static int sameInstanceResult;
    private static int otherTypeResult;
    private static int missingInOtherResult;
    private static int missingInThisResult;
    private static int equalResult;
    private static int hashSeed;
    private static int cacheSize;
    private static int tableSize;
    /**
     * Integer.reverse(0) is 0, the NBT end tag id that write emits after the last entry and that
     * both readers stop on.
     */
    private static int endTagType = Integer.reverse(0);
    private static int pathSeparatorIndex = Integer.reverse(0);
    private static long cipherKey;
    /**
     * One slot per string index, filled lazily by a; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedCache;
    /**
     * Base64 text per index, written by initStrings and decoded by a on first use of that index.
     */
    private static String[] encryptedStrings;
    /**
     * Backing list for iteration, size, lookup and equality; package-visible so other classes in
     * the package can reach it directly.
     */
    final List<NamedTag> tags;

    static {
        pathSeparatorKey = Long.reverse(-3520364405879956765L);
        // Integer.reverse moves bit 31 to bit 0, so entryFormatIndex is 1.
        entryFormatIndex = Integer.reverse(Integer.MIN_VALUE);
        entryFormatKey = Long.reverse(-9140856740838335773L);
        entryFormatMask = Long.reverse(5620492334958379008L);
        // Bit 30 reversed lands on bit 1, giving 2: appendNamed's format gets two arguments, path
        // at index 0 and name at index 1.
        formatArgCount = Integer.reverse(1073741824);
        // Any shift of 0 is 0, so pathArgIndex is 0; the rotations below rely on Java keeping only
        // the low five bits of an int shift count.
        pathArgIndex = 0 >>> 182 | 0 << -182;
        nameArgIndex = Integer.reverse(Integer.MIN_VALUE);
        // MIN_VALUE >>> 30 is 2, and << -30 shifts by 2, which pushes bit 31 out, so indentIndex
        // is 2.
        indentIndex = Integer.MIN_VALUE >>> 30 | Integer.MIN_VALUE << -30;
        indentKey = Long.reverse(-3520364405879956765L);
        // 230 & 31 is 6 and 192 >>> 6 is 3, while 192 << 26 overflows to 0; & ~0 changes nothing,
        // so typeNameIndex is 3.
        typeNameIndex = (192 >>> 230 | 192 << -230) & ~0;
        typeNameKey = Long.reverse(-3520364405879956765L);
        // 218 & 31 is 26, so 2^28 >>> 26 gives 4 and the left shift by 6 overflows to 0.
        hashTextIndex = 268435456 >>> 218 | 268435456 << -218;
        // Reversing -1 gives -1, so getHashText's mask leaves index 4 as it is.
        hashTextMask = Integer.reverse(-1);
        hashTextKey = Long.reverse(-3520364405879956765L);
        // 133 & 31 is 5 and 320 >>> 5 is 10, the NBT compound type id; the left shift by 27
        // overflows to 0.
        typeId = 320 >>> 133 | 320 << -133;
        // 2^27 >>> 27 gives 1, so hasEnd returns true.
        hasEndFlag = (134217728 >>> 155 | 134217728 << -155) & ~0;
        // 97 & 31 is 1, so 10 >>> 1 gives 5; ~97 + 1 is -97, a left shift by 31 that drops both
        // set bits of 10, leaving 5.
        missingPrefixIndex = (10 >>> 97 | 10 << ~97 + 1) & ~0;
        missingPrefixKey = Long.reverse(-9140856740838335773L);
        missingPrefixMask = Long.reverse(5620492334958379008L);
        // 6291456 is 6 times 2^20, and 52 & 31 is 20, so missingSuffixIndex is 6.
        missingSuffixIndex = 6291456 >>> 52 | 6291456 << ~52 + 1;
        missingSuffixKey = Long.reverse(-9140856740838335773L);
        missingSuffixMask = Long.reverse(5620492334958379008L);
        // equals returns true for the same instance and for a full match (both 1), and false for
        // the other three cases (all 0).
        sameInstanceResult = Integer.reverse(Integer.MIN_VALUE);
        otherTypeResult = (0 >>> 197 | 0 << -197) & ~0;
        missingInOtherResult = Integer.reverse(0);
        missingInThisResult = (0 >>> 199 | 0 << -199) & ~0;
        equalResult = Integer.reverse(Integer.MIN_VALUE);
        // With a seed of 0, an empty compound hashes to 0.
        hashSeed = Integer.reverse(0);
        // 0xE0000000 reversed gives 7, and 14680064 is 7 times 2^21 shifted right by 21, also 7,
        // so both arrays hold indexes 0 to 6.
        cacheSize = Integer.reverse(-536870912);
        tableSize = 14680064 >>> 53 | 14680064 << ~53 + 1;
        // The arrays are created before initStrings, which writes into encryptedStrings; in the
        // other order it would fail with a NullPointerException.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[tableSize];
        initStrings();
    }

    public CompoundTag() {
        this.tags = new ArrayList<NamedTag>();
    }

    /**
     * The ArrayList copy constructor copies the element references, so later changes to parts do
     * not change this list, while the NamedTag objects stay shared.
     */
    public CompoundTag(List<? extends NamedTag> parts) {
        this.tags = new ArrayList<NamedTag>(parts);
    }

    /**
     * Appends without checking the name, so a second entry with the same name is hidden from
     * fromName.
     */
    public void addPart(NamedTag tag) {
        this.tags.add(tag);
    }

    public void addPart(String name, AbstractPacket part) {
        this.addPart(new NamedTag(name, part));
    }

    @Override
    public void addPart(String name, Tag part) {
        // Throws Error on every call, so parts must be added as a NamedTag or as a name with an
        // AbstractPacket.
        throw new Error();
    }

    @Override
    public Tag fromName(String name) {
        // Linear scan in insertion order; the first entry whose hasName matches wins.
        for (Tag tag : this.tags) {
            if (!tag.hasName(name)) continue;
            return tag.asTag();
        }
        // A missing name never yields null; it yields an NbtCaptchaMessage built from string 5,
        // the name and string 6, each key first XORed with its mask.
        return new NbtCaptchaMessage(CompoundTag.linkedString2(missingPrefixIndex, missingPrefixKey ^ missingPrefixMask) + name + CompoundTag.linkedString3(missingSuffixIndex, missingSuffixKey ^ missingSuffixMask));
    }

    @Override
    public int getType() {
        // Always 10, the NBT compound id.
        return typeId;
    }

    public String getTypeName() {
        // Decrypted string at index 3.
        return CompoundTag.linkedString6(typeNameIndex, typeNameKey);
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // Each entry writes its own bytes in list order.
        for (Tag part : this.tags) {
            part.write(stream);
        }
        // The 0 byte ends the compound; read and skipEntries stop on it.
        stream.writeByte(endTagType);
    }

    static void skipEntries(DataInputStream stream) {
        try {
            while (true) {
                // One type byte starts each entry, and a 0 ends the compound.
                byte typeOfPart = stream.readByte();
                if (typeOfPart == 0) {
                    return;
                }
                // The name comes before the payload, so it is skipped first; the payload is then
                // skipped by its type.
                StringTag.skipPayload(stream);
                AbstractPacket.skipPayload(typeOfPart, stream);
            }
        }
        catch (IOException iOException) {
        }
    }

    /**
     * Fills techByType from the stream and returns that same map; requiredNames and foundNames are
     * passed through to NamedTag.readNamed.
     */
    static Map<String, Tag> readInto(DataInputStream stream, String path, Map<String, Tag> techByType, Set<String> requiredNames, Set<String> foundNames) {
        try {
            byte typeOfPart;
            do {
                typeOfPart = stream.readByte();
                if (typeOfPart == 0) break;
                AbstractPacket part = StringTag.read(stream);
                // Nested paths are built by joining the parent path, separator string 0 and the
                // entry name, so deeper entries get longer paths.
                String partPath = path + CompoundTag.linkedString4(pathSeparatorIndex, pathSeparatorKey) + part.getName();
                if (NamedTag.readNamed(stream, techByType, requiredNames, foundNames, typeOfPart, partPath)) {
                    // When readNamed accepts an entry, the payload is not skipped here; once
                    // requiredNames is empty the method returns at once and leaves the rest of the
                    // compound unread.
                    if (!requiredNames.isEmpty()) continue;
                    return techByType;
                }
                // Entries that readNamed does not accept are skipped by type so that the stream
                // stays aligned on the next entry.
                AbstractPacket.skipPayload(typeOfPart, stream);
            } while (true);
            return techByType;
        }
        catch (IOException iOException) {
            // An IOException, such as end of stream, ends the read quietly, and the map keeps
            // whatever was found up to that point.
            return techByType;
        }
    }

    public static AbstractPacket read(DataInputStream stream) {
        CompoundTag tech = new CompoundTag();
        do {
            Tag part;
            // Entries are read until one reports isEndTag; that end entry is consumed but not
            // stored.
            if ((part = NamedTag.read(stream)).isEndTag()) break;
            tech.addPart((NamedTag)part);
        } while (true);
        return tech;
    }

    public int size() {
        return this.tags.size();
    }

    public boolean isEmpty() {
        return this.tags.isEmpty();
    }

    @Override
    public boolean hasEnd() {
        // hasEndFlag is 1, so this is true.
        return hasEndFlag != 0;
    }

    @Override
    public CompoundTag getEndTag() {
        return this;
    }

    @Override
    public void appendNamed(StringBuilder to, String path) {
        // Prints the path and this compound's own text before its entries.
        to.append(path);
        this.appendTo(to);
        for (NamedTag part : this.tags) {
            // For each entry, format string 1 receives the path and the entry name.
            String format = CompoundTag.linkedString0(entryFormatIndex, entryFormatKey ^ entryFormatMask);
            Object[] args = new Object[formatArgCount];
            args[pathArgIndex] = path;
            args[nameArgIndex] = part.getName();
            to.append(String.format(format, args));
            // Recurses into the entry's payload with the path extended by string 2, so each
            // nesting level adds one more prefix.
            part.payload.appendNamed(to, path + CompoundTag.linkedString1(indentIndex, indentKey));
        }
    }

    @Override
    public String getHashText() {
        // Index 4 & -1 stays 4.
        return CompoundTag.linkedString5(hashTextIndex & hashTextMask, hashTextKey);
    }

    @Override
    public String toString() {
        return this.toDisplayString();
    }

    @Override
    public Iterator<NamedTag> iterator() {
        return this.tags.iterator();
    }

    @Override
    public int hashCode() {
        // XOR does not depend on order, so two compounds with the same entries in a different
        // order hash alike, which fits equals matching by name.
        int hash = hashSeed;
        for (NamedTag tag : this.tags) {
            hash ^= tag.hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            // Reference equality short-cuts to true.
            return sameInstanceResult != 0;
        }
        if (!(other instanceof CompoundTag)) {
            return otherTypeResult != 0;
        }
        CompoundTag tech = (CompoundTag)other;
        for (NamedTag tag : this.tags) {
            // Each entry here must match, by name, the payload the other compound returns; a
            // missing name gives an NbtCaptchaMessage, which is what gets compared.
            if (tech.fromName(tag.getName()).equals(tag.payload)) continue;
            return missingInOtherResult != 0;
        }
        // The reverse pass catches entries that exist only in the other compound.
        for (NamedTag tag : tech.tags) {
            if (this.fromName(tag.getName()).equals(tag.payload)) continue;
            return missingInThisResult != 0;
        }
        return equalResult != 0;
    }

    private static void initStrings() {
        try {
            // Sets the same base key that a derives its seeds from.
            CompoundTag.cipherKey = -4082203143328979839L;
            // The seed is the base key XORed with a constant; a uses that constant too.
            long keySeed = CompoundTag.cipherKey ^ 0xff997c3bf0ede0aaL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (5 + 63), 69, (byte) (70 + 13),
                    (byte) (13 + 34), (byte) (16 + 51), (byte) (54 + 12), (byte) (36 + 31), (byte) (36 + 11),
                    (byte) (49 + 31), 75, (byte) (16 + 51), (byte) (20 + 63), (byte) (22 + 31), (byte) (75 + 5),
                    (byte) (50 + 47), (byte) (77 + 23), (byte) (69 + 31), (byte) (96 + 9), (byte) (76 + 34),
                    (byte) (59 + 44)}, StandardCharsets.UTF_8));
            // The key factory is for DES, matching the DESKeySpec built below.
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (11 + 72)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keySeed >>> 56);
            int i = 1;
            while (i < 8) {
                // Takes bytes from most to least significant: for i = 1, << 8 drops the top byte
                // and >>> 56 brings the next one down to the low eight bits.
                keyBytes[i] = (byte)(keySeed << i * 8 >>> 56);
                ++i;
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            // Eight-byte IV, the DES block size.
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, ivSpec);
            i = 0;
            // With a bound of 1 the body runs only for i = 0, so case 0 fills indexes 0 to 6.
            while (i < 1) {
                switch (i) {
                    case 0: {
                        // Each slot gets the text returned by a helper decoder with its arguments;
                        // a later Base64-decodes and decrypts it.
                        CompoundTag.encryptedStrings[0] =
                        StringDecoderD2.decodeC("\u0506\u0523\u04f9\u04ed\u04ee\u04e8\u0503\u0523\u0504\u04ec\u04ff\u04fc", (byte) 85, 67);
                        CompoundTag.encryptedStrings[1] =
                        StringDecoderK.decodeB("\u018b\u0195\u017b\u01a0\u0190\u0182\u0168\u0191\u0181\u0187\u01ad\u01a9\u0180\u01ae\u01a7\u01ae\u017f\u01ad\u017e\u016c\u0174\u01a5\u017c\u017d", (byte) 85, 66);
                        CompoundTag.encryptedStrings[2] =
                        ErrorMessages.decodeF("\u0566\u0569\u0582\u0549\u057a\u054c\u056b\u0566\u058f\u0570\u054b\u0559", (byte) 85, 70);
                        CompoundTag.encryptedStrings[3] =
                        ErrorMessages.decodeE("\u0558\u0542\u058b\u055c\u0546\u0560\u056b\u0551\u056f\u0588\u058c\u0592\u0580\u0573\u0591\u0566\u056d\u0552\u0552\u059c\u059d\u0577\u0564\u0565", (byte) 85, 69);
                        CompoundTag.encryptedStrings[4] =
                        StringDecoderK.decodeA("\u0170\u015a\u01a3\u0174\u015e\u0178\u0183\u0169\u0187\u01a0\u01a4\u01aa\u0198\u018b\u01a9\u017e\u0185\u016a\u016a\u01b4\u01b5\u018f\u017c\u017d", (byte) 85, 65);
                        CompoundTag.encryptedStrings[5] =
                        StringDecoderG.decode("\u0572\u055f\u0581\u054c\u057f\u056c\u054c\u057d\u058e\u0581\u0591\u0592\u0587\u0561\u058c\u0574\u0563\u055a\u0578\u0571\u0575\u058d\u0564\u0565", (byte) 85, 70);
                        CompoundTag.encryptedStrings[6] =
                        StringDecoderF.decodeB("\u018e\u016f\u016e\u0185\u0180\u0197\u0193\u0191\u01a6\u016a\u0166\u01a1\u0168\u01ac\u019c\u016d\u0187\u0188\u01aa\u0172\u01a7\u0181\u0171\u01b9\u017a\u01bb\u018f\u01ab\u0191\u0191\u01bf\u018d", (byte) 85, 66);

                        break;
                    }
                    case 1: {
                        CompoundTag.encryptedStrings[0] =
                        StringDecoderF.decodeA("\u016f\u0195\u017c\u0161\u017f\u01a3\u0165\u019e\u0187\u0182\u0174\u0171", (byte) 85, 65);
                        CompoundTag.encryptedStrings[1] =
                        StringDecoderB.decodeC("\u0516\u0520\u0506\u052b\u051b\u050d\u04f3\u051c\u050c\u0512\u0537\u0519\u0527\u0508\u0503\u0530\u051c\u0507\u050a\u04ff\u053b\u0530\u0507\u0508", (byte) 85, 67);
                        CompoundTag.encryptedStrings[2] =
                        StringDecoderH.decodeD("\u050a\u04fc\u051a\u04ec\u051b\u0510\u0521\u0524\u0503\u0532\u0517\u04fc", (byte) 85, 68);
                        CompoundTag.encryptedStrings[3] =
                        StringDecryptorP.decodeC("\u04fb\u04e5\u052e\u04ff\u04e9\u0503\u050e\u04f4\u0512\u052b\u052d\u04f1\u04f6\u0523\u0515\u0509\u0519\u0527\u0527\u0536\u0518\u050a\u0507\u0508", (byte) 85, 67);
                        CompoundTag.encryptedStrings[4] =
                        StringDecryptorP.decodeB("\u0170\u015a\u01a3\u0174\u015e\u0178\u0183\u0169\u0187\u01a0\u01a5\u017d\u019e\u0183\u01b1\u01a9\u017a\u0182\u01a1\u017e\u0185\u017f\u017c\u017d", (byte) 85, 66);
                        CompoundTag.encryptedStrings[5] =
                        StringDecryptorB.decodeC("\u0515\u0502\u0524\u04ef\u0522\u050f\u04ef\u0520\u0531\u0524\u0531\u0514\u04eb\u0517\u0503\u053d\u04ef\u0510\u04f1\u04f9\u0541\u051d\u0530\u0543\u04fd\u0539\u0532\u0504\u0542\u051b\u051d\u0518", (byte) 85, 67);
                        CompoundTag.encryptedStrings[6] =
                        StringTableA.decodeC("\u0519\u04fa\u04f9\u0510\u050b\u0522\u051e\u051c\u0531\u04f5\u04f1\u052c\u04f3\u0537\u0527\u04f8\u0512\u0513\u0535\u04fd\u0532\u050e\u053c\u04fa\u051a\u0525\u0523\u0533\u0531\u0525\u0536\u0542\u0527\u0506\u053d\u0522\u053a\u0533\u052c\u0551\u0556\u0553\u0512\u051c", (byte) 85, 67);

                        break;
                    }
                    case 2: {
                        CompoundTag.encryptedStrings[0] =
                        DescriptorDecoder2.decode("\u0575\u0545\u0581\u0577\u054d\u0560\u0570\u0564\u0592\u055c\u0569\u0583\u0551\u0567\u0596\u0566\u0576\u0598\u058d\u0592\u0599\u0551\u059d\u055b\u058e\u0597\u0585\u058d\u059f\u057f\u0588\u0567", (byte) 85, 70);

                        break;
                    }
                    case 4: {
                        CompoundTag.encryptedStrings[0] =
                        StringDecoderB.decodeF("\u054a\u0577\u0560\u058a\u054a\u058c\u055b\u0584\u056b\u058d\u0552\u0596\u0583\u057f\u056b\u0568\u058e\u058c\u059a\u057d\u058f\u058d\u0564\u0565", (byte) 85, 70);

                        break;
                    }
                    default:
                        break;
                }
                ++i;
            }
        }
        catch (Throwable thrown) {
            // Any failure is rethrown unchanged, which aborts class initialization; rethrow always
            // throws, so this throw is never reached.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches a string; looked up by name from the call site bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key comes from the caller's key, 0x72 and the constant used in initStrings, so
        // each call site's key field picks the key for its index.
        long keySeed = key ^ 0x72L ^ 0xff997c3bf0ede0aaL;
        // Only the first call for an index decrypts; later calls return the cached string. An
        // index outside 0 to 6 throws ArrayIndexOutOfBoundsException.
        if (CompoundTag.decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (62 + 7), (byte) (63 + 20),
                        (byte) (40 + 7), (byte) (58 + 9), (byte) (28 + 38), (byte) (47 + 20), 47, (byte) (36 + 44),
                        (byte) (55 + 20), (byte) (13 + 54), (byte) (62 + 21), (byte) (18 + 35), (byte) (44 + 36),
                        (byte) (32 + 65), (byte) (42 + 58), (byte) (77 + 23), (byte) (79 + 26), (byte) (5 + 105),
                        (byte) (64 + 39)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (44 + 39)}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // A missing cipher or key factory turns into an unchecked RuntimeException.
                throw new RuntimeException(CipherStringDecoderC.decodeD("\u0466\u0473\u0472\u0435\u0475\u0471\u046c\u0475\u0480\u046f\u043c\u046f\u047d\u0484\u047a\u0474\u0482\u0488\u0444\u0479\u0478\u0488\u048d\u047d\u0483\u047d\u044c\u048c\u0481\u0494\u0450\u07d9\u07ec\u07de\u07ec\u07e0\u07eb\u07c3\u07db\u07d0\u07e8\u07f3\u07ea\u07f0\u07ef\u07f6", (byte) 26, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keySeed >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(keySeed << i * 8 >>> 56);
                ++i;
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivSpec);
            // Base64 text is decoded and then decrypted; padding or block size failures come out
            // as the checked exceptions this method declares.
            byte[] bytes = cipher.doFinal(Base64.getDecoder().decode(CompoundTag.encryptedStrings[index]));
            CompoundTag.decryptedCache[index] = new String(bytes, StandardCharsets.UTF_8);
        }
        return CompoundTag.decryptedCache[index];
    }

    // Bootstrap for the string call sites; looked up by name
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Returns a MutableCallSite whose target is a static method of this class, found by a
            // name built from bytes and a decoded descriptor, then adapted with asType to the
            // requested type; the name argument is used only in the error message.
            return new MutableCallSite(lookup.findStatic(CompoundTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherStringDecoderC.decodeB("\u00b3\u00d5\u00d7\u00b7\u00db\u00fa\u00f2\u0108\u00f4\u00c3\u0101\u00f7\u0105\u00ff\u00c8\u00ed\u010f\u010e\u0106\u010c\u0106\u00db", (byte) 6, 66), CompoundTag.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            // A failed lookup is wrapped with the requested name and type.
            throw new RuntimeException(StringDecoderI2.decodeA("\u00ee\u00fb\u00fa\u00bd\u00fd\u00f9\u00f4\u00fd\u0108\u00f7\u00c4\u00f7\u0105\u010c\u0102\u00fc\u010a\u0110\u00cc\u0101\u0100\u0110\u0115\u0105\u010b\u0105\u00d4\u0114\u0109\u011c\u00d8\u0461\u0474\u0466\u0474\u0468\u0473\u044b\u0463\u0458\u0470\u047b\u0472\u0478\u0477\u047e\u00f3", (byte) 6, 65) + name + StringDecoderH.decodeF("\u04fc", (byte) 6, 70) + type.toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Under erasure the cast to T checks nothing, so any Throwable, including a checked one,
        // is thrown as it is without being declared.
        throw (T) thrown;
    }

    private static String linkedString0(int index, long key) {
        // Cell 0 holds this method's call site once it has been bound.
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                // Binds once through the bootstrap; a LinkageError is stored as well, so later
                // calls rethrow the same error instead of trying again.
                linked = LinkCell.keep(0, LinkCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type that siteType gives and
            // bindSite checks; the String cast is part of that type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkCell.sneakyThrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle for every linkedString method.
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1,
                        MethodHandles.lookup().findStatic(CompoundTag.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into a LinkageError so they can be stored and
                // rethrown the same way as the others.
                linked = LinkCell.keep(1, null, LinkCell.toLinkageError(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the signature of c: lookup, name and type in, Object out.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Matches the parameters of the linkedString methods and what a call site target must
        // accept.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as linkedString0, but with cell 2 and a different name, which shows only in c's
     * error message.
     */
    private static String linkedString1(int index, long key) {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2, LinkCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkCell.sneakyThrow(thrown);
        }
    }

    /**
     * Cell 3; supplies the first part of fromName's missing-entry message.
     */
    private static String linkedString2(int index, long key) {
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCell.keep(3, LinkCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkCell.sneakyThrow(thrown);
        }
    }

    /**
     * Cell 4; supplies the last part of that message.
     */
    private static String linkedString3(int index, long key) {
        LinkCell linked = LinkCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkCell.keep(4, LinkCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkCell.sneakyThrow(thrown);
        }
    }

    /**
     * Cell 5; supplies readInto's path separator.
     */
    private static String linkedString4(int index, long key) {
        LinkCell linked = LinkCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkCell.keep(5, LinkCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkCell.sneakyThrow(thrown);
        }
    }

    /**
     * Cell 6; supplies getHashText.
     */
    private static String linkedString5(int index, long key) {
        LinkCell linked = LinkCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkCell.keep(6, LinkCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkCell.sneakyThrow(thrown);
        }
    }

    /**
     * Cell 7; supplies getTypeName.
     */
    private static String linkedString6(int index, long key) {
        LinkCell linked = LinkCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkCell.keep(7, LinkCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkCell.sneakyThrow(thrown);
        }
    }

    /**
     * Holds one bound value or the LinkageError from binding it; get either returns the value or
     * throws the error.
     */
    private static final class LinkCell {
        /**
         * Eight cells: 0 and 2 to 7 for call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int index, Object value, LinkageError error) {
            // compareAndSet only installs into an empty cell, so threads that race on a first call
            // all receive the winner's cell and a loser's value is dropped.
            LinkCell.cells.compareAndSet(index, null, new LinkCell(value, error));
            return LinkCell.cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A stored error is thrown again on every get.
                throw this.error;
            }
            return this.value;
        }

        static Object bindSite(MethodHandle bootstrap, Object ... args) {
            try {
                // Passes the lookup, name and type through to the bootstrap.
                Object result = bootstrap.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    CallSite site = (CallSite)result;
                    // args[2] is the requested MethodType, and a target of any other type is
                    // rejected.
                    if (!site.getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return site;
                }
                throw new ClassCastException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                // The WrongMethodTypeException and ClassCastException thrown above are not Errors,
                // so they arrive here and become a BootstrapMethodError, which is a LinkageError
                // that callers can store.
                throw new BootstrapMethodError(cause);
            }
        }

        static Object bindConstant(MethodHandle bootstrap, Object ... args) {
            try {
                // Requires a bootstrap with at least two parameters whose first is a Lookup; the
                // result then goes through an identity handle of class args[2], which checks it
                // against that class.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException error) {
            // A cause that is already a LinkageError is returned as it is.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            // IncompatibleClassChangeError is the default when no more specific exception type
            // matches below.
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            // Same erasure-based rethrow as rethrow, used by the linkedString methods.
            throw (T) t;
        }
    }

}
