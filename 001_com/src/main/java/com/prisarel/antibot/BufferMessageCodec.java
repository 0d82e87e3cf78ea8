package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;

/**
 * 将消息编码到 Netty {@link ByteBuf}（字节缓冲区）中的编解码器接口。
 *
 * <p><b>数据包结构说明:</b><br>
 * 生成的数据包格式为：
 * {@code [Packet ID (VarInt)] + [Payload Data]}
 */
public interface BufferMessageCodec {

    /**
     * 使用通道的分配器将消息编码为数据包，并与协议版本一起包装。
     *
     * @param channel 用于分配缓冲区的通道
     * @param protocol 协议版本
     * @param message 要编码的消息内容
     * @return 包装后的数据包
     */
    @CheckReturnValue
    default StringDecryptor7 encode(Channel channel, ProtocolVersion protocol, String message) {
        ByteBuf buffer = channel.alloc().ioBuffer();
        Packet packet = build(buffer, protocol, message, false);
        return new StringDecryptor7(packet, protocol);
    }

    /**
     * 创建绑定到此编解码器的 {@link KeyedPacketWriter}。
     *
     * @param message 消息内容
     * @return 绑定了消息和此编解码器的写入器
     */
    default KeyedPacketWriter keyed(String message) {
        return new KeyedPacketWriter(message, this);
    }

    /**
     * 分别针对三个协议版本预先编码同一消息，并返回包含这三个数据包的处理器。
     *
     * @param header 消息内容
     * @return 链式数据包帧处理器
     */
    @CheckReturnValue
    default ChainedHandler chain(String header) {
        Packet packetV1 = build(BotGuard.allocator().ioBuffer(), ProtocolVersion.FIRST, header, true);
        Packet packetV2 = build(BotGuard.allocator().ioBuffer(), ProtocolVersion.SECOND, header, true);
        Packet packetV3 = build(BotGuard.allocator().ioBuffer(), ProtocolVersion.THIRD, header, true);
        return new ChainedHandler(packetV1, packetV2, packetV3);
    }

    /**
     * 构建数据包对象。
     *
     * <p>先以 VarInt 写入 {@code header}，再由 {@code body} 写入消息体。
     *
     * @param buffer 输出缓冲区
     * @param selfFrame 为 {@code true} 时返回 {@link CompositeFrame}，否则返回 {@link PrefixedBuffer}
     * @param header 以 VarInt 写入的数据包 ID
     * @param body 写入消息体的回调
     * @return 数据包
     */
    @CheckReturnValue
    default Packet build(ByteBuf buffer, boolean selfFrame, int header, Consumer<ByteBuf> body) {
        PacketBufferCodec.writeVarInt(buffer, header);
        body.accept(buffer);
        if (selfFrame) {
            return new CompositeFrame(buffer.alloc(), buffer);
        }
        return new PrefixedBuffer(buffer.alloc(), buffer);
    }

    /**
     * 构建数据包对象。
     *
     * <p>写入数据包 ID {@code 0x00}，再通过 {@link #writeBody(ByteBuf, ProtocolVersion, String)} 写入消息体。
     *
     * @param buffer 输出缓冲区
     * @param protocol 协议版本
     * @param message 消息
     * @param selfFrame 是否自帧
     * @return 数据包
     */
    default Packet build(ByteBuf buffer, ProtocolVersion protocol, String message, boolean selfFrame) {
        return build(buffer, selfFrame, 0x00, byteBuf -> writeBody(byteBuf, protocol, message));
    }

    /**
     * 写入消息体。
     *
     * @param byteBuf 输出缓冲区
     * @param protocol 协议版本
     * @param message 消息
     */
    void writeBody(ByteBuf byteBuf, ProtocolVersion protocol, String message);

    /**
     * 写入消息头部。
     *
     * @param byteBuf 输出缓冲区
     * @param protocol 协议版本
     * @param message 消息
     */
    void writeHeader(ByteBuf byteBuf, ProtocolVersion protocol, String message);

}
