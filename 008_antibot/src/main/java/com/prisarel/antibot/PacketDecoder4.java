package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketDecoder4 extends ByteToMessageDecoder {
    static String[] decryptedStrings;
    static int encryptedTableSize;
    static String[] encryptedStrings;
    int sequence;
    final AbstractAuthHandler registry;
    final boolean serverMode;
    static int shiftN;
    static long keyMaskP;
    static long keyMaskO;
    static long desKey;
    static int initialSequence;
    static int stringTableSize;
    static long keyMaskB;
    static long keyMaskD;
    static int signBit;
    static long keyMaskF;
    static long keyMaskG;
    static int flagBit;
    static long keyMaskI;
    static long keyMaskJ;
    static int highBitMask;
    static int lowMask;
    static long offsetM;

    protected void decode(ChannelHandlerContext context, ByteBuf buf, List<Object> list) {
        if (context.channel().isActive()) {
            ConnectionState state = this.registry.getConnection().getState();
            PacketRegistry packetRegistry = state.getRegistry(this.serverMode);

            if (buf.readableBytes() != 0) {
                int packetId = VarIntReader.readVarInt(buf);
                ByteWriter packet = packetRegistry.createPacket(packetId);
                packet.writeFirst(buf, this.sequence);

                if (buf.isReadable()) {
                    throw new QuietException(
                            decryptSite0(reversedZero, keyMaskB ^ keyMaskD)
                                    + packet.getClass().getSimpleName()
                                    + decryptSite1(signBit, keyMaskF ^ keyMaskG)
                                    + packetId
                                    + decryptSite2(flagBit, keyMaskI ^ keyMaskJ)
                                    + state
                                    + decryptSite3(highBitMask & lowMask, offsetM)
                                    + packetRegistry
                                    + decryptSite4(shiftN, keyMaskO ^ keyMaskP)
                                    + buf.readableBytes());
                } else {
                    list.add(packet);
                }
            }
        }
    }

    // Decrypts the table entry on first use and caches the result
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long encryptedPair = seed ^ 48L ^ 0xf24c692580afea1bL;

        if (decryptedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception error) {
                throw new RuntimeException(StringDecoderC.message("", (byte) 92, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (encryptedPair >>> 56));

            for (int index = 1; index < keyBytes.length; ++index) {
                keyBytes[index] = (byte) ((int) (encryptedPair << index * 8 >>> 56));
            }

            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivSpec);
            decryptedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[id];
    }

    static {
        keyMaskB = Long.reverse(8707975880971740321L);
        keyMaskD = Long.reverse(864691128455135232L);
        signBit = Integer.reverse(Integer.MIN_VALUE);
        keyMaskF = Long.reverse(8707975880971740321L);
        keyMaskG = Long.reverse(864691128455135232L);
        flagBit = Integer.reverse(1073741824);
        keyMaskI = Long.reverse(8707975880971740321L);
        keyMaskJ = Long.reverse(864691128455135232L);
        highBitMask = Integer.reverse(-1073741824);
        lowMask = (-1 >>> 143 | -1 << ~143 + 1) & ~0;
        offsetM = Long.reverse(8419745504820028577L);
        shiftN = (4194304 >>> 244 | 4194304 << ~244 + 1) & ~0;
        keyMaskO = Long.reverse(8707975880971740321L);
        keyMaskP = Long.reverse(864691128455135232L);
        initialSequence = (10485760 >>> 53 | 10485760 << ~53 + 1) & ~0;
        stringTableSize = 81920 >>> 78 | 81920 << -78;
        encryptedTableSize = Integer.reverse(-1610612736);
        decryptedStrings = new String[stringTableSize];
        encryptedStrings = new String[encryptedTableSize];
        initStrings();
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public PacketDecoder4(AbstractAuthHandler registry, boolean serverMode) {
        this.sequence = initialSequence;
        this.registry = registry;
        this.serverMode = serverMode;
    }

    // Fills the table of encrypted strings
    static void initStrings() {
        desKey = -8852177380684391650L;
        long encryptedPair = desKey ^ 0xf24c692580afea1bL;

        try {
            Cipher cipher = Cipher.getInstance(
                    new String(new byte[]{},
                            StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{},
                            StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (encryptedPair >>> 56));

            for (int index = 1; index < keyBytes.length; ++index) {
                keyBytes[index] = (byte) ((int) (encryptedPair << index * 8 >>> 56));
            }

            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivSpec);

            int count = 1;
            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = ChatStrings.encoded("", (byte) 71, 66);
                        encryptedStrings[1] = StringDecoderD.encoded("", (byte) 71, 70);
                        encryptedStrings[2] = StringDecryptor8.encoded("", (byte) 71, 67);
                        encryptedStrings[3] = StringDecoderA.encoded("", (byte) 71, 69);
                        encryptedStrings[4] = StringDecoder12.encoded("", (byte) 71, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder1.encoded("", (byte) 71, 68);
                        encryptedStrings[1] = StringDecoderFive.encoded("", (byte) 71, 69);
                        encryptedStrings[2] = DecoderZeta.encoded("", (byte) 71, 68);
                        encryptedStrings[3] = ChatStrings.encodedAlternate("", (byte) 71, 67);
                        encryptedStrings[4] = StringDecoderA.encoded("", (byte) 71, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderB3.encoded("", (byte) 71, 70);
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderD2.encoded("", (byte) 71, 66);
                }
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSite0(int id, long seed) {
        CallSiteLinkage linkage = callSiteLinkage.get(0);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = CallSiteLinkage.keep(0, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = callSiteLinkage.get(1);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(PacketDecoder4.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType stringSiteType() {
        Class<?>[] types = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, types);
    }

    private static String decryptSite1(int id, long seed) {
        CallSiteLinkage linkage = callSiteLinkage.get(2);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = CallSiteLinkage.keep(2, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite2(int id, long seed) {
        CallSiteLinkage linkage = callSiteLinkage.get(3);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = CallSiteLinkage.keep(3, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite3(int id, long seed) {
        CallSiteLinkage linkage = callSiteLinkage.get(4);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = CallSiteLinkage.keep(4, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite4(int id, long seed) {
        CallSiteLinkage linkage = callSiteLinkage.get(5);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = CallSiteLinkage.keep(5, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    // Links a call site to the static string decryption method
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(
                    PacketDecoder4.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringDecoderD.descriptor("", (byte) 88, 65),
                            PacketDecoder4.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception error) {
            throw new RuntimeException(
                    StringDecoderA2.message("", (byte) 88, 68) + name + StringDecoderB3.message("", (byte) 88, 69) + type.toString(),
                    error);
        }
    }

    static int reversedZero = Integer.reverse(0);

    // Caches a linked value or the linkage error for one call site slot
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            callSiteLinkage.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return callSiteLinkage.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
                Object value = bootstrap.invokeWithArguments(args);
                return identity.invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    static final AtomicReferenceArray<CallSiteLinkage> callSiteLinkage = new AtomicReferenceArray<>(6);
}
