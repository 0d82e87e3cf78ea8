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
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketCompressor {

    private static long keyA;
    private static long keyB;
    private static long keyC;
    private static long keyD;
    private static int deflateOffset;
    private static int inflateOffset;
    private static int bufferSize;
    private static int siteSelector;
    private static int siteFlags;
    private static int siteMask;
    private static int decodedCacheSize;
    private static int encodedTableSize;
    private static String[] decodedCache;
    private static String[] encodedTable;
    private final byte[] buffer;
    private Deflater deflater;
    private Inflater inflater;

    static {
        keyA = Long.reverse(3108334743974014062L);
        keyB = Long.reverse(-6773413839565225984L);
        siteSelector = (0 >>> 86 | 0 << ~86 + 1) & ~0;
        inflateOffset = (0 >>> 125 | 0 << -125) & ~0;
        bufferSize = 67108864 >>> 45 | 67108864 << -45;
        siteFlags = Integer.reverse(Integer.MIN_VALUE);
        siteMask = Integer.reverse(-1);
        keyC = Long.reverse(-8564995490170311570L);
        deflateOffset = Integer.reverse(0);
        decodedCacheSize = 1048576 >>> 211 | 1048576 << -211;
        encodedTableSize = 2048 >>> 10 | 2048 << ~10 + 1;
        decodedCache = new String[decodedCacheSize];
        encodedTable = new String[encodedTableSize];
        PacketCompressor.initTables();
    }

    // Resolved by name from the bootstrap method, so the name must stay "a"
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyseed = key ^ 0x45L ^ 0x1343032f4ff52488L;
        if (decodedCache[index] == null) {
            Cipher c;
            SecretKeyFactory skf;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherUtil.decode("", (byte)93, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyseed >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(keyseed << i * 8 >>> 56);
                ++i;
            }
            SecretKey ks = skf.generateSecret(new DESKeySpec(keyBytes));
            c.init(2, ks, new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(c.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    private static void initTables() {
        try {
            keyD = 8518217317742593236L;
            long keyseed = keyD ^ 0x1343032f4ff52488L;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyseed >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(keyseed << i * 8 >>> 56);
                ++i;
            }
            SecretKey ks = skf.generateSecret(new DESKeySpec(keyBytes));
            c.init(2, ks, new IvParameterSpec(new byte[8]));
            int count = 1;
            int n = 0;
            while (n < count) {
                switch (n) {
                    case 0: {
                        encodedTable[0] = TableSeed.decode("", (byte)98, 67);
                        encodedTable[1] = TableText.decodeEntry("", (byte)98, 69);
                        break;
                    }
                    case 1: {
                        encodedTable[0] = EntryText.decode("", (byte)98, 70);
                        encodedTable[1] = MaskText.decode("", (byte)98, 65);
                        break;
                    }
                    case 2: {
                        encodedTable[0] = SpareText.decode("", (byte)98, 67);
                        break;
                    }
                    case 4: {
                        encodedTable[0] = TableText.decode("", (byte)98, 67);
                    }
                }
                ++n;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the string call sites: links them to the decoding method "a"
    private static Object linkTextSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketCompressor.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte)84, 70),
                            PacketCompressor.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorText.decode("", (byte)84, 70) + name
                    + TypeSeparatorText.decode("", (byte)84, 66) + type.toString(), e);
        }
    }

    public PacketCompressor() {
        this.buffer = new byte[bufferSize];
    }

    public void configure(boolean deflate, int sizeThreshold) {
        this.close();
        if (deflate) {
            this.deflater = new Deflater(sizeThreshold);
        } else {
            this.inflater = new Inflater();
        }
    }

    public void decompress(ByteBuf in, ByteBuf out) {
        try {
            Inflater inflater = this.inflater;
            if (inflater != null) {
                byte[] data = new byte[in.readableBytes()];
                in.readBytes(data);
                inflater.setInput(data);
                while (!inflater.finished() && inflater.getTotalIn() < data.length) {
                    int count = inflater.inflate(this.buffer);
                    out.writeBytes(this.buffer, inflateOffset, count);
                }
                inflater.reset();
            } else throw new IllegalStateException(resolveInflaterText(siteSelector, keyA ^ keyB));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public void compress(ByteBuf in, ByteBuf out) {
        Deflater deflater = this.deflater;
        if (deflater != null) {
            byte[] data = new byte[in.readableBytes()];
            in.readBytes(data);
            deflater.setInput(data);
            deflater.finish();
            while (!deflater.finished()) {
                int count = deflater.deflate(this.buffer);
                out.writeBytes(this.buffer, deflateOffset, count);
            }
            deflater.reset();
        } else throw new IllegalStateException(resolveDeflaterText(siteFlags & siteMask, keyC));
    }

    public void close() {
        Deflater deflater = this.deflater;
        if (deflater != null) {
            deflater.end();
        }
        Inflater inflater = this.inflater;
        if (inflater != null) {
            inflater.end();
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String resolveDeflaterText(int selector, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(selector, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PacketCompressor.class, "", bootstrapType()),
                        null);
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

    private static MethodType textSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String resolveInflaterText(int selector, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(selector, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches linked call sites and handles, or the error that linking raised
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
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
