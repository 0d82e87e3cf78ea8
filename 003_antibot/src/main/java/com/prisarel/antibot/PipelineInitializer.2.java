/*
 * Builds the Netty pipeline for each new connection. Inbound data passes a read timeout,
 * length-prefix framing, zlib decompression, a login guard and a per-connection guard. Outbound
 * data passes an outbound guard, zlib compression and framing. Each handler name comes from one of
 * eight decryptSite methods: each links a call site through CallSiteCache and bootstrap c to
 * method a, which DES-decrypts one Base64 entry of encryptedStrings and caches it in
 * decryptedStrings. The static block must finish first, because it sets every index, seed and
 * table size and fills encryptedStrings.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.codec.compression.JdkZlibEncoder;
import io.netty.handler.codec.compression.ZlibWrapper;
import io.netty.handler.timeout.ReadTimeoutHandler;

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

import javax.annotation.Nonnull;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class PipelineInitializer extends ChannelInitializer<Channel> {
   private static long keyB2;
   /**
    * Index of the first handler name; the static block sets it to 0, since rotating 0 by any
    * distance stays 0.
    */
   private static int stringKeyA;
   private static long keyAa;
   private static long keyK;
   private static long keyD;
   /**
    * Integer.reverse(0x78000000) gives 0x1E, so ReadTimeoutHandler closes a channel that reads
    * nothing for 30 seconds.
    */
   private static int readTimeoutSeconds;
   private static int maskF;
   private static int flagsG;
   private static long keyH;
   private static int sizeI;
   private static long keyJ;
   /**
    * Set to 0, so LoginGuard is constructed with false.
    */
   private static int useFlagO;
   private static long keyM;
   private static long keyN;
   private static int keyL;
   private static long keyQ;
   private static int sizeP;
   private static long keyT;
   private static long keyU;
   private static int sizeV;
   private static long keyW;
   private static int sizeS;
   private static int maskY;
   private static int maskZ;
   private static long timeoutKeyR;
   /**
    * Set to 0, so OutboundGuard is constructed with false.
    */
   private static int useFlagAb;
   private static int sizeAc;
   private static int sizeAd;
   /**
    * Integer.reverse(0x60000000) sets bits 1 and 2, giving zlib level 6.
    */
   private static int compressionLevel;
   /**
    * Cache parallel to encryptedStrings, both 8 long; a null slot means that entry has not been
    * decrypted yet.
    */
   private static String[] decryptedStrings;
   /**
    * Base64 ciphertexts written by initStringTables and read by a.
    */
   private static String[] encryptedStrings;
   /**
    * Supplies each channel's ConnectionGuard and the inbound zlib decoder.
    */
   final PluginHost plugin;
   private static long decryptKey;

   // Bootstrap for the string call sites; links them to the static method "a". Resolved by name.
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The target is adapted with asType to the requested type, which decryptSite passes as
         // (int,long)String; name is used only in the failure message, so every site links to the
         // same target.
         return new MutableCallSite(
            lookup.findStatic(
               PipelineInitializer.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(
                  EncodedText.unwrap(
                     "\u03f8\u041a\u041c\u03fc\u0420\u043f\u0437\u044d\u0439\u0408\u0446\u043c\u044a\u0444\u040d\u0432\u0454\u0453\u044b\u0451\u044b\u0420", (byte)9, 68
                  ),
                  PipelineInitializer.class.getClassLoader()
               )
            )
            .asType(type)
         );
      } catch (Exception e) {
         // Any lookup, descriptor or type-conversion failure becomes a RuntimeException whose
         // message includes the site name and type.
         throw new RuntimeException(
            MaskedText.decode(
               "\u00f4\u0101\u0100\u00c3\u0103\u00ff\u00fa\u0103\u010e\u00fd\u00ca\u00fd\u010b\u0112\u0108\u0102\u0110\u0116\u00d2\u046d\u0459\u0466\u045e\u0466\u0462\u043d\u044e\u0472\u0455\u0442\u0470\u0443\u0444\u00ec",
               (byte)9,
               65
            )
               + name
               + ScrambledText.unwrap("\u040a", (byte)9, 68)
               + type.toString(),
            e
         );
      }
   }

   // Decrypts the table entry at the given index once and caches it; resolved by name from the bootstrap.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The DES key depends only on the seed, so a given index and seed pair always decrypts to
      // the same text.
      long key = seed ^ 55L ^ 0x91f117382f49e37bL;
      // Only the first call for an index decrypts; later calls return the cached string. An index
      // outside 0..7 throws ArrayIndexOutOfBoundsException here.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(
               new String(
                  new byte[]{
                     (byte)(25 + 43),
                     (byte)(32 + 37),
                     (byte)(1 + 82),
                     47,
                     (byte)(38 + 29),
                     (byte)(8 + 58),
                     (byte)(4 + 63),
                     (byte)(23 + 24),
                     (byte)(28 + 52),
                     (byte)(32 + 43),
                     (byte)(11 + 56),
                     (byte)(37 + 46),
                     (byte)(4 + 49),
                     (byte)(65 + 15),
                     97,
                     (byte)(56 + 44),
                     (byte)(3 + 97),
                     (byte)(36 + 69),
                     (byte)(38 + 72),
                     (byte)(43 + 60)
                  },
                  StandardCharsets.UTF_8
               )
            );
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(2 + 66), (byte)(40 + 29), 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A missing cipher or key factory is reported without the original cause.
            throw new RuntimeException(
               ObscuredText.unwrap(
                  "\u04d8\u04e5\u04e4\u04a7\u04e7\u04e3\u04de\u04e7\u04f2\u04e1\u04ae\u04e1\u04ef\u04f6\u04ec\u04e6\u04f4\u04fa\u04b6\u0851\u083d\u084a\u0842\u084a\u0846\u0821\u0832\u0856\u0839\u0826\u0854\u0827\u0828",
                  (byte)64,
                  68
               )
            );
         }

         // Key bytes are the long's bytes, most significant first
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int pos = 1; pos < 8; pos++) {
            // Shifting left by pos*8 moves byte pos to the top, and >>> 56 drops the rest; for
            // 0x0102030405060708 this yields bytes 01 through 08.
            keyBytes[pos] = (byte)((int)(key << pos * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec reads the first eight bytes of keyBytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // If decoding or decryption throws, the slot stays null, so the next call for that index
         // tries again.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * The plugin is kept and shared with every channel this initializer sets up.
    */
   PipelineInitializer(PluginHost plugin) {
      this.plugin = plugin;
   }

   public void initChannel(@Nonnull Channel channel) {
      // One guard per channel, shared by LoginGuard, the pipeline itself and OutboundGuard, so
      // inbound and outbound checks see the same connection state.
      ConnectionGuard guard = new ConnectionGuard(this.plugin);
      // Inbound handlers run in this order, and outbound ones run in reverse: OutboundGuard, then
      // compression, then framing. Traced from the static block, the name indices are 0 through 7
      // in order. Netty rejects a duplicate name, so the eight decrypted names must differ.
      channel.pipeline()
         .addLast(decryptSite7(stringKeyA, keyB2 ^ keyD), new ReadTimeoutHandler(readTimeoutSeconds))
         .addLast(decryptSite6(maskF & flagsG, keyH), new VarIntFrameDecoder())
         .addLast(decryptSite5(sizeI, keyJ ^ keyK), this.plugin.createZlibDecoder())
         .addLast(decryptSite4(keyL, keyM ^ keyN), new LoginGuard(guard, useFlagO != 0))
         .addLast(decryptSite3(sizeP, keyQ ^ timeoutKeyR), guard)
         .addLast(decryptSite2(sizeS, keyT ^ keyU), VarIntFrameEncoder.instance)
         .addLast(decryptSite1(sizeV, keyW), new JdkZlibEncoder(ZlibWrapper.ZLIB, compressionLevel))
         .addLast(decryptSite0(maskY & maskZ, keyAa), new OutboundGuard(guard, useFlagAb != 0));
   }

   /**
    * Fills all eight slots of encryptedStrings that a later decrypts; it runs once, from the
    * static block, after the arrays exist.
    */
   private static void initStringTables() {
      try {
         decryptKey = -4756468419297128595L;
         long key = decryptKey ^ 0x91f117382f49e37bL;
         Cipher cipher = Cipher.getInstance(
            new String(
               new byte[]{
                  (byte)(65 + 3),
                  (byte)(10 + 59),
                  (byte)(6 + 77),
                  (byte)(24 + 23),
                  (byte)(56 + 11),
                  (byte)(20 + 46),
                  (byte)(27 + 40),
                  (byte)(1 + 46),
                  (byte)(2 + 78),
                  (byte)(1 + 74),
                  (byte)(16 + 51),
                  83,
                  (byte)(32 + 21),
                  (byte)(12 + 68),
                  97,
                  (byte)(22 + 78),
                  (byte)(28 + 72),
                  (byte)(35 + 70),
                  (byte)(9 + 101),
                  (byte)(17 + 86)
               },
               StandardCharsets.UTF_8
            )
         );
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(12 + 57), (byte)(1 + 82)}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int pos = 1; pos < 8; pos++) {
            keyBytes[pos] = (byte)((int)(key << pos * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With passes at 1 the loop runs once, so case 0 writes slots 0 through 7.
         byte passes = 1;

         for (byte pass = 0; pass < passes; pass++) {
            switch (pass) {
               case 0:
                  // Each slot's Base64 text is produced by a helper from a masked literal and two
                  // numeric arguments.
                  encryptedStrings[0] = MaskedText.unseal("\u0561\u0527\u052a\u0557\u0570\u0541\u052a\u056a\u0564\u0544\u056c\u053b", (byte)55, 69);
                  encryptedStrings[1] = ShiftedText.decode(
                     "\u015f\u014f\u0141\u0123\u0120\u0158\u0134\u0159\u012e\u0165\u016a\u0131\u0153\u0172\u0154\u0168\u0170\u0171\u0171\u0156\u013a\u0169\u0140\u0141",
                     (byte)55,
                     65
                  );
                  encryptedStrings[2] = HiddenText.decode("\u011e\u0132\u0154\u0122\u013b\u012b\u013b\u0146\u013f\u014e\u0169\u0140\u0143\u0140\u012e\u0170\u0145\u0167\u0159\u0131\u014a\u0179\u0140\u0141", (byte)55, 65);
                  encryptedStrings[3] = ObscuredText.decode("\u0161\u0131\u0167\u0149\u0157\u0136\u012b\u0126\u0142\u0170\u012f\u016f\u015f\u012d\u0132\u012b\u014d\u016b\u0172\u016a\u0149\u0143\u0140\u0141", (byte)55, 65);
                  encryptedStrings[4] = SealedText.decode("\u0122\u0125\u013d\u0124\u0161\u0129\u0161\u013c\u0146\u013c\u016e\u013d\u012c\u0172\u0163\u014d\u012e\u013f\u0145\u014e\u014e\u0169\u0140\u0141", (byte)55, 65);
                  encryptedStrings[5] = PackedText.unseal("\u054d\u055e\u0564\u0567\u0551\u0548\u053f\u0560\u0575\u0551\u0560\u0552\u052e\u054f\u0576\u054f\u056c\u053d\u0536\u0538\u054b\u0549\u0546\u0547", (byte)55, 69);
                  encryptedStrings[6] = ScrambledText.unwrap(
                     "\u04a6\u04c5\u0492\u04c1\u04d5\u04ad\u04cc\u04b5\u04cd\u04b1\u04bc\u04dd\u04b7\u04ae\u04b4\u04c0\u04e1\u049d\u04df\u049e\u04d6\u04e6\u04ad\u04ae",
                     (byte)55,
                     68
                  );
                  encryptedStrings[7] = CodedText.reveal("\u055d\u0546\u0526\u054f\u0560\u0528\u055f\u053f\u054d\u0564\u0534\u052d\u054e\u054d\u0532\u054e\u054e\u0546\u0557\u0538\u0540\u056f\u0546\u0547", (byte)55, 70);
                  break;
               case 1:
                  encryptedStrings[0] = ObscuredText.reveal("\u0528\u0564\u054a\u054a\u053e\u054e\u0547\u0531\u054e\u0570\u0554\u0573\u0531\u0568\u0566\u0534\u0565\u0553\u0554\u0569\u053f\u057f\u0546\u0547", (byte)55, 70);
                  encryptedStrings[1] = SealedText.unmask(
                     "\u015f\u014f\u0141\u0123\u0120\u0158\u0134\u0159\u012e\u0165\u016d\u0164\u0169\u0152\u013f\u013f\u0177\u0146\u0168\u0154\u017b\u0144\u0174\u0158\u0152\u0157\u0172\u017a\u0179\u013b\u0160\u0180",
                     (byte)55,
                     66
                  );
                  encryptedStrings[2] = VeiledText.decode("\u011e\u0132\u0154\u0122\u013b\u012b\u013b\u0146\u013f\u014e\u0166\u0151\u016f\u0141\u013e\u0141\u0164\u0175\u012e\u0174\u0147\u0179\u0140\u0141", (byte)55, 65);
                  encryptedStrings[3] = CodedText.unwrap("\u04ce\u049e\u04d4\u04b6\u04c4\u04a3\u0498\u0493\u04af\u04dd\u0493\u049b\u04d1\u04d4\u049b\u04e3\u04c4\u04c0\u0497\u04b6\u04b0\u04bb\u04b6\u04a7\u04e4\u04a5\u04ca\u04cd\u04ea\u04a7\u04c2\u04b2", (byte)55, 68);
                  encryptedStrings[4] = CloakedText.unwrap("\u048f\u0492\u04aa\u0491\u04ce\u0496\u04ce\u04a9\u04b3\u04a9\u04db\u04a9\u04b2\u04aa\u04ce\u04d4\u049f\u04ce\u04d2\u04e1\u04b5\u04e6\u04ad\u04ae", (byte)55, 68);
                  encryptedStrings[5] = GuardedText.reveal("\u054d\u055e\u0564\u0567\u0551\u0548\u053f\u0560\u0575\u0551\u0563\u0537\u0544\u0554\u054c\u0533\u0547\u056b\u056b\u057a\u054b\u055a\u057b\u0582\u056c\u057f\u0587\u057e\u0548\u057f\u055c\u0583", (byte)55, 70);
                  encryptedStrings[6] = VeiledText.unseal("\u053f\u055e\u052b\u055a\u056e\u0546\u0565\u054e\u0566\u054a\u0554\u0577\u0576\u0567\u0549\u0534\u0559\u0573\u0535\u0554\u0557\u0559\u0546\u0547", (byte)55, 69);
                  encryptedStrings[7] = GuardedText.decode(
                     "\u0157\u0140\u0120\u0149\u015a\u0122\u0159\u0139\u0147\u015e\u012b\u016a\u014d\u0166\u016b\u013e\u012f\u0146\u0171\u0166\u0136\u0164\u0132\u0136\u0151\u0176\u0159\u0139\u017d\u0174\u0155\u0165",
                     (byte)55,
                     65
                  );
                  break;
               case 2:
                  encryptedStrings[0] = EncodedText.unseal("\u055f\u0528\u0541\u054f\u0543\u0567\u055f\u0565\u056e\u054e\u052f\u0574\u0571\u0539\u0543\u0536\u0555\u056c\u057f\u0536\u057c\u0549\u0546\u0547", (byte)55, 69);
                  break;
               case 4:
                  encryptedStrings[0] = PackedText.unwrap("\u04c6\u04ae\u048e\u04c7\u04a1\u048e\u04d5\u04cb\u04cb\u0493\u04bb\u0496\u0498\u04b3\u0498\u04c2\u04c4\u04d0\u04ad\u04b6\u04a0\u04e6\u04ad\u04ae", (byte)55, 68);
            }
         }
      } catch (Throwable thrown) {
         // Checked exceptions leave unwrapped through rethrow; thrown from the static block, they
         // surface as a failure to initialize the class.
         throw rethrow(thrown);
      }
   }

   // Rethrows any throwable unchecked
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as an unchecked type at the call site and erased at run time, so checked
      // throwables pass without a throws clause.
      throw (T)thrown;
   }

   static {
      // Values are stored bit-reversed or rotated and restored here; keyJ/keyK, keyM/keyN,
      // keyQ/timeoutKeyR and keyT/keyU repeat keyB2/keyD, so indices 0, 2, 3, 4 and 5 share one
      // seed.
      keyB2 = Long.reverse(-5264014901822242883L);
      // x >>> n | x << -n (here -n is written ~n + 1) rotates x right by n mod 32, and & ~0 leaves
      // the value unchanged.
      stringKeyA = (0 >>> 235 | 0 << ~235 + 1) & ~0;
      keyD = Long.reverse(-1441151880758558720L);
      readTimeoutSeconds = Integer.reverse(2013265920);
      // maskF is 1 and flagsG is -1, so maskF & flagsG gives index 1.
      maskF = Integer.reverse(Integer.MIN_VALUE);
      flagsG = Integer.reverse(-1);
      // keyH, keyW and keyAa are equal, so indices 1, 6 and 7 share a second seed.
      keyH = Long.reverse(6553430520397938621L);
      // 2^27 rotated right by 154 mod 32 = 26 gives index 2.
      sizeI = 134217728 >>> 154 | 134217728 << -154;
      keyJ = Long.reverse(-5264014901822242883L);
      keyK = Long.reverse(-1441151880758558720L);
      // Integer.reverse(0xC0000000) gives index 3.
      keyL = Integer.reverse(-1073741824);
      keyM = Long.reverse(-5264014901822242883L);
      keyN = Long.reverse(-1441151880758558720L);
      useFlagO = (0 >>> 25 | 0 << ~25 + 1) & ~0;
      // 2^15 shifted right by 13 gives index 4.
      sizeP = (32768 >>> 13 | 32768 << -13) & ~0;
      keyQ = Long.reverse(-5264014901822242883L);
      timeoutKeyR = Long.reverse(-1441151880758558720L);
      // 5120 is 2^12 + 2^10; rotating right by 170 mod 32 = 10 gives 4 + 1 = 5.
      sizeS = (5120 >>> 170 | 5120 << ~170 + 1) & ~0;
      keyT = Long.reverse(-5264014901822242883L);
      keyU = Long.reverse(-1441151880758558720L);
      // Integer.reverse(0x60000000) gives index 6.
      sizeV = Integer.reverse(1610612736);
      keyW = Long.reverse(6553430520397938621L);
      compressionLevel = Integer.reverse(1610612736);
      // 28 rotated right by 98 mod 32 = 2 gives 7, and & -1 keeps it at 7.
      maskY = 28 >>> 98 | 28 << -98;
      maskZ = Integer.reverse(-1);
      keyAa = Long.reverse(6553430520397938621L);
      useFlagAb = 0 >>> 33 | 0 << ~33 + 1;
      // 2^19 rotated right by 80 mod 32 = 16 gives 8, the size of the decrypted cache.
      sizeAc = (524288 >>> 80 | 524288 << ~80 + 1) & ~0;
      // 2^16 rotated right by 173 mod 32 = 13 gives 8, matching the eight slots written in case 0.
      sizeAd = 65536 >>> 173 | 65536 << -173;
      // Both arrays must exist before initStringTables writes into encryptedStrings, or it fails
      // with NullPointerException.
      decryptedStrings = new String[sizeAc];
      encryptedStrings = new String[sizeAd];
      initStringTables();
   }

   // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown
   private static final class CallSiteCache {
      /**
       * Cell 0 and cells 2 to 8 hold the eight decryptSite call sites; cell 1 holds the bootstrap
       * handle.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(9);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         // compareAndSet stores only into an empty cell, so when threads race, every caller gets
         // back the first stored entry.
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return (CallSiteCache)cells.get(cell);
      }

      Object get() {
         // A stored linkage error is thrown on every later use, so a failed link is never retried.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // Arguments are the lookup, the site name and the requested MethodType, matching c's
            // parameters.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               // arguments[2] is the requested type; the target must match it exactly, because
               // decryptSite calls it with invokeExact.
               if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return made;
               }
            }
         } catch (Error error) {
            // Errors pass through unchanged; any other throwable is wrapped in
            // BootstrapMethodError.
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
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // An existing LinkageError cause is returned as is; otherwise the exception type picks
         // the matching error, defaulting to IncompatibleClassChangeError.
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
       * Unchecked rethrow used after invokeExact, so exceptions from a reach the caller unwrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }

   private static String decryptSite0(int index, long seed) {
      // The first call links and stores the site; a LinkageError is stored instead and rethrown by
      // get.
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the static types int, long and String exactly, matching decryptType.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Links c once into cell 1; every decryptSite method uses this same handle.
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            // bootstrapType is (Lookup,String,MethodType)Object, the exact signature of c.
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PipelineInitializer.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective lookup failures are turned into the matching LinkageError before being
            // stored.
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // Parameter types a bootstrap receives, in that order.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      // The (int,long)String shape of every linked site, which is the signature of a.
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Like decryptSite0 but on cell 2; initChannel uses it with index 6 to name the zlib encoder.
    */
   private static String decryptSite1(int index, long seed) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 3; names VarIntFrameEncoder with index 5.
    */
   private static String decryptSite2(int index, long seed) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 4; names the ConnectionGuard with index 4.
    */
   private static String decryptSite3(int index, long seed) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 5; names LoginGuard with index 3.
    */
   private static String decryptSite4(int index, long seed) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 6; names the plugin's zlib decoder with index 2.
    */
   private static String decryptSite5(int index, long seed) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 7; names VarIntFrameDecoder with index 1.
    */
   private static String decryptSite6(int index, long seed) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 8; names ReadTimeoutHandler, the first handler in the pipeline, with index 0.
    */
   private static String decryptSite7(int index, long seed) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }
}
