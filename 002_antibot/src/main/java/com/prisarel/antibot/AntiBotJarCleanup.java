package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.Yaml;
import com.prisarel.antibot.lib.snakeyaml.constructor.SafeConstructor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Static helpers that delete this plugin's old jar copies from a plugins folder and old files
 * under a directory tree, plus a string table that is decrypted on demand through cached
 * method-handle call sites; the static initializer must fill encryptedStrings before any decryptN
 * call reads a slot.
 */
public class AntiBotJarCleanup {

    // 30 days in ms
    private static final long EXPIRY_MS = 30L * 24L * 60L * 60L * 1000L;

    /**
     * Built with SafeConstructor, so loading a descriptor yields plain maps, lists and scalars
     * rather than arbitrary Java objects; created after the string table in the static block.
     */
    private static final Yaml yamlReader;
    /**
     * Base64 ciphertexts, one per slot; filled by initEncryptedStrings and read by a(), which
     * decrypts a slot the first time it is asked for.
     */
    private static String[] encryptedStrings;
    /**
     * Lazily filled cache parallel to encryptedStrings: slot n holds the decrypted form of
     * encryptedStrings[n] once a(n, ...) has run.
     */
    private static String[] decryptedStrings;
    /**
     * Set in initEncryptedStrings and XORed with a fixed constant to form the DES key used there.
     */
    private static long cipherKeySeed;

    /**
     * These fields are constant expressions evaluated once at class load; Java masks int shift
     * distances to the low five bits, so a zero operand like this one gives 0 whatever the
     * distances.
     */
    private static int decodedStrings = (0 >>> 44 | 0 << -44) & ~0;
    private static int encodedStrings = (0 >>> 39 | 0 << -39) & ~0;
    private static int cipherKey = (0 >>> 199 | 0 << ~199 + 1) & ~0;
    private static int seedD = Integer.reverse(0);
    private static int zeroE = (0 >>> 56 | 0 << -56) & ~0;
    private static int maskF = 0 >>> 180 | 0 << ~180 + 1;
    /**
     * Long values are bit-reversed at load; this one is handed to FileUtils.isCreatedBefore as the
     * age threshold in deleteFile.
     */
    private static long seedG = Long.reverse(5486945274691584L);
    private static int seedH = Integer.reverse(0);
    private static long flagI = Long.reverse(7699009835623104068L);
    /**
     * Shifts by 99 and -99 become 3 and 29 after masking, so 8 >>> 3 is 1 and 8 << 29 overflows to
     * 0, leaving the value 1.
     */
    private static int zeroJ = 8 >>> 99 | 8 << -99;
    private static long shiftK = Long.reverse(-2100822953535095228L);
    private static long maskL = Long.reverse(-8646911284551352320L);
    private static int seedM = Integer.reverse(0);
    /**
     * Shift distances 109 and -109 mask to 13 and 19: 16384 >>> 13 is 2 and 16384 << 19 overflows
     * to 0, so the field is 2, and ANDed with seedO (-1) it picks slot 2.
     */
    private static int sixValue = (16384 >>> 109 | 16384 << ~109 + 1) & ~0;
    /**
     * Rotating -1 leaves -1, so this acts as an all-ones mask in sixValue & seedO.
     */
    private static int seedO = (-1 >>> 16 | -1 << -16) & ~0;
    private static long shiftP = Long.reverse(7699009835623104068L);
    /**
     * Reversing 0xC0000000 gives 3; with seedR equal to -1 the AND in purgeStaleJars passes 3
     * unchanged.
     */
    private static int maskQ = Integer.reverse(-1073741824);
    private static int seedR = Integer.reverse(-1);
    private static long seedS = Long.reverse(7699009835623104068L);
    private static int maxNameLength = Integer.reverse(0);
    private static int noClassArgCount = Integer.reverse(536870912);
    private static long maskV = Long.reverse(-2100822953535095228L);
    private static long flagW = Long.reverse(-8646911284551352320L);
    private static int seedX = (163840 >>> 15 | 163840 << ~15 + 1) & ~0;
    private static int maskY = Integer.reverse(-1);
    private static long zeroMask = Long.reverse(7699009835623104068L);
    private static int seedAa = Integer.reverse(1610612736);
    private static int emptyArgCount = Integer.reverse(-1);
    private static long shiftAc = Long.reverse(7699009835623104068L);
    private static int seedAd = (1792 >>> 8 | 1792 << -8) & ~0;
    private static long seedAe = Long.reverse(-2100822953535095228L);
    private static long maskAf = Long.reverse(-8646911284551352320L);
    private static int maskAg = 0 >>> 29 | 0 << ~29 + 1;
    private static int seedAh = (2048 >>> 40 | 2048 << ~40 + 1) & ~0;
    private static long zeroAi = Long.reverse(-2100822953535095228L);
    private static long zeroAj = Long.reverse(-8646911284551352320L);
    private static int maskAk = Integer.reverse(-1879048192);
    private static long maskAl = Long.reverse(7699009835623104068L);
    private static int seedAm = Integer.reverse(1342177280);
    private static long maskAn = Long.reverse(-2100822953535095228L);
    private static long seedAo = Long.reverse(-8646911284551352320L);
    private static int zeroAp = Integer.reverse(0);
    private static int maskAq = -1342177280 >>> 156 | -1342177280 << -156;
    private static long seedAr = Long.reverse(-2100822953535095228L);
    private static long seedAs = Long.reverse(-8646911284551352320L);
    /**
     * Reversed 0 is 0, so the logger receives an empty argument array.
     */
    private static int handlerArgCount = Integer.reverse(0);
    private static int zeroAu = 6144 >>> 41 | 6144 << -41;
    /**
     * Reversing 0x30000000 gives 12, matching the twelve slots that initEncryptedStrings fills.
     */
    private static int shiftAv = Integer.reverse(805306368);

    static {
        // Allocate encrypted and decrypted string arrays
        decryptedStrings = new String[zeroAu];
        // zeroAu works out to 12 as well (6144 >>> 9 is 12, 6144 << 23 overflows to 0), so both
        // arrays share indices 0 to 11.
        encryptedStrings = new String[shiftAv];
        // Must run before any decryptN call, because a() base64-decodes the encrypted slot it
        // reads.
        initEncryptedStrings();
        yamlReader = new Yaml(new SafeConstructor());
    }

    /**
     * Deletes every regular file in pluginsDir, other than the running jar, whose name has the
     * decrypted suffix and whose descriptor's name entry equals the plugin's own name; failures
     * are logged per file and never stop the loop.
     */
    public static void purgeStaleJars(PluginFacade<?> plugin, File pluginsDir) {
        // Pick the descriptor entry to read from each jar
        String descriptorName =
                plugin.getScheduler().getState() == GuardState.PRIMARY
                        ? decrypt2(sixValue & seedO, shiftP)
                        : decrypt3(maskQ & seedR, seedS);

        // The running jar is excluded by file name only, so a copy with a different name is still
        // a candidate.
        String ownFileName = plugin.getSettings().getJarFile().getName();

        try {
            // listFiles returns null when pluginsDir is not a directory or cannot be read; the
            // method then returns with nothing deleted.
            File[] files = pluginsDir.listFiles();
            if (files == null) return;

            for (File file : files) {
                if (file.isDirectory()) continue;

                String fileName = file.getName();
                // The suffix test is case-sensitive because it uses String.endsWith.
                if (ownFileName.equals(fileName) || !fileName.endsWith(decrypt4(noClassArgCount, maskV ^ flagW))) {
                    continue;
                }

                try {
                    // A null map means the jar has no such entry or the entry is empty; such jars
                    // are left alone.
                    Map<String, Object> yml = readYamlFromJar(file, descriptorName);
                    if (yml == null) continue;

                    // Only delete jars that belong to our plugin
                    String jarName = (String) yml.get(decrypt5(seedX & maskY, zeroMask));
                    if (!plugin.getName2().equals(jarName)) continue;

                    // If the immediate delete fails, for example while another process holds the
                    // file open, removal is deferred to JVM exit.
                    if (!file.delete()) {
                        if (Assertions.isEnabled()) {
                            Logger2.warn(decrypt6(seedAa & emptyArgCount, shiftAc)
                                    + fileName
                                    + decrypt7(seedAd, seedAe ^ maskAf), new Object[maskAg]);
                        }
                        file.deleteOnExit();
                    }
                } catch (Throwable t) {
                    // Per-file failures are reported only when assertions are enabled; otherwise
                    // they are silent.
                    if (Assertions.isEnabled()) {
                        Logger2.error(decrypt8(seedAh, zeroAi ^ zeroAj)
                                + t.getMessage()
                                + decrypt9(maskAk, maskAl)
                                + fileName
                                + decrypt10(seedAm, maskAn ^ seedAo), t, new Object[zeroAp]);
                    }
                }
            }
        } catch (Exception ex) {
            Logger2.logException(ex);
            Logger2.warn(decrypt11(maskAq, seedAr ^ seedAs), new Object[handlerArgCount]);
        }
    }

    /**
     * Applies deleteFile to each child; a null listing, for an unreadable or vanished directory,
     * is treated as empty.
     */
    private static void deleteTree(PluginFacade<?> plugin, File path) throws IOException {
        File[] files = path.listFiles();
        if (files == null) return;

        for (File file : files) {
            deleteFile(plugin, file);
        }
    }

    /**
     * Recurses into directories and deletes only files older than the seedG threshold; the
     * directories themselves are never removed, so the tree's folder structure stays in place.
     */
    public static void deleteFile(PluginFacade<?> plugin, File file) throws IOException {
        if (file.isDirectory()) {
            deleteTree(plugin, file);
        } else if (FileUtils.isCreatedBefore(file, seedG)) {
            if (Assertions.isEnabled()) {
                Logger2.info(
                        decrypt0(seedH, flagI) + file + decrypt1(zeroJ, shiftK ^ maskL),
                        new Object[seedM]);
            }
            // Mirrors purgeStaleJars: a failed delete is retried when the JVM exits.
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    /**
     * Returns the top-level mapping of the named entry in the jar, or null if descriptorName is
     * null, the entry is absent or the document is empty.
     */
    @Nullable
    public static Map<String, Object> readYamlFromJar(File jarFile, String descriptorName) {
        try {
            if (descriptorName != null) {
                // try-with-resources closes the jar and the entry stream even when parsing throws.
                try (JarFile jar = new JarFile(jarFile)) {
                    JarEntry entry = jar.getJarEntry(descriptorName);
                    if (entry != null) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            // The cast checks only that the result is a Map, so a top-level list
                            // or scalar throws ClassCastException, which the catch below rethrows;
                            // key and value types are not checked.
                            return (Map<String, Object>) yamlReader.load(in);
                        }
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged, checked ones included, so callers must
            // catch Throwable to see I/O errors.
            throw sneakyThrow(t);
        }
    }

    /**
     * Sets the key seed, prepares a DES cipher from it and fills all twelve encryptedStrings
     * slots; any failure escapes from the static initializer.
     */
    private static void initEncryptedStrings() {
        try {
            cipherKeySeed = 2485337603390708551L;

            // Compute decryption key once
            long key = cipherKeySeed ^ 0xce617fd47e06cb18L;
            // Transformation and key algorithm names are built from byte arrays at runtime;
            // getInstance throws if a name is not supported.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory =
                    SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Build DES key bytes
            byte[] secretKeyBytes = new byte[8];
            // Key bytes are taken big-endian: byte i is bits 63-8i down to 56-8i, so a key of
            // 0x0102030405060708 gives bytes 01 through 08.
            secretKeyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left first drops the higher bytes, so the unsigned shift right by 56
                // leaves exactly one byte.
                long shifted = key << (i * 8);
                secretKeyBytes[i] = (byte) (shifted >>> 56);
            }

            // A zero IV is used, the same as in a(), so both paths decrypt with the same
            // parameters apart from the key.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(secretKeyBytes)),
                    new IvParameterSpec(new byte[8]));

            // Fill the encrypted string table
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Slots 0 to 11 are each filled by a decoder call; a slot's index must
                        // match the index its decryptN caller passes in.
                        encryptedStrings[0] = MessageDecoder.unpack("", (byte)67, 69);
                        encryptedStrings[1] = StringDecoderD2.resolve("", (byte)67, 68);
                        encryptedStrings[2] = ConfigStrings.restore("", (byte)67, 70);
                        encryptedStrings[3] = StringDecoderH.resolve("", (byte)67, 68);
                        encryptedStrings[4] = MessageDecoder.unpack("", (byte)67, 69);
                        encryptedStrings[5] = StringDecoderD2.resolve("", (byte)67, 68);
                        encryptedStrings[6] = StringDecoderC2.unscramble("", (byte)67, 66);
                        encryptedStrings[7] = DescriptorDecoder.resolve("", (byte)67, 68);
                        encryptedStrings[8] = StringDecoderE2.unmask("", (byte)67, 67);
                        encryptedStrings[9] = StringDecoderA2.unscramble("", (byte)67, 66);
                        encryptedStrings[10] = BaseDecryptorC.decode("", (byte)67, 65);
                        encryptedStrings[11] = StringDecoderA.unmask("", (byte)67, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderE2.unscramble("", (byte)67, 66);
                        encryptedStrings[1] = StringDecoder3.unpack("", (byte)67, 69);
                        encryptedStrings[2] = StringDecoderH.unscramble("", (byte)67, 66);
                        encryptedStrings[3] = DescriptorDecoder2.unscramble("", (byte)67, 66);
                        encryptedStrings[4] = StringDecoderE.restore("", (byte)67, 70);
                        encryptedStrings[5] = BlockDecoder.unscramble("", (byte)67, 66);
                        encryptedStrings[6] = StringDecoderE.restore("", (byte)67, 70);
                        encryptedStrings[7] = StringDecoderC2.resolve("", (byte)67, 68);
                        encryptedStrings[8] = StringDecoderD2.resolve("", (byte)67, 68);
                        encryptedStrings[9] = StringDecoder04.unmask("", (byte)67, 67);
                        encryptedStrings[10] = AlgorithmStrings.restore("", (byte)67, 70);
                        encryptedStrings[11] = StringDecoderK.unscramble("", (byte)67, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = BlockDecryptor.unmask("", (byte)67, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderTwo.resolve("", (byte)67, 68);
                }
            }
        } catch (Throwable t) {
            // Turns any failure into an undeclared throw, which during static initialization
            // surfaces as ExceptionInInitializerError.
            throw sneakyThrow(t);
        }
    }

    /**
     * Generic erasure makes the cast to T unchecked, so checked throwables pass the compiler; the
     * return type only lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Decrypts slot index through a call site cached in cell 3: the first call links it via
     * bootstrapHandle, and later calls reuse the stored site or rethrow the stored LinkageError.
     */
    private static String decrypt2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                // Arguments follow the bootstrap order: lookup, name, then the expected type,
                // which site() compares against args[2].
                Object callSite = CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                // keep keeps the first stored linkage, so threads racing here all end up with the
                // same call site.
                linked = CallSiteLinkage.keep(3, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            // invokeExact needs the call to have exactly the (int, long) String type; the String
            // cast and the argument types supply that, and the target forwards to a(index, key).
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows the target's throwable as it is, checked exceptions included.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linkage as decrypt2, cached in cell 4; used for the descriptor name when the scheduler
     * is not PRIMARY.
     */
    private static String decrypt3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linked = CallSiteLinkage.keep(4, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5; supplies the file-name suffix that purgeStaleJars requires.
     */
    private static String decrypt4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linked = CallSiteLinkage.keep(5, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6; supplies the descriptor key whose value is compared with the plugin name.
     */
    private static String decrypt5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linked = CallSiteLinkage.keep(6, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; first half of the warning for a jar that could not be deleted.
     */
    private static String decrypt6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linked = CallSiteLinkage.keep(7, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8; second half of that warning.
     */
    private static String decrypt7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linked = CallSiteLinkage.keep(8, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9; these three pieces wrap the message and file name of a per-jar failure.
     */
    private static String decrypt8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linked = CallSiteLinkage.keep(9, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decrypt9(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linked = CallSiteLinkage.keep(10, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decrypt10(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linked = CallSiteLinkage.keep(11, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 12; warning logged after an unexpected error in purgeStaleJars.
     */
    private static String decrypt11(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linked = CallSiteLinkage.keep(12, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 0; start of the message logged before deleteFile removes a file.
     */
    private static String decrypt0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linked = CallSiteLinkage.keep(0, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 2, since cell 1 holds the bootstrap handle.
     */
    private static String decrypt1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linked = CallSiteLinkage.keep(2, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Looked up by name from createCallSite
    private static String a(int enumInt, long shiftDelta)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
                    BadPaddingException, IllegalBlockSizeException {
        // The per-call key mixes the caller's long with two constants, so each slot can be
        // decrypted under its own key.
        long mixedKey = shiftDelta ^ 0x11L ^ 0xce617fd47e06cb18L;

        // Decryption runs once per slot; later calls return the cached string.
        if (decryptedStrings[enumInt] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory =
                        SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Missing algorithms become an unchecked exception with a decoded message, so
                // callers need no checked handling here.
                throw new RuntimeException(StringDecoder04.resolve("", (byte)117, 68));
            }

            byte[] secretKeyBytes = new byte[8];
            secretKeyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                long shifted = mixedKey << (8 * i);
                secretKeyBytes[i] = (byte) (shifted >>> 56);
            }

            // A wrong key or corrupt data makes doFinal throw BadPaddingException, which is
            // declared on this method and passes through the call site unchanged.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(secretKeyBytes)),
                    new IvParameterSpec(new byte[8]));
            decryptedStrings[enumInt] =
                    new String(
                            cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[enumInt])),
                            StandardCharsets.UTF_8);
        }
        // An index outside 0 to 11 throws ArrayIndexOutOfBoundsException before any decryption.
        return decryptedStrings[enumInt];
    }

    /**
     * Takes the lookup, name and type arguments that bootstrapType describes; resolves a static
     * method of this class by a byte-array name and a decoded descriptor, adapts it to the
     * requested type with asType and wraps it in a MutableCallSite.
     */
    private static Object createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle handle =
                    caller.findStatic(
                            AntiBotJarCleanup.class,
                            new String(new byte[] {97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoderE2.unpack("", (byte)15, 69),
                                    AntiBotJarCleanup.class.getClassLoader()));
            // asType fails with WrongMethodTypeException if the found method cannot be converted
            // to the requested type.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // The name and type are added to the message to identify which link failed.
            throw new RuntimeException(StringDecoderD.decode("", (byte)15, 65) + name + StringDecoderE3.unscramble("", (byte)15, 66) + type.toString(), e);
        }
    }

    /**
     * Write-once holder for a linked value or the LinkageError that linking raised, so a failure
     * is repeated on every later call instead of linking being retried.
     */
    private static final class CallSiteLinkage {
        /**
         * Thirteen cells: 0 and 2 to 12 for the decrypt methods, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        /**
         * Exactly one of value and error is expected to be non-null.
         */
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet only succeeds on an empty cell; reading the cell back returns the
            // winner, which may differ from the object built here.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored LinkageError as it is, unwrapped, on each call.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Invokes the bootstrap and accepts only a CallSite whose target type equals args[2];
         * other results raise ClassCastException or WrongMethodTypeException, wrapped as
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Runs a bootstrap that must take a Lookup first and at least two parameters, then coerces
         * its result through an identity handle for the class in args[2]; failures become
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps reflective failures to matching linkage errors: a LinkageError cause is returned
         * directly, otherwise the exception type picks the error, with
         * IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError r = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                r = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                r = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                r = new NoSuchFieldError(e.getMessage());
            // The cause is the original exception's cause when present, else the exception itself.
            r.initCause(e.getCause() == null ? e : e.getCause());
            return r;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by the decrypt methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Finds a static method of this class with bootstrapType's signature and caches the handle, or
     * the mapped failure, in cell 1; each decryptN calls this before linking its own cell.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // The lookup here is this class's own, so private methods can be found.
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotJarCleanup.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature (Lookup, String, MethodType) returning Object, the order in which decryptN passes
     * the arguments to site().
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                new Class<?>[] {
                    MethodHandles.Lookup.class, String.class, MethodType.class
                });
    }

    /**
     * The (int, long) String type each call site's target must have for invokeExact in decryptN.
     */
    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
    }
}
