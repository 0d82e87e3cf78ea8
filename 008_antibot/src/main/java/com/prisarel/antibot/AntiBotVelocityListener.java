/*
 * Listens to Velocity proxy events so the plugin can track players and screen chat and commands. A
 * player is registered with the message checker on their first server connection and unregistered
 * on disconnect. Each allowed chat message or player command goes through that checker, and is
 * denied with an optional reply when a holder comes back. A final-order handler re-allows commands
 * whose first word matches one of two names. Those names are decrypted on demand through cached
 * method-handle call sites, using strings loaded into a static table when the class initialises.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.PostOrder;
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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotVelocityListener implements PluginListener {

    /**
     * aliasSeed, aliasMask and aliasKeyBits are only combined into the arguments for nameB, as
     * mask and bits ANDed for the index and the seed passed unchanged.
     */
    static long aliasSeed;
    static int aliasMask;
    /**
     * Cast to char in onCommand and put in front of the command text before it is checked.
     */
    static int commandCharOffset=(-1073741813 >>> 190 | -1073741813 << ~190+1) & ~0;

    /**
     * Any nonzero value passes true as the third argument when commands are checked.
     */
    static int commandCheckEnabled=268435456 >>> 188 | 268435456 << ~188+1;
    /**
     * splitKeyIndex and the XOR of splitKeyHigh with splitKeyLow are the only arguments splitRegex
     * receives.
     */
    static int splitKeyIndex=0 >>> 226 | 0 << -226;
    static long splitKeyHigh=Long.reverse(2770501951118639088L);
    static long splitKeyLow=Long.reverse(-4467570830351532032L);
    static int commandNameIndex=Integer.reverse(0);
    /**
     * nameKeyMask ANDed with nameKeyBits gives the index for nameA, and nameKeySeed is its seed.
     */
    static int nameKeyMask=Integer.MIN_VALUE >>> 127 | Integer.MIN_VALUE << ~127+1;
    static int nameKeyBits=Integer.reverse(-1);
    static long nameKeySeed=Long.reverse(-1985299255384604688L);
    static int aliasKeyBits;
    static int matchedResult;
    static int unmatchedResult;
    static int defaultResult;
    static int cacheSize;
    static String[] decryptedCache;
    static long cipherKeyBits;
    static String[] encryptedStrings;
    static int encryptedCount;
    /**
     * The owning plugin, which supplies the player resolver and the message registry that every
     * handler uses.
     */
    final AntiBotPlugin core;
    /**
     * Any nonzero value passes true as the third argument when chat is checked.
     */
    static int chatCheckEnabled=(0 >>> 227 | 0 << ~227+1) & ~0;

    static {
        aliasMask=(2097152 >>> 244 | 2097152 << ~244+1) & ~0;
        aliasKeyBits=Integer.reverse(-1);
        aliasSeed=Long.reverse(-1985299255384604688L);
        matchedResult=Integer.reverse(Integer.MIN_VALUE);
        unmatchedResult=(0 >>> 41 | 0 << ~41+1) & ~0;
        defaultResult=0 >>> 136 | 0 << -136;
        cacheSize=196608 >>> 144 | 196608 << ~144+1;
        encryptedCount=Integer.reverse(-1073741824);
        // a() uses the same index for decryptedCache and encryptedStrings, so a usable index must
        // fall within both arrays.
        decryptedCache=new String[cacheSize];
        encryptedStrings=new String[encryptedCount];
        // This must run after both arrays are allocated above, because it writes into
        // encryptedStrings.
        initEncryptedStrings();
    }
    public AntiBotVelocityListener(AntiBotPlugin core) {
        this.core = core;
    }

    /**
     * Builds a decrypting cipher from a fixed long, then fills encryptedStrings. The switch runs
     * once for each index below count. Any failure is rethrown unchecked, so it surfaces as a
     * class-initialisation error.
     */
    static void initEncryptedStrings() {
        try {
            cipherKeyBits=1152868320483167844L;
            long key=cipherKeyBits ^ 0x48203ec0ca6d85a0L;
            Cipher cipher=Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory=SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes=new byte[8];
            // Splits the long into 8 big-endian key bytes: byte pos is (key << pos*8) >>> 56. For
            // example, 0x0102030405060708 yields 01,02,…,08.
            keyBytes[0]=(byte)(key >>> 56);
            for(int pos=1; pos < 8; pos++) {
                keyBytes[pos]=(byte)(key << pos*8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count=1;
            for(int index=0; index < count; index++) {
                switch(index) {
                    case 0:
                        encryptedStrings[0]=DecoderZeta.decode("", (byte)25, 69);
                        encryptedStrings[1]=StringCipherF.decode("", (byte)25, 67);
                        encryptedStrings[2]=DescriptorDecoder.decode("", (byte)25, 68);
                        break;
                    case 1:
                        encryptedStrings[0]=StringDecoderDelta.decode("", (byte)25, 70);
                        encryptedStrings[1]=StringDecoderD2.decode("", (byte)25, 65);
                        encryptedStrings[2]=StringDecoderA2.decode("", (byte)25, 66);
                        break;
                    case 2:
                        encryptedStrings[0]=StringDecoderB2.decode("", (byte)25, 67);
                        break;
                    case 4:
                        encryptedStrings[0]=StringDecoderJ2.decode("", (byte)25, 68);
                        break;
                }
            }
        } catch(Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Subscribe
    public void onServerConnect(ServerPostConnectEvent event) {
        // A null previous server means this is the player's first backend after login, so
        // registration happens once per proxy session and not again on each server switch.
        if(event.getPreviousServer() == null) {
            core.getMessages().register(core.getPlayerResolver().resolve(event.getPlayer()));
        }
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        core.getMessages().unregister(core.getPlayerResolver().resolve(event.getPlayer()));
    }

    @Subscribe
    public void onChat(PlayerChatEvent event) {
        // Chat already denied by another handler is left alone and never counted by the checker.
        if(!event.getResult().isAllowed()){
            return;
        }
        PlayerSender player=core.getPlayerResolver().resolve(event.getPlayer());
        MessageHolder holder=core.getMessages().check(player, event.getMessage(), chatCheckEnabled != 0);
        // A non-null holder means the checker rejected the message. The reply text may be null, in
        // which case the message is dropped silently.
        if(holder != null) {
            event.setResult(PlayerChatEvent.ChatResult.denied());
            String text=holder.getMessage();
            if(text != null) {
                player.write(text);
            }
        }
    }

    /**
     * Resolves a static method of this class and wraps it in a MutableCallSite adapted with asType
     * to the requested type. Any lookup failure becomes a RuntimeException whose message includes
     * the call name and type.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotVelocityListener.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Decoder12.decode("", (byte)0, 66), AntiBotVelocityListener.class.getClassLoader())).asType(type));
        } catch(Exception e) {
            throw new RuntimeException(StringDecoderB2.decode("", (byte)0, 67) + name + StringDecoderD2.decodeMessage("", (byte)0, 70) + type.toString(), e);
        }
    }
    // Looked up by name from bootstrap; decrypts and caches the string at the given index
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the seed only on the first call for an index. After the result is
        // cached, later seeds are ignored and the cached string is returned.
        long key=seed ^ 67 ^ 0x48203ec0ca6d85a0L;
        if(decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher=Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory=SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch(Exception e) {
                throw new RuntimeException(Decoder15.decode("", (byte)102, 67));
            }
            byte[] keyBytes=new byte[8];
            keyBytes[0]=(byte)(key >>> 56);
            for(int pos=1; pos < 8; pos++) {
                keyBytes[pos]=(byte)(key << pos*8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, so it is decoded before decryption and the plaintext is
            // read as UTF-8.
            decryptedCache[index]=new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    // Runs last so matching commands are allowed even if denied earlier
    @Subscribe(order=PostOrder.LAST)
    public void allowCommand(CommandExecuteEvent event) {
        if(matchesAllowedCommand(event.getCommand())) {
            event.setResult(CommandExecuteEvent.CommandResult.allowed());
        }
    }

    @Subscribe
    public void onCommand(CommandExecuteEvent event) {
        // Skipping commands that are already denied keeps the checker from counting them.
        if(!event.getResult().isAllowed()) {
            return;
        }
        CommandSource commandSource=event.getCommandSource();
        // Only players are screened. Console and other command sources pass through untouched.
        if(!(commandSource instanceof Player)){
            return;
        }
        PlayerSender player=core.getPlayerResolver().resolve(commandSource);
        // A char plus a String concatenates, so the check sees the command text with one extra
        // character in front of it.
        MessageHolder holder=core.getMessages().check(player, (char)commandCharOffset+event.getCommand(), commandCheckEnabled != 0);
        if(holder != null) {
            event.setResult(CommandExecuteEvent.CommandResult.denied());
            String text=holder.getMessage();
            if(text != null) {
                player.write(text);
            }
        }
    }
    /**
     * Compares the lowercased first split part of the command with two decrypted names, and
     * returns the low bit of matchedResult or unmatchedResult. An empty command, or one whose
     * split yields no parts (split drops trailing empty strings, so a command made only of
     * separator matches gives length 0), returns defaultResult instead.
     */
    final boolean matchesAllowedCommand(String command) {
        if(command.isEmpty()) {
            return defaultResult != 0;
        }
        String[] parts=command.split(splitRegex(splitKeyIndex, splitKeyHigh ^ splitKeyLow));
        if(parts.length > 0) {
            // Locale.ENGLISH keeps the lowercasing independent of the server's default locale,
            // which could otherwise change how letters such as 'I' fold.
            String commandName=parts[commandNameIndex].toLowerCase(Locale.ENGLISH);
            return !(
                    commandName.equals(nameA(nameKeyMask & nameKeyBits, nameKeySeed)) ||
                            commandName.equals(nameB(aliasMask & aliasKeyBits, aliasSeed))
            ) ? (unmatchedResult & 1) != 0 : (matchedResult & 1) != 0;
        }
        return defaultResult != 0;
    }
    /**
     * Throws any Throwable, including checked ones, without declaring it. The RuntimeException
     * return type lets callers write "throw rethrow(t)" so the compiler accepts the branch as
     * terminating.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
    private static String splitRegex(int index, long seed) {
        // Cell 0 holds this call site. It is linked on first use, and a LinkageError is stored as
        // well, so later calls rethrow the same error instead of linking again.
        CallSiteLinkage linked=CallSiteLinkage.cells.get(0);
        if(linked == null) {
            try {
                linked=CallSiteLinkage.keep(0, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch(LinkageError error) {
                linked=CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String shape that decryptType gives the site,
            // so the cast and the argument types must stay as written.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch(Throwable thrown) {
            throw CallSiteLinkage.<RuntimeException>pass(thrown);
        }
    }
    /**
     * Looks up the bootstrap handle once and caches it in cell 1. Reflective failures are turned
     * into the matching LinkageError, so get() rethrows them on every later call.
     */
    private static MethodHandle decryptHandle() {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(1);
        if(linked == null) {
            try {
                linked=CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotVelocityListener.class, "", bootstrapType()), null);
            } catch(ReflectiveOperationException error) {
                linked=CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch(LinkageError error) {
                linked=CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    private static MethodType bootstrapType() {
        Class<?>[] parameters={ MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }
    private static MethodType decryptType() {
        Class<?>[] parameters={ int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }
    /**
     * Same lazy linking as splitRegex, but through cell 2.
     */
    private static String nameA(int index, long seed) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(2);
        if(linked == null) {
            try {
                linked=CallSiteLinkage.keep(2, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch(LinkageError error) {
                linked=CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch(Throwable thrown) {
            throw CallSiteLinkage.<RuntimeException>pass(thrown);
        }
    }
    /**
     * Same lazy linking as splitRegex, but through cell 3.
     */
    private static String nameB(int index, long seed) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(3);
        if(linked == null) {
            try {
                linked=CallSiteLinkage.keep(3, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch(LinkageError error) {
                linked=CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch(Throwable thrown) {
            throw CallSiteLinkage.<RuntimeException>pass(thrown);
        }
    }
    /**
     * Memoises, for each of four cells, either a linked value or the LinkageError raised while
     * linking, much as the JVM remembers a failed invokedynamic linkage.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells=new AtomicReferenceArray<CallSiteLinkage>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value=value;
            this.error=error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            CallSiteLinkage entry=new CallSiteLinkage(value, error);
            // compareAndSet lets only the first entry win. Reading the cell back hands every
            // racing caller that same entry, so a site is never replaced once it is stored.
            cells.compareAndSet(cell, null, entry);
            return cells.get(cell);
        }

        Object get() {
            if(error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type). It rejects results that are not a
         * CallSite, or whose target type differs from the requested type at arguments[2]. Errors
         * pass through unchanged, and anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made=bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch(Error error) {
                throw error;
            } catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first. The bootstrap result is passed
         * through an identity handle for the class at arguments[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch(Error error) {
                throw error;
            } catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective exception into its LinkageError counterpart. A LinkageError cause is
         * returned as is. The later instanceof checks overwrite the default
         * IncompatibleClassChangeError, and the original cause, or the exception itself, is
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error=new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
                error=new IllegalAccessError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchMethodException) {
                error=new NoSuchMethodError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchFieldException) {
                error=new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
