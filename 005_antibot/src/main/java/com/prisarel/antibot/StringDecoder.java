package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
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

import static java.nio.charset.StandardCharsets.UTF_8;

public class StringDecoder implements PacketCodec, BufferSerializable {
    private static int cacheSize;
    private static String[] cache;
    private static int siteIndex;
    private static int tableSize;
    private static String[] encryptedTable;

    private static long keyA;
    private static long keyB;

    // Looked up by name from the bootstrap method "c".
    private static String a(int index, long d) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long decryptionKey = d ^ 0x3CL ^ 0xE5B49C47DE25693BL;
        if (cache[index] == null) {
            Cipher cipher;

            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{0x44, 0x45, 0x53, 0x2f, 0x43, 0x42, 0x43, 0x2f, 0x50, 0x4b, 0x43, 0x53, 0x35, 0x50, 0x61, 0x64, 0x64, 0x69, 0x6e, 0x67}, UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{0x44, 0x45, 0x53}, UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherErrorText.decode("\u01aa\u01b7\u01b6\u0179\u01b9\u01b5\u01b0\u01b9\u01c4\u01b3\u0180\u01b3\u01c1\u01c8\u01be\u01b8\u01c6\u01cc\u0188\u04ee\u051a\u04ef\u0517\u0527\u04ff\u0511\u051c\u0520\u0529\u051d\u050e\u051e", (byte) 100, 66));
            }

            byte[] key = new byte[8];
            key[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte) ((decryptionKey << (i * 8)) >>> 56);
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(key));
            IvParameterSpec paramSpec = new IvParameterSpec(new byte[8]);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), UTF_8);
        }
        return cache[index];
    }

    private static void initEncryptedTable() {
        try {
            {
                keyA = 5403597412729047031L;

                long decryptionKey = keyA ^ 0xE5B49C47DE25693BL;

                Cipher cipher = Cipher.getInstance(new String(new byte[]{0x44, 0x45, 0x53, 0x2f, 0x43, 0x42, 0x43, 0x2f, 0x50, 0x4b, 0x43, 0x53, 0x35, 0x50, 0x61, 0x64, 0x64, 0x69, 0x6e, 0x67}, UTF_8));
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{0x44, 0x45, 0x53}, UTF_8));

                byte[] key = new byte[8];
                key[0] = (byte) (decryptionKey >>> 56);
                for (int i = 1; i < 8; ++i) {
                    key[i] = (byte) ((decryptionKey << (i * 8)) >>> 56);
                }

                SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(key));
                IvParameterSpec paramSpec = new IvParameterSpec(new byte[8]);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);

                int i = 0;
                for (; i < 1; i++) {
                    switch (i) {
                        case 0:
                            encryptedTable[0] = TableEntryText.decode("\u0487\u0498\u047c\u04b8\u04b5\u048d\u049d\u04c4\u049d\u0490\u04a0\u0498\u04cb\u04c9\u04c1\u04a2\u04cd\u04ab\u04c1\u04cc\u04b0\u048f\u048c\u04a4\u04a9\u04ab\u0495\u04d7\u04a2\u04d8\u04cb\u04de", (byte) 48, 68);
                            break;
                        case 1:
                            encryptedTable[0] = AltTableEntryText.decode("\u0487\u0498\u047c\u04b8\u04b5\u048d\u049d\u04c4\u049d\u0490\u04a0\u0498\u04cb\u04c9\u04c1\u04a2\u04cd\u04ab\u04c1\u04cc\u04b0\u0485\u04ca\u04b6\u04b4\u04a0\u04b3\u04d1\u04a3\u04b3\u04d3\u04d7\u04df\u04a7\u04c8\u04e1\u04a1\u04be\u04a4\u049f\u04d7\u04d5\u04da\u04ad", (byte) 48, 68);
                            break;
                        case 2:
                            encryptedTable[0] = ShortEntryText.decode("\u051d\u052e\u0533\u0555\u0535\u0556\u0525\u0567\u056b\u0536\u0543\u0534", (byte) 48, 70);
                            break;
                        case 4:
                            encryptedTable[0] = LastEntryText.decode("\u0495\u04ad\u0496\u0496\u04b4\u04bb\u049d\u04bd\u04a7\u047e\u04a8\u047b\u04b9\u04ac\u04c0\u04a8\u04af\u048e\u04bf\u04ab\u04b2\u04ab\u0498\u0499", (byte) 48, 68);
                            break;
                    }
                }
            }
        } catch (Throwable eeeee) {
            throw rethrow(eeeee);
        }
    }

    private static int baseIndex = 0 >>> 251 | 0 << -251;
    @Override
    @Generated
    public String toString() {
        return resolve(baseIndex & siteIndex, keyB);
    }

    static {
        siteIndex = Integer.reverse(-1);
        keyB = Long.reverse(-3178706369830797486L);

        cacheSize = Integer.reverse(Integer.MIN_VALUE);
        tableSize = 256 >>> 200 | 256 << -200;
        cache = new String[cacheSize];
        encryptedTable = new String[tableSize];
        initEncryptedTable();
    }

    @Override
    public void write(ByteBuf output, AntiBotSettings settings) {

    }

    @Override
    public void read(ByteBuf input, AntiBotSettings settings) {

    }

    @Override
    public ProtectionMode getMode() {
        return ProtectionMode.DECODER;
    }

    private static final class CallSiteCell {
        private static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        private CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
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
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError)error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }

    private static String resolve(int index, long keyA) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(resolveHandle(), MethodHandles.lookup(), "\u3e80", resolveType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, keyA);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    // Bootstrap method, looked up by name in resolveHandle.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StringDecoder.class, new String(new byte[]{(byte) 97}, UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.decode("\u04c1\u04e3\u04e5\u04c5\u04e9\u0508\u0500\u0516\u0502\u04d1\u050f\u0505\u0513\u050d\u04d6\u04fb\u051d\u051c\u0514\u051a\u0514\u04e9", (byte)76, 67), StringDecoder.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(BootstrapErrorText.decode("\u017a\u0187\u0186\u0149\u0189\u0185\u0180\u0189\u0194\u0183\u0150\u0183\u0191\u0198\u018e\u0188\u0196\u019c\u0158\u04be\u04ea\u04bf\u04e7\u04f7\u04cf\u04e1\u04ec\u04f0\u04f9\u04ed\u04de\u04ee\u0171", (byte)76, 66) + name + SeparatorText.decode("\u0151", (byte)76, 65) + type.toString(), ex);
        }
    }

    private static MethodHandle resolveHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(StringDecoder.class, "c", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, (Object)null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType resolveType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    @Generated
    public StringDecoder() {
    }
}
