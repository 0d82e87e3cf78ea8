/*
 * Adapts the anti-bot plugin core to a BungeeCord proxy. The constructor gives the base class a
 * decoded string and a PayloadLoader built from decoded strings, then sets an AntiBotContext that
 * the later hooks cast back and use. The proxy hooks read the first listener's port and reach a
 * player's Netty channel through a reflected ChannelWrapper field on UserConnection. They also
 * install a BungeeAntiBot channel injector, and register the AntiBotListener before starting the
 * context's connection monitor. Literal texts come by slot index through the decodeSite methods:
 * each links a call site once through the bootstrap method, caches it in CallSiteLinkage, and the
 * call site's target decrypts entries of encodedStrings on first use. The static initializer fills
 * encodedStrings before any of this can run.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BungeeLoader;
import com.prisarel.antibot.AntiBotContext;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.PayloadLoader;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.MessageWriter;
import com.prisarel.antibot.Callback2;
import com.prisarel.antibot.ReflectionUtils;
import com.prisarel.antibot.StringDecoderP;
import com.prisarel.antibot.ChannelInjector;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderL;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.StringCipherF;
import com.prisarel.antibot.KeyStringDecoder;
import com.prisarel.antibot.KeyStrings;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.AntiBotListener;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.PlayerConnection;
import com.prisarel.antibot.StringDecoder16;
import com.prisarel.antibot.PluginDataFile;
import com.prisarel.antibot.StringDecoder4;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.StringDecoderNine;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringTableG;
import com.prisarel.antibot.BungeeAntiBot;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.ChatComponentEncoder;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.StringDecoderG;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.netty.ChannelWrapper;

/**
 * Implements the core's platform hooks for BungeeCord; instance methods rely on the context set in
 * the constructor, while the static arrays and the reflected field are shared by every instance.
 */
public class AntibotBungee extends AntiBotPlugin implements ConnectionHandler {
    /**
     * Reflected handle to the first ChannelWrapper-typed field of UserConnection (index 0 passed
     * to findFieldAt); openChannel reads it and isConnected treats null as a failed lookup.
     */
    private static final Field channelField;
    /**
     * Cache of decrypted text, filled slot by slot by a; a null slot means that slot has not been
     * decrypted yet.
     */
    private static final String[] decodedStrings = new String[11];
    /**
     * Base64 ciphertexts, indexed the same way as decodedStrings and filled once by
     * initEncodedStrings during class initialization.
     */
    private static final String[] encodedStrings;

    static {
        // The array must exist before initEncodedStrings writes into it, and both must run before
        // any decodeSite call reads a slot, which is why they come first in the static block.
        encodedStrings = new String[11];
        initEncodedStrings();
        // Resolved once at class load, so openChannel does not repeat the reflective search for
        // each player.
        channelField = ReflectionUtils.findFieldAt(UserConnection.class, ChannelWrapper.class, 0);
    }

    /**
     * The first int argument of each decodeSite call is the slot index passed through to a;
     * Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0 giving 1, 536870912 (bit 29)
     * reverses to 4, and -1610612736 (bits 31 and 29) reverses to 5, so the constructor reads
     * slots 0 through 7 in order.
     */
    public AntibotBungee(BungeeLoader loader) {
        super(loader, decodeSite2(0, Long.reverse(-8287549088804186084L) ^ Long.reverse(-7061644215716937728L)), new PayloadLoader(decodeSite3(Integer.reverse(Integer.MIN_VALUE), Long.reverse(-8287549088804186084L) ^ Long.reverse(-7061644215716937728L)), decodeSite4(2, Long.reverse(1368168512278157340L)), decodeSite5(3, Long.reverse(1368168512278157340L)), decodeSite6(Integer.reverse(536870912), Long.reverse(-8287549088804186084L) ^ Long.reverse(-7061644215716937728L)), decodeSite7(Integer.reverse(-1610612736), Long.reverse(-8287549088804186084L) ^ Long.reverse(-7061644215716937728L)), decodeSite8(6, Long.reverse(1368168512278157340L)), decodeSite9(7, Long.reverse(1368168512278157340L))));
        // Created only after super returns because AntiBotContext receives this; getSession and
        // disconnect cast getContext() back to AntiBotContext and depend on this having happened.
        setContext(new AntiBotContext(this));
    }

    /**
     * Returns the proxy's listening port by consulting only the first listener in the config; a
     * null or empty listener collection, or an address that is not an InetSocketAddress, falls
     * through to the default.
     */
    @Override
    public int getVersion2() {
        Collection<ListenerInfo> listeners = getPlugin().getConfig().getListeners();
        if (listeners != null && !listeners.isEmpty()) {
            SocketAddress socketAddress = listeners.iterator().next().getSocketAddress();
            if (socketAddress instanceof InetSocketAddress) {
                return ((InetSocketAddress) socketAddress).getPort();
            }
        }
        // Fall back to the default Minecraft port
        return 25565;
    }

    @Override
    public boolean isEnabled2() {
        // Delegates the enable decision to BungeeAntiBot, passing the base class's protocol
        // handler.
        return BungeeAntiBot.shouldEnable(protocolHandler());
    }

    @Override
    public MessageWriter getProfile() {
        // Builds a fresh ChatComponentEncoder on every call; nothing is cached here.
        return new ChatComponentEncoder();
    }

    @Override
    public Channel openChannel(PlayerConnection connection) {
        // connection.resolve() must yield a ProxiedPlayer, and the reflected field is declared on
        // UserConnection, so the object must be that implementation for Field.get to succeed.
        ProxiedPlayer playerObject = (ProxiedPlayer) connection.resolve();
        ChannelWrapper channelWrapper;
        try {
            // An IllegalAccessException is a ReflectiveOperationException and is wrapped in a
            // RuntimeException whose message is decoded slot 10, with the original kept as the
            // cause.
            channelWrapper = (ChannelWrapper) channelField.get(playerObject);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(decodeSite10(10, Long.reverse(1368168512278157340L)), ex);
        }
        // Unwraps the Netty Channel held by the proxy's ChannelWrapper.
        return channelWrapper.getHandle();
    }

    @Override
    @Nullable
    public ChannelInjector getSession() {
        // Each call creates a new BungeeAntiBot bound to the shared context and calls install
        // before returning it, so callers receive an injector that is already installed.
        BungeeAntiBot bungeeAntiBot = new BungeeAntiBot((AntiBotContext) getContext());
        bungeeAntiBot.install();
        return bungeeAntiBot;
    }

    @Override
    public boolean isConnected() {
        try {
            // A null field means the class-load lookup found no ChannelWrapper field, so
            // openChannel could not work; the warning places the plugin name between decoded slots
            // 8 and 9.
            if (channelField == null) {
                Logger2.warn(decodeSite0(8, Long.reverse(1368168512278157340L)) + getPlugin().getName() + decodeSite1(9, Long.reverse(1368168512278157340L)), new Object[0]);
                // Waits five seconds before reporting false; an InterruptedException from the
                // sleep is caught below and rethrown as is.
                Thread.sleep(5000L);
                return false;
            }
            return true;
        } catch (Throwable t) {
            // rethrow never returns, because it throws t itself through an unchecked cast; the
            // throw keyword here only satisfies the compiler's return-path check.
            throw rethrow(t);
        }
    }

    @Override
    public void disconnect() {
        // Both the listener and the monitor use the same context instance created in the
        // constructor.
        AntiBotContext context = (AntiBotContext) getContext();
        // Registers the AntiBotListener with an empty callback array before starting the
        // connection monitor.
        registerListener(new AntiBotListener(context), new Callback2[0]);
        context.getConnectionMonitor().start();
    }

    @Override
    protected PluginDataFile[] newArray() {
        // Supplies an empty PluginDataFile array to the base class.
        return new PluginDataFile[0];
    }

    // Decrypts and caches the string at the given index; the bootstrap method looks this method up by its name.
    private static String a(int index, long fieldValue) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory factory;
        byte[] keyData;
        // The key is the caller's long XORed with 0x79 and with a fixed constant, so each call
        // site's argument selects its own key; it is computed even when the slot is already
        // cached.
        long combinedKey = fieldValue ^ 0x79 ^ 0x5018389a59126d92L;
        // Decryption happens only on the first use of a slot; if two threads race, both decrypt
        // the same input with the same key and store equal strings.
        if (decodedStrings[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failure to obtain the cipher or key factory surfaces as a RuntimeException whose
                // message comes from KeyStringDecoder.
                throw new RuntimeException(KeyStringDecoder.decodeD("", (byte) 1, 68));
            }
            // Spreads the long into eight bytes, most significant first: byte i is bits 63-8i down
            // to 56-8i. For example, 0x0102030405060708L gives the bytes 01, 02, up to 08.
            keyData = new byte[8];
            keyData[0] = (byte) (combinedKey >>> 56);
            for (int i = 1; i < keyData.length; i++) {
                keyData[i] = (byte) (combinedKey << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key comes from a DESKeySpec over the eight bytes,
            // and the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded before decryption and the result is read as UTF-8;
            // decryption exceptions are declared by this method and reach the decodeSite caller
            // through the call site.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Links a MutableCallSite whose target is a static method of this class, adapted with asType
     * to the requested type; any lookup failure becomes a RuntimeException naming the requested
     * function and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String functionName, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(AntibotBungee.class, new String(new byte[] {
                        97
                    }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder4.decodeC("", (byte) 76, 67), AntibotBungee.class.getClassLoader())).asType(methodType));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderF.decodeF("", (byte) 76, 70) + functionName + ErrorMessages.decodeB("", (byte) 76, 66) + methodType.toString(), ex);
        }
    }

    /**
     * Throws any Throwable without declaring it: the cast to T is unchecked and erased, so the
     * original exception object propagates unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exceptionToThrow) throws T {
        throw (T) exceptionToThrow;
    }

    /**
     * Links cell 0 on the first call, then invokes its target with the slot index and key;
     * decodeSite1 through decodeSite10 repeat this pattern using cells 2 through 11.
     */
    private static String decodeSite0(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // keep stores the first result with compareAndSet, so if concurrent first calls
                // both link, all of them use whichever result was stored first.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A LinkageError is remembered in the cell and rethrown by get() on every later
                // call, so a failed link is not retried.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String signature, which site() has already
            // checked against stringSiteType.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            // pass rethrows whatever the target threw, including checked exceptions from a,
            // without wrapping.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Returns the bootstrap method handle, looked up once and kept in cell 1, which all the string
     * sites share.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(AntibotBungee.class, "", bootstrapType()),
                    null
                );
            } catch (ReflectiveOperationException ex) {
                // failure converts the reflective exception to the matching LinkageError before it
                // is stored.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Throws the stored LinkageError here if the lookup failed.
        return (MethodHandle)linked.get();
    }

    /**
     * The usual bootstrap shape (lookup, name, requested type), returning the call site as Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        });
    }

    /**
     * The (int,long)String type that is both requested from the bootstrap and checked by site().
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{
            int.class,
            long.class
        });
    }

    /**
     * Uses cell 2 and supplies slot 9, the text placed after the plugin name in the isConnected
     * warning.
     */
    private static String decodeSite1(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 3; called only by the constructor, for slot 0.
     */
    private static String decodeSite2(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 4; in the constructor it supplies slot 1, the first PayloadLoader argument.
     */
    private static String decodeSite3(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 5; supplies slot 2 to the PayloadLoader.
     */
    private static String decodeSite4(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 6; supplies slot 3 to the PayloadLoader.
     */
    private static String decodeSite5(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 7; supplies slot 4 to the PayloadLoader.
     */
    private static String decodeSite6(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 8; supplies slot 5 to the PayloadLoader.
     */
    private static String decodeSite7(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 9; supplies slot 6 to the PayloadLoader.
     */
    private static String decodeSite8(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 10; supplies slot 7, the last PayloadLoader argument.
     */
    private static String decodeSite9(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 11, the last of the twelve; supplies slot 10 for the openChannel error message.
     */
    private static String decodeSite10(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Runs from the static initializer; each helper call receives an empty string, a byte and an
     * int, and its result becomes one Base64 slot.
     */
    private static void initEncodedStrings() {
        try {
            long combinedKey = 4042944846001684273L ^ 0x5018389a59126d92L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (combinedKey >>> 56);
            for (int i = 1; i < keyData.length; i++) {
                keyData[i] = (byte) (combinedKey << (i * 8) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // Only the first table is loaded; the loop runs once
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    // Case 0 assigns all eleven slots, 0 through 10, which covers every index the
                    // decodeSite callers pass to a.
                    case 0:
                        encodedStrings[0] = StringDecoderH.decodeE("", (byte) 39, 69);
                        encodedStrings[1] = StringCipherF.decodeE("", (byte) 39, 69);
                        encodedStrings[2] = StringDecoderNine.decodeE("", (byte) 39, 69);
                        encodedStrings[3] = StringDecoderH.decodeF("", (byte) 39, 70);
                        encodedStrings[4] = StringDecoderL.decodeE("", (byte) 39, 69);
                        encodedStrings[5] = StringDecoderG.decodeB("", (byte) 39, 66);
                        encodedStrings[6] = StringDecoderP.decodeE("", (byte) 39, 69);
                        encodedStrings[7] = ErrorStrings.decodeF("", (byte) 39, 70);
                        encodedStrings[8] = KeyStrings.decodeA("", (byte) 39, 65);
                        encodedStrings[9] = StringTableG.decodeD("", (byte) 39, 68);
                        encodedStrings[10] = StringDecoderF.decodeF("", (byte) 39, 70);
                        break;
                    case 1:
                        encodedStrings[0] = DescriptorStrings.decodeF("", (byte) 39, 70);
                        encodedStrings[1] = StringDecoderH.decodeE("", (byte) 39, 69);
                        encodedStrings[2] = StringTableG.decodeC("", (byte) 39, 67);
                        encodedStrings[3] = ErrorMessages.decodeF("", (byte) 39, 70);
                        encodedStrings[4] = StringDecoder1.decodeC("", (byte) 39, 67);
                        encodedStrings[5] = KeyStrings.decodeE("", (byte) 39, 69);
                        encodedStrings[6] = StringDecoder16.decodeF("", (byte) 39, 70);
                        encodedStrings[7] = StringDecoderA2.decodeB("", (byte) 39, 66);
                        encodedStrings[8] = StringDecoder1.decodeE("", (byte) 39, 69);
                        encodedStrings[9] = DescriptorStrings.decodeE("", (byte) 39, 69);
                        encodedStrings[10] = StringDecoderC2.decodeC("", (byte) 39, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderB.decodeD("", (byte) 39, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderA.decodeC("", (byte) 39, 67);
                        break;
                }
            }
        } catch (Throwable t) {
            // The JVM wraps any non-Error throwable thrown from a static initializer in
            // ExceptionInInitializerError, so the class then fails to initialize.
            throw rethrow(t);
        }
    }

    /**
     * Write-once record holding either a linked value or the LinkageError from linking it.
     */
    private static final class CallSiteLinkage {
        /**
         * Twelve slots: index 1 holds the bootstrap handle, and 0 and 2 through 11 hold the call
         * sites of decodeSite0 through decodeSite10.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(12);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into a null cell, and the re-read returns whichever record
         * won, so the first stored outcome, success or error, is permanent.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage)cells.get(index);
        }

        /**
         * Rethrows the stored error each time, so every caller of a failed cell sees the same
         * LinkageError instance.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type), then requires a CallSite whose target type
         * equals args[2]; Errors pass through unchanged, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error linkage) {
                throw linkage;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error linkage) {
                throw linkage;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise the last matching instanceof check decides: NoSuchMethodException becomes
         * NoSuchMethodError, IllegalAccessException becomes IllegalAccessError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                converted = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is set to the exception's own cause when present, otherwise to the
            // exception itself, so the original trace stays reachable.
            converted.initCause(exception.getCause() == null ? exception : exception.getCause());
            return converted;
        }

        /**
         * The same unchecked rethrow as the outer rethrow, used by the decodeSite methods.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
