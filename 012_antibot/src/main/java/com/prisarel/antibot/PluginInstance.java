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
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.plugin.PluginDescription;

final class PluginInstance implements BotGuard {
   private static int seedZ;
   private static long flagE;
   private static long errorCodeB;
   private static String[] decryptedStrings;
   private static long resultStartIndex;
   private static int sizeH;
   private static int indexI;
   final BungeeBootstrap core;
   private static long maxStringLength;
   private static long keyValue;
   private static int errorCodeA;
   private static int maskB;
   private static long markerB;
   private static int flagMaskA;
   private static int codeV;
   private static int errorMaskA;
   private static int errorSaltC;
   private static int errorSaltA;
   private static long keyBaseC;
   private static int markerSeedC;
   private static int baseIndex;
   private static int codeX;
   private static long errorMaskB;
   private static int limitL;
   private static int errorSaltB;
   private static int keyBaseD;
   private static int debugFlag = (0 >>> 251 | 0 << -251) & ~0;
   private static String[] colorCodeB;
   private static long markerSeedA;
   private static long keyBaseA;

   static {
      baseIndex = (0 >>> 8 | 0 << ~8 + 1) & ~0;
      keyBaseA = Long.reverse(-7994681173532551791L);
      flagE = Long.reverse(6773413839565225984L);
      flagMaskA = Integer.reverse(Integer.MIN_VALUE);
      markerSeedA = Long.reverse(-3527110343181019759L);
      sizeH = 0 >>> 20 | 0 << -20;
      indexI = (32 >>> 132 | 32 << -132) & ~0;
      keyBaseC = Long.reverse(-3527110343181019759L);
      keyBaseD = (192 >>> 6 | 192 << -6) & ~0;
      limitL = Integer.reverse(-1);
      markerB = Long.reverse(-3527110343181019759L);
      errorCodeA = 0 >>> 251 | 0 << -251;
      errorSaltA = Integer.reverse(Integer.MIN_VALUE);
      errorMaskA = (1073741824 >>> 28 | 1073741824 << ~28 + 1) & ~0;
      markerSeedC = (-1 >>> 71 | -1 << -71) & ~0;
      errorCodeB = Long.reverse(-3527110343181019759L);
      errorSaltB = Integer.reverse(-1610612736);
      errorMaskB = Long.reverse(-7994681173532551791L);
      maxStringLength = Long.reverse(6773413839565225984L);
      codeV = Integer.reverse(0);
      errorSaltC = Integer.reverse(Integer.MIN_VALUE);
      codeX = Integer.reverse(1610612736);
      resultStartIndex = Long.reverse(-3527110343181019759L);
      seedZ = Integer.reverse(-536870912);
      maskB = Integer.reverse(-536870912);
      decryptedStrings = new String[seedZ];
      colorCodeB = new String[maskB];
      initEncodedStrings();
   }

   // Fills the table of encoded strings that a(int, long) decrypts on demand.
   private static void initEncodedStrings() {
      try {
         keyValue = -8526606084462038903L;
         long key = keyValue ^ 0xc10941a360258106L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;

         for (int part = 0; part < count; part++) {
            switch (part) {
               case 0:
                  colorCodeB[0] = StringDecoderC2.decrypt("", (byte)2, 66);
                  colorCodeB[1] = StringDecoderH.decrypt("", (byte)2, 65);
                  colorCodeB[2] = StringDecoderE.decrypt("", (byte)2, 69);
                  colorCodeB[3] = StringDecoderD.decrypt("", (byte)2, 65);
                  colorCodeB[4] = DescriptorDecoder.decrypt("", (byte)2, 70);
                  colorCodeB[5] = StringDecoderB3.decrypt("", (byte)2, 68);
                  colorCodeB[6] = ErrorMessageDecoder1.decrypt("", (byte)2, 65);
                  break;
               case 1:
                  colorCodeB[0] = StringDecoderA4.decrypt("", (byte)2, 68);
                  colorCodeB[1] = StringCipherG2.decrypt("", (byte)2, 67);
                  colorCodeB[2] = StringDecoderA3.decrypt("", (byte)2, 70);
                  colorCodeB[3] = ButtonTextDecoder.decrypt("", (byte)2, 69);
                  colorCodeB[4] = CipherErrorDecoder.decrypt("", (byte)2, 66);
                  colorCodeB[5] = StringDecoderE.decryptStringA("", (byte)2, 70);
                  colorCodeB[6] = MenuTextDecoder.decrypt("", (byte)2, 70);
                  break;
               case 2:
                  colorCodeB[0] = StringDecoder2.decrypt("", (byte)2, 68);
                  break;
               case 4:
                  colorCodeB[0] = ChatTextDecoder.decrypt("", (byte)2, 69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @Override
   public Registrable getFallbackHandler() {
      return new ChatFilterListener(this.core);
   }

   @Override
   public ConfigAccessor getConfig() {
      return new BungeeConfigAdapter(this);
   }

   @Override
   public void clear() {
      this.core.clearAll();
   }

   @Override
   public void tick() {
      this.core.tick();
   }

   // Bootstrap for the string call sites: binds them to the static decryptor a(int, long).
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(PluginInstance.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA2.decrypt("", (byte)57, 67), PluginInstance.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderF.decrypt("", (byte)57, 70) + name + ButtonTextDecoder.decryptAlt("", (byte)57, 65) + type.toString(), e);
      }
   }

   @Override
   public void flush() {
      try {
         Map<String, ServerInfo> servers = this.core.getServers();
         if (servers != null && !servers.isEmpty()) {
            List<String> lines = servers.entrySet().stream().map(entry -> (String)entry.getKey() + linkSite0(codeX, resultStartIndex) + ((ServerInfo)entry.getValue()).getSocketAddress()).collect(Collectors.toList());
            this.core.core.getTarget2().getTarget2().send(linkSite1(baseIndex, keyBaseA ^ flagE), String.join(linkSite2(flagMaskA, markerSeedA), lines));
         }
      } catch (NoSuchMethodError e) {
      }
   }

   @Override
   public void reset() {
      this.core.resetState();
   }

   @Override
   public boolean isBlocked(String name) {
      int result = sizeH;
      PluginDescription description = this.core.getSettingsView().getDescription();
      if (!description.getName().equals(name)) {
         ErrorLogger.logFormatted(linkSite3(indexI, keyBaseC) + description.getName() + linkSite4(keyBaseD & limitL, markerB), new Object[errorCodeA]);
         result = errorSaltA;
      }

      if (!description.getAuthor().equals(linkSite5(errorMaskA & markerSeedC, errorCodeB))) {
         ErrorLogger.logFormatted(linkSite6(errorSaltB, errorMaskB ^ maxStringLength), new Object[codeV]);
         result = errorSaltC;
      }

      return (result & 1) != 0;
   }

   @Override
   public Registrable getRegistry() {
      return new ProxyPlayerListener(this.core, this.core.getProxy());
   }

   @Override
   public CompressedJsonCodec getHandler() {
      return new ChannelRegistrar3(this.core);
   }

   @Override
   public void stop() {
      this.core.stopAll();
   }

   @Override
   public TaskScheduler configure(boolean flag) {
      return new BungeeTaskScheduler(this.core.getSettingsView());
   }

   @Override
   public StringDecoder5 getCache() {
      ProxyServer server = this.core.getProxy();
      return new StringDecoder5(server.getName(), server.getVersion(), server.getVersion(), CheckResult.version, debugFlag != 0);
   }

   @Generated
   public PluginInstance(BungeeBootstrap core) {
      this.core = core;
   }

   // Decrypts and caches the string at the given index; found by name from bootstrap.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long derivedKey = key ^ 122L ^ 0xc10941a360258106L;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderJ.decrypt("", (byte)105, 65));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(derivedKey >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(derivedKey << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(colorCodeB[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   @Override
   public UserRegistry getSettings() {
      ProxyServer server = this.core.getProxy();
      return new BungeeCommandHandler(this.core, server, BungeeCommandSender.of(server, server.getConsole()));
   }

   @Override
   public ServerInfo2[] getEntries() {
      return this.core.createServerArray();
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String linkSite0(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle linkHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup()
               .findStatic(PluginInstance.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringIntLongType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String linkSite1(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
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

   private static String linkSite2(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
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

   private static String linkSite3(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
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

   private static String linkSite4(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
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

   private static String linkSite5(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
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

   private static String linkSite6(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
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

   // Lazily linked call sites and handles, one cell each, keeping either the value or the linkage error.
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
