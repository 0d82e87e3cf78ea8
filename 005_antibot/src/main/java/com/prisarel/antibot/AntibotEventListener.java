/*
 * Forwards player join, quit, chat and command events to the plugin's listener hub, looking up
 * each player's AntiBotSession through the session manager first. Chat and command events go
 * through handleMessage; a non-null result cancels the event and may send a reply to the session.
 * Log and kick texts are stored Base64-encoded and DES-encrypted in encryptedStrings, decrypted
 * lazily by a() and cached in decryptedStrings. Calls reach a() through call sites that
 * bootstrap() builds, kept in CallSiteCache slots 0 and 2, with the bootstrap handle kept in slot
 * 1.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.bootstrap.AntibotBukkit;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Lombok generates the constructor for the two final fields, so core and bootstrap are fixed once
 * the listener is built.
 */
@RequiredArgsConstructor
public class AntibotEventListener implements PluginListenerModule {
    private final AntiBotPlugin core;
    private final AntibotBukkit bootstrap;

    /**
     * LOWEST priority runs this before higher-priority handlers for the same quit event.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        AntiBotSession session = core.getSessionManager().getSession(player);
        // The session is fetched before the hub is told about the quit, so the hub receives the
        // player's existing session.
        core.getListenerHub().handleQuit(session);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        AntiBotSession session;
        // Any exception from session lookup or hub handling is caught, so a failed join ends in a
        // logged error and a kick rather than a half-set-up player.
        try {
            session = core.getSessionManager().getSession(player);
            core.getListenerHub().handleJoin(session);
        } catch (Exception e) {
            // Index siteIndex (0) reads encryptedStrings[0]; the two key halves are XORed together
            // here to form the long that a() then transforms into a DES key.
            Logger2.error(decryptThroughSite(siteIndex, cipherKeyLow ^ cipherKeyHigh), e, new Object[emptyArgCount]);
            // Index siteLengthKey evaluates to 1, so the kick text comes from encryptedStrings[1]
            // through the second cached call site.
            player.kickPlayer(decryptThroughSiteB(siteLengthKey, kickKeyLow));
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Events already cancelled by an earlier handler are left untouched.
        if (event.isCancelled()) {
            return;
        }
        AntiBotSession session = core.getSessionManager().getSession(event.getPlayer());
        // chatAsyncFlag is 0, so chat messages reach handleMessage with false as the third
        // argument.
        NullableText text = core.getListenerHub().handleMessage(session, event.getMessage(), chatAsyncFlag != 0);
        if (text != null) {
            // cancelChatFlag works out to 1 (131072 is 2^17; >>> 177 shifts by 17 to give 1, and
            // << -177 shifts by 15 to give 0), so this always cancels.
            event.setCancelled(cancelChatFlag != emptyArgCount);
            String textString = text.getText();
            // A non-null NullableText whose text is null still cancels the event, but sends
            // nothing.
            if (textString != null) {
                session.send2(textString);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (event.isCancelled()) {
            return;
        }
        AntiBotSession session = core.getSessionManager().getSession(event.getPlayer());
        // commandAsyncFlag works out to 1 (256 >>> 168 shifts by 8 to give 1; << -168 shifts by 24
        // to give 0), so commands pass true, unlike chat.
        NullableText text = core.getListenerHub().handleMessage(session, event.getMessage(), commandAsyncFlag != emptyArgCount);
        if (text != null) {
            // cancelCommandFlag is also 1 (512 >>> 169 shifts by 9), so a non-null result always
            // cancels the command.
            event.setCancelled(cancelCommandFlag != emptyArgCount);
            String textString = text.getText();
            if (textString != null) {
                session.send2(textString);
            }
        }
    }

    private static long cipherKeyLow = Long.reverse(-7519224207372944276L);
    private static long cipherKeyHigh = Long.reverse(-5476377146882523136L);
    /**
     * Evaluates to 0; several comparisons below use it as their zero.
     */
    private static int emptyArgCount = Integer.reverse(0);
    /**
     * 1048576 is 2^20; >>> 20 gives 1 and << -20 shifts by 12, overflowing to 0, so the value is
     * 1.
     */
    private static int siteLengthKey = 1048576 >>> 20 | 1048576 << -20;
    private static long kickKeyLow = Long.reverse(2568838957936966764L);
    private static int chatAsyncFlag = Integer.reverse(0);
    private static int cancelChatFlag = (131072 >>> 177 | 131072 << -177) & ~0;
    private static int commandAsyncFlag = (256 >>> 168 | 256 << ~168 + 1) & ~0;
    private static int cancelCommandFlag = 512 >>> 169 | 512 << ~169 + 1;
    /**
     * 8192 is 2^13; >>> 140 shifts by 12 to give 2, and << -140 shifts by 20 to give 0, so two
     * decrypted slots exist.
     */
    private static int encryptedLength = (8192 >>> 140 | 8192 << ~140 + 1) & ~0;
    /**
     * Integer.reverse moves bit 30 to bit 1, giving 2, matching the two slots filled in
     * initStrings.
     */
    private static int encryptedCapacity = Integer.reverse(1073741824);
    /**
     * These arrays must be declared above the static block, since static initializers run in
     * source order and initStrings writes into encryptedStrings.
     */
    private static String[] decryptedStrings = new String[encryptedLength], encryptedStrings = new String[encryptedCapacity];

    static {
        initStrings();
    }

    // Resolved by name ("a") from the bootstrap method, so the name must stay.
    private static String a(int index, long parameter) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Decrypts encryptedStrings[index] on first use and caches the plaintext, so later calls
        // with the same index skip the cipher work.
        byte[] key = new byte[8];
        // The caller's long is XORed with 45 and then with the same constant initStrings uses, and
        // the result is the DES key material.
        parameter ^= 45;
        parameter ^= 0xd0b462ae91ccc387L;
        // No lock guards this check, so two threads may both decrypt one index; each writes the
        // same text.
        if (decryptedStrings[index] == null) {
            Cipher desCipher;
            SecretKeyFactory factory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC2.decode("", (byte) 53, 66));
            }
            // Key bytes are taken big-endian: key[0] is the top byte, and each loop pass shifts
            // left by 8*i and keeps the top 8 bits, giving byte i from the top.
            key[0] = (byte) (parameter >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (parameter << i * 8 >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(key);
            desCipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(spec),
                    new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8.
            decryptedStrings[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Looks up static method a with the descriptor decoded by CipherMessages, then asType adapts
     * it to the type the call site requests, so the MutableCallSite's target matches the (int,
     * long) -> String shape that createSite checks.
     */
    private static Object bootstrap(Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(AntibotEventListener.class, new String(new byte[] { 0x61 }, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(CipherMessages.decodeDescriptor("", (byte) 48, 68), AntibotEventListener.class.getClassLoader()))
                            .asType(type));
        } catch (Exception e) {
            // The requested name and type are added to the message, so a failed link names the
            // call site that could not be built.
            throw new RuntimeException(
                    ErrorStrings.decode("", (byte) 48, 69) + name
                            + StringDecoderG.decodeMessage("", (byte) 48, 69) + type.toString(),
                    e);
        }
    }

    private static void initStrings() {
        try {
            // The seed feeds the same XOR and byte-split steps that a() applies to its parameter.
            stringKey = 3908597399087113705L;
            long seed = stringKey ^ 0xd0b462ae91ccc387L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (seed << i * 8 >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(key);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(spec),
                    new IvParameterSpec(new byte[8]));
            // With mode set to 1 the loop makes one pass, at stage 0, which fills slots 0 and 1.
            int mode = 1;
            for (int stage = 0; stage < mode; stage++) {
                switch (stage) {
                case 1:
                    encryptedStrings[0] = StringDecoderD.decode("", (byte) 115, 65);
                    encryptedStrings[1] = ConfigStrings.decodeAlternate("", (byte) 115, 68);
                    break;
                case 2:
                    encryptedStrings[0] = StringDecoderG.decode("", (byte) 115, 67);
                    break;
                case 4:
                    encryptedStrings[0] = StringDecoder15.decode("", (byte) 115, 70);
                    break;
                case 0:
                    encryptedStrings[0] = CipherMessages.decode("", (byte) 115, 66);
                    encryptedStrings[1] = ConfigStrings.decode("", (byte) 115, 66);
                    break;
                case 3:
                    break;
                }
            }

        } catch (final Throwable t) {
            // rethrow$ lets any Throwable, checked or not, leave the static initializer unwrapped.
            throw rethrow$(t);
        }
    }

    /**
     * The unchecked cast to T makes the compiler treat a checked throwable as unchecked; the
     * RuntimeException return type lets callers write throw rethrow$(t).
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static final class CallSiteCache {
        /**
         * Slot 0 holds the call site used by decryptThroughSite, slot 1 the bootstrap method
         * handle, and slot 2 the call site used by decryptThroughSiteB.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race, every caller gets
         * whichever entry was stored first, not necessarily its own.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * A cached LinkageError is rethrown on every call, so a failed link keeps failing the same
         * way instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object created = bootstrap.invokeWithArguments(args);
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, so a bootstrap that returns a site of
                // another shape fails here before invokeExact can misuse it.
                if (!((CallSite) created).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return created;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects a bootstrap whose first parameter is not Lookup or that takes fewer than
                // two arguments.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the class in args[2] casts the bootstrap result to that type,
                // throwing if it does not fit.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective failure into the LinkageError the JVM would throw at link time; a
         * LinkageError cause is returned as-is.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // The more specific checks below replace this default, so NoSuchMethodException
            // becomes NoSuchMethodError and so on.
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause chain keeps the original problem, preferring the inner cause when there is
            // one.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <Thrown extends Throwable> RuntimeException pass(Throwable throwable) throws Thrown {
            throw (Thrown) throwable;
        }
    }

    private static int siteIndex = 0 >>> 92 | 0 << -92;

    private static String decryptThroughSite(int index, long parameter) {
        // Builds the call site only on the first call; later calls read the cached entry or
        // rethrow its stored error.
        CallSiteCache callSite = CallSiteCache.cells.get(0);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(0, CallSiteCache.createSite(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact static types (int, long) -> String, which the cast and
            // decryptType provide.
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(index, parameter);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Finds the bootstrap handle once and caches it, or caches the LinkageError mapped from a
     * failed lookup.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AntibotEventListener.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError ex2) {
                cache = CallSiteCache.keep(1, null, ex2);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Lookup, String, MethodType returning Object, the parameter shape bootstrap() declares.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] methodTypes = new Class<?>[3];
        methodTypes[0] = Lookup.class;
        methodTypes[1] = String.class;
        methodTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, methodTypes);
    }

    /**
     * (int, long) -> String, the signature both decryptThroughSite paths call with invokeExact.
     */
    private static MethodType decryptType() {
        final Class<?>[] aClasses = new Class<?>[2];
        aClasses[0] = Integer.TYPE;
        aClasses[1] = Long.TYPE;
        return MethodType.methodType(String.class, aClasses);
    }

    /**
     * No initializer, so initStrings, running earlier from the static block, sets its value first.
     */
    private static long stringKey;


    /**
     * Same logic as decryptThroughSite, but cached in slot 2, so each caller has its own call
     * site.
     */
    private static String decryptThroughSiteB(int index, long parameter) {
        CallSiteCache callSite = CallSiteCache.cells.get(2);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(2, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(index, parameter);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
}
