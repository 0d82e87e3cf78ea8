/*
 * Screens each new Netty channel through the context's filter. A rejected channel gets a drop
 * handler placed first in its pipeline. A second check, run later on the channel's event loop,
 * then either logs and closes the channel or removes the drop handler. Log texts are stored as
 * Base64 ciphertext in encodedStrings, filled once by the static initializer, and decrypted lazily
 * into decodedCache by a(int, long). The wrappers decryptA to decryptD reach that method through a
 * MutableCallSite built by the bootstrap c. Each wrapper links once and keeps either the site or
 * its LinkageError in its own CallLinkage cell.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.SocketAddress;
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
 * As a ChannelInitializer, it has initChannel called by Netty once per registered channel, after
 * which Netty removes it from that channel's pipeline.
 */
class BotCheckInitializer extends ChannelInitializer<Channel> {
   /**
    * Set at the start of initEncryptedStrings and XORed there with a fixed constant to form the
    * key value.
    */
   private static long keyLong;
   /**
    * Supplies the disabled flag and the filter read by initChannel and by its deferred re-check.
    */
   final AntiBotContext context;
   // Cache indices, key halves and argument counts for the decrypted log messages
   private static int errorIndex = Integer.reverse(0);
   private static long errorKeyHigh = Long.reverse(4932331038865674061L);
   private static long errorKeyLow = Long.reverse(8646911284551352320L);
   private static int errorArgCount = (0 >>> 197 | 0 << -197) & ~0;
   /**
    * Int shift distances are taken mod 32, which is how all these expressions reduce: 2 >>> 33
    * shifts by 1 giving 1, and 2 << -33 shifts by 31 and overflows to 0, so the index is 1.
    */
   private static int exceptionIndex = 2 >>> 33 | 2 << ~33 + 1;
   private static long exceptionKey = Long.reverse(4355870286562250573L);
   private static int exceptionArgCount = Integer.reverse(0);
   private static int nullCountJ = Integer.reverse(1073741824);
   private static long prefixKeyHigh = Long.reverse(4932331038865674061L);
   private static long prefixKeyLow = Long.reverse(8646911284551352320L);
   private static int seedM = Integer.reverse(-1073741824);
   private static long flagN = Long.reverse(4932331038865674061L);
   private static long maskO = Long.reverse(8646911284551352320L);
   private static int maskP = (0 >>> 61 | 0 << ~61 + 1) & ~0;
   private static int seedQ = (1024 >>> 232 | 1024 << -232) & ~0;
   private static int countR = Integer.reverse(536870912);
   /**
    * 2097152 is 2^21; >>> 149 shifts by 21 giving 1, and << -149 shifts by 11 and overflows to 0,
    * so the handler array in initChannel has exactly one slot, at zeroIndex 0.
    */
   private static int handlerCount = 2097152 >>> 149 | 2097152 << -149;
   private static int zeroIndex = 0 >>> 40 | 0 << -40;
   /**
    * 1024 >>> 232 shifts by 8 giving 4, and 1024 << -232 shifts by 24 and overflows, so there are
    * four slots; a null slot means that text has not been decrypted yet.
    */
   private static String[] decodedCache = new String[seedQ];
   /**
    * Integer.reverse(2^29) is 4, matching slots 0 to 3 filled in round 0. The indices used by
    * callers are errorIndex 0, exceptionIndex 1, nullCountJ reverse(2^30) = 2 and seedM
    * reverse(0xC0000000) = 3, all in range.
    */
   private static String[] encodedStrings = new String[countR];

   static {
      // Runs once during class initialization, so encodedStrings is filled before any call to a
      // can read it. A failure here escapes class initialization and leaves the class unusable.
      initEncryptedStrings();
   }

   /**
    * Stores the shared context as given; the constructor does no checks.
    */
   BotCheckInitializer(AntiBotContext context) {
      this.context = context;
   }

   private static void initEncryptedStrings() {
      try {
         keyLong = -5552062586799469022L;
         // The 64-bit key value; its eight bytes become the cipher key below.
         long nonce = keyLong ^ 0x3299f424d4196f47L;
         Cipher cp = Cipher.getInstance(
            new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8)
         );
         SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
         byte[] key = new byte[8];
         // Bytes are taken most significant first; for a value 0x0102030405060708 the key would be
         // {1, 2, 3, 4, 5, 6, 7, 8}.
         key[0] = (byte)(nonce >>> 56);

         for (int i = 1; i < 8; i++) {
            // Shifting left by i*8 drops the i higher bytes, and >>> 56 then keeps the next one as
            // the low byte.
            key[i] = (byte)(nonce << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE, with an eight-byte IV of zeros.
         cp.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

         // Only the first round runs
         for (int round = 0; round < (0 >>> 32 | 0 << -32) + (1 >>> 32 | 1 << -32); round++) {
            switch (round) {
               case 0:
                  // The strings are passed, with the byte and char arguments, to helper
                  // unscramblers; the results are the Base64 ciphertexts that a later decodes.
                  encodedStrings[0] = EncodedStringsC.unscramble(
                     "\u042d\u0459\u0455\u0459\u0418\u0451\u0431\u041f\u042d\u045d\u0440\u0422\u0443\u0462\u0443\u0455\u0427\u045e\u0425\u0458\u0443\u0439\u0430\u042a\u0453\u046e\u0435\u0472\u0431\u0478\u0471\u0442\u045b\u046e\u0465\u0472\u0436\u0468\u0433\u047f\u046e\u0484\u047b\u044a", (byte)15, 'C'
                  );
                  encodedStrings[1] = EncodedStringsA.unscramble(
                     "\u0437\u044b\u0452\u043a\u041f\u0419\u0458\u045e\u0453\u0430\u043a\u0456\u0422\u0420\u0457\u0422\u045d\u0442\u045f\u045a\u0464\u0438\u042f\u0461\u042c\u046e\u0460\u044e\u0456\u0458\u0474\u0463\u047a\u0452\u043b\u047b\u044a\u0452\u0462\u047a\u046f\u0479\u0483\u0451\u0457\u0488\u0445\u0485\u047e\u046b\u0477\u0463\u0478\u0486\u044a\u0462\u044d\u0482\u0468\u0462\u0452\u0486\u0458\u0477\u0490\u0499\u049e\u0466\u045a\u047e\u0480\u048e\u048d\u0470\u048f\u046a",
                     (byte)15,
                     'C'
                  );
                  encodedStrings[2] = EncodedStringTable7.decode(
                     "\u00e8\u0114\u0110\u0114\u00d3\u010c\u00ec\u00da\u00e8\u0118\u00fb\u00dd\u00fe\u011d\u00fe\u0110\u00e2\u0119\u00e0\u0113\u00fe\u00f4\u00eb\u00e5\u010e\u0129\u00f0\u012d\u00ec\u0133\u012c\u00fd\u0116\u0129\u0120\u012d\u00f1\u0123\u00ee\u013a\u0129\u013f\u0136\u0105", (byte)15, 'A'
                  );
                  encodedStrings[3] = EncodedStringTable3.decode("\u00f5\u00f0\u010b\u00f4\u010f\u00e3\u0108\u00f3\u011f\u00f0\u011c\u010e\u00d4\u0113\u010d\u0102\u0126\u0105\u00da\u0107\u00e0\u00f7\u00f7\u0125\u00e8\u0101\u012b\u010b\u011d\u0109\u00f2\u0111", (byte)15, 'A');
                  break;
               case 1:
                  encodedStrings[0] = EncodedStringTable4.unscramble(
                     "\u042d\u0459\u0455\u0459\u0418\u0451\u0431\u041f\u042d\u045d\u0440\u0422\u0443\u0462\u0443\u0455\u0427\u045e\u0425\u0458\u0443\u0439\u0430\u042a\u0453\u046e\u0435\u0472\u0431\u0478\u0471\u0442\u045a\u045d\u045d\u0438\u045f\u044d\u044e\u043b\u0470\u0453\u043e\u0458\u0442\u0467\u047f\u0442\u0487\u047c\u0463\u045d\u046d\u0458\u0455\u0456", (byte)15, 'C'
                  );
                  encodedStrings[1] = CredentialTexts.reveal(
                     "\u0437\u044b\u0452\u043a\u041f\u0419\u0458\u045e\u0453\u0430\u043a\u0456\u0422\u0420\u0457\u0422\u045d\u0442\u045f\u045a\u0464\u0438\u042f\u0461\u042c\u046e\u0460\u044e\u0456\u0458\u0474\u0463\u047a\u0452\u043b\u047b\u044a\u0452\u0462\u047a\u046f\u0479\u0483\u0451\u0457\u0488\u0445\u0485\u047e\u046b\u0477\u0463\u0478\u0486\u044a\u0462\u044d\u0482\u0468\u0462\u0452\u0486\u0458\u0477\u0468\u048e\u049c\u045e\u046f\u0458\u045a\u049e\u045d\u04a3\u0475\u046a", (byte)15, 'D'
                  );
                  encodedStrings[2] = EncodedStringsA.unmask(
                     "\u00e8\u0114\u0110\u0114\u00d3\u010c\u00ec\u00da\u00e8\u0118\u00fb\u00dd\u00fe\u011d\u00fe\u0110\u00e2\u0119\u00e0\u0113\u00fe\u00f4\u00eb\u00e5\u010e\u0129\u00f0\u012d\u00ec\u0133\u012c\u00fd\u0123\u0137\u0102\u0116\u0113\u0112\u0126\u0116\u0110\u010a\u012f\u0136\u00fa\u00fe\u013c\u010f\u0130\u0111\u011d\u0120\u0116\u0123\u0110\u0111", (byte)15, 'B'
                  );
                  encodedStrings[3] = EncodedStringsF.decode("\u00f5\u00f0\u010b\u00f4\u010f\u00e3\u0108\u00f3\u011f\u00f0\u011c\u010e\u00d4\u0113\u010d\u0102\u0126\u0105\u00da\u0107\u00e0\u00ff\u0105\u00e8\u010f\u011a\u0123\u0104\u00e4\u0120\u0104\u0112", (byte)15, 'A');
                  break;
               case 2:
                  encodedStrings[0] = StringDecoderI.unscramble("\u041b\u044d\u045c\u043c\u041e\u0419\u0432\u041c\u0451\u0453\u0424\u042a", (byte)15, 'C');
                  break;
               case 4:
                  encodedStrings[0] = EncodedStringTable1.decode("\u00cd\u0112\u0110\u00d3\u00d1\u0115\u00f3\u0111\u00f7\u00fe\u00db\u00e5", (byte)15, 'A');
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable t) {
         // rethrow throws t unchanged, checked or not; the throw keyword only tells the compiler
         // that this path ends.
         throw rethrow(t);
      }
   }

   /**
    * The channel is closed before logging, so a failure in the logger cannot keep it open. The
    * text comes from slot 1, and exceptionArgCount is 0, so the argument array is empty.
    */
   public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
      ctx.close();
      ErrorLogger.logException(decryptA(exceptionIndex, exceptionKey), cause, new Object[exceptionArgCount]);
   }

   protected void initChannel(Channel channel) {
      try {
         // When disabled, the channel is left untouched and no filter call is made.
         if (!this.context.disabled) {
            SocketAddress remoteAddress = channel.remoteAddress();
            // If the channel reports no remote address, the parent channel's local address is
            // passed to the filter instead.
            if (remoteAddress == null) {
               remoteAddress = channel.parent().localAddress();
            }

            // The lambda needs an effectively final variable, and remoteAddress may be reassigned
            // above.
            SocketAddress finalRemoteAddress = remoteAddress;
            if (!this.context.filter.isAllowed(channel, remoteAddress)) {
               ChannelPipeline pipeline = channel.pipeline();
               // The drop handler goes first so that it sees inbound events before any later
               // handler while the verdict is pending.
               ChannelHandler[] handlers = new ChannelHandler[handlerCount];
               handlers[zeroIndex] = BotDropHandler.INSTANCE;
               pipeline.addFirst(handlers);
               // The re-check runs on the channel's own event loop after initChannel returns, and
               // asks the filter again with the same address. A verdict that flips to allowed in
               // between lets the channel through.
               channel.eventLoop().execute(() -> {
                  if (!this.context.filter.isAllowed(channel, finalRemoteAddress)) {
                     // The message is the text from slot 2, then the channel's string form, then
                     // the text from slot 3. maskP is 0, so there are no format arguments.
                     ErrorLogger.logMessage(
                        decryptB(nullCountJ, prefixKeyHigh ^ prefixKeyLow)
                           + channel
                           + decryptC(seedM, flagN ^ maskO),
                        new Object[maskP]
                     );
                     channel.close();
                  } else {
                     // Removal is by handler class. Netty's remove throws if no such handler is
                     // present.
                     channel.pipeline().remove(BotDropHandler.class);
                  }
               });
            }
         }
      } catch (Exception e) {
         // Any exception from the screening is logged with the slot 0 text plus the channel and is
         // not rethrown. Exceptions thrown later inside the lambda are outside this try.
         ErrorLogger.logException(
            decryptD(errorIndex, errorKeyHigh ^ errorKeyLow) + channel,
            e,
            new Object[errorArgCount]
         );
      }
   }

   // Decrypts and caches encodedStrings[i]; looked up by name from the bootstrap c
   private static String a(int i, long nonce) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's value is XORed with two fixed constants before its bytes form the key, so
      // equal inputs give equal keys.
      nonce ^= 0x1eL ^ 0x3299f424d4196f47L;
      // Decryption happens only on the first request for an index. An index outside 0 to 3 fails
      // with ArrayIndexOutOfBoundsException.
      if (decodedCache[i] == null) {
         Cipher cp;
         SecretKeyFactory skf;
         try {
            cp = Cipher.getInstance(
               new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8)
            );
            skf = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failure to obtain the cipher or key factory becomes an unchecked exception with a
            // fixed message.
            throw new RuntimeException(
               CipherErrors.decode("\u0140\u014d\u014c\u010f\u014f\u014b\u0146\u014f\u015a\u0149\u0116\u0149\u0157\u015e\u0154\u014e\u015c\u0162\u011e\u04a5\u04a3\u04b9\u04b3\u0488\u04bb\u04b0\u04ae\u04b4", (byte)47, 'A')
            );
         }

         byte[] key = new byte[8];
         key[0] = (byte)(nonce >>> 56);

         // Same byte order as in initEncryptedStrings: the most significant byte goes to key[0].
         for (int k = 1; k < 8; k++) {
            key[k] = (byte)(nonce << k * 8 >>> 56);
         }

         cp.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
         // The stored text is Base64-decoded, decrypted, and read as UTF-8. Bad padding or a wrong
         // key surfaces as the declared checked exceptions.
         decodedCache[i] = new String(cp.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
      }

      return decodedCache[i];
   }

   // Call-site bootstrap linking to a(int, long); looked up by name
   private static Object c(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
      try {
         // The target handle is adapted with asType to invokedType, so an invokeExact made with
         // the site's declared type matches. The target is fixed at link time.
         return new MutableCallSite(
            caller.findStatic(
               BotCheckInitializer.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(
                  DescriptorStrings.unscramble(
                     "\u048b\u04ad\u04af\u048f\u04b3\u04d2\u04ca\u04e0\u04cc\u049b\u04d9\u04cf\u04dd\u04d7\u04a0\u04c5\u04e7\u04e6\u04de\u04e4\u04de\u04b3",
                     (byte)58,
                     'C'
                  ),
                  BotCheckInitializer.class.getClassLoader()
               )
            ).asType(invokedType)
         );
      } catch (Exception e) {
         // The message carries the requested name and type, and the original exception is chained
         // as the cause.
         throw new RuntimeException(
            EncodedStringTable3.decode("\u0156\u0163\u0162\u0125\u0165\u0161\u015c\u0165\u0170\u015f\u012c\u015f\u016d\u0174\u016a\u0164\u0172\u0178\u0134\u04bb\u04b9\u04cf\u04c9\u049e\u04d1\u04c6\u04c4\u04ca\u0149", (byte)58, 'A') + invokedName + EncodedStringsF.reveal("\u049d", (byte)58, 'D') + invokedType.toString(),
            e
         );
      }
   }

   /**
    * The cast to T is erased, so checked exceptions escape without being declared. The return type
    * lets callers write throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
   }

   private static String decryptA(int p0, long p1) {
      // Cell 0 holds this wrapper's linked call site, or the LinkageError from linking it.
      BotCheckInitializer.CallLinkage link = BotCheckInitializer.CallLinkage.cells.get(0);
      if (link == null) {
         try {
            link = BotCheckInitializer.CallLinkage.keep(
               0,
               BotCheckInitializer.CallLinkage.site(
                  bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()
               ),
               null
            );
         } catch (LinkageError error) {
            // Storing the error makes every later call rethrow the same LinkageError instead of
            // linking again.
            link = BotCheckInitializer.CallLinkage.keep(0, null, error);
         }
      }

      try {
         // The String cast makes the symbolic type (int, long)String, which invokeExact requires
         // to match the target exactly; a mismatch throws WrongMethodTypeException.
         return (String)((CallSite)link.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         // Whatever the target throws, including checked exceptions, is rethrown unchanged.
         throw BotCheckInitializer.CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the handle to bootstrap c that all four wrappers share.
      BotCheckInitializer.CallLinkage link = BotCheckInitializer.CallLinkage.cells.get(1);
      if (link == null) {
         try {
            link = BotCheckInitializer.CallLinkage.keep(
               1,
               MethodHandles.lookup().findStatic(BotCheckInitializer.class, "c", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            // Reflective lookup failures are turned into the matching LinkageError so that they
            // can be cached and rethrown like linkage errors.
            link = BotCheckInitializer.CallLinkage.keep(1, null, BotCheckInitializer.CallLinkage.failure(error));
         } catch (LinkageError error) {
            link = BotCheckInitializer.CallLinkage.keep(1, null, error);
         }
      }

      // Returns the cached handle, or throws the cached error on every call.
      return (MethodHandle)link.get();
   }

   private static MethodType bootstrapType() {
      // The (Lookup, String, MethodType)Object shape that c is looked up with.
      return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType decryptType() {
      // The (int, long)String type requested for every site; site checks the target against it.
      return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
   }

   /**
    * The same pattern as decryptA, using cell 2.
    */
   private static String decryptB(int p0, long p1) {
      BotCheckInitializer.CallLinkage link = BotCheckInitializer.CallLinkage.cells.get(2);
      if (link == null) {
         try {
            link = BotCheckInitializer.CallLinkage.keep(
               2,
               BotCheckInitializer.CallLinkage.site(
                  bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()
               ),
               null
            );
         } catch (LinkageError error) {
            link = BotCheckInitializer.CallLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)link.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw BotCheckInitializer.CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 3. The name argument differs from the other wrappers, but c uses the name only in its
    * error message.
    */
   private static String decryptC(int p0, long p1) {
      BotCheckInitializer.CallLinkage link = BotCheckInitializer.CallLinkage.cells.get(3);
      if (link == null) {
         try {
            link = BotCheckInitializer.CallLinkage.keep(
               3,
               BotCheckInitializer.CallLinkage.site(
                  bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()
               ),
               null
            );
         } catch (LinkageError error) {
            link = BotCheckInitializer.CallLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)link.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw BotCheckInitializer.CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 4; used for the error text in initChannel's catch block.
    */
   private static String decryptD(int p0, long p1) {
      BotCheckInitializer.CallLinkage link = BotCheckInitializer.CallLinkage.cells.get(4);
      if (link == null) {
         try {
            link = BotCheckInitializer.CallLinkage.keep(
               4,
               BotCheckInitializer.CallLinkage.site(
                  bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()
               ),
               null
            );
         } catch (LinkageError error) {
            link = BotCheckInitializer.CallLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)link.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw BotCheckInitializer.CallLinkage.pass(thrown);
      }
   }

   /**
    * Holds the outcome of one lazy link: a value, or the LinkageError that get rethrows.
    */
   private static final class CallLinkage {
      final Object value;
      /**
       * Five cells: 0, 2, 3 and 4 hold call sites and 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<BotCheckInitializer.CallLinkage> cells = new AtomicReferenceArray<>(5);
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static BotCheckInitializer.CallLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet lets only the first writer store. Returning the cell's content means
         // racing threads all use that stored entry, even if their own entry was discarded.
         cells.compareAndSet(cell, null, new BotCheckInitializer.CallLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * args are the lookup, the name and the expected MethodType, in that order, matching
       * bootstrap c's parameters.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object cs = bootstrap.invokeWithArguments(args);
            if (!(cs instanceof CallSite)) {
               throw new ClassCastException();
            }

            // The site's target must have exactly the type in args[2], or linking fails.
            if (!((CallSite)cs).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }

            return cs;
         } catch (Error error) {
            // Errors pass through as they are. Any other throwable is wrapped in
            // BootstrapMethodError so that callers only have to handle LinkageError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // Rejects bootstraps that do not take a Lookup first with at least one more parameter.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            // The bootstrap result is passed through an identity handle for the class in args[2],
            // which converts it to that type or fails.
            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException cause) {
         // If the reflective exception already wraps a LinkageError, that error is returned
         // directly.
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         }

         // Later checks override earlier ones. For example, a NoSuchMethodException becomes a
         // NoSuchMethodError, and an unmatched kind stays IncompatibleClassChangeError.
         LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
         if (cause instanceof IllegalAccessException) {
            error = new IllegalAccessError(cause.getMessage());
         }

         if (cause instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(cause.getMessage());
         }

         if (cause instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(cause.getMessage());
         }

         // Chains the underlying cause if there is one, otherwise the reflective exception itself.
         error.initCause(cause.getCause() == null ? cause : cause.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as the outer rethrow, so callers can write throw pass(t).
       */
      static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
         throw (T)cause;
      }
   }
}
