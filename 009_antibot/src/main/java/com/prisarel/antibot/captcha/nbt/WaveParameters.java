/*
 * Provides a captcha packet with a fixed packet id, an enabled flag and a text that is decrypted
 * when asked for. The static initializer derives the keys and sizes, allocates both string arrays
 * and fills the encoded slot. getText goes through siteCall, which links a MutableCallSite through
 * a bootstrap method handle and invokes it with a string index and a key. createCallSite builds
 * such a call site targeting the static method a, which decrypts the Base64 entry with a DES key
 * and caches the plaintext. CallSiteCache keeps the linked handles, or the linkage failure, in two
 * atomic slots that later calls reuse.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderH2;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.StringDecoderC4;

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

final class WaveParameters extends CaptchaPacket {
    /**
     * XORed with keySeed in getText to form the key handed to the call site.
     */
    private static long keyMask;
    private static long cipherKey2;
    private static int cacheSize;
    private static int encodedSize;
    private static int typeId;
    private static int enabledFlag;
    /**
     * Plaintext cache indexed like encodedStrings; a null entry means the entry has not been
     * decrypted yet.
     */
    private static String[] decodedStrings;
    private static int siteIndex = 0;
    private static long keySeed;
    private static String[] encodedStrings;

    // Decrypts and caches the string at the given index; looked up by the name "a" in createCallSite.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key handed in is XORed with two constants before use, so callers pass a pre-mixed
        // value rather than the raw DES key.
        long mixedKey = key ^ 0x31L ^ 0xfbc94aed8cfdf97dL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(
                        StringDecoderE.decode(""
                                , (byte) 26
                                , 68));
            }
            // Splits the 64-bit key into eight bytes, most significant first: for
            // 0x0102030405060708, shifting left by k*8 and then right by 56 leaves byte k+1,
            // giving 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (mixedKey << k * 8 >>> 56);
            }
            // A zero IV is used, so decryption depends only on the key bytes and the Base64 data.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        // Later calls with the same index return the cached string without touching the cipher.
        return decodedStrings[index];
    }

    @Override
    public boolean isEnabled() {
        // enabledFlag is set to Integer.reverse(Integer.MIN_VALUE), which is 1, so this returns
        // true.
        return enabledFlag != 0;
    }

    @Override
    public String getText() {
        // siteIndex is 0, the only slot in the one-element arrays.
        return siteCall(siteIndex, keyMask ^ keySeed);
    }
    static {
        keyMask = Long.reverse(2884391442315271381L);
        keySeed = Long.reverse(-8358680908399640576L);
        typeId = Integer.reverse(0);
        // Reversing MIN_VALUE, the single high bit, moves it to bit 0, giving 1.
        enabledFlag = Integer.reverse(Integer.MIN_VALUE);
        // Java masks int shift distances to their low five bits; 224 and -224 (~224+1) both mask
        // to 0, so this is (1 | 1) & -1, which is 1.
        cacheSize = (1 >>> 224 | 1 << ~224 + 1) & ~0;
        encodedSize = Integer.reverse(Integer.MIN_VALUE);
        // Both arrays must exist before loadEncodedStrings runs, since it writes into
        // encodedStrings.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        loadEncodedStrings();
    }

    private static void loadEncodedStrings() {
        try {
            cipherKey2 = -6108281837139337196L;
            long key = cipherKey2 ^ 0xfbc94aed8cfdf97dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // With count fixed at 1 the loop runs only step 0, so encodedStrings[0] comes from
            // StringDecoderF.
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = StringDecoderF.decode("", (byte) 126, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderF2.decode("", (byte) 126, 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderH2.decode("", (byte) 126, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderC4.decode("", (byte) 126, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked exception leave the static initializer without being declared
            // or wrapped here.
            throw rethrow(thrown);
        }
    }

    @Override
    public void writeTo3(DataOutputStream stream) throws IOException {
        // Delegates to the writeTo inherited from CaptchaPacket.
        writeTo(stream);
    }

    @Override
    public int getPacketId() {
        // typeId is Integer.reverse(0), which is 0.
        return typeId;
    }

    private static Object createCallSite(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // Resolves the static method whose one-byte name is ASCII 97, using a method type read
            // from a descriptor, then adapts it with asType to the type the call site asks for.
            return new MutableCallSite(lookup.findStatic(WaveParameters.class, new String(new byte[]{97},
                    StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessageDecoder.decode("",
                    (byte) 102, 66), WaveParameters.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The error message includes the requested name and type to identify the failed link.
            throw new RuntimeException(StringDecoderA3.decode("", (byte) 102, 70) + s + StringDecoderA.decode("", (byte) 102, 67) + type.toString(), e);
        }
    }

    /**
     * Generic sneaky throw; the RuntimeException return type lets callers write "throw rethrow(t)"
     * so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String siteCall(int index, long key) {
        // Slot 0 holds the linked call site; the bootstrap runs only while that slot is empty.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                // A LinkageError is stored too, so every later call rethrows it from get instead
                // of retrying the bootstrap.
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact takes its type from this call, (int,long)String; changing the cast or
            // argument types would fail with WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle, or the error from looking it up.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(WaveParameters.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into the matching LinkageError so that one
                // error type can be cached and thrown.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType callSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallSiteCache {

        /**
         * Two slots: 0 for the call site, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(2);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so when threads race, the first stored
            // result wins and every caller gets that stored value back.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown on every access rather than returning null.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap result must be a CallSite whose target type equals arguments[2],
                // the requested call-site type; otherwise the link fails.
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap that takes a Lookup first and at least two parameters, then
                // passes its result through an identity handle for the class in arguments[2].
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned as is; otherwise the exception kind picks
            // the error type, with IncompatibleClassChangeError as the default.
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            // The cause is set to the original cause when there is one, else to the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
