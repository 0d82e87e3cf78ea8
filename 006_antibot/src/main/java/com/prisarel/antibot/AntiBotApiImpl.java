/*
 * Implements the anti-bot API so that registerListener, unregisterListener and registerHandler
 * each throw UnsupportedOperationException with a message decrypted on demand. The static
 * initializer sets the index and key fields for each method, sizes both string arrays at three,
 * and fills encrypted through initStrings. Each API method hands an index and a long key to its
 * link method. On first use, that method builds a MutableCallSite through bootstrap c, typed (int,
 * long) to String, and invokes its target. CallSiteLinker keeps each linked object or linkage
 * failure in one of four shared cells, so linking happens once per cell and later calls reuse or
 * rethrow it.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.event.Event;
import com.prisarel.antibot.api.event.EventHandler;
import com.prisarel.antibot.api.nAntiBotAPI;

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

public class AntiBotApiImpl implements nAntiBotAPI {

    private static long registerKey;
    /**
     * Shifting zero in either direction stays zero, so this is 0, the register method's string
     * index once masked.
     */
    private static int registerIndexBits = (0 >>> 207 | 0 << ~207 + 1) & ~0;
    /**
     * Shift distances use only their low five bits: 174 becomes 14 and -174 becomes 18, so -1 >>>
     * 14 OR -1 << 18 sets every bit and the mask is -1, leaving registerIndexBits unchanged when
     * ANDed.
     */
    private static int registerIndexMask = -1 >>> 174 | -1 << -174;
    private static int unregisterIndex;
    private static long unregisterKey;
    private static long unregisterKeyMask;
    private static int handlerIndex;
    private static long handlerKey;
    private static long handlerKeyMask;
    private static int decryptedCount;
    private static int encryptedCount;
    private static long seed;
    private static String[] decrypted;
    private static String[] encrypted;

    static {
        registerKey = Long.reverse(-5867124607781705105L);
        // A rotate right by 26: 2^26 >>> 26 is 1 and 2^26 << 6 overflows to 0, so unregisterIndex
        // is 1.
        unregisterIndex = 67108864 >>> 26 | 67108864 << ~26 + 1;
        // Same value as handlerKey, and unregisterKeyMask equals handlerKeyMask, so the unregister
        // and handler paths pass identical keys.
        unregisterKey = Long.reverse(-8893543557374678417L);
        unregisterKeyMask = Long.reverse(3026418949592973312L);
        // Reversing bit 30 lands it on bit 1, giving 2, the third slot of the string arrays.
        handlerIndex = Integer.reverse(1073741824);
        handlerKey = Long.reverse(-8893543557374678417L);
        handlerKeyMask = Long.reverse(3026418949592973312L);
        // Bits 31 and 30 reverse to bits 0 and 1, giving 3, so both arrays get length 3, one slot
        // per API method.
        decryptedCount = Integer.reverse(-1073741824);
        encryptedCount = Integer.reverse(-1073741824);
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        // Must run after the arrays exist, since it writes into encrypted.
        initStrings();
    }

    private final AntiBotConfig core;

    @Override
    public <T extends Event> void registerListener(Class<T> event, EventHandler<T> handler) {
        // The index is 0 & -1 = 0; the link method returns the decrypted message, which becomes
        // the exception text.
        throw new UnsupportedOperationException(linkRegisterListener(registerIndexBits & registerIndexMask, registerKey));
    }

    @Override
    public <T extends Event> void unregisterListener(Class<T> event, EventHandler<T> handler) {
        // Index 1, with the key XORed by its mask before it reaches the linked target.
        throw new UnsupportedOperationException(linkUnregisterListener(unregisterIndex, unregisterKey ^ unregisterKeyMask));
    }

    @Override
    public <T extends Event> void registerHandler(EventHandler<T> handler) {
        // Index 2, carrying the same key as the unregister path.
        throw new UnsupportedOperationException(linkRegisterHandler(handlerIndex, handlerKey ^ handlerKeyMask));
    }

    public AntiBotApiImpl(AntiBotConfig core) {
        this.core = core;
    }

    // Decrypts and caches the string at the given index; resolved by name from the bootstrap method c
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with 0x54 and with the same 64-bit constant initStrings uses,
        // giving the DES key material.
        long derived = key ^ 0x54L ^ 0xbdf22faee2998941L;
        // Decryption runs once per index and later calls return the cached string; threads racing
        // past this check each decrypt and store the same result.
        if (AntiBotApiImpl.decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (25 + 44), (byte) (66 + 17),
                        (byte) (7 + 40), (byte) (35 + 32), (byte) (13 + 53), (byte) (7 + 60), (byte) (12 + 35),
                        (byte) (32 + 48), (byte) (49 + 26), (byte) (57 + 10), (byte) (8 + 75), (byte) (36 + 17),
                        (byte) (48 + 32), (byte) (73 + 24), (byte) (63 + 37), (byte) (84 + 16), (byte) (55 + 50), 110,
                        (byte) (39 + 64)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (47 + 21), 69, (byte) (50 + 33)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory surfaces as an unchecked
                // exception with a decoded message.
                throw new RuntimeException(DescriptorDecoder.decodeError("\u0194\u01a1\u01a0\u0163\u01a3\u019f\u019a\u01a3\u01ae\u019d\u016a\u019d\u01ab\u01b2\u01a8\u01a2\u01b0\u01b6\u0172\u04d8\u050c\u0501\u04f0\u0510\u04fd\u0505\u04e6\u0505\u0514",
                        (byte) 89, 65));
            }
            // Splits the long into eight bytes, most significant first: shifting left by 8k and
            // then right by 56 isolates byte k, so 0x0102030405060708 yields 1, 2, and so on up to
            // 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derived >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (derived << k * 8 >>> 56);
            }
            // Decrypts with an all-zero 8-byte initialization vector, matching the DES block size.
            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; its decoded bytes are decrypted and read as UTF-8
            // before caching.
            AntiBotApiImpl.decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(AntiBotApiImpl.encrypted[index])), StandardCharsets.UTF_8);
        }
        return AntiBotApiImpl.decrypted[index];
    }

    private static void initStrings() {
        try {
            seed = -695827907132274399L;
            // Derives key bytes the same way as a, with the seed XORed against the shared
            // constant.
            long key = seed ^ 0xbdf22faee2998941L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (5 + 63), (byte) (30 + 39),
                    (byte) (31 + 52), (byte) (20 + 27), 67, (byte) (36 + 30), (byte) (41 + 26), (byte) (27 + 20),
                    (byte) (77 + 3), (byte) (24 + 51), (byte) (13 + 54), (byte) (58 + 25), 53, (byte) (54 + 26),
                    (byte) (46 + 51), (byte) (62 + 38), (byte) (27 + 73), (byte) (79 + 26), (byte) (19 + 91),
                    (byte) (62 + 41)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (14 + 55),
                    (byte) (3 + 80)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Step 0 fills slots 0, 1 and 2, the three indices the API methods pass.
                        encrypted[0] = RegisterMessageDecoder.decode("\u0519\u04e0\u050c\u04ff\u0509\u0525\u04ee\u04f4\u0527\u04ef\u04f2\u0509\u0531\u04f9\u0527\u052b\u04f4\u052e\u0536\u052c\u050b\u050c\u053c\u0535\u0504\u0511\u051b\u0534\u051c\u0508\u054a\u050c",
                                (byte) 85, 67);
                        encrypted[1] = UnregisterMessageDecoder.decode("\u018e\u0155\u0181\u0174\u017e\u019a\u0163\u0169\u019c\u0164\u0167\u017e\u01a6\u016e\u019c\u01a0\u0169\u01a3\u01ab\u01a1\u0180\u0181\u01b1\u01aa\u0179\u0186\u0190\u01a9\u0191\u017d\u01bf\u0181",
                                (byte) 85, 65);
                        encrypted[2] = HandlerMessageDecoder.decode("\u0519\u04e0\u050c\u04ff\u0509\u0525\u04ee\u04f4\u0527\u04ef\u04f2\u0509\u0531\u04f9\u0527\u052b\u04f4\u052e\u0536\u052c\u050b\u050c\u053c\u0535\u0504\u0511\u051b\u0534\u051c\u0508\u054a\u050c",
                                (byte) 85, 67);
                        break;
                    case 1:
                        encrypted[0] = ErrorMessageDecoder.decodeFallbackRegister("\u0519\u04e0\u050c\u04ff\u0509\u0525\u04ee\u04f4\u0527\u04ef\u04f2\u0509\u0531\u04f9\u0527\u052b\u04f4\u052e\u0536\u052c\u050b\u050e\u0538\u052c\u0543\u0536\u0505\u0547\u0542\u0515\u0546\u054c",
                                (byte) 85, 68);
                        encrypted[1] = FallbackUnregisterDecoder.decode("\u018e\u0155\u0181\u0174\u017e\u019a\u0163\u0169\u019c\u0164\u0167\u017e\u01a6\u016e\u019c\u01a0\u0169\u01a3\u01ab\u01a1\u0180\u0182\u01af\u01a6\u01b9\u0191\u01b0\u01a5\u018b\u01bc\u017e\u01ac",
                                (byte) 85, 66);
                        encrypted[2] = FallbackHandlerDecoder.decode("\u0519\u04e0\u050c\u04ff\u0509\u0525\u04ee\u04f4\u0527\u04ef\u04f2\u0509\u0531\u04f9\u0527\u052b\u04f4\u052e\u0536\u052c\u050b\u0513\u04fb\u053d\u052f\u053a\u0524\u0511\u051d\u0526\u053b\u0518",
                                (byte) 85, 68);
                        break;
                    case 2:
                        encrypted[0] = AlternateRegisterDecoder.decode("\u0586\u057d\u058b\u055c\u0540\u057e\u054f\u0571\u0560\u054a\u057d\u054c\u0597\u0553\u0554\u0588\u0553\u0570\u055b\u0591\u059c\u0596\u0597\u05a2\u058d\u0592\u0583\u0579\u05a4\u0576\u059a\u05a2",
                                (byte) 85, 70);
                        break;
                    case 4:
                        encrypted[0] = ShortTextDecoder.decode("\u051f\u051f\u0524\u04ec\u0506\u050d\u04ea\u0514\u0514\u052c\u0517\u04fc",
                                (byte) 85, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable without wrapping; a non-Error escaping the static
            // initializer then becomes ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased, so the throwable leaves unchanged without being declared; the
     * RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Bootstrap for the call sites below; resolved by name in bootstrapHandle
    private static Object c(MethodHandles.Lookup caller, String name, MethodType callSiteType) {
        try {
            // Looks up a static method of this class by an encoded name and descriptor, then
            // asType adapts it to the call site's type so invokeExact on the site matches.
            MethodHandle target = caller.findStatic(AntiBotApiImpl.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeDescriptor("\u045b\u047d\u047f\u045f\u0483\u04a2\u049a\u04b0\u049c\u046b\u04a9\u049f\u04ad\u04a7\u0470\u0495\u04b7\u04b6\u04ae\u04b4\u04ae\u0483", (byte) 42, 67), AntiBotApiImpl.class.getClassLoader()));
            return new MutableCallSite(target.asType(callSiteType));
        } catch (Exception ex) {
            // The message appends the requested name and call-site type.
            throw new RuntimeException(ErrorMessageDecoder.decodeError("\u0496\u04a3\u04a2\u0465\u04a5\u04a1\u049c\u04a5\u04b0\u049f\u046c\u049f\u04ad\u04b4\u04aa\u04a4\u04b2\u04b8\u0474\u07da\u080e\u0803\u07f2\u0812\u07ff\u0807\u07e8\u0807\u0816\u048a", (byte) 42, 67) + name + SeparatorDecoder.decode("\u010d", (byte) 42, 66) + callSiteType.toString(), ex);
        }
    }

    private static String linkRegisterListener(int index, long key) {
        // Cell 0 holds this method's call site; reading it first avoids bootstrapping on every
        // call.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // The name argument reaches c, which uses it only in its error message;
                // decryptType supplies (int, long) to String, which site checks against the
                // target.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(AntiBotApiImpl.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                // Storing the LinkageError makes every later call rethrow that same error instead
                // of relinking.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature, which the argument
            // types and the String cast supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, unwrapped.
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle shared by the three link methods.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotApiImpl.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so the cell
                // can store them.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        // Throws the stored error if the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkUnregisterListener(int index, long key) {
        // Cell 2; otherwise this follows the same steps as linkRegisterListener.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(AntiBotApiImpl.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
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

    private static String linkRegisterHandler(int index, long key) {
        // Cell 3; otherwise this follows the same steps as linkRegisterListener.
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(AntiBotApiImpl.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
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

    // Lazily links call sites and caches the result or the linkage failure per cell
    private static final class CallSiteLinker {

        /**
         * Four cells: 0 for register, 1 for the bootstrap handle, 2 for unregister and 3 for
         * handler; keep writes each at most once.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first value stored; returning the cell's content makes
            // racing threads all use that winner, even when their own value was discarded.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * A failed link keeps failing, because the stored error is thrown on each access.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the expected MethodType; the result must be a CallSite whose target has
         * exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object cs = bootstrap.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) cs).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first, then passes
         * its result through an identity handle for the class in args[2], which checks it against
         * that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object made = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(made);
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Defaults to IncompatibleClassChangeError; the checks below narrow it for access,
            // missing-method and missing-field failures.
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
            // Keeps the underlying cause, or the exception itself when it has none.
            return (LinkageError) error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
