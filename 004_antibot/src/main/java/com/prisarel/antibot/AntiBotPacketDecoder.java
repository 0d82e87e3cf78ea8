/*
 * Reads the body of an incoming chat packet, keeping only the message text and stepping past the
 * fields that follow it, whose layout depends on the protocol version. decode3 picks one of two
 * paths by version and stores the text in parsedPacket, which getParsedPacket and toString later
 * read. The static initializer sets the size and limit fields and then fills a table of encoded
 * strings. toString reaches the decoded strings through method handles that are linked lazily and
 * cached in CallSiteLinker, which finds the static method a through bootstrap.
 */
package com.prisarel.antibot;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds one decoded message per instance. The size fields are static and set once, so they are
 * shared by every instance.
 */
public class AntiBotPacketDecoder implements PacketDecoder2 {

   private static long cipherSeedA;
   private static long cipherSeedB;
   private static int encryptedStringCount;
   private static String[] decryptedStrings;
   private static String[] encryptedStrings;
   private static int entrySkip;
   private static int stringSeedC;
   private static long cipherSeedC;
   private static int legacyBits;
   private static int bootSkip;
   private static int preludeSkip;
   private static int warBitVarInt;
   private static int flagShift;
   private static int loopStart;
   private static int stringSeedA;
   private static int skipShift;
   private static int trailerSkip;
   private static int optionalSkip;
   private static int tailSkip;
   private static int decryptedStringCount;
   private static int innerSkip;
   private static int sectionSkip;
   private static int subEntryLimit;
   private static int subEntryBits;
   private static int warPrefixMax;
   /**
    * Stays null until decode3 runs. Both branches of decode3 assign it.
    */
   private DecodedPacket parsedPacket;
   private static long cipherSeedD;


   static {
      // Every limit and skip count is computed here, before loadEncryptedStrings runs. The two
      // string arrays below take their lengths from decryptedStringCount and encryptedStringCount.
      warBitVarInt = 65536 >>> 232 | 65536 << -232;
      bootSkip = 1 >>> 125 | 1 << -125 & -1;
      preludeSkip = 268435456 >>> 185 | 268435456 << -185 & -1;
      tailSkip = 268435456 >>> 20 | 268435456 << -20;
      legacyBits = -1073741824 >>> 254 | -1073741824 << -254;
      trailerSkip = 64 >>> 134 | 64 << -134;
      sectionSkip = 160 >>> 3 | 160 << -3 & -1;
      optionalSkip = Integer.reverse(Integer.MIN_VALUE);
      innerSkip = Integer.reverse(8388608);
      warPrefixMax = Integer.reverse(637534208);
      skipShift = 16384 >>> 203 | 16384 << -203;
      flagShift = 768 >>> 168 | 768 << -168 & -1;
      subEntryBits = 65536 >>> 48 | 65536 << -48;
      loopStart = 0 >>> 94 | 0 << -94;
      entrySkip = 536870912 >>> 217 | 536870912 << -217;
      subEntryLimit = 50331648 >>> 120 | 50331648 << -120 & -1;
      stringSeedA = Integer.reverse(0);
      cipherSeedA = Long.reverse(-2134118363262689071L);
      stringSeedC = 1073741824 >>> 126 | 1073741824 << -126;
      cipherSeedB = Long.reverse(-4439961372476383023L);
      cipherSeedD = Long.reverse(2305843009213693952L);
      decryptedStringCount = 1024 >>> 105 | 1024 << -105 & -1;
      encryptedStringCount = 1073741824 >>> 61 | 1073741824 << -61 & -1;
      // Both arrays must exist before loadEncryptedStrings writes into encryptedStrings and before
      // a caches into decryptedStrings.
      decryptedStrings = new String[decryptedStringCount];
      encryptedStrings = new String[encryptedStringCount];
      loadEncryptedStrings();
   }

   // Skips the bytes that hold a fixed-size bit set of the given length.
   private void skipPadding(int bits, ByteBuf buf) {
      // Turns a bit count into a byte count by adding skipShift and then shifting right by
      // flagShift. Both values come from the static initializer.
      int byteCount = bits + skipShift >> flagShift;
      buf.skipBytes(byteCount);
   }

   // Looked up by name from the call site bootstrap.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Each index is decoded only once and cached in decryptedStrings. A later call returns the
      // cached string and ignores the key.
      long derivedKey = key ^ 4L ^ 0xc0c9fcd5b509cc9L;
      if(decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A missing cipher or key factory becomes an unchecked RuntimeException.
            throw new RuntimeException(StringDecoderQ.decode("", (byte)96, 67));
         }

         // Spreads derivedKey into eight bytes, most significant first. For i = 1, shifting left 8
         // and then unsigned right 56 leaves bits 55 to 48.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE. The IV is a fresh eight-byte array.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored entry is Base64 text. It is decoded to bytes, decrypted, and read as UTF-8.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   // Bootstrap for the string call sites used by toString.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Finds a static method of this class by name and descriptor and adapts it with asType to
         // the type the call site asks for. It is wrapped in a MutableCallSite so that
         // CallSiteLinker.site can check its target type.
         return new MutableCallSite(lookup.findStatic(AntiBotPacketDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC2.decode("", (byte)94, 67), AntiBotPacketDecoder.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // A failed lookup is reported with the requested name and type, and the original
         // exception is kept as the cause.
         throw new RuntimeException(StringDecoderD2.decode("", (byte)94, 68) + name + StringDecoderE.decode("", (byte)94, 67) + type.toString(), e);
      }
   }

   @Override
   public void decode3(ByteBuf packetBuf, ProtocolVersion version) {
      // From SIGNED_CHAT on, further fields follow the message. Older versions carry only the
      // string, with a length limit chosen below.
      if(version.isAtLeast(ProtocolVersion.SIGNED_CHAT)) {
         // All reads advance the buffer in order, so each skip below must match the wire layout
         // exactly or every later field is misread. If too few bytes remain, Netty's skipBytes and
         // readBoolean throw IndexOutOfBoundsException.
         this.parsedPacket = new ObfuscatedText(PacketCodec.readStringLimited(packetBuf, warBitVarInt));
         packetBuf.skipBytes(bootSkip);
         packetBuf.skipBytes(preludeSkip);
         if(version.isAtLeast(ProtocolVersion.CHAT_SESSION)) {
            // A boolean flag says whether a signature follows. From PREFIXED_SIGNATURE on, its
            // length is a VarInt prefix; before that it is a fixed tailSkip bytes.
            if(packetBuf.readBoolean()) {
               if(version.isAtLeast(ProtocolVersion.PREFIXED_SIGNATURE)) {
                  packetBuf.skipBytes(PacketCodec.readVarInt(packetBuf));
               } else {
                  packetBuf.skipBytes(tailSkip);
               }
            }
         } else {
            // Before CHAT_SESSION, the signature length is a bounded VarInt. A length of zero
            // means there is nothing to skip.
            int signatureLength = PacketCodec.readVarIntBounded(packetBuf, legacyBits);
            if(signatureLength > 0) {
               packetBuf.skipBytes(signatureLength);
            }
         }

         if(version.isBefore(ProtocolVersion.CHAT_SESSION)) {
            packetBuf.skipBytes(trailerSkip);
         }

         if(version.isAtLeast(ProtocolVersion.CHAT_SESSION)) {
            // The value is discarded. It is read only to move the reader index past it.
            PacketCodec.readVarInt(packetBuf);
            this.skipPadding(sectionSkip, packetBuf);
            if(version.isAtLeast(ProtocolVersion.CHAT_CHECKSUM)) {
               packetBuf.skipBytes(optionalSkip);
            }
         } else if(version.isAtLeast(ProtocolVersion.LAST_SEEN_MESSAGES)) {
            // Between LAST_SEEN_MESSAGES and CHAT_SESSION, one list of entries follows. A second
            // list follows only when the next boolean is true.
            this.skipEntries(packetBuf);
            if(packetBuf.readBoolean()) {
               this.skipEntries(packetBuf);
            }
         }
      } else {
         // Clients from LONG_CHAT_MESSAGES on get the innerSkip limit; older ones get
         // warPrefixMax.
         int maxLength = version.isAtLeast(ProtocolVersion.LONG_CHAT_MESSAGES)?innerSkip:warPrefixMax;
         this.parsedPacket = new EncryptedText(PacketCodec.readStringLimited(packetBuf, maxLength));
      }

   }

   private static void loadEncryptedStrings() {
      try {
         cipherSeedC = -8428653158822558141L;
         long derivedKey = cipherSeedC ^ 0xc0c9fcd5b509cc9L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With rounds set to 1, only case 0 executes, and it fills both slots of
         // encryptedStrings.
         int rounds = 1;

         for(int round = 0; round < rounds; ++round) {
            switch(round) {
            case 0:
               encryptedStrings[0] = StringDecoder9.decodeTertiary("", (byte)26, 70);
               encryptedStrings[1] = StringDecoder9.decodeSecondary("", (byte)26, 68);
               break;
            case 1:
               encryptedStrings[0] = StringDecryptorB.decode("", (byte)26, 65);
               encryptedStrings[1] = StringDecoderI.decode("", (byte)26, 67);
               break;
            case 2:
               encryptedStrings[0] = StringDecoder9.decode("", (byte)26, 67);
            default:
               break;
            case 4:
               encryptedStrings[0] = StringDecoderC3.decode("", (byte)26, 65);
            }
         }

      } catch (Throwable thrown) {
         // Passes any failure out unchecked, so it surfaces from the static initializer.
         throw rethrow(thrown);
      }
   }

   @Override
   public String toString() {
      // The text before and after the packet comes from two separate call sites, each ending in a.
      // The second key is cipherSeedB XOR cipherSeedD.
      return linkedString0(stringSeedA, cipherSeedA) + this.getParsedPacket() + linkedString1(stringSeedC, cipherSeedB ^ cipherSeedD);
   }

   public DecodedPacket getParsedPacket() {
      return this.parsedPacket;
   }

   private void skipEntries(ByteBuf buf) {
      // The entry count is a VarInt bounded by subEntryBits. Each entry is a fixed entrySkip bytes
      // followed by a bounded, length-prefixed payload; a length of zero skips nothing.
      int entryCount = PacketCodec.readVarIntBounded(buf, subEntryBits);

      for(int entry = loopStart; entry < entryCount; ++entry) {
         buf.skipBytes(entrySkip);
         int length = PacketCodec.readVarIntBounded(buf, subEntryLimit);
         if(length > 0) {
            buf.skipBytes(length);
         }
      }

   }

   /**
    * Generic erasure lets a checked Throwable escape without a throws clause. The declared return
    * type lets callers write throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   private static String linkedString0(int index, long key) {
      // Uses slot 0 of cells. The first call builds the call site. A LinkageError is stored as
      // well, so later calls rethrow the same error instead of linking again.
      CallSiteLinker cell = CallSiteLinker.cells.get(0);
      if(cell == null) {
         try {
            cell = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cell = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String type. stringType supplies it and site
         // checks it against the target.
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Uses slot 1. A reflective failure is turned into the matching LinkageError by failure
      // before it is cached.
      CallSiteLinker cell = CallSiteLinker.cells.get(1);
      if(cell == null) {
         try {
            cell = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(AntiBotPacketDecoder.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            cell = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      // Builds the type (Lookup, String, MethodType)Object, which matches bootstrap's parameters.
      Class[] classes = new Class[]{null, null, null};
      classes[0] = MethodHandles.Lookup.class;
      classes[1] = String.class;
      classes[2] = MethodType.class;
      return MethodType.methodType(Object.class, classes);
   }

   /**
    * Builds the type (int, long)String, which matches a and the invokeExact calls.
    */
   private static MethodType stringType() {
      Class[] classes = new Class[]{null, null};
      classes[0] = Integer.TYPE;
      classes[1] = Long.TYPE;
      return MethodType.methodType(String.class, classes);
   }

   private static String linkedString1(int index, long key) {
      // Works like linkedString0 but on slot 2, so its call site is linked and cached on its own.
      CallSiteLinker cell = CallSiteLinker.cells.get(2);
      if(cell == null) {
         try {
            cell = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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

   // Lazily linked call sites and handles, cached per slot together with any linkage failure.
   private static final class CallSiteLinker {

      /**
       * Holds three slots: 0 and 2 for the two call sites, and 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;


      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first cell stored. A thread that loses the race returns the
         // winner's cell, so every caller shares one result.
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached linkage failure is thrown again on every access.
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object ... arguments) {
         try {
            // Accepts the result only if it is a CallSite whose target type equals arguments[2],
            // the requested type. Errors pass through unchanged; any other throwable is wrapped in
            // BootstrapMethodError.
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

      static Object constant(MethodHandle bootstrap, Object ... arguments) {
         try {
            // Requires at least two parameters with Lookup first. The bootstrap result is then
            // passed through an identity handle of the class in arguments[2], which casts it to
            // that class.
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // An existing LinkageError cause is returned as it is. Otherwise,
         // IncompatibleClassChangeError is the default and is replaced by the error that matches
         // the exception type. The cause is set to the exception's own cause if there is one, or
         // else to the exception.
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Uses the same erasure throw as rethrow, so linkedString0 and linkedString1 can write throw
       * pass(thrown).
       */
      static <T extends java.lang.Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
