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

import lombok.Generated;
import lombok.Getter;

public class AntiBotPacketDecoder implements BufferSerializable {

    @Getter
    private byte typeId;

    @Override
    public void write(ByteBuf buf, PacketType type) {
        this.typeId = buf.readByte();
        buf.skipBytes(headerLength);
        buf.skipBytes(paddingLength);
        if (type.isAtLeast(PacketType.EXTENDED)) {
            ByteBufCodec.readVarInt(buf);
        }
    }


    @Override
    @Generated
    public String toString() {
        return /*prefix*/ linkDecryptA(prefixCode, seedA) + getTypeId() + /* tail */ linkDecryptB(suffixIndex, seedB^seedC);
    }

    private static long cipherKey;
    private static int cacheSize;
    private static int headerLength = Integer.reverse(268435456);
    private static int paddingLength;
    private static int encodedCount;
    public static final byte suffixByte;
    private static int prefixIndex;
    private static int prefixCode;
    private static long seedA;
    public static final byte prefixByte;
    private static int suffixIndex;
    private static String[] decryptedCache;
    private static long seedB;
    private static String[] encodedStrings;
    private static int suffixCode;
    private static long seedC;

    static {
        paddingLength = (512 >>> 137 | 512 << -137) & ~0;
        prefixCode = Integer.reverse(0);
        seedA = Long.reverse(-3305817280096735580L);
        suffixIndex = (256 >>> 136 | 256 << -136) & ~0;
        seedB = Long.reverse(-1144089458958897500L);
        seedC = Long.reverse(2449958197289549824L);
        cacheSize = (65536 >>> 79 | 65536 << ~79 + 1) & ~0;
        encodedCount = Integer.reverse(1073741824);
        prefixIndex = (402653184 >>> 251 | 402653184 << ~251 + 1) & ~0;
        suffixCode = Integer.reverse(536870912);
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initStrings();
        prefixByte = (byte) prefixIndex;
        suffixByte = (byte) suffixCode;
    }

    // Looked up by name from the call site bootstrap; decrypts and caches the string at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long curSeed = seed ^ 0x44L ^ 0xd400d8920768c5e9L;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(LabelDecoder.decode("", (byte) 126, 66));
            }
            byte[] decodedKey = new byte[8];
            decodedKey[0] = (byte)(curSeed >>> 56);
            for (int i = 1; i < 8; i++)
                decodedKey[i] = (byte)(curSeed << i * 8 >>> 56);
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(decodedKey)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static void initStrings() {
        cipherKey = 2699414275705206799L;
        try {
            long key = cipherKey ^ 0xd400d8920768c5e9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] decodedKey = new byte[8];
            decodedKey[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++)
                decodedKey[i] = (byte)(key << i * 8 >>> 56);
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(decodedKey)), new IvParameterSpec(new byte[8]));
            for (int index = 0, max = 1; index < max; index++)
            switch (index) {
                case 4: {
                    encodedStrings[0] = TextDecoder.decode("", (byte)2, 65);
                    break;
                }
                case 0: {
                    encodedStrings[0] = EntryDecoder.decode("", (byte)2, 66);
                    encodedStrings[1] = ValueDecoder.decode("", (byte)2, 65);
                    break;
                }
                case 1: {
                    encodedStrings[0] = LabelDecoder.decode("", (byte)2, 66);
                    encodedStrings[1] = SymbolDecoder.decode("", (byte)2, 67);
                    break;
                }
                case 2: {
                    encodedStrings[0] = MessageDecoder.decode("", (byte)2, 68);
                    break;
                }
                default:
                    break;
            }
            return;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Generated
    public AntiBotPacketDecoder() {}

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {
        throw (T) exception;
    }

    // Bootstrap that binds a call site to the string decryptor.
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotPacketDecoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder.decode("", (byte) 90, 69),
                            AntiBotPacketDecoder.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextDecoder.decodeAlternate("", (byte) 90, 66) + name
                    + TextDecoder.decode("", (byte) 90, 65) + type.toString(), e);
        }
    }

    private static String linkDecryptA(int idx, long seed) {
        CallSiteLinker cell = CallSiteLinker.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(0, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", linkDecryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, seed);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static String linkDecryptB(int idx, long seed) {
        CallSiteLinker cell = CallSiteLinker.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(2, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", linkDecryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, seed);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodHandle linkHandle() {
        CallSiteLinker cell = CallSiteLinker.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(AntiBotPacketDecoder.class, "", linkBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType linkBootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType linkDecryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));

            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, MethodHandles.Lookup lookup, String name, MethodType type) {
            try {
                Object made = bootstrap.invokeWithArguments(lookup, name, type);

                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(type)) {
                    throw new WrongMethodTypeException();
                }

                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, MethodHandles.Lookup lookup, String name, Class<?> type) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(lookup, name, type));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
