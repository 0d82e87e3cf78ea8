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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PendingAddress {
   private static String[] decryptedCache;
   final AddressHasher delegate;
   private static long keyBits;
   @Nullable
   final String label;
   private static int tableSize;
   private static int cacheSize;
   private static String[] encryptedStrings;
   private static int mode;
   private static long seedA;
   private static long seedB;
   private static int offsetA;
   private static int offsetB;
   private static long keyMask;
   private static long seedC;
   private static int offsetC;

   // Bootstrap for the string call sites; looked up by name as "c".
   private static Object c(MethodHandles.Lookup l, String n, MethodType t) {
      try {
         return new MutableCallSite(l.findStatic(PendingAddress.class,
                  new String(new byte[] {97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                           StringDecryptorD.decrypt(
                                    "\u0113\u0135\u0137\u0117\u013b\u015a\u0152\u0168\u0154\u0123\u0161\u0157\u0165\u015f\u0128\u014d\u016f\u016e\u0166\u016c\u0166\u013b",
                                    (byte) 54, 65),
                           PendingAddress.class.getClassLoader()))
                           .asType(t));
      } catch (Exception e) {
         throw new RuntimeException(ChatTextDecoder.decrypt(
                  "\u014e\u015b\u015a\u011d\u015d\u0159\u0154\u015d\u0168\u0157\u0124\u0157\u0165\u016c\u0162\u015c\u016a\u0170\u012c\u04c0\u04b9\u04a6\u04b6\u04c0\u04b7\u049f\u04c8\u04c6\u04ca\u04b9\u04cd\u04bc\u04d2\u0146",
                  (byte) 54, 65)
                  + n + MenuTextDecoder.decrypt("\u052c", (byte) 54, 69) + t.toString(), e);
      }
   }

   // Decrypts and caches the string at the given index; looked up by name as "a".
   private static String a(int idx, long k) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
      long rk = k ^ 0x5aL ^ 0x5567a178a8a7ecbfL;
      if (decryptedCache[idx] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(
                     new byte[] {68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100,
                              100, 105, 110, 103},
                     StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(
                     new byte[] {68, 69, 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ChatTextDecoder.decode(
                     "\u0454\u0461\u0460\u0423\u0463\u045f\u045a\u0463\u046e\u045d\u042a\u045d\u046b\u0472\u0468\u0462\u0470\u0476\u0432\u07c6\u07bf\u07ac\u07bc\u07c6\u07bd\u07a5\u07ce\u07cc\u07d0\u07bf\u07d3\u07c2\u07d8",
                     (byte) 20, 68));
         }
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (rk >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (rk << i * 8 >>> 56);
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                  new IvParameterSpec(new byte[8]));
         decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder()
                  .decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
      }

      return decryptedCache[idx];
   }

   @Generated
   public AddressHasher getDelegate() {
      return this.delegate;
   }

   @Override
   @Generated
   public String toString() {
      return decodeFirst(mode, keyMask ^ seedC) + getDelegate() + decodeSecond(offsetA & offsetB, seedA)
               + getLabel() + decodeThird(offsetC, seedB);
   }

   @Nullable
   @Generated
   public String getLabel() {
      return this.label;
   }

   private static void initTables() {
      try {
         keyBits = -2080027427560167611L;

         long rk = keyBits ^ 0x5567a178a8a7ecbfL;
         Cipher cipher = Cipher.getInstance(new String(
                  new byte[] {68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100,
                           105, 110, 103},
                  StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(
                  new byte[] {68, 69, 83}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (rk >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (rk << i * 8 >>> 56);
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                  new IvParameterSpec(new byte[8]));
         int s = 1;

         for (int i = 0; i < s; i++) {
            switch (i) {
               case 0:
                  encryptedStrings[0] = MessageDecoder.decrypt(
                           "\u00e9\u011e\u00e9\u00ea\u00ee\u00f7\u00fe\u0119\u010d\u0115\u0112\u0107\u00e3\u00fa\u0109\u012a\u00fc\u00f5\u012c\u012b\u00ee\u0121\u0101\u0106\u0109\u00f3\u0120\u00f3\u00f7\u012a\u0102\u010c\u0106\u013e\u0132\u0133\u0116\u0140\u0121\u012d\u0103\u013c\u0133\u0144\u0102\u0128\u0142\u0149\u0121\u0115\u0122\u0121\u011c\u013f\u0116\u0117",
                           (byte) 18, 66);
                  encryptedStrings[1] = StringCipherG2.decrypt(
                           "\u0106\u00d3\u00d0\u0110\u00d7\u00f9\u00fb\u011b\u00f2\u00f1\u00f8\u00fc\u0126\u0112\u011a\u00e1\u011c\u011b\u010f\u0101\u0104\u012f\u00f6\u00f7",
                           (byte) 18, 65);
                  encryptedStrings[2] = ErrorTextDecoder.decrypt(
                           "\u0541\u0533\u053a\u0534\u054c\u050b\u052b\u050c\u052b\u0541\u051d\u0516",
                           (byte) 18, 70);
                  break;
               case 1:
                  encryptedStrings[0] = ErrorTextDecoder.decode(
                           "\u0514\u0549\u0514\u0515\u0519\u0522\u0529\u0544\u0538\u0540\u053d\u0532\u050e\u0525\u0534\u0555\u0527\u0520\u0557\u0556\u0519\u054c\u052c\u0531\u0534\u051e\u054b\u051e\u0522\u0555\u052d\u0537\u0531\u0569\u055d\u055e\u0541\u056b\u054c\u0558\u052e\u0567\u055b\u0544\u0552\u054b\u0572\u0541\u0550\u056e\u0532\u054e\u0563\u057a\u0541\u0542",
                           (byte) 18, 69);
                  encryptedStrings[1] = DescriptorDecoder.decrypt(
                           "\u0531\u04fe\u04fb\u053b\u0502\u0524\u0526\u0546\u051d\u051c\u0522\u054a\u052c\u052c\u052a\u0516\u0533\u0541\u0554\u0545\u052a\u054a\u0521\u0522",
                           (byte) 18, 69);
                  encryptedStrings[2] = StringCipherC2.decrypt("\u041d\u0444\u0453\u0426\u0453\u043f\u0434\u043f\u0468\u046c\u044e\u0433",
                           (byte) 18, 68);
                  break;
               case 2:
                  encryptedStrings[0] = StringCipherH.decrypt(
                           "\u00f2\u00f0\u00f6\u00d9\u0100\u00f0\u0118\u0117\u00da\u0116\u0121\u00fa\u0119\u00fa\u00e7\u011b\u00e3\u00df\u00ed\u012f\u00eb\u0126\u011f\u0134\u0127\u0116\u00f6\u0130\u0126\u00f9\u011b\u00f5",
                           (byte) 18, 66);
                  break;
               case 4:
                  encryptedStrings[0] = StringCipherH.decode(
                           "\u00ea\u00ef\u00d8\u0120\u00db\u00fa\u00d4\u0118\u0123\u0114\u0112\u00ff\u0116\u0122\u00dc\u0116\u011a\u00e5\u010c\u00ed\u0110\u00f9\u00f6\u00f7",
                           (byte) 18, 65);
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      keyMask = Long.reverse(-6708344068058757945L);
      seedC = Long.reverse(6485183463413514240L);
      offsetA = Integer.reverse(Integer.MIN_VALUE);
      offsetB = (-1 >>> 73 | -1 << -73) & ~0;
      seedA = Long.reverse(-511390980796955449L);
      offsetC = Integer.reverse(1073741824);
      seedB = Long.reverse(-511390980796955449L);
      mode = (0 >>> 59 | 0 << -59) & ~0;
      cacheSize = Integer.reverse(-1073741824);
      tableSize = 50331648 >>> 120 | 50331648 << ~120+1;
      decryptedCache = new String[cacheSize];
      encryptedStrings = new String[tableSize];
      initTables();
   }

   private static String decodeFirst(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PendingAddress.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decodeType() {
      Class<?>[] parameters = new Class<?>[] {Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decodeSecond(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeThird(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static final class CallSiteCache {
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;
      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return (CallSiteCache)cells.get(cell);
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
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
