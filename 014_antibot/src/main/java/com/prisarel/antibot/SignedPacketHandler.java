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
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SignedPacketHandler implements PacketListener {

    private static final long desKeySeed = 3774970593516096891L;
    private static final int cacheSize = Integer.reverse(536870912);
    private static final int bufferSize = Integer.reverse(536870912);
    private static final String[] decodedCache = new String[cacheSize];
    private static final String[] encodedStrings = new String[bufferSize];
    private final PublicKey publicKey;
    private final PluginContext server;

    public SignedPacketHandler(PublicKey publicKey, PluginContext server) {
        this.publicKey = publicKey;
        this.server = server;
    }

    @Override
    public void onStop() {
        server.getChannel().send(new ServerInfoPacket(magicSeed, ConfigKey.SERVER_INFO.format(new Object[argCount])));
    }

    @Override
    public BotState getInfo() {
        return BotState.DEFAULT;
    }

    @Override
    public void handle(Packet message) {
        if (message instanceof HandshakeRequestPacket) {
            server.setListener(new AuthHandshakeHandler(publicKey, server));
        } else if (message instanceof TypedPayloadPacket) {
            TypedPayloadPacket typedPayloadPacket = (TypedPayloadPacket) message;
            PluginLogger.log(payloadPrefix(indexKey, keySeedLow ^ maskCombined) + typedPayloadPacket.getPayload(), new Object[noArgs]);
        } else {
            throw new IllegalArgumentException(errorPrefix(flagA & flagB, seedA) + message.getClass().getCanonicalName() + errorInfix(bitMaskA & bitMaskB, seedB) + getInfo() + errorSuffix(offset, maskA ^ maskB));
        }
    }

    // Fills the table of encrypted strings; the cipher set up here is never used afterwards.
    private static void initStrings() {
        try {
            long desKey = desKeySeed ^ 0xBC0954B2EA2428F5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int n = 0; n < 1; n++) {
                switch (n) {
                    case 0:
                        encodedStrings[0] = TextStore.decode("", (byte) 9, 66);
                        encodedStrings[1] = TextBank.decipher("", (byte) 9, 67);
                        encodedStrings[2] = TextPool.unscramble("", (byte) 9, 69);
                        encodedStrings[3] = TextArchive.unscramble("", (byte) 9, 69);
                        break;
                    case 1:
                        encodedStrings[0] = TextRegistry.unmask("", (byte) 9, 65);
                        encodedStrings[1] = TextSource.decode("", (byte) 9, 66);
                        encodedStrings[2] = TextTable.unwrap("", (byte) 9, 70);
                        encodedStrings[3] = TextVault.decode("", (byte) 9, 66);
                        break;
                    case 2:
                        encodedStrings[0] = TextDepot.decipher("", (byte) 9, 67);
                        break;
                    case 4:
                        encodedStrings[0] = TextCatalog.unscramble("", (byte) 9, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    static {
        initStrings();
    }

    // Decrypts and caches one entry of the string table; resolved by the name "a" in bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x6DL ^ 0xBC0954B2EA2428F5L;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextPool.unwrap("", (byte) 55, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String decoded = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
            decodedCache[index] = decoded;
        }
        return decodedCache[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(SignedPacketHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TextLibrary.decode("", (byte) 85, 66), SignedPacketHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextBank.decode("", (byte) 85, 66) + name + TextReserve.decode("", (byte) 85, 66) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    private static final int argCount = (0 >>> 161 | 0 << -161) & ~0;
    private static final long keySeedLow = Long.reverse(-2400057925003983316L);
    private static final int noArgs = Integer.reverse(0);
    private static final int flagA = Integer.reverse(Integer.MIN_VALUE);
    private static final long seedA = Long.reverse(7543890052230071852L);
    private static final long seedB = Long.reverse(7543890052230071852L);
    private static final int bitMaskA = (268435456 >>> 27 | 268435456 << -27) & ~0;
    private static final int bitMaskB = Integer.reverse(-1);
    private static final int indexKey = Integer.reverse(0);
    private static final long maskA = Long.reverse(-2400057925003983316L);
    private static final int offset = (24576 >>> 141 | 24576 << -141) & ~0;
    private static final long maskCombined = Long.reverse(-5332261958806667264L);
    private static final int magicSeed = Integer.reverse(-1610612736);
    private static final int flagB = Integer.reverse(-1);
    private static final long maskB = Long.reverse(-5332261958806667264L);

    private static String errorPrefix(int index, long key) {
        CallSiteLinkage linked = (SignedPacketHandler.CallSiteLinkage) CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, (Object) null, error);
            }
        }
        try {
            return (String) (((CallSite) linked.get()).getTarget()).invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = (SignedPacketHandler.CallSiteLinkage) CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SignedPacketHandler.class, "", bootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, (Object) null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, (Object) null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] types = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType siteType() {
        Class[] types = new Class[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, types);
    }

    private static String errorInfix(int index, long key) {
        CallSiteLinkage linked = (SignedPacketHandler.CallSiteLinkage) CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, (Object) null, error);
            }
        }
        try {
            return (String) (((CallSite) linked.get()).getTarget()).invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String errorSuffix(int index, long key) {
        CallSiteLinkage linked = (SignedPacketHandler.CallSiteLinkage) CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, (Object) null, error);
            }
        }
        try {
            return (String) (((CallSite) linked.get()).getTarget()).invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String payloadPrefix(int index, long key) {
        CallSiteLinkage linked = (SignedPacketHandler.CallSiteLinkage) CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, (Object) null, error);
            }
        }
        try {
            return (String) (((CallSite) linked.get()).getTarget()).invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Lazily linked call sites, one cell per site; a linkage failure is remembered and rethrown.
    private final static class CallSiteLinkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray cells = new AtomicReferenceArray(5);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            CallSiteLinkage.cells.compareAndSet(slot, (Object) null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage) CallSiteLinkage.cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (site instanceof CallSite) {
                    if (!((CallSite) site).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return site;
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 &&
                        bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError linkage;
            if (thrown.getCause() instanceof LinkageError) {
                linkage = (LinkageError) thrown.getCause();
            } else {
                linkage = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    linkage = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    linkage = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    linkage = new NoSuchFieldError(thrown.getMessage());
                }

                linkage.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(Throwable rex) throws T {
            throw (T) rex;
        }
    }


}
