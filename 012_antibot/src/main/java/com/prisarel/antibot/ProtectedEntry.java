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

public class ProtectedEntry implements ServerInfo2 {

   // Bootstrap for the string call sites: binds them to the static method named "a" of this class.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(ProtectedEntry.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder2.unmask("", (byte)120, 69), ProtectedEntry.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(DescriptorDecoder2.unscramble("", (byte)120, 68) + name + StringDecoderA4.decode("", (byte)120, 65) + type.toString(), e);
      }
   }

   private final String label;
   private final String description;
   private final String token;
   @Nullable
   private final String note;
   private final boolean enabled;
   private final List<TextSegments> rules;

   @Nullable
   @Generated
   @Override
   public String getIcon() {
      return this.note;
   }

   @Generated
   @Override
   public String getPrefix() {
      return this.description;
   }

   public ProtectedEntry(String label, String description, String token, @Nullable String note, boolean enabled, TextSegments... rules) {
      label = label.replace(stringSite0(colorCodeB & siteMask, keyBaseA), stringSite1(flagE, flagMaskA));
      description = description.replace(stringSite2(markerSeedA, sizeH ^ indexI), stringSite3(keyBaseC, keyBaseD ^ limitL2));
      this.label = label;
      this.description = description;
      this.token = token;
      this.note = note;
      this.enabled = enabled;
      this.rules = Arrays.asList(rules);
   }

   public ProtectedEntry(String label, String description, String token, @Nullable String note, TextSegments... rules) {
      this(label, description, token, note, context != 0, rules);
   }

   @Generated
   @Override
   public String getName() {
      return this.token;
   }

   @Generated
   @Override
   public boolean equals(Object o) {
      if (o == this) {
         return markerB != 0;
      } else if (!(o instanceof ProtectedEntry)) {
         return errorCodeA != 0;
      } else {
         ProtectedEntry other = (ProtectedEntry)o;
         if (!other.canEqual(this)) {
            return errorSaltA != 0;
         } else if (this.hasPlayers() != other.hasPlayers()) {
            return errorMaskA != 0;
         } else {
            String this_path = this.getPath();
            String other_path = other.getPath();
            if (this_path == null) {
               if (other_path != null) {
                  return markerSeedC != 0;
               }
            } else if (!this_path.equals(other_path)) {
               return markerSeedC != 0;
            }

            String this_prefix = this.getPrefix();
            String other_prefix = other.getPrefix();
            if (this_prefix == null) {
               if (other_prefix != null) {
                  return errorCodeB != 0;
               }
            } else if (!this_prefix.equals(other_prefix)) {
               return errorCodeB != 0;
            }

            String this_name = this.getName();
            String other_name = other.getName();
            if (this_name == null) {
               if (other_name != null) {
                  return errorSaltB != 0;
               }
            } else if (!this_name.equals(other_name)) {
               return errorSaltB != 0;
            }

            String this_icon = this.getIcon();
            String other_icon = other.getIcon();
            if (this_icon == null) {
               if (other_icon != null) {
                  return errorMaskB != 0;
               }
            } else if (!this_icon.equals(other_icon)) {
               return errorMaskB != 0;
            }

            List this_players = this.getPlayers();
            List other_players = other.getPlayers();
            if (this_players == null) {
               if (other_players != null) {
                  return maxStringLength != 0;
               }
            } else if (!this_players.equals(other_players)) {
               return maxStringLength != 0;
            }

            return codeV != 0;
         }
      }
   }

   @Generated
   @Override
   public List<TextSegments> getPlayers() {
      return this.rules;
   }

   @Generated
   @Override
   public boolean hasPlayers() {
      return this.enabled;
   }

   @Generated
   @Override
   public String getPath() {
      return this.label;
   }

   @Generated
   protected boolean canEqual(Object other) {
      return other instanceof ProtectedEntry;
   }

   @Generated
   @Override
   public int hashCode() {
      int PRIME = errorSaltC;
      int result = codeX * resultStartIndex + (this.hasPlayers() ? seedZ : maskB);
      String $path = this.getPath();
      result = result * maskAb + ($path == null ? seedAc : $path.hashCode());
      String $prefix = this.getPrefix();
      result = result * tableD + ($prefix == null ? seedE : $prefix.hashCode());
      String $name = this.getName();
      result = result * limitF + ($name == null ? seedAg : $name.hashCode());
      String $icon = this.getIcon();
      result = result * seedAh + ($icon == null ? decodedCacheSize : $icon.hashCode());
      List $players = this.getPlayers();
      return result * decryptedCount + ($players == null ? encryptedCount : $players.hashCode());
   }

   private static long cipherKeySeed;
   private static String[] encodedStrings;
   private static String[] decodedStrings;

   private static void initStrings() {
      cipherKeySeed = 7384788461472993234L;
      long key = cipherKeySeed ^ 0xf1ad8f285db34c61L;
      
      try {
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(
            2,
            secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
            new IvParameterSpec(new byte[8])
         );
         
         int stringCount = 1;
         
         for (int idx = 0; idx < stringCount; idx++) {
            switch (idx) {
               case 0:
                  encodedStrings[0] = ChatStringsB.reveal("", (byte)20, 70);
                  encodedStrings[1] = ErrorMessageDecoder.unmask("", (byte)20, 69);
                  encodedStrings[2] = DescriptorDecoder.decrypt("", (byte)20, 66);
                  encodedStrings[3] = StringDecoder06.decrypt("", (byte)20, 66);
                  break;
                  
               case 1:
                  encodedStrings[0] = ErrorMessageDecoder.decrypt("", (byte)20, 66);
                  encodedStrings[1] = StringDecoderB.unmask("", (byte)20, 69);
                  encodedStrings[2] = StringDecoder2.unmask("", (byte)20, 69);
                  encodedStrings[3] = DescriptorDecoder.decrypt("", (byte)20, 66);
                  break;
                  
               case 2:
                  encodedStrings[0] = StringDecoderJ.decode("", (byte)20, 65);
                  break;
                  
               case 4:
                  encodedStrings[0] = StringDecoderC.decrypt("", (byte)20, 66);
                  break;
            }
         }
         
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Looked up by its name "a" from the bootstrap method; decrypts and caches the string at the given index.
   private static String a(int i, long indexKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = indexKey ^ 0x4eL ^ 0xf1ad8f285db34c61L;
      if (decodedStrings[i] == null) {
         Cipher cipher;
         SecretKeyFactory secretKeyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderE.decode("", (byte)76, 65));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int idx = 1; idx < 8; idx++) {
            keyBytes[idx] = (byte)((int)(key << idx * 8 >>> 56));
         }

         cipher.init(
            2,
            secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
            new IvParameterSpec(new byte[8])
         );
         decodedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
      }

      return decodedStrings[i];
   }

   private static int siteMask;
   private static long keyBaseA;
   private static int flagE;
   private static long flagMaskA;
   private static int markerSeedA;
   private static long sizeH;
   private static long indexI;
   private static int keyBaseC;
   private static long keyBaseD;
   private static long limitL2;
   private static int markerB;
   private static int errorCodeA;
   private static int errorSaltA;
   private static int errorMaskA;
   private static int markerSeedC;
   private static int errorCodeB;
   private static int errorSaltB;
   private static int errorMaskB;
   private static int maxStringLength;
   private static int codeV;
   private static int seedZ;
   private static int codeX;
   private static int resultStartIndex;
   private static int errorSaltC;
   private static int maskB;
   private static int maskAb;
   private static int seedAc;
   private static int tableD;
   private static int seedE;
   private static int limitF;
   private static int seedAg;
   private static int seedAh;
   private static int decodedCacheSize;
   private static int decryptedCount;
   private static int encryptedCount;
   private static int maxDecodedSize;
   private static int encodedSize;

   // Encoded numeric constants, then the string tables.
   static {
      siteMask = Integer.reverse(-1);
      keyBaseA = Long.reverse(4175401854828559974L);
      flagE = Integer.rotateRight(262144, 178);
      flagMaskA = Long.reverse(4175401854828559974L);
      markerSeedA = Integer.reverse(1073741824);
      sizeH = Long.reverse(5472438547511262822L);
      indexI = Long.reverse(8214565720323784704L);
      keyBaseC = Integer.rotateRight(384, 167);
      keyBaseD = Long.reverse(5472438547511262822L);
      limitL2 = Long.reverse(8214565720323784704L);
      markerB = Integer.rotateRight(67108864, 90);
      errorCodeA = Integer.rotateRight(0, 250);
      errorSaltA = Integer.reverse(0);
      errorMaskA = Integer.reverse(0);
      markerSeedC = Integer.rotateRight(0, 16);
      errorCodeB = Integer.rotateRight(0, 28);
      errorSaltB = Integer.rotateRight(0, 169);
      errorMaskB = Integer.rotateRight(0, 16);
      maxStringLength = Integer.reverse(0);
      codeV = Integer.reverse(Integer.MIN_VALUE);
      errorSaltC = Integer.rotateRight(944, 196);
      codeX = Integer.reverse(Integer.MIN_VALUE);
      resultStartIndex = Integer.rotateRight(1979711488, 185);
      seedZ = Integer.reverse(-234881024);
      maskB = Integer.rotateRight(1589248, 14);
      maskAb = Integer.reverse(-603979776);
      seedAc = Integer.reverse(-738197504);
      tableD = Integer.rotateRight(-671088639, 91);
      seedE = Integer.reverse(-738197504);
      limitF = Integer.reverse(-603979776);
      seedAg = Integer.reverse(-738197504);
      seedAh = Integer.reverse(-603979776);
      decodedCacheSize = Integer.reverse(-738197504);
      decryptedCount = Integer.reverse(-603979776);
      encryptedCount = Integer.reverse(-738197504);
      maxDecodedSize = Integer.reverse(536870912);
      encodedSize = Integer.rotateRight(16777216, 54);
      decodedStrings = new String[maxDecodedSize];
      encodedStrings = new String[encodedSize];
      initStrings();
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
      throw (T)ex;
   }

   private static String stringSite0(int index, long key) {
      ProtectedEntry.CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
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

   private static MethodHandle bootstrapHandle() {
      ProtectedEntry.CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ProtectedEntry.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      MethodType methodType = MethodType.methodType(Object.class, types);
      return methodType;
   }

   private static MethodType stringIntLongType() {
      Class[] types = new Class[]{Integer.TYPE, Long.TYPE};
      MethodType methodType = MethodType.methodType(String.class, types);
      return methodType;
   }

   private static String stringSite1(int index, long key) {
      ProtectedEntry.CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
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

   private static String stringSite2(int index, long key) {
      ProtectedEntry.CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String stringSite3(int index, long key) {
      ProtectedEntry.CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static int colorCodeB = Integer.rotateLeft(0, 53);

   private static int context = Integer.reverse(Integer.MIN_VALUE);

   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<ProtectedEntry.CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static ProtectedEntry.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         ProtectedEntry.CallSiteLinkage linkage = new ProtectedEntry.CallSiteLinkage(value, error);
         cells.compareAndSet(cell, null, linkage);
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
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
