/*
 * Adds a per-player packet handler to the player's Netty pipeline when they join, and kicks the
 * player if the pipeline lacks the handler it must be placed before. The two pipeline handler
 * names and the kick message are made at runtime: the static initializer fills a table of Base64
 * ciphertexts, and each resolve method links a call site once, through a cached bootstrap handle,
 * to method a. Method a decrypts one table entry with a DES key built from a long and caches the
 * plaintext. CallSiteCell keeps each linked call site or linkage error in a slot of a shared
 * atomic array, so later calls reuse the same result or fail the same way.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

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
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * The static fields below are shared by all instances and set once in the static initializer; only
 * plugin and packetHandler are per instance.
 */
class JoinListener implements PluginEventRegistrar  {

    /**
     * Base64 ciphertexts filled by loadStrings; a reads encrypted[index].
     */
    private static String[] encrypted;
    /**
     * Lazy plaintext cache, where null means not yet decrypted; an index passed to a must be in
     * range for both this array and encrypted.
     */
    private static String[] decrypted;
    private static int encryptedCount;
    private static int cacheSize;
    /**
     * Each index field is passed to a resolve method together with its key field; this one is
     * masked with indexMask at the call in onPlayerJoin.
     */
    private static int baseNameIndex = (0 >>> 38 | 0 << ~38 + 1) & ~0;
    private static int indexMask;
    /**
     * Method a XORs each key with two constants of its own, so changing a key field or one of
     * those constants changes the decrypted text.
     */
    private static long baseNameKey;
    private static int handlerNameIndex;
    private static long handlerNameKey;
    private static int messageIndex;
    private static long messageKey;
    private static long messageKeyMask;
    private static long cipherSeed;

    static {
        // The arrays must be allocated before loadStrings writes into encrypted, and loadStrings
        // must finish before any resolve call runs.
        indexMask = (-1 >>> 21 | -1 << ~21 + 1) & ~0;
        baseNameKey = Long.reverse(-8887647817690497811L);
        handlerNameIndex = Integer.reverse(Integer.MIN_VALUE);
        handlerNameKey = Long.reverse(-8887647817690497811L);
        messageIndex = Integer.reverse(1073741824);
        messageKey = Long.reverse(3506258356833107181L);
        messageKeyMask = Long.reverse(-5476377146882523136L);
        cacheSize = (6291456 >>> 149 | 6291456 << -149) & ~0;
        encryptedCount = Integer.reverse(-1073741824);
        decrypted = new String[cacheSize];
        encrypted = new String[encryptedCount];
        loadStrings();
    }

    /**
     * Any exception here goes through rethrow unchanged, so a failure stops the class from
     * initializing.
     */
    private static void loadStrings() {
        try {
            cipherSeed = -5243294355244116724L;
            {
                long key = cipherSeed ^ 0xd370301bb73b851eL;
                Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                byte[] desKeyData = new byte[8];
                // Splits the key big-endian: byte 0 takes the top 8 bits and byte pos takes the
                // pos-th byte from the top, so 0x0102030405060708 gives bytes 01 through 08.
                desKeyData[0] = (byte) (key >>> 56);
                for (int pos = 1; pos < 8; ++pos)
                    desKeyData[pos] = (byte) (key << pos * 8 >>> 56);
                // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
                cipher.init(2, skf.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));
                for (int i = 0, size = 1; i < size; ++i)
                    switch (i) {
                        case 0: {
                            encrypted[0] = BlacklistTexts.decode("", (byte) 47, 65);
                            encrypted[1] = StringDecoderBeta.decode("", (byte) 47, 70);
                            encrypted[2] = StringDecoderBeta.decode("", (byte) 47, 70);
                            break;
                        }
                        case 1: {
                            encrypted[0] = StringCipherG.decode("", (byte) 47, 68);
                            encrypted[1] = CipherStringsEight.decode("", (byte) 47, 70);
                            encrypted[2] = DecoderEight.decode("", (byte) 47, 67);
                            break;
                        }
                        case 2: {
                            encrypted[0] = ErrorMessages.decode("", (byte) 47, 70);
                            break;
                        }
                        case 4: {
                            encrypted[0] = ErrorMessages2.decode("", (byte) 47, 69);
                            break;
                        }
                    }
            }
        }
        catch (Throwable $ex) {
            throw rethrow($ex);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable escape without a throws clause; the
     * RuntimeException return type only lets callers write throw rethrow(x), since the method
     * never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Liga cada chamada ao método de decifragem "a" desta classe
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Adapts the decrypt method with asType to the requested type inside a MutableCallSite; on
        // any lookup failure, the site name and type go into the wrapping exception's message.
        try {
            return new MutableCallSite(lookup.findStatic(JoinListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodDescriptorText.decode("", (byte) 87, 70),
                            JoinListener.class.getClassLoader())).asType(type));
        } catch (Exception $ex) {
            throw new RuntimeException(BootstrapErrorPrefix.decode("", (byte) 87, 65) + name
                    + BootstrapErrorSeparator.decode("", (byte) 87, 65)
                    + type.toString(), $ex);
        }
    }

    /**
     * (Lookup, String, MethodType) returning Object is the parameter shape bootstrapHandle looks
     * up.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Slot 1 caches the handle; a reflective failure is turned into a LinkageError by failure and
     * stored, so every later call rethrows that same error from cell.get().
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell;
        if ((cell = CallSiteCell.cells.get(1)) == null)
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(JoinListener.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException $ex) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure($ex));
            }
            catch (LinkageError $ex) {
                cell = CallSiteCell.keep(1, null, $ex);
            }
        return (MethodHandle) cell.get();
    }

    /**
     * (int, long) returning String matches the signature of a, and site checks that the call
     * site's target has exactly this type.
     */
    private static MethodType stringSiteType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Slot 0 holds this site. invokeExact needs the String cast and the int and long argument
     * types to match the target exactly, or it throws WrongMethodTypeException. Errors from the
     * target pass through unchanged via pass.
     */
    private static String resolveBaseName(int index, long key) {
        CallSiteCell cell;
        if ((cell = CallSiteCell.cells.get(0)) == null)
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError $ex) {
                cell = CallSiteCell.keep(0, null, $ex);
            }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    /**
     * The cache check and store take no lock, so concurrent first calls may each decrypt the same
     * entry and store the same string.
     */
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x2dL ^ 0xd370301bb73b851eL;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception $ex) {
                // A failure to obtain the cipher or key factory becomes a RuntimeException whose
                // message is decoded at runtime; the original exception is not kept as its cause.
                throw new RuntimeException(StringCipherG.decodeMessage("", (byte) 72, 67));
            }
            byte[] desKeyData = new byte[8];
            desKeyData[0] = (byte) (key >>> 56);
            for (int pos = 1; pos < 8; ++pos)
                desKeyData[pos] = (byte) (key << pos * 8 >>> 56);
            cipher.init(2, skf.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it, and reads the plaintext bytes as UTF-8.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    /**
     * Same link-once pattern as resolveBaseName, using slot 2.
     */
    private static String resolveHandlerName(int index, long key) {
        CallSiteCell cell;
        if ((cell = CallSiteCell.cells.get(2)) == null)
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError $ex) {
                cell = CallSiteCell.keep(2, null, $ex);
            }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same link-once pattern as resolveBaseName, using slot 3.
     */
    private static String resolveFailureMessage(int index, long key) {
        CallSiteCell cell;
        if ((cell = CallSiteCell.cells.get(3)) == null)
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError $ex) {
                cell = CallSiteCell.keep(3, null, $ex);
            }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }


    /**
     * Supplies the disabled flag, the channel lookup and the player manager used in onPlayerJoin.
     */
    final AntiBotPlugin3 plugin;
    final PlayerActionHandler packetHandler;

    JoinListener(AntiBotPlugin3 plugin3, PlayerActionHandler packetHandler) {
        this.plugin = plugin3;
        this.packetHandler = packetHandler;
    }

    /**
     * Injector para interceptar a respostas.
     *
     * @param event instância do evento
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // While the plugin is disabled, joins get no handler and no kick.
        if (plugin.disabled) return;
        Player bukkitPlayer = event.getPlayer();
        Channel channel = plugin.getChannel(bukkitPlayer);
        // The manager must already track this player when this handler runs; with LOWEST priority,
        // Bukkit calls it before listeners of higher priority.
        ConnectedPlayer player = plugin.manager.getPlayers().get(bukkitPlayer);
        if (player.shouldInject()) {
            try {
                ChannelPipeline pipeline = channel.pipeline();
                // Inserts the new handler just before the existing handler named by the first
                // resolved string and names it with the second; Netty throws
                // NoSuchElementException when the first name is absent.
                pipeline.addBefore(resolveBaseName(baseNameIndex & indexMask, baseNameKey), resolveHandlerName(handlerNameIndex, handlerNameKey), new BotPacketHandler(packetHandler, player));
            } catch (NoSuchElementException e) {
                // The key is messageKey XOR messageKeyMask, and a then applies its own XORs on
                // top.
                player.kick(resolveFailureMessage(messageIndex, messageKey ^ messageKeyMask));
            }
        }
    }

    /**
     * Slot 0 holds the base-name site, slot 1 the bootstrap handle, slot 2 the handler-name site
     * and slot 3 the failure-message site; each cell holds either a value or an error.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty slot, so the first writer wins and every racing
         * caller gets back the stored cell.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and type, with the MethodType at index 2; Errors pass
         * through unchanged and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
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
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two bootstrap parameters, the first being Lookup; invoking an identity
         * handle of the class at arguments[2] converts the result to that type, and a mismatch
         * ends up as BootstrapMethodError.
         */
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

        /**
         * A LinkageError cause is returned as is. Otherwise, IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError, with the original
         * cause or the exception itself attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked-cast rethrow as the outer rethrow; the type argument chosen by the caller
         * only satisfies the compiler.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
