/*
 * Wraps a prefix and suffix pair whose text form is built from five strings kept encrypted in a
 * static table and decrypted on first use. The static initializer computes table indexes and keys,
 * allocates both tables, then fills the encoded table. Each decodeN method lazily links a
 * MutableCallSite through the bootstrap c, and the site's target decrypts one entry and caches it
 * in decodedTable. Linkage results and linkage failures are memoized per slot in
 * InvokeDynamicLinkage.cells, so the first stored result for a slot is reused by every later call.
 * of() and toString() are the only callers of the decode methods.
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

public class ObfuscatedString {

    /**
     * encodedTable holds the Base64 ciphertext for each index, and decodedTable is a parallel
     * cache that stays null at an index until that entry is first decrypted.
     */
    private static String[] encodedTable;
    private static String[] decodedTable;
    /**
     * Both sizes come from Integer.reverse(-1610612736): bits 31 and 29 move to bits 0 and 2,
     * giving 5, which matches the entries 0 to 4 written in initTables.
     */
    private static int decodedTableSize;
    private static int encodedTableSize;
    private static long keySeed;
    /**
     * Integer.reverse(0) is 0 and Integer.reverse(-1) is -1, so replaceTargetIndex &
     * replaceTargetMask in of() is index 0.
     */
    private static int replaceTargetIndex = Integer.reverse(0);
    private static int replaceTargetMask = Integer.reverse(-1);
    private static long replaceTargetKey;
    private static int replacementIndex;
    private static long replacementKey;
    private static long replacementKeyMask;
    private static int headIndex;
    private static long headKey;
    private static int middleIndex;
    private static long middleKey;
    private static long middleKeyMask;
    private static int tailIndex;
    private static int tailIndexMask;
    private static long tailKey;

    static {
        // replaceTargetKey, headKey and tailKey reverse the same constant, so entries 0, 2 and 4
        // share one key; entries 1 and 3 share replacementKey/middleKey XOR the same mask.
        replaceTargetKey = Long.reverse(7316942949888016779L);
        // Rotates 8192 right by 45, which is 13 after masking to 5 bits: 8192 >>> 13 is 1 and 8192
        // << 19 overflows to 0, so replacementIndex is 1.
        replacementIndex = (8192 >>> 45 | 8192 << ~45 + 1) & ~0;
        replacementKey = Long.reverse(6884597385660449163L);
        replacementKeyMask = Long.reverse(4179340454199820288L);
        // Reversing bit 30 of 1073741824 gives bit 1, so headIndex is 2.
        headIndex = Integer.reverse(1073741824);
        headKey = Long.reverse(7316942949888016779L);
        // Rotates 24 right by 3: 24 >>> 3 is 3 and 24 << 29 drops both set bits, so middleIndex is
        // 3.
        middleIndex = (24 >>> 3 | 24 << -3) & ~0;
        middleKey = Long.reverse(6884597385660449163L);
        middleKeyMask = Long.reverse(4179340454199820288L);
        // The shift 247 masks to 23: 33554432 >>> 23 is 4 and 33554432 << 9 overflows to 0, so
        // tailIndex is 4.
        tailIndex = (33554432 >>> 247 | 33554432 << ~247 + 1) & ~0;
        tailIndexMask = Integer.reverse(-1);
        tailKey = Long.reverse(7316942949888016779L);
        decodedTableSize = Integer.reverse(-1610612736);
        encodedTableSize = Integer.reverse(-1610612736);
        // The tables must be allocated before initTables runs, because it writes into encodedTable
        // by index.
        decodedTable = new String[decodedTableSize];
        encodedTable = new String[encodedTableSize];
        initTables();
    }

    private final String prefix;
    private final String suffix;

    /**
     * Stores both values as given, with no null checks and no substitution; only of() rewrites the
     * prefix.
     */
    public ObfuscatedString(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * The argument order is suffix first, then prefix, the reverse of the constructor. Every
     * occurrence of decoded entry 0 in the prefix is replaced by decoded entry 1 before storing, a
     * null prefix throws NullPointerException, and the suffix is stored unchanged.
     */
    public static ObfuscatedString of(String suffix, String prefix) {
        return new ObfuscatedString(prefix.replace(decode0(replaceTargetIndex & replaceTargetMask, replaceTargetKey), decode1(replacementIndex, replacementKey ^ replacementKeyMask)), suffix);
    }

    @Override
    public String toString() {
        // The result is entry 2, the prefix, entry 3, the suffix, then entry 4. Because each entry
        // is cached after its first decryption, only the first call pays the cipher cost.
        return decode2(headIndex, headKey) + getPrefix() + decode3(middleIndex, middleKey ^ middleKeyMask) + getSuffix() + decode4(tailIndex & tailIndexMask, tailKey);
    }

    public String getSuffix() {
        return suffix;
    }

    public String getPrefix() {
        return prefix;
    }

    // Decrypts the table entry at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is recovered by XORing with 0x5c and with the same fixed constant that
        // initTables XORs into keySeed.
        long keyBits = key ^ 0x5cL ^ 0xdb07bcd72a733691L;
        // The cache check is not synchronized, so concurrent first calls may each decrypt the
        // entry and store it.
        if (decodedTable[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // The cipher transformation and the key factory algorithm are rebuilt from byte
                // arrays on every cache miss.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (42 + 26), (byte) (57 + 12), 83,
                        (byte) (27 + 20), (byte) (55 + 12), (byte) (65 + 1), (byte) (16 + 51), (byte) (35 + 12),
                        (byte) (35 + 45), (byte) (29 + 46), (byte) (52 + 15), (byte) (75 + 8), (byte) (4 + 49),
                        (byte) (28 + 52), (byte) (23 + 74), (byte) (34 + 66), (byte) (71 + 29), 105, (byte) (16 + 94),
                        (byte) (73 + 30)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (18 + 50), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Any lookup failure becomes a RuntimeException with a decoded message, and the
                // original exception is not attached as its cause.
                throw new RuntimeException(CipherErrorDecoder.decode("\u0563\u0570\u056f\u0532\u0572\u056e\u0569\u0572\u057d\u056c\u0539\u056c\u057a\u0581\u0577\u0571\u057f\u0585\u0541\u08dc\u08cf\u08b0\u08d3\u08d8\u08d2\u08d0\u08c0\u08d2\u08ce\u08d3",
                        (byte) 68, 70));
            }
            byte[] keyBytes = new byte[8];
            // Splits the 64 key bits big-endian into eight bytes: byte i is (keyBits << 8i) >>>
            // 56, so 0x0102030405060708 yields {1, 2, 3, 4, 5, 6, 7, 8}.
            keyBytes[0] = (byte) (keyBits >>> 56);

            for (int i = 1; i < 8; ++i)
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);

            // Mode 2 is Cipher.DECRYPT_MODE. A wrong key or corrupt ciphertext raises
            // BadPaddingException or IllegalBlockSizeException, which leave through this method's
            // throws clause.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The basic Base64 decoder throws IllegalArgumentException on malformed input, and in
            // that case nothing is cached.
            decodedTable[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
        }
        return decodedTable[index];
    }

    private static void initTables() {
        try {
            // The key is this seed XORed with the same constant used in a, so the two key
            // derivations stay consistent.
            keySeed = -3349557062831910406L;
            long key = keySeed ^ 0xdb07bcd72a733691L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (41 + 28), (byte) (3 + 80),
                    (byte) (40 + 7), (byte) (48 + 19), (byte) (5 + 61), (byte) (51 + 16), (byte) (10 + 37),
                    (byte) (56 + 24), (byte) (54 + 21), (byte) (40 + 27), (byte) (41 + 42), (byte) (9 + 44),
                    (byte) (31 + 49), (byte) (56 + 41), 100, (byte) (25 + 75), (byte) (54 + 51), (byte) (107 + 3),
                    (byte) (24 + 79)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (18 + 51),
                    (byte) (15 + 68)}, StandardCharsets.UTF_8));
            byte[] iv = new byte[8];
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; ++i)
                keyBytes[i] = (byte) (key << i * 8 >>> 56);

            IvParameterSpec iPS = new IvParameterSpec(iv);
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), iPS);

            for (int i = 0, rounds = 1; i < rounds; i++) {
                switch (i) {
                    case 0:
                        // Case 0 fills slots 0 to 4, and the text each helper returns is stored as
                        // the Base64 ciphertext that is decrypted later by index.
                        encodedTable[0] = PrimaryTableDecoder.unshift("\u0510\u052a\u0555\u0534\u052e\u0516\u0526\u0518\u051c\u0562\u053e\u0527", (byte) 35, 69);
                        encodedTable[1] = SecondEntryDecoder.restore("\u0107\u0127\u0111\u0138\u010e\u00fc\u011f\u0133\u0117\u0105\u013a\u010d", (byte) 35, 66);
                        encodedTable[2] = ThirdEntryDecoder.unshift("\u0518\u052a\u0538\u0554\u0559\u0555\u0528\u0532\u051b\u0531\u0518\u0521\u053a\u0525\u051c\u0530\u0545\u0545\u0555\u055f\u0525\u0564\u054f\u0540\u054e\u0566\u0553\u0552\u0560\u0561\u0561\u0553", (byte) 35, 69);
                        encodedTable[3] = FourthEntryDecoder.restore("\u013d\u013e\u0137\u0112\u0137\u012f\u010f\u0146\u0143\u0119\u0120\u013b\u0134\u0106\u0149\u0108\u0116\u012e\u0118\u0108\u0108\u011f\u0132\u0125\u0141\u012f\u0138\u0129\u0114\u0113\u0134\u0132", (byte) 35, 66);
                        encodedTable[4] = FifthEntryDecoder.unscramble("\u047f\u0487\u0475\u0465\u0455\u0485\u0495\u049e\u0457\u049e\u0471\u0466", (byte) 35, 67);
                        break;
                    case 1:
                        encodedTable[0] = AlternateFirstDecoder.restore("\u011c\u0118\u0110\u013e\u013e\u0100\u0114\u0142\u0119\u013c\u011c\u010d", (byte) 35, 66);
                        encodedTable[1] = AlternateSecondDecoder.unmask("\u044d\u0452\u0456\u0469\u049a\u0477\u0494\u0479\u047e\u0481\u049b\u0466", (byte) 35, 68);
                        encodedTable[2] = PrimaryTableDecoder.decode("\u0518\u052a\u0538\u0554\u0559\u0555\u0528\u0532\u051b\u0531\u0518\u0521\u053a\u0525\u051c\u0530\u0545\u0545\u0555\u055f\u0525\u0563\u0568\u0570\u0567\u056d\u0540\u0529\u054f\u056c\u054a\u0546", (byte) 35, 70);
                        encodedTable[3] = AlternateFourthDecoder.decode("\u0557\u0558\u0551\u052c\u0551\u0549\u0529\u0560\u055d\u0533\u053a\u0555\u054e\u0520\u0563\u0522\u0530\u0548\u0532\u0522\u0522\u053d\u0543\u054b\u054e\u0527\u0552\u054a\u053d\u0547\u0552\u0572", (byte) 35, 70);
                        encodedTable[4] = PrimaryTableDecoder.unshift("\u052b\u054c\u0530\u0512\u051a\u0527\u051e\u052f\u052e\u0538\u0521\u0527", (byte) 35, 69);
                        break;
                    case 2:
                        encodedTable[0] = ThirdRoundDecoder.reveal("\u0113\u011b\u011d\u0139\u012d\u0103\u0102\u0113\u0101\u00ff\u0110\u0117\u011a\u011a\u0125\u012a\u014e\u0141\u0148\u0108\u013b\u010d\u0131\u0112\u0141\u0143\u012e\u014a\u0125\u014c\u014a\u0158", (byte) 35, 65);
                        break;
                    case 4:
                        encodedTable[0] = PrimaryTableDecoder.unscramble("\u0451\u0467\u046d\u0488\u0466\u044e\u049d\u049d\u045d\u0457\u0499\u049e\u0495\u0476\u048f\u048f\u0498\u04a7\u0499\u049b\u0483\u0474\u0471\u0472", (byte) 35, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (
        Throwable throwable) {
            // Any Throwable is rethrown unchanged. Coming from the static initializer, a non-Error
            // surfaces as ExceptionInInitializerError, and later uses of the class then fail with
            // NoClassDefFoundError.
            throw rethrow(throwable);
        }
    }

    private static String decode0(int index, long key) {
        // decode0 uses slot 0; decode1 to decode4 use slots 2 to 5, and slot 1 holds the bootstrap
        // handle.
        InvokeDynamicLinkage linked = InvokeDynamicLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The name string reaches c, which uses it only in its error message. A
                // LinkageError is stored as well, so later calls rethrow it through get() instead
                // of retrying.
                linked = InvokeDynamicLinkage.keep(0, InvokeDynamicLinkage.site(invokeBootstrap(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                linked = InvokeDynamicLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact requires the call type to be exactly (int,long)String, and the String
            // cast is part of that type; without the cast the call would fail with
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows unchanged, so checked decryption exceptions reach the caller
            // undeclared.
            throw InvokeDynamicLinkage.pass(thrown);
        }
    }

    // Bootstrap for the decode call sites.
    private static Object c(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        try {
            // The lookup ignores methodName and finds a static method of this class from a
            // byte-built name and a descriptor from DescriptorDecoder. asType adapts it to the
            // requested type, and the handle becomes the MutableCallSite target.
            return new MutableCallSite(lookup.findStatic(ObfuscatedString.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.reveal("\u00ff\u0121\u0123\u0103\u0127\u0146\u013e\u0154\u0140\u010f\u014d\u0143\u0151\u014b\u0114\u0139\u015b\u015a\u0152\u0158\u0152\u0127", (byte) 44, 65), ObfuscatedString.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // The message carries methodName and the requested type, and the lookup exception is
            // attached as the cause.
            throw new RuntimeException(BootstrapErrorDecoder.restore("\u013a\u0147\u0146\u0109\u0149\u0145\u0140\u0149\u0154\u0143\u0110\u0143\u0151\u0158\u014e\u0148\u0156\u015c\u0118\u04b3\u04a6\u0487\u04aa\u04af\u04a9\u04a7\u0497\u04a9\u04a5\u04aa\u012f", (byte) 44, 66) + methodName + FifthEntryDecoder.restore("\u0111", (byte) 44, 66) + type.toString(), exception);
        }
    }

    private static String decode1(int flow, long key) {
        // Same pattern as decode0, but it uses slot 2.
        InvokeDynamicLinkage linked = InvokeDynamicLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = InvokeDynamicLinkage.keep(2, InvokeDynamicLinkage.site(invokeBootstrap(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError error) {
                linked = InvokeDynamicLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(flow, key);
        } catch (Throwable thrown) {
            throw InvokeDynamicLinkage.pass(thrown);
        }
    }

    private static MethodType bootstrapType() {
        // Must match c's signature (Lookup, String, MethodType)Object exactly, or findStatic in
        // invokeBootstrap fails.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decodeType() {
        // site() compares the call site target's type against this (int,long)String type.
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String decode2(int poison, long ttl) {
        // Slot 3, used for the head entry in toString.
        InvokeDynamicLinkage linked = InvokeDynamicLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = InvokeDynamicLinkage.keep(3, InvokeDynamicLinkage.site(invokeBootstrap(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                linked = InvokeDynamicLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(poison, ttl);
        } catch (Throwable thrown) {
            throw InvokeDynamicLinkage.pass(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, and erasure makes the cast unchecked, so
     * any throwable, checked or not, propagates as is. The return type lets callers write "throw
     * rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decode3(int source, long signal) {
        // Slot 4, used for the middle entry in toString.
        InvokeDynamicLinkage linked = InvokeDynamicLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = InvokeDynamicLinkage.keep(4, InvokeDynamicLinkage.site(invokeBootstrap(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError error) {
                linked = InvokeDynamicLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(source, signal);
        } catch (Throwable thrown) {
            throw InvokeDynamicLinkage.pass(thrown);
        }
    }

    private static String decode4(int recall, long pure) {
        // Slot 5, used for the tail entry in toString.
        InvokeDynamicLinkage linked = InvokeDynamicLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = InvokeDynamicLinkage.keep(5, InvokeDynamicLinkage.site(invokeBootstrap(), MethodHandles.lookup(), "\u3e86", decodeType()), null);
            } catch (LinkageError error) {
                linked = InvokeDynamicLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(recall, pure);
        } catch (Throwable thrown) {
            throw InvokeDynamicLinkage.pass(thrown);
        }
    }

    private static MethodHandle invokeBootstrap() {
        // A ReflectiveOperationException from findStatic is converted to a LinkageError by
        // failure, so it can be stored like any other linkage failure.
        InvokeDynamicLinkage linked = InvokeDynamicLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = InvokeDynamicLinkage.keep(1, MethodHandles.lookup().findStatic(ObfuscatedString.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = InvokeDynamicLinkage.keep(1, null, InvokeDynamicLinkage.failure(error));
            } catch (LinkageError error) {
                linked = InvokeDynamicLinkage.keep(1, null, error);
            }
        }

        // get() throws the stored error on this call and on every later call.
        return (MethodHandle) linked.get();
    }

    private static final class InvokeDynamicLinkage {
        /**
         * Six slots: 0 and 2 to 5 hold the decode call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<InvokeDynamicLinkage> cells = new AtomicReferenceArray<InvokeDynamicLinkage>(6);
        final Object value;
        final LinkageError error;

        InvokeDynamicLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static InvokeDynamicLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet installs the value only into an empty slot, and the slot is then read
            // back. Racing threads therefore all get the first stored result, even one whose own
            // attempt produced a different success or failure.
            cells.compareAndSet(index, null, new InvokeDynamicLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error takes precedence over the value.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are (Lookup, name, MethodType), so args[2] is the call type checked two
                // lines below.
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                // A mismatched target type throws WrongMethodTypeException, which is not an Error,
                // so it gets wrapped in BootstrapMethodError.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error error) {
                // Errors pass through unwrapped, so a LinkageError reaches the decodeN catch
                // blocks, where it is stored.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException re) {
            // An existing LinkageError cause is returned unchanged.
            if (re.getCause() instanceof LinkageError) {
                return (LinkageError) re.getCause();
            }
            // The default is IncompatibleClassChangeError, and each later test overrides it: a
            // NoSuchMethodException with no cause becomes NoSuchMethodError whose cause is that
            // exception.
            LinkageError error = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException) error = new IllegalAccessError(re.getMessage());

            if (re instanceof NoSuchMethodException) error = new NoSuchMethodError(re.getMessage());

            if (re instanceof NoSuchFieldException) error = new NoSuchFieldError(re.getMessage());

            // The cause is the original cause when there is one, or else the reflective exception
            // itself.
            error.initCause(re.getCause() == null ? re : re.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            // Works the same way as rethrow: the unchecked cast lets a checked throwable escape
            // without a declaration.
            throw (T) th;
        }
    }
}
