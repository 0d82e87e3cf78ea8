/*
 * Gives an NBT tag type used by the captcha code, whose name string is stored Base64-encoded and
 * decrypted with a cipher keyed through a DES key spec on first use. The static initializer sets
 * the tag id and flag, sizes the string tables and fills the encoded table. getName reaches the
 * decryptor through a call site that is linked lazily: invokeLinked gets a bootstrap handle, runs
 * bootstrapStatic to bind a MutableCallSite to method a, then invokes it. a caches each decrypted
 * string by index. CallLinkage stores each linking result, or its error, once in an atomic array
 * so later calls reuse it.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.CipherErrors;
import com.prisarel.antibot.ConnectionTexts;
import com.prisarel.antibot.EncodedStringTable2;
import com.prisarel.antibot.StringCipherG;
import com.prisarel.antibot.StringCipherB;
import com.prisarel.antibot.EncodedStringsE;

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

final class EncryptedStrings extends CaptchaRandomSource {
    private static int encodedSize;

    private static long cipherKeySeed;

    private static String[] encodedStrings5;

    private static int typeId;
    private static int decodedSize;
    private static long keyMask;

    /**
     * Reversing the bits of 0 gives 0, so getName always asks for slot 0 of the string tables.
     */
    private static int siteIndex2 = Integer.reverse(0);
    private static String[] decodedStrings5;
    private static long siteKey = Long.reverse(-7294484007429287224L);
    private static int enabledFlag;

    static {
        keyMask = Long.reverse(-1_729_382_256_910_270_464L);
        // Both shifts of 0 are 0, and & ~0 keeps every bit, so the tag id is 0.
        typeId = (0 >>> 217 | 0 << -217) & ~0;
        // 33_554_432 is 2^25, so >>> 25 gives 1, while << -25 shifts by 7 (the distance is taken
        // mod 32) and pushes the bit out to 0. 1 | 0 leaves enabledFlag at 1, so hasFlagR returns
        // true.
        enabledFlag = (33_554_432 >>> 25 | 33_554_432 << -25) & ~0;
        // Reversing the bits of Integer.MIN_VALUE (only the top bit set) gives 1, so both tables
        // hold one entry.
        decodedSize = Integer.reverse(Integer.MIN_VALUE);
        encodedSize = Integer.reverse(Integer.MIN_VALUE);
        decodedStrings5 = new String[decodedSize];
        encodedStrings5 = new String[encodedSize];
        // Must run after both arrays are allocated, because it writes into encodedStrings5.
        loadStrings();
    }

    @Override
    public boolean hasFlagR() {
        return enabledFlag != 0;
    }

    private static void loadStrings() {
        try {
            cipherKeySeed = 1_390_229_883_305_796_441L;
            // Key material is the seed XORed with a fixed mask; a XORs the same mask into its own
            // seed.
            long key = cipherKeySeed ^ 0x6249b3fbf20a4552L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Packs the 64-bit key big-endian into 8 bytes: byte 0 is the top byte, and byte i is
            // shifted up 8*i bits and then down 56 bits, so only that byte remains.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 8 * 7);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << 8 * i >>> 8 * 7);
            }
            // An all-zero IV is used here and in a, so the cipher must be set up the same way in
            // both places for decryption to match.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With len set to 1, only the i = 0 branch runs, which fills the single encoded slot
            // from ConnectionTexts.
            for (int i = 0, len = 1; i < len; i++) {
                switch (i) {
                    case 0:
                        encodedStrings5[0] = ConnectionTexts.decodeString("", (byte) 0x78, 0x41);
                        break;
                    case 1:
                        encodedStrings5[0] = EncodedStringTable2.decodeString("", (byte) 0x78, 0x41);
                        break;
                    case 2:
                        encodedStrings5[0] = EncodedStringsE.decodeString("", (byte) 0x78, 0x46);
                        break;
                    case 4:
                        encodedStrings5[0] = StringCipherG.decodeString("", (byte) 0x78, 0x45);
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow passes any throwable on unchanged, including checked ones, without wrapping.
            throw rethrow(throwable);
        }
    }

    // Decrypts and caches the string at the given index; found by name from bootstrapStatic.
    private static String a(int nameIndex, long nameSeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is folded with 0x17 and the shared mask before it becomes the DES key
        // bytes.
        long seed = nameSeed ^ 0x17L ^ 0x6249b3fbf20a4552L;
        // Decryption runs only while the slot is still null; after that the cached plaintext is
        // returned.
        if (decodedStrings5[nameIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A failure to obtain the cipher or key factory surfaces as an unchecked exception
                // with a decoded message.
                throw new RuntimeException(StringDecoderI.decodeMessage("", (byte) 0x15, 0x42));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 8 * 7);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (seed << 8 * i >>> 8 * 7);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts the bytes, and reads the result as UTF-8.
            decodedStrings5[nameIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings5[nameIndex])), StandardCharsets.UTF_8);
        }
        return decodedStrings5[nameIndex];
    }

    @Override
    public int getTagId() {
        return typeId;
    }

    @Override
    public String getName() {
        // The key passed on is siteKey XOR keyMask; a folds it further before building the cipher
        // key.
        return invokeLinked(siteIndex2, siteKey ^ keyMask);
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        write2(stream);
    }

    // Bootstrap that binds the call site to the static method "a".
    private static Object bootstrapStatic(MethodHandles.Lookup lookupHandle, String methodName, MethodType methodType) {
        try {
            // The target's descriptor is decoded at runtime, and asType adapts the found handle to
            // the type the caller requested.
            return new MutableCallSite(lookupHandle.findStatic(EncryptedStrings.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ConnectionTexts.decodeDescriptor("", (byte) 0x6f, 0x45), EncryptedStrings.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            // The message includes the requested name and type to help trace a failed bind.
            throw new RuntimeException(CipherErrors.decodeMessage("", (byte) 0x6f, 0x44) + methodName + StringCipherB.decodeMessage("", (byte) 0x6f, 0x44) + methodType.toString(), exception);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String invokeLinked(int siteIndex, long siteKey) {
        // Cell 0 holds the linked call site; it is built only on the first call and reused
        // afterwards.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedType()), null);
            } catch (LinkageError error) {
                // A linking error is cached instead of thrown here; linked.get() rethrows it on
                // this call and on every later one.
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type; site has already checked that
            // the target has this type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, siteKey);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle, or the LinkageError produced when lookup fails.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedStrings.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveFailure) {
                // Reflective lookup failures are turned into the matching LinkageError before they
                // are cached.
                linked = CallLinkage.keep(1, null, CallLinkage.failure(reflectiveFailure));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrapStatic's (Lookup, String, MethodType)Object signature.
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType linkedType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallLinkage {
        /**
         * Index 0 holds the call site and index 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores a value only into an empty cell, and the cell is read back
            // afterwards, so threads that race on the first link all end up with the same result.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is thrown again on every get, so a failed link keeps failing.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the expected MethodType; the result must be a CallSite whose
                // target has exactly that type.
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
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap handle must take at least two parameters, with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result is passed through an identity handle for the class in
                // arguments[2], which converts it to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflective) {
            // A LinkageError already present as the cause is returned as it is.
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            // Defaults to IncompatibleClassChangeError; access, missing-method and missing-field
            // failures are then mapped to their more specific errors.
            LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflective.getMessage());
            }
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        /**
         * Like rethrow, this throws the throwable unchanged, whatever its checked type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
