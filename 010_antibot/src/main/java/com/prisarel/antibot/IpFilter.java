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
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class IpFilter {

   private final List<IpSubnetMatcher> ranges = new CopyOnWriteArrayList<>();
   private final String host;
   private final Set<String> seenAddresses = new HashSet<>();
   private static long keyB;
   private static long desKey;
   private static long keyD;
   private static long keyF;
   private static long keyG;
   private static int zeroA;
   private static int blockedFlag;
   private static int zeroH;
   private static int startIndex;
   private static int prefixIndex;
   private static long prefixKey;
   private static long prefixMask;
   private static int suffixIndex;
   private static long suffixKey;
   private static long suffixMask;
   private static int zeroI;
   private static int blockedResult;
   private static int allowedResult;
   private static int acceptResult;
   private static int matchResult;
   private static int noMatchResult;
   private static int cacheSize;
   private static int encodedSize;
   private static String[] decodedStrings;
   private static String[] encodedStrings;


   static {
      zeroA = Integer.reverse(0);
      keyB = Long.reverse(-4275391708386821942L);
      keyD = Long.reverse(-2449958197289549824L);
      blockedFlag = Integer.reverse(-2147483648);
      keyF = Long.reverse(-4275391708386821942L);
      keyG = Long.reverse(-2449958197289549824L);
      zeroH = Integer.reverse(0);
      startIndex = (0 >>> 175 | 0 << -175) & ~0;
      prefixIndex = Integer.reverse(1073741824);
      prefixKey = Long.reverse(-4275391708386821942L);
      prefixMask = Long.reverse(-2449958197289549824L);
      suffixIndex = Integer.reverse(-1073741824);
      suffixKey = Long.reverse(-4275391708386821942L);
      suffixMask = Long.reverse(-2449958197289549824L);
      zeroI = (0 >>> 175 | 0 << -175) & ~0;
      blockedResult = Integer.reverse(-2147483648);
      allowedResult = Integer.reverse(0);
      acceptResult = Integer.reverse(-2147483648);
      matchResult = 1024 >>> 138 | 1024 << -138;
      noMatchResult = 0 >>> 222 | 0 << -222;
      cacheSize = 8388608 >>> 21 | 8388608 << -21;
      encodedSize = Integer.reverse(536870912);
      decodedStrings = new String[cacheSize];
      encodedStrings = new String[encodedSize];
      initEncodedStrings();
   }

   // Bootstrap for the string call sites; links them to the static method "a".
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(IpFilter.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringVault.deobfuscate("\u052e\u0550\u0552\u0532\u0556\u0575\u056d\u0583\u056f\u053e\u057c\u0572\u0580\u057a\u0543\u0568\u058a\u0589\u0581\u0587\u0581\u0556",
               (byte) 74, 69), IpFilter.class.getClassLoader())).asType(type));
      } catch (Exception exception) {
         throw new RuntimeException(TextCipher.unscramble("\u0569\u0576\u0575\u0538\u0578\u0574\u056f\u0578\u0583\u0572\u053f\u0572\u0580\u0587\u057d\u0577\u0585\u058b\u0547\u08ca\u08d8\u08d1\u08af\u08ce\u08e0\u08db\u08c3\u08de\u08df\u08df\u055e",
               (byte) 74, 70) + name + TextCipher.decode("\u014d", (byte) 74, 66)
               + type.toString(), exception);
      }
   }

   private static void initEncodedStrings() {
      try {
         desKey = 5989734268946044195L;
         long key = desKey ^ 0x3489ae2186f7a51aL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (8 + 61), (byte) (75 + 8),
               (byte) (2 + 45), (byte) (57 + 10), (byte) (31 + 35), 67, (byte) (38 + 9), (byte) (44 + 36),
               (byte) (50 + 25), (byte) (30 + 37), (byte) (21 + 62), (byte) (6 + 47), (byte) (22 + 58),
               (byte) (45 + 52), (byte) (85 + 15), (byte) (14 + 86), (byte) (89 + 16), (byte) (63 + 47),
               (byte) (29 + 74)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (23 + 46), 83},
               StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (key << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int passes = 1;
         for (int pass = 0; pass < passes; pass++) {
            switch (pass) {
               case 0:
                  encodedStrings[0] = LiteralDecoder.deobfuscate("\u0527\u0529\u0513\u053e\u051f\u054d\u0531\u0510\u0522\u0556\u054e\u0521",
                        (byte) 29, 69);
                  encodedStrings[1] = ConstantDecoder.deobfuscate("\u052b\u0522\u0554\u0534\u050f\u0542\u0532\u0555\u0543\u0552\u0555\u0513\u053e\u0540\u055b\u0555\u0521\u0543\u0557\u055a\u0525\u055b\u0556\u054a\u0523\u051d\u0547\u054b\u0528\u0558\u0539\u0561",
                        (byte) 29, 69);
                  encodedStrings[2] = SymbolDecoder.deobfuscate("\u0527\u0529\u0513\u053e\u051f\u054d\u0531\u0510\u0522\u0556\u054e\u0521",
                        (byte) 29, 69);
                  encodedStrings[3] = MessageDecoder.deobfuscate("\u052b\u0522\u0554\u0534\u050f\u0542\u0532\u0555\u0543\u0552\u0555\u0513\u053e\u0540\u055b\u0555\u0521\u0543\u0557\u055a\u0525\u055b\u0556\u054a\u0523\u051d\u0547\u054b\u0528\u0558\u0539\u0561",
                        (byte) 29, 69);
                  break;
               case 1:
                  encodedStrings[0] = TokenDecoder.decrypt("\u0471\u0441\u047f\u0485\u0461\u0440\u045b\u044c\u0469\u0483\u0479\u0454",
                        (byte) 29, 68);
                  encodedStrings[1] = ConstantDecoder.decode("\u010b\u0102\u0134\u0114\u00ef\u0122\u0112\u0135\u0123\u0132\u0135\u00f3\u011e\u0120\u013b\u0135\u0101\u0123\u0137\u013a\u0105\u0141\u0144\u0118\u0135\u011c\u0102\u0123\u0126\u0107\u0148\u011d",
                        (byte) 29, 66);
                  encodedStrings[2] = ResourceDecoder.unscramble("\u0524\u054b\u050c\u0529\u0530\u0527\u0551\u052b\u055b\u0524\u0513\u0521",
                        (byte) 29, 70);
                  encodedStrings[3] = PayloadDecoder.unscramble("\u052b\u0522\u0554\u0534\u050f\u0542\u0532\u0555\u0543\u0552\u0555\u0513\u053e\u0540\u055b\u0555\u0521\u0543\u0557\u055a\u0525\u0557\u0543\u053a\u0527\u0556\u053e\u055e\u053f\u0557\u0558\u0530",
                        (byte) 29, 70);
                  break;
               case 2:
                  encodedStrings[0] = StringVault.decrypt("\u044d\u0455\u0451\u0489\u045a\u0487\u0458\u0442\u0479\u047d\u046b\u0478\u0479\u0491\u0460\u044c\u048f\u048f\u0455\u0452\u0483\u0488\u045f\u0460",
                        (byte) 29, 68);
                  break;
               case 4:
                  encodedStrings[0] = StringVault.unscramble("\u0548\u050f\u0530\u052b\u0521\u0523\u0543\u0533\u0522\u0527\u0537\u053c\u0527\u051c\u0553\u0560\u052a\u0531\u055d\u0566\u055c\u0555\u052c\u052d",
                        (byte) 29, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public void loadHosts(String[] hosts) {
      this.ranges.clear();
      String[] hostArray = hosts;
      int count = hostArray.length;

      for(int index = startIndex; index < count; ++index) {
         String address = hostArray[index];

         try {
            IpSubnetMatcher matcher = new IpSubnetMatcher(address);
            this.ranges.add(matcher);
         } catch (UnknownHostException exception) {
            ConsoleLogger.warn(
               linkPrefix(prefixIndex, prefixKey ^ prefixMask)
                  + this.host
                  + linkSuffix(suffixIndex, suffixKey ^ suffixMask)
                  + address,
               exception,
               new Object[zeroI]
            );
         }
      }
   }

   public boolean isBlocked(InetAddress address) {
      String hostAddress = Base64Encoder.encode(address);
      if (this.seenAddresses.contains(hostAddress)) {
         return blockedResult != 0;
      } else if (!this.matchesRange(address)) {
         return allowedResult != 0;
      } else {
         this.seenAddresses.add(hostAddress);
         return acceptResult != 0;
      }
   }

   public void loadHostSet(Set<String> hosts) {
      this.ranges.clear();
      Iterator<String> iterator = hosts.iterator();

      while(iterator.hasNext()) {
         String address = iterator.next();

         try {
            IpSubnetMatcher matcher = new IpSubnetMatcher(address);
            this.ranges.add(matcher);
         } catch (UnknownHostException exception) {
            ConsoleLogger.warn(
               linkSetPrefix(zeroA, keyB ^ keyD)
                  + this.host
                  + linkSetSuffix(blockedFlag, keyF ^ keyG)
                  + address,
               exception,
               new Object[zeroH]
            );
         }
      }
   }

   private boolean matchesRange(InetAddress address) {
      Iterator<IpSubnetMatcher> iterator = this.ranges.iterator();

      IpSubnetMatcher range;
      do {
         if (!iterator.hasNext()) {
            return noMatchResult != 0;
         }

         range = iterator.next();
      } while(!range.matches(address));

      return matchResult != 0;
   }

   // Decrypts an encoded string on first use and caches the result.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long derivedKey = key ^ 0x7bL ^ 0x3489ae2186f7a51aL;
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (65 + 3), (byte) (64 + 5), 83,
                  (byte) (32 + 15), (byte) (34 + 33), (byte) (4 + 62), (byte) (61 + 6), (byte) (26 + 21),
                  (byte) (15 + 65), (byte) (34 + 41), (byte) (39 + 28), (byte) (68 + 15), (byte) (33 + 20),
                  (byte) (20 + 60), (byte) (39 + 58), (byte) (59 + 41), 100, (byte) (46 + 59), (byte) (65 + 45),
                  (byte) (9 + 94)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (37 + 32), 83},
                  StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(LabelDecoder.decode("\u019e\u01ab\u01aa\u016d\u01ad\u01a9\u01a4\u01ad\u01b8\u01a7\u0174\u01a7\u01b5\u01bc\u01b2\u01ac\u01ba\u01c0\u017c\u04ff\u050d\u0506\u04e4\u0503\u0515\u0510\u04f8\u0513\u0514\u0514",
                  (byte) 94, 66));
         }
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (derivedKey >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }
      return decodedStrings[index];
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String linkPrefix(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1,
                  MethodHandles.lookup()
                  .findStatic(IpFilter.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decoderType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String linkSuffix(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkSetPrefix(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkSetSuffix(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   @Generated
   public IpFilter(String host) {
      this.host = host;
   }

   @Generated
   public String getHost() {
      return this.host;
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
}
