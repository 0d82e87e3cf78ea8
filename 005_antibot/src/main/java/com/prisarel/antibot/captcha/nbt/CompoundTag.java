/*
 * Keeps an ordered list of named entries as a compound tag that can be written to a data stream,
 * read back, searched by name, compared, hashed and printed as indented text. Writing emits each
 * entry and then a terminating zero byte, and reading consumes entries until one reports itself as
 * the end, so the two stay symmetric. The fixed text used for printing and for lookup misses sits
 * Base64-encoded and DES-encrypted in a static table, is decrypted on first use and cached. Each
 * text accessor first links a call site through the bootstrap method, keeps it in a shared atomic
 * slot array and then invokes it.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder26;
import com.prisarel.antibot.StringDecoder03;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.CipherMessages;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoder4;
import com.prisarel.antibot.StringDecoder04;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CompoundTag extends MapCanvas implements Iterable<CaptchaEntry> {
    private static long indentKey;
    private static int nameIndex;
    /**
     * Holds the Base64 ciphertext for each text slot; initStrings fills all seven slots during
     * class initialization, before any accessor can read them.
     */
    private static String[] encrypted;
    private static int equalsMissingHere;
    private static long formatMask;
    private static int equalsOtherType;
    private static int equalsMissingThere;
    private static int missingPrefixIndex;
    private static int indentIndex;
    private static int missingSuffixIndex;
    private static int typeNameIndex;
    /**
     * Cache of plaintext per slot, filled lazily by a; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decrypted;
    private static long indentMask;
    private static int formatArgCount;
    private static int separatorMask;
    private static int decryptedCount;
    private static int formatIndex;
    private static int listFlag;
    private static long missingSuffixMask;
    private static int equalsMatch;
    private static long typeNameKey;
    private static int separatorIndex;
    private static long keySeed;
    private static int equalsSelf;
    private static int indentArgIndex;
    private static long nameKey;
    private static int encryptedCount;
    /**
     * Entries in insertion order; duplicates by name are allowed, but lookups only ever see the
     * first one with a given name.
     */
    final List<CaptchaEntry> entries;
    /**
     * Integer.reverse(0) is 0, so write ends every compound with a single zero byte, the same
     * value skipEntries and readEntries stop on.
     */
    private static int endTag = Integer.reverse(0);
    private static long missingPrefixKey;
    private static long missingSuffixKey;
    private static int hashSeed;
    private static int nameArgIndex;
    private static long nameMask;
    private static int typeId;
    private static long formatKey;
    private static long separatorKey;
    
    static {
        // Integer.reverse moves bit 31 to bit 0, so the slot indices come out as separator 0,
        // format 1 (from -2147483648), indent 2 (from 1073741824), name 3 (from -1073741824) and
        // type name 4 (from 536870912).
        separatorIndex = Integer.reverse(0);
        // Reversing -1 keeps all bits set, so separatorIndex & separatorMask in readEntries still
        // yields slot 0.
        separatorMask = Integer.reverse(-1);
        separatorKey = Long.reverse(-4082207875370367717L);
        formatIndex = Integer.reverse(-2147483648);
        formatKey = Long.reverse(-1055788925777394405L);
        formatMask = Long.reverse(3891110078048108544L);
        // Java masks int shift distances to their low five bits, so 53 becomes 21 and -53 becomes
        // 11; 0x400000 >>> 21 is 2, while shifting left by 11 carries the only set bit past bit
        // 31, leaving 0, so formatArgCount is 2.
        formatArgCount = 0x400000 >>> 53 | 0x400000 << -53;
        // These two indices place the indent string at format argument 0 and the entry name at
        // argument 1 of the two-element array.
        indentArgIndex = Integer.reverse(0);
        nameArgIndex = Integer.reverse(-2147483648);
        indentIndex = Integer.reverse(1073741824);
        indentKey = Long.reverse(-1055788925777394405L);
        indentMask = Long.reverse(3891110078048108544L);
        nameIndex = Integer.reverse(-1073741824);
        nameKey = Long.reverse(-1055788925777394405L);
        nameMask = Long.reverse(3891110078048108544L);
        typeNameIndex = Integer.reverse(536870912);
        typeNameKey = Long.reverse(-4082207875370367717L);
        // 176 masks to 16, so 0xA0000 >>> 16 gives 10 and the left shift by 16 overflows to 0;
        // getId therefore returns 10.
        typeId = (0xA0000 >>> 176 | 0xA0000 << -176) & ~0;
        // 74 masks to 10, giving 0x400 >>> 10 = 1 with the left part overflowing to 0, so listFlag
        // is 1.
        listFlag = 0x400 >>> 74 | 0x400 << -74;
        // reverse(-1610612736) sets bits 0 and 2, giving slot 5; the same shift trick on 0x6000
        // with distance 204 (masked to 12) gives slot 6 for the suffix.
        missingPrefixIndex = Integer.reverse(-1610612736);
        missingPrefixKey = Long.reverse(-4082207875370367717L);
        missingSuffixIndex = 0x6000 >>> 204 | 0x6000 << ~204 + 1;
        missingSuffixKey = Long.reverse(-1055788925777394405L);
        missingSuffixMask = Long.reverse(3891110078048108544L);
        // equalsSelf works out to 1 and equalsOtherType to 0, so equals returns true for the same
        // reference and false for a non-compound.
        equalsSelf = (0x400 >>> 106 | 0x400 << -106) & ~0;
        equalsOtherType = 0 >>> 121 | 0 << ~121 + 1;
        equalsMissingHere = Integer.reverse(0);
        // The two mismatch flags are 0 and equalsMatch is reverse(MIN_VALUE) = 1, so equals
        // answers false on any differing entry and true otherwise.
        equalsMissingThere = Integer.reverse(0);
        equalsMatch = Integer.reverse(-2147483648);
        hashSeed = Integer.reverse(0);
        // reverse(-536870912) is 7, sizing both tables for slots 0 through 6.
        decryptedCount = Integer.reverse(-536870912);
        encryptedCount = Integer.reverse(-536870912);
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        // Must run after both arrays exist, because it stores straight into encrypted.
        initStrings();
    }
    
    public CompoundTag(List<? extends CaptchaEntry> tags) {
        // Copies the given list into a new ArrayList, so later changes to the caller's list do not
        // reach this tag; a null list fails here.
        this.entries = new ArrayList<>(tags);
    }
    
    public CompoundTag() {
        this.entries = new ArrayList<>();
    }
    
    @Override
    public void put(String id, Tag nbtBase) {
        throw new Error();
    }
    
    public void put(String id, MapCanvas tag) {
        this.add(new CaptchaEntry(id, tag));
    }
    
    public void add(CaptchaEntry tag) {
        this.entries.add(tag);
    }
    
    @Override
    public Tag getChild(String key) {
        // Linear scan in insertion order; with duplicate names the first matching entry wins.
        for (Tag tag : this.entries) {
            if (tag.isNamed(key)) {
                return tag.getValue();
            }
        }
        // A miss never returns null: the caller gets a StringDecryptor2 whose text is the decoded
        // slot-5 prefix, the key, then the decoded slot-6 suffix, which lets equals call equals on
        // the result without a null check.
        StringBuilder sb = new StringBuilder();
        sb.append(decodeMissingPrefix(missingPrefixIndex, missingPrefixKey)).append(key).append(
                decodeMissingSuffix(missingSuffixIndex, missingSuffixKey ^ missingSuffixMask));
        return new StringDecryptor2(sb.toString());
    }
    
    @Override
    public boolean isList() {
        // Answers from listFlag, which the initializer sets to 1, so this returns true.
        return ((listFlag == 0) ? false : true);
    }
    
    public boolean hasNoChildren() {
        return this.entries.isEmpty();
    }
    
    @Override
    public Iterator<CaptchaEntry> iterator() {
        return this.entries.iterator();
    }
    
    public int size() {
        return this.entries.size();
    }
    
    @Override
    public String toString() {
        return toDisplayString();
    }
    
    @Override
    public int getId() {
        return typeId;
    }
    
    public String getName() {
        // Slot 3, with the key masked by nameMask before being passed on to the decoder.
        return decodeName(nameIndex, nameKey ^ nameMask);
    }
    
    @Override
    public String getTypeName() {
        return decodeTypeName(typeNameIndex, typeNameKey);
    }
    
    @Override
    public void write(DataOutputStream output) throws IOException {
        // Each entry writes its own type, name and payload; only the closing zero byte is added
        // here.
        for (Tag tag : this.entries) {
            tag.write(output);
        }
        output.writeByte(endTag);
    }
    
    /**
     * Reads until CaptchaEntry.readEntry returns an end marker, which is dropped rather than
     * stored; every other entry is cast to CaptchaEntry, so readEntry must return that type for
     * anything that is not the end.
     */
    public static MapCanvas read(DataInputStream input) {
        CompoundTag compound = new CompoundTag();
        for (;;) {
            Tag tag = CaptchaEntry.readEntry(input);
            if (tag.isEnd()) {
                break;
            }
            compound.add((CaptchaEntry) tag);
        }
        return compound;
    }
    
    /**
     * Consumes one compound's body without building objects: for each nonzero type byte it skips
     * the name string and then the payload of that type.
     */
    static void skipEntries(DataInputStream input) {
        try {
            for (;;) {
                byte type = input.readByte();
                // A zero type byte closes the compound, matching endTag on the write side.
                if (type == 0) {
                    break;
                }
                CaptchaAnswer.skipString(input);
                MapCanvas.skip(type, input);
            }
        } catch (IOException e) {}
    }
    
    /**
     * Walks a compound and lets CaptchaEntry.collect store the entries it wants into map under
     * dotted-style path keys; remaining tracks the paths still wanted, so the walk can stop early
     * once nothing is left.
     */
    static Map<String, Tag> readEntries(DataInputStream stream, String prefix, Map<String, Tag> map, Set<String> remaining,
            Set<String> other) {
        try {
            for (;;) {
                byte type = stream.readByte();
                if (type == 0) {
                    break;
                }
                MapCanvas name = CaptchaAnswer.read(stream);
                // The path passed on is prefix, then the slot-0 separator, then the entry name;
                // for prefix "a" and name "b" that gives "a" + separator + "b".
                if (CaptchaEntry.collect(stream, map, remaining, other, type,
                        prefix + decodePrefix(separatorIndex & separatorMask, separatorKey) + name.asString())) {
                    // Stopping here leaves the rest of this compound unread in the stream, so a
                    // caller reading further must account for the bytes that are still pending.
                    if (remaining.isEmpty())
                        break;
                } else {
                    // Entries that collect declines still have their payload consumed, keeping the
                    // stream aligned on the next type byte.
                    MapCanvas.skip(type, stream);
                }
            }
        } catch (IOException e) {}
        // The same map object that was passed in is returned, holding whatever was collected
        // before the end byte or an I/O error.
        return map;
    }
    
    @Override
    public CompoundTag getTagTable() {
        return this;
    }
    
    @Override
    public void appendTo(StringBuilder stringBuilder, String string) {
        // The incoming string is the current indent; it is written before the header, and each
        // child is printed with that indent extended by the slot-2 suffix.
        stringBuilder.append(string);
        appendHeader(stringBuilder);
        for (CaptchaEntry tag : this.entries) {
            // Decoded per entry, but after the first call the text comes from the decrypted cache
            // in a, so later iterations do not run the cipher.
            String format = decodeFormat(formatIndex, formatKey ^ formatMask);
            // Two arguments: the indent at index 0 and the entry name at index 1, matching the
            // placeholders the slot-1 format text expects.
            Object[] args = new Object[formatArgCount];
            args[indentArgIndex] = string;
            args[nameArgIndex] = tag.getName();
            stringBuilder.append(String.format(format, args));
            // Recursion deepens the indent one suffix per level, so a grandchild is printed with
            // indent + suffix + suffix.
            tag.value.appendTo(stringBuilder, string + decodeSuffix(indentIndex, indentKey ^ indentMask));
        }
    }
    
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return (equalsSelf != 0);
        }
        if (!(object instanceof CompoundTag))
            return (equalsOtherType != 0);
        CompoundTag other = (CompoundTag) object;
        // Order-insensitive comparison in both directions: every entry here must equal the value
        // the other tag returns by the same name, and vice versa, so two tags holding the same
        // names and values in different order are equal.
        for (CaptchaEntry tag : this.entries) {
            // A name missing from the other tag yields the lookup-miss placeholder from getChild,
            // which is then compared against this entry's value.
            Tag tag2 = other.getChild(tag.getName());
            if (!tag2.equals(tag.value))
                return (equalsMissingHere != 0);
        }
        for (CaptchaEntry tag : other.entries) {
            Tag tag2 = getChild(tag.getName());
            if (!tag2.equals(tag.value))
                return (equalsMissingThere != 0);
        }
        return (equalsMatch != 0);
    }
    
    @Override
    public int hashCode() {
        // XOR of the entry hashes starting from 0, so order does not matter; entries hashing to 5
        // and 3 give 0 ^ 5 ^ 3 = 6, and two entries with the same hash cancel each other out.
        int i = hashSeed;
        for (CaptchaEntry tag : this.entries) {
            i ^= tag.hashCode();
        }
        return i;
    }
    
    // Decrypts the string stored at the given index on first use and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The slot key is the caller's key XORed with two constants; the eight DES key bytes are
        // then taken from this seed, most significant byte first.
        long seed = key ^ 0x6cL ^ 0x9637d077657db0f5L;
        // Only the first call for an index does the decryption; the cache check and the store are
        // not synchronized, so racing first calls may both decrypt and each store the same text.
        if (decrypted[index] == null) {
            Cipher c;
            SecretKeyFactory factory;
            try {
                c = Cipher.getInstance(new String(new byte[] { (byte) (41 + 27), (byte) (61 + 8), 83,
                        (byte) (24 + 23), (byte) (37 + 30), (byte) (61 + 5), (byte) (59 + 8), (byte) (9 + 38),
                        (byte) (65 + 15), (byte) (73 + 2), (byte) (2 + 65), (byte) (13 + 70), (byte) (5 + 48),
                        (byte) (15 + 65), (byte) (69 + 28), (byte) (30 + 70), (byte) (64 + 36), 105, (byte) (54 + 56),
                        (byte) (17 + 86) }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (24 + 44), 69, 83 },
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory surfaces as an unchecked RuntimeException rather
                // than the checked exceptions declared above.
                throw new RuntimeException(StringDecoderC.decode(
                        "\u018a\u0197\u0196\u0159\u0199\u0195\u0190\u0199\u01a4\u0193\u0160\u0193\u01a1\u01a8\u019e\u0198\u01a6\u01ac\u0168\u019d\u019c\u01ac\u01b1\u01a1\u01a7\u01a1\u0170\u01b0\u01a5\u01b8\u0174\u04fd\u0510\u0502\u0510\u0504\u050f\u04e7\u04ff\u04f4\u050c\u0517\u050e\u0514\u0513\u051a",
                        (byte) 84, 65));
            }
            byte[] tmp = new byte[8];
            tmp[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then right by 56 isolates byte i counted from the top,
                // e.g. i = 1 picks bits 55 to 48.
                tmp[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fresh eight-byte array, matching the DES
            // block size.
            c.init(2, factory.generateSecret(new DESKeySpec(tmp)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the slot's ciphertext, decrypts it and reads the result as UTF-8.
            decrypted[index] = new String(c.doFinal(Base64.getDecoder().decode(encrypted[index])),
                    StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }
    
    // Bootstrap for the string call sites; links them to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Links the named static method as a MutableCallSite and adapts it with asType to the
            // type the caller asks for, so the decoder call sites can invoke it with an exact
            // (int, long) String signature.
            return new MutableCallSite(lookup.findStatic(CompoundTag.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderH.decipher(
                            "\u0434\u0456\u0458\u0438\u045c\u047b\u0473\u0489\u0475\u0444\u0482\u0478\u0486\u0480\u0449\u046e\u0490\u048f\u0487\u048d\u0487\u045c",
                            (byte) 29, 67), CompoundTag.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup failure is wrapped with the call-site name and requested type appended to
            // the message, keeping the original exception as the cause.
            throw new RuntimeException(StringDecoderA2.unscramble(
                    "\u046f\u047c\u047b\u043e\u047e\u047a\u0475\u047e\u0489\u0478\u0445\u0478\u0486\u048d\u0483\u047d\u048b\u0491\u044d\u0482\u0481\u0491\u0496\u0486\u048c\u0486\u0455\u0495\u048a\u049d\u0459\u07e2\u07f5\u07e7\u07f5\u07e9\u07f4\u07cc\u07e4\u07d9\u07f1\u07fc\u07f3\u07f9\u07f8\u07ff\u0474",
                    (byte) 29, 68) + name + StringDecoderA2.unmask("\u0513", (byte) 29, 69) + type.toString(), e);
        }
    }
    
    private static void initStrings() {
        try {
            keySeed = -2836427072477816177L;
            // Uses the same key scheme as a: the seed XORed with the constant, then split into
            // eight bytes from the top.
            long key = keySeed ^ 0x9637d077657db0f5L;
            Cipher c = Cipher.getInstance(new String(new byte[] { (byte) (60 + 8), (byte) (9 + 60),
                    (byte) (19 + 64), (byte) (16 + 31), (byte) (32 + 35), (byte) (60 + 6), (byte) (43 + 24), 47,
                    (byte) (76 + 4), (byte) (22 + 53), 67, (byte) (52 + 31), (byte) (12 + 41), (byte) (39 + 41),
                    (byte) (46 + 51), (byte) (3 + 97), (byte) (39 + 61), (byte) (56 + 49), (byte) (97 + 13),
                    (byte) (57 + 46) }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(
                    new String(new byte[] { (byte) (18 + 50), 69, 83 }, StandardCharsets.UTF_8));
            byte[] tmp = new byte[8];
            tmp[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                tmp[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            c.init(2, factory.generateSecret(new DESKeySpec(tmp)),
                    new IvParameterSpec(new byte[8]));
            // With count at 1 only the round-0 branch runs, and it fills all seven encrypted
            // slots.
            int count = 1;
            for (int round = 0; round < count; ++round) {
                switch (round) {
                    case 0:
                        encrypted[0] = StringDecoderK.unmask("\u057e\u057f\u0544\u057b\u054b\u058b\u056e\u0569\u0554\u0552\u0555\u055f",
                                (byte) 91, 69);
                        encrypted[1] = StringDecoder26.unmask("\u054e\u0567\u057c\u0587\u054f\u056a\u0552\u0589\u0575\u0578\u0592\u058a\u058f\u058f\u0586\u057f\u0577\u0576\u0590\u05a1\u0595\u0593\u056a\u056b",
                                (byte) 91, 69);
                        encrypted[2] = StringDecoderD.decrypt("\u01a7\u019d\u016b\u01a2\u0172\u018b\u01a8\u0182\u0181\u0195\u01a2\u017d",
                                (byte) 91, 66);
                        encrypted[3] = StringDecoder26.unscramble("\u04f6\u050f\u0514\u0514\u0537\u0515\u0525\u053b\u0505\u0511\u052a\u04fc\u0549\u0539\u0528\u0524\u054b\u0525\u051e\u0550\u050c\u0542\u0519\u051a",
                                (byte) 91, 68);
                        encrypted[4] = StringDecoder03.decrypt("\u0165\u017e\u0183\u0183\u01a6\u0184\u0194\u01aa\u0174\u0180\u0199\u016b\u01b8\u01a8\u0197\u0193\u01ba\u0194\u018d\u01bf\u017b\u01b1\u0188\u0189",
                                (byte) 91, 66);
                        encrypted[5] = StringDecoderK.reveal("\u057c\u0561\u058e\u0545\u0581\u055d\u0548\u0570\u058a\u058f\u0592\u0585\u0576\u0567\u058e\u0576\u0560\u05a2\u0579\u0593\u0582\u05a3\u056a\u056b",
                                (byte) 91, 70);
                        encrypted[6] = StringDecoder4.decode("\u018c\u0169\u01b0\u0199\u01a3\u01ae\u0166\u0188\u018d\u0198\u0190\u0192\u0170\u01a5\u0189\u018e\u01a9\u017d\u018c\u01b5\u01ac\u01a0\u0191\u0192\u01c6\u017f\u01c2\u0198\u01bf\u01c6\u019f\u0186",
                                (byte) 91, 65);
                        break;
                    case 1:
                        encrypted[0] = MessageDecoder.decipher("\u0514\u0520\u052c\u052b\u0544\u0512\u053a\u0510\u0515\u0532\u0521\u050e",
                                (byte) 91, 67);
                        encrypted[1] = StringDecoder06.decrypt("\u016c\u0185\u019a\u01a5\u016d\u0188\u0170\u01a7\u0193\u0196\u01b0\u0192\u01b7\u01a7\u01b0\u0190\u018e\u01bb\u018a\u019c\u019c\u019b\u0188\u0189",
                                (byte) 91, 66);
                        encrypted[2] = StringDecoderK.unmask("\u054b\u0589\u0589\u054b\u0569\u0560\u0572\u0565\u0556\u0567\u0590\u055f",
                                (byte) 91, 69);
                        encrypted[3] = CipherMessages.decrypt("\u0165\u017e\u0183\u0183\u01a6\u0184\u0194\u01aa\u0174\u0180\u01a0\u0174\u0183\u0189\u0186\u01ba\u019e\u018e\u01b6\u018c\u01ae\u019b\u0188\u0189",
                                (byte) 91, 66);
                        encrypted[4] = MessageDecoder.reveal("\u0547\u0560\u0565\u0565\u0588\u0566\u0576\u058c\u0556\u0562\u057b\u0592\u055b\u057d\u0571\u058f\u059e\u05a2\u059e\u0561\u058c\u056d\u056a\u056b",
                                (byte) 91, 70);
                        encrypted[5] = StringDecoderD.unscramble("\u052b\u0510\u053d\u04f4\u0530\u050c\u04f7\u051f\u0539\u053e\u0540\u0549\u0509\u052b\u054d\u052a\u050d\u0521\u054f\u050b\u0547\u0529\u0530\u0524\u0520\u0539\u054e\u0551\u0532\u0554\u050f\u0514",
                                (byte) 91, 68);
                        encrypted[6] = StringDecoder4.unscramble("\u051d\u04fa\u0541\u052a\u0534\u053f\u04f7\u0519\u051e\u0529\u0521\u0523\u0501\u0536\u051a\u051f\u053a\u050e\u051d\u0546\u053d\u053f\u053e\u054d\u0523\u0523\u0528\u052b\u0543\u052d\u0527\u052a\u0548\u0549\u0561\u051a\u0541\u0550\u052d\u0543\u0542\u0562\u0553\u052e",
                                (byte) 91, 68);
                        break;
                    case 2:
                        encrypted[0] = StringDecoder04.decipher("\u050a\u0538\u0531\u050d\u0536\u0539\u0538\u053c\u0532\u0537\u0513\u0527\u0508\u0514\u0528\u051a\u0547\u0538\u051d\u0527\u0510\u050b\u0512\u0540\u0558\u0534\u0511\u0549\u0534\u0545\u052b\u051b",
                                (byte) 91, 67);
                        break;
                    case 4:
                        encrypted[0] = StringDecoderH.decrypt("\u016a\u01a1\u0167\u019a\u017b\u018b\u01a2\u019d\u019f\u018d\u0177\u01a9\u0190\u019a\u0190\u01b1\u0192\u0171\u01a9\u0196\u01aa\u019b\u0188\u0189",
                                (byte) 91, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared$) {
            // Any Throwable, checked or not, is thrown on unchanged through rethrow, so a failure
            // here aborts class initialization.
            throw rethrow(undeclared$);
        }
    }
    
    /**
     * The unchecked cast to T is erased at runtime, letting a checked exception escape without a
     * throws clause; the RuntimeException return type only lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    private static String decodeName(int index, long key) {
        // Slot 0 of the shared cache; the first caller links the call site and every later call
        // reuses it.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0,
                        CallSiteCache.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e80",
                                decodeType()),
                        null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // from get instead of retrying the link.
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call-site target type to be exactly (int, long) String, which
            // CallSiteCache.site has already checked against decodeType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index,
                    key);
        } catch (Throwable thrown) {
            // Whatever the target throws is passed on unchanged, with no wrapping.
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap method handle rather than a call site, and every decoder
        // shares it.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup()
                                .findStatic(CompoundTag.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError subtype
                // before being cached.
                linked = CallSiteCache.keep(1, null,
                        CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapType() {
        // Matches the bootstrap signature (Lookup, String, MethodType) Object expected by c.
        Class<?>[] parameters = new Class[] { MethodHandles.Lookup.class, String.class,
                MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }
    
    private static MethodType decodeType() {
        Class<?>[] parameters = new Class[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }
    
    private static String decodePrefix(int index, long key) {
        // Same lazy link-then-invoke pattern as decodeName, on slot 2; it serves the path
        // separator in readEntries.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2,
                        CallSiteCache.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e80",
                                decodeType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index,
                    key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String decodeFormat(int index, long key) {
        // Slot 3, serving the per-entry format text in appendTo.
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3,
                        CallSiteCache.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e80",
                                decodeType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index,
                    key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String decodeSuffix(int index, long key) {
        // Slot 4, serving the indent suffix; it is linked under a different call-site name than
        // most decoders, which c only uses in its error message.
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4,
                        CallSiteCache.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e83",
                                decodeType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index,
                    key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String decodeTypeName(int index, long key) {
        // Slot 5, serving getTypeName.
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5,
                        CallSiteCache.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e80",
                                decodeType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index,
                    key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String decodeMissingPrefix(int index, long key) {
        // Slot 6, serving the text placed before the key on a getChild miss.
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6,
                        CallSiteCache.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e80",
                                decodeType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index,
                    key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String decodeMissingSuffix(int index, long key) {
        // Slot 7, serving the text placed after the key on a getChild miss.
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7,
                        CallSiteCache.site(bootstrapHandle(),
                                MethodHandles.lookup(), "\u3e83",
                                decodeType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index,
                    key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    // Holds each linked call site (or the error raised while linking it) once per slot.
    private static final class CallSiteCache {
        /**
         * Eight slots: 1 for the bootstrap handle, and 0 and 2 to 7 for the seven decoder call
         * sites.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);
        
        final Object value;
        final LinkageError error;
        
        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteCache keep(int cell, Object value,
                LinkageError error) {
            // compareAndSet only fills an empty slot, so when several threads link at once the
            // first stored result wins and every caller gets that same cached object back.
            cells.compareAndSet(cell, null,
                    new CallSiteCache(value, error));
            return cells.get(cell);
        }
        
        Object get() {
            // A cached linkage failure is thrown on every access, so a slot that failed once never
            // yields a value.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the requested MethodType; the result must be a CallSite whose
                // target has exactly that type, or linking fails.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type()
                        .equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap handle with fewer than two parameters or one whose first
                // parameter is not Lookup, before invoking it.
                if ((bootstrap.type().parameterCount() < 2)
                        || (bootstrap.type()
                                .parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                // Passes the bootstrap result through an identity handle of the class in
                // arguments[2], so invoke converts or checks it against that type.
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already sitting in the cause is returned as is; otherwise a generic
            // IncompatibleClassChangeError is narrowed by the exception kind.
            if ((thrown.getCause() instanceof LinkageError)) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(
                    thrown.getMessage());
            if ((thrown instanceof IllegalAccessException)) {
                error = new IllegalAccessError(
                        thrown.getMessage());
            }
            if ((thrown instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(
                        thrown.getMessage());
            }
            if ((thrown instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(
                        thrown.getMessage());
            }
            // The cause chain keeps the original detail: the reflective exception's own cause if
            // it has one, otherwise the exception itself.
            error.initCause(thrown.getCause() == null
                    ? thrown : thrown.getCause());
            return error;
        }
        
        /**
         * Same erased-cast technique as rethrow, used by the decoders to pass on target exceptions
         * without declaring them.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
