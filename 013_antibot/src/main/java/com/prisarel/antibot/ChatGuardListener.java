/*
 * Guards proxy chat and follows player sessions: each chat, first-server-connect and disconnect
 * event becomes a session lookup on the plugin's scheduler and a call on its handler, and a
 * handler verdict on chat cancels the message and may send a reply. Messages used when a switch
 * fails are kept as Base64 DES ciphertext and decrypted on first use into a per-index cache. Those
 * decryptions are reached through call sites that are linked lazily, once, and stored in a
 * three-slot atomic table, so a linkage failure is remembered and rethrown on every later call.
 * The static initializer must run first because it fills the ciphertext table.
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

import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.event.EventHandler;

public class ChatGuardListener implements PluginListener {

    /**
     * Reversing 0 gives 0, the cell index passed to decryptLinkedA when a switch failure is
     * logged.
     */
    private static int linkCellIndex = Integer.reverse(0);
    /**
     * The A/B pair holds the same values as the C/D pair, so both switch-failure decryptions
     * receive the same key.
     */
    private static long cipherSeedA = Long.reverse(-4742529090017279173L);
    private static long cipherSeedB = Long.reverse(6196953087261802496L);
    /**
     * Reversing the lone sign bit moves it to bit 0, giving 1, the cell used for the message sent
     * to the player after a switch failure.
     */
    private static int stringIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long cipherSeedC = Long.reverse(-4742529090017279173L);
    private static long cipherSeedD = Long.reverse(6196953087261802496L);
    /**
     * Int shift counts are taken mod 32: 248 gives 24, so 0x1000000 >>> 24 is 1, while -248 gives
     * 8 and 0x1000000 << 8 overflows to 0; the result 1 makes onChat cancel every message the
     * handler flags.
     */
    private static int cancelOnMatch = 0x1000000 >>> 248 | 0x1000000 << ~248 + 1;
    private static int decryptedCapacity = 0x20000 >>> 144 | 0x20000 << ~144 + 1; // 2
    private static int encryptedCapacity = Integer.reverse(0x40000000); // 2
    /**
     * Lazily filled plaintext cache indexed like encryptedStrings; a null slot means that entry
     * has not been decrypted yet.
     */
    private static String[] decryptedStrings = new String[decryptedCapacity];
    private static String[] encryptedStrings = new String[encryptedCapacity];

    static {
        // Must run before any decryption, since a reads its ciphertext from encryptedStrings.
        initStrings();
    }

    private final AntiBotPlugin plugin;
    /**
     * Set in initStrings and XORed with a fixed mask there to form the key bytes.
     */
    private static long desKeySeed;

    // Links a call site to the string decryption method of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class by a name built from bytes and a decoded
            // descriptor, adapts it with asType to the requested type and wraps it in a
            // MutableCallSite; any failure becomes a RuntimeException carrying the requested name
            // and type.
            return new MutableCallSite(lookup.findStatic(ChatGuardListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapDescriptorDecoder.decode("", (byte) 113, 69),
                            ChatGuardListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorDecoder.decode("", (byte) 113, 70) + name
                    + BootstrapTypeDecoder.decode("", (byte) 113, 68) + type.toString(), e);
        }
    }

    public ChatGuardListener(AntiBotPlugin plugin) {
        this.plugin = plugin;
    }

    private static void initStrings() {
        try {
            desKeySeed = -2539457108736936835L;
            long keyPart = desKeySeed ^ 0xfed4c79743567e6fL;
            Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Splits the 64-bit key into 8 bytes, most significant first: byte i is the top byte
            // after shifting left by 8*i, so 0x0102030405060708 yields 01, 02, up to 08.
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (keyPart >>> 56);
            for (int i = 1; i < 8; i++) {
                desKeyBytes[i] = (byte) (keyPart << 8 * i >>> 56);
            }
            // The IV is all zero bytes; DESKeySpec reads the first 8 bytes of the array as the
            // key.
            desCipher.init(Cipher.DECRYPT_MODE, secretFactory.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));

            // With a count of 1 the loop visits index 0 only, and that case fills both slots of
            // the two-entry table.
            int stringCount = 1;
            for (int stringIndex = 0; stringIndex < stringCount; stringIndex++) {
                switch (stringIndex) {
                    case 0:
                        encryptedStrings[0] = MessageCatalogE.decode("", (byte) 32, 69);
                        encryptedStrings[1] = MessageCatalogP.decode("", (byte) 32, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderG.decode("", (byte) 32, 65);
                        encryptedStrings[1] = ErrorMessageDecoder.decode("", (byte) 32, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageCatalogS.decode("", (byte) 32, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = DescriptorStringDecoder.decode("", (byte) 32, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Lets the original throwable leave initStrings unchanged, checked or not, without
            // being declared or wrapped here.
            throw rethrow(undeclared);
        }
    }

    @EventHandler(priority = -32)
    public void onChat(ChatEvent event) {
        // Already-cancelled messages are left alone, and only player senders have a session to
        // judge.
        if (event.isCancelled()) {
            return;
        }
        Connection sender = event.getSender();
        if (!(sender instanceof ProxiedPlayer)) {
            return;
        }

        SessionKey ros = plugin.getScheduler().sessionFor(sender);
        // A null result lets the message through; a non-null one cancels it, since cancelOnMatch
        // is 1, and when it carries text that text is passed back through the session's send2.
        NullableText result = plugin.getHandler().handleChat(ros, event.getMessage(), event.isCommand());
        if (result != null) {
            event.setCancelled(cancelOnMatch != 0);
            String reply = result.getText();
            if (reply != null) {
                ros.send2(reply);
            }
        }
    }

    /**
     * Returns the plaintext at position, decrypting it only once: the key is key ^ 0x6a ^ the same
     * mask as initStrings, expanded to 8 bytes, then the Base64 ciphertext is decoded,
     * DES-decrypted with a zero IV and read as UTF-8. Later calls return the cached string and
     * ignore key. position must be 0 or 1 for the two-slot tables.
     */
    private static String a(int position, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyPart = key ^ 0x6aL ^ 0xfed4c79743567e6fL;
        if (decryptedStrings[position] == null) {
            Cipher desCipher;
            SecretKeyFactory secretFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoder08.decode("", (byte) 13, 68));
            }
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (keyPart >>> 56);
            for (int k = 1; k < 8; k++) {
                desKeyBytes[k] = (byte) (keyPart << 8 * k >>> 56);
            }
            desCipher.init(Cipher.DECRYPT_MODE, secretFactory.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[position] = new String(desCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[position])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[position];
    }

    @EventHandler
    public void onServerSwitch(ServerSwitchEvent event) {
        // Runs only when the player has no previous server, that is on the first server connection
        // after joining; handleSwitch is called only if ClientSettingsHandler.install reports
        // success.
        if (event.getFrom() == null) {
            ProxiedPlayer player = event.getPlayer();
            SessionKey session = plugin.getScheduler().sessionFor(player);
            if (ClientSettingsHandler.install(plugin, player, session)) {
                try {
                    plugin.getHandler().handleSwitch(session);
                } catch (Exception error) {
                    Logger2.log(decryptLinkedA(linkCellIndex, cipherSeedA ^ cipherSeedB), error);
                    session.sendAsync(decryptLinkedB(stringIndex, cipherSeedC ^ cipherSeedD));
                }
            }
        }
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        plugin.getHandler().handleDisconnect(plugin.getScheduler().sessionFor(event.getPlayer()));
    }

    /**
     * T is erased, so the cast does nothing at run time and any throwable escapes without a throws
     * clause; the RuntimeException return type only lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Calls the string decryptor through call-site slot 0: the first call runs the bootstrap with
     * the lookup, an empty name and the (int,long)String type, then stores the site or the
     * LinkageError it raised, so later calls reuse it or fail the same way. invokeExact needs that
     * exact shape, hence the String cast and the primitive arguments.
     */
    private static String decryptLinkedA(int cell, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to the bootstrap method; a reflective lookup failure is turned into
     * the matching LinkageError by failure before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ChatGuardListener.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The (Lookup, String, MethodType)Object shape of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType stringDecryptType() {
        Class<?>[] types = {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same as decryptLinkedA but cached in slot 2, so each caller links its own site while both
     * share the bootstrap handle in slot 1.
     */
    private static String decryptLinkedB(int cell, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Write-once holder for a linked value or the error met while linking it; cells keeps one per
     * slot, with slots 0 and 2 holding call sites and slot 1 the bootstrap handle.
     */
    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null keeps the first entry stored, and reading the cell back
            // makes racing threads all use that entry, even one whose own value lost.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type at arguments[2]; Errors pass through and any other
         * throwable is wrapped in a BootstrapMethodError.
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

        @SuppressWarnings("unused")
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException get
         * their matching error and anything else an IncompatibleClassChangeError. A causeless
         * NoSuchMethodException, for example, becomes a NoSuchMethodError whose cause is that
         * exception.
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
         * The same erased-cast rethrow as the outer rethrow, rethrowing the callee's throwable
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
