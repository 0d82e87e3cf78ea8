package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class PacketDecoder2 implements BufferSerializable {

   private LabelProvider payload2;

   @Override
   @Generated
   public String toString() {
      return invokeSite0(wordShift, keyPart3 ^ tagBits) + this.getPayload() + invokeSite2(tagSkip, keyPart4 ^ keyPart2);
   }

   @Override
   public void write(ByteBuf buf, ProtocolVersion version) {
      if (version.isAtLeast(ProtocolVersion.MODERN_PAYLOAD)) {
         this.payload2 = new EncodedText(ByteBufCodec.readString(buf, headerSkip));
         buf.skipBytes(flagSkipB);
         buf.skipBytes(flagSkipA);
         if (version.isAtLeast(ProtocolVersion.OPTIONAL_FIELD)) {
            if (buf.readBoolean()) {
               if (version.isAtLeast(ProtocolVersion.VARINT_LENGTH)) {
                  buf.skipBytes(ByteBufCodec.readVarInt(buf));
               } else {
                  buf.skipBytes(emptyFlagSkip);
               }
            }
         } else {
            int length = ByteBufCodec.readVarIntLimited(buf, optionalSkip);
            if (length > 0) {
               buf.skipBytes(length);
            }

         }

         if (version.isBefore(ProtocolVersion.OPTIONAL_FIELD)) {
            buf.skipBytes(trailerSize);
         }

         if (version.isAtLeast(ProtocolVersion.OPTIONAL_FIELD)) {
            ByteBufCodec.readVarInt(buf);
            this.skipOffset(countSkip, buf);
            if (version.isAtLeast(ProtocolVersion.EXTRA_FIELD)) {
               buf.skipBytes(extraSkip);
            }
         } else if (version.isAtLeast(ProtocolVersion.ENTRY_LISTS)) {
            this.skipEntries(buf);
            if (buf.readBoolean()) {
               this.skipEntries(buf);
            }
         }
      } else {
         int length = version.isAtLeast(ProtocolVersion.LONG_STRINGS) ? lengthSkip : alternateSkip;
         this.payload2 = new EncryptedLabel(ByteBufCodec.readString(buf, length));
      }

   }

   private void skipOffset(int offset, ByteBuf buf) {
      buf.skipBytes(offset + offsetBias >> shiftBits);
   }

   private void skipEntries(ByteBuf buf) {
      int count = ByteBufCodec.readVarIntLimited(buf, arrayLengthSkip);

      for(int n = loopStart; n < count; ++n) {
         buf.skipBytes(entrySkip);
         int length = ByteBufCodec.readVarIntLimited(buf, listLengthSkip);
         if (length > 0) {
            buf.skipBytes(length);
         }
      }
   }


   private static String[] payload;
   private static int trailerSize;
   private static String[] encodedStrings;
   private static int encodedCount;
   private static int lengthSkip;
   private static int extraSkip;
   private static long keyPart1;
   private static int shiftBits;
   private static long keyPart2;
   private static int offsetBias;
   private static int listLengthSkip;
   private static int countSkip;
   private static int loopStart;
   private static int arrayLengthSkip;
   private static int encodedCapacity;
   private static long keyPart3;
   private static int flagSkipA;
   private static long tagBits;
   private static int wordShift;
   private static int tagSkip;
   private static int headerSkip = Integer.reverse(8388608);
   private static int optionalSkip;
   private static int flagSkipB = Integer.reverse(268435456);
   private static int emptyFlagSkip;
   private static int alternateSkip;
   private static int entrySkip;
   private static long keyPart4;


   static {
      flagSkipA = Integer.reverse(268435456);
      emptyFlagSkip = Integer.reverse(8388608);
      optionalSkip = Integer.reverse(-1073741824);
      trailerSize = Integer.reverse(Integer.MIN_VALUE);
      countSkip = 10485760 >>> 51 | 10485760 << -51;
      extraSkip = Integer.reverse(Integer.MIN_VALUE);
      lengthSkip = (4 >>> 186 | 4 << ~186 + 1) & ~0;
      alternateSkip = Integer.reverse(637534208);
      offsetBias = 256 >>> 69 | 256 << ~69 + 1;
      shiftBits = 49152 >>> 110 | 49152 << ~110 + 1;
      arrayLengthSkip = (8192 >>> 141 | 8192 << -141) & ~0;
      loopStart = Integer.reverse(0);
      entrySkip = 1024 >>> 134 | 1024 << -134;
      listLengthSkip = Integer.reverse(-1073741824);
      wordShift = 0 >>> 213 | 0 << ~213 + 1;
      keyPart3 = Long.reverse(-7444030903876202554L);
      tagBits = Long.reverse(3170534137668829184L);
      tagSkip = Integer.reverse(Integer.MIN_VALUE);
      keyPart4 = Long.reverse(-7444030903876202554L);
      keyPart2 = Long.reverse(3170534137668829184L);
      encodedCount = 512 >>> 104 | 512 << -104;
      encodedCapacity = 16 >>> 195 | 16 << ~195 + 1;
      payload = new String[encodedCount];
      encodedStrings = new String[encodedCapacity];
      initStrings();
   }

   // Decrypts the string at the given index once and caches it
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long derivedKey = key ^ 52L ^ 0x8301a53a4f90b36eL;
      if (payload[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ChannelStringsG.decode("", (byte)15, 69));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
         }

         SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
         cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
         payload[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return payload[index];
   }

   private static void initStrings() {
      try {
         keyPart1 = 7202301038861126937L;
         long key = keyPart1 ^ 0x8301a53a4f90b36eL;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = keyFactory.generateSecret(keySpec);
         cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
         int rounds = 1;

         for(int round = 0; round < rounds; ++round) {
            switch (round) {
               case 0:
                  encodedStrings[0] = CipherTextDecoder.decode("", (byte)66, 69);
                  encodedStrings[1] = EncodedStringDecoder2.decode("", (byte)66, 70);
                  break;
               case 1:
                  encodedStrings[0] = ReflectionUtil.decode("", (byte)66, 65);
                  encodedStrings[1] = StringDecoder.decode("", (byte)66, 69);
                  break;
               case 2:
                  encodedStrings[0] = MethodDescriptorDecoder.decode("", (byte)66, 69);
                  break;
               case 3:
               default:
                  break;
               case 4:
                  encodedStrings[0] = StringDecoderA.decode("", (byte)66, 69);
            }
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   // Links a call site to the static string decryption method
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MethodHandle handle = lookup.findStatic(PacketDecoder2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherTextDecoder.decodeString("", (byte)0, 67), PacketDecoder2.class.getClassLoader()));
         handle = handle.asType(type);
         return new MutableCallSite(handle);
      } catch (Exception e) {
         throw new RuntimeException(MethodDescriptorDecoder.decode("", (byte)0, 69) + name + StringDecoder8.decodeString("", (byte)0, 67) + type.toString(), e);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   @Generated
   public PacketDecoder2() {
   }

   @Generated
   public LabelProvider getPayload() {
      return this.payload2;
   }

   private static String invokeSite0(int p0, long p1) {
   CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
   if (linked == null) {
      try {
         linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
      } catch (LinkageError error) {
         linked = CallSiteLinkage.keep(0, null, error);
      }
   }
   try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
   } catch (Throwable ex) {
      throw CallSiteLinkage.pass(ex);
   }
}
   private static MethodType type0() {
   return MethodType.methodType(Object.class,
      new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
}
   private static MethodType type1() {
   return MethodType.methodType(String.class, new Class[] { int.class, long.class });
}
   private static MethodHandle handle0() {
   CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
   if (linked == null) {
      try {
         linked = CallSiteLinkage.keep(1,
            MethodHandles.lookup()
               .findStatic(PacketDecoder2.class, "", type0()), null);
      } catch (ReflectiveOperationException ex) {
         linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
      } catch (LinkageError error) {
         linked = CallSiteLinkage.keep(1, null, error);
      }
   }
   return (MethodHandle) linked.get();
}
   private static String invokeSite2(int p0, long p1) {
   CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
   if (linked == null) {
      try {
         linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
      } catch (LinkageError error) {
         linked = CallSiteLinkage.keep(2, null, error);
      }
   }
   try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
   } catch (Throwable ex) {
      throw CallSiteLinkage.pass(ex);
   }
}

private static final class CallSiteLinkage {
   static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
   final Object value;
   final LinkageError error;

   CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
   }

   static CallSiteLinkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
      return cells.get(index);
   }

   Object get() {
      if (error != null) {
         throw error;
      }
      return value;
   }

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
      } catch (Throwable t) {
         throw new BootstrapMethodError(t);
      }
   }

   static Object constant(MethodHandle bootstrap, Object... args) {
      try {
         if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
         }
         return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
         throw e;
      } catch (Throwable t) {
         throw new BootstrapMethodError(t);
      }
   }

   static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
         return (LinkageError) cause.getCause();
      }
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
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
   }

   static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
   }
}
}
