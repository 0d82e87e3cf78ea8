/*
 * Turns each inbound buffer into one protocol packet for a Netty pipeline. decode reads a VarInt
 * id, gets a packet factory from the session's protocol, lets the new packet read its own body,
 * and passes the packet on only when no bytes remain. Text for the leftover-bytes error comes from
 * five static helpers, each of which links a MutableCallSite once, through a shared bootstrap
 * handle, to the decrypting method a. The class initializer sets the key fields, sizes the string
 * tables and fills the encrypted table before any instance can decode, and link results are cached
 * per cell in CallSiteLinkage.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Lombok generates a fluent, non-chaining setter only for the non-final instance field, so callers
 * change the read limit with maxFrameSize(int), which returns void.
 */
@Accessors(
        fluent = true,
        chain = false
)
@Setter
public class PacketDecoder2 extends ByteToMessageDecoder {
   /**
    * Supplies the session whose protocol is asked for a packet factory on every decode call.
    */
   private final AbstractSessionHandler handlerSource;
   /**
    * Passed straight to createKiotoPacket, so it picks which factory variant builds packets for
    * this pipeline.
    */
   private final boolean legacyMode;
   /**
    * Second argument to Packet2.read. It starts at stringCount and can be replaced later through
    * the generated setter.
    */
   private int maxFrameSize;
   /**
    * These static keys are used in XOR pairs (B^D, F^G, I^J, L^M, O^P) plus an int key to form the
    * arguments of each stringSite call.
    */
   private static long keyI;
   private static long keyG;
   private static long keyJ;
   private static int keyE;
   private static int encodedCount;
   /**
    * Base64 ciphertexts filled by loadEncodedStrings. Each index matches the same slot in
    * decodedStrings.
    */
   private static String[] encodedStrings;
   private static int zeroKey;
   private static int keyH;
   private static long keyP;
   private static int keyN;
   private static long keyD;
   private static int decodedCount;
   /**
    * Lazily filled plaintext cache. A null slot means that index has not been decrypted yet.
    */
   private static String[] decodedStrings;
   private static int stringCount;
   private static long keyM;
   private static int keyK;
   private static long keyL;
   private static long keyO;
   private static long keyC;
   private static long keyB;
   private static long keyF;

   public PacketDecoder2(AbstractSessionHandler handlerSource, boolean legacyMode) {
      // The default limit is taken from a static field, so the static initializer must already
      // have run, which class loading guarantees.
      this.maxFrameSize = stringCount;
      this.handlerSource = handlerSource;
      this.legacyMode = legacyMode;
   }

   // Decrypts the string at the given index once and caches it; looked up by name from c(...)
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Removes the per-site mask from the caller's key, giving the same kind of seed that
      // loadEncodedStrings derives from keyC.
      long keySeed = key ^ 0x22L ^ 0xeb335446d9aef93bL;
      // Decryption happens only on the first request for an index, and later calls return the
      // cached string.
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(DetailMessageDecoder.decode("\u04b4\u04c1\u04c0\u0483\u04c3\u04bf\u04ba\u04c3\u04ce\u04bd\u048a\u04bd\u04cb\u04d2\u04c8\u04c2\u04d0\u04d6\u0492\u081c\u081e\u0825\u082b\u082f\u0829\u082d\u0811\u0815", (byte) 52, 67));
         }

         // Splits the 64-bit seed into eight big-endian bytes. For example, a seed of
         // 0x0102030405060708 gives the bytes 01 through 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keySeed >>> 56));

         // For byte i, shifting left by i*8 drops the higher bytes and >>>56 keeps the next one.
         // For i = 1 with the seed above this yields 0x02.
         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(keySeed << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, so the key alone determines
         // the output.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes, decrypts and reads the bytes as UTF-8. A bad key surfaces here as
         // BadPaddingException.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   // Bootstrap for the string call sites; looked up by name from bootstrapHandle()
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Builds a static method handle from a name and descriptor that are both produced at run
         // time, adapts it with asType to the type the site asked for, and wraps it in a
         // MutableCallSite.
         return new MutableCallSite(lookup.findStatic(PacketDecoder2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder2.decode("\u047f\u04a1\u04a3\u0483\u04a7\u04c6\u04be\u04d4\u04c0\u048f\u04cd\u04c3\u04d1\u04cb\u0494\u04b9\u04db\u04da\u04d2\u04d8\u04d2\u04a7", (byte) 54, 67), PacketDecoder2.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Any lookup or descriptor failure is rethrown unchecked with the site name and type
         // appended.
         throw new RuntimeException(ErrorFactory.decode("\u04ba\u04c7\u04c6\u0489\u04c9\u04c5\u04c0\u04c9\u04d4\u04c3\u0490\u04c3\u04d1\u04d8\u04ce\u04c8\u04d6\u04dc\u0498\u0822\u0824\u082b\u0831\u0835\u082f\u0833\u0817\u081b\u04ad", (byte) 54, 68) + name + InlineTextDecoder.decode("\u0491", (byte) 54, 67) + type.toString(), e);
      }
   }

   protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
      // If the channel is inactive, nothing is read and nothing is output, so the buffer is left
      // untouched.
      if (ctx.channel().isActive()) {
         ProxyPacketProtocol proxyPacketProtocol = this.handlerSource.getSession().getProtocol();
         // A fresh factory is requested on every call, so the current protocol of the session is
         // always used.
         Packet2Kioto packetKioto = proxyPacketProtocol.createKiotoPacket(this.legacyMode);
         int readableBytes = in.readableBytes();
         // An empty buffer produces no packet.
         if (readableBytes != 0) {
            // The VarInt id decides which packet class the factory instantiates.
            int id = PacketIO.readVarInt(in);
            Packet2 packet = packetKioto.create(id);
            // The packet consumes its own fields. maxFrameSize is handed to it as its read limit.
            packet.read(in, this.maxFrameSize);
            // The readable bytes are treated as exactly one packet, so any byte left after read
            // means the packet did not match the data.
            if (in.isReadable()) {
               // The message lists the packet's simple class name, the id, the protocol, the
               // factory and the count of unread bytes. Each separator text is fetched through its
               // own string site.
               throw new QuietException(stringSite0(zeroKey, keyB ^ keyD) + packet.getClass().getSimpleName() + stringSite1(keyE, keyF ^ keyG) + id + stringSite2(keyH, keyI ^ keyJ) + proxyPacketProtocol + stringSite3(keyK, keyL ^ keyM) + packetKioto + stringSite4(keyN, keyO ^ keyP) + in.readableBytes());
            } else {
               // The packet goes out only after the whole buffer has been consumed.
               out.add(packet);
            }
         }
      }

   }

   // Fills the table of encrypted strings read by a(int, long)
   private static void loadEncodedStrings() {
      try {
         keyC = -3623621496020528354L;
         // Uses the same mask constant that a removes, so a and this method derive their keys the
         // same way.
         long keySeed = keyC ^ 0xeb335446d9aef93bL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keySeed >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(keySeed << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With variantCount fixed at 1, the loop body runs only for variant 0, which fills
         // indices 0 to 4.
         int variantCount = 1;
         for(int variant = 0; variant < variantCount; ++variant) {
            switch(variant) {
            case 0:
               encodedStrings[0] = LiteralDecoder.decode("\u0528\u050d\u0533\u053f\u0544\u054a\u054d\u0552\u0538\u0535\u0544\u0513\u055d\u055a\u052c\u0536\u0561\u0554\u0562\u0562\u0539\u0546\u052f\u0555\u0561\u0553\u0553\u0522\u054b\u0546\u0559\u0565\u054f\u0542\u0561\u0552\u054f\u0575\u0551\u0554\u0577\u0549\u054b\u055d\u057c\u0558\u0574\u053b\u056e\u0550\u053d\u056f\u0561\u055e\u054b\u054c", (byte) 28, 69);
               encodedStrings[1] = ConstantDecoder.decode("\u047e\u0478\u047d\u043c\u0473\u045c\u0472\u0481\u045f\u047b\u047a\u0451", (byte) 28, 67);
               encodedStrings[2] = TextUnmasker.decode("\u012a\u0130\u011d\u011c\u00f3\u0125\u0133\u0138\u0122\u0124\u0126\u012c\u0112\u00f8\u011e\u013a\u0134\u013c\u013d\u010d\u0143\u011d\u010a\u010b", (byte) 28, 66);
               encodedStrings[3] = CharShiftDecoder.decode("\u00ff\u00ee\u012c\u0110\u00ff\u0124\u0125\u00ef\u0112\u00f3\u0134\u013a\u0136\u0135\u013c\u010d\u012f\u0131\u0101\u00f9\u012c\u0143\u010a\u010b", (byte) 28, 66);
               encodedStrings[4] = PackedStringDecoder.decode("\u0130\u0103\u011f\u00ef\u010a\u010a\u00f3\u00f0\u00f0\u010d\u010b\u0117\u00f2\u00fd\u00f4\u012c\u00f6\u00fd\u00ff\u0135\u0136\u0101\u0117\u0148\u0143\u0146\u011b\u0103\u0140\u0122\u013e\u0119", (byte) 28, 66);
               continue;
            case 1:
               encodedStrings[0] = OffsetStringDecoder.decode("\u0107\u00ec\u0112\u011e\u0123\u0129\u012c\u0131\u0117\u0114\u0123\u00f2\u013c\u0139\u010b\u0115\u0140\u0133\u0141\u0141\u0118\u0125\u010e\u0134\u0140\u0132\u0132\u0101\u012a\u0125\u0138\u0144\u012e\u0121\u0140\u0131\u012e\u0154\u0130\u0133\u0156\u0128\u012b\u014b\u0112\u0114\u0150\u0151\u012f\u0157\u0120\u0153\u0153\u013d\u012a\u012b", (byte) 28, 66);
               encodedStrings[1] = MessageDecoder.decode("\u043d\u0443\u0471\u047f\u046e\u0446\u0482\u047f\u0462\u0469\u047e\u0451", (byte) 28, 68);
               encodedStrings[2] = ObscuredTextDecoder.decode("\u054b\u0551\u053e\u053d\u0514\u0546\u0554\u0559\u0543\u0545\u0545\u0554\u053e\u055c\u052d\u0531\u0532\u051b\u055e\u0530\u0542\u0552\u0566\u0550\u055c\u0545\u0566\u0547\u0555\u0528\u054b\u0530", (byte) 28, 69);
               encodedStrings[3] = StringTableDecoder.decode("\u00ff\u00ee\u012c\u0110\u00ff\u0124\u0125\u00ef\u0112\u00f3\u0134\u010e\u0117\u0118\u00f0\u0119\u012f\u0113\u00f9\u0139\u0113\u0118\u013d\u0143\u0104\u011c\u0115\u0114\u0104\u011b\u0106\u0119", (byte) 28, 65);
               encodedStrings[4] = StringDecoder14.decode("\u0551\u0524\u0540\u0510\u052b\u052b\u0514\u0511\u0511\u052e\u052c\u0538\u0513\u051e\u0515\u054d\u0517\u051e\u0520\u0556\u0557\u051c\u053d\u0553\u0559\u0555\u051d\u0565\u053b\u055a\u0562\u053a", (byte) 28, 70);
               continue;
            case 2:
               encodedStrings[0] = StringTableDecoder.decode("\u011a\u0128\u010a\u0101\u00f3\u0103\u0132\u0105\u010c\u00f1\u0106\u00ff", (byte) 28, 65);
               continue;
            case 3:
            default:
               continue;
            case 4:
               encodedStrings[0] = StringDecoder10.decode("\u0471\u0457\u0463\u043f\u0462\u0467\u0483\u0446\u0458\u0478\u0458\u0447\u046e\u0482\u0479\u0483\u0471\u0472\u047e\u0485\u044e\u046f\u045c\u045d", (byte) 28, 68);
               continue;
            }
         }

      } catch (Throwable thrown) {
         // Passes any failure out unchanged, checked exceptions included, so class initialization
         // fails with the original cause.
         throw rethrow(thrown);
      }
   }

   /**
    * The unchecked cast to T lets a checked Throwable escape without a throws clause. The method
    * never returns normally, and the RuntimeException return type exists only so callers can write
    * "throw".
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String stringSite0(int index, long key) {
      // Cell 0 holds this site's link result. Cell 1 is reserved for the bootstrap handle.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            // Links on first use by calling c with the lookup, a one-character site name and the
            // (int, long) to String type.
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
         } catch (LinkageError error) {
            // A link failure is stored too, so every later call rethrows the same error without
            // retrying.
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact requires the exact (int, long) to String signature, which site() has
         // already checked against the target.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Rethrows whatever the target throws, checked exceptions included, without wrapping it.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * The handle to c is looked up once and shared by all five string sites through cell 1.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            // Resolves c by name with the (Lookup, String, MethodType) to Object type from
            // bootstrapType.
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PacketDecoder2.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflection failures are converted to the matching LinkageError before being cached.
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches c's signature so findStatic can resolve it.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      MethodType type = MethodType.methodType(Object.class, parameters);
      return type;
   }

   /**
    * Matches the signature of a, so the linked target takes an index and a key.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      MethodType type = MethodType.methodType(String.class, parameters);
      return type;
   }

   /**
    * Same pattern as stringSite0, but uses cell 2 and its own site name. stringSite2 to
    * stringSite4 use cells 3 to 5.
    */
   private static String stringSite1(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String stringSite2(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String stringSite3(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String stringSite4(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   static {
      // Each key field is stored as the bit-reversed form of a literal, and only the values after
      // reversal are used.
      keyD = Long.reverse(4899916394579099648L);
      keyF = Long.reverse(8703308110597615027L);
      keyG = Long.reverse(4899916394579099648L);
      keyI = Long.reverse(8703308110597615027L);
      keyJ = Long.reverse(4899916394579099648L);
      keyL = Long.reverse(8703308110597615027L);
      keyM = Long.reverse(4899916394579099648L);
      keyO = Long.reverse(8703308110597615027L);
      keyP = Long.reverse(4899916394579099648L);
      stringCount = 1610612736 >>> 60 | 1610612736 << ~60 + 1;
      decodedCount = Integer.reverse(-1610612736);
      encodedCount = Integer.reverse(-1610612736);
      // Both tables get decodedCount and encodedCount slots respectively. The table fills below
      // write indices 0 to 4.
      decodedStrings = new String[decodedCount];
      encodedStrings = new String[encodedCount];
      keyK = Integer.reverse(-1073741824);
      keyN = Integer.reverse(536870912);
      zeroKey = Integer.reverse(0);
      keyH = (1024 >>> 201 | 1024 << -201) & ~0;
      keyB = Long.reverse(8703308110597615027L);
      keyE = Integer.reverse(Integer.MIN_VALUE);
      // Must run last, because it needs encodedStrings to be allocated and it sets keyC itself.
      loadEncodedStrings();
   }

   /**
    * Holds the one-time result of linking a value or site: either the linked object or the
    * LinkageError that linking raised.
    */
   private static final class CallSiteLinkage {
      /**
       * Six slots: 0 and 2 to 5 for the string sites, 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<PacketDecoder2.CallSiteLinkage> cells;
      /**
       * Null when error is set.
       */
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps the first stored result, so if two threads link at once, both get back
       * the same entry.
       */
      static PacketDecoder2.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new PacketDecoder2.CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cached failure is thrown again on every access rather than returning null.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with (lookup, name, type), then requires a CallSite whose target type
       * equals arguments[2]. Otherwise it throws ClassCastException or WrongMethodTypeException.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return made;
               }
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            // Errors pass through as they are, and any other throwable is wrapped in
            // BootstrapMethodError.
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts a bootstrap only if it takes at least two parameters and the first is a Lookup. It
       * then passes the result through an identity handle for the class in arguments[2], which
       * casts it to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * If the reflective exception already carries a LinkageError cause, that cause is returned
       * as is. Otherwise a specific LinkageError is built.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            // The later checks override the default IncompatibleClassChangeError, so the most
            // specific matching error type wins.
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // Uses the underlying cause if there is one, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked-throw trick as rethrow, used for exceptions raised by invoked targets.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }

      static {
         // Created before any stringSite call can read it, since this initializer runs when the
         // nested class is first used.
         cells = new AtomicReferenceArray<>(6);
      }
   }
}
