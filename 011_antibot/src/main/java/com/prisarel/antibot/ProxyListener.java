/*
 * Connects proxy events to the anti-bot core. On a disconnect, a first server connection or a chat
 * message, the player or sender is mapped to a BotConnection and handed to the core's task
 * scheduler. A first connection reaches handleJoin only when BotCheckHandler.checkPlayer accepts
 * it. If handleJoin throws, the failure is logged and the player is disconnected. A non-null chat
 * result cancels the event and may send raw text back. Log and kick texts come from Base64
 * DES-encrypted strings, which are decrypted once per index and cached, and are reached through
 * lazily linked call sites whose handles and link failures are stored in a small atomic cell
 * array.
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
import net.md_5.bungee.event.EventPriority;

public class ProxyListener implements PluginListener {

    /**
     * Shared plugin core that supplies the task scheduler and the messages component, which maps
     * players and senders to BotConnection objects.
     */
    private final AntiBotPlugin core;

    public ProxyListener(AntiBotPlugin core) {
        this.core = core;
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent e) {
        core.getTaskScheduler().handleDisconnect(core.getMessages().getConnection(e.getPlayer()));
    }

    @EventHandler
    public void onServerSwitch(ServerSwitchEvent e) {
        // A null origin server marks the player's first connection behind the proxy. Later
        // switches between backend servers are ignored, so join checks run once per session.
        if (e.getFrom() == null) {
            ProxiedPlayer player = e.getPlayer();
            BotConnection connection = core.getMessages().getConnection(player);
            // handleJoin is reached only when checkPlayer returns true; a false result leaves the
            // player untouched here.
            if (BotCheckHandler.checkPlayer(core, player, connection)) {
                try {
                    core.getTaskScheduler().handleJoin(connection);
                } catch (Exception ex) {
                    // stringIndex is 0 and linkIndex is 1, selecting the two entries of the string
                    // table. The long arguments are keys that a() mixes into its DES key.
                    ErrorLogger.error(decryptFirst(stringIndex, stringKeyA), ex);
                    connection.disconnect(decryptSecond(linkIndex, keyMaskA ^ keyMaskB));
                }
            }
        }
    }

    /**
     * LOW priority runs this before normal and higher priority handlers, and the early return
     * respects a cancellation made earlier.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onChat(ChatEvent e) {
        if (e.isCancelled()) {
            return;
        }
        Connection sender = e.getSender();
        // Only player senders are checked; chat from other connection types passes through
        // untouched.
        if (!(sender instanceof ProxiedPlayer)) {
            return;
        }
        BotConnection connection = core.getMessages().getConnection(sender);
        OptionalString result = core.getTaskScheduler().handleChat(connection, e.getMessage(), e.isCommand());
        // A null result lets the message through. Any non-null result cancels it, because
        // cancelFlag is Integer.reverse(Integer.MIN_VALUE): the sign bit moves to bit 0, giving 1.
        if (result != null) {
            e.setCancelled(cancelFlag != 0);

            String s = result.getText();
            // The result may carry no text, in which case the cancelled message is dropped without
            // a reply.
            if (s != null) {
                connection.sendRaw(s);
            }
        }
    }

    /**
     * Size of decryptedCache, computed as 2 in the static block.
     */
    private static int cacheSize;
    /**
     * Size of encryptedStrings, also 2, so 0 and 1 are the only valid string indices.
     */
    private static int encryptedSize;
    /**
     * Decrypted text per index, filled lazily by a(); a null slot means the entry has not been
     * decrypted yet.
     */
    private static final String[] decryptedCache;
    private static final String[] encryptedStrings;
    /**
     * Seed that initEncryptedStrings writes before deriving its DES key from it.
     */
    private static long initKeySeed;

    // fills the encrypted string table
    private static void initEncryptedStrings() {
        try {
            initKeySeed = 4836896824295104264L;
            long desKeySeed = initKeySeed ^ 0x70c1e22568615cc3L;
            Cipher des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory desFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] k = new byte[8];
            // Splits the 64-bit seed into eight key bytes, most significant first. For
            // 0x0102030405060708, shifting left by i*8 and then right by 56 gives k = {1, 2, ...,
            // 8}.
            k[0] = (byte) (desKeySeed >>> 56);
            for (int i = 1; i < 8; i++) {
                k[i] = (byte) (desKeySeed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            des.init(2, desFactory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop runs once and only case 0 executes, filling both table
            // slots.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringDecoder13.deobfuscate("", (byte) 118, 67);
                        encryptedStrings[1] = StringDecoderB2.decrypt("", (byte) 118, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC2.unscramble("", (byte) 118, 68);
                        encryptedStrings[1] = StringDecoderC4.reveal("", (byte) 118, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderD2.decode("", (byte) 118, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderB2.deobfuscate("", (byte) 118, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure, checked or not, escapes the static initializer unchanged through
            // rethrow, so class initialization fails with it.
            throw rethrow(throwable);
        }
    }

    private static final long keyMaskA = Long.reverse(1222950255150499010L);

    private static final long keyMaskB = Long.reverse(1441151880758558720L);

    private static final long stringKeyA = Long.reverse(358259126695363778L);

    /**
     * Equals 1: reversing Integer.MIN_VALUE moves its only set bit to position 0.
     */
    private static final int linkIndex = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Evaluates to 0, since both shifted operands are 0.
     */
    private static final int stringIndex = 0 >>> 207 | 0 << ~207 + 1;

    private static final int cancelFlag = Integer.reverse(Integer.MIN_VALUE);

    // decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed masks, and the DES key bytes are built from
        // this mixed value rather than from key directly.
        long mixedKey = key ^ 0x28L ^ 0x70c1e22568615cc3L;
        // Only the first call for an index decrypts; later calls return the cached string. Two
        // threads racing on an empty slot may both decrypt and store.
        if (decryptedCache[index] == null) {
            Cipher des;
            SecretKeyFactory desFactory;
            try {
                des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                desFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(StringDecoderE2.reveal("", (byte) 92, 69));
            }
            byte[] k = new byte[8];
            k[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                k[i] = (byte) (mixedKey << i * 8 >>> 56);
            }
            des.init(2, desFactory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, DES-decrypted and read as UTF-8. An index outside
            // 0..1 throws ArrayIndexOutOfBoundsException.
            decryptedCache[index] = new String(des.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    static {
        // Bit rotation. int shifts use only the low five bits, so 94 acts as 30 and -94 as 2.
        // MIN_VALUE >>> 30 is 2 and MIN_VALUE << 2 is 0, giving 2.
        cacheSize = (Integer.MIN_VALUE >>> 94 | Integer.MIN_VALUE << ~94 + 1) & ~0;
        // 33554432 is 2^25. Shifting it right by 24 gives 2, and << -24 shifts left by 8, pushing
        // the bit out to give 0, so the size is 2.
        encryptedSize = 33554432 >>> 24 | 33554432 << -24;
        // Both arrays must exist before initEncryptedStrings writes into encryptedStrings.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        initEncryptedStrings();
    }

    /**
     * Throws x unchanged. The cast to T is erased, so checked throwables escape without a throws
     * clause, and the RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable x) throws T {
        throw (T)x;
    }

    // links call sites to the string decryption method
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            // Resolves a static method of this class, named by the byte array, using a descriptor
            // from a decoder. The handle is adapted to the requested type with asType and wrapped
            // in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(ProxyListener.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC.decrypt("", (byte) 41, 65), ProxyListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose message includes the requested
            // name and type.
            throw new RuntimeException(StringDecoder13.deobfuscate("", (byte) 41, 67) + name + StringDecoder6.unscramble("", (byte) 41, 68) + type.toString(), e);
        }
    }

    /**
     * Links cell 0 on first use, then invokes its target with (index, key). invokeExact needs the
     * target type to be exactly (int, long) String, which Linkage.site checks against decryptType.
     */
    private static String decryptFirst(final int index, final long key) {
        Linkage<Object> linkage;
        if ((linkage = Linkage.cells.get(0)) == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                // A linkage failure is stored in the cell as well, so every later call rethrows
                // the same error instead of retrying.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            // Throwables from the target, including checked decryption exceptions, propagate
            // unchanged through pass.
            throw Linkage.pass(t);
        }
    }

    /**
     * Caches the bootstrap handle in cell 1, shared by both decrypt call sites. Reflective lookup
     * failures are converted to a LinkageError by failure before they are cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage<Object> linkage;
        if ((linkage = Linkage.cells.get(1)) == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(ProxyListener.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Type (Lookup, String, MethodType) Object, matching the signature of bootstrap.
     */
    private static MethodType bootstrapType() {
        final Class[] parameterArray = new Class[3];
        parameterArray[0] = MethodHandles.Lookup.class;
        parameterArray[1] = String.class;
        parameterArray[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameterArray);
    }

    /**
     * Type (int, long) String, the signature of a() and of the call site targets.
     */
    private static MethodType decryptType() {
        final Class[] parameterArray = new Class[2];
        parameterArray[0] = Integer.TYPE;
        parameterArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameterArray);
    }

    /**
     * Works like decryptFirst but links and uses cell 2.
     */
    private static String decryptSecond(final int index, final long key) {
        Linkage<Object> linkage;
        if ((linkage = Linkage.cells.get(2)) == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking, so a cell records
     * success and failure alike.
     */
    private static final class Linkage<V>
    {
        final V value;
        final LinkageError error;
        /**
         * Three slots: 0 and 2 hold the call sites for decryptFirst and decryptSecond, and 1 holds
         * the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage<Object>> cells;

        Linkage(final V value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first linkage stored in a cell. A thread that loses the
         * race discards its own and returns the winner's, so every caller sees one value.
         */
        static Linkage<Object> keep(final int cell, final Object value, final LinkageError linkageError) {
            final Linkage<Object> linkage = new Linkage<Object>(value, linkageError);
            ProxyListener.Linkage.cells.compareAndSet(cell, null, linkage);
            return ProxyListener.Linkage.cells.get(cell);
        }

        /**
         * When linking failed, the stored error is rethrown on every call.
         */
        V get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // arguments are (lookup, name, type). The result must be a CallSite whose target
                // type equals the requested type in arguments[2].
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. Its result
                // is passed through an identity handle for the class in arguments[2], which casts
                // it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A LinkageError cause is reused
         * as is. IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * their errors, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the original exception's cause when one exists, otherwise
            // the exception itself.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * Same erased-cast throw as rethrow, letting target exceptions leave decryptFirst and
         * decryptSecond unchanged.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable x) throws T {
            throw (T)x;
        }

        static {
            cells = new AtomicReferenceArray<Linkage<Object>>(3);
        }
    }
}
