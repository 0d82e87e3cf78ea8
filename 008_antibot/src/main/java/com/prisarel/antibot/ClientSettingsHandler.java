/*
 * Installs a Netty inbound handler into a BungeeCord player's connection pipeline and, for players
 * whose session is verified, passes each client-settings packet's locale and view distance to the
 * plugin's messages component. The text used for pipeline handler names, kick messages and log
 * messages lives in a nine-entry table of Base64 ciphertext. The method a decrypts an entry with a
 * key built from a long and caches the plaintext. Each decode helper reaches a through a call site
 * it links once and keeps in CallSiteLinkage. The static initializer must fill the tables and find
 * the player's ChannelWrapper field before installHandler can work.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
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

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.packet.ClientSettings;

/**
 * Sharable lets Netty accept this instance in more than one pipeline; installHandler still creates
 * a new instance per player, each holding that player's session.
 */
@ChannelHandler.Sharable
public class ClientSettingsHandler extends ChannelInboundHandlerAdapter {
    /**
     * Base64 ciphertext, one entry per index, filled by initEncryptedStrings; its size comes from
     * stringTableSize.
     */
    static String[] encryptedStrings;
    /**
     * Per-index plaintext cache filled lazily by a; a null entry means that index has not been
     * decrypted yet.
     */
    static String[] decodedStrings;

    // Looked up by name "a" from the bootstrap method
    private static String a(int index, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is mixed with two constants, so the same index decrypted with a
        // different long yields a different key.
        long seed = j ^ 0x48L ^ 0x7DA047C0944CD951L;
        // Decryption runs only on the first request for an index; later calls return the cached
        // string, so a wrong first key is cached for good.
        if (decodedStrings[index] == null) {
            Cipher cipherObj;
            SecretKeyFactory keyFactory;
            try {
                cipherObj = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderTwo.decrypt("", (byte) 119, 67));
            }
            // Splits the 64-bit seed into 8 bytes, most significant first: seed 0x0102030405060708
            // gives bytes 01 through 08. Shifting left by i*8 and then unsigned right by 56
            // isolates byte i.
            byte[] byteSeed = new byte[8];
            byteSeed[0] = (byte) (int) (seed >>> 56);
            int i = 1;
            while (i < 8) {
                byteSeed[i] = (byte) (int) ((seed << (i * 8)) >>> 56);
                i++;
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, so the same key and
            // ciphertext always produce the same plaintext.
            cipherObj.init(2, keyFactory.generateSecret(new DESKeySpec(byteSeed)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipherObj.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Bootstrap signature (Lookup, String, MethodType) matching bootstrapType. It finds the static
     * decrypt method, adapts it with asType to the requested call-site type and wraps it in a
     * MutableCallSite. A lookup failure becomes a RuntimeException carrying the requested name and
     * type.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ClientSettingsHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.unmask("", (byte) 26, 69), ClientSettingsHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderJ2.decode("", (byte) 26, 66) + name + StringDecoderH.unmask("", (byte) 26, 69) + type.toString(), e);
        }
    }

    /**
     * Returns true once the handler is added. If the expected handler is absent the player is
     * kicked and false is returned; any exception is logged, the player is kicked with the
     * exception message, and false is returned.
     */
    public static boolean installHandler(AntiBotPlugin dispatcher, ProxiedPlayer player, PlayerSender userSession) {
        try {
            // Reads the ChannelWrapper out of the player object through the reflected field. A
            // player that is not a UserConnection makes Field.get throw, which sends control to
            // the catch block.
            ChannelPipeline channelPipeline = ((ChannelWrapper) channelWrapperField.get(player)).getHandle().pipeline();
            String handlerName = decodeHandlerName(handlerNameIndex, handlerKey);
            // The new handler is added only when this named handler is already in the pipeline,
            // since it is inserted after an anchor that addAfter requires to exist.
            if (channelPipeline.get(handlerName) != null) {
                channelPipeline.addAfter(decodeAfterName(anchorIndex, pipelineKey ^ pipelineKeyB), decodeHandler(addAfterIndex, handlerNameKey), new ClientSettingsHandler(dispatcher, userSession));
                // installResult is Integer.reverse(Integer.MIN_VALUE), which is 1, so this returns
                // true.
                return installResult != 0;
            }
            player.disconnect(TextComponent.fromLegacyText(decodeKickMessage(kickKey, kickKeyA ^ keyTwo)));
        } catch (Exception e) {
            Logger2.error(decodeLogMessage(logIndex, logKey ^ logKeyB), e);
            player.disconnect(TextComponent.fromLegacyText(decodeErrorPrefix(messageIndex, kickKeyC ^ kickKeyB) + e.getMessage()));
        }
        // failedFlag rotates 0 and so stays 0; every path that reaches here returns false.
        return failedFlag != 0;
    }

    /**
     * Fills encryptedStrings. The arrays must already exist, which is why the static block
     * allocates them first. Any failure is rethrown unchanged, which aborts class initialization.
     */
    static void initEncryptedStrings() {
        try {
            cipherSeed = 86178486503380577L;
            long seed = cipherSeed ^ 0x7DA047C0944CD951L;
            Cipher cipherObj = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byteSeed = new byte[8];
            byteSeed[0] = (byte) (int) (seed >>> 56);
            int i = 1;
            while (i < 8) {
                byteSeed[i] = (byte) (int) ((seed << (i * 8)) >>> 56);
                i++;
            }
            cipherObj.init(2, keyFactory.generateSecret(new DESKeySpec(byteSeed)), new IvParameterSpec(new byte[8]));
            // With count set to 1, only round 0 runs, filling indexes 0 through 8 of the
            // nine-entry table.
            int count = 1;
            int round = 0;
            while (round < count) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = StringDecoderE.restore("", (byte) 14, 70);
                        encryptedStrings[1] = StringDecoderE.decode("", (byte) 14, 66);
                        encryptedStrings[2] = DescriptorDecoder.decode("", (byte) 14, 66);
                        encryptedStrings[3] = StringDecoderB2.restore("", (byte) 14, 70);
                        encryptedStrings[4] = StringDecoderE.decode("", (byte) 14, 66);
                        encryptedStrings[5] = StringDecoderB3.decrypt("", (byte) 14, 67);
                        encryptedStrings[6] = StringDecoderB2.unmask("", (byte) 14, 69);
                        encryptedStrings[7] = StringDecoderFive.decrypt("", (byte) 14, 67);
                        encryptedStrings[8] = StringDecoderD.restore("", (byte) 14, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderA.decrypt("", (byte) 14, 67);
                        encryptedStrings[1] = StringDecoderE2.resolve("", (byte) 14, 65);
                        encryptedStrings[2] = StringDecoderF2.unmask("", (byte) 14, 69);
                        encryptedStrings[3] = StringDecoderE2.decrypt("", (byte) 14, 67);
                        encryptedStrings[4] = StringDecoderSeven.unmask("", (byte) 14, 69);
                        encryptedStrings[5] = StringDecoderA2.unmask("", (byte) 14, 69);
                        encryptedStrings[6] = StringDecoderF3.resolve("", (byte) 14, 65);
                        encryptedStrings[7] = StringDecoderE2.unmask("", (byte) 14, 69);
                        encryptedStrings[8] = StringDecryptor8.decode("", (byte) 14, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringCipherF.unmask("", (byte) 14, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = DecoderZeta.decode("", (byte) 14, 66);
                        break;
                }
                round++;
            }
        } catch (Throwable th) {
            // rethrow never returns; the throw keyword only satisfies the compiler's flow checks.
            throw rethrow(th);
        }
    }

    /**
     * Plugin whose getMessages() receives the settings updates.
     */
    final AntiBotPlugin settingsDispatcher;

    /**
     * Session of the player this handler serves; only its verified state and identity are used
     * here.
     */
    final PlayerSender userSession;

    ClientSettingsHandler(AntiBotPlugin settingsDispatcher, PlayerSender userSession) {
        this.settingsDispatcher = settingsDispatcher;
        this.userSession = userSession;
    }

    /**
     * Every message continues down the pipeline whether or not it was a client-settings packet, so
     * downstream handlers still see it.
     */
    @Override
    public void channelRead(ChannelHandlerContext channelHandlerContext, Object object) {
        if (object instanceof PacketWrapper) {
            DefinedPacket definedPacket = ((PacketWrapper) object).packet;
            // Settings sent before the session is verified are not recorded; a later
            // ClientSettings packet is needed to record them.
            if (definedPacket instanceof ClientSettings && this.userSession.isVerified()) {
                ClientSettings clientSettings = (ClientSettings) definedPacket;
                String locale = clientSettings.getLocale();
                byte viewDistance = clientSettings.getViewDistance();
                this.settingsDispatcher.getMessages().updateClientSettings(this.userSession, locale, viewDistance);
            }
        }
        super.channelRead(channelHandlerContext, object);
    }

    /**
     * Throws any Throwable, checked or not, without declaring it: the unchecked cast to T is
     * erased at runtime. The RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds the one-time result of linking a call site: either the linked object or the
     * LinkageError that linking raised, so a failure is replayed on every later call instead of
     * retried.
     */
    private static final class CallSiteLinkage {
        /**
         * Ten slots: slot 1 holds the bootstrap MethodHandle, and slots 0 and 2 through 9 each
         * belong to one decode helper.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race the first writer wins
         * and every caller gets the same stored cell back.
         */
        static CallSiteLinkage keep(int site, Object value, LinkageError error) {
            cells.compareAndSet(site, null, new CallSiteLinkage(value, error));
            return cells.get(site);
        }

        /**
         * Replays a stored linkage failure; otherwise returns the linked object.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals args[2]. Errors pass through unchanged; any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // A bootstrap must take at least two parameters with a Lookup first. The result is
                // passed through identity for the class in args[2], so a value of the wrong type
                // fails with a cast error.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, anything else to IncompatibleClassChangeError. A cause that is already
         * a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError mapped = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) mapped = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) mapped = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) mapped = new NoSuchFieldError(error.getMessage());
            mapped.initCause(error.getCause() == null ? error : error.getCause());
            return mapped;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, so exceptions thrown by invokeExact reach
         * callers unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) (Throwable) thrown;
        }
    }

    /**
     * Pattern shared by every decode helper below. On first use it links a call site of type (int,
     * long)String into its own slot, or stores the LinkageError. Each call then invokes the target
     * with the index and key. invokeExact needs the int and long argument types to match exactly.
     */
    private static String decodeName(int index, long key) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(0);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Lazily finds and caches the bootstrap method handle in slot 1. Reflective failures are
     * converted by failure, so later callers get the same LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage site = CallSiteLinkage.cells.get(1);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ClientSettingsHandler.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                site = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) site.get();
    }

    /**
     * Matches the parameter list of bootstrap: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches the decrypt method a: (int index, long key) returning String.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeLookupName(int index, long key) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(2);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeIllegalArgument(int index, long key) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(3);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeHandlerName(int index, long key) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(4);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeAfterName(int index, long key) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(5);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeHandler(int index, long key) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(6);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeKickMessage(int index, long key) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(7);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeLogMessage(int index, long key) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(8);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeErrorPrefix(int index, long key) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(9);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static final String decodedName;

    static final Field channelWrapperField;

    /**
     * Five key fields share this expression and so hold equal values: seedKeyB, keyTwo, logKeyB,
     * kickKeyB and pipelineKeyB. Each is XORed with a field from the other equal group (errorKeyB,
     * kickKeyA, logKey, kickKeyC, pipelineKey), so those five key pairs all produce the same long.
     */
    static long seedKeyB = Long.reverse(1297036692682702848L);

    static long errorKeyB = Long.reverse(-8761459651350606720L);

    /**
     * -1 & ~0 is -1, all bits set, so lookupIndexA & lookupIndexB equals lookupIndexA.
     */
    static int lookupIndexB = -1 & ~0;

    static long reflectKeyC = Long.reverse(-7752653334819615616L);

    static int logIndex = Integer.reverse(536870912);

    static int cacheSize = Integer.reverse(-1879048192);

    /**
     * x >>> n | x << -n rotates right by n mod 32: rotating 4 right by 33 rotates by 1, giving 2.
     */
    static int addAfterIndex = (4 >>> 33 | 4 << -33) & ~0;

    /**
     * A rotate right by 115 mod 32 = 19: 1572864 is 3 shifted left by 19, so the result is 3.
     */
    static int kickKey = (1572864 >>> 115 | 1572864 << ~115 + 1) & ~0;

    static long keyTwo = Long.reverse(1297036692682702848L);

    static int anchorIndex = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Rotates 7 << 20 right by 84 mod 32 = 20, giving 7.
     */
    static int lookupIndexA = (7340032 >>> 84 | 7340032 << ~84 + 1);

    /**
     * handlerKey, handlerNameKey, reflectKeyC and decodeKeyB share this expression and so hold
     * equal values.
     */
    static long handlerKey = Long.reverse(-7752653334819615616L);

    static long logKeyB = Long.reverse(1297036692682702848L);

    static long kickKeyA = Long.reverse(-8761459651350606720L);

    static long kickKeyB = Long.reverse(1297036692682702848L);

    static long handlerNameKey = Long.reverse(-7752653334819615616L);

    static long kickKeyC = Long.reverse(-8761459651350606720L);

    /**
     * Rotates 96 right by 132 mod 32 = 4, giving 6.
     */
    static int decodeIndex = (96 >>> 132 | 96 << ~132 + 1);

    static long decodeKeyB = Long.reverse(-7752653334819615616L);

    static int fieldIndex = (0 >>> 14 | 0 << ~14 + 1) & ~0;

    static int handlerNameIndex = Integer.reverse(0);

    /**
     * The computed indexes cover 0 through 8 once each: handlerName 0, anchor 1, addAfter 2, kick
     * 3, log 4, message 5, decode 6, lookup 7, flag 8. This matches the nine table entries.
     */
    static int messageIndex = Integer.reverse(-1610612736);

    static int flagIndex = Integer.reverse(268435456);

    static int installResult = Integer.reverse(Integer.MIN_VALUE);

    static int failedFlag = (0 >>> 85 | 0 << ~85 + 1);

    /**
     * Integer.reverse of 0x90000000 is 9; cacheSize holds the same value, so both arrays have nine
     * slots.
     */
    static int stringTableSize = Integer.reverse(-1879048192);

    static long logKey = Long.reverse(-8761459651350606720L);

    static long pipelineKey = Long.reverse(-8761459651350606720L);

    static long pipelineKeyB = Long.reverse(1297036692682702848L);

    /**
     * Assigned inside initEncryptedStrings rather than here.
     */
    static long cipherSeed;
    static {
        // Both arrays must exist before initEncryptedStrings writes the ciphertext and before any
        // decode helper calls a.
        decodedStrings = new String[cacheSize];
        encryptedStrings = new String[stringTableSize];
        initEncryptedStrings();
        decodedName = decodeName(decodeIndex, decodeKeyB);
        // Finds the ChannelWrapper-typed field of UserConnection at position fieldIndex (0);
        // installHandler reads each player's channel through it.
        channelWrapperField = ReflectionHelper.findFieldByIndex(UserConnection.class, ChannelWrapper.class, fieldIndex);
        decodeLookupName(lookupIndexA & lookupIndexB, reflectKeyC);
        // A missing field fails class initialization, so the first use of this class raises
        // ExceptionInInitializerError instead of failing later inside installHandler.
        if (channelWrapperField == null) {
            throw new IllegalArgumentException(decodeIllegalArgument(flagIndex, errorKeyB ^ seedKeyB));
        }
    }
}
