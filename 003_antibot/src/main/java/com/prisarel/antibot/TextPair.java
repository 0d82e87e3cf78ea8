/*
 * Holds an immutable pair of strings and renders it as text, with the fixed pieces used by the
 * factory and toString stored encrypted in a static table and decrypted on first use. The static
 * initializer computes slot indices and keys, allocates the five-slot encrypted and decrypted
 * arrays, then fills the encrypted slots through initStrings. Each accessor, such as prefix or
 * middle, links a call site once through a looked-up bootstrap handle and caches it in its own
 * CallSiteLinkage cell. It then invokes the site's (int, long) to String target. Method a derives
 * a DES key from the long, decrypts the Base64 slot and caches the text in decodedStrings.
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

import lombok.Getter;

public class TextPair {

    private static long targetKey;
    private static int replacementIndex;
    private static int encodedCount;
    private static long seed;
    private static long replacementKey;
    /**
     * Base64 ciphertexts, one per slot; written only by initStrings and read by a.
     */
    private static String[] encodedStrings;
    private static int middleIndex;
    private static long prefixKeyMask;
    /**
     * Lazily filled decryption cache, indexed like encodedStrings; a null entry means the slot has
     * not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static int prefixIndex;
    private static long middleKey;
    private static int replacementMask;
    private static int cacheSize;
    private static long prefixKey;
    /**
     * Shifts use only the low five bits of the count, so this evaluates to 0, the slot for the
     * replacement target.
     */
    private static int targetIndex = 0 >>> 210 | 0 << -210;
    private static int suffixIndex;
    private static long suffixKey;
    private static int suffixMask;

    static {
        targetKey = Long.reverse(-4613720762124341375L);
        // Reversing the bits of 0x80000000 gives 1, the slot for the replacement value.
        replacementIndex = Integer.reverse(Integer.MIN_VALUE);
        // A shift of -8 acts as 24, so 0x00FFFFFF | 0xFF000000 gives -1; masking the index with it
        // leaves the index unchanged.
        replacementMask = -1 >>> 8 | -1 << -8;
        replacementKey = Long.reverse(-4613720762124341375L);
        // 163 mod 32 is 3 and -163 mod 32 is 29, so 16 >>> 3 = 2 while 16 << 29 overflows to 0,
        // giving slot 2.
        prefixIndex = 16 >>> 163 | 16 << -163;
        prefixKey = Long.reverse(5474342403185569665L);
        prefixKeyMask = Long.reverse(-864691128455135232L);
        // Reversing 0xC0000000 gives 3, the middle slot.
        middleIndex = Integer.reverse(-1073741824);
        middleKey = Long.reverse(-4613720762124341375L);
        // ~4 + 1 is -4, a shift of 28, so 64 >>> 4 = 4 and 64 << 28 overflows to 0, giving slot 4.
        suffixIndex = (64 >>> 4 | 64 << ~4 + 1) & ~0;
        suffixMask = (-1 >>> 96 | -1 << -96) & ~0;
        suffixKey = Long.reverse(-4613720762124341375L);
        // Reversing 0xA0000000 gives 5, so the cache has slots 0 to 4, matching the five indices
        // above.
        cacheSize = Integer.reverse(-1610612736);
        encodedCount = (5 >>> 224 | 5 << -224) & ~0;
        // Both arrays must be allocated before initStrings runs, since it writes into
        // encodedStrings.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    /**
     * Lombok generates getLeft and getRight for these final fields.
     */
    @Getter
    private final String left;
    @Getter
    private final String right;

    public TextPair(String left, String right) {
        this.left = left;
        this.right = right;
    }

    /**
     * The second argument becomes left after substitution and the first becomes right; a null
     * second argument makes replace throw NullPointerException.
     */
    public static TextPair of(String right, String left) {
        // String.replace swaps every literal occurrence of the slot 0 text for the slot 1 text.
        return new TextPair(left.replace(replaceTarget(targetIndex, targetKey),
                replaceValue(replacementIndex & replacementMask, replacementKey)), right);
    }

    @Override
    public String toString() {
        // Concatenates the decrypted slot 2 text, left, slot 3 text, right and slot 4 text; the
        // prefix key is first combined with prefixKeyMask by XOR.
        return prefix(prefixIndex, prefixKey ^ prefixKeyMask) + getLeft() + middle(middleIndex, middleKey) + getRight()
                + suffix(suffixIndex & suffixMask, suffixKey);
    }

    /**
     * Only round 0 of the loop executes, so the five slots are filled from case 0; any thrown
     * exception, checked or not, escapes unchanged through rethrow.
     */
    private static void initStrings() {
        try {
            seed = -9081547086022631470L;
            long key = seed ^ 0x5f538ae10381a39fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into eight big-endian bytes: byte 0 is the top eight bits, and for
            // index 1 the shift left by 8 drops the top byte so >>> 56 yields the next one.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = ChallengeStore.lookup("", (byte) 11, 67);
                        encodedStrings[1] = StringDecoderB.fetch("", (byte) 11, 66);
                        encodedStrings[2] = StringDecoderC.lookup("", (byte) 11, 67);
                        encodedStrings[3] = MethodDescriptorDecoder.resolve("", (byte) 11, 65);
                        encodedStrings[4] = ChannelStringsC.fetch("", (byte) 11, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder.fetch("", (byte) 11, 66);
                        encodedStrings[1] = StringDecoderC.obtain("", (byte) 11, 68);
                        encodedStrings[2] = StringDecoderG.resolve("", (byte) 11, 65);
                        encodedStrings[3] = ChallengeStore.resolve("", (byte) 11, 65);
                        encodedStrings[4] = ConnectionLimiter.load("", (byte) 11, 70);
                        break;
                    case 2:
                        encodedStrings[0] = ChallengeStore.retrieve("", (byte) 11, 69);
                        break;
                    case 4:
                        encodedStrings[0] = ConfigTextLookup.load("", (byte) 11, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // rethrow never returns; the throw here only satisfies the compiler.
            throw rethrow(undeclared);
        }
    }

    /**
     * Links a call site to the string decryption method {@code a}.
     */
    private static Object bootstrap(MethodHandles.Lookup caller,
                                    String tag,
                                    MethodType callType) {
        MethodHandle handle;
        try {
            // The method type comes from a descriptor string, resolved with this class's loader.
            handle = caller.findStatic(TextPair.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodTypeDecoder.lookup("", (byte) 76, 67),
                            TextPair.class.getClassLoader()));
            // asType adapts the found handle to the requested call type and fails if the types
            // cannot be converted.
            return new MutableCallSite(handle.asType(callType));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes an unchecked exception whose message
            // includes the requested name and call type.
            throw new RuntimeException(StringDecoderD.fetch("", (byte) 76, 66) + tag
                    + StringDecoderB.fetch("", (byte) 76, 66) + callType.toString(), e);
        }
    }

    /**
     * Decrypts the encoded string at the given index and caches the result.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants, so the same slot needs the same key on
        // every call to yield the same text.
        long derivedKey = key ^ 0x2fL ^ 0x5f538ae10381a39fL;
        // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException here.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory is reported as an unchecked exception,
                // discarding the original cause.
                throw new RuntimeException(ErrorMessageDecoder.load("", (byte) 119, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (derivedKey << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // A wrong key or damaged data makes doFinal throw BadPaddingException or
            // IllegalBlockSizeException, and nothing is cached, so a later call retries.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Unchecked cast through the type variable, erased at runtime, lets a checked exception
     * propagate without being declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable undeclared) throws T {
        throw (T) undeclared;
    }

    /**
     * Uses cell 0; the pattern is shared by middle, suffix, replaceTarget and replaceValue with
     * cells 2 to 5, while cell 1 holds the bootstrap handle.
     */
    private static String prefix(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // The bootstrap handle is invoked with this class's lookup, an empty name and the
                // (int, long) to String type.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                // A link failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the argument and return types to match stringType exactly, which
            // site has already checked.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            // Exceptions from the target pass through unchanged, including checked ones.
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // Looks up a static method by an empty name with bootstrapType's shape.
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TextPair.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted to the matching LinkageError so they can be
                // cached alongside direct link errors.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        // Throws the cached error if the lookup failed.
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType stringType() {
        Class<?>[] params = { int.class, long.class };
        return MethodType.methodType(String.class, params);
    }

    private static String middle(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String suffix(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String replaceTarget(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String replaceValue(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * One cell per lazily linked value, holding either the linked object or the LinkageError
     * raised while linking it.
     */
    private static final class CallSiteLinkage {
        /**
         * Six cells: 0 and 2 to 5 for the accessors, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet makes the first stored value win when threads race, and returning
            // cells.get gives every caller that same winner.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; a site whose target type differs is
                // rejected before it can be invoked exactly.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as is, so it is not wrapped twice.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the checks below replace it for
            // access, missing method and missing field failures.
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                converted = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(error.getMessage());
            }
            // The new error records the original cause, or the reflective exception itself when it
            // has none.
            converted.initCause(error.getCause() == null ? (Throwable) error : error.getCause());
            return converted;
        }

        /**
         * Same unchecked rethrow as the outer rethrow method.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
