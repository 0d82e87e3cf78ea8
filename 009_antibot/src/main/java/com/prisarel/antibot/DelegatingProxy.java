package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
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

import lombok.Generated;

public class DelegatingProxy implements PluginWrapper<Object>, BaseSender {

    protected PluginWrapper<?> delegate;

    @Override
    public File getFile() {
        return delegate.getFile();
    }

    public StorageLocation[] getEntries() {
        return delegate.getConsole().getEntries();
    }

    @Override
    public ChannelHandler2 getConsole() {
        return delegate.getConsole();
    }

    @Override
    public TaskScheduler2 getLogger2() {
        return delegate.getLogger2();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public <T extends DelegatingProxy> T getServer() {
        return (T) this;
    }

    @Override
    public <T> T getDelegate2() {
        return (T) this.delegate;
    }

    @Override
    public Object getOption(int i) {
        return delegate.getOption(i);
    }

    @Override
    public Object getPlugin() {
        return delegate.getPlugin();
    }

    @Override
    public String toString() {
        return delegate.getName2() + toStringPart0(flags & mask, seedA) + delegate.getVersion()
                + (delegate.getPermissions() == null ? toStringPart1(indexE, seedB ^ seedC)
                        : toStringPart2(indexH, seedD ^ seedE) + delegate.getPermissions().getName()
                                + toStringPart3(indexK & maskL, seedF));
    }

    @Override
    public String getVersion() {
        return delegate.getVersion();
    }

    @Override
    public void registerListener(ChatMessageType2 listener, ChatMessageType2... listeners) {
        delegate.registerListener(listener, listeners);
    }

    @Override
    public void reload() {
        delegate.reload();
    }

    @Override
    public void sendMessage(CachedLookup<?> check, CachedLookup<?>... checks) {
        delegate.sendMessage(check, checks);

    }

    public void tick() {
    }

    @Override
    public AntiBotLogger getServerInfo() {
        return delegate.getServerInfo();
    }

    void setDelegate(PluginWrapper<?> delegate) {
        this.delegate = delegate;
    }

    @Override
    public AntiBotCacheLoader getDelegate() {
        return this.delegate.getDelegate();
    }

    @Override
    public String getName2() {
        return this.delegate.getName2();
    }

    @Override
    public boolean isActive() {
        return delegate.isActive();
    }

    public void onLoad() {
    }

    @Override
    public PluginHandler getHandler() {
        return delegate.getHandler();
    }

    private static int mask;

    private static int flags = 0 >>> 147 | 0 << ~147 + 1;

    private static int capacity;

    private static int indexE;

    private static int indexH;

    private static int indexK;

    private static int maskL;

    private static int bootstrapCount;

    private static long seedA;

    private static long seedB;

    private static long seedC;

    private static long seedD;

    private static long seedE;

    private static long seedF;

    private static String[] encryptedStrings;

    private static String[] decryptedStrings;

    private static long cipherKey;

    @Override
    public EncodedMessage getCommandMap() {
        return delegate.getCommandMap();
    }

    // Decrypts the string at the given index once and caches the result.
    private static String a(int index, long keyPart)
            throws InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        long key = keyPart ^ 0x58L ^ 0x6df32c5efd137cbfL;
        if (decryptedStrings[index] == null) {
            final Cipher decrypt;
            final SecretKeyFactory factory;
            try {
                decrypt = Cipher.getInstance(new String(new byte[] {(byte) (53 + 15), (byte) (48 + 21), 83,
                        (byte) (10 + 37), (byte) (20 + 47), (byte) (13 + 53), (byte) (55 + 12), (byte) (38 + 9),
                        (byte) (70 + 10), (byte) (36 + 39), (byte) (18 + 49), (byte) (73 + 10), (byte) (52 + 1),
                        (byte) (34 + 46), (byte) (64 + 33), 100, (byte) (7 + 93), (byte) (46 + 59), (byte) (103 + 7),
                        (byte) (63 + 40)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {(byte) (24 + 44), 69, (byte) (42 + 41)},
                        StandardCharsets.UTF_8));
            } catch (Exception fatal) {
                throw new RuntimeException(
                        StringDecoderB.A(
                                "\u0150\u015d\u015c\u011f\u015f\u015b\u0156\u015f\u016a\u0159\u0126\u0159\u0167\u016e\u0164\u015e\u016c\u0172\u012e\u04c9\u0494\u04c9\u04c2\u04aa\u04c2\u04c2\u04cd\u04c5\u04bc",
                                (byte) 55, 65));
            }
            byte[] data = new byte[8];
            data[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                data[i] = (byte) (key << i * 8 >>> 56);
            }
            decrypt.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(data)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(decrypt.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap that binds each call site to the string decryption method.
    private static Object d(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    caller.findStatic(
                            DelegatingProxy.class,
                            new String(new byte[] {97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoderC.C(
                                            "\u04f1\u0513\u0515\u04f5\u0519\u0538\u0530\u0546\u0532\u0501\u053f\u0535\u0543\u053d\u0506\u052b\u054d\u054c\u0544\u054a\u0544\u0519",
                                            (byte) 92,
                                            67),
                                    DelegatingProxy.class.getClassLoader()))
                            .asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(
                    StringDecoderA5.B("\u019a\u01a7\u01a6\u0169\u01a9\u01a5\u01a0\u01a9\u01b4\u01a3\u0170\u01a3\u01b1\u01b8\u01ae\u01a8\u01b6\u01bc\u0178\u0513\u04de\u0513\u050c\u04f4\u050c\u050c\u0517\u050f\u0506\u018e",
                            (byte) 92,
                            66)
                            + name
                            + StringDecoderC3.A("\u0171", (byte) 92, 65)
                            + type.toString(),
                    ex);
        }
    }

    static {
        mask = Integer.reverse(-1);
        seedA = Long.reverse(1173893190037446109L);
        indexE = (256 >>> 168 | 256 << ~168 + 1) & ~0;
        seedB = Long.reverse(741547625809878493L);
        seedC = Long.reverse(1873497444986126336L);
        indexH = (4 >>> 193 | 4 << -193) & ~0;
        seedD = Long.reverse(741547625809878493L);
        seedE = Long.reverse(1873497444986126336L);
        indexK = (3072 >>> 74 | 3072 << ~74 + 1) & ~0;
        maskL = -1 >>> 238 | -1 << -238;
        seedF = Long.reverse(1173893190037446109L);
        capacity = (512 >>> 7 | 512 << ~7 + 1) & ~0;
        bootstrapCount = Integer.reverse(536870912);
        decryptedStrings = new String[capacity];
        encryptedStrings = new String[bootstrapCount];
        initStrings();
    }

    private static void initStrings() {
        try {
            cipherKey = -4919771234800938416L;
            long key = cipherKey ^ 0x6df32c5efd137cbfL;
            final Cipher decrypt = Cipher.getInstance(new String(new byte[] {(byte) (26 + 42), (byte) (14 + 55),
                    (byte) (65 + 18), (byte) (18 + 29), 67, (byte) (54 + 12), (byte) (49 + 18), (byte) (45 + 2),
                    (byte) (57 + 23), (byte) (63 + 12), (byte) (23 + 44), (byte) (17 + 66), (byte) (29 + 24),
                    (byte) (9 + 71), (byte) (38 + 59), (byte) (46 + 54), (byte) (11 + 89), 105, (byte) (65 + 45),
                    (byte) (70 + 33)}, StandardCharsets.UTF_8));
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {68, 69, (byte) (72 + 11)},
                    StandardCharsets.UTF_8));
            byte[] data = new byte[8];
            data[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                data[i] = (byte) (key << i * 8 >>> 56);
            }
            decrypt.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(data)), new IvParameterSpec(new byte[8]));
            int BATCH_COUNT = 1;
            for (int i = 0; i < BATCH_COUNT; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] =
                                StringDecoderB5.E(
                                        "\u052a\u054d\u0543\u056e\u0546\u0554\u0569\u0533\u056c\u056b\u0563\u053e",
                                        (byte) 58,
                                        69);
                        encryptedStrings[1] =
                                StringDecoderD2.E(
                                        "\u054c\u0542\u0547\u0564\u053c\u054b\u054b\u0569\u0564\u054a\u0551\u053e",
                                        (byte) 58,
                                        69);
                        encryptedStrings[2] =
                                StringDecoderN.D(
                                        "\u04c8\u04ac\u04bd\u04b0\u04b7\u04a0\u04d6\u04a1\u04c5\u04a1\u04ba\u04be\u04bb\u04d8\u04d3\u04cb\u04a6\u04eb\u04b6\u04bb\u04de\u04ef\u04b6\u04b7",
                                        (byte) 58,
                                        68);
                        encryptedStrings[3] =
                                StringDecoderB5.F(
                                        "\u056b\u0571\u0551\u056f\u053f\u0565\u053e\u0570\u0568\u0554\u0555\u053e",
                                        (byte) 58,
                                        70);
                        break;
                    case 1:
                        encryptedStrings[0] =
                                StringDecoderB5.A(
                                        "\u0165\u012a\u016d\u0125\u015a\u0168\u012b\u016f\u013d\u0173\u016c\u013b",
                                        (byte) 58,
                                        65);
                        encryptedStrings[1] =
                                StringDecoderE.D(
                                        "\u04af\u04ba\u04ad\u049e\u04d4\u049a\u04a1\u0499\u04d1\u04a1\u04c2\u04ab",
                                        (byte) 58,
                                        68);
                        encryptedStrings[2] =
                                StringDecoderB5.C(
                                        "\u04c8\u04ac\u04bd\u04b0\u04b7\u04a0\u04d6\u04a1\u04c5\u04a1\u04bd\u04d9\u04a7\u04bb\u04e7\u04dd\u04a5\u04cc\u04ad\u04da\u04c5\u04b9\u04b6\u04b7",
                                        (byte) 58,
                                        67);
                        encryptedStrings[3] =
                                StringDecoderB.F(
                                        "\u0521\u0539\u052c\u052c\u0529\u054f\u0563\u0553\u0531\u0564\u056f\u053e",
                                        (byte) 58,
                                        70);
                        break;
                    case 2:
                        encryptedStrings[0] =
                                StringDecoderB4.D(
                                        "\u04bb\u04d7\u0495\u04c8\u04dd\u04b0\u04af\u04d1\u049e\u04c0\u04da\u04b2\u04a3\u04d2\u04a2\u04ab\u04d9\u04da\u04ea\u04a7\u04ea\u04b9\u04b6\u04b7",
                                        (byte) 58,
                                        68);
                        break;
                    case 4:
                        encryptedStrings[0] =
                                StringDecoderC2.B(
                                        "\u012a\u012a\u015f\u016f\u014f\u012e\u0124\u0162\u015e\u014e\u0174\u0132\u012f\u014d\u014e\u0173\u0132\u0148\u017d\u017f\u0176\u017f\u015b\u0143\u0159\u013d\u0171\u0160\u0178\u0168\u0189\u0175",
                                        (byte) 58,
                                        66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable fatal) {
            throw rethrow(fatal);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Generated
    public DelegatingProxy() {

    }

    private static final class CallSiteLinker {

        final Object value;
        final LinkageError error;
        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static final AtomicReferenceArray<CallSiteLinker> cells =
                new AtomicReferenceArray<CallSiteLinker>(5);

        static CallSiteLinker keep(
                int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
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
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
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

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker lazy = CallSiteLinker.cells.get(1);
        if (lazy == null) {
            try {
                lazy = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(DelegatingProxy.class, "d", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                lazy = CallSiteLinker.keep(1, null, CallSiteLinker.failure(thrown));
            } catch (LinkageError thrown) {
                lazy = CallSiteLinker.keep(1, null, thrown);
            }
        }
        return (MethodHandle) lazy.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType partType() {
        Class<?>[] parameters = new Class[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String toStringPart0(int index, long keyPart) {
        CallSiteLinker lazy = CallSiteLinker.cells.get(0);
        if (lazy == null) {
            try {
                lazy = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", partType()), null);
            } catch (LinkageError thrown) {
                lazy = CallSiteLinker.keep(0, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) lazy.get()).getTarget().invokeExact(index, keyPart);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String toStringPart1(int index, long keyPart) {
        CallSiteLinker lazy = CallSiteLinker.cells.get(2);
        if (lazy == null) {
            try {
                lazy = CallSiteLinker.keep(2,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", partType()), null);
            } catch (LinkageError thrown) {
                lazy = CallSiteLinker.keep(2, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) lazy.get()).getTarget().invokeExact(index, keyPart);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String toStringPart2(int index, long keyPart) {
        CallSiteLinker lazy = CallSiteLinker.cells.get(3);
        if (lazy == null) {
            try {
                lazy = CallSiteLinker.keep(3,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", partType()), null);
            } catch (LinkageError thrown) {
                lazy = CallSiteLinker.keep(3, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) lazy.get()).getTarget().invokeExact(index, keyPart);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String toStringPart3(int index, long keyPart) {
        CallSiteLinker lazy = CallSiteLinker.cells.get(4);
        if (lazy == null) {
            try {
                lazy = CallSiteLinker.keep(4,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", partType()), null);
            } catch (LinkageError thrown) {
                lazy = CallSiteLinker.keep(4, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) lazy.get()).getTarget().invokeExact(index, keyPart);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
}
