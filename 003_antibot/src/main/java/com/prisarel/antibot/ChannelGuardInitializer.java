/*
 * Installs each new Netty channel into the anti-bot injection context and shuts out any channel
 * that cannot be attached. initChannel tries ChannelInjector.injectionContext.attach right away.
 * If that fails, it puts ChannelGuard at the head of the pipeline and retries once on the
 * channel's event loop; the retry either removes the guard or logs and closes the channel. The log
 * texts come from a small table of encrypted strings filled when the class loads. They are
 * decrypted through lazily linked call sites that share one static table of link results,
 * CallSiteLinkage.cells.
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
 * Each initChannel call reads config only through its shutdown flag and injection context, so one
 * initializer can serve every accepted channel.
 */
class ChannelGuardInitializer extends ChannelInitializer<Channel> {

    /**
     * Shared owner of the shutdownStarted flag and the injection context that both attach attempts
     * use.
     */
    final ChannelInjector config;

    ChannelGuardInitializer(ChannelInjector config) {
        this.config = config;
    }

    @Override
    protected void initChannel(Channel ch) {
        try {
            // Once shutdown has begun, the channel is left untouched: no attach is tried and no
            // guard is added.
            if (config.shutdownStarted) {
                return;
            }

            SocketAddress remoteAddress = ch.remoteAddress();
            // When the channel reports no remote address, the parent channel's local address is
            // passed to attach instead, so attach always gets some address from this path.
            SocketAddress socketAddress = remoteAddress == null ? ch.parent().localAddress() : remoteAddress;
            // A true result means the first attach succeeded, so no guard and no retry are needed.
            boolean applied = config.injectionContext.attach(ch, socketAddress);
            if (applied) {
                return;
            }

            ChannelPipeline pipeline = ch.pipeline();
            // handlerSlots is 1 and handlerIndex is 0 after static init, so this is a one-element
            // array holding the guard, passed to the varargs addFirst.
            ChannelHandler[] handlers = new ChannelHandler[handlerSlots];
            handlers[handlerIndex] = ChannelGuard.INSTANCE;
            // The same ChannelGuard.INSTANCE goes into every pipeline, which Netty accepts only
            // for handlers marked sharable. addFirst puts it ahead of every handler already
            // present.
            pipeline.addFirst(handlers);

            // The retry runs later on the channel's own event loop, so it is ordered with that
            // channel's other pipeline work and not run inside initChannel.
            ch.eventLoop().execute(() -> {
                boolean wrapped = config.injectionContext.attach(ch, socketAddress);
                if (!wrapped) {
                    // Both parts of the message are decrypted on demand. siteIdB is 2 and siteIdC
                    // is 3 after static init, so the prefix and suffix come from table slots 2 and
                    // 3, with the channel's toString between them.
                    Logger2.logInfo(decryptClosePrefix(siteIdB, keyPartE) + ch + decrypt0(siteIdC, keyPartF ^ keyPartG),
                            new Object[noArgsExtra]);
                    // Closing happens after the log call, so the message is written even though
                    // the channel is about to go.
                    ch.close();
                } else {
                    // Removal by class takes out the guard added above once the second attach has
                    // succeeded.
                    ch.pipeline().remove(ChannelGuard.class);
                }
            });
        } catch (Exception ex) {
            // Any exception in the steps above is caught and logged with the channel appended, so
            // initChannel itself never throws it. logIndex is 0, so the message text is table slot
            // 0.
            Logger2.logError(decryptInitFailure(logIndex, keyPartA ^ keyPartB) + ch, ex, new Object[noArgsCount]);
        }
    }

    /**
     * Overrides the initializer's own handling: the channel context is closed first, then the
     * cause is logged with the text from slot 1, since siteIdA is 1.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ctx.close();
        Logger2.logError(decryptCaughtMessage(siteIdA, keyPartC ^ keyPartD), cause, new Object[noArgsTotal]);
    }

    /**
     * Integer.reverse of Integer.MIN_VALUE moves its single set bit from bit 31 to bit 0, giving
     * 1.
     */
    private static int handlerSlots = Integer.reverse(-2147483648);

    private static int handlerIndex;

    /**
     * keyPartA through keyPartG are only used XORed in pairs (A^B, C^D, F^G) or alone (E) to form
     * the long key given to a decrypt helper.
     */
    private static long keyPartA;

    private static long keyPartB;

    private static int logIndex;

    private static int noArgsCount;

    private static long keyPartC;

    private static long keyPartD;

    private static int noArgsTotal;

    private static int siteIdA;

    private static int siteIdB;

    private static int siteIdC;

    private static long keyPartE;

    private static long keyPartF;

    private static long keyPartG;

    private static int noArgsExtra;

    /**
     * Set to 4 in the static block, the size of the encrypted table.
     */
    private static int encryptedCount;

    private static int decryptedCount;

    private static long cipherKey;

    /**
     * Base64 text per slot, filled by initEncryptedStrings and read by a(int, long).
     */
    private static String[] encryptedStrings;

    /**
     * Cache of decrypted text per slot; a null entry means that slot has not been decrypted yet.
     */
    private static String[] decryptedStrings;

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void initEncryptedStrings() {
        try {
            cipherKey = -311275363758630409L;
            // Sets up the cipher the same way a(int, long) does, but the table entries below are
            // decoded by the helper classes, not by this cipher.
            long keyLong = cipherKey ^ 0x9f73731eeb617e5aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83,
                    53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 },
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) ((keyLong << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With batch at 1 the loop runs once with i equal to 0, so case 0 is what fills slots
            // 0 to 3 of the table.
            int batch = 1;
            for (int i = 0; i < batch; i++) {
                switch (i) {
                case 0:
                    encryptedStrings[0] = LiteralDecoder.decode("\u052a\u0525\u0516\u0515\u0554\u054d\u0553\u0514\u0527\u0531\u0531\u0548\u052e\u0531\u055f\u052d\u0524\u0531\u0560\u055c\u0535\u0538\u054b\u0549\u0528\u055f\u0560\u055c\u056b\u0545\u052a\u055e\u054a\u054b\u0544\u0551\u0577\u0563\u0577\u0553\u0571\u0579\u0552\u0543",
                            (byte) 98, 67);
                    encryptedStrings[1] = PayloadDecoder.decode("\u0578\u0591\u0555\u056e\u056e\u057b\u0556\u059d\u05a0\u056c\u055a\u0580\u056e\u059d\u057a\u055c\u057a\u057c\u0567\u057b\u058a\u05a5\u059f\u05a3\u05a5\u058a\u059d\u057d\u0580\u0588\u058e\u0588\u0572\u0576\u0582\u0597\u0598\u058f\u05a6\u059c\u05ae\u05b2\u05b9\u058b\u05c2\u05b3\u05b8\u058f\u059f\u0583\u05b1\u05c1\u0593\u05a1\u05c9\u05ba\u0587\u05c1\u05d2\u059f\u05c4\u05ca\u05a9\u058f\u05c3\u05b9\u05d3\u05ae\u05b8\u05a6\u05a8\u05d0\u0598\u0592\u05bd\u05a6",
                            (byte) 98, 70);
                    encryptedStrings[2] = NamedStringDecoder.decodeAlt("\u0192\u018d\u017e\u017d\u01bc\u01b5\u01bb\u017c\u018f\u0199\u0199\u01b0\u0196\u0199\u01c7\u0195\u018c\u0199\u01c8\u01c4\u019d\u01a0\u01b3\u01b1\u0190\u01c7\u01c8\u01c4\u01d3\u01ad\u0192\u01c6\u01b2\u01b3\u01ac\u01b9\u01df\u01cb\u01df\u01bb\u01d9\u01e1\u01ba\u01ab",
                            (byte) 98, 65);
                    encryptedStrings[3] = MethodTypeDecoderA.decodeAlt("\u0198\u017a\u01b0\u019f\u01b6\u0179\u01b8\u019e\u0196\u01b6\u01a6\u01a4\u0185\u01c5\u01a3\u01a7\u0194\u01c0\u01c4\u01c5\u01be\u01a5\u019d\u019b\u019f\u01d0\u01c0\u01a4\u01b0\u01ce\u01a8\u018d",
                            (byte) 98, 65);
                    break;
                case 1:
                    encryptedStrings[0] = EncodedStringDecoder.decode("\u056d\u0568\u0559\u0558\u0597\u0590\u0596\u0557\u056a\u0574\u0574\u058b\u0571\u0574\u05a2\u0570\u0567\u0574\u05a3\u059f\u0578\u057b\u058e\u058c\u056b\u05a2\u05a3\u059f\u05ae\u0588\u056d\u05a1\u0588\u05b5\u059a\u058d\u058a\u05b9\u0574\u05a8\u057d\u05aa\u0590\u057a\u059b\u0595\u05a4\u05af\u057e\u05a5\u0588\u059d\u058a\u05ca\u0591\u0592",
                            (byte) 98, 69);
                    encryptedStrings[1] = StringDecoderG.decodeAlt("\u0535\u054e\u0512\u052b\u052b\u0538\u0513\u055a\u055d\u0529\u0517\u053d\u052b\u055a\u0537\u0519\u0537\u0539\u0524\u0538\u0547\u0562\u055c\u0560\u0562\u0547\u055a\u053a\u053d\u0545\u054b\u0545\u052f\u0533\u053f\u0554\u0555\u054c\u0563\u0559\u056b\u056f\u0576\u0548\u057f\u0570\u0575\u054c\u055c\u0540\u056e\u057e\u0550\u055e\u0586\u0577\u0544\u057e\u058f\u055c\u0581\u0587\u0566\u054c\u054a\u0555\u057e\u0576\u0589\u0557\u0578\u0585\u057c\u0554\u0559\u0563",
                            (byte) 98, 67);
                    encryptedStrings[2] = NamedStringDecoder.decode("\u056d\u0568\u0559\u0558\u0597\u0590\u0596\u0557\u056a\u0574\u0574\u058b\u0571\u0574\u05a2\u0570\u0567\u0574\u05a3\u059f\u0578\u057b\u058e\u058c\u056b\u05a2\u05a3\u059f\u05ae\u0588\u056d\u05a1\u05a4\u05b9\u0589\u05ab\u05ba\u05ae\u05ab\u058b\u0591\u059d\u05b5\u0581\u05c3\u05b3\u05a2\u05c2\u0580\u0584\u0584\u0596\u05aa\u05ca\u0591\u0592",
                            (byte) 98, 69);
                    encryptedStrings[3] = ChannelStringsF.decodeAlt("\u0530\u0512\u0548\u0537\u054e\u0511\u0550\u0536\u052e\u054e\u053e\u053c\u051d\u055d\u053b\u053f\u052c\u0558\u055c\u055d\u0556\u053c\u056b\u054b\u0534\u051f\u052d\u0568\u056d\u0548\u056e\u0540",
                            (byte) 98, 67);
                    break;
                case 2:
                    encryptedStrings[0] = StringDecoderG.decode("\u0580\u054e\u0593\u0576\u0579\u0555\u0597\u057c\u057b\u057e\u056e\u0578\u057d\u0576\u056d\u05a5\u059b\u0574\u055b\u05a4\u058b\u0578\u056b\u058f\u059c\u05ad\u059a\u057c\u0572\u0590\u05a0\u058c",
                            (byte) 98, 70);
                    break;
                case 4:
                    encryptedStrings[0] = LiteralDecoder.decodeAlt("\u054a\u052b\u0534\u0524\u0556\u055a\u0555\u0513\u0555\u0559\u054c\u0523",
                            (byte) 98, 68);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable undeclared) {
            // Rethrows whatever failed without wrapping it, so a failure here surfaces from the
            // static block and the class fails to initialize.
            throw sneakyThrow(undeclared);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap method c looks it up by name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two fixed values; a wrong key still yields a DES key, but
        // decryption then most likely fails with BadPaddingException.
        long keyLong = key ^ 0x26L ^ 0x9f73731eeb617e5aL;
        // Only the first call for a slot pays for cipher setup and decryption; later calls return
        // the cached string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83,
                        53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain the cipher or key factory is turned into an unchecked
                // exception, since it is not among the declared checked types.
                throw new RuntimeException(StringDecoderG.unpack("\u011c\u0129\u0128\u00eb\u012b\u0127\u0122\u012b\u0136\u0125\u00f2\u0125\u0133\u013a\u0130\u012a\u0138\u013e\u00fa\u0481\u0489\u0484\u0462\u048a\u0493\u048c\u0486\u0474",
                        (byte) 29, 65));
            }
            // The 64-bit key is split big-endian: byte i is bits 63-8i down to 56-8i. For example,
            // i = 1 shifts left by 8, then takes the top byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) ((keyLong << i * 8) >>> 56);
            }
            // The IV is eight zero bytes, so the same key and ciphertext always decrypt to the
            // same text.
            cipher.init(Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Stored text is Base64-decoded, decrypted and read as UTF-8, and the result is kept
            // in the cache before being returned.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Generic erasure lets a checked Throwable be thrown from a method that declares none. The
     * RuntimeException return type lets callers write "throw sneakyThrow(e)" so the compiler sees
     * the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }

    static {
        // Each expression here is a constant computed by bit rotation. x >>> n | x << -n rotates x
        // right by n mod 32, so handlerIndex, logIndex and the no-args sizes all come out 0.
        handlerIndex = (0 >>> 238 | 0 << -238) & ~0;
        logIndex = Integer.reverse(0);
        keyPartA = Long.reverse(-1182076373217020449L);
        keyPartB = Long.reverse(7205759403792793600L);
        noArgsCount = (0 >>> 186 | 0 << ~186 + 1) & ~0;
        siteIdA = 2 >>> 225 | 2 << -225;
        keyPartC = Long.reverse(-1182076373217020449L);
        keyPartD = Long.reverse(7205759403792793600L);
        noArgsTotal = 0 >>> 221 | 0 << -221;
        // Shift distances are taken mod 32 for int: 64 mod 32 is 0, so siteIdB is 2. For siteIdC,
        // 72 mod 32 is 8, and 768 rotated right by 8 gives 3.
        siteIdB = (2 >>> 64 | 2 << -64) & ~0;
        keyPartE = Long.reverse(-8387835777009814049L);
        siteIdC = 768 >>> 72 | 768 << ~72 + 1;
        keyPartF = Long.reverse(-1182076373217020449L);
        keyPartG = Long.reverse(7205759403792793600L);
        noArgsExtra = Integer.reverse(0);
        // 160 mod 32 is 0, so decryptedCount is 4. 106 mod 32 is 10, and 4096 rotated right by 10
        // gives 4, so both tables have four slots, matching indexes 0 to 3.
        decryptedCount = (4 >>> 160 | 4 << ~160 + 1) & ~0;
        encryptedCount = 4096 >>> 106 | 4096 << -106;
        // The arrays must exist before initEncryptedStrings runs, since that method writes into
        // encryptedStrings.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    // Bootstrap for the call sites below; found by name from bootstrapHandle().
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The name argument plays no part in the lookup; it only appears in the error message.
            // The found handle is adapted with asType to the type the caller asked for, and a type
            // mismatch there also ends in the wrapped exception.
            return new MutableCallSite(
                    lookup.findStatic(ChannelGuardInitializer.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u016f\u0191\u0193\u0173\u0197\u01b6\u01ae\u01c4\u01b0\u017f\u01bd\u01b3\u01c1\u01bb\u0184\u01a9\u01cb\u01ca\u01c2\u01c8\u01c2\u0197",
                                    (byte) 100, 65), ChannelGuardInitializer.class.getClassLoader()))
                            .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ChannelStringsF.decode("\u01aa\u01b7\u01b6\u0179\u01b9\u01b5\u01b0\u01b9\u01c4\u01b3\u0180\u01b3\u01c1\u01c8\u01be\u01b8\u01c6\u01cc\u0188\u050f\u0517\u0512\u04f0\u0518\u0521\u051a\u0514\u0502\u019d",
                    (byte) 100, 66) + name + MessagePartDecoder.decode("\u055a", (byte) 100, 70) + type.toString(), e);
        }
    }

    /**
     * Uses cell 0. The first call links a call site through bootstrapHandle and stores it; later
     * calls reuse the stored site, or rethrow the stored LinkageError if linking failed.
     */
    private static String decryptCaughtMessage(int index, long key) {
          CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
          if (linked == null)
            try {
              linked = CallSiteLinkage.keep(
                  0,
                  CallSiteLinkage.site(
                      bootstrapHandle(),
                      MethodHandles.lookup(),
                      "\u3e80",
                      decryptType()),
                  null);
            } catch (LinkageError error) {
              linked = CallSiteLinkage.keep(0, null, error);
            }
          try {
            // invokeExact needs the call to match (int, long)String exactly, which the String cast
            // and the int and long arguments provide.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
          } catch (Throwable thrown) {
            // pass rethrows the Throwable unchanged, including checked exceptions from decryption,
            // without declaring them.
            throw CallSiteLinkage.pass(thrown);
          }
        }

    /**
     * Cell 1 holds the handle to c once found, and the four decrypt helpers share it.
     */
    private static MethodHandle bootstrapHandle() {
          CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
          if (linked == null)
            try {
              linked =
                  CallSiteLinkage.keep(
                      1,
                      MethodHandles.lookup()
                          .findStatic(
                              ChannelGuardInitializer.class,
                              "c",
                              bootstrapType()),
                      null);
            } catch (ReflectiveOperationException error) {
              // A reflective lookup failure is turned into the matching LinkageError by failure
              // and kept, so each later call rethrows that same error.
              linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
              linked = CallSiteLinkage.keep(1, null, error);
            }
          return (MethodHandle) linked.get();
        }

    /**
     * Matches c's parameters and return type; findStatic fails if these differ.
     */
    private static MethodType bootstrapType() {
          Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
          return MethodType.methodType(Object.class, parameters);
        }

    /**
     * The type each decrypt call site is requested with; site rejects a bootstrap result whose
     * target has any other type.
     */
    private static MethodType decryptType() {
          Class<?>[] parameters = {int.class, long.class};
          return MethodType.methodType(String.class, parameters);
        }

    /**
     * Same linking pattern as decryptCaughtMessage, using cell 2.
     */
    private static String decryptClosePrefix(int index, long key) {
          CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
          if (linked == null)
            try {
              linked = CallSiteLinkage.keep(
                  2,
                  CallSiteLinkage.site(
                      bootstrapHandle(),
                      MethodHandles.lookup(),
                      "\u3e80",
                      decryptType()),
                  null);
            } catch (LinkageError error) {
              linked = CallSiteLinkage.keep(2, null, error);
            }
          try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
          } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
          }
        }

    /**
     * Same linking pattern, using cell 3 and its own name argument.
     */
    private static String decrypt0(int index, long key) {
          CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
          if (linked == null)
            try {
              linked = CallSiteLinkage.keep(
                  3,
                  CallSiteLinkage.site(
                      bootstrapHandle(),
                      MethodHandles.lookup(),
                      "\u3e83",
                      decryptType()),
                  null);
            } catch (LinkageError error) {
              linked = CallSiteLinkage.keep(3, null, error);
            }
          try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
          } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
          }
        }

    /**
     * Same linking pattern, using cell 4.
     */
    private static String decryptInitFailure(int index, long key) {
          CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
          if (linked == null)
            try {
              linked = CallSiteLinkage.keep(
                  4,
                  CallSiteLinkage.site(
                      bootstrapHandle(),
                      MethodHandles.lookup(),
                      "\u3e80",
                      decryptType()),
                  null);
            } catch (LinkageError error) {
              linked = CallSiteLinkage.keep(4, null, error);
            }
          try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
          } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
          }
        }

    // Lazily linked call sites and handles, one cell per use; a failure is kept and rethrown on each access.
    private static final class CallSiteLinkage {
          /**
           * Five cells: 0, 2, 3 and 4 for the decrypt call sites and 1 for the bootstrap handle.
           */
          static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
          final Object value;
          final LinkageError error;

          CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
          }

          /**
           * compareAndSet lets only the first stored result win. Threads racing to link the same
           * cell all get back whichever result was stored first, success or error alike.
           */
          static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
          }

          /**
           * A stored error is rethrown on every access, not only the first.
           */
          Object get() {
            if (error != null) {
              throw error;
            }
            return value;
          }

          /**
           * arguments are the lookup, the name and the requested MethodType, in that order.
           */
          static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
              Object made = bootstrap.invokeWithArguments(arguments);
              if (!(made instanceof CallSite)) {
                throw new ClassCastException();
              }
              // The target's type must equal the requested MethodType exactly; otherwise a
              // WrongMethodTypeException is raised, which the catch below wraps.
              if (!((CallSite) made)
                      .getTarget()
                      .type()
                      .equals(arguments[2])) {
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
           * Rejects a bootstrap whose first parameter is not a Lookup or that has fewer than two
           * parameters before invoking it.
           */
          static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
              if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
              }
              // arguments[2] is taken as a Class, and the bootstrap's result is passed through the
              // identity handle for that class, so the returned value is converted to that class.
              return MethodHandles.identity((Class<?>) arguments[2])
                  .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
              throw error;
            } catch (Throwable thrown) {
              throw new BootstrapMethodError(thrown);
            }
          }

          /**
           * A LinkageError cause is returned as is. Otherwise the checks run in order, so a later
           * matching type replaces the generic IncompatibleClassChangeError set first.
           */
          static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
              return (LinkageError) thrown.getCause();
            }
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
            // The new error's cause is the original cause when there is one, and the reflective
            // exception itself otherwise.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
          }

          /**
           * Same erasure rethrow as sneakyThrow, used by the decrypt helpers so invokeExact's
           * Throwable needs no declaration.
           */
          static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
          }
        }
}
