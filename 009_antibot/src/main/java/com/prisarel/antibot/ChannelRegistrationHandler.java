/*
 * Registers and unregisters plugin-message channels with the Velocity proxy's channel registrar,
 * taking either a channel name string or a ready ChannelIdentifier. onMessage forwards to
 * notifyPeer, which checks an optional listener, turns the channel into an identifier, registers
 * it and then passes the listener to PluginProvider; onDisconnect does the same conversion and
 * unregisters. Separators and error texts come from the stringSite methods. On first use each one
 * links a MutableCallSite through bootstrapCallSite to the static method a, and keeps the outcome
 * in a CallSiteLinkage cell. Method a reads encryptedStrings, which the static initializer fills
 * through initStrings, and keeps each decrypted result in decryptedStrings.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.LegacyChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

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
 * Overrides three ChannelHandler2 callbacks: onMessage and notifyPeer register, and onDisconnect
 * unregisters; every other field is static, so all instances share it.
 */
public class ChannelRegistrationHandler extends ChannelHandler2<CommandSender2> {
   /**
    * Passed unchanged, together with listenerErrorKey, to stringSite3 to build the message thrown
    * for a listener of the wrong type.
    */
   private static int listenerErrorIndex = Integer.reverse(0);
   private static int registerPartCount;
   private static int unregisterArrayIndex;
   private static int listenerArraySize;
   private static int registerArraySize;
   private static long registerTypeErrorKey;
   /**
    * XORed with unregisterSeparatorMask to form the key that onDisconnect passes to stringSite0.
    */
   private static long unregisterSeparatorKey;
   private static int unregisterClassErrorMask;
   private static int decryptedCount;
   private static int unregisterPartCount;
   private static int registerArrayIndex;
   private static long registerSeparatorMask;
   /**
    * XORed with registerSeparatorMask to form the key for stringSite4; the type-error and
    * class-error key/mask pairs hold the same two values, so all three register-side lookups pass
    * the same key.
    */
   private static long registerSeparatorKey;
   private static int registerClassErrorIndex;
   private static int registerNamespaceIndex;
   private static int unregisterNameIndex;
   private static long registerTypeErrorMask;
   private static int unregisterSeparatorIndex;
   private static int unregisterTypeErrorIndex;
   private static int unregisterClassErrorIndex;
   private static int encryptedCount;
   private static long registerClassErrorKey;
   /**
    * Base64 ciphertexts, written by initStrings and read by method a at the same index;
    * decryptedStrings is the parallel cache, where null means not yet decrypted.
    */
   private static String[] encryptedStrings;
   private static int unregisterNamespaceIndex;
   private static long unregisterClassErrorKey;
   private static int registerNameIndex;
   private static long listenerErrorKey = Long.reverse(-6853522065239308596L);
   /**
    * Set inside initStrings and mixed into that method's key; no other method reads it.
    */
   private static long keySeed;
   /**
    * Set at its declaration, like listenerErrorIndex and listenerErrorKey; field initializers and
    * static blocks run in source order, so these three are assigned before the static block below.
    */
   private static int registerSeparatorIndex = (16384 >>> 238 | 16384 << ~238 + 1) & ~0;
   private static long registerClassErrorMask;
   private static int unregisterArraySize;
   private static long unregisterSeparatorMask;
   /**
    * Unlike the register side, the unregister masks are ANDed with the string indices, while the
    * keys are passed through unchanged.
    */
   private static int unregisterTypeErrorMask;
   private static long unregisterTypeErrorKey;
   private static int registerTypeErrorIndex;
   private static String[] decryptedStrings;

   /**
    * Passes a null listener, so the listener type check always passes and only the channel is
    * registered.
    */
   @Override
   public void onMessage(Object channel) {
      this.notifyPeer(channel, null);
   }

   /**
    * Hands the context to ChannelHandler2; this class adds no instance state.
    */
   public ChannelRegistrationHandler(CommandSender2 notifyContext) {
      super(notifyContext);
   }

   // Obfuscated constants: string indices, keys, split part counts and array sizes
   static {
      // Each value is a reversal or a rotation of a literal, since Java uses only the low bits of
      // a shift distance; the part counts, indices and array sizes must be set before notifyPeer
      // or onDisconnect run.
      registerSeparatorKey = Long.reverse(2658080347767178956L);
      registerSeparatorMask = Long.reverse(-8935141660703064064L);
      registerPartCount = 524288 >>> 146 | 524288 << ~146 + 1;
      registerNamespaceIndex = 0 >>> 95 | 0 << -95;
      registerNameIndex = (1073741824 >>> 254 | 1073741824 << ~254 + 1) & ~0;
      registerTypeErrorIndex = Integer.reverse(1073741824);
      registerTypeErrorKey = Long.reverse(2658080347767178956L);
      registerTypeErrorMask = Long.reverse(-8935141660703064064L);
      registerClassErrorIndex = 805306368 >>> 28 | 805306368 << ~28 + 1;
      registerClassErrorKey = Long.reverse(2658080347767178956L);
      registerClassErrorMask = Long.reverse(-8935141660703064064L);
      registerArraySize = Integer.reverse(-2147483648);
      registerArrayIndex = 0 >>> 233 | 0 << ~233 + 1;
      listenerArraySize = (0 >>> 158 | 0 << ~158 + 1) & ~0;
      unregisterSeparatorIndex = Integer.reverse(536870912);
      unregisterSeparatorKey = Long.reverse(2658080347767178956L);
      unregisterSeparatorMask = Long.reverse(-8935141660703064064L);
      unregisterPartCount = (8 >>> 130 | 8 << -130) & ~0;
      unregisterNamespaceIndex = Integer.reverse(0);
      unregisterNameIndex = (134217728 >>> 91 | 134217728 << -91) & ~0;
      unregisterTypeErrorIndex = Integer.reverse(-1610612736);
      unregisterTypeErrorMask = (-1 >>> 135 | -1 << ~135 + 1) & ~0;
      unregisterTypeErrorKey = Long.reverse(-6853522065239308596L);
      unregisterClassErrorIndex = 1536 >>> 200 | 1536 << -200;
      unregisterClassErrorMask = Integer.reverse(-1);
      unregisterClassErrorKey = Long.reverse(-6853522065239308596L);
      unregisterArraySize = (128 >>> 135 | 128 << -135) & ~0;
      unregisterArrayIndex = (0 >>> 78 | 0 << -78) & ~0;
      decryptedCount = Integer.reverse(-536870912);
      encryptedCount = Integer.reverse(-536870912);
      // Both arrays must exist before initStrings writes into encryptedStrings, which is why the
      // call comes last.
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initStrings();
   }

   /**
    * Fills encryptedStrings once, during class initialization.
    */
   private static void initStrings() {
      try {
         keySeed = 3702021026837088036L;
         // Mixes the seed with the same 64-bit constant that method a uses when it derives its
         // keys.
         long key = keySeed ^ 0xce594e2938813a61L;
         Cipher cipher = Cipher.getInstance(
            new String(new byte[0], StandardCharsets.UTF_8)
         );
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
            new String(new byte[0], StandardCharsets.UTF_8)
         );
         byte[] keyBytes = new byte[8];
         // Splits the long into eight key bytes, most significant first: for index 1, shifting
         // left by 8 and then unsigned right by 56 leaves bits 55 to 48.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int index = 1; index < 8; index++) {
            keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With one step, the loop runs once with step 0, and case 0 fills slots 0 to 6.
         int steps = 1;

         for (int step = 0; step < steps; step++) {
            switch (step) {
               case 0:
                  encryptedStrings[0] = Cipher10.decodeFirst("", (byte)64, 65);
                  encryptedStrings[1] = Cipher2.decodeSecond("", (byte)64, 66);
                  encryptedStrings[2] = Cipher11.decodeThird("", (byte)64, 67);
                  encryptedStrings[3] = Cipher22.decodeThird("", (byte)64, 67);
                  encryptedStrings[4] = Cipher24.decodeSecond("", (byte)64, 66);
                  encryptedStrings[5] = Cipher7.decodeFirst("", (byte)64, 65);
                  encryptedStrings[6] = Cipher22.decodeThird("", (byte)64, 67);
                  break;
               case 1:
                  encryptedStrings[0] = Cipher7.decodeFirst("", (byte)64, 65);
                  encryptedStrings[1] = StringDecoderF.decodeFourth("", (byte)64, 68);
                  encryptedStrings[2] = Cipher24.decodeThird("", (byte)64, 67);
                  encryptedStrings[3] = StringDecoderC.decodeSecond("", (byte)64, 66);
                  encryptedStrings[4] = Cipher3.decodeFirst("", (byte)64, 65);
                  encryptedStrings[5] = DebugMessages.decodeFourth("", (byte)64, 68);
                  encryptedStrings[6] = Cipher24.decodeFifth("", (byte)64, 69);
                  break;
               case 2:
                  encryptedStrings[0] = DebugMessages.decodeFifth("", (byte)64, 69);
                  break;
               case 4:
                  encryptedStrings[0] = ProtocolStrings.decodeFirst("", (byte)64, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Lets a checked exception leave without being declared; because this runs during class
         // initialization, any exception that is not an Error surfaces as
         // ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   // Looked up by name from bootstrapCallSite; decrypts and caches one string
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Calling with key k gives k ^ 33 ^ the shared constant. The key only matters on the first
      // call for an index, because later calls return the cached string.
      long derivedKey = key ^ 33L ^ 0xce594e2938813a61L;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(
               new String(new byte[0], StandardCharsets.UTF_8)
            );
            keyFactory = SecretKeyFactory.getInstance(
               new String(new byte[0], StandardCharsets.UTF_8)
            );
         } catch (Exception e) {
            // The original exception is not attached to this RuntimeException.
            throw new RuntimeException(Cipher5.decodeSecond("", (byte)126, 66));
         }

         // Same most-significant-first byte layout as in initStrings.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte)((int)(derivedKey << position * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Decodes the Base64 text, decrypts it, and reads the bytes as UTF-8.
         String decrypted = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
         decryptedStrings[index] = decrypted;
         return decrypted;
      } else {
         return decryptedStrings[index];
      }
   }

   @Override
   public void notifyPeer(Object channel, Object listener) {
      // The listener may be null or a VelocityListener. For any other type, the message ends with
      // the canonical class name, which is null for anonymous or local classes.
      if (listener != null && !(listener instanceof VelocityListener)) {
         throw new IllegalArgumentException(stringSite3(listenerErrorIndex, listenerErrorKey) + listener.getClass().getCanonicalName());
      } else {
         ChannelIdentifier identifier;
         if (channel instanceof String) {
            String name = (String)channel;
            // String.split treats the decrypted separator as a regular expression and drops
            // trailing empty parts, so a name that ends in the separator yields fewer parts.
            String[] parts = name.split(stringSite4(registerSeparatorIndex, registerSeparatorKey ^ registerSeparatorMask));
            // A name that splits into exactly registerPartCount parts becomes a namespaced
            // identifier built from the parts at the two index fields; any other name is kept
            // whole as a legacy identifier.
            identifier = parts.length == registerPartCount
               ? MinecraftChannelIdentifier.create(parts[registerNamespaceIndex], parts[registerNameIndex])
               : new LegacyChannelIdentifier(name);
         } else {
            // A null channel also reaches this check, because instanceof is false for null;
            // channel.getClass() then throws NullPointerException while the message is built.
            if (!(channel instanceof ChannelIdentifier)) {
               throw new IllegalArgumentException(stringSite5(registerTypeErrorIndex, registerTypeErrorKey ^ registerTypeErrorMask) + channel + stringSite6(registerClassErrorIndex, registerClassErrorKey ^ registerClassErrorMask) + channel.getClass().getCanonicalName());
            }

            identifier = (ChannelIdentifier)channel;
         }

         ChannelRegistrar registrar = PluginProvider.getProxyServer().getChannelRegistrar();
         // The registrar takes varargs; the identifier goes in the slot registerArrayIndex of an
         // array sized by registerArraySize.
         ChannelIdentifier[] identifiers = new ChannelIdentifier[registerArraySize];
         identifiers[registerArrayIndex] = identifier;
         registrar.register(identifiers);
         // The listener is registered only after channel registration succeeds, so if register
         // throws, the listener is never added.
         if (listener != null) {
            PluginProvider.registerListener((ChatMessageType2)listener, new ChatMessageType2[listenerArraySize]);
         }
      }
   }

   @Override
   public void onDisconnect(Object channel) {
      ChannelIdentifier identifier;
      if (channel instanceof String) {
         String name = (String)channel;
         // Mirrors notifyPeer's conversion, with a separator taken from its own cell and indices
         // masked with AND.
         String[] parts = name.split(stringSite0(unregisterSeparatorIndex, unregisterSeparatorKey ^ unregisterSeparatorMask));
         identifier = parts.length == unregisterPartCount ? MinecraftChannelIdentifier.create(parts[unregisterNamespaceIndex], parts[unregisterNameIndex]) : new LegacyChannelIdentifier(name);
      } else {
         if (!(channel instanceof ChannelIdentifier)) {
            // As in notifyPeer, a null or unsupported channel ends in an exception here.
            throw new IllegalArgumentException(stringSite1(unregisterTypeErrorIndex & unregisterTypeErrorMask, unregisterTypeErrorKey) + channel + stringSite2(unregisterClassErrorIndex & unregisterClassErrorMask, unregisterClassErrorKey) + channel.getClass().getCanonicalName());
         }

         identifier = (ChannelIdentifier)channel;
      }

      ChannelRegistrar registrar = PluginProvider.getProxyServer().getChannelRegistrar();
      ChannelIdentifier[] identifiers = new ChannelIdentifier[unregisterArraySize];
      identifiers[unregisterArrayIndex] = identifier;
      // Removes the channel; no listener is touched on this path.
      registrar.unregister(identifiers);
   }

   /**
    * Matches bootstrapType. It finds the static method of this class whose name comes from the
    * byte array and whose descriptor comes from StringDecoderC. It then adapts that method to the
    * requested type with asType and wraps it in a MutableCallSite.
    */
   private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
               lookup.findStatic(
                     ChannelRegistrationHandler.class,
                     new String(new byte[]{97}, StandardCharsets.UTF_8),
                     MethodType.fromMethodDescriptorString(
                        StringDecoderC.decodeSecond("", (byte)42, 66), ChannelRegistrationHandler.class.getClassLoader()
                     )
                  )
                  .asType(type)
            );
      } catch (Exception e) {
         // Keeps the cause and adds the requested name and type to the message.
         throw new RuntimeException(Cipher8.decodeFirst("", (byte)42, 65) + name + ChannelTextDecoder.decodeSecond("", (byte)42, 66) + type.toString(), e);
      }
   }

   /**
    * Because of erasure, the cast to T is not checked, so any Throwable escapes undeclared. The
    * RuntimeException return type lets callers write throw rethrow(x) to satisfy flow analysis.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Each string site links lazily to the bootstrap method and resolves one encrypted string
   private static String stringSite0(int index, long key) {
      // Uses cell 0; bootstrapHandle uses cell 1 and stringSite1 to stringSite6 use cells 2 to 7.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            // site wraps every non-Error failure in BootstrapMethodError, a LinkageError, so that
            // failure is stored and rethrown on later calls. Other Errors propagate and are not
            // stored.
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact type (int, long)String, which the String cast and the
         // argument types provide; pass rethrows whatever the target throws.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * All seven string sites share this one cached handle to the bootstrap method.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            MethodHandle handle = MethodHandles.lookup()
               .findStatic(ChannelRegistrationHandler.class, "", bootstrapType());
            linked = CallSiteLinkage.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are converted to the matching LinkageError so they can be stored
            // like other linkage errors.
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      // get rethrows a stored error, so a failed lookup fails the same way on every call.
      return (MethodHandle)linked.get();
   }

   /**
    * (Lookup, String, MethodType)Object, the shape bootstrapCallSite has and the shape site
    * invokes.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The type every string site requests and site checks the linked target against.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as stringSite0, on cell 2, used for onDisconnect's type-error prefix.
    */
   private static String stringSite1(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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
    * Cell 3, for onDisconnect's class-name prefix.
    */
   private static String stringSite2(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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
    * Cell 4, for notifyPeer's listener-type message.
    */
   private static String stringSite3(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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
    * Cell 5, for notifyPeer's separator.
    */
   private static String stringSite4(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 6, for notifyPeer's type-error prefix.
    */
   private static String stringSite5(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 7, for notifyPeer's class-name prefix.
    */
   private static String stringSite6(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   // Holds the first linkage result (value or error) recorded for each cell
   private static final class CallSiteLinkage {
      /**
       * Eight cells: cell 1 holds the bootstrap handle, and the other seven hold one linked site
       * each.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps only the first result stored, and the method returns that winner, so
       * threads that race share one outcome.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * Returns the value, or throws the stored error if linking failed.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Expects the arguments (lookup, name, type) and requires arguments[2] to equal the target
       * type of the returned CallSite.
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
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap whose first parameter is a Lookup and that has at least two
       * parameters. It passes the bootstrap result through an identity handle for the class in
       * arguments[2], which checks its type.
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
       * A LinkageError cause is returned as it stands. Otherwise the later checks override the
       * earlier ones, so a NoSuchFieldException becomes NoSuchFieldError, and any unmatched type
       * stays IncompatibleClassChangeError.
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

            // Sets the cause to the underlying cause, or to the exception itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as rethrow, used by the string sites to rethrow whatever the target
       * throws.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
