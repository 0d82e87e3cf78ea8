package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

public class StringDecryptor2 {

   private static int methodNameIndex;
   private static String[] decryptedStrings;
   private static int argSlot;
   private static int argCount;
   private static int paramCount;
   private static int maskBitsA;
   private static int substringStart;
   private static int prefixIndexBase;
   private static int maskBitsB;
   private static int decryptedCount;
   private static long startMarkerKey;
   private static String[] encryptedStrings;
   private static long methodTailKeyLow;
   private static int allOnesShiftA;
   private static long cipherKeyBits;
   private static int zeroBits = Integer.reverse(0);
   private static long methodTailKeyHigh;
   private static int substringEnd;
   private static int encryptedCount;
   private static int noIndexMarker;
   private static long errorKeyLow;
   private static long errorKeyHigh;
   private static int maskBitsC;
   private static long prefixKeyLong;
   private static int paramIndex;
   private static int zeroStart;
   private static long prefixKeyHigh;
   private static long propertyKey;
   private static long methodHeadKey;
   private static int allOnesBits = Integer.reverse(-1);
   private static int maskBitsD;
   private static int zeroLoopStart;
   private static long methodMidKey;
   private static int shiftBitsA;

   public static OperatingSystemMXBean getOsBean() {
      return ManagementFactory.getOperatingSystemMXBean();
   }

   private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
                  StringDecryptor2.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(StringDecoderA.decrypt("", (byte)26, 66), StringDecryptor2.class.getClassLoader())
               )
               .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(StringDecoder12.resolve("", (byte)26, 69) + name + CipherErrorMessages.resolve("", (byte)26, 69) + type.toString(), e);
      }
   }

   private static void initEncryptedTable() {
      try {
         cipherKeyBits = -4391410723151889550L;
         long keyBits = cipherKeyBits ^ 0x8ba05fe44a859a02L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyBits >>> 56));
         int index = 1;

         while (index < 8) {
            keyBytes[index] = (byte)((int)(keyBits << index * 8 >>> 56));
            index++;
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;
         index = 0;

         while (index < rounds) {
            switch (index) {
               case 0:
                  encryptedStrings[0] = StringDecoderK.decrypt("", (byte)38, 66);
                  encryptedStrings[1] = StringDecoder12.decode("", (byte)38, 65);
                  encryptedStrings[2] = StringDecoderE.resolve("", (byte)38, 69);
                  encryptedStrings[3] = StringDecoderE.decrypt("", (byte)38, 66);
                  encryptedStrings[4] = StringDecoderC2.unscramble("", (byte)38, 68);
                  encryptedStrings[5] = StringDecoderH.unscramble("", (byte)38, 68);
                  encryptedStrings[6] = StringDecoder26.unmask("", (byte)38, 67);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderH.decode("", (byte)38, 65);
                  encryptedStrings[1] = StringDecoderE.resolve("", (byte)38, 69);
                  encryptedStrings[2] = StringDecoder11.decrypt("", (byte)38, 66);
                  encryptedStrings[3] = StringDecoder06.resolve("", (byte)38, 69);
                  encryptedStrings[4] = ErrorMessageDecoder.decode("", (byte)38, 65);
                  encryptedStrings[5] = StringDecoderC2.unmask("", (byte)38, 67);
                  encryptedStrings[6] = ErrorStrings.decode("", (byte)38, 65);
                  break;
               case 2:
                  encryptedStrings[0] = MessageDecoder.unscramble("", (byte)38, 68);
                  break;
               case 3:
               default:
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoder03.reveal("", (byte)38, 70);
            }

            index++;
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public static int parseIntFromProperty() {
      String value = getSystemProperty();
      if (value.startsWith(prefixSite(zeroBits & allOnesBits, startMarkerKey))) {
         value = value.substring(substringStart, substringEnd);
      } else {
         int separatorIndex = value.indexOf(separatorSite(prefixIndexBase, prefixKeyHigh ^ prefixKeyLong));
         if (separatorIndex != noIndexMarker) {
            value = value.substring(zeroStart, separatorIndex);
         }
      }

      StringBuilder digits = new StringBuilder();

      for (int position = zeroLoopStart; position < value.length(); position++) {
         char current = value.charAt(position);
         if (!SizeFormatter.isSpecialChar(current)) {
            break;
         }

         digits.append(current);
      }

      if (digits.length() == 0) {
         throw new RuntimeException(errorSite(maskBitsC, errorKeyHigh ^ errorKeyLow) + getSystemProperty());
      } else {
         return Integer.parseInt(digits.toString());
      }
   }

   public static String getSystemProperty() {
      return System.getProperty(propertySite(maskBitsB & maskBitsA, propertyKey));
   }

   public static void invokeSystemMethod(int value) {
      try {
         Class owner = System.class;
         String methodName = methodNameHeadSite(methodNameIndex, methodHeadKey)
            .concat(methodNameMidSite(shiftBitsA & allOnesShiftA, methodMidKey))
            .concat(methodNameTailSite(maskBitsD, methodTailKeyHigh ^ methodTailKeyLow));
         Class[] parameterTypes = new Class[paramCount];
         parameterTypes[paramIndex] = int.class;
         Method method = ReflectionHelper.findMethod(owner, methodName, parameterTypes);
         Object[] arguments = new Object[argCount];
         arguments[argSlot] = value;
         method.invoke(null, arguments);
         return;
      } catch (IllegalAccessException | InvocationTargetException e) {
         throw new RuntimeException(e);
      }
   }

   // Resolved by name through the call-site bootstrap in createCallSite.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      if (decryptedStrings[index] == null) {
         long keyBits = key ^ 63L ^ 0x8ba05fe44a859a02L;

         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherMessages.resolve("", (byte)85, 69));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyBits >>> 56));
         int position = 1;

         while (position < 8) {
            keyBytes[position] = (byte)((int)(keyBits << position * 8 >>> 56));
            position++;
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Each of the following resolves a string through its own lazily linked call site.
   private static String prefixSite(int p0, long p1) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup()
                  .findStatic(StringDecryptor2.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String separatorSite(int p0, long p1) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String errorSite(int p0, long p1) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String propertySite(int p0, long p1) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String methodNameTailSite(int p0, long p1) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String methodNameMidSite(int p0, long p1) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String methodNameHeadSite(int p0, long p1) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

   static {
      startMarkerKey = Long.reverse(-5558271094671445821L);
      substringStart = (67108864 >>> 89 | 67108864 << ~89 + 1) & ~0;
      substringEnd = (12582912 >>> 182 | 12582912 << -182) & ~0;
      prefixIndexBase = Integer.reverse(Integer.MIN_VALUE);
      prefixKeyHigh = Long.reverse(5682713575245312195L);
      prefixKeyLong = Long.reverse(-288230376151711744L);
      noIndexMarker = -1 >>> 144 | -1 << ~144 + 1;
      zeroStart = Integer.reverse(0);
      zeroLoopStart = Integer.reverse(0);
      maskBitsC = Integer.reverse(1073741824);
      errorKeyHigh = Long.reverse(5682713575245312195L);
      errorKeyLow = Long.reverse(-288230376151711744L);
      maskBitsB = Integer.reverse(-1073741824);
      maskBitsA = Integer.reverse(-1);
      propertyKey = Long.reverse(-5558271094671445821L);
      methodNameIndex = Integer.reverse(536870912);
      methodHeadKey = Long.reverse(-5558271094671445821L);
      shiftBitsA = 5 >>> 0 | 5 << ~0 + 1;
      allOnesShiftA = -1 >>> 198 | -1 << ~198 + 1;
      methodMidKey = Long.reverse(-5558271094671445821L);
      maskBitsD = Integer.reverse(1610612736);
      methodTailKeyHigh = Long.reverse(5682713575245312195L);
      methodTailKeyLow = Long.reverse(-288230376151711744L);
      paramCount = 16384 >>> 174 | 16384 << -174;
      paramIndex = Integer.reverse(0);
      argCount = Integer.reverse(Integer.MIN_VALUE);
      argSlot = Integer.reverse(0);
      decryptedCount = 469762048 >>> 122 | 469762048 << -122;
      encryptedCount = (7 >>> 192 | 7 << -192) & ~0;
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initEncryptedTable();
   }
}
