/*
 * Holds a list of NBT tags: an element type id plus a mutable list of AbstractPacket children.
 * writeTo stores the list as a type byte, an int count and then each child in turn. The static
 * readers parse the same layout from a DataInputStream: readList builds a ListTag, skipList
 * discards one, and readNamedMap walks the elements to fill a map of named entries. Message,
 * title, description and indent texts are encrypted strings, decrypted on first use through a call
 * site that each text helper links once and then reuses. Static initialisation must size the
 * string arrays and load the encrypted table before any text helper runs.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringCipher;
import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecryptorB;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.ReflectionUtil;
import com.prisarel.antibot.CipherStringDecoderC;
import com.prisarel.antibot.StringDecoderI2;
import com.prisarel.antibot.StringDecoderK;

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

public class ListTag extends AbstractPacket implements Iterable<AbstractPacket> {

    /**
     * Type id shared by every element. It is written as the list header and passed to
     * AbstractPacket.readPacket and skipPayload when reading, so all children are expected to have
     * this one type.
     */
    public final int elementType;
    public final List<AbstractPacket> tags;

    public ListTag(int elementType, List<? extends AbstractPacket> tags) {
        this.elementType = elementType;
        // Copies the given list into a new ArrayList, so later changes to the caller's list do not
        // reach this tag, and add and set work even when an immutable list such as
        // Collections.emptyList() is passed in.
        this.tags = new ArrayList<>(tags);
    }

    /**
     * Returns the element type, not the list's own type id; writeTo uses this as the header byte.
     */
    public int getId() {
        return elementType;
    }

    @Override
    public int getType() {
        return listTypeId;
    }

    @Override
    public Tag fromIndex(int index) {
        return tags.get(index);
    }

    @Override
    public void writeTo(DataOutputStream stream) throws IOException {
        stream.writeByte(getId());
        stream.writeInt(size());
        for (AbstractPacket item : tags) {
            item.writeTo(stream);
        }
    }

    @Override
    public String toString() {
        return asString();
    }

    @Override
    public void appendNamed(StringBuilder buffer, String currentIndent) {
        buffer.append(currentIndent);
        appendTo(buffer);
        for (Tag child : tags) {
            child.appendNamed(buffer, currentIndent + childIndent(childIndentIndex, childIndentKey));
        }
    }

    @Override
    public void set(int index, AbstractPacket packet) {
        tags.set(index, packet);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return sameInstanceResult != 0;
        } else if (!(obj instanceof ListTag)) {
            // otherTypeResult is Integer.reverse(0), which is 0, so any object that is not a
            // ListTag, including null, compares unequal.
            return otherTypeResult != 0;
        } else {
            return tags.equals(((ListTag)obj).tags);
        }
    }

    @Override
    public int hashCode() {
        int result = hashSeed;

        for (AbstractPacket tag : tags) {
            result = hashMultiplier * result ^ tag.hashCode();
        }

        return result;
    }

    @Override
    public Iterator<AbstractPacket> iterator() {
        return tags.iterator();
    }

    /**
     * Consumes one list from the stream without building it. The header is read first; element
     * type 0 stops right after the header, whatever the count says. An IOException is swallowed,
     * which leaves the stream wherever the failure happened.
     */
    static void skipList(DataInputStream stream) {
        try {
            byte elementType = stream.readByte();
            int size = stream.readInt();
            if (elementType == 0) {
                return;
            }

            // skipStartIndex is 0, so this skips size elements; a zero or negative count skips
            // nothing.
            for (int index = skipStartIndex; index < size; ++index) {
                skipPayload(elementType, stream);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Parses one list in the writeTo layout. Instead of throwing, it returns an NbtCaptchaMessage
     * describing the problem. Type 0 with a zero or negative count still yields an empty ListTag.
     */
    public static AbstractPacket readList(DataInputStream stream) {
        try {
            byte elementType = stream.readByte();
            int size = stream.readInt();
            // An end-type element list is only accepted when empty. A positive count with type 0
            // is reported as a message, and its elements are left unread.
            if (elementType == 0 && size > 0) {
                return new NbtCaptchaMessage(emptyMessageText(emptyMessageIndex, emptyMessageKeyA ^ emptyMessageKeyB));
            }

            ListTag list = new ListTag(elementType, Collections.emptyList());
            // Each element is read with the list's element type. readStartIndex is 0, so exactly
            // size elements are consumed when the count is positive.
            for (int index = readStartIndex; index < size; ++index) {
                list.add(AbstractPacket.readPacket(elementType, stream));
            }
            return list;
        } catch (IOException e) {
            // The error text is followed by the exception's message. Elements already read are
            // discarded along with the partial list.
            return new NbtCaptchaMessage(errorMessageText(errorMessageIndex, errorMessageKey) + e.getMessage());
        }
    }

    /**
     * Walks a list inside a named-entry search, letting NamedTag.readEntry decide per element
     * whether it is wanted. Each element's path is prefix, the entryName separator and the
     * element's index. The same result map is returned in every case, including after an
     * IOException, holding whatever was collected so far.
     */
    static Map<String, Tag> readNamedMap(DataInputStream stream, String prefix, Map<String, Tag> result, Set<String> pendingNames, Set<String> otherNames) {
        try {
            byte elementType = stream.readByte();
            int size = stream.readInt();
            // Same rejection as readList: a type-0 header with a positive count returns the map
            // untouched, with no elements consumed.
            if (elementType == 0 && size > 0) {
                return result;
            }

            for (int index = namedStartIndex; index < size; ++index) {
                String separator = entryName(entryNameIndex & entryNameMask, entryNameKey);
                // When readEntry returns true, skipPayload is not called for that element, so
                // readEntry is relied on to have consumed its payload. Otherwise the payload is
                // skipped to keep the stream aligned for the next element.
                if (NamedTag.readEntry(stream, result, pendingNames, otherNames, elementType, prefix + separator + index)) {
                    // Once no pending names remain, the search stops early and the rest of this
                    // list stays unread in the stream.
                    if (pendingNames.isEmpty()) {
                        return result;
                    }
                    continue;
                }

                skipPayload(elementType, stream);
            }
            return result;
        } catch (IOException ignored) {
            // ignore
        }

        return result;
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public void add(AbstractPacket packet) {
        tags.add(packet);
    }

    @Override
    public boolean isEnd() {
        return isEndValue != 0;
    }

    @Override
    public ListTag getTagType() {
        return this;
    }

    @Override
    public String getTitle() {
        // The title is decrypted on first use through the titleText call site; later calls return
        // the cached string.
        return titleText(titleIndex, titleKey);
    }

    public String getDescription() {
        // The key passed is the XOR of two stored longs, combined here before the lookup.
        return descriptionText(descriptionIndex, descriptionKeyA ^ descriptionKeyB);
    }

    private static int otherTypeResult = Integer.reverse(0);

    private static int namedStartIndex = (0 >>> 141 | 0 << -141) & ~0;
    private static int entryNameMask = Integer.reverse(-1);
    private static int listTypeId = Integer.reverse(-1879048192);

    private static int titleIndex = 0x14000000 >>> 186 | 0x14000000 << -186;

    private static long emptyMessageKeyA = Long.reverse(8657496203634754989L);
    private static long childIndentKey = Long.reverse(-2727603654357858899L);

    private static int hashSeed = Integer.reverse(0);
    private static int skipStartIndex = Integer.reverse(0);
    private static int emptyMessageIndex = Integer.reverse(0);
    private static int descriptionIndex = Integer.reverse(-1073741824);
    private static int entryNameIndex = Integer.reverse(1073741824);
    /**
     * Cache of decrypted texts indexed like encryptedStrings. A null slot means that string has
     * not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int readStartIndex = (0 >>> 49 | 0 << -49) & ~0;
    private static int sameInstanceResult = 2048 >>> 75 | 2048 << ~75 + 1;
    private static int childIndentIndex = Integer.reverse(536870912);
    private static long entryNameKey = Long.reverse(-2727603654357858899L);
    private static int hashMultiplier = -134217728 >>> 123 | -134217728 << ~123 + 1;
    private static long descriptionKeyA = Long.reverse(8657496203634754989L);
    private static int decryptedCacheSize = 24 >>> 226 | 24 << -226;

    private static int isEndValue = Integer.reverse(Integer.MIN_VALUE);
    private static long titleKey = Long.reverse(-2727603654357858899L);
    private static long emptyMessageKeyB = Long.reverse(-6773413839565225984L);
    private static long descriptionKeyB = Long.reverse(-6773413839565225984L);
    private static int encryptedCount;

    private static int errorMessageIndex;
    private static long errorMessageKey;
    /**
     * Base64 ciphertexts filled by loadStrings during class initialisation. Step 0 writes slots 0
     * to 5, so the array must have at least six entries.
     */
    private static String[] encryptedStrings;
    private static long stringKeySeed;

    static {
        // Field initialisers above run in textual order before this block, so decryptedCacheSize
        // is already set when the arrays are allocated below.
        errorMessageIndex = Integer.reverse(Integer.MIN_VALUE);
        errorMessageKey = Long.reverse(-2727603654357858899L);
        encryptedCount = 48 >>> 3 | 48 << -3;

        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedCount];
        // Must run after both arrays exist. loadStrings writes into encryptedStrings, and any
        // failure propagates out of class initialisation.
        loadStrings();
    }

    // Bootstrap for the lazily linked string lookups; binds them to the decryption method found by name.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ListTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecryptorF.reveal("",
                    (byte) 56, 65), ListTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderD.unmask("",
                    (byte) 56, 66) + name + StringDecryptorB.unscramble("", (byte) 56, 70)
                    + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it; looked up by name from the bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Every key is XOR-ed with the same two constants before use, so the stored keys are never
        // used directly.
        long derivedKey = key ^ 0x45L ^ 0x99938cac53bf50aaL;
        // Decryption happens only on the first request for an index; afterwards the cached string
        // is returned without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderB.decode("",
                        (byte) 19, 67));
            }
            // Splits the 64-bit key into eight bytes, most significant first. Shifting left by j*8
            // and then unsigned-right by 56 isolates byte j; for 0x0102030405060708 this gives 01,
            // 02, ... 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (int) (derivedKey << j * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The Base64 text is decoded, decrypted, and the bytes
            // are read back as UTF-8.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Fills encryptedStrings with the ciphertext table, one slot per text that a(int, long) can
     * later decrypt. It sets up a cipher in the same way as a(int, long). Any Throwable is
     * rethrown unchecked, which fails class initialisation.
     */
    private static void loadStrings() {
        try {
            stringKeySeed = -5358562681888857058L;
            long key = stringKeySeed ^ 0x99938cac53bf50aaL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (int) (key << j * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = ReflectionUtil.decode("",
                                (byte) 53, 67);
                        encryptedStrings[1] = DescriptorDecoder.unscramble("",
                                (byte) 53, 70);
                        encryptedStrings[2] = StringDecryptorB.unmask("",
                                (byte) 53, 66);
                        encryptedStrings[3] = CipherStringDecoderC.unpack("",
                                (byte) 53, 68);
                        encryptedStrings[4] = StringDecoderK.unscramble("",
                                (byte) 53, 70);
                        encryptedStrings[5] = StringDecoderE.decrypt("",
                                (byte) 53, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderD2.unpack("",
                                (byte) 53, 68);
                        encryptedStrings[1] = StringDecoderI2.decode("",
                                (byte) 53, 67);
                        encryptedStrings[2] = StringCipher.decrypt("",
                                (byte) 53, 69);
                        encryptedStrings[3] = StringDecoderI2.unscramble("",
                                (byte) 53, 70);
                        encryptedStrings[4] = ReflectionUtil.decode("",
                                (byte) 53, 67);
                        encryptedStrings[5] = StringDecoderF.decrypt("",
                                (byte) 53, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderG.decode("",
                                (byte) 53, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderI.unmask("",
                                (byte) 53, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets checked exceptions leave a method that does not declare them.
     * The RuntimeException return type lets callers write throw sneakyThrow(...) so the compiler
     * sees the branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Resolves cell 0 on first use by running the bootstrap with a lookup, a name and the (int,
     * long) to String site type. The result, or the LinkageError raised while linking, is stored
     * so later calls skip linking. A stored error is rethrown on every call.
     */
    private static String childIndent(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact call type. The int and long arguments and the String
            // cast match siteType, which the site itself checked against the target's type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap method handle that every text helper shares. A reflective lookup
     * failure is turned into a matching LinkageError by failure and cached like any other linkage
     * error.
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

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy linking as childIndent, using cell 2. The result is the separator readNamedMap
     * puts between a prefix and an element index.
     */
    private static String entryName(int index, long key) {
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
     * Same lazy linking as childIndent, using cell 3. The result is the text readList puts in its
     * message for a non-empty end-type list.
     */
    private static String emptyMessageText(int index, long key) {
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
     * Same lazy linking as childIndent, using cell 4. The result is the prefix readList puts
     * before an IOException's message.
     */
    private static String errorMessageText(int index, long key) {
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
     * Same lazy linking as childIndent, using cell 5; the result backs getDescription.
     */
    private static String descriptionText(int index, long key) {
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
     * Same lazy linking as childIndent, using cell 6; the result backs getTitle.
     */
    private static String titleText(int index, long key) {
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

    // Caches resolved call sites or the linkage error raised while resolving them.
    private static final class Linkage {
        /**
         * Seven slots: cell 1 holds the bootstrap handle, and cells 0 and 2 to 6 hold one call
         * site each for the text helpers.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first result stored in a slot win. A thread that lost
            // the race returns the value already stored, so all callers share one site or one
            // error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed link is remembered as its error and rethrown on each use, not retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and requires a CallSite whose target
         * type equals the requested type, arguments[2]. Errors pass through unchanged; any other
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
         * Requires a bootstrap whose first parameter is a Lookup and which has at least two
         * parameters. It then passes the bootstrap's result through an identity handle of the
         * class in arguments[2], which converts the value to that class.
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
         * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
         * as it is. Otherwise, for example, NoSuchMethodException becomes NoSuchMethodError and
         * IllegalAccessException becomes IllegalAccessError, while other types become
         * IncompatibleClassChangeError, with the original cause attached.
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
         * Same unchecked rethrow as sneakyThrow, so failures from invokeExact keep their original
         * type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
