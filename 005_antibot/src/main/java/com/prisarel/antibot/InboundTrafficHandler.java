package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.FileRegion;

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

public class InboundTrafficHandler extends ChannelInboundHandlerAdapter {

   private static int cipherIndex;
   private static long cipherKeyA;
   private static long cipherKeyB;
   public static final String label;
   private static String[] decodedStrings;
   private static String[] encryptedStrings;
   private static long keySeed;
   private static int cacheSize = (8 >>> 99 | 8 << ~99 + 1) & ~0;
   private static int encryptedSlots;
   private final ConnectionSession stats;

   private long sizeOf(Object msg) {
      return msg instanceof ByteBuf
         ? (long)((ByteBuf)msg).readableBytes()
         : (msg instanceof ByteBufHolder ? (long)((ByteBufHolder)msg).content().readableBytes() : (msg instanceof FileRegion ? ((FileRegion)msg).count() : 0L));
   }

   @Override
   public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
      this.stats.getRejectCounter().accumulateAndGet(this.sizeOf(msg), Long::sum);
      this.stats.getAttemptCounter().incrementAndGet();
      super.channelRead(ctx, msg);
   }

   private static void initStrings() {
      try {
         keySeed = -7463704028260360546L;
         long seed = keySeed;
         long mask = 0x99563ad220bd1124L;
         long k = seed ^ mask;
         String alg = new String(new byte[]{}, StandardCharsets.UTF_8);
         String keyType = new String(new byte[]{}, StandardCharsets.UTF_8);
         byte[] raw = new byte[8];
         raw[0] = (byte)((int)(k >>> 56));

         for(int i = 1; i < 8; ++i) {
            raw[i] = (byte)((int)(k << i * 8 >>> 56));
         }

         Cipher cipher = Cipher.getInstance(alg);
         SecretKeyFactory skf = SecretKeyFactory.getInstance(keyType);
         DESKeySpec desKeySpec = new DESKeySpec(raw);
         SecretKey secretKey = skf.generateSecret(desKeySpec);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         cipher.init(2, secretKey, iv);
         int n = 1;

         // Fills the encrypted string table slot by slot
         for(int step = 0; step < n; ++step) {
            switch(step) {
               case 0:
                  encryptedStrings[0] = DecoderFour.decode("", (byte)114, 70);
                  break;
               case 1:
                  encryptedStrings[0] = DecoderFour.decode("", (byte)114, 70);
                  break;
               case 2:
                  encryptedStrings[0] = DecoderFive.decode("", (byte)114, 69);
                  break;
               case 3:
               default:
                  break;
               case 4:
                  encryptedStrings[0] = MessageDecoder7.decode("", (byte)114, 65);
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(InboundTrafficHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderTen.decode("", (byte)102, 67), InboundTrafficHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringCipherGamma.decode("", (byte)102, 69) + name + MessageDecoder8.decode("", (byte)102, 66) + type.toString(), e);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches one string
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 110L ^ 0x99563ad220bd1124L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecoderEight.decode("", (byte)18, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

   @Generated
   public InboundTrafficHandler(ConnectionSession stats) {
      this.stats = stats;
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String linkedDecrypt(int index, long key) {
      CallSiteLinkage cs$decrypt = CallSiteLinkage.cells.get(0);
      if (cs$decrypt == null) {
         try {
            cs$decrypt = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), decryptType()), null);
         } catch (LinkageError linkageError) {
            cs$decrypt = CallSiteLinkage.keep(0, null, linkageError);
         }
      }

      try {
         return (String)((CallSite)cs$decrypt.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }

  private static MethodHandle bootstrapHandle() {
     CallSiteLinkage cs$bootstrap = CallSiteLinkage.cells.get(1);
     if (cs$bootstrap == null) {
        try {
           cs$bootstrap = CallSiteLinkage.keep(
              1,
              MethodHandles.lookup()
                 .findStatic(InboundTrafficHandler.class, new String(new byte[]{}, StandardCharsets.UTF_8), bootstrapType()),
              null
           );
        } catch (ReflectiveOperationException reflectiveOperationException) {
           cs$bootstrap = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
        } catch (LinkageError linkageError) {
           cs$bootstrap = CallSiteLinkage.keep(1, null, linkageError);
        }
     }

     return (MethodHandle)cs$bootstrap.get();
  }

  private static MethodType bootstrapType() {
     Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
     return MethodType.methodType(Object.class, args);
  }

  private static MethodType decryptType() {
     Class<?>[] args = new Class<?>[]{int.class, long.class};
     return MethodType.methodType(String.class, args);
  }

   static {
      cipherIndex = 0 >>> 2097152 | 0 << 2097152;
      cipherKeyA = Long.reverse(8753246638330992153L);
      cipherKeyB = Long.reverse(8502796096475496448L);
      decodedStrings = new String[cacheSize];
      encryptedSlots = Integer.reverse(Integer.MIN_VALUE);
      encryptedStrings = new String[encryptedSlots];
      initStrings();
      label = linkedDecrypt(cipherIndex, cipherKeyA ^ cipherKeyB);

   }

   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
         cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(slot);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle target, Object... args) {
         try {
            Object result = target.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      static Object constant(MethodHandle target, Object... args) {
         try {
            if (target.type().parameterCount() >= 2 && target.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)args[2]).invoke(target.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            LinkageError reified = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               reified = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
               reified = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
               reified = new NoSuchFieldError(e.getMessage());
            }

            reified.initCause(e.getCause() == null ? e : e.getCause());
            return reified;
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T) throwable;
      }
   }
}
