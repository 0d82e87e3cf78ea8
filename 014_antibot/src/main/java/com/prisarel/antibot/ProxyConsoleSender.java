/*
 * Adapts a Velocity console command source to the MessageSender interface: commands run through
 * the proxy's command manager, log text is parsed from section-sign colour codes into an Adventure
 * component, and permission checks and the raw source pass straight through. The name comes from a
 * static string table that the static initializer fills. getName reaches a static method of this
 * class with an (int, long) to String shape through a MutableCallSite. That call site is linked on
 * first use and kept in a two-slot atomic cell array, so only the first call does the linking.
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

import lombok.RequiredArgsConstructor;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Lombok generates a private constructor taking the two final fields in declaration order, so
 * instances come only from create.
 */
@RequiredArgsConstructor(access = lombok.AccessLevel.PRIVATE)
public class ProxyConsoleSender implements MessageSender {

    /**
     * Filled lazily per index by the decryptor below; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] DECRYPTED_CACHE;
    /**
     * Base64 ciphertexts, written by loadEncryptedStrings while the class initializes and read by
     * index afterwards.
     */
    private static String[] ENCRYPTED_STRINGS;

    private static final LegacyComponentSerializer serializer;

    static {
        DECRYPTED_CACHE = new String[Integer.reverse(0x80000000)];
        ENCRYPTED_STRINGS = new String[0b00000000000000000000000001000000 >>> 198 | 0b00000000000000000000000001000000 << -198];

        // Must run after both arrays are created, since it writes into ENCRYPTED_STRINGS.
        loadEncryptedStrings();

        // Shared by every instance; hexColors lets log text carry hex colour codes besides the
        // legacy ones.
        serializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();
    }

    private final ProxyServer proxy;

    /**
     * Receives the commands, the log output and the permission checks, and get() hands it out
     * unchanged.
     */
    private final ConsoleCommandSource sender;

    /**
     * Passes both arguments to the constructor without any checks.
     */
    public static ProxyConsoleSender create(ProxyServer proxy, ConsoleCommandSource sender) {
        return new ProxyConsoleSender(proxy, sender);
    }

    @Override
    public void sendMessage(String command) {
        // Drops a leading '/' before the console runs the command.
        if (command.length() >= ((Integer.reverse(0b01000000000000000000000000000000))) && command.charAt(Integer.reverse(0b00000000000000000000000000000000)) == ((0b00000000010111100000000000000000 >>> 177 | 0b00000000010111100000000000000000 << -177))) {
            command = command.substring((0b10000000000000000000000000000000 >>> 223 | 0b10000000000000000000000000000000 << ~223 + 1));
        }
        // The command is queued asynchronously; the returned future is dropped, so this method
        // neither waits for nor reports the result.
        proxy.getCommandManager().executeImmediatelyAsync(sender, command);
    }

    @Override
    public void log(String message) {
        // Parsing uses the section-sign format, so ampersand codes stay as literal text.
        sender.sendMessage(serializer.deserialize(message));
    }

    @Override
    public boolean isEnabled(String permission) {
        return sender.hasPermission(permission);
    }

    @Override
    public <T> T get() {
        // Unchecked cast: the caller's chosen T decides the type, and a mismatch shows up as a
        // ClassCastException where the caller uses the result, not here.
        return (T) sender;
    }

    @Override
    public String getName() {
        // The first argument selects the table slot and the second feeds the key derivation in the
        // decryptor.
        return invokeLinked(0b00000000000000000000000000000000 ^ Integer.reverse(0b00000000000000000000000000000000), Long.reverse(6373966372962425331L));
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the seed, so each index must be requested with its matching seed; the
        // cache keeps whatever the first call produced.
        long KEY = seed ^ 0x6fL ^ 0x62b7d84bc942a48cL;
        if (DECRYPTED_CACHE[index] == null) {
            Cipher ignored;
            SecretKeyFactory ignored1;
            try {
                ignored = Cipher.getInstance(new String());
                ignored1 = SecretKeyFactory.getInstance(new String());
            } catch (Exception cipherEx) {
                throw new RuntimeException(StringDecoderJ.C("", (byte) 48, (int) (byte) 67));
            }

            // Unpacks the 64-bit key big-endian: each step shifts the wanted byte to the top and
            // keeps the top 8 bits, so 0x0102030405060708 gives bytes 1 through 8.
            byte[] key = new byte[8];
            key[0] = (byte) (KEY >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (KEY << (i * 8) >>> 56);
            }

            // Decryption uses an all-zero IV.
            ignored.init(Cipher.DECRYPT_MODE, ignored1.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            DECRYPTED_CACHE[index] =
            new String(ignored.doFinal(Base64.getDecoder().decode(ENCRYPTED_STRINGS[index])), StandardCharsets.UTF_8);
        }
        return DECRYPTED_CACHE[index];
    }

    /**
     * Runs once from the static initializer; any failure is rethrown unchanged through rethrow, so
     * class initialization fails with it.
     */
    private static void loadEncryptedStrings() {
        try {
            long KEY = -3487002735612055947L ^ 0x62b7d84bc942a48cL;
            Cipher ignored = Cipher.getInstance(new String());
            SecretKeyFactory ignored1 = SecretKeyFactory.getInstance(new String());

            byte[] key = new byte[8];
            key[0] = (byte) (KEY >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (KEY << (i * 8) >>> 56);
            }

            ignored.init(Cipher.DECRYPT_MODE, ignored1.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = Integer.reverse(0b00000000000000000000000000000000); i < count; i++) {
                switch (i) {
                    case (0b00000000000000000000000000000000) : {
                        ENCRYPTED_STRINGS[(0b00000000000000000000000000000000) >> 32] =
                        StringDecoder08.D("", (byte) 33, (int) (byte) 68);
                        break;
                    }
                    case (0b00000000000000000000000000000001) : {
                        ENCRYPTED_STRINGS[(Integer.reverse(0b00000000000000000000000000000000))] =
                        StringDecoder104.A("", (byte) 33, (int) (byte) 65);
                        break;
                    }
                    case (0b00000000000000000000000000000010) : {
                        ENCRYPTED_STRINGS[(0b00000000000000000000000000000000) >> 32] =
                        StringDecoder104.D("", (byte) 33, (int) (byte) 68);
                        break;
                    }
                    case (0b00000000000000000000000000000100) : {
                        ENCRYPTED_STRINGS[(0b00000000000000000000000000000000) >> 32] =
                        StringDecoder1.B("", (byte) 33, (int) (byte) 66);
                        break;
                    }}
            }
        } catch (Throwable thrown) {
            // T is inferred as an unchecked type here, so checked exceptions escape without being
            // declared or wrapped; the outer throw is never reached.
            throw rethrow(thrown);
        }
    }

    /**
     * The invokeExact call in invokeLinked passes int and long and casts to String, so this type
     * must match it exactly.
     */
    private static MethodType lookupType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class }); 
    }

    // Calls the decrypt method through a call site that is bootstrapped on first use.
    private static String invokeLinked(int index, long seed) {
        CallSiteLinkage cell;
        // Slot 0 holds the linked call site; concurrent first callers may all link, and keep's
        // compareAndSet decides the single stored result.
        if ((cell = CallSiteLinkage.cells.get(0b00000000000000000000000000000000)) == null) {
            try {
                cell = CallSiteLinkage.keep(0b00000000000000000000000000000000, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(), lookupType()), null);
            } catch (LinkageError internalError) {
                // A linkage failure is stored as well, so every later call rethrows the same error
                // instead of retrying.
                cell = CallSiteLinkage.keep(0b00000000000000000000000000000000, null, internalError);
            }
        }
        try {
            // invokeExact needs the argument and return types to equal the target's type exactly,
            // or it throws WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            // pass rethrows the throwable unchanged, so errors from the target reach the caller as
            // they are.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Lookup, name and type in, Object out; CallSiteLinkage.site then checks that the result
     * really is a CallSite.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class }); 
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cell;
        // Slot 1 caches the bootstrap handle; lookup failures are turned into a LinkageError and
        // cached the same way as successes.
        if ((cell = CallSiteLinkage.cells.get(0b00000000000000000000000000000001)) == null) {
            try {
                cell =
                CallSiteLinkage.keep(
                0b00000000000000000000000000000001,
                MethodHandles.lookup()
                .findStatic(ProxyConsoleSender.class, new String(), bootstrapType()),
                null
                );
            } catch (ReflectiveOperationException roe) {
                cell = CallSiteLinkage.keep(0b00000000000000000000000000000001, null, CallSiteLinkage.failure(roe));
            } catch (LinkageError internalError) {
                cell = CallSiteLinkage.keep(0b00000000000000000000000000000001, null, internalError);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Resolves the target with the caller's lookup, adapts it with asType to the requested type
     * and wraps it in a MutableCallSite; any failure becomes a RuntimeException whose message
     * includes the site name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return
            new MutableCallSite(
            caller
            .findStatic(
            ProxyConsoleSender.class,
            new String(new byte[] { 97 }, StandardCharsets.UTF_8),
            MethodType.fromMethodDescriptorString(StringDecoder104.B("", (byte) 121, (int) (byte) 66), ProxyConsoleSender.class.getClassLoader())
            )
            .asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder03.A("", (byte) 121, (int) (byte) 65) + name + StringDecoder21.B("", (byte) 121, (int) (byte) 66) + type.toString(), e);
        }
    }

    /**
     * Write-once holder for either a linked value or the error from linking it; slot 0 of the
     * array holds the call site and slot 1 the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells =
        new AtomicReferenceArray<>(0b00000000000000000000000000000010);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object site, LinkageError error) {
            // compareAndSet stores only into an empty slot, and the read afterwards returns
            // whichever holder won, so a losing thread adopts the first result, even if that
            // result is a failure.
            cells.compareAndSet(index, null, new CallSiteLinkage(site, error));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is rethrown on every get, so a failed link stays failed.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and accepts the result only if it is a CallSite whose target type
         * equals args[2], the requested type. Errors pass through, and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object linked = bootstrap.invokeWithArguments(args);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodHandle target = ((CallSite) linked).getTarget();
                if (!target.type().equals(args[(0b00000000000000000000000000000010)])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (Error handled) {
                throw handled;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < (0b00000000000000000000000000000010)
                || bootstrap.type().parameterType((0b00000000000000000000000000000000)) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[(0b00000000000000000000000000000010)])
                .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error handled) {
                throw handled;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type selects
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the default, and the cause, or the exception itself if
         * it has none, is attached.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                failure = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(roe.getMessage());
            }
            failure.initCause(roe.getCause() == null ? roe : roe.getCause());
            return failure;
        }

        /**
         * Never returns normally; callers write throw pass(t) so the compiler sees the path end
         * without a declared checked exception.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
