/*
 * Netty inbound handler that measures traffic: each message read is sized by its type and added to
 * caller-supplied TrafficStats counters before it moves on down the pipeline. The class also holds
 * one static label string that is built during class initialization. A DES cipher is keyed from a
 * long constant, a one-slot table of Base64 text is filled, and the label is then resolved through
 * a MutableCallSite that is linked on first use. Linkage results and failures are stored once in a
 * two-cell atomic array, so later calls reuse the same call site or rethrow the same error.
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
   /**
    * Counters supplied by the caller and updated only through atomic operations, so several
    * handlers may share one instance.
    */
   private final TrafficStats stats;
   public static final String label;
   private static String[] encrypted;
   /**
    * Decrypted strings by index, filled lazily by a; a null slot means that entry is not yet
    * decrypted.
    */
   private static String[] cache;
   private static long cipherKey;
   private static int labelIndex;
   private static long labelSeed;
   private static long labelMask;
   /**
    * Evaluates to 1. The expression 16 >>> 68 shifts by 68 & 31 = 4, giving 1, and 16 << -68
    * shifts by 28, which pushes the bit out and gives 0.
    */
   private static int cacheSize = 16 >>> 68 | 16 << -68;
   /**
    * Integer.reverse moves the lone top bit of MIN_VALUE to bit 0, so this table also has length
    * 1.
    */
   private static int encryptedSize = Integer.reverse(Integer.MIN_VALUE);

   /**
    * Payload size in bytes by message kind: the readable bytes of a buffer or of a holder's
    * content, or the count of a file region. Any other object counts as 0, so unknown messages
    * never fail here.
    */
   private long sizeOf(Object msg) {
      if (msg instanceof ByteBuf) {
         return (long)((ByteBuf)msg).readableBytes();
      } else if (msg instanceof ByteBufHolder) {
         return (long)((ByteBufHolder)msg).content().readableBytes();
      } else {
         return msg instanceof FileRegion ? ((FileRegion)msg).count() : 0L;
      }
   }

   @Override
   public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
      // The size is taken before forwarding, because a downstream handler may consume or release
      // the buffer. accumulateAndGet keeps concurrent updates from being lost.
      this.stats.getReceivedCount().accumulateAndGet(sizeOf(msg), Long::sum);
      // Bumped once per message, whatever its size.
      this.stats.getSentCount().incrementAndGet();
      // Passes the same object on unchanged; without this call, later handlers would never see the
      // message.
      super.channelRead(ctx, msg);
   }

   public TrafficCounterHandler(TrafficStats stats) {
      this.stats = stats;
   }

   static {
      // Shifts and masks of zero stay zero, so the label comes from slot 0, the only slot either
      // table has.
      labelIndex = (0 >>> 145 | 0 << ~145 + 1) & ~0;
      labelSeed = Long.reverse(3355489706866463569L);
      labelMask = Long.reverse(144115188075855872L);
      cache = new String[cacheSize];
      encrypted = new String[encryptedSize];
      // Both arrays are allocated above before this call, because loading writes into encrypted
      // and the next step reads it back.
      loadEncryptedStrings();
      // Runs last because it reads the slot filled above. The two long fields are XORed here and
      // are transformed further inside a to form the key.
      label = decryptSite(labelIndex, labelSeed ^ labelMask);
   }

   // Prepares the DES cipher and fills the table of encrypted strings.
   private static void loadEncryptedStrings() {
      try {
         cipherKey = -8445794543712302732L;
         // The cipher key is this constant XORed with a second one; a derives its key the same way
         // from its argument.
         long fx = cipherKey ^ 0x3c0d621edb5f22e2L;
         Cipher dec = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Splits fx into eight bytes, most significant first. Byte i is (fx << 8i) >>> 56, so i =
         // 1 takes bits 55 to 48.
         keyBytes[0] = (byte)((int)(fx >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(fx << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE.
         dec.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count fixed at 1, only case 0 runs, so only slot 0 of encrypted is assigned.
         int count = 1;

         for(int step = 0; step < count; ++step) {
            switch (step) {
               case 0:
                  encrypted[0] = ProtocolStrings.decode("", (byte)75, 68);
                  break;
               case 1:
                  encrypted[0] = Cipher10.decode("", (byte)75, 70);
                  break;
               case 2:
                  encrypted[0] = StringDecoderB4.decode("", (byte)75, 69);
                  break;
               case 4:
                  encrypted[0] = Cipher13.decode("", (byte)75, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure, checked or not, is rethrown unwrapped and aborts class initialization, so
         // label is never left unset on a loaded class.
         throw rethrow(thrown);
      }
   }

   // Resolves the decrypted string through a lazily linked call site.
   private static String decryptSite(int idx, long mod) {
      // Cell 0 holds the linked call site; the first caller links it and later calls go straight
      // to invocation.
      CallLinkage linkage = (CallLinkage)CallLinkage.cells.get(0);
      if (linkage == null) {
         try {
            CallSite site = (CallSite)CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
            // keep publishes only the first result, so concurrent initializers all end up using
            // the same site.
            linkage = CallLinkage.keep(0, site, (LinkageError)null);
         } catch (LinkageError error) {
            // A linkage failure is cached as well, so every later call rethrows that same error
            // instead of retrying.
            linkage = CallLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String shape, which the argument types and
         // the cast supply and decryptType declares.
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(idx, mod);
      } catch (Throwable thrown) {
         // Rethrows without wrapping, so exceptions from a reach the caller as they were thrown.
         throw CallLinkage.pass(thrown);
      }
   }

   // Decrypts the string at the given index once and caches it; looked up by name from bootstrap.
   private static String a(int index, long x) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Derives the DES key from x by XOR with two constants. The cache check uses only index, so
      // a later call with a different x for the same index returns the first result.
      long newX = x ^ 0x40L ^ 0x3c0d621edb5f22e2L;
      if (cache[index] == null) {
         Cipher dec;
         SecretKeyFactory skf;
         try {
            dec = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failure to obtain the cipher or the key factory becomes an unchecked exception
            // whose message comes from StringDecoderI.
            throw new RuntimeException(StringDecoderI.decode("", (byte)59, 70));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(newX >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(newX << i * 8 >>> 56));
         }

         dec.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The slot text is Base64-decoded, decrypted and read as UTF-8; a null slot throws here.
         cache[index] = new String(dec.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
      }

      return cache[index];
   }

   /**
    * Target type of the call site: (int, long) returning String, matching a and the invokeExact in
    * decryptSite.
    */
   private static MethodType decryptType() {
      Class[] params = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, params);
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches either the bootstrap handle or the LinkageError raised while finding it.
      CallLinkage linkage = (CallLinkage)CallLinkage.cells.get(1);
      if (linkage == null) {
         try {
            MethodHandle mh = MethodHandles.lookup().findStatic(TrafficCounterHandler.class, "", bootstrapType());
            linkage = CallLinkage.keep(1, mh, (LinkageError)null);
         } catch (ReflectiveOperationException thrown) {
            // Reflective failures are converted into the matching LinkageError, so both kinds of
            // failure are cached and rethrown the same way.
            linkage = CallLinkage.keep(1, (Object)null, CallLinkage.failure(thrown));
         } catch (LinkageError error) {
            linkage = CallLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linkage.get();
   }

   /**
    * Bootstrap shape (Lookup, name, MethodType) returning Object; site later checks that the
    * result is a CallSite.
    */
   private static MethodType bootstrapType() {
      Class[] elements = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, elements);
   }

   private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         // Finds a static method of this class by a name built from bytes and a descriptor from
         // DescriptorDecoder. It adapts that method with asType to the requested type and wraps it
         // in a MutableCallSite.
         return new MutableCallSite(caller.findStatic(TrafficCounterHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte)20, 67), TrafficCounterHandler.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Reports a lookup failure with the requested name and type in the message and keeps the
         // original exception as the cause.
         throw new RuntimeException(Cipher1.decode("", (byte)20, 69) + name + MessageKeys.decode("", (byte)20, 68) + type.toString(), e);
      }
   }

   /**
    * The generic throw lets a checked Throwable escape undeclared; the RuntimeException return
    * type only lets callers write throw rethrow(x).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
      throw (T) x;
   }

   private static final class CallLinkage {
      /**
       * Write-once cells: index 0 holds the call site and index 1 the bootstrap handle.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet from null means the first stored outcome wins; reading the cell back
         // returns that winner even when this call lost the race.
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return (CallLinkage)cells.get(cell);
      }

      /**
       * Returns the stored value, or throws the stored error on every call if one was recorded.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle mh, Object... args) {
         try {
            // args are (Lookup, name, MethodType). The result must be a CallSite whose target type
            // equals args[2]; otherwise an error is thrown.
            Object result = mh.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               if (!((CallSite)result).getTarget().type().equals(args[2])) {
                  throw new WrongMethodTypeException();
               }

               return result;
            }
         } catch (Error error) {
            // Errors pass through as they are; any other throwable is wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle mh, Object... args) {
         try {
            // Accepts only handles that take at least two parameters with a Lookup first. The
            // result passes through an identity handle for the class in args[2], which checks that
            // it converts to that type.
            if (mh.type().parameterCount() >= 2 && mh.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)args[2]).invoke(mh.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException x) {
         // A LinkageError cause is returned as is. Otherwise the exception type selects
         // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         // IncompatibleClassChangeError as the fallback.
         if (x.getCause() instanceof LinkageError) {
            return (LinkageError)x.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) {
               error = new IllegalAccessError(x.getMessage());
            }

            if (x instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(x.getMessage());
            }

            if (x instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(x.getMessage());
            }

            ((LinkageError)error).initCause(x.getCause() == null ? x : x.getCause());
            return (LinkageError)error;
         }
      }

      /**
       * The same unwrapped rethrow as the outer rethrow, used by decryptSite.
       */
      static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
         throw (T) x;
      }
   }
}
