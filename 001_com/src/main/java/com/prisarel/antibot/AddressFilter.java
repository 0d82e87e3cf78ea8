package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AddressFilter {
   private static int passResult;
   private static int allBits;
   private static int bufferSize;
   private static int matchedResult;
   private static int addedResult;
   private static long keyD;
   private static long keyC;
   private static String[] encryptedStrings;
   private static int startOffset = 0 >>> 96 | 0 << ~96 + 1;
   private static int endOffset;
   private static int cacheSize;
   private static long keyB;
   private static String[] decryptedStrings;
   private static int unmatchedResult;
   private final String label;
   private final List<IpRange> rules = new CopyOnWriteArrayList<>();
   private final Set<String> seenAddresses;
   private static long cipherKey;
   private static long xorKey;
   private static int typeCode;
   private static int loopStart;
   private static int blockedResult;
   private static long startKey = Long.reverse(-873202642163032404L);
   private static int encryptedCount;
   private static long keyA;

   static {
      endOffset = Integer.reverse(Integer.MIN_VALUE);
      keyA = Long.reverse(-3899621591756005716L);
      xorKey = Long.reverse(4179340454199820288L);
      loopStart = 0 >>> 228 | 0 << ~228 + 1;
      bufferSize = (2048 >>> 10 | 2048 << -10) & ~0;
      keyB = Long.reverse(-3899621591756005716L);
      keyC = Long.reverse(4179340454199820288L);
      typeCode = (3 >>> 96 | 3 << ~96 + 1) & ~0;
      allBits = Integer.reverse(-1);
      keyD = Long.reverse(-873202642163032404L);
      blockedResult = Integer.reverse(Integer.MIN_VALUE);
      passResult = Integer.reverse(0);
      addedResult = 16 >>> 132 | 16 << -132;
      matchedResult = (2 >>> 129 | 2 << -129) & ~0;
      unmatchedResult = (0 >>> 38 | 0 << -38) & ~0;
      cacheSize = Integer.reverse(536870912);
      encryptedCount = Integer.reverse(536870912);
      decryptedStrings = new String[cacheSize];
      encryptedStrings = new String[encryptedCount];
      initStrings();
   }

   private boolean matchesRule(InetAddress address) {
      for (IpRange range : this.rules) {
         if (range.matches(address)) {
            return matchedResult != 0;
         }
      }

      return unmatchedResult != 0;
   }

   public void loadRules(String[] entries) {
      this.rules.clear();
      String[] entryArray = entries;
      int count = entryArray.length;

      for(int index = loopStart; index < count; ++index) {
         String entry = entryArray[index];

         try {
            IpRange range = new IpRange(entry);
            this.rules.add(range);
         } catch (UnknownHostException e) {
            Logger3.log(decryptSite0(bufferSize, keyB ^ keyC) + this.label + decryptSite1(typeCode & allBits, keyD) + entry, e);
         }
      }

   }

   public boolean isBlocked(InetAddress address) {
      String formatted = AddressFormatter.formatAddress(address);
      if (this.seenAddresses.contains(formatted)) {
         return blockedResult != 0;
      } else if (!this.matchesRule(address)) {
         return passResult != 0;
      } else {
         this.seenAddresses.add(formatted);
         return addedResult != 0;
      }
   }

   public void loadRuleSet(Set<String> set) {
      this.rules.clear();

      for (String rule : set) {
         try {
            IpRange range = new IpRange(rule);
            this.rules.add(range);
         } catch (UnknownHostException e) {
            Logger3.log(decryptSite2(startOffset, startKey) + this.label + decryptSite3(endOffset, keyA ^ xorKey) + rule, e);
         }
      }

   }

   public AddressFilter(String label) {
      this.seenAddresses = new HashSet<>();
      this.label = label;
   }

   // Links a call site to the static string decryption method "a".
   private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         return new MutableCallSite(caller.findStatic(AddressFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecrypterC.decode("", (byte)66, 69), AddressFilter.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(ActionTextDecoder.decode("", (byte)66, 67) + name + MessageDecoder2.decode("", (byte)66, 65) + type.toString(), e);
      }
   }

   private static void initStrings() {
      cipherKey = 3853127531733682067L;
      long key = cipherKey ^ 0X9034c809190f2e2dL;

      try {
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory secretKeyFactory2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         SecretKey secretKey = secretKeyFactory2.generateSecret(new DESKeySpec(keyBytes));
         cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
         int batchCount = 1;

         for(int batch = 0; batch < batchCount; ++batch) {
            switch (batch) {
               case 0:
                  encryptedStrings[0] = StringDecoderC.decode("", (byte)110, 70);
                  encryptedStrings[1] = StringDecoderD.decode("", (byte)110, 69);
                  encryptedStrings[2] = CipherErrorTextDecoder.decode("", (byte)110, 70);
                  encryptedStrings[3] = StringDecoderA.decode("", (byte)110, 67);
                  break;
               case 1:
                  encryptedStrings[0] = ButtonStrings.decode("", (byte)110, 68);
                  encryptedStrings[1] = StringDecoderEta.decode("", (byte)110, 68);
                  encryptedStrings[2] = StringDecoderB.decode("", (byte)110, 70);
                  encryptedStrings[3] = CipherErrorTextDecoder.decodeString("", (byte)110, 67);
                  break;
               case 2:
                  encryptedStrings[0] = ChatStringDecoder.decode("", (byte)110, 69);
                  break;
               default:
                  break;
               case 4:
                  encryptedStrings[0] = CipherErrorTextDecoder.decodeText("", (byte)110, 65);
            }
         }

      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   // Decrypts the string at the given index once and caches it.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long decryptionKey = key ^ 92L ^ 0X9034c809190f2e2dL;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory secretKeyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.decode("", (byte)9, 69));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(decryptionKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(decryptionKey << i * 8 >>> 56));
         }

         SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
         cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
         byte[] encrypted = Base64.getDecoder().decode(encryptedStrings[index]);
         decryptedStrings[index] = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   public String getLabel() {
      return this.label;
   }

   // Throws any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T) throwable;
   }

   private static String decryptSite0(int index, long key) {
      AddressFilter.CallSiteLinker cached = AddressFilter.CallSiteLinker.cells.get(0);
      if (cached == null) {
         try {
            cached = AddressFilter.CallSiteLinker.keep(0, AddressFilter.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
         } catch (LinkageError error) {
            cached = AddressFilter.CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw AddressFilter.CallSiteLinker.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      AddressFilter.CallSiteLinker cached = AddressFilter.CallSiteLinker.cells.get(1);
      if (cached == null) {
         try {
            cached = AddressFilter.CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(AddressFilter.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cached = AddressFilter.CallSiteLinker.keep(1, null, AddressFilter.CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            cached = AddressFilter.CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)cached.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, types);
   }

   private static MethodType decryptSiteType() {
      Class<?>[] types = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, types);
   }

   private static String decryptSite1(int index, long key) {
      AddressFilter.CallSiteLinker cached = AddressFilter.CallSiteLinker.cells.get(2);
      if (cached == null) {
         try {
            cached = AddressFilter.CallSiteLinker.keep(2, AddressFilter.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
         } catch (LinkageError error) {
            cached = AddressFilter.CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw AddressFilter.CallSiteLinker.pass(thrown);
      }
   }

   private static String decryptSite2(int index, long key) {
      AddressFilter.CallSiteLinker cached = AddressFilter.CallSiteLinker.cells.get(3);
      if (cached == null) {
         try {
            cached = AddressFilter.CallSiteLinker.keep(3, AddressFilter.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
         } catch (LinkageError error) {
            cached = AddressFilter.CallSiteLinker.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw AddressFilter.CallSiteLinker.pass(thrown);
      }
   }

   private static String decryptSite3(int index, long key) {
      AddressFilter.CallSiteLinker cached = AddressFilter.CallSiteLinker.cells.get(4);
      if (cached == null) {
         try {
            cached = AddressFilter.CallSiteLinker.keep(4, AddressFilter.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
         } catch (LinkageError error) {
            cached = AddressFilter.CallSiteLinker.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw AddressFilter.CallSiteLinker.pass(thrown);
      }
   }

   private static final class CallSiteLinker {
      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray<AddressFilter.CallSiteLinker> cells;

      static {
         cells = new AtomicReferenceArray<>(5);
      }

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static AddressFilter.CallSiteLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new AddressFilter.CallSiteLinker(value, error));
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
            Object result = bootstrap.invokeWithArguments(arguments);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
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
            }

            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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

      static RuntimeException pass(Throwable throwable) {
         throw rethrow(throwable);
      }
   }
}
