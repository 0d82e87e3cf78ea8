package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Reflection lookups that return members with access checks suppressed. The find* and invoke*
 * variants return null instead of throwing when lookup or invocation fails.
 */
public class ReflectionHelper {

	public static Method getMethodAccessible(Class<?> clazz, String methodName, Class<?> ... parameterTypes) throws NoSuchMethodException {
		Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
		// methodAccessible is 1, because Integer.reverse(Integer.MIN_VALUE) moves the top bit to
		// bit 0, so this passes true.
		method.setAccessible(methodAccessible != 0);
		return method;
	}

	public static <T> Constructor<T> getConstructorAccessible(Class<?> clazz, Class<?> ... parameterTypes) throws NoSuchMethodException {
		// The cast is unchecked and T is never compared with the class, so a wrong T fails only
		// where the caller uses the result.
		Constructor<T> constructor = (Constructor<T>)clazz.getDeclaredConstructor(parameterTypes);
		constructor.setAccessible(constructorAccessible != 0);
		return constructor;
	}

	@SuppressWarnings("unchecked")
	public static <T> T invokeStatic(Method method, Object ... args) throws IllegalAccessException, InvocationTargetException {
		// The host is null because Method.invoke ignores the receiver for static methods.
		return (T)invokeMethod(method, null, args);
	}

	@SuppressWarnings("unchecked")
	public static <T> T invokeMethod(Method method, Object host, Object ... args) throws IllegalAccessException, InvocationTargetException {
		return (T)method.invoke(host, args);
	}


	/*
	 *
	 * static utility methods
	 *
	 */

	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		// Throws any throwable, checked or not, without declaring it. The RuntimeException return
		// type lets callers write "throw rethrow(t)", but it never returns.
		throw (T)t;
	}

	/**
	 * Holds one linkage result per slot, either a value or the LinkageError raised while producing
	 * it.
	 */
	private static final class BootstrapLinkage {

		/**
		 * Slot 0 is used by linkedDecryptFirst, slot 1 by bootstrapHandle and slot 2 by
		 * linkedDecryptSecond.
		 */
		static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		BootstrapLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static BootstrapLinkage keep(int spot, Object value, LinkageError error) {
			// The first writer wins and later callers read the stored result. Errors are stored
			// too, so a failed linkage is rethrown on every call and never retried.
			cells.compareAndSet(spot, null, new BootstrapLinkage(value, error));
			return cells.get(spot);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		static Object site(final MethodHandle target, final Object... args) {
			try {
				// args are lookup, name and type; args[2] must be the MethodType the resulting
				// target is checked against.
				final Object c = target.invokeWithArguments(args);
				if (!(c instanceof CallSite))
					throw new ClassCastException();
				if (!(((CallSite)c).getTarget().type().equals(args[2])))
					throw new WrongMethodTypeException();
				return c;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(final MethodHandle target, final Object... args) {
			try {
				final MethodType t = target.type();
				// The bootstrap must take a Lookup as its first parameter and have at least two
				// parameters.
				if (t.parameterCount() < 2 || t.parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				Object v = target.invokeWithArguments(args);
				Class<?> c = (Class<?>)args[2];
				// identity(c) converts v to c, so a value not of type c fails with
				// ClassCastException, which is then wrapped.
				return java.lang.invoke.MethodHandles.identity(c).invoke(v);
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// A cause that is already a LinkageError is returned as it is.
			if (e.getCause() instanceof LinkageError)
				return (LinkageError)e.getCause();
			LinkageError o = new IncompatibleClassChangeError(e.getMessage());
			// Later checks override earlier ones. Any other reflective failure becomes
			// IncompatibleClassChangeError.
			if (e instanceof IllegalAccessException) {
				o = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				o = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				o = new NoSuchFieldError(e.getMessage());
			}
			o.initCause(e.getCause() != null ? e.getCause() : e);
			return o;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T)t;
		}
	}

	// Bootstrap for the string call sites; links them to the decryptor method "a"
	private static Object c(final MethodHandles.Lookup lookup, final String name, final java.lang.invoke.MethodType type) {
		try {
			// asType adapts the handle to the call site's type. An incompatible type fails here
			// and is reported with its name and type.
			return new MutableCallSite(lookup
					.findStatic(ReflectionHelper.class, new String(java.util.Base64.getDecoder().decode("YQ=="), StandardCharsets.UTF_8),
							java.lang.invoke.MethodType.fromMethodDescriptorString(com.prisarel.antibot.MethodDescriptorDecoder.decode("\u0555\u0577\u0579\u0559\u057d\u059c\u0594\u05aa\u0596\u0565\u05a3\u0599\u05a7\u05a1\u056a\u058f\u05b1\u05b0\u05a8\u05ae\u05a8\u057d", (byte)113, 70), ReflectionHelper.class.getClassLoader()))
					.asType(type));
		} catch (Exception e) {
			throw new RuntimeException(com.prisarel.antibot.StringCipherB3.decode("\u056b\u0578\u0577\u053a\u057a\u0576\u0571\u057a\u0585\u0574\u0541\u0574\u0582\u0589\u057f\u0579\u0587\u058d\u0549\u08d5\u08c5\u08c5\u08be\u08c7\u08d9\u08ea\u08df\u08d8\u055e", (byte)113, 68) + name + com.prisarel.antibot.StringCipherL.decode("\u0567", (byte)113, 69) + type.toString(), e);
		}
	}

	// Decrypts the encoded string at the given index once and caches it; found by name from the bootstrap method c
	private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		long decryptKey = key ^ 0x3eL ^ 0x21cbbca8c8dd2741L;
		// The string is decrypted only on first use. Concurrent first calls may each decrypt and
		// write.
		if (decryptedCache[index] == null) {
			Cipher cipher;
			SecretKeyFactory factory;
			try {
				cipher = Cipher.getInstance(new String(new byte[] {(byte) (49 + 19), (byte) (2 + 67), (byte) (11 + 72),
						(byte) (5 + 42), (byte) (49 + 18), (byte) (48 + 18), 67, (byte) (31 + 16), 80, (byte) (73 + 2),
						(byte) (19 + 48), (byte) (67 + 16), (byte) (8 + 45), (byte) (16 + 64), (byte) (84 + 13),
						(byte) (23 + 77), (byte) (34 + 66), (byte) (41 + 64), (byte) (21 + 89), (byte) (84 + 19)},
						StandardCharsets.UTF_8));
				factory = SecretKeyFactory.getInstance(new String(new byte[] {(byte) (33 + 35), 69, (byte) (49 + 34)},
						StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(ExceptionMessageDecoder.decode("\u00f0\u00fd\u00fc\u00bf\u00ff\u00fb\u00f6\u00ff\u010a\u00f9\u00c6\u00f9\u0107\u010e\u0104\u00fe\u010c\u0112\u00ce\u045a\u044a\u044a\u0443\u044c\u045e\u046f\u0464\u045d", (byte)7, 66));
			}
			byte[] keyBytes = new byte[8];
			// The key is split big-endian. For key 0x0102030405060708, keyBytes becomes 01, 02 …
			// 08, because shifting left by i*8 and then right by 56 isolates byte i.
			keyBytes[0] = (byte) (decryptKey >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (decryptKey << i*8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// index must be 0 or 1, since both arrays have length 2.
			decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
		}
		return decryptedCache[index];
	}

	private static MethodType decryptType() {
		return MethodType.methodType(String.class, new Class[] {int.class, long.class});
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	private static MethodHandle bootstrapHandle() {
		BootstrapLinkage link = BootstrapLinkage.cells.get(1);
		if (link == null) {
			try {
				link = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(ReflectionHelper.class, "c", bootstrapType()), null);
			} catch (java.lang.ReflectiveOperationException e) {
				link = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(e));
			} catch (LinkageError e) {
				link = BootstrapLinkage.keep(1, null, e);
			}
		}
		return (MethodHandle)link.get();
	}

	/*
	 *
	 * utility methods
	 *
	 */

	@Nullable
	public static Method findMethod(Class<?> clazz, String methodName, Class<?> ... parameterTypes) {
		try {
			return getMethodAccessible(clazz, methodName, parameterTypes);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	public static Field findFieldNamed(Class<?> clazz, String fieldName) throws NoSuchFieldException {
		Field field = clazz.getDeclaredField(fieldName);
		field.setAccessible(fieldAccessibleByName != 0);
		return field;
	}

	@Nullable
	public static Field findFieldAny(Class<?> clazz, String ... fieldNames) {
		// An empty name list is rejected rather than returning null.
		if (fieldNames.length == 0)
			throw new IllegalArgumentException(linkedDecryptSecond(stringIndexStart, keyC ^ keyD));

		// Names are tried in order and the first declared one wins. fieldStartArg is 0.
		for (int i = fieldStartArg; i < fieldNames.length; i++) {
			try {
				return findFieldNamed(clazz, fieldNames[i]);
			} catch (NoSuchFieldException e) { }
		}
		return null;
	}

	@Nullable
	public static Field findFieldAt(Class<?> clazz, int index) {
		return findFieldOfType(clazz, null, index);
	}

	@Nullable
	public static Field findFieldOfType(Class<?> clazz, @Nullable Class<?> type, int index) {
		// A negative index is rejected and reported together with the index.
		if (index < 0)
			throw new IllegalArgumentException(linkedDecryptFirst(siteOffset, keyA ^ keyB) + index);

		final Field[] declaredFields = clazz.getDeclaredFields();
		if (declaredFields.length > 0) {
			int i = fieldStartIndex;
			// j walks every declared field, while i counts only fields that pass the type filter.
			// index is therefore zero-based among matches.
			for (int j = methodStartIndex; j < declaredFields.length; j++) {
				Field field = declaredFields[j];
				if (type != null) {
					Class<?> fieldValueType = field.getType();
					// Object.class matches only fields declared exactly as Object. Any other type
					// matches assignable field types, excluding Object fields. A null type matches
					// all fields.
					if (type == Object.class ?
							fieldValueType != Object.class : // return only Object values
							fieldValueType == Object.class || !type.isAssignableFrom(fieldValueType)) { // require assignable, but never Object values
						continue;
					}
				}

				if (i == index) {
					field.setAccessible(fieldAccessible != 0);
					return field;
				}
				i++;
			}
		}
		return null;
	}

	@Nullable
	public static Method findMethodMatching(Class<?> clazzToLookupMethodIn, @Nullable String nameOfMethod, @Nullable Class<?> returnType, Class<?> ... argumentSyntax) {
		Method[] declaredMethods = clazzToLookupMethodIn.getDeclaredMethods();
		// A null name or return type matches anything. Return and parameter types must be equal
		// exactly, with no subtypes accepted.
		for (int i = nameStartIndex; i < declaredMethods.length; i++) {
			Method m = declaredMethods[i];
			if (nameOfMethod == null || m.getName().equals(nameOfMethod)) {
				if (returnType == null || m.getReturnType().equals(returnType)) {
					if (Arrays.equals(m.getParameterTypes(), argumentSyntax)) {
						m.setAccessible(methodMatchAccessible != 0);
						return m;
					}
				}
			}
		}
		return null;
	}

	@Nullable
	public static <T> Constructor<T> findConstructor(Class<?> clazz, Class<?> ... parameterTypes) {
		try {
			return getConstructorAccessible(clazz, parameterTypes);
		} catch (NoSuchMethodException | ClassCastException ex) {
			return null;
		}
	}

	public static <T> T invokeQuietly(Method method, Object ... args) {
		// A null method yields null rather than NullPointerException.
		if (method == null)
			return null;

		try {
			return invokeStatic(method, args);
		} catch (InvocationTargetException | IllegalAccessException | ClassCastException ex) {
			return null;
		}
	}

	@Nullable
	public static <T> T invokeInstance(Method method, Object host, Object ... args) {
		if (method == null)
			return null;

		try {
			return invokeMethod(method, host, args);
		} catch (InvocationTargetException | IllegalAccessException | ClassCastException ex) {
			return null;
		}
	}


	/*
	 *
	 * initialized static variables
	 *
	 */

	private static int nameStartIndex = 0 >>> 192 ^ 0;
	private static int methodMatchAccessible = Integer.reverse(Integer.MIN_VALUE);
	private static int siteOffset = Integer.reverse(0);
	private static long keyA = Long.reverse(3776194203613972868L);
	private static long keyB = Long.reverse(8935141660703064064L);
	private static int fieldStartIndex = Integer.reverse(0);
	private static int methodStartIndex = Integer.reverse(0);
	private static int fieldAccessible = Integer.reverse(Integer.MIN_VALUE);
	private static int stringIndexStart = Integer.reverse(Integer.MIN_VALUE);
	private static long keyC = Long.reverse(3776194203613972868L);
	private static long keyD = Long.reverse(8935141660703064064L);
	private static int fieldStartArg = (0 >>> 62 | 0 << ~62 + 1) & ~0;
	/**
	 * Int shift counts use the low five bits, so 130 acts as 2 and -130 as 30. 4 >>> 2 | 4 << 30
	 * gives 1 | 0 = 1.
	 */
	private static int fieldAccessibleByName = (4 >>> 130 | 4 << -130) & ~0;
	private static int methodAccessible = Integer.reverse(Integer.MIN_VALUE);
	private static int constructorAccessible = Integer.reverse(Integer.MIN_VALUE);
	/**
	 * 1073741824 is 2^30, and reversing it gives 2^1 = 2.
	 */
	private static int cacheSize = Integer.reverse(1073741824);
	/**
	 * The shifts act as 22 and 10. 2^23 >>> 22 is 2, and 2^23 << 10 overflows to 0, giving 2.
	 */
	private static int encodedSize = 8388608 >>> 214 | 8388608 << -214;
	/**
	 * Must stay below cacheSize and encodedSize. Initializers run in textual order, so moving the
	 * sizes below would give zero-length arrays.
	 */
	private static String[] decryptedCache = new String[cacheSize];
	private static String[] encodedStrings = new String[encodedSize];
	private static long cipherKey;

	static {
		// Runs after all field initializers, so encodedStrings already exists when it is filled.
		initEncodedStrings();
	}

	private static void initEncodedStrings() {
		try {
			cipherKey = 2419333222782330412L;
			long key = cipherKey ^ 0x21cbbca8c8dd2741L;
			Cipher cipher = Cipher.getInstance(new String(new byte[] {(byte) (66 + 2), (byte) (61 + 8),
					(byte) (21 + 62), (byte) (40 + 7), (byte) (9 + 58), (byte) (8 + 58), (byte) (9 + 58),
					(byte) (4 + 43), (byte) (66 + 14), (byte) (40 + 35), (byte) (40 + 27), (byte) (11 + 72), 53,
					(byte) (57 + 23), 97, (byte) (56 + 44), (byte) (16 + 84), (byte) (73 + 32), (byte) (22 + 88),
					(byte) (36 + 67)}, StandardCharsets.UTF_8));
			SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {68, 69, (byte) (62 + 21)},
					StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (key << i*8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			
			int iterations = 1;
			for (int i = 0; i < iterations; i++) {
				switch (i) {
				case (int)0l:
					encodedStrings[(int)0l] = StringCipherB2.decode("\u0538\u053c\u0528\u0542\u0528\u0501\u054c\u0516\u053c\u050d\u050e\u054d\u0548\u054e\u0553\u0529\u0520\u0529\u050f\u052c\u0534\u0525\u0519\u0533\u052b\u0517\u0528\u053e\u0534\u0520\u053c\u051e", (byte)93, 68);
					encodedStrings[(int)1l] = ChatTextDecoder.decode("\u052d\u0506\u0543\u053a\u0511\u0541\u0508\u0524\u053e\u052b\u054b\u0541\u054b\u054f\u0524\u0549\u0531\u0536\u052f\u0558\u0522\u0531\u0513\u0534\u0548\u052f\u051d\u0516\u055f\u0540\u0539\u052c", (byte)93, 68);
					break;
				case (int)1l:
					encodedStrings[(int)0l] = StringCipherB3.decryptStringA("\u0585\u0589\u0575\u058f\u0575\u054e\u0599\u0563\u0589\u055a\u055b\u059a\u0595\u059b\u05a0\u0576\u056d\u0576\u055c\u0579\u0581\u0576\u05a7\u0573\u0597\u0566\u0586\u0569\u0587\u0589\u05a8\u059d", (byte)93, 69);
					encodedStrings[(int)1l] = DescriptorDecoder.decode("\u052d\u0506\u0543\u053a\u0511\u0541\u0508\u0524\u053e\u052b\u054b\u0541\u054b\u054f\u0524\u0549\u0531\u0536\u052f\u0558\u0522\u0529\u051a\u0552\u054f\u053e\u051c\u052e\u053a\u0534\u0532\u0537\u0523\u0564\u053b\u0556\u0563\u0544\u0546\u054a\u0537\u055b\u056d\u0534", (byte)93, 67);
					break;
				case (int)2l:
					encodedStrings[(int)0l] = MessageCipher.decode("\u0544\u04ff\u0545\u0530\u0526\u0508\u0513\u054b\u0547\u0538\u053e\u051d\u053c\u0504\u0550\u051c\u0536\u0532\u0512\u0543\u0532\u0548\u051f\u0520", (byte)93, 68);
					break;
				case (int)4l:
					encodedStrings[(int)0l] = StringCipherH.decode("\u057d\u057d\u0570\u055f\u054c\u0549\u0564\u0561\u0570\u0569\u0557\u0561", (byte)93, 70);
					break;
				}
			}
		} catch (Throwable t) {
			// A non-Error thrown from class initialization surfaces as
			// ExceptionInInitializerError, and the class becomes unusable.
			throw rethrow(t);
		}
	}

	private static String linkedDecryptFirst(int spot, long k) {
		BootstrapLinkage link = BootstrapLinkage.cells.get(0);
		if (link == null) {
			try {
				// The call site is linked with type (int,long)String and cached in slot 0.
				link = BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
			} catch (LinkageError e) {
				link = BootstrapLinkage.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs this exact (int,long)String shape. Changing the cast or the
			// argument types throws WrongMethodTypeException.
			return (String)((CallSite)link.get()).getTarget().invokeExact(spot, k);
		} catch (Throwable e) {
			throw BootstrapLinkage.pass(e);
		}
	}

	private static String linkedDecryptSecond(int spot, long k) {
		BootstrapLinkage link = BootstrapLinkage.cells.get(2);
		if (link == null) {
			try {
				// This is a separate call site from slot 0, linked and cached independently.
				link = BootstrapLinkage.keep(2, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
			} catch (LinkageError e) {
				link = BootstrapLinkage.keep(2, null, e);
			}
		}
		try {
			return (String)((CallSite)link.get()).getTarget().invokeExact(spot, k);
		} catch (Throwable e) {
			throw BootstrapLinkage.pass(e);
		}
	}

}
