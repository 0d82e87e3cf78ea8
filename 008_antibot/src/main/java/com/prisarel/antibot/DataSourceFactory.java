/*
 * Builds a HikariConfig-based connection pool on top of AbstractConnectionPool, supplying the data
 * source class, property names, JDBC URL pieces, driver class and default database as strings
 * recovered at run time. Each such string comes from a private accessor that lazily links a
 * CallSite through a shared bootstrap handle, caches it in CallSiteCache, then invokes its (int,
 * long) to String target with an index and key held in static fields. The static initializer must
 * finish before any accessor runs, since it sizes decryptedStrings and encryptedStrings and fills
 * the encrypted slots that method a decodes and memoizes. Instances come from create or
 * createShared, which pass different flag bytes to the superclass; createShared also passes no
 * configurator.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DataSourceFactory extends AbstractConnectionPool {
	/**
	 * Array lengths set in the static initializer; a reads encryptedStrings[index] and writes
	 * decryptedStrings[index] with the same index, so every index an accessor uses must be below
	 * both counts.
	 */
	static int decryptedCount;
	static int encryptedCount;

	/**
	 * decryptedStrings memoizes decoded values by index, where a null slot means not yet decoded;
	 * encryptedStrings holds the Base64 text that a decodes.
	 */
	static String[] decryptedStrings;
	static String[] encryptedStrings;

	/**
	 * Assigned in initStrings and XORed with a constant there to form its eight key bytes.
	 */
	static long keySeed;

	/**
	 * create passes defaultFlags and createShared passes sharedMask, each narrowed to a byte for
	 * the superclass constructor.
	 */
	static int defaultFlags = Integer.reverse(0);
	static int sharedMask;

	/**
	 * Each group below holds the index and key, sometimes with a mask, that one accessor receives;
	 * int indexes are ANDed with their mask and long keys are XORed with theirs at the call.
	 */
	static int dataSourceClassIndex;
	static int dataSourceClassMask;
	static long dataSourceClassKey;

	static int userIndex;
	static int userMask;
	static long userKey;

	static int passIndex;
	static long passKey;
	static long passKeyMask;

	static int portIndex;
	static long portKey;
	static long portKeyMask;

	static int dbIndex;
	static int dbMask;
	static long dbKey;

	static int hostIndex;
	static long hostKey;

	static int removedIndex;
	static int removedMask;
	static long removedKey;

	static int otherRemovedIndex;
	static long otherRemovedKey;
	static long otherRemovedKeyMask;

	static int urlPrefixIndex;
	static long urlPrefixKey;
	static long urlPrefixKeyMask;

	static int hostPortSeparatorIndex;
	static long hostPortSeparatorKey;

	static int portDatabaseSeparatorIndex;
	static int portDatabaseSeparatorMask;
	static long portDatabaseSeparatorKey;

	static int driverClassIndex;
	static long driverClassKey;

	static int defaultDatabaseIndex;
	static int defaultDatabaseMask;
	static long defaultDatabaseKey;

	static {
		// Every index, mask and key is assigned first, then the counts size the arrays, and only
		// then does initStrings run, because it writes into encryptedStrings.
		sharedMask = Integer.reverse(Integer.MIN_VALUE);
		defaultDatabaseIndex = Integer.reverse(0);
		defaultDatabaseMask = -1 >>> 213 | -1 << -213;
		defaultDatabaseKey = Long.reverse(3603057411246361410L);
		driverClassIndex = (32 >>> 37 | 32 << -37) & ~0;
		driverClassKey = Long.reverse(3603057411246361410L);
		urlPrefixIndex = (1073741824 >>> 221 | 1073741824 << -221) & ~0;
		urlPrefixKey = Long.reverse(-7061466506366973118L);
		urlPrefixKeyMask = Long.reverse(-6052837899185946624L);
		hostPortSeparatorIndex = Integer.reverse(-1073741824);
		hostPortSeparatorKey = Long.reverse(3603057411246361410L);
		portDatabaseSeparatorIndex = (67108864 >>> 248 | 67108864 << -248) & ~0;
		portDatabaseSeparatorMask = Integer.reverse(-1);
		portDatabaseSeparatorKey = Long.reverse(3603057411246361410L);
		dataSourceClassIndex = 320 >>> 166 | 320 << ~166 + 1;
		dataSourceClassMask = Integer.reverse(-1);
		dataSourceClassKey = Long.reverse(3603057411246361410L);
		userIndex = Integer.reverse(1610612736);
		userMask = (-1 >>> 149 | -1 << ~149 + 1) & ~0;
		userKey = Long.reverse(3603057411246361410L);
		passIndex = Integer.reverse(-536870912);
		passKey = Long.reverse(-7061466506366973118L);
		passKeyMask = Long.reverse(-6052837899185946624L);
		portIndex = 16384 >>> 139 | 16384 << ~139 + 1;
		portKey = Long.reverse(-7061466506366973118L);
		portKeyMask = Long.reverse(-6052837899185946624L);
		dbIndex = (1073741826 >>> 94 | 1073741826 << ~94 + 1) & ~0;
		dbMask = Integer.reverse(-1);
		dbKey = Long.reverse(3603057411246361410L);
		hostIndex = (80 >>> 195 | 80 << -195) & ~0;
		hostKey = Long.reverse(3603057411246361410L);
		removedIndex = 360448 >>> 175 | 360448 << ~175 + 1;
		removedMask = Integer.reverse(-1);
		removedKey = Long.reverse(3603057411246361410L);
		otherRemovedIndex = 12288 >>> 202 | 12288 << -202;
		otherRemovedKey = Long.reverse(-7061466506366973118L);
		otherRemovedKeyMask = Long.reverse(-6052837899185946624L);
		decryptedCount = 425984 >>> 79 | 425984 << ~79 + 1;
		encryptedCount = Integer.reverse(-1342177280);
		decryptedStrings = new String[decryptedCount];
		encryptedStrings = new String[encryptedCount];
		initStrings();
	}

	/**
	 * Builds an eight-byte key from keySeed, initializes a cipher with a zero IV, then fills
	 * encryptedStrings from the decoder classes; any failure, checked or not, leaves through
	 * sneakyThrow and so aborts class initialization.
	 */
	private static void initStrings() {
		try {
			keySeed = 4814828986549207161L;
			long key = keySeed ^ 0x87c6c738791fb968L;
			Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

			byte keyBytes[] = new byte[8];
			// Bytes are taken most significant first: byte 0 is key >>> 56, and for count 1 the
			// left shift by 8 drops the top byte so >>> 56 leaves the second; key
			// 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
			keyBytes[0] = (byte) (key >>> 56);
			for (int count = 1; count < 8; count++) {
				keyBytes[count] = (byte) (key << 8 * count >>> 56);
			}
			// A zero-filled eight-byte array serves as the initialization vector.
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8]));

			// With id set to 1 the loop runs once, for index 0, so the case 0 branch fills slots 0
			// through 12; encryptedCount below 13 would end initialization with
			// ArrayIndexOutOfBoundsException.
			int id = 1;
			for (int index = 0; index < id; index++) {
				switch (index) {
				case 0:
					encryptedStrings[0] = CodeDecoder.decrypt("", (byte) 100, 66);
					encryptedStrings[1] = TextDecoder.reveal("", (byte) 100, 69);
					encryptedStrings[2] = ValueDecoder.unmask("", (byte) 100, 70);
					encryptedStrings[3] = NameDecoder.unmask("", (byte) 100, 70);
					encryptedStrings[4] = KeyDecoder.unmask("", (byte) 100, 70);
					encryptedStrings[5] = KeyDecoder.unscramble("", (byte) 100, 67);
					encryptedStrings[6] = ExceptionStrings.decrypt("", (byte) 100, 66);
					encryptedStrings[7] = CipherMessageDecoder.decrypt("", (byte) 100, 66);
					encryptedStrings[8] = CipherMessageDecoder.unmask("", (byte) 100, 70);
					encryptedStrings[9] = ErrorStrings.reveal("", (byte) 100, 69);
					encryptedStrings[10] = CipherFailureFactory.unmask("", (byte) 100, 70);
					encryptedStrings[11] = NameDecoder.unscramble("", (byte) 100, 67);
					encryptedStrings[12] = ChatStrings.resolve("", (byte) 100, 68);
					break;
				case 1:
					encryptedStrings[0] = SymbolDecoder.reveal("", (byte) 100, 69);
					encryptedStrings[1] = TokenDecoder.unscramble("", (byte) 100, 67);
					encryptedStrings[2] = BitDecoder.decrypt("", (byte) 100, 66);
					encryptedStrings[3] = LabelDecoder.reveal("", (byte) 100, 69);
					encryptedStrings[4] = MessageDecoder.decode("", (byte) 100, 65);
					encryptedStrings[5] = PhraseDecoder.unmask("", (byte) 100, 70);
					encryptedStrings[6] = CodeDecoder.resolve("", (byte) 100, 68);
					encryptedStrings[7] = CipherFailureFactory.unmask("", (byte) 100, 70);
					encryptedStrings[8] = ConfigStrings.decode("", (byte) 100, 65);
					encryptedStrings[9] = Decryptor.decrypt("", (byte) 100, 66);
					encryptedStrings[10] = ChatStrings.unmask("", (byte) 100, 70);
					encryptedStrings[11] = CipherMessageDecoder.unmask("", (byte) 100, 70);
					encryptedStrings[12] = ValueDecoder.decode("", (byte) 100, 65);
					break;
				case 2:
					encryptedStrings[0] = CipherMessageDecoder.resolve("", (byte) 100, 68);
					break;
				case 4:
					encryptedStrings[0] = SymbolDecoder.reveal("", (byte) 100, 69);
					break;
				}
			}
		} catch (Throwable t) {
			// sneakyThrow rethrows the original throwable unchanged, so checked exceptions escape
			// the static initializer without wrapping.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Same as the seven-argument create with a null configurator.
	 */
	public static DataSourceFactory create(BotPlugin<?> plugin, String user, String pass, String port, String db, Properties props) {
		return create(plugin, user, pass, port, db, props, null);
	}

	/**
	 * Decrypts and caches the string at the given index. Looked up by name from the bootstrap method.
	 */
	private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The DES key is the caller's seed XORed with two constants; callers pass a key field,
		// sometimes already XORed with its mask field.
		long derivedKey = seed;
		derivedKey ^= 0x35L;
		derivedKey ^= 0x87c6c738791fb968L;
		// Only a null slot triggers decoding, so a later call with the same index returns the
		// cached string even if it passes a different seed.
		if (decryptedStrings[index] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				// Failure to obtain the cipher or key factory becomes an unchecked
				// RuntimeException, while failures in init and doFinal surface as the checked
				// exceptions this method declares.
				throw new RuntimeException(CipherDecoder.unscramble("", (byte) 74, 67));
			}
			byte key[] = new byte[8];
			// Same most-significant-first byte split as in initStrings.
			key[0] = (byte) (derivedKey >>> 56);
			for (int count = 1; count < 8; count++) {
				key[count] = (byte) (derivedKey << 8 * count >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)),
					new IvParameterSpec(new byte[8]));
			// Base64-decodes the stored text, decrypts it and reads the result as UTF-8; a null
			// encrypted slot makes the Base64 decoder throw NullPointerException.
			decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
		}
		return decryptedStrings[index];
	}

	@Override
	protected void configure(HikariConfig config, String user, String pass, String port, String db, String host) {
		// Property names come from the accessors, while the user, pass, port, db and host
		// arguments are passed through unchanged as the values.
		config.setDataSourceClassName(dataSourceClassName(dataSourceClassIndex & dataSourceClassMask, dataSourceClassKey));
		config.addDataSourceProperty(userProperty(userIndex & userMask, userKey), user);
		config.addDataSourceProperty(passProperty(passIndex, passKey ^ passKeyMask), pass);
		config.addDataSourceProperty(portProperty(portIndex, portKey ^ portKeyMask), port);
		config.addDataSourceProperty(dbProperty(dbIndex & dbMask, dbKey), db);
		config.addDataSourceProperty(hostProperty(hostIndex, hostKey), host);
	}

	/**
	 * Bootstrap method that links call sites to the string decryptor.
	 */
	static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(DataSourceFactory.class,
					new String(new byte[] {97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(MessageDecoder.resolve("", (byte) 26, 68),
							DataSourceFactory.class.getClassLoader()))
					.asType(type));
		} catch (Exception e) {
			throw new RuntimeException(ChatStrings.decode("", (byte) 26, 65) + name + ErrorStrings.decode("", (byte) 26, 65) + type.toString(), e);
		}
	}

	@Override
	protected void applyTimeoutProperty(Properties properties, boolean isTimeoutSupported) {
		// The superclass applies its timeout handling first, and the two keys from removedProperty
		// and otherRemovedProperty are removed afterwards, so they are absent whatever the
		// superclass put there.
		super.applyTimeoutProperty(properties, isTimeoutSupported);
		properties.remove(removedProperty(removedIndex & removedMask, removedKey));
		properties.remove(otherRemovedProperty(otherRemovedIndex, otherRemovedKey ^ otherRemovedKeyMask));
	}

	@Override
	protected String buildJdbcUrl(String host, String port, String db) {
		// Concatenates prefix, host, separator, port, separator, db; host "h", port "p" and db "d"
		// give prefix + "h" + first separator + "p" + second separator + "d".
		return urlPrefix(urlPrefixIndex, urlPrefixKey ^ urlPrefixKeyMask)
		+ host + hostPortSeparator(hostPortSeparatorIndex, hostPortSeparatorKey)
		+ port + portDatabaseSeparator(portDatabaseSeparatorIndex & portDatabaseSeparatorMask, portDatabaseSeparatorKey)
		+ db;
	}

	@Override
	protected String getDriverClassName() {
		// The driver class name is recovered through cell 12 on each call, with decoding memoized
		// in a.
		return driverClassName(driverClassIndex, driverClassKey);
	}

	@Override
	protected String getDefaultDatabase() {
		// Recovered through cell 13, with the index masked before the call.
		return defaultDatabase(defaultDatabaseIndex & defaultDatabaseMask, defaultDatabaseKey);
	}

	DataSourceFactory(BotPlugin<?> plugin, String user, String pass, String port, String db, Properties properties, Consumer<HikariConfig> configurator, byte flags) {
		// The database type is fixed as DATA_SOURCE; the other arguments and flags go to the
		// superclass unchanged.
		super(DatabaseType.DATA_SOURCE, plugin, user, pass, port, db, properties, configurator, flags);
	}

	public static DataSourceFactory create(BotPlugin<?> plugin, String user, String pass, String port, String db, Properties properties, Consumer<HikariConfig> configurator) {
		// Uses defaultFlags, whereas createShared uses sharedMask.
		return new DataSourceFactory(plugin, user, pass, port, db, properties, configurator, (byte) (defaultFlags));
	}

	public static DataSourceFactory createShared(BotPlugin<?> plugin, String user, String pass, String port, String db, Properties properties) {
		// Same as create but with sharedMask as flags and no configurator.
		return new DataSourceFactory(plugin, user, pass, port, db, properties, null, (byte) (sharedMask));
	}

	/**
	 * The unchecked cast to T is erased, so any throwable, checked or not, is thrown as is; the
	 * RuntimeException return type lets callers write throw sneakyThrow(t) although it never
	 * returns.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Uses cell 0: the first call links a call site through bootstrapHandle with an empty name and
	 * the type from decryptType, and a LinkageError is stored as well, so later calls rethrow that
	 * same error instead of retrying.
	 */
	private static String dataSourceClassName(int index, long key) {
		CallSiteCache cached = CallSiteCache.cells.get(0);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(0, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError e) {
				cached = CallSiteCache.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the target to be exactly (int, long) to String, which link checks
			// against decryptType before the cell is stored.
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * Cell 1 holds the bootstrap handle shared by every accessor, looked up as a static method
	 * with the bootstrapType signature; reflective failures are turned into a LinkageError by
	 * failure before being stored.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCache cached = CallSiteCache.cells.get(1);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(1,
						MethodHandles.lookup().findStatic(DataSourceFactory.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException re) {
				cached = CallSiteCache.keep(1, null, CallSiteCache.failure(re));
			} catch (LinkageError le) {
				cached = CallSiteCache.keep(1, null, le);
			}
		}
		return (MethodHandle) cached.get();
	}

	private static MethodType bootstrapType() {
		// (Lookup, String, MethodType) to Object, the same shape as method c.
		Class<?>[] clazz = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, clazz);
	}

	private static MethodType decryptType() {
		// Matches the (int, long) arguments every accessor passes and the String it casts the
		// result to.
		Class<?>[] clazz = new Class<?>[] {int.class, long.class};
		return MethodType.methodType(String.class, clazz);
	}

	private static String userProperty(int index, long key) {
		// Same linking and invocation pattern as dataSourceClassName, on cell 2.
		CallSiteCache cached = CallSiteCache.cells.get(2);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(2, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError e) {
				cached = CallSiteCache.keep(2, null, e);
			}
		}
		try {
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	private static String passProperty(int index, long key) {
		// Same pattern, on cell 3.
		CallSiteCache cached = CallSiteCache.cells.get(3);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(3, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError e) {
				cached = CallSiteCache.keep(3, null, e);
			}
		}
		try {
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	private static String portProperty(int index, long key) {
		// Same pattern, on cell 4.
		CallSiteCache cached = CallSiteCache.cells.get(4);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(4, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError e) {
				cached = CallSiteCache.keep(4, null, e);
			}
		}
		try {
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	private static String dbProperty(int index, long key) {
		// Same pattern, on cell 5.
		CallSiteCache cached = CallSiteCache.cells.get(5);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(5, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError e) {
				cached = CallSiteCache.keep(5, null, e);
			}
		}
		try {
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	private static String hostProperty(int index, long key) {
		// Same pattern, on cell 6.
		CallSiteCache cached = CallSiteCache.cells.get(6);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(6, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError e) {
				cached = CallSiteCache.keep(6, null, e);
			}
		}
		try {
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	private static String removedProperty(int index, long key) {
		// Same pattern, on cell 7.
		CallSiteCache cached = CallSiteCache.cells.get(7);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(7, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError e) {
				cached = CallSiteCache.keep(7, null, e);
			}
		}
		try {
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	private static String otherRemovedProperty(int index, long key) {
		// Same pattern, on cell 8.
		CallSiteCache cached = CallSiteCache.cells.get(8);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(8, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError e) {
				cached = CallSiteCache.keep(8, null, e);
			}
		}
		try {
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	private static String urlPrefix(int index, long key) {
		// Same pattern, on cell 9.
		CallSiteCache cached = CallSiteCache.cells.get(9);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(9, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError e) {
				cached = CallSiteCache.keep(9, null, e);
			}
		}
		try {
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	private static String hostPortSeparator(int index, long key) {
		// Same pattern, on cell 10.
		CallSiteCache cached = CallSiteCache.cells.get(10);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(10, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError e) {
				cached = CallSiteCache.keep(10, null, e);
			}
		}
		try {
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	private static String portDatabaseSeparator(int index, long key) {
		// Same pattern, on cell 11.
		CallSiteCache cached = CallSiteCache.cells.get(11);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(11, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError e) {
				cached = CallSiteCache.keep(11, null, e);
			}
		}
		try {
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	private static String driverClassName(int index, long key) {
		// Same pattern, on cell 12.
		CallSiteCache cached = CallSiteCache.cells.get(12);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(12, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError e) {
				cached = CallSiteCache.keep(12, null, e);
			}
		}
		try {
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	private static String defaultDatabase(int index, long key) {
		// Same pattern, on cell 13.
		CallSiteCache cached = CallSiteCache.cells.get(13);
		if (cached == null) {
			try {
				cached = CallSiteCache.keep(13, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError e) {
				cached = CallSiteCache.keep(13, null, e);
			}
		}
		try {
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * Lazily linked call sites and method handles, kept once per cell together with any linkage failure.
	 */
	private static final class CallSiteCache {
		/**
		 * Fourteen cells: 0 and 2 through 13 hold call sites for the accessors, and 1 holds the
		 * bootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteCache> cells =
				new AtomicReferenceArray<CallSiteCache>(14);
		final Object value;
		final LinkageError error;

		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps only the first cell stored at an index; a thread that loses the race
		 * gets the winner's cell back, so all callers share one call site or one error even if
		 * several linked concurrently.
		 */
		static CallSiteCache keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteCache(value, error));
			return cells.get(index);
		}

		/**
		 * A stored error is thrown on every call, so a failed link is never retried.
		 */
		Object get() {
			if (error != null) throw error;
			return value;
		}

		/**
		 * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
		 * type equals the requested type; Errors pass through unchanged and any other throwable is
		 * wrapped in BootstrapMethodError.
		 */
		static Object link(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) throw new ClassCastException();
				// args[2] is the requested MethodType, because accessors pass lookup, name and
				// type in that order.
				if (!((CallSite) result).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				// Requires a bootstrap with more than one parameter whose first is a Lookup;
				// otherwise it throws BootstrapMethodError.
				if (1 < bootstrap.type().parameterCount()
						&& bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					Object result = bootstrap.invokeWithArguments(args);
					// The identity handle for the class in args[2] casts the bootstrap result to
					// that class, so a mismatched result fails with ClassCastException, which is
					// wrapped below.
					return MethodHandles.identity((Class<?>) args[2]).invoke(result);
				}
				throw new BootstrapMethodError();
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException re) {
			// A LinkageError cause is returned as is; otherwise the exception kind selects
			// IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
			// IncompatibleClassChangeError as the fallback.
			if (re.getCause() instanceof LinkageError)
				return (LinkageError) re.getCause();
			LinkageError error = new IncompatibleClassChangeError(re.getMessage());
			if (re instanceof IllegalAccessException) error = new IllegalAccessError(re.getMessage());
			if (re instanceof NoSuchMethodException) error = new NoSuchMethodError(re.getMessage());
			if (re instanceof NoSuchFieldException) error = new NoSuchFieldError(re.getMessage());
			// The cause is the original cause when present, else the reflective exception itself,
			// so the stack trace leads back to the lookup failure.
			error.initCause(re.getCause() == null ? re : re.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
			throw (T) t;
		}
	}
}
