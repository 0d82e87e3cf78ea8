/*
 * Sends a title and subtitle to a player through reflection, or resets the player's title when
 * both texts are empty. The constructor resolves a title class and a Player method from names
 * returned by the decryptSite methods, and handleJoin uses them to build and deliver each title.
 * Each decryptSite method links a call site once, keeps it in a Linkage cell, and then invokes its
 * target with a table index and a long key. That target is bound to a, which decrypts a Base64
 * entry of stringTable with a key built through DESKeySpec and caches the plaintext. The static
 * initializer must size both arrays and fill stringTable before any decryption runs.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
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

import org.bukkit.entity.Player;

public class TitleSender2 implements BotGuard {

	/**
	 * Plaintext per index, filled lazily by a; null means the entry has not been decrypted yet.
	 * Valid indexes are 0 to 5.
	 */
	private static String[] decryptedCache;
	/**
	 * Base64 ciphertext per index, written by initStrings during class initialization and read by
	 * a at the same index.
	 */
	private static String[] stringTable;
	private static long seedC = Long.reverse(-1997247476170120654L);
	/**
	 * Assigned in initStringSeed and combined there with the same constant that a uses.
	 */
	private static long cipherSeed;

	/**
	 * Both reflective members are resolved once in the constructor and reused for every title
	 * sent.
	 */
	private final Constructor<?> titleConstructor;
	private final Method titleMethod;

	static {
		// Both arrays must exist before initStringSeed runs, because initStrings writes into
		// stringTable.
		decryptedCache = new String[6];
		stringTable = new String[6];
		initStringSeed();
	}

	@Override
	public void handleJoin(Player player, String name, String message, int fadeIn, int stay, int fadeOut) {
		// The title is cleared only when both texts are empty; if just one is empty, a decrypted
		// default from the table takes its place.
		if (!name.isEmpty() || !message.isEmpty()) {
			if (name.isEmpty()) {
				name = decryptSite0(2, Long.reverse(-1997247476170120654L));
			}
			if (message.isEmpty()) {
				message = decryptSite1(3, Long.reverse(-1997247476170120654L));
			}
			try {
				// The argument order matches the constructor looked up with String, String, int,
				// int, int; the ints are boxed for newInstance.
				Object t = titleConstructor.newInstance(name, message, fadeIn, stay, fadeOut);
				titleMethod.invoke(player, t);
			} catch (ReflectiveOperationException e) {
				// Every reflective failure, including an exception thrown inside the target, is
				// wrapped with the player's name placed between the decrypted texts at indexes 4
				// and 5, and the cause is kept.
				throw new RuntimeException(decryptSite2(4, Long.reverse(8667276441443213874L) ^ Long.reverse(-7205759403792793600L)) + player.getName() + decryptSite3(5, Long.reverse(-1997247476170120654L)), e);
			}
		} else {
			checkPlayer(player);
		}
	}

	/**
	 * Throws NoSuchMethodException if the title class lacks the five-argument constructor or if
	 * Player lacks the named method.
	 */
	public TitleSender2() throws NoSuchMethodException {
		// Table index 0 supplies the class name, and index 1 below supplies the method name.
		Class<?> title = ClassLoaderAccess.findClass(decryptSite4(0, seedC), new String[0]);
		titleConstructor = title
				.getConstructor(new Class<?>[] { String.class, String.class, int.class, int.class, int.class });
		// The method must take exactly one parameter whose type is the title class just found.
		titleMethod = Player.class.getMethod(decryptSite5(1, Long.reverse(8667276441443213874L) ^ Long.reverse(-7205759403792793600L)), new Class<?>[] { title });
	}

	@Override
	public void checkPlayer(Player player) {
		player.resetTitle();
	}

	// Looked up by name from the bootstrap method; decrypts and caches one string table entry.
	private static String a(int cacheIndex, long extraKey)
			throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The key depends on both the caller's long and fixed constants, so a wrong extraKey gives
		// wrong key bytes rather than an error at this step.
		long keyB = extraKey ^ 57L ^ 0xa4d5571519204a06L;
		if (decryptedCache[cacheIndex] == null) {
			Cipher cipher;
			SecretKeyFactory secretKeyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				// The original exception is dropped, and only the decoded message is carried.
				throw new RuntimeException(StringDecoderA.decode("", (byte) 37, 66));
			}
			// Key bytes are taken big-endian: for keyB 0x0102030405060708 the buffer becomes 1, 2,
			// 3, 4, 5, 6, 7, 8.
			byte[] keyBuf = new byte[8];
			keyBuf[0] = (byte)(keyB >>> 56);
			for (int i = 1; i < 8; i++) {
				// Shifting left by 8*i moves byte i to the top, and the unsigned shift by 56
				// isolates it.
				keyBuf[i] = (byte)(keyB << (8 * i) >>> 56);
			}
			// Mode 2 is Cipher.DECRYPT_MODE; the IV is a fresh eight-byte array on every call, so
			// the same entry always decrypts the same way.
			cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBuf)), new IvParameterSpec(new byte[8]));
			// The Base64 decoder throws IllegalArgumentException on malformed input, and that
			// exception leaves the cache entry null.
			byte[] decr = cipher.doFinal(Base64.getDecoder().decode(stringTable[cacheIndex]));
			decryptedCache[cacheIndex] = new String(decr, StandardCharsets.UTF_8);
		}
		return decryptedCache[cacheIndex];
	}

	// Bootstrap that binds each call site to the static decrypt method.
	private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType instantiatedMethodType) {
		try {
			// asType adapts the handle to the requested call-site type; types that cannot be
			// converted throw WrongMethodTypeException, which is caught below.
			return new MutableCallSite(lookup
					.findStatic(TitleSender2.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
							MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeEntry("", (byte) 56, 69), TitleSender2.class.getClassLoader()))
					.asType(instantiatedMethodType));
		} catch (Exception e) {
			// The message includes the requested name and type, so a failed link can be traced to
			// its call site.
			throw new RuntimeException(
					ErrorMessageDecoder.decodeMessage("", (byte) 56, 70) + methodName + MessageTextK.decode("", (byte) 56, 66) + instantiatedMethodType.toString(), e);
		}
	}

	private static void initStrings() {
		// Because size is 1, the body runs only for i = 0, which fills all six entries.
		int size = 1;
		for (int i = 0; i < size; i++) {
			switch (i) {
			case 0:
				stringTable[0] = MessageTextX.decodeEntry("", (byte) 108, 69);
				stringTable[1] = ChannelDecoder.decodeEntry("", (byte) 108, 69);
				stringTable[2] = MessageTextT.decodeText("", (byte) 108, 67);
				stringTable[3] = MessageTextG.decodeValue("", (byte) 108, 68);
				stringTable[4] = LiteralDecoderNine.decodeText("", (byte) 108, 67);
				stringTable[5] = MessageTextD.decodeEntry("", (byte) 108, 69);
				break;
			case 1:
				stringTable[0] = MessageTextD.decodeText("", (byte) 108, 67);
				stringTable[1] = MessageTextT.decode("", (byte) 108, 66);
				stringTable[2] = StringDecoderD.decode("", (byte) 108, 66);
				stringTable[3] = DescriptorDecoder.decode("", (byte) 108, 66);
				stringTable[4] = StringDecoderA.decode("", (byte) 108, 66);
				stringTable[5] = MessageTextG.decodeText("", (byte) 108, 67);
				break;
			case 2:
				stringTable[0] = StringDecoderJ.decode("", (byte) 108, 66);
				break;
			case 4:
				stringTable[0] = CipherDecoder.decodeText("", (byte) 108, 67);
				break;
			}
		}
	}

	private static void initStringSeed() {
		try {
			cipherSeed = 5495986288229749278L;
			long keyB = cipherSeed ^ 0xa4d5571519204a06L;
			Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			byte[] keyBuf = new byte[8];
			keyBuf[0] = (byte)(keyB >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBuf[i] = (byte)(keyB << (8 * i) >>> 56);
			}
			cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBuf)), new IvParameterSpec(new byte[8]));
			initStrings();
		} catch (Throwable err) {
			// The original throwable propagates unwrapped, so a checked exception from this step
			// also fails class initialization.
			throw rethrow(err);
		}
	}

	/**
	 * The unchecked cast lets any Throwable be thrown from a method that declares no checked
	 * exceptions; the return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Uses cell 0 of Linkage.cells; cell 1 holds the shared bootstrap handle, and decryptSite1 to
	 * decryptSite5 use cells 2 to 6.
	 */
	private static String decryptSite0(final int param0, final long param1) {
		Linkage l = Linkage.cells.get(0);
		if (l == null) {
			try {
				// A LinkageError during linking is stored in the cell, so every later call
				// rethrows it instead of trying to link again.
				l = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError le) {
				l = Linkage.keep(0, null, le);
			}
		}
		try {
			// invokeExact needs the exact (int, long) to String type, which Linkage.site has
			// already checked against siteType.
			return (String) ((CallSite) l.get()).getTarget().invokeExact(param0, param1);
		} catch (Throwable nt) {
			// Failures from a, including checked cipher exceptions, reach the caller unwrapped.
			throw Linkage.pass(nt);
		}
	}

	/**
	 * The bootstrap handle is resolved once and shared by all six sites; reflective failures are
	 * mapped to a LinkageError so the cell can hold them.
	 */
	private static MethodHandle linkHandle() {
		Linkage l = Linkage.cells.get(1);
		if (l == null) {
			try {
				l = Linkage.keep(1, MethodHandles.lookup().findStatic(TitleSender2.class, "",
						bootstrapType()), null);
			} catch (ReflectiveOperationException re) { l = Linkage.keep(1, null, Linkage.failure(re)); }
			catch (LinkageError le) { l = Linkage.keep(1, null, le); }
		}
		return (MethodHandle) l.get();
	}

	/**
	 * Builds the (Lookup, String, MethodType) to Object shape that bootstrap declares.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] p = new Class<?>[3];
		p[0] = MethodHandles.Lookup.class;
		p[1] = String.class;
		p[2] = MethodType.class;
		return MethodType.methodType(Object.class, p);
	}

	/**
	 * Builds the (int, long) to String shape shared by the decryptSite methods and a.
	 */
	private static MethodType siteType() {
		Class<?>[] p = new Class<?>[2];
		p[0] = int.class;
		p[1] = long.class;
		return MethodType.methodType(String.class, p);
	}

	private static String decryptSite1(final int param0, final long param1) {
		Linkage l = Linkage.cells.get(2);
		if (l == null) {
			try {
				// Same linking as decryptSite0, using cell 2.
				l = Linkage.keep(2, Linkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError le) {
				l = Linkage.keep(2, null, le);
			}
		}
		try {
			return (String) ((CallSite) l.get()).getTarget().invokeExact(param0, param1);
		} catch (Throwable nt) {
			throw Linkage.pass(nt);
		}
	}

	private static String decryptSite2(final int param0, final long param1) {
		Linkage l = Linkage.cells.get(3);
		if (l == null) {
			try {
				// Same linking as decryptSite0, using cell 3.
				l = Linkage.keep(3, Linkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError le) {
				l = Linkage.keep(3, null, le);
			}
		}
		try {
			return (String) ((CallSite) l.get()).getTarget().invokeExact(param0, param1);
		} catch (Throwable nt) {
			throw Linkage.pass(nt);
		}
	}

	private static String decryptSite3(final int param0, final long param1) {
		Linkage l = Linkage.cells.get(4);
		if (l == null) {
			try {
				// Same linking as decryptSite0, using cell 4.
				l = Linkage.keep(4, Linkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError le) {
				l = Linkage.keep(4, null, le);
			}
		}
		try {
			return (String) ((CallSite) l.get()).getTarget().invokeExact(param0, param1);
		} catch (Throwable nt) {
			throw Linkage.pass(nt);
		}
	}

	private static String decryptSite4(final int param0, final long param1) {
		Linkage l = Linkage.cells.get(5);
		if (l == null) {
			try {
				// Same linking as decryptSite0, using cell 5.
				l = Linkage.keep(5, Linkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError le) {
				l = Linkage.keep(5, null, le);
			}
		}
		try {
			return (String) ((CallSite) l.get()).getTarget().invokeExact(param0, param1);
		} catch (Throwable nt) {
			throw Linkage.pass(nt);
		}
	}

	private static String decryptSite5(final int param0, final long param1) {
		Linkage l = Linkage.cells.get(6);
		if (l == null) {
			try {
				// Same linking as decryptSite0, using cell 6.
				l = Linkage.keep(6, Linkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError le) {
				l = Linkage.keep(6, null, le);
			}
		}
		try {
			return (String) ((CallSite) l.get()).getTarget().invokeExact(param0, param1);
		} catch (Throwable nt) {
			throw Linkage.pass(nt);
		}
	}

	// Lazily resolved call sites and handles, one cell per site.
	private static final class Linkage {
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Seven cells: six call sites plus the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

		static Linkage keep(int index, Object value, LinkageError error) {
			// Only the first stored Linkage is kept, so threads that race on the same cell all get
			// the winner's value or error.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		Object get() {
			// A stored error is thrown on every access, so a failed link never retries.
			if (error != null) throw error;
			return value;
		}

		static Object site(MethodHandle data, Object... args) {
			try {
				Object result = data.invokeWithArguments(args);
				// The result must be a CallSite whose target type equals args[2], the requested
				// site type; any Error passes through as-is, and other throwables become
				// BootstrapMethodError.
				if (!(result instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return result;
			} catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
		}

		static Object constant(MethodHandle data, Object... args) {
			try {
				if (data.type().parameterCount() < 2 || data.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				// Requires a handle whose first parameter is a Lookup and that takes at least two
				// parameters; the result is passed through an identity handle of type args[2],
				// which converts it to that type.
				return MethodHandles.identity((Class<?>) args[2]).invoke(data.invokeWithArguments(args));
			} catch (Error err) { throw err; } catch (Throwable err) { throw new BootstrapMethodError(err); }
		}

		static LinkageError failure(ReflectiveOperationException ex) {
			// A cause that is already a LinkageError is returned as-is; otherwise, for example, a
			// NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
			// exception.
			if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
			LinkageError mapped = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) mapped = new IllegalAccessError(ex.getMessage());
			if (ex instanceof NoSuchMethodException) mapped = new NoSuchMethodError(ex.getMessage());
			if (ex instanceof NoSuchFieldException) mapped = new NoSuchFieldError(ex.getMessage());
			mapped.initCause(ex.getCause() == null ? ex : ex.getCause());
			return mapped;
		}

		/**
		 * Works like rethrow in the outer class and throws t unchanged.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

}
