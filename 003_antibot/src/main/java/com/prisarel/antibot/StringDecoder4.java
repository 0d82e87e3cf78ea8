/*
 * Base64-encodes and decodes strings and byte arrays, and builds its error messages by decrypting
 * stored text on demand. Each message comes from a linkSite method, which links a call site once
 * and keeps it in a CallSiteLinkage cell. The call site's target is the method a, which turns an
 * (index, key) pair into a DES key and caches the decrypted text per index. The static block must
 * size both tables before it calls loadEncryptedStrings, because that method writes into
 * encryptedStrings.
 */
package com.prisarel.antibot;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class StringDecoder4 {

	/**
	 * Index and key halves handed to linkSite0 when decodeString gets null; the key and mask are
	 * XORed before the call, and a then mixes in its own constants, so all three must stay in step
	 * with the stored entry.
	 */
	private static int decodeNullIndex = Integer.reverse( 0 );

	private static long decodeNullKey = Long.reverse( -4227099760633162189L );

	private static long decodeNullMask = Long.reverse( 8070450532247928832L );

	/**
	 * The decodeError, encodeNull and encodeBytesNull groups are set in the static block and
	 * follow the same index, key and mask pattern.
	 */
	private static int decodeErrorIndex;

	private static long decodeErrorKey;

	private static long decodeErrorMask;

	private static int encodeNullIndex;

	private static long encodeNullKey;

	private static long encodeNullMask;

	private static int encodeBytesNullIndex;

	private static long encodeBytesNullKey;

	/**
	 * Sizes of the two tables; encryptedStrings needs at least four slots because
	 * loadEncryptedStrings writes indices 0 to 3, and every index passed to a must be below both
	 * sizes.
	 */
	private static int cacheSize;

	private static int tableSize;

	/**
	 * One slot per index, null until a first decrypts that entry.
	 */
	private static String[] decryptedCache;

	private static String[] encryptedStrings;

	private static long keySeed;

	public static String decodeString( String input ) {
		if( input == null ) {
			throw new IllegalArgumentException( linkSite0( decodeNullIndex, decodeNullKey ^ decodeNullMask ) );
		} else {
			byte[] utf8Bytes = input.getBytes( StandardCharsets.UTF_8 );
			byte[] decoded = decodeBytes( utf8Bytes );
			// The bytes are turned back into text with the platform default charset.
			return new String( decoded );
		}
	}

	public static byte[] decodeBytes( byte[] input ) {
		try {
			// The basic decoder rejects malformed input with IllegalArgumentException, which lands
			// in the catch below.
			return Base64.getDecoder().decode( input );
		} catch ( Exception exception ) {
			// The original exception is kept as the cause.
			throw new RuntimeException( linkSite1( decodeErrorIndex, decodeErrorKey ^ decodeErrorMask ), exception );
		}
	}

	public static String encodeString( String input ) {
		if( input == null ) {
			throw new IllegalArgumentException( linkSite2( encodeNullIndex, encodeNullKey ^ encodeNullMask ) );
		} else {
			byte[] utf8Bytes = input.getBytes( StandardCharsets.UTF_8 );
			return encodeBytes( utf8Bytes );
		}
	}

	/**
	 * Runs once from the static block; any failure, checked or not, leaves through rethrow and so
	 * fails class initialisation.
	 */
	private static void loadEncryptedStrings() {
		try {
			keySeed = -3717076561903850845L;
			long key = keySeed ^ 0xe4ca1237fbb71931L;
			Cipher cipher = Cipher.getInstance( new String( new byte[] {} , StandardCharsets.UTF_8 ) );
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance( new String( new byte[] {} , StandardCharsets.UTF_8 ) );
			// spread the 64-bit key over the DES key bytes, most significant byte first
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (int) (key >>> 56);
			int keyIndex = 1;

			while( keyIndex < 8 ) {
				// Shifting left by 8 times keyIndex bits and then right by 56 isolates byte
				// keyIndex counted from the top; for key 0x0102030405060708, keyIndex 3 gives
				// 0x04.
				keyBytes[keyIndex] = (byte) (int) (key << (keyIndex << 3) >>> 56);
				++keyIndex;
			}

			cipher.init( Cipher.DECRYPT_MODE, keyFactory.generateSecret( new DESKeySpec( keyBytes ) ), new IvParameterSpec( new byte[8] ) );
			int count = 1;
			int step = 0;

			// The loop runs the switch once per step while step is below count; step 0 fills
			// indices 0 to 3.
			while( step < count ) {
				switch( step ) {
				case 0:
					encryptedStrings[0] = StringDecoder8.unmask("", (byte) 9, 67);
					encryptedStrings[1] = ChannelStringsG.decipher("", (byte) 9, 70);
					encryptedStrings[2] = StringDecoder.decode("", (byte) 9, 66);
					encryptedStrings[3] = CipherUtil.unscramble("", (byte) 9, 69);
					break;
				case 1:
					encryptedStrings[0] = CipherUtil.restore("", (byte) 9, 68);
					encryptedStrings[1] = CipherUtil.reveal("", (byte) 9, 65);
					encryptedStrings[2] = ConnectionLimiter.unscramble("", (byte) 9, 69);
					encryptedStrings[3] = StringDecoder7.decipher("", (byte) 9, 70);
					break;
				case 2:
					encryptedStrings[0] = ConnectionLimiter.decode("", (byte) 9, 66);
					break;
				case 4:
					encryptedStrings[0] = CipherUtil.restore("", (byte) 9, 68);
					break;
				default:
					break;
				}

				++step;
			}

		} catch ( Throwable thrown ) {
			// Lets a checked exception from the crypto calls escape without a throws clause.
			throw rethrow( thrown );
		}
	}

	public static String encodeBytes( byte[] input ) {
		if( input == null ) {
			throw new IllegalArgumentException( linkSite3( encodeBytesNullIndex, encodeBytesNullKey ) );
		}
		// An empty array gives an empty string.
		return new String( Base64.getEncoder().encode( input ) );
	}

	// binds a call site to the decrypting method "a", looked up by name
	private static Object bootstrapCallSite( MethodHandles.Lookup lookup, String name, MethodType type ) {
		try {
			// asType adapts the found handle to the requested type, so the target's type equals
			// the one CallSiteLinkage.site compares against.
			return new MutableCallSite( lookup.findStatic( StringDecoder4.class, new String( new byte[] {97}, StandardCharsets.UTF_8 ), MethodType.fromMethodDescriptorString( EncodedStringDecoder2.decode("", (byte) 46, 66), StringDecoder4.class.getClassLoader() ) ).asType( type ) );
		} catch ( Exception exception ) {
			// The message joins the requested name and type so a failed link can be traced to its
			// request.
			throw new RuntimeException( MessageSender.decipher("", (byte) 46, 70) + name + ChannelStringsH.unmask("", (byte) 46, 67) + type.toString(), exception );
		}
	}

	// decrypts and caches the entry at the given index
	private static String a( int index, long key ) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// XORing with 14 and with the same constant loadEncryptedStrings uses means a given
		// (index, key) pair always yields the same DES key.
		key = (14L ^ key) ^ 0xe4ca1237fbb71931L;
		// Only the first call for an index decrypts; later calls return the stored string.
		if( decryptedCache[index] == null ) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance( new String( new byte[] {} , StandardCharsets.UTF_8 ) );
				keyFactory = SecretKeyFactory.getInstance( new String( new byte[] {} , StandardCharsets.UTF_8 ) );
			} catch ( Exception exception ) {
				// The underlying exception is not attached here.
				throw new RuntimeException( EncodedStringDecoder2.decipher("", (byte) 46, 70) );
			}

			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (int) (key >>> 56);
			int keyIndex = 1;

			while( keyIndex < 8 ) {
				keyBytes[keyIndex] = (byte) (int) (key << (keyIndex << 3) >>> 56);
				++keyIndex;
			}

			cipher.init( Cipher.DECRYPT_MODE, keyFactory.generateSecret( new DESKeySpec( keyBytes ) ), new IvParameterSpec( new byte[8] ) );
			// Base64 decoding comes first, then DES decryption, then UTF-8 decoding; a key that
			// does not match the entry surfaces as the declared BadPaddingException.
			decryptedCache[index] = new String( cipher.doFinal( Base64.getDecoder().decode( encryptedStrings[index] ) ), StandardCharsets.UTF_8 );
		}

		return decryptedCache[index];
	}

	/**
	 * Generic sneaky throw: callers write throw rethrow(x), so the compiler sees a throw while the
	 * real throwable escapes unchecked.
	 */
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
		throw (T) thrown;
	}

	/**
	 * Links cell 0 on first use and invokes its target with index and key; a stored linking error
	 * is thrown again on every later call.
	 */
	private static String linkSite0( int index, long key ) {
		Object linked = CallSiteLinkage.cells.get( 0 );
		if( linked == null ) {
			try {
				// The bootstrap receives a Lookup, a name and linkSiteType, matching
				// bootstrapType.
				linked = CallSiteLinkage.keep( 0, CallSiteLinkage.site( bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", linkSiteType() ), (LinkageError)null );
			} catch ( LinkageError error ) {
				linked = CallSiteLinkage.keep( 0, (Object)null, error );
			}
		}

		try {
			// invokeExact needs the call to match (int, long)String exactly, which the String cast
			// and the int and long arguments supply; any mismatch throws WrongMethodTypeException.
			String result = (String)((CallSite) ((CallSiteLinkage)linked).get()).getTarget().invokeExact( index, key );
			return result;
		} catch ( Throwable thrown ) {
			throw CallSiteLinkage.pass( thrown );
		}
	}

	/**
	 * Cell 1 holds the bootstrap handle shared by all four link sites, so it is looked up once.
	 */
	private static MethodHandle bootstrapHandle() {
		Object linked = CallSiteLinkage.cells.get( 1 );
		if( linked == null ) {
			try {
				linked = CallSiteLinkage.keep( 1, MethodHandles.lookup().findStatic( StringDecoder4.class, "", bootstrapType() ), (LinkageError)null );
			} catch ( ReflectiveOperationException exception ) {
				// Reflective failures become LinkageErrors so they can be stored and rethrown like
				// the others.
				linked = CallSiteLinkage.keep( 1, (MethodHandle)null, CallSiteLinkage.failure( exception ) );
			} catch ( LinkageError error ) {
				linked = CallSiteLinkage.keep( 1, (Object)null, error );
			}
		}

		return (MethodHandle) ((CallSiteLinkage)linked).get();
	}

	private static MethodType bootstrapType() {
		Class[] parameters = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType( Object.class, parameters );
	}

	private static MethodType linkSiteType() {
		Class[] parameters = new Class[] {Integer.TYPE, Long.TYPE};
		return MethodType.methodType( String.class, parameters );
	}

	/**
	 * Same as linkSite0 on cell 2, used by the decodeBytes error path.
	 */
	private static String linkSite1( int index, long key ) {
		Object linked = CallSiteLinkage.cells.get( 2 );
		if( linked == null ) {
			try {
				linked = CallSiteLinkage.keep( 2, CallSiteLinkage.site( bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", linkSiteType() ), (LinkageError)null );
			} catch ( LinkageError error ) {
				linked = CallSiteLinkage.keep( 2, (Object)null, error );
			}
		}

		try {
			String result = (String)((CallSite) ((CallSiteLinkage)linked).get()).getTarget().invokeExact( index, key );
			return result;
		} catch ( Throwable thrown ) {
			throw CallSiteLinkage.pass( thrown );
		}
	}

	/**
	 * Same pattern on cell 3, used when encodeString gets null.
	 */
	private static String linkSite2( int index, long key ) {
		Object linked = CallSiteLinkage.cells.get( 3 );
		if( linked == null ) {
			try {
				linked = CallSiteLinkage.keep( 3, CallSiteLinkage.site( bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", linkSiteType() ), (LinkageError)null );
			} catch ( LinkageError error ) {
				linked = CallSiteLinkage.keep( 3, (Object)null, error );
			}
		}

		try {
			String result = (String)((CallSite) ((CallSiteLinkage)linked).get()).getTarget().invokeExact( index, key );
			return result;
		} catch ( Throwable thrown ) {
			throw CallSiteLinkage.pass( thrown );
		}
	}

	/**
	 * Same pattern on cell 4, used when encodeBytes gets null; here the key is passed without a
	 * mask.
	 */
	private static String linkSite3( int index, long key ) {
		byte cell = 4;
		Object linked = CallSiteLinkage.cells.get( cell );
		if( linked == null ) {
			try {
				linked = CallSiteLinkage.keep( cell, CallSiteLinkage.site( bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", linkSiteType() ), (LinkageError)null );
			} catch ( LinkageError error ) {
				linked = CallSiteLinkage.keep( cell, (Object)null, error );
			}
		}

		try {
			String result = (String)((CallSite) ((CallSiteLinkage)linked).get()).getTarget().invokeExact( index, key );
			return result;
		} catch ( Throwable thrown ) {
			throw CallSiteLinkage.pass( thrown );
		}
	}

	static {
		// Each x >>> n | x << -n form is a 32-bit right rotation by n mod 32, since Java keeps
		// only the low five bits of an int shift count; ~n + 1 equals -n, and & ~0 leaves the
		// value unchanged.
		decodeErrorIndex = ( 8 >>> 195 | 8 << ~195 + 1 ) & ~0;
		decodeErrorKey = Long.reverse( -4227099760633162189L );
		decodeErrorMask = Long.reverse( 8070450532247928832L );
		encodeNullIndex = Integer.reverse( 1073741824 );
		encodeNullKey = Long.reverse( -4227099760633162189L );
		encodeNullMask = Long.reverse( 8070450532247928832L );
		encodeBytesNullIndex = ( -1073741824 >>> 30 | -1073741824 << ~30 + 1 ) & ~0;
		encodeBytesNullKey = Long.reverse( -5380021265240009165L );
		cacheSize = 16777216 >>> 214 | 16777216 << -214;
		tableSize = ( 262144 >>> 80 | 262144 << ~80 + 1 ) & ~0;
		// Both arrays must exist before the next call, which fills encryptedStrings.
		decryptedCache = new String[cacheSize];
		encryptedStrings = new String[tableSize];
		loadEncryptedStrings();
	}

	// holds each linked call site or the error its linking raised
	private static final class CallSiteLinkage {

		/**
		 * Cells 0, 2, 3 and 4 hold call sites; cell 1 holds the bootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>( 5 );

		final Object value;

		final LinkageError error;

		CallSiteLinkage( Object value, LinkageError error ) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep( int cell, Object value, LinkageError error ) {
			// Only the first writer's entry is stored; a losing thread gets the winner's entry, so
			// every caller sees one shared result.
			cells.compareAndSet( cell, null, new CallSiteLinkage( value, error ) );
			return cells.get( cell );
		}

		Object get() {
			if( error != null ) {
				// A stored error is thrown on every access, so a failed link fails the same way
				// each time.
				throw error;
			}
			return value;
		}

		static Object site( MethodHandle bootstrap, Object... arguments ) {
			try {
				Object made = bootstrap.invokeWithArguments( arguments );
				// The bootstrap must return a CallSite whose target type equals the requested type
				// in arguments[2]; otherwise the failure is wrapped as BootstrapMethodError.
				if( !(made instanceof CallSite) ) {
					throw new ClassCastException();
				}
				if( !((CallSite) made).getTarget().type().equals( arguments[2] ) ) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch ( Error error ) {
				throw error;
			} catch ( Throwable thrown ) {
				throw new BootstrapMethodError( thrown );
			}
		}

		static Object constant( MethodHandle bootstrap, Object... arguments ) {
			try {
				if( bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType( 0 ) != MethodHandles.Lookup.class ) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity( (Class<?>) arguments[2] ).invoke( bootstrap.invokeWithArguments( arguments ) );
			} catch ( Error error ) {
				throw error;
			} catch ( Throwable thrown ) {
				throw new BootstrapMethodError( thrown );
			}
		}

		static LinkageError failure( ReflectiveOperationException thrown ) {
			// A LinkageError cause is returned as is; otherwise the later checks override the
			// earlier ones, so NoSuchMethodException becomes NoSuchMethodError and other types
			// fall back to IncompatibleClassChangeError.
			if( thrown.getCause() instanceof LinkageError ) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError( thrown.getMessage() );
			if( thrown instanceof IllegalAccessException ) {
				error = new IllegalAccessError( thrown.getMessage() );
			}
			if( thrown instanceof NoSuchMethodException ) {
				error = new NoSuchMethodError( thrown.getMessage() );
			}
			if( thrown instanceof NoSuchFieldException ) {
				error = new NoSuchFieldError( thrown.getMessage() );
			}
			// The cause is the original's cause when present, else the exception itself.
			error.initCause( thrown.getCause() == null ? thrown : thrown.getCause() );
			return error;
		}

		/**
		 * Same unchecked rethrow as the outer class's rethrow.
		 */
		static <T extends Throwable> RuntimeException pass( Throwable thrown ) throws T {
			throw (T) thrown;
		}
	}
}
