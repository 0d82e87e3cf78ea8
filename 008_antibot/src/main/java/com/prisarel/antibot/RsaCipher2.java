/*
 * Loads PKCS#8 private keys and X.509 public keys from bytes or a file, and encrypts or decrypts
 * byte arrays by handing the work to CryptoHelper3, whose static fields this class's initializer
 * fills before any of its methods run. padAndEncrypt puts random bytes and the data into one
 * buffer before transforming it, and decryptPayload checks a minimum length and then strips a
 * leading prefix from the decrypted result. Algorithm names and error messages are not literals:
 * each comes from a call site whose bootstrap method is CryptoHelper3.c, linked once per slot and
 * cached in the nested CallSiteCell table. The unchecked variants turn GeneralSecurityException
 * into RuntimeException.
 */
package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaCipher2 { // transform input -> encrypted/decrypted

    // sets up the constants and string tables used by the cipher helper
    static {
        // The two size fields must be assigned before the arrays at the end of this block are
        // allocated from them, and initStrings is called last so that both arrays already exist
        // when it runs.
        CryptoHelper3.publicKeyAlgorithmIndex = Integer.reverse(0);
        CryptoHelper3.allBitsMask = (-1 >>> 52 | -1 << -52) & ~0;
        CryptoHelper3.publicKeyTransformSeed = Long.reverse(-7567489765349107438L);
        CryptoHelper3.readBufferSize = (8388608 >>> 203 | 8388608 << -203) & ~0;
        CryptoHelper3.readOffset = Integer.reverse(0);
        CryptoHelper3.endOfStream = -1 >>> 237 | -1 << ~237 + 1;
        CryptoHelper3.writeOffset = 0 >>> 152 | 0 << -152;
        CryptoHelper3.keyAlgorithmIndex = 16777216 >>> 216 | 16777216 << -216;
        CryptoHelper3.keyAlgorithmSeedA = Long.reverse(-6702798636893972206L);
        CryptoHelper3.keyAlgorithmSeedB = Long.reverse(3746994889972252672L);
        CryptoHelper3.encryptErrorIndex = 64 >>> 69 | 64 << -69;
        CryptoHelper3.encryptErrorSeedA = Long.reverse(-6702798636893972206L);
        CryptoHelper3.encryptErrorSeedB = Long.reverse(3746994889972252672L);
        CryptoHelper3.paddingOverhead = 8192 >>> 139 | 8192 << ~139 + 1;
        CryptoHelper3.randomPadLength = Integer.reverse(536870912);
        CryptoHelper3.randomPadSourceOffset = 0 >>> 149 | 0 << ~149 + 1;
        CryptoHelper3.randomPadDestOffset = Integer.reverse(0);
        CryptoHelper3.dataSourceOffset = Integer.reverse(0);
        CryptoHelper3.dataDestOffset = (8 >>> 161 | 8 << -161) & ~0;
        CryptoHelper3.cipherSiteIndex = Integer.reverse(-1073741824);
        CryptoHelper3.cipherSiteSeed = Long.reverse(-7567489765349107438L);
        CryptoHelper3.cipherSiteOffset = Integer.reverse(Integer.MIN_VALUE);
        CryptoHelper3.decryptErrorIndex = Integer.reverse(536870912);
        CryptoHelper3.decryptErrorMask = -1 >>> 18 | -1 << ~18 + 1;
        CryptoHelper3.decryptErrorSeed = Long.reverse(-7567489765349107438L);
        CryptoHelper3.minCipherLength = 65536 >>> 110 | 65536 << ~110 + 1;
        CryptoHelper3.lengthErrorIndex = Integer.reverse(-1610612736);
        CryptoHelper3.lengthErrorSeed = Long.reverse(-7567489765349107438L);
        CryptoHelper3.payloadOffset = Integer.reverse(536870912);
        CryptoHelper3.paddingSiteIndex = Integer.reverse(1610612736);
        CryptoHelper3.paddingSiteSeed = Long.reverse(-7567489765349107438L);
        CryptoHelper3.paddingSiteOffset = (32 >>> 36 | 32 << ~36 + 1) & ~0;
        CryptoHelper3.stringCacheSize = Integer.reverse(-536870912);
        CryptoHelper3.stringTableSize = (14 >>> 193 | 14 << ~193 + 1) & ~0;
        CryptoHelper3.stringCache = new String[CryptoHelper3.stringCacheSize];
        CryptoHelper3.stringTable = new String[CryptoHelper3.stringTableSize];
        CryptoHelper3.initStrings();
    }

    public static byte[] padAndEncrypt(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // The buffer is paddingOverhead bytes longer than the input; with 10 bytes of data it is
        // 10 + paddingOverhead long, and both copies below must fit inside it or System.arraycopy
        // throws IndexOutOfBoundsException.
        byte[] padded = new byte[data.length + CryptoHelper3.paddingOverhead];
        byte[] randomBytes = new byte[CryptoHelper3.randomPadLength];
        CryptoUtils.random.nextBytes(randomBytes); // random prefix ahead of the data
        System.arraycopy(randomBytes, CryptoHelper3.randomPadSourceOffset, padded, CryptoHelper3.randomPadDestOffset, randomBytes.length);
        System.arraycopy(data, CryptoHelper3.dataSourceOffset, padded, CryptoHelper3.dataDestOffset, data.length);
        // CryptoHelper3.transform receives the padded buffer, not the caller's original array.
        return CryptoHelper3.transform(padded, key);
    }

    public static PrivateKey loadPrivateKey(byte[] data) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The algorithm name comes from a call site, with the seed formed by XOR of two longs; an
        // unknown name makes getInstance throw NoSuchAlgorithmException.
        KeyFactory keyFactory = KeyFactory.getInstance(callSiteString0(CryptoHelper3.keyAlgorithmIndex, CryptoHelper3.keyAlgorithmSeedA ^ CryptoHelper3.keyAlgorithmSeedB));
        // The bytes must be a PKCS#8 encoding; anything else makes generatePrivate throw
        // InvalidKeySpecException.
        return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(data));
    }

    public static byte[] decryptPayload(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Inputs shorter than minCipherLength are rejected before decryption with an
        // IllegalArgumentException whose message ends with the actual length, so
        // CryptoHelper3.decrypt only sees arrays at least that long.
        if (data.length < CryptoHelper3.minCipherLength) {
            throw new IllegalArgumentException(callSiteString1(CryptoHelper3.lengthErrorIndex, CryptoHelper3.lengthErrorSeed) + data.length);
        }
        byte[] decrypted = CryptoHelper3.decrypt(data, key);
        // The first payloadOffset bytes of the decrypted array are dropped: a 100-byte result
        // yields its last 100 minus payloadOffset bytes, and copyOfRange throws if payloadOffset
        // is larger than the array.
        return Arrays.copyOfRange(decrypted, CryptoHelper3.payloadOffset, decrypted.length);
    }

    public static PrivateKey loadPrivateKeyFile(File keyFile) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // The whole file is collected in memory before parsing, because the parser takes a single
        // byte array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (FileInputStream fis = new FileInputStream(keyFile)) {
            byte[] buffer = new byte[CryptoHelper3.readBufferSize];
            int read;
            // Each pass appends exactly the count just read, so a short final read adds no stale
            // bytes left from earlier passes; the loop ends when read returns endOfStream, and
            // try-with-resources closes the stream even if a read fails.
            while ((read = fis.read(buffer, CryptoHelper3.readOffset, buffer.length)) != CryptoHelper3.endOfStream) {
                baos.write(buffer, CryptoHelper3.writeOffset, read);
            }
        }

        // Parsing goes through CryptoHelper3.parsePrivateKey, not through loadPrivateKey in this
        // class.
        return CryptoHelper3.parsePrivateKey(baos.toByteArray());
    }

    public static byte[] decryptUnchecked(byte[] data, Key key) {
        try {
            // Any GeneralSecurityException from decryptPadded is rethrown as an unchecked
            // RuntimeException that keeps it as the cause, so callers need no throws clause; the
            // message comes from call site slot 3.
            return CryptoHelper3.decryptPadded(data, key);
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException(callSiteString2(CryptoHelper3.decryptErrorIndex & CryptoHelper3.decryptErrorMask, CryptoHelper3.decryptErrorSeed), ex);
        }
    }

    public static PublicKey loadPublicKey(byte[] data) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The public key algorithm name also comes from a call site, with the index ANDed with
        // allBitsMask before the call.
        KeyFactory keyFactory = KeyFactory.getInstance(callSiteString3(CryptoHelper3.publicKeyAlgorithmIndex & CryptoHelper3.allBitsMask, CryptoHelper3.publicKeyTransformSeed));
        // The bytes must be an X.509 SubjectPublicKeyInfo encoding, or generatePublic throws
        // InvalidKeySpecException.
        return keyFactory.generatePublic(new X509EncodedKeySpec(data));
    }

    public static byte[] encryptUnchecked(byte[] data, Key key) {
        try {
            return CryptoHelper3.encryptPadded(data, key);
        } catch (GeneralSecurityException ex) {
            // Mirrors decryptUnchecked, but uses call site slot 5 and a seed formed by XOR of two
            // longs.
            throw new RuntimeException(callSiteString4(CryptoHelper3.encryptErrorIndex, CryptoHelper3.encryptErrorSeedA ^ CryptoHelper3.encryptErrorSeedB), ex);
        }
    }

    /**
     * Links slot 0 on first use and reuses it afterwards; if linking fails, the LinkageError is
     * stored in its place, so every later call rethrows that same error without trying again.
     */
    private static String callSiteString0(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                // The bootstrap receives this class's lookup, the name and the (int, long)String
                // type, and site checks that the returned target has exactly that type, so it
                // matches the invokeExact below.
                cell = CallSiteCell.keep(0, CallSiteCell.site(RsaCipher2.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", RsaCipher2
                        .stringSiteType()), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the String cast and the int and long arguments to match the target
            // type exactly; any Throwable from the target, checked ones included, is rethrown
            // unchanged through pass.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Finds static method c of CryptoHelper3 with signature (Lookup, String, MethodType)Object
     * once and caches it in slot 1, shared by all five string sites; a reflective failure is
     * turned into the matching LinkageError by failure and cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(CryptoHelper3.class, "c", RsaCipher2.bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(ex));
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(1, null, ex);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Builds (Lookup, String, MethodType)Object, the signature the bootstrap lookup above
     * requires.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[3];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        return MethodType.methodType((Class)Object.class, (Class[])types);
    }

    /**
     * The type every string call site exposes, (int, long) returning String, which site also
     * compares against each target.
     */
    private static MethodType stringSiteType() {
        Class<?>[] types = new Class[2];
        types[0] = Integer.TYPE;
        types[1] = Long.TYPE;
        return MethodType.methodType((Class)String.class, (Class[])types);
    }

    /**
     * Same pattern as callSiteString0 but on slot 2; each site has its own slot, so each is linked
     * on its own even though all share one bootstrap and name.
     */
    private static String callSiteString1(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(RsaCipher2.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", RsaCipher2
                        .stringSiteType()), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(2, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern on slot 3, used for the decryption error message.
     */
    private static String callSiteString2(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(RsaCipher2.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", RsaCipher2
                        .stringSiteType()), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(3, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern on slot 4, used for the public key algorithm name.
     */
    private static String callSiteString3(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(RsaCipher2.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", RsaCipher2
                        .stringSiteType()), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(4, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern on slot 5, used for the encryption error message.
     */
    private static String callSiteString4(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(RsaCipher2.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", RsaCipher2
                        .stringSiteType()), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(5, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Holds either a resolved value or the LinkageError raised while resolving it, in a six-entry
     * table: slot 1 for the bootstrap handle and slots 0 and 2 to 5 for the string call sites.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<CallSiteCell>(6);
        }

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first cell stored in a slot; when two threads resolve
            // the same slot at once, the loser's cell is dropped and both return the winner's, so
            // all callers agree on one result.
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is thrown again on each call instead of retrying the link.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are the lookup, name and type in that order, so args[2] is the requested
         * MethodType.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object out = bootstrap.invokeWithArguments(args);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)((Class)args[2])).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as it is; otherwise the result starts as
            // IncompatibleClassChangeError and is narrowed by the checks below, so a
            // NoSuchMethodException becomes a NoSuchMethodError with the same message.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError link = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                link = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                link = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                link = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original cause when there is one, else the reflective
            // exception itself, so the stack trace is kept.
            link.initCause(error.getCause() == null ? error : error.getCause());
            return link;
        }

        /**
         * The unchecked cast to T lets any Throwable, checked or not, propagate unchanged without
         * a throws clause; it never returns, and callers write throw pass(t) only to satisfy the
         * compiler's flow analysis.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
