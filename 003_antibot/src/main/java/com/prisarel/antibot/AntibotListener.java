/*
 * Forwards player join, quit, command and chat events to the core's session manager and listener
 * set, each keyed by the player's session. When join handling throws, it logs and kicks the player
 * using two messages stored as Base64 DES ciphertext and decrypted on first use. Those messages
 * are reached through method-handle call sites that are linked lazily and cached in a shared
 * static array, so the first caller links and later callers reuse the result. The static
 * initializer must fill the ciphertext slots before any decryption call reads them.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.bootstrap.AntibotBukkit;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Lombok generates a constructor that takes core and plugin in field order.
 */
@AllArgsConstructor
public class AntibotListener implements EventRegistrar {

    /**
     * Supplies the session manager and listener set that every handler goes through.
     */
    private final AntiBotPlugin core;
    private final AntibotBukkit plugin;

    /**
     * LOWEST priority runs this ahead of other join handlers, so the listener set sees the player
     * before they do.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        try {
            BotSession session = core.getSessionManager().getSession(player);
            core.getListenerSet().handleJoin(session);
        } catch (Exception e) {
            // Slot 0 of the message cache supplies the log text, and logArgCount of 0 makes the
            // format-argument array empty.
            Logger2.error(logCallSite(logSiteIndex,logSeedHigh^logSeedLow), e, new Object[logArgCount]);
            // Slot 1 supplies the kick reason; both calls pass the same key, built by XOR of its
            // high and low seeds.
            player.kickPlayer(kickCallSite(kickSiteIndex,kickSeedHigh^kickSeedLow));
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Unlike join, there is no try block, so an exception here propagates out of the handler.
        BotSession session = core.getSessionManager().getSession(player);
        core.getListenerSet().handleQuit(session);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        // An event already cancelled by an earlier handler is left untouched and never reaches the
        // check.
        if (event.isCancelled()) return;

        Player player = event.getPlayer();
        BotSession session = core.getSessionManager().getSession(player);
        String message = event.getMessage();
        // commandCheckFlag works out to 1, so commands are always checked with firstInCommand
        // true.
        boolean firstInCommand = commandCheckFlag != 0;
        NullableString result = core.getListenerSet().check(session, message, firstInCommand);
        
        // A null result lets the command through; a non-null one cancels it, and its inner value,
        // when present, goes to the session log.
        if (result != null) {
            event.setCancelled(commandCancelValue != 0);
            String value = result.getValue();
            if (value != null) session.log(value);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        // AsyncPlayerChatEvent may fire off the main server thread, so the session lookup and
        // check below can run alongside main-thread handlers.
        if (event.isCancelled()) return;

        Player player = event.getPlayer();
        BotSession session = core.getSessionManager().getSession(player);
        String message = event.getMessage();
        // chatCheckFlag works out to 0, so chat is checked with firstInCommand false, the opposite
        // of commands.
        boolean firstInCommand = chatCheckFlag != 0;
        NullableString result = core.getListenerSet().check(session, message, firstInCommand);
        
        if (result != null) {
            // chatCancelValue works out to 1, so a non-null result always cancels the chat
            // message.
            event.setCancelled(chatCancelValue != 0);
            String value = result.getValue();
            if (value != null) session.log(value);
        }
    }
    /**
     * Integer.reverse(0) is 0, selecting the log-message slot.
     */
    private static final int logSiteIndex=Integer.reverse(0);
    private static final long logSeedHigh=Long.reverse(7632872598898636594L);
    private static final long logSeedLow=Long.reverse(4035225266123964416L);
    /**
     * Zero shifted either way stays zero, so the log call gets an empty argument array.
     */
    private static final int logArgCount=0>>>104|0<<-104;
    /**
     * MIN_VALUE has only bit 31 set; reversing moves it to bit 0, giving 1, the kick-message slot.
     */
    private static final int kickSiteIndex=Integer.reverse(Integer.MIN_VALUE);
    private static final long kickSeedHigh=Long.reverse(7632872598898636594L);
    private static final long kickSeedLow=Long.reverse(4035225266123964416L);
    private static final int chatCheckFlag=(0>>>251|0<<-251)&(~0);
    /**
     * A rotate by 101 acts as a rotate by 5 (101 mod 32): 32>>>5 is 1, and 32<<27 overflows to 0,
     * so the OR is 1.
     */
    private static final int chatCancelValue=(32>>>101|32<<~101+1)&(~0);
    /**
     * Rotate by 117, that is by 21: 2^21>>>21 is 1 and 2^21<<11 overflows to 0, giving 1.
     */
    private static final int commandCheckFlag=(2097152>>>117|2097152<<-117)&(~0);
    /**
     * Rotate by 203, that is by 11: 2^11>>>11 is 1 and 2^11<<21 overflows to 0, giving 1.
     */
    private static final int commandCancelValue=(2048>>>203|2048<<-203)&(~0);
    /**
     * Reversing 2^30 moves bit 30 to bit 1, giving 2, so both caches hold exactly two strings and
     * valid indexes are 0 and 1.
     */
    private static final int decryptedCacheSize=Integer.reverse(1073741824);
    private static final int encryptedCacheSize=Integer.reverse(1073741824);
    private static final long decryptKey = 5543461117463279510L;
    private static final String[] decryptedStrings = new String[decryptedCacheSize];
    private static final String[] encryptedStrings = new String[encryptedCacheSize];
    static {
        initStrings();
    }

    private static void initStrings() {
        try {
            long key = decryptKey;
            long keyHash = key ^ 0x8f5776b069ad174aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyHash >>> 56);
            for (int i = 1; i < 8; ++i) keyBytes[i] = (byte)(keyHash << (8*i) >>> 56);
            SecretKey key2 = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, key2, new IvParameterSpec(new byte[8]));
            int limit = 1;
            for (int i = 0; i < limit; ++i) {
                // With limit 1 the loop runs once, for i = 0, and that case fills both ciphertext
                // slots.
                switch (i) {case 0:
                    encryptedStrings[0] = URLDecoderA2.decode("",(byte)106,66);
                    encryptedStrings[1] = URLDecoderB.decode("",(byte)106,65);
                    break;
                case 1:
                    encryptedStrings[0] = StringDecoderB4.decode("",(byte)106,65);
                    encryptedStrings[1] = ExceptionMessageDecoder.decode("",(byte)106,70);
                    break;
                case 2:
                    encryptedStrings[0] = Ouput.decode("",(byte)106,68);
                    break;
                case 4:
                    encryptedStrings[0] = Setup3.decode("",(byte)106,65);
                    break;
                }
            }
        } catch (Throwable e) {
            // Rethrows any failure unchanged, so class initialization fails with the original
            // error.
            throw rethrow(e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, letting checked exceptions escape
     * undeclared; the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Looked up by name from bootstrap()
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Masks the caller's key; the same byte split as initStrings then turns it into the 8-byte
        // DES key.
        long keyHash = key ^ 0x8f5776b069ad174aL^0x1cL;
        // Decrypts each slot at most once per result stored; an index outside 0 to 1 fails here
        // with ArrayIndexOutOfBoundsException.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderG.decode("",(byte)79,67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyHash >>> 56);
            // Splits keyHash big-endian: for 0x0102030405060708, i = 1 shifts 0x01 out and >>>56
            // leaves 0x02, so keyBytes ends as {1,2,...,8}.
            for (int i = 1; i < 8; ++i) keyBytes[i] = (byte)(keyHash << (8*i) >>> 56);
            SecretKey key2 = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, key2, new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it with an all-zero IV, reads the bytes as
            // UTF-8 and caches the string, so later calls skip the cipher setup.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Builds the (Lookup, String, MethodType) to Object signature that bootstrapHandle uses to
     * find the bootstrap method.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class[3];
        args[0] = MethodHandles.Lookup.class;
        args[1] = String.class;
        args[2] = MethodType.class;
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Wraps the found static method in a MutableCallSite, adapted with asType to exactly the
     * requested type, which site() then checks.
     */
    private static Object bootstrap(final MethodHandles.Lookup caller, final String name, final MethodType type) {
        try {
            MethodHandle fallbackTarget = caller.findStatic(AntibotListener.class, new String(new byte[]{97},StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ExceptionMessageDecoder.decodeDescriptor("",(byte)97,67), AntibotListener.class.getClassLoader()));
            return new MutableCallSite(fallbackTarget.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderC3.decode("",(byte)97,67) + name + StringDecoderB4.decodeMessage("",(byte)97,66) + type.toString(), e);
        }
    }

    // Lazily linked call sites and bootstrap handle, one cell each
    private static final class CallSiteCache {
        /**
         * Cell 0 holds the log call site, cell 1 the bootstrap handle and cell 2 the kick call
         * site.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a cell; re-reading it makes racing threads
         * all get that winner, even if they built their own.
         */
        static CallSiteCache keep(final int index, final Object value, final LinkageError error) {
            final CallSiteCache cache = new CallSiteCache(value, error);
            cells.compareAndSet(index, null, cache);
            return cells.get(index);
        }

        Object get() {
            // A cached link failure is rethrown on every later use instead of linking again.
            if (error != null) throw error;
            return value;
        }

        static Object constant(final MethodHandle bootstrap, final Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Besides the CallSite check, the target type must equal parameters[2] exactly, or a
         * WrongMethodTypeException is raised and wrapped.
         */
        static Object site(final MethodHandle bootstrapMethod, final Object... parameters) {
            try {
                final Object result = bootstrapMethod.invokeWithArguments(parameters);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(parameters[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the later checks override earlier
         * ones, so NoSuchMethodException becomes NoSuchMethodError and unmatched types stay
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError linkage = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) linkage = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) linkage = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) linkage = new NoSuchFieldError(exception.getMessage());
            linkage.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 is shared by both call sites, so the bootstrap method is looked up once whichever
        // message is needed first.
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                MethodHandle bootstrapHandle = MethodHandles.lookup().findStatic(AntibotListener.class, "", bootstrapType());
                cache = CallSiteCache.keep(1, bootstrapHandle, null);
            } catch (ReflectiveOperationException exception) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType decryptType() {
        Class<?>[] args = new Class[2];
        args[0] = int.class;
        args[1] = long.class;
        return MethodType.methodType(String.class, args);
    }

    /**
     * On first use it links the call site through the bootstrap handle and caches it in cell 2;
     * after that the cached site or its link error is reused.
     */
    private static String kickCallSite(final int index, final long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null)
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType decryptType = decryptType();
                Object callSite = CallSiteCache.site(bootstrapHandle,lookup,"",decryptType);
                cache = CallSiteCache.keep(2, callSite, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        try {
            CallSite callSite = (CallSite) cache.get();
            MethodHandle target = callSite.getTarget();
            // invokeExact needs the exact (int, long) to String type that decryptType declares, so
            // the argument types and the String cast must stay as written.
            return (String) target.invokeExact(index,key);
        } catch (Throwable throwable) {
            // Passes the decryption's checked exceptions on unwrapped, as rethrow does.
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same linking and call as kickCallSite, but cached in cell 0 so the two messages keep
     * separate call sites.
     */
    private static String logCallSite(final int index, final long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null)
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType decryptType = decryptType();
                Object callSite = CallSiteCache.site(bootstrapHandle,lookup,"",decryptType);
                cache = CallSiteCache.keep(0, callSite, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        try {
            CallSite callSite = (CallSite) cache.get();
            MethodHandle target = callSite.getTarget();
            return (String) target.invokeExact(index,key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

}
