/*
 * Holds an ordered list of named tags and treats the list as one tag. write emits every entry
 * followed by an end byte, read collects entries until NamedNbtTag.read returns a tag flagged by
 * hasFlagR, and createNamed looks entries up by name for equals and other callers. readEntries and
 * readMap walk the same byte layout without building a list, skipping some payloads and loading
 * others. Separators, formats and error texts come from a seven-entry encrypted string table,
 * which the static initializer allocates and fills. Each decode helper links a call site once,
 * caches it in its own CallLinkage cell, and then invokes it with a table index and a key.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.LookupStringDecoder;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.ConfigTextDecoder;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.CipherStringsTheta;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.CipherTextDecoderOne;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.StringDecoder8;
import com.prisarel.antibot.StringDecoderH;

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

/**
 * Entries keep insertion order and may repeat a name, because add never checks for an existing
 * one; lookups by name return the first match.
 */
public class BlockList extends CaptchaRandomSource implements Iterable<NamedNbtTag> {

    /**
     * Both constructors create a fresh ArrayList, and the list constructor copies its argument, so
     * later changes to the caller's list do not show here.
     */
    final List<NamedNbtTag> entries;

    /**
     * Wraps the pair in a NamedNbtTag and appends it, even when an entry with the same name
     * already exists.
     */
    public void add(String name, CaptchaRandomSource nbtTag) {
        add(new NamedNbtTag(name, nbtTag));
    }

    public void add(NamedNbtTag entry) {
        entries.add(entry);
    }

    @Override
    public String toString() {
        return toStringBuilt();
    }

    public BlockList() {
        entries = new ArrayList<>();
    }

    @Override
    public Iterator<NamedNbtTag> iterator() {
        return entries.iterator();
    }

    /**
     * Each entry writes itself in list order. The trailing END byte (0) closes the list;
     * readEntries and readMap stop at a 0 type byte, so without it they would consume whatever
     * follows in the stream.
     */
    @Override
    public void write(DataOutputStream dataOutputStream) throws IOException {
        for (Tag entry : entries)
            entry.write(dataOutputStream);
        dataOutputStream.writeByte(END);
    }

    /**
     * Reads named tags until one reports hasFlagR; that tag is consumed from the stream but not
     * added. Every other tag is cast to NamedNbtTag, so a read returning another Tag type fails
     * with ClassCastException.
     */
    public static CaptchaRandomSource read(DataInputStream dataInputStream) {
        BlockList list = new BlockList();
        Tag tag;
        while (!(tag = NamedNbtTag.read(dataInputStream)).hasFlagR())
            list.add((NamedNbtTag) tag);
        return list;
    }

    /**
     * XOR of entry hashes starting from HASH_SEED (0), so the result ignores entry order, as
     * equals does. Equal hashes cancel: two entries hashing to 5 give 0 ^ 5 ^ 5 = 0, the same as
     * an empty list.
     */
    @Override
    public int hashCode() {
        int result = HASH_SEED;
        for (NamedNbtTag entry : entries) {
            result ^= entry.hashCode();
        }
        return result;
    }

    /**
     * Compares by name lookup in both directions, not by position, so the same entries in another
     * order compare equal. The EQUALS_* constants come from the static block: self gives 1 (true);
     * wrong type or a failed check in either loop gives 0 (false); passing both loops gives 1
     * (true).
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return EQUALS_SELF_RESULT != 0;
        if (!(obj instanceof BlockList))
            return EQUALS_NOT_INSTANCE_RESULT != 0;
        BlockList another = (BlockList) obj;

        // iterate over entries -> if any mismatched entry found in another list, return false.
        for (NamedNbtTag entry : entries) {
            // createNamed returns the first entry whose name matches, or an ErrorTag when none
            // does, and that result is compared with this entry's value. With duplicate names only
            // the first match in the other list is checked.
            Tag anotherTag = another.createNamed(entry.getKey());
            if (!anotherTag.equals(entry.value))
                return EQUALS_NAME_MISSING_RESULT != 0;
        }

        // also check the other list's entries against this one.
        for (NamedNbtTag entry : another.entries) {
            // The reverse pass catches names that exist only in the other list, which the first
            // loop cannot see.
            Tag thisTag = createNamed(entry.getKey());
            if (!thisTag.equals(entry.value))
                return EQUALS_MISMATCH_RESULT != 0;
        }

        return EQUALS_FALLBACK_RESULT != 0;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    private static int EQUALS_SELF_RESULT;
    private static int EQUALS_NOT_INSTANCE_RESULT;
    private static int EQUALS_NAME_MISSING_RESULT;
    private static int EQUALS_MISMATCH_RESULT;
    private static int EQUALS_FALLBACK_RESULT;

    private static int HASH_SEED;

    public BlockList(List<? extends NamedNbtTag> entries) {
        this.entries = new ArrayList<>(entries);
    }

    /**
     * Advances the stream past one list without keeping anything. Each entry is a type byte, a
     * name string and a payload, and a type byte of 0 ends the list. An IOException, such as end
     * of stream, is swallowed and just stops the walk, so callers cannot tell a truncated list
     * from a complete one.
     */
    static void readEntries(DataInputStream is) {
        try {
            while (true) {
                byte b = is.readByte();
                if (b == 0) break;
                // The name has to be skipped first because CaptchaRandomSource.skip dispatches on
                // the type byte b and expects the stream to be at the payload.
                CaptchaTextRenderer.skipString(is);
                CaptchaRandomSource.skip(b, is);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Fills the supplied map and returns that same map. For each entry it reads the name, then
     * NamedNbtTag.readMatching decides whether to load the entry, using a path built from
     * debugPrefix, the decoded separator (table index 0 & -1 = 0) and the name's suffix. An
     * IOException ends the loop quietly, and the map gathered so far is returned.
     */
    static Map<String, Tag> readMap(DataInputStream is, String debugPrefix, Map<String, Tag> map, Set<String> dontUncompress, Set<String> noExceptions) {
        try {
            while (true) {
                byte b = is.readByte();
                if (b == 0) break;
                CaptchaRandomSource metaName = CaptchaTextRenderer.read(is);
                if (!NamedNbtTag.readMatching(is, map, dontUncompress, noExceptions, b, debugPrefix + decodeSeparator(separatorSiteId & separatorMask, separatorKey) + metaName.getSuffix())) {
                    // A false result means the payload is still in the stream, so it is skipped by
                    // type to bring the next type byte into line.
                    CaptchaRandomSource.skip(b, is);
                } else {
                    // After a loaded entry, an empty dontUncompress set ends the walk at once,
                    // leaving the rest of the list, including its end byte, unread.
                    if (dontUncompress.isEmpty()) {
                        break;
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return map;
    }

    /**
     * Appends name, then this tag's own text through appendTo, then for each entry a formatted
     * line and the entry's value, recursively, under name plus the decoded suffix (table index 2).
     * Each level of nesting therefore adds one more suffix to the prefix.
     */
    @Override
    public void appendWithName(StringBuilder builder, String name) {
        builder.append(name);
        appendTo(builder);
        for (NamedNbtTag entry : entries) {
            // The format is decoded again for every entry, from table index 1 & -1 = 1.
            String format = decodeNameFormat(nameFormatSiteId & nameFormatMask, nameFormatKey);
            // formatArgCount is 2, formatSelfIndex is 0 and formatNameIndex is 1, so the format
            // receives (name, entry key). For example, name "root" and key "x" give the array
            // {"root", "x"}.
            Object[] formatArgs = new Object[formatArgCount];
            formatArgs[formatSelfIndex] = name;
            formatArgs[formatNameIndex] = entry.getKey();
            builder.append(String.format(format, formatArgs));
            entry.value.appendWithName(builder, name + decodeSuffix(suffixSiteId, suffixKey));
        }
    }

    /**
     * HAS_FLAG_P is 1, so this always returns true.
     */
    @Override
    public boolean hasFlagP() {
        return HAS_FLAG_P != 0;
    }

    @Override
    public BlockList getGMap() {
        return this;
    }

    public int size() {
        return entries.size();
    }

    /**
     * Scans linearly and returns self() of the first entry for which hasFlagName(name) holds. A
     * miss never returns null; it returns an ErrorTag whose text puts name between a decoded
     * prefix and suffix (table indexes 5 and 6).
     */
    @Override
    public Tag createNamed(String name) {
        for (Tag entry : entries)
            if (entry.hasFlagName(name)) {
                return entry.self();
            }
        return new ErrorTag(decodeErrorPrefix(errorPrefixSiteId, errorPrefixKey) + name + decodeErrorSuffix(errorSuffixSiteId, errorSuffixKey));
    }

    /**
     * tagIdValue works out to 10: 10485760 (bits 23 and 21) rotated right by 20 bits leaves bits 3
     * and 1.
     */
    @Override
    public int getTypeId() {
        return tagIdValue;
    }

    /**
     * Any mismatch report on a list ends in an Error with no message.
     */
    @Override
    public void throwMismatch(String name, Tag tag) {
        throw new Error();
    }

    /**
     * END is 0, and write emits it as the terminator byte. The fields below hold the table
     * indexes, keys and sizes that the decode helpers and the table code use; field initializers
     * run before the static block, which assigns the rest.
     */
    private static int END = Integer.reverse(0);
    private static int separatorSiteId = (0 >>> 170 | 0 << ~170 + 1) & ~0;
    private static int separatorMask;
    private static long separatorKey;
    private static int nameFormatSiteId;
    private static int nameFormatMask;
    private static long nameFormatKey;
    private static int formatArgCount;
    private static int formatSelfIndex;
    private static int formatNameIndex;
    private static int suffixSiteId;
    private static long suffixKey;
    private static int descriptionSiteId;
    private static long descriptionSeed;
    private static long descriptionKeyMask;
    private static int tagSiteId;
    private static int tagMask;
    private static long tagKey;
    private static int tagIdValue;
    private static int HAS_FLAG_P;
    /**
     * Base64 ciphertexts, one per table index, filled by initTables.
     */
    private static String[] encryptedTable;
    /**
     * Decrypted text per index, filled lazily by a; a null entry means it has not been decrypted
     * yet.
     */
    private static String[] decodedCache;
    private static int encodedTableSize;
    private static int decodedCacheSize;
    private static long keyMidPart;

    // Decrypts and caches one entry of the encrypted string table.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants to form the 64-bit DES key. The key
        // plays no part in the cache check, so once an index has been decrypted, later calls
        // return that text whatever key they pass.
        long desKey = key ^ 0x3fL ^ 0xb005e5bb53f52bd2L;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes a RuntimeException, and
                // the original exception is not kept.
                throw new RuntimeException(StringDecoderJ.E("", (byte) 25, 69));
            }
            // Splits desKey into eight big-endian bytes, where byte i is (desKey << 8i) >>> 56.
            // For example, desKey 0x0102030405060708 gives the bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            // Decrypts with an eight-byte IV of zeros. The stored text is Base64-decoded first,
            // and the plaintext is read as UTF-8.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Uses table index 3 with the key descriptionSeed ^ descriptionKeyMask. descriptionSiteId is 3
     * because Integer.reverse moves the top two bits of 0xC0000000 to the bottom.
     */
    public String getDescription() {
        return decodeDescription(descriptionSiteId, descriptionSeed ^ descriptionKeyMask);
    }

    /**
     * Uses table index 4: Integer.reverse of 2^29 gives 4, and masking with -1 leaves it
     * unchanged.
     */
    @Override
    public String getName() {
        return decodeNameText(tagSiteId & tagMask, tagKey);
    }

    private static int errorPrefixSiteId;
    private static long errorPrefixKey;
    private static int errorSuffixSiteId;
    private static long errorSuffixKey;

    static {
        // Each int here is a bit reversal or rotation of a literal, with shift distances taken mod
        // 32. For example, 4096 >>> 236 | 4096 << -236 rotates 4096 right by 12 and yields 1. The
        // table indexes come out as separator 0, name format 1, suffix 2, description 3, tag name
        // 4, error prefix 5 and error suffix 6.
        separatorMask = Integer.reverse(-1);
        separatorKey = Long.reverse(-8392298681580844990L);
        nameFormatSiteId = (4096 >>> 236 | 4096 << -236) & ~0;
        nameFormatMask = Integer.reverse(-1);
        nameFormatKey = Long.reverse(-8392298681580844990L);
        formatArgCount = (1073741824 >>> 157 | 1073741824 << ~157 + 1) & ~0;
        formatSelfIndex = 0 >>> 196 | 0 << -196;
        formatNameIndex = Integer.reverse(Integer.MIN_VALUE);
        suffixSiteId = 268435456 >>> 27 | 268435456 << -27;
        suffixKey = Long.reverse(-8392298681580844990L);
        descriptionSiteId = Integer.reverse(-1073741824);
        descriptionSeed = Long.reverse(8613293511370147906L);
        descriptionKeyMask = Long.reverse(-288230376151711744L);
        tagSiteId = Integer.reverse(536870912);
        tagMask = -1 >>> 4 | -1 << -4;
        tagKey = Long.reverse(-8392298681580844990L);
        tagIdValue = (10485760 >>> 20 | 10485760 << ~20 + 1) & ~0;
        HAS_FLAG_P = Integer.reverse(Integer.MIN_VALUE);
        errorPrefixSiteId = (655360 >>> 145 | 655360 << -145) & ~0;
        errorPrefixKey = Long.reverse(-8392298681580844990L);
        errorSuffixSiteId = Integer.reverse(1610612736);
        errorSuffixKey = Long.reverse(-8392298681580844990L);
        EQUALS_SELF_RESULT = Integer.reverse(Integer.MIN_VALUE);
        EQUALS_NOT_INSTANCE_RESULT = Integer.reverse(0);
        EQUALS_NAME_MISSING_RESULT = Integer.reverse(0);
        EQUALS_MISMATCH_RESULT = (0 >>> 101 | 0 << ~101 + 1) & ~0;
        EQUALS_FALLBACK_RESULT = Integer.reverse(Integer.MIN_VALUE);
        HASH_SEED = (0 >>> 139 | 0 << -139) & ~0;
        // Both sizes come out as 7 (Integer.reverse of 0xE0000000, and 0x70000 rotated right by
        // 16), which covers table indexes 0 to 6. The arrays must exist before initTables writes
        // into them.
        decodedCacheSize = Integer.reverse(-536870912);
        encodedTableSize = 458752 >>> 176 | 458752 << -176;
        decodedCache = new String[decodedCacheSize];
        encryptedTable = new String[encodedTableSize];

        // Runs last, after the arrays are allocated; any failure here escapes from class
        // initialization.
        initTables();
    }

    /**
     * Builds a DES cipher from keyMidPart the same way a does, then stores the ciphertexts.
     * ordinarySize is 1, so the loop runs only with i = 0, and only case 0 executes, filling
     * indexes 0 to 6.
     */
    private static void initTables() {
        try {
            keyMidPart = 4760488270138773998L;
            long desKey = keyMidPart ^ 0xb005e5bb53f52bd2L;
            Cipher cipher = Cipher
                    .getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory
                    .getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int ordinarySize = 1;
            for (int i = 0; i < ordinarySize; i++) {
                switch (i) {
                    case 0:
                        encryptedTable[0] = StringDecoderA2.D("", (byte) 42, 68);
                        encryptedTable[1] = StringDecoderH.A("", (byte) 42, 65);
                        encryptedTable[2] = StringDecoder2.D("", (byte) 42, 68);
                        encryptedTable[3] = LookupStringDecoder.D("", (byte) 42, 68);
                        encryptedTable[4] = StringDecoder1.E("", (byte) 42, 69);
                        encryptedTable[5] = ConfigTextDecoder.F("", (byte) 42, 70);
                        encryptedTable[6] = StringDecoderA.F("", (byte) 42, 70);
                        break;
                    case 1:
                        encryptedTable[0] = StringDecoder8.E("", (byte) 42, 69);
                        encryptedTable[1] = CipherTextDecoderOne.E("", (byte) 42, 69);
                        encryptedTable[2] = StringDecoderD.D("", (byte) 42, 68);
                        encryptedTable[3] = StringDecryptorD.D("", (byte) 42, 68);
                        encryptedTable[4] = CipherTextDecoderOne.D("", (byte) 42, 68);
                        encryptedTable[5] = CipherStringsTheta.E("", (byte) 42, 69);
                        encryptedTable[6] = StringDecoder15.D("", (byte) 42, 68);
                        break;
                    case 2:
                        encryptedTable[0] = StringDecoderA3.A("", (byte) 42, 65);
                        break;
                    case 4:
                        encryptedTable[0] = StringDecoder2.F("", (byte) 42, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions leave initTables without being declared.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased at runtime, so the original Throwable is thrown unchanged, checked
     * or not. The RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Resolves a static method of this class whose type is parsed from a decoded descriptor,
     * adapts it to the requested type p2 with asType, and wraps it in a MutableCallSite. Any
     * failure becomes a RuntimeException whose message includes p1 and p2.
     */
    private static Object bootstrapStatic(MethodHandles.Lookup p0, String p1, MethodType p2) {
        try {
            MethodType realType = MethodType.fromMethodDescriptorString(LookupStringDecoder.D("", (byte) 123, 68), BlockList.class.getClassLoader());
            MethodHandle handle = p0.findStatic(BlockList.class, new String(new byte[] {97}, StandardCharsets.UTF_8), realType).asType(p2);
            return new MutableCallSite(handle);
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoder.F("", (byte) 123, 70) + p1 + StringDecoderH.D("", (byte) 123, 68) + p2.toString(), ex);
        }
    }

    /**
     * Holds one link result per cell of cells: either a value (a MethodHandle or a CallSite) or
     * the LinkageError raised while linking. Cell 1 holds the bootstrap handle, and cells 0 and 2
     * to 7 hold the seven decode call sites.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only while the cell is still null, so when two threads link at
            // once the first holder stored wins and both return it.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is rethrown on every call, so a cell that failed to link keeps failing
         * the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals arguments[2]. Errors pass through unchanged, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * The bootstrap must take at least two parameters, the first a Lookup. Its result then
         * passes through an identity handle for the class in arguments[2], which checks the value
         * against that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle adapter = MethodHandles.identity((Class<?>) arguments[2]);
                Object value = bootstrap.invokeWithArguments(arguments);
                return adapter.invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as it is.
         * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
         * their Error counterparts, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // Keeps the underlying cause when there is one, and otherwise uses the exception
            // itself as the cause.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as rethrow; the decode helpers use it to pass on whatever
         * invokeExact throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Looks up, once, a static method of this class with the shape (Lookup, String, MethodType) →
     * Object and keeps it in cell 1. A failed lookup is stored as a LinkageError and rethrown on
     * every call.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage holder = CallLinkage.cells.get(1);
        if (holder == null) {
            try {
                Object result = MethodHandles.lookup()
                        .findStatic(BlockList.class, "", bootstrapType());
                holder = CallLinkage.keep(1, result, null);
            } catch (ReflectiveOperationException e) {
                holder = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                holder = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) holder.get();
    }

    /**
     * findStatic in bootstrapHandle needs this shape to match the method exactly, or the lookup
     * fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) → String shape that every decode call site must have; site rejects any call
     * site whose target type differs.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // -----------------------------------------------------------------------
    // Call sites. Each is resolved once through its own AtomicReferenceArray
    // entry; the cached MethodHandle is invoked via invokeExact through the
    // dynamic CallSite's target.
    // -----------------------------------------------------------------------

    private static String decodeSeparator(int p0, long p1) {
        // On first use, links a call site through the bootstrap handle and caches it in cell 0. A
        // link error is cached instead and rethrown on each later call.
        CallLinkage holder = CallLinkage.cells.get(0);
        if (holder == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                holder = CallLinkage.keep(0, site, null);
            } catch (LinkageError e) {
                holder = CallLinkage.keep(0, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) holder.get();
            // invokeExact requires the static types (int, long) → String to match the target
            // exactly, and the cast and parameter types provide that. Anything thrown is rethrown
            // unchanged through pass.
            return (String) callSite.getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Links the same way as decodeSeparator, but caches in cell 2.
     */
    private static String decodeNameFormat(int p0, long p1) {
        CallLinkage holder = CallLinkage.cells.get(2);
        if (holder == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                holder = CallLinkage.keep(2, site, null);
            } catch (LinkageError e) {
                holder = CallLinkage.keep(2, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) holder.get();
            return (String) callSite.getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Links the same way, caching in cell 3.
     */
    private static String decodeSuffix(int p0, long p1) {
        CallLinkage holder = CallLinkage.cells.get(3);
        if (holder == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                holder = CallLinkage.keep(3, site, null);
            } catch (LinkageError e) {
                holder = CallLinkage.keep(3, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) holder.get();
            return (String) callSite.getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Links the same way, caching in cell 4.
     */
    private static String decodeErrorPrefix(int p0, long p1) {
        CallLinkage holder = CallLinkage.cells.get(4);
        if (holder == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                holder = CallLinkage.keep(4, site, null);
            } catch (LinkageError e) {
                holder = CallLinkage.keep(4, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) holder.get();
            return (String) callSite.getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Links the same way, caching in cell 5.
     */
    private static String decodeErrorSuffix(int p0, long p1) {
        CallLinkage holder = CallLinkage.cells.get(5);
        if (holder == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                holder = CallLinkage.keep(5, site, null);
            } catch (LinkageError e) {
                holder = CallLinkage.keep(5, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) holder.get();
            return (String) callSite.getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Links the same way, caching in cell 6.
     */
    private static String decodeDescription(int p0, long p1) {
        CallLinkage holder = CallLinkage.cells.get(6);
        if (holder == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                holder = CallLinkage.keep(6, site, null);
            } catch (LinkageError e) {
                holder = CallLinkage.keep(6, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) holder.get();
            return (String) callSite.getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Links the same way, caching in cell 7.
     */
    private static String decodeNameText(int p0, long p1) {
        CallLinkage holder = CallLinkage.cells.get(7);
        if (holder == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                holder = CallLinkage.keep(7, site, null);
            } catch (LinkageError e) {
                holder = CallLinkage.keep(7, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) holder.get();
            return (String) callSite.getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
}
