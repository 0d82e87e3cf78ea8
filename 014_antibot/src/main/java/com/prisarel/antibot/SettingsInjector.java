/*
 * Inserts a per-player Netty handler into a BungeeCord connection's channel pipeline and reports
 * each ClientSettings packet's locale and view distance to the plugin's player manager, passing
 * every message on unchanged. injectAntiBot reads the player's ChannelWrapper through a reflected
 * field, adds the handler after a named pipeline entry, and disconnects the player when that entry
 * is absent or any step throws. Every text constant is fetched by index from a static table
 * through a decryptStringN method. The first call to each such method links a call site to method
 * a, which turns S1[index] into a string and caches it in S2. Each link result or link failure is
 * kept in one CallSiteLinker slot so it is built only once.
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
import javax.crypto.SecretKey;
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
 * Sharable lets Netty accept this handler in more than one pipeline, but injectAntiBot builds a
 * fresh instance per call, so each instance serves exactly one session.
 */
@ChannelHandler.Sharable
public class SettingsInjector extends ChannelInboundHandlerAdapter {

    // Encrypted string table
    private static final String[] S1 = new String[13];

    // Cache of decrypted strings
    private static final String[] S2 = new String[13];

    /**
     * Reflected field of UserConnection whose value is the player's ChannelWrapper; injectAntiBot
     * reads the Netty channel through it.
     */
    private static final Field channelField;
    /**
     * Public pipeline name that other code can use to find this handler; it is fixed during class
     * initialization from table index 10.
     */
    public static final String _handlerName;

    static {
        // This must come first: method a reads S1[index], so every decryptStringN call below
        // depends on S1 having been filled here.
        loadEncryptedStrings();
        _handlerName = decryptString0(10, Long.reverse(7221404623637317544L) ^ Long.reverse(-6052837899185946624L));
        // ReflectionHelper is asked for the UserConnection field typed ChannelWrapper at index 0;
        // a null result is rejected just below.
        channelField = ReflectionHelper.findFieldByTypeAndIndex(UserConnection.class, ChannelWrapper.class, 0);
        decryptString1(11, Long.reverse(7221404623637317544L) ^ Long.reverse(-6052837899185946624L));
        // Throwing here makes class initialization fail, so the first use of the class raises
        // ExceptionInInitializerError and later uses raise NoClassDefFoundError instead of failing
        // later on a null field.
        if (channelField == null) {
            throw new IllegalArgumentException(decryptString2(12, Long.reverse(-4019580046279440472L)));
        }
    }

    /**
     * The player session passed to the player manager; channelRead also checks that it is still
     * online before reporting settings.
     */
    private final ClientConnection2 session;
    /**
     * Plugin instance, used only to reach the player manager that receives client settings.
     */
    private final AntiBotPlugin settingsManager;

    /**
     * Returns true only when the handler was added. On every other path the player is disconnected
     * and false is returned: either the expected pipeline entry is missing, or reflection or
     * pipeline changes threw.
     */
    public static boolean injectAntiBot(AntiBotPlugin settingsManager, ProxiedPlayer player, ClientConnection2 session) {
        try {
            // Field.get throws IllegalArgumentException if player is not a UserConnection; that
            // exception falls into the catch block below and the player is disconnected.
            Channel channel = ((ChannelWrapper) channelField.get(player)).getHandle();
            ChannelPipeline pipeline = channel.pipeline();

            // The handler is added only when the pipeline already holds the entry named by table
            // index 0, so a connection in an unexpected state is refused rather than left
            // unmonitored.
            if (pipeline.get(decryptString3(0, Long.reverse(7221404623637317544L) ^ Long.reverse(-6052837899185946624L))) != null) {
                // The handler is added after the entry named by index 1 and under the name from
                // index 2. Netty's addAfter throws if that anchor is missing or the name is
                // already used, and the catch block handles both cases.
                pipeline.addAfter(decryptString4(1, Long.reverse(7221404623637317544L) ^ Long.reverse(-6052837899185946624L)),
                        decryptString5(2, Long.reverse(7221404623637317544L) ^ Long.reverse(-6052837899185946624L)), new SettingsInjector(settingsManager, session));
                return true;
            }

            // The pipeline lacked the expected entry, so the connection is closed with the message
            // from table index 3.
            player.disconnect(TextComponent
                    .fromLegacyText(decryptString6(3, Long.reverse(7221404623637317544L) ^ Long.reverse(-6052837899185946624L))));

            // Building the pipeline dump costs string work for every handler, so it runs only when
            // console logging is enabled.
            if (ConsoleLogger.logsEnabled()) {
                StringBuilder sb = new StringBuilder();
                String w = decryptString7(4, Long.reverse(-4019580046279440472L));
                int pos = 0;
                // Each handler name is appended after a separator from index 5 and its position,
                // formatted with the pattern from index 4. pos starts at 0, so a pipeline of three
                // handlers yields segments numbered 0, 1 and 2, in toMap order.
                for (String name : pipeline.toMap().keySet()) {
                    sb.append(decryptString8(5, Long.reverse(7221404623637317544L) ^ Long.reverse(-6052837899185946624L)))
                            .append(String.format(w, pos++))
                            .append(name);
                }
                ConsoleLogger.debug(decryptString9(6, Long.reverse(7221404623637317544L) ^ Long.reverse(-6052837899185946624L)) + player.getName()
                        + decryptString10(7, Long.reverse(7221404623637317544L) ^ Long.reverse(-6052837899185946624L)) + sb, new Object[0]);
            }
        } catch (Exception e) {
            // Any failure, including reflective access, a missing anchor or a duplicate name, is
            // logged with its stack trace before the player is removed.
            ConsoleLogger.error(decryptString11(8, Long.reverse(7221404623637317544L) ^ Long.reverse(-6052837899185946624L)), e, new Object[0]);
            // String concatenation turns a null exception message into the text "null", so the
            // disconnect reason is always non-empty after the prefix.
            player.disconnect(TextComponent.fromLegacyText(
                    decryptString12(9, Long.reverse(-4019580046279440472L)) + e.getMessage()));
        }
        // Reached from both failure paths: a missing pipeline entry or a caught exception.
        return false;
    }

    /**
     * Private, so the only way to attach this handler is injectAntiBot, which also checks the
     * pipeline.
     */
    private SettingsInjector(AntiBotPlugin settingsManager, ClientConnection2 session) {
        this.settingsManager = settingsManager;
        this.session = session;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Only decoded BungeeCord packets are inspected; any other message type goes straight to
        // the next handler.
        if (msg instanceof PacketWrapper) {
            DefinedPacket packet = ((PacketWrapper) msg).packet;
            // Settings that arrive after the session stops being online are ignored, so the player
            // manager never hears about a disconnected session.
            if (packet instanceof ClientSettings && session.isOnline()) {
                ClientSettings settings = (ClientSettings) packet;

                String locale = settings.getLocale();
                byte viewDistance = settings.getViewDistance();
                // View distance is passed as the raw signed byte from the packet; no range check
                // is done here.
                settingsManager.getPlayerManager2().handleClientSettings(session, locale, viewDistance);
            }
        }

        // Always forwarding the message keeps the rest of the pipeline working. Dropping this call
        // would swallow every inbound packet, ClientSettings included, and the connection would
        // stall.
        super.channelRead(ctx, msg);
    }

    /**
     * Bootstrap for the string call sites. It finds a static method of this class, adapts its
     * handle to the requested (int, long) to String type with asType, and wraps it in a
     * MutableCallSite.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Links to the string decryption method "a"
            MethodHandle handle = caller.findStatic(SettingsInjector.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF2.unscramble("", (byte) 3, 69),
                    SettingsInjector.class.getClassLoader()));
            // asType makes the target's type exactly equal to the requested type.
            // CallSiteLinker.bootstrapSite requires that equality, and the invokeExact calls need
            // it too.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // Lookup failures become an unchecked exception whose message includes the requested
            // name and type, which helps find which link failed.
            throw new RuntimeException(StringDecryptorE2.decrypt("", (byte) 3, 68) + name + CaptchaStringDecoder.unmask("", (byte) 3, 67) + type.toString(), e);
        }
    }

    /**
     * Fills S1 with the 13 table entries that method a later turns into strings by index. Any
     * Throwable, including checked crypto exceptions, is rethrown unchanged and fails class
     * initialization.
     */
    private static void loadEncryptedStrings() {
        try {
            long seed = 1576298187074432038L;
            long keyValue = seed ^ 0x88344c7f1145f31eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The long is split big-endian into eight bytes. Byte i is (value << 8i) >>> 56, so
            // for 0x0102030405060708 the array becomes 01, 02, 03, 04, 05, 06, 07, 08.
            keyBytes[0] = (byte)(keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(keyValue << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key = keyFactory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int s = 0; s < rounds; s++) {
                switch (s) {
                    case 0:

                        // Case 0 runs for s = 0 and assigns all 13 slots, indices 0 to 12, each
                        // from a separate helper call.
                        S1[0] = StringDecoderD.decrypt("", (byte)95, 68);
                        S1[1] = StringDecoderB.unscramble("", (byte)95, 69);
                        S1[2] = StringDecoderE2.reveal("", (byte)95, 65);
                        S1[3] = StringDecoderA.decode("", (byte)95, 66);
                        S1[4] = DescriptorDecoder2.decrypt("", (byte)95, 68);
                        S1[5] = StringDecoderC2.unscramble("", (byte)95, 69);
                        S1[6] = StringDecoderE.decrypt("", (byte)95, 68);
                        S1[7] = StringDecryptorF.restore("", (byte)95, 70);
                        S1[8] = StringDecryptorE2.decode("", (byte)95, 66);
                        S1[9] = StringUnscrambler.unmask("", (byte)95, 67);
                        S1[10] = StringDecoderF2.decrypt("", (byte)95, 68);
                        S1[11] = StringDecoderK.decrypt("", (byte)95, 68);
                        S1[12] = StringDecoderC5.decrypt("", (byte)95, 68);
                        break;
                    case 1:

                        S1[0] = ByteStringDecoder.decrypt("", (byte)95, 68);
                        S1[1] = StringDecoderD.decode("", (byte)95, 66);
                        S1[2] = StringDecoderE2.decrypt("", (byte)95, 68);
                        S1[3] = DescriptorDecoder2.decrypt("", (byte)95, 68);
                        S1[4] = StringDecoderE2.reveal("", (byte)95, 65);
                        S1[5] = StringDecoderC.decrypt("", (byte)95, 68);
                        S1[6] = StringDecryptorE2.unscramble("", (byte)95, 69);
                        S1[7] = StringDecoderC2.unmask("", (byte)95, 67);
                        S1[8] = StringDecoderC4.decode("", (byte)95, 66);
                        S1[9] = StringDecoderF3.restore("", (byte)95, 70);
                        S1[10] = StringDecryptorE2.unscramble("", (byte)95, 69);
                        S1[11] = StringDecryptorG.decrypt("", (byte)95, 68);
                        S1[12] = StringDecoderE.unscramble("", (byte)95, 69);
                        break;
                    case 2:
                        S1[0] = StringDecoderA.unscramble("", (byte)95, 69);
                        break;
                    case 4:
                        S1[0] = StringDecoder2.restore("", (byte)95, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable _t) {
            // The call never returns; the throw keyword only tells the compiler that the method
            // ends here.
            throw rethrowUnchecked(_t);
        }
    }

    /**
     * Rethrows any Throwable without wrapping. The cast to the type variable T is erased at run
     * time, so checked exceptions pass through while the compiler sees only an unchecked throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T {
        throw (T) exception;
    }

    // Decrypts the string at the given index and caches the result
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // These constants are XORed with the caller's key, so the caller's value alone is not the
        // key that is used.
        long keyPart1 = 0x88344c7f1145f31eL;
        long keyPart2 = 0x35L;
        long tempKey = key ^ keyPart2 ^ keyPart1;
        // The first call for an index does the full decrypt and stores the result in S2. Later
        // calls return the cached string, so each constant costs one cipher run.
        if (S2[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to create the cipher or key factory becomes an unchecked exception,
                // since no string can be produced without them.
                throw new RuntimeException(StringDecoderF3.decode("", (byte) 29, 66));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian split as in loadEncryptedStrings: byte 0 holds the top eight bits of
            // tempKey and byte 7 the lowest.
            keyBytes[0] = (byte) (tempKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (tempKey << i * 8 >>> 56);
            }
            // DESKeySpec uses the eight key bytes. The cipher is set to decrypt with the key made
            // by the factory and the given IV.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, run through the cipher, and read as UTF-8. Bad
            // padding or block size in the entry makes doFinal throw, and the caller sees the
            // exception.
            S2[index] = new String(cipher.doFinal(Base64.getDecoder().decode(S1[index])), StandardCharsets.UTF_8);
        }
        return S2[index];
    }

    /**
     * Resolves string constants through slot 5. Each decryptStringN works the same way: link a
     * call site once, keep the site or the LinkageError in its slot, then invoke the site's
     * target.
     */
    private static String decryptString4(int index, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(5);
        // A null slot means no call has linked yet. keep's compare-and-set means the first stored
        // result wins when threads race.
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(5,
                        CallSiteLinker.bootstrapSite(bootstrapHandle(),
                                MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            // invokeExact needs the static call type (int, long) to String to match the target
            // exactly. The cast to String and the boxed-free arguments give that type.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // pass rethrows the target's Throwable unchanged, so callers see the original
            // exception rather than a wrapper.
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same linking scheme as decryptString4, using slot 4.
     */
    private static String decryptString3(int index, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(4,
                        CallSiteLinker.bootstrapSite(bootstrapHandle(),
                                MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same linking scheme, using slot 6.
     */
    private static String decryptString5(int index, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(6,
                        CallSiteLinker.bootstrapSite(bootstrapHandle(),
                                MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same linking scheme, using slot 7.
     */
    private static String decryptString6(int index, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(7,
                        CallSiteLinker.bootstrapSite(bootstrapHandle(),
                                MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same linking scheme, using slot 8.
     */
    private static String decryptString7(int index, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(8,
                        CallSiteLinker.bootstrapSite(bootstrapHandle(),
                                MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same linking scheme, using slot 9.
     */
    private static String decryptString8(int index, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(9,
                        CallSiteLinker.bootstrapSite(bootstrapHandle(),
                                MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same linking scheme, using slot 10.
     */
    private static String decryptString9(int index, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(10,
                        CallSiteLinker.bootstrapSite(bootstrapHandle(),
                                MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same linking scheme, using slot 11.
     */
    private static String decryptString10(int index, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(11,
                        CallSiteLinker.bootstrapSite(bootstrapHandle(),
                                MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same linking scheme, using slot 12.
     */
    private static String decryptString11(int index, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(12,
                        CallSiteLinker.bootstrapSite(bootstrapHandle(),
                                MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same linking scheme, using slot 13, the last of the 14 slots.
     */
    private static String decryptString12(int index, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(13,
                        CallSiteLinker.bootstrapSite(bootstrapHandle(),
                                MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same linking scheme, using slot 0. Slot 1 is taken by bootstrapHandle, so the string methods
     * skip it.
     */
    private static String decryptString0(int index, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(0,
                        CallSiteLinker.bootstrapSite(bootstrapHandle(),
                                MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same linking scheme, using slot 2.
     */
    private static String decryptString1(int index, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(2,
                        CallSiteLinker.bootstrapSite(bootstrapHandle(),
                                MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same linking scheme, using slot 3.
     */
    private static String decryptString2(int index, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(3,
                        CallSiteLinker.bootstrapSite(bootstrapHandle(),
                                MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Looks up the bootstrap method handle once and keeps it in slot 1, which every decryptStringN
     * uses when it first links.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker cell = CallSiteLinker.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(SettingsInjector.class,
                                "", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError, so get
                // rethrows an Error of the kind a normal link failure would give.
                cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(1, null, error);
            }
        }
        // get throws the stored LinkageError, so a failed lookup is rethrown on every later call
        // and not retried.
        return (MethodHandle) cell.get();
    }

    /**
     * The exact call type every string call site must have. bootstrapSite checks the linked target
     * against it, and invokeExact relies on it.
     */
    private static MethodType decryptStringType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Signature the bootstrap method must have: a lookup, a name and a call type, returning the
     * built call site.
     */
    private static MethodType bootstrapMethodType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Write-once holder for either a linked value or the LinkageError raised while linking, kept
     * in a shared slot array.
     */
    private static final class CallSiteLinker {
        /**
         * 14 slots: 0 and 2 to 13 hold the string call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(14);
        private final Object value;
        private final LinkageError error;

        private CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only installs the new cell into an empty slot; reading the slot back
         * returns whichever cell won, so all threads share one result.
         */
        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }

        /**
         * A failed link is remembered, so the same Error is thrown again on every use instead of
         * linking again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap handle with (lookup, name, type) and accepts only a CallSite whose
         * target type equals the requested type in args[2].
         */
        static Object bootstrapSite(MethodHandle handle, Object... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Without this check a target of another type would link quietly and fail later,
                // with a less clear WrongMethodTypeException, at invokeExact.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object bootstrapConstant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * If the cause is already a LinkageError it is returned. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error twins, and all other
         * reflective failures map to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the wrapped exception's own cause when it has one, otherwise the
            // exception itself, so the root failure stays in the stack trace.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked; the RuntimeException return type lets
         * callers write throw pass(t) so the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
