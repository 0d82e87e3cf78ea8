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

import lombok.Generated;

public class DelegatingPlayerHandle implements PlatformHandle, AntiBotPlatform<Object> {
   protected AntiBotPlatform<?> delegate;
   private static String[] encodedStrings;
   private static long sessionOpenKey;
   private static int sessionOpenIndex;
   private static String[] decryptCache;
   private static int cacheSize;
   private static long sessionOpenMask;
   private static long keySeed;
   private static long missingSessionKey;
   private static long separatorMask;
   private static long sessionCloseKey;
   private static int missingSessionIndex;
   private static int sessionCloseIndex;
   private static long missingSessionMask;
   private static int separatorIndex = 0 >>> 1 | 0 << ~1 + 1;
   private static int encodedCount;
   private static long sessionCloseMask;
   private static long separatorKey = Long.reverse(515914436611065765L);

   // Each site resolves its string once through the bootstrap and caches the linked call site.
   private static String decryptSite0(int index, long seed) {
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   @Override
   public CompressedJsonCodec getProfile() {
      return this.delegate.getProfile();
   }

   @Override
   public PlatformComponent getComponent() {
      return this.delegate.getComponent();
   }

   @Override
   public BotLogger getLogger() {
      return this.delegate.getLogger();
   }

   // Decrypts the encoded string at the given index once and caches it; the bootstrap looks this method up by name.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = seed ^ 0x2cL ^ 0x3edd963dcdc1343fL;
      if (decryptCache[index] == null) {
         Cipher cipher = null;
         SecretKeyFactory keyFactory = null;

         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderA.decode("", (byte)119, 68));
         }

         // The DES key is the big-endian byte form of the derived key.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptCache[index];
   }

   @Override
   public AntiBotBootstrap getBootstrap() {
      return this.delegate.getBootstrap();
   }

   public ServerInfo2[] getProxy() {
      return this.delegate.getRegistry().getEntries();
   }

   public void onLoad() {
   }

   private static String decryptSite1(int index, long seed) {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decryptSite2(int index, long seed) {
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   @Override
   public String getPluginName() {
      return this.delegate.getPluginName();
   }

   @Override
   public Object resolve(int index) {
      return this.delegate.resolve(index);
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(DelegatingPlayerHandle.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   // Links a string call site to the decrypting method a(int, long).
   private static Object bootstrapDecrypt(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(DelegatingPlayerHandle.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(BootstrapTypeDecoder.expand("", (byte)27, 65),
                     DelegatingPlayerHandle.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         throw new RuntimeException(ErrorPrefixDecoder.decrypt("", (byte)27, 69) + name
               + ErrorMessageDecoder.unmask("", (byte)27, 67) + type.toString(), e);
      }
   }

   public void onEnable() {
   }

   static {
      separatorMask = Long.reverse(3746994889972252672L);
      missingSessionIndex = Integer.reverse(Integer.MIN_VALUE);
      missingSessionKey = Long.reverse(515914436611065765L);
      missingSessionMask = Long.reverse(3746994889972252672L);
      sessionOpenIndex = 32768 >>> 174 | 32768 << ~174 + 1;
      sessionOpenKey = Long.reverse(515914436611065765L);
      sessionOpenMask = Long.reverse(3746994889972252672L);
      sessionCloseIndex = (98304 >>> 47 | 98304 << -47) & ~0;
      sessionCloseKey = Long.reverse(515914436611065765L);
      sessionCloseMask = Long.reverse(3746994889972252672L);
      cacheSize = Integer.reverse(536870912);
      encodedCount = Integer.reverse(536870912);
      decryptCache = new String[cacheSize];
      encodedStrings = new String[encodedCount];
      loadEncodedStrings();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   @Override
   public <T extends DelegatingPlayerHandle> T unwrap() {
      return (T) (this);
   }

   private static MethodType decryptType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   public void onReload() {
   }

   @Override
   public TaskScheduler setDebug(boolean debug) {
      return this.delegate.setDebug(debug);
   }

   @Override
   public void reload() {
      this.delegate.reload();
   }

   private static String decryptSite3(int index, long seed) {
      CallSiteLinker linked = CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static void loadEncodedStrings() {
      try {
         keySeed = -6493261462354062112L;
         long key = keySeed ^ 0x3edd963dcdc1343fL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int stageCount = 1;
         for(int stage = 0; stage < stageCount; ++stage) {
            switch (stage) {
               case 0:
                  encodedStrings[0] = StringDecoder2.decode("", (byte)27, 68);
                  encodedStrings[1] = StringDecoder.decode("", (byte)27, 68);
                  encodedStrings[2] = StringDecoderA2.unpack("", (byte)27, 66);
                  encodedStrings[3] = ByteStringDecoder.decode("", (byte)27, 68);
                  break;
               case 1:
                  encodedStrings[0] = StringDecoderC2.unpack("", (byte)27, 66);
                  encodedStrings[1] = StringDecoderA.decrypt("", (byte)27, 69);
                  encodedStrings[2] = ChatStringsB.unmask("", (byte)27, 67);
                  encodedStrings[3] = ErrorMessageDecoder.decrypt("", (byte)27, 69);
                  break;
               case 2:
                  encodedStrings[0] = DescriptorDecryptor.decode("", (byte)27, 68);
                  break;
               case 4:
                  encodedStrings[0] = DescriptorDecoder.unscramble("", (byte)27, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   @Override
   public void registerAll(Registrable first, Registrable... rest) {
      this.delegate.registerAll(first, rest);
   }

   @Override
   public BotGuard getRegistry() {
      return this.delegate.getRegistry();
   }

   public void onDisable() {
   }

   @Override
   public <T> T provide() {
      return (T)(this.delegate);
   }

   @Generated
   public DelegatingPlayerHandle() {
   }

   @Override
   public Object getHandle() {
      return this.delegate.getHandle();
   }

   @Override
   public boolean isEnabled() {
      return this.delegate.isEnabled();
   }

   @Override
   public File getConfigFile() {
      return this.delegate.getConfigFile();
   }

   @Override
   public String toString() {
      return this.delegate.getPrefix() + decryptSite0(separatorIndex, separatorKey ^ separatorMask) + this.delegate.getPluginName() + (this.delegate.getSession() == null ? decryptSite1(missingSessionIndex, missingSessionKey ^ missingSessionMask) : decryptSite2(sessionOpenIndex, sessionOpenKey ^ sessionOpenMask) + this.delegate.getSession().getName() + decryptSite3(sessionCloseIndex, sessionCloseKey ^ sessionCloseMask));
   }

   @Override
   public void registerCommands(AbstractCommand<?> command, AbstractCommand<?>... commands) {
      this.delegate.registerCommands(command, commands);
   }

   void setDelegate(AntiBotPlatform<?> delegate) {
      this.delegate = delegate;
   }

   @Override
   public String getPrefix() {
      return this.delegate.getPrefix();
   }

   // Holds the lazily linked call sites and bootstrap handle, or the error from linking them.
   private static final class CallSiteLinker {
      static final AtomicReferenceArray<DelegatingPlayerHandle.CallSiteLinker> cells;
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static {
         cells = new AtomicReferenceArray(5);
      }

      static DelegatingPlayerHandle.CallSiteLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new DelegatingPlayerHandle.CallSiteLinker(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
               if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               }

               return made;
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object result = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               result = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               result = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               result = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)result).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)result;
         }
      }
   }
}
