/*
 * An int-valued PixelCanvas tag that keeps one immutable value, is serialized as a four-byte int,
 * and treats a nonzero value as true. Its text pieces (label, type name, value prefix, read-error
 * prefix) are not literals but Base64 DES ciphertexts, decrypted on demand by a() and cached. The
 * static initializer must run first: it sizes both string arrays and fills encodedStrings through
 * initStrings(). Each text getter reaches a() through a lazily built CallSite held in one slot of
 * CallSiteCache.cells, so the first call in a slot pays for the lookup and later calls reuse it.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.StringDecoder01;
import com.prisarel.antibot.MethodDescriptorDecoder;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoder17;
import com.prisarel.antibot.StringDecoder07;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderA;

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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Extends PixelCanvas, so the overrides below supply the type code, tag id and text expected of
 * any canvas tag.
 */
public class CaptchaToken extends PixelCanvas {

    private static int trueToken;
    private static int falseToken;
    /**
     * Set only by the constructors; equals, hashCode, write and every getter read it, so instances
     * behave as plain immutable values.
     */
    public final int value;
    private static int textIndex;
    private static int textMask;
    private static long textSeed;
    private static int labelIndex;
    private static long labelSeedA;
    private static long labelSeedB;
    private static int typeNameIndex;
    private static long typeNameSeed;
    private static int typeCode;
    private static int flagSetBits;
    private static int flagUnsetBits;
    private static int matchSetBits;
    private static int matchUnsetBits;
    private static int equalBits;
    private static int notEqualBits;
    private static long initSeed;
    /**
     * Per-index cache for a(): a null slot means not yet decrypted, so each string is deciphered
     * at most once per index unless threads race, and racing threads compute the same text.
     */
    private static String[] decodedStrings;
    private static int decodedCapacity;
    private static String[] encodedStrings;
    private static int encodedCapacity;
    private static int errorKey;
    private static long errorSeed;

    static {
        // Each `x >>> n | x << -n` is a right rotation by n mod 32, and `& ~0` leaves the value
        // unchanged. For example 16384 rotated right by 174 (174 mod 32 = 14) gives 1, so
        // flagSetBits is 1, while trueToken, matchSetBits and equalBits come from
        // Integer.reverse(Integer.MIN_VALUE), which is also 1.
        errorKey = 0 >>> 180 | 0 << -180;
        errorSeed = Long.reverse(6100311720660969156L);
        trueToken = Integer.reverse(Integer.MIN_VALUE);
        falseToken = 0 >>> 21 | 0 << -21;
        falseToken = falseToken & ~0;
        textIndex = 2 >>> 129 | 2 << -129;
        textIndex = textIndex & ~0;
        textMask = -1 >>> 39 | -1 << ~39 + 1;
        textSeed = Long.reverse(6100311720660969156L);
        labelIndex = 64 >>> 37 | 64 << -37;
        labelIndex = labelIndex & ~0;
        labelSeedA = Long.reverse(-528986930828400956L);
        labelSeedB = Long.reverse(-6052837899185946624L);
        typeNameIndex = Integer.reverse(-1073741824);
        typeNameSeed = Long.reverse(6100311720660969156L);
        typeCode = Integer.reverse(-1073741824);
        flagSetBits = 16384 >>> 174 | 16384 << ~174 + 1;
        flagSetBits = flagSetBits & ~0;
        flagUnsetBits = Integer.reverse(0);
        matchSetBits = Integer.reverse(Integer.MIN_VALUE);
        matchUnsetBits = Integer.reverse(0);
        equalBits = Integer.reverse(Integer.MIN_VALUE);
        notEqualBits = 0 >>> 199 | 0 << -199;
        notEqualBits = notEqualBits & ~0;
        // Both capacities evaluate to 4: 65536 rotated right by 14 is 4, and reversing 2^29 gives
        // 2^2. Slots 0 to 3 therefore exist in both arrays, matching the four indices the getters
        // use.
        decodedCapacity = 65536 >>> 238 | 65536 << -238;
        decodedCapacity = decodedCapacity & ~0;
        encodedCapacity = Integer.reverse(536870912);
        decodedStrings = new String[decodedCapacity];
        encodedStrings = new String[encodedCapacity];
        // Must follow the array allocation above, since initStrings writes into encodedStrings.
        initStrings();
    }

    @Override
    public boolean isFlagged() {
        // Only bit 0 of the flag constants counts; with flagSetBits 1 and flagUnsetBits 0 this
        // returns true exactly when the value is nonzero.
        return getValue() != 0 ? (flagSetBits & 1) != 0 : (flagUnsetBits & 1) != 0;
    }

    @Override
    public boolean matchesFlag(boolean flag) {
        // The flag argument is not read; the result depends only on whether the value is nonzero,
        // just as in isFlagged.
        return getValue() != 0 ? (matchSetBits & 1) != 0 : (matchUnsetBits & 1) != 0;
    }

    // Resolved by name from bootstrap; decrypts and caches the string at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call seed is mixed with two constants to form a 64-bit DES key; a given index
        // must always be paired with the same seed, since the first successful call fixes the
        // cached text.
        long key = seed ^ 0x35L ^ 0x91e7575d8b0c1bedL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;

            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed cipher or key-factory lookup becomes an unchecked RuntimeException, so
                // callers never see the checked lookup exceptions.
                throw new RuntimeException(DescriptorStrings.decode("", (byte) 30, 65));
            }

            byte[] key8 = new byte[8];
            // Splits the key big-endian into 8 bytes: shifting left by 8*i and then right by 56
            // isolates byte i from the top, so 0x0102030405060708 becomes 01 02 03 04 05 06 07 08.
            key8[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                key8[i] = (byte) (key << (8 * i) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(key8);
            SecretKey secretKey = skf.generateSecret(desKeySpec);
            // An all-zero 8-byte IV is used, so decryption depends only on the key and the
            // ciphertext.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            // The stored entry is Base64 text; it is decoded to bytes, decrypted, and read as
            // UTF-8 before caching.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * Fills encodedStrings with the ciphertexts that a() later decrypts; it runs once from the
     * static initializer.
     */
    private static void initStrings() {
        try {
            initSeed = 2550273884617512223L;
            long seed = initSeed;
            long key = seed ^ 0x91e7575d8b0c1bedL;

            Cipher cipher;
            SecretKeyFactory skf;

            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            byte[] key8 = new byte[8];
            key8[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                key8[i] = (byte) (key << (8 * i) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(key8);
            SecretKey secretKey = skf.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            // With limit fixed at 1, the loop runs only partId 0, so case 0 alone supplies slots 0
            // to 3.
            for (int partId = 0, limit = 1; partId < limit; partId++) {
                switch (partId) {
                    case 0: {
                        encodedStrings[0] = StringDecoder01.reveal("", (byte) 20, 70);
                        encodedStrings[1] = StringDecoderB.reveal("", (byte) 20, 70);
                        encodedStrings[2] = StringDecoder17.decipher("", (byte) 20, 67);
                        encodedStrings[3] = StringDecoderF.unscramble("", (byte) 20, 66);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoderF2.decipher("", (byte) 20, 67);
                        encodedStrings[1] = MethodDescriptorDecoder.reveal("", (byte) 20, 70);
                        encodedStrings[2] = StringDecoder07.unmask("", (byte) 20, 69);
                        encodedStrings[3] = StringDecoder1.decode("", (byte) 20, 65);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = MethodDescriptorDecoder.decode("", (byte) 20, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderB.reveal("", (byte) 20, 70);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow lets any failure, including checked exceptions, escape the initializer
            // unwrapped.
            throw rethrow(t);
        }
    }

    public String getLabel() {
        // labelIndex works out to 2 (64 rotated right by 5); the two seeds are XORed into the
        // single seed that a() expects.
        return siteLabel(labelIndex, labelSeedA ^ labelSeedB);
    }

    @Override
    public String getTypeName() {
        // typeNameIndex is 3 (the bit reverse of 0xC0000000).
        return siteTypeName(typeNameIndex, typeNameSeed);
    }

    @Override
    public boolean equals(Object obj) {
        // With equalBits 1 and notEqualBits 0, equality holds exactly when the other object is a
        // CaptchaToken with the same value, consistent with hashCode.
        if (this == obj) {
            return (equalBits & 1) != 0;
        } else if (obj instanceof CaptchaToken) {
            if (((CaptchaToken) obj).value == value) {
                return (equalBits & 1) != 0;
            } else {
                return (notEqualBits & 1) != 0;
            }
        }
        return (notEqualBits & 1) != 0;
    }

    @Override
    public int getTagId() {
        // The tag id is the stored value itself, not a fixed kind code; getType supplies the kind.
        return getValue();
    }

    /**
     * Reads one big-endian four-byte int, the mirror of write. On an IOException no exception
     * escapes: a CaptchaToken2 carrying the decrypted error prefix (index 0) plus the exception
     * message is returned instead.
     */
    public static PixelCanvas readFrom(DataInputStream stream) {
        try {
            return new CaptchaToken(stream.readInt());
        } catch (IOException e) {
            return new CaptchaToken2(siteError(errorKey, errorSeed) + e.getMessage());
        }
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        stream.writeInt(value);
    }

    /**
     * Any int is accepted unchecked; the boolean constructor below only ever passes 1 or 0.
     */
    public CaptchaToken(int value) {
        this.value = value;
    }

    public CaptchaToken(boolean value) {
        // trueToken is 1 and falseToken is 0, so a boolean round-trips through isFlagged.
        this(value ? trueToken : falseToken);
    }

    @Override
    public String getValueText() {
        // textIndex & textMask is 1, since the mask rotates -1 and stays all ones; the decrypted
        // prefix is joined with the decimal value.
        return siteValueText(textIndex & textMask, textSeed) + getValue();
    }

    public int getValue() {
        return value;
    }

    @Override
    public int getType() {
        // typeCode equals 3, derived the same way as typeNameIndex.
        return typeCode;
    }

    @Override
    public int resolve(int variable) {
        // The argument is ignored; a constant tag resolves to its own value in every context.
        return getValue();
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only value, so equal tokens hash equally.
        return value;
    }

    /**
     * Builds the call site for the text getters: it resolves the static decrypting method
     * described by the descriptor from StringDecoderA, adapts it with asType to the type
     * requested, and wraps it in a MutableCallSite. Any lookup failure becomes a RuntimeException
     * whose message includes the call name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String callName, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaToken.class, new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA.unmask("", (byte) 82, 69),
                            CaptchaToken.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder17.reveal("", (byte) 82, 70)
                    + callName + MessageStrings.decode("", (byte) 82, 65) + type.toString(), e);
        }
    }

    /**
     * Because T is erased, the cast does nothing at run time and the original throwable, checked
     * or not, propagates unchanged; the RuntimeException return type lets callers write `throw
     * rethrow(t)` so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds, per slot, either a linked object or the LinkageError hit while linking it; five slots
     * cover the bootstrap handle (1) and the four text call sites (0, 2, 3, 4).
     */
    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int id, Object value, LinkageError error) {
            // compareAndSet lets only the first result per slot stick; a thread that loses the
            // race gets the winner's entry, so every caller shares one handle or one error.
            cells.compareAndSet(id, null, new CallSiteCache(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                // A stored failure is rethrown on every later use, so a slot that failed to link
                // never retries.
                throw error;
            }
            return value;
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError already present as the cause is reused as is; otherwise the
            // reflective exception type picks the matching error class, with
            // IncompatibleClassChangeError as the fallback.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            // The new error keeps the underlying cause, or the reflective exception itself when it
            // has none.
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args is (lookup, name, type); the result must be a CallSite whose target type
                // equals the requested type at args[2], or linking fails.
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

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap taking at least two parameters, the first a Lookup; the
                // result is passed through an identity handle for the class in args[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap MethodHandle, found as a static method of this class with the
        // bootstrapType() signature; each site method below calls this before building its own
        // site.
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CaptchaToken.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?> p0;
        Class<?> p1;
        Class<?> p2;
        p0 = MethodHandles.Lookup.class;
        p1 = String.class;
        p2 = MethodType.class;
        // Signature (Lookup, String, MethodType) returning Object, the shape bootstrap() declares.
        return MethodType.methodType(Object.class, p0, p1, p2);
    }

    private static MethodType siteType() {
        Class<?> p0;
        Class<?> p1;
        p0 = Integer.TYPE;
        p1 = Long.TYPE;
        // (int, long) returning String, the parameter shape of a() and the type every text call
        // site must have for invokeExact.
        return MethodType.methodType(String.class, p0, p1);
    }

    /**
     * Slot 2; the same pattern recurs with slots 3, 0 and 4. A failed link is cached as an error,
     * and invokeExact needs the exact (int, long) to String shape that siteType() fixes.
     */
    private static String siteTypeName(int index, long seed) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable e) {
            // pass rethrows anything the target throws, such as a checked cipher exception from
            // a(), without wrapping it.
            throw CallSiteCache.pass(e);
        }
    }

    private static String siteError(int index, long seed) {
        // Slot 3 serves the read-error prefix used by readFrom.
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    private static String siteLabel(int index, long seed) {
        // Slot 0 serves getLabel.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    private static String siteValueText(int index, long seed) {
        // Slot 4 serves getValueText.
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }
}
