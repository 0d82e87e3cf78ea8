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
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class BotGuardHost {

    private Timer timer;
    @Getter
    int counter;

    public void start(AntiBotPlugin plugin) {
        if (this.timer != null) {
            throw new IllegalStateException(stringSiteOne(BotGuardHost.seedIndex, messageKey ^ messageMask));
        }
        this.timer = new Timer(stringSiteTwo(timerIndex & timerFlags, timerNameSeed));
        this.timer.scheduleAtFixedRate(new BotCheckTask(this, plugin), 0, period);
    }

    public void cancel() {
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    private void dispatchJoin(AntiBotPlugin plugin, ClientSession session) {
        AntiBotPacketHandler messageDispatcher = plugin.dataFileExists().getScheduler();
        if (messageDispatcher != null) {
            messageDispatcher.getSession().sendPacket(new VerificationPacket(session.getContext().name(), session.getEndTime(), session.getCount(), ReportBuilder.formatDuration(session.getStartTime(), session.getSeed())));
        }
    }

    private void dispatchQuit(AntiBotPlugin plugin, SessionInfoPrimary session) {
        AntiBotPacketHandler messageDispatcher = plugin.dataFileExists().getScheduler();
        if (messageDispatcher != null) {
            messageDispatcher.getSession().sendPacket(new StringPacket(session.name()));
        }
    }

    private static long messageKey = Long.reverse(6888072249029988329L);
    private static long messageMask = Long.reverse(8935141660703064064L);
    private static int seedIndex = 0 >>> 456 | 0 << -456;
    private static int timerIndex = 268435456 >>> 156 | 268435456 << -156;
    private static int timerFlags = -1 >>> 239 | -1 << 239;
    private static long timerNameSeed = Long.reverse(2564616606754312169L);
    private static long period = Long.reverse(5476377146882523136L);
    static int step = Integer.reverse(-2147483648);
    private static int decodedCacheSize = 2048 >>> 234 | 2048 << -234;
    private static int zeroFlag = 204800 >>> 105 | 204800 << -105;
    private static String[] decodedStrings = new String[decodedCacheSize];
    private static int encodedTableSize = Integer.reverse(1073741824);
    private static String[] encodedStrings = new String[encodedTableSize];
    static {
        initStrings();
        maxIndex = zeroFlag;
    }

    // Decrypts the table entry at the given slot once and caches it; the DES key is derived from the given state.
    private static String a(int slotIndex, long prevState) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyState = prevState ^ 0x3eL ^ 0x8e0efd88ad242fe1L;
        String decoded = BotGuardHost.decodedStrings[slotIndex];
        if (decoded == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(StringDecoderD.decodeMessage("", (byte)103, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyState >>> 56);
            for (int offset = 1; offset < 8; ++offset) {
                keyBytes[offset] = (byte)(keyState << offset * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            decoded = new String(cipher.doFinal(Base64.getDecoder().decode(BotGuardHost.encodedStrings[slotIndex])), StandardCharsets.UTF_8);
            BotGuardHost.decodedStrings[slotIndex] = decoded;
        }
        return decoded;
    }

    private static long keyMaterial;
    private static final int maxIndex;

    private static void initStrings() {
        try {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            keyMaterial = -7498188389974611462L;
            long keyState = keyMaterial ^ 0x8e0efd88ad242fe1L;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyState >>> 56);
            for (int offset = 1; offset < 8; ++offset) {
                keyBytes[offset] = (byte)(keyState << offset * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            int offset = 1;
            for (int opcode = 0; opcode < offset; ++opcode) {
                switch (opcode) {
                    case 0: {
                        BotGuardHost.encodedStrings[0] = StringDecoderJ.decodeEntry("", (byte)59, 66);
                        BotGuardHost.encodedStrings[1] = StringDecoderF3.decodeEntry("", (byte)59, 67);
                        break;
                    }
                    case 4: {
                        BotGuardHost.encodedStrings[0] = ErrorMessageDecoder.decodeEntry("", (byte)59, 67);
                        break;
                    }
                    case 1: {
                        BotGuardHost.encodedStrings[0] = ErrorDecoder2.decodeEntry("", (byte)59, 69);
                        BotGuardHost.encodedStrings[1] = StringDecoderD.decodeEntry("", (byte)59, 67);
                        break;
                    }
                    case 2: {
                        BotGuardHost.encodedStrings[0] = MessageTextL.decodeEntry("", (byte)59, 67);
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Bootstrap that links a call site to the string decoder a(int, long), which is looked up by name.
    private static Object bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotGuardHost.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeDescriptor("", (byte)38, 66),
                            BotGuardHost.class.getClassLoader()))
                    .asType(type));
        }
        catch (Exception exception) {
            throw new RuntimeException(BootstrapErrorDecoder.decodeMessage("", (byte)38, 65) + name
                    + BootstrapErrorSuffixDecoder.decodeMessage("", (byte)38, 69) + type.toString(), exception);
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache siteCached = CallSiteCache.cells.get(1);
        if (siteCached == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(BotGuardHost.class, "", BotGuardHost.bootstrapType());
                siteCached = CallSiteCache.keep(1, handle, null);
            }
            catch (ReflectiveOperationException failure) {
                siteCached = CallSiteCache.keep(1, null, CallSiteCache.failure(failure));
            }
            catch (LinkageError failure) {
                siteCached = CallSiteCache.keep(1, null, failure);
            }
        }
        return (MethodHandle)siteCached.get();
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameterTypes = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String stringSiteOne(int siteIndex, long keyState) {
        CallSite callSite;
        CallSiteCache siteCached = CallSiteCache.cells.get(0);
        if (siteCached == null) {
            try {
                MethodHandle bootstrap = BotGuardHost.bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = (CallSite)CallSiteCache.site(bootstrap, lookup, "", BotGuardHost.stringSiteType());
                siteCached = CallSiteCache.keep(0, callSite, null);
            }
            catch (LinkageError failure) {
                siteCached = CallSiteCache.keep(0, null, failure);
            }
        }
        callSite = (CallSite)siteCached.get();
        try {
            return (String)callSite.getTarget().invokeExact(siteIndex, keyState);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String stringSiteTwo(int siteIndex, long keyState) {
        CallSite callSite;
        CallSiteCache siteCached = CallSiteCache.cells.get(2);
        if (siteCached == null) {
            try {
                MethodHandle bootstrap = BotGuardHost.bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = (CallSite)CallSiteCache.site(bootstrap, lookup, "", BotGuardHost.stringSiteType());
                siteCached = CallSiteCache.keep(2, callSite, null);
            }
            catch (LinkageError failure) {
                siteCached = CallSiteCache.keep(2, null, failure);
            }
        }
        callSite = (CallSite)siteCached.get();
        try {
            return (String)callSite.getTarget().invokeExact(siteIndex, keyState);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            CallSiteCache cached = new CallSiteCache(value, error);
            cells.compareAndSet(slot, null, cached);
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                MethodType type = bootstrap.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(arguments);
                Class<?> expected = (Class<?>)arguments[2];
                return MethodHandles.identity(expected).invoke(value);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
