/*
 * Reaches into the proxy's networking objects by reflection, replaces its server channel
 * initializer with a ChannelUtils wrapper, and adds a ByteCountingHandler to each channel pipeline
 * passed to handleChannel. Every class, field, method and handler name it uses is stored in
 * encodedStrings as Base64 DES ciphertext and decrypted on demand. A decryptLinked method fetches
 * or builds a cached call site in CallSiteLinkage; that site's target comes from bootstrapCallSite
 * and runs a(int,long), which fills decryptedCache. The static initializer must set the key
 * fields, allocate both string arrays and fill encodedStrings before it decrypts anything. install
 * must run before the wrapper takes effect. handleChannel needs a handler with the name
 * decryptLinked2 yields to be in the pipeline already.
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
import java.lang.reflect.InvocationTargetException;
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

/**
 * Implements AntiBotHandler3 through start, install and handleChannel. Each instance holds only
 * the plugin and the proxy. All key and string state is static and shared by every instance.
 */
public class VelocityChannelInjector implements AntiBotHandler3 {
    /**
     * These four fields are set by their declarations, which run before the static block below
     * because they come first in the text. install XORs keyHighLong with keyLowLong to form one
     * seed.
     */
    private static long keyHighLong = Long.reverse(759441719926371503L);
    private static long keyLowLong = Long.reverse(-2449958197289549824L);
    private static int keyIndexA = 0 >>> 33 | 0 << -33;
    /**
     * Sets the length of the string array passed to ReflectUtils.findClass in install.
     */
    private static int reverseZero = Integer.reverse(0);
    /**
     * Assigned inside initEncodedStrings rather than in the static block, and used there only as
     * the seed for that method's own key.
     */
    private static long keyPartC;
    /**
     * From here on, the int fields act as cache indexes, array sizes or array slots, and the long
     * fields act as decryption seeds, mostly XORed in pairs at the call. All of them are assigned
     * in the static block before any use.
     */
    private static int keyIndexF;
    private static long keyPartG;
    private static int keyIndexH;
    private static int keyIndexI;
    private static int keyIndexJ;
    private static long keyPartK;
    private static long keyPartL;
    private static int keyIndexM;
    private static int keyIndexN;
    private static long keyPartO;
    private static int keyIndexP;
    private static long keyPartQ;
    private static long keyPartR;
    private static int keyIndexS;
    private static int keyIndexT;
    private static long keyPartU;
    private static int keyIndexV;
    private static int keyIndexW;
    private static long keyPartX;
    private static int keyIndexY;
    private static int keyIndexZ;
    private static long keyPartAa;
    private static int keyIndexAb;
    private static int keyIndexAc;
    private static int keyIndexAd;
    private static long keyPartAe;
    private static int keyIndexAf;
    private static long keyPartAg;
    private static int keyIndexAh;
    private static int keyIndexAi;
    private static int keyIndexAj;
    private static long keyPartAk;
    private static long keyPartAl;
    private static int keyIndexAm;
    private static long keyPartAn;
    private static long keyPartAo;
    private static int keyIndexAp;
    private static long keyPartAq;
    private static long keyPartAr;
    private static int keyIndexAs;
    private static int keyIndexAt;
    private static int keyIndexAu;
    private static int keyIndexAv;
    private static int keyIndexAw;
    private static long keyPartAx;
    private static long keyPartAy;
    private static int keyIndexAz;
    private static long keyPartBa;
    private static long keyPartBb;
    private static int keyIndexBc;
    private static int keyIndexBd;
    private static long keyPartBe;
    private static int keyIndexBf;
    private static long keyPartBg;
    private static long keyPartBh;
    private static int keyIndexBi;
    private static int keyIndexBj;
    private static int keyIndexBk;
    private static long keyPartBl;
    private static long keyPartBm;
    private static int keyIndexBn;
    private static long keyPartBo;
    private static long keyPartBp;
    /**
     * Both final name fields must be assigned exactly once by the static block, which does so
     * last, after the string tables exist.
     */
    private static final String decryptedChannelName;
    private static final String decryptedHandlerName;
    /**
     * Indexed in step with encodedStrings. A null slot means the entry has not been decrypted yet,
     * and a() fills it on the first request.
     */
    private static String[] decryptedCache;
    /**
     * Holds Base64 text of DES ciphertexts, filled by initEncodedStrings. Its length comes from
     * keyIndexBj and must cover every index passed to a().
     */
    private static String[] encodedStrings;
    /**
     * Plugin object that supplies the permissions, notifier, settings, verifier and HTTP client
     * handed to the channel wrapper in install.
     */
    private final AntiBotPlugin settings;
    /**
     * Proxy instance; install reads the network manager from a reflected field of this object.
     */
    private final ProxyServer proxy;

    // Looked up by name from bootstrapCallSite; decrypts and caches one entry of encodedStrings.
    private static String a(int stringIndex, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XORs the seed with two fixed constants, so equal seeds always give the same key. Because
        // of the cache check below, only the seed from the first call for an index is ever used.
        long derivedKey = keySeed ^ 123L ^ 0xc16bea2aa6bad118L;
        // Decrypts only on a cache miss. Later calls for the same index return the stored string
        // without touching the cipher.
        if (decryptedCache[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            // A failure to obtain the cipher or the key factory becomes an unchecked
            // RuntimeException, so that lookup needs no declared exception.
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ButtonStrings.decodeB("", (byte) 32, 66));
            }
            // Splits the 64-bit key into 8 bytes, most significant first. Shifting left by i*8
            // drops the higher bytes, and >>> 56 keeps the next one. For example,
            // 0x1122334455667788 yields 0x11, 0x22, 0x33 and so on up to 0x88.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            // DESKeySpec takes the first 8 bytes of the array as the key material.
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = skf.generateSecret(keySpec);
            // The IV length matches the 8-byte DES block size.
            IvParameterSpec ivParam = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, ivParam);
            // Base64-decodes the stored entry, decrypts it and reads the plaintext as UTF-8. A
            // null entry fails at this point. The result is kept, so this work happens once per
            // index.
            decryptedCache[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringIndex])), StandardCharsets.UTF_8);
        }
        return decryptedCache[stringIndex];
    }

    /**
     * Does nothing. All the work happens in install and handleChannel.
     */
    @Override
    public void start() {
    }

    @Override
    public void install() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Resolves the class named by the first decrypted string. A null result from
        // ReflectUtils.findClass is reported as an IllegalArgumentException instead of surfacing
        // later as a NullPointerException.
        Class<?> networkBootstrap = ReflectUtils.findClass(VelocityChannelInjector.decryptLinked4(keyIndexA, keyHighLong ^ keyLowLong), new String[reverseZero]);
        if (networkBootstrap == null) {
            throw new IllegalArgumentException(VelocityChannelInjector.decryptLinked5(keyIndexF, keyPartG));
        }
        // Builds the candidate field-name list for findFirstField. Both the list's size and the
        // slot it fills come from static fields.
        String[] fieldNames = new String[keyIndexH];
        fieldNames[keyIndexI] = VelocityChannelInjector.decryptLinked6(keyIndexJ, keyPartK ^ keyPartL);
        Field networkManagerField = ReflectionHelper.findFirstField(networkBootstrap, fieldNames);
        if (networkManagerField == null) {
            // The error message places the class that was searched between two decrypted pieces of
            // text.
            throw new IllegalArgumentException(VelocityChannelInjector.decryptLinked7(keyIndexM & keyIndexN, keyPartO) + networkBootstrap + VelocityChannelInjector.decryptLinked8(keyIndexP, keyPartQ ^ keyPartR));
        }
        // Field.get requires proxy to be an instance of the field's declaring class and throws
        // IllegalArgumentException otherwise. For a static field, the instance argument is
        // ignored.
        Object networkManager = networkManagerField.get(proxy);
        // Searches the runtime class of the manager object, using a parameter-type array sized by
        // a static field. A null result means no method matched.
        Method getChannelInitializer = ReflectionHelper.findMethodOrNull(networkManager.getClass(), VelocityChannelInjector.decryptLinked9(keyIndexS & keyIndexT, keyPartU), new Class[keyIndexV]);
        if (getChannelInitializer == null) {
            throw new IllegalArgumentException(VelocityChannelInjector.decryptLinked10(keyIndexW, keyPartX) + networkManager.getClass() + VelocityChannelInjector.decryptLinked11(keyIndexY & keyIndexZ, keyPartAa));
        }
        // Calls the found method on the manager through invokeQuietlyOn. Only a null result is
        // checked here.
        Object serverChannelInitializerHolder = ReflectionHelper.invokeQuietlyOn(getChannelInitializer, networkManager, new Object[keyIndexAb]);
        if (serverChannelInitializerHolder == null) {
            throw new IllegalArgumentException(VelocityChannelInjector.decryptLinked12(keyIndexAc & keyIndexAd, keyPartAe));
        }
        // Class.getMethod finds only public methods, including inherited ones. It throws
        // NoSuchMethodException, which install declares, when none matches.
        Method getServerChannelInitializer = serverChannelInitializerHolder.getClass().getMethod(VelocityChannelInjector.decryptLinked13(keyIndexAf, keyPartAg), new Class[keyIndexAh]);
        // The cast throws ClassCastException if the getter returns something other than a
        // ChannelInitializer. A null passes the cast and is caught by the check below.
        ChannelInitializer serverChannelInitializer = (ChannelInitializer) ReflectionHelper.invokeQuietlyOn(getServerChannelInitializer, serverChannelInitializerHolder, new Object[keyIndexAi]);
        if (serverChannelInitializer == null) {
            throw new IllegalArgumentException(VelocityChannelInjector.decryptLinked14(keyIndexAj, keyPartAk ^ keyPartAl));
        }
        // Logs a decrypted message once the existing initializer has been obtained and before it
        // is replaced.
        Logger3.log(VelocityChannelInjector.decryptLinked15(keyIndexAm, keyPartAn ^ keyPartAo));
        // The setter is looked up on the same holder class with ChannelInitializer.class in the
        // parameter slot. getMethod therefore needs a public method whose declared parameter type
        // is exactly ChannelInitializer.
        Class<?> holderClass = serverChannelInitializerHolder.getClass();
        String setterName = VelocityChannelInjector.decryptLinked16(keyIndexAp, keyPartAq ^ keyPartAr);
        Class<?>[] parameterTypes = new Class[keyIndexAs];
        parameterTypes[keyIndexAt] = ChannelInitializer.class;
        Method setServerChannelInitializer = holderClass.getMethod(setterName, parameterTypes);
        Object[] arguments = new Object[keyIndexAu];
        // The wrapper is built around the initializer read above, so the getter must run before
        // the setter. It also receives two decrypted strings and five service objects from the
        // plugin.
        arguments[keyIndexAv] = new ChannelUtils(serverChannelInitializer, VelocityChannelInjector.decryptLinked17(keyIndexAw, keyPartAx ^ keyPartAy), VelocityChannelInjector.decryptLinked18(keyIndexAz, keyPartBa ^ keyPartBb), this.settings.getPermissions(), this.settings.getNotifier(), this.settings.getSettings(), this.settings.getVerifier(), this.settings.getHttpClient());
        // Installs the wrapper on the holder through a reflective call. An exception thrown inside
        // the setter arrives wrapped in InvocationTargetException, which install declares.
        setServerChannelInitializer.invoke(serverChannelInitializerHolder, arguments);
    }

    @Override
    public void handleChannel(Channel channel, BotSession2 playerManager) {
        // Netty's addAfter inserts a new ByteCountingHandler for this session right after the
        // handler named by decryptLinked2, under the name from decryptLinked3. It throws
        // NoSuchElementException if the base name is missing and IllegalArgumentException if the
        // new name is already taken, so a second call on the same channel fails.
        channel.pipeline().addAfter(VelocityChannelInjector.decryptLinked2(keyIndexBc & keyIndexBd, keyPartBe), VelocityChannelInjector.decryptLinked3(keyIndexBf, keyPartBg ^ keyPartBh), new ByteCountingHandler(playerManager));
    }

    /**
     * Bootstrap for the call site used by every decryptLinked method. Its lookup, name and type
     * arguments come from CallSiteLinkage.link, and the type is always the (int,long)String type
     * from decryptType.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String methodName, MethodType loc) {
        try {
            Class<?> clazz = VelocityChannelInjector.class;
            // Builds the target's type from a descriptor string, resolving class names through
            // this class's own loader.
            MethodType type = MethodType.fromMethodDescriptorString(CipherErrorTextDecoder.decodeC("", (byte) 106, 67), VelocityChannelInjector.class.getClassLoader());
            // Finds a static method of this class by a name built from bytes and adapts its handle
            // with asType to the requested type, so the later invokeExact matches exactly. The
            // handle is then wrapped in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(clazz, new String(new byte[]{97}, StandardCharsets.UTF_8), type).asType(loc));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown unchecked, with the requested name and
            // type in the message and the original exception as its cause.
            throw new RuntimeException(StringDecoderA.decodeD("", (byte) 106, 68) + methodName + ButtonStrings.decodeF("", (byte) 106, 70) + loc.toString(), e);
        }
    }

    /**
     * Fills encodedStrings inside one try block, so any failure, checked or not, leaves through
     * rethrow. Because this method runs from the static block, such a failure makes class
     * initialization fail.
     */
    private static void initEncodedStrings() {
        try {
            keyPartC = -779883674418523824L;
            // Derives this method's own key by XORing keyPartC with the same constant that a()
            // uses.
            long decryptKey = keyPartC ^ 0xc16bea2aa6bad118L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Uses the same most-significant-first byte split as in a().
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (decryptKey << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = skf.generateSecret(keySpec);
            IvParameterSpec ivParam = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivParam);
            // With partCount at 1, the loop runs once with partIndex 0, so the case 0 block fills
            // slots 0 through 18. encodedStrings must therefore have at least 19 slots.
            int partCount = 1;
            for (int partIndex = 0; partIndex < partCount; ++partIndex) {
                switch (partIndex) {
                    case 0: {
                        // Each slot receives a string from a decoder method elsewhere in the
                        // plugin, which is passed a fixed byte and an int. The string in slot k is
                        // what a() later decrypts for index k.
                        VelocityChannelInjector.encodedStrings[0] = StringDecoderC2.decodeE("", (byte) 2, 69);
                        VelocityChannelInjector.encodedStrings[1] = ChunkStringDecoder.decodeF("", (byte) 2, 70);
                        VelocityChannelInjector.encodedStrings[2] = MessageStrings.decodeE("", (byte) 2, 69);
                        VelocityChannelInjector.encodedStrings[3] = ErrorStrings.decodeE("", (byte) 2, 69);
                        VelocityChannelInjector.encodedStrings[4] = ChunkStringDecoder.decodeA("", (byte) 2, 65);
                        VelocityChannelInjector.encodedStrings[5] = StringDecoderC2.decodeB("", (byte) 2, 66);
                        VelocityChannelInjector.encodedStrings[6] = StringDecoderB.decodeB("", (byte) 2, 66);
                        VelocityChannelInjector.encodedStrings[7] = StringDecoder2.decodeC("", (byte) 2, 67);
                        VelocityChannelInjector.encodedStrings[8] = ChunkStringDecoder.decodeC("", (byte) 2, 67);
                        VelocityChannelInjector.encodedStrings[9] = MessageStrings.decodeB("", (byte) 2, 66);
                        VelocityChannelInjector.encodedStrings[10] = StringDecoder12.decodeC("", (byte) 2, 67);
                        VelocityChannelInjector.encodedStrings[11] = StringDecoderC.decodeA("", (byte) 2, 65);
                        VelocityChannelInjector.encodedStrings[12] = StringDecoderA.decodeA("", (byte) 2, 65);
                        VelocityChannelInjector.encodedStrings[13] = ErrorStrings.decodeB("", (byte) 2, 66);
                        VelocityChannelInjector.encodedStrings[14] = ActionTextDecoder.decodeE("", (byte) 2, 69);
                        VelocityChannelInjector.encodedStrings[15] = StringDecoderB.decodeB("", (byte) 2, 66);
                        VelocityChannelInjector.encodedStrings[16] = StringDecoderC.decodeD("", (byte) 2, 68);
                        VelocityChannelInjector.encodedStrings[17] = StringDecoder15.decodeD("", (byte) 2, 68);
                        VelocityChannelInjector.encodedStrings[18] = StringDecoderD.decodeD("", (byte) 2, 68);
                        break;
                    }
                    case 1: {
                        VelocityChannelInjector.encodedStrings[0] = StringDecoderC.decodeB("", (byte) 2, 66);
                        VelocityChannelInjector.encodedStrings[1] = StringTableB.decodeB("", (byte) 2, 66);
                        VelocityChannelInjector.encodedStrings[2] = ActionTextDecoder.decodeB("", (byte) 2, 66);
                        VelocityChannelInjector.encodedStrings[3] = Base64Decoder.decodeA("", (byte) 2, 65);
                        VelocityChannelInjector.encodedStrings[4] = BlockStringDecoder.decodeD("", (byte) 2, 68);
                        VelocityChannelInjector.encodedStrings[5] = ChatStringDecoder.decodeC("", (byte) 2, 67);
                        VelocityChannelInjector.encodedStrings[6] = Base64Decoder.decodeE("", (byte) 2, 69);
                        VelocityChannelInjector.encodedStrings[7] = Module.decodeA("", (byte) 2, 65);
                        VelocityChannelInjector.encodedStrings[8] = CipherStringsD.decodeE("", (byte) 2, 69);
                        VelocityChannelInjector.encodedStrings[9] = EncodedTextF.decodeA("", (byte) 2, 65);
                        VelocityChannelInjector.encodedStrings[10] = MessageStrings.decodeF("", (byte) 2, 70);
                        VelocityChannelInjector.encodedStrings[11] = StringDecryptorD.decodeE("", (byte) 2, 69);
                        VelocityChannelInjector.encodedStrings[12] = StringDecoderC.decodeE("", (byte) 2, 69);
                        VelocityChannelInjector.encodedStrings[13] = EncodedTextF.decodeC("", (byte) 2, 67);
                        VelocityChannelInjector.encodedStrings[14] = StringDecoder15.decodeC("", (byte) 2, 67);
                        VelocityChannelInjector.encodedStrings[15] = MessageStrings.decodeE("", (byte) 2, 69);
                        VelocityChannelInjector.encodedStrings[16] = CipherStringsD.decodeE("", (byte) 2, 69);
                        VelocityChannelInjector.encodedStrings[17] = StringDecoderA.decodeD("", (byte) 2, 68);
                        VelocityChannelInjector.encodedStrings[18] = ActionTextDecoder.decodeA("", (byte) 2, 65);
                        break;
                    }
                    case 2: {
                        VelocityChannelInjector.encodedStrings[0] = ActionTextDecoder.decodeB("", (byte) 2, 66);
                        break;
                    }
                    case 4: {
                        VelocityChannelInjector.encodedStrings[0] = CipherStringsD.decodeD("", (byte) 2, 68);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets any Throwable escape without a checked declaration. Writing it with
            // throw tells the compiler the block ends here.
            throw rethrow(throwable);
        }
    }

    /**
     * Keeps only the plugin and the proxy. No reflection runs until install is called.
     */
    public VelocityChannelInjector(AntiBotPlugin settings, ProxyServer proxy) {
        this.settings = settings;
        this.proxy = proxy;
    }

    /**
     * Because T is erased, the cast is unchecked and the original throwable is thrown as it is,
     * checked or not. Callers write throw rethrow(x) so the compiler sees the path end, although
     * the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    static {
        // Sets every key field before the arrays and decryptions that read them. Java masks int
        // shift counts to their low five bits, so x >>> n | x << -n rotates x right by n mod 32.
        // The & ~0 changes nothing, and Integer.reverse or Long.reverse mirror the bits.
        keyIndexF = (Integer.MIN_VALUE >>> 31 | Integer.MIN_VALUE << -31) & ~0;
        keyPartG = Long.reverse(-3131668358121737041L);
        keyIndexH = Integer.reverse(Integer.MIN_VALUE);
        keyIndexI = Integer.reverse(0);
        keyIndexJ = Integer.reverse(1073741824);
        keyPartK = Long.reverse(759441719926371503L);
        keyPartL = Long.reverse(-2449958197289549824L);
        keyIndexM = Integer.reverse(-1073741824);
        keyIndexN = Integer.reverse(-1);
        keyPartO = Long.reverse(-3131668358121737041L);
        keyIndexP = 262144 >>> 80 | 262144 << -80;
        keyPartQ = Long.reverse(759441719926371503L);
        keyPartR = Long.reverse(-2449958197289549824L);
        keyIndexS = Integer.reverse(-1610612736);
        keyIndexT = Integer.reverse(-1);
        keyPartU = Long.reverse(-3131668358121737041L);
        keyIndexV = 0 >>> 184 | 0 << ~184 + 1;
        keyIndexW = Integer.reverse(1610612736);
        keyPartX = Long.reverse(-3131668358121737041L);
        keyIndexY = 917504 >>> 81 | 917504 << -81;
        keyIndexZ = (-1 >>> 52 | -1 << -52) & ~0;
        keyPartAa = Long.reverse(-3131668358121737041L);
        keyIndexAb = (0 >>> 119 | 0 << -119) & ~0;
        keyIndexAc = Integer.reverse(268435456);
        keyIndexAd = Integer.reverse(-1);
        keyPartAe = Long.reverse(-3131668358121737041L);
        keyIndexAf = 18874368 >>> 21 | 18874368 << ~21 + 1;
        keyPartAg = Long.reverse(-3131668358121737041L);
        keyIndexAh = (0 >>> 77 | 0 << -77) & ~0;
        keyIndexAi = Integer.reverse(0);
        keyIndexAj = Integer.reverse(1342177280);
        keyPartAk = Long.reverse(759441719926371503L);
        keyPartAl = Long.reverse(-2449958197289549824L);
        keyIndexAm = 1408 >>> 199 | 1408 << -199;
        keyPartAn = Long.reverse(759441719926371503L);
        keyPartAo = Long.reverse(-2449958197289549824L);
        keyIndexAp = (3072 >>> 40 | 3072 << -40) & ~0;
        keyPartAq = Long.reverse(759441719926371503L);
        keyPartAr = Long.reverse(-2449958197289549824L);
        keyIndexAs = Integer.reverse(Integer.MIN_VALUE);
        keyIndexAt = Integer.reverse(0);
        keyIndexAu = Integer.reverse(Integer.MIN_VALUE);
        keyIndexAv = Integer.reverse(0);
        keyIndexAw = 106496 >>> 237 | 106496 << -237;
        keyPartAx = Long.reverse(759441719926371503L);
        keyPartAy = Long.reverse(-2449958197289549824L);
        keyIndexAz = 7 >>> 95 | 7 << -95;
        keyPartBa = Long.reverse(759441719926371503L);
        keyPartBb = Long.reverse(-2449958197289549824L);
        keyIndexBc = Integer.reverse(-268435456);
        keyIndexBd = (-1 >>> 229 | -1 << ~229 + 1) & ~0;
        keyPartBe = Long.reverse(-3131668358121737041L);
        keyIndexBf = Integer.reverse(134217728);
        keyPartBg = Long.reverse(759441719926371503L);
        keyPartBh = Long.reverse(-2449958197289549824L);
        keyIndexBi = Integer.reverse(-939524096);
        keyIndexBj = 311296 >>> 78 | 311296 << ~78 + 1;
        keyIndexBk = 1140850688 >>> 250 | 1140850688 << -250;
        keyPartBl = Long.reverse(759441719926371503L);
        keyPartBm = Long.reverse(-2449958197289549824L);
        keyIndexBn = Integer.reverse(1207959552);
        keyPartBo = Long.reverse(759441719926371503L);
        keyPartBp = Long.reverse(-2449958197289549824L);
        // Both arrays must exist before initEncodedStrings writes into them and before a() reads
        // them.
        decryptedCache = new String[keyIndexBi];
        encodedStrings = new String[keyIndexBj];
        // Must come after the array allocation and before the two decryptions below.
        VelocityChannelInjector.initEncodedStrings();
        // The two final name fields are set last, each through its own linked call site, which
        // calls a() for one slot.
        decryptedChannelName = VelocityChannelInjector.decryptLinked0(keyIndexBk, keyPartBl ^ keyPartBm);
        decryptedHandlerName = VelocityChannelInjector.decryptLinked1(keyIndexBn, keyPartBo ^ keyPartBp);
    }

    /**
     * Uses cell 0 of CallSiteLinkage.cells. On first use it links a call site through
     * bootstrapHandle and bootstrapCallSite and stores it. Later calls reuse the stored site, or
     * rethrow the stored LinkageError if linking failed.
     */
    private static String decryptLinked0(int iArg, long lArg) {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
        // A null cell means the site is not linked yet. If two threads race here, store keeps only
        // the first result and both threads use it.
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(0, CallSiteLinkage.link(VelocityChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", VelocityChannelInjector.decryptType()), null);
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(0, null, err);
            }
        }
        try {
            // invokeExact needs the site's type to be exactly (int,long)String, which link has
            // already checked. The String cast and the int and long arguments keep this call's
            // type identical to it.
            return (String)((CallSite)cs.resolve()).getTarget().invokeExact(iArg, lArg);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Caches the bootstrap method handle in cell 1, which all the decryptLinked methods share. A
     * failed lookup is stored as a LinkageError and thrown again on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(1, MethodHandles.lookup().findStatic(VelocityChannelInjector.class, "", VelocityChannelInjector.bootstrapType()), null);
            }
            catch (ReflectiveOperationException rex) {
                cs = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(rex));
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(1, null, err);
            }
        }
        return (MethodHandle)cs.resolve();
    }

    /**
     * The shape of bootstrapCallSite: a lookup, a name and a type in, an Object out. These are
     * also the arguments that link passes.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The (int,long)String type shared by a() and by every linked call site.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same linking steps as decryptLinked0, but using cell 17. install uses it for the setter
     * name.
     */
    private static String decryptLinked16(int iArg, long lArg) {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(17);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(17, CallSiteLinkage.link(VelocityChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", VelocityChannelInjector.decryptType()), null);
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(17, null, err);
            }
        }
        try {
            return (String)((CallSite)cs.resolve()).getTarget().invokeExact(iArg, lArg);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses cell 2. The static block uses it to set decryptedHandlerName.
     */
    private static String decryptLinked1(int iArg, long lArg) {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(2, CallSiteLinkage.link(VelocityChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", VelocityChannelInjector.decryptType()), null);
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(2, null, err);
            }
        }
        try {
            return (String)((CallSite)cs.resolve()).getTarget().invokeExact(iArg, lArg);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses cell 3. handleChannel uses it for the name of the handler to insert after.
     */
    private static String decryptLinked2(int iArg, long lArg) {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(3, CallSiteLinkage.link(VelocityChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", VelocityChannelInjector.decryptType()), null);
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(3, null, err);
            }
        }
        try {
            return (String)((CallSite)cs.resolve()).getTarget().invokeExact(iArg, lArg);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses cell 4. handleChannel uses it for the name given to the new handler.
     */
    private static String decryptLinked3(int iArg, long lArg) {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(4);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(4, CallSiteLinkage.link(VelocityChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", VelocityChannelInjector.decryptType()), null);
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(4, null, err);
            }
        }
        try {
            return (String)((CallSite)cs.resolve()).getTarget().invokeExact(iArg, lArg);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses cell 5. install uses it for the name of the class it resolves first.
     */
    private static String decryptLinked4(int iArg, long lArg) {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(5);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(5, CallSiteLinkage.link(VelocityChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", VelocityChannelInjector.decryptType()), null);
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(5, null, err);
            }
        }
        try {
            return (String)((CallSite)cs.resolve()).getTarget().invokeExact(iArg, lArg);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses cell 6. install uses it for the message when that class is not found.
     */
    private static String decryptLinked5(int iArg, long lArg) {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(6);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(6, CallSiteLinkage.link(VelocityChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", VelocityChannelInjector.decryptType()), null);
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(6, null, err);
            }
        }
        try {
            return (String)((CallSite)cs.resolve()).getTarget().invokeExact(iArg, lArg);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses cell 7. install uses it for the field name placed in the candidate list.
     */
    private static String decryptLinked6(int iArg, long lArg) {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(7);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(7, CallSiteLinkage.link(VelocityChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", VelocityChannelInjector.decryptType()), null);
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(7, null, err);
            }
        }
        try {
            return (String)((CallSite)cs.resolve()).getTarget().invokeExact(iArg, lArg);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses cell 8. install uses it for the text before the class name in the missing-field
     * message.
     */
    private static String decryptLinked7(int iArg, long lArg) {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(8);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(8, CallSiteLinkage.link(VelocityChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", VelocityChannelInjector.decryptType()), null);
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(8, null, err);
            }
        }
        try {
            return (String)((CallSite)cs.resolve()).getTarget().invokeExact(iArg, lArg);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses cell 9. install uses it for the text after the class name in that message.
     */
    private static String decryptLinked8(int iArg, long lArg) {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(9);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(9, CallSiteLinkage.link(VelocityChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", VelocityChannelInjector.decryptType()), null);
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(9, null, err);
            }
        }
        try {
            return (String)((CallSite)cs.resolve()).getTarget().invokeExact(iArg, lArg);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses cell 10. install uses it for the name of the method looked up on the manager.
     */
    private static String decryptLinked9(int iArg, long lArg) {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(10);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(10, CallSiteLinkage.link(VelocityChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", VelocityChannelInjector.decryptType()), null);
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(10, null, err);
            }
        }
        try {
            return (String)((CallSite)cs.resolve()).getTarget().invokeExact(iArg, lArg);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses cell 11. install uses it for the opening text of the missing-method message.
     */
    private static String decryptLinked10(int iArg, long lArg) {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(11);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(11, CallSiteLinkage.link(VelocityChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", VelocityChannelInjector.decryptType()), null);
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(11, null, err);
            }
        }
        try {
            return (String)((CallSite)cs.resolve()).getTarget().invokeExact(iArg, lArg);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses cell 12. install uses it for the closing text of the missing-method message.
     */
    private static String decryptLinked11(int iArg, long lArg) {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(12);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(12, CallSiteLinkage.link(VelocityChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", VelocityChannelInjector.decryptType()), null);
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(12, null, err);
            }
        }
        try {
            return (String)((CallSite)cs.resolve()).getTarget().invokeExact(iArg, lArg);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses cell 13. install uses it for the message when the holder object is null.
     */
    private static String decryptLinked12(int iArg, long lArg) {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(13);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(13, CallSiteLinkage.link(VelocityChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", VelocityChannelInjector.decryptType()), null);
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(13, null, err);
            }
        }
        try {
            return (String)((CallSite)cs.resolve()).getTarget().invokeExact(iArg, lArg);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses cell 14. install uses it for the name of the getter called on the holder.
     */
    private static String decryptLinked13(int iArg, long lArg) {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(14);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(14, CallSiteLinkage.link(VelocityChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", VelocityChannelInjector.decryptType()), null);
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(14, null, err);
            }
        }
        try {
            return (String)((CallSite)cs.resolve()).getTarget().invokeExact(iArg, lArg);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses cell 15. install uses it for the message when the initializer is null.
     */
    private static String decryptLinked14(int iArg, long lArg) {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(15);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(15, CallSiteLinkage.link(VelocityChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", VelocityChannelInjector.decryptType()), null);
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(15, null, err);
            }
        }
        try {
            return (String)((CallSite)cs.resolve()).getTarget().invokeExact(iArg, lArg);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses cell 16. install uses it for the message it logs before replacing the initializer.
     */
    private static String decryptLinked15(int iArg, long lArg) {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(16);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(16, CallSiteLinkage.link(VelocityChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", VelocityChannelInjector.decryptType()), null);
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(16, null, err);
            }
        }
        try {
            return (String)((CallSite)cs.resolve()).getTarget().invokeExact(iArg, lArg);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses cell 18. install uses it for the first string passed to the wrapper.
     */
    private static String decryptLinked17(int iArg, long lArg) {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(18);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(18, CallSiteLinkage.link(VelocityChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", VelocityChannelInjector.decryptType()), null);
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(18, null, err);
            }
        }
        try {
            return (String)((CallSite)cs.resolve()).getTarget().invokeExact(iArg, lArg);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses cell 19, the last of the twenty. install uses it for the second string passed to the
     * wrapper.
     */
    private static String decryptLinked18(int iArg, long lArg) {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(19);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.store(19, CallSiteLinkage.link(VelocityChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", VelocityChannelInjector.decryptType()), null);
            }
            catch (LinkageError err) {
                cs = CallSiteLinkage.store(19, null, err);
            }
        }
        try {
            return (String)((CallSite)cs.resolve()).getTarget().invokeExact(iArg, lArg);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Write-once record of one linking result: either the linked value or the LinkageError that
     * stopped it. All threads share these records through the cells array.
     */
    private static final class CallSiteLinkage {
        /**
         * Twenty slots: cell 1 holds the bootstrap handle, and cells 0 and 2 through 19 each hold
         * the call site of one decryptLinked method.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(20);
        /**
         * In every store call shown, exactly one of value and error is null.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError err) {
            this.value = object;
            this.error = err;
        }

        static CallSiteLinkage store(int i, Object object, LinkageError err) {
            // compareAndSet writes only into an empty cell. A losing writer's record is dropped,
            // and everyone gets back the record already in the cell.
            cells.compareAndSet(i, null, new CallSiteLinkage(object, err));
            return (CallSiteLinkage)cells.get(i);
        }

        Object resolve() {
            // Throws the cached error on every call if linking failed; otherwise it returns the
            // stored object.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * params are (lookup, name, type). The bootstrap result must be a CallSite whose target
         * type equals the requested type, so a mismatch fails here rather than at invokeExact.
         */
        static Object link(MethodHandle bootstrap, Object ... params) {
            try {
                Object cs = bootstrap.invokeWithArguments(params);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType type = ((CallSite)cs).getTarget().type();
                if (!type.equals(params[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            }
            catch (Error ex) {
                throw ex;
            }
            catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object linkConstant(MethodHandle bootstrap, Object ... params) {
            try {
                if (bootstrap.type().parameterCount() < 2 || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)params[2]).invoke(bootstrap.invokeWithArguments(params));
            }
            catch (Error ex) {
                throw ex;
            }
            catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Reuses a LinkageError cause directly. Otherwise it picks the matching error subclass,
         * falling back to IncompatibleClassChangeError, and attaches the cause, or the exception
         * itself when there is no cause.
         */
        static LinkageError toLinkageError(ReflectiveOperationException rex) {
            if (rex.getCause() instanceof LinkageError) {
                return (LinkageError)rex.getCause();
            }
            IncompatibleClassChangeError err = new IncompatibleClassChangeError(rex.getMessage());
            // These checks test unrelated exception types, so at most one of them replaces the
            // default error.
            if (rex instanceof IllegalAccessException) {
                err = new IllegalAccessError(rex.getMessage());
            }
            if (rex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(rex.getMessage());
            }
            if (rex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(rex.getMessage());
            }
            err.initCause(rex.getCause() == null ? rex : rex.getCause());
            return err;
        }

        /**
         * Same erased-generic rethrow as the outer class's. The decryptLinked methods use it to
         * pass a target's throwable through unchanged.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
