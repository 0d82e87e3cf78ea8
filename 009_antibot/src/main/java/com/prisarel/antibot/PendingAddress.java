/*
 * PendingAddress pairs an IpAddress config with an optional name, and its toString frames both
 * between three text fragments that are produced at runtime. The static initializer sizes two
 * string arrays and fills encodedStrings with encoded text, and a() turns an entry into plain text
 * by Base64-decoding it, decrypting it with a DES-keyed cipher and caching the result in
 * decodedCache. toString reaches its fragments only through the three linkDecode helpers. Each
 * helper builds a MutableCallSite once through the bootstrap method c, keeps it in a shared
 * four-slot AtomicReferenceArray, and invokes its target with an int and a long.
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

public class PendingAddress {
    private static int seedA;
    private static long seedAKey;
    private static int seedB;
    private static long seedBKey;
    private static int seedC;
    private static long seedCKey;
    /**
     * Returned as-is by getConfig and placed between the first and second fragments in toString.
     */
    final IpAddress config;
    /**
     * May be null, in which case string concatenation in toString renders it as the text null.
     */
    @Nullable final String name;
    private static long keyMaterial;
    private static String[] encodedStrings;
    private static String[] decodedCache;
    private static int cacheSize;
    private static int encodedCount;

    static {
        // Integer.reverse(0) is 0, so the first fragment uses index 0.
        seedA = Integer.reverse(0);
        seedAKey = Long.reverse(1571061097810261609L);
        // Java masks int shift counts to their low five bits, so 4 >>> 98 is 4 >>> 2, which is 1,
        // and ~98 + 1 is -98, which masks to 30, so 4 << 30 overflows to 0; seedB is 1.
        seedB = 4 >>> 98 | 4 << ~98 + 1;
        seedBKey = Long.reverse(1571061097810261609L);
        // The only set bit, bit 30, moves to bit 1, so seedC is 2; the three seeds 0, 1 and 2
        // match the three slots of each array.
        seedC = Integer.reverse(1073741824);
        seedCKey = Long.reverse(1571061097810261609L);
        // -1073741824 has only bits 31 and 30 set, and reversing moves them to bits 1 and 0, so
        // cacheSize is 3.
        cacheSize = Integer.reverse(-1073741824);
        // 96 >>> 5 is 3, and the shift count -5 masks to 27, which pushes both set bits of 96 past
        // bit 31, so the left part is 0 and encodedCount is 3.
        encodedCount = 96 >>> 5 | 96 << -5;
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        // Must run after both arrays are allocated, because it writes into encodedStrings.
        initEncodedStrings();
    }

    public IpAddress getConfig() {
        return this.config;
    }

    @Nullable
    public String getName() {
        return this.name;
    }

    /**
     * Initializes encoded strings array.
     * Strings are stored encoded and lazy-decoded on first use.
     */
    private static void initEncodedStrings() {
        try {
            keyMaterial = -7607047091023400020L;
            // The same constant is XORed into the session key in a(), so both derive their DES key
            // bytes the same way.
            long key = keyMaterial ^ 0xde112cb181455e00L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (51 + 17), (byte) (54 + 15),
                    (byte) (31 + 52), (byte) (31 + 16), (byte) (23 + 44), (byte) (18 + 48), (byte) (28 + 39),
                    (byte) (23 + 24), (byte) (55 + 25), (byte) (55 + 20), 67, (byte) (36 + 47), 53, (byte) (22 + 58),
                    (byte) (33 + 64), (byte) (24 + 76), (byte) (27 + 73), (byte) (35 + 70), (byte) (104 + 6),
                    (byte) (22 + 81)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (17 + 51), 69, 83},
                    StandardCharsets.UTF_8));
            // Big-endian bytes of the key
            byte[] keyBytes = new byte[8];
            // The byte loop stores the key most-significant byte first; shifting left by i * 8 and
            // then unsigned right by 56 isolates byte i, so for i = 1 the second-highest byte
            // lands in keyBytes[1].
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds set to 1 the loop runs once, so only the case 0 branch fills the three
            // slots.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = Cipher3.unmask("\u0581\u059e\u057d\u056d\u05a7\u057f\u0582\u0593\u05ab\u0591\u0592\u059a\u05b6\u05bf\u05a8\u05b1\u0599\u05bc\u0595\u05c0\u05a1\u05a2\u05c6\u0589\u05c2\u05a7\u05ab\u0597\u0599\u05c5\u05a3\u059d\u05a3\u058f\u058f\u05c9\u0592\u0593\u05ca\u05b5\u05a9\u0595\u05c6\u05ba\u05cf\u05bf\u05dd\u05bb\u05db\u05e1\u05c0\u059b\u05bc\u05af\u05ac\u05ad",
                                (byte) 125, 70);
                        encodedStrings[1] = StringDecoderK.decode("\u01c4\u01cb\u01d4\u01ea\u01e1\u01bf\u01eb\u01e1\u01ba\u01f6\u01d1\u01d8\u01dc\u01dd\u01bc\u01db\u0201\u0200\u01be\u01c1\u01d4\u0205\u01cc\u01cd",
                                (byte) 125, 66);
                        encodedStrings[2] = Cipher8.decode("\u057c\u05a0\u0585\u05a5\u0596\u0574\u05a7\u05a9\u05b6\u057a\u05ae\u0581",
                                (byte) 125, 69);
                        break;
                    case 1:
                        encodedStrings[0] = Cipher10.decode("\u0574\u0591\u0570\u0560\u059a\u0572\u0575\u0586\u059e\u0584\u0585\u058d\u05a9\u05b2\u059b\u05a4\u058c\u05af\u0588\u05b3\u0594\u0595\u05b9\u057c\u05b5\u059a\u059e\u058a\u058c\u05b8\u0596\u0590\u0596\u0582\u0582\u05bc\u0585\u0586\u05bd\u05a8\u059c\u0588\u05bb\u05aa\u058d\u05ae\u05aa\u059f\u05a3\u05c5\u0594\u05b0\u0597\u05b2\u059f\u05a0",
                                (byte) 125, 67);
                        encodedStrings[1] = Cipher3.decode("\u0584\u058b\u0594\u05aa\u05a1\u057f\u05ab\u05a1\u057a\u05b6\u0591\u0598\u0591\u0596\u05be\u0591\u05b4\u0594\u0580\u05a6\u0596\u058f\u058c\u058d",
                                (byte) 125, 69);
                        encodedStrings[2] = StringDecoderF.decode("\u05af\u0581\u0574\u0580\u05ab\u05a5\u05ab\u05b6\u0570\u05b6\u0588\u0581",
                                (byte) 125, 69);
                        break;
                    case 2:
                        encodedStrings[0] = MessageKeys.decode("\u0582\u057d\u056d\u0584\u0592\u05b4\u056f\u05b0\u05b0\u05b3\u0576\u05af\u05bb\u0579\u05b2\u059d\u05b3\u05ba\u05a1\u0580\u05b4\u059f\u058c\u058d",
                                (byte) 125, 69);
                        break;
                    case 4:
                        encodedStrings[0] = StringUnmasker.decode("\u056e\u0584\u05ab\u056d\u058c\u0596\u0596\u0570\u0587\u05b5\u0585\u05b2\u05ab\u05b3\u05a8\u057a\u0599\u0582\u0580\u05b0\u0586\u05b1\u057e\u057b\u05b2\u05c9\u05ab\u0586\u05ae\u0599\u05ae\u05c1",
                                (byte) 125, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked or not, leave a static initializer unwrapped; a
            // failure here stops the class from initializing.
            throw rethrow(thrown);
        }
    }

    public PendingAddress(IpAddress config, @Nullable String name) {
        this.config = config;
        this.name = name;
    }

    /**
     * Decrypts the encoded string at the given index and caches the result.
     * @param index the index of the encoded string
     * @param session key seed for decryption
     * @return the decoded and decrypted string
     */
    private static String a(final int index, final long session)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Called with an index in 0..2, since both arrays hold three entries; any other index
        // throws ArrayIndexOutOfBoundsException.
        final long runtimeKey = session ^ 4L ^ 0xDE112CB181455E00L;

        // On a cache hit this method builds no cipher at all; the cipher and key factory are
        // created again for each miss.
        if (decodedCache[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (3 + 65), (byte) (44 + 25), 83,
                        (byte) (43 + 4), (byte) (65 + 2), (byte) (63 + 3), (byte) (29 + 38), 47, (byte) (42 + 38),
                        (byte) (11 + 64), (byte) (64 + 3), (byte) (12 + 71), (byte) (15 + 38), (byte) (70 + 10),
                        (byte) (32 + 65), (byte) (66 + 34), (byte) (9 + 91), (byte) (31 + 74), (byte) (27 + 83),
                        (byte) (101 + 2)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (10 + 73)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Only failures in looking up the cipher or key factory are wrapped here;
                // key-spec, init and padding failures propagate as the declared checked
                // exceptions.
                throw new RuntimeException(ProtocolTextDecoder.decode("\u0132\u013f\u013e\u0101\u0141\u013d\u0138\u0141\u014c\u013b\u0108\u013b\u0149\u0150\u0146\u0140\u014e\u0154\u0110\u049b\u048c\u0477\u0488\u0486\u04a3\u049a\u04a4",
                        (byte) 40, 66));
            }
            // Big-endian bytes of the key
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (runtimeKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (runtimeKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted in one doFinal call and read as UTF-8,
            // and the result stays cached for the life of the class.
            decodedCache[index] = new String(cipher.doFinal(
                Base64.getDecoder().decode(encodedStrings[index])
            ), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Acts as the bootstrap method: it finds a static method of this class, adapts it with asType
     * to the caller's MethodType, and wraps it in a MutableCallSite. The name argument is used
     * only in the failure message.
     */
    private static Object c(MethodHandles.Lookup key, String name, MethodType type) {
        try {
            return new MutableCallSite(key.findStatic(PendingAddress.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB2.decode("\u0139\u015b\u015d\u013d\u0161\u0180\u0178\u018e\u017a\u0149\u0187\u017d\u018b\u0185\u014e\u0173\u0195\u0194\u018c\u0192\u018c\u0161", (byte) 73, 66), PendingAddress.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or type-adaptation failure becomes a RuntimeException whose message
            // appends the requested name and type; the original exception is kept as the cause.
            throw new RuntimeException(StringDecoderC.decode("\u0174\u0181\u0180\u0143\u0183\u017f\u017a\u0183\u018e\u017d\u014a\u017d\u018b\u0192\u0188\u0182\u0190\u0196\u0152\u04dd\u04ce\u04b9\u04ca\u04c8\u04e5\u04dc\u04e6\u0166", (byte) 73, 65) + name + ErrorTextDecoder.decode("\u04ca", (byte) 73, 67) + type.toString(), e);
        }
    }

    @Override
    public String toString() {
        // Each fragment call links its call site on first use, so the first toString may throw a
        // LinkageError or a decryption failure where later calls would not.
        return linkDecodeA(seedA, seedAKey) + getConfig() + linkDecodeB(seedB, seedBKey) + getName() + linkDecodeC(seedC, seedCKey);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original throwable is rethrown unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(x).
        throw (T) thrown;
    }

    private static String linkDecodeA(int key, long k) {
        // Slot 0 holds this helper's call site; slots 1, 2 and 3 hold the bootstrap handle and the
        // B and C sites, which fills the four-slot array.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                // The LinkageError is recorded in the slot, so every later call rethrows that same
                // error instead of trying to link again.
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to equal (int, long)String exactly, and
            // CallLinkage.site has already checked that against decodeType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, k);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The bootstrap handle is resolved once and shared by all three linkDecode helpers.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1,
                        MethodHandles.lookup().findStatic(PendingAddress.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be stored and rethrown like the others.
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature (Lookup, String, MethodType) that c declares, with
        // Object as its return type.
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decodeType() {
        // The (int, long)String type each call site must present; c adapts its target to it with
        // asType.
        Class<?>[] params = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, params);
    }

    private static String linkDecodeB(int key, long k) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, k);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String linkDecodeC(int key, long k) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, k);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int idx, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored in a slot, so under a race every
            // thread ends up using the same linkage, whether value or error.
            cells.compareAndSet(idx, null, new CallLinkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (this.error != null) {
                // Holds exactly one of value or error; a stored error is thrown on every get.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bma, Object ... args) {
            try {
                // args are the lookup, the name and the MethodType, so args[2] in the type check
                // below is the expected call-site type.
                Object result = bma.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                // Errors such as LinkageError pass through as they are, while any other throwable
                // is wrapped in BootstrapMethodError.
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bma, Object ... args) {
            try {
                // Rejects a bootstrap handle with fewer than two parameters or whose first
                // parameter is not a Lookup, before invoking it.
                if (bma.type().parameterCount() < 2 || bma.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Routing the result through an identity handle for the class in args[2] converts
                // it to that class on invoke.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bma.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError error;
            // A LinkageError already inside the reflective exception is returned directly, with no
            // new wrapper.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            // IncompatibleClassChangeError is the default; each later instanceof check replaces it
            // with a more specific error for access, method or field failures.
            error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the inner cause when there is one, and otherwise the
            // reflective exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Same erased-cast rethrow as the outer rethrow, so failures from invokeExact reach
            // the caller unwrapped.
            throw (T) t;
        }
    }
}
