/*
 * Hooks three proxy events into the plugin's anti-bot logic. On a player's first server connection
 * it runs a pipeline check and then join handling. On disconnect it runs quit handling. On chat it
 * lets a check block the message and log a reason. All three get their player session from the
 * plugin context. The texts used when join handling fails are read from a two-slot encrypted
 * table, decrypted on first use and cached. Calls reach the decrypting method through
 * method-handle call sites, and each linked site or link failure is kept in a shared atomic array.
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

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

@RequiredArgsConstructor
public class BungeeEventListener implements BungeeRegistrable {

    /**
     * Supplies the session manager and the server array that every handler here calls into.
     */
    private final AntiBotPlugin context;

    @EventHandler
    public void onServerSwitch(ServerSwitchEvent event) {
        // A null origin server means the player is entering their first server after joining the
        // proxy, so later server switches return early and join handling runs once per connection.
        if (event.getFrom() != null) {
            return;
        }

        ProxiedPlayer player = event.getPlayer();
        PlayerSession session = context.getSessionManager().getSession(player);
        // Join handling runs only when PipelineGuard.checkAndInject returns true for this player
        // and session.
        if (PipelineGuard.checkAndInject(context, player, session)) {
            try {
                context.createServerArray().handleJoin(session);
            } catch (Exception e) {
                // Logs with table slot 0, since errorLogIndex is Integer.reverse(0) = 0, and a key
                // formed by XOR-ing the two fields; the argument array has length 0 because
                // emptyArgCount is also 0.
                ErrorLogger.error(decryptCallSite(errorLogIndex, errorLogKey ^ errorLogKeyMask), e,
                        new Object[emptyArgCount]);
                // Sends the player the text in table slot 1, using failureMessageKey as it stands
                // with no mask applied.
                session.sendMessage2(decryptCallSiteB(failureMessageIndex, failureMessageKey));
            }
        }
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        // Runs on every disconnect, whether or not join handling ran for this player.
        context.createServerArray().handleQuit(context.getSessionManager().getSession(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onChat(ChatEvent event) {
        // Skipping already-cancelled events at LOW priority keeps a cancellation from an earlier
        // listener as it is, and that message is never checked or logged.
        if (event.isCancelled()) {
            return;
        }

        Connection sender = event.getSender();
        // Only player senders are checked; any other connection's chat passes through untouched.
        if (sender instanceof ProxiedPlayer) {
            PlayerSession session = context.getSessionManager().getSession(sender);
            NullableString CheckResult2 = context.createServerArray().handleChat(session, event.getMessage(), event.isCommand());
            // A non-null result means the message is blocked; cancelFlag is 1, so this sets
            // cancelled to true. The wrapped value is optional log text.
            if (CheckResult2 != null) {
                event.setCancelled(cancelFlag != 0);
                String message = CheckResult2.getValue();
                if (message != null) {
                    session.log(message);
                }
            }
        }
    }

    private static int cancelFlag;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static int decryptedStringCount;
    private static int encryptedStringCount;
    private static int emptyArgCount;
    private static int errorLogIndex = Integer.reverse(0);
    private static long errorLogKey = Long.reverse(-8719909351916147776L);
    private static long errorLogKeyMask;
    private static int failureMessageIndex;
    private static long failureMessageKey;
    private static long cipherKey;

    static {
        errorLogKeyMask = Long.reverse(7205759403792793600L);
        emptyArgCount = Integer.reverse(0);
        // Shift distances are taken mod 32, so this is 2^23 >>> 23 | 2^23 << 9 = 1 | 0 = 1, giving
        // the slot index 1.
        failureMessageIndex = (8388608 >>> 151 | 8388608 << -151) & ~0;
        failureMessageKey = Long.reverse(-2090610700426777664L);
        // Reversing the bits of Integer.MIN_VALUE yields 1, which onChat reads as the cancel flag.
        cancelFlag = Integer.reverse(Integer.MIN_VALUE);
        // Again mod 32: 2^24 >>> 23 = 2, and 2^24 << 9 overflows to 0, so the cache holds 2 slots.
        decryptedStringCount = 16777216 >>> 87 | 16777216 << -87;
        // Reversing 2^30 gives 2^1 = 2 slots, matching indices 0 and 1.
        encryptedStringCount = Integer.reverse(1073741824);
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        // Must come after both arrays are allocated, since initStrings writes into
        // encryptedStrings.
        initStrings();
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int stringIndex, long keyPart1) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's value XOR-ed with two fixed constants. A wrong key from a caller
        // yields a padding failure or garbled text, not a different slot.
        long targetKey = keyPart1 ^ 0x26L ^ 0xb11d0550145da5deL;
        // Decryption happens only while the slot is empty; every later call returns the cached
        // text.
        if (decryptedStrings[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory is turned into an unchecked
                // RuntimeException.
                throw new RuntimeException(CipherFailureText.decode("", (byte) 5, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (targetKey >>> 56);
            // Big-endian split of the 64-bit key: byte i is the key shifted left by 8*i with its
            // top 8 bits taken, so 0x0102030405060708 gives bytes 01 through 08.
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (targetKey << (byteIndex * 8) >>> 56);
            }
            // The IV is eight zero bytes, so every slot decrypts with the same IV and only the key
            // differs.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the slot's stored text, decrypts it, and reads the result as UTF-8.
            decryptedStrings[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringIndex])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringIndex];
    }

    // Links a call site to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup callerLookup, String name, MethodType type) {
        try {
            // asType adapts the found method to the type the caller requested. A lookup or
            // adaptation failure is rethrown with the requested name and type in its message.
            return new MutableCallSite(
                    callerLookup.findStatic(
                            BungeeEventListener.class,
                            new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(HandleDescriptorText.decode("", (byte) 29, 65), BungeeEventListener.class.getClassLoader())
                    ).asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(LinkFailureText.decode("", (byte) 29, 69) + name + LinkDetailText.decode("", (byte) 29, 67) + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            cipherKey = 276538990462844769L;
            // Derived the same way as in a, but without the extra 0x26 XOR.
            long targetKey = cipherKey ^ 0xb11d0550145da5deL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (targetKey >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (targetKey << (byteIndex * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int stageCount = 1;
            // With stageCount at 1 only stage 0 runs, which fills slots 0 and 1.
            for (int stageIndex = 0; stageIndex < stageCount; stageIndex++) {
                switch (stageIndex) {
                    case 0:
                        encryptedStrings[0] = PrimaryStringSource.decode("", (byte) 87, 70);
                        encryptedStrings[1] = SecondaryStringSource.decode("", (byte) 87, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = AlternatePrimarySource.decode("", (byte) 87, 70);
                        encryptedStrings[1] = AlternateSecondarySource.decode("", (byte) 87, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = LinkDetailText.decode("", (byte) 87, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = FallbackStringSource.decode("", (byte) 87, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // rethrow lets any Throwable, checked or not, leave the static initializer without
            // being declared.
            throw rethrow(undeclared);
        }
    }

    private static final class CallSiteCache {
        /**
         * Cell 0 holds the site for decryptCallSite, cell 1 the bootstrap handle, and cell 2 the
         * site for decryptCallSiteB.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty cell, so when threads race, the first
            // result wins and every caller reads back that same entry.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored link error is rethrown on every call, so a failed link fails the same way
            // each time instead of being retried.
            if (error != null) { throw error; }
            return value;
        }

        /**
         * An existing LinkageError cause is returned as is. Otherwise the reflective exception is
         * mapped to the matching error subclass, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) { return (LinkageError) ex.getCause(); }
            LinkageError ret = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) { ret = new IllegalAccessError(ex.getMessage()); }
            if (ex instanceof NoSuchMethodException) { ret = new NoSuchMethodError(ex.getMessage()); }
            if (ex instanceof NoSuchFieldException) { ret = new NoSuchFieldError(ex.getMessage()); }
            ret.initCause(ex.getCause() == null ? ex : ex.getCause());
            return ret;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters and a Lookup first; otherwise
                // this fails with a BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
                // Passing the result through an identity handle for the class in args[2] casts it
                // to that class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) { throw ex; } catch (Throwable ex) { throw new BootstrapMethodError(ex); }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) { throw new ClassCastException(); }
                // The linked target's type must equal args[2] exactly, because callers use
                // invokeExact on it.
                if (!((CallSite) made).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); }
                // Errors propagate unchanged, while any other Throwable is wrapped in a
                // BootstrapMethodError.
                return made;
            } catch (Error ex) { throw ex; } catch (Throwable ex) { throw new BootstrapMethodError(ex); }
        }

        /**
         * The unchecked generic cast lets a checked Throwable be thrown without being declared;
         * the declared return value is never produced.
         */
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T { throw (T) err; }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache saved = CallSiteCache.cells.get(1);
        if (saved == null) {
            try {
                saved = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(
                        BungeeEventListener.class,
                        "",
                        bootstrapType()
                ), null);
            } catch (ReflectiveOperationException ex) {
                // A reflective failure is stored as a LinkageError, so later calls rethrow it
                // instead of looking the handle up again.
                saved = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError err) {
                saved = CallSiteCache.keep(1, null, err);
            }
        }
        return (MethodHandle) saved.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        // Matches bootstrap's signature: Lookup, String and MethodType in, Object out.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {
                int.class,
                long.class
        };
        // The (int, long) to String type matches a, so the linked target can be invoked exactly.
        return MethodType.methodType(String.class, parameters);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable err) throws T {
        throw (T) err;
    }

    private static String decryptCallSite(int stringIndex, long keyPart2) {
        CallSiteCache saved = CallSiteCache.cells.get(0);
        if (saved == null) {
            try {
                // args[2] here is decryptType(), so site checks the target against (int, long) to
                // String.
                saved = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                saved = CallSiteCache.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs an int, a long and a String cast, with no conversions; any other
            // shape throws WrongMethodTypeException.
            return (String) ((CallSite) saved.get()).getTarget().invokeExact(stringIndex, keyPart2);
        } catch (Throwable err) {
            // Exceptions from decryption reach the caller unwrapped and unchecked.
            throw CallSiteCache.pass(err);
        }
    }

    private static String decryptCallSiteB(int localIndex, long legacyKey) {
        CallSiteCache saved = CallSiteCache.cells.get(2);
        if (saved == null) {
            try {
                // Uses cell 2, so this site is linked and cached apart from decryptCallSite's even
                // though both bind the same way.
                saved = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                saved = CallSiteCache.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) saved.get()).getTarget().invokeExact(localIndex, legacyKey);
        } catch (Throwable err) {
            throw CallSiteCache.pass(err);
        }
    }
}
