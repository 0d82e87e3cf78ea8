package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.haproxy.HAProxyMessage;
import io.netty.handler.codec.haproxy.HAProxyProxiedProtocol;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ConnectionGuardHandler2 extends ChannelInboundHandlerAdapter implements NetworkConnection {
    NettyCodecContext session;
    private final Channel channel;
    private static int classKey;
    InetSocketAddress remoteAddress;
    private static int logKey;
    public static final String label;
    private static int proxyKeyIndex;
    private static int prefixMatchFlag;
    private static int otherFlag;
    private static int emptyArgsJ;
    private static int labelKey;
    private static int runtimeFlag;
    private static int reservedValue;
    private static int proxyAllowFlag;
    private static int encodedCount;
    private static int emptyArgsF;
    private static int errorKey;
    private static long labelSeedB;
    private static long errorSeedA;
    private static int nameMatchFlag;
    private static long labelSeedA;
    private static long logSeedA;
    private static long errorSeedB;
    private static long cipherKey;
    private static long logSeedB;
    public static final AttributeKey<Boolean> PROXY_KEY;
    private static String[] encodedStrings;
    private static long proxyKeySeed;
    private static int handleAcceptFlag;
    private static long timeoutMillis = Long.reverse(2148217022255726592L);
    private static int handleRejectFlag;
    private static int proxyKeyMask;
    private static int prefixKey;
    private static long classSeedB;
    private static long prefixSeedB;
    private static long classSeedA;
    private static long prefixSeedA;
    private static String[] decodedStrings;
    private static final int reserved;
    private static int decodedCount;
    private PlayerProfile connection;
    String ipAddress;

    public ConnectionGuardHandler2(Channel channel) {
        this.channel = channel;
        // After the timeout, close the connection unless its state is one of the allowed ones
        channel.eventLoop().schedule(() -> {
            if (channel.isActive()) {
                StateHandler handler = channel.pipeline().get(StateHandler.class);
                if (handler != null) {
                    switch (handler.getState()) {
                        case HELLO:
                        case LOGIN:
                            break;
                        default:
                            channel.close();
                            break;
                    }
                }
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public boolean isProxyAllowed(ChannelHandlerContext ctx, InetSocketAddress address) {
        return proxyAllowFlag != 0;
    }

    private boolean isIgnorableError(Throwable e) {
        if (decodeSimpleName(ConnectionGuardHandler2.classKey, classSeedA ^ classSeedB).equals(e.getClass().getSimpleName())) {
            return ConnectionGuardHandler2.nameMatchFlag != 0;
        } else if (e instanceof RuntimeException) {
            String message = e.getMessage();
            if (message != null && message.startsWith(decodeMessagePrefix(ConnectionGuardHandler2.prefixKey, prefixSeedA ^ prefixSeedB))) {
                return (ConnectionGuardHandler2.prefixMatchFlag & 1) != 0;
            } else {
                return (ConnectionGuardHandler2.runtimeFlag & 1) != 0;
            }
        } else {
            return ConnectionGuardHandler2.otherFlag != 0;
        }
    }

    @Override
    @Generated
    public InetSocketAddress getRemoteAddress() {
        return this.remoteAddress;
    }

    @Override
    public boolean handle(PlayerProfile connection) {
        if (connection.consumeFlag()) {
            this.connection = connection;
            return ConnectionGuardHandler2.handleAcceptFlag != 0;
        } else {
            return ConnectionGuardHandler2.handleRejectFlag != 0;
        }
    }

    void releaseConnection() {
        if (this.connection != null) {
            this.connection.release();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if (this.isIgnorableError(cause)) {
            String message = cause.getMessage();
            if (message != null) {
                ConsoleLogger.log(decodeLogPrefix(logKey, ConnectionGuardHandler2.logSeedA ^ ConnectionGuardHandler2.logSeedB) + message, new Object[ConnectionGuardHandler2.emptyArgsF]);
            } else {
                ConsoleLogger.logError(decodeErrorText(ConnectionGuardHandler2.errorKey, ConnectionGuardHandler2.errorSeedA ^ ConnectionGuardHandler2.errorSeedB), cause, new Object[ConnectionGuardHandler2.emptyArgsJ]);
            }

            ctx.close();
        } else {
            super.exceptionCaught(ctx, cause);
        }

    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (this.remoteAddress == null) {
            this.remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();
            this.ipAddress = Base64Encoder.encode(this.remoteAddress.getAddress());
        }

        if (BotGuard.isFilterEnabled() && msg instanceof HAProxyMessage) {
            if (!BotGuard.isSuspiciousAddress(this.remoteAddress.getAddress())) {
                return;
            }

            HAProxyMessage hAProxyMessage = (HAProxyMessage) msg;
            if (hAProxyMessage.proxiedProtocol() != HAProxyProxiedProtocol.UNKNOWN) {
                InetSocketAddress address = new InetSocketAddress(hAProxyMessage.sourceAddress(), hAProxyMessage.sourcePort());
                this.remoteAddress = address;
                this.ipAddress = Base64Encoder.encode(address.getAddress());
                if (this.isProxyAllowed(ctx, address)) {
                    ReferenceCountUtil.release(hAProxyMessage);
                    return;
                }
            }
        }

        super.channelRead(ctx, msg);
    }

    @Generated
    public PlayerProfile getConnection() {
        return this.connection;
    }

    @Override
    @Generated
    public Channel getChannel() {
        return this.channel;
    }

    @Override
    @Generated
    public String getName() {
        return this.ipAddress;
    }

    @Override
    @Generated
    public NettyCodecContext getState() {
        return this.session;
    }

    static {
        logKey = 0 >>> 165 | 0 << ~165 + 1;
        logSeedA = Long.reverse(-2776818435906021411L);
        logSeedB = Long.reverse(-2017612633061982208L);
        emptyArgsF = (0 >>> 70 | 0 << ~70 + 1) & ~0;
        errorKey = Integer.reverse(-2147483648);
        errorSeedA = Long.reverse(-2776818435906021411L);
        errorSeedB = Long.reverse(-2017612633061982208L);
        emptyArgsJ = Integer.reverse(0);
        classKey = Integer.reverse(1073741824);
        classSeedA = Long.reverse(-2776818435906021411L);
        classSeedB = Long.reverse(-2017612633061982208L);
        nameMatchFlag = 131072 >>> 241 | 131072 << -241;
        prefixKey = 201326592 >>> 122 | 201326592 << ~122 + 1;
        prefixSeedA = Long.reverse(-2776818435906021411L);
        prefixSeedB = Long.reverse(-2017612633061982208L);
        prefixMatchFlag = Integer.reverse(Integer.MIN_VALUE);
        runtimeFlag = Integer.reverse(0);
        otherFlag = (0 >>> 245 | 0 << ~245 + 1) & ~0;
        proxyAllowFlag = Integer.reverse(0);
        handleAcceptFlag = Integer.reverse(Integer.MIN_VALUE);
        handleRejectFlag = 0 >>> 26 | 0 << -26;
        decodedCount = 12 >>> 33 | 12 << -33;
        encodedCount = 50331648 >>> 119 | 50331648 << ~119 + 1;
        labelKey = 64 >>> 228 | 64 << ~228 + 1;
        labelSeedA = Long.reverse(-2776818435906021411L);
        labelSeedB = Long.reverse(-2017612633061982208L);
        reservedValue = 786432000 >>> 242 | 786432000 << -242;
        proxyKeyIndex = (20 >>> 226 | 20 << -226) & ~0;
        proxyKeyMask = Integer.reverse(-1);
        proxyKeySeed = Long.reverse(4428940967886772189L);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
        label = decodeLabel(labelKey, labelSeedA ^ labelSeedB);
        reserved = reservedValue;
        PROXY_KEY = AttributeKey.valueOf(decodeProxyKey(proxyKeyIndex & proxyKeyMask, proxyKeySeed));
    }

    // Bootstrap for the string call sites; binds each of them to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(
                    ConnectionGuardHandler2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u00d3\u00f5\u00f7\u00d7\u00fb\u011a\u0112\u0128\u0114\u00e3\u0121\u0117\u0125\u011f\u00e8\u010d\u012f\u012e\u0126\u012c\u0126\u00fb", (byte) 22, 65), ConnectionGuardHandler2.class.getClassLoader())
            );
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorDecoder.decode("\u010e\u011b\u011a\u00dd\u011d\u0119\u0114\u011d\u0128\u0117\u00e4\u0117\u0125\u012c\u0122\u011c\u012a\u0130\u00ec\u0485\u0471\u0454\u0467\u047d\u0466\u0485\u0482\u0469\u0489\u047a\u0103", (byte) 22, 65) + name + DebugTextDecoder.decode("\u050c", (byte) 22, 69) + type.toString(), e);
        }
    }

    // Decrypts the string at the given index on first use and caches it
    private static String a(int cipherIndex, long cipherSeed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long seed = cipherSeed ^ 39L ^ 0x761a93855e9a6bfeL;
        if (ConnectionGuardHandler2.decodedStrings[cipherIndex] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            try {
                cipher = Cipher.getInstance(
                        new String(new byte[]{(byte) (63 + 5), (byte) (10 + 59), (byte) (27 + 56),
                                (byte) (40 + 7), (byte) (49 + 18), (byte) (29 + 37), (byte) (38 + 29), (byte) (35 + 12),
                                (byte) (35 + 45), (byte) (25 + 50), (byte) (65 + 2), (byte) (81 + 2), 53, (byte) (47 + 33),
                                (byte) (37 + 60), 100, (byte) (11 + 89), (byte) (95 + 10), (byte) (44 + 66), (byte) (50 + 53)},
                                StandardCharsets.UTF_8
                        )
                );
                secretKeyFactory = SecretKeyFactory.getInstance(
                        new String(new byte[]{(byte) (48 + 20), 69, (byte) (70 + 13)}, StandardCharsets.UTF_8)
                );
            } catch (Exception e) {
                throw new RuntimeException(
                        StringDecoderK.decode("\u012e\u013b\u013a\u00fd\u013d\u0139\u0134\u013d\u0148\u0137\u0104\u0137\u0145\u014c\u0142\u013c\u014a\u0150\u010c\u04a5\u0491\u0474\u0487\u049d\u0486\u04a5\u04a2\u0489\u04a9\u049a", (byte) 38, 65)
                );
            }

            byte[] key = new byte[8];
            key[0] = (byte)((int)(seed >>> 56));

            for (int i = 1; i < 8; i++) {
                key[i] = (byte)((int)(seed << i * 8 >>> 56));
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            ConnectionGuardHandler2.decodedStrings[cipherIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(ConnectionGuardHandler2.encodedStrings[cipherIndex])), StandardCharsets.UTF_8);
        }

        return ConnectionGuardHandler2.decodedStrings[cipherIndex];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeLabel(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(ConnectionGuardHandler2.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeProxyKey(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeSimpleName(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeMessagePrefix(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeLogPrefix(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeErrorText(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<ConnectionGuardHandler2.CallSiteLinker> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConnectionGuardHandler2.CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConnectionGuardHandler2.CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            LinkageError linkageError;
            if (error.getCause() instanceof LinkageError) {
                linkageError = (LinkageError) error.getCause();
                return linkageError;
            } else {
                linkageError = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(error.getMessage());
                }

                linkageError.initCause(error.getCause() == null ? error : error.getCause());
                return linkageError;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    private static void initEncodedStrings() {
        try {
            cipherKey = -4905818289088532837L;
            long cipherSeed = ConnectionGuardHandler2.cipherKey ^ 0x761a93855e9a6bfeL;
            Cipher cipher = Cipher.getInstance(
                new String(new byte[]{68, (byte) (15 + 54), (byte) (56 + 27),
                        (byte) (21 + 26), (byte) (48 + 19), (byte) (31 + 35), (byte) (2 + 65), (byte) (36 + 11),
                        (byte) (30 + 50), (byte) (7 + 68), 67, (byte) (70 + 13), (byte) (51 + 2), (byte) (18 + 62),
                        (byte) (12 + 85), (byte) (75 + 25), (byte) (77 + 23), (byte) (68 + 37), (byte) (8 + 102),
                        (byte) (68 + 35)},
                    StandardCharsets.UTF_8
                )
            );
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(
                new String(new byte[]{(byte) (48 + 20), 69, 83}, StandardCharsets.UTF_8)
            );
            byte[] key = new byte[8];
            key[0] = (byte)((int)(cipherSeed >>> 56));

            for (int i = 1; i < 8; i++) {
                key[i] = (byte) ((int) (cipherSeed << i * 8 >>> 56));
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            for (int i = 0, length = 1; i < length; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = ErrorStringDecoder.decode("\u0501\u04eb\u050b\u0500\u04fb\u04d2\u0509\u04e6\u04cd\u04d4\u050e\u04d4\u04f0\u04ce\u0518\u04de\u04dd\u0510\u04db\u0514\u04ff\u04dd\u04df\u04fc\u0521\u04de\u0512\u0506\u04fe\u050d\u0503\u051b\u04ed\u0523\u0502\u04ef\u04f2\u0515\u052e\u0514\u04f5\u052d\u0519\u04fe", (byte) 75, 68);
                        encodedStrings[1] = MethodNameStrings.decodeAlternate("\u0180\u016a\u018a\u017f\u017a\u0151\u0188\u0165\u014c\u0153\u018d\u0153\u016f\u014d\u0197\u015d\u015c\u018f\u015a\u0193\u017e\u015c\u015e\u017b\u01a0\u015d\u0191\u0185\u017d\u018c\u0182\u019a\u0167\u0187\u0167\u0192\u018d\u0181\u018f\u01b1\u018b\u01b0\u0194\u017d", (byte) 75, 66);
                        encodedStrings[2] = ErrorFactory.decode("\u014a\u0147\u0142\u016e\u0162\u0163\u0185\u016e\u0161\u016e\u0169\u014b\u0153\u014d\u0193\u0176\u019d\u0170\u0152\u019d\u018b\u0174\u0176\u0185\u019a\u0171\u0191\u0168\u015c\u0167\u0180\u0176\u0164\u017b\u019b\u0185\u01af\u019c\u01ad\u01a9\u01a0\u019f\u01a2\u017d", (byte) 75, 65);
                        encodedStrings[3] = BootstrapErrorPrefix.decodeAlternate("\u054b\u0582\u0540\u057a\u0558\u053e\u057b\u0552\u0561\u0586\u0566\u055c\u0577\u058d\u0569\u0545\u0587\u055e\u056d\u054e\u0592\u0593\u055a\u055b", (byte) 75, 70);
                        encodedStrings[4] = StringDecoderK.decode("\u015e\u018e\u014a\u017a\u0180\u016a\u014f\u015e\u018d\u0194\u016d\u0182\u0192\u016d\u0189\u016b\u019e\u0179\u0192\u0191\u0182\u017b\u0168\u0169", (byte) 75, 65);
                        encodedStrings[5] = StringDecoderQ.decode("\u0573\u0574\u056b\u0576\u0579\u0586\u0584\u0547\u053f\u0562\u0556\u057e\u0576\u0565\u056c\u0564\u0582\u057b\u055a\u0593\u0585\u055d\u0551\u056a\u056a\u054f\u057a\u058d\u0571\u055a\u0596\u0589", (byte) 75, 70);
                        break;
                    case 1:
                        encodedStrings[0] = DebugTextDecoder.decode("\u0572\u055c\u057c\u0571\u056c\u0543\u057a\u0557\u053e\u0545\u057f\u0545\u0561\u053f\u0589\u054f\u054e\u0581\u054c\u0585\u0570\u054e\u0550\u056d\u0592\u054f\u0583\u0577\u056f\u057e\u0574\u058c\u0591\u055d\u05a3\u0574\u059e\u0570\u0574\u055d\u0570\u0567\u0585\u05a2\u0581\u057f\u0581\u059b\u059e\u0585\u0588\u0585\u05ae\u058d\u057a\u057b", (byte) 75, 69);
                        encodedStrings[1] = ByteStringDecoder.decode("\u0180\u016a\u018a\u017f\u017a\u0151\u0188\u0165\u014c\u0153\u018d\u0153\u016f\u014d\u0197\u015d\u015c\u018f\u015a\u0193\u017e\u015c\u015e\u017b\u01a0\u015d\u0191\u0185\u017d\u018c\u0182\u019a\u0178\u01aa\u019d\u018e\u019d\u01b3\u01a7\u01b6\u016f\u01a2\u0181\u0182\u0192\u01bb\u0177\u0199\u0187\u01b3\u01aa\u0197\u01aa\u019b\u0188\u0189", (byte) 75, 65);
                        encodedStrings[2] = BootstrapErrorPrefix.decode("\u04cb\u04c8\u04c3\u04ef\u04e3\u04e4\u0506\u04ef\u04e2\u04ef\u04ea\u04cc\u04d4\u04ce\u0514\u04f7\u051e\u04f1\u04d3\u051e\u050c\u04f5\u04f7\u0506\u051b\u04f2\u0512\u04e9\u04dd\u04e8\u0501\u04f7\u0503\u04e8\u04fd\u04f0\u050d\u04ea\u050b\u0521\u0514\u0518\u0533\u04fe", (byte) 75, 68);
                        encodedStrings[3] = StringDecoderE.decode("\u04da\u0511\u04cf\u0509\u04e7\u04cd\u050a\u04e1\u04f0\u0515\u04f6\u04ea\u04d3\u0515\u04f8\u050f\u04de\u051a\u04de\u0513\u04d5\u0522\u04e9\u04ea", (byte) 75, 68);
                        encodedStrings[4] = DescriptorDecoder2.decode("\u015e\u018e\u014a\u017a\u0180\u016a\u014f\u015e\u018d\u0194\u016c\u0186\u016f\u0193\u016b\u0187\u016e\u016b\u0180\u0199\u0171\u0183\u0195\u017a\u0191\u0170\u01a7\u0198\u01a1\u018b\u0166\u01a1", (byte) 75, 65);
                        encodedStrings[5] = MethodNameStrings.decode("\u0181\u0182\u0179\u0184\u0187\u0194\u0192\u0155\u014d\u0170\u0164\u018c\u0184\u0173\u017a\u0172\u0190\u0189\u0168\u01a1\u0193\u016e\u015a\u0173\u01a1\u0181\u01a8\u019e\u0166\u0168\u0168\u017a", (byte) 75, 65);
                        break;
                    case 2:
                        encodedStrings[0] = ErrorMessages.decode("\u0177\u017f\u017e\u0169\u015c\u0180\u015f\u0190\u0150\u0185\u0153\u015d", (byte) 75, 65);
                        break;
                    default:
                        break;
                    case 4:
                        encodedStrings[0] = BootstrapErrorSuffix.decode("\u015a\u0165\u0179\u0179\u014c\u015e\u018b\u0171\u0185\u018f\u0174\u015d", (byte) 75, 65);
                }
            }

        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }
}
