/*
 * Wraps a Velocity console source as a PluginConfig sender. Permission checks and command dispatch
 * go to the proxy, and legacy section-coded text with hex colors is turned into components before
 * it is sent. getName is resolved lazily: invokeSite links a MutableCallSite through bootstrap on
 * first use and keeps it in a CallLinkage cell, then calls its target with a table index and a
 * pin. The target decrypts an entry of encryptedStrings with a key derived from that pin and
 * caches the plaintext in cachedStrings. The static initializer must size both tables and run
 * initTables before any of this works.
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

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ProxyConsoleSender implements PluginConfig {

    /**
     * Decrypted values indexed like encryptedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] cachedStrings;
    private static int prefixLength;
    private static int minLength = (4194304 >>> 21 | 4194304 << -21) & ~0;
    private static int encryptedCount;
    private static int cacheSize;
    private static int prefixIndex = (0 >>> 240 | 0 << -240) & ~0;
    private static int siteIndex;
    /**
     * Assigned in initTables, where it is XORed with a fixed mask to form that method's key.
     */
    private static long seed;
    /**
     * Built once with hex color support, so sendMessage accepts both section codes and hex colors.
     */
    private static final LegacyComponentSerializer legacySerializer;
    private static int prefixChar = '/';
    private final ProxyServer proxy;
    private final ConsoleCommandSource source;
    /**
     * XORed with keyLow in getName to form the pin passed to the call site.
     */
    private static long keyHigh;
    /**
     * Base64 ciphertexts written by initTables and read by the decrypting method.
     */
    private static String[] encryptedStrings;
    private static long keyLow;

    static {
        prefixLength = Integer.reverse(Integer.MIN_VALUE);
        siteIndex = (0 >>> 152 | 0 << ~152 + 1) & ~0;
        keyHigh = Long.reverse(7197129900076444262L);
        keyLow = Long.reverse(-1441151880758558720L);
        cacheSize = 65536 >>> 112 | 65536 << -112;
        encryptedCount = 524288 >>> 211 | 524288 << -211;
        // Both arrays have to exist before initTables runs, because it writes into
        // encryptedStrings.
        cachedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initTables();
        legacySerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();
    }

    @Override
    public <T> T getSource() {
        // Unchecked cast; a wrong T only fails where the caller uses the result.
        return (T) source;
    }

    @Override
    public boolean hasPermission(String permission) {
        return this.source.hasPermission(permission);
    }

    @Override
    public void dispatchCommand(String commandName) {
        // Strip a leading slash before handing the command to the proxy.
        if (commandName.length() >= minLength && commandName.charAt(prefixIndex) == prefixChar) {
            // Drops prefixLength leading characters, and the length check above keeps charAt
            // within range.
            commandName = commandName.substring(prefixLength);
        }
        // The command runs asynchronously, and its returned future is not awaited here.
        this.proxy.getCommandManager().executeImmediatelyAsync(this.source, commandName);
    }

    @Override
    public String getName() {
        // siteIndex picks the table entry, and the pin is keyHigh XOR keyLow.
        return invokeSite(siteIndex, (keyHigh ^ keyLow));
    }

    @Override
    public void sendMessage(String text) {
        this.source.sendMessage(legacySerializer.deserialize(text));
    }

    public static ProxyConsoleSender create(ProxyServer server, ConsoleCommandSource source) {
        // Lombok makes the constructor private, so this factory is the only way to build an
        // instance.
        return new ProxyConsoleSender(server, source);
    }

    // Prepares the key material and fills the encrypted string table.
    private static void initTables() {
        try {
            seed = 7373630746430965702L;
            // The decrypting method masks its pin with the same constant, so both derive keys from
            // one shared mask.
            long key = seed ^ 0x849a1e2a6ea6fab7L;
            Cipher blockCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Writes the 64-bit key big-endian: byte i comes from shifting left i*8 and keeping
            // the top 8 bits, so byte 1 holds bits 55 to 48.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Decryption uses an all-zero eight-byte IV.
            blockCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringStore.reveal("", (byte) 102, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringBank.reveal("", (byte) 102, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringArchive.reveal("", (byte) 102, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringLedger.reveal("", (byte) 102, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions leave undeclared; thrown from the static
            // initializer, they surface as an initialization error of this class.
            throw rethrow(thrown);
        }
    }

    // Decrypts the stored string at the given index and caches it.
    private static String a(int index, long pin) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The same mask as in initTables, applied together with an extra XOR of 55 on the pin.
        long key = pin ^ 55 ^ 0x849a1e2a6ea6fab7L;
        // Only the first call for an index builds a cipher and decrypts, and later calls return
        // the cached string.
        if (cachedStrings[index] == null) {
            Cipher blockCipher;
            SecretKeyFactory keyFactory;
            try {
                blockCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringVault.revealMessage("", (byte) 101, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            blockCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, then read as UTF-8.
            cachedStrings[index] = new String(blockCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return cachedStrings[index];
    }

    // Bootstrap for the getName call site: binds the static string decoder to the requested type.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ProxyConsoleSender.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringVault.reveal("", (byte) 30, 66),
                            ProxyConsoleSender.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringPool.reveal("", (byte) 30, 65) + name
                    + StringTable.reveal("", (byte) 30, 68) + type.toString(), e);
        }
    }

    private static String invokeSite(int index, long pin) {
        // Cell 0 holds the linked call site, so linking happens at most once per successful link.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                // keep uses compareAndSet, so threads racing here all end up using the first
                // linkage stored.
                linked = CallLinkage.keep(0, CallLinkage.site(siteHandle(), MethodHandles.lookup(), "",
                        siteInvocation()), null);
            } catch (LinkageError error) {
                // A linkage error is stored instead of thrown, and get rethrows it on every later
                // call, so linking is never retried.
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape from siteInvocation, and the
            // String cast is part of that shape.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, pin);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle siteHandle() {
        // Cell 1 caches the bootstrap handle that invokeSite passes to site.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1,
                        MethodHandles.lookup().findStatic(ProxyConsoleSender.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are converted to the matching LinkageError before they are
                // stored.
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's parameter list so findStatic can resolve it.
        Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType siteInvocation() {
        Class<?>[] parameterTypes = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Erasure turns the cast into a no-op, so any checked throwable propagates undeclared; the
     * return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static final class CallLinkage {

        /**
         * Slot 0 holds the call site and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(2);

        final Object linkage;

        /**
         * Non-null when linking failed; get throws it instead of returning linkage.
         */
        final LinkageError error;

        CallLinkage(Object linkage, LinkageError error) {
            this.linkage = linkage;
            this.error = error;
        }

        /**
         * Invokes a bootstrap handle with lookup, name and type, then checks that the result is a
         * CallSite whose target type equals args[2]; Errors pass through unchanged and other
         * throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object callSite = handle.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error bootstrapError) {
                throw bootstrapError;
            } catch (Throwable bootstrapFailure) {
                throw new BootstrapMethodError(bootstrapFailure);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                // The handle must accept a Lookup first and at least two parameters, as a
                // bootstrap does.
                if (!(handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap result through an identity handle of type args[2] checks
                // and converts it to that type.
                MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
                return identity.invoke(handle.invokeWithArguments(args));
            } catch (Error bootstrapError) {
                throw bootstrapError;
            } catch (Throwable bootstrapFailure) {
                throw new BootstrapMethodError(bootstrapFailure);
            }
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            // The slot is filled only if it is still empty, so the first writer wins and every
            // caller gets the stored value.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        static LinkageError failure(ReflectiveOperationException reflection) {
            // A LinkageError cause is reused as-is rather than wrapped.
            if (reflection.getCause() instanceof LinkageError) {
                return (LinkageError) reflection.getCause();
            }
            // IncompatibleClassChangeError is the default, and the checks below replace it, so a
            // NoSuchMethodException becomes a NoSuchMethodError.
            LinkageError error = new IncompatibleClassChangeError(reflection.getMessage());
            if (reflection instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflection.getMessage());
            }
            if (reflection instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflection.getMessage());
            }
            if (reflection instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflection.getMessage());
            }
            // The cause chain points at the original cause when there is one, otherwise at the
            // reflective exception itself.
            error.initCause(reflection.getCause() == null ? reflection : reflection.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return linkage;
        }
    }
}
