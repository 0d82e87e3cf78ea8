package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.NbtTag;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;

import java.io.DataOutputStream;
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

public abstract class PacketBufCodec {

  private static int varIntWriteMask = java.lang.Integer.reverse(16777216);

  private static long encodedKeyLong = java.lang.Long.reverse(1506996957326091766L);

  private static int encryptedStringCount = java.lang.Integer.reverse(-1610612736);

  private static int formatIndexFirst = 0 >>> 5 | 0 << -5;

  private static int writeIntMaskC = 133169152 >>> 180 | 133169152 << ~180 + 1;

  private static int writeIntShiftC = java.lang.Integer.reverse(134217728);

  private static int writeThreeShift = 1572864 >>> 115 | 1572864 << ~115 + 1;

  private static int maxStringLength = 8388352 >>> 136 | 8388352 << ~136 + 1;

  private static int writeShortMaskHigh = (133169152 >>> 116 | 133169152 << -116) & ~0;

  private static int varIntFailValue = -1 >>> 187 | -1 << -187;

  private static int writeIntLowMaskB = (508 >>> 66 | 508 << -66);

  private static int writeIntShiftK = java.lang.Integer.reverse(536870912);

  private static int writeShortHighMask = java.lang.Integer.reverse(16777216);

  private static int readMediumShift = -1073741823 >>> 94 | -1073741823 << ~94 + 1;

  private static int formatArgCount3 = java.lang.Integer.reverse(Integer.MIN_VALUE);

  private static int varIntReadByteMask = (4064 >>> 165 | 4064 << -165) & ~0;

  private static int varIntBitsPerByte = java.lang.Integer.reverse(-536870912);

  private static long cipherKeyHigh = java.lang.Long.reverse(1506996957326091766L);

  private static int writeIntShiftE = java.lang.Integer.reverse(-1476395008);

  private static int writeIntShiftJ = java.lang.Integer.reverse(268435456);

  private static int writeShortShift = java.lang.Integer.reverse(268435456);

  private static int varIntOrigin = java.lang.Integer.reverse(0);

  private static int varIntStart = java.lang.Integer.reverse(0);

  private static int writeIntMaskF = (86016 >>> 44 | 86016 << -44) & ~0;

  private static int varIntMaskOneByte = java.lang.Integer.reverse(33554431);

  private static int zeroIndex = 0 >>> 28 | 0 << ~28 + 1;

  private static int varIntMaskFourBytes = java.lang.Integer.reverse(-33554432);

  private static int writeIntMaskH = (16 >>> 253 | 16 << ~253 + 1) & ~0;

  private static int writeIntShiftI = -1073741823 >>> 93 | -1073741823 << -93;

  private static int maxByteLengthHigh = java.lang.Integer.reverse(-131072);

  private static int writeIntShiftG = java.lang.Integer.reverse(-536870912);

  private static int writeByteMask = (1 >>> 25 | 1 << ~25 + 1) & ~0;

  private static int writeIntLowMask = java.lang.Integer.reverse(16777216);

  private static int varIntZero = (8192 >>> 102 | 8192 << ~102 + 1) & ~0;

  private static int writeShortLowMask = 532676608 >>> 118 | 532676608 << ~118 + 1;

  private static int varIntSiteKey = 131072 >>> 17 | 131072 << ~17 + 1;

  private static int loopStartIndex = java.lang.Integer.reverse(0);

  private static int writeShortTailShift = java.lang.Integer.reverse(-536870912);

  private static long stringKeyLong = java.lang.Long.reverse(-3891110078048108544L);

  private static String[] decryptedStrings;

  private static int varIntSeed = java.lang.Integer.reverse(0);

  private static int writeIntShiftA = (1572864 >>> 144 | 1572864 << ~144 + 1) & ~0;

  private static int maxStringKeySite = 1024 >>> 201 | 1024 << ~201 + 1;

  private static int writeIntMaskE = java.lang.Integer.reverse(-33554432);

  private static int formatIndexIntArg = (0 >>> 189 | 0 << -189) & ~0;

  private static int varIntMaskFiveBytes = java.lang.Integer.reverse(15);

  private static int writeIntMaskG = -134217725 >>> 91 | -134217725 << ~91 + 1;

  private static int writeMediumLowShift = java.lang.Integer.reverse(1879048192);

  private static long stringKeyHigh = java.lang.Long.reverse(-3891110078048108544L);

  private static int writeIntMaskB = (469762048 >>> 153 | 469762048 << -153) & ~0;

  private static int varIntShiftHigh = java.lang.Integer.reverse(-536870912);

  private static int writeIntMidBase = java.lang.Integer.reverse(16777216);

  private static int writeMediumHighShift = java.lang.Integer.reverse(268435456);

  private static int cacheSize = 0 >>> 181 | 0 << ~181 + 1;

  private static int varIntMaskThreeBytes = (16376 >>> 142 | 16376 << -142) & ~0;

  private static int formatArgCount = java.lang.Integer.reverse(1073741824);

  private static int errorArgCount = java.lang.Integer.reverse(Integer.MIN_VALUE);

  private static int decryptedCacheSize = 671088640 >>> 251 | 671088640 << ~251 + 1;

  private static int maxVarIntBytes = java.lang.Integer.reverse(-1610612736);

  private static long encodedStringKey = java.lang.Long.reverse(-2384113120722016778L);

  private static int writeMediumShift = (2 >>> 221 | 2 << ~221 + 1) & ~0;

  private static int writeMediumLowMask = (8 >>> 220 | 8 << -220) & ~0;

  private static int writeShortMask = 8192 >>> 38 | 8192 << ~38 + 1;

  private static int writeIntShift = 1040384 >>> 109 | 1040384 << ~109 + 1;

  private static int varIntShift = java.lang.Integer.reverse(-536870912);

  private static int writeByteShift = java.lang.Integer.reverse(939524096);

  private static int writeIntShiftB = 512 >>> 162 | 512 << ~162 + 1;

  private static int writeIntShiftF = 201326592 >>> 183 | 201326592 << ~183 + 1;

  private static int writeIntMaskD = (-536870897 >>> 29 | -536870897 << ~29 + 1) & ~0;

  private static int writeIntLowBase = java.lang.Integer.reverse(16777216);

  private static int writeIntShiftD = java.lang.Integer.reverse(268435456);

  private static int varIntLimitOneByte = java.lang.Integer.reverse(33554431);

  private static long cipherKeyLong = java.lang.Long.reverse(1506996957326091766L);

  private static long cipherSeed;

  private static int varIntValueMask = (8323072 >>> 208 | 8323072 << -208) & ~0;

  private static int varIntContinueMask = 524288 >>> 204 | 524288 << -204;

  private static String[] encryptedStrings;

  private static int writeIntMaskA = (1835008 >>> 242 | 1835008 << ~242 + 1) & ~0;

  private static long stringKeyLow = java.lang.Long.reverse(-2384113120722016778L);

  private static int varIntLimitTwoBytes = 2097144 >>> 245 | 2097144 << -245;

  private static int formatIndexSecond = java.lang.Integer.reverse(Integer.MIN_VALUE);

  private static int writeIntShiftH = java.lang.Integer.reverse(134217728);

  private static int varIntTerminalValue = (16 >>> 253 | 16 << -253) & ~0;

  private static int writeMediumHighMask = java.lang.Integer.reverse(16777216);

  private static int varIntMaskTwoBytes = java.lang.Integer.reverse(262143);

  private static int writeIntHighMask = java.lang.Integer.reverse(16777216);

  private static int writeShortShiftHigh = (8192 >>> 170 | 8192 << ~170 + 1) & ~0;

  private static int writeMediumMask = (8128 >>> 6 | 8128 << ~6 + 1) & ~0;

  private static int writeVarIntLowShift = 8128 >>> 6 | 8128 << -6;

  // Allocates the string tables once all constants are set, then fills the encrypted entries.
  static {
    decryptedStrings = new String[decryptedCacheSize];
    encryptedStrings = new String[encryptedStringCount];
    initStringTables();
  }

  private static void initStringTables() {
    try {
      cipherSeed = 8044591058106423163L;
      long key = cipherSeed ^ 0xA27F3D8C65ACA143L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory =
          SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int k = 1; k < 8; k++) {
        keyBytes[k] = (byte) (key << (k * 8) >>> 56);
      }
      SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
      int tableCount = 1;
      for (int table = 0; table < tableCount; table++) {
        switch (table) {
          case 0:
            encryptedStrings[0] = StringCipherB2.decrypt("", (byte) 43, 66);
            encryptedStrings[1] = ConstantDecoder.deobfuscate("", (byte) 43, 70);
            encryptedStrings[2] = StringCipherD.decrypt("", (byte) 43, 66);
            encryptedStrings[3] = StringCipherL.unscramble("", (byte) 43, 69);
            encryptedStrings[4] = StringCipherB.decode("", (byte) 43, 65);
            break;
          case 1:
            encryptedStrings[0] = ErrorMessageDecoder1.unscramble("", (byte) 43, 69);
            encryptedStrings[1] = MethodDescriptorDecoder.unscramble("", (byte) 43, 69);
            encryptedStrings[2] = StringCipherB3.deobfuscate("", (byte) 43, 70);
            encryptedStrings[3] = ButtonTextDecoder.decipher("", (byte) 43, 68);
            encryptedStrings[4] = MethodDescriptorDecoder.decipher("", (byte) 43, 68);
            break;
          case 2:
            encryptedStrings[0] = StringCipherG.unscramble("", (byte) 43, 69);
            break;
          case 4:
            encryptedStrings[0] = ButtonTextDecoder.decipher("", (byte) 43, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  public static void writeNbtCompound(ByteBuf buf, NbtTag tag, @Nullable String rawName) {
    try {
      DataOutputStream stream = new DataOutputStream(new ByteBufOutputStream(buf));
      tag.write2(stream);
      if (rawName != null) {
        stream.writeUTF(rawName);
      }
      tag.writeContents(stream);
    } catch (IOException exception) {
      throw new RuntimeException(resolveMessage3(writeIntShiftK, cipherKeyHigh), exception);
    }
  }

  @Nullable
  public static String readNullableString(ByteBuf buf) {
    int len = buf.readByte();
    if (len < 0 || buf.readableBytes() < len) {
      return null;
    }
    byte[] bytes = new byte[len];
    buf.readBytes(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  // Looked up by name from bootstrapCallSite.
  private static String a(int index, long key)
      throws InvalidAlgorithmParameterException,
          InvalidKeyException,
          InvalidKeySpecException,
          BadPaddingException,
          IllegalBlockSizeException {
    key ^= 0x53L ^ 0xA27F3D8C65ACA143L;
    String cached = decryptedStrings[index];
    if (cached == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception exception) {
        throw new RuntimeException(MethodDescriptorDecoder.unscramble("", (byte) 87, 69));
      }
      byte[] bytes = new byte[8];
      bytes[0] = (byte) (key >>> 56);
      for (int i1 = 1; i1 < 8; i1++) {
        bytes[i1] = (byte) ((key << (i1 * 8)) >>> 56);
      }
      SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(bytes));
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
      cached =
          new String(
              cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
              StandardCharsets.UTF_8);
      decryptedStrings[index] = cached;
    }

    return decryptedStrings[index];
  }

  @Nullable
  public static String readBoundedNullableString(ByteBuf buf, int maxLength) {
    int len = readVarIntBounded(buf, VarIntPacket.varIntSize(maxLength));
    if (len < 0 || len > maxLength || buf.readableBytes() < len) {
      return null;
    }
    byte[] bytes = new byte[len];
    buf.readBytes(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  public static int readVarIntBounded(ByteBuf buf, int maxBytes) {
    int total = varIntSeed;
    int toRead = Math.min(maxBytes, buf.readableBytes());
    for (int i1 = loopStartIndex; i1 < toRead; i1++) {
      byte part = buf.readByte();
      total |= (part & varIntReadByteMask) << (i1 * varIntShift);
      if ((part & varIntContinueMask) != varIntTerminalValue) {
        return total;
      }
    }
    return varIntFailValue;
  }

  private static Object bootstrapCallSite(
      MethodHandles.Lookup caller, String invocationName, MethodType callSiteType) {
    try {
      MethodType methodType =
          MethodType.fromMethodDescriptorString(
              SignatureDecoder.deobfuscate("", (byte) 116, 70), PacketBufCodec.class.getClassLoader());
      MethodHandle mh =
          caller.findStatic(
              PacketBufCodec.class, new String(new byte[] {97}, StandardCharsets.UTF_8), methodType);
      MutableCallSite callSite = new MutableCallSite(mh.asType(callSiteType));
      return callSite;
    } catch (Exception exception) {
      throw new RuntimeException(
          ChatTextDecoder.deobfuscate("", (byte) 116, 70)
              + invocationName
              + StringDecryptorD.decipher("", (byte) 116, 68)
              + callSiteType.toString(),
          exception);
    }
  }

  public static void writeString(ByteBuf buf, String string) {
    if (string.length() > maxStringLength) {
      String template = resolveMessage4(maxStringKeySite, stringKeyLow ^ stringKeyLong);
      Object[] args = new Object[errorArgCount];
      args[zeroIndex] = string.length();
      throw new DecoderException(String.format(template, args));
    }
    byte[] string1 = string.getBytes(StandardCharsets.UTF_8);
    writeVarInt(buf, string1.length);
    buf.writeBytes(string1);
  }

  public static String readString(ByteBuf buf, int maxLength) {
    int len = readVarInt(buf);
    if (len > maxLength) {
      String template = resolveMessage0(cacheSize, encodedStringKey ^ stringKeyHigh);
      Object[] args = new Object[formatArgCount];
      args[formatIndexIntArg] = maxLength;
      args[formatIndexSecond] = len;
      throw new DecoderException(String.format(template, args));
    } else {
      byte[] bytes = new byte[len];
      buf.readBytes(bytes);
      return new String(bytes, StandardCharsets.UTF_8);
    }
  }

  public static void writeByteArray(ByteBuf buf, byte[] bytes) {
    if (bytes.length > maxByteLengthHigh) {
      String template = resolveMessage1(writeThreeShift, cipherKeyLong);
      Object[] args = new Object[formatArgCount3];
      args[formatIndexFirst] = bytes.length;
      throw new DecoderException(String.format(template, args));
    } else {
      writeVarInt(buf, bytes.length);
      buf.writeBytes(bytes);
    }
  }

  public static void writeVarInt(ByteBuf buf, int value) {
    if ((value & varIntMaskOneByte) == 0) {
      buf.writeByte(value);
    } else if ((value & varIntLimitTwoBytes) == 0) {
      buf.writeShort(
          (((value & writeShortMaskHigh) | writeShortMask) << writeShortShiftHigh)
              | (value >>> writeShortTailShift));
    } else {
      writeLargeVarInt(buf, value);
    }
  }

  // Writes the value in one to five bytes, packing several bytes into a single write.
  private static void writeLargeVarInt(ByteBuf b, int value) {
    if ((value & varIntLimitOneByte) == 0) {
      b.writeByte(value);
    } else {
      if ((value & varIntMaskTwoBytes) == 0) {
        b.writeShort(
            (((value & writeShortLowMask) | writeShortHighMask) << writeShortShift)
                | (value >>> varIntShiftHigh));
      } else {
        if ((value & varIntMaskThreeBytes) == 0) {
          b.writeMedium(
              (((value & varIntMaskFourBytes) | writeMediumLowMask) << writeMediumShift)
                  | ((((value >>> readMediumShift) & writeMediumMask) | writeMediumHighMask)
                      << writeMediumHighShift)
                  | (value >>> writeMediumLowShift));
        } else {
          if ((value & varIntMaskFiveBytes) == 0) {
            b.writeInt(
                (((value & writeIntShift) | writeIntHighMask) << writeIntShiftA)
                    | (((((value >>> writeIntMaskA) & writeVarIntLowShift) | writeIntShiftB)
                            << writeIntShiftC)
                        | ((((value >>> writeIntMaskB) & writeIntMaskC) | writeIntLowMask)
                            << writeIntShiftD))
                    | (value >>> writeIntShiftE));
          } else {
            b.writeInt(
                (((value & writeIntLowMaskB) | writeIntLowBase) << writeIntShiftF)
                    | (((((value >>> writeIntShiftG) & writeIntMaskD) | writeIntMidBase)
                            << writeIntShiftH)
                        | ((((value >>> writeIntShiftI) & writeIntMaskE) | writeByteMask)
                            << writeIntShiftJ))
                    | (((value >>> writeIntMaskF) & writeIntMaskG) | writeIntMaskH));
            b.writeByte(value >>> writeByteShift);
          }
        }
      }
    }
  }

  public static int readVarInt(ByteBuf buf) {
    int acc = varIntOrigin;
    int maxAllowed = Math.min(maxVarIntBytes, buf.readableBytes());
    for (int i = varIntStart; i < maxAllowed; i++) {
      byte next = buf.readByte();
      acc |= (next & varIntValueMask) << (i * varIntBitsPerByte);
      if ((next & varIntWriteMask) != varIntZero) {
        return acc;
      }
    }
    throw new CorruptedFrameException(resolveMessage2(varIntSiteKey, encodedKeyLong));
  }

  @Generated
  public PacketBufCodec() {}

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  private static final class CallSiteLinkage {
    final Object value;

    final LinkageError error;
    static final AtomicReferenceArray<CallSiteLinkage> cells =
        new AtomicReferenceArray<>(6);

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      CallSiteLinkage linkage = new CallSiteLinkage(value, error);
      cells.compareAndSet(cell, null, linkage);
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
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite callSite)) {
          throw new ClassCastException();
        }
        if (!callSite.getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object result = bootstrap.invokeWithArguments(arguments);
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(result);
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError linkageError) {
        return linkageError;
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }

  private static String resolveMessage0(int index, long key) {
    int cell = 0;
    Object invoker;
    CallSiteLinkage linkage =
        CallSiteLinkage.cells.get(cell);
    if (linkage == null) {
      try {
        invoker =
            CallSiteLinkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                messageType());
        linkage =
            CallSiteLinkage.keep(cell, invoker, null);
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(cell, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Object invoker;
    CallSiteLinkage linkage =
        CallSiteLinkage.cells.get(1);
    if (linkage == null) {
      try {
        invoker =
            MethodHandles.lookup()
                .findStatic(
                    PacketBufCodec.class,
                    "",
                    bootstrapType());
        linkage =
            CallSiteLinkage.keep(1, invoker, null);
      } catch (ReflectiveOperationException reflective) {
        LinkageError error = CallSiteLinkage.failure(reflective);
        linkage = CallSiteLinkage.keep(1, null, error);
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType messageType() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = int.class;
    parameters[1] = long.class;
    return MethodType.methodType(String.class, parameters);
  }

  private static String resolveMessage1(int index, long key) {
    int cell = 2;
    Object invoker;
    CallSiteLinkage linkage =
        CallSiteLinkage.cells.get(cell);
    if (linkage == null) {
      try {
        invoker =
            CallSiteLinkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                messageType());
        linkage =
            CallSiteLinkage.keep(cell, invoker, null);
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(cell, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String resolveMessage2(int index, long key) {
    int cell = 3;
    Object invoker;
    CallSiteLinkage linkage =
        CallSiteLinkage.cells.get(cell);
    if (linkage == null) {
      try {
        invoker =
            CallSiteLinkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                messageType());
        linkage =
            CallSiteLinkage.keep(cell, invoker, null);
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(cell, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String resolveMessage3(int index, long key) {
    int cell = 4;
    Object invoker;
    CallSiteLinkage linkage =
        CallSiteLinkage.cells.get(cell);
    if (linkage == null) {
      try {
        invoker =
            CallSiteLinkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                messageType());
        linkage =
            CallSiteLinkage.keep(cell, invoker, null);
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(cell, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String resolveMessage4(int index, long key) {
    int cell = 5;
    Object invoker;
    CallSiteLinkage linkage =
        CallSiteLinkage.cells.get(cell);
    if (linkage == null) {
      try {
        invoker =
            CallSiteLinkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                messageType());
        linkage =
            CallSiteLinkage.keep(cell, invoker, null);
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(cell, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }
}
