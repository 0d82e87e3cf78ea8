/*
 * Installs an anti-bot check into a Velocity proxy's Netty setup. installHandler uses reflection
 * to go from the proxy server to the object that holds its current ChannelInitializer, and
 * replaces that initializer with a ProxyChannelInitializer that is given the old one. initChannel
 * separately adds a BotCheckHandler after a named handler on one channel. Every name and message
 * the class uses comes from a linkedString method, which calls through a cached CallSite produced
 * by bootstrap; a, with the same (int, long)String shape, DES-decrypts an entry of encodedStrings
 * and caches it in decodedStrings. The static block must size and fill those tables before any
 * lookup, and the constructor sets its four fields before installHandler copies them into the new
 * initializer.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.ProxyServer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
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

public class ChannelInjector implements ConnectionHandle5 {
    /**
     * Base64 ciphertexts, one per string index, written by initStrings during class initialization
     * and read by a; its length is stringTableSizeB, which is 17.
     */
    static String[] encodedStrings;
    /**
     * Plaintext cache indexed like encodedStrings; a slot stays null until a decrypts it, after
     * which a returns the stored String for that index.
     */
    static String[] decodedStrings;
    /**
     * Rotating 0 by any amount gives 0, so stringBase is 0, and stringBase & maskIntG in
     * installHandler is 0 whatever the mask is.
     */
    static int stringBase = 0 >>> 140 | 0 << -140;
    static int stringTableSizeA;
    static int lookupIndexA;
    static int maskIntA;
    static int maskIntB;
    static int arrayLengthA;
    static int maskIntK;
    static int maskIntP;
    static int stringTableSizeB;
    static int maskIntY;
    static int maskIntD;
    static int maskIntJ;
    static int maskIntQ;
    static int maskIntC;
    static int maskIntN;
    static int maskIntF;
    static int maskIntE;
    static int maskIntW;
    static int maskIntI;
    static int maskIntS;
    static int maskIntT;
    static int maskIntO;
    static int maskIntAq;
    static int maskIntM;
    static int maskIntX;
    static int maskIntAB;
    static int maskIntL;
    static int maskIntV;
    static int maskIntU;
    static int maskIntR;
    static int maskIntG;
    static int maskIntAA;
    static int parameterIndex;
    static int argumentCount;
    static int argumentIndex;
    /**
     * Each keyLong value is Long.reverse of a fixed constant. Call sites pass either one of these
     * or the XOR of two of them as the long argument that a linkedString method forwards to its
     * call-site target.
     */
    static long keyLongA;
    static long keyLongB;
    static long keyLongC;
    static long keyLongD;
    static long keyLongE;
    static long keyLongF;
    static long keyLongG;
    static long keyLongH;
    static long keyLongI;
    static long keyLongJ;
    static long keyLongK;
    static long keyLongL;
    static long keyLongM;
    static long keyLongN;
    static long keyLongO;
    static long keyLongP;
    static long keyLongQ;
    static long keyLongR;
    static long keyLongS;
    static long keyLongT;
    static long keyLongU;
    static long keyLongV;
    static long keyLongW;
    static long keyLongX;
    static long keyLongY;
    static long keyLongZ;
    static long keyLongAA;
    /**
     * Set at the start of initStrings; the key built there is this value XOR a fixed constant.
     */
    static long cipherSeed;

    static {
        // Every field here is a fixed number computed with bit tricks. x >>> n | x << -n (or << ~n
        // + 1, which equals -n) rotates x right by n, and Java uses only the low five bits of an
        // int shift, so a shift of 147 acts as 19. & ~0 ANDs with all ones and changes nothing.
        // Integer.reverse and Long.reverse flip the bit order, so
        // Integer.reverse(Integer.MIN_VALUE) is 1.
        maskIntG = Integer.reverse(-1);
        keyLongX = Long.reverse(1401633826365953907L);
        // Integer.reverse(0) is 0, so findClass gets an empty String array. maskIntQ, maskIntU,
        // maskIntI and maskIntB also come out as 0 and size the empty Class and Object arrays used
        // for the no-argument reflective calls in installHandler.
        maskIntAA = Integer.reverse(0);
        maskIntR = Integer.reverse(Integer.MIN_VALUE);
        keyLongK = Long.reverse(-6812931893957830797L);
        keyLongS = Long.reverse(-5620492334958379008L);
        // 524288 is 2 to the 19th and 147 & 31 is 19, so rotating right gives 1. The field-name
        // array in installHandler therefore has one slot, filled at index maskIntK, which is 0.
        arrayLengthA = (524288 >>> 147 | 524288 << -147) & ~0;
        maskIntK = 0 >>> 12 | 0 << ~12 + 1;
        maskIntP = (8192 >>> 12 | 8192 << -12) & ~0;
        keyLongT = Long.reverse(-6812931893957830797L);
        keyLongN = Long.reverse(-5620492334958379008L);
        maskIntY = 1610612736 >>> 61 | 1610612736 << -61;
        keyLongM = Long.reverse(-6812931893957830797L);
        keyLongH = Long.reverse(-5620492334958379008L);
        maskIntD = (65536 >>> 78 | 65536 << ~78 + 1) & ~0;
        keyLongQ = Long.reverse(-6812931893957830797L);
        keyLongG = Long.reverse(-5620492334958379008L);
        maskIntJ = (5120 >>> 202 | 5120 << -202) & ~0;
        keyLongY = Long.reverse(1401633826365953907L);
        maskIntQ = (0 >>> 31 | 0 << -31) & ~0;
        maskIntC = (12 >>> 97 | 12 << ~97 + 1) & ~0;
        keyLongD = Long.reverse(1401633826365953907L);
        maskIntN = Integer.reverse(-536870912);
        maskIntF = Integer.reverse(-1);
        keyLongE = Long.reverse(1401633826365953907L);
        maskIntU = 0 >>> 126 | 0 << ~126 + 1;
        maskIntE = Integer.reverse(268435456);
        maskIntW = (-1 >>> 9 | -1 << -9) & ~0;
        keyLongR = Long.reverse(1401633826365953907L);
        lookupIndexA = (1207959552 >>> 123 | 1207959552 << -123) & ~0;
        maskIntA = Integer.reverse(-1);
        keyLongA = Long.reverse(1401633826365953907L);
        maskIntI = 0 >>> 182 | 0 << ~182 + 1;
        maskIntB = Integer.reverse(0);
        maskIntS = Integer.reverse(1342177280);
        keyLongI = Long.reverse(-6812931893957830797L);
        keyLongW = Long.reverse(-5620492334958379008L);
        maskIntT = 22 >>> 161 | 22 << ~161 + 1;
        keyLongC = Long.reverse(-6812931893957830797L);
        keyLongO = Long.reverse(-5620492334958379008L);
        maskIntAq = (1536 >>> 71 | 1536 << -71) & ~0;
        keyLongB = Long.reverse(-6812931893957830797L);
        keyLongL = Long.reverse(-5620492334958379008L);
        maskIntO = Integer.reverse(-1342177280);
        keyLongV = Long.reverse(-6812931893957830797L);
        keyLongZ = Long.reverse(-5620492334958379008L);
        // 115 & 31 is 19, so maskIntM is 1. parameterIndex and argumentIndex rotate 0 and stay 0,
        // and argumentCount is Integer.reverse(MIN_VALUE), which is 1. As a result, method3 is
        // looked up with exactly one ChannelInitializer parameter and invoked with one argument.
        maskIntM = (524288 >>> 115 | 524288 << ~115 + 1) & ~0;
        parameterIndex = (0 >>> 236 | 0 << ~236 + 1) & ~0;
        argumentCount = Integer.reverse(Integer.MIN_VALUE);
        argumentIndex = (0 >>> 9 | 0 << -9) & ~0;
        maskIntX = Integer.reverse(1879048192);
        keyLongP = Long.reverse(-6812931893957830797L);
        keyLongF = Long.reverse(-5620492334958379008L);
        maskIntAB = 7864320 >>> 115 | 7864320 << -115;
        maskIntL = -1 >>> 123 | -1 << -123;
        keyLongU = Long.reverse(1401633826365953907L);
        maskIntV = (131072 >>> 45 | 131072 << -45) & ~0;
        keyLongAA = Long.reverse(-6812931893957830797L);
        keyLongJ = Long.reverse(-5620492334958379008L);
        // -2013265920 has only bits 31 and 27 set, so reversing it sets bits 0 and 4, giving 17.
        // stringTableSizeB rotates 17 by 32, which Java treats as a shift of 0, so it is also 17.
        stringTableSizeA = Integer.reverse(-2013265920);
        stringTableSizeB = (17 >>> 32 | 17 << ~32 + 1) & ~0;
        // Both arrays must exist before initStrings runs because it writes encodedStrings[0]
        // through [16]. With 17 slots, each index it writes and each index a reads stays in range.
        decodedStrings = new String[stringTableSizeA];
        encodedStrings = new String[stringTableSizeB];
        // Runs last so that the tables it fills are already allocated. A failure inside is
        // rethrown unchanged, and the JVM reports it as ExceptionInInitializerError unless it is
        // already an Error.
        initStrings();
    }

    /**
     * Finds a static method of this class using a name built from a byte array and a type parsed
     * from a descriptor string against this class's loader. It adapts that method to the requested
     * type with asType and wraps it in a MutableCallSite. Any lookup or adaptation failure becomes
     * a RuntimeException naming the requested name and type, and CallSiteLinker.site then wraps
     * that in BootstrapMethodError.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            Object dynamicCallSite = new MutableCallSite(
                    lookup.findStatic(
                            ChannelInjector.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoderE2.decodeC("", (byte) 35, 67), ChannelInjector.class.getClassLoader()
                            )
                    ).asType(type)
            );
            return dynamicCallSite;
        } catch (Exception exception) {
            throw new RuntimeException(
                    StringDecoderC.decodeE("", (byte) 35, 69) + name + StringDecoderE2.decodeF("", (byte) 35, 70)
                            + type.toString(), exception
            );
        }
    }
    /**
     * The four final fields are copied from the plugin in the constructor and passed unchanged to
     * the ProxyChannelInitializer. pluginConfig holds plugin.getStatistics(), logSink holds
     * getScheduler(), serverContext holds getRouter(), and cacheStore holds getCacheStore().
     */
    final BungeeContext pluginConfig;
    final AntiBotGuard serverContext;
    final CacheStore cacheStore;
    final ConnectionFilter3 logSink;

    /**
     * Adds a BotCheckHandler for the given session directly after an existing handler; both names
     * come from the string table. Netty's addAfter throws NoSuchElementException when the base
     * name is absent and IllegalArgumentException when the new name is already present, so a
     * second call on the same channel fails.
     */
    @Override
    public void initChannel(Channel channel, PlayerSession2 playerSession2) {
        channel.pipeline().addAfter(
                linkedString15(maskIntAB & maskIntL, keyLongU),
                linkedString16(maskIntV, keyLongAA ^ keyLongJ),
                new BotCheckHandler(playerSession2));
    }

    /**
     * Follows a fixed reflective chain: a named class, a named field of that class read from
     * server, a no-argument method on the field's value, and then, on that method's result, a
     * no-argument method returning the current ChannelInitializer and a one-argument method taking
     * a ChannelInitializer. The second of these receives a ProxyChannelInitializer built around
     * the old initializer. A null anywhere along the chain raises IllegalArgumentException, and
     * every exception, checked or not, leaves as one RuntimeException from the catch at the end.
     */
    final void installHandler(ProxyServer server) {
        try {
            // findClass receives the class name and an empty array; a null result means the class
            // was not found and stops installation.
            Class clazz = ReflectionUtils2
                    .findClass(linkedString0(stringBase & maskIntG, keyLongX), new String[maskIntAA]);
            if (clazz == null) {
                throw new IllegalArgumentException(linkedString1(maskIntR, keyLongK ^ keyLongS));
            }
            String[] source = new String[arrayLengthA];
            source[maskIntK] = linkedString2(maskIntP, keyLongT ^ keyLongN);
            // source holds one name at index 0, and findFirstField returns the first matching
            // field or null.
            Field field = ReflectionHelper.findFirstField(clazz, source);
            if (field == null) {
                throw new IllegalArgumentException(
                        linkedString3(maskIntY, keyLongM ^ keyLongH) + clazz + linkedString4(maskIntD, keyLongQ ^ keyLongG));
            }
            // field.get(server) requires server to be an instance of the field's declaring class
            // and otherwise throws IllegalArgumentException, which the outer catch wraps.
            Object object = field.get(server);
            // The lookup runs on the runtime class of the field's value, not on the declared field
            // type, with an empty parameter list.
            Method method = ReflectionHelper.findMethodSafely(
                    object.getClass(), linkedString5(maskIntJ, keyLongY), new Class[maskIntQ]);
            if (method == null) {
                throw new IllegalArgumentException(linkedString6(maskIntC, keyLongD)
                        + object.getClass() + linkedString7(maskIntN & maskIntF, keyLongE));
            }
            // Invoked with no arguments; a null result stops installation before any further
            // lookup.
            Object object2 = ReflectionHelper.invokeMethodSafely(method, object, new Object[maskIntU]);
            if (object2 == null) {
                throw new IllegalArgumentException(linkedString8(maskIntE & maskIntW, keyLongR));
            }
            // getMethod finds only public methods, inherited ones included, and throws
            // NoSuchMethodException instead of returning null. A missing method therefore goes
            // straight to the catch, not to a null check.
            Method method2 = object2.getClass().getMethod(
                    linkedString9(lookupIndexA & maskIntA, keyLongA), new Class[maskIntI]);
            // The cast throws ClassCastException if the result is another type. The initializer
            // obtained here is kept so that the wrapper can be given it.
            ChannelInitializer initializer = (ChannelInitializer) ReflectionHelper.invokeMethodSafely(method2, object2,
                    new Object[maskIntB]);
            if (initializer == null) {
                throw new IllegalArgumentException(
                        linkedString10(maskIntS, keyLongI ^ keyLongW));
            }
            // bypass is true only when the plugin manager's Optional for the id from
            // linkedString11 is present. It is read once at install time, so a plugin that appears
            // later does not change it.
            final boolean bypass = server.getPluginManager().getPlugin(
                    linkedString11(maskIntT, keyLongC ^ keyLongO)).isPresent();
            // Logged only after every lookup has succeeded, just before the initializer is
            // replaced.
            Logger2.info(linkedString12(maskIntAq, keyLongB ^ keyLongL));
            String methodName = linkedString13(maskIntO, keyLongV ^ keyLongZ);
            Class[] parameterTypes = new Class[maskIntM];
            parameterTypes[parameterIndex] = ChannelInitializer.class;
            // getMethod matches parameter types exactly, so only a public method declared with a
            // ChannelInitializer parameter is found here.
            Method method3 = object2.getClass().getMethod(methodName, parameterTypes);
            Object[] arguments = new Object[argumentCount];
            // The wrapper receives the saved initializer, the four plugin objects and bypass,
            // which is why the constructor must set those fields before calling installHandler.
            arguments[argumentIndex] = new ProxyChannelInitializer(this.pluginConfig, this.logSink, this.serverContext,
                    this.cacheStore, initializer, bypass);
            // An exception thrown by the invoked method arrives wrapped in
            // InvocationTargetException and is wrapped again by the catch below.
            method3.invoke(object2, arguments);
        } catch (Exception exception) {
            // Every failure becomes one unchecked exception with the original as its cause, so the
            // constructor fails and returns no instance.
            throw new RuntimeException(linkedString14(maskIntX, keyLongP ^ keyLongF), exception);
        }
    }

    /**
     * Order matters here. The four fields are read from the plugin first, AuthHandler.init then
     * receives the statistics object, and only after that is the handler installed, because
     * installHandler passes these fields into the new initializer.
     */
    public ChannelInjector(AntiBotPlugin plugin, ProxyServer server) {
        this.pluginConfig = plugin.getStatistics();
        this.logSink = plugin.getScheduler();
        this.serverContext = plugin.getRouter();
        this.cacheStore = plugin.getCacheStore();
        AuthHandler.init(this.pluginConfig);
        this.installHandler(server);
    }

    /**
     * Fills encodedStrings with seventeen Base64 ciphertexts. Each comes from a decoder class
     * called with an empty string, a byte and an int. Any Throwable is rethrown unchanged through
     * rethrow.
     */
    static void initStrings() {
        try {
            ChannelInjector.cipherSeed = -3536612481544106363L;
            // The same constant appears in a, where the key is the long argument XOR 77 XOR this
            // constant.
            long key = ChannelInjector.cipherSeed ^ 0xe3e9e96d58baaeafL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64-bit key into eight bytes, most significant first: key << 8k >>> 56
            // keeps byte k, so 0x0102030405060708L gives 1, 2, 3, 4, 5, 6, 7, 8. DESKeySpec uses
            // these first eight bytes as the key.
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(
                    new byte[]{
                            (byte) (key >>> 56),
                            (byte) (key << 8 >>> 56),
                            (byte) (key << 16 >>> 56),
                            (byte) (key << 24 >>> 56),
                            (byte) (key << 32 >>> 56),
                            (byte) (key << 40 >>> 56),
                            (byte) (key << 48 >>> 56),
                            (byte) (key << 56 >>> 56)
                    }));
            // Uses DECRYPT_MODE with an all-zero eight-byte IV, the same setup that a uses.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}));
            // stringIndex starts at 0, so the switch enters case 0. That case fills slots 0
            // through 16, and break select then leaves both the switch and the while loop.
            int stringIndex = 0;
            select:
            while (stringIndex < 1) {
                switch (stringIndex) {
                    case 0: {
                        ChannelInjector.encodedStrings[0] = ExceptionStrings.decodeE("", (byte) 76, 69);
                        ChannelInjector.encodedStrings[1] = StringDecoderB2.decodeB("", (byte) 76, 66);
                        ChannelInjector.encodedStrings[2] = MessageDecoderF.decodeB("", (byte) 76, 66);
                        ChannelInjector.encodedStrings[3] = StringDecoderF2.decodeE("", (byte) 76, 69);
                        ChannelInjector.encodedStrings[4] = StringDecoderF2.decodeC("", (byte) 76, 67);
                        ChannelInjector.encodedStrings[5] = StringDecoderB3.decodeA("", (byte) 76, 65);
                        ChannelInjector.encodedStrings[6] = StringCipherF.decodeD("", (byte) 76, 68);
                        ChannelInjector.encodedStrings[7] = StringDecoderB2.decodeA("", (byte) 76, 65);
                        ChannelInjector.encodedStrings[8] = StringDecryptor7.decodeB("", (byte) 76, 66);
                        ChannelInjector.encodedStrings[9] = ExceptionStrings.decodeA("", (byte) 76, 65);
                        ChannelInjector.encodedStrings[10] = ExceptionStrings.decodeC("", (byte) 76, 67);
                        ChannelInjector.encodedStrings[11] = StringCipherF.decodeA("", (byte) 76, 65);
                        ChannelInjector.encodedStrings[12] = StringDecoderB2.decodeF("", (byte) 76, 70);
                        ChannelInjector.encodedStrings[13] = StringDecoderA2.decodeE("", (byte) 76, 69);
                        ChannelInjector.encodedStrings[14] = StringDecoderE3.decodeF("", (byte) 76, 70);
                        ChannelInjector.encodedStrings[15] = ErrorMessages.decodeA("", (byte) 76, 65);
                        ChannelInjector.encodedStrings[16] = MessageDecoderF.decodeA("", (byte) 76, 65);
                        break select;
                    }
                    case 1: {
                        ChannelInjector.encodedStrings[0] = Decoder6.decodeA("", (byte) 76, 65);
                        ChannelInjector.encodedStrings[1] = StringDecoder1.decodeE("", (byte) 76, 69);
                        ChannelInjector.encodedStrings[2] = ChatStrings.decodeB("", (byte) 76, 66);
                        ChannelInjector.encodedStrings[3] = StringDecoder12.decodeE("", (byte) 76, 69);
                        ChannelInjector.encodedStrings[4] = StringCipherF.decodeD("", (byte) 76, 68);
                        ChannelInjector.encodedStrings[5] = StringDecryptor8.decodeB("", (byte) 76, 66);
                        ChannelInjector.encodedStrings[6] = StringDecoderD.decodeA("", (byte) 76, 65);
                        ChannelInjector.encodedStrings[7] = StringDecoderF.decodeB("", (byte) 76, 66);
                        ChannelInjector.encodedStrings[8] = MessageDecoderF.decodeA("", (byte) 76, 65);
                        ChannelInjector.encodedStrings[9] = StringDecoderE2.decodeE("", (byte) 76, 69);
                        ChannelInjector.encodedStrings[10] = StringDecoderB2.decodeC("", (byte) 76, 67);
                        ChannelInjector.encodedStrings[11] = StringDecoderJ2.decodeD("", (byte) 76, 68);
                        ChannelInjector.encodedStrings[12] = StringDecoderFive.decodeE("", (byte) 76, 69);
                        ChannelInjector.encodedStrings[13] = StringDecoderD2.decodeB("", (byte) 76, 66);
                        ChannelInjector.encodedStrings[14] = MessageDecoderF.decodeA("", (byte) 76, 65);
                        ChannelInjector.encodedStrings[15] = StringDecoderF.decodeD("", (byte) 76, 68);
                        ChannelInjector.encodedStrings[16] = DecoderZeta.decodeF("", (byte) 76, 70);
                        break select;
                    }
                    case 2: {
                        ChannelInjector.encodedStrings[0] = StringDecryptor7.decodeC("", (byte) 76, 67);
                        break select;
                    }
                    case 4: {
                        ChannelInjector.encodedStrings[0] = StringDecoderC.decodeB("", (byte) 76, 66);
                        break select;
                    }
                }
                ++stringIndex;
            }
            return;
        } catch (Throwable thrown) {
            // rethrow lets a checked exception from the cipher setup leave this method without a
            // throws clause or wrapping.
            throw ChannelInjector.rethrow(thrown);
        }
    }

    /**
     * Returns the plaintext for index and decrypts it at most once per slot. On the first call,
     * encodedStrings[index] is Base64-decoded, decrypted with a key derived from l and a zero IV,
     * and stored as UTF-8 text in decodedStrings. Later calls return the stored String and do not
     * use l. An index outside 0 to 16 throws ArrayIndexOutOfBoundsException.
     */
    private static String a(int index, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The 77 and the constant are fixed, so the key depends only on l; callers pass a keyLong
        // field or the XOR of two of them.
        long key = l ^ 77L ^ 0xe3e9e96d58baaeafL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // If getting the cipher or key factory fails, the caught exception is dropped and
                // only this RuntimeException with a fixed message is thrown.
                throw new RuntimeException(StringDecoderN.decodeC("", (byte) 62, 67));
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(
                    new byte[]{
                            (byte) (key >>> 56),
                            (byte) (key << 8 >>> 56),
                            (byte) (key << 16 >>> 56),
                            (byte) (key << 24 >>> 56),
                            (byte) (key << 32 >>> 56),
                            (byte) (key << 40 >>> 56),
                            (byte) (key << 48 >>> 56),
                            (byte) (key << 56 >>> 56)
                    }));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}));
            // Only this slot is written; other indexes stay null until they are requested.
            ChannelInjector.decodedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(ChannelInjector.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return ChannelInjector.decodedStrings[index];
    }

    /**
     * T is inferred as RuntimeException at the call site, so the unchecked cast lets any
     * Throwable, checked or not, be thrown unchanged. Callers write throw rethrow(t) so the
     * compiler sees the path end, although the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Generated string reference link-time stub support.
    private static String linkedString0(int index, long key) {
        // Cell 0 caches this call point's CallSite. Cell 1 holds the bootstrap handle, and
        // linkedString1 through linkedString16 use cells 2 through 17. A LinkageError during
        // linking is stored as well, so every later call rethrows that same error instead of
        // linking again.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String. site has already checked that the
            // target's type equals linkedStringType, so the call matches. Exceptions from the
            // target, checked or not, pass through pass unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Resolves, once, a static method of this class with the (Lookup, String, MethodType)Object
     * shape, which is the shape of bootstrap, and caches it in cell 1. failure turns a reflective
     * exception into the matching LinkageError, which is cached, so every later string fetch fails
     * the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ChannelInjector.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The shape of bootstrap: a lookup, a name and the requested type in, and the call site
     * returned as Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The type that every string call site must have: an int index and a long key, returning
     * String, the same shape as a.
     */
    private static MethodType linkedStringType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    // Generated string reference link-time stub support.
    private static String linkedString1(int index, long key) {
        // Same pattern as linkedString0, on cell 2; used for the message when the class lookup in
        // installHandler returns null.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Generated string reference link-time stub support.
    private static String linkedString2(int index, long key) {
        // Cell 3; supplies the field name that findFirstField searches for.
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Generated string reference link-time stub support.
    private static String linkedString3(int index, long key) {
        // Cell 4; the start of the message thrown when no field matches.
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Generated string reference link-time stub support.
    private static String linkedString4(int index, long key) {
        // Cell 5; the end of that same message, placed after the class.
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Generated string reference link-time stub support.
    private static String linkedString5(int index, long key) {
        // Cell 6; the name of the no-argument method looked up on the field's value.
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Generated string reference link-time stub support.
    private static String linkedString6(int index, long key) {
        // Cell 7; the start of the message thrown when that method is missing.
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Generated string reference link-time stub support.
    private static String linkedString7(int index, long key) {
        // Cell 8; the end of that message, placed after the value's class.
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Generated string reference link-time stub support.
    private static String linkedString8(int index, long key) {
        // Cell 9; the message thrown when invoking that method returns null.
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Generated string reference link-time stub support.
    private static String linkedString9(int index, long key) {
        // Cell 10; the name of the method on object2 that returns the current ChannelInitializer.
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Generated string reference link-time stub support.
    private static String linkedString10(int index, long key) {
        // Cell 11; the message thrown when that method returns null.
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Generated string reference link-time stub support.
    private static String linkedString11(int index, long key) {
        // Cell 12; the plugin id whose presence sets bypass.
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Generated string reference link-time stub support.
    private static String linkedString12(int index, long key) {
        // Cell 13; the text logged just before the initializer is replaced.
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Generated string reference link-time stub support.
    private static String linkedString13(int index, long key) {
        // Cell 14; the name of the one-argument method that receives the new initializer.
        CallSiteLinker linked = CallSiteLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Generated string reference link-time stub support.
    private static String linkedString14(int index, long key) {
        // Cell 15; the message of the RuntimeException that wraps any installHandler failure.
        CallSiteLinker linked = CallSiteLinker.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Generated string reference link-time stub support.
    private static String linkedString15(int index, long key) {
        // Cell 16; the name of the existing pipeline handler that BotCheckHandler is inserted
        // after.
        CallSiteLinker linked = CallSiteLinker.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Generated string reference link-time stub support.
    private static String linkedString16(int index, long key) {
        // Cell 17; the pipeline name given to the BotCheckHandler added in initChannel.
        CallSiteLinker linked = CallSiteLinker.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Generated string reference link-time stub support.
    private static final class CallSiteLinker {
        /**
         * 18 slots: cells 0 and 2 through 17 hold string call sites, and cell 1 holds the
         * bootstrap handle. Each slot is set at most once through compareAndSet, so a stored
         * holder never changes.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(18);

        /**
         * Callers of keep pass either a value with a null error or a null value with an error.
         */
        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins. If two threads link the same cell at once, both build a holder
         * but only one is stored, and both return the stored one, so every caller sees the same
         * CallSite or the same error.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same stored LinkageError instance on each call, so a failed link keeps
         * failing without running the bootstrap again.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals args[2]. Otherwise it throws ClassCastException or WrongMethodTypeException,
         * which the catch turns into BootstrapMethodError. Other Errors pass through as they are;
         * callers cache only LinkageError, so any other Error propagates and the next call tries
         * again.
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
         * Requires a bootstrap with at least two parameters, the first being Lookup, and invokes
         * it. The result then goes through identity of the class in args[2], which casts or
         * unboxes it to that type. Non-Error failures become BootstrapMethodError.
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
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as it
         * is. Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
         * else becomes IncompatibleClassChangeError, each with the same message.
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
            // Each new error is built with only a message, so its cause can still be set once
            // here: the exception's own cause when it has one, otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as rethrow above; it lets a target's checked exceptions leave
         * the linkedString methods unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
