/*
 * Sets up the anti-bot plugin's on-disk state: the constructor finds the loader jar, creates an
 * installer, makes the data folders and opens a FileStore for the current version, then moves
 * entries from old keys to new ones and rewrites a stored mode string as a Mode ordinal. Every
 * text literal it needs comes from an 18-slot table of Base64 ciphertexts, filled during class
 * initialisation and decrypted lazily with a per-slot cache. The constructor reads those texts
 * through the decryptSite methods. Each one links a call site once, using the handle from
 * bootstrapHandle, and keeps that site, or its linkage error, in a shared AtomicReferenceArray.
 * Class initialisation has to fill the table before any site is invoked.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;

import java.io.File;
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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class AntiBotBootstrap {

    /**
     * Created right after the jar location is resolved, so it is set even when folder creation
     * later makes the constructor return early.
     */
    @Getter
    private final AntiBotInstaller installer;

    /**
     * Location of the jar that holds LoaderBootstrap; if it can't be resolved the constructor
     * throws and no instance is built.
     */
    @Getter
    private final File jarFile;

    /**
     * Not final because the constructor returns before assigning it when either data folder can't
     * be created; getFileStore then returns null, and callers must allow for that.
     */
    @Getter
    private FileStore fileStore;

    /**
     * Key values passed to the decryptSite methods: a site passes either baseKeyN ^ maskKeyN or
     * siteKeyN, and the decryption step mixes that value with two more constants before building a
     * cipher key from it. Each value is bit-reversed from its literal once, at class
     * initialisation.
     */
    private static final long baseKey0 = Long.reverse(8602587320850367311L);
    private static final long maskKey0 = Long.reverse(1585267068834414592L);
    private static final long baseKey1 = Long.reverse(8602587320850367311L);
    private static final long maskKey1 = Long.reverse(1585267068834414592L);
    private static final long siteKey2 = Long.reverse(7017320252015952719L);
    private static final long siteKey3 = Long.reverse(7017320252015952719L);
    private static final long siteKey4 = Long.reverse(7017320252015952719L);
    private static final long baseKey5 = Long.reverse(8602587320850367311L);
    private static final long maskKey5 = Long.reverse(1585267068834414592L);
    private static final long baseKey6 = Long.reverse(8602587320850367311L);
    private static final long maskKey6 = Long.reverse(1585267068834414592L);
    private static final long baseKey7 = Long.reverse(8602587320850367311L);
    private static final long maskKey7 = Long.reverse(1585267068834414592L);
    private static final long baseKey8 = Long.reverse(8602587320850367311L);
    private static final long maskKey8 = Long.reverse(1585267068834414592L);
    private static final long siteKey9 = Long.reverse(7017320252015952719L);
    private static final long baseKey10 = Long.reverse(8602587320850367311L);
    private static final long maskKey10 = Long.reverse(1585267068834414592L);
    private static final long baseKey11 = Long.reverse(8602587320850367311L);
    private static final long maskKey11 = Long.reverse(1585267068834414592L);
    private static final long siteKey12 = Long.reverse(7017320252015952719L);
    private static final long baseKey13 = Long.reverse(8602587320850367311L);
    private static final long maskKey13 = Long.reverse(1585267068834414592L);
    private static final long baseKey14 = Long.reverse(8602587320850367311L);
    private static final long maskKey14 = Long.reverse(1585267068834414592L);
    private static final long siteKey15 = Long.reverse(7017320252015952719L);
    private static final long baseKey16 = Long.reverse(8602587320850367311L);
    private static final long maskKey16 = Long.reverse(1585267068834414592L);
    private static final long siteKey17 = Long.reverse(7017320252015952719L);
    /**
     * Both tables are indexed 0 to 17, the same index each decryptSite call passes; an index
     * outside that range ends in ArrayIndexOutOfBoundsException during decryption.
     */
    private static final int encryptedTableSize = 18;
    /**
     * Plaintext cache: a slot stays null until its index is first decrypted and is then returned
     * as is on every later request.
     */
    private static final String[] decryptedStrings = new String[encryptedTableSize];
    /**
     * Base64 ciphertexts written by initStrings and read by the decryption step, so they must be
     * present before the first decryptSite call.
     */
    private static final String[] encryptedStrings = new String[encryptedTableSize];
    /**
     * Assigned by initStrings, which derives its own DES key from it.
     */
    private static long cipherSeed;

    static {
        // Runs after the static field initialisers above, because Java runs them in textual order,
        // so both arrays already exist when initStrings writes into them.
        initStrings();
    }

    /**
     * Builds a call site for the requested name and type. It finds a static method of this class,
     * named by the byte array and typed by the decoded descriptor, and wraps it in a
     * MutableCallSite.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType callSiteType) {
        try {
            MethodHandle target = lookup.findStatic(AntiBotBootstrap.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DecoderFive.reveal("", (byte) 72, 69), AntiBotBootstrap.class.getClassLoader()));
            // asType adapts the found method to callSiteType, for example (int,long)String for the
            // decrypt sites, and throws if the two signatures can't be converted.
            return new MutableCallSite(target.asType(callSiteType));
        } catch (Exception ex) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message holds the
            // requested name and type, with the original exception kept as its cause.
            throw new RuntimeException(DecoderFour.reveal("", (byte) 72, 69) + name + DecoderFour.decode("", (byte) 72, 65) + callSiteType.toString(), ex);
        }
    }

    /**
     * Returns table entry i decrypted with key k, through call-site slot 0. The first call links
     * the site and stores it with keep. A LinkageError from linking is stored in its place, so
     * later calls rethrow that same error from get rather than trying to link again.
     */
    private static String decryptSite0(int i, long k)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        // Null means no thread has linked this slot yet. If two threads race here, keep lets only
        // the first stored record win, and both threads go on with it.
        if (linkage == null)
        {
            try
            {
                // The site type from stringSiteType has to match the cast and argument types of
                // invokeExact below exactly, or the call fails with WrongMethodTypeException.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, k);
        }
        catch (Throwable ex)
        {
            // pass rethrows whatever the target threw, checked or not, without wrapping, so
            // callers see the original exception.
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Stores cipherSeed, prepares a DES decrypt cipher from a key derived from it, and fills the
     * ciphertext table. Any failure here fails class initialisation.
     */
    private static void initStrings() {
        try {
            long cipherKeyState = -953908796543908114L;
            cipherSeed = cipherKeyState;
            final long key = cipherSeed ^ 0x49e91b1647fe604L;
            final Cipher subCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory subKeyGen = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into 8 bytes, most significant first: shifting left by 8·n
            // drops the higher bytes, and >>> 56 keeps the next one. For a key of
            // 0x0102030405060708, byte 0 is 0x01, byte 1 is 0x02 and byte 7 is 0x08.
            keyBytes[0] = (byte) (key >>> 56);
            keyBytes[1] = (byte) (key << 8 >>> 56);
            keyBytes[2] = (byte) (key << 16 >>> 56);
            keyBytes[3] = (byte) (key << 24 >>> 56);
            keyBytes[4] = (byte) (key << 32 >>> 56);
            keyBytes[5] = (byte) (key << 40 >>> 56);
            keyBytes[6] = (byte) (key << 48 >>> 56);
            keyBytes[7] = (byte) (key << 56 >>> 56);
            // DESKeySpec takes its key from the first 8 bytes of keyBytes, and the IV is a fresh
            // 8-byte array.
            subCipher.init(Cipher.DECRYPT_MODE, subKeyGen.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With initStep at 1 the loop body runs once, with step 0.
            int initStep = 1;

            for (int step = 0; step < initStep; step++) {
                switch (step) {
                    // Writes every slot from 0 to 17; each entry is a decoder result that the
                    // decryption step later Base64-decodes.
                    case 0 -> {
                        encryptedStrings[0] = DecoderTen.resolve("", (byte) 55, 70);
                        encryptedStrings[1] = DecoderSix.decrypt("", (byte) 55, 66);
                        encryptedStrings[2] = StringDecryptor3.unmask("", (byte) 55, 68);
                        encryptedStrings[3] = StringDecoderTwo.resolve("", (byte) 55, 70);
                        encryptedStrings[4] = DecoderEight.unscramble("", (byte) 55, 67);
                        encryptedStrings[5] = StringDecryptor13.decode("", (byte) 55, 65);
                        encryptedStrings[6] = DecoderTwelve.decrypt("", (byte) 55, 66);
                        encryptedStrings[7] = StringDecoderNine.unmask("", (byte) 55, 68);
                        encryptedStrings[8] = DescriptorDecoder.resolve("", (byte) 55, 70);
                        encryptedStrings[9] = StringCipherF.decrypt("", (byte) 55, 66);
                        encryptedStrings[10] = StringCipherZeta.decrypt("", (byte) 55, 66);
                        encryptedStrings[11] = StringDecoderTwo.decode("", (byte) 55, 65);
                        encryptedStrings[12] = StringDecryptor2.unmask("", (byte) 55, 68);
                        encryptedStrings[13] = ErrorMessageDecoder.unmask("", (byte) 55, 68);
                        encryptedStrings[14] = DecoderTwo.unscramble("", (byte) 55, 67);
                        encryptedStrings[15] = ErrorMessageDecoder.decrypt("", (byte) 55, 66);
                        encryptedStrings[16] = DecoderEleven.reveal("", (byte) 55, 69);
                        encryptedStrings[17] = MessageDecoder7.decode("", (byte) 55, 65);
                    }
                    case 1 -> {
                        encryptedStrings[0] = StringCipherGamma.unmask("", (byte) 55, 68);
                        encryptedStrings[1] = ErrorMessageDecoder.resolve("", (byte) 55, 70);
                        encryptedStrings[2] = StringCipherBeta.unscramble("", (byte) 55, 67);
                        encryptedStrings[3] = DecoderSix.unmask("", (byte) 55, 68);
                        encryptedStrings[4] = StringCipherZeta.unscramble("", (byte) 55, 67);
                        encryptedStrings[5] = MessageDecoder1.unscramble("", (byte) 55, 67);
                        encryptedStrings[6] = Base64Decoder.resolve("", (byte) 55, 70);
                        encryptedStrings[7] = StringDecryptor3.resolve("", (byte) 55, 70);
                        encryptedStrings[8] = StringDecryptor2.reveal("", (byte) 55, 69);
                        encryptedStrings[9] = DecoderSix.reveal("", (byte) 55, 69);
                        encryptedStrings[10] = DecoderSeven.resolve("", (byte) 55, 70);
                        encryptedStrings[11] = MessageDecoder7.reveal("", (byte) 55, 69);
                        encryptedStrings[12] = DecoderTen.unmask("", (byte) 55, 68);
                        encryptedStrings[13] = DescriptorDecoder.unmask("", (byte) 55, 68);
                        encryptedStrings[14] = DecoderTen.unscramble("", (byte) 55, 67);
                        encryptedStrings[15] = DescriptorDecoder.unmask("", (byte) 55, 68);
                        encryptedStrings[16] = StringCipherBeta.unmask("", (byte) 55, 68);
                        encryptedStrings[17] = MessageDecoder7.unmask("", (byte) 55, 68);
                    }
                    case 2 -> {
                        encryptedStrings[0] = DecoderTen.decrypt("", (byte) 55, 66);
                    }
                    case 4 -> {
                        encryptedStrings[0] = DecoderTwelve.decode("", (byte) 55, 65);
                    }
                }
            }
        } catch (Throwable ex) {
            // Throws the original throwable without wrapping it. Because this runs from the static
            // initialiser, the JVM wraps any non-Error in ExceptionInInitializerError, and later
            // uses of the class fail with NoClassDefFoundError.
            throw rethrow(ex);
        }
    }

    // Looked up by name ("a") from bootstrapCallSite.
    private static String a(int i, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the site key k with two constants, so the same k always yields the same DES key.
        // The plaintext for slot i is computed on first use and then served from decryptedStrings.
        final long cipherKey = k ^ 0x68L ^ 0x49e91b1647fe604L;
        // A non-null slot is returned without touching the cipher. Two threads arriving together
        // may both decrypt the slot; each stores an equal string, so the result doesn't depend on
        // which write lands last.
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // A new Cipher and key factory are obtained for each decryption, so no cipher
                // state is shared between calls or threads.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failures to obtain the cipher or factory become an unchecked RuntimeException;
                // the key and block exceptions further down propagate as the method declares them.
                throw new RuntimeException(StringDecoderSix.decode("", (byte) 78, 65));
            }
            final byte[] keyBytes = new byte[8];
            // Uses the same most-significant-first split as initStrings: for a cipherKey of
            // 0xA1B2C3D4E5F60718, keyBytes[0] is 0xA1 and keyBytes[7] is 0x18.
            keyBytes[0] = (byte) (cipherKey >>> 56);
            keyBytes[1] = (byte) (cipherKey << 8 >>> 56);
            keyBytes[2] = (byte) (cipherKey << 16 >>> 56);
            keyBytes[3] = (byte) (cipherKey << 24 >>> 56);
            keyBytes[4] = (byte) (cipherKey << 32 >>> 56);
            keyBytes[5] = (byte) (cipherKey << 40 >>> 56);
            keyBytes[6] = (byte) (cipherKey << 48 >>> 56);
            keyBytes[7] = (byte) (cipherKey << 56 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded to raw bytes, decrypted, and read as UTF-8. A malformed
            // entry makes Base64 decoding throw IllegalArgumentException before the cipher runs.
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    /**
     * Same linking and caching as decryptSite0, but in slot 2, because slot 1 holds the bootstrap
     * handle; from here on, decryptSiteN uses slot N + 1.
     */
    private static String decryptSite1(int i, long k)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, k);
        }
        catch (Throwable ex)
        {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same pattern in slot 3; each site has its own slot, so a failed link at one site leaves the
     * others unaffected.
     */
    private static String decryptSite2(int i, long k)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, k);
        }
        catch (Throwable ex)
        {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same pattern in slot 4, used for the error message when the subfolder can't be created.
     */
    private static String decryptSite3(int i, long k)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, k);
        }
        catch (Throwable ex)
        {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same pattern in slot 5, which supplies the file-name suffix of the version store.
     */
    private static String decryptSite4(int i, long k)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, k);
        }
        catch (Throwable ex)
        {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same pattern in slot 6; the first migration check depends on this text.
     */
    private static String decryptSite5(int i, long k)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, k);
        }
        catch (Throwable ex)
        {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same pattern in slot 7.
     */
    private static String decryptSite6(int i, long k)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, k);
        }
        catch (Throwable ex)
        {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same pattern in slot 8.
     */
    private static String decryptSite7(int i, long k)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, k);
        }
        catch (Throwable ex)
        {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same pattern in slot 9.
     */
    private static String decryptSite8(int i, long k)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, k);
        }
        catch (Throwable ex)
        {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same pattern in slot 10; the second migration check depends on this text.
     */
    private static String decryptSite9(int i, long k)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(10, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, k);
        }
        catch (Throwable ex)
        {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same pattern in slot 11.
     */
    private static String decryptSite10(int i, long k)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(11, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, k);
        }
        catch (Throwable ex)
        {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same pattern in slot 12.
     */
    private static String decryptSite11(int i, long k)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(12, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, k);
        }
        catch (Throwable ex)
        {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same pattern in slot 13.
     */
    private static String decryptSite12(int i, long k)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(13, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, k);
        }
        catch (Throwable ex)
        {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same pattern in slot 14; the key that holds the stored mode comes from here.
     */
    private static String decryptSite13(int i, long k)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(14, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, k);
        }
        catch (Throwable ex)
        {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same pattern in slot 15; its text is compared against the stored mode for the PRIMARY case.
     */
    private static String decryptSite14(int i, long k)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(15, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, k);
        }
        catch (Throwable ex)
        {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same pattern in slot 16; its text is compared against the stored mode for the SECONDARY
     * case.
     */
    private static String decryptSite15(int i, long k)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(16, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, k);
        }
        catch (Throwable ex)
        {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same pattern in slot 17.
     */
    private static String decryptSite16(int i, long k)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(17, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, k);
        }
        catch (Throwable ex)
        {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same pattern in slot 18, the last of the 19 slots.
     */
    private static String decryptSite17(int i, long k)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(18, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, k);
        }
        catch (Throwable ex)
        {
            throw CallSiteLinkage.pass(ex);
        }
    }

    public AntiBotBootstrap(PluginWrapper<?> plugin) {
        try {
            jarFile = FileUtils.getJarLocation(LoaderBootstrap.class);
        } catch (Exception ex) {
            // Wraps the failure in a RuntimeException whose message is decrypted from slot 0,
            // keeping the original exception as its cause.
            throw new RuntimeException(decryptSite0(0, baseKey0 ^ maskKey0), ex);
        }
        // Created before any folder work, so the installer exists even when the constructor
        // returns early below.
        installer = new AntiBotInstaller(plugin);

        File dataFolder = plugin.getDataFolder();
        // exists is checked first because mkdirs returns false for a folder that is already there;
        // only a real creation failure logs a message and returns.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            ConsoleLogger.log(decryptSite1(1, baseKey1 ^ maskKey1), new Object[0]);
            return;
        }

        // Subfolder whose name is decrypted from slot 2; it follows the same create-or-return rule
        // as the parent folder.
        File antiBotDataFolder = new File(dataFolder, decryptSite2(2, siteKey2));
        if (!antiBotDataFolder.exists() && !antiBotDataFolder.mkdirs()) {
            ConsoleLogger.log(decryptSite3(3, siteKey3), new Object[0]);
            return;
        }

        String currentVersion = plugin.getVersion();
        // One store file per plugin version, named by the lowercased version plus a decrypted
        // suffix. Locale.ENGLISH keeps the lowercasing the same under every default locale; for
        // example, "I" becomes "i" even under a Turkish locale.
        File storeFile = new File(antiBotDataFolder, currentVersion.toLowerCase(Locale.ENGLISH) + decryptSite4(4, siteKey4));
        fileStore = new FileStore(currentVersion, storeFile);

        // Records whether any step changed the store, so the file is written at most once, at the
        // end.
        boolean save = false;
        // When the entry checked under slot 5 exists, the bytes read under slot 7 are put under
        // the key from slot 6, and the key from slot 8 is removed. The read and the put both
        // happen before the remove.
        if (fileStore.contains(decryptSite5(5, baseKey5 ^ maskKey5))) {
            fileStore.putBytes(decryptSite6(6, baseKey6 ^ maskKey6), fileStore.getBytes(decryptSite7(7, baseKey7 ^ maskKey7)));
            fileStore.remove(decryptSite8(8, baseKey8 ^ maskKey8));
            save = true;
        }
        // Second migration, with the same order of steps, using slots 9 to 12.
        if (fileStore.contains(decryptSite9(9, siteKey9))) {
            fileStore.putBytes(decryptSite10(10, baseKey10 ^ maskKey10), fileStore.getBytes(decryptSite11(11, baseKey11 ^ maskKey11)));
            fileStore.remove(decryptSite12(12, siteKey12));
            save = true;
        }
        // Null means no mode entry is stored, and the whole mode step is skipped.
        String cachedMode = fileStore.getString(decryptSite13(13, baseKey13 ^ maskKey13));
        if (cachedMode != null) {
            // Matches the stored value by hash code first, then by equality.
            int modeIndex = -1;
            switch (cachedMode.hashCode()) {
                // The equals check guards against a different string that has the same hash code.
                // A value matching neither text leaves modeIndex at -1, and the switch below does
                // nothing.
                case -892499141 -> {
                    if (cachedMode.equals(decryptSite14(14, baseKey14 ^ maskKey14))) {
                        modeIndex = 0;
                    }
                }
                case -224813765 -> {
                    if (cachedMode.equals(decryptSite15(15, siteKey15))) {
                        modeIndex = 1;
                    }
                }
            }
            // Stores the mode as the enum ordinal in a single byte, so reordering the constants of
            // Mode would change what existing store files mean.
            switch (modeIndex) {
                case 0 -> {
                    fileStore.putByte(decryptSite16(16, baseKey16 ^ maskKey16), (byte) Mode.PRIMARY.ordinal());
                    save = true;
                }
                case 1 -> {
                    fileStore.putByte(decryptSite17(17, siteKey17), (byte) Mode.SECONDARY.ordinal());
                    save = true;
                }
            }
        }

        // Writes only when a migration or mode step changed something, so an up-to-date store
        // isn't rewritten on every start.
        if (save) {
            fileStore.save();
        }
    }

    /**
     * Throws t unchanged whatever its type: the cast to T is erased, so checked exceptions pass
     * through without being declared. The RuntimeException return type lets callers write throw
     * rethrow(ex), so the compiler treats the call as ending that path; it never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t)
            throws T {
        throw (T) t;
    }

    /**
     * Record of one linking attempt, holding either the linked object or the LinkageError it
     * produced. The records sit in slots shared by all threads, and each slot is written once.
     */
    private static final class CallSiteLinkage {
        /**
         * 19 slots: slots 0 and 2 to 18 belong to the decryptSite methods, and slot 1 holds the
         * bootstrap handle.
         */
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(19);
        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins: compareAndSet stores only into an empty slot, and the slot is
         * read back afterwards, so a thread that loses the race receives the winner's record and
         * its own is discarded.
         */
        private static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time
         * instead of being retried.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the factory with (lookup, name, type) and checks that it returned a CallSite whose
         * target type equals the requested type, arguments[2]. Errors pass through unchanged. Any
         * other throwable, including the ClassCastException and WrongMethodTypeException thrown by
         * these checks, becomes a BootstrapMethodError, a LinkageError, which the decryptSite
         * callers then cache.
         */
        private static Object site(MethodHandle factory, Object... arguments) {
            try {
                Object value = factory.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        private static Object constant(MethodHandle factory, Object... arguments) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(factory.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. If the cause is
         * already a LinkageError, that cause is returned as is.
         */
        private static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, and the
            // exception itself otherwise, so the reflective detail stays in the stack trace.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Works like rethrow; the decryptSite methods use it so the Throwable from invokeExact
         * needn't be declared.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }

    /**
     * Resolves, once, a static method of this class with the (Lookup, String, MethodType)Object
     * signature that bootstrapCallSite also has, and caches it in slot 1 the same way as the call
     * sites.
     */
    private static MethodHandle bootstrapHandle()
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null)
        {
            try
            {
                linkage =
                        CallSiteLinkage.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(AntiBotBootstrap.class, "", bootstrapType()),
                                null);
            }
            catch (ReflectiveOperationException ex)
            {
                // Reflective failures are turned into LinkageErrors by failure and cached, so
                // every later call throws the same error from get.
                linkage =
                        CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError error)
            {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType()
    {
        // The signature the factory from bootstrapHandle must have: lookup, call-site name and
        // call-site type in, the built site out as Object.
        Class<?>[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType stringSiteType()
    {
        // The type every decryptSite call site must have, (int index, long key) returning String;
        // site compares the linked target's type against it.
        Class<?>[] args = {int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

}
