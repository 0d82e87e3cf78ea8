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

public class SessionWrapper implements AntibotSession {
    private static int startingDetailIndex;
    private static int legacySecondaryIndex;
    private static int ioErrorResult;
    private static long exitDelay;
    private static long failedKeyMask;
    private static int identifierIndex;
    private static int failedDetailIndex;
    private static String[] decrypted;
    private static long interruptedKey;
    private static long initializerFieldKey;
    private static int installedIndex;
    private static long modernPrimaryKeyMask;
    private static int unsupportedVersionIndexMask;
    private static final boolean bungeeAvailable;
    private static long fileMessageMiddleKey;
    private static long startingDetailKey;
    private static long errorKeyMask;
    private static int handlerNameIndex;
    private static int checkArgumentCount;
    private static long fileMessageMiddleKeyMask;
    private static long legacySecondaryKey;
    private static int timerNameIndex;
    private static long legacyPrimaryKey;
    private static int errorExitCode;
    private static long promptKey;
    private static long startingKey;
    private static int encryptedCount;
    private static int baseHandlerIndex;
    private static long skipPromptPropertyKey;
    private static int alternateConfirmIndex;
    private static int unsupportedVersionIndex;
    private static long failedDetailKeyMask;
    private static long requiredClassKeyMask;
    private static int requiredClassIndex;
    private static long confirmKeyMask;
    private static int fieldLookupSlot;
    private static int bungeeResult;
    private static int declinedIndex;
    private static long timerNameKeyMask;
    private static int fileMessagePrefixIndexMask;
    private static int fieldLookupIndex;
    private static int finalModifierMask;
    private static long modernPrimaryKey;
    public static final String initializerField;
    private static int defaultResult;
    private static long legacySecondaryKeyMask;
    private static long baseHandlerKey;
    private static long fieldLookupKey;
    private static long baseHandlerKeyMask;
    private static long installedKey;
    private static long failedKey;
    private static long requiredClassKey;
    public static final String identifier;
    private static int fieldLookupCount;
    private static long interruptedKeyMask;
    private static int interruptedIndex;
    private static long startingDetailKeyMask;
    private static long channelHandlerNameKey;
    private static int initializerFieldIndex;
    private static int failedIndex;
    private static long promptHintKeyMask;
    private static int fileMessageSuffixIndexMask;
    private static int errorIndex;
    private static int promptHintIndex;
    private static long fileMessageSuffixKey;
    private static long promptHintKey;
    private static int fileMessageMiddleIndex;
    private static int ioErrorExitCode;
    private static int legacyPrimaryIndex;
    private static int handlerNameIndexMask;
    private static long modernSecondaryKey;
    private static int installedExitCode;
    private static int lambdaResult;
    private static int failedExitCode;
    private static int notFinalResult;
    private static int declinedResult;
    private static long installedKeyMask;
    private static long promptKeyMask;
    private static int modernSecondaryIndex;
    private static int pipelineFieldIndex;
    private static long pipelineFieldKey;
    private static long errorKey;
    private static long fileMessagePrefixKey;
    private static int startingIndexMask;
    private static long identifierKey;
    private static int confirmIndex;
    private static int declinedExitCode;
    private static int promptIndex;
    public static final String channelHandlerName;
    private static long cipherSeed;
    private static long alternateConfirmKeyMask;
    private static int startingIndex;
    private static String[] encrypted;
    private static long declinedKey;
    private static long initializerFieldKeyMask;
    private static long failedDetailKey;
    private static long unsupportedVersionKey;
    private static int skipPromptPropertyIndex;
    private static long alternateConfirmKey;
    private static int decryptedCount;
    private static int fileMessageSuffixIndex;
    private static int fileMessagePrefixIndex;
    private static long timerNameKey;
    private static long handlerNameKey;
    private static int channelHandlerNameIndex;
    private static int modernPrimaryIndex = (0 >>> 173 | 0 << -173) & ~0;
    private static long confirmKey;
    private final AntiBotLauncher settings;

    static {
        modernPrimaryKey = Long.reverse(8480604412054834616L);
        modernPrimaryKeyMask = Long.reverse(1008806316530991104L);
        modernSecondaryIndex = 16384 >>> 206 | 16384 << ~206 + 1;
        modernSecondaryKey = Long.reverse(8912949976282402232L);
        fieldLookupCount = Integer.reverse(Integer.MIN_VALUE);
        fieldLookupSlot = Integer.reverse(0);
        fieldLookupIndex = (67108864 >>> 25 | 67108864 << -25) & ~0;
        fieldLookupKey = Long.reverse(8912949976282402232L);
        legacyPrimaryIndex = (192 >>> 70 | 192 << ~70 + 1) & ~0;
        legacyPrimaryKey = Long.reverse(8912949976282402232L);
        legacySecondaryIndex = 4096 >>> 10 | 4096 << ~10 + 1;
        legacySecondaryKey = Long.reverse(8480604412054834616L);
        legacySecondaryKeyMask = Long.reverse(1008806316530991104L);
        unsupportedVersionIndex = Integer.reverse(-1610612736);
        unsupportedVersionIndexMask = Integer.reverse(-1);
        unsupportedVersionKey = Long.reverse(8912949976282402232L);
        bungeeResult = Integer.reverse(0);
        timerNameIndex = Integer.reverse(1610612736);
        timerNameKey = Long.reverse(8480604412054834616L);
        timerNameKeyMask = Long.reverse(1008806316530991104L);
        pipelineFieldIndex = 28 >>> 66 | 28 << ~66 + 1;
        pipelineFieldKey = Long.reverse(8912949976282402232L);
        finalModifierMask = (2048 >>> 39 | 2048 << ~39 + 1) & ~0;
        notFinalResult = Integer.reverse(0);
        skipPromptPropertyIndex = (2048 >>> 72 | 2048 << ~72 + 1) & ~0;
        skipPromptPropertyKey = Long.reverse(8912949976282402232L);
        promptIndex = 589824 >>> 112 | 589824 << -112;
        promptKey = Long.reverse(8480604412054834616L);
        promptKeyMask = Long.reverse(1008806316530991104L);
        promptHintIndex = Integer.reverse(1342177280);
        promptHintKey = Long.reverse(8480604412054834616L);
        promptHintKeyMask = Long.reverse(1008806316530991104L);
        confirmIndex = 46137344 >>> 86 | 46137344 << -86;
        confirmKey = Long.reverse(8480604412054834616L);
        confirmKeyMask = Long.reverse(1008806316530991104L);
        alternateConfirmIndex = Integer.reverse(805306368);
        alternateConfirmKey = Long.reverse(8480604412054834616L);
        alternateConfirmKeyMask = Long.reverse(1008806316530991104L);
        declinedIndex = 208 >>> 228 | 208 << ~228 + 1;
        declinedKey = Long.reverse(8912949976282402232L);
        declinedExitCode = (0 >>> 10 | 0 << -10) & ~0;
        declinedResult = Integer.reverse(Integer.MIN_VALUE);
        ioErrorExitCode = 32 >>> 5 | 32 << ~5 + 1;
        ioErrorResult = (4194304 >>> 246 | 4194304 << ~246 + 1) & ~0;
        startingIndex = Integer.reverse(1879048192);
        startingIndexMask = Integer.reverse(-1);
        startingKey = Long.reverse(8912949976282402232L);
        startingDetailIndex = Integer.reverse(-268435456);
        startingDetailKey = Long.reverse(8480604412054834616L);
        startingDetailKeyMask = Long.reverse(1008806316530991104L);
        installedIndex = Integer.reverse(134217728);
        installedKey = Long.reverse(8480604412054834616L);
        installedKeyMask = Long.reverse(1008806316530991104L);
        fileMessagePrefixIndex = (1088 >>> 230 | 1088 << -230) & ~0;
        fileMessagePrefixIndexMask = (-1 >>> 60 | -1 << ~60 + 1) & ~0;
        fileMessagePrefixKey = Long.reverse(8912949976282402232L);
        fileMessageMiddleIndex = (144 >>> 227 | 144 << -227) & ~0;
        fileMessageMiddleKey = Long.reverse(8480604412054834616L);
        fileMessageMiddleKeyMask = Long.reverse(1008806316530991104L);
        fileMessageSuffixIndex = (-1073741820 >>> 94 | -1073741820 << ~94 + 1) & ~0;
        fileMessageSuffixIndexMask = (-1 >>> 97 | -1 << -97) & ~0;
        fileMessageSuffixKey = Long.reverse(8912949976282402232L);
        installedExitCode = (0 >>> 14 | 0 << -14) & ~0;
        failedIndex = Integer.reverse(671088640);
        failedKey = Long.reverse(8480604412054834616L);
        failedKeyMask = Long.reverse(1008806316530991104L);
        failedDetailIndex = Integer.reverse(-1476395008);
        failedDetailKey = Long.reverse(8480604412054834616L);
        failedDetailKeyMask = Long.reverse(1008806316530991104L);
        failedExitCode = (8 >>> 131 | 8 << ~131 + 1) & ~0;
        errorIndex = Integer.reverse(1744830464);
        errorKey = Long.reverse(8480604412054834616L);
        errorKeyMask = Long.reverse(1008806316530991104L);
        errorExitCode = Integer.reverse(Integer.MIN_VALUE);
        defaultResult = (256 >>> 200 | 256 << -200) & ~0;
        exitDelay = Long.reverse(1711367858400788480L);
        interruptedIndex = Integer.reverse(-402653184);
        interruptedKey = Long.reverse(8480604412054834616L);
        interruptedKeyMask = Long.reverse(1008806316530991104L);
        baseHandlerIndex = Integer.reverse(402653184);
        baseHandlerKey = Long.reverse(8480604412054834616L);
        baseHandlerKeyMask = Long.reverse(1008806316530991104L);
        handlerNameIndex = 52428800 >>> 181 | 52428800 << ~181 + 1;
        handlerNameIndexMask = Integer.reverse(-1);
        handlerNameKey = Long.reverse(8912949976282402232L);
        lambdaResult = 16 >>> 4 | 16 << ~4 + 1;
        decryptedCount = Integer.reverse(2013265920);
        encryptedCount = Integer.reverse(2013265920);
        channelHandlerNameIndex = Integer.reverse(1476395008);
        channelHandlerNameKey = Long.reverse(8912949976282402232L);
        initializerFieldIndex = (442368 >>> 238 | 442368 << -238) & ~0;
        initializerFieldKey = Long.reverse(8480604412054834616L);
        initializerFieldKeyMask = Long.reverse(1008806316530991104L);
        identifierIndex = Integer.reverse(939524096);
        identifierKey = Long.reverse(8912949976282402232L);
        requiredClassIndex = (7602176 >>> 178 | 7602176 << -178) & ~0;
        requiredClassKey = Long.reverse(8480604412054834616L);
        requiredClassKeyMask = Long.reverse(1008806316530991104L);
        checkArgumentCount = 0 >>> 246 | 0 << -246;
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        loadEncryptedStrings();
        channelHandlerName = channelHandlerNameText(channelHandlerNameIndex, channelHandlerNameKey);
        initializerField = initializerFieldText(initializerFieldIndex, initializerFieldKey ^ initializerFieldKeyMask);
        identifier = identifierText(identifierIndex, identifierKey);
        bungeeAvailable = ClassChecker.isPresent(requiredClassText(requiredClassIndex, requiredClassKey ^ requiredClassKeyMask),
                new String[checkArgumentCount]);
    }

    // Looked up by name from c(): decrypts the string at the given index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x70L ^ 0xb063d35f2f847315L;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(FoldCodec.unmask("",
                        (byte) 72, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int shift = 1; shift < 8; shift++) {
                keyBytes[shift] = (byte) (int) (key << shift * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    @Override
    public void injectHandler(Channel channel, TrafficStats stats) {
        channel.pipeline()
                .addAfter(baseHandlerText(baseHandlerIndex, baseHandlerKey ^ baseHandlerKeyMask),
                handlerNameText(handlerNameIndex & handlerNameIndexMask, handlerNameKey),
                new TrafficHandler(stats));
    }

    @Override
    public void installFrontendInitializer() {
        try {
            if (bungeeAvailable) {
                ChannelInitializer original = ProxyServer.getInstance().unsafe()
                        .getFrontendChannelInitializer().getChannelInitializer();
                WrappedInitializer wrapped = new WrappedInitializer(original,
                        modernPrimaryText(modernPrimaryIndex, modernPrimaryKey ^ modernPrimaryKeyMask),
                        modernSecondaryText(modernSecondaryIndex, modernSecondaryKey), settings.getConfig(),
                        settings.getStats(), settings.getBlacklist(), settings.getWhitelist(), settings.getLogger());
                ProxyServer.getInstance().unsafe()
                        .setFrontendChannelInitializer(BungeeChannelInitializer.create(channel -> {
                    try {
                        wrapped.initialize(channel);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    return lambdaResult != 0;
                }));
                return;
            }
            Class pipelineClass = PipelineUtils.class;
            String[] fieldNames = new String[fieldLookupCount];
            fieldNames[fieldLookupSlot] = fieldLookupText(fieldLookupIndex, fieldLookupKey);
            Field field = FieldFinder.find(pipelineClass, fieldNames);
            if (field != null) {
                ChannelInitializer original = (ChannelInitializer) field.get(null);
                field.set(null,
                        new WrappedInitializer(original, legacyPrimaryText(legacyPrimaryIndex, legacyPrimaryKey),
                        legacySecondaryText(legacySecondaryIndex, legacySecondaryKey ^ legacySecondaryKeyMask),
                        settings.getConfig(), settings.getStats(), settings.getBlacklist(), settings.getWhitelist(),
                        settings.getLogger()));
                return;
            }
            throw new IllegalStateException(unsupportedVersionText(unsupportedVersionIndex & unsupportedVersionIndexMask,
                    unsupportedVersionKey) + BungeeCord.getInstance().getVersion());
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Schedules the exit task, then blocks the current thread
    private static void scheduleExit(Timer timer, int status) {
        timer.schedule(new ExitTask(status), exitDelay);
        try {
            Thread.currentThread().join();
            return;
        } catch (InterruptedException e) {
            throw new RuntimeException(interruptedText(interruptedIndex, interruptedKey ^ interruptedKeyMask), e);
        }
    }

    @Override
    public void reset() {}

    public SessionWrapper(AntiBotLauncher settings) {
        this.settings = settings;
    }

    // Bootstrap for the string call sites below; looked up by name
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(SessionWrapper.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(PairCodec.decode("",
                    (byte) 30, 65), SessionWrapper.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(SplitCodec.translate("",
                    (byte) 30, 70) + name + MirrorCodec.translate("", (byte) 30, 70)
                    + type.toString(), e);
        }
    }

    public static boolean prepare(PluginContext context) {
        if (bungeeAvailable) {
            return SessionWrapper.bungeeResult != 0;
        }
        Timer timer = new Timer(timerNameText(timerNameIndex, timerNameKey ^ timerNameKeyMask));
        try {
            if ((PipelineUtils.class.getDeclaredField(pipelineFieldText(pipelineFieldIndex, pipelineFieldKey)).getModifiers()
                    & finalModifierMask) == 0) {
                return notFinalResult != 0;
            }
            if (System.getProperty(skipPromptPropertyText(skipPromptPropertyIndex, skipPromptPropertyKey)) == null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
                ConsoleLog.warn(promptText(promptIndex, promptKey ^ promptKeyMask));
                ConsoleLog.warn(promptHintText(promptHintIndex, promptHintKey ^ promptHintKeyMask));
                try {
                    String answer = reader.readLine();
                    if (answer != null) {
                        answer = answer.trim();
                    }
                    if (answer == null || !answer.isEmpty() && !confirmText(confirmIndex, confirmKey ^ confirmKeyMask).equalsIgnoreCase(answer)
                            && !alternateConfirmText(alternateConfirmIndex, alternateConfirmKey ^ alternateConfirmKeyMask).equalsIgnoreCase(answer)) {
                        ConsoleLog.info(declinedText(declinedIndex, declinedKey));
                        scheduleExit(timer, declinedExitCode);
                        return declinedResult != 0;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    scheduleExit(timer, ioErrorExitCode);
                    return ioErrorResult != 0;
                }
            }
            SystemDetails details = new SystemDetails();
            ConsoleLog.info(startingText(startingIndex & startingIndexMask, startingKey));
            ConsoleLog.info(startingDetailText(startingDetailIndex, startingDetailKey ^ startingDetailKeyMask));
            if (Installer.install(context)) {
                ConsoleLog.info(installedText(installedIndex, installedKey ^ installedKeyMask));
                File file = PluginFiles.locate(context);
                ConsoleLog.warn(fileMessagePrefixText(fileMessagePrefixIndex & fileMessagePrefixIndexMask, fileMessagePrefixKey) + file.getName()
                        + fileMessageMiddleText(fileMessageMiddleIndex, fileMessageMiddleKey ^ fileMessageMiddleKeyMask) + details.describe()
                        + fileMessageSuffixText(fileMessageSuffixIndex & fileMessageSuffixIndexMask, fileMessageSuffixKey));
                scheduleExit(timer, installedExitCode);
            } else {
                ConsoleLog.error(failedText(failedIndex, failedKey ^ failedKeyMask));
                ConsoleLog.error(failedDetailText(failedDetailIndex, failedDetailKey ^ failedDetailKeyMask));
                scheduleExit(timer, failedExitCode);
            }
        } catch (Throwable e) {
            ConsoleLog.exception(errorText(errorIndex, errorKey ^ errorKeyMask), e);
            scheduleExit(timer, errorExitCode);
        }
        return defaultResult != 0;
    }

    private static void loadEncryptedStrings() {
        try {
            cipherSeed = 2139707540505922990L;
            long key = cipherSeed ^ 0xb063d35f2f847315L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int shift = 1; shift < 8; shift++) {
                keyBytes[shift] = (byte) (int) (key << shift * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encrypted[0] = TextDecoder.decode("",
                                (byte) 59, 65);
                        encrypted[1] = CharMixer.unscramble("",
                                (byte) 59, 67);
                        encrypted[2] = ByteShuffler.unmask("",
                                (byte) 59, 66);
                        encrypted[3] = StringVault.reveal("",
                                (byte) 59, 68);
                        encrypted[4] = TokenCodec.unmask("",
                                (byte) 59, 66);
                        encrypted[5] = ChainCodec.decode("",
                                (byte) 59, 65);
                        encrypted[6] = PairCodec.translate("",
                                (byte) 59, 70);
                        encrypted[7] = KeyStream.reveal("",
                                (byte) 59, 68);
                        encrypted[8] = XorTable.restore("",
                                (byte) 59, 69);
                        encrypted[9] = MaskTable.translate("",
                                (byte) 59, 70);
                        encrypted[10] = ScrambleTable.translate("",
                                (byte) 59, 70);
                        encrypted[11] = StringVault.decode("",
                                (byte) 59, 65);
                        encrypted[12] = KeyStream.decode("",
                                (byte) 59, 65);
                        encrypted[13] = CharTable.restore("",
                                (byte) 59, 69);
                        encrypted[14] = FoldCodec.unscramble("",
                                (byte) 59, 67);
                        encrypted[15] = ShiftCodec.translate("",
                                (byte) 59, 70);
                        encrypted[16] = FoldCodec.decode("",
                                (byte) 59, 65);
                        encrypted[17] = MaskTable.decode("",
                                (byte) 59, 65);
                        encrypted[18] = FoldCodec.decode("",
                                (byte) 59, 65);
                        encrypted[19] = RotateCodec.restore("",
                                (byte) 59, 69);
                        encrypted[20] = SwapCodec.decode("",
                                (byte) 59, 65);
                        encrypted[21] = SplitCodec.reveal("",
                                (byte) 59, 68);
                        encrypted[22] = PaddingCodec.decode("",
                                (byte) 59, 65);
                        encrypted[23] = CharTable.translate("",
                                (byte) 59, 70);
                        encrypted[24] = SplitCodec.decode("",
                                (byte) 59, 65);
                        encrypted[25] = OffsetCodec.decode("",
                                (byte) 59, 65);
                        encrypted[26] = BlockCodec.unmask("",
                                (byte) 59, 66);
                        encrypted[27] = ByteShuffler.restore("",
                                (byte) 59, 69);
                        encrypted[28] = ShiftCodec.decode("",
                                (byte) 59, 65);
                        encrypted[29] = TextDecoder.translate("",
                                (byte) 59, 70);
                        break;
                    case 1:
                        encrypted[0] = KeyStream.reveal("",
                                (byte) 59, 68);
                        encrypted[1] = CharTable.unscramble("",
                                (byte) 59, 67);
                        encrypted[2] = ShiftCodec.reveal("",
                                (byte) 59, 68);
                        encrypted[3] = PaddingCodec.decode("",
                                (byte) 59, 65);
                        encrypted[4] = MirrorCodec.decode("",
                                (byte) 59, 65);
                        encrypted[5] = StreamCodec.unscramble("",
                                (byte) 59, 67);
                        encrypted[6] = ShiftCodec.translate("",
                                (byte) 59, 70);
                        encrypted[7] = SaltTable.reveal("",
                                (byte) 59, 68);
                        encrypted[8] = SeedTable.unmask("",
                                (byte) 59, 66);
                        encrypted[9] = StringVault.restore("",
                                (byte) 59, 69);
                        encrypted[10] = PaddingCodec.translate("",
                                (byte) 59, 70);
                        encrypted[11] = XorTable.translate("",
                                (byte) 59, 70);
                        encrypted[12] = TokenCodec.decode("",
                                (byte) 59, 65);
                        encrypted[13] = StringVault.translate("",
                                (byte) 59, 70);
                        encrypted[14] = ChainCodec.restore("",
                                (byte) 59, 69);
                        encrypted[15] = PermutationTable.restore("",
                                (byte) 59, 69);
                        encrypted[16] = StringVault.unscramble("",
                                (byte) 59, 67);
                        encrypted[17] = InverseTable.decode("",
                                (byte) 59, 65);
                        encrypted[18] = InverseTable.decode("",
                                (byte) 59, 65);
                        encrypted[19] = TextDecoder.decode("",
                                (byte) 59, 65);
                        encrypted[20] = SaltTable.restore("",
                                (byte) 59, 69);
                        encrypted[21] = SplitCodec.unmask("",
                                (byte) 59, 66);
                        encrypted[22] = TokenCodec.unmask("",
                                (byte) 59, 66);
                        encrypted[23] = PermutationTable.unmask("",
                                (byte) 59, 66);
                        encrypted[24] = SaltTable.reveal("",
                                (byte) 59, 68);
                        encrypted[25] = SeedTable.reveal("",
                                (byte) 59, 68);
                        encrypted[26] = TextDecoder.translate("",
                                (byte) 59, 70);
                        encrypted[27] = KeyStream.decode("",
                                (byte) 59, 65);
                        encrypted[28] = SeedTable.decode("",
                                (byte) 59, 65);
                        encrypted[29] = NibbleCodec.unscramble("",
                                (byte) 59, 67);
                        break;
                    case 2:
                        encrypted[0] = StringVault.restore("",
                                (byte) 59, 69);
                        break;
                    case 4:
                        encrypted[0] = BlockCodec.decode("",
                                (byte) 59, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String channelHandlerNameText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup()
                        .findStatic(SessionWrapper.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String initializerFieldText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String identifierText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String requiredClassText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String baseHandlerText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String handlerNameText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String modernPrimaryText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String modernSecondaryText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String fieldLookupText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String legacyPrimaryText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String legacySecondaryText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String unsupportedVersionText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String interruptedText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String timerNameText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String pipelineFieldText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String skipPromptPropertyText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String promptText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String promptHintText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String confirmText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String alternateConfirmText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String declinedText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String startingText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage$.keep(22, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String startingDetailText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage$.keep(23, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String installedText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage$.keep(24, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String fileMessagePrefixText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage$.keep(25, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String fileMessageMiddleText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage$.keep(26, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String fileMessageSuffixText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage$.keep(27, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String failedText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage$.keep(28, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String failedDetailText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage$.keep(29, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String errorText(int index, long key) {
        Linkage$ linked = Linkage$.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage$.keep(30, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    // Links each dynamic call site once and caches the result or the linkage error
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(31);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
