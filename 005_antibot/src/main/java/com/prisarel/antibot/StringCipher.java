/*
 * Wraps javax.crypto ciphers whose transformation and key-algorithm names are resolved at run
 * time. It offers plain encrypt and decrypt with a caller-supplied IV, and prefixed forms that
 * store a random IV ahead of the ciphertext. Those names come from three lazily linked call sites,
 * linkSiteA, linkSiteB and linkSiteC, which share one bootstrap handle. Every link result,
 * including a failure, is stored once per slot in CallSiteCell, so later calls reuse it or rethrow
 * it. The static initializer has to finish first: it sets the modes and offsets, sizes and fills
 * the string tables, and only then resolves label.
 */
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
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringCipher {
    private static int keyAlgorithmIndex;
    private static int decryptMode;
    private static int prefixedEncryptMode = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Decoded strings, indexed in step with encryptedStrings; a null entry means that slot has not
     * been decoded yet.
     */
    private static String[] decryptedStrings;
    private static int transformationIndex;
    private static long labelKey;
    private static int decryptedCount;
    private static long keyAlgorithmKey;
    private static long labelMask;
    /**
     * Assigned last in the static initializer, after both string tables have been sized and
     * filled.
     */
    private static final String label;
    private static int keyAlgorithmMask;
    /**
     * Assigned in initStrings and XORed there with the same constant that a uses, so both derive
     * their DES key bytes from a seed masked the same way.
     */
    private static long stringKeySeed;
    private static int encryptedCount;
    private static long transformationKey;
    private static long transformationMask;
    private static int prefixedDecryptMode;
    private static int ivTargetOffset;
    private static int prefixTargetOffset;
    private static int labelIndex;
    private static int ivSourceOffset;
    private static int prefixSourceOffset = 0 >>> 216 | 0 << ~216 + 1;
    private static String[] encryptedStrings;
    private static int encryptMode;
    private static int plainOffset;

    // The masked expressions yield Cipher.ENCRYPT_MODE (1), Cipher.DECRYPT_MODE (2), offsets of 0 and table sizes of 3.
    static {
        prefixTargetOffset = (0 >>> 219 | 0 << -219) & ~0;
        plainOffset = 0 >>> 254 | 0 << -254;
        ivSourceOffset = Integer.reverse(0);
        ivTargetOffset = Integer.reverse(0);
        prefixedDecryptMode = Integer.reverse(1073741824);
        encryptMode = Integer.reverse(Integer.MIN_VALUE);
        decryptMode = Integer.reverse(1073741824);
        transformationIndex = Integer.reverse(0);
        transformationKey = Long.reverse(6929729402288656457L);
        transformationMask = Long.reverse(2738188573441261568L);
        keyAlgorithmIndex = Integer.reverse(Integer.MIN_VALUE);
        keyAlgorithmMask = Integer.reverse(-1);
        keyAlgorithmKey = Long.reverse(5056231957302530121L);
        decryptedCount = (96 >>> 165 | 96 << ~165 + 1) & ~0;
        encryptedCount = (12288 >>> 236 | 12288 << ~236 + 1) & ~0;
        labelIndex = 2 >>> 224 | 2 << -224;
        labelKey = Long.reverse(6929729402288656457L);
        labelMask = Long.reverse(2738188573441261568L);
        // Both tables are allocated before initStrings runs, because it writes encryptedStrings by
        // index.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        label = linkSiteA(labelIndex, labelKey ^ labelMask);
    }

    /**
     * Uses the IV exactly as given and reads no IV from data, unlike decryptPrefixed.
     */
    public static byte[] decryptFinal(byte[] data, byte[] key, byte[] initVector)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return StringCipher.createCipher(decryptMode, key, initVector).doFinal(data);
    }

    // The result is the random IV followed by the ciphertext.
    public static byte[] encryptPrefixed(byte[] data, byte[] key, int randomLength)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        // These bytes serve as the IV; init throws InvalidAlgorithmParameterException if the
        // resolved transformation rejects an IV of randomLength bytes.
        byte[] randomBytes = StringDecoder3.randomBytes(randomLength);
        Cipher cipher = StringCipher.createCipher(prefixedEncryptMode, key, randomBytes);
        // getOutputSize is an upper bound for the ciphertext, so the array holds the IV plus that
        // bound. For example, a 16-byte IV and 20 bytes of data under a cipher padding to 16-byte
        // blocks give 16 + 32 = 48 bytes.
        byte[] encryptedData = new byte[randomBytes.length + cipher.getOutputSize(data.length)];
        System.arraycopy(randomBytes, prefixSourceOffset, encryptedData, prefixTargetOffset, randomBytes.length);
        // The ciphertext is written starting at index randomBytes.length, right after the copied
        // IV.
        cipher.doFinal(data, plainOffset, data.length, encryptedData, randomBytes.length);
        return encryptedData;
    }

    /**
     * Builds a new Cipher on every call, so no Cipher instance is shared between callers. The
     * transformation name comes from linkSiteB, and the key-algorithm name from linkSiteC.
     */
    private static Cipher createCipher(int encryptMode, byte[] aesKey, byte[] ivBytes)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(StringCipher.linkSiteB(transformationIndex, transformationKey ^ transformationMask));
        // The index is ANDed with its mask before the lookup; the key is passed through unchanged.
        SecretKeySpec keySpec = new SecretKeySpec(aesKey, StringCipher.linkSiteC(keyAlgorithmIndex & keyAlgorithmMask, keyAlgorithmKey));
        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        cipher.init(encryptMode, keySpec, iv);
        return cipher;
    }

    // Reads the IV from the front of the data and decrypts the rest.
    public static byte[] decryptPrefixed(byte[] encryptedData, byte[] aesKey, int randomLength) {
        try {
            byte[] rndBytes = new byte[randomLength];
            System.arraycopy(encryptedData, ivSourceOffset, rndBytes, ivTargetOffset, rndBytes.length);
            return StringCipher.createCipher(prefixedDecryptMode, aesKey, rndBytes).doFinal(encryptedData, rndBytes.length, encryptedData.length - rndBytes.length);
        } catch (Throwable throwable) {
            throw StringCipher.rethrow(throwable);
        }
    }

    // Decrypts and caches the string in the given slot; bound by its name "a" from bootstrap.
    private static String a(int decryptedStringIndex, long key)
    throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key is XORed with two constants to form the seed from which the DES key
        // bytes are cut.
        long seed = key ^ 0x64L ^ 0x98D5727A047F2698L;
        // Only a missing entry is decrypted; later calls with the same index return the cached
        // string without building a cipher.
        if (decryptedStrings[decryptedStringIndex] == null) {
            Cipher x;
            SecretKeyFactory y;
            try {
                x = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                y = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Base64Decoder.decode("", (byte)77, 67));
            }
            // The seed is split big-endian, and byte n takes bits 56-8n to 63-8n. For example,
            // seed 0x0102030405060708 gives the bytes 01, 02, …, 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(seed >>> 56);
            int n = 1;
            while (n < 8) {
                keyBytes[n] = (byte)(seed << 8 * n >>> 56);
                ++n;
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with a fixed eight-byte IV of zeros.
            x.init(2, y.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Each table entry is Base64 text, so it is decoded to raw ciphertext before doFinal.
            byte[] s1 = Base64.getDecoder().decode(encryptedStrings[decryptedStringIndex]);
            byte[] s2 = x.doFinal(s1);
            decryptedStrings[decryptedStringIndex] = new String(s2, StandardCharsets.UTF_8);
        }
        return decryptedStrings[decryptedStringIndex];
    }

    /**
     * The encrypting counterpart of decryptFinal, also taking the IV from the caller.
     */
    public static byte[] encrypt(byte[] data, byte[] key, byte[] initVector)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return StringCipher.createCipher(encryptMode, key, initVector).doFinal(data);
    }

    /**
     * Fills encryptedStrings. The key is built in the same byte order as in a.
     */
    private static void initStrings() {
        try {
            stringKeySeed = -7923099306631179258L;
            long seed = stringKeySeed ^ 0x98D5727A047F2698L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] arrayOfByte = new byte[8];
            arrayOfByte[0] = (byte)(int)(seed >>> 56L);
            int i = 1;
            while (i < 8) {
                arrayOfByte[i] = (byte)(int)(seed << i * 8 >>> 56L);
                i++;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
            i = 0;
            int j = 1;
            // With j fixed at 1, the loop runs once with i = 0, so case 0 assigns entries 0, 1 and
            // 2.
            while (i < j) {
                switch (i) {
                    case 2:
                    encryptedStrings[0] = DecoderEleven.decode("", (byte)29, 70);
                        break;
                    case 1:
                    encryptedStrings[0] = StringDecoderNine.decode("", (byte)29, 67);
                    encryptedStrings[1] = MessageDecoder8.decode("", (byte)29, 65);
                    encryptedStrings[2] = StringDecryptor2.decode("", (byte)29, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecryptor3.decode("", (byte)29, 65);
                        break;
                    case 0:
                    encryptedStrings[0] = MessageDecoder7.decode("", (byte)29, 65);
                    encryptedStrings[1] = DescriptorDecoder.decode("", (byte)29, 67);
                    encryptedStrings[2] = DecoderSix.decode("", (byte)29, 69);
                        break;
                    default:
                        break;
                }
                i++;
            }
        } catch (Throwable throwable) {
            throw StringCipher.rethrow(throwable);
        }
    }

    /**
     * The (int, long) to String shape that every linkSite method invokes through invokeExact. A
     * call site whose target differs is rejected by CallSiteCell.site.
     */
    private static MethodType siteType() {
        Class<?>[] arrayOfClass = new Class[2];
        arrayOfClass[0] = int.class;
        arrayOfClass[1] = long.class;
        return MethodType.methodType(String.class, arrayOfClass);
    }

    /**
     * The standard bootstrap-method shape: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] arrayOfClass = new Class[3];
        arrayOfClass[0] = MethodHandles.Lookup.class;
        arrayOfClass[1] = String.class;
        arrayOfClass[2] = MethodType.class;
        return MethodType.methodType(Object.class, arrayOfClass);
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Caches the bootstrap handle in slot 1. A reflective failure is converted by failure into a
     * LinkageError and cached, so every later call rethrows that same error from get.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell callSiteCell;
        if ((callSiteCell = CallSiteCell.callSiteCells.get(1)) == null) {
            try {
                callSiteCell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(StringCipher.class, "", StringCipher.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteCell = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCell.get();
    }

    /**
     * Slot 3, which supplies the key-algorithm name. On first use it runs the bootstrap handle
     * with a lookup, a name and siteType, lets site check the result, and caches the CallSite or
     * the LinkageError.
     */
    private static String linkSiteC(int n, long l) {
        CallSiteCell callSiteCell;
        if ((callSiteCell = CallSiteCell.callSiteCells.get(3)) == null) {
            try {
                callSiteCell = CallSiteCell.keep(3, CallSiteCell.site(StringCipher.bootstrapHandle(), MethodHandles.lookup(), "", StringCipher.siteType()), null);
            } catch (LinkageError error) {
                callSiteCell = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            int n2 = n;
            long l2 = l;
            // invokeExact requires the static call type to be exactly (int, long)String, which the
            // int and long locals and the String cast provide.
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n2, l2);
        } catch (Throwable throwable) {
            // pass rethrows the throwable unchanged, so errors from the target reach the caller as
            // they were thrown.
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same linking scheme on slot 2, which supplies the transformation name used by createCipher.
     */
    private static String linkSiteB(int n, long l) {
        CallSiteCell callSiteCell;
        if ((callSiteCell = CallSiteCell.callSiteCells.get(2)) == null) {
            try {
                callSiteCell = CallSiteCell.keep(2, CallSiteCell.site(StringCipher.bootstrapHandle(), MethodHandles.lookup(), "", StringCipher.siteType()), null);
            } catch (LinkageError error) {
                callSiteCell = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            int n2 = n;
            long l2 = l;
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n2, l2);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same linking scheme on slot 0, which supplies the value of label.
     */
    private static String linkSiteA(int n, long l) {
        CallSiteCell callSiteCell;
        if ((callSiteCell = CallSiteCell.callSiteCells.get(0)) == null) {
            try {
                callSiteCell = CallSiteCell.keep(0, CallSiteCell.site(StringCipher.bootstrapHandle(), MethodHandles.lookup(), "", StringCipher.siteType()), null);
            } catch (LinkageError error) {
                callSiteCell = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            int n2 = n;
            long l2 = l;
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n2, l2);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Adapts the found static method to the requested methodType with asType. asType throws
     * WrongMethodTypeException if the types cannot be converted, and the catch below turns that
     * into a RuntimeException. The result is wrapped in a MutableCallSite, so its target could
     * later be swapped.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            MethodHandle methodHandle = lookup.findStatic(StringCipher.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherBeta.decode("", (byte)83, 69), StringCipher.class.getClassLoader()));
            MethodHandle methodHandle2 = methodHandle;
            MutableCallSite mutableCallSite = new MutableCallSite(methodHandle2.asType(methodType));
            return mutableCallSite;
        } catch (Exception exception) {
            // The message carries the requested name and method type, which identify which link
            // failed.
            throw new RuntimeException(DescriptorDecoder.decodeMessage("", (byte)83, 70) + name + DescriptorDecoderTwo.decode("", (byte)83, 69) + methodType.toString(), exception);
        }
    }

    /**
     * Immutable record for one slot, holding either a linked value or the LinkageError raised
     * while linking it.
     */
    private static final class CallSiteCell {
        /**
         * Four slots: 0 for linkSiteA, 1 for the bootstrap handle, 2 for linkSiteB and 3 for
         * linkSiteC.
         */
        static final AtomicReferenceArray<CallSiteCell> callSiteCells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteCell keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet installs a cell only if the slot is empty. When two threads race, the
            // losing cell is discarded and both return the winner, so each slot is set at most
            // once and every caller sees the same outcome.
            callSiteCells.compareAndSet(n, null, new CallSiteCell(object, linkageError));
            return callSiteCells.get(n);
        }

        /**
         * A stored error takes precedence, so a slot that failed to link fails the same way on
         * every access.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * objectArray[2] must be the requested MethodType. The call site's target type has to
         * equal it, otherwise WrongMethodTypeException is thrown. Errors pass through as they are,
         * and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object... objectArray) {
            MethodHandle methodHandle2 = methodHandle;
            Object[] objectArray2 = objectArray;
            try {
                Object t = methodHandle2.invokeWithArguments(objectArray2);
                if (!(t instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)t).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return t;
            } catch (Error v) {
                throw v;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... objectArray) {
            MethodHandle methodHandle2 = methodHandle;
            Object[] objectArray2 = objectArray;
            try {
                if (methodHandle2.type().parameterCount() < 2 || methodHandle2.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle2.invokeWithArguments(objectArray2));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Reuses a LinkageError cause when there is one. Otherwise it starts from
         * IncompatibleClassChangeError and replaces it with IllegalAccessError, NoSuchMethodError
         * or NoSuchFieldError when the exception matches that type. The new error's cause is the
         * original cause, or the exception itself if there was none.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                linkageError = (LinkageError)reflectiveOperationException.getCause();
            } else {
                linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
                if (reflectiveOperationException instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
                }
                if (reflectiveOperationException instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
                }
                if (reflectiveOperationException instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
                }
                linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            }
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
