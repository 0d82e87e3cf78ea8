/*
 * Holds a byte payload, an int mode and an optional cause, and prints them in toString between
 * four label strings that are stored encrypted and decrypted on first use. The static initializer
 * sizes the string caches and fills the encrypted table, which must happen before any label is
 * requested. Each label comes from a stringSiteN method that, on first call, runs a bootstrap
 * handle to build a MutableCallSite whose target is method a, and keeps the result in a shared
 * CallSiteLinker cell. Method a rebuilds a DES key from its long argument, decrypts the Base64
 * entry at the given index and caches the text.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class EncryptedStringHolder {

    /**
     * Integer.reverse moves the sign bit to bit 0, so this starts at 1.
     */
    private static int flags = Integer.reverse(Integer.MIN_VALUE);
    private static int defaultFlags;

    private final byte[] payload;
    /**
     * Chooses which flag word hasFlag tests: nonzero selects flags, zero selects defaultFlags.
     */
    private final int mode;
    private final Throwable cause;

    /**
     * Delegates to the Lombok all-args constructor with no cause.
     */
    public EncryptedStringHolder(byte[] payload, int mode) {
        this(payload, mode, null);
    }

    public String getPayloadString() {
        // A null payload yields null rather than an empty string.
        return payload == null ? null : new String(payload, StandardCharsets.UTF_8);
    }

    public boolean hasFlag() {
        // With flags at 1 and defaultFlags at 0, this is true for mode 5 and false for mode 0.
        return mode != 0 ? (flags & 1) != 0 : (defaultFlags & 1) != 0;
    }

    // links the string call sites to the decryption method "a"
    private static Object bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup lookup, String callName, java.lang.invoke.MethodType methodType) {
        try {
            // The real signature is parsed from a descriptor at runtime using this class's loader.
            java.lang.invoke.MethodType realMethodType = java.lang.invoke.MethodType.fromMethodDescriptorString(KeyedTextDecoder.reveal("", (byte) 111, 70), EncryptedStringHolder.class.getClassLoader());
            // asType adapts the found handle to the type the caller asked for, so the later
            // invokeExact with (int, long) returns String matches exactly.
            return new java.lang.invoke.MutableCallSite(lookup.findStatic(EncryptedStringHolder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), realMethodType).asType(methodType));
        } catch (Exception e) {
            // Any lookup failure is rethrown unchecked with the call name and requested type in
            // the message.
            throw new RuntimeException(StringDecoderA3.deobfuscate("", (byte) 111, 67) + callName + StringDecoderA4.decrypt("", (byte) 111, 66) + methodType.toString(), e);
        }
    }

    /**
     * Length of the decrypted cache; index positions match those in encryptedStrings.
     */
    private static int decryptedStringCount;
    private static int encryptedStringCount;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    /**
     * Assigned inside initEncryptedStrings, not here.
     */
    private static long desKeyBits;

    /**
     * These values combine in toString into the index and key pairs passed to the four label
     * sites.
     */
    private static int keyC2;
    private static long keyD;
    private static int keyE;
    private static long keyF;
    private static long keyG;
    private static int keyH;
    private static int keyI;
    private static long keyJ;
    private static int keyK;
    private static long keyL;
    private static long keyM;

    static {
        // Reversing 0 gives 0, so mode 0 never reports the flag.
        defaultFlags = Integer.reverse(0);
        // Shifting 0 any way stays 0, so the first label uses index 0.
        keyC2 = (0 >>> 104 | 0 << -104) & ~0;
        keyD = Long.reverse(-4270111955243971461L);
        // Shift counts use only the low five bits: 205 becomes 13, so 8192 >>> 13 is 1, and the
        // left shift by 19 overflows to 0, giving index 1.
        keyE = 8192 >>> 205 | 8192 << ~205 + 1;
        keyF = Long.reverse(-523117065271718789L);
        keyG = Long.reverse(4323455642275676160L);
        // Bit 30 reversed lands on bit 1, so keyH is 2; keyI reverses to -1, and 2 & -1 in
        // toString gives index 2.
        keyH = Integer.reverse(1073741824);
        keyI = Integer.reverse(-1);
        keyJ = Long.reverse(-4270111955243971461L);
        // 12582912 is 3 << 22; the right shift by 22 gives 3 and the left shift by 10 overflows to
        // 0, so index 3.
        keyK = (12582912 >>> 246 | 12582912 << ~246 + 1) & ~0;
        keyL = Long.reverse(-523117065271718789L);
        keyM = Long.reverse(4323455642275676160L);
        // Counts 9 and 23 apply: 2048 >>> 9 is 4 and 2048 << 23 overflows to 0, so four slots.
        decryptedStringCount = 2048 >>> 9 | 2048 << ~9 + 1;
        // The right shift by 29 gives 4 and the left shift by 3 drops the sign bit to 0, so four
        // slots, matching indices 0 to 3.
        encryptedStringCount = Integer.MIN_VALUE >>> 29 | Integer.MIN_VALUE << -29;
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        // Must follow the array allocation above, since it writes into encryptedStrings.
        initEncryptedStrings();
    }

    private static void initEncryptedStrings() {
        try {
            desKeyBits = -2435584010328359649L;
            // Same base constant that method a xors into its key argument.
            long __key = desKeyBits ^ 0x7e389eec42764eb4L;
            Cipher __cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory __secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] __keyBuf = new byte[8];
            // The 64-bit key is split big-endian: byte 0 is the top byte, byte i is bits shifted
            // up by 8i then down by 56.
            __keyBuf[0] = (byte) (__key >>> 56);
            for (int __index = 1; __index < 8; __index++) {
                __keyBuf[__index] = (byte) (__key << __index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an 8-byte IV as DES needs.
            __cipher.init(2, __secretKeyFactory.generateSecret(new DESKeySpec(__keyBuf)), new IvParameterSpec(new byte[8]));
            // With a count of 1 the loop runs once, for index 0, which fills all four slots.
            int __count = 1;
            for (int __currentIndex = 0; __currentIndex < __count; __currentIndex++) {
                switch (__currentIndex) {
                    case 0:
                        encryptedStrings[0] = StringDecoder5.unscramble("", (byte) 6, 68);
                        encryptedStrings[1] = ChannelStringsC.decrypt("", (byte) 6, 66);
                        encryptedStrings[2] = ChannelStringsA.decrypt("", (byte) 6, 66);
                        encryptedStrings[3] = StringDecoder3.reveal("", (byte) 6, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder5.decode("", (byte) 6, 65);
                        encryptedStrings[1] = StringDecoder3.unmask("", (byte) 6, 69);
                        encryptedStrings[2] = StringDecoderC2.decode("", (byte) 6, 65);
                        encryptedStrings[3] = CommandStrings1.decode("", (byte) 6, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = ChannelStringsC.deobfuscate("", (byte) 6, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderB4.unscramble("", (byte) 6, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Passes any failure, checked or not, out of the static initializer unwrapped.
            throw rethrow(undeclared);
        }
    }

    @Override
    public String toString() {
        // The four label calls use indices 0, 1, 2 and 3 as traced in the static block, each
        // paired with its own key value.
        return stringSite0(keyC2, keyD) + Arrays.toString(getPayload()) + stringSite1(keyE, keyF ^ keyG) + getMode()
                + stringSite2(keyH & keyI, keyJ) + getCause() + stringSite3(keyK, keyL ^ keyM);
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked exception escapes without
     * being declared; the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String stringSite0(int idx, long key) {
        // Cell 0 caches the call site for the first label.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // If another thread won the race, keep returns that thread's entry instead of this
                // one.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(getMethodHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) to String, which site
            // already checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            // Rethrows without wrapping, so a stored LinkageError or a decryption error reaches
            // the toString caller as is.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all four label sites.
     */
    private static MethodHandle getMethodHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(EncryptedStringHolder.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached and rethrown by get.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrapCallSite's parameter list and Object return.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Matches the parameter and return types of method a.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String stringSite1(int idx, long key) {
        // Same pattern as stringSite0, using cell 2 for the second label.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(getMethodHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite2(int idx, long key) {
        // Cell 3 holds the third label's call site.
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(getMethodHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite3(int idx, long key) {
        // Cell 4 holds the fourth label's call site.
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(getMethodHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // decrypts the string at the given index once and caches it
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Same base constant as the static initializer, with an extra 0x3c mixed in.
        long __key = key ^ 0x3cL ^ 0x7e389eec42764eb4L;
        if (decryptedStrings[idx] == null) {
            Cipher __cipher;
            SecretKeyFactory __secretKeyFactory;
            try {
                __cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                __secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Provider lookup failure is reported with a fixed message and no cause.
                throw new RuntimeException(StringDecoder1.unscramble("", (byte) 84, 68));
            }
            byte[] __keyBuf = new byte[8];
            __keyBuf[0] = (byte) (__key >>> 56);
            for (int __index = 1; __index < 8; __index += 1) {
                __keyBuf[__index] = (byte) (__key << __index * 8 >>> 56);
            }
            __cipher.init(2, __secretKeyFactory.generateSecret(new DESKeySpec(__keyBuf)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded, decrypted with PKCS-style padding checks in doFinal, and
            // read as UTF-8 before caching.
            decryptedStrings[idx] = new String(__cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[idx];
    }

    /**
     * Records the result of one lazy link step, either a value or the LinkageError it failed with.
     */
    private static final class CallSiteLinker {
        /**
         * Five cells: 0, 2, 3 and 4 for call sites and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet makes the first stored entry permanent; later calls for the same cell
            // only read it.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed link throws the same error on every later use instead of retrying.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);

                // Checked before the type test, since only a CallSite has a target.
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // the bootstrap handle might be misconfigured
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Non-Error throwables are wrapped, matching how the JVM reports bootstrap
                // failures.
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                // A bootstrap needs at least a Lookup and a name before it can be invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity with the class in arguments[2] casts the bootstrap result to that type,
                // failing if it does not fit.
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(
                        bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // An existing LinkageError cause is reused directly.
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                error = new NoSuchFieldError(ex.getMessage());
            // The cause is the original exception's cause, or the exception itself when it has
            // none.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow method.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
