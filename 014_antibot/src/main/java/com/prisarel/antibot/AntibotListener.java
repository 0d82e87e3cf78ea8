/*
 * Listens for Bukkit chat, command, join and quit events and passes each player's connection to
 * the plugin's player manager, which may block a message or kick the player. The two messages used
 * when a join fails are stored as Base64 ciphertext and decrypted on demand by a with a DESKeySpec
 * key. That decryption is reached through a method-handle call site that linkedDecrypt and
 * linkedDecryptAlt each build once and cache in CallSiteLinkage.cells. The static initializer must
 * finish first, since it allocates both string tables and fills encryptedStrings.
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

public class AntibotListener implements PluginListener {

    /**
     * Source of the connection manager and player manager that every handler goes through.
     */
    private final AntiBotPlugin plugin;
    private final AntibotBukkit bukkit;
    /**
     * Base64 ciphertext filled by initStrings, indexed the same way as decryptedStrings.
     */
    private static String[] encryptedStrings;
    /**
     * Lazy plaintext cache: a slot stays null until a decrypts it, and later calls return the
     * stored string.
     */
    private static String[] decryptedStrings;
    private static int encryptedCacheSize;
    private static int decryptCacheSize;
    private static long cipherKey;
    /**
     * Sizes the argument array handed to Logger2.error; at 0 that array is empty.
     */
    private static int varArgCount;
    /**
     * The XOR of nameKey and nameKeyMask is the key passed to a for slot nameIndex, the message
     * logged when a join fails.
     */
    private static int nameIndex;
    private static long nameKey;
    private static long nameKeyMask;
    /**
     * Same scheme as the name fields, for the text shown to a player kicked after a failed join.
     */
    private static int kickIndex;
    private static long kickKey;
    private static long kickKeyMask;
    /**
     * Each flag is turned into a boolean by "!= 0"; chat passes false to checkMessage while
     * commands pass true.
     */
    private static int chatCheckFlag;
    /**
     * Nonzero means a flagged chat message is cancelled.
     */
    private static int chatCancelFlag;
    private static int commandCheckFlag;
    private static int commandCancelFlag;

    static {
        varArgCount = 0;
        nameIndex = 0;
        // The name and kick pairs are built from identical constants, so both messages are
        // decrypted with the same derived key.
        nameKey = Long.reverse(-7563089768274795689L);
        nameKeyMask = Long.reverse(5188146770730811392L);
        kickIndex = 1;
        kickKey = Long.reverse(-7563089768274795689L);
        kickKeyMask = Long.reverse(5188146770730811392L);
        chatCheckFlag = 0;
        chatCancelFlag = 1;
        commandCheckFlag = 1;
        commandCancelFlag = 1;
        decryptCacheSize = Integer.reverse(1073741824);
        encryptedCacheSize = 2;
        // Both arrays must exist before initStrings runs, because it writes into encryptedStrings;
        // if that fails, class initialization fails.
        decryptedStrings = new String[decryptCacheSize];
        encryptedStrings = new String[encryptedCacheSize];
        initStrings();
    }

    private static void initStrings() {
        try {
            cipherKey = -1529137289215520535L;
            // The DES key is this XOR of cipherKey and the fixed constant, later split into bytes.
            long cipherKeyXor = cipherKey ^ 0xBB597E42E72F9BFBL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Key bytes are the derived long in big-endian order
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(cipherKeyXor >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(cipherKeyXor << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int i = 0;
            // length is fixed at 1, so the body runs only with i = 0, which fills both slots of
            // encryptedStrings.
            for (int length = 1; i < length; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderE2.decode("", (byte) 41, 68);
                        encryptedStrings[1] = DescriptorDecoder3.decode("", (byte) 41, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecryptorG.decode("", (byte) 41, 69);
                        encryptedStrings[1] = StringDecoderA.decode("", (byte) 41, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderF2.decode("", (byte) 41, 67);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderA.decode("", (byte) 41, 70);
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets any checked exception escape the static initializer without being
            // declared.
            throw rethrow(throwable);
        }
    }

    // Looked up by name from bootstrapCallSite; decrypts and caches the string at the given index
    private static String a(int index, long xorKey)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with the constant 18 and the same mask as initStrings; a
        // different xorKey yields a different DES key and so different plaintext.
        long keyWithXor = 18 ^ xorKey ^ 0xBB597E42E72F9BFBL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecryptorF.decode("", (byte) 17, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyWithXor >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(keyWithXor << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // An index outside the table size throws ArrayIndexOutOfBoundsException; bad
            // ciphertext or a wrong key surfaces as BadPaddingException or
            // IllegalBlockSizeException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public AntibotListener(AntiBotPlugin plugin, AntibotBukkit bukkit) {
        this.plugin = plugin;
        this.bukkit = bukkit;
    }

    /**
     * Finds a static method of this class by a one-byte name and a descriptor from StringDecoderH,
     * adapts it to methodType with asType and wraps it in a MutableCallSite.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String methodName, MethodType methodType) {
        try {
            return new MutableCallSite(caller.findStatic(AntibotListener.class,
                    new String(new byte[]{(byte)0x61}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderH.decode("", (byte) 74, 68), AntibotListener.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message carries
            // methodName and methodType.
            throw new RuntimeException(CipherMessages.decode("", (byte) 74, 69) + methodName + LogCodec.decode("", (byte) 74, 65) + methodType.toString(), e);
        }
    }

    /**
     * Runs early and skips events already cancelled; a non-null FilterResult means the message was
     * flagged.
     */
    @EventHandler(priority= EventPriority.LOW)
    public void onChat(AsyncPlayerChatEvent event) {
        if (event.isCancelled()) {
            return;
        }
        ClientConnection2 clientConnection = this.plugin.getConnectionManager().getConnection(event.getPlayer());
        FilterResult result = this.plugin.getPlayerManager2().checkMessage(clientConnection, event.getMessage(), chatCheckFlag != 0);
        if (result != null) {
            // The event is cancelled or left alone according to the flag, and a kick follows only
            // when the result carries a reason.
            event.setCancelled(chatCancelFlag != 0);
            String kickReason = result.getReason();
            if (kickReason != null) {
                clientConnection.kick(kickReason);
            }
        }
    }

    @EventHandler(priority= EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        // Lets the player manager drop whatever it holds for this connection when the player
        // leaves.
        this.plugin.getPlayerManager2().handleQuit(this.plugin.getConnectionManager().getConnection(event.getPlayer()));
    }

    @EventHandler(priority= EventPriority.LOW)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (event.isCancelled()) {
            return;
        }
        ClientConnection2 clientConnection = this.plugin.getConnectionManager().getConnection(event.getPlayer());
        FilterResult result = this.plugin.getPlayerManager2().checkMessage(clientConnection, event.getMessage(), commandCheckFlag != 0);
        if (result != null) {
            event.setCancelled(commandCancelFlag != 0);
            String kickReason = result.getReason();
            if (kickReason != null) {
                clientConnection.kick(kickReason);
            }
        }
    }

    @EventHandler(priority= EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        try {
            // Any exception while registering the join is logged with a decrypted message, and the
            // player is kicked instead of being left half set up.
            this.plugin.getPlayerManager2().handleJoin(this.plugin.getConnectionManager().getConnection(player));
        } catch (Exception e) {
            Logger2.error(AntibotListener.linkedDecrypt(nameIndex, nameKey ^ nameKeyMask), e, new Object[varArgCount]);
            player.kickPlayer(AntibotListener.linkedDecryptAlt(kickIndex, kickKey ^ kickKeyMask));
        }
    }

    /**
     * Throws any Throwable unchecked; callers write "throw rethrow(t)" so the compiler sees a
     * throw, and the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkedDecrypt(int index, long key) {
        // Slot 0 caches the call site, so bootstrapping happens once and later calls reuse it.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                // site runs the bootstrap handle with (lookup, name, decryptType()); a
                // LinkageError is cached in the slot so later calls rethrow it rather than retry.
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(AntibotListener.linkedHandle(), MethodHandles.lookup(), "", AntibotListener.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the type (int,long)String exactly; site has already checked that
            // the target's type equals decryptType.
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            // Passes the target's exception on unchanged, checked or not.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle linkedHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                // Resolves a static method of this class with the bootstrap signature (Lookup,
                // String, MethodType) returning Object and caches it in slot 1.
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntibotListener.class, "", AntibotListener.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // A reflective failure is turned into the matching LinkageError so it can be
                // cached like any other linkage failure.
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * Builds (Lookup, String, MethodType)Object, the shape expected of a bootstrap method.
     */
    private static MethodType bootstrapType() {
        Class<?>[] array = new Class[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(Object.class, array);
    }

    /**
     * Builds (int,long)String, the type a decrypting target must have.
     */
    private static MethodType decryptType() {
        Class<?>[] array = new Class[2];
        array[0] = Integer.TYPE;
        array[1] = Long.TYPE;
        return MethodType.methodType(String.class, array);
    }

    /**
     * Identical to linkedDecrypt but caches its own call site in slot 2, so each caller links
     * separately.
     */
    private static String linkedDecryptAlt(int index, long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(AntibotListener.linkedHandle(), MethodHandles.lookup(), "", AntibotListener.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static final class CallSiteLinkage {

        /**
         * Three slots: 0 and 2 hold the call sites of linkedDecrypt and linkedDecryptAlt, 1 holds
         * the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray(3);
        }

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win; a thread that loses the race gets the
            // stored entry back, so every caller sees the same value or error.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is thrown again on every access.
         */
        Object get() {
            if (error != null) {
                throw this.error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the expected MethodType; a target of any other type is rejected
                // before it can reach invokeExact.
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Accepts only a handle with at least two parameters whose first is a Lookup, then passes
         * the bootstrap result through an identity handle for the class in args[2], so a result of
         * the wrong type fails there.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is; otherwise, for example,
            // NoSuchMethodException becomes NoSuchMethodError with the same message.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the exception's own cause when present, otherwise the exception itself.
            error.initCause((Throwable)((Object)(e.getCause() == null ? e : e.getCause())));
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the linked-call wrappers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
