/*
 * Attaches a per-player Netty handler to a BungeeCord proxy connection and, once that player's
 * session is verified, passes the locale and view distance from each client-settings packet to the
 * plugin's data store. inject reads the connection's ChannelWrapper through a reflected field,
 * checks the pipeline for a named handler, and adds a new BotCheck after a named handler. If that
 * handler is missing or anything throws, the player is disconnected instead. The messages and
 * handler names the class uses come from a 13-entry table of Base64 DES ciphertexts, filled once
 * during class initialisation and decrypted by index on first use. Each decryptStringN helper
 * links a MutableCallSite to the decrypting method once, and caches either the call site or the
 * linkage error in a shared AtomicReferenceArray.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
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

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.packet.ClientSettings;

/**
 * The private Lombok constructor means instances come only from inject, one per player and
 * session. Sharable lets Netty accept the handler without its not-sharable guard.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
@ChannelHandler.Sharable
public class BotCheck extends ChannelInboundHandlerAdapter {

    /**
     * Seed for the DES key in initStrings, where it is XORed with a fixed mask. The method a takes
     * its key from its argument instead.
     */
    private static final long keyC;
    /**
     * Cache of plaintexts, parallel to encodedStrings. A slot stays null until a decrypts that
     * index for the first time.
     */
    private static final String[] decryptedStrings;
    /**
     * Base64 ciphertexts filled by initStrings. Index i here must be the same entry that
     * decryptedStrings[i] caches.
     */
    private static final String[] encodedStrings;

    /**
     * Public text decrypted from entry 10 while the class initialises.
     */
    public static final String label;
    /**
     * Located once by Reflections.findFieldByIndex on UserConnection with type ChannelWrapper and
     * index 0. inject reads it reflectively for each player.
     */
    private static final Field channelField;

    private final AntiBotPlugin plugin;
    private final BotSession session;

    static {
        keyC = 5245892537886632078L;
        decryptedStrings = new String[13];
        encodedStrings = new String[13];
        // Static blocks run in textual order, so the table is allocated and filled here before the
        // next block makes its first decrypt call.
        initStrings();
    }

    static {
        // The second argument becomes key material inside a, after XOR with 0x70 and the mask.
        // Each entry must therefore be passed the key it was encrypted under. Note that the
        // helper's own cell number, 0, is unrelated to the entry index, 10.
        label = decryptString0(10, Long.reverse(9157886516392145682L));
        channelField = Reflections.findFieldByIndex(UserConnection.class, ChannelWrapper.class, 0);
        decryptString1(11, Long.reverse(8149080199861154578L) ^ Long.reverse(1008806316530991104L));
        // Throwing here aborts class initialisation. The first use of BotCheck then fails with
        // ExceptionInInitializerError, and later uses fail with NoClassDefFoundError.
        if (channelField == null) {
            throw new IllegalArgumentException(decryptString2(12, Long.reverse(9157886516392145682L)));
        }
    }

    /**
     * Returns true only when the handler was added. Both the disconnect path and the exception
     * path fall through to false. The player must be the UserConnection that owns channelField, or
     * the reflective get throws and the catch below disconnects them.
     */
    public static boolean inject(AntiBotPlugin plugin, ProxiedPlayer player, BotSession session) {
        try {
            Channel channel = ((ChannelWrapper)channelField.get(player)).getHandle();
            ChannelPipeline pipeline = channel.pipeline();
            // The check is added only when the pipeline already holds a handler under the name
            // from entry 0. Each call creates a new BotCheck bound to this player's session.
            if (pipeline.get(decryptString3(0, Long.reverse(9157886516392145682L))) != null) {
                // Netty's addAfter throws if the new name, from entry 2, is already present, for
                // example on a second inject for the same player. That exception is caught below
                // and also ends in a disconnect.
                pipeline.addAfter(decryptString4(1, Long.reverse(8149080199861154578L) ^ Long.reverse(1008806316530991104L)),
                        decryptString5(2, Long.reverse(8149080199861154578L) ^ Long.reverse(1008806316530991104L)), new BotCheck(plugin, session));
                return true;
            } else {
                // Disconnect reason from entry 3, shown to the player when the expected handler is
                // absent.
                player.disconnect(TextComponent.fromLegacyText(decryptString6(3, Long.reverse(9157886516392145682L))));
                // Debug-only dump of the pipeline. toMap keeps pipeline order, and i numbers the
                // names through the format from entry 4, so a three-handler pipeline is listed as
                // 0, 1 and 2.
                if (Logger2.isDebugEnabled()) {
                    StringBuilder builder = new StringBuilder();
                    String fmt = decryptString7(4, Long.reverse(9157886516392145682L));
                    int i = 0;
                    for (String name : pipeline.toMap().keySet()) {
                        builder.append(decryptString8(5, Long.reverse(9157886516392145682L))).append(String.format(fmt, i++)).append(name);
                    }
                    Logger2.logFormat(decryptString9(6, Long.reverse(8149080199861154578L) ^ Long.reverse(1008806316530991104L)) + player.getName() + decryptString10(7, Long.reverse(9157886516392145682L)) + builder, new Object[0]);
                }
            }
        } catch (Exception e) {
            // Any failure is both logged and reported to the player. When the exception has a null
            // message, string concatenation puts the text "null" after the entry 9 reason.
            Logger2.logError(decryptString11(8, Long.reverse(8149080199861154578L) ^ Long.reverse(1008806316530991104L)), e, new Object[0]);
            player.disconnect(TextComponent.fromLegacyText(decryptString12(9, Long.reverse(8149080199861154578L) ^ Long.reverse(1008806316530991104L)) + e.getMessage()));
        }
        return false;
    }

    /**
     * Reads only ClientSettings packets. Every message, whatever its type, is still passed on by
     * super.channelRead.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof PacketWrapper) {
            DefinedPacket packet = ((PacketWrapper) msg).packet;
            if (packet instanceof ClientSettings) {
                // Settings sent before the session is verified are not recorded. Only packets the
                // client sends after verification reach the data store.
                if (this.session.isVerified()) {
                    ClientSettings clientSettings = (ClientSettings) packet;
                    plugin.getDataFolder2().update(this.session, clientSettings.getLocale(), clientSettings.getViewDistance());
                }
            }
        }
        // Without this call the packet would stop at this handler and never reach the handlers
        // after it in the pipeline.
        super.channelRead(ctx, msg);
    }

    /**
     * Fills encodedStrings by index from the decoder classes. Any Throwable is rethrown unchanged
     * through rethrow, so a failure here fails class initialisation.
     */
    private static void initStrings() {
        try {
            long keyUsed = keyC ^ 0x7791c799a71c6512L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyB = new byte[8];
            // The key bytes are big-endian: byte i holds bits 63-8i down to 56-8i. For example,
            // 0x0102030405060708 gives the bytes 1 to 8 in order.
            keyB[0] = (byte)(keyUsed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyB[i] = (byte)(keyUsed << (i * 8) >>> 56);
            }
            // The IV is all zeros, matching the IV that a uses for decryption.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyB)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // These indexes must line up with the index arguments passed at each
                        // decryptString call site. A mismatch would decrypt the wrong entry, or
                        // fail its padding check.
                        encodedStrings[0] = StringDecoderA.decodeString("", (byte)76, 67);
                        encodedStrings[1] = StringDecoder07.decodeString("", (byte)76, 67);
                        encodedStrings[2] = MessageStrings.decode("", (byte)76, 65);
                        encodedStrings[3] = MessageDecoder.decodeMessage("", (byte)76, 70);
                        encodedStrings[4] = DescriptorDecoder.decodeEntry("", (byte)76, 69);
                        encodedStrings[5] = StringDecoderTwo.decodeEntry("", (byte)76, 69);
                        encodedStrings[6] = StringDecoder10.decodeValue("", (byte)76, 68);
                        encodedStrings[7] = StringDecoderH.decode("", (byte)76, 65);
                        encodedStrings[8] = StringDecoder17.decodeEntry("", (byte)76, 69);
                        encodedStrings[9] = StringDecoderA2.decodeValue("", (byte)76, 68);
                        encodedStrings[10] = MessageStrings.decodeString("", (byte)76, 67);
                        encodedStrings[11] = StringDecoder1.decodeText("", (byte)76, 66);
                        encodedStrings[12] = StringDecoderD.decodeValue("", (byte)76, 68);
                        break;
                    case 1:
                        encodedStrings[0] = DescriptorStrings.decode("", (byte)76, 65);
                        encodedStrings[1] = StringTableG.decodeText("", (byte)76, 66);
                        encodedStrings[2] = StringDecoderTwo.decodeString("", (byte)76, 67);
                        encodedStrings[3] = StringDecoderTwo.decodeMessage("", (byte)76, 70);
                        encodedStrings[4] = StringDecoderTwo.decodeMessage("", (byte)76, 70);
                        encodedStrings[5] = StringDecoder15.decode("", (byte)76, 65);
                        encodedStrings[6] = StringDecoder1.decodeText("", (byte)76, 66);
                        encodedStrings[7] = DescriptorDecoder.decode("", (byte)76, 65);
                        encodedStrings[8] = StringTableG.decodeEntry("", (byte)76, 69);
                        encodedStrings[9] = StringDecoder08.decodeString("", (byte)76, 67);
                        encodedStrings[10] = StringDecoderD.decodeMessage("", (byte)76, 70);
                        encodedStrings[11] = StringDecoder07.decodeText("", (byte)76, 66);
                        encodedStrings[12] = StringDecoder1.decodeValue("", (byte)76, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderA.decodeValue("", (byte)76, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderB.decodeText("", (byte)76, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow only ever throws, so this throw statement is there to satisfy the compiler's
            // flow analysis.
            throw rethrow(thrown);
        }
    }

    // Looked up by name from the call site bootstrap; decrypts and caches one entry of the string table.
    private static String a(int index, long keyC) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Unlike initStrings, the key comes from the caller's argument, further XORed with 0x70.
        long keyUsed = keyC ^ 0x70L ^ 0x7791c799a71c6512L;
        // A cache hit returns at once without building a cipher. Concurrent first calls may each
        // decrypt the entry, but deterministic decryption means every writer stores an equal
        // string.
        if (decryptedStrings[index] != null) {
            return decryptedStrings[index];
        }
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Failure to obtain the cipher or key factory becomes an unchecked RuntimeException.
            throw new RuntimeException(MessageDecoder.decode("", (byte)17, 65));
        }
        byte[] keyB = new byte[8];
        keyB[0] = (byte)(keyUsed >>> 56);
        for (int i = 1; i < 8; i++) {
            keyB[i] = (byte)(keyUsed << (i * 8) >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyB)), new IvParameterSpec(new byte[8]));
        // The entry is Base64-decoded, decrypted, and read as UTF-8. A wrong key usually surfaces
        // as the declared BadPaddingException, not as garbled text.
        decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        return decryptedStrings[index];
    }

    /**
     * The cast to T is erased, so the original Throwable, checked or not, propagates unchanged
     * while the signature declares nothing checked.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The first call links cell 0 through bootstrapHandle and stores the result. compareAndSet
     * keeps whichever store lands first, so racing threads share one Linkage. A LinkageError is
     * cached too, so later calls rethrow it from resolve without linking again.
     */
    private static String decryptString0(int index, long keyC) {
        Linkage lk = Linkage.cells.get(0);
        if (lk == null) {
            try {
                lk = Linkage.store(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                lk = Linkage.store(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) returning String, and Linkage.link has
            // already checked that the target's type equals stringType.
            return (String)((CallSite)lk.resolve()).getTarget().invokeExact(index, keyC);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses the same scheme as decryptString0 with cell 1, and serves entry 11.
     */
    private static String decryptString1(int index, long keyC) {
        Linkage lk = Linkage.cells.get(1);
        if (lk == null) {
            try {
                lk = Linkage.store(1, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                lk = Linkage.store(1, null, e);
            }
        }
        try {
            return (String)((CallSite)lk.resolve()).getTarget().invokeExact(index, keyC);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 2, used for the entry 12 message when the channel field is missing.
     */
    private static String decryptString2(int index, long keyC) {
        Linkage lk = Linkage.cells.get(2);
        if (lk == null) {
            try {
                lk = Linkage.store(2, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                lk = Linkage.store(2, null, e);
            }
        }
        try {
            return (String)((CallSite)lk.resolve()).getTarget().invokeExact(index, keyC);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 3, used for the handler name that inject looks up.
     */
    private static String decryptString3(int index, long keyC) {
        Linkage lk = Linkage.cells.get(3);
        if (lk == null) {
            try {
                lk = Linkage.store(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                lk = Linkage.store(3, null, e);
            }
        }
        try {
            return (String)((CallSite)lk.resolve()).getTarget().invokeExact(index, keyC);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 4, used for the base handler name passed to addAfter.
     */
    private static String decryptString4(int index, long keyC) {
        Linkage lk = Linkage.cells.get(4);
        if (lk == null) {
            try {
                lk = Linkage.store(4, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                lk = Linkage.store(4, null, e);
            }
        }
        try {
            return (String)((CallSite)lk.resolve()).getTarget().invokeExact(index, keyC);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 5, used for the name this handler is registered under.
     */
    private static String decryptString5(int index, long keyC) {
        Linkage lk = Linkage.cells.get(5);
        if (lk == null) {
            try {
                lk = Linkage.store(5, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                lk = Linkage.store(5, null, e);
            }
        }
        try {
            return (String)((CallSite)lk.resolve()).getTarget().invokeExact(index, keyC);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 6, used for the disconnect reason when the lookup fails.
     */
    private static String decryptString6(int index, long keyC) {
        Linkage lk = Linkage.cells.get(6);
        if (lk == null) {
            try {
                lk = Linkage.store(6, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                lk = Linkage.store(6, null, e);
            }
        }
        try {
            return (String)((CallSite)lk.resolve()).getTarget().invokeExact(index, keyC);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 7, used for the debug index format.
     */
    private static String decryptString7(int index, long keyC) {
        Linkage lk = Linkage.cells.get(7);
        if (lk == null) {
            try {
                lk = Linkage.store(7, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                lk = Linkage.store(7, null, e);
            }
        }
        try {
            return (String)((CallSite)lk.resolve()).getTarget().invokeExact(index, keyC);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 8, used for the separator placed before each pipeline entry.
     */
    private static String decryptString8(int index, long keyC) {
        Linkage lk = Linkage.cells.get(8);
        if (lk == null) {
            try {
                lk = Linkage.store(8, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                lk = Linkage.store(8, null, e);
            }
        }
        try {
            return (String)((CallSite)lk.resolve()).getTarget().invokeExact(index, keyC);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 9, used for the start of the debug log line.
     */
    private static String decryptString9(int index, long keyC) {
        Linkage lk = Linkage.cells.get(9);
        if (lk == null) {
            try {
                lk = Linkage.store(9, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                lk = Linkage.store(9, null, e);
            }
        }
        try {
            return (String)((CallSite)lk.resolve()).getTarget().invokeExact(index, keyC);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 10, used for the text between the player name and the pipeline list.
     */
    private static String decryptString10(int index, long keyC) {
        Linkage lk = Linkage.cells.get(10);
        if (lk == null) {
            try {
                lk = Linkage.store(10, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                lk = Linkage.store(10, null, e);
            }
        }
        try {
            return (String)((CallSite)lk.resolve()).getTarget().invokeExact(index, keyC);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 11, used for the error log message.
     */
    private static String decryptString11(int index, long keyC) {
        Linkage lk = Linkage.cells.get(11);
        if (lk == null) {
            try {
                lk = Linkage.store(11, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                lk = Linkage.store(11, null, e);
            }
        }
        try {
            return (String)((CallSite)lk.resolve()).getTarget().invokeExact(index, keyC);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 12, used for the disconnect reason prefixed to the exception message.
     */
    private static String decryptString12(int index, long keyC) {
        Linkage lk = Linkage.cells.get(12);
        if (lk == null) {
            try {
                lk = Linkage.store(12, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                lk = Linkage.store(12, null, e);
            }
        }
        try {
            return (String)((CallSite)lk.resolve()).getTarget().invokeExact(index, keyC);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>rethrowUnchecked(throwable);
        }
    }

    // Lazily linked call sites and handles, cached once per cell together with any linkage failure.
    private static final class Linkage {
        /**
         * Holds 14 cells: 0 to 12 for the decryptString helpers and 13 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * The first Linkage stored for a cell wins. Losing callers get the winner back, whether it
         * holds a value or an error.
         */
        static Linkage store(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        /**
         * Throws a cached error every time, so one failed link keeps failing the same way.
         */
        Object resolve() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        /**
         * args[2] is the requested MethodType. A result that is not a CallSite, or whose target
         * has another type, is rejected here, so a later invokeExact cannot fail on type. Errors
         * pass through unchanged, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * The bootstrap handle must take at least two parameters and start with a Lookup. Its
         * result goes through identity on the class in args[2], so a value of the wrong type fails
         * with a cast error that is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the exception type
         * picks the error, for example NoSuchMethodException becomes NoSuchMethodError, and any
         * other type falls back to IncompatibleClassChangeError.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        /**
         * Uses the same erased-cast trick as rethrow, exposed to the decryptString helpers.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Cell 13 caches the bootstrap MethodHandle, or the LinkageError produced by a failed lookup.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage lk = Linkage.cells.get(13);
        if (lk == null) {
            try {
                lk = Linkage.store(13, MethodHandles.lookup().findStatic(BotCheck.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                lk = Linkage.store(13, null, Linkage.toLinkageError(e));
            } catch (LinkageError e) {
                lk = Linkage.store(13, null, e);
            }
        }
        return (MethodHandle)lk.resolve();
    }

    /**
     * (Lookup, String, MethodType) returning Object, which matches the signature of bootstrap.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * (int, long) returning String, which matches each decryptString helper and a.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * The found method is adapted to the requested type with asType and wrapped in a
     * MutableCallSite. On failure, Linkage.link turns the RuntimeException into a
     * BootstrapMethodError. That is a LinkageError, so the calling helper caches it in its cell.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle body = caller.findStatic(BotCheck.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ByteStringDecoder.decodeValue("", (byte)15, 68), BotCheck.class.getClassLoader()));
            return new MutableCallSite(body.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decodeMessage("", (byte)15, 70) + name + ErrorMessageDecoder.decode("", (byte)15, 65) + type.toString(), e);
        }
    }

}
