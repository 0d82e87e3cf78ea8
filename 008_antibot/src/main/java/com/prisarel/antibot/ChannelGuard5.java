/*
 * Adds a guard handler to the front of each new channel's pipeline when the injector is open and
 * its check rejects the channel, then re-runs the check on the channel's event loop. Channels that
 * still fail are logged and closed, and channels that now pass have the guard removed. Log text
 * comes from string tables that the static initializer fills and a(int,long) decrypts and caches
 * per index. The decode helpers reach a(int,long) through call sites that are linked on first use
 * and cached, so a linkage failure is also cached and rethrown on every later call.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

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

/**
 * Channel initializer that shares one verifier across all channels it initializes; its mutable
 * state is static and set once in the static initializer.
 */
class ChannelGuard5 extends ChannelInitializer<Channel> {
   final NettyChannelInjector verifier;
   static long seedKey;
   /**
    * Integer.reverse(0) is 0, so the guard handler goes into slot 0.
    */
   static int handlerIndex = Integer.reverse(0);
   /**
    * Reversing the bits of Integer.MIN_VALUE moves its single top bit to bit 0, giving 1, so
    * initChannel builds a one-element handler array.
    */
   static int handlerCount = Integer.reverse(Integer.MIN_VALUE);
   static long saltA;
   static long saltB;
   static int indexA;
   static long saltC;
   static long saltD;
   static int indexB;
   static long saltE;
   static long saltF;
   static int offsetA;
   static long saltG;
   static int stringCount;
   static int encryptedCount;
   /**
    * Decrypted text per index; a(int,long) fills a slot on its first request and returns the
    * cached string afterwards.
    */
   static String[] decryptedStrings;
   /**
    * Base64 ciphertext per index, written by initStringTables during class initialization.
    */
   static String[] encryptedStrings;
   static int indexC;

   // Resolved by its name "a" in bootstrap(), so the name has to stay.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is mixed with two constants, so the same index decrypts differently for
      // different keys.
      long desKey = key ^ 48L ^ 0xeccc20515ca0bf35L;
      // The cache check is not synchronized; two threads may both decrypt the same slot and each
      // write the result.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(Decoder12.decodeMessage("", (byte)96, 67));
         }

         byte[] keyBytes = new byte[8];
         // Bytes are taken most significant first: the left shift by pos*8 drops the higher bytes
         // and >>>56 keeps the next one, so 0x0102030405060708 gives key bytes 01 to 08.
         keyBytes[0] = (byte)((int)(desKey >>> 56));

         for(int pos = 1; pos < 8; ++pos) {
            keyBytes[pos] = (byte)((int)(desKey << pos * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the key bytes go through DESKeySpec, and the IV is eight
         // bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored entry is Base64-decoded, decrypted, then read as UTF-8 and cached before
         // returning.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * Runs on the channel's event loop after initChannel has added ChannelGuard2; it re-checks the
    * channel and either closes it or removes the guard.
    */
   final void verifyChannel(Channel channel) {
      if (!NettyChannelInjector.access$000(this.verifier, channel)) {
         Logger2.log(decodeMessageStart(indexB, saltE ^ saltF) + channel + decodeMessageEnd(offsetA, saltG));
         channel.close();
      } else {
         ChannelPipeline pipeline = channel.pipeline();
         // Removal is by class, so it relies on initChannel having added ChannelGuard2 to this
         // pipeline.
         pipeline.remove(ChannelGuard2.class);
      }

   }

   /**
    * Any exception here is logged with the channel and swallowed, so pipeline setup for other
    * channels goes on.
    */
   protected void initChannel(Channel channel) {
      try {
         // The guard is added only while the verifier is open and only for channels its check
         // rejects; others are left unchanged.
         if (!this.verifier.closed && !NettyChannelInjector.access$000(this.verifier, channel)) {
            ChannelPipeline pipeline = channel.pipeline();
            ChannelHandler[] handlers = new ChannelHandler[handlerCount];
            handlers[handlerIndex] = ChannelGuard2.instance;
            // addFirst puts the guard ahead of every existing handler, so it sees inbound events
            // first.
            pipeline.addFirst(handlers);
            // The re-check is deferred to the channel's own event loop rather than run during
            // initialization, so verifyChannel works on the pipeline from that thread.
            channel.eventLoop().execute(() -> {
               this.verifyChannel(channel);
            });
         }

      } catch (Exception e) {
         Logger2.error(decodeErrorStart(indexC, saltA ^ saltB) + channel, e);
      }
   }

   ChannelGuard5(NettyChannelInjector verifier) {
      this.verifier = verifier;
   }

   /**
    * Closes the channel before logging, for any throwable that reaches this handler.
    */
   public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
      context.close();
      Logger2.error(decodeExceptionMessage(indexA, saltC ^ saltD), cause);
   }

   static {
      // The scalars are set first, then both tables are allocated, and only then does
      // initStringTables run, because it writes into encryptedStrings.
      indexC = Integer.reverse(0);
      saltA = Long.reverse(6672077800795816960L);
      saltB = Long.reverse(864691128455135232L);
      indexA = (1 >>> 0 | 1 << ~0 + 1) & ~0;
      saltC = Long.reverse(6672077800795816960L);
      saltD = Long.reverse(864691128455135232L);
      indexB = Integer.reverse(1073741824);
      saltE = Long.reverse(6672077800795816960L);
      saltF = Long.reverse(864691128455135232L);
      offsetA = 393216 >>> 81 | 393216 << ~81 + 1;
      saltG = Long.reverse(5807386672340681728L);
      stringCount = (1024 >>> 200 | 1024 << ~200 + 1) & ~0;
      encryptedCount = Integer.reverse(536870912);
      decryptedStrings = new String[stringCount];
      encryptedStrings = new String[encryptedCount];
      initStringTables();
   }

   /**
    * Fills encryptedStrings with the Base64 entries that a(int,long) later decrypts on demand.
    */
   static void initStringTables() {
      try {
         seedKey = 9619056384534842L;
         long desKey = seedKey ^ 0xeccc20515ca0bf35L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(desKey >>> 56));

         for(int pos = 1; pos < 8; ++pos) {
            keyBytes[pos] = (byte)((int)(desKey << pos * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int tableCount = 1;

         for(int table = 0; table < tableCount; ++table) {
            switch (table) {
               case 0:
                  encryptedStrings[0] = Decoder12.decodeEntry("", (byte)28, 65);
                  encryptedStrings[1] = MessageDecoderE.decodeEntry("", (byte)28, 70);
                  encryptedStrings[2] = StringDecoder1.decodeEntry("", (byte)28, 66);
                  encryptedStrings[3] = Decoder12.decodeTailEntry("", (byte)28, 68);
                  break;
               case 1:
                  encryptedStrings[0] = Decoder2.decodeEntry("", (byte)28, 70);
                  encryptedStrings[1] = CodeDecoder.decodeEntry("", (byte)28, 66);
                  encryptedStrings[2] = ChatStrings.decodeEntry("", (byte)28, 70);
                  encryptedStrings[3] = Decoder5.decodeEntry("", (byte)28, 68);
                  break;
               case 2:
                  encryptedStrings[0] = Decryptor.decodeEntry("", (byte)28, 66);
                  break;
               case 4:
                  encryptedStrings[0] = DescriptorDecoder.decodeEntry("", (byte)28, 65);
                  break;
               default:
                  break;
            }
         }

      } catch (Throwable thrown) {
         // Any throwable, checked ones included, leaves unchanged; escaping a static initializer,
         // a non-Error becomes an ExceptionInInitializerError.
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Has the shape of an invokedynamic bootstrap (lookup, name, type) and binds the call site to
    * the static method a, adapted by asType to the type the caller asks for.
    */
   static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(ChannelGuard5.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Decryptor.decodeDescriptor("", (byte)80, 67), ChannelGuard5.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Any lookup or adaptation failure becomes a RuntimeException whose message carries the
         // requested name and type.
         throw new RuntimeException(ConfigStrings.decodeMessage("", (byte)80, 66) + name + StringDecryptor7.decodeMessage("", (byte)80, 70) + type.toString(), e);
      }
   }

   /**
    * The unchecked cast to T lets a checked exception be thrown without a throws clause; the
    * RuntimeException return type lets callers write throw rethrowUnchecked(...).
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Uses cell 0: the call site is linked on the first call, and later calls reuse it or rethrow
    * the cached LinkageError.
    */
   private static String decodeMessageStart(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the target type to be exactly (int,long)String, which decodeType
         // supplies and CallSiteLinkage.site checks.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the bootstrap handle shared by all four decode helpers, so it is looked up at
    * most once; a reflective failure is turned into a LinkageError and cached.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ChannelGuard5.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Every decode helper requests this (int,long)String type, the same shape as a(int,long).
    */
   private static MethodType decodeType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same linking pattern as decodeMessageStart, but on cell 2.
    */
   private static String decodeMessageEnd(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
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

   /**
    * Same linking pattern, on cell 3.
    */
   private static String decodeErrorStart(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same linking pattern, on cell 4.
    */
   private static String decodeExceptionMessage(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Caches either a linked value or the LinkageError raised while linking, one per cell index.
    */
   private static final class CallSiteLinkage {
      /**
       * Five cells: 0, 2, 3 and 4 hold the call sites of the four decode helpers, and 1 holds the
       * bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only into an empty cell, so under a race the first result wins and
       * every caller gets that stored entry back.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cached failure is thrown again on each access instead of linking again.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] must be the requested MethodType; a result that is not a CallSite, or whose
       * target type differs, is rejected.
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
            // Errors pass through unchanged; any other throwable from the bootstrap is wrapped in
            // BootstrapMethodError.
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters whose first is a Lookup; the result is
       * passed through identity on the class in arguments[2], which casts it to that class.
       */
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

      /**
       * Maps reflective failures to their linkage errors, for example NoSuchMethodException to
       * NoSuchMethodError; any other type becomes IncompatibleClassChangeError, and a cause that
       * is already a LinkageError is returned as is.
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

            // The new error's cause is the original exception's cause, or the exception itself
            // when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as rethrowUnchecked, so call sites can throw any cached or
       * invocation failure unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
