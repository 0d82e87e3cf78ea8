/*
 * Holds the outcome of a scan: a validity flag, a code, a timestamp and an optional cause, and
 * toString joins them between label strings fetched at run time. The static initializer fills
 * encryptedStrings. Each siteN call lazily links a call site through handle0 and bootstrap, stores
 * it in a CallSiteLinker cell, and invokes its target with an (int, long) pair. That target
 * decrypts the chosen string and caches it in decryptedStrings, so later toString calls reuse it.
 * The first linkage outcome stored per cell, success or error, is reused by every later call.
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

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class ScanResult {

    @Getter
    private final boolean valid;
    @Getter
    private final int code;
    @Getter
    private final long timestamp;
    /**
     * The cause is optional. The three-argument constructor leaves it null, and toString then
     * prints "null" for it.
     */
    private final Throwable cause;

    /**
     * Delegates to the Lombok-generated four-argument constructor with no cause.
     */
    public ScanResult(boolean valid, int code, long timestamp) {
        this(valid, code, timestamp, null);
    }

    public Throwable getCause() {
        return cause;
    }
    /**
     * Base seed that initStrings XORs with a fixed mask to derive its eight key bytes.
     */
    private final static long seedKey = 2298590235925707469L;
    private final static int encryptedCount = 5, stringCount = 5;
    /**
     * Both arrays are indexed by the int passed to a(int, long), in the range 0 to 4. They must be
     * allocated before the static block at the end runs initStrings, and textual order guarantees
     * that here.
     */
    private static String[] encryptedStrings = new String[encryptedCount], decryptedStrings = new String[stringCount];
    /**
     * These are the argument parts for toString. Each int/long pair, after the masking shown
     * there, is what one siteN call forwards to its target.
     */
    private final static int keyPartA = Integer.reverse(0);
    private static final long keyPartB = Long.reverse(3269069089030301688L);
    private static final int keyPartC = Integer.reverse(Integer.MIN_VALUE);
    private static final int keyPartD = -1 >>> 134 | -1 << ~134 + 1;
    private static final long keyPartE = Long.reverse(3269069089030301688L);
    private static final int keyPartF = Integer.reverse(1073741824);
    private static final long keyPartG = Long.reverse(-5521957383596906504L);
    private static final long keyPartH = Long.reverse(-7061644215716937728L);
    private static final int keyPartI = Integer.reverse(-1073741824);
    private static final long keyPartJ = Long.reverse(3269069089030301688L);
    private static final int keyPartK = 536870912 >>> 59 | 536870912 << -59;
    private static final long keyPartL = Long.reverse(-5521957383596906504L);
    private static final long keyPartM = Long.reverse(-7061644215716937728L);

    @Override
    public String toString() {
        // Each siteN returns one decrypted label; a null cause is concatenated as "null".
        return site0(keyPartA, keyPartB) + this.isValid() + site1(keyPartC & keyPartD, keyPartE) + this.getCode() + site2(keyPartF, keyPartG ^ keyPartH) + this.getTimestamp() + site3(keyPartI, keyPartJ) + this.getCause() + site4(keyPartK, keyPartL ^ keyPartM);
    }

    // Bootstrap for the string call sites: binds them to the decrypting method a(int, long).
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Resolves a static method of this class whose descriptor comes from StringDecoder14,
            // then adapts it with asType to the requested call-site type. An incompatible type
            // throws WrongMethodTypeException inside this try.
            MethodHandle target = caller.findStatic(ScanResult.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder14.decode("", (byte)13, 66), ScanResult.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is reported with the requested name and type
            // appended to the message.
            throw new RuntimeException(StringDecoder3.decrypt("", (byte)13, 67) + name + StringDecoder21.decode("", (byte)13, 66) + type.toString(), e);
        }
    }

    /**
     * Cell 0 holds this site and cell 1 holds the shared handle from handle0; site1 to site4 use
     * cells 2 to 5.
     */
    private static String site0(int invocationNumber, long xorSeed) {
        CallSiteLinker descriptor = CallSiteLinker.cells.get(0);
        if (descriptor == null) {
            try {
                MethodHandle handle = handle0();
                // Passes lookup, name and type1 as the three bootstrap arguments. site checks that
                // the returned target has exactly type1, which invokeExact below relies on.
                Object site = CallSiteLinker.site(handle, MethodHandles.lookup(), "", type1());
                descriptor = CallSiteLinker.keep(0, site, null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                descriptor = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite)descriptor.get();
            MethodHandle dispatcher = callSite.getTarget();
            // invokeExact needs the exact (int, long) -> String shape, which is why the arguments
            // stay primitive and the result is cast to String.
            return (String)dispatcher.invokeExact(invocationNumber, xorSeed);
        } catch (Throwable thrown) {
            // pass rethrows the target's checked exceptions unchanged without declaring them.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Looks up a static method of this class with the (Lookup, String, MethodType) -> Object shape
     * from type0 and caches it in cell 1 for all five sites.
     */
    private static MethodHandle handle0() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle bootstrapHandle = MethodHandles.lookup().findStatic(ScanResult.class, "", type0());
                linked = CallSiteLinker.keep(1, bootstrapHandle, null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into the matching LinkageError, so it can be
                // cached and rethrown like the other cells.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType type0() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type1() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static void initStrings() {
        // Example of the byte split below: for a key of 0x0102030405060708, byte 0 is the top byte
        // 0x01 and byte i is (key << 8i) >>> 56. Byte 1 is therefore 0x02 and byte 7 is 0x08.
        long fn_key = seedKey ^ 0x703903ecbc9839daL;

        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(fn_key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(fn_key << i * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // Only the first batch is loaded; the strings are decrypted lazily in a(int, long).
            int batches = 1;
            for (int batch = 0; batch < batches; batch++) {
                switch (batch) {
                    case 0:
                        // Each slot gets the result of a decoder call. Slot n is what a(n, ...)
                        // later Base64-decodes and decrypts.
                        encryptedStrings[0] = CaptchaStringDecoder.reveal("", (byte)105, 70);
                        encryptedStrings[1] = StringDecoder103.unmask("", (byte)105, 65);
                        encryptedStrings[2] = StringDecoder09.reveal("", (byte)105, 70);
                        encryptedStrings[3] = StringDecoder103.unscramble("", (byte)105, 68);
                        encryptedStrings[4] = StringDecoder7.unscramble("", (byte)105, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherMessages.decode("", (byte)105, 66);
                        encryptedStrings[1] = LogCodec.unscramble("", (byte)105, 68);
                        encryptedStrings[2] = StringDecoder01.reveal("", (byte)105, 70);
                        encryptedStrings[3] = Descriptor.decrypt("", (byte)105, 67);
                        encryptedStrings[4] = StringDecoder.unscramble("", (byte)105, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder09.decode("", (byte)105, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder21.restore("", (byte)105, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, escapes the static initializer and surfaces as a class
            // initialization failure.
            throw rethrow(thrown);
        }

    }

    private static String a(int n, long seed_key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's seed XOR 121 XOR the same mask initStrings uses, so it depends
        // on every bit of the seed passed by the siteN call.
        long hl_key = seed_key ^ 121L;
        long fn_key = hl_key ^ 0x703903ecbc9839daL;
        // A filled slot is returned without decrypting again.
        if (decryptedStrings[n] == null) {
            Cipher decrypter;
            SecretKeyFactory skf;
            try {
                decrypter = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing algorithm is reported as an unchecked RuntimeException. Key and cipher
                // errors below propagate as the declared checked exceptions.
                throw new RuntimeException(StringDecoder06.restore("", (byte)24, 69));
            }

            byte[] ivUnhexed = new byte[8];
            // The same big-endian split as in initStrings turns the derived long into the eight
            // DES key bytes.
            ivUnhexed[0] = (byte)((int)(fn_key >>> 56));

            for(int i = 1; i < 8; ++i) {
                ivUnhexed[i] = (byte)((int)(fn_key << i * 8 >>> 56));
            }

            DESKeySpec kss = new DESKeySpec(ivUnhexed);
            SecretKey sk = skf.generateSecret(kss);
            decrypter.init(2, sk, new IvParameterSpec(new byte[8]));
            // encryptedStrings[n] holds Base64 text, and the decoder throws if that slot is null.
            decryptedStrings[n] = new String(decrypter.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[n];
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable leaves unchanged. Callers write throw
        // rethrow(x) to satisfy the compiler; the method never returns.
        throw (T) thrown;
    }

    private static String site1(int invocationNumber, long xorSeed) {
        CallSiteLinker descriptor = CallSiteLinker.cells.get(2);
        if (descriptor == null) {
            try {
                MethodHandle handle = handle0();
                Object site = CallSiteLinker.site(handle, MethodHandles.lookup(), "", type1());
                descriptor = CallSiteLinker.keep(2, site, null);
            } catch (LinkageError error) {
                descriptor = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite)descriptor.get();
            MethodHandle dispatcher = callSite.getTarget();
            return (String)dispatcher.invokeExact(invocationNumber, xorSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String site2(int invocationNumber, long xorSeed) {
        CallSiteLinker descriptor = CallSiteLinker.cells.get(3);
        if (descriptor == null) {
            try {
                MethodHandle handle = handle0();
                Object site = CallSiteLinker.site(handle, MethodHandles.lookup(), "", type1());
                descriptor = CallSiteLinker.keep(3, site, null);
            } catch (LinkageError error) {
                descriptor = CallSiteLinker.keep(3, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite)descriptor.get();
            MethodHandle dispatcher = callSite.getTarget();
            return (String)dispatcher.invokeExact(invocationNumber, xorSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String site3(int invocationNumber, long xorSeed) {
        CallSiteLinker descriptor = CallSiteLinker.cells.get(4);
        if (descriptor == null) {
            try {
                MethodHandle handle = handle0();
                Object site = CallSiteLinker.site(handle, MethodHandles.lookup(), "", type1());
                descriptor = CallSiteLinker.keep(4, site, null);
            } catch (LinkageError error) {
                descriptor = CallSiteLinker.keep(4, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite)descriptor.get();
            MethodHandle dispatcher = callSite.getTarget();
            return (String)dispatcher.invokeExact(invocationNumber, xorSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String site4(int invocationNumber, long xorSeed) {
        CallSiteLinker descriptor = CallSiteLinker.cells.get(5);
        if (descriptor == null) {
            try {
                MethodHandle handle = handle0();
                Object site = CallSiteLinker.site(handle, MethodHandles.lookup(), "", type1());
                descriptor = CallSiteLinker.keep(5, site, null);
            } catch (LinkageError error) {
                descriptor = CallSiteLinker.keep(5, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite)descriptor.get();
            MethodHandle dispatcher = callSite.getTarget();
            return (String)dispatcher.invokeExact(invocationNumber, xorSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    static {
        // Runs after every static field above is set, since static initializers execute in textual
        // order.
        initStrings();
    }

    // Caches the linked call sites (or the linkage error) per cell.
    private static final class CallSiteLinker {
        /**
         * There are six cells: 0 and 2 to 5 for the five string sites, and 1 for the shared
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored, so racing threads all return the same
            // winner even if each linked its own site.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // Rethrows the cached error on every call.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are (lookup, name, type), and args[2] is the type the returned target must
                // match exactly.
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                // Errors pass through unchanged. Anything else, including the ClassCastException
                // and WrongMethodTypeException above, becomes a BootstrapMethodError, which the
                // siteN callers catch as a LinkageError and cache.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    MethodHandle identity = MethodHandles.identity((Class<?>)args[2]);
                    return identity.invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                // Defaults to IncompatibleClassChangeError, replaced by IllegalAccessError,
                // NoSuchMethodError or NoSuchFieldError when the exception type matches.
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // Chains the underlying cause, or the reflective exception itself when it has
                // none.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Uses the same erased-cast rethrow as the outer rethrow method.
            throw (T) thrown;
        }
    }
}
