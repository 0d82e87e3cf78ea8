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

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class EncryptedTextPacket implements NetworkPacket {

    // Encrypted String table
    private static long cipherKey;

    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static int decodedStringCount;
    private static int encodedStringCount;

    // Decrypts a table entry on first use; resolved by its name "a" in bootstrap
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x66L ^ 0x100eaaf7f663aee3L;

        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoder06.decodeError("", (byte) 95, 66));
            }

            byte[] keyBytes;
            keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            int j = 1;

            for (; j < 8; j++) {
                keyBytes[j] = (byte) ((int) (key << j * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    // Encrypted String table END

    private static int expectedIndex = 0 >>> 167 | 0 << ~167 + 1;
    private final String text;
    private final byte[] payload;
    private static long expectedKey;
    private static long expectedMask;
    private static long replacementKey;
    private static long replacementMask;
    private static int replacementIndex;

    private static void loadEncodedStrings() {
        try {

            cipherKey = 8147509135294866921L;
            long key = cipherKey ^ 0x100eaaf7f663aee3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            int i = 1;

            for (; i < 8; i++) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int count = 1;

            for (i = 0; i < count; i++) {
                switch (i) {
                case 0:
                    encodedStrings[0] = BootstrapErrorPrefix.decode("", (byte) 35, 66);
                    encodedStrings[1] = ActionStrings.decode("", (byte) 35, 65);
                    break;
                case 1:
                    encodedStrings[0] = ErrorFactory.decode("", (byte) 35, 67);
                    encodedStrings[1] = StringDecoder14.decode("", (byte) 35, 69);
                    break;
                case 2:
                    encodedStrings[0] = StringDecoderQ.decode("", (byte) 35, 65);
                    break;
                case 4:
                    encodedStrings[0] = ReflectionNames.decode("", (byte) 35, 69);
                }
            }
            
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }


    }

    @Override
    public void write(ByteBuf out, NettyCodecContext ctx) {
        VarIntWriter.writeString(out, ctx.isAtLeast(NettyCodecContext.REPLACEMENT_THRESHOLD)
                && expectedText(expectedIndex, expectedKey ^ expectedMask).equals(text)
                        ? replacementText(replacementIndex, replacementKey ^ replacementMask)
                        : text);
        out.writeBytes(payload);
    }

    @Override
    public AntiBotMode getState() {
        return AntiBotMode.TEXT;
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedTextPacket.class, new String(new byte[] { 97 },
                    StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(FailureTextDecoder.decodeDescriptor("", (byte) 113, 70),
                            EncryptedTextPacket.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorFactory.decodeMessage("", (byte) 113, 65) + name
                    + StringDecoder06.decodeSeparator("", (byte) 113, 68) + type.toString(), e);
        }
    }

    static {
        expectedKey = Long.reverse(-7519883673275758450L);
        expectedMask = Long.reverse(7349874591868649472L);
        replacementIndex = (536870912 >>> 221 | 536870912 << -221) & ~0;
        replacementKey = Long.reverse(-7519883673275758450L);
        replacementMask = Long.reverse(7349874591868649472L);
        decodedStringCount = 2048 >>> 170 | 2048 << -170;
        encodedStringCount = (64 >>> 165 | 64 << ~165 + 1) & ~0;
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        loadEncodedStrings();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells;
        final LinkageError error;
        final Object value;

        static {
            cells = new AtomicReferenceArray<>(3);
        }

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, (Linkage) null, new Linkage(value, error));
            return (Linkage) cells.get(cell);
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
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
                    return MethodHandles.identity((Class) arguments[2])
                            .invoke(bootstrap.invokeWithArguments(arguments));
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(EncryptedTextPacket.class, "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] options = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, options);
    }

    private static MethodType decryptType() {
        Class[] options = { int.class, long.class };
        return MethodType.methodType(String.class, options);
    }

    private static String expectedText(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String replacementText(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
}
