/*
 * Attaches anti-bot handlers to the Netty pipeline of each incoming BungeeCord channel.
 * createPlayerHandler checks the running proxy's name and whether certain classes are present. It
 * reads the proxy's kick-message writer from PipelineUtils by reflection, then returns one of
 * several ChannelInitListener implementations built from the same context, manager, guard and
 * cache. setupChannel puts ping, encoder, proxy-protocol and auth handlers at the front of a
 * pipeline and swaps a named initializer for a BotFilterHandler2. During an attack it may also add
 * an HAProxy decoder. injectPipeline rebuilds the standard handshake pipeline around a given
 * handler.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.haproxy.HAProxyMessageDecoder;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.netty.HandlerBoss;
import net.md_5.bungee.netty.PipelineUtils;
import net.md_5.bungee.protocol.KickStringWriter;
import net.md_5.bungee.protocol.LegacyDecoder;
import net.md_5.bungee.protocol.MinecraftDecoder;
import net.md_5.bungee.protocol.MinecraftEncoder;
import net.md_5.bungee.protocol.Protocol;

public interface AntiBotPipelineInjector {

    /**
     * Interface fields are implicitly static and final, so these five stay null. The text fields
     * that initTexts writes belong to ChannelInitListener.
     */
    String textR = null;
    String textU = null;
    String textT = null;
    String textV = null;
    String textS = null;

    /**
     * Computed when the interface is initialized, which is what runs initTexts. The value is
     * always true.
     */
    boolean initialized = initTexts();

    /**
     * Each call passes an encoded string, a byte key and a letter to a decoder and stores the
     * result in a static field of ChannelInitListener. Nothing here reads those fields back.
     */
    static boolean initTexts() {
        ChannelInitListener.textU = StringDecoderF2.decode("\u0101\u00fb\u00fe\u00f9\u00fc\u0113\u00c8\u0100\u0102\u0101\u010e\u0104\u0106\u0114", (byte) 11, 'A');
        ChannelInitListener.textR = StringDecoderDelta.restore("\u0537\u0529\u052c\u0535\u0530\u0540\u04fa\u0533\u053d\u0533\u0540\u0536\u0538\u0546", (byte) 11, 'F');
        ChannelInitListener.textS = StringDecoderC.decode("\u00fb\u0108\u00f8\u0105\u00fe\u00c7\u00ff\u0101\u0100\u010d\u0103\u0105\u0113", (byte) 11, 'A');
        ChannelInitListener.textT = StringDecoderB3.reveal("\u052d\u053a\u052a\u0537\u0530\u04f9\u053d\u0540\u0534\u0540\u0536\u0540\u0537\u0539\u0547", (byte) 11, 'E');
        ChannelInitListener.textQ = StringDecoderD2.reveal("\u0537\u0529\u052c\u0535\u0530\u0540\u04fa\u0532\u0534\u0533\u0540\u0536\u0538\u0546", (byte) 11, 'E');
        ChannelInitListener.textV = StringDecoderE3.decode("\u0101\u00fb\u00fe\u00f9\u00fc\u0113\u00c8\u0107\u0106\u0101\u010a", (byte) 11, 'A');
        return true;
    }

    /**
     * The caller supplies the handler to slot in before one of the base handlers. An
     * InitialHandler for the given listener is then set on HandlerBoss, so each channel gets its
     * own connection state.
     */
    default void injectPipeline(Channel channel, ListenerInfo listener, ChannelHandler handler) {
        try {
            // The base initializer must run first because every addBefore/addAfter below finds its
            // anchor by name. If that handler is missing, Netty throws NoSuchElementException. If
            // base setup fails, the channel is closed and nothing else is added.
            PipelineUtils.BASE.initChannel(channel);
        } catch (Exception e) {
            e.printStackTrace();
            channel.close();
            return;
        }
        ChannelPipeline pipeline = channel.pipeline();
        // The proxy's protocol version is passed to both the decoder and the encoder, so both
        // start in the HANDSHAKE state at that version.
        int protocol = ProxyServer.getInstance().getProtocolVersion();
        pipeline.addBefore(StringDecoderB3.unmask("\u04a5\u04b2\u04a2\u04af\u04a8\u0471\u04a9\u04ab\u04aa\u04b7\u04ad\u04af\u04bd", (byte) 46, 'D'), StringDecoderH.unscramble("\u04ab\u04a5\u04a8\u04a3\u04a6\u04bd\u0472\u04aa\u04ac\u04ab\u04b8\u04ae\u04b0\u04be", (byte) 46, 'C'), new LegacyDecoder());
        pipeline.addAfter(StringDecoderN.restore("\u0550\u055d\u054d\u055a\u0553\u051c\u0554\u0556\u0555\u0562\u0558\u055a\u0568", (byte) 46, 'F'), StringDecoderDelta.decode("\u014b\u013d\u0140\u0149\u0144\u0154\u010e\u0146\u0148\u0147\u0154\u014a\u014c\u015a", (byte) 46, 'A'), new MinecraftDecoder(Protocol.HANDSHAKE, true, protocol));
        pipeline.addAfter(StringDecoderJ.unmask("\u04a5\u04b2\u04a2\u04af\u04a8\u0471\u04b5\u04b8\u04ac\u04b8\u04ae\u04b8\u04af\u04b1\u04bf", (byte) 46, 'D'), StringDecoderB.reveal("\u055a\u054c\u054f\u0558\u0553\u0563\u051d\u0556\u0560\u0556\u0563\u0559\u055b\u0569", (byte) 46, 'E'), new MinecraftEncoder(Protocol.HANDSHAKE, true, protocol));
        pipeline.addBefore(StringDecoderD2.unscramble("\u04a5\u04b2\u04a2\u04af\u04a8\u0471\u04b5\u04b8\u04ac\u04b8\u04ae\u04b8\u04af\u04b1\u04bf", (byte) 46, 'C'), StringDecoderE3.reveal("\u0556\u0550\u0553\u054e\u0551\u0568\u051d\u055c\u055b\u0556\u055f", (byte) 46, 'E'), handler);
        ((HandlerBoss) pipeline.get(HandlerBoss.class)).setHandler(new InitialHandler(BungeeCord.getInstance(), listener));
        // addFirst puts the HAProxy decoder at the head, so it reads the proxy-protocol header
        // before any Minecraft decoding. It is only added when the listener has proxy protocol
        // turned on.
        if (listener.isProxyProtocol()) {
            pipeline.addFirst(new HAProxyMessageDecoder());
        }
    }

    /**
     * Choosing a listener works like this. If the platform is unrecognized and the HAProxy-related
     * class is absent, a warning is logged and ChannelInjector3 is returned without any
     * reflection. Otherwise the kick writer is read. If the compression class is present, the
     * result is ProxyConnectionInitializer or ChannelInitHandler, depending on
     * requiresRemovingHAProxy. If not, the result is PipelineInjector2. Any Throwable is rethrown
     * unchecked.
     */
    static ChannelInitListener createPlayerHandler(BungeeContext context,
                                                   ConnectionFilter3 antiBotManager,
                                                   AntiBotGuard antiBotGuard,
                                                   CacheStore properties) {
        try {
            final String platform = ProxyServer.getInstance().getName();
            final boolean requiresRemovingHAProxy = ReflectionUtils2.isClassPresent(StringDecoderD2.unmask("\u042d\u0434\u03f4\u042e\u0431\u043d\u0432\u0440\u042e\u03fb\u0445\u0430\u0444\u0436\u0444\u0439\u0435\u0441\u0442\u0444\u043b\u0407\u0451\u043c\u0450\u0442\u0450\u0445\u0441\u044d\u044e\u0411\u0449\u045b\u044b\u0455\u045c\u0417\u042d\u045a\u045a\u045b\u0453\u0452\u0464\u045a\u0461\u0461\u043d\u0463\u045f\u046b\u043d\u046f\u045f\u0469\u0470", (byte) 5, 'D'));
            // the platform names are encrypted, so the string switch is matched by hash first
            boolean knownPlatform = false;
            switch (platform.hashCode()) {
                case -1273754861:
                    // The equals check after a hash match guards against collisions. A different
                    // name with the same hash still leaves knownPlatform false.
                    knownPlatform = platform.equals(Decoder6.restore("\u050f\u0537\u052f\u0530\u0508\u0535\u0539\u052c\u0521", (byte) 5, 'F'));
                    break;
                case 83376150:
                    knownPlatform = platform.equals(StringDecoderH.decrypt("\u00e1\u00cd\u00fa\u00fe\u00f1", (byte) 5, 'B'));
                    break;
                case 681664849:
                    knownPlatform = platform.equals(Decoder6.unmask("\u040a\u0431\u0427\u0434\u042d\u040c\u0439\u043d\u0430", (byte) 5, 'D'));
                    break;
                case 1537336522:
                    knownPlatform = platform.equals(StringDecoderA.reveal("\u0503\u0537\u0531\u052b\u052a\u052b\u050a\u0537\u053b\u052e", (byte) 5, 'E'));
                    break;
                case 1790335218:
                    knownPlatform = platform.equals(StringDecoderH.restore("\u0518\u0523\u0537\u0529\u0537\u052c\u0528\u0534\u0535", (byte) 5, 'F'));
                    break;
                default:
                    break;
            }
            // For example, a name that matches none of the five cases and lacks the prefix gives
            // true. A known name, or one that starts with the prefix, skips the whole block below.
            boolean createSpigotHandler = !knownPlatform
                    && !platform.startsWith(StringDecoderE3.unscramble("\u040d\u0433\u0439\u0428\u0436\u042e\u041a\u043d\u043b\u0445\u0447", (byte) 5, 'C'));
            if (createSpigotHandler) {
                if (!requiresRemovingHAProxy) {
                    Logger2.warn(StringDecoderE3.decode("\u00dd\u00f2\u00f0\u00ac", (byte) 5, 'A') + platform + StringDecoderA2.decrypt("\u00a9\u00f0\u00fa\u00fe\u00f8\u00ae\u00f8\u0103\u00b1\u0100\u0102\u0108\u00b5\u0109\u010c\u0108\u0109\u0109\u010d\u0110\u0102\u0102\u00bf\u010e\u0102\u0116\u010c\u011a\u010a\u0112\u0120\u00d4\u00c9\u011f\u011e\u0115\u011b\u0115\u00cf\u0124\u0119\u0117\u00d3\u011d\u0122\u0126\u0123\u011d\u0126\u011f\u0129\u0130\u011e\u0132\u0128\u012f\u012f\u00e2\u0126\u0133\u0133\u013a\u0139\u0137\u0135\u0136\u0130\u0130\u00ed\u0130\u0148\u00f0\u0145\u013a\u013c\u0147\u00f5\u013c\u0146\u014a\u0144\u0108", (byte) 5, 'B'));
                    return new ChannelInjector3(context, antiBotManager, antiBotGuard, properties);
                }
                // When the class is present, this branch only logs two messages. It then falls
                // through to the same reflective path as known platforms.
                Logger2.log(StringDecoderD.restore("\u0515\u052a\u0528\u04e4", (byte) 5, 'F') + platform + CipherFailureFactory.restore("\u04e1\u0528\u0532\u0536\u0530\u04e6\u0530\u053b\u04e9\u0538\u053a\u0540\u04ed\u0541\u0544\u0540\u0541\u0541\u0545\u0548\u053a\u053a\u04f7\u0546\u053a\u054e\u0544\u0552\u0542\u054a\u0558\u0500\u0542\u0550\u0547\u0504\u054e\u0559\u0507\u054a\u054a\u055d\u0550\u0550\u050d\u055d\u055d\u0510\u0548\u0553\u0567\u0559\u0567\u055c\u0558\u0564\u0565\u0528", (byte) 5, 'F'));
                Logger2.log(StringDecoderC.unmask("\u0432\u0406\u0434\u043b\u0431\u040b\u0439\u043f\u03ec\u043a\u042f\u0448\u03f0\u043f\u0441\u0447\u03f4\u044c\u0445\u0449\u0443\u03f9\u043d\u044a\u044e\u044f\u0443\u0442\u0454\u044d\u045b\u0403\u0448\u045a\u044b\u0407\u045c\u0458\u040a\u044c\u045f\u0466\u045c\u0452\u0458\u0463\u0461\u0461\u0463\u046a\u0469\u0417\u045b\u0461\u045b\u0469\u046a\u0462\u046a\u041f\u0469\u046f\u046b\u0477\u0424\u046a\u047c\u046c\u0476\u047d\u047d\u0439", (byte) 5, 'D'));
            }
            Class<PipelineUtils> cls = PipelineUtils.class;
            Field f;
            try {
                // Two field names are tried in turn. Both NoSuchFieldError and
                // NoSuchFieldException are caught, so either kind of lookup failure moves on to
                // the second name.
                f = cls.getDeclaredField(StringDecoderA.reveal("\u052d\u0527\u052a\u0525\u0528\u053f\u0512\u0531\u052c\u0535\u0530\u053e", (byte) 5, 'E'));
            } catch (NoSuchFieldError | NoSuchFieldException e) {
                try {
                    f = cls.getDeclaredField(CipherFailureFactory.decode("\u00d4\u00d3\u00ce\u00d7\u00ec\u00e1\u00e3\u00e2\u00da\u00e0\u00da\u00f3\u00ec\u00e8\u00e0\u00ec\u00de\u00ec", (byte) 5, 'A'));
                } catch (NoSuchFieldError | NoSuchFieldException t) {
                    Logger2.error(StringDecoderE3.unscramble("\u040a\u0426\u042f\u0433\u042d\u042d\u03ea\u043f\u043b\u03ed\u0434\u0438\u043e\u0435\u03f2\u041e\u043d\u0438\u0441\u042a\u044c\u044b\u0443\u0449\u0443\u0434\u0450\u0448\u0454\u0446\u0454\u0403\u044a\u044e\u044b\u0453\u044c\u0409\u0412\u0437\u0451\u0454\u044f\u0452\u0469\u043c\u045b\u0456\u045f\u045a\u0468\u0420\u0426", (byte) 5, 'C'), t);
                    // If both lookups fail, the error is logged and null is returned. Callers must
                    // be ready to receive no listener.
                    return null;
                }
            }
            // getDeclaredField also returns non-public fields, so access must be opened before
            // reading. Passing null to get works only because the field is static.
            f.setAccessible(true);
            KickStringWriter kickMessage = (KickStringWriter) f.get(null);
            // Class presence alone decides compress. No instance of that class is created.
            boolean compress = ReflectionUtils2.isClassPresent(CipherFailureFactory.reveal("\u052f\u0527\u0537\u04f2\u0532\u052a\u0526\u04fd\u04f7\u052c\u0540\u053a\u0534\u0533\u0534\u04fe\u0532\u0542\u053c\u0502\u053a\u054c\u053c\u0546\u054d\u0508\u051e\u0548\u0546\u0543\u054d\u0554\u0524\u0551\u0551\u0552\u054a\u0549\u055b\u052d\u055f\u054f\u0559\u0560", (byte) 5, 'E'));
            if (compress) {
                if (requiresRemovingHAProxy) {
                    return new ProxyConnectionInitializer(context, antiBotManager, antiBotGuard, properties, kickMessage);
                } else {
                    return new ChannelInitHandler(context, antiBotManager, antiBotGuard, properties, kickMessage);
                }
            }
            return new PipelineInjector2(context, antiBotManager, antiBotGuard, properties, kickMessage);
        } catch (Throwable thrown) {
            // Checked exceptions such as IllegalAccessException from the reflective read leave
            // this method undeclared. Writing throw here lets the compiler treat the path as
            // ending.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns early, changing nothing, when the parent channel's class name begins with a given
     * prefix. Otherwise it builds handlers that share one ProxyProtocolHandler and edits the
     * pipeline in a fixed order.
     */
    default void setupChannel(BungeeContext context,
                              ConnectionFilter3 antiBotManager,
                              AntiBotGuard neptune,
                              CacheStore properties,
                              Channel channel) {
        Channel parent = channel.parent();
        if (parent != null && parent.getClass().getCanonicalName().startsWith(Decryptor.decode("\u01b4\u01b8\u01ae\u0176\u01b0\u01af\u01c4\u01bf\u01b2\u01c0\u01bc\u01b3\u017f\u01b9\u01b8\u01cd\u01c8\u01bb\u01c9", (byte) 99, 'A'))) {
            return;
        }
        // This single instance is handed to the ping decoder, both filter constructors, the
        // connection check and the pipeline itself, so they all see the same proxy-protocol state.
        ProxyProtocolHandler proxyProtocolHandler = new ProxyProtocolHandler(channel);
        LegacyPingDecoder legacyBungeePingHandler = new LegacyPingDecoder(neptune, proxyProtocolHandler);
        BotFilterHandler2 channelInitializer;
        // When a static factory is set, the filter is built with an extra name and that factory.
        // Otherwise the three-argument constructor is used.
        if (BungeeGuard.initializerFactory != null) {
            channelInitializer = new BotFilterHandler2(
                    context, antiBotManager, proxyProtocolHandler, StringDecoderJ.decode("\u01ab\u01b8\u01a8\u01b5\u01ae\u0177\u01af\u01b1\u01b0\u01bd\u01b3\u01b5\u01c3", (byte) 99, 'A'), BungeeGuard.initializerFactory
            );
        } else {
            channelInitializer = new BotFilterHandler2(
                    context, antiBotManager, proxyProtocolHandler
            );
        }
        ConnectionCheckHandler connectionCheck = new ConnectionCheckHandler(
                context, antiBotManager, neptune, properties, proxyProtocolHandler
        );
        ChannelPipeline channelPipeline = channel.pipeline();
        // Each addFirst goes ahead of the previous one, so the final head order is reversed.
        // AuthHandler comes first, then proxyProtocolHandler, then the encoder, then the legacy
        // ping handler.
        channelPipeline.addFirst(StringDecoderA2.decrypt("\u01a6\u01b4\u01bb\u01b1\u01ab\u01b9\u01bf\u0179\u01b9\u01b3\u01b6\u01b1\u01b4\u01cb\u0180\u01b8\u01ba\u01b9\u01c6\u01bc\u01be\u01cc", (byte) 99, 'B'), legacyBungeePingHandler);
        channelPipeline.addFirst(StringDecoderE3.unmask("\u053f\u054d\u0554\u054a\u0544\u0552\u0558\u0512\u054b\u0555\u054b\u0558\u054e\u0550\u055e", (byte) 99, 'D'), PacketEncoder6.getInstance());
        channelPipeline.addFirst(StringDecoderB2.reveal("\u0580\u058e\u0595\u058b\u0585\u0593\u0599\u0553\u058f\u0589\u0597\u058e\u0597\u0591\u059f", (byte) 99, 'E'), proxyProtocolHandler);
        channelPipeline.addFirst(Decoder6.decode("\u01a6\u01b4\u01bb\u01b1\u01ab\u01b9\u01bf\u0179\u01c1\u01c0\u01b0\u01b6\u01b7\u01bb\u01b6", (byte) 99, 'A'), AuthHandler.getInstance());
        // replace finds the old handler by name and keeps the new one in the same position. If no
        // handler has that name, Netty throws NoSuchElementException.
        channelPipeline.replace(StringDecoderF.reveal("\u0585\u0592\u0582\u058f\u0588\u0551\u0589\u058b\u058a\u0597\u058d\u058f\u059d", (byte) 99, 'E'), StringCipher.restore("\u0585\u0592\u0582\u058f\u0588\u0551\u0589\u058b\u058a\u0597\u058d\u058f\u059d", (byte) 99, 'F'), channelInitializer);
        // The connection check is placed directly after a named handler, so its position depends
        // on that anchor already being in the pipeline.
        channelPipeline.addAfter(StringDecoderN.unscramble("\u0544\u0551\u0541\u054e\u0547\u0510\u0548\u054a\u0549\u0556\u054c\u054e\u055c", (byte) 99, 'C'), StringDecoderA2.restore("\u0580\u058e\u0595\u058b\u0585\u0593\u0599\u0553\u058b\u058d\u058c\u0599\u058f\u0591\u059f", (byte) 99, 'F'), connectionCheck);
        if (JoinGuard.isAttackActive()) {
            if (channelPipeline.get(HAProxyMessageDecoder.class) != null) {
                // Netty's remove by class throws when no such handler exists, hence the get check.
                // Removing first means this path never leaves two HAProxy decoders.
                channelPipeline.remove(HAProxyMessageDecoder.class);
            }
            SocketAddress remoteAddress = channel.remoteAddress();
            if (remoteAddress == null) {
                remoteAddress = channel.parent().localAddress();
            }
            boolean injectHAProxyDecoder;
            // The decoder is always added when notify is enabled or the address is not an
            // InetSocketAddress. For example, with notify off and an IP address that JoinGuard
            // does not block, none is added.
            if (JoinGuard.isNotifyEnabled() || !(remoteAddress instanceof InetSocketAddress)) {
                injectHAProxyDecoder = true;
            } else {
                injectHAProxyDecoder = JoinGuard.isAddressBlocked(((InetSocketAddress) remoteAddress).getAddress());
            }
            if (injectHAProxyDecoder) {
                // Adding it first puts it ahead of AuthHandler, so the proxy header is stripped
                // before any other handler sees the bytes.
                channelPipeline.addFirst(new HAProxyMessageDecoder());
            }
        }
    }

    /**
     * This is the only abstract method, so implementations must supply only this. Everything else
     * here is static or default.
     */
    void onConnect(ChannelInitializer<Channel> channelInitializer, Channel channel, SocketAddress socketAddress);

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as-is.
        // Declaring a RuntimeException return lets callers write throw sneakyThrow(x).
        throw (T) thrown;
    }

}
