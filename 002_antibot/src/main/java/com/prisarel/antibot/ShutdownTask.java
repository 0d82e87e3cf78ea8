/*
 * Guards a BungeeCord proxy setup step and hooks a bot-filtering stage into its Netty pipeline.
 * The static block fills a table of encoded strings. Each text the class needs is then fetched
 * through a per-string accessor, which links a cached call site whose target decrypts one table
 * entry on first use and stores the result. checkSetup may ask the operator on standard input,
 * patch the proxy jar and schedule an exit on a timer, but skips all of that when
 * hasFrontendInitializerApi is set. injectFrontendInitializer wraps the proxy's frontend channel
 * initializer, through the public API or through a static field of PipelineUtils, and initChannel
 * inserts a handler into each channel it is given.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.netty.PipelineUtils;
import net.md_5.bungee.protocol.channel.BungeeChannelInitializer;

/**
 * The only instance state is the settings reference; the string tables, constants and call-site
 * cells are static and are set up once during class initialization.
 */
public class ShutdownTask implements ConnectionBridge {

    private static long promptPropertySeed;
    private static int decryptedCacheSize;
    private static long patchNoticeSeed;
    private static int frontendHandlerIndex;
    private static long patchedSuffixSeed;
    private static long timerNameMask;
    private static int unsupportedVersionIndexMask;
    /**
     * Delay handed to Timer.schedule for every ExitTask; the same value is used on every exit path
     * in checkSetup.
     */
    private static long delayMillis;
    private static int initializerKeyIndex;
    /**
     * Int flags like this one become booleans by comparison with zero, so any non-zero value means
     * true.
     */
    private static int setupResult;
    private static int declinedResult;
    private static int interruptedMessageIndexMask;
    private static int bootstrapKeyIndexMask;
    private static long apiClassSeed;
    private static long frontendBaseSeed;
    /**
     * Public constant decrypted during class initialization from slot bootstrapKeyIndex &
     * bootstrapKeyIndexMask; being final, it cannot change after the static block.
     */
    public static final String bootstrapKey;
    private static long baseHandlerSeed;
    private static int promptPropertyIndex;
    private static int frontendInitResult;
    private static long initializerFieldMask;
    /**
     * Counts like this one size the Object arrays passed to AppLogger as arguments; each element
     * of such an array starts null.
     */
    private static int failureMessageArgCount;
    private static long frontendBaseMask;
    private static int rejectedMessageIndex;
    private static int patchedExitCode;
    /**
     * Set by its declaration, which runs before the static block.
     */
    private static int frontendBaseIndex = (0 >>> 248 | 0 << ~248 + 1) & ~0;
    private static int patchedSuffixIndex;
    private static int fieldNameCount;
    private static long legacyHandlerSeed;
    private static long patchingSeed;
    /**
     * Set once in the static block from ReflectionUtil.hasClass; checkSetup returns early on it,
     * and injectFrontendInitializer uses the ProxyServer unsafe API instead of reflection when it
     * is true.
     */
    private static final boolean hasFrontendInitializerApi;
    private static int promptLineIndex;
    private static int patchedPrefixIndex;
    private static int rejectedExitCode;
    private static long acceptAnswerMask;
    private static long bootstrapKeySeed;
    private static long rejectedMessageMask;
    private static int patchingIndexMask;
    private static int patchingIndex;
    private static long acceptAltAnswerMask;
    private static int notFinalResult;
    private static long patchedPrefixSeed;
    private static int promptQuestionArgCount;
    private static long legacyBaseMask;
    private static int encryptedTableSize;
    private static int patchingArgCount;
    private static long declinedMessageSeed;
    /**
     * Exit codes reach ExitTask through scheduleShutdown; each outcome of checkSetup (declined,
     * read failure, patched, rejected, failure) has its own field.
     */
    private static int failureExitCode;
    private static long handlerNameSeed;
    private static int pipelineFieldIndex;
    private static int fieldNameSlot;
    private static long patchedMiddleSeed;
    private static int timerNameIndex;
    private static long promptLineSeed;
    private static int legacyHandlerIndexMask;
    private static long frontendHandlerSeed;
    private static long baseHandlerMask;
    private static long promptQuestionMask;
    private static int patchNoticeArgCount;
    private static long promptQuestionSeed;
    private static int handlerNameIndex;
    private static int unsupportedVersionIndex;
    private static int patchedMiddleIndex;
    private static int readFailedResult;
    private static long acceptAnswerSeed;
    private static int promptQuestionIndex;
    private static int patchStartIndex;
    /**
     * Base64 ciphertexts indexed by the same numbers as decryptedStrings; allocated with
     * encryptedTableSize slots before InitStrings writes into it.
     */
    private static String[] encryptedStrings;
    private static int acceptAnswerIndex;
    private static int apiPresentResult;
    private static int patchStartArgCount;
    /**
     * Decrypted once in the static block through initializerKeyText and fixed from then on.
     */
    public static final String initializerKey;
    private static int declinedMessageArgCount;
    private static int rejectedHintIndex;
    private static int patchedArgCount;
    private static int interruptedMessageIndex;
    private static int promptLineArgCount;
    private static int patchNoticeIndex;
    private static int failureMessageIndex;
    private static int failureMessageIndexMask;
    private static long acceptAltAnswerSeed;
    private static long failureMessageSeed;
    private static long initializerFieldSeed;
    private static long rejectedHintSeed;
    private static long unsupportedVersionSeed;
    /**
     * Written by InitStrings and then XORed with a fixed constant to build the key bytes for the
     * cipher that method initializes.
     */
    private static long cipherKey;
    private static int initializerFieldIndex;
    private static long patchStartSeed;
    private static long patchNoticeMask;
    private static long patchedMiddleMask;
    private static long patchStartMask;
    private static long pipelineFieldSeed;
    /**
     * Decrypted once in the static block through handlerKeyText and fixed from then on.
     */
    public static final String handlerKey;
    private static long initializerKeySeed;
    /**
     * Plaintext memo, one slot per table index; a null slot makes a decrypt the entry, and later
     * lookups return the stored text.
     */
    private static String[] decryptedStrings;
    private static int rejectedMessageArgCount;
    private static long timerNameSeed;
    private static long frontendHandlerMask;
    private static int declinedMessageIndex;
    private static int rejectedHintArgCount;
    private static int handlerNameIndexMask;
    private static int baseHandlerIndex;
    private static int bootstrapKeyIndex;
    private static long interruptedMessageSeed;
    /**
     * Bit mask tested against a PipelineUtils field's modifier bits in checkSetup; when none of
     * its bits are set, that method returns notFinalResult without prompting or patching.
     */
    private static int finalModifierMask;
    private static long rejectedHintMask;
    private static long legacyBaseSeed;
    private static long rejectedMessageSeed;
    /**
     * Supplies the protocol version, captcha manager, core, filter manager and captcha handler to
     * each ChannelUtil built in injectFrontendInitializer.
     */
    private final AntiBotPlugin settings;
    private static int declinedExitCode;
    private static int apiClassIndex;
    private static int legacyBaseIndex;
    private static long handlerKeySeed;
    private static int acceptAltAnswerIndex;
    private static int readFailedExitCode;
    private static int legacyHandlerIndex;
    private static int handlerKeyIndex;
    private static int apiClassArgCount;

    // String-table indices and keys are stored as obfuscated constants.
    static {
        // Seeds, masks and indices are assigned first because InitStrings and the decryptions at
        // the end of this block read them; Long.reverse and Integer.reverse mirror the bit order,
        // e.g. Integer.reverse(1) is Integer.MIN_VALUE.
        frontendBaseSeed = Long.reverse(2517131537393498572L);
        frontendBaseMask = Long.reverse(-4035225266123964416L);
        // An expression x >>> k | x << -k (written here as ~k + 1) rotates x right by k modulo 32,
        // e.g. 8 with k = 33 becomes 4.
        frontendHandlerIndex = 4 >>> 66 | 4 << ~66 + 1;
        frontendHandlerSeed = Long.reverse(2517131537393498572L);
        frontendHandlerMask = Long.reverse(-4035225266123964416L);
        fieldNameCount = Integer.reverse(Integer.MIN_VALUE);
        fieldNameSlot = (0 >>> 11 | 0 << -11) & ~0;
        initializerFieldIndex = Integer.reverse(1073741824);
        initializerFieldSeed = Long.reverse(2517131537393498572L);
        initializerFieldMask = Long.reverse(-4035225266123964416L);
        legacyBaseIndex = Integer.reverse(-1073741824);
        legacyBaseSeed = Long.reverse(2517131537393498572L);
        legacyBaseMask = Long.reverse(-4035225266123964416L);
        legacyHandlerIndex = Integer.reverse(536870912);
        legacyHandlerIndexMask = -1 >>> 100 | -1 << ~100 + 1;
        legacyHandlerSeed = Long.reverse(-1518093728730465844L);
        unsupportedVersionIndex = Integer.reverse(-1610612736);
        // An all-ones pattern stays all-ones under reversal or rotation, so ANDing an index with
        // such a mask leaves the index unchanged.
        unsupportedVersionIndexMask = Integer.reverse(-1);
        unsupportedVersionSeed = Long.reverse(-1518093728730465844L);
        apiPresentResult = Integer.reverse(0);
        timerNameIndex = Integer.reverse(1610612736);
        timerNameSeed = Long.reverse(2517131537393498572L);
        timerNameMask = Long.reverse(-4035225266123964416L);
        pipelineFieldIndex = Integer.reverse(-536870912);
        pipelineFieldSeed = Long.reverse(-1518093728730465844L);
        finalModifierMask = Integer.reverse(134217728);
        notFinalResult = 0 >>> 161 | 0 << ~161 + 1;
        promptPropertyIndex = (32768 >>> 236 | 32768 << ~236 + 1) & ~0;
        promptPropertySeed = Long.reverse(-1518093728730465844L);
        promptLineIndex = (-2147483644 >>> 95 | -2147483644 << -95) & ~0;
        promptLineSeed = Long.reverse(-1518093728730465844L);
        promptLineArgCount = Integer.reverse(0);
        promptQuestionIndex = 671088640 >>> 186 | 671088640 << -186;
        promptQuestionSeed = Long.reverse(2517131537393498572L);
        promptQuestionMask = Long.reverse(-4035225266123964416L);
        promptQuestionArgCount = (0 >>> 252 | 0 << -252) & ~0;
        acceptAnswerIndex = Integer.reverse(-805306368);
        acceptAnswerSeed = Long.reverse(2517131537393498572L);
        acceptAnswerMask = Long.reverse(-4035225266123964416L);
        acceptAltAnswerIndex = Integer.reverse(805306368);
        acceptAltAnswerSeed = Long.reverse(2517131537393498572L);
        acceptAltAnswerMask = Long.reverse(-4035225266123964416L);
        declinedMessageIndex = Integer.reverse(-1342177280);
        declinedMessageSeed = Long.reverse(-1518093728730465844L);
        declinedMessageArgCount = (0 >>> 108 | 0 << ~108 + 1) & ~0;
        declinedExitCode = Integer.reverse(0);
        declinedResult = (512 >>> 137 | 512 << -137) & ~0;
        readFailedExitCode = 65536 >>> 240 | 65536 << ~240 + 1;
        readFailedResult = Integer.reverse(Integer.MIN_VALUE);
        patchStartIndex = 469762048 >>> 121 | 469762048 << ~121 + 1;
        patchStartSeed = Long.reverse(2517131537393498572L);
        patchStartMask = Long.reverse(-4035225266123964416L);
        patchStartArgCount = 0 >>> 163 | 0 << -163;
        patchNoticeIndex = Integer.reverse(-268435456);
        patchNoticeSeed = Long.reverse(2517131537393498572L);
        patchNoticeMask = Long.reverse(-4035225266123964416L);
        patchNoticeArgCount = Integer.reverse(0);
        patchingIndex = Integer.reverse(134217728);
        patchingIndexMask = Integer.reverse(-1);
        patchingSeed = Long.reverse(-1518093728730465844L);
        patchingArgCount = (0 >>> 248 | 0 << ~248 + 1) & ~0;
        patchedPrefixIndex = 34 >>> 225 | 34 << -225;
        patchedPrefixSeed = Long.reverse(-1518093728730465844L);
        patchedMiddleIndex = (301989888 >>> 24 | 301989888 << ~24 + 1) & ~0;
        patchedMiddleSeed = Long.reverse(2517131537393498572L);
        patchedMiddleMask = Long.reverse(-4035225266123964416L);
        patchedSuffixIndex = (79691776 >>> 150 | 79691776 << -150) & ~0;
        patchedSuffixSeed = Long.reverse(-1518093728730465844L);
        patchedArgCount = Integer.reverse(0);
        patchedExitCode = Integer.reverse(0);
        rejectedMessageIndex = 20 >>> 160 | 20 << ~160 + 1;
        rejectedMessageSeed = Long.reverse(2517131537393498572L);
        rejectedMessageMask = Long.reverse(-4035225266123964416L);
        rejectedMessageArgCount = Integer.reverse(0);
        rejectedHintIndex = 168 >>> 227 | 168 << ~227 + 1;
        rejectedHintSeed = Long.reverse(2517131537393498572L);
        rejectedHintMask = Long.reverse(-4035225266123964416L);
        rejectedHintArgCount = (0 >>> 105 | 0 << -105) & ~0;
        rejectedExitCode = Integer.reverse(Integer.MIN_VALUE);
        failureMessageIndex = Integer.reverse(1744830464);
        failureMessageIndexMask = Integer.reverse(-1);
        failureMessageSeed = Long.reverse(-1518093728730465844L);
        failureMessageArgCount = (0 >>> 162 | 0 << -162) & ~0;
        failureExitCode = Integer.MIN_VALUE >>> 223 | Integer.MIN_VALUE << ~223 + 1;
        setupResult = Integer.reverse(Integer.MIN_VALUE);
        delayMillis = Long.reverse(1711367858400788480L);
        interruptedMessageIndex = Integer.reverse(-402653184);
        interruptedMessageIndexMask = Integer.reverse(-1);
        interruptedMessageSeed = Long.reverse(-1518093728730465844L);
        baseHandlerIndex = 50331648 >>> 245 | 50331648 << -245;
        baseHandlerSeed = Long.reverse(2517131537393498572L);
        baseHandlerMask = Long.reverse(-4035225266123964416L);
        handlerNameIndex = (25 >>> 128 | 25 << ~128 + 1) & ~0;
        handlerNameIndexMask = Integer.reverse(-1);
        handlerNameSeed = Long.reverse(-1518093728730465844L);
        frontendInitResult = Integer.reverse(Integer.MIN_VALUE);
        decryptedCacheSize = -2147483641 >>> 94 | -2147483641 << -94;
        encryptedTableSize = 15360 >>> 201 | 15360 << -201;
        bootstrapKeyIndex = Integer.reverse(1476395008);
        bootstrapKeyIndexMask = -1 >>> 98 | -1 << -98;
        bootstrapKeySeed = Long.reverse(-1518093728730465844L);
        handlerKeyIndex = (7077888 >>> 50 | 7077888 << -50) & ~0;
        handlerKeySeed = Long.reverse(-1518093728730465844L);
        initializerKeyIndex = 28672 >>> 234 | 28672 << ~234 + 1;
        initializerKeySeed = Long.reverse(-1518093728730465844L);
        apiClassIndex = Integer.reverse(-1207959552);
        apiClassSeed = Long.reverse(-1518093728730465844L);
        apiClassArgCount = 0 >>> 199 | 0 << -199;
        // Both arrays must exist before InitStrings fills one and the accessor calls below read
        // them; an index at or beyond either size ends in ArrayIndexOutOfBoundsException inside a.
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedTableSize];
        // Must finish before the four decryptions below, because a Base64-decodes
        // encryptedStrings[n] and fails on an unfilled slot.
        InitStrings();
        // Each accessor links or reuses its own call-site cell and returns the decrypted text of
        // the given slot; the first call here also triggers CallSiteLinkage's static block.
        bootstrapKey = bootstrapKeyText(bootstrapKeyIndex & bootstrapKeyIndexMask, bootstrapKeySeed);
        handlerKey = handlerKeyText(handlerKeyIndex, handlerKeySeed);
        initializerKey = initializerKeyText(initializerKeyIndex, initializerKeySeed);
        // Decided once for the life of the class; the probed class name comes from the table, and
        // the extra array is sized by apiClassArgCount.
        hasFrontendInitializerApi = ReflectionUtil.hasClass(apiClassName(apiClassIndex, apiClassSeed), new String[apiClassArgCount]);
    }

    // Fills the encrypted string table.
    private static void InitStrings() {
        try {
            // The key value is fixed here, so the cipher below is rebuilt each time InitStrings
            // runs, which is once, from the static block.
            ShutdownTask.cipherKey = 3719307813661800260L;
            final long keyBits = ShutdownTask.cipherKey ^ 0x78E4E107FEE6CA04L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {},
                    StandardCharsets.UTF_8));
            // Splits keyBits into eight big-endian bytes: byte 0 is the top eight bits and byte i
            // is keyBits shifted left by 8i and then right by 56, e.g. 0x0102030405060708 gives
            // 01, 02, ..., 08.
            final byte[] encodedBytes = new byte[8];
            encodedBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; ++i) {
                encodedBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec reads the first eight bytes of the array
            // as the key, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(encodedBytes)), new IvParameterSpec(new byte[8]));
            // With length 1 the loop runs once, with j = 0, so the case 0 block is the one that
            // fills slots 0 through 29.
            final int length = 1;
            for (int j = 0; j < length; ++j) {
                switch (j) {
                    case 0:
                        // Each slot takes the result of a decoder helper called with a string, a
                        // byte and an int; a later a(n, ...) call Base64-decodes and decrypts the
                        // slot with the same index.
                        ShutdownTask.encryptedStrings[0] = ConfigTextDecoder.decodeFoxtrot("", (byte) 18, 70);
                        ShutdownTask.encryptedStrings[1] = PromptTextDecoder.decodeBravo("", (byte) 18, 66);
                        ShutdownTask.encryptedStrings[2] = LabelTextDecoder.decodeBravo("", (byte) 18, 66);
                        ShutdownTask.encryptedStrings[3] = NameTextDecoder.decodeCharlie("", (byte) 18, 67);
                        ShutdownTask.encryptedStrings[4] = PathTextDecoder.decodeEcho("", (byte) 18, 69);
                        ShutdownTask.encryptedStrings[5] = ValueTextDecoder.decodeBravo("", (byte) 18, 66);
                        ShutdownTask.encryptedStrings[6] = MessageTextDecoder.decodeDelta("", (byte) 18, 68);
                        ShutdownTask.encryptedStrings[7] = ErrorTextDecoder.decodeDelta("", (byte) 18, 68);
                        ShutdownTask.encryptedStrings[8] = ValueTextDecoder.decodeFoxtrot("", (byte) 18, 70);
                        ShutdownTask.encryptedStrings[9] = CommandTextDecoder.decodeEcho("", (byte) 18, 69);
                        ShutdownTask.encryptedStrings[10] = ErrorTextDecoder.decodeEcho("", (byte) 18, 69);
                        ShutdownTask.encryptedStrings[11] = LogTextDecoder.decodeBravo("", (byte) 18, 66);
                        ShutdownTask.encryptedStrings[12] = ConfigTextDecoder.decodeBravo("", (byte) 18, 66);
                        ShutdownTask.encryptedStrings[13] = KeyStringDecoder.decodeAlpha("", (byte) 18, 65);
                        ShutdownTask.encryptedStrings[14] = HostTextDecoder.decodeAlpha("", (byte) 18, 65);
                        ShutdownTask.encryptedStrings[15] = ListTextDecoder.decodeEcho("", (byte) 18, 69);
                        ShutdownTask.encryptedStrings[16] = ChannelTextDecoder.decodeCharlie("", (byte) 18, 67);
                        ShutdownTask.encryptedStrings[17] = KeyStringDecoder.decodeBravo("", (byte) 18, 66);
                        ShutdownTask.encryptedStrings[18] = HexTextDecoder.decodeEcho("", (byte) 18, 69);
                        ShutdownTask.encryptedStrings[19] = PathTextDecoder.decodeDelta("", (byte) 18, 68);
                        ShutdownTask.encryptedStrings[20] = LogTextDecoder.decodeDelta("", (byte) 18, 68);
                        ShutdownTask.encryptedStrings[21] = ConfigTextDecoder.decodeAlpha("", (byte) 18, 65);
                        ShutdownTask.encryptedStrings[22] = ArrayTextDecoder.decodeFoxtrot("", (byte) 18, 70);
                        ShutdownTask.encryptedStrings[23] = MessageTextDecoder.decodeFoxtrot("", (byte) 18, 70);
                        ShutdownTask.encryptedStrings[24] = ByteTextDecoder.decodeAlpha("", (byte) 18, 65);
                        ShutdownTask.encryptedStrings[25] = ByteTextDecoder.decodeDelta("", (byte) 18, 68);
                        ShutdownTask.encryptedStrings[26] = CommandTextDecoder.decodeBravo("", (byte) 18, 66);
                        ShutdownTask.encryptedStrings[27] = LabelTextDecoder.decodeDelta("", (byte) 18, 68);
                        ShutdownTask.encryptedStrings[28] = ValueTextDecoder.decodeFoxtrot("", (byte) 18, 70);
                        ShutdownTask.encryptedStrings[29] = StatusTextDecoder.decodeCharlie("", (byte) 18, 67);
                        break;
                    case 1:
                        ShutdownTask.encryptedStrings[0] = TitleTextDecoder.decodeEcho("", (byte) 18, 69);
                        ShutdownTask.encryptedStrings[1] = HostTextDecoder.decodeBravo("", (byte) 18, 66);
                        ShutdownTask.encryptedStrings[2] = ReasonTextDecoder.decodeEcho("", (byte) 18, 69);
                        ShutdownTask.encryptedStrings[3] = LogTextDecoder.decodeFoxtrot("", (byte) 18, 70);
                        ShutdownTask.encryptedStrings[4] = FormatTextDecoder.decodeCharlie("", (byte) 18, 67);
                        ShutdownTask.encryptedStrings[5] = MessageTextDecoder.decodeEcho("", (byte) 18, 69);
                        ShutdownTask.encryptedStrings[6] = ListTextDecoder.decodeEcho("", (byte) 18, 69);
                        ShutdownTask.encryptedStrings[7] = ListTextDecoder.decodeAlpha("", (byte) 18, 65);
                        ShutdownTask.encryptedStrings[8] = ErrorTextDecoder.decodeEcho("", (byte) 18, 69);
                        ShutdownTask.encryptedStrings[9] = ConfigTextDecoder.decodeCharlie("", (byte) 18, 67);
                        ShutdownTask.encryptedStrings[10] = PropertyTextDecoder.decodeDelta("", (byte) 18, 68);
                        ShutdownTask.encryptedStrings[11] = KeyStringDecoder.decodeEcho("", (byte) 18, 69);
                        ShutdownTask.encryptedStrings[12] = FormatTextDecoder.decodeFoxtrot("", (byte) 18, 70);
                        ShutdownTask.encryptedStrings[13] = VersionTextDecoder.decodeBravo("", (byte) 18, 66);
                        ShutdownTask.encryptedStrings[14] = FieldTextDecoder.decodeBravo("", (byte) 18, 66);
                        ShutdownTask.encryptedStrings[15] = LabelTextDecoder.decodeEcho("", (byte) 18, 69);
                        ShutdownTask.encryptedStrings[16] = WarningTextDecoder.decodeEcho("", (byte) 18, 69);
                        ShutdownTask.encryptedStrings[17] = KeyStringDecoder.decodeAlpha("", (byte) 18, 65);
                        ShutdownTask.encryptedStrings[18] = FormatTextDecoder.decodeFoxtrot("", (byte) 18, 70);
                        ShutdownTask.encryptedStrings[19] = HexTextDecoder.decodeAlpha("", (byte) 18, 65);
                        ShutdownTask.encryptedStrings[20] = MessageTextDecoder.decodeDelta("", (byte) 18, 68);
                        ShutdownTask.encryptedStrings[21] = ArrayTextDecoder.decodeDelta("", (byte) 18, 68);
                        ShutdownTask.encryptedStrings[22] = NameTextDecoder.decodeBravo("", (byte) 18, 66);
                        ShutdownTask.encryptedStrings[23] = ByteTextDecoder.decodeFoxtrot("", (byte) 18, 70);
                        ShutdownTask.encryptedStrings[24] = ValueTextDecoder.decodeEcho("", (byte) 18, 69);
                        ShutdownTask.encryptedStrings[25] = ListTextDecoder.decodeDelta("", (byte) 18, 68);
                        ShutdownTask.encryptedStrings[26] = MessageTextDecoder.decodeDelta("", (byte) 18, 68);
                        ShutdownTask.encryptedStrings[27] = CommandTextDecoder.decodeDelta("", (byte) 18, 68);
                        ShutdownTask.encryptedStrings[28] = PathTextDecoder.decodeAlpha("", (byte) 18, 65);
                        ShutdownTask.encryptedStrings[29] = ValueTextDecoder.decodeAlpha("", (byte) 18, 65);
                        break;
                    case 2:
                        ShutdownTask.encryptedStrings[0] = ValueTextDecoder.decodeEcho("", (byte) 18, 69);
                        break;
                    case 4:
                        ShutdownTask.encryptedStrings[0] = ValueTextDecoder.decodeAlpha("", (byte) 18, 65);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable undeclared) {
            // Any failure, including checked cipher exceptions, leaves through rethrow, so class
            // initialization fails, and throwables that are not Errors are wrapped in
            // ExceptionInInitializerError.
            throw rethrow(undeclared);
        }
    }

    public static boolean checkSetup(final ConfigHolder configHolder) {
        // With the newer API present, nothing is prompted, patched or scheduled and no Timer is
        // created.
        if (ShutdownTask.hasFrontendInitializerApi) {
            return ShutdownTask.apiPresentResult != 0;
        }
        // Timer(String) starts a named non-daemon thread that runs whatever ExitTask is scheduled
        // later; it is created only on the path that may need it.
        final Timer timer = new Timer(timerName(ShutdownTask.timerNameIndex, ShutdownTask.timerNameSeed ^ ShutdownTask.timerNameMask));
        try {
            // getDeclaredField throws NoSuchFieldException if the name is not declared, and the
            // outer catch logs that and turns it into a failure shutdown.
            final int modifiers = PipelineUtils.class.getDeclaredField(pipelineFieldName(ShutdownTask.pipelineFieldIndex, ShutdownTask.pipelineFieldSeed)).getModifiers();
            // If no masked bit is set the method returns here without patching, and the Timer
            // created above gets no task.
            if ((modifiers & ShutdownTask.finalModifierMask) == 0) {
                return ShutdownTask.notFinalResult != 0;
            }
            // The prompt is skipped whenever the named system property is set to any value, even
            // an empty one; getProperty returns null only when the property is absent.
            if (System.getProperty(promptPropertyName(ShutdownTask.promptPropertyIndex, ShutdownTask.promptPropertySeed)) == null) {
                // Wraps System.in using the platform default charset; the reader is not closed
                // here, so System.in stays open.
                final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(System.in));
                AppLogger.info(promptLine(ShutdownTask.promptLineIndex, ShutdownTask.promptLineSeed), new Object[ShutdownTask.promptLineArgCount]);
                AppLogger.info(promptQuestion(ShutdownTask.promptQuestionIndex, ShutdownTask.promptQuestionSeed ^ ShutdownTask.promptQuestionMask), new Object[ShutdownTask.promptQuestionArgCount]);
                try {
                    // A null line means end of input and counts as declined; otherwise the trimmed
                    // text is accepted when it is empty or equals either answer ignoring case,
                    // e.g. a line of two spaces trims to an empty string and is accepted, while
                    // any other text is declined.
                    String readLine = bufferedReader.readLine();
                    if (readLine != null) {
                        readLine = readLine.trim();
                    }
                    if (readLine == null || (!readLine.isEmpty() && !acceptAnswer(ShutdownTask.acceptAnswerIndex, ShutdownTask.acceptAnswerSeed ^ ShutdownTask.acceptAnswerMask).equalsIgnoreCase(readLine) && !acceptAltAnswer(ShutdownTask.acceptAltAnswerIndex, ShutdownTask.acceptAltAnswerSeed ^ ShutdownTask.acceptAltAnswerMask).equalsIgnoreCase(readLine))) {
                        AppLogger.notice(declinedMessage(ShutdownTask.declinedMessageIndex, ShutdownTask.declinedMessageSeed), new Object[ShutdownTask.declinedMessageArgCount]);
                        // Schedules the exit with the declined code; the return below runs only if
                        // the wait inside scheduleShutdown ends without throwing.
                        scheduleShutdown(timer, ShutdownTask.declinedExitCode);
                        return ShutdownTask.declinedResult != 0;
                    }
                }
                catch (IOException ex) {
                    // A read failure prints the stack trace and shuts down with its own exit code
                    // instead of counting the input as accepted or declined.
                    final IOException e = ex;
                    e.printStackTrace();
                    scheduleShutdown(timer, ShutdownTask.readFailedExitCode);
                    return ShutdownTask.readFailedResult != 0;
                }
            }
            // Started before the notices and the patch, so formatSeconds in the success line
            // covers the whole patch step.
            final ElapsedTimer elapsedTimer = new ElapsedTimer();
            AppLogger.notice(patchStartMessage(ShutdownTask.patchStartIndex, ShutdownTask.patchStartSeed ^ ShutdownTask.patchStartMask), new Object[ShutdownTask.patchStartArgCount]);
            AppLogger.notice(patchNoticeMessage(ShutdownTask.patchNoticeIndex, ShutdownTask.patchNoticeSeed ^ ShutdownTask.patchNoticeMask), new Object[ShutdownTask.patchNoticeArgCount]);
            // StringCipher.matches decides from the config holder whether patching goes ahead;
            // when it is false, this method does not patch and schedules the exit with the
            // rejected code.
            if (StringCipher.matches(configHolder)) {
                AppLogger.notice(patchingMessage(ShutdownTask.patchingIndex & ShutdownTask.patchingIndexMask, ShutdownTask.patchingSeed), new Object[ShutdownTask.patchingArgCount]);
                // patchProxyJar returns the written File; only its name is logged, together with
                // the elapsed time.
                final File patchProxyJar = BungeeJarPatcher.patchProxyJar(configHolder);
                // The line is built by concatenating three decrypted pieces around the jar name
                // and the elapsed seconds; the argument array fills no placeholders.
                AppLogger.info(patchedPrefix(ShutdownTask.patchedPrefixIndex, ShutdownTask.patchedPrefixSeed) + patchProxyJar.getName() + patchedMiddle(ShutdownTask.patchedMiddleIndex, ShutdownTask.patchedMiddleSeed ^ ShutdownTask.patchedMiddleMask) + elapsedTimer.formatSeconds() + patchedSuffix(ShutdownTask.patchedSuffixIndex, ShutdownTask.patchedSuffixSeed), new Object[ShutdownTask.patchedArgCount]);
                // Success also ends in a scheduled exit, with the patched code.
                scheduleShutdown(timer, ShutdownTask.patchedExitCode);
            }
            else {
                AppLogger.warning(rejectedMessage(ShutdownTask.rejectedMessageIndex, ShutdownTask.rejectedMessageSeed ^ ShutdownTask.rejectedMessageMask), new Object[ShutdownTask.rejectedMessageArgCount]);
                AppLogger.warning(rejectedHint(ShutdownTask.rejectedHintIndex, ShutdownTask.rejectedHintSeed ^ ShutdownTask.rejectedHintMask), new Object[ShutdownTask.rejectedHintArgCount]);
                scheduleShutdown(timer, ShutdownTask.rejectedExitCode);
            }
        }
        catch (Throwable t) {
            // Any throwable from reflection, input handling, patching or an interrupted wait lands
            // here; it is logged with its trace, and a further scheduleShutdown uses the failure
            // code, which can add a second ExitTask to the same timer when the first wait was
            // interrupted.
            AppLogger.error(failureMessage(ShutdownTask.failureMessageIndex & ShutdownTask.failureMessageIndexMask, ShutdownTask.failureMessageSeed), t, new Object[ShutdownTask.failureMessageArgCount]);
            scheduleShutdown(timer, ShutdownTask.failureExitCode);
        }
        return ShutdownTask.setupResult != 0;
    }

    /**
     * Queues one ExitTask with the given code on the timer after delayMillis, then blocks the
     * calling thread by joining it. A thread joined on itself stays alive, so the join returns
     * only through InterruptedException, which becomes a RuntimeException carrying a decrypted
     * message and the original exception as its cause.
     */
    private static void scheduleShutdown(final Timer timer, final int n) {
        timer.schedule(new ExitTask(n), ShutdownTask.delayMillis);
        try {
            Thread.currentThread().join();
        }
        catch (InterruptedException ex) {
            final InterruptedException e = ex;
            throw new RuntimeException(interruptedMessage(ShutdownTask.interruptedMessageIndex & ShutdownTask.interruptedMessageIndexMask, ShutdownTask.interruptedMessageSeed), e);
        }
    }

    /**
     * Creates the call site that every string accessor links. It finds a static method of this
     * class by a name built from a one-byte array and a descriptor from DescriptorTextDecoder,
     * adapts it with asType to the requested type, and wraps it in a MutableCallSite; the lookup
     * comes from this class, so private methods are reachable.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(ShutdownTask.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorTextDecoder.decodeDelta("", (byte) 102, 68), ShutdownTask.class.getClassLoader())).asType(methodType));
        }
        catch (Exception e) {
            // Lookup failures are wrapped with a message made of two decoded fragments plus the
            // requested name and type, and the cause stays attached.
            throw new RuntimeException(Base64TextDecoder.decodeDelta("", (byte) 102, 68) + s + KeyStringDecoder.decodeAlpha("", (byte) 102, 65) + methodType.toString(), e);
        }
    }

    /**
     * Stores the plugin settings used when building ChannelUtil instances; nothing else is set per
     * instance.
     */
    public ShutdownTask(final AntiBotPlugin settings) {
        this.settings = settings;
    }

    /**
     * Inserts a new BotChannelHandler for the session right after the handler named by
     * baseHandlerName, under the name from handlerName. Netty's addAfter throws if the base name
     * is not in the pipeline or the new name is already there, so this works only once the base
     * handler exists and only once per channel.
     */
    @Override
    public void initChannel(final Channel channel, final BotSession botSession) {
        channel.pipeline().addAfter(baseHandlerName(ShutdownTask.baseHandlerIndex, ShutdownTask.baseHandlerSeed ^ ShutdownTask.baseHandlerMask), handlerName(ShutdownTask.handlerNameIndex & ShutdownTask.handlerNameIndexMask, ShutdownTask.handlerNameSeed), new BotChannelHandler(botSession));
    }

    // Resolved by name from the call-site bootstrap.
    private static String a(final int n, final long leastSignificantBits) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The long argument is XORed with 0x13 and a fixed constant to form the key bits, e.g. a
        // caller passing seed ^ mask gets a key from seed ^ mask ^ 0x13 ^ constant, so changing
        // any of these four values changes the key.
        final long keyBits = leastSignificantBits ^ 0x13L ^ 0x78E4E107FEE6CA04L;
        // The cipher is built and the text stored only while the slot is null; later calls return
        // the stored text without using the cipher or the key argument, so a different key
        // argument for a cached index has no effect.
        if (ShutdownTask.decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                // Failure to get the cipher or the key factory becomes a RuntimeException with a
                // decoded message and no cause.
                throw new RuntimeException(ConfigTextDecoder.decodeFoxtrot("", (byte) 66, 70));
            }
            // Same big-endian split of keyBits into eight key bytes as in InitStrings.
            final byte[] encodedBytes = new byte[8];
            encodedBytes[0] = (byte)(keyBits >>> 56);
            for (int i = 1; i < 8; ++i) {
                encodedBytes[i] = (byte)(keyBits << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(encodedBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it and reads the plaintext as UTF-8; cipher
            // exceptions go to the caller as the throws clause declares.
            ShutdownTask.decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(ShutdownTask.encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return ShutdownTask.decryptedStrings[n];
    }

    /**
     * Wraps the proxy's frontend channel initializer in a ChannelUtil that carries decrypted names
     * and the plugin's components. hasFrontendInitializerApi picks the public API or a reflected
     * PipelineUtils field; if neither works, an IllegalStateException names the running proxy
     * version. Every throwable, including checked reflective ones, leaves undeclared through
     * rethrow.
     */
    @Override
    public void injectFrontendInitializer() {
        try {
            if (ShutdownTask.hasFrontendInitializerApi) {
                // The current initializer is read before any replacement is installed and is
                // handed to the ChannelUtil.
                final ChannelUtil channelUtil = new ChannelUtil(ProxyServer.getInstance().unsafe().getFrontendChannelInitializer().getChannelInitializer(), frontendBaseName(ShutdownTask.frontendBaseIndex, ShutdownTask.frontendBaseSeed ^ ShutdownTask.frontendBaseMask), frontendHandlerName(ShutdownTask.frontendHandlerIndex, ShutdownTask.frontendHandlerSeed ^ ShutdownTask.frontendHandlerMask), this.settings.getProtocolVersion(), this.settings.getCaptchaManager(), this.settings.getCore(), this.settings.getFilterManager(), this.settings.getCaptchaHandler());
                // The installed initializer sends each channel to channelUtil.setupChannel;
                // checked exceptions are wrapped in RuntimeException because the lambda cannot
                // throw them, and its boolean is frontendInitResult compared with zero.
                ProxyServer.getInstance().unsafe().setFrontendChannelInitializer(BungeeChannelInitializer.create(channel -> {
                    try {
                        channelUtil.setupChannel(channel);
                    }
                    catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                    return ShutdownTask.frontendInitResult != 0;
                }));
                return;
            }
            // The name array has fieldNameCount entries, only fieldNameSlot is set and the rest
            // stay null; findFirstField searches PipelineUtils with it.
            final String[] fieldNames = new String[ShutdownTask.fieldNameCount];
            fieldNames[ShutdownTask.fieldNameSlot] = initializerFieldName(ShutdownTask.initializerFieldIndex, ShutdownTask.initializerFieldSeed ^ ShutdownTask.initializerFieldMask);
            final Field firstField = ReflectionInvoker.findFirstField(PipelineUtils.class, fieldNames);
            if (firstField != null) {
                // get(null) and set(null, ...) act on a static field; reading before writing lets
                // the ChannelUtil wrap the initializer that was in place.
                final ChannelInitializer channelInitializer = (ChannelInitializer)firstField.get(null);
                firstField.set(null, new ChannelUtil(channelInitializer, legacyBaseName(ShutdownTask.legacyBaseIndex, ShutdownTask.legacyBaseSeed ^ ShutdownTask.legacyBaseMask), legacyHandlerName(ShutdownTask.legacyHandlerIndex & ShutdownTask.legacyHandlerIndexMask, ShutdownTask.legacyHandlerSeed), this.settings.getProtocolVersion(), this.settings.getCaptchaManager(), this.settings.getCore(), this.settings.getFilterManager(), this.settings.getCaptchaHandler()));
                return;
            }
            // Reached when the field lookup returned null; the message is a decrypted prefix
            // followed by BungeeCord's version string.
            throw new IllegalStateException(unsupportedVersionMessage(ShutdownTask.unsupportedVersionIndex & ShutdownTask.unsupportedVersionIndexMask, ShutdownTask.unsupportedVersionSeed) + BungeeCord.getInstance().getVersion());
        }
        catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Does nothing: the wrapped initializer is not restored here, and handlers added by
     * initChannel are not removed.
     */
    @Override
    public void unload() {
    }

    // Lets checked exceptions pass without being declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // At call sites Java infers T as an unchecked type, so this cast is unchecked and the
        // original throwable, checked or not, is thrown unchanged; the RuntimeException return
        // type only lets callers write throw rethrow(x).
        throw (T) thrown;
    }

    /**
     * Accessor for cell 0. On first use it links a call site through linkHandle and
     * CallSiteLinkage.site with the (int, long) to String type and caches either the site or the
     * LinkageError; then it invokes the site's target with the index and key argument. Each
     * accessor below follows the same pattern with its own cell.
     */
    private static String bootstrapKeyText(final int n, final long n2) {
        // A null cell means the site is not linked yet; two threads may both link, but keep's
        // compareAndSet stores only the first result, and both threads use that one.
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(0);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(0, site, null);
            }
            catch (LinkageError linkageError) {
                // A linking error is cached as well, so every later call through this cell
                // rethrows the same LinkageError from get().
                callSite2 = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which CallSiteLinkage.site
            // checks on the target; the primitive arguments and the String cast match that type.
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            // Throwables from the target keep their type and pass through pass without wrapping.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Resolves a handle, cached in cell 1, to a static method of this class with the bootstrapType
     * signature; reflective lookup failures are turned into LinkageErrors by
     * CallSiteLinkage.failure and cached just like a success.
     */
    private static MethodHandle linkHandle() {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(1);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                final MethodHandle handle = MethodHandles.lookup().findStatic(ShutdownTask.class, "", ShutdownTask.bootstrapType());
                callSite2 = CallSiteLinkage.keep(1, handle, null);
            }
            catch (ReflectiveOperationException error) {
                callSite2 = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        // When the lookup failed, every call throws the cached LinkageError here.
        return (MethodHandle)callSite2.get();
    }

    /**
     * Matches the bootstrap method's parameters: Lookup, String and MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType((Class<?>)Object.class, MethodHandles.Lookup.class, (Class<?>[])new Class[] { String.class, MethodType.class });
    }

    /**
     * The call-site type shared by every string accessor: (int, long) returning String, the same
     * shape as the decrypting method a.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType((Class<?>)String.class, (Class<?>[])new Class[] { Integer.TYPE, Long.TYPE });
    }

    /**
     * Cell 2; used once by the static block to set the public handlerKey constant.
     */
    private static String handlerKeyText(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(2);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(2, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 3; used once by the static block for initializerKey.
     */
    private static String initializerKeyText(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(3);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(3, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 4; supplies the class name that ReflectionUtil.hasClass probes to set
     * hasFrontendInitializerApi.
     */
    private static String apiClassName(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(4);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(4, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 5; names the Timer thread that checkSetup creates, called with timerNameSeed XOR
     * timerNameMask as the key argument.
     */
    private static String timerName(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(5);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(5, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 6; gives the PipelineUtils field whose modifiers checkSetup tests; a name not declared
     * there sends checkSetup down its failure path.
     */
    private static String pipelineFieldName(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(6);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(6, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 7; the system property whose presence skips the console prompt.
     */
    private static String promptPropertyName(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(7);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(7, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 8; the first line logged before the operator's answer is read.
     */
    private static String promptLine(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(8);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(8, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 9; the second prompt line, logged just before readLine blocks on standard input.
     */
    private static String promptQuestion(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(9);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(9, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 10; one of the two answers compared with equalsIgnoreCase against the trimmed input.
     */
    private static String acceptAnswer(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(10);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(10, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 11; the other accepted answer, checked only when the first one does not match.
     */
    private static String acceptAltAnswer(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(11);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(11, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(11, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 12; logged as a notice when input ends or is not accepted, before the declined exit is
     * scheduled.
     */
    private static String declinedMessage(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(12);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(12, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(12, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 13; the first notice after the prompt step, logged whether or not the config check
     * passes.
     */
    private static String patchStartMessage(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(13);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(13, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(13, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 14; the second notice, logged right after the first and before StringCipher.matches
     * runs.
     */
    private static String patchNoticeMessage(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(14);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(14, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(14, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 15; logged only when StringCipher.matches returns true, just before the jar is patched.
     */
    private static String patchingMessage(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(15);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(15, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(15, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 16; the text placed before the patched jar's file name in the success line.
     */
    private static String patchedPrefix(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(16);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(16, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(16, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 17; the text between the jar name and the elapsed seconds.
     */
    private static String patchedMiddle(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(17);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(17, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(17, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 18; the text appended after the elapsed seconds.
     */
    private static String patchedSuffix(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(18);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(18, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(18, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 19; the first warning when the config check fails.
     */
    private static String rejectedMessage(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(19);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(19, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(19, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 20; the second warning on that path, logged before the rejected exit is scheduled.
     */
    private static String rejectedHint(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(20);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(20, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(20, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 21; the error text logged with the caught throwable in checkSetup's outer catch.
     */
    private static String failureMessage(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(21);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(21, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(21, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 22; the message of the RuntimeException thrown when scheduleShutdown's join is
     * interrupted.
     */
    private static String interruptedMessage(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(22);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(22, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(22, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 23; the name of the existing pipeline handler that initChannel inserts after.
     */
    private static String baseHandlerName(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(23);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(23, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(23, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 24; the pipeline name for BotChannelHandler, which Netty rejects if a handler of that
     * name is already present in the same pipeline.
     */
    private static String handlerName(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(24);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(24, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(24, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 25; the first name handed to ChannelUtil on the API path.
     */
    private static String frontendBaseName(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(25);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(25, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(25, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 26; the second name for ChannelUtil on the API path.
     */
    private static String frontendHandlerName(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(26);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(26, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(26, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 27; the PipelineUtils field name placed in the lookup array on the reflective path.
     */
    private static String initializerFieldName(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(27);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(27, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(27, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 28; the first name handed to ChannelUtil on the reflective path.
     */
    private static String legacyBaseName(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(28);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(28, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(28, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 29; the second name for ChannelUtil on the reflective path.
     */
    private static String legacyHandlerName(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(29);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(29, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(29, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 30, the last of the 31; the prefix of the IllegalStateException message when no
     * initializer field is found.
     */
    private static String unsupportedVersionMessage(final int n, final long n2) {
        final CallSiteLinkage callSite = CallSiteLinkage.cells.get(30);
        CallSiteLinkage callSite2;
        if (callSite == null) {
            try {
                Object site = CallSiteLinkage.site(ShutdownTask.linkHandle(), MethodHandles.lookup(), "", ShutdownTask.stringSiteType());
                callSite2 = CallSiteLinkage.keep(30, site, null);
            }
            catch (LinkageError linkageError) {
                callSite2 = CallSiteLinkage.keep(30, null, linkageError);
            }
        }
        else {
            callSite2 = callSite;
        }
        try {
            return (String)((CallSite)callSite2.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds one link result per accessor: either a value (a CallSite or a MethodHandle) or the
     * LinkageError that linking produced, so a failure is replayed rather than retried. Cells are
     * filled once through compareAndSet and are never cleared.
     */
    private static final class CallSiteLinkage
    {
        /**
         * 31 slots, indexed 0 to 30 by the accessors and linkHandle; a new accessor needs a free
         * index, and so a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores only while the slot is still null and then returns whatever the slot holds, so a
         * thread that loses the race gets the winner's record and its own is dropped, e.g. two
         * threads linking cell 5 both end up with the first stored site.
         */
        static CallSiteLinkage keep(final int n, final Object value, final LinkageError error) {
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(n);
        }

        /**
         * Returns the value or throws the recorded error; callers always pass one of the two and
         * null for the other.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type) and requires a CallSite whose
         * target type equals the type at argument index 2; Errors escape unchanged, and any other
         * throwable becomes a BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle with at least two parameters and Lookup first, invokes it with the
         * given arguments and passes the result through MethodHandles.identity for the class at
         * index 2, which checks or converts the result to that type; errors are handled as in
         * site.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup exception to a LinkageError: a LinkageError cause is returned
         * as it is; otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException become their Error counterparts, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the original exception's cause when there is one and the exception
            // itself otherwise, so the stack trace still shows which lookup failed.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // The same unchecked-cast rethrow as rethrow; the accessors use it so that target
            // exceptions keep their type.
            throw (T) t;
        }

        static {
            // Runs when CallSiteLinkage is first used, which is the first accessor call from
            // ShutdownTask's static block.
            cells = new AtomicReferenceArray<CallSiteLinkage>(31);
        }
    }
}
