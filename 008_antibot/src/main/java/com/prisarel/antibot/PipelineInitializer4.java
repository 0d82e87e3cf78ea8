/*
 * Builds and selects the BungeeCord channel setup for incoming connections. Loading this interface
 * runs initialize, which writes six decoded key strings onto ChannelInitListener's static fields
 * before any other member is used. initChannel builds a new connection's pipeline on top of the
 * proxy's base setup: it inserts legacy and handshake-state codecs and a supplied configurator
 * around named handlers, then passes the connection to an InitialHandler. create checks the
 * running proxy's name and which classes are on the classpath, reads the static KickStringWriter
 * out of PipelineUtils by reflection, and returns one of four listener implementations, or null
 * when that field cannot be found.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.haproxy.HAProxyMessageDecoder;

import java.lang.reflect.Field;
import java.net.SocketAddress;

import lombok.SneakyThrows;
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

public interface PipelineInitializer4 {

    /**
     * Interface fields are implicitly public static final, so these six are fixed at null;
     * initialize writes its results to ChannelInitListener's same-named fields, not to these.
     */
    String handshakeKey = null;
    String channelKey = null;
    String connectionKey = null;
    String remoteKey = null;
    String proxyKey = null;
    String stateKey = null;

    /**
     * Evaluated when the interface is initialized: on the first call to a static method such as
     * create, or when an implementing class is initialized, since the interface declares a default
     * method. It always ends up true.
     */
    boolean initialized = PipelineInitializer4.initialize();

    /**
     * Each key comes from a different decoder class, called with a shared byte argument and a
     * per-call integer. The method returns true unconditionally, which lets it serve as the
     * initializer of the boolean field above.
     */
    static boolean initialize() {
        ChannelInitListener.channelKey = StringDecoder1.decrypt("\u052f\u0529\u052c\u0527\u052a\u0541\u04f6\u052e\u0530\u052f\u053c\u0532\u0534\u0542",
                (byte) 90, 67);
        ChannelInitListener.handshakeKey = StringDecoder2.unmask("\u0586\u0578\u057b\u0584\u057f\u058f\u0549\u0582\u058c\u0582\u058f\u0585\u0587\u0595",
                (byte) 90, 69);
        ChannelInitListener.stateKey = StringDecoder3.decrypt("\u0529\u0536\u0526\u0533\u052c\u04f5\u052d\u052f\u052e\u053b\u0531\u0533\u0541",
                (byte) 90, 67);
        ChannelInitListener.connectionKey = StringDecoder4.unscramble("\u0529\u0536\u0526\u0533\u052c\u04f5\u0539\u053c\u0530\u053c\u0532\u053c\u0533\u0535\u0543",
                (byte) 90, 68);
        ChannelInitListener.remoteKey = StringDecoder5.unmask("\u0586\u0578\u057b\u0584\u057f\u058f\u0549\u0581\u0583\u0582\u058f\u0585\u0587\u0595",
                (byte) 90, 69);
        ChannelInitListener.proxyKey = StringDecoder6.unscramble("\u052f\u0529\u052c\u0527\u052a\u0541\u04f6\u0535\u0534\u052f\u0538",
                (byte) 90, 68);
        return true;
    }

    /**
     * Sets up the pipeline for one newly accepted connection. listenerInfo supplies the
     * InitialHandler's listener and the proxy-protocol switch, and configurator is inserted as an
     * ordinary pipeline handler.
     */
    default void initChannel(Channel channel, ListenerInfo listenerInfo, ChannelHandler configurator) {
        try {
            // Runs the proxy's base pipeline setup before the inserts below. Each insert anchors
            // on a named handler that must already be in the pipeline; Netty throws
            // NoSuchElementException when an anchor name is absent.
            PipelineUtils.BASE.initChannel(channel);
        } catch (Exception e) {
            e.printStackTrace();
            channel.close();
            return;
        }

        ChannelPipeline pipeline = channel.pipeline();
        // Read once, so that the decoder and encoder below are built for the same protocol
        // version.
        final int version = ProxyServer.getInstance().getProtocolVersion();
        // Because it is added before its anchor, LegacyDecoder sees inbound data before that
        // handler does.
        pipeline.addBefore(StringDecoder7.decode("\u01c7\u01d4\u01c4\u01d1\u01ca\u0193\u01cb\u01cd\u01cc\u01d9\u01cf\u01d1\u01df",
                (byte) 113, 65),
                StringDecoder8.decrypt("\u0574\u056e\u0571\u056c\u056f\u0586\u053b\u0573\u0575\u0574\u0581\u0577\u0579\u0587",
                (byte) 113, 67), new LegacyDecoder());
        // The decoder and encoder both start in the HANDSHAKE protocol state with the server flag
        // set. Each is placed directly after its own anchor handler.
        pipeline.addAfter(StringDecoder9.unscramble("\u056e\u057b\u056b\u0578\u0571\u053a\u0572\u0574\u0573\u0580\u0576\u0578\u0586",
                (byte) 113, 68),
                StringDecoder10.unscramble("\u0578\u056a\u056d\u0576\u0571\u0581\u053b\u0573\u0575\u0574\u0581\u0577\u0579\u0587",
                (byte) 113, 68), new MinecraftDecoder(Protocol.HANDSHAKE, true, version));
        pipeline.addAfter(StringDecoder11.decrypt("\u056e\u057b\u056b\u0578\u0571\u053a\u057e\u0581\u0575\u0581\u0577\u0581\u0578\u057a\u0588",
                (byte) 113, 67),
                StringDecoder10.unscramble("\u0578\u056a\u056d\u0576\u0571\u0581\u053b\u0574\u057e\u0574\u0581\u0577\u0579\u0587",
                (byte) 113, 68), new MinecraftEncoder(Protocol.HANDSHAKE, true, version));
        // The caller's configurator goes in front of another named handler, so it handles inbound
        // events ahead of that handler.
        pipeline.addBefore(StringDecoder12.reveal("\u0593\u05a0\u0590\u059d\u0596\u055f\u05a3\u05a6\u059a\u05a6\u059c\u05a6\u059d\u059f\u05ad",
                (byte) 113, 70),
                StringDecoder8.decipher("\u01cd\u01c7\u01ca\u01c5\u01c8\u01df\u0194\u01d3\u01d2\u01cd\u01d6",
                (byte) 113, 66), configurator);
        ((HandlerBoss) pipeline.get(HandlerBoss.class)).setHandler(new InitialHandler(BungeeCord.getInstance(), listenerInfo));
        // addFirst puts the PROXY protocol decoder at the head of the pipeline, ahead of every
        // decoder added above, so the PROXY header is consumed before any game data is parsed.
        if (listenerInfo.isProxyProtocol()) {
            pipeline.addFirst(new HAProxyMessageDecoder());
        }
    }

    /**
     * Lombok's SneakyThrows lets the checked IllegalAccessException from Field.get below escape
     * without a throws clause.
     */
    @SneakyThrows
    static ChannelInitListener create(BungeeContext bungee,
                                      ConnectionFilter3 connectionFilter,
                                      AntiBotGuard guard,
                                      CacheStore cacheStore) {
        String serverName = ProxyServer.getInstance().getName();
        // proxy is true when a particular class is on the classpath. It decides between
        // implementations at two later points.
        boolean proxy = ReflectionUtils2.isClassPresent(StringDecoder5.decode("\u01a0\u01a7\u0167\u01a1\u01a4\u01b0\u01a5\u01b3\u01a1\u016e\u01b8\u01a3\u01b7\u01a9\u01b7\u01ac\u01a8\u01b4\u01b5\u01b7\u01ae\u017a\u01c4\u01af\u01c3\u01b5\u01c3\u01b8\u01b4\u01c0\u01c1\u0184\u01bc\u01ce\u01be\u01c8\u01cf\u018a\u01a0\u01cd\u01cd\u01ce\u01c6\u01c5\u01d7\u01cd\u01d4\u01d4\u01b0\u01d6\u01d2\u01de\u01b0\u01e2\u01d2\u01dc\u01e3",
                (byte) 92, 65));
        String s = serverName;
        // Stays -1 unless the server name equals one of five known names; a match sets it to a
        // value from 0 through 4.
        int matchedIndex = -1;
        // Matches the proxy name against a set of known server names
        switch (s.hashCode()) {
            // Each case compares the string's hash first and then checks equals, so a different
            // name that shares the hash still leaves matchedIndex at -1.
            case -1273754861:
                if (s.equals(StringDecoder3.decipher("\u0185\u01ad\u01a5\u01a6\u017e\u01ab\u01af\u01a2\u0197",
                        (byte) 92, 66))) {
                    matchedIndex = 2;
                }
                break;
            case 83376150:
                if (s.equals(StringDecoder6.unscramble("\u0521\u050d\u053a\u053e\u0531", (byte) 92, 68))) {
                    matchedIndex = 4;
                }
                break;
            case 681664849:
                if (s.equals(StringDecoder8.decode("\u017d\u01a4\u019a\u01a7\u01a0\u017f\u01ac\u01b0\u01a3",
                        (byte) 92, 65))) {
                    matchedIndex = 3;
                }
                break;
            case 1537336522:
                if (s.equals(StringDecoder3.decipher("\u0179\u01ad\u01a7\u01a1\u01a0\u01a1\u0180\u01ad\u01b1\u01a4",
                        (byte) 92, 66))) {
                    matchedIndex = 1;
                }
                break;
            case 1790335218:
                if (s.equals(StringDecoder12.decrypt("\u0520\u052b\u053f\u0531\u053f\u0534\u0530\u053c\u053d",
                        (byte) 92, 67))) {
                    matchedIndex = 0;
                }
                break;
            default:
                break;
        }
        boolean unsupportedFork;
        // Only a match matters here, not which one: any index from 0 to 4 marks the fork as
        // supported.
        switch (matchedIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                unsupportedFork = false;
                break;
            // A name that matches none of the five is still accepted if it starts with a
            // particular prefix. A name with neither a match nor that prefix gives index -1 and
            // unsupportedFork true.
            default:
                unsupportedFork = !serverName.startsWith(StringDecoder1.unmask("\u0561\u0587\u058d\u057c\u058a\u0582\u056e\u0591\u058f\u0599\u059b",
                        (byte) 92, 69));
                break;
        }
        if (unsupportedFork) {
            // When the proxy class check failed, an unsupported fork gets a warning and a
            // ChannelInjector3 built without a KickStringWriter, and the reflection below is
            // skipped.
            if (!proxy) {
                Logger2.warn(StringDecoder9.reveal("\u056c\u0581\u057f\u053b",
                        (byte) 92, 70) + serverName
                        + StringDecoder9.decrypt("\u04e9\u0530\u053a\u053e\u0538\u04ee\u0538\u0543\u04f1\u0540\u0542\u0548\u04f5\u0549\u054c\u0548\u0549\u0549\u054d\u0550\u0542\u0542\u04ff\u054e\u0542\u0556\u054c\u055a\u054a\u0552\u0560\u0514\u0509\u055f\u055e\u0555\u055b\u0555\u050f\u0564\u0559\u0557\u0513\u055d\u0562\u0566\u0563\u055d\u0566\u055f\u0569\u0570\u055e\u0572\u0568\u056f\u056f\u0522\u0566\u0573\u0573\u057a\u0579\u0577\u0575\u0576\u0570\u0570\u052d\u0570\u0588\u0530\u0585\u057a\u057c\u0587\u0535\u057c\u0586\u058a\u0584\u0548",
                        (byte) 92, 67));
                return new ChannelInjector3(bungee, connectionFilter, guard, cacheStore);
            }
            // When that class is present, the unsupported fork is only reported in two info lines,
            // and setup continues along the normal path.
            Logger2.info(StringDecoder13.decrypt("\u051d\u0532\u0530\u04ec",
                    (byte) 92, 67) + serverName
                    + StringDecoder14.decrypt("\u04e9\u0530\u053a\u053e\u0538\u04ee\u0538\u0543\u04f1\u0540\u0542\u0548\u04f5\u0549\u054c\u0548\u0549\u0549\u054d\u0550\u0542\u0542\u04ff\u054e\u0542\u0556\u054c\u055a\u054a\u0552\u0560\u0508\u054a\u0558\u054f\u050c\u0556\u0561\u050f\u0552\u0552\u0565\u0558\u0558\u0515\u0565\u0565\u0518\u0550\u055b\u056f\u0561\u056f\u0564\u0560\u056c\u056d\u0530",
                    (byte) 92, 67));
            Logger2.info(StringDecoder11.decipher("\u01a5\u0179\u01a7\u01ae\u01a4\u017e\u01ac\u01b2\u015f\u01ad\u01a2\u01bb\u0163\u01b2\u01b4\u01ba\u0167\u01bf\u01b8\u01bc\u01b6\u016c\u01b0\u01bd\u01c1\u01c2\u01b6\u01b5\u01c7\u01c0\u01ce\u0176\u01bb\u01cd\u01be\u017a\u01cf\u01cb\u017d\u01bf\u01d2\u01d9\u01cf\u01c5\u01cb\u01d6\u01d4\u01d4\u01d6\u01dd\u01dc\u018a\u01ce\u01d4\u01ce\u01dc\u01dd\u01d5\u01dd\u0192\u01dc\u01e2\u01de\u01ea\u0197\u01dd\u01ef\u01df\u01e9\u01f0\u01f0\u01ac",
                    (byte) 92, 66));
        }
        Class<?> pipelineUtils = PipelineUtils.class;
        Field f;
        // Looks up the PipelineUtils field by one name, then by a second name if the first is
        // absent. Each attempt catches both NoSuchFieldError and NoSuchFieldException.
        try {
            f = pipelineUtils.getDeclaredField(StringDecoder11.decipher("\u01a3\u019d\u01a0\u019b\u019e\u01b5\u0188\u01a7\u01a2\u01ab\u01a6\u01b4",
                    (byte) 92, 66));
        } catch (NoSuchFieldError | NoSuchFieldException e) {
            try {
                f = pipelineUtils.getDeclaredField(StringDecoder15.decrypt("\u0514\u0513\u050e\u0517\u052c\u0521\u0523\u0522\u051a\u0520\u051a\u0533\u052c\u0528\u0520\u052c\u051e\u052c",
                        (byte) 92, 67));
            } catch (NoSuchFieldError | NoSuchFieldException ex) {
                // When neither name exists, the error is logged with the last exception and create
                // returns null, so callers must handle a null listener.
                Logger2.error(StringDecoder16.decrypt("\u050f\u052b\u0534\u0538\u0532\u0532\u04ef\u0544\u0540\u04f2\u0539\u053d\u0543\u053a\u04f7\u0523\u0542\u053d\u0546\u052f\u0551\u0550\u0548\u054e\u0548\u0539\u0555\u054d\u0559\u054b\u0559\u0508\u054f\u0553\u0550\u0558\u0551\u050e\u0517\u053c\u0556\u0559\u0554\u0557\u056e\u0541\u0560\u055b\u0564\u055f\u056d\u0525\u052b",
                        (byte) 92, 67), ex);
                return null;
            }
        }
        // Access checks are disabled so that a non-public field can be read. get(null) works only
        // because the field is static.
        f.setAccessible(true);
        KickStringWriter kickStringWriter = (KickStringWriter) f.get(null);

        // A second classpath check picks the implementation. With that class present, proxy
        // decides between ProxyConnectionInitializer and ChannelInitHandler; without it,
        // PipelineInjector2 is used whatever proxy is. All three receive the KickStringWriter read
        // above.
        if (ReflectionUtils2.isClassPresent(StringDecoder10.decrypt("\u0537\u052f\u053f\u04fa\u053a\u0532\u052e\u0505\u04ff\u0534\u0548\u0542\u053c\u053b\u053c\u0506\u053a\u054a\u0544\u050a\u0542\u0554\u0544\u054e\u0555\u0510\u0526\u0550\u054e\u054b\u0555\u055c\u052c\u0559\u0559\u055a\u0552\u0551\u0563\u0535\u0567\u0557\u0561\u0568",
                (byte) 92, 67))) {
            if (proxy) {
                return new ProxyConnectionInitializer(bungee, connectionFilter, guard, cacheStore, kickStringWriter);
            } else {
                return new ChannelInitHandler(bungee, connectionFilter, guard, cacheStore, kickStringWriter);
            }
        } else {
            return new PipelineInjector2(bungee, connectionFilter, guard, cacheStore, kickStringWriter);
        }
    }

    /**
     * Left to each implementation; it receives the initializer, the channel and the address being
     * bound.
     */
    void bind(ChannelInitializer<Channel> initializer, Channel channel, SocketAddress socketAddress);
}
