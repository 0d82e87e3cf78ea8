/*
 * Models a list tag whose children are listed under one declared element type, with static readers
 * that build, skip or flatten a list from a DataInputStream. The wire form is a type byte, a
 * 4-byte big-endian count, then each child through NbtTag helpers. Text for messages, key
 * separators, indentation and the type name comes from helper methods that each link a
 * MutableCallSite once, cache it in a Linkage cell, and call the static method a. Method a
 * Base64-decodes and DES-decrypts an entry of encryptedStrings and keeps the result in
 * decryptedStrings. The static initializer must allocate both arrays and fill encryptedStrings
 * before any such text is requested.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.StringDecoderF3;
import com.prisarel.antibot.DescriptorTextDecoder;
import com.prisarel.antibot.StringDecoderC5;
import com.prisarel.antibot.StringDecryptorE2;
import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.StringDecoderE2;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ListTag extends NbtTag implements Iterable<NbtTag> {
    /**
     * Cache that parallels encryptedStrings index for index; a null slot means that entry has not
     * been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    /**
     * Assigned once in initStrings, where it is XORed with the same constant that a mixes into its
     * key argument.
     */
    private static long keySeed;

    // The name is fixed: the call-site bootstrap looks this method up as "a".
    private static String a(final int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key, already XORed with its mask, is XORed again with 0x57 and a fixed
        // constant to give the 64-bit value whose eight bytes form the DES key.
        final long keyValue = key ^ 0x57L ^ 0x603b26c9dd444141L;
        // Memoized result: after the first decryption of an index, later calls return the stored
        // string without any cipher work.
        if (decryptedStrings[index] != null) {
            return decryptedStrings[index];
        }
        final Cipher desCipher;
        final SecretKeyFactory keyFactory;
        try {
            // Any failure to obtain the cipher or key factory becomes an unchecked
            // RuntimeException, so callers never see these lookup errors as checked exceptions.
            desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderF.reveal("", (byte) 74, 70));
        }

        // Splits keyValue big-endian: byte n is the value shifted left by 8n with its top 8 bits
        // then taken, so 0x0102030405060708 gives bytes 01, 02, …, 08.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (keyValue >>> 56);
        for (int n = 1; n < 8; ++n) {
            keyBytes[n] = (byte) (keyValue << (n * Byte.SIZE) >>> 56);
        }

        SecretKey desKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
        // The IV is a fresh 8-byte array, matching the DES block size, and it is the same for
        // every entry.
        IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
        desCipher.init(Cipher.DECRYPT_MODE, desKey, ivSpec);
        // The cached entry is Base64-decoded, decrypted and read as UTF-8, then stored so the next
        // call for this index hits the cache.
        decryptedStrings[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        return decryptedStrings[index];
    }

    /**
     * Element type byte written ahead of the count; getType returns it, while typeId reports the
     * list's own type.
     */
    public final int elementType;
    /**
     * Always a private ArrayList copy, so add and set work even when the constructor receives an
     * immutable list.
     */
    public final List<NbtTag> tags;

    /**
     * Creates a new list.
     * @param elementType the type of the child tags
     * @param tags the child tags
     */
    public ListTag(int elementType, List<? extends NbtTag> tags) {
        this.elementType = elementType;
        // Copying is required because read passes Collections.emptyList(), which rejects add; it
        // also keeps later changes to the caller's list from reaching this tag.
        this.tags = new ArrayList<>(tags);
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public int size() {
        return tags.size();
    }

    /**
     * Appends without checking that the child matches elementType.
     */
    public void add(NbtTag data) {
        this.tags.add(data);
    }

    @Override
    public void set(int index, NbtTag value) {
        // Delegates to ArrayList.set, so an index outside 0..size()-1 throws
        // IndexOutOfBoundsException.
        this.tags.set(index, value);
    }

    @Override
    public NbtTag2 getChild(int index) {
        return tags.get(index);
    }

    public int getType() {
        return this.elementType;
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // Writes only the payload: writeByte keeps the low 8 bits of the element type, then the
        // count as a 4-byte int, then each child in list order.
        int type = getType();
        stream.writeByte(type);
        stream.writeInt(size());

        // Write all child tags
        for (NbtTag tag : tags) {
            tag.write(stream);
        }
    }

    /**
     * Consumes one list payload without building tags; an IOException is swallowed, leaving the
     * stream wherever reading stopped.
     */
    static void skip(DataInputStream stream) {
        try {
            byte type = stream.readByte();
            int size = stream.readInt();

            // Nothing to skip for element type 0
            if (type == 0)
                return;
            for (int i = 0; i < size; ++i)
                NbtTag.readPayload(type, stream);
        } catch (IOException ignored) {
        }
    }

    /**
     * Flattens list children into result under keys made from indent, a separator and the child
     * index, stopping once target is empty. When NamedTag.readTagInto returns true the loop does
     * not read that child again; otherwise readPayload consumes it so the stream stays aligned.
     * IOExceptions are swallowed and the partial map is returned.
     */
    static Map<String, NbtTag2> readNamedTags(DataInputStream stream, String indent, Map<String, NbtTag2> result, Set<String> target, Set<String> excluded) {
        try {
            byte type = stream.readByte();
            int size = stream.readInt();

            // A type-0 list that claims children returns result untouched without reading further;
            // a type-0 list with count zero falls through and the loop does nothing.
            if (type == 0 && size > 0)
                return result;
            for (int i = 0; i < size; ++i) {
                // For indent "root" and child 2 the key is "root", then the separator text, then
                // "2".
                String key = indent + separatorText(separatorIndex, separatorKey ^ separatorMask) + i;
                if (NamedTag.readTagInto(stream, result, target, excluded, type, key)) {
                    // Returning as soon as target is empty leaves the remaining children unread in
                    // the stream.
                    if (target.isEmpty())
                        return result;
                    continue;
                }
                NbtTag.readPayload(type, stream);
            }
        } catch (IOException ignored) {
        }

        return result;
    }

    /**
     * Never throws: it returns a ListTag, or a CaptchaMessage when the element type is 0 with a
     * nonzero count or when reading fails. A zero or negative count yields an empty list, because
     * the loop does not run.
     */
    public static NbtTag read(DataInputStream stream) {
        try {
            byte type = stream.readByte();
            int size = stream.readInt();

            if (type == 0 && size > 0) {
                return new CaptchaMessage(emptyTypeErrorText(emptyTypeErrorIndex, emptyTypeErrorKey ^ emptyTypeErrorMask));
            }
            ListTag listTag = new ListTag(type, Collections.emptyList());
            for (int i = 0; i < size; ++i) {
                listTag.add(NbtTag.readTag(type, stream));
            }
            return listTag;
        } catch (IOException e) {
            // The message is the stored read-error text followed by the IOException's own message.
            return new CaptchaMessage(readErrorText(readErrorIndex, readErrorKey ^ readErrorMask) + e.getMessage());
        }
    }

    @Override
    public void appendWith(StringBuilder out, String indent) {
        // Writes this tag's line at the current indent, then each child one level deeper; every
        // level appends the indent text once more.
        out.append(indent);
        appendTo(out);
        for (NbtTag2 tag : tags)
            tag.appendWith(out, indent + indentText(indentIndex, indentKey ^ indentMask));
    }

    @Override
    public ListTag getEmptyList() {
        return this;
    }

    @Override
    public int hashCode() {
        // Folds children in order as (hash*31) ^ childHash: child hashes 5 then 7 give 5, then 155
        // ^ 7 = 156. elementType is left out, matching equals.
        int hash = 0;
        for (NbtTag tag : tags) {
            hash = hash * 31 ^ tag.hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance is always equal.
        if (obj == this)
            return 128 - 124 != 0;
        if (!(obj instanceof ListTag))
            return 8 - 8 != 0;
        ListTag other = (ListTag) obj;
        // Only the children are compared, in order, so two empty lists with different element
        // types are equal.
        return tags.equals(other.tags);
    }

    @Override
    public boolean hasChildren() {
        // Reports true even when the list is empty.
        return true;
    }

    @Override
    public int typeId() {
        // 9 is the standard NBT id for a list tag.
        return 9;
    }

    @Override
    public String getTypeName() {
        // Unlike the other text helpers, the key is passed without an XOR mask.
        return typeNameText(typeNameIndex, typeNameKey);
    }

    public String describe() {
        return describeText(describeIndex, describeKey ^ describeMask);
    }

    @Override
    public String toString() {
        return toDisplayString();
    }

    @Override
    public Iterator<NbtTag> iterator() {
        return tags.iterator();
    }

    /**
     * Each text has an index into the string arrays and a key; most also have a mask, and the
     * helper receives key ^ mask before a mixes in its own constant.
     */
    private static int emptyTypeErrorIndex = 0;

    private static long emptyTypeErrorKey = Long.reverse(-4083748132622785656L);

    private static long emptyTypeErrorMask = Long.reverse(-1585267068834414592L);

    private static int readErrorIndex = 1;

    private static long readErrorKey = Long.reverse(-4083748132622785656L);

    private static long readErrorMask = Long.reverse(-1585267068834414592L);

    private static int separatorIndex = 2;

    private static long separatorKey = Long.reverse(-4083748132622785656L);

    private static long separatorMask = Long.reverse(-1585267068834414592L);

    private static int describeIndex = 3;

    private static long describeKey = Long.reverse(-4083748132622785656L);

    private static long describeMask = Long.reverse(-1585267068834414592L);

    private static int indentIndex = 4;

    private static long indentKey = Long.reverse(-4083748132622785656L);

    private static long indentMask = Long.reverse(-1585267068834414592L);

    private static int typeNameIndex = 5;

    /**
     * Used as is by getTypeName; this text has no mask field.
     */
    private static long typeNameKey = Long.reverse(3266126459245863816L);

    /**
     * Builds a DES cipher the same way as a, then fills encryptedStrings from external decoders.
     * stages is 1, so only case 0 runs. Any Throwable is rethrown unchecked through sneakyThrow,
     * which makes the static initializer fail.
     */
    private static void initStrings() {
        try {
            keySeed = 1280530015283956451L;
            long keyValue = keySeed ^ 0x603b26c9dd444141L;
            Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int n = 1; n < 8; ++n) {
                keyBytes[n] = (byte) (keyValue << (n * Byte.SIZE) >>> 56);
            }
            SecretKey desKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            desCipher.init(Cipher.DECRYPT_MODE, desKey, ivSpec);
            int stages = 1;
            for (int stage = 0; stage < stages; stage++) {
                switch (stage) {
                    case 0: {
                        encryptedStrings[0] = StringDecryptorE2.decode("", (byte) 32, 65);
                        encryptedStrings[1] = DescriptorDecoder.resolve("", (byte) 32, 68);
                        encryptedStrings[2] = CaptchaStringDecoder.decode("", (byte) 32, 65);
                        encryptedStrings[3] = StringDecryptorE2.reveal("", (byte) 32, 70);
                        encryptedStrings[4] = StringDecoderB.restore("", (byte) 32, 69);
                        encryptedStrings[5] = StringDecoderC5.decode("", (byte) 32, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecryptorE2.unpack("", (byte) 32, 66);
                        encryptedStrings[1] = StringDecoderF.unmask("", (byte) 32, 67);
                        encryptedStrings[2] = StringDecryptorF.reveal("", (byte) 32, 70);
                        encryptedStrings[3] = StringDecoder13.unpack("", (byte) 32, 66);
                        encryptedStrings[4] = StringDecoderF3.resolve("", (byte) 32, 68);
                        encryptedStrings[5] = StringDecoderB.restore("", (byte) 32, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderH.restore("", (byte) 32, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderE2.decode("", (byte) 32, 65);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Finds the single-byte-named static method with a descriptor decoded at runtime, adapts it to
     * the requested type with asType, and wraps it in a MutableCallSite. A failure becomes a
     * RuntimeException that names the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ListTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorTextDecoder.decode("", (byte) 116, 65),
                            ListTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderF.resolve("", (byte) 116, 68) + name
                    + StringDecoderC.decode("", (byte) 116, 65) + type.toString(), e);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable escape without being declared; the
     * RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 lazily on first use. A LinkageError is cached too, so every later call rethrows
     * that same error instead of linking again.
     */
    private static String indentText(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature, which textSiteType supplies
            // and Linkage.site checks against the call site's target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches the bootstrap MethodHandle in cell 1 for all text helpers; reflective failures are
     * turned into a matching LinkageError by failure and cached the same way.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ListTag.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's signature (Lookup, String, MethodType)Object, which findStatic requires.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches a's (int, long)String signature, so each linked call site takes an index and a key.
     */
    private static MethodType textSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy link-then-invoke pattern as indentText, using cell 2.
     */
    private static String separatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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
     * Same pattern, using cell 3.
     */
    private static String emptyTypeErrorText(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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
     * Same pattern, using cell 4.
     */
    private static String readErrorText(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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
     * Same pattern, using cell 5.
     */
    private static String typeNameText(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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
     * Same pattern, using cell 6.
     */
    private static String describeText(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    private static final class Linkage {
        /**
         * Seven slots: cell 1 holds the bootstrap handle and cells 0 and 2 to 6 hold one call site
         * per text helper.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first Linkage stored in a cell stay; a thread that loses
            // the race gets the winner's value, so all threads share one call site.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every access rather than returning null.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and checks that it produced a CallSite whose target type equals
         * arguments[2], the requested MethodType. Errors pass through unchanged; any other
         * Throwable is wrapped in BootstrapMethodError.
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
         * Requires a bootstrap with at least two parameters whose first is Lookup, then passes its
         * result through an identity handle typed by arguments[2].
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

        /**
         * A LinkageError cause is returned as is; otherwise the reflective exception maps to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and to
         * IncompatibleClassChangeError for any other type. The new error's cause is the original
         * cause, or the exception itself when it has none.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used to forward whatever the call-site target
         * throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        // Both arrays have six slots, one per text index 0 to 5, and must exist before initStrings
        // writes into encryptedStrings.
        decryptedStrings = new String[6];
        encryptedStrings = new String[6];
        initStrings();
    }
}
