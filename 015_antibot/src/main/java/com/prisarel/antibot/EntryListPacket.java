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

import lombok.Generated;

public class EntryListPacket implements PacketCodec3 {
   private ServerInfo2[] entries;
   private static int entrySizeA = 256 >>> 72 | 256 << ~72 + 1;
   private static String[] encodedStrings;
   private static String[] decryptedCache;
   private static int zeroIndex = 0 >>> 203 | 0 << ~203 + 1;
   private static int zeroIndexA = 0 >>> 27 | 0 << -27;
   private static int entryLimit;
   private static int stringLimit;
   private static long decryptKey;

   // Decrypts and caches a string constant; resolved reflectively by the name "a".
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long mixedKey = key ^ 72L ^ 0xcaec522a6193801L;
      if (decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherErrorFactory.decode("", (byte)42, 70));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(mixedKey >>> 56));

         for(int pos = 1; pos < 8; ++pos) {
            keyBytes[pos] = (byte)((int)(mixedKey << pos * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   @Override
   public void read(ByteBuf in, int protocol) {
      int count = in.readUnsignedShort();
      this.entries = new ServerInfo2[count];

      for(int i = zeroIndexA; i < count; ++i) {
         this.entries[i] = new ServerInfo2(
                 in.readUnsignedMedium(),
                 PacketIO.readString(in),
                 PacketIO.readString(in),
                 in.readBoolean(),
                 in.readUnsignedMedium(),
                 in.readUnsignedMedium(),
                 readSubEntries(in, protocol),
                 readSubEntries(in, protocol),
                 readSubEntries(in, protocol),
                 readSubEntries(in, protocol),
                 in.readLong(),
                 in.readLong()
         );
      }
   }

   public ConnectionAttempt[] readSubEntries(ByteBuf in, int protocol) {
      int count = PacketIO.readVarInt(in);
      if (count > maxSubLength) {
         throw new DecoderException(decryptSite0(errorCodeE, keyMaskA ^ keyMaskF) + count);
      }

      ConnectionAttempt[] attempts = new ConnectionAttempt[count];

      for(int i = startIndexB; i < count; ++i) {
         long startTime = in.readLong();
         if (startTime < 0L) {
            throw new DecoderException(decryptSite1(flagBitsA & flagMaskA, errorValueA));
         }

         String name = PacketIO.readString(in, flagMaskB);
         if (name == null) {
            throw new DecoderException(decryptSite2(errorCodeA, keyMaskG ^ keyMaskH));
         }

         int attemptCount = PacketIO.readVarInt(in);
         attempts[i] = new ConnectionAttempt(startTime, name, attemptCount);
      }

      return attempts;
   }

   @Override
   public void write(ByteBuf out, int protocol) {
      if (this.entries.length > maxEntries) {
         throw new IllegalArgumentException(decryptSite3(errorCodeB, keyMaskC ^ keyMaskB) + this.entries.length + decryptSite4(errorCodeC, keyMaskD ^ keyMaskE) + maxLengthB + errorCodeD);
      } else {
         out.writeShort(this.entries.length);
         ServerInfo2[] arr$ = this.entries;
         int len$ = arr$.length;

         for(int i$ = startIndex; i$ < len$; ++i$) {
            ServerInfo2 entry = arr$[i$];
            out.writeMedium(entry.protocol);
            PacketIO.writeString(out, entry.host);
            PacketIO.writeString(out, entry.name);
            out.writeBoolean(entry.online);
            out.writeMedium(entry.onlinePlayers);
            out.writeMedium(entry.maxPlayers);
            this.writeEntryList(out, protocol, entry.servers);
            this.writeEntryList(out, protocol, entry.blocked);
            this.writeEntryList(out, protocol, entry.whitelist);
            this.writeEntryList(out, protocol, entry.backups);
            out.writeLong(entry.latency);
            out.writeLong(entry.timestamp);
         }

      }
   }

   public void writeEntryList(ByteBuf buf, int protocol, ConnectionAttempt[] attempts) {
      PacketIO.writeVarInt(buf, attempts.length);
      ConnectionAttempt[] arr$ = attempts;
      int len$ = arr$.length;

      for(int i$ = startIndexC; i$ < len$; ++i$) {
         ConnectionAttempt attempt = arr$[i$];
         buf.writeLong(attempt.startTime);
         PacketIO.writeString(buf, attempt.name, flagBitsB);
         PacketIO.writeVarInt(buf, attempt.attempts);
      }

   }

   private static int maxEntries = Integer.reverse(-65536);
   private static int errorCodeB = Integer.reverse(0);
   private static long keyMaskC = Long.reverse(-7581884628622099987L);
   private static long keyMaskB = Long.reverse(1297036692682702848L);
   private static int errorCodeC = Integer.reverse(Integer.MIN_VALUE);
   private static long keyMaskD = Long.reverse(-7581884628622099987L);
   private static long keyMaskE = Long.reverse(1297036692682702848L);
   private static int maxLengthB = -1048569 >>> 179 | -1048569 << ~179 + 1;
   private static int errorCodeD = Integer.reverse(Integer.MIN_VALUE);
   private static int startIndex = Integer.reverse(0);

   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T)throwable;
   }

   private static String decryptSite0(int index, long key) {
      CallSiteLinker cell = CallSiteLinker.cells.get(0);
      if (cell == null) {
         try {
            cell = CallSiteLinker.keep(
                    0,
                    CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()),
                    null
            );
         } catch (LinkageError error) {
            cell = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   @Generated
   public EntryListPacket() {
   }

   @Generated
   public EntryListPacket(ServerInfo2[] entries) {
      this.entries = entries;
   }

   public EntryListPacket(ServerInfo2 entry) {
      ServerInfo2[] single = new ServerInfo2[entrySizeA];
      single[zeroIndex] = entry;
      this.entries = single;
   }

   @Generated
   public ServerInfo2[] getEntries() {
      return this.entries;
   }

   // Bootstrap for the string call sites: binds them to the static decryption method.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(EntryListPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                 MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte)97, 66), EntryListPacket.class.getClassLoader()))
                 .asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoder13.unscramble("", (byte)97, 68) + name + BootstrapErrorStrings.decode("", (byte)97, 70)
                 + type.toString(), e);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinker cell = CallSiteLinker.cells.get(1);
      if (cell == null) {
         try {
            cell = CallSiteLinker.keep(
                    1,
                    MethodHandles.lookup().findStatic(EntryListPacket.class, "", bootstrapType()),
                    null
            );
         } catch (ReflectiveOperationException error) {
            cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            cell = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      Class[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, params);
   }

   private static MethodType stringType() {
      Class[] params = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, params);
   }

   private static int startIndexB = Integer.reverse(0);
   private static int flagBitsA = 1572864 >>> 211 | 1572864 << -211;
   private static int flagBitsB = Integer.reverse(8388608);
   private static int flagMaskA = Integer.reverse(-1);
   private static int flagMaskB = (32 >>> 187 | 32 << ~187 + 1) & ~0;
   private static int startIndexC = 0 >>> 94 | 0 << ~94 + 1;
   private static long keyMaskA = Long.reverse(-7581884628622099987L);
   private static long keyMaskF = Long.reverse(1297036692682702848L);
   private static long keyMaskG = Long.reverse(-7581884628622099987L);
   private static long keyMaskH = Long.reverse(1297036692682702848L);
   private static int maxSubLength = 10485760 >>> 52 | 10485760 << ~52 + 1;
   private static int errorCodeE = Integer.reverse(1073741824);
   private static int errorCodeA = Integer.reverse(536870912);
   private static long errorValueA = Long.reverse(-8878921321304802835L);

   private static String decryptSite1(int index, long key) {
      CallSiteLinker cell = CallSiteLinker.cells.get(2);
      if (cell == null) {
         try {
            cell = CallSiteLinker.keep(
                    2,
                    CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()),
                    null
            );
         } catch (LinkageError error) {
            cell = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decryptSite2(int index, long key) {
      CallSiteLinker cell = CallSiteLinker.cells.get(3);
      if (cell == null) {
         try {
            cell = CallSiteLinker.keep(
                    3,
                    CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()),
                    null
            );
         } catch (LinkageError error) {
            cell = CallSiteLinker.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decryptSite3(int index, long key) {
      CallSiteLinker cell = CallSiteLinker.cells.get(4);
      if (cell == null) {
         try {
            cell = CallSiteLinker.keep(
                    4,
                    CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()),
                    null
            );
         } catch (LinkageError error) {
            cell = CallSiteLinker.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decryptSite4(int index, long key) {
      CallSiteLinker cell = CallSiteLinker.cells.get(5);
      if (cell == null) {
         try {
            cell = CallSiteLinker.keep(
                    5,
                    CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()),
                    null
            );
         } catch (LinkageError error) {
            cell = CallSiteLinker.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static final class CallSiteLinker {
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(6);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return (CallSiteLinker)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }

   static {
      entryLimit = 335544320 >>> 218 | 335544320 << -218 & ~0;
      stringLimit = 10240 >>> 235 | 10240 << -235 & ~0;
      decryptedCache = new String[entryLimit];
      encodedStrings = new String[stringLimit];
      initStrings();
   }

   private static void initStrings() {
      try {
         decryptKey = -5216224502693895319L;
         long key = decryptKey ^ 0xcaec522a6193801L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int pos = 1; pos < 8; ++pos) {
            keyBytes[pos] = (byte)((int)(key << pos * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int size = 1;

         for(int i = 0; i < size; ++i) {
            switch(i) {
            case 0:
               encodedStrings[0] = ChunkStringHelper.unscramble("", (byte)97, 70);
               encodedStrings[1] = StringCrypt.decode("", (byte)97, 70);
               encodedStrings[2] = DigestStringHelper.decode("", (byte)97, 70);
               encodedStrings[3] = StringCipherF.decode("", (byte)97, 67);
               encodedStrings[4] = KeyStrings.decode("", (byte)97, 69);
               break;
            case 1:
               encodedStrings[0] = ChunkStringHelper.decode("", (byte)97, 66);
               encodedStrings[1] = ExceptionMessageDecoder2.decode("", (byte)97, 67);
               encodedStrings[2] = StringDecoder13.decode("", (byte)97, 66);
               encodedStrings[3] = ExceptionMessages.decode("", (byte)97, 70);
               encodedStrings[4] = ErrorMessages.decode("", (byte)97, 66);
               break;
            case 2:
               encodedStrings[0] = DecryptionErrors.decode("", (byte)97, 66);
               break;
            case 4:
               encodedStrings[0] = StringDecoder19.decode("", (byte)97, 70);
               break;
            default:
               break;
            }
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }
}
