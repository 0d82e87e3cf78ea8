// Stand-in for BungeeCord's proxy internals (not served by any registry): only the members that the project calls.
package net.md_5.bungee.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.util.AttributeKey;

import net.md_5.bungee.api.config.ListenerInfo;

public class PipelineUtils {

    public static final AttributeKey<ListenerInfo> LISTENER = AttributeKey.newInstance("ListerInfo");
    public static final Base BASE = new Base();

    public static final class Base extends ChannelInitializer<Channel> {

        @Override
        public void initChannel(Channel ch) {
        }
    }
}
