/*
 * Wraps a Velocity console command source as a LogSink. Messages are parsed from legacy
 * section-coded text with hex colors and sent to the console, commands run asynchronously through
 * the proxy's command manager, and permission checks go to the source. The sink's name is
 * decrypted lazily: getName links a call site once through Linkage, that site targets the static
 * decrypt method, and the method caches each decoded string by index. The static initializer must
 * fill the key fields and arrays before any name lookup, because decryption reads them.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.ProxyServer;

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

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Instances come only from create, which pairs the proxy that runs commands with the console
 * source that receives messages and permission checks.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class VelocityConsoleSender implements LogSink {

    /**
     * Built once in the static initializer with hex color support, so for example "§cWarning"
     * becomes a red "Warning" component.
     */
    private static final LegacyComponentSerializer serializer;

    // encrypted strings and their decrypted cache
    private static String[] decryptionTargets;
    /**
     * Parallel to decryptionTargets: slot i holds the decoded text of target i once a() has run
     * for that index, and stays null until then.
     */
    private static String[] bootstrapCache;

    private static int nameIdx;
    private static long nameKey;
    private static long nameKeyMask;
    private static int cacheSize;
    private static int targetCount;
    private static long bootstrapSeed;

    private static int MIN_MSG_LENGTH = 134217728 >>> 122 | 134217728 << -122;
    /**
     * Number of leading characters that print strips from a prefixed command.
     */
    private static int bootstrapIntA;
    // the '/' in front of a command
    private static int INSPECTION_CHAR = 1577058304 >>> 153 | 1577058304 << ~153 + 1;

    private final ProxyServer proxy;
    private final ConsoleCommandSource sender;

    static {
        bootstrapIntA = Integer.reverse(Integer.MIN_VALUE);
        nameIdx = (0 >>> 13 | 0 << ~13 + 1) & ~0;
        nameKey = Long.reverse(-7764945578861053846L);
        nameKeyMask = Long.reverse(-4035225266123964416L);
        cacheSize = Integer.reverse(Integer.MIN_VALUE);
        targetCount = Integer.reverse(Integer.MIN_VALUE);
        // Both arrays are sized here, before loadTargets writes into decryptionTargets, so these
        // statements must stay in this order.
        bootstrapCache = new String[cacheSize];
        decryptionTargets = new String[targetCount];
        loadTargets();
        serializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(VelocityConsoleSender.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStrings06.decode("", (byte) 56, 67),
                            VelocityConsoleSender.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapTextsE.decodeText("", (byte) 56, 70) + name
                    + CaptchaTexts.decode("", (byte) 56, 68) + type.toString(), e);
        }
    }

    private static void loadTargets() {
        try {
            bootstrapSeed = 6205113625065733161L;
            // The seed is masked with the same constant that a() mixes into each key, then split
            // into eight big-endian bytes to form a DES key, used with a zero IV.
            long seed = bootstrapSeed ^ 0xCF11DD94D6667F46L;
            Cipher bootstrapCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory bootstrapKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] b = new byte[8];
            b[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                b[i] = (byte) (seed << i * 8 >>> 56);
            }
            bootstrapCipher.init(Cipher.DECRYPT_MODE, bootstrapKeyFactory.generateSecret(new DESKeySpec(b)),
                    new IvParameterSpec(new byte[8]));
            int count = 1;
            // Each pass chooses a decoder by its index, and the chosen string is stored in slot 0
            // of decryptionTargets.
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        decryptionTargets[0] = ByteStringReader.decode("", (byte) 60, 69);
                        break;
                    case 1:
                        decryptionTargets[0] = BitDecoder.decode("", (byte) 60, 65);
                        break;
                    case 2:
                        decryptionTargets[0] = MessageDecryptor.decode("", (byte) 60, 69);
                        break;
                    case 4:
                        decryptionTargets[0] = BootstrapTextsE.decodeData("", (byte) 60, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // The original exception is rethrown without a RuntimeException wrapper, so class
            // initialization fails with that exception as its cause.
            throw rethrow(thrown);
        }
    }

    public static VelocityConsoleSender create(ProxyServer server, ConsoleCommandSource sender) {
        return new VelocityConsoleSender(server, sender);
    }

    @Override
    public <T> T getValue() {
        // Unchecked cast: the caller's T is not checked here, so asking for a type other than the
        // console source fails at the caller with ClassCastException.
        return (T) this.sender;
    }

    @Override
    public String getName() {
        // The key passed is nameKey XOR nameKeyMask, and the decrypt method mixes in further
        // constants before it builds the DES key.
        return invokeDecrypt(VelocityConsoleSender.nameIdx, VelocityConsoleSender.nameKey ^ VelocityConsoleSender.nameKeyMask);
    }

    // looked up by name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 0x13L ^ 0xCF11DD94D6667F46L;
        // An index outside the cache throws ArrayIndexOutOfBoundsException here, before any cipher
        // is created.
        if (VelocityConsoleSender.bootstrapCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC.decode("", (byte) 94, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The key bytes are laid out big-endian from desKey, so
            // 0x0102030405060708 gives the bytes 01 02 through 08.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The target text is Base64-decoded, decrypted and read as UTF-8, and the result is
            // cached so that later calls for this index skip the cipher.
            VelocityConsoleSender.bootstrapCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(VelocityConsoleSender.decryptionTargets[index])), StandardCharsets.UTF_8);
        }

        return VelocityConsoleSender.bootstrapCache[index];
    }

    @Override
    public void print(String commandStr) {
        // a command given with its leading slash is run without it
        if (commandStr.length() >= MIN_MSG_LENGTH && commandStr.charAt(0x00) == INSPECTION_CHAR) {
            commandStr = commandStr.substring(bootstrapIntA);
        }

        // executeImmediatelyAsync returns at once, so print neither waits for the command nor
        // reports whether it ran.
        this.proxy.getCommandManager().executeImmediatelyAsync(this.sender, commandStr);
    }

    @Override
    public boolean isEnabled(String permission) {
        return sender.hasPermission(permission);
    }

    @Override
    public void log(String message) {
        sender.sendMessage(serializer.deserialize(message));
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Throws the given Throwable under a generic type, so checked exceptions pass through
        // without a throws clause; the RuntimeException return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }

    private static String invokeDecrypt(int index, long key) {
        // Cell 0 holds the linked call site. The first caller links it, and later callers,
        // including threads that lose the race in keep, reuse whatever was stored there.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored as well, so every later call rethrows the same error
                // instead of linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) to String, which site()
            // checked against decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to the bootstrap method, which is found by its Lookup, String,
        // MethodType signature.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(VelocityConsoleSender.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError by failure, so
                // both catch paths store an error in the same way.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // links each call site once and keeps the result or the linkage error
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first stored value wins, and returning cells.get rather than the new object
            // makes every racing caller use that winner.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the name and the expected type. The result is
                // rejected unless it is a CallSite whose target has exactly that type.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Errors pass through unchanged, and anything else is wrapped as
                // BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is reused as it is. Otherwise the exception type chooses the
            // error: NoSuchMethodException becomes NoSuchMethodError, for example, and anything
            // unmatched becomes IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // The cause is set to the original exception's cause when there is one, otherwise to
            // the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
