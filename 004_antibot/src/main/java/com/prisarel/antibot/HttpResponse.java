package com.prisarel.antibot;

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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

@lombok.AllArgsConstructor
@lombok.Getter
public class HttpResponse {
   private final byte[] data;
   private final int mode;
   private final Throwable cause;

   public HttpResponse(byte[] data, int mode) {
      this(data, mode, (Throwable)null);
   }

   public boolean isEnabled() {
      return this.mode != 0 ? (enabledFlags & 1) != 0 : (disabledFlags & 1) != 0;
   }

   public String asString() {
      return this.data == null ? null : new String(this.data, StandardCharsets.UTF_8);
   }

   @Override
   @Generated
   public String toString() {
      return stringSite0(prefixSeed, dataLabelKey ^ dataLabelMask) + Arrays.toString(this.getData())
            + stringSite1(modeLabelIndex, modeLabelKey) + this.getMode()
            + stringSite2(causeLabelIndex, causeLabelKey ^ causeLabelMask) + this.getCause()
            + stringSite3(suffixIndex, suffixKey ^ suffixMask);
   }

   private static long seed;
   private static String[] decodedCache;
   private static String[] encodedTable;
   private static int cacheSize;
   private static int tableSize;
   private static int prefixSeed = 0 >>> 61 | 0 << ~61 + 1;
   private static int enabledFlags = 8 >>> 99 | 8 << ~99 + 1;
   private static int disabledFlags = 0 >>> 106 | 0 << ~106 + 1;
   private static long dataLabelKey;
   private static long dataLabelMask;
   private static int modeLabelIndex;
   private static long modeLabelKey;
   private static int causeLabelIndex;
   private static long causeLabelKey;
   private static long causeLabelMask;
   private static int suffixIndex;
   private static long suffixKey;
   private static long suffixMask;

   static {
      dataLabelKey = Long.reverse(729923814948672792L);
      dataLabelMask = Long.reverse(864691128455135232L);
      modeLabelIndex = (4 >>> 98 | 4 << -98) & ~0;
      modeLabelKey = Long.reverse(441693438796961048L);
      causeLabelIndex = Integer.reverse(1073741824);
      causeLabelKey = Long.reverse(729923814948672792L);
      causeLabelMask = Long.reverse(864691128455135232L);
      suffixIndex = Integer.reverse(-1073741824);
      suffixKey = Long.reverse(729923814948672792L);
      suffixMask = Long.reverse(864691128455135232L);
      cacheSize = (8 >>> 225 | 8 << ~225 + 1) & ~0;
      tableSize = (4096 >>> 74 | 4096 << ~74 + 1) & ~0;
      decodedCache = new String[cacheSize];
      encodedTable = new String[tableSize];
      initTables();
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(HttpResponse.class, new String(new byte[] {'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CaptchaTexts.decode("", (byte)68, 66), HttpResponse.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         String prefix = AccountTexts.decode("", (byte)68, 67);
         String separator = PathStringC.decode("", (byte)68, 69);
         throw new RuntimeException(prefix + name + separator + type.toString(), e);
      }
   }

   private static String stringSite0(final int index, final long key) {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw sneak(thrown);
      }
   }

   // The bootstrap handle is resolved once and cached in cell 1.
   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(HttpResponse.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }

   private static String stringSite1(final int index, final long key) {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw sneak(thrown);
      }
   }

   private static String stringSite2(final int index, final long key) {
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw sneak(thrown);
      }
   }

   private static String stringSite3(final int index, final long key) {
      CallSiteCache linked = CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw sneak(thrown);
      }
   }

   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long derivedKey = key ^ 0x30L ^ 0x66418fe7f4886ae9L;
      if (decodedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(BootstrapTextsH.decode("", (byte)106, 70));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         int i;
         for(i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
      }

      return decodedCache[index];
   }

   private static void initTables() {
      try {
         seed = 1776873350638634064L;
         long key = seed ^ 0x66418fe7f4886ae9L;
         Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         int i;
         for(i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         i = 1;

         int entry;
         for(entry = 0; entry < i; ++entry) {
            switch (entry) {
               case 0:
                  encodedTable[0] = DescriptorText.decode("", (byte)63, 66);
                  encodedTable[1] = EncodedStrings13.decode("", (byte)63, 70);
                  encodedTable[2] = BootstrapTextsC.decode("", (byte)63, 69);
                  encodedTable[3] = BootstrapTextsF.decode("", (byte)63, 67);
                  break;
               case 1:
                  encodedTable[0] = BootstrapTextsH.decodeEntry("", (byte)63, 65);
                  encodedTable[1] = EncodedStrings06.decode("", (byte)63, 68);
                  encodedTable[2] = ErrorMessageDecoder.decode("", (byte)63, 68);
                  encodedTable[3] = StringDecoderC.decode("", (byte)63, 67);
                  break;
               case 2:
                  encodedTable[0] = ErrorTextsA.decode("", (byte)63, 66);
                  break;
               case 4:
                  encodedTable[0] = ByteStringReader.decode("", (byte)63, 66);
                  break;
               default:
                  break;
            }
         }

      } catch (Throwable thrown) {
         throw sneak(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException sneak(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static final class CallSiteCache {
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static CallSite site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
               CallSite callSite = (CallSite)made;
               if (!callSite.getTarget().type().equals(arguments[2])) {
                  throw (WrongMethodTypeException)pass(new WrongMethodTypeException());
               }

               return callSite;
            }

            throw (ClassCastException)pass(new ClassCastException());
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
         throw (T)thrown;
      }
   }
}
