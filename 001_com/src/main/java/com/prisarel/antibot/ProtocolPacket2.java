package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ProtocolPacket2 implements PacketWriter {

    private static int keyIndex = Integer.reverse(0);
    private static long cipherKey;
    private static int headerSkip = 4194304 >>> 115 | 4194304 << -115;
    private static int trailerSkip = 2097152 >>> 85 | 2097152 << ~85 + 1;

    private static long keyMaskA = Long.reverse(2425957151803898953L);
    private static long keyMaskB = Long.reverse(-7349874591868649472L);

    private static int optionIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long keyMaskC = Long.reverse(2425957151803898953L);

    private static long keyMaskD = Long.reverse(-7349874591868649472L);
    private static int cacheSize = (Integer.MIN_VALUE >>> 30 | Integer.MIN_VALUE << ~30 + 1) & ~0;
    private static int tableSize = Integer.reverse(1073741824);
    private static int phaseValue = Integer.reverse(-1073741824);

    private static int markerValue = Integer.reverse(536870912);

    private static String[] decodedStrings = new String[cacheSize];
    private static String[] encryptedStrings = new String[tableSize];

    static {
        initTables();
    }

    public static final byte MARK_A = (byte) phaseValue;
    public static final byte MARK_B = (byte) markerValue;
    private byte version;

    public byte getVersion() {
        return this.version;
    }

    // Decrypts and caches the string at the given index; the bootstrap method finds it by the name "a".
    private static String a(int index, long params) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = params ^ 0x59 ^ 0xD8EA5BA26E256256L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(StringDecoder2.decode("", (byte) 81, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            cipher.init(2, secretKeyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void initTables() {
        try {
            cipherKey = -7908486401948297852L;
            long key = cipherKey ^ 0xD8EA5BA26E256256L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            cipher.init(2, secretKeyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            int numTables = 1;
            for (int j = 0; j < numTables; ++j) {
                switch (j) {
                    case 0: {
                        encryptedStrings[0] = StringDecryptor4.decode("", (byte) 41, 66);
                        encryptedStrings[1] = MessageDecoder.decode("", (byte) 41, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoder12.decode("", (byte) 41, 67);
                        encryptedStrings[1] = MessageStrings.decode("", (byte) 41, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderC.decode("", (byte) 41, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = LookupStrings.decode("", (byte) 41, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable eF) {
            throw rethrow(eF);
        }
    }

    // Bootstrap method linking string call sites to the decrypting method.
    private static Object bootstrap(MethodHandles.Lookup $methodHandlesLookup, String c, MethodType $methodType) {
        try {
            return new MutableCallSite($methodHandlesLookup.findStatic(ProtocolPacket2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChunkStringDecoder.decode("", (byte) 117, 69), ProtocolPacket2.class.getClassLoader())).asType($methodType));
        }
        catch (Exception iF) {
            throw new RuntimeException(MessageDecoder2.decode("", (byte) 117, 65) + c + StringDecoder01.decode("", (byte) 117, 68) + $methodType.toString(), iF);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public void write(ByteBuf byteBuf, ProtocolVersion protocolVersion) {
        this.version = byteBuf.readByte();
        byteBuf.skipBytes(headerSkip);
        byteBuf.skipBytes(trailerSkip);
        if (protocolVersion.isAtLeast(ProtocolVersion.VAR_INT_VERSION)) {
            PacketBufferCodec.readVarInt(byteBuf);
        }
    }

    @Override
    public String toString() {
        return toStringPrefix(keyIndex, keyMaskA ^ keyMaskB) + this.getVersion() + toStringSuffix(optionIndex, keyMaskC ^ keyMaskD);
    }

    // Lazily linked call site resolving an encrypted string.
    private static String toStringPrefix(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(ProtocolPacket2.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Lazily linked call site resolving an encrypted string.
    private static String toStringSuffix(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static final class CallSiteCell {

        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object got = bootstrap.invokeWithArguments(args);
                if (!(got instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)got).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return got;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(failure.getMessage());
            }
            linkage.initCause(failure.getCause() == null ? failure : failure.getCause());
            return linkage;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
