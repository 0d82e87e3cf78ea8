/*
 * Runs the proxy side of a captcha check: when a player first reaches a backend server a captcha
 * session is started, and it is ended on disconnect. While the session lasts, chat and commands
 * are passed to the captcha store, which may deny them and send a reply. The kick and log texts
 * come from encrypted strings. A static helper decrypts them, and the lookup goes through
 * method-handle call sites that are linked lazily and cached in a three-slot atomic array.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.proxy.Player;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotListener implements VelocityRegistrar {

    /**
     * Players whose session has been started. It is a concurrent set because proxy events can fire
     * on different threads.
     */
    private final Set<Player> joinedPlayers = ConcurrentHashMap.newKeySet();
    private final AntiBotPlugin service;

    public AntiBotListener(AntiBotPlugin service) {
        this.service = service;
    }

    @Subscribe
    public void onServerConnect(ServerPostConnectEvent event) {
        // A null previous server means this is the player's first backend connection since joining
        // the proxy, so later server switches do not restart the captcha.
        if (event.getPreviousServer() == null) {
            Player player = event.getPlayer();
            // add returns false if the player is already present, so start runs at most once per
            // stay in the set.
            if (joinedPlayers.add(player)) {
                try {
                    service.getCaptchaStore().start(service.getCommandSet().connectionOf(player));
                } catch (Exception ex) {
                    // If start fails, the error is logged and the player is kicked rather than
                    // left connected without a captcha session.
                    Logger2.log(decryptViaSiteA(stringKeyIndex, seedA ^ seedB), ex);
                    player.disconnect(LegacyText.parseLegacy(decryptViaSiteB(kickMessageKey, seedC ^ commandMapKey)));
                }
            }
        }
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        joinedPlayers.remove(player);
        // end is called whether or not start succeeded, so the store must accept connections it
        // never started.
        service.getCaptchaStore().end(service.getCommandSet().connectionOf(player));
    }

    @Subscribe
    public void onCommandExecute(CommandExecuteEvent event) {
        // Events that another listener already denied are left alone and never reach the captcha
        // check.
        if (!event.getResult().isAllowed())
            return;

        CommandSource commandSource = event.getCommandSource();
        if (!(commandSource instanceof Player))
            return;

        PlayerConnection connection = service.getCommandSet().connectionOf(commandSource);
        // commandPrefix, cast to a char, is put in front of the command text. A nonzero
        // strictCommands switches on the store's strict mode for commands.
        ChatVerdict verdict = service.getCaptchaStore().check(connection, (char) commandPrefix + event.getCommand(), strictCommands != 0);
        // A null verdict lets the command through. A non-null verdict denies it and sends its text
        // only when that text is present.
        if (verdict != null) {
            event.setResult(CommandExecuteEvent.CommandResult.denied());

            String s = verdict.getText();
            if (s != null) connection.reply(s);
        }
    }

    @Subscribe
    public void onChat(PlayerChatEvent event) {
        if (!event.getResult().isAllowed())
            return;

        PlayerConnection connection = service.getCommandSet().connectionOf(event.getPlayer());
        // Chat follows the same path as commands, but the text is passed unchanged and strictChat
        // sets the mode.
        ChatVerdict verdict = service.getCaptchaStore().check(connection, event.getMessage(), strictChat != 0);
        if (verdict != null) {
            event.setResult(PlayerChatEvent.ChatResult.denied());

            String s = verdict.getText();
            if (s != null) connection.reply(s);
        }
    }

    private static int encodedSize;
    private static int decodedSize;

    private static String[] encodedStrings;
    private static String[] decodedStrings;

    private static int stringKeyIndex = Integer.reverse(0);
    private static int kickMessageKey = (262144 >>> 242 | 262144 << ~242 + 1) & ~0;
    private static int commandPrefix = Integer.reverse(-201326592);
    private static int strictCommands = (16777216 >>> 88 | 16777216 << -88) & ~0;
    private static int strictChat = 0 >>> 212 | 0 << ~212 + 1;

    static {
        // Integer.reverse(1073741824) moves bit 30 to bit 1, giving 2. So both arrays get two
        // slots, matching the indexes 0 and 1 that initStrings fills.
        encodedSize = Integer.reverse(1073741824);
        decodedSize = Integer.reverse(1073741824);
        decodedStrings = new String[decodedSize];
        encodedStrings = new String[encodedSize];
        // This block must come after the array sizes are set and before anything decrypts. Static
        // initializers run in textual order.
        initStrings();
    }

    private static long seedA = Long.reverse(-8704193412867367130L);
    private static long seedB = Long.reverse(8791026472627208192L);
    private static long seedC = Long.reverse(-8704193412867367130L);
    private static long commandMapKey = Long.reverse(8791026472627208192L);
    /**
     * There is no initializer here on purpose. initStrings assigns this field from the earlier
     * static block, and an initializer on this line would run afterward and overwrite that value.
     */
    private static long cipherKey;

    // Decrypts the encoded string at the given index once and caches it; the bootstrap looks this method up as "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with fixed constants, so every caller must pass the same
        // combined value the strings were encrypted with.
        key = key ^ 0x5eL ^ 0x4cd31c71ac5742L;
        // Each slot is decrypted once. Later calls return the cached string, although two threads
        // racing on an empty slot may both decrypt it.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorStrings.message("", (byte) 84, 69));
            }
            byte[] keyBytes = new byte[8];
            // The 64-bit key is split big-endian into eight bytes. For example, 0x0102030405060708
            // becomes 01, 02, through 08: each left shift by 8·j brings byte j to the top, and >>>
            // 56 isolates it.
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (key << (j * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, decoded before decryption. The output bytes are read as
            // UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void initStrings() {
        try {
            cipherKey = 7276547666090011873L;
            long key = cipherKey ^ 0x4cd31c71ac5742L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (key << (j * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int num = 1;
            // Because num is 1, the loop runs once and only case 0 fills slots 0 and 1.
            for (int i = 0; i < num; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = EntryStrings.first("", (byte) 75, 65);
                        encodedStrings[1] = SecondEntryStrings.entry("", (byte) 75, 66);
                        break;
                    case 1:
                        encodedStrings[0] = SpareEntryStrings.entry("", (byte) 75, 69);
                        encodedStrings[1] = SpareSecondStrings.entry("", (byte) 75, 65);
                        break;
                    case 2:
                        encodedStrings[0] = EntryStrings.alternate("", (byte) 75, 70);
                        break;
                    case 4:
                        encodedStrings[0] = MixedStrings.entry("", (byte) 75, 65);
                        break;
                }
            }
        } catch (Throwable $ex) {
            // Any failure, checked or not, escapes class initialization unchanged. The JVM then
            // reports it as an ExceptionInInitializerError or as the Error itself.
            throw rethrow($ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception is thrown without being wrapped. The
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    private static MethodType decryptType() {
        // This must match the parameter and return types of a exactly, because the call sites use
        // invokeExact.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    // Links a call site to the static string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The handle to a is adapted with asType to the type the call site asked for, then
            // wrapped in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(AntiBotListener.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.descriptor("", (byte) 26, 66),
                            AntiBotListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message includes the requested name and type, so a broken link can be
            // traced to its call site.
            throw new RuntimeException(LinkErrorStrings.prefix("", (byte) 26, 70) + name
                    + MixedStrings.separator("", (byte) 26, 68) + type.toString(), e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle itself. A lookup failure is stored as a LinkageError
        // and rethrown on every later call instead of being retried.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotListener.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ce) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ce));
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(1, null, le);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static String decryptViaSiteA(int encodedIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // Slot 0 belongs to this call site only. The first successful or failed link is
                // kept for good.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(0, null, le);
            }
        }
        try {
            // invokeExact needs the static types (int, long)String at this call. Changing the
            // argument types or dropping the String cast causes a WrongMethodTypeException.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(encodedIndex, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * This works like decryptViaSiteA but caches its call site in slot 2, so the two sites link
     * independently.
     */
    private static String decryptViaSiteB(int encodedIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(2, null, le);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(encodedIndex, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * The three slots are 0 for site A, 1 for the bootstrap handle and 2 for site B. Each slot
         * is written once.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final LinkageError error;
        final Object value;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            CallSiteLinkage linkage = new CallSiteLinkage(value, error);
            // compareAndSet lets only the first writer win. A thread that loses the race returns
            // the winner's linkage, so every thread sees the same value or error.
            cells.compareAndSet(index, null, linkage);
            return cells.get(index);
        }

        Object get() {
            // A cached linkage error is thrown again on each access, which makes a failed link
            // fail the same way every time.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType. A site whose target has any other type is
                // rejected, as the JVM would reject it for invokedynamic.
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters. The result
                // then passes through an identity handle on the class in args[2], which checks its
                // type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ce) {
            // A LinkageError cause is returned as is. Otherwise the reflective exception becomes
            // the matching error, such as NoSuchMethodError for NoSuchMethodException, with
            // IncompatibleClassChangeError as the default.
            if (ce.getCause() instanceof LinkageError) return (LinkageError) ce.getCause();
            LinkageError le = new IncompatibleClassChangeError(ce.getMessage());
            if (ce instanceof IllegalAccessException) le = new IllegalAccessError(ce.getMessage());
            if (ce instanceof NoSuchMethodException) le = new NoSuchMethodError(ce.getMessage());
            if (ce instanceof NoSuchFieldException) le = new NoSuchFieldError(ce.getMessage());
            le.initCause(ce.getCause() == null ? ce : ce.getCause());
            return le;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // This uses the same erased-cast rethrow as rethrow, so a Throwable from invokeExact
            // reaches the caller unwrapped.
            throw (T) t;
        }
    }
}
