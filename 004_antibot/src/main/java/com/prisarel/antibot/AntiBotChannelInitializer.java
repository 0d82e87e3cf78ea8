/*
 * Installs a connection filter on each new Netty channel: the manager's checker is asked about the
 * remote address, a failed check puts a shared filter handler at the front of the pipeline, and a
 * second check on the channel's event loop either closes the channel or removes that handler
 * again. Log messages come from a static table of Base64 ciphertext that is DES-decrypted on first
 * request and cached per index. Each message accessor links once, through atomic cells, to a call
 * site whose target is the decrypting method. The static block must size both tables and fill the
 * ciphertext before any accessor runs.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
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
import java.util.Base64;

class AntiBotChannelInitializer extends ChannelInitializer<Channel> {

    /**
     * Supplies the injected flag and the connection checker consulted for every channel.
     */
    final AntiBotManager manager;
    AntiBotChannelInitializer(AntiBotManager manager) {
        this.manager = manager;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The channel is closed before the message is built, so it is dropped even if logging
        // fails.
        ctx.close();
        // The index works out as Integer.reverse(0x80000000) = 1, and 1 & -1 = 1, because
        // packedInt25 is -1 rotated, which stays -1.
        ConsoleLogger.error(caughtMessage(packedLong73 & packedInt25, packedLong43), cause);
    }

    @Override
    protected void initChannel(Channel channel) {
        try {
            // Once the manager reports itself injected, channels pass through with no check and no
            // handler.
            if (manager.injected) {
                return;
            }

            // A channel can report a null remote address; the parent channel's local address is
            // then passed to the checker instead.
            SocketAddress remoteAddress = channel.remoteAddress();
            if (remoteAddress == null) {
                remoteAddress = channel.parent().localAddress();
            }

            // Only a failed first check installs the filter; channels that pass get no extra
            // handler.
            if (!manager.connectionChecker.check(channel, remoteAddress)) {
                ChannelPipeline pipeline = channel.pipeline();
                // The same handler instance goes into every flagged pipeline; placing it first
                // lets it see inbound events before any other handler.
                pipeline.addFirst(BotFilterHandler.instance);

                // The lambda needs an effectively final copy, since remoteAddress may be
                // reassigned above.
                SocketAddress finalRemoteAddress = remoteAddress;
                // The recheck is queued on the channel's own event loop, so it runs after
                // initChannel returns, on the thread that serves this channel.
                channel.eventLoop().execute(() -> {
                    if (!manager.connectionChecker.check(channel, finalRemoteAddress)) {
                        // Index 2 comes from Integer.reverse(0x40000000), and the suffix index is
                        // 3, so both halves of the line are separate table entries.
                        ConsoleLogger.log(rejectedPrefix(packedLong97, packedInt35 ^ packedLong90) + channel
                                + rejectedSuffix(packedInt139, decodedNames));
                        channel.close();
                        return;
                    }

                    // A second check that passes removes the handler by class, undoing the
                    // addFirst above.
                    channel.pipeline().remove(BotFilterHandler.class);
                });
            }
        } catch (Exception e) {
            // Failures from the checker or from pipeline edits are logged with the channel and not
            // rethrown; the index here is 0 & -1 = 0.
            ConsoleLogger.error(initFailureMessage(packedInt36 & packedLong64, packedInt31) + channel, e);
        }
    }

    /**
     * These fields are written only in the static block; the ints give table sizes and message
     * indices, and the longs give the seeds sent with them.
     */
    private static int packedInt65;
    private static long packedLong90;
    private static int packedLong73;
    private static long packedInt35;
    private static long packedInt31;
    private static int packedLong64;
    private static int packedLong97;
    private static long packedLong49;
    private static int packedLong29;
    private static int resourceLoader;
    /**
     * encodedTable holds Base64 ciphertext per message index, and cachedConfigSource holds the
     * decrypted text at the same index.
     */
    private static String[] encodedTable;
    private static int packedIntB;
    private static String[] cachedConfigSource;
    private static int packedInt25;
    private static long packedLong43;
    private static int packedInt139;
    private static int packedInt36;
    private static long decodedNames;

    static {
        packedIntB = 0;
        packedInt36 = Integer.reverse(0);
        packedLong64 = Integer.reverse(-0x1);
        packedInt31 = Long.reverse(-7932482475891732113L);
        packedLong73 = Integer.reverse(0x80000000);
        packedInt25 = -1 >>> 3 | -1 << -3;
        packedLong43 = Long.reverse(-7932482475891732113L);
        packedLong97 = Integer.reverse(0x40000000);
        packedInt35 = Long.reverse(-6203100218981461649L);
        packedLong90 = Long.reverse(0x3800000000000000L);
        packedInt139 = 0x00C00000;
        // Rotating 0x00C00000 right by 22 gives 3, because the left shift by 10 pushes both set
        // bits past bit 31.
        packedInt139 = packedInt139 >>> 22 | packedInt139 << ~22 + 1;
        decodedNames = Long.reverse(-7932482475891732113L);
        packedLong29 = Integer.reverse(0x20000000);
        packedInt65 = 0x00000200;
        // Java shift counts use only their low five bits, so 167 acts as 7 and -167 as 25: 0x200
        // >>> 7 is 4, and 0x200 << 25 overflows to 0, giving four entries.
        packedInt65 = packedInt65 >>> 167 | packedInt65 << -167;
        packedInt65 = packedInt65 & ~0;
        // Integer.reverse(0x20000000) moves bit 29 to bit 2, so the cache also has four slots,
        // matching encodedTable.
        cachedConfigSource = new String[packedLong29];
        encodedTable = new String[packedInt65];
        // Must run after both arrays exist, since it writes into encodedTable.
        initEncryptedStrings();
        resourceLoader = 0x00000800;
        resourceLoader = resourceLoader >>> 107 | resourceLoader << ~107 + 1;
    }

    /**
     * Builds a DES key and cipher, then fills encodedTable; the loop runs a single pass, so the
     * case 0 assignments supply all four entries.
     */
    private static void initEncryptedStrings() {
        try {
            packedLong49 = -681610644481091691L;
            long key = packedLong49 ^ 0xBEC504EB952571C5L;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are taken big-endian: shifting left by index*8 and then right by 56
            // isolates each next byte, so a key of 0x0102030405060708 yields 01 through 08.
            keyBytes[0] = (byte)(key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte)(key << index * 8 >>> 56);
            }
            // The IV is eight zero bytes, the same as the one used in a.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int i = 0 ; i < passes ; i++) {
                switch(i) {
                    case 0:
                        encodedTable[0] = StringDecoderC.decode("", (byte) 0x3f, 0x44);
                        encodedTable[1] = PathStringC.decode("", (byte) 0x3f, 0x43);
                        encodedTable[2] = ErrorMessageDecoder.decode("", (byte) 0x3f, 0x45);
                        encodedTable[3] = BootstrapTextsD.decode("", (byte) 0x3f, 0x45);
                        break;
                    case 1:
                        encodedTable[0] = DescriptorTexts.decode("", (byte) 0x3f, 0x45);
                        encodedTable[1] = BootstrapTextsB.decode("", (byte) 0x3f, 0x42);
                        encodedTable[2] = BootstrapTextsD.decrypt("", (byte) 0x3f, 0x44);
                        encodedTable[3] = ErrorMessageDecoder.decrypt("", (byte) 0x3f, 0x43);
                        break;
                    case 2:
                        encodedTable[0] = ErrorTextsA.decode("", (byte) 0x3f, 0x42);
                        break;
                    case 4:
                        encodedTable[0] = xTexts.decode("", (byte) 0x3f, 0x43);
                        break;
                }
            }
        }
        catch (Throwable e) {
            // rethrow throws the original throwable unchanged, without wrapping it or declaring
            // it.
            throw rethrow(e);
        }
    }

    // Decrypts the table entry at index once and caches the result
    private static String a(int index, long seed)
        throws
            java.security.InvalidAlgorithmParameterException,
            java.security.InvalidKeyException,
            java.security.spec.InvalidKeySpecException,
            javax.crypto.BadPaddingException,
            javax.crypto.IllegalBlockSizeException
    {
        // The key is mixed from the caller's seed and two constants, then laid out big-endian, as
        // in initEncryptedStrings.
        long key = seed ^ 0x1CL ^ 0xBEC504EB952571C5L;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string.
        if (cachedConfigSource[index] == null) {
            javax.crypto.Cipher cipher = null;
            javax.crypto.SecretKeyFactory keyFactory = null;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(BootstrapTextsB.decrypt("", (byte) 0x5c, 0x45));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }

            cipher
                .init(
                    javax.crypto.Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
                // The entry is Base64-decoded, decrypted and read as UTF-8; a bad seed surfaces as
                // BadPaddingException.
                cachedConfigSource[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
        }
        return cachedConfigSource[index];
    }

    // Bootstrap for the string call sites; binds them to the static method named by the byte array
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The method is located by a name built from a one-byte array and a descriptor from
            // BootstrapTextsD, then adapted with asType to the type the caller requested.
            return new MutableCallSite(lookup.findStatic(AntiBotChannelInitializer.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapTextsD.decode("", (byte) 0x10, 0x45),
                            AntiBotChannelInitializer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Link failures name the requested call site name and type in the message and keep the
            // cause.
            throw new RuntimeException(LinkFailureTexts.decode("", (byte) 0x10, 0x43) + name
                    + LinkFailureDetailTexts.decode("", (byte) 0x10, 0x45) + type.toString(), e);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so checked throwables escape without a
     * throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }
     /**
      * Uses cell 0; the first call links a call site, or records the LinkageError, and every later
      * call reuses that outcome.
      */
     private static String caughtMessage(int index, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if ( linked == null )
         try {
            CallSiteCache kept = CallSiteCache
               .keep(0,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            linked = kept;
         } catch ( LinkageError error ) {
            linked = CallSiteCache.keep(0,null,error);
         }

      try {
         // invokeExact needs the exact type (int,long)String; the String cast and the argument
         // types match decryptType.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index,seed);
      } catch ( Throwable thrown ) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the bootstrap handle shared by the four message accessors.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if ( linked == null ) {
         try {
            CallSiteCache kept = CallSiteCache
               .keep(
                  1,
                  MethodHandles.lookup()
                     .findStatic(
                        AntiBotChannelInitializer.class,
                        "",
                        bootstrapType()
                     ),
                  null
               );
            linked = kept;
         } catch ( ReflectiveOperationException error ) {
            // Reflective failures become LinkageErrors so they are cached and rethrown like other
            // link errors.
            linked = CallSiteCache.keep(1,null,CallSiteCache.failure(error));
         } catch ( LinkageError error ) {
            linked = CallSiteCache.keep(1,null,error);
         }
      }

      // get rethrows a cached error on every call, so a failed lookup is never retried.
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{
         MethodHandles.Lookup.class,
         String.class,
         MethodType.class
      };
      return MethodType.methodType(
         Object.class,
         parameters
      );
   }

   private static MethodType decryptType() {
      Class<?>[] parameters = new Class<?>[]{int.class,long.class};
      return MethodType.methodType(String.class,parameters);
   }

   private static final class CallSiteCache {
      /**
       * Five cells: 0 for caughtMessage, 1 for the bootstrap handle, 2 to 4 for rejectedPrefix,
       * rejectedSuffix and initFailureMessage.
       */
      static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps whichever result was stored first; a thread that loses the race
         // returns the winner's entry.
         cells.compareAndSet(cell,null,new CallSiteCache(value,error));
         return cells.get(cell);
      }

      Object get() {
         if ( error != null ) {
            throw error;
         } else {
            return value;
         }
      }

      /**
       * arguments must be lookup, name and MethodType, in that order, because index 2 is compared
       * with the target's type.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = (Object)bootstrap.invokeWithArguments(arguments);
            if ( made instanceof CallSite ) {
               if ( !((CallSite)made).getTarget().type().equals(arguments[2]) ) {
                  throw new WrongMethodTypeException();
               } else {
                  return made;
               }
            } else {
               throw new ClassCastException();
            }
         } catch ( Error error ) {
            // Errors pass through as they are, and any other throwable is wrapped in
            // BootstrapMethodError.
            throw error;
         } catch ( Throwable thrown ) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepts only bootstrap handles whose first parameter is a Lookup, and passes the
            // result through an identity handle of the class in arguments[2].
            if ( bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class ) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch ( Error error ) {
            throw error;
         } catch ( Throwable thrown ) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned directly; otherwise the exception type picks the
         // error, for example NoSuchMethodException becomes NoSuchMethodError with the same
         // message.
         if ( thrown.getCause() instanceof LinkageError ) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if ( thrown instanceof IllegalAccessException ) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if ( thrown instanceof NoSuchMethodException ) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if ( thrown instanceof NoSuchFieldException ) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the original's own cause when it has one, or else the original
            // exception.
            error.initCause(
               thrown.getCause() == null ? thrown : thrown.getCause()
            );
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }

   /**
    * Same linking pattern as caughtMessage, using cell 2.
    */
   private static String rejectedPrefix(int index, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if ( linked == null ) {
         try {
            CallSiteCache kept = CallSiteCache
               .keep(2,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            linked = kept;
         } catch ( LinkageError error ) {
            linked = CallSiteCache.keep(2,null,error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index,seed);
      } catch ( Throwable thrown ) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same linking pattern, using cell 3.
    */
   private static String rejectedSuffix(int index, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if ( linked == null ) {
         try {
            CallSiteCache kept = CallSiteCache
               .keep(3,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            linked = kept;
         } catch ( LinkageError error ) {
            linked = CallSiteCache.keep(3,null,error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index,seed);
      } catch ( Throwable thrown ) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same linking pattern, using cell 4.
    */
   private static String initFailureMessage(int index, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(4);
      if ( linked == null ) {
         try {
            CallSiteCache kept = CallSiteCache
               .keep(4,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            linked = kept;
         } catch ( LinkageError error ) {
            linked = CallSiteCache.keep(4,null,error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index,seed);
      } catch ( Throwable thrown ) {
         throw CallSiteCache.pass(thrown);
      }
   }
}
