package com.prisarel.antibot;

import java.io.File;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class FileBackedStore implements ValueSupplier, SettingsReader {
	private static final long STRING_KEY = Long.reverse(4314925319934461618L);

	private static final long PAIRED_STRING_KEY = Long.reverse(-6349598597678872910L);

	private static final long STRING_KEY_MASK = Long.reverse(-7205759403792793600L);

	private static String[] decryptedStrings;

	private static String[] encryptedStrings;

	private static long keySeed;

	private static ConfigAdapter accessor;

	private final File file;

	private Object sObject;

	static {
		decryptedStrings = new String[10];
		encryptedStrings = new String[10];
		init();
	}

	public static void setAccessor(ConfigAdapter accessor) {
		FileBackedStore.accessor = accessor;
	}

	private static void init() {
		try {
			keySeed = 5576037919896733669L;
			long deskey = keySeed ^ 0xa89afa1db6bd9a1dL;
			Cipher decipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			byte[] bytes = new byte[8];
			bytes[0] = (byte) (deskey >>> 56);
			for (int i = 1; i < 8; i++) {
				bytes[i] = (byte) (deskey << (i * 8) >>> 56);
			}
			decipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
			int count = 1;

			for (int i = 0; i < count; i++) {
				switch (i) {
					case 0 :
						encryptedStrings[0] = LiteralPool.unscramble("", (byte) 3, 67);
						encryptedStrings[1] = StringVault.expand("", (byte) 3, 70);
						encryptedStrings[2] = TextCodec.expand("", (byte) 3, 70);
						encryptedStrings[3] = TextBank.restore("", (byte) 3, 69);
						encryptedStrings[4] = PhraseTable.reveal("", (byte) 3, 68);
						encryptedStrings[5] = WordBank.unmask("", (byte) 3, 66);
						encryptedStrings[6] = CharTable.unscramble("", (byte) 3, 67);
						encryptedStrings[7] = TextBank.unmask("", (byte) 3, 66);
						encryptedStrings[8] = CharTable.decode("", (byte) 3, 65);
						encryptedStrings[9] = StringBank.decode("", (byte) 3, 65);
						break;
					case 1 :
						encryptedStrings[0] = TokenStore.reveal("", (byte) 3, 68);
						encryptedStrings[1] = LabelStore.unscramble("", (byte) 3, 67);
						encryptedStrings[2] = GlyphTable.unscramble("", (byte) 3, 67);
						encryptedStrings[3] = GlyphTable.unscramble("", (byte) 3, 67);
						encryptedStrings[4] = LiteralPool.restore("", (byte) 3, 69);
						encryptedStrings[5] = TextBank.restore("", (byte) 3, 69);
						encryptedStrings[6] = TextTable.unscramble("", (byte) 3, 67);
						encryptedStrings[7] = StringTable.unscramble("", (byte) 3, 67);
						encryptedStrings[8] = ConstantText.restore("", (byte) 3, 69);
						encryptedStrings[9] = StringTable.expand("", (byte) 3, 70);
						break;
					case 2 :
						encryptedStrings[0] = NameTable.expand("", (byte) 3, 70);
						break;
					case 4 :
						encryptedStrings[0] = SymbolText.unscramble("", (byte) 3, 67);
						break;
					default :
						break;
				}
			}
		} catch (Throwable throwable) {
			throw FileBackedStore.rethrow(throwable);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	// Decrypts the string at the given index once and caches it.
	private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		long deskey = key ^ 0x39L ^ 0xa89afa1db6bd9a1dL;
		if (decryptedStrings[index] == null) {
			Cipher decipher;
			SecretKeyFactory factory;
			try {
				decipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(FailureText.unmask("", (byte) 67, 66));
			}
			byte[] bytes = new byte[8];
			bytes[0] = (byte) (deskey >>> 56);
			for (int i = 1; i < 8; i++) {
				bytes[i] = (byte) (deskey << (i * 8) >>> 56);
			}
			decipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
			decryptedStrings[index] = new String(decipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
					StandardCharsets.UTF_8);
		}
		return decryptedStrings[index];
	}

	// Bootstrap for the string call sites: binds them to the static decryption method.
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(FileBackedStore.class,
					new String(new byte[] { 97 }, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(TextCodec.unscramble("", (byte) 96, 67),
							FileBackedStore.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			throw new RuntimeException(ErrorText.restore("", (byte) 96, 69) + name
					+ DetailText.restore("", (byte) 96, 69) + type.toString(), e);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(FileBackedStore.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType siteType() {
		Class<?>[] parameters = { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

	private static String resolveSite(int cell, int index, long key) {
		Linkage linked = Linkage.cells.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(cell, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String createFailedPrefix(int index, long key) {
		return resolveSite(0, index, key);
	}

	private static String createFailedSuffix(int index, long key) {
		return resolveSite(2, index, key);
	}

	private static String saveFailedPrefix(int index, long key) {
		return resolveSite(3, index, key);
	}

	private static String saveFailedSuffix(int index, long key) {
		return resolveSite(4, index, key);
	}

	private static String deleteFailedPrefix(int index, long key) {
		return resolveSite(5, index, key);
	}

	private static String deleteFailedSuffix(int index, long key) {
		return resolveSite(6, index, key);
	}

	private static String describePrefix(int index, long key) {
		return resolveSite(7, index, key);
	}

	private static String describeInfix(int index, long key) {
		return resolveSite(8, index, key);
	}

	private static String loadFailedPrefix(int index, long key) {
		return resolveSite(9, index, key);
	}

	private static String loadFailedSuffix(int index, long key) {
		return resolveSite(10, index, key);
	}

	@Override
	public <T> T getHandle() {
		return isLoaded() ? (T) sObject : null;
	}

	public Object readRawValue(@Nonnull String path) {
		return isLoaded() ? accessor.loadSection(sObject, path) : null;
	}

	@Override
	public Object readRawValue(@Nonnull Object path) {
		return readRawValue((String) path);
	}

	@Nullable
	public List<?> getList(String path, @Nullable List<?> def) {
		if (isLoaded()) {
			List ret = accessor.readItems(sObject, path, def);

			return ret == null ? def : ret;
		} else {
			return def;
		}
	}

	@Override
	@Nullable
	public List getList(Object path, @Nullable List def) {
		return getList((String) path, def);
	}

	public boolean hasRawValue(@Nonnull String path) {
		return containsKey(path);
	}

	@Override
	public boolean hasRawValue(@Nonnull Object path) {
		return hasRawValue((String) path);
	}

	@Nonnull
	public List<?> getRawList(String path) {
		return getList(path, FileDecryptor.defaultList);
	}

	@Override
	@Nonnull
	public List getRawList(Object path) {
		return getRawList((String) path);
	}

	public Set<String> readKeys(String path) {
		return isLoaded() ? accessor.getKeys(sObject, path) : new HashSet<>();
	}

	@Nullable
	public List<String> getStringListOr(String path, @Nullable List<String> def) {
		if (isLoaded()) {
			List ret = accessor.getStringList(sObject, path, def);

			return ret == null ? def : ret;
		} else {
			return def;
		}
	}

	@Override
	@Nullable
	public List getStringListOr(Object path, @Nullable List def) {
		return getStringListOr((String) path, def);
	}

	@Nonnull
	public List<String> getStringList(String path) {
		return getStringListOr(path, FileDecryptor.defaultStringList);
	}

	@Override
	@Nonnull
	public List getStringList(Object path) {
		return getStringList((String) path);
	}

	public FileBackedStore(String fileName) {
		this(fileName, true);
	}

	public FileBackedStore(String fileName, File myFile, boolean load) {
		this(new File(myFile, fileName), load);
	}

	public FileBackedStore(String fileName, File myFile) {
		this(fileName, myFile, true);
	}

	public FileBackedStore(String fileName, boolean load) {
		this(new File(accessor.defaultFile(), fileName), load);
	}

	public FileBackedStore(File file) {
		this(file, true);
	}

	public FileBackedStore(File file, boolean load) {
		this.file = file;

		if (load) {
			load();
		}
	}

	public synchronized boolean exists() {
		return file.exists();
	}

	@Generated
	public File getFile() {
		return file;
	}

	public synchronized boolean extractOnly(String resource) {
		return extractAndLoad(resource, false);
	}

	public synchronized boolean extractAndLoad(String resource) {
		return extractAndLoad(resource, true);
	}

	private synchronized boolean extractAndLoad(String resource, boolean load) {
		boolean ret = file.exists();
		if (!ret) {
			delete();

			try {
				FileHelper.extractResource(resource, file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		if (load) {
			load();
		}

		return !ret;
	}

	public synchronized boolean delete() {
		if (!file.exists()) {
			return false;
		}
		if (!file.delete()) {
			Logger.warn(deleteFailedPrefix(6, PAIRED_STRING_KEY ^ STRING_KEY_MASK) + file
					+ deleteFailedSuffix(7, PAIRED_STRING_KEY ^ STRING_KEY_MASK), new Object[0]);
			return false;
		}
		sObject = null;
		return true;
	}

	public void set(String path, Object value) {
		if (!isLoaded()) {
			save();
		}

		if (isLoaded()) {
			accessor.writeItem(sObject, path, value);
		}
	}

	public void removeValue(String path) {
		if (!isLoaded()) {
			save();
		}

		if (isLoaded()) {
			accessor.removeValue(sObject, path);
		}
	}

	public boolean containsKey(String path) {
		return isLoaded() && accessor.contains(sObject, path);
	}

	public boolean isLoaded() {
		return sObject != null;
	}

	public synchronized boolean save() {
		try {
			if (sObject == null) {
				if (!FileHelper.createFile(file)) {
					throw new IOException(createFailedPrefix(0, STRING_KEY) + file + createFailedSuffix(1, STRING_KEY));
				}
				load();
				return true;
			}
			accessor.saveIntoFile(sObject, file);
			return true;
		} catch (IOException e) {
			Logger.error(saveFailedPrefix(2, PAIRED_STRING_KEY ^ STRING_KEY_MASK) + file + saveFailedSuffix(3, STRING_KEY),
					e, new Object[0]);
			return false;
		}
	}

	public synchronized boolean load() {
		if (file.exists()) {
			try {
				sObject = accessor.loadFrom(file);
				return true;
			} catch (Exception e) {
				Logger.error(loadFailedPrefix(4, STRING_KEY) + file
						+ loadFailedSuffix(5, PAIRED_STRING_KEY ^ STRING_KEY_MASK), e, new Object[0]);
			}
		}

		return false;
	}

	@Override
	public String toString() {
		return describePrefix(8, STRING_KEY) + file + describeInfix(9, STRING_KEY) + sObject + '}';
	}

	private static final class Linkage {

		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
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
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}

	}

}
