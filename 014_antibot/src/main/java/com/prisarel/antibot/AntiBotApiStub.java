/*
 * Implements the listener API so that each registration or removal call throws an
 * UnsupportedOperationException whose message is built at throw time. Each message comes from a
 * callSiteN helper. The helper links a MutableCallSite to the static decoder a through
 * bootstrapCallSite once, keeps the linked site or the linkage error in a CallSiteCache slot, and
 * then invokes the site with an int index and a long seed. The decoder turns the seed into an
 * 8-byte DESKeySpec key, decrypts the Base64 entry at that index of encodedStrings, and caches the
 * UTF-8 text in decodedCache.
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

public class AntiBotApiStub implements nAntiBotAPI {
    public <T extends Event> void registerListener(Class<T> clazz, EventHandler<T> eventHandler) {
        // The message is resolved before the exception is built, so if linking or decoding fails,
        // that failure is thrown instead of the UnsupportedOperationException.
        throw new UnsupportedOperationException(callSite0(zeroArg, keyHigh));
    }

    public <T extends Event> void registerGlobalListener(EventHandler<T> eventHandler) {
        throw new UnsupportedOperationException(callSite1(seedB & flagMask, keyAlt));
    }

    public <T extends Event> void removeListener(Class<T> clazz, EventHandler<T> eventHandler) {
        // The long passed on is keyMid XORed with keyMask, so it differs from keyMid wherever
        // keyMask has a set bit.
        throw new UnsupportedOperationException(callSite2(seedA, keyMid ^ keyMask));
    }

    // ── Opaque indexed decoded accessor; bootstrapCallSite looks this method up by its name ──
    private static String a(int idx, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // The XOR with 28 and the constant runs on every call, even when the cached string is
        // returned and k goes unused; the same seed always yields the same key.
        long k = seed ^ 28L ^ 0x255d9e088a8fa8ddL;
        // Each index is decrypted only on its first request and read from the cache after that, so
        // idx must be below both decodedSize and encodedSize.
        if (decodedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance("");
                factory = SecretKeyFactory.getInstance("");
            } catch (Exception e) {
                throw new RuntimeException(ErrorTable.decipher("", (byte) 22, 68));
            }
            byte[] k8 = new byte[8];
            // k is split big-endian: byte i is the i-th byte from the top, moved to the top by the
            // left shift and then down. For example, k = 0x0102030405060708 gives the bytes 01 02
            // 03 04 05 06 07 08.
            k8[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; ++i) {
                k8[i] = (byte) ((k << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(k8)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded, decrypted and read as UTF-8, and the result is stored
            // before returning, so later calls skip the cipher.
            decodedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decodedCache[idx];
    }

    // ── Init all string tables ──
    private static void initTables() {
        try {
            // keySeed is assigned here rather than where it is declared, so it holds this value
            // only after the static block has run initTables.
            keySeed = -8227265919207963498L;
            long k = keySeed ^ 0x255d9e088a8fa8ddL;

            Cipher cipher = Cipher.getInstance("");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            byte[] cipherKey = new byte[8];
            cipherKey[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; ++i) {
                cipherKey[i] = (byte) ((k << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(cipherKey)), new IvParameterSpec(new byte[8]));

            // i starts at 0 and stops before 1, so case 0 fills slots 0 to 2, and encodedStrings
            // needs room for at least three entries.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = StringDecoder104.decipher("", (byte) 60, 68);
                        encodedStrings[1] = StringDecoder15.restore("", (byte) 60, 70);
                        encodedStrings[2] = ByteStringTool.decipher("", (byte) 60, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoder9.restore("", (byte) 60, 70);
                        encodedStrings[1] = StringDecoder102.restore("", (byte) 60, 70);
                        encodedStrings[2] = StringDecoder12.unmask("", (byte) 60, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoder3.restore("", (byte) 60, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = ResourceKeyTable.decode("", (byte) 60, 66);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves unwrapped. Because it escapes the static
            // initializer, the JVM reports a non-Error throwable as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to the inferred T lets a checked throwable leave a method that declares
     * none; the return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public AntiBotApiStub(AntiBotPlugin host) {
        this.host = host;
    }

    private final AntiBotPlugin host;
    /**
     * Each shift pair here is a rotation: once Java masks the counts to five bits, the right and
     * left counts add up to 32, and the trailing & -1 changes nothing.
     */
    private static int encodedSize = (49152 >>> 238 | 49152 << ~238 + 1) & -1;
    private static String[] decodedCache;
    private static int zeroArg = Integer.reverse(0);
    private static int decodedSize = Integer.reverse(-1073741824);
    private static long keyHigh = Long.reverse(5846084775936740273L);
    private static long keyAlt = Long.reverse(5846084775936740273L);
    private static long keyMid = Long.reverse(7575467032847010737L);
    private static String[] encodedStrings;
    private static int seedA = (128 >>> 39 | 128 << ~39 + 1) & -1;
    private static int flagMask = Integer.reverse(-1);
    private static long keyMask = Long.reverse(4035225266123964416L);
    private static int seedB = (128 >>> 70 | 128 << ~70 + 1) & -1;
    private static long keySeed;

    // ── Init all string tables ──
    static {
        // Static fields are initialized in source order, so both sizes are set before this block
        // runs, and both arrays exist before initTables writes to encodedStrings.
        decodedCache = new String[decodedSize];
        encodedStrings = new String[encodedSize];
        initTables();
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(AntiBotApiStub.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorTable.unscramble("", (byte) 94, 65),
                            AntiBotApiStub.class.getClassLoader()));
            // asType adapts the found handle to the requested type. A type it cannot adapt throws
            // WrongMethodTypeException, which the catch reports together with the name and type.
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ResourceKeyTable.decipher("", (byte) 94, 68) + name
                    + MessageTable.decode("", (byte) 94, 66) + type.toString(), e);
        }
    }
    /**
     * Holds the outcome of one lazy linking step, either a value or the LinkageError it raised, so
     * a failed link is rethrown on every later use instead of being retried.
     */
    private static final class CallSiteCache {
        /**
         * Slots 0, 2 and 3 belong to callSite0, callSite1 and callSite2; slot 1 belongs to
         * dispatchHandle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int id, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so when two threads link at once, the
            // first outcome stored wins and both callers read that one.
            cells.compareAndSet(id, null, new CallSiteCache(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args must be the lookup, the name and the MethodType. The result must be a CallSite
         * whose target type equals args[2], otherwise the error raised is wrapped as
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                // Errors, including LinkageErrors, pass through unchanged; every other throwable
                // is wrapped.
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in args[2] casts the bootstrap result to that
                // class, and a ClassCastException becomes a BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // The error defaults to IncompatibleClassChangeError and is narrowed by the exception
            // type; for example, a NoSuchMethodException becomes a NoSuchMethodError with the same
            // message.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The cause is the wrapped cause if there is one, and otherwise the reflective
            // exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * This is the same unchecked rethrow as rethrow, so checked exceptions from invokeExact
         * reach callers unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * (int, long) to String, the signature of a, which lets the call sites be invoked exactly with
     * an int and a long.
     */
    private static MethodType dispatchStringType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * (Lookup, String, MethodType) to Object, the signature of bootstrapCallSite.
     */
    private static MethodType dispatchHandleType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodHandle dispatchHandle() {
        // Slot 1 caches the bootstrap handle shared by all three call sites, so the lookup happens
        // once.
        CallSiteCache cell = CallSiteCache.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AntiBotApiStub.class,
                        "", dispatchHandleType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static String callSite0(int arg0, long arg1) {
        CallSiteCache cell = CallSiteCache.cells.get(0);
        if (cell == null) {
            try {
                // Linking runs only while slot 0 is empty. A LinkageError from it, including
                // BootstrapMethodError, is cached in place of a site.
                cell = CallSiteCache.keep(0, CallSiteCache.site(dispatchHandle(), MethodHandles.lookup(),
                        "", dispatchStringType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types here to match the target exactly, which is why
            // the arguments are int and long and the result is cast to String.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String callSite1(int arg0, long arg1) {
        // Same as callSite0, but cached in slot 2.
        CallSiteCache cell = CallSiteCache.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(2, CallSiteCache.site(dispatchHandle(), MethodHandles.lookup(),
                        "", dispatchStringType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String callSite2(int arg0, long arg1) {
        // Same as callSite0, but cached in slot 3.
        CallSiteCache cell = CallSiteCache.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(3, CallSiteCache.site(dispatchHandle(), MethodHandles.lookup(),
                        "", dispatchStringType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

}
