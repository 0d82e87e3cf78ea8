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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ProtocolDecoder implements PacketWriter {

   private static int headerLength;
   private static int tokenSkip;
   private static int shortSkip;
   private static int varintBits;
   private static int optionalSkip;
   private static int extraSkip;
   private static int alternateFlagType;
   private static int defaultFlagType;
   private static int offsetBase;
   private static int indexShift;
   private static int countOffset;
   private static int loopStart;
   private static int entrySkip;
   private static int entryLengthBits;
   private static int seedA;
   private static long keyC;
   private static long keyA;
   private static int seedB;
   private static long keyB;
   private static int stringCacheSize;
   private static int encodedCount;
   private static long desKeySeed;
   private static String[] decodedStrings;
   private static int readSizeLimit;
   private static String[] encodedStrings;
   private TextSource payload;


   @Override
   public String toString() {
      return invokeSite0(seedA, keyC ^ keyA) + this.getPayload() + invokeSite1(seedB, keyB);
   }

   @Override
   public void write(ByteBuf data, ProtocolVersion protocolVersion) {
      if(protocolVersion.isAtLeast(ProtocolVersion.SIGNED_CHAT)) {
         this.payload = new EncryptedText2(IntCodec.readString(data, readSizeLimit));
         data.skipBytes(headerLength);
         data.skipBytes(tokenSkip);
         if(protocolVersion.isAtLeast(ProtocolVersion.CHAT_ACKNOWLEDGEMENTS)) {
            if(data.readBoolean()) {
               if(protocolVersion.isAtLeast(ProtocolVersion.VARINT_SIGNATURE)) {
                  data.skipBytes(IntCodec.readVarInt(data));
               } else {
                  data.skipBytes(shortSkip);
               }
            }
         } else {
            int signatureLength = IntCodec.readVarIntBounded(data, varintBits);
            if(signatureLength > 0) {
               data.skipBytes(signatureLength);
            }
         }

         if(protocolVersion.isOlderThan(ProtocolVersion.CHAT_ACKNOWLEDGEMENTS)) {
            data.skipBytes(optionalSkip);
         }

         if(protocolVersion.isAtLeast(ProtocolVersion.CHAT_ACKNOWLEDGEMENTS)) {
            IntCodec.readVarInt(data);
            this.skipAligned(extraSkip, data);
         } else if(protocolVersion.isAtLeast(ProtocolVersion.LAST_SEEN_MESSAGES)) {
            this.skipEntries(data);
            if(data.readBoolean()) {
               this.skipEntries(data);
            }
         }
      } else {
         int maxLength = protocolVersion.isAtLeast(ProtocolVersion.EXTENDED_CHAT_LENGTH)?alternateFlagType:defaultFlagType;
         this.payload = new EncryptedStringHolder(IntCodec.readString(data, maxLength));
      }

   }

   // Decrypts the string with the given index once and caches it; linked by name from the bootstrap method.
   private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = seed ^ 0x5fL ^ 0xb773381a1f4eaf29L;
      if(decodedStrings[id] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(CipherErrorText.decode("", (byte) 117, 66));
         }

         byte[] raw = new byte[8];
         raw[0] = (byte)((int)(key >>> 56));

         for(int index = 1; index < 8; ++index) {
            raw[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
         decodedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
      }

      return decodedStrings[id];
   }

   private void skipEntries(ByteBuf data) {
      int value = IntCodec.readVarIntBounded(data, countOffset);

      for(int i = loopStart; i < value; ++i) {
         data.skipBytes(entrySkip);
         int entryLength = IntCodec.readVarIntBounded(data, entryLengthBits);
         if(entryLength > 0) {
            data.skipBytes(entryLength);
         }
      }

   }

   private static void initEncodedStrings() {
      try {
         desKeySeed = -1823498150110079265L;
         long key = desKeySeed ^ 0xb773381a1f4eaf29L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

         byte[] raw = new byte[8];
         raw[0] = (byte)((int)(key >>> 56));

         for(int index = 1; index < 8; ++index) {
            raw[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         cipher.init(2, factory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
         int count = 1;

         for(int idx = 0; idx < count; ++idx) {
            switch(idx) {
            case 0:
               encodedStrings[0] = DetailText.decode("", (byte) 74, 65);
               encodedStrings[1] = EncodedTextF.decode("", (byte) 74, 65);
               break;
            case 1:
               encodedStrings[0] = DescriptorStrings.decode("", (byte) 74, 70);
               encodedStrings[1] = CipherMessages.decode("", (byte) 74, 69);
               break;
            case 2:
               encodedStrings[0] = DetailText.decodeAlternate("", (byte) 74, 69);
               break;
            case 4:
               encodedStrings[0] = HintText.decode("", (byte) 74, 67);
               break;
            default:
               break;
            }
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private void skipAligned(int bytes, ByteBuf data) {
      data.skipBytes(bytes + offsetBase >> indexShift);
   }

   public TextSource getPayload() {
      return this.payload;
   }

   // Bootstrap method binding the string call sites to the static decrypt method.
   private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         return new MutableCallSite(caller.findStatic(ProtocolDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(SignatureText.decode("", (byte) 84, 65), ProtocolDecoder.class.getClassLoader())).asType(type));
      } catch (Exception exception) {
         throw new RuntimeException(ErrorText.decode("", (byte) 84, 68) + name + JsonText.decode("", (byte) 84, 68) + type.toString(), exception);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
      throw (T) exception;
   }

   private static String invokeSite0(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if(linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", siteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if(linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = CallSiteCache.keep(1, lookup.findStatic(ProtocolDecoder.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException failure) {
            linked = CallSiteCache.keep(1, (Object)null, CallSiteCache.failure(failure));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String invokeSite1(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if(linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", siteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   static {
      headerLength = Integer.reverse(268435456);
      tokenSkip = 1 >>> 61 | 1 << ~61 + 1;
      shortSkip = (Integer.MIN_VALUE >>> 23 | Integer.MIN_VALUE << ~23 + 1) & ~0;
      varintBits = Integer.reverse(-1073741824);
      optionalSkip = (4096 >>> 172 | 4096 << -172) & ~0;
      extraSkip = 20971520 >>> 180 | 20971520 << ~180 + 1;
      alternateFlagType = Integer.reverse(8388608);
      defaultFlagType = (26214400 >>> 18 | 26214400 << -18) & ~0;
      offsetBase = Integer.reverse(268435456);
      indexShift = Integer.reverse(-1073741824);
      countOffset = (33554432 >>> 57 | 33554432 << -57) & ~0;
      loopStart = Integer.reverse(0);
      entrySkip = Integer.reverse(134217728);
      entryLengthBits = Integer.reverse(-1073741824);
      seedA = Integer.reverse(0);
      keyC = Long.reverse(-330213852861592217L);
      keyA = Long.reverse(-432345564227567616L);
      seedB = Integer.reverse(Integer.MIN_VALUE);
      keyB = Long.reverse(102131711365975399L);
      stringCacheSize = (64 >>> 197 | 64 << ~197 + 1) & ~0;
      encodedCount = Integer.reverse(1073741824);
      decodedStrings = new String[stringCacheSize];
      readSizeLimit = Integer.reverse(8388608);
      encodedStrings = new String[encodedCount];
      initEncodedStrings();
   }

   // Caches linked call sites and method handles, or the error raised while linking them.
   private static final class CallSiteCache {

      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;


      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new CallSiteCache(value, error));
         return (CallSiteCache)cells.get(index);
      }

      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle target, Object... args) {
         try {
            Object made = target.invokeWithArguments(args);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle target, Object... args) {
         try {
            if(target.type().parameterCount() >= 2 && target.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)args[2]).invoke(target.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException failure) {
         if(failure.getCause() instanceof LinkageError) {
            return (LinkageError)failure.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if(failure instanceof IllegalAccessException) {
               error = new IllegalAccessError(failure.getMessage());
            }

            if(failure instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(failure.getMessage());
            }

            if(failure instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(failure.getMessage());
            }

            error.initCause(failure.getCause() == null?failure:failure.getCause());
            return error;
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
         throw (T) failure;
      }
   }
}
