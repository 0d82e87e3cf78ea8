package com.prisarel.antibot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringCipher {
   private static long fileKey;
   private static long streamKey;
   private static long fileKeyMask;
   private static long seed;
   private static int streamIndex;
   private static String[] decrypted;
   private static int decryptedCount;
   private static String[] encrypted;
   private static int encryptedCount;
   private static long streamKeyMask;
   private static int fileIndex = (0 >>> 115 | 0 << ~115 + 1) & ~0;

   public static @CheckReturnValue LineReader openReader(InputStream stream) {
      return openReader(stream, StandardCharsets.UTF_8);
   }

   public static @CheckReturnValue LineReader openReader(File file) {
      return openReader(file, StandardCharsets.UTF_8);
   }

   public static @CheckReturnValue LineReader openReader(File file, Charset charset) {
      try {
         return openReader(new FileInputStream(file), charset);
      } catch (FileNotFoundException e) {
         throw new RuntimeException(e);
      }
   }

   public static @CheckReturnValue LineReader openReader(InputStream stream, Charset charset) {
      return new LineReader(stream, charset);
   }

   public static List<String> readLines(InputStream stream) throws IOException {
      return readLines(stream, StandardCharsets.UTF_8);
   }

   public static List<String> readLines(File file) throws IOException {
      return readLines(file, StandardCharsets.UTF_8);
   }

   public static String readText(InputStream stream) throws IOException {
      return readText(stream, StandardCharsets.UTF_8);
   }

   public static String readText(File file) throws IOException {
      return readText(file, StandardCharsets.UTF_8);
   }

   public static List<String> readLines(InputStream stream, Charset charset) throws IOException {
      List<String> lines = new ArrayList<>();
      try (LineReader reader = openReader(stream, charset)) {
         String line;
         while((line = reader.readLine()) != null) {
            lines.add(line);
         }
      }

      return lines;
   }

   public static List<String> readLines(File file, Charset charset) throws IOException {
      List<String> lines = new ArrayList<>();
      if (file.exists()) {
         try (LineReader reader = openReader(file, charset)) {
            String line;
            while((line = reader.readLine()) != null) {
               lines.add(line);
            }
         }
      }

      return lines;
   }

   public static String readText(InputStream stream, Charset charset) throws IOException {
      List<String> lines = readLines(stream, charset);
      return String.join(streamSeparator(streamIndex, streamKey ^ streamKeyMask), lines);
   }

   public static String readText(File file, Charset charset) throws IOException {
      List<String> lines = readLines(file, charset);
      return String.join(fileSeparator(fileIndex, fileKey ^ fileKeyMask), lines);
   }

   // Loads the encrypted entries; the loop only runs its first pass.
   private static void initialize() {
      try {
         seed = 234196889217696623L;
         long key = seed ^ 0x8bca8dc5a48662dL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         int steps = 1;
         for(int step = 0; step < steps; ++step) {
            switch(step) {
            case 0:
               encrypted[0] = FileSeparatorText.decode("", (byte)84, 66);
               encrypted[1] = StreamSeparatorText.decode("", (byte)84, 67);
               break;
            case 1:
               encrypted[0] = SpareFileSeparatorText.decode("", (byte)84, 67);
               encrypted[1] = SpareStreamSeparatorText.decode("", (byte)84, 69);
               break;
            case 2:
               encrypted[0] = ReserveSeparatorText.decode("", (byte)84, 67);
               break;
            case 4:
               encrypted[0] = FallbackSeparatorText.decode("", (byte)84, 70);
               break;
            default:
               break;
            }
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Decrypts the entry at the given index once and caches it; the bootstrap method finds it by this name.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long derived = key ^ 0x46L ^ 0x8bca8dc5a48662dL;
      if (decrypted[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherErrorText.decode("", (byte)27, 70));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(derived >>> 56);

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)(derived << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
      }

      return decrypted[index];
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringCipher.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType siteType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String fileSeparator(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

   private static String streamSeparator(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(StringCipher.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecryptDescriptorText.decode("", (byte)8, 65), StringCipher.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(BootstrapErrorText.decode("", (byte)8, 69) + name + BootstrapErrorMiddleText.decode("", (byte)8, 65) + type.toString(), e);
      }
   }

   static {
      fileKey = Long.reverse(-666169157966888256L);
      fileKeyMask = Long.reverse(7061644215716937728L);
      streamIndex = (134217728 >>> 155 | 134217728 << -155) & ~0;
      streamKey = Long.reverse(-666169157966888256L);
      streamKeyMask = Long.reverse(7061644215716937728L);
      decryptedCount = (262144 >>> 49 | 262144 << -49) & ~0;
      encryptedCount = Integer.reverse(1073741824);
      decrypted = new String[decryptedCount];
      encrypted = new String[encryptedCount];
      initialize();
   }

   // Keeps each linked call site, or the error that linking it raised, in its own slot.
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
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
         throw (T) thrown;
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
   }
}
