/*
 * Runs one stage of a connection handshake and, on success, installs symmetric codecs in the Netty
 * pipeline. handleMessage expects an IntPairPacket first and answers it with challenge bytes
 * transformed by the stored public key, which it keeps in lastPayload. A later SequencedPacket is
 * decrypted against those bytes to recover a key; an encoder and a decoder built from that key are
 * added to the pipeline, and the session moves on to a ProtocolHandler. Every exception message
 * and both pipeline handler names come from thirteen decryptSite methods. These lazily link call
 * sites, kept in LinkageCell slots, whose targets return a String for an (int, long) pair. The
 * static initializer sets the key fields and fills the encrypted table before any lookup can run.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.channel.ChannelPipeline;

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
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Serves as the session's message listener for one stage only. State is per connection, except for
 * the static string tables and key fields, which every instance shares.
 */
public class ChallengeHandler implements MessageListener {
   /**
    * Most of the static int and long fields here are written only in the static initializer.
    * handleMessage combines pairs of them with AND or XOR to form the index and key arguments for
    * each decryptSite method, so changing one value changes which string, or which key, a site
    * receives.
    */
   private static int packetSizeMask;
   private static long stringKeyA;
   private static int flagMask;
   private static int intMaskB;
   private static long longKeyC;
   private static long longKeyD;
   private static long longKeyE;
   private static long longKeyF;
   private static int lengthMask;
   /**
    * Used only to transform the challenge bytes sent in reply to an IntPairPacket.
    */
   private final PublicKey publicKey;
   private static int intKeyG;
   private static long longKeyH;
   /**
    * Owning session: it supplies the connection for sending and for the pipeline, and it receives
    * the next handler once the key exchange completes.
    */
   private final AntiBotHandler session;
   private static int intKeyI;
   private static long longKeyJ;
   private static long longKeyK;
   private static int intKeyL;
   private static long longKeyM;
   private static int stringTableSize;
   private static int intKeyN;
   private static int intKeyO;
   private static int intKeyP;
   private static int intKeyQ;
   private static int encryptedTableSize;
   private static long longKeyR;
   private static int intKeyS;
   private static long longKeyT;
   private static int intKeyU;
   private static long longKeyV;
   /**
    * Lazily filled cache of decrypted text, indexed like encryptedStrings. A null slot means that
    * entry has not been decrypted yet, or that its last attempt failed.
    */
   private static String[] decryptedStrings;
   private static long longKeyW;
   private static long keyBitsA;
   private static long keyBitsB;
   /**
    * Base64 text of each encrypted entry, filled once by longKeyA during class initialization.
    * Slots 0 to 12 are set.
    */
   private static String[] encryptedStrings;
   private static long longKeyX;
   private static int intKeyY;
   private static int zeroKey = Integer.reverse(0);
   private static int intKeyZ;
   /**
    * Challenge bytes from the latest IntPairPacket. The field is null until one arrives, and a
    * SequencedPacket received before then is refused. A second IntPairPacket overwrites it, so key
    * recovery always uses the most recent challenge.
    */
   private byte[] lastPayload;
   private static int pipelineOffset;
   private static long handlerKey;
   private static long longKeyAA;
   private static long longKeyBB;

   public ChallengeHandler(PublicKey publicKey, AntiBotHandler session) {
      this.publicKey = publicKey;
      this.session = session;
   }

   @Override
   public void handleMessage(Packet packet) {
      // Dispatches on packet type. The handshake relies on an IntPairPacket arriving before the
      // SequencedPacket, and any other packet type is rejected.
      if (packet instanceof IntPairPacket) {
         int size = ((IntPairPacket)packet).getValue();
         // A non-positive size is refused before any bytes are generated. The message ends with
         // the offending value, so a size of -3 yields the decrypted text followed by -3.
         if (size <= 0) {
            throw new IllegalArgumentException(decryptSite0(zeroKey, keyBitsA ^ longKeyBB) + size);
         } else {
            // The raw challenge is kept so the later reply can be decrypted against it; only the
            // transformed copy is sent.
            this.lastPayload = CryptoStrings.randomBytes(size);
            // The challenge is transformed with the public key and sent as a ByteArrayHolder over
            // the session's connection.
            byte[] bytes = ByteTransform.transform(this.lastPayload, this.publicKey);
            this.session.getConnection().send(new ByteArrayHolder(bytes));
         }
      } else if (packet instanceof SequencedPacket) {
         // With no stored challenge there is nothing to decrypt against, so this case is reported
         // through QuietException instead of IllegalArgumentException.
         if (this.lastPayload == null) {
            throw new QuietException(decryptSite4(intKeyQ, stringKeyA ^ longKeyM));
         } else {
            SequencedPacket sequenced = (SequencedPacket)packet;
            int sequence = sequenced.getSequence();
            // Sequence and flags must both be positive. The sequence feeds the key recovery and
            // both pipeline codecs, and flags is the expected key length.
            if (sequence <= 0) {
               throw new IllegalArgumentException(decryptSite5(intKeyP & intKeyG, longKeyE) + sequence);
            } else {
               int flags = sequenced.getFlags();
               if (flags <= 0) {
                  throw new IllegalArgumentException(decryptSite6(intKeyU & intKeyL, longKeyF) + flags);
               } else {
                  byte[] salt = sequenced.getPayload();
                  // The payload is decrypted using the stored challenge and the sequence number,
                  // and the result is used as the session key.
                  byte[] key = StringCipher3.decryptWithEmbeddedIv(salt, this.lastPayload, sequence);
                  // The key length must equal flags exactly. For example, 16 recovered bytes
                  // against flags 24 fails, and the message reports both numbers.
                  if (key.length != flags) {
                     throw new IllegalArgumentException(decryptSite7(intKeyS, longKeyT ^ longKeyC) + key.length + decryptSite8(lengthMask, longKeyJ) + flags);
                  } else {
                     // Both codecs are inserted before a named handler. Netty throws
                     // NoSuchElementException if that base name is absent and
                     // IllegalArgumentException if the new name is taken. setHandler comes after
                     // both inserts, so a throw here leaves the session handler unchanged.
                     ChannelPipeline pipeline = this.session.getConnection().getPipeline();
                     // The encoder is built from the key and the sequence. Its base name and its
                     // own name come from decryptSite9 and decryptSite10.
                     pipeline.addBefore(decryptSite9(pipelineOffset & intKeyO, handlerKey), decryptSite10(intKeyZ, longKeyAA ^ longKeyV), EncryptingEncoder.ofKey(key, sequence));
                     // The decoder is built from the same key and sequence, so both directions
                     // share one key.
                     pipeline.addBefore(decryptSite11(flagMask, longKeyD), decryptSite12(intKeyY, longKeyW ^ longKeyK), CipherMessageDecoder.fromKeySeed(key, sequence));
                     // This runs last, after both codecs are in place.
                     this.session.setHandler(new ProtocolHandler(this.session));
                  }
               }
            }
         }
      } else {
         // The message names the unexpected packet's canonical class name and the stage returned
         // by getStage.
         throw new IllegalArgumentException(decryptSite1(intKeyN, longKeyR) + packet.getClass().getCanonicalName() + decryptSite2(packetSizeMask, longKeyH) + this.getStage() + decryptSite3(intKeyI & intMaskB, longKeyX));
      }
   }

   @Override
   public AntiBotState getStage() {
      // Fixed stage constant, also quoted in the unexpected-packet message.
      return AntiBotState.zeroOffset;
   }

   // Decrypts one entry of the string table on first use and caches it.
   private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The incoming key is XORed with two constants before use, so callers pass a masked value
      // rather than the raw key.
      key ^= 67L;
      key ^= 0xbd01e52ae014c74L;
      // Decryption runs only on the first request for an index. An index outside either table
      // throws ArrayIndexOutOfBoundsException.
      if (decryptedStrings[idx] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            // The transformation and key-factory names are built from byte arrays at run time. If
            // a provider lookup fails, the error becomes a RuntimeException with a decoded
            // message.
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (27 + 41), (byte) (44 + 25), (byte) (5 + 78),
                  (byte) (34 + 13), (byte) (30 + 37), (byte) (9 + 57), (byte) (12 + 55), (byte) (26 + 21),
                  (byte) (27 + 53), (byte) (74 + 1), (byte) (25 + 42), (byte) (37 + 46), (byte) (23 + 30),
                  (byte) (10 + 70), (byte) (73 + 24), (byte) (90 + 10), 100, 105, (byte) (4 + 106),
                  (byte) (43 + 60)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (59 + 10), 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherErrorDecoder.decodeGamma("\u046c\u0479\u0478\u043b\u047b\u0477\u0472\u047b\u0486\u0475\u0442\u0475\u0483\u048a\u0480\u047a\u0488\u048e\u044a\u07ce\u07df\u07de\u07e3\u07e7\u07d7\u07dc\u07da\u07e4\u07d7\u07e3", (byte) 28, 67));
         }

         byte[] keyBytes = new byte[8];
         // Splits the 64-bit key big-endian into eight bytes: byte i is the key shifted left by
         // 8*i and then right by 56. For example, 0x0102030405060708 becomes 01, 02, up to 08.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << 8 * i >>> 56));
         }

         // DESKeySpec reads the first eight bytes, which is exactly the array built above.
         DESKeySpec desSpec = new DESKeySpec(keyBytes);
         SecretKey desKey = keyFactory.generateSecret(desSpec);
         byte[] iv = new byte[8];
         // Every entry gets a new eight-byte IV array filled the same way, so the same key and
         // ciphertext always decrypt to the same text.
         IvParameterSpec ivSpec = new IvParameterSpec(iv);
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, desKey, ivSpec);
         // The table entry is Base64 text. Any failure from here on leaves the cache slot null, so
         // a later call tries again.
         byte[] encrypted = Base64.getDecoder().decode(encryptedStrings[idx]);
         // The cache write is not synchronized: two threads may both decrypt an entry and each
         // store the same result.
         decryptedStrings[idx] = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
      }

      return decryptedStrings[idx];
   }

   /**
    * Throws any Throwable, checked or not, without wrapping it. The cast to the type parameter is
    * erased, so the compiler accepts it while the original exception propagates unchanged.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   // Bootstrap method for the string call sites below.
   private static Object c(Lookup caller, String invokedName, MethodType invokedType) {
      // Resolves the target by a name and a descriptor read with this class's loader. It then
      // wraps the target in a MutableCallSite adapted to the requested type, so the type check in
      // LinkageCell.site passes.
      try {
         MethodHandle methodHandle = caller.findStatic(ChallengeHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeGamma("\u0470\u0492\u0494\u0474\u0498\u04b7\u04af\u04c5\u04b1\u0480\u04be\u04b4\u04c2\u04bc\u0485\u04aa\u04cc\u04cb\u04c3\u04c9\u04c3\u0498", (byte) 49, 67), ChallengeHandler.class.getClassLoader()));
         return new MutableCallSite(methodHandle.asType(invokedType));
      } catch (Exception e) {
         // The invoked name appears only in this message, so every site links to the same target
         // and differs only in its index and key. LinkageCell.site turns this RuntimeException
         // into a BootstrapMethodError, which decryptSite caches as a LinkageError.
         throw new RuntimeException(LinkErrorDecoder.decodeGamma("\u04ab\u04b8\u04b7\u047a\u04ba\u04b6\u04b1\u04ba\u04c5\u04b4\u0481\u04b4\u04c2\u04c9\u04bf\u04b9\u04c7\u04cd\u0489\u080d\u081e\u081d\u0822\u0826\u0816\u081b\u0819\u0823\u0816\u0822\u04a0", (byte) 49, 67) + invokedName + SeparatorDecoder.decodeBeta("\u011b", (byte) 49, 66) + invokedType.toString(), e);
      }
   }

   private static String decryptSite0(int index, long key) {
      // Cell 0 holds this site's CallSite, or the LinkageError from linking it. Linking happens
      // once, and a failed link is cached, so every later call rethrows the same error.
      LinkageCell linked = LinkageCell.cells.get(0);
      if (linked == null) {
         try {
            // bootstrapHandle may itself throw a cached LinkageError, which is caught and stored
            // here as well.
            linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the static types to match siteType exactly: an int and a long in, a
         // String out. Changing an argument type or the cast would throw WrongMethodTypeException.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Whatever the target throws, including checked cipher exceptions, is rethrown unchanged
         // through pass.
         throw LinkageCell.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the handle to the bootstrap method c, which every decryptSite method shares.
      LinkageCell linked = LinkageCell.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ChallengeHandler.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into the matching LinkageError, so a cell only ever
            // stores that error type.
            linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(1, null, error);
         }
      }

      // get either returns the handle or rethrows the cached error.
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // Must match c's parameter list; findStatic fails if c's signature changes.
      Class<?>[] parameters = {Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      // The type every string site exposes: (int, long) returning String.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as decryptSite0, using cell 2.
    */
   private static String decryptSite1(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 3.
    */
   private static String decryptSite2(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 4.
    */
   private static String decryptSite3(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(4);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 5.
    */
   private static String decryptSite4(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(5);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 6.
    */
   private static String decryptSite5(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(6);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 7.
    */
   private static String decryptSite6(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(7);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 8.
    */
   private static String decryptSite7(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(8);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 9.
    */
   private static String decryptSite8(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(9);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 10.
    */
   private static String decryptSite9(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(10);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 11.
    */
   private static String decryptSite10(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(11);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 12.
    */
   private static String decryptSite11(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(12);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(12, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 13, the last slot of the array.
    */
   private static String decryptSite12(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(13);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(13, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static final class LinkageCell {
      /**
       * Slot 1 holds the bootstrap handle, and slot 0 plus slots 2 to 13 belong to decryptSite0
       * through decryptSite12. Adding a site therefore means growing this array.
       */
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(14);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first cell stored. A thread that loses the race drops its own
         // result and returns the winner's, so all callers see one outcome per slot.
         cells.compareAndSet(cell, null, new LinkageCell(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cell holds either a value or an error, and get gives the error priority.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // Calls the bootstrap with the lookup, the name and the site type, in that order.
            Object made = bootstrap.invokeWithArguments(arguments);
            // Accepts only a CallSite whose target has exactly the requested type, which is
            // arguments[2].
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
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
         // A cause that is already a LinkageError is returned as is. Otherwise the exception type
         // selects IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         // IncompatibleClassChangeError for anything else.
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

            // The new error's cause is the original cause, or the exception itself when it had
            // none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Same unchecked rethrow as the outer rethrow helper.
         throw (T)thrown;
      }
   }

   static {
      // The key and index fields are set first. Next the two tables are sized, and longKeyA fills
      // the encrypted one last, so no string lookup can find its table missing.
      keyBitsA = Long.reverse(-8807839204752351051L);
      longKeyBB = Long.reverse(-4467570830351532032L);
      intKeyQ = Integer.reverse(Integer.MIN_VALUE);
      stringKeyA = Long.reverse(-8807839204752351051L);
      longKeyM = Long.reverse(-4467570830351532032L);
      intKeyP = Integer.reverse(1073741824);
      intKeyG = Integer.reverse(-1);
      longKeyE = Long.reverse(5171334038605668533L);
      intKeyU = Integer.reverse(-1073741824);
      intKeyL = (-1 >>> 201 | -1 << -201) & ~0;
      longKeyF = Long.reverse(5171334038605668533L);
      intKeyS = Integer.reverse(536870912);
      longKeyT = Long.reverse(-8807839204752351051L);
      longKeyC = Long.reverse(-4467570830351532032L);
      lengthMask = Integer.reverse(-1610612736);
      longKeyJ = Long.reverse(5171334038605668533L);
      pipelineOffset = 24576 >>> 140 | 24576 << ~140 + 1;
      intKeyO = Integer.reverse(-1);
      handlerKey = Long.reverse(5171334038605668533L);
      intKeyZ = (1835008 >>> 18 | 1835008 << ~18 + 1) & ~0;
      longKeyAA = Long.reverse(-8807839204752351051L);
      longKeyV = Long.reverse(-4467570830351532032L);
      flagMask = (8 >>> 64 | 8 << ~64 + 1) & ~0;
      longKeyD = Long.reverse(5171334038605668533L);
      intKeyY = Integer.reverse(-1879048192);
      longKeyW = Long.reverse(-8807839204752351051L);
      longKeyK = Long.reverse(-4467570830351532032L);
      intKeyN = Integer.reverse(1342177280);
      longKeyR = Long.reverse(5171334038605668533L);
      packetSizeMask = (704 >>> 6 | 704 << -6) & ~0;
      longKeyH = Long.reverse(5171334038605668533L);
      intKeyI = Integer.reverse(805306368);
      intMaskB = Integer.reverse(-1);
      longKeyX = Long.reverse(5171334038605668533L);
      stringTableSize = 416 >>> 101 | 416 << -101;
      encryptedTableSize = Integer.reverse(-1342177280);
      // The cache and the encrypted table are sized separately, and a() reads both at the same
      // index.
      decryptedStrings = new String[stringTableSize];
      encryptedStrings = new String[encryptedTableSize];
      // Runs during class initialization. A failure that is not an Error is wrapped by the JVM in
      // ExceptionInInitializerError, and the class then cannot be used.
      longKeyA();
   }

   // Fills the encrypted string table; the variant counter only ever reaches the first case.
   private static void longKeyA() {
      try {
         // keyBitsB is set here rather than in the static block, and it is masked with the same
         // constant that a() uses.
         keyBitsB = -5979549388607708255L;
         long key = keyBitsB ^ 0xbd01e52ae014c74L;
         // A cipher and a DES key are prepared and set to decrypt mode before the table is filled,
         // so an exception during this setup leaves every entry unset.
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (66 + 2), (byte) (33 + 36),
               (byte) (63 + 20), 47, (byte) (15 + 52), (byte) (13 + 53), 67, (byte) (30 + 17), (byte) (70 + 10),
               (byte) (62 + 13), (byte) (63 + 4), (byte) (3 + 80), (byte) (25 + 28), (byte) (29 + 51),
               (byte) (94 + 3), (byte) (18 + 82), (byte) (16 + 84), (byte) (73 + 32), (byte) (34 + 76),
               (byte) (49 + 54)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (60 + 8), 69, 83}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << 8 * i >>> 56));
         }

         DESKeySpec desSpec = new DESKeySpec(keyBytes);
         SecretKey desKey = keyFactory.generateSecret(desSpec);
         byte[] iv = new byte[8];
         IvParameterSpec ivSpec = new IvParameterSpec(iv);
         cipher.init(2, desKey, ivSpec);
         int variants = 1;

         for (int variant = 0; variant < variants; ++variant) {
            switch (variant) {
               case 0:
                  // Each of the 13 entries comes from a decoder helper applied to an encoded
                  // literal. The index here is the index that a() later decrypts.
                  encryptedStrings[0] = SeparatorDecoder.decodeZeta("\u055b\u053b\u0533\u055f\u0515\u0541\u0530\u0532\u053b\u052d\u055a\u0567\u0567\u0556\u0525\u055c\u0541\u0563\u0564\u0520\u0537\u0562\u054a\u053e\u055f\u0561\u0531\u0575\u0554\u054a\u0546\u0570", (byte) 38, 70);
                  encryptedStrings[1] = TextDecoder.decodeGamma("\u046e\u0494\u046a\u047f\u0490\u0495\u0486\u04a8\u047a\u0484\u0474\u0477\u04a4\u0482\u04a2\u0479\u047f\u049b\u0493\u0486\u0483\u0475\u04ab\u0470\u0496\u0470\u0479\u0490\u048e\u04a8\u0476\u0499\u04b6\u04ab\u04b6\u04b1\u049f\u0482\u0492\u04a0\u04bc\u04bf\u049e\u049f\u048b\u04c7\u04c0\u04bc\u049b\u04d0\u049d\u04ad\u04a6\u049d\u049a\u049b", (byte) 38, 67);
                  encryptedStrings[2] = LiteralDecoder.decodeGamma("\u04a0\u0480\u0478\u04a4\u045a\u0486\u0475\u0477\u0480\u0472\u049c\u0473\u049f\u049e\u0498\u047d\u0487\u0490\u04a4\u046e\u049f\u047e\u0491\u047f\u0488\u04b1\u0491\u048b\u048e\u0485\u04b4\u04ae", (byte) 38, 67);
                  encryptedStrings[3] = StringUnmasker.decodeBeta("\u0144\u0124\u011c\u0148\u00fe\u012a\u0119\u011b\u0124\u0116\u0143\u0150\u0150\u013f\u010e\u0145\u012a\u014c\u014d\u0109\u0120\u014b\u0133\u0127\u0148\u014a\u011a\u015e\u013d\u0133\u012f\u0159", (byte) 38, 66);
                  encryptedStrings[4] = ConstantDecoder.decodeDelta("\u049e\u045a\u0479\u0459\u046e\u0473\u046e\u0491\u0498\u0486\u0486\u04ac\u049d\u04ab\u047e\u048d\u04a2\u04a4\u048f\u0487\u04af\u0475\u04a9\u04aa\u0471\u04a5\u0496\u048c\u048c\u0487\u0498\u0475\u0476\u049a\u04aa\u047e\u04c0\u049a\u048f\u04a4\u0482\u04ca\u04a2\u048f", (byte) 38, 68);
                  encryptedStrings[5] = TextDecoder.decodeBeta("\u012d\u0136\u0118\u0125\u0107\u0102\u011c\u0143\u0129\u012a\u013c\u0113", (byte) 38, 66);
                  encryptedStrings[6] = TextDecoder.decodeAlpha("\u0112\u0141\u0102\u0139\u0126\u0104\u013f\u011e\u011f\u011e\u014f\u0126\u012b\u0128\u0141\u011d\u0149\u0113\u0144\u010f\u0141\u0147\u011e\u011f", (byte) 38, 65);
                  encryptedStrings[7] = MessageDecoder.decodeBeta("\u011e\u010d\u0116\u0134\u0114\u0108\u00fc\u0144\u0139\u0109\u011a\u0113", (byte) 38, 66);
                  encryptedStrings[8] = LabelDecoder.decodeEpsilon("\u0513\u0551\u0547\u0558\u052d\u052d\u0529\u054b\u053c\u0543\u0532\u0530\u0559\u0533\u053a\u0565\u0523\u0524\u0542\u0527\u054b\u056e\u0535\u0536", (byte) 38, 69);
                  encryptedStrings[9] = NameDecoder.decodeZeta("\u0557\u050e\u0548\u0555\u0515\u0540\u0536\u055d\u051f\u0557\u0524\u052a", (byte) 38, 70);
                  encryptedStrings[10] = MessageDecoder.decodeAlpha("\u0112\u0138\u010e\u0123\u0134\u0139\u012a\u014c\u011e\u0128\u0118\u011b\u0148\u0126\u0146\u011d\u0123\u013f\u0137\u012a\u0127\u0118\u0137\u0135\u0159\u011d\u015c\u0115\u013c\u011b\u011f\u013d", (byte) 38, 65);
                  encryptedStrings[11] = PhraseDecoder.decodeBeta("\u012f\u012e\u011d\u0128\u0121\u0112\u013c\u0115\u0141\u0120\u014b\u0138\u0142\u014a\u0146\u0143\u012e\u0142\u0126\u0126\u0114\u0121\u011e\u011f", (byte) 38, 66);
                  encryptedStrings[12] = TokenDecoder.decodeAlpha("\u0113\u0124\u0141\u0116\u0131\u013c\u0147\u0140\u0149\u0138\u0116\u0113", (byte) 38, 65);
                  break;
               case 1:
                  encryptedStrings[0] = TextDecoder.decodeBeta("\u0144\u0124\u011c\u0148\u00fe\u012a\u0119\u011b\u0124\u0116\u0143\u0150\u0150\u013f\u010e\u0145\u012a\u014c\u014d\u0109\u0120\u0149\u0118\u0129\u0139\u0117\u014c\u0133\u0160\u0129\u012a\u013f", (byte) 38, 66);
                  encryptedStrings[1] = NameDecoder.decodeDelta("\u046e\u0494\u046a\u047f\u0490\u0495\u0486\u04a8\u047a\u0484\u0474\u0477\u04a4\u0482\u04a2\u0479\u047f\u049b\u0493\u0486\u0483\u0475\u04ab\u0470\u0496\u0470\u0479\u0490\u048e\u04a8\u0476\u0499\u04b6\u04ab\u04b6\u04b1\u049f\u0482\u0492\u04a0\u04bc\u04bf\u04a0\u04c8\u04c6\u0484\u04cf\u049b\u04af\u048a\u04cd\u04c3\u04b4\u049d\u049a\u049b", (byte) 38, 68);
                  encryptedStrings[2] = SymbolDecoder.decodeEpsilon("\u055b\u053b\u0533\u055f\u0515\u0541\u0530\u0532\u053b\u052d\u0557\u052e\u055a\u0559\u0553\u0538\u0542\u054b\u055f\u0529\u055a\u053d\u0569\u0566\u0530\u052c\u0556\u0555\u052e\u0570\u056b\u054c", (byte) 38, 69);
                  encryptedStrings[3] = TokenDecoder.decodeEpsilon("\u055b\u053b\u0533\u055f\u0515\u0541\u0530\u0532\u053b\u052d\u055a\u0567\u0567\u0556\u0525\u055c\u0541\u0563\u0564\u0520\u0537\u056a\u054a\u055e\u0570\u0562\u056b\u0573\u0548\u0561\u0556\u052c", (byte) 38, 69);
                  encryptedStrings[4] = CaptionDecoder.decodeZeta("\u0559\u0515\u0534\u0514\u0529\u052e\u0529\u054c\u0553\u0541\u0541\u0567\u0558\u0566\u0539\u0548\u055d\u055f\u054a\u0542\u056a\u0530\u0564\u0565\u052c\u0560\u0551\u0547\u0547\u0542\u0553\u0530\u053a\u0568\u056b\u0551\u057b\u0572\u056e\u0552\u0571\u055d\u057b\u054a", (byte) 38, 70);
                  encryptedStrings[5] = WordDecoder.decodeEpsilon("\u052b\u0559\u055c\u052e\u0555\u0551\u052c\u0541\u0555\u0541\u0520\u052a", (byte) 38, 69);
                  encryptedStrings[6] = CharsDecoder.decodeAlpha("\u0112\u0141\u0102\u0139\u0126\u0104\u013f\u011e\u011f\u011e\u014f\u0147\u010a\u0110\u014a\u0121\u013f\u0150\u012a\u0137\u0154\u0131\u011e\u011f", (byte) 38, 65);
                  encryptedStrings[7] = WordDecoder.decodeDelta("\u0458\u048f\u0495\u047c\u0482\u046e\u0495\u04a1\u045f\u045b\u0497\u0495\u0486\u04ae\u049a\u047a\u0468\u04a7\u047d\u0470\u04a7\u04b3\u047a\u047b", (byte) 38, 68);
                  encryptedStrings[8] = WordDecoder.decodeEpsilon("\u0513\u0551\u0547\u0558\u052d\u052d\u0529\u054b\u053c\u0543\u0531\u0567\u053d\u0538\u0563\u055f\u053e\u0537\u0558\u0541\u056c\u053d\u0565\u056c\u052e\u052e\u0573\u052c\u0548\u0567\u055a\u0544", (byte) 38, 69);
                  encryptedStrings[9] = ResourceDecoder.decodeBeta("\u011a\u011c\u0142\u0115\u0121\u0108\u0123\u0104\u013f\u012c\u012d\u012a\u0122\u011f\u011f\u012b\u0145\u0111\u0140\u0122\u012c\u0121\u011e\u011f", (byte) 38, 66);
                  encryptedStrings[10] = CipherErrorDecoder.decodeGamma("\u046e\u0494\u046a\u047f\u0490\u0495\u0486\u04a8\u047a\u0484\u0474\u0477\u04a4\u0482\u04a2\u0479\u047f\u049b\u0493\u0486\u0483\u04b3\u04b7\u048b\u04ae\u049a\u04a2\u04b3\u04ab\u04a6\u0475\u04a0", (byte) 38, 67);
                  encryptedStrings[11] = EntryDecoder.decodeBeta("\u012f\u012e\u011d\u0128\u0121\u0112\u013c\u0115\u0141\u0120\u014b\u0149\u0126\u0125\u0149\u0150\u013c\u0144\u010c\u0126\u010a\u0123\u012d\u0153\u012c\u0115\u0147\u0149\u0148\u0153\u013a\u014d", (byte) 38, 66);
                  encryptedStrings[12] = ValueDecoder.decodeAlpha("\u013c\u012d\u0105\u0140\u0103\u013e\u0140\u013f\u0135\u0143\u012e\u0113", (byte) 38, 65);
                  break;
               case 2:
                  encryptedStrings[0] = ResourceDecoder.decodeZeta("\u0545\u0538\u054b\u052e\u055d\u0560\u051b\u054e\u051d\u0552\u0565\u0567\u055d\u0549\u0554\u053c\u053c\u0542\u056a\u055b\u055a\u056e\u0535\u0536", (byte) 38, 70);
                  break;
               case 4:
                  encryptedStrings[0] = CharsDecoder.decodeDelta("\u0473\u04a1\u0496\u0492\u0461\u049a\u0487\u0472\u0468\u0480\u04a8\u04ab\u0485\u0495\u0487\u0480\u04a3\u04a5\u04a1\u04a7\u04ae\u04a3\u048f\u04b6\u0471\u04b7\u04ad\u0472\u04a8\u04ab\u04b4\u04ad", (byte) 38, 68);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows unchanged, checked exceptions included, so class initialization fails with the
         // original exception.
         throw rethrow(thrown);
      }
   }
}
