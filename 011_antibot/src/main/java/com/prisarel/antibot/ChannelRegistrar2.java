/*
 * Registers and unregisters plugin message channel names with the owner's proxy, and can also
 * attach a listener module. Channel names must be Strings and handlers PluginListener instances;
 * otherwise an IllegalArgumentException is thrown whose message text is decrypted on demand. The
 * messages come from a static table of Base64 DES ciphertexts that is filled when the class loads.
 * Three decryptSite methods reach that table, each binding a MutableCallSite built by bootstrap to
 * the static method a(int, long). The Linkage cells keep the first linkage result or error for
 * each site, so later calls reuse it.
 */
package com.prisarel.antibot;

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
 * this.owner, supplied through the constructor, provides the scheduler's proxy for channel
 * registration and accepts handler registration.
 */
public class ChannelRegistrar2 extends AbstractPacketHandler<BungeeBootstrap> {
   private static int extraModuleCount;
   /**
    * Plaintext cache indexed like encryptedStrings; an entry stays null until a(int, long) first
    * decrypts it.
    */
   private static String[] decryptedStrings;
   private static int unregisterMessageIndex;
   /**
    * ANDed with typeMessageIndex to form the table index passed by send for the handler-type
    * message.
    */
   private static int typeMessageMask;
   private static int decryptedCount;
   private static int typeMessageIndex = Integer.reverse(0);
   /**
    * Base64 ciphertext per index, written by getConfig2 from the static initializer before any
    * decryption runs.
    */
   private static String[] encryptedStrings;
   private static int channelMessageIndex;
   /**
    * XORed with channelMessageKey to form the key for the message about a non-String channel.
    */
   private static long channelMessageSalt;
   private static long stringKey;
   private static long unregisterMessageKey;
   private static int encryptedCount;
   private static long channelMessageKey;
   private static long typeMessageKey;

   // Fills the table of encrypted strings that a(int, long) decrypts on demand.
   private static void getConfig2() {
      try {
         stringKey = -3312439084255408572L;
         // The key bytes below come from this mixed value, not from stringKey directly.
         long key = stringKey ^ 0x59430c7d9170782eL;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Byte i is isolated by shifting left by 8*i and then unsigned right by 56, so for i = 1
         // the second-highest byte lands in keyBytes[1], giving the eight bytes most significant
         // first.
         keyBytes[0] = (byte)((int)(key >>> 56));
         for(int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, used with an 8-byte IV of zero bytes as in a(int, long).
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int stages = 1;

         for(int stage = 0; stage < stages; stage++) {
            switch(stage) {
            case 0:
               // Fills the slots that a(int, long) later reads by index.
               encryptedStrings[0] = EncryptedStringSource.decrypt("", (byte)85, 69);
               encryptedStrings[1] = StringDecoder14.decrypt("", (byte)85, 69);
               encryptedStrings[2] = StringDecoderC2.decrypt("", (byte)85, 69);
               break;
            case 1:
               encryptedStrings[0] = StringDecoderA.decrypt("", (byte)85, 69);
               encryptedStrings[1] = StringDecoderB4.decrypt("", (byte)85, 69);
               encryptedStrings[2] = StringDecoderB.decrypt("", (byte)85, 69);
               break;
            case 2:
               encryptedStrings[0] = StringDecoderF3.decode("", (byte)85, 68);
               break;
            case 4:
               encryptedStrings[0] = StringDecoderF3.unscramble("", (byte)85, 67);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow lets any checked exception escape unwrapped from a method that declares none.
         throw rethrow(thrown);
      }
   }

   // Resolved by name ("a") from bootstrap; decrypts and caches the string at the given index.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with 0x14 and with the same constant that getConfig2 uses before
      // the DES key bytes are taken from it.
      long mixedKey = key ^ 0x14L ^ 0x59430c7d9170782eL;
      // Decryption happens only on the first request for an index; later calls return the cached
      // plaintext.
      if(decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Failing to obtain the cipher or key factory becomes an unchecked exception.
            throw new RuntimeException(ChatStrings.decode("", (byte)64, 68));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(mixedKey >>> 56));
         for(int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(mixedKey << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored ciphertext, DES-decrypts it and reads the bytes as UTF-8; a
         // wrong key reaches the caller as a checked crypto exception.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   @Override
   public void onConnect(Object channel) {
      // A connect registers the channel with no handler, so only the channel check and proxy
      // registration run.
      this.send(channel, null);
   }

   @Override
   public void send(Object channel, Object handler) {
      // A null handler is allowed and only skips module registration; the handler is checked
      // before the channel, so a bad handler is reported first.
      if(handler != null && !(handler instanceof PluginListener)) {
         throw new IllegalArgumentException(decryptSite0(typeMessageIndex & typeMessageMask, typeMessageKey) + handler.getClass().getCanonicalName());
      } else if(!(channel instanceof String)) {
         throw new IllegalArgumentException(decryptSite1(channelMessageIndex, channelMessageKey ^ channelMessageSalt));
      } else {
         // The channel is registered with the proxy before the handler is attached, so a failing
         // registerHandler leaves the channel registered.
         this.owner.getScheduler().getProxy().registerChannel((String)channel);
         if(handler != null) {
            // The extra-module array is sized by extraModuleCount, a rotation of zero, so it is
            // always empty.
            this.owner.registerHandler((PluginModule)handler, new PluginModule[extraModuleCount]);
         }

      }
   }

   @Override
   public void onDisconnect(Object channel) {
      // Only String channel names can be unregistered; anything else throws with the message from
      // the third call site.
      if(!(channel instanceof String)) {
         throw new IllegalArgumentException(decryptSite2(unregisterMessageIndex, unregisterMessageKey));
      } else {
         this.owner.getScheduler().getProxy().unregisterChannel((String)channel);
      }
   }

   /**
    * Called through bootstrapHandle to link each decryptSite: it finds the static method a using a
    * descriptor decoded at run time, adapts it to the requested type and wraps it in a
    * MutableCallSite.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(ChannelRegistrar2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder6.unscramble("", (byte)101, 67), ChannelRegistrar2.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // The failure message includes the requested name and type, and the lookup exception is
         // kept as the cause.
         throw new RuntimeException(DescriptorDecoder.decrypt("", (byte)101, 69) + name + StringDecoderB4.decrypt("", (byte)101, 69) + type.toString(), e);
      }
   }

   public ChannelRegistrar2(BungeeBootstrap owner) {
      super(owner);
   }

   static {
      // Each value is built by rotating or bit-reversing a constant; indexes must stay within the
      // two tables allocated below, since a(int, long) indexes them directly.
      typeMessageMask = -1 >>> 117 | -1 << ~117 + 1;
      typeMessageKey = Long.reverse(752219128246034507L);
      channelMessageIndex = (512 >>> 233 | 512 << ~233 + 1) & ~0;
      channelMessageKey = Long.reverse(2481601385156304971L);
      channelMessageSalt = Long.reverse(2882303761517117440L);
      extraModuleCount = 0 >>> 107 | 0 << -107;
      unregisterMessageIndex = Integer.reverse(1073741824);
      unregisterMessageKey = Long.reverse(752219128246034507L);
      decryptedCount = (1610612736 >>> 157 | 1610612736 << -157) & ~0;
      encryptedCount = 384 >>> 231 | 384 << ~231 + 1;
      // Both tables must exist before getConfig2 runs, because it writes straight into
      // encryptedStrings.
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      getConfig2();
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap handle shared by all three call sites; a lookup failure is
      // turned into a LinkageError and cached too, so every later call throws it again.
      Linkage linked = Linkage.cells.get(1);
      if(linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ChannelRegistrar2.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      // get returns the handle or throws the stored error.
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decryptSite0(int index, long key) {
      // Cell 0 holds the call site for the handler-type message; once linked, each call goes
      // straight to the site's current target.
      Linkage linked = Linkage.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the static argument and return types to match decryptType exactly,
         // which the int and long parameters and the String cast provide.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Checked crypto exceptions from a(int, long) pass through unchanged.
         throw Linkage.pass(thrown);
      }
   }

   private static String decryptSite1(int index, long key) {
      // Cell 2 holds the call site for the non-String channel message.
      Linkage linked = Linkage.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decryptSite2(int index, long key) {
      // Cell 3 holds the call site for the unregister message.
      Linkage linked = Linkage.cells.get(3);
      if(linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static final class Linkage {
      /**
       * Four cells: 0, 2 and 3 for the three call sites and 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Runs the bootstrap with (lookup, name, type) and requires it to return a CallSite whose
       * target type equals arguments[2]; any failure that is not an Error is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         Object made;
         try {
            made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return made;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first stored result, and re-reading the cell makes racing
         // threads all use that same Linkage.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored error takes precedence, so a failed linkage fails every later call the same
         // way.
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A cause that is already a LinkageError is reused; otherwise the exception type picks
         // the matching error, defaulting to IncompatibleClassChangeError, with the original cause
         // attached.
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return (LinkageError)error;
         }
      }
   }
}
