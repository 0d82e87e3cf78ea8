/*
 * Uses reflection to reach a player's Netty Channel: getPlayerChannel invokes a no-argument method
 * on the player and reads a Channel-typed field from what that method returns. The method and
 * field are resolved once, in the static initializer. The initializer first allocates two ten-slot
 * string tables and fills the encrypted one through initEncryptedStrings. Only then does it fetch
 * class keys, a method name and error texts through the decryptSite methods, each passing an (int
 * index, long key) pair to a call site that is linked once and cached in its own Linkage cell. If
 * any lookup yields null the initializer throws, so the class never finishes loading and
 * getPlayerChannel cannot run.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ClassFinder;
import com.prisarel.antibot.Base64TextDecoder;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.KeyStringDecoder;
import com.prisarel.antibot.HexStringDecoder;
import com.prisarel.antibot.ErrorStringDecoder;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.BlockDecryptor;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.ReflectionInvoker;
import com.prisarel.antibot.Base64StringDecoder;
import com.prisarel.antibot.StringDecoderG2;
import com.prisarel.antibot.ArrayStringDecoder;
import com.prisarel.antibot.CommandTextDecoder;
import com.prisarel.antibot.StringDecoderA3;
import com.velocitypowered.api.proxy.Player;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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

public class PlayerChannelBootstrap {

    /**
     * Plaintext cache for method a, indexed like encryptedStrings; a null slot means that entry
     * has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 text that method a decodes and decrypts, filled by initEncryptedStrings before any
     * decryptSite call reads it.
     */
    private static String[] encryptedStrings;
    /**
     * Final, so it is assigned exactly once, on the initializer's success path.
     */
    private static final Method channelMethod;
    private static final Field channelField;
    private static long seedJ;
    private static int sizeA;
    private static int bootstrapFlagA;
    private static int bootstrapFlagB;
    private static int arrayLenB;
    private static int zeroB;
    private static long seedN;
    private static long seedI;
    private static long seedO;
    private static long channelNameKeyB;
    private static int channelNameKeyA;
    private static int errorKeyMask;
    private static long seedA;
    private static long cipherSeed;
    private static long seedG;
    private static int zeroA;
    /**
     * Computes to Integer.reverse(0) = 0, so getPlayerChannel passes an empty argument array.
     */
    private static int invokeArgCount;
    private static long seedM;
    private static int maskB;
    private static int maskD;
    private static int maskE;
    private static long seedH;
    private static long seedD;
    private static long seedC;
    private static long seedK;
    private static long seedF;
    private static int flagB;
    private static int arrayLenA;
    private static long seedE;
    private static long seedB;
    private static int maskA;
    private static int flagC;
    private static long seedL;
    private static int zeroLenA;
    private static int maskC;
    private static int maskF;
    private static int flagA;

    /**
     * Performs two reflective steps per call: the method result is the receiver for the field
     * read, so a null network object would make the field read fail.
     */
    public static Channel getPlayerChannel(Player player) {
       try {
          Object network = channelMethod.invoke(player, new Object[invokeArgCount]);
          return (Channel) channelField.get(network);
       } catch (ReflectiveOperationException ex) {
           // The index is 0 & -1 = 0, so the message comes from table slot 0.
           throw new RuntimeException(decryptSite9(errorKeyMask & channelNameKeyA, channelNameKeyB), ex);
       }
    }

    /**
     * Takes a lookup, a call name and a type, and returns a MutableCallSite whose target is a
     * static method of this class found by name and descriptor and adapted with asType to the
     * caller's type.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String callType, MethodType fallbackType) {
       try {
          // The string decryption method is resolved by its name
          String bootstrapName = new String(new byte[]{97}, StandardCharsets.UTF_8);
          MethodHandle bootstrapTarget = lookup.findStatic(PlayerChannelBootstrap.class, bootstrapName,
             MethodType.fromMethodDescriptorString(Base64StringDecoder.decode("", (byte) 59, 65), PlayerChannelBootstrap.class.getClassLoader()));
          // asType makes the target's type equal fallbackType, which Linkage.linkSite checks
          // against the requested type.
          return new MutableCallSite(bootstrapTarget.asType(fallbackType));
       } catch (Exception ex) {
          // Any lookup or descriptor failure becomes a RuntimeException whose message includes the
          // call type and the requested MethodType.
          throw new RuntimeException(MessageDecoder.decode("", (byte) 59, 65) + callType + StringDecoderC.decode("", (byte) 59, 65) + fallbackType.toString(), ex);
       }
    }

    /**
     * Memoizes by index: the first call for a slot derives an 8-byte key, decrypts the Base64
     * entry and stores it, and later calls return the stored string without touching the cipher.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
       key ^= 0x14L;
       // The two XORs together give key ^ 0x14 ^ 0xD77D1F0AEC8D5175, the same mask
       // initEncryptedStrings applies to cipherSeed.
       key ^= 0xD77D1F0AEC8D5175L;
       if (decryptedStrings[index] == null) {
          Cipher cipher;
          SecretKeyFactory secretKeyFactory;
          try {
             cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
             secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
          } catch (Exception ex) {
             // If either cipher object cannot be created, the slot stays null and a
             // RuntimeException is thrown.
             throw new RuntimeException(DescriptorDecoder.decode("", (byte) 119, 65));
          }

          // Keys are written big-endian: byte i is bits 63-8i down to 56-8i, so 0x0102030405060708
          // yields bytes 01 through 08.
          byte[] keyBytes = new byte[8];
          int i = 0;
          keyBytes[i] = (byte) (int) (key >>> 56);
          for (i = 1; i < 8; i++) {
              // Shifting left by i*8 drops the higher bytes and >>> 56 keeps the next one; i = 1
              // on 0x0102030405060708 gives 0x02.
              keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
          }

          // Initialize cipher
          cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

          // Decrypt string
          byte[] decodedBytes = Base64.getDecoder().decode(encryptedStrings[index]);
          // doFinal throws BadPaddingException or IllegalBlockSizeException on bad input; these
          // propagate and leave the slot null, so a later call retries.
          byte[] decryptedBytes = cipher.doFinal(decodedBytes);
          decryptedStrings[index] = new String(decryptedBytes, StandardCharsets.UTF_8);
       }

       return decryptedStrings[index];
    }

    /**
     * Must run after encryptedStrings is allocated and before any decryptSite call, because those
     * calls read the table it fills.
     */
    private static void initEncryptedStrings() {
        try {
            cipherSeed = 872376122609404749L;
            long key = cipherSeed ^ 0xD77D1F0AEC8D5175L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            long keyValue = key;
            byte[] keyBytes = new byte[8];

            // Builds the key bytes in the same big-endian order as method a.
            for (int i = 0; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(i == 0 ? keyValue >>> 56 : keyValue << i * 8 >>> 56));
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With a loop bound of 1, i takes only the value 0, so the case 0 branch fills slots 0
            // through 9.
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = DescriptorDecoder.decodeText("", (byte) 102, 66);
                        encryptedStrings[1] = HexStringDecoder.decodePart("", (byte) 102, 70);
                        encryptedStrings[2] = DescriptorDecoder.decodeValue("", (byte) 102, 67);
                        encryptedStrings[3] = StringDecoderA3.decodeText("", (byte) 102, 66);
                        encryptedStrings[4] = MessageDecoder.decode("", (byte) 102, 65);
                        encryptedStrings[5] = StringDecoderG2.decodeSegment("", (byte) 102, 69);
                        encryptedStrings[6] = ArrayStringDecoder.decode("", (byte) 102, 65);
                        encryptedStrings[7] = StringDecoderG2.decodeEntry("", (byte) 102, 68);
                        encryptedStrings[8] = StringDecoderD.decodeValue("", (byte) 102, 67);
                        encryptedStrings[9] = StringDecoderK.decode("", (byte) 102, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderH.decodePart("", (byte) 102, 70);
                        encryptedStrings[1] = StringDecoderD.decode("", (byte) 102, 65);
                        encryptedStrings[2] = ArrayStringDecoder.decode("", (byte) 102, 65);
                        encryptedStrings[3] = StringDecoderE.decodeSegment("", (byte) 102, 69);
                        encryptedStrings[4] = ErrorStringDecoder.decodePart("", (byte) 102, 70);
                        encryptedStrings[5] = CommandTextDecoder.decodePart("", (byte) 102, 70);
                        encryptedStrings[6] = Base64TextDecoder.decodeEntry("", (byte) 102, 68);
                        encryptedStrings[7] = StringDecoderD.decodePart("", (byte) 102, 70);
                        encryptedStrings[8] = KeyStringDecoder.decodeText("", (byte) 102, 66);
                        encryptedStrings[9] = KeyStringDecoder.decodePart("", (byte) 102, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderK.decodeSegment("", (byte) 102, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = BlockDecryptor.decodePart("", (byte) 102, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Any failure, checked or not, reaches the static initializer unchanged and aborts
            // class loading.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so checked throwables escape without a throws
        // clause; the RuntimeException return type lets callers write throw rethrow(e) so the
        // compiler sees the path ends.
        throw (T) thrown;
    }

    /**
     * Uses cell 0; the first call links the site through bootstrapHandle, and later calls reuse
     * the cached CallSite.
     */
    private static String decryptSite0(int p0, long p1) {
      Linkage linked_ = Linkage.cells.get(0);
      if (linked_ == null) {
         try {
            linked_ = Linkage.keepCell(0, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError e) {
            // Storing the LinkageError means every later call rethrows that same error instead of
            // retrying the link.
            linked_ = Linkage.keepCell(0, null, e);
         }
      }
      try {
         // The String cast and the (int, long) arguments make the call's symbolic type match
         // decryptType exactly, which invokeExact requires; any mismatch raises
         // WrongMethodTypeException.
         return (String)((CallSite)linked_.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable t) {
         // Rethrows the target's throwable unchanged, including checked ones, without wrapping.
         throw Linkage.passThrough(t);
      }
   }

   /**
    * Caches in cell 1 the static method handle whose type is bootstrapType, shared by every
    * decryptSite method.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked_ = Linkage.cells.get(1);
      if (linked_ == null) {
         try {
            linked_ = Linkage.keepCell(1, MethodHandles.lookup()
                  .findStatic(PlayerChannelBootstrap.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            // Reflective lookup failures are converted to the matching LinkageError so they can be
            // stored in the cell.
            linked_ = Linkage.keepCell(1, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linked_ = Linkage.keepCell(1, null, e);
         }
      }
      return (MethodHandle)linked_.get();
   }

   /**
    * (Lookup, String, MethodType) returning Object, the same parameter shape as createCallSite.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[3];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = String.class;
      parameters[2] = MethodType.class;
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * (int, long) returning String, the type every decryptSite call site must have.
    */
   private static MethodType decryptType() {
      Class<?>[] parameters = new Class[2];
      parameters[0] = int.class;
      parameters[1] = long.class;
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as decryptSite0, but cached in cell 2.
    */
   private static String decryptSite1(int p0, long p1) {
      Linkage linked_ = Linkage.cells.get(2);
      if (linked_ == null) {
         try {
            linked_ = Linkage.keepCell(2, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError e) {
            linked_ = Linkage.keepCell(2, null, e);
         }
      }
      try {
         return (String)((CallSite)linked_.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable t) {
         throw Linkage.passThrough(t);
      }
   }

   /**
    * Cached in cell 3.
    */
   private static String decryptSite2(int p0, long p1) {
      Linkage linked_ = Linkage.cells.get(3);
      if (linked_ == null) {
         try {
            linked_ = Linkage.keepCell(3, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError e) {
            linked_ = Linkage.keepCell(3, null, e);
         }
      }
      try {
         return (String)((CallSite)linked_.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable t) {
         throw Linkage.passThrough(t);
      }
   }

   /**
    * Cached in cell 4.
    */
   private static String decryptSite3(int p0, long p1) {
      Linkage linked_ = Linkage.cells.get(4);
      if (linked_ == null) {
         try {
            linked_ = Linkage.keepCell(4, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError e) {
            linked_ = Linkage.keepCell(4, null, e);
         }
      }
      try {
         return (String)((CallSite)linked_.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable t) {
         throw Linkage.passThrough(t);
      }
   }

   /**
    * Cached in cell 5.
    */
   private static String decryptSite4(int p0, long p1) {
      Linkage linked_ = Linkage.cells.get(5);
      if (linked_ == null) {
         try {
            linked_ = Linkage.keepCell(5, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError e) {
            linked_ = Linkage.keepCell(5, null, e);
         }
      }
      try {
         return (String)((CallSite)linked_.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable t) {
         throw Linkage.passThrough(t);
      }
   }

   /**
    * Cached in cell 6.
    */
   private static String decryptSite5(int p0, long p1) {
      Linkage linked_ = Linkage.cells.get(6);
      if (linked_ == null) {
         try {
            linked_ = Linkage.keepCell(6, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError e) {
            linked_ = Linkage.keepCell(6, null, e);
         }
      }
      try {
         return (String)((CallSite)linked_.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable t) {
         throw Linkage.passThrough(t);
      }
   }

   /**
    * Cached in cell 7.
    */
   private static String decryptSite6(int p0, long p1) {
      Linkage linked_ = Linkage.cells.get(7);
      if (linked_ == null) {
         try {
            linked_ = Linkage.keepCell(7, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError e) {
            linked_ = Linkage.keepCell(7, null, e);
         }
      }
      try {
         return (String)((CallSite)linked_.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable t) {
         throw Linkage.passThrough(t);
      }
   }

   /**
    * Cached in cell 8.
    */
   private static String decryptSite7(int p0, long p1) {
      Linkage linked_ = Linkage.cells.get(8);
      if (linked_ == null) {
         try {
            linked_ = Linkage.keepCell(8, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError e) {
            linked_ = Linkage.keepCell(8, null, e);
         }
      }
      try {
         return (String)((CallSite)linked_.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable t) {
         throw Linkage.passThrough(t);
      }
   }

   /**
    * Cached in cell 9.
    */
   private static String decryptSite8(int p0, long p1) {
      Linkage linked_ = Linkage.cells.get(9);
      if (linked_ == null) {
         try {
            linked_ = Linkage.keepCell(9, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError e) {
            linked_ = Linkage.keepCell(9, null, e);
         }
      }
      try {
         return (String)((CallSite)linked_.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable t) {
         throw Linkage.passThrough(t);
      }
   }

   /**
    * Cached in cell 10, the last of the 11 cells; its only caller is getPlayerChannel.
    */
   private static String decryptSite9(int p0, long p1) {
      Linkage linked_ = Linkage.cells.get(10);
      if (linked_ == null) {
         try {
            linked_ = Linkage.keepCell(10, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError e) {
            linked_ = Linkage.keepCell(10, null, e);
         }
      }
      try {
         return (String)((CallSite)linked_.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable t) {
         throw Linkage.passThrough(t);
      }
   }

   static {
      invokeArgCount = Integer.reverse(0);
      errorKeyMask = Integer.reverse(0);
      // -1 >>> 28 is 15 and -1 << 4 is 0xFFFFFFF0; their OR is -1.
      channelNameKeyA = (-1 >>> 28 | -1 << -28) & ~0;
      channelNameKeyB = Long.reverse(-7290952569332770768L);
      // Int shifts use only the low five bits, so this rotates right by 7: 1280 >>> 7 = 10, and
      // 1280 << 25 overflows to 0, giving 10.
      arrayLenA = 1280 >>> 71 | 1280 << (~71 + 1);
      // Rotates right by 19: 5242880 >>> 19 = 10, and the left shift by 13 overflows to 0, giving
      // a length of 10 as well.
      arrayLenB = (5242880 >>> 83 | 5242880 << (~83 + 1)) & ~0;
      // reverse(MIN_VALUE) is 1 and bootstrapFlagB is reverse(-1) = -1, so decryptSite0 below
      // receives index 1.
      bootstrapFlagA = Integer.reverse(-2147483648);
      bootstrapFlagB = Integer.reverse(-1);
      seedA = Long.reverse(-7290952569332770768L);
      maskA = Integer.reverse(1073741824);
      seedB = Long.reverse(-5561570312422500304L);
      seedC = Long.reverse(2882303761517117440L);
      zeroLenA = 0 >>> 174 | 0 << (~174 + 1);
      // Rotates right by 12: 12288 >>> 12 = 3, with the left part overflowing, so decryptSite2
      // receives index 3.
      sizeA = 12288 >>> 140 | 12288 << (~140 + 1);
      seedD = Long.reverse(-5561570312422500304L);
      seedE = Long.reverse(2882303761517117440L);
      zeroA = Integer.reverse(0);
      flagC = Integer.reverse(536870912);
      seedF = Long.reverse(-5561570312422500304L);
      seedG = Long.reverse(2882303761517117440L);
      // 0xA0000000 has bits 31 and 29 set; reversed, these become bits 0 and 2, giving index 5.
      maskB = Integer.reverse(-1610612736);
      seedH = Long.reverse(-5561570312422500304L);
      seedI = Long.reverse(2882303761517117440L);
      maskC = Integer.reverse(1610612736);
      seedJ = Long.reverse(-7290952569332770768L);
      // Rotates right by 31, which equals rotating left by 1: 0x80000003 becomes 7, and ANDed with
      // maskE (-1) the index stays 7.
      maskD = -2147483645 >>> 159 | -2147483645 << (~159 + 1);
      maskE = Integer.reverse(-1);
      seedK = Long.reverse(-7290952569332770768L);
      zeroB = Integer.reverse(0);
      flagB = Integer.reverse(268435456);
      seedL = Long.reverse(-5561570312422500304L);
      seedM = Long.reverse(2882303761517117440L);
      flagA = 0 >>> 202 | 0 << (~202 + 1);
      // Rotates right by 28: 0x90000000 >>> 28 = 9, and the left part overflows, so decryptSite8
      // receives index 9.
      maskF = -1879048192 >>> 124 | -1879048192 << -124;
      seedN = Long.reverse(-5561570312422500304L);
      seedO = Long.reverse(2882303761517117440L);
      // Both tables must exist before initEncryptedStrings writes to one and method a reads both.
      decryptedStrings = new String[arrayLenA];
      encryptedStrings = new String[arrayLenB];
      initEncryptedStrings();
      // Its result is not kept; the call still links and caches cell 0 before the later sites are
      // used.
      PlayerChannelBootstrap.decryptSite0(bootstrapFlagA & bootstrapFlagB, seedA);
      String nettyKey = PlayerChannelBootstrap.decryptSite1(maskA, seedB ^ seedC);
      // The zero-length arrays come from zeroLenA and zeroA, which both compute to 0.
      Class targetClass = ClassFinder.findClass(nettyKey, new String[zeroLenA]);
      String nettyChannelKey = PlayerChannelBootstrap.decryptSite2(sizeA, seedD ^ seedE);
      Class nettyChannelClazz = ClassFinder.findClass(nettyChannelKey, new String[zeroA]);
      PlayerChannelBootstrap.decryptSite3(flagC, seedF ^ seedG);
      // A null result from ClassFinder aborts the initializer, so the class fails to initialize
      // instead of leaving channelMethod unset.
      if (targetClass == null) {
         throw new IllegalArgumentException(PlayerChannelBootstrap.decryptSite4(maskB, seedH ^ seedI));
      } else if (nettyChannelClazz == null) {
         throw new IllegalArgumentException(PlayerChannelBootstrap.decryptSite5(maskC, seedJ));
      } else {
         // The method takes no parameters, since zeroB is 0, which matches the empty argument
         // array in getPlayerChannel.
         channelMethod = ReflectionInvoker.findMethod(targetClass, PlayerChannelBootstrap.decryptSite6(maskD & maskE, seedK), new Class[zeroB]);
         if (channelMethod == null) {
            throw new IllegalArgumentException(PlayerChannelBootstrap.decryptSite7(flagB, seedL ^ seedM));
         } else {
            // Searches nettyChannelClazz for a field of type Channel, passing flagA, which
            // computes to 0.
            channelField = ReflectionInvoker.findField(nettyChannelClazz, Channel.class, flagA);
            if (channelField == null) {
               throw new IllegalArgumentException(PlayerChannelBootstrap.decryptSite8(maskF, seedN ^ seedO));
            }
         }
      }
   }

   // Lazily links and caches one call site or method handle per cell
   private static final class Linkage {
      /**
       * Holds one entry per linked item: cell 0 and cells 2 to 10 for the decryptSite methods, and
       * cell 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
      final Object value;
      final LinkageError error;

      Linkage(Object v, LinkageError e) {
         this.value = v;
         this.error = e;
      }

      /**
       * compareAndSet lets only the first writer fill a cell; a thread that loses the race gets
       * the winner's entry, so every caller sees one value.
       */
      static Linkage keepCell(int i, Object v, LinkageError e) {
         cells.compareAndSet(i, null, new Linkage(v, e));
         return cells.get(i);
      }

      /**
       * A cached error is thrown again on every access, so a failed link never turns into a later
       * success.
       */
      Object get() {
         if (this.error != null) throw this.error;
         return this.value;
      }

      static Object linkSite(MethodHandle boot, Object... arguments) {
         try {
            Object r = boot.invokeWithArguments(arguments);
            if (!(r instanceof CallSite)) throw new ClassCastException();
            // arguments[2] is the requested MethodType (after lookup and name), so a site whose
            // target type differs is rejected.
            if (!((CallSite)r).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
            return r;
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            // Errors pass through as they are; any other throwable is wrapped in
            // BootstrapMethodError.
            throw new BootstrapMethodError(t);
         }
      }

      static Object linkConstant(MethodHandle boot, Object... arguments) {
         try {
            // Requires at least two parameters with a Lookup first before invoking the bootstrap.
            if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // Passing the result through identity for the class in arguments[2] casts it to that
            // type, failing if it does not fit.
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(boot.invokeWithArguments(arguments));
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static LinkageError failure(ReflectiveOperationException e) {
         // A LinkageError cause is returned directly; otherwise the exception type selects the
         // error subclass, with IncompatibleClassChangeError as the default.
         if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
         LinkageError x = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException) x = new IllegalAccessError(e.getMessage());
         if (e instanceof NoSuchMethodException) x = new NoSuchMethodError(e.getMessage());
         if (e instanceof NoSuchFieldException) x = new NoSuchFieldError(e.getMessage());
         // Keeps the original cause when one exists, otherwise the reflective exception itself.
         x.initCause(e.getCause() != null ? e.getCause() : e);
         return x;
      }

      static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T { throw (T) t; }
   }
}
