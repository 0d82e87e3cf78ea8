/*
 * Writes a supplied socket address into the address field of a server handler found in a channel
 * pipeline, as part of a connection filter. The static initializer fills a table of Base64
 * ciphertexts, then looks up a SocketAddress field on ChannelInjector.serverClass and turns it
 * into a setter handle. isBlocked uses that handle when a matching handler is present, and
 * otherwise logs the pipeline's handler names. Log and error texts come from the dynamicString
 * helpers. They link call sites through a bootstrap handle, cache each result in a shared atomic
 * slot array, and use a() to decrypt entries of the string table on demand.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RemoteAddressFilter extends ConnectionFilterHandler {

    /**
     * Writes the given address into the remote address field of the server handler
     * found in the channel pipeline; logs the pipeline's handlers if none is found.
     */
    @Override
    public boolean isBlocked(ChannelHandlerContext ctx, InetSocketAddress address) {
        // Any throwable from the lookup, the setter or the string helpers reaches the outer catch
        // and is rethrown unchanged by sneakyThrow, so isBlocked needs no throws clause.
        try {
            // A null setter means the static initializer failed to find or unreflect the field;
            // the call then changes nothing and only returns the flag below.
            if (remoteAddressSetter != null) {
                ChannelPipeline pipeline = ctx.pipeline();
                Object server = null;

                // Pipeline iteration yields name/handler entries in pipeline order, so the first
                // handler whose class is serverClass or a subclass of it wins.
                for (Map.Entry<String, ChannelHandler> entity : pipeline) {
                    if (ChannelInjector.serverClass.isAssignableFrom(entity.getValue().getClass())) {
                        server = entity.getValue();
                        break;
                    }
                }

                if (server == null) {
                    StringBuilder str = new StringBuilder();
                    // The format string and the separator and header below are built once per call
                    // through their cached call sites; no instance state is used.
                    String format = dynamicString3(tagOffset, keyMaskC ^ keyMaskB);
                    int index = indexBase;

                    // Each handler name gets a separator and a running number formatted into slot
                    // zeroIndexB of a fresh argument array, starting from indexBase. For three
                    // handlers the numbers run indexBase, indexBase + 1, indexBase + 2.
                    for (String entity : pipeline.toMap().keySet()) {
                        str.append(dynamicString4(maskI & maskL, siteKeyN));
                        Object[] formatArgs = new Object[formatArgCount];
                        formatArgs[zeroIndexB] = index++;
                        str.append(String.format(format, formatArgs)).append(entity);
                    }

                    String header = dynamicString5(tagMaskA, keyMaskD ^ keyMaskA);
                    Logger2.warn(header + str, new Object[noVarargs]);
                } else {
                    try {
                        // bindTo fixes the receiver, leaving a (SocketAddress)void handle.
                        // invokeExact matches the static argument type exactly, so the cast to
                        // SocketAddress is required: passing an InetSocketAddress as-is would
                        // throw WrongMethodTypeException.
                        remoteAddressSetter.bindTo(server).invokeExact((SocketAddress) address);
                    } catch (Throwable e) {
                        // Wrapping the throwable here only lets it pass this inner catch; the
                        // outer catch then rethrows the wrapper.
                        throw new Exception(e);
                    }
                }
            }
            // The result is this fixed flag whether the address was written, the handler was
            // missing or no setter exists.
            return acceptResult != 0;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Because generics are erased, the cast to T does nothing at run time, so the original
     * throwable propagates unwrapped even when it is checked. The RuntimeException return type
     * only lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    //
    // reflection
    //

    private static int noArgs = Integer.reverse(0);
    /**
     * Integer.reverse(0) is 0, so this and noArgs size the empty vararg arrays passed to the
     * logger.
     */
    private static int noVarargs = Integer.reverse(0);
    private static int acceptResult = Integer.reverse(Integer.MIN_VALUE);
    private static int zeroIndex = Integer.reverse(0);
    private static int indexBase = Integer.reverse(0);
    private static int zeroIndexB = Integer.reverse(0);
    private static int tagOffset = Integer.reverse(0);
    /**
     * Each shift pair rotates the constant right by the given distance. ~n + 1 equals -n, and Java
     * masks int shift distances to their low five bits, so large distances wrap around.
     */
    private static int formatArgCount = 2097152 >>> 117 | 2097152 << ~117 + 1;
    private static int tagMaskA = Integer.reverse(1073741824);
    private static int encodedCacheSize = 786432 >>> 81 | 786432 << -81;
    private static int decodedCacheSize = 768 >>> 71 | 768 << ~71 + 1;
    private static int errorSiteA = Integer.reverse(536870912);
    private static int errorSiteB = (167772160 >>> 217 | 167772160 << ~217 + 1) & ~0;
    private static int maskI = 8388608 >>> 151 | 8388608 << ~151 + 1;
    private static int maskL = (-1 >>> 176 | -1 << -176) & ~0;
    private static int siteIndexA = 48 >>> 132 | 48 << ~132 + 1;
    /**
     * Long values are stored bit-reversed and restored with Long.reverse when the class
     * initializes; they are passed as seeds to the string helpers.
     */
    private static long keyMaskB = Long.reverse(7493989779944505344L);
    private static long siteKeyN = Long.reverse(-8714556912763673130L);
    private static long errorSiteKeyB = Long.reverse(-8714556912763673130L);
    private static long keyMaskC = Long.reverse(-1220567132819167786L);
    private static long errorSiteKey = Long.reverse(-8714556912763673130L);
    private static long keyMaskD = Long.reverse(-1220567132819167786L);
    private static long keyB = Long.reverse(-8714556912763673130L);
    private static long keyMaskA = Long.reverse(7493989779944505344L);
    /**
     * Set by initStrings before it derives its key.
     */
    private static long desKeySeed;
    /**
     * Holds Base64 ciphertexts filled by initStrings. a() decrypts them by index, so a slot read
     * before it is filled would fail to decode.
     */
    private static String[] encodedStrings = new String[encodedCacheSize];
    /**
     * Plaintext cache indexed like encodedStrings. A null slot means the entry has not been
     * decrypted yet.
     */
    private static String[] decodedStrings = new String[decodedCacheSize];
    private static final Class<?> handlerClass;
    private static final MethodHandle remoteAddressSetter;

    static {
        // Runs before the field lookup so the string table exists before any message helper is
        // reached.
        initStrings();
        MethodHandle remoteAddressSetter0 = null;
        try {
            // The lookup targets a field of type SocketAddress on the server class. A null result
            // is turned into an exception whose message names that class.
            Field csaddress = ReflectionHelper.findField(ChannelInjector.serverClass, SocketAddress.class, zeroIndex);
            if (csaddress == null) {
                throw new RuntimeException(dynamicString0(siteIndexA, keyB)
                        + ChannelInjector.serverClass.getCanonicalName());
            }

            try {
                // unreflectSetter yields a (serverClass, SocketAddress)void handle. Access
                // failures are reported with their cause kept.
                remoteAddressSetter0 = MethodHandles.lookup().unreflectSetter(csaddress);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(dynamicString1(errorSiteA, errorSiteKey), e);
            }
        } catch (Exception e) {
            // Every failure in the lookup is logged and swallowed, so class initialization still
            // succeeds and remoteAddressSetter stays null.
            Logger2.error(dynamicString2(errorSiteB, errorSiteKeyB), e, new Object[noArgs]);
        }
        handlerClass = ChannelInjector.serverClass;
        // Assigned once from the local so the final field is set on every path, including the
        // failure path where it is null.
        remoteAddressSetter = remoteAddressSetter0;
    }

    /**
     * The channel is handed to ConnectionFilterHandler; this class keeps no per-instance state of
     * its own.
     */
    public RemoteAddressFilter(Channel channel) {
        super(channel);
    }

    /**
     * Bootstrap method for the string call sites. It finds a static method of this class by a name
     * built from a byte array and a deciphered descriptor, adapts it to the requested type and
     * wraps it in a MutableCallSite.
     */
    private static Object bootstrap(Lookup lookup, String dynamicMethodName, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(RemoteAddressFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(KeyedTextDecoder.decipher("", (byte)100, 69),
                            RemoteAddressFilter.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message carries
            // the requested name and method type.
            throw new RuntimeException(MethodDescriptorDecoder.decipher("", (byte)100, 69)
                    + dynamicMethodName
                    + AddressFilter.reveal("", (byte)100, 70)
                    + methodType.toString(), e);
        }
    }

    private static String dynamicString3(int offset, long seed) {
        // Uses slot 4 of the shared cache. The first successful link is kept; a LinkageError is
        // stored instead, so every later call rethrows the same error rather than relinking.
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            // The cast to String and the (int, long) arguments must match stringSiteType exactly,
            // or invokeExact throws.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Per-slot holder of either a linked value or the LinkageError that linking raised; exactly
     * one of the two is expected to be set.
     */
    private static final class CallSiteCache {
        /**
         * Seven slots: slot 1 holds the bootstrap handle, and slots 0, 2, 3, 4, 5 and 6 hold the
         * call sites of dynamicString0 through dynamicString5 in that order.
         */
        static final AtomicReferenceArray<CallSiteCache> cells =
                new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int id, Object value, LinkageError error) {
            // compareAndSet only stores into an empty slot. When two threads link at once, the
            // loser's entry is dropped and both get the one that was stored.
            cells.compareAndSet(id, null, new CallSiteCache(value, error));
            return cells.get(id);
        }

        Object get() {
            // Replays a stored linking failure on every read.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are lookup, name and type in that order. The check below compares the
                // site's target type with args[2], the requested MethodType.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                CallSite callSite = (CallSite) result;
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable from the bootstrap becomes a
                // BootstrapMethodError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects bootstraps with fewer than two parameters or whose first parameter is
                // not Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type()
                        .parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // Passing the bootstrap result through an identity handle for the class in args[2]
                // casts it to that type and fails if it does not fit.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as-is. Otherwise IncompatibleClassChangeError is
            // the default, and the later checks pick a closer subclass for access, method or field
            // failures.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }

            // The cause chain keeps the original cause when there is one, else the reflective
            // exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same erasure rethrow as sneakyThrow, used by the call-site helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Fills the ciphertext table once during class initialization; failures propagate unwrapped
     * and abort class initialization.
     */
    private static void initStrings() {
        try {
            desKeySeed = 7757401889795600631L;
            long kek = desKeySeed ^ 0xcd7a42c8963a823L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));

            // The key bytes are the long in big-endian order. For 0x0102030405060708 the loop
            // yields {1, 2, 3, 4, 5, 6, 7, 8}: shifting left by 8*i and then right by 56 isolates
            // byte i from the top.
            byte[] key = new byte[8];
            key[0] = (byte) (kek >>> 56);
            for (int i = 1; i < 8; ++i)
                key[i] = (byte) (kek << i * 8 >>> 56);

            SecretKey secretKey = factory.generateSecret(new DESKeySpec(key));
            IvParameterSpec iv = new IvParameterSpec(
                    new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE, used here with an all-zero IV.
            cipher.init(2, secretKey, iv);

            final int count = 1;
            // count is 1, so the loop runs once with index 0.
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        // The six entries written here are the ciphertexts that a() later decrypts
                        // by slot index.
                        encodedStrings[0] = EncodedStringDecoder2.
                                unmask("", (byte)45, 66);
                        encodedStrings[1] = StringDecoder22.
                                decipher("", (byte)45, 69);
                        encodedStrings[2] = ErrorMessageDecoder.
                                unmask("", (byte)45, 66);
                        encodedStrings[3] = ReflectionUtil.
                                decode("", (byte)45, 65);
                        encodedStrings[4] = ReflectionUtil.
                                decode("", (byte)45, 65);
                        encodedStrings[5] = StringDecoder8.
                                reveal("", (byte)45, 70);
                        break;
                    case 1:
                        encodedStrings[0] = ChannelStringsB.
                                reveal("", (byte)45, 70);
                        encodedStrings[1] = StringDecoder7.
                                unscramble("", (byte)45, 67);
                        encodedStrings[2] = StringDecoderC.
                                reveal("", (byte)45, 70);
                        encodedStrings[3] = ChannelStringsC.
                                decipher("", (byte)45, 69);
                        encodedStrings[4] = StringDecoderC3.
                                decode("", (byte)45, 65);
                        encodedStrings[5] = CipherUtil.
                                unscramble("", (byte)45, 67);
                        break;
                    case 2:
                        encodedStrings[0] = CipherUtil.
                                reveal("", (byte)45, 70);
                        break;
                    case 4:
                        encodedStrings[0] = ConnectionLimiter.
                                decipher("", (byte)45, 69);
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decrypts encodedStrings[index] with a DES key derived from kek and caches the plaintext, so
     * each slot is decrypted at most once. The unsynchronized check means two threads may both
     * decrypt a slot, but they store equal strings.
     */
    private static String a(int index, long kek)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory factory;

        byte[] key;
        if (decodedStrings[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[0],
                        StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0],
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Failures to obtain the cipher or key factory are rethrown as a RuntimeException
                // without the original cause.
                throw new RuntimeException(ChannelStringsH.
                        unscramble("", (byte)60, 67));
            }

            key = new byte[8];

            // The caller's kek is mixed with two fixed constants before the bytes are split out.
            // The same big-endian split as in initStrings follows.
            long kek2 = kek ^ 22L ^ 0xcd7a42c8963a823L;
            key[0] = (byte) (kek2 >>> 56);
            for (int i = 1; i < 8; ++i)
                key[i] = (byte) (kek2 << i * 8 >>> 56);

            SecretKey secretKey = factory.generateSecret(new DESKeySpec(key));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);

            cipher.init(2, secretKey, iv);

            // Base64 decoding comes first, then decryption; a malformed entry or wrong key
            // surfaces as one of the declared exceptions.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    // Each call site is linked once through the bootstrap method and cached by its slot.
    private static String dynamicString0(int offset, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String dynamicString1(int offset, long seed) {
        // Same pattern as dynamicString0, but on cache slot 2.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String dynamicString2(int offset, long seed) {
        // Uses cache slot 3.
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap MethodHandle. Reflective failures are converted by failure
        // into LinkageErrors and stored, so later calls rethrow the stored error instead of
        // looking the method up again.
        CallSiteCache entry = CallSiteCache.cells.get(1);
        if (entry == null) try {
            entry = CallSiteCache.keep(1,
                    MethodHandles.lookup().findStatic(RemoteAddressFilter.class,
                            "",
                            bootstrapType()), null);
        } catch (ReflectiveOperationException exception) {
            entry = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
        } catch (LinkageError error) {
            entry = CallSiteCache.keep(1, null, error);
        }
        return (MethodHandle) entry.get();
    }

    private static MethodType stringSiteType() {
        // (int, long) returning String matches every dynamicString helper, which site() checks
        // against the linked target.
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Matches bootstrap's (Lookup, String, MethodType)Object signature, so findStatic can
        // resolve it.
        Class<?>[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }

    private static String dynamicString4(int offset, long seed) {
        // Uses cache slot 5.
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String dynamicString5(int offset, long seed) {
        // Uses cache slot 6, the last of the seven slots.
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
}
