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

public class StringDecryptor3 implements Packet {

  private static int siteKeyInt = 0 >>> 249 | 0 << ~249 + 1 & ~0;
  private static long siteKeyLong = Long.reverse(-7797805168460544923L);
  private static long cipherSeed;
  private static long cipherMask = Long.reverse(-8070450532247928832L);
  private static int cacheLength = Integer.reverse(-2147483648);
  private static int encryptedLength = 2048 >>> 139 | 2048 << ~139 + 1;
  private static String[] decryptedCache;
  private static String[] encryptedStrings;

  // Resolved by name ("a") from the call site bootstrap, so the name must stay
  private static String a(int slot, long index) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      index ^= 9L;
      index ^= 0x7ed4d31cfeb5ca4dL;
      if (decryptedCache[slot] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            String transformation = new String(new byte[0], StandardCharsets.UTF_8);
            String algorithm = new String(new byte[0], StandardCharsets.UTF_8);
            cipher = Cipher.getInstance(transformation);
            keyFactory = SecretKeyFactory.getInstance(algorithm);
         } catch (Exception e) {
            throw new RuntimeException(TextDecoder.decode("", (byte) 21, 70));
         }
         byte[] raw = new byte[8];
         raw[0] = (byte)((int)(index >>> 56));
         for (int i = 1; i < 8; i++) {
            raw[i] = (byte)((int)((index << i * 8) >>> 56));
         }
         DESKeySpec keySpec = new DESKeySpec(raw);
         SecretKey secretKey = keyFactory.generateSecret(keySpec);
         byte[] ivBytes = new byte[8];
         IvParameterSpec ips = new IvParameterSpec(ivBytes);
         cipher.init(2, secretKey, ips);
         decryptedCache[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[slot])), StandardCharsets.UTF_8);
      }

      return decryptedCache[slot];
   }

   @Override
   public void read(ByteBuf data, PacketType type) {
   }

   @Override
   public ProtocolState getSource() {
      return ProtocolState.STATUS;
   }

   @Override
   public String toString() {
      return invokeSite(siteKeyInt, siteKeyLong ^ cipherMask);
   }

   private static void initKeys() {
      try {
      cipherSeed = -6475564584554654775L;
      long index;
      String transformation;
      index = cipherSeed ^ 0x7ed4d31cfeb5ca4dL;
      transformation = new String(new byte[0], StandardCharsets.UTF_8);
      String algorithm = new String(new byte[0], StandardCharsets.UTF_8);
      Cipher cipher;
      cipher = Cipher.getInstance(transformation);
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)((int)(index >>> 56));

      for(int i = 1; i < 8; ++i) {
         keyBytes[i] = (byte)((int)(index << i * 8 >>> 56));
      }

      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      SecretKey secretKey = keyFactory.generateSecret(keySpec);
      byte[] ivBytes = new byte[8];
      IvParameterSpec ips = new IvParameterSpec(ivBytes);
      cipher.init(2, secretKey, ips);

      for(int ix = 0; ix < 1; ++ix) {
         switch(ix) {
            case 0:
               encryptedStrings[0] = MessageCatalogF.decode("", (byte)60, 66);
               break;
            case 1:
               encryptedStrings[0] = MessageCatalogP.decode("", (byte)60, 69);
               break;
            case 2:
               encryptedStrings[0] = MessageCatalogN.decode("", (byte)60, 65);
               break;
            case 4:
               encryptedStrings[0] = MessageCatalogE.decode("", (byte)60, 69);
               break;
            default:
               break;
         }
      }
      } catch (Throwable e) {
         throw StringDecryptor3.rethrow(e);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
      throw (T) thrown;
   }

   private static String invokeSite(int siteIndex, long cachePtr) {
      IndyLinkage cached = IndyLinkage.cells.get(0);
      if (cached == null) {
         try {
            cached = IndyLinkage.keep(0, IndyLinkage.site(resolveHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            cached = IndyLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(siteIndex, cachePtr);
      } catch (Throwable throwable) {
         throw IndyLinkage.pass(throwable);
      }
   }

   private static MethodHandle resolveHandle() {
      IndyLinkage cached = IndyLinkage.cells.get(1);
      if (cached == null) {
         try {
            cached = IndyLinkage.keep(
                1,
                MethodHandles.lookup().findStatic(StringDecryptor3.class, "", bootstrapType()),
                null
            );
         } catch (ReflectiveOperationException reflectiveOperationException) {
            cached = IndyLinkage.keep(1, null, IndyLinkage.failure(reflectiveOperationException));
         } catch (LinkageError linkageError) {
            cached = IndyLinkage.keep(1, null, linkageError);
         }
      }

      return (MethodHandle)cached.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameterTypes);
   }

   private static MethodType siteType() {
      Class<?>[] parameterTypes = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameterTypes);
   }

   private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         return new MutableCallSite(caller.findStatic(StringDecryptor3.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringDecoderE.decode("", (byte) 79, 68),
                     StringDecryptor3.class.getClassLoader()))
               .asType(type));
      } catch (Exception exception) {
         throw new RuntimeException(StringDecoderE.decrypt("", (byte) 79, 70) + name + StringDecoderD.decode("", (byte) 79, 68) + type.toString(),
               exception);
      }
   }

   private static final class IndyLinkage {
      static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      IndyLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static IndyLinkage keep(int slot, Object value, LinkageError error) {
         cells.compareAndSet(slot, null, new IndyLinkage(value, error));
         return cells.get(slot);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         }

         return this.value;
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (result instanceof CallSite) {
               CallSite site = (CallSite)result;
               if (site.getTarget().type().equals(args[2])) {
                  return result;
               }

               throw new WrongMethodTypeException();
            }

            throw new ClassCastException();
         } catch (Error error) {
            throw error;
         } catch (Throwable exception) {
            throw new BootstrapMethodError(exception);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable exception) {
            throw new BootstrapMethodError(exception);
         }
      }

      static LinkageError failure(ReflectiveOperationException exception) {
         LinkageError error;
         if (exception.getCause() instanceof LinkageError) {
            error = (LinkageError)exception.getCause();
         } else {
            error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(exception.getMessage());
            }

            error.initCause((Throwable)(exception.getCause() == null ? exception : exception.getCause()));
         }

         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T) throwable;
      }
   }

   static {
      decryptedCache = new String[cacheLength];
      encryptedStrings = new String[encryptedLength];
      initKeys();
   }
}
