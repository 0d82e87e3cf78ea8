/*
 * Holds an ordered list of named NBT entries and reads, writes, compares and prints them as one
 * compound. readCompound and write form a pair: entries go out one by one and a single zero byte
 * ends the compound, and readCompound stops at the matching end entry. readNamedTags and readInto
 * walk the same layout straight from a stream without building objects: the first skips it, and
 * the second collects chosen paths. Fixed text such as lookup-failure messages, print formats and
 * path separators is kept encrypted in a seven-slot table. It is decrypted lazily through call
 * sites that the nested Linkage class links once and caches.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.ParameterStrings;
import com.prisarel.antibot.DigestStringHelper;
import com.prisarel.antibot.StringDecoder4;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.ArrayStringHelper;
import com.prisarel.antibot.ByteStringHelper;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.DecryptionErrors;
import com.prisarel.antibot.CipherErrorStrings;
import com.prisarel.antibot.ExceptionMessageDecoder1;
import com.prisarel.antibot.ChunkStringHelper;
import com.prisarel.antibot.StringDecoder13;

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

public class CompoundTag extends NbtTag implements Iterable<NbtCompoundEntry> {
    private static int encryptedSize;
    private static int childPrefixIndex;
    private static long keySeed;
    private static int hashSeed;
    private static int prefixIndex;
    private static String[] decrypted;
    private static String[] encrypted;
    private static int nameIndex;
    private static long entryFormatMask;
    private static int flagValue;
    private static int notFoundSuffixIndex;
    /**
     * Zero byte written after the last entry; readCompound, readNamedTags and readInto all treat a
     * zero type byte as the end of a compound.
     */
    private static int endMarker = 0;
    private static int otherTypeResult;
    private static long prefixKey;
    private static int prefixArgIndex;
    private static int entryFormatIndex;
    private static int equalResult;
    private static long nameMask;
    private static int formatArgCount;
    private static int notFoundPrefixIndex;
    private static int otherValueMismatchResult;
    private static long childPrefixKey;
    private static long notFoundSuffixKey;
    private static int nameArgIndex;
    private static int sameResult;
    private static int decryptedSize;
    private static long entryFormatKey;
    private static int pathSeparatorIndex = 0;
    private static long nameKey;
    private static int childPrefixMask;
    /**
     * Entries in insertion order; duplicate names are kept, and lookups by name return the first
     * match.
     */
    final List<NbtCompoundEntry> tags;
    private static int typeId;
    private static long notFoundPrefixKey;
    private static int valueMismatchResult;
    /**
     * Key for the path-separator string at table slot 0, used by readInto when it builds child
     * paths.
     */
    private static long pathSeparatorKey = Long.reverse(5891417569160072877L);

    static {
        // Each text constant has a slot index and a key, and some keys are XORed with a mask
        // before use; the slots run 0 to 6, matching the seven-entry tables below.
        entryFormatIndex = 1;
        entryFormatKey = Long.reverse(-1602572210784432467L);
        entryFormatMask = Long.reverse(-5188146770730811392L);
        formatArgCount = 2;
        prefixArgIndex = 0;
        nameArgIndex = 1;
        childPrefixIndex = 2;
        // A mask of -1 keeps every bit, so childPrefixIndex & childPrefixMask stays 2.
        childPrefixMask = -1;
        childPrefixKey = Long.reverse(5891417569160072877L);
        nameIndex = 3;
        nameKey = Long.reverse(-1602572210784432467L);
        nameMask = Long.reverse(-5188146770730811392L);
        prefixIndex = 4;
        prefixKey = Long.reverse(5891417569160072877L);
        // Value returned by getType for every compound.
        typeId = 10;
        flagValue = 1;
        notFoundPrefixIndex = 5;
        notFoundPrefixKey = Long.reverse(5891417569160072877L);
        notFoundSuffixIndex = 6;
        notFoundSuffixKey = Long.reverse(5891417569160072877L);
        // The equals branches return these fields compared with zero, so same object and all-match
        // give true, and wrong type and either mismatch give false.
        sameResult = 1;
        otherTypeResult = 0;
        valueMismatchResult = 0;
        otherValueMismatchResult = 0;
        equalResult = 1;
        hashSeed = 0;
        // Both tables have seven slots, and decrypted stays all null until a(int, long) fills a
        // slot on first use.
        decryptedSize = 7;
        encryptedSize = 7;
        decrypted = new String[decryptedSize];
        encrypted = new String[encryptedSize];
        // This must run after the arrays above are created, because it writes into encrypted.
        loadEncryptedStrings();
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void loadEncryptedStrings() {
        try {
            keySeed = -5372773924148788329L;
            // The 64-bit key is split big-endian into eight bytes: byte i holds bits 63-8i down to
            // 56-8i, so 0x0102030405060708 becomes bytes 01 to 08.
            long key = keySeed ^ 0xc00f874d5619b483L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1, the loop runs only step 0, which fills all seven encrypted slots.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encrypted[0] = ByteStringHelper.unscramble("", (byte) 54, 67);
                        encrypted[1] = StringDecoder13.decode("", (byte) 54, 65);
                        encrypted[2] = StringDecoder3.decipher("", (byte) 54, 68);
                        encrypted[3] = DescriptorStrings.decipher("", (byte) 54, 68);
                        encrypted[4] = ExceptionMessageDecoder1.decode("", (byte) 54, 65);
                        encrypted[5] = StringDecoder4.restore("", (byte) 54, 70);
                        encrypted[6] = StringDecoder1.reveal("", (byte) 54, 69);
                        break;
                    case 1:
                        encrypted[0] = ChunkStringHelper.decipher("", (byte) 54, 68);
                        encrypted[1] = StringDecoder1.decipher("", (byte) 54, 68);
                        encrypted[2] = DescriptorStrings.reveal("", (byte) 54, 69);
                        encrypted[3] = CipherErrorStrings.reveal("", (byte) 54, 69);
                        encrypted[4] = DescriptorStrings.decode("", (byte) 54, 65);
                        encrypted[5] = ErrorMessages.unscramble("", (byte) 54, 67);
                        encrypted[6] = ArrayStringHelper.decode("", (byte) 54, 65);
                        break;
                    case 2:
                        encrypted[0] = StringDecoder1.unmask("", (byte) 54, 66);
                        break;
                    case 4:
                        encrypted[0] = StringDecoder2.decipher("", (byte) 54, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // The checked exception is rethrown unwrapped, so class initialization fails with the
            // original throwable.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads entries until NbtCompoundEntry.read returns one whose isEnd is true; that end entry is
     * dropped and is never added to the compound.
     */
    public static NbtTag readCompound(DataInputStream in) {
        CompoundTag compound = new CompoundTag();
        while (true) {
            NbtTag2 entry = NbtCompoundEntry.read(in);
            if (entry.isEnd()) {
                return compound;
            }
            // Every entry other than the end entry is cast to NbtCompoundEntry before it is
            // appended.
            compound.add((NbtCompoundEntry) entry);
        }
    }

    /**
     * Appends without checking for an existing name, so a second entry with the same name is
     * hidden from get3.
     */
    public void add(NbtCompoundEntry entry) {
        tags.add(entry);
    }

    @Override
    public void put(String name, NbtTag2 tag2) {
        // Only the put(String, NbtTag) overload below stores entries; this overload throws Error
        // on every call.
        throw new Error();
    }

    // Bootstrap for the string call sites: links them to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The static method is found with the descriptor and then adapted to the call site's
            // type, so one decrypting method serves every string site.
            return new MutableCallSite(lookup.findStatic(CompoundTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder10.unmask("", (byte) 104, 66),
                    CompoundTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure is wrapped with the site name and type in the message.
            throw new RuntimeException(DecryptionErrors.restore("", (byte) 104, 70) + name
                    + ParameterStrings.unscramble("", (byte) 104, 67)
                    + type.toString(), e);
        }
    }

    @Override
    public NbtTag2 get3(String key) {
        // A linear scan in insertion order, which costs O(n) per lookup.
        for (NbtTag2 compoundTag : tags) {
            if (compoundTag.isNamed(key)) {
                return compoundTag.getValue();
            }
        }
        // A missing name returns a CaptchaMessage built from prefix, key and suffix rather than
        // null, so callers such as equals can always call methods on the result.
        return new CaptchaMessage(notFoundPrefix(notFoundPrefixIndex, notFoundPrefixKey) + key
                + notFoundSuffix(notFoundSuffixIndex, notFoundSuffixKey));
    }

    @Override
    public int getType() {
        return typeId;
    }

    public CompoundTag() {
        // Starts empty; the list is mutable and is shared by add, the iterator and the read
        // methods.
        this.tags = new ArrayList<>();
    }

    public int size() {
        return tags.size();
    }

    @Override
    public int hashCode() {
        // XOR makes the hash ignore order, which matches equals, since equals compares by name
        // lookup; for entry hashes 5 and 3 the result is 0^5^3 = 6 in either order, while two
        // entries with equal hashes cancel out to 0.
        int hash = hashSeed;
        for (NbtCompoundEntry compoundEntry : tags) {
            hash ^= compoundEntry.hashCode();
        }
        return hash;
    }

    public String getName() {
        // Slot 3 is decrypted with the XOR of the key and mask.
        return nameString(nameIndex, nameKey ^ nameMask);
    }

    @Override
    public String getPrefix() {
        return prefixString(prefixIndex, prefixKey);
    }

    static void readNamedTags(DataInputStream in) {
        try {
            while (true) {
                // A type byte of 0 ends the compound; any other value is followed by a
                // short-prefixed name and then a payload of that type.
                byte type = in.readByte();
                if (type == 0) {
                    return;
                }
                // The name is skipped before the payload, matching the order in which the fields
                // appear in the stream.
                TextCaptcha.skipShortField(in);
                NbtTag.skipPayload(type, in);
            }
        } catch (IOException e) {}
    }

    @Override
    public boolean equals(Object o) {
        // Identity is checked first, so comparing an object with itself skips both scans.
        if (o == this) {
            return sameResult != 0;
        }
        if (!(o instanceof CompoundTag)) {
            return otherTypeResult != 0;
        }
        CompoundTag compoundTag = (CompoundTag) o;
        // Each of this compound's entries must find an equal value under the same name in the
        // other compound; a missing name yields the CaptchaMessage from get3, which is compared
        // against the tag.
        for (NbtCompoundEntry compoundEntry : tags) {
            if (!compoundTag.get3(compoundEntry.getKey()).equals(compoundEntry.tag)) {
                return valueMismatchResult != 0;
            }
        }
        // The reverse pass catches names that exist only in the other compound, so the two
        // compounds are equal only when each contains the other.
        for (NbtCompoundEntry compoundEntry : compoundTag.tags) {
            if (!get3(compoundEntry.getKey()).equals(compoundEntry.tag)) {
                return otherValueMismatchResult != 0;
            }
        }
        return equalResult != 0;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Each entry writes itself, and the end byte follows the last one, so an empty compound
        // writes just the single zero byte.
        for (NbtTag2 nbtTag2 : tags) {
            nbtTag2.write(out);
        }
        out.writeByte(endMarker);
    }

    @Override
    public void appendTo(StringBuilder dst, String prefix) {
        dst.append(prefix);
        // The header is written once; after that, each entry adds a formatted line and then prints
        // its own tag at a deeper prefix.
        appendHeader(dst);
        for (NbtCompoundEntry compoundEntry : tags) {
            String format = entryFormat(entryFormatIndex, entryFormatKey ^ entryFormatMask);
            // The format receives two arguments, the current prefix at index 0 and the entry name
            // at index 1.
            Object[] args = new Object[formatArgCount];
            args[prefixArgIndex] = prefix;
            args[nameArgIndex] = compoundEntry.getKey();
            dst.append(String.format(format, args));
            // The child prefix is the parent prefix plus the slot-2 string, so the indent grows by
            // one step at each nesting level.
            compoundEntry.tag.appendTo(dst, prefix + childPrefix(childPrefixIndex & childPrefixMask, childPrefixKey));
        }
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    @Override
    public Iterator<NbtCompoundEntry> iterator() {
        return tags.iterator();
    }

    static Map<String, NbtTag2> readInto(DataInputStream in, String prefix, Map<String, NbtTag2> log,
            Set<String> needle, Set<String> satisfied) {
        try {
            while (true) {
                // Walks one compound straight from the stream without building tags; the full path
                // of each child is prefix + separator + name.
                byte type = in.readByte();
                if (type == 0) {
                    return log;
                }
                NbtTag name = TextCaptcha.readFrom(in);
                // When collect accepts the field, it has handled the payload itself; otherwise the
                // payload is skipped so that the stream stays aligned at the next type byte.
                if (NbtCompoundEntry.collect(in, log, needle, satisfied, type,
                        prefix + pathSeparator(pathSeparatorIndex, pathSeparatorKey) + name.asString())) {
                    // Once needle is empty after an accepted field, the method returns at once and
                    // leaves the rest of the compound unread.
                    if (needle.isEmpty()) {
                        return log;
                    }
                } else {
                    NbtTag.skipPayload(type, in);
                }
            }
        } catch (IOException e) {
            // Truncated or failing input is not reported: the map holds whatever was gathered
            // before the error.
            return log;
        }
    }

    // Decrypts and caches the string at the given index; looked up by name in bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants to give the DES key; the same byte split as
        // in loadEncryptedStrings turns it into eight key bytes.
        long derivedKey = key ^ 0x1dL ^ 0xc00f874d5619b483L;
        // Each slot is decrypted once, and later calls return the cached string from the decrypted
        // table.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DigestStringHelper.decode("", (byte) 84, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64 and is decoded to bytes before decryption; the plaintext
            // is read as UTF-8.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    @Override
    public boolean hasFlag() {
        // flagValue is 1, so this returns true.
        return flagValue != 0;
    }

    public CompoundTag(List<? extends NbtCompoundEntry> list) {
        // Copies the given list, so later changes to the caller's list do not reach this compound.
        this.tags = new ArrayList<>(list);
    }

    public void put(String name, NbtTag tag) {
        // Wraps the name and tag in a new entry and appends it, with the same duplicate behaviour
        // as add.
        add(new NbtCompoundEntry(name, tag));
    }

    @Override
    public CompoundTag asCompound() {
        return this;
    }

    @Override
    public String toString() {
        return toPrettyString();
    }

    /**
     * The unchecked cast lets a checked throwable leave a method that does not declare it; the
     * RuntimeException return type exists only so that callers can write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 caches the call site for the not-found prefix; the first caller links it, and a
     * LinkageError is stored so that later calls fail the same way.
     */
    private static String notFoundPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The site is built by running the bootstrap handle with a lookup, a name and the
                // (int, long) to String type, and the target is then invoked with this method's
                // arguments.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to the bootstrap method; reflective failures are turned into the
     * matching LinkageError before they are stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CompoundTag.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get rethrows a stored error, so a failed lookup surfaces on each call here.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and MethodType returning Object, which is the shape of a bootstrap method.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // (int, long) to String, the shape of the decrypting method; Linkage.site checks every
        // linked target against this type.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String notFoundSuffix(int index, long key) {
        // Same pattern as notFoundPrefix, using cell 2 for the suffix appended after a missing
        // key.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    private static String nameString(int index, long key) {
        // Cell 3, used by getName.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    private static String prefixString(int index, long key) {
        // Cell 4, used by getPrefix.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    private static String entryFormat(int index, long key) {
        // Cell 5, used by appendTo to get the per-entry format.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    private static String childPrefix(int index, long key) {
        // Cell 6, used by appendTo to get the indent added for each child.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    private static String pathSeparator(int index, long key) {
        // Cell 7, used by readInto to join a parent path and a child name.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    // Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown.
    private static final class Linkage {
        /**
         * Eight cells: 0 and 2 to 7 hold call sites for the string methods, and 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first value stored, and reading the cell back means
            // racing threads all use that same stored result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown instead of a value, so each use of a failed cell repeats the
         * same LinkageError.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are passed as the bootstrap's lookup, name and type, so
                // arguments[2] is the expected MethodType.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A call site whose target has a different type is rejected, which keeps
                // invokeExact at the call sites from failing later with a less clear error.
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
                // The bootstrap must take at least two parameters with a Lookup first; its result
                // is passed through an identity handle for the class in arguments[2], which casts
                // it to that type.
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
            // A LinkageError cause is returned as it is; otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the fallback.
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
            // The cause is the original cause when there is one, else the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, letting the string methods pass any throwable
         * from invokeExact through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
