/*
 * Implements a list node of the captcha packet tree that holds child packets of one element type,
 * together with its binary format and text rendering. On the wire a list is one type byte, one int
 * count, then that many payloads; readFrom builds a ListTag from that layout, and writeTo emits
 * the same layout. readTagMap and skipTags walk the same layout to pick out named entries or to
 * pass over a list. Display strings are stored encrypted: static setup fills a six-slot table, and
 * each linked* helper resolves its string once through a cached method-handle call site backed by
 * the decrypting method a. Cached call sites and handles live in the Linkage cells, which keep the
 * first stored result for each slot.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderD3;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoderA4;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringDecoderA5;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Equality and hashing depend only on the entries, so two lists with different element types but
 * equal entries compare equal.
 */
public class ListTag extends CaptchaPacket implements Iterable<CaptchaPacket> {

    private static long readErrorKeyMask;
    private static int nameIndex;
    private static int tagMapStartIndex;
    private static int separatorIndex;
    private static int sameInstanceResult;
    private static long readErrorKey;
    private static int indentIndex;
    private static long separatorKey;
    private static long nameKey;
    private static int encryptedCount;
    private static long indentKey;
    private static String[] decryptedCache;
    private static long typeNameKey;
    /**
     * Type code shared by every entry; it is written as a single byte, so only its low 8 bits
     * reach the stream.
     */
    public final int elementType;
    private static int typeNameIndex;
    private static int listFlag;
    private static String[] encryptedStrings;
    private static int readStartIndex;
    private static int typeNameIndexMask;
    private static int readErrorIndex;
    /**
     * Evaluates to 0, the cache slot used for the message returned when a type-0 list claims
     * entries.
     */
    private static int invalidListIndex = (0 >>> 241 | 0 << -241) & ~0;
    private static int typeId;
    private static long invalidListKey = Long.reverse(7582992107639114332L);
    private static int hashSeed;
    /**
     * Always an ArrayList owned by this node, because the constructor copies its argument.
     */
    public final List<CaptchaPacket> entries;
    private static int skipStartIndex;
    private static int hashMultiplier;
    private static long invalidListKeyMask = Long.reverse(-1008806316530991104L);
    private static int otherTypeResult;
    private static int decryptedCount;
    private static long cipherKey;

    static {
        // Order matters here: both counts (each evaluating to 6) are set before the arrays are
        // sized, and both arrays exist before initStrings writes into encryptedStrings.
        readStartIndex = 0 >>> 88 | 0 << ~88 + 1;
        // Evaluates to 1, since 16384 >>> 14 is 1 and the left shift by 18 overflows to 0; this is
        // the cache slot for the read-error prefix.
        readErrorIndex = 16384 >>> 14 | 16384 << -14;
        readErrorKey = Long.reverse(7582992107639114332L);
        readErrorKeyMask = Long.reverse(-1008806316530991104L);
        tagMapStartIndex = (0 >>> 158 | 0 << -158) & ~0;
        separatorIndex = Integer.reverse(1073741824);
        separatorKey = Long.reverse(-7260872264174040484L);
        skipStartIndex = (0 >>> 11 | 0 << -11) & ~0;
        typeNameIndex = Integer.reverse(-1073741824);
        // Both shifts keep only set bits and together cover all 32, so the mask is -1 and
        // typeNameIndex & mask stays 3.
        typeNameIndexMask = -1 >>> 181 | -1 << ~181 + 1;
        typeNameKey = Long.reverse(-7260872264174040484L);
        indentIndex = Integer.reverse(536870912);
        indentKey = Long.reverse(-7260872264174040484L);
        nameIndex = (2560 >>> 73 | 2560 << -73) & ~0;
        nameKey = Long.reverse(-7260872264174040484L);
        typeId = (1152 >>> 39 | 1152 << ~39 + 1) & ~0;
        listFlag = Integer.reverse(Integer.MIN_VALUE);
        // 128 >>> 7 gives 1 and 128 << 25 overflows to 0, so this is 1 and equals reports true for
        // the same instance.
        sameInstanceResult = (128 >>> 135 | 128 << -135) & ~0;
        otherTypeResult = Integer.reverse(0);
        hashSeed = 0 >>> 255 | 0 << -255;
        // Evaluates to 31, the multiplier used by hashCode.
        hashMultiplier = Integer.reverse(-134217728);
        decryptedCount = Integer.reverse(1610612736);
        encryptedCount = Integer.reverse(1610612736);
        decryptedCache = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    @Override
    public ListTag asListTag() {
        return this;
    }

    @Override
    public int getTypeId() {
        // Evaluates to 9: 1152 >>> 7 is 9, and the left shift by 25 overflows to 0.
        return typeId;
    }

    // Looked up by name from createCallSite; decrypts and caches one string constant.
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Every id has its own cache slot, so the key passed with the first request for an id
        // decides what is cached. Later calls return the cached text whatever key they pass. id
        // must be below 6, the length of both tables.
        long derivedKey = key ^ 0x4fL ^ 0xe44847bb9cca2caL;
        if (decryptedCache[id] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD3.restore("", (byte) 80, 70));
            }
            byte[] keyBytes = new byte[8];
            // The 64-bit key is split big-endian into 8 bytes. Byte i is produced by shifting bit
            // group i to the top and then moving it down, so i = 1 takes bits 55..48.
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes. The stored text is
            // Base64-decoded before decryption and read back as UTF-8.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[id];
    }

    public static CaptchaPacket readFrom(DataInputStream in) {
        try {
            // First byte is the element type and the next int is the count, matching writeTo.
            byte x = in.readByte();
            int size = in.readInt();
            // A list of type 0 may not carry entries. In that case no payload is read and a
            // CaptchaText message is returned instead of a list.
            if (0 == x && 0 < size) {
                return new CaptchaText(linkedInvalidListMessage(invalidListIndex, invalidListKey ^ invalidListKeyMask));
            }
            // The list starts from an empty immutable list, but the constructor copies it into an
            // ArrayList, which is why add works below. A count of zero or below skips the loop and
            // yields an empty list.
            ListTag list = new ListTag(x, Collections.emptyList());
            for (int i = readStartIndex; i < size; ++i) {
                CaptchaPacket e = CaptchaPacket.readPacket(x, in);
                list.add(e);
            }
            return list;
        } catch (IOException e) {
            // An IOException never escapes this method. It becomes a CaptchaText made of a prefix
            // plus the exception message, so callers must check the returned type.
            return new CaptchaText(linkedReadErrorPrefix(readErrorIndex, readErrorKey ^ readErrorKeyMask) + e.getMessage());
        }
    }

    /**
     * into is filled in place and also returned. Each entry gets the path parent + separator + its
     * index, so entry 2 under parent p is named p followed by the separator and 2.
     */
    static Map<String, AbstractCaptchaPacket> readTagMap(DataInputStream in, String parent, Map<String, AbstractCaptchaPacket> into, Set<String> keys, Set<String> forNamed) {
        try {
            byte x = in.readByte();
            int size = in.readInt();
            // A type-0 list that claims entries is left unread, and into is returned unchanged.
            if (0 == x && 0 < size) {
                return into;
            }
            for (int i = tagMapStartIndex; i < size; ++i) {
                // When readTagInto reports a match, reading stops once keys has emptied, so the
                // rest of the stream is left unread. Otherwise the entry's payload is skipped so
                // the next entry starts at the right byte.
                if (NamedTag.readTagInto(in, into, keys, forNamed, x, parent + linkedIndexSeparator(separatorIndex, separatorKey) + i)) {
                    if (keys.isEmpty()) {
                        return into;
                    }
                } else {
                    CaptchaPacket.skipPayload(x, in);
                }
            }
            return into;
        } catch (IOException e) {
            // A read failure returns whatever was collected up to that point.
            return into;
        }
    }

    public String getName_package_private() {
        // Resolves cache slot 3, since the mask is -1.
        return linkedTypeName(typeNameIndex & typeNameIndexMask, typeNameKey);
    }

    @Override
    public void set(int index, CaptchaPacket tag) {
        entries.set(index, tag);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * The copy gives each list its own mutable storage, so later add or set calls never touch the
     * caller's list.
     */
    public ListTag(int elementType, List<? extends CaptchaPacket> entries) {
        this.elementType = elementType;
        this.entries = new ArrayList<>(entries);
    }

    @Override
    public boolean isList() {
        // listFlag evaluates to 1, so this always returns true.
        return listFlag != 0;
    }

    public int getElementType() {
        return elementType;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return sameInstanceResult != 0;
        }
        if (!(obj instanceof ListTag)) {
            // otherTypeResult is 0, so any object that is not a ListTag, including null, compares
            // unequal.
            return otherTypeResult != 0;
        }
        ListTag other = (ListTag) obj;
        // elementType is not compared; the check relies on List.equals over the entries in order.
        return entries.equals(other.entries);
    }

    @Override
    public String getName() {
        // Resolves cache slot 5.
        return linkedName(nameIndex, nameKey);
    }

    @Override
    public void appendTo(StringBuilder sb, String ident) {
        sb.append(ident);
        // The node's own line is written by the single-argument overload. Each child then gets one
        // more indent unit, so the output nests one level per list depth.
        appendTo(sb);
        for (AbstractCaptchaPacket e : entries) {
            e.appendTo(sb, ident + linkedIndent(indentIndex, indentKey));
        }
    }

    public int size() {
        return entries.size();
    }

    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        // Writes the element type byte, the int count, then each entry's payload, mirroring what
        // readFrom consumes.
        int x = this.getElementType();
        int size = this.size();
        out.writeByte(x);
        out.writeInt(size);
        for (CaptchaPacket e : entries) {
            e.writeTo(out);
        }
    }

    // Bootstrap for the string call sites: binds them to the decrypting method "a".
    private static Object createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(ListTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderG.restore("", (byte) 124, 70),
                            ListTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The error message names the requested call site and its type so a failed link can be
            // told apart from the others.
            throw new RuntimeException(StringDecoderA4.unscramble("", (byte) 124, 68) + name
                    + StringDecoderG.decipher("", (byte) 124, 67) + type.toString(), e);
        }
    }

    @Override
    public Iterator<CaptchaPacket> iterator() {
        return entries.iterator();
    }

    @Override
    public String toString() {
        return toTreeString();
    }

    @Override
    public int hashCode() {
        // Starts at 0 and folds each entry in as result * 31 ^ hash. Multiplication binds tighter
        // than XOR, so entry hashes 1 and 2 give 1, then 31 ^ 2 = 29. An empty list hashes to 0.
        int result = hashSeed;
        for (CaptchaPacket e : entries) {
            result = result * hashMultiplier ^ e.hashCode();
        }
        return result;
    }

    public void add(CaptchaPacket tag) {
        entries.add(tag);
    }

    static void skipTags(DataInputStream in) {
        try {
            // The count is read even when the type is 0, so both header fields are always
            // consumed.
            int type = in.readByte();
            int size = in.readInt();
            // For type 0 no payloads are skipped, even when the count is positive.
            if (type == 0) {
                return;
            }
            // Negative counts skip nothing. Each element is passed over with the same payload
            // skipper that readTagMap uses.
            for (int i = skipStartIndex; i < size; ++i) {
                CaptchaPacket.skipPayload(type, in);
            }
        } catch (IOException e) {
            return;
        }
    }

    @Override
    public AbstractCaptchaPacket get(int index) {
        return entries.get(index);
    }

    private static void initStrings() {
        try {
            // The key is stored in the static field and then combined with the same constant that
            // a also uses in its derivation.
            ListTag.cipherKey = 4202375758142520470L;
            long key = ListTag.cipherKey ^ 0xe44847bb9cca2caL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so only case 0 runs and fills all six slots of encryptedStrings.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                case 0:
                    encryptedStrings[0] = StringDecoderC2.decode("", (byte) 68, 66);
                    encryptedStrings[1] = StringDecoderC3.decipher("", (byte) 68, 67);
                    encryptedStrings[2] = StringDecoderB.reveal("", (byte) 68, 69);
                    encryptedStrings[3] = ErrorMessageDecoder.unscramble("", (byte) 68, 68);
                    encryptedStrings[4] = StringDecoderG.reveal("", (byte) 68, 69);
                    encryptedStrings[5] = StringDecoderC2.decode("", (byte) 68, 66);
                    break;
                case 1:
                    encryptedStrings[0] = DescriptorDecoder.decode("", (byte) 68, 66);
                    encryptedStrings[1] = StringDecoderA5.reveal("", (byte) 68, 69);
                    encryptedStrings[2] = StringDecoderD2.unmask("", (byte) 68, 65);
                    encryptedStrings[3] = StringDecoderE2.restore("", (byte) 68, 70);
                    encryptedStrings[4] = StringDecoderG.reveal("", (byte) 68, 69);
                    encryptedStrings[5] = StringDecoderC4.decode("", (byte) 68, 66);
                    break;
                case 2:
                    encryptedStrings[0] = StringDecoderB2.reveal("", (byte) 68, 69);
                    break;
                case 4:
                    encryptedStrings[0] = StringDecoderA.reveal("", (byte) 68, 69);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure is rethrown unchanged as an unchecked throw, so it escapes the static
            // initializer and class initialization fails.
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates as is, with no
        // wrapping.
        throw (T) thrown;
    }

    private static String linkedInvalidListMessage(int id, long key) {
        // Cell 0 holds this site. On first use it is built through the shared bootstrap handle in
        // cell 1, and the name and type passed to the bootstrap are the empty name and
        // (int,long)String.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A LinkageError is stored in the cell, so every later call rethrows that same
                // error instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int,long)String. The int and long arguments and
            // the String cast together match the type that Linkage.site checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap method handle that all six string sites share.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ListTag.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError before caching, so
                // get() can rethrow them without a checked exception.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Lookup, String, MethodType returning Object: the shape of createCallSite.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedReadErrorPrefix(int id, long key) {
        // Same pattern as linkedInvalidListMessage, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedIndexSeparator(int id, long key) {
        // Same pattern, using cell 3. readTagMap calls this once for each entry, so the cached
        // site avoids repeated linking.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedTypeName(int id, long key) {
        // Same pattern, using cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedName(int id, long key) {
        // Same pattern, using cell 5.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedIndent(int id, long key) {
        // Same pattern, using cell 6. It is called once for each child during tree rendering.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown.
    private static final class Linkage {
        /**
         * Seven slots: cell 1 holds the bootstrap handle, and cells 0 and 2 to 6 each hold one
         * string call site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result when threads race. The value read back
            // is returned, so every caller ends up with the same instance even if its own result
            // was thrown away.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is rethrown on every access; a cell never holds both a value
                // and an error.
                throw error;
            }
            return value;
        }

        /**
         * arguments are the lookup, the name and the expected MethodType. The third one is
         * compared with the target's type, so a site whose type does not match is rejected.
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
                // The bootstrap must take at least two parameters and must start with a Lookup.
                // The value it returns is then passed through identity on the class in
                // arguments[2], which checks the result against that class.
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
            // A LinkageError cause is returned directly. Otherwise the default is
            // IncompatibleClassChangeError, and the checks that follow replace it with the closer
            // match for access, missing method or missing field.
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
            // The cause is the underlying cause when one exists, or otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Works like rethrow: the erased cast lets a checked throwable escape from methods that do
         * not declare it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
