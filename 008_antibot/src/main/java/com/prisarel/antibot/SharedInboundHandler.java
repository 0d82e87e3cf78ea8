/*
 * Netty inbound adapter that holds one RegistrationRejector, created eagerly at class load. A
 * package-private accessor hands it out, and Sharable lets that single instance serve many
 * pipelines.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInboundHandlerAdapter;

@ChannelHandler.Sharable
public class SharedInboundHandler extends ChannelInboundHandlerAdapter
{

    private static RegistrationRejector instance;

    static
    {
        RegistrationRejector.instance = new RegistrationRejector();
    }

    static RegistrationRejector access$000()
    {
        return RegistrationRejector.instance;
    }

}
