/*
 * Holds an NBT list tag, which is an element type code plus an ordered list of child tags, and
 * moves it to and from a binary stream. readTag reads a type byte and an int count, then that many
 * payloads through NbtTag.readTag. write emits the same header followed by each entry, while
 * skipPayload and readNamedTags walk that layout without building a list. Read failures come back
 * as CaptchaMessage values or partial results instead of exceptions. The prefix, name, path
 * separator and indent texts come from lazily linked call sites whose bootstrap c binds them to a,
 * which decrypts entries of the table filled by the static initializer.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.LiteralDecoder;
import com.prisarel.antibot.TextDecoder;
import com.prisarel.antibot.KeyStrings;
import com.prisarel.antibot.CipherErrorFactory;
import com.prisarel.antibot.ConstantDecoder;
import com.prisarel.antibot.StringUnpacker;
import com.prisarel.antibot.TextUnpacker;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.LiteralUnpacker;
import com.prisarel.antibot.StringTable;
import com.prisarel.antibot.ErrorMessages;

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

public class ListTag extends NbtTag implements Iterable<NbtTag> {
    private static long nameKey;
    private static int encodedCount;
    private static int hashSeed;
    private static int indentIndex;
    private static int sameResult;
    private static int hashMultiplier;
    private static long nameMask;
    // decrypted strings, filled lazily by a(int, long)
    private static String[] decoded;
    // encrypted strings, filled by loadStrings()
    private static String[] encoded;
    /**
     * The constructor makes its own copy of the children, so later changes to the list passed in
     * do not show here. add and set change it directly, and nothing checks an added tag against
     * elementType.
     */
    public final List<NbtTag> entries;
    private static int pathIndex;
    private static int readStart;
    private static long prefixKey;
    private static long keySeed;
    private static int invalidListIndex = 0 >>> 230 | 0 << ~230 + 1;
    private static long invalidListMask;
    private static int otherResult;
    private static long readErrorKey;
    /**
     * Type code written as the list header byte. For lists built by readTag it is the byte read
     * from the stream, and every entry was read as that type.
     */
    public final int elementType;
    private static int skipStart;
    private static int collectionFlag;
    private static int prefixIndex;
    private static int namedStart;
    private static long indentKey;
    private static int nameIndex;
    private static int decodedCount;
    private static int readErrorIndex;
    private static long pathMask;
    private static long pathKey;
    private static long prefixMask;
    private static int typeId;
    private static long invalidListKey = Long.reverse(4297622402559440919L);
    private static int indentIndexMask;

    @Override
    public Tag get(int i) {
        // Delegates to the backing list, so an index outside 0..size()-1 throws
        // IndexOutOfBoundsException.
        return entries.get(i);
    }

    public int getElementType() {
        return elementType;
    }

    @Override
    public ListTag asListTag() {
        return this;
    }

    @Override
    public void set(int i, NbtTag tag) {
        entries.set(i, tag);
    }

    public void add(NbtTag tag) {
        entries.add(tag);
    }

    public ListTag(int elementType, List<? extends NbtTag> entries) {
        this.elementType = elementType;
        this.entries = new ArrayList<>(entries);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    @Override
    public boolean equals(Object o) {
        // The identity check returns whatever sameResult holds, as set in the static initializer.
        if (o == this) return sameResult != 0;
        // otherResult is Integer.reverse(0), which is 0, so any non-ListTag, null included,
        // compares unequal.
        if (!(o instanceof ListTag)) return otherResult != 0;
        ListTag other = (ListTag) o;
        // Only the entries are compared, element by element. Two lists with different elementType
        // but equal entries are equal, which matches hashCode because it also ignores elementType.
        return entries.equals(other.entries);
    }

    @Override
    public int hashCode() {
        // Folds entries in order. With seed s and multiplier m, entries hashing to 5 and 9 give
        // (s*m ^ 5)*m ^ 9, so reordering the entries changes the hash. An empty list returns the
        // seed, which is Integer.reverse(0), i.e. 0.
        int h = hashSeed;
        for (NbtTag entry : entries) {
            h = h * hashMultiplier ^ entry.hashCode();
        }
        return h;
    }

    @Override
    public String toString() {
        return describe();
    }

    @Override
    public String getPrefix() {
        // The key argument is the XOR of two static longs, so both must have been set by the
        // static initializer before the first call.
        return prefixLiteral(prefixIndex, prefixKey ^ prefixMask);
    }

    public String getName() {
        return nameLiteral(nameIndex, nameKey ^ nameMask);
    }

    @Override
    public int getType() {
        return typeId;
    }

    @Override
    public Iterator<NbtTag> iterator() {
        return entries.iterator();
    }

    static Map<String, Tag> readNamedTags(DataInputStream dis, String prefix,
                                          Map<String, Tag> result, Set<String> filter, Set<String> nested) {
        try {
            // Reads the same header as readTag: one type byte, then a signed int count.
            byte entryType = dis.readByte();
            int length = dis.readInt();
            // A type-0 list with a positive count is treated as unreadable and its body is left in
            // the stream. The map comes back unchanged.
            if (entryType == 0 && length > 0) return result;
            // namedStart is 0, so elements are numbered from 0. Each child path is the parent
            // prefix, the separator text and that number; for example, prefix p and i = 2 give p +
            // separator + 2.
            for (int i = namedStart; i < length; i++) {
                if (NbtCompoundEntry.readMatching(dis, result, filter, nested, entryType,
                        prefix + pathLiteral(pathIndex, pathKey ^ pathMask) + i)) {
                    // Once a match leaves the filter empty the method returns at once, leaving
                    // this list's remaining elements unread in the stream.
                    if (filter.isEmpty()) return result;
                } else {
                    // Elements that do not match must still be consumed, so that the stream stays
                    // aligned on the next element.
                    NbtTag.skipPayload(entryType, dis);
                }
            }
        } catch (IOException ignored) {}
        return result;
    }

    /**
     * Rethrows any Throwable, checked ones included, without wrapping. The generic T lets the
     * compiler accept this, and callers write throw sneakyThrow(t) only for flow analysis, since
     * the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Holds one cached outcome per lazily linked slot: either a value or the LinkageError that
     * linking raised. A failure is therefore replayed on every later use instead of being retried.
     */
    private static final class ElementDecoder {
        final Object value;
        final LinkageError error;
        /**
         * Slot 1 holds the bootstrap handle, and slots 0 and 2 through 6 hold the call sites of
         * the six literal accessors.
         */
        static final AtomicReferenceArray<ElementDecoder> cells = new AtomicReferenceArray<>(7);

        ElementDecoder(Object category, LinkageError mutabilityError) {
            value = category;
            error = mutabilityError;
        }

        static ElementDecoder keep(int item, Object value, LinkageError category) {
            // compareAndSet only fills an empty slot. When threads race, the first stored outcome
            // wins and every caller reads that same one back.
            cells.compareAndSet(item, null, new ElementDecoder(value, category));
            return cells.get(item);
        }

        Object get() {
            // Throws the stored error instead of returning null, so a failed link cannot be
            // mistaken for a missing value.
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        static Object site(MethodHandle array, Object... obs) {
            try {
                // Runs the bootstrap with obs as (lookup, name, type). The result must be a
                // CallSite whose target type equals obs[2] exactly, or linking fails.
                Object index = array.invokeWithArguments(obs);
                if (!(index instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) index).getTarget().type().equals(obs[2])) {
                    throw new WrongMethodTypeException();
                }
                return index;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle array, Object... obs) {
            try {
                // Requires a handle that takes at least two arguments, the first being a Lookup.
                // The result then goes through identity for the class in obs[2], which casts it to
                // that type.
                if (!(array.type().parameterCount() >= 2
                        && array.type().parameterType(0) == MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(
                        (Class<?>) obs[2]).invoke(array.invokeWithArguments(obs));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException item) {
            // A LinkageError cause is returned as is. Otherwise the reflective exception maps to
            // the matching linkage error, with IncompatibleClassChangeError as the fallback, and
            // the cause is chained.
            if (item.getCause() instanceof LinkageError) {
                return (LinkageError) item.getCause();
            }
            LinkageError category = new IncompatibleClassChangeError(item.getMessage());
            if (item instanceof IllegalAccessException) {
                category = new IllegalAccessError(item.getMessage());
            }
            if (item instanceof NoSuchMethodException) {
                category = new NoSuchMethodError(item.getMessage());
            }
            if (item instanceof NoSuchFieldException) {
                category = new NoSuchFieldError(item.getMessage());
            }
            category.initCause(item.getCause() == null ? item : item.getCause());
            return category;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Same unchecked rethrow as sneakyThrow. The accessors use it so that exceptions from
            // invokeExact propagate unwrapped.
            throw (T) throwable;
        }
    }

    private static String prefixLiteral(int key, long mask) {
        // The first call links the site through the bootstrap and caches it in slot 0. Every later
        // call reuses that site or rethrows its cached linking error.
        ElementDecoder store = ElementDecoder.cells.get(0);
        if (store == null) {
            try {
                store = ElementDecoder.keep(0, ElementDecoder.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                store = ElementDecoder.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call type to be exactly (int, long)String, which siteType
            // guarantees. The cast to String is part of that match.
            return (String) ((CallSite) store.get()).getTarget().invokeExact(key, mask);
        } catch (Throwable t) {
            throw ElementDecoder.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the static bootstrap. A reflective failure is turned into a
        // LinkageError by failure, so it can be cached like any other failure.
        ElementDecoder store = ElementDecoder.cells.get(1);
        if (store == null) {
            try {
                store = ElementDecoder.keep(1, MethodHandles.lookup().findStatic(
                        ListTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                store = ElementDecoder.keep(1, null, ElementDecoder.failure(error));
            } catch (LinkageError error) {
                store = ElementDecoder.keep(1, null, error);
            }
        }
        return (MethodHandle) store.get();
    }

    private static MethodType bootstrapType() {
        // Parameter list a bootstrap receives: the caller's lookup, a site name and the expected
        // site type. c has this shape.
        Class<?>[] array = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, array);
    }

    private static MethodType siteType() {
        // Shape shared by every literal accessor: an int index and a long key in, a String out,
        // matching a.
        Class<?>[] array = {int.class, long.class};
        return MethodType.methodType(String.class, array);
    }

    private static String nameLiteral(int key, long mask) {
        // Same lazy link-and-cache as prefixLiteral, using slot 2.
        ElementDecoder store = ElementDecoder.cells.get(2);
        if (store == null) {
            try {
                store = ElementDecoder.keep(2, ElementDecoder.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                store = ElementDecoder.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) store.get()).getTarget().invokeExact(key, mask);
        } catch (Throwable t) {
            throw ElementDecoder.pass(t);
        }
    }

    private static String pathLiteral(int key, long mask) {
        // Same lazy link-and-cache as prefixLiteral, using slot 3.
        ElementDecoder store = ElementDecoder.cells.get(3);
        if (store == null) {
            try {
                store = ElementDecoder.keep(3, ElementDecoder.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                store = ElementDecoder.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) store.get()).getTarget().invokeExact(key, mask);
        } catch (Throwable t) {
            throw ElementDecoder.pass(t);
        }
    }

    private static String invalidListLiteral(int key, long mask) {
        // Same lazy link-and-cache as prefixLiteral, using slot 4.
        ElementDecoder store = ElementDecoder.cells.get(4);
        if (store == null) {
            try {
                store = ElementDecoder.keep(4, ElementDecoder.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                store = ElementDecoder.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) store.get()).getTarget().invokeExact(key, mask);
        } catch (Throwable t) {
            throw ElementDecoder.pass(t);
        }
    }

    private static String readErrorLiteral(int key, long mask) {
        // Same lazy link-and-cache as prefixLiteral, using slot 5.
        ElementDecoder store = ElementDecoder.cells.get(5);
        if (store == null) {
            try {
                store = ElementDecoder.keep(5, ElementDecoder.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                store = ElementDecoder.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) store.get()).getTarget().invokeExact(key, mask);
        } catch (Throwable t) {
            throw ElementDecoder.pass(t);
        }
    }

    private static String indentLiteral(int key, long mask) {
        // Same lazy link-and-cache as prefixLiteral, using slot 6.
        ElementDecoder store = ElementDecoder.cells.get(6);
        if (store == null) {
            try {
                store = ElementDecoder.keep(6, ElementDecoder.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                store = ElementDecoder.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) store.get()).getTarget().invokeExact(key, mask);
        } catch (Throwable t) {
            throw ElementDecoder.pass(t);
        }
    }

    static void skipPayload(DataInputStream dis) {
        try {
            // Header as in readTag. For type 0 the count is read, but nothing more is skipped,
            // whatever its value.
            byte entryType = dis.readByte();
            int length = dis.readInt();
            if (entryType == 0) return;
            // skipStart is 0, so a negative count skips nothing. An IOException ends the skip
            // silently.
            for (int i = skipStart; i < length; i++) {
                NbtTag.skipPayload(entryType, dis);
            }
        } catch (IOException ignored) {}
    }

    @Override
    public boolean isCollection() {
        // The result comes from collectionFlag, set in the static initializer.
        return collectionFlag != 0;
    }

    // Decrypts and caches the string at the given index; looked up by name from c(...)
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call seed is mixed with two fixed constants to form the 64-bit key.
        long key = seed ^ 0x12L ^ 0xf51242d091e231a6L;
        // Each index is decrypted once and then served from decoded. There is no locking around
        // this check and the store below.
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the key factory surfaces as an unchecked
                // RuntimeException.
                throw new RuntimeException(ConstantDecoder.unmask("", (byte) 4, 70));
            }
            byte[] keyBytes = new byte[8];
            // Splits the key into 8 bytes, most significant first; key 0x0102030405060708 yields
            // bytes 01, 02, up to 08. Shifting left by i*8 and then right by 56 isolates byte i.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded before decryption, and the plaintext is read as
            // UTF-8.
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])),
                    StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    static {
        invalidListMask = Long.reverse(5188146770730811392L);
        readStart = 0 >>> 65 | 0 << -65;
        readErrorIndex = Integer.reverse(Integer.MIN_VALUE);
        readErrorKey = Long.reverse(8332847668683405335L);
        namedStart = (0 >>> 10 | 0 << -10) & ~0;
        pathIndex = 128 >>> 102 | 128 << ~102 + 1;
        pathKey = Long.reverse(4297622402559440919L);
        pathMask = Long.reverse(5188146770730811392L);
        skipStart = Integer.reverse(0);
        nameIndex = Integer.reverse(-1073741824);
        nameKey = Long.reverse(4297622402559440919L);
        nameMask = Long.reverse(5188146770730811392L);
        indentIndex = Integer.reverse(536870912);
        indentIndexMask = Integer.reverse(-1);
        indentKey = Long.reverse(8332847668683405335L);
        prefixIndex = (167772160 >>> 121 | 167772160 << -121) & ~0;
        prefixKey = Long.reverse(4297622402559440919L);
        prefixMask = Long.reverse(5188146770730811392L);
        typeId = Integer.reverse(-1879048192);
        collectionFlag = 2048 >>> 107 | 2048 << -107;
        sameResult = 268435456 >>> 92 | 268435456 << ~92 + 1;
        otherResult = Integer.reverse(0);
        hashSeed = Integer.reverse(0);
        hashMultiplier = Integer.reverse(-134217728);
        decodedCount = (1610612736 >>> 252 | 1610612736 << -252) & ~0;
        encodedCount = (6291456 >>> 212 | 6291456 << ~212 + 1) & ~0;
        // The arrays must be sized before loadStrings runs, because it writes straight into
        // encoded, and a later indexes into both arrays.
        decoded = new String[decodedCount];
        encoded = new String[encodedCount];
        loadStrings();
    }

    // Fills the encrypted string table
    private static void loadStrings() {
        try {
            // keySeed is kept in a static field. The key built from it is split into key bytes the
            // same way as in a.
            keySeed = -1720644625051671076L;
            long key = keySeed ^ 0xf51242d091e231a6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count set to 1 the loop body runs once, for i = 0, so only case 0 executes and
            // fills the first six slots.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encoded[0] = StringTable.reveal("", (byte) 76, 68);
                        encoded[1] = TextDecoder.unmask("", (byte) 76, 70);
                        encoded[2] = CipherErrorFactory.unmask("", (byte) 76, 70);
                        encoded[3] = StringUnpacker.reveal("", (byte) 76, 68);
                        encoded[4] = StringTable.reveal("", (byte) 76, 68);
                        encoded[5] = TextDecoder.unpack("", (byte) 76, 66);
                        break;
                    case 1:
                        encoded[0] = StringUnpacker.reveal("", (byte) 76, 68);
                        encoded[1] = LiteralDecoder.decode("", (byte) 76, 65);
                        encoded[2] = KeyStrings.restore("", (byte) 76, 69);
                        encoded[3] = LiteralUnpacker.unmask("", (byte) 76, 70);
                        encoded[4] = TextUnpacker.reveal("", (byte) 76, 68);
                        encoded[5] = LiteralDecoder.unpack("", (byte) 76, 66);
                        break;
                    case 2:
                        encoded[0] = ErrorMessages.restore("", (byte) 76, 69);
                        break;
                    case 4:
                        encoded[0] = LiteralDecoder.unmask("", (byte) 76, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // This propagates out of the static initializer. The JVM reports a non-Error failure
            // as ExceptionInInitializerError, and the class cannot be used after that.
            throw sneakyThrow(thrown);
        }
    }

    public static NbtTag readTag(DataInputStream dis) {
        try {
            // Header: one element type byte, then a signed int element count.
            byte entryType = dis.readByte();
            int length = dis.readInt();
            // Type 0 with a positive count cannot be read, so a CaptchaMessage carrying a
            // decrypted text is returned. Type 0 with count 0 falls through and yields an empty
            // list.
            if (entryType == 0 && length > 0) {
                return new CaptchaMessage(invalidListLiteral(invalidListIndex, invalidListKey ^ invalidListMask));
            }
            // Starts empty and appends, so a zero or negative count gives an empty list.
            ListTag list = new ListTag(entryType, Collections.emptyList());
            for (int i = readStart; i < length; i++) {
                // If reading any element throws IOException, the catch below returns a message and
                // the partial list is dropped.
                list.add(NbtTag.readTag(entryType, dis));
            }
            return list;
        } catch (IOException e) {
            // The message is a decrypted prefix followed by the exception's message, so callers
            // get a tag back instead of an exception.
            return new CaptchaMessage(readErrorLiteral(readErrorIndex, readErrorKey) + e.getMessage());
        }
    }

    @Override
    public void appendTo(StringBuilder sb, String indent) {
        // Writes the caller's indent, then the header, then each child one indent step deeper.
        // Nested lists extend the indent again, so depth n gets n extra steps.
        sb.append(indent);
        appendHeader(sb);
        for (Tag tag : entries) {
            tag.appendTo(sb, indent + indentLiteral(indentIndex & indentIndexMask, indentKey));
        }
    }

    // Bootstrap for the string call sites; links them to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            // Builds a mutable call site on the static decryptor, adapted with asType to the type
            // requested at the site, which siteType makes (int, long)String.
            return new MutableCallSite(lookup.findStatic(ListTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 2, 65),
                            ListTag.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // A lookup or descriptor failure is reported with the requested name and type in the
            // message, and the original exception is kept as the cause.
            throw new RuntimeException(KeyStrings.restore("", (byte) 2, 69) + methodName
                    + MessageDecoder.reveal("", (byte) 2, 68) + methodType.toString(), e);
        }
    }

    @Override
    public void write(DataOutputStream dos) throws IOException {
        // Emits the header layout that readTag consumes: the element type byte, then the int count
        // from size(), then each entry in order.
        dos.writeByte(getElementType());
        dos.writeInt(size());
        for (NbtTag entry : entries) {
            entry.write(dos);
        }
    }
}
