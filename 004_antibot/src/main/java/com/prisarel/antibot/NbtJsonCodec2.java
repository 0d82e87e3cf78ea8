/*
 * Converts between Gson JSON trees and the NBT-style tag classes in both directions by recursion.
 * fromJson picks a tag class from the JSON node's kind and a number's boxed class, and toJson
 * picks a JSON form from the tag's numeric type id. Objects map to CompoundTag and back, and
 * arrays map to a typed list or to a byte, int or long array tag, chosen by the first element's
 * type. The exception messages in fromJson and toJson come from the textSite methods, which link a
 * call site once, cache it in CallSiteCache, and reach a(), which decrypts an entry of
 * encodedStrings and keeps the text in decodedCache. The static initializer must run first,
 * because it fills the index and key fields and both string tables.
 */
package com.prisarel.antibot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.prisarel.antibot.captcha.nbt.AbstractPacket;
import com.prisarel.antibot.captcha.nbt.BytePayload;
import com.prisarel.antibot.captcha.nbt.CaptchaDouble;
import com.prisarel.antibot.captcha.nbt.CaptchaLongArray;
import com.prisarel.antibot.captcha.nbt.CaptchaStatus;
import com.prisarel.antibot.captcha.nbt.CompoundTag;
import com.prisarel.antibot.captcha.nbt.FloatValue;
import com.prisarel.antibot.captcha.nbt.IntTag;
import com.prisarel.antibot.captcha.nbt.ListTag;
import com.prisarel.antibot.captcha.nbt.LongValue;
import com.prisarel.antibot.captcha.nbt.NamedTag;
import com.prisarel.antibot.captcha.nbt.NbtCaptchaType;
import com.prisarel.antibot.captcha.nbt.NbtIntArrayTag;
import com.prisarel.antibot.captcha.nbt.StringTag;
import com.prisarel.antibot.captcha.nbt.Tag;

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NbtJsonCodec2 {
	private static long keyF;
	private static int intArrayStart;
	private static long keyC;
	private static long keyD;
	/**
	 * One slot per message index; a() fills a slot on first use and returns it from then on.
	 */
	private static String[] decodedCache;
	private static int siteIndexA;
	private static long keyA;
	private static int siteKeyD;
	private static int byteStart;
	private static long keyB;
	private static int startIndex;
	private static long keyE;
	private static long siteKeyE;
	private static int siteKeyB;
	private static int longStart;
	private static int intStart;
	/**
	 * Stored for JSON booleans: true becomes a type-1 tag holding 1 and false one holding 0, so
	 * toJson returns booleans as the numbers 1 and 0.
	 */
	private static int trueValue;
	private static int falseValue;
	private static int siteKeyA;
	private static int longArrayStart;
	private static int firstIndex;
	private static int encodedTableSize;
	private static int emptyListType;
	/**
	 * Base64 ciphertexts read by a(), filled by initStrings from the static initializer.
	 */
	private static String[] encodedStrings;
	private static long desKeySeed;
	private static int stringCacheSize;

	/**
	 * Recurses through the JSON tree, building one tag per node. Strings become StringTag,
	 * booleans become NbtCaptchaType, objects become CompoundTag and JsonNull becomes
	 * Tag.TAG_FACTORY. Any other primitive, or any number whose boxed class is not listed, throws
	 * IllegalArgumentException.
	 */
	public static AbstractPacket fromJson(JsonElement element) {
		if (element instanceof JsonPrimitive) {
			JsonPrimitive primitive = (JsonPrimitive) element;
			if (!primitive.isNumber()) {
				if (primitive.isString()) {
					return new StringTag(primitive.getAsString());
				} else if (primitive.isBoolean()) {
					return new NbtCaptchaType(primitive.getAsBoolean() ? trueValue : falseValue);
				} else {
					throw new IllegalArgumentException(textSite0(siteIndexA, keyA ^ keyB) + primitive);
				}
			} else {
				// The branch is chosen by the boxed class of the number, so it must be a Byte,
				// Short, Integer, Long, Float or Double instance. Any other Number class matches
				// no case and falls through to the exception at the end of the method.
				Number number = element.getAsNumber();
				if (number instanceof Byte) {
					return new NbtCaptchaType((Byte) number);
				} else if (number instanceof Short) {
					return new CaptchaStatus((Short) number);
				} else if (number instanceof Integer) {
					return new IntTag((Integer) number);
				} else if (number instanceof Long) {
					return new LongValue((Long) number);
				} else if (number instanceof Float) {
					return new FloatValue((Float) number);
				} else if (number instanceof Double) {
					return new CaptchaDouble((Double) number);
				}
			}
		} else {
			if (element instanceof JsonObject) {
				CompoundTag compoundTag = new CompoundTag();
				for (Map.Entry<String, JsonElement> lstElement : ((JsonObject) element).entrySet()) {
					compoundTag.put(lstElement.getKey(), fromJson(lstElement.getValue()));
				}
				return compoundTag;
			} else if (element instanceof JsonArray) {
				// Copying into a list gives the size and indexed access that the array branches
				// need.
				List<JsonElement> jsonList = new ArrayList<>();
				for (JsonElement arrayElement : (JsonArray) element) {
					jsonList.add(arrayElement);
				}
				if (jsonList.isEmpty()) {
					// An empty array has no element to infer a type from, so it becomes a list of
					// type 0 with no items.
					return new ListTag(emptyListType, Collections.emptyList());
				} else {
					// The first element decides the result's shape: a type id of 1, 3 or 4 turns
					// the whole array into a byte, int or long array tag, and any other id gives a
					// ListTag of that id.
					AbstractPacket firstNbt = fromJson(jsonList.get(firstIndex));
					int type = firstNbt.getType();
					switch (type) {
						case 1:
							byte[] byteArray = new byte[jsonList.size()];
							// startIndex, intStart and longStart are all 0 from the static
							// initializer, so each loop fills every slot.
							for (int i = startIndex; i < byteArray.length; i++) {
								// Each element is cast to the first element's boxed class, so a
								// differently boxed element such as a Short after a Byte throws
								// ClassCastException rather than being widened.
								byteArray[i] = (Byte) ((JsonPrimitive) jsonList.get(i)).getAsNumber();
							}
							return new BytePayload(byteArray);
						case 3:
							int[] intArray = new int[jsonList.size()];
							for (int i = intStart; i < intArray.length; i++) {
								intArray[i] = (Integer) ((JsonPrimitive) jsonList.get(i)).getAsNumber();
							}
							return new NbtIntArrayTag(intArray);
						case 4:
							long[] longArray = new long[jsonList.size()];
							for (int i = longStart; i < longArray.length; i++) {
								longArray[i] = (Long) ((JsonPrimitive) jsonList.get(i)).getAsNumber();
							}
							return new CaptchaLongArray(longArray);
						default:
							List<AbstractPacket> list = new ArrayList<>(jsonList.size());
							for (JsonElement entry : jsonList) {
								AbstractPacket nbt = fromJson(entry);
								// Every element must have the first element's type id. For
								// example, a string followed by an object gives two different ids
								// and throws with message index 1.
								if (nbt.getType() != type) {
									throw new IllegalArgumentException(textSite1(siteKeyA, keyC ^ keyD));
								}
								list.add(nbt);
							}
							return new ListTag(type, list);
					}
				}
			} else if (element instanceof JsonNull) {
				return Tag.TAG_FACTORY;
			}
		}
		// Reached for numbers of an unlisted class and for any other JsonElement subclass; the
		// message is text index 2 followed by the element.
		throw new IllegalArgumentException(textSite2(siteKeyB, keyE ^ keyF) + element);
	}

	/**
	 * Builds the call site for the message lookups. It finds the static method a, whose name is
	 * built from one byte, using a descriptor from StringDecoderK, adapts it with asType to the
	 * requested type, and wraps it in a MutableCallSite. Any failure becomes a RuntimeException
	 * naming the requested name and type.
	 */
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(NbtJsonCodec2.class, new String(new byte[] { (byte) 'a' }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderK.decode("", (byte) 120, 67), NbtJsonCodec2.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			throw new RuntimeException(StringTableA.decode("", (byte) 120, 67) + name + StringDecoderA.reveal("", (byte) 120, 69) + type.toString(), e);
		}
	}

	/**
	 * Dispatches on the tag's type id from 1 to 12 and casts to the class for that id. A tag whose
	 * id and class disagree throws ClassCastException, and an id outside 1 to 12 throws
	 * IllegalArgumentException.
	 */
	public static JsonElement toJson(AbstractPacket nbtBase) {
		int top = nbtBase.getType();
		switch (top) {
			case 1:
				// The id is narrowed to byte, so a JSON true read by fromJson comes back here as
				// the number 1.
				return new JsonPrimitive((byte) ((NbtCaptchaType) nbtBase).getTypeId());
			case 2:
				return new JsonPrimitive(((CaptchaStatus) nbtBase).getCode());
			case 3:
				return new JsonPrimitive(((IntTag) nbtBase).getValue());
			case 4:
				return new JsonPrimitive(((LongValue) nbtBase).getValue());
			case 5:
				return new JsonPrimitive(((FloatValue) nbtBase).getValue());
			case 6:
				return new JsonPrimitive(((CaptchaDouble) nbtBase).getValue());
			case 7:
				byte[] byteArray = ((BytePayload) nbtBase).initTables();
				JsonArray jsonArrayByte = new JsonArray(byteArray.length);
				// byteStart, intArrayStart and longArrayStart are 0, so each array is copied
				// whole, one JsonPrimitive per element.
				for (int i = byteStart; i < byteArray.length; i++) {
					jsonArrayByte.add(new JsonPrimitive(byteArray[i]));
				}
				return jsonArrayByte;
			case 8:
				return new JsonPrimitive(((StringTag) nbtBase).getText());
			case 9:
				// Only the items are written, not the list's element type, so an empty ListTag
				// becomes [] and reads back through fromJson as type 0.
				List<AbstractPacket> lstList = ((ListTag) nbtBase).items;
				JsonArray jsonArrayList = new JsonArray(lstList.size());
				for (AbstractPacket nbtBase2 : lstList) {
					jsonArrayList.add(toJson(nbtBase2));
				}
				return jsonArrayList;
			case 10:
				JsonObject jsonObject = new JsonObject();
				// Each NamedTag adds one member: its name as the key and its tag, converted
				// recursively, as the value.
				for (NamedTag name : (CompoundTag) nbtBase) {
					jsonObject.add(name.getName(), toJson(name.getTag()));
				}
				return jsonObject;
			case 11:
				int[] intArray = ((NbtIntArrayTag) nbtBase).toIntArray();
				JsonArray jsonArrayInt = new JsonArray(intArray.length);
				for (int i = intArrayStart; i < intArray.length; i++) {
					jsonArrayInt.add(new JsonPrimitive(intArray[i]));
				}
				return jsonArrayInt;
			case 12:
				long[] longArray = ((CaptchaLongArray) nbtBase).getArray();
				JsonArray jsonArrayLong = new JsonArray(longArray.length);
				for (int i = longArrayStart; i < longArray.length; i++) {
					jsonArrayLong.add(new JsonPrimitive(longArray[i]));
				}
				return jsonArrayLong;
			default:
				// The message is text index 3 followed by the tag's string form.
				throw new IllegalArgumentException(textSite3(siteKeyD, siteKeyE) + nbtBase);
		}
	}

	/**
	 * Only static members are used, so no instance is ever created.
	 */
	private NbtJsonCodec2() {

	}

	// Resolved by name ("a") from bootstrap(), so the name must not change.
	private static String a(int stringIndex, long stringKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The key is folded with two constants before use. The cache is checked afterwards, so a
		// later call with the same index returns the stored text whatever key it passes.
		long effectiveKey = stringKey ^ 0x11L ^ 0xc123718fed7e4812L;

		if (decodedCache[stringIndex] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;

			try {
				cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(ErrorMessageDecoder.decode("", (byte) 9, 67));
			}

			byte[] keyBytes = new byte[8];
			// Packs the 64-bit key into 8 bytes, most significant first. Shifting left by 8*(8-i)
			// bits and then right by 56 keeps one byte, so i = 7 puts bits 55 to 48 in keyBytes[1]
			// and i = 1 puts the lowest byte in keyBytes[7].
			keyBytes[0] = (byte) (effectiveKey >>> 56);

			for (int i = 7; i >= 1; --i) {
				keyBytes[8 - i] = (byte) (effectiveKey << 8 * (8 - i) >>> 56);
			}

			DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
			SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
			// An all-zero 8-byte IV, one block long.
			IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);

			// Mode 2 is Cipher.DECRYPT_MODE.
			cipher.init(2, secretKey, ivSpec);
			// stringIndex must lie in 0 to 3, since both tables hold 4 entries.
			byte[] encodedBytes = Base64.getDecoder().decode(encodedStrings[stringIndex]);
			byte[] decodedBytes = cipher.doFinal(encodedBytes);
			decodedCache[stringIndex] = new String(decodedBytes, StandardCharsets.UTF_8);
		}

		return decodedCache[stringIndex];
	}

	static {
		// Message indices 0 to 3 and their keys are set first. Both tables are sized 4 and must be
		// allocated before initStrings stores into encodedStrings.
		trueValue = 1;
		falseValue = 0;
		siteIndexA = 0;
		keyA = Long.reverse(5267395348830326169L);
		keyB = Long.reverse(-8646911284551352320L);
		emptyListType = 0;
		firstIndex = 0;
		startIndex = 0;
		intStart = 0;
		longStart = 0;
		siteKeyA = 1;
		keyC = Long.reverse(5267395348830326169L);
		keyD = Long.reverse(-8646911284551352320L);
		siteKeyB = 2;
		keyE = Long.reverse(5267395348830326169L);
		keyF = Long.reverse(-8646911284551352320L);
		byteStart = 0;
		intArrayStart = 0;
		longArrayStart = 0;
		siteKeyD = 3;
		siteKeyE = Long.reverse(-4532437440327873127L);
		stringCacheSize = 4;
		encodedTableSize = 4;
		decodedCache = new String[stringCacheSize];
		encodedStrings = new String[encodedTableSize];
		initStrings();
	}

	/**
	 * Throws any Throwable without declaring it. T is erased, so the cast is unchecked and a
	 * checked exception passes through unchanged; the RuntimeException return type only lets
	 * callers write throw rethrow(x).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	// Each textSite method resolves one encrypted message through a lazily linked call site.
	private static String textSite0(int index, long key) {
		// Cell 0 holds this site. The first call links it through the bootstrap handle with the
		// (int, long) to String type, and a LinkageError is stored so that later calls rethrow it
		// instead of linking again.
		CallSiteCache linked = CallSiteCache.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(0, null, error);
			}
		}

		try {
			// invokeExact requires the call to match textSiteType exactly, hence the String cast
			// and the int and long arguments. Any throwable from the target escapes unchanged
			// through pass.
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the handle shared by all four text sites. failure turns a reflective
		// failure into the matching LinkageError so that the cell can hold it.
		CallSiteCache linked = CallSiteCache.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(NbtJsonCodec2.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(1, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType() {
		// (Lookup, String, MethodType) returning Object, the signature bootstrap declares.
		Class<?>[] parameters = new Class[3];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = String.class;
		parameters[2] = MethodType.class;
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * (int, long) returning String, the shape of a and of each textSite method.
	 */
	private static MethodType textSiteType() {
		Class<?>[] parameters = new Class[2];
		parameters[0] = int.class;
		parameters[1] = long.class;
		return MethodType.methodType(String.class, parameters);
	}

	private static String textSite1(int index, long key) {
		// textSite1, textSite2 and textSite3 repeat textSite0 with cells 2, 3 and 4, so each
		// message index gets its own linked site.
		CallSiteCache linked = CallSiteCache.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(2, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static String textSite2(int index, long key) {
		CallSiteCache linked = CallSiteCache.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(3, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static String textSite3(int index, long key) {
		CallSiteCache linked = CallSiteCache.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(4, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static void initStrings() {
		try {
			desKeySeed = -7371889775697880942L;
			// The seed is folded with the same constant that a() uses, and the key bytes are
			// packed most significant first in the same way.
			long keySeed = desKeySeed ^ 0xc123718fed7e4812L;
			Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (keySeed >>> 56);
			for (byte i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (keySeed << i * 8 >>> 56);
			}
			DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
			SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
			IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
			cipher.init(2, secretKey, ivSpec);
			// With stringCount at 1 the loop runs once, so case 0 fills all four slots that a()
			// reads by index.
			int stringCount = 1;
			for (int stringIdx = 0; stringIdx < stringCount; stringIdx++) {
				switch (stringIdx) {
					case 0:
						encodedStrings[0] = StringDecoder10.decode("", (byte) 52, 67);
						encodedStrings[1] = StringTableA.unscramble("", (byte) 52, 65);
						encodedStrings[2] = StringDecoderE.unmask("", (byte) 52, 66);
						encodedStrings[3] = CipherStringDecoderC.decrypt("", (byte) 52, 70);
						break;
					case 1:
						encodedStrings[0] = StringDecoderD2.decode("", (byte) 52, 67);
						encodedStrings[1] = StringDecoderI2.decrypt("", (byte) 52, 70);
						encodedStrings[2] = StringDecryptorB.decipher("", (byte) 52, 68);
						encodedStrings[3] = StringDecoderC.decipher("", (byte) 52, 68);
						break;
					case 2:
						encodedStrings[0] = StringDecoderC.unmask("", (byte) 52, 66);
						break;
					case 4:
						encodedStrings[0] = StringDecoder10.decrypt("", (byte) 52, 70);
						break;
				}
			}
		} catch (Throwable thrown) {
			// Any failure, including the checked crypto exceptions, escapes unchanged. Because
			// this runs in the static initializer, a non-Error throwable reaches callers as
			// ExceptionInInitializerError.
			throw NbtJsonCodec2.rethrow(thrown);
		}
	}

	// Holds each linked call site or handle, or the linkage error that occurred.
	private static final class CallSiteCache {
		/**
		 * Five cells: 0, 2, 3 and 4 for the text sites and 1 for the bootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
		/**
		 * Each caller in this class sets exactly one of value and error.
		 */
		final Object value;
		final LinkageError error;

		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps the first stored entry, so threads racing to link the same cell all
		 * use the same site or the same error.
		 */
		static CallSiteCache keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteCache(value, error));
			return cells.get(cell);
		}

		/**
		 * A stored error is thrown again on every call, so a failed link keeps failing the same
		 * way.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
		 * type equals args[2]. Errors pass through, and any other throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first. args[2] is the
		 * expected Class, and the result goes through an identity handle of that class, so it is
		 * cast or unboxed to it or fails.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Class<?> type = (Class<?>) args[2];
				Object result = bootstrap.invokeWithArguments(args);
				return MethodHandles.identity(type).invoke(result);
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * A LinkageError cause is returned as is. Otherwise each later check overrides the earlier
		 * ones: IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
		 * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
		 * becomes IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				result = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(e.getMessage());
			}
			// The cause is the exception's own cause when it has one, and otherwise the exception
			// itself.
			result.initCause(e.getCause() == null ? e : e.getCause());
			return result;
		}

		/**
		 * Uses the same unchecked cast as rethrow, so the target's checked exceptions reach
		 * callers of the textSite methods undeclared.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T) e;
		}
	}
}
