package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public abstract class EncryptedStrings {

	private static int
			zeroOffset,
			keyByteT,
			defaultAddressFlags,
			firstCounterIndex,
			seedJ,
			seedH,
			keyByteU,
			fourthCounterIndex,
			limitTable,
			encodedStringCount,
			secondListEnabled,
			intTableIndexG,
			eighthIndex,
			intTableIndexK,
			intTableIndexI,
			intTableIndexC,
			longTableIndexA,
			longTableIndexB,
			lastOffset,
			decodedStringCount,
			active,
			intTableIndexH,
			timeSeedA,
			timeSeedB,
			intervalMillis,
			hostNameDefaultFlags,
			trueResult,
			zeroFlag,
			intSeedN,
			blockedFlags,
			splitStart,
			splitTailOffset,
			intTableIndexJ,
			encryptedStringCount,
			intSeedF,
			slotStart,
			entryStart;

	// Marks a key that has no bucket assigned yet
	private static int noBucket = -1 >>> 199 | -1 << ~199 + 1;

	private static long
			cipherKeySeed,
			intSeedI,
			emptyArrayLength,
			seedS,
			intTableIndexE,
			listSizeHint,
			seedD,
			seventhIndex,
			ninthIndex,
			counterArrayLength,
			deniedResult,
			stringCacheSize,
			intTableIndexB,
			sizeIndex,
			seedG,
			resetValue,
			sixthIndex,
			fifthIndex,
			seedW,
			allowedFlags,
			seedO,
			seedP,
			maskAll;

	private static boolean
			debug,
			loaded;

	static Envelope[][] slots;

	private static String[]
			decodedStrings,
			encodedStrings;

	@Nullable
	public static Object readPayload(ValueAccessor valueAccessor, Key2 key) {
		int keyIndex = key.index;
		if (keyIndex != noBucket) { // Skip keys that have no bucket assigned yet
			Envelope[] data = EncryptedStrings.slots[keyIndex];
			int index = valueAccessor.getIntValue();
			if (index >= data.length) {
				throw new ArrayIndexOutOfBoundsException(decodeText0(zeroOffset, seedD ^ emptyArrayLength)
						+ valueAccessor + decodeText1(intSeedF, seedG) + index
						+ decodeText2(seedH, EncryptedStrings.intSeedI) + data.length);
			}
			Envelope envelope = data[index];
			if (envelope != null) {
				return envelope.payload;
			}
		}
		return null;
	}

	private static Object findValue(String[] parts, Object def, FileStorage fileStorage, int startIndex) {
		if (startIndex < parts.length) { // Fall back to the default value once all parts are tried
			Object data = fileStorage.fetch(parts[startIndex++]); // Fetch data for subpath
			if (data != null && (def == null || def instanceof Iterable || def.getClass().isAssignableFrom(data.getClass()))) {
				return data;
			}
			return findValue(parts, def, fileStorage, startIndex); // Try the next part
		}
		return def;
	}

	@Generated
	public static boolean isLoaded() {
		return EncryptedStrings.loaded;
	}

	public static JSONObject toJson(boolean ignoreDefaults) {
		JSONObject json = new JSONObject();
		if (EncryptedStrings.slots != null) { // Check if any values have been loaded
			// Cache of the JSON objects created for each path
			Map<String, JSONObject> node = new HashMap<>();
			Envelope[][] slots = EncryptedStrings.slots;
			int length = slots.length;

			// Loop through the slots and add nonnull values to the JSON
			for (int slot = EncryptedStrings.slotStart; slot < length; slot++) {
				Envelope[] data = slots[slot];
				int dataLength = data.length;
				for (int entry = EncryptedStrings.entryStart; entry < dataLength; entry++) {
					Envelope envelope = data[entry];
					if (envelope != null) {
						ValueAccessor header = envelope.header;
						// Stops at the first default value of this slot when defaults are ignored
						if (ignoreDefaults && header instanceof SpecialValue) {
							break;
						}
						String name = envelope.meta.name;
						JSONObject parent = node.computeIfAbsent(name, value -> {
							JSONObject subroot = new JSONObject(); // Create the root object for this name
							json.put(name, subroot);
							return subroot;
						});
						String[] parts = header.getSource().getParts()[EncryptedStrings.longTableIndexA].split(decodeText3(EncryptedStrings.longTableIndexB, EncryptedStrings.intTableIndexB ^ EncryptedStrings.sizeIndex));
						int i = EncryptedStrings.splitStart;
						while (i < parts.length - EncryptedStrings.splitTailOffset) {
							JSONObject owner = parent;
							int partIndex = i;
							parent = node.computeIfAbsent(i + parts[i], value -> {
								JSONObject subroot = new JSONObject(); // Create the object for this path part
								owner.put(parts[partIndex], subroot); // Add it to its parent
								return subroot;
							});
							i++;
						}
						parent.put(parts[parts.length - EncryptedStrings.lastOffset], envelope.payload != null ? envelope.payload : JSONObject.NULL); // Add payload
					}
				}
			}
		}
		return json;
	}

	private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
		try {
			// Type of the decoding method
			MethodType type = MethodType.fromMethodDescriptorString(StringDecoder14.decodeB("", (byte) 32, 66), EncryptedStrings.class.getClassLoader());
			// Handle of the decoding method, looked up by name
			MethodHandle method = lookup.findStatic(EncryptedStrings.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), type);
			return new MutableCallSite(method.asType(methodType));
		} catch (Exception e) {
			throw new RuntimeException(StringDecoderA.decodeD("", (byte) 32, 68) + methodName + StringCipherB.decodeE("", (byte) 32, 69)
					+ methodType.toString(), e);
		}
	}

	public static void put(ValueAccessor valueAccessor, Object payload) {
		store(valueAccessor, valueAccessor.getKey(), payload, EncryptedStrings.blockedFlags != 0);
	}

	public static void loadAll(ValueAccessor[] valueAccessors, Key2 key, FileStorage fileStorage) {
		// Read the debug flag from storage when present
		if (fileStorage.hasKey(decodeText4(EncryptedStrings.keyByteU, EncryptedStrings.ninthIndex ^ EncryptedStrings.counterArrayLength))) {
			EncryptedStrings.debug = fileStorage.getStrings(decodeText5(EncryptedStrings.firstCounterIndex, EncryptedStrings.fifthIndex ^ EncryptedStrings.sixthIndex));
		}
		int length = valueAccessors.length;
		for (int i = EncryptedStrings.fourthCounterIndex; i < length; i++) {
			load(valueAccessors[i], key, fileStorage, EncryptedStrings.active != 0);
		}
	}

	private static void decodeStrings() {
		try {
			EncryptedStrings.cipherKeySeed = 6428026951102090586L;
			long keySeed = EncryptedStrings.cipherKeySeed ^ 0xde27928bfde6a54fL;
			Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(keySeed >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte)(keySeed << (i * 8) >>> 56);
			}

			cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			int batchCount = 1;
			int count = 0;
			while (count < batchCount) {
				switch (count++) {
					case 0:
						encodedStrings[0] = StringDecoderH.decodeF("", (byte) 103, 70);
						encodedStrings[1] = DescriptorDecoder.decodeE("", (byte) 103, 69);
						encodedStrings[2] = StringCipherD.decodeA("", (byte) 103, 65);
						encodedStrings[3] = StringDecoderC2.decodeB("", (byte) 103, 66);
						encodedStrings[4] = StringDecoderF2.decodeE("", (byte) 103, 69);
						encodedStrings[5] = StringDecoderE2.decodeC("", (byte) 103, 67);
						encodedStrings[6] = StringDecoderE.decodeD("", (byte) 103, 68);
						encodedStrings[7] = BootstrapDecoder.decodeD("", (byte) 103, 68);
						encodedStrings[8] = MessageTextH.decodeE("", (byte) 103, 69);
						encodedStrings[9] = StringDecoder5.decodeD("", (byte) 103, 68);
						encodedStrings[10] = StringDecoder7.decodeC("", (byte) 103, 67);
						encodedStrings[11] = StringDecoderC2.decodeA("", (byte) 103, 65);
						encodedStrings[12] = StringDecoderG.decodeA("", (byte) 103, 65);
						encodedStrings[13] = StringCipherC2.decodeD("", (byte) 103, 68);
						break;
					case 1:
						encodedStrings[0] = MessageTextT.decodeA("", (byte) 103, 65);
						encodedStrings[1] = StringDecoderB2.decodeA("", (byte) 103, 65);
						encodedStrings[2] = StringDecoderH.decodeF("", (byte) 103, 70);
						encodedStrings[3] = StringCipherC2.decodeB("", (byte) 103, 66);
						encodedStrings[4] = StringDecoderK2.decodeA("", (byte) 103, 65);
						encodedStrings[5] = MessageTextH.decodeF("", (byte) 103, 70);
						encodedStrings[6] = StringDecoderF.decodeA("", (byte) 103, 65);
						encodedStrings[7] = StringCipherB.decodeA("", (byte) 103, 65);
						encodedStrings[8] = StringCipherA2.decodeE("", (byte) 103, 69);
						encodedStrings[9] = BootstrapDecoder.decodeE("", (byte) 103, 69);
						encodedStrings[10] = StringDecoderB2.decodeF("", (byte) 103, 70);
						encodedStrings[11] = StringCipherB.decodeD("", (byte) 103, 68);
						encodedStrings[12] = DescriptorDecoder2.decodeC("", (byte) 103, 67);
						encodedStrings[13] = StringCipherD.decodeD("", (byte) 103, 68);
						break;
					case 2: encodedStrings[0] = BootstrapDecoder.decodeA("", (byte) 103, 65); break;
					case 4: encodedStrings[0] = StringDecoder14.decodeC("", (byte) 103, 67); break;
					default: break;
				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public static void load(ValueAccessor valueAccessor, Key2 key, FileStorage fileStorage, boolean atoe) {
		SubPath source = valueAccessor.getSource(); // Retrieve path sources
		// Declare a variable to store the subPath parts
		String[] parts = source.getParts();
		// Check if parts exist
		if (parts == null) throw new IllegalArgumentException(decodeText6(EncryptedStrings.defaultAddressFlags & EncryptedStrings.intervalMillis, EncryptedStrings.resetValue)); // Reject null parts
		// Assert parts as not empty
		if (parts.length == 0)
			throw new IllegalArgumentException(decodeText7(EncryptedStrings.trueResult, EncryptedStrings.deniedResult ^ EncryptedStrings.stringCacheSize)); // Reject empty parts
		// Declare a variable for the default value
		Object def = valueAccessor.fetchRawValue();
		// Check if def is nonnull
		if (def != null) {
			// Call store with returned data
			store(valueAccessor, key, findValue(parts, def, fileStorage, EncryptedStrings.intTableIndexJ), atoe);
		} else throw new IllegalArgumentException(decodeText8(EncryptedStrings.encryptedStringCount, EncryptedStrings.seventhIndex) + valueAccessor); // Reject null defaultValue
	}
	// ---------------------------------------------------------------------------------------------------------------------------------
	// Methods - Operations
	// ---------------------------------------------------------------------------------------------------------------------------------
	public static void putAt(ValueAccessor valueAccessor, Key2 key, Object payload) {
		store(valueAccessor, key, payload, EncryptedStrings.hostNameDefaultFlags != 0);
	}

	public static void store(ValueAccessor value, Key2 key, Object payload, boolean atoe) {
		if (key.index == EncryptedStrings.seedJ) growSlots(key);

		if (payload == null) throw new IllegalArgumentException(decodeText9(EncryptedStrings.timeSeedB & EncryptedStrings.zeroFlag, EncryptedStrings.listSizeHint));

		Object compiledPayload = value.getDefaultStringList(value, payload);

		if (compiledPayload == null) throw new IllegalArgumentException(decodeText10(EncryptedStrings.intSeedN, EncryptedStrings.seedO ^ EncryptedStrings.seedP));

		if (atoe) {
			if (compiledPayload instanceof String) {
				compiledPayload = ChatColors.replaceDotCodes((String) compiledPayload);
			} else if (compiledPayload instanceof List<?>) {
				List<Object> json = new ArrayList<>((List<?>) compiledPayload);
				if (!json.isEmpty()) json.replaceAll(element -> element instanceof String ? ChatColors.replaceDotCodes((String) element) : element);
				compiledPayload = WrappedList.copyOf(json);
			}
		}

		Envelope[] data = slots[key.index];

		int index = value.getIntValue();

		if (index < data.length) {
			data[index] = new Envelope(value, key, compiledPayload);
		} else {
			throw new ArrayIndexOutOfBoundsException(decodeText11(EncryptedStrings.limitTable, EncryptedStrings.maskAll ^ EncryptedStrings.seedS)
					+ value + decodeText12(EncryptedStrings.keyByteT, EncryptedStrings.intTableIndexE) + index
					+ decodeText13(EncryptedStrings.timeSeedA, EncryptedStrings.seedW ^ EncryptedStrings.allowedFlags) + data.length);
		}
	}

	// Looked up by name from the bootstrap method
	private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		long keySeed = key ^ 0x4aL ^ 0xde27928bfde6a54fL;
		if (decodedStrings[index] == null) {
			Cipher cipher;
			SecretKeyFactory secretKeyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(MessageTextT.decodeE("", (byte) 110, 69));
			}

			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(keySeed >>> 56);
			for (int i = 1; i < 8; i++) keyBytes[i] = (byte)(keySeed << (i * 8) >>> 56);

			cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8]));
			decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
		}
		return decodedStrings[index];
	}

	@Generated
	public static boolean isDebug() {
		return EncryptedStrings.debug;
	}

	public static void setFlags(boolean debug, boolean loaded) {
		EncryptedStrings.debug = debug;
		EncryptedStrings.loaded = loaded;
	}

	private static synchronized void growSlots(Key2 key) {
		Envelope[][] slots;
		if (EncryptedStrings.slots != null) {
			Envelope[][] cachedSlots = EncryptedStrings.slots;
			slots = new Envelope[cachedSlots.length + EncryptedStrings.secondListEnabled][];
			System.arraycopy(cachedSlots, EncryptedStrings.intTableIndexG, slots, EncryptedStrings.eighthIndex, cachedSlots.length);
			key.index = slots.length - EncryptedStrings.intTableIndexK;
			slots[key.index] = new Envelope[key.bucketSize];
		} else {
			key.index = EncryptedStrings.intTableIndexI;
			slots = new Envelope[EncryptedStrings.intTableIndexC][];
			slots[EncryptedStrings.intTableIndexH] = new Envelope[key.bucketSize];
		}
		EncryptedStrings.slots = slots;
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);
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
			if (this.error != null) throw this.error;
			return this.value;
		}
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object r = bootstrap.invokeWithArguments(args);
				if (!(r instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) r).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return r;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
			LinkageError r = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) r = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) r = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) r = new NoSuchFieldError(e.getMessage());
			r.initCause(e.getCause() == null ? e : e.getCause());
			return r;
		}
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	private static String decodeText0(int i0, long l0) {
		Linkage lk = Linkage.cells.get(0);
		if (lk == null) {
			try {
				lk = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				lk = Linkage.keep(0, null, e);
			}
		}
		try {
			return (String) ((CallSite) lk.get()).getTarget().invokeExact(i0, l0);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage lk = Linkage.cells.get(1);
		if (lk == null) {
			try {
				MethodHandles.Lookup root = MethodHandles.lookup();
				lk = Linkage.keep(1, root.findStatic(EncryptedStrings.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				lk = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				lk = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle) lk.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType decodeType() {
		return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
	}

	private static String decodeText1(int i1, long l1) {
		Linkage lk = Linkage.cells.get(2);
		if (lk == null) {
			try {
				lk = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				lk = Linkage.keep(2, null, e);
			}
		}
		try {
			return (String) ((CallSite) lk.get()).getTarget().invokeExact(i1, l1);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static String decodeText2(int i2, long l2) {
		Linkage lk = Linkage.cells.get(3);
		if (lk == null) {
			try {
				lk = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				lk = Linkage.keep(3, null, e);
			}
		}
		try {
			return (String) ((CallSite) lk.get()).getTarget().invokeExact(i2, l2);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static String decodeText3(int i3, long l3) {
		Linkage lk = Linkage.cells.get(4);
		if (lk == null) {
			try {
				lk = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				lk = Linkage.keep(4, null, e);
			}
		}
		try {
			return (String) ((CallSite) lk.get()).getTarget().invokeExact(i3, l3);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static String decodeText4(int i4, long l4) {
		Linkage lk = Linkage.cells.get(5);
		if (lk == null) {
			try {
				lk = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				lk = Linkage.keep(5, null, e);
			}
		}
		try {
			return (String) ((CallSite) lk.get()).getTarget().invokeExact(i4, l4);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static String decodeText5(int i5, long l5) {
		Linkage lk = Linkage.cells.get(6);
		if (lk == null) {
			try {
				lk = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				lk = Linkage.keep(6, null, e);
			}
		}
		try {
			return (String) ((CallSite) lk.get()).getTarget().invokeExact(i5, l5);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static String decodeText6(int i6, long l6) {
		Linkage lk = Linkage.cells.get(7);
		if (lk == null) {
			try {
				lk = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				lk = Linkage.keep(7, null, e);
			}
		}
		try {
			return (String) ((CallSite) lk.get()).getTarget().invokeExact(i6, l6);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static String decodeText7(int i7, long l7) {
		Linkage lk = Linkage.cells.get(8);
		if (lk == null) {
			try {
				lk = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				lk = Linkage.keep(8, null, e);
			}
		}
		try {
			return (String) ((CallSite) lk.get()).getTarget().invokeExact(i7, l7);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static String decodeText8(int i8, long l8) {
		Linkage lk = Linkage.cells.get(9);
		if (lk == null) {
			try {
				lk = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				lk = Linkage.keep(9, null, e);
			}
		}
		try {
			return (String) ((CallSite) lk.get()).getTarget().invokeExact(i8, l8);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static String decodeText9(int i9, long l9) {
		Linkage lk = Linkage.cells.get(10);
		if (lk == null) {
			try {
				lk = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				lk = Linkage.keep(10, null, e);
			}
		}
		try {
			return (String) ((CallSite) lk.get()).getTarget().invokeExact(i9, l9);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static String decodeText10(int i10, long l10) {
		Linkage lk = Linkage.cells.get(11);
		if (lk == null) {
			try {
				lk = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				lk = Linkage.keep(11, null, e);
			}
		}
		try {
			return (String) ((CallSite) lk.get()).getTarget().invokeExact(i10, l10);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static String decodeText11(int i11, long l11) {
		Linkage lk = Linkage.cells.get(12);
		if (lk == null) {
			try {
				lk = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				lk = Linkage.keep(12, null, e);
			}
		}
		try {
			return (String) ((CallSite) lk.get()).getTarget().invokeExact(i11, l11);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static String decodeText12(int i12, long l12) {
		Linkage lk = Linkage.cells.get(13);
		if (lk == null) {
			try {
				lk = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				lk = Linkage.keep(13, null, e);
			}
		}
		try {
			return (String) ((CallSite) lk.get()).getTarget().invokeExact(i12, l12);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static String decodeText13(int i13, long l13) {
		Linkage lk = Linkage.cells.get(14);
		if (lk == null) {
			try {
				lk = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				lk = Linkage.keep(14, null, e);
			}
		}
		try {
			return (String) ((CallSite) lk.get()).getTarget().invokeExact(i13, l13);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	static {
		zeroOffset = 0 >>> 16 | 0 << ~16 + 1;
		seedD = Long.reverse(6535788272106286234L);
		emptyArrayLength = Long.reverse(5908722711110090752L);
		intSeedF = (67108864 >>> 58 | 67108864 << -58) & ~0;
		seedG = Long.reverse(627065560996195482L);
		seedH = Integer.MIN_VALUE >>> 190 | Integer.MIN_VALUE << ~190 + 1;
		intSeedI = Long.reverse(627065560996195482L);
		seedJ = Integer.reverse(-1);
		timeSeedB = Integer.reverse(-1073741824);
		zeroFlag = Integer.reverse(-1);
		listSizeHint = Long.reverse(627065560996195482L);
		intSeedN = Integer.reverse(536870912);
		seedO = Long.reverse(6535788272106286234L);
		seedP = Long.reverse(5908722711110090752L);
		limitTable = Integer.reverse(-1610612736);
		maskAll = Long.reverse(6535788272106286234L);
		seedS = Long.reverse(5908722711110090752L);
		keyByteT = 1536 >>> 200 | 1536 << -200;
		intTableIndexE = Long.reverse(627065560996195482L);
		timeSeedA = (57344 >>> 45 | 57344 << ~45 + 1) & ~0;
		seedW = Long.reverse(6535788272106286234L);
		allowedFlags = Long.reverse(5908722711110090752L);
		hostNameDefaultFlags = Integer.reverse(Integer.MIN_VALUE);
		blockedFlags = 33554432 >>> 153 | 33554432 << ~153 + 1;
		defaultAddressFlags = (2048 >>> 200 | 2048 << ~200 + 1) & ~0;
		intervalMillis = -1 >>> 55 | -1 << ~55 + 1;
		resetValue = Long.reverse(627065560996195482L);
		trueResult = 9216 >>> 74 | 9216 << -74;
		deniedResult = Long.reverse(6535788272106286234L);
		stringCacheSize = Long.reverse(5908722711110090752L);
		encryptedStringCount = (167772160 >>> 152 | 167772160 << ~152 + 1) & ~0;
		seventhIndex = Long.reverse(627065560996195482L);
		intTableIndexJ = (0 >>> 220 | 0 << -220) & ~0;
		keyByteU = Integer.reverse(-805306368);
		ninthIndex = Long.reverse(6535788272106286234L);
		counterArrayLength = Long.reverse(5908722711110090752L);
		firstCounterIndex = 6 >>> 31 | 6 << ~31 + 1;
		fifthIndex = Long.reverse(6535788272106286234L);
		sixthIndex = Long.reverse(5908722711110090752L);
		fourthCounterIndex = Integer.reverse(0);
		active = 4 >>> 226 | 4 << -226;
		secondListEnabled = Integer.reverse(Integer.MIN_VALUE);
		intTableIndexG = Integer.reverse(0);
		eighthIndex = (0 >>> 45 | 0 << ~45 + 1) & ~0;
		intTableIndexK = Integer.reverse(Integer.MIN_VALUE);
		intTableIndexI = 0 >>> 140 | 0 << -140;
		intTableIndexC = (64 >>> 70 | 64 << -70) & ~0;
		intTableIndexH = Integer.reverse(0);
		slotStart = 0 >>> 73 | 0 << ~73 + 1;
		entryStart = Integer.reverse(0);
		longTableIndexA = Integer.reverse(0);
		longTableIndexB = 27262976 >>> 149 | 27262976 << -149;
		intTableIndexB = Long.reverse(6535788272106286234L);
		sizeIndex = Long.reverse(5908722711110090752L);
		splitStart = (0 >>> 47 | 0 << ~47 + 1) & ~0;
		splitTailOffset = 1048576 >>> 52 | 1048576 << ~52 + 1;
		lastOffset = Integer.reverse(Integer.MIN_VALUE);
		decodedStringCount = (28672 >>> 107 | 28672 << ~107 + 1) & ~0;
		encodedStringCount = (448 >>> 229 | 448 << -229) & ~0;
		decodedStrings = new String[decodedStringCount];
		encodedStrings = new String[encodedStringCount];
		decodeStrings();
	}

}
