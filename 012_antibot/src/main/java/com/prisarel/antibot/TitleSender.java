/*
 * Implements the PlayerListener title calls on a Bukkit Player: sendTitle forwards five arguments
 * to Player.sendTitle, and clearTitle calls resetTitle. The method names and fallback texts are
 * not kept as literals; the static block fills encryptedStrings with Base64 ciphertext, and each
 * linkDecrypt method binds a MutableCallSite through bootstrap c to a(int,long). That method
 * DES-decrypts one table slot with a key derived from its long argument and caches the text in
 * decryptedStrings. CallSiteLinker stores each link result, or its LinkageError, once per slot, so
 * every later call reuses it. The static block must complete before any linkDecrypt call, which
 * class initialisation ensures.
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

import org.bukkit.entity.Player;

public class TitleSender implements PlayerListener {

    /**
     * Seed pairs are XORed at the call sites to form the long passed to a(); seedB, seedM and
     * seedQ share one expression, as do seedL, seedP and zeroSeed, so linkDecrypt0, 1 and 2 all
     * receive the same key.
     */
    private static final long seedA = 3834185917117350268L;
    private static final long seedB = Long.reverse(7638104968020361216L);

    private static final long seedL = Long.reverse(4504630004583476396L);
    private static final long seedM = Long.reverse(7638104968020361216L);

    private static final long seedP = Long.reverse(4504630004583476396L);
    private static final long seedQ = Long.reverse(7638104968020361216L);
    private static final long seedS = Long.reverse(6089897073417890988L);

    private static final long zeroSeed = Long.reverse(4504630004583476396L);
    private static final int zeroIndex = Integer.reverse(0);

    /**
     * Array size and slot positions for the five title parameters used in the constructor lookup.
     */
    private static final int paramIndexE = Integer.reverse(-1610612736);
    private static final int paramIndexF = Integer.reverse(0);

    //<editor-fold desc="private static final int indexes" defaultstate="collapsed">
    private static final int paramIndexG = 0x80 >>> 231 | 0x80 << ~231 + 1;
    private static final int keyIndexH = 0x40000000 >>> 189 | 0x40000000 << -189;
    private static final int paramIndexI = 0xC0000 >>> 210 | 0xC0000 << ~210 + 1;
    private static final int paramIndexJ = 0x10000 >>> 14 | 0x10000 << ~14 + 1;
    private static final int keyIndexK = Integer.reverse(Integer.MIN_VALUE);
    private static final int keyIndexN = Integer.reverse(0);

    private static final int offsetO = 0x2000 >>> 76 | 0x2000 << ~76 + 1;
    private static final int offsetR = Integer.reverse(-1073741824);
    //</editor-fold>
    private static final int cacheSize = 8388608 >>> 181 | 8388608 << -181;
    private static final int tableSize = 2097152 >>> 147 | 2097152 << -147;
    /**
     * A null entry means slot k has not been decrypted yet, and a() fills it on first use.
     */
    private static String[] decryptedStrings = new String[cacheSize];
    /**
     * Holds Base64 ciphertext, written only by the static block.
     */
    private static String[] encryptedStrings = new String[tableSize];


    static {
        try {
            // Key material is the seed XORed with the same constant that a() folds into its own
            // key.
            long lng = seedA ^ 0x25CF4E75C979D002L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { 32 + 36, 59 + 10, 49 + 34, 28 + 19, 17 + 50, 19 + 47, 2 + 65, 11 + 36, 80, 44 + 31, 61 + 6, 51 + 32, 2 + 51, 11 + 69, 81 + 16, 28 + 72, 100, 9 + 96, 10 + 100, 77 + 26 }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 56 + 12, 69, 83 }, StandardCharsets.UTF_8));
            int intgr = 1;
            byte[] arr = new byte[8];
            // Unpacks the long big-endian into the 8 DES key bytes: arr[i] is byte i counted from
            // the top, so 0x0102030405060708L gives {1,2,3,4,5,6,7,8}.
            arr[0] = (byte) (lng >>> 56);
            int i = 1;
            while (i < 8) {
                arr[i] = (byte) (lng << i * 8 >>> 56);
                i++;
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher
                    .init(2, keyFactory.generateSecret(new DESKeySpec(arr)),

                            new IvParameterSpec(new byte[8]));

            for (i = 0; i < intgr; ++i)
                switch (i) {
                    case 4:


                        TitleSender.encryptedStrings[0] = ResourceDecoder.decode("\u0177\u0169\u017b\u017b\u019b\u01a0\u0177\u01a2\u0193\u0184\u01a2\u019e\u019f\u019e\u0177\u016b\u0179\u0176\u018f\u018e\u0198\u01af\u0176\u0177", (byte) 82, 65);


                        break;

                    // Fills table slots 0 to 3, which the linkDecrypt calls later reach through
                    // a() by index.
                    case 0:


                        TitleSender.encryptedStrings[0] = StringCipherG2.decode("\u016c\u017e\u016a\u0167\u019c\u0157\u016b\u0178\u0161\u017c\u018e\u015d\u017a\u0163\u0196\u01a2\u01a7\u016d\u0167\u0186\u0170\u0179\u0176\u0177", (byte) 82, 65);


                        TitleSender.encryptedStrings[1] = MessageDecoder.decode("\u017a\u0167\u0168\u0158\u015a\u0195\u019d\u0193\u0156\u017a\u017c\u0171\u015e\u0191\u0198\u0173\u0184\u017a\u016d\u01ac\u0188\u019f\u0176\u0177", (byte) 82, 65);


                        TitleSender.encryptedStrings[2] = StringCipherC2.decode("\u0172\u0193\u0154\u0190\u0159\u0169\u0173\u015c\u018e\u019a\u0161\u016b", (byte) 82, 65);


                        TitleSender.encryptedStrings[3] = DecryptErrorHelper.decode("\u0172\u0193\u0154\u0190\u0159\u0169\u0173\u015c\u018e\u019a\u0161\u016b", (byte) 82, 66);
                        break;


                    case 1:


                        TitleSender.encryptedStrings[0] = TextDecoder.decode("\u016c\u017e\u016a\u0167\u019c\u0157\u016b\u0178\u0161\u017c\u018e\u0167\u0168\u0179\u016a\u0166\u01a7\u01ae\u016b\u019c\u01a8\u0189\u0176\u0177", (byte) 82, 65);

                        TitleSender.encryptedStrings[1] = StringCipherH.decode("\u0502\u04ef\u04f0\u04e0\u04e2\u051d\u0525\u051b\u04de\u0502\u0505\u051e\u0501\u0500\u0512\u0505\u0533\u0521\u051e\u0510\u0537\u0501\u04fe\u04ff", (byte) 82, 68);


                        TitleSender.encryptedStrings[2] = TextDecoder.decodeAlternate("\u04f0\u04fe\u04e2\u0517\u04e5\u04db\u0503\u0522\u0505\u04e4\u04e9\u04f3", (byte) 82, 68);


                        TitleSender.encryptedStrings[3] = ConstantDecoder.decode("\u0195\u0198\u0190\u0187\u015c\u01a1\u015b\u018d\u0163\u0176\u0182\u016b", (byte) 82, 66);
                        break;


                    case 2:



                        TitleSender.encryptedStrings[0] = StringCipherB3.decode("\u016d\u0178\u0154\u015e\u018c\u017e\u019c\u0172\u0162\u0182\u0164\u01a7\u0177\u0177\u01a9\u0167\u019f\u0182\u0168\u018e\u0184\u01ab\u0184\u0173\u0174\u018b\u018b\u01a7\u018d\u0198\u0197\u01ac", (byte) 82, 65);
                        break;
                }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped; the JVM then fails class initialisation,
            // so the class cannot be used if this setup throws.
            throw rethrow(throwable);
        }
    }

    // Fails early when the Player class lacks the title methods used here
    public TitleSender() throws NoSuchMethodException {
        Class playerClass = Player.class;
        // The looked-up name comes from a decrypted table slot, not from a literal.
        String methodName = linkDecrypt0(zeroIndex, zeroSeed ^ seedB);
        // The array must be long enough for the five slots assigned below, or the assignments
        // throw ArrayIndexOutOfBoundsException.
        Class[] parameterTypes = new Class[paramIndexE];
        parameterTypes[paramIndexF] = String.class;
        parameterTypes[paramIndexG] = String.class;
        parameterTypes[keyIndexH] = int.class;
        parameterTypes[paramIndexI] = int.class;
        parameterTypes[paramIndexJ] = int.class;
        playerClass.getMethod(methodName, parameterTypes);
        // keyIndexN is Integer.reverse(0), which is 0, so this checks for a no-argument method.
        Player.class.getMethod(linkDecrypt1(keyIndexK, seedL ^ seedM), new Class[keyIndexN]);
    }

    @Override
    public void clearTitle(Player p) {
        p.resetTitle();
    }

    // Looked up by name from the call site bootstrap
    private static String a(int k, long l)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        // Folds a fixed constant into the caller's key before the 8 key bytes are taken, so the
        // value passed in is never the raw DES key.
        l ^= 86L ^ 0x25CF4E75C979D002L;

        // Decrypts only on a cache miss; later calls for the same k return the stored string
        // regardless of the key passed.
        if (decryptedStrings[k] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{49 + 19, 26 + 43, 50 + 33, 40 + 7, 4 + 63, 60 + 6, 23 + 44, 47, 80, 30 + 45, 60 + 7, 31 + 52, 12 + 41, 3 + 77
                        , 41 + 56, 99 + 1, 27 + 73, 104 + 1, 22 + 88, 17 + 86}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{25 + 43, 69, 3 + 80}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Lookup failures become an unchecked exception so that callers see only the
                // declared crypto exceptions.
                throw new RuntimeException(StringCipherI.decode("\u0108\u0115\u0114\u00d7\u0117\u0113\u010e\u0117\u0122\u0111\u00de\u0111\u011f\u0126\u011c\u0116\u0124\u012a\u00e6\u0476\u0479\u0478\u0479\u047e\u0477\u0471\u0486", (byte) 19, 66));
            }
            byte[] arr = new byte[8];
            arr[0] = (byte) (l >>> 56);
            int i2 = 1;
            while (i2 < 8) {
                arr[i2] = (byte) (l << i2 * 8 >>> 56);
                i2++;
            }

            cipher.init(2,
                    factory.generateSecret(new DESKeySpec(arr)),

                    new IvParameterSpec(new byte[8])
            );

            // Base64-decodes slot k, decrypts it and reads the plaintext as UTF-8; a wrong key or
            // bad padding throws here and leaves the cache entry null.
            decryptedStrings[k] = new String(
                    cipher.doFinal(Base64.getDecoder()
                            .decode(encryptedStrings[k])),
                    StandardCharsets.UTF_8
            );

        }

        return decryptedStrings[k];
    }

    /**
     * title and subtitle must be non-null, because isEmpty() is called on both.
     */
    @Override
    public void sendTitle(Player p, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Both empty means there is nothing to show, so any current title is reset instead of
        // sending an empty one.
        if (title.isEmpty() && subtitle.isEmpty()) {
            this.clearTitle(p);
        } else {
            // A single empty part is replaced by a stored default: title "" with subtitle "Hi"
            // sends the decrypted default title with "Hi".
            if (title.isEmpty()) {
                title = linkDecrypt2(offsetO, seedP ^ seedQ);
            }

            if (subtitle.isEmpty()) {
                subtitle = linkDecrypt3(offsetR, seedS);
            }

            p.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        }
    }

    /**
     * The unchecked cast to T is erased, so the original checked or unchecked throwable is thrown
     * without wrapping; the RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * Slot 0 holds this method's linked call site. The name argument is used by bootstrap c only
     * in its error message.
     */
    private static String linkDecrypt0(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                        "\u3e80",
                        decryptType());
                linker = CallSiteLinker.keep(0, site, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int,long)String, which
            // CallSiteLinker.site has already checked against decryptType.
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinker.pass(ex);
        }
    }

    /**
     * Slot 1 caches the handle to c, which every linkDecrypt method shares; a failed lookup is
     * stored as a LinkageError and rethrown on each later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(TitleSender.class,
                        "c",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linker.get();
    }

    /**
     * Matches c's signature of (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every linked call site must have this type, and linkDecrypt0 to linkDecrypt3 invoke it with
     * exactly these types.
     */
    private static MethodType decryptType() {
        Class[] parameters = {
                int.class,
                long.class
        };
        return MethodType.methodType(String.class, parameters);
    }

    // Call site bootstrap, looked up by name
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(TitleSender.class,
                    new String(new byte[] { (byte) 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                                    ConstantDecoder.decodeDescriptor("\u055a\u057c\u057e\u055e\u0582\u05a1\u0599\u05af\u059b\u056a\u05a8\u059e\u05ac\u05a6\u056f\u0594\u05b6\u05b5\u05ad\u05b3\u05ad\u0582", (byte) 118, 70), TitleSender.class
                                            .getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(
                            StringCipherB3.decode("\u01ce\u01db\u01da\u019d\u01dd\u01d9\u01d4\u01dd\u01e8\u01d7\u01a4\u01d7\u01e5\u01ec\u01e2\u01dc\u01ea\u01f0\u01ac\u053c\u053f\u053e\u053f\u0544\u053d\u0537\u054c\u01c0", (byte) 118, 65) + name + StringCipherH.decodeMessage("\u056c", (byte) 118, 69) + type.toString(), ex);
        }
    }

    /**
     * Same linking as linkDecrypt0, using slot 2 of cells.
     */
    private static String linkDecrypt1(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),


                        "\u3e83",
                        decryptType());
                linker = CallSiteLinker.keep(2, site, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinker.pass(ex);
        }
    }

    /**
     * Same linking, using slot 3; sendTitle uses it for the default title.
     */
    private static String linkDecrypt2(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                        "\u3e80",
                        decryptType());
                linker = CallSiteLinker.keep(3, site, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinker.pass(ex);
        }
    }

    /**
     * Same linking, using slot 4; sendTitle uses it for the default subtitle, with seedS as the
     * key.
     */
    private static String linkDecrypt3(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                        "\u3e83",
                        decryptType());
                linker = CallSiteLinker.keep(4, site, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinker.pass(ex);
        }
    }

    /**
     * Each of the five cells holds the outcome of one link attempt, either a value or a
     * LinkageError.
     */
    private static final class CallSiteLinker {
        /**
         * Slot indices are fixed per caller: 0, 2, 3 and 4 are the linkDecrypt methods and 1 is
         * the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored, so racing threads all read back
            // the same winner, even one whose own attempt failed.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is rethrown on every get, so a link that failed once is not retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] must be the expected MethodType. A result that is not a CallSite, or whose
         * target type differs, is rejected.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) site;
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters; its result is cast to the Class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle convert = MethodHandles.identity((Class<?>) args[2]);
                return convert.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subclass: a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception. A LinkageError cause is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as TitleSender.rethrow, so call-site failures reach callers
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
