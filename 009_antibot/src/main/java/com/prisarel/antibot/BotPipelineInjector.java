/*
 * Adds a bot-check stage to the Velocity proxy's Netty connection setup and can add a per-channel
 * traffic counter. inject() reflects from the ProxyServer instance to an object held in one of its
 * fields. It calls a method on that object to get a group object, reads the group's current
 * ChannelInitializer, and hands a BotCheckHandler wrapping that initializer back through a
 * one-argument setter. Every name and message used along the way comes from a decryptSiteN helper.
 * Each helper links once through Linkage to a MutableCallSite whose target is a(int, long), which
 * DES-decrypts one Base64 entry of encryptedStrings and caches it. The static initializer must
 * size and fill both string tables before any helper runs, because its last steps already decrypt
 * pipelineName and proxyClassName.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BotPipelineInjector implements AntibotSession {

    /**
     * Supplies the scheduler, captcha registry, player tracker, captcha service and task manager
     * that inject() passes to each BotCheckHandler.
     */
    private final ConnectionEvent config;

    /**
     * Read through the reflected field in inject(), so it must be an instance of the class that
     * ClassChecker.findClass returns, or Field.get throws IllegalArgumentException.
     */
    private final ProxyServer proxyServer;

    /**
     * Each is assigned once, at the end of the static initializer, from decryptSite0 and
     * decryptSite1.
     */
    private static final String pipelineName;
    private static final String proxyClassName;

    /**
     * Per-index cache for a(int, long): a null slot has not been decrypted yet, and a filled slot
     * is returned without touching the cipher again.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts written by initStrings; index i here pairs with slot i of
     * decryptedStrings.
     */
    private static String[] encryptedStrings;
    /**
     * Set in initStrings and XORed there with the same constant that a(int, long) uses to form its
     * DES key.
     */
    private static long stringKeySeed;

    /**
     * Each siteN group is the index and key passed to decryptSiteN; where a KeyMask exists, the
     * key is XORed with it at the call, and where an IndexMask exists, the index is ANDed with it.
     */
    private static int site2Index = Integer.reverse(0);
    private static long site2Key = Long.reverse(3772465607102483011L);
    private static long site2KeyMask;
    /**
     * Length of the String array passed to ClassChecker.findClass; Integer.reverse(0) is 0, so
     * that array is empty.
     */
    private static int classLookupArgsLength;
    private static int site3Index;
    private static long site3Key;
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves the top bit down to bit 0, giving 1, so fieldNames
     * has a single slot, and fieldNameSlot is 0.
     */
    private static int fieldNamesLength;
    private static int fieldNameSlot;
    private static int site4Index;
    private static long site4Key;
    private static long site4KeyMask;
    private static int site5Index;
    private static long site5Key;
    private static long site5KeyMask;
    private static int site6Index;
    private static long site6Key;
    private static long site6KeyMask;
    private static int site7Index;
    private static long site7Key;
    private static long site7KeyMask;
    /**
     * Both group-method lengths reduce to 0, so the child-group method is looked up with no
     * parameter types and invoked with no arguments.
     */
    private static int groupMethodParamsLength;
    private static int site8Index;
    private static long site8Key;
    private static int site9Index;
    private static int site9IndexMask;
    private static long site9Key;
    private static int groupMethodArgsLength;
    private static int site10Index;
    private static long site10Key;
    private static int site11Index;
    private static long site11Key;
    /**
     * Both initializer lengths are 0 for the same reason, so the initializer getter is found and
     * called without arguments.
     */
    private static int initializerParamsLength;
    private static int initializerArgsLength;
    private static int site12Index;
    private static long site12Key;
    private static int site13Index;
    private static long site13Key;
    private static long site13KeyMask;
    private static int site14Index;
    private static long site14Key;
    private static long site14KeyMask;
    /**
     * handlerParamsLength and handlerArgsLength reverse to 1 and both slots to 0, matching a
     * setter that takes one ChannelInitializer.
     */
    private static int handlerParamsLength;
    private static int handlerParamSlot;
    private static int handlerArgsLength;
    private static int handlerArgSlot;
    private static int site15Index;
    private static int site15IndexMask;
    private static long site15Key;
    private static int site16Index;
    private static long site16Key;
    private static long site16KeyMask;
    private static int site17Index;
    private static long site17Key;
    private static long site17KeyMask;
    private static int site18Index;
    private static int site18IndexMask;
    private static long site18Key;
    /**
     * Integer.reverse(-939524096) turns set bits 31, 30 and 27 into bits 0, 1 and 4, which is 19;
     * encryptedCount also comes to 19, matching the 19 slots that initStrings fills.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    private static int site0Index;
    private static long site0Key;
    private static int site1Index;
    private static int site1IndexMask;
    private static long site1Key;

    // Obfuscated indices and keys passed to the string call sites.
    static {
        site2KeyMask = Long.reverse(-8358680908399640576L);
        classLookupArgsLength = Integer.reverse(0);
        // The x >>> n | x << -n pattern is a right rotation, and Java masks int shift counts to
        // five bits; here 35 acts as 3, so 8 >>> 3 gives 1 and 8 << 29 overflows to 0, leaving 1.
        site3Index = 8 >>> 35 | 8 << ~35 + 1;
        site3Key = Long.reverse(-5162676053600581053L);
        fieldNamesLength = Integer.reverse(Integer.MIN_VALUE);
        fieldNameSlot = Integer.reverse(0);
        site4Index = 131072 >>> 112 | 131072 << -112;
        site4Key = Long.reverse(3772465607102483011L);
        site4KeyMask = Long.reverse(-8358680908399640576L);
        site5Index = Integer.reverse(-1073741824);
        site5Key = Long.reverse(3772465607102483011L);
        site5KeyMask = Long.reverse(-8358680908399640576L);
        site6Index = (Integer.MIN_VALUE >>> 157 | Integer.MIN_VALUE << ~157 + 1) & ~0;
        site6Key = Long.reverse(3772465607102483011L);
        site6KeyMask = Long.reverse(-8358680908399640576L);
        site7Index = Integer.reverse(-1610612736);
        site7Key = Long.reverse(3772465607102483011L);
        site7KeyMask = Long.reverse(-8358680908399640576L);
        groupMethodParamsLength = (0 >>> 149 | 0 << -149) & ~0;
        site8Index = (1536 >>> 136 | 1536 << -136) & ~0;
        site8Key = Long.reverse(-5162676053600581053L);
        site9Index = Integer.reverse(-536870912);
        site9IndexMask = Integer.reverse(-1);
        site9Key = Long.reverse(-5162676053600581053L);
        groupMethodArgsLength = Integer.reverse(0);
        site10Index = (33554432 >>> 86 | 33554432 << ~86 + 1) & ~0;
        site10Key = Long.reverse(-5162676053600581053L);
        site11Index = (37748736 >>> 54 | 37748736 << ~54 + 1) & ~0;
        site11Key = Long.reverse(-5162676053600581053L);
        initializerParamsLength = Integer.reverse(0);
        initializerArgsLength = Integer.reverse(0);
        site12Index = Integer.reverse(1342177280);
        site12Key = Long.reverse(-5162676053600581053L);
        site13Index = (352 >>> 165 | 352 << ~165 + 1) & ~0;
        site13Key = Long.reverse(3772465607102483011L);
        site13KeyMask = Long.reverse(-8358680908399640576L);
        site14Index = Integer.reverse(805306368);
        site14Key = Long.reverse(3772465607102483011L);
        site14KeyMask = Long.reverse(-8358680908399640576L);
        handlerParamsLength = Integer.reverse(Integer.MIN_VALUE);
        handlerParamSlot = Integer.reverse(0);
        handlerArgsLength = Integer.reverse(Integer.MIN_VALUE);
        handlerArgSlot = Integer.reverse(0);
        site15Index = (6656 >>> 169 | 6656 << -169) & ~0;
        // Rotating -1 by any amount keeps all bits set, so this mask, like the Integer.reverse(-1)
        // masks, leaves the index unchanged when ANDed.
        site15IndexMask = (-1 >>> 242 | -1 << ~242 + 1) & ~0;
        site15Key = Long.reverse(-5162676053600581053L);
        site16Index = 58720256 >>> 246 | 58720256 << ~246 + 1;
        site16Key = Long.reverse(3772465607102483011L);
        site16KeyMask = Long.reverse(-8358680908399640576L);
        site17Index = 61440 >>> 172 | 61440 << ~172 + 1;
        site17Key = Long.reverse(3772465607102483011L);
        site17KeyMask = Long.reverse(-8358680908399640576L);
        site18Index = Integer.reverse(134217728);
        site18IndexMask = Integer.reverse(-1);
        site18Key = Long.reverse(-5162676053600581053L);
        decryptedCount = Integer.reverse(-939524096);
        encryptedCount = (39845888 >>> 21 | 39845888 << -21) & ~0;
        site0Index = Integer.reverse(-2013265920);
        site0Key = Long.reverse(-5162676053600581053L);
        site1Index = Integer.reverse(1207959552);
        site1IndexMask = Integer.reverse(-1);
        site1Key = Long.reverse(-5162676053600581053L);
        // Both arrays must exist before initStrings, which writes into encryptedStrings, and
        // before any decryptSiteN call, since a(int, long) indexes both.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must run before the next two lines, because a(int, long) reads encryptedStrings; a
        // failure here aborts class initialization.
        initStrings();
        pipelineName = decryptSite0(site0Index, site0Key);
        proxyClassName = decryptSite1(site1Index & site1IndexMask, site1Key);
    }

    /**
     * Only stores its arguments; no reflection or pipeline change happens until inject() is
     * called.
     */
    public BotPipelineInjector(ConnectionEvent config, ProxyServer proxyServer) {
        this.config = config;
        this.proxyServer = proxyServer;
    }

    // Bootstrap for the string call sites; binds each site to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // findStatic resolves the target from a runtime-decoded descriptor, and asType adapts it
        // to the call site's type, here (int, long)String. Wrapping it in a MutableCallSite is
        // what Linkage.site expects back.
        try {
            return new MutableCallSite(lookup.findStatic(
                    BotPipelineInjector.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderN.decodeC("", (byte) 64, 67), BotPipelineInjector.class.getClassLoader())
            ).asType(type));
        } catch (Exception e) {
            // The message joins the requested name and type. Because this is not an Error,
            // Linkage.site rewraps it as a BootstrapMethodError.
            throw new RuntimeException(StringDecoderN.decodeA("", (byte) 64, 65) + name + StringDecoderI.decodeD("", (byte) 64, 68) + type.toString(), e);
        }
    }

    /**
     * Walks proxy object, then field value, then group, then initializer, stopping with
     * IllegalArgumentException at the first missing link. It then installs a BotCheckHandler that
     * receives the original initializer as its delegate. Reflection failures from getMethod or
     * invoke propagate as the declared checked exceptions.
     */
    @Override
    public void inject() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The class name and the failure message both come from call sites; a null result stops
        // here before any field lookup.
        Class<?> proxyClass = ClassChecker.findClass(decryptSite2(site2Index, site2Key ^ site2KeyMask), new String[classLookupArgsLength]);
        if (proxyClass == null) {
            throw new IllegalArgumentException(decryptSite3(site3Index, site3Key));
        }

        String[] fieldNames = new String[fieldNamesLength];
        fieldNames[fieldNameSlot] = decryptSite4(site4Index, site4Key ^ site4KeyMask);
        // The single-entry name array is searched on proxyClass; a null result produces a message
        // that includes the class.
        Field connectionManagerField = ReflectionUtil.findField(proxyClass, fieldNames);
        if (connectionManagerField == null) {
            throw new IllegalArgumentException(decryptSite5(site5Index, site5Key ^ site5KeyMask) + proxyClass + decryptSite6(site6Index, site6Key ^ site6KeyMask));
        }

        // Field.get throws IllegalAccessException if the field is not accessible from here, which
        // inject() declares.
        Object connectionManager = connectionManagerField.get(this.proxyServer);
        // The lookup runs on the runtime class of the field value, not the declared field type, so
        // a subclass's method can be found.
        Method childGroupMethod = ReflectionUtil.findMethod(connectionManager.getClass(), decryptSite7(site7Index, site7Key ^ site7KeyMask), new Class[groupMethodParamsLength]);
        if (childGroupMethod == null) {
            throw new IllegalArgumentException(decryptSite8(site8Index, site8Key) + connectionManager.getClass() + decryptSite9(site9Index & site9IndexMask, site9Key));
        }

        // A null result from this zero-argument call is treated as fatal just below.
        Object childGroup = ReflectionUtil.invokeQuietly(childGroupMethod, connectionManager, new Object[groupMethodArgsLength]);
        if (childGroup == null) {
            throw new IllegalArgumentException(decryptSite10(site10Index, site10Key));
        }

        // Class.getMethod finds only public methods and throws NoSuchMethodException rather than
        // returning null.
        Method initializerMethod = childGroup.getClass().getMethod(decryptSite11(site11Index, site11Key), new Class[initializerParamsLength]);
        // The cast is unchecked, so a value of another type fails with ClassCastException right
        // here; the generic argument is not checked at runtime.
        @SuppressWarnings("unchecked")
        ChannelInitializer<Channel> delegate = (ChannelInitializer<Channel>) ReflectionUtil.invokeQuietly(initializerMethod, childGroup, new Object[initializerArgsLength]);
        if (delegate == null) {
            throw new IllegalArgumentException(decryptSite12(site12Index, site12Key));
        }

        // Logged only after every lookup and null check has passed, just before the handler is
        // swapped.
        ErrorLogger.log(decryptSite13(site13Index, site13Key ^ site13KeyMask));
        Class<?> childGroupClass = childGroup.getClass();
        String childHandlerName = decryptSite14(site14Index, site14Key ^ site14KeyMask);
        Class<?>[] childHandlerParams = new Class[handlerParamsLength];
        childHandlerParams[handlerParamSlot] = ChannelInitializer.class;
        // The setter must declare exactly ChannelInitializer as its single parameter type, because
        // getMethod matches parameter types exactly.
        Method childHandlerMethod = childGroupClass.getMethod(childHandlerName, childHandlerParams);
        Object[] childHandlerArgs = new Object[handlerArgsLength];
        // The wrapper gets the original initializer, two decrypted strings and five services from
        // config. A fresh instance is built on each inject() call.
        childHandlerArgs[handlerArgSlot] = new BotCheckHandler(delegate, decryptSite15(site15Index & site15IndexMask, site15Key), decryptSite16(site16Index, site16Key ^ site16KeyMask), this.config.getScheduler(), this.config.getCaptchaRegistry(), this.config.getPlayerTracker(), config.getCaptchaService(), config.getTaskManager());
        // Any exception thrown inside the setter arrives wrapped in InvocationTargetException.
        childHandlerMethod.invoke(childGroup, childHandlerArgs);
    }

    /**
     * Prepares a DES decrypt cipher and then fills all 19 ciphertext slots. Any throwable is
     * rethrown unchanged through rethrow, so a failure surfaces from the static initializer; one
     * that is not an Error arrives as ExceptionInInitializerError.
     */
    private static void initStrings() {
        try {
            stringKeySeed = -4444176045263922644L;
            // This key derivation matches the one in a(int, long), with the same XOR constant.
            long key = stringKeySeed ^ 0x3d7522521354e673L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into bytes, most significant first. Shifting left by i*8 and then
            // right by 56 keeps the i-th byte from the top, so 0x0102030405060708 becomes bytes 01
            // through 08.
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, one DES block.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With passes set to 1, the loop runs once with pass 0, and that case fills slots 0 to
            // 18.
            int passes = 1;
            for (int pass = 0; pass < passes; ++pass) {
                switch (pass) {
                    case 0:
                        // Slot numbers here are the indices that the siteN fields resolve to, so
                        // moving an entry changes which string a call site returns.
                        encryptedStrings[0] = StringDecoder2.decodeD("", (byte) 64, 68);
                        encryptedStrings[1] = StringDecoderA5.decodeC("", (byte) 64, 67);
                        encryptedStrings[2] = StringDecoderE.decodeD("", (byte) 64, 68);
                        encryptedStrings[3] = ErrorMessageDecoder.decodeE("", (byte) 64, 69);
                        encryptedStrings[4] = StringDecoderI.decodeD("", (byte) 64, 68);
                        encryptedStrings[5] = StringDecoderD2.decodeB("", (byte) 64, 66);
                        encryptedStrings[6] = StringDecoder2.decodeD("", (byte) 64, 68);
                        encryptedStrings[7] = StringDecoderD3.decodeD("", (byte) 64, 68);
                        encryptedStrings[8] = StringDecoderI.decodeA("", (byte) 64, 65);
                        encryptedStrings[9] = StringDecoderA3.decodeC("", (byte) 64, 67);
                        encryptedStrings[10] = ErrorMessageDecoder.decodeB("", (byte) 64, 66);
                        encryptedStrings[11] = ProtocolStrings.decodeC("", (byte) 64, 67);
                        encryptedStrings[12] = StringDecoderB3.decodeE("", (byte) 64, 69);
                        encryptedStrings[13] = StringDecoderB.decodeA("", (byte) 64, 65);
                        encryptedStrings[14] = StringDecoderC3.decodeE("", (byte) 64, 69);
                        encryptedStrings[15] = StringDecoderC.decodeC("", (byte) 64, 67);
                        encryptedStrings[16] = StringDecoderB4.decodeB("", (byte) 64, 66);
                        encryptedStrings[17] = StringDecoderB2.decodeD("", (byte) 64, 68);
                        encryptedStrings[18] = StringDecoderA2.decodeB("", (byte) 64, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC4.decodeC("", (byte) 64, 67);
                        encryptedStrings[1] = StringDecoderC2.decodeA("", (byte) 64, 65);
                        encryptedStrings[2] = StringDecoderA4.decodeE("", (byte) 64, 69);
                        encryptedStrings[3] = StringDecoderA5.decodeF("", (byte) 64, 70);
                        encryptedStrings[4] = StringDecoderF.decodeA("", (byte) 64, 65);
                        encryptedStrings[5] = StringDecoderB3.decodeD("", (byte) 64, 68);
                        encryptedStrings[6] = StringDecoderC5.decodeD("", (byte) 64, 68);
                        encryptedStrings[7] = StringDecoderC4.decodeD("", (byte) 64, 68);
                        encryptedStrings[8] = StringDecoderG.decodeF("", (byte) 64, 70);
                        encryptedStrings[9] = StringDecoderB5.decodeB("", (byte) 64, 66);
                        encryptedStrings[10] = StringDecoderB3.decodeC("", (byte) 64, 67);
                        encryptedStrings[11] = StringDecoderC3.decodeF("", (byte) 64, 70);
                        encryptedStrings[12] = StringDecoderC3.decodeA("", (byte) 64, 65);
                        encryptedStrings[13] = StringDecoderB5.decodeA("", (byte) 64, 65);
                        encryptedStrings[14] = StringDecoderC2.decodeD("", (byte) 64, 68);
                        encryptedStrings[15] = StringDecoderE2.decodeD("", (byte) 64, 68);
                        encryptedStrings[16] = Cipher15.decodeB("", (byte) 64, 66);
                        encryptedStrings[17] = StringDecoderA3.decodeE("", (byte) 64, 69);
                        encryptedStrings[18] = StringDecoderA3.decodeC("", (byte) 64, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderD2.decodeB("", (byte) 64, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderA4.decodeB("", (byte) 64, 66);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            // The generic cast is erased, so checked exceptions from the crypto calls leave
            // without being wrapped or declared.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; bound by name from bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Both XORs must mirror the caller's key preparation. A site key whose XOR with 49 and the
        // constant does not form the right DES key gives BadPaddingException or garbage text.
        key ^= 49L;
        long derivedKey = key ^ 0x3d7522521354e673L;
        // The cache check comes before any cipher work, so repeated calls for one index cost one
        // array read.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory becomes an unchecked RuntimeException, unlike
                // the declared exceptions from init and doFinal below.
                throw new RuntimeException(StringDecoderA2.decodeC("", (byte) 106, 67));
            }

            byte[] keyBytes = new byte[8];
            // Same most-significant-first byte split as in initStrings, giving an 8-byte
            // DESKeySpec.
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to ciphertext, decrypted in one doFinal, read as UTF-8 and
            // stored, so later calls with the same index return this exact String instance.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Netty's addAfter throws NoSuchElementException if the base handler is not in the pipeline,
     * and IllegalArgumentException if the new name is already taken. Each channel gets its own
     * TrafficCounterHandler around the given SessionHandler.
     */
    @Override
    public void installHandler(Channel channel, SessionHandler handler) {
        channel.pipeline().addAfter(decryptSite17(site17Index, site17Key ^ site17KeyMask), decryptSite18(site18Index & site18IndexMask, site18Key), new TrafficCounterHandler(handler));
    }

    /**
     * Holds no resources of its own, so there is nothing to release.
     */
    @Override
    public void shutdown() {
    }

    // Rethrows any throwable without declaring it.
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // The declared RuntimeException return is never produced; it lets callers write throw
        // rethrow(t) so the compiler treats that path as ending.
        throw (E) thrown;
    }

    /**
     * Cell 0 holds this site's CallSite. Linking happens on first use, and a LinkageError is
     * stored too, so later calls throw the same error instead of relinking. invokeExact requires
     * the exact (int, long)String shape, which the String cast and argument types give.
     */
    private static String decryptSite0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Throwables from the target, including a's checked crypto exceptions, pass through
            // unchanged rather than being wrapped.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap MethodHandle that every site shares. Reflective failures are
     * turned into LinkageErrors by Linkage.failure so that they can be stored and rethrown by
     * get().
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BotPipelineInjector.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's parameters (Lookup, String, MethodType) and its Object result, which
     * findStatic needs for an exact match.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, params);
    }

    /**
     * The type each site asks for; bootstrap adapts its target to it, and Linkage.site rejects a
     * CallSite whose target differs.
     */
    private static MethodType siteType() {
        Class<?>[] params = new Class[] { int.class, long.class };
        return MethodType.methodType(String.class, params);
    }

    /**
     * Cell 2; its result becomes proxyClassName during static initialization.
     */
    private static String decryptSite1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 3; gives the class name passed to ClassChecker.findClass in inject().
     */
    private static String decryptSite2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 4; gives the message thrown when that class is not found.
     */
    private static String decryptSite3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 5; gives the single field name searched on the proxy class.
     */
    private static String decryptSite4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 6; gives the text placed before the class in the missing-field message.
     */
    private static String decryptSite5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 7; gives the text placed after the class in that same message.
     */
    private static String decryptSite6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 8; gives the zero-argument method name looked up on the field's value.
     */
    private static String decryptSite7(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 9; gives the text placed before the class when that method is missing.
     */
    private static String decryptSite8(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    /**
     * Cell 10; gives the text placed after the class in that message.
     */
    private static String decryptSite9(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11; gives the message thrown when the group object is null.
     */
    private static String decryptSite10(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12; gives the name of the public getter that returns the existing ChannelInitializer.
     */
    private static String decryptSite11(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13; gives the message thrown when that initializer is null.
     */
    private static String decryptSite12(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14; gives the text logged before the handler is replaced.
     */
    private static String decryptSite13(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 15; gives the name of the setter that receives the new BotCheckHandler.
     */
    private static String decryptSite14(int index, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 16; gives the first string argument of BotCheckHandler.
     */
    private static String decryptSite15(int index, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 17; gives the second string argument of BotCheckHandler.
     */
    private static String decryptSite16(int index, long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 18; gives the name of the existing pipeline handler that installHandler inserts after.
     */
    private static String decryptSite17(int index, long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 19, the last of the 20; gives the name under which TrafficCounterHandler is added.
     */
    private static String decryptSite18(int index, long key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and method handles, one cell each.
    private static final class Linkage {
        /**
         * Twenty cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 19 hold the call
         * sites for sites 0 to 18.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(20);
        /**
         * Every keep call in this class passes either a value or an error and leaves the other
         * null.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first result into an empty cell. A thread that loses the
         * race gets the winner's entry back, so all callers share one CallSite or one error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every access, as the same instance.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are lookup, name and type in that order. The result must be a CallSite whose
         * target type equals arguments[2]. Errors pass through, and any other throwable, including
         * bootstrap's RuntimeException, becomes a BootstrapMethodError.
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
         * Requires a bootstrap with at least two parameters and Lookup first. It returns the
         * bootstrap's result passed through an identity handle for the class in arguments[2],
         * which casts it to that class.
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
         * A cause that is already a LinkageError is returned as is. Otherwise IllegalAccess,
         * NoSuchMethod and NoSuchField map to their Error counterparts, anything else becomes
         * IncompatibleClassChangeError, and the original cause or the exception itself is
         * attached.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Works like rethrow: the unchecked cast lets any Throwable from invokeExact leave the
         * decryptSiteN methods without being declared or wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
