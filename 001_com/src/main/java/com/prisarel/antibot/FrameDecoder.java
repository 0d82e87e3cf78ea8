/*
 * Splits an inbound Netty byte stream into frames that each start with a VarInt length, passes
 * each one on as a retained slice, and rejects prefixes that run too long or that declare more
 * than the size limit. The static block sets the limits and table sizes and fills the encoded
 * string table. The two exception messages come from lazily linked call sites whose target is
 * found through a bootstrap method handle. CallSiteLinker stores the linked result or link failure
 * once per cell. Decrypted strings are cached by index, so a filled index skips decryption.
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
   /**
    * Evaluates to 0 and is where decode starts counting prefix bytes.
    */
   private static int decryptCache = 0 >>> 99 | 0 << -99 & ~0;
   private static long cipherSeed;
   private static int encryptedTableSize2;
   private static String[] encodedStrings;
   private static String[] decodedCache;
   private static int maxFrameLength;
   private static int firstFontNameKey;
   private static int commandMapKey;
   private static int errorMessageIndex;
   private static long firstFontSize;
   private static int commandMapKeyLow;
   private static long inputOffset;
   private static int encryptedStrings;
   private static int decryptedCacheSize;

   static {
      // Integer.reverse moves bit 29 to bit 2, giving 4, the number of prefix bytes decode scans
      // before rejecting the frame.
      encryptedStrings = Integer.reverse(536870912);
      // Bit 8 moves to bit 23, so the frame length limit is 8388608 bytes.
      maxFrameLength = Integer.reverse(256);
      // firstFontNameKey is 0 and errorMessageIndex is -1, so their AND at the first error site
      // gives index 0.
      firstFontNameKey = 0 >>> 79 | 0 << ~79 + 1;
      errorMessageIndex = Integer.reverse(-1);
      // Same constant as inputOffset, so both error sites pass the same key.
      firstFontSize = Long.reverse(7766350237487215855L);
      // Both shift distances reduce to 0 modulo 32, so commandMapKey is 1, and ANDed with
      // commandMapKeyLow (-1) it gives index 1 for the second error site.
      commandMapKey = (1 >>> 192 | 1 << ~192 + 1) & ~0;
      commandMapKeyLow = Integer.reverse(-1);
      inputOffset = Long.reverse(7766350237487215855L);
      decryptedCacheSize = Integer.reverse(1073741824);
      // 64 >>> 5 is 2 and 64 shifted left by 27 overflows to 0, so the encoded table has two
      // slots; decryptedCacheSize is also 2 (bit 30 reversed to bit 1), matching indices 0 and 1.
      encryptedTableSize2 = (64 >>> 5 | 64 << ~5 + 1) & ~0;
      decodedCache = new String[decryptedCacheSize];
      encodedStrings = new String[encryptedTableSize2];
      // Must run after both arrays exist, since it writes into encodedStrings.
      initStrings();
   }

   private static void initStrings() {
      try {
         cipherSeed = -636048487972478064L;
         long key = cipherSeed ^ 0xc13b152155c24861L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         // Spread the 64-bit key over eight bytes, most significant first.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, with an IV of eight zero bytes.
         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;

         for(int round = 0; round < rounds; ++round) {
            switch(round) {
            case 0:
               encodedStrings[0] = LookupStrings.decode("", (byte)32, 66);
               encodedStrings[1] = StringDecoderC2.decrypt("", (byte)32, 67);
               break;
            case 1:
               encodedStrings[0] = StringDecoderD.reveal("", (byte)32, 69);
               encodedStrings[1] = StringDecoder01.resolve("", (byte)32, 70);
               break;
            case 2:
               encodedStrings[0] = ButtonStrings.decrypt("", (byte)32, 67);
               break;
            case 4:
               encodedStrings[0] = ErrorMessageDecoder.decode("", (byte)32, 66);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // Passes any failure on unchanged, checked or not, so class initialization fails with the
         // original throwable.
         throw rethrow(thrown);
      }
   }

   /**
    * Looks up a static method of this class by name and descriptor, adapts it to the requested
    * type and wraps it in a MutableCallSite; a lookup failure becomes a RuntimeException whose
    * message includes the site name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(FrameDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB.reveal("", (byte)62, 69), FrameDecoder.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(ChunkStringDecoder.resolve("", (byte)62, 70) + name + ChatStringDecoder.reveal("", (byte)62, 69) + type.toString(), e);
      }
   }

   /**
    * Returns the string at index, decrypting it on first use: the caller's key is mixed with 70
    * and a fixed constant, spread into eight bytes and used to decrypt the Base64-decoded table
    * entry; later calls return the cached text.
    */
   private static String a(int index, long dataKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = dataKey ^ 70L ^ 0xc13b152155c24861L;
      if (decodedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(MessageStrings.unscramble("", (byte)124, 65));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         // For i = 1, shifting left by 8 and then right by 56 keeps bits 55 to 48, and so on for
         // each byte.
         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedCache[index];
   }

   protected void decode(ChannelHandlerContext ctx, ByteBuf input, List out) {
      // Bytes from an inactive channel are dropped rather than decoded or kept buffered.
      if (!ctx.channel().isActive()) {
         input.skipBytes(input.readableBytes());
      } else {
         // The mark lets every incomplete case rewind, so a partial prefix or body is read again
         // whole once more bytes arrive.
         input.markReaderIndex();
         int offset = decryptCache;

         while(true) {
            if (offset < encryptedStrings) {
               // Running out of bytes inside the prefix returns with no output, and
               // ByteToMessageDecoder calls decode again when more data is buffered.
               if (!input.isReadable()) {
                  input.resetReaderIndex();
                  return;
               }

               // A VarInt length prefix ends at the first byte without the continuation bit.
               if (input.readByte() >= 0) {
                  // Example: for bytes 0x96 0x01, 0x96 reads as -106 and scanning continues, while
                  // 0x01 is non-negative, so the prefix is two bytes; the reader index is then
                  // rewound and ByteBufCodec reads the whole prefix.
                  input.resetReaderIndex();
                  int length = ByteBufCodec.readVarInt(input);
                  if (length > maxFrameLength) {
                     // The message is the string from the first error site followed by the
                     // rejected length.
                     throw new CorruptedFrameException(decryptSiteA(firstFontNameKey & errorMessageIndex, firstFontSize) + length);
                  }

                  if (input.readableBytes() >= length) {
                     // The slice shares the input's memory, and the retain keeps it alive after
                     // the decoder frees its cumulation; whoever consumes out must release it.
                     ByteBuf buf = input.slice(input.readerIndex(), length).retain();
                     input.skipBytes(length);
                     out.add(buf);
                     // One frame is emitted per call; ByteToMessageDecoder keeps calling decode
                     // while it produces output and input remains.
                     break;
                  }

                  input.resetReaderIndex();
                  return;
               }

               ++offset;
               continue;
            }

            // Reached when all four scanned prefix bytes carried the continuation bit.
            throw new CorruptedFrameException(decryptSiteB(commandMapKey & commandMapKeyLow, inputOffset));
         }
      }

   }

   /**
    * Rethrows without wrapping: the cast to T is erased, so a checked throwable passes through a
    * method that declares none.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * The first call links cell 0 by running the bootstrap handle, and later calls reuse the stored
    * call site; a link error stored there is rethrown on every call.
    */
   private static String decryptSiteA(final int index, final long key) {
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the exact type (int, long)String, which the int and long arguments
         // and the String cast supply.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Finds the bootstrap handle once and stores it in cell 1; a reflective failure is turned into
    * the matching LinkageError and stored, so later calls fail the same way.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(FrameDecoder.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, (Object)null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches the bootstrap shape (Lookup, String, MethodType) returning Object that bootstrap
    * declares.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Works like decryptSiteA, but for the second error site, whose call site is kept in cell 2.
    */
   private static String decryptSiteB(final int index, final long key) {
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   // Holds a linked value, or the error raised while linking it, once per cell.
   private static final class CallSiteLinker {
      /**
       * Cell 0 holds the first error site, cell 1 the bootstrap handle and cell 2 the second error
       * site.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first result stored, so threads that race all get back the same
         // value or error from the cell.
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return (CallSiteLinker)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A stored link error is thrown on every access instead of the link being retried.
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a
       * CallSite whose target type equals the requested type in arguments[2]; Errors pass through
       * and any other throwable becomes a BootstrapMethodError.
       */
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

      /**
       * Accepts only a bootstrap with at least two parameters whose first is a Lookup, and passes
       * its result through an identity handle for the class in arguments[2], which casts it to
       * that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
       * A LinkageError cause is reused as it is; otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException become the matching error, anything else
       * becomes IncompatibleClassChangeError, and the original cause is attached.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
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
         }

         return (LinkageError)error;
      }

      /**
       * Lets the target's throwables out unchanged, by the same erased cast as the outer rethrow.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
