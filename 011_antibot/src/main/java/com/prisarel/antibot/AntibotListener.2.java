/*
 * Forwards Bukkit chat, command, join and quit events to the plugin's message handler, always
 * passing the player's connection looked up from the context. When the chat or command handling
 * returns a result, the event is cancelled and any reply text is sent back over that connection. A
 * join failure is logged and the player kicked, with both texts read from a small table of
 * DES-encrypted, Base64 constants that the static initializer sizes and fills before any handler
 * runs. Those reads go through lazily linked method-handle call sites bound to the decrypting
 * method, which caches each plaintext after first use. Link results, good or failed, are kept in
 * shared atomic cells so later calls reuse them.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class AntibotListener implements AutoRegisterListener {

    private static int commandCancelFlag;
    private static String[] decryptedStrings;
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves the sign bit to bit 0, giving 1, so onCommand
     * passes true as the handler's third argument.
     */
    private static int commandBypassFlag;
    private static int encryptedStringCount;
    private static long siteKey;
    private static int chatCancelFlag;
    private static int decryptedStringCount;
    private static int siteMask;
    private static String[] encryptedStrings;
    private static long kickKeyLow;
    private static int siteSeed = Integer.reverse(0);
    private static long kickKeyHigh;
    private static int kickMessageIndex;
    /**
     * The reverse of 0 stays 0, so onChat passes false where onCommand passes true.
     */
    private static int chatBypassFlag;
    private final AntibotBukkit plugin;
    private static long desKey;
    private final AntiBotPlugin context;

    static {
        siteMask = Integer.reverse(-1);
        siteKey = Long.reverse(5627106773257943790L);
        // Each a >>> n | a << -n pair is a right rotation, since Java masks int shift counts to
        // five bits: 48 masks to 16, so 65536 >>> 16 is 1 and 65536 << 16 overflows to 0, giving
        // index 1.
        kickMessageIndex = 65536 >>> 48 | 65536 << ~48 + 1;
        kickKeyHigh = Long.reverse(1159535942906411758L);
        kickKeyLow = Long.reverse(6773413839565225984L);
        chatBypassFlag = Integer.reverse(0);
        // Rotating 512 right by 9 gives 1, and & ~0 keeps every bit, so a chat result cancels the
        // event.
        chatCancelFlag = (512 >>> 9 | 512 << ~9 + 1) & ~0;
        commandBypassFlag = Integer.reverse(Integer.MIN_VALUE);
        // Shift counts 52 and -52 mask to 20 and 12, so this is 1 | 0 = 1.
        commandCancelFlag = 1048576 >>> 52 | 1048576 << ~52 + 1;
        // Reversing bit 30 lands it on bit 1, so the plaintext cache has 2 slots.
        decryptedStringCount = Integer.reverse(1073741824);
        // 102 masks to 6, so 128 >>> 6 is 2 and the left shift by 26 overflows to 0; both arrays
        // must exist before loadEncryptedStrings writes slots 0 and 1.
        encryptedStringCount = 128 >>> 102 | 128 << ~102 + 1;
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        loadEncryptedStrings();
    }

    public AntibotListener(AntiBotPlugin context, AntibotBukkit plugin) {
        this.context = context;
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onChat(AsyncPlayerChatEvent event) {
        // Events already cancelled by an earlier listener are left alone.
        if (event.isCancelled()) {
            return;
        }

        BotConnection connection = context.getMessages().getConnection(event.getPlayer());
        OptionalString optionalString = context.getMessageHandler()
                .handleMessage(connection, event.getMessage(), chatBypassFlag != 0);
        // A null result leaves the event untouched; a non-null one cancels it and may carry reply
        // text that can itself be null.
        if (optionalString != null) {
            event.setCancelled(chatCancelFlag != 0);
            String string = optionalString.getText();
            if (string != null) {
                connection.sendMessage(string);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (event.isCancelled()) {
            return;
        }

        BotConnection connection = context.getMessages().getConnection(event.getPlayer());
        // Same path as onChat, except the third argument is true because commandBypassFlag is 1.
        OptionalString optionalString = context.getMessageHandler()
                .handleMessage(connection, event.getMessage(), commandBypassFlag != 0);
        if (optionalString != null) {
            event.setCancelled(commandCancelFlag != 0);
            String string = optionalString.getText();
            if (string != null) {
                connection.sendMessage(string);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        try {
            // Any exception from join handling is caught here, logged and answered with a kick, so
            // it never reaches the event caller.
            context.getMessageHandler().handleJoin(context.getMessages().getConnection(player));
        } catch (Exception exception) {
            // The log text is slot 0 (siteSeed & siteMask is 0 & -1) and the kick text slot 1,
            // each read through its own call-site cell.
            ErrorLogger.log(invokeDecrypt(siteSeed & siteMask, siteKey), exception);
            player.kickPlayer(invokeDecryptAlt(kickMessageIndex, kickKeyHigh ^ kickKeyLow));
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        // Unlike onJoin, no exception from quit handling is caught here.
        context.getMessageHandler().handleQuit(context.getMessages().getConnection(event.getPlayer()));
    }

    // Fills the table of encrypted string constants.
    private static void loadEncryptedStrings() {
        try {
            desKey = 8601836495394760712L;
            long key = desKey ^ 0x5cbb80eb0fab8085L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] ds = new byte[8];
            // Splits the 64-bit key into eight bytes, most significant first: for i = 1 the shift
            // left by 8 drops the top byte so the next one reaches the top before >>> 56.
            ds[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                ds[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, skf.generateSecret(new DESKeySpec(ds)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // count is 1, so the loop runs once with j = 0, filling slots 0 and 1.
            for (int j = 0; j < count; j++) {
                switch (j) {
                    case 0:
                        encryptedStrings[0] = LiteralDecoderOne.decode("", (byte) 105, 66);
                        encryptedStrings[1] = LiteralDecoderSeven.decode("", (byte) 105, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageTextL.decode("", (byte) 105, 67);
                        encryptedStrings[1] = MessageTextG.decode("", (byte) 105, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorMessageDecoder.decode("", (byte) 105, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageTextL.decode("", (byte) 105, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrowUnchecked always throws; the throw keyword only satisfies the compiler's flow
            // check.
            throw rethrowUnchecked(thrown);
        }
    }

    // Bootstrap method for the decrypting call sites; binds them to the static method "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the type requested at the call site, and the
            // MutableCallSite exposes it through getTarget.
            return new MutableCallSite(lookup.findStatic(AntibotListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("",
                    (byte) 69, 67), AntibotListener.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose message includes the requested
            // name and type.
            throw new RuntimeException(LinkErrorPrefixDecoder.decode("",
                    (byte) 69, 68) + name + LinkErrorSuffixDecoder.decode("", (byte) 69, 68)
                    + type.toString(), e);
        }
    }

    // Decrypts and caches the string constant at the given index.
    private static String a(int idx, long d) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cache check below ignores d, so once slot idx is filled every later call returns
        // that text whatever d it passes.
        long key = d ^ 0x7aL ^ 0x5cbb80eb0fab8085L;
        if (decryptedStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory skf;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(MessageTextD.decode("", (byte) 119, 68));
            }

            // Same most-significant-first byte split as in loadEncryptedStrings.
            byte[] sd = new byte[8];
            sd[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                sd[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            cipher.init(2, skf.generateSecret(new DESKeySpec(sd)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8; storing
            // the result lets later calls for this idx skip the cipher.
            decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[idx];
    }

    /**
     * T is inferred as an unchecked type, so a checked Throwable can be thrown without being
     * declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }

    private static String invokeDecrypt(int idx, long d) {
        // Cell 0 holds this method's linked call site; on first use the bootstrap handle runs with
        // an empty name and the (int, long) String type.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0,
                        CallSiteLinker.callSite(bootstrap(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types to match decryptType exactly, hence the String
            // cast and the int and long arguments.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, d);
        } catch (Throwable t) {
            throw CallSiteLinker.unwrap(t);
        }
    }

    private static MethodHandle bootstrap() {
        // Cell 1 caches the bootstrap handle that both call-site cells, 0 and 2, are built from.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(AntibotListener.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted to the matching LinkageError before being
                // stored.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(1, null, e);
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

    private static String invokeDecryptAlt(int idx, long d) {
        // Same as invokeDecrypt but cached in cell 2, so the kick message links its own call site.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2,
                        CallSiteLinker.callSite(bootstrap(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, d);
        } catch (Throwable t) {
            throw CallSiteLinker.unwrap(t);
        }
    }

    private static final class CallSiteLinker {

        /**
         * Slots 0 and 2 hold call sites and slot 1 the bootstrap handle; a null slot means not yet
         * linked.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);

        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, so when two threads link at once the first
            // result wins and both return it.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown on every get, making a failed link permanent for that slot.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object callSite(MethodHandle bootstrap, Object... args) {
            try {
                // args are (lookup, name, type); the result must be a CallSite whose target type
                // equals the requested type in args[2].
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } return value;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects bootstrap handles with fewer than two parameters or without a Lookup
                // first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object raw = bootstrap.invokeWithArguments(args);
                // Passing the raw result through identity on the class in args[2] casts it to that
                // type, failing if it does not fit.
                return MethodHandles.identity((Class<?>) args[2]).invoke(raw);
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static <T extends Throwable> RuntimeException unwrap(Throwable t) throws T {
            throw (T) t;
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // An existing LinkageError cause is returned as is; otherwise the exception type picks
            // the error, defaulting to IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the original cause when there is one, else the exception
            // itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
    }
}
