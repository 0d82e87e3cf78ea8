/*
 * Builds a fixed array of three ProtectedEntry objects during class initialization and hands that
 * same array to a ClassLoaderHost through resolveEntry and isReady. The text fields of those
 * entries, and PREFIX and SEPARATOR, come from decryptSiteN methods. Each one lazily links a call
 * site of type (int, long)String, caches it in the shared CallSiteCache.cells array, and invokes
 * it with an index and a long. The call site has the same shape as a(int, long), which turns the
 * long into an 8-byte DES key, decrypts the Base64 text at that index of encodedStrings and
 * memoizes the result in decodedCache. The static block therefore has to size both arrays and run
 * initDecodeTable before the first decryptSite call.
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

public class JarClassLoaderFactory {
    private static int keyOffsetX;
    private static int maskAA;
    private static long saltAO;
    private static long saltAR;
    private static long saltQ;
    /**
     * Filled with three entries in the static block. resolveEntry and isReady pass this same array
     * instance to the host on every call, so any write a host makes into it is seen by all later
     * calls.
     */
    private static final FileLocator[] entries;
    private static int maskAM;
    /**
     * Decrypted text by index, filled lazily by a. A null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decodedCache;
    private static long saltE;
    private static int maskS;
    /**
     * Integer.reverse maps bit k to bit 31 - k. 0x70000000 has bits 28 to 30 set, and these land
     * on bits 3 to 1, giving 14. That is the number of encodedStrings slots that initDecodeTable
     * fills.
     */
    private static int poolSizeA = Integer.reverse(1879048192);
    private static int maskAS;
    private static long keyMaskY;
    private static int maskAY;
    private static int maskH;
    private static int indexAL;
    private static long saltAN;
    private static long saltO;
    private static long saltN;
    private static int indexAK;
    private static long saltAE;
    private static int maskAJ;
    private static int maskAP;
    private static int maskAV;
    private static int maskAT;
    private static int maskAH;
    private static long keyMaskZ;
    private static long saltAU;
    private static int indexC;
    /**
     * Decrypted once in the static block through call-site cell 0. Its key is the XOR of two
     * reversed constants.
     */
    private static final String PREFIX;
    private static long saltAX;
    private static int indexF;
    /**
     * Also 14. It must equal poolSizeA because a uses the same index into both decodedCache and
     * encodedStrings.
     */
    private static int poolSizeB = Integer.reverse(1879048192);
    private static long saltAW;
    private static int indexW;
    private static int maskJ;
    private static long saltAI;
    private static long saltD;
    private static int indexAZ;
    private static int indexV;
    /**
     * Set only in initDecodeTable, where it is XORed with a 64-bit constant to form that method's
     * key bytes.
     */
    private static long cipherSeed;
    private static int maskM;
    private static long saltAQ;
    private static int maskAB;
    private static int flagU;
    private static long saltK;
    private static long saltR;
    private static int maskP;
    /**
     * Decrypted once in the static block through call-site cell 2. Its salt is passed as a single
     * value instead of an XOR of a pair.
     */
    public static final String SEPARATOR;
    private static long saltAF;
    private static int maskAD;
    private static long saltT;
    private static long saltG;
    /**
     * Base64 ciphertexts read by a. They must be stored by initDecodeTable before any decryption,
     * or a would decode a null.
     */
    private static String[] encodedStrings;
    private static int maskAG;
    private static long saltAC;
    private static long saltL;
    private static int indexI;

    // Bootstrap for the call sites below: links them to the string decoder a(int, long).
    private static Object bootstrap(
            MethodHandles.Lookup lookup,
            String name,
            MethodType type
    ) {
        try {
            // The target's MethodType is parsed from a descriptor string and resolved with this
            // class's loader, so every type in that descriptor must be visible to that loader.
            MethodHandle handle = (lookup
                    .findStatic(JarClassLoaderFactory.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoderEta.B("", (byte)
                                            100, 66),
                                    JarClassLoaderFactory.class.getClassLoader())));

            // asType adapts the found handle to the type the call site asks for. An incompatible
            // type throws WrongMethodTypeException, which the catch below handles.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception throwable) {
            // Any failure is rethrown as a RuntimeException whose message includes the name and
            // the type, with the original as cause. Inside CallSiteCache.link that becomes a
            // BootstrapMethodError.
            throw new RuntimeException(ButtonStrings.E("", (byte) 100, 69) + name +
                    BlockStringDecoder.B("", (byte) 100, 66) + type.toString(), throwable);
        }
    }

    static {

        // Values here are computed with bit reversals and rotations. A pair x >>> n | x << -n (or
        // << (~n + 1)) rotates x right by n mod 32, since Java masks int shift distances to five
        // bits.
        indexC = Integer.reverse(0);                       // = 0
        saltD = Long.reverse(2684778560667113547L);
        saltE = Long.reverse(6629298651489370112L);
        indexF = Integer.reverse(Integer.MIN_VALUE);                       // = 1
        saltG = Long.reverse(8737616459853060171L);
        // 177 mod 32 is 17, so 0x60000 >>> 17 gives 3, and 0x60000 << 15 overflows to 0. maskH is
        // therefore 3, the length of sites.
        maskH = 393216 >>> 177 | 393216 << (~177 + 1);
        indexI = (0 >>> 36) | (0 << (-36));
        maskJ = (16777216 >>> 119) | (16777216 << (-119)) & (~0);
        saltK = Long.reverse(2684778560667113547L);
        saltL = Long.reverse(6629298651489370112L);
        maskM = Integer.reverse(-1073741824);
        saltN = Long.reverse(2684778560667113547L);
        saltO = Long.reverse(6629298651489370112L);
        maskP = 8 >>> 65 | 8 << (~65 + 1);
        saltQ = Long.reverse(2684778560667113547L);
        saltR = Long.reverse(6629298651489370112L);
        maskS = Integer.reverse(-1610612736);
        saltT = Long.reverse(8737616459853060171L);
        flagU = (0 >>> 133) | (0 << (~133 + 1)) & (~0);                       // = 0
        indexV = Integer.reverse(0);                       // = 0
        indexW = Integer.reverse(Integer.MIN_VALUE);                       // = 1
        // Rotating 0x60000000 right by 28 gives 6 from the right shift, and the left shift by 4
        // overflows to 0. So decryptSite6 receives index 6.
        keyOffsetX = 1610612736 >>> 28 | 1610612736 << (~28 + 1);
        keyMaskY = Long.reverse(2684778560667113547L);
        keyMaskZ = Long.reverse(6629298651489370112L);
        maskAA = ((7340032 >>> 148) | (7340032 << (-148))) & (~0);
        // -1 rotated by any distance stays -1. maskAA & maskAB therefore equals maskAA, and the
        // same holds for maskAH (reverse of -1) and maskAT below.
        maskAB = -1 >>> 240 | -1 << (~240 + 1);
        saltAC = Long.reverse(8737616459853060171L);
        maskAD = 4096 >>> 137 | 4096 << (~137 + 1);
        saltAE = Long.reverse(2684778560667113547L);
        saltAF = Long.reverse(6629298651489370112L);
        maskAG = ((9437184 >>> 148) | (9437184 << (~148 + 1))) & (~0);
        maskAH = Integer.reverse(-1);
        saltAI = Long.reverse(8737616459853060171L);
        maskAJ = ((0 >>> 154) | (0 << (-154))) & (~0);
        indexAK = Integer.reverse(0);                       // = 0
        // Reversing bit 30 gives bit 1, so indexAL is 2, the third slot of sites.
        indexAL = Integer.reverse(1073741824);
        maskAM = ((671088640 >>> 154) | (671088640 << (-154))) & (~0);
        saltAN = Long.reverse(2684778560667113547L);
        saltAO = Long.reverse(6629298651489370112L);
        maskAP = Integer.reverse(-805306368);
        saltAQ = Long.reverse(2684778560667113547L);
        saltAR = Long.reverse(6629298651489370112L);
        maskAS = Integer.reverse(805306368);
        maskAT = ((-1 >>> 125) | (-1 << (-125))) & (~0);
        saltAU = Long.reverse(8737616459853060171L);
        maskAV = (218103808 >>> 248 | 218103808 << (-248)) & (~0);
        saltAW = Long.reverse(2684778560667113547L);
        saltAX = Long.reverse(6629298651489370112L);
        maskAY = ((0 >>> 102) | (0 << (~102 + 1))) & (~0);
        indexAZ = Integer.reverse(0);                       // = 0
        // poolSizeA and poolSizeB are already set here, because static initializers run in textual
        // order and their field initializers appear above this block.
        decodedCache = new String[poolSizeA];
        encodedStrings = new String[poolSizeB];
        // Must run before the first decryptSite call below, because a reads encodedStrings[index]
        // when a slot is first decrypted.
        initDecodeTable();
        // The int argument is the cache index. The long is what a turns into the DES key.
        PREFIX = decryptSite0(indexC, saltD ^ saltE);
        SEPARATOR = decryptSite1(indexF, saltG);
        // Entries go in at indexI (0), indexW (1) and indexAL (2), which fills all three slots of
        // this length-3 array.
        FileLocator[] sites = new FileLocator[maskH];
        // flagU is 0, so this boolean is false, and indexV is 0, so the template array is empty.
        // The other two entries get false and empty arrays the same way, through maskAJ, maskAY,
        // indexAK and indexAZ, which are all 0.
        sites[indexI] = new ProtectedEntry(
                decryptSite2(maskJ, saltK ^ saltL),
                decryptSite3(maskM, saltN ^ saltO),
                decryptSite4(maskP, saltQ ^ saltR),
                decryptSite5(maskS, saltT),
                flagU != 0,
                new MessageTemplate2[indexV]
        );
        sites[indexW] = new ProtectedEntry(
                decryptSite6(keyOffsetX, keyMaskY ^ keyMaskZ),
                decryptSite7(maskAA & maskAB, saltAC),
                decryptSite8(maskAD, saltAE ^ saltAF),
                decryptSite9(maskAG & maskAH, saltAI),
                maskAJ != 0,
                new MessageTemplate2[indexAK]
        );
        sites[indexAL] = new ProtectedEntry(
                decryptSite10(maskAM, saltAN ^ saltAO),
                decryptSite11(maskAP, saltAQ ^ saltAR),
                decryptSite12(maskAS & maskAT, saltAU),
                decryptSite13(maskAV, saltAW ^ saltAX),
                maskAY != 0,
                new MessageTemplate2[indexAZ]
        );
        // The final field is assigned only after every slot is filled. If any decryption above
        // throws, class initialization fails and later uses of the class get an error instead of a
        // partial array.
        entries = sites;
    }

    /**
     * Delegates to the host, passing the shared array of three entries.
     */
    public static ClassLoaderHolder resolveEntry(ClassLoaderHost host) {
        return host.resolve(entries);
    }

    /**
     * Also delegates to the host with the same shared array. No state of its own is read or
     * changed.
     */
    public static boolean isReady(ClassLoaderHost host) {
        return host.canResolve(entries);
    }

    /**
     * Stores the Base64 ciphertexts into encodedStrings. passes is 1, so the loop runs only pass
     * 0, and its case fills indices 0 to 13, matching poolSizeB.
     */
    private static void initDecodeTable() {
        long t;
        try {
            cipherSeed = -3306868519907605852L;
            t = cipherSeed;
            long t2 = t ^ 0x787bbe508fc3f875L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are the long in big-endian order. For i = 1, t2 << 8 drops the top byte
            // and >>> 56 keeps bits 55 to 48 as keyBytes[1].
            keyBytes[0] = (byte) (t2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (t2 << i * 8 >>> 56);
            }
            // The 8-byte zero IV matches the 8-byte DES block size that DESKeySpec implies.
            cipher.init(Cipher.DECRYPT_MODE,
                    skf.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; ++pass) {
                switch (pass) {
                    case 0: {
                        encodedStrings[0] = CipherStrings.B("", (byte) 99, 66);
                        encodedStrings[1] = StringDecoderEta.B("", (byte) 99, 66);
                        encodedStrings[2] = AlertText.D("", (byte) 99, 68);
                        encodedStrings[3] = DetailText.A("", (byte) 99, 65);
                        encodedStrings[4] = EncodedTextO.E("", (byte) 99, 69);
                        encodedStrings[5] = DescriptorStrings.C("", (byte) 99, 67);
                        encodedStrings[6] = BlockStringDecoder.B("", (byte) 99, 66);
                        encodedStrings[7] = ButtonStrings.D("", (byte) 99, 68);
                        encodedStrings[8] = DetailText.B("", (byte) 99, 66);
                        encodedStrings[9] = ReasonMessages.A("", (byte) 99, 65);
                        encodedStrings[10] = StringDecoderC2.C("", (byte) 99, 67);
                        encodedStrings[11] = StringDecoder12.B("", (byte) 99, 66);
                        encodedStrings[12] = StringDecoderEta.C("", (byte) 99, 67);
                        encodedStrings[13] = StringDecoderD.F("", (byte) 99, 70);
                        continue;
                    }
                    case 1: {
                        encodedStrings[0] = ReasonMessages.C("", (byte) 99, 67);
                        encodedStrings[1] = ReasonMessages.C("", (byte) 99, 67);
                        encodedStrings[2] = EncodedTextN.B("", (byte) 99, 66);
                        encodedStrings[3] = ProtocolStrings.C("", (byte) 99, 67);
                        encodedStrings[4] = StringDecoder12.A("", (byte) 99, 65);
                        encodedStrings[5] = EncodedTextI.D("", (byte) 99, 68);
                        encodedStrings[6] = EncodedTextI.E("", (byte) 99, 69);
                        encodedStrings[7] = StringDecoder12.E("", (byte) 99, 69);
                        encodedStrings[8] = StringDecoderAlpha.F("", (byte) 99, 70);
                        encodedStrings[9] = BlockStringDecoder.D("", (byte) 99, 68);
                        encodedStrings[10] = ReasonMessages.D("", (byte) 99, 68);
                        encodedStrings[11] = EncodedTextI.A("", (byte) 99, 65);
                        encodedStrings[12] = StringDecoderC2.B("", (byte) 99, 66);
                        encodedStrings[13] = BlockStringDecoder.F("", (byte) 99, 70);
                        continue;
                    }
                    case 2: {
                        encodedStrings[0] = AlertText.F("", (byte) 99, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = AlertText.F("", (byte) 99, 70);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // A checked exception leaves unwrapped through rethrow. Because this runs from the
            // static block, any non-Error surfaces as ExceptionInInitializerError.
            throw JarClassLoaderFactory.rethrow(throwable);
        }
    }

    // Must keep the name "a": the bootstrap method looks it up by name.
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // The key bytes come from key ^ 0x3a ^ 0x787bbe508fc3f875, the same final constant
        // initDecodeTable uses. So for a given index, only the caller's long decides the key.
        long t = key;
        long t2 = t ^ 0x3aL;                       // = 58
        long t3 = t2
                ^ 0x787bbe508fc3f875L;
        // Only the first call for an index decrypts. The check and store are unsynchronized, so
        // concurrent first calls may each decrypt and store a String with equal content.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ButtonStrings.D("", (byte) 83, 68));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian byte extraction as in initDecodeTable: byte i is (t3 << 8i) >>> 56.
            keyBytes[0] = (byte) (t3 >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (t3 << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    skf.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the plaintext as UTF-8. Any
            // decoding or cipher failure propagates to the caller, and the slot stays null.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * T is inferred as an unchecked type at each call, so any Throwable leaves without wrapping.
     * The RuntimeException return type lets callers write throw rethrow(t), but the method never
     * returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Uses CallSiteCache cell 0. On first use it calls the handle from bootstrapHandle0 with this
     * class's lookup, an empty name and the (int, long)String type. A LinkageError is cached as
     * well, so later calls rethrow it instead of relinking.
     */
    private static String decryptSite0(int key, long salt) {
        AtomicReferenceArray<CallSiteCache> vec = CallSiteCache.cells;
        CallSiteCache entry = vec.get(0);
        if (entry == null) {
            try {
                var bsmHandle = bootstrapHandle0();
                var lookup = MethodHandles.lookup();
                var name = "";
                var methodType = decryptType();
                // keep stores only into an empty cell. Racing threads therefore all end up using
                // whichever entry was stored first.
                entry = CallSiteCache.keep(0, CallSiteCache.link(bsmHandle, lookup, name, methodType), null);
            } catch (LinkageError linkageError) {
                entry = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static call shape to be exactly (int, long)String, hence the
            // String cast and the unchanged key and salt types. link has already checked that the
            // target's type matches.
            return (String) ((CallSite) entry.get()).getTarget()
                    .invokeExact(key, salt);
        } catch (Throwable throwable) {
            // Lets checked exceptions from the target pass up without wrapping.
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves, once, a static method of this class with the signature from bootstrapType, under
     * the given name. The result goes in cell 1, which all fourteen decryptSite methods share.
     */
    private static MethodHandle bootstrapHandle0() {
        AtomicReferenceArray<CallSiteCache> vector;
        vector = CallSiteCache.cells;
        CallSiteCache bridge = vector.get(1);
        if (bridge == null) {
            try {
                bridge = CallSiteCache.keep(1, (MethodHandles.lookup().findStatic(
                        JarClassLoaderFactory.class,
                        "",
                        bootstrapType()
                )), null);
            } catch (ReflectiveOperationException exception) {
                // Reflective failures are turned into the matching LinkageError by failure, so the
                // cell always holds either a handle or an error. get rethrows that error on every
                // later request.
                bridge = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
            } catch (LinkageError linkageError) {
                bridge = CallSiteCache.keep(1, null, linkageError);
            }
        }
        // For a cached error, get throws it here, so each decryptSite fails with that same error.
        return (MethodHandle) bridge.get();
    }

    private static MethodType bootstrapType() {
        Class[] classes = new Class[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        // (Lookup, String, MethodType)Object is the argument list CallSiteCache.link passes to the
        // handle.
        return MethodType.methodType(Object.class, classes);
    }

    private static MethodType decryptType() {
        // link compares every linked target against this type. A call site with any other target
        // type is rejected.
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * Same steps as decryptSite0 but in cell 2. Cell 1 holds the bootstrap handle, so each later
     * site N uses cell N + 1.
     */
    private static String decryptSite1(int key, long salt) {
        AtomicReferenceArray<CallSiteCache> vec = CallSiteCache.cells;
        CallSiteCache entry = vec.get(2);
        if (entry == null) {
            try {
                var bsmHandle = bootstrapHandle0();
                var lookup = MethodHandles.lookup();
                var name = "";
                var methodType = decryptType();
                entry = CallSiteCache.keep(2, CallSiteCache.link(bsmHandle, lookup, name, methodType), null);
            } catch (LinkageError linkageError) {
                entry = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget()
                    .invokeExact(key, salt);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 3. Gives the first string of the first entry.
     */
    private static String decryptSite2(int key, long salt) {
        AtomicReferenceArray<CallSiteCache> vec = CallSiteCache.cells;
        CallSiteCache entry = vec.get(3);
        if (entry == null) {
            try {
                var bsmHandle = bootstrapHandle0();
                var lookup = MethodHandles.lookup();
                var name = "";
                var methodType = decryptType();
                entry = CallSiteCache.keep(3, CallSiteCache.link(bsmHandle, lookup, name, methodType), null);
            } catch (LinkageError linkageError) {
                entry = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget()
                    .invokeExact(key, salt);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 4. A different cell means a different linked call site, even though every site is
     * linked with the same name and type.
     */
    private static String decryptSite3(int key, long salt) {
        AtomicReferenceArray<CallSiteCache> vec = CallSiteCache.cells;
        CallSiteCache entry = vec.get(4);
        if (entry == null) {
            try {
                var bsmHandle = bootstrapHandle0();
                var lookup = MethodHandles.lookup();
                var name = "";
                var methodType = decryptType();
                entry = CallSiteCache.keep(4, CallSiteCache.link(bsmHandle, lookup, name, methodType), null);
            } catch (LinkageError linkageError) {
                entry = CallSiteCache.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget()
                    .invokeExact(key, salt);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptSite4(int key, long salt) {
        AtomicReferenceArray<CallSiteCache> vec = CallSiteCache.cells;
        CallSiteCache entry = vec.get(5);
        if (entry == null) {
            try {
                var bsmHandle = bootstrapHandle0();
                var lookup = MethodHandles.lookup();
                var name = "";
                var methodType = decryptType();
                entry = CallSiteCache.keep(5, CallSiteCache.link(bsmHandle, lookup, name, methodType), null);
            } catch (LinkageError linkageError) {
                entry = CallSiteCache.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget()
                    .invokeExact(key, salt);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptSite5(int key, long salt) {
        AtomicReferenceArray<CallSiteCache> vec = CallSiteCache.cells;
        CallSiteCache entry = vec.get(6);
        if (entry == null) {
            try {
                var bsmHandle = bootstrapHandle0();
                var lookup = MethodHandles.lookup();
                var name = "";
                var methodType = decryptType();
                entry = CallSiteCache.keep(6, CallSiteCache.link(bsmHandle, lookup, name, methodType), null);
            } catch (LinkageError linkageError) {
                entry = CallSiteCache.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget()
                    .invokeExact(key, salt);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 7. Its index comes from keyOffsetX, which is 6.
     */
    private static String decryptSite6(int key, long salt) {
        AtomicReferenceArray<CallSiteCache> vec = CallSiteCache.cells;
        CallSiteCache entry = vec.get(7);
        if (entry == null) {
            try {
                var bsmHandle = bootstrapHandle0();
                var lookup = MethodHandles.lookup();
                var name = "";
                var methodType = decryptType();
                entry = CallSiteCache.keep(7, CallSiteCache.link(bsmHandle, lookup, name, methodType), null);
            } catch (LinkageError linkageError) {
                entry = CallSiteCache.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget()
                    .invokeExact(key, salt);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 8. Its index argument is maskAA & maskAB, which equals maskAA.
     */
    private static String decryptSite7(int key, long salt) {
        AtomicReferenceArray<CallSiteCache> vec = CallSiteCache.cells;
        CallSiteCache entry = vec.get(8);
        if (entry == null) {
            try {
                var bsmHandle = bootstrapHandle0();
                var lookup = MethodHandles.lookup();
                var name = "";
                var methodType = decryptType();
                entry = CallSiteCache.keep(8, CallSiteCache.link(bsmHandle, lookup, name, methodType), null);
            } catch (LinkageError linkageError) {
                entry = CallSiteCache.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget()
                    .invokeExact(key, salt);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptSite8(int key, long salt) {
        AtomicReferenceArray<CallSiteCache> vec = CallSiteCache.cells;
        CallSiteCache entry = vec.get(9);
        if (entry == null) {
            try {
                var bsmHandle = bootstrapHandle0();
                var lookup = MethodHandles.lookup();
                var name = "";
                var methodType = decryptType();
                entry = CallSiteCache.keep(9, CallSiteCache.link(bsmHandle, lookup, name, methodType), null);
            } catch (LinkageError linkageError) {
                entry = CallSiteCache.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget()
                    .invokeExact(key, salt);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptSite9(int key, long salt) {
        AtomicReferenceArray<CallSiteCache> vec = CallSiteCache.cells;
        CallSiteCache entry = vec.get(10);
        if (entry == null) {
            try {
                var bsmHandle = bootstrapHandle0();
                var lookup = MethodHandles.lookup();
                var name = "";
                var methodType = decryptType();
                entry = CallSiteCache.keep(10, CallSiteCache.link(bsmHandle, lookup, name, methodType), null);
            } catch (LinkageError linkageError) {
                entry = CallSiteCache.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget()
                    .invokeExact(key, salt);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 11. Gives the first string of the third entry.
     */
    private static String decryptSite10(int key, long salt) {
        AtomicReferenceArray<CallSiteCache> vec = CallSiteCache.cells;
        CallSiteCache entry = vec.get(11);
        if (entry == null) {
            try {
                var bsmHandle = bootstrapHandle0();
                var lookup = MethodHandles.lookup();
                var name = "";
                var methodType = decryptType();
                entry = CallSiteCache.keep(11, CallSiteCache.link(bsmHandle, lookup, name, methodType), null);
            } catch (LinkageError linkageError) {
                entry = CallSiteCache.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget()
                    .invokeExact(key, salt);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptSite11(int key, long salt) {
        AtomicReferenceArray<CallSiteCache> vec = CallSiteCache.cells;
        CallSiteCache entry = vec.get(12);
        if (entry == null) {
            try {
                var bsmHandle = bootstrapHandle0();
                var lookup = MethodHandles.lookup();
                var name = "";
                var methodType = decryptType();
                entry = CallSiteCache.keep(12, CallSiteCache.link(bsmHandle, lookup, name, methodType), null);
            } catch (LinkageError linkageError) {
                entry = CallSiteCache.keep(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget()
                    .invokeExact(key, salt);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptSite12(int key, long salt) {
        AtomicReferenceArray<CallSiteCache> vec = CallSiteCache.cells;
        CallSiteCache entry = vec.get(13);
        if (entry == null) {
            try {
                var bsmHandle = bootstrapHandle0();
                var lookup = MethodHandles.lookup();
                var name = "";
                var methodType = decryptType();
                entry = CallSiteCache.keep(13, CallSiteCache.link(bsmHandle, lookup, name, methodType), null);
            } catch (LinkageError linkageError) {
                entry = CallSiteCache.keep(13, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget()
                    .invokeExact(key, salt);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 14, the last of the 15 cells. Another site would need a larger cells array.
     */
    private static String decryptSite13(int key, long salt) {
        AtomicReferenceArray<CallSiteCache> vec = CallSiteCache.cells;
        CallSiteCache entry = vec.get(14);
        if (entry == null) {
            try {
                var bsmHandle = bootstrapHandle0();
                var lookup = MethodHandles.lookup();
                var name = "";
                var methodType = decryptType();
                entry = CallSiteCache.keep(14, CallSiteCache.link(bsmHandle, lookup, name, methodType), null);
            } catch (LinkageError linkageError) {
                entry = CallSiteCache.keep(14, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget()
                    .invokeExact(key, salt);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Pairs a linked value, either a CallSite or a MethodHandle, with a LinkageError. The callers
     * here always set exactly one of the two, and the fields are final once stored.
     */
    private static final class CallSiteCache {
        /**
         * 15 cells: cells 0 and 2 to 14 for the fourteen call sites, and cell 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(15);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteCache keep(int index, Object object, LinkageError linkageError) {
            AtomicReferenceArray<CallSiteCache> atomicReferenceArray = CallSiteCache.cells;
            // Comparing against null means the first stored result wins and later ones are
            // dropped. Reading the cell back returns that winner to every caller.
            atomicReferenceArray.compareAndSet(index, null, new CallSiteCache(object, linkageError));
            return atomicReferenceArray.get(index);
        }

        /**
         * Throws the same cached error object on every call, so one link failure is reported
         * identically each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments are (lookup, name, type), so arguments[2] is the requested MethodType. The
         * result must be a CallSite whose target type is exactly that type.
         */
        static Object link(MethodHandle mHandle, Object... arguments) {
            try {
                Object object = mHandle.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle mHandle, Object... arguments) {
            try {
                // Rejects handles that have fewer than two parameters or whose first parameter is
                // not Lookup. This happens before anything is invoked.
                if (mHandle.type().parameterCount() < 2 || mHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The handle's result goes through MethodHandles.identity of the Class in
                // arguments[2]. invoke then casts it to that type and returns it as an Object, and
                // a mismatch throws ClassCastException.
                return MethodHandles.identity((Class) arguments[2]).invoke(mHandle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // If the reflective exception already wraps a LinkageError, that error is returned
            // unchanged.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            // These exception types are disjoint, so at most one replacement applies. Any other
            // ReflectiveOperationException stays an IncompatibleClassChangeError.
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // Sets as cause the underlying cause when there is one, or else the reflective
            // exception itself.
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow above. It is used so call-site failures leave
         * decryptSite without being wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
