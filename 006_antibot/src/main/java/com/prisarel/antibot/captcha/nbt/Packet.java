package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.CharCodec;
import com.prisarel.antibot.StringCodec;
import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.StringUnscrambler;
import com.prisarel.antibot.TextCodec;
import com.prisarel.antibot.TextDecoder;
import com.prisarel.antibot.TextUnscrambler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class Packet extends NbtObject {
    private static int skipSizeOne;
    private static int encryptedStringCount;
    private static int skipSizeTwo;
    private static int skipSizeFour;
    private static int skipSizeThree;
    private static int plainStringCount;
    private static int siteBaseMask = 0 >>> 78 | 0 << -78;
    private static long siteSeed;
    private static int skipSizeSix;
    private static int skipSizeFive;
    private static long encryptionKey;
    private static String[] plainStrings;
    private static String[] encryptedStrings;
    private static int siteIndexMask = Integer.reverse(-1);

    static {
        Packet.siteSeed = Long.reverse(-7871081246085859245L);
        Packet.skipSizeOne = Integer.reverse(Integer.MIN_VALUE);
        Packet.skipSizeTwo = Integer.reverse(1073741824);
        Packet.skipSizeThree = 16 >>> 226 | 16 << ~226 + 1 & ~0;
        Packet.skipSizeFour = Integer.reverse(268435456);
        Packet.skipSizeFive = Integer.reverse(536870912);
        Packet.skipSizeSix = Integer.reverse(268435456);
        Packet.plainStringCount = Integer.reverse(Integer.MIN_VALUE);
        Packet.encryptedStringCount = 2097152 << ~21 + 1 | 2097152 >>> 21;
        Packet.plainStrings = new String[Packet.plainStringCount];
        Packet.encryptedStrings = new String[Packet.encryptedStringCount];
        Packet.initTables();
    }

    // Resolves the string through the lazily linked call site bootstrapped by call().
    private static String linkCall(int seed, long value) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(Packet.bootstrapHandle(), MethodHandles.lookup(), "", Packet.callSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, value);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Bootstrap method: binds the call site to the static method "a" of this class.
    private static Object call(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            Class<?> owner = Packet.class;
            String methodName = new String(new byte[]{97}, StandardCharsets.UTF_8);
            String descriptor = CharCodec.decode("", ((byte)30), 66);
            ClassLoader loader = Packet.class.getClassLoader();

            return new MutableCallSite(lookup.findStatic(owner, methodName, MethodType.fromMethodDescriptorString(descriptor, loader))
                    .asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(TextCodec.decode("", ((byte)30), 69) + name +
                    TextDecoder.decode("", ((byte)30), 67) + type.toString(), e);
        }
    }

    // Decrypts (DES) and caches the string at the given index; looked up by name from call().
    private static String a(int cacheIndex, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 0x2CL;
        key ^= 0xFEF21EC668962B24L;
        if(Packet.plainStrings[cacheIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[0],
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(
                        new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CharCodec.decode("",(byte)40, 66));
            }
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < bytes.length; ++index)
                bytes[index] = (byte) (key << (index * 8) >>> 56);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bytes)),
                    new IvParameterSpec(new byte[8]));
            Packet.plainStrings[cacheIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(Packet.encryptedStrings[cacheIndex])), StandardCharsets.UTF_8);
        }
        return Packet.plainStrings[cacheIndex];
    }

    private static void initTables() {
        try {
            Packet.encryptionKey = -3883216559741459611L;
            long key = Packet.encryptionKey;
            key = key ^ 0xFEF21EC668962B24L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte)(key >>> 56));
            for(int index = 1; index < keyBytes.length; ++index) {
                keyBytes[index] = ((byte)(key << index * 8 >>> 56));
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int entryCount = 1;
            for(int entry = 0; entry < entryCount; ++entry) {
                switch(entry) {
                    case 0: {
                        Packet.encryptedStrings[0] = StringDecoder.decode("", ((byte)72), 67);
                        continue;
                    }
                    case 1: {
                        Packet.encryptedStrings[0] = StringCodec.decode("", ((byte)72), 70);
                        continue;
                    }
                    case 2: {
                        Packet.encryptedStrings[0] = StringUnscrambler.decode("", ((byte)72), 66);
                        continue;
                    }
                    case 4: {
                        Packet.encryptedStrings[0] = TextUnscrambler.decode("", ((byte)72), 65);
                        continue;
                    }
                }
            }
        }
        catch(Throwable thrown) {
            throw Packet.rethrow(thrown);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }
    
    public Packet copy() throws CloneNotSupportedException {
        return (Packet)super.clone();
    }
    
    public abstract int getType();
    
    public void write(DataOutputStream stream) throws IOException {
        stream.writeByte(this.getType());
    }
    
    static void skipPayload(byte type, DataInputStream stream) {
        try {
            switch(type) {
                case 1: {
                    stream.skipBytes(Packet.skipSizeOne);
                    return;
                }
                case 2: {
                    stream.skipBytes(Packet.skipSizeTwo);
                    return;
                }
                case 3: {
                    stream.skipBytes(Packet.skipSizeThree);
                    return;
                }
                case 4: {
                    stream.skipBytes(Packet.skipSizeFour);
                    return;
                }
                case 5: {
                    stream.skipBytes(Packet.skipSizeFive);
                    return;
                }
                case 6: {
                    stream.skipBytes(Packet.skipSizeSix);
                    return;
                }
                case 11: {
                    IntArrayTag.skip(stream);
                    return;
                }
                case 7: {
                    ByteArrayTag.skip(stream);
                    return;
                }
                case 10: {
                    CompoundTag.skip(stream);
                    return;
                }
                case 8: {
                    StringTag.skip(stream);
                    return;
                }
                case 12: {
                    LongArrayTag.skip(stream);
                    return;
                }
                case 9: {
                    ListTag.skip(stream);
                    return;
                }
            }
        }
        catch(IOException ignored) {
        }
    }
    
    public static Packet readPacket(byte type, DataInputStream stream) {
        switch(type) {
            case 2: {
                return ShortTag.read(stream);
            }
            case 3: {
                return IntTag.read(stream);
            }
            case 4: {
                return LongTag.read(stream);
            }
            case 5: {
                return FloatTag.read(stream);
            }
            case 6: {
                return DoubleTag.read(stream);
            }
            case 7: {
                return ByteArrayTag.readFrom(stream);
            }
            case 10: {
                return CompoundTag.read(stream);
            }
            case 9: {
                return ListTag.read(stream);
            }
            case 1: {
                return ByteTag.readInstance(stream);
            }
            case 8: {
                return StringTag.readFrom(stream);
            }
            case 11: {
                return IntArrayTag.read(stream);
            }
            case 12: {
                return LongArrayTag.read(stream);
            }
        }
        return new FallbackTag(Packet.linkCall(Packet.siteBaseMask & Packet.siteIndexMask, Packet.siteSeed) + type);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if(linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Packet.class, "", Packet.bootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);

    }

    private static MethodType callSiteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);

    }

    // Caches the linked call site and bootstrap handle, or the error raised while linking them.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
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
