/*
 * Carries one long value as a PLAY-state packet. It is written as a fixed 8-byte long for
 * LONG_FORMAT and newer chunk types and as a varint otherwise. Its toString puts the value between
 * two strings fetched through lazily linked call sites. prefixString and suffixString each build
 * their call site once through the bootstrap c, whose target is a. a decrypts one entry of
 * encryptedStrings with a DES key derived from the seed and caches the result in decryptedStrings.
 * The static initializer must run first, because it sizes both tables and fills encryptedStrings
 * through initStrings.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class LongPacket
implements Packet,
PacketHandler {
	private static int suffixIndex;
	/**
	 * Integer.reverse(0) is 0, so toString asks for table slot 0 as its prefix.
	 */
	private static int prefixIndex = Integer.reverse(0);
	private static int decryptedCount;
	/**
	 * Shift counts keep only their low five bits, so this is -1 >>> 24 | -1 << 8 = 0xFF |
	 * 0xFFFFFF00 = -1, and the mask leaves any index unchanged.
	 */
	private static int prefixMask = (-1 >>> 88 | -1 << -88) & ~0;
	private static long prefixSeed = Long.reverse(1605980239785077219L);
	private static int encryptedCount;
	private static long keySeed;
	/**
	 * The payload; the no-argument constructor leaves it at 0 until read fills it.
	 */
	private long value;
	// Lazily decrypted strings, filled by a(int, long)
	private static String[] decryptedStrings;
	private static long suffixSeed;
	// Encrypted string table, filled by initStrings()
	private static String[] encryptedStrings;

	static {
		// 41 and -41 reduce to shifts of 9 and 23; 512 >>> 9 = 1 and 512 << 23 overflows to 0, so
		// the suffix uses slot 1.
		suffixIndex = (512 >>> 41 | 512 << -41) & ~0;
		suffixSeed = Long.reverse(1605980239785077219L);
		// 162 and -162 reduce to 2 and 30, giving 8 >>> 2 = 2 and 8 << 30 = 0, so decryptedCount
		// is 2.
		decryptedCount = (8 >>> 162 | 8 << -162) & ~0;
		// ~231 + 1 equals -231; with shifts of 7 and 25, 256 >>> 7 = 2 and 256 << 25 = 0, so
		// encryptedCount is also 2, one slot each for prefix and suffix.
		encryptedCount = 256 >>> 231 | 256 << ~231 + 1;
		decryptedStrings = new String[decryptedCount];
		encryptedStrings = new String[encryptedCount];
		// Must follow the array allocations above, since initStrings writes into encryptedStrings.
		initStrings();
	}
	
	private static void initStrings() {
		try {
			keySeed = -4065073471499431390L;
			long key = keySeed ^ 0xdc25b2523f26f4d3L;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (52 + 16), (byte) (32 + 37),
					(byte) (56 + 27), (byte) (15 + 32), (byte) (27 + 40), (byte) (21 + 45), 67, (byte) (13 + 34),
					(byte) (24 + 56), (byte) (30 + 45), (byte) (57 + 10), (byte) (38 + 45), (byte) (48 + 5),
					(byte) (8 + 72), (byte) (55 + 42), 100, (byte) (41 + 59), (byte) (6 + 99), (byte) (40 + 70),
					(byte) (4 + 99)}, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (58 + 10), 69, 83},
					StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			// Splits the 64-bit key big-endian: byte 0 is the top 8 bits, and each later byte i
			// comes from shifting left 8*i bits and keeping the top 8.
			keyBytes[0] = (byte)(key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte)(key << (i * 8) >>> 56);
			}
			DESKeySpec keySpec = new DESKeySpec(keyBytes);
			SecretKey secretKey = keyFactory.generateSecret(keySpec);
			IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
			// Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
			cipher.init(2, secretKey, ivSpec);
			// With count 1 the loop body runs once with i = 0, so the case 0 branch fills both
			// slots of encryptedStrings.
			int count = 1;
			for(int i = 0; i < count; i++) {
				switch (i) {
					case 0: {
						LongPacket.encryptedStrings[0] = MessageCatalogQ.decode("\u017f\u0180\u017c\u01a0\u019b\u0187\u0167\u0164\u01a6\u01a4\u017e\u018b\u016a\u01ab\u01ae\u016e\u0191\u01a8\u016d\u01ac\u01af\u01a4\u01b0\u0196\u01ba\u0194\u018b\u0189\u0191\u0187\u0194\u01a9", (byte) 85, 66);
						LongPacket.encryptedStrings[1] = MessageCatalogL.decode("\u0518\u0528\u04fb\u0518\u0522\u04fd\u0529\u0502\u0502\u04f0\u04ff\u04fc", (byte) 85, 68);
						break;
					}
					case 1: {
						LongPacket.encryptedStrings[0] = MessageCatalogL.unscramble("\u017f\u0180\u017c\u01a0\u019b\u0187\u0167\u0164\u01a6\u01a4\u017e\u018b\u016a\u01ab\u01ae\u016e\u0191\u01a8\u016d\u01ac\u01af\u0191\u01b4\u0184\u019a\u01b7\u017c\u019c\u0191\u01a8\u019a\u01a1", (byte) 85, 65);
						LongPacket.encryptedStrings[1] = MessageCatalogR.decode("\u0555\u0575\u0589\u0579\u055e\u058c\u057a\u055d\u056d\u055e\u0560\u0559", (byte) 85, 70);
						break;
					}
					case 2: {
						LongPacket.encryptedStrings[0] = MessageCatalogR.unscramble("\u055a\u0579\u0554\u0563\u055c\u0562\u0550\u0562\u057a\u0571\u0588\u0584\u0592\u0564\u0560\u0578\u0572\u0556\u0595\u057c\u056a\u059d\u0564\u0565", (byte) 85, 69);
						break;
					}
					case 4: {
						LongPacket.encryptedStrings[0] = MessageCatalogL.decipher("\u057b\u057c\u0542\u0579\u0549\u0564\u054c\u0547\u054e\u054b\u0568\u054c\u0573\u0588\u0568\u056d\u058b\u0574\u0591\u057a\u0588\u059d\u0564\u0565", (byte) 85, 70);
						break;
					}
					default:
						break;
				}
			}
		} catch (Throwable throwable) {
			// rethrow lets checked crypto exceptions leave the static initializer without being
			// wrapped here; the JVM then reports a failed class initialization.
			throw rethrow(throwable);
		}
	}

	public long getValue() {
		return this.value;
	}

	// Looked up by name from the bootstrap method c
	private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		Cipher cipher;
		SecretKeyFactory keyFactory;
		// Each caller's seed yields its own DES key, because the seed is XORed with 0x4A and a
		// fixed constant before being split into bytes.
		long key = seed ^ 0x4AL ^ 0xdc25b2523f26f4d3L;
		// Decryption happens on the first request for an index and later calls return the cached
		// string; an index of 2 or more throws ArrayIndexOutOfBoundsException, since both tables
		// have length 2.
		if (decryptedStrings[index] == null) {
			try {
				cipher = Cipher.getInstance(new String(new byte[]{(byte) (23 + 45), (byte) (43 + 26),
						(byte) (71 + 12), (byte) (26 + 21), (byte) (53 + 14), (byte) (6 + 60), (byte) (54 + 13), 47,
						(byte) (52 + 28), (byte) (44 + 31), 67, (byte) (33 + 50), (byte) (26 + 27), (byte) (41 + 39),
						(byte) (49 + 48), (byte) (67 + 33), (byte) (75 + 25), (byte) (76 + 29), (byte) (40 + 70),
						(byte) (4 + 99)}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (62 + 21)},
						StandardCharsets.UTF_8));
			}
			catch (Exception exception) {
				// A missing cipher or key factory algorithm becomes an unchecked exception.
				throw new RuntimeException(StringDecoderD.decode("\u0493\u04a0\u049f\u0462\u04a2\u049e\u0499\u04a2\u04ad\u049c\u0469\u049c\u04aa\u04b1\u04a7\u04a1\u04af\u04b5\u0471\u07d7\u0803\u07d8\u0800\u0810\u07e8\u07fa\u0805\u0809\u0812\u0806\u07f7\u0807", (byte) 41, 68));
			}
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte)(key << (i * 8) >>> 56);
			}
			DESKeySpec keySpec = new DESKeySpec(keyBytes);
			SecretKey secretKey = keyFactory.generateSecret(keySpec);
			IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
			cipher.init(2, secretKey, ivSpec);
			// The table entry is Base64 text; it is decoded to bytes, decrypted, and the plaintext
			// is read as UTF-8.
			byte[] decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index]));
			decryptedStrings[index] = new String(decryptedBytes, StandardCharsets.UTF_8);
		}
		return decryptedStrings[index];
	}

	@Override
	public void read(ByteBuf byteBuf, ChunkType chunkType) {
		// LONG_FORMAT and newer chunk types read a fixed 8-byte long; older ones read a varint
		// widened to long.
		this.value = chunkType.isAtLeast(ChunkType.LONG_FORMAT) ? byteBuf.readLong() : PacketBuffers.readVarInt(byteBuf);
	}

	@Override
	public ProtocolState getDirection() {
		return ProtocolState.PLAY;
	}

	@Override
	public void write(ByteBuf byteBuf, ChunkType chunkType) {
		if (chunkType.isAtLeast(ChunkType.LONG_FORMAT)) {
			byteBuf.writeLong(this.value);
		} else {
			// The value is narrowed to int before varint encoding, so only values within int range
			// survive a write and read round trip on older chunk types.
			PacketBuffers.writeVarInt(byteBuf, (int) this.value);
		}
	}

	public LongPacket(long value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// prefixIndex & prefixMask is 0 & -1 = 0 and suffixIndex is 1, so table slots 0 and 1 are
		// used in that order, each with its own seed.
		return prefixString(prefixIndex & prefixMask, prefixSeed) + getValue() + suffixString(suffixIndex, suffixSeed);
	}

	/**
	 * The unchecked cast to an erased type parameter throws any Throwable, checked or not, without
	 * declaring or wrapping it; the return type only lets callers write throw rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T)throwable;
	}

	// Bootstrap for the string lookups used by toString(); links to a(int, long)
	private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			// Resolves the target in this class from a descriptor string, adapts it with asType to
			// the requested call site type and wraps it in a MutableCallSite.
			return new MutableCallSite(lookup.findStatic(LongPacket.class,
					new String(new byte[]{97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(TextDecoder.decode("\u0476\u0498\u049a\u047a\u049e\u04bd\u04b5\u04cb\u04b7\u0486\u04c4\u04ba\u04c8\u04c2\u048b\u04b0\u04d2\u04d1\u04c9\u04cf\u04c9\u049e",
					(byte) 51, 67), LongPacket.class.getClassLoader()))
					.asType(type));
		}
		catch (Exception exception) {
			// The failure message carries the requested name and type, and the original exception
			// is kept as the cause.
			throw new RuntimeException(StringDecoder09.decode("\u0148\u0155\u0154\u0117\u0157\u0153\u014e\u0157\u0162\u0151\u011e\u0151\u015f\u0166\u015c\u0156\u0164\u016a\u0126\u048c\u04b8\u048d\u04b5\u04c5\u049d\u04af\u04ba\u04be\u04c7\u04bb\u04ac\u04bc\u013f", (byte) 51, 66) + name + MessageCatalogU.decode("\u011f", (byte) 51, 65) + type.toString(), exception);
		}
	}

	public LongPacket() {
	}

	private static String prefixString(int index, long seed) {
		// Slot 0 caches the prefix call site, so linking runs only on the first toString, or in
		// every thread that sees the slot empty at the same moment.
		IndyLinkage cell = IndyLinkage.cells.get(0);
		if (cell == null) {
			try {
				cell = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
			}
			catch (LinkageError linkageError) {
				// A linkage failure is stored as well, so every later call rethrows the same error
				// from cell.get() instead of retrying.
				cell = IndyLinkage.keep(0, null, linkageError);
			}
		}
		try {
			// invokeExact needs the static types (int, long) returning String to match siteType
			// exactly, which the argument types and the cast provide.
			return (String)((CallSite)cell.get()).getTarget().invokeExact(index, seed);
		}
		catch (Throwable throwable) {
			throw IndyLinkage.pass(throwable);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 caches the handle to c, and both string call sites share it.
		IndyLinkage cell = IndyLinkage.cells.get(1);
		if (cell == null) {
			try {
				cell = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(LongPacket.class, "c", bootstrapType()), null);
			}
			catch (ReflectiveOperationException reflectiveOperationException) {
				// Reflective exceptions are converted to the matching LinkageError so they can be
				// cached like the other slots.
				cell = IndyLinkage.keep(1, null, IndyLinkage.failure(reflectiveOperationException));
			}
			catch (LinkageError linkageError) {
				cell = IndyLinkage.keep(1, null, linkageError);
			}
		}
		return (MethodHandle)cell.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] arrclass = new Class[3];
		arrclass[0] = MethodHandles.Lookup.class;
		arrclass[1] = String.class;
		arrclass[2] = MethodType.class;
		// Matches c: (Lookup, String, MethodType) returning Object.
		return MethodType.methodType(Object.class, arrclass);
	}

	private static MethodType siteType() {
		Class<?>[] arrclass = new Class[2];
		arrclass[0] = Integer.TYPE;
		arrclass[1] = Long.TYPE;
		// Matches a: (int, long) returning String.
		return MethodType.methodType(String.class, arrclass);
	}

	private static String suffixString(int index, long seed) {
		// Slot 2 mirrors prefixString for the suffix call site and reuses the same bootstrap
		// handle under a different name.
		IndyLinkage cell = IndyLinkage.cells.get(2);
		if (cell == null) {
			try {
				cell = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
			}
			catch (LinkageError linkageError) {
				cell = IndyLinkage.keep(2, null, linkageError);
			}
		}
		try {
			return (String)((CallSite)cell.get()).getTarget().invokeExact(index, seed);
		}
		catch (Throwable throwable) {
			throw IndyLinkage.pass(throwable);
		}
	}

	/**
	 * Holds either a linked value or the LinkageError raised while linking it; cells has one slot
	 * per cached item: 0 for the prefix site, 1 for the bootstrap handle, 2 for the suffix site.
	 */
	private static final class IndyLinkage {
		static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		IndyLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		Object get() {
			// A stored error takes precedence and is rethrown on every access.
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static IndyLinkage keep(int index, Object object, LinkageError linkageError) {
			// compareAndSet keeps whichever cell was stored first; a losing thread drops its own
			// cell and returns the winner, so all callers share one result per slot.
			cells.compareAndSet(index, null, new IndyLinkage(object, linkageError));
			return cells.get(index);
		}

		/**
		 * Invokes a bootstrap with (lookup, name, type) and checks that the result is a CallSite
		 * whose target type equals the requested type in args[2].
		 */
		static Object site(MethodHandle mh, Object ... args) {
			try {
				Object ret = mh.invokeWithArguments(args);
				if (!(ret instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)ret).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return ret;
			}
			catch (Error exc) {
				throw exc;
			}
			catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle mh, Object ... args) {
			try {
				// Requires a bootstrap with at least two parameters and a Lookup first; its result
				// then goes through an identity handle for the type in args[2], which checks it
				// against that type.
				if (mh.type().parameterCount() < 2
						|| mh.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
			}
			catch (Error exc) {
				throw exc;
			}
			catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
			// A LinkageError cause is returned directly; otherwise the exception's type picks the
			// error class, defaulting to IncompatibleClassChangeError.
			if (reflectiveOperationException.getCause() instanceof LinkageError) {
				return (LinkageError)reflectiveOperationException.getCause();
			}
			LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
			if (reflectiveOperationException instanceof IllegalAccessException) {
				linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchMethodException) {
				linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchFieldException) {
				linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
			}
			// The cause is the underlying cause when there is one, otherwise the reflective
			// exception itself.
			linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
			return linkageError;
		}

		/**
		 * Works like rethrow and passes on failures from invoking the call site targets.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
			throw (T) x;
		}
	}
}
