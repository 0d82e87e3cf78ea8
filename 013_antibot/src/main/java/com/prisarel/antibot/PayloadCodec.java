/*
 * Compresses byte payloads with gzip and builds URL-encoded key/value query strings, taking every
 * literal it needs (header name and value, separators, charset names, placeholder and error texts)
 * from a cache of DES-decrypted strings. The static initializer sets the slot numbers and seed
 * fields, allocates two ten-entry arrays and fills encodedStrings with Base64 ciphertexts. Each
 * decryptSiteN lazily links a CallSite through CallSiteLinker, keeps it in a shared eleven-slot
 * atomic array, and invokes it with a slot index and a seed. The linked target has the (int, long)
 * to String shape of a, which decrypts one entry and caches the plaintext in decodedStrings.
 */
package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PayloadCodec {

    /**
     * Plaintext cache, indexed by the same slot as encodedStrings; a null entry means that slot
     * has not yet been decrypted.
     */
    private static String[] decodedStrings;
    private static long seedV;
    private static int maskU;
    private static long seedAA;
    private static int maskC;
    private static int maskQ;
    private static long seedR;
    private static long seedL;
    /**
     * Integer.reverse moves bit 30 to bit 1, so this is 2; buildQueryString uses it to require
     * whole key/value pairs.
     */
    private static int pairModulus = Integer.reverse(0x40000000);
    private static int startIndex;
    private static long seedG;
    private static long seedY;
    private static int maskF;
    private static int maskP;
    private static long seedAB;
    private static int decodedCapacity;
    private static int maskK;
    private static long seedI;
    private static long seedO;
    /**
     * Base64 ciphertexts, one per slot, written once by initEncodedStrings and read by a.
     */
    private static String[] encodedStrings;
    /**
     * Assigned inside initEncodedStrings rather than here; it is XORed with the same 64-bit
     * constant that a uses to form its key seed.
     */
    private static long keyBytes;
    private static long seedD;
    private static int flagS;
    private static long seedT;
    private static long seedW;
    private static int maskZ;
    private static int encodedCapacity;
    private static int maskM;
    private static int maskJ;
    private static int maskH;
    private static int maskX;
    /**
     * Both shifts of 0 give 0, so this is 0, and the slot passed by buildQueryString to
     * decryptSite3 (zeroMask & maskC) is therefore 0.
     */
    private static int zeroMask = ((0 >>> 0x5c) | ((0 << -92))) & ~0;
    private static long seedN;
    static {
        // Traced slot values: maskF is 1, maskH is 2, maskJ & maskK is 3, maskM is 4, maskP &
        // maskQ is 5, flagS is 6, maskU is 7, maskX is 8 and maskZ is 9. For example, maskU
        // reverses 0xE0000000 (bits 31 to 29) into bits 0 to 2, which is 7. Every slot falls in 0
        // to 9, inside both arrays.
        maskC = Integer.reverse(0xffffffff);
        seedD = Long.reverse(-7291592809250219292L);
        startIndex = ((0 >>> 0xee) | ((0 << -238))) & ~0;
        maskF = Integer.reverse(0x80000000);
        seedG = Long.reverse(-7291592809250219292L);
        maskH = Integer.reverse(0x40000000);
        seedI = Long.reverse(-7291592809250219292L);
        maskJ = 0xc0000000 >>> 0x7e | 0xc0000000 << ~0x7e+1;
        maskK = ((0xffffffff >>> 0xae) | ((0xffffffff << -174))) & ~0;
        seedL = Long.reverse(-7291592809250219292L);
        maskM = 0x100000 >>> 0x52 | 0x100000 << -82;
        seedN = Long.reverse(1499433663376988900L);
        seedO = Long.reverse(-8214565720323784704L);
        maskP = Integer.reverse(-0x60000000);
        maskQ = 0xffffffff >>> 0x73 | 0xffffffff << ~0x73+1;
        seedR = Long.reverse(-7291592809250219292L);
        flagS = 0xc00000 >>> 0x35 | 0xc00000 << -53;
        seedT = Long.reverse(-7291592809250219292L);
        maskU = Integer.reverse(-0x20000000);
        seedV = Long.reverse(1499433663376988900L);
        seedW = Long.reverse(-8214565720323784704L);
        maskX = 0x2000000 >>> 0x76 | 0x2000000 << -118;
        seedY = Long.reverse(-7291592809250219292L);
        maskZ = Integer.reverse(-0x70000000);
        seedAA = Long.reverse(1499433663376988900L);
        seedAB = Long.reverse(-8214565720323784704L);
        // Bits 30 and 28 reverse to bits 1 and 3, giving 10. For encodedCapacity, 0x5000 >>> 11 is
        // 10, and the left shift by 21 pushes both set bits past bit 31, so it also equals 10.
        decodedCapacity = Integer.reverse(0x50000000);
        encodedCapacity = 0x5000 >>> 0x4b | 0x5000 << -75;
        // The arrays must exist before initEncodedStrings runs, because that method stores into
        // encodedStrings.
        decodedStrings = new String[decodedCapacity];
        encodedStrings = new String[encodedCapacity];
        initEncodedStrings();
    }
    /**
     * Follows the JVM bootstrap shape (lookup, name, type). It wraps a static target, adapted by
     * asType to callType, in a MutableCallSite. Any failure becomes a RuntimeException naming
     * methodName and callType, and CallSiteLinker.site then turns that into a
     * BootstrapMethodError.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup callerLookup, String methodName, MethodType callType) {
        try {
            MethodHandle target = callerLookup.findStatic(PayloadCodec.class,
                new String(new byte[]{97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(MessageCatalogU.decrypt("", (byte) 88, 66), PayloadCodec.class.getClassLoader()));
            // asType makes the site's type equal callType exactly, which site's type check and the
            // later invokeExact calls both depend on.
            MutableCallSite site = new MutableCallSite(target.asType(callType));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderTwo.unmask("", (byte) 88, 67) +
                methodName + ExceptionMessages.restore("", (byte) 88, 70) + callType.toString(), e);
        }
    }
    // Resolved by name from the call-site bootstrap, so it keeps the name "a".
    private static String a(int index, long timeSeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key seed is the caller's seed XORed with 0x71 and a fixed constant, so each call
        // site must pass the seed that matches the key its slot was encrypted under.
        long assembledSeed = timeSeed ^ 0x71 ^ 0x60480c5e2aae1a89L;
        // Decryption runs only when the slot is still empty; later calls with the same index
        // return the cached string, whatever seed they pass.
        if (decodedStrings[index] == null) {
            Cipher des;
            SecretKeyFactory desFactory;
            try {
                des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                desFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderE.restore("", (byte) 110, 70));
            }
            // The seed is laid out big-endian: byte pos is taken by shifting it to the top and
            // keeping 8 bits. For example, 0x0102030405060708 gives the bytes 01 through 08.
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (assembledSeed >>> 56);
            for (int pos = 1; pos < 8; ++pos) {
                desKeyBytes[pos] = (byte) ((assembledSeed << (pos * 8)) >>> 56);
            }
            // The IV is eight zero bytes, so the plaintext depends only on the derived key and the
            // stored ciphertext.
            des.init(Cipher.DECRYPT_MODE, desFactory.generateSecret(new DESKeySpec(desKeyBytes)),
                new IvParameterSpec(new byte[8]));
            // A wrong key usually surfaces here as BadPaddingException, which propagates through
            // the declared checked exceptions.
            decodedStrings[index] = new String(des.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                 StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }
    /**
     * Sets the sink's header from slots 7 and 8 before compressing. The compressed bytes are
     * returned to the caller and are not written to the sink. The header stays set even if
     * compression then fails.
     */
    public static byte[] writeGzipped(ArchiveWriter sink, byte[] in) {
        sink.setHeader(decryptSite0(maskU, seedV ^ seedW), decryptSite1(maskX, seedY));
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // try-with-resources closes the gzip stream before toByteArray; closing writes the
            // gzip trailer, and reading the buffer earlier would yield a truncated stream.
            try (GZIPOutputStream gz = new GZIPOutputStream(buffer)) {
                gz.write(in);
            }
            return buffer.toByteArray();
        } catch (IOException ioException) {
            // The IOException is rethrown unchecked, with a message taken from slot 9.
            throw new RuntimeException(decryptSite2(maskZ, seedAA ^ seedAB), ioException);
        }
    }
    /**
     * Derives a DES key from keyBytes in the same way a does, then fills encodedStrings from the
     * catalog calls. Any Throwable is rethrown unchanged through rethrow, so a failure here aborts
     * class initialization.
     */
    private static void initEncodedStrings() {
        keyBytes = 2835187141878805288L;
        long fmtSeed = keyBytes ^ 0x60480c5e2aae1a89L;
        Cipher des;
        SecretKeyFactory desFactory;
        try {
            des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            desFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (fmtSeed >>> 56);
            for (int idx = 1; idx < 8; ++idx) {
                desKeyBytes[idx] = (byte) ((fmtSeed << (idx * 8)) >>> 56);
            }
            des.init(Cipher.DECRYPT_MODE, desFactory.generateSecret(new DESKeySpec(desKeyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With bank fixed at 1, the loop runs once with bankIdx 0, and case 0 fills all ten
            // slots.
            for (int bank = 1, bankIdx = 0; bankIdx < bank; ++bankIdx) {
                switch (bankIdx) {
                    case 0:
                        encodedStrings[0] = MessageCatalogA.decode("", (byte) 52, 65);
                        encodedStrings[1] = MessageCatalogR.decrypt("", (byte) 52, 66);
                        encodedStrings[2] = MessageCatalogS.decode("", (byte) 52, 65);
                        encodedStrings[3] = StringDecoder08.unmask("", (byte) 52, 67);
                        encodedStrings[4] = MessageCatalogL.unmask("", (byte) 52, 67);
                        encodedStrings[5] = StringDecoderA.unscramble("", (byte) 52, 68);
                        encodedStrings[6] = MessageCatalogE.restore("", (byte) 52, 70);
                        encodedStrings[7] = MessageCatalogU.decrypt("", (byte) 52, 66);
                        encodedStrings[8] = StringDecoderE.restore("", (byte) 52, 70);
                        encodedStrings[9] = MessageCatalogT.unscramble("", (byte) 52, 68);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderG.unmask("", (byte) 52, 67);
                        encodedStrings[1] = DescriptorCatalog.unscramble("", (byte) 52, 68);
                        encodedStrings[2] = MessageCatalogJ.unpack("", (byte) 52, 69);
                        encodedStrings[3] = MessageCatalogB.unscramble("", (byte) 52, 68);
                        encodedStrings[4] = MessageCatalogB.decode("", (byte) 52, 65);
                        encodedStrings[5] = DescriptorStringDecoder.unpack("", (byte) 52, 69);
                        encodedStrings[6] = StringDecoder09.unpack("", (byte) 52, 69);
                        encodedStrings[7] = StringDecoder09.unmask("", (byte) 52, 67);
                        encodedStrings[8] = MessageCatalogR.unpack("", (byte) 52, 69);
                        encodedStrings[9] = MessageCatalogV.restore("", (byte) 52, 70);
                        break;
                    case 2:
                        encodedStrings[0] = MessageCatalogA.restore("", (byte) 52, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderG.decrypt("", (byte) 52, 66);
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    /**
     * Takes alternating keys and values. For example, ("a", 1, "b", null) gives two pairs, each
     * key and value URL-encoded, joined by the slot-4 pair separator, with the slot-4 key/value
     * separator between key and value and the slot-5 placeholder standing in for the null. The
     * result is returned as UTF-8 bytes.
     */
    public static byte[] buildQueryString(Object... params) {
        // An odd argument count is rejected before any encoding. An empty array passes this check,
        // skips the loop and returns zero bytes.
        if (params.length % pairModulus != 0) {
            throw new IllegalArgumentException(decryptSite3(zeroMask & maskC, seedD));
        }
        StringBuilder qs = new StringBuilder();
        // idx starts at 0 (startIndex) and moves by two per pair: idx++ after reading the key and
        // ++idx after a successful append.
        for (int idx = PayloadCodec.startIndex; idx < params.length; ) {
            // The separator goes in only once something has been written, so it appears between
            // pairs and never in front.
            if (qs.length() > 0) {
                qs.append(decryptSite4(maskF, seedG));
            }
            Object k = params[idx++];
            // A null key is an error, while a null value is allowed and replaced by the slot-5
            // placeholder below.
            if (k == null) {
                throw new IllegalArgumentException(decryptSite5(maskH, seedI));
            }
            // Reading params[idx] after idx++ stays in bounds because the length was checked to be
            // even.
            Object v = params[idx];
            try {
                // URLEncoder.encode takes a charset name, here from slots 3 and 6; an unsupported
                // name throws UnsupportedEncodingException, which is rethrown unchecked.
                qs.append(
                    URLEncoder.encode(k.toString(), decryptSite9(maskJ & maskK, seedL))).append(
                        decryptSite8(maskM, seedN ^ seedO)).append(
                            URLEncoder.encode(v == null ? decryptSite6(maskP & maskQ, seedR) : v.toString(),
                                        decryptSite7(flagS, seedT))
                        );
                ++idx;
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return qs.toString().getBytes(StandardCharsets.UTF_8);
    }
    /**
     * Because T is inferred as an unchecked type at the call site, checked Throwables escape
     * without a throws clause. The method never returns; its return type only lets callers write
     * "throw rethrow(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }
    /**
     * Every decryptSiteN follows this pattern. The first call links a CallSite and stores it in
     * its cell (slot 0 here). A LinkageError is stored instead, so later calls rethrow the same
     * error without relinking.
     */
    private static String decryptSite0(int index, long timeSeed) {
        CallSiteLinker cell = CallSiteLinker.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which the int and long
            // parameters and the String cast supply. The target is re-read on every call.
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index, timeSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * A single bootstrap handle, cached in slot 1 and shared by all ten sites. A lookup failure is
     * converted by failure into a LinkageError and cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker cell = CallSiteLinker.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(1,
                        MethodHandles.lookup()
                            .findStatic(PayloadCodec.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException thrown) {
                cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(thrown));
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }
    /**
     * (Lookup, String, MethodType) to Object, the shape that bootstrapCallSite has.
     */
    private static MethodType bootstrapType() {
        Class<?>[] bootstrapParameters = new Class<?>[]{MethodHandles.Lookup.class,
                String.class, MethodType.class};
        return MethodType.methodType(Object.class, bootstrapParameters);
    }
    /**
     * (int, long) to String, matching a and the invokeExact calls; site compares the linked
     * target's type against this.
     */
    private static MethodType stringSiteType() {
        Class<?>[] callSiteParameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, callSiteParameters);
    }
    /**
     * Uses cell slot 2. In general, decryptSiteN uses slot N + 1, since slot 1 holds the bootstrap
     * handle.
     */
    private static String decryptSite1(int index, long timeSeed) {
        CallSiteLinker cell = CallSiteLinker.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(2,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index, timeSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * Cell slot 3; called from writeGzipped's error path.
     */
    private static String decryptSite2(int index, long timeSeed) {
        CallSiteLinker cell = CallSiteLinker.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(3,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index, timeSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * Cell slot 4; called for buildQueryString's odd-count message.
     */
    private static String decryptSite3(int index, long timeSeed) {
        CallSiteLinker cell = CallSiteLinker.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(4,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index, timeSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * Cell slot 5; supplies buildQueryString's pair separator.
     */
    private static String decryptSite4(int index, long timeSeed) {
        CallSiteLinker cell = CallSiteLinker.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(5,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(5, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index, timeSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * Cell slot 6; supplies the null-key message.
     */
    private static String decryptSite5(int index, long timeSeed) {
        CallSiteLinker cell = CallSiteLinker.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(6,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(6, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index, timeSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * Cell slot 7; supplies the placeholder for null values.
     */
    private static String decryptSite6(int index, long timeSeed) {
        CallSiteLinker cell = CallSiteLinker.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(7,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(7, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index, timeSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * Cell slot 8; supplies the charset name used for values.
     */
    private static String decryptSite7(int index, long timeSeed) {
        CallSiteLinker cell = CallSiteLinker.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(8,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(8, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index, timeSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * Cell slot 9; supplies the text placed between a key and its value.
     */
    private static String decryptSite8(int index, long timeSeed) {
        CallSiteLinker cell = CallSiteLinker.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(9,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(9, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index, timeSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * Cell slot 10; supplies the charset name used for keys.
     */
    private static String decryptSite9(int index, long timeSeed) {
        CallSiteLinker cell = CallSiteLinker.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(10,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(10, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index, timeSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * An immutable record per slot holding either a linked value or the LinkageError that linking
     * produced.
     */
    private static final class CallSiteLinker {

        /**
         * Eleven slots: 0 for decryptSite0, 1 for the bootstrap handle, and 2 to 10 for
         * decryptSite1 through decryptSite9.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker>(11);

        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, and the slot is then re-read, so racing
         * threads all end up sharing whichever record was stored first.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the stored value, or rethrows the stored error on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Expects args in the order lookup, name, type; args[2] is the type the returned site's
         * target must have.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters starting with a Lookup, invokes
         * it, then passes the result through identity of class args[2]. That converts the result
         * to that class, and a mismatch is wrapped as a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error,
         * with IncompatibleClassChangeError as the default; the three checks test distinct
         * classes, so at most one replaces it.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // The new error's cause is the original cause when there is one, and otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Works like rethrow: it throws its argument unchanged, including checked exceptions, and
         * never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
