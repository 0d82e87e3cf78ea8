package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ReflectiveFileWriter {

   private static int thirdParamIndex;
   private static String[] decoded;
   private static final String SHARED_TEXT;
   private static int secondTargetIndex;
   private static String[] encoded;
   private static long formatKey;
   private static int methodAccessible;
   private static int localTextIndex;
   private static final String LOCAL_TEXT;
   private static long suffixKey;
   private static int publicTextIndexMask;
   private static int sharedTextIndex;
   private static long extensionKey;
   private static int extensionIndexMask;
   private static int decodedCount;
   private static int instanceArgCount;
   private static int methodParamCount;
   private static int inputArgIndex;
   private static int thirdTargetIndex;
   private static int encodedCount;
   private static long publicTextKey;
   private static long methodNameKey;
   private static int suffixIndex;
   private static int formatIndex;
   private static long suffixMask;
   private static int firstParamIndex;
   private static int targetCount;
   private static long classNameMask;
   public static final String PUBLIC_TEXT;
   private static int invokeArgCount;
   private static int nameArgIndex;
   private static long classNameKey;
   private static int publicTextIndexBits;
   private static long keySeed;
   private static int outputArgIndex;
   private final Method executeMethod;
   private static int prefixArgIndex;
   private static int firstTargetIndex;
   private static int constructorParamCount;
   private static long sharedTextMask;
   private static int classNameIndex = Integer.reverse(0);
   public static final StorageTarget[] REQUIRED_TARGETS;
   private static int secondParamIndex;
   private static int constructorAccessible;
   private static int extensionIndexBits;
   private static int mapArgIndex;
   private static long methodNameMask;
   private static int formatArgCount;
   private static int methodNameIndex;
   private static long sharedTextKey;
   private final Constructor<?> constructor;
   private final ClassLoaderHost host;
   private static long localTextKey;

   static {
      classNameKey = Long.reverse(-262372154566338481L);
      classNameMask = Long.reverse(-6485183463413514240L);
      constructorParamCount = 12582912 >>> 86 | 12582912 << ~86 + 1;
      firstParamIndex = Integer.reverse(0);
      secondParamIndex = Integer.reverse(Integer.MIN_VALUE);
      thirdParamIndex = Integer.reverse(1073741824);
      constructorAccessible = 2048 >>> 11 | 2048 << ~11 + 1;
      methodNameIndex = Integer.reverse(Integer.MIN_VALUE);
      methodNameKey = Long.reverse(-262372154566338481L);
      methodNameMask = Long.reverse(-6485183463413514240L);
      methodParamCount = Integer.reverse(0);
      methodAccessible = 16777216 >>> 152 | 16777216 << -152;
      suffixIndex = Integer.reverse(1073741824);
      suffixKey = Long.reverse(-262372154566338481L);
      suffixMask = Long.reverse(-6485183463413514240L);
      formatIndex = 50331648 >>> 56 | 50331648 << ~56 + 1;
      formatKey = Long.reverse(6511041684998887503L);
      formatArgCount = 32 >>> 228 | 32 << ~228 + 1;
      prefixArgIndex = 0 >>> 93 | 0 << -93;
      nameArgIndex = (268435456 >>> 60 | 268435456 << -60) & ~0;
      extensionIndexBits = Integer.reverse(536870912);
      extensionIndexMask = (-1 >>> 9 | -1 << ~9 + 1) & ~0;
      extensionKey = Long.reverse(6511041684998887503L);
      instanceArgCount = Integer.reverse(-1073741824);
      inputArgIndex = 0 >>> 212 | 0 << ~212 + 1;
      outputArgIndex = 8388608 >>> 215 | 8388608 << ~215 + 1;
      mapArgIndex = 134217728 >>> 26 | 134217728 << -26;
      invokeArgCount = Integer.reverse(0);
      decodedCount = (2048 >>> 232 | 2048 << ~232 + 1) & ~0;
      encodedCount = (33554432 >>> 182 | 33554432 << -182) & ~0;
      localTextIndex = Integer.reverse(-1610612736);
      localTextKey = Long.reverse(6511041684998887503L);
      sharedTextIndex = (12582912 >>> 117 | 12582912 << ~117 + 1) & ~0;
      sharedTextKey = Long.reverse(-262372154566338481L);
      sharedTextMask = Long.reverse(-6485183463413514240L);
      publicTextIndexBits = Integer.reverse(-536870912);
      publicTextIndexMask = (-1 >>> 42 | -1 << -42) & ~0;
      publicTextKey = Long.reverse(6511041684998887503L);
      targetCount = (384 >>> 7 | 384 << ~7 + 1) & ~0;
      firstTargetIndex = 0 >>> 207 | 0 << ~207 + 1;
      secondTargetIndex = 268435456 >>> 252 | 268435456 << ~252 + 1;
      thirdTargetIndex = Integer.reverse(1073741824);
      decoded = new String[decodedCount];
      encoded = new String[encodedCount];
      initEncodedStrings();
      LOCAL_TEXT = resolveLocalText(localTextIndex, localTextKey);
      SHARED_TEXT = resolveSharedText(sharedTextIndex, sharedTextKey ^ sharedTextMask);
      PUBLIC_TEXT = resolvePublicText(publicTextIndexBits & publicTextIndexMask, publicTextKey);
      StorageTarget[] targets = new StorageTarget[targetCount];
      targets[firstTargetIndex] = StorageTargets.primary;
      targets[secondTargetIndex] = StorageTargets.secondary;
      targets[thirdTargetIndex] = StorageTargets.tertiary;
      REQUIRED_TARGETS = targets;
   }

   public ReflectiveFileWriter(ClassLoaderHost host) {
      try {
         this.host = host;
         host.load(REQUIRED_TARGETS);
         Class loadedClass = host.getClassLoader(REQUIRED_TARGETS).loadClass(resolveClassName(classNameIndex, classNameKey ^ classNameMask));
         Class[] parameterTypes = new Class[constructorParamCount];
         parameterTypes[firstParamIndex] = File.class;
         parameterTypes[secondParamIndex] = File.class;
         parameterTypes[thirdParamIndex] = Map.class;
         this.constructor = loadedClass.getDeclaredConstructor(parameterTypes);
         this.constructor.setAccessible(constructorAccessible != 0);
         this.executeMethod = loadedClass.getDeclaredMethod(resolveMethodName(methodNameIndex, methodNameKey ^ methodNameMask), new Class[methodParamCount]);
         this.executeMethod.setAccessible(methodAccessible != 0);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   // Bootstrap that links each call site to the string decoder a(int, long).
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(ReflectiveFileWriter.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringDecoderF4.decipher("", (byte)10, 67), ReflectiveFileWriter.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         throw new RuntimeException(MessageDecoder.unscramble("", (byte)10, 66) + name + SuffixDecoder.unmask("", (byte)10, 65) + type.toString(), e);
      }
   }

   public void transform(File input, File output, StorageTarget target) throws IllegalAccessException, InstantiationException, InvocationTargetException {
      Map<String, String> entries = new HashMap<>();
      for (StringPair2 pair : target.getSessions()) {
         String second = pair.getSecond();
         String key = pair.getFirst() + resolveSuffix(suffixIndex, suffixKey ^ suffixMask);
         String format = resolveFormat(formatIndex, formatKey);
         Object[] formatArgs = new Object[formatArgCount];
         formatArgs[prefixArgIndex] = this.host.getPrefix();
         formatArgs[nameArgIndex] = second;
         String value = String.format(format, formatArgs);
         if(!second.isEmpty()) {
            value = value + resolveExtension(extensionIndexBits & extensionIndexMask, extensionKey);
         }

         entries.put(key, value);
      }

      Constructor constructor = this.constructor;
      Object[] constructorArgs = new Object[instanceArgCount];
      constructorArgs[inputArgIndex] = input;
      constructorArgs[outputArgIndex] = output;
      constructorArgs[mapArgIndex] = entries;
      Object instance = constructor.newInstance(constructorArgs);
      this.executeMethod.invoke(instance, new Object[invokeArgCount]);
   }

   // Decrypts the string at the given index once and caches it.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long mixedKey = key ^ 0x65L ^ 0x61a2ffe4c0164e3aL;
      if(decoded[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderJ.unpack("", (byte)17, 69));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(mixedKey >>> 56));

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(mixedKey << position * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
      }

      return decoded[index];
   }

   private static void initEncodedStrings() {
      try {
         keySeed = -1001637473476158913L;
         long key = keySeed ^ 0x61a2ffe4c0164e3aL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;

         for(int round = 0; round < rounds; ++round) {
            switch (round) {
               case 0:
                  encoded[0] = PackedStrings.reveal("", (byte)78, 70);
                  encoded[1] = MessageDecoder.decode("", (byte)78, 68);
                  encoded[2] = SealedStrings.reveal("", (byte)78, 70);
                  encoded[3] = MaskedStrings.reveal("", (byte)78, 70);
                  encoded[4] = StringDecoderF4.decode("", (byte)78, 68);
                  encoded[5] = ScrambledStrings.unscramble("", (byte)78, 66);
                  encoded[6] = GuardedStrings.decode("", (byte)78, 68);
                  encoded[7] = ScrambledStrings.unpack("", (byte)78, 69);
                  break;
               case 1:
                  encoded[0] = WrappedStrings.unpack("", (byte)78, 69);
                  encoded[1] = VeiledStrings.reveal("", (byte)78, 70);
                  encoded[2] = HiddenStrings.decode("", (byte)78, 68);
                  encoded[3] = StringDecoderF4.decipher("", (byte)78, 67);
                  encoded[4] = ObscuredStrings.unpack("", (byte)78, 69);
                  encoded[5] = EncodedStrings.unmask("", (byte)78, 65);
                  encoded[6] = CipheredStrings.decode("", (byte)78, 68);
                  encoded[7] = GuardedStrings.unpack("", (byte)78, 69);
                  break;
               case 2:
                  encoded[0] = ShroudedStrings.reveal("", (byte)78, 70);
                  break;
               case 4:
                  encoded[0] = ShroudedStrings.unpack("", (byte)78, 69);
                  break;
               default:
                  break;
            }
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String resolveLocalText(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if(linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveFileWriter.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decoderType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String resolveSharedText(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String resolvePublicText(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if(linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String resolveClassName(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if(linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String resolveMethodName(int index, long key) {
      Linkage linked = Linkage.cells.get(5);
      if(linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String resolveSuffix(int index, long key) {
      Linkage linked = Linkage.cells.get(6);
      if(linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String resolveFormat(int index, long key) {
      Linkage linked = Linkage.cells.get(7);
      if(linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String resolveExtension(int index, long key) {
      Linkage linked = Linkage.cells.get(8);
      if(linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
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
         if(error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
            if(bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }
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
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
