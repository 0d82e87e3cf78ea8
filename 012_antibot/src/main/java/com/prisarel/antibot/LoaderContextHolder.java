package com.prisarel.antibot;

import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.util.ProxyVersion;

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
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class LoaderContextHolder implements BotGuard {

    @Generated
    public LoaderContextHolder(AntiBotPlugin2 context) {
        this.context = context;
    }

   final AntiBotPlugin2 context;

   @Override
   public ConfigAccessor getConfig() {
      return new ConfigStateImpl( this);
   }

   @Override
   public CompressedJsonCodec getRegistry() {
      return new ChannelRegistryHandler( this.context);
   }

   @Override
   public boolean isBlocked(String playerName) {
      return markerB != 0;
   }

   @Override
   public void tick() {
      this.context.tick();
   }

   @Override
   public TaskScheduler configure(boolean bungeecord) {
      return new BoundHandler( this.context.getPlugin());
   }

   @Override
   public void clear() {
      this.context.clear();
   }

   @Override
   public void reset() {
      this.context.reset();
   }

   @Override
   public void stop() {
      this.context.stop();
   }

   @Override
   public Registrable getHandler() {
      return new PlayerSessionListener( this.context, this.context.getServer());
   }

   @Override
   public Registrable getFallbackHandler() {
      return new ServerListBroadcaster( this.context);
   }

   @Override
   public void flush() {
      try {
         Collection<RegisteredServer> servers = this.context.getServer().getAllServers();
         if (servers != null && !servers.isEmpty()) {
            List<String> bungeeServers = servers.stream()
                  .map(registeredServer -> {
                     ServerInfo serverInfo = registeredServer.getServerInfo();
                     return serverInfo.getName() + decryptString2(errorCodeA & errorSaltA, errorMaskA) + serverInfo.getAddress();
                  })
                  .collect(Collectors.toList());
            this.context.core.getStorage().getData().set(decryptString3(sizeH & indexI, keyBaseC), String.join(decryptString4(keyBaseD, limitL), bungeeServers));
         }
      } catch (NoSuchMethodError ignored) {
      }
   }

   @Override
   public UserRegistry getSettings() {
      ProxyServer server = this.context.getServer();
      return new VelocityPlatform( this.context, server, VelocityCommandSender.create(server, server.getConsoleCommandSource()));
   }

   @Override
   public StringDecoder5 getCache() {
      ProxyVersion version = this.context.getServer().getVersion();
      return new StringDecoder5(
            version.getName(), version.getVersion(), version.getVersion() + decryptString0(decryptedStrings, colorCodeB ^ keyBaseA) + version.getVendor() + decryptString1(flagE, flagMaskA), CheckResult.VELOCITY, errorCodeB != 0
      );
   }

   @Override
   public ServerInfo2[] getEntries() {
      return this.context.getEntries();
   }
   private static int decryptedStrings = Integer.reverse(0);
   private static long colorCodeB = Long.reverse(-3101138544488466681L);
   private static int flagE;
   private static long flagMaskA;
   private static int errorCodeA;
   private static int markerB;
   private static int errorCodeB;
   private static String[] cacheSize;
   private static String[] encryptedStrings;
   private static long bootstrap;
   private static int sizeH;
   private static int indexI;
   private static int errorSaltA;
   private static long errorMaskA;
   private static int markerSeedA;
   private static int markerSeedC;
   private static long keyBaseA;
   private static long keyBaseC;
   private static int keyBaseD;
   private static long limitL;

   // Fills the encrypted string table read by the lookup call sites
   private static void initStrings() {
      try {
         bootstrap = -2239276353841959125L;
         long key = bootstrap ^ 0x349046212adc88e6L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (47 + 21), (byte) (16 + 53), 83,
               (byte) (17 + 30), (byte) (13 + 54), (byte) (65 + 1), (byte) (4 + 63), (byte) (40 + 7),
               (byte) (34 + 46), (byte) (27 + 48), (byte) (58 + 9), 83, (byte) (27 + 26), (byte) (31 + 49),
               (byte) (11 + 86), (byte) (16 + 84), (byte) (79 + 21), (byte) (29 + 76), (byte) (108 + 2),
               (byte) (35 + 68)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (45 + 38)},
               StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int toDecrypt = 1;

         for (int index = 0; index < toDecrypt; index++) {
            switch (index) {
               case 0:
                  encryptedStrings[0] = StringCipherA2.decrypt("\u01b6\u0195\u01d7\u01aa\u01cf\u01b6\u01d0\u01b0\u01cf\u01ba\u01ae\u01ab", (byte)114, 65);
                  encryptedStrings[1] = StringCipherB2.decrypt("\u01d9\u01b0\u01db\u019d\u01ac\u01d7\u01d2\u01cc\u01b2\u01ae\u01d0\u01ab", (byte)114, 65);
                  encryptedStrings[2] = ErrorTextDecoder.decode(
                        "\u055d\u0595\u0566\u059b\u058b\u0569\u057c\u0597\u05ac\u057c\u0588\u0589\u05a8\u05a7\u057f\u05aa\u05b0\u05a3\u0593\u0570\u0592\u0594\u0581\u0582", (byte)114, 69
                  );
                  encryptedStrings[3] = StringDecryptorF.decrypt("\u01db\u01d7\u01b2\u019f\u01bc\u01b7\u01d6\u01ac\u01be\u01b4\u01b2\u01ab", (byte)114, 65);
                  encryptedStrings[4] = DescriptorDecoder.decrypt("\u01b5\u0193\u01de\u01d2\u019e\u01b4\u01cc\u01c1\u01b0\u01a0\u01c2\u01ab", (byte)114, 66);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderF.decrypt("\u01d9\u01a9\u01da\u01c7\u01d6\u01d0\u01ab\u019c\u0196\u01a5\u01a1\u01ab", (byte)114, 65);
                  encryptedStrings[1] = StringCipherA2.decode("\u0592\u0592\u0582\u05ab\u057e\u0595\u0597\u0599\u057e\u05a6\u057d\u0576", (byte)114, 70);
                  encryptedStrings[2] = StringDecoderG.decode(
                        "\u055d\u0595\u0566\u059b\u058b\u0569\u057c\u0597\u05ac\u057c\u0585\u0571\u0590\u057e\u05a0\u058d\u05a3\u0583\u0578\u0570\u059b\u0594\u0581\u0582", (byte)114, 70
                  );
                  encryptedStrings[3] = StringDecoderA3.decrypt("\u01a5\u01cf\u01b4\u019d\u01bb\u01be\u01d8\u01de\u01bf\u0197\u01dc\u01ab", (byte)114, 66);
                  encryptedStrings[4] = StringDecoderE.decrypt("\u0551\u053b\u054f\u0583\u0585\u053f\u0565\u0573\u0563\u0567\u0584\u0553", (byte)114, 67);
                  break;
               case 2:
                  encryptedStrings[0] = DescriptorDecryptor.decrypt("\u0573\u0542\u054e\u0576\u0563\u0555\u055a\u057f\u0542\u054c\u058c\u0553", (byte)114, 67);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoderH.decode(
                        "\u0580\u0591\u059a\u059d\u05ab\u0581\u056d\u0577\u059b\u05a8\u05af\u059e\u058e\u057e\u0587\u0592\u05a2\u0598\u0595\u05b0\u0583\u0594\u0581\u0582", (byte)114, 69
                  );
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable throwable) {
         throw rethrow(throwable);
      }
   }

   // Decrypts and caches one string; found by name from the bootstrap method d
   private static String a(int ordinal, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      key ^= 51L ^ 0x349046212adc88e6L;
      String decryptedValue = cacheSize[ordinal];
      if (decryptedValue == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (51 + 17), (byte) (60 + 9), (byte) (20 + 63),
                  (byte) (39 + 8), (byte) (3 + 64), 66, (byte) (41 + 26), (byte) (9 + 38), (byte) (49 + 31),
                  (byte) (63 + 12), (byte) (4 + 63), (byte) (14 + 69), 53, (byte) (63 + 17), (byte) (68 + 29),
                  (byte) (92 + 8), (byte) (60 + 40), (byte) (29 + 76), (byte) (60 + 50), (byte) (102 + 1)},
                  StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (38 + 30), 69, 83},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(
                  StringDecoderE.decode(
                        "\u056b\u0578\u0577\u053a\u057a\u0576\u0571\u057a\u0585\u0574\u0541\u0574\u0582\u0589\u057f\u0579\u0587\u058d\u0549\u08db\u08d1\u08d8\u08de\u08e5\u08d2\u08e6\u08ea\u08d8\u08e7\u08d6\u08ef\u08e6\u08ce",
                        (byte)76,
                        70
                  )
            );
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String plaintext = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[ordinal])), StandardCharsets.UTF_8);
         cacheSize[ordinal] = plaintext;
      }

      return cacheSize[ordinal];
   }

   // Bootstrap for the string lookup call sites
   private static Object d(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         return new MutableCallSite(
               caller.findStatic(
                     LoaderContextHolder.class,
                     new String(new byte[]{97}, StandardCharsets.UTF_8),
                     MethodType.fromMethodDescriptorString(
                           MethodTypeDecoder.decode("\u051b\u053d\u053f\u051f\u0543\u0562\u055a\u0570\u055c\u052b\u0569\u055f\u056d\u0567\u0530\u0555\u0577\u0576\u056e\u0574\u056e\u0543", (byte)55, 69), LoaderContextHolder.class.getClassLoader()
                     )
                  )
                  .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(
               ErrorMessageDecoder2.decrypt(
                     "\u04bd\u04ca\u04c9\u048c\u04cc\u04c8\u04c3\u04cc\u04d7\u04c6\u0493\u04c6\u04d4\u04db\u04d1\u04cb\u04d9\u04df\u049b\u082d\u0823\u082a\u0830\u0837\u0824\u0838\u083c\u082a\u0839\u0828\u0841\u0838\u0820\u04b5", (byte)55, 67
                  )
                  + name
                  + StringDecryptorI.decode("\u052d", (byte)55, 69)
                  + type.toString(),
               e
         );
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T)throwable;
   }

   private static String decryptString0(int p_0au, long p_1au) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(p_0au, p_1au);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptString1(int p_0au, long p_1au) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(p_0au, p_1au);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptString2(int p_0au, long p_1au) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(p_0au, p_1au);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptString3(int p_0au, long p_1au) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(p_0au, p_1au);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptString4(int p_0au, long p_1au) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(p_0au, p_1au);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1,
                  MethodHandles.lookup().findStatic(LoaderContextHolder.class, "d", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   static {
      keyBaseA = Long.reverse(-3746994889972252672L);
      flagE = Integer.reverse(Integer.MIN_VALUE);
      flagMaskA = Long.reverse(1798777850090632967L);
      errorCodeB = Integer.reverse(0);
      sizeH = Integer.reverse(1073741824);
      indexI = -1 >>> 136 | -1 << -136;
      keyBaseC = Long.reverse(1798777850090632967L);
      keyBaseD = -1073741824 >>> 222 | -1073741824 << -222;
      limitL = Long.reverse(1798777850090632967L);
      markerB = Integer.reverse(0);
      errorCodeA = 1048576 >>> 82 | 1048576 << ~82 + 1;
      errorSaltA = Integer.reverse(-1);
      errorMaskA = Long.reverse(1798777850090632967L);
      markerSeedA = 2621440 >>> 147 | 2621440 << ~147 + 1;
      markerSeedC = Integer.reverse(-1610612736);
      cacheSize = new String[markerSeedA];
      encryptedStrings = new String[markerSeedC];
      initStrings();
   }

   // Lazily linked call sites, one cell per site
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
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
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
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
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
