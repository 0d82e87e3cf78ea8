/*
 * Builds and serializes a join-game packet whose field set and order depend on the protocol
 * version given to write. The short constructor takes the text, code, dimension-type and codec
 * compounds for each version from CaptchaSettings, and fills every other field from static values
 * set in the static initializer. The full constructor only stores its arguments. Some strings (the
 * single name, the salt-like string and the tag name) come from linkedString methods, which link a
 * call site once through CallSiteCell and then call it with an (int, long) pair. That path reads
 * encryptedStrings and decryptedCache, so the static block must allocate both arrays and run
 * initStrings before any instance is built.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.CompoundTag;
import io.netty.buffer.ByteBuf;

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
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CaptchaPacket implements Packet {

   /**
    * Values used as constructor defaults and late packet fields; each is set once in the static
    * initializer and never reassigned.
    */
   private static int sessionFlag;
   private static int listSize;
   private static int debugFlag;
   private static int startValue;
   private static int index;
   private static int cooldownTicks;
   private static int baseIndex;
   private static int baseOffset;
   private static int counterB;
   private static int counterC;
   private static long keySeed;
   private static long linkSeedB;
   private static int keyIndex;
   private static int linkSeedA;
   private static int emptySize;
   /**
    * Runs before the static block because it is declared earlier; reversing 0 gives 0, so the
    * verbose flag passed by the short constructor is false.
    */
   private static int initialFlag = Integer.reverse(0);
   private static int traceFlag;
   private static int cipherCacheSize;
   private static int noCacheFlag;
   private static int encryptedSize;
   private static int maskFlag;
   private static String[] decryptedCache;
   private static String[] encryptedStrings;
   private static long encryptedKeySeed;
   private static int checkFlag;
   private static int strictFlag;
   private static int tagNameIndex;
   private static long tagNameSeed;

   static {
      // Each expression below is a rotate of a constant. Int shift counts use only their low five
      // bits, so 8388608 (2^23) >>> 55 shifts by 23 to give 1, while << -55 shifts by 9 and
      // overflows to 0, so listSize is 1. The same rule gives 1 for linkSeedA, noCacheFlag and
      // maskFlag, 3 for both array sizes, and 0 for the rotates of 0.
      counterB = (0 >>> 219 | 0 << -219) & ~0;
      counterC = Integer.reverse(0);
      listSize = (8388608 >>> 55 | 8388608 << ~55 + 1) & ~0;
      index = Integer.reverse(0);
      keyIndex = (0 >>> 120 | 0 << ~120 + 1) & ~0;
      keySeed = Long.reverse(-6575393790606039173L);
      baseIndex = Integer.reverse(0);
      baseOffset = (0 >>> 229 | 0 << ~229 + 1) & ~0;
      linkSeedA = (64 >>> 6 | 64 << -6) & ~0;
      linkSeedB = Long.reverse(-6575393790606039173L);
      startValue = Integer.reverse(0);
      noCacheFlag = (4096 >>> 172 | 4096 << ~172 + 1) & ~0;
      maskFlag = (33554432 >>> 57 | 33554432 << -57) & ~0;
      debugFlag = Integer.reverse(0);
      traceFlag = Integer.reverse(0);
      // Reversing Integer.MIN_VALUE moves the top bit to bit 0, so strictFlag is 1 and cached is
      // true by default; tagNameIndex is likewise 2^30 reversed, which is 2.
      strictFlag = Integer.reverse(Integer.MIN_VALUE);
      sessionFlag = (0 >>> 144 | 0 << -144) & ~0;
      cooldownTicks = Integer.reverse(0);
      emptySize = Integer.reverse(0);
      checkFlag = (0 >>> 38 | 0 << ~38 + 1) & ~0;
      tagNameIndex = Integer.reverse(1073741824);
      tagNameSeed = Long.reverse(-6575393790606039173L);
      cipherCacheSize = (768 >>> 136 | 768 << ~136 + 1) & ~0;
      encryptedSize = (768 >>> 104 | 768 << ~104 + 1) & ~0;
      // Both arrays get length 3 from the rotates above, so only indexes 0 to 2 are valid for the
      // string lookups. They must exist before initStrings fills one and a fills the other.
      decryptedCache = new String[cipherCacheSize];
      encryptedStrings = new String[encryptedSize];
      initStrings();
   }

   /**
    * Instance state written by write; which fields reach the buffer depends on the protocol
    * version, and some are written twice.
    */
   private final boolean verbose;
   private final int mode;
   private final int level;
   private final Set<String> names;
   private final String token;
   private final int code;
   private final long timestamp;
   private final int retries;
   private final int stage;
   private final String salt;
   private final int port;
   private final boolean compressed;
   private final boolean encrypted;
   private final boolean checksum;
   private final boolean secure;
   private final boolean cached;
   /**
    * Nine NBT compounds; write sends at most two of them, picked by version.
    */
   private final CompoundTag fallbackCaptcha;
   private final CompoundTag secondaryCaptcha;
   private final CompoundTag primaryCaptcha;
   private final CompoundTag timeoutCaptcha;
   private final CompoundTag failCaptcha;
   private final CompoundTag successCaptcha;
   private final CompoundTag mismatchCaptcha;
   private final CompoundTag errorCaptcha;
   private final CompoundTag expiredCaptcha;
   private final int id;

   /**
    * Filling the defaults: mode, level, timestamp, retries, stage and port are 0; compressed,
    * encrypted and cached are true; verbose, checksum and secure are false. The primary to expired
    * codec slots take codecs for 1.16.1, 1.16.2, 1.18.2, 1.19, 1.19.1, 1.19.4 and 1.20, while
    * fallback and secondary take the 1.16.2 and 1.18.2 dimension types.
    */
   public CaptchaPacket(int id, CaptchaSettings settings) {
      this(id,
         initialFlag != 0,
         counterB,
         counterC,
         WrappedSet.of(namesArray()),
         settings.getText(),
         settings.getCode(),
         0L,
         baseIndex,
         baseOffset,
         linkedString2(linkSeedA, linkSeedB),
         startValue,
         noCacheFlag != 0,
         maskFlag != 0,
         debugFlag != 0,
         traceFlag != 0,
         strictFlag != 0,
         settings.getDimensionType(ProtocolFeature.V1_16_2),
         settings.getDimensionType(ProtocolFeature.V1_18_2),
         settings.getCodec(ProtocolFeature.V1_16_1),
         settings.getCodec(ProtocolFeature.V1_16_2),
         settings.getCodec(ProtocolFeature.V1_18_2),
         settings.getCodec(ProtocolFeature.V1_19),
         settings.getCodec(ProtocolFeature.V1_19_1),
         settings.getCodec(ProtocolFeature.V1_19_4),
         settings.getCodec(ProtocolFeature.V1_20));
   }

   public CaptchaPacket(int id, boolean verbose, int mode, int level, Set<String> names, String token, int code, long timestamp, int retries, int stage, String salt, int port, boolean compressed, boolean encrypted, boolean checksum, boolean secure, boolean cached, CompoundTag fallbackCaptcha, CompoundTag secondaryCaptcha, CompoundTag primaryCaptcha, CompoundTag timeoutCaptcha, CompoundTag failCaptcha, CompoundTag successCaptcha, CompoundTag mismatchCaptcha, CompoundTag errorCaptcha, CompoundTag expiredCaptcha) {
      this.id = id;
      this.verbose = verbose;
      this.mode = mode;
      this.level = level;
      this.names = names;
      this.token = token;
      this.code = code;
      this.timestamp = timestamp;
      this.retries = retries;
      this.stage = stage;
      this.salt = salt;
      this.port = port;
      this.compressed = compressed;
      this.encrypted = encrypted;
      this.checksum = checksum;
      this.secure = secure;
      this.cached = cached;
      this.fallbackCaptcha = fallbackCaptcha;
      this.secondaryCaptcha = secondaryCaptcha;
      this.primaryCaptcha = primaryCaptcha;
      this.timeoutCaptcha = timeoutCaptcha;
      this.failCaptcha = failCaptcha;
      this.successCaptcha = successCaptcha;
      this.mismatchCaptcha = mismatchCaptcha;
      this.errorCaptcha = errorCaptcha;
      this.expiredCaptcha = expiredCaptcha;
   }

   /**
    * Writes the compound as a named tag whose name comes from linkedString0(2, tagNameSeed). That
    * string is decrypted on the first call and served from decryptedCache afterwards.
    */
   private void writeCaptchaSelector(ByteBuf buf, CompoundTag compound) {
      VarIntWriter.writeNamedTag(buf, compound, linkedString0(tagNameIndex, tagNameSeed));
   }

   @Override
   public void write(ByteBuf buf, ProtocolFeature support) {
      // The entity id is always sent first as a fixed four-byte int.
      buf.writeInt(this.id);
      if (support.isAtLeast(ProtocolFeature.V1_16_2)) {
         buf.writeBoolean(this.verbose);
      }

      // Before 1.20.2 mode and level go near the start; from 1.20.2 they move into the block at
      // the end.
      if (support.isBefore(ProtocolFeature.V1_20_2)) {
         buf.writeByte(this.mode);
      }

      // Only 1.16 and newer send the name list, the codec and the token strings; older versions
      // send the code here instead.
      if (support.isAtLeast(ProtocolFeature.V1_16)) {
         if (support.isBefore(ProtocolFeature.V1_20_2)) {
            buf.writeByte(this.level);
         }

         VarIntWriter.writeVarInt(buf, this.names.size());
         java.util.Iterator iterator = this.names.iterator();

         while(iterator.hasNext()) {
            String name = (String)iterator.next();
            VarIntWriter.writeString(buf, name);
         }

         if (support.isBefore(ProtocolFeature.V1_20_2)) {
            // Tests run from newest to oldest because isAtLeast also matches later versions. For
            // example, 1.19.2 fails the 1.20 and 1.19.4 tests and matches 1.19.1, so it gets
            // mismatchCaptcha; 1.18 falls through to the 1.16.2 test and gets timeoutCaptcha; 1.16
            // and 1.16.1 get primaryCaptcha.
            if (support.isAtLeast(ProtocolFeature.V1_20)) {
               this.writeCaptchaSelector(buf, this.expiredCaptcha);
            } else if (support.isAtLeast(ProtocolFeature.V1_19_4)) {
               this.writeCaptchaSelector(buf, this.errorCaptcha);
            } else if (support.isAtLeast(ProtocolFeature.V1_19_1)) {
               this.writeCaptchaSelector(buf, this.mismatchCaptcha);
            } else if (support == ProtocolFeature.V1_19) {
               this.writeCaptchaSelector(buf, this.successCaptcha);
            } else if (support == ProtocolFeature.V1_18_2) {
               this.writeCaptchaSelector(buf, this.failCaptcha);
            } else if (support.isAtLeast(ProtocolFeature.V1_16_2)) {
               this.writeCaptchaSelector(buf, this.timeoutCaptcha);
            } else {
               this.writeCaptchaSelector(buf, this.primaryCaptcha);
            }
         }

         if (support.isBefore(ProtocolFeature.V1_20_2)) {
            // This is true only for versions above 1.16.1 and below 1.19, which send a dimension
            // compound here (secondaryCaptcha for 1.18.2, fallbackCaptcha otherwise). All other
            // versions below 1.20.2 send the token string in its place.
            if (!support.isAtLeast(ProtocolFeature.V1_19) && !support.isAtMost(ProtocolFeature.V1_16_1)) {
               if (support == ProtocolFeature.V1_18_2) {
                  this.writeCaptchaSelector(buf, this.secondaryCaptcha);
               } else {
                  this.writeCaptchaSelector(buf, this.fallbackCaptcha);
               }
            } else {
               VarIntWriter.writeString(buf, this.token);
            }

            // The token is written again on every version below 1.20.2, whichever branch ran
            // above.
            VarIntWriter.writeString(buf, this.token);
         }
      } else if (support.isAfter(ProtocolFeature.V1_9)) {
         buf.writeInt(this.code);
      } else {
         buf.writeByte(this.code);
      }

      // The timestamp long is sent here only from 1.15 up to just before 1.20.2; newer versions
      // send it in the 1.20.2 block.
      if (support.isAtLeast(ProtocolFeature.V1_15) && support.isBefore(ProtocolFeature.V1_20_2)) {
         buf.writeLong(this.timestamp);
      }

      if (support.isBefore(ProtocolFeature.V1_14)) {
         buf.writeByte(this.retries);
      }

      // The width of stage changes at 1.16.2: VarInt from there on, a single byte before.
      if (support.isAtLeast(ProtocolFeature.V1_16_2)) {
         VarIntWriter.writeVarInt(buf, this.stage);
      } else {
         buf.writeByte(this.stage);
      }

      if (support.isBefore(ProtocolFeature.V1_16)) {
         VarIntWriter.writeString(buf, this.salt);
      }

      // Versions 1.18 and newer pass both tests, so port is written twice as a VarInt.
      if (support.isAtLeast(ProtocolFeature.V1_14)) {
         VarIntWriter.writeVarInt(buf, this.port);
      }

      if (support.isAtLeast(ProtocolFeature.V1_18)) {
         VarIntWriter.writeVarInt(buf, this.port);
      }

      if (support.isAtLeast(ProtocolFeature.V1_8)) {
         buf.writeBoolean(this.compressed);
      }

      if (support.isAtLeast(ProtocolFeature.V1_15)) {
         buf.writeBoolean(this.encrypted);
      }

      // From 1.20.2, checksum leads a block whose second value is a VarInt code on 1.20.5 and
      // newer and the token string before that. The token, timestamp, mode and level then follow
      // in that order.
      if (support.isAtLeast(ProtocolFeature.V1_20_2)) {
         buf.writeBoolean(this.checksum);
         if (support.isAtLeast(ProtocolFeature.V1_20_5)) {
            VarIntWriter.writeVarInt(buf, this.code);
         } else {
            VarIntWriter.writeString(buf, this.token);
         }

         VarIntWriter.writeString(buf, this.token);
         buf.writeLong(this.timestamp);
         buf.writeByte(this.mode);
         buf.writeByte(this.level);
      }

      if (support.isAtLeast(ProtocolFeature.V1_16)) {
         buf.writeBoolean(this.secure);
         buf.writeBoolean(this.cached);
      }

      // sessionFlag, cooldownTicks, emptySize and checkFlag are all 0, so these fields go out as
      // false or a zero VarInt.
      if (support.isAtLeast(ProtocolFeature.V1_19)) {
         buf.writeBoolean(sessionFlag != 0);
      }

      if (support.isAtLeast(ProtocolFeature.V1_20)) {
         VarIntWriter.writeVarInt(buf, cooldownTicks);
      }

      if (support.isAtLeast(ProtocolFeature.V1_21_2)) {
         VarIntWriter.writeVarInt(buf, emptySize);
      }

      if (support.isAtLeast(ProtocolFeature.V1_20_5)) {
         buf.writeBoolean(checkFlag != 0);
      }

   }

   /**
    * Wraps the found static method in a MutableCallSite, adapted with asType to the type the
    * caller asks for. Any lookup or adaptation failure becomes a RuntimeException whose message
    * carries the requested name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(CaptchaPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(CaptchaStringDecoder.decrypt("", (byte)96, 66), CaptchaPacket.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderSeven.decode("", (byte)96, 65) + name + StringDecoderE.unscramble("", (byte)96, 67) + type.toString(), e);
      }
   }

   // Decrypts and caches the string at the given index; looked up by name from the bootstrap method.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The derived long is split below into the eight bytes of the DES key.
      long key = seed ^ 1L ^ 0x2466eac5397e2967L;
      // Each index is decrypted at most once; later calls return the cached string.
      if (decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderA.deobfuscate("", (byte)9, 69));
         }

         byte[] keyBytes = new byte[8];
         // The key is taken big-endian: byte i is (key << 8i) >>> 56. For key 0x0102030405060708
         // the bytes are 01 through 08.
         keyBytes[0] = (byte)((int) (key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int) (key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE. The Base64-decoded stored text is decrypted, and the
         // result is read as UTF-8.
         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   @Override
   public PacketType getType() {
      return PacketType.JOIN_GAME;
   }

   /**
    * Builds a one-slot array (listSize 1, index 0) holding the string linked through cell 2, which
    * becomes the name set of the short constructor.
    */
   private static String[] namesArray() {
      String[] array = new String[listSize];
      array[index] = linkedString1(keyIndex, keySeed);
      return array;
   }

   /**
    * Called only from the static initializer, after the arrays exist, to fill encryptedStrings
    * with the values a later decrypts.
    */
   private static void initStrings() {
      try {
         encryptedKeySeed = -2385648660026098396L;
         long key = encryptedKeySeed ^ 0x2466eac5397e2967L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int) (key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int) (key << i * 8 >>> 56));
         }

         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // count is 1, so the loop runs one step and case 0 fills slots 0 to 2.
         byte count = 1;
         byte step = 0;

         for(; step < count; ++step) {
            switch(step) {
            case 0:
               encryptedStrings[0] = StringDecoder27.reveal("", (byte)28, 70);
               encryptedStrings[1] = StringDecoderBeta.unmask("", (byte)28, 68);
               encryptedStrings[2] = StringDecoderA.unmask("", (byte)28, 68);
               break;
            case 1:
               encryptedStrings[0] = StringDecoderBeta.deobfuscate("", (byte)28, 69);
               encryptedStrings[1] = StringCipherE.unmask("", (byte)28, 68);
               encryptedStrings[2] = ConfigStringDecoder.unscramble("", (byte)28, 67);
               break;
            case 2:
               encryptedStrings[0] = MessageStrings.reveal("", (byte)28, 70);
               break;
            case 4:
               encryptedStrings[0] = StringDecoderI.unmask("", (byte)28, 68);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure, checked or not, is passed on unchanged and stops class initialization.
         throw rethrow(thrown);
      }
   }

   /**
    * Throws the given throwable unchecked through the generic cast, without wrapping. The
    * RuntimeException return type only lets callers write "throw rethrow(t)"; the method never
    * returns.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String linkedString0(int index, long seed) {
      // Cell 0 holds this call site. Once linked, or once a LinkageError is stored, later calls
      // skip linking.
      CaptchaPacket.CallSiteCell linked = (CaptchaPacket.CallSiteCell)CaptchaPacket.CallSiteCell.cells.get(0);
      if (linked == null) {
         try {
            // Asks the bootstrap handle for a site of type (int, long) String. Any LinkageError is
            // stored so that every later call rethrows the same error.
            linked = CaptchaPacket.CallSiteCell.keep(0, CaptchaPacket.CallSiteCell.site(linkedHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CaptchaPacket.CallSiteCell.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) String type, which site has already checked.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CaptchaPacket.CallSiteCell.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the bootstrap handle shared by the three linkedString methods. A lookup failure
    * is stored as a LinkageError and rethrown by get on each call.
    */
   private static MethodHandle linkedHandle() {
      CaptchaPacket.CallSiteCell linked = (CaptchaPacket.CallSiteCell)CaptchaPacket.CallSiteCell.cells.get(1);
      if (linked == null) {
         try {
            linked = CaptchaPacket.CallSiteCell.keep(1, MethodHandles.lookup().findStatic(CaptchaPacket.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CaptchaPacket.CallSiteCell.keep(1, (Object)null, CaptchaPacket.CallSiteCell.failure(error));
         } catch (LinkageError error) {
            linked = CaptchaPacket.CallSiteCell.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class<?>[] parameters = { int.class, long.class };
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same linking as linkedString0, kept in cell 2; it supplies the single name string.
    */
   private static String linkedString1(int index, long seed) {
      CaptchaPacket.CallSiteCell linked = (CaptchaPacket.CallSiteCell)CaptchaPacket.CallSiteCell.cells.get(2);
      if (linked == null) {
         try {
            linked = CaptchaPacket.CallSiteCell.keep(2, CaptchaPacket.CallSiteCell.site(linkedHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CaptchaPacket.CallSiteCell.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CaptchaPacket.CallSiteCell.pass(thrown);
      }
   }

   /**
    * Same linking, kept in cell 3; it supplies the salt-like string passed by the short
    * constructor.
    */
   private static String linkedString2(int index, long seed) {
      CaptchaPacket.CallSiteCell linked = (CaptchaPacket.CallSiteCell)CaptchaPacket.CallSiteCell.cells.get(3);
      if (linked == null) {
         try {
            linked = CaptchaPacket.CallSiteCell.keep(3, CaptchaPacket.CallSiteCell.site(linkedHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CaptchaPacket.CallSiteCell.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CaptchaPacket.CallSiteCell.pass(thrown);
      }
   }

   // Lazily linked call sites and method handles, one cell per site.
   private static final class CallSiteCell {
      /**
       * Slots 0, 2 and 3 hold call sites and slot 1 the bootstrap handle; a slot is null until
       * first use.
       */
      static final AtomicReferenceArray<CaptchaPacket.CallSiteCell> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps only the first cell stored per slot. A thread that loses a concurrent
       * race gets the winner's cell, so all callers share one value or one error.
       */
      static CaptchaPacket.CallSiteCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CaptchaPacket.CallSiteCell(value, error));
         return (CaptchaPacket.CallSiteCell)cells.get(cell);
      }

      /**
       * A stored error is thrown again on every access, so a failed link never retries.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The arguments are lookup, name and type, so arguments[2] is the expected type. The result
       * must be a CallSite with exactly that target type, and any non-Error throwable becomes a
       * BootstrapMethodError.
       */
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

      /**
       * Requires a bootstrap whose first parameter is Lookup and that takes at least two
       * parameters. Its result is passed through an identity handle for the class in arguments[2],
       * which casts it to that class.
       */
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

      /**
       * Turns a reflective exception into the matching LinkageError. A LinkageError cause is
       * returned as is; otherwise the later checks override the IncompatibleClassChangeError
       * default. The cause is set to the original cause, or to the exception itself when it has
       * none.
       */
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

      /**
       * Same unchecked rethrow as rethrow, used to pass on failures from invoking a linked target
       * without wrapping.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
