/*
 * Holds one named NBT entry, a key string plus a payload tag, and moves it to and from a binary
 * stream as a type byte, then the name, then the payload. readMap and readEntry read selectively:
 * each requested key gets an error placeholder, the parent paths of the keys are collected so that
 * nested lists and compounds along the way are descended into, and any key that is found replaces
 * its placeholder. Display and type-name text come from ten cached string slots that the static
 * initializer fills and a() decodes on first use. The per-text accessors reach a() through call
 * sites that are linked once and kept in the Linkage cell array. The static block's order matters:
 * the counts come first, then the arrays, then loadEncodedStrings.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.LiteralStore;
import com.prisarel.antibot.LiteralTable;
import com.prisarel.antibot.LiteralVault;
import com.prisarel.antibot.MessageStore;
import com.prisarel.antibot.PhraseStore;
import com.prisarel.antibot.PhraseTable;
import com.prisarel.antibot.PhraseVault;
import com.prisarel.antibot.StringPool;
import com.prisarel.antibot.StringStore;
import com.prisarel.antibot.StringTable;
import com.prisarel.antibot.StringVault;
import com.prisarel.antibot.SymbolStore;
import com.prisarel.antibot.SymbolTable;
import com.prisarel.antibot.SymbolVault;
import com.prisarel.antibot.TextStore;
import com.prisarel.antibot.TextTable;
import com.prisarel.antibot.TextVault;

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

/**
 * self() returns the wrapped payload, and getGMap and getEmptyList delegate to it, so Tag-level
 * callers mostly see the value rather than the wrapper.
 */
public class NamedNbtTag extends Tag {

    /**
     * This is the entry key written to the stream. equals, hashCode and hasName dereference it, so
     * it must be non-null for them.
     */
    public final String name;
    /**
     * The payload supplies the type byte and body on write and does the nested display; it must be
     * non-null for write, equals and hashCode.
     */
    public final NbtTag tag;

    private static int separatorIndex;
    private static int compoundTypeId;
    private static long typeNameMask;
    private static long separatorMask;
    private static int sameInstance;
    private static int labelCloseMask;
    private static int nestedRead;
    private static int encodedCount;
    private static long readErrorMask;
    private static int pathStartIndex;
    private static int decodedCount;
    private static long typeNameKey;
    private static String[] decodedCache;
    private static int fieldsDiffer;
    private static int entryRead;
    private static long joinerKey;
    private static long indentMask;
    private static int missingIndex;
    private static String[] encodedStrings;
    private static long missingMask;
    private static int typeNameIndex;
    private static int fieldsEqual;
    private static long joinerMask;
    private static int labelIndex;
    private static long indentKey;
    private static int notNamedTag;
    private static long labelKey;
    private static int labelCloseIndex;
    private static long labelOpenKey;
    private static int indentIndex;
    private static int joinerIndex;
    private static int firstSegment;
    private static long pathStartKey;
    private static long labelCloseKey;
    private static int hashMultiplier;
    private static int entrySkipped;
    private static long keySeed;
    private static long labelMask;
    /**
     * This initializer runs before the static block below, because static initializers run in
     * textual order. The shift counts reduce mod 32, and zero rotated stays 0, so the read-error
     * text uses slot 0.
     */
    private static int readErrorIndex = (0 >>> 154 | 0 << -154) & ~0;
    private static long missingKey;
    private static long separatorKey;
    private static int trailingSegments;
    /**
     * This is set in its declaration rather than in the static block, which makes no difference
     * because it is never reassigned.
     */
    private static long readErrorKey = Long.reverse(4471594193379820381L);
    private static int listTypeId;

    // Obfuscated constants; the text ones are decrypted on demand through the call sites below.
    static {
        // Many index expressions here are 32-bit rotations: x >>> n | x << -n rotates right by n
        // mod 32. For example, 524288 (2^19) rotated right by 243 mod 32 = 19 gives separatorIndex
        // 1. Worked through, the ten text indices come out as the distinct values 0 through 9, one
        // per cache slot.
        readErrorMask = Long.reverse(-4899916394579099648L);
        separatorIndex = 524288 >>> 243 | 524288 << ~243 + 1;
        separatorKey = Long.reverse(4471594193379820381L);
        separatorMask = Long.reverse(-4899916394579099648L);
        pathStartIndex = Integer.reverse(1073741824);
        pathStartKey = Long.reverse(-9075233485750631587L);
        firstSegment = Integer.reverse(0);
        // This is Integer.reverse of the sign bit, which is 1, so readMap stops one segment before
        // the end of each key.
        trailingSegments = Integer.reverse(Integer.MIN_VALUE);
        joinerIndex = 96 >>> 5 | 96 << -5;
        joinerKey = Long.reverse(4471594193379820381L);
        joinerMask = Long.reverse(-4899916394579099648L);
        missingIndex = (134217728 >>> 89 | 134217728 << -89) & ~0;
        missingKey = Long.reverse(4471594193379820381L);
        missingMask = Long.reverse(-4899916394579099648L);
        entryRead = Integer.reverse(Integer.MIN_VALUE);
        // Reversing 0x90000000 gives 9 and reversing 0x50000000 gives 10; readEntry compares the
        // stream's type byte against these two.
        listTypeId = Integer.reverse(-1879048192);
        compoundTypeId = Integer.reverse(1342177280);
        nestedRead = Integer.reverse(Integer.MIN_VALUE);
        entrySkipped = (0 >>> 143 | 0 << ~143 + 1) & ~0;
        typeNameIndex = (41943040 >>> 55 | 41943040 << -55) & ~0;
        typeNameKey = Long.reverse(4471594193379820381L);
        typeNameMask = Long.reverse(-4899916394579099648L);
        // The assignment comes before labelOpenIndex is declared further down, which is legal for
        // a plain assignment. Its value 6 survives only because that later declaration has no
        // initializer; adding one would overwrite it after this block.
        labelOpenIndex = 3 >>> 31 | 3 << ~31 + 1;
        labelOpenKey = Long.reverse(-9075233485750631587L);
        labelIndex = 28672 >>> 76 | 28672 << -76;
        labelKey = Long.reverse(4471594193379820381L);
        labelMask = Long.reverse(-4899916394579099648L);
        labelCloseIndex = Integer.reverse(268435456);
        // Rotating all ones gives -1, so labelCloseIndex & labelCloseMask keeps 8 unchanged.
        labelCloseMask = -1 >>> 171 | -1 << ~171 + 1;
        labelCloseKey = Long.reverse(-9075233485750631587L);
        indentIndex = 9 >>> 32 | 9 << ~32 + 1;
        indentKey = Long.reverse(4471594193379820381L);
        indentMask = Long.reverse(-4899916394579099648L);
        // These four come out as 1, 0, 1 and 0, which makes equals return true, false, true and
        // false in its three branches.
        sameInstance = Integer.reverse(Integer.MIN_VALUE);
        notNamedTag = Integer.reverse(0);
        fieldsEqual = Integer.reverse(Integer.MIN_VALUE);
        fieldsDiffer = 0 >>> 213 | 0 << ~213 + 1;
        // 0xE0000003 rotated left by 3 is 31, the usual string-hash multiplier used in hashCode.
        hashMultiplier = -536870909 >>> 61 | -536870909 << ~61 + 1;
        // Both counts work out to 10. The arrays must exist before loadEncodedStrings stores into
        // them, and decodedCache starts as all nulls, which a() reads as not decoded yet.
        decodedCount = (320 >>> 197 | 320 << ~197 + 1) & ~0;
        encodedCount = Integer.reverse(1342177280);
        decodedCache = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
    }

    private static int labelOpenIndex;

    /**
     * Both references are stored directly with no checks, so this entry shares its payload object
     * with the caller.
     */
    public NamedNbtTag(String name, NbtTag tag) {
        this.name = name;
        this.tag = tag;
    }

    public String getKeyName() {
        return this.name;
    }

    public NbtTag getTag() {
        return this.tag;
    }

    @Override
    public Tag self() {
        return this.getTag();
    }

    /**
     * This returns the tag-type text from slot 5, not the entry key; use getKeyName for the key.
     */
    @Override
    public String getName() {
        return typeNameText(typeNameIndex, typeNameKey ^ typeNameMask);
    }

    @Override
    public NbtList getGMap() {
        return this.tag.getGMap();
    }

    @Override
    public NbtCompound getEmptyList() {
        return this.tag.getEmptyList();
    }

    /**
     * Only the key is compared. A null argument gives false, but a null name would throw.
     */
    @Override
    public boolean hasName(String s) {
        return this.name.equals(s);
    }

    /**
     * The order of type byte, name and payload mirrors what read consumes, so the two must change
     * together.
     */
    @Override
    public void write(DataOutputStream out) throws IOException {
        this.getTag().writeType(out);
        StringTag.writeString(out, this.name);
        this.getTag().write(out);
    }

    @Override
    public void appendWithName(StringBuilder builder, String prefix) {
        builder.append(prefix);
        this.appendTo(builder);
        // The layout is the prefix, then appendTo's output, then the prefix again, followed by the
        // open marker, the label, the key and the close marker.
        builder.append(prefix).append(labelOpenText(labelOpenIndex, labelOpenKey)).append(labelText(labelIndex, labelKey ^ labelMask)).append(this.name).append(labelCloseText(labelCloseIndex & labelCloseMask, labelCloseKey));
        // The child gets the prefix plus one indent unit, so each nesting level adds one more
        // unit.
        this.tag.appendWithName(builder, prefix + indentText(indentIndex, indentKey ^ indentMask));
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return sameInstance != 0;
        }
        if (!(other instanceof NamedNbtTag)) {
            return notNamedTag != 0;
        }
        NamedNbtTag tag = (NamedNbtTag) other;
        // Both the name and the payload must match; the masked constants resolve to true and
        // false.
        return this.name.equals(tag.name) && this.tag.equals(tag.tag) ? (fieldsEqual & 1) != 0 : (fieldsDiffer & 1) != 0;
    }

    /**
     * Equal names and equal payloads give equal hashes, which keeps this consistent with equals.
     */
    @Override
    public int hashCode() {
        return this.name.hashCode() * hashMultiplier ^ this.tag.hashCode();
    }

    public static Tag read(DataInputStream in) {
        try {
            byte valueType = in.readByte();
            // Type 0 marks the end of a compound. No name follows it, so the shared EMPTY_END is
            // returned without reading anything more.
            if (valueType == 0) return EMPTY_END;

            StringTag name = StringTag.read(in);
            // The payload is decoded using the type byte read first, after the name.
            NbtTag value = NbtTag.read(valueType, in);
            return new NamedNbtTag(name.getContent(), value);
        } catch (IOException e) {
            // A stream failure becomes an ErrorTag instead of propagating. If the exception has no
            // message, string concatenation appends "null".
            return new ErrorTag(readErrorText(readErrorIndex, readErrorKey ^ readErrorMask) + e.getMessage());
        }
    }

    public static Map<String, Tag> readMap(DataInputStream in, Set<String> keys) {
        Map<String, Tag> values = new HashMap<>();
        Set<String> processedCompounds = new HashSet<>();

        // Collect every parent path of the requested keys
        for (String key : keys) {
            // Each key is split into segments, and every prefix except the full key is recorded.
            // For example, segments a, b, c add the start text plus "a", then that plus the joiner
            // plus "b". A one-segment key adds nothing.
            String[] split = key.split(separatorText(separatorIndex, separatorKey ^ separatorMask));
            String path = pathStartText(pathStartIndex, pathStartKey);
            for (int i = firstSegment; i < split.length - trailingSegments; i++) {
                if (i > 0) {
                    path += joinerText(joinerIndex, joinerKey ^ joinerMask);
                }
                path += split[i];
                processedCompounds.add(path);
            }
        }

        // Every requested key starts with a missing-value placeholder, so keys never found in the
        // stream still map to an ErrorTag.
        for (String key : keys) {
            values.put(key, new ErrorTag(missingText(missingIndex, missingKey ^ missingMask)));
        }

        return NamedNbtTag.readMapEntries(in, values, keys, processedCompounds);
    }

    /**
     * This sorts one entry: a requested key is read and stored, a recorded parent path is
     * descended into, and anything else is left alone.
     */
    static boolean readEntry(DataInputStream in, Map<String, Tag> values, Set<String> keys, Set<String> processedCompounds, byte valueType, String name) {
        if (keys.contains(name)) {
            values.put(name, NbtTag.read(valueType, in));
            // Removing the key mutates the caller's set. A later entry with the same name is then
            // no longer matched as a requested key.
            keys.remove(name);
            return entryRead != 0;
        } else if (processedCompounds.contains(name)) {
            // Only list (9) and compound (10) types are handed to the nested readers; both
            // branches report true.
            if (valueType == listTypeId) {
                NbtList.readNamedMap(in, name, values, keys, processedCompounds);
            } else if (valueType == compoundTypeId) {
                NbtCompound.readNamedMap(in, name, values, keys, processedCompounds);
            }
            return nestedRead != 0;
        }
        // This returns false without reading the payload, so the caller decides what to do with
        // the rest of the entry.
        return entrySkipped != 0;
    }

    // Decrypts the string constant at the given index; resolved by name through the call sites
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is mixed with two constants to form the key. The result is memoized per index,
        // so each slot is decoded at most once unless two threads race, in which case both compute
        // it.
        long key = seed ^ 0x3dL ^ 0xe7ed9c75922981d1L;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked exception,
                // without the original attached as its cause.
                throw new RuntimeException(PhraseTable.unscramble("", (byte) 35, 70));
            }
            // The bytes are big-endian: shifting left by 8*i and then unsigned right by 56
            // isolates the i-th most significant byte. For i = 1 this leaves the second-highest
            // byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, read as UTF-8 and cached in the same
            // slot index.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * This fills the encodedStrings slots from the helper classes. With chunks set to 1, the loop
     * runs once and case 0 fills slots 0 through 9.
     */
    private static void loadEncodedStrings() {
        try {
            keySeed = -4989609964590698372L;
            long key = keySeed ^ 0xe7ed9c75922981d1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int chunks = 1;
            for (int chunk = 0; chunk < chunks; chunk++) {
                switch (chunk) {
                    case 0:
                        encodedStrings[0] = LiteralTable.decode("", (byte) 28, 65);
                        encodedStrings[1] = PhraseStore.decode("", (byte) 28, 65);
                        encodedStrings[2] = PhraseVault.reveal("", (byte) 28, 66);
                        encodedStrings[3] = LiteralVault.unwrap("", (byte) 28, 69);
                        encodedStrings[4] = LiteralTable.unscramble("", (byte) 28, 70);
                        encodedStrings[5] = StringVault.reveal("", (byte) 28, 66);
                        encodedStrings[6] = TextStore.unwrap("", (byte) 28, 69);
                        encodedStrings[7] = StringStore.unscramble("", (byte) 28, 70);
                        encodedStrings[8] = TextVault.restore("", (byte) 28, 67);
                        encodedStrings[9] = TextTable.decode("", (byte) 28, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringTable.unmask("", (byte) 28, 68);
                        encodedStrings[1] = PhraseStore.unmask("", (byte) 28, 68);
                        encodedStrings[2] = SymbolVault.decode("", (byte) 28, 65);
                        encodedStrings[3] = TextVault.restore("", (byte) 28, 67);
                        encodedStrings[4] = MessageStore.reveal("", (byte) 28, 66);
                        encodedStrings[5] = TextStore.restore("", (byte) 28, 67);
                        encodedStrings[6] = LiteralStore.decode("", (byte) 28, 65);
                        encodedStrings[7] = StringStore.restore("", (byte) 28, 67);
                        encodedStrings[8] = TextTable.reveal("", (byte) 28, 66);
                        encodedStrings[9] = SymbolStore.unwrap("", (byte) 28, 69);
                        break;
                    case 2:
                        encodedStrings[0] = LiteralTable.reveal("", (byte) 28, 66);
                        break;
                    case 4:
                        encodedStrings[0] = StringPool.decode("", (byte) 28, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable escapes without being declared. From a static initializer, a non-Error
            // surfaces as ExceptionInInitializerError and the class fails to load.
            throw rethrow(thrown);
        }
    }

    /**
     * This reads one type byte and, if it is nonzero, the name, then dispatches to readEntry. An
     * IOException is dropped, so the caller gets whatever was filled in plus the placeholders.
     */
    private static Map<String, Tag> readMapEntries(DataInputStream in, Map<String, Tag> values, Set<String> keys, Set<String> processedCompounds) {
        try {
            byte valueType = in.readByte();
            if (valueType != 0) {
                readEntry(in, values, keys, processedCompounds, valueType, StringTag.read(in).getContent());
            }
        } catch (IOException ignored) {}
        return values;
    }

    /**
     * This finds a static method of this class by a one-byte name and a descriptor from
     * SymbolTable, adapts it to the requested type, and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(NamedNbtTag.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SymbolTable.unscramble("", (byte) 26, 70),
                            NamedNbtTag.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The failure message includes the requested name and type, and the original exception
            // is kept as the cause.
            throw new RuntimeException(MessageStore.restore("", (byte) 26, 67) + name
                    + StringTable.unscramble("", (byte) 26, 70)
                    + type.toString(), e);
        }
    }

    /**
     * Because T is inferred as RuntimeException at the call site, checked exceptions pass
     * unchecked. The return type lets callers write "throw rethrow(x)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The first call links a call site and stores it in cell 0. Later calls reuse that site, or
     * rethrow the stored LinkageError.
     */
    private static String readErrorText(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String, which Linkage.site verified against
            // siteType when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all ten accessors. A lookup failure is stored
     * and rethrown on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(NamedNbtTag.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are mapped to the matching LinkageError before being stored.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This is the shape of every text accessor: an index and a key in, a String out.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * This follows the same linking pattern on cell 2 and gives the closing marker used by
     * appendWithName.
     */
    private static String labelCloseText(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3 holds the label text placed before the key in appendWithName.
     */
    private static String labelText(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4 holds the opening marker.
     */
    private static String labelOpenText(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5 holds the indent unit added to the prefix for each nested level.
     */
    private static String indentText(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6 holds the type-name text that getName returns.
     */
    private static String typeNameText(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7 holds the text that readMap passes to String.split, so it is treated as a regular
     * expression.
     */
    private static String separatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8 holds the text every recorded parent path starts with.
     */
    private static String pathStartText(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9 holds the joiner inserted between path segments after the first.
     */
    private static String joinerText(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10 holds the placeholder message for keys that were not found.
     */
    private static String missingText(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites, one cell per site
    private static final class Linkage {
        /**
         * Eleven cells: cell 0 and cells 2 through 10 serve the ten text accessors, and cell 1
         * serves the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        /**
         * Exactly one of value and error carries the outcome of linking; error wins in get.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The compareAndSet means the first result stored wins. Returning cells.get makes a thread
         * that lost the race use the winner's result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call, so a failed link stays failed for that cell.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are the lookup, the name and the type. The result must be a CallSite whose
         * target type equals that type. Errors pass through unchanged, and anything else is
         * wrapped in BootstrapMethodError.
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

        /**
         * A LinkageError cause is returned as is. Otherwise the reflective exception type picks
         * the error, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The underlying cause is preferred, or the reflective exception itself when it has
            // none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * This rethrows without wrapping, so the accessors propagate exactly what the call-site
         * target threw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
