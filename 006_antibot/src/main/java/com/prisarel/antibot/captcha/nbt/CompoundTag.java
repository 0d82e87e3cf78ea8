/*
 * Holds an ordered list of named tags as one compound value, and reads, writes, compares and
 * prints it. Reading stops at a zero tag id, and writeTo writes each tag followed by a zero byte,
 * so both sides agree on where a compound ends. readNamedTags walks a compound from a stream
 * without building it: it gives each entry a path made from the caller's prefix, a decoded
 * separator and the entry's name, then lets NamedTag decide whether to keep it. Strings used in
 * lookups and printing come from a seven-entry table that a(int, long) decrypts, reached through
 * lazily linked call sites kept in Linkage cells.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoder27;
import com.prisarel.antibot.StringDecoderBeta;
import com.prisarel.antibot.ErrorMessages3;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.AddressStrings;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringCipherE;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.XorStringDecoder;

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
 * Iterates its entries in insertion order and reports itself as a compound through isCompound and
 * asCompound.
 */
public class CompoundTag extends Packet implements Iterable<NamedTag> {

    /**
     * Seven table entries; decryptedCacheSize also works out to 7, so the same index fits both
     * arrays.
     */
    private static final int encryptedStringCount = 7;

    static {
        // Runs before the declarations below. encryptionKey and encryptedStrings5 have no
        // initializers, so the values set here are kept.
        initTables();
    }

    private static long encryptionKey;
    private static String[] encryptedStrings5;

    // Fills the encrypted string table
    private static void initTables() {
        encryptedStrings5 = new String[encryptedStringCount];
        try {
            encryptionKey = 4127200503086857699L;

            long key = encryptionKey ^ 0xf2b509ce9e886611L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte)(key << (i * 8) >>> 56);
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The loop makes a single pass with i = 0, which takes case 0, and that case fills all
            // seven slots.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0: encryptedStrings5[0] = StringDecoderN.F("", (byte)123, 70);encryptedStrings5[1] = StringDecoderD.F("", (byte)123, 70);encryptedStrings5[2] = XorStringDecoder.B("", (byte)123, 66);encryptedStrings5[3] = StringDecoderBeta.F("", (byte)123, 70);encryptedStrings5[4] = ErrorMessages3.E("", (byte)123, 69);encryptedStrings5[5] = StringDecoderA.C("", (byte)123, 67);encryptedStrings5[6] = StringCipherE.C("", (byte)123, 67);break;
                    case 1: encryptedStrings5[0] = StringDecoderE2.A("", (byte)123, 65);encryptedStrings5[1] = AddressStrings.D("", (byte)123, 68);encryptedStrings5[2] = StringDecoderA.A("", (byte)123, 65);encryptedStrings5[3] = StringDecoderBeta.E("", (byte)123, 69);encryptedStrings5[4] = StringCipherE.E("", (byte)123, 69);encryptedStrings5[5] = CaptchaStringDecoder.B("", (byte)123, 66);encryptedStrings5[6] = StringDecoderD.E("", (byte)123, 69);break;
                    case 2: encryptedStrings5[0] = StringCipherE.A("", (byte)123, 65);break;
                    case 4: encryptedStrings5[0] = AddressStrings.A("", (byte)123, 65);break;
                    default: break;
                }
            }
        } catch (Throwable thrown) {
            // Passes any failure on unchecked, and class initialization then fails with it.
            throw rethrow(thrown);
        }
    }

    /**
     * Separator index: 0 & -1 = 0.
     */
    private static int decodeSlots = (0 >>> 61 | 0 << -61) & ~0;
    private static int decodeSlotMask = Integer.reverse(-1);
    private static long decodeKey = Long.reverse(-1892511326421163364L);
    /**
     * The first call links a call site through the bootstrap handle and stores it in cell 7. Later
     * calls reuse it, and invokeExact needs the exact (int, long) to String shape. A LinkageError
     * raised while linking is also stored, so every later call throws it again rather than
     * retrying.
     */
    private static String decodeSeparator(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(decodeHandle(), MethodHandles.lookup(), "", decodeType()), null);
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
     * Reversing Integer.MIN_VALUE gives 1, the format string's index; its key is formatKeyA ^
     * formatKeyB.
     */
    private static int formatOffset = Integer.reverse(Integer.MIN_VALUE);
    private static long formatKeyA = Long.reverse(-4054239147559001444L);
    private static long formatKeyB = Long.reverse(2449958197289549824L);
    private static String decodeFormat(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(decodeHandle(), MethodHandles.lookup(), "", decodeType()), null);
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
     * slotCount is 2 and indentArgIndex is 0. For keyArgIndex, ~15 + 1 = -15, and an int shift
     * uses only the low five bits, so that is << 17. 32768 << 17 overflows to 0 and 32768 >>> 15 =
     * 1, giving 1.
     */
    private static int slotCount = Integer.reverse(1073741824);
    private static int indentArgIndex = Integer.reverse(0);
    private static int keyArgIndex = (32768 >>> 15 | 32768 << ~15 + 1) & ~0;
    /**
     * Index 2, used with cell 6.
     */
    private static int indentOffset = Integer.reverse(1073741824);
    private static long indentKey = Long.reverse(-1892511326421163364L);
    private static String decodeIndent(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(decodeHandle(), MethodHandles.lookup(), "", decodeType()), null);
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
     * The shift by 188 uses 188 & 31 = 28, and 0x30000000 >>> 28 = 3. The left shift by 4 pushes
     * every set bit out, so the index is 3.
     */
    private static int displayOffset = 805306368 >>> 188 | 805306368 << -188;
    private static long displayKeyA = Long.reverse(-4054239147559001444L);
    private static long displayKeyB = Long.reverse(2449958197289549824L);
    private static String decodeDisplayName(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(decodeHandle(), MethodHandles.lookup(), "", decodeType()), null);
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
     * 112 & 31 = 16, so 2^18 >>> 16 = 4. The left shift by 16 overflows to 0, so the index is 4.
     */
    private static int nameOffset = 262144 >>> 112 | 262144 << ~112 + 1;
    private static long nameKeyA = Long.reverse(-4054239147559001444L);
    private static long nameKeyB = Long.reverse(2449958197289549824L);
    private static String decodeName(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(decodeHandle(), MethodHandles.lookup(), "", decodeType()), null);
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
     * 1342177280 is 0x50000000, with bits 30 and 28 set; reversing moves them to bits 1 and 3,
     * giving 10.
     */
    private static int typeId = Integer.reverse(1342177280);

    /**
     * 74 & 31 = 10, so 1024 >>> 10 = 1 and the left shift by 22 overflows to 0. The flag is 1, so
     * isCompound returns true.
     */
    private static int compoundFlag = (1024 >>> 74 | 1024 << -74) & ~0;

    /**
     * 0xA0000000 has bits 31 and 29 set; reversed, these give 5.
     */
    private static int prefixOffset = Integer.reverse(-1610612736);
    private static long prefixKey = Long.reverse(-1892511326421163364L);
    private static String decodePrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(decodeHandle(), MethodHandles.lookup(), "", decodeType()), null);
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
     * 132 & 31 = 4, so 96 >>> 4 = 6. The left shift overflows to 0, and masking with -1 keeps 6.
     */
    private static int suffixMaskA = (96 >>> 132 | 96 << ~132 + 1) & ~0;
    private static int suffixMaskB = Integer.reverse(-1);
    private static long suffixKey = Long.reverse(-1892511326421163364L);
    private static String decodeSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(decodeHandle(), MethodHandles.lookup(), "", decodeType()), null);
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
     * Seed 0, the identity for XOR.
     */
    private static int hashSeed = 0 >>> 93 | 0 << ~93 + 1;

    /**
     * sameRefResult and equalResult reverse to 1 (true); the three mismatch results are 0 (false).
     */
    private static int sameRefResult = Integer.reverse(Integer.MIN_VALUE);
    private static int notCompoundResult = Integer.reverse(0);
    private static int missingInThisResult = Integer.reverse(0);
    private static int missingInOtherResult = Integer.reverse(0);
    private static int equalResult = Integer.reverse(Integer.MIN_VALUE);

    /**
     * 0 after reversal; writeTo writes it as the terminating byte.
     */
    private static int keepFlag = Integer.reverse(0);

    /**
     * An ArrayList, so order is kept and add never checks for duplicate keys.
     */
    final List<NamedTag> tags;

    public CompoundTag(List<? extends NamedTag> tags) {
        // Copies the given list, so later changes to the caller's list do not reach this compound.
        this.tags = new ArrayList<>(tags);
    }

    public CompoundTag() {
        this.tags = new ArrayList<>();
    }

    @Override
    public void put(String key, CaptchaTemplate value) {
        throw new Error();
    }

    @Override
    public CaptchaTemplate getTag(String key) {
        // Linear search in which the first entry whose name matches wins, so with duplicate keys
        // later entries are never returned.
        for (CaptchaTemplate input : this.tags) {
            if (input.matchesName(key)) {
                return input.getValue();
            }
        }
        // With no match, returns a new NbtCaptcha2 whose text is decoded entry 5, then the key,
        // then decoded entry 6, instead of null.
        return new NbtCaptcha2(decodePrefix(prefixOffset & ~0, prefixKey) + key + decodeSuffix(suffixMaskA&~0 &suffixMaskB&~0, suffixKey));
    }

    public void add(NamedTag namedTag) {
        this.tags.add(namedTag);
    }

    public void add(String key, Packet value) {
        this.add(new NamedTag(key, value));
    }

    public boolean isEmpty() {
        return this.tags.isEmpty();
    }

    @Override
    public Iterator<NamedTag> iterator() {
        return this.tags.iterator();
    }

    public int size() {
        return this.tags.size();
    }

    @Override
    public String toString() {
        return this.buildString();
    }

    @Override
    public int hashCode() {
        // XOR makes the hash independent of entry order, matching equals. Two equal entries cancel
        // out, so a compound holding one tag twice hashes like an empty one.
        int result = hashSeed&~0;
        for (NamedTag e : this.tags) {
            result ^= e.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return sameRefResult != 0;
        }
        if (!(obj instanceof CompoundTag)) {
            return notCompoundResult != 0;
        }
        CompoundTag other = (CompoundTag)obj;
        for (NamedTag e : this.tags) {
            // Each entry here is checked against the other's lookup by key, and then the reverse.
            // Entry order does not matter, and a key missing on one side is compared through
            // getTag's fallback value.
            if (!other.getTag(e.getKey()).equals(e.payload)) {
                return missingInThisResult != 0;
            }
        }
        for (NamedTag e : other.tags) {
            if (!this.getTag(e.getKey()).equals(e.payload)) {
                return missingInOtherResult != 0;
            }
        }
        return equalResult != 0;
    }

    @Override
    public int getType() {
        // Returns 10 (see typeId).
        return typeId&~0;
    }

    @Override
    public boolean isCompound() {
        return compoundFlag != 0;
    }
    @Override
    public CompoundTag asCompound() {
        return this;
    }

    static Map<String, CaptchaTemplate> readNamedTags(DataInputStream in, String prefix, Map<String, CaptchaTemplate> into, Set<String> filter, Set<String> seen) {
        byte tagId;
        while(true) {
            try {
                if ((tagId = in.readByte()) != 0) {
                    // Java evaluates the arguments left to right, so the entry's name is read from
                    // the stream here, after the id byte and before readTagInto reads the payload.
                    // The path is prefix + decoded entry 0 + that name.
                    if (NamedTag.readTagInto(in, into, filter, seen, tagId, prefix + decodeSeparator(decodeSlots&~0 &decodeSlotMask&~0, decodeKey) + NbtCaptcha.readFrom(in).describe())) {
                        // When readTagInto accepts an entry and the filter is non-empty, reading
                        // goes on; with an empty filter the first accepted entry ends the walk and
                        // leaves the rest of the compound unread.
                        if (!filter.isEmpty()) continue;
                        break;
                    }
                    // A rejected entry's payload is skipped by its id so that the next id byte
                    // lines up.
                    Packet.skipPayload(tagId, in);
                    continue;
                }
                break;
            }
            catch (IOException ignored) {
                break;
            }
        }
        return into;
    }

    static void skipTags(DataInputStream in) {
        byte tagId;
        try {
            while ((tagId = in.readByte()) != 0) {
                // Each entry is a nonzero id, then a name, then a payload, so the name must be
                // skipped before the payload. A read failure simply stops skipping.
                NbtCaptcha.skipField(in);
                Packet.skipPayload(tagId, in);
            }
        } catch (IOException ignored) {
        }
    }

    public static Packet read(DataInputStream in) {
        CompoundTag compound = new CompoundTag();
        CaptchaTemplate tag;
        // readTag is called until it returns an end tag; each other result is cast to NamedTag and
        // kept in stream order.
        while (!(tag = NamedTag.readTag(in)).isEnd()) {
            compound.add((NamedTag)tag);
        }
        return compound;
    }

    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        for (CaptchaTemplate input : this.tags) {
            input.writeTo(out);
        }
        // Ends the compound with a zero byte, the same value the read loops stop on.
        out.writeByte(keepFlag&~0);
    }

    @Override
    public void appendTo(StringBuilder buffer, String indent) {
        buffer.append(indent);
        this.appendTo(buffer);
        for (NamedTag e : this.tags) {
            // The format string is decoded on each pass and filled with two arguments: the current
            // indent in slot 0 and the entry key in slot 1.
            String format = decodeFormat(formatOffset & ~0, formatKeyA ^ formatKeyB);
            Object[] args = new Object[slotCount];
            args[indentArgIndex] = indent;
            args[keyArgIndex] = e.getKey();
            buffer.append(String.format(format, args));
            // The child payload is printed one level deeper, at indent plus decoded entry 2.
            e.payload.appendTo(buffer, indent + decodeIndent(indentOffset & ~0, indentKey));
        }
    }

    @Override
    public String getName() {
        // Decoded entry 4, through cell 0.
        return decodeName(nameOffset & ~0, nameKeyA ^ nameKeyB);
    }

    public String getDisplayName() {
        // Decoded entry 3, through cell 2.
        return decodeDisplayName(displayOffset & ~0, displayKeyA ^ displayKeyB);
    }

    // Decrypts and caches a string table entry; resolved by name from bootstrap
    private static String a(int index, long tableKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x44 and a fixed constant to get the DES key value.
        long key = tableKey ^ 0x44L ^ 0xf2b509ce9e886611L;
        // An entry is decrypted only while its cache slot is null; after that the cached String is
        // returned.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory kf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                kf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) { throw new RuntimeException(StringDecoderC3.B("", (byte)65, 66)); }
            byte[] kb = new byte[8];
            kb[0] = (byte)(key>>>56);
            // Key bytes are taken big-endian. For example, a key value of 0x0102030405060708 gives
            // the bytes 01 02 03 04 05 06 07 08.
            for (int i = 1; i<8; i++) kb[i] = (byte)((key << (i*8))>>>56);
            cipher.init(2, kf.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted (mode 2 is decrypt) and read as UTF-8
            // text.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings5[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }
    private static int decryptedCacheSize = Integer.reverse(-536870912);
    /**
     * 0xE0000000 reversed is 7, one slot per table entry.
     */
    private static String[] decryptedCache = new String[decryptedCacheSize&~0];

    // Links each string call site to a(int, long)
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Finds a static method of this class whose descriptor is decoded at runtime, adapts
            // it to the requested type with asType, and wraps it in a MutableCallSite.
            return new MutableCallSite(caller.findStatic(CompoundTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE.E("", (byte)99, 69), CompoundTag.class.getClassLoader()))
                    .asType(type));
        } catch (Exception exception) {
            // A failed lookup is reported together with the requested name and type.
            throw new RuntimeException(StringDecoder27.F("", (byte)99, 70) + name + MessageStrings.C("", (byte)99, 67) + type.toString(), exception);
        }
    }

    /**
     * Throws any Throwable without declaring it. The RuntimeException return type only lets
     * callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    /**
     * Cell 1 holds the handle to the bootstrap method. A ReflectiveOperationException is turned
     * into a matching LinkageError first, so that get() can store it and throw it again.
     */
    private static MethodHandle decodeHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CompoundTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Every decode call site must have this exact (int, long) to String type, or invokeExact
     * fails.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    // Lazily linked call sites and method handles, one cell each
    private static final class Linkage {
        /**
         * Eight cells: 0 name, 1 bootstrap handle, 2 display name, 3 prefix, 4 suffix, 5 format, 6
         * indent, 7 separator.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first result to reach an empty cell is stored. Reading the cell back means
            // racing callers all use that same value or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType that was asked for; a site whose target type
                // differs is rejected before anything calls invokeExact on it.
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
                // Accepts only a bootstrap handle whose first of at least two parameters is a
                // Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result is passed through an identity handle of the class in
                // arguments[2], which casts it to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the exception becomes
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError by type, and
            // IncompatibleClassChangeError when none of those match.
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
            // The cause is the exception's own cause when it has one, and otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows unchecked, like rethrow above, so call sites can write throw
         * Linkage.pass(thrown).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
