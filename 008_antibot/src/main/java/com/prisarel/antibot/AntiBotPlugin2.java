package com.prisarel.antibot;

import com.prisarel.antibot.lib.ncore.CoreLibrary;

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

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

final class AntiBotPlugin2 implements GuardService {
  static long seedO;
  
  static long seedS;
  
  static int codeW;
  
  static long seedP;
  
  static long seedY;
  
  static long cipherKeyB;
  
  static long seedAd;
  
  static int codeT;
  
  static int codeR;
  
  static int codeQ;
  
  static long seedAa;
  
  static long seedB;
  
  static int cipherKeyA = Integer.reverse(0);
  
  static long seedAc;
  
  static int codeK;
  
  static int codeAb;
  
  static long seedM;
  
  static long seedL;
  
  static int seedG;
  
  static long seedV;
  
  static int codeX;
  
  static int codeN;
  
  static long seedF;
  
  static long seedI;
  
  static int codeAe;
  
  static int seedE;
  
  static int sizeAg;
  
  static long seedH;
  
  static String[] decryptedStrings;
  
  static long seedU;
  
  static int codeZ;
  
  static long seedD;
  
  static int codeJ;
  
  static int sizeAf;
  
  static String[] encodedStrings;

  @Override
  public void refresh() {
    try {
      CoreLibrary.preload();
      AsyncSender.send(this.core);
    } catch (Throwable t) {
      throw new RuntimeException(decodeSite0(seedG, seedH ^ seedI), t);
    } 
  }
  
  @Override
  public void start() {
    this.core.startCore();
  }
  
  @Override
  public PacketCodec getCache() {
    return new ChannelRegistrar3(this.core);
  }
  
  @Override
  public MessageSink4 getConfig() {
    return new CommandFilter(this.core);
  }
  
  // Looked up by name from the call-site bootstrap; decrypts and caches one string table entry.
  private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    j ^= 9L;
    j ^= 0x12627710E2487A49L;
    if (decryptedStrings[i] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      } catch (Exception exception) {
        throw new RuntimeException(MessageDecoderE.decode("", (byte)6, 67));
      } 
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(j >>> 56L);
      for (byte index = 1; index < 8; index++)
        keyBytes[index] = (byte)(int)(j << index * 8 >>> 56L); 
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
    } 
    return decryptedStrings[i];
  }
  
  final AntiBotBootstrap core;
  
  @Override
  public void stop() {
    this.core.stop();
  }
  
  @Override
  public MessageSink4 getSender() {
    return new QuitListener4();
  }
  
  @Override
  public NameResolver getLimiter() {
    Server server = this.core.getServer();
    return new BukkitPluginHost(server, 
        ConsoleCommandExecutor.create(server, server.getConsoleSender()));
  }
  
  @Override
  public PathProvider[] getEntries() {
    return this.core.createModules();
  }
  
  @Override
  public void flush() {
    this.core.onShutdown();
  }
  
  public AntiBotPlugin2(AntiBotBootstrap core) {
    this.core = core;
  }
  
  @Override
  public ServerBridge getRegistry() {
    return new YamlConfigAdapter(this);
  }
  
  // Returns true if the plugin description's name, authors or website do not match the expected values.
  @Override
  public boolean isBlocked(String pluginName) {
    int state = codeJ;
    PluginDescriptionFile pluginDescription = this.core.getLoader().getDescription();
    if (!pluginDescription.getName().equals(pluginName)) {
      ConsoleLogger.log(decodeSite1(codeK, seedL ^ seedM) + this.core.getLoader().getName() + decodeSite2(codeN, seedO ^ seedP));
      state = codeQ;
    } 
      if (!pluginDescription.getAuthors().contains(decodeSite3(codeR, seedS))) {
        ConsoleLogger.log(decodeSite4(codeT, seedU ^ seedV));
        state = codeW;
      } 
      if (pluginDescription.getWebsite() != null && 
        !pluginDescription.getWebsite().equals(decodeSite5(codeX, seedY))) {
        ConsoleLogger.log(decodeSite6(codeZ, seedAa) + pluginDescription.getWebsite() + decodeSite7(codeAb, seedAc ^ seedAd));
        state = codeAe;
      } 
      return ((state & 1) != 0);
  }
  
  @Override
  public void reset() {
    this.core.onPreLoad();
  }
  
  static {
    seedB = Long.reverse(6991833279847880865L);
    seedD = Long.reverse(-8070450532247928832L);
    seedE = Integer.reverse(-2147483648);
    seedF = Long.reverse(-1078617252400047967L);
    seedG = (268435456 >>> 27 | 268435456 << ~27 + 1) & ~0;
    seedH = Long.reverse(6991833279847880865L);
    seedI = Long.reverse(-8070450532247928832L);
    codeJ = (0 >>> 59 | 0 << -59) & ~0;
    codeK = Integer.reverse(-1073741824);
    seedL = Long.reverse(6991833279847880865L);
    seedM = Long.reverse(-8070450532247928832L);
    codeN = 16777216 >>> 246 | 16777216 << -246;
    seedO = Long.reverse(6991833279847880865L);
    seedP = Long.reverse(-8070450532247928832L);
    codeQ = Integer.reverse(-2147483648);
    codeR = 40960 >>> 205 | 40960 << ~205 + 1;
    seedS = Long.reverse(-1078617252400047967L);
    codeT = Integer.reverse(1610612736);
    seedU = Long.reverse(6991833279847880865L);
    seedV = Long.reverse(-8070450532247928832L);
    codeW = Integer.reverse(-2147483648);
    codeX = (896 >>> 231 | 896 << -231) & ~0;
    seedY = Long.reverse(-1078617252400047967L);
    codeZ = 2097152 >>> 82 | 2097152 << ~82 + 1;
    seedAa = Long.reverse(-1078617252400047967L);
    codeAb = (301989888 >>> 25 | 301989888 << ~25 + 1) & ~0;
    seedAc = Long.reverse(6991833279847880865L);
    seedAd = Long.reverse(-8070450532247928832L);
    codeAe = Integer.reverse(-2147483648);
    sizeAf = Integer.reverse(1342177280);
    sizeAg = Integer.reverse(1342177280);
    decryptedStrings = new String[sizeAf];
    encodedStrings = new String[sizeAg];
    initStringTables();
  }
  
  // Bootstrap that links each string call site to the decryptor method.
  static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(
            AntiBotPlugin2.class, 
            new String(new byte[] { 97 }, StandardCharsets.UTF_8), 
            MethodType.fromMethodDescriptorString(DecryptorA.decode("", (byte)38, 66), 
            AntiBotPlugin2.class.getClassLoader())).asType(type));
    } catch (Exception exception) {
      throw new RuntimeException(Decoder10.decode("", (byte)38, 70) + name + CodeDecoder.decode("", (byte)38, 69) + type.toString(), exception);
    } 
  }
  
  static void initStringTables() {
    try {
      byte rounds = 1;
      cipherKeyB = -8855650838524206970L;
      long l = cipherKeyB ^ 0x12627710E2487A49L;
      Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(l >>> 56L);
      for (byte index = 1; index < 8; index++)
        keyBytes[index] = (byte)(int)(l << index * 8 >>> 56L); 
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      for (byte round = 0; round < rounds; round++) {
        switch (round) {
          case 0:
            encodedStrings[0] = StringDecoder1.decode("", (byte)22, 65);
            encodedStrings[1] = StringDecoder10.decode("", (byte)22, 68);
            encodedStrings[2] = StringDecoder7.decode("", (byte)22, 69);
            encodedStrings[3] = MessageDecoderF.decode("", (byte)22, 68);
            encodedStrings[4] = CipherMessageDecoder.decode("", (byte)22, 68);
            encodedStrings[5] = CountDecoder.decode("", (byte)22, 70);
            encodedStrings[6] = StringDecoder10.decipher("", (byte)22, 67);
            encodedStrings[7] = Decoder12.decode("", (byte)22, 67);
            encodedStrings[8] = Decoder2.decode("", (byte)22, 66);
            encodedStrings[9] = Decoder4.decode("", (byte)22, 66);
            continue;
          case 1:
            encodedStrings[0] = CountDecoder.unmask("", (byte)22, 69);
            encodedStrings[1] = ChatStrings.decode("", (byte)22, 69);
            encodedStrings[2] = ChatStrings.decipher("", (byte)22, 67);
            encodedStrings[3] = CodeDecoder.unscramble("", (byte)22, 66);
            encodedStrings[4] = CipherFailureFactory.decode("", (byte)22, 67);
            encodedStrings[5] = BitDecoder.decode("", (byte)22, 67);
            encodedStrings[6] = StringDecoder10.unscramble("", (byte)22, 66);
            encodedStrings[7] = CodeDecoder.decipher("", (byte)22, 67);
            encodedStrings[8] = ChatStrings.decode("", (byte)22, 69);
            encodedStrings[9] = Decoder3.decode("", (byte)22, 66);
            continue;
          case 2:
            encodedStrings[0] = ErrorStrings.decode("", (byte)22, 69);
            continue;
          case 4:
            encodedStrings[0] = Decoder12.unscramble("", (byte)22, 66);
            continue;
        }
      } 
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  @Override
  public ProjectInfo getMonitor() {
    Server server = this.core.getServer();
    return new ProjectInfo(server.getName(), server.getVersion(), 
        decodeSite8(cipherKeyA, seedB ^ seedD) + server.getBukkitVersion() + decodeSite9(seedE, seedF) + server.getVersion(), 
        PluginType.BUKKIT);
  }
  
  @Override
  public TaskScheduler5 getTimer() {
    return new BukkitTaskFactory(this.core.getLoader());
  }
  
  private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
    throw (T)exception;
  }
  
  private static String decodeSite0(int index, long key) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
      if (callSiteLinkage == null)
        try {
          callSiteLinkage = CallSiteLinkage.keep(
              0, 
              CallSiteLinkage.site(
                linkageHandle(), 
                MethodHandles.lookup(), 
                "", 
                stringSiteType()), 
                null);
        } catch (LinkageError linkageError) {
          callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
        }  
      try {
        return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
        throw CallSiteLinkage.pass(throwable);
      } 
  }
  
  private static MethodHandle linkageHandle() {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
      if (callSiteLinkage == null)
        try {
          callSiteLinkage = CallSiteLinkage.keep(
              1, 
              MethodHandles.lookup()
                .findStatic(
                  AntiBotPlugin2.class, 
                  "", 
                  linkageType()), 
              null);
        } catch (ReflectiveOperationException reflectiveOperationException) {
          callSiteLinkage = CallSiteLinkage.keep(
              1, 
              null, 
              CallSiteLinkage.failure(reflectiveOperationException));
        } catch (LinkageError linkageError) {
          callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
        }  
      return (MethodHandle)callSiteLinkage.get();
  }
  
  private static MethodType linkageType() {
    Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
      return MethodType.methodType(java.lang.Object.class, parameters);
  }
  
  private static MethodType stringSiteType() {
    Class[] parameters = { int.class, long.class };
      return MethodType.methodType(java.lang.String.class, parameters);
  }
  
  private static String decodeSite1(int index, long key) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
      if (callSiteLinkage == null)
        try {
          callSiteLinkage = CallSiteLinkage.keep(
              2, 
              CallSiteLinkage.site(
                linkageHandle(), 
                MethodHandles.lookup(), 
                "", 
                stringSiteType()), 
                null);
        } catch (LinkageError linkageError) {
          callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
        }  
      try {
        return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
        throw CallSiteLinkage.pass(throwable);
      } 
  }
  
  private static String decodeSite2(int index, long key) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
      if (callSiteLinkage == null)
        try {
          callSiteLinkage = CallSiteLinkage.keep(
              3, 
              CallSiteLinkage.site(
                linkageHandle(), 
                MethodHandles.lookup(), 
                "", 
                stringSiteType()), 
                null);
        } catch (LinkageError linkageError) {
          callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
        }  
      try {
        return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
        throw CallSiteLinkage.pass(throwable);
      } 
  }
  
  private static String decodeSite3(int index, long key) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
      if (callSiteLinkage == null)
        try {
          callSiteLinkage = CallSiteLinkage.keep(
              4, 
              CallSiteLinkage.site(
                linkageHandle(), 
                MethodHandles.lookup(), 
                "", 
                stringSiteType()), 
                null);
        } catch (LinkageError linkageError) {
          callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
        }  
      try {
        return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
        throw CallSiteLinkage.pass(throwable);
      } 
  }
  
  private static String decodeSite4(int index, long key) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
      if (callSiteLinkage == null)
        try {
          callSiteLinkage = CallSiteLinkage.keep(
              5, 
              CallSiteLinkage.site(
                linkageHandle(), 
                MethodHandles.lookup(), 
                "", 
                stringSiteType()), 
                null);
        } catch (LinkageError linkageError) {
          callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
        }  
      try {
        return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
        throw CallSiteLinkage.pass(throwable);
      } 
  }
  
  private static String decodeSite5(int index, long key) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
      if (callSiteLinkage == null)
        try {
          callSiteLinkage = CallSiteLinkage.keep(
              6, 
              CallSiteLinkage.site(
                linkageHandle(), 
                MethodHandles.lookup(), 
                "", 
                stringSiteType()), 
                null);
        } catch (LinkageError linkageError) {
          callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
        }  
      try {
        return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
        throw CallSiteLinkage.pass(throwable);
      } 
  }
  
  private static String decodeSite6(int index, long key) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
      if (callSiteLinkage == null)
        try {
          callSiteLinkage = CallSiteLinkage.keep(
              7, 
              CallSiteLinkage.site(
                linkageHandle(), 
                MethodHandles.lookup(), 
                "", 
                stringSiteType()), 
                null);
        } catch (LinkageError linkageError) {
          callSiteLinkage = CallSiteLinkage.keep(7, null, linkageError);
        }  
      try {
        return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
        throw CallSiteLinkage.pass(throwable);
      } 
  }
  
  private static String decodeSite7(int index, long key) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(8);
      if (callSiteLinkage == null)
        try {
          callSiteLinkage = CallSiteLinkage.keep(
              8, 
              CallSiteLinkage.site(
                linkageHandle(), 
                MethodHandles.lookup(), 
                "", 
                stringSiteType()), 
                null);
        } catch (LinkageError linkageError) {
          callSiteLinkage = CallSiteLinkage.keep(8, null, linkageError);
        }  
      try {
        return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
        throw CallSiteLinkage.pass(throwable);
      } 
  }
  
  private static String decodeSite8(int index, long key) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(9);
      if (callSiteLinkage == null)
        try {
          callSiteLinkage = CallSiteLinkage.keep(
              9, 
              CallSiteLinkage.site(
                linkageHandle(), 
                MethodHandles.lookup(), 
                "", 
                stringSiteType()), 
                null);
        } catch (LinkageError linkageError) {
          callSiteLinkage = CallSiteLinkage.keep(9, null, linkageError);
        }  
      try {
        return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
        throw CallSiteLinkage.pass(throwable);
      } 
  }
  
  private static String decodeSite9(int index, long key) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(10);
      if (callSiteLinkage == null)
        try {
          callSiteLinkage = CallSiteLinkage.keep(
              10, 
              CallSiteLinkage.site(
                linkageHandle(), 
                MethodHandles.lookup(), 
                "", 
                stringSiteType()), 
                null);
        } catch (LinkageError linkageError) {
          callSiteLinkage = CallSiteLinkage.keep(10, null, linkageError);
        }  
      try {
        return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
        throw CallSiteLinkage.pass(throwable);
      } 
  }
  
  private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
      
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
        if (this.error != null)
          throw this.error; 
        return this.value;
      }
      
      static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
          Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite))
              throw new ClassCastException(); 
            if (!((CallSite)made).getTarget().type().equals(arguments[2]))
              throw new WrongMethodTypeException(); 
            return made;
          } catch (Error error) {
          throw error;
          } catch (Throwable throwable) {
          throw new BootstrapMethodError(throwable);
        } 
      }
      
      static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
            throw new BootstrapMethodError(); 
          Object made = bootstrap.invokeWithArguments(arguments);
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
          } catch (Error error) {
          throw error;
          } catch (Throwable throwable) {
          throw new BootstrapMethodError(throwable);
        } 
      }
      
      static LinkageError failure(ReflectiveOperationException thrown) {
        if (thrown.getCause() instanceof LinkageError)
          return (LinkageError)thrown.getCause(); 
        LinkageError linkageError = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException)
          linkageError = new IllegalAccessError(thrown.getMessage()); 
        if (thrown instanceof NoSuchMethodException)
          linkageError = new NoSuchMethodError(thrown.getMessage()); 
        if (thrown instanceof NoSuchFieldException)
          linkageError = new NoSuchFieldError(thrown.getMessage()); 
        linkageError.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
        return linkageError;
      }
      
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        throw (T)thrown;
      }
    }
}
