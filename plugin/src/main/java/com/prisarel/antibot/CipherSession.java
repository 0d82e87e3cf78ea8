/*
 * Holds a record of token, nonce, timestamp, algorithm number and Verdict tag, plus one mutable
 * active flag, and can make shallow copies of it. On class load, initStrings builds an eight-byte
 * DESKeySpec key from a long, sets up a Cipher in decrypt mode and fills the one-slot
 * encryptedStrings table. A later call to a(index, keyPart) Base64-decodes and decrypts a slot
 * once and caches the text in decryptedStrings. Error messages come through callSite, which links
 * a CallSite on first use via bootstrapHandle and bootstrap and caches the result or its
 * LinkageError in CallSiteLinkage.cells.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CipherSession implements Cloneable {

    static long key;
    /**
     * Passed with siteIndex to callSite when copy needs an error message.
     */
    static long seed = Long.reverse(-9028234190477510861L);

    /**
     * Rotates a single set bit right by a count taken mod 32: 1048576 is 2^20 and 212 mod 32 is
     * 20, so the cache has one slot.
     */
    static int decryptedCount = 1048576 >>> 212 | 1048576 << -212;
    static String[] decryptedStrings = new String[decryptedCount];

    /**
     * 131072 is 2^17 and 241 mod 32 is 17, so this table also has one slot, which matches the
     * single index initStrings fills.
     */
    static int encryptedCount = 131072 >>> 241 | 131072 << -241;
    static String[] encryptedStrings = new String[encryptedCount];

    /**
     * Rotating zero by any amount stays zero, so copy asks callSite for site 0.
     */
    static int siteIndex = (0 >>> 92 | (0 << (~92 + 1))) & 0b11111111111111111111111111111111;

    static {
        initStrings();
    }

    static void initStrings() {
        try {
            key = -3680371106371162781L;
            // The key material is the stored long XOR a fixed mask; a(index, keyPart) applies the
            // same mask to its own key part.
            long keyBits = key ^ 0x8043734a3a87d2b0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory s = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Spreads keyBits big-endian over eight bytes, where byte i is the i-th byte from the
            // most significant end; for example, 0x0102030405060708L gives 01, 02, up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight bytes, the DES block size.
            cipher.init(2, s.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With length 1 only case 0 runs, so slot 0 is filled from StringCipherF.decode.
            int length = 1;
            for (int i = 0; i < length; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringCipherF.decode("", (byte) 80, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = SecondaryStringDecoder.decode("", (byte) 80, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderF3.decode("", (byte) 80, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecryptor7.decode("", (byte) 80, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow lets any Throwable, checked or not, leave the static initializer as it is;
            // the JVM wraps non-Error throwables in ExceptionInInitializerError, so class loading
            // fails.
            throw rethrow(t);
        }
    }

    final long nonce;

    final long timestamp;

    final int algorithm;

    final Verdict tag;

    public CipherSession(long token, long nonce, long timestamp, int algorithm, Verdict tag) {
        this.token = token;
        this.nonce = nonce;
        this.timestamp = timestamp;
        this.algorithm = algorithm;
        this.tag = tag;
    }

    public long getToken() {
        return this.token;
    }

    public long getNonce() {
        return nonce;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public Verdict getTag() {
        return tag;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The only non-final instance field, so each copy can change it without affecting the
     * original.
     */
    boolean active;

    final long token;

    /**
     * Links slot 0 on first use by running the handle from bootstrapHandle with a fresh Lookup and
     * the (int, long) to String type, then invokes the target with site and nonce. A LinkageError
     * raised while linking is cached too, so later calls rethrow it instead of relinking, and
     * other throwables from the target pass through unchanged via pass.
     */
    private static String callSite(int site, long nonce) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(site, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Matches the (Lookup, String, MethodType) shape of bootstrap below, returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Finds the bootstrap method once and caches it in slot 1; a failed lookup is converted to a
     * LinkageError and cached the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(CipherSession.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Caches one linking outcome, a value or a LinkageError, per slot of cells: slot 0 holds the
     * CallSite used by callSite, and slot 1 holds the bootstrap MethodHandle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(2);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps whichever result was stored first under a race; a losing object
            // is dropped and every caller reads the same cell.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the cached error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (Lookup, name, MethodType). Errors pass as they are and other
         * throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) result;
                // args[2] is the requested MethodType; a CallSite whose target has another type is
                // rejected.
                if (!callSite.getTarget().type().equals(args[2])) {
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
         * Requires the bootstrap to take at least two parameters with Lookup first, then passes
         * its result through an identity handle for the class in args[2]. A value of the wrong
         * type throws ClassCastException, which is wrapped as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as it
         * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException get
         * their matching Error, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            // Uses the exception's own cause when there is one, else the exception itself, so the
            // original trace stays reachable.
            result.initCause(e.getCause() != null ? e.getCause() : e);
            return result;
        }

        /**
         * The cast to T is erased, so t is thrown as it is even when checked, and the
         * RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same erased-cast rethrow as CallSiteLinkage.pass, used by initStrings.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares the tag reference and starts with
     * the same active value. Since the class is Cloneable, the catch only builds its message
     * through callSite(siteIndex, seed).
     */
    public CipherSession copy() {
        try {
            return (CipherSession) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(callSite(siteIndex, seed), e);
        }
    }

    /**
     * Routes to copy so both entry points return the same shallow copy.
     */
    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Resolves a static method of CipherSession whose descriptor comes from StringDecoderC, adapts
     * it with asType to the requested type and wraps it in a MutableCallSite. Any lookup failure
     * becomes a RuntimeException whose message includes the requested name and type.
     */
    static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle handle = caller.findStatic(CipherSession.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC.decode("", (byte) 31, 70),
                            CipherSession.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(DescriptorDecoder.decode("", (byte) 31, 66) + name
                    + StringDecoderN2.decodeText("", (byte) 31, 68) + type.toString(), exception);
        }
    }

    /**
     * Decrypts slot index on first request and caches the UTF-8 text, so later calls return the
     * cached String without using the cipher. The key is keyPart XOR 0x22 XOR the mask used in
     * initStrings, spread over eight bytes the same way.
     */
    private static String a(int index, long keyPart) throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        long keyBits = keyPart ^ 0x22L ^ 0x8043734a3a87d2b0L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory s;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                s = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderN2.decode("", (byte) 16, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            cipher.init(2, s.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot is set only after doFinal succeeds, so a BadPaddingException or
            // IllegalBlockSizeException leaves it null and a later call tries again.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }
}
