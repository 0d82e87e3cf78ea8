/*
 * An NBT-style list tag that holds an ordered, mutable list of child packets together with the
 * element-type byte read from or written to a data stream. The static reader, the skipper and the
 * named reader all consume the same layout: one type byte, one int count, then that many payloads.
 * The named reader feeds elements into a caller's map under generated names and stops once every
 * wanted tag has been found. Labels, hints, separators and error messages come from an encrypted
 * string table, read through lazily linked call sites whose results are cached per slot in
 * Linkage.cells and per string in decodedStrings3.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderBeta;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.ResourceStrings;
import com.prisarel.antibot.StringCipherM;
import com.prisarel.antibot.StringCipherG;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.BlacklistTexts;
import com.prisarel.antibot.StringDecoderSeven;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringCipherE;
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

public class ListTag extends Packet implements Iterable<Packet> {

    private static int cacheCapacity;
    private static long keepFlagSeed;
    private static int namedStart;
    private static long errorSeed;
    private static int errorIndex;
    private static int skipStart;

    static {
        cacheCapacity = 0 | 0 >>> 216;
        keepFlagSeed = Long.reverse(9035440570650853521L);
        decodeSlots = (0 ^ 0);
        errorIndex = 1073741824 >>> 30 | 1073741824 << ~30 + 1;
        errorSeed = Long.reverse(9035440570650853521L);
        namedStart = (17 ^ 17);
        nameIndex = (4 >>> 65 | 4 << ~65 + 1) & ~0;
        nameSeedA = Long.reverse(1973796354933915793L);
        nameSeedB = Long.reverse(7349874591868649472L);
        skipStart = Integer.reverse(0);
        labelIndex = (-2147483647 >>> 191 | -2147483647 << ~191 + 1) & ~0;
        labelSeedA = Long.reverse(1973796354933915793L);
        labelSeedB = Long.reverse(7349874591868649472L);
        suffixIndex = Integer.reverse(536870912);
        suffixSeed = Long.reverse(9035440570650853521L);
        hintIndex = Integer.reverse(-1610612736);
        hintSeedA = Long.reverse(1973796354933915793L);
        hintSeedB = Long.reverse(7349874591868649472L);
        typeCode = (75497472 >>> 87 | 75497472 << ~87 + 1) & ~0;
        valueSetFlag = Integer.reverse(Integer.MIN_VALUE);
        identityResult = Integer.reverse(Integer.MIN_VALUE);
        unequalResult = 0 ^ 0;
        hashSeed = 0 | 0 >>> 133;
        hashMultiplier = (507904 >>> 142 | 507904 << ~142 + 1) & ~0;
        decodedCount = 96 >>> 100 | 96 << -100;
        encodedCount = Integer.reverse(1610612736);
        // decodedCount and encodedCount bound the string indexes that a(...) can read; an index at
        // or beyond either length throws ArrayIndexOutOfBoundsException on first decode.
        decodedStrings3 = new String[ListTag.decodedCount];
        encodedStrings4 = new String[ListTag.encodedCount];
        initDecodedStrings();
    }

    /**
     * Always a private ArrayList, so add and set work even when the constructor was given an
     * immutable list.
     */
    public final List<Packet> elements;
    /**
     * Holds the element-type byte; read stores the byte from the stream here and write3 writes it
     * back out first.
     */
    public final int loopStart;

    public ListTag(int loopStart, List<? extends Packet> elements) {
        super();
        this.loopStart = loopStart;
        // The copy isolates the list from the caller's collection; read relies on this when it
        // passes Collections.emptyList() and then calls add.
        this.elements = new ArrayList<>(elements);
    }

    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    /**
     * Only the elements are compared, not the element type, so two empty lists of different
     * element types compare equal; hashCode likewise ignores the type, which keeps the two methods
     * consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            // Result for the identical object comes from identityResult, set in the static block,
            // rather than from a literal.
            return identityResult != 0;
        } else if (!(o instanceof ListTag)) {
            return unequalResult != 0;
        }

        ListTag listTag = (ListTag) o;
        return elements.equals(listTag.elements);
    }

    private static int decodeSlots;

    public void add(Packet packet) {
        elements.add(packet);
    }

    @Override
    public int getType() {
        return typeCode;
    }

    @Override
    public String describe3() {
        // Decoded through its own call-site slot; the first call links and decrypts, later calls
        // return the cached string.
        return decodeD(hintIndex, hintSeedA ^ hintSeedB);
    }

    @Override
    public ListTag getEmptyList() {
        // Returns this list itself, not a new empty one.
        return this;
    }

    public int getElementType() {
        return loopStart;
    }

    public String getLabel() {
        return decodeE(labelIndex, labelSeedA ^ labelSeedB);
    }

    /**
     * Reads and discards one list from the stream so a caller can move past it without building
     * packets.
     */
    static void skipList(DataInputStream stream) {
        try {
            byte elementType = stream.readByte();
            int length = stream.readInt();

            // A type of zero ends the skip right after the header, whatever the count says, so no
            // payload bytes are consumed for it.
            if (elementType == 0) {
                return;
            }

            // A negative or zero length means the loop body never runs, leaving the stream right
            // after the header.
            for (int i = skipStart; i < length; ++i) {
                Packet.skipPayload(elementType, stream);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns a Packet rather than a ListTag because malformed input yields an NbtCaptcha2
     * carrying a message instead of a list.
     */
    public static Packet read(DataInputStream stream) {
        try {
            byte elementType = stream.readByte();
            int length = stream.readInt();

            // A zero type with a positive count is rejected, since there is no payload type to
            // read elements with; a zero type with count zero falls through and yields an empty
            // list.
            if (elementType == 0 && length > 0) {
                return new NbtCaptcha2(decodeA(cacheCapacity, keepFlagSeed));
            }

            // Starts from an empty list and appends each element as it is read, so elements keep
            // stream order; the element type byte is kept even when the list ends up empty.
            ListTag listTag = new ListTag(elementType, Collections.emptyList());
            for (int i = decodeSlots; i < length; ++i) {
                listTag.add(Packet.readPacket(elementType, stream));
            }

            return listTag;
        } catch (IOException e) {
            // The returned message is the decoded prefix followed by the exception's own message,
            // which may be null and then appears as the text null.
            return new NbtCaptcha2(decodeB(errorIndex, errorSeed) + e.getMessage());
        }
    }

    /**
     * Walks one list and hands each element to TagReader.readTagInto, which fills
     * _availableTagsMap; the same map instance is returned on every path, filled with whatever was
     * read before any stop or failure.
     */
    static Map<String, CaptchaTemplate> readNamed(DataInputStream stream, String prefix, Map<String, CaptchaTemplate> _availableTagsMap, Set<String> availableTags, Set<String> rejectedTags) {
        try {
            byte type = stream.readByte();
            int length = stream.readInt();

            // As in read, a zero type with a positive count is treated as unreadable; here the map
            // is returned unchanged and the list body is left unconsumed.
            if (type == 0 && length > 0) {
                return _availableTagsMap;
            }

            for (int i = namedStart; i < length; ++i) {
                // Each element gets a synthetic name: for prefix p and index 2 the name is p, then
                // the decoded separator, then the digit 2, so nested names stay unique per
                // position.
                String elementName = prefix + decodeF(nameIndex, nameSeedA ^ nameSeedB) + i;
                if (TagReader.readTagInto(stream, _availableTagsMap, availableTags, rejectedTags, type, elementName)) {
                    // Once availableTags is empty every wanted tag has been found, so the rest of
                    // the list is left unread and the method returns early.
                    if (availableTags.isEmpty()) {
                        return _availableTagsMap;
                    }
                } else {
                    // When readTagInto reports false this method skips the payload itself, so the
                    // stream stays aligned for the next element only if readTagInto left that
                    // payload unread.
                    Packet.skipPayload(type, stream);
                }
            }
        } catch (IOException e) {
            // A read failure ends the walk but still returns the partially filled map rather than
            // propagating the exception.
            return _availableTagsMap;
        }

        return _availableTagsMap;
    }

    @Override
    public void write3(DataOutputStream stream) throws IOException {
        stream.writeByte(getElementType());
        stream.writeInt(size());
        for (Packet packet : elements) {
            packet.write3(stream);
        }
    }

    @Override
    public void set(int index, Packet packet) {
        // Replaces in place; an index outside 0 to size minus one throws IndexOutOfBoundsException
        // from the backing ArrayList.
        elements.set(index, packet);
    }

    @Override
    public CaptchaTemplate get2(int index) {
        // Returns the element typed as CaptchaTemplate, which compiles because Packet is a
        // CaptchaTemplate subtype.
        return elements.get(index);
    }

    @Override
    public boolean isValueSet() {
        return valueSetFlag != 0;
    }

    @Override
    public Iterator<Packet> iterator() {
        return elements.iterator();
    }

    @Override
    public void appendTo(StringBuilder builder, String tabs) {
        builder.append(tabs);
        appendHeader(builder);
        for (CaptchaTemplate value : elements) {
            value.appendTo(builder, tabs + decodeC(suffixIndex, suffixSeed));
        }
    }

    /**
     * Order-sensitive hash: with seed s, multiplier m and element hashes h1 then h2, the result is
     * h2 ^ (m * (h1 ^ (m * s))), so reordering elements normally changes the hash.
     */
    @Override
    public int hashCode() {
        int hashCode = hashSeed;
        for (Packet el : elements) {
            hashCode = el.hashCode() ^ hashMultiplier * hashCode;
        }

        return hashCode;
    }

    @Override
    public String toString() {
        return buildString();
    }

    // Decrypts the string at the given index once and caches it; bound by name from the decode call sites.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key mixes the caller's seed with two fixed constants; the same index must
        // always be decoded with the same seed, because only the first result is cached and later
        // seeds are ignored.
        long key = (seed ^ 102L) ^ 0x25f7625d0634a346L;
        if (decodedStrings3[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is turned into an unchecked
                // exception with a decoded message.
                throw new RuntimeException(StringDecoder3.B("", (byte) 13, 66));
            }

            // Splits the 64-bit key into eight bytes, most significant first: byte i is the key
            // shifted left by 8*i bits and then right by 56.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes and the key comes from the
            // eight bytes above via DESKeySpec.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text; it is decoded, decrypted and read as UTF-8, then
            // stored so later calls for this index skip the cipher.
            decodedStrings3[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings4[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings3[index];
    }

    /**
     * Rethrows any Throwable without declaring it; the generic cast is erased at run time, and the
     * RuntimeException return type lets callers write throw for flow analysis.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static void initDecodedStrings() {
        try {
            // rejectedFlag is assigned here and then used as the base of the key for the cipher
            // set up below.
            rejectedFlag = -8574797324257450280L;
            long key = rejectedFlag ^ 0x25f7625d0634a346L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int stages = 1;
            int stage = 0;

            // Runs stage from zero upward until it reaches stages, filling encodedStrings4 slots
            // in the matching switch case.
            while (true) {
                if (stage >= stages) {
                    break;
                }

                switch (stage) {
                    case 0:
                        encodedStrings4[0] = StringDecoderC3.A("", (byte) 32, 65);
                        encodedStrings4[1] = XorStringDecoder.F("", (byte) 32, 70);
                        encodedStrings4[2] = StringDecoderE.B("", (byte) 32, 66);
                        encodedStrings4[3] = StringCipherM.F("", (byte) 32, 70);
                        encodedStrings4[4] = StringCipherE.D("", (byte) 32, 68);
                        encodedStrings4[5] = CaptchaStringDecoder.D("", (byte) 32, 68);
                        break;
                    case 1:
                        encodedStrings4[0] = StringDecoderI.B("", (byte) 32, 66);
                        encodedStrings4[1] = StringDecoderSeven.B("", (byte) 32, 66);
                        encodedStrings4[2] = StringDecoder2.C("", (byte) 32, 67);
                        encodedStrings4[3] = StringDecoderBeta.A("", (byte) 32, 65);
                        encodedStrings4[4] = BlacklistTexts.C("", (byte) 32, 67);
                        encodedStrings4[5] = StringDecoderC.A("", (byte) 32, 65);
                        break;
                    case 2:
                        encodedStrings4[0] = StringDecoderC3.A("", (byte) 32, 65);
                        break;
                    case 4:
                        encodedStrings4[0] = StringDecoderE2.B("", (byte) 32, 66);
                }

                stage++;
            }
        } catch (Throwable thrown) {
            // Any failure while building the table escapes the static initializer unchanged, so
            // the class fails to initialize.
            throw sneakyThrow(thrown);
        }
    }

    // Bootstrap for the decode call sites: binds each site to the static string decoder.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds a static method of this class by a name and descriptor built at run time, adapts
        // it to the requested type with asType, and wraps it in a MutableCallSite for the decodeA
        // to decodeF methods to invoke.
        try {
            return new MutableCallSite(lookup.findStatic(ListTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ResourceStrings.B("", (byte) 79, 66),
                            ListTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message embeds the requested name and method type, and the original exception is
            // kept as the cause.
            throw new RuntimeException(StringCipherG.C("", (byte) 79, 67) + name + StringDecoder3.D("", (byte) 79, 68)
                    + type.toString(), e);
        }
    }

    /**
     * Slot 0 holds the call site for this method; each of the six decode methods owns its own slot
     * from 0 and 2 to 6, while slot 1 holds the bootstrap handle.
     */
    private static String decodeA(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A linkage failure is stored in the slot too, so every later call rethrows the
                // same error instead of retrying.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) String; Linkage.site has
            // already checked this against decodeType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Checked exceptions from the decoder, such as cipher exceptions, pass through
            // undeclared.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up, once, the static method shaped like bootstrap and caches the handle or the failure
     * in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ListTag.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted to the matching LinkageError so it can be
                // cached and rethrown through get.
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

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as decodeA, using slot 2.
     */
    private static String decodeB(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern as decodeA, using slot 3.
     */
    private static String decodeC(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern as decodeA, using slot 4.
     */
    private static String decodeD(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern as decodeA, using slot 5.
     */
    private static String decodeE(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern as decodeA, using slot 6.
     */
    private static String decodeF(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily links the decode call sites and caches each result or linkage failure.
    private static final class Linkage {
        /**
         * Seven slots: 0 and 2 to 6 for decode call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry when threads race, and reading the slot
            // back makes every thread use that same winner.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Entries hold either a value or a cached error; an error entry throws on each access.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are the lookup, the name and the MethodType, in that order, matching
                // the bootstrap signature.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; a target of any other type is rejected
                // so invokeExact cannot fail later with a confusing mismatch.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly; otherwise the exception type picks the
            // error, falling back to IncompatibleClassChangeError.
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
            // The cause is set to the original cause when present, else to the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same undeclared rethrow as sneakyThrow, used by the decode methods for whatever their
         * call sites throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static long rejectedFlag;
    private static String[] decodedStrings3;
    private static int labelIndex;
    private static long labelSeedA;
    private static long labelSeedB;
    private static int suffixIndex;
    private static long suffixSeed;
    private static int hintIndex;
    private static long hintSeedA;
    private static long hintSeedB;
    private static int typeCode;
    private static int valueSetFlag;
    private static int encodedCount;
    private static int decodedCount;
    private static int hashSeed;
    private static int identityResult;
    private static int unequalResult;
    private static int hashMultiplier;
    private static String[] encodedStrings4;
    private static int nameIndex;
    private static long nameSeedA;
    private static long nameSeedB;
}
