/*
 * Adapts Bukkit YAML configurations to the ConfigAccessor operations: loading from a file, reading
 * and writing values, keys and lists, setting the header and saving. Configuration objects travel
 * through the interface as plain Object and are cast back to FileConfiguration on each call.
 * Loading first tries a UTF-8 Reader; if the running library lacks that method, the instance
 * switches to file-based loading for later calls and logs a message. The message text comes from a
 * lazily linked dynamic call that decrypts a Base64 string prepared by the static initializer and
 * caches the plaintext. Checked exceptions are rethrown without being declared.
 */
package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.OpenOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * <p>Adaptador que implementa a interface {@link ConfigAccessor}.</p>
 * <p>Projetado para o formato de configuração da yaml.</p>
 */
class YamlConfigAdapter implements ConfigAccessor {

	/**
	 * XORed with siteKey to form the key passed to decryptSite when logging the fallback message.
	 */
	private static long sealedCacheMask;
	private static int legacyFlag;
	/**
	 * Base64 ciphertexts indexed like sealedCipherCache; filled by initStrings, which needs the
	 * array already sized.
	 */
	private static String[] sealedCache;

	final PluginGuard plugin;

	/**
	 * Decrypted texts by index, null until a first request fills the slot; later calls reuse the
	 * cached string.
	 */
	private static String[] sealedCipherCache;
	private static int deepKeys;

	/**
	 * Define se o carregamento deve usar {@link YamlConfiguration#load(File)} em vez da leitura
	 * UTF-8 por {@link java.io.Reader}.
	 */
	private boolean legacyLoad;

	private static int logArgCount;
	private static int cacheSize;
	private static long siteKey;
	private static int messageIndex;
	/**
	 * Evaluates to 0, so the OpenOption array passed when opening the file is empty.
	 */
	private static int openOptionCount = Integer.reverse(0);
	private static int sealedSize;
	private static long cipherKey;

	static {
		// Shift distances are masked to the low five bits, so >>> 63 acts as >>> 31 and yields 1,
		// while << -63 acts as << 1 and yields 0. The result is 1, which later makes legacyLoad
		// true.
		legacyFlag = (Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << -63) & ~0;
		messageIndex = Integer.reverse(0);
		siteKey = Long.reverse(-5262263060540147100L);
		sealedCacheMask = Long.reverse(6052837899185946624L);
		logArgCount = Integer.reverse(0);
		deepKeys = Integer.reverse(0);
		// Reversing the lone sign bit moves it to bit 0, so cacheSize is 1.
		cacheSize = Integer.reverse(Integer.MIN_VALUE);
		// 75 & 31 is 11, so 2048 >>> 11 is 1. The other distance, ~75 + 1 = -75, masks to 21, and
		// 2048 << 21 overflows to 0. sealedSize is therefore 1.
		sealedSize = 2048 >>> 75 | 2048 << ~75 + 1;
		sealedCipherCache = new String[cacheSize];
		sealedCache = new String[sealedSize];
		// Must run after both arrays are allocated, because it writes sealedCache[0].
		initStrings();
	}

	/**
	 * Método de bootstrap que liga a chamada dinâmica ao método de decodificação de textos.
	 */
	private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
		// Builds a mutable call site from a static method of this class, whose name and descriptor
		// are formed at run time, adapted with asType to the type the caller requested. Any lookup
		// failure is wrapped in a RuntimeException that names the requested name and type.
		try {
			return new MutableCallSite(lookup.findStatic(YamlConfigAdapter.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder03.decode("\u0531\u0553\u0555\u0535\u0559\u0578\u0570\u0586\u0572\u0541\u057f\u0575\u0583\u057d\u0546\u056b\u058d\u058c\u0584\u058a\u0584\u0559", (byte)77, 69), YamlConfigAdapter.class.getClassLoader())).asType(type));
		}catch (Exception e) {
			throw new RuntimeException(StringDecoder15.decode("\u017c\u0189\u0188\u014b\u018b\u0187\u0182\u018b\u0196\u0185\u0152\u0185\u0193\u019a\u0190\u018a\u0198\u019e\u015a\u04bf\u04ec\u04e7\u04f1\u04d9\u04ea\u04da\u04f4\u04e9\u016f", (byte)77, 66)+name+StringDecoder1.decode("\u0153", (byte)77, 65)+type.toString(), e);
		}
	}

	YamlConfigAdapter(PluginGuard plugin) {
		this.plugin = plugin;
	}

	@Override
	public Object loadFrom(File file) {
		try {
			YamlConfiguration configuration = new YamlConfiguration();
			// Once set, every later load on this instance goes straight to load(File).
			if (legacyLoad) {
				configuration.load(file);
				return configuration;
			}
			try {
				// Both the stream and the reader are closed by try-with-resources even when
				// parsing fails.
				try (BufferedInputStream stream = FileStreams.openInputStream(file, new OpenOption[openOptionCount]);
						InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
					configuration.load(reader);
				}
				return configuration;
			}catch (NoSuchMethodError e) {
				// versões antigas não possuem a leitura por Reader
				legacyLoad = legacyFlag != 0;
				PluginLog.log(decryptSite(messageIndex, siteKey ^ sealedCacheMask), new Object[logArgCount]);
				return loadFrom(file);
			}
		}catch (Throwable undeclared) {
			// IO and parse errors escape unchanged as undeclared checked exceptions rather than
			// being wrapped.
			throw sealedCipherRethrow(undeclared);
		}
	}

	@Override
	public File defaultFile() {
		return plugin.delegate.getDataFile();
	}

	@Override
	public FileConfiguration toConfiguration(Object obj) {
		// Throws ClassCastException if the object did not come from loadFrom or is otherwise not a
		// FileConfiguration.
		return (FileConfiguration) obj;
	}

	@Override
	public void writeValue(Object obj, String path, Object value) {
		toConfiguration(obj).set(path, value);
	}

	@Override
	public boolean contains(Object obj, String path) {
		return toConfiguration(obj).isSet(path);
	}

	@Override
	public Set<String> readKeys(Object obj, String path) {
		// A missing path or a non-section value gives null here, and then a new empty, mutable set
		// is returned.
		ConfigurationSection c = toConfiguration(obj).getConfigurationSection(path);
		if (c != null) {
			// deepKeys is 0, so only the direct child keys of the section are returned, not nested
			// paths.
			return c.getKeys(deepKeys != 0);
		}
		return new HashSet<>();
	}

	@Override
	public Object readValue(Object obj, String path) {
		return toConfiguration(obj).get(path);
	}

	@Override
	public List<?> readObjectList(Object obj, String path, List<?> value) {
		// The caller's value is returned when the path is unset and is also handed to getList as
		// its fallback.
		return contains(obj, path) ? toConfiguration(obj).getList(path, value) : value;
	}

	@Override
	public List<String> readList(Object obj, String path, List<String> value) {
		// Unlike readObjectList, the default is used only when the path is unset; a set path
		// always goes through getStringList.
		return contains(obj, path) ? toConfiguration(obj).getStringList(path) : value;
	}

	@Override
	public void setHeader(Object obj, String header) {
		toConfiguration(obj).options().header(header);
	}

	@Override
	public void save(Object obj, File file) {
		try {
			toConfiguration(obj).save(file);
		}catch (Throwable undeclared) {
			// Rethrows the save failure as is, so callers see the original exception type.
			throw sealedCipherRethrow(undeclared);
		}
	}

	private static void initStrings() {
		try {
			cipherKey = 2764114580982800237L;
			// Derives the decryption key by XORing with the same constant that a() also applies.
			long k = cipherKey ^ 0x5b26ca896c828dbbL;
			Cipher c = Cipher.getInstance(new String(new byte[] {(byte)(45+23),(byte)(5+64),(byte)(4+79),(byte)(29+18),(byte)(6+61),66,(byte)(53+14),(byte)(20+27),(byte)(23+57),(byte)(53+22),(byte)(34+33),(byte)(24+59),(byte)(29+24),(byte)(8+72),(byte)(64+33),(byte)(79+21),(byte)(79+21),105,(byte)(83+27),(byte)(26+77)}, StandardCharsets.UTF_8));
			SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[] {68,(byte)(61+8),83}, StandardCharsets.UTF_8));
			byte[] K = new byte[8];
			// Splits the 64-bit key into eight bytes, most significant first; for k =
			// 0x0102030405060708 the loop yields {1,2,3,4,5,6,7,8}.
			K[0] = (byte) (k >>> 56);
			for (int i = 1; i < 8; i++) {
				K[i] = (byte) (k << i * 8 >>> 56);
			}
			// Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
			c.init(2, f.generateSecret(new DESKeySpec(K)), new IvParameterSpec(new byte[8]));
			int count = 1;
			for (int i = 0; i < count; i++) {
				switch (i) {
				case 0:
					// Stores Base64 ciphertext that a() later decodes and decrypts on demand.
					sealedCache[0] = KeyedDecoder.decode("\u0193\u0181\u0173\u01a8\u0182\u01a7\u0198\u0180\u017b\u0185\u016a\u019b\u017d\u0185\u016c\u01a6\u01ae\u018a\u01a9\u01af\u01aa\u0191\u01b5\u01a5\u017c\u0171\u019c\u0179\u01c2\u01af\u01bf\u0198\u01bb\u0181\u01bf\u01b1\u01c6\u01b7\u019e\u017f\u01c4\u01ca\u01c3\u01c4\u018b\u01ad\u0191\u01be\u01ac\u01cc\u01b0\u01cc\u01ae\u01b9\u01ab\u01d2\u0199\u01d0\u01ce\u01a1\u01bb\u019b\u01dc\u01d1\u01b9\u01a4\u01c9\u01df\u01b9\u01db\u01e8\u01d6\u01c1\u01ba\u01c8\u01a7\u01c7\u01e3\u01d1\u01ed\u01df\u01ef\u01e7\u01c1\u01e3\u01d6\u01ce\u01f1\u01ca\u01d1\u01f6\u01b8\u01fd\u01fe\u01f1\u01bb\u01c6\u01e5\u0204\u01c3\u0201\u01f5\u01ec\u01e1\u01ce\u01cc\u01c2\u0211\u01ea\u0207\u01e3\u01e4\u020f\u01f7\u01f6\u01e6\u01e7\u0215\u01d6\u01fc\u01d6\u01e8\u01d9\u01dd\u021c\u01f4\u0225\u0200\u0220\u0223\u0211\u01e1\u01e8\u01e3\u020a\u01f5\u01ff\u01e5\u01ef\u01f5", (byte)87, 65);
					break;
				case 1:
					sealedCache[0] = ShiftDecoder.decode("\u0193\u0181\u0173\u01a8\u0182\u01a7\u0198\u0180\u017b\u0185\u016a\u019b\u017d\u0185\u016c\u01a6\u01ae\u018a\u01a9\u01af\u01aa\u0191\u01b5\u01a5\u017c\u0171\u019c\u0179\u01c2\u01af\u01bf\u0198\u01bb\u0181\u01bf\u01b1\u01c6\u01b7\u019e\u017f\u01c4\u01ca\u01c3\u01c4\u018b\u01ad\u0191\u01be\u01ac\u01cc\u01b0\u01cc\u01ae\u01b9\u01ab\u01d2\u0199\u01d0\u01ce\u01a1\u01bb\u019b\u01dc\u01d1\u01b9\u01a4\u01c9\u01df\u01b9\u01db\u01e8\u01d6\u01c1\u01ba\u01c8\u01a7\u01c7\u01e3\u01d1\u01ed\u01df\u01ef\u01e7\u01c1\u01e3\u01d6\u01ce\u01f1\u01ca\u01d1\u01f6\u01b8\u01fd\u01fe\u01f1\u01bb\u01c6\u01e5\u0204\u01c3\u0201\u01f5\u01ec\u01e1\u01ce\u01cc\u01c2\u0211\u01ea\u0207\u01e3\u01e4\u020f\u01f7\u01f6\u01e6\u01e7\u0215\u01d6\u01fc\u01d6\u01e8\u01d9\u01dd\u021c\u01f4\u0225\u0200\u01e3\u01f8\u0225\u01fd\u01f9\u0216\u01e9\u01ea\u01e9\u022b\u0227\u021e\u0225\u01ec\u01ec\u01f0\u020a\u020f\u0229\u0208\u022b\u0203\u0200\u0201", (byte)87, 66);
					break;
				case 2:
					sealedCache[0] = OffsetDecoder.decode("\u0172\u01a6\u0196\u0164\u0185\u0163\u018c\u0165\u019f\u016d\u018c\u0175", (byte)87, 65);
					break;
				case 4:
					sealedCache[0] = MaskDecoder.decode("\u04fd\u051d\u051f\u0521\u0525\u050e\u0532\u0503\u0538\u0529\u04fc\u0518\u050e\u0529\u052a\u0501\u052f\u0539\u0534\u0504\u04ff\u0520\u050d\u050e", (byte)87, 68);
					break;
				default:
					break;
				}
			}
		}catch (Throwable undeclared) {
			throw sealedCipherRethrow(undeclared);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sealedCipherRethrow(Throwable value) throws T {
		throw (T) value;
	}

	private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The key passed in is XORed with two constants, so callers must supply a key already
		// prepared for this step.
		long k = key ^ 0x2aL ^ 0x5b26ca896c828dbbL;
		// Decrypts at most once per index; a failure leaves the slot null, so the next call
		// retries.
		if (sealedCipherCache[index] == null) {
			Cipher c;
			SecretKeyFactory f;
			try {
				c = Cipher.getInstance(new String(new byte[] {(byte)(32+36),(byte)(51+18),(byte)(76+7),(byte)(29+18),(byte)(24+43),(byte)(2+64),67,(byte)(21+26),(byte)(28+52),75,(byte)(18+49),(byte)(63+20),(byte)(44+9),(byte)(49+31),(byte)(19+78),(byte)(70+30),(byte)(41+59),(byte)(8+97),(byte)(82+28),(byte)(12+91)}, StandardCharsets.UTF_8));
				f = SecretKeyFactory.getInstance(new String(new byte[] {68,(byte)(28+41),83}, StandardCharsets.UTF_8));
			}catch (Exception e) {
				// A cipher or key factory that is unavailable becomes an unchecked
				// RuntimeException.
				throw new RuntimeException(Descriptor.decode("\u04a2\u04af\u04ae\u0471\u04b1\u04ad\u04a8\u04b1\u04bc\u04ab\u0478\u04ab\u04b9\u04c0\u04b6\u04b0\u04be\u04c4\u0480\u07e5\u0812\u080d\u0817\u07ff\u0810\u0800\u081a\u080f", (byte)46, 67));
			}
			byte[] K = new byte[8];
			// Same big-endian byte split as in initStrings: byte i of the key comes from bits
			// 63-8i down to 56-8i.
			K[0] = (byte) (k >>> 56);
			for (int i = 1; i < 8; i++) {
				K[i] = (byte) (k << i * 8 >>> 56);
			}
			c.init(2, f.generateSecret(new DESKeySpec(K)), new IvParameterSpec(new byte[8]));
			// Base64-decodes the stored text, decrypts it and reads the plaintext bytes as UTF-8
			// before caching.
			sealedCipherCache[index] = new String(c.doFinal(Base64.getDecoder().decode(sealedCache[index])), StandardCharsets.UTF_8);
		}
		return sealedCipherCache[index];
	}

	private static String decryptSite(int index, long key) {
		// Cell 0 caches the linked call site, or its linkage error, so the bootstrap runs only
		// once.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
			}catch (LinkageError error) {
				linked = CallSiteLinkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact requires the exact (int, long)String signature given by decryptType,
			// which is why the result is cast to String right at the call.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		}catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the handle to the bootstrap method c, or the error from looking it up.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(YamlConfigAdapter.class, "c", bootstrapType()), null);
			}catch (ReflectiveOperationException error) {
				// Reflective lookup failures are converted to the matching LinkageError so they
				// can be cached like the other errors.
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
			}catch (LinkageError error) {
				linked = CallSiteLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType decryptType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Guarda o resultado (ou o erro) da ligação de cada chamada dinâmica.
	 */
	private static final class CallSiteLinkage {
		/**
		 * Slot 0 holds the call site and slot 1 the bootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps the first stored result when threads race; every caller then
			// gets that same cell back, even if its own result was dropped.
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A cached failure is thrown again on every access instead of repeating the linkage.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				// The bootstrap result must be a CallSite whose target type equals the requested
				// MethodType, which is the third argument.
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			}catch (Error e) {
				throw e;
			}catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// Accepts only bootstraps taking at least two parameters with a Lookup first. The
				// result is passed through an identity handle of the class given as the third
				// argument, which casts it to that type.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}catch (Error e) {
				throw e;
			}catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError already present as the cause is returned as is.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			// Falls back to IncompatibleClassChangeError unless the exception is one of the three
			// specific reflective kinds.
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			// The cause is the original cause when there is one, otherwise the reflective
			// exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
