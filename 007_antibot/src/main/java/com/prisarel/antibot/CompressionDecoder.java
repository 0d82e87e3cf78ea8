/*
 * Decompresses inbound packets on a Netty pipeline. Each frame starts with a variable-length
 * integer giving the uncompressed size: zero means the body is passed on as is, and any other
 * value means the body is inflated through a PacketCompressor and checked against that size. The
 * handler lifecycle configures the compressor when the handler is added and releases it when it is
 * removed. Log messages come from an encrypted string table that the static initializer loads and
 * that a decrypts and caches per entry; siteOf reaches such text through a call site it links once
 * and caches in CallLinkage.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CompressionDecoder extends MessageToMessageDecoder<ByteBuf> {

    /**
     * One compressor per handler instance; handlerAdded configures it and handlerRemoved releases
     * it.
     */
    private final PacketCompressor decompressor = new PacketCompressor();
    /**
     * Passed as the byte limit to readVarintLimited; five bytes of 7 payload bits each give 35
     * bits, enough for any 32-bit varint.
     */
    private static int varIntLimit = 5;

    // Decrypts an entry of the string table once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      byte[] keyBytes;
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      // The caller's seed alone decides the key, so the same seed gives the same key on every
      // call.
      long keySeed = seed ^ 7L ^ 0x982b1da396e18f46L;
      // Only a null entry is decrypted; after that the cached text is returned without touching
      // the cipher.
      if(decryptedCache[index] == null) {
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failure to obtain the cipher or key factory is rethrown unchecked, so the declared
            // exceptions come only from the key and decryption steps.
            throw new RuntimeException(EncodedStringsE.decode("", (byte)106, 70));
         }

         keyBytes = new byte[8];
         // The key bytes are the eight bytes of keySeed from most to least significant: for
         // keySeed 0x0102030405060708 byte 0 is 0x01 and byte 3, (keySeed << 24) >>> 56, is 0x04.
         keyBytes[0] = (byte)((int)(keySeed >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(keySeed << 8 * i >>> 56));
         }

         DESKeySpec dESKeySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = secretKeyFactory.generateSecret(dESKeySpec);
         // The same eight-byte zero IV is used for every entry.
         IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[] {0, 0, 0, 0, 0, 0, 0, 0});
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, secretKey, ivParameterSpec);

         // Table entries are Base64 text; the decoded bytes are decrypted and read back as UTF-8
         // before caching.
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }
    private static int cacheSize = 1;
    private static String[] encryptedStrings;

   // Resolves a string through a lazily linked call site.
   private static String siteOf(int index, long seed) {
      // Cell 0 holds the linked call site, or the LinkageError from linking it, so once a result
      // is stored it is reused.
      CallLinkage linkage = CallLinkage.cells.get(0);
      if(linkage == null) {
         try {
            // Links with the handle from handleOf, this class's lookup, an empty name and the
            // (int, long) -> String type that invokeExact below depends on.
            Object site = CallLinkage.site(handleOf(), MethodHandles.lookup(), "", decryptType());
            linkage = CallLinkage.keep(0, site, null);
         } catch (LinkageError error) {
            // A linkage failure is stored too, so later calls rethrow the same error from get
            // instead of relinking.
            linkage = CallLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call to match (int, long) -> String exactly, which the String
         // cast and the int and long arguments provide.
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         // pass rethrows the Throwable without wrapping, so checked exceptions from the target
         // escape this method undeclared.
         throw CallLinkage.pass(thrown);
      }
   }
    private static String[] decryptedCache;
    private static int compressFlag = 0;
    private static int offset = 0;
    private static int mask = -1;
    private static int encryptedSize = 1;
    private static MethodHandle handleOf() {
      // Cell 1 caches the bootstrap method handle the same way cell 0 caches the call site.
      CallLinkage callLinkage = CallLinkage.cells.get(1);
      if(callLinkage == null) {
         try {
            MethodHandle methodHandle = MethodHandles.lookup().findStatic(CompressionDecoder.class, "", bootstrapType());
            callLinkage = CallLinkage.keep(1, methodHandle, null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into the matching LinkageError so CallLinkage can
            // store and rethrow them.
            callLinkage = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            callLinkage = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)callLinkage.get();
   }
    private static int mode = 0;

    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf inputBuf, List<Object> outputList) {
        int uncompressedLength = ByteBufCodec2.readVarintLimited(inputBuf, varIntLimit);
        if (uncompressedLength == 0) {
            // Zero marks an uncompressed body; it is retained because MessageToMessageDecoder
            // releases the input after decode returns and the list now holds a second reference.
            outputList.add(inputBuf.retain());
        } else {
            // This buffer is owned by this method until it is handed to outputList.
            ByteBuf outputBuf = channelHandlerContext.alloc().directBuffer();

            try {
                decompressor.inflate(inputBuf, outputBuf);
                // A body that inflates to a different size than declared closes the connection; a
                // prefix of 300 with 299 inflated bytes fails here.
                if (outputBuf.readableBytes() != uncompressedLength) {
                    channelHandlerContext.close();
                    return;
                }

                outputList.add(outputBuf);
                // Clearing the reference hands ownership to the next handler, so finally does not
                // release a buffer already passed on.
                outputBuf = null;
            } catch (DataFormatException e) {
                channelHandlerContext.close();
            } finally {
                // After the size mismatch return, a DataFormatException or any other exception,
                // the buffer is still owned here and is released.
                if (outputBuf != null) {
                    outputBuf.release();
                }

            }

        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext channelHandlerContext, Throwable throwable) {
        // IOExceptions only close the channel; other throwables are logged with a message from the
        // string table first.
        if (!(throwable instanceof IOException)) {
            // offset & mask is 0 & -1, index 0, and NO_ARGS gives an empty argument array.
            ErrorLogger.error(siteOf(offset & mask, key), throwable, new Object[NO_ARGS]);
        }

        channelHandlerContext.close();
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext channelHandlerContext) {
        decompressor.release();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext channelHandlerContext) {
        // compressFlag is 0, so the first argument is false; mode is passed unchanged.
        decompressor.configure(compressFlag != 0, mode);
    }

   /**
    * Resolves a static target in this class by name and descriptor, adapts it to the requested
    * type with asType and wraps it in a MutableCallSite, the kind of object CallLinkage.site
    * accepts.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MethodHandle target = lookup.findStatic(CompressionDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStringTable11.decodeDescriptor("", (byte)80, 65), CompressionDecoder.class.getClassLoader()));
         Object callSite = new MutableCallSite(target.asType(type));
         return callSite;
      } catch (Exception e) {
         // The failure message carries the requested name and type.
         throw new RuntimeException(EncodedMessageStrings.decode("", (byte)80, 70) + name + EncodedStringsD.decode("", (byte)80, 68) + type.toString(), e);
      }
   }
   /**
    * (Lookup, String, MethodType) -> Object, the shape handleOf looks up with.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }
  /**
   * Holds either a linked value or the error from linking it, one per slot of cells.
   */
  private static final class CallLinkage {

      final Object value;
      final LinkageError error;
      /**
       * Slot 0 is used by siteOf, slot 1 by handleOf.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(2);

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first result stored in a slot; a thread that loses the
         // race gets the winner's instance back from get.
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            // A stored error is thrown on every call, not just the first.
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
            }
            // arguments[2] is the requested MethodType; a site whose target type differs is
            // rejected.
            if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
            // A bootstrap must take at least two parameters and start with a Lookup.
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // Passing the result through identity of the Class in arguments[2] converts it to that
            // type through invoke.
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is; otherwise the exception type picks the error,
         // IncompatibleClassChangeError by default.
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

            // The cause is the original cause when there is one, else the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The unchecked cast to T lets any Throwable, checked or not, be thrown undeclared; the
         // return type lets callers write throw pass(...).
         throw (T)thrown;
      }
   }
   /**
    * (int, long) -> String, matching the parameters of a and the invokeExact call in siteOf.
    */
   private static MethodType decryptType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }
    private static long keySeed;
    /**
     * Seed passed to siteOf from exceptionCaught; it is the bit-reversed constant, not the
     * literal.
     */
    private static long key = Long.reverse(4018848010449621992L);
    private static int NO_ARGS = 0;

    static {
        // Both arrays must exist before loadStrings writes into encryptedStrings.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        loadStrings();
    }

    // Prepares the cipher and fills the encrypted string table.
    private static void loadStrings() {
        try {
            keySeed = 1713976589844980715L;
            // Builds a decrypting cipher with a key derived from this seed the same way a builds
            // its key.
            long seed = keySeed ^ 0x982b1da396e18f46L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count 1 the loop runs only for index 0, so only case 0 fills the table.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = EncodedStringTable13.decode("", (byte) 3, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = EncodedStringTable11.decode("", (byte) 3, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedStringPool.decode("", (byte) 3, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedStringTable1.decode("", (byte) 3, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // A failure escapes the static initializer unchecked, which makes loading the class
            // fail.
            throw rethrow(thrown);
        }
    }

    /**
     * Same unchecked rethrow as CallLinkage.pass, used by the static initializer.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
