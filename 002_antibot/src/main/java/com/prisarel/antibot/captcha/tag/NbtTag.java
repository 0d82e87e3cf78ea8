/*
 * Abstract base for tag values that sets up type ids, encrypted text and shared instances once,
 * when the class loads, and then serves text through lazily linked method-handle call sites. The
 * static initializer computes the id fields, allocates the string tables and fills the encrypted
 * table via initStrings. Only after that does it publish the TAG_ constants and build the shared
 * ListTag, CaptchaNodeGroup and Packet instances. Each text accessor calls its own invokeLinkedN
 * helper, which links on first use and then invokes the cached decrypting method with an index and
 * a key. Subclasses supply writeTo and getDisplayName, which toSnbt, appendDetails and toString
 * build on.
 */
package com.prisarel.antibot.captcha.tag;

import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.KeyStringDecoder;
import com.prisarel.antibot.HexStringDecoder;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.ListTextDecoder;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.ErrorTextDecoder;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderG2;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.MessageTextDecoder;
import com.prisarel.antibot.ConfigTextDecoder;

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
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Concrete tags extend this class. The shared text, flags and sizes are all static, so every
 * instance reports the same values from the accessors below unless a subclass overrides them.
 */
public abstract class NbtTag {

    /**
     * Assigned last in the static initializer, after the string tables and tag ids are ready.
     */
    public static final Packet DEFAULT_PACKET;

    /**
     * The TAG_ ids are copied from the private id fields only after initStrings has run, so an
     * exception there leaves them unassigned.
     */
    public static final int TAG_END;
    public static final int TAG_BYTE;
    public static final int TAG_SHORT;
    public static final int TAG_INT;
    public static final int TAG_LONG;
    public static final int TAG_FLOAT;
    public static final int TAG_DOUBLE;
    public static final int TAG_BYTE_ARRAY;
    public static final int TAG_STRING;
    public static final int TAG_LIST;
    public static final int TAG_COMPOUND;
    public static final int TAG_INT_ARRAY;
    public static final int TAG_LONG_ARRAY;

    /**
     * Single shared empty ListTag, handed out by getStaticEnd, so callers share one instance
     * rather than each getting a new one.
     */
    private static final ListTag zeroValue;
    private static final CaptchaNodeGroup nodeGroup;

    /**
     * Flag fields are read by the boolean accessors below, each of which only tests whether its
     * flag is nonzero.
     */
    private static int markedFlag;
    private static int snbtCapacity;
    /**
     * Each text accessor uses an index that picks the slot in the string tables and a long key
     * that is passed on to the decrypting method. Some accessors XOR the key with a mask, and
     * others AND the index with a mask.
     */
    private static int snbtIndex;
    private static int snbtIndexMask;
    private static long snbtKey;
    private static int lineBreak;
    private static int valueTextIndex;
    private static long valueTextKey;
    private static long valueTextKeyMask;
    private static int endOfDataFlag;
    private static int keyNameIndex;
    private static int keyNameIndexMask;
    private static long keyNameKey;
    private static int emptyFlag;
    private static int maxDepth;
    private static int shortValue;
    private static int length;
    private static int typeNameIndex;
    private static int typeNameIndexMask;
    private static long typeNameKey;
    private static int byteArraySize;
    private static int intArraySize;
    private static int longArraySize;
    private static int dirtyFlag;
    private static int noBytesFlag;
    private static int maskedFlag;
    private static int checkFlag;
    private static int intFlag;
    private static int lookupIndex;
    private static long lookupKey;
    private static long lookupKeyMask;
    private static int failIndex;
    private static long failKey;
    private static long failKeyMask;
    private static int packetFailIndex;
    private static int packetFailIndexMask;
    private static long packetFailKey;
    private static int messagesIndex;
    private static long messagesKey;
    private static long messagesKeyMask;
    /**
     * Sizes of decodedStrings and encodedStrings; a() indexes both arrays with the same index, so
     * the two counts must stay equal.
     */
    private static int decodedCount;
    private static int encodedCount;
    private static int longArrayId;
    private static int longId;
    private static int byteArrayId;
    private static int intId;
    private static int endId;
    private static int doubleId;
    private static int stringId;
    private static int shortId;
    private static int byteId;
    private static int intArrayId;
    private static int floatId;
    private static int compoundId;
    private static int listId;
    private static int emptyListType;
    /**
     * Initialized at its declaration, which runs before the static block; x >>> n | x << -n is a
     * rotate right by n, and & ~0 leaves the value unchanged.
     */
    private static int compressedFlag = (0 >>> 32 | 0 << -32) & ~0;
    private static int stringFlag = Integer.reverse(0);
    /**
     * Set inside initStrings rather than in the static block, so it is only assigned when
     * initStrings runs.
     */
    private static long cipherKey;
    /**
     * Lazily filled cache of decrypted text, one entry per index; a null entry means that index
     * has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    /**
     * Fills encodedStrings; it must run after the static block allocates that array, or the first
     * store throws NullPointerException.
     */
    private static void initStrings() {
        try {
            cipherKey = -951359058709974497L;
            // The long key is split into eight bytes most significant first, so a key of
            // 0x0102030405060708 yields the bytes 01, 02, 03, 04, 05, 06, 07, 08 in that order.
            long key = cipherKey ^ 0x743b424bb99a76b3L;
            Cipher decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 moves byte i to the top, and >>> 56 brings it down to the
                // low eight bits before the cast to byte.
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key comes from a DES key spec built from the
            // eight key bytes.
            decipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int executedIterations = 0;
            int iterations = 1;
            // With iterations fixed at 1, the switch runs only case 0, which fills slots 0 through
            // 7 of encodedStrings.
            while (executedIterations < iterations) {
                switch (executedIterations) {
                    case 0: {
                        encodedStrings[0] = StringDecoderA3.unmask("", (byte)43, 70);
                        encodedStrings[1] = StringDecoderA3.unshuffle("", (byte)43, 67);
                        encodedStrings[2] = StringDecoderA2.decrypt("", (byte)43, 69);
                        encodedStrings[3] = StringDecoderC.unshuffle("", (byte)43, 67);
                        encodedStrings[4] = StringDecoderA3.unmask("", (byte)43, 70);
                        encodedStrings[5] = StringDecoderG2.decrypt("", (byte)43, 69);
                        encodedStrings[6] = StringDecoderG.unmask("", (byte)43, 70);
                        encodedStrings[7] = StringDecoderE.unscramble("", (byte)43, 66);

                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoderF.unscramble("", (byte)43, 66);
                        encodedStrings[1] = StringDecoderA3.decrypt("", (byte)43, 69);
                        encodedStrings[2] = ErrorTextDecoder.unshuffle("", (byte)43, 67);
                        encodedStrings[3] = StringDecoderN.unscramble("", (byte)43, 66);
                        encodedStrings[4] = ListTextDecoder.unmask("", (byte)43, 70);
                        encodedStrings[5] = ErrorTextDecoder.decrypt("", (byte)43, 69);
                        encodedStrings[6] = ConfigTextDecoder.decrypt("", (byte)43, 69);
                        encodedStrings[7] = StringDecoderD.unscramble("", (byte)43, 66);

                        break;
                    }
                    case 2: {
                        encodedStrings[0] = DescriptorDecoder.decode("", (byte)43, 68);

                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderK.decrypt("", (byte)43, 69);

                        break;
                    }
                    default:
                        break;
                }
                executedIterations++;
            }
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, including checked ones, leave this method without being
            // wrapped; inside the static initializer this stops class initialization.
            throw rethrow(thrown);
        }
    }

    static {
        // Each value uses a rotate written as x >>> n | x << -n, with ~n+1 being the same as -n.
        // Java masks int shift distances to their low five bits, so only n mod 32 matters.
        markedFlag = 0 >>> 204 | 0 << ~204 + 1;
        snbtCapacity = (134217728 >>> 15 | 134217728 << -15) & ~0;
        snbtIndex = 0 >>> 160 | 0 << -160;
        snbtIndexMask = (-1 >>> 237 | -1 << -237) & ~0;
        snbtKey = Long.reverse(-2139282664037272753L);
        lineBreak = (671088640 >>> 218 | 671088640 << ~218 + 1) & ~0;
        valueTextIndex = 4194304 >>> 150 | 4194304 << ~150 + 1;
        valueTextKey = Long.reverse(-554015595202858161L);
        valueTextKeyMask = Long.reverse(1873497444986126336L);
        endOfDataFlag = (0 >>> 41 | 0 << ~41 + 1) & ~0;
        keyNameIndex = 134217728 >>> 186 | 134217728 << -186;
        keyNameIndexMask = Integer.reverse(-1);
        keyNameKey = Long.reverse(-2139282664037272753L);
        emptyFlag = Integer.reverse(0);
        maxDepth = (0 >>> 3 | 0 << ~3 + 1) & ~0;
        shortValue = 0 >>> 246 | 0 << -246;
        length = (0 >>> 112 | 0 << ~112 + 1) & ~0;
        typeNameIndex = Integer.reverse(-1073741824);
        typeNameIndexMask = Integer.reverse(-1);
        typeNameKey = Long.reverse(-2139282664037272753L);
        byteArraySize = Integer.reverse(0);
        intArraySize = 0 >>> 158 | 0 << -158;
        longArraySize = Integer.reverse(0);
        dirtyFlag = Integer.reverse(0);
        noBytesFlag = Integer.reverse(0);
        maskedFlag = 0 >>> 201 | 0 << ~201 + 1;
        checkFlag = (0 >>> 104 | 0 << ~104 + 1) & ~0;
        intFlag = Integer.reverse(0);
        lookupIndex = Integer.reverse(536870912);
        lookupKey = Long.reverse(-554015595202858161L);
        lookupKeyMask = Long.reverse(1873497444986126336L);
        failIndex = (10240 >>> 171 | 10240 << ~171 + 1) & ~0;
        failKey = Long.reverse(-554015595202858161L);
        failKeyMask = Long.reverse(1873497444986126336L);
        packetFailIndex = Integer.reverse(1610612736);
        packetFailIndexMask = Integer.reverse(-1);
        packetFailKey = Long.reverse(-2139282664037272753L);
        messagesIndex = Integer.reverse(-536870912);
        messagesKey = Long.reverse(-554015595202858161L);
        messagesKeyMask = Long.reverse(1873497444986126336L);
        decodedCount = Integer.reverse(268435456);
        encodedCount = Integer.reverse(268435456);
        longArrayId = 1610612736 >>> 187 | 1610612736 << ~187 + 1;
        longId = 8388608 >>> 245 | 8388608 << ~245 + 1;
        byteArrayId = Integer.reverse(-536870912);
        intId = Integer.reverse(-1073741824);
        endId = Integer.reverse(0);
        doubleId = Integer.reverse(1610612736);
        stringId = (67108864 >>> 183 | 67108864 << -183) & ~0;
        shortId = Integer.reverse(1073741824);
        byteId = Integer.reverse(Integer.MIN_VALUE);
        intArrayId = Integer.reverse(-805306368);
        floatId = 41943040 >>> 23 | 41943040 << ~23 + 1;
        compoundId = (160 >>> 68 | 160 << ~68 + 1) & ~0;
        listId = (37748736 >>> 150 | 37748736 << -150) & ~0;
        emptyListType = 0 >>> 164 | 0 << -164;
        // Both tables are allocated before initStrings runs, because it writes into
        // encodedStrings.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
        TAG_LONG_ARRAY = longArrayId;
        TAG_LONG = longId;
        TAG_BYTE_ARRAY = byteArrayId;
        TAG_INT = intId;
        TAG_END = endId;
        TAG_DOUBLE = doubleId;
        TAG_STRING = stringId;
        TAG_SHORT = shortId;
        TAG_BYTE = byteId;
        TAG_INT_ARRAY = intArrayId;
        TAG_FLOAT = floatId;
        TAG_COMPOUND = compoundId;
        TAG_LIST = listId;
        // Created after the TAG_ constants are set, so constructors that read those constants see
        // assigned values.
        zeroValue = new ListTag(emptyListType, Collections.emptyList());
        nodeGroup = new CaptchaNodeGroup();
        DEFAULT_PACKET = new DefaultPacket();
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Decrypts the Base64 text stored at encodedStrings[index] with a DES key derived from the
        // seed, then caches the result in decodedStrings. Later calls with the same index skip the
        // cipher work. The key bytes are built the same way as in initStrings.
        long key = seed ^ 0x58L ^ 0x743b424bb99a76b3L;
        if (decodedStrings[index] == null) {
            Cipher decipher;
            SecretKeyFactory factory;
            try {
                decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain the cipher or key factory is turned into an unchecked
                // exception, so callers only see the checked crypto exceptions that init and
                // doFinal declare.
                throw new RuntimeException(StringDecoderA3.decode("", (byte)97, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            decipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Decoding order is Base64 first, then decryption, then UTF-8; a null encodedStrings
            // entry at this index makes the Base64 decoder throw.
            decodedStrings[index] = new String(decipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Uses CallSiteLinkage slot 8. The first call links a call site through the bootstrap handle
     * and stores either the site or the LinkageError. Later calls reuse that stored outcome, so a
     * failed link fails again the same way on every call.
     */
    private static String invokeLinked7(int __x, long __y) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            // invokeExact requires the call's static type to match the site type (int, long)
            // returning String exactly; the cast to String is part of that signature.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(__x, __y);
        } catch (Throwable throwable) {
            // pass rethrows whatever the target threw unchanged, checked exceptions included,
            // without wrapping.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Returns the text for valueTextIndex, with the key formed as valueTextKey XOR
     * valueTextKeyMask; appendDetails and toString both append this text after the display name.
     */
    public String getValueText() {

        return invokeLinked7(valueTextIndex, valueTextKey ^ valueTextKeyMask);
    }

    /**
     * Same linking scheme as invokeLinked7, using slot 7; each helper has its own slot, so the
     * call sites link and cache independently.
     */
    private static String invokeLinked6(int __x, long __y) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(__x, __y);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Wraps the text for lookupIndex in a new CaptchaMessages on each call; the returned text
     * depends only on the static index and key fields.
     */
    public NbtTag lookup(String name) {
        return new CaptchaMessages(invokeLinked6(lookupIndex, lookupKey ^ lookupKeyMask));
    }

    /**
     * Returns the shared static value; nothing in this class changes it after the static
     * initializer.
     */
    public int getMaxDepth() {

        return maxDepth;
    }

    /**
     * Same linking scheme as invokeLinked7, using slot 6.
     */
    private static String invokeLinked5(int __x, long __y) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(__x, __y);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Builds a new CaptchaMessages from the text at messagesIndex each call; the key is
     * messagesKey XOR messagesKeyMask.
     */
    public NbtTag toMessages(int n) {
        return new CaptchaMessages(invokeLinked5(messagesIndex, messagesKey ^ messagesKeyMask));
    }

    /**
     * Same linking scheme as invokeLinked7, using slot 5.
     */
    private static String invokeLinked4(int __x, long __y) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(__x, __y);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Never returns normally: it always throws an Error whose message is the text at
     * packetFailIndex AND packetFailIndexMask.
     */
    public void failWithPacket(int n, Packet packet) {

        throw new Error(invokeLinked4(packetFailIndex & packetFailIndexMask, packetFailKey));
    }

    /**
     * Same linking scheme as invokeLinked7, using slot 4.
     */
    private static String invokeLinked3(int __x, long __y) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(__x, __y);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Output is the snbt text followed by the display name, the value text and the lineBreak
     * character, built via appendWith and then appendDetails.
     */
    public String toSnbt() {

        // snbtCapacity only presizes the builder; a longer result still grows the builder as
        // needed.
        StringBuilder result = new StringBuilder(snbtCapacity);
        this.appendWith(result, invokeLinked3(snbtIndex & snbtIndexMask, snbtKey));
        return result.toString();
    }

    /**
     * Same linking scheme as invokeLinked7, using slot 3.
     */
    private static String invokeLinked2(int __x, long __y) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(__x, __y);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Never returns normally: it always throws an Error carrying the text at failIndex, with the
     * key failKey XOR failKeyMask.
     */
    public void failWith(String string, NbtTag nbt) {

        throw new Error(invokeLinked2(failIndex, failKey ^ failKeyMask));
    }

    /**
     * Uses a masked index with an unmasked key, unlike getValueText, which masks the key instead.
     */
    public String getKeyName() {

        return invokeLinked1(keyNameIndex & keyNameIndexMask, keyNameKey);
    }

    /**
     * Holds the outcome of one lazy link step, either a value or a LinkageError, in one of nine
     * shared slots. Slot 0 belongs to invokeLinked0, slot 1 to the bootstrap handle, slot 2 to
     * invokeLinked1, and slots 3 through 8 to invokeLinked2 through invokeLinked7.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race the first stored
         * outcome wins and every caller returns what the slot holds after the attempt.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is thrown on each call, so a link failure is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle with the lookup, name and type. It accepts the result only if
         * it is a CallSite whose target type equals the requested type in args[2]. A wrong object
         * gives ClassCastException and a wrong type gives WrongMethodTypeException.
         */
        static Object site(MethodHandle handle, Object ... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    if (((CallSite)result).getTarget().type().equals(args[2])) {
                        return result;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Only handles whose first parameter is a Lookup and that take at least two parameters are
         * invoked. The result is passed through an identity handle for the class in args[2], which
         * casts it to that class.
         */
        static Object constant(MethodHandle handle, Object ... args) {
            try {
                if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object value = handle.invokeWithArguments(args);
                    MethodHandle getter = MethodHandles.identity((Class<?>)args[2]);
                    return getter.invoke(value);
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A cause that is already a
         * LinkageError is returned as is. Otherwise later checks overwrite earlier ones, so
         * NoSuchFieldException ends as NoSuchFieldError and plain ReflectiveOperationException
         * ends as IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            LinkageError error;
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is kept so the original reflective exception, or its own cause, stays
            // visible in the stack trace.
            error.initCause(ex.getCause() != null ? ex.getCause() : ex);
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Default numeric accessors return zero; subclasses can override them to return their stored
     * value.
     */
    public long getLongValue() {

        return 0L;
    }

    /**
     * Same linking scheme as invokeLinked7, using slot 2.
     */
    private static String invokeLinked1(int bootstrapIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(bootstrapIndex, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Subclasses write their own payload to the stream; this class defines no byte format itself.
     */
    public abstract void writeTo(DataOutputStream out) throws IOException;

    /**
     * Same linking scheme as invokeLinked7, using slot 0; getTypeName is its only caller in this
     * class.
     */
    private static String invokeLinked0(int regStart, long regEnd) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(regStart, regEnd);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    public float getFloatValue() {
        return 0.0f;
    }

    /**
     * Appends the display name, the value text and then lineBreak cast to a char, so each call
     * ends its entry with that separator.
     */
    public void appendDetails(StringBuilder builder) {
        builder.append(this.getDisplayName()).append(this.getValueText()).append((char) lineBreak);
    }

    protected NbtTag() {
    }

    /**
     * Looks up once the static method in this class that matches the bootstrap type and caches it
     * in slot 1. Reflective failures are converted by failure() and stored like other
     * LinkageErrors, so every later call rethrows the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(NbtTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Bootstrap shape (Lookup, String, MethodType) returning Object, matching the parameters of
     * the bootstrap method below.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    public boolean passBoolean(boolean bl) {
        return bl;
    }

    /**
     * Site shape (int, long) returning String, which each invokeLinkedN helper passes as the
     * requested type and which site() checks the linked target against.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }
    public abstract String getDisplayName();

    @Override
    public String toString() {
        // Unlike appendDetails, this adds no trailing lineBreak.
        return getDisplayName() + getValueText();
    }

    public CaptchaNodeGroup getStaticTag() {
        return nodeGroup;
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class found by name and
     * descriptor, then adapted with asType to the requested type. Any lookup failure becomes a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(NbtTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(KeyStringDecoder.decrypt("", (byte)87, 69), NbtTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(HexStringDecoder.unmask("", (byte)87, 70) + name + MessageTextDecoder.unmask("", (byte)87, 70) + type.toString(), e);
        }
    }

    public NbtTag self() {
        return this;
    }

    public float passFloat(float f) {
        return f;
    }

    /**
     * Each call allocates a fresh array of intArraySize elements, so callers never share storage
     * through it.
     */
    public int[] createIntArray() {
        return new int[intArraySize];
    }

    /**
     * The result comes only from the static intFlag; the argument does not change it.
     */
    public boolean isFlaggedInt(int n) {
        return intFlag != 0;
    }

    public long passLong(long l) {
        return l;
    }

    /**
     * Appends the given prefix first, then the details, so the prefix always comes before the
     * display name.
     */
    public void appendWith(StringBuilder builder, String string) {
        builder.append(string);
        this.appendDetails(builder);
    }

    /**
     * Every caller receives the same shared ListTag instance built in the static initializer.
     */
    public ListTag getStaticEnd() {
        return zeroValue;
    }

    public double getDoubleValue() {
        return 0.0;
    }

    public short passShort(short s) {
        return s;
    }

    public int passInt(int n) {
        return n;
    }

    public int[] passInts(int[] nArray) {
        return nArray;
    }

    public int echoInt(int n) {
        return n;
    }

    /**
     * Fresh array on each call, sized by longArraySize.
     */
    public long[] createLongArray() {
        return new long[longArraySize];
    }

    public boolean isDirty() {
        return dirtyFlag != 0;
    }

    public String passString(String string) {
        return string;
    }

    public boolean isCompressed() {
        return compressedFlag != 0;
    }

    /**
     * Fresh array on each call, sized by byteArraySize.
     */
    public byte[] createByteArray() {
        return new byte[byteArraySize];
    }

    public int getLength() {
        return length;
    }

    public double passDouble(double d) {
        return d;
    }

    public boolean isEmptyFlag() {
        return emptyFlag != 0;
    }

    /**
     * The int field is narrowed to short, so only its low 16 bits are kept.
     */
    public short getShortValue() {
        return (short) shortValue;
    }

    public byte[] passBytes(byte[] byArray) {
        return byArray;
    }

    /**
     * Depends only on checkFlag, whatever the argument.
     */
    public boolean checkInt(int n) {
        return checkFlag != 0;
    }

    public long[] passLongs(long[] lArray) {
        return lArray;
    }

    public boolean isEndOfData() {
        return endOfDataFlag != 0;
    }

    public boolean hasNoBytes() {
        return noBytesFlag != 0;
    }

    /**
     * Depends only on stringFlag, which is set at its declaration rather than in the static block.
     */
    public boolean isFlagged(String string) {
        return stringFlag != 0;
    }

    public boolean isMarked(String string) {
        return markedFlag != 0;
    }

    public boolean isMasked(int n) {
        return maskedFlag != 0;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses a masked index with an unmasked key, the same pattern as getKeyName but through slot 0.
     */
    public String getTypeName() {
        return invokeLinked0(typeNameIndex & typeNameIndexMask, typeNameKey);
    }

}
