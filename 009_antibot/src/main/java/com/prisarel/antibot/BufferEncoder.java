package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class BufferEncoder {
	private final CipherCodec2 encoder;
	private static final ThreadLocal<byte[]> byteCache = new ByteArrayThreadLocal();


	private static int NUM_PACKETS = (0 >>> 236 | 0 << -236) & ~0;

	public BufferEncoder(CipherCodec2 encoder) {
		this.encoder = encoder;
	}

	public ByteBuf encode(ByteBufAllocator alloc, ByteBuf source) {
		return this.encoder.encode(alloc, source);
	}

	public void transfer(ByteBuf source, ByteBuf target) {
		this.encoder.transfer(source, target);
	}

	/**
	 * Returns a per-thread array that is reused and may be longer than the data. Only the first
	 * readableBytes entries are valid, and the next call on the same thread overwrites them. The
	 * buffer's readable bytes are consumed.
	 */
	static byte[] copyToArray(ByteBuf buf) {
		byte[] abyte = byteCache.get();
		int i = buf.readableBytes();

		if (abyte.length < i) {
			abyte = new byte[i];
			byteCache.set(abyte);
		}

		// NUM_PACKETS evaluates to 0, so copying starts at index 0.
		buf.readBytes(abyte, NUM_PACKETS, i);
		return abyte;
	}

	static final ThreadLocal<byte[]> threadBuffer = new ByteArrayThreadLocal();

}
