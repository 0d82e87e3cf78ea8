/*
 * Acts as a ChannelInitListener that first runs a ChannelInitializer's own Channel-taking method
 * on a new channel, then passes the channel to setupChannel with the context, filter, guard and
 * cache store given to the constructor. That method is found by reflection, and its name is not a
 * literal. Class initialization sizes the static arrays, fills the encrypted table through
 * initStrings, then asks decryptViaSite for entry 0. decryptViaSite links a MutableCallSite
 * through bootstrap to a, which decrypts the entry and caches it. CallSiteCache keeps the call
 * site and the bootstrap handle, or the LinkageError raised while building them, so later calls
 * reuse the first stored result.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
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

public class ChannelInjector3
implements ChannelInitListener {
   final BungeeContext context;
   final ConnectionFilter3 pipeline;
   /**
    * Cache of a's results, indexed like encryptedStrings; a slot stays null until that index is
    * first decrypted.
    */
   static String[] decryptedStrings;
   final AntiBotGuard sink;
   static int keyOffset;
   static int mask;
   final CacheStore listener;
   /**
    * Assigned in initStrings, where it is XORed with a constant to form the key bytes.
    */
   static long keySeed;
   static int stringCount;
   static int zeroIndex;
   /**
    * Set once in the static block and made accessible there, since accessible is 1.
    */
   static final Method injectMethod;
   static int paramIndex;
   static int paramCount;
   /**
    * Base64 ciphertexts; initStrings fills them and a reads them.
    */
   static String[] encryptedStrings;
   static int accessible;
   static int argCount;
   static long nameSeed;
   static int cacheSize;

   @Override
   public void inject(ChannelInitializer<Channel> channelInitializer, Channel channel, SocketAddress socketAddress) {
      try {
         Method method = injectMethod;
         // argCount is 1 and zeroIndex is 0, so the reflected call receives just the channel.
         Object[] objectArray = new Object[argCount];
         objectArray[zeroIndex] = channel;
         // The initializer's own method runs and returns before setupChannel sees the channel.
         method.invoke(channelInitializer, objectArray);
         this.setupChannel(this.context, this.pipeline, this.sink, this.listener, channel);
      } catch (Throwable throwable) {
         // Any failure, checked ones included, leaves unchanged through rethrow.
         throw ChannelInjector3.rethrow(throwable);
      }
   }

   /**
    * Has the standard invokedynamic bootstrap shape (lookup, name, type). It binds the static
    * method given by the one-byte name, adapts it with asType to the requested type and wraps it
    * in a MutableCallSite. The requested name is used only in the failure message.
    */
   static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
      try {
         return new MutableCallSite(lookup.findStatic(ChannelInjector3.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder7.decode("", (byte)21, 69), ChannelInjector3.class.getClassLoader())).asType(methodType));
      } catch (Exception exception) {
         throw new RuntimeException(StringDecoderN.decode("", (byte)21, 70) + string + Decoder3.decode("", (byte)21, 68) + methodType.toString(), exception);
      }
   }

   public ChannelInjector3(BungeeContext bungeeContext, ConnectionFilter3 connectionFilter3, AntiBotGuard antiBotGuard, CacheStore cacheStore) {
      this.context = bungeeContext;
      this.pipeline = connectionFilter3;
      this.sink = antiBotGuard;
      this.listener = cacheStore;
   }

   static {
      // 71 mod 32 is 7, so 128 rotated right by 7 gives 1: one encrypted string. Reversing the
      // sign bit below likewise makes cacheSize, argCount and accessible 1.
      stringCount = 128 >>> 71 | 128 << -71;
      cacheSize = Integer.reverse(Integer.MIN_VALUE);
      zeroIndex = 0;
      // Rotating -1 gives -1, so keyOffset & mask stays 0.
      mask = -1 >>> 163 | -1 << -163;
      keyOffset = 0;
      nameSeed = Long.reverse(4226376517106343535L);
      paramIndex = 0;
      argCount = Integer.reverse(Integer.MIN_VALUE);
      // 67108864 is 2^26, so rotating it right by 26 gives 1: one parameter type.
      paramCount = (67108864 >>> 26 | 67108864 << -26) & ~0;
      accessible = Integer.reverse(Integer.MIN_VALUE);
      // Both arrays must exist before initStrings writes encryptedStrings and before a caches into
      // decryptedStrings.
      decryptedStrings = new String[cacheSize];
      encryptedStrings = new String[stringCount];
      // Must run before the lookup below, because decryptViaSite reads encryptedStrings[0].
      ChannelInjector3.initStrings();
      // Look up the initializer's method that takes a Channel reflectively
      try {
         Class<ChannelInitializer> clazz = ChannelInitializer.class;
         // The index is 0 & -1 = 0, and nameSeed is the key input.
         String string = ChannelInjector3.decryptViaSite(keyOffset & mask, nameSeed);
         Class<?>[] classArray = new Class[paramCount];
         classArray[paramIndex] = Channel.class;
         // getDeclaredMethod also finds non-public methods, and setAccessible then allows invoking
         // them.
         injectMethod = clazz.getDeclaredMethod(string, classArray);
         injectMethod.setAccessible(accessible != 0);
      } catch (ReflectiveOperationException reflectiveOperationException) {
         // Wrapping the error makes class initialization fail, so any later use of the class also
         // errors.
         throw new RuntimeException(reflectiveOperationException);
      }
   }

   static void initStrings() {
      try {
         keySeed = -686600261462334084L;
         // The key is the eight bytes of this XOR result, taken most significant first.
         long l = keySeed ^ 0x375BA4FA300FC6A1L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] byArray = new byte[8];
         byArray[0] = (byte)(l >>> 56);
         // Each step moves byte i to the top and then down to the low eight bits; for i=1 that is
         // bits 55..48.
         for (int i = 1; i < byArray.length; ++i) {
            byArray[i] = (byte)(l << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
         // 1 & 0xFFFFFFFF is 1, so only case 0 runs and only encryptedStrings[0] is set.
         for (int i = 0; i < (1 & 0xFFFFFFFF); ++i) {
            switch (i) {
               case 0: {
                  encryptedStrings[0] = DecoderZeta.decode("", (byte)91, 67);
                  break;
               }
               case 1: {
                  encryptedStrings[0] = StringDecoder12.decode("", (byte)91, 70);
                  break;
               }
               case 2: {
                  encryptedStrings[0] = StringDecoderN.unscramble("", (byte)91, 68);
                  break;
               }
               case 4: {
                  encryptedStrings[0] = StringDecoderF.decode("", (byte)91, 65);
               }
            }
         }
      } catch (Throwable throwable) {
         throw ChannelInjector3.rethrow(throwable);
      }
   }

   // Resolved by name through the bootstrap method, so the name must stay "a"
   private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Unlike initStrings, this also XORs in 0x20, which flips bit 5 of the last key byte.
      l = (l ^ 0x20L) ^ 0x375BA4FA300FC6A1L;
      // Only the first call for an index decrypts, and later calls return the cached string. n
      // must lie within decryptedStrings, whose length is 1.
      if (decryptedStrings[n] == null) {
         Cipher cipher;
         SecretKeyFactory secretKeyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(StringDecoderA2.decode("", (byte)2, 66));
         }
         byte[] byArray = new byte[8];
         byArray[0] = (byte)(l >>> 56);
         for (int i = 1; i < byArray.length; ++i) {
            byArray[i] = (byte)(l << i * 8 >>> 56);
         }
         cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
         // The entry is Base64-decoded, decrypted in one doFinal and read as UTF-8. A bad key or
         // bad padding throws, so nothing is cached.
         decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
      }
      return decryptedStrings[n];
   }

   /**
    * The unchecked cast to T lets any throwable, checked or not, escape without being declared.
    * The RuntimeException return type only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T) throwable;
   }

   private static String decryptViaSite(int n, long l) {
      // Cell 0 holds the call site for a, and a null cell means it has not been built yet.
      CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
      if (callSiteCache == null) {
         try {
            callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(ChannelInjector3.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector3.decryptType()), null);
         } catch (LinkageError linkageError) {
            // A failed link is stored as well, so later calls rethrow the same error instead of
            // retrying.
            callSiteCache = CallSiteCache.keep(0, null, linkageError);
         }
      }
      try {
         // invokeExact needs the exact (int,long)String type, which the String cast and the
         // primitive arguments supply and which site checked against decryptType.
         return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
      } catch (Throwable throwable) {
         throw CallSiteCache.pass(throwable);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the handle to the static method of bootstrapType's shape.
      CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
      if (callSiteCache == null) {
         try {
            callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ChannelInjector3.class, "", ChannelInjector3.bootstrapType()), null);
         } catch (ReflectiveOperationException reflectiveOperationException) {
            // Reflective failures become LinkageErrors so they fit the cell's error slot.
            callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
         } catch (LinkageError linkageError) {
            callSiteCache = CallSiteCache.keep(1, null, linkageError);
         }
      }
      return (MethodHandle)callSiteCache.get();
   }

   private static MethodType bootstrapType() {
      // Gives (Lookup, String, MethodType) returning Object, which matches bootstrap.
      Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, classArray);
   }

   private static MethodType decryptType() {
      // Gives (int, long) returning String, which matches a.
      Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, classArray);
   }

   /**
    * Holds either a built value or the LinkageError raised while building it, one per slot of
    * cells.
    */
   private static final class CallSiteCache {
      final Object value;
      final LinkageError error;
      /**
       * Since + binds tighter, 1 << 0 + 1 is 1 << 1, which gives two cells: 0 for the call site
       * and 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(1 << 0 + 1);

      CallSiteCache(Object object, LinkageError linkageError) {
         this.value = object;
         this.error = linkageError;
      }

      static CallSiteCache keep(int n, Object object, LinkageError linkageError) {
         // compareAndSet only fills an empty cell, so if threads race, the first stored result
         // wins and every caller reads that one back.
         cells.compareAndSet(n, null, new CallSiteCache(object, linkageError));
         return (CallSiteCache)cells.get(n);
      }

      Object get() {
         // A stored error is thrown on every get, not only the first.
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      static Object site(MethodHandle methodHandle, Object ... objectArray) {
         try {
            Object object = methodHandle.invokeWithArguments(objectArray);
            if (!(object instanceof CallSite)) {
               throw new ClassCastException();
            }
            // objectArray[2] is the requested MethodType, so the site's target must match it
            // exactly, as invokeExact later needs.
            if (!((CallSite)object).getTarget().type().equals(objectArray[1 << 1])) {
               throw new WrongMethodTypeException();
            }
            return object;
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      static Object constant(MethodHandle methodHandle, Object ... objectArray) {
         try {
            // Requires at least two parameters with Lookup first. The result is passed through
            // identity of the class in objectArray[2], which casts it to that type.
            if (methodHandle.type().parameterCount() < (1 << 1)) {
               throw new BootstrapMethodError();
            }
            if (methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class)objectArray[1 << 1]).invoke(methodHandle.invokeWithArguments(objectArray));
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
         LinkageError linkageError;
         // A LinkageError cause is returned as is. Otherwise the exception type picks the error:
         // IllegalAccess, NoSuchMethod and NoSuchField map to their Error counterparts, and
         // anything else becomes IncompatibleClassChangeError.
         if (reflectiveOperationException.getCause() instanceof LinkageError) {
            return (LinkageError)reflectiveOperationException.getCause();
         }
         linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
         if (reflectiveOperationException instanceof IllegalAccessException) {
            linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
         }
         if (reflectiveOperationException instanceof NoSuchMethodException) {
            linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
         }
         if (reflectiveOperationException instanceof NoSuchFieldException) {
            linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
         }
         // The cause is set to the original cause when there is one, else to the exception itself.
         linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
         return linkageError;
      }

      /**
       * Like rethrow, this throws its argument unchanged through an unchecked cast.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T) throwable;
      }
   }
}
