/*
 * Picks a channel injector implementation for the running proxy, and its interface initialization
 * fills ChannelInitListener's text fields. create compares the proxy name against five known names
 * and a prefix, and checks for a class. If the name is not recognised and the class is missing, it
 * returns ChannelInjector3 early. Otherwise it reads PipelineUtils' static KickStringWriter
 * through reflection under one of two field names, returning null if neither exists. It then hands
 * that writer to one of three implementations, chosen by a second class check and the bungee flag.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;

import java.lang.reflect.Field;
import java.net.SocketAddress;

import lombok.SneakyThrows;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.netty.PipelineUtils;
import net.md_5.bungee.protocol.KickStringWriter;

/**
 * Generic channel injector interface
 */
public interface PipelineInjector {

    String lobbyPrefix = null,
            bungeeSuffix = null,
            proxyNameSuffix = null,
            bypassMessage = null;

    /**
     * Interface fields are implicitly static final. This one is not a compile-time constant, so
     * the interface's initialization runs init exactly once, and the first call to a static method
     * such as create triggers that initialization.
     */
    boolean initialized = init();

    /**
     * Writes ChannelInitListener's static fields rather than the null constants above, and always
     * returns true.
     */
    static boolean init() {
        ChannelInitListener.lobbyPrefix = ConfigStrings.decode("", (byte) 45, 67);
        ChannelInitListener.bungeePrefix = DescriptorDecoder.unscramble("", (byte) 45, 68);
        ChannelInitListener.proxyPrefix = ChainDecoder.decrypt("", (byte) 45, 65);
        ChannelInitListener.bungeeSuffix = Decoder2.decode("", (byte) 45, 67);
        ChannelInitListener.proxyNameSuffix = MessageDecoderF.unmask("", (byte) 45, 69);
        ChannelInitListener.bypassMessage = ErrorStrings.decrypt("", (byte) 45, 65);
        return true;
    }

    @SneakyThrows
    static ChannelInitListener create(BungeeContext context, ConnectionFilter3 connectionFilter, AntiBotGuard antiBotGuard, CacheStore cacheStore) {
        final String name = ProxyServer.getInstance().getName();
        final boolean bungee = ReflectionUtils2.isClassPresent(ChatStrings.unscramble("", (byte) 77, 68));
        // Known names are matched by hash first, then by content
        boolean knownName = false;
        // A name whose hash matches a case but whose content differs stays unknown, so hash
        // collisions end up false.
        switch (name.hashCode()) {
            case 1790335218:
                knownName = name.equals(Decoder6.decipher("", (byte) 77, 66));
                break;
            case 1537336522:
                knownName = name.equals(ConfigStrings.unmask("", (byte) 77, 69));
                break;
            case 681664849:
                knownName = name.equals(CipherMessageDecoder.decrypt("", (byte) 77, 65));
                break;
            case 83376150:
                knownName = name.equals(DescriptorDecoder.unmask("", (byte) 77, 69));
                break;
            case -1273754861:
                knownName = name.equals(MessageDecoderH.unscramble("", (byte) 77, 68));
                break;
            default:
                break;
        }
        // isProxy is true only for a name that is none of the five matched ones and also lacks the
        // given prefix.
        final boolean isProxy = !knownName && !name.startsWith(Decryptor.reveal("", (byte) 77, 70));
        if (isProxy) {
            // Without the class, creation ends here with a warning and an injector that takes no
            // KickStringWriter. With the class, two info lines are logged and creation continues.
            if (!bungee) {
                ConsoleLogger.warn(Decoder10.unscramble("", (byte) 77, 68) + name + Decoder2.unmask("", (byte) 77, 69));
                return new ChannelInjector3(context, connectionFilter, antiBotGuard, cacheStore);
            } else {
                ConsoleLogger.info(Decoder15.unscramble("", (byte) 77, 68) + name + DecryptorA.decrypt("", (byte) 77, 65));
                ConsoleLogger.info(CipherMessageDecoder.decrypt("", (byte) 77, 65));
            }
        }
        final Class<PipelineUtils> pipelineUtilsClass = PipelineUtils.class;
        Field writerField;
        try {
            // The NoSuchFieldError catch covers linkage failures as well as the checked
            // NoSuchFieldException, so the fallback name is tried in both cases.
            writerField = pipelineUtilsClass.getDeclaredField(Decryptor.decrypt("", (byte) 77, 65));
        } catch (NoSuchFieldError | NoSuchFieldException e) {
            try {
                writerField = pipelineUtilsClass.getDeclaredField(ChainDecoder.decipher("", (byte) 77, 66));
            } catch (NoSuchFieldError | NoSuchFieldException eF) {
                ConsoleLogger.error(Decoder6.decrypt("", (byte) 77, 65), eF);
                // A null result means no injector could be built, and callers must handle it.
                return null;
            }
        }
        writerField.setAccessible(true);
        // get(null) reads a static field. The cast throws if the field holds another type.
        final KickStringWriter ksWriter = (KickStringWriter) writerField.get(null);
        final boolean netty43 = ReflectionUtils2.isClassPresent(MessageDecoderF.decrypt("", (byte) 77, 65));
        // With the class present, bungee selects ProxyConnectionInitializer and its absence
        // selects ChannelInitHandler. Without the class, the result is PipelineInjector2 whatever
        // bungee is.
        if (netty43) {
            if (bungee) {
                return new ProxyConnectionInitializer(context, connectionFilter, antiBotGuard, cacheStore, ksWriter);
            } else {
                return new ChannelInitHandler(context, connectionFilter, antiBotGuard, cacheStore, ksWriter);
            }
        } else {
            return new PipelineInjector2(context, connectionFilter, antiBotGuard, cacheStore, ksWriter);
        }
    }

    /**
     * Each implementation receives the initializer, the channel and that channel's socket address.
     */
    void inject(ChannelInitializer<Channel> initializer, Channel channel, SocketAddress socketAddress);

}
