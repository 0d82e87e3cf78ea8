/*
 * Splits inbound bytes into frames, each prefixed by a VarInt length, and passes each complete
 * frame downstream as a retained slice of the input buffer. decode peeks at up to maxVarIntBytes
 * bytes for one with its high bit clear, which ends the prefix, then rewinds and reads the prefix
 * through PacketIO.readVarInt. When input is incomplete it rewinds, so ByteToMessageDecoder calls
 * again once more bytes arrive. Oversize or overlong prefixes raise CorruptedFrameException, whose
 * texts come from an encrypted string table. The table is filled at class load and decrypted on
 * demand through lazily linked call sites cached in CallSiteLinkage.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FrameDecoder extends ByteToMessageDecoder {
   private static long badLengthKey;
   /**
    * How many bytes are scanned for the end of the length prefix before the frame is rejected.
    */
   private static int maxVarIntBytes;
   private static int varIntStart = Integer.reverse(0);
   private static long keySeed;
   private static int indexMask;
   private static long badLengthKeyMask;
   private static int encodedCount;
   /**
    * Cache of decrypted texts, filled one slot at a time by a(); a null slot has not been
    * decrypted yet.
    */
   private static String[] decoded;
   private static long tooLargeKey;
   private static int decodedCount;
   private static int badLengthIndex;
   private static int tooLargeIndex;
   /**
    * Largest length a prefix may declare; anything larger fails before the body is awaited.
    */
   private static int maxFrameSize;
   /**
    * Base64 ciphertexts, indexed in step with decoded.
    */
   private static String[] encoded;

   // constants are stored bit-reversed and restored at class load
   static {
      maxVarIntBytes = Integer.reverse(536870912);
      maxFrameSize = Integer.reverse(256);
      // Shifting zero in either direction gives zero, so the too-large message uses slot 0.
      tooLargeIndex = 0 >>> 157 | 0 << ~157 + 1;
      // Reversing all-ones gives all-ones, so masking an index with indexMask leaves it unchanged.
      indexMask = Integer.reverse(-1);
      tooLargeKey = Long.reverse(1858807215123022003L);
      // Int shifts use only the low five bits of the distance, so this is 256>>>8 | 256<<24, that
      // is 1 | 0 once the left shift overflows, so the bad-length message uses slot 1.
      badLengthIndex = (256 >>> 136 | 256 << -136) & ~0;
      badLengthKey = Long.reverse(9064566618915815603L);
      badLengthKeyMask = Long.reverse(7205759403792793600L);
      decodedCount = Integer.reverse(1073741824);
      encodedCount = Integer.reverse(1073741824);
      // Both tables must exist before initStrings runs, since it writes into encoded.
      decoded = new String[decodedCount];
      encoded = new String[encodedCount];
      initStrings();
   }

   protected void decode(final ChannelHandlerContext chc, final ByteBuf buf, final List<Object> out) {
      if (chc.channel().isActive()) {
         // Marks the start of the prefix so every early return can rewind and leave the bytes for
         // the next call.
         buf.markReaderIndex();

         // varIntStart is Integer.reverse(0), which is 0, so the scan starts at the first byte.
         for(int i = varIntStart; i < maxVarIntBytes; ++i) {
            if (!buf.isReadable()) {
               buf.resetReaderIndex();
               return;
            }

            // A non-negative signed byte has its high bit clear and is the last VarInt byte;
            // rewinding lets readVarInt parse the whole prefix from its start.
            if (buf.readByte() >= 0) {
               buf.resetReaderIndex();
               int size = PacketIO.readVarInt(buf);

               if (size > maxFrameSize) {
                  throw new CorruptedFrameException(tooLargeMessage(tooLargeIndex & indexMask, tooLargeKey) + size);
               }

               // If the body has not fully arrived, rewind to before the prefix so the next call
               // parses it again with more data.
               if (buf.readableBytes() < size) {
                  buf.resetReaderIndex();
                  return;
               }

               // The slice shares memory with buf; retain adds a reference so the frame outlives
               // the release of the accumulated input, and whoever consumes it downstream owns
               // that reference.
               ByteBuf sliced = buf.slice(buf.readerIndex(), size).retain();
               // Moving past the body shows ByteToMessageDecoder that progress was made, and the
               // next frame starts here.
               buf.skipBytes(size);
               out.add(sliced);
               return;
            }
         }

         // Reached only when maxVarIntBytes bytes were read and each had its high bit set.
         throw new CorruptedFrameException(badLengthMessage(badLengthIndex, badLengthKey ^ badLengthKeyMask));
      } else {
         // For an inactive channel all readable bytes are dropped, so they are neither decoded nor
         // left to pile up.
         buf.skipBytes(buf.readableBytes());
      }
   }

   /**
    * Looks up a static method of this class by a name and descriptor built at runtime, adapts it
    * to the requested type and wraps it in a MutableCallSite. Any failure becomes a
    * RuntimeException that carries the site name and type.
    */
   private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(FrameDecoder.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherB.decode("", (byte)108, 70), FrameDecoder.class.getClassLoader())).asType(type));
      } catch (Exception exception) {
         throw new RuntimeException(DescriptorDecoder.decode("", (byte)108, 66) + name + StringCipherB2.decode("", (byte)108, 68) + type.toString(), exception);
      }
   }

   /**
    * Builds an 8-byte DES key from keySeed and fills the encoded table.
    */
   private static void initStrings() {
      keySeed = -3674116192492858434L;
      long key = keySeed ^ 0x5cfceacaa680f6fbL;

      try {
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] data = new byte[8];
         // Key bytes are taken big-endian: byte 0 is the top eight bits, and byte i is shifted to
         // the top and then down by 56.
         data[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            data[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(data)), new IvParameterSpec(new byte[8]));
         int count = 1;

         for(int step = 0; step < count; ++step) {
            switch(step) {
            case 0:
               encoded[0] = StringCipherD.decode("", (byte)107, 65);
               encoded[1] = StringDecoderG.decode("", (byte)107, 70);
               break;
            case 1:
               encoded[0] = ErrorMessageDecoder1.decode("", (byte)107, 65);
               encoded[1] = ErrorMessageDecoder1.decodeSecondary("", (byte)107, 67);
               break;
            case 2:
               encoded[0] = ButtonTextDecoder.decode("", (byte)107, 65);
               break;
            case 4:
               encoded[0] = MessageDecoder.decode("", (byte)107, 65);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the original throwable without wrapping, so class initialisation fails with
         // it, or with the JVM's wrapper when it is not an Error.
         throw sneakyThrow(thrown);
      }
   }

   // decrypts the string at the given index once and caches it
   private static String a(final int index, final long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key part is mixed with two fixed values to give the 64-bit key material,
      // built into bytes the same way as in initStrings.
      long key = keyPart ^ 38L ^ 0x5cfceacaa680f6fbL;
      if (decoded[index] == null) {
         byte type = 5;

         Cipher cipher;
         SecretKeyFactory secretKeyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(StringCipherF.decode("", type, 68));
         }

         byte[] data = new byte[8];
         data[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            data[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(data)), new IvParameterSpec(new byte[8]));
         // The stored text is Base64; it is decoded, decrypted, and read as UTF-8 before being
         // cached.
         decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
      }

      return decoded[index];
   }

   /**
    * The cast to a type parameter erases to Throwable, so a checked exception escapes without
    * being declared; the return type only lets callers write throw sneakyThrow(...).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
      throw (T) thrown;
   }

   // resolved lazily through the bootstrap method
   private static String tooLargeMessage(final int index, final long key) {
      // Slot 0 of cells caches either the linked CallSite or the LinkageError from linking it, so
      // later calls reuse the site or rethrow the same error instead of retrying.
      FrameDecoder.CallSiteLinkage cl = FrameDecoder.CallSiteLinkage.cells.get(0);
      if (cl == null) {
         try {
            cl = FrameDecoder.CallSiteLinkage.keep(0, FrameDecoder.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cl = FrameDecoder.CallSiteLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) -> String shape, which siteType supplies and
         // site checks.
         return (String)((CallSite)cl.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Anything thrown by the target is rethrown unchanged, checked or not.
         throw FrameDecoder.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Slot 1 caches the handle to the bootstrap method, which both message methods share. A
    * reflective failure is turned into the matching LinkageError so it can be cached and rethrown
    * the way a failed link would be.
    */
   private static MethodHandle bootstrapHandle() {
      FrameDecoder.CallSiteLinkage cl = FrameDecoder.CallSiteLinkage.cells.get(1);
      if (cl == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(FrameDecoder.class, "", bootstrapType());
            cl = FrameDecoder.CallSiteLinkage.keep(1, handle, (LinkageError)null);
         } catch (ReflectiveOperationException exception) {
            cl = FrameDecoder.CallSiteLinkage.keep(1, (Object)null, FrameDecoder.CallSiteLinkage.failure(exception));
         } catch (LinkageError error) {
            cl = FrameDecoder.CallSiteLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)cl.get();
   }

   private static MethodType bootstrapType() {
      // Matches bootstrap's signature: (Lookup, String, MethodType) -> Object.
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
   }

   private static MethodType siteType() {
      return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
   }

   /**
    * Same lazy linking as tooLargeMessage, but cached in slot 2.
    */
   private static String badLengthMessage(final int index, final long key) {
      FrameDecoder.CallSiteLinkage cl = FrameDecoder.CallSiteLinkage.cells.get(2);
      if (cl == null) {
         try {
            cl = FrameDecoder.CallSiteLinkage.keep(2, FrameDecoder.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cl = FrameDecoder.CallSiteLinkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cl.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw FrameDecoder.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * One-shot cache cell that holds either a value or the LinkageError raised while computing it,
    * so a failed link keeps failing the same way.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(final Object value, final LinkageError linkageError) {
         this.value = value;
         this.error = linkageError;
      }

      static FrameDecoder.CallSiteLinkage keep(final int slot, final Object value, final LinkageError error) {
         // compareAndSet fills only an empty slot, so when threads race, the first result wins and
         // every caller returns the stored cell.
         cells.compareAndSet(slot, null, new FrameDecoder.CallSiteLinkage(value, error));
         return cells.get(slot);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
       * type equals arguments[2]. Errors pass through as they are; any other throwable becomes a
       * BootstrapMethodError.
       */
      static Object site(final MethodHandle bootstrap, final Object... arguments) {
         try {
            Object callSite = bootstrap.invokeWithArguments(arguments);
            if (!(callSite instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)callSite).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return callSite;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Treats the bootstrap as a constant provider. It requires a leading Lookup parameter, then
       * passes the result through an identity handle on the class in arguments[2] to convert it.
       */
      static Object constant(final MethodHandle bootstrap, final Object... arguments) {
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

      /**
       * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
       * anything else becomes IncompatibleClassChangeError.
       */
      static LinkageError failure(final ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(exception.getMessage());
            }

            // The cause is the original cause if there is one, else the exception itself, so the
            // stack trace is kept.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
         }
      }

      /**
       * Uses the same erasure trick as sneakyThrow, so call sites can write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
