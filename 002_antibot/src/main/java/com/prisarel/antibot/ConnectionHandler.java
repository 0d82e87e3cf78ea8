package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.ReadTimeoutException;

import java.io.IOException;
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

import javax.annotation.Nonnull;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionHandler extends ChannelGuardHandler {

    private final ConnectionChecker server;

    public ConnectionChecker getServer() {
        return server;
    }

    @Override
    public void channelActive(@Nonnull ChannelHandlerContext ctx) {
        if (this.listener == null) {
            this.session = new ChannelWrapper2(ctx.channel());
            this.setListener(new AntiBotHandler(this.server.getPublicKey(), this));
        }
    }

    @Override
    public void channelInactive(@Nonnull ChannelHandlerContext ctx) {
        this.setListener(null);
        this.server.reset();
    }

    @Override
    public void handleError(ChannelHandlerContext ctx, Throwable throwable) {
        boolean debugMode = ConsoleLogger.isDebugEnabled();
        if (throwable instanceof ReadTimeoutException) {
            if (debugMode) {
                ConsoleLogger.debug(readTimeoutText(cipherSlotC2, cipherKeyH ^ cipherKeyI), new Object[cipherSlotJ]);
            }
            return;
        }

        if (throwable instanceof IOException) {
            if (debugMode) {
                ConsoleLogger.debug(ioErrorPrefix(cipherSlotW, cipherKeyX) + throwable.getClass().getSimpleName() + ioErrorTypeSeparator(cipherSlotY, cipherKeyZ ^ cipherKeyAa) + throwable.getMessage() + ioErrorMessageSeparator(cipherSlotAb, cipherKeyAc) + this.getListener().getClass().getName() + ioErrorSuffix(cipherSlotAd, cipherKeyAe ^ cipherKeyAf), new Object[cipherSlotAg]);
            }
            return;
        }
        ConsoleLogger.error(errorPrefix(cipherSlotK, cipherKeyL ^ cipherKeyM) + throwable.getClass().getSimpleName() + errorTypeSeparator(cipherSlotN, cipherKeyO) + throwable.getMessage() + errorMessageSeparator(cipherSlotP, cipherKeyQ ^ cipherKeyR) + this.getListener().getClass().getName() + errorSuffix(cipherSlotS, cipherKeyT ^ cipherKeyU), throwable, new Object[cipherSlotV]);
    }

    public ConnectionHandler(ConnectionChecker server) {
        this.server = server;
    }

    private static long cipherKeyE;

    private static int cipherSlotC2 = Integer.reverse(0);

    private static long cipherKeyH;

    private static long cipherKeyI;

    private static int cipherSlotJ;

    private static int cipherSlotK;

    private static long cipherKeyL;

    private static long cipherKeyM;

    private static int cipherSlotN;

    private static long cipherKeyO;

    private static int cipherSlotP;

    private static long cipherKeyQ;

    private static long cipherKeyR;

    private static int cipherSlotS;

    private static long cipherKeyT;

    private static long cipherKeyU;

    private static int cipherSlotV;

    private static int cipherSlotW;

    private static long cipherKeyX;

    private static int cipherSlotY;

    private static long cipherKeyZ;

    private static long cipherKeyAa;

    private static int cipherSlotAb;

    private static long cipherKeyAc;

    private static int cipherSlotAd;

    private static long cipherKeyAe;

    private static long cipherKeyAf;

    private static int cipherSlotAg;

    private static int decryptTableSize;

    private static int decryptCacheSize;

    private static String[] decryptCache;

    private static String[] encryptedStrings;

    // Decrypts the string at the given index once and caches the result.
    private static String a(int ordinal, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 0x53L ^ 0x6e6c196362bc03f1L;
        if (decryptCache[ordinal] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextPool.decode("", (byte) 14, 68));
            }
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                bytes[i] = (byte) ((key << i * 8) >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            decryptCache[ordinal] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[ordinal])), StandardCharsets.UTF_8);
        }
        return decryptCache[ordinal];
    }

    private static void initStrings() {
        try {
            cipherKeyE = -1358872758813757177L;
            long key = cipherKeyE ^ 0x6e6c196362bc03f1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                bytes[i] = (byte) ((key << i * 8) >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int i = 0; i < passes; ++i) {
                switch(i) {
                case 0:
                    encryptedStrings[0] = TextStore.resolve("", (byte) 91, 69);
                    encryptedStrings[1] = TextVault.fetch("", (byte) 91, 67);
                    encryptedStrings[2] = TextBank.lookup("", (byte) 91, 70);
                    encryptedStrings[3] = TextVault.load("", (byte) 91, 65);
                    encryptedStrings[4] = TextCache.load("", (byte) 91, 65);
                    encryptedStrings[5] = TextTable.resolve("", (byte) 91, 69);
                    encryptedStrings[6] = TextSource.load("", (byte) 91, 65);
                    encryptedStrings[7] = TextArchive.read("", (byte) 91, 66);
                    encryptedStrings[8] = TextStore.resolve("", (byte) 91, 69);
                    break;

                case 1:
                    encryptedStrings[0] = TextRegistry.load("", (byte) 91, 65);
                    encryptedStrings[1] = TextVault.lookup("", (byte) 91, 70);
                    encryptedStrings[2] = TextBundle.resolve("", (byte) 91, 69);
                    encryptedStrings[3] = TextArchive.decode("", (byte) 91, 68);
                    encryptedStrings[4] = TextVault.lookup("", (byte) 91, 70);
                    encryptedStrings[5] = TextCache.decode("", (byte) 91, 68);
                    encryptedStrings[6] = TextBundle.decode("", (byte) 91, 68);
                    encryptedStrings[7] = TextLedger.decode("", (byte) 91, 68);
                    encryptedStrings[8] = TextRepository.read("", (byte) 91, 66);
                    break;

                case 2:
                    encryptedStrings[0] = TextBank.resolve("", (byte) 91, 69);
                    break;

                case 4:
                    encryptedStrings[0] = TextIndex.fetch("", (byte) 91, 67);
                    break;

                default:
                    break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Call-site indices and keys are stored in rotated or bit-reversed form.
    static {
        cipherKeyH = Long.reverse(-2265645039289228105L);
        cipherKeyI = Long.reverse(-3891110078048108544L);
        cipherSlotJ = (0 >>> 113 | 0 << ~113 + 1) & ~0;
        cipherSlotK = (1 >>> 128 | 1 << ~128 + 1) & ~0;
        cipherKeyL = Long.reverse(-2265645039289228105L);
        cipherKeyM = Long.reverse(-3891110078048108544L);
        cipherSlotN = 16777216 >>> 55 | 16777216 << ~55 + 1;
        cipherKeyO = Long.reverse(3066616919517439159L);
        cipherSlotP = Integer.reverse(-1073741824);
        cipherKeyQ = Long.reverse(-2265645039289228105L);
        cipherKeyR = Long.reverse(-3891110078048108544L);
        cipherSlotS = Integer.reverse(536870912);
        cipherKeyT = Long.reverse(-2265645039289228105L);
        cipherKeyU = Long.reverse(-3891110078048108544L);
        cipherSlotV = (0 >>> 0 | 0 << -0) & ~0;
        cipherSlotW = Integer.reverse(-1610612736);
        cipherKeyX = Long.reverse(3066616919517439159L);
        cipherSlotY = Integer.reverse(1610612736);
        cipherKeyZ = Long.reverse(-2265645039289228105L);
        cipherKeyAa = Long.reverse(-3891110078048108544L);
        cipherSlotAb = Integer.reverse(-536870912);
        cipherKeyAc = Long.reverse(3066616919517439159L);
        cipherSlotAd = 268435456 >>> 121 | 268435456 << -121;
        cipherKeyAe = Long.reverse(-2265645039289228105L);
        cipherKeyAf = Long.reverse(-3891110078048108544L);
        cipherSlotAg = Integer.reverse(0);
        decryptTableSize = (-2147483644 >>> 63 | -2147483644 << -63) & ~0;
        decryptCacheSize = (1179648 >>> 17 | 1179648 << -17) & ~0;
        decryptCache = new String[decryptTableSize];
        encryptedStrings = new String[decryptCacheSize];
        initStrings();
    }

    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            java.lang.invoke.CallSite site;
            MethodType fromMethodDescriptorString = MethodType.fromMethodDescriptorString(
                    TextLedger.lookup("", (byte) 97, 70),
                    ConnectionHandler.class.getClassLoader());
            site = new MutableCallSite(lookup.findStatic(ConnectionHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8), fromMethodDescriptorString).asType(type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(TextCatalog.decode("", (byte) 97, 68) + name + TextArchive.decode("", (byte) 97, 68) + type.toString(), e);
        }

    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            CallSiteLinkage next = new CallSiteLinkage(value, error);
            cells.compareAndSet(cell, null, next);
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
                Object linkage = bootstrap.invokeWithArguments(arguments);
                if (!(linkage instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) linkage).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return linkage;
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
                Object result = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(result);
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
            LinkageError error;
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof java.lang.IllegalAccessException) {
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

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        //noinspection unchecked
        throw (T) t;
    }

    // Each of the following links its own call site, bound through bootstrap to a(int, long).
    private static String readTimeoutText(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(ConnectionHandler.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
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

    private static String errorPrefix(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String errorTypeSeparator(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String errorMessageSeparator(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String errorSuffix(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String ioErrorPrefix(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String ioErrorTypeSeparator(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String ioErrorMessageSeparator(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String ioErrorSuffix(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
