/*
 * Acts as a log4j filter: once install() adds it to the root logger, it checks each message
 * against the filters held by FilterRegistry and denies the event when any of them matches. Each
 * filter overload reduces its input to a logger name, a text and a parameter array, and hands them
 * to filterText, which returns DENY or NEUTRAL. If a registered filter throws, the error is logged
 * with a message obtained through siteCall, and this instance stops filtering. siteCall links
 * lazily through handle and bootstrap, caching the results in BootstrapCache. The linked target
 * decrypts a Base64 string that the static block prepares through initKeys.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter.Result;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

public final class LogSpamFilter extends AbstractFilter {
   /**
    * Has length cacheSize, which is 0. It is used wherever no parameters exist, so registered
    * filters never receive a null array.
    */
   private static final Object[] EMPTY_ARGS;
   private static int siteIndex = 0;
   private static long siteKeyLow = Long.reverse(-4770420670811908740L);
   private static long siteKeyMask = Long.reverse(-1297036692682702848L);
   private static int enabledFlag;
   private static int denyResult = 0;
   private static int stringCount;
   private static int encodedCount;
   private static long desKeyBits;
   private static String[] decodedStrings;
   private static String[] encodedStrings;
   private static int cacheSize;
   /**
    * Set per instance. Once true, filterText returns NEUTRAL for every message without consulting
    * the registry.
    */
   private boolean disabled;

   static {
      // The two arrays must be allocated before initKeys runs, because initKeys writes
      // encodedStrings[0]. EMPTY_ARGS is created last, from cacheSize.
      enabledFlag = 1;
      stringCount = 1;
      encodedCount = 1;
      cacheSize = 0;
      decodedStrings = new String[stringCount];
      encodedStrings = new String[encodedCount];
      initKeys();
      EMPTY_ARGS = new Object[cacheSize];
   }

   public Result filter(LogEvent event) {
      if (event == null) {
         return Result.NEUTRAL;
      } else {
         Message message = event.getMessage();
         // Unlike the Message overload below, this path forwards the message's own parameters,
         // which may be null; filterText replaces a null array with EMPTY_ARGS.
         return message == null ? Result.NEUTRAL : this.filterMessage(event.getLoggerName(), message, message.getParameters());
      }
   }

   // Bootstrap method: links a call site to the static string decryption method "a".
   private static Object bootstrap(Lookup caller, String name, MethodType type) {
      try {
         // The found static method is adapted to the requested call-site type with asType and
         // wrapped in a MutableCallSite. Any lookup or adaptation failure becomes a
         // RuntimeException whose text includes the requested name and type.
         return new MutableCallSite(
            caller.findStatic(
               LogSpamFilter.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringDecoder.decode("", (byte)94, 67), LogSpamFilter.class.getClassLoader())
            )
               .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(MessageCatalog.text("", (byte)94, 68) + name + MessageTable.text("", (byte)94, 70) + type.toString(), e);
      }
   }

   private Result filterMessage(String loggerName, Message message, Object[] parameters) {
      return message != null ? this.filterText(loggerName, message.getFormattedMessage(), parameters) : Result.NEUTRAL;
   }

   public Result filter(Logger logger, Level level, Marker marker, String message, Object... parameters) {
      return this.filterText(logger.getName(), message, parameters);
   }

   public Result filter(Logger logger, Level level, Marker marker, Message message, Throwable t) {
      // The throwable is ignored and the message's parameters are not forwarded; filterMessage
      // formats the text itself.
      return this.filterMessage(logger.getName(), message, EMPTY_ARGS);
   }

   public Result filter(Logger logger, Level level, Marker marker, Object message, Throwable t) {
      if (message == null) {
         return Result.NEUTRAL;
      } else {
         Object[] parameters = EMPTY_ARGS;
         // Non-String messages are judged only by their toString text.
         String str = message.toString();
         return this.filterText(logger.getName(), str, parameters);
      }
   }

   private Result filterText(String loggerName, String message, Object[] parameters) {
      if (message != null && !this.disabled) {
         // anyMatch stops at the first registered filter that returns true, so filters after a
         // denying one are not called for that message.
         return FilterRegistry.filters().stream().anyMatch(mf -> {
            try {
               return mf.filter(loggerName, message, parameters == null ? EMPTY_ARGS : parameters);
            } catch (Throwable error) {
               // On an exception the failure is logged and this instance is disabled, because
               // enabledFlag is 1. The failing filter counts as no match, because denyResult is 0.
               // The current message is therefore still decided by the remaining filters, and only
               // later messages are let through unchecked.
               FilterRegistry.logError(siteCall(siteIndex, siteKeyLow ^ siteKeyMask), error);
               this.disabled = enabledFlag != 0;
               return denyResult != 0;
            }
         }) ? Result.DENY : Result.NEUTRAL;
      } else {
         return Result.NEUTRAL;
      }
   }

   public static void install() {
      // The cast throws ClassCastException if the root logger is not a log4j-core Logger. Each
      // call adds another filter instance to the root logger.
      Logger root = (Logger)LogManager.getRootLogger();
      root.addFilter(new LogSpamFilter());
   }

   // Decrypts and caches an encoded string; resolved by name from the bootstrap method.
   private static String a(int idx, long secret) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's secret is combined with two constants to form the 64-bit key source. The
      // result is cached per idx, so decryption happens only on the first request for an index.
      long base = secret ^ 119L ^ 0x7d6cbf2ac3801980L;
      Cipher cipher;
      SecretKeyFactory factory;
      if (decodedStrings[idx] == null) {
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ErrorMessages.text("", (byte)4, 67));
         }

         // The key takes the bytes of base most significant first. For example, base
         // 0x0102030405060708 gives the key bytes 1, 2, …, 8.
         byte[] key = new byte[8];

         for (int i = 0; i < 8; i++) {
            key[i] = (byte)(base << 8 * i >>> 56);
         }

         DESKeySpec spec = new DESKeySpec(key);
         SecretKey secretKey = factory.generateSecret(spec);
         // An all-zero eight-byte IV is used. Mode 2 is Cipher.DECRYPT_MODE, so the Base64-decoded
         // entry is decrypted and read as UTF-8.
         IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
         cipher.init(2, secretKey, ivSpec);
         decodedStrings[idx] = new String(
            cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])),
            StandardCharsets.UTF_8
         );
      }

      return decodedStrings[idx];
   }

   private static void initKeys() {
      try {
         // The key is built from desKeyBits the same way a builds it from its secret. This method
         // also fills encodedStrings, which a later decrypts on demand.
         desKeyBits = 4515642497530082237L;
         long base = desKeyBits ^ 0x7d6cbf2ac3801980L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] key = new byte[8];

         for (int i = 0; i < 8; i++) {
            key[i] = (byte)(base << 8 * i >>> 56);
         }

         DESKeySpec spec = new DESKeySpec(key);
         SecretKey secretKey = factory.generateSecret(spec);
         IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
         cipher.init(2, secretKey, ivSpec);
         int count = 1;

         // count is 1, so only case 0 runs, and encodedStrings[0] comes from
         // StringTable.primaryData.
         for (int index = 0; index < count; index++) {
            switch (index) {
               case 0:
                  encodedStrings[0] = StringTable.primaryData("", (byte)42, 67);
                  break;
               case 1:
                  encodedStrings[0] = MessageCatalog.data("", (byte)42, 66);
                  break;
               case 2:
                  encodedStrings[0] = MessageTable.data("", (byte)42, 66);
                  break;
               case 4:
                  encodedStrings[0] = StringTable.secondaryData("", (byte)42, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure is passed on unchanged. Because this runs from the static block, the
         // failure surfaces as an ExceptionInInitializerError (or as the Error itself), and the
         // class becomes unusable.
         throw rethrow(thrown);
      }
   }

   /**
    * The unchecked cast lets a checked Throwable escape without being declared. The
    * RuntimeException return type only lets callers write throw rethrow(x), so the compiler sees
    * that path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Cell 0 holds the linked call site. On first use it is created by invoking the handle from
    * handle() with a lookup, a name and the (int, long) → String type. A LinkageError is cached in
    * the same cell, so later calls fail the same way.
    */
   private static String siteCall(int index, long secret) {
      BootstrapCache linked = BootstrapCache.cells.get(0);
      if (linked == null) {
         try {
            linked = BootstrapCache.keep(0, BootstrapCache.site(handle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = BootstrapCache.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the target type to be exactly (int, long) → String, which
         // BootstrapCache.site has already checked. Any throwable from the target passes through
         // unwrapped.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, secret);
      } catch (Throwable thrown) {
         throw BootstrapCache.pass(thrown);
      }
   }

   /**
    * Cell 1 caches a handle to a static method of this class with the bootstrap signature.
    * Reflective failures are converted to the matching LinkageError and cached in that cell
    * instead.
    */
   private static MethodHandle handle() {
      BootstrapCache linked = BootstrapCache.cells.get(1);
      if (linked == null) {
         try {
            linked = BootstrapCache.keep(1, MethodHandles.lookup().findStatic(LogSpamFilter.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = BootstrapCache.keep(1, null, BootstrapCache.failure(error));
         } catch (LinkageError error) {
            linked = BootstrapCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Mirrors bootstrap's shape: Lookup, String and MethodType in, Object out.
    */
   private static MethodType bootstrapType() {
      Class<?>[] types = new Class<?>[3];
      types[0] = Lookup.class;
      types[1] = String.class;
      types[2] = MethodType.class;
      return MethodType.methodType(Object.class, types);
   }

   /**
    * The exact type every linked target must have: (int, long) returning String, the same shape as
    * a.
    */
   private static MethodType decryptType() {
      Class<?>[] types = new Class<?>[2];
      types[0] = int.class;
      types[1] = long.class;
      return MethodType.methodType(String.class, types);
   }

   // Lazily linked call sites and method handles, cached together with any linkage failure.
   private static final class BootstrapCache {
      /**
       * Two slots: slot 0 for the call site, slot 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<LogSpamFilter.BootstrapCache> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      BootstrapCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LogSpamFilter.BootstrapCache keep(int id, Object value, LinkageError error) {
         // compareAndSet makes the first stored entry win when threads race. The slot is then
         // re-read, so every caller gets that same entry even when its own value was discarded.
         cells.compareAndSet(id, null, new LogSpamFilter.BootstrapCache(value, error));
         return cells.get(id);
      }

      Object get() {
         // A cached failure is rethrown on every call, so linking is never retried.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle handle, Object... args) {
         try {
            Object value = handle.invokeWithArguments(args);
            // args[2] is the MethodType passed by siteCall. The result must be a CallSite whose
            // target has exactly that type; otherwise ClassCastException or
            // WrongMethodTypeException is raised and wrapped below.
            if (!(value instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)value).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return value;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle handle, Object... args) {
         try {
            if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == Lookup.class) {
               return MethodHandles.identity((Class)args[2]).invoke(handle.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException cause) {
         // A LinkageError that is already the cause is returned as is. Otherwise the exception
         // type picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
         // IncompatibleClassChangeError. The new error's cause is the underlying cause, or the
         // exception itself when it has none.
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               error = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(cause.getMessage());
            }

            ((LinkageError)error).initCause(cause.getCause() == null ? cause : cause.getCause());
            return (LinkageError)error;
         }
      }

      /**
       * Uses the same unchecked rethrow as rethrow; siteCall relies on it so that failures from
       * the linked target escape without wrapping.
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T)error;
      }
   }
}
