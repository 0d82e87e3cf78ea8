/*
 * Builds URL-encoded form bodies from alternating key and value arguments, and GZIP-compresses
 * byte arrays; the literals those two methods use (separators, charset names, messages, a registry
 * entry) are read from a table of encrypted strings. The static initializer runs initStrings,
 * which sets the index and key fields and fills encryptedStrings with Base64 text, so it has to
 * finish before anything else runs. Each literal is read through a stringSiteN method that links
 * once, through Linkage, to a call site taking (int, long) and returning String. bootstrapSite
 * builds such sites over a, which decrypts the requested slot with a cipher keyed through
 * DESKeySpec and caches the plain text in decryptedStrings.
 */
package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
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
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All members are static and the class keeps no instance state; the string tables and link cells
 * are shared by every caller once the static initializer has run.
 */
public class QueryCodec {
    /**
     * Each key field is set once in initStrings from Long.reverse of a constant, and each call
     * site passes one of them alone, or two XORed together, as the long argument that a() turns
     * into a cipher key.
     */
    private static long keyI;
    private static long keyAa;
    private static long keyS;
    private static long keyE;
    private static long keyH;
    private static long keyM;
    private static long keyAd;
    /**
     * Index fields such as this one name the slot a literal comes from. shiftG is 1: 268435456 is
     * 1 << 28, the right shift by 156 mod 32 = 28 leaves 1, and the left shift by 100 mod 32 = 4
     * overflows to 0.
     */
    private static int shiftG;
    private static long keyY;
    private static long keyK;
    private static long keyX;
    /**
     * Divisor for the argument count check in encodeForm; Integer.reverse(1 << 30) is 2, so args
     * must come in key/value pairs.
     */
    private static int pairSize;
    private static int shiftU;
    /**
     * Length of decryptedStrings: 1280 >>> (71 mod 32 = 7) is 10 and the left part overflows to 0,
     * giving one cache slot for each index 0 to 9 that the call sites use.
     */
    private static int tableSize;
    /**
     * Seed for the cipher set up in initStrings; it is XORed with the same constant that a() folds
     * into its key argument.
     */
    private static long desKey;
    private static int shiftJ;
    private static long keyN;
    private static long keyT;
    private static long keyAc;
    /**
     * Evaluates to 0, because zero shifted either way stays zero; encodeForm uses it as the slot
     * of its odd-count error message.
     */
    private static int messageIndex;
    /**
     * Lazy cache of decrypted literals with the same indexes as encryptedStrings; a null entry
     * means that slot has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int shiftAb;
    private static long keyQ;
    private static int maskP;
    /**
     * Base64 cipher text per slot, filled once by initStrings; a() decodes the entry at the index
     * it is given.
     */
    private static String[] encryptedStrings;
    private static int shiftW;
    /**
     * Evaluates to 0, so encodeForm starts reading pairs at the first argument.
     */
    private static int startIndex;
    private static long keyD;
    /**
     * Combined with maskP this gives slot 4: MIN_VALUE >>> (125 mod 32 = 29) is 4, maskP rotates
     * -1 and stays -1, so flagMask & maskP is 4.
     */
    private static int flagMask;
    private static int shiftZ;
    private static int shiftL;
    private static long keyV;
    private static int shiftR;
    /**
     * Length of encryptedStrings: reversing 0x50000000 moves bits 30 and 28 to bits 1 and 3,
     * giving 10, the same as tableSize, so every index has a cache slot.
     */
    private static int tableLength;

    static {
        // Must run before any other member is used: until then pairSize is 0, so encodeForm would
        // fail with an ArithmeticException on args.length % pairSize, and both string tables would
        // be null.
        initStrings();
    }

    /**
     * Takes key, value, key, value and so on, and returns the UTF-8 bytes of the encoded query.
     * For example, four arguments give two pairs (i = 0 and i = 2), joined by the slot-1
     * separator, each written as encoded key, slot-4 text and encoded value.
     */
    public static byte[] encodeForm(Object... args) {
        // Because pairSize is 2, an odd count such as 3 throws with the slot-0 message before
        // anything is built; zero arguments pass and yield an empty array.
        if (args.length % pairSize != 0) {
            throw new IllegalArgumentException(stringSite0(messageIndex, keyD ^ keyE));
        }

        StringBuilder query = new StringBuilder();
        // Stepping by 2 from startIndex 0 reads args[i] as the key and args[i + 1] as the value;
        // the even-count check above keeps i + 1 in range.
        for (int i = startIndex; i < args.length; i += 2) {
            // The separator goes only between pairs: the first pair finds the builder empty, and
            // later pairs find the text that earlier pairs appended.
            if (query.length() > 0) {
                query.append(stringSite1(shiftG, keyH ^ keyI));
            }

            Object key = args[i];
            // A null key is rejected with the slot-2 message; a null value is allowed and is
            // replaced below.
            if (key == null) {
                throw new IllegalArgumentException(stringSite2(shiftJ, keyK));
            }
            Object value = args[i + 1];

            try {
                // Key and value are URL-encoded with the charset names from slots 3 and 6, and a
                // null value is first replaced by the slot-5 string; the slot-4 text between them
                // is appended without encoding.
                query.append(URLEncoder.encode(key.toString(), stringSite6(shiftL, keyM ^ keyN)))
                        .append(stringSite5(flagMask & maskP, keyQ))
                        .append(URLEncoder.encode(value == null ? stringSite3(shiftR, keyS ^ keyT) : value.toString(), stringSite4(shiftU, keyV)));
            } catch (UnsupportedEncodingException e) {
                // The charset name comes from the decrypted table, so a name the platform does not
                // recognise surfaces here as an unchecked exception.
                throw new RuntimeException(e);
            }
        }
        return query.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the plain text of slot index, decrypting it on the first request and caching it in
     * decryptedStrings; key is the long passed by the call site.
     */
    private static String a(int index, long key) throws IllegalBlockSizeException, InvalidKeySpecException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // The call-site key is combined with fixed constants before use, so the same long always
        // yields the same cipher key.
        key ^= 0x6eL ^ 0xa8a116afc5a8e29cL;
        String result = decryptedStrings[index];

        // Only the first request for a slot pays for cipher setup; later requests return the
        // cached string.
        if (result == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            try {
                String transformation = new String(new byte[]{},StandardCharsets.UTF_8);
                String keyAlgorithm = new String(new byte[]{}, StandardCharsets.UTF_8);
                cipher = Cipher.getInstance(transformation);
                secretKeyFactory = SecretKeyFactory.getInstance(keyAlgorithm);
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes a RuntimeException
                // carrying only a message, without the original exception as cause.
                throw new RuntimeException(MessageTextT.value("",(byte)(36), 68));
            }

            DESKeySpec desKeySpec;
            byte[] keyBytes = new byte[8];
            // Splits key into eight bytes, most significant first: byte i is (key << 8i) >>> 56,
            // so 0x0102030405060708L gives 01, 02 and so on up to 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            byte[] keyIV = new byte[8];
            desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(keyIV);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // The slot must already have been filled by initStrings; its Base64 text is decoded,
            // decrypted and read as UTF-8.
            String data = encryptedStrings[index];
            byte[] decrypted = Base64.getDecoder().decode(data);
            result = new String(cipher.doFinal(decrypted), StandardCharsets.UTF_8);
            // Cached so that later calls with the same index skip the decryption.
            decryptedStrings[index] = result;
        }

        return result;
    }

    /**
     * Records one entry in registry, then returns data as a complete GZIP stream. The entry, with
     * its key from slot 7 and its value from slot 8, is written before compression starts, so it
     * is present even if compression fails.
     */
    public static byte[] gzipCompress(SessionRegistry registry, byte[] data) {
        registry.put(stringSite7(shiftW, keyX ^ keyY), stringSite8(shiftZ, keyAa));
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Closing the GZIPOutputStream at the end of this block writes the GZIP trailer, so
            // the buffer must be read only afterwards; ByteArrayOutputStream ignores close, so
            // toByteArray still works.
            try (GZIPOutputStream gzip = new GZIPOutputStream(buffer)) {
                gzip.write(data);
            }
            return buffer.toByteArray();
        } catch (IOException e) {
            // An IOException is wrapped with the slot-9 message, and the original is kept as the
            // cause.
            throw new RuntimeException(stringSite9(shiftAb, keyAc ^ keyAd), e);
        }
    }

    // Links a string site to a(int, long)
    private static Object bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The handle is found with a descriptor read from DescriptorSource and adapted with
            // asType, so the MutableCallSite's target type equals the requested type, which
            // Linkage.site then compares against input[2].
            return new MutableCallSite(lookup.findStatic(QueryCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorSource.text("", (byte) 0, 65), QueryCodec.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown with the site name and the requested
            // type in the message.
            throw new RuntimeException(MessageTextV.text("", (byte) 0, 65) + name + MessageDecoder.value("", (byte) 0, 68) + type.toString(), e);
        }
    }

    /**
     * Sets every index and key field, sizes both tables, prepares a cipher and fills
     * encryptedStrings. Java reduces shift counts mod 32, so each pair of shifts rotates its
     * constant; Integer.reverse works in a similar way, for example shiftR = reverse(0xA0000000)
     * moves bits 31 and 29 to bits 0 and 2, which gives 5.
     */
    private static void initStrings() {
        pairSize = Integer.reverse(1073741824);
        messageIndex = 0 >>> 189 | 0 << ~189 + 1;
        keyD = Long.reverse(159437499396753953L);
        keyE = Long.reverse(8502796096475496448L);
        startIndex = 0 >>> 106 | 0 << -106;
        shiftG = 268435456 >>> 156 | 268435456 << 100;
        keyH = Long.reverse(159437499396753953L);
        keyI = Long.reverse(8502796096475496448L);
        shiftJ = Integer.reverse(1073741824);
        keyK = Long.reverse(8374003219720538657L);
        // 49152 is 0xC000; the right shift by 206 mod 32 = 14 gives 3, and the left shift by 18
        // overflows to 0, so shiftL is 3.
        shiftL = 49152 >>> 206 | 49152 << -206;
        keyM = Long.reverse(159437499396753953L);
        keyN = Long.reverse(8502796096475496448L);
        flagMask = Integer.MIN_VALUE >>> 125 | Integer.MIN_VALUE << ~125 + 1;
        maskP = -1 >>> 82 | -1 << -82;
        keyQ = Long.reverse(8374003219720538657L);
        shiftR = Integer.reverse(-1610612736);
        keyS = Long.reverse(159437499396753953L);
        keyT = Long.reverse(8502796096475496448L);
        // 201326592 is 3 << 26; the right shift by 153 mod 32 = 25 leaves 6, and the left part
        // overflows, so shiftU is 6.
        shiftU = 201326592 >>> 153 | 201326592 << ~153 + 1;
        keyV = Long.reverse(8374003219720538657L);
        // 29360128 is 7 << 22; the right shift by 214 mod 32 = 22 leaves 7, so shiftW is 7.
        shiftW = 29360128 >>> 214 | 29360128 << ~214 + 1;
        keyX = Long.reverse(159437499396753953L);
        keyY = Long.reverse(8502796096475496448L);
        // Reversing 1 << 28 gives 1 << 3, so shiftZ is 8.
        shiftZ = Integer.reverse(268435456);
        keyAa = Long.reverse(8374003219720538657L);
        // Reversing 0x90000000 moves bits 31 and 28 to bits 0 and 3, so shiftAb is 9.
        shiftAb = Integer.reverse(-1879048192);
        keyAc = Long.reverse(159437499396753953L);
        keyAd = Long.reverse(8502796096475496448L);
        tableSize = 1280 >>> 71 | 1280 << -71;
        tableLength = Integer.reverse(1342177280);
        // Both tables are allocated with ten entries before any slot is written.
        decryptedStrings = new String[tableSize];
        encryptedStrings = new String[tableLength];

        try {
            desKey = -8912105956033795008L;

            // Folds desKey with a constant; the eight key bytes below are split out in the same
            // way as in a().
            long key = desKey ^ 0xa8a116afc5a8e29cL;
            String transformation = new String(new byte[]{},StandardCharsets.UTF_8);
            String keyAlgorithm = new String(new byte[]{}, StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(keyAlgorithm);

            DESKeySpec desKeySpec;
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            byte[] keyIV = new byte[8];
            desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(keyIV);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // Only the first table is loaded
            for (int i = 0; i < 1; i++) {

                switch (i) {
                    case 0:
                        // Case 0 writes all ten slots, each taken from a call with the arguments
                        // "", 57 and a per-call number.
                        encryptedStrings[0] = EncodedStrings.value("",(byte)(57), 68);
                        encryptedStrings[1] = MessageTextX.text("",(byte)(57), 65);
                        encryptedStrings[2] = StringDecoderD2.text("",(byte)(57),  65);
                        encryptedStrings[3] = MessageTextD.message("",(byte)(57), 67);
                        encryptedStrings[4] = MessageTextT.message("",(byte)(57), 67);
                        encryptedStrings[5] = ErrorMessageDecoder.detail("",(byte)(57),70);
                        encryptedStrings[6] = StringDecoderD.message("",(byte)(57),  67);
                        encryptedStrings[7] = StringDecoderD.value("",(byte)(57), 68);
                        encryptedStrings[8] = StringDecoderA.text("",(byte)(57), 65);
                        encryptedStrings[9] = MessageTextV.value("",(byte)(57),68);
                        break;

                    case 1:
                        encryptedStrings[0] = LiteralDecoderNine.message("",(byte)(57), 67);
                        encryptedStrings[1] = MessageTextX.message("",(byte)(57),  67);
                        encryptedStrings[2] = ErrorMessageDecoder.detail("",(byte)(57), 70);
                        encryptedStrings[3] = StringDecoderG.text("",(byte)(57), 65);
                        encryptedStrings[4] = StringDecoderG.label("",(byte)(57), 66);
                        encryptedStrings[5] = MessageDecoder.text("",(byte)(57), 65);
                        encryptedStrings[6] = CipherDecoder.value("",(byte)(57),  68);
                        encryptedStrings[7] = MessageTextT.label("", (byte)(57), 66);
                        encryptedStrings[8] = StringDecoderC.value("", (byte)(57), 68);
                        encryptedStrings[9] = ResourceTextDecoder.entry("", (byte)(57),69);
                        break;

                    case 2:
                        encryptedStrings[0] = MessageTextG.label("",(byte) (57), 66);
                        break;

                    case 4:
                        encryptedStrings[0] = ErrorDecoder2.message("",(byte)(57),67);
                        break;

                }
            }
        } catch (Throwable e) {
            // rethrow lets any Throwable, checked or not, leave the initializer unchanged; the JVM
            // then reports anything that is not an Error as ExceptionInInitializerError.
            throw rethrow(e);
        }
    }

    /**
     * The cast to the type variable E is erased, so t is thrown as it is without being declared;
     * the RuntimeException return type lets callers write throw rethrow(e), and the method never
     * returns normally.
     */
    private static <E extends Throwable> RuntimeException rethrow(Throwable t) throws E {
        throw (E) t;
    }

    /**
     * Returns the string for index through a call site that is linked on first use and kept in
     * Linkage cell 0. A link failure is cached too, so later calls rethrow the same LinkageError
     * instead of retrying. invokeExact needs the exact (int, long)String shape, so the argument
     * types and the String cast must match stringIntLongType.
     */
    private static String stringSite0(int index, long key) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            // Linkage.pass rethrows whatever the target throws, checked exceptions included,
            // without wrapping.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Finds a static method of QueryCodec with the bootstrapType signature (Lookup, String,
     * MethodType) returning Object, which is bootstrapSite's shape, and caches it in cell 1, which
     * all ten string sites share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(QueryCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are mapped to a matching LinkageError, so the cell holds
                // either a handle or a LinkageError.
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * The type every string site is linked with and checked against; it must agree with a(int,
     * long) after bootstrapSite's asType.
     */
    private static MethodType stringIntLongType() {
        Class<?>[] args = {int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Same pattern as stringSite0 with its own cell 2; encodeForm uses it for the separator
     * between pairs.
     */
    private static String stringSite1(int index, long key) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 3; supplies the message for a null key.
     */
    private static String stringSite2(int index, long key) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 4; supplies the text used in place of a null value.
     */
    private static String stringSite3(int index, long key) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 5; supplies the charset name for encoding values.
     */
    private static String stringSite4(int index, long key) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 6; supplies the text placed between each key and its value.
     */
    private static String stringSite5(int index, long key) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 7; supplies the charset name for encoding keys.
     */
    private static String stringSite6(int index, long key) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 8; supplies the registry key written by gzipCompress.
     */
    private static String stringSite7(int index, long key) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 9; supplies the registry value written by gzipCompress.
     */
    private static String stringSite8(int index, long key) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 10, the last of the 11 cells; supplies the message for a failed compression.
     */
    private static String stringSite9(int index, long key) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * One cached link result: either a value (a call site or a method handle) or the LinkageError
     * raised while producing it. cells has 11 slots: slot 1 for the bootstrap handle, and slot 0
     * and slots 2 to 10 for the ten string sites.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only while the cell is empty, so when threads race the first result
         * wins, and every caller returns the stored result rather than necessarily its own.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows a cached error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * input is (lookup, name, type); the bootstrap must return a CallSite whose target type
         * equals type. Errors pass through unchanged, and anything else, including the
         * ClassCastException and WrongMethodTypeException raised here, comes out as
         * BootstrapMethodError, a LinkageError that the stringSiteN catch blocks cache.
         */
        static Object site(MethodHandle bootstrap, Object... input) {
            try {
                Object result = bootstrap.invokeWithArguments(input);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(input[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first, invokes it, and
         * passes the result through identity for input[2] as a Class, which casts it to that
         * class; failures are wrapped as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... input) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) input[2]).invoke(bootstrap.invokeWithArguments(input));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type picks the error:
         * IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError, with the original cause (or the exception itself)
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(reflective.getMessage());
            }
            mapped.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return mapped;
        }

        /**
         * Same erased-cast rethrow as rethrow: checked throwables escape without being declared,
         * and the return type lets call sites write throw pass(t).
         */
        static <E extends Throwable> RuntimeException pass(Throwable throwable) throws E {
            throw (E) throwable;
        }
    }
}
