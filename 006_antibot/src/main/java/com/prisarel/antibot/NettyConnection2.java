/*
 * Wraps one Netty channel for sending packets and reporting the peer address, where an address set
 * once overrides the channel's remote address. Sends run on the channel's event loop, directly or
 * as a queued task, and can report success to a callback. Error message text comes from a static
 * table that class initialization fills with Base64 cipher text. Each entry is DES-decrypted on
 * first use and cached. Entries are reached through call sites that are linked lazily and held in
 * a shared atomic array.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoop;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NettyConnection2 {
	
	/**
	 * These static int and long values feed the string lookups: the ints pick table slots and
	 * sizes, and keyLow, keyHigh and keyMix supply the long key arguments.
	 */
	private static int messageOffset;
	private static int indexBase;
	private static String[] decryptedStrings;
	private static int indexMask;
	private static long keyLow;
	private static long keyHigh;
	private static long keyMix;
	private InetSocketAddress address;
	private static int cacheSize;
	/**
	 * Fixed at construction; sendWithCallback treats a null channel as a closed connection.
	 */
	private final Channel channel;
	private static String[] encryptedStrings;
	private static long desKey;
	private static int stringCount;
	static {
		indexBase = Integer.reverse( 0);
		indexMask = Integer.reverse( -1);
		keyLow = Long.reverse( -6055251439619788569L);
		messageOffset = ( 524288 >>> 147 | 524288 << ~147 + 1 ) & ~0;
		keyHigh = Long.reverse( -8216979260757626649L);
		keyMix = Long.reverse( 2738188573441261568L);
		cacheSize = ( 128 >>> 70 | 128 << ~70 + 1 ) & ~0;
		stringCount = Integer.reverse( 1073741824);
		NettyConnection2.decryptedStrings = new String[NettyConnection2.cacheSize];
		NettyConnection2.encryptedStrings = new String[NettyConnection2.stringCount];
		NettyConnection2.initStrings();
	}
	/**
	 * Shifting zero either way leaves zero, so this is 0 and the closed-channel path in
	 * sendWithCallback reports false.
	 */
	private static int defaultFlag = ( 0 >>> 29 | 0 << ~29 + 1 ) & ~0;

	/**
	 * Writes and flushes the packet on the channel's event loop. The optional consumer gets the
	 * write future's success as a Boolean, and a failed write is also fired into the pipeline's
	 * exception handling.
	 */
	public void sendWithCallback(final Packet2 packet,
			@Nullable final Consumer<Boolean> consumer) {
		// A missing or inactive channel sends nothing and answers the consumer at once.
		if (this.channel == null || !this.channel.isActive()) {
			if (consumer != null) {
				consumer.accept(NettyConnection2.defaultFlag != 0);
			}
		} else {
			final EventLoop loop = this.channel.eventLoop();
			// On the loop thread already, so the write is issued directly without queuing a task.
			if (loop.inEventLoop()) {
				final ChannelFuture future = this.channel.writeAndFlush( packet);
				future.addListener( ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
				if (consumer != null) {
					future.addListener( future3 -> consumer.accept( Boolean.valueOf( future3.isSuccess())));
				}
			} else {
				// Off the loop, the write is queued as a task. If the channel closes before the
				// task runs, the task neither writes nor calls the consumer.
				loop.execute( () -> {
					if (this.channel.isActive()) {
						final ChannelFuture future2 = this.channel.writeAndFlush( packet);
						future2.addListener( ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
						if (consumer != null) {
							future2.addListener( future6 -> consumer.accept( Boolean.valueOf( future6.isSuccess())));
						}
					}
				} );
			}
		}
	}

	public ChannelPipeline getPipeline() {
		return this.channel.pipeline();
	}

	/**
	 * The address can be set only once and never to null. Either violation throws, with message
	 * text fetched from the string table through the linked call sites.
	 */
	public void setAddress(final InetSocketAddress address) {
		if (address == null) {
			throw new IllegalArgumentException( linkedStringOne( NettyConnection2.indexBase & NettyConnection2.indexMask,
					NettyConnection2.keyLow));
		}
		if (this.address != null) {
			throw new IllegalStateException( linkedStringTwo( NettyConnection2.messageOffset, NettyConnection2.keyHigh ^ NettyConnection2.keyMix));
		}
		this.address = address;
	}
	
	/**
	 * Looks up the bootstrap handle once and caches it in slot 1 of the shared cells. A failed
	 * lookup caches its LinkageError there instead, so later calls return or rethrow the same
	 * result.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCell linked = CallSiteCell.cells.get( 1);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep( 1, MethodHandles.lookup().findStatic( NettyConnection2.class, "", bootstrapType()), (LinkageError)null);
			}
			catch (ReflectiveOperationException error) {
				linked = CallSiteCell.keep( 1, null, CallSiteCell.failure( error));
			}
			catch (LinkageError error2) {
				linked = CallSiteCell.keep( 1, null, error2);
			}
		}
		return (MethodHandle)linked.get();
	}

	/**
	 * Builds (int, long) -> String, the exact shape invokeExact uses in the two linked string
	 * methods.
	 */
	private static MethodType stringType() {
		final Class<?>[] parameters = { Integer.TYPE, Long.TYPE };
		return MethodType.methodType( String.class, parameters);
	}

	/**
	 * On first use, links a call site in slot 0 by running the bootstrap handle with a lookup, a
	 * name and stringType. It then calls the site's target with the index and key to get the
	 * message text.
	 */
	private static String linkedStringOne(final int object, final long fileName) {
		CallSiteCell linked = CallSiteCell.cells.get( 0);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep( 0, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
			}
			catch (LinkageError error) {
				linked = CallSiteCell.keep( 0, null, error);
			}
		}
		try {
			// invokeExact needs a target of exactly (int, long) -> String. bootstrap adapts the
			// target with asType and site checks the type, so a mismatch surfaces before this
			// call.
			return (String)((CallSite)linked.get()).getTarget().invokeExact(object, fileName);
		}
		catch (Throwable error4) {
			// pass never returns normally. The throw only tells the compiler the path ends, and
			// checked throwables escape undeclared.
			throw CallSiteCell.pass(error4);
		}
	}

	/**
	 * Works like linkedStringOne but uses its own slot 2, so the two sites link and fail
	 * independently.
	 */
	private static String linkedStringTwo(final int object, final long fileName) {
		CallSiteCell linked = CallSiteCell.cells.get( 2);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep( 2, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
			}
			catch (LinkageError error) {
				linked = CallSiteCell.keep( 2, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(object, fileName);
		}
		catch (Throwable error4) {
			throw CallSiteCell.pass(error4);
		}
	}

	@Override
	public String toString() {
		return this.getAddress().toString();
	}

	/**
	 * An address given to setAddress wins. Otherwise the channel's remote address is cast, which
	 * throws ClassCastException for a non-socket address.
	 */
	public InetSocketAddress getAddress() {
		return (this.address != null) ? this.address : ((InetSocketAddress) this.channel.remoteAddress());
	}

	/**
	 * Holds either a linked value or the LinkageError from linking it. cells has three slots: 0
	 * and 2 for the string sites, and 1 for the bootstrap handle.
	 */
	private static final class CallSiteCell {
		final Object value;
		final LinkageError error;
		static final AtomicReferenceArray<CallSiteCell> cells;
		static {
			cells = new AtomicReferenceArray<>( 3);
		}

		CallSiteCell(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first cell stored in a slot survives. compareAndSet ignores later writers, and
		 * re-reading the slot hands every racing thread that same cell.
		 */
		static CallSiteCell keep(final int object, final Object binding, final LinkageError fileName) {
			CallSiteCell.cells.compareAndSet( object, null, new CallSiteCell( binding, fileName));
			return CallSiteCell.cells.get( object);
		}

		/**
		 * A failed link rethrows the same error object on each call and never retries.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Runs the bootstrap handle with the given arguments, whose index 2 must be the MethodType
		 * the caller will invoke with. A result that is not a CallSite, or whose target type
		 * differs, is rejected.
		 */
		static Object site(final MethodHandle binding, final Object... fileName) {
			try {
				final Object site = binding.invokeWithArguments( fileName);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)site).getTarget().type().equals( fileName[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			}
			catch (Error error2) {
				throw error2;
			}
			catch (Throwable error) {
				throw new BootstrapMethodError( error);
			}
		}

		static Object constant(final MethodHandle binding, final Object... fileName) {
			try {
				if (binding.type().parameterCount() < 2 || binding.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity( (Class)fileName[2]).invoke( binding.invokeWithArguments( fileName));
			}
			catch (Error error2) {
				throw error2;
			}
			catch (Throwable error) {
				throw new BootstrapMethodError( error);
			}
		}

		/**
		 * Turns a reflective lookup exception into a LinkageError. A LinkageError cause is reused
		 * as is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
		 * map to their Error counterparts, anything else becomes IncompatibleClassChangeError, and
		 * the original cause, or the exception itself, is attached.
		 */
		static LinkageError failure(final ReflectiveOperationException fileName) {
			LinkageError error;
			if (fileName.getCause() instanceof LinkageError) {
				error = (LinkageError)fileName.getCause();
			}
			else {
				error = new IncompatibleClassChangeError(fileName.getMessage());
				if (fileName instanceof IllegalAccessException) {
					error = new IllegalAccessError(fileName.getMessage());
				}
				if (fileName instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(fileName.getMessage());
				}
				if (fileName instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(fileName.getMessage());
				}
				error.initCause( (fileName.getCause() == null) ? fileName : fileName.getCause());
			}
			return error;
		}

		/**
		 * The unchecked cast to a type variable lets any throwable, checked or not, propagate
		 * without a throws clause. The RuntimeException return type only lets callers write throw
		 * pass(e).
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable fileName) throws T, T {
			throw (T)fileName;
		}
	}

	public NettyConnection2(final Channel channel) {
		this.channel = channel;
	}

	// Resolved by name from the bootstrap method, so the name has to stay.
	private static String a(final int object, final long fileName) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// Derives this entry's DES key by XORing the caller's key with two fixed values. The index
		// must lie within both decryptedStrings and encryptedStrings.
		final long decrypted = fileName ^ 0x64L ^ 0xd08c99e6d4ca2a17L;
		// Decrypted entries are cached, so later lookups skip the cipher. The check takes no lock,
		// so concurrent first calls may each decrypt and store an equal string.
		if (NettyConnection2.decryptedStrings[object] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance( new String(new byte[] {}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance( new String(new byte[] {}, StandardCharsets.UTF_8));
			}
			catch (Exception e) {
				throw new RuntimeException( StringCipherM.decode( "", ( byte) 36, 65));
			}
			// Key bytes are taken most significant first: shifting left j bytes and then right 56
			// bits isolates byte j, so 0x0102030405060708 yields bytes 01 to 08 in order.
			final byte[] keyBytes = new byte[8];
			keyBytes[0] = ( byte) (decrypted >>> 56);
			for (int j = 1; j < 8; ++j) {
				keyBytes[j] = ( byte) (decrypted << j * 8 >>> 56);
			}
			// Mode 2 is Cipher.DECRYPT_MODE, used with an eight-byte zero IV. The stored text is
			// Base64 and the result is read as UTF-8.
			cipher.init( 2, keyFactory.generateSecret( new DESKeySpec( keyBytes)), new IvParameterSpec(new byte[8]));
			NettyConnection2.decryptedStrings[object] = new String(cipher.doFinal( Base64.getDecoder().decode( NettyConnection2.encryptedStrings[object])),
					StandardCharsets.UTF_8);
		}
		return NettyConnection2.decryptedStrings[object];
	}

	/**
	 * Uses the same path as sendWithCallback with no consumer, so a failed write shows only
	 * through the pipeline's exception handling.
	 */
	public void send(final Packet2 packet) {
		this.sendWithCallback( packet, null);
	}

	/**
	 * Resolves the static decryption method against a descriptor read from the string table,
	 * adapts it with asType to the requested type and wraps it in a MutableCallSite. Any failure
	 * becomes a RuntimeException whose message includes the requested name and type.
	 */
	private static Object bootstrap(final MethodHandles.Lookup binding, final String compiledMessage, final MethodType fileName) {
		try {
			return new MutableCallSite( binding.findStatic( NettyConnection2.class,
					new String(new byte[] { 97 }, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString( ResourceStrings.decipher( "", ( byte) 37, 68), NettyConnection2.class.getClassLoader()))
							.asType( fileName));
		}
		catch (Exception e) {
			throw new RuntimeException(
					StringDecoder27.unpack( "", ( byte) 37, 69) + compiledMessage + ErrorMessages.unmask( "", ( byte) 37, 66) + fileName.toString(),
					e);
		}
	}

	/**
	 * Runs from the static block once the arrays exist. It sets desKey and fills encryptedStrings
	 * with Base64 cipher text that method a later decrypts on demand.
	 */
	private static void initStrings() {
		NettyConnection2.desKey = -1797970017078808655L;
		// Splits the key into bytes the same way as method a, here starting from desKey XOR one
		// fixed value.
		final long key = NettyConnection2.desKey ^ 0xd08c99e6d4ca2a17L;
		Cipher cipher;
		SecretKeyFactory keyFactory;
		try {
			cipher = Cipher.getInstance( new String(new byte[] {}, StandardCharsets.UTF_8));
			keyFactory = SecretKeyFactory.getInstance( new String(new byte[] {}, StandardCharsets.UTF_8));
		}
		catch (Throwable undeclared$) {
			// rethrow lets checked lookup exceptions leave the static initializer undeclared,
			// where class initialization then fails with ExceptionInInitializerError.
			throw rethrow( undeclared$);
		}
		final byte[] keyBytes = new byte[8];
		keyBytes[0] = ( byte) (key >>> 56);
		for (int j = 1; j < 8; ++j) {
			keyBytes[j] = ( byte) (key << j * 8 >>> 56);
		}
		try {
			cipher.init( 2, keyFactory.generateSecret( new DESKeySpec( keyBytes)), new IvParameterSpec(new byte[8]));
		}
		catch (Throwable undeclared6) {
			throw rethrow( undeclared6);
		}
		for (int position = 1, i = 0; i < position; ++i) {
			switch (i) {
			case 0: {
				try {
					// Fills the first two table slots with Base64 cipher text produced by helper
					// decoder calls.
					NettyConnection2.encryptedStrings[0] = StringCipherG.reveal( "", ( byte) 124, 70);
					NettyConnection2.encryptedStrings[1] = StringDecoderE.unscramble( "", ( byte) 124, 67);
				}
				catch (Throwable undeclared2) {
					throw rethrow( undeclared2);
				}
				break;
			}
			case 1: {
				try {
					NettyConnection2.encryptedStrings[0] = StringDecoderE.unmask( "", ( byte) 124, 66);
					NettyConnection2.encryptedStrings[1] = StringDecoderBeta.unscramble( "", ( byte) 124, 67);
				}
				catch (Throwable undeclared3) {
					throw rethrow( undeclared3);
				}
				break;
			}
			case 2: {
				try {
					NettyConnection2.encryptedStrings[0] = AddressStrings.decode( "", ( byte) 124, 65);
				}
				catch (Throwable undeclared4) {
					throw rethrow( undeclared4);
				}
				break;
			}
			case 4: {
				try {
					NettyConnection2.encryptedStrings[0] = StringDecoderN.unmask( "", ( byte) 124, 66);
				}
				catch (Throwable undeclared5) {
					throw rethrow( undeclared5);
				}
				break;
			}
			}
		}
	}
	public Channel getChannel() {
		return this.channel;
	}

	/**
	 * Uses the same unchecked-cast throw as CallSiteCell.pass and never returns.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable fileName) throws T, T {
		throw (T)fileName;
	}

	/**
	 * Builds (Lookup, String, MethodType) -> Object, the parameter shape of bootstrap, used when
	 * looking up the bootstrap handle.
	 */
	private static MethodType bootstrapType() {
		final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType( Object.class, parameters);
	}
}
