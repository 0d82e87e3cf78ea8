/*
 * Holds a list of tags that share one element type and moves it to and from a binary stream laid
 * out as a type byte, an int count and then the elements. The static readers (readList, skipList,
 * findInList) work straight on a DataInputStream: they build a list, skip past one, or hand each
 * element to NamedTag with an indexed path. Instances keep the type and a private copy of the
 * elements, and support printing, equality, hashing and writing back in the same layout. Text such
 * as error messages, the name, the header and the indent comes from encrypted literals. These are
 * decoded on first use through lazily linked call sites into method a and cached in static arrays.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.MessageTextV;
import com.prisarel.antibot.LiteralDecoderFive;
import com.prisarel.antibot.LiteralDecoderOne;
import com.prisarel.antibot.ChannelDecoder;
import com.prisarel.antibot.MessageTextK;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.LabelDecoder;
import com.prisarel.antibot.MessageTextX;
import com.prisarel.antibot.CipherDecoder;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.MessageTextD;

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
 * List tag whose elements are Tag instances; iteration, get and set all work on the single
 * elements list.
 */
public class NbtList extends Tag implements Iterable<Tag> {

    private static int hashSeed;
    private static int equalsSelfResult;
    private static int indentIndex;
    private static int tagId;
    private static long indentKeyB;
    private static int childPathIndex;
    private static int findLoopStart;
    private static int readErrorIndex;
    private static int readLoopStart;
    private static long indentKeyA;
    private static long literalKey;
    private static int equalsIdentityResult;
    private static int complexFlag;
    private static long nameKey;
    private static int skipLoopStart;
    private static int encodedLiteralCount;
    private static long readErrorKey;
    /**
     * Plain-text results of method a, by literal index; a null slot means that literal has not
     * been decoded yet.
     */
    private static String[] decodedLiteralCache;
    private static int headerIndex;
    private static long invalidListKeyA;
    private static int nameIndex;
    private static int invalidListIndex = (0 >>> 132 | 0 << -132) & ~0;
    private static long headerKey;
    private static int hashMultiplier;
    private static long invalidListKeyB;
    private static long childPathKeyA;
    /**
     * Base64 ciphertexts filled by loadLiterals; method a decrypts the slot with the same index.
     */
    private static String[] encodedLiterals;
    private static int readErrorMask;
    private static long childPathKeyB;
    private static int decodedLiteralCount;

    static {
        invalidListKeyA = Long.reverse(-6097536101631735852L);
        invalidListKeyB = Long.reverse(-5332261958806667264L);
        readLoopStart = Integer.reverse(0);
        readErrorIndex = 32768 >>> 15 | 32768 << ~15 + 1;
        readErrorMask = -1 >>> 140 | -1 << -140;
        readErrorKey = Long.reverse(2117029618692048852L);
        findLoopStart = (0 >>> 8 | 0 << -8) & ~0;
        childPathIndex = Integer.reverse(1073741824);
        childPathKeyA = Long.reverse(-6097536101631735852L);
        childPathKeyB = Long.reverse(-5332261958806667264L);
        skipLoopStart = Integer.reverse(0);
        nameIndex = Integer.reverse(-1073741824);
        nameKey = Long.reverse(2117029618692048852L);
        indentIndex = Integer.reverse(536870912);
        indentKeyA = Long.reverse(-6097536101631735852L);
        indentKeyB = Long.reverse(-5332261958806667264L);
        headerIndex = (41943040 >>> 23 | 41943040 << -23) & ~0;
        headerKey = Long.reverse(2117029618692048852L);
        tagId = Integer.reverse(-1879048192);
        complexFlag = Integer.reverse(Integer.MIN_VALUE);
        equalsSelfResult = Integer.reverse(Integer.MIN_VALUE);
        equalsIdentityResult = Integer.reverse(0);
        hashSeed = Integer.reverse(0);
        hashMultiplier = 7936 >>> 200 | 7936 << ~200 + 1;
        decodedLiteralCount = (96 >>> 68 | 96 << ~68 + 1) & ~0;
        encodedLiteralCount = Integer.reverse(1610612736);
        // Both arrays are sized from the counts set just above, and loadLiterals must run after
        // them because it writes into encodedLiterals.
        decodedLiteralCache = new String[decodedLiteralCount];
        encodedLiterals = new String[encodedLiteralCount];
        loadLiterals();
    }

    /**
     * Reads the element type byte and the int count, then that many element payloads through
     * Tag.readTag. A read failure does not throw: it returns an EncryptedText holding a message.
     * For example, type 0 with length 3 gives the invalid-list message, while type 0 with length 0
     * gives an empty list.
     */
    public static Tag readList(DataInputStream input) {
        try {
            byte type = input.readByte();
            int length = input.readInt();
            if (type == 0 && length > 0) {
                return new EncryptedText(site$0(invalidListIndex, invalidListKeyA ^ invalidListKeyB));
            }
            // The list starts empty and elements are appended one by one, so its size equals the
            // number of payloads actually read.
            NbtList tagList = new NbtList(type, Collections.emptyList());
            for (int i = readLoopStart; i < length; i++) {
                tagList.add(Tag.readTag(type, input));
            }

            return tagList;
        } catch (IOException e) {
            // The IOException message is appended to the decoded prefix; any elements read before
            // the failure are dropped.
            return new EncryptedText(site$1(readErrorIndex & readErrorMask, readErrorKey) + e.getMessage());
        }
    }

    /**
     * Moves the stream past a list without keeping it. A type 0 list returns at once whatever its
     * count, which differs from readList, where type 0 with a positive count is an error. An
     * IOException is swallowed and leaves the stream part-way through the list.
     */
    static void skipList(DataInputStream input) {
        try {
            byte type = input.readByte();
            int length = input.readInt();
            if (type == 0) {
                return;
            }

            for (int i = skipLoopStart; i < length; i++) {
                Tag.skipPayload(type, input);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Walks a list while looking for requested paths and stores hits in found, which is also the
     * return value. Each element gets the path parent + separator + index; for example, path
     * "root" and index 2 give "root", the separator literal, then "2". Unrequested elements are
     * skipped so the stream stays aligned with the next element.
     */
    static Map<String, CaptchaEntry> findInList(DataInputStream input,
                                                String path,
                                                Map<String, CaptchaEntry> found,
                                                Set<String> toFind,
                                                Set<String> prefixes) {
        try {
            byte type = input.readByte();
            int length = input.readInt();
            // Same rejection as readList: a type 0 list with elements is not walked, and the map
            // comes back unchanged.
            if (type == 0 && length > 0) {
                return found;
            }

            for (int i = findLoopStart; i < length; i++) {
                String childPath = path + site$2(childPathIndex, childPathKeyA ^ childPathKeyB) + i;
                // readIfRequested reports whether it consumed this element; when it did not, the
                // payload must still be skipped here or the next read would start inside it.
                if (!NamedTag.readIfRequested(input, found, toFind, prefixes, type, childPath)) {
                    Tag.skipPayload(type, input);
                } else if (toFind.isEmpty()) {
                    // Returns as soon as every requested path is found; the remaining elements are
                    // not consumed, so the stream is left inside the list.
                    return found;
                }
            }
        } catch (IOException ignored) {
        }

        return found;
    }

    /**
     * Element type byte of the list; writeTo writes it first and getType returns it.
     */
    public final int allowedFlags;
    public final List<Tag> elements;

    /**
     * Copies the given elements into a new ArrayList, so later add and set calls do not change the
     * caller's list, and the caller's list does not change this one.
     */
    public NbtList(int allowedFlags, List<? extends Tag> elements) {
        this.allowedFlags = allowedFlags;
        this.elements = new ArrayList<>(elements);
    }

    public void add(Tag entry) {
        elements.add(entry);
    }

    @Override
    public void appendSection(StringBuilder builder, String indent) {
        // Writes the indent and header line first, then each element one indent level deeper, so
        // nested lists indent again for each level.
        builder.append(indent);
        appendHeader(builder);
        for (CaptchaEntry entry : elements) {
            entry.appendSection(builder, indent + (site$4(indentIndex, indentKeyA ^ indentKeyB)));
        }
    }

    @Override
    public int getId() {
        // The tag id comes from a static value set in the static initializer, not from the element
        // type.
        return tagId;
    }

    public int getType() {
        return allowedFlags;
    }

    @Override
    public boolean isComplex() {
        return complexFlag != 0;
    }

    public String getName() {
        // The name and the header text below are decoded literals fetched through their own call
        // sites.
        return site$3(nameIndex, nameKey);
    }

    @Override
    public String describeHeader() {
        return site$5(headerIndex, headerKey);
    }

    @Override
    public CaptchaEntry get(int index) {
        return elements.get(index);
    }

    @Override
    public void set(int index, Tag tag) {
        elements.set(index, tag);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            // The results for an identical reference and for an object that is not an NbtList both
            // come from static flags set in the static initializer.
            return equalsSelfResult != 0;
        }

        if (!(object instanceof NbtList)) {
            return equalsIdentityResult != 0;
        }

        NbtList tagList = (NbtList) object;
        // Only the elements are compared, in order; allowedFlags plays no part, so two lists with
        // different types but equal elements are equal.
        return elements.equals(tagList.elements);
    }

    @Override
    public int hashCode() {
        // Order-sensitive fold over the element hashes: two elements with hashes h1 and h2 give
        // ((seed * m) ^ h1) * m ^ h2, where seed and m are the static seed and multiplier. It
        // depends only on the elements, like equals.
        int hash = hashSeed;
        for (Tag t : elements) {
            hash = hash * hashMultiplier ^ t.hashCode();
        }

        return hash;
    }

    @Override
    public Iterator<Tag> iterator() {
        return elements.iterator();
    }

    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    @Override
    public NbtList asTagList() {
        return this;
    }

    @Override
    public void writeTo(DataOutputStream output) throws IOException {
        // Writes the same type-byte, int-count, elements layout that readList reads back.
        output.writeByte(getType());
        output.writeInt(size());
        for (Tag t : elements) {
            t.writeTo(output);
        }
    }

    @Override
    public String toString() {
        return asString();
    }

    // Decrypts and caches the literal at the given index; the bootstrap method finds it by its name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the call-site key with two constants to form the 64-bit DES key material.
        long keyBits = key ^ 0x6dL ^ 0x196540a30d6ae45bL;
        // Decrypts each index only once, on first request. Two threads doing that first request
        // together may both decrypt before one of them stores the result.
        if (decodedLiteralCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageTextX.decode("", (byte) 80, 67));
            }

            // Splits keyBits into 8 big-endian bytes: shifting left by i*8 and then right by 56
            // isolates byte i. For example, 0x0102030405060708 gives the bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE; an 8-byte IV is passed alongside the key made from
            // those bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8, and the result is
            // cached under the same index.
            decodedLiteralCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedLiterals[index])), StandardCharsets.UTF_8);
        }

        return decodedLiteralCache[index];
    }

    /**
     * Resolves the decrypting method by name and descriptor, then adapts it with asType to the
     * type each call site asks for. Any lookup failure becomes a RuntimeException whose message
     * includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(NbtList.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherDecoder.restore("", (byte) 57, 70),
                            NbtList.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageTextX.restore("", (byte) 57, 70) + name
                    + MessageTextD.reveal("", (byte) 57, 69)
                    + type.toString(), e);
        }
    }

    private static void loadLiterals() {
        try {
            // Builds the same kind of DES key as method a, here from this fixed key, before the
            // encoded literals are stored.
            literalKey = 3162503867863434965L;
            long decryptionKey = literalKey ^ 0x196540a30d6ae45bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (decryptionKey << i * 8 >>> 56);
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only stage 0 runs; the cipher set up above is not used further here.
            int stageCount = 1;
            for (int stage = 0; stage < stageCount; stage++) {
                switch (stage) {
                    case 0:
                        encodedLiterals[0] = LiteralDecoderFive.restore("", (byte) 92, 70);
                        encodedLiterals[1] = StringDecoderA.decipher("", (byte) 92, 68);
                        encodedLiterals[2] = LabelDecoder.decipher("", (byte) 92, 68);
                        encodedLiterals[3] = MessageTextV.decipher("", (byte) 92, 68);
                        encodedLiterals[4] = StringDecoderJ.decode("", (byte) 92, 67);
                        encodedLiterals[5] = StringDecoderJ.decipher("", (byte) 92, 68);
                        break;
                    case 1:
                        encodedLiterals[0] = ErrorMessages.unmask("", (byte) 92, 65);
                        encodedLiterals[1] = LabelDecoder.decode("", (byte) 92, 67);
                        encodedLiterals[2] = CipherDecoder.restore("", (byte) 92, 70);
                        encodedLiterals[3] = LiteralDecoderOne.restore("", (byte) 92, 70);
                        encodedLiterals[4] = MessageTextV.reveal("", (byte) 92, 69);
                        encodedLiterals[5] = StringDecoderA.decode("", (byte) 92, 67);
                        break;
                    case 2:
                        encodedLiterals[0] = ChannelDecoder.unscramble("", (byte) 92, 66);
                        break;
                    case 4:
                        encodedLiterals[0] = MessageTextK.restore("", (byte) 92, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Passes any failure on unchanged, checked exceptions included, so class
            // initialization fails with the original throwable.
            throw rethrow$(thrown);
        }
    }

    /**
     * Throws the argument as an unchecked type through the generic cast. The RuntimeException
     * return type only lets callers write throw rethrow$(...), because the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each site$N links its call site once and keeps it in its own Linkage$ cell: cell 0 here,
     * cells 2 to 6 for site$1 to site$5, and cell 1 for the bootstrap handle. Later calls reuse
     * the cell and call the target with exact (int, long) to String types.
     */
    private static String site$0(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                // A failed link is cached as well, so every later call throws that same
                // LinkageError instead of trying again.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Looks up the static bootstrap method with the signature from type$0 and caches the handle,
     * or the error, in cell 1. Reflective failures are first turned into the matching
     * LinkageError.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(NbtList.class, "", type$0()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Parameter list (Lookup, String, MethodType) returning Object, the shape of the bootstrap
     * method.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shape of every literal call site: it takes an int index and a long key and returns a String.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String site$1(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$2(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$3(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$4(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$5(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Caches one linked value or one linking error per slot, shared by all threads through an
     * atomic array of seven cells.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first result stored, so racing threads all end up with the
            // same Linkage$, and the winner is what each caller gets back.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap handle with the lookup, name and type as arguments. It requires the
         * result to be a CallSite whose target type equals arguments[2], the requested MethodType.
         * Errors pass through unchanged, and any other throwable becomes a BootstrapMethodError.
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
         * Requires a bootstrap handle whose first parameter is a Lookup and which takes at least
         * two parameters. Its result goes through an identity handle of the class in arguments[2],
         * which casts it to that class.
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
         * Maps a reflective exception to the matching LinkageError, or returns the LinkageError it
         * wraps as its cause. IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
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
            // The cause is the wrapped exception's own cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow$, used by the call sites so that exceptions thrown by
         * the decrypting target reach the caller unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
