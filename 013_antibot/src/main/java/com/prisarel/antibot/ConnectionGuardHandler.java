/*
 * Guards a network connection by installing a handshake handler, keyed by the connector's public
 * key, when the channel becomes active. It clears that handler and resets the connector when the
 * channel goes inactive. Exceptions are logged with text assembled from strings that are
 * Base64-decoded and DES-decrypted on first use. The static initializer fills the encoded table,
 * and each label method links a call site once through a Linkage cell. That call site invokes the
 * cached decryptor with an index and key, so the encoded table must be filled before any label
 * method runs.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.ReadTimeoutException;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Uses the handler and session state and the setHandler/getHandler methods inherited from
 * AbstractMessageHandler. This class only decides when the handshake handler is installed or
 * removed, and how failures are reported.
 */
public class ConnectionGuardHandler extends AbstractMessageHandler {
   /**
    * Each log fragment has an index into decoded/encoded, a long key and sometimes a mask.
    * handleException combines them as index & indexMask and key ^ keyMask before passing them on,
    * so changing one field of a pair changes which string is read or how it is decrypted.
    */
   private static int errorSuffixIndex;
   private static int ioTypeIndex;
   private static int decodedCount;
   private static long timeoutKey;
   private static int errorSuffixIndexMask;
   private static int errorMessageIndex;
   private static int encodedCount;
   private static String[] decoded;
   private static long ioMessageKey;
   private static long errorTypeMask;
   private static String[] encoded;
   private static long errorSuffixKey;
   /**
    * Shifting and or-ing zero yields zero whatever the shift counts, so the timeout notice reads
    * slot 0.
    */
   private static int timeoutIndex = 0 >>> 81 | 0 << ~81 + 1;
   private static long ioHandlerKey;
   private static int errorHandlerIndex;
   private static long errorTypeKey;
   private static long errorMessageKey;
   private static int errorMessageIndexMask;
   private static long ioSuffixKey;
   private static long errorHandlerKey;
   private static int ioMessageIndex;
   /**
    * Final and set only by the constructor; it supplies the public key for the handshake and is
    * reset when the channel closes.
    */
   private final BotShieldConnector connector;
   private static int ioHandlerIndex;
   private static int ioTypeIndexMask;
   private static long ioTypeKey;
   private static int errorTypeIndex;
   private static int ioSuffixIndex;
   /**
    * Assigned inside loadEncodedStrings, where it is XORed with a fixed constant to form the table
    * key.
    */
   private static long seed;
   private static int ioMessageIndexMask;
   private static long errorHandlerMask;

   static {
      // Every value is computed by bit reversal or shifting at class load. decodedCount and
      // encodedCount size the two arrays, so each index handed to the decryptor must stay below
      // them.
      timeoutKey = Long.reverse(7242902027858355478L);
      errorTypeIndex = Integer.reverse(Integer.MIN_VALUE);
      errorTypeKey = Long.reverse(-4718658582437681898L);
      errorTypeMask = Long.reverse(-2738188573441261568L);
      errorMessageIndex = Integer.reverse(1073741824);
      errorMessageIndexMask = Integer.reverse(-1);
      errorMessageKey = Long.reverse(7242902027858355478L);
      errorHandlerIndex = Integer.reverse(-1073741824);
      errorHandlerKey = Long.reverse(-4718658582437681898L);
      errorHandlerMask = Long.reverse(-2738188573441261568L);
      errorSuffixIndex = Integer.reverse(536870912);
      errorSuffixIndexMask = Integer.reverse(-1);
      errorSuffixKey = Long.reverse(7242902027858355478L);
      ioTypeIndex = (2621440 >>> 211 | 2621440 << ~211 + 1) & ~0;
      ioTypeIndexMask = Integer.reverse(-1);
      ioTypeKey = Long.reverse(7242902027858355478L);
      ioMessageIndex = Integer.reverse(1610612736);
      ioMessageIndexMask = (-1 >>> 176 | -1 << ~176 + 1) & ~0;
      ioMessageKey = Long.reverse(7242902027858355478L);
      ioHandlerIndex = Integer.reverse(-536870912);
      ioHandlerKey = Long.reverse(7242902027858355478L);
      ioSuffixIndex = (32768 >>> 44 | 32768 << -44) & ~0;
      ioSuffixKey = Long.reverse(7242902027858355478L);
      decodedCount = Integer.reverse(-1879048192);
      encodedCount = (589824 >>> 208 | 589824 << -208) & ~0;
      // decoded starts with every slot null, and a null slot means that string has not been
      // decrypted yet.
      decoded = new String[decodedCount];
      encoded = new String[encodedCount];
      // Must run after both arrays exist, because it writes into encoded and would fail on a null
      // array.
      loadEncodedStrings();
   }

   @Override
   public void channelActive(@Nonnull ChannelHandlerContext context) {
      // Only installs the handshake when no handler is set yet, so a repeated activation leaves an
      // existing handler in place.
      if (handler == null) {
         // The session wrapper is created before setHandler so it already exists when the new
         // handler is installed.
         session = new ChannelWrapper(context.channel());
         setHandler(new HandshakeHandler(connector.getPublicKey(), this));
      }
   }

   public ConnectionGuardHandler(BotShieldConnector connector) {
      this.connector = connector;
   }

   @Override
   public void handleException(ChannelHandlerContext context, Throwable e) {
      // The flag is read once and gates the timeout and IO branches only. Non-IO errors are logged
      // whatever its value.
      boolean enabled = Logger2.joinAllowedFlag();
      // A read timeout yields at most a short notice and returns without logging the throwable.
      if (e instanceof ReadTimeoutException) {
         if (enabled) {
            Logger2.logMessage(timeoutNotice(timeoutIndex, timeoutKey));
         }
         return;
      }
      // Anything that is not an IOException is logged as an error together with the throwable. The
      // message interleaves four decoded fragments with the exception's simple class name, its
      // message and the current handler's class name.
      if (!(e instanceof IOException)) {
         Logger2.logError(errorTypeLabel(errorTypeIndex, errorTypeKey ^ errorTypeMask) + e.getClass().getSimpleName()
               + errorMessageLabel(errorMessageIndex & errorMessageIndexMask, errorMessageKey) + e.getMessage()
               + errorHandlerLabel(errorHandlerIndex, errorHandlerKey ^ errorHandlerMask) + getHandler().getClass().getName()
               + errorSuffix(errorSuffixIndex & errorSuffixIndexMask, errorSuffixKey),
               e);
      } else if (enabled) {
         // IO exceptions use the same layout from a second set of fragments but omit the
         // throwable, and are only written when the flag is set.
         Logger2.logMessage(ioTypeLabel(ioTypeIndex & ioTypeIndexMask, ioTypeKey) + e.getClass().getSimpleName()
               + ioMessageLabel(ioMessageIndex & ioMessageIndexMask, ioMessageKey) + e.getMessage()
               + ioHandlerLabel(ioHandlerIndex, ioHandlerKey) + getHandler().getClass().getName()
               + ioSuffix(ioSuffixIndex, ioSuffixKey));
      }
   }

   // Decrypts the string at the given index once and caches it.
   private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key argument is treated as a mask: it is XORed with two constants to give the
      // DES key material.
      long key = mask ^ 0x5bL ^ 0x9ea8dfe4539b3df6L;
      // Decrypts only on the first request for an index; later calls return the cached string
      // directly.
      if (decoded[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Failing to obtain the cipher or key factory becomes an unchecked RuntimeException,
            // so callers see no checked lookup exception.
            throw new RuntimeException(CipherErrors.fetchText("",
                  (byte) 111, 67));
         }
         // Splits the 64-bit key into eight big-endian bytes. For position 1, shifting left by 8
         // drops the top byte and >>> 56 leaves the original bits 55 to 48.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes and the secret comes from a
         // DES key spec over the derived bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored entry, decrypts it and reads the result as UTF-8, then caches
         // it in decoded under the same index.
         decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
      }
      return decoded[index];
   }

   // Fills the table of encrypted strings.
   private static void loadEncodedStrings() {
      try {
         // The seed is assigned here, not in its declaration, so it is set before the key is
         // derived from it on this path.
         seed = 7540202840471355773L;
         long key = seed ^ 0x9ea8dfe4539b3df6L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;
         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  // Writes slots 0 through 8, so encodedCount must be at least 9 or this throws
                  // ArrayIndexOutOfBoundsException during class load.
                  encoded[0] = TextLedger.lookupText("",
                        (byte) 13, 68);
                  encoded[1] = TextArchive.fetchText("",
                        (byte) 13, 67);
                  encoded[2] = TextCatalog.resolveText("",
                        (byte) 13, 69);
                  encoded[3] = DescriptorDecoder.resolveText("",
                        (byte) 13, 69);
                  encoded[4] = TextRegistry.resolveText("",
                        (byte) 13, 69);
                  encoded[5] = TextVault.readText("",
                        (byte) 13, 65);
                  encoded[6] = TextArchive.loadText("",
                        (byte) 13, 66);
                  encoded[7] = TextDepot.lookupText("",
                        (byte) 13, 68);
                  encoded[8] = TextFolio.readText("",
                        (byte) 13, 65);
                  break;
               case 1:
                  encoded[0] = TextRoster.loadText("",
                        (byte) 13, 66);
                  encoded[1] = TextCatalog.readText("",
                        (byte) 13, 65);
                  encoded[2] = TextFolio.resolveText("",
                        (byte) 13, 69);
                  encoded[3] = TextRoster.resolveText("",
                        (byte) 13, 69);
                  encoded[4] = TextManifest.loadText("",
                        (byte) 13, 66);
                  encoded[5] = TextAlmanac.loadText("",
                        (byte) 13, 66);
                  encoded[6] = TextDigest.readText("",
                        (byte) 13, 65);
                  encoded[7] = TextChronicle.lookupText("",
                        (byte) 13, 68);
                  encoded[8] = TextFolio.resolveText("",
                        (byte) 13, 69);
                  break;
               case 2:
                  encoded[0] = TextCodex.fetchText("",
                        (byte) 13, 67);
                  break;
               case 4:
                  encoded[0] = TextGlossary.fetchText("",
                        (byte) 13, 67);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the original throwable unchanged, checked or not. Thrown from the static
         // initializer, a non-Error exception reaches callers wrapped in
         // ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   public BotShieldConnector getConnector() {
      return connector;
   }

   // Links a call site to the string decryption method.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Finds a static method of this class whose name is built from a byte array and whose
         // descriptor comes from DescriptorDecoder. It adapts the method with asType to the
         // requested type and wraps it in a MutableCallSite.
         return new MutableCallSite(lookup.findStatic(ConnectionGuardHandler.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(DescriptorDecoder.resolveText("",
               (byte) 52, 69), ConnectionGuardHandler.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // A lookup failure becomes a RuntimeException whose message includes the requested name
         // and type, with the original exception kept as the cause.
         throw new RuntimeException(TextRoster.resolveText("",
               (byte) 52, 69) + name + TextChronicle.lookupText("", (byte) 52, 68)
               + type.toString(), e);
      }
   }

   @Override
   public void channelInactive(@Nonnull ChannelHandlerContext context) {
      // Drops the current handler before resetting the connector, so nothing handles messages for
      // the closed channel.
      setHandler(null);
      connector.reset();
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased, so this throws the given throwable as is while the compiler sees
      // no checked exception. The return type lets callers write throw rethrow(x).
      throw (T) thrown;
   }

   private static String timeoutNotice(int index, long key) {
      // Cell 0 holds this notice's call site. The first call links it through bootstrapHandle and
      // stores it, and a LinkageError is stored too, so every later call rethrows that same error.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact (int, long)String type built by decryptType, which is why
         // the arguments are int and long and the result is cast to String.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle to the bootstrap method that every label method shares.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup().findStatic(ConnectionGuardHandler.class, "", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are converted to a LinkageError so the cell can store them like
            // any other linkage failure.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // Matches the bootstrap method's signature (Lookup, String, MethodType) returning Object;
      // any mismatch makes findStatic fail.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      // Matches the decryptor's (int, long) parameters and String result, and is the type that
      // Linkage.site checks each call site against.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String errorTypeLabel(int index, long key) {
      // Same pattern as timeoutNotice but on cell 2. Each label method owns one cell: 0 and 2
      // through 9, with cell 1 reserved for the bootstrap handle.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String errorMessageLabel(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String errorHandlerLabel(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String errorSuffix(int index, long key) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String ioTypeLabel(int index, long key) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String ioMessageLabel(int index, long key) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String ioHandlerLabel(int index, long key) {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String ioSuffix(int index, long key) {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Holds one linked value or its linkage error per cell.
   private static final class Linkage {
      /**
       * Ten cells cover the bootstrap handle plus nine string call sites; a cell index of 10 or
       * more would throw.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // Only the first stored value wins. A thread that loses the race discards its own result
         // and returns the stored one, so all callers share one call site or one error.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored linkage failure is rethrown on each access instead of retrying the link.
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The arguments are lookup, name and type, so arguments[2] is the requested
            // MethodType.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            // Rejects a call site whose target type differs from the requested one, since
            // invokeExact would fail later anyway.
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
            // Requires at least two parameters with a Lookup first. The identity handle on
            // arguments[2], taken as a Class, then casts the bootstrap result to that class.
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
         // Reuses an existing LinkageError cause as is. Otherwise the default is
         // IncompatibleClassChangeError, and the later checks replace it; for example,
         // NoSuchMethodException becomes NoSuchMethodError with the same message.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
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
         // The cause is the original exception's cause, or the exception itself when it has none.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Same unchecked rethrow trick as the outer rethrow, used for failures from the linked
         // call sites.
         throw (T) thrown;
      }
   }
}
