package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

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

public class ChallengeListCodec implements Packet {
   private static String[] decodedStrings;
   private static String[] encodedStrings;
   private static int stringSiteIndex;
   private static long longSeed;
   private static long stringSeed;
   private static int tokenStartIndex;
   private static int entryLimitSuffix;
   private static long entrySiteKey;
   private static long entrySiteMask;
   private static int timeSiteIndex;
   private static int decryptSiteIndex;
   private static int encryptedTableSize;
   private static int countSiteIndex;
   private static long cipherKey;
   private static long timeSiteKey;
   private static int encodeStartIndex;
   private static int tokenNameMask;
   private static int countSiteMask;
   private static int tokenNameSite;
   private static int entryStartIndex;
   private static int zeroIndex;
   private static int entryLimitValue;
   private static int tokenNameLimit;
   private static int stringCacheSize;
   private static int startIndex;
   private static int tokenFlagValue;
   private static long tokenNameSeed;
   private static int maxTokens;
   private static int maxEntries;
   private FilterEntry[] entries;
   private static int entryArraySize = 67108864 >>> 154 | 67108864 << ~154 + 1;

   @Override
   public void encode(ByteBuf buf, int version) {
      if (entries.length > maxEntries) {
         throw new IllegalArgumentException(decodeSite(stringSiteIndex, entrySiteKey ^ entrySiteMask) + entries.length
               + decodeLimitSite(decryptSiteIndex, longSeed) + entryLimitValue + entryLimitSuffix);
      } else {
         buf.writeShort(entries.length);
         FilterEntry[] entryArray = entries;
         int i = entryArray.length;
         for (int i1 = encodeStartIndex; i1 < i; ++i1) {
            FilterEntry filterEntry = entryArray[i1];
            buf.writeMedium(filterEntry.id);
            VarIntStringCodec.writeString(buf, filterEntry.name);
            VarIntStringCodec.writeString(buf, filterEntry.label);
            buf.writeBoolean(filterEntry.enabled);
            buf.writeMedium(filterEntry.firstValue);
            buf.writeMedium(filterEntry.secondValue);
            writeTokens(buf, version, filterEntry.firstSessions);
            writeTokens(buf, version, filterEntry.secondSessions);
            writeTokens(buf, version, filterEntry.thirdSessions);
            writeTokens(buf, version, filterEntry.fourthSessions);
            buf.writeLong(filterEntry.firstNumber);
            buf.writeLong(filterEntry.secondNumber);
         }
      }
   }

   // Looked up by name from the call-site bootstrap; decrypts and caches the string at the given index.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long l = key ^ 0x34L ^ 0x95e2422e4a756c00L;
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory secretKeyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(ErrorTextDecoder.reveal("", (byte) 41, 70));
         }
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (l >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (l << i * 8 >>> 56);
         }
         cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }
      return decodedStrings[index];
   }

   @Override
   public void decode(ByteBuf buf, int version) {
      int i = buf.readUnsignedShort();
      entries = new FilterEntry[i];
      for (int i1 = entryStartIndex; i1 < i; ++i1) {
         entries[i1] = new FilterEntry(buf.readUnsignedMedium(), VarIntStringCodec.readString(buf),
               VarIntStringCodec.readString(buf), buf.readBoolean(), buf.readUnsignedMedium(),
               buf.readUnsignedMedium(), readTokens(buf, version), readTokens(buf, version),
               readTokens(buf, version), readTokens(buf, version), buf.readLong(), buf.readLong());
      }
   }

   public ChallengeListCodec(FilterEntry[] entries) {
      this.entries = entries;
   }

   public ChallengeListCodec(FilterEntry entry) {
      FilterEntry[] entryArray = new FilterEntry[entryArraySize];
      entryArray[zeroIndex] = (entry);
      entries = entryArray;
   }

   public ChallengeListCodec() {
   }

   public void writeTokens(ByteBuf buf, int version, TimedSession[] sessions) {
      VarIntStringCodec.writeVarInt(buf, sessions.length);
      TimedSession[] sessionArray = sessions;
      int i = sessionArray.length;
      for (int i1 = startIndex; i1 < i; ++i1) {
         TimedSession timedSession = sessionArray[i1];
         buf.writeLong(timedSession.time);
         VarIntStringCodec.writeBoundedString(buf, timedSession.name, tokenFlagValue);
         VarIntStringCodec.writeVarInt(buf, timedSession.value);
      }
   }

   public FilterEntry[] getEntries() {
      return entries;
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(ChallengeListCodec.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(SignatureDecoder.decipher("", (byte) 38, 67),
                     ChallengeListCodec.class.getClassLoader())).asType(type));
      } catch (Exception exception) {
         throw new RuntimeException(BootstrapErrorDecoder.decipher("", (byte) 38, 67) + name
               + BootstrapDetailDecoder.decode("", (byte) 38, 65) + type.toString(), exception);
      }
   }

   private static void initStrings() {
      try {
         cipherKey = 5666020381366374536L;
         long l = cipherKey ^ 0x95e2422e4a756c00L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (l >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (l << i * 8 >>> 56);
         }
         cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int i = 1;
         for (int index = 0; index < i; index++) {
            switch (index) {
               case 0:
                  encodedStrings[0] = StringUnpacker.decode("", (byte) 79, 65);
                  encodedStrings[1] = MessageDecoder.decrypt("", (byte) 79, 66);
                  encodedStrings[2] = TextUnscrambler.decrypt("", (byte) 79, 66);
                  encodedStrings[3] = BlockDecryptor.decode("", (byte) 79, 65);
                  encodedStrings[4] = StringDescrambler.reveal("", (byte) 79, 70);
                  break;
               case 1:
                  encodedStrings[0] = LiteralDecoder.unscramble("", (byte) 79, 68);
                  encodedStrings[1] = DescriptorDecoder.unscramble("", (byte) 79, 68);
                  encodedStrings[2] = BlockDecryptor.unmask("", (byte) 79, 69);
                  encodedStrings[3] = ConstantDecoder.unmask("", (byte) 79, 69);
                  encodedStrings[4] = StringUnpacker.unscramble("", (byte) 79, 68);
                  break;
               case 2:
                  encodedStrings[0] = StringDescrambler.unmask("", (byte) 79, 69);
                  break;
               case 4:
                  encodedStrings[0] = PayloadDecoder.unscramble("", (byte) 79, 68);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable throwable) {
         throw rethrow(throwable);
      }
   }

   static {
      zeroIndex = (0 >>> 150 | 0 << ~150 + 1) & ~0;
      entryStartIndex = (0 >>> 130 | 0 << ~130 + 1) & ~0;
      maxEntries = (16776960 >>> 168 | 16776960 << ~168 + 1) & ~0;
      stringSiteIndex = (0 >>> 14 | 0 << ~14 + 1) & ~0;
      entrySiteKey = Long.reverse(1228056194174518642L);
      entrySiteMask = Long.reverse(3170534137668829184L);
      decryptSiteIndex = (32768 >>> 79 | 32768 << ~79 + 1) & ~0;
      longSeed = Long.reverse(4398590331843347826L);
      entryLimitValue = 268427264 >>> 204 | 268427264 << -204;
      entryLimitSuffix = Integer.reverse(Integer.MIN_VALUE);
      encodeStartIndex = (0 >>> 118 | 0 << ~118 + 1) & ~0;
      maxTokens = Integer.reverse(1342177280);
      countSiteIndex = Integer.reverse(1073741824);
      countSiteMask = Integer.reverse(-1);
      stringSeed = Long.reverse(4398590331843347826L);
      tokenStartIndex = Integer.reverse(0);
      timeSiteIndex = Integer.reverse(-1073741824);
      timeSiteKey = Long.reverse(4398590331843347826L);
      tokenNameLimit = 262144 >>> 72 | 262144 << ~72 + 1;
      tokenNameSite = Integer.reverse(536870912);
      tokenNameMask = -1 >>> 87 | -1 << ~87 + 1;
      tokenNameSeed = Long.reverse(4398590331843347826L);
      startIndex = (0 >>> 22 | 0 << -22) & ~0;
      tokenFlagValue = Integer.reverse(8388608);
      stringCacheSize = Integer.reverse(-1610612736);
      encryptedTableSize = -1610612736 >>> 93 | -1610612736 << -93;
      decodedStrings = new String[stringCacheSize];
      encodedStrings = new String[encryptedTableSize];
      initStrings();
   }

   public TimedSession[] readTokens(ByteBuf buf, int version) {
      int i = VarIntStringCodec.readVarInt(buf);
      if (i > maxTokens) {
         throw new DecoderException(decodeCountSite(countSiteIndex & countSiteMask, stringSeed) + i);
      }
      TimedSession[] sessions = new TimedSession[i];
      for (int i1 = tokenStartIndex; i1 < i; ++i1) {
         long l = buf.readLong();
         if (l < 0L) {
            throw new DecoderException(decodeTimeSite(timeSiteIndex, timeSiteKey));
         }
         String str = VarIntStringCodec.readBoundedString(buf, tokenNameLimit);
         if (str == null) {
            throw new DecoderException(decodeNameSite(tokenNameSite & tokenNameMask, tokenNameSeed));
         }
         int i2 = VarIntStringCodec.readVarInt(buf);
         sessions[i1] = new TimedSession(l, str, i2);
      }
      return sessions;
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
         return cells.get(index);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle method, Object... args) {
         try {
            Object result = method.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static Object constant(MethodHandle method, Object... args) {
         try {
            if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(method.invokeWithArguments(args));
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError) exception.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
         if (exception instanceof IllegalAccessException) {
            error = new IllegalAccessError(exception.getMessage());
         }
         if (exception instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(exception.getMessage());
         }
         if (exception instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(exception.getMessage());
         }
         error.initCause(exception.getCause() == null ? exception : exception.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T) t;
      }
   }

   private static MethodType bootstrapType() {
      Class<?>[] types = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
      return MethodType.methodType(Object.class, types);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameterTypes = new Class[] { int.class, long.class };
      return MethodType.methodType(String.class, parameterTypes);
   }

   private static MethodHandle linkHandle() {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(1,
                  MethodHandles.lookup()
                        .findStatic(ChallengeListCodec.class,
                              "",
                              bootstrapType()),
                  null);
         } catch (ReflectiveOperationException accessProblem) {
            linkage = CallSiteLinkage.keep(1,
                  null,
                  CallSiteLinkage.failure(accessProblem));
         } catch (LinkageError linkageProblem) {
            linkage = CallSiteLinkage.keep(1, null, linkageProblem);
         }
      }
      return (MethodHandle) linkage.get();
   }

   private static String decodeSite(int index, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(0,
                  CallSiteLinkage.site(linkHandle(),
                        MethodHandles.lookup(),
                        "", stringSiteType()),
                  null);
         } catch (LinkageError linkageProblem) {
            linkage = CallSiteLinkage.keep(0, null, linkageProblem);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }

   private static String decodeLimitSite(int index, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(2,
                  CallSiteLinkage.site(linkHandle(),
                        MethodHandles.lookup(),
                        "", stringSiteType()),
                  null);
         } catch (LinkageError linkageProblem) {
            linkage = CallSiteLinkage.keep(2, null, linkageProblem);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }

   private static String decodeCountSite(int index, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(3,
                  CallSiteLinkage.site(linkHandle(),
                        MethodHandles.lookup(),
                        "", stringSiteType()),
                  null);
         } catch (LinkageError linkageProblem) {
            linkage = CallSiteLinkage.keep(3, null, linkageProblem);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }

   private static String decodeTimeSite(int index, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(4,
                  CallSiteLinkage.site(linkHandle(),
                        MethodHandles.lookup(),
                        "", stringSiteType()),
                  null);
         } catch (LinkageError linkageProblem) {
            linkage = CallSiteLinkage.keep(4, null, linkageProblem);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }

   private static String decodeNameSite(int index, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(5,
                  CallSiteLinkage.site(linkHandle(),
                        MethodHandles.lookup(),
                        "", stringSiteType()),
                  null);
         } catch (LinkageError linkageProblem) {
            linkage = CallSiteLinkage.keep(5, null, linkageProblem);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }
}
