/*
 * Holds an IpAddress2 context and a nullable label, and renders them in toString between three
 * fixed text pieces that are kept encrypted. The static initializer fills encodedStrings with
 * Base64 input, and a() decrypts one entry with DES under a key derived from its long argument,
 * caching the text in decodedStrings. toString does not call a() directly: callSite0, callSite1
 * and callSite2 each lazily build a MutableCallSite from the bootstrap handle and invoke its
 * target. Those call sites, the bootstrap handle and any linkage error are kept in the shared
 * four-slot CallSiteLinkage table. Slot 1 holds the bootstrap handle, and slots 0, 2 and 3 hold
 * the three call sites.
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BotMessage {
    /**
     * When null, string concatenation in toString prints it as "null".
     */
    @Nullable final String label;
    final IpAddress2 context;
    private static long keyLow;
    private static long keyHigh;
    private static long decodeKey;
    /**
     * Passed as the nonce for the first piece; keyLow ^ keyHigh and seedLow ^ seedHigh play the
     * same role for the other two pieces.
     */
    private static long prefixKey = Long.reverse(-8735863398359551146L);
    private static int decodedCount;
    private static int encodedCount;
    private static long seedLow;
    private static long seedHigh;
    /**
     * Parallel to decodedStrings and indexed the same way; an entry in decodedStrings stays null
     * until a() first decrypts that index.
     */
    private static String[] encodedStrings;
    private static String[] decodedStrings;
    /**
     * (x >>> n) | (x << -n) rotates x right, and rotating 0 always gives 0; prefixMask below
     * rotates -1, which stays all ones, so prefixIndex & prefixMask in toString is 0.
     */
    private static int prefixIndex = 0 >>> 181 | 0 << ~181 + 1;
    private static int prefixMask = -1 >>> 116 | -1 << ~116 + 1;
    private static int middleIndex;
    private static int suffixIndex;

    static {
        // Shift distances are taken mod 32, so 201 becomes 9 and -201 becomes 23: 512 >>> 9 is 1
        // and 512 << 23 overflows to 0, so middleIndex is 1.
        middleIndex = 512 >>> 201 | 512 << -201;
        keyLow = Long.reverse(3802157964239909718L);
        keyHigh = Long.reverse(-5620492334958379008L);
        // Reversing moves bit 30 to bit 1, giving 2; likewise reversing 0xC0000000 below gives 3,
        // so both arrays get three slots for indexes 0, 1 and 2.
        suffixIndex = Integer.reverse(1073741824);
        seedLow = Long.reverse(3802157964239909718L);
        seedHigh = Long.reverse(-5620492334958379008L);
        decodedCount = Integer.reverse(-1073741824);
        encodedCount = Integer.reverse(-1073741824);
        // Both arrays must exist before initStrings writes into encodedStrings.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    private static void initStrings() {
        try {
            decodeKey = 7695682442230743852L;
            long dk = decodeKey ^ 0x4fd31b7708db541aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Lays the key out big-endian: shifting left by i * 8 drops the higher bytes and >>>
            // 56 keeps the next one, so for i = 7 the lowest byte of dk lands in keyBytes[7].
            keyBytes[0] = (byte) (dk >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (dk << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With i set to 1 the loop body runs once, with j = 0, so case 0 supplies the three
            // entries.
            int i = 1;
            for (int j = 0; j < i; ++j) {
                        switch (j) {
            case 0:
                    encodedStrings[0] = StringDecoder08.decode("", (byte) 50, 69);
                    encodedStrings[1] = CipherMessages.decode("", (byte) 50, 70);
                    encodedStrings[2] = StringDecoder9.decode("", (byte) 50, 65);
                    break;
            case 1:
                    encodedStrings[0] = StringDecoderJ.decode("", (byte) 50, 70);
                    encodedStrings[1] = StringDecoder3.decode("", (byte) 50, 67);
                    encodedStrings[2] = StringDecoder14.decode("", (byte) 50, 66);
                    break;
            case 2:
                    encodedStrings[0] = StringDecoder104.decode("", (byte) 50, 66);
                    break;
            case 4:
                    encodedStrings[0] = StringDecoder05.decode("", (byte) 50, 65);
                    break;
            default:
                    break;
            }
            }
        } catch (Throwable undeclared) {
            // The throwable leaves the static initializer unwrapped here; the JVM then wraps
            // anything that is not an Error in ExceptionInInitializerError.
            throw rethrow(undeclared);
        }
    }

    // Throws the given throwable without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked under erasure, so even a checked exception escapes without being
        // declared; the method never returns, and its return type lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }

    // Looked up by name from the call-site bootstrap; decrypts and caches one string.
    private static String a(int index, long nonce) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The nonce is mixed with two constants, then split into eight key bytes the same way as
        // in initStrings.
        long key = nonce ^ 0x4dL ^ 0x4fd31b7708db541aL;
        // Decryption runs only the first time an index is asked for; later calls return the cached
        // string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder01.decode("", (byte) 15, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted, and the resulting bytes are read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Bootstrap for the string call sites: binds them to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType(type) adapts the found handle to the requested call type, which is what lets
            // CallSiteLinkage.site's type check succeed.
            return new MutableCallSite(lookup.findStatic(BotMessage.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder9.decodeDescriptor("", (byte) 2, 69),
                            BotMessage.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessages.decode("", (byte) 2, 66) + name
                    + BootstrapTypeMessages.decode("", (byte) 2, 68) + type.toString(), e);
        }
    }

    public BotMessage(IpAddress2 context, @Nullable String label2) {
        this.context = context;
        this.label = label2;
    }

    @Nullable
    public String getLabel() {
        return this.label;
    }

    public IpAddress2 getContext() {
        return this.context;
    }

    @Override
    public String toString() {
        // Operands are evaluated left to right, so the first toString call links all three call
        // sites in order.
        return callSite0(prefixIndex & prefixMask, prefixKey) + this.getContext() + callSite1(middleIndex, keyLow ^ keyHigh) + this.getLabel() + callSite2(suffixIndex, seedLow ^ seedHigh);
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 is shared by all three call sites, so the bootstrap handle is looked up at most
        // once unless two threads race, and keep then settles on one result.
        CallSiteLinkage lk = CallSiteLinkage.cells.get(1);
        if (lk == null) {
            try {
                lk = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BotMessage.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException op) {
                // A lookup failure is turned into a LinkageError and cached, so every later call
                // rethrows that same error instead of retrying.
                lk = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(op));
            } catch (LinkageError oe) {
                lk = CallSiteLinkage.keep(1, null, oe);
            }
        }
        return (MethodHandle)lk.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's shape: (Lookup, String, MethodType) returning Object.
        Class<?>[] pt = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, pt);
    }

    private static MethodType decryptType() {
        // Matches a(int, long); invokeExact in the call sites needs exactly this (int, long)
        // String type.
        Class<?>[] pt = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, pt);
    }

    private static String callSite1(int api, long sub) {
        CallSiteLinkage lk = CallSiteLinkage.cells.get(2);
        if (lk == null) {
            try {
                // site invokes the bootstrap handle with the lookup, an empty name and
                // decryptType, and the result is stored in slot 2.
                lk = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError oe) {
                lk = CallSiteLinkage.keep(2, null, oe);
            }
        }
        try {
            // invokeExact matches only if the static types at the call are exactly (int, long)
            // String, which the cast and the int and long parameters supply.
            return (String)((CallSite)lk.get()).getTarget().invokeExact(api, sub);
        } catch (Throwable fault) {
            // Any failure, including one from decryption, is rethrown unchanged.
            throw CallSiteLinkage.pass(fault);
        }
    }

    /**
     * Same pattern as callSite1, using slot 3.
     */
    private static String callSite2(int m0, long m1) {
        CallSiteLinkage lk = CallSiteLinkage.cells.get(3);
        if (lk == null) {
            try {
                lk = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError oe) {
                lk = CallSiteLinkage.keep(3, null, oe);
            }
        }
        try {
            return (String)((CallSite)lk.get()).getTarget().invokeExact(m0, m1);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    /**
     * Same pattern as callSite1, using slot 0.
     */
    private static String callSite0(int salt, long check) {
        CallSiteLinkage hold = CallSiteLinkage.cells.get(0);
        if (hold == null) {
            try {
                hold = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError oe) {
                hold = CallSiteLinkage.keep(0, null, oe);
            }
        }
        try {
            return (String)((CallSite)hold.get()).getTarget().invokeExact(salt, check);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    /**
     * Holds either a linked value or the LinkageError met while linking it, so a failed link fails
     * the same way on every call.
     */
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            // Only the first write to a slot wins; a losing thread's object is discarded and it
            // returns the winner, so all threads share one result.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle target, Object... args) {
            try {
                Object bound = target.invokeWithArguments(args);
                if (!(bound instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType passed by the callers, so the call site's target must
                // have exactly that type.
                if (!((CallSite)bound).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return bound;
            } catch (Error source) {
                throw source;
            } catch (Throwable failure) {
                throw new java.lang.BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle target, Object... args) {
            try {
                if (target.type().parameterCount() >= 2 && target.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)args[2]).invoke(target.invokeWithArguments(args));
                }
                throw new java.lang.BootstrapMethodError();
            } catch (Error source) {
                throw source;
            } catch (Throwable failure) {
                throw new java.lang.BootstrapMethodError(failure);
            }
        }

        /**
         * Converts a reflective failure to the matching LinkageError; for example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception, while an unmatched type falls back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException shape) {
            if (shape.getCause() instanceof LinkageError) {
                return (LinkageError)shape.getCause();
            }
            LinkageError outcome = new IncompatibleClassChangeError(shape.getMessage());
            if (shape instanceof IllegalAccessException) {
                outcome = new IllegalAccessError(shape.getMessage());
            }
            if (shape instanceof NoSuchMethodException) {
                outcome = new NoSuchMethodError(shape.getMessage());
            }
            if (shape instanceof NoSuchFieldException) {
                outcome = new NoSuchFieldError(shape.getMessage());
            }
            outcome.initCause(shape.getCause() == null ? shape : shape.getCause());
            return outcome;
        }

        /**
         * Works like rethrow: an unchecked generic cast that throws the fault unwrapped and never
         * returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable fault) throws T {
            throw (T) fault;
        }
    }}
