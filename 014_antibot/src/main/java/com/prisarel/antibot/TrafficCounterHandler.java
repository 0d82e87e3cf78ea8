/*
 * Counts every inbound message on a Netty channel, adding its byte size and one packet to the
 * shared counters in the stats object, and then passes the message down the pipeline. The class
 * also carries static string support that runs during class initialization. It fills a table of
 * Base64 text, decrypts entries on demand with an eight-byte DESKeySpec key, and caches each
 * result. The label constant is read through a method-handle call site that is linked on first use
 * and memoised in a two-slot atomic array.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.FileRegion;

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

public class TrafficCounterHandler extends ChannelInboundHandlerAdapter {
   private final ChannelInitContext stats;
   private static String[] decodedStrings;
   private static long keySeed;
   /**
    * baseIndex, cacheSize and stringCount come from the same rotate idiom; cacheSize sets the
    * length of decryptedCache and stringCount sets the length of decodedStrings.
    */
   private static int baseIndex = (0 >>> 218 | 0 << -218) & ~0;
   private static int cacheSize = (128 >>> 199 | 128 << -199) & ~0;
   private static String[] decryptedCache;
   private static int stringCount = (134217728 >>> 59 | 134217728 << ~59 + 1) & ~0;
   private static long keyPartA = Long.reverse(-8899881975620429642L);
   private static long keyPartB = Long.reverse(-6052837899185946624L);
   public static final String label;

   static {
      // Both arrays must exist before initDecodedStrings fills the text table and before
      // siteString decrypts label, since both steps index into them.
      decryptedCache = new String[cacheSize];
      decodedStrings = new String[stringCount];
      initDecodedStrings();
      label = siteString(baseIndex, keyPartA ^ keyPartB);
   }

   /**
    * Measures a message by its payload: a ByteBuf counts its readable bytes, a holder counts the
    * bytes of its content, and a FileRegion counts its full length. Any other object counts as
    * zero bytes but is still counted as a packet.
    */
   private long readableBytesOf(Object message) {
      if (message instanceof ByteBuf) {
         return (long)((ByteBuf)message).readableBytes();
      } else if (message instanceof ByteBufHolder) {
         return (long)((ByteBufHolder)message).content().readableBytes();
      } else {
         return message instanceof FileRegion ? ((FileRegion)message).count() : 0L;
      }
   }

   @Override
   public void channelRead(ChannelHandlerContext context, Object message) throws Exception {
      // accumulateAndGet with Long::sum adds the size atomically, so several channels can share
      // one counter without losing updates.
      this.stats.receivedBytes().accumulateAndGet(this.readableBytesOf(message), Long::sum);
      this.stats.receivedPackets().incrementAndGet();
      // Forwarding hands the message to the next inbound handler; without this call nothing later
      // in the pipeline would see it.
      super.channelRead(context, message);
   }

   /**
    * Sets up the decryption key and fills the encoded-text table. Because the catch block
    * rethrows, any failure here escapes class initialization, and the JVM reports it as an
    * ExceptionInInitializerError.
    */
   private static void initDecodedStrings() {
      try {
         keySeed = 7861169716619034145L;
         long key = keySeed ^ 0x52d2b05b692147d3L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Splits the 64-bit key into big-endian bytes. Shifting left by 8i and then right by 56
         // isolates byte i, so a key of 0x0102030405060708 gives the bytes {1, 2, ..., 8}.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         byte count = 1;

         // count is 1, so the loop runs once with index 0 and takes the case 0 branch, which fills
         // slot 0.
         for(int index = 0; index < count; ++index) {
            switch(index) {
               case 0:
                  decodedStrings[0] = StringDecoder103.decode("", (byte)116, 65);
                  break;
               case 1:
                  decodedStrings[0] = ByteStringTool.decrypt("", (byte)116, 69);
                  break;
               case 2:
                  decodedStrings[0] = StringDecoder14.decrypt("", (byte)116, 69);
                  break;
               case 3:
               default:
                  break;
               case 4:
                  decodedStrings[0] = ByteStringTool.decode("", (byte)116, 65);
            }
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Decrypts the DES-encrypted Base64 string at the given index once and caches the result.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is mixed with 53 and the same constant used in initDecodedStrings, so
      // each caller passes a pre-mixed key rather than the raw one.
      long keyLong = key ^ 53L ^ 0x52d2b05b692147d3L;
      // The null check means a given index is decrypted at most once; later calls return the
      // cached string. The index must lie within both decryptedCache and decodedStrings.
      if (decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(LogCodec.deobfuscate("", (byte)123, 66));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyLong >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(keyLong << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The table entry is Base64-decoded, decrypted, and then read as UTF-8 text.
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   /**
    * Finds a static method of this class from a name and a descriptor, adapts it to the requested
    * type with asType, and wraps it in a MutableCallSite. Any failure becomes a RuntimeException
    * whose message includes the requested name and type.
    */
   private static Object bootstrapMethod(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MutableCallSite callSite = new MutableCallSite(
            lookup.findStatic(
                  TrafficCounterHandler.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                     StringDecoder08.decode("", (byte)48, 65), TrafficCounterHandler.class.getClassLoader()
                  )
               )
               .asType(type)
         );
         return callSite;
      } catch (Exception e) {
         throw new RuntimeException(ByteStringTool.decipher("", (byte)48, 70) + name + StringDecoder1.decipher("", (byte)48, 70) + type.toString(), e);
      }
   }

   public TrafficCounterHandler(ChannelInitContext stats) {
      this.stats = stats;
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // At the call site T is inferred as RuntimeException, so checked throwables pass through
      // without being declared. The return type lets callers write throw rethrow(x), although the
      // method never returns.
      throw (T) thrown;
   }

   /**
    * Reads a string through the call site cached in cell 0. The first call builds that site by
    * running the handle from linkedHandle as a bootstrap with a lookup, a name, and the type (int,
    * long) -> String.
    */
   private static String siteString(int index, long key) {
      CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(
                  linkedHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            // A LinkageError is stored in the cell, so every later call rethrows the same error
            // instead of trying to link again.
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) -> String signature at the call, which is why
         // the result is cast to String.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Memoises, in cell 1, a handle to a static method of this class with the bootstrap signature
    * from lookupType.
    */
   private static MethodHandle linkedHandle() {
      CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               1,
               MethodHandles.lookup().findStatic(TrafficCounterHandler.class, "", lookupType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            // A reflective failure is turned into the matching LinkageError, so the cell always
            // stores a value or an error.
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType lookupType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Holds either a linked value or the LinkageError raised while linking; get() returns the value
    * or rethrows the error.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(2);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet from null lets only the first writer store its result. Returning the
         // stored cell means that when threads race, each one ends up with the winner's value or
         // error.
         cells.compareAndSet(cell, (CallSiteLinkage)null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap handle and accepts its result only if it is a CallSite whose target type
       * equals the requested type in arguments[2]. Any other result raises ClassCastException or
       * WrongMethodTypeException, and these are wrapped in BootstrapMethodError.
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
            // Errors pass through unchanged; only non-Error throwables are wrapped.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap handle whose first parameter is Lookup and that takes at least two
       * parameters. Its result is passed through an identity handle for the class in arguments[2],
       * which converts it to that type.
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
       * Converts a reflective exception to a LinkageError. A LinkageError cause is reused as is;
       * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
       * their Error counterparts, and anything else becomes IncompatibleClassChangeError.
       */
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

            // The cause is the original's cause when there is one, and otherwise the original
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
