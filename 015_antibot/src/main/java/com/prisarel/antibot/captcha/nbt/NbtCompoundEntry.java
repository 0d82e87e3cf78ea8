/*
 * Holds one named entry of a compound tag: a name paired with a child NbtTag. On the stream an
 * entry is a type byte, then the name, then the payload. read parses one whole entry.
 * readSelected, readNamedEntry and readEntry parse only the paths a caller asked for, pre-filling
 * misses with CaptchaMessage placeholders and passing list and compound payloads to ListTag and
 * CompoundTag. Fixed texts for printing, path splitting and errors come from private helpers that
 * lazily link one MutableCallSite each, cached in Linkage cells. Each call site's target is a
 * static (int, long) to String method of this class.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.KeyStringDecoder;
import com.prisarel.antibot.KeyStrings;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder4;
import com.prisarel.antibot.StringDecoderEight;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.StringTableG;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderG;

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
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NbtCompoundEntry extends NbtTag2 {
    private static long pathSeparatorKey;
    private static long labelMask;
    private static long missingKey;
    private static int skippedResult;
    private static int otherTypeResult;
    private static int pathStartIndex;
    private static long namePrefixKey;
    private static String[] decrypted;
    private static long prefixKey;
    /**
     * Child payload; equals, hashCode, write, unwrap and the as-conversions all dereference it, so
     * a null tag makes them throw NullPointerException.
     */
    public final NbtTag tag;
    private static long namePrefixMask;
    private static long labelKey;
    private static int encryptedCount;
    private static long nameSuffixKey;
    private static int trailingSegments;
    private static int foundResult;
    private static int compoundTypeId;
    public final String name;
    private static long childIndentKey;
    private static int readErrorMask;
    private static int nestedResult;
    private static int missingIndex;
    private static int labelIndex;
    private static int listTypeId;
    private static int sameResult;
    private static long prefixMask;
    private static int decryptedCount;
    private static int nameSuffixIndex;
    private static int firstSegment;
    private static int equalResult;
    private static long childIndentMask;
    private static long keySeed;
    private static long nameSuffixMask;
    private static long pathSeparatorMask;
    private static long separatorRegexMask;
    private static int pathSeparatorIndex;
    private static int hashMultiplier;
    private static int unequalResult;
    private static int separatorRegexIndex;
    private static long missingMask;
    private static String[] encrypted;
    private static long readErrorKey;
    private static long separatorRegexKey;
    private static long pathStartKey;
    private static int namePrefixIndex;
    /**
     * Both shifted operands are 0, so this index is 0.
     */
    private static int readErrorIndex = 0 >>> 57 | 0 << ~57 + 1;
    private static int childIndentIndex;
    private static int prefixIndex;

    static {
        // Integer.reverse(-1) is -1, so readErrorIndex & readErrorMask leaves the index unchanged.
        readErrorMask = Integer.reverse(-1);
        readErrorKey = Long.reverse(-6937580988957976170L);
        // Together with the other index fields this yields the slot numbers 0 to 9 into the string
        // cache, one per text helper. Here 4 is rotated right by 34, taken mod 32 as 2, which
        // gives 1.
        separatorRegexIndex = (4 >>> 34 | 4 << -34) & ~0;
        separatorRegexKey = Long.reverse(3006366988276078998L);
        separatorRegexMask = Long.reverse(-5332261958806667264L);
        pathStartIndex = Integer.reverse(1073741824);
        pathStartKey = Long.reverse(-6937580988957976170L);
        // firstSegment is 0, and trailingSegments is 1 because 128 >>> 7 is 1 and 128 << 25
        // overflows to 0; readSelected's loop therefore stops before the last path segment.
        firstSegment = 0 >>> 11 | 0 << ~11 + 1;
        trailingSegments = 128 >>> 39 | 128 << -39;
        pathSeparatorIndex = 100663296 >>> 25 | 100663296 << -25;
        pathSeparatorKey = Long.reverse(3006366988276078998L);
        pathSeparatorMask = Long.reverse(-5332261958806667264L);
        missingIndex = Integer.reverse(536870912);
        missingKey = Long.reverse(3006366988276078998L);
        missingMask = Long.reverse(-5332261958806667264L);
        // Integer.reverse(Integer.MIN_VALUE) is 1 and Integer.reverse(0) is 0, so the found,
        // nested, same and equal results test true against 0, and skipped, other-type and unequal
        // test false.
        foundResult = Integer.reverse(Integer.MIN_VALUE);
        // 18874368 is 9 shifted left by 21, so rotating right by 21 gives listTypeId 9; reversing
        // 1342177280 (bits 30 and 28) gives compoundTypeId 10, and readEntry compares the tag type
        // byte against both.
        listTypeId = 18874368 >>> 21 | 18874368 << ~21 + 1;
        compoundTypeId = Integer.reverse(1342177280);
        nestedResult = Integer.reverse(Integer.MIN_VALUE);
        skippedResult = Integer.reverse(0);
        prefixIndex = 80 >>> 196 | 80 << -196;
        prefixKey = Long.reverse(3006366988276078998L);
        prefixMask = Long.reverse(-5332261958806667264L);
        labelIndex = (12 >>> 33 | 12 << -33) & ~0;
        labelKey = Long.reverse(3006366988276078998L);
        labelMask = Long.reverse(-5332261958806667264L);
        namePrefixIndex = (939524096 >>> 123 | 939524096 << ~123 + 1) & ~0;
        namePrefixKey = Long.reverse(3006366988276078998L);
        namePrefixMask = Long.reverse(-5332261958806667264L);
        nameSuffixIndex = Integer.reverse(268435456);
        nameSuffixKey = Long.reverse(3006366988276078998L);
        nameSuffixMask = Long.reverse(-5332261958806667264L);
        childIndentIndex = Integer.reverse(-1879048192);
        childIndentKey = Long.reverse(3006366988276078998L);
        childIndentMask = Long.reverse(-5332261958806667264L);
        sameResult = Integer.reverse(Integer.MIN_VALUE);
        otherTypeResult = Integer.reverse(0);
        equalResult = Integer.reverse(Integer.MIN_VALUE);
        unequalResult = Integer.reverse(0);
        // Reversing 0xF8000000 (bits 27 to 31) gives 31 as the hash multiplier.
        hashMultiplier = Integer.reverse(-134217728);
        // Both cache arrays get length 10 (1342177280 reversed, and 655360 rotated right by 16),
        // matching the slots 0 to 9 filled by loadEncryptedStrings.
        decryptedCount = Integer.reverse(1342177280);
        encryptedCount = (655360 >>> 48 | 655360 << -48) & ~0;
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        // Must follow the array allocations because it writes into encrypted.
        loadEncryptedStrings();
    }

    @Override
    public boolean hasName(String name) {
        // A null argument gives false, while a null stored name throws NullPointerException.
        return this.name.equals(name);
    }

    public NbtCompoundEntry(String name, NbtTag tag) {
        this.name = name;
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    @Override
    public void appendTo(StringBuilder builder, String indent) {
        // Writes the indent and header, then the indent again with a label and the name wrapped in
        // prefix and suffix texts. The child then prints itself with the indent extended by the
        // child-indent text, so each nesting level adds one more step.
        builder.append(indent);
        appendHeader(builder);
        builder.append(indent).append(labelText(labelIndex, labelKey ^ labelMask))
                .append(namePrefixText(namePrefixIndex, namePrefixKey ^ namePrefixMask)).append(this.name)
                .append(nameSuffixText(nameSuffixIndex, nameSuffixKey ^ nameSuffixMask));
        tag.appendTo(builder, indent + childIndentText(childIndentIndex, childIndentKey ^ childIndentMask));
    }

    @Override
    public String getPrefix() {
        // Text served by call-site cell 5 with cache slot 5.
        return prefixText(prefixIndex, prefixKey ^ prefixMask);
    }

    /**
     * Routes one entry by its name. A requested field is read whole and returned as true. A name
     * on the path to a requested field descends into a list or compound, also returning true.
     * Anything else returns false, and in that case this method reads none of the payload.
     */
    static boolean readEntry(DataInputStream dis, Map<String, NbtTag2> knownTags, Set<String> knownFields,
            Set<String> knownCompounds, byte tagTypeId, String name) {
        if (knownFields.contains(name)) {
            // Overwrites the missing-value placeholder readSelected stored under this name.
            knownTags.put(name, NbtTag.readTag(tagTypeId, dis));
            // Removing the name means a later entry with the same name is no longer treated as a
            // requested field.
            knownFields.remove(name);
            return foundResult != 0;
        }
        if (knownCompounds.contains(name)) {
            // A prefix name with any type other than list or compound consumes nothing here, yet
            // still returns true.
            if (tagTypeId == listTypeId) {
                ListTag.readNested(dis, name, knownTags, knownFields, knownCompounds);
            } else if (tagTypeId == compoundTypeId) {
                CompoundTag.readNested(dis, name, knownTags, knownFields, knownCompounds);
            }
            return nestedResult != 0;
        }
        return skippedResult != 0;
    }

    /**
     * Builds a MutableCallSite for a static method of this class. The method is found by a name
     * built from bytes and by a method descriptor loaded through this class's loader, then adapted
     * with asType to the requested type. That adaptation makes Linkage.site's type check pass.
     */
    private static Object bootstrapHandle(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(NbtCompoundEntry.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ErrorMessages.decodeA("",
                    (byte) 122, 65), NbtCompoundEntry.class.getClassLoader()))
                    .asType(type));
        } catch (Exception ex) {
            // Any lookup or adaptation failure becomes a RuntimeException naming the requested
            // call-site name and type, with the original as its cause.
            throw new RuntimeException(StringDecoderB2.decodeD("",
                    (byte) 122, 68) + name + KeyStringDecoder.decodeC("", (byte) 122, 67)
                    + type.toString(), ex);
        }
    }

    public NbtTag getTag() {
        return tag;
    }

    /**
     * Reads exactly one entry header. The second set holds the full requested paths and the third
     * their prefixes, in the argument order readEntry expects.
     */
    private static Map<String, NbtTag2> readNamedEntry(DataInputStream dataInputStream,
            Map<String, NbtTag2> map, Set<String> set, Set<String> set2) {
        try {
            byte typeId = dataInputStream.readByte();
            // Type byte 0 marks an end tag, which has no name and no payload, so nothing more is
            // read.
            if (typeId != 0) {
                readEntry(dataInputStream, map, set, set2, typeId, TextCaptcha.readText(dataInputStream).getValue());
            }
        } catch (IOException ignored) {
        }
        // An IOException is swallowed, so a short stream returns the map with the placeholders
        // plus whatever readEntry had already stored.
        return map;
    }

    @Override
    public NbtTag2 unwrap() {
        return getTag();
    }

    /**
     * Parses a full entry in the same order write emits it. Failures are returned as a value,
     * never thrown.
     */
    public static NbtTag2 read(DataInputStream dis) {
        try {
            byte tagTypeId = dis.readByte();
            if (tagTypeId == 0) {
                // An end marker yields the shared END tag rather than a named entry.
                return NbtTag2.END;
            }
            NbtTag nameTag = TextCaptcha.readText(dis);
            NbtTag nbtTag = NbtTag.readTag(tagTypeId, dis);
            return new NbtCompoundEntry(nameTag.getValue(), nbtTag);
        } catch (IOException ex) {
            // Reports the read failure as a CaptchaMessage carrying a fixed prefix and the
            // exception message.
            return new CaptchaMessage(readErrorText(readErrorIndex & readErrorMask, readErrorKey) + ex.getMessage());
        }
    }

    @Override
    public boolean equals(Object object) {
        // Identity short-circuits to true; non-entries, including null, give false.
        if (object == this) {
            return sameResult != 0;
        }
        if (!(object instanceof NbtCompoundEntry)) {
            return otherTypeResult != 0;
        }
        NbtCompoundEntry other = (NbtCompoundEntry) object;
        // Entries are equal only when both name and tag are equal, the same two fields hashCode
        // mixes, so equal entries hash alike.
        return name.equals(other.name)
                && tag.equals(other.tag) ? (equalResult & 1) != 0 : (unequalResult & 1) != 0;
    }

    // Decrypts the string at the given index once and caches it; resolved by name from the call-site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cache is keyed only by index, so once a slot is filled the key passed on later calls
        // is not used.
        long mixed = key ^ 0x6dL ^ 0x6b2cbc0fea037416L;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failure to obtain the cipher or key factory surfaces as an unchecked
                // RuntimeException, so callers see no checked exception for it.
                throw new RuntimeException(KeyStrings.decodeA("",
                        (byte) 114, 65));
            }
            // Splits the 64-bit mixed value into 8 big-endian bytes: byte 0 is the top 8 bits, and
            // byte i is taken by shifting left i*8 and keeping the top 8 bits again.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with a DES key from those bytes and an all-zero
            // 8-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot is Base64-decoded, decrypted and read as UTF-8; an index outside 0 to 9
            // throws ArrayIndexOutOfBoundsException.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])),
                    StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    @Override
    public void write(DataOutputStream dataOutputStream) throws IOException {
        // Emits type byte, name, then payload, the order read and readNamedEntry consume it in.
        getTag().writeType(dataOutputStream);
        TextCaptcha.writeString(dataOutputStream, name);
        getTag().write(dataOutputStream);
    }

    @Override
    public int hashCode() {
        // Example: with a name hash of 2 and a tag hash of 5, the result is 2 * 31 ^ 5, which is
        // 62 ^ 5 = 59.
        return name.hashCode() * hashMultiplier ^ tag.hashCode();
    }

    @Override
    public ListTag asListTag() {
        // Both conversions delegate to the child tag, so their result depends entirely on its
        // type.
        return tag.asListTag();
    }

    /**
     * Returns a map with one key per requested path, each holding either the value read or a
     * missing-value CaptchaMessage.
     */
    public static Map<String, NbtTag2> readSelected(DataInputStream dataInputStream, Set<String> set) {
        Map<String, NbtTag2> hashMap = new HashMap<>();
        Set<String> hashSet = new HashSet<>();
        for (String string : set) {
            // Splits on a separator text used as a regular expression.
            String[] parts = string.split(separatorRegexText(separatorRegexIndex,
                    separatorRegexKey ^ separatorRegexMask));
            String path = pathStartText(pathStartIndex, pathStartKey);
            // For parts [x, y, z] with start text P and separator S, this adds P+x and P+x+S+y but
            // never the full path; a one-segment path adds no prefix.
            for (int i = firstSegment; i < parts.length - trailingSegments; i++) {
                if (i > 0) {
                    path = path + pathSeparatorText(pathSeparatorIndex, pathSeparatorKey ^ pathSeparatorMask);
                }
                path = path + parts[i];
                hashSet.add(path);
            }
        }
        // Pre-filling lets paths that never appear on the stream still have an entry, which
        // readEntry replaces when found.
        for (String string : set) {
            hashMap.put(string, new CaptchaMessage(missingText(missingIndex, missingKey ^ missingMask)));
        }
        // Only one top-level entry is consumed here; deeper levels are reached through readEntry's
        // nested readers.
        return readNamedEntry(dataInputStream, hashMap, set, hashSet);
    }

    @Override
    public CompoundTag asCompound() {
        return tag.asCompound();
    }

    /**
     * Fills encrypted slots 0 to 9 from the decoder classes; decryption itself happens later, per
     * slot, on first use.
     */
    private static void loadEncryptedStrings() {
        try {
            keySeed = 7608854725068529044L;
            long mixed = keySeed ^ 0x6b2cbc0fea037416L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // rounds is 1, so the switch runs once with round 0, and case 0 fills all ten slots.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encrypted[0] = StringDecoder4.decodeE("", (byte) 88, 69);
                        encrypted[1] = ErrorStrings.decodeA("", (byte) 88, 65);
                        encrypted[2] = StringDecoderC2.decodeA("", (byte) 88, 65);
                        encrypted[3] = StringDecoderEight.decodeD("", (byte) 88, 68);
                        encrypted[4] = KeyStringDecoder.decodeC("", (byte) 88, 67);
                        encrypted[5] = StringDecoderEight.decodeE("", (byte) 88, 69);
                        encrypted[6] = StringTableG.decodeE("", (byte) 88, 69);
                        encrypted[7] = StringDecoderC2.decodeE("", (byte) 88, 69);
                        encrypted[8] = StringDecoderB2.decodeD("", (byte) 88, 68);
                        encrypted[9] = StringDecoderG.decodeD("", (byte) 88, 68);
                        break;
                    case 1:
                        encrypted[0] = StringDecoderB.decodeC("", (byte) 88, 67);
                        encrypted[1] = StringDecoderC2.decodeA("", (byte) 88, 65);
                        encrypted[2] = StringDecoderC.decodeC("", (byte) 88, 67);
                        encrypted[3] = StringDecoderB3.decodeC("", (byte) 88, 67);
                        encrypted[4] = StringTableG.decodeE("", (byte) 88, 69);
                        encrypted[5] = ErrorMessages.decodeB("", (byte) 88, 66);
                        encrypted[6] = StringDecoderC.decodeE("", (byte) 88, 69);
                        encrypted[7] = StringDecoderB.decodeF("", (byte) 88, 70);
                        encrypted[8] = StringDecoderD.decodeC("", (byte) 88, 67);
                        encrypted[9] = StringDecoderK.decodeE("", (byte) 88, 69);
                        break;
                    case 2:
                        encrypted[0] = StringTableG.decodeC("", (byte) 88, 67);
                        break;
                    case 4:
                        encrypted[0] = ErrorStrings.decodeB("", (byte) 88, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked or not, so class initialization
            // fails with it.
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to the erased type T lets a checked exception leave without a throws
     * clause; the declared RuntimeException return type lets callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this text's linked call site, or the LinkageError from linking it, which is
     * rethrown on every later call.
     */
    private static String nameSuffixText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The (String) cast is part of the invokeExact call type; without it the call would
            // not match (int, long) to String and would throw WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by every text helper. It looks up a static method
     * of type (Lookup, String, MethodType) to Object, the same signature as bootstrapHandle.
     */
    private static MethodHandle bootstrapMethod() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(NbtCompoundEntry.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be cached and rethrown like link errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name and type match the arguments each helper passes to Linkage.site.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every text helper's call site must have exactly this type, checked in Linkage.site.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2, slot 7; same lazy linking as nameSuffixText.
     */
    private static String namePrefixText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3, slot 6; same lazy linking as nameSuffixText.
     */
    private static String labelText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4, slot 9; same lazy linking as nameSuffixText.
     */
    private static String childIndentText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5, slot 5; same lazy linking as nameSuffixText.
     */
    private static String prefixText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6, slot 0; the caller passes the key without XORing a mask.
     */
    private static String readErrorText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7, slot 1; same lazy linking as nameSuffixText.
     */
    private static String separatorRegexText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8, slot 2; like readErrorText, its caller passes the key without XORing a mask.
     */
    private static String pathStartText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9, slot 3; same lazy linking as nameSuffixText.
     */
    private static String pathSeparatorText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10, slot 4; same lazy linking as nameSuffixText.
     */
    private static String missingText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and bootstrap handle, one cell per use.
    private static final class Linkage {
        /**
         * Eleven cells: 0 and 2 to 10 for the text call sites, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored. Threads racing to link the same
            // cell all receive that one stored value, whether a link or an error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached linking failure is rethrown on each use, so linking is not retried.
                throw error;
            }
            return value;
        }

        /**
         * Mimics invokedynamic linking: it calls the bootstrap with lookup, name and type, and
         * requires a CallSite whose target type equals the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks the bootstrap takes at least two parameters with Lookup first. It then returns
         * the bootstrap's result converted through an identity handle for the class given as
         * arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly. Otherwise the checks below pick the most
            // specific error, with IncompatibleClassChangeError as the fallback.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the exception's own cause when present, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, so call-site failures reach callers
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
