/*
 * Hooks an anti-bot layer into the proxy's Netty networking. onRetry walks a chain of reflective
 * lookups from the ProxyServer to an object holding the server's ChannelInitializer and swaps in
 * an AntiBotInitializer that wraps the original, while attachHandler adds a ByteCounterHandler to
 * one channel's pipeline. Every class, member, handler name and message comes from a
 * resolveStringN call rather than a literal. Each resolver lazily links a MutableCallSite, cached
 * in CallSiteLinker's shared cells, whose target decrypts one entry of encryptedStrings and
 * memoizes it in decryptedStrings. The static initializer must fill those tables before anything
 * resolves a string.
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
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;

/**
 * Lombok generates the only constructor, taking settings then proxy in field order; both fields
 * are final and only onRetry uses them.
 */
@AllArgsConstructor
public class PipelineInjector implements PacketHandler2 {
    /**
     * Supplies the service locator, captcha runner, settings, event registry and captcha task
     * handed to the AntiBotInitializer that onRetry builds.
     */
    private final AntiBotContext settings;
    /**
     * The object whose reflected field is read in onRetry to reach the connection manager.
     */
    private final ProxyServer proxy;

    // Index, key and mask arguments for the resolveString call sites.
    private static int classNameIndex = (0 >>> 48 | 0 << ~48 + 1) & ~0;
    /**
     * Initialized at its declaration, so it is set before the static block runs; onRetry passes it
     * with classNameIndex and no mask.
     */
    private static long classNameKey = Long.reverse(6773030197835025831L);
    /**
     * Used only as the length of the String array passed to ReflectionUtils.findClass, whose
     * elements all stay null.
     */
    private static int classNamesLength;
    private static int classMissingIndex;
    private static long classMissingKey;
    private static int fieldNameIndex;
    private static long fieldNameKey;
    private static int fieldMissingIndex;
    private static long fieldMissingKey;
    /**
     * Long masks are XORed into a key and int masks are ANDed into an index at the call site
     * before resolving, so changing a mask without its partner changes which key or entry reaches
     * the decrypting method.
     */
    private static long fieldMissingMask;
    private static int fieldMissingSuffixIndex;
    private static long fieldMissingSuffixKey;
    private static int methodNameIndex;
    private static int methodNameMask;
    private static long methodNameKey;
    private static int methodParamsLength;
    private static int methodMissingIndex;
    private static long methodMissingKey;
    private static long methodMissingMask;
    private static int methodMissingSuffixIndex;
    private static long methodMissingSuffixKey;
    private static long methodMissingSuffixMask;
    private static int methodArgsLength;
    private static int holderMissingIndex;
    private static long holderMissingKey;
    private static long holderMissingMask;
    private static int initializerGetterIndex;
    private static long initializerGetterKey;
    private static long initializerGetterMask;
    private static int initializerGetterParamsLength;
    private static int initializerGetterArgsLength;
    private static int initializerMissingIndex;
    private static long initializerMissingKey;
    private static long initializerMissingMask;
    private static int logMessageIndex;
    private static long logMessageKey;
    private static long logMessageMask;
    private static int logArgsLength;
    private static int initializerSetterIndex;
    private static long initializerSetterKey;
    private static int wrapperFirstTextIndex;
    private static int wrapperFirstTextMask;
    private static long wrapperFirstTextKey;
    private static int wrapperSecondTextIndex;
    private static long wrapperSecondTextKey;
    private static long wrapperSecondTextMask;
    private static int baseHandlerIndex;
    private static int baseHandlerMask;
    private static long baseHandlerKey;
    private static int handlerNameIndex;
    private static int handlerNameMask;
    private static long handlerNameKey;
    /**
     * Sizes decryptedStrings, the memo cache indexed by the same idx as encryptedStrings; every
     * index reaching the decrypting method must be below both counts, or an
     * ArrayIndexOutOfBoundsException follows.
     */
    private static int decryptedCount;
    /**
     * Sizes encryptedStrings; loadEncryptedStrings writes slots 0 through 0x12, so this count must
     * be at least 19.
     */
    private static int encryptedCount;
    private static int primaryTextIndex;
    private static int primaryTextMask;
    private static long primaryTextKey;
    private static int secondaryTextIndex;
    private static int secondaryTextMask;
    private static long secondaryTextKey;

    /**
     * Assigned inside loadEncryptedStrings, not at declaration.
     */
    private static long keySeed;
    private static String[] decryptedStrings;
    /**
     * Base64 texts written once by loadEncryptedStrings; the decrypting method reads them but
     * never writes them.
     */
    private static String[] encryptedStrings;

    /**
     * Resolved during class initialization, so a decryption failure here makes loading the whole
     * class fail rather than one later call.
     */
    private static final String PRIMARY_TEXT;
    private static final String SECONDARY_TEXT;

    static {
        // Each index, length and key is built from literals with shifts, rotations or bit
        // reversals; the results must line up with the slot numbers written in
        // loadEncryptedStrings and with the key needed to decrypt each slot.
        classNamesLength = (0 >>> 201 | 0 << ~201 + 1) & ~0;
        classMissingIndex = Integer.reverse(Integer.MIN_VALUE);
        classMissingKey = Long.reverse(6773030197835025831L);
        fieldNameIndex = 32 >>> 164 | 32 << ~164 + 1;
        fieldNameKey = Long.reverse(6773030197835025831L);
        fieldMissingIndex = 48 >>> 164 | 48 << ~164 + 1;
        fieldMissingKey = Long.reverse(8502412454745296295L);
        fieldMissingMask = Long.reverse(2882303761517117440L);
        // Java keeps only the low 5 bits of an int shift count, so x >>> 42 | x << -42 rotates x
        // right by 10, because 42 & 31 is 10 and -42 & 31 is 22.
        fieldMissingSuffixIndex = 4096 >>> 42 | 4096 << -42;
        fieldMissingSuffixKey = Long.reverse(6773030197835025831L);
        methodNameIndex = 2560 >>> 201 | 2560 << -201;
        // Rotating -1 by any amount leaves -1, so this mask keeps every bit of methodNameIndex.
        methodNameMask = -1 >>> 92 | -1 << ~92 + 1;
        methodNameKey = Long.reverse(6773030197835025831L);
        // Integer.reverse mirrors the 32 bits, so reversing 0 gives 0, and registerMethod is
        // looked up with an empty parameter-type array.
        methodParamsLength = Integer.reverse(0);
        methodMissingIndex = (6144 >>> 170 | 6144 << ~170 + 1) & ~0;
        methodMissingKey = Long.reverse(8502412454745296295L);
        methodMissingMask = Long.reverse(2882303761517117440L);
        methodMissingSuffixIndex = 234881024 >>> 25 | 234881024 << -25;
        methodMissingSuffixKey = Long.reverse(8502412454745296295L);
        methodMissingSuffixMask = Long.reverse(2882303761517117440L);
        // Also 0, so registerMethod is invoked with no arguments.
        methodArgsLength = Integer.reverse(0);
        holderMissingIndex = 4096 >>> 169 | 4096 << -169;
        holderMissingKey = Long.reverse(8502412454745296295L);
        holderMissingMask = Long.reverse(2882303761517117440L);
        initializerGetterIndex = Integer.reverse(-1879048192);
        initializerGetterKey = Long.reverse(8502412454745296295L);
        initializerGetterMask = Long.reverse(2882303761517117440L);
        // Zero stays zero under any shift, so the initializer getter is looked up with no
        // parameter types and called with no arguments.
        initializerGetterParamsLength = 0 >>> 55 | 0 << -55;
        initializerGetterArgsLength = 0 >>> 85 | 0 << ~85 + 1;
        initializerMissingIndex = Integer.reverse(1342177280);
        initializerMissingKey = Long.reverse(8502412454745296295L);
        initializerMissingMask = Long.reverse(2882303761517117440L);
        logMessageIndex = Integer.reverse(-805306368);
        logMessageKey = Long.reverse(8502412454745296295L);
        logMessageMask = Long.reverse(2882303761517117440L);
        logArgsLength = Integer.reverse(0);
        initializerSetterIndex = Integer.reverse(805306368);
        initializerSetterKey = Long.reverse(6773030197835025831L);
        wrapperFirstTextIndex = Integer.reverse(-1342177280);
        // Integer.reverse(-1) is -1, so this mask, like handlerNameMask and primaryTextMask,
        // leaves its index unchanged.
        wrapperFirstTextMask = Integer.reverse(-1);
        wrapperFirstTextKey = Long.reverse(6773030197835025831L);
        wrapperSecondTextIndex = Integer.reverse(1879048192);
        wrapperSecondTextKey = Long.reverse(8502412454745296295L);
        wrapperSecondTextMask = Long.reverse(2882303761517117440L);
        baseHandlerIndex = Integer.reverse(-268435456);
        baseHandlerMask = (-1 >>> 85 | -1 << ~85 + 1) & ~0;
        baseHandlerKey = Long.reverse(6773030197835025831L);
        handlerNameIndex = (8388608 >>> 179 | 8388608 << -179) & ~0;
        handlerNameMask = Integer.reverse(-1);
        handlerNameKey = Long.reverse(6773030197835025831L);
        decryptedCount = Integer.reverse(-939524096);
        encryptedCount = (19922944 >>> 52 | 19922944 << ~52 + 1) & ~0;
        primaryTextIndex = Integer.reverse(-2013265920);
        primaryTextMask = Integer.reverse(-1);
        primaryTextKey = Long.reverse(6773030197835025831L);
        secondaryTextIndex = (18 >>> 64 | 18 << ~64 + 1) & ~0;
        secondaryTextMask = (-1 >>> 25 | -1 << -25) & ~0;
        secondaryTextKey = Long.reverse(6773030197835025831L);
        // Both tables must exist before loadEncryptedStrings writes them and before the two
        // resolves below read them.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must run before any resolveString call, because a null encryptedStrings slot would make
        // Base64 decoding throw NullPointerException.
        loadEncryptedStrings();
        // resolveString0 and resolveString1 use separate CallSiteLinker cells (0 and 2), so each
        // links its own call site on first use.
        PRIMARY_TEXT = resolveString0(primaryTextIndex & primaryTextMask, primaryTextKey);
        SECONDARY_TEXT = resolveString1(secondaryTextIndex & secondaryTextMask, secondaryTextKey);
    }

    /**
     * Does nothing when opened; the proxy-side replacement happens in onRetry.
     */
    @Override
    public void onOpen() {
    }

    /**
     * Replaces the server's channel initializer through a fixed chain. It finds a class, gets a
     * Field for it, reads that field from proxy, calls a no-argument declared method on the
     * result, reads the current ChannelInitializer through a no-argument getter, logs, and passes
     * an AntiBotInitializer wrapping that initializer to a setter. A null link throws
     * IllegalArgumentException with a resolved message, and reflective failures propagate as the
     * declared checked exceptions.
     */
    @Override
    public void onRetry()
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> connManagerClass =
                ReflectionUtils.findClass(resolveString2(classNameIndex, classNameKey), new String[classNamesLength]);
        // A null from findClass stops the chain here with a resolved message instead of failing
        // later on a null class.
        if (connManagerClass == null) {
            throw new IllegalArgumentException(resolveString3(classMissingIndex, classMissingKey));
        }

        Field cmField = ReflectionHelper.methodAccessible(connManagerClass, new String[] {resolveString4(fieldNameIndex, fieldNameKey)});
        // A null Field stops the chain with a message that puts the searched class between a
        // resolved prefix, whose key is first XORed with its mask, and a resolved suffix.
        if (cmField == null) {
            throw new IllegalArgumentException(resolveString5(fieldMissingIndex, fieldMissingKey ^ fieldMissingMask) + connManagerClass + resolveString6(fieldMissingSuffixIndex, fieldMissingSuffixKey));
        }

        // Instance read on proxy; if cmField is not accessible, Field.get throws
        // IllegalAccessException, which escapes as declared.
        Object connectionManager = cmField.get(proxy);
        // Searched on the runtime class of the object just read, not on the class found above,
        // with an empty parameter-type array.
        Method registerMethod = ReflectionHelper.findDeclaredMethod(connectionManager.getClass(), resolveString7(methodNameIndex & methodNameMask, methodNameKey), new Class<?>[methodParamsLength]);
        if (registerMethod == null) {
            throw new IllegalArgumentException(resolveString8(methodMissingIndex, methodMissingKey ^ methodMissingMask) + connectionManager.getClass() + resolveString9(methodMissingSuffixIndex, methodMissingSuffixKey ^ methodMissingSuffixMask));
        }

        // Invoked with no arguments; its result owns the ChannelInitializer getter and setter used
        // below.
        Object serverInitializer = ReflectionHelper.invokeMethod(registerMethod, connectionManager, new Object[methodArgsLength]);
        if (serverInitializer == null) {
            throw new IllegalArgumentException(resolveString10(holderMissingIndex, holderMissingKey ^ holderMissingMask));
        }

        // getMethod finds only public methods, inherited ones included, and throws
        // NoSuchMethodException rather than returning null.
        Method initializerMethod = serverInitializer.getClass().getMethod(resolveString11(initializerGetterIndex, initializerGetterKey ^ initializerGetterMask), new Class<?>[initializerGetterParamsLength]);
        // The current initializer is read before the setter runs so the wrapper can hold the
        // original; the cast throws ClassCastException if the getter returns some other type.
        ChannelInitializer channelInitializer = (ChannelInitializer) ReflectionHelper.invokeMethod(initializerMethod, serverInitializer, new Object[initializerGetterArgsLength]);
        if (channelInitializer == null) {
            throw new IllegalArgumentException(resolveString12(initializerMissingIndex, initializerMissingKey ^ initializerMissingMask));
        }

        // Logged only after every lookup has succeeded, just before the replacement.
        Logger2.log(resolveString13(logMessageIndex, logMessageKey ^ logMessageMask), new Object[logArgsLength]);

        // getMethod matches parameter types exactly, so a setter declared with a subtype or
        // supertype of ChannelInitializer is not found.
        Method initChannelMethod = serverInitializer.getClass().getMethod(resolveString14(initializerSetterIndex, initializerSetterKey), ChannelInitializer.class);
        // The wrapper receives the original initializer, two resolved texts and five collaborators
        // from settings; any exception the setter throws arrives wrapped in
        // InvocationTargetException.
        initChannelMethod
                .invoke(serverInitializer, new Object[] {new AntiBotInitializer(channelInitializer,
                        resolveString15(wrapperFirstTextIndex & wrapperFirstTextMask, wrapperFirstTextKey),
                        resolveString16(wrapperSecondTextIndex, wrapperSecondTextKey ^ wrapperSecondTextMask),
                        settings.getServiceLocator(),
                        settings.getCaptchaRunner(),
                        settings.getSettings(),
                        settings.getEventRegistry(),
                        settings.getCaptchaTask())});
    }

    /**
     * Inserts a new ByteCounterHandler bound to ctx right after a named base handler, under a
     * resolved name. Netty's addAfter throws NoSuchElementException if the base name is absent and
     * IllegalArgumentException if the new name is already in the pipeline, so a second call on the
     * same channel fails.
     */
    @Override
    public void attachHandler(Channel channel, PipelineContext ctx) {
        channel.pipeline().addAfter(resolveString17(baseHandlerIndex & baseHandlerMask, baseHandlerKey), resolveString18(handlerNameIndex & handlerNameMask, handlerNameKey), new ByteCounterHandler(ctx));
    }

    // Binds a call site to the static method "a" using the decoded descriptor.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested type before it is wrapped;
            // CallSiteLinker.site later rejects the call site if its type differs from the one
            // requested.
            return new MutableCallSite(
                    lookup.findStatic(PipelineInjector.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoderJ.decodeText("", (byte) 67, 67), PipelineInjector.class.getClassLoader())
                    ).asType(type)
            );
        } catch (Exception e) {
            // Any lookup or descriptor failure is rethrown with the requested name and type in the
            // message, keeping the original exception as cause.
            throw new RuntimeException(StringDecoderA2.decodeLiteral("", (byte) 67, 70) + name +
                    DescriptorDecoder.decodeValue("", (byte) 67, 68) +
                    type.toString(), e);
        }
    }

    /**
     * Runs from the static block, so any non-Error it throws surfaces as
     * ExceptionInInitializerError and the class cannot be used. Every Throwable is rethrown
     * unchanged through rethrow, so checked exceptions from cipher setup escape without being
     * declared.
     */
    private static void loadEncryptedStrings() {
        try {
            keySeed = -1895224558571126866L;
            long sessionKey = keySeed ^ 0xd05bfd3e3e70297aL;
            Cipher encryptCipher = Cipher.getInstance(new String(new byte[]{
            }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
            }, StandardCharsets.UTF_8));
            byte[] encryptedKey = new byte[8];
            encryptedKey[0x0] ^= (sessionKey >>> 7 * 8);
            for (int i = 0x1; i < 0x8; i += 0x1) {
                encryptedKey[i] ^= (sessionKey << (i * 0x8) >>> 7 * 8);
            }
            encryptCipher.init(2, keyFactory.generateSecret(new DESKeySpec(encryptedKey)), new IvParameterSpec(new byte[8]));
            // Only the first table is filled, since tableCount is 1.
            int tableCount = 1;
            for (int table = 0; table < tableCount; table++) {
                switch (table) {
                    case 0: {
                        // Slot numbers here are the idx values that the decrypting method reads;
                        // each slot's text comes from a separate decoder call.
                        encryptedStrings[0x0] = StringDecoder.decodeLiteral("", (byte) 126, 70);
                        encryptedStrings[0x1] = StringDecoderA3.decodeString("", (byte) 126, 66);
                        encryptedStrings[0x2] = StringDecoderC.decode("", (byte) 126, 65);
                        encryptedStrings[0x3] = StringDecoderD2.decodeString("", (byte) 126, 66);
                        encryptedStrings[0x4] = StringDecoder15.decodeText("", (byte) 126, 67);
                        encryptedStrings[0x5] = StringDecoderA.decodeValue("", (byte) 126, 68);
                        encryptedStrings[0x6] = StringDecoderJ.decodeText("", (byte) 126, 67);
                        encryptedStrings[0x7] = DescriptorDecoder2.decodeValue("", (byte) 126, 68);
                        encryptedStrings[0x8] = StringDecoder8.decodeString("", (byte) 126, 66);
                        encryptedStrings[0x9] = StringDecoder5.decodeLiteral("", (byte) 126, 70);
                        encryptedStrings[0xA] = DescriptorDecoder.decodeText("", (byte) 126, 67);
                        encryptedStrings[0xB] = StringDecoderF.decodeValue("", (byte) 126, 68);
                        encryptedStrings[0xC] = CipherTextDecoderOne.decodeValue("", (byte) 126, 68);
                        encryptedStrings[0xD] = StringDecoderD2.decodeText("", (byte) 126, 67);
                        encryptedStrings[0xE] = StringDecoderH.decodeEntry("", (byte) 126, 69);
                        encryptedStrings[0xF] = StringTableDecoder.decodeText("", (byte) 126, 67);
                        encryptedStrings[0x10] = StringDecoderA3.decode("", (byte) 126, 65);
                        encryptedStrings[0x11] = StringDecoderI.decode("", (byte) 126, 65);
                        encryptedStrings[0x12] = StringDecoderD.decode("", (byte) 126, 65);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0x0] = StringDecoder2.decodeEntry("", (byte) 126, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0x0] = StringDecoder11.decode("", (byte) 126, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0x0] = EncodedStringReader.decodeEntry("", (byte) 126, 69);
                        encryptedStrings[0x1] = StringDecoder5.decodeLiteral("", (byte) 126, 70);
                        encryptedStrings[0x2] = ChatMessageTable.decodeEntry("", (byte) 126, 69);
                        encryptedStrings[0x3] = StringDecoderA.decodeString("", (byte) 126, 66);
                        encryptedStrings[0x4] = StringDecoder1.decodeString("", (byte) 126, 66);
                        encryptedStrings[0x5] = StringDecoder11.decodeEntry("", (byte) 126, 69);
                        encryptedStrings[0x6] = StringDecoder11.decodeText("", (byte) 126, 67);
                        encryptedStrings[0x7] = StringDecoderD.decodeText("", (byte) 126, 67);
                        encryptedStrings[0x8] = CipherStringsDelta.decodeValue("", (byte) 126, 68);
                        encryptedStrings[0x9] = ChatMessageTable.decodeEntry("", (byte) 126, 69);
                        encryptedStrings[0xA] = StringDecoderD2.decodeString("", (byte) 126, 66);
                        encryptedStrings[0xB] = StringDecoderF.decodeLiteral("", (byte) 126, 70);
                        encryptedStrings[0xC] = ChatMessageTable.decodeLiteral("", (byte) 126, 70);
                        encryptedStrings[0xD] = StringDecoder5.decodeLiteral("", (byte) 126, 70);
                        encryptedStrings[0xE] = StringDecoderA.decode("", (byte) 126, 65);
                        encryptedStrings[0xF] = DescriptorDecoder.decodeEntry("", (byte) 126, 69);
                        encryptedStrings[0x10] = StringTableDecoder.decodeValue("", (byte) 126, 68);
                        encryptedStrings[0x11] = StringDecoderA3.decode("", (byte) 126, 65);
                        encryptedStrings[0x12] = StringDecoder2.decodeEntry("", (byte) 126, 69);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Looked up by name from bootstrap; decrypts and caches one table entry.
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Two fixed XORs turn the incoming key into the cipher key; XOR is associative and
        // commutative, so the order of the two steps does not matter.
        key ^= 0x14L;
        key ^= 0xd05bfd3e3e70297aL;
        // Memoized per idx: only the first call for an index decrypts, and later calls return the
        // cached text whatever key they pass.
        if (decryptedStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // If the cipher or key factory cannot be created, a RuntimeException with a
                // resolved message is thrown and the original exception is dropped.
                throw new RuntimeException(ChatMessageTable.decodeEntry("", (byte) 44, 69));
            }
            byte[] keyBytes = new byte[8];
            // Bytes are taken most significant first: for key 0x0102030405060708, keyBytes becomes
            // {1, 2, 3, 4, 5, 6, 7, 8}, since shifting left by i*8 and then right by 56 isolates
            // byte i.
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i += 1) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and DESKeySpec uses the first 8 bytes of keyBytes as
            // the key.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to bytes, decrypted and read as UTF-8; a wrong key or damaged
            // entry can raise BadPaddingException or IllegalBlockSizeException, both declared.
            decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[idx];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * Cell 0 caches either the linked call site or the LinkageError from linking, so linking is
     * tried once and a failure is rethrown on every later call. invokeExact needs the target type
     * to be exactly (int, long)String, which site checks against decryptType. Any throwable from
     * the target, checked ones included, escapes unchanged through pass.
     */
    private static String resolveString0(int offset, long seed) {
        CallSiteLinker slot = CallSiteLinker.cells.get(0);
        if (slot == null) {
            try {
                // The varargs array is {lookup, name, type}, so site's check against arguments[2]
                // compares the call site's type with decryptType().
                slot = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                // A failure is stored rather than retried; because keep uses compareAndSet,
                // whichever outcome is stored first wins and a later one is discarded.
                slot = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Looks up a static method of this class with the signature from bootstrapType and caches it
     * in cell 1, shared by every resolver. failure converts a reflective lookup error into the
     * matching LinkageError, so it is cached and rethrown like any linking failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker slot = CallSiteLinker.cells.get(1);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(PipelineInjector.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                slot = CallSiteLinker.keep(1, null, CallSiteLinker.failure(exception));
            } catch (java.lang.LinkageError error) {
                slot = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) slot.get();
    }

    /**
     * (Lookup, String, MethodType)Object, the shape of bootstrap and of the call that
     * invokeWithArguments makes in site.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long)String, matching the decrypting method's parameters; invokeExact in every
     * resolver is compiled with exactly this type, so the two must stay identical.
     */
    private static MethodType decryptType() {
        final Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Immutable holder for one cached outcome, a value or a LinkageError, kept in the static cells
     * array. Its 20 cells are cell 0 for resolveString0, cell 1 for bootstrapHandle, and cells 2
     * to 19 for resolveString1 to resolveString18.
     */
    private static final class CallSiteLinker {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(20);
        final Object value;
        final java.lang.LinkageError error;

        CallSiteLinker(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, java.lang.LinkageError error) {
            // compareAndSet from null makes the first stored outcome permanent; reading the cell
            // back gives a racing loser the winner's holder instead of its own.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on every get, the same instance each time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and checks that the result is a CallSite whose target type equals
         * arguments[2]. Errors pass through unchanged; every other throwable, including the
         * ClassCastException and WrongMethodTypeException raised by these checks, is wrapped in
         * BootstrapMethodError, a LinkageError that the resolvers then cache.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return value;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. The new error's
         * cause is the exception's cause when there is one, else the exception itself.
         */
        static java.lang.LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) exception.getCause();
            }
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Same as resolveString0 except that it uses cell 2; each resolver needs its own cell, since
     * reusing a number would make two resolvers share one call site.
     */
    private static String resolveString1(int offset, long seed) {
        CallSiteLinker slot = CallSiteLinker.cells.get(2);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                slot = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 3; supplies the class name that onRetry passes to findClass.
     */
    private static String resolveString2(int offset, long seed) {
        CallSiteLinker slot = CallSiteLinker.cells.get(3);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                slot = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 4; message for a class that was not found.
     */
    private static String resolveString3(int offset, long seed) {
        CallSiteLinker slot = CallSiteLinker.cells.get(4);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                slot = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 5; the field name given to methodAccessible.
     */
    private static String resolveString4(int offset, long seed) {
        CallSiteLinker slot = CallSiteLinker.cells.get(5);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                slot = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 6; prefix of the missing-field message.
     */
    private static String resolveString5(int offset, long seed) {
        CallSiteLinker slot = CallSiteLinker.cells.get(6);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                slot = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 7; suffix of the missing-field message.
     */
    private static String resolveString6(int offset, long seed) {
        CallSiteLinker slot = CallSiteLinker.cells.get(7);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                slot = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 8; name of the declared method invoked on the connection manager.
     */
    private static String resolveString7(int offset, long seed) {
        CallSiteLinker slot = CallSiteLinker.cells.get(8);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                slot = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 9; prefix of the missing-method message.
     */
    private static String resolveString8(int offset, long seed) {
        CallSiteLinker slot = CallSiteLinker.cells.get(9);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                slot = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 10; suffix of the missing-method message.
     */
    private static String resolveString9(int offset, long seed) {
        CallSiteLinker slot = CallSiteLinker.cells.get(10);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                slot = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 11; message used when that method returns null.
     */
    private static String resolveString10(int offset, long seed) {
        CallSiteLinker slot = CallSiteLinker.cells.get(11);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                slot = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 12; name of the public getter that returns the current ChannelInitializer.
     */
    private static String resolveString11(int offset, long seed) {
        CallSiteLinker slot = CallSiteLinker.cells.get(12);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                slot = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 13; message used when that getter returns null.
     */
    private static String resolveString12(int offset, long seed) {
        CallSiteLinker slot = CallSiteLinker.cells.get(13);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                slot = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 14; text passed to Logger2.log just before the replacement.
     */
    private static String resolveString13(int offset, long seed) {
        CallSiteLinker slot = CallSiteLinker.cells.get(14);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                slot = CallSiteLinker.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 15; name of the setter that takes a ChannelInitializer.
     */
    private static String resolveString14(int offset, long seed) {
        CallSiteLinker slot = CallSiteLinker.cells.get(15);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                slot = CallSiteLinker.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 16; first text handed to AntiBotInitializer.
     */
    private static String resolveString15(int offset, long seed) {
        CallSiteLinker slot = CallSiteLinker.cells.get(16);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                slot = CallSiteLinker.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 17; second text handed to AntiBotInitializer.
     */
    private static String resolveString16(int offset, long seed) {
        CallSiteLinker slot = CallSiteLinker.cells.get(17);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                slot = CallSiteLinker.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 18; name of the existing handler that attachHandler inserts after.
     */
    private static String resolveString17(int offset, long seed) {
        CallSiteLinker slot = CallSiteLinker.cells.get(18);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                slot = CallSiteLinker.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 19, the last of the 20 cells; name under which attachHandler registers
     * ByteCounterHandler.
     */
    private static String resolveString18(int offset, long seed) {
        CallSiteLinker slot = CallSiteLinker.cells.get(19);
        if (slot == null) {
            try {
                slot = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                slot = CallSiteLinker.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

}
