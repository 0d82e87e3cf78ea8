package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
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

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Generated;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class Ipv6Address implements IpAddress {
    private static long seed = Long.reverse(-273860632847671128L);

    private static long keyLong = Long.reverse(-273860632847671128L);
    private static int keyInt = Integer.reverse(Integer.MIN_VALUE);

    private static int keyBase = Integer.reverse(0);
    private static int keyMask = Integer.reverse(-1);

    private static int decodedCapacity = 524288 >>> 242 | 524288 << ~242 + 1;
    private static int encodedCapacity = 268435456 >>> 219 | 268435456 << -219;

    private static int mask = -1 >>> 137 | -1 << ~137 + 1;

    static {
        decodedStrings = new String[decodedCapacity];
        encodedStrings = new String[encodedCapacity];
        initEncodedStrings();
    }

    private final byte[] address;

    private static long encodedKey;
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    @Override
    public InetAddress toInetAddress() throws UnknownHostException {
        return InetAddress.getByAddress(address);
    }

    @Override
    public void read(ByteBuf byteBuf, int i) {
        // ignore
    }

    @Override
    public void write(ByteBuf byteBuf, int version) {
        PacketCodec.writeByteArray(byteBuf, address);
    }

    @Override
    public String toString() {
        return decryptSiteOne(keyBase & keyMask, seed) + Arrays.toString(getAddressBytes2()) + decryptSiteTwo(keyInt & mask, keyLong);
    }

    // Links a call site to the static string decryptor of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(Ipv6Address.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF.decrypt("",(byte)99,66), Ipv6Address.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ConfigTextDecoder.resolve("",(byte)99,69)+name+StringDecoder1.resolve("",(byte)99,69)+type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; the name "a" is resolved reflectively by bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key = key ^ 42L ^ 0xa7770acf4318a55bL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder8.resolve("",(byte)74,69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void initEncodedStrings() {
        try {
            encodedKey = 1514727527442074645L;
            long real = encodedKey ^ 0xa7770acf4318a55bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));
            byte[] kb = new byte[8];
            kb[0] = (byte) (real >>> 56);
            for (int i = 1; i < 8; ++i) {
                byte kv = (byte) (real << i * 8 >>> 56);
                kb[i] = kv;
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = EncodedStringTable11.decode("",(byte)98,65);
                        encodedStrings[1] = TextDecoderC.resolve("",(byte)98,69);
                        continue;
                    case 1:
                        encodedStrings[0] = StringDecoderC.decode("",(byte)98,65);
                        encodedStrings[1] = StringDecoder8.decrypt("",(byte)98,66);
                        continue;
                    case 2:
                        encodedStrings[0] = StringDecoder17.unscramble("",(byte)98,68);
                        continue;
                    case 4:
                        encodedStrings[0] = StringDecoder8.unscramble("",(byte)98,68);
                        continue;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Generated
    public byte[] getAddressBytes2() {
        return this.address;
    }

    @Override
    public byte[] getAddressBytes() {
        return this.address;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptSiteOne(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"",decryptType()),null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null,error);
            }
        }

        try {
            return (String)((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        Linkage(Object target, LinkageError failure) {
            this.value = target;
            this.error = failure;
        }

        static Linkage keep(int index, Object target, LinkageError failure) {
            cells.compareAndSet(index, null, new Linkage(target, failure));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle method, Object... values) {
            try {
                Object out = method.invokeWithArguments(values);
                if (out instanceof CallSite) {
                    CallSite site = (CallSite)out;
                    MethodType required = (MethodType)values[2];
                    MethodType found = site.getTarget().type();
                    if (!found.equals(required)) {
                        throw new WrongMethodTypeException();
                    } else {
                        return out;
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

        static Object constant(MethodHandle method, Object... values) {
            try {
                if (method.type().parameterCount() >= 2 && method.type().parameterType(0) == MethodHandles.Lookup.class) {
                    MethodHandle identity = MethodHandles.identity((Class)values[2]);
                    return identity.invoke(method.invokeWithArguments(values));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            } else {
                LinkageError out = new IncompatibleClassChangeError(failure.getMessage());
                if (failure instanceof IllegalAccessException) {
                    out = new IllegalAccessError(failure.getMessage());
                }

                if (failure instanceof NoSuchMethodException) {
                    out = new NoSuchMethodError(failure.getMessage());
                }

                if (failure instanceof NoSuchFieldException) {
                    out = new NoSuchFieldError(failure.getMessage());
                }

                ((Throwable)out).initCause(failure.getCause() == null ? failure : failure.getCause());
                return (LinkageError)out;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Ipv6Address.class,"",bootstrapType()),null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(1, null,Linkage.failure(failure));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null,error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE,long.class});
    }

    private static String decryptSiteTwo(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"",decryptType()),null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null,error);
            }
        }

        try {
            return (String)((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
}
