package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.scheduler.ScheduledTask;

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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ScheduledSession implements BotSession2 {
    private final Runnable body;
    private final String location;

    @Override
    public <T> T supply() {
        return (T) task;
    }

    @Override
    public String location() {
        return location;
    }

    private ScheduledTask task;

    ScheduledSession(JobTracker tracker, Runnable body) {
        // Remembers where this session was created.
        StackTraceElement caller = new Exception().getStackTrace()[frameIndexA];
        this.location = caller.toString();
        this.body = () -> {
            try {
                tracker.register(this);
                body.run();
            } finally {
                tracker.release(this);
            }
        };
    }

    private static final int cacheSize = 3;
    private static final int encodedSize = 3;
    private static final String[] decodedCache = new String[cacheSize];
    private static final String[] encodedStrings = new String[encodedSize];
    private static final long encodedKey = -6919867923039009913L;
    private static void initStrings() {
        try {
            long key = encodedKey ^ 0xc7646f78d05876eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (13 + 55), (byte) (67 + 2),
                    (byte) (19 + 64), 47, (byte) (56 + 11), (byte) (41 + 25), (byte) (25 + 42), (byte) (20 + 27),
                    (byte) (48 + 32), (byte) (3 + 72), (byte) (32 + 35), (byte) (42 + 41), (byte) (11 + 42),
                    (byte) (69 + 11), (byte) (94 + 3), (byte) (69 + 31), (byte) (95 + 5), (byte) (82 + 23), 110,
                    (byte) (36 + 67)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (3 + 66), 83},
                    StandardCharsets.UTF_8));
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) (key << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(desKey);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            int count = 1;
            for (int idx = 0; idx < count; idx++) {
                switch (idx) {
                    case 0:
                        encodedStrings[0] = TextCodec.decodeEntry("\u04ae\u0495\u04d7\u04b0\u04b3\u04af\u04d0\u04a2\u04b2\u04b6\u04d9\u04b4\u04b1\u04a8\u04a2\u04a7\u04e0\u04bf\u04a8\u04bb\u04c7\u04d9\u04da\u04cf\u04ea\u04c2\u04be\u04ef\u04e1\u04c3\u04ed\u04c3",
                                (byte) 58, 67);
                        encodedStrings[1] = EntryCodec.decode("\u04ae\u0495\u04d7\u04b0\u04b3\u04af\u04d0\u04a2\u04b2\u04b6\u04d9\u04b4\u04b1\u04a8\u04a2\u04a7\u04e0\u04bf\u04a8\u04bb\u04c7\u04d9\u04da\u04cf\u04ea\u04c2\u04be\u04ef\u04e1\u04c3\u04ed\u04c3",
                                (byte) 58, 67);
                        encodedStrings[2] = PayloadCodec.decode("\u013e\u0125\u0167\u0140\u0143\u013f\u0160\u0132\u0142\u0146\u0169\u0144\u0141\u0138\u0132\u0137\u0170\u014f\u0138\u014b\u0157\u0169\u016a\u015f\u017a\u0152\u014e\u017f\u0171\u0153\u017d\u0153",
                                (byte) 58, 65);
                        break;
                    case 1:
                        encodedStrings[0] = ValueCodec.decode("\u013e\u0125\u0167\u0140\u0143\u013f\u0160\u0132\u0142\u0146\u0169\u0144\u0141\u0138\u0132\u0137\u0170\u014f\u0138\u014b\u0157\u015f\u015c\u0163\u013b\u015c\u0156\u0181\u017a\u0155\u0145\u0149\u017c\u016c\u0184\u0166\u0147\u0190\u018b\u0182\u016b\u0196\u0180\u015b",
                                (byte) 58, 65);
                        encodedStrings[1] = RecordCodec.decode("\u04ae\u0495\u04d7\u04b0\u04b3\u04af\u04d0\u04a2\u04b2\u04b6\u04d9\u04b4\u04b1\u04a8\u04a2\u04a7\u04e0\u04bf\u04a8\u04bb\u04c7\u04c9\u04db\u04f2\u04d0\u04e6\u04e6\u04f8\u04b3\u04c7\u04f2\u04fc",
                                (byte) 58, 67);
                        encodedStrings[2] = BlockCodec.decode("\u013e\u0125\u0167\u0140\u0143\u013f\u0160\u0132\u0142\u0146\u0169\u0144\u0141\u0138\u0132\u0137\u0170\u014f\u0138\u014b\u0157\u016d\u015f\u016f\u016d\u0186\u0173\u0152\u0189\u0189\u0156\u0156\u018a\u015b\u018d\u018a\u0165\u0182\u0182\u0153\u0160\u0165\u0188\u015b",
                                (byte) 58, 66);
                        break;
                    case 2:
                        encodedStrings[0] = StringCodec.decodeEntry("\u0149\u016d\u015b\u014a\u0122\u0167\u014e\u0161\u015d\u0148\u0154\u0136\u0151\u0177\u014d\u012d\u016c\u0158\u0148\u015b\u0158\u015e\u0156\u0181\u015b\u014d\u0145\u0158\u0143\u0161\u0168\u0141",
                                (byte) 58, 66);
                        break;
                    case 4:
                        encodedStrings[0] = LineCodec.decode("\u016b\u013f\u013a\u0162\u014e\u014b\u015b\u0140\u0173\u0168\u0145\u014b\u0179\u0166\u0158\u0154\u0144\u0136\u0177\u0167\u014a\u0159\u0146\u0147",
                                (byte) 58, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public void reset() {
        if (task != null) {
            task.cancel();
        }
        verified = verifiedBit != 0;
    }
    private boolean verified;

    @Override
    public boolean isVerified() {
        return verified;
    }

    public ScheduledSession schedule(VelocityLoader loader) {
        if (task != null) {
            throw new IllegalStateException(decodeFirst(keyA, seedA));
        }
        task = loader.getServer().getScheduler().buildTask(loader, body).schedule();
        return this;
    }

    public ScheduledSession scheduleRepeating(VelocityLoader loader, long delay, long repeat, TimeUnit unit) {
        if (task != null) {
            throw new IllegalStateException(decodeSecond(keyB, seedB));
        }
        task = loader.getServer().getScheduler().buildTask(loader, body).delay(delay, unit).repeat(repeat, unit).schedule();
        return this;
    }

    public ScheduledSession scheduleDelayed(VelocityLoader loader, long delay, TimeUnit unit) {
        if (task != null) {
            throw new IllegalStateException(decodeThird(keyC, seedC));
        }
        task = loader.getServer().getScheduler().buildTask(loader, body).delay(delay, unit).schedule();
        return this;
    }

    private static int frameIndexA = 2;

    ScheduledSession(JobTracker tracker, Consumer<BotSession2> body) {
        // Remembers where this session was created.
        StackTraceElement caller = new Exception().getStackTrace()[frameIndexB];
        this.location = caller.toString();
        this.body = () -> {
            try {
                tracker.register(this);
                body.accept(this);
            } finally {
                tracker.release(this);
            }
        };
    }

    private static int frameIndexB = 2;

    // Resolved by name from the bootstrap method c.
    private static String a(int index, long decryptionKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = decryptionKey ^ 0x65L ^ 0xc7646f78d05876eL;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (29 + 40), (byte) (37 + 46),
                        (byte) (9 + 38), (byte) (2 + 65), (byte) (11 + 55), (byte) (59 + 8), (byte) (17 + 30),
                        (byte) (79 + 1), (byte) (16 + 59), (byte) (51 + 16), (byte) (11 + 72), 53, (byte) (24 + 56),
                        (byte) (58 + 39), (byte) (9 + 91), (byte) (53 + 47), (byte) (60 + 45), (byte) (40 + 70),
                        (byte) (83 + 20)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (60 + 23)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(NoticeCodec.decode("\u0166\u0173\u0172\u0135\u0175\u0171\u016c\u0175\u0180\u016f\u013c\u016f\u017d\u0184\u017a\u0174\u0182\u0188\u0144\u04b6\u04da\u04d5\u04cd\u04dd\u04d5\u04da\u04bd\u04d6\u04d4\u04c8",
                        (byte) 66, 66));
            }
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) (key << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(desKey);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    @Generated
    ScheduledSession(Runnable body, String location) {
        this.body = body;
        this.location = location;
    }

    private static final int keyA = 0;
    private static final long seedA = Long.reverse(5171193807136223225L);
    private static final int keyB = 2;
    private static final long seedB = Long.reverse(5171193807136223225L);
    private static final int keyC = 1;
    private static final long seedC = Long.reverse(5171193807136223225L);
    private static final int verifiedBit = 1;
    static {
        initStrings();
    }

    private static String decodeFirst(int p1, long p2) {
    CallSiteLinkage state = CallSiteLinkage.cells.get(0);
    if (state == null) {
        try {
            state = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
        } catch (LinkageError error) {
            state = CallSiteLinkage.keep(0, null, error);
        }
    }
    try {
        return (String) ((CallSite) state.get()).getTarget().invokeExact(p1, p2);
    } catch (Throwable thrown) {
        throw CallSiteLinkage.pass(thrown);
    }
}

    private static String decodeSecond(int p1, long p2) {
        CallSiteLinkage state = CallSiteLinkage.cells.get(2);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeThird(int p1, long p2) {
        CallSiteLinkage state = CallSiteLinkage.cells.get(3);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage state = CallSiteLinkage.cells.get(1);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ScheduledSession.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                state = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) state.get();
    }

    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(ScheduledSession.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCodec.decode("\u0506\u0528\u052a\u050a\u052e\u054d\u0545\u055b\u0547\u0516\u0554\u054a\u0558\u0552\u051b\u0540\u0562\u0561\u0559\u055f\u0559\u052e", (byte) 99, 68), ScheduledSession.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextCodec.decode("\u01a8\u01b5\u01b4\u0177\u01b7\u01b3\u01ae\u01b7\u01c2\u01b1\u017e\u01b1\u01bf\u01c6\u01bc\u01b6\u01c4\u01ca\u0186\u04f8\u051c\u0517\u050f\u051f\u0517\u051c\u04ff\u0518\u0516\u050a\u019d", (byte) 99, 65) + name + MessageCodec.decode("\u0559", (byte) 99, 70) + type.toString(), e);
        }
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... pieces) {
            try {
                Object out = bootstrap.invokeWithArguments(pieces);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) out).getTarget().type().equals(pieces[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... pieces) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) pieces[2]).invoke(bootstrap.invokeWithArguments(pieces));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                out = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(ex.getMessage());
            }
            out.initCause(ex.getCause() == null ? ex : ex.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
