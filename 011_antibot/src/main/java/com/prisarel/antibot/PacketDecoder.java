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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketDecoder extends ByteToMessageDecoder {
   private static int seedD;
   private static int cipherKeySeed;
   private static int seedP;
   private static int limitTable;
   private static int seedO;
   private static long stringKeyHigh;
   private static String[] decodedStrings;
   private static String[] encodedStrings;
   private static int seedG;
   private static long stringKeyLow;
   private static long maskKeyHigh;
   private static long stringKeySeed;
   private static int intSeedF;
   private static int zeroFlag;
   private static long maskKeyMid;
   private static int intSeedI;
   private static long maskKeySeed;
   private static long maskKeyLow;
   private static long cipherKey;
   private static int defaultThreshold = Integer.reverse(0);

   private int mode;
   private final ConnectionState owner;
   private final boolean strict;

   static {
      stringKeyHigh = Long.reverse(-4922474859275505413L);
      // Each "x >>> n | x << ~n + 1" is Integer.rotateRight(x, n), since ~n + 1 equals -n and int
      // shifts use only the low five bits of the distance. For example, 225 & 31 is 1, so 2
      // rotated right gives 1, and "& ~0" leaves values unchanged.
      cipherKeySeed = 2 >>> 225 | 2 << ~225 + 1;
      seedD = Integer.reverse(-1);
      stringKeySeed = Long.reverse(-4922474859275505413L);
      intSeedF = (1 >>> 95 | 1 << ~95 + 1) & ~0;
      seedG = (-1 >>> 92 | -1 << ~92 + 1) & ~0;
      stringKeyLow = Long.reverse(-4922474859275505413L);
      intSeedI = (3 >>> 160 | 3 << ~160 + 1) & ~0;
      maskKeyMid = Long.reverse(-1031364781227396869L);
      maskKeyHigh = Long.reverse(5332261958806667264L);
      zeroFlag = 8192 >>> 11 | 8192 << ~11 + 1;
      maskKeySeed = Long.reverse(-1031364781227396869L);
      maskKeyLow = Long.reverse(5332261958806667264L);
      seedO = Integer.reverse(-1610612736);
      seedP = Integer.reverse(-1610612736);
      limitTable = (167772160 >>> 217 | 167772160 << -217) & ~0;
      // Both arrays must have the same length because a() indexes them with the same index.
      // Integer.reverse(-1610612736) gives 5, and limitTable below also works out to 5, which
      // matches the slots 0 to 4 that initStringTable fills.
      decodedStrings = new String[seedP];
      encodedStrings = new String[limitTable];
      // This must run after both arrays are allocated, because it writes into encodedStrings.
      initStringTable();
   }

   // Bootstrap for the string call sites; resolved by the name "c" in bootstrapHandle().
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // asType adapts the found method to the requested type. Any failure is rethrown as a
         // RuntimeException that carries the site name and type.
         return new MutableCallSite(
            lookup.findStatic(PacketDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE.decode("\u04f7\u0519\u051b\u04fb\u051f\u053e\u0536\u054c\u0538\u0507\u0545\u053b\u0549\u0543\u050c\u0531\u0553\u0552\u054a\u0550\u054a\u051f", (byte)94, 67), PacketDecoder.class.getClassLoader()))
               .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(
            LiteralDecoderNine.unscramble("\u019e\u01ab\u01aa\u016d\u01ad\u01a9\u01a4\u01ad\u01b8\u01a7\u0174\u01a7\u01b5\u01bc\u01b2\u01ac\u01ba\u01c0\u017c\u0506\u0508\u050f\u0515\u0519\u0513\u0517\u04fb\u04ff\u0191", (byte)94, 66) + name + StringDecoderC.decode("\u0509", (byte)94, 67) + type.toString(),
            e
         );
      }
   }

   public void setMode(int value) {
      this.mode = value;
   }

   // Decrypts and caches an entry of the string table; resolved by the name "a" in c().
   private static String a(int arrayIndex, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long seedVal = seed ^ 0x52L ^ 0x9494dda7e2f40c9eL;
      // A null slot means the entry has not been decrypted yet. The first call fills it and later
      // calls return the cached string without touching the cipher.
      if (decodedStrings[arrayIndex] == null) {
         Cipher desCipher;
         SecretKeyFactory keyFactory;
         try {
            desCipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderE.unmask("\u0146\u0153\u0152\u0115\u0155\u0151\u014c\u0155\u0160\u014f\u011c\u014f\u015d\u0164\u015a\u0154\u0162\u0168\u0124\u04ae\u04b0\u04b7\u04bd\u04c1\u04bb\u04bf\u04a3\u04a7", (byte)50, 65));
         }

         byte[] keyBytes = new byte[8];
         // The key is the eight bytes of seedVal in big-endian order. For example,
         // 0x0102030405060708L gives the bytes 01 through 08.
         keyBytes[0] = (byte)((int)(seedVal >>> 56));

         for (int b = 1; b < 8; b++) {
            // Shifting left by b * 8 and then right by 56 isolates byte b, counting from the most
            // significant byte.
            keyBytes[b] = (byte)((int)(seedVal << b * 8 >>> 56));
         }

         DESKeySpec spec = new DESKeySpec(keyBytes);
         SecretKey secretKey = keyFactory.generateSecret(spec);
         IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is all zero bytes, so the same seed always
         // decrypts a given entry to the same text.
         desCipher.init(2, secretKey, ivSpec);
         byte[] decoded = Base64.getDecoder().decode(encodedStrings[arrayIndex]);
         byte[] decrypted = desCipher.doFinal(decoded);
         decodedStrings[arrayIndex] = new String(decrypted, StandardCharsets.UTF_8);
      }

      return decodedStrings[arrayIndex];
   }

   public PacketDecoder(ConnectionState owner, boolean strict) {
      // New decoders start in mode seedO, which Integer.reverse(-1610612736) makes 5, until
      // setMode changes it.
      this.mode = seedO;
      this.owner = owner;
      this.strict = strict;
   }

   protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
      // On an inactive channel nothing is read or added, so the bytes stay in the buffer and this
      // decoder makes no progress on them.
      if (ctx.channel().isActive()) {
         BotState session = this.owner.getSession().getBotState();
         PacketReaderFactory factory = session.getReaderFactory(this.strict);
         // An empty buffer produces no packet and no error.
         if (in.readableBytes() != 0) {
            int packetId = PacketIO.readVarInt(in);
            Packet packet = factory.create(packetId);
            // The reader gets the current mode, so setMode changes how every later packet on this
            // decoder is read.
            packet.read(in, this.mode);
            // Leftover bytes after packet.read mean the reader did not consume the whole packet,
            // so the buffer must hold exactly one packet; the message lists the packet class, id,
            // session, factory and the count of unread bytes.
            if (in.isReadable()) {
               String prefix = decryptSite0(defaultThreshold, stringKeyHigh);
               throw new QuietException(
                  prefix
                     + packet.getClass().getSimpleName()
                     + decryptSite1(cipherKeySeed & seedD, stringKeySeed)
                     + packetId
                     + decryptSite2(intSeedF & seedG, stringKeyLow)
                     + session
                     + decryptSite3(intSeedI, maskKeyMid ^ maskKeyHigh)
                     + factory
                     + decryptSite4(zeroFlag, maskKeySeed ^ maskKeyLow)
                     + in.readableBytes()
               );
            }

            out.add(packet);
         }
      }
   }

   private static void initStringTable() {
      try {
         cipherKey = -2373985636192619121L;
         long key = cipherKey ^ 0x9494dda7e2f40c9eL;
         Cipher desCipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         DESKeySpec spec = new DESKeySpec(keyBytes);
         SecretKey secretKey = keyFactory.generateSecret(spec);
         IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
         desCipher.init(2, secretKey, ivSpec);
         int cycle = 1;
         int index = 0;

         while (true) {
            while (index < cycle) {
               // Case 0 fills all five encodedStrings slots, and the outer loop returns after a
               // single pass.
               switch (index) {
                  case 0:
                     encodedStrings[0] = LiteralDecoderNine.decipher(
                        "\u04a7\u04e6\u04bb\u04a8\u04c1\u04ae\u04aa\u04c7\u04ef\u04f7\u04d1\u04e4\u04ac\u04d8\u04d3\u04fe\u04bc\u04d9\u04b2\u0500\u04d9\u0500\u04d1\u04c1\u04d2\u04be\u04e2\u04c5\u04c2\u04d8\u04fc\u04f8\u04c7\u04da\u04da\u04f2\u0508\u04ec\u04dd\u04ed\u0505\u0518\u04eb\u04d1\u04ec\u04eb\u04e6\u0509\u04ed\u04fc\u04d9\u0514\u04fd\u04fb\u04e8\u04e9", (byte)64, 68
                     );
                     encodedStrings[1] = StringDecoderB2.decode("\u04b9\u04e7\u04a6\u04c4\u04a8\u04c2\u04ab\u04af\u04c7\u04c4\u04c4\u04bd", (byte)64, 67);
                     encodedStrings[2] = StringDecoderF4.restore("\u054b\u0572\u0548\u0535\u055a\u054e\u0576\u0565\u0577\u053a\u055a\u0571\u0582\u0556\u0581\u056f\u0553\u057c\u0567\u0555\u0553\u0552\u054f\u0550", (byte)64, 70);
                     encodedStrings[3] = StringDecoderF4.restore("\u0542\u0528\u0541\u0551\u056e\u0537\u0578\u055c\u053d\u056e\u056f\u0569\u0556\u0542\u054b\u0558\u0542\u057f\u0580\u055a\u055b\u0578\u054f\u0550", (byte)64, 70);
                     encodedStrings[4] = ChatStrings.restore("\u054a\u053e\u0537\u0540\u0572\u0533\u0548\u053a\u0551\u054f\u0547\u056e\u0557\u0551\u057f\u0570\u0564\u0578\u0547\u0572\u0574\u0542\u055e\u055b\u0547\u0564\u0586\u0548\u0562\u058c\u054d\u0567", (byte)64, 70);
                     break;
                  case 1:
                     encodedStrings[0] = StringDecoderD2.unmask("\u0131\u0170\u0145\u0132\u014b\u0138\u0134\u0151\u0179\u0181\u015b\u016e\u0136\u0162\u015d\u0188\u0146\u0163\u013c\u018a\u0163\u018a\u015b\u014b\u015c\u0148\u016c\u014f\u014c\u0162\u0186\u0182\u0151\u0164\u0164\u017c\u0192\u0176\u0167\u0177\u018f\u01a2\u0174\u015b\u016f\u0195\u016e\u01a0\u0179\u0166\u019a\u0167\u01aa\u019b\u0172\u0173", (byte)64, 65);
                     encodedStrings[1] = StringDecoderD.unshift("\u0574\u0541\u0573\u0536\u0553\u057a\u0547\u0550\u056b\u056d\u0569\u0544", (byte)64, 69);
                     encodedStrings[2] = StringDecoder6.decipher("\u04c4\u04eb\u04c1\u04ae\u04d3\u04c7\u04ef\u04de\u04f0\u04b3\u04d2\u04b3\u04c4\u04b5\u04b8\u04cd\u04bd\u04cb\u04d5\u04f4\u04bb\u0504\u04d3\u04e4\u04bf\u04c1\u04de\u0506\u04d3\u04dc\u04fb\u04fe", (byte)64, 68);
                     encodedStrings[3] = StringDecoderC2.unmask("\u0145\u012b\u0144\u0154\u0171\u013a\u017b\u015f\u0140\u0171\u0171\u0176\u0172\u0157\u017d\u0153\u015f\u013b\u0141\u0158\u0146\u016b\u017f\u0145\u017c\u018c\u0171\u0162\u018f\u0187\u0180\u018a", (byte)64, 65);
                     encodedStrings[4] = StringDecoderC2.decode("\u04c3\u04b7\u04b0\u04b9\u04eb\u04ac\u04c1\u04b3\u04ca\u04c8\u04c0\u04e7\u04d0\u04ca\u04f8\u04e9\u04dd\u04f1\u04c0\u04eb\u04ed\u04b9\u04d4\u04fa\u04f0\u0505\u04dc\u04e8\u04dc\u04f5\u04e2\u04ea", (byte)64, 67);
                     break;
                  case 2:
                     encodedStrings[0] = StringCipherB.unscramble("\u0150\u0159\u016f\u0168\u0159\u0175\u0139\u0173\u015b\u016e\u0170\u017c\u0175\u0165\u0159\u0174\u0168\u0147\u015a\u0186\u018b\u0179\u0159\u014e\u0161\u018f\u0189\u0172\u018c\u016c\u0184\u0197", (byte)64, 66);
                     break;
                  case 4:
                     encodedStrings[0] = StringDecoderD.unscramble(
                        "\u0179\u014a\u0137\u012d\u0176\u0177\u0177\u017c\u014a\u016d\u017f\u0180\u0173\u0137\u0179\u013e\u013a\u0173\u0160\u015f\u0175\u017a\u018a\u0141\u0158\u0170\u014d\u0150\u0169\u0192\u017f\u018f", (byte)64, 66
                     );
                     break;
                  default:
                     break;
               }

               index++;
            }

            return;
         }
      } catch (Throwable thrown) {
         // Any failure while building the table escapes the static initializer unchanged, which
         // then fails class initialization.
         throw rethrow(thrown);
      }
   }

   /**
    * T is inferred as RuntimeException, so checked exceptions are rethrown as they are, without
    * wrapping. Returning RuntimeException lets callers write "throw rethrow(x)" so the compiler
    * sees that the path ends there.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String decryptSite0(int index, long seed) {
      // Cell 0 caches this site's linkage. A failed link is stored as its LinkageError and
      // rethrown on every later call instead of being retried.
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(
               0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null
            );
         } catch (LinkageError linkageError) {
            linkage = CallSiteLinkage.keep(0, null, linkageError);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String type that decryptType() builds. Changing
         // the argument types here throws WrongMethodTypeException.
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable target) {
         // Throwables from the target, checked ones included, propagate unchanged.
         throw CallSiteLinkage.pass(target);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the bootstrap handle and is shared by all five decryptSite methods, which use
      // cells 0 and 2 to 5.
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(
               1, MethodHandles.lookup().findStatic(PacketDecoder.class, "c", bootstrapType()), null
            );
         } catch (ReflectiveOperationException reflectiveOperationException) {
            // Reflection failures are turned into the matching LinkageError so they are cached and
            // rethrown like any other link failure.
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
         } catch (LinkageError linkageError) {
            linkage = CallSiteLinkage.keep(1, null, linkageError);
         }
      }

      return (MethodHandle)linkage.get();
   }

   /**
    * This must match the signature of c exactly, or findStatic fails with NoSuchMethodException.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decryptSite1(int index, long seed) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(
               2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null
            );
         } catch (LinkageError linkageError) {
            linkage = CallSiteLinkage.keep(2, null, linkageError);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable target) {
         throw CallSiteLinkage.pass(target);
      }
   }

   private static String decryptSite2(int index, long seed) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(
               3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null
            );
         } catch (LinkageError linkageError) {
            linkage = CallSiteLinkage.keep(3, null, linkageError);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable target) {
         throw CallSiteLinkage.pass(target);
      }
   }

   private static String decryptSite3(int index, long seed) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(
               4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null
            );
         } catch (LinkageError linkageError) {
            linkage = CallSiteLinkage.keep(4, null, linkageError);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable target) {
         throw CallSiteLinkage.pass(target);
      }
   }

   private static String decryptSite4(int index, long seed) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(
               5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null
            );
         } catch (LinkageError linkageError) {
            linkage = CallSiteLinkage.keep(5, null, linkageError);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable target) {
         throw CallSiteLinkage.pass(target);
      }
   }

   /**
    * Holds either a linked value or the LinkageError from linking it, never both.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<PacketDecoder.CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static PacketDecoder.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet means the first stored result wins; a thread that loses the race returns
         // the winner's entry instead of its own.
         cells.compareAndSet(cell, null, new PacketDecoder.CallSiteLinkage(value, error));
         return cells.get(cell);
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
            if (made instanceof CallSite) {
               // arguments[2] is the requested MethodType, so a call site of any other type is
               // rejected.
               if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               }

               return made;
            }

            // This and the WrongMethodTypeException above are not Errors, so the catch below wraps
            // them in BootstrapMethodError. Errors pass through unwrapped.
            throw new ClassCastException();
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap must take a Lookup first and at least two parameters. The result is
            // cast to the Class in arguments[2], and a mismatch surfaces wrapped in
            // BootstrapMethodError.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object made = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
            }

            throw new BootstrapMethodError();
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as it is. Otherwise the error type follows the
         // exception type, and the cause is the original cause, or the exception itself when that
         // is null.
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
       * Same unchecked rethrow as PacketDecoder.rethrow, used for Throwables from call-site
       * targets.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
