/*
 * Removes stale files for a plugin. cleanPluginFolder scans a folder for other jars whose embedded
 * YAML descriptor reports the same version as the running plugin and deletes them. cleanFile walks
 * a directory tree and deletes each file that FileUtils4.isExpired accepts for a fixed threshold.
 * readYamlEntry opens one jar entry, loads it as a map and closes everything. The entry names,
 * file suffix, descriptor key and log texts come from linkedString methods, which bind a cached
 * call site to a(int, long); that method decrypts one Base64 slot of encodedStrings and memoizes
 * it in strings, so the static initializer must run first.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.Yaml;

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
import java.util.Collections;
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

public class JarCleaner {
    /**
     * Decrypted strings, filled lazily by a(int, long); a null slot means that index has not been
     * decrypted yet.
     */
    static String[] strings;
    static int keyIntAn;
    private static final long CACHE_MAX_AGE_MS = (long) 30 * 24 * 60 * 60 * 1000L;
    static int firstFileIndex;
    static long keyLongC;
    static int keyIntAk;
    static long keyLongS;
    /**
     * Integer.reverse(0) is 0, so readYamlEntry's singletonList(...).get(zeroIndexA) returns the
     * very object it wraps.
     */
    static int zeroIndexA = Integer.reverse(0);
    static int arraySizeAp;
    static long keyLongAm;
    static long keyLongAb;
    static long keyLongAg;
    static long keyLongG;
    static int arraySizeAq;
    static int zeroIndexC;
    static long keyLongL;
    static int keyIntAf;
    static long keyLongP;
    static long keyLongV;
    static long keyLongAa;
    static int keyIntU;
    static long keyLongO;
    static long keyLongAj;
    static int zeroIndexD;
    static int keyIntX;
    static long keyLongW;
    static long keyLongR;
    static int zeroIndexB = Integer.reverse(0);
    static int shiftIntT;
    static int keyIntQ;
    static int keyIntI;
    static long keyLongY;
    /**
     * One parser shared by every readYamlEntry call; it is assigned last in the static
     * initializer.
     */
    static final Yaml yaml;
    static long keyLongJ;
    static long keyLongAd;
    static int keyIntK;
    static long keyLongAo;
    static int zeroIndexE;
    static int keyIntAi;
    static int keyIntZ;
    static long keyLongAe;
    static int keyIntN;
    static int keyIntAl;
    static int keyIntH;
    static int keyIntAh;
    /**
     * Base64 ciphertexts, indexed in step with strings; written by initEncodedStrings and read by
     * a().
     */
    static String[] encodedStrings;
    static long keyLongM;
    static int keyIntAc;

    static {
        zeroIndexC = Integer.reverse(0);
        zeroIndexD = Integer.reverse(0);
        // Shifting 0 by any distance gives 0, and masking with ~0 changes nothing, so zeroIndexE
        // and firstFileIndex are both 0.
        zeroIndexE = 0 >>> 69 | 0 << ~69 + 1;
        firstFileIndex = (0 >>> 82 | 0 << ~82 + 1) & ~0;
        // The long keys below are used in pairs (for example keyLongO with keyLongP) that are
        // XORed at the call site, and a() then applies its own XOR, so changing either half of a
        // pair changes the DES key derived for that string.
        keyLongG = Long.reverse(5486945274691584L);
        keyIntH = Integer.reverse(0);
        keyIntI = Integer.reverse(-1);
        keyLongJ = Long.reverse(-101542763640880343L);
        keyIntK = Integer.reverse(Integer.MIN_VALUE);
        keyLongL = Long.reverse(-5001459158219979991L);
        keyLongM = Long.reverse(4899916394579099648L);
        keyIntN = 262144 >>> 209 | 262144 << ~209 + 1;
        keyLongO = Long.reverse(-5001459158219979991L);
        keyLongP = Long.reverse(4899916394579099648L);
        keyIntQ = Integer.reverse(-1073741824);
        keyLongR = Long.reverse(-5001459158219979991L);
        keyLongS = Long.reverse(4899916394579099648L);
        // shiftIntT is 0, the start index of cleanPluginFolder's loop.
        shiftIntT = 0 >>> 113 | 0 << -113;
        keyIntU = Integer.reverse(536870912);
        keyLongV = Long.reverse(-5001459158219979991L);
        keyLongW = Long.reverse(4899916394579099648L);
        keyIntX = Integer.reverse(-1610612736);
        keyLongY = Long.reverse(-101542763640880343L);
        keyIntZ = (-2147483647 >>> 30 | -2147483647 << ~30 + 1) & ~0;
        keyLongAa = Long.reverse(-5001459158219979991L);
        keyLongAb = Long.reverse(4899916394579099648L);
        keyIntAc = (7 >>> 160 | 7 << -160) & ~0;
        keyLongAd = Long.reverse(-5001459158219979991L);
        keyLongAe = Long.reverse(4899916394579099648L);
        keyIntAf = Integer.reverse(268435456);
        keyLongAg = Long.reverse(-101542763640880343L);
        keyIntAh = Integer.reverse(-1879048192);
        keyIntAi = Integer.reverse(-1);
        keyLongAj = Long.reverse(-101542763640880343L);
        keyIntAk = Integer.reverse(1342177280);
        keyIntAl = Integer.reverse(-1);
        keyLongAm = Long.reverse(-101542763640880343L);
        keyIntAn = 360448 >>> 143 | 360448 << ~143 + 1;
        keyLongAo = Long.reverse(-101542763640880343L);
        // Both arrays get the same size because a() reads encodedStrings and writes strings at one
        // shared index; case 0 of initEncodedStrings writes slots 0 to 11, so the size must stay
        // at least twelve.
        arraySizeAp = Integer.reverse(805306368);
        arraySizeAq = Integer.reverse(805306368);
        // The arrays must exist before initEncodedStrings writes into encodedStrings; if that call
        // throws, class initialization fails and yaml is never assigned.
        strings = new String[arraySizeAp];
        encodedStrings = new String[arraySizeAq];
        initEncodedStrings();
        yaml = new Yaml();
    }

    // Links a string call site to the decoder method a(int, long).
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found decoder to the requested call type, so the target type of
            // the returned MutableCallSite equals that type and CallSiteLinkage.site's equality
            // check passes.
            return new MutableCallSite(lookup.findStatic(JarCleaner.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderE2.B("", (byte) 101, 66),
                            JarCleaner.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure is wrapped with the requested name and type appended to the
            // message, keeping the original exception as cause.
            throw new RuntimeException(StringDecoderB2.A("", (byte) 101, 65) + name
                    + StringDecoderC.A("", (byte) 101, 65) + type.toString(), e);
        }
    }

    /**
     * Fills encodedStrings before any string can be decrypted; a throwable escapes unchanged
     * through rethrow, which inside the static initializer aborts class initialization.
     */
    static void initEncodedStrings() {
        try {
            keyLongC = -7727836253042972323L;
            // Same key derivation as a(): a() receives an already XORed key and XORs it with this
            // same constant.
            long key = keyLongC ^ 0x2063a053e9bedbcbL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits key into eight big-endian bytes: byte 0 is bits 63 to 56, and for index i the
            // left shift by 8*i moves byte i to the top before >>> 56 isolates it; for key
            // 0x0102030405060708 the bytes are 01, 02, ..., 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec uses the first eight bytes of keyBytes as
            // the DES key.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The loop runs once, for round 0, so the case 0 assignments decide the contents of
            // slots 0 to 11.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringDecryptor7.A("", (byte) 119, 65);
                        encodedStrings[1] = StringDecoderJ2.B("", (byte) 119, 66);
                        encodedStrings[2] = StringDecryptor8.A("", (byte) 119, 65);
                        encodedStrings[3] = StringDecoderF3.F("", (byte) 119, 70);
                        encodedStrings[4] = StringDecoderF3.E("", (byte) 119, 69);
                        encodedStrings[5] = StringDecoderD.D("", (byte) 119, 68);
                        encodedStrings[6] = StringDecoderB.A("", (byte) 119, 65);
                        encodedStrings[7] = StringDecoderF3.D("", (byte) 119, 68);
                        encodedStrings[8] = StringDecoderE.D("", (byte) 119, 68);
                        encodedStrings[9] = StringDecoderTwo.A("", (byte) 119, 65);
                        encodedStrings[10] = StringDecoderB2.E("", (byte) 119, 69);
                        encodedStrings[11] = StringDecryptor7.F("", (byte) 119, 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderE2.D("", (byte) 119, 68);
                        encodedStrings[1] = DescriptorDecoder.F("", (byte) 119, 70);
                        encodedStrings[2] = StringDecoder2.E("", (byte) 119, 69);
                        encodedStrings[3] = StringDecoderF3.B("", (byte) 119, 66);
                        encodedStrings[4] = StringDecoderB.F("", (byte) 119, 70);
                        encodedStrings[5] = StringDecoderTwo.A("", (byte) 119, 65);
                        encodedStrings[6] = StringDecoderH.D("", (byte) 119, 68);
                        encodedStrings[7] = StringDecoder12.E("", (byte) 119, 69);
                        encodedStrings[8] = StringDecoderB3.A("", (byte) 119, 65);
                        encodedStrings[9] = StringDecoderF2.A("", (byte) 119, 65);
                        encodedStrings[10] = StringDecoderB2.D("", (byte) 119, 68);
                        encodedStrings[11] = StringDecoderB2.B("", (byte) 119, 66);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderFive.D("", (byte) 119, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder2.E("", (byte) 119, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Deletes other jars in folder whose descriptor carries wrapper's version, never touching
     * wrapper's own file; all failures are logged, not thrown.
     */
    public static void cleanPluginFolder(BotPlugin<?> wrapper, File folder) {
        // The descriptor entry name depends on the platform: one value for PluginType.BUKKIT,
        // another for every other type.
        String entryName = wrapper.getPlatform().getType() == PluginType.BUKKIT
                ? linkedString0(keyIntN, keyLongO ^ keyLongP)
                : linkedString1(keyIntQ, keyLongR ^ keyLongS);
        // The own jar is recognised by file name only, so any file with that exact name in folder
        // is skipped.
        String ownJarName = wrapper.sendMessage().getFile().getName();

        try {
            File[] files = folder.listFiles();
            // listFiles returns null when folder is not a directory or cannot be read; nothing is
            // cleaned then.
            if (files == null) {
                return;
            }

            int length = files.length;
            for (int index = shiftIntT; index < length; index++) {
                File file = files[index];
                if (!file.isDirectory()) {
                    String fileName = file.getName();
                    // Only plain files are considered, excluding the running plugin's file and any
                    // name not ending in the linkedString2 suffix.
                    if (!ownJarName.equals(fileName) && fileName.endsWith(linkedString2(keyIntU, keyLongV ^ keyLongW))) {
                        try {
                            // null means the file has no entry with that name.
                            Map descriptor = readYamlEntry(file, entryName);
                            if (descriptor != null) {
                                // A non-String value throws ClassCastException, handled below as a
                                // failure of this one file.
                                String value = (String) descriptor.get(linkedString3(keyIntX, keyLongY));
                                // && short-circuits: delete is attempted only when the versions
                                // match, and the block runs only when that delete fails;
                                // deleteOnExit then asks the JVM to remove the file at shutdown.
                                if (wrapper.getVersion().equals(value) && !file.delete()) {
                                    if (DebugSettings.isVerbose()) {
                                        Logger2.warn(linkedString4(keyIntZ, keyLongAa ^ keyLongAb) + fileName
                                                + linkedString5(keyIntAc, keyLongAd ^ keyLongAe));
                                    }

                                    file.deleteOnExit();
                                }
                            }
                        } catch (Throwable e) {
                            if (DebugSettings.isVerbose()) {
                                Logger2.warn(linkedString6(keyIntAf, keyLongAg) + e.getMessage()
                                        + linkedString7(keyIntAh & keyIntAi, keyLongAj) + fileName
                                        + linkedString8(keyIntAk & keyIntAl, keyLongAm));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Reached only for failures outside the per-file handler, such as from listFiles; the
            // stack trace is printed regardless of verbose mode.
            e.printStackTrace();
            Logger2.warn(linkedString9(keyIntAn, keyLongAo));
        }
    }

    /**
     * Recurses through cleanFile for each child, so nested directories are walked depth-first;
     * directories themselves are never deleted, only the expired files inside them.
     */
    private static void cleanDirectory(BotPlugin<?> wrapper, File directory) throws IOException {
        File[] files = directory.listFiles();
        // A null listing (unreadable directory or I/O error) leaves the directory untouched.
        if (files == null) {
            return;
        }

        int length = files.length;
        for (int index = firstFileIndex; index < length; index++) {
            cleanFile(wrapper, files[index]);
        }
    }

    /**
     * Dispatches on the file kind: directories are walked, plain files are deleted only when
     * FileUtils4.isExpired accepts them with the fixed keyLongG argument.
     */
    public static void cleanFile(BotPlugin<?> wrapper, File file) throws IOException {
        if (file.isDirectory()) {
            cleanDirectory(wrapper, file);
        } else if (FileUtils4.isExpired(file, keyLongG)) {
            if (DebugSettings.isVerbose()) {
                Logger2.info(linkedString10(keyIntH & keyIntI, keyLongJ) + file + linkedString11(keyIntK, keyLongL ^ keyLongM));
            }

            // When the immediate delete fails, deleteOnExit schedules removal at JVM shutdown
            // instead of reporting an error.
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    /**
     * Returns null when entryName is null or the jar lacks that entry; otherwise the loaded
     * document cast to Map, so a YAML document whose top level is not a mapping throws
     * ClassCastException.
     */
    @Nullable
    public static Map<String, Object> readYamlEntry(File file, String entryName) {
        try {
            if (entryName != null) {
                JarFile jarFile = new JarFile(file);
                try {
                    JarEntry entry = jarFile.getJarEntry(entryName);
                    if (entry != null) {
                        InputStream inputStream = jarFile.getInputStream(entry);
                        try {
                            return (Map<String, Object>) yaml.load(inputStream);
                        } finally {
                            // With index 0 the singletonList lookup returns inputStream itself, so
                            // this is a null check before closing.
                            if (Collections.singletonList(inputStream).get(zeroIndexA) != null) {
                                inputStream.close();
                            }
                        }
                    }
                } finally {
                    // Closing in this outer finally runs whether the entry was missing, parsed or
                    // failed to parse.
                    if (Collections.singletonList(jarFile).get(zeroIndexB) != null) {
                        jarFile.close();
                    }
                }
            }

            return null;
        } catch (Throwable thrown) {
            // I/O errors from opening a non-jar file and parser errors reach the caller unchanged
            // and undeclared; cleanPluginFolder catches them per file.
            throw rethrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Removes the XOR applied for the call-site key and the class-wide constant, giving the
        // DES key for this slot.
        long decodedKey = key ^ 0x22L ^ 0x2063a053e9bedbcbL;
        // Decryption happens only on the first request for an index; concurrent first calls may
        // both decrypt, but they store the same string.
        if (strings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException without the original cause.
                throw new RuntimeException(StringDecoderD.E("", (byte) 126, 69));
            }

            // Same big-endian split as in initEncodedStrings: byte 0 is the top eight bits of
            // decodedKey.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (decodedKey >>> 56));

            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) ((int) (decodedKey << position * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // encodedStrings[index] must be set by initEncodedStrings; it is Base64-decoded,
            // DES-decrypted and read as UTF-8.
            strings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return strings[index];
    }

    /**
     * Throws thrown without wrapping; the generic cast is erased, so checked exceptions pass
     * undeclared, and the RuntimeException return type lets callers write throw rethrow(x) so the
     * compiler treats the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Resolves and caches the call site in cell 0 on first use, then calls its target with index
     * and key.
     */
    private static String linkedString0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // site() runs the bootstrap with the lookup, a name and the (int, long)String
                // type; keep stores the first result by compareAndSet, so racing threads all end
                // up using the same call site.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                // The LinkageError is cached too, so every later call rethrows that same error
                // instead of relinking.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs exactly (int, long)String: the String cast and the int and long
            // arguments must match stringCallType, otherwise WrongMethodTypeException is thrown.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cached in cell 1 like the call sites; it looks up a static method of this class with the
     * bootstrapType signature.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(JarCleaner.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure() turns the reflective exception into a matching LinkageError so it can
                // be cached like any link error.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        // get() rethrows a cached error on every call rather than returning null.
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType)Object, the signature of bootstrap above.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long)String, the type of a() and of every linkedString method.
     */
    private static MethodType stringCallType() {
        Class[] parameters = new Class[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as linkedString0 but in cell 2, since cell 1 holds the bootstrap handle.
     */
    private static String linkedString1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking as linkedString0, in cell 3.
     */
    private static String linkedString2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking as linkedString0, in cell 4.
     */
    private static String linkedString3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking as linkedString0, in cell 5.
     */
    private static String linkedString4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking as linkedString0, in cell 6.
     */
    private static String linkedString5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking as linkedString0, in cell 7.
     */
    private static String linkedString6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking as linkedString0, in cell 8.
     */
    private static String linkedString7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking as linkedString0, in cell 9.
     */
    private static String linkedString8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking as linkedString0, in cell 10.
     */
    private static String linkedString9(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking as linkedString0, in cell 11.
     */
    private static String linkedString10(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking as linkedString0, in cell 12, the last of the thirteen cells.
     */
    private static String linkedString11(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * A write-once cell entry holding either the linked object or the LinkageError raised while
     * linking it; once stored, an entry is never replaced.
     */
    private static final class CallSiteLinkage {
        /**
         * Thirteen slots: 1 for the bootstrap handle, 0 and 2 to 12 for linkedString0 to
         * linkedString11.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(13);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only succeeds on an empty slot, so the first stored entry wins and the
            // returned value is always the winner, even if this call lost the race.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap and checks that it produced a CallSite whose target type equals
         * the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
         * Requires a bootstrap taking at least two parameters with a Lookup first, then returns
         * its result checked against the Class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // identity of the Class in arguments[2] passes the bootstrap result through a
                    // handle of that type, so invoke casts it and fails when it has another type.
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: an existing LinkageError cause is
         * returned as is, otherwise IncompatibleClassChangeError is used unless a more specific
         * access, method or field error applies.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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

                // The cause is the original cause when present, else the reflective exception
                // itself, so the trace is kept.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same undeclared rethrow as JarCleaner.rethrow, used by the linkedString methods to pass
         * any throwable from the call site unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
