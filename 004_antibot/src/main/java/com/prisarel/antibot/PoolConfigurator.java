/*
 * Configures a Hikari connection pool from a ServerSpec: the overrides set a data source class and
 * five data source properties, build a connection URL from host, port and token, strip two keys
 * from optional properties and name a default driver. Each literal those overrides use comes from
 * a private helper that takes an int index and a long seed. Each helper lazily links a call site
 * through a bootstrap method, caches it in a shared 13-cell array and invokes its target. Method a
 * decrypts the Base64 text in encryptedStrings at the given index with DES and caches the result
 * in decryptedStrings. The static initializer must fill both arrays before any override runs.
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

/**
 * Builds and applies Hikari connection pool configuration for the plugin.
 *
 * @see #create(PluginAccess, ServerSpec, Consumer)
 * @see #createDefault(PluginAccess, ServerSpec)
 */
public class PoolConfigurator extends AbstractPoolDataSource {
	/**
	 * Each group of SeedInt, SeedLong and SeedMask fields supplies the (int, long) pair for one
	 * helper below; the int becomes the array index and the long the key seed, sometimes after
	 * being combined with its mask by & or ^.
	 */
	private static int urlSeedInt;
	private static int tokenSeparatorSeedInt;
	private static long labelKeySeedLong;
	private static long portSeparatorSeedLong;
	private static long tokenSeparatorSeedLong;
	private static long tokenSeparatorSeedMask;
	/**
	 * Initialized at declaration rather than in the static block; static initializers run in
	 * textual order, so this and the other declared values are set before the block below runs.
	 */
	private static int defaultDriverSeedInt = (0 >>> 114 | 0 << ~114 + 1);
	private static int firstRemovedSeedInt;
	private static long secondRemovedSeedLong;
	private static long pathKeySeedMask;
	private static int tokenKeySeedInt;
	private static long tokenKeySeedLong;
	private static int portSeparatorSeedInt;
	/**
	 * Lazily filled cache of decoded texts, indexed like encryptedStrings; a null slot means not
	 * yet decoded.
	 */
	private static String[] decryptedStrings;
	private static int defaultDriverSeedMask = (~(0) >>> 3 | ~(0) << ~3 + 1 & ~(0));
	private static int firstRemovedSeedMask;
	private static long pathKeySeedLong;
	private static int portKeySeedInt;
	private static long urlSeedMask;
	private static int labelKeySeedInt;
	private static int tokenKeySeedMask;
	private static int decryptedStringCount;
	/**
	 * Assigned inside initEncryptedStrings and mixed with a constant there to form the DES key
	 * used while filling the table.
	 */
	private static long cipherKeySeed;
	private static long hostKeySeedLong;
	private static long defaultDriverSeedLong = Long.reverse(-7198815806002823197L);
	private static int labelKeySeedMask;
	private static long dataSourceClassSeedLong;
	private static long portKeySeedMask;
	/**
	 * Base64 ciphertexts read by method a; they must be present before any helper is first
	 * invoked.
	 */
	private static String[] encryptedStrings;
	private static int encryptedStringCount;
	private static int hostKeySeedInt;
	private static long portKeySeedLong;
	private static long hostKeySeedMask;
	private static int dataSourceClassSeedInt;
	private static int secondRemovedSeedInt;
	private static long firstRemovedSeedLong;
	private static int pathKeySeedInt;
	private static long secondRemovedSeedMask;
	private static long urlSeedLong;
	static {
		// Every seed is derived by bit reversal or rotation of a constant, so editing one constant
		// changes which index or key a helper receives.
		urlSeedInt = Integer.reverse(Integer.MIN_VALUE);
		urlSeedLong = Long.reverse(-1290093094892732445L);
		urlSeedMask = Long.reverse(8214565720323784704L);
		portSeparatorSeedInt = Integer.reverse(1073741824);
		portSeparatorSeedLong = Long.reverse(-7198815806002823197L);
		tokenSeparatorSeedInt = Integer.reverse(-1073741824);
		tokenSeparatorSeedLong = Long.reverse(-1290093094892732445L);
		tokenSeparatorSeedMask = Long.reverse(8214565720323784704L);
		dataSourceClassSeedInt = (Integer.MIN_VALUE >>> 253 | Integer.MIN_VALUE << ~253 + 1);
		dataSourceClassSeedLong = Long.reverse(-7198815806002823197L);
		hostKeySeedInt = Integer.reverse(-1610612736);
		hostKeySeedLong = Long.reverse(-1290093094892732445L);
		hostKeySeedMask = Long.reverse(8214565720323784704L);
		portKeySeedInt = (100663296 >>> 152 | 100663296 << -152) & ~(0);
		portKeySeedLong = Long.reverse(-1290093094892732445L);
		portKeySeedMask = Long.reverse(8214565720323784704L);
		tokenKeySeedInt = (56 >>> 227 | 56 << ~227 + 1) & ~(0);
		tokenKeySeedMask = Integer.reverse(-1);
		tokenKeySeedLong = Long.reverse(-7198815806002823197L);
		pathKeySeedInt = Integer.reverse(268435456);
		pathKeySeedLong = Long.reverse(-1290093094892732445L);
		pathKeySeedMask = Long.reverse(8214565720323784704L);
		labelKeySeedInt = Integer.reverse(-1879048192);
		labelKeySeedMask = (~(0) >>> 255 | ~(0) << ~255 + 1);
		labelKeySeedLong = Long.reverse(-7198815806002823197L);
		firstRemovedSeedInt = Integer.reverse(1342177280);
		firstRemovedSeedMask = Integer.reverse(-1);
		firstRemovedSeedLong = Long.reverse(-7198815806002823197L);
		secondRemovedSeedInt = (1610612737 >>> 29 | 1610612737 << -29) & ~(0);
		secondRemovedSeedLong = Long.reverse(-1290093094892732445L);
		secondRemovedSeedMask = Long.reverse(8214565720323784704L);
		decryptedStringCount = Integer.reverse(805306368);
		encryptedStringCount = (12288 >>> 234 | 12288 << ~234 + 1) & ~(0);
		// Both arrays are sized from the two counts computed above, which must cover every index
		// passed to the helpers.
		decryptedStrings = new String[decryptedStringCount];
		encryptedStrings = new String[encryptedStringCount];
		// Runs last, because it writes into the arrays allocated just above.
		initEncryptedStrings();
	}
	/**
	 * Fills encryptedStrings by calling decoder methods of other classes. Any failure, including a
	 * checked crypto exception, escapes unwrapped through rethrow and aborts class initialization.
	 */
	private static void initEncryptedStrings() {
		try {
			cipherKeySeed = -4035262742585337737L;
			// The eight key bytes are taken from this long in big-endian order: byte 0 is bits
			// 63..56, and byte i is obtained by shifting left i*8 and then keeping the top eight
			// bits.
			long key0 = cipherKeySeed ^ 0xea9c150782259261L;
			Cipher cipher = Cipher.getInstance((new String(new byte[] {}, StandardCharsets.UTF_8)));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance((new String(new byte[] {}, StandardCharsets.UTF_8)));
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (int) (key0 >>> 56);
			for (int i = 1;
			 i < 8; ++i) { keyBytes[i] = (byte) (int) (key0 << i * 8 >>> 56); }
			// Mode 2 is Cipher.DECRYPT_MODE; the key comes from a DESKeySpec over the eight bytes
			// above, with an eight-byte IV.
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// With total set to 1, the loop body runs once with i equal to 0.
			int total = 1;
			for (int i = 0; i < total; i++) {
				switch (i) {
				case 0: {
					// Each call passes a text, a byte 46 and an int to a decoder in another class;
					// the decoder's return value is stored at the slot index.
					encryptedStrings[0] = BootstrapTextsE.restore((""),
							(byte) 46, 70);
					encryptedStrings[1] = EncodedStrings03.unpack((""),
							(byte) 46, 67);
					encryptedStrings[2] = ConfigStringD.restore((""),
							(byte) 46, 70);
					encryptedStrings[3] = GuiTexts.decode((""),
							(byte) 46, 65);
					encryptedStrings[4] = EncodedStrings01.reveal((""),
							(byte) 46, 69);
					encryptedStrings[5] = BootstrapTextsD.resolve((""),
							(byte) 46, 66);
					encryptedStrings[6] = BootstrapTextsE.restore((""),
							(byte) 46, 70);
					encryptedStrings[7] = StringDecoderC.decode((""),
							(byte) 46, 65);
					encryptedStrings[8] = BootstrapTextsC.decode((""),
							(byte) 46, 65);
					encryptedStrings[9] = ConfigStringD.resolve((""),
							(byte) 46, 66);
					encryptedStrings[10] = EncodedStrings09.restore((""),
							(byte) 46, 70);
					encryptedStrings[11] = ErrorMessageDecoder.unmask((""),
							(byte) 46, 68);
				}
					break;
				case 1: {
					encryptedStrings[0] = EncodedStrings13.unpack((""),
							(byte) 46, 67);
					encryptedStrings[1] = MessageStringDC.unpack((""),
							(byte) 46, 67);
					encryptedStrings[2] = ErrorTextsA.decode((""),
							(byte) 46, 65);
					encryptedStrings[3] = DescriptorDecoder.reveal((""),
							(byte) 46, 69);
					encryptedStrings[4] = CipherStringDecryptor.decode((""),
							(byte) 46, 65);
					encryptedStrings[5] = EncodedStrings13.unmask((""),
							(byte) 46, 68);
					encryptedStrings[6] = EncodedStrings06.unpack((""),
							(byte) 46, 67);
					encryptedStrings[7] = CipherStringDecryptor.decode((""),
							(byte) 46, 65);
					encryptedStrings[8] = EncodedStrings06.resolve((""),
							(byte) 46, 66);
					encryptedStrings[9] = ErrorTextsA.restore((""),
							(byte) 46, 70);
					encryptedStrings[10] = DescriptorDecoder.unmask((""),
							(byte) 46, 68);
					encryptedStrings[11] = EncodedStrings03.reveal((""),
							(byte) 46, 69);
				}
					break;
				case 2: {
					encryptedStrings[0] = GuiTexts.restore((""),
							(byte) 46, 70);
				}
					break;
				case 4: {
					encryptedStrings[0] = DescriptorTexts.resolve((""),
							(byte) 46, 66);
				}
					break;
				}
			}
		} catch (Throwable e) {
			// rethrow declares a RuntimeException return only so that this throw statement
			// compiles; the original Throwable is what actually propagates.
			throw rethrow(e);
		}
	}
	/**
	 * Private, so instances come only from the factories below. Each instance is given
	 * ConnectionDialect.STANDARD together with a ConfigFactory chosen by the calling factory.
	 */
	private PoolConfigurator(PluginAccess<?> PluginAccess, ServerSpec serverSpec,
		Consumer<HikariConfig> customHikariConfigCustomizer, ConfigFactory configFactory) {
		super(ConnectionDialect.STANDARD, PluginAccess, serverSpec, customHikariConfigCustomizer, configFactory);
	}

	/**
	 * Pairs the caller's customizer, which may be null, with ConfigFactory.WITH_CUSTOMIZER.
	 */
	public static PoolConfigurator create(
		PluginAccess<?> PluginAccess,
		ServerSpec serverSpec,
		Consumer<HikariConfig> customHikariConfigCustomizer) {
		return new PoolConfigurator(PluginAccess, serverSpec, customHikariConfigCustomizer,
			ConfigFactory.WITH_CUSTOMIZER);
	}
	// Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
	private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {long key = seed ^ 0x4eL ^ 0xea9c150782259261L;
	// Decodes at most once per index under normal use; there is no lock, so two threads can both
	// decode and write the same value.
	if (decryptedStrings[index] == null) {
	Cipher cipher;SecretKeyFactory keyFactory;
	try {
	  // Cipher and key factory are built fresh on each cache miss; any lookup failure is replaced
	  // by a RuntimeException whose message comes from BootstrapTextsH.
	  cipher = Cipher.getInstance((new String(new byte[] {}, StandardCharsets.UTF_8)));
	  keyFactory = SecretKeyFactory.getInstance((new String(new byte[] {}, StandardCharsets.UTF_8)));
	} catch (Exception e) {
	  throw new RuntimeException(BootstrapTextsH.decode(("")  ,(byte) 54, 65));
	}
	// Same big-endian key layout as in initEncryptedStrings, but the seed is first XORed with 0x4e
	// and the shared constant.
	byte[] keyBytes = new byte[8];
	  keyBytes[0] = (byte) (int) (key >>> 56);
	for (int k = 1; k < 8; k++) {
	  keyBytes[k] = (byte) (int) (key << k * 8 >>> 56);
	}
	cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
	// Base64-decodes the stored text, decrypts it, reads the bytes as UTF-8 and caches the result.
	// A bad key or padding throws from doFinal and leaves the slot null.
	decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),StandardCharsets.UTF_8);}
	return decryptedStrings[index]; 
	}
	/**
	 * Uses five ServerSpec values; the port is converted with Integer.toString because data source
	 * properties are given as strings here.
	 */
	@Override
	protected void configureDataSource(HikariConfig hikariConfig, ServerSpec serverSpec) {
		// The class name and each property key are fetched through the cached call-site helpers;
		// each first call links that helper's cell.
		hikariConfig.setDataSourceClassName(
			dataSourceClassName(dataSourceClassSeedInt, dataSourceClassSeedLong));
		hikariConfig.addDataSourceProperty(
			hostPropertyName(hostKeySeedInt, hostKeySeedLong ^ hostKeySeedMask),
			serverSpec.getHost());
		hikariConfig.addDataSourceProperty(
			portPropertyName(portKeySeedInt, portKeySeedLong ^ portKeySeedMask),
			Integer.toString(serverSpec.getPort()));
		hikariConfig.addDataSourceProperty(
			tokenPropertyName(tokenKeySeedInt & tokenKeySeedMask, tokenKeySeedLong),
			serverSpec.getToken());
		hikariConfig.addDataSourceProperty(
			pathPropertyName(pathKeySeedInt, pathKeySeedLong ^ pathKeySeedMask),
			serverSpec.getPath());
		hikariConfig.addDataSourceProperty(
			labelPropertyName(labelKeySeedInt & labelKeySeedMask, labelKeySeedLong),
			serverSpec.getLabel());
	}
	/**
	 * Concatenates in a fixed order: prefix, host, separator, port, separator, token. With host h,
	 * port 25 and token t, the result is prefix + h + sep1 + 25 + sep2 + t.
	 */
	@Override
	protected String buildJdbcUrl(ServerSpec serverSpec) {
		// The int port is appended in decimal by string concatenation.
		return urlPrefix(urlSeedInt, urlSeedLong ^ urlSeedMask) 
				   + serverSpec.getHost() + portSeparator(portSeparatorSeedInt, portSeparatorSeedLong)
				   + serverSpec.getPort() + tokenSeparator(tokenSeparatorSeedInt, tokenSeparatorSeedLong ^ tokenSeparatorSeedMask) 
				   + serverSpec.getToken();
	}

	/**
	 * Alternative factory method that does not apply a custom Hikari configurator.
	 */
	public static PoolConfigurator createWithoutCustomizer(
		PluginAccess<?> PluginAccess,
		ServerSpec serverSpec) {
		// Passes a null customizer together with ConfigFactory.WITHOUT_CUSTOMIZER.
		return new PoolConfigurator(PluginAccess, serverSpec, null,
			ConfigFactory.WITHOUT_CUSTOMIZER);
	}

	/**
	 * Creates a configurator with no custom Hikari configuration consumer.
	 */
	public static PoolConfigurator createDefault(
		PluginAccess<?> PluginAccess,
		ServerSpec serverSpec) {
		// Unlike createWithoutCustomizer, this goes through create, so it gets
		// ConfigFactory.WITH_CUSTOMIZER with a null customizer.
		return create(PluginAccess, serverSpec, null);
	}
	/**
	 * Calls the superclass first, so the two removals below take effect even if the superclass
	 * just added those keys.
	 */
	@Override
	protected void applyOptionalProperty(Properties properties, boolean value) {
		super.applyOptionalProperty(properties, value);
		// Properties.remove does nothing when the key is absent, so running this twice is
		// harmless.
		properties.remove(
			firstRemovedProperty(firstRemovedSeedInt & firstRemovedSeedMask, firstRemovedSeedLong));
		properties.remove(
			secondRemovedProperty(secondRemovedSeedInt, secondRemovedSeedLong ^ secondRemovedSeedMask));
	}

	/**
	 * Resolved through call-site cell 12 on each call; decryption is skipped after the first call,
	 * because method a caches by index.
	 */
	@Override
	protected String getDefaultDriver() {
		return (defaultDriverName(defaultDriverSeedInt & defaultDriverSeedMask, defaultDriverSeedLong));
	}
	/**
	 * Finds a static method of this class by name, with a descriptor decoded by SignatureTexts,
	 * and adapts it with asType to the type requested by the caller. It then wraps the result in a
	 * MutableCallSite.
	 */
	private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
		try {
			// asType throws if the found method cannot be converted to methodType; that exception
			// is caught below together with the lookup failures.
			return new MutableCallSite(lookup
				.findStatic(
					PoolConfigurator.class, (new String(new byte[] {(byte) 97}, StandardCharsets.UTF_8)),
					MethodType
						.fromMethodDescriptorString((SignatureTexts.decode((""), (byte) 47, 65)),
							PoolConfigurator.class.getClassLoader()))
				.asType(methodType));
		} catch (Exception cause) {
			// The message joins two decoded fragments with the requested name and type; the
			// original exception is kept as the cause.
			throw new RuntimeException(
				(StringDecoderC3.restore((""), (byte) 47, 70)
				 										  + methodName + (DescriptorTexts.reveal((""), (byte) 47, 69))
				 										  + methodType.toString()),
				cause);
		}
	}

	/**
	 * Generic sneaky throw: the unchecked cast to T lets a checked Throwable leave a method that
	 * does not declare it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		throw (T) e;
	}
	/**
	 * One cached link result: either a value or the LinkageError raised while producing it, so a
	 * failed link fails the same way on every later call.
	 */
	private static final class CallSiteCache {
		/**
		 * Cell 1 holds the bootstrap handle, and cells 0 and 2 to 12 each hold one helper's call
		 * site.
		 */
		final static AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>((int) 13);
		final Object value;
		final LinkageError error;
		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		/**
		 * compareAndSet lets only the first writer install an entry; a thread that loses the race
		 * gets the winner's entry from get.
		 */
		static CallSiteCache keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteCache(value, error));
			return cells.get(cell);
		}
		/**
		 * Rethrows the stored error instead of returning a value, so callers never see a
		 * half-linked entry.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		/**
		 * Invokes the bootstrap with (lookup, name, type). The result must be a CallSite whose
		 * target type equals arguments[2].
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// Requires an exact type match: invokeExact in the helpers would otherwise fail at
				// call time rather than here.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error e) {
				throw e;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}
		/**
		 * Checks that the bootstrap takes at least two parameters and that the first is a Lookup.
		 * It then invokes the bootstrap and runs the result through an identity handle for the
		 * class in arguments[2], which casts it to that class.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}
		/**
		 * Returns the cause unchanged if it is already a LinkageError; otherwise maps the
		 * reflective exception to the matching linkage error.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			// IncompatibleClassChangeError is the fallback; the checks below replace it for
			// access, method and field failures, and the last matching check wins.
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				error = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(cause.getMessage());
			}
			// Keeps the deepest available cause, so the underlying failure stays visible in the
			// stack trace.
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}
		/**
		 * Same sneaky-throw trick as rethrow; used by the helpers to pass any Throwable out of
		 * invokeExact unchanged.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
	/**
	 * Lazily looks up the bootstrap method handle with bootstrapType and caches it in cell 1. A
	 * lookup failure is cached too, so every later call rethrows it.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCache last = CallSiteCache.cells.get((int) 1);
		if (last == null) {
			try {
				last = CallSiteCache.keep((int) 1, MethodHandles.lookup()
					.findStatic(PoolConfigurator.class, 
						(""), 
						bootstrapType()), null);
			} catch (ReflectiveOperationException cause) {
				last = CallSiteCache.keep((int) 1, null, CallSiteCache.failure(cause));
			} catch (LinkageError cause) {
				last = CallSiteCache.keep((int) 1, null, cause);
			}
		}
		// Throws the cached LinkageError if the lookup failed; otherwise returns the handle.
		return (MethodHandle) last.get();
	}
	/**
	 * (Lookup, String, MethodType) returning Object, which is the signature the bootstrap method
	 * above declares.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameterTypes = {
			MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(Object.class, parameterTypes);
	}
	/**
	 * (int, long) returning String. It must match the helpers' invokeExact calls exactly, and site
	 * checks each target against it.
	 */
	private static MethodType callSiteType() {
		Class<?>[] parameterTypes = {
			int.class, long.class };
		return MethodType.methodType(String.class, parameterTypes);
	}
	/**
	 * Helper pattern: read the cell, link it once through site if empty (caching a LinkageError on
	 * failure), then invokeExact the target with the int and long. Any Throwable is rethrown as
	 * is. This helper uses cell 0.
	 */
	private static String dataSourceClassName(int p0, long p1) { CallSiteCache last = CallSiteCache.cells.get((int) 0); if (last == null) try { last = CallSiteCache.keep((int) 0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), (""), callSiteType()), null); } catch (LinkageError cause) { last = CallSiteCache.keep((int) 0, null, cause); } try { return (String) ((CallSite) last.get()).getTarget().invokeExact(p0, p1); } catch (Throwable _thrown) { throw CallSiteCache.pass(_thrown); } }
	/**
	 * Same pattern on cell 2; supplies the key under which the host is stored.
	 */
	private static String hostPropertyName(int p0, long p1) { CallSiteCache last = CallSiteCache.cells.get((int) 2); if (last == null) try { last = CallSiteCache.keep((int) 2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), (""), callSiteType()), null); } catch (LinkageError cause) { last = CallSiteCache.keep((int) 2, null, cause); } try { return (String) ((CallSite) last.get()).getTarget().invokeExact(p0, p1); } catch (Throwable _thrown) { throw CallSiteCache.pass(_thrown); } }
	/**
	 * Same pattern on cell 3; supplies the key under which the port string is stored.
	 */
	private static String portPropertyName(int p0, long p1) { CallSiteCache last = CallSiteCache.cells.get((int) 3); if (last == null) try { last = CallSiteCache.keep((int) 3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), (""), callSiteType()), null); } catch (LinkageError cause) { last = CallSiteCache.keep((int) 3, null, cause); } try { return (String) ((CallSite) last.get()).getTarget().invokeExact(p0, p1); } catch (Throwable _thrown) { throw CallSiteCache.pass(_thrown); } }
	/**
	 * Same pattern on cell 4; supplies the key under which the token is stored.
	 */
	private static String tokenPropertyName(int p0, long p1) { CallSiteCache last = CallSiteCache.cells.get((int) 4); if (last == null) try { last = CallSiteCache.keep((int) 4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), (""), callSiteType()), null); } catch (LinkageError cause) { last = CallSiteCache.keep((int) 4, null, cause); } try { return (String) ((CallSite) last.get()).getTarget().invokeExact(p0, p1); } catch (Throwable _thrown) { throw CallSiteCache.pass(_thrown); } }
	/**
	 * Same pattern on cell 5; supplies the key under which the path is stored.
	 */
	private static String pathPropertyName(int p0, long p1) { CallSiteCache last = CallSiteCache.cells.get((int) 5); if (last == null) try { last = CallSiteCache.keep((int) 5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), (""), callSiteType()), null); } catch (LinkageError cause) { last = CallSiteCache.keep((int) 5, null, cause); } try { return (String) ((CallSite) last.get()).getTarget().invokeExact(p0, p1); } catch (Throwable _thrown) { throw CallSiteCache.pass(_thrown); } }
	/**
	 * Same pattern on cell 6; supplies the key under which the label is stored.
	 */
	private static String labelPropertyName(int p0, long p1) { CallSiteCache last = CallSiteCache.cells.get((int) 6); if (last == null) try { last = CallSiteCache.keep((int) 6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), (""), callSiteType()), null); } catch (LinkageError cause) { last = CallSiteCache.keep((int) 6, null, cause); } try { return (String) ((CallSite) last.get()).getTarget().invokeExact(p0, p1); } catch (Throwable _thrown) { throw CallSiteCache.pass(_thrown); } }
	/**
	 * Same pattern on cell 7; supplies the text placed before the host in buildJdbcUrl.
	 */
	private static String urlPrefix(int p0, long p1) { CallSiteCache last = CallSiteCache.cells.get((int) 7); if (last == null) try { last = CallSiteCache.keep((int) 7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), (""), callSiteType()), null); } catch (LinkageError cause) { last = CallSiteCache.keep((int) 7, null, cause); } try { return (String) ((CallSite) last.get()).getTarget().invokeExact(p0, p1); } catch (Throwable _thrown) { throw CallSiteCache.pass(_thrown); } }
	/**
	 * Same pattern on cell 8; supplies the text between host and port.
	 */
	private static String portSeparator(int p0, long p1) { CallSiteCache last = CallSiteCache.cells.get((int) 8); if (last == null) try { last = CallSiteCache.keep((int) 8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), (""), callSiteType()), null); } catch (LinkageError cause) { last = CallSiteCache.keep((int) 8, null, cause); } try { return (String) ((CallSite) last.get()).getTarget().invokeExact(p0, p1); } catch (Throwable _thrown) { throw CallSiteCache.pass(_thrown); } }
	/**
	 * Same pattern on cell 9; supplies the text between port and token.
	 */
	private static String tokenSeparator(int p0, long p1) { CallSiteCache last = CallSiteCache.cells.get((int) 9); if (last == null) try { last = CallSiteCache.keep((int) 9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), (""), callSiteType()), null); } catch (LinkageError cause) { last = CallSiteCache.keep((int) 9, null, cause); } try { return (String) ((CallSite) last.get()).getTarget().invokeExact(p0, p1); } catch (Throwable _thrown) { throw CallSiteCache.pass(_thrown); } }
	/**
	 * Same pattern on cell 10; supplies the first key removed in applyOptionalProperty.
	 */
	private static String firstRemovedProperty(int p0, long p1) { CallSiteCache last = CallSiteCache.cells.get((int) 10); if (last == null) try { last = CallSiteCache.keep((int) 10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), (""), callSiteType()), null); } catch (LinkageError cause) { last = CallSiteCache.keep((int) 10, null, cause); } try { return (String) ((CallSite) last.get()).getTarget().invokeExact(p0, p1); } catch (Throwable _thrown) { throw CallSiteCache.pass(_thrown); } }
	/**
	 * Same pattern on cell 11; supplies the second key removed in applyOptionalProperty.
	 */
	private static String secondRemovedProperty(int p0, long p1) { CallSiteCache last = CallSiteCache.cells.get((int) 11); if (last == null) try { last = CallSiteCache.keep((int) 11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), (""), callSiteType()), null); } catch (LinkageError cause) { last = CallSiteCache.keep((int) 11, null, cause); } try { return (String) ((CallSite) last.get()).getTarget().invokeExact(p0, p1); } catch (Throwable _thrown) { throw CallSiteCache.pass(_thrown); } }
	/**
	 * Same pattern on cell 12; supplies the value returned by getDefaultDriver.
	 */
	private static String defaultDriverName(int p0, long p1) { CallSiteCache last = CallSiteCache.cells.get((int) 12); if (last == null) try { last = CallSiteCache.keep((int) 12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), (""), callSiteType()), null); } catch (LinkageError cause) { last = CallSiteCache.keep((int) 12, null, cause); } try { return (String) ((CallSite) last.get()).getTarget().invokeExact(p0, p1); } catch (Throwable _thrown) { throw CallSiteCache.pass(_thrown); } }
}
