/*
 * Holds one expected settings object and, when resolve gets a different one, throws an
 * IllegalStateException whose message text comes from two encrypted strings decrypted on demand.
 * The static initializer sizes two-slot string arrays, then loadStrings fills the encrypted slots
 * with Base64 text. Decryption runs through lazily linked method-handle call sites: each site is
 * built by the bootstrap c, whose target a turns a seed into an eight-byte DESKeySpec key,
 * decrypts the slot with a zero IV and caches the plaintext. Linked sites, the bootstrap handle
 * and any linkage errors share the three-cell CallSiteLinkage.cells array.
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

public class EncryptedStringResolver extends HandlerTriple {
    /**
     * Integer.reverse(0) is 0, so the first message part in resolve comes from slot 0.
     */
    private static int firstMessageIndex = Integer.reverse(0);
    /**
     * Same reversed constant as secondMessageKey, so both message parts pass the same seed to a.
     */
    private static long firstMessageKey = Long.reverse(3116764741277968587L);
    /**
     * The only settings instance resolve accepts, compared by reference rather than equals.
     */
    private final AntiBotSettings key;

    private static long keySeed;
    /**
     * Base64 ciphertext per slot, written by loadStrings; a decodes a slot only on its first use.
     */
    private static String[] encryptedStrings;
    /**
     * Cache of plaintext; a null slot means not yet decrypted, and a fills it so later calls skip
     * the cipher.
     */
    private static String[] decryptedStrings;
    private static int secondMessageIndex;
    private static long secondMessageKey;

    /**
     * Integer.reverse(-1) is -1 with all bits set, so masking secondMessageIndex with it leaves 1
     * unchanged.
     */
    private static int indexMask;

    private static int decryptedCount;

    private static int encryptedCount;

    // Bootstrap method for the call sites; resolved by name in bootstrapHandle()
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The type passed in is (int,long)String from decryptType, and asType adapts a's handle to
        // it, so a signature mismatch fails here and is wrapped below.
        try {
            // links to the static method "a"
            return new MutableCallSite(lookup.findStatic(EncryptedStringResolver.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TextDecoder.decode("\u04b8\u04da\u04dc\u04bc\u04e0\u04ff\u04f7\u050d\u04f9\u04c8\u0506\u04fc\u050a\u0504\u04cd\u04f2\u0514\u0513\u050b\u0511\u050b\u04e0", (byte) 73, 68), EncryptedStringResolver.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message carries the requested site name and type so a failed link can be traced
            // to its site.
            throw new RuntimeException(CharDecoder.decode("\u04f3\u0500\u04ff\u04c2\u0502\u04fe\u04f9\u0502\u050d\u04fc\u04c9\u04fc\u050a\u0511\u0507\u0501\u050f\u0515\u04d1\u0866\u086d\u0860\u085c\u086a\u0848\u085e\u083e\u0867\u04e6", (byte) 73, 68) + name + LiteralDecoder.unscramble("\u053f", (byte) 73, 70) + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from c
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Both call sites pass the same seed, so every slot is decrypted with the same key.
        long derived = seed ^ 0x2dL ^ 0x9129102dcdedb550L;
        // Precondition: index must be 0 or 1, the two slots; any other index throws
        // ArrayIndexOutOfBoundsException.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                // Algorithm names come from byte arrays; if the provider lacks either, the failure
                // becomes the unchecked RuntimeException below.
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder.decode("\u0460\u046d\u046c\u042f\u046f\u046b\u0466\u046f\u047a\u0469\u0436\u0469\u0477\u047e\u0474\u046e\u047c\u0482\u043e\u07d3\u07da\u07cd\u07c9\u07d7\u07b5\u07cb\u07ab\u07d4", (byte) 24, 68));
            }

            // Key bytes are derived in big-endian order; for derived 0x0102030405060708 the array
            // is {1,2,3,4,5,6,7,8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(derived >>> 56));

            for(int i = 1; i < 8; ++i) {
                // Shifting left by i*8 drops the i higher bytes and >>> 56 keeps the next one;
                // with the example value, i = 1 yields 0x02.
                keyBytes[i] = (byte)((int)(derived << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, the DES block size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // A wrong key or damaged text throws BadPaddingException, which leaves a and passes
            // unchanged through the call site.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static void loadStrings() {
        try {
            keySeed = -3235930705034804487L;
            // Unlike a, this derivation XORs only the second constant, not 0x2d.
            long seed = keySeed ^ 0x9129102dcdedb550L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(seed >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count fixed at 1 the loop runs once, so only case 0 executes and it fills both
            // slots 0 and 1.
            int count = 1;
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0:
                        // Stored still encrypted; decryption waits until a is first called for
                        // this slot.
                        encryptedStrings[0] = LiteralDecoder.unwrap("\u014e\u0159\u0179\u0156\u018a\u0158\u0177\u0196\u0173\u018d\u018a\u0160\u017a\u0161\u01a7\u0173\u0168\u0171\u0162\u0162\u019e\u018b\u016c\u017d\u0184\u0171\u018d\u0182\u01ae\u01af\u0174\u01ac\u0186\u018a\u0195\u019a\u01b2\u01a9\u019f\u0192\u0172\u0178\u01a1\u01c3\u01a4\u01ad\u01c1\u01c2\u01a8\u0196\u0196\u0184\u018a\u01b6\u01a2\u01a6\u01ca\u018e\u01c4\u019b\u01bf\u01a8\u01c8\u01a2\u01d2\u01ce\u019a\u01ce\u01c7\u01cf\u01b8\u01dd\u019d\u01b0\u01db\u01e4\u01d7\u01e6\u01a4\u01b6\u01d1\u01ca\u01b4\u01c2\u01d9\u01bc\u01b7\u01e8\u01b8\u01be\u01ce\u01c6\u01e0\u01f6\u01f5\u01e1\u01f3\u01b0\u01f8\u01b6\u01bc\u01fb\u01f4\u01e0\u01ba\u01f1\u01fc\u01c7", (byte) 80, 65);
                        encryptedStrings[1] = StringUnmasker.decode("\u04f3\u04dd\u04f1\u04fc\u0500\u04e2\u051e\u0503\u0520\u0517\u0522\u04ed", (byte) 80, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = CharDecoder.unwrap("\u014e\u0159\u0179\u0156\u018a\u0158\u0177\u0196\u0173\u018d\u018a\u0160\u017a\u0161\u01a7\u0173\u0168\u0171\u0162\u0162\u019e\u018b\u016c\u017d\u0184\u0171\u018d\u0182\u01ae\u01af\u0174\u01ac\u0186\u018a\u0195\u019a\u01b2\u01a9\u019f\u0192\u0172\u0178\u01a1\u01c3\u01a4\u01ad\u01c1\u01c2\u01a8\u0196\u0196\u0184\u018a\u01b6\u01a2\u01a6\u01ca\u018e\u01c4\u019b\u01bf\u01a8\u01c8\u01a2\u01d2\u01ce\u019a\u01ce\u01c7\u01cf\u01b8\u01dd\u019d\u01b0\u01db\u01e4\u01d7\u01e6\u01a4\u01b6\u01d1\u01ca\u01b4\u01c2\u01d9\u01bc\u01b7\u01e8\u01b8\u01be\u01ce\u01c6\u01e0\u01f6\u01f5\u01e1\u01e0\u01e2\u01b4\u01c5\u01e6\u01d9\u01f7\u01cd\u01d9\u01d6\u0200\u01c7", (byte) 80, 65);
                        encryptedStrings[1] = TextUnmasker.reveal("\u04e9\u050d\u050d\u04d9\u04ed\u0516\u050c\u0502\u0518\u0519\u0512\u04ed", (byte) 80, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringUnmasker.reveal("\u051c\u04d6\u0514\u04e9\u04ef\u051a\u04ec\u04db\u04f0\u0528\u0510\u04fe\u0528\u0518\u04e7\u0516\u0522\u0521\u0505\u051b\u050f\u050b\u04f8\u04f9", (byte) 80, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringUnmasker.reveal("\u04dc\u050d\u04f8\u051e\u0521\u051c\u04de\u0526\u0522\u04d9\u0528\u04fe\u04e4\u04f3\u04fc\u051a\u04fa\u051f\u04ec\u0505\u0513\u04fb\u04f8\u04f9", (byte) 80, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Failures leave unchanged via rethrow, and since this runs from the static
            // initializer, non-Error failures surface as ExceptionInInitializerError when the
            // class is first initialized.
            throw rethrow(thrown);
        }
    }

    /**
     * Two HandlerTriple arguments are passed as null; the settings instance is kept for the
     * identity check in resolve.
     */
    public EncryptedStringResolver(VarIntPacket packet, AntiBotSettings key) {
        super(packet, null, null);
        this.key = key;
    }

    @Override
    @Nullable
    public VarIntPacket resolve(AntiBotSettings settings) {
        // Reference comparison: an equal but distinct settings object still fails.
        if (settings != this.key) {
            // Message order is slot 0 text, given settings, slot 1 text (1 & -1 = 1), expected
            // settings; decryption happens only once a mismatch occurs.
            throw new IllegalStateException(firstSiteString(firstMessageIndex, firstMessageKey) + settings + secondSiteString(secondMessageIndex & indexMask, secondMessageKey) + this.key);
        } else {
            return super.fallback;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String firstSiteString(int index, long seed) {
        // Cell 0 caches the linked site for slot 0, so linking happens only while the cell is
        // empty.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);

        if (linked == null) {
            try {
                // keep stores with compareAndSet, so when two threads link at once the first
                // stored result wins and both use it.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                // A LinkageError is cached too, so every later call rethrows it from get instead
                // of retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call type to be exactly (int,long)String, hence the String
            // cast and the int and long arguments.
            return ((String)((CallSite)linked.get()).getTarget().invokeExact(index, seed));
        } catch (Throwable thrown) {
            // Exceptions from a, including checked crypto ones, are rethrown unchanged.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to c shared by both sites, so c is looked up once.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedStringResolver.class, "c", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become LinkageErrors via failure so they can be cached like
                // other link errors.
                linked = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, (Object)null, error);
            }
        }

        // get throws the cached error if the lookup failed.
        return ((MethodHandle)linked.get());
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        // Must match c's signature (Lookup, String, MethodType) returning Object, or findStatic
        // fails.
        return (MethodType.methodType(Object.class, parameters));
    }

    private static MethodType decryptType() {
        Class[] parameters = new Class[]{int.class, long.class};
        return (MethodType.methodType(String.class, parameters));
    }

    private static String secondSiteString(int index, long seed) {
        // Same steps as firstSiteString, using cell 2 and a different site name, so the two sites
        // link separately though both target a.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return ((String)((CallSite)linked.get()).getTarget().invokeExact(index, seed));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Cells 0 and 2 hold the call sites, cell 1 the bootstrap handle; an empty cell means not
         * yet linked.
         */
        static final AtomicReferenceArray<EncryptedStringResolver.CallSiteLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static EncryptedStringResolver.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // Returning cells.get rather than the new holder makes a thread that lost the race
            // adopt the winner's result.
            cells.compareAndSet(cell, null, new EncryptedStringResolver.CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Arguments are lookup, name and type in that order, so arguments[2] is the
                // requested MethodType.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup first; the result goes through an identity
                // handle of the class in arguments[2], which casts it, and a mismatch ends as
                // BootstrapMethodError.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            // A cause that is already a LinkageError is reused as is.
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError)thrown.getCause();
            } else {
                // Default for other reflective failures; the checks below replace it for disjoint
                // exception types, so at most one applies.
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The cause is the original's cause, or the exception itself when it has none.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        // Shift counts are taken mod 32, so this is 4096 >>> 12 | 4096 << 20: 1 | 0, giving 1.
        secondMessageIndex = (4096 >>> 76 | 4096 << ~76 + 1) & ~0;
        indexMask = Integer.reverse(-1);
        secondMessageKey = Long.reverse(3116764741277968587L);
        // Reversing bit 30 moves it to bit 1, so the count is 2.
        decryptedCount = Integer.reverse(1073741824);
        // Likewise 2048 >>> 10 is 2 and 2048 << 22 overflows to 0, giving 2.
        encryptedCount = (2048 >>> 202 | 2048 << ~202 + 1) & ~0;
        // Both arrays must exist before loadStrings writes into them, so this order is required.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        loadStrings();
    }
}
