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

public class EncryptedKeyHandler implements PacketListener {

    private final Connection2 connection;
    private final PublicKey publicKey;

    private static int maskH;
    private static long seedD;
    private static long seedL;
    private static int argCount;
    private static int offsetC;
    private static long seedM;
    private static int decodedLength;
    private static String[] decodedStrings;
    private static long seedJ;
    private static String[] encodedStrings;
    private static long seedE;
    private static int offsetF;
    private static long cipherKey;
    private static long seedG;
    private static int handshakeId;
    private static int encodedLength;
    private static int offsetK;
    private static int maskI;

    public EncryptedKeyHandler(PublicKey publicKey, Connection2 connection) {
        this.publicKey = publicKey;
        this.connection = connection;
    }

    @Override
    public void sendHandshake() {
        connection.getSender().send(new HandshakePacket(handshakeId, MessageTemplates.DEFAULT.format(new Object[argCount])));
    }

    @Override
    public void handlePacket(Packet packet) {
        if (packet instanceof KeyRequestPacket) {
            connection.setHandler(new KeyResponsePacket(publicKey, connection));
        } else if (packet instanceof ErrorPacket) {
            ErrorPacket errorPacket = (ErrorPacket) packet;
            Logger2.log(decryptLinked3(offsetC, seedD ^ seedE) + errorPacket.getPayload());
        } else {
            throw new IllegalArgumentException(decryptLinked0(offsetF, seedG) + packet.getClass().getCanonicalName() + decryptLinked1(maskH & maskI, seedJ) + getState() + decryptLinked2(offsetK, seedL ^ seedM));
        }
    }

    @Override
    public ProtocolInfo getState() {
        return ProtocolInfo.DEFAULT;
    }

    static {
        handshakeId = Integer.reverse(-1610612736);
        argCount = Integer.reverse(0);
        offsetC = 0 >>> 228 | 0 << ~228 + 1;
        seedD = Long.reverse(-6463841543439575579L);
        seedE = Long.reverse(4755801206503243776L);
        offsetF = Integer.reverse(Integer.MIN_VALUE);
        seedG = Long.reverse(-1996270713088043547L);
        maskH = 1048576 >>> 243 | 1048576 << -243;
        maskI = Integer.reverse(-1);
        seedJ = Long.reverse(-1996270713088043547L);
        offsetK = Integer.reverse(-1073741824);
        seedL = Long.reverse(-6463841543439575579L);
        seedM = Long.reverse(4755801206503243776L);
        decodedLength = Integer.reverse(536870912);
        encodedLength = (4096 >>> 42 | 4096 << ~42 + 1) & ~0;
        decodedStrings = new String[decodedLength];
        encodedStrings = new String[encodedLength];
        initStrings();
    }

    // Looked up by name from linkDecrypt, so the name must stay "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x42L ^ 0x5f1ea5393381bdc9L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageCatalogE.decode("", (byte) 23, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (key << pos * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Bootstrap method: binds a call site to the string decryption method.
    private static Object linkDecrypt(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedKeyHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 6, 70),
                            EncryptedKeyHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkFailurePrefix.decode("", (byte) 6, 67) + s
                    + LinkFailureInfix.decode("", (byte) 6, 66) + type.toString(), e);
        }
    }

    private static void initStrings() {
        long key;
        Cipher cipher;
        SecretKeyFactory keyFactory;
        try {
            cipherKey = -6365561618150206875L;
            key = cipherKey ^ 0x5f1ea5393381bdc9L;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (key << pos * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = StringDecoderJ.decode("", (byte) 26, 70);
                        encodedStrings[1] = StringDecoderTwo.decode("", (byte) 26, 69);
                        encodedStrings[2] = StringDecoderD.decode("", (byte) 26, 68);
                        encodedStrings[3] = MessageCatalogQ.decode("", (byte) 26, 68);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderA.decode("", (byte) 26, 68);
                        encodedStrings[1] = StringDecoderJ.unmask("", (byte) 26, 68);
                        encodedStrings[2] = DescriptorStringDecoder.decode("", (byte) 26, 69);
                        encodedStrings[3] = MessageCatalogT.decode("", (byte) 26, 68);
                        break;
                    case 2:
                        encodedStrings[0] = MessageCatalogA.decode("", (byte) 26, 67);
                        break;
                    case 4:
                        encodedStrings[0] = MessageCatalogG.decode("", (byte) 26, 69);
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptLinked0(int p0, long p1) {
        IndyLinkage linked = IndyLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        IndyLinkage linked = IndyLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedKeyHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class,String.class,MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class,long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptLinked1(int p0, long p1) {
        IndyLinkage linked = IndyLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static String decryptLinked2(int p0, long p1) {
        IndyLinkage linked = IndyLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(3, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static String decryptLinked3(int p0, long p1) {
        IndyLinkage linked = IndyLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(4, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static final class IndyLinkage {
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new IndyLinkage(value, error));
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
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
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
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
