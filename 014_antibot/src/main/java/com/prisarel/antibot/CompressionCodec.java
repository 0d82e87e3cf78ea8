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
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CompressionCodec {
   private Inflater inflater;
   private Deflater deflater;
   private final byte[] transferBuffer = new byte[TRANSFER_BUFFER_SIZE];

   private static int siteIndexZero = Integer.reverse(0);

   public void init(boolean compress, int level) {
      this.release();
      if (compress) {
         this.deflater = new Deflater(level);
      } else {
         this.inflater = new Inflater();
      }
   }

   public void deflate(ByteBuf in, ByteBuf out) {
      if (this.deflater == null) throw new IllegalStateException(bootstrapStringOne(siteIndexOne, keyLowOne ^ keyLowTwo));

      byte[] bytes = new byte[in.readableBytes()];
      in.readBytes(bytes);
      this.deflater.setInput(bytes);

      deflater.finish();
      while (!this.deflater.finished()) {
         int deflatedBytes = this.deflater.deflate(this.transferBuffer);
         out.writeBytes(this.transferBuffer, inflateOffset, deflatedBytes);
      }

      this.deflater.reset();
   }

    // Resolved by its name "a" from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int charOne, long charTwo) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = charTwo ^ 0x32L ^ 0xA6FBE107A3DD15F1L;
        if (decryptedStrings[charOne] == null) {
          Cipher cipher;
          SecretKeyFactory secretKeyFactory;
          try {
              cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
              secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
          }
          catch (Exception cannotFind) {
            throw new RuntimeException(StringDecoder3.decode("", (byte) 105, 68));
          }
          byte[] des = new byte[8];
          des[0] = (byte) (key >>> 56);
          for (int i = 1; i < 8; ++i) {
            des[i] = (byte) (key << i * 8 >>> 56);
          }
          cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(des)), new IvParameterSpec(new byte[8]));
          decryptedStrings[charOne] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[charOne])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[charOne];
    }

   public void inflate(ByteBuf in, ByteBuf out) {
      try {
         if (this.inflater == null) {
             throw new IllegalStateException(bootstrapStringZero(siteIndexZero, keyHighOne ^ keyHighTwo));
         }

         byte[] bytes = new byte[in.readableBytes()];
         in.readBytes(bytes);
         this.inflater.setInput(bytes);

         while (!this.inflater.finished() && this.inflater.getTotalIn() < bytes.length) {
            int inflatedBytes = this.inflater.inflate(this.transferBuffer);
             out.writeBytes(this.transferBuffer, deflateOffset, inflatedBytes);
         }

         this.inflater.reset();
      } catch (Throwable throwable) {
         throw rethrow(throwable);
      }
   }

   private static void loadEncryptedStrings() {
      try {
         cipherKey = -8848734366813740643L;
         long desKey = cipherKey ^ 0xA6FBE107A3DD15F1L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (desKey >>> 56);
         for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
         }
         cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;
         // Only stage 0 runs; the other cases are never reached.
         for (int stage = 0; stage < count; ++stage) {
            switch (stage) {
               case 0:
                  encryptedStrings[0] = TextDecoder.decode("", (byte) 32, 69);
                  encryptedStrings[1] = StringUnscrambler.decode("", (byte) 32, 68);
                  break;
               case 1:
                  encryptedStrings[0] = StringUnmasker.decode("", (byte) 32, 68);
                  encryptedStrings[1] = TextUnscrambler.decode("", (byte) 32, 65);
                  break;
               case 2:
                  encryptedStrings[0] = StringRestorer.decode("", (byte) 32, 66);
                  break;
               case 4:
                  encryptedStrings[0] = TextRestorer.decode("", (byte) 32, 66);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable throwable) {
         throw rethrow(throwable);
      }
   }

   public void release() {
      if (this.deflater != null) {
         this.deflater.end();
      }

      if (this.inflater != null) {
         this.inflater.end();
      }

   }

   private static long keyLowOne = Long.reverse(-5078544859134997343L);

   private static int TRANSFER_BUFFER_SIZE = (256 >>> 27 | 256 << -27) & ~0; // 8192

   private static long keyLowTwo = Long.reverse(5476377146882523136L);

   private static int siteIndexOne = 16384 >>> 78 | 16384 << ~78 + 1; // 1

   private static int deflateOffset = 0 >>> 191 | 0 << ~191 + 1; // 0

   private static long keyHighOne = Long.reverse(-5078544859134997343L);

   private static int inflateOffset = 0 >>> 220 | 0 << -220; // 0

   private static long keyHighTwo = Long.reverse(5476377146882523136L);

   private static int decryptedCount = (Integer.MIN_VALUE >>> 62 | Integer.MIN_VALUE << ~62 + 1) & ~0; // 2

    private static int encryptedCount = Integer.reverse(0x40000000);

    private static long cipherKey;

   private static String[] decryptedStrings = new String[decryptedCount];

   private static String[] encryptedStrings = new String[encryptedCount];

   static {
      loadEncryptedStrings();
   }

   private static String bootstrapStringZero(int index, long key) {
      AtomicReferenceArray<CompressionCodec.CallSiteLinkage> cells = CompressionCodec.CallSiteLinkage.cells;

      CompressionCodec.CallSiteLinkage cell = cells.get(0);
      if (cell == null) {
        try {
          cell = CompressionCodec.CallSiteLinkage.keep(0, CompressionCodec.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError error) {
          cell = CompressionCodec.CallSiteLinkage.keep(0, null, error);
        }
      }

      try {
        return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
        throw CompressionCodec.CallSiteLinkage.pass(throwable);
      }
    }

   private static MethodHandle bootstrapHandle() {
     AtomicReferenceArray<CompressionCodec.CallSiteLinkage> cells = CompressionCodec.CallSiteLinkage.cells;

     CompressionCodec.CallSiteLinkage cell = cells.get(1);
     if (cell == null) {
       try {
         cell = CompressionCodec.CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CompressionCodec.class, "", bootstrapType()), null);
       } catch (ReflectiveOperationException error) {
         cell = CompressionCodec.CallSiteLinkage.keep(1, null, CompressionCodec.CallSiteLinkage.failure(error));
       } catch (LinkageError error) {
         cell = CompressionCodec.CallSiteLinkage.keep(1, null, error);
       }
     }

     return (MethodHandle) cell.get();
   }

   private static MethodType stringSiteType() {
     Class<?>[] parameters = null;
     parameters = new Class[]{int.class, long.class};
     MethodType signature = MethodType.methodType(String.class, parameters);

     return signature;
   }

   private static MethodType bootstrapType() {
     Class<?>[] parameters = null;
     parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
     MethodType signature = MethodType.methodType(Object.class, parameters);

     return signature;
   }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            String methodName = new String(new byte[] {97}, StandardCharsets.UTF_8);
            String methodType = ByteStringTool.decode("", (byte) 45, 69);

            MutableCallSite callSite = new MutableCallSite(caller.findStatic(CompressionCodec.class, methodName, MethodType.fromMethodDescriptorString(methodType, CompressionCodec.class.getClassLoader())).asType(type));

            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder01.decode("", (byte) 45, 65) + name + StringDecoder05.decode("", (byte) 45, 66) + type.toString(), e);
        }
    }

   private static String bootstrapStringOne(int index, long key) {
      AtomicReferenceArray<CompressionCodec.CallSiteLinkage> cells = CallSiteLinkage.cells;

      CompressionCodec.CallSiteLinkage cell = cells.get(2);
      if (cell == null) {
        try {
          cell = CompressionCodec.CallSiteLinkage.keep(2, CompressionCodec.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError error) {
          cell = CompressionCodec.CallSiteLinkage.keep(2, null, error);
        }
      }

      try {
        return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
        throw CompressionCodec.CallSiteLinkage.pass(throwable);
      }
   }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

   private static final class CallSiteLinkage {
     static final AtomicReferenceArray<CompressionCodec.CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
     final Object value;
     final LinkageError error;

     CallSiteLinkage(Object value, LinkageError error) {
       this.value = value;
       this.error = error;
     }

     static CompressionCodec.CallSiteLinkage keep(int index, Object value, LinkageError error) {
       CompressionCodec.CallSiteLinkage cell = new CompressionCodec.CallSiteLinkage(value, error);
       cells.compareAndSet(index, null, cell);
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
         Object site = bootstrap.invokeWithArguments(args);
         if (!(site instanceof CallSite)) {
           throw new ClassCastException();
         }

         if (!((CallSite) site).getTarget().type().equals(args[2])) {
           throw new WrongMethodTypeException();
         }

         return site;
       } catch (Error error) {
         throw error;
       } catch (Throwable throwable) {
         throw new BootstrapMethodError(throwable);
       }
     }

     static Object constant(MethodHandle bootstrap, Object... args) {
       try {
         if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
           throw new BootstrapMethodError();
         }

         return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
       } catch (Error error) {
         throw error;
       } catch (Throwable throwable) {
         throw new BootstrapMethodError(throwable);
       }
     }

     static LinkageError failure(ReflectiveOperationException error) {
       if (error.getCause() instanceof LinkageError) {
         return (LinkageError) error.getCause();
       }

       LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
       if (error instanceof IllegalAccessException) {
         linkage = new IllegalAccessError(error.getMessage());
       }

       if (error instanceof NoSuchMethodException) {
         linkage = new NoSuchMethodError(error.getMessage());
       }

       if (error instanceof NoSuchFieldException) {
         linkage = new NoSuchFieldError(error.getMessage());
       }

       linkage.initCause(error.getCause() == null ? error : error.getCause());
       return linkage;
     }

     static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
       throw (T) throwable;
     }
   }
}
