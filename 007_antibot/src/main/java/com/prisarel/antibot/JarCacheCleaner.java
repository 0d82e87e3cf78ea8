/*
 * Removes files a plugin no longer needs: other JAR files in a directory whose embedded YAML
 * descriptor names the same plugin as the running instance, and, recursively, any file older than
 * an age threshold. Every literal the methods log or compare with is fetched at run time by index
 * from a table of Base64 ciphertexts, then decrypted with DES and cached on first use. The
 * callSite methods link lazily through CallSiteLinkage, which keeps each method handle, call site
 * or linkage failure in one slot of a shared atomic array, so later calls reuse the first outcome.
 * The static initializer must fill the ciphertext table before any lookup runs, and the YAML
 * parser is built right after it.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.LoaderOptions;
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

public class JarCacheCleaner {

    /**
     * 60L makes the product long: 60*60*24*30*1000 = 2,592,000,000 ms, which exceeds
     * Integer.MAX_VALUE (2,147,483,647) and would overflow in int arithmetic.
     */
    private static final long THIRTY_DAYS_MILLIS = 60L * 60 * 24 * 30 * 1000;
    private static long desKey;
    /**
     * Age limit that purgeFile passes to AntiBotFileUtils.isFileOlderThan; it starts at the
     * thirty-day constant.
     */
    private static long expiryThreshold = THIRTY_DAYS_MILLIS;
    /**
     * Long.reverse mirrors the bit order of the literal. At each call site these masks are XORed
     * in pairs, or used alone, to form the keySeed argument; the same literals recur across
     * fields, so several sites share a seed.
     */
    private static long keyMaskI = Long.reverse(2684201393829233738L);
    private static long keyMaskJ = Long.reverse(1441151880758558720L);
    /**
     * In purgeFile, maskK & maskL evaluates to 1, because ANDing with all bits set leaves maskK
     * unchanged; that selects table slot 1.
     */
    private static int maskK = 0x00000001;
    private static int maskL = 0xffffffff;
    private static long keyMaskM = Long.reverse(3548892522284368970L);
    /**
     * Zero counts used to allocate empty varargs arrays for the Logger2 calls, so those messages
     * carry no format arguments.
     */
    private static int logArgsCount = 0x00000000;
    /**
     * Per-site table indices, numbered 2 through 11 here; slots 0 and 1 are used by purgeFile.
     */
    private static int siteIndexO = 0x00000002;
    private static long keyMaskP = Long.reverse(2684201393829233738L);
    private static long keyMaskQ = Long.reverse(1441151880758558720L);
    private static int siteIndexR = 0x00000003;
    private static long keyMaskS = Long.reverse(2684201393829233738L);
    private static long keyMaskT = Long.reverse(1441151880758558720L);
    private static int siteIndexV = 0x00000004;
    private static long keyMaskW = Long.reverse(3548892522284368970L);
    private static int siteIndexX = 0x00000005;
    private static long keyMaskY = Long.reverse(3548892522284368970L);
    private static int siteIndexZ = 0x00000006;
    private static long keyMaskAa = Long.reverse(2684201393829233738L);
    private static long keyMaskAb = Long.reverse(1441151880758558720L);
    private static int siteIndexAc = 0x00000007;
    private static long keyMaskAd = Long.reverse(2684201393829233738L);
    private static long keyMaskAe = Long.reverse(1441151880758558720L);
    private static int noArgsCount = 0x00000000;
    private static int siteIndexAg = 0x00000008;
    private static long keyMaskAh = Long.reverse(2684201393829233738L);
    private static long keyMaskAi = Long.reverse(1441151880758558720L);
    private static int siteIndexAj = 0x00000009;
    private static long keyMaskAk = Long.reverse(3548892522284368970L);
    private static int siteIndexAl = 0x0000000a;
    private static long keyMaskAm = Long.reverse(3548892522284368970L);
    private static int logArgsLength = 0x00000000;
    private static int siteIndexAo = 0x0000000b;
    private static long keyMaskAp = Long.reverse(2684201393829233738L);
    private static long keyMaskAq = Long.reverse(1441151880758558720L);
    private static int noArgsLength = 0x00000000;
    /**
     * Both tables have 12 slots, so valid indices are 0 to 11; a larger index throws
     * ArrayIndexOutOfBoundsException inside a.
     */
    private static int stringCacheSize = 0x0000000c;
    private static int bundleCacheSize = 0x0000000c;
    /**
     * Plaintext cache filled lazily by a, where a null slot means not yet decrypted. It is
     * declared above the static block so it already exists when the initializer runs.
     */
    private static String[] decryptedStrings = new String[stringCacheSize];
    private static String[] encryptedStrings = new String[bundleCacheSize];
    /**
     * SafeConstructor limits the parser to standard YAML types; this one instance is shared by
     * every readYamlEntry call.
     */
    private static final Yaml yamlParser;

    static {
        // Must run first, because every callSite lookup decrypts from the ciphertext table. It
        // relies on encryptedStrings already being allocated, which holds because the field
        // initializers above run in textual order before this block.
        initEncryptedStrings();
        yamlParser = new Yaml(new SafeConstructor(new LoaderOptions()));
    }

    /**
     * Deletes sibling files that describe the same plugin as instance, leaving the file the
     * running plugin was loaded from untouched.
     */
    public static void deleteMatchingJars(PluginBridge<?> instance, File directory) {
        // The descriptor entry path depends on platform mode: PRIMARY reads slot 2, and any other
        // mode reads slot 3.
        String pluginYmlPath = instance.getPlatform().getMode() == ActionMode.PRIMARY
                ? callSite0(siteIndexO, keyMaskP ^ keyMaskQ)
                : callSite1(siteIndexR, keyMaskS ^ keyMaskT);
        // Matching is by bare name, so any file in directory carrying the running jar's name is
        // kept.
        String currentJarName = instance.getPlugin().getFile().getName();

        try {
            File[] files = directory.listFiles();
            // listFiles returns null when directory is not a directory or cannot be read, and then
            // there is nothing to scan.
            if (files == null) return;

            for (File file : files) {
                if (file.isDirectory()) continue;
                String jarName = file.getName();
                if (currentJarName.equals(jarName)) continue;
                // Only names ending with the suffix from slot 4 are opened as archives.
                if (!jarName.endsWith(callSite2(siteIndexV, keyMaskW))) continue;

                try {
                    // readYamlEntry rethrows any failure unchecked, including a corrupt archive.
                    // That lands in the per-file catch below, so one bad file does not stop the
                    // scan.
                    Map<String, Object> pluginYml = readYamlEntry(file, pluginYmlPath);
                    // A missing entry or an empty document yields null, and the file is kept.
                    if (pluginYml == null) continue;
                    // A non-String value makes the cast throw ClassCastException, which the
                    // per-file catch handles. A missing key gives null, which fails the equals
                    // check, so the file is kept.
                    String pluginName = (String) pluginYml.get(callSite3(siteIndexX, keyMaskY));
                    if (!instance.label().equals(pluginName)) continue;

                    // If immediate deletion fails, the file is scheduled for removal at JVM exit
                    // instead, with a warning only in debug mode.
                    if (!file.delete()) {
                        if (DebugSettings.isDebug()) {
                            Logger2.warn(callSite4(siteIndexZ, keyMaskAa ^ keyMaskAb) + jarName + callSite5(siteIndexAc, keyMaskAd ^ keyMaskAe), new Object[noArgsCount]);
                        }
                        file.deleteOnExit();
                    }
                } catch (Throwable e) {
                    // Per-file errors are swallowed. The message and file name are logged only
                    // when debug is on.
                    if (DebugSettings.isDebug()) {
                        Logger2.error(callSite6(siteIndexAg, keyMaskAh ^ keyMaskAi) + e.getMessage() + callSite7(siteIndexAj, keyMaskAk) + jarName + callSite8(siteIndexAl, keyMaskAm), e, new Object[logArgsLength]);
                    }
                }
            }
        } catch (Exception ex) {
            // Reached only for failures outside the per-file handler, such as a SecurityException
            // from listFiles. Unlike per-file errors, these are logged whatever the debug setting.
            Logger2.exception(ex);
            Logger2.warn(callSite9(siteIndexAo, keyMaskAp ^ keyMaskAq), new Object[noArgsLength]);
        }
    }

    /**
     * Walks depth first through purgeDirectory. Directories are recursed into but never deleted
     * themselves; only non-directory entries older than expiryThreshold are removed.
     */
    public static void purgeFile(PluginBridge<?> instance, File file) throws IOException {
        if (file.isDirectory()) {
            purgeDirectory(instance, file);
        } else if (AntiBotFileUtils.isFileOlderThan(file, expiryThreshold)) {
            if (DebugSettings.isDebug()) {
                // siteIndexH is read here although it is declared lower in the class. It is 0 both
                // by default and by its initializer, so slot 0 is used either way.
                Logger2.info(callSite10(siteIndexH, keyMaskI ^ keyMaskJ) + file + callSite11(maskK & maskL, keyMaskM), new Object[logArgsCount]);
            }
            // Same fallback as in deleteMatchingJars: a file that cannot be deleted now is queued
            // for deletion at JVM exit.
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    /**
     * Returns the top-level mapping of a YAML entry inside an archive, or null when the entry name
     * is null, the entry is absent, or the document is empty. Any other failure, including an I/O
     * error or a top-level value that is not a Map, is rethrown unchecked via sneakyThrow.
     */
    @Nullable
    public static Map<String, Object> readYamlEntry(File jarFile, String entryName) {
        try {
            if (entryName == null) return null;
            // try-with-resources closes the stream and then the archive, even when parsing throws.
            try (JarFile jar = new JarFile(jarFile)) {
                JarEntry entry = jar.getJarEntry(entryName);
                if (entry == null) return null;
                try (InputStream input = jar.getInputStream(entry)) {
                    // Only the raw Map type is checked at run time, so the String keys are not
                    // verified until a caller uses them.
                    return (Map<String, Object>) yamlParser.load(input);
                }
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Read by purgeFile above; see the note there about declaration order.
     */
    private static int siteIndexH = 0x00000000;

    /**
     * Recursion stops at empty or unreadable directories, because listFiles then yields no entries
     * or null. Stack depth grows by one purgeFile/purgeDirectory pair per nesting level.
     */
    private static void purgeDirectory(PluginBridge<?> instance, File directory) throws IOException {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            purgeFile(instance, file);
        }
    }

    // Bootstrap for the string call sites: links them to the static method named "a".
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        // Builds a MutableCallSite whose target is the static method a, found with a descriptor
        // produced at run time. asType adapts it to the requested type, which is (int,long)String
        // when called through callSiteType. Any lookup failure is rethrown with the site name and
        // type in its message.
        try {
            return new MutableCallSite(caller.findStatic(JarCacheCleaner.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF.piece("", (byte) 58, 67), JarCacheCleaner.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderA2.block("", (byte) 58, 66) + name + StringDecoder15.piece("", (byte) 58, 67) + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from bootstrap.
    private static String a(int index, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is the caller's seed XORed with two fixed constants, so the same seed always
        // yields the same key.
        long desKeyFinal = keySeed ^ 0x28L ^ 0x9dc289a0690d544fl;
        // Decryption happens once per index. Afterwards the cached plaintext is returned whatever
        // keySeed is passed.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // A missing algorithm surfaces as a RuntimeException with a fixed message rather
                // than as a checked exception.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD2.chunk("", (byte) 101, 65));
            }
            // Splits the 64-bit key into eight big-endian bytes: shifting left by 8*i drops the
            // higher bytes, and >>> 56 keeps the next one. Example: 0x0102030405060708L gives
            // bytes 01, 02, up to 08.
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (desKeyFinal >>> 56);
            for (int i = 1; i < 8; i++) {
                desKeyBytes[i] = (byte) (desKeyFinal << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, matching the DES block
            // size.
            cipher.init(2, factory.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));
            // Each slot goes through the same steps: its Base64 text is decoded to bytes,
            // decrypted, and read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Fills the ciphertext table. It runs from the static initializer, so any exception here fails
     * class initialization.
     */
    private static void initEncryptedStrings() {
        try {
            // Derives key bytes and a cipher the same way a does, from a fixed seed kept in
            // desKey.
            desKey = 5918630531977446052L;
            long desKeyFinal = desKey ^ 0x9dc289a0690d544fl;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (desKeyFinal >>> 56);
            for (int i = 1; i < 8; i++) {
                desKeyBytes[i] = (byte) (desKeyFinal << (i * 8) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));
            // With length fixed at 1, the loop body runs once with i equal to 0, filling all
            // twelve slots from case 0.
            for (int i = 0, length = 1; i < length; i++) {
                switch (i) {
                    case 0:
                        // Each slot receives Base64 ciphertext from a helper class. The slot
                        // number is the index a call site passes to a.
                        encryptedStrings[0] = StringDecoderA2.chunk("", (byte) 107, 65);
                        encryptedStrings[1] = CipherStringsTheta.slice("", (byte) 107, 70);
                        encryptedStrings[2] = EncodedStringTable2.slice("", (byte) 107, 70);
                        encryptedStrings[3] = CipherTextDecoderOne.part("", (byte) 107, 68);
                        encryptedStrings[4] = StringDecoderC.piece("", (byte) 107, 67);
                        encryptedStrings[5] = CipherTextDecoderOne.piece("", (byte) 107, 67);
                        encryptedStrings[6] = StringDecoder17.piece("", (byte) 107, 67);
                        encryptedStrings[7] = StringCipherI.chunk("", (byte) 107, 65);
                        encryptedStrings[8] = StringCipherI.piece("", (byte) 107, 67);
                        encryptedStrings[9] = StringDecoderH.piece("", (byte) 107, 67);
                        encryptedStrings[10] = StringDecoder17.chunk("", (byte) 107, 65);
                        encryptedStrings[11] = StringDecoderF.block("", (byte) 107, 66);
                        break;

                    case 1:
                        encryptedStrings[0] = CipherStringsTheta.part("", (byte) 107, 68);
                        encryptedStrings[1] = StringDecoder2.part("", (byte) 107, 68);
                        encryptedStrings[2] = StringDecoderJ.piece("", (byte) 107, 67);
                        encryptedStrings[3] = StringDecoderD.block("", (byte) 107, 66);
                        encryptedStrings[4] = StringDecoderH.chunk("", (byte) 107, 65);
                        encryptedStrings[5] = ErrorMessageDecoder.piece("", (byte) 107, 67);
                        encryptedStrings[6] = StringDecoder.piece("", (byte) 107, 67);
                        encryptedStrings[7] = StringDecoderF.block("", (byte) 107, 66);
                        encryptedStrings[8] = StringDecoderD2.piece("", (byte) 107, 67);
                        encryptedStrings[9] = StringDecoder17.segment("", (byte) 107, 69);
                        encryptedStrings[10] = StringDecoder2.piece("", (byte) 107, 67);
                        encryptedStrings[11] = CipherStringsDelta.segment("", (byte) 107, 69);
                        break;


                    case 2:
                        encryptedStrings[0] = StringDecryptorD.part("", (byte) 107, 68);
                        break;


                    case 4:
                        encryptedStrings[0] = StringDecoder8.piece("", (byte) 107, 67);
                        break;


                }
            }
        } catch (Throwable ex) {
            // Rethrown unchecked, so the initializer needs no throws clause. A non-Error throwable
            // then surfaces from class initialization as ExceptionInInitializerError.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Because of erasure the cast to T is unchecked, so the original throwable leaves unchanged,
     * checked or not. The RuntimeException return type only lets callers write throw
     * sneakyThrow(e), so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links lazily through cell 0. The first call runs the handle from callHandle with a lookup,
     * an empty name and callSiteType, then stores either the call site or the LinkageError. Later
     * calls reuse the stored result, so a failed link keeps throwing the same error; callSite1
     * through callSite11 repeat this with cells 2 through 12.
     */
    private static String callSite0(int siteIndex, long siteMask) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(callHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types to match (int,long)String exactly, hence the
            // String cast and primitive arguments. Exceptions from the target escape unchanged
            // through pass.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteMask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Caches the bootstrap MethodHandle in cell 1, which every callSite method shares. failure
     * converts reflective exceptions to LinkageError subtypes so they can be stored and rethrown.
     */
    private static MethodHandle callHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(JarCacheCleaner.class, "", callLookupType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Signature (Lookup, String, MethodType) to Object, the same shape as bootstrap.
     */
    private static MethodType callLookupType() {
        Class<?>[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * The type every string call site must have, (int, long) to String; CallSiteLinkage.site
     * rejects a call site whose target type differs.
     */
    private static MethodType callSiteType() {
        Class<?>[] args = {int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Same pattern as callSite0, stored in cell 2.
     */
    private static String callSite1(int siteIndex, long siteMask) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(callHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteMask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern as callSite0, stored in cell 3.
     */
    private static String callSite2(int siteIndex, long siteMask) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(callHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteMask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern as callSite0, stored in cell 4.
     */
    private static String callSite3(int siteIndex, long siteMask) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(callHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteMask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String callSite4(int siteIndex, long siteMask) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(callHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteMask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String callSite5(int siteIndex, long siteMask) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(callHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteMask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String callSite6(int siteIndex, long siteMask) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(callHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteMask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String callSite7(int siteIndex, long siteMask) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(callHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteMask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String callSite8(int siteIndex, long siteMask) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(callHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteMask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String callSite9(int siteIndex, long siteMask) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(callHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteMask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern as callSite0, stored in cell 11.
     */
    private static String callSite10(int siteIndex, long siteMask) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(callHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteMask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern as callSite0, stored in cell 12, the last slot of cells.
     */
    private static String callSite11(int siteIndex, long siteMask) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(callHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteMask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds one lazily computed linkage outcome: a value, or the LinkageError raised while
     * computing it. The callers here always pass exactly one of the two.
     */
    private static final class CallSiteLinkage {

        /**
         * 13 slots: cell 1 holds the bootstrap handle, and cells 0 and 2 through 12 hold the
         * twelve call sites.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * compareAndSet from null keeps only the first result stored in a slot. A thread that
         * loses the race discards its own result and returns the winner, so every thread sees one
         * outcome.
         */
        static CallSiteLinkage keep(int d, Object v, LinkageError e) {
            cells.compareAndSet(d, null, new CallSiteLinkage(v, e));
            return cells.get(d);
        }

        /**
         * A stored error is rethrown on every access, so a link failure persists while the class
         * stays loaded.
         */
        Object get() { if (error != null) throw error; return value; }

        /**
         * Invokes the bootstrap with args as lookup, name and type, then checks that the result is
         * a CallSite whose target type equals args[2]. Errors propagate as they are; any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object r = bootstrap.invokeWithArguments(args);
                if (!(r instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) r;
                if (!cs.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return r;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Accepts only a bootstrap that takes at least two parameters, the first being Lookup. Its
         * result passes through an identity handle for the class in args[2], which converts the
         * value to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. A cause that is
         * already a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError f = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) f = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) f = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) f = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the underlying cause when present, otherwise the reflective
            // exception itself, so the stack trace leads to the original failure.
            f.initCause(e.getCause() == null ? e : e.getCause());
            return f;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, letting call-site exceptions escape methods that
         * declare no throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
