package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class IpAddressPayload implements IpAddress {
   private static int shiftB = (-1 >>> 46 | -1 << -46) & ~0;
   private static int shiftA = (0 >>> 21 | 0 << ~21 + 1) & ~0;
   private static int shiftE;
   private final byte[] address;
   private static long siteKeyA = Long.reverse(-1507997210515566563L);
   private static int mask = Integer.reverse(-1);
   private static long siteKeyB = Long.reverse(-1507997210515566563L);
   private static String[] decodedCache;
   private static int encodedCount = Integer.reverse(1073741824);
   private static int stringCacheSize = (8192 >>> 76 | 8192 << -76) & ~0;
   private static String[] encodedStrings;
   private static long cipherKey;

   public byte[] getAddress2() {
      return this.address;
   }

   // Looked up by name from bootstrapCallSite; decrypts and caches the string at the given index.
   private static String a(int key, long keyLong) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long k = keyLong ^ 0x68L ^ 0xd9a10df7424f32e7L;
      if (decodedCache[key] == null) {
         Cipher c;
         SecretKeyFactory skf;
         try {
            c = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderC2.unscramble("", (byte) 38, 66));
         }

         byte[] biv = new byte[8];
         biv[0] = (byte)((int)(k >>> 56));

         for(int k1 = 1; k1 < 8; ++k1) {
            biv[k1] = (byte)((int)(k << k1 * 8 >>> 56));
         }

         c.init(2, skf.generateSecret(new DESKeySpec(biv)), new IvParameterSpec(new byte[8]));
         decodedCache[key] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[key])), StandardCharsets.UTF_8);
      }

      return decodedCache[key];
   }

   IpAddressPayload(byte[] address) {
      this.address = address;
   }

   @Override
   public void readFrom(ByteBuf buf, int version) {
   }

   @Override
   public void writeTo(ByteBuf buf, int version) {
      ByteBufCodec.writeByteArray(buf, this.address);
   }

   @Override
   public InetAddress getAddress() throws UnknownHostException {
      return InetAddress.getByAddress(this.address);
   }

   @Override
   public byte[] getBytes() {
      return this.address;
   }

   @Override
   public String toString() {
      return decryptSiteA(shiftA & shiftB, siteKeyA) + Arrays.toString(this.getAddress2()) + decryptSiteB(shiftE & mask, siteKeyB);
   }

   private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(IpAddressPayload.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ActionTextDecoder.decode("", (byte)21, 67), IpAddressPayload.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(BootstrapMessageDecoder.unmask("", (byte)21, 69) + name + ChatStringDecoder.decipher("", (byte)21, 68) + type.toString(), e);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(IpAddressPayload.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
   }

   static {
      shiftE = Integer.reverse(Integer.MIN_VALUE);
      decodedCache = new String[stringCacheSize];
      encodedStrings = new String[encodedCount];
      initStrings();
   }

   private static void initStrings() {
      try {
         cipherKey = -5185596885672310593L;
         long k = cipherKey ^ 0xd9a10df7424f32e7L;
         Cipher c = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] biv = new byte[8];
         biv[0] = (byte)((int)(k >>> 56));

         int i;
         for(i = 1; i < 8; ++i) {
            biv[i] = (byte)((int)(k << i * 8 >>> 56));
         }

         c.init(2, skf.generateSecret(new DESKeySpec(biv)), new IvParameterSpec(new byte[8]));
         i = 1;

         for(int step = 0; step < i; ++step) {
            switch(step) {
               case 0:
                  encodedStrings[0] = MessageStrings.reveal("", (byte)107, 70);
                  encodedStrings[1] = StringDecoderA.unmask("", (byte)107, 69);
                  break;
               case 1:
                  encodedStrings[0] = CipherErrorTextDecoder.decipher("", (byte)107, 68);
                  encodedStrings[1] = LookupStrings.decode("", (byte)107, 67);
                  break;
               case 2:
                  encodedStrings[0] = ChatStringDecoder.reveal("", (byte)107, 70);
                  break;
               case 4:
                  encodedStrings[0] = Base64Decoder.unmask("", (byte)107, 69);
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static MethodType decryptType() {
      return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
   }

   private static String decryptSiteA(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptSiteB(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Holds a lazily linked value or the error raised while linking it.
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells;
      final Object value;
      final LinkageError error;

      static {
         cells = new AtomicReferenceArray<>(3);
      }

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
