/*
 * Wraps zip4j archive work (zipping one file or folder, zipping a list of files, extracting an
 * archive) and in-memory zlib Deflate/Inflate of byte arrays. Each of these closes its ZipFile or
 * stream in a finally block and attaches any close failure as suppressed. The error messages for
 * deflate, zipFiles and inflate come from callSite0, callSite1 and callSite2. On first use, each
 * links a MutableCallSite through the bootstrap c and then invokes its target with an index and a
 * seed. a decrypts the Base64 entry in encryptedStrings at that index and caches the result in
 * decryptedCache. The static initializer must size both arrays before initStrings fills
 * encryptedStrings. CallSiteCache keeps the first linked call site or handle per slot.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.zip4j.ZipFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ArchiveHelper2 {
    static int stringKeyHigh;
    static long inflateMessageSeed;
    /**
     * Decrypted strings by index, filled lazily by a; a null slot means that index has not been
     * decrypted yet.
     */
    static String[] decryptedCache;
    static int seedC;
    /**
     * Integer.reverse(0) is 0, the index used for the zipFiles message.
     */
    static int zeroSeed = Integer.reverse(0);
    static long seedG;
    /**
     * Base64 ciphertexts written by initStrings and read by a; it has encryptedCount (3) slots.
     */
    static String[] encryptedStrings;
    /**
     * Set in initStrings, where it is XORed with a fixed constant to form the long whose eight
     * bytes become the key.
     */
    static long desKeyBits;
    static int decryptedCount;
    static long seedD;
    static int encryptedCount;
    static long inflateMessageMask;
    static int seedE;
    static long listMessageSeed = Long.reverse(-2151433269520959998L);

    /**
     * Adds a directory through addFolder or a single file through addFile to the archive at
     * zipFilePath. If the body threw, a failure from close is added to that throwable as
     * suppressed instead of replacing it.
     */
    public static void compressToZip(File file, File zipFilePath) {
        ZipFile zipFile = new ZipFile(zipFilePath);
        Throwable localThrowable1 = null;
        try {
            if (file.isDirectory()) {
                zipFile.addFolder(file);
            } else {
                zipFile.addFile(file);
            }
        }
        catch (Throwable localThrowable2)
        {
            localThrowable1 = localThrowable2;
            throw localThrowable2;
        }
        finally
        {
            if (zipFile != null) {
                if (localThrowable1 != null) {
                    try {
                        zipFile.close();
                    }
                    catch (Throwable localThrowable3)
                    {
                        localThrowable1.addSuppressed(localThrowable3);
                    }
                } else {
                    zipFile.close();
                }
            }
        }
    }

    // Decrypts and caches the string at the given index; resolved by name from c
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException
    {
        // The seed is XORed with 0x3b and with the same constant initStrings uses, so this key
        // matches initStrings' key only when seed equals desKeyBits ^ 0x3b.
        long key = seed ^ 0x3bL ^ 0x5bd3cfb88a3f2e1L;
        // Later calls with the same index skip the cipher work and return the stored String; an
        // index of 3 or more throws ArrayIndexOutOfBoundsException because the cache has three
        // slots.
        if (decryptedCache[index] == null)
        {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { (byte) (22 + 46), 69, (byte) (23 + 60),
                        (byte) (33 + 14), (byte) (5 + 62), (byte) (27 + 39), (byte) (21 + 46), (byte) (44 + 3), 80,
                        (byte) (6 + 69), (byte) (44 + 23), (byte) (20 + 63), (byte) (34 + 19), (byte) (41 + 39),
                        (byte) (59 + 38), (byte) (12 + 88), (byte) (51 + 49), (byte) (75 + 30), (byte) (55 + 55),
                        (byte) (70 + 33) }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderE2.decode("\u00ec\u00f9\u00f8\u00bb\u00fb\u00f7\u00f2\u00fb\u0106\u00f5\u00c2\u00f5\u0103\u010a\u0100\u00fa\u0108\u010e\u00ca\u0454\u0445\u0439\u045d\u0464\u0441\u045f\u0436\u0469\u045e\u045e\u0469\u046b", (byte)5, 66));
            }

            byte[] k = new byte[8];

            // Splits the 64-bit key big-endian into eight bytes: k[i] holds bits 63-8i down to
            // 56-8i, so 0x0102030405060708L gives {1,2,3,4,5,6,7,8}.
            k[0] = ((byte)(int)(key >>> 56));
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then unsigned right by 56 isolates byte i without a
                // mask.
                k[i] = ((byte)(int)(key << i * 8 >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes the eight bytes of k, and a new IV
            // array is allocated on each call.
            cipher.init(2, factory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the plaintext as UTF-8; an
            // empty slot in encryptedStrings makes the decoder throw.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    /**
     * Compresses data with a default Deflater into a growing in-memory buffer and returns the
     * resulting bytes.
     */
    public static byte[] deflate(byte[] data)
    {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream); Throwable localThrowable1 = null;
            try {
                // Nothing is read here; close in the finally block calls finish, which emits the
                // remaining compressed data and the trailer before toByteArray runs.
                deflaterOutputStream.write(data);
            }
            catch (Throwable localThrowable2)
            {
                localThrowable1 = localThrowable2;
                throw localThrowable2;
            }
            finally
            {
                if (deflaterOutputStream != null) {
                    if (localThrowable1 != null) {
                        try {
                            deflaterOutputStream.close();
                        }
                        catch (Throwable localThrowable3)
                        {
                            localThrowable1.addSuppressed(localThrowable3);
                        }
                    } else {
                        deflaterOutputStream.close();
                    }
                }
            }
            // Read only after close, because earlier output would be a truncated stream without
            // its trailer.
            return byteArrayOutputStream.toByteArray();
        } catch (IOException ex) {
            // seedE & seedC is 1 & -1 = 1, so the message comes from encrypted slot 1 through
            // call-site slot 0.
            throw new RuntimeException(callSite0(seedE & seedC, seedG), ex);
        }
    }

    public static void zipFiles(List<File> files, File zipFilePath) {
        // Rejects an empty list before any archive is opened; zeroSeed is 0, so the message is
        // encrypted slot 0, reached through call-site slot 2.
        if (files.isEmpty()) {
            throw new IllegalArgumentException(callSite1(zeroSeed, listMessageSeed ^ seedD));
        }
        ZipFile zipFile = new ZipFile(zipFilePath); Throwable localThrowable1 = null;
        try {
            // addFiles adds every listed file in one call; closing then follows the same pattern
            // as compressToZip.
            zipFile.addFiles(files);
        }
        catch (Throwable localThrowable2)
        {
            localThrowable1 = localThrowable2;
            throw localThrowable2;
        }
        finally
        {
            if (zipFile != null) {
                if (localThrowable1 != null) {
                    try {
                        zipFile.close();
                    }
                    catch (Throwable localThrowable3)
                    {
                        localThrowable1.addSuppressed(localThrowable3);
                    }
                } else {
                    zipFile.close();
                }
            }
        }
    }

    /**
     * Reverses deflate: feeds zlib data through an InflaterOutputStream and returns the
     * decompressed bytes.
     */
    public static byte[] inflate(byte[] data)
    {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            InflaterOutputStream inflaterOutputStream = new InflaterOutputStream(byteArrayOutputStream); Throwable localThrowable1 = null;
            try {
                // Malformed input raises ZipException, which is an IOException and so ends in the
                // RuntimeException below.
                inflaterOutputStream.write(data);
                // flush writes out what has been inflated so far, and close then finishes the
                // stream before toByteArray.
                inflaterOutputStream.flush();
            }
            catch (Throwable localThrowable2)
            {
                localThrowable1 = localThrowable2;
                throw localThrowable2;
            }
            finally
            {
                if (inflaterOutputStream != null) {
                    if (localThrowable1 != null) {
                        try {
                            inflaterOutputStream.close();
                        }
                        catch (Throwable localThrowable3)
                        {
                            localThrowable1.addSuppressed(localThrowable3);
                        }
                    } else {
                        inflaterOutputStream.close();
                    }
                }
            }
            return byteArrayOutputStream.toByteArray();
        } catch (IOException ex) {
            // stringKeyHigh is Integer.reverse(0x40000000) = 2, so the message comes from
            // encrypted slot 2 through call-site slot 3.
            throw new RuntimeException(callSite2(stringKeyHigh, inflateMessageSeed ^ inflateMessageMask), ex);
        }
    }

    /**
     * Extracts every entry of the archive into the directory path given by file, then closes the
     * ZipFile.
     */
    public static void unzip(File zipFilePath, File file) {
        ZipFile zipFile = new ZipFile(zipFilePath); Throwable localThrowable1 = null;
        try {
            zipFile.extractAll(file.toString());
        }
        catch (Throwable localThrowable2)
        {
            localThrowable1 = localThrowable2;
            throw localThrowable2;
        }
        finally
        {
            if (zipFile != null) {
                if (localThrowable1 != null) {
                    try {
                        zipFile.close();
                    }
                    catch (Throwable localThrowable3)
                    {
                        localThrowable1.addSuppressed(localThrowable3);
                    }
                } else {
                    zipFile.close();
                }
            }
        }
    }

    /**
     * Seeds and counts are computed first, then both arrays are sized, and only then does
     * initStrings write into encryptedStrings.
     */
    static
    {
        seedD = Long.reverse(-2594073385365405696L);
        seedE = Integer.reverse(Integer.MIN_VALUE);
        // Shift counts are taken mod 32, so this is a rotation of -1, which stays -1 with all bits
        // set.
        seedC = (-1 >>> 173 | -1 << ~173 + 1) & ~0;
        seedG = Long.reverse(4477865381968410114L);
        stringKeyHigh = Integer.reverse(1073741824);
        inflateMessageSeed = Long.reverse(-2151433269520959998L);
        inflateMessageMask = Long.reverse(-2594073385365405696L);
        // 147 mod 32 is 19 and -147 mod 32 is 13, so 0x180000 >>> 19 gives 3 while the left shift
        // overflows to 0; the result is 3.
        decryptedCount = (1572864 >>> 147 | 1572864 << ~147 + 1) & ~0;
        // Integer.reverse(0xC0000000) is 3, so both arrays get three slots, indices 0 to 2.
        encryptedCount = Integer.reverse(-1073741824);
        decryptedCache = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    /**
     * The generic cast is erased at run time, so a checked exception leaves undeclared. The
     * RuntimeException return type lets callers write throw sneakyThrow(t), though the method
     * never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t)
            throws T
    {
        throw (T) t;
    }

    // Bootstrap for the string call sites; resolved by name from bootstrapHandle
    static Object c(MethodHandles.Lookup lookup, String name, MethodType type)
    {
        try
        {
            // Finds a static method of this class whose name and descriptor come from encoded
            // data, adapts it with asType to the requested type and wraps it in a MutableCallSite;
            // the name argument is used only in the failure message.
            return new MutableCallSite(lookup.findStatic(ArchiveHelper2.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherF.decode("\u012f\u0151\u0153\u0133\u0157\u0176\u016e\u0184\u0170\u013f\u017d\u0173\u0181\u017b\u0144\u0169\u018b\u018a\u0182\u0188\u0182\u0157", (byte)68, 66), ArchiveHelper2.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException that includes the
            // requested name and type.
            throw new RuntimeException(StringDecoderF3.decode("\u016a\u0177\u0176\u0139\u0179\u0175\u0170\u0179\u0184\u0173\u0140\u0173\u0181\u0188\u017e\u0178\u0186\u018c\u0148\u04d2\u04c3\u04b7\u04db\u04e2\u04bf\u04dd\u04b4\u04e7\u04dc\u04dc\u04e7\u04e9\u0161", (byte)68, 66) + name + BitDecoderH.decodeAlt("\u053a", (byte)68, 69) + type.toString(), e);
        }
    }

    /**
     * Any failure here, checked or not, is rethrown unchanged through sneakyThrow, so it fails
     * class initialization.
     */
    static void initStrings()
    {
        try {
            desKeyBits = 4643066256030245959L;

            // Uses the same XOR constant as a, so this key equals a's key when a receives
            // desKeyBits ^ 0x3b.
            long seed = desKeyBits ^ 0x5BD3CFB88A3F2E1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (65 + 3), (byte) (8 + 61),
                    (byte) (72 + 11), 47, (byte) (56 + 11), (byte) (45 + 21), (byte) (63 + 4), (byte) (16 + 31), 80,
                    (byte) (57 + 18), (byte) (29 + 38), (byte) (41 + 42), (byte) (29 + 24), (byte) (45 + 35),
                    (byte) (90 + 7), (byte) (25 + 75), (byte) (2 + 98), (byte) (92 + 13), (byte) (91 + 19),
                    (byte) (101 + 2) }, StandardCharsets.UTF_8));

            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));

            byte[] k = new byte[8];

            // Same big-endian byte split as in a.
            k[0] = ((byte)(int)(seed >>> 56));
            for (int i = 1; i < 8; i++) {
                k[i] = ((byte)(int)(seed << i * 8 >>> 56));
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));

            int k1 = 1;
            // With k1 = 1 the loop body runs once, with c = 0, so case 0 is the branch that fills
            // slots 0 to 2.
            for (int c = 0; c < k1; c++) {
                switch (c)
                {
                case 4:
                    encryptedStrings[0] = StringDecoderB.decode("\u0143\u0135\u010f\u0110\u0111\u0128\u0118\u0133\u0144\u0107\u0146\u0111", (byte)37, 65);
                    break;
                case 1:
                    encryptedStrings[0] = StringDecoderB3.decodeSecond("\u0488\u0494\u047d\u04a0\u0453\u0491\u0481\u04a5\u048d\u0458\u04a4\u047a\u0478\u0488\u0474\u0489\u046b\u0482\u04b0\u0490\u04a3\u04ab\u04a7\u04a6\u04a7\u0468\u0474\u0498\u0499\u04aa\u048a\u049d\u04b9\u04ad\u04bc\u04aa\u049e\u04bb\u04ab\u04a5\u0492\u04a5\u04bd\u0493\u049e\u04b3\u04a2\u04a8\u04a6\u04bc\u049d\u04a1\u04c0\u04c0\u0497\u0498", (byte)37, 67);
                    encryptedStrings[1] = StringDecoder10.decode("\u0123\u0115\u011d\u0112\u0125\u0134\u0100\u0146\u0128\u0124\u011b\u014c\u0140\u0146\u012b\u012a\u0121\u012a\u0150\u0115\u0141\u011f\u0124\u014b\u0114\u0143\u0137\u0150\u015d\u011d\u0149\u0157\u0154\u0162\u014f\u015a\u0140\u0138\u0150\u0162\u0160\u0142\u015c\u012d\u0158\u016e\u0150\u0139\u0151\u014d\u0175\u0167\u0140\u0175\u013c\u013d", (byte)37, 66);
                    encryptedStrings[2] = StringDecoderD.decode("\u0123\u0115\u011d\u0112\u0125\u0134\u0100\u0146\u0128\u0124\u0119\u0142\u010b\u0149\u013c\u012b\u0127\u0149\u0106\u011d\u0155\u0129\u0150\u012c\u0118\u0158\u0148\u0113\u014a\u0129\u0130\u0156\u013e\u0131\u011c\u0161\u0131\u013d\u015d\u0166\u015d\u0133\u0156\u0138\u0163\u0138\u0149\u015c\u012f\u0160\u0155\u013d\u013e\u014f\u013c\u013d", (byte)37, 65);
                    break;
                case 0:
                    // Each slot receives Base64 text from a separate decoder; a decrypts it later
                    // on demand.
                    encryptedStrings[0] = BitDecoderH.decode("\u012d\u0139\u0122\u0145\u00f8\u0136\u0126\u014a\u0132\u00fd\u0149\u011f\u011d\u012d\u0119\u012e\u0110\u0127\u0155\u0135\u0148\u0150\u014c\u014b\u014c\u010d\u0119\u013d\u013e\u014f\u012f\u0142\u015e\u0152\u0161\u014f\u0143\u0160\u0150\u014a\u0137\u014a\u0164\u016a\u0141\u0147\u0145\u0172\u0153\u0149\u0147\u0130\u012c\u014f\u013c\u013d", (byte)37, 66);
                    encryptedStrings[1] = StringDecoderJ.decode("\u0123\u0115\u011d\u0112\u0125\u0134\u0100\u0146\u0128\u0124\u011b\u014c\u0140\u0146\u012b\u012a\u0121\u012a\u0150\u0115\u0141\u011f\u0124\u014b\u0114\u0143\u0137\u0150\u015d\u011d\u0149\u0157\u014f\u014c\u015a\u013f\u014f\u0148\u015b\u011f\u016a\u0168\u013c\u0131", (byte)37, 66);
                    encryptedStrings[2] = ErrorMessages.decode("\u047e\u0470\u0478\u046d\u0480\u048f\u045b\u04a1\u0483\u047f\u0474\u049d\u0466\u04a4\u0497\u0486\u0482\u04a4\u0461\u0478\u04b0\u0484\u04ab\u0487\u0473\u04b3\u04a3\u046e\u04a5\u0484\u048b\u04b1\u0489\u049c\u0495\u04b7\u0481\u04c1\u04a4\u04a0\u0493\u0485\u04c1\u048c", (byte)37, 68);
                    break;
                case 2:
                    encryptedStrings[0] = StringDecoderN2.decode("\u0539\u0528\u0524\u051a\u052d\u053a\u0528\u0561\u0561\u0558\u0545\u0521\u055b\u0558\u0551\u0536\u0524\u0524\u0543\u054e\u056e\u056d\u0534\u0535", (byte)37, 70);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable localThrowable) {
            throw sneakyThrow(localThrowable);
        }
    }

    private static String callSite0(int index, long seed)
    {
        // Slot 0 of the cache; the first caller links the call site, and keep makes every racing
        // caller use whichever entry was stored first.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // Bootstraps through c with this class's lookup, a name and the (int,long)String
                // type; site rejects a result that is not a CallSite or whose target type differs.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError linkageError0) {
                // A linkage failure is cached too, so later calls rethrow the same error instead
                // of retrying.
                linked = CallSiteCache.keep(0, null, linkageError0);
            }
        }
        try {
            // invokeExact needs exactly (int,long)String, which the argument types and the cast
            // supply; the asType call in c made the target fit this type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable localThrowable10) {
            // Rethrows whatever the target threw, checked or not, without wrapping.
            throw CallSiteCache.pass(localThrowable10);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        // Slot 1 caches the handle to bootstrap method c, shared by all three call sites.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ArchiveHelper2.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted to the matching LinkageError before caching.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError linkageError0) {
                linked = CallSiteCache.keep(1, null, linkageError0);
            }
        }
        // Returns the cached handle or rethrows the stored error.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType()
    {
        // Lookup, String and MethodType to Object, the parameter shape c declares.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, new Class[] { String.class, MethodType.class });
    }

    private static MethodType decryptType() {
        // (int,long)String, the type every call-site target must have.
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }

    private static String callSite1(int index, long seed)
    {
        // Same linking pattern as callSite0, on cache slot 2.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError linkageError0) {
                linked = CallSiteCache.keep(2, null, linkageError0);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable localThrowable10) {
            throw CallSiteCache.pass(localThrowable10);
        }
    }

    private static String callSite2(int index, long seed)
    {
        // Same linking pattern as callSite0, on cache slot 3.
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError linkageError0) {
                linked = CallSiteCache.keep(3, null, linkageError0);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable localThrowable10) {
            throw CallSiteCache.pass(localThrowable10);
        }
    }

    // Lazily linked call sites and handles, keeping either the value or the linkage failure per slot
    private static final class CallSiteCache
    {
        /**
         * Four slots: 0, 2 and 3 hold call sites and 1 holds the bootstrap handle; once set, an
         * entry is never replaced.
         */
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static { cells = new AtomicReferenceArray<>(4); }

        /**
         * compareAndSet installs only while the slot is still null, then the slot is read back, so
         * a thread that loses the race gets the winner's entry.
         */
        static CallSiteCache keep(int slot, Object value, LinkageError error) { cells.compareAndSet(slot, null, new CallSiteCache(value, error)); return (CallSiteCache)cells.get(slot); }

        /**
         * Each entry is built with either a value or an error; a stored error is thrown on every
         * call.
         */
        Object get() {
            if (error == null)
            {
                return value;
            }
            throw error;
        }

        static Object site(MethodHandle factory, Object... arguments)
        {
            try {
                Object result = factory.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, so the target must already have
                // exactly the type callers will use with invokeExact.
                if (!((CallSite)result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            }
            catch (Error e)
            {
                // Errors, including LinkageErrors, pass through unchanged; anything else is
                // wrapped in BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a factory with at least two parameters whose first is a Lookup. It invokes the
         * factory and passes the result through an identity handle for the class in arguments[2],
         * which converts it to that type.
         */
        static Object constant(MethodHandle factory, Object... arguments) {
            try {
                if ((factory.type().parameterCount() < 2) || (factory.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(factory.invokeWithArguments(arguments));
            }
            catch (Error e)
            {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception kind picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
         * IncompatibleClassChangeError, with the original's cause, or the original itself, as
         * cause.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if ((exception.getCause() instanceof LinkageError)) return (LinkageError)exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if ((exception instanceof IllegalAccessException)) error = new IllegalAccessError(exception.getMessage());
            if ((exception instanceof NoSuchMethodException)) error = new NoSuchMethodError(exception.getMessage());
            if ((exception instanceof NoSuchFieldException)) error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
