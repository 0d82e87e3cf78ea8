/*
 * Adapts the anti-bot core to the Bungee proxy: the constructor wires a BungeeLoader, a
 * BungeeBridge, an AntiBotBootstrap core and a JUL log sink, and the lifecycle methods forward to
 * the core while keeping an enabled flag. getValue reads the proxy's own configuration files two
 * levels above the data folder and reports either the backend server addresses, with some hidden,
 * or the port of a first list entry. Every config key, separator and message comes from a
 * per-index decrypt-and-cache table that is reached through sixteen lazily linked call sites
 * stored in CallSiteCache. The static initializer must fill the encoded table before the first
 * lookup, and it resolves a zero-argument ProxyServer method reflectively for getServers.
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
import java.util.Iterator;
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

public class BungeeAntibotBase implements LoaderBootstrap, BotPlugin, BufferWriter {

   /**
    * Index of the text placed between two address entries; the static block sets it to 6.
    */
   private static int entrySeparatorIndex;
   private static int addressShown;
   private static int portSeparatorIndexMask;
   /**
    * Cache parallel to encodedStrings: a null slot means that text has not yet been decrypted, and
    * a filled slot is returned as is from then on.
    */
   private static String[] decryptedStrings;
   private static int fallbackMethodIndex;
   /**
    * Long fields named Key or Mask are XORed together or passed as they are to the linked string
    * helpers; the result becomes the decryption key for one slot.
    */
   private static long addressSplitKey;
   /**
    * Integer.reverse moves the sign bit down to bit 0, so this is 1 and a new instance starts with
    * enabled true.
    */
   private static int initialEnabled = Integer.reverse(Integer.MIN_VALUE);
   private static long addressSuffixKey;
   private static int noEntryHost;
   private static long entryFieldMask;
   private static long addressSplitMask;
   private static int entryPortFallback;
   private static long entryFieldKey;
   private static long entrySectionMask;
   private static long entrySplitKey;
   /**
    * Core that owns the real plugin instance; every lifecycle call and most getters go through it.
    */
   final AntiBotBootstrap core;
   private static long dataFileMask;
   private static long entrySeparatorKey;
   private static int portDefault;
   /**
    * Sixteen encoded texts filled by initEncodedStrings; the slot number is the first argument of
    * each linked string helper.
    */
   private static String[] encodedStrings;
   private static int fallbackMethodIndexMask;
   private static int portSeparatorIndex;
   private static long serverErrorKey;
   private static int portPart;
   private static int serversMethodIndex;
   private static int entryFieldIndex;
   private static int decryptedCacheSize;
   private static int entryPortOnError;
   private static int entrySplitIndex;
   private static long missingMethodKey;
   private static int addressSuffixIndex;
   private static int serverListIndex;
   private static int entryPortDefault;
   /**
    * Evaluates to 1, so load() marks the adapter enabled before the core's onLoad runs.
    */
   private static int enabledAfterLoad = Integer.reverse(Integer.MIN_VALUE);
   private static int entryPortPart;
   private static int entryPortMinLength;
   private static int entrySectionIndex;
   private static int entryFileIndexMask;
   private static int addressPrefixIndexMask;
   private static int dataFileIndex;
   private static int hostPart;
   private static int missingMethodIndex;
   private static long serverListKey;
   private static long keySeed;
   /**
    * Platform loader that supplies the proxy, the data folder, the logger and the version.
    */
   private final BungeeLoader loader;
   private static int unknownHostHidden;
   private static int missingMethodIndexMask;
   private static int noEntries;
   private static long fallbackMethodKey;
   private static int strategyCount;
   private static int portFallback;
   private static int serversMethodParamCount;
   private static int serverErrorIndex;
   private static int encodedCount;
   private static int portPartMinLength;
   /**
    * Evaluates to 0, so disable() leaves enabled false.
    */
   private static int enabledAfterDisable = Integer.reverse(0);
   private static int addressPrefixIndex;
   private final MessageLogger2 logHandler;
   private static long dataFileKey;
   private static long entrySectionKey;
   private static long entrySeparatorMask;
   private static int serverListIndexMask;
   /**
    * Zero-argument ProxyServer method found in the static block under one of two names; getServers
    * invokes it reflectively.
    */
   private static Method proxyMethod;
   private static int missingHostHidden;
   private static int unresolvedHidden;
   private static long portSeparatorKey;
   private static long entryFileKey;
   private static int serverMapArgCount;
   private static long hiddenAddressKey;
   private static int addressSplitIndex;
   private static long serversMethodKey;
   private static int addressHidden;
   /**
    * Lifecycle flag: true from construction, set true by load, and false after disable or reload.
    */
   private boolean enabled;
   private static int hiddenAddressIndex;
   private static int fallbackMethodParamCount;
   private static long serverErrorMask;
   /**
    * Bridge created with this adapter while core is still null, so its constructor must not reach
    * the core.
    */
   private final BungeeBridge bridge;
   /**
    * Assigned 0 in the static block, so reload() clears the enabled flag.
    */
   private static int enabledAfterReload;
   private static int entryFileIndex;
   private static long addressPrefixKey;
   private static long addressSuffixMask;

   static {
      // Zero, giving createStrategyArray an empty array; x >>> n | x << -n is a right rotation,
      // and zero rotates to zero.
      strategyCount = 0 >>> 114 | 0 << -114;
      enabledAfterReload = 0 >>> 202 | 0 << ~202 + 1;
      // These index fields work out to the slots 0 to 15, one slot each: dataFileIndex 0,
      // serverListIndex 1, addressPrefixIndex 2 and so on up to missingMethodIndex 15. Every mask
      // that is ANDed with an index is -1, either through Integer.reverse(-1) or through a
      // rotation of -1, so the AND changes nothing.
      dataFileIndex = (0 >>> 144 | 0 << -144) & ~0;
      dataFileKey = Long.reverse(-4959404876930442628L);
      dataFileMask = Long.reverse(-288230376151711744L);
      serverListIndex = Integer.reverse(Integer.MIN_VALUE);
      serverListIndexMask = Integer.reverse(-1);
      serverListKey = Long.reverse(5128658288379468412L);
      addressPrefixIndex = Integer.reverse(1073741824);
      addressPrefixIndexMask = Integer.reverse(-1);
      addressPrefixKey = Long.reverse(5128658288379468412L);
      // Worked example: 402653184 has bits 27 and 28 set, and an int shift distance counts mod 32,
      // so 187 acts as 27 and the rotation leaves 3.
      addressSuffixIndex = (402653184 >>> 187 | 402653184 << -187) & ~0;
      addressSuffixKey = Long.reverse(-4959404876930442628L);
      addressSuffixMask = Long.reverse(-288230376151711744L);
      addressSplitIndex = (4 >>> 128 | 4 << -128) & ~0;
      addressSplitKey = Long.reverse(-4959404876930442628L);
      addressSplitMask = Long.reverse(-288230376151711744L);
      // The host is split part 0. portPartMinLength is 1, portPart is 1 (4096 is bit 12 and 172
      // mod 32 is 12), and the port fallback and default are both 0.
      hostPart = 0 >>> 33 | 0 << ~33 + 1;
      portPartMinLength = Integer.reverse(Integer.MIN_VALUE);
      portPart = (4096 >>> 172 | 4096 << -172) & ~0;
      portFallback = Integer.reverse(0);
      portDefault = Integer.reverse(0);
      // 5242880 has bits 20 and 22 set, so rotating right by 20 gives 5.
      serverErrorIndex = (5242880 >>> 20 | 5242880 << ~20 + 1) & ~0;
      serverErrorKey = Long.reverse(-4959404876930442628L);
      serverErrorMask = Long.reverse(-288230376151711744L);
      // The show/hide flags for getValue: addressShown and unresolvedHidden are 0, while
      // addressHidden, missingHostHidden and unknownHostHidden are 1 (bit 30 rotated right by 94
      // mod 32 = 30).
      addressHidden = Integer.reverse(Integer.MIN_VALUE);
      addressShown = 0 >>> 100 | 0 << -100;
      unresolvedHidden = 0 >>> 101 | 0 << ~101 + 1;
      missingHostHidden = Integer.reverse(Integer.MIN_VALUE);
      unknownHostHidden = 1073741824 >>> 94 | 1073741824 << -94;
      entrySeparatorIndex = Integer.reverse(1610612736);
      entrySeparatorKey = Long.reverse(-4959404876930442628L);
      entrySeparatorMask = Long.reverse(-288230376151711744L);
      hiddenAddressIndex = 448 >>> 6 | 448 << -6;
      hiddenAddressKey = Long.reverse(5128658288379468412L);
      portSeparatorIndex = Integer.reverse(268435456);
      // -1 rotated by any distance stays -1.
      portSeparatorIndexMask = -1 >>> 222 | -1 << -222;
      portSeparatorKey = Long.reverse(5128658288379468412L);
      entryFileIndex = Integer.reverse(-1879048192);
      entryFileIndexMask = -1 >>> 233 | -1 << ~233 + 1;
      entryFileKey = Long.reverse(5128658288379468412L);
      entrySectionIndex = Integer.reverse(1342177280);
      entrySectionKey = Long.reverse(-4959404876930442628L);
      entrySectionMask = Long.reverse(-288230376151711744L);
      noEntries = (0 >>> 167 | 0 << -167) & ~0;
      entryFieldIndex = 1441792 >>> 17 | 1441792 << ~17 + 1;
      entryFieldKey = Long.reverse(-4959404876930442628L);
      entryFieldMask = Long.reverse(-288230376151711744L);
      noEntryHost = Integer.reverse(0);
      entrySplitIndex = (786432 >>> 80 | 786432 << -80) & ~0;
      entrySplitKey = Long.reverse(5128658288379468412L);
      // For case 1 of getValue, entryPortMinLength and entryPortPart both come to 1, and fallback,
      // default and error value are all 0.
      entryPortMinLength = (16384 >>> 78 | 16384 << ~78 + 1) & ~0;
      entryPortPart = 2048 >>> 107 | 2048 << -107;
      entryPortFallback = (0 >>> 228 | 0 << ~228 + 1) & ~0;
      entryPortDefault = (0 >>> 91 | 0 << -91) & ~0;
      entryPortOnError = (0 >>> 240 | 0 << ~240 + 1) & ~0;
      // Zero, so getServers calls the proxy method with an empty argument array.
      serverMapArgCount = (0 >>> 235 | 0 << ~235 + 1) & ~0;
      // Both sizes come to 16: 134217728 is bit 27, which reverses to bit 4, and a rotation by 183
      // mod 32 = 23 also lands on bit 4.
      decryptedCacheSize = Integer.reverse(134217728);
      encodedCount = 134217728 >>> 183 | 134217728 << ~183 + 1;
      serversMethodIndex = Integer.reverse(-1342177280);
      serversMethodKey = Long.reverse(5128658288379468412L);
      // Zero parameter types, so findMethod looks for a no-argument method; the fallback lookup
      // below uses the same count.
      serversMethodParamCount = 0 >>> 255 | 0 << ~255 + 1;
      fallbackMethodIndex = Integer.reverse(1879048192);
      fallbackMethodIndexMask = Integer.reverse(-1);
      fallbackMethodKey = Long.reverse(5128658288379468412L);
      fallbackMethodParamCount = 0 >>> 121 | 0 << -121;
      // 30 >>> 1 is 15, and 30 << 31 is 0 because bit 0 of 30 is clear, so the result is slot 15.
      missingMethodIndex = 30 >>> 1 | 30 << ~1 + 1;
      missingMethodIndexMask = Integer.reverse(-1);
      missingMethodKey = Long.reverse(5128658288379468412L);
      // Both arrays must exist and encodedStrings must be filled before the first linked helper
      // call below, because the decryptor reads encodedStrings at the slot and Base64-decodes it.
      decryptedStrings = new String[decryptedCacheSize];
      encodedStrings = new String[encodedCount];
      initEncodedStrings();
      // Resolves the proxy method under the name in slot 13 and, if that name is absent, under the
      // name in slot 14.
      proxyMethod = MethodLookup.findMethod(ProxyServer.class, linkedString0(serversMethodIndex, serversMethodKey), new Class[serversMethodParamCount]);
      if(proxyMethod == null) {
         proxyMethod = MethodLookup.findMethod(ProxyServer.class, linkedString1(fallbackMethodIndex & fallbackMethodIndexMask, fallbackMethodKey), new Class[fallbackMethodParamCount]);
      }

      // A throw inside a static initializer surfaces as ExceptionInInitializerError, so no
      // instance of this class can be created when neither method name exists.
      if(proxyMethod == null) {
         throw new IllegalArgumentException(linkedString2(missingMethodIndex & missingMethodIndexMask, missingMethodKey));
      }
   }

   /**
    * Each protected core hook is a no-op until the core reports isLoaded, so calling it early or
    * after a failed load does nothing.
    */
   protected void reloadCore() {
      if(this.core.isLoaded()) {
         this.core.getInstance().reload();
      }

   }

   /**
    * Taken from the loader on each call; this class keeps no reference to the proxy itself.
    */
   public ProxyServer getProxy() {
      return this.loader.getProxy();
   }

   @Override
   public String toString() {
      return this.core.toString();
   }

   /**
    * The sixteen text slots, filled once from the static block.
    */
   private static void initEncodedStrings() {
      try {
         // The seed is XORed with the same constant that the decryptor also mixes into its key.
         keySeed = 4492653689842250973L;
         long key = keySeed ^ 0x20a209fa8bef344dL;
         // Cipher and key factory names are built from byte arithmetic at run time; the factory
         // produces DES keys, matching the DESKeySpec used below.
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)(24 + 44), (byte)(15 + 54), (byte)(13 + 70), (byte)(38 + 9), (byte)(65 + 2), (byte)(26 + 40), (byte)67, (byte)(5 + 42), (byte)(60 + 20), (byte)(2 + 73), (byte)(17 + 50), (byte)83, (byte)(18 + 35), (byte)(37 + 43), (byte)(87 + 10), (byte)(8 + 92), (byte)(4 + 96), (byte)(45 + 60), (byte)(6 + 104), (byte)(48 + 55)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)(74 + 9)}, StandardCharsets.UTF_8));
         byte[] keyBytes;
         (keyBytes = new byte[8])[0] = (byte)((int)(key >>> 56));
         int index = 1;

         while(true) {
            int step;
            int stepCount;
            while(true) {
               if(index >= 8) {
                  // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
                  cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                  // With stepCount 1, the step loop below runs once.
                  stepCount = 1;
                  break;
               }

               keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
               ++index;
            }

            for(step = 0; step < stepCount; ++step) {
               switch(step) {
               case 0:
                  // Each slot receives the text returned by a helper decode call with the same two
                  // trailing arguments; the per-slot decryptor later treats this text as Base64.
                  encodedStrings[0] = DescriptorText.decode("\u0152\u011a\u015d\u0139\u0135\u0122\u013f\u0133\u0123\u0127\u0140\u0163\u016b\u0140\u015f\u015a\u0124\u014b\u013c\u0171\u0168\u013f\u013c\u013d", (byte)53, 65);
                  encodedStrings[1] = EncodedStrings06.decode("\u012e\u0144\u0155\u014d\u0120\u012f\u0149\u0162\u0160\u0164\u0134\u0131", (byte)53, 65);
                  encodedStrings[2] = DescriptorTexts.decode("\u0153\u013a\u0140\u013d\u0140\u0141\u0147\u011b\u0143\u0168\u0145\u0140\u016a\u0148\u0170\u014a\u0148\u0132\u014c\u0134\u0161\u013f\u013c\u013d", (byte)53, 65);
                  encodedStrings[3] = MessageDecryptor.restore("\u055f\u053a\u0565\u0557\u053f\u0568\u053d\u0562\u052a\u053e\u0567\u0563\u0565\u0545\u0571\u056c\u0535\u054c\u0557\u0572\u053b\u056d\u0544\u0545", (byte)53, 70);
                  encodedStrings[4] = PathStringC.decode("\u0163\u014b\u0141\u0153\u013d\u0130\u0133\u0120\u015d\u0166\u0140\u0131", (byte)53, 65);
                  encodedStrings[5] = BitDecoder.restore("\u055d\u0557\u0557\u052c\u053b\u0527\u055d\u052f\u054a\u056b\u056a\u0539", (byte)53, 70);
                  encodedStrings[6] = DescriptorText.unscramble("\u049d\u04a8\u04cf\u0486\u04c1\u0488\u048b\u048b\u049f\u04c4\u04d1\u049c", (byte)53, 67);
                  encodedStrings[7] = MessageStringDC.unscramble("\u0497\u0480\u04c9\u049e\u049b\u04cb\u04c3\u04ce\u04c5\u04c3\u04d1\u049c", (byte)53, 67);
                  encodedStrings[8] = BootstrapTextsH.decrypt("\u013b\u0132\u012f\u014e\u013f\u0165\u0168\u013c\u0158\u015e\u0148\u0131", (byte)53, 66);
                  encodedStrings[9] = MessageStringDC.unmask("\u04bd\u0485\u04c8\u04a4\u04a0\u048d\u04aa\u049e\u048e\u0492\u04ab\u04ce\u04d6\u04ab\u04ca\u04c5\u048f\u04b6\u04a7\u04dc\u04d3\u04aa\u04a7\u04a8", (byte)53, 68);
                  encodedStrings[10] = BootstrapTextsE.unscramble("\u04be\u04c8\u04c7\u048a\u04ae\u048b\u04aa\u04bf\u04ae\u04ca\u04d0\u04d4\u04a3\u04ba\u04a4\u04b8\u04c5\u049a\u049b\u04dd\u04bf\u04ba\u04a7\u04a8", (byte)53, 67);
                  encodedStrings[11] = BootstrapTextsF.reveal("\u0547\u0542\u053d\u0560\u0561\u055c\u0563\u0540\u053a\u053d\u053c\u0539", (byte)53, 69);
                  encodedStrings[12] = BootstrapTextsD.unscramble("\u04ce\u04b6\u04ac\u04be\u04a8\u049b\u049e\u048b\u04c8\u04d1\u04ab\u049c", (byte)53, 67);
                  encodedStrings[13] = TextDecoder.decrypt("\u014f\u015d\u014c\u0136\u013e\u013e\u0142\u0151\u015a\u0154\u0163\u014a\u0166\u015f\u014a\u013d\u0166\u0150\u012b\u016b\u0174\u014f\u013c\u013d", (byte)53, 66);
                  encodedStrings[14] = StringDecoderC.restore("\u0557\u0565\u0554\u053e\u0546\u0546\u054a\u0559\u0562\u055c\u056b\u0567\u0549\u054c\u0563\u0573\u0551\u054a\u0572\u0557\u0567\u0557\u0544\u0545", (byte)53, 70);
                  encodedStrings[15] = StringDecoderC.decode("\u0157\u0156\u0161\u011c\u0122\u0136\u015a\u0156\u0144\u0147\u013d\u0147\u012b\u0140\u0149\u015f\u016e\u0153\u0132\u0163\u016b\u0157\u0149\u0145\u0168\u016b\u014a\u0159\u015d\u0176\u0158\u0151\u0175\u015d\u013d\u0160\u0155\u0157\u0166\u0164\u0174\u015d\u0187\u0167\u015b\u0147\u0188\u0184\u0180\u014c\u018a\u0167\u015f\u0195\u016b\u0186\u019b\u0188\u0186\u019e\u0198\u0195\u016f\u0158\u015a\u016b\u01a4\u019d\u0158\u019e\u01a8\u0195\u0160\u0181\u019e\u0182\u0176\u017e\u017a\u016d\u016d\u016a\u017d\u01ac\u0176\u016e\u018c\u01a5\u01aa\u019a\u0196\u018b\u018a\u019c\u01c1\u01aa", (byte)53, 65);
                  break;
               case 1:
                  encodedStrings[0] = CipherStringDecryptor.unscramble("\u04bd\u0485\u04c8\u04a4\u04a0\u048d\u04aa\u049e\u048e\u0492\u04ab\u0494\u04c2\u04a3\u04d3\u04c6\u04ab\u04b8\u04d5\u049b\u04d7\u04aa\u04a7\u04a8", (byte)53, 67);
                  encodedStrings[1] = AccountTexts.unmask("\u04c5\u049b\u04c1\u04b9\u049d\u04aa\u04b0\u04b4\u04c7\u04a1\u04d7\u04c7\u04b7\u04ca\u0498\u048e\u04bd\u04b4\u04b4\u04ca\u04b5\u04aa\u04a7\u04a8", (byte)53, 68);
                  encodedStrings[2] = EncodedStrings06.unscramble("\u04be\u04a5\u04ab\u04a8\u04ab\u04ac\u04b2\u0486\u04ae\u04d3\u04b1\u0496\u04a4\u0496\u04d2\u04d3\u04a5\u04cd\u04da\u04d6\u04b6\u04ba\u04a7\u04a8", (byte)53, 67);
                  encodedStrings[3] = BootstrapTextsA.unmask("\u04c2\u049d\u04c8\u04ba\u04a2\u04cb\u04a0\u04c5\u048d\u04a1\u04ca\u04a8\u04ae\u04c8\u04b7\u04a5\u0497\u04d1\u04ae\u04de\u04c9\u04aa\u04a7\u04a8", (byte)53, 68);
                  encodedStrings[4] = AccountTexts.restore("\u0569\u0559\u0539\u054a\u056d\u055e\u053a\u053d\u0553\u055e\u0572\u0539", (byte)53, 70);
                  encodedStrings[5] = AccountTexts.unscramble("\u04ad\u048a\u0488\u04af\u0499\u048c\u04d1\u049c\u04c1\u04be\u04b7\u049c", (byte)53, 67);
                  encodedStrings[6] = ChecksumDecoder.decrypt("\u011a\u013f\u011f\u015f\u014e\u0131\u013e\u015c\u0149\u0158\u014c\u0131", (byte)53, 66);
                  encodedStrings[7] = ErrorTextsA.unscramble("\u04b6\u04af\u04a0\u04cf\u0491\u04ac\u0489\u04c9\u04b1\u0490\u04b6\u04b2\u0494\u04d3\u049b\u04b5\u04dd\u04ca\u04d8\u04c1\u04bf\u04ba\u04a7\u04a8", (byte)53, 67);
                  encodedStrings[8] = GuiTexts.unmask("\u04a7\u04ae\u04a0\u04c3\u04bb\u04ac\u04af\u04cb\u04c0\u04b1\u04b7\u049c", (byte)53, 68);
                  encodedStrings[9] = EncodedStrings06.decrypt("\u0152\u011a\u015d\u0139\u0135\u0122\u013f\u0133\u0123\u0127\u0142\u014e\u0166\u0146\u014d\u015a\u0170\u0162\u0146\u0144\u0154\u0165\u013c\u013d", (byte)53, 66);
                  encodedStrings[10] = EncodedStrings09.decrypt("\u0153\u015d\u015c\u011f\u0143\u0120\u013f\u0154\u0143\u015f\u0163\u0123\u0137\u014f\u0151\u0145\u015c\u013d\u014e\u016d\u0169\u0165\u013c\u013d", (byte)53, 66);
                  encodedStrings[11] = BootstrapTextsE.reveal("\u055c\u0553\u0529\u0545\u0537\u0525\u053f\u056e\u0549\u0562\u0548\u0539", (byte)53, 69);
                  encodedStrings[12] = BootstrapTextsF.reveal("\u053e\u053a\u054b\u054e\u0526\u0563\u0568\u0566\u0561\u0554\u056e\u0539", (byte)53, 69);
                  encodedStrings[13] = AbstractEncodedC.decrypt("\u014f\u015d\u014c\u0136\u013e\u013e\u0142\u0151\u015a\u0154\u0165\u0146\u0164\u0150\u013f\u0169\u0131\u0173\u012b\u013d\u0173\u0141\u016c\u0167\u0137\u0153\u014e\u013a\u0170\u0139\u015b\u0179", (byte)53, 66);
                  encodedStrings[14] = EncodedStrings06.decrypt("\u014f\u015d\u014c\u0136\u013e\u013e\u0142\u0151\u015a\u0154\u0163\u0141\u013b\u012b\u0128\u0130\u0142\u0144\u012d\u013f\u016e\u014f\u013c\u013d", (byte)53, 66);
                  encodedStrings[15] = PathStringC.unmask("\u04c2\u04c1\u04cc\u0487\u048d\u04a1\u04c5\u04c1\u04af\u04b2\u04a8\u04b2\u0496\u04ab\u04b4\u04ca\u04d9\u04be\u049d\u04ce\u04d6\u04c2\u04b4\u04b0\u04d3\u04d6\u04b5\u04c4\u04c8\u04e1\u04c3\u04bc\u04e0\u04c8\u04a8\u04cb\u04c0\u04c2\u04d1\u04cf\u04df\u04c8\u04f2\u04d2\u04c6\u04b2\u04f3\u04ef\u04eb\u04b7\u04f5\u04d2\u04ca\u0500\u04d6\u04f1\u0506\u04f3\u04f1\u0509\u0503\u0500\u04da\u04c3\u04c5\u04d6\u050f\u0508\u04c3\u0509\u0513\u0500\u04cb\u04ec\u0509\u04ed\u04e1\u04e9\u04e5\u04d8\u04d8\u04d5\u04e8\u0517\u04e1\u04de\u051c\u04e0\u0524\u0518\u0525\u04da\u04e6\u051d\u04e6\u04ff\u050a\u04f8\u0510\u0522\u0501\u0504\u051f\u0500\u0502\u052c\u0503\u04fc", (byte)53, 68);
                  break;
               case 2:
                  encodedStrings[0] = ErrorTextsA.reveal("\u0522\u054b\u0563\u0555\u054b\u052e\u0568\u056b\u054f\u056b\u0534\u0560\u054a\u052f\u0532\u056e\u0553\u0533\u0553\u0545\u057c\u0547\u0544\u0545", (byte)53, 69);
                  break;
               case 4:
                  encodedStrings[0] = PathStringC.restore("\u054a\u0538\u0560\u0556\u056b\u0537\u054c\u052e\u0541\u055f\u0572\u0539", (byte)53, 70);
               }
            }

            // Leaves the method after the step loop; the enclosing while(true) is only the frame
            // for the key-building loop.
            return;
         }
      } catch (Throwable thrown) {
         // Lets checked crypto exceptions pass without a throws clause; inside the static block
         // they still end class initialization with an error.
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Reflects the flag kept by load, disable and reload, not the core's own state.
    */
   @Override
   public boolean isEnabled() {
      return this.enabled;
   }

   /**
    * Forwards refresh only when the core holds a loaded instance.
    */
   protected void refreshCore() {
      if(this.core.isLoaded()) {
         this.core.getInstance().refresh();
      }

   }

   /**
    * Result type depends on the selector: 0 gives a String listing the servers, 1 gives a boxed
    * int port, and any other value gives null.
    */
   @Override
   public Object getValue(int i) {
      switch(i) {
      case 0:
         // Lists the configured server addresses; loopback, wildcard and matched ranges are masked
         HashMap servers = new HashMap();

         // Any failure while reading or building addresses, including a bad port that makes
         // InetSocketAddress throw IllegalArgumentException, drops the whole partial list and
         // returns the error text.
         try {
            // The file sits two directories above the data folder: for a data folder a/b/c it is
            // looked up in a.
            FileDataStore storage = new FileDataStore(new File(this.getFile().getParentFile().getParentFile(), linkedString3(dataFileIndex, dataFileKey ^ dataFileMask)));
            // Each key of this section names one server, and that name also keys the map, so a
            // repeated name would keep only the last address.
            Iterator keys = storage.getKeys(linkedString4(serverListIndex & serverListIndexMask, serverListKey)).iterator();

            while(true) {
               if(!keys.hasNext()) {
                  break;
               }

               String value = (String)keys.next();
               // The address is read from a path built as prefix + server name + suffix, with all
               // three parts taken from the decrypted table.
               String server = storage.getString(linkedString5(addressPrefixIndex & addressPrefixIndexMask, addressPrefixKey) + value + linkedString6(addressSuffixIndex, addressSuffixKey ^ addressSuffixMask));
               // Missing or empty addresses are skipped, not reported.
               if(server != null && !server.isEmpty()) {
                  // String.split treats the separator as a regular expression; a trailing empty
                  // part is dropped.
                  String[] data = server.split(linkedString7(addressSplitIndex, addressSplitKey ^ addressSplitMask));
                  String hostname = data[hostPart];
                  // Example: a split into [h, p] gives length 2 > 1, so p is parsed, and text that
                  // does not parse becomes 0. A value with no separator gives length 1, and the
                  // port is 0.
                  int port = data.length > portPartMinLength?CounterMath.parseIntOr(data[portPart], (Integer)Integer.valueOf(portFallback)).intValue():portDefault;
                  // The InetSocketAddress constructor tries to resolve the host at once and marks
                  // the address unresolved if that fails.
                  servers.put(value, new InetSocketAddress(hostname, port));
               }
            }
         } catch (Throwable error) {
            return linkedString8(serverErrorIndex, serverErrorKey ^ serverErrorMask);
         }

         // Entries come out in HashMap iteration order, which is unspecified, so the order of the
         // output can differ between runs.
         StringBuilder sb = new StringBuilder();
         Iterator addresses = servers.values().iterator();

         while(true) {
            while(addresses.hasNext()) {
               InetSocketAddress address = (InetSocketAddress)addresses.next();
               String addressString;
               int iplogging;
               // A resolved address is shown (flag 0) only when it is not loopback, not the
               // wildcard address and not inside any of the three IpRange ranges; otherwise the
               // flag is 1 and it is hidden.
               if(!address.isUnresolved()) {
                  InetAddress ipad = address.getAddress();
                  iplogging = !ipad.isLoopbackAddress() && !ipad.isAnyLocalAddress() && !IpRange.secondRange.matches(ipad) && !IpRange.firstRange.matches(ipad) && !IpRange.thirdRange.matches(ipad)?addressShown:addressHidden;
                  addressString = ipad.getHostAddress();
               } else {
                  // An unresolved address starts out shown and gets a second DNS lookup. A null
                  // host name hides it, and a failed lookup also hides it.
                  iplogging = unresolvedHidden;
                  addressString = address.getHostName();
                  if(addressString == null) {
                     iplogging = missingHostHidden;
                  } else {
                     try {
                        addressString = InetAddress.getByName(addressString).getHostAddress();
                     } catch (UnknownHostException error) {
                        iplogging = unknownHostHidden;
                     }
                  }
               }

               // The separator goes only between entries, so a single server produces no
               // separator.
               if(sb.length() > 0) {
                  sb.append(linkedString9(entrySeparatorIndex, entrySeparatorKey ^ entrySeparatorMask));
               }

               // Any nonzero flag replaces the address with placeholder text.
               if(iplogging != 0) {
                  sb.append(linkedString10(hiddenAddressIndex, hiddenAddressKey));
               } else {
                  sb.append((String)addressString);
               }

               // The port separator and the port are appended even for hidden addresses.
               sb.append(linkedString11(portSeparatorIndex & portSeparatorIndexMask, portSeparatorKey));
               sb.append(address.getPort());
            }

            return sb.toString();
         }
      case 1:
         // Port taken from the first entry of a configuration list, or a fallback value
         try {
            // Reads a second file from the same directory two levels above the data folder.
            FileDataStore store = new FileDataStore(new File(this.getFile().getParentFile().getParentFile(), linkedString13(entryFileIndex & entryFileIndexMask, entryFileKey)));
            Collection entries = (Collection)store.getList(linkedString12(entrySectionIndex, entrySectionKey ^ entrySectionMask));
            // A missing or empty list returns 0 and does not throw.
            if(entries == null || entries.isEmpty()) {
               return noEntries;
            }

            // Only the first element is read, and it must be a Map; any other type throws
            // ClassCastException, which the catch turns into 0.
            Map info = (Map)entries.iterator().next();
            // A missing or empty host-and-port field also returns 0.
            String ipPortData = (String)info.get(linkedString14(entryFieldIndex, entryFieldKey ^ entryFieldMask));
            if(ipPortData == null || ipPortData.isEmpty()) {
               return noEntryHost;
            }

            String[] records = ipPortData.split(linkedString15(entrySplitIndex, entrySplitKey));
            // The same parse rule as case 0: a split of [h, p] gives the parsed p or 0, and a
            // single part gives 0.
            return records.length > entryPortMinLength?CounterMath.parseIntOr(records[entryPortPart], (Integer)Integer.valueOf(entryPortFallback)).intValue():entryPortDefault;
         } catch (Throwable error) {
            // Any other failure, such as an unreadable file, also gives 0, so a 0 result cannot
            // tell the different failures apart.
            return entryPortOnError;
         }
      default:
         return null;
      }
   }

   /**
    * Does not touch the enabled flag; load has already set it true.
    */
   public void enable() {
      this.core.onEnable();
   }

   @Override
   public TaskScheduler2 getTasks() {
      return this.getStorage();
   }

   @Override
   public MessageHandler getSettingsSection() {
      return this.getSettings();
   }

   @Override
   public File getFile() {
      // Both getValue branches derive their file locations from this folder.
      return this.loader.getDataFolder();
   }

   // Bootstrap method for the emulated invokedynamic call sites; looked up by name
   private static Object d(MethodHandles.Lookup caller, String name, MethodType type) {
      // Binds a static method of this class, whose name is built from bytes and whose descriptor
      // is decoded with this class's loader, then adapts it with asType to the requested call-site
      // type and wraps it in a MutableCallSite.
      try {
         return new MutableCallSite(caller.findStatic(BungeeAntibotBase.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorTexts.unscramble("\u048b\u04ad\u04af\u048f\u04b3\u04d2\u04ca\u04e0\u04cc\u049b\u04d9\u04cf\u04dd\u04d7\u04a0\u04c5\u04e7\u04e6\u04de\u04e4\u04de\u04b3", (byte)58, 67), BungeeAntibotBase.class.getClassLoader())).asType(type));
      } catch (Exception error) {
         // Failure message appends the requested name and type so a broken link can be traced.
         throw new RuntimeException(ArrayDecoder.unscramble("\u04c6\u04d3\u04d2\u0495\u04d5\u04d1\u04cc\u04d5\u04e0\u04cf\u049c\u04cf\u04dd\u04e4\u04da\u04d4\u04e2\u04e8\u04a4\u081f\u0835\u082a\u081f\u083f\u0838\u0817\u082e\u0812\u04b9", (byte)58, 67) + name + BootstrapTextsE.decode("\u012d", (byte)58, 65) + type.toString(), error);
      }
   }

   protected FileStorage[] createStrategyArray() {
      // Length is strategyCount, which is 0; the AuthProfile array is returned through array
      // covariance as FileStorage[].
      return new AuthProfile[strategyCount];
   }

   public BungeeLoader getLoader() {
      return this.loader;
   }

   @Nullable
   public Map<String, ServerInfo> getServers() {
      // Uses the method resolved in the static block with an empty argument array; the raw cast
      // throws ClassCastException for a non-Map result, and a null result is returned as null.
      Object object = MethodLookup.invoke(proxyMethod, this.getProxy(), new Object[serverMapArgCount]);
      return (Map)object;
   }

   // Decrypts and caches the string at the given index; looked up by name
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with 0x3f and with the constant used in initEncodedStrings to
      // give the DES key for this slot.
      long derivedKey = key ^ 0x3fL ^ 0x20a209fa8bef344dL;
      // Decryption happens only on the first request for a slot; later calls return the cached
      // text.
      if(decryptedStrings[index] == null) {
         Cipher alg;
         SecretKeyFactory factory;
         try {
            // The transformation is built from the same byte arithmetic as in initEncodedStrings.
            alg = Cipher.getInstance(new String(new byte[]{(byte)(29 + 39), (byte)(53 + 16), (byte)(30 + 53), (byte)(25 + 22), (byte)(5 + 62), (byte)(4 + 62), (byte)67, (byte)(15 + 32), (byte)(46 + 34), (byte)(37 + 38), (byte)(63 + 4), (byte)(61 + 22), (byte)(36 + 17), (byte)(22 + 58), (byte)97, (byte)(66 + 34), (byte)(31 + 69), (byte)(13 + 92), (byte)(53 + 57), (byte)(15 + 88)}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)(27 + 56)}, StandardCharsets.UTF_8));
         } catch (Exception error) {
            throw new RuntimeException(PathStringC.decode("\u0118\u0125\u0124\u00e7\u0127\u0123\u011e\u0127\u0132\u0121\u00ee\u0121\u012f\u0136\u012c\u0126\u0134\u013a\u00f6\u0471\u0487\u047c\u0471\u0491\u048a\u0469\u0480\u0464", (byte)27, 65));
         }

         byte[] keyBytes;
         (keyBytes = new byte[8])[0] = (byte)((int)(derivedKey >>> 56));
         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(derivedKey << position * 8 >>> 56));
         }

         // Decrypt mode with an all-zero IV; a wrong key normally fails in doFinal with
         // BadPaddingException.
         alg.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored text is Base64-decoded, decrypted, and read as UTF-8; the slot must already
         // be filled, or the decoder is given null.
         decryptedStrings[index] = new String(alg.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   public ServerBridge getSettings() {
      // Unchecked cast; the core's settings must be a ServerBridge on this platform.
      return (ServerBridge)this.core.getSettings();
   }

   public BungeeAntibotBase(BungeeLoader loader, String basePackageName, ResourceLoader resourceLoader) {
      // Worked value: initialEnabled is 1, so enabled starts true.
      this.enabled = initialEnabled != 0;
      this.loader = loader;
      // Bridge is built before core, so core is still null when BungeeBridge receives this.
      this.bridge = new BungeeBridge(this);
      // The core gets the loader's version and a reference to this adapter, which is still under
      // construction.
      this.core = new AntiBotBootstrap(basePackageName, loader.getVersion(), resourceLoader, this);
      // Wraps the loader's java.util.logging logger.
      this.logHandler = new JulLogSink(loader.getLogger());
   }

   @Override
   public MessageLogger2 getLogHandler() {
      return this.logHandler;
   }

   /**
    * Stops the instance only if the core has loaded one.
    */
   protected void stopCore() {
      if(this.core.isLoaded()) {
         this.core.getInstance().stop();
      }

   }

   @Override
   public AntiBotBootstrap sink() {
      return this.core;
   }

   @Override
   public PlatformBridge getBridge() {
      return this.bridge;
   }

   @Override
   public Object getPlugin() {
      // The platform plugin object is the loader, not this adapter.
      return this.getLoader();
   }

   public void disable() {
      // The core's disable runs first, and the flag is cleared only after it returns.
      this.core.onDisable();
      this.enabled = enabledAfterDisable != 0;
   }

   public void load() {
      // The flag is set before onLoad, so code run by the core during loading already sees enabled
      // true.
      this.enabled = enabledAfterLoad != 0;
      this.core.onLoad();
   }

   @Override
   public String getName2() {
      // Name and version come from core fields.
      return this.core.name;
   }

   @Override
   public void reload() {
      // Clears the flag and then hands the loader to PluginUnloader, so a reload here unloads the
      // plugin and does not call the core.
      this.enabled = enabledAfterReload != 0;
      PluginUnloader.unload(this.loader);
   }

   @Override
   public String getVersion() {
      return this.core.version;
   }

   /**
    * Shutdown hook forwarded only to a loaded instance.
    */
   protected void onShutdown() {
      if(this.core.isLoaded()) {
         this.core.getInstance().onShutdown();
      }

   }

   public BungeeTaskScheduler getStorage() {
      // Unchecked cast; the core's storage must be a BungeeTaskScheduler on this platform.
      return (BungeeTaskScheduler)this.core.getStorage();
   }

   /**
    * Erasure makes the cast to T unchecked, so any Throwable, checked ones included, is rethrown
    * as is; the RuntimeException return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Each linkedString helper owns one CallSiteCache cell, 0 here, and 2 through 16 for the
    * others. It links a call site once through bootstrapHandle and then calls its target with
    * (slot, key).
    */
   private static String linkedString0(int site, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(0);
      if(linked == null) {
         try {
            // The name argument and stringType go to the bootstrap; a LinkageError is stored in
            // the cell so every later call rethrows the same error.
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String type, which site() checked when the
         // call site was linked.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         // Passes the target's exceptions, including the decryptor's checked crypto exceptions,
         // through unchanged.
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the handle to d, shared by all sixteen helpers, so it is looked up once.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(1);
      if(linked == null) {
         try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BungeeAntibotBase.class, "d", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            // A reflective lookup failure is turned into the matching LinkageError before it is
            // cached.
            linked = CallSiteCache.keep(1, (Object)null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, (Object)null, error);
         }
      }

      // Throws the cached error if the lookup failed.
      return (MethodHandle)linked.get();
   }

   /**
    * Shape (Lookup, String, MethodType) to Object, which d must match for findStatic to succeed.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Call-site type (int, long) to String, which matches the arguments every helper passes.
    */
   private static MethodType stringType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String linkedString1(int site, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(2);
      if(linked == null) {
         try {
            // Cell 2.
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString2(int site, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(3);
      if(linked == null) {
         try {
            // Cell 3.
            linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString3(int site, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(4);
      if(linked == null) {
         try {
            // Cell 4 uses the same name string as cell 0 but still links a separate call site.
            linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString4(int site, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(5);
      if(linked == null) {
         try {
            // Cell 5.
            linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(5, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString5(int site, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(6);
      if(linked == null) {
         try {
            // Cell 6.
            linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(6, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString6(int site, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(7);
      if(linked == null) {
         try {
            // Cell 7.
            linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(7, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString7(int site, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(8);
      if(linked == null) {
         try {
            // Cell 8.
            linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(8, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString8(int site, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(9);
      if(linked == null) {
         try {
            // Cell 9.
            linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(9, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString9(int site, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(10);
      if(linked == null) {
         try {
            // Cell 10.
            linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(10, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString10(int site, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(11);
      if(linked == null) {
         try {
            // Cell 11.
            linked = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(11, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString11(int site, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(12);
      if(linked == null) {
         try {
            // Cell 12.
            linked = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(12, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString12(int site, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(13);
      if(linked == null) {
         try {
            // Cell 13.
            linked = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(13, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString13(int site, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(14);
      if(linked == null) {
         try {
            // Cell 14.
            linked = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(14, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString14(int site, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(15);
      if(linked == null) {
         try {
            // Cell 15.
            linked = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(15, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString15(int site, long key) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(16);
      if(linked == null) {
         try {
            // Cell 16 is the last cell of the 17-cell array.
            linked = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(16, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Holds either a linked value or the LinkageError from linking it, so a result or a failure is
    * computed once per cell.
    */
   private static final class CallSiteCache {
      /**
       * Seventeen cells: sixteen for the linked string helpers and cell 1 for the bootstrap
       * handle.
       */
      static final AtomicReferenceArray<BungeeAntibotBase.CallSiteCache> cells = new AtomicReferenceArray<>(17);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static BungeeAntibotBase.CallSiteCache keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored entry; a thread that loses the race gets the
         // winner's entry back from get.
         cells.compareAndSet(cell, null, new BungeeAntibotBase.CallSiteCache(value, error));
         return (BungeeAntibotBase.CallSiteCache)cells.get(cell);
      }

      Object get() {
         // A cached failure is rethrown on every call, so a cell that failed to link never
         // retries.
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // Arguments are (lookup, name, type); the result must be a CallSite whose target type
            // equals the requested type at arguments[2].
            Object made = bootstrap.invokeWithArguments(arguments);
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
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is; otherwise the exception type picks the error:
         // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         // IncompatibleClassChangeError for anything else.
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
            // The returned error carries the original cause, or the exception itself if it had
            // none.
            return (LinkageError)error;
         }
      }

      /**
       * Same unchecked rethrow as rethrowUnchecked, used by the helpers to pass target exceptions
       * through.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
