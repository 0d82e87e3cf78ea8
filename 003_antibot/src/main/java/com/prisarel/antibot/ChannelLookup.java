/*
 * Resolves the Netty Channel behind a BungeeCord pending connection by reading two reflected
 * fields: the ChannelWrapper held by an InitialHandler, then the Channel held by that wrapper. The
 * static initializer sizes two string arrays, fills the encoded entries, then locates both fields
 * by type through ReflectionUtil. Text for the error message is produced on demand: decodeLinked
 * and decodeLinkedAlt lazily link a MutableCallSite through bootstrap, and the linked target
 * decrypts a Base64 entry of bootstrapCache with a DES key derived from a long, caching the
 * plaintext in stringCache. Linked call sites and handles, or their linkage failures, are kept in
 * CallSiteLinker cells so each is built once.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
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

import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.netty.ChannelWrapper;

public class ChannelLookup {

    /**
     * seedB is computed exactly as seedA, so the two always hold the same value.
     */
    private static long seedB = Long.reverse(4179340454199820288L);
    private static final Field handlerWrapperField;
    /**
     * A rotate right by 12, since int shifts use the count mod 32: 8192 >>> 12 is 2 and 8192 << 20
     * overflows to 0, giving 2 slots, one per string index used below.
     */
    private static int stringCount = (8192 >>> 172 | 8192 << ~172 + 1) & ~0;
    private static long cipherKey;
    private static int channelSlot = 0 >>> 17 | 0 << -17;
    private static final Field wrapperChannelField;
    private static String[] stringCache;
    private static int initialHandlerSlot = 0 >>> 173 | 0 << ~173 + 1;
    private static int emptyArgs = Integer.reverse(0);
    /**
     * seedC and lookupKey reverse the same constant, so seedC ^ seedB equals lookupKey ^ seedA and
     * both log strings are decoded with the same key argument.
     */
    private static long seedC = Long.reverse(-3368958778671888814L);
    private static long seedA = Long.reverse(4179340454199820288L);
    /**
     * Reversing the bits of 1 << 30 moves the single set bit to position 1, giving 2 entries.
     */
    private static int bootstrapCount = Integer.reverse(1073741824);
    private static int zeroOffset = (0 >>> 126 | 0 << -126) & ~0;
    private static String[] bootstrapCache;
    private static long lookupKey = Long.reverse(-3368958778671888814L);
    /**
     * Rotating 64 right by 6 gives 1, because 64 << 26 overflows an int to 0, so this serves as
     * string index 1.
     */
    private static int blockSize = 64 >>> 102 | 64 << ~102 + 1;

    static {
        // Both arrays must exist before initStrings runs, because it writes into bootstrapCache,
        // and the field lookups below use slots that are 0.
        stringCache = new String[stringCount];
        bootstrapCache = new String[bootstrapCount];
        initStrings();
        handlerWrapperField = ReflectionUtil.fieldOfType(InitialHandler.class, ChannelWrapper.class, initialHandlerSlot);
        wrapperChannelField = ReflectionUtil.fieldOfType(ChannelWrapper.class, Channel.class, channelSlot);
    }

    private static void initStrings() {
        try {
            cipherKey = 5359330255409577099L;
            // Mixing the stored key with a fixed mask yields the long that becomes the DES key
            // bytes.
            long k = cipherKey ^ 0xbb9d3dbc8f0d3574L;
            long k2 = k;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // The DES key is the 8 bytes of the derived long, most significant first
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (int) (k2 >>> 56);
            for (int i = 1; i < 8; i ++) {
                // Shifting left by i bytes and then right by 56 isolates byte i from the top; for
                // k = 0x0102030405060708 the array becomes 1, 2, 3, 4, 5, 6, 7, 8.
                keyData[i] = (byte) (int) ((k2 << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // With passes set to 1 the body runs once with i = 0, so the case 0 branch supplies
            // both bootstrapCache entries.
            for (int i = 0, passes = 1; i < passes; i++) {
                switch (i) {
                    case 0 -> {
                        bootstrapCache[0] = StringDecoderB.decode("", (byte) 79, 70);
                        bootstrapCache[1] = StringDecoder3.decode("", (byte) 79, 70);
                    }
                    case 1 -> {
                        bootstrapCache[0] = StringDecoderA2.decrypt("", (byte) 79, 69);
                        bootstrapCache[1] = StringDecoderC3.decrypt("", (byte) 79, 69);
                    }
                    case 2 -> {
                        bootstrapCache[0] = StringDecoderC.unscramble("", (byte) 79, 67);
                    }
                    case 4 -> {
                        bootstrapCache[0] = StringDecoderB5.deobfuscate("", (byte) 79, 68);
                    }
                    default -> {
                    }
                }
            }
        } catch (Throwable t) {
            // Any checked exception is rethrown unchanged rather than wrapped; since this runs
            // during class initialization, the JVM reports it as an ExceptionInInitializerError.
            throw ChannelLookup.<RuntimeException>sneakyThrow(t);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup l, String bootstrapName, MethodType type) {
        try {
            // The located static method is adapted with asType to the exact type the caller
            // requested, so invokeExact on the site's target matches (int, long) returning String.
            return new MutableCallSite(l.findStatic(ChannelLookup.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder3.reveal("", (byte) 68, 65), ChannelLookup.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message carries the requested name and type so a failed link can be traced to
            // its call site.
            throw new RuntimeException(StringDecoderC.decode("", (byte) 68, 70) + bootstrapName + StringDecoderC2.unscramble("", (byte) 68, 67) + type.toString(), e);
        }
    }

    @Nullable
    public static Channel channelOf(Object obj, PendingConnection pendingConnection) {
        try {
            // A connection that is not an InitialHandler throws ClassCastException here, which the
            // catch turns into a logged error and a null result.
            InitialHandler handler = (InitialHandler) pendingConnection;
            ChannelWrapper wrapper = (ChannelWrapper) handlerWrapperField.get(handler);
            return (Channel) wrapperChannelField.get(wrapper);
        } catch (Exception e) {
            // obj is used only for its class name in this message, so it must be non-null or the
            // handler itself throws; the strings at indices 0 and 1 frame that name.
            Logger2.error(decodeLinked(zeroOffset, lookupKey ^ seedA) + obj.getClass().getCanonicalName() + decodeLinkedAlt(blockSize, seedC ^ seedB), e, new Object[emptyArgs]);
            return null;
        }
    }

    // Resolved by name through the call site bootstrap
    private static String a(int n, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The subtraction binds before the mask, so (8 - 8) & 125 is 0 and this XORs the key with
        // 92 before the fixed mask is applied.
        k ^= (long)((byte)92 ^ (byte) (8L - 8L & 125L));
        k ^= 0xbb9d3dbc8f0d3574L;
        // Each index is decrypted at most once per successful call; later calls return the cached
        // plaintext.
        if (stringCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderG2.unscramble("", (byte) 4, 67));
            }
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (int) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (int) ((k << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted, and read as UTF-8 text.
            stringCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(bootstrapCache[n])), StandardCharsets.UTF_8);
        }
        return stringCache[n];
    }

    /**
     * Because T is erased, the cast never checks anything and the throwable leaves untouched while
     * callers need not declare it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeLinked(int n, long k) {
        // Cell 0 holds the linked call site for this method; the first caller links it, and a
        // LinkageError is stored so later calls rethrow the same error instead of relinking.
        CallSiteLinker cell = CallSiteLinker.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String signature, which matches decodeType
            // and the cast to String.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, k);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle shared by both decode call sites.
        CallSiteLinker cell = CallSiteLinker.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ChannelLookup.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A reflective lookup failure is mapped to the matching LinkageError before being
                // cached.
                cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeLinkedAlt(int n, long k) {
        // Cell 2 gives this method its own call site, separate from the one in cell 0, though both
        // come from the same bootstrap.
        CallSiteLinker cell = CallSiteLinker.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, k);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    // Lazily linked call sites and handles, caching either the result or the linkage failure
    private static final class CallSiteLinker {
        /**
         * Three slots: 0 and 2 hold the two decode call sites, 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int i, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a slot; a thread that loses the race
            // returns the winner's cell from the get that follows.
            cells.compareAndSet(i, null, new CallSiteLinker(value, error));
            return cells.get(i);
        }

        Object get() {
            // A cached failure is thrown again on every access, so a broken link fails the same
            // way each time.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args is the lookup, the name and the expected MethodType, in that order, which
                // is why args[2] is compared with the target's type below.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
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
                // The bootstrap must take at least two parameters with a Lookup first; otherwise
                // it is rejected.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle for the class in args[2] casts it
                // to that type.
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is; otherwise IllegalAccessException becomes
            // IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
            // NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                out = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(e.getMessage());
            }
            // The original cause, or the exception itself when it has none, is kept as the cause
            // of the new error.
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
