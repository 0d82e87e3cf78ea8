package com.prisarel.antibot;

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

public class DecryptedString implements KeySource {
    private static int encodedCacheSize;
    private static long seedA;
    private static long seedC;
    private static int decodedCacheSize;
    private static long cipherSeed;
    private static int offsetA = Integer.reverse(0);
    private static int offsetB;
    private static long seedB;
    private static long seedD;
    private final String text;
    private static String[] encodedTexts;
    private static String[] decodedCache;

    static {
        seedA = Long.reverse(-5715203922846708381L);
        seedB = Long.reverse(4899916394579099648L);
        offsetB = (256 >>> 40 | 256 << ~40 + 1) & ~0;
        seedC = Long.reverse(-5715203922846708381L);
        seedD = Long.reverse(4899916394579099648L);
        decodedCacheSize = (8 >>> 2 | 8 << -2) & ~0;
        encodedCacheSize = Integer.reverse(1073741824);
        decodedCache = new String[decodedCacheSize];
        encodedTexts = new String[encodedCacheSize];
        initEncodedTexts();
    }

    private static void initEncodedTexts()
    {
        try
        {
            cipherSeed = -4129321608497990387L;
            long keyLongL = cipherSeed ^ 0xac04567482cf6e56L;
            Cipher instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyLongL >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (keyLongL << byteIndex * 8 >>> 56);
            }
            instance.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;

            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedTexts[0] = StringDecoder03.E("", (byte) 84, 69);
                        encodedTexts[1] = MessageCodec.D("", (byte) 84, 68);
                        break;
                    case 1:
                        encodedTexts[0] = Descriptor.D("", (byte) 84, 68);
                        encodedTexts[1] = StringDecoderH.F("", (byte) 84, 70);
                        break;
                    case 2:
                        encodedTexts[0] = LogCodec.A("", (byte) 84, 65);
                        break;
                    case 4:
                        encodedTexts[0] = StringDecoderH.C("", (byte) 84, 67);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable thrown)  {
            throw rethrow(thrown);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String bsmName, MethodType bsmType)
    {
        try {
            // Resolves the static method named "a" in this class
            MethodHandle handle = caller.findStatic(DecryptedString.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecryptorE2.A("", (byte) 88, 65), DecryptedString.class.getClassLoader())).asType(bsmType);
            return new MutableCallSite(handle);
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderC3.C("", (byte) 88, 67) + bsmName + StringDecoderC3.E("", (byte) 88, 69) + bsmType.toString(), e);
        }
    }

    @Override
    public String toString()
    {
        return decryptFirst(offsetA, seedA ^ seedB) + text + decryptSecond(offsetB, seedC ^ seedD);
    }

    DecryptedString(String text) {
        this.text = text;
    }

    // Looked up by name from bootstrap
    private static String a(int index, long keyLongL)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = keyLongL ^ 0x22L ^ 0xac04567482cf6e56L;
        String result = decodedCache[index];

        if (result == null)
        {
            Cipher instance;
            SecretKeyFactory keyFactory;
            try {
                instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(Descriptor.A("", (byte) 36, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (derivedKey << byteIndex * 8 >>> 56);
            }
            instance.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(instance
                    .doFinal(Base64.getDecoder().decode(encodedTexts[index])), StandardCharsets.UTF_8);
        }

        return decodedCache[index];
    }

    @Override
    public String getValue()
    {
        return text;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
            throws T
    {
        throw (T)thrown;
    }

    private static String decryptFirst(int index, long keyLongL) {
        LinkageCell linked = LinkageCell.cells.get(0);

        if (linked == null)
        {
            try
            {
                linked = LinkageCell.keep(0, LinkageCell.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null);
            }
            catch (LinkageError error)
            {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyLongL);
        }
        catch (Throwable thrown)
        {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);

        if (linked == null)
        {
            try
            {
                linked = LinkageCell.keep(1, MethodHandles.lookup()
                        .findStatic(DecryptedString.class, "", bootstrapType()),
                        null);
            }
            catch (ReflectiveOperationException error)
            {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            }
            catch (LinkageError error)
            {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) (linked.get());
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSecond(int index, long keyLongL) {
        LinkageCell linked = LinkageCell.cells.get(2);

        if (linked == null)
        {
            try
            {
                linked = LinkageCell.keep(2, LinkageCell.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null);
            }
            catch (LinkageError error)
            {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyLongL);
        }
        catch (Throwable thrown)
        {
            throw LinkageCell.pass(thrown);
        }
    }

    private static final class LinkageCell {

        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);

        final Object value;

        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {

            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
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
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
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
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown)
                throws T {
            throw (T) thrown;
        }
    }
}
