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

import lombok.Getter;

/**
 * Lombok generates getters for the instance fields, among them getPrefix, getLabel, getSuffix,
 * getMode and isEnabled, and toString reads the fields through these getters.
 */
@Getter
public class StringDecryptor {

    /**
     * Sizes of the two parallel arrays below, computed from bit operations on literals when the
     * class loads; a slot index passed to a(int, long) must be below both sizes.
     */
    private static final int stringCacheSize = Integer.reverse(1610612736), encryptedCount = (3072  >>> 41 | 3072  << -41 - ~0);
    /**
     * Parallel arrays that share a slot index: encryptedStrings holds the Base64 text set by
     * initEncryptedStrings, and stringCache holds the decoded text once a(int, long) has produced
     * it; a null cache entry means the slot is not yet decoded.
     */
    private static String[] stringCache = new String[stringCacheSize], encryptedStrings = new String[encryptedCount];
    private final CheckLevel mode;

    /**
     * Each siteKeyN is the slot index that toString passes to partN, and the matching long pair is
     * XORed into the long argument for that call; changing one of them without the other selects a
     * different slot or derives a different key.
     */
    private static int siteKey0 = 0 >>> 253 | 0 << -253;
    private static long siteLongKey0A = Long.reverse(-7262530836925680464L), siteLongKey0B = Long.reverse(3891110078048108544L);

    private static int siteKey1 = 4 >>> 130 | 4 << -130 - ~0;
    private static long siteLongKey1A = Long.reverse(-7262530836925680464L), siteLongKey1B = Long.reverse(3891110078048108544L);

    private static int siteKey2 = 268435456 >>> 59 | 268435456 << -59;
    /**
     * Slot two takes a single long rather than an XORed pair, so part2 receives this value
     * unchanged.
     */
    private static long siteLongKey2 = Long.reverse(-5965494144242977616L);
    private static int siteKey3 = Integer.reverse(-1073741824);
    private static long siteLongKey3A = Long.reverse(-7262530836925680464L), siteLongKey3B = Long.reverse(3891110078048108544L);
    private static int siteKey4 = Integer.reverse(1 << 29);
    private static long siteLongKey4A = Long.reverse(-7262530836925680464L), siteLongKey4B = Long.reverse(3891110078048108544L);
    private static int siteKey5 = (335544320  >>> 218 | 335544320  << -218 - ~0) & ~0;
    private static long siteLongKey5A = Long.reverse(-7262530836925680464L), siteLongKey5B = Long.reverse(3891110078048108544L);
    private final String label, prefix, suffix;

    /**
     * Stores the arguments as given, with no null checks; string concatenation in toString prints
     * a null field as the text null.
     */
    public StringDecryptor(String prefix, String label, String suffix, CheckLevel mode, boolean enabled) {
        this.prefix = prefix;
        this.label = label;
        this.suffix = suffix;
        this.mode = mode;
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        // Interleaves six decrypted fragments with the five getter values. Each partN call links
        // its call site on first use, so the first toString pays for the lookup and decryption,
        // and later calls reuse the cached site and string.
        return part0(siteKey0, siteLongKey0A ^ siteLongKey0B) + getPrefix() + part1(siteKey1, siteLongKey1A ^ siteLongKey1B) + getLabel() + part2(siteKey2, siteLongKey2) + getSuffix() + part3(siteKey3, siteLongKey3A ^ siteLongKey3B) + getMode() + part4(siteKey4, siteLongKey4A ^ siteLongKey4B) + isEnabled() +  part5(siteKey5, siteLongKey5A ^ siteLongKey5B);
    }

    private final boolean enabled;

    /**
     * Assigned inside initEncryptedStrings, just before the seed there is derived from it.
     */
    private static long siteLongKey6B;

    // Resolved by its name through the call-site bootstrap c(...)
    private static String a(int index, long keyh) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is the 64-bit key material: the caller's long is XORed with two constants, so
        // the key is not the caller's value itself.
        long seed = keyh ^ 0x6cL ^ 0x63a9cbe26bc642ffL;
        // A slot is decrypted on its first request; every later request returns the cached string.
        if (stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The algorithm names are built from byte arrays at run time; if either object
                // can't be obtained, the failure becomes an unchecked RuntimeException instead of
                // a checked exception.
                cipher = Cipher.getInstance(new String(new byte[] { (byte) (5 + 63), (byte) (60 + 9), (byte) (14 + 69),
                        (byte) (13 + 34), (byte) (16 + 51), (byte) (62 + 4), (byte) (66 + 1), (byte) (43 + 4),
                        (byte) (3 + 77), (byte) (32 + 43), (byte) (13 + 54), 83, (byte) (45 + 8), (byte) (7 + 73),
                        (byte) (92 + 5), (byte) (50 + 50), 100, (byte) (70 + 35), (byte) (44 + 66), (byte) (65 + 38) },
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (26 + 42), 69, 83 }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(LiteralDecoderOne.decode("\u01ac\u01b9\u01b8\u017b\u01bb\u01b7\u01b2\u01bb\u01c6\u01b5\u0182\u01b5\u01c3\u01ca\u01c0\u01ba\u01c8\u01ce\u018a\u04fc\u0523\u0526\u0507\u0503\u0501\u051f\u04fe\u0504", (byte) 101, 66));
            }
            // Splits the seed big-endian into eight bytes. The left shift by 8*i drops the higher
            // bytes and the unsigned shift by 56 brings the wanted byte to the bottom; for
            // example, seed 0x0102030405060708 gives keyBytes 01, 02, 03 up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 8 * 7);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (seed << 8 * i >>> 8 * 7);
            // DESKeySpec takes the first eight bytes of keyBytes as the key, and the IV is a new
            // eight-byte array, which matches the DES block size.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; a wrong
            // key or damaged entry makes doFinal throw one of the declared exceptions and leaves
            // the cache slot null.
            stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    /**
     * Runs from the static initializer, so encryptedStrings is filled before a(int, long) can
     * first read it.
     */
    private static void initEncryptedStrings() {
        try {
            siteLongKey6B = 949869699228921049L;
            // Derives the seed the same way as a(int, long), but from the field just assigned.
            long seed = siteLongKey6B ^ 0x63a9cbe26bc642ffL;
            // Prepared here, but the entries themselves are decrypted lazily in a(int, long)
            Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (15 + 53), (byte) (67 + 2),
                    (byte) (7 + 76), (byte) (21 + 26), 67, (byte) (51 + 15), (byte) (54 + 13), (byte) (12 + 35),
                    (byte) (47 + 33), (byte) (32 + 43), (byte) (35 + 32), (byte) (33 + 50), (byte) (34 + 19), 80,
                    (byte) (94 + 3), (byte) (90 + 10), (byte) (92 + 13), (byte) (93 + 17),
                    (byte) (27 + 76) }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (55 + 13), 69,
                    (byte) (9 + 74) }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 8 * 7);
            for (int j = 1; j < 8; j++)
                keyBytes[j] = (byte) (seed << 8 * j >>> 8 * 7);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first case is reached
            int part = 1;
            for (int i = 0; i < part; i++) {
                switch (i) {
                    case 0:
                        // Each decoder call turns a literal, a byte and an int into the Base64
                        // text for one slot, and this case fills slots 0 through 5.
                        encryptedStrings[0] = StringDecoderL.restore("\u0571\u0579\u0532\u054c\u0554\u0547\u057b\u055d\u0578\u0581\u055e\u0556\u0564\u055b\u0565\u0541\u0563\u057a\u057e\u054b\u057e\u0565\u0562\u0570\u0582\u0592\u0573\u0581\u0583\u0571\u0597\u0554", (byte) 69, 70);
                        encryptedStrings[1] = StringDecoderC.restore("\u0538\u0536\u055b\u0547\u0538\u056c\u0578\u0573\u0541\u0554\u0571\u057b\u0580\u0577\u0568\u0578\u055b\u054b\u058a\u054c\u0564\u0567\u0554\u0555", (byte) 69, 70);
                        encryptedStrings[2] = LabelDecoder.decode("\u015f\u016f\u0185\u014e\u0173\u0170\u0166\u017f\u0146\u018b\u0142\u0169\u015f\u0163\u014d\u0165\u014b\u014f\u0163\u0168\u018a\u015f\u015c\u015d", (byte) 69, 66);
                        encryptedStrings[3] = StringDecoderD2.decipher("\u04db\u04c7\u04fe\u04b6\u04c1\u04b9\u04c0\u04df\u04df\u04f9\u0505\u04cc", (byte) 69, 67);
                        encryptedStrings[4] = CipherDecoder.reveal("\u0576\u055b\u055d\u0569\u053c\u0538\u0554\u0579\u057b\u0570\u0551\u0580\u0564\u0578\u0566\u0556\u057e\u0545\u0583\u0577\u0588\u0557\u0554\u0555", (byte) 69, 69);
                        encryptedStrings[5] = ChannelDecoder.restore("\u0536\u056f\u053c\u0536\u056b\u0555\u053f\u056d\u054c\u0575\u0582\u0549", (byte) 69, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = ErrorDecoder2.decode("\u0179\u0181\u013a\u0154\u015c\u014f\u0183\u0165\u0180\u0189\u0166\u015e\u016c\u0163\u016d\u0149\u016b\u0182\u0186\u0153\u0186\u016e\u0167\u018a\u0189\u016f\u0168\u017e\u018d\u0177\u018e\u0170\u017f\u0181\u0198\u0183\u019d\u0196\u017d\u01a3\u01a8\u0182\u0167\u0171", (byte) 69, 66);
                        encryptedStrings[1] = ErrorMessages.reveal("\u0538\u0536\u055b\u0547\u0538\u056c\u0578\u0573\u0541\u0554\u056e\u0553\u0550\u0542\u055b\u0556\u058b\u0564\u055f\u0567\u0540\u0567\u0554\u0555", (byte) 69, 69);
                        encryptedStrings[2] = MessageTextD.decipher("\u04da\u04ea\u0500\u04c9\u04ee\u04eb\u04e1\u04fa\u04c1\u0506\u04c7\u04db\u04d2\u04c7\u04e3\u04e3\u04cc\u050e\u050c\u0504\u04f1\u0508\u04f4\u04de\u0510\u04d0\u0507\u0512\u0519\u04f9\u04ea\u04ef", (byte) 69, 67);
                        encryptedStrings[3] = DescriptorDecoder.unscramble("\u04c9\u04dc\u04f4\u04ea\u04ed\u04ca\u04f0\u04da\u0502\u04e7\u0508\u0507\u04c7\u04f7\u04db\u04ca\u04fc\u04e6\u04c7\u0508\u04fd\u04da\u04d7\u04d8", (byte) 69, 68);
                        encryptedStrings[4] = LiteralDecoderTwo.unmask("\u017e\u0163\u0165\u0171\u0144\u0140\u015c\u0181\u0183\u0178\u0159\u0155\u016b\u0180\u015c\u014d\u017a\u015f\u017d\u018f\u0156\u015f\u015c\u015d", (byte) 69, 65);
                        encryptedStrings[5] = ErrorMessageDecoder.reveal("\u053a\u0564\u0533\u0570\u054d\u0537\u056a\u0561\u0570\u0561\u0554\u0549", (byte) 69, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageTextD.unmask("\u0170\u016f\u0151\u015c\u015f\u0164\u0148\u0162\u0140\u013d\u0183\u014c\u0145\u0157\u016a\u015f\u0187\u015c\u016d\u0165\u014d\u0195\u0186\u0196\u018d\u0153\u0153\u0199\u0179\u016d\u017a\u017b", (byte) 69, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = DescriptorDecoder.reveal("\u0545\u056b\u0546\u054b\u056b\u056e\u055b\u0558\u055c\u0574\u056e\u0549", (byte) 69, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow passes the failure on unwrapped, so it escapes the static initializer and
            // class initialization fails.
            throw rethrow(thrown);
        }
    }

    static {
        // Static initializers run in source order, so this runs after the arrays and fields above
        // have been assigned; placed above their declarations, it would find the arrays still
        // null.
        initEncryptedStrings();
    }

    /**
     * The (int, long) to String type every partN site is linked with; link compares the site's
     * target type to it, and the sites are called with invokeExact, so it has to match exactly.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[] { int.class, long.class });
    }

    /**
     * Looks up c once and caches either the handle or the lookup error in cell 1; later calls
     * return that handle or throw the same error again.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(StringDecryptor.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted into the matching LinkageError, so the cell
                // stores it the same way as a direct linkage error.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature: lookup, name and requested type in, call site out as an Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown unchanged; the
     * RuntimeException return type lets callers write throw rethrow(x), so the compiler treats
     * that path as ended.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T)ex;
    }

    /**
     * Holds the stored result of one link step, a value or a LinkageError, in a fixed cell: cell 0
     * and cells 2 to 6 serve part0 to part5, and cell 1 holds the bootstrap handle.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored in a cell, so when two threads race, both
            // get back the winner's entry and the other result is dropped.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored linkage error on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals the requested type in arguments[2]. Errors pass
         * through unchanged, and any other throwable becomes a BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Requires a bootstrap that has at least two parameters and takes a Lookup first. It then
         * passes the bootstrap's result through an identity handle for the class in arguments[2],
         * which fails if the result is not of that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as it
         * is; otherwise the subtype follows the exception's class, with
         * IncompatibleClassChangeError for any other kind. The cause is set to the original cause,
         * or to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError)ex.getCause();
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                error = new NoSuchFieldError(ex.getMessage());
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }

        /**
         * The same erased-cast rethrow as the outer rethrow, used after invoking a call site's
         * target.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T)e;
        }
    }

    // Call-site bootstrap, looked up by its name in bootstrapHandle()
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        // The name argument is not used for the lookup: the target is a static method of this
        // class whose name and descriptor are rebuilt here and resolved with this class's loader,
        // and asType adapts it to the requested type. The name appears only in the error text.
        try {
            return new MutableCallSite(caller.findStatic(StringDecryptor.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderH.unmask("\u00bf\u00e1\u00e3\u00c3\u00e7\u0106\u00fe\u0114\u0100\u00cf\u010d\u0103\u0111\u010b\u00d4\u00f9\u011b\u011a\u0112\u0118\u0112\u00e7", (byte) 12, 65), StringDecryptor.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderF4.unscramble("\u043c\u0449\u0448\u040b\u044b\u0447\u0442\u044b\u0456\u0445\u0412\u0445\u0453\u045a\u0450\u044a\u0458\u045e\u041a\u078c\u07b3\u07b6\u0797\u0793\u0791\u07af\u078e\u0794\u042f", (byte) 12, 68) + name + ChannelDecoder.decode("\u00d1", (byte) 12, 66) + type.toString(), ex);
        }
    }

    /**
     * Links cell 0 through c on first use, then invokes its target with the slot index and the
     * long.
     */
    private static String part0(int part, long in) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError from linking is stored in the cell, so later calls fail the same
                // way without linking again.
                linked = CallSiteLinker.keep(0, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static types int, long and String, so neither the cast
            // nor the argument types may change. Exceptions from the target, including the checked
            // ones a(int, long) declares, are thrown on unwrapped by pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(part, in);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same steps as part0, using cell 2.
     */
    private static String part1(int part, long in) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(part, in);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same steps as part0, using cell 3.
     */
    private static String part2(int part, long in) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(part, in);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same steps as part0, using cell 4.
     */
    private static String part3(int part, long in) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(part, in);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same steps as part0, using cell 5.
     */
    private static String part4(int part, long in) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(part, in);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same steps as part0, using cell 6, the last of the seven cells.
     */
    private static String part5(int part, long in) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(part, in);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
}
