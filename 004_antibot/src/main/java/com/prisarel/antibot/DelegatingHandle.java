package com.prisarel.antibot;

import java.io.File;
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class DelegatingHandle implements BotPlugin<Object>, ValueSupplier {
    protected BotPlugin<?> delegate;

    void setDelegate(BotPlugin<?> delegate) {
        this.delegate = delegate;
    }

    @Override
    public AntiBotBootstrap sink() {
        return delegate.sink();
    }

    public BootstrapEntry[] getEntries() {
        return delegate.sink().getEntries();
    }

    @Override
    public void addTargets(AbstractAntiBotCheck<?> first, AbstractAntiBotCheck<?>... extra) {
        delegate.addTargets(first, extra);
    }

    @Override
    public <T extends DelegatingHandle> T getEngine() {
        return (T) this;
    }

    @Override
    public String getName2() {
        return delegate.getName2();
    }

    @Override
    public File getFile() {
        return delegate.getFile();
    }

    @Override
    public String getVersion() {
        return delegate.getVersion();
    }

    @Override
    public MessageLogger2 getLogHandler() {
        return delegate.getLogHandler();
    }

    @Override
    public MessageHandler getSettingsSection() {
        return delegate.getSettingsSection();
    }

    @Override
    public TaskScheduler2 getConfigSection() {
        return delegate.getConfigSection();
    }

    @Override
    public ServerBridge getBridge() {
        return delegate.getBridge();
    }

    @Override
    public <T> T isEnabled2() {
        return (T) delegate;
    }

    @Override
    public Object getValue(int index) {
        return delegate.getValue(index);
    }

    @Override
    public Object getPlugin() {
        return delegate.getPlugin();
    }

    @Override
    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    @Override
    public void reload() {
        delegate.reload();
    }

    @Override
    public void addItems(ChatMessageType2 item, ChatMessageType2... items) {
        delegate.addItems(item, items);
    }

    @Override
    public CipherStrings getSource() {
        return delegate.getSource();
    }

    @Override
    public String toString() {
        return delegate.getName2() + concatPart0(zeroValue, keyTwo ^ keyThree) + delegate.getVersion()
                + (delegate.getDescription() == null
                        ? concatPart1(maskA & maskB, keyFour)
                        : concatPart2(maskC & maskD, keyFive) + delegate.getDescription().getText()
                                + concatPart3(shiftE, keySix));
    }
    public void stopCore() {

    }

    public void onShutdown() {

    }

    public void onDisableCore() {

    }

    public void createStrategyArray() {
    }
    @Generated
    public DelegatingHandle() {
    }
    private static int zeroValue;
    private static int maskA;
    private static int maskB;
    private static int maskC;
    private static int maskD;
    private static int shiftE;
    private static long keyOne;
    private static long keyTwo;
    private static long keyThree;
    private static long keyFour;
    private static long keyFive;
    private static long keySix;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static int decodedStringCount;
    private static int encodedStringCount;

    static {
        zeroValue = Integer.reverse(0);
        keyTwo = Long.reverse(7177083020052281658L);
        keyThree = Long.reverse(-4323455642275676160L);
        maskA = (2 >>> 33 | 2 << -33) & ~0;
        maskB = Integer.reverse(-1);
        keyFour = Long.reverse(-6369744659078170310L);
        maskC = (33554432 >>> 120 | 33554432 << ~120 + 1) & ~0;
        maskD = (-1 >>> 83 | -1 << ~83 + 1) & ~0;
        keyFive = Long.reverse(-6369744659078170310L);
        shiftE = 1610612736 >>> 61 | 1610612736 << ~61 + 1;
        keySix = Long.reverse(-6369744659078170310L);
        decodedStringCount = (8 >>> 97 | 8 << -97) & ~0;
        encodedStringCount = Integer.reverse(536870912);
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        reset();
    }

    private static void reset() {
        {
            try {
                keyOne = 6673259019902671302L;
                long key = (keyOne ^ 0x9355002e53205b18L);
                Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (55 + 13), (byte) (26 + 43),
                        (byte) (80 + 3), (byte) (16 + 31), (byte) (11 + 56), (byte) (53 + 13), (byte) (65 + 2),
                        (byte) (14 + 33), 80, (byte) (10 + 65), (byte) (21 + 46), (byte) (11 + 72), (byte) (4 + 49),
                        (byte) (30 + 50), (byte) (13 + 84), (byte) (51 + 49), (byte) (5 + 95), (byte) (8 + 97), 110,
                        (byte) (98 + 5)}, StandardCharsets.UTF_8));
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68,(byte)69,
                        (byte)83}, StandardCharsets.UTF_8));
                byte[] keyInBytes = new byte[8];
                keyInBytes[0] = (byte)(key >>> 56);
                for (int index = 1; index < 8; index++) {
                    long count = (long)key;
                    long shiftedKey = (long)(count << (8 * index));
                    keyInBytes[index] = (byte)(shiftedKey >>> 56);
                }

                SecretKey key2 = keyFactory.generateSecret(new DESKeySpec(keyInBytes));
                IvParameterSpec ivSpec = new IvParameterSpec(new byte[(byte)8]);
                cipher.init(2, key2, ivSpec);
                int offset = 1;
                for (int x = 0; x < offset; x++) {
                    switch (x) {
                        case 0:
                            encodedStrings[0] = ConfigStringD.decode("\u01b2\u01b2\u0185\u01b9\u017a\u01bd\u019e\u017e\u01bc\u017f\u0183\u0189",
                                    (byte) 97, 66);
                            encodedStrings[1] = EncodedStrings13.reveal("\u051e\u051d\u051d\u0524\u052e\u0513\u0523\u0557\u054b\u0543\u053b\u0520",
                                    (byte) 97, 68);
                            encodedStrings[2] = CipherStringDecryptor.decipher("\u01a3\u01b4\u0173\u01b0\u0198\u0198\u01b7\u01c2\u01bd\u017d\u019b\u0195\u01b9\u0182\u01b9\u01a4\u01c8\u01ab\u017e\u01a8\u01cd\u01bd\u0194\u0195",
                                    (byte) 97, 65);
                            encodedStrings[3] = EncodedStrings01.decode("\u01b5\u0198\u01bb\u01ab\u0179\u019d\u0176\u01ac\u01b6\u01b6\u01ae\u0189",
                                    (byte) 97, 66);
                            break;
                        case 1:
                            encodedStrings[0] = EncodedStrings06.decode("\u01b5\u018b\u0193\u01b0\u017e\u019a\u017e\u01ad\u01ac\u01c4\u0183\u0189",
                                    (byte) 97, 66);
                            encodedStrings[1] = ArrayDecoder.unmask("\u0565\u0573\u0588\u0597\u058b\u0579\u0572\u058d\u056b\u0556\u055b\u0565",
                                    (byte) 97, 70);
                            encodedStrings[2] = BootstrapTextsD.unmask("\u057f\u0590\u054f\u058c\u0574\u0574\u0593\u059e\u0599\u0559\u0574\u0598\u0580\u0559\u0590\u0581\u0591\u05a7\u0598\u05aa\u0565\u0599\u0570\u0571",
                                    (byte) 97, 70);
                            encodedStrings[3] = BootstrapTextsD.decode("\u018f\u01b3\u018b\u0192\u01bc\u01b0\u01b6\u0190\u0197\u017d\u01b6\u0189",
                                    (byte) 97, 66);
                            break;
                        case 2:
                            encodedStrings[0] = BootstrapTextsD.decode("\u01ac\u0173\u018d\u0191\u0178\u01bc\u01b2\u01bf\u01aa\u0190\u019b\u019e\u0185\u01a5\u01a7\u0198\u01a5\u01a2\u01c9\u01b8\u01ce\u01cd\u0194\u0195",
                                    (byte) 97, 66);
                            break;
                        case 4:
                            encodedStrings[0] = PathStringC.decipher("\u0195\u01b8\u01b7\u0187\u018e\u01aa\u017a\u01a2\u0191\u0199\u0191\u01af\u01c6\u01a6\u0188\u0183\u01a3\u01c5\u01cb\u01bc\u01ca\u0197\u0194\u0195",
                                    (byte) 97, 65);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }


    }

    // Bootstrap of the string call sites: binds each one to the static a(int, long).
    private static Object d(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(DelegatingHandle.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapDescriptorText.restore("\u051d\u053f\u0541\u0521\u0545\u0564\u055c\u0572\u055e\u052d\u056b\u0561\u056f\u0569\u0532\u0557\u0579\u0578\u0570\u0576\u0570\u0545",
                            (byte) 57, 69), DelegatingHandle.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessageText.decode("\u0154\u0161\u0160\u0123\u0163\u015f\u015a\u0163\u016e\u015d\u012a\u015d\u016b\u0172\u0168\u0162\u0170\u0176\u0132\u04cd\u0498\u04cd\u04c6\u04ae\u04c6\u04c6\u04d1\u04c9\u04c0\u0148",
                    (byte) 57, 66) + name + BootstrapMessagePart.unmask("\u052f", (byte) 57, 70)
                    + type.toString(), e);
        }
    }

    // Looked up by name from d(); decrypts encodedStrings[index] once and caches it.
    private static String a(int index,
                            long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long finalKey = (key ^ 35L ^ 0x9355002e53205b18L);
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (64 + 4), (byte) (48 + 21), (byte) (79 + 4),
                        (byte) (18 + 29), 67, (byte) (54 + 12), (byte) (5 + 62), (byte) (37 + 10), (byte) (44 + 36),
                        (byte) (54 + 21), (byte) (50 + 17), (byte) (58 + 25), (byte) (31 + 22), (byte) (73 + 7),
                        (byte) (10 + 87), (byte) (4 + 96), (byte) (45 + 55), (byte) (57 + 48), 110, (byte) (53 + 50)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherFailureText.decipher("\u018e\u019b\u019a\u015d\u019d\u0199\u0194\u019d\u01a8\u0197\u0164\u0197\u01a5\u01ac\u01a2\u019c\u01aa\u01b0\u016c\u0507\u04d2\u0507\u0500\u04e8\u0500\u0500\u050b\u0503\u04fa",
                        (byte) 86, 65));
            }

            byte[] keyInBytes = new byte[(byte)8];
            keyInBytes[0] = (byte)(finalKey >>> 56);
            for (int index2 = 1; index2 < 8; ++index2) {
                long current = (long)finalKey;
                long shifted = (long)(current << (8 * index2));
                keyInBytes[index2] = (byte)(shifted >>> 56);
            }

            SecretKey key2 = keyFactory.generateSecret(new DESKeySpec(keyInBytes));

            IvParameterSpec ivSpec = new IvParameterSpec(new byte[(byte)8]);
            cipher.init(2, key2, ivSpec);
            decodedStrings[index] =
                    new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }


        return decodedStrings[index];
    }

    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<CallSiteCache> array1 = CallSiteCache.cells;
        CallSiteCache cache = array1.get(1);
        if (cache == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cache = CallSiteCache.keep(1, lookup.findStatic(DelegatingHandle.class, "d", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }

       return (MethodHandle) cache.get();
    }

    private static String concatPart0(int i,
                                      long j) {
        AtomicReferenceArray<CallSiteCache> array = CallSiteCache.cells;
        CallSiteCache cache = array.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cache.get();
            String result = (String)site.getTarget().invokeExact(i, j);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String concatPart2(int i,
                                      long j) {
        AtomicReferenceArray<CallSiteCache> array = CallSiteCache.cells;
        CallSiteCache cache = array.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cache.get();
            String result = (String)site.getTarget().invokeExact(i, j);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String concatPart3(int i,
                                      long j) {
        AtomicReferenceArray<CallSiteCache> array = CallSiteCache.cells;
        CallSiteCache cache = array.get(4);

        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cache.get();
            String result = (String)site.getTarget().invokeExact(i, j);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String concatPart1(int i,
                                      long j) {
        AtomicReferenceArray<CallSiteCache> array = CallSiteCache.cells;
        CallSiteCache cache = array.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cache.get();
            String result = (String)site.getTarget().invokeExact(i, j);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType stringCallType() {
        Class[] parms = new Class[]{Integer.TYPE, Long.TYPE};
        MethodType result = MethodType.methodType(String.class, parms);
        return result;
    }

    private static MethodType bootstrapType() {
        Class[] parms = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType result = MethodType.methodType(Object.class, parms);
        return result;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    // Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on each use.
    private static final class CallSiteCache {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new CallSiteCache(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) result;
                if (!(site.getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle transformer = MethodHandles.identity((Class<?>) args[2]);
                Object result = bootstrap.invokeWithArguments(args);
                return transformer.invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                result = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(ex.getMessage());
            }
            result.initCause(ex.getCause() == null ? ex : ex.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
