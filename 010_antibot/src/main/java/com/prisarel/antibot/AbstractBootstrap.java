/*
 * Connects a BungeeCord loader to a shared PluginCore, and serves two numbered lookups built from
 * files two directories above the loader's data folder. The constructor builds a bot handler, the
 * core and a logger adapter. The lifecycle methods load, enable, disable and reload forward to the
 * core and set the enabled flag. Text constants are stored as Base64 ciphertext in
 * encryptedStrings. They are decrypted on first use through lazily linked method handles held in
 * Linkage cells, then cached by index. The static initializer fills that table and then
 * reflectively finds the ProxyServer method used by getServers; if neither candidate name is
 * found, class initialization fails.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BungeeLoader;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;

/**
 * Subclasses supply only getProfiles(); every other member here forwards to core, loader or
 * botHandler, or reads the shared static tables.
 */
public abstract class AbstractBootstrap implements LoaderBootstrap, PacketSink, Platform {

   private static long sectionSeed;
   private static int separatorKey;
   private static int missingMethodMask;
   private static long portSplitSeed;
   private static int portPartIndex;
   private static long splitSeedB;
   private static int fallbackKey;
   private static int hiddenHostKey;
   /**
    * Assigned last in the constructor, so getMessageLogger() returns null to anything that calls
    * it back during construction.
    */
   private final MessageLogger logger;
   private static int hostPortDefault;
   private static int altMethodNameKey;
   private static int encryptedCount;
   private static int nullHostType;
   private static long listSeedA;
   private static long listSeedB;
   /**
    * Returned by getPacketHandler(); created with a reference to this bootstrap before core
    * exists.
    */
   private final BungeeBotHandler botHandler;
   private final BungeeLoader loader;
   private static long separatorSeedB;
   private static int noValueResult;
   private static int altMethodParamCount;
   private static long separatorSeedA;
   private static long portFileSeedB;
   private static long portFileSeedA;
   /**
    * Integer.reverse moves the sign bit to bit 0, so this evaluates to 1, which makes the enabled
    * field start as true.
    */
   private static int enabledInit = Integer.reverse(Integer.MIN_VALUE);
   private static int valuePrefixMask;
   private static long decryptKey;
   /**
    * Holds 16 Base64 ciphertexts, one per cache index, filled once by initEncryptedStrings()
    * during static initialization.
    */
   private static String[] encryptedStrings;
   private static int cacheSize;
   private static int splitKey;
   private static long hostsFileSeedA;
   private static int methodNameKey;
   private static long altMethodNameSeedA;
   final PluginCore core;
   private static int errorResult;
   private static int reloadFlag;
   private static int portParseDefault;
   private static long hiddenHostSeedA;
   private static long splitSeedA;
   private static int portSplitKey;
   private static long altMethodNameSeedB;
   private static long hiddenHostSeedB;
   private static long fallbackSeedB;
   private static int invokeArgCount;
   private static long valuePrefixSeed;
   private static int sectionMask;
   private static long missingMethodSeed;
   private static int portIndex;
   private static int missingMethodKey;
   private static long hostsFileSeedB;
   private static int hostIndex;
   private static int externalType;
   private static int unknownHostType;
   private static long valueSuffixSeed;
   private static int noEntriesResult;
   private static int portFallback;
   private static int offFlag;
   private static int minPortParts;
   private static int hostPortFallback;
   private static int loadedFlag = Integer.reverse(Integer.MIN_VALUE);
   private static int valueSuffixKey;
   private static long methodNameSeed;
   private static int methodParamCount;
   private static Method serversMethod;
   private static int hostsFileKey;
   private static long portSeparatorSeed;
   private static int localType;
   private static int unresolvedType;
   private static int entryKey;
   /**
    * Holds decrypted text per index, populated lazily by a(); a null slot means that index has not
    * been decrypted yet.
    */
   private static String[] decryptedCache;
   private static int listKey;
   private static int valuePrefixKey;
   private static int portSeparatorKey;
   private static long fallbackSeedA;
   private static int minParts;
   /**
    * enabledInit is 1, so a new instance reports isEnabled() true before load() or enable() is
    * called.
    */
   private boolean enabled = AbstractBootstrap.enabledInit != 0;
   private static int portFileKey;
   private static int sectionKey;
   private static long entrySeed;
   private static int portSplitMask;

   static {
      // Each (x >>> n | x << -n) expression is a 32-bit right rotation by n mod 32, and reverse()
      // mirrors the bit order; here 0 stays 0, so disable() clears the enabled flag.
      offFlag = (0 >>> 253 | 0 << -253) & ~0;
      reloadFlag = Integer.reverse(0);
      hostsFileKey = 0 >>> 29 | 0 << -29;
      hostsFileSeedA = Long.reverse(-3493786708177305858L);
      hostsFileSeedB = Long.reverse(-1441151880758558720L);
      // 4096 rotated right by 76 mod 32 = 12 gives 1; the other int keys here resolve to the cache
      // index of the string they request, for example splitKey reverse(2^29) = 4 and entryKey 5632
      // >>> 9 = 11.
      sectionKey = (4096 >>> 76 | 4096 << -76) & ~0;
      // reverse(-1) is still -1, so the masks applied with & leave their keys unchanged.
      sectionMask = Integer.reverse(-1);
      sectionSeed = Long.reverse(2559051191008640766L);
      valuePrefixKey = (67108864 >>> 249 | 67108864 << ~249 + 1) & ~0;
      valuePrefixMask = Integer.reverse(-1);
      valuePrefixSeed = Long.reverse(2559051191008640766L);
      valueSuffixKey = 3145728 >>> 180 | 3145728 << -180;
      valueSuffixSeed = Long.reverse(2559051191008640766L);
      splitKey = Integer.reverse(536870912);
      splitSeedA = Long.reverse(-3493786708177305858L);
      splitSeedB = Long.reverse(-1441151880758558720L);
      hostIndex = Integer.reverse(0);
      // 4 rotated right by 2 gives 1, so a split value needs more than one part before element 1
      // is read as the port.
      minParts = (4 >>> 2 | 4 << -2) & ~0;
      portIndex = Integer.reverse(Integer.MIN_VALUE);
      hostPortDefault = Integer.reverse(0);
      hostPortFallback = Integer.reverse(0);
      fallbackKey = (1280 >>> 136 | 1280 << ~136 + 1) & ~0;
      fallbackSeedA = Long.reverse(-3493786708177305858L);
      fallbackSeedB = Long.reverse(-1441151880758558720L);
      // localType, nullHostType and unknownHostType evaluate to 1, while externalType and
      // unresolvedType evaluate to 0; lookup(0) writes the real address only when the type is 0.
      localType = Integer.reverse(Integer.MIN_VALUE);
      externalType = 0 >>> 208 | 0 << ~208 + 1;
      unresolvedType = (0 >>> 186 | 0 << -186) & ~0;
      nullHostType = Integer.reverse(Integer.MIN_VALUE);
      unknownHostType = Integer.reverse(Integer.MIN_VALUE);
      separatorKey = Integer.reverse(1610612736);
      separatorSeedA = Long.reverse(-3493786708177305858L);
      separatorSeedB = Long.reverse(-1441151880758558720L);
      hiddenHostKey = (7340032 >>> 116 | 7340032 << -116) & ~0;
      hiddenHostSeedA = Long.reverse(-3493786708177305858L);
      hiddenHostSeedB = Long.reverse(-1441151880758558720L);
      portSeparatorKey = 4096 >>> 169 | 4096 << -169;
      portSeparatorSeed = Long.reverse(2559051191008640766L);
      portFileKey = Integer.reverse(-1879048192);
      portFileSeedA = Long.reverse(-3493786708177305858L);
      portFileSeedB = Long.reverse(-1441151880758558720L);
      listKey = Integer.reverse(1342177280);
      listSeedA = Long.reverse(-3493786708177305858L);
      listSeedB = Long.reverse(-1441151880758558720L);
      // All of the lookup(1) result constants from here to errorResult evaluate to 0, so every
      // failure path in that case returns 0.
      noEntriesResult = 0 >>> 113 | 0 << ~113 + 1;
      entryKey = (5632 >>> 9 | 5632 << -9) & ~0;
      entrySeed = Long.reverse(2559051191008640766L);
      noValueResult = (0 >>> 170 | 0 << -170) & ~0;
      portSplitKey = Integer.reverse(805306368);
      portSplitMask = -1 >>> 69 | -1 << -69;
      portSplitSeed = Long.reverse(2559051191008640766L);
      minPortParts = Integer.reverse(Integer.MIN_VALUE);
      portPartIndex = Integer.reverse(Integer.MIN_VALUE);
      portParseDefault = Integer.reverse(0);
      portFallback = (0 >>> 171 | 0 << -171) & ~0;
      errorResult = 0 >>> 188 | 0 << -188;
      invokeArgCount = Integer.reverse(0);
      // 2^24 rotated right by 52 mod 32 = 20 gives 16; encryptedCount also comes to 16, so both
      // tables hold indices 0 to 15.
      cacheSize = (16777216 >>> 52 | 16777216 << -52) & ~0;
      encryptedCount = (65536 >>> 172 | 65536 << ~172 + 1) & ~0;
      methodNameKey = Integer.reverse(-1342177280);
      methodNameSeed = Long.reverse(2559051191008640766L);
      methodParamCount = Integer.reverse(0);
      altMethodNameKey = (7168 >>> 105 | 7168 << ~105 + 1) & ~0;
      altMethodNameSeedA = Long.reverse(-3493786708177305858L);
      altMethodNameSeedB = Long.reverse(-1441151880758558720L);
      altMethodParamCount = Integer.reverse(0);
      missingMethodKey = Integer.reverse(-268435456);
      missingMethodMask = (-1 >>> 74 | -1 << ~74 + 1) & ~0;
      missingMethodSeed = Long.reverse(2559051191008640766L);
      // Both arrays must exist before initEncryptedStrings() and before any decryptString call,
      // which is why the method lookup comes after this point.
      decryptedCache = new String[cacheSize];
      encryptedStrings = new String[encryptedCount];
      initEncryptedStrings();
      // methodNameKey resolves to index 13 and the parameter array has length 0, so this looks up
      // a zero-argument method by the decrypted name.
      serversMethod = ReflectionUtil.findMethod(ProxyServer.class, decryptString0(methodNameKey, methodNameSeed), new Class[methodParamCount]);
      // The second candidate name comes from index 14 and is tried only when the first lookup
      // returns null.
      if (serversMethod == null) {
         serversMethod = ReflectionUtil.findMethod(ProxyServer.class, decryptString1(altMethodNameKey, altMethodNameSeedA ^ altMethodNameSeedB), new Class[altMethodParamCount]);
      }

      // Throwing from a static initializer makes class initialization fail, so the class cannot be
      // used without a resolved serversMethod.
      if (serversMethod == null) {
         throw new IllegalArgumentException(decryptString2(missingMethodKey & missingMethodMask, missingMethodSeed));
      }
   }

   @Override
   public void reload() {
      // reloadFlag is 0, so the flag is cleared before the loader is handed to PluginUnloader.
      this.enabled = reloadFlag != 0;
      PluginUnloader.unloadPlugin(this.loader);
   }

   @Override
   public Object getPlugin() {
      return this.getLoader();
   }

   public BungeeChannelHandler getChannelHandler() {
      return (BungeeChannelHandler)this.core.getChannelHandler();
   }

   public BungeeLoader getLoader() {
      return this.loader;
   }

   @Override
   public File getJarFile() {
      // Despite the method name, this returns the loader's data folder; lookup() climbs two
      // parents from it to find its input files.
      return this.loader.getDataFolder();
   }

   @Override
   public PacketHandler getPacketHandler() {
      return this.botHandler;
   }

   @Override
   public ChannelFramer getFramer() {
      return this.getChannelHandler();
   }

   /**
    * Construction order matters: botHandler and core both receive this while fields are still
    * being set, and logger is assigned only after PluginCore's constructor returns.
    */
   public AbstractBootstrap(BungeeLoader bootstrap, String msgName, ResourceIntegrityChecker integrityChecker) {
      this.loader = bootstrap;
      this.botHandler = new BungeeBotHandler(this);
      // The version string is read from the loader once here; getVersion() later returns
      // core.version, not the loader's value.
      this.core = new PluginCore(msgName, bootstrap.getVersion(), integrityChecker, this);
      this.logger = new LoggerAdapter2(bootstrap.getLogger());
   }

   @Override
   public TaskScheduler loadConfig(boolean main) {
      return this.createScheduler(main);
   }

   /**
    * Implemented by platform subclasses; nothing in this class calls it.
    */
   protected abstract ProfileSettings[] getProfiles();

   /**
    * Returns a String for id 0, an Integer for id 1, and null for any other id, so callers must
    * cast according to the id they pass.
    */
   @Override
   public Object lookup(int resourceId) {
      switch (resourceId) {
         case 0:
            Map<String, InetSocketAddress> hosts = new HashMap<>();

            try {
               // The file name is decrypted from index 0; the file sits two directories above the
               // data folder.
               LineReader proxiesConf = new LineReader(new File(this.getJarFile().getParentFile().getParentFile(), decryptString3(hostsFileKey, hostsFileSeedA ^ hostsFileSeedB)));

               // Each name in the section list becomes a map key, so a duplicate name keeps only
               // the last parsed address.
               for (String section : proxiesConf.readSection(decryptString4(sectionKey & sectionMask, sectionSeed))) {
                  // The lookup key is prefix + section + suffix, decrypted from indices 2 and 3; a
                  // missing or empty value skips that section.
                  String raw = proxiesConf.getValue(decryptString5(valuePrefixKey & valuePrefixMask, valuePrefixSeed) + section + decryptString6(valueSuffixKey, valueSuffixSeed));
                  if (raw != null && !raw.isEmpty()) {
                     // The separator comes from index 4; element 0 is the host, and element 1, if
                     // present, is the port.
                     String[] splitted = raw.split(decryptString7(splitKey, splitSeedA ^ splitSeedB));
                     String host = splitted[hostIndex];
                     // With one part the port is 0; with two or more parts an unparsable element 1
                     // falls back to 0 through parseIntOrDefault. For example, a value split into
                     // [h, 25566] gives port 25566.
                     int port = splitted.length > minParts ? ByteSizeFormatter.parseIntOrDefault(splitted[portIndex], Integer.valueOf(hostPortDefault)).intValue() : hostPortFallback;
                     // InetSocketAddress attempts name resolution here and throws on ports outside
                     // 0 to 65535; such a throw lands in the catch below and aborts the whole
                     // lookup.
                     hosts.put(section, new InetSocketAddress(host, port));
                  }
               }
            } catch (Throwable error) {
               // Any failure while reading or parsing returns the fallback text from index 5
               // instead of a partial list.
               return decryptString8(fallbackKey, fallbackSeedA ^ fallbackSeedB);
            }

            StringBuilder proxies = new StringBuilder();

            // HashMap iteration order is unspecified, so the order of entries in the output is not
            // fixed.
            for (InetSocketAddress host : hosts.values()) {
               int type;
               String address;
               // A resolved address is classified by loopback, wildcard and the three
               // IpSubnetMatcher ranges; a match in any of them gives type 1.
               if (!host.isUnresolved()) {
                  InetAddress hostAdd = host.getAddress();
                  if (!hostAdd.isLoopbackAddress()
                     && !hostAdd.isAnyLocalAddress()
                     && !IpSubnetMatcher.LOCAL_RANGE.matches(hostAdd)
                     && !IpSubnetMatcher.ANY_ADDRESS.matches(hostAdd)
                     && !IpSubnetMatcher.PRIVATE_RANGE.matches(hostAdd)) {
                     type = externalType;
                  } else {
                     type = localType;
                  }

                  address = hostAdd.getHostAddress();
               } else {
                  // An unresolved address starts at type 0 and gets a second DNS attempt below;
                  // the address is written only if that attempt succeeds.
                  type = unresolvedType;
                  address = host.getHostName();
                  // A null host name gives type 1 and skips the DNS call.
                  if (address == null) {
                     type = nullHostType;
                  } else {
                     try {
                        // A successful lookup replaces the host name with its textual IP, so the
                        // output holds addresses rather than names.
                        address = InetAddress.getByName(address).getHostAddress();
                     } catch (UnknownHostException error) {
                        type = unknownHostType;
                     }
                  }
               }

               // The separator from index 6 is added only between entries, never before the first
               // or after the last.
               if (proxies.length() > 0) {
                  proxies.append(decryptString9(separatorKey, separatorSeedA ^ separatorSeedB));
               }

               // non-zero types (local or unresolvable hosts) are not written out
               if (type != 0) {
                  proxies.append(decryptString10(hiddenHostKey, hiddenHostSeedA ^ hiddenHostSeedB));
               } else {
                  proxies.append(address);
               }

               // Each entry ends with the port separator from index 8 and the numeric port, which
               // is written even when the address is replaced by the placeholder.
               proxies.append(decryptString11(portSeparatorKey, portSeparatorSeed));
               proxies.append(host.getPort());
            }

            // An empty section list, or one whose values are all empty, produces an empty string.
            return proxies.toString();
         case 1:
            try {
               // The file name comes from index 9 and the list key from index 10; both file and
               // list are read fresh on every call.
               Collection array = (Collection)new LineReader(new File(this.getJarFile().getParentFile().getParentFile(), decryptString13(portFileKey, portFileSeedA ^ portFileSeedB)))
                  .readArray(decryptString12(listKey, listSeedA ^ listSeedB));
               // A null or empty list returns 0, the same value as every other failure in this
               // case.
               if (array == null || array.isEmpty()) {
                  return noEntriesResult;
               }

               // Only the first element is used, and it must be a Map; any other type throws
               // ClassCastException, which the catch turns into 0.
               String server = (String)((Map)array.iterator().next()).get(decryptString14(entryKey, entrySeed));
               if (server == null || server.isEmpty()) {
                  return noValueResult;
               }

               // portSplitMask is -1, so index 12 supplies the separator; the port is element 1 of
               // the split.
               String[] splitted = server.split(decryptString15(portSplitKey & portSplitMask, portSplitSeed));
               // More than one part is required, so a value with no separator returns 0, and an
               // unparsable port also returns 0.
               return splitted.length > minPortParts
                  ? ByteSizeFormatter.parseIntOrDefault(splitted[portPartIndex], Integer.valueOf(portParseDefault)).intValue()
                  : portFallback;
            } catch (Throwable error) {
               // Catching Throwable means a missing file, a bad cast or a parse error all yield 0
               // rather than an exception.
               return errorResult;
            }
         default:
            // Any id other than 0 or 1 returns null.
            return null;
      }
   }

   /**
    * This and the three hooks below forward to the core's bot handler only while core.isRunning()
    * is true; otherwise they do nothing.
    */
   protected void reset() {
      if (this.core.isRunning()) {
         this.core.getBotHandler().reset();
      }
   }

   protected void onEnable() {
      if (this.core.isRunning()) {
         this.core.getBotHandler().start();
      }
   }

   protected void onDisable() {
      if (this.core.isRunning()) {
         this.core.getBotHandler().refresh();
      }
   }

   protected void close() {
      if (this.core.isRunning()) {
         this.core.getBotHandler().close();
      }
   }

   public ProxyServer getProxy() {
      return this.loader.getProxy();
   }

   @Nullable
   public Map<String, ServerInfo> getServers() {
      // invokeArgCount is 0, so the resolved method is called on the proxy instance with no
      // arguments; @Nullable tells callers to handle a null map.
      return (Map<String, ServerInfo>)ReflectionUtil.invokeQuietly(serversMethod, this.getProxy(), new Object[invokeArgCount]);
   }

   @Override
   public MessageLogger getMessageLogger() {
      return this.logger;
   }

   @Override
   public boolean isEnabled() {
      return this.enabled;
   }

   /**
    * The cast assumes the core's scheduler for this platform is a BungeeTaskScheduler.
    */
   public BungeeTaskScheduler createScheduler(boolean scheduler) {
      return (BungeeTaskScheduler)this.core.schedulerFor(scheduler);
   }

   /**
    * The core is shut down before the flag is cleared; offFlag is 0, so isEnabled() is false
    * afterwards.
    */
   public void disable() {
      this.core.shutdown();
      this.enabled = offFlag != 0;
   }

   public void enable() {
      this.core.startCore();
   }

   @Override
   public PluginCore getDelegate() {
      return this.core;
   }

   @Override
   public String getVersion() {
      return this.core.version;
   }

   @Override
   public String getName2() {
      return this.core.displayName;
   }

   /**
    * loadedFlag is 1, so the flag is set before loadCore() runs and stays set if loading throws.
    */
   public void load() {
      this.enabled = loadedFlag != 0;
      this.core.loadCore();
   }

   @Override
   public String toString() {
      return this.core.toString();
   }

   /**
    * Runs once from the static initializer and fills encryptedStrings; any checked exception
    * escapes unwrapped through rethrow() and fails class initialization.
    */
   private static void initEncryptedStrings() {
      try {
         decryptKey = 9186279256157176307L;
         // The working key is the stored long XORed with a fixed constant; a() applies the same
         // constant to keys it receives.
         long decryptionKey = decryptKey ^ 0xef53e14e497a47ecL;
         Cipher decryptCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         // The eight key bytes are the long's bytes, most significant first; for example, i = 2
         // shifts left 16 bits and then keeps the top byte, which is the third-highest byte.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int)(decryptionKey >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(int)(decryptionKey << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         decryptCipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With stringCount set to 1, the loop executes only round 0, which assigns all 16 slots
         // from 0 to 15.
         int stringCount = 1;

         for (int round = 0; round < stringCount; round++) {
            switch (round) {
               case 0:
                  encryptedStrings[0] = StringDecoder17.decodeFourth("", (byte)105, 68);
                  encryptedStrings[1] = MessageDecoder.decodeSecond("", (byte)105, 66);
                  encryptedStrings[2] = StringTableG.decodeFifth("", (byte)105, 69);
                  encryptedStrings[3] = StringDecoderA.decodeSixth("", (byte)105, 70);
                  encryptedStrings[4] = ErrorMessageDecoder.decodeThird("", (byte)105, 67);
                  encryptedStrings[5] = MethodDescriptorDecoder.decodeSixth("", (byte)105, 70);
                  encryptedStrings[6] = BootstrapErrorSuffix.decodeThird("", (byte)105, 67);
                  encryptedStrings[7] = StringDecoderB.decodeSixth("", (byte)105, 70);
                  encryptedStrings[8] = CipherErrorMessages.decodeThird("", (byte)105, 67);
                  encryptedStrings[9] = DescriptorDecoder.decodeFifth("", (byte)105, 69);
                  encryptedStrings[10] = StringDecoderB.decodeFourth("", (byte)105, 68);
                  encryptedStrings[11] = StringDecoderTwo.decodeThird("", (byte)105, 67);
                  encryptedStrings[12] = DescriptorDecoder.decodeThird("", (byte)105, 67);
                  encryptedStrings[13] = StringDecoderG.decodeSecond("", (byte)105, 66);
                  encryptedStrings[14] = BootstrapErrorSuffix.decodeThird("", (byte)105, 67);
                  encryptedStrings[15] = StringDecoder15.decodeSixth("", (byte)105, 70);
                  break;
               case 1:
                  encryptedStrings[0] = CipherErrorMessages.decodeFifth("", (byte)105, 69);
                  encryptedStrings[1] = DescriptorStrings.decodeFourth("", (byte)105, 68);
                  encryptedStrings[2] = StringDecoder07.decodeSixth("", (byte)105, 70);
                  encryptedStrings[3] = StringDecoder01.decodeSecond("", (byte)105, 66);
                  encryptedStrings[4] = StringDecoder17.decodeSixth("", (byte)105, 70);
                  encryptedStrings[5] = StringDecoder112.decodeFourth("", (byte)105, 68);
                  encryptedStrings[6] = StringDecoderB.decodeSecond("", (byte)105, 66);
                  encryptedStrings[7] = DescriptorDecoder.decodeSecond("", (byte)105, 66);
                  encryptedStrings[8] = StringDecoder112.decodeSecond("", (byte)105, 66);
                  encryptedStrings[9] = StringDecoder01.decodeThird("", (byte)105, 67);
                  encryptedStrings[10] = StringDecoder06.decodeFirst("", (byte)105, 65);
                  encryptedStrings[11] = StringDecoder15.decodeFourth("", (byte)105, 68);
                  encryptedStrings[12] = StringDecoder1.decodeFourth("", (byte)105, 68);
                  encryptedStrings[13] = StringDecoderB.decodeFirst("", (byte)105, 65);
                  encryptedStrings[14] = StringDecoder11.decodeFourth("", (byte)105, 68);
                  encryptedStrings[15] = ExceptionMessages.decodeFourth("", (byte)105, 68);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoder06.decodeFirst("", (byte)105, 65);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoder06.decodeFourth("", (byte)105, 68);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable error) {
         // rethrow() throws the original Throwable as is, with no wrapping; the throw keyword here
         // only satisfies the compiler.
         throw rethrow(error);
      }
   }

   /**
    * Builds a MutableCallSite whose target is the static method a, adapted with asType to the type
    * requested by the caller. A failed lookup becomes a RuntimeException whose message includes
    * the requested name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType mh) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
                  AbstractBootstrap.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(StringDecoderD.decodeFirst("", (byte)41, 65), AbstractBootstrap.class.getClassLoader())
               )
               .asType(mh)
         );
      } catch (Exception error) {
         throw new RuntimeException(CipherErrorMessages.decodeSecond("", (byte)41, 66) + name + StringDecoder11.decodeThird("", (byte)41, 67) + mh.toString(), error);
      }
   }

   /**
    * Resolves the bootstrap handle once and keeps it in cell 1, which is reserved for it. A lookup
    * failure is stored as a LinkageError, so later calls rethrow the same error instead of
    * retrying.
    */
   private static MethodHandle linkHandle() {
      AbstractBootstrap.Linkage linked = AbstractBootstrap.Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = AbstractBootstrap.Linkage.keep(
               1,
               MethodHandles.lookup()
                  .findStatic(
                     AbstractBootstrap.class,
                     "",
                     bootstrapType()
                  ),
               null
            );
         } catch (ReflectiveOperationException error) {
            // Linkage.failure converts a reflective exception into the matching LinkageError
            // subclass, so that Linkage.get() can throw it unchecked.
            linked = AbstractBootstrap.Linkage.keep(1, null, AbstractBootstrap.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = AbstractBootstrap.Linkage.keep(1, null, error);
         }
      }

      // get() either returns the stored handle or throws the stored error.
      return (MethodHandle)linked.get();
   }

   // Name is looked up by the bootstrap method; it must stay "a".
   private static String a(int index, long decryptionKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The XOR steps reverse the transformation applied to the seed; the result only matters on
      // the first call for a given index.
      long key = decryptionKey ^ 0x37L ^ 0xef53e14e497a47ecL;
      // The cache is checked by index alone, so after the first decryption of an index, later
      // calls return the cached text whatever key they pass.
      if (decryptedCache[index] == null) {
         Cipher decryptCipher;
         SecretKeyFactory factory;
         try {
            decryptCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception error) {
            // A failure to create the cipher or key factory loses its cause; only the decoded
            // message is kept.
            throw new RuntimeException(ByteStringDecoder.decodeFifth("", (byte)15, 69));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(int)(key << i * 8 >>> 56);
         }

         decryptCipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored text is Base64-decoded, decrypted and read as UTF-8; padding or block errors
         // propagate as checked exceptions declared on the method.
         decryptedCache[index] = new String(decryptCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   /**
    * The type (Lookup, String, MethodType) -> Object, which linkHandle requires of the method it
    * resolves.
    */
   private static MethodType bootstrapType() {
      Class[] paramTypes = new Class[3];
      paramTypes[0] = MethodHandles.Lookup.class;
      paramTypes[1] = String.class;
      paramTypes[2] = MethodType.class;
      return MethodType.methodType(Object.class, paramTypes);
   }

   /**
    * The type (int, long) -> String. Linkage.site requires the call site target to match this
    * exactly, which is what makes the invokeExact calls below valid.
    */
   private static MethodType decryptType() {
      Class[] paramTypes = new Class[2];
      paramTypes[0] = int.class;
      paramTypes[1] = long.class;
      return MethodType.methodType(String.class, paramTypes);
   }

   /**
    * Because of erasure, the cast to T is unchecked, so a checked Throwable escapes without the
    * method declaring it.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Each decryptStringN follows the same pattern with its own cell: this one uses cell 0,
    * decryptString1 through decryptString15 use cells 2 to 16, and cell 1 belongs to linkHandle.
    * The call site is built once, and a linkage failure is cached and rethrown on every call.
    */
   private static String decryptString0(int key, long seed) {
      AbstractBootstrap.Linkage linked = AbstractBootstrap.Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = AbstractBootstrap.Linkage.keep(0, AbstractBootstrap.Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = AbstractBootstrap.Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the static types to match exactly: the call passes int and long and
         // casts the result to String, which matches decryptType().
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw AbstractBootstrap.Linkage.pass(thrown);
      }
   }

   private static String decryptString1(int key, long seed) {
      AbstractBootstrap.Linkage linked = AbstractBootstrap.Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = AbstractBootstrap.Linkage.keep(2, AbstractBootstrap.Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = AbstractBootstrap.Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw AbstractBootstrap.Linkage.pass(thrown);
      }
   }

   private static String decryptString10(int key, long seed) {
      AbstractBootstrap.Linkage linked = AbstractBootstrap.Linkage.cells.get(11);
      if (linked == null) {
         try {
            linked = AbstractBootstrap.Linkage.keep(11, AbstractBootstrap.Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = AbstractBootstrap.Linkage.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw AbstractBootstrap.Linkage.pass(thrown);
      }
   }

   private static String decryptString11(int key, long seed) {
      AbstractBootstrap.Linkage linked = AbstractBootstrap.Linkage.cells.get(12);
      if (linked == null) {
         try {
            linked = AbstractBootstrap.Linkage.keep(12, AbstractBootstrap.Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = AbstractBootstrap.Linkage.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw AbstractBootstrap.Linkage.pass(thrown);
      }
   }

   private static String decryptString12(int key, long seed) {
      AbstractBootstrap.Linkage linked = AbstractBootstrap.Linkage.cells.get(13);
      if (linked == null) {
         try {
            linked = AbstractBootstrap.Linkage.keep(13, AbstractBootstrap.Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = AbstractBootstrap.Linkage.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw AbstractBootstrap.Linkage.pass(thrown);
      }
   }

   private static String decryptString13(int key, long seed) {
      AbstractBootstrap.Linkage linked = AbstractBootstrap.Linkage.cells.get(14);
      if (linked == null) {
         try {
            linked = AbstractBootstrap.Linkage.keep(14, AbstractBootstrap.Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = AbstractBootstrap.Linkage.keep(14, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw AbstractBootstrap.Linkage.pass(thrown);
      }
   }

   private static String decryptString14(int key, long seed) {
      AbstractBootstrap.Linkage linked = AbstractBootstrap.Linkage.cells.get(15);
      if (linked == null) {
         try {
            linked = AbstractBootstrap.Linkage.keep(15, AbstractBootstrap.Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = AbstractBootstrap.Linkage.keep(15, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw AbstractBootstrap.Linkage.pass(thrown);
      }
   }

   private static String decryptString15(int key, long seed) {
      AbstractBootstrap.Linkage linked = AbstractBootstrap.Linkage.cells.get(16);
      if (linked == null) {
         try {
            linked = AbstractBootstrap.Linkage.keep(16, AbstractBootstrap.Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = AbstractBootstrap.Linkage.keep(16, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw AbstractBootstrap.Linkage.pass(thrown);
      }
   }

   private static String decryptString2(int key, long seed) {
      AbstractBootstrap.Linkage linked = AbstractBootstrap.Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = AbstractBootstrap.Linkage.keep(3, AbstractBootstrap.Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = AbstractBootstrap.Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw AbstractBootstrap.Linkage.pass(thrown);
      }
   }

   private static String decryptString3(int key, long seed) {
      AbstractBootstrap.Linkage linked = AbstractBootstrap.Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = AbstractBootstrap.Linkage.keep(4, AbstractBootstrap.Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = AbstractBootstrap.Linkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw AbstractBootstrap.Linkage.pass(thrown);
      }
   }

   private static String decryptString4(int key, long seed) {
      AbstractBootstrap.Linkage linked = AbstractBootstrap.Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = AbstractBootstrap.Linkage.keep(5, AbstractBootstrap.Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = AbstractBootstrap.Linkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw AbstractBootstrap.Linkage.pass(thrown);
      }
   }

   private static String decryptString5(int key, long seed) {
      AbstractBootstrap.Linkage linked = AbstractBootstrap.Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = AbstractBootstrap.Linkage.keep(6, AbstractBootstrap.Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = AbstractBootstrap.Linkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw AbstractBootstrap.Linkage.pass(thrown);
      }
   }

   private static String decryptString6(int key, long seed) {
      AbstractBootstrap.Linkage linked = AbstractBootstrap.Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = AbstractBootstrap.Linkage.keep(7, AbstractBootstrap.Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = AbstractBootstrap.Linkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw AbstractBootstrap.Linkage.pass(thrown);
      }
   }

   private static String decryptString7(int key, long seed) {
      AbstractBootstrap.Linkage linked = AbstractBootstrap.Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = AbstractBootstrap.Linkage.keep(8, AbstractBootstrap.Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = AbstractBootstrap.Linkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw AbstractBootstrap.Linkage.pass(thrown);
      }
   }

   private static String decryptString8(int key, long seed) {
      AbstractBootstrap.Linkage linked = AbstractBootstrap.Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = AbstractBootstrap.Linkage.keep(9, AbstractBootstrap.Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = AbstractBootstrap.Linkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw AbstractBootstrap.Linkage.pass(thrown);
      }
   }

   private static String decryptString9(int key, long seed) {
      AbstractBootstrap.Linkage linked = AbstractBootstrap.Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = AbstractBootstrap.Linkage.keep(10, AbstractBootstrap.Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = AbstractBootstrap.Linkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw AbstractBootstrap.Linkage.pass(thrown);
      }
   }

   /**
    * Holds the once-only linkage results, whether a value or an error, in 17 slots shared by all
    * threads.
    */
   private static final class Linkage {

      /**
       * Slot indices are fixed by callers: 1 for the bootstrap handle and 0 and 2 to 16 for the
       * decrypt call sites.
       */
      static final AtomicReferenceArray<AbstractBootstrap.Linkage> cells = new AtomicReferenceArray<>(17);
      final Object value;
      /**
       * When this is non-null, value is ignored and every get() throws this error.
       */
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs a result only into an empty slot. Threads racing on first use
       * therefore all end up with whichever result was stored first, because the method returns
       * the slot's contents, not its own argument.
       */
      static AbstractBootstrap.Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new AbstractBootstrap.Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The arguments are expected to be (lookup, name, type); arguments[2] is compared with the
       * target type of the returned call site.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            // A result that is not a CallSite, or whose target type differs from the requested
            // type, is rejected.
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
       * Calls a bootstrap that takes a Lookup first and has at least two parameters, then passes
       * the result through an identity handle for the class in arguments[2], which casts it to
       * that class.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Any bootstrap without at least two parameters, with a Lookup first, is rejected with
            // a BootstrapMethodError.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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

      /**
       * Converts a reflective exception into the LinkageError a resolution failure would produce,
       * reusing the cause directly when the cause is already a LinkageError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            // IncompatibleClassChangeError is the default; the checks below replace it for access,
            // method or field failures, and at most one of them applies.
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

            // The cause is the original exception's own cause when it has one, and otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as rethrow(); the decrypt methods use it so that errors raised by
       * the call site target surface without wrapping.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
