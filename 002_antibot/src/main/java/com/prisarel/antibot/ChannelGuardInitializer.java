/*
 * Guards new Netty channels: unless the injector is disabled, a channel whose address the filter
 * does not allow gets ChannelProbeHandler at the head of its pipeline and a queued recheck that
 * later either closes it or removes the probe. Log messages come from an encrypted string table
 * that a(int, long) decrypts once and caches. The resolveString methods reach a(int, long) through
 * call sites made by bootstrap, each linked once and memoised, with any link failure stored in
 * CallSiteLinkage.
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
import java.net.SocketAddress;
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

class ChannelGuardInitializer extends ChannelInitializer<Channel> {
   /**
    * These index, key and mask values are computed once at class initialisation and select the
    * table entry and key for each log message.
    */
   private static int handlerSlot = Integer.reverse(0);
   private static int failureIndex = Integer.reverse(0);
   private static int failureMask = (-1 >>> 166 | -1 << ~166 + 1) & ~0;
   private static long failureKey = Long.reverse(-6328431435244184928L);
   private static int failureArgCount = 0 >>> 206 | 0 << -206;
   private static int exceptionIndex = 67108864 >>> 122 | 67108864 << -122;
   private static long exceptionKey = Long.reverse(-6328431435244184928L);
   private static int exceptionArgCount = (0 >>> 176 | 0 << -176) & ~0;
   private static int rejectPrefixIndex = (134217728 >>> 122 | 134217728 << -122) & ~0;
   private static long rejectPrefixKey = Long.reverse(-6328431435244184928L);
   private static int rejectSuffixIndex = Integer.reverse(-1073741824);
   private static long rejectSuffixKey = Long.reverse(-2293206169120220512L);
   private static long rejectSuffixMask = Long.reverse(5188146770730811392L);
   private static int rejectArgCount = (0 >>> 205 | 0 << -205) & ~0;
   private static int cacheSize = (16384 >>> 236 | 16384 << ~236 + 1) & ~0;
   private static int encryptedCount = (8 >>> 1 | 8 << -1) & ~0;
   private static int handlerCount = 128 >>> 39 | 128 << ~39 + 1;
   /**
    * decrypted caches plaintext by index, parallel to encrypted; a null slot means that entry has
    * not been decrypted yet.
    */
   private static String[] decrypted = new String[cacheSize];
   private static String[] encrypted = new String[encryptedCount];
   /**
    * Shared injector whose disabled flag and filter are read for every channel.
    */
   final ChannelInjector core;
   private static long keySeed = 386002496740865031L;

   ChannelGuardInitializer(ChannelInjector core) {
      super();
      this.core = core;
   }

   // Decrypts the string stored at the given index once and caches the result.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Mixing with fixed constants means a given key always yields the same derived key.
      long mixedKey = key ^ 0x12L ^ 0x77ec442ca388341bL;
      if (decrypted[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Failure to obtain the cipher or key factory is rethrown unchecked, without its
            // cause.
            throw new RuntimeException(ErrorStrings.decode("", (byte)93, 68));
         }

         // Splits mixedKey into eight big-endian bytes: for 0x0102030405060708, i = 1 shifts left
         // 8 then right 56 to give 0x02, and the array becomes 1 through 8.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(mixedKey >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(mixedKey << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the entry is Base64-decoded, decrypted and read as
         // UTF-8, then cached for later calls.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
      }

      return decrypted[index];
   }

   /**
    * The channel is closed before the cause is logged.
    */
   public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
      context.close();
      Logger2.error(resolveString0(exceptionIndex, exceptionKey), cause, new Object[exceptionArgCount]);
   }

   protected void initChannel(Channel channel) {
      try {
         // A disabled injector leaves every channel without the probe.
         if (this.core.disabled) {
            return;
         }

         SocketAddress remote = channel.remoteAddress();
         SocketAddress address;
         // Without a remote address the parent's local address is checked; a channel with neither
         // would throw here and be logged by the catch below.
         if (remote == null) {
            address = channel.parent().localAddress();
         } else {
            address = remote;
         }

         if (this.core.filter.isAllowed(channel, address)) {
            return;
         }

         ChannelPipeline pipeline = channel.pipeline();
         // addFirst puts the probe ahead of every handler already in the pipeline, so it sees
         // inbound events first.
         ChannelHandler[] handlers = new ChannelHandler[handlerCount];
         handlers[handlerSlot] = ChannelProbeHandler.handler;
         pipeline.addFirst(handlers);
         // Queued on the channel's event loop, the recheck runs after initChannel returns: a
         // still-rejected channel is logged, with its description between the prefix and suffix
         // messages, and closed; otherwise the probe is removed by class.
         channel.eventLoop().execute(() -> {
            if (!this.core.filter.isAllowed(channel, address)) {
               // Only the suffix key is derived, as rejectSuffixKey XOR rejectSuffixMask.
               Logger2.warn(resolveString1(rejectPrefixIndex, rejectPrefixKey) + channel + resolveString2(rejectSuffixIndex, rejectSuffixKey ^ rejectSuffixMask), new Object[rejectArgCount]);
               channel.close();
            } else {
               channel.pipeline().remove(ChannelProbeHandler.class);
            }
         });
      } catch (Exception e) {
         // Setup exceptions are logged with the channel appended; the message index is
         // failureIndex masked by failureMask.
         Logger2.error(resolveString3(failureIndex & failureMask, failureKey) + channel, e, new Object[failureArgCount]);
      }
   }

   // Links a string call site to the decrypting method a(int, long).
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      // The handle is adapted with asType to the requested site type; any failure becomes a
      // RuntimeException naming that name and type, keeping the original as cause.
      try {
         return new MutableCallSite(
            lookup.findStatic(
                  ChannelGuardInitializer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD.decode("", (byte)92, 66), ChannelGuardInitializer.class.getClassLoader())
               )
               .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(StringDecoder4.decode("", (byte)92, 70) + name + MessageStrings.decode("", (byte)92, 69) + type.toString(), e);
      }
   }

   static {
      // At class load, builds a decrypting cipher from keySeed with the same byte split as a(int,
      // long), then fills encrypted[0] through encrypted[3] in pass 0.
      try {
         byte[] emptyName = new byte[0];
         long seed = keySeed ^ 0x77ec442ca388341bL;
         Cipher cipher = Cipher.getInstance(new String(emptyName, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(seed >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(seed << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         int passes = 1;
         for (int pass = 0; pass < passes; pass++) {
            switch (pass) {
               case 0:
                  encrypted[0] = ConfigStrings.decode("", (byte)116, 67);
                  encrypted[1] = BlockDecryptor.decode("", (byte)116, 70);
                  encrypted[2] = AlgorithmStrings.decode("", (byte)116, 68);
                  encrypted[3] = CipherStrings.decode("", (byte)116, 67);
                  break;
               case 1:
                  encrypted[0] = StringDecoderA2.decode("", (byte)116, 68);
                  encrypted[1] = StringDecoderA.decode("", (byte)116, 66);
                  encrypted[2] = ChatStrings.decode("", (byte)116, 66);
                  encrypted[3] = AlgorithmStrings.decodeText("", (byte)116, 70);
                  break;
               case 2:
                  encrypted[0] = BaseDecryptorC.decode("", (byte)116, 69);
                  break;
               case 4:
                  encrypted[0] = StringDecoder4.decodeText("", (byte)116, 69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable e) {
         // Rethrown unwrapped; the JVM reports non-Error failures here as
         // ExceptionInInitializerError.
         throw wrapRethrow(e);
      }
   }

   /**
    * Rethrows cause unchecked via generic erasure; it never returns, so callers write throw before
    * it.
    */
   private static <T extends Throwable> RuntimeException wrapRethrow(Throwable cause) throws T {
      throw (T) cause;
   }

   /**
    * First use links cell 0 through the bootstrap handle and caches the site, or caches the
    * LinkageError so later calls rethrow it rather than relink; invokeExact needs the exact (int,
    * long) String type that site() checked.
    */
   private static String resolveString0(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               0, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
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

   /**
    * Cell 1 caches the bootstrap handle shared by all four string sites; reflective failures
    * become LinkageErrors via failure() and are cached too.
    */
   private static MethodHandle resolveHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               1,
               MethodHandles.lookup().findStatic(ChannelGuardInitializer.class, "", bootstrapType()),
               null
            );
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
    * Every string site must expose this (int, long) String type, matching a(int, long).
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same scheme as resolveString0, on cell 2, for the rejection prefix.
    */
   private static String resolveString1(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               2, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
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
    * Cell 3 variant, for the rejection suffix.
    */
   private static String resolveString2(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               3, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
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
    * Cell 4 variant, for the setup failure message.
    */
   private static String resolveString3(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               4, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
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
    * Holds one link result, value or error, per cell; cells 0 and 2 to 4 hold string call sites,
    * and cell 1 holds the bootstrap handle.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<ChannelGuardInitializer.CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static ChannelGuardInitializer.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet from null lets the first linker win; a racing thread returns the winner's
         // entry, so all callers share one site.
         cells.compareAndSet(cell, null, new ChannelGuardInitializer.CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is rethrown on every call, so a failed link fails the same way each time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Accepts the bootstrap result only as a CallSite whose target type equals arguments[2], the
       * requested type; other results and non-Error throwables end up as BootstrapMethodError,
       * while Errors pass through.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
               if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                  return made;
               } else {
                  throw new WrongMethodTypeException();
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters and Lookup first, then adapts its result
       * through an identity handle of the Class in arguments[2].
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * An existing LinkageError cause is returned as is; otherwise access, missing-method and
       * missing-field exceptions map to their Error counterparts and anything else to
       * IncompatibleClassChangeError, with the underlying cause attached.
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as wrapRethrow, so invokeExact failures keep their original type.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
