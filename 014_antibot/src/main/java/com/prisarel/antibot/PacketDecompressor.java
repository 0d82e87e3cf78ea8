/*
 * Netty inbound decoder for frames that start with a varint uncompressed size. Size 0 passes the
 * rest of the frame on unchanged; a positive size is inflated by the handler's CompressionCodec.
 * That codec is set up in handlerAdded from static settings and released in handlerRemoved, so
 * decode relies on running between the two. A bad size, an inflate error or a length mismatch
 * closes the channel rather than raising. Log text comes from an encrypted string table filled in
 * the static initialiser and read through decryptCall's lazily linked call site, which is cached
 * in Linkage.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.io.IOException;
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketDecompressor extends MessageToMessageDecoder<ByteBuf> {
   /**
    * Each handler instance has its own codec, whose life runs from handlerAdded to handlerRemoved.
    */
   private final CompressionCodec core = new CompressionCodec();
   private static int maxVarIntBytes;
   private static String[] encryptedStrings;
   private static int enabled;
   private static long encryptionKey;
   private static int mode;
   private static long keyMask;
   private static int keyOffset;
   private static int stringCacheSize;
   private static int encryptedStringCount;
   private static String[] decryptedStrings;
   private static int emptyArgCount;
   private static long keySalt;

   // Looked up by the name "a" from the bootstrap method below.
   private static String a(int index, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The seed is mixed with two constants to form the 64-bit key, and each index's plain text
      // is cached after the first decryption.
      long key = keySeed ^ 0x2BL ^ 0xc51792f07005036dL;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(StringDecoderC3.decode("", (byte)64, 70));
         }

         // Splits the key into eight bytes, most significant first: byte i is the key shifted left
         // 8*i bits, then right 56. For example, 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the table entry is Base64-decoded before it is
         // decrypted.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
      // IOExceptions are not logged, but the channel is closed for every cause.
      if (!(cause instanceof IOException)) {
         // keyOffset is 0 after static init, so this reads slot 0 of the one-slot table, with an
         // empty argument array.
         Logger2.error(decryptCall(keyOffset, keyMask ^ keySalt), cause, new Object[emptyArgCount]);
      }

      ctx.close();
   }

   public void handlerRemoved(ChannelHandlerContext ctx) {
      this.core.release();
   }

   /**
    * Bootstrap method that binds the static method a, using a descriptor from StringDecoderD. It
    * adapts that method to the requested type so the MutableCallSite's target matches the call's
    * exact shape.
    */
   private static Object management(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MutableCallSite callSite = new MutableCallSite(
            lookup.findStatic(
                  PacketDecompressor.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD.decode("", (byte)123, 67), PacketDecompressor.class.getClassLoader())
               )
               .asType(type)
         );
         return callSite;
      } catch (Exception exception) {
         // The error message carries the requested name and type, and the original exception is
         // kept as the cause.
         throw new RuntimeException(StringDecoderH.decode("", (byte)123, 65) + name + StringDecoderE.decode("", (byte)123, 70) + type.toString(), exception);
      }
   }

   public void handlerAdded(ChannelHandlerContext ctx) {
      // Both static fields are 0 after static init, so this calls init(false, 0).
      this.core.init(enabled != 0, mode);
   }

   @Override
   protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
      // maxVarIntBytes works out to 5 and is the limit passed to the varint reader.
      int uncompressedSize = PacketWriter.readVarIntLimited(in, maxVarIntBytes);
      // MessageToMessageDecoder releases the input after decode returns, so the retain keeps the
      // frame alive for the handler that receives it downstream.
      if (uncompressedSize == 0) {
         out.add(in.retain());
      } else if (uncompressedSize < 0) {
         // A negative result from the varint reader drops the connection.
         ctx.close();
      } else {
         // The buffer starts at min(readable, size) and may grow only up to size. For example,
         // size 1000 with 300 readable bytes starts at 300 and is capped at 1000, so output longer
         // than declared raises IndexOutOfBoundsException.
         ByteBuf dst = ctx.alloc().directBuffer(Math.min(in.readableBytes(), uncompressedSize), uncompressedSize);

         try {
            this.core.inflate(in, dst);
            // Output shorter than declared is rejected as well, so only an exact match reaches
            // out.
            if (dst.readableBytes() != uncompressedSize) {
               ctx.close();
            } else {
               out.add(dst);
               // Ownership passes to the pipeline, so it must not be released here.
               dst = null;
            }
         } catch (DataFormatException | IndexOutOfBoundsException e) {
            // Corrupt compressed data, or an overflow of the capped buffer, closes the connection
            // instead of propagating.
            ctx.close();
         } finally {
            // Releases dst on every path where it was not handed to out.
            if (dst != null) {
               dst.release();
            }
         }
      }
   }

   private static void initStrings() {
      try {
         // The key is derived as in a, but without mixing in a seed.
         encryptionKey = -7320948567344754811L;
         long key = encryptionKey ^ 0xc51792f07005036dL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         // With a bound of 1, only index 0 runs, so case 0 alone fills the single slot.
         for (int index = 0; index < 1; index++) {
            switch (index) {
               case 0:
                  encryptedStrings[0] = StringDecoderK.decode("", (byte)106, 66);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderC3.decodeData("", (byte)106, 68);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecryptorF.decode("", (byte)106, 70);
                  break;
               case 3:
               case 5:
               case 6:
               case 7:
               default:
                  break;
               case 4:
                  encryptedStrings[0] = ByteStringDecoder.decode("", (byte)106, 66);
                  break;
            }
         }
      } catch (Throwable t) {
         // Rethrows the original throwable, checked or not, without wrapping it.
         throw rethrow(t);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   // Resolves the string decryption call site once and invokes it.
   private static String decryptCall(int index, long keySeed) {
      // Cell 0 holds the linked call site, or the LinkageError from the first attempt, which every
      // later call rethrows.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // Linkage.site checks that the target's type equals decryptType, which keeps the
            // invokeExact below valid.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs exactly (int, long)String, which the primitive arguments and the
         // String cast supply.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keySeed);
      } catch (Throwable thrown) {
         // Passes any failure on unchanged, including checked throwables.
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap handle in the same way that cell 0 caches the call site.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup().findStatic(PacketDecompressor.class, "", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into LinkageErrors so they are cached and rethrown
            // like linking errors.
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

   private static MethodType decryptType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   // Caches linked call sites and method handles, or the error raised while linking them.
   private static final class Linkage {
      /**
       * Holds two slots: 0 for the call site and 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored result when threads race. Reading the cell back
         // returns that winner, which may not be this thread's value.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached failure is rethrown on each access.
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Invokes the bootstrap with (lookup, name, type) and requires a CallSite whose target type
       * equals arguments[2]. Errors pass through, and anything else becomes BootstrapMethodError.
       */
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
            // The bootstrap needs at least two parameters, with a Lookup first. Its result is then
            // cast through identity of the class in arguments[2], so a wrong type also ends as
            // BootstrapMethodError.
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
         // A LinkageError cause is reused as is.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         // The default IncompatibleClassChangeError is replaced by the matching subtype for
         // access, method and field failures.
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
         // The cause chain keeps the deepest known throwable.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

   static {
      enabled = 0;
      mode = 0;
      // Shift counts are taken mod 32: 163840 >>> 15 is 5, and 163840 << 17 overflows to 0, so the
      // value is 5.
      maxVarIntBytes = 163840 >>> 15 | 163840 << -15;
      // Evaluates to 0.
      keyOffset = 0 & ~0;
      keyMask = Long.reverse(-6777001447085873575L);
      keySalt = Long.reverse(-3170534137668829184L);
      emptyArgCount = 0;
      // 524288 >>> 19 is 1, and 524288 << 13 overflows to 0, giving 1.
      stringCacheSize = 524288 >>> 51 | 524288 << -51;
      // 268435456 >>> 28 is 1, and 268435456 << 4 overflows to 0, giving 1.
      encryptedStringCount = 268435456 >>> 92 | 268435456 << -92;
      // Both arrays must exist before initStrings, which writes encryptedStrings[0], and before a
      // reads decryptedStrings.
      decryptedStrings = new String[stringCacheSize];
      encryptedStrings = new String[encryptedStringCount];
      initStrings();
   }
}
