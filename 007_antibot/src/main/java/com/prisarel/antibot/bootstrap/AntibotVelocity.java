/*
 * Starts the anti-bot core on a Velocity proxy. The constructor gives the core an identifier
 * string and a ModuleVerifier built from six more strings, then installs an AntiBotContext. The
 * overrides supply a pipeline injector, a player's Netty channel, listener registration, a
 * class-presence check and an NBT component encoder. Each string comes from a resolve method,
 * which lazily links a call site in its own Linkage cell and invokes it with an index and a key.
 * That path ends in the static method a, which decrypts the Base64 entry at that index and caches
 * the plain text. The static initializer must run first: it derives the indexes, keys and array
 * sizes, and fills encodedStrings.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.prisarel.antibot.AntiBotContext;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.AntiBotListener;
import com.prisarel.antibot.EncodedStringTable11;
import com.prisarel.antibot.LookupStringDecoder;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.ModuleVerifier;
import com.prisarel.antibot.CipherStringsDelta;
import com.prisarel.antibot.PacketFactory;
import com.prisarel.antibot.EncodedStringsA;
import com.prisarel.antibot.AntiBotCore;
import com.prisarel.antibot.ClientSession2;
import com.prisarel.antibot.ChatMessageTable;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.CommandList;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.EncodedStringTable2;
import com.prisarel.antibot.PacketHandler2;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.CipherTextDecoderOne;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoder8;
import com.prisarel.antibot.PipelineInjector;
import com.prisarel.antibot.ReflectionUtils;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.NbtComponentEncoder;
import com.prisarel.antibot.StringDecoder11;

import com.velocitypowered.api.proxy.Player;

import io.netty.channel.Channel;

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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All state here is static apart from what AntiBotCore keeps, so every instance shares the same
 * decrypted strings and linked call sites.
 */
public class AntibotVelocity extends AntiBotCore implements ChannelBootstrap {

    private static int verifierFifthIndex;
    private static int coreListenerCommandsSize;
    private static int verifierThirdIndex;
    private static long missingClassDelay;
    private static long coreIdKeyA;
    private static long verifierFirstKeyB;
    private static int requiredClassIndex;
    private static long verifierFifthKey;
    private static int requiredClassArgsSize;
    private static long missingClassMessageKeyB;
    private static int verifierSecondIndex;
    private static int velocityListenerCommandsSize;
    private static long verifierSecondKey;
    private static long requiredClassKeyA;
    private static long requiredClassKeyB;
    private static int encodedStringsSize;
    /**
     * Holds the Base64 cipher text that a decodes, one entry per index. Its length comes from
     * encodedStringsSize, which works out to 9.
     */
    private static String[] encodedStrings;
    private static long keySeed;
    private static long verifierFourthKey;
    private static long verifierThirdKeyA;
    private static long coreIdKeyB;
    private static int verifierFifthIndexMask;
    /**
     * Cache of plain text written by a. A null entry means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static long verifierSixthKeyB;
    private static int decryptedStringsSize;
    private static long verifierThirdKeyB;
    /**
     * Zero shifted either way and masked with all ones stays 0, the index of the core identifier.
     */
    private static int coreIdIndex = (0 >>> 183 | 0 << -183) & ~0;
    private static int messageArgsSize;
    private static long missingClassMessageKeyA;
    private static int verifierSecondIndexMask;
    private static int verifierFourthIndex;
    private static long verifierFirstKeyA;
    private static int verifierSixthIndex;
    private static long verifierSixthKeyA;
    private static int missingClassResult;
    private static int presentClassResult;
    private static int missingClassMessageIndex;
    private static int verifierFirstIndex;

    static {
        // Each A/B pair is XORed by its caller before being passed to a. The same two constants
        // recur for the core id, the first, third and sixth verifier strings, the required class
        // name and the missing-class message, so all of these pass one shared key.
        coreIdKeyA = Long.reverse(-1139759601678631255L);
        coreIdKeyB = Long.reverse(6052837899185946624L);
        // Integer.reverse mirrors the bit order, so MIN_VALUE, which has only bit 31 set, becomes
        // 1. Worked out this way, the indexes run from 0 for the core id to 8 for the
        // missing-class message, one per encodedStrings entry.
        verifierFirstIndex = Integer.reverse(Integer.MIN_VALUE);
        verifierFirstKeyA = Long.reverse(-1139759601678631255L);
        verifierFirstKeyB = Long.reverse(6052837899185946624L);
        verifierSecondIndex = Integer.reverse(1073741824);
        // Reversing -1 gives -1 again, so the masks the constructor applies leave the second and
        // fifth indexes unchanged.
        verifierSecondIndexMask = Integer.reverse(-1);
        verifierSecondKey = Long.reverse(-6616136748561154391L);
        // Java keeps only five bits of an int shift distance, so >>> 112 shifts by 16 and << -112
        // also shifts by 16. 0x30000 >>> 16 is 3 and 0x30000 << 16 overflows to 0, giving index 3.
        verifierThirdIndex = (196608 >>> 112 | 196608 << ~112 + 1) & ~0;
        verifierThirdKeyA = Long.reverse(-1139759601678631255L);
        verifierThirdKeyB = Long.reverse(6052837899185946624L);
        // >>> 155 shifts by 27 and << -155 shifts by 5. 0x20000000 >>> 27 is 4 and the left shift
        // overflows to 0, giving index 4.
        verifierFourthIndex = 536870912 >>> 155 | 536870912 << ~155 + 1;
        verifierFourthKey = Long.reverse(-6616136748561154391L);
        verifierFifthIndex = Integer.reverse(-1610612736);
        verifierFifthIndexMask = Integer.reverse(-1);
        verifierFifthKey = Long.reverse(-6616136748561154391L);
        verifierSixthIndex = Integer.reverse(1610612736);
        verifierSixthKeyA = Long.reverse(-1139759601678631255L);
        verifierSixthKeyB = Long.reverse(6052837899185946624L);
        // >>> 225 shifts by 1 and << -225 shifts by 31. 14 >>> 1 is 7, and 14 << 31 is 0 because
        // bit 0 of 14 is clear, giving index 7.
        requiredClassIndex = (14 >>> 225 | 14 << ~225 + 1) & ~0;
        requiredClassKeyA = Long.reverse(-1139759601678631255L);
        requiredClassKeyB = Long.reverse(6052837899185946624L);
        // Zero stays zero, so isConnected passes an empty String array.
        requiredClassArgsSize = 0 >>> 186 | 0 << ~186 + 1;
        missingClassMessageIndex = Integer.reverse(268435456);
        missingClassMessageKeyA = Long.reverse(-1139759601678631255L);
        missingClassMessageKeyB = Long.reverse(6052837899185946624L);
        messageArgsSize = Integer.reverse(0);
        missingClassDelay = Long.reverse(1281274093986906112L);
        // Zero gives false, and the reverse of MIN_VALUE is 1, which gives true. So isConnected
        // answers false when the class is missing and true when it is present.
        missingClassResult = (0 >>> 72 | 0 << -72) & ~0;
        presentClassResult = Integer.reverse(Integer.MIN_VALUE);
        // Both listener sizes are zero, so reset hands each listener a zero-length CommandList
        // array.
        coreListenerCommandsSize = Integer.reverse(0);
        velocityListenerCommandsSize = Integer.reverse(0);
        // 18 >>> 193 is 18 >>> 1, which is 9, and 18 << 31 is 0. Integer.reverse(0x90000000) is
        // also 9, so both tables cover indexes 0 through 8.
        decryptedStringsSize = 18 >>> 193 | 18 << ~193 + 1;
        encodedStringsSize = Integer.reverse(-1879048192);
        decryptedStrings = new String[decryptedStringsSize];
        encodedStrings = new String[encodedStringsSize];
        // Must run after both arrays are allocated, because it writes into encodedStrings.
        initEncodedStrings();
    }

    public AntibotVelocity(VelocityLoader loader) {
        // super needs every string before this exists, so the static resolve methods are called
        // inline. The first call to each one links its call site, and any failure reaches the
        // caller with its own type, not wrapped.
        super(loader, resolveCoreId(coreIdIndex, coreIdKeyA ^ coreIdKeyB),
                new ModuleVerifier(resolveVerifierFirst(verifierFirstIndex, verifierFirstKeyA ^ verifierFirstKeyB),
                        resolveVerifierSecond(verifierSecondIndex & verifierSecondIndexMask, verifierSecondKey),
                        resolveVerifierThird(verifierThirdIndex, verifierThirdKeyA ^ verifierThirdKeyB),
                        resolveVerifierFourth(verifierFourthIndex, verifierFourthKey),
                        resolveVerifierFifth(verifierFifthIndex & verifierFifthIndexMask, verifierFifthKey),
                        resolveVerifierSixth(verifierSixthIndex, verifierSixthKeyA ^ verifierSixthKeyB)));
        // Set after super because AntiBotContext takes this. getSession and reset cast
        // getContext() back to AntiBotContext and rely on this step having run.
        setContext(new AntiBotContext(this));
    }

    @Override
    @Nullable
    public PacketHandler2 getSession() {
        // Builds a new injector on each call from the shared context and the core's proxy server.
        return new PipelineInjector((AntiBotContext) this.getContext(), this.getProxyServer());
    }

    @Override
    public Channel createChannel(ClientSession2 session) {
        // The cast requires the session's player to be a Velocity Player; any other object fails
        // with ClassCastException.
        return PlayerChannelBridge.getChannel((Player) session.getPlayer());
    }

    @Override
    public void reset() {
        // Registers the core listener first and then the Velocity listener, each with an empty
        // CommandList array.
        registerListener(new AntiBotListener((AntiBotContext) this.getContext()),
                new CommandList[coreListenerCommandsSize]);
        registerListener(new VelocityListener(this),
                new CommandList[velocityListenerCommandsSize]);
    }

    @Override
    public int getProtocolVersion() {
        // The value returned is the port of the proxy's bound address.
        return this.getProxyServer().getBoundAddress().getPort();
    }

    @Override
    public boolean isConnected() {
        try {
            // The class name comes from index 7 and is checked with an empty argument array. The
            // outcome picks which result field decides the return value.
            if (!ReflectionUtils.isClassPresent(resolveRequiredClass(requiredClassIndex, requiredClassKeyA ^ requiredClassKeyB),
                    new String[requiredClassArgsSize])) {
                // When the class is missing, logs the message from index 8 with no arguments, then
                // sleeps for missingClassDelay milliseconds before returning false.
                Logger2.log(resolveMissingClassMessage(missingClassMessageIndex,
                        missingClassMessageKeyA ^ missingClassMessageKeyB), new Object[messageArgsSize]);
                Thread.sleep(missingClassDelay);
                return missingClassResult != 0;
            }
            return presentClassResult != 0;
        } catch (Throwable thrown) {
            // Any failure leaves through rethrow unwrapped, whether it is InterruptedException
            // from the sleep or an exception from string resolution.
            throw rethrow(thrown);
        }
    }

    @Override
    public PacketFactory getSettings() {
        // Returns a new encoder on every call; nothing is cached.
        return new NbtComponentEncoder();
    }

    /**
     * Bootstrap for the string call sites. It finds a static method of this class by a one-byte
     * name and a descriptor built by StringDecoder11, adapts it to the requested type with asType,
     * and wraps it in a MutableCallSite.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntibotVelocity.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder11.deobfuscate("",
                            (byte) 85, 68), AntibotVelocity.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup or adaptation failure becomes a RuntimeException whose message includes the
            // requested name and type, with the cause attached.
            throw new RuntimeException(StringDecoder15.reveal("",
                    (byte) 85, 70) + name + StringDecoder13.deobfuscate("", (byte) 85, 68)
                    + type.toString(), e);
        }
    }

    /**
     * Called once, from the static block. It prepares a decrypting DES cipher keyed from keySeed,
     * then writes the table entries through the part switch.
     */
    private static void initEncodedStrings() {
        try {
            keySeed = -7674880151078603761L;
            // XORs with the same constant that a mixes into its key.
            long key = keySeed ^ 0x2aab7f61acec2b53L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key big-endian into eight DES key bytes. Shifting left by i*8 and
            // then right by 56 leaves byte i, so for 0x1122334455667788, i = 1 gives 0x22 and i =
            // 7 gives 0x88.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int part = 0; part < count; part++) {
                switch (part) {
                    case 0:
                        // Each entry comes from a different helper class, given a fixed byte and a
                        // small selector. The nine writes fill indexes 0 to 8, matching
                        // encodedStringsSize.
                        encodedStrings[0] = EncodedStringTable11.unscramble("",
                                (byte) 36, 67);
                        encodedStrings[1] = ErrorMessageDecoder.reveal("",
                                (byte) 36, 70);
                        encodedStrings[2] = ChatMessageTable.unmask("",
                                (byte) 36, 69);
                        encodedStrings[3] = EncodedStringTable2.decode("",
                                (byte) 36, 65);
                        encodedStrings[4] = CipherTextDecoderOne.decrypt("",
                                (byte) 36, 66);
                        encodedStrings[5] = StringDecoder13.unscramble("",
                                (byte) 36, 67);
                        encodedStrings[6] = StringDecoderD.unscramble("",
                                (byte) 36, 67);
                        encodedStrings[7] = StringDecoderA2.decode("",
                                (byte) 36, 65);
                        encodedStrings[8] = EncodedStringsA.reveal("",
                                (byte) 36, 70);
                        break;
                    case 1:
                        encodedStrings[0] = LookupStringDecoder.decrypt("",
                                (byte) 36, 66);
                        encodedStrings[1] = StringDecoder1.decrypt("",
                                (byte) 36, 66);
                        encodedStrings[2] = StringDecoder8.deobfuscate("",
                                (byte) 36, 68);
                        encodedStrings[3] = EncodedStringsA.decode("",
                                (byte) 36, 65);
                        encodedStrings[4] = EncodedStringTable2.decrypt("",
                                (byte) 36, 66);
                        encodedStrings[5] = StringDecoder2.decode("",
                                (byte) 36, 65);
                        encodedStrings[6] = StringDecoder11.decrypt("",
                                (byte) 36, 66);
                        encodedStrings[7] = StringDecoder.deobfuscate("",
                                (byte) 36, 68);
                        encodedStrings[8] = CipherStringsDelta.decode("",
                                (byte) 36, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder.reveal("",
                                (byte) 36, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderC.deobfuscate("",
                                (byte) 36, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Because this runs from the static block, any exception ends up as
            // ExceptionInInitializerError, and the class then cannot be used.
            throw rethrow(thrown);
        }
    }

    // Looked up by name "a" from bootstrapCallSite; decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller has already XORed its two key halves. This step also mixes in 0x2a and the
        // constant used by initEncodedStrings, so the DES key depends on all three values.
        long mixedKey = key ^ 0x2aL ^ 0x2aab7f61acec2b53L;
        // Only the first call for an index decrypts; later calls return the cached text. There is
        // no locking, so concurrent first calls for one index may each decrypt and store.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to get the cipher or key factory is replaced by a RuntimeException
                // that does not carry the original cause.
                throw new RuntimeException(ErrorMessageDecoder.deobfuscate("",
                        (byte) 29, 68));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian split as in initEncodedStrings: byte i is bits 63-8i down to 56-8i
            // of mixedKey.
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it, and reads the result as UTF-8. Crypto
            // exceptions are declared and pass through the call site to the resolve method that
            // called it.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Erasure makes the cast to T a no-op, so any Throwable, checked or not, is thrown unchanged.
     * The RuntimeException return type only lets callers write throw rethrow(t); the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this call site. The first caller links it through bootstrapHandle and
     * Linkage.site. A LinkageError is stored in the cell, so every later call rethrows it and
     * never retries.
     */
    private static String resolveCoreId(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String shape. The String cast and primitive
            // arguments supply it, and Linkage.site has already checked the target against that
            // type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from linking or from the target leave with their original type.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap method handle. All nine resolve methods share it, so a lookup
     * failure here breaks every string resolution.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AntibotVelocity.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into the matching LinkageError, so it is
                // cached like the other linkage failures.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrapCallSite's parameters and its Object return, the shape of an invokedynamic
     * bootstrap method.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int,long)String is the shape of a and of every resolve method; Linkage.site compares the
     * linked target against it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as resolveCoreId, using cell 2; the constructor passes index 1.
     */
    private static String resolveVerifierFirst(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3; called with index 2 masked by -1, which leaves it unchanged.
     */
    private static String resolveVerifierSecond(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; called with index 3.
     */
    private static String resolveVerifierThird(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; called with index 4 and a single key rather than an XORed pair.
     */
    private static String resolveVerifierFourth(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; called with index 5 masked by -1 and a single key.
     */
    private static String resolveVerifierFifth(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; called with index 6.
     */
    private static String resolveVerifierSixth(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8; isConnected calls this with index 7 to get the class name it checks.
     */
    private static String resolveRequiredClass(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9; isConnected calls this with index 8 to get the message it logs.
     */
    private static String resolveMissingClassMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell per slot; a linkage failure is kept and rethrown on use
    private static final class Linkage {
        /**
         * Ten cells: 0 and 2 to 9 hold the resolve methods' call sites, and 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first Linkage stored in a cell. A thread that loses the
            // race reads the winner back, so every thread sees one outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached error is thrown again, unchanged, on every access.
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, requires a CallSite whose target type
         * equals arguments[2], the requested MethodType. Errors pass through as they are; any
         * other throwable, including the ClassCastException and WrongMethodTypeException raised
         * here, becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
         * Requires at least two bootstrap parameters with a Lookup first, then passes the
         * bootstrap's result through an identity handle for the class in arguments[2], which casts
         * it to that type. Errors are handled as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * If the cause is already a LinkageError, returns it. Otherwise maps
         * IllegalAccessException to IllegalAccessError, NoSuchMethodException to NoSuchMethodError
         * and NoSuchFieldException to NoSuchFieldError, with IncompatibleClassChangeError for
         * anything else.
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
            // The new error's cause is the underlying cause if there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any Throwable unchanged, as rethrow does, so checked exceptions from a reach
         * callers of the resolve methods unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
