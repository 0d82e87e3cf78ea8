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

/**
 * Timer task that tracks the current threat connection and refreshes the queued status message.
 */
class CheckTask extends TimerTask {

    private static int resetValue = Integer.reverse(0);
    private static int logIndex = (0 >>> 251 | 0 << ~251 + 1) & ~0;
    private static long logKey = Long.reverse(6420102871096866847L);
    private static int timeFlag = Integer.reverse(0);
    private static int flushThreshold = Integer.reverse(159383552);
    private static int labelIndex = 4 >>> 162 | 4 << -162;
    private static int labelIndexMask = -1 >>> 85 | -1 << ~85 + 1;
    private static long labelKey = Long.reverse(6420102871096866847L);
    private static int averageIndex = Integer.reverse(1073741824);
    private static long averageKey = Long.reverse(-7414955184185296865L);
    private static long averageKeyMask = Long.reverse(-4611686018427387904L);
    private static int peakIndex = 25165824 >>> 247 | 25165824 << ~247 + 1;
    private static long peakKey = Long.reverse(-7414955184185296865L);
    private static long peakKeyMask = Long.reverse(-4611686018427387904L);
    private static int currentIndex = (8 >>> 129 | 8 << ~129 + 1) & ~0;
    private static long currentKey = Long.reverse(-7414955184185296865L);
    private static long currentKeyMask = Long.reverse(-4611686018427387904L);
    private static int totalBytesIndex = (5 >>> 192 | 5 << -192) & ~0;
    private static long totalBytesKey = Long.reverse(-7414955184185296865L);
    private static long totalBytesKeyMask = Long.reverse(-4611686018427387904L);
    private static int bootstrapIndex = Integer.reverse(1610612736);
    private static long bootstrapKey = Long.reverse(-7414955184185296865L);
    private static long bootstrapKeyMask = Long.reverse(-4611686018427387904L);
    private static int pendingIndex = Integer.reverse(-536870912);
    private static int pendingIndexMask = Integer.reverse(-1);
    private static long pendingKey = Long.reverse(6420102871096866847L);
    private static int sessionBytesIndex = Integer.reverse(268435456);
    private static int sessionBytesIndexMask = -1 >>> 247 | -1 << -247;
    private static long sessionBytesKey = Long.reverse(6420102871096866847L);
    private static int rateIndex = Integer.reverse(-1879048192);
    private static int rateIndexMask = Integer.reverse(-1);
    private static long rateKey = Long.reverse(6420102871096866847L);
    private static int detailIndex = (20480 >>> 235 | 20480 << ~235 + 1) & ~0;
    private static int detailIndexMask = -1 >>> 100 | -1 << -100;
    private static long detailKey = Long.reverse(6420102871096866847L);
    private static int statusIndex = 88 >>> 163 | 88 << -163;
    private static long statusKey = Long.reverse(6420102871096866847L);
    private static int updateFlag = (16384 >>> 238 | 16384 << -238) & ~0;
    private static int noUpdateFlag = (0 >>> 147 | 0 << -147) & ~0;
    private static int errorIndex = (1572864 >>> 17 | 1572864 << ~17 + 1) & ~0;
    private static long errorKey = Long.reverse(-7414955184185296865L);
    private static long errorKeyMask = Long.reverse(-4611686018427387904L);
    private static int decodedSize = 212992 >>> 110 | 212992 << -110;
    private static int encodedSize = Integer.reverse(-1342177280);

    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long cipherSeed;

    static {
        decodedStrings = new String[decodedSize];
        encodedStrings = new String[encodedSize];
        initStrings();
    }

    final BotCheckScheduler state;
    final AntiBotPlugin context;

    CheckTask(BotCheckScheduler scheduler, AntiBotPlugin plugin) {
        this.context = plugin;
        this.state = scheduler;
    }

    /**
     * Updates the tracked connection and, when samples are refreshed, queues the status message.
     */
    @Override
    public void run() {
        if (!context.isEnabled()) {
            cancel();
            return;
        }
        ConnectionStats metrics = context.getGuardCore();
        MessageQueue queue = context.getQueue();
        try {
            ClientConnection leader = metrics.getThreatLevel();
            ClientConnection candidate = metrics.classify();
            CipherStringCache aggregate;
            if (!leader.isClosed()) {
                if (candidate != null && candidate.isPending()) {
                    state.counter = resetValue;
                    if (metrics.getLastSeen() == 0L) {
                        leader = candidate;
                        metrics.detach(leader);
                        ConsoleLogger.info(logPrefix(logIndex, logKey) + NumberFormatUtil.formatTime(System.currentTimeMillis(), timeFlag != 0), new Object[0]);
                        queue.send(MessageTemplates.headerTemplate.format(new Object[0]));
                        BotCheckScheduler.onThreat(state, context, leader);
                    }
                } else if (leader.isPending()) {
                    BotCheckScheduler.tickCounter(state);
                    if (state.counter >= flushThreshold) {
                        aggregate = metrics.buildCache(context);
                        BotCheckScheduler.applyCache(state, context, aggregate);
                    }
                }
            }
            if (queue.size() != 0) {
                if (metrics.refreshSamples()) {
                    Session session = context.getListener();
                    String draw = NumberFormatUtil.formatCount((long) session.sessionCount() * PlayerProfile.bytesPerSession);
                    CounterTracker history = metrics.getHistory();
                    queue.enqueue((leader.isPending() ?
                            MessageTemplates.activeTemplate.format(new Object[0]) :
                            MessageTemplates.idleTemplate.format(new Object[0]))
                            .replace(labelToken(labelIndex & labelIndexMask, labelKey), leader.getLabel())
                            .replace(averageToken(averageIndex, averageKey ^ averageKeyMask), metrics.getAverageRate())
                            .replace(peakToken(peakIndex, peakKey ^ peakKeyMask), metrics.getPeakRate())
                            .replace(currentToken(currentIndex, currentKey ^ currentKeyMask), metrics.getCurrentRate())
                            .replace(totalBytesToken(totalBytesIndex, totalBytesKey ^ totalBytesKeyMask), TextFormatter.formatLong(metrics.getTotalBytes().get()))
                            .replace(bootstrapToken(bootstrapIndex, bootstrapKey ^ bootstrapKeyMask), TextFormatter.formatLong(context.getBootstrap().count()))
                            .replace(pendingToken(pendingIndex & pendingIndexMask, pendingKey), TextFormatter.formatLong(session.pendingCount()))
                            .replace(sessionBytesToken(sessionBytesIndex & sessionBytesIndexMask, sessionBytesKey), draw)
                            .replace(rateToken(rateIndex & rateIndexMask, rateKey), history.getRateSummary())
                            .replace(detailToken(detailIndex & detailIndexMask, detailKey), history.getDetailSummary())
                            .replace(statusToken(statusIndex, statusKey), metrics.nextStatusText()));
                }
            }
            int update = !leader.isClosed() && candidate != null ? updateFlag : noUpdateFlag;
            if (metrics.resetWindow()) {
                if (update != 0) {
                    metrics.attach(candidate);
                }
            } else if (update != 0 && candidate.getScore() > leader.getScore()) {
                metrics.attach(candidate);
            }
        } catch (Exception e) {
            ConsoleLogger.error(errorPrefix(errorIndex, errorKey ^ errorKeyMask) + StringTransformer.transform(metrics.toString()), e, new Object[0]);
        }
    }

    private static void initStrings() {
        try {
            cipherSeed = -568143274035701607L;
            long sk = cipherSeed ^ 0xca7be0517949a2f4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (sk >>> 56);

            for (int f = 1; f < 8; ++f) {
                keyBytes[f] = (byte) ((int) (sk << 8 * f >>> 56));
            }

            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Only the first round runs; the other cases are never reached.
            for (int round = 0; round < 1; ++round) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringDecoder07.unmask("", (byte) 63, 66);
                        encodedStrings[1] = StringDecoder1.unfold("", (byte) 63, 70);
                        encodedStrings[2] = ReflectionNames.decode("", (byte) 63, 65);
                        encodedStrings[3] = StringDecoderH.unscramble("", (byte) 63, 67);
                        encodedStrings[4] = StringDecoderH.decode("", (byte) 63, 65);
                        encodedStrings[5] = ArrayDecoder.unshift("", (byte) 63, 69);
                        encodedStrings[6] = StringDecoder02.unmask("", (byte) 63, 66);
                        encodedStrings[7] = CaptchaLogStringDecoder.unfold("", (byte) 63, 70);
                        encodedStrings[8] = MethodNameStrings.unscramble("", (byte) 63, 67);
                        encodedStrings[9] = ReflectionNames.decode("", (byte) 63, 65);
                        encodedStrings[10] = StringDecoderK.unscramble("", (byte) 63, 67);
                        encodedStrings[11] = StringDecoderK.unshift("", (byte) 63, 69);
                        encodedStrings[12] = BootstrapErrorPrefix.unshift("", (byte) 63, 69);
                        break;
                    case 1:
                        encodedStrings[0] = ErrorMessageDecoder.unscramble("", (byte) 63, 67);
                        encodedStrings[1] = CaptchaLogStringDecoder.decode("", (byte) 63, 65);
                        encodedStrings[2] = StringDecoderTwo.unscramble("", (byte) 63, 67);
                        encodedStrings[3] = CipherErrorMessages.unfold("", (byte) 63, 70);
                        encodedStrings[4] = StringDecoderH.unscramble("", (byte) 63, 67);
                        encodedStrings[5] = CaptchaLogStringDecoder.decode("", (byte) 63, 65);
                        encodedStrings[6] = StringDecoder07.unscramble("", (byte) 63, 67);
                        encodedStrings[7] = ErrorStringDecoder.unscramble("", (byte) 63, 67);
                        encodedStrings[8] = ArrayDecoder.unscramble("", (byte) 63, 67);
                        encodedStrings[9] = StringDecoder10.unshift("", (byte) 63, 69);
                        encodedStrings[10] = StringDecoder04.unmask("", (byte) 63, 66);
                        encodedStrings[11] = StringDecoder10.unfold("", (byte) 63, 70);
                        encodedStrings[12] = ReflectionNames.unshift("", (byte) 63, 69);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder02.unscramble("", (byte) 63, 67);
                        break;
                    case 4:
                        encodedStrings[0] = ReflectionNames.unwrap("", (byte) 63, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup c, String n, MethodType t) {
        try {
            MethodHandle target = c.findStatic(
                    CheckTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            MessageDecoder.unscramble("", (byte) 8, 67),
                            CheckTask.class.getClassLoader()
                    )
            );
            MutableCallSite site = new MutableCallSite(target.asType(t));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(
                    ArrayDecoder.unfold("", (byte) 8, 70) +
                            n +
                            StringDecoderK.unshift("", (byte) 8, 69) +
                            t.toString(),
                    e
            );
        }
    }

    // Resolved by name from the call-site bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long sk = seed ^ 3L ^ 0xca7be0517949a2f4L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ExceptionMessages.unscramble("", (byte) 112, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (sk >>> 56);

            for (int c = 1; c < 8; ++c) {
                keyBytes[c] = (byte) ((int) (sk << 8 * c >>> 56));
            }

            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index]));
            decodedStrings[index] = new String(plain, StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String logPrefix(int pos, long key) {
        CallSiteLinker l = CallSiteLinker.cells.get(0);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError) null);
            } catch (LinkageError error) {
                l = CallSiteLinker.keep(0, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(pos, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker l = CallSiteLinker.cells.get(1);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(CheckTask.class, "", bootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                l = CallSiteLinker.keep(1, (Object) null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                l = CallSiteLinker.keep(1, (Object) null, error);
            }
        }

        return (MethodHandle) l.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String statusToken(int pos, long key) {
        CallSiteLinker l = CallSiteLinker.cells.get(2);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError) null);
            } catch (LinkageError error) {
                l = CallSiteLinker.keep(2, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(pos, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String detailToken(int pos, long key) {
        CallSiteLinker l = CallSiteLinker.cells.get(3);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError) null);
            } catch (LinkageError error) {
                l = CallSiteLinker.keep(3, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(pos, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String rateToken(int pos, long key) {
        CallSiteLinker l = CallSiteLinker.cells.get(4);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError) null);
            } catch (LinkageError error) {
                l = CallSiteLinker.keep(4, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(pos, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String sessionBytesToken(int pos, long key) {
        CallSiteLinker l = CallSiteLinker.cells.get(5);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError) null);
            } catch (LinkageError error) {
                l = CallSiteLinker.keep(5, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(pos, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String pendingToken(int pos, long key) {
        CallSiteLinker l = CallSiteLinker.cells.get(6);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError) null);
            } catch (LinkageError error) {
                l = CallSiteLinker.keep(6, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(pos, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String bootstrapToken(int pos, long key) {
        CallSiteLinker l = CallSiteLinker.cells.get(7);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError) null);
            } catch (LinkageError error) {
                l = CallSiteLinker.keep(7, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(pos, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String totalBytesToken(int pos, long key) {
        CallSiteLinker l = CallSiteLinker.cells.get(8);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError) null);
            } catch (LinkageError error) {
                l = CallSiteLinker.keep(8, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(pos, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String currentToken(int pos, long key) {
        CallSiteLinker l = CallSiteLinker.cells.get(9);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError) null);
            } catch (LinkageError error) {
                l = CallSiteLinker.keep(9, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(pos, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String peakToken(int pos, long key) {
        CallSiteLinker l = CallSiteLinker.cells.get(10);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError) null);
            } catch (LinkageError error) {
                l = CallSiteLinker.keep(10, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(pos, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String averageToken(int pos, long key) {
        CallSiteLinker l = CallSiteLinker.cells.get(11);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError) null);
            } catch (LinkageError error) {
                l = CallSiteLinker.keep(11, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(pos, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String labelToken(int pos, long key) {
        CallSiteLinker l = CallSiteLinker.cells.get(12);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError) null);
            } catch (LinkageError error) {
                l = CallSiteLinker.keep(12, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(pos, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String errorPrefix(int pos, long key) {
        CallSiteLinker l = CallSiteLinker.cells.get(13);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError) null);
            } catch (LinkageError error) {
                l = CallSiteLinker.keep(13, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(pos, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError failure;

        CallSiteLinker(Object v, LinkageError e) {
            this.value = v;
            this.failure = e;
        }

        static CallSiteLinker keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new CallSiteLinker(v, e));
            return cells.get(i);
        }

        Object get() {
            if (this.failure != null) {
                throw this.failure;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle boot, Object... arguments) {
            try {
                Object made = boot.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle boot, Object... arguments) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) arguments[2]).invoke(boot.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }

                ((LinkageError) error).initCause(e.getCause() == null ? e : e.getCause());
                return (LinkageError) error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
