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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class AntiBotTask extends TimerTask {

    // keys passed to the string call sites
    private static final long PLAIN_KEY = Long.reverse(-1664505169103440259L);
    private static final long MIXED_KEY = Long.reverse(5397139046613497469L) ^ Long.reverse(-6773413839565225984L);

    private static long seed;
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    static {
        decodedStrings = new String[13];
        encodedStrings = new String[13];
        initStrings();
    }

    final AntiBotPlugin plugin;
    final AntiBotScheduler scheduler;

    AntiBotTask(AntiBotScheduler scheduler, AntiBotPlugin plugin) {
        this.scheduler = scheduler;
        this.plugin = plugin;
    }

    @Override
    public void run() {
        if (!this.plugin.isActive()) {
            cancel();
            return;
        }

        ConnectionContext settings = plugin.getSettingsStore();
        ClientRegistry messageService = plugin.getMessageService();

        try {
            ConnectionState currentState = settings.getState();
            ConnectionState pendingState = settings.getPending();
            boolean close = currentState.isClosed();
            if (close) {
                // nothing to switch while the current state is closed
            } else if (pendingState != null && pendingState.isConnected()) {
                scheduler.counter = 0;

                if (settings.getIdleTicks() == 0L) {
                    currentState = pendingState;
                    settings.track(pendingState);
                    long now = System.currentTimeMillis();
                    ErrorLogger.log(decodeString0(0, PLAIN_KEY)
                            + ByteSizeFormatter.formatTime(now, false), new Object[0]);
                    messageService.sendTitle(ListenerMessages.titleMessage.format(new Object[0]));
                    AntiBotScheduler.handleConnected(scheduler, plugin, pendingState);
                }
            } else if (currentState.isConnected()) {
                AntiBotScheduler.advance(scheduler);
                if (scheduler.counter >= 400) {
                    ThrottleWindow throttleWindow = settings.createWindow(plugin);
                    AntiBotScheduler.handleWindow(scheduler, plugin, throttleWindow);
                }
            }

            if (messageService.size() != 0) {
                if (settings.hasTarget()) {
                    EntryStore entryStore = plugin.getProfile2();
                    String dataCap = ByteSizeFormatter.formatBytes((long) entryStore.size() * JoinTracker.scale);
                    CounterSummaryReporter connectionLogs = settings.getTracker();
                    String msg = (currentState.isConnected() ?
                            ListenerMessages.joinMessage.format(new Object[0]) : ListenerMessages.leaveMessage.format(new Object[0]))
                            .replace(decodeString11(1, PLAIN_KEY), currentState.getLabel()).replace(decodeString10(2, MIXED_KEY), settings.getHeader())
                            .replace(decodeString9(3, PLAIN_KEY), settings.getFooter()).replace(decodeString8(4, PLAIN_KEY), settings.getTitle())
                            .replace(decodeString7(5, MIXED_KEY), NumberFormatter.formatLong(settings.getSession().get()))
                            .replace(decodeString6(6, MIXED_KEY), NumberFormatter.formatLong(plugin.getCaptchaManager().getCount()))
                            .replace(decodeString5(7, MIXED_KEY), NumberFormatter.formatLong(entryStore.getLabel()))
                            .replace(decodeString4(8, MIXED_KEY), dataCap).replace(decodeString3(9, PLAIN_KEY), connectionLogs.getHitSummary())
                            .replace(decodeString2(10, MIXED_KEY), connectionLogs.getMissSummary()).replace(decodeString1(11, PLAIN_KEY), settings.getSubtitle());
                    messageService.sendMessage(msg);
                }
            }

            int autoDecision = (!currentState.isClosed() && pendingState != null)?1:0;
            boolean autoValue = settings.isRunning();
            if (autoValue) {
                if (autoDecision != 0) {
                    settings.activate(pendingState);
                }
            } else if (autoDecision != 0 && pendingState.getPriority() > currentState.getPriority()) {
                settings.activate(pendingState);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(decodeString12(12, MIXED_KEY) + StringDecoder3.normalizeColors(settings.toString()), ex, new Object[0]);
        }
    }

    // target of the string call sites; looked up by its name
    private static String a(int id, long callKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = callKey ^ 69L ^ 0xee5af82a8f0fcab0L;
        if (decodedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder.decodeQuaternary("", (byte) 99, 68));
            }

            byte[] keySpecBytes = new byte[8];
            keySpecBytes[0] = (byte)((int)(key >>> 56));

            for(int shift = 1; shift < 8; ++shift) {
                keySpecBytes[shift] = (byte)((int)(key << shift * 8 >>> 56));
            }

            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keySpecBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            decodedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
        }

        return decodedStrings[id];
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(AntiBotTask.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA.decodeSecondary("", (byte) 19, 66),
                    AntiBotTask.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorStrings.decodePrimary("", (byte) 19, 65) + name
                    + TypeErrorStrings.decodeSenary("", (byte) 19, 70) + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            seed = -4724958563255031982L;
            long key = seed ^ 0xee5af82a8f0fcab0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keySpecBytes = new byte[8];
            keySpecBytes[0] = (byte)((int)(key >>> 56));

            for(int shift = 1; shift < 8; ++shift) {
                keySpecBytes[shift] = (byte)((int)(key << shift * 8 >>> 56));
            }

            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keySpecBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = StringDecoderC2.decodePrimary("", (byte) 114, 65);
                        encodedStrings[1] = StringDecoderA.decodeQuaternary("", (byte) 114, 68);
                        encodedStrings[2] = StringCipherD.decodeTertiary("", (byte) 114, 67);
                        encodedStrings[3] = ConstantDecoder.decodeQuinary("", (byte) 114, 69);
                        encodedStrings[4] = StringDecoder2.decodeTertiary("", (byte) 114, 67);
                        encodedStrings[5] = ByteStringDecoder.decodeSecondary("", (byte) 114, 66);
                        encodedStrings[6] = StringDecoderC2.decodeQuinary("", (byte) 114, 69);
                        encodedStrings[7] = StringDecoderJ.decodeSenary("", (byte) 114, 70);
                        encodedStrings[8] = ByteStringDecoder2.decodeSecondary("", (byte) 114, 66);
                        encodedStrings[9] = StringDecoderF.decodeSecondary("", (byte) 114, 66);
                        encodedStrings[10] = StringDecoder2.decodePrimary("", (byte) 114, 65);
                        encodedStrings[11] = StringDecoderF.decodeTertiary("", (byte) 114, 67);
                        encodedStrings[12] = StringDecoderJ.decodeQuinary("", (byte) 114, 69);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderA3.decodeQuaternary("", (byte) 114, 68);
                        encodedStrings[1] = StringDecoderF.decodeQuaternary("", (byte) 114, 68);
                        encodedStrings[2] = StringDecoderA4.decodeQuinary("", (byte) 114, 69);
                        encodedStrings[3] = StringDecoderB2.decodeQuinary("", (byte) 114, 69);
                        encodedStrings[4] = StringDecoderA.decodeQuinary("", (byte) 114, 69);
                        encodedStrings[5] = StringDecoderH.decodeSecondary("", (byte) 114, 66);
                        encodedStrings[6] = StringDecoder.decodeQuinary("", (byte) 114, 69);
                        encodedStrings[7] = StringDecoder06.decodeSecondary("", (byte) 114, 66);
                        encodedStrings[8] = StringDecoderF.decodeSenary("", (byte) 114, 70);
                        encodedStrings[9] = StringDecoderJ.decodeTertiary("", (byte) 114, 67);
                        encodedStrings[10] = ByteStringDecoder2.decodeQuinary("", (byte) 114, 69);
                        encodedStrings[11] = StringCipherC2.decodeSecondary("", (byte) 114, 66);
                        encodedStrings[12] = DescriptorDecryptor.decodeQuaternary("", (byte) 114, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderA4.decodeSenary("", (byte) 114, 70);
                        break;
                    case 4:
                        encodedStrings[0] = ChatStringsB.decodeSenary("", (byte) 114, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // resolves the encrypted string through its lazily linked call site
    private static String decodeString0(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.linkNamed(0, CallSiteLinkage.linkage(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.linkNamed(0, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.linkNamed(1,
                        MethodHandles.lookup().findStatic(AntiBotTask.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.linkNamed(1, null, CallSiteLinkage.linkageNamed(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.linkNamed(1, null, error);
            }
        }

        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeString1(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.linkNamed(2, CallSiteLinkage.linkage(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.linkNamed(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    private static String decodeString2(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.linkNamed(3, CallSiteLinkage.linkage(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.linkNamed(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    private static String decodeString3(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.linkNamed(4, CallSiteLinkage.linkage(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.linkNamed(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    private static String decodeString4(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.linkNamed(5, CallSiteLinkage.linkage(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.linkNamed(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    private static String decodeString5(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.linkNamed(6, CallSiteLinkage.linkage(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.linkNamed(6, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    private static String decodeString6(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.linkNamed(7, CallSiteLinkage.linkage(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.linkNamed(7, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    private static String decodeString7(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.linkNamed(8, CallSiteLinkage.linkage(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.linkNamed(8, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    private static String decodeString8(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.linkNamed(9, CallSiteLinkage.linkage(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.linkNamed(9, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    private static String decodeString9(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.linkNamed(10, CallSiteLinkage.linkage(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.linkNamed(10, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    private static String decodeString10(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.linkNamed(11, CallSiteLinkage.linkage(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.linkNamed(11, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    private static String decodeString11(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.linkNamed(12, CallSiteLinkage.linkage(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.linkNamed(12, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    private static String decodeString12(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.linkNamed(13, CallSiteLinkage.linkage(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.linkNamed(13, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    // caches a linked value or the error raised while linking it
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(14);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage linkNamed(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        static Object linkage(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError linkageNamed(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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

        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
