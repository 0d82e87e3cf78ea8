/*
 * Wires the anti-bot plugin into a BungeeCord proxy: the constructor hands the superclass
 * decrypted text and a ModuleVerifier, then registers an AntiBotContext that later hooks read back
 * through asContext(). The ChannelBootstrap hooks report readiness, build the packet writer, read
 * the first listener's port, pull a player's Netty channel out of a UserConnection by reflection,
 * and register the listener and session objects. Text is kept as Base64 ciphertext in
 * encodedTexts, filled by the static initializer. Method a decrypts it on first request and caches
 * it. The decryptStringN helpers reach a through call sites that are linked once and kept in
 * CallSiteLinkage.cells.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BungeeLoader;
import com.prisarel.antibot.AntiBotContext;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.BungeeAntiBot;
import com.prisarel.antibot.ChatComponentWriter;
import com.prisarel.antibot.StringDecoder17;
import com.prisarel.antibot.BungeeAntiBotPlugin;
import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.ModuleVerifier;
import com.prisarel.antibot.PacketFactory;
import com.prisarel.antibot.ClientSession2;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.CommandList;
import com.prisarel.antibot.CipherStringsTheta;
import com.prisarel.antibot.TextDecoderC;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.StringDecoder5;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.PacketHandler2;
import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.BungeeAntiBotListener;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.CipherTextDecoderOne;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoder8;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.StringDecoder11;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.netty.ChannelWrapper;

public class AntibotBungee extends BungeeAntiBotPlugin implements ChannelBootstrap {

    /**
     * Reflected handle on the UserConnection field that holds the ChannelWrapper; resolved once in
     * the static block. A null value means the lookup failed, and isConnected reports that.
     */
    private static final Field channelField;

    /**
     * Argument pair for decryptString0 in the constructor, combined as index & mask with the key
     * passed unchanged.
     */
    private static int superArgIndex = Integer.reverse(0);
    private static int superArgIndexMask = Integer.reverse(-1);
    private static long superArgKey = Long.reverse(-192151134050134721L);

    /**
     * Index and key pairs for the six ModuleVerifier texts; at the call site an index mask is
     * applied with & and a key mask with ^, so each raw field alone is not the value passed.
     */
    private static int firstVerifierIndex;
    private static long firstVerifierKey;
    private static long firstVerifierKeyMask;
    private static int secondVerifierIndex;
    private static long secondVerifierKey;
    private static int thirdVerifierIndex;
    private static int thirdVerifierIndexMask;
    private static long thirdVerifierKey;
    private static int fourthVerifierIndex;
    private static int fourthVerifierIndexMask;
    private static long fourthVerifierKey;
    private static int fifthVerifierIndex;
    private static long fifthVerifierKey;
    private static long fifthVerifierKeyMask;
    private static int sixthVerifierIndex;
    private static int sixthVerifierIndexMask;
    private static long sixthVerifierKey;

    /**
     * Index and key pairs for the two text pieces that isConnected logs around the proxy name when
     * channelField is missing.
     */
    private static int missingFieldPrefixIndex;
    private static long missingFieldPrefixKey;
    private static long missingFieldPrefixKeyMask;
    private static int missingFieldSuffixIndex;
    private static long missingFieldSuffixKey;
    private static long missingFieldSuffixKeyMask;
    /**
     * Length of the empty-looking argument array handed to Logger2.log with the missing-field
     * message.
     */
    private static int logArgsLength;
    /**
     * Milliseconds isConnected sleeps after logging the missing-field message, before it returns.
     */
    private static long missingFieldDelay;
    /**
     * isConnected returns true only when the chosen one of these two values is non-zero.
     */
    private static int missingFieldResult;
    private static int fieldFoundResult;

    /**
     * Length of the CommandList array that reset passes to registerListener.
     */
    private static int noCommandsLength;
    private static int defaultPort;
    /**
     * Index, mask and key for the message of the RuntimeException thrown when createChannel cannot
     * read the reflected field.
     */
    private static int channelErrorIndex;
    private static int channelErrorIndexMask;
    private static long channelErrorKey;

    /**
     * Sizes of the two text arrays; decodedCache must have a slot for every index that a(...) is
     * asked for.
     */
    private static int decodedCacheSize;
    private static int encodedTextsSize;
    private static int channelFieldIndex;
    /**
     * Set at the start of initEncodedTexts and mixed into the cipher key there.
     */
    private static long seed;

    /**
     * Plain text decrypted by a, one slot per index; a null slot means not yet decrypted.
     */
    private static String[] decodedCache;
    /**
     * Base64 ciphertext per index, filled once by initEncodedTexts and read by a.
     */
    private static String[] encodedTexts;

    static {
        // All the static values are computed here before anything runs, because the constructor
        // and other methods read them. Each is built from a bit reversal or a rotation of a
        // constant.
        firstVerifierIndex = 2048 >>> 235 | 2048 << -235;
        firstVerifierKey = Long.reverse(6148917141287523647L);
        firstVerifierKeyMask = Long.reverse(-6341068275337658368L);
        secondVerifierIndex = Integer.reverse(1073741824);
        secondVerifierKey = Long.reverse(-192151134050134721L);
        thirdVerifierIndex = Integer.reverse(-1073741824);
        thirdVerifierIndexMask = Integer.reverse(-1);
        thirdVerifierKey = Long.reverse(-192151134050134721L);
        fourthVerifierIndex = Integer.reverse(536870912);
        fourthVerifierIndexMask = Integer.reverse(-1);
        fourthVerifierKey = Long.reverse(-192151134050134721L);
        fifthVerifierIndex = Integer.reverse(-1610612736);
        fifthVerifierKey = Long.reverse(6148917141287523647L);
        fifthVerifierKeyMask = Long.reverse(-6341068275337658368L);
        sixthVerifierIndex = (1572864 >>> 114 | 1572864 << ~114 + 1) & ~0;
        sixthVerifierIndexMask = (-1 >>> 141 | -1 << -141) & ~0;
        sixthVerifierKey = Long.reverse(-192151134050134721L);
        missingFieldPrefixIndex = (3670016 >>> 115 | 3670016 << ~115 + 1) & ~0;
        missingFieldPrefixKey = Long.reverse(6148917141287523647L);
        missingFieldPrefixKeyMask = Long.reverse(-6341068275337658368L);
        missingFieldSuffixIndex = 2048 >>> 200 | 2048 << -200;
        missingFieldSuffixKey = Long.reverse(6148917141287523647L);
        missingFieldSuffixKeyMask = Long.reverse(-6341068275337658368L);
        logArgsLength = Integer.reverse(0);
        missingFieldDelay = Long.reverse(1281274093986906112L);
        missingFieldResult = 0 >>> 63 | 0 << ~63 + 1;
        fieldFoundResult = 8388608 >>> 215 | 8388608 << -215;
        noCommandsLength = (0 >>> 66 | 0 << -66) & ~0;
        defaultPort = Integer.reverse(-1144651776);
        channelErrorIndex = (603979776 >>> 122 | 603979776 << -122) & ~0;
        channelErrorIndexMask = -1 >>> 251 | -1 << ~251 + 1;
        channelErrorKey = Long.reverse(-192151134050134721L);
        decodedCacheSize = 20480 >>> 171 | 20480 << -171;
        encodedTextsSize = 2560 >>> 232 | 2560 << ~232 + 1;
        channelFieldIndex = 0 >>> 17 | 0 << -17;
        // Both arrays are allocated before initEncodedTexts runs, since that method writes into
        // encodedTexts by index.
        decodedCache = new String[decodedCacheSize];
        encodedTexts = new String[encodedTextsSize];
        initEncodedTexts();
        // The field is resolved after the text arrays are ready. If ReflectionHelper finds no
        // ChannelWrapper-typed field, channelField stays null and only isConnected handles that
        // case.
        channelField = ReflectionHelper.findField(UserConnection.class, ChannelWrapper.class, channelFieldIndex);
    }

    /**
     * Static initialisation has already filled the text arrays, so the decryptString calls in the
     * super arguments can run before the superclass constructor.
     */
    public AntibotBungee(BungeeLoader loader) {
        super(loader, decryptString0(superArgIndex & superArgIndexMask, superArgKey),
                new ModuleVerifier(decryptString1(firstVerifierIndex, firstVerifierKey ^ firstVerifierKeyMask),
                        decryptString2(secondVerifierIndex, secondVerifierKey),
                        decryptString3(thirdVerifierIndex & thirdVerifierIndexMask, thirdVerifierKey),
                        decryptString4(fourthVerifierIndex & fourthVerifierIndexMask, fourthVerifierKey),
                        decryptString5(fifthVerifierIndex, fifthVerifierKey ^ fifthVerifierKeyMask),
                        decryptString6(sixthVerifierIndex & sixthVerifierIndexMask, sixthVerifierKey)));
        // The context is built only after super(...) has finished and is given this plugin.
        // asContext() is expected to hand it back in getSession and reset.
        register(new AntiBotContext(this));
    }

    /**
     * Readiness is decided entirely by BungeeAntiBot.checkBot against the plugin's current
     * configuration.
     */
    @Override
    public boolean isReady() {
        return BungeeAntiBot.checkBot(getConfig());
    }

    /**
     * Returns a fresh ChatComponentWriter on each call; no writer is kept between calls.
     */
    @Override
    public PacketFactory getSettings() {
        return new ChatComponentWriter();
    }

    /**
     * Despite its name, returns a port: the port of the first configured listener. Only the first
     * listener is looked at, even when several exist.
     */
    @Override
    public int getProtocolVersion() {
        Collection<ListenerInfo> listeners = getProxy().getConfig().getListeners();
        // A null listener collection, an empty one, or a first listener whose address is not an
        // InetSocketAddress all fall through to defaultPort.
        if (listeners != null) {
            Iterator<ListenerInfo> iterator = listeners.iterator();
            if (iterator.hasNext()) {
                SocketAddress address = iterator.next().getSocketAddress();
                // Only a socket address bound to an IP has a port to read; a non-IP address skips
                // this branch.
                if (address instanceof InetSocketAddress) {
                    return ((InetSocketAddress) address).getPort();
                }
            }
        }
        return defaultPort;
    }

    /**
     * Reports whether channel lookup is usable. The result depends only on whether channelField
     * was resolved; no live connection is inspected.
     */
    @Override
    public boolean isConnected() {
        try {
            // On a missing field, the proxy name is placed between the two decrypted pieces before
            // logging.
            if (channelField == null) {
                Logger2.log(decryptString7(missingFieldPrefixIndex, missingFieldPrefixKey ^ missingFieldPrefixKeyMask)
                        + getProxy().getName()
                        + decryptString8(missingFieldSuffixIndex, missingFieldSuffixKey ^ missingFieldSuffixKeyMask),
                        new Object[logArgsLength]);
                // Thread.sleep can throw InterruptedException; the catch below passes it on
                // through rethrow without wrapping.
                Thread.sleep(missingFieldDelay);
                return missingFieldResult != 0;
            } else {
                return fieldFoundResult != 0;
            }
        } catch (Throwable thrown) {
            // rethrow never returns. It throws the original Throwable unchanged, so checked
            // exceptions escape without being declared.
            throw rethrow(thrown);
        }
    }

    /**
     * Needs channelField to be non-null, which isConnected reports. Each call reads the wrapper
     * again from the player's connection object.
     */
    @Override
    public Channel createChannel(ClientSession2 session) {
        // The session's player must be the proxy's UserConnection, because channelField is
        // declared on that class; otherwise the reflective get fails.
        ProxiedPlayer proxiedPlayer = (ProxiedPlayer) session.getPlayer();
        ChannelWrapper channelWrapper;
        try {
            // Field.get throws IllegalAccessException, a ReflectiveOperationException, which is
            // caught below; an IllegalArgumentException for a wrong receiver type is not caught
            // here.
            channelWrapper = (ChannelWrapper) channelField.get(proxiedPlayer);
        } catch (ReflectiveOperationException ex) {
            // Wraps the reflective failure with a decrypted message and keeps the original
            // exception as the cause.
            throw new RuntimeException(decryptString9(channelErrorIndex & channelErrorIndexMask, channelErrorKey), ex);
        }
        // The ChannelWrapper's handle is the underlying Netty Channel that the anti-bot code works
        // on.
        return channelWrapper.getHandle();
    }

    /**
     * Creates a new BungeeAntiBot bound to the shared context on every call and runs onRetry on it
     * before returning it.
     */
    @Nullable
    @Override
    public PacketHandler2 getSession() {
        AntiBotContext context = (AntiBotContext) asContext();
        BungeeAntiBot session = new BungeeAntiBot(context);
        // onRetry runs before the caller receives the session, so the returned object has already
        // been through that step.
        session.onRetry();
        return session;
    }

    /**
     * Registers a new BungeeAntiBotListener for the shared context, then resets its captcha
     * session; calling this twice registers two listeners.
     */
    @Override
    public void reset() {
        AntiBotContext context = (AntiBotContext) asContext();
        registerListener(new BungeeAntiBotListener(context), new CommandList[noCommandsLength]);
        // The captcha state is cleared after the listener is in place; the context is the same one
        // registered in the constructor.
        context.getCaptchaSession().reset();
    }

    /**
     * Fills encodedTexts for later use by a. Any failure, including JCA lookup errors, is thrown
     * on unchanged through rethrow, which makes the class's static initialisation fail.
     */
    private static void initEncodedTexts() {
        try {
            seed = -240093877583041878L;
            // The 64-bit key is seed XOR a fixed constant; the same constant appears in a,
            // together with an extra ^ 0x15.
            long key = seed ^ 0x475919B30FDCFAFL;
            Cipher decryptionCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the key big-endian into the 8 bytes that DESKeySpec needs: byte 0 is the top
            // 8 bits.
            byte[] byteKey = new byte[8];
            byteKey[0] = (byte) (key >>> 56);
            // For x from 1 to 7, shifting left by 8x and then unsigned right by 56 isolates byte x
            // from the top. For example, key 0x0102030405060708 gives bytes 01, 02, … 08.
            for (int x = 1; x < 8; x++) {
                byteKey[x] = (byte) (key << x * 8 >>> 56);
            }
            decryptionCipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(byteKey)),
                    new IvParameterSpec(new byte[8]));
            // With count fixed at 1, the loop runs once, so only case 0 runs and fills slots 0
            // through 9.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Each slot gets its text from a different decoder class and method, all
                        // called with the same byte argument; a later Base64-decodes and decrypts
                        // these values.
                        encodedTexts[0] = StringDecoderF.unscramble("", (byte) 40, 66);
                        encodedTexts[1] = StringDecoder5.decipher("", (byte) 40, 67);
                        encodedTexts[2] = StringDecoder12.decode("", (byte) 40, 68);
                        encodedTexts[3] = StringDecoder5.unscramble("", (byte) 40, 66);
                        encodedTexts[4] = StringDecoder7.unmask("", (byte) 40, 70);
                        encodedTexts[5] = ErrorMessageDecoder.decrypt("", (byte) 40, 69);
                        encodedTexts[6] = StringDecoderA.unmask("", (byte) 40, 70);
                        encodedTexts[7] = ErrorMessageDecoder.unscramble("", (byte) 40, 66);
                        encodedTexts[8] = StringDecoder8.decipher("", (byte) 40, 67);
                        encodedTexts[9] = ErrorMessageDecoder.decode("", (byte) 40, 68);
                        break;
                    case 1:
                        encodedTexts[0] = CipherStringsTheta.decode("", (byte) 40, 68);
                        encodedTexts[1] = StringDecoderD.decipher("", (byte) 40, 67);
                        encodedTexts[2] = StringDecoder.unscramble("", (byte) 40, 66);
                        encodedTexts[3] = StringDecoderJ.decode("", (byte) 40, 68);
                        encodedTexts[4] = StringDecoderJ.unmask("", (byte) 40, 70);
                        encodedTexts[5] = CipherTextDecoderOne.unmask("", (byte) 40, 70);
                        encodedTexts[6] = StringDecoderA2.decipher("", (byte) 40, 67);
                        encodedTexts[7] = StringDecoderA.decode("", (byte) 40, 68);
                        encodedTexts[8] = StringDecoder2.decrypt("", (byte) 40, 69);
                        encodedTexts[9] = StringDecoderD2.decrypt("", (byte) 40, 69);
                        break;
                    case 2:
                        encodedTexts[0] = StringDecoder1.decrypt("", (byte) 40, 69);
                        break;
                    case 4:
                        encodedTexts[0] = TextDecoderC.decrypt("", (byte) 40, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure here makes static initialisation of the class fail, so the plugin cannot
            // be constructed.
            throw rethrow(thrown);
        }
    }

    // Looked up by name from bootstrapCallSite2; decrypts the text at the index once and caches it.
    private static String a(int index, long keyBase) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the per-call key from the caller's keyBase, so the same index decrypted under a
        // different keyBase would give a different result; the first result is cached regardless.
        long key = keyBase ^ 0x15L ^ 0x475919B30FDCFAFL;
        // Decryption runs only on a cache miss; later calls for the same index return the stored
        // string without touching the cipher.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder17.decrypt("", (byte) 85, 69));
            }
            // Builds the 8 key bytes the same big-endian way as initEncodedTexts.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int x = 1; x < 8; x++) {
                bytes[x] = (byte) (key << x * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it and reads the bytes as UTF-8. A
            // bad key or corrupt text throws here and leaves the slot null, so the next call tries
            // again.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTexts[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Signature (int, long) -> String. It must match decryptStringN's invokeExact call exactly,
     * and CallSiteLinkage.site checks it against each linked site.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Resolves a static method of bootstrapType from this class once and caches the handle, or the
     * LinkageError from a failed lookup, in cell 1. A cached error is thrown again on every later
     * call.
     */
    private static MethodHandle bootstrapHandle() {
        // Cell 1 is reserved for this handle. The decryptString helpers use cells 0 and 2 to 10.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            MethodHandle findStatic = null;
            LinkageError thrown = null;
            try {
                findStatic = MethodHandles.lookup().findStatic(AntibotBungee.class, "", bootstrapType());
            } catch (ReflectiveOperationException error) {
                thrown = CallSiteLinkage.failure(error);
            } catch (LinkageError error) {
                thrown = error;
            }
            // If another thread stored the cell first, keep returns that entry, and this thread's
            // result is discarded.
            linked = CallSiteLinkage.keep(1, findStatic, thrown);
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap-shaped method that binds a MutableCallSite to static method a. The descriptor is
     * decoded at run time and the handle is adapted to the requested type with asType.
     */
    private static Object bootstrapCallSite2(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntibotBungee.class,
                    new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder2.decode("", (byte) 87, 68),
                            AntibotBungee.class.getClassLoader())).asType(type));
        } catch (final Exception ex) {
            // Any lookup or adaptation failure becomes a RuntimeException naming the requested
            // site name and type, with the original kept as the cause.
            throw new RuntimeException(StringDecoder13.decode("", (byte) 87, 68) + name
                    + StringDecoder11.decode("", (byte) 87, 68) + type.toString(), ex);
        }
    }

    /**
     * The standard bootstrap shape (Lookup, String, MethodType) -> Object that bootstrapHandle
     * looks up and that CallSiteLinkage.site invokes.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Throws x unchanged while the compiler sees only an unchecked type parameter. The
     * RuntimeException return type lets callers write throw rethrow(...), though it never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Links its own call site in cell 0 on first use, then calls the site's current target with
     * (index, seed). Later calls reuse the site, or throw the stored LinkageError again.
     */
    private static String decryptString0(int index, long seed) {
        CallSiteLinkage linked;
        linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            Object site = null;
            LinkageError thrown = null;
            try {
                // site() checks that the bootstrap returned a CallSite whose target type equals
                // decryptType, so the invokeExact below cannot fail on type.
                site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AntibotBungee.decryptType());
            } catch (LinkageError error) {
                thrown = error;
            }
            // The outcome is stored whether it is a site or an error, so a failed link is not
            // retried.
            linked = CallSiteLinkage.keep(0, site, thrown);
        }
        try {
            // invokeExact requires the exact (int, long) -> String shape. The explicit String cast
            // and the primitive arguments keep the call descriptor matching decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Anything the target throws, including checked exceptions from a, is passed on
            // unchanged through pass.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern as decryptString0, but on cell 2. Each helper up to decryptString9 owns
     * one cell, 2 through 10, so each has its own call site.
     */
    private static String decryptString1(int index, long seed) {
        CallSiteLinkage linked;
        linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            Object site = null;
            LinkageError thrown = null;
            try {
                site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AntibotBungee.decryptType());
            } catch (LinkageError error) {
                thrown = error;
            }
            linked = CallSiteLinkage.keep(2, site, thrown);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString2(int index, long seed) {
        CallSiteLinkage linked;
        linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            Object site = null;
            LinkageError thrown = null;
            try {
                site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AntibotBungee.decryptType());
            } catch (LinkageError error) {
                thrown = error;
            }
            linked = CallSiteLinkage.keep(3, site, thrown);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString3(int index, long seed) {
        CallSiteLinkage linked;
        linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            Object site = null;
            LinkageError thrown = null;
            try {
                site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AntibotBungee.decryptType());
            } catch (LinkageError error) {
                thrown = error;
            }
            linked = CallSiteLinkage.keep(4, site, thrown);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString4(int index, long seed) {
        CallSiteLinkage linked;
        linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            Object site = null;
            LinkageError thrown = null;
            try {
                site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AntibotBungee.decryptType());
            } catch (LinkageError error) {
                thrown = error;
            }
            linked = CallSiteLinkage.keep(5, site, thrown);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString5(int index, long seed) {
        CallSiteLinkage linked;
        linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            Object site = null;
            LinkageError thrown = null;
            try {
                site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AntibotBungee.decryptType());
            } catch (LinkageError error) {
                thrown = error;
            }
            linked = CallSiteLinkage.keep(6, site, thrown);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString6(int index, long seed) {
        CallSiteLinkage linked;
        linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            Object site = null;
            LinkageError thrown = null;
            try {
                site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AntibotBungee.decryptType());
            } catch (LinkageError error) {
                thrown = error;
            }
            linked = CallSiteLinkage.keep(7, site, thrown);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString7(int index, long seed) {
        CallSiteLinkage linked;
        linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            Object site = null;
            LinkageError thrown = null;
            try {
                site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AntibotBungee.decryptType());
            } catch (LinkageError error) {
                thrown = error;
            }
            linked = CallSiteLinkage.keep(8, site, thrown);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString8(int index, long seed) {
        CallSiteLinkage linked;
        linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            Object site = null;
            LinkageError thrown = null;
            try {
                site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AntibotBungee.decryptType());
            } catch (LinkageError error) {
                thrown = error;
            }
            linked = CallSiteLinkage.keep(9, site, thrown);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString9(int index, long seed) {
        CallSiteLinkage linked;
        linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            Object site = null;
            LinkageError thrown = null;
            try {
                site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AntibotBungee.decryptType());
            } catch (LinkageError error) {
                thrown = error;
            }
            linked = CallSiteLinkage.keep(10, site, thrown);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * A write-once cell holding either a linked value or the LinkageError from linking it. Storing
     * the error lets later callers see the same failure without linking again.
     */
    private static final class CallSiteLinkage {
        /**
         * Eleven slots: index 1 holds the bootstrap handle, and indices 0 and 2 to 10 hold one
         * call site per decryptString helper.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
        /**
         * Exactly one of value and error is meaningful when error is set, because get throws the
         * error before ever returning value.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes only if the slot is still empty. When threads race, every caller gets back the
         * single entry that won.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored LinkageError on each call if linking failed; otherwise returns the
         * linked value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap method with (lookup, name, type) and checks the result: a
         * non-CallSite gives ClassCastException, and a target type different from args[2] gives
         * WrongMethodTypeException.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup. Its result is
         * passed through an identity handle of the class in args[2], which casts the result to
         * that class or fails.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective lookup exception into the matching LinkageError. A LinkageError cause
         * is returned as it is; otherwise the exception type picks the subclass, with
         * IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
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
            // The new error's cause is the underlying cause when there is one, or the reflective
            // exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow trick as the outer rethrow: it throws the given Throwable
         * unchanged and never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
