package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.prisarel.antibot.captcha.nbt.CompoundTag;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor public class CaptchaRequestPacket implements ProtocolEncoder {

   private static String[] encryptedStrings = new String[3];
   private static String[] decryptedCache = new String[3];

   private static int stringTableSize = 3145728 >>> 52 | 3145728 << -52;
   private static int stringCacheSize = 393216 >>> 209 | 393216 << ~209 + 1;
   private static int eFlag = 0 >>> 113 | 0 << ~113 + 1;
   private static int fFlag = (0 >>> 113 | 0 << ~113 + 1) & ~0;
   private static int bFlag = Integer.reverse(0);
   private static int aFlag = Integer.reverse(0);
   private static int cFlag = (0 >>> 184 | 0 << ~184 + 1) & ~0;
   private static int dFlag = (4 >>> 98 | 4 << -98) & ~0;
   private static int hFlag = 0 >>> 139 | 0 << -139;
   private static int iFlag = (0 >>> 83 | 0 << ~83 + 1) & ~0;
   private static int kFlagStatic = -1 >>> 244 | -1 << -244;
   private static int jFlag = Integer.reverse(Integer.MIN_VALUE);
   private static int pFlag = (0 >>> 187 | 0 << ~187 + 1) & ~0;
   private static int sFlag = 0 >>> 59 | 0 << -59;
   private static int uValue = 0 >>> 219 | 0 << -219;
   private static int wFlag = Integer.reverse(1073741824);
   private static int mFlag = Integer.reverse(0);
   private static int qFlagStatic = Integer.reverse(0);
   private static int nFlagStatic = Integer.reverse(Integer.MIN_VALUE);
   private static int oFlagStatic = Integer.reverse(Integer.MIN_VALUE);
   private static int rFlagStatic = Integer.reverse(Integer.MIN_VALUE);
   private static int flagT = Integer.reverse(0);
   private static int vFlag = Integer.reverse(0);
   private static int xFlag = Integer.reverse(-1);
   private static long keyMaterial = Long.reverse(6163018133200579826L);
   private static long cipherKeySeed = Long.reverse(6163018133200579826L);
   private static long timeSeed = Long.reverse(6163018133200579826L);

   static {
      initStrings();
   }

   private final int packetId;
   private final boolean hasSalt;
   private final int secondarySize;
   private final int secondaryByte;
   private final Set<String> recipients;
   private final String nameTag;
   private final int sizeValue;
   private final long timestamp;
   private final int tertiaryValue;
   private final int lowByte;
   private final String label;
   private final int maxCount;
   private final boolean nFlagInstance;
   private final boolean oFlag;
   private final boolean pFlagInstance;
   private final boolean qFlag;
   private final boolean rFlag;
   private final CompoundTag primaryTag;
   private final CompoundTag localTag;
   private final CompoundTag tertiaryTag;
   private final CompoundTag defaultTag;
   private final CompoundTag fallbackTagB;
   private final CompoundTag fallbackTagA;
   private final CompoundTag quaternaryTag;
   private final CompoundTag remoteTag;
   private final CompoundTag secondaryTag;
   private static long stringCacheTime;

   @Override
   public PacketType2 getCodec() {
      return PacketType2.CAPTCHA_REQUEST;
   }

   public CaptchaRequestPacket(int code, CaptchaSettings settings) {
      this(
         code,
         aFlag != 0,
         bFlag,
         cFlag,
         WrappedSet.of(decryptNames()),
         settings.getName(),
         settings.getSize(),
         0L,
         hFlag,
         iFlag,
         decryptSite2(jFlag & kFlagStatic, cipherKeySeed),
         mFlag,
         nFlagStatic != 0,
         oFlagStatic != 0,
         pFlag != 0,
         qFlagStatic != 0,
         rFlagStatic != 0,
         settings.buildSettings(ProtocolVersion.VERSION_A),
         settings.buildSettings(ProtocolVersion.VERSION_u),
         settings.encode(ProtocolVersion.VERSION_B),
         settings.encode(ProtocolVersion.VERSION_A),
         settings.encode(ProtocolVersion.VERSION_u),
         settings.encode(ProtocolVersion.VERSION_t),
         settings.encode(ProtocolVersion.VERSION_s),
         settings.encode(ProtocolVersion.VERSION_q),
         settings.encode(ProtocolVersion.VERSION_p)
      );
   }

   private static String[] decryptNames() {
      String[] names = new String[dFlag];
      names[eFlag] = decryptSite1(fFlag, keyMaterial);
      return names;
   }

   private void writeTag(ByteBuf buf, CompoundTag tag) {
      ByteBufCodec.writeNbt(buf, tag, decryptSite0(wFlag & xFlag, timeSeed));
   }

   // Looked up by name ("a") from the bootstrap method c.
   private static String a(int index, long base) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = base ^ 0x1cL ^ 0x468b9af93717a97aL;
      if (decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoder72.unscramble("", (byte)69, 68));
         }
         byte[] encryptedBytes = new byte['\b'];
         encryptedBytes[0] = (byte)((int)(key >>> 56));
         for(int i = 1; i < 8; ++i) {
            encryptedBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }
         DESKeySpec desKeySpec = new DESKeySpec(encryptedBytes);
         cipher.init(2, keyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte['\b']));
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }
      return decryptedCache[index];
   }

   // Bootstrap method; resolved by name through bootstrapHandle.
   private static Object c(Lookup lookup, String ignored, MethodType siteType) {
      try {
         return new MutableCallSite(lookup.findStatic(
            CaptchaRequestPacket.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder8.unmask("", (byte)106, 67), CaptchaRequestPacket.class.getClassLoader())
         ).asType(siteType));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderI2.decode("", (byte)106, 66) + ignored + StringDecoderI.unscramble("", (byte)106, 68) + siteType.toString(), e);
      }
   }

   @Override
   public void write(ByteBuf buf, ProtocolVersion session) {
      buf.writeInt(this.packetId);
      if (session.supports(ProtocolVersion.VERSION_A)) {
         buf.writeBoolean(this.hasSalt);
      }
      if (session.isAtLeast(ProtocolVersion.VERSION_o)) {
         buf.writeByte(this.secondarySize);
      }
      if (session.supports(ProtocolVersion.VERSION_C)) {
         if (session.isAtLeast(ProtocolVersion.VERSION_o)) {
            buf.writeByte(this.secondaryByte);
         }
         ByteBufCodec.writeVarInt(buf, this.recipients.size());
         Iterator iterator = this.recipients.iterator();
         while(iterator.hasNext()) {
            String nameRecipient = (String)iterator.next();
            ByteBufCodec.writeString(buf, nameRecipient);
         }
         if (session.isAtLeast(ProtocolVersion.VERSION_o)) {
            if (session.supports(ProtocolVersion.VERSION_p)) {
               this.writeTag(buf, this.secondaryTag);
            } else if (session.supports(ProtocolVersion.VERSION_q)) {
               this.writeTag(buf, this.remoteTag);
            } else if (session.supports(ProtocolVersion.VERSION_s)) {
               this.writeTag(buf, this.quaternaryTag);
            } else if (session == ProtocolVersion.VERSION_t) {
               this.writeTag(buf, this.fallbackTagA);
            } else if (session == ProtocolVersion.VERSION_u) {
               this.writeTag(buf, this.fallbackTagB);
            } else if (session.supports(ProtocolVersion.VERSION_A)) {
               this.writeTag(buf, this.defaultTag);
            } else {
               this.writeTag(buf, this.tertiaryTag);
            }
         }
         if (session.isAtLeast(ProtocolVersion.VERSION_o)) {
            if (!session.supports(ProtocolVersion.VERSION_t) && !session.isBefore(ProtocolVersion.VERSION_B)) {
               if (session == ProtocolVersion.VERSION_u) {
                  this.writeTag(buf, this.localTag);
               } else {
                  this.writeTag(buf, this.primaryTag);
               }
            } else {
               ByteBufCodec.writeString(buf, this.nameTag);
            }
            ByteBufCodec.writeString(buf, this.nameTag);
         }
      } else if (session.usesIntSize(ProtocolVersion.VERSION_X)) {
         buf.writeInt(this.sizeValue);
      } else {
         buf.writeByte(this.sizeValue);
      }
      if (session.supports(ProtocolVersion.VERSION_F) && session.isAtLeast(ProtocolVersion.VERSION_o)) {
         buf.writeLong(this.timestamp);
      }
      if (session.isAtLeast(ProtocolVersion.VERSION_K)) {
         buf.writeByte(this.tertiaryValue);
      }
      if (session.supports(ProtocolVersion.VERSION_A)) {
         ByteBufCodec.writeVarInt(buf, this.lowByte);
      } else {
         buf.writeByte(this.lowByte);
      }
      if (session.isAtLeast(ProtocolVersion.VERSION_C)) {
         ByteBufCodec.writeString(buf, this.label);
      }
      if (session.supports(ProtocolVersion.VERSION_K)) {
         ByteBufCodec.writeVarInt(buf, this.maxCount);
      }
      if (session.supports(ProtocolVersion.VERSION_v)) {
         ByteBufCodec.writeVarInt(buf, this.maxCount);
      }
      if (session.supports(ProtocolVersion.VERSION_Y)) {
         buf.writeBoolean(this.nFlagInstance);
      }
      if (session.supports(ProtocolVersion.VERSION_F)) {
         buf.writeBoolean(this.oFlag);
      }
      if (session.supports(ProtocolVersion.VERSION_o)) {
         buf.writeBoolean(this.pFlagInstance);
         if (session.supports(ProtocolVersion.VERSION_m)) {
            ByteBufCodec.writeVarInt(buf, this.sizeValue);
         } else {
            ByteBufCodec.writeString(buf, this.nameTag);
         }
         ByteBufCodec.writeString(buf, this.nameTag);
         buf.writeLong(this.timestamp);
         buf.writeByte(this.secondarySize);
         buf.writeByte(this.secondaryByte);
      }
      if (session.supports(ProtocolVersion.VERSION_C)) {
         buf.writeBoolean(this.qFlag);
         buf.writeBoolean(this.rFlag);
      }
      if (session.supports(ProtocolVersion.VERSION_t)) {
         buf.writeBoolean(sFlag != 0);
      }
      if (session.supports(ProtocolVersion.VERSION_p)) {
         ByteBufCodec.writeVarInt(buf, flagT);
      }
      if (session.supports(ProtocolVersion.VERSION_k)) {
         ByteBufCodec.writeVarInt(buf, uValue);
      }
      if (session.supports(ProtocolVersion.VERSION_m)) {
         buf.writeBoolean(vFlag != 0);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
      throw (T) e;
   }

   private static String decryptSite0(int index, long key) {
      CallSiteLinkage link = CaptchaRequestPacket.CallSiteLinkage.cells.get(0);
      if (link == null) {
         try {
            link = CaptchaRequestPacket.CallSiteLinkage.keep(0, CaptchaRequestPacket.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            link = CaptchaRequestPacket.CallSiteLinkage.keep(0, null, error);
         }
      }
      try {
         return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CaptchaRequestPacket.CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage link = CaptchaRequestPacket.CallSiteLinkage.cells.get(1);
      if (link == null) {
         try {
            link = CaptchaRequestPacket.CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CaptchaRequestPacket.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            link = CaptchaRequestPacket.CallSiteLinkage.keep(1, null, CaptchaRequestPacket.CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            link = CaptchaRequestPacket.CallSiteLinkage.keep(1, null, error);
         }
      }
      return (MethodHandle)link.get();
   }

   private static MethodType decryptType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static void initStrings() {
      try {
         stringCacheTime = 5707307245131194806L;
         long key = stringCacheTime ^ 0x468b9af93717a97aL;
         Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte['\b'];
         keyBytes[0] = (byte)((int)(key >>> 56));
         for(int j = 1; j < 8; ++j) {
            keyBytes[j] = (byte)((int)(key << j * 8 >>> 56));
         }
         DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
         IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte['\b']);
         cipher.init(2, secretKey, ivParameterSpec);
         int totalStrings = 1;
         for(int i = 0; i < totalStrings; ++i) {
            switch(i) {
               case 0:
                  encryptedStrings['\u0000'] = MethodDescriptorDecoder.decode("", (byte)48, 66);
                  encryptedStrings['\u0001'] = StringDecoderC2.decipher("", (byte)48, 70);
                  encryptedStrings['\u0002'] = StringDecoder1.decode("", (byte)48, 66);
                  break;
               case 1:
                  encryptedStrings['\u0000'] = StringDecoderA.decode("", (byte)48, 66);
                  encryptedStrings['\u0001'] = StringDecoder72.unscramble("", (byte)48, 68);
                  encryptedStrings['\u0002'] = StringDecoderI2.unmask("", (byte)48, 67);
                  break;
               case 2:
                  encryptedStrings['\u0000'] = StringDecoderI.decode("", (byte)48, 66);
                  break;
               case 4:
                  encryptedStrings['\u0000'] = StringDecoderA2.reveal("", (byte)48, 65);
            }
         }
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   private static String decryptSite1(int index, long key) {
      CallSiteLinkage link = CaptchaRequestPacket.CallSiteLinkage.cells.get(2);
      if (link == null) {
         try {
            link = CaptchaRequestPacket.CallSiteLinkage.keep(2, CaptchaRequestPacket.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            link = CaptchaRequestPacket.CallSiteLinkage.keep(2, null, error);
         }
      }
      try {
         return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CaptchaRequestPacket.CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptSite2(int index, long key) {
      CallSiteLinkage link = CaptchaRequestPacket.CallSiteLinkage.cells.get(3);
      if (link == null) {
         try {
            link = CaptchaRequestPacket.CallSiteLinkage.keep(3, CaptchaRequestPacket.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            link = CaptchaRequestPacket.CallSiteLinkage.keep(3, null, error);
         }
      }
      try {
         return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CaptchaRequestPacket.CallSiteLinkage.pass(thrown);
      }
   }

   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object value = bootstrap.invokeWithArguments(args);
            if (!(value instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)value).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return value;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               error = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(e.getMessage());
            }

            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
         throw (T) cause;
      }
   }
}
