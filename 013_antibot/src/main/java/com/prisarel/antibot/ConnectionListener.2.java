/*
 * Connects a Velocity proxy's events to the plugin's handler: each allowed chat message and player
 * command is checked against the sender's session, and a non-null response denies the event and
 * may send text back. A player's first server connection registers the session with the handler,
 * and disconnecting removes the player and releases the session. The set of verified players is
 * the state shared by these handlers, so that connect runs once per session until the player
 * disconnects. Strings shown on connection failure come from an encrypted table that is decrypted
 * lazily through call sites linked at runtime, with each result cached.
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

public class ConnectionListener implements VelocityListener {
    private static  int decodeCount = Integer.reverse(1073741824);
    private static long chatKey = Long.reverse(6784271233706388129L);
    private static  int commandOffset = 12320768 >>> 18 | 12320768 << ~18 + 1;
    private static long siteKey = Long.reverse(-1574409674693252447L);
    private static  int commandMask = Integer.reverse(-1);
    private static String[] encryptedStrings;
    private static long stringSeed;
    private static String[] decryptedStrings;
    private final AntiBotPlugin services;
    private static  int chatFlag = Integer.reverse(0);
    private static  int stringCount = 32768 >>> 78 | 32768 << -78;
    private final Set<Player> verifiedPlayers = ConcurrentHashMap.newKeySet();
    private static long siteSeed = Long.reverse(-5476377146882523136L);
    private static  int commandFlag = Integer.reverse(Integer.MIN_VALUE);
    private static  int siteMask = Integer.reverse(Integer.MIN_VALUE);
    private static  int siteOffset = (0 >>> 178 | 0 << -178) & ~0;

    static {
        decryptedStrings = new String[decodeCount];
        encryptedStrings = new String[stringCount];
        initStrings();
    }

    @Subscribe
    public void onPlayerChat(PlayerChatEvent event) {
        // A result already denied by another listener is left alone, so the handler never sees
        // messages that will not be delivered.
        if (!event.getResult().isAllowed()) {
            return;
        }

        SessionKey key = services.sessionFactory().sessionOf(event.getPlayer());
        // chatFlag is Integer.reverse(0), which is still zero, so chat checks pass false for the
        // third argument.
        NullableText response = services.getHandler().check(key, event.getMessage(), chatFlag != 0);
        if (response != null) {
            // Any non-null response blocks the message. The text is optional, so a response with
            // null text denies it without telling the player.
            event.setResult(PlayerChatEvent.ChatResult.denied());
            String str = response.getText();
            if (str != null) {
                key.send2(str);
            }
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The method found by name is adapted with asType to the type the linker asked for.
            // Wrapping it in a MutableCallSite lets IndyLinkage.site confirm that the target's
            // type equals that requested type.
            return new MutableCallSite(
                lookup.findStatic(ConnectionListener.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.decodeDescriptor("", (byte) 101, 67), ConnectionListener.class.getClassLoader())).asType(type)
            );
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes an unchecked exception whose message
            // carries the requested name and type. IndyLinkage.site then wraps it in a
            // BootstrapMethodError.
            throw new RuntimeException(ExceptionMessages.decode("", (byte) 101, 70) + name + MessageCatalogS.decode("", (byte) 101, 69) + type.toString(), e);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches one string
    private static String a(int flag, long xorKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants, so the same slot always decrypts with the
        // same key for a given argument.
        long kx = xorKey ^ 45L ^ 0x8b1d5905c6579eeeL;
        // Each slot is decrypted only once, and later calls return the cached string. A flag
        // outside the array bounds throws ArrayIndexOutOfBoundsException.
        if (decryptedStrings[flag] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD.decode("", (byte) 36, 65));
            }
            byte[] key = new byte[8];
            int i = 0;
            // The eight key bytes are kx in big-endian order. Byte 0 is the top eight bits.
            key[i] = (byte) (kx >>> 56);
            ++i;
            for (int j = 1; j < 8; ++j) {
                // Shifting left by j*8 and then right by 56 isolates byte j. For example, j = 1
                // keeps bits 55 through 48 of kx.
                key[i] = (byte) (kx << j * 8 >>> 56);
                ++i;
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and it uses a fixed eight-byte IV.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text. It is decoded to bytes, decrypted, and read as
            // UTF-8.
            decryptedStrings[flag] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[flag])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[flag];
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        // Removing the player lets the next join count as a first connection again in
        // onServerPostConnect.
        this.verifiedPlayers.remove(player);
        this.services.getHandler().disconnect(this.services.sessionFactory().sessionOf(player));
    }

    @Subscribe
    public void onCommandExecute(CommandExecuteEvent event) {
        if (!event.getResult().isAllowed()) {
            return;
        }

        CommandSource source = event.getCommandSource();
        // Only players have sessions, so console and other non-player sources skip the check.
        if (!(source instanceof Player)) {
            return;
        }
        SessionKey key = this.services.sessionFactory().sessionOf(source);
        // The cast binds before the +, so char-plus-String builds the command with a one-character
        // prefix. commandFlag reverses Integer.MIN_VALUE, which has only the top bit set, to 1, so
        // commands pass true.
        NullableText response = services.getHandler().check(key, (char)commandOffset + event.getCommand(), commandFlag != 0);
        if (response != null) {
            event.setResult(CommandExecuteEvent.CommandResult.denied());
            String str = response.getText();
            if (str != null) {
                key.send2(str);
            }
        }
    }

    public ConnectionListener(AntiBotPlugin services) {
        this.services = services;
    }

    // Fills the table of encrypted strings decoded lazily by a(int, long)
    private static void initStrings() {
        try {
            // The cipher set up here uses the same key derivation as a(int, long): the seed is
            // XORed with the shared constant and split into big-endian bytes.
            stringSeed = -8838843097345858473L;
            long keyX = stringSeed ^ 0x8b1d5905c6579eeeL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            int i = 0;
            key[i] = (byte)(keyX >>> 56);
            ++i;
            for (int j = 1; j < 8; ++j) {
                key[i] = (byte)(keyX << j * 8 >>> 56);
                ++i;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int floorLocations = 1;
            // Because the bound is one, the loop body runs once, with savedLocation at zero.
            for (int savedLocation = 0; savedLocation < floorLocations; ++savedLocation) {
                switch (savedLocation) {
                    case 0:
                        // Case 0 fills table slots 0 and 1. These are the entries that a(int,
                        // long) later decrypts and caches by index.
                        encryptedStrings[0] = MessageCatalogE.decode("", (byte) 21, 67);
                        encryptedStrings[1] = DescriptorCatalog.decode("", (byte) 21, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageCatalogF.decode("", (byte) 21, 68);
                        encryptedStrings[1] = DescriptorCatalog.decodeSecondary("", (byte) 21, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageCatalogB.decode("", (byte) 21, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderA.decode("", (byte) 21, 68);
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets any checked exception escape the static initializer without being
            // declared.
            throw rethrow(throwable);
        }
    }

    @Subscribe
    public void onServerPostConnect(ServerPostConnectEvent event) {
        // A non-null previous server means the player is switching servers, so only the initial
        // connection through the proxy registers a session.
        if (event.getPreviousServer() != null) {
            return;
        }
        Player player = event.getPlayer();
        // add returns false if the player is already in the set, which guards against duplicate
        // events calling connect twice.
        if (!this.verifiedPlayers.add(player)) {
            return;
        }
        try {
            this.services.getHandler().connect(this.services.sessionFactory().sessionOf(player));
        } catch (Exception e) {
            // siteOffset is zero, and the long is built from two XORed constants. Both arguments
            // go through a call site linked on first use.
            Logger2.logError(firstDecryptSite(siteOffset, siteKey ^ siteSeed), e);
            // commandMask is Integer.reverse(-1), which is still all ones, so the AND passes
            // siteMask unchanged. The player is disconnected with the decrypted text as the kick
            // message.
            player.disconnect(ChatComponents.deserializeDefault(secondDecryptSite(siteMask & commandMask, chatKey)));
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable object) throws T {
        // T is inferred as RuntimeException at the call site, so any Throwable is thrown
        // unchecked. The return type lets callers write "throw rethrow(...)" so the compiler sees
        // the path end.
        throw (T) object;
    }

    private static String firstDecryptSite(int slot, long seed) {
        // Cell 0 holds this site's link result. A linkage failure is stored as well, so later
        // calls rethrow the same error instead of linking again.
        IndyLinkage dish = IndyLinkage.cells.get(0);
        if (dish == null) {
            try {
                dish = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError bad) {
                dish = IndyLinkage.keep(0, null, bad);
            }
        }
        try {
            // invokeExact needs the static types to match decryptType exactly: an int and a long
            // in, and a String out through the cast.
            return (String) ((CallSite) dish.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable bubble) {
            throw IndyLinkage.pass(bubble);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that both decrypt sites share, along with any failure
        // to find it.
        IndyLinkage cached = IndyLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(ConnectionListener.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException bad) {
                // Reflective lookup failures are turned into the matching LinkageError before they
                // are cached.
                cached = IndyLinkage.keep(1, null, IndyLinkage.failure(bad));
            } catch (LinkageError bad) {
                cached = IndyLinkage.keep(1, null, bad);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        // This matches the bootstrap method's signature, a lookup, a name and a requested type
        // returning Object, which findStatic needs for resolution.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static String secondDecryptSite(int token, long key) {
        // Cell 2 mirrors cell 0 for the second site. Each site links once and keeps its own
        // MutableCallSite.
        IndyLinkage dish = IndyLinkage.cells.get(2);
        if (dish == null) {
            try {
                dish = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError bad) {
                dish = IndyLinkage.keep(2, null, bad);
            }
        }
        try {
            return (String) ((CallSite) dish.get()).getTarget().invokeExact(token, key);
        } catch (Throwable bubble) {
            throw IndyLinkage.pass(bubble);
        }
    }

    // Lazily linked call sites, cached once per slot together with any linkage failure
    private static final class IndyLinkage {
        /**
         * The three cells are used by firstDecryptSite (0), bootstrapHandle (1) and
         * secondDecryptSite (2).
         */
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry stored. Re-reading the cell means racing
            // threads all get the winner, whether that is a value or an error.
            cells.compareAndSet(cell, null, new IndyLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every access, so a failed link fails the same way
            // each time.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the requested MethodType, so a site whose target has any other
                // type is rejected before it is cached.
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error bad) {
                throw bad;
            } catch (Throwable bad) {
                throw new BootstrapMethodError(bad);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters and start with a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Running the result through identity on the class given as arguments[2] checks
                // and converts it to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error bad) {
                throw bad;
            } catch (Throwable bad) {
                throw new BootstrapMethodError(bad);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError that is already the cause is returned as is, with no translation.
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError translated = new IncompatibleClassChangeError(cause.getMessage());
            // The checks run in order and each may replace the default
            // IncompatibleClassChangeError with a more specific error matched to the exception
            // type.
            if (cause instanceof IllegalAccessException)
                translated = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                translated = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                translated = new NoSuchFieldError(cause.getMessage());
            // The translated error keeps the deepest cause available: the exception's own cause,
            // or the exception itself when it has none.
            translated.initCause(cause.getCause() == null ? cause : cause.getCause());
            return translated;
        }

        static <T extends Throwable> RuntimeException pass(Throwable bubble) throws T {
            // This works the same way as rethrow: the Throwable leaves without being declared, so
            // call sites can rethrow whatever invokeExact throws.
            throw (T) bubble;
        }
    }
}
