/*
 * Writes a string followed by raw payload bytes as a STRING traffic entry, replacing the string
 * with another stored one when the version matches REPLACEMENT and the text equals a first stored
 * string. The stored strings sit Base64-encoded in a static array filled at class load and are
 * decrypted lazily by a(), which caches each result. Lookups go through method-handle call sites
 * linked on first use and kept, success or failure, in a three-cell atomic array, so every later
 * call reuses the first stored outcome.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class StringPacket implements TrafficTracker {

    /**
     * These fields are set only in the static initializer; its shift arithmetic leaves seedA at 0,
     * maskA at 1, maskB at -1, and both array lengths at 2.
     */
    private static int encryptedLength;
    private static int seedA;
    private static long secretSeed;
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static int maskA;
    private static long secretKey;
    private static long cipherKey;
    private static int decryptedCount;
    private static int maskB;

    /**
     * Both values come from the generated constructor; the payload is written after the string
     * byte for byte, with no length written for it here.
     */
    private final String text;
    private final byte[] payload;

    static {
        seedA = 0;
        maskA = 4194304;
        maskB = -1;
        secretSeed = Long.reverse(2972960486626582899L);
        secretKey = Long.reverse(2972960486626582899L);
        // Integer.reverse moves bit 30 to bit 1, so decryptedCount is 2.
        decryptedCount = Integer.reverse(1073741824);
        encryptedLength = 8;
        // Int shifts use only the low five bits of the count, so 146 acts as 18 and -146 as 14, a
        // rotation that leaves 0 unchanged.
        seedA = (seedA >>> 146 | seedA << ~146 + 1) & ~0;
        // 214 acts as 22 and -214 as 10: 4194304 (2^22) shifted right gives 1 while the left shift
        // overflows to 0, so maskA is 1.
        maskA = (maskA >>> 214 | maskA << ~214 + 1) & ~0;
        maskB = (maskB >>> 196 | maskB << -196) & ~0;
        // 226 acts as 2 and -226 as 30: 8 >>> 2 is 2 and 8 << 30 overflows to 0, so the length is
        // 2.
        encryptedLength = encryptedLength >>> 226 | encryptedLength << -226;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedLength];
        // Must run after both arrays exist, since it writes into encryptedStrings.
        initEncryptedStrings();
    }

    @Override
    public void process(ByteBuf buf, ProtocolVersion version) {
        // The && short-circuits, so nothing is decrypted for versions not matching REPLACEMENT;
        // with seedA 0 and maskA & maskB equal to 1, the two lookups pass 0 and 1 as first
        // arguments, each with its own key.
        String value = version.matches(ProtocolVersion.REPLACEMENT)
                && linkedDecrypt(seedA, secretKey).equals(text)
                ? linkedDecryptAlt(maskA & maskB, secretSeed)
                : text;
        ByteBufCodec2.writeString(buf, value);
        buf.writeBytes(payload);
    }

    @Override
    public PacketType snapshot() {
        // Reports STRING whatever the text or payload.
        return PacketType.STRING;
    }

    private static String linkedDecrypt(int p0, long p1) {
        // Cell 0 caches this call site; a LinkageError from linking is cached too, so later calls
        // rethrow that same error instead of linking again.
        CallLinkage callLinkage = CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(0, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                callLinkage = CallLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which the
            // argument types and the String cast supply; anything thrown, checked crypto
            // exceptions included, leaves unwrapped through pass.
            return (String) ((CallSite) callLinkage.get())
                    .getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String linkedDecryptAlt(int p0, long p1) {
        // Same scheme as linkedDecrypt but cached in cell 2, so the two lookups keep separate call
        // sites built from the one bootstrap handle in cell 1.
        CallLinkage callLinkage = CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(2, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                callLinkage = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get())
                    .getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodHandle linkHandle() {
        // Cell 1 holds the bootstrap handle both lookups share, found with the shape from
        // bootstrapType; reflective failures become the matching LinkageError through failure, so
        // get rethrows them as errors.
        CallLinkage callLinkage = CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(StringPacket.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                callLinkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                callLinkage = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) callLinkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // This (int, long) to String shape must match exactly what the invokeExact calls pass and
        // cast.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Links a call site to the static method named "a" of this class.
    private static Object bootstrapDecrypt(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found method to the requested type, so the MutableCallSite's
            // target type equals it, as site() checks.
            return new MutableCallSite(lookup.findStatic(StringPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.reveal("", (byte) 50, 67),
                            StringPacket.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes an unchecked exception whose message
            // includes the requested name and type.
            throw new RuntimeException(ErrorTexts.restore("", (byte) 50, 69) + name
                    + MessageTexts.unmask("", (byte) 50, 66) + type.toString(), e);
        }
    }

    /**
     * The cast is unchecked after erasure, so the original throwable, checked or not, is thrown
     * unchanged; the return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallLinkage {
        /**
         * Cells 0 and 2 hold the two call sites and cell 1 the bootstrap handle; each entry holds
         * either a value or the LinkageError from its failed linking.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cellIndex, Object value, LinkageError error) {
            // compareAndSet fills only an empty cell, so a set cell never changes and the returned
            // entry may be another thread's rather than the one just built.
            cells.compareAndSet(cellIndex, null, new CallLinkage(value, error));
            return cells.get(cellIndex);
        }

        /**
         * A stored error is rethrown on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle mh, Object... args) {
            try {
                // args are the lookup, name and type; the result must be a CallSite whose target
                // type equals args[2]. Errors pass through and any other throwable is wrapped in
                // BootstrapMethodError, so callers see only LinkageErrors.
                Object callSite = mh.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                // Needs at least two parameters with a Lookup first; the bootstrap result goes
                // through an identity handle of the Class in args[2], which casts it and fails if
                // it does not fit.
                if (mh.type().parameterCount() < 2
                        || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is; otherwise each reflective
            // exception maps to its matching error, with IncompatibleClassChangeError as the
            // fallback.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
            // The cause becomes the original cause when there is one, else the exception itself.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // index must be 0 or 1, the array length; once a slot is filled, later calls return it
        // without touching the cipher.
        long mask = key ^ 116L ^ 0x21402f8d141d5aebL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherTexts.reveal("", (byte)38, 67));
            }
            // Key bytes are taken big-endian, byte i being the i-th byte from the top, so a mask
            // of 0x0102030405060708 gives bytes 1 through 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mask >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(mask << i * 8 >>> 56);
            }
            // The IV is eight zero bytes, so a given key and ciphertext always decrypt to the same
            // text.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            byte[] encryptedBytes = Base64.getDecoder().decode(encryptedStrings[index]);
            // Padding or block size errors from doFinal propagate as the checked exceptions this
            // method declares.
            decryptedStrings[index] = new String(cipher.doFinal(encryptedBytes), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initEncryptedStrings() {
        try {
            cipherKey = -3565050910058462496L;
            // The key bytes are derived as in a(), from cipherKey mixed with the same constant;
            // mode 2 is Cipher.DECRYPT_MODE.
            long key = cipherKey ^ 0x21402f8d141d5aebL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int encryptedIndex = 1;
            // With a bound of 1 only i = 0 runs, so the case 0 branch fills both slots of the
            // two-slot array.
            for (int i = 0; i < encryptedIndex; i++) {
                switch (i) {
                    case 0 -> {
                        encryptedStrings[0] = EncodedStrings.decode("", (byte) 102, 65);
                        encryptedStrings[1] = StringTables.unscramble("", (byte) 102, 70);
                    }
                    case 1 -> {
                        encryptedStrings[0] = StringVault.decode("", (byte) 102, 65);
                        encryptedStrings[1] = StringStore.restore("", (byte) 102, 69);
                    }
                    case 2 -> {
                        encryptedStrings[0] = StringStore.decode("", (byte) 102, 65);
                    }
                    case 4 -> {
                        encryptedStrings[0] = StringTables.reveal("", (byte) 102, 67);
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure is rethrown unchanged; a non-Error thrown during class initialization
            // reaches the first user of the class as an ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

}
