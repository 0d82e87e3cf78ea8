package com.prisarel.antibot;

import com.prisarel.antibot.loader.MemClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CryptoUtils {

   private static int zero = Integer.reverse(0);
   private static int zeroAlt = (0 >>> 22 | 0 << -22) & ~0;
   private static int bufferSize = 2097152 >>> 73 | 2097152 << ~73 + 1;
   private static int bufferOffset = 0 >>> 174 | 0 << ~174 + 1;
   private static int eofMarker = Integer.reverse(-1);
   private static int writeOffset = Integer.reverse(0);
   private static int chunkSize = Integer.reverse(524288);
   private static int digestBufferSize = Integer.reverse(262144);
   private static int digestOffset = Integer.reverse(0);
   private static int startIndex = 0 >>> 243 | 0 << -243;
   private static int byteMask = 33423360 >>> 81 | 33423360 << ~81 + 1;
   private static int digitBias = (1048576 >>> 140 | 1048576 << ~140 + 1) & ~0;
   private static int radix = (128 >>> 35 | 128 << -35) & ~0;
   private static int substringStart = Integer.reverse(Integer.MIN_VALUE);
   private static int siteIndex = 0 >>> 226 | 0 << -226;
   private static long siteKeyA = Long.reverse(-1306276731116114732L);
   private static long siteKeyB = Long.reverse(3891110078048108544L);
   private static int resourceSeparator = 48128 >>> 106 | 48128 << ~106 + 1;
   private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);
   private static String[] cachedStrings = new String[cacheSize];
   private static int decodedSize = Integer.reverse(Integer.MIN_VALUE);
   private static String[] decodedStrings = new String[decodedSize];
   private static long seed;
   private static int emptySize = Integer.reverse(524288);

   static {
      initDecodedStrings();
   }

   private static final int emptyMarker = emptySize;

   @CheckReturnValue
   public static ByteArrayInputStream encodedStream(String data, Charset charset) {
      return base64Stream(data.getBytes(charset));
   }

   private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(CryptoUtils.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC2.decode("", (byte)57, 68), CryptoUtils.class.getClassLoader())).asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(ErrorMessages2.decrypt("", (byte)57, 70) + name + StringCipherM.decode("", (byte)57, 66) + type.toString(), e);
      }
   }

   // Looked up by name from createCallSite; decrypts and caches the string at the given index.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long keyBits = key ^ 0x6cL ^ 0x8222a12a85c04b5fL;
      if (cachedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ErrorMessages2.decode("", (byte)122, 67));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyBits >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(keyBits << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         cachedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedStrings[index])), StandardCharsets.UTF_8);
      }

      return cachedStrings[index];
   }

   @CheckReturnValue
   public static ByteArrayInputStream base64Stream(byte[] data) {
      return new ByteArrayInputStream(Base64.getDecoder().decode(data));
   }

   public static String digestStream(InputStream data, MessageDigest digest) throws IOException {
      byte[] buffer = new byte[digestBufferSize];

      int read;
      while ((read = data.read(buffer)) > 0) {
         digest.update(buffer, digestOffset, read);
      }

      byte[] hash = digest.digest();
      StringBuilder builder = new StringBuilder();
      int length = hash.length;

      for (int index = startIndex; index < length; index++) {
         builder.append(Integer.toString((hash[index] & byteMask) + digitBias, radix).substring(substringStart));
      }

      return builder.toString();
   }

   @CheckReturnValue
   @Nullable
   public static InputStream getResourceStream(String path) {
      ClassLoader loader = CryptoUtils.class.getClassLoader();
      if (!(loader instanceof MemClassLoader)) {
         throw new IllegalArgumentException(invokeSite(siteIndex, siteKeyA ^ siteKeyB) + loader.getClass().getCanonicalName());
      }

      MemClassLoader memLoader = (MemClassLoader)loader;
      InputStream inputStream = memLoader.getInJarResourceAsStream(path);
      if (inputStream == null) {
         inputStream = memLoader.getInJarResourceAsStream((char) resourceSeparator + path);
      }

      return inputStream;
   }

   @CheckReturnValue
   public static ByteArrayInputStream utf8Stream(String data) {
      return encodedStream(data, StandardCharsets.UTF_8);
   }

   @CheckReturnValue
   public static byte[] readAllBytes(InputStream inputStream) throws IOException {
      return readAllBytes(inputStream, chunkSize);
   }

   @CheckReturnValue
   public static byte[] readAllBytes(InputStream inputStream, int bufferSize) throws IOException {
      ByteArrayOutputStream output = new ByteArrayOutputStream();

      byte[] result;
      try {
         copyStream(inputStream, output, bufferSize);
         result = output.toByteArray();
      } catch (Throwable closeable) {
         if (Collections.singletonList(output).get(zeroAlt) != null) {
            output.close();
         }

         throw closeable;
      }

      if (Collections.singletonList(output).get(zero) != null) {
         output.close();
      }

      return result;
   }

   public static void copyStream(InputStream source, OutputStream target) throws IOException {
      copyStream(source, target, bufferSize);
   }

   public static void copyStream(InputStream source, OutputStream target, int bufferSize) throws IOException {
      byte[] buffer = new byte[bufferSize];

      int read;
      while ((read = source.read(buffer, bufferOffset, bufferSize)) != eofMarker) {
         target.write(buffer, writeOffset, read);
      }

      target.flush();
   }

   public static byte[] buildBytes(Consumer<PacketWriter> writerConsumer) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      PacketWriter writer = new PacketWriter(out);
      writerConsumer.accept(writer);
      return bytes.toByteArray();
   }

   private static void initDecodedStrings() {
      try {
         seed = 3113375922019171255L;
         long key = seed ^ 0x8222a12a85c04b5fL;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         int count = 1;
         for (int i = 0; i < count; i++) {
            switch (i) {
               case 0:
                  decodedStrings[0] = StringDecoderD.decrypt("", (byte)3, 70);
                  break;
               case 1:
                  decodedStrings[0] = ErrorMessages.decode("", (byte)3, 67);
                  break;
               case 2:
                  decodedStrings[0] = StringDecoder2.decode("", (byte)3, 67);
                  break;
               case 4:
                  decodedStrings[0] = StringDecoder27.decode("", (byte)3, 67);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String invokeSite(int index, long key) {
      CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
      if (cell == null) {
         try {
            CallSite site = (CallSite)CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
            cell = CallSiteLinkage.keep(0, site, null);
         } catch (LinkageError error) {
            cell = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
      if (cell == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(CryptoUtils.class, "", bootstrapType());
            cell = CallSiteLinkage.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            cell = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, params);
   }

   private static MethodType siteType() {
      Class<?>[] params = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, params);
   }

   private static final class CallSiteLinkage {

      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
         cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
         return cells.get(slot);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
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

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               converted = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               converted = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               converted = new NoSuchFieldError(error.getMessage());
            }

            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T)error;
      }
   }
}
