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

class VerificationTask extends TimerTask {
    private static long site3KeyPart;
    private static int site3Index;
    private static long site7KeyPart;
    final TaskScheduler2 core;
    private static long site10KeyMask;
    private static int messageKeyInt;
    private static long sizeSeed;
    private static long site6KeyMask;
    private static long site5Key;
    private static int site5IndexMask;
    private static int limitValue;
    private static int encryptedCount;
    private static int shiftValue;
    private static int banThreshold;
    private static long site7KeyMask;
    private static String[] decryptedStrings;
    private static int site7Index;
    private static int site1IndexBits;
    private static long site1Key;
    private static long messageKeyLong;
    private static long site6KeyPart;
    private static int site5IndexBits;
    private static long site10KeyPart;
    private static int vectorSize;
    private static int resetValue = Integer.reverse(0);
    private static int site6Index;
    private static long cipherKeyLong;
    private static int emptyArgCount;
    private static long site8Key;
    private static int arrayLength;
    private static int noArgCount;
    private static long site11KeyMask;
    private static int codeTextInt;
    private static long site11KeyPart;
    private static int zeroFlag;
    private static int site9IndexMask;
    private static long site9Key;
    private static int errorKeyInt;
    private static long site4Key;
    private static int site1IndexMask;
    private static int zeroCount;
    private static int broadcastArgCount;
    private static int devBypassFlag;
    private static String[] encryptedStrings;
    private static int site8Index;
    private static long site3KeyMask;
    final AntiBotPlugin plugin;
    private static long site2Key;
    private static int site9IndexBits;
    private static int site2Index;
    private static int keyInt;

    // Constants are stored in scrambled form and unscrambled here at class load.
    static {
        messageKeyInt = (0 >>> 76 | 0 << ~76 + 1) & ~0;
        messageKeyLong = Long.reverse(-4882240121479899358L);
        devBypassFlag = Integer.reverse(0);
        noArgCount = Integer.reverse(0);
        broadcastArgCount = 0 >>> 25 | 0 << -25;
        banThreshold = Integer.reverse(159383552);
        vectorSize = (0 >>> 204 | 0 << ~204 + 1) & ~0;
        zeroCount = Integer.reverse(0);
        keyInt = Integer.reverse(Integer.MIN_VALUE);
        site11KeyPart = Long.reverse(1314712965781903138L);
        site11KeyMask = Long.reverse(-5908722711110090752L);
        codeTextInt = Integer.reverse(1073741824);
        site10KeyPart = Long.reverse(1314712965781903138L);
        site10KeyMask = Long.reverse(-5908722711110090752L);
        site9IndexBits = 12288 >>> 108 | 12288 << -108;
        site9IndexMask = -1 >>> 32 | -1 << -32;
        site9Key = Long.reverse(-4882240121479899358L);
        site8Index = 536870912 >>> 91 | 536870912 << ~91 + 1;
        site8Key = Long.reverse(-4882240121479899358L);
        site7Index = 41943040 >>> 215 | 41943040 << -215;
        site7KeyPart = Long.reverse(1314712965781903138L);
        site7KeyMask = Long.reverse(-5908722711110090752L);
        site6Index = Integer.reverse(1610612736);
        site6KeyPart = Long.reverse(1314712965781903138L);
        site6KeyMask = Long.reverse(-5908722711110090752L);
        site5IndexBits = Integer.reverse(-536870912);
        site5IndexMask = Integer.reverse(-1);
        site5Key = Long.reverse(-4882240121479899358L);
        shiftValue = 128 >>> 4 | 128 << ~4 + 1;
        site4Key = Long.reverse(-4882240121479899358L);
        site3Index = (4608 >>> 41 | 4608 << ~41 + 1) & ~0;
        site3KeyPart = Long.reverse(1314712965781903138L);
        site3KeyMask = Long.reverse(-5908722711110090752L);
        site2Index = 20 >>> 1 | 20 << ~1 + 1;
        site2Key = Long.reverse(-4882240121479899358L);
        site1IndexBits = Integer.reverse(-805306368);
        site1IndexMask = Integer.reverse(-1);
        site1Key = Long.reverse(-4882240121479899358L);
        limitValue = 65536 >>> 208 | 65536 << ~208 + 1;
        zeroFlag = (0 >>> 192 | 0 << ~192 + 1) & ~0;
        errorKeyInt = Integer.reverse(805306368);
        sizeSeed = Long.reverse(-4882240121479899358L);
        emptyArgCount = Integer.reverse(0);
        arrayLength = Integer.reverse(-1342177280);
        encryptedCount = Integer.reverse(-1342177280);
        decryptedStrings = new String[arrayLength];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }
    
    VerificationTask(TaskScheduler2 core, AntiBotPlugin plugin) {
        this.core = core;
        this.plugin = plugin;
    }
    
    private static void initStrings() {
        try {
            long keyBits = 4966310199644355656L;
            cipherKeyLong = keyBits;
            keyBits ^= 0xed5a0d6539e367ccL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            // Spread the 64-bit key over 8 bytes, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(keyBits >>> 56));
            
            for (int i=1; i<8; i=i+1) {
                keyBytes[i] = (byte)((int)(keyBits << i * 8 >>> 56));
            }
            
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            
            for (int i=1, pass=0; pass<i; pass=pass+1) {
                switch(pass) {
                    case 0: 
                        encryptedStrings[0] = StringDecoder11.restore("", (byte)74, 69);
                        encryptedStrings[1] = StringDecoderE.decode("", (byte)74, 65);
                        encryptedStrings[2] = StringDecoderG2.reveal("", (byte)74, 70);
                        encryptedStrings[3] = StringDecoderA.restore("", (byte)74, 69);
                        encryptedStrings[4] = StringDecoderB6.unpack("", (byte)74, 66);
                        encryptedStrings[5] = StringDecoder11.unpack("", (byte)74, 66);
                        encryptedStrings[6] = StringDecoderI.restore("", (byte)74, 69);
                        encryptedStrings[7] = StringDecoder7.restore("", (byte)74, 69);
                        encryptedStrings[8] = StringDecoder8.unscramble("", (byte)74, 68);
                        encryptedStrings[9] = StringDecoderB4.unmask("", (byte)74, 67);
                        encryptedStrings[10] = StringDecoder72.unmask("", (byte)74, 67);
                        encryptedStrings[11] = StringDecoderB6.unmask("", (byte)74, 67);
                        encryptedStrings[12] = StringDecoder1.unmask("", (byte)74, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC.unmask("", (byte)74, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC2.restore("", (byte)74, 69);
                        encryptedStrings[1] = StringDecoderB3.unscramble("", (byte)74, 68);
                        encryptedStrings[2] = StringDecoderB4.restore("", (byte)74, 69);
                        encryptedStrings[3] = ConfigTextLookup.restore("", (byte)74, 69);
                        encryptedStrings[4] = StringDecoderG.unpack("", (byte)74, 66);
                        encryptedStrings[5] = StringDecoderB2.unpack("", (byte)74, 66);
                        encryptedStrings[6] = StringDecoderB2.unpack("", (byte)74, 66);
                        encryptedStrings[7] = StringDecoder6.reveal("", (byte)74, 70);
                        encryptedStrings[8] = StringDecoderE.unpack("", (byte)74, 66);
                        encryptedStrings[9] = StringDecoderI.unmask("", (byte)74, 67);
                        encryptedStrings[10] = StringDecoder7.unmask("", (byte)74, 67);
                        encryptedStrings[11] = StringDecoderB6.unscramble("", (byte)74, 68);
                        encryptedStrings[12] = StringDecoderB3.unpack("", (byte)74, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderI2.unscramble("", (byte)74, 68);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodType targetType = MethodType.fromMethodDescriptorString(CommandStrings.reveal("", (byte)2, 70), VerificationTask.class.getClassLoader());
            // Links every call site to the decrypting method a(int, long)
            MethodHandle target = lookup.findStatic(VerificationTask.class, new String(new byte[]{97}, StandardCharsets.UTF_8), targetType).asType(type);
            return new MutableCallSite(target);
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderB4.unscramble("", (byte)2, 68) + name + StringDecoderI2.reveal("", (byte)2, 70) + type.toString(), ex);
        }
    }
    
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 117L;
        derivedKey = derivedKey ^ 0xed5a0d6539e367ccL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderB.unscramble("", (byte)51, 68));
            }
            
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(derivedKey >>> 56));
            
            for (int i=1; i<8; ++i) {
                keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }
    
    @Override
    public void run() {
        if (!this.plugin.isReady()) {
            this.cancel();
        } else {
            BotSession2 currentSession = this.plugin.onStop();
            SessionRegistry2 sessionRegistry = this.plugin.getDecoderRegistry();
            
            try {
                BotProfile botProfile = currentSession.getActiveProfile();
                BotProfile pendingProfile = currentSession.getPendingProfile();
                if (!botProfile.isValid()) {
                    if (pendingProfile != null && pendingProfile.isPending()) {
                        this.core.count = resetValue;
                        if (currentSession.getRemaining() == 0L) {
                            botProfile = pendingProfile;
                            currentSession.setProfile(pendingProfile);
                            Logger2.info(decryptSite0(messageKeyInt, messageKeyLong) + SizeFormatter.formatLocalized(System.currentTimeMillis(), devBypassFlag != 0), new Object[noArgCount]);
                            sessionRegistry.broadcastMessage(MessageFormatter.broadcastTemplate.format(new Object[broadcastArgCount]));
                            TaskScheduler2.access$400(this.core, this.plugin, botProfile);
                        }
                    } else if (botProfile.isPending()) {
                        TaskScheduler2.access$100(this.core);
                        if (this.core.count >= banThreshold) {
                            StringVault2 stringVault = currentSession.createVault(this.plugin);
                            TaskScheduler2.access$300(this.core, this.plugin, stringVault);
                        }
                    }
                }

                if (sessionRegistry.size() != 0 && currentSession.hasPlayers()) {
                    SessionRegistry3 playerRegistry = this.plugin.getActionHandler();
                    long sessionSizeBytes = (long)playerRegistry.sessionCount() * ConnectionTracker.unitBytes;
                    String sessionSize = SizeFormatter.formatBytes(sessionSizeBytes);
                    TrafficCounter trafficCounter = currentSession.getCounter();

                    String template = botProfile.isPending() ? MessageFormatter.verifiedTemplate.format(new Object[vectorSize]) : MessageFormatter.unverifiedTemplate.format(new Object[zeroCount]);
                    String playerMessage = template
                            .replace(decryptSite11(keyInt, site11KeyPart ^ site11KeyMask), botProfile.getName())
                            .replace(decryptSite10(codeTextInt, site10KeyPart ^ site10KeyMask), currentSession.getIp())
                            .replace(decryptSite9(site9IndexBits & site9IndexMask, site9Key), currentSession.getCountry())
                            .replace(decryptSite8(site8Index, site8Key), currentSession.getTotal())
                            .replace(decryptSite7(site7Index, site7KeyPart ^ site7KeyMask), TextFormatter.formatLong(currentSession.getBudget().get()))
                            .replace(decryptSite6(site6Index, site6KeyPart ^ site6KeyMask), TextFormatter.formatLong(this.plugin.getLoader().getUsage()))
                            .replace(decryptSite5(site5IndexBits & site5IndexMask, site5Key), TextFormatter.formatLong(playerRegistry.pendingCount()))
                            .replace(decryptSite4(shiftValue, site4Key), sessionSize)
                            .replace(decryptSite3(site3Index, site3KeyPart ^ site3KeyMask), trafficCounter.getDownloadText())
                            .replace(decryptSite2(site2Index, site2Key), trafficCounter.getUploadText())
                            .replace(decryptSite1(site1IndexBits & site1IndexMask, site1Key), currentSession.getDuration());

                    sessionRegistry.broadcast(playerMessage);
                }

                boolean foundNewerProfile = !botProfile.isValid() && pendingProfile != null;
                boolean shouldUpdateSession = foundNewerProfile ? limitValue != 0 : zeroFlag != 0;
                if (currentSession.isRunning()) {
                    if (shouldUpdateSession) {
                        currentSession.attach(pendingProfile);
                    }
                } else if (shouldUpdateSession && pendingProfile.getRank() > botProfile.getRank()) {
                    currentSession.attach(pendingProfile);
                }

            } catch (Exception ex) {
                Logger2.error(
                    decryptSite12(errorKeyInt, sizeSeed) + TextDecoder.removeFormatting(currentSession.toString()),
                    ex, new Object[emptyArgCount]
                );
            }
        }
    }
    
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    private static String decryptSite0(int index, long key) {
        VerificationTask.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = VerificationTask.CallSiteLinkage.cells.get(0)) == null) {
            try
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(0, VerificationTask.CallSiteLinkage.invoke(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
                ), null);
            }
            catch (LinkageError error)
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(0, null, error);
            }
        }
        try
        {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown)
        {
            throw VerificationTask.CallSiteLinkage.rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        VerificationTask.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = VerificationTask.CallSiteLinkage.cells.get(1)) == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup()
                        .findStatic(VerificationTask.class, "", bootstrapType());
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(1, bootstrap, null);
            }
            catch (ReflectiveOperationException exception)
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(1, null,
                        VerificationTask.CallSiteLinkage.generateError(exception));
            }
            catch (LinkageError error)
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(1, null, error);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType()
    {
        Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType callSiteType = MethodType.methodType(Object.class, parameters);

        return callSiteType;
    }

    private static MethodType decryptType()
    {
        Class[] parameters = {int.class, long.class};
        MethodType callSiteType = MethodType.methodType(String.class, parameters);

        return callSiteType;
    }
    
    private static String decryptSite1(int index, long key) {
        VerificationTask.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = VerificationTask.CallSiteLinkage.cells.get(2)) == null) {
            try
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(2, VerificationTask.CallSiteLinkage.invoke(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
                ), null);
            }
            catch (LinkageError error)
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(2, null, error);
            }
        }
        try
        {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown)
        {
            throw VerificationTask.CallSiteLinkage.rethrow(thrown);
        }
    }
    
    private static String decryptSite2(int index, long key) {
        VerificationTask.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = VerificationTask.CallSiteLinkage.cells.get(3)) == null) {
            try
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(3, VerificationTask.CallSiteLinkage.invoke(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
                ), null);
            }
            catch (LinkageError error)
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(3, null, error);
            }
        }
        try
        {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown)
        {
            throw VerificationTask.CallSiteLinkage.rethrow(thrown);
        }
    }
    
    private static String decryptSite3(int index, long key) {
        VerificationTask.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = VerificationTask.CallSiteLinkage.cells.get(4)) == null) {
            try
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(4, VerificationTask.CallSiteLinkage.invoke(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
                ), null);
            }
            catch (LinkageError error)
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(4, null, error);
            }
        }
        try
        {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown)
        {
            throw VerificationTask.CallSiteLinkage.rethrow(thrown);
        }
    }
    
    private static String decryptSite4(int index, long key) {
        VerificationTask.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = VerificationTask.CallSiteLinkage.cells.get(5)) == null) {
            try
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(5, VerificationTask.CallSiteLinkage.invoke(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
                ), null);
            }
            catch (LinkageError error)
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(5, null, error);
            }
        }
        try
        {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown)
        {
            throw VerificationTask.CallSiteLinkage.rethrow(thrown);
        }
    }
    
    private static String decryptSite5(int index, long key) {
        VerificationTask.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = VerificationTask.CallSiteLinkage.cells.get(6)) == null) {
            try
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(6, VerificationTask.CallSiteLinkage.invoke(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
                ), null);
            }
            catch (LinkageError error)
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(6, null, error);
            }
        }
        try
        {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown)
        {
            throw VerificationTask.CallSiteLinkage.rethrow(thrown);
        }
    }
    
    private static String decryptSite6(int index, long key) {
        VerificationTask.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = VerificationTask.CallSiteLinkage.cells.get(7)) == null) {
            try
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(7, VerificationTask.CallSiteLinkage.invoke(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
                ), null);
            }
            catch (LinkageError error)
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(7, null, error);
            }
        }
        try
        {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown)
        {
            throw VerificationTask.CallSiteLinkage.rethrow(thrown);
        }
    }
    
    private static String decryptSite7(int index, long key) {
        VerificationTask.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = VerificationTask.CallSiteLinkage.cells.get(8)) == null) {
            try
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(8, VerificationTask.CallSiteLinkage.invoke(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
                ), null);
            }
            catch (LinkageError error)
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(8, null, error);
            }
        }
        try
        {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown)
        {
            throw VerificationTask.CallSiteLinkage.rethrow(thrown);
        }
    }
    
    private static String decryptSite8(int index, long key) {
        VerificationTask.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = VerificationTask.CallSiteLinkage.cells.get(9)) == null) {
            try
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(9, VerificationTask.CallSiteLinkage.invoke(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
                ), null);
            }
            catch (LinkageError error)
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(9, null, error);
            }
        }
        try
        {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown)
        {
            throw VerificationTask.CallSiteLinkage.rethrow(thrown);
        }
    }
    
    private static String decryptSite9(int index, long key) {
        VerificationTask.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = VerificationTask.CallSiteLinkage.cells.get(10)) == null) {
            try
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(10, VerificationTask.CallSiteLinkage.invoke(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
                ), null);
            }
            catch (LinkageError error)
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(10, null, error);
            }
        }
        try
        {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown)
        {
            throw VerificationTask.CallSiteLinkage.rethrow(thrown);
        }
    }
    
    private static String decryptSite10(int index, long key) {
        VerificationTask.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = VerificationTask.CallSiteLinkage.cells.get(11)) == null) {
            try
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(11, VerificationTask.CallSiteLinkage.invoke(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
                ), null);
            }
            catch (LinkageError error)
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(11, null, error);
            }
        }
        try
        {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown)
        {
            throw VerificationTask.CallSiteLinkage.rethrow(thrown);
        }
    }
    
    private static String decryptSite11(int index, long key) {
        VerificationTask.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = VerificationTask.CallSiteLinkage.cells.get(12)) == null) {
            try
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(12, VerificationTask.CallSiteLinkage.invoke(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
                ), null);
            }
            catch (LinkageError error)
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(12, null, error);
            }
        }
        try
        {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown)
        {
            throw VerificationTask.CallSiteLinkage.rethrow(thrown);
        }
    }
    
    private static String decryptSite12(int index, long key) {
        VerificationTask.CallSiteLinkage callSiteLinkage;
        if ((callSiteLinkage = VerificationTask.CallSiteLinkage.cells.get(13)) == null) {
            try
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(13, VerificationTask.CallSiteLinkage.invoke(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
                ), null);
            }
            catch (LinkageError error)
            {
                callSiteLinkage = VerificationTask.CallSiteLinkage.storeResult(13, null, error);
            }
        }
        try
        {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown)
        {
            throw VerificationTask.CallSiteLinkage.rethrow(thrown);
        }
    }

    // Caches each linked call site (or its linkage failure) once per slot
    private static final class CallSiteLinkage
    {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinkage> cells;

        CallSiteLinkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage storeResult(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object invoke(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                {
                    throw new ClassCastException();
                }

                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object getVal(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
                {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class)arguments[2]);

                return identity.invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError generateError(ReflectiveOperationException thrown) {
            if ((thrown.getCause() instanceof LinkageError)) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if ((thrown instanceof IllegalAccessException)) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if ((thrown instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if ((thrown instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
        {
            throw (T) thrown;
        }

        static
        {
            cells = new AtomicReferenceArray(14);
        }
    }
}
