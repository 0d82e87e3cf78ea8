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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TimingRecorder {

   final TaggedLongPair[] entries;
   final ConnectionSettings options;
   long origin;
   Long startTime;
   int entryCount;

   // Index, key and mask constants for the encrypted message lookups.
   static int initialIndex = Integer.reverse(0);
   static int timingActiveIndex = Integer.reverse(0);
   static long timingActiveKey;
   static int timingIdleIndex;
   static long timingIdleKey;
   static long timingIdleMask;
   static int entryStep;
   static int noEntriesIndex;
   static long noEntriesKey;
   static int firstIndex;
   static int separatorIndex;
   static long separatorKey;
   static long separatorMask;
   static int indexTokenIndex;
   static long indexTokenKey;
   static long indexTokenMask;
   static int labelTokenIndex;
   static long labelTokenKey;
   static long labelTokenMask;
   static int startTokenIndex;
   static long startTokenKey;
   static long startTokenMask;
   static int endTokenIndex;
   static long endTokenKey;
   static int elapsedTokenIndex;
   static long elapsedTokenKey;
   static long elapsedTokenMask;
   static int footerIndex;
   static int allBits;
   static long footerKey;
   static int argCount;
   static int zeroIndex;
   static int decodedCount;
   static int encodedCount;
   static long keySeed;
   static String[] decodedStrings;
   static String[] encodedStrings;

   public TaggedLongPair[] getEntries() {
      return this.entries;
   }

   public TimingRecorder(int size, long origin) {
      this(size, origin, ConnectionSettings.template);
   }

   public void startSegment(String label) {
      this.endSegment(label);
      this.startTime = System.nanoTime();
   }

   public void reset() {
      this.origin = System.nanoTime();
      this.entryCount = initialIndex;
      this.startTime = null;
   }

   public void startTiming() {
      if (this.startTime != null) {
         throw new IllegalArgumentException(timingActiveText(timingActiveIndex, timingActiveKey));
      } else {
         this.startTime = System.nanoTime();
      }
   }

   public void endSegment(String label) {
      if (this.startTime == null) {
         throw new IllegalArgumentException(timingIdleText(timingIdleIndex, timingIdleKey ^ timingIdleMask));
      } else {
         int index = this.entryCount;
         this.entryCount = index + entryStep;
         this.entries[index] = new TaggedLongPair(label, this.startTime, System.nanoTime());
         this.startTime = null;
      }
   }

   @Override
   public String toString() {
      if (this.entries.length == 0) {
         return noEntriesText(noEntriesIndex, noEntriesKey);
      } else {
         StringBuilder builder = new StringBuilder();
         ElapsedTimer timer = ElapsedTimer.of(this.origin);

         for(int index = firstIndex; index < this.entries.length; ++index) {
            TaggedLongPair entry = this.entries[index];
            if (entry == null) {
               break;
            }

            if (builder.length() > 0) {
               builder.append(separatorText(separatorIndex, separatorKey ^ separatorMask));
            }

            builder.append(this.options.host.replace(indexTokenText(indexTokenIndex, indexTokenKey ^ indexTokenMask), Integer.toString(index)).
                    replace(labelTokenText(labelTokenIndex, labelTokenKey ^ labelTokenMask),
                            entry.label).
                    replace(startTokenText(startTokenIndex, startTokenKey ^ startTokenMask),
                            timer.formatUntil(this.options.timeUnit, entry.start, this.options.bandwidth)).
                    replace(endTokenText(endTokenIndex, endTokenKey),
                            timer.formatUntil(this.options.timeUnit, entry.end, this.options.bandwidth)).
                    replace(elapsedTokenText(elapsedTokenIndex, elapsedTokenKey ^ elapsedTokenMask),
                            ElapsedTimer.of(entry.start).formatUntil(this.options.timeUnit, entry.end, this.options.bandwidth)));
         }

         if (this.options.name != null) {
            builder.append(footerText(footerIndex & allBits, footerKey));
            Object[] args = new Object[argCount];
            args[zeroIndex] = timer.formatNow(this.options.timeUnit, this.options.bandwidth);
            builder.append(String.format(this.options.name, args));
         }

         return builder.toString();
      }
   }

   public TimingRecorder(int size) {
      this(size, System.nanoTime());
   }
   static {
      timingActiveKey = Long.reverse(-3730423089935510233L);
      timingIdleIndex = 4194304 >>> 150 | 4194304 << -150;
      timingIdleKey = Long.reverse(-7621533167983618777L);
      timingIdleMask = Long.reverse(6485183463413514240L);
      entryStep = Integer.reverse(Integer.MIN_VALUE);
      noEntriesIndex = Integer.reverse(1073741824);
      noEntriesKey = Long.reverse(-3730423089935510233L);
      firstIndex = 0 >>> 124 | 0 << ~124 + 1;
      separatorIndex = (98304 >>> 15 | 98304 << ~15 + 1) & ~0;
      separatorKey = Long.reverse(-7621533167983618777L);
      separatorMask = Long.reverse(6485183463413514240L);
      indexTokenIndex = Integer.reverse(536870912);
      indexTokenKey = Long.reverse(-7621533167983618777L);
      indexTokenMask = Long.reverse(6485183463413514240L);
      labelTokenIndex = (2560 >>> 137 | 2560 << -137) & ~0;
      labelTokenKey = Long.reverse(-7621533167983618777L);
      labelTokenMask = Long.reverse(6485183463413514240L);
      startTokenIndex = 3145728 >>> 211 | 3145728 << -211;
      startTokenKey = Long.reverse(-7621533167983618777L);
      startTokenMask = Long.reverse(6485183463413514240L);
      endTokenIndex = Integer.reverse(-536870912);
      endTokenKey = Long.reverse(-3730423089935510233L);
      elapsedTokenIndex = Integer.reverse(268435456);
      elapsedTokenKey = Long.reverse(-7621533167983618777L);
      elapsedTokenMask = Long.reverse(6485183463413514240L);
      footerIndex = Integer.reverse(-1879048192);
      allBits = Integer.reverse(-1);
      footerKey = Long.reverse(-3730423089935510233L);
      argCount = Integer.reverse(Integer.MIN_VALUE);
      zeroIndex = Integer.reverse(0);
      decodedCount = Integer.reverse(1342177280);
      encodedCount = 10 >>> 224 | 10 << ~224 + 1;
      decodedStrings = new String[decodedCount];
      encodedStrings = new String[encodedCount];
      initStrings();
   }

   // Decrypts the message at the given index once and caches it.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      key ^= 90L;
      long mask = 0xbb711d03251e2f07L;
      key ^= mask;
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;

         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(ExceptionStrings.decode("", (byte)2, 65));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int byteIndex = 1; byteIndex < 8; ++byteIndex) {
            keyBytes[byteIndex] = (byte)((int)(key << byteIndex * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   static void initStrings() {
      try {
         keySeed = -1969939477745148823L;
         long key = keySeed ^ 0xbb711d03251e2f07L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int byteIndex = 1; byteIndex < 8; ++byteIndex) {
            keyBytes[byteIndex] = (byte)((int)(key << byteIndex * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         int rounds = 1;
         for(int round = 0; round < rounds; ++round) {
            switch(round) {
            case 0:
               encodedStrings[0] = StringDecoderF3.decrypt("", (byte)11, 66);
               encodedStrings[1] = DecoderZeta.unscramble("", (byte)11, 68);
               encodedStrings[2] = StringDecoderDelta.restore("", (byte)11, 70);
               encodedStrings[3] = StringDecoderE.decode("", (byte)11, 65);
               encodedStrings[4] = StringDecoderF2.decrypt("", (byte)11, 66);
               encodedStrings[5] = StringDecoderTwo.decode("", (byte)11, 65);
               encodedStrings[6] = StringDecoderE.restore("", (byte)11, 70);
               encodedStrings[7] = StringDecoderB2.decrypt("", (byte)11, 66);
               encodedStrings[8] = StringDecoderB2.unscramble("", (byte)11, 68);
               encodedStrings[9] = StringDecoderE3.decrypt("", (byte)11, 66);
               break;
            case 1:
               encodedStrings[0] = StringDecoderB3.decrypt("", (byte)11, 66);
               encodedStrings[1] = StringDecoderF2.decode("", (byte)11, 65);
               encodedStrings[2] = StringDecryptor8.decrypt("", (byte)11, 66);
               encodedStrings[3] = StringDecoderB3.decrypt("", (byte)11, 66);
               encodedStrings[4] = DescriptorDecoder.unscramble("", (byte)11, 68);
               encodedStrings[5] = StringDecoder2.unscramble("", (byte)11, 68);
               encodedStrings[6] = StringDecoderE3.unmask("", (byte)11, 67);
               encodedStrings[7] = StringDecoderB3.reveal("", (byte)11, 69);
               encodedStrings[8] = StringDecoderB3.restore("", (byte)11, 70);
               encodedStrings[9] = StringDecoderE3.unmask("", (byte)11, 67);
               break;
            case 2:
               encodedStrings[0] = StringDecoderTwo.decrypt("", (byte)11, 66);
               break;
            case 4:
               encodedStrings[0] = StringDecoderDelta.unmask("", (byte)11, 67);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public TimingRecorder(int size, long origin, ConnectionSettings options) {
      this.origin = origin;
      this.entries = new TaggedLongPair[size];
      this.options = options;
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String timingActiveText(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(0);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(0, CallSiteCache.site(linkerHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(0, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle linkerHandle() {
      CallSiteCache cached = CallSiteCache.cells.get(1);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(TimingRecorder.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException exception) {
            cached = CallSiteCache.keep(1, (Object)null, CallSiteCache.failure(exception));
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)cached.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType siteType() {
      return MethodType.methodType(String.class, new Class<?>[]{Integer.TYPE, Long.TYPE});
   }

   private static String timingIdleText(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(2);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(2, CallSiteCache.site(linkerHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String noEntriesText(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(3);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(3, CallSiteCache.site(linkerHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String separatorText(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(4);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(4, CallSiteCache.site(linkerHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String elapsedTokenText(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(5);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(5, CallSiteCache.site(linkerHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(5, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String endTokenText(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(6);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(6, CallSiteCache.site(linkerHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(6, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String startTokenText(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(7);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(7, CallSiteCache.site(linkerHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(7, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String labelTokenText(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(8);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(8, CallSiteCache.site(linkerHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(8, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String indexTokenText(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(9);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(9, CallSiteCache.site(linkerHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(9, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String footerText(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(10);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(10, CallSiteCache.site(linkerHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(10, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   // Bootstrap that binds the message call sites to the decrypting method.
   static Object linkCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(TimingRecorder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessages.unmask("", (byte)86, 67), TimingRecorder.class.getClassLoader())).asType(type));
      } catch (Exception exception) {
         throw new RuntimeException(StringDecoderB.restore("", (byte)86, 70) + name + StringDecryptor8.unscramble("", (byte)86, 68) + type.toString(), exception);
      }
   }

   private static final class CallSiteCache {

      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(11);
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

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               }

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
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
