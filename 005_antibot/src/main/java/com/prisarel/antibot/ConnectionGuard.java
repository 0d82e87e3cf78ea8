/*
 * Copies the address passed to `connect` into a `SocketAddress` field of the first pipeline
 * handler whose class is `ChannelInjector.playerClass` or a subtype. The static initialiser
 * resolves that field once into a setter `MethodHandle`; if that fails, the failure is logged and
 * `connect` leaves handlers untouched. If no matching handler is found, a warning lists every
 * pipeline handler name instead. Message texts are kept as Base64 ciphertexts in a static table
 * and decrypted on first use. Each message kind links its own lazily created call site, whose
 * target returns the decrypted text for an index and a key seed.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionGuard extends ChannelGuardBase {

    /**
     * `connect` returns true exactly when this is non-zero.
     */
    private static int resultFlag;
    private static long keySeed;
    private static int separatorIndex;
    private static long missingFieldMaskA;
    private static long accessErrorMask;
    private static long separatorMaskB;
    private static long formatMaskA;
    private static int headerIndex;
    /**
     * Bound per handler in `connect`; stays null when field resolution failed, which turns
     * `connect` into a no-op apart from its return value.
     */
    private static final MethodHandle remoteAddressSetter;
    /**
     * Initialised at its declaration, so it is set before the static block runs.
     */
    private static int formatIndex = Integer.reverse(0);
    private static int cacheSize;
    /**
     * Base64 ciphertexts filled by `initStrings`; `a` decrypts slot `index` of this array into the
     * same slot of `decryptedStrings`.
     */
    private static String[] encryptedStrings;
    private static int errorArgCount;
    private static int fieldIndex;
    private static int formatArgIndex;
    private static int encryptedCount;
    private static long missingFieldMaskB;
    private static int warnArgCount;
    private static int lookupErrorIndexMask;
    private static int firstHandlerNumber;
    private static int accessErrorIndex;
    private static final Class<?> handlerClass;
    private static long lookupErrorMask;
    private static int missingFieldIndex;
    private static long headerMask;
    private static long formatMaskB;
    private static long separatorMaskA;
    /**
     * Decryption cache; a null slot means not yet decrypted, so each slot is decrypted on its
     * first request only.
     */
    private static String[] decryptedStrings;
    private static int lookupErrorIndex;
    private static int formatArgCount;

    static {
        // string table slots, key masks and array sizes
        formatMaskA = Long.reverse(-9172235732658225930L);
        formatMaskB = Long.reverse(-4467570830351532032L);
        firstHandlerNumber = Integer.reverse(0);
        // The pattern `x >>> s | x << ~s + 1` equals `Integer.rotateRight(x, s)`, because `~s + 1`
        // is `-s` and int shifts use only the low five bits of the count; for example, x = 8, s =
        // 35 rotates by 3 and gives 1.
        separatorIndex = 2048 >>> 139 | 2048 << ~139 + 1;
        separatorMaskA = Long.reverse(-9172235732658225930L);
        separatorMaskB = Long.reverse(-4467570830351532032L);
        formatArgCount = 536870912 >>> 61 | 536870912 << ~61 + 1;
        formatArgIndex = 0 >>> 167 | 0 << -167;
        // `& ~0` keeps every bit, so the value is just the rotation.
        headerIndex = (2097152 >>> 244 | 2097152 << ~244 + 1) & ~0;
        // `Long.reverse` mirrors the 64 bit order; several masks are stored as two reversed halves
        // and combined with XOR where they are used.
        headerMask = Long.reverse(4806937510699793654L);
        warnArgCount = 0 >>> 61 | 0 << ~61 + 1;
        resultFlag = 8192 >>> 173 | 8192 << ~173 + 1;
        cacheSize = (98304 >>> 142 | 98304 << ~142 + 1) & ~0;
        encryptedCount = 96 >>> 132 | 96 << ~132 + 1;
        fieldIndex = 0 >>> 40 | 0 << -40;
        missingFieldIndex = Integer.reverse(-1073741824);
        missingFieldMaskA = Long.reverse(-9172235732658225930L);
        missingFieldMaskB = Long.reverse(-4467570830351532032L);
        accessErrorIndex = (8192 >>> 11 | 8192 << -11) & ~0;
        accessErrorMask = Long.reverse(4806937510699793654L);
        lookupErrorIndex = Integer.reverse(-1610612736);
        lookupErrorIndexMask = (-1 >>> 223 | -1 << ~223 + 1) & ~0;
        lookupErrorMask = Long.reverse(4806937510699793654L);
        errorArgCount = 0 >>> 190 | 0 << -190;
        // Both arrays must exist before `initStrings`, which writes `encryptedStrings[0]` to
        // `[5]`; `encryptedCount` therefore has to be at least six.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        // Runs before the field lookup because the failure texts built below are decrypted from
        // this table.
        initStrings();

        MethodHandle handle = null;
        try {
            // A null result is turned into an exception, so a missing field and an inaccessible
            // one both end in the single logged error below.
            Field addressField = ReflectionMethodFinder.findFieldByIndex(ChannelInjector.playerClass,
                    SocketAddress.class, fieldIndex);
            if (addressField == null) {
                throw new RuntimeException(missingFieldText(missingFieldIndex, missingFieldMaskA ^ missingFieldMaskB)
                        + ChannelInjector.playerClass.getCanonicalName());
            }
            try {
                handle = MethodHandles.lookup().unreflectSetter(addressField);
            } catch (IllegalAccessException e) {
                // The `IllegalAccessException` is kept as the cause; the outer catch then logs it
                // rather than failing class initialisation.
                throw new RuntimeException(accessErrorText(accessErrorIndex, accessErrorMask), e);
            }
        } catch (Exception e) {
            // The empty argument array, sized by `errorArgCount`, is passed as the logger's
            // varargs.
            ConsoleLogger.error(lookupErrorText(lookupErrorIndex & lookupErrorIndexMask, lookupErrorMask), e,
                    new Object[errorArgCount]);
        }
        // Both finals are assigned after the try so they receive exactly one value on every path;
        // `handle` is still null if any step threw.
        handlerClass = ChannelInjector.playerClass;
        remoteAddressSetter = handle;
    }

    private static void initStrings() {
        try {
            // The working seed is `keySeed` XOR a constant; the loop below spreads it big-endian
            // into eight key bytes, so a seed of 0x0102030405060708 gives the key bytes 01 through
            // 08.
            keySeed = 8016200049991462145L;
            long seed = keySeed ^ 0xd426afea7acc94a8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) ((int) (seed >>> 56));
            for (int n = 1; n < 8; n++) {
                // Shifting left by 8n drops the n high bytes, and `>>> 56` then keeps only byte n
                // counted from the top.
                key[n] = (byte) ((int) (seed << n * 8 >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The loop runs once, with n = 0, so case 0 alone fills slots 0 to 5; a larger
            // `tableCount` would let later cases overwrite those same slots.
            int tableCount = 1;
            for (int n = 0; n < tableCount; n++) {
                switch (n) {
                    case 0:
                        encryptedStrings[0] = FormatPatternSource.decode("",
                                (byte) 79, 67);
                        encryptedStrings[1] = SeparatorSource.decode("",
                                (byte) 79, 68);
                        encryptedStrings[2] = HeaderSource.decode("",
                                (byte) 79, 65);
                        encryptedStrings[3] = MissingFieldSource.decode("",
                                (byte) 79, 65);
                        encryptedStrings[4] = AccessErrorSource.decode("",
                                (byte) 79, 66);
                        encryptedStrings[5] = LookupErrorSource.decode("",
                                (byte) 79, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherFailureSource.decode("",
                                (byte) 79, 69);
                        encryptedStrings[1] = AlternateSeparatorSource.decode("",
                                (byte) 79, 68);
                        encryptedStrings[2] = AlternateHeaderSource.decode("",
                                (byte) 79, 68);
                        encryptedStrings[3] = AlternateMissingFieldSource.decode("",
                                (byte) 79, 70);
                        encryptedStrings[4] = AlternateAccessErrorSource.decode("",
                                (byte) 79, 69);
                        encryptedStrings[5] = AlternateLookupErrorSource.decode("",
                                (byte) 79, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = SecondaryFormatSource.decode("",
                                (byte) 79, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = FallbackFormatSource.decode("",
                                (byte) 79, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Checked crypto exceptions escape without being declared; raised during static
            // initialisation, they surface wrapped in `ExceptionInInitializerError` and leave the
            // class unusable.
            throw sneakyThrow(thrown);
        }
    }

    public ConnectionGuard(Channel channel) {
        super(channel);
    }

    @Override
    public boolean connect(ChannelHandlerContext ctx, InetSocketAddress remoteAddress) {
        try {
            if (remoteAddressSetter != null) {
                ChannelPipeline pipeline = ctx.pipeline();
                Object handler = null;
                for (Map.Entry<String, ChannelHandler> entry : pipeline) {
                    if (ChannelInjector.playerClass.isAssignableFrom(entry.getValue().getClass())) {
                        handler = entry.getValue();
                        break;
                    }
                }
                if (handler == null) {
                    StringBuilder builder = new StringBuilder();
                    // `errLine` is a `String.format` pattern used for each entry; the counter it
                    // receives starts at `firstHandlerNumber` and rises by one per handler name.
                    String errLine = formatText(formatIndex, formatMaskA ^ formatMaskB);
                    int number = firstHandlerNumber;
                    // `toMap()` gives a snapshot of names, so handlers changing during the loop do
                    // not affect this listing.
                    for (String string : pipeline.toMap().keySet()) {
                        builder.append(separatorText(separatorIndex, separatorMaskA ^ separatorMaskB));
                        // A fresh array is built per line, sized `formatArgCount`, with the
                        // counter stored at `formatArgIndex`; any other slots stay null.
                        Object[] formatArgs = new Object[formatArgCount];
                        formatArgs[formatArgIndex] = number++;
                        builder.append(String.format(errLine, formatArgs)).append(string);
                    }
                    ConsoleLogger.warn(headerText(headerIndex, headerMask) + builder, new Object[warnArgCount]);
                } else {
                    try {
                        // `bindTo` fixes the receiver, giving `(SocketAddress)void`; `invokeExact`
                        // needs that exact type, which is why the argument is cast to
                        // `SocketAddress` and the result is unused.
                        remoteAddressSetter.bindTo(handler).invokeExact((SocketAddress) remoteAddress);
                    } catch (Throwable throwable) {
                        // Wrapped so that the outer catch, via `sneakyThrow`, rethrows it to
                        // Netty's caller.
                        throw new Exception(throwable);
                    }
                }
            }
            return resultFlag != 0;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Its parameters match `bootstrapType()`, so `CallSiteLinkage.site` can invoke it with a
     * lookup, a name and the site type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String invokedMethodName, MethodType invokedMethodType) {
        try {
            // The target is a static method of this class, named by a byte array and typed by a
            // descriptor from `DescriptorSource`; `asType` adapts it to the requested site type,
            // which `CallSiteLinkage.site` then checks.
            return new MutableCallSite(caller.findStatic(ConnectionGuard.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorSource.decode("",
                    (byte) 22, 67), ConnectionGuard.class.getClassLoader())).asType(invokedMethodType));
        } catch (Exception e) {
            // The text carries the requested name and type; `CallSiteLinkage.site` rewraps this
            // `RuntimeException` as a `BootstrapMethodError`.
            throw new RuntimeException(LinkErrorPrefixSource.decode("",
                    (byte) 22, 66) + invokedMethodName + LinkErrorTypeSource.decode("", (byte) 22, 66)
                    + invokedMethodType.toString(), e);
        }
    }

    // looked up by name from the call-site bootstrap
    private static String a(int index, long codeGuardSeed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Callers pass a seed that is XORed here with two constants before key bytes are extracted
        // exactly as in `initStrings`.
        long seed = codeGuardSeed ^ 0x43L ^ 0xd426afea7acc94a8L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory is reported with a fixed text and
                // without the cause.
                throw new RuntimeException(CipherFailureSource.decodeMessage("",
                        (byte) 109, 68));
            }
            byte[] key = new byte[8];
            key[0] = (byte) ((int) (seed >>> 56));
            for (int n = 1; n < 8; n++) {
                key[n] = (byte) ((int) (seed << n * 8 >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to bytes, decrypted in one `doFinal`, then read as UTF-8; a
            // padding or key mismatch throws `BadPaddingException` and leaves the slot null.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * The unchecked cast is erased, so any throwable, checked or not, leaves undeclared; the
     * `RuntimeException` return type lets callers write `throw sneakyThrow(t)` so that the
     * compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String missingFieldText(int index, long mask) {
        // Cell 0 belongs to this text kind; cells 2 to 6 belong to the other text kinds and cell 1
        // to the bootstrap handle, so each site is linked once per class.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                // The linkage error is cached, so every later call rethrows the same error instead
                // of linking again.
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // The site type is `(int,long)String`, so `invokeExact` needs the exact argument types
            // and the `(String)` cast at the call.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(ConnectionGuard.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted to the matching `LinkageError` before being
                // cached, so that `get()` can throw them unchecked.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        // `get()` rethrows a cached failure; from then on, every text lookup fails with that
        // error.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String accessErrorText(int index, long mask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String lookupErrorText(int index, long mask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String formatText(int index, long mask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String separatorText(int index, long mask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String headerText(int index, long mask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds, for each cell, either a linked value or the `LinkageError` from linking it, mimicking
     * how the JVM remembers an outcome for one call site.
     */
    private static final class CallSiteLinkage {

        /**
         * Seven cells match the seven slot numbers in use, 0 through 6.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * `compareAndSet` from null means the first stored outcome wins; re-reading the cell makes
         * a thread that lost a race use the winner's entry instead of its own.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * `arguments[2]` must be the `MethodType`; a non-`CallSite` result or a target of another
         * type is rejected.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires the bootstrap to take a `Lookup` first and at least two parameters;
                // then it converts the result through an identity handle on the class given in
                // `arguments[2]`.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // An existing `LinkageError` cause is returned as it is; otherwise the error defaults
            // to `IncompatibleClassChangeError`, with a narrower subtype when the exception kind
            // matches.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            // For example, a `NoSuchMethodException` without a cause becomes a `NoSuchMethodError`
            // whose cause is that exception.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * Same erased-cast rethrow as `sneakyThrow`, used when the call-site target fails.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

    }

}
