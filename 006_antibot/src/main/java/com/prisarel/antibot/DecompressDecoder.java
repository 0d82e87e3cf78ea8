/*
 * Decodes inbound packet frames and logs non-I/O failures. decode reads a declared length through
 * VarIntWriter.readVarIntBounded: zero forwards the rest of the frame as is, and any other value
 * inflates it through the per-handler PacketCompressor into a new direct buffer, closing the
 * channel if the sizes differ or the data is bad. handlerAdded sets the compressor up and
 * handlerRemoved releases it. exceptionCaught gets its log message from decryptSite, which links a
 * call site to method a once and caches that link. Method a DES-decrypts a Base64 entry of
 * encryptedStrings and caches the plain text in decryptCache.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * A {@link io.netty.handler.codec.MessageToMessageDecoder} implementation that
 * decompresses compressed packet payloads.
 */
public class DecompressDecoder extends MessageToMessageDecoder<ByteBuf> {

	private static int maskKey;
	private static int initialSize = Integer.reverse(0);
	private static int lengthKey;
	private static int xorKey;

	static {
		lengthKey = Integer.reverse(-1610612736);
		xorKey = Integer.reverse(0);
		maskKey = -1 >>>  198 | -1 <<  -198;
	}

	/**
	 * handlerAdded passes this to initCodec only as a flag: any non-zero value means true.
	 */
	private static int compressionFlag = 0 >>>      221 | 0 <<  ~221 + 1;
	/**
	 * Owned by this handler instance. It is set up in handlerAdded and released in handlerRemoved,
	 * so decode relies on that order.
	 */
	private final PacketCompressor decompressor = new PacketCompressor();

	/**
	 * Filled lazily by a and indexed like encryptedStrings. A null slot means that index has not
	 * been decrypted yet.
	 */
	private static String[] decryptCache;
	private static int cacheSize = (512 >>>  73 | 512 <<  ~73 + 1) & ~0;

	/**
	 * Holds Base64 ciphertext. initStrings fills only slot 0.
	 */
	private static String[] encryptedStrings;
	private static int stringTableSize = Integer.reverse(Integer.MIN_VALUE);

	private static long cipherKey;
	/**
	 * exceptionCaught passes this to decryptSite together with xorKey & maskKey.
	 */
	private static long longKey = Long.reverse(3519099478076531168L);

	static {
		// Static initializers run in textual order, so cacheSize and stringTableSize already hold
		// their values here. The arrays must exist before initStrings writes slot 0.
		decryptCache = new String[cacheSize];
		encryptedStrings = new String[stringTableSize];
		initStrings();
	}

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
		int decompressedLength = VarIntWriter.readVarIntBounded(in, lengthKey);

		// MessageToMessageDecoder releases the input after decode returns, so the forwarded buffer
		// needs its own reference through retain.
		if (decompressedLength == 0) {
			out.add(in.retain());
		} else {

			// This method owns the buffer until it is added to out.
			ByteBuf sized = ctx.alloc().directBuffer();
			try {
				this.decompressor.decompress(in, sized);
				if (sized.readableBytes() != decompressedLength) {
					// The decompressed size does not match the declared length
					ctx.close();
					return;
				}

				out.add(sized);
				// Ownership has passed to out, so nulling the buffer stops finally from releasing
				// it.
				sized = null;
			} catch (DataFormatException ex) {
				// The packet was invalid.
				ctx.close();
			} finally {

				// Reached with a non-null buffer on a size mismatch, on DataFormatException or on
				// any other exception thrown by decompress.
				if (sized != null) {
					sized.release();
				}
			}

		}
	}

	/**
	 * Builds an 8-byte DES key from cipherKey, initializes a cipher in decrypt mode, and then
	 * fills slot 0 of encryptedStrings.
	 */
	private static void initStrings() {
		try {
			cipherKey = 542050475765820220L;
			long keyMix = cipherKey ^ 0xBC90342D805DCE34L;
			Cipher desCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			byte[] keyData = new byte[8];

			// Lays the key out big-endian: byte j takes bits 63-8j down to 56-8j. For example,
			// 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
			keyData[0] = (byte)(keyMix >>> 56);
			for (int j = 1; j < 8; j++) {
				keyData[j] = (byte)(keyMix << j * 8 >>> 56);
			}

			// Mode 2 is Cipher.DECRYPT_MODE.
			desCipher.init(2, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
			int branchCount = 1;

			// branchCount is 1, so only case 0 runs.
			for (int i = 0; i < branchCount; i++) {
				switch (i) {
				case 0:
					encryptedStrings[0] = DecoderTen.decode("", (byte)58, 66);
					break;
				case 1:
					encryptedStrings[0] = CipherStringsSix.decode("", (byte)58, 68);
					break;
				case 2:
					encryptedStrings[0] = MessageStringsR.decode("", (byte)58, 67);
					break;
				case 4:
					encryptedStrings[0] = EncodedStrings14.decode("", (byte)58, 66);
					break;
				default:
					break;
				}
			}
		}
		catch (Throwable localThrowable)
		{
		    // Rethrows checked exceptions without wrapping them. Class initialization then fails
		    // with ExceptionInInitializerError.
		    throw sneakyThrow(localThrowable);
		}
	}

	@Override
	public void handlerAdded(ChannelHandlerContext ctx) {
		this.decompressor.initCodec(compressionFlag != 0, initialSize);
	}

	// Looked up by name from the call site bootstrap
	private static String a(int index, long backingP1) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// Applies two XOR masks to backingP1. The second mask is the same one initStrings uses. A
		// slot is decrypted only on first use, and later calls return the cached string.
		long deobfuscatedKey = backingP1 ^ 0x30L ^ 0xBC90342D805DCE34L;
		if (decryptCache[index] == null)
		{
			Cipher desCipher;
			SecretKeyFactory factory;
			try
			{
				desCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			}
			catch (Exception e)
			{
				// A failure to obtain the cipher or key factory becomes an unchecked exception.
				throw new RuntimeException(DescriptorDecoder.decode("", (byte)126, 68));
			}

			byte[] desKey = new byte[8];
			// Uses the same big-endian byte layout as initStrings.
			desKey[0] = (byte)(int)(deobfuscatedKey >>> 56);
			for (int i = 1; i < 8; i++)
			{
				desKey[i] = (byte)(int)(deobfuscatedKey << i * 8 >>> 56);
			}

			desCipher.init(2, factory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
			// Base64-decodes the entry, decrypts it and reads the result as UTF-8.
			decryptCache[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
		}
		return decryptCache[index];
	}

	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) {
		this.decompressor.release();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		// I/O exceptions close the channel without a log entry.
		if (!(cause instanceof IOException)) {
			AntiBotLogger.log(decryptSite(xorKey & maskKey, longKey), cause);
		}

		ctx.close();
	}

	/**
	 * Caches a linkage result once per slot: slot 0 holds the call site and slot 1 the bootstrap
	 * handle. A cached failure is rethrown on every later get.
	 */
	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);

		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int cell, Object value, LinkageError error) {
			// compareAndSet installs a cell only into an empty slot. Under a race the first writer
			// wins, and every caller returns that same cell.
			cells.compareAndSet(cell, null, new LinkageCell(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null)
				throw error;

			return value;
		}

		/**
		 * Invokes the bootstrap with (lookup, name, type), then checks that the result is a
		 * CallSite whose target type equals arguments[2].
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);

				if (!(made instanceof CallSite))
					throw new ClassCastException();

				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();

				return made;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				// Errors pass through unchanged, and any other throwable is wrapped as
				// BootstrapMethodError.
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();

				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Maps a reflective exception to the matching LinkageError. For example,
		 * NoSuchMethodException becomes NoSuchMethodError, with its cause set to the exception's
		 * own cause or, if that is absent, to the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError)
				return (LinkageError) exception.getCause();

			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException)
				error = new IllegalAccessError(exception.getMessage());
			if (exception instanceof NoSuchMethodException)
				error = new NoSuchMethodError(exception.getMessage());
			if (exception instanceof NoSuchFieldException)
				error = new NoSuchFieldError(exception.getMessage());

			error.initCause(exception.getCause() == null ? exception : exception.getCause());
			return error;
		}

		/**
		 * Lets decryptSite rethrow whatever the call-site target throws without wrapping it.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Finds a static method of this class, adapts it to the requested type with asType, and wraps
	 * it in a MutableCallSite.
	 */
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(DecompressDecoder.class, new String(new byte[] { 97 }, java.nio.charset.StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(DecoderOne.decode("", (byte)84, 67), DecompressDecoder.class.getClassLoader())).asType(type));
		} catch (Exception exception) {
			// The message includes the requested name and type.
			throw new RuntimeException(CipherStringsFive.decode("", (byte)84, 70) + name + CipherStringsFour.decode("", (byte)84, 70) + type.toString(), exception);
		}
	}

	/**
	 * Links slot 0 on the first call, then invokes the call-site target.
	 */
	private static String decryptSite(int arg1, long arg2) {
		LinkageCell linked;

		linked = LinkageCell.cells.get(0);

		if (linked == null) {
			try {
				linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(0, null, error);
			}
		}

		try {
			// invokeExact needs the call-site type to be exactly (int,long)String, as decryptType
			// gives. The String cast and the primitive arguments produce that type.
			return ((String) ((CallSite) linked.get()).getTarget().invokeExact(arg1, arg2));
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		LinkageCell linked = LinkageCell.cells.get(1);

		if (linked == null) {
			try {
				// A ReflectiveOperationException is converted through failure, so every outcome is
				// cached as a value or a LinkageError.
				linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(DecompressDecoder.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException roe) {
				linked = LinkageCell.keep(1, null, LinkageCell.failure(roe));
			} catch (LinkageError error) {
				linked = LinkageCell.keep(1, null, error);
			}
		}

		return (MethodHandle) linked.get();
	}

	/**
	 * Matches the signature of bootstrap: (Lookup, String, MethodType) returning Object.
	 */
	private static MethodType bootstrapType() {
		Class[] arr = new Class[3];
		arr[0] = MethodHandles.Lookup.class;
		arr[1] = String.class;
		arr[2] = MethodType.class;
		return MethodType.methodType(Object.class, arr);
	}

	/**
	 * Matches the parameters of a and the invokeExact call in decryptSite: (int, long) returning
	 * String.
	 */
	private static MethodType decryptType() {
		Class[] arr = new Class[2];
		arr[0] = Integer.TYPE;
		arr[1] = Long.TYPE;
		return MethodType.methodType(String.class, arr);
	}

}
