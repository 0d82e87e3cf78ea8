/*
 * Provides a remote-database form of AbstractDataSourceFactory that fills a HikariConfig with a
 * driver class name, a JDBC URL and credentials. The fixed parts of the URL and the driver name
 * are stored encrypted: the static initializer fills encodedStrings2, and decryptPart0 through
 * decryptPart3 each link a MutableCallSite through bootstrapHandle and invoke it with an index and
 * seed taken from the static fields. The linked target has the (int, long) to String shape of a,
 * which DES-decrypts one Base64 entry and caches the text in decodedCache. CallLinkage keeps each
 * link outcome once in a shared atomic array, so later calls reuse it or rethrow the same error.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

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
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The static initializer must allocate decodedCache and encodedStrings2 before it calls
 * initEncodedStrings, because that method writes into encodedStrings2 by index; reordering those
 * lines would fail with a NullPointerException during class initialization.
 */
public class DatabaseConnectionFactory extends AbstractDataSourceFactory {
   private static String[] encodedStrings2;
   private static long maskP;
   private static long seedHighA;
   private static long keyHighPart;
   private static long seedL;
   private static int maskO;
   private static long keyLowPart;
   private static long seedLowA;
   private static int encodedSize;
   private static int seedM;
   private static String[] decodedCache;
   private static int cacheSize;
   private static long keyMidPart;
   private static int seedQ;
   private static int nullCountJ;
   private static long cachedLinks;
   private static int driverNameIndex = Integer.reverse(0);

   static {
      keyLowPart = Long.reverse(-1266261716981401389L);
      keyMidPart = Long.reverse(-8502796096475496448L);
      nullCountJ = (8388608 >>> 151 | 8388608 << ~151 + 1) & ~0;
      seedLowA = Long.reverse(-1266261716981401389L);
      seedL = Long.reverse(-8502796096475496448L);
      seedM = 64 >>> 37 | 64 << -37;
      maskO = (-1 >>> 168 | -1 << -168) & ~0;
      maskP = Long.reverse(7236534379494095059L);
      seedQ = Integer.reverse(-1073741824);
      seedHighA = Long.reverse(-1266261716981401389L);
      keyHighPart = Long.reverse(-8502796096475496448L);
      cacheSize = (16 >>> 226 | 16 << -226) & ~0;
      encodedSize = (1 >>> 222 | 1 << -222) & ~0;
      decodedCache = new String[cacheSize];
      encodedStrings2 = new String[encodedSize];
      initEncodedStrings();
   }

   // Bootstrap for the string call sites: binds them to the static decryptor "a".
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The looked-up handle is adapted with asType to the call site's type, so the site's
         // target must be convertible to what the caller passes to invokeExact; any lookup or
         // conversion failure is wrapped with the requested name and type in the message.
         return new MutableCallSite(lookup.findStatic(DatabaseConnectionFactory.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte)66, 68), DatabaseConnectionFactory.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(BootstrapMessageDecoder.decode("", (byte)66, 66) + name + TypeMessageDecoder.decode("", (byte)66, 65) + type.toString(), e);
      }
   }

   // Decrypts the encoded string at the given index once and caches it; looked up by name from bootstrap.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The DES key is derived from the caller's seed, so an entry decrypts correctly only when
      // its caller passes the matching seed; another seed gives different bytes or a
      // BadPaddingException.
      long key = seed ^ 81L ^ 0xf388e523d76e69ccL;
      // Decryption runs only on the first request for an index; later calls return the cached
      // String. Concurrent first calls may each decrypt, but they store the same text.
      if (decodedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherMessageDecoder.decode("", (byte)113, 69));
         }

         byte[] keyBytes = new byte[8];
         // The 64-bit key is split most significant byte first: for key 0x0102030405060708,
         // keyBytes becomes {1, 2, 3, 4, 5, 6, 7, 8}, since shifting left by position*8 and then
         // right by 56 isolates byte number position.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, matching the DES block
         // size.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored entry is Base64 text; decoding and decryption errors propagate through the
         // checked exceptions this method declares.
         byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(encodedStrings2[index]));
         decodedCache[index] = new String(decrypted, StandardCharsets.UTF_8);
      }

      return decodedCache[index];
   }

   public static DatabaseConnectionFactory create(AntiBotContext2<?> context, PoolProperties props) {
      // Delegates with a null customizer, so no caller hook is applied to the HikariConfig.
      return create(context, props, null);
   }

   public static DatabaseConnectionFactory create(AntiBotContext2<?> context, PoolProperties props, Consumer<HikariConfig> customizer) {
      // This path always passes BootstrapHandles.PRIMARY, while createWithoutConsumer passes
      // SECONDARY; both reach the same private constructor.
      return new DatabaseConnectionFactory(context, props, customizer, BootstrapHandles.PRIMARY);
   }

   @Override
   protected String getJdbcUrl(PoolProperties props) {
      // The URL is built as a fixed prefix, host, a fixed separator, port, another fixed separator
      // and the token, in that order. Each fixed part goes through its own call-site cell, and its
      // index and seed come from the static fields set when the class loads.
      return decryptPart0(nullCountJ, seedLowA ^ seedL) + props.getHost() + decryptPart1(seedM & maskO, maskP) + props.getPort() + decryptPart2(seedQ, seedHighA ^ keyHighPart) + props.getToken();
   }

   @Override
   protected String getDriverClassName() {
      // Uses call-site cell 4; its index and seed also come from the static fields.
      return decryptPart3(driverNameIndex, keyLowPart ^ keyMidPart);
   }

   private static void initEncodedStrings() {
      try {
         cachedLinks = -3810707849132460425L;
         long key = cachedLinks ^ 0xf388e523d76e69ccL;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
         }

         // The cipher is prepared the same way as in a: the key comes from cachedLinks, is split
         // high byte first, and is paired with a zero IV.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;

         // With count set to 1, the loop runs only slot 0, which fills entries 0 to 3; a later
         // reads these entries by index.
         for(int slot = 0; slot < count; ++slot) {
            switch (slot) {
               case 0:
                  encodedStrings2[0] = DriverNameDecoder.decode("", (byte)124, 67);
                  encodedStrings2[1] = UrlPrefixDecoder.decode("", (byte)124, 68);
                  encodedStrings2[2] = HostSeparatorDecoder.decode("", (byte)124, 69);
                  encodedStrings2[3] = PortSeparatorDecoder.decode("", (byte)124, 68);
                  break;
               case 1:
                  encodedStrings2[0] = CipherMessageDecoder.decodeAlternate("", (byte)124, 68);
                  encodedStrings2[1] = AlternateUrlPrefixDecoder.decode("", (byte)124, 65);
                  encodedStrings2[2] = AlternateHostSeparatorDecoder.decode("", (byte)124, 69);
                  encodedStrings2[3] = AlternatePortSeparatorDecoder.decode("", (byte)124, 69);
                  break;
               case 2:
                  encodedStrings2[0] = AlternateDriverNameDecoder.decode("", (byte)124, 65);
                  break;
               case 4:
                  encodedStrings2[0] = HostSeparatorDecoder.decodeAlternate("", (byte)124, 65);
            }
         }
      } catch (Throwable thrown) {
         // Rethrows without wrapping. Any non-Error throwable that escapes the static initializer
         // reaches the JVM as an ExceptionInInitializerError.
         throw rethrow(thrown);
      }

   }

   @Override
   protected void configurePool(HikariConfig cfg, PoolProperties props) {
      // The driver class name and URL come from the decrypted fixed text, while the username and
      // password are taken directly from props.
      cfg.setDriverClassName(this.getDriverClassName());
      cfg.setJdbcUrl(this.getJdbcUrl(props));
      cfg.setUsername(props.getSecret());
      cfg.setPassword(props.getIdentifier());
   }

   public static DatabaseConnectionFactory createWithoutConsumer(AntiBotContext2<?> context, PoolProperties props) {
      return new DatabaseConnectionFactory(context, props, null, BootstrapHandles.SECONDARY);
   }

   private DatabaseConnectionFactory(AntiBotContext2<?> context, PoolProperties props, Consumer<HikariConfig> customizer, BootstrapHandles boot) {
      super(DatabaseType.REMOTE, context, props, customizer, boot);
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as an unchecked type at the call site, so checked throwables pass through
      // without a throws clause. The RuntimeException return type only lets callers write throw
      // rethrow(x) to satisfy flow analysis.
      throw (T) thrown;
   }

   // Lazily links call site 0 and returns the decrypted string for it.
   private static String decryptPart0(int index, long seed) {
      // Cell 0 belongs to this method. A missing link is created once, and a LinkageError is
      // stored instead of a value, so each later call rethrows that same error without retrying.
      CallLinkage linked = CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String shape that decryptType describes; the
         // String cast and the primitive arguments must stay as written, or a
         // WrongMethodTypeException is thrown.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         // Errors and checked exceptions from the target reach the caller unchanged.
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the shared bootstrap handle. It is looked up with the (Lookup, String,
      // MethodType) to Object signature, which bootstrap has.
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(DatabaseConnectionFactory.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // A reflective failure is converted into the matching LinkageError, so it can be
            // cached and rethrown like a link failure.
            linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decryptPart1(int index, long seed) {
      CallLinkage linked = CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            // Same pattern as decryptPart0, but on cell 2.
            linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decryptPart2(int index, long seed) {
      CallLinkage linked = CallLinkage.cells.get(3);
      if (linked == null) {
         try {
            // Same pattern as decryptPart0, but on cell 3.
            linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decryptPart3(int index, long seed) {
      CallLinkage linked = CallLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   // Holds the once-resolved linkage result (value or error) of each call site.
   private static final class CallLinkage {
      /**
       * There are five cells: 0, 2, 3 and 4 for decryptPart0 to decryptPart3, and 1 for the
       * bootstrap handle. Each cell is written at most once.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet lets the first writer win. A thread that loses the race reads back and
         // uses the winner's entry, so all callers share one outcome per cell.
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored error is thrown on every access, never just the first, so a failed link stays
         // failed.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            // arguments[2] is the requested MethodType, because callers pass lookup, name and type
            // in that order. The made site must be a CallSite whose target type is exactly that
            // type.
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through unchanged, while any other throwable is wrapped in a
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The handle must take at least two parameters with a Lookup first, or a
            // BootstrapMethodError is thrown before it is invoked.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               // Passing the result through identity on the Class in arguments[2] casts it to that
               // type, so a mismatched result fails there.
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is. Otherwise the exception is mapped by type, for
         // example a NoSuchMethodException becomes a NoSuchMethodError, and any other type becomes
         // an IncompatibleClassChangeError.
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

            // The cause is the original cause if present, otherwise the reflective exception
            // itself, so the stack trace keeps the lookup failure.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Same unchecked rethrow as rethrow, used by the call-site methods to pass on target
         // throwables unchanged.
         throw (T) thrown;
      }
   }
}
