package com.prisarel.antibot.captcha.tag;

import com.prisarel.antibot.ChatStrings;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.BaseDecryptorC;
import com.prisarel.antibot.StringDecoderH2;
import com.prisarel.antibot.BlockDecryptor;
import com.prisarel.antibot.CipherStrings;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.ArrayStringDecoder;

import java.io.DataInputStream;
import java.io.FileInputStream;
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
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DumpNBT {
   private static int fileIndex = 0 >>> 203 | 0 << ~203 + 1;
   private static int intKey;
   private static long longKey;
   private static int intSeed;
   private static int intMask;
   private static long longSeed;
   private static int cacheSize;
   private static int tableSize;
   private static String[] decodedStrings;
   private static String[] encodedStrings;
   private static long cipherKey;

   static {
      intKey = 0 >>> 238 | 0 << ~238 + 1;
      longKey = Long.reverse(6169625594788119535L);
      intSeed = (268435456 >>> 124 | 268435456 << -124) & ~0;
      intMask = Integer.reverse(-1);
      longSeed = Long.reverse(6169625594788119535L);
      cacheSize = Integer.reverse(1073741824);
      tableSize = (16 >>> 163 | 16 << -163) & ~0;
      decodedStrings = new String[cacheSize];
      encodedStrings = new String[tableSize];
      initTables();
   }

   // Fills the table of encrypted strings.
   private static void initTables() {
      try {
         cipherKey = -594332857143952981L;
         long rawKey = cipherKey ^ 0xa807813aed7918ccL;

         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

         byte[] raw = new byte['\b'];
         raw[0] = (byte)((int)(rawKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            raw[i] = (byte)((int)(rawKey << i*8 >>> 56));
         }

         cipher.init(2, skf.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte['\b']));

         int maxIterations = 1;
         for(int iteration = 0; iteration < maxIterations; iteration++) {
            switch (iteration) {
               case 0:
                  encodedStrings[0] = ChatStrings.A("",(byte)38,65);
                  encodedStrings[1] = StringDecoderC.F("",(byte)38,70);
                  break;
               case 1:
                  encodedStrings[0] = MessageDecoder.E("",(byte)38,69);
                  encodedStrings[1] = ArrayStringDecoder.D("",(byte)38,68);
                  break;
               case 2:
                  encodedStrings[0] = CipherStrings.F("",(byte)38,70);
                  break;
               case 4:
                  encodedStrings[0] = StringDecoderA2.E("",(byte)38,69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Looked up by name from the bootstrap method.
   private static String a(int index, long encryptedKey)
         throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long rawKey = encryptedKey ^ 1L ^ 0xa807813aed7918ccL;
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory skf;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(BlockDecryptor.F("",(byte)65,70));
         }

         byte[] raw = new byte['\b'];
         raw[0] = (byte)((int)(rawKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            raw[i] = (byte)((int)(rawKey << i * 8 >>> 56));
         }

         cipher.init(2, skf.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte['\b']));
         decodedStrings[index] = new String(
               cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
               StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         return new MutableCallSite(caller.findStatic(DumpNBT.class, new String(new byte[]{(byte)0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderH2.E("",(byte)114,69), DumpNBT.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(BaseDecryptorC.C("",(byte)114,67) + name + DescriptorDecoder.D("",(byte)114,68) + type.toString(), e);
      }
   }

   public static void main(String[] args) throws IOException {
      if (args.length > 0) {
         FileInputStream fileStream = new FileInputStream(args[fileIndex]);

         try {
            GZIPInputStream gzipStream = new GZIPInputStream(fileStream);

            try {
               DataInputStream dataStream = new DataInputStream(gzipStream);

               try {
                  NamedTag namedTag = NbtIO.readNamed(dataStream);
                  System.out.println(namedTag.toSnbt());
               } catch (Throwable readError) {
                  try {
                     dataStream.close();
                  } catch (Throwable closeError) {
                     readError.addSuppressed(closeError);
                  }

                  throw readError;
               }

               dataStream.close();
            } catch (Throwable gzipError) {
               try {
                  gzipStream.close();
               } catch (Throwable closeError) {
                  gzipError.addSuppressed(closeError);
               }

               throw gzipError;
            }

            gzipStream.close();
         } catch (Throwable fileError) {
            try {
               fileStream.close();
            } catch (Throwable closeError) {
               fileError.addSuppressed(closeError);
            }

            throw fileError;
         }

         fileStream.close();
      } else {
         System.err.println(decryptLinked(intKey, longKey));
         System.err.println(decryptLinkedAlt(intSeed & intMask, longSeed));
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T)throwable;
   }

   private static String decryptLinked(int index, long key) {
      LinkageCell cell = LinkageCell.CELLS.get(0);
      if (cell == null) {
         try {
            MethodType linkedType = decryptType();
            MethodHandle bootstrap = bootstrapHandle();
            cell = LinkageCell.keep(0, LinkageCell.site(bootstrap, MethodHandles.lookup(), "", linkedType), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkageCell.keep(0, (Object)null, error);
         }
      }

      CallSite site = (CallSite)cell.get();

      try {
         return (String)site.getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      LinkageCell cell = LinkageCell.CELLS.get(1);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                  1, MethodHandles.lookup().findStatic(DumpNBT.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            cell = LinkageCell.keep(1, (Object)null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            cell = LinkageCell.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decryptLinkedAlt(int index, long key) {
      LinkageCell cell = LinkageCell.CELLS.get(2);
      if (cell == null) {
         try {
            MethodType linkedType = decryptType();
            MethodHandle bootstrap = bootstrapHandle();
            cell = LinkageCell.keep(2, LinkageCell.site(bootstrap, MethodHandles.lookup(), "", linkedType), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkageCell.keep(2, (Object)null, error);
         }
      }

      CallSite site = (CallSite)cell.get();

      try {
         return (String)site.getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static final class LinkageCell {
      static final AtomicReferenceArray<LinkageCell> CELLS = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int index, Object value, LinkageError error) {
         CELLS.compareAndSet(index, null, new LinkageCell(value, error));
         return CELLS.get(index);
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
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object linkage = bootstrap.invokeWithArguments(args);
               return MethodHandles.identity((Class<?>)args[2]).invoke(linkage);
            } else {
               throw new BootstrapMethodError();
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
         throw (T)thrown;
      }
   }
}
