/*
 * Holds two strings and renders them between three constant text pieces. The plain text of those
 * pieces is kept only as encrypted Base64 and is decrypted on first use. The class initializer
 * sizes the cache and ciphertext tables and fills the ciphertext table through initStrings. Each
 * siteText method links its call site once by invoking bootstrap c through CallSiteLink, keeps the
 * result in a shared six-slot array, and invokes the site target with an index and a long. Method
 * a then derives a DES key from the long, decrypts the table entry at that index and keeps the
 * plain text in cache.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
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

import lombok.Getter;

public class EncryptedText {

    /**
     * create fills this with its input text after the replacement, not with its argument named
     * suffix; toString emits it after the first constant piece.
     */
    private final @Getter String suffix;

    /**
     * create fills this with its suffix argument; toString emits it after the second constant
     * piece.
     */
    private @Getter final String prefix;

    /**
     * Combined with textMaskA in toString to give the table index of the first piece; the value is
     * worked in the static initializer.
     */
    private static int textOffsetA;

    private static int textOffsetB;

    private static int textOffsetC;

    /**
     * The three seeds are set to the same value; a XORs the long it receives with fixed constants
     * before turning it into key bytes.
     */
    private static long textSeedA;

    private static long textSeedB;

    private static long textSeedC;

    private static int textMaskA;

    private static int textMaskB;

    private static int textMaskC;

    private static int encryptedSize;

    private static String[] encrypted;

    /**
     * Set in initStrings and XORed there into the bytes of a DES key.
     */
    private static long desKeyBits;

    /**
     * Both table sizes are computed in the static initializer; a indexes cache and encrypted with
     * the same index.
     */
    private static int cacheSize;

    private static String[] cache;

    public EncryptedText(String suffix, String prefix) {
        this.suffix = suffix;
        this.prefix = prefix;
    }

    /**
     * Decrypts the string constant at the given index and caches it.
     * <p>
     * Looked up by the name {@code a} from the bootstrap method.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 112L ^ 0x40a8cae58fa12dc7L;
        // Decryption runs only while the slot is empty; later calls return the cached string
        // without touching the cipher.
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // The cipher and key factory algorithm names come from byte arrays; failing to get
                // either is rethrown unchecked with a message built by ChatMessageTable.
                cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83,
                        53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(
                        ChatMessageTable.decrypt("\u0168\u0175\u0174\u0137\u0177\u0173\u016e\u0177\u0182\u0171\u013e\u0171\u017f\u0186\u017c\u0176\u0184\u018a\u0146\u04db\u04c2\u04de\u04cd\u04df\u04e2\u04e1\u04e7\u04c8",
                                (byte) 67, 66));
            }
            // Splits the long into eight bytes, most significant first: byte i is key shifted left
            // by 8*i and then right by 56, so for i = 1 the second-highest byte lands in the low
            // eight bits.
            byte[] array = new byte[8];
            array[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                array[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes the first eight bytes of array as
            // the key, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded before decryption, and the plain bytes are read as
            // UTF-8.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    /**
     * Bootstrap method for the string call sites; looked up by the name {@code c}.
     * <p>
     * <b>Caution:</b> Do not call this method manually.
     */
    private static Object c(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            // Resolves a static method of this class by a one-character name and a descriptor
            // decoded at run time, then adapts it to the site's type with asType. It wraps the
            // result in a MutableCallSite so that CallSiteLink.site can check its target type.
            return new MutableCallSite(lookup.findStatic(EncryptedText.class, new String(new byte[] { 97 },
                    StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder17.unmask("\u0552\u0574\u0576\u0556\u057a\u0599\u0591\u05a7\u0593\u0562\u05a0\u0596\u05a4\u059e\u0567\u058c\u05ae\u05ad\u05a5\u05ab\u05a5\u057a", (byte) 110, 69),
                            EncryptedText.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message adds the
            // site name and type, with the original exception as cause; the name is used nowhere
            // else.
            throw new RuntimeException(CipherStringsTheta.unscramble("\u0562\u056f\u056e\u0531\u0571\u056d\u0568\u0571\u057c\u056b\u0538\u056b\u0579\u0580\u0576\u0570\u057e\u0584\u0540\u08d5\u08bc\u08d8\u08c7\u08d9\u08dc\u08db\u08e1\u08c2\u0555", (byte) 110, 68) + name 
                    + ChatMessageTable.unscramble("\u0539", (byte) 110, 68) + type.toString(), ex);
        }
    }
    static {
        {
            // Each x >>> n | x << -n expression rotates right by n mod 32. For example,
            // Integer.MIN_VALUE rotated right by 126 mod 32 = 30 gives 2, and the mask is -1, so
            // toString reads slot 2 first.
            textOffsetA = Integer.MIN_VALUE >>> 126 | Integer.MIN_VALUE << -126;
            textMaskA = (-1 >>> 132 | -1 << -132) & ~0;
            textSeedA = Long.reverse(8792707136395276651L);
            // 393216 (0x60000) rotated right by 113 mod 32 = 17 gives 3, and 1024 rotated right by
            // 8 gives 4, so the three pieces use slots 2, 3 and 4.
            textOffsetB = 393216 >>> 113 | 393216 << ~113 + 1;
            // -1 rotated by any distance stays -1, and Integer.reverse(-1) is also -1, so every
            // mask leaves its offset unchanged.
            textMaskB = -1 >>> 210 | -1 << ~210 + 1;
            textSeedB = Long.reverse(8792707136395276651L);
            textOffsetC = 1024 >>> 8 | 1024 << ~8 + 1;
            textMaskC = Integer.reverse(-1);
            textSeedC = Long.reverse(8792707136395276651L);
        }
        {
            // Integer.reverse of 0xA0000000 is 5, and 327680 (0x50000) rotated right by 16 is 5,
            // so both tables hold indexes 0 to 4; a larger index would throw
            // ArrayIndexOutOfBoundsException in a.
            cacheSize = Integer.reverse(-1610612736);
            encryptedSize = (327680 >>> 176 | 327680 << ~176 + 1) & ~0;
            // Both arrays must exist before initStrings writes into encrypted, so they are created
            // first.
            cache = new String[cacheSize];
            encrypted = new String[encryptedSize];
            initStrings();
        }
    }

    /**
     * Prepares the cipher and fills the table of encoded string constants.
     */
    private static void initStrings() {
        try {
            desKeyBits = -2986019179638841298L;
            long key = desKeyBits ^ 0x40a8cae58fa12dc7L;

            final Cipher cipher = Cipher.getInstance(new String(new byte[]{
                    68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103
            }, StandardCharsets.UTF_8));
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
                    68, 69, 83
            }, StandardCharsets.UTF_8));

            // The key bytes are built the same way as in a.
            byte[] bits = new byte[Long.BYTES];
            bits[0] = (byte) (key >>> 56);
            for (int i = 1; i < Long.BYTES; i++) {
                bits[i] = (byte) (key << i * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(bits);
            SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            int i = 1;
            for (int j = 0; j < i; j++) {
                switch (j) {
                    case 0: {
                        // Each entry is decoded from an inline string by a helper class and stored
                        // as the Base64 text that a later decrypts. Slots 2 to 4 serve toString,
                        // and slots 0 and 1 serve create.
                        encrypted[0] = StringDecryptorD.decode("\u014c\u0150\u0130\u0144\u0111\u014e\u0152\u0145\u011e\u0152\u014a\u011d", (byte) 43, 65);
                        encrypted[1] = ChatMessageTable.decode("\u011c\u013c\u011b\u0142\u012b\u0109\u012e\u0151\u0142\u0142\u0120\u011d", (byte) 43, 65);
                        encrypted[2] = StringDecoderJ.decrypt("\u0146\u0123\u0143\u0150\u0122\u0144\u010b\u0122\u0125\u013f\u0155\u013a\u0145\u0151\u012b\u0147\u0127\u012a\u0116\u0151\u014f\u015d\u0163\u0122\u013e\u0119\u0161\u0154\u0129\u0144\u0141\u0145", (byte) 43, 66);
                        encrypted[3] = StringDecoder11.deobfuscate("\u0548\u0517\u0554\u0523\u0553\u0538\u055b\u053f\u0545\u0528\u0529\u0521\u0541\u0565\u0541\u0559\u0566\u055c\u053b\u0530\u0575\u0576\u054b\u0575\u056d\u0546\u0546\u0544\u0533\u054d\u054e\u0572", (byte) 43, 70);
                        encrypted[4] = StringDecoder16.deobfuscate("\u051e\u0532\u052e\u0537\u0533\u0542\u051d\u0555\u0553\u0521\u0536\u052f", (byte) 43, 70);
                        break;
                    }
                    case 1: {
                        encrypted[0] = TextDecoderC.deobfuscate("\u055c\u0520\u051d\u0523\u051c\u053b\u0565\u0561\u051e\u051b\u0536\u052f", (byte) 43, 70);
                        encrypted[1] = StringDecoder16.deobfuscate("\u0539\u053b\u054f\u0515\u0550\u0539\u0524\u055d\u0521\u0525\u053a\u052f", (byte) 43, 70);
                        encrypted[2] = StringDecryptorD.decode("\u0146\u0123\u0143\u0150\u0122\u0144\u010b\u0122\u0125\u013f\u0155\u013a\u0145\u0151\u012b\u0147\u0127\u012a\u0116\u0151\u014f\u0156\u0158\u013f\u0151\u013a\u0127\u0152\u0157\u011d\u015e\u0143", (byte) 43, 65);
                        encrypted[3] = StringDecoder8.decode("\u0136\u0105\u0142\u0111\u0141\u0126\u0149\u012d\u0133\u0116\u0117\u010f\u012f\u0153\u012f\u0147\u0154\u014a\u0129\u011e\u0163\u0123\u0131\u0157\u0141\u011f\u0160\u0133\u014a\u013d\u0123\u013e", (byte) 43, 65);
                        encrypted[4] = StringDecoder17.deobfuscate("\u0560\u054c\u0540\u054c\u0565\u0540\u0554\u0546\u0536\u0534\u0536\u052f", (byte) 43, 70);
                        break;
                    }
                    case 2: {
                        encrypted[0] = StringDecryptorD.decrypt("\u012f\u013c\u0120\u0142\u0112\u0113\u0151\u0127\u014b\u0138\u0125\u012d\u0138\u0156\u0152\u011c\u0115\u0155\u0117\u0161\u011f\u0151\u0128\u0129", (byte) 43, 66);
                        break;
                    }
                    case 4: {
                        encrypted[0] = StringDecoderH.decipher("\u0483\u049e\u0471\u0485\u04b3\u04a8\u04a9\u048e\u04b1\u04b3\u0494\u0488\u0493\u04b2\u049c\u04b2\u0495\u04b2\u04be\u04a3\u04b1\u04b2\u0489\u048a", (byte) 43, 67);
                        break;
                    }
                    default:
                        break;
                }

            }
        } catch (Throwable $ex) {
            // Rethrows any failure, checked or not, without wrapping; raised from the static
            // initializer, it surfaces as ExceptionInInitializerError.
            throw sneakyThrow($ex);
        }
    }

    @Override
    public String toString() {
        // Concatenates the piece at slot 2, the suffix field, the piece at slot 3, the prefix
        // field and the piece at slot 4, in that order.
        return siteText0(textOffsetA & textMaskA, textSeedA) + getSuffix() + siteText1(textOffsetB & textMaskB, textSeedB) + getPrefix() + siteText2(textOffsetC & textMaskC, textSeedC);
    }

    /**
     * The rotation of 0 stays 0, so create reads slot 0 for the text it searches for.
     */
    private static int seedInt = (0 >>> 233 | 0 << -233) & ~0;

    /**
     * Each long passed for a create piece is the XOR of two of these fields.
     */
    private static long seedLong = Long.reverse(8360361572167709035L);

    private static long replaceKeyA = Long.reverse(1008806316530991104L);

    private static long replaceKeyB = Long.reverse(8360361572167709035L);

    private static long replaceKeyC = Long.reverse(1008806316530991104L);

    private static int replaceIndex;

    static {
        // Integer.reverse moves the sign bit to bit 0, giving 1, so the replacement text comes
        // from slot 1.
        replaceIndex = Integer.reverse(Integer.MIN_VALUE);
    }

    /**
     * Returns a new {@link EncryptedText}.
     *
     * @param suffix the suffix
     * @param text   text
     * @return a new {@link EncryptedText}
     */
    public static EncryptedText create(String suffix, String text) {
        // Replaces every occurrence of the slot-0 piece in text with the slot-1 piece, then passes
        // that result as the constructor's suffix and the suffix argument as its prefix; a null
        // text throws NullPointerException.
        return new EncryptedText(text.replace(siteText3(seedInt, seedLong ^ replaceKeyA), siteText4(replaceIndex, replaceKeyB ^ replaceKeyC)), suffix);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links the call site in cell 0 on first use, then invokes its target. invokeExact needs the
     * (int, long) arguments and the String cast to match siteType exactly. A LinkageError from
     * linking is cached, so every later call rethrows that same error.
     */
    private static String siteText0(final int o, final long slotHash) {
        CallSiteLink result = CallSiteLink.cells.get(0);
        if (result == null) {
            try {
                result = CallSiteLink.keep(0, CallSiteLink.site(handleBootstrap(), MethodHandles.lookup(), new String(new char[] { '\u3E80' }), siteType()), null);
            } catch (final LinkageError linkageError) {
                result = CallSiteLink.keep(0, null, linkageError);
            }
        }
        try {
            // Any throwable from the target, including checked exceptions from a, is rethrown
            // unchanged through pass.
            return (String) ((CallSite) result.get()).getTarget().invokeExact(o, slotHash);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Keeps the handle of bootstrap c in cell 1, shared by all five sites; failure converts a
     * reflective lookup failure into a LinkageError, which is cached just like a handle.
     */
    private static MethodHandle handleBootstrap() {
        CallSiteLink result = CallSiteLink.cells.get(1);
        if (result == null) {
            try {
                result = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(EncryptedText.class, new String(new char[] { 'c' }), bootstrapType()), null);
            } catch (final java.lang.ReflectiveOperationException reflectiveOperationException) {
                result = CallSiteLink.keep(1, null, CallSiteLink.failure(reflectiveOperationException));
            } catch (final LinkageError linkageError) {
                result = CallSiteLink.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) result.get();
    }

    /**
     * Matches c's parameters (Lookup, String, MethodType) and its Object return, as findStatic
     * requires an exact type.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] o = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, o);
    }

    /**
     * This (int, long) to String type is passed to the bootstrap and is also the type that site
     * checks the returned target against.
     */
    private static MethodType siteType() {
        final Class<?>[] o = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, o);
    }

    /**
     * Works like siteText0, using cell 2 and a different site name.
     */
    private static String siteText1(final int o, final long slotHash) {
        CallSiteLink result = CallSiteLink.cells.get(2);
        if (result == null) {
            try {
                result = CallSiteLink.keep(2, CallSiteLink.site(handleBootstrap(), MethodHandles.lookup(), new String(new char[] { '\u3E83' }), siteType()), null);
            } catch (final LinkageError linkageError) {
                result = CallSiteLink.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) result.get()).getTarget().invokeExact(o, slotHash);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Works like siteText0, using cell 3.
     */
    private static String siteText2(final int o, final long slotHash) {
        CallSiteLink result = CallSiteLink.cells.get(3);
        if (result == null) {
            try {
                result = CallSiteLink.keep(3, CallSiteLink.site(handleBootstrap(), MethodHandles.lookup(), new String(new char[] { '\u3E86' }), siteType()), null);
            } catch (final LinkageError linkageError) {
                result = CallSiteLink.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) result.get()).getTarget().invokeExact(o, slotHash);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Works like siteText0, using cell 4; create uses it for the text it searches for.
     */
    private static String siteText3(final int o, final long slotHash) {
        CallSiteLink result = CallSiteLink.cells.get(4);
        if (result == null) {
            try {
                result = CallSiteLink.keep(4, CallSiteLink.site(handleBootstrap(), MethodHandles.lookup(), new String(new char[] { '\u3E80' }), siteType()), null);
            } catch (final LinkageError linkageError) {
                result = CallSiteLink.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) result.get()).getTarget().invokeExact(o, slotHash);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Works like siteText0, using cell 5; create uses it for the replacement text.
     */
    private static String siteText4(final int o, final long slotHash) {
        CallSiteLink result = CallSiteLink.cells.get(5);
        if (result == null) {
            try {
                result = CallSiteLink.keep(5, CallSiteLink.site(handleBootstrap(), MethodHandles.lookup(), new String(new char[] { '\u3E83' }), siteType()), null);
            } catch (final LinkageError linkageError) {
                result = CallSiteLink.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) result.get()).getTarget().invokeExact(o, slotHash);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Each instance holds either a linked value or the LinkageError from linking it. Cells 0 and 2
     * to 5 hold call sites, and cell 1 holds the bootstrap handle.
     */
    private static final class CallSiteLink {
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<CallSiteLink>(6);

        final Object value;

        final LinkageError error;

        CallSiteLink(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only while the cell is still empty, so when two threads link at
         * once the first stored result wins and both get it back.
         */
        static CallSiteLink keep(final int cellIndex, final Object value, final LinkageError error) {
            cells.compareAndSet(cellIndex, null, new CallSiteLink(value, error));
            return cells.get(cellIndex);
        }

        /**
         * Rethrows the cached error on every call instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and rejects a result that is not a
         * CallSite or whose target type differs from o[2], the requested type. Errors pass
         * through, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... o) {
            try {
                final Object value = methodHandle.invokeWithArguments(o);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(o[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return value;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... o) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) o[2]).invoke(methodHandle.invokeWithArguments(o));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns the cause if it already is a LinkageError. Otherwise it picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, or
         * IncompatibleClassChangeError for anything else, with the cause, or the exception itself
         * when there is none, attached.
         */
        static LinkageError failure(final java.lang.ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause((reflectiveOperationException.getCause() == null) ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Performs the same unchecked rethrow as sneakyThrow, for the siteText methods.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
