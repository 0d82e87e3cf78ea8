/*
 * Models a list tag in a binary tag format: a one-byte element type, a four-byte count, then that
 * many element payloads, all held in a mutable tag list that can be walked, indexed, replaced in
 * place and rendered as text. readList and writeTo share the same header layout, skipTags walks
 * past a list without building it, and readNamedEntries hands each element to NamedTag.readEntry
 * under an indexed path. Fixed strings come from the decodeX helpers, which resolve a MethodHandle
 * call site through the nested Linkage cache and end in the decrypting method a. The static
 * initializer fills the encrypted table before any of these helpers can run.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderAlpha;
import com.prisarel.antibot.StringDecoderBeta;
import com.prisarel.antibot.StringDecoderGamma;
import com.prisarel.antibot.StringDecoderDelta;
import com.prisarel.antibot.StringDecoderEpsilon;
import com.prisarel.antibot.StringDecoderZeta;
import com.prisarel.antibot.StringDecoderEta;
import com.prisarel.antibot.ExceptionMessageDecoder;
import com.prisarel.antibot.StringDecoderIota;
import com.prisarel.antibot.StringDecoderKappa;
import com.prisarel.antibot.CommandStrings;
import com.prisarel.antibot.StringDecoderLambda;
import com.prisarel.antibot.StringDecoderMu;
import com.prisarel.antibot.StringDecoderNu;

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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NbtList extends Tag implements Iterable<Tag> {

    /**
     * Element type id of the list, written as the first header byte by writeTo; it is independent
     * of the list tag's own id from getTypeId.
     */
    public final int type;
    /**
     * Backing list, copied from the constructor argument so later changes to the caller's list do
     * not reach it; public and mutable, so add, setChildAt and outside code all change it
     * directly.
     */
    public final List<Tag> tags;

    public NbtList(int type, List<? extends Tag> value) {
        this.type = type;
        tags = new ArrayList<>(value);
    }

    /**
     * Returns the shared static typeId, so every NbtList reports the same id whatever its element
     * type.
     */
    @Override
    public int getTypeId() {
        return typeId;
    }

    public int size() {
        return tags.size();
    }

    public int getType() {
        return type;
    }

    @Override
    public void writeTo(DataOutputStream stream) throws IOException {
        // Header order must match what readList, skipTags and readNamedEntries consume: type byte
        // first, then the int count.
        stream.writeByte(getType());
        stream.writeInt(size());
        for (Tag entry : tags) {
            entry.writeTo(stream);
        }
    }

    /**
     * Never throws IOException: a malformed header or a read failure yields an EncryptedStrings
     * tag instead of a list, so callers must check the returned type.
     */
    public static Tag readList(DataInputStream stream) {
        try {
            byte itemType = stream.readByte();
            int size = stream.readInt();
            // A list declaring element type 0 with at least one element is rejected here before
            // any element is read; an empty type-0 list falls through and comes back as an empty
            // NbtList.
            if (itemType == 0 && size > 0) {
                return new EncryptedStrings(decodeFirst(indexA, seedLongA ^ seedLongB));
            }

            NbtList nbtList = new NbtList(itemType, Collections.emptyList());
            // A negative size makes this loop run zero times, so the result is an empty list
            // rather than an error.
            for (int i = startIndex; i < size; ++i) {
                Tag tag = Tag.read(itemType, stream);
                nbtList.add(tag);
            }
            return nbtList;
        } catch (IOException e) {
            // The returned text is a decoded prefix followed by the IOException message; the
            // stream is left wherever the failed read stopped.
            return new EncryptedStrings(decodeSecond(maskA & maskB, seedLongC) + e.getMessage());
        }
    }

    /**
     * Advances the stream past one list without building tags, using Tag.skipField per element; a
     * type-0 list consumes only its header, and read errors are swallowed, leaving the stream
     * part-way through.
     */
    static void skipTags(DataInputStream stream) {
        try {
            byte itemType = stream.readByte();
            int size = stream.readInt();
            if (itemType == 0) {
                return;
            }
            for (int i = skipStart; i < size; ++i) {
                Tag.skipField(itemType, stream);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns the same map it was given, filled by NamedTag.readEntry; each element gets the path
     * name plus a decoded separator plus its index, so for name "x" the third element's path ends
     * in the index 2.
     */
    static Map<String, NbtTag> readNamedEntries(DataInputStream stream, String name, Map<String, NbtTag> map, Set<String> stringSet, Set<String> pathSet) {
        try {
            byte itemType = stream.readByte();
            int size = stream.readInt();
            // Unlike readList, a non-empty type-0 list returns at once with its elements still
            // unread, leaving the stream positioned right after the header.
            if (itemType == 0 && size > 0) {
                return map;
            }

            for (int i = entryStart; i < size; ++i) {
                String string = name + decodeFourth(entryIndexBase, entrySeedA ^ entrySeedB) + i;
                boolean foundEndTag = NamedTag.readEntry(stream, map, stringSet, pathSet, itemType, string);

                // A true result stops the walk early only once stringSet has been emptied;
                // otherwise reading continues with the next index.
                if (foundEndTag) {
                    if (stringSet.isEmpty()) {
                        return map;
                    }
                } else {
                    // When readEntry reports false the element is still on the stream, so it must
                    // be skipped here to keep the next iteration aligned with the next element.
                    Tag.skipField(itemType, stream);
                }
            }
        } catch (IOException ignored) {
        }
        return map;
    }

    /**
     * Static id returned by getTypeId for every instance.
     */
    private static int typeId = Integer.reverse(-1879048192);

    @Override
    public NbtList argumentList() {
        return this;
    }

    @Override
    public NbtTag childAt(int index) {
        return tags.get(index);
    }

    @Override
    public void setChildAt(int index, Tag tag) {
        tags.set(index, tag);
    }

    /**
     * Folds each child's hash into a running value (multiply, then xor), so the hash depends on
     * element order and on the tags list alone, matching equals, which compares only the tags
     * lists.
     */
    @Override
    public int hashCode() {
        int hashCode = hashSeed;
        for (Tag o : tags) {
            hashCode = hashCode * hashMultiplier ^ o.hashCode();
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return flagSelf != 0;
        }

        if (!(other instanceof NbtList)) {
            return flagNotInstance != 0;
        }

        // Two lists with equal tags are equal even when their element type fields differ, since
        // type is not compared.
        NbtList otherNbtType = (NbtList) other;
        return this.tags.equals(otherNbtType.tags);
    }

    @Override
    public Iterator<Tag> iterator() {
        return tags.iterator();
    }

    public String getName() {
        return decodeSeventh(nameMaskA & nameMaskB, nameSeed);
    }

    @Override
    public String typeName() {
        return decodeFifth(typeNameIndex, typeNameSeedA ^ typeNameSeedB);
    }

    @Override
    public boolean hasFlagT() {
        return flagT != 0;
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public void add(Tag entry) {
        tags.add(entry);
    }

    @Override
    public String toString() {
        return buildText();
    }

    /**
     * Writes the prefix, then this tag via appendTo, then recurses into each child with the prefix
     * extended by a decoded suffix, so each nesting level gets a longer prefix than its parent.
     */
    @Override
    public void appendWithText(StringBuilder stringBuilder, String text) {
        stringBuilder.append(text);

        this.appendTo(stringBuilder);
        for (NbtTag tag : tags) {
            tag.appendWithText(stringBuilder, text + decodeSixth(appendIndex, appendSeedA ^ appendSeedB));
        }
    }

    private static void initStrings() {
        try {
            // The cipher set up below is keyed from this long xored with the same constant that a
            // uses.
            long cipherKey = -6424389417318050236L;

            long key = cipherKey ^ 0xa9df36ab14de1422L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{
            }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
            }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into eight big-endian bytes: byte 0 is the top 8 bits and byte i is
            // taken by shifting left i*8 then right 56; for 0x0102030405060708 this gives 01, 02,
            // 03, 04, 05, 06, 07, 08.
            keyBytes[0] = (byte) (key >>> (7 * 8));
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << (i * 8) >>> (7 * 8));
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The loop runs only i = 0, so case 0 alone fills slots 0 to 5 of encryptedStrings and
            // the other cases never run.
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderKappa.unmask("", (byte) 124, 69);
                        encryptedStrings[1] = StringDecoderGamma.decode("", (byte) 124, 66);
                        encryptedStrings[2] = StringDecoderLambda.decipher("", (byte) 124, 67);
                        encryptedStrings[3] = ExceptionMessageDecoder.decipher("", (byte) 124, 67);
                        encryptedStrings[4] = StringDecoderEpsilon.decode("", (byte) 124, 66);
                        encryptedStrings[5] = StringDecoderZeta.decode("", (byte) 124, 66);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderAlpha.unscramble("", (byte) 124, 68);
                        encryptedStrings[1] = StringDecoderBeta.decode("", (byte) 124, 66);
                        encryptedStrings[2] = StringDecoderAlpha.unwrap("", (byte) 124, 70);
                        encryptedStrings[3] = StringDecoderDelta.decode("", (byte) 124, 66);
                        encryptedStrings[4] = StringDecoderIota.decrypt("", (byte) 124, 65);
                        encryptedStrings[5] = StringDecoderMu.unmask("", (byte) 124, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderEta.decode("", (byte) 124, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderNu.unscramble("", (byte) 124, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked failures from cipher setup without wrapping them, so class
            // initialization fails with the original exception.
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each decodeX helper uses its own Linkage cell (cells 0 and 2 to 6, with cell 1 holding the
     * bootstrap handle), links a call site on first use and then invokes its target as (int, long)
     * returning String; invokeExact requires that exact type.
     */
    private static String decodeFirst(int key, long seed) {
        try {
            return (String) ((CallSite) Linkage.site(0).get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap method handle that Linkage.site invokes for every call-site
        // cell.
        return (MethodHandle) Linkage.constant(1).get();
    }

    /**
     * Finds a static method of this class by name and descriptor, adapts it with asType to the
     * requested (int, long) to String type and wraps it in a MutableCallSite; any lookup failure
     * becomes a RuntimeException naming the requested method and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String method, MethodType strRefType) {
        try {
            return new MutableCallSite(caller.findStatic(NbtList.class, new String(new byte[]{
                97
            }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderEta.decrypt("", (byte) 1, 65), NbtList.class.getClassLoader())).asType(strRefType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderBeta.decipher("", (byte) 1, 67) + method + CommandStrings.unwrap("", (byte) 1, 70) + strRefType.toString(), e);
        }
    }

    private static String decodeSecond(int key, long seed) {
        try {
            return (String) ((CallSite) Linkage.site(2).get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeFifth(int key, long seed) {
        try {
            return (String) ((CallSite) Linkage.site(3).get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeFourth(int key, long seed) {
        try {
            return (String) ((CallSite) Linkage.site(4).get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeSixth(int key, long seed) {
        try {
            return (String) ((CallSite) Linkage.site(5).get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeSeventh(int key, long seed) {
        try {
            return (String) ((CallSite) Linkage.site(6).get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    // Resolved by name ("a") from bootstrap, so the name must stay.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the seed, but the cache below is keyed by index only, so once a slot
        // is filled the stored text is returned whatever seed later callers pass.
        long key = seed ^ 0x70L ^ 0xa9df36ab14de1422L;

        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Cipher lookup failure is reported as an unchecked exception, while failures in
                // key building or decryption propagate as the declared checked exceptions.
                throw new RuntimeException(StringDecoderLambda.unmask("", (byte) 48, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> (7 * 8));
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << (i * 8) >>> (7 * 8));
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64 decoded, decrypted and read as UTF-8; index must be valid
            // for both encryptedStrings and decryptedCache.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Loop start values, decoder indexes and seeds for the methods above; the paired seeds are
     * xored or masked together at each call site before reaching a.
     */
    private static int startIndex = Integer.reverse(0);
    private static int maskA = 134217728 >>> 123 | 134217728 << -123;
    private static int indexA = 0 >>> 6 | 0 << -6;
    private static int maskB = Integer.reverse(-1);

    private static long seedLongA = Long.reverse(2479618104273922917L);
    private static long seedLongB = Long.reverse(1008806316530991104L);

    private static long seedLongC = Long.reverse(3200194044653202277L);

    private static int skipStart = (0 >>> 66 | 0 << ~66 + 1) & ~0;

    private static int entryStart = Integer.reverse(0) >>> 14 | Integer.reverse(0) << -14;
    private static int entryIndexBase = Integer.reverse(1073741824);
    private static long entrySeedA = Long.reverse(2479618104273922917L);
    private static long entrySeedB = Long.reverse(1008806316530991104L);

    private static int nameMaskA = Integer.reverse(-1073741824);
    private static int nameMaskB = Integer.reverse(-1);
    private static long nameSeed = Long.reverse(3200194044653202277L);

    private static int appendIndex = (134217728 >>> 249 | 134217728 << -249) & ~0;
    private static long appendSeedA = Long.reverse(2479618104273922917L);
    private static long appendSeedB = Long.reverse(1008806316530991104L);

    private static int typeNameIndex = Integer.reverse(-1610612736);
    private static long typeNameSeedA = Long.reverse(2479618104273922917L);
    private static long typeNameSeedB = Long.reverse(1008806316530991104L);

    private static int flagT = 4 >>> 130 | 4 << -130;

    private static int flagSelf = Integer.reverse(Integer.MIN_VALUE);
    private static int flagNotInstance = 0 >>> 182 | 0 << ~182 + 1;

    private static int hashSeed = (0 >>> 4 | 0 << ~4 + 1) & ~0;
    private static int hashMultiplier = -134217728 >>> 91 | -134217728 << -91;

    private static int decryptedCacheSize = Integer.reverse(1610612736);
    private static int encryptedStringsSize = 201326592 >>> 153 | 201326592 << -153;
    /**
     * Both tables are indexed by the same index in a, one holding encrypted Base64 text and the
     * other the lazily filled plain text.
     */
    private static String[] decryptedCache = new String[decryptedCacheSize];
    private static String[] encryptedStrings = new String[encryptedStringsSize];
    static {
        initStrings();
    }

    /**
     * Per-cell memo for linkage results: each of the seven cells stores either a linked value or
     * the LinkageError from linking, set once and then reused.
     */
    private static final class Linkage {

        private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage site(int cell) {
            Linkage linked = cells.get(cell);
            if (linked == null) {
                try {
                    // Bootstraps with a fresh lookup, an empty name and the (int, long) to String
                    // type; a LinkageError is stored rather than thrown, so it is rethrown by get
                    // on every later use and linking is not retried.
                    return keep(cell, Linkage.site(NbtList.bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
                } catch (LinkageError error) {
                    return keep(cell, null, error);
                }
            }
            return linked;
        }

        static Linkage constant(int cell) {
            Linkage linked = cells.get(cell);
            if (linked == null) {
                try {
                    // Resolves the bootstrap-shaped static method (Lookup, String, MethodType)
                    // returning Object; reflective failures are turned into LinkageErrors by
                    // failure before being stored.
                    MethodHandle boot = MethodHandles.lookup().findStatic(NbtList.class, "", bootstrapType());
                    return keep(cell, boot, null);
                } catch (ReflectiveOperationException error) {
                    return keep(cell, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    return keep(cell, null, error);
                }
            }
            return linked;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored for a cell, and returning cells.get
            // means racing threads all see that same winner, even when their own attempt produced
            // a different result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        private static MethodType bootstrapType() {
            return MethodType.methodType(Object.class,
                    new Class<?>[] {
                            MethodHandles.Lookup.class,
                            String.class,
                            MethodType.class
                    });
        }

        private static MethodType decodeType() {
            return MethodType.methodType(String.class,
                    new Class<?>[] { int.class, long.class });
        }

        /**
         * Checks that the bootstrap result is a CallSite whose target type equals the requested
         * type in args[2]; Errors pass through unchanged and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                // The bootstrap handle must take a Lookup first and at least two parameters; the
                // result is passed through an identity handle of the class in args[2], which casts
                // it to that type.
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as is; otherwise the most specific matching error
            // type wins because later checks overwrite the default, and the new error's cause is
            // the original cause or, if there is none, the exception itself.
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
