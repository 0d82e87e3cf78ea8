/*
 * Sends chat output to one player and builds its error text from strings decrypted at run time.
 * send2 routes a plain string, an Adventure Component or a BungeeCord BaseComponent to the
 * matching Player API and rejects other types with a message whose parts come from
 * linkedDecryptFirst and linkedDecryptSecond. Each of those lazily links a call site through
 * bootstrapHandle and CallSiteLinkage.site, stores it in a CallSiteLinkage cell, and invokes its
 * target with an index and a long. The decryptor a rebuilds a DES key from that long, decrypts a
 * Base64 entry of encryptedStrings and caches the result in decryptCache. The static initializer
 * fills encryptedStrings, so it must finish before any decryption.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * At class level Lombok only generates getters for instance fields, which here means sender.
 */
@Getter
public class PlayerMessenger extends PlayerResolver {
    private static long keySeed;
    private final ScheduledBotTasks sender;
    private static final int seedAe = 0x800000 >>> 0xd6 | 0x800000 << ~0xd6 + 1 & ~0x0;
    private static final long seedX = Long.reverse(-6393983081434198256L);
    private static final int shiftAc = 0x2000 >>> 0xc | 0x2000 << ~0xc + 1;
    private static final int intMaskA = 0x0 >>> 0xa0 | 0x0 << -0xa0 & ~0x0;
    private static final int intMaskB = 0x8 >>> 0x63 | 0x8 << ~0x63 + 1;
    private static final long xorMaskB = Long.reverse(-6393983081434198256L);
    private static final int boolMask = Integer.reverse(0x80000000);
    private static final long xorMaskC = Long.reverse(7493989779944505344L);
    private static final long xorMaskD = Long.reverse(7493989779944505344L);
    /**
     * Indexed the same way as encryptedStrings, so an index passed to a must be valid for both
     * arrays.
     */
    private static final String[] decryptCache = new String[shiftAc];
    private static final String[] encryptedStrings = new String[seedAe];

    static {
        initStrings();
    }

    // Derives the DES key from the seed and fills the encrypted string table
    private static void initStrings() {
        try {
            keySeed = 645002957523264229L;
            final long keyIv = keySeed ^ 0x815dc8a505666019L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // The long is split big-endian into eight key bytes; for 0x0102030405060708 byte 0 is
            // 0x01 and the loop, shifting left by ki*8 and keeping the top byte, gives 0x02
            // through 0x08.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyIv >>> 56 & 0xFF);
            for (int ki = 1; ki < 8; ki++) {
                keyBytes[ki] = (byte) (keyIv << (ki * 8) >>> 56 & 0xFF);
            }
            final SecretKey key = skf.generateSecret(new DESKeySpec(keyBytes));
            // Mode 0x2 is Cipher.DECRYPT_MODE, with a fixed eight-byte IV.
            cipher.init(0x2, key, new IvParameterSpec(new byte[8]));
            for (int stage = 0; stage < 1; stage++) {
                switch (stage) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderK.decode("", (byte) 75, 67);
                        encryptedStrings[1] = StringDecoderE.decode("", (byte) 75, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = MessageTextDecoder.decode("", (byte) 75, 70);
                        encryptedStrings[1] = ConfigTextDecoder.decode("", (byte) 75, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = ListTextDecoder.decode("", (byte) 75, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderH.decode("", (byte) 75, 70);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable cause) {
            throw rethrow(cause);
        }
    }

    // Looked up by name ("a") from the call-site bootstrap
    private static String a(final int index, final long keyIv) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Decrypts at most once per index: the key is rebuilt and the entry decoded only while the
        // cache slot is null. The slot is checked and written without a lock, so two threads
        // arriving together may both decrypt and both store the same text.
        final long keyIvCorrected = keyIv ^ 0x16L ^ 0x815dc8a505666019L;
        if (decryptCache[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to create the cipher or key factory is rethrown as a RuntimeException
                // with its own message, and the original exception is not kept as the cause.
                throw new RuntimeException(StringDecoderH.decodeErrorMessage("", (byte) 36, 66));
            }
            final byte[] keyBytes = new byte[8];
            // Same big-endian split of the long into DES key bytes as in initStrings.
            keyBytes[0] = (byte) (keyIvCorrected >>> 56 & 0xFF);
            for (int ki = 1; ki < 8; ki++) {
                keyBytes[ki] = (byte) (keyIvCorrected << (ki * 8) >>> 56 & 0xFF);
            }
            final SecretKey key = skf.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(0x2, key, new IvParameterSpec(new byte[8]));
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    /**
     * Finds a static method of this class by name and by a descriptor resolved through this
     * class's loader, adapts it with asType to the requested type, and wraps it in a
     * MutableCallSite. Any lookup failure becomes a RuntimeException whose message includes the
     * requested name and type.
     */
    private static Object bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PlayerMessenger.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC.decode("", (byte) 89, 69), PlayerMessenger.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(HexStringDecoder.decode("", (byte) 89, 68) + name + StringDecoderA2.decode("", (byte) 89, 65) + type.toString(), e);
        }
    }

    /**
     * ScheduledBotTasks is built from the storage's settings and the same player that is handed to
     * the superclass.
     */
    PlayerMessenger(final Storage bootstrap, final Player player, final Server server) {
        super(bootstrap, player, server);
        this.sender = new ScheduledBotTasks(bootstrap.getSettings(), player);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void send2(final Object o) {
        if (o instanceof String) {
            // Strings are parsed into a chat component first; the second argument is the boolean
            // derived from boolMask.
            this.player.sendMessage(ChatComponents.parse((String) o, PlayerMessenger.boolMask != 0));
        } else if (o instanceof Component) {
            this.player.sendMessage((Component) o);
        } else {
            if (!(o instanceof BaseComponent)) {
                throw new IllegalArgumentException(linkedDecryptFirst(intMaskA, xorMaskB ^ xorMaskD) + o + linkedDecryptSecond(intMaskB, seedX ^ xorMaskC) + o.getClass().getCanonicalName());
            }
            // BaseComponent output goes through the player's spigot() view rather than the
            // Adventure sendMessage used for Component.
            this.player.spigot().sendMessage((BaseComponent) o);
        }
    }

    /**
     * The cast to T is erased at run time, so a checked exception leaves unwrapped without being
     * declared; the RuntimeException return type only lets callers write throw rethrow(cause).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable cause) throws T {
        throw (T) cause;
    }

    private static String linkedDecryptFirst(int arg0, long arg1) {
        // Cell 0 caches the call site for this method; it is linked on first use, and a
        // LinkageError is stored so later calls fail the same way.
        com.prisarel.antibot.PlayerMessenger.CallSiteLinkage linked = com.prisarel.antibot.PlayerMessenger.CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = com.prisarel.antibot.PlayerMessenger.CallSiteLinkage.keep(0, com.prisarel.antibot.PlayerMessenger.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                linked = com.prisarel.antibot.PlayerMessenger.CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String, which CallSiteLinkage.site
            // checks against decryptType before the site is kept.
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (java.lang.Throwable thrown) {
            throw com.prisarel.antibot.PlayerMessenger.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by both decrypt call sites; a reflective failure
     * is turned into a LinkageError by failure and stored.
     */
    private static MethodHandle bootstrapHandle() {
        com.prisarel.antibot.PlayerMessenger.CallSiteLinkage linked = com.prisarel.antibot.PlayerMessenger.CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = com.prisarel.antibot.PlayerMessenger.CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(com.prisarel.antibot.PlayerMessenger.class, "", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                linked = com.prisarel.antibot.PlayerMessenger.CallSiteLinkage.keep(1, null, com.prisarel.antibot.PlayerMessenger.CallSiteLinkage.failure(error));
            } catch (java.lang.LinkageError error) {
                linked = com.prisarel.antibot.PlayerMessenger.CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The same (Lookup, String, MethodType)Object shape as bootstrapCallSite, which findStatic
        // in bootstrapHandle must match exactly.
        java.lang.Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    private static MethodType decryptType() {
        java.lang.Class<?>[] parameters = {int.class, long.class};
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameters);
    }

    /**
     * Same lazy linking as linkedDecryptFirst, kept in cell 2 so the two sites link and fail
     * independently.
     */
    private static String linkedDecryptSecond(int arg0, long arg1) {
        com.prisarel.antibot.PlayerMessenger.CallSiteLinkage linked = com.prisarel.antibot.PlayerMessenger.CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = com.prisarel.antibot.PlayerMessenger.CallSiteLinkage.keep(2, com.prisarel.antibot.PlayerMessenger.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                linked = com.prisarel.antibot.PlayerMessenger.CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (java.lang.Throwable thrown) {
            throw com.prisarel.antibot.PlayerMessenger.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Keeps one lazily computed value or linkage error per cell, so each linked item is resolved
     * once and then reused.
     */
    private static final class CallSiteLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<com.prisarel.antibot.PlayerMessenger.CallSiteLinkage> cells;

        static {
            // Three cells: 0 and 2 hold the two decrypt call sites and 1 holds the bootstrap
            // handle.
            cells = new java.util.concurrent.atomic.AtomicReferenceArray<com.prisarel.antibot.PlayerMessenger.CallSiteLinkage>(3);
        }

        final java.lang.Object value;
        final java.lang.LinkageError error;

        CallSiteLinkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static com.prisarel.antibot.PlayerMessenger.CallSiteLinkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
            // compareAndSet only fills an empty cell, so when threads race the first stored result
            // wins and every caller gets that one back from the following get.
            com.prisarel.antibot.PlayerMessenger.CallSiteLinkage.cells.compareAndSet(cell, null, new com.prisarel.antibot.PlayerMessenger.CallSiteLinkage(value, error));
            return com.prisarel.antibot.PlayerMessenger.CallSiteLinkage.cells.get(cell);
        }

        java.lang.Object get() {
            // A stored error is thrown again on every call instead of retrying the link.
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * arguments[2] must be the requested MethodType; a result that is not a CallSite, or whose
         * target type differs from it, is rejected. Errors pass through unchanged and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                java.lang.Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return made;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IncompatibleClassChangeError is the
         * default and the later checks replace it, so NoSuchMethodException becomes
         * NoSuchMethodError and IllegalAccessException becomes IllegalAccessError. The new error's
         * cause is the original cause, or the exception itself when it has none.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError) thrown.getCause();
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof java.lang.IllegalAccessException) error = new java.lang.IllegalAccessError(thrown.getMessage());
            if (thrown instanceof java.lang.NoSuchMethodException) error = new java.lang.NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof java.lang.NoSuchFieldException) error = new java.lang.NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as rethrow, so exceptions from the invoked target reach the
         * caller unwrapped.
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
