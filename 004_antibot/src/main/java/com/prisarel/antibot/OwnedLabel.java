/*
 * Holds a BotHost owner and an optional tag, and prints them between three fixed pieces of text
 * that are stored encrypted. The static initializer sets the slot indexes, masks and keys,
 * allocates the encoded and decoded tables, then fills encoded. toString asks prefixText,
 * middleText and suffixText for slots 0, 1 and 2. Each of these links a MutableCallSite once
 * through CallSiteLinker, using bootstrap c, and then invokes it. The text for a slot is decrypted
 * on its first use and cached in decoded for later calls.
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class OwnedLabel {
    private static long keySeed;
    private static long middleKey;
    private static int middleIndex;
    private static int cacheSize;
    private static int middleMask;
    final BotHost owner;
    private static long prefixKey;
    private static String[] encoded;
    private static String[] decoded;
    private static int suffixIndex;
    private static int prefixMask;
    @Nullable
    final String tag;
    /**
     * This evaluates to 0, because 0 shifted either way stays 0 and & ~0 (all ones) keeps every
     * bit.
     */
    private static int prefixIndex = (0 >>> 159 | 0 << ~159 + 1) & ~0;
    private static int suffixMask;
    private static long suffixKey;
    private static int encodedSize;

    static {
        // Integer.reverse(-1) is -1, so this mask keeps every bit of prefixIndex; suffixMask below
        // works the same way.
        prefixMask = Integer.reverse(-1);
        // prefixKey, middleKey and suffixKey all reverse the same constant, so all three slots are
        // decrypted with one key.
        prefixKey = Long.reverse(-1609932065033043648L);
        // Reversing MIN_VALUE, which has only the top bit set, gives 1, so the middle text uses
        // slot 1.
        middleIndex = Integer.reverse(Integer.MIN_VALUE);
        // Shifting -1 both ways gives -1 again, so middleMask is all ones.
        middleMask = (-1 >>> 254 | -1 << -254) & ~0;
        middleKey = Long.reverse(-1609932065033043648L);
        // Shift counts are taken mod 32, so 79 becomes 15 and -79 becomes 17; 65536 >>> 15 is 2
        // and 65536 << 17 overflows to 0, which gives suffixIndex 2.
        suffixIndex = 65536 >>> 79 | 65536 << -79;
        suffixMask = Integer.reverse(-1);
        suffixKey = Long.reverse(-1609932065033043648L);
        // -1073741824 has only its two top bits set, and reversed it is 3; both tables get three
        // slots, one per text piece.
        cacheSize = Integer.reverse(-1073741824);
        encodedSize = Integer.reverse(-1073741824);
        // Both tables must exist before loadEncoded runs, because it writes into encoded.
        decoded = new String[cacheSize];
        encoded = new String[encodedSize];
        loadEncoded();
    }

    @Nullable
    public String getTag() {
        return tag;
    }

    // Bootstrap for the text call sites; links them to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // The target is looked up, then adapted with asType to the type the site asked for;
            // the MutableCallSite keeps that handle as its target.
            return new MutableCallSite(lookup.findStatic(OwnedLabel.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextCodec.unwrap("\u0526\u0548\u054a\u052a\u054e\u056d\u0565\u057b\u0567\u0536\u0574\u056a\u0578\u0572\u053b\u0560\u0582\u0581\u0579\u057f\u0579\u054e",
                    (byte) 66, 69), OwnedLabel.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A failed lookup becomes a RuntimeException whose message carries the name s and the
            // requested type.
            throw new RuntimeException(TextMask.reveal("\u0561\u056e\u056d\u0530\u0570\u056c\u0567\u0570\u057b\u056a\u0537\u056a\u0578\u057f\u0575\u056f\u057d\u0583\u053f\u08ca\u08bb\u08a6\u08b7\u08b5\u08d2\u08c9\u08d3\u0553",
                    (byte) 66, 70) + s + TextVault.unmask("\u013d", (byte) 66, 65)
                    + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants to give the seed that the DES key bytes are
        // cut from.
        long seed = key ^ 0x4bL ^ 0xd5d1f684dca377c5L;
        // A null slot means the text is not yet decrypted, so only the first call for an index
        // does the work; an index outside 0..2 throws ArrayIndexOutOfBoundsException here.
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (8 + 60), (byte) (46 + 23), (byte) (15 + 68),
                        (byte) (26 + 21), (byte) (29 + 38), (byte) (32 + 34), (byte) (40 + 27), (byte) (7 + 40),
                        (byte) (33 + 47), (byte) (52 + 23), (byte) (47 + 20), 83, (byte) (24 + 29), (byte) (78 + 2),
                        (byte) (74 + 23), (byte) (11 + 89), (byte) (50 + 50), (byte) (32 + 73), 110, (byte) (32 + 71)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (46 + 22), 69, (byte) (77 + 6)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // If either algorithm cannot be obtained, the failure becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(CipherStringDecryptor.decode("\u04ab\u04b8\u04b7\u047a\u04ba\u04b6\u04b1\u04ba\u04c5\u04b4\u0481\u04b4\u04c2\u04c9\u04bf\u04b9\u04c7\u04cd\u0489\u0814\u0805\u07f0\u0801\u07ff\u081c\u0813\u081d",
                        (byte) 49, 68));
            }
            // The key bytes are the seed in big-endian order, where byte pos is (seed << 8*pos)
            // >>> 56; a seed of 0x0102030405060708 gives bytes 01, 02 and so on up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (int) (seed << pos * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. With an IV of eight zero bytes, the same Base64 text
            // always decrypts to the same string.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Each stored entry is Base64 of the cipher bytes, and the plain bytes are read as
            // UTF-8.
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    // Fills the table of encrypted strings.
    private static void loadEncoded() {
        try {
            keySeed = 181143374776636892L;
            // The key is built from keySeed in the same way a() builds it from its key argument.
            long seed = keySeed ^ 0xd5d1f684dca377c5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (6 + 62), 69, (byte) (50 + 33),
                    (byte) (22 + 25), (byte) (64 + 3), (byte) (6 + 60), (byte) (47 + 20), (byte) (14 + 33),
                    (byte) (59 + 21), 75, (byte) (18 + 49), (byte) (69 + 14), (byte) (36 + 17), (byte) (59 + 21),
                    (byte) (17 + 80), (byte) (95 + 5), (byte) (54 + 46), (byte) (36 + 69), (byte) (71 + 39),
                    (byte) (29 + 74)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (7 + 62), 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (int) (seed << pos * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With variants at 1 the loop runs once, for variant 0, which fills all three slots.
            int variants = 1;
            for (int variant = 0; variant < variants; variant++) {
                switch (variant) {
                    case 0:
                        // Each slot receives Base64 text for a(), produced by a helper decoder
                        // from the literal and its two arguments.
                        encoded[0] = MessageReaderText.decode("\u04db\u04a0\u04b4\u04b3\u04e4\u04d7\u04b2\u04a5\u04d2\u04dc\u04b5\u04a5\u04a7\u04da\u04e6\u04e1\u04cb\u04aa\u04d9\u04da\u04c5\u04be\u04cd\u04e7\u04e2\u04ca\u04b0\u04cf\u04c6\u04f7\u04b3\u04f7\u04dd\u04e1\u04cf\u04c2\u04f7\u04ec\u04c3\u04f4\u04c7\u04dc\u04dc\u04fe\u04e9\u04c5\u050b\u04c8\u04f0\u04c9\u04e9\u0504\u04cc\u0502\u04d9\u04da",
                                (byte) 59, 68);
                        encoded[1] = TextCipher.unmask("\u014a\u0129\u0164\u0140\u0160\u012b\u014c\u0165\u016e\u0136\u016a\u0150\u0172\u014d\u0135\u013b\u016e\u015b\u0175\u016a\u017d\u0181\u0148\u0149",
                                (byte) 59, 65);
                        encoded[2] = TextShield.decode("\u04cb\u04b3\u04ad\u04b4\u04a3\u04d7\u04d5\u04e4\u04ba\u049a\u04a0\u04ae",
                                (byte) 59, 68);
                        break;
                    case 1:
                        encoded[0] = TextStore.decode("\u04db\u04a0\u04b4\u04b3\u04e4\u04d7\u04b2\u04a5\u04d2\u04dc\u04b5\u04a5\u04a7\u04da\u04e6\u04e1\u04cb\u04aa\u04d9\u04da\u04c5\u04be\u04cd\u04e7\u04e2\u04ca\u04b0\u04cf\u04c6\u04f7\u04b3\u04f7\u04dd\u04e1\u04cf\u04c2\u04f7\u04ec\u04c3\u04f4\u04c7\u04dc\u04da\u04e4\u04ca\u04da\u04ca\u0503\u04d9\u04fc\u04c3\u04fa\u04f4\u04dc\u04d9\u04da",
                                (byte) 59, 68);
                        encoded[1] = TextPool.unshift("\u04bb\u049a\u04d5\u04b1\u04d1\u049c\u04bd\u04d6\u04df\u04a7\u04de\u04cb\u04b3\u04ba\u04bb\u04b8\u04df\u04ea\u04cc\u04c8\u04aa\u04bc\u04b9\u04ba",
                                (byte) 59, 67);
                        encoded[2] = CipherStringDecryptor.reveal("\u055f\u0531\u0543\u055f\u0575\u0563\u0534\u0533\u0567\u0551\u056c\u053f",
                                (byte) 59, 70);
                        break;
                    case 2:
                        encoded[0] = TextBox.unscramble("\u0139\u012b\u0166\u0160\u0130\u0152\u012b\u0176\u0166\u0171\u0152\u0138\u014f\u0137\u016f\u015e\u014c\u013f\u017d\u014e\u0138\u0158\u015a\u0151\u0159\u0143\u013f\u0177\u0188\u015a\u0167\u016a",
                                (byte) 59, 66);
                        break;
                    case 4:
                        encoded[0] = TextStore.unshift("\u04bb\u04ca\u04b9\u049c\u04cf\u04e1\u04bd\u04ba\u04a7\u04d0\u04b3\u04d6\u04c0\u04ac\u04a9\u04b7\u04ee\u04c1\u04c9\u04c8\u04ad\u04cc\u04b9\u04ba",
                                (byte) 59, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Any failure is rethrown unchecked, so it escapes the static initializer and class
            // initialization fails.
            throw sneakyThrow(undeclared);
        }
    }

    public BotHost getOwner() {
        return owner;
    }

    public OwnedLabel(BotHost owner, @Nullable String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    /**
     * Joins owner and tag between the texts in slots 0, 1 and 2; a null tag prints as "null"
     * through string concatenation.
     */
    @Override
    public String toString() {
        return prefixText(prefixIndex & prefixMask, prefixKey) + getOwner() + middleText(middleIndex & middleMask, middleKey)
                + getTag() + suffixText(suffixIndex & suffixMask, suffixKey);
    }

    /**
     * The cast to T is unchecked and erased, so the original throwable leaves unchanged whether it
     * is checked or not; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 caches either the linked call site or the LinkageError from linking, so later calls
     * reuse it without linking again.
     */
    private static String prefixText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // The name argument is used only in c's error message; the lookup inside c does
                // not depend on it.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String, which c's asType supplied and site()
            // verified.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to c, which is shared by all three text sites.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(OwnedLabel.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into a LinkageError, so they are cached and
                // rethrown just like linkage errors.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This must match c's signature (Lookup, String, MethodType) returning Object exactly, because
     * findStatic needs the exact type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Each text site must have this type, since the invokeExact calls pass an int and a long and
     * cast the result to String.
     */
    private static MethodType textSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like prefixText, but caches in cell 2.
     */
    private static String middleText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Works like prefixText, but caches in cell 3.
     */
    private static String suffixText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Keeps one link result per cell in a four-slot atomic array, holding either a value or the
     * LinkageError that stopped linking.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first stored result win; a thread that loses the race reads
            // the winner's entry back, so every caller sees one result per cell.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every call, so a failed link is never tried again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, and a site whose target has any other
                // type is refused.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. Its result
                // then goes through identity for the class in arguments[2], which casts it to that
                // class.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // If the reflective exception already wraps a LinkageError, that error is returned as
            // it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The default is IncompatibleClassChangeError; the checks below replace it for access
            // errors, missing methods or missing fields.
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
            // The cause is set to the original cause when there is one, and otherwise to the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Like sneakyThrow, this rethrows the throwable unchanged and unchecked; the return type
         * only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
