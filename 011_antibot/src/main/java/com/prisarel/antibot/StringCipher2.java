/*
 * Offers Base64 encoding and decoding of byte arrays and UTF-8 strings, and builds the messages of
 * its own exceptions from encrypted text stored in the class. The static initializer sets the slot
 * indices and seeds, sizes both string arrays to four and calls init, which stores Base64
 * ciphertexts in encryptedStrings. When a message is needed, one of four helper methods links a
 * MutableCallSite through the bootstrap method c on first use and invokes its target a(int, long).
 * That target derives a DES key from the seed, decrypts the slot and caches the plain text in
 * decodedStrings. Each linked handle, call site or linkage failure is cached once per slot in
 * CallSiteLinkage.cells.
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

public final class StringCipher2 {

    // message indices and key seeds handed to a(int, long)
    private static int encodeNullIndex;
    private static long encodeNullKey;
    private static int encodeStringNullIndex;
    private static long encodeStringNullKey;
    private static int decodeErrorIndex;
    private static long decodeErrorKey;
    private static int indexMask;
    private static long decodeStringNullKey;
    /**
     * Integer.reverse(0) is 0, so the decodeString message uses index 0; decodeString also masks
     * it with indexMask before use.
     */
    private static int decodeStringNullIndex = Integer.reverse(0);
    /**
     * Cache of decrypted texts filled lazily by a(int, long); a null slot means that index has not
     * been decrypted yet.
     */
    private static String[] decodedStrings;
    private static int decodedStringsLength;
    /**
     * Base64 ciphertexts written by init; a(int, long) reads the slot with the same index it fills
     * in decodedStrings.
     */
    private static String[] encryptedStrings;
    private static int encryptedStringsLength;

    /**
     * Set and used only inside init; a(int, long) takes its seed from its caller instead.
     */
    private static long keySeed;

    static {
        // Both shift distances are taken mod 32: 185 gives 25 and -185 gives 7, so this rotates -1
        // and yields -1, an all-ones mask that leaves any index unchanged.
        indexMask = -1 >>> 185 | -1 << ~185 + 1;
        // All four seeds come from the same reversed constant, so every message slot is decrypted
        // with the same key and the slots differ only by index.
        decodeStringNullKey = Long.reverse(-7928382880411786782L);
        // Integer.reverse moves the sign bit to bit 0, giving index 1 for the decode-failure
        // message.
        decodeErrorIndex = Integer.reverse(Integer.MIN_VALUE);
        decodeErrorKey = Long.reverse(-7928382880411786782L);
        // Rotating 4096 (bit 12) right by 235 mod 32 = 11 gives 2, and the left shift by 21 pushes
        // the bit out of the int, so the index is 2.
        encodeStringNullIndex = 4096 >>> 235 | 4096 << ~235 + 1;
        encodeStringNullKey = Long.reverse(-7928382880411786782L);
        // Reversing 0xC0000000 gives 3, the index of the null-array message.
        encodeNullIndex = Integer.reverse(-1073741824);
        encodeNullKey = Long.reverse(-7928382880411786782L);
        // Bit 29 reversed lands on bit 2, so both arrays get length 4, matching indices 0 to 3.
        decodedStringsLength = Integer.reverse(536870912);
        encryptedStringsLength = Integer.reverse(536870912);
        decodedStrings = new String[decodedStringsLength];
        encryptedStrings = new String[encryptedStringsLength];
        // init must run after the arrays exist because it writes into encryptedStrings; a failure
        // there escapes the static initializer, and the class cannot be initialized.
        init();
    }

    public static String encodeBase64(final byte[] data) {
        if (data == null) {
            // The message is decrypted from slot 3 through encodeNullMessage.
            throw new IllegalArgumentException(encodeNullMessage(encodeNullIndex, encodeNullKey));
        }
        // This constructor uses the platform default charset; the Base64 output holds only ASCII
        // characters.
        return new String(Base64.getEncoder().encode(data));
    }

    public static String encodeString(final String data) {
        if (data == null) {
            throw new IllegalArgumentException(encodeStringNullMessage(encodeStringNullIndex, encodeStringNullKey));
        }
        // Encodes the UTF-8 bytes, so decodeString returns the same text.
        return encodeBase64(data.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decodeBase64(final byte[] data) {
        try {
            // Any exception from the decoder, such as IllegalArgumentException for characters
            // outside the Base64 alphabet or NullPointerException for a null array, is wrapped
            // with the slot 1 message and kept as the cause.
            return Base64.getDecoder().decode(data);
        } catch (final Exception e) {
            throw new RuntimeException(decodeErrorMessage(decodeErrorIndex, decodeErrorKey), e);
        }
    }

    public static String decodeString(final String data) {
        // Unlike decodeBase64, a null string is reported as IllegalArgumentException before any
        // decoding.
        if (data == null) {
            throw new IllegalArgumentException(
                    decodeStringNullMessage(decodeStringNullIndex & indexMask, decodeStringNullKey));
        }
        // The text is turned into UTF-8 bytes, Base64-decoded and read back as UTF-8; decoded
        // bytes that are not valid UTF-8 become replacement characters rather than an error.
        return new String(decodeBase64(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    // each call site links lazily to a(int, long) through the bootstrap method c
    private static String encodeNullMessage(final int idx, final long seed) {
        // Slot 0 of cells holds this method's call site; slot 1 holds the bootstrap handle and
        // slots 2 to 4 the other message methods.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        // keep stores only the first result, so concurrent first calls all end up with the same
        // call site.
        if (linkage == null) {
            try {
                // site invokes the bootstrap with the lookup, a name and the (int, long)String
                // type, and rejects a target whose type differs.
                linkage = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapMethod(), MethodHandles.lookup(), "\u3e80",
                                decryptStringType()),
                        null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // without linking again.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the String cast and the exact int and long argument types to match
            // the handle type, or it throws WrongMethodTypeException.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(idx, seed);
        } catch (Throwable throwable) {
            // pass rethrows the throwable unchanged, including the checked exceptions declared by
            // a(int, long).
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Resolves c once with findStatic and caches the handle in slot 1; a reflective failure is
     * turned by failure into the matching LinkageError and cached.
     */
    private static MethodHandle bootstrapMethod() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(StringCipher2.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        // get rethrows a cached error, so every message method fails the same way if c cannot be
        // resolved.
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the signature of c: lookup, name and type in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type every linked call site must have; site compares each target type against it.
     */
    private static MethodType decryptStringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking steps as encodeNullMessage, cached in slot 2.
     */
    private static String encodeStringNullMessage(final int idx, final long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrapMethod(), MethodHandles.lookup(), "\u3e80",
                                decryptStringType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(idx, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same linking steps as encodeNullMessage, cached in slot 3.
     */
    private static String decodeErrorMessage(final int idx, final long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3,
                        CallSiteLinkage.site(bootstrapMethod(), MethodHandles.lookup(), "\u3e80",
                                decryptStringType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(idx, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same linking steps as encodeNullMessage, cached in slot 4.
     */
    private static String decodeStringNullMessage(final int idx, final long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4,
                        CallSiteLinkage.site(bootstrapMethod(), MethodHandles.lookup(), "\u3e80",
                                decryptStringType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(idx, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // bootstrap method, looked up by its name "c"
    private static Object c(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            // The target type is parsed from the descriptor returned by TextUnmasker.decode, using
            // this class's loader to resolve any class names in it.
            final MethodType actualType = MethodType.fromMethodDescriptorString(TextUnmasker.decode(
                    "\u04f2\u0514\u0516\u04f6\u051a\u0539\u0531\u0547\u0533\u0502\u0540\u0536\u0544\u053e\u0507\u052c\u054e\u054d\u0545\u054b\u0545\u051a",
                    (byte) 14, 70), StringCipher2.class.getClassLoader());
            // findStatic resolves the target with the parsed type and asType adapts it to the
            // requested type; a MutableCallSite wraps it so site can read it through getTarget.
            return new MutableCallSite(lookup
                    .findStatic(StringCipher2.class, new String(new byte[]{
                            97
                    }, StandardCharsets.UTF_8), actualType)
                    .asType(type));
        } catch (Exception e) {
            // Any failure, such as a missing method or a bad descriptor, becomes a
            // RuntimeException whose message appends the requested name and type to decoded text,
            // with the original as cause.
            throw new RuntimeException(StringUnmasker.decode(
                    "\u0442\u044f\u044e\u0411\u0451\u044d\u0448\u0451\u045c\u044b\u0418\u044b\u0459\u0460\u0456\u0450\u045e\u0464\u0420\u07b6\u079c\u07bb\u07ae\u07a8\u07b6\u0798\u07bc\u07a3\u07bd\u07bb\u0437",
                    (byte) 14, 67) + name + CharRestorer.decode("\u0419", (byte) 14, 68) + type.toString(), e);
        }
    }

    // looked up by its name "a" from the bootstrap method c
    private static String a(final int idx, final long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key comes from the seed argument mixed with two constants, not from keySeed, so
        // callers passing the same seed get the same key.
        final long key = seed ^ 0x51L ^ 0x8cb1db5005399adL;

        // Decrypts only on the first request for an index; later calls return the cached text.
        if (decodedStrings[idx] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                // A new Cipher and SecretKeyFactory are created for each first-time decryption,
                // with algorithm names built from byte values at run time.
                cipher = Cipher.getInstance(
                        new String(new byte[]{(byte) (26 + 42), (byte) (40 + 29),
                                (byte) (34 + 49), (byte) (34 + 13),
                                67, (byte) (21 + 45),
                                (byte) (35 + 32), (byte) (35 + 12), (byte) (45 + 35),
                                (byte) (23 + 52), (byte) (64 + 3),
                                (byte) (30 + 53), (byte) (11 + 42),
                                (byte) (9 + 71), (byte) (94 + 3),
                                (byte) (78 + 22), (byte) (67 + 33), 105,
                                (byte) (9 + 101), (byte) (60 + 43)},
                                StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(
                        new byte[]{(byte) (49 + 19), 69,
                                (byte) (30 + 53)},
                        StandardCharsets.UTF_8));
            } catch (final Exception e) {
                // Failure to obtain either algorithm becomes a RuntimeException with a decoded
                // message and no cause.
                throw new RuntimeException(CharShifter.decode(
                        "\u0496\u04a3\u04a2\u0465\u04a5\u04a1\u049c\u04a5\u04b0\u049f\u046c\u049f\u04ad\u04b4\u04aa\u04a4\u04b2\u04b8\u0474\u080a\u07f0\u080f\u0802\u07fc\u080a\u07ec\u0810\u07f7\u0811\u080f",
                        (byte) 42, 67));
            }

            // Writes the key big-endian, so byte i holds bits 63 - 8i down to 56 - 8i; for example
            // 0x0102030405060708 gives the bytes 1, 2, 3, 4, 5, 6, 7, 8.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by 8i drops the higher bytes and the unsigned shift by 56 keeps
                // the next one, so no masking is needed.
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            // DESKeySpec needs at least eight bytes, which this array always has.
            final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);

            // Decryption uses a fixed eight-byte IV, so each ciphertext must have been produced
            // with the same key and IV.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(desKeySpec),
                    new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8; BadPaddingException
            // and IllegalBlockSizeException are declared and reach the message method's caller
            // through pass.
            decodedStrings[idx] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[idx];
    }

    /**
     * Builds a decryption cipher from keySeed the way a(int, long) does, then fills
     * encryptedStrings.
     */
    private static void init() {
        try {
            keySeed = 5153845905150779352L;
            // Only one constant is mixed in here, while a(int, long) also XORs 0x51, so this key
            // differs from the one a(int, long) derives from the same seed.
            final long key = keySeed ^ 0x8cb1db5005399adL;
            final Cipher cipher = Cipher.getInstance(
                    new String(
                            new byte[]{(byte) (52 + 16), (byte) (28 + 41),
                                    (byte) (34 + 49), (byte) (44 + 3),
                                    (byte) (53 + 14), (byte) (40 + 26), (byte) (31 + 36),
                                    (byte) (7 + 40), (byte) (42 + 38),
                                    (byte) (59 + 16), (byte) (8 + 59),
                                    (byte) (14 + 69), (byte) (15 + 38),
                                    (byte) (15 + 65), 97, 100, (byte) (50 + 50),
                                    (byte) (74 + 31), (byte) (36 + 74),
                                    (byte) (88 + 15)},
                            StandardCharsets.UTF_8));
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory
                    .getInstance(new String(new byte[]{(byte) (37 + 31), (byte) (4 + 65), 83},
                            StandardCharsets.UTF_8));

            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(desKeySpec),
                    new IvParameterSpec(new byte[8]));
            // Only iterations with i below rounds run, and each iteration's case writes its slots.
            final int rounds = 1;
            for (int i = 0; i < rounds; i++) {
                switch (i) {
                    case 0:
                        // Slots 0 to 3 receive the ciphertexts for the indices the four message
                        // methods pass to a(int, long).
                        encryptedStrings[0] = StringRevealer.decode(
                                "\u0520\u0521\u0534\u050b\u0538\u0515\u0554\u054b\u051e\u0552\u052a\u0535\u054c\u0533\u051d\u0538\u055f\u0551\u0558\u0554\u0544\u0529\u0527\u0540\u053a\u053d\u0551\u054d\u054a\u0553\u0533\u0568",
                                (byte) 33, 69);
                        encryptedStrings[1] = TextRestorer.decode(
                                "\u0107\u00f7\u012c\u010f\u010e\u00f7\u0140\u00fa\u010f\u0135\u010c\u00fb\u011d\u013d\u0133\u0136\u013b\u0135\u0123\u012b\u0127\u012d\u012d\u013c\u0104\u010e\u0113\u0125\u010f\u0121\u012b\u0144\u0138\u0125\u013c\u012a\u012c\u0127\u015b\u0142\u0142\u0134\u0140\u0129",
                                (byte) 33, 65);
                        encryptedStrings[2] = LiteralDecoder.decode(
                                "\u045b\u045c\u046f\u0446\u0473\u0450\u048f\u0486\u0459\u048d\u0465\u0470\u0487\u046e\u0458\u0473\u049a\u048c\u0493\u048f\u047f\u0464\u0462\u047b\u0475\u0478\u048c\u0488\u0485\u048e\u046e\u04a3",
                                (byte) 33, 67);
                        encryptedStrings[3] = LiteralRestorer.decode(
                                "\u0535\u0543\u052e\u0535\u0518\u054f\u054f\u052f\u055a\u0556\u0552\u0540\u0521\u051a\u051c\u0534\u0566\u051f\u055b\u055b\u0566\u053d\u0527\u053b\u0526\u0550\u0551\u0568\u0531\u055f\u054d\u056d",
                                (byte) 33, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringUnmasker.reveal(
                                "\u0520\u0521\u0534\u050b\u0538\u0515\u0554\u054b\u051e\u0552\u052a\u0535\u054c\u0533\u051d\u0538\u055f\u0551\u0558\u0554\u0544\u0569\u0546\u056a\u052d\u0567\u052b\u056e\u0541\u053b\u0564\u056a\u056f\u0550\u0530\u0545\u0552\u0539\u054e\u057e\u054a\u056c\u057a\u0545",
                                (byte) 33, 70);
                        encryptedStrings[1] = SymbolDecoder.decode(
                                "\u045e\u044e\u0483\u0466\u0465\u044e\u0497\u0451\u0466\u048c\u0463\u0452\u0474\u0494\u048a\u048d\u0492\u048c\u047a\u0482\u047e\u0484\u0484\u0493\u045b\u0465\u046a\u047c\u0466\u0478\u0482\u049b\u0490\u048d\u0489\u04a5\u048a\u0491\u04a8\u04b8\u04ab\u04b2\u0483\u0480",
                                (byte) 33, 67);
                        encryptedStrings[2] = CharUnshifter.decode(
                                "\u045b\u045c\u046f\u0446\u0473\u0450\u048f\u0486\u0459\u048d\u0465\u0470\u0487\u046e\u0458\u0473\u049a\u048c\u0493\u048f\u047f\u0463\u048f\u0489\u0467\u049b\u0468\u047c\u0489\u0465\u0477\u046a\u04aa\u047e\u0465\u0491\u04ab\u04a9\u0477\u04b7\u0478\u048e\u04a5\u0480",
                                (byte) 33, 68);
                        encryptedStrings[3] = TextDecoder.decode(
                                "\u0470\u047e\u0469\u0470\u0453\u048a\u048a\u046a\u0495\u0491\u048d\u047b\u045c\u0455\u0457\u046f\u04a1\u045a\u0496\u0496\u04a1\u0470\u0475\u0478\u0481\u0469\u0467\u04a2\u04a4\u0482\u0466\u04af\u0468\u04b0\u04ae\u04b0\u048d\u04a7\u046d\u0480\u04ad\u0494\u0476\u0480",
                                (byte) 33, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDemangler.decode(
                                "\u0123\u0114\u011b\u00fd\u0134\u010c\u0118\u0111\u00fc\u010e\u0137\u0135\u0147\u0135\u0128\u0116\u0104\u0108\u0135\u014b\u0138\u0150\u0149\u010b\u0126\u0121\u0110\u014f\u0131\u0125\u0145\u0128",
                                (byte) 33, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = SymbolRestorer.decode(
                                "\u00f5\u0124\u0124\u0118\u012f\u011c\u00f9\u0120\u012e\u011d\u0110\u0109",
                                (byte) 33, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (final Throwable throwable) {
            // rethrow throws the original throwable unchanged; the JVM wraps anything that is not
            // an Error in ExceptionInInitializerError when it leaves the static initializer.
            throw rethrow(throwable);
        }
    }

    /**
     * The cast to T is erased, so the throwable is thrown as is while callers need not declare it;
     * the RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Holds either a linked value or the LinkageError that linking raised, one per slot of cells.
     */
    private static final class CallSiteLinkage {
        /**
         * Five slots: 0 and 2 to 4 for the message call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<StringCipher2.CallSiteLinkage> cells = new AtomicReferenceArray<StringCipher2.CallSiteLinkage>(
                5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static StringCipher2.CallSiteLinkage keep(int index, Object value, LinkageError error) {
            StringCipher2.CallSiteLinkage linkage = new StringCipher2.CallSiteLinkage(value, error);
            // compareAndSet stores only into an empty slot; if another thread stored first, its
            // entry is returned instead of the new one.
            cells.compareAndSet(index, null, linkage);
            return cells.get(index);
        }

        /**
         * A cached error is thrown again on every call, so a failed link keeps failing the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * args are the lookup, name and type in that order, so args[2] is the expected target
         * type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                // Errors pass through unchanged; other throwables become BootstrapMethodError,
                // itself a LinkageError, so the callers' catch blocks cache them too.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first, runs it,
         * and passes its result through an identity handle of the class in args[2], which casts it
         * to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if ((bootstrap.type().parameterCount() < 2)
                        || !(bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError: a LinkageError cause is returned
         * directly, IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * their Error counterparts, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }

            LinkageError failure = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                failure = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(reflective.getMessage());
            }
            // The cause is the reflective exception's own cause when present, otherwise the
            // exception itself.
            failure.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return failure;
        }

        /**
         * Same erased-cast rethrow as rethrow, letting the Throwable from invokeExact escape the
         * message methods unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
