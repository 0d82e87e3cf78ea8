package com.prisarel.antibot;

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
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class BotCheckTask extends TimerTask {

    // Scrambled constants: int values are string indices, long values are decryption keys.
    private static int startMessageIndexMask;
    private static long primaryTokenKey;
    private static long priorityTokenKey;
    final BotGuardHost host;
    private static int promoteDisabled;
    private static long priorityTokenKeyMask;
    private static String[] encStrings;
    private static long labelTokenKey;
    private static long statusTokenKeyMask;
    private static int statusTokenIndex;
    private static int codeTokenIndex;
    private static int inactiveArgCount;
    private static int primaryTokenIndex;
    private static int encStringCount;
    private static int hitTokenIndex;
    private static int checkThreshold;
    private static int promoteEnabled;
    private static long missTokenKey;
    private static int hitTokenIndexMask;
    private static long errorMessageKey;
    private static long primaryTokenKeyMask;
    private static int activeArgCount;
    private static int startMessageIndex;
    private static long recordCountTokenKey;
    private static String[] decStrings;
    private static int secondaryTokenIndex;
    private static long codeTokenKey;
    private static int joinTotalTokenIndex;
    private static int bytesTokenIndexMask;
    private static int missTokenIndex;
    private static long joinTotalTokenKeyMask;
    private static long statusTokenKey;
    private static int counterReset = 0 >>> 254 | 0 << ~254 + 1;
    private static int priorityTokenIndex;
    private static long missTokenKeyMask;
    private static int errorMessageIndex;
    private static int labelTokenIndex;
    private static int templateArgCount;
    private static int showMillisFlag;
    private static long hitTokenKey;
    private static int decStringCount;
    private static long labelTokenKeyMask;
    private static long bytesTokenKey;
    private static long joinTotalTokenKey;
    private static long startMessageKey;
    private static int bytesTokenIndex;
    private static long secondaryTokenKey;
    final ConnectionGate connectionGate;
    private static int recordCountTokenIndex;
    private static long keySeed;

    @Override
    public void run() {
        if (!this.connectionGate.isEnabled()) {
            this.cancel();
            return;
        }
        ConnectionState captchaGenerator = this.connectionGate.getCaptchaGenerator();
        PlayerListB sessionManager = this.connectionGate.getSessionManager();
        try {
            ValidationResult analysis = captchaGenerator.getAnalysis();
            ValidationResult validationResult = captchaGenerator.process();
            if (!analysis.hasProcessed()) {
                if (validationResult != null && validationResult.isValid()) {
                    this.host.counter = counterReset;
                    if (captchaGenerator.getAnalysisStart() == 0L) {
                        analysis = validationResult;
                        captchaGenerator.setAnalysis(validationResult);
                        ConsoleLogger.info(BotCheckTask.decodeSite0(startMessageIndex & startMessageIndexMask, startMessageKey) + TimeFormatter.formatShort(System.currentTimeMillis(), showMillisFlag != 0));
                        sessionManager.broadcastTitle(ArrayFactory.messageTemplate.format(new Object[templateArgCount]));
                        BotGuardHost.dispatchQuit(this.host, this.connectionGate, analysis);
                    }
                } else if (analysis.isValid()) {
                    this.host.getCounter();
                    if (this.host.counter >= checkThreshold) {
                        KickReason captchaCode2 = captchaGenerator.rollWindow(this.connectionGate);
                        this.host.dispatchJoin(this.connectionGate, captchaCode2);
                    }
                }
            }
            if (sessionManager.size() != 0 && captchaGenerator.updateMetrics()) {
                ConnectionCountB limiter = this.connectionGate.getConnectionCount();
                long totalBytesRouted = (long)limiter.sessionCount() * TuningConstants.millisPerEntry;
                String bytesRouted = TimeFormatter.formatBytes(totalBytesRouted);
                TemplateTextB outcomeDetector = captchaGenerator.getScheduler();
                String formattedMessage = (analysis.isValid() ? ArrayFactory.activeMessages.format(new Object[activeArgCount]) : ArrayFactory.inactiveMessages.format(new Object[inactiveArgCount])).replace(BotCheckTask.decodeSite11(priorityTokenIndex, priorityTokenKey ^ priorityTokenKeyMask), analysis.priorityLabel()).replace(BotCheckTask.decodeSite10(secondaryTokenIndex, secondaryTokenKey), captchaGenerator.getSecondaryInfo()).replace(BotCheckTask.decodeSite9(labelTokenIndex, labelTokenKey ^ labelTokenKeyMask), captchaGenerator.getLabel()).replace(BotCheckTask.decodeSite8(primaryTokenIndex, primaryTokenKey ^ primaryTokenKeyMask), captchaGenerator.getPrimaryInfo()).replace(BotCheckTask.decodeSite7(joinTotalTokenIndex, joinTotalTokenKey ^ joinTotalTokenKeyMask), MessageFormatter.format2(captchaGenerator.getJoinTotal().get())).replace(BotCheckTask.decodeSite6(codeTokenIndex, codeTokenKey), MessageFormatter.format2(this.connectionGate.getCaptchaHandler().getCode())).replace(BotCheckTask.decodeSite5(recordCountTokenIndex, recordCountTokenKey), MessageFormatter.format2(limiter.recordCount())).replace(BotCheckTask.decodeSite4(bytesTokenIndex & bytesTokenIndexMask, bytesTokenKey), bytesRouted).replace(BotCheckTask.decodeSite3(hitTokenIndex & hitTokenIndexMask, hitTokenKey), outcomeDetector.getHitReport()).replace(BotCheckTask.decodeSite2(missTokenIndex, missTokenKey ^ missTokenKeyMask), outcomeDetector.getMissReport()).replace(BotCheckTask.decodeSite1(statusTokenIndex, statusTokenKey ^ statusTokenKeyMask), captchaGenerator.getStatusLabel());
                sessionManager.broadcast(formattedMessage);
            }
            int stats = !analysis.hasProcessed() && validationResult != null ? promoteEnabled : promoteDisabled;
            if (captchaGenerator.advanceWindow()) {
                if (stats != 0) {
                    captchaGenerator.offerAnalysis(validationResult);
                }
            } else if (stats != 0 && validationResult.priority() > analysis.priority()) {
                captchaGenerator.offerAnalysis(validationResult);
            }
        }
        catch (Exception x) {
            ConsoleLogger.error(BotCheckTask.decodeSite12(errorMessageIndex, errorMessageKey) + TextColors.removeColors(captchaGenerator.toString()), x);
        }
    }

    static {
        startMessageIndex = Integer.reverse(0);
        startMessageIndexMask = Integer.reverse(-1);
        startMessageKey = Long.reverse(2355966121855735677L);
        showMillisFlag = Integer.reverse(0);
        templateArgCount = Integer.reverse(0);
        checkThreshold = Integer.reverse(159383552);
        activeArgCount = Integer.reverse(0);
        inactiveArgCount = Integer.reverse(0);
        priorityTokenIndex = Integer.reverse(Integer.MIN_VALUE);
        priorityTokenKey = Long.reverse(-5570369222316337283L);
        priorityTokenKeyMask = Long.reverse(-7926335344172072960L);
        secondaryTokenIndex = (536870912 >>> 92 | 536870912 << ~92 + 1) & ~0;
        secondaryTokenKey = Long.reverse(2355966121855735677L);
        labelTokenIndex = Integer.reverse(-1073741824);
        labelTokenKey = Long.reverse(-5570369222316337283L);
        labelTokenKeyMask = Long.reverse(-7926335344172072960L);
        primaryTokenIndex = Integer.reverse(536870912);
        primaryTokenKey = Long.reverse(-5570369222316337283L);
        primaryTokenKeyMask = Long.reverse(-7926335344172072960L);
        joinTotalTokenIndex = Integer.reverse(-1610612736);
        joinTotalTokenKey = Long.reverse(-5570369222316337283L);
        joinTotalTokenKeyMask = Long.reverse(-7926335344172072960L);
        codeTokenIndex = Integer.reverse(1610612736);
        codeTokenKey = Long.reverse(2355966121855735677L);
        recordCountTokenIndex = 3670016 >>> 147 | 3670016 << -147;
        recordCountTokenKey = Long.reverse(2355966121855735677L);
        bytesTokenIndex = 524288 >>> 144 | 524288 << -144;
        bytesTokenIndexMask = Integer.reverse(-1);
        bytesTokenKey = Long.reverse(2355966121855735677L);
        hitTokenIndex = Integer.reverse(-1879048192);
        hitTokenIndexMask = (-1 >>> 148 | -1 << ~148 + 1) & ~0;
        hitTokenKey = Long.reverse(2355966121855735677L);
        missTokenIndex = (41943040 >>> 182 | 41943040 << ~182 + 1) & ~0;
        missTokenKey = Long.reverse(-5570369222316337283L);
        missTokenKeyMask = Long.reverse(-7926335344172072960L);
        statusTokenIndex = 5767168 >>> 243 | 5767168 << -243;
        statusTokenKey = Long.reverse(-5570369222316337283L);
        statusTokenKeyMask = Long.reverse(-7926335344172072960L);
        promoteEnabled = Integer.reverse(Integer.MIN_VALUE);
        promoteDisabled = 0 >>> 76 | 0 << -76;
        errorMessageIndex = (1610612736 >>> 219 | 1610612736 << -219) & ~0;
        errorMessageKey = Long.reverse(2355966121855735677L);
        decStringCount = (13312 >>> 106 | 13312 << ~106 + 1) & ~0;
        encStringCount = 425984 >>> 239 | 425984 << ~239 + 1;
        decStrings = new String[decStringCount];
        encStrings = new String[encStringCount];
        BotCheckTask.loadEncryptedStrings();
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void loadEncryptedStrings() {
        try {
            keySeed = -4689645614029845171L;
            long key = keySeed ^ 0x7f790b1bd03f3ba4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encStrings[0] = StringPool.part("", (byte) 106, 68);
                        encStrings[1] = TextStore.segment("", (byte) 106, 69);
                        encStrings[2] = PhraseBank.piece("", (byte) 106, 67);
                        encStrings[3] = LiteralBank.segment("", (byte) 106, 69);
                        encStrings[4] = MessageStore.segment("", (byte) 106, 69);
                        encStrings[5] = TokenStore.fragment("", (byte) 106, 70);
                        encStrings[6] = SignaturePool.piece("", (byte) 106, 67);
                        encStrings[7] = TextArchive.chunk("", (byte) 106, 66);
                        encStrings[8] = WordBank.part("", (byte) 106, 68);
                        encStrings[9] = LabelStore.text("", (byte) 106, 65);
                        encStrings[10] = NameStore.segment("", (byte) 106, 69);
                        encStrings[11] = KeywordStore.text("", (byte) 106, 65);
                        encStrings[12] = TextArchive.fragment("", (byte) 106, 70);
                        break;
                    case 1:
                        encStrings[0] = PhraseStore.fragment("", (byte) 106, 70);
                        encStrings[1] = CaptionStore.part("", (byte) 106, 68);
                        encStrings[2] = LabelStore.text("", (byte) 106, 65);
                        encStrings[3] = SnippetStore.piece("", (byte) 106, 67);
                        encStrings[4] = ChunkStore.segment("", (byte) 106, 69);
                        encStrings[5] = SnippetStore.text("", (byte) 106, 65);
                        encStrings[6] = FragmentStore.fragment("", (byte) 106, 70);
                        encStrings[7] = SignaturePool.fragment("", (byte) 106, 70);
                        encStrings[8] = LiteralBank.segment("", (byte) 106, 69);
                        encStrings[9] = ErrorText.segment("", (byte) 106, 69);
                        encStrings[10] = NameStore.piece("", (byte) 106, 67);
                        encStrings[11] = GlyphStore.chunk("", (byte) 106, 66);
                        encStrings[12] = LabelStore.text("", (byte) 106, 65);
                        break;
                    case 2:
                        encStrings[0] = SegmentStore.chunk("", (byte) 106, 66);
                        break;
                    case 4:
                        encStrings[0] = SignaturePool.text("", (byte) 106, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    BotCheckTask(BotGuardHost host, ConnectionGate connectionGate) {
        this.host = host;
        this.connectionGate = connectionGate;
    }

    // Decrypts and caches one string; the bootstrap finds this method by the name "a".
    private static String a(int lIndex, long lCallSiteMask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long l = lCallSiteMask ^ 0x49L ^ 0x7f790b1bd03f3ba4L;
        if (decStrings[lIndex] != null) return decStrings[lIndex];
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        }
        catch (Exception exception) {
            throw new RuntimeException(CipherErrorText.part("", (byte) 93, 68));
        }
        byte[] byArray = new byte[8];
        byArray[0] = (byte)(l >>> 56);
        int s2 = 1;
        while (s2 < 8) {
            byArray[s2] = (byte)(l << s2 * 8 >>> 56);
            ++s2;
        }
        cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
        decStrings[lIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encStrings[lIndex])), StandardCharsets.UTF_8);
        return decStrings[lIndex];
    }

    // Bootstrap method: binds each string call site to a(int, long).
    private static Object lookDeco(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(BotCheckTask.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(SignaturePool.part("", (byte) 108, 68), BotCheckTask.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(ErrorText.piece("", (byte) 108, 67) + string + MessageStore.text("", (byte) 108, 65) + methodType.toString(), exception);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeSite0(int n, long l) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.link(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.siteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            Object object = linkage.get();
            CallSite callSite = (CallSite)object;
            return (String)callSite.getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(BotCheckTask.class, "", BotCheckTask.lookupType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType lookupType() {
        MethodType methodType = MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
        return methodType;
    }

    private static MethodType siteType() {
        Class<Long> clazz = Long.TYPE;
        MethodType methodType = MethodType.methodType(String.class, Integer.TYPE, clazz);
        return methodType;
    }

    private static String decodeSite1(int n, long l) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.link(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.siteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            Object object = linkage.get();
            CallSite callSite = (CallSite)object;
            return (String)callSite.getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeSite2(int n, long l) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.link(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.siteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            Object object = linkage.get();
            CallSite callSite = (CallSite)object;
            return (String)callSite.getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeSite3(int n, long l) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.link(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.siteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        try {
            Object object = linkage.get();
            CallSite callSite = (CallSite)object;
            return (String)callSite.getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeSite4(int n, long l) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.link(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.siteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            Object object = linkage.get();
            CallSite callSite = (CallSite)object;
            return (String)callSite.getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeSite5(int n, long l) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.link(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.siteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        try {
            Object object = linkage.get();
            CallSite callSite = (CallSite)object;
            return (String)callSite.getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeSite6(int n, long l) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.link(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.siteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            Object object = linkage.get();
            CallSite callSite = (CallSite)object;
            return (String)callSite.getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeSite7(int n, long l) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.link(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.siteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        try {
            Object object = linkage.get();
            CallSite callSite = (CallSite)object;
            return (String)callSite.getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeSite8(int n, long l) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.link(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.siteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(9, null, linkageError);
            }
        }
        try {
            Object object = linkage.get();
            CallSite callSite = (CallSite)object;
            return (String)callSite.getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeSite9(int n, long l) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.link(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.siteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(10, null, linkageError);
            }
        }
        try {
            Object object = linkage.get();
            CallSite callSite = (CallSite)object;
            return (String)callSite.getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeSite10(int n, long l) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.link(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.siteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(11, null, linkageError);
            }
        }
        try {
            Object object = linkage.get();
            CallSite callSite = (CallSite)object;
            return (String)callSite.getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeSite11(int n, long l) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, Linkage.link(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.siteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(12, null, linkageError);
            }
        }
        try {
            Object object = linkage.get();
            CallSite callSite = (CallSite)object;
            return (String)callSite.getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeSite12(int n, long l) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, Linkage.link(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.siteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(13, null, linkageError);
            }
        }
        try {
            Object object = linkage.get();
            CallSite callSite = (CallSite)object;
            return (String)callSite.getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    // Lazily linked call sites, one cell per site; a failed link is cached and rethrown.
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(14);

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage keep(int n, Object object, LinkageError linkageError) {
            Linkage value = new Linkage(object, linkageError);
            cells.compareAndSet(n, null, value);
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object link(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object callSite = methodHandle.invokeWithArguments(objectArray);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(objectArray[2])) throw new WrongMethodTypeException();
                return callSite;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                Throwable throwable = reflectiveOperationException.getCause();
                return (LinkageError)throwable;
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            Throwable throwable = reflectiveOperationException.getCause();
            if (throwable == null) {
                throwable = reflectiveOperationException;
            }
            linkageError.initCause(throwable);
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
