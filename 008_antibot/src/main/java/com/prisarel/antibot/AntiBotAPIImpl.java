/*
 * Implements the plugin API so that registering a listener always fails, and holds the machinery
 * that builds the failure message. loadStrings fills StringTable.encryptedStrings from decoder
 * calls and sets StringTable.seed. decryptString turns one Base64 entry into text with a key
 * derived from a long and caches the result in StringTable.decryptedStrings. lookupString links a
 * call site through a static bootstrap method named c on StringTable and invokes its (int, long)
 * to String target. The Linkage class caches each link, or the error raised while linking, in one
 * of two slots, so every later call rethrows that same error.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.event.Event;
import com.prisarel.antibot.api.event.EventHandler;
import com.prisarel.antibot.api.nAntiBotAPI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotAPIImpl implements nAntiBotAPI {

    /**
     * Nothing in this class reads or writes this field.
     */
    private AntiBotPlugin handler;

    /**
     * Any listener registration throws UnsupportedOperationException. Its message comes from
     * lookupString, with the index formed by ANDing two StringTable flags and the key taken from a
     * third.
     */
    public <T extends Event> void addListener(Class<T> eventClass, EventHandler<T> handler) {
        throw new UnsupportedOperationException(lookupString(StringTable.flagsA & StringTable.flagsB, StringTable.flagsC));
    }

    /**
     * Sets the shared seed, prepares a decrypting cipher from it and fills the slots of
     * StringTable.encryptedStrings. Every checked exception from the cipher setup is passed on to
     * the caller.
     */
    private static void loadStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        long salt = 0x4ef29439b60603f1L;
        StringTable.seed = -3095236201379961190L;
        // The key material is the seed XORed with the salt, the same salt that decryptString mixes
        // into its keys.
        long finalSeed = StringTable.seed ^ salt;
        // The cipher transformation and the key factory algorithm are both named by byte tables
        // rather than literals.
        Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (2 + 66), (byte) (51 + 18), (byte) (48 + 35),
                (byte) (20 + 27), (byte) (60 + 7), (byte) (3 + 63), (byte) (44 + 23), (byte) (28 + 19), (byte) (76 + 4),
                (byte) (47 + 28), (byte) (46 + 21), (byte) (28 + 55), (byte) (2 + 51), (byte) (67 + 13),
                (byte) (52 + 45), (byte) (55 + 45), 100, (byte) (7 + 98), 110, (byte) (62 + 41) }, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (47 + 21), (byte) (6 + 63), 83 }, StandardCharsets.UTF_8));

        // Splits the long into eight bytes, most significant first. For 0x0102030405060708, tmp[1]
        // = (v << 8) >>> 56 drops the top byte and keeps 0x02, so the array ends up as 01, 02, …,
        // 08.
        byte[] tmp = new byte[8];
        tmp[0] = (byte) (finalSeed >>> 56);
        for (int i = 1; i < 8; i++) {
            tmp[i] = (byte) (finalSeed << i * 8 >>> 56);
        }

        // DESKeySpec reads the first eight bytes of tmp, and the IV is eight zero bytes.
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(tmp)), new IvParameterSpec(new byte[8]));
        int i = 1;
        for (int j = 0; j < i; j++) {
            switch (j) {
                // Each decoder call gets a coded string, the byte 61 and a small int, and its
                // result is stored in one of slots 0 to 2.
                case 0: {
                    StringTable.encryptedStrings[0] = TextDecoder.decode("\u012f\u014a\u0160\u0135\u016a\u0163\u0174\u0174\u0171\u014c\u016b\u0176\u0153\u0167\u016d\u014b\u017a\u015d\u0163\u0142\u015c\u0188\u0189\u0175\u0169\u0149\u0166\u015d\u015d\u0183\u015d\u0150", (byte) 61, 65);
                    StringTable.encryptedStrings[1] = CharDecoder.decode("\u04a2\u04bd\u04d3\u04a8\u04dd\u04d6\u04e7\u04e7\u04e4\u04bf\u04de\u04e9\u04c6\u04da\u04e0\u04be\u04ed\u04d0\u04d6\u04b5\u04cf\u04fb\u04fc\u04e8\u04dc\u04bc\u04d9\u04d0\u04d0\u04f6\u04d0\u04c3", (byte) 61, 67);
                    StringTable.encryptedStrings[2] = SymbolDecoder.decode("\u04a2\u04bd\u04d3\u04a8\u04dd\u04d6\u04e7\u04e7\u04e4\u04bf\u04de\u04e9\u04c6\u04da\u04e0\u04be\u04ed\u04d0\u04d6\u04b5\u04cf\u04fb\u04fc\u04e8\u04dc\u04bc\u04d9\u04d0\u04d0\u04f6\u04d0\u04c3", (byte) 61, 67);
                    break;
                }
                case 1: {
                    StringTable.encryptedStrings[0] = LiteralDecoder.decode("\u052f\u054a\u0560\u0535\u056a\u0563\u0574\u0574\u0571\u054c\u056b\u0576\u0553\u0567\u056d\u054b\u057a\u055d\u0563\u0542\u055c\u0585\u0588\u0561\u0549\u0577\u057d\u0589\u0578\u0547\u056a\u0570", (byte) 61, 69);
                    StringTable.encryptedStrings[1] = MessageDecoder.decode("\u052f\u054a\u0560\u0535\u056a\u0563\u0574\u0574\u0571\u054c\u056b\u0576\u0553\u0567\u056d\u054b\u057a\u055d\u0563\u0542\u055c\u0587\u0552\u057c\u0549\u054b\u0568\u0587\u0581\u0557\u0546\u058a", (byte) 61, 70);
                    StringTable.encryptedStrings[2] = LabelDecoder.decode("\u012f\u014a\u0160\u0135\u016a\u0163\u0174\u0174\u0171\u014c\u016b\u0176\u0153\u0167\u016d\u014b\u017a\u015d\u0163\u0142\u015c\u013f\u0142\u0178\u0158\u015a\u0162\u018c\u017f\u0182\u0161\u015f", (byte) 61, 66);
                    break;
                }
                case 2: {
                    StringTable.encryptedStrings[0] = PhraseDecoder.decode("\u016d\u0166\u0175\u0176\u0143\u014b\u0148\u0164\u0132\u013b\u0155\u0178\u017f\u0168\u016b\u0139\u015a\u0150\u013c\u014d\u0170\u017b\u0164\u0176\u0166\u015f\u0163\u017b\u0187\u0177\u017d\u0179", (byte) 61, 65);
                    break;
                }
                case 4: {
                    StringTable.encryptedStrings[0] = WordDecoder.decode("\u0566\u0529\u056a\u0544\u054c\u0535\u0546\u0559\u0572\u0531\u0549\u0565\u056f\u055e\u054d\u057f\u0557\u057c\u0572\u0540\u0567\u055f\u054c\u054d", (byte) 61, 69);
                    break;
                }
            }
        }
    }

    private static int mask;
    private static String[] encryptedPool;
    private static String[] decryptedPool;
    private static int mode;
    private static long recordAddress;
    private static int attempts;
    private static int retryCount;
    private static long timestamp;
    private static int limit;
    private static int stepCounter;
    private static int results;

    /**
     * Decrypts one slot of StringTable.encryptedStrings lazily and caches the text in
     * StringTable.decryptedStrings under the same index.
     */
    private static String decryptString(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x69 and with the same salt that loadStrings uses before
        // its bytes become the cipher key.
        long finalKey = key ^ 0x69L ^ 0x4ef29439b60603f1L;
        // Only the first call for an index decrypts. Later calls return the cached text whatever
        // key they pass, so the result of the first call is the one that is kept.
        if (StringTable.decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { (byte) (51 + 17), (byte) (46 + 23),
                        (byte) (64 + 19), (byte) (26 + 21), 67, (byte) (56 + 10), (byte) (58 + 9), (byte) (24 + 23),
                        (byte) (4 + 76), (byte) (60 + 15), 67, (byte) (66 + 17), (byte) (16 + 37), (byte) (64 + 16),
                        (byte) (57 + 40), (byte) (32 + 68), (byte) (9 + 91), (byte) (79 + 26), (byte) (58 + 52),
                        (byte) (92 + 11) }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, (byte) (25 + 58) }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(Decoder4.decode("\u0108\u0115\u0114\u00d7\u0117\u0113\u010e\u0117\u0122\u0111\u00de\u0111\u011f\u0126\u011c\u0116\u0124\u012a\u00e6\u044c\u0480\u0475\u0464\u0484\u0471\u0479\u045a\u0479\u0488", (byte) 19, 65));
            }

            // Same most-significant-first byte split as in loadStrings.
            byte[] tmp = new byte[8];
            tmp[0] = (byte) (finalKey >>> 56);
            for (int i = 1; i < 8; i++) {
                tmp[i] = (byte) (finalKey << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(tmp)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, then decrypted, and the plaintext bytes are read
            // as UTF-8.
            StringTable.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(StringTable.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return StringTable.decryptedStrings[index];
    }

    // Links the call site lazily through the bootstrap method of StringTable and invokes it.
    private static String lookupString(int index, long key) {
        // Slot 0 holds the linked call site, and a null value means no thread has linked it yet.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Two threads may both reach this point. keep stores only the first Linkage, and
                // each thread uses whichever one was stored.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", lookupType()), null);
            } catch (LinkageError error) {
                // A failed link is cached as well, so later calls rethrow the same error instead
                // of bootstrapping again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) to String. Linkage.site
            // has already checked this against lookupType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable, checked ones included, without wrapping it. The throw
            // keyword is there only to satisfy the compiler, because pass never returns.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the static method c on StringTable with the bootstrap signature and caches the
     * handle in slot 1, or caches the error raised while resolving it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(StringTable.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted into the matching LinkageError so that it can
                // be cached and rethrown like any other linkage error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The standard bootstrap shape is (Lookup, String name, MethodType type) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type of the call site that lookupString invokes: it takes an int index and a long key
     * and returns a String.
     */
    private static MethodType lookupType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    // Caches a linked value, or the error raised while linking it, per slot.
    private static final class Linkage {
        /**
         * Two slots: slot 0 holds the call site and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into an empty slot wins. The Linkage returned is the one actually
         * stored, which may differ from the one built here.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown on every access rather than only once.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals arguments[2]. Errors pass through unchanged, and any
         * other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Needs a bootstrap method with at least two parameters whose first is Lookup, then passes
         * its result through an identity handle of the class in arguments[2]. That step checks the
         * result against that class and converts it where needed.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Picks the LinkageError that matches the reflective exception. Because a later check
         * overwrites an earlier one, the fallback is IncompatibleClassChangeError. An existing
         * LinkageError cause is returned as it is.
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
            // The cause chain keeps the original cause when there is one, and otherwise keeps the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * T is inferred as an unchecked type at each call, so a checked Throwable can escape
         * without being declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
