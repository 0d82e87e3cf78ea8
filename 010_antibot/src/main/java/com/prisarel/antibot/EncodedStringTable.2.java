/*
 * Checks a detached OpenPGP signature for a file against two embedded public key rings, and builds
 * its failure messages from lazily linked string lookups. verifyFile opens a signature file and
 * verifyStream takes a ready stream; both delegate to verifySignature, and on any Throwable they
 * log a message and return a flag derived from a static int. Each lookupStringN method owns one
 * slot of Linkage.cells: on first use it builds a call site through the bootstrap handle, and
 * later calls reuse it or rethrow the stored linkage error. The call-site target is looked up by
 * createCallSite, and a(int,long) decrypts a Base64 entry of encodedStrings and caches it in
 * decryptedStrings.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.bouncycastle.jce.provider.BouncyCastleProvider;
import com.prisarel.antibot.lib.bouncycastle.openpgp.PGPObjectFactory;
import com.prisarel.antibot.lib.bouncycastle.openpgp.PGPPublicKey;
import com.prisarel.antibot.lib.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import com.prisarel.antibot.lib.bouncycastle.openpgp.PGPSignature;
import com.prisarel.antibot.lib.bouncycastle.openpgp.PGPSignatureList;
import com.prisarel.antibot.lib.bouncycastle.openpgp.PGPUtil;
import com.prisarel.antibot.lib.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import com.prisarel.antibot.lib.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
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

public class EncodedStringTable {

    /**
     * Base64 ciphertexts that a(int,long) reads at the same index it later fills in
     * decryptedStrings.
     */
    private static String[] encodedStrings;
    private static long baseSeed;
    private static int hashMaskH;
    private static int maskR;
    private static int errorArgCount;
    private static int nameMask;
    private static int messageSeedS;
    private static long keyHighU;
    private static final byte[] firstBlob;
    private static int fileMask;
    /**
     * Both shift terms act on zero, so this is 0; it is used as an OpenOption array length, which
     * leaves the default open options in force.
     */
    private static int initialOffsetA = 0 >>> 138 | 0 << ~138 + 1;
    /**
     * Cache indexed like encodedStrings; a null entry means that string has not been decrypted
     * yet.
     */
    private static String[] decryptedStrings;
    private static int bitFlagE;
    private static int bitFlagJ;
    private static int bitFlagY;
    private static final byte[] secondBlob;
    private static int errorResult;
    private static long cipherSeedHigh;
    private static long seedN;
    private static int logSeedL;
    private static int failResult;
    private static long keyX;
    private static long keyK;
    private static int countQ;
    private static long keyT;
    /**
     * Also evaluates to 0 and is passed as the string index when verifyFile logs a failure.
     */
    private static int decoderOffset = 0 >>> 29 | 0 << -29;
    private static long keyG;
    private static int allOnesM;
    private static long keyF;

    /**
     * Opens sigFile as the signature stream. Any Throwable, including an IllegalArgumentException
     * for an unknown signer, is logged and turned into failResult != 0 instead of propagating.
     */
    public static boolean verifyFile(File file, File sigFile) {
        try {
            return verifySignature(file, Files.newInputStream(sigFile.toPath(), new OpenOption[initialOffsetA]));
        } catch (Throwable error) {
            // The message is the file's absolute path between two looked-up strings; the Object
            // array length comes from hashMaskH.
            ConsoleLogger.log(lookupString2(decoderOffset, cipherSeedHigh) + file.getAbsolutePath() + lookupString3(bitFlagE, keyF ^ keyG), error, new Object[hashMaskH]);
            return failResult != 0;
        }
    }

    /**
     * Same handling as verifyFile, except the caller supplies the signature stream and the
     * fallback result is errorResult != 0.
     */
    public static boolean verifyStream(File file, InputStream signature) {
        try {
            return verifySignature(file, signature);
        } catch (Throwable error) {
            ConsoleLogger.log(lookupString4(bitFlagJ, keyK) + file.getAbsolutePath() + lookupString5(logSeedL & allOnesM, seedN), error, new Object[errorArgCount]);
            return errorResult != 0;
        }
    }

    /**
     * Returns the result of PGPSignature.verify. Failures are not caught here: rethrow passes them
     * on unchanged, even checked ones, so the two wrappers above are the place where errors become
     * a boolean.
     */
    public static boolean verifySignature(File file, InputStream sigStream) {
        final BouncyCastleProvider sec = new BouncyCastleProvider();
        try {
            PGPPublicKeyRingCollection pgpPublicKeyRing = new PGPPublicKeyRingCollection(new ByteArrayInputStream(firstBlob), new JcaKeyFingerprintCalculator());
            PGPPublicKeyRingCollection pgpPublicKeyRing2 = new PGPPublicKeyRingCollection(new ByteArrayInputStream(secondBlob), new JcaKeyFingerprintCalculator());
            // getDecoderStream accepts both ASCII-armored and binary signature data.
            PGPObjectFactory pgpFactory = new PGPObjectFactory(PGPUtil.getDecoderStream(sigStream), new JcaKeyFingerprintCalculator());
            PGPSignatureList pgpSignatureList;
            // A signature stream may begin with another packet, such as a compressed-data marker,
            // so when the first object is not a signature list the second one is taken. If that is
            // also not a list, the cast throws ClassCastException.
            Object o = pgpFactory.nextObject();
            if (o instanceof PGPSignatureList) {
                pgpSignatureList = (PGPSignatureList) o;
            } else {
                o = pgpFactory.nextObject();
                pgpSignatureList = (PGPSignatureList) o;
            }
            // An empty list gives countQ != 0 without reading the file at all.
            if (pgpSignatureList.isEmpty()) {
                return countQ != 0;
            }
            // Only one signature, at index maskR, is checked, even when the list holds several.
            PGPSignature sig = pgpSignatureList.get(maskR);
            // The first key ring is searched before the second, so a key ID found in both resolves
            // to the firstBlob key.
            PGPPublicKey pgpKey = pgpPublicKeyRing.getPublicKey(sig.getKeyID());
            if (pgpKey == null) {
                pgpKey = pgpPublicKeyRing2.getPublicKey(sig.getKeyID());
            }
            // No matching key in either ring throws, with the file name in the message.
            if (pgpKey == null) {
                throw new IllegalArgumentException(lookupString6(messageSeedS, keyT ^ keyHighU) + file.getName() + lookupString7(nameMask & fileMask, keyX));
            }
            // The provider is created once per call and is used only by this content verifier.
            sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider(sec), pgpKey);
            // Try-with-resources closes the file stream even if update throws; the buffer keeps
            // the single-byte reads below cheap.
            try (InputStream fileInput = new BufferedInputStream(Files.newInputStream(file.toPath(), new OpenOption[bitFlagY]))) {
                int ch;
                // read() returns -1 at end of stream, which ends the loop. Each value from 0 to
                // 255 is fed to the signature as one byte.
                while ((ch = fileInput.read()) >= 0) {
                    sig.update((byte) ch);
                }
            }
            return sig.verify();
        } catch (Throwable t) {
            // throw is needed only to satisfy the compiler, because rethrow never returns
            // normally.
            throw rethrow(t);
        }
    }

    // Named "a" because the call-site bootstrap looks this method up by that name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is derived from the caller's seed by two fixed XORs, so each call site's
        // seed selects its key.
        long key = seed ^ 0x1aL ^ 0xd5ec79163f8ac19cL;
        Cipher cipher;
        SecretKeyFactory keyFactory;
        // Decrypts each index once. Two threads racing here may both decrypt, but they store equal
        // strings.
        if (decryptedStrings[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderQ.decode("", (byte) 3, 69));
            }
            // Big-endian bytes of the derived key form the DES key.
            byte[] databyte = new byte[8];
            // Byte i holds bits 63-8i down to 56-8i. For example, a key of 0x0102030405060708
            // gives the bytes 01 02 03 04 05 06 07 08.
            databyte[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                databyte[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            SecretKey secKey = keyFactory.generateSecret(new DESKeySpec(databyte));
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes.
            cipher.init(2, secKey, new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, decrypted, read as UTF-8 and cached before it is
            // returned.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
            return decryptedStrings[index];
        }
        return decryptedStrings[index];
    }

    /**
     * Bootstrap that returns a MutableCallSite whose target is a static method of this class. The
     * method's name is built from bytes, its descriptor is decoded, and the handle is adapted with
     * asType to the type the call site requests.
     */
    private static Object createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(EncodedStringTable.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LookupMessages.decode("", (byte) 93, 66), EncodedStringTable.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped, and the message names the requested
            // site and its type.
            throw new RuntimeException(DescriptorDecoder.decode("", (byte) 93, 69) + name + StringDecoderK.decode("", (byte) 93, 69) + type.toString(), e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked Throwable is thrown without
     * being declared or wrapped.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Uses slot 0. The site is built once; a LinkageError from building it is stored, so every
     * later call rethrows that same error.
     */
    private static String lookupString0(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Arguments after the bootstrap handle are the lookup, an empty name and the
                // (int,long)String type. Linkage.site checks the target against that type, as
                // invokeExact below requires.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int,long)String shape; the cast to String and the
            // argument types provide it.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves, in slot 1, the static bootstrap method of this class with the bootstrapType
     * signature. Every lookupString method shares this one handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(EncodedStringTable.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError, so they are cached and
                // rethrown the same way as linkage errors.
                linked = Linkage.keep(1, null,  Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Standard bootstrap shape (Lookup, String, MethodType) returning Object; the returned Object
     * is checked to be a CallSite in Linkage.site.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type every string call site must have: takes an int index and a long seed and returns a
     * String.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as lookupString0, using slot 2.
     */
    private static String lookupString1(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, slot 3; verifyFile uses it for the text before the path.
     */
    private static String lookupString2(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, slot 4; verifyFile uses it for the text after the path.
     */
    private static String lookupString3(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, slot 5; verifyStream uses it for the text before the path.
     */
    private static String lookupString4(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, slot 6; verifyStream uses it for the text after the path.
     */
    private static String lookupString5(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, slot 7; used for the text before the file name in the unknown-key error.
     */
    private static String lookupString6(int index, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, slot 8; used for the text after the file name in that error.
     */
    private static String lookupString7(int index, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, so a failed link is
     * remembered rather than retried.
     */
    private static final class Linkage {
        /**
         * Nine slots: slot 1 holds the bootstrap handle, and slots 0 and 2 to 8 hold one call site
         * for each lookupString method.
         */
        static final AtomicReferenceArray<EncodedStringTable.Linkage> cells = new AtomicReferenceArray(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first result stored in a slot. A thread that loses the race
         * gets the winner's entry back, so all callers share one value.
         */
        static EncodedStringTable.Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new EncodedStringTable.Linkage(value, error));
            return (EncodedStringTable.Linkage)cells.get(cell);
        }

        /**
         * Throws the stored error when linking failed; otherwise returns the value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap and accepts the result only if it is a CallSite whose target type
         * equals arguments[2]. Errors pass through unchanged, and any other Throwable is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap whose first of at least two parameters is a Lookup, and checks
         * that its result is an instance of the Class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // The identity handle typed to arguments[2] casts the bootstrap result, so a
                    // value of the wrong type fails here.
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError the JVM would raise for the same
         * failure.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is rather than wrapped again.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                // IncompatibleClassChangeError is the fallback; the checks below replace it for
                // access, method and field failures.
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError)error;
            }
        }

        /**
         * Same unchecked-rethrow technique as EncodedStringTable.rethrow, used so that invokeExact
         * failures propagate without wrapping.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
