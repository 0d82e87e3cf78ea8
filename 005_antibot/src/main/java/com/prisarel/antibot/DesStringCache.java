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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class DesStringCache implements PacketCodec {

    private static String[] plainCache;
    private static String[] encryptedTable;
    private static long keySeed;
    private static int plainCount =   Integer.reverse(Integer.MIN_VALUE);
    private static int tableSize =    524288 >>> 115 | 524288 << ~115 + 1;
    private static int siteIndex =    0 >>> 67 | 0 << ~67 + 1;
    private static long siteMask =    Long.reverse(6052837899185946624L);
    private static long siteSeed =    Long.reverse(9207914624121590974L);

    static {
        plainCache = new String[plainCount];
        encryptedTable = new String[tableSize];
        initTables();
    }

    // Prepares the cipher and fills the encrypted string table.
    private static void initTables() {
        try {
            keySeed = 9019064243792155646L;
            long key = keySeed ^ 0x8ce9dcc0cd7e4573L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0]=(byte)(key >>> 56);
            for(int i = 1; i < 8; i++)
                keyBytes[i]=(byte)(key << i * 8 >>> 56);
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(desKeySpec);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch(index) {
                    case 0: encryptedTable[0] = MessageDecoder7.decode("", (byte) 48, 69);
                        break;
                    case 1:
                        encryptedTable[0] = StringDecoderA.decode("", (byte) 48, 69);
                        break;
                    case 2:
                        encryptedTable[0] = StringDecoder11.decode("", (byte) 48, 67);
                        break;
                    case 4:
                        encryptedTable[0] = StringDecoderC.decode("", (byte) 48, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(DesStringCache.class, new String(new byte[] {(byte) 'a' }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderFour.decode("", (byte) 41, 65), DesStringCache.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderSix.decode("", (byte) 41, 69) + name + StringDecoderTwo.decode("", (byte) 41, 68) + type.toString(), e);
        }
    }

    @Override
    @Generated
    public String toString() {
        return siteCall(siteIndex, siteSeed ^ siteMask);
    }

    @Override
    public void decode3(ByteBuf buf, PacketType2 type) {
    }

    // Decrypts the table entry at the given index once and caches the result.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 42L ^ 0x8ce9dcc0cd7e4573L;
        if (plainCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorMessages.decode("", (byte) 36, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0]=(byte)(key >>> 56);
            for(int i = 1; i < 8; i++) {
                int shift = i * 8;
                long offset = key;
                long mask = offset << shift;
                long l = mask;
                long shift1 = l >>> 56;
                long l1 = shift1;
                keyBytes[i]=(byte)l1;
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(desKeySpec);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            plainCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
        }
        return plainCache[index];
    }

    @Generated
    public DesStringCache() {
    }

    @Override
    public PacketKind kind() {
        return PacketKind.IGNORED;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T { throw (T) x; }

    private static String siteCall(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(DesStringCache.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);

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

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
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
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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
