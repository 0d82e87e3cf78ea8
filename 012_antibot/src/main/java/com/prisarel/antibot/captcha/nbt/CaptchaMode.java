/*
 * Wraps one int code as an NbtTag. It is built from an int or from a boolean (true gives 1, false
 * gives 0), written and read as a 4-byte int, and compared or tested as set only through that
 * code. Its display strings are not held as literals: name, label, suffix and read-error prefix
 * each go through their own lazily linked call site, invoked with an (int id, long seed) pair and
 * cached in LinkageCache. Method a decodes, decrypts and caches one string per index. The static
 * block must allocate both string arrays before initStrings fills encodedStrings4.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.CipherErrorDecoder;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.ByteStringDecoder;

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

public class CaptchaMode extends NbtTag {

    /**
     * Integer.reverse mirrors the bit order, so 2^29 becomes 2^2 and the decrypted-string cache
     * gets 4 slots.
     */
    private static int cacheSize5 = Integer.reverse(536870912);
    private static long labelSeed = Long.reverse(-6026281243545577103L);
    /**
     * Shifts take their distance mod 32: 66 gives 2 and -66 gives 30, so 4>>>2 is 1 and 4<<30
     * overflows to 0, giving trueCode = 1.
     */
    private static int trueCode = 4 >>> 66 | 4 << ~66 + 1;
    private static int errorId = (0 >>> 204 | 0 << -204) & ~0;
    private static long nameSeedB = Long.reverse(-5764607523034234880L);
    private static int enabledWhenZero = Integer.reverse(0);
    private static int equalsWhenDiffer = Integer.reverse(0);
    private static long decryptKey;
    private static int falseCode = 0 >>> 7 | 0 << -7;
    /**
     * 198 mod 32 is 6 and -198 mod 32 is 26, so 64>>>6 is 1 and 64<<26 overflows to 0, making
     * equalsWhenSame 1.
     */
    private static int equalsWhenSame = 64 >>> 198 | 64 << -198;
    private static long textSeed = Long.reverse(-6026281243545577103L);
    /**
     * 190 mod 32 is 30, so 1>>>30 is 0, while -190 mod 32 is 2, so 1<<2 is 4. That sizes
     * encodedStrings4 to 4, matching the id fields 0 to 3.
     */
    private static int encodedCount3 = 1 >>> 190 | 1 << ~190 + 1;
    private static int labelId = Integer.reverse(1073741824);
    private static int nameId = (3 >>> 0 | 3 << -0) & ~0;
    /**
     * 0xC0000000 has bits 31 and 30 set, and reversing moves them to bits 1 and 0, so getId
     * returns 3.
     */
    private static int rank = Integer.reverse(-1073741824);
    private static int textId = Integer.reverse(Integer.MIN_VALUE);
    private static int enabledWhenSet = Integer.reverse(Integer.MIN_VALUE);
    private static long nameSeedA = Long.reverse(2044169288702351729L);
    private static int flaggedWhenSet = Integer.reverse(Integer.MIN_VALUE);
    private static int flaggedWhenZero = (0 >>> 26 | 0 << ~26 + 1) & ~0;
    private static long errorSeed = Long.reverse(-6026281243545577103L);
    private static String[] decodedCache2;
    /**
     * The only instance state, so hashCode, equals, write, isSet and getSize all derive from it.
     */
    public final int code;
    private static String[] encodedStrings4;

    /**
     * Maps a flag onto the int form: true becomes trueCode (1) and false becomes falseCode (0).
     */
    public CaptchaMode(boolean seedZ) {
        this(seedZ ? trueCode : falseCode);
    }

    public CaptchaMode(int errorSaltC) {
        this.code = errorSaltC;
    }

    @Override
    public int identityInt(int indexI) {
        return getCode();
    }

    @Override
    public boolean identityBoolean(boolean seedZ) {
        // With flaggedWhenSet = 1 and flaggedWhenZero = 0, this returns code != 0, and the
        // argument is ignored.
        return getCode() != 0 ? (flaggedWhenSet & 1) != 0 : (flaggedWhenZero & 1) != 0;
    }

    @Override
    public int getId() {
        return rank;
    }

    public int getCode() {
        return this.code;
    }

    @Override
    public String getSuffix() {
        return decryptSuffix(textId, textSeed) + this.getCode();
    }

    public String getLabel() {
        return decryptLabel(labelId, labelSeed);
    }

    @Override
    public String getName() {
        return decryptName(nameId, nameSeedA ^ nameSeedB);
    }

    @Override
    public int getSize() {
        return this.getCode();
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        stream.writeInt(this.code);
    }

    @Override
    public boolean isSet() {
        return this.getCode() != 0 ? (enabledWhenSet & 1) != 0 : (enabledWhenZero & 1) != 0;
    }

    /**
     * A stream error does not propagate; it is turned into an EncodedStrings tag carrying the
     * decrypted prefix (errorId 0) plus the exception message.
     */
    public static NbtTag read(DataInputStream stream) {
        try {
            return new CaptchaMode(stream.readInt());
        } catch (IOException flagE) {
            return new EncodedStrings(decryptErrorPrefix(errorId, errorSeed) + flagE.getMessage());
        }
    }

    @Override
    public int hashCode() {
        return this.code;
    }

    @Override
    public boolean equals(Object errorSaltA) {
        return this != errorSaltA && (!(errorSaltA instanceof CaptchaMode) || ((CaptchaMode)errorSaltA).code != this.code) ? (equalsWhenDiffer & 1) != 0 : (equalsWhenSame & 1) != 0;
    }

    // Looked up by name from the bootstrap method below.
    private static String a(int indexI, long limitL) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is mixed with two constants to form the 64-bit key material. The same
        // index is later served from decodedCache2 without calling the cipher again.
        long j = limitL ^ 0xdL ^ 0x4c32847e0e84dd08L;
        // Decryption is done once per index. Afterwards the cached string is returned, so the
        // index must lie within the 4-slot arrays.
        if (decodedCache2[indexI] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance("");
                keyFactory = SecretKeyFactory.getInstance("");
            } catch (Exception flagE) {
                throw new RuntimeException(StringDecoderA3.decrypt("", (byte) 83, 66));
            }
            // The key bytes are taken from j most significant first: byte k is (j << 8k) >>> 56.
            // For j = 0x0102030405060708 the key is {1,2,3,4,5,6,7,8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(j >>> 56);
            for (int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte)(j << k * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; its decoded bytes are decrypted and read as UTF-8.
            decodedCache2[indexI] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings4[indexI])), StandardCharsets.UTF_8);
        }
        return decodedCache2[indexI];
    }

    // Bootstrap for the call sites below; links them to the string decryptor.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaMode.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecryptorF.unmask("", (byte) 62, 68),
                            CaptchaMode.class.getClassLoader())).asType(type));
        } catch (Exception flagE) {
            throw new RuntimeException(StringDecoderD.decipher("", (byte) 62, 69) + name
                    + StringDecoderJ.decode("", (byte) 62, 65) + type.toString(), flagE);
        }
    }

    private static void initStrings() {
        try {
            // decryptKey is set here as a side effect, and the same key derivation as in a is
            // repeated.
            long l = decryptKey = -8170730816945882568L;
            long j = l ^ 0x4c32847e0e84dd08L;
            Cipher cipher = Cipher.getInstance("");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(j >>> 56);
            for (int j2 = 1; j2 < 8; ++j2) {
                keyBytes[j2] = (byte)(j << j2 * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            // Each case assigns entries of encodedStrings4 by index. a later reads those entries,
            // so they must be filled before any string is requested.
            for (int i = 0; i < rounds; ++i) {
                switch (i) {
                    case 0: {
                        encodedStrings4[0] = StringDecoderB3.unscramble("", (byte) 63, 67);
                        encodedStrings4[1] = StringDecoderJ.unscramble("", (byte) 63, 67);
                        encodedStrings4[2] = StringDecoder2.unmask("", (byte) 63, 68);
                        encodedStrings4[3] = StringDecoderA.unmask("", (byte) 63, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings4[0] = StringDecoder06.unmask("", (byte) 63, 68);
                        encodedStrings4[1] = StringDecoder11.decode("", (byte) 63, 65);
                        encodedStrings4[2] = ByteStringDecoder.decrypt("", (byte) 63, 66);
                        encodedStrings4[3] = CipherErrorDecoder.decipher("", (byte) 63, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings4[0] = StringDecoderA3.reveal("", (byte) 63, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings4[0] = StringDecoderA2.decrypt("", (byte) 63, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable j) {
            // rethrow lets any Throwable, checked ones included, leave a static initializer path
            // without being wrapped.
            throw CaptchaMode.rethrow(j);
        }
    }

    /**
     * Erasure makes the cast to T unchecked, so the original throwable is thrown as is. The
     * RuntimeException return type only lets callers write "throw rethrow(j)".
     */
    private static <T extends java.lang.Throwable> RuntimeException rethrow(Throwable j) throws T {
        throw (T) j;
    }

    private static String decryptLabel(int id, long seed) {
        // Slot 0 holds the linked site for labels. The first caller links it, and later callers
        // reuse the stored result or its stored error.
        LinkageCache linked = LinkageCache.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                linked = LinkageCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape that siteType declares; site
            // has already checked that the target matches it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the bootstrap-shaped static method that all four string
        // sites share.
        LinkageCache linked = LinkageCache.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(1,
                        MethodHandles.lookup().findStatic(CaptchaMode.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are converted into the matching LinkageError before
                // caching, so get() only ever throws errors.
                linked = LinkageCache.keep(1, null, LinkageCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCache.keep(1, null, error);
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

    private static String decryptName(int id, long seed) {
        // Same pattern as decryptLabel, using slot 2; getName passes nameSeedA ^ nameSeedB as the
        // seed.
        LinkageCache linked = LinkageCache.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    private static String decryptSuffix(int id, long seed) {
        // Same lazy-link pattern, using slot 3, for the text behind getSuffix.
        LinkageCache linked = LinkageCache.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(3, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    private static String decryptErrorPrefix(int id, long seed) {
        // Same pattern, using slot 4, for the prefix read() adds to I/O error messages.
        LinkageCache linked = LinkageCache.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(4, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    static {
        // Static initializers run in textual order, so cacheSize5 and encodedCount3 are already
        // set when these arrays are sized. initStrings must come after both allocations.
        decodedCache2 = new String[cacheSize5];
        encodedStrings4 = new String[encodedCount3];
        CaptchaMode.initStrings();
    }

    private static final class LinkageCache {
        /**
         * Five slots, indexed 0 to 4, one per lazily linked value. Each slot is written at most
         * once.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        LinkageCache(Object object, LinkageError error) {
            this.value = object;
            this.error = error;
        }

        static LinkageCache keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet only installs a value into an empty slot. When threads race, the
            // loser's object is dropped and everyone returns the first stored value.
            cells.compareAndSet(n, null, new LinkageCache(object, linkageError));
            return cells.get(n);
        }

        /**
         * A cached failure is rethrown on every call, so a slot never yields a value after linking
         * has failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type). The result is rejected unless it is a
         * CallSite whose target type equals the requested type in objectArray[2].
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Requires at least two parameters with a Lookup first. The bootstrap result is
                // then passed through an identity handle for the class in objectArray[2], which
                // casts it to that type.
                if (methodHandle.type().parameterCount() < 2
                        || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A cause that is already a LinkageError is returned directly. Otherwise the exception
         * type picks the error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
         * IncompatibleClassChangeError by default.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return LinkageError.class.cast(reflectiveOperationException.getCause());
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the original cause when there is one; otherwise it is the
            // reflective exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Rethrows any throwable unchecked through an erased cast, like rethrow in the outer
         * class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
