package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.LookupStringDecoder;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder5;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.StringDecoder12;

import java.io.DataInputStream;
import java.io.FileInputStream;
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
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DumpNBT {

    private static String[] decrypted;
    private static int secondIndex;
    private static int firstIndex;
    private static int encryptedCount;
    private static long firstKey;
    private static long secondKey;
    private static String[] encrypted;
    private static long seed;
    private static int fileArgIndex = Integer.reverse(0);
    private static int decryptedCount;

    // Decrypts the string stored at the given index and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixedKey = key ^ 0x4bL ^ 0xba7e3ba3db452d3eL;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA3.decode("", (byte) 36, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }

        return decrypted[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(DumpNBT.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD.decode("", (byte) 27, 65), DumpNBT.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder12.decode("", (byte) 27, 66) + name + LookupStringDecoder.decode("", (byte) 27, 67) + type.toString(), e);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            FileInputStream fileStream = new FileInputStream(args[fileArgIndex]);
            Throwable fileError = null;

            try {
                GZIPInputStream gzipStream = new GZIPInputStream(fileStream);
                Throwable gzipError = null;

                try {
                    DataInputStream dataStream = new DataInputStream(gzipStream);
                    Throwable dataError = null;

                    try {
                        Tag tag = NamedNbtTag.read(dataStream);
                        System.out.println(tag.toStringBuilt());
                    } catch (Throwable thrown) {
                        dataError = thrown;
                        throw thrown;
                    } finally {
                        if (dataStream != null) {
                            if (dataError != null) {
                                try {
                                    dataStream.close();
                                } catch (Throwable closeError) {
                                    dataError.addSuppressed(closeError);
                                }
                            } else {
                                dataStream.close();
                            }
                        }

                    }
                } catch (Throwable thrown) {
                    gzipError = thrown;
                    throw thrown;
                } finally {
                    if (gzipStream != null) {
                        if (gzipError != null) {
                            try {
                                gzipStream.close();
                            } catch (Throwable closeError) {
                                gzipError.addSuppressed(closeError);
                            }
                        } else {
                            gzipStream.close();
                        }
                    }

                }
            } catch (Throwable thrown) {
                fileError = thrown;
                throw thrown;
            } finally {
                if (fileStream != null) {
                    if (fileError != null) {
                        try {
                            fileStream.close();
                        } catch (Throwable closeError) {
                            fileError.addSuppressed(closeError);
                        }
                    } else {
                        fileStream.close();
                    }
                }

            }
        } else {
            System.err.println(decryptFirst(firstIndex, firstKey));
            System.err.println(decryptSecond(secondIndex, secondKey));
        }

    }

    private static void loadStrings() {
        try {
            seed = -2321944542961848585L;
            long key = seed ^ 0xba7e3ba3db452d3eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;

            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        encrypted[0] = StringDecoder2.decode("", (byte) 51, 70);
                        encrypted[1] = StringDecoder2.decode("", (byte) 51, 70);
                        break;
                    case 1:
                        encrypted[0] = StringDecoder15.decode("", (byte) 51, 67);
                        encrypted[1] = StringDecoder5.decode("", (byte) 51, 70);
                        break;
                    case 2:
                        encrypted[0] = StringDecoderJ.decode("", (byte) 51, 65);
                        break;
                    case 4:
                        encrypted[0] = StringDecoder.decode("", (byte) 51, 66);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        firstIndex = Integer.reverse(0);
        firstKey = Long.reverse(4428262266346103803L);
        secondIndex = Integer.MIN_VALUE >>> 95 | Integer.MIN_VALUE << ~95 + 1;
        secondKey = Long.reverse(4428262266346103803L);
        decryptedCount = Integer.reverse(1073741824);
        encryptedCount = Integer.reverse(1073741824);
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        loadStrings();
    }

    // Links the first call site to the decrypt method through the bootstrap handle.
    private static String decryptFirst(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(DumpNBT.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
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

    // Links the second call site to the decrypt method through the bootstrap handle.
    private static String decryptSecond(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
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
                if (made instanceof CallSite) {
                    if (((CallSite) made).getTarget().type().equals(arguments[2])) {
                        return made;
                    } else {
                        throw new WrongMethodTypeException();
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
