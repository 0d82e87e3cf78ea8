package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher implements BufferCipher {

   private final Cipher cipher;
   private static String[] encodedStrings;
   private static String[] decodedStrings;
   private static int encryptMode = (1073741824 >>> 94 | 1073741824 << ~94 + 1) & ~0;
   private static int decryptMode = Integer.reverse(1073741824);
   private static int algorithmMask = Integer.reverse(0);
   private static int algorithmMaskAll = Integer.reverse(-1);
   private static long algorithmSeed = Long.reverse(725564412885776757L);
   private static int transformSeedA = Integer.reverse(Integer.MIN_VALUE);
   private static long transformSeedB = Long.reverse(725564412885776757L);
   private static int outputOffset = (0 >>> 36 | 0 << ~36 + 1) & ~0;
   private static int encryptOffset = (0 >>> 0 | 0 << -0) & ~0;
   private static int decryptOffset = (0 >>> 226 | 0 << -226) & ~0;
   private static int decodedCount = Integer.reverse(1073741824);
   private static int encodedCount = (32768 >>> 238 | 32768 << ~238 + 1) & '\uffff';
    private static long initSeed;

   public DesCipher(boolean encrypt, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
      int mode = encrypt ? encryptMode : decryptMode;
      SecretKeySpec spec = new SecretKeySpec(key, algorithmName(algorithmMask & algorithmMaskAll, algorithmSeed));
      this.cipher = Cipher.getInstance(transformationName(transformSeedA, transformSeedB));
      this.cipher.init(mode, spec, new IvParameterSpec(iv));
   }

   // Links a call site to a static method of this class, found by name and descriptor
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(DesCipher.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderG.resolve("", (byte)53, 67), DesCipher.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(LinkErrorText.restore("", (byte)53, 66) + name + LinkErrorDetail.unmask("", (byte)53, 68) + type.toString(), e);
      }
   }

   @Override
   public void encrypt(ByteBuf source, ByteBuf destination) {
      try {
         int length = source.readableBytes();
         byte[] in = PacketEncoderWrapper.copyReadable(source);
         byte[] out = (byte[])PacketEncoderWrapper.scratchBuffer.get();
         int size = this.cipher.getOutputSize(length);
         if (out.length < size) {
            out = new byte[size];
            PacketEncoderWrapper.scratchBuffer.set(out);
         }

         int produced = this.cipher.doFinal(in, encryptOffset, length, out);
         destination.writeBytes(out, outputOffset, produced);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }

   }

   @Override
   public ByteBuf decrypt(ByteBufAllocator allocator, ByteBuf source) {
      try {
         int length = source.readableBytes();
         byte[] in = PacketEncoderWrapper.copyReadable(source);
         ByteBuf destination = allocator.heapBuffer(this.cipher.getOutputSize(length));
         int produced = this.cipher.doFinal(in, decryptOffset, length, destination.array(), destination.arrayOffset());
         destination.writerIndex(produced);
         return destination;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   static {
      decodedStrings = new String[decodedCount];
      encodedStrings = new String[encodedCount];
      initSeed = -5864498417499273161L;
      initStrings();
   }

   private static void initStrings() {
      try {
         long seed = initSeed ^ 0x800572c36271c1dbL;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(seed >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
         }

         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         for(int i = 0; i < 1; ++i) {
            switch(i) {
            case 0:
               encodedStrings[0] = MessageCatalogT.decode("", (byte)12, 70);
               encodedStrings[1] = MessageCatalogA.decode("", (byte)12, 70);
               break;
            case 1:
               encodedStrings[0] = MessageCatalogP.resolve("", (byte)12, 67);
               encodedStrings[1] = MessageCatalogQ.restore("", (byte)12, 66);
               break;
            case 2:
               encodedStrings[0] = StringDecoderE.restore("", (byte)12, 66);
               break;
            case 3:
            default:
               break;
            case 4:
               encodedStrings[0] = MessageCatalogC.resolve("", (byte)12, 67);
            }
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static String a(int index, long identifier) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = identifier ^ 'g' ^ 0x800572c36271c1dbL;
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(MessageCatalogC.decode("", (byte)6, 70));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   private static String algorithmName(int arg0, long arg1) {
      DesCipher.CallSiteCache cache = (DesCipher.CallSiteCache)DesCipher.CallSiteCache.cells.get(0);
      if (cache == null) {
         try {
            cache = DesCipher.CallSiteCache.keep(0, DesCipher.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            cache = DesCipher.CallSiteCache.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
      } catch (Throwable thrown) {
         throw DesCipher.CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      DesCipher.CallSiteCache cache = (DesCipher.CallSiteCache)DesCipher.CallSiteCache.cells.get(1);
      if (cache == null) {
         try {
            cache = DesCipher.CallSiteCache.keep(1, MethodHandles.lookup().findStatic(DesCipher.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cache = DesCipher.CallSiteCache.keep(1, null, DesCipher.CallSiteCache.failure(error));
         } catch (LinkageError error) {
            cache = DesCipher.CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)cache.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, params);
   }

   private static MethodType siteType() {
      Class<?>[] params = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, params);
   }

   private static String transformationName(int arg0, long arg1) {
      DesCipher.CallSiteCache cache = (DesCipher.CallSiteCache)DesCipher.CallSiteCache.cells.get(2);
      if (cache == null) {
         try {
            cache = DesCipher.CallSiteCache.keep(2, DesCipher.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            cache = DesCipher.CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
      } catch (Throwable thrown) {
         throw DesCipher.CallSiteCache.pass(thrown);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T) throwable;
   }

   // Keeps each linked call site, or the error from linking it, once per slot
   private static final class CallSiteCache {
      static final AtomicReferenceArray<DesCipher.CallSiteCache> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static DesCipher.CallSiteCache keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new DesCipher.CallSiteCache(value, error));
         return (DesCipher.CallSiteCache)cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError out = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               out = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               out = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               out = new NoSuchFieldError(error.getMessage());
            }

            out.initCause(error.getCause() == null ? error : error.getCause());
            return out;
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T) throwable;
      }
   }
}
