/*
 * Finds the Netty Channel behind a Velocity InboundConnection by reading private fields through
 * reflection. The static initializer loads three classes by name through ReflectionHelper and
 * finds the fields that link them through ReflectionUtil. Any required class or field that is not
 * found aborts class initialization. getChannel then walks from the inbound connection to an
 * intermediate connection object and from there to its Channel, choosing the first step by the
 * connection's runtime class. The names and messages come from a cached table of DES-decrypted
 * Base64 strings, which is reached through call sites that are linked lazily and kept in
 * CallSiteCache.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.InboundConnection;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ChannelLookup2 {

   private static int maskA;
   private static int channelFlag;
   private static int stringCount;
   private static int encryptedCount;
   private static int maskB = (0 >>> 20 | 0 << -20) & ~0;
   private static int maskC;
   private static long keyA;
   /**
    * Read from the intermediate connection object to produce the Channel. It is looked up on
    * channelClass with Channel.class as the type, and it is assigned once, at the end of the
    * static initializer.
    */
   private static final Field channelField;
   private static long keyB;
   private static long keyC;
   private static long keyD = Long.reverse(1078099159526325191L);
   private static long keyE;
   /**
    * Cache of plaintext strings, indexed like encryptedStrings. A null slot means that index has
    * not been decrypted yet. Its length comes from stringCount, so it must be allocated before the
    * first call to a().
    */
   private static String[] decryptedStrings;
   private static int maskD;
   private static int maskE;
   /**
    * Stays null when the optional wrapper class is not found. A non-null value makes getChannel
    * unwrap a delegate before it reads wrappedConnectionField.
    */
   private static Field delegateField;
   private static int maskF;
   private static int maskG;
   /**
    * Holds the intermediate connection object inside an instance of plainConnectionClass.
    * getChannel uses it only when the inbound connection's class passes the isAssignableFrom test.
    */
   private static final Field connectionField;
   private static final Class<?> plainConnectionClass;
   private static int maskH;
   private static int countS;
   private static long keyF;
   private static long keyG;
   /**
    * Holds the intermediate connection object inside an instance of the first loaded class.
    * getChannel reads it either directly or from an unwrapped delegate.
    */
   private static final Field wrappedConnectionField;
   private static long keyH;
   private static int countW;
   private static long keyI;
   private static long keyJ;
   private static int maskI;
   /**
    * Set at the start of initEncryptedStrings and combined there with a fixed constant to form the
    * 64-bit key material.
    */
   private static long encryptedKey;
   private static int maskJ;
   private static int maskK;
   private static int countK;
   private static int maskL;
   private static long keyK;
   private static long keyL;
   private static final Class<?> channelClass;
   private static long keyM;
   private static long keyN;
   private static long keyO;
   private static int countY;
   private static int maskM;
   private static int maskN;
   private static int maskO;
   private static int maskP;
   private static int countT;
   private static long keyP;
   private static int maskQ;
   private static long keyQ;
   private static long keyR = Long.reverse(-4467570830351532032L);
   private static int maskR;
   private static int maskS;
   /**
    * Base64 ciphertexts that a() decodes and decrypts by index. Its length comes from
    * encryptedCount, and it must be filled before any decryptSite call reads from it.
    */
   private static String[] encryptedStrings;
   private static long keyS;
   private static int maskT;
   private static long keyT;
   private static int maskU;
   private static int maskV;
   private static long keyU;
   private static long keyV;
   private static long keyW;
   private static long keyX;
   private static int countH;
   private static long keyY;
   private static long keyZ;

   static {
      // The int and long fields below are computed here rather than inlined. They are later passed
      // in pairs as the index and key arguments of the decryptSite methods, so changing one value
      // changes which string is decrypted, or with which key.
      channelFlag = Integer.reverse(Integer.MIN_VALUE);
      keyQ = Long.reverse(1078099159526325191L);
      keyL = Long.reverse(-4467570830351532032L);
      countH = (0 >>> 244 | 0 << ~244 + 1) & ~0;
      stringCount = Integer.reverse(-2013265920);
      encryptedCount = 17825792 >>> 52 | 17825792 << -52;
      countK = 131072 >>> 240 | 131072 << -240;
      maskT = Integer.reverse(-1);
      keyC = Long.reverse(-3677702046976918585L);
      maskL = Integer.reverse(-1073741824);
      keyZ = Long.reverse(1078099159526325191L);
      keyF = Long.reverse(-4467570830351532032L);
      maskF = Integer.reverse(536870912);
      keyI = Long.reverse(-3677702046976918585L);
      countS = (0 >>> 129 | 0 << -129) & ~0;
      countT = (327680 >>> 240 | 327680 << ~240 + 1) & ~0;
      keyJ = Long.reverse(-3677702046976918585L);
      maskJ = (49152 >>> 45 | 49152 << ~45 + 1) & ~0;
      keyA = Long.reverse(1078099159526325191L);
      keyB = Long.reverse(-4467570830351532032L);
      countY = Integer.reverse(0);
      maskG = Integer.reverse(-536870912);
      keyO = Long.reverse(-3677702046976918585L);
      maskV = Integer.reverse(268435456);
      keyE = Long.reverse(1078099159526325191L);
      keyH = Long.reverse(-4467570830351532032L);
      maskO = Integer.reverse(0);
      maskD = Integer.reverse(-1879048192);
      keyT = Long.reverse(-3677702046976918585L);
      maskE = 0 >>> 143 | 0 << ~143 + 1;
      maskI = Integer.reverse(1342177280);
      keyM = Long.reverse(1078099159526325191L);
      keyY = Long.reverse(-4467570830351532032L);
      maskN = Integer.reverse(-805306368);
      keyG = Long.reverse(1078099159526325191L);
      keyX = Long.reverse(-4467570830351532032L);
      maskK = (0 >>> 112 | 0 << -112) & ~0;
      maskM = (1610612736 >>> 219 | 1610612736 << ~219 + 1) & ~0;
      keyN = Long.reverse(-3677702046976918585L);
      maskS = Integer.reverse(-1342177280);
      keyK = Long.reverse(1078099159526325191L);
      keyW = Long.reverse(-4467570830351532032L);
      maskQ = 1879048192 >>> 219 | 1879048192 << ~219 + 1;
      keyP = Long.reverse(-3677702046976918585L);
      countW = 0 >>> 195 | 0 << ~195 + 1;
      maskR = (1024 >>> 138 | 1024 << -138) & ~0;
      maskC = Integer.reverse(0);
      maskA = (-268435456 >>> 156 | -268435456 << ~156 + 1) & ~0;
      keyS = Long.reverse(1078099159526325191L);
      keyU = Long.reverse(-4467570830351532032L);
      maskU = 16777216 >>> 212 | 16777216 << ~212 + 1;
      maskH = (-1 >>> 196 | -1 << ~196 + 1) & ~0;
      keyV = Long.reverse(-3677702046976918585L);
      maskP = (0 >>> 241 | 0 << ~241 + 1) & ~0;
      // Both arrays must exist before initEncryptedStrings writes into encryptedStrings and before
      // a() writes into decryptedStrings.
      decryptedStrings = new String[stringCount];
      encryptedStrings = new String[encryptedCount];
      initEncryptedStrings();
      // The results are discarded. These calls only force the bootstrap handle and the first call
      // sites to link, and they cache the decrypted entries before any class lookup happens.
      decryptSite0(countK & maskT, keyC);
      decryptSite1(maskL, keyZ ^ keyF);
      Class connectionClass;
      // Both shifts of 0 give 0, whatever the distance, so countS is 0 and the array of
      // alternative names is empty. Failing to load this class is fatal and rethrows with a
      // decrypted message.
      if ((connectionClass = ReflectionHelper.loadFirstClass(decryptSite2(maskF, keyI), new String[countS])) == null) {
         throw new IllegalArgumentException(decryptSite3(countT, keyJ));
      }
      // A static final field may be assigned inside the condition because each path either assigns
      // it exactly once or throws.
      if ((channelClass = ReflectionHelper.loadFirstClass(decryptSite4(maskJ, keyA ^ keyB), new String[countY])) == null) {
         throw new IllegalArgumentException(decryptSite5(maskG, keyO));
      }
      if ((plainConnectionClass = ReflectionHelper.loadFirstClass(decryptSite6(maskV, keyE ^ keyH), new String[maskO])) == null) {
         throw new IllegalArgumentException(decryptSite7(maskD, keyT));
      }
      // The message joins both class names, so a failed lookup shows which owner and which type
      // did not match.
      if ((wrappedConnectionField = ReflectionUtil.findField(connectionClass, ChannelLookup2.channelClass,
              maskE)) == null) {
         throw new IllegalArgumentException(decryptSite8(maskI, keyM ^ keyY)
                 + ChannelLookup2.channelClass + decryptSite9(maskN, keyG ^ keyX) + connectionClass);
      }
      // This lookup mirrors the one above, but on plainConnectionClass. Both fields must resolve,
      // or class initialization fails.
      if ((connectionField = ReflectionUtil.findField(ChannelLookup2.plainConnectionClass,
              ChannelLookup2.channelClass, maskK)) == null) {
         throw new IllegalArgumentException(decryptSite10(maskM, keyN)
                 + ChannelLookup2.channelClass + decryptSite11(maskS, keyK ^ keyW)
                 + ChannelLookup2.plainConnectionClass);
      }
      // This class is optional. A null result skips the delegate lookup and leaves getChannel on
      // its two direct paths.
      Class wrapperClass = ReflectionHelper.loadFirstClass(decryptSite12(maskQ, keyP), new String[countW]);
      if (wrapperClass != null) {
         // Java masks int shift distances to five bits, so 138 acts as 10 and -138 acts as 22. The
         // expression is therefore a rotate right by 10, turning 1024 into 1. The result is a
         // single-slot array filled at index maskC, and Integer.reverse(0) is 0.
         String[] fieldNames = new String[maskR];
         fieldNames[maskC] = decryptSite13(maskA, keyS ^ keyU);
         delegateField = ReflectionUtil.findFieldByName(wrapperClass, fieldNames);
         if (delegateField == null) {
            // When the wrapper class is present but its named field is missing, initialization
            // fails instead of silently falling back to the direct path.
            throw new NullPointerException(decryptSite14(maskU & maskH, keyV));
         }
      } else {
         delegateField = null;
      }
      channelField = ReflectionUtil.findField(ChannelLookup2.channelClass,
              Channel.class, maskP);
   }

   // Fills the encrypted string table; only the first set is reached.
   private static void initEncryptedStrings() {
      try {
         // The stored value is XORed with a constant to give the working key. The same constant
         // also appears in a(), so both derive their keys the same way.
         encryptedKey = -2027345249630392464L;
         long key = encryptedKey ^ 0x12552121d8841435L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                 StandardCharsets.UTF_8));
         // The key is split big-endian into the eight bytes that DESKeySpec expects. For example,
         // the key 0x0102030405060708 becomes the bytes 01, 02 and so on up to 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            // Shifting left by i*8 drops the i higher bytes, and the unsigned shift right by 56
            // leaves byte i in the low eight bits for the cast.
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;
         for (int round = 0; round < count; round++) {
            switch (round) {
               case 0:
                  // Each slot is produced by one of the decoder helpers from fixed byte and int
                  // arguments. The slot index is the index that a() later decrypts.
                  encryptedStrings[0] = AlphaStrings.decode("", (byte) 19, 67);
                  encryptedStrings[1] = BravoStrings.unscramble("", (byte) 19, 66);
                  encryptedStrings[2] = CharlieStrings.unmask("", (byte) 19, 68);
                  encryptedStrings[3] = DeltaStrings.decrypt("", (byte) 19, 65);
                  encryptedStrings[4] = EchoStrings.reveal("", (byte) 19, 69);
                  encryptedStrings[5] = FoxtrotStrings.decode("", (byte) 19, 67);
                  encryptedStrings[6] = GolfStrings.decode("", (byte) 19, 67);
                  encryptedStrings[7] = HotelStrings.restore("", (byte) 19, 70);
                  encryptedStrings[8] = IndiaStrings.decrypt("", (byte) 19, 65);
                  encryptedStrings[9] = JuliettStrings.restore("", (byte) 19, 70);
                  encryptedStrings[10] = AlphaStrings.reveal("", (byte) 19, 69);
                  encryptedStrings[11] = KiloStrings.restore("", (byte) 19, 70);
                  encryptedStrings[12] = BravoStrings.restore("", (byte) 19, 70);
                  encryptedStrings[13] = EchoStrings.decrypt("", (byte) 19, 65);
                  encryptedStrings[14] = LimaStrings.unscramble("", (byte) 19, 66);
                  encryptedStrings[15] = MikeStrings.unscramble("", (byte) 19, 66);
                  encryptedStrings[16] = NovemberStrings.decode("", (byte) 19, 67);
                  break;
               case 1:
                  encryptedStrings[0] = KiloStrings.decode("", (byte) 19, 67);
                  encryptedStrings[1] = CharlieStrings.decrypt("", (byte) 19, 65);
                  encryptedStrings[2] = OscarStrings.decode("", (byte) 19, 67);
                  encryptedStrings[3] = PapaStrings.reveal("", (byte) 19, 69);
                  encryptedStrings[4] = QuebecStrings.unmask("", (byte) 19, 68);
                  encryptedStrings[5] = RomeoStrings.decrypt("", (byte) 19, 65);
                  encryptedStrings[6] = FoxtrotStrings.decode("", (byte) 19, 67);
                  encryptedStrings[7] = DeltaStrings.reveal("", (byte) 19, 69);
                  encryptedStrings[8] = DeltaStrings.unmask("", (byte) 19, 68);
                  encryptedStrings[9] = EchoStrings.decrypt("", (byte) 19, 65);
                  encryptedStrings[10] = DeltaStrings.decode("", (byte) 19, 67);
                  encryptedStrings[11] = PapaStrings.unmask("", (byte) 19, 68);
                  encryptedStrings[12] = KiloStrings.reveal("", (byte) 19, 69);
                  encryptedStrings[13] = PapaStrings.restore("", (byte) 19, 70);
                  encryptedStrings[14] = DeltaStrings.unmask("", (byte) 19, 68);
                  encryptedStrings[15] = StringDecoderC3.reveal("", (byte) 19, 69);
                  encryptedStrings[16] = QuebecStrings.restore("", (byte) 19, 70);
                  break;
               case 2:
                  encryptedStrings[0] = JuliettStrings.decrypt("", (byte) 19, 65);
                  break;
               case 4:
                  encryptedStrings[0] = LimaStrings.reveal("", (byte) 19, 69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure, checked or not, is rethrown unchanged. Because this runs during static
         // initialization, the JVM wraps non-Error throwables in ExceptionInInitializerError.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Returns null instead of throwing when any reflective step fails, after logging. The source
    * argument must be non-null, because the catch block calls source.getClass(), and a
    * NullPointerException there escapes the method.
    */
   @Nullable
   public static Channel getChannel(Object source, InboundConnection inboundConnection) {
      try {
         Object connection;
         // This test passes when plainConnectionClass is the runtime class of inboundConnection or
         // a subclass of it. Other classes fall through to the wrapped-connection paths.
         if (inboundConnection.getClass().isAssignableFrom(plainConnectionClass)) {
            connection = connectionField.get(inboundConnection);
         } else if (delegateField != null) {
            // The delegate is read from the wrapper and then treated like a direct connection. If
            // the delegate is not an InboundConnection, the ClassCastException is caught below and
            // null is returned.
            InboundConnection delegate = (InboundConnection) delegateField.get(inboundConnection);
            connection = wrappedConnectionField.get(delegate);
         } else {
            connection = wrappedConnectionField.get(inboundConnection);
         }
         // The object read above must be an instance of channelClass, because channelField was
         // resolved on that class.
         return (Channel) channelField.get(connection);
      } catch (Exception e) {
         // The message is built from two decrypted pieces around the caller's canonical class
         // name. countH is 0, so no format arguments are passed.
         Logger2.log(
                 decryptSite15(maskB, keyD ^ keyR) + source.getClass().getCanonicalName()
                         + decryptSite16(ChannelLookup2.channelFlag, keyQ ^ keyL),
                 e,
                 new Object[countH]);
         return null;
      }
   }

   /**
    * Builds a MutableCallSite over a static method of this class, named and typed by decoded
    * strings. asType adapts it to the type requested by the caller, and any lookup failure is
    * wrapped with the requested name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
                 lookup
                         .findStatic(
                                 ChannelLookup2.class,
                                 new String(new byte[]{97}, StandardCharsets.UTF_8),
                                 MethodType.fromMethodDescriptorString(
                                         JuliettStrings.restore("", (byte) 122, 70),
                                         ChannelLookup2.class.getClassLoader()))
                         .asType(type));
      } catch (Exception e) {
         throw new RuntimeException(
                 BravoStrings.decrypt("", (byte) 122, 65) + name
                         + SierraStrings.unmask("", (byte) 122, 68) + type.toString(),
                 e);
      }
   }

   // Decrypts and caches the string at the given index; the DES key is derived from the second argument.
   private static String a(int index, long key)
           throws InvalidAlgorithmParameterException,
           InvalidKeyException,
           InvalidKeySpecException,
           BadPaddingException,
           IllegalBlockSizeException {
      // The caller's key is folded with two constants to give the 64-bit DES key material. The
      // same index with a different key would decrypt to different bytes.
      long keyBits = key ^ 0x43L ^ 0x12552121d8841435L;
      // Each index is decrypted once and then served from the cache. There is no locking, so two
      // threads may both decrypt one index, but they store the same result.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Failing to obtain the cipher or key factory becomes an unchecked exception with a
            // decoded message.
            throw new RuntimeException(StringDecoderC3.decode("", (byte) 91, 67));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (keyBits >>> 56);

         for (int position = 1; position < 8; position++) {
            // This is the same big-endian byte split as in initEncryptedStrings. Byte position p
            // takes bits 63-8p down to 56-8p.
            keyBytes[position] = (byte) (int) (keyBits << position * 8 >>> 56);
         }

         cipher.init(
                 2,
                 keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                 new IvParameterSpec(new byte[8]));
         // The entry is Base64-decoded first and then decrypted. Bad padding or a wrong block size
         // surfaces as the checked exceptions that a() declares, and a null table entry fails in
         // the decoder.
         decryptedStrings[index] =
                 new String(
                         cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                         StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * T is inferred as an unchecked type at the call site, so a checked throwable passes the
    * compiler unchanged. The RuntimeException return type lets callers write throw and end the
    * path.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * This site uses cell 0. The first call links it through the shared bootstrap handle, and later
    * calls reuse the cached CallSite.
    */
   private static String decryptSite0(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            // store only fills an empty cell. If two threads race, both continue with whichever
            // entry won.
            linked = CallSiteCache.store(0, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            // A link failure is cached, so every later call rethrows the same error without
            // retrying.
            linked = CallSiteCache.store(0, null, error);
         }
      }
      try {
         // invokeExact needs exactly the (int, long) String type. CallSiteCache.link has already
         // checked that the target has this type.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Checked and unchecked throwables from the target pass through unchanged.
         throw CallSiteCache.rethrowUnchecked(thrown);
      }
   }

   /**
    * Cell 1 holds the single bootstrap handle that every decryptSite method shares. It is looked
    * up once, and any failure is cached like a link failure.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.store(
                    1,
                    MethodHandles.lookup()
                            .findStatic(ChannelLookup2.class, "", bootstrapType()),
                    null);
         } catch (ReflectiveOperationException error) {
            // The reflective exception becomes a LinkageError so it can be cached and rethrown by
            // CallSiteCache.get.
            linked = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.store(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * This matches the bootstrap signature of a Lookup, a name and a MethodType, returning Object.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * This is the type every decrypt call site must have. CallSiteCache.link compares the target's
    * type against this value.
    */
   private static MethodType decryptType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as decryptSite0. From this site on, decryptSiteN uses cell N+1, because cell 1
    * belongs to the bootstrap handle.
    */
   private static String decryptSite1(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.store(2, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.store(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrowUnchecked(thrown);
      }
   }

   private static String decryptSite2(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.store(3, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.store(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrowUnchecked(thrown);
      }
   }

   /**
    * Cell 4. This site supplies the message thrown when the first class lookup fails.
    */
   private static String decryptSite3(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.store(4, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.store(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrowUnchecked(thrown);
      }
   }

   private static String decryptSite4(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteCache.store(5, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.store(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrowUnchecked(thrown);
      }
   }

   private static String decryptSite5(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteCache.store(6, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.store(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrowUnchecked(thrown);
      }
   }

   /**
    * Cell 7. This site supplies the name used to load plainConnectionClass.
    */
   private static String decryptSite6(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteCache.store(7, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.store(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrowUnchecked(thrown);
      }
   }

   private static String decryptSite7(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteCache.store(8, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.store(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrowUnchecked(thrown);
      }
   }

   private static String decryptSite8(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteCache.store(9, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.store(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrowUnchecked(thrown);
      }
   }

   private static String decryptSite9(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteCache.store(10, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.store(10, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrowUnchecked(thrown);
      }
   }

   private static String decryptSite10(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteCache.store(11, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.store(11, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrowUnchecked(thrown);
      }
   }

   private static String decryptSite11(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteCache.store(12, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.store(12, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrowUnchecked(thrown);
      }
   }

   /**
    * Cell 13. This site supplies the name of the optional wrapper class.
    */
   private static String decryptSite12(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteCache.store(13, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.store(13, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrowUnchecked(thrown);
      }
   }

   /**
    * Cell 14. This site supplies the single field name searched for on the wrapper class.
    */
   private static String decryptSite13(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteCache.store(14, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.store(14, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrowUnchecked(thrown);
      }
   }

   private static String decryptSite14(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteCache.store(15, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.store(15, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrowUnchecked(thrown);
      }
   }

   /**
    * Cell 16. This site supplies the text placed before the class name in getChannel's log
    * message.
    */
   private static String decryptSite15(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteCache.store(16, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.store(16, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrowUnchecked(thrown);
      }
   }

   /**
    * Cell 17 is the last cell, so the array size of 18 covers cell 0, the handle cell and sites 1
    * to 16.
    */
   private static String decryptSite16(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(17);
      if (linked == null) {
         try {
            linked = CallSiteCache.store(17, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.store(17, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrowUnchecked(thrown);
      }
   }

   // Lazily linked call sites and handles, one cell per site; a failed link is remembered as its error.
   private static final class CallSiteCache {
      /**
       * The cells are fixed by position: 0 for decryptSite0, 1 for the bootstrap handle, and 2 to
       * 17 for decryptSite1 to decryptSite16. Adding a site means growing this array.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(18);
      /**
       * Holds the CallSite or MethodHandle. It is null when error is set.
       */
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache store(int cell, Object value, LinkageError error) {
         // compareAndSet from null only, so a cell never changes once it is filled, and the first
         // stored result is the one every caller sees.
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      /**
       * A cached failure is rethrown on every access, not just the first.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Invokes the bootstrap handle with the lookup, name and type. The result must be a CallSite
       * whose target type equals arguments[2], the requested MethodType. Errors pass through, and
       * any other throwable is wrapped in BootstrapMethodError.
       */
      static Object link(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters and a Lookup first. The produced value
       * is passed through an identity handle of the class in arguments[2], which checks it against
       * that type.
       */
      static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError toLinkageError(ReflectiveOperationException thrown) {
         // An existing LinkageError cause is returned as it is, so the original error is kept.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         // The default is IncompatibleClassChangeError. The checks below replace it for access,
         // missing-method and missing-field cases, and the later checks take precedence.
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
         // The fresh error has no cause yet, so initCause succeeds. It records the underlying
         // cause when there is one, and otherwise the reflective exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * This is the same unchecked-rethrow trick as sneakyThrow. It keeps the original throwable
       * type visible to the caller.
       */
      static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
