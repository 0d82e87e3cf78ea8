/*
 * Module wraps a PluginDelegate and forwards nearly every interface method to it, adding empty
 * lifecycle hooks that subclasses can override. Its toString joins delegate values with four text
 * fragments fetched at run time. To get each fragment, one decodeX method links a call site once,
 * through bootstrap method d, to the decrypting method a, and caches the outcome in a
 * CallSiteLinker cell. The static initializer fills encryptedStrings first; a then decrypts a slot
 * on first use and caches it in decryptedStrings. setDelegate must be called before any forwarding
 * method or toString.
 */
package com.prisarel.antibot;

import java.io.File;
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

public class Module implements ValueSupplier, PluginDelegate<Object> {
   private static long prefixSalt = Long.reverse(1246203091502664556L);
   private static long nullSaltLow;
   private static long nullSaltHigh = Long.reverse(-8121284133427967124L);
   private static long separatorSalt;
   private static long suffixSalt;
   /**
    * Both operands shift the constant 0, so prefixKey is 0, the slot decodeA asks for in toString.
    */
   private static int prefixKey = 0 >>> 19 | 0 << ~19 + 1;
   private static int nullKey;
   private static int separatorKey;
   private static int suffixKey;
   /**
    * Holds decrypted text per slot; a null entry means that slot has not been decrypted yet.
    */
   private static String[] decryptedStrings;
   /**
    * Holds the Base64 ciphertext for each slot, filled once by initEncryptedStrings during class
    * initialization.
    */
   private static String[] encryptedStrings;
   private static long cipherKey;
   private static int decryptedCount;
   private static int encryptedCount;
   /**
    * Target of all forwarding; set only through setDelegate.
    */
   protected PluginDelegate<?> delegate;

   static {
      // Integer.reverse moves MIN_VALUE's single top bit to bit 0, giving 1. Likewise 2^30
      // reverses to 2 and -1073741824 (top two bits) to 3, so the four keys are slots 0 to 3.
      nullKey = Integer.reverse(Integer.MIN_VALUE);
      nullSaltLow = Long.reverse(-7061644215716937728L);
      separatorKey = Integer.reverse(1073741824);
      separatorSalt = Long.reverse(1246203091502664556L);
      suffixKey = Integer.reverse(-1073741824);
      suffixSalt = Long.reverse(1246203091502664556L);
      decryptedCount = 64 >>> 100 | 64 << ~100 + 1;
      encryptedCount = 2 >>> 255 | 2 << ~255 + 1;
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      // This must follow the array allocations. Any exception escaping it leaves the class
      // uninitialized, so every later use of Module fails.
      initEncryptedStrings();
   }

   // Bootstrap method; resolved by its name "d" and links call sites to the static method "a".
   private static Object d(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         String targetName = new String(new byte[]{97}, StandardCharsets.UTF_8);
         String descriptor = ErrorMessages.decode("\u0528\u054a\u054c\u052c\u0550\u056f\u0567\u057d\u0569\u0538\u0576\u056c\u057a\u0574\u053d\u0562\u0584\u0583\u057b\u0581\u057b\u0550", (byte) 68, 69);
         // asType adapts the found handle to the requested type; CallSiteLinker.site then checks
         // the target type against that same type.
         return new MutableCallSite(
            lookup.findStatic(Module.class, targetName, MethodType.fromMethodDescriptorString(descriptor, Module.class.getClassLoader())).asType(type)
         );
      } catch (Exception e) {
         // The requested name and type are appended to the decoded text; the name argument is used
         // nowhere else.
         String message = MessageDecoder.decode("\u0563\u0570\u056f\u0532\u0572\u056e\u0569\u0572\u057d\u056c\u0539\u056c\u057a\u0581\u0577\u0571\u057f\u0585\u0541\u08b6\u08b7\u08d5\u08ca\u08c9\u08e1\u08bf\u08ce\u08d4\u08de\u08d1\u08e0\u08e7\u08c3\u08e3\u055c", (byte) 68, 69)
            + name + LookupStrings.decode("\u053a", (byte) 68, 69) + type.toString();
         // CallSiteLinker.site wraps this RuntimeException in a BootstrapMethodError. That error
         // is a LinkageError, so the decodeX method catches it and caches it.
         throw new RuntimeException(message, e);
      }
   }

   /**
    * The cast is unchecked; if the caller's T is not this object's class, the ClassCastException
    * appears where the result is used.
    */
   @Override
   public <T extends Module> T getWrapped() {
      return (T)this;
   }

   /**
    * The lifecycle hooks here and below do nothing unless a subclass overrides them.
    */
   public void onLoad() {
   }

   public void onUnload() {
   }

   /**
    * Reads the locators through the delegate's storage, so it needs both delegate and storage to
    * be non-null.
    */
   public FileLocator[] getGroups() {
      return this.delegate.getStorage().getLocators();
   }

   /**
    * Package-private. Every forwarding method dereferences delegate, so calling one before this
    * gives a NullPointerException.
    */
   void setDelegate(PluginDelegate<?> delegate) {
      this.delegate = delegate;
   }

   public void onDisable() {
   }

   public void reset() {
   }

   @Override
   public void reload() {
      this.delegate.reload();
   }

   @Override
   public Object getPlugin() {
      return this.delegate.getPlugin();
   }

   @Override
   public <T> T unwrapDelegate() {
      return (T)this.delegate;
   }

   @Override
   public boolean isEnabled() {
      return this.delegate.isEnabled();
   }

   @Override
   public String getIdentifier() {
      return this.delegate.getIdentifier();
   }

   @Override
   public AntiBotBootstrap getDelegate() {
      return this.delegate.getDelegate();
   }

   @Override
   public TaskScheduler getChannel() {
      return this.delegate.getChannel();
   }

   @Override
   public MessageCodec getConfigManager() {
      return this.delegate.getConfigManager();
   }

   @Override
   public AntiBotHandler getStorage() {
      return this.delegate.getStorage();
   }

   @Override
   public BotSession getExecutor() {
      return this.delegate.getExecutor();
   }

   @Override
   public File getFile() {
      return this.delegate.getFile();
   }

   @Override
   public PluginLogger getPermissions() {
      return this.delegate.getPermissions();
   }

   @Override
   public String getDisplayName() {
      return this.delegate.getDisplayName();
   }

   /**
    * Both arguments go to the delegate unchanged, including the varargs array.
    */
   @Override
   public void dispatch(ResultCallback callback, ResultCallback... callbacks) {
      this.delegate.dispatch(callback, callbacks);
   }

   @Override
   public void dispatchTyped(AbstractCheck<?> check, AbstractCheck<?>... checks) {
      this.delegate.dispatchTyped(check, checks);
   }

   @Override
   public Object resolve(int index) {
      return this.delegate.resolve(index);
   }

   @Override
   public String toString() {
      // Trace: identifier, slot 0 text, display name, then either slot 1 text when there is no
      // command handler, or slot 2 text, isActive and slot 3 text. getCommandHandler is called up
      // to three times, so a value that changes between calls can mix the two branches.
      return this.delegate.getIdentifier()
         + decodeA(prefixKey, prefixSalt)
         + this.delegate.getDisplayName()
         + (this.delegate.getCommandHandler() == null ? decodeB(nullKey, nullSaltLow ^ nullSaltHigh) : decodeC(separatorKey, separatorSalt) + this.delegate.getCommandHandler().isActive() + decodeD(suffixKey, suffixSalt));
   }

   // Resolved by its name "a" from the bootstrap method; decrypts and caches string constants.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key seed is the caller's seed XORed with two constants, and it matters only on the
      // first call for an index.
      long keySeed = seed ^ 0x79L ^ 0x811d59ded4b37a32L;
      // Only the first call for an index decrypts; later calls return the cached text whatever
      // seed they pass.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            // The cipher and key factory names are assembled from byte arrays at run time. If
            // either lookup fails, a RuntimeException with decoded text is thrown.
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (23 + 45), (byte) (40 + 29), (byte) (7 + 76),
               47, (byte) (43 + 24), (byte) (53 + 13), (byte) (57 + 10), (byte) (13 + 34), (byte) (40 + 40),
               (byte) (18 + 57), (byte) (38 + 29), (byte) (24 + 59), (byte) (4 + 49), (byte) (28 + 52),
               (byte) (23 + 74), (byte) (51 + 49), (byte) (20 + 80), (byte) (3 + 102), 110, (byte) (50 + 53)},
               StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (67 + 1), (byte) (6 + 63), 83},
               StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(TextCodec.unscramble("\u0168\u0175\u0174\u0137\u0177\u0173\u016e\u0177\u0182\u0171\u013e\u0171\u017f\u0186\u017c\u0176\u0184\u018a\u0146\u04bb\u04bc\u04da\u04cf\u04ce\u04e6\u04c4\u04d3\u04d9\u04e3\u04d6\u04e5\u04ec\u04c8\u04e8", (byte) 67, 66));
         }

         // The eight key bytes are keySeed in big-endian order. For example, 0x0102030405060708L
         // yields bytes 01 through 08, since byte i is bits 63-8i down to 56-8i.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int)(keySeed >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(int)(keySeed << i * 8 >>> 56);
         }

         // The stored text is Base64-decoded, then decrypted with a DESKeySpec built from the
         // eight key bytes.
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Padding or block-size failures leave a as their declared checked exceptions. Through
         // the call site, decodeX rethrows them unchanged via pass.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * Fills encryptedStrings. The key bytes are derived the same way as in a, but from cipherKey.
    */
   private static void initEncryptedStrings() {
      try {
         cipherKey = 3950009643981787889L;
         long keySeed = cipherKey ^ 0x811d59ded4b37a32L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (19 + 49), (byte) (66 + 3),
            (byte) (48 + 35), 47, (byte) (30 + 37), (byte) (38 + 28), (byte) (12 + 55), (byte) (25 + 22),
            (byte) (76 + 4), 75, (byte) (50 + 17), (byte) (41 + 42), (byte) (29 + 24), (byte) (44 + 36),
            (byte) (89 + 8), (byte) (55 + 45), (byte) (30 + 70), (byte) (40 + 65), (byte) (14 + 96),
            (byte) (4 + 99)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (19 + 50), 83},
            StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int)(keySeed >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(int)(keySeed << i * 8 >>> 56);
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         // With index 0 the switch takes case 0, which fills slots 0 to 3. These match the four
         // keys used by toString.
         for (int index = 0; index < 1; index++) {
            switch (index) {
               case 0:
                  encryptedStrings[0] = EncodedText.unmask("\u0567\u0538\u0549\u0535\u0563\u0546\u055f\u0565\u054a\u0548\u0544\u0535", (byte) 49, 70);
                  encryptedStrings[1] = ChunkStringDecoder.unscramble("\u014c\u012f\u0139\u013a\u0146\u012a\u013e\u015a\u0162\u0154\u0138\u0129", (byte) 49, 66);
                  encryptedStrings[2] = ArrayTextDecoder.decipher(
                     "\u04b7\u047a\u0491\u04bc\u049b\u0486\u04c5\u049a\u04c9\u04bc\u04cc\u049c\u0486\u04a2\u04a7\u04a4\u049b\u04cf\u04c1\u04ae\u04b2\u04ae\u049b\u049c", (byte) 49, 68
                  );
                  encryptedStrings[3] = CipherStrings.decipher("\u0489\u04ad\u0483\u04bd\u0482\u049b\u04bf\u04c7\u04b5\u049d\u0497\u0490", (byte) 49, 68);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoder.unmask("\u0536\u0559\u0541\u0547\u0538\u0567\u053e\u0535\u0528\u056c\u052f\u0535", (byte) 49, 70);
                  encryptedStrings[1] = StringDecryptor.reveal("\u014e\u0159\u012b\u0137\u013c\u011d\u0156\u0117\u015c\u0159\u0152\u0129", (byte) 49, 65);
                  encryptedStrings[2] = ArrayTextDecoder.reveal(
                     "\u0150\u0113\u012a\u0155\u0134\u011f\u015e\u0133\u0162\u0155\u0162\u0140\u014e\u0137\u0166\u011b\u0128\u015b\u013f\u0140\u012c\u015d\u0134\u0135", (byte) 49, 65
                  );
                  encryptedStrings[3] = BlockStringDecoder.reveal("\u015a\u012a\u0148\u0159\u015c\u0129\u012c\u015d\u0121\u015c\u0144\u0129", (byte) 49, 65);
                  break;
               case 2:
                  encryptedStrings[0] = CipherStrings.unscramble("\u0123\u0133\u0152\u012d\u0137\u0115\u012b\u015b\u0120\u013f\u014d\u0134\u0145\u015a\u0140\u0133\u015d\u0144\u0145\u0138\u0162\u016d\u0134\u0135", (byte) 49, 66);
                  break;
               case 4:
                  encryptedStrings[0] = MessageDecoder.reveal("\u0143\u0115\u0146\u015d\u0128\u011c\u0161\u0161\u0140\u0151\u0121\u0162\u0164\u015b\u013d\u0134\u012a\u015e\u0128\u0161\u0126\u0148\u013b\u0147\u0160\u0170\u0153\u016b\u012d\u0142\u0152\u014c", (byte) 49, 65);
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the original Throwable without wrapping. From a static initializer, the JVM
         // then wraps any non-Error in ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   /**
    * T is inferred as an unchecked type at the call site, so no throws clause is needed. The
    * erased cast changes nothing at run time, and the original throwable is thrown as is.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Uses cell 0. The first call links a site named by a one-character string to the
    * (int,long)String type; later calls reuse the cached site or cached error.
    */
   private static String decodeA(int key, long salt) {
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(
               0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null
            );
         } catch (LinkageError error) {
            // Caching the error means later calls rethrow the same LinkageError instead of trying
            // to link again.
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs exactly (int,long)String. The String cast and the int and long
         // arguments make the call match decodeType.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, salt);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Uses cell 1 to cache a handle to d, typed by bootstrapType, or the linkage error from finding
    * it.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(
               1,
               MethodHandles.lookup()
                  .findStatic(Module.class, "d", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            // Reflective lookup failures become the matching LinkageError, so every cell stores
            // only LinkageErrors.
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decodeType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same as decodeA but with cell 2; decodeC and decodeD below use cells 3 and 4.
    */
   private static String decodeB(int key, long salt) {
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(
               2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, salt);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decodeC(int key, long salt) {
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(
               3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, salt);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decodeD(int key, long salt) {
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(
               4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decodeType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, salt);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static final class CallSiteLinker {
      /**
       * There are five cells: 0, 2, 3 and 4 hold linked call sites, and 1 holds the bootstrap
       * handle. A null cell means nothing has been linked yet.
       */
      static final AtomicReferenceArray<Module.CallSiteLinker> cells = new AtomicReferenceArray<Module.CallSiteLinker>(5);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Module.CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet lets the first writer win a race. The losing thread returns the winner's
         // holder, so all threads share one call site or one error.
         cells.compareAndSet(cell, null, new Module.CallSiteLinker(value, error));
         return (Module.CallSiteLinker)cells.get(cell);
      }

      /**
       * A holder carries either a value or an error; a stored error is thrown on every access.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] is the requested MethodType. A result that is not a CallSite, or whose target
       * type differs, is rejected. Errors pass through unchanged, and any other throwable becomes
       * a BootstrapMethodError.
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
       * A LinkageError cause is returned directly. Otherwise the default
       * IncompatibleClassChangeError is replaced by the error matching the exception class, and
       * the cause is set to the original cause, or to the exception itself when it has none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      /**
       * Works the same way as rethrow: the throwable escapes unwrapped, and the return type lets
       * callers write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
