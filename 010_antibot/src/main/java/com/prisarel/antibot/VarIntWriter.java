package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;

import java.io.DataOutputStream;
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import com.prisarel.antibot.captcha.nbt.CaptchaPacket2;

public abstract class VarIntWriter
{
	private static int limitSiteIndex = 0 >>> 84 | 0 << -84;
	private static long seedB = Long.reverse(-8741791508997182519L);
	private static long seedA = Long.reverse(5188146770730811392L);
	private static int argCount = 4096 >>> 75 | 4096 << -75;
	private static int limitArg = 0 >>> 174 | 0 << ~174 + 1;
	private static int sizeArg = (1073741824 >>> 158 | 1073741824 << ~158 + 1) & ~0;
	private static int readValue = Integer.reverse(0);
	private static int startIndex = (0 >>> 51 | 0 << -51) & ~0;
	private static int readDataMask = Integer.reverse(-33554432);
	private static int readShiftStep = Integer.reverse(-536870912);
	private static int readContinueMask = Integer.reverse(16777216);
	private static int readContinueBit = Integer.reverse(16777216);
	private static int invalidValue = (-1 >>> 28 | -1 << ~28 + 1) & ~0;
	private static int zeroValue = Integer.reverse(0);
	private static int maxBytes = Integer.reverse(-1610612736);
	private static int firstIndex = Integer.reverse(0);
	private static int dataMask = 8128 >>> 102 | 8128 << ~102 + 1;
	private static int shiftStep = Integer.reverse(-536870912);
	private static int continueMask = 524288 >>> 76 | 524288 << ~76 + 1;
	private static int continueBit = 2048 >>> 36 | 2048 << ~36 + 1;
	private static int corruptSiteIndex = 268435456 >>> 124 | 268435456 << ~124 + 1;
	private static int corruptSiteMask = Integer.reverse(-1);
	private static long errorKey = Long.reverse(-3553644738266371127L);
	private static int maxStringLength = (-67108353 >>> 186 | -67108353 << -186) & ~0;
	private static int stringSiteIndex = Integer.reverse(1073741824);
	private static long seedC = Long.reverse(-8741791508997182519L);
	private static long seedD = Long.reverse(5188146770730811392L);
	private static int stringArgCount = Integer.reverse(Integer.MIN_VALUE);
	private static int zeroIndex = (0 >>> 45 | 0 << -45) & ~0;
	private static int varIntOneByteMask = Integer.reverse(33554431);
	private static int varIntTwoByteMask = Integer.reverse(262143);
	private static int shortLowMask = 532676608 >>> 118 | 532676608 << -118;
	private static int shortLowBits = Integer.reverse(16777216);
	private static int shortShift = 8388608 >>> 84 | 8388608 << -84;
	private static int shortRestShift = Integer.reverse(-536870912);
	private static int oneByteMask = (-1017 >>> 35 | -1017 << ~35 + 1) & ~0;
	private static int twoByteMask = (-4194049 >>> 40 | -4194049 << ~40 + 1) & ~0;
	private static int twoLowMask = Integer.reverse(-33554432);
	private static int twoLowBits = Integer.reverse(16777216);
	private static int twoShift = (1073741824 >>> 251 | 1073741824 << -251) & ~0;
	private static int twoRestShift = 28672 >>> 140 | 28672 << ~140 + 1;
	private static int threeByteMask = 65504 >>> 48 | 65504 << -48;
	private static int threeLowMask = Integer.reverse(-33554432);
	private static int threeLowBits = 128 >>> 32 | 128 << ~32 + 1;
	private static int threeLowShift = (2 >>> 157 | 2 << ~157 + 1) & ~0;
	private static int threeMidShift = 7 >>> 224 | 7 << -224;
	private static int threeMidMask = Integer.reverse(-33554432);
	private static int threeMidBits = Integer.reverse(16777216);
	private static int threeMidOutShift = (134217728 >>> 248 | 134217728 << -248) & ~0;
	private static int threeRestShift = 1879048192 >>> 219 | 1879048192 << ~219 + 1;
	private static int fourByteMask = Integer.reverse(15);
	private static int fourLowMask = (4161536 >>> 47 | 4161536 << ~47 + 1) & ~0;
	private static int fourLowBits = (8388608 >>> 144 | 8388608 << ~144 + 1) & ~0;
	private static int fourLowShift = Integer.reverse(402653184);
	private static int fourMidShift = (224 >>> 197 | 224 << -197) & ~0;
	private static int fourMidMask = -67108863 >>> 250 | -67108863 << ~250 + 1;
	private static int fourMidBits = 8388608 >>> 48 | 8388608 << ~48 + 1;
	private static int fourMidOutShift = 2 >>> 93 | 2 << ~93 + 1;
	private static int fourTopShift = Integer.reverse(1879048192);
	private static int fourTopMask = (260096 >>> 43 | 260096 << -43) & ~0;
	private static int fourTopBits = Integer.reverse(16777216);
	private static int fourTopOutShift = Integer.reverse(268435456);
	private static int fourRestShift = Integer.reverse(-1476395008);
	private static int fiveLowMask = -33554432 >>> 153 | -33554432 << -153;
	private static int fiveLowBits = 1024 >>> 163 | 1024 << ~163 + 1;
	private static int fiveLowShift = 786432 >>> 47 | 786432 << -47;
	private static int fiveMidShift = 234881024 >>> 249 | 234881024 << -249;
	private static int fiveMidMask = 2080768 >>> 110 | 2080768 << -110;
	private static int fiveMidBits = (262144 >>> 171 | 262144 << -171) & ~0;
	private static int fiveMidOutShift = Integer.reverse(134217728);
	private static int fiveTopShift = Integer.reverse(1879048192);
	private static int fiveTopMask = Integer.reverse(-33554432);
	private static int fiveTopBits = 268435456 >>> 53 | 268435456 << -53;
	private static int fiveTopOutShift = Integer.reverse(268435456);
	private static int fiveLastShift = Integer.reverse(-1476395008);
	private static int fiveLastMask = Integer.reverse(-33554432);
	private static int fiveLastBits = Integer.reverse(16777216);
	private static int fiveFinalShift = (234881024 >>> 151 | 234881024 << -151) & ~0;
	private static int byteArrayLimit = Integer.reverse(-131072);
	private static int byteArraySiteIndex = Integer.reverse(-1073741824);
	private static long seedE = Long.reverse(-8741791508997182519L);
	private static long seedF = Long.reverse(5188146770730811392L);
	private static int byteArrayArgCount = Integer.reverse(Integer.MIN_VALUE);
	private static int byteArrayArgIndex = Integer.reverse(0);
	private static int nbtSiteIndex = (Integer.MIN_VALUE >>> 93 | Integer.MIN_VALUE << ~93 + 1) & ~0;
	private static long seedG = Long.reverse(-3553644738266371127L);
	private static int decryptedCount = Integer.reverse(-1610612736);
	private static int stringCount = 327680 >>> 16 | 327680 << ~16 + 1;
	private static long cipherKey;
	private static String[] decryptedStrings;
	private static String[] strings;

	static
	{
		decryptedStrings = new String[decryptedCount];
		strings = new String[stringCount];
		initStrings();
	}

	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
	{
		try
		{
			return new MutableCallSite(lookup.findStatic(VarIntWriter.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(StringDecoderK.resolve("", (byte) 31, 68), VarIntWriter.class.getClassLoader())).asType(type));
		}
		catch (Exception e)
		{
			throw new RuntimeException(StringDecoder.decrypt("", (byte) 31, 67) + name + StringDecoderQ.reveal("", (byte) 31, 70) + type.toString(), e);
		}
	}

	public static void writeNbt(ByteBuf buf, CaptchaPacket2 tag, @Nullable String name)
	{
		try
		{
			DataOutputStream stream = new DataOutputStream(new ByteBufOutputStream(buf));
			tag.write2(stream);
			if (name != null) {
				stream.writeUTF(name);
			}
			tag.writePayload(stream);
		}
		catch (Exception e)
		{
			throw new RuntimeException(resolveNbtErrorText(nbtSiteIndex, seedG), e);
		}

	}

	public static int readVarIntMax(ByteBuf buf, int limit)
	{
		int i = readValue;int j = Math.min(limit, buf.readableBytes());
		for (int k = startIndex; k < j; k++)
		{
			byte b = buf.readByte();
			i |= (b & readDataMask) << k * readShiftStep;
			if ((b & readContinueMask) != readContinueBit) {
				return i;
			}
		}
		return invalidValue;
	}

	public static int readVarInt(ByteBuf buf)
	{
		int i = zeroValue;int j = Math.min(maxBytes, buf.readableBytes());
		for (int k = firstIndex; k < j; k++)
		{
			byte b = buf.readByte();
			i |= (b & dataMask) << k * shiftStep;
			if ((b & continueMask) != continueBit) {
				return i;
			}
		}
		throw new CorruptedFrameException(resolveCorruptText(corruptSiteIndex & corruptSiteMask, errorKey));
	}

	// VarInt encoding: one or two bytes here, longer forms in writeVarIntFull.
	public static void writeVarInt(ByteBuf buf, int value) {
		if ((value & varIntOneByteMask) == 0) {
			buf.writeByte(value);
		} else if ((value & varIntTwoByteMask) == 0) {
			buf.writeShort((value & shortLowMask | shortLowBits) << shortShift | value >>> shortRestShift);
		} else
			writeVarIntFull(buf, value);
	}

	private static void writeVarIntFull(ByteBuf buf, int value) {
		if ((value & oneByteMask) == 0) {
			buf.writeByte(value);
		} else if ((value & twoByteMask) == 0) {
			buf.writeShort((value & twoLowMask | twoLowBits) << twoShift | value >>> twoRestShift);
		} else if ((value & threeByteMask) == 0) {
			buf.writeMedium((value & threeLowMask | threeLowBits) << threeLowShift
					| (value >>> threeMidShift & threeMidMask | threeMidBits) << threeMidOutShift
					| value >>> threeRestShift);
		} else if ((value & fourByteMask) == 0) {
			buf.writeInt((value & fourLowMask | fourLowBits) << fourLowShift
					| (value >>> fourMidShift & fourMidMask | fourMidBits) << fourMidOutShift
					| (value >>> fourTopShift & fourTopMask | fourTopBits) << fourTopOutShift
					| value >>> fourRestShift);
		} else {
			buf.writeInt((value & fiveLowMask | fiveLowBits) << fiveLowShift
					| (value >>> fiveMidShift & fiveMidMask | fiveMidBits) << fiveMidOutShift
					| (value >>> fiveTopShift & fiveTopMask | fiveTopBits) << fiveTopOutShift
					| (value >>> fiveLastShift & fiveLastMask | fiveLastBits));
			buf.writeByte(value >>> fiveFinalShift);
		}
	}

	public static void writeString(ByteBuf buf, String value) {
		if (value.length() > maxStringLength) {
			String format = resolveStringLengthText(stringSiteIndex, seedC ^ seedD);
			Object[] args = new Object[stringArgCount];
			args[zeroIndex] = value.length();
			throw new DecoderException(String.format(format, args));
		}
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		writeVarInt(buf, bytes.length);
		buf.writeBytes(bytes);
	}

	public static void writeByteArray(ByteBuf buf, byte[] value) {
		if (value.length > byteArrayLimit) {
			String format = resolveByteArrayLengthText(byteArraySiteIndex, seedE ^ seedF);
			Object[] args = new Object[byteArrayArgCount];
			args[byteArrayArgIndex] = value.length;
			throw new DecoderException(String.format(format, args));
		}
		writeVarInt(buf, value.length);
		buf.writeBytes(value);
	}

	@Nullable
	public static String readByteString(ByteBuf buf) {
		byte length = buf.readByte();
		if (length < 0 || buf.readableBytes() < length) {
			return null;
		}
		byte[] bytes = new byte[length];
		buf.readBytes(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Nullable
	public static String readString(ByteBuf buf, int maxLen) {
		int length = readVarIntMax(buf, BufferSerializable.varIntLength(maxLen));
		if (length < 0 || length > maxLen || buf.readableBytes() < length) {
			return null;
		}
		byte[] bytes = new byte[length];
		buf.readBytes(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static String readLimitedString(ByteBuf buf, int maxLen) {
		int length = readVarInt(buf);
		if (length < 0 || length > maxLen) {
			String format = resolveLimitText(VarIntWriter.limitSiteIndex, seedB ^ seedA);
			Object[] args = new Object[argCount];
			args[limitArg] = maxLen;
			args[sizeArg] = length;
			throw new DecoderException(String.format(format, args));
		}
		byte[] bytes = new byte[length];
		buf.readBytes(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void initStrings() {
		cipherKey = -7793956746680634015L;
		try {
			long key = cipherKey ^ 0xac5170f9b5cb1f92L;
			int i = 0;
			Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);

			int index;
			for (index = 1; index < 8; index++) {
				keyBytes[index] = (byte) (key << index * 8 >>> 56);
			}

			DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
			SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
			cipher.init(2, secretKey, ivParameterSpec);

			for (int count = 1; i < count; i++) {
				switch (i) {
					case 0: {
						strings[0] = StringDecoder10.reveal("", (byte) 72, 70);
						strings[1] = ReflectionNames.decode("", (byte) 72, 66);
						strings[2] = DescriptorDecoder2.reveal("", (byte) 72, 70);
						strings[3] = CaptchaLogStringDecoder.decode("", (byte) 72, 66);
						strings[4] = ErrorMessageDecoder.reveal("", (byte) 72, 70);
						break;
					}

					case 1: {
						strings[0] = ErrorMessages.reveal("", (byte) 72, 70);
						strings[1] = StringDecoderK.decode("", (byte) 72, 66);
						strings[2] = StringDecoderQ.decode("", (byte) 72, 66);
						strings[3] = ErrorMessageDecoder.unmask("", (byte) 72, 69);
						strings[4] = StringDecoder14.resolve("", (byte) 72, 68);
						break;
					}

					case 2: {
						strings[0] = DebugTextDecoder.unscramble("", (byte) 72, 65);
						break;
					}

					case 4: {
						strings[0] = ErrorFactory.unmask("", (byte) 72, 69);
						break;
					}

					default:
						break;
				}
			}
		} catch (Throwable thrown) {
			throw VarIntWriter.<RuntimeException>rethrow(thrown);
		}
	}

	// Found by its name "a" in bootstrap; must keep it.
	private static String a(int i, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		long key = seed;
		key = key ^ 0x12L ^ 0xac5170f9b5cb1f92L;

		Cipher cipher;
		SecretKeyFactory keyFactory;
		byte[] keyBytes;
		int index;
		DESKeySpec desKeySpec;
		SecretKey secretKey;
		IvParameterSpec ivParameterSpec;
		if (decryptedStrings[i] == null) {
			try {
				cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(ErrorStringDecoder.unmask("", (byte) 36, 69));
			}

			keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);

			for (index = 1; index < 8; ++index) {
				keyBytes[index] = (byte) (key << index * 8 >>> 56);
			}

			desKeySpec = new DESKeySpec(keyBytes);
			secretKey = keyFactory.generateSecret(desKeySpec);
			ivParameterSpec = new IvParameterSpec(new byte[8]);
			cipher.init(2, secretKey, ivParameterSpec);
			decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(strings[i])), StandardCharsets.UTF_8);
		}

		return decryptedStrings[i];
	}

	@Generated
	public VarIntWriter() {}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String resolveLimitText(int index, long key) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveTextType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String resolveNbtErrorText(int index, long key) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveTextType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String resolveCorruptText(int index, long key) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveTextType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String resolveStringLengthText(int index, long key) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveTextType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String resolveByteArrayLengthText(int index, long key) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveTextType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType resolveTextType() {
		return MethodType.methodType(String.class, int.class, long.class);
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(VarIntWriter.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	// Lazily linked call sites and handles, with any linkage failure remembered per slot.
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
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
