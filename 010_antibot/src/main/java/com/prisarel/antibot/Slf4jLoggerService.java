/*
 * Sends title and subtitle text to a Bukkit player by building an object through a reflected
 * constructor and passing it to a reflected Player method, or resets the player's title when both
 * texts are empty. Every string the class needs (class name, method name, default texts, error
 * message pieces) is stored as Base64 ciphertext and decrypted on first use into a static cache.
 * Each string lookup goes through a linkedCallN helper, which lazily builds a CallSite once,
 * stores it or its LinkageError in a shared AtomicReferenceArray cell, and invokes the call site's
 * target with an index and a key. The static initializer must fill the index, key and string
 * tables before the constructor or send can resolve anything, which class initialization
 * guarantees.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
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

import org.bukkit.entity.Player;

public class Slf4jLoggerService implements LoggerService {
   private static int ctorFadeInIndex;
   private static long methodNameKey;
   private static int argStayIndex;
   private static int sendParamCount;
   private static long subtitleKeyA;
   private static int classNameMask;
   private static int decryptedCount;
   private static String[] encryptedStrings;
   private static long decryptKey;
   private static int ctorTitleIndex;
   private static int ctorParamCount;
   private static int titleDecodeIndex;
   private static int argSubtitleIndex;
   private static long titleKeyA;
   private static int ctorFadeOutIndex;
   private static int sendArgCount;
   private static int methodNameMask;
   private static long titleKeyB;
   private final Constructor<?> constructor;
   private static int sendParamIndex;
   private static int argsCount;
   private static long classNameKey;
   private static long exceptionSuffixKeyA;
   private static int exceptionSuffixIndex;
   /**
    * The trailing & ~0 keeps every bit, so only the rotation decides this index; it is ANDed with
    * classNameMask before use.
    */
   private static int classNameIndex = (0 >>> 169 | 0 << -169) & ~0;
   private static int exceptionPrefixMask;
   private final Method sendMethod;
   private static int methodNameIndex;
   private static int subtitleDecodeIndex;
   private static long subtitleKeyB;
   private static int ctorStayIndex;
   private static long exceptionPrefixKey;
   private static int argFadeInIndex;
   private static int argTitleIndex;
   private static int exceptionPrefixIndex;
   private static String[] decryptedStrings;
   private static int encryptedCount;
   private static int sendPlayerIndex;
   private static int argFadeOutIndex;
   private static long exceptionSuffixKeyB;
   private static int ctorSubtitleIndex;

   // Indices, masks and keys are computed through bit rotations and reversals.
   static {
      // ~248 + 1 equals -248, so this is a rotation; rotating -1 by any distance yields -1, so
      // this mask keeps every bit of the index it is ANDed with.
      classNameMask = -1 >>> 248 | -1 << ~248 + 1;
      classNameKey = Long.reverse(4301602486374803343L);
      ctorParamCount = Integer.reverse(-1610612736);
      ctorTitleIndex = (0 >>> 33 | 0 << -33) & ~0;
      ctorSubtitleIndex = (536870912 >>> 125 | 536870912 << -125) & ~0;
      ctorFadeInIndex = Integer.reverse(1073741824);
      ctorStayIndex = 196608 >>> 240 | 196608 << -240;
      ctorFadeOutIndex = Integer.reverse(536870912);
      methodNameIndex = 1048576 >>> 52 | 1048576 << -52;
      methodNameMask = -1 >>> 50 | -1 << ~50 + 1;
      methodNameKey = Long.reverse(4301602486374803343L);
      sendParamCount = 8388608 >>> 151 | 8388608 << ~151 + 1;
      sendParamIndex = 0 >>> 119 | 0 << -119;
      titleDecodeIndex = (32 >>> 100 | 32 << -100) & ~0;
      titleKeyA = Long.reverse(-6074691055086819441L);
      titleKeyB = Long.reverse(-8070450532247928832L);
      subtitleDecodeIndex = (786432 >>> 178 | 786432 << ~178 + 1) & ~0;
      subtitleKeyA = Long.reverse(-6074691055086819441L);
      subtitleKeyB = Long.reverse(-8070450532247928832L);
      argsCount = Integer.reverse(-1610612736);
      argTitleIndex = Integer.reverse(0);
      argSubtitleIndex = (32 >>> 197 | 32 << ~197 + 1) & ~0;
      argFadeInIndex = Integer.reverse(1073741824);
      argStayIndex = (24576 >>> 237 | 24576 << -237) & ~0;
      argFadeOutIndex = 1048576 >>> 210 | 1048576 << -210;
      sendArgCount = 16 >>> 196 | 16 << ~196 + 1;
      sendPlayerIndex = Integer.reverse(0);
      exceptionPrefixIndex = (32 >>> 99 | 32 << -99) & ~0;
      // Reversing the bits of -1 yields -1, so this mask also leaves exceptionPrefixIndex
      // unchanged.
      exceptionPrefixMask = Integer.reverse(-1);
      exceptionPrefixKey = Long.reverse(4301602486374803343L);
      exceptionSuffixIndex = Integer.reverse(-1610612736);
      exceptionSuffixKeyA = Long.reverse(-6074691055086819441L);
      exceptionSuffixKeyB = Long.reverse(-8070450532247928832L);
      decryptedCount = Integer.reverse(1610612736);
      encryptedCount = 25165824 >>> 246 | 25165824 << ~246 + 1;
      // decryptedStrings starts all null; a() treats a null slot as not yet decrypted.
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      // Runs last so that encryptedStrings already exists when initStrings writes into it.
      initStrings();
   }

   @Override
   public void clear(Player player) {
      player.resetTitle();
   }

   @Override
   public void send(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
      // Only when both texts are empty does the player's title get reset; if just one is empty, it
      // is replaced by a decrypted default, e.g. title "" with subtitle "Hi" sends the default
      // title over "Hi".
      if (!title.isEmpty() || !subtitle.isEmpty()) {
         if (title.isEmpty()) {
            title = linkedCall0(titleDecodeIndex, titleKeyA ^ titleKeyB);
         }

         if (subtitle.isEmpty()) {
            subtitle = linkedCall1(subtitleDecodeIndex, subtitleKeyA ^ subtitleKeyB);
         }

         try {
            // The argument order must match the slots chosen by the ctor*Index fields in the
            // constructor; the three ints are boxed here and unboxed by newInstance.
            Object packet = this.constructor.newInstance(new Object[]{title, subtitle, fadeIn, stay, fadeOut});
            this.sendMethod.invoke(player, new Object[]{packet});
         } catch (ReflectiveOperationException e) {
            // ReflectiveOperationException covers an exception thrown inside the constructor or
            // send method as well; it is kept as the cause, and the message is two decrypted
            // pieces around the player's name.
            throw new RuntimeException(linkedCall2(exceptionPrefixIndex & exceptionPrefixMask, exceptionPrefixKey) + player.getName() + linkedCall3(exceptionSuffixIndex, exceptionSuffixKeyA ^ exceptionSuffixKeyB), e);
         }
      } else {
         this.clear(player);
      }
   }

   // Looked up by name from bootstrapMethod; decrypts and caches the string at the given index.
   private static String a(int i, long xorKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key passed in is XORed with two fixed values; initStrings derives its cipher key
      // through the same second XOR.
      long key = xorKey ^ 9L ^ 0x938c9d8091d009bcL;
      if (decryptedStrings[i] == null) {
         Cipher cipher;
         SecretKeyFactory secretKeyFactory;
         // Any failure creating the cipher or key factory becomes a RuntimeException with a
         // decoded message, so callers see no checked exception from that step.
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderTwo.E("", (byte) 84, 69));
         }

         // Splits the 64-bit key big-endian: byte k is the k-th highest byte, e.g.
         // 0x1122334455667788L gives 0x11, 0x22, up to 0x88.
         byte[] key8 = new byte[8];
         key8[0] = (byte)(key >>> 56);

         for (int k = 1; k < 8; k++) {
            key8[k] = (byte)((key << k * 8) >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE; a fresh cipher is made on each cache miss, so no cipher
         // state is shared between calls.
         cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(key8)), new IvParameterSpec(new byte[8]));
         // Base64 text is decoded, decrypted and read as UTF-8; the result is cached so later
         // calls with the same index return the stored string without decrypting.
         decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[i];
   }

   /**
    * Throws ClassNotFoundException if the decrypted class name does not resolve, or
    * NoSuchMethodException if that class has no public constructor or Player has no public method
    * matching the built parameter types.
    */
   public Slf4jLoggerService() throws ClassNotFoundException, NoSuchMethodException {
      Class<?> titleClass = Class.forName(linkedCall4(classNameIndex & classNameMask, classNameKey));
      // The array length and each slot come from static fields, so the parameter order here and
      // the argument order in send must agree.
      Class<?>[] ctorParams = new Class<?>[ctorParamCount];
      ctorParams[ctorTitleIndex] = String.class;
      ctorParams[ctorSubtitleIndex] = String.class;
      ctorParams[ctorFadeInIndex] = int.class;
      ctorParams[ctorStayIndex] = int.class;
      ctorParams[ctorFadeOutIndex] = int.class;
      this.constructor = titleClass.getConstructor(ctorParams);
      Class<?> playerClass = Player.class;
      String methodName = linkedCall5(methodNameIndex & methodNameMask, methodNameKey);
      // The send method takes the resolved class as its parameter, so it receives the object built
      // by this.constructor.
      Class<?>[] sendParams = new Class<?>[sendParamCount];
      sendParams[sendParamIndex] = titleClass;
      this.sendMethod = playerClass.getMethod(methodName, sendParams);
   }

   /**
    * Finds a static method of this class by a name built from one byte, with a descriptor decoded
    * by ReflectionNames.D, adapts it to the requested invokeType with asType and wraps it in a
    * MutableCallSite; any failure is rethrown with the name and type in the message.
    */
   private static Object bootstrapMethod(MethodHandles.Lookup lookup, String name, MethodType invokeType) {
      try {
         return new MutableCallSite(lookup.findStatic(Slf4jLoggerService.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(ReflectionNames.D("", (byte) 47, 68), Slf4jLoggerService.class.getClassLoader())).asType(invokeType));
      } catch (Exception e) {
         throw new RuntimeException(ConfigStringDecoder.C("", (byte) 47, 67) + name + LookupMessages.E("", (byte) 47, 69) + invokeType.toString(), e);
      }
   }

   private static void initStrings() {
      try {
         // The fixed key is XORed with the same constant that a() applies, giving the 64-bit value
         // split into the DES key bytes below.
         decryptKey = -1016280084329640491L;
         long xorKey = decryptKey ^ 0x938c9d8091d009bcL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

         byte[] key8 = new byte[8];
         key8[0] = (byte)(xorKey >>> 56);

         for (int k = 1; k < 8; k++) {
            key8[k] = (byte)((xorKey << k * 8) >>> 56);
         }

         cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(key8)), new IvParameterSpec(new byte[8]));
         // The loop body runs once with i = 0, storing six values from helper decoders into the
         // encrypted-string table that a() reads by index.
         String[] stringsArray = encryptedStrings;
         int encryptedDecrypt = 1;

         for (int i = 0; i < encryptedDecrypt; i++) {
            switch (i) {
               case 0:
                  stringsArray[0] = LookupMessages.E("", (byte) 107, 69);
                  stringsArray[1] = StringDecoderA2.C("", (byte) 107, 67);
                  stringsArray[2] = BootstrapErrorSuffix.A("", (byte) 107, 65);
                  stringsArray[3] = StringDecoder112.E("", (byte) 107, 69);
                  stringsArray[4] = StringDecoder11.C("", (byte) 107, 67);
                  stringsArray[5] = ExceptionMessages.C("", (byte) 107, 67);
                  break;
               case 1:
                  stringsArray[0] = DescriptorStrings.D("", (byte) 107, 68);
                  stringsArray[1] = StringDecoder10.B("", (byte) 107, 66);
                  stringsArray[2] = StringDecoder11.E("", (byte) 107, 69);
                  stringsArray[3] = StringDecoder11.F("", (byte) 107, 70);
                  stringsArray[4] = StringDecoderA2.D("", (byte) 107, 68);
                  stringsArray[5] = MessageDecoder.C("", (byte) 107, 67);
                  break;
               case 2:
                  stringsArray[0] = StringDecoderA2.B("", (byte) 107, 66);
                  break;
               case 4:
                  stringsArray[0] = DescriptorStrings.F("", (byte) 107, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure, checked or not, leaves initStrings unchanged in type; written as throw so
         // the compiler sees the block end.
         throw rethrow(thrown);
      }
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Returns nothing in practice; the RuntimeException return type only lets callers write
      // throw rethrow(e).
      throw (T) thrown;
   }

   /**
    * Cell 0 holds the call site used for the default title; the first caller bootstraps it, and a
    * LinkageError is cached too, so later calls rethrow it through get() instead of retrying.
    */
   private static String linkedCall0(int decodeIndex, long decodeKey) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.bootstrap(linkHandle(), MethodHandles.lookup(), "", callSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)linked.get()).getTarget();
         // invokeExact needs the exact type (int, long)String, which Linkage.bootstrap has
         // checked; changing the cast or argument types would throw WrongMethodTypeException.
         return (String)target.invokeExact(decodeIndex, decodeKey);
      } catch (Throwable thrown) {
         // Rethrows whatever the target threw, including the checked cipher exceptions, without
         // wrapping.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the bootstrap handle shared by all six linkedCall helpers; a failed lookup is
    * turned into a LinkageError by failure and cached like a success.
    */
   private static MethodHandle linkHandle() {
      Linkage link = Linkage.cells.get(1);
      if (link == null) {
         try {
            link = Linkage.keep(1, MethodHandles.lookup().findStatic(Slf4jLoggerService.class, "", handleType()), null);
         } catch (ReflectiveOperationException error) {
            link = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            link = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)link.get();
   }

   /**
    * Matches the bootstrapMethod signature: (Lookup, String, MethodType) returning Object.
    */
   private static MethodType handleType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The type every linkedCall target must have; Linkage.bootstrap compares it with the call
    * site's target type.
    */
   private static MethodType callSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as linkedCall0, on cell 2, for the default subtitle.
    */
   private static String linkedCall1(int decodeIndex, long decodeKey) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.bootstrap(linkHandle(), MethodHandles.lookup(), "", callSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)linked.get()).getTarget();
         return (String)target.invokeExact(decodeIndex, decodeKey);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same pattern on cell 3, for the text before the player's name in the send error message.
    */
   private static String linkedCall2(int decodeIndex, long decodeKey) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.bootstrap(linkHandle(), MethodHandles.lookup(), "", callSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)linked.get()).getTarget();
         return (String)target.invokeExact(decodeIndex, decodeKey);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same pattern on cell 4, for the text after the player's name in the send error message.
    */
   private static String linkedCall3(int decodeIndex, long decodeKey) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.bootstrap(linkHandle(), MethodHandles.lookup(), "", callSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)linked.get()).getTarget();
         return (String)target.invokeExact(decodeIndex, decodeKey);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same pattern on cell 5, for the class name resolved in the constructor.
    */
   private static String linkedCall4(int decodeIndex, long decodeKey) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.bootstrap(linkHandle(), MethodHandles.lookup(), "", callSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)linked.get()).getTarget();
         return (String)target.invokeExact(decodeIndex, decodeKey);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same pattern on cell 6, for the Player method name resolved in the constructor.
    */
   private static String linkedCall5(int decodeIndex, long decodeKey) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.bootstrap(linkHandle(), MethodHandles.lookup(), "", callSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)linked.get()).getTarget();
         return (String)target.invokeExact(decodeIndex, decodeKey);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Lazily resolved call sites and handles, one cell per linked call.
   private static final class Linkage {
      /**
       * Seven cells: 0 and 2 to 6 for the linkedCall helpers, 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<Slf4jLoggerService.Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet only stores into an empty cell, and the cell is read back afterwards, so
       * racing threads all end up with the first stored result.
       */
      static Slf4jLoggerService.Linkage keep(int i, Object value, LinkageError error) {
         cells.compareAndSet(i, null, new Slf4jLoggerService.Linkage(value, error));
         return cells.get(i);
      }

      /**
       * Throws the cached LinkageError on every call if linking failed, otherwise returns the
       * stored handle or call site.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * args are passed as lookup, name and type, so args[2] is the expected MethodType; a result
       * that is not a CallSite or has another target type fails, and non-Error throwables are
       * wrapped in BootstrapMethodError.
       */
      static Object bootstrap(MethodHandle bootstrap, Object... args) {
         try {
            Object callSite = bootstrap.invokeWithArguments(args);
            if (!(callSite instanceof CallSite)) {
               throw new ClassCastException();
            } else if (((CallSite)callSite).getTarget().type().equals(args[2])) {
               return callSite;
            } else {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a bootstrap handle with at least two parameters whose first is a Lookup,
       * invokes it with args and passes the result through an identity handle for the class in
       * args[2].
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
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
       * A LinkageError cause is returned as is; otherwise the checks run in order and the last
       * match wins, with IncompatibleClassChangeError as the fallback.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               result = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               result = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               result = new NoSuchFieldError(error.getMessage());
            }

            // The new error's cause is the exception's own cause when present, otherwise the
            // exception itself.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
         }
      }

      /**
       * Same unchecked rethrow as rethrow, used so linkedCall helpers can write throw
       * Linkage.pass(thrown).
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T)error;
      }
   }
}
