/*
 * Wraps one float for a binary tag format, written and read as four bytes through DataOutputStream
 * and DataInputStream. Its label, kind, suffix and read-error text come from an encrypted string
 * table instead of literals. Each text getter calls a linkSite method with an (int, long) pair. On
 * first use that method links a call site through CallSiteCache and bootstrap to the static method
 * a. a decrypts the table entry and caches it. The static initializer must fill encodedStrings6
 * and size decodedStrings4 before any of these getters runs.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderBeta;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.ConfigStringDecoder;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringCipherG;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecryptorH;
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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FloatValue extends Packet {
    private static long seedA;
    private static long seedB;
    private static int offsetA;
    private static long seedC;
    private static long seedD;
    private static int offsetB;
    private static long seedE;
    private static long seedF;
    private static int maskA;
    private static int maskB;
    private static long seedG;
    private static int flagsA;
    private static int flagsB;
    private static int flagsC;
    private static int cacheSize;
    private static int tableSize;
    private static String[] decodedStrings4;
    private static String[] encodedStrings6;
    private static long cipherKey;
    /**
     * Set once in the constructor. It backs getValue, hashCode, equals and both serialized forms.
     */
    public final float value;
    private static int offsetC = Integer.reverse(0);

    static {
        seedA = Long.reverse(4575073301404325785L);
        seedB = Long.reverse(5476377146882523136L);
        offsetA = (65536 >>> 48) | (65536 << ~48 + 1);
        seedC = Long.reverse(4575073301404325785L);
        seedD = Long.reverse(5476377146882523136L);
        offsetB = (131072 >>> 112) | (131072 << ~112 + 1);
        seedE = Long.reverse(4575073301404325785L);
        seedF = Long.reverse(5476377146882523136L);
        maskA = (805306368 >>> 220) | (805306368 << ~220 + 1);
        maskB = Integer.reverse(-1);
        seedG = Long.reverse(8322068191376578457L);
        flagsA = Integer.reverse(-1610612736);
        flagsC = (16777216 >>> 56) | (16777216 << ~56 + 1);
        flagsB = Integer.reverse(0);
        cacheSize = (8 >>> 97) | (8 << ~97 + 1);
        tableSize = (256 >>> 230) | (256 << ~230 + 1);
        // Decrypted strings are cached here by index, so any index passed to a must be below
        // cacheSize.
        decodedStrings4 = new String[cacheSize];
        encodedStrings6 = new String[tableSize];
        // Runs last because it writes into encodedStrings6, which must already be allocated above.
        initTables();
    }

    public FloatValue(float value) {
        this.value = value;
    }

    @Override
    public float asFloat() {
        return getValue();
    }

    @Override
    public float resolve(float scale) {
        return getValue();
    }

    @Override
    public int getType() {
        return flagsA;
    }

    /**
     * Consumes exactly four bytes, big-endian, matching write7. A read failure does not escape: it
     * becomes an NbtCaptcha2 whose text is a table string followed by the exception message.
     */
    public static Packet read(final DataInputStream input) {
        try {
            return new FloatValue(input.readFloat());
        } catch (IOException e) {
            return new NbtCaptcha2(linkSite0(offsetC, seedA ^ seedB) + e.getMessage());
        }
    }

    @Override
    public String getSuffix() {
        // The suffix is a table string with the float appended by string concatenation, so 1.5f
        // contributes "1.5".
        return linkSite1(offsetA, seedC ^ seedD) + getValue();
    }

    @Override
    public boolean equals(Object o) {
        // A different object that is not a FloatValue, or that holds a different float by the !=
        // test, gets the low bit of flagsB. The same instance, or an equal float, gets the low bit
        // of flagsC. Because != is used, a separate NaN value takes the first branch, and 0.0f
        // against -0.0f takes the second.
        return this != o && (!(o instanceof FloatValue) || ((FloatValue) o).value != value) ? (flagsB & 1) != 0 : (flagsC & 1) != 0;
    }

    @Override
    public void write7(final DataOutputStream output) throws IOException {
        // Writes the same four-byte IEEE form that read expects, so a round trip keeps the exact
        // bits.
        output.writeFloat(getValue());
    }

    @Override
    public String getKind() {
        return linkSite2(maskA & maskB, seedG);
    }

    public float getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // Uses the raw IEEE bits, so 1.0f hashes to 0x3F800000.
        return Float.floatToRawIntBits(value);
    }

    public String getLabel() {
        return linkSite3(offsetB, seedE ^ seedF);
    }

    // Bootstrap for the string call sites: binds to the static method named "a" below.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The found method handle is adapted with asType to the type requested at the call site
        // and held in a MutableCallSite. Any lookup failure becomes a RuntimeException whose
        // message includes the requested name and type.
        try {
            return new MutableCallSite(lookup.findStatic(FloatValue.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(XorStringDecoder.decodeEntry("", (byte) 125, 68),
                            FloatValue.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderD.decodeText("", (byte) 125, 66) + name
                    + StringDecryptorH.decodeMessage("", (byte) 125, 70) + type.toString(), e);
        }
    }

    /**
     * Fills the encoded string table before a can decrypt it. Any failure, checked or not, is
     * rethrown unchanged through rethrow, so it surfaces from the static initializer.
     */
    private static void initTables() {
        try {
            cipherKey = -7356583941891440900L;
            // The key derivation here differs from the one in a, which also XORs in 0x32.
            long cacheKey = cipherKey ^ 0xf4bc281eb705a1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64-bit key into 8 bytes, most significant first. Index 0 takes bits
            // 63..56. For i = 1, a left shift of 8 followed by >>> 56 leaves bits 55..48, and so
            // on down to the lowest byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(cacheKey >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte)(cacheKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec reads the first 8 bytes of keyBytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int cipherStringsJ = 1;
            // With a bound of 1, the body runs once, for index 0, and that branch fills table
            // slots 0 through 3.
            for(int stringDecoderD = 0; stringDecoderD < cipherStringsJ; stringDecoderD++) {
                switch (stringDecoderD) {
                    case 0:
                        encodedStrings6[0] = StringCipherG.decodeLiteral("", (byte)73, 69);
                        encodedStrings6[1] = StringDecoderA.decodeValue("", (byte)73, 67);
                        encodedStrings6[2] = ConfigStringDecoder.decodeText("", (byte)73, 66);
                        encodedStrings6[3] = StringDecoderJ.decodeEntry("", (byte)73, 68);
                        break;
                    case 1:
                        encodedStrings6[0] = CaptchaStringDecoder.decodeValue("", (byte)73, 67);
                        encodedStrings6[1] = StringDecoderE2.decodeString("", (byte)73, 65);
                        encodedStrings6[2] = StringDecoderE.decodeEntry("", (byte)73, 68);
                        encodedStrings6[3] = ErrorMessages.decodeEntry("", (byte)73, 68);
                        break;
                    case 2:
                        encodedStrings6[0] = StringDecoderE2.decodeString("", (byte)73, 65);
                        break;
                    case 4:
                        encodedStrings6[0] = StringDecoderBeta.decodeString("", (byte)73, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Decrypts and caches a string table entry; looked up by the name "a" from bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException{
        // The key comes from the caller's seed, so each call site passes the seed matching the
        // entry it asks for.
        long cacheKey = seed ^ 0x32L ^ 0xf4bc281eb705a1L;
        // Decrypts only on the first request for an index. Later calls return the cached String.
        if (decodedStrings4[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder2.decodeEntry("", (byte)99, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(cacheKey >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte)(cacheKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text. It is decoded to bytes, decrypted, and read as
            // UTF-8.
            decodedStrings4[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings6[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings4[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 of CallSiteCache.cells holds this site. Once a call site or a LinkageError is stored
     * there, later calls reuse it without linking again.
     */
    private static String linkSite0(int callSiteIndex, long linkSeed) {
        CallSiteCache slot = CallSiteCache.cells.get(0);
        if (slot == null) {
            try {
                // Linking needs the bootstrap handle from slot 1 and the (int, long) to String
                // type. site checks that the returned target has exactly that type.
                slot = CallSiteCache.keep(0, CallSiteCache.site(linkBootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // from slot.get().
                slot = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static argument types and the String cast to match
            // linkSiteType exactly. Exceptions from the target pass through CallSiteCache.pass
            // without wrapping.
            return (java.lang.String) ((CallSite) slot.get()).getTarget().invokeExact(callSiteIndex, linkSeed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Looks up a static method of this class with the bootstrap signature and caches it in slot 1.
     * Reflective failures are turned into the matching LinkageError by failure and cached like
     * other errors.
     */
    private static java.lang.invoke.MethodHandle linkBootstrapHandle() {
        CallSiteCache slot = CallSiteCache.cells.get(1);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(FloatValue.class, "", linkBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                slot = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                slot = CallSiteCache.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) slot.get();
    }

    /**
     * Builds (Lookup, String, MethodType) to Object, the shape bootstrap declares.
     */
    private static java.lang.invoke.MethodType linkBootstrapType() {
        Class<?>[] parameterTypes = new Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameterTypes);
    }

    /**
     * Builds (int, long) to String. Every linkSite target must have exactly this type.
     */
    private static java.lang.invoke.MethodType linkSiteType() {
        Class<?>[] parameterTypes = new Class[]{int.class, long.class};
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameterTypes);
    }

    /**
     * Same scheme as linkSite0, cached in slot 2.
     */
    private static String linkSite1(int callSiteIndex, long linkSeed) {
        CallSiteCache slot = CallSiteCache.cells.get(2);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(2, CallSiteCache.site(linkBootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError error) {
                slot = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) slot.get()).getTarget().invokeExact(callSiteIndex, linkSeed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme as linkSite0, cached in slot 3.
     */
    private static String linkSite2(int callSiteIndex, long linkSeed) {
        CallSiteCache slot = CallSiteCache.cells.get(3);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(3, CallSiteCache.site(linkBootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError error) {
                slot = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) slot.get()).getTarget().invokeExact(callSiteIndex, linkSeed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme as linkSite0, cached in slot 4.
     */
    private static String linkSite3(int callSiteIndex, long linkSeed) {
        CallSiteCache slot = CallSiteCache.cells.get(4);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(4, CallSiteCache.site(linkBootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError error) {
                slot = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) slot.get()).getTarget().invokeExact(callSiteIndex, linkSeed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Each instance holds either a linked value or the LinkageError from trying to link it. get
     * throws the error if one is present.
     */
    private static final class CallSiteCache {
        /**
         * There are five slots: 0, 2, 3 and 4 hold call sites, and slot 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet only stores into an empty slot. Threads racing on the first link all
            // return whichever entry landed first.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and requires a CallSite whose target
         * type equals argument 2. Errors propagate as they are, and any other throwable is wrapped
         * in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... bootstrapArguments) {
            try {
                Object result = bootstrap.invokeWithArguments(bootstrapArguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(bootstrapArguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... bootstrapArguments) {
            try {
                // Rejects bootstrap handles with fewer than two parameters or whose first
                // parameter is not Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Invokes the bootstrap and passes its result through an identity handle for the
                // class given as argument 2, which casts it to that type.
                return MethodHandles.identity((Class) bootstrapArguments[2]).invoke(bootstrap.invokeWithArguments(bootstrapArguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as is, not wrapped again.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // Defaults to IncompatibleClassChangeError. The checks below replace it for access,
            // missing-method and missing-field failures, and the cause is set to the original
            // cause or, if there is none, the exception itself.
            LinkageError replacement = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                replacement = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                replacement = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                replacement = new NoSuchFieldError(error.getMessage());
            }
            replacement.initCause(error.getCause() == null ? error : error.getCause());
            return replacement;
        }

        /**
         * Rethrows the given throwable unchecked and unchanged, by the same erasure trick as
         * rethrow.
         */
        static RuntimeException pass(Throwable error) {
            return sneak(error);
        }

        @SuppressWarnings("unchecked")
        private static <Q extends Throwable> RuntimeException sneak(Throwable error) throws Q {
            throw (Q) error;
        }
    }
}
