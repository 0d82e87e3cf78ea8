package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class StringVault {
   private static String[] decodedStrings;
   private final String secondaryText;
   private final String primaryText;
   private final List<String> labels;
   @Nullable
   private final Path dataPath;
   private static String[] encodedStrings;
   private static long keyF;
   private static long keyG;
   private static long keyB;
   private static long keyD;
   private static int mask = Integer.reverse(0);
   private static int maskH;
   private static int maskI;
   private static long keyJ;
   private static long keyL;
   private static long keyM;
   private static int offsetK;
   private static long keyO;
   private static long cipherSeed;
   private static int sizeP;
   private static int lengthE;
   private static int sizeQ;
   private static int countN;

   static {
      keyB = Long.reverse(6818369248312395706L);
      keyD = Long.reverse(-7493989779944505344L);
      lengthE = (262144 >>> 146 | 262144 << -146) & ~0;
      keyF = Long.reverse(6818369248312395706L);
      keyG = Long.reverse(-7493989779944505344L);
      maskH = 16 >>> 99 | 16 << -99;
      maskI = -1 >>> 107 | -1 << ~107 + 1;
      keyJ = Long.reverse(-4134385045452650566L);
      offsetK = Integer.reverse(-1073741824);
      keyL = Long.reverse(6818369248312395706L);
      keyM = Long.reverse(-7493989779944505344L);
      countN = Integer.reverse(536870912);
      keyO = Long.reverse(-4134385045452650566L);
      sizeP = (83886080 >>> 152 | 83886080 << -152) & ~0;
      sizeQ = Integer.reverse(-1610612736);
      decodedStrings = new String[sizeP];
      encodedStrings = new String[sizeQ];
      initEncodedStrings();
   }

   @Generated
   public String getSecondaryText() {
      return this.secondaryText;
   }

   @Generated
   public StringVault(String primaryText, String secondaryText, List<String> labels, @Nullable Path dataPath) {
      this.primaryText = primaryText;
      this.secondaryText = secondaryText;
      this.labels = labels;
      this.dataPath = dataPath;
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(StringVault.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChannelStringsH.resolve("", (byte)7, 69), StringVault.class.getClassLoader()))
               .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(EncodedStringDecoder2.resolve("", (byte)7, 69) + name + EncodedStringDecoder2.resolve("", (byte)7, 69) + type.toString(), e);
      }
   }

   // Looked up by name from the bootstrap; decrypts and caches one entry of the string table.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long seed2 = seed ^ 0x19L ^ 0x4174585317aeb744L;
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ConnectionLimiter.obtain("", (byte)44, 70));
         }

         byte[] key = new byte[8];
         key[0] = (byte)(seed2 >>> 56);

         for (int i = 1; i < 8; i++) {
            key[i] = (byte)(seed2 << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   @Nullable
   @Generated
   public Path getDataPath() {
      return this.dataPath;
   }

   @Generated
   public List<String> getLabels() {
      return this.labels;
   }

   @Generated
   public String getPrimaryText() {
      return this.primaryText;
   }

   @Override
   @Generated
   public String toString() {
      return invokeSite0(mask, keyB ^ keyD)
         + this.getPrimaryText()
         + invokeSite1(lengthE, keyF ^ keyG)
         + this.getSecondaryText()
         + invokeSite2(maskH & maskI, keyJ)
         + this.getLabels()
         + invokeSite3(offsetK, keyL ^ keyM)
         + this.getDataPath()
         + invokeSite4(countN, keyO);
   }

   private static void initEncodedStrings() {
      try {
         cipherSeed = 6764926173201693050L;
         long seed = cipherSeed ^ 0x4174585317aeb744L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] key = new byte[8];
         key[0] = (byte)(seed >>> 56);

         for (int i = 1; i < 8; i++) {
            key[i] = (byte)(seed << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

         for (int j = 0; j < 1; j++) {
            switch (j) {
               case 0:
                  encodedStrings[0] = ChannelStringsF.decode("", (byte)66, 68);
                  encodedStrings[1] = StringDecoderA.resolve("", (byte)66, 69);
                  encodedStrings[2] = StringDecoderC3.decode("", (byte)66, 68);
                  encodedStrings[3] = StringDecoderC3.resolve("", (byte)66, 69);
                  encodedStrings[4] = ErrorMessageDecoder.decode("", (byte)66, 68);
                  break;
               case 1:
                  encodedStrings[0] = ChannelStringsD.fetch("", (byte)66, 65);
                  encodedStrings[1] = StringDecoderC.read("", (byte)66, 66);
                  encodedStrings[2] = EncodedStringDecoder.read("", (byte)66, 66);
                  encodedStrings[3] = StringDecoderA.load("", (byte)66, 67);
                  encodedStrings[4] = ReflectionUtil.load("", (byte)66, 67);
                  break;
               case 2:
                  encodedStrings[0] = ChannelStringsA.decode("", (byte)66, 68);
                  break;
               default:
                  break;
               case 4:
                  encodedStrings[0] = MethodTypeDecoder.read("", (byte)66, 66);
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String invokeSite0(int index, long seed) {
      StringVault.CallSiteCache linked = StringVault.CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = StringVault.CallSiteCache.keep(0, StringVault.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = StringVault.CallSiteCache.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw StringVault.CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      StringVault.CallSiteCache linked = StringVault.CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = StringVault.CallSiteCache.keep(1, MethodHandles.lookup().findStatic(StringVault.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = StringVault.CallSiteCache.keep(1, null, StringVault.CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = StringVault.CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String invokeSite1(int index, long seed) {
      StringVault.CallSiteCache linked = StringVault.CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = StringVault.CallSiteCache.keep(2, StringVault.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = StringVault.CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw StringVault.CallSiteCache.pass(thrown);
      }
   }

   private static String invokeSite2(int index, long seed) {
      StringVault.CallSiteCache linked = StringVault.CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = StringVault.CallSiteCache.keep(3, StringVault.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = StringVault.CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw StringVault.CallSiteCache.pass(thrown);
      }
   }

   private static String invokeSite3(int index, long seed) {
      StringVault.CallSiteCache linked = StringVault.CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = StringVault.CallSiteCache.keep(4, StringVault.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = StringVault.CallSiteCache.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw StringVault.CallSiteCache.pass(thrown);
      }
   }

   private static String invokeSite4(int index, long seed) {
      StringVault.CallSiteCache linked = StringVault.CallSiteCache.cells.get(5);
      if (linked == null) {
         try {
            linked = StringVault.CallSiteCache.keep(5, StringVault.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = StringVault.CallSiteCache.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw StringVault.CallSiteCache.pass(thrown);
      }
   }

   private static final class CallSiteCache {
      static final AtomicReferenceArray<StringVault.CallSiteCache> cells = new AtomicReferenceArray<>(6);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static StringVault.CallSiteCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new StringVault.CallSiteCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         }

         return this.value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            CallSite site = (CallSite)made;
            if (site.getTarget().type().equals(arguments[2])) {
               return made;
            }

            throw new WrongMethodTypeException();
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
            }

            Object result = bootstrap.invokeWithArguments(arguments);
            Class<?> type = (Class<?>)arguments[2];
            return MethodHandles.identity(type).invoke(result);
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException cause) {
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         } else {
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
      }

      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T)error;
      }
   }
}
