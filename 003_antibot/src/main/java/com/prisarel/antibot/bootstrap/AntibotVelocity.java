/*
 * Binds the anti-bot plugin to a Velocity proxy. The constructor gives the base class one string
 * and a BotResourceVerifier built from seven more, then attaches an AntiBotPlugin that findSession
 * and close later cast back out. Every string comes through a decryptSite method, which on first
 * use links a MutableCallSite via bootstrapCallSite to the static method a. That method builds a
 * DES key from its long argument, decrypts the Base64 entry of encryptedStrings4 at its int
 * argument and caches the text in decryptedStrings2. The static initializer must finish first,
 * since it sets the key fields, sizes both tables and fills the encrypted one.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.prisarel.antibot.CipherTextDecoder;
import com.prisarel.antibot.StringDecoder8;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.BotResourceVerifier;
import com.prisarel.antibot.BotHandlerInjector;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.NbtComponentCodec;
import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ChannelStringsE;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoder6;
import com.prisarel.antibot.AbstractAntiBotPlugin;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.ConnectionSettings;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.BotSession;
import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoderB5;
import com.prisarel.antibot.StringDecoder72;
import com.prisarel.antibot.StringDecoderG2;
import com.prisarel.antibot.ChannelInjector2;
import com.prisarel.antibot.DataFileSource;
import com.prisarel.antibot.BotFilterListener;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoder22;
import com.prisarel.antibot.MessageCodec;
import com.prisarel.antibot.AntiBotPlugin;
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

public class AntibotVelocity extends AbstractAntiBotPlugin implements ProxyPlatform {
    /**
     * Read only by isActive: when the class check fails, the method returns true exactly when this
     * value is nonzero.
     */
    private static int allowAfterDelay;
    /**
     * The keyLong fields are XORed in pairs, or used alone, to form the long argument of a
     * decryptSite call; pairs built from the same two reversed constants give the same long.
     */
    private static long keyLong10;
    private static long keyLong1;
    private static long keyLong9;
    /**
     * AND mask applied to keyInt4 before it is passed on as a table index.
     */
    private static int maskInt1;
    /**
     * Cache of plaintexts, indexed like encryptedStrings4; a null slot means the entry has not
     * been decrypted yet.
     */
    private static String[] decryptedStrings2;
    /**
     * Length of the argument array isActive passes to Logger2.logFormatted.
     */
    private static int argCount;
    private static long keyLong0;
    /**
     * The keyInt fields become the int argument of a decryptSite call and so the index used by a,
     * which must be a valid slot in both string tables.
     */
    private static int keyInt8;
    private static long keyLong13;
    /**
     * Length of decryptedStrings2; a fails with ArrayIndexOutOfBoundsException for an index at or
     * above it.
     */
    private static int decryptedTableSize;
    private static long keyLong6;
    /**
     * Length of the ConnectionSettings array registered with BotFilterListener in close.
     */
    private static int handlerIndexA;
    private static long keyLong3;
    /**
     * Read only by isActive when the class check succeeds; nonzero means true.
     */
    private static int allowImmediately;
    /**
     * Base64 ciphertexts filled by initStrings and read by a; entries are never cleared.
     */
    private static String[] encryptedStrings4;
    private static long keyLong4;
    private static long keyLong11;
    /**
     * Length of the String array passed to ReflectionHelper.isClassAvailable.
     */
    private static int sizeA;
    /**
     * Milliseconds isActive sleeps on the calling thread before returning when the class check
     * fails.
     */
    private static long delayMillis;
    private static long keyLong16;
    /**
     * Seed that initStrings XORs with a fixed constant to form its DES key.
     */
    private static long encryptionKey;
    /**
     * Length of the array getModules returns.
     */
    private static int stageCount;
    private static int keyInt7;
    private static long keyLong2;
    /**
     * Length of encryptedStrings4.
     */
    private static int encryptedTableSize;
    private static long keyLong12;
    private static long keyLong8;
    /**
     * Length of the ConnectionSettings array registered with AntibotVelocityListener in close.
     */
    private static int handlerIndexB;
    private static int maskInt0;
    private static int keyInt6;
    private static long keyLong15;
    private static int keyInt3;
    private static int keyInt1;
    private static int keyInt2;
    private static long keyLong5;
    private static int keyInt5;
    private static int keyInt4;
    private static long keyLong7;
    private static long keyLong14;
    private static int keyInt9;
    private static int keyInt0;

    static {
        // Integer.reverse mirrors the bit order, so reverse(0) is 0; the same holds for sizeA,
        // argCount, handlerIndexA, handlerIndexB and stageCount, which makes every array sized by
        // them empty.
        AntibotVelocity.keyInt0 = Integer.reverse(0);
        AntibotVelocity.keyLong0 = Long.reverse(-7817146056869295368L);
        AntibotVelocity.keyLong1 = Long.reverse(-8791026472627208192L);
        // The form x >>> n | x << -n (here -n is written ~n + 1) rotates x right by n mod 32, and
        // & ~0 keeps every bit, so the result is just the rotation.
        AntibotVelocity.keyInt1 = (524288 >>> 243 | 524288 << ~243 + 1) & ~0;
        AntibotVelocity.keyLong2 = Long.reverse(1550341168061336312L);
        AntibotVelocity.keyInt2 = Integer.reverse(1073741824);
        // Built from the same two constants as keyLong0 and keyLong1, so keyLong3 ^ keyLong4
        // equals keyLong0 ^ keyLong1.
        AntibotVelocity.keyLong3 = Long.reverse(-7817146056869295368L);
        AntibotVelocity.keyLong4 = Long.reverse(-8791026472627208192L);
        AntibotVelocity.keyInt3 = Integer.reverse(-1073741824);
        // Integer.reverse(-1) is -1, all bits set, so keyInt3 & maskInt0 is keyInt3 itself.
        AntibotVelocity.maskInt0 = Integer.reverse(-1);
        AntibotVelocity.keyLong5 = Long.reverse(1550341168061336312L);
        AntibotVelocity.keyInt4 = Integer.reverse(536870912);
        // Rotating -1 by any distance leaves all 32 bits set, so this mask also leaves keyInt4
        // unchanged.
        AntibotVelocity.maskInt1 = (-1 >>> 252 | -1 << -252) & ~0;
        AntibotVelocity.keyLong6 = Long.reverse(1550341168061336312L);
        AntibotVelocity.keyInt5 = 10240 >>> 171 | 10240 << -171;
        AntibotVelocity.keyLong7 = Long.reverse(-7817146056869295368L);
        AntibotVelocity.keyLong8 = Long.reverse(-8791026472627208192L);
        AntibotVelocity.keyInt6 = Integer.reverse(1610612736);
        AntibotVelocity.keyLong9 = Long.reverse(-7817146056869295368L);
        AntibotVelocity.keyLong10 = Long.reverse(-8791026472627208192L);
        AntibotVelocity.keyInt7 = (917504 >>> 209 | 917504 << ~209 + 1) & ~0;
        AntibotVelocity.keyLong11 = Long.reverse(-7817146056869295368L);
        AntibotVelocity.keyLong12 = Long.reverse(-8791026472627208192L);
        AntibotVelocity.keyInt8 = 32768 >>> 140 | 32768 << -140;
        AntibotVelocity.keyLong13 = Long.reverse(-7817146056869295368L);
        AntibotVelocity.keyLong14 = Long.reverse(-8791026472627208192L);
        AntibotVelocity.sizeA = Integer.reverse(0);
        AntibotVelocity.keyInt9 = 37748736 >>> 214 | 37748736 << -214;
        AntibotVelocity.keyLong15 = Long.reverse(-7817146056869295368L);
        AntibotVelocity.keyLong16 = Long.reverse(-8791026472627208192L);
        AntibotVelocity.argCount = Integer.reverse(0);
        AntibotVelocity.delayMillis = Long.reverse(1281274093986906112L);
        AntibotVelocity.allowAfterDelay = (0 >>> 194 | 0 << -194) & ~0;
        AntibotVelocity.allowImmediately = 8 >>> 35 | 8 << -35;
        AntibotVelocity.handlerIndexA = Integer.reverse(0);
        AntibotVelocity.handlerIndexB = Integer.reverse(0);
        AntibotVelocity.stageCount = Integer.reverse(0);
        AntibotVelocity.decryptedTableSize = -1610612736 >>> 60 | -1610612736 << ~60 + 1;
        AntibotVelocity.encryptedTableSize = Integer.reverse(1342177280);
        // Both tables must exist before initStrings stores into encryptedStrings4; calling it
        // before these lines would fail with a NullPointerException.
        AntibotVelocity.decryptedStrings2 = new String[AntibotVelocity.decryptedTableSize];
        AntibotVelocity.encryptedStrings4 = new String[AntibotVelocity.encryptedTableSize];
        // Any failure in initStrings leaves class initialization with ExceptionInInitializerError,
        // and later uses of the class then throw NoClassDefFoundError.
        AntibotVelocity.initStrings();
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void initStrings() {
        try {
            AntibotVelocity.encryptionKey = 2257340597060223433L;
            final long key = (AntibotVelocity.encryptionKey ^ 0x66daee87201d627fL);
            final Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            // The eight key bytes are the long in big-endian order, byte i taken from bits 63-8i
            // down to 56-8i; for example 0x0102030405060708 gives 01, 02, up to 08.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56L);
            for (int i = 1; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56L);
            }
            final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            final int roundCount = 1;
            // With roundCount 1 the loop body runs once, with round 0, which fills slots 0 to 9 of
            // encryptedStrings4.
            for (int round = 0; round < roundCount; ++round) {
                switch (round) {
                    case 0:
                        // Each entry comes from a helper class's decrypt method; a later
                        // Base64-decodes and decrypts it, so an entry that is not valid Base64 of
                        // whole cipher blocks makes a throw.
                        AntibotVelocity.encryptedStrings4[0] = StringDecoder8.decryptE("", (byte)35, 69);
                        AntibotVelocity.encryptedStrings4[1] = StringDecoderB3.decryptC("", (byte)35, 67);
                        AntibotVelocity.encryptedStrings4[2] = StringDecoderC2.decryptF("", (byte)35, 70);
                        AntibotVelocity.encryptedStrings4[3] = StringDecoderB3.decryptF("", (byte)35, 70);
                        AntibotVelocity.encryptedStrings4[4] = StringDecoderA.decryptA("", (byte)35, 65);
                        AntibotVelocity.encryptedStrings4[5] = CipherTextDecoder.decryptA("", (byte)35, 65);
                        AntibotVelocity.encryptedStrings4[6] = StringDecoder72.decryptA("", (byte)35, 65);
                        AntibotVelocity.encryptedStrings4[7] = StringDecoderB5.decryptC("", (byte)35, 67);
                        AntibotVelocity.encryptedStrings4[8] = StringDecoderC3.decryptC("", (byte)35, 67);
                        AntibotVelocity.encryptedStrings4[9] = StringDecoder6.decryptE("", (byte)35, 69);
                        break;
                    case 1:
                        AntibotVelocity.encryptedStrings4[0] = StringDecoderA.decryptD("", (byte)35, 68);
                        AntibotVelocity.encryptedStrings4[1] = StringDecoder22.decryptA("", (byte)35, 65);
                        AntibotVelocity.encryptedStrings4[2] = StringDecoderK.decryptC("", (byte)35, 67);
                        AntibotVelocity.encryptedStrings4[3] = ChannelStringsE.decryptF("", (byte)35, 70);
                        AntibotVelocity.encryptedStrings4[4] = StringDecoderB4.decryptD("", (byte)35, 68);
                        AntibotVelocity.encryptedStrings4[5] = StringDecoderG.decryptB("", (byte)35, 66);
                        AntibotVelocity.encryptedStrings4[6] = StringDecoderD.decryptA("", (byte)35, 65);
                        AntibotVelocity.encryptedStrings4[7] = StringDecoderI.decryptF("", (byte)35, 70);
                        AntibotVelocity.encryptedStrings4[8] = CipherTextDecoder.decryptC("", (byte)35, 67);
                        AntibotVelocity.encryptedStrings4[9] = StringDecoderG2.decryptF("", (byte)35, 70);
                        break;
                    case 2:
                        AntibotVelocity.encryptedStrings4[0] = StringDecoder11.decryptD("", (byte)35, 68);
                        break;
                    case 4:
                        AntibotVelocity.encryptedStrings4[0] = CipherTextDecoder.decryptB("", (byte)35, 66);
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            // Going through rethrow keeps the original exception type, checked ones included,
            // instead of wrapping it.
            throw rethrow(thrown);
        }
    }

    @Override
    public int getVersion2() {
        // Returns the port of the proxy's bound address, read from the server afresh on each call.
        return this.getServer().getBoundAddress().getPort();
    }

    @Override
    public MessageCodec getConfig2() {
        // A new codec on each call; nothing is cached.
        return new NbtComponentCodec();
    }

    public AntibotVelocity(final VelocityLoader loader) {
        // Java runs super first, so the eight decryptSite calls run while its arguments are
        // evaluated; class initialization has already filled the tables by then. Site 0 supplies
        // the base class's string and sites 1 to 7 the verifier's seven, each with its keyInt
        // index and a keyLong value or XOR pair.
        super(loader, AntibotVelocity.decryptSite0(AntibotVelocity.keyInt0, AntibotVelocity.keyLong0 ^ AntibotVelocity.keyLong1), new BotResourceVerifier(AntibotVelocity.decryptSite1(AntibotVelocity.keyInt1, AntibotVelocity.keyLong2), AntibotVelocity.decryptSite2(AntibotVelocity.keyInt2, AntibotVelocity.keyLong3 ^ AntibotVelocity.keyLong4), AntibotVelocity.decryptSite3(AntibotVelocity.keyInt3 & AntibotVelocity.maskInt0, AntibotVelocity.keyLong5), AntibotVelocity.decryptSite4(AntibotVelocity.keyInt4 & AntibotVelocity.maskInt1, AntibotVelocity.keyLong6), AntibotVelocity.decryptSite5(AntibotVelocity.keyInt5, AntibotVelocity.keyLong7 ^ AntibotVelocity.keyLong8), AntibotVelocity.decryptSite6(AntibotVelocity.keyInt6, AntibotVelocity.keyLong9 ^ AntibotVelocity.keyLong10), AntibotVelocity.decryptSite7(AntibotVelocity.keyInt7, AntibotVelocity.keyLong11 ^ AntibotVelocity.keyLong12)));
        // findSession and close cast getPlugin() to AntiBotPlugin, so the plugin attached here
        // must stay of that type.
        this.attachPlugin(new com.prisarel.antibot.AntiBotPlugin(this));
    }

    @Override
    @Nullable
    public ChannelInjector2 findSession() {
        // Builds a new injector on each call; this body never returns null, though the annotation
        // allows it.
        return new BotHandlerInjector((AntiBotPlugin)this.getPlugin(), this.getServer());
    }

    @Override
    public Channel getPlayerChannel(final BotSession player) {
        // The session handle must be a Velocity Player, or this cast throws ClassCastException.
        final Player handle = (Player)player.getHandle();
        return CallSiteBootstrap.getChannel(handle);
    }

    // Looked up by name from bootstrapCallSite; decrypts and caches the string at the given index.
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Removes 0x61 and the same constant initStrings uses, so the DES key depends only on the
        // caller's long.
        final long effectiveKey = key ^ 0x61L ^ 0x66daee87201d627fL;
        // Only the first call for an index decrypts; later calls return the stored text. Two
        // threads racing on an empty slot may both decrypt and both write.
        if (AntibotVelocity.decryptedStrings2[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Any lookup failure becomes a RuntimeException with a fixed decrypted message,
                // and the original exception is not attached.
                throw new RuntimeException(StringDecoder11.decryptF("", (byte)10, 70));
            }
            final byte[] keyBytes = new byte[8];
            // Same big-endian byte split as in initStrings.
            keyBytes[0] = (byte)(effectiveKey >>> 56L);
            for (int i = 1; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte)(effectiveKey << i * 8 >>> 56L);
            }
            final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            cipher.init(2, keyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            final String decodedString;
            // A wrong key or corrupt entry surfaces here as BadPaddingException or
            // IllegalBlockSizeException, which a declares and passes to its caller.
            decodedString = new String(cipher.doFinal(Base64.getDecoder().decode(AntibotVelocity.encryptedStrings4[index])), StandardCharsets.UTF_8);
            AntibotVelocity.decryptedStrings2[index] = decodedString;
        }
        return AntibotVelocity.decryptedStrings2[index];
    }

    @Override
    protected DataFileSource[] getModules() {
        // A fresh array sized by stageCount on each call; with stageCount 0 it has no elements.
        return new DataFileSource[AntibotVelocity.stageCount];
    }

    private static Object bootstrapCallSite(final MethodHandles.Lookup lookup, final String methodName, final MethodType methodType) {
        try {
            // Resolves a static method of this class whose descriptor comes from a decrypted
            // string, then asType adapts it to the type the site asks for; each decryptSite asks
            // for (int, long) String, the shape of a.
            final MethodHandle implementation = lookup.findStatic(AntibotVelocity.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB3.decryptA("", (byte)28, 65), AntibotVelocity.class.getClassLoader()));
            // The decryptSite methods read getTarget() on every call, so a target later set on
            // this MutableCallSite takes effect at once.
            return new MutableCallSite(implementation.asType(methodType));
        }
        catch (Exception e) {
            // The message joins two decrypted fragments with the requested name and type, and the
            // original exception is kept as the cause.
            throw new RuntimeException(StringDecoder8.decryptD("", (byte)28, 68) + methodName + StringDecoder7.decryptC("", (byte)28, 67) + methodType.toString(), e);
        }
    }

    @Override
    public void close() {
        // Registers the filter listener, then the platform listener, each with an empty
        // ConnectionSettings array since both lengths are 0.
        this.registerListener(new BotFilterListener((AntiBotPlugin)this.getPlugin()), new ConnectionSettings[AntibotVelocity.handlerIndexA]);
        this.registerListener(new AntibotVelocityListener(this), new ConnectionSettings[AntibotVelocity.handlerIndexB]);
    }

    @Override
    public boolean isActive() {
        try {
            // Asks ReflectionHelper whether the class named by a decrypted string is available,
            // passing an empty String array.
            if (!ReflectionHelper.isClassAvailable(AntibotVelocity.decryptSite8(AntibotVelocity.keyInt8, AntibotVelocity.keyLong13 ^ AntibotVelocity.keyLong14), new String[AntibotVelocity.sizeA])) {
                // When the class is missing: log a decrypted message with no arguments, block for
                // delayMillis, then answer from allowAfterDelay.
                Logger2.logFormatted(AntibotVelocity.decryptSite9(AntibotVelocity.keyInt9, AntibotVelocity.keyLong15 ^ AntibotVelocity.keyLong16), new Object[AntibotVelocity.argCount]);
                // Blocks the thread that called isActive; an interrupt arrives as
                // InterruptedException and leaves through rethrow without wrapping.
                Thread.sleep(AntibotVelocity.delayMillis);
                return AntibotVelocity.allowAfterDelay != 0;
            }
            return AntibotVelocity.allowImmediately != 0;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at runtime and the throwable leaves as it
        // is; the RuntimeException return type only lets callers write throw rethrow(x).
        throw (T)thrown;
    }

    // Each decryptSite method links its own call site once and then dispatches through it.
    private static String decryptSite0(final int key, final long decoded) {
        // Slot 0 of Linkage.cells belongs to this site; slot 1 holds the bootstrap handle, and
        // slots 2 to 10 belong to decryptSite1 to decryptSite9.
        final Linkage linkage = Linkage.cells.get(0);
        final Linkage current;
        if (linkage == null) {
            Linkage bootstrapped;
            try {
                // The bootstrap receives this class's lookup, a name and the (int, long) String
                // type, the same three arguments a JVM passes an invokedynamic bootstrap.
                bootstrapped = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError bootstrapError) {
                // A failed link is stored too, so every later call rethrows the same error instead
                // of retrying.
                bootstrapped = Linkage.keep(0, null, bootstrapError);
            }
            current = bootstrapped;
        }
        else {
            current = linkage;
        }
        final Linkage site = current;
        try {
            // get() throws the stored LinkageError if linking failed; otherwise the current target
            // is read on each call.
            final MethodHandle dispatch = ((CallSite)site.get()).getTarget();
            // invokeExact needs the handle type to be exactly (int, long) String; Linkage.site has
            // already checked that the target has this type.
            final String result = (String)dispatch.invokeExact(key, decoded);
            return result;
        }
        catch (Throwable thrown) {
            // Anything the target throws, including the checked crypto exceptions a declares,
            // leaves unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The first use resolves the bootstrap handle and caches it in slot 1, which all ten
        // decryptSite methods share.
        final Linkage linkage = Linkage.cells.get(1);
        final Linkage current;
        if (linkage == null) {
            Linkage bootstrapped;
            try {
                // Looks up a static method of this class with the shape from bootstrapType, the
                // shape bootstrapCallSite has.
                bootstrapped = Linkage.keep(1, MethodHandles.lookup().findStatic(AntibotVelocity.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException bootstrapLookupError) {
                // A reflective failure is turned into the matching LinkageError so it can be
                // stored and rethrown like any other link error.
                bootstrapped = Linkage.keep(1, null, Linkage.failure(bootstrapLookupError));
            }
            catch (LinkageError bootstrapError) {
                bootstrapped = Linkage.keep(1, null, bootstrapError);
            }
            current = bootstrapped;
        }
        else {
            current = linkage;
        }
        return (MethodHandle)current.get();
    }

    private static MethodType bootstrapType() {
        // Parameters (Lookup, String, MethodType) with an Object result, matching
        // bootstrapCallSite.
        final Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType stringSiteType() {
        // Parameters (int, long) with a String result, the shape of a and of each decryptSite
        // method.
        final Class<?>[] parameterTypes = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String decryptSite1(final int key, final long decoded) {
        // Slot 2; the linking and dispatch steps match decryptSite0.
        final Linkage linkage = Linkage.cells.get(2);
        final Linkage current;
        if (linkage == null) {
            Linkage bootstrapped;
            try {
                bootstrapped = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError bootstrapError) {
                bootstrapped = Linkage.keep(2, null, bootstrapError);
            }
            current = bootstrapped;
        }
        else {
            current = linkage;
        }
        final Linkage site = current;
        try {
            final MethodHandle dispatch = ((CallSite)site.get()).getTarget();
            final String result = (String)dispatch.invokeExact(key, decoded);
            return result;
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite2(final int key, final long decoded) {
        // Slot 3, feeding the verifier's second string.
        final Linkage linkage = Linkage.cells.get(3);
        final Linkage current;
        if (linkage == null) {
            Linkage bootstrapped;
            try {
                bootstrapped = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError bootstrapError) {
                bootstrapped = Linkage.keep(3, null, bootstrapError);
            }
            current = bootstrapped;
        }
        else {
            current = linkage;
        }
        final Linkage site = current;
        try {
            final MethodHandle dispatch = ((CallSite)site.get()).getTarget();
            final String result = (String)dispatch.invokeExact(key, decoded);
            return result;
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite3(final int key, final long decoded) {
        // Slot 4; the caller passes keyInt3 masked by maskInt0.
        final Linkage linkage = Linkage.cells.get(4);
        final Linkage current;
        if (linkage == null) {
            Linkage bootstrapped;
            try {
                bootstrapped = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError bootstrapError) {
                bootstrapped = Linkage.keep(4, null, bootstrapError);
            }
            current = bootstrapped;
        }
        else {
            current = linkage;
        }
        final Linkage site = current;
        try {
            final MethodHandle dispatch = ((CallSite)site.get()).getTarget();
            final String result = (String)dispatch.invokeExact(key, decoded);
            return result;
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite4(final int key, final long decoded) {
        // Slot 5; the caller passes keyInt4 masked by maskInt1.
        final Linkage linkage = Linkage.cells.get(5);
        final Linkage current;
        if (linkage == null) {
            Linkage bootstrapped;
            try {
                bootstrapped = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError bootstrapError) {
                bootstrapped = Linkage.keep(5, null, bootstrapError);
            }
            current = bootstrapped;
        }
        else {
            current = linkage;
        }
        final Linkage site = current;
        try {
            final MethodHandle dispatch = ((CallSite)site.get()).getTarget();
            final String result = (String)dispatch.invokeExact(key, decoded);
            return result;
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite5(final int key, final long decoded) {
        // Slot 6, same linking steps.
        final Linkage linkage = Linkage.cells.get(6);
        final Linkage current;
        if (linkage == null) {
            Linkage bootstrapped;
            try {
                bootstrapped = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError bootstrapError) {
                bootstrapped = Linkage.keep(6, null, bootstrapError);
            }
            current = bootstrapped;
        }
        else {
            current = linkage;
        }
        final Linkage site = current;
        try {
            final MethodHandle dispatch = ((CallSite)site.get()).getTarget();
            final String result = (String)dispatch.invokeExact(key, decoded);
            return result;
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite6(final int key, final long decoded) {
        // Slot 7, same linking steps.
        final Linkage linkage = Linkage.cells.get(7);
        final Linkage current;
        if (linkage == null) {
            Linkage bootstrapped;
            try {
                bootstrapped = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError bootstrapError) {
                bootstrapped = Linkage.keep(7, null, bootstrapError);
            }
            current = bootstrapped;
        }
        else {
            current = linkage;
        }
        final Linkage site = current;
        try {
            final MethodHandle dispatch = ((CallSite)site.get()).getTarget();
            final String result = (String)dispatch.invokeExact(key, decoded);
            return result;
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite7(final int key, final long decoded) {
        // Slot 8, the last of the verifier's strings.
        final Linkage linkage = Linkage.cells.get(8);
        final Linkage current;
        if (linkage == null) {
            Linkage bootstrapped;
            try {
                bootstrapped = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError bootstrapError) {
                bootstrapped = Linkage.keep(8, null, bootstrapError);
            }
            current = bootstrapped;
        }
        else {
            current = linkage;
        }
        final Linkage site = current;
        try {
            final MethodHandle dispatch = ((CallSite)site.get()).getTarget();
            final String result = (String)dispatch.invokeExact(key, decoded);
            return result;
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite8(final int key, final long decoded) {
        // Slot 9, supplying the class name isActive checks.
        final Linkage linkage = Linkage.cells.get(9);
        final Linkage current;
        if (linkage == null) {
            Linkage bootstrapped;
            try {
                bootstrapped = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError bootstrapError) {
                bootstrapped = Linkage.keep(9, null, bootstrapError);
            }
            current = bootstrapped;
        }
        else {
            current = linkage;
        }
        final Linkage site = current;
        try {
            final MethodHandle dispatch = ((CallSite)site.get()).getTarget();
            final String result = (String)dispatch.invokeExact(key, decoded);
            return result;
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite9(final int key, final long decoded) {
        // Slot 10, supplying the message isActive logs; it is the last slot of Linkage.cells.
        final Linkage linkage = Linkage.cells.get(10);
        final Linkage current;
        if (linkage == null) {
            Linkage bootstrapped;
            try {
                bootstrapped = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError bootstrapError) {
                bootstrapped = Linkage.keep(10, null, bootstrapError);
            }
            current = bootstrapped;
        }
        else {
            current = linkage;
        }
        final Linkage site = current;
        try {
            final MethodHandle dispatch = ((CallSite)site.get()).getTarget();
            final String result = (String)dispatch.invokeExact(key, decoded);
            return result;
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Holds each linked call site or handle, or the error met while linking it.
    private static final class Linkage
    {
        /**
         * Eleven slots, one per decryptSite plus the bootstrap handle; an empty slot means not yet
         * linked.
         */
        private static final AtomicReferenceArray<Linkage> cells;
        /**
         * A CallSite for slots 0 and 2 to 10, a MethodHandle for slot 1, or null when linking
         * failed.
         */
        private final Object value;
        /**
         * Non-null when linking failed, and then returned to every caller by get().
         */
        private final LinkageError error;
        
        private Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        private static Linkage keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet lets only the first writer fill a slot; a losing thread reads back the
            // winner's entry, so all threads use one result.
            Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
            return Linkage.cells.get(index);
        }
        
        private Object get() {
            if (this.error != null) {
                // Rethrows the same stored error on every access.
                throw this.error;
            }
            return this.value;
        }
        
        private static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // The arguments are lookup, name and type, so arguments[2] below is the requested
                // MethodType.
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A target with any other type, say (Integer, long) String instead of (int, long)
                // String, fails this equals check.
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                // Errors pass through unchanged; anything else, including the ClassCastException
                // and WrongMethodTypeException above, is wrapped in BootstrapMethodError, a
                // LinkageError the decryptSite methods catch and store.
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        private static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final MethodHandle caster = MethodHandles.identity((Class<?>)arguments[2]);
                final Object made = bootstrap.invokeWithArguments(arguments);
                return caster.invoke(made);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        private static LinkageError failure(final ReflectiveOperationException cause) {
            // If the reflective exception wraps a LinkageError, that error is used as it is.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            // Starts from IncompatibleClassChangeError and narrows by type; for example a
            // NoSuchMethodException without a cause becomes a NoSuchMethodError with the same
            // message and that exception as its cause.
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
            // The cause is the wrapped exception's own cause when present, else the reflective
            // exception itself.
            error.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return error;
        }
        
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            // Lets the decryptSite methods pass on checked exceptions from invokeExact without
            // wrapping; the erased cast checks nothing.
            throw (T)thrown;
        }
        
        static {
            // Sized 11 for slots 0 to 10.
            cells = new AtomicReferenceArray<Linkage>(11);
        }
    }
}
