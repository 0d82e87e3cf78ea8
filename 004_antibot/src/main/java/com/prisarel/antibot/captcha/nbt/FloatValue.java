/*
 * Wraps one float as a packet value that is read from and written to a binary stream as four
 * big-endian bytes, and compared, hashed and printed by its value. Every piece of text it emits
 * (tag, description, read-error prefix, format prefix) is fetched through a per-purpose lookup
 * method. Each lookup links a call site once, keeps it in a shared atomic slot array, and invokes
 * it with an index and key. The call site's target decrypts a Base64 entry of encodedStrings and
 * caches the plain text in decodedStrings. The static initializer creates both tables and fills
 * the encoded entries before any lookup can run.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringCipher;
import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.StringDecoderQ;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoder9;
import com.prisarel.antibot.ReflectionUtil;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.CipherStringDecoderC;
import com.prisarel.antibot.DescriptorDecryptor;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.CipherStringDecoderE;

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

public class FloatValue extends AbstractPacket {

    private static int tagIndex = Integer.reverse(1073741824), tagMask = (-1 >>> 40 | -1 << ~40 + 1) & ~0;
    /**
     * The only instance state; it is final, so a FloatValue never changes after construction.
     */
    public final float value;
    private static int errorIndex = -1 >>> 134 | -1 << ~134 + 1;
    private static int readIndex = Integer.reverse(0);
    private static long errorKey = Long.reverse(6692343741418065980L);
    private static int formatIndex = 32768 >>> 207 | 32768 << -207, formatMask = (-1 >>> 61 | -1 << -61) & ~0;
    private static long formatKey = Long.reverse(6692343741418065980L);
    private static int typeId = 40 >>> 99 | 40 << -99;
    private static long tagKey = Long.reverse(6692343741418065980L);
    private static long descMask = Long.reverse(-3602879701896396800L);
    /**
     * Decrypted text cache, indexed by the same index passed to a(); a null entry means that text
     * has not been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertext entries filled by initTables() and read by a() on the first request for
     * each index.
     */
    private static String[] encodedStrings;
    private static long desSeed;
    private static int describeIndex = Integer.reverse(-1073741824);
    private static long descSeed = Long.reverse(-7863290254243377092L);
    private static int equalFlags = (8388608 >>> 87 | 8388608 << -87) & ~0;
    private static int unequalFlags = 0 >>> 127 | 0 << -127;
    /**
     * Sizes decodedStrings, so every index used by the lookups must be below it.
     */
    private static int cacheSize = (16777216 >>> 54 | 16777216 << -54) & ~0;
    /**
     * Sizes encodedStrings; initTables() writes indexes 0 to 3 into it.
     */
    private static int encodedSize = Integer.reverse(536870912);

    public FloatValue(float value) {
        this.value = value;
    }

    @Override
    public float asFloat() {
        return this.getValue();
    }

    /**
     * A short or failed read, including end of stream before four bytes arrive, does not throw. It
     * returns an NbtCaptchaMessage holding the error text plus the exception message, so callers
     * must check the returned type.
     */
    public static AbstractPacket read(DataInputStream dis) {
        try {
            return new FloatValue(dis.readFloat());
        } catch (IOException e) {
            return new NbtCaptchaMessage(
                errorSite(readIndex & errorIndex, errorKey) + e.getMessage());
        }
    }

    @Override
    public int getType() {
        return typeId;
    }

    @Override
    public boolean equals(Object other) {
        // Answers come from the low bit of equalFlags or unequalFlags rather than from literals.
        // An identical reference goes to the equal branch, and a non-FloatValue goes to the
        // unequal branch.
        if (this != other) {
            if (!(other instanceof FloatValue)) {
                return (unequalFlags & 1) != 0;
            } else {
                FloatValue that = (FloatValue) other;
                // Uses primitive != so a NaN value is unequal to a different NaN-holding instance,
                // while 0.0f and -0.0f take the equal branch.
                return this.value != that.value ? (unequalFlags & 1) != 0 : (equalFlags & 1) != 0;
            }
        } else {
            return (equalFlags & 1) != 0;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the raw IEEE 754 bit pattern of the value, with no NaN canonicalisation.
        return Float.floatToRawIntBits(this.value);
    }

    public float getValue() {
        return this.value;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException {
        // Mirrors read(): writes the four bytes that readFloat() consumes.
        dos.writeFloat(this.getValue());
    }

    @Override
    public float echoFloat(float input) {
        // The argument is ignored; the stored value is returned.
        return this.getValue();
    }

    public String getTag() {
        // The index is masked before the lookup, so only the bits kept by tagMask select the table
        // entry.
        return tagSite(tagIndex & tagMask, tagKey);
    }

    @Override
    public String describe() {
        // The key passed on is the XOR of two static longs rather than a single stored key.
        return describeSite(describeIndex, descSeed ^ descMask);
    }

    @Override
    public String format() {
        // String concatenation renders the float with Float.toString, so 1.5f yields the prefix
        // followed by "1.5".
        return formatSite(formatIndex & formatMask, formatKey) + this.getValue();
    }

    static {
        // Both arrays must exist before initTables() writes into encodedStrings and before any
        // lookup reads either table.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        initTables();
    }

    /**
     * The cast to T is erased, so any Throwable, checked ones included, leaves unchanged; the
     * return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static void initTables() {
        try {
            desSeed = 4326288513396898633L;
            // Each 64-bit key is split into eight bytes, most significant first.
            long key = desSeed ^ 0x290e6c0ef8bc498eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory =
                SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Byte 0 is the top eight bits. For the key 0x0102030405060708 this gives 0x01.
            keyBytes[0] = (byte) ((int) (key >>> 64 - 8));
            for (int i = 1; i < 8; i++) {
                // Shifting left by 8*i drops the higher bytes and >>> 56 keeps the next one, so
                // that example key gives bytes 0x02 through 0x08 for i = 1 to 7.
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 64 - 8));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            // An all-zero eight-byte IV matches the eight-byte DES block size.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, iv);
            int caseCount = 1;

            // With caseCount set to 1 the loop runs only for i = 0, so case 0 alone fills entries
            // 0 to 3.
            for (int i = 0; i < caseCount; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = DescriptorDecryptor.unmask("", (byte) 14, 69);
                        encodedStrings[1] = StringDecoderC3.reveal("", (byte) 14, 70);
                        encodedStrings[2] = CipherStringDecoderE.deobfuscate("", (byte) 14, 68);
                        encodedStrings[3] = StringDecoder9.unscramble("", (byte) 14, 67);
                        break;
                    case 1:
                        encodedStrings[0] = StringCipher.unmask("", (byte) 14, 69);
                        encodedStrings[1] = CipherStringDecoderC.unmask("", (byte) 14, 69);
                        encodedStrings[2] = StringDecoderB.decrypt("", (byte) 14, 66);
                        encodedStrings[3] = ReflectionUtil.decode("", (byte) 14, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder10.unscramble("", (byte) 14, 67);
                        break;
                    case 4:
                        encodedStrings[0] = StringCipher.unscramble("", (byte) 14, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Slot 1 of SiteCache.cells holds a handle to a static method of this class with the bootstrap
     * shape (Lookup, String, MethodType) to Object. It is resolved once, and later calls reuse it.
     */
    private static MethodHandle bootstrapHandle() {
        SiteCache cache = (SiteCache) SiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache =
                    SiteCache.keep(
                        1,
                        MethodHandles.lookup()
                            .findStatic(FloatValue.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into matching LinkageErrors and cached, so every
                // later call rethrows the same error without retrying.
                cache = SiteCache.keep(1, null, SiteCache.failure(error));
            } catch (LinkageError error) {
                cache = SiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle) cache.get();
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class. asType adapts it to
     * the requested type, which for the lookups below is (int, long) to String.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                lookup.findStatic(
                        FloatValue.class,
                        new String(new byte[] {97}, StandardCharsets.UTF_8),
                        MethodType.fromMethodDescriptorString(
                            ErrorMessages.deobfuscate("", (byte) 105, 68),
                            FloatValue.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure is wrapped with the requested name and type in the
            // message, keeping the original as cause.
            throw new RuntimeException(
                StringDecoderQ.reveal("", (byte) 105, 70)
                    + name
                    + StringDecryptorF.unscramble("", (byte) 105, 67)
                    + type.toString(),
                e);
        }
    }

    // Resolved by name from bootstrap(); decrypts and caches the string at the given index.
    private static String a(int i, long seed)
        throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // Derives the DES key from the caller's seed. The four lookups pass different keys, so the
        // key chosen decides whether the ciphertext decrypts.
        long key = seed ^ 0x73L ^ 0x290e6c0ef8bc498eL;
        // Decrypts at most once per index when calls do not overlap. There is no locking, so
        // concurrent first calls may each decrypt and store the same entry.
        if (decodedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory =
                    SecretKeyFactory.getInstance(
                        new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A provider lookup failure becomes an unchecked exception carrying only fixed
                // text.
                throw new RuntimeException(StringDecoderD2.reveal("", (byte) 117, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 64 - 8));

            for (int ix = 1; ix < 8; ix++) {
                keyBytes[ix] = (byte) ((int) (key << ix * 8 >>> 64 - 8));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);
            // Base64 decode, then DES decrypt, then UTF-8 decode. An index outside either array
            // throws ArrayIndexOutOfBoundsException, and a wrong key typically fails in doFinal.
            decodedStrings[i] =
                new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[i];
    }

    private static String describeSite(int index, long key) {
        // Slot 0 belongs to describe(). Each lookup method owns a separate slot, and slot 1 holds
        // the bootstrap handle.
        SiteCache cache = (SiteCache) SiteCache.cells.get(0);
        if (cache == null) {
            try {
                Object callSite =
                    SiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                // keep() lets only the first stored result win, so racing threads all use one call
                // site.
                cache = SiteCache.keep(0, callSite, null);
            } catch (LinkageError error) {
                cache = SiteCache.keep(0, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) cache.get();
            // invokeExact needs the exact (int, long) to String type. Changing the argument types
            // or dropping the String cast would throw WrongMethodTypeException.
            return (String) callSite.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows the failure unchanged, including a cached LinkageError from get().
            throw SiteCache.pass(thrown);
        }
    }

    private static String tagSite(int index, long key) {
        // Same linking pattern as describeSite, using slot 2 for getTag().
        SiteCache cache = (SiteCache) SiteCache.cells.get(2);
        if (cache == null) {
            try {
                Object callSite =
                    SiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cache = SiteCache.keep(2, callSite, null);
            } catch (LinkageError error) {
                cache = SiteCache.keep(2, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) (cache.get());
            return (String) callSite.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw SiteCache.pass(thrown);
        }
    }

    private static String errorSite(int index, long key) {
        // Slot 3 serves the error prefix used by read().
        SiteCache cache = (SiteCache) SiteCache.cells.get(3);
        if (cache == null) {
            try {
                Object callSite =
                    SiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cache = SiteCache.keep(3, callSite, null);
            } catch (LinkageError error) {
                cache = SiteCache.keep(3, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) cache.get();
            return (String) callSite.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw SiteCache.pass(thrown);
        }
    }

    private static String formatSite(int index, long key) {
        // Slot 4 serves the prefix used by format().
        SiteCache cache = (SiteCache) SiteCache.cells.get(4);
        if (cache == null) {
            try {
                Object callSite =
                    SiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cache = SiteCache.keep(4, callSite, null);
            } catch (LinkageError error) {
                cache = SiteCache.keep(4, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) cache.get();
            return (String) callSite.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw SiteCache.pass(thrown);
        }
    }

    /**
     * This type must match the bootstrap method's parameters, or findStatic in bootstrapHandle()
     * fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types =
            new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Also the type that site() checks against the call site's target.
     */
    private static MethodType stringType() {
        Class<?>[] parameters =
            new Class[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds one link result per slot: either a value or the LinkageError that linking raised.
     */
    private static final class SiteCache {
        static final AtomicReferenceArray<FloatValue.SiteCache> cells =
            new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        SiteCache(Object first, LinkageError second) {
            this.value = first;
            this.error = second;
        }

        /**
         * compareAndSet only installs into an empty slot, and the read afterwards returns
         * whichever entry won, which may be another thread's.
         */
        static FloatValue.SiteCache keep(int index, Object first, LinkageError second) {
            cells.compareAndSet(
                index, null, new FloatValue.SiteCache(first, second));
            return (FloatValue.SiteCache) cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A stored error is thrown on every access, so a failed link is never retried.
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Requires a handle taking a Lookup first and at least two parameters, and args[2] to be a
         * Class. The result is passed through an identity handle of that class, which casts it.
         */
        static Object constant(MethodHandle bootstrapHandle, Object... args) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2
                    || bootstrapHandle.type().parameterType(0)
                        != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrapHandle.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Calls the bootstrap handle with (lookup, name, type) and accepts the result only if it
         * is a CallSite whose target type equals the requested type.
         */
        static Object site(MethodHandle bootstrapHandle, Object... args) {
            try {
                Object site = bootstrapHandle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                // Errors pass through unchanged; any other Throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to its LinkageError counterpart, or returns an existing
         * LinkageError cause directly.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            } else {
                Object error =
                    new IncompatibleClassChangeError(failure.getMessage());
                if (failure instanceof IllegalAccessException) {
                    error = new IllegalAccessError(failure.getMessage());
                }

                if (failure instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(failure.getMessage());
                }

                if (failure instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(failure.getMessage());
                }

                ((LinkageError) error)
                    .initCause(failure.getCause() == null ? failure : failure.getCause());
                return (LinkageError) error;
            }
        }

        /**
         * Same unchecked rethrow as rethrow(), letting lookup callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
