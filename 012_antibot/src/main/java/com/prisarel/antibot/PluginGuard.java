/*
 * Adapts a PluginBootstrap core to the BotGuard interface for a Bukkit server. Most interface
 * methods either delegate straight to the core or build a helper around it, choosing between two
 * implementations by server version, class presence or scheduler support. Text used in log
 * messages, an exception message and a class lookup is kept as Base64 ciphertext in encodedStrings
 * and read through the linkedStringN wrappers. Each wrapper links a MutableCallSite once through
 * bootstrap and then calls the caching decryptor a. The static initializer must run first, since
 * it sets every index and key, sizes both string arrays and loads the ciphertext.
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

import lombok.RequiredArgsConstructor;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Lombok generates a constructor taking core, the only final instance field, so each guard stays
 * bound to one bootstrap for its whole life; every other field is static and shared by all
 * instances.
 */
@RequiredArgsConstructor
final class PluginGuard implements BotGuard {

     private static int index2;

     private static int index8B;

     private static long keyB9;

     private static long keyB4;

     private static int index7;

     private static long keyA9;

     /**
      * Starting value for isBlocked's flags; if no check fails, only bit 0 of this value decides
      * the result.
      */
     private static int defaultFlags;

     private static int nameArgCount;

     private static int index4;

     private static long key7;

     private static long keyB6;

     private static long keyA3;

     private static int websiteArgCount;

     private static int index0B;

     private static long keyA2;

     private static long keyA5;

     private static int authorMismatchFlag;

     private static int index5;

     /**
      * Slot index for the class-name string checked in getHandler; unlike the other index fields
      * it is set in its declaration rather than in the static block.
      */
     private static int index10 = (0 >>> 164 | 0 << -164) & ~0;

     private static long keyB10;

     /**
      * Base64 ciphertext per string slot, filled by initEncodedStrings; a reads it with the same
      * index it uses for decodedCache, so every index passed to a linked string must be below both
      * array lengths.
      */
     private static String[] encodedStrings;

     private static int index0A;

     private static int index6;

     private static int websiteMismatchFlag;

     private static long keyA4;

     private static int index9;

     private static long key1;

     private static long keyB5;

     private static int encodedSize;

     private static int decodedCacheSize;

     private static int index1;

     private static int index3;

     private static long keyA6;

     /**
      * Set inside initEncodedStrings, then XORed with the same constant that a applies to its own
      * key before splitting the result into cipher key bytes.
      */
     private static long cipherSeed;

     private static long key8;

     private static int index8A;

     private static int nameMismatchFlag;

     private static long keyA10 = Long.reverse(-549688438505561184L);

     private static long keyB2;

     private static int noArgsLength;

     /**
      * Bootstrap object that nearly every interface method hands work to or passes into a new
      * helper.
      */
     final PluginBootstrap core;

     private static long keyB3;

     private static int authorArgCount;

     /**
      * Plaintext per slot, null until a first decrypts that slot; entries are never cleared, so
      * each slot is decrypted once unless two threads race on an empty slot.
      */
     private static String[] decodedCache;

     private static long key0;

     static {
          // Key pairs such as keyA2 and keyB2 are stored separately and only combined with XOR at
          // the call site, so changing one half changes the effective key.
          keyB10 = Long.reverse(-8070450532247928832L);
          noArgsLength = 0 >>> 110 | 0 << -110;
          // A pair like x >>> n | x << -n is a 32-bit rotation, because Java uses only the low
          // five bits of an int shift count.
          index0A = 33554432 >>> 217 | 33554432 << -217;
          index0B = -1 >>> 132 | -1 << -132;
          key0 = Long.reverse(7520762093742367648L);
          index1 = Integer.reverse(1073741824);
          key1 = Long.reverse(7520762093742367648L);
          index9 = Integer.reverse(-1073741824);
          keyA9 = Long.reverse(-549688438505561184L);
          keyB9 = Long.reverse(-8070450532247928832L);
          defaultFlags = 0 >>> 150 | 0 << -150;
          index2 = Integer.reverse(536870912);
          keyA2 = Long.reverse(-549688438505561184L);
          keyB2 = Long.reverse(-8070450532247928832L);
          index3 = Integer.reverse(-1610612736);
          keyA3 = Long.reverse(-549688438505561184L);
          keyB3 = Long.reverse(-8070450532247928832L);
          nameArgCount = Integer.reverse(0);
          nameMismatchFlag = Integer.reverse(Integer.MIN_VALUE);
          index4 = Integer.reverse(1610612736);
          keyA4 = Long.reverse(-549688438505561184L);
          keyB4 = Long.reverse(-8070450532247928832L);
          index5 = Integer.reverse(-536870912);
          keyA5 = Long.reverse(-549688438505561184L);
          keyB5 = Long.reverse(-8070450532247928832L);
          authorArgCount = 0 >>> 31 | 0 << -31;
          authorMismatchFlag = (33554432 >>> 121 | 33554432 << ~121 + 1) & ~0;
          index6 = 67108864 >>> 23 | 67108864 << -23;
          keyA6 = Long.reverse(-549688438505561184L);
          keyB6 = Long.reverse(-8070450532247928832L);
          index7 = Integer.reverse(-1879048192);
          key7 = Long.reverse(7520762093742367648L);
          index8A = Integer.reverse(1342177280);
          index8B = Integer.reverse(-1);
          key8 = Long.reverse(7520762093742367648L);
          websiteArgCount = Integer.reverse(0);
          websiteMismatchFlag = Integer.reverse(Integer.MIN_VALUE);
          decodedCacheSize = (11264 >>> 170 | 11264 << -170) & ~0;
          encodedSize = Integer.reverse(-805306368);
          // Both arrays must be allocated before initEncodedStrings runs, because it writes
          // straight into encodedStrings; moving the call above these lines would fail with a
          // NullPointerException.
          decodedCache = new String[decodedCacheSize];
          encodedStrings = new String[encodedSize];
          initEncodedStrings();
     }

     @Override
     public StringDecoder5 getCache() {
          // Builds the cache descriptor from live server data; the third argument concatenates two
          // linked strings with the Bukkit version and the server version, so the linked strings
          // must decrypt before any of this runs.
          Server server = this.core.getServer();
          return new StringDecoder5(server.getName(), server.getVersion(), linkedString0(index0A & index0B, key0) + server.getBukkitVersion() + linkedString1(index1, key1) + server.getVersion(), VersionFlags.labels, SettingsHolder.getInstance().isFallbackEnabled());
     }

     @Override
     public TaskScheduler configure(boolean async) {
          // Picks one of two scheduler implementations depending on whether the bridge reports an
          // async scheduler; both get the same settings view and async flag.
          return BukkitBridge.hasAsyncScheduler() ? new BukkitTaskScheduler(this.core.getSettingsView(), async) : new BukkitTaskScheduler2(this.core.getSettingsView(), async);
     }

     @Override
     public boolean isBlocked(String pluginName) {
          // flags starts at defaultFlags, and each failing check below replaces it rather than
          // combining with it, so the result reflects the last check that failed.
          int flags = defaultFlags;
          PluginDescriptionFile description = this.core.getSettingsView().getDescription();
          // The name check compares the description name with the caller's pluginName using
          // equals; the logged message embeds the settings view's name between two linked strings.
          if (!description.getName().equals(pluginName)) {
               // The Object array passed for format arguments has nameArgCount entries, so the
               // message is logged with no substitutions unless that count changes.
               ErrorLogger.logFormatted(linkedString2(index2, keyA2 ^ keyB2) + this.core.getSettingsView().getName() + linkedString3(index3, keyA3 ^ keyB3), new Object[nameArgCount]);
               flags = nameMismatchFlag;
          }

          // Looks for one expected author (a linked string) among the listed authors; an empty
          // author list also fails this check.
          if (!description.getAuthors().contains(linkedString4(index4, keyA4 ^ keyB4))) {
               ErrorLogger.logFormatted(linkedString5(index5, keyA5 ^ keyB5), new Object[authorArgCount]);
               flags = authorMismatchFlag;
          }

          // A missing website is accepted; only a present website that differs from the expected
          // linked string sets the mismatch flag and logs the actual value.
          if (description.getWebsite() != null && !description.getWebsite().equals(linkedString6(index6, keyA6 ^ keyB6))) {
               ErrorLogger.logFormatted(linkedString7(index7, key7) + description.getWebsite() + linkedString8(index8A & index8B, key8), new Object[websiteArgCount]);
               flags = websiteMismatchFlag;
          }

          // Only bit 0 of the final flags is tested, so a flag value counts as blocking exactly
          // when it is odd.
          return (flags & 1) != 0;
     }

     @Override
     public ServerInfo2[] getEntries() {
          return this.core.createModules();
     }

     @Override
     public void stop() {
          this.core.stopModules();
     }

     @Override
     public void reset() {
          this.core.onReload();
     }

     @Override
     public void flush() {
          try {
               // On a matching server version, each singleton and enum below is touched once so
               // its class is loaded and initialized now instead of on first real use; the results
               // are discarded.
               if (ServerVersion.getInstance().matches(ServerVersion.versionConstantR)) {
                    ServerVersion.getInstance();
                    ModuleStarter.getInstance();
                    PlayerMessenger.getInstance();
                    SettingsHolder.getInstance();
                    ThreadMode.values();
                    PlayerSoundReflector.warmUp();
               }

               // The dispatcher is registered on every version, after the optional warm-up.
               BukkitBridge.setDispatcher(this.core);
          } catch (Throwable e) {
               // Any Throwable from the warm-up or registration, including errors, is wrapped in
               // an unchecked exception whose message comes from a linked string.
               throw new RuntimeException(linkedString9(index9, keyA9 ^ keyB9), e);
          }
     }

     @Override
     public ConfigAccessor getConfig() {
          return new ConfigAccessorImpl(this);
     }

     @Override
     public Registrable getFallbackHandler() {
          return new CommandBlockFilter(this.core);
     }

     @Override
     public Registrable getHandler() {
          // The join/quit listener is used only when the version matches and the named class is
          // present; otherwise the login listener is returned. The empty String array has
          // noArgsLength elements.
          return ServerVersion.getInstance().matches(ServerVersion.versionConstantA3) && ReflectionUtil.isClassPresent(linkedString10(index10, keyA10 ^ keyB10), new String[noArgsLength]) ? new PlayerJoinQuitListener(this.core, this.core.getServer()) : new LoginListener(this.core, this.core.getServer());
     }

     @Override
     public CompressedJsonCodec getRegistry() {
          return new ChannelRegistrar2(this.core);
     }

     @Override
     public UserRegistry getSettings() {
          Server server = this.core.getServer();
          // The console sender is wrapped through BukkitCommandSender.create before being passed
          // with the server and core to the bridge.
          return new BukkitServerBridge(this.core, server, BukkitCommandSender.create(server, server.getConsoleSender()));
     }

     @Override
     public void clear() {
          this.core.startModules();
     }

     @Override
     public void tick() {
          this.core.reload2();
     }

     // Bootstrap for the linked string sites: binds them to the decoder method "a".
     private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
          try {
               // The located method is adapted with asType to the call site's requested type, so a
               // type that cannot be converted fails here and is reported through the catch below.
               return new MutableCallSite(lookup.findStatic(PluginGuard.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB.decodeE("", (byte)16, 69), PluginGuard.class.getClassLoader())).asType(type));
          } catch (Exception e) {
               // Wraps any lookup or adaptation failure and appends the requested name and type to
               // the message.
               throw new RuntimeException(DescriptorDecoder2.decodeF("", (byte)16, 70) + name + MessageDecoder.decodeA("", (byte)16, 65) + type.toString(), e);
          }
     }

     // Decrypts the encoded string at the given index once and caches it; looked up by name.
     private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
          // The caller's key is XORed with 9 and a fixed constant before use, so callers never
          // pass the final key directly.
          key = key ^ 9L ^ 0x48d08977f4508fffL;
          // Decryption happens only on a cache miss; later calls for the same index return the
          // stored plaintext without touching the cipher.
          if (decodedCache[index] == null) {
               Cipher cipher;
               SecretKeyFactory keyFactory;
               try {
                    cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                    keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
               } catch (Exception e) {
                    throw new RuntimeException(DescriptorDecoder.decodeD("", (byte)18, 68));
               }

               // Splits the 64-bit key into eight bytes, most significant first. For key
               // 0x1122334455667788, byte 0 is key >>> 56 = 0x11; for i = 1, key << 8 >>> 56 =
               // 0x22; continuing gives 11 22 33 44 55 66 77 88.
               byte[] keyBytes = new byte[8];
               keyBytes[0] = (byte)((int)(key >>> 56));

               for(int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
               }

               // Mode 2 is Cipher.DECRYPT_MODE; the key spec takes the eight derived bytes and the
               // IV is eight zero bytes.
               cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
               // The stored text is Base64-decoded, decrypted, then read as UTF-8; a wrong key
               // typically surfaces as BadPaddingException, which this method declares.
               decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
          }

          return decodedCache[index];
     }

     /**
      * Throws any Throwable, checked or not, without declaring it, since the cast to T is
      * unchecked and erased; the RuntimeException return type lets callers write throw rethrow(x)
      * to satisfy the compiler.
      */
     private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
          throw (T)thrown;
     }

     /**
      * Slot 0 holds this wrapper's call site. The first call links it and stores either the site
      * or the LinkageError; later calls reuse whatever was stored first.
      */
     private static String linkedString0(int index, long key) {
          CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
          if(linked == null) {
               try {
                    // Links with the shared bootstrap handle, this class's lookup, an empty name
                    // and the (int, long) to String type that a must match.
                    linked = CallSiteLinkage.keep(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
               } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(0, null, error);
               }
          }

          try {
               // invokeExact requires the exact (int, long) to String signature, which link has
               // already checked against decodeType.
               return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
          } catch (Throwable thrown) {
               // Rethrows whatever the target threw, including a's checked cipher exceptions,
               // without wrapping.
               throw CallSiteLinkage.pass(thrown);
          }
     }

     /**
      * Caches, in slot 1, a handle to a static method of this class with the shape bootstrapType
      * builds; a failed lookup is stored as a LinkageError and rethrown by every later call.
      */
     private static MethodHandle bootstrapHandle() {
          CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
          if(linked == null) {
               try {
                    linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PluginGuard.class, "", bootstrapType()), null);
               } catch (ReflectiveOperationException error) {
                    // Reflective lookup exceptions are mapped to the matching LinkageError subtype
                    // so the failure can be stored and rethrown like a linkage error.
                    linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
               } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(1, null, error);
               }
          }

          return (MethodHandle)linked.get();
     }

     private static MethodType bootstrapType() {
          // Matches the bootstrap method's parameters: lookup, name and requested type, returning
          // Object.
          Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
          return MethodType.methodType(Object.class, parameters);
     }

     private static MethodType decodeType() {
          // The type every linked string site must have, which is also a's parameter list.
          Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
          return MethodType.methodType(String.class, parameters);
     }

     private static String linkedString1(int index, long key) {
          // Same pattern as linkedString0 but stored in slot 2; each linkedStringN from 1 to 10
          // uses slot N + 1, so slots never overlap with the bootstrap handle in slot 1.
          CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
          if(linked == null) {
               try {
                    linked = CallSiteLinkage.keep(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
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

     private static String linkedString2(int index, long key) {
          CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
          if(linked == null) {
               try {
                    linked = CallSiteLinkage.keep(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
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

     private static String linkedString3(int index, long key) {
          CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
          if(linked == null) {
               try {
                    linked = CallSiteLinkage.keep(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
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

     private static String linkedString4(int index, long key) {
          CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
          if(linked == null) {
               try {
                    linked = CallSiteLinkage.keep(5, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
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

     private static String linkedString5(int index, long key) {
          CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
          if(linked == null) {
               try {
                    linked = CallSiteLinkage.keep(6, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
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

     private static String linkedString6(int index, long key) {
          CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
          if(linked == null) {
               try {
                    linked = CallSiteLinkage.keep(7, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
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

     private static String linkedString7(int index, long key) {
          CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
          if(linked == null) {
               try {
                    linked = CallSiteLinkage.keep(8, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
               } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(8, null, error);
               }
          }

          try {
               return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
          } catch (Throwable thrown) {
               throw CallSiteLinkage.pass(thrown);
          }
     }

     private static String linkedString8(int index, long key) {
          CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
          if(linked == null) {
               try {
                    linked = CallSiteLinkage.keep(9, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
               } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(9, null, error);
               }
          }

          try {
               return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
          } catch (Throwable thrown) {
               throw CallSiteLinkage.pass(thrown);
          }
     }

     private static String linkedString9(int index, long key) {
          CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
          if(linked == null) {
               try {
                    linked = CallSiteLinkage.keep(10, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
               } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(10, null, error);
               }
          }

          try {
               return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
          } catch (Throwable thrown) {
               throw CallSiteLinkage.pass(thrown);
          }
     }

     private static String linkedString10(int index, long key) {
          CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
          if(linked == null) {
               try {
                    linked = CallSiteLinkage.keep(11, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
               } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(11, null, error);
               }
          }

          try {
               return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
          } catch (Throwable thrown) {
               throw CallSiteLinkage.pass(thrown);
          }
     }

     /**
      * Builds a cipher from cipherSeed with the same byte split and zero IV as a, then fills
      * encodedStrings. Any failure escapes unwrapped through rethrow, which fails class
      * initialization.
      */
     private static void initEncodedStrings() {
          try {
               cipherSeed = 415806370528950815L;
               long seed = cipherSeed ^ 0x48d08977f4508fffL;
               Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
               SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
               byte[] keyBytes = new byte[8];
               keyBytes[0] = (byte)((int)(seed >>> 56));

               for(int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
               }

               cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
               int passes = 1;

               for(int pass = 0; pass < passes; ++pass) {
                    switch (pass) {
                         case 0:
                              // Fills slots 0 to 10, the ones the linked string wrappers read;
                              // slots 7 and 8 are loaded by the same call.
                              encodedStrings[0] = ConstantDecoder.decodeB("", (byte)107, 66);
                              encodedStrings[1] = StringDecoderH.decodeC("", (byte)107, 67);
                              encodedStrings[2] = StringDecoder42.decodeD("", (byte)107, 68);
                              encodedStrings[3] = StringDecoder06.decodeE("", (byte)107, 69);
                              encodedStrings[4] = StringDecoderA3.decodeD("", (byte)107, 68);
                              encodedStrings[5] = StringDecoderB2.decodeA("", (byte)107, 65);
                              encodedStrings[6] = StringDecoderG.decodeE("", (byte)107, 69);
                              encodedStrings[7] = ChatStringsB.decodeF("", (byte)107, 70);
                              encodedStrings[8] = ChatStringsB.decodeF("", (byte)107, 70);
                              encodedStrings[9] = StringDecoderB.decodeB("", (byte)107, 66);
                              encodedStrings[10] = StringDecoderA2.decodeB("", (byte)107, 66);
                              break;
                         case 1:
                              encodedStrings[0] = ErrorMessageDecoder1.decodeD("", (byte)107, 68);
                              encodedStrings[1] = DescriptorDecryptor.decodeA("", (byte)107, 65);
                              encodedStrings[2] = StringDecoderB.decodeB("", (byte)107, 66);
                              encodedStrings[3] = StringDecoderB3.decodeC("", (byte)107, 67);
                              encodedStrings[4] = DescriptorDecryptor.decodeF("", (byte)107, 70);
                              encodedStrings[5] = StringDecoderA2.decodeF("", (byte)107, 70);
                              encodedStrings[6] = ErrorMessageDecoder.decodeB("", (byte)107, 66);
                              encodedStrings[7] = ByteStringDecoder.decodeD("", (byte)107, 68);
                              encodedStrings[8] = StringDecoderG.decodeF("", (byte)107, 70);
                              encodedStrings[9] = ByteStringDecoder2.decodeD("", (byte)107, 68);
                              encodedStrings[10] = StringDecoder06.decodeE("", (byte)107, 69);
                              break;
                         case 2:
                              encodedStrings[0] = StringDecryptorI.decodeD("", (byte)107, 68);
                              break;
                         case 4:
                              encodedStrings[0] = StringDecoderB.decodeB("", (byte)107, 66);
                              break;
                         default:
                              break;
                    }
               }

          } catch (Throwable thrown) {
               // Uses the unchecked-throw helper so checked exceptions from the cipher APIs can
               // leave a static initializer path.
               throw rethrow(thrown);
          }
     }

     /**
      * One immutable entry per linked slot, holding either the linked value or the LinkageError
      * that linking raised.
      */
     private static final class CallSiteLinkage {
          /**
           * Twelve slots: 0 and 2 to 11 for the string call sites and 1 for the bootstrap handle.
           */
          static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);
          final Object value;
          final LinkageError error;

          CallSiteLinkage(Object value, LinkageError error) {
               this.value = value;
               this.error = error;
          }

          static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
               // compareAndSet keeps the first stored entry; a thread that loses a race discards
               // its own entry and returns the winner's, so all callers see one result per slot.
               cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
               return cells.get(cell);
          }

          Object get() {
               // A stored error is rethrown on every access, so a slot that failed to link keeps
               // failing rather than retrying.
               if(this.error != null) {
                    throw this.error;
               } else {
                    return this.value;
               }
          }

          /**
           * Runs the bootstrap with the given arguments; arguments[2] is the requested MethodType,
           * against which the new site's target type is compared.
           */
          static Object link(MethodHandle bootstrap, Object... arguments) {
               try {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    // A bootstrap result that is not a CallSite, or whose target type differs from
                    // the requested one, is rejected before it can be stored.
                    if(!(made instanceof CallSite)) {
                         throw new ClassCastException();
                    } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
                    if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
               // If the reflective exception already wraps a LinkageError, that error is returned
               // as is.
               if(thrown.getCause() instanceof LinkageError) {
                    return (LinkageError)thrown.getCause();
               } else {
                    LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                    // The checks run in order and the last matching one wins;
                    // IncompatibleClassChangeError stays only for reflective exceptions not listed
                    // here.
                    if(thrown instanceof IllegalAccessException) {
                         error = new IllegalAccessError(thrown.getMessage());
                    }

                    if(thrown instanceof NoSuchMethodException) {
                         error = new NoSuchMethodError(thrown.getMessage());
                    }

                    if(thrown instanceof NoSuchFieldException) {
                         error = new NoSuchFieldError(thrown.getMessage());
                    }

                    // The new error's cause is the inner cause when one exists, otherwise the
                    // reflective exception itself.
                    error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
                    return error;
               }
          }

          /**
           * Same unchecked-throw technique as rethrow, used by the wrappers to pass on whatever a
           * call site target throws.
           */
          static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
               throw (T)thrown;
          }
     }
}
