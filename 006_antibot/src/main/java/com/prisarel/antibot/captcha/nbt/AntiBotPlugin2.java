package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.AddressStrings;
import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.CipherStrings;
import com.prisarel.antibot.ConfigStringDecoder;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.LinkageStrings;
import com.prisarel.antibot.ResourceStrings;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecryptorH;
import com.prisarel.antibot.TableStrings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotPlugin2 extends Packet {

    private static int shortFlag;
    private static long readErrorKey;
    private static int suffixIndex;
    private static int decodedCount;
    private static long nameKey;
    private static long keyMaterial;
    private static int readErrorIndex;
    private static int typeId;
    private static int unequalFlag;
    private static long suffixKey;
    private static int nameIndex;
    private static long symbolsKey;
    private static int symbolsIndex;
    private static String[] decodedStrings2;
    private static int enoughFlag;
    public final byte[] data;
    private static int encodedCount;
    private static int equalFlag;
    private static String[] encodedStrings3;
    private static int readOffset = (0 >>> 190 | 0 << ~190 + 1) & ~0;

    // Constants are stored as bit rotations and reversals
    static {
        readErrorIndex = (0 >>> 213 | 0 << ~213 + 1) & ~0;
        readErrorKey = Long.reverse(6286566404875818289L);
        suffixIndex = Integer.reverse(Integer.MIN_VALUE);
        suffixKey = Long.reverse(6286566404875818289L);
        symbolsIndex = Integer.reverse(1073741824);
        symbolsKey = Long.reverse(6286566404875818289L);
        nameIndex = (1610612736 >>> 29 | 1610612736 << -29) & ~0;
        nameKey = Long.reverse(6286566404875818289L);
        typeId = 458752 >>> 144 | 458752 << ~144 + 1;
        enoughFlag = 32768 >>> 207 | 32768 << ~207 + 1;
        shortFlag = 0 >>> 191 | 0 << ~191 + 1;
        equalFlag = (256 >>> 8 | 256 << ~8 + 1) & ~0;
        unequalFlag = Integer.reverse(0);
        decodedCount = 2048 >>> 137 | 2048 << ~137 + 1;
        encodedCount = Integer.reverse(536870912);
        decodedStrings2 = new String[decodedCount];
        encodedStrings3 = new String[encodedCount];
        initTables3();
    }

    @Override
    public byte[] transform(byte[] arguments) {
        return getBytes();
    }

    public static Packet readFrom(DataInputStream inputStream) {
        try {
            int size = inputStream.readInt();
            if (size < 0) {
                throw new IOException("Negative length: " + size);
            }
            byte[] data = inputStream.readNBytes(size);
            if (data.length != size) {
                throw new EOFException();
            }
            return new AntiBotPlugin2(data);
        } catch (IOException e) {
            return new NbtCaptcha2(readErrorString(readErrorIndex, readErrorKey) + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return nameString(nameIndex, nameKey);
    }

    static void skip(DataInputStream inputStream) {
        try {
            inputStream.skipBytes(inputStream.readInt());
        } catch (IOException e) {}
    }

    public AntiBotPlugin2(byte[] data) {
        this.data = data;
    }

    @Override
    public String getSuffix() {
        return suffixString(suffixIndex, suffixKey) + data.length;
    }

    public String getSymbols() {
        return symbolsString(symbolsIndex, symbolsKey);
    }

    private static void initTables3() {
        try {
            AntiBotPlugin2.keyMaterial = -8311144801269809989L;
            long strKey = AntiBotPlugin2.keyMaterial ^ 0x51d82daefc552264L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (strKey >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) (strKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int counter = 0; counter < rounds; counter++) {
                switch (counter) {
                    case 0:
                        encodedStrings3[0] = TableStrings.unmask("",
                                (byte) 44, 67);
                        encodedStrings3[1] = StringDecoder2.unmask("",
                                (byte) 44, 67);
                        encodedStrings3[2] = ResourceStrings.decode("",
                                (byte) 44, 65);
                        encodedStrings3[3] = StringDecoder3.restore("",
                                (byte) 44, 69);
                        break;
                    case 1:
                        encodedStrings3[0] = StringDecryptorH.decrypt("",
                                (byte) 44, 66);
                        encodedStrings3[1] = CaptchaStringDecoder.restore("",
                                (byte) 44, 69);
                        encodedStrings3[2] = StringDecoderC2.decode("",
                                (byte) 44, 65);
                        encodedStrings3[3] = AddressStrings.restore("",
                                (byte) 44, 69);
                        break;
                    case 2:
                        encodedStrings3[0] = StringDecoder3.unscramble("",
                                (byte) 44, 68);
                        break;
                    case 4:
                        encodedStrings3[0] = ConfigStringDecoder.reveal("",
                                (byte) 44, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void writeTo(DataOutputStream outputStream) throws IOException {
        outputStream.writeInt(getBytes().length);
        outputStream.write(getBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public int getType() {
        return typeId;
    }

    // Bootstrap for the string call sites: binds them to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotPlugin2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("",
                    (byte) 112, 65), AntiBotPlugin2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkageStrings.reveal("",
                    (byte) 112, 70) + name
                    + LinkageStrings.decode("", (byte) 112, 65)
                    + type.toString(), e);
        }
    }

    @Override
    public boolean hasIndex(int index) {
        return getBytes().length >= index ? (enoughFlag & 1) != 0 : (shortFlag & 1) != 0;
    }

    @Override
    public boolean equals(Object target) {
        return this != target && (!(target instanceof AntiBotPlugin2)
                || !Arrays.equals(((AntiBotPlugin2) target).data, data)) ? (unequalFlag & 1) != 0
                : (equalFlag & 1) != 0;
    }

    public byte[] getBytes() {
        return data;
    }

    // Decrypts and caches the string table entry at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long strKey = key ^ 0x51L ^ 0x51d82daefc552264L;
        if (AntiBotPlugin2.decodedStrings2[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStrings.decrypt("",
                        (byte) 57, 66));
            }
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (strKey >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) (strKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            AntiBotPlugin2.decodedStrings2[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encodedStrings3[index])), StandardCharsets.UTF_8);
        }
        return AntiBotPlugin2.decodedStrings2[index];
    }

    @Override
    public byte[] createByteBuffer() {
        return getBytes();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String readErrorString(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AntiBotPlugin2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType lookupType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String nameString(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String suffixString(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String symbolsString(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
