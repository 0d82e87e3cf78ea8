/*
 * Carries the state given to a connection handler: a ConnectionWrapper3 owner, a
 * CompletionCallback5 context, a protocol version and flags. The message for a missing handler
 * comes from a static string table. The table keeps Base64 ciphertext in encryptedStrings and
 * fills decryptedStrings lazily, with one DES decryption per index. Lookups go through a call site
 * that is linked on first use and cached with any linkage failure in CallSiteLinkage.cells.
 * Linking therefore happens at most once, and a failure is rethrown on each later lookup.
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

public class EncryptedStringTable2 implements ResultValue {
    final CompletionCallback5 context;
    final ConnectionWrapper3 owner;
    final int protocolVersion;
    final int flags;

    public EncryptedStringTable2(ConnectionWrapper3 owner, CompletionCallback5 context, int protocolVersion, int flags) {
        this.owner = owner;
        this.context = context;
        this.protocolVersion = protocolVersion;
        this.flags = flags;
    }

    public CompletionCallback5 getContext() {
        return context;
    }

    /**
     * Returns the owner's handler. A null handler is rejected with IllegalArgumentException, and
     * its message is table entry zeroIndex, resolved with key keyLow ^ keyHigh.
     */
    public VarIntPacket getPluginContext() {
        VarIntPacket pluginContext = owner.getHandler();
        if (pluginContext == null) {
            throw new IllegalArgumentException(lookupString(zeroIndex, keyLow ^ keyHigh));
        } else {
            return pluginContext;
        }
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getFlags() {
        return flags;
    }


    /**
     * The static block below assigns all of these except seed, which initStrings sets.
     */
    static long seed;
    static int encryptedCount;
    static long keyHigh;
    static long keyLow;
    static int zeroIndex;
    static int decryptedCount;
    static String[] encryptedStrings;
    static String[] decryptedStrings;

    static {
        keyHigh = Long.reverse(3314649325744685056L);
        keyLow = Long.reverse(4965857065867238198L);
        // Reversing Integer.MIN_VALUE moves its single top bit to bit 0, giving 1, so each table
        // holds one entry.
        decryptedCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[decryptedCount];
        // Both shifts of 0 yield 0, so getPluginContext looks up index 0.
        zeroIndex = 0 >>> 39 | 0 << ~39 + 1;
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        encryptedStrings = new String[encryptedCount];
        // initStrings writes encryptedStrings[0], so the arrays must exist first; a failure there
        // aborts class initialization.
        initStrings();
    }

    /**
     * Wraps a static method of this class, adapted with asType to the requested type, in a
     * MutableCallSite. Any failure becomes a RuntimeException whose message includes the requested
     * name and type.
     */
    static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedStringTable2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherF.decode("", (byte) 123, 65), EncryptedStringTable2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecryptor8.decodeAlternate("", (byte) 123, 70) + name + StringDecoderC.decode("", (byte) 123, 65) + type.toString(), e);
        }
    }

    /**
     * The call site in cell 0 is linked on the first call through the handle from lookupHandle,
     * with stringType as the target type it must have.
     */
    private static String lookupString(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(0, CallSiteLinkage.link(lookupHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                // Storing the error means each later lookup rethrows it from get instead of
                // retrying the link.
                linkage = CallSiteLinkage.store(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which the argument types
            // and the String cast supply; anything thrown escapes unwrapped.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable th) {
            throw CallSiteLinkage.passThrough(th);
        }
    }

    /**
     * Caches in cell 1 a static method of this class with the handleType signature. Reflective
     * failures become the matching LinkageError and are cached the same way as a success.
     */
    private static MethodHandle lookupHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(1,
                        MethodHandles.lookup().findStatic(EncryptedStringTable2.class, "", handleType()), null);
            } catch (ReflectiveOperationException reflectiveOpException) {
                linkage = CallSiteLinkage.store(1, null, CallSiteLinkage.toError(reflectiveOpException));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The shape is (Lookup, String, MethodType) returning Object, matching the three arguments
     * that link passes.
     */
    private static MethodType handleType() {
        Class<?>[] types = new Class[3];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        return MethodType.methodType(Object.class, types);
    }

    /**
     * (int, long) returning String; link compares the produced call site's target type against it.
     */
    private static MethodType stringType() {
        Class<?>[] types = new Class[2];
        types[0] = Integer.TYPE;
        types[1] = Long.TYPE;
        return MethodType.methodType(String.class, types);
    }


    /**
     * Sets the seed, prepares a decrypting cipher from it, and then fills encryptedStrings.
     */
    static void initStrings() {
        try {
            seed = 7843729100222125858L;
            long derivedKey = seed ^ 0x654a127ca2ac1d86L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            // Splits the 64-bit key into 8 bytes, most significant first. For 0x0102030405060708,
            // byte 3 is shifted left 24 and then right 56, giving 0x04.
            bytes[0] = (byte) ((int) (derivedKey >>> 56));
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) ((int) (derivedKey << (i * 8) >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bytes)),
                    new IvParameterSpec(new byte[8]));
            int count = 1;
            // count is 1, so the loop runs only for i = 0 and the case 0 branch sets
            // encryptedStrings[0].
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderA.decode("", (byte) 7, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderB.decode("", (byte) 7, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderTwo.decode("", (byte) 7, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderJ.decode("", (byte) 7, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Lets a checked Throwable leave without a throws clause.
            throw rethrow(t);
        }
    }

    /**
     * T is inferred as unchecked at the call site, so any Throwable is thrown unchanged. The
     * return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds one resolved value or the LinkageError from resolving it. Slot 0 of cells is the
     * string call site and slot 1 is the handle that produces it.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

        /**
         * Calls the target with (lookup, name, type) and accepts only a CallSite whose target type
         * equals args[2]. Errors pass through, and other failures become BootstrapMethodError.
         */
        static Object link(MethodHandle target, Object... args) {

            try {
                Object result = target.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    MethodType r = ((CallSite) result).getTarget().type();
                    if (r.equals(args[2])) {
                        return result;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }


    final Object value;
    final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first entry stored in a slot. A thread that loses the race gets
         * the winner's entry back, so all callers share one result.
         */
        static CallSiteLinkage store(int i, Object process, LinkageError e) {
            CallSiteLinkage c =new CallSiteLinkage(process, e);
            cells.compareAndSet(i, null, c);
            return cells.get(i);
        }

        /**
         * A stored error is thrown on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Same unchecked rethrow as rethrow above, used for whatever invokeExact throws.
         */
        static <T extends Throwable> RuntimeException passThrough(Throwable e) throws T {
            throw (T) e;
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the access, missing-method and
         * missing-field exceptions map to their Error counterparts, and anything else maps to
         * IncompatibleClassChangeError. The cause attached is the original cause, or the exception
         * itself if it has none.
         */
        static LinkageError toError(ReflectiveOperationException reflectiveOpException) {
            if (reflectiveOpException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOpException.getCause();
            }
            LinkageError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOpException.getMessage());
            if (reflectiveOpException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOpException.getMessage());
            }
            if (reflectiveOpException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOpException.getMessage());
            }
            if (reflectiveOpException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOpException.getMessage());
            }
            incompatibleClassChangeError.initCause(reflectiveOpException.getCause() == null
                    ? reflectiveOpException : reflectiveOpException.getCause());
            return incompatibleClassChangeError;
        }

        /**
         * The target must have at least two parameters, the first of type Lookup. Its result
         * passes through identity for the class in args[2], which casts it to that type.
         */
        static Object constant(MethodHandle target, Object... args) {

            try {
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(target.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

    }

    // Decrypts the entry at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is XORed with two constants to give the DES key material. index must be below
        // decryptedCount, which is 1, or the array access throws.
        long derivedKey = key ^ 0x74L ^ 0x654a127ca2ac1d86L;
        SecretKeyFactory keyFactory;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptor8.decode("", (byte) 108, 65));
            }

            // Same most-significant-first byte split as initStrings.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) ((int) (derivedKey >>> 56));
            for (int pos = 1; pos < 8; pos++) {
                bytes[pos] = (byte) ((int) (derivedKey << (pos * 8) >>> 56));
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bytes)),
                    new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8. It then fills the null
            // slot, so later calls skip decryption.
            decryptedStrings[index] =
                    new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }
}
