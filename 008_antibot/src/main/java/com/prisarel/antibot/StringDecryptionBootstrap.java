package com.prisarel.antibot;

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

public class StringDecryptionBootstrap {
    private static int indexNineSecond;
    private static String[] decodedStrings;
    private static int indexFiveSecond;
    private static int indexNine;
    private static int indexThree;
    private static String bootKey;
    private static int indexTenSecond;
    private static int indexTwo;
    private static long splitKeyRightFifth;
    private static long splitKeyRightSeventh;
    private static long splitKeyRightSecond;
    private static long stringKeyEighth;
    private static long splitKeyRightFourth;
    private static int indexSixteen;
    private static int indexTwelveSecond;
    private static long bootKeyLeft;
    private static int indexTwoSecond;
    private static long splitKeyRightThird;
    private static long stringKeySecond;
    private static int indexOneSecond;
    private static String[] encodedStrings;
    private static int indexFourSecond;
    private static int indexZeroThird;
    private static int indexThreeSecond;
    private static int minusOneThird;
    private static int minusOneSecond;
    private static int indexFive;
    private static int indexTwoThird;
    private static int indexOneThird;
    private static int minusOne;
    private static long splitKeyLeftFourth;
    private static long bootKeyRight;
    private static int indexNineThird;
    private static int indexSixThird;
    private static int indexZero;
    private static int indexFourteenThird;
    private static long splitKeyLeftFifth;
    private static long stringKeyThird;
    private static int indexThirteenThird;
    private static int indexFour;
    private static int indexZeroSecond;
    private static long splitKeyRightSixth;
    private static int indexThreeThird;
    private static int indexEleven;
    private static long splitKeyRight;
    private static long stringKeySixth;
    private static long stringKey;
    private static int indexTwelve;
    private static long splitKeyLeftThird;
    private static long splitKeyRightEighth;
    private static int minusOneFourth;
    private static long stringKeyNinth;
    private static int indexElevenThird;
    private static int bootKeyIndex;
    private static int indexOne;
    private static int indexFiveThird;
    private static int indexTen;
    private static int indexSixSecond;
    private static int indexFourteen;
    private static long splitKeyLeftSixth;
    private static long stringKeyFifth;
    private static int indexTwelveThird;
    private static long stringKeyTenth;
    private static int decodedCount;
    private static int indexFourteenSecond;

    // Fills the constant pool of ObfuscatedConstants and resolves its boot key through the call site below.
    static {
        // Every value here is computed at run time by Integer.reverse, Integer.rotateRight or
        // Long.reverse, so the stored value is not the literal written. rotateRight uses only the
        // low five bits of its distance: a distance of 104 acts as 104 mod 32 = 8.
        ObfuscatedConstants.indexZero = Integer.rotateRight(0, 104);
        ObfuscatedConstants.minusOne = Integer.reverse(-1);
        ObfuscatedConstants.stringKey = Long.reverse(6962768857687042898L);
        ObfuscatedConstants.indexFourteen = Integer.rotateRight(14336, 234);
        ObfuscatedConstants.indexZeroSecond = Integer.rotateRight(0, 180);
        ObfuscatedConstants.indexOne = Integer.reverse(Integer.MIN_VALUE);
        ObfuscatedConstants.minusOneSecond = Integer.rotateRight(-1, 54);
        ObfuscatedConstants.stringKeySecond = Long.reverse(6962768857687042898L);
        ObfuscatedConstants.indexOneSecond = Integer.reverse(Integer.MIN_VALUE);
        ObfuscatedConstants.indexTwo = Integer.rotateRight(128, 6);
        ObfuscatedConstants.splitKeyLeft = Long.reverse(5377501788852628306L);
        ObfuscatedConstants.splitKeyRight = Long.reverse(3026418949592973312L);
        ObfuscatedConstants.indexTwoSecond = Integer.reverse(1073741824);
        ObfuscatedConstants.indexThree = Integer.rotateRight(393216, 81);
        ObfuscatedConstants.stringKeyThird = Long.reverse(6962768857687042898L);
        ObfuscatedConstants.indexThreeSecond = Integer.reverse(-1073741824);
        ObfuscatedConstants.indexFour = Integer.rotateRight(8192, 203);
        ObfuscatedConstants.indexFourSecond = Integer.rotateRight(32768, 13);
        ObfuscatedConstants.splitKeyLeftSecond = Long.reverse(5377501788852628306L);
        ObfuscatedConstants.splitKeyRightSecond = Long.reverse(3026418949592973312L);
        ObfuscatedConstants.indexFive = Integer.reverse(-1610612736);
        ObfuscatedConstants.indexSix = Integer.rotateRight(3145728, 147);
        ObfuscatedConstants.indexFiveSecond = Integer.rotateRight(80, 164);
        ObfuscatedConstants.minusOneThird = Integer.rotateRight(-1, 133);
        ObfuscatedConstants.stringKeyFourth = Long.reverse(6962768857687042898L);
        ObfuscatedConstants.indexSeven = Integer.rotateRight(896, 71);
        ObfuscatedConstants.indexEight = Integer.reverse(268435456);
        ObfuscatedConstants.indexSixSecond = Integer.rotateRight(3, 31);
        ObfuscatedConstants.minusOneFourth = Integer.reverse(-1);
        ObfuscatedConstants.stringKeyFifth = Long.reverse(6962768857687042898L);
        ObfuscatedConstants.indexNine = Integer.reverse(-1879048192);
        ObfuscatedConstants.indexTen = Integer.rotateRight(40, 194);
        ObfuscatedConstants.indexSevenSecond = Integer.reverse(-536870912);
        ObfuscatedConstants.splitKeyLeftThird = Long.reverse(5377501788852628306L);
        ObfuscatedConstants.splitKeyRightThird = Long.reverse(3026418949592973312L);
        ObfuscatedConstants.indexEleven = Integer.rotateRight(44, 162);
        ObfuscatedConstants.indexTwelve = Integer.reverse(805306368);
        ObfuscatedConstants.indexEightSecond = Integer.rotateRight(512, 70);
        ObfuscatedConstants.splitKeyLeftFourth = Long.reverse(5377501788852628306L);
        ObfuscatedConstants.splitKeyRightFourth = Long.reverse(3026418949592973312L);
        ObfuscatedConstants.indexThirteen = Integer.rotateRight(218103808, 88);
        ObfuscatedConstants.indexNineSecond = Integer.reverse(-1879048192);
        ObfuscatedConstants.stringKeySixth = Long.reverse(6962768857687042898L);
        ObfuscatedConstants.indexFourteenSecond = Integer.reverse(1879048192);
        ObfuscatedConstants.indexZeroThird = Integer.rotateRight(0, 137);
        ObfuscatedConstants.indexTenSecond = Integer.reverse(1342177280);
        ObfuscatedConstants.stringKeySeventh = Long.reverse(6962768857687042898L);
        ObfuscatedConstants.indexOneThird = Integer.rotateRight(2097152, 85);
        ObfuscatedConstants.indexElevenSecond = Integer.rotateRight(180224, 110);
        ObfuscatedConstants.stringKeyEighth = Long.reverse(6962768857687042898L);
        ObfuscatedConstants.indexTwoThird = Integer.reverse(1073741824);
        ObfuscatedConstants.indexTwelveSecond = Integer.rotateRight(201326592, 248);
        ObfuscatedConstants.splitKeyLeftFifth = Long.reverse(5377501788852628306L);
        ObfuscatedConstants.splitKeyRightFifth = Long.reverse(3026418949592973312L);
        ObfuscatedConstants.indexThreeThird = Integer.reverse(-1073741824);
        ObfuscatedConstants.indexFourThird = Integer.rotateRight(1, 190);
        ObfuscatedConstants.indexThirteenSecond = Integer.reverse(-1342177280);
        ObfuscatedConstants.minusOneFifth = Integer.rotateRight(-1, 72);
        ObfuscatedConstants.stringKeyNinth = Long.reverse(6962768857687042898L);
        ObfuscatedConstants.indexFiveThird = Integer.reverse(-1610612736);
        ObfuscatedConstants.indexSixThird = Integer.rotateRight(393216, 112);
        ObfuscatedConstants.indexFourteenThird = Integer.rotateRight(229376, 46);
        ObfuscatedConstants.splitKeyLeftSixth = Long.reverse(5377501788852628306L);
        ObfuscatedConstants.splitKeyRightSixth = Long.reverse(3026418949592973312L);
        ObfuscatedConstants.indexSevenThird = Integer.rotateRight(896, 71);
        ObfuscatedConstants.indexEightThird = Integer.reverse(268435456);
        ObfuscatedConstants.indexFifteen = Integer.rotateRight(240, 228);
        ObfuscatedConstants.stringKeyTenth = Long.reverse(6962768857687042898L);
        ObfuscatedConstants.indexNineThird = Integer.rotateRight(73728, 237);
        ObfuscatedConstants.indexTenThird = Integer.rotateRight(20971520, 181);
        ObfuscatedConstants.indexSixteen = Integer.reverse(134217728);
        ObfuscatedConstants.splitKeyLeftSeventh = Long.reverse(5377501788852628306L);
        ObfuscatedConstants.splitKeyRightSeventh = Long.reverse(3026418949592973312L);
        ObfuscatedConstants.indexElevenThird = Integer.rotateRight(46137344, 86);
        ObfuscatedConstants.indexTwelveThird = Integer.reverse(805306368);
        ObfuscatedConstants.indexSeventeen = Integer.reverse(-2013265920);
        ObfuscatedConstants.splitKeyLeftEighth = Long.reverse(5377501788852628306L);
        ObfuscatedConstants.splitKeyRightEighth = Long.reverse(3026418949592973312L);
        ObfuscatedConstants.indexThirteenThird = Integer.rotateRight(1703936, 145);
        ObfuscatedConstants.decodedCount = Integer.reverse(-939524096);
        ObfuscatedConstants.encodedCount = Integer.reverse(-939524096);
        ObfuscatedConstants.bootKeyIndex = Integer.rotateRight(4608, 72);
        ObfuscatedConstants.bootKeyLeft = Long.reverse(5377501788852628306L);
        ObfuscatedConstants.bootKeyRight = Long.reverse(3026418949592973312L);
        // Both arrays must be allocated after their counts are assigned. Read earlier, the counts
        // would still hold the default 0 and the arrays would be empty.
        ObfuscatedConstants.decodedStrings = new String[ObfuscatedConstants.decodedCount];
        ObfuscatedConstants.encodedStrings = new String[ObfuscatedConstants.encodedCount];
        // Runs only after both arrays exist and before the boot key is requested.
        ObfuscatedConstants.loadEncodedStrings();
        // The long passed on is the XOR of the two halves assigned above. Together with the index,
        // it goes to whatever target the linked call site holds.
        ObfuscatedConstants.bootKey = linkSite(ObfuscatedConstants.bootKeyIndex,
                ObfuscatedConstants.bootKeyLeft ^ ObfuscatedConstants.bootKeyRight);
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(ObfuscatedConstants.class, new String(new byte[]{97},
                    StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder12.decode("", (byte) 126, 67),
                    ObfuscatedConstants.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or asType failure becomes an unchecked exception. Its message includes
            // the requested name and type, and the original exception is kept as the cause.
            throw new RuntimeException(StringDecoderB3.decode("", (byte) 126, 68) + name + Decoder15.decode("", (byte) 126, 69) +
                    type.toString(), e);
        }
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String decryptString(int id, long time) throws
            InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory keyFactory;
        // XOR is its own inverse, so the caller's time value alone decides which key results. Any
        // other value yields a different key for the same entry.
        long seedKey = time ^ 0x54L ^ 0x2078f0f3e383b2a7L;
        // Only an empty slot triggers decryption. A filled slot is returned directly without
        // creating a Cipher.
        if (ObfuscatedConstants.decodedStrings[id] == null) {
            try {
                // A new Cipher and SecretKeyFactory are created for each decryption, so no cipher
                // state carries over between indexes.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed algorithm lookup is reported as an unchecked exception that carries no
                // cause.
                throw new RuntimeException(DecoderZeta.decode("", (byte) 36, 66));
            }
            // Splits seedKey into eight bytes, most significant first. For 0x0102030405060708 the
            // result is {1,2,3,4,5,6,7,8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by 8*i drops the bytes above byte i, and >>>56 brings byte i to
                // the bottom. For i = 1: 0x0102030405060708 << 8 = 0x0203040506070800, then >>>56
                // = 0x02.
                keyBytes[i] = (byte) ((seedKey << (i * 8)) >>> 56);
            }
            // DESKeySpec takes the first eight bytes as the key. The IV is the same fixed array
            // for every index, so the key and the stored text are the only inputs that vary.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The basic Base64 decoder throws IllegalArgumentException on malformed text. The
            // decrypted bytes are read as UTF-8.
            ObfuscatedConstants.decodedStrings[id] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(ObfuscatedConstants.encodedStrings[id])), StandardCharsets.UTF_8);
        }
        return ObfuscatedConstants.decodedStrings[id];
    }

    /**
     * Slot 0 of the payload array holds the one call site used by every call.
     */
    private static String linkSite(int siteId, long seed) {
        CallSitePayload payload = CallSitePayload.payloads.get(0);
        if (payload == null) {
            try {
                // The bootstrap-shaped handle is run with this class's lookup and the (int,
                // long)String type. bind rejects a site whose target has any other type.
                payload = CallSitePayload.store(0, CallSitePayload.bind(linkHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError e) {
                // A LinkageError is cached in place of a site, so every later call rethrows it
                // instead of retrying the link.
                payload = CallSitePayload.store(0, null, e);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int, long)String. The String
            // cast and the int and long arguments supply that type, and without the cast the call
            // would fail at run time.
            return (String) ((CallSite) payload.resolve()).getTarget().invokeExact(siteId, seed);
        } catch (Throwable t) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallSitePayload.propagate(t);
        }
    }

    private static MethodHandle linkHandle() {
        CallSitePayload payload = CallSitePayload.payloads.get(1);
        if (payload == null) {
            try {
                payload = CallSitePayload.store(1, MethodHandles.lookup()
                        .findStatic(ObfuscatedConstants.class, "", lookupType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // stored and rethrown like linkage errors.
                payload = CallSitePayload.store(1, null, CallSitePayload.failure(e));
            } catch (LinkageError e) {
                payload = CallSitePayload.store(1, null, e);
            }
        }
        return (MethodHandle) payload.resolve();
    }

    private static MethodType lookupType() {
        Class<?>[] argumentTypes = new Class[3];
        argumentTypes[0] = MethodHandles.Lookup.class;
        argumentTypes[1] = String.class;
        argumentTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, argumentTypes);
    }

    /**
     * The (int, long)String type that linkSite requests and then invokes exactly. It is the same
     * parameter list that decryptString takes.
     */
    private static MethodType decryptType() {
        Class<?>[] argumentTypes = new Class[2];
        argumentTypes[0] = Integer.TYPE;
        argumentTypes[1] = Long.TYPE;
        return MethodType.methodType(String.class, argumentTypes);
    }

    /**
     * Holds either a result or a LinkageError, never replaced once stored.
     */
    private static final class CallSitePayload {
        /**
         * Slot 0 holds the call site and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSitePayload> payloads =
                new AtomicReferenceArray<CallSitePayload>(2);
        final Object result;
        final LinkageError error;

        CallSitePayload(Object result, LinkageError error) {
            this.result = result;
            this.error = error;
        }

        static CallSitePayload store(int id, Object result, LinkageError error) {
            // compareAndSet from null keeps only the first payload stored in a slot. A thread that
            // loses the race reads back the winner's payload, so every caller sees one outcome.
            payloads.compareAndSet(id, null, new CallSitePayload(result, error));
            return payloads.get(id);
        }

        /**
         * Throws the stored error again on every call instead of returning a result.
         */
        Object resolve() {
            if (error != null) {
                throw error;
            }
            return result;
        }

        /**
         * args[2] must be the requested MethodType, because the site's target type is compared
         * against it.
         */
        static Object bind(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // ClassCastException and WrongMethodTypeException are not Errors, so the catch
                // below wraps them in BootstrapMethodError. Errors raised by the handle pass
                // through unchanged.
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
         * Checks that the handle takes at least two parameters with a Lookup first. The
         * BootstrapMethodError thrown for a mismatch is an Error, so it escapes unwrapped.
         */
        static Object evaluate(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // args[2] must be a Class. Passing the result through identity for that class with
                // invoke casts it, or unboxes it for a primitive class; a mismatch surfaces as
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError, each keeping the
         * message.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // Chains the original cause, or the exception itself when it has none. For example, a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError caused by that
            // exception.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so the throwable is rethrown unchanged, checked ones included,
         * without being declared. The method never returns; its RuntimeException return type only
         * lets callers write throw propagate(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException propagate(Throwable t) throws T {
            throw (T) t;
        }
    }
}
