/*
 * Holds an ordered list of named child nodes that it reads from and writes to data streams, where
 * a zero byte ends each compound. Equality and hashing ignore entry order, and appendTo prints the
 * tree with growing indentation. Several strings, such as the path separator, the print format,
 * the indent step and the lookup fallback text, are not literals. Each comes from a small static
 * helper that resolves a call site once through a bootstrap method, caches it in a CallSiteLinkage
 * slot, and then invokes it with an int and a long set in the static initializer. A separate path
 * decrypts Base64 strings with an eight-byte DES key and caches the results. The static
 * initializer must finish before any of these helpers or tag methods can give meaningful values.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.DescriptorDecryptor;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.CipherErrorDecoder;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.ChatStringsB;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoder42;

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
import javax.crypto.IllegalBlockSizeException;

/**
 * Its only instance state is the entries list. Everything else is static and shared by all
 * instances, set once during class initialization.
 */
public class CompoundTag extends NbtTag implements Iterable<CaptchaTextNode> {

    /**
     * The long fields fall into three groups of equal value, because each group is Long.reverse of
     * the same constant. keyLongA, keyLongB, indentLongA and prefixLong are equal, and so are
     * hashKeyLong, typeLongA and nameLongD, and hashKeyLongB, nameLongC and nameLongB.
     */
    private static long keyLongA;

    private static long keySeed;

    private static long nameLongD;

    private static long typeLongA;

    private static long prefixLong;

    private static long nameLongB;

    private static long nameLongC;

    private static long indentLongA;

    private static long keyLongB;

    private static long hashKeyLongB;

    private static long hashKeyLong;

    /**
     * The int fields are either the first argument passed to a string helper or are tested against
     * zero to choose a boolean result. Their values come only from the static initializer.
     */
    private static int formatKeyInt;

    private static int formatIndexA;

    private static int keyIndexB;

    private static int formatArgCount;

    private static int indentIntB;

    private static int stringCount;

    private static int nameIntB;

    private static int compoundFlag;

    private static int typeId;

    private static int encryptedCount;

    private static int emptyMarker;

    private static int nameIntA;

    private static int prefixIntA;

    private static int entryEqualsResult;

    private static int hashSeed;

    private static int ordinal;

    private static int equalsMismatchResult;

    private static int foreignEqualsResult;

    private static int hashKeyInt;

    /**
     * Base64 ciphertext, one slot per string id, filled by initStrings and read by a(int, long).
     */
    private static String[] encryptedStrings;

    private static int selfEqualsResult;

    /**
     * Cache indexed like encryptedStrings. A null slot means that id has not been decrypted yet.
     */
    private static String[] decryptedStrings;

    private static int defaultEqualsResult;

    private static int endTag;

    /**
     * Builds a MethodType from a decoded descriptor and finds a static method of this class with
     * that type. It wraps the handle in a MutableCallSite whose target is adapted by asType to the
     * type the caller asked for. Any failure becomes a RuntimeException whose message carries the
     * requested name and type.
     */
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String invokedName,
            java.lang.invoke.MethodType invokedType) {
        try {
            MethodType methodType = MethodType.fromMethodDescriptorString(
                    StringDecoder06.decode("",
                            (byte) 0x38, 0x41),
                    CompoundTag.class.getClassLoader());
            return new MutableCallSite(
                    lookup.findStatic(CompoundTag.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                            methodType)
                            .asType(invokedType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderD.decrypt("",
                    (byte) 0x38, 0x42) + invokedName
                    + StringDecoder06.unscramble("", (byte) 0x38, 0x43)
                    + invokedType.toString(), e);
        }
    }

    /**
     * Keeps insertion order and allows duplicate keys, because neither add nor put checks existing
     * entries.
     */
    final List<CaptchaTextNode> entries;

    // Looked up by name from the bootstrap method.
    private static String a(int stringId, long nameId)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // Each nameId XORs into the same base constant, so different ids give different keys. The
        // extra 0x75 makes this key differ from the one built in initStrings even for the same
        // seed.
        long key = 0x7b7852cad2eaf95fL ^ 0x75L ^ nameId;
        // Decryption runs only on the first request for an id, and later calls return the cached
        // string. stringId must lie in 0..6, because both arrays are sized to 7.
        if (decryptedStrings[stringId] == null) {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory factory;
            try {
                cipher = javax.crypto.Cipher
                        .getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = javax.crypto.SecretKeyFactory
                        .getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder42.reveal("",
                        (byte) 38, 70));
            }
            // Splits the key into big-endian bytes. For i = 1, shifting left by 8 drops the top
            // byte, so >>> 56 yields the second-highest byte, and so on up to i = 7 for the lowest
            // byte.
            byte[] k = new byte[8];
            k[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i)
                k[i] = (byte) (key << i * 8 >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, so the result depends
            // only on the key and the ciphertext.
            cipher.init(2,
                    factory.generateSecret(new javax.crypto.spec.DESKeySpec(k)),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
            CompoundTag.decryptedStrings[stringId] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringId])),
                    StandardCharsets.UTF_8);
        }
        return CompoundTag.decryptedStrings[stringId];
    }

    /**
     * Fills the ciphertext slots that a(int, long) later decrypts. Any throwable, checked or not,
     * is passed on unchanged through rethrow.
     */
    private static void initStrings() {
        try {
            keySeed = 6671303300561026012L;
            long key = 0x7b7852cad2eaf95fL ^ keySeed;
            javax.crypto.Cipher cipher = javax.crypto.Cipher
                    .getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory
                    .getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] k = new byte[8];
            k[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i)
                k[i] = (byte) (key << i * 8 >>> 56);
            cipher.init(2, factory.generateSecret(new javax.crypto.spec.DESKeySpec(k)),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // The loop body runs once, with i equal to 0, so case 0 supplies all seven slots.
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderA.decode("",
                                (byte) 124, 65);
                        encryptedStrings[1] = ChatStringsB.deobfuscate("",
                                (byte) 124, 68);
                        encryptedStrings[2] = DescriptorDecryptor.decode("",
                                (byte) 124, 65);
                        encryptedStrings[3] = StringDecoder.unscramble("",
                                (byte) 124, 67);
                        encryptedStrings[4] = StringDecoderG.deobfuscate("",
                                (byte) 124, 68);
                        encryptedStrings[5] = CipherErrorDecoder.decrypt("",
                                (byte) 124, 66);
                        encryptedStrings[6] = DescriptorDecoder.decrypt("",
                                (byte) 124, 66);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderA3.deobfuscate("",
                                (byte) 124, 68);
                        encryptedStrings[1] = StringDecoderC2.unmask("",
                                (byte) 124, 69);
                        encryptedStrings[2] = StringDecoderJ.decode("",
                                (byte) 124, 65);
                        encryptedStrings[3] = StringDecoder42.decode("",
                                (byte) 124, 65);
                        encryptedStrings[4] = StringDecoderB3.decrypt("",
                                (byte) 124, 66);
                        encryptedStrings[5] = StringDecoderB.unscramble("",
                                (byte) 124, 67);
                        encryptedStrings[6] = StringDecoderB3.decode("",
                                (byte) 124, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = ByteStringDecoder.unmask("",
                                (byte) 124, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ChatStringsB.deobfuscate("",
                                (byte) 124, 68);
                        break;
                    }
                }
            }
        } catch (Throwable invokedType) {
            // Because rethrow hides checked exceptions, a failure here ends class initialization.
            // The JVM wraps a non-Error throwable in ExceptionInInitializerError, so later uses of
            // the class fail.
            throw rethrow(invokedType);
        }
    }

    static {
        // Java uses only the low five bits of an int shift distance. Zero shifted either way stays
        // zero, so endTag and emptyMarker are both 0.
        endTag = (0x0 >>> 20 | 0x0 << ~20 + 1) & 0xFFFFFFFF;
        emptyMarker = (0x0 >>> 121 | 0x0 << ~121 + 1) & 0xFFFFFFFF;
        keyLongA = Long.reverse(-7647908907316369094L);
        formatKeyInt = Integer.reverse(Integer.MIN_VALUE);

        keyLongB = Long.reverse(-7647908907316369094L);
        // Integer.reverse moves bit 30 to bit 1, giving 2. formatKeyInt above is 1, because bit 31
        // moves to bit 0.
        formatArgCount = Integer.reverse(0x40000000);
        formatIndexA = 0x0 >>> 65 | 0x0 << ~65 + 1;
        // 83 & 31 is 19, and 0x80000 is 2^19, so the right shift gives 1. The left shift by -83 &
        // 31 = 13 reaches 2^32 and overflows to 0, so keyIndexB is 1.
        keyIndexB = (0x80000 >>> 83 | 0x80000 << -83) & 0xFFFFFFFF;
        indentIntB = Integer.reverse(0x40000000);
        indentLongA = Long.reverse(-7647908907316369094L);

        // 37 & 31 is 5, so 0x60 >>> 5 is 3, and 0x60 << 27 overflows to 0. prefixIntA is therefore
        // 3. ordinal is -1, so prefixIntA & ordinal stays 3 in getPrefix.
        prefixIntA = (0x60 >>> 37 | 0x60 << ~37 + 1) & 0xFFFFFFFF;
        ordinal = Integer.reverse(-1);
        prefixLong = Long.reverse(-7647908907316369094L);
        // Bit 29 reverses to bit 2, so hashKeyInt is 4.
        hashKeyInt = Integer.reverse(0x20000000);
        hashKeyLong = Long.reverse(4313651702979668282L);
        hashKeyLongB = Long.reverse(-5908722711110090752L);
        // 233 & 31 is 9, so 0x1400 >>> 9 is 10, and the left shift by 23 overflows to 0. typeId is
        // 10, the value getId returns.
        typeId = (0x1400 >>> 233 | 0x1400 << ~233 + 1) & 0xFFFFFFFF;
        // 207 & 31 is 15, and 0x8000 >>> 15 is 1, while the left shift by 17 overflows to 0.
        // compoundFlag is 1, so isLocked returns true.
        compoundFlag = 0x8000 >>> 207 | 0x8000 << -207;

        // -1610612736 is 0xA0000000, with bits 31 and 29 set. Reversed, those become bits 0 and 2,
        // so nameIntB is 5.
        nameIntB = Integer.reverse(-1610612736);
        typeLongA = Long.reverse(4313651702979668282L);
        nameLongC = Long.reverse(-5908722711110090752L);

        // 137 & 31 is 9, and 0xc00 >>> 9 is 6, while the left shift by 23 overflows to 0. nameIntA
        // is 6.
        nameIntA = 0xc00 >>> 137 | 0xc00 << -137;
        nameLongD = Long.reverse(4313651702979668282L);

        nameLongB = Long.reverse(-5908722711110090752L);
        // These fix the outcomes of equals: selfEqualsResult is 1, foreignEqualsResult,
        // equalsMismatchResult and entryEqualsResult are 0. For defaultEqualsResult, 210 & 31 is
        // 18, so 0x40000 >>> 18 gives 1.
        selfEqualsResult = Integer.reverse(Integer.MIN_VALUE);
        foreignEqualsResult = 0x0 >>> 245 | 0x0 << -245;
        equalsMismatchResult = Integer.reverse(0x0);
        entryEqualsResult = 0x0 >>> 231 | 0x0 << -231;
        defaultEqualsResult = (0x40000 >>> 210 | 0x40000 << ~210 + 1) & 0xFFFFFFFF;
        // Zero, so XOR-ing entry hashes starts from nothing, and an empty compound hashes to 0.
        hashSeed = 0x0 >>> 182 | 0x0 << -182;
        // Both counts evaluate to 7.
        stringCount = 0x1 | 7;
        encryptedCount = 0x7 | 0;
        // Both arrays must exist before initStrings runs, because it writes into encryptedStrings
        // and a(int, long) reads both. Calling initStrings first would throw a
        // NullPointerException.
        decryptedStrings = new String[stringCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    /**
     * Reads entries until a zero tag id and records them in the caller's map, which it also
     * returns. Each entry's path is rootPath, the separator text and the key's path. An
     * IOException, including end of stream, silently ends the scan, and the partly filled map is
     * returned.
     */
    static Map<String, NbtTag2> collectTags(
            DataInputStream inputStream, String rootPath, Map<String, NbtTag2> out,
            Set<String> previouslyNormalized, Set<String> pathsToNormalize) {
        try {
            while (true) {
                byte tagId = inputStream.readByte();
                if (tagId == 0) {
                    break;
                }
                NbtTag key = CaptchaTextAnswer.readFrom(inputStream);
                String path = rootPath + separatorText(emptyMarker, keyLongA)
                        + key.getPath();
                // When readEntry declines an entry, its payload is skipped so the stream stays
                // aligned on the next tag id. When it accepts one and previouslyNormalized is then
                // empty, the scan stops early.
                if (!CaptchaTextNode.readEntry(inputStream, out, previouslyNormalized,
                        pathsToNormalize, tagId, path)) {
                    skipPayload(tagId, inputStream);
                } else if (previouslyNormalized.isEmpty()) {
                    break;
                }
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    @Override
    public void putTag(String path, NbtTag2 value) {
        // Always throws Error, so callers cannot store tags through this path.
        throw new Error();
    }

    @Override
    public int hashCode() {
        // XOR makes the hash independent of entry order, which matches the order-free equals. Two
        // entries with equal hashes cancel out, for example two identical nodes give the same hash
        // as none.
        int result = hashSeed;
        for (CaptchaTextNode node : entries) {
            result ^= node.hashCode();
        }
        return result;
    }

    public CompoundTag(List<? extends CaptchaTextNode> nodes) {
        // Copies into a new list, so later changes to the caller's list do not reach this
        // compound. The nodes themselves are shared.
        entries = new ArrayList<>(nodes);
    }

    @Override
    public int getId() {
        return typeId;
    }

    @Override
    public NbtTag2 fromName(String key) {
        // Linear scan in insertion order, so with duplicate keys the first match wins.
        for (NbtTag2 tag : entries) {
            if (tag.hasKey(key)) {
                return tag.self();
            }
        }
        // When no entry matches, it returns a new EncodedStrings built from helper prefix text,
        // the key and suffix text instead of null. The two long arguments are equal, because each
        // XORs one member of the same two equal-value groups.
        return new EncodedStrings(encodedPrefix(nameIntB, typeLongA ^ nameLongC) + key
                + encodedSuffix(nameIntA, nameLongD ^ nameLongB));
    }

    public int size() {
        return entries.size();
    }

    /**
     * Advances past a whole compound without keeping anything: for each entry, the tag id, the
     * prefixed name and then the payload. A truncated stream simply stops the loop.
     */
    static void skip(DataInputStream inputStream) {
        try {
            while (true) {
                byte tagId = inputStream.readByte();
                if (tagId == 0) {
                    break;
                }
                CaptchaTextAnswer.skipPrefixed(inputStream);
                skipPayload(tagId, inputStream);
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public boolean equals(Object obj) {
        // The result constants set in the static initializer make this return true for the same
        // object and false for any non-CompoundTag.
        if (obj == this) {
            return selfEqualsResult != 0;
        }
        if (!(obj instanceof CompoundTag)) {
            return foreignEqualsResult != 0;
        }
        CompoundTag other = (CompoundTag) obj;

        // Every key on this side must look up, in the other compound, a value equal to its
        // delegate.
        for (CaptchaTextNode node : entries) {
            if (!other.fromName(node.getText()).equals(node.delegate)) {
                return equalsMismatchResult != 0;
            }
        }

        // The reverse check catches entries present only in the other compound, so equality holds
        // both ways regardless of order.
        for (CaptchaTextNode node : other.entries) {
            if (!fromName(node.getText()).equals(node.delegate)) {
                return entryEqualsResult != 0;
            }
        }

        return defaultEqualsResult != 0;
    }

    public CompoundTag() {
        entries = new ArrayList<>();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * Appends without checking for an existing key, so repeated keys become duplicate entries, and
     * fromName returns the first.
     */
    public void put(String key, NbtTag value) {
        add(new CaptchaTextNode(key, value));
    }

    public void add(CaptchaTextNode node) {
        entries.add(node);
    }

    @Override
    public Iterator<CaptchaTextNode> iterator() {
        return entries.iterator();
    }

    @Override
    public void appendTo(StringBuilder out, String indent) {
        out.append(indent);
        appendTo(out);
        for (CaptchaTextNode node : entries) {
            // The format string comes from a helper, and it receives two arguments, the current
            // indent and the entry's key.
            out.append(String.format(formatText(formatKeyInt, keyLongB),
                    indent, node.getText()));
            node.delegate.appendTo(out, indent + indentText(indentIntB, indentLongA));
        }
    }

    @Override
    public String getName() {
        return nameText(hashKeyInt, hashKeyLong
                ^ hashKeyLongB);
    }

    public String getPrefix() {
        // Passes 3 & -1, which is 3, together with prefixLong.
        return prefixText(prefixIntA & ordinal, prefixLong);
    }

    /**
     * Collects nodes until readNode returns one whose isCompressed is true, which acts as the
     * terminator and is not added.
     */
    public static NbtTag readFrom(DataInputStream inputStream) {
        CompoundTag value = new CompoundTag();
        while (true) {
            NbtTag2 tag = CaptchaTextNode.readNode(inputStream);
            if (tag.isCompressed()) {
                break;
            }
            // Any other node must be a CaptchaTextNode, or this cast throws ClassCastException.
            value.add((CaptchaTextNode) tag);
        }
        return value;
    }

    @Override
    public void write(DataOutputStream outputStream) throws IOException {
        for (NbtTag2 tag : entries) {
            tag.write(outputStream);
        }
        outputStream.writeByte(endTag);
    }

    @Override
    public String toString() {
        return describe();
    }

    @Override
    public boolean isLocked() {
        // compoundFlag is 1, so this always reports true.
        return compoundFlag != 0;
    }

    @Override
    public CompoundTag getCompoundTag() {
        return this;
    }

    /**
     * The unchecked cast is erased, so the original throwable, checked or not, is thrown
     * unchanged. The RuntimeException return type only lets callers write throw rethrow(t), and
     * the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Caches the outcome of one lazy lookup, either a value or the LinkageError it failed with, in
     * a fixed slot shared by all callers.
     */
    private static final class CallSiteLinkage {

        /**
         * Invokes the bootstrap with lookup, name and type. It requires a CallSite whose target
         * type equals the requested type in args[2], and throws ClassCastException or
         * WrongMethodTypeException otherwise.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Accepts only a bootstrap whose first parameter is a Lookup and which has at least two
         * parameters. The result goes through an identity handle of the class in args[2], so a
         * value of the wrong type fails the invoke and becomes a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> expectedType = (Class<?>) args[2];
                return MethodHandles.identity(expectedType).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching linkage error. It defaults to
         * IncompatibleClassChangeError, and a cause that is already a LinkageError is returned as
         * is.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The underlying cause is preferred. The reflective exception itself becomes the cause
            // only when it has none.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same unchecked throw as rethrow, for use inside the nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }

        /**
         * compareAndSet lets only the first writer fill a slot. Every caller then gets whatever is
         * stored, so racing threads share one call site or one error.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * Slot 0 belongs to separatorText, slot 1 to bootstrapHandle, and slots 2 to 7 to
         * nameText, prefixText, encodedPrefix, encodedSuffix, formatText and indentText.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A cached failure is thrown again on every use. A failed lookup is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
    }

    /**
     * Resolves its call site on first use through bootstrapHandle and stringSiteType and caches it
     * in slot 0. It then invokes the site's current target with the two arguments.
     */
    private static String separatorText(int methodIndex, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(0);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // The String cast fixes the symbolic return type. invokeExact needs exactly (int,
            // long)String, and dropping the cast would throw WrongMethodTypeException.
            return (String) ((CallSite) site.get()).getTarget().invokeExact(methodIndex, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

   	/**
   	 * Finds the bootstrap method once and caches it in slot 1. Reflective failures are turned into
   	 * LinkageErrors by failure, so every later call rethrows the same error.
   	 */
   	private static MethodHandle bootstrapHandle() {
   		CallSiteLinkage site = CallSiteLinkage.cells.get(1);
   		if (site == null) {
   			try {
   				site = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CompoundTag.class, "", bootstrapType()), null);
   			} catch (ReflectiveOperationException e) {
   				site = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
   			} catch (LinkageError e) {
   				site = CallSiteLinkage.keep(1, null, e);
   			}
   		}
   		return (MethodHandle) site.get();
   	}

   	/**
   	 * The standard bootstrap shape: Lookup, String and MethodType in, Object out.
   	 */
   	private static MethodType bootstrapType() {
   		Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
   		return MethodType.methodType(Object.class, parameterTypes);
   	}

   	/**
   	 * The type each helper requests, (int, long)String. It must match the invokeExact calls
   	 * exactly.
   	 */
   	private static MethodType stringSiteType() {
   		Class<?>[] parameterTypes = { int.class, long.class };
   		return MethodType.methodType(String.class, parameterTypes);
   	}

    /**
     * Same lazy resolve-then-invoke pattern as separatorText, cached in slot 2, and used by
     * getName.
     */
    private static String nameText(int methodIndex, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(2);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(methodIndex, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, cached in slot 3, and used by getPrefix.
     */
    private static String prefixText(int methodIndex, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(3);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(methodIndex, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, cached in slot 4. It supplies the text before the key in the fromName
     * fallback.
     */
    private static String encodedPrefix(int methodIndex, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(4);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(methodIndex, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, cached in slot 5. It supplies the text after the key in the fromName fallback.
     */
    private static String encodedSuffix(int methodIndex, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(5);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(methodIndex, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, cached in slot 6. Its result is the format string appendTo uses for each entry
     * line.
     */
    private static String formatText(int methodIndex, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(6);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(methodIndex, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, cached in slot 7. Its result is appended to the indent for each deeper level
     * in appendTo.
     */
    private static String indentText(int methodIndex, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(7);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(methodIndex, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

}
