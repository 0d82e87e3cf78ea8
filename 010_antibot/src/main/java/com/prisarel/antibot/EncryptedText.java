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

import lombok.Generated;

public class EncryptedText implements BotVerifyState {

    private final String text;

    private static long initKey = 2357597945745203994L;

    // Call sites are linked lazily through the bootstrap method c and cached in Linkage.cells.
    private static String linkDecrypt(int n, long l) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkDecode(int n, long l) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(EncryptedText.class, "c", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    @Override
    @Generated
    public String toString() {
        return EncryptedText.linkDecrypt(indexBase, keyBase ^ prefixMask) + this.text + EncryptedText.linkDecode(suffixIndex, suffixKey);
    }

    @Override
    public String getText() {
        return this.text;
    }

    @Generated
    EncryptedText(String text) {
        this.text = text;
    }


    private static int indexBase;
    private static long keyBase;

    private static int suffixIndex;
    private static long prefixMask;
    private static long suffixKey;
    private static int decodedCapacity;
    private static int encodedCapacity;
    private static String[] decodedCache;
    private static String[] encodedValues;

    // Looked up by name from the bootstrap method c.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        byte[] byArray = new byte[8];
        long l2 = l ^ 0x2FL;
        long l3 = l2 ^ 0xE7B3E04DD57BF780L;
        if (decodedCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83, (byte)47, (byte)67, (byte)66, (byte)67, (byte)47, (byte)80, (byte)75, (byte)67, (byte)83, (byte)53, (byte)80, (byte)97, (byte)100, (byte)100, (byte)105, (byte)110, (byte)103}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(CipherMessages.decode("\u00e2\u00ef\u00ee\u00b1\u00f1\u00ed\u00e8\u00f1\u00fc\u00eb\u00b8\u00eb\u00f9\u0100\u00f6\u00f0\u00fe\u0104\u00c0\u0438\u045c\u0453\u045b\u045b\u044b\u0451\u045f\u043d\u0441", (byte)0, 65));
            }
            byArray[0] = (byte) (l3 >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte) (l3 << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            decodedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedValues[n])), StandardCharsets.UTF_8);
        }
        return decodedCache[n];
    }

    private static void initialize() {
        try {
            long key = initKey ^ 0xE7B3E04DD57BF780L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (49 + 19), (byte) (53 + 16), (byte) (28 + 55), (byte) (39 + 8), (byte) (65 + 2), (byte) (53 + 13), (byte) (48 + 19), (byte) (22 + 25), (byte) "P".charAt(0), (byte) (30 + 45), (byte) (63 + 4), (byte) (6 + 77), (byte) (38 + 15), (byte) (35 + 45), (byte) (51 + 46), (byte) (96 + 4), (byte) (12 + 88), (byte) (2 + 103), (byte) (84 + 26), (byte) (89 + 14)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) 68, (byte) 69, (byte) 83}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0: {
                        encodedValues[0] = ArrayDecoder.decode("\u016c\u0174\u0179\u0166\u016f\u015a\u0192\u0177\u0171\u018f\u015e\u0194\u015e\u0161\u017e\u01a1\u01a9\u01a6\u017f\u0161\u0195\u01ad\u01a7\u01b0\u0189\u018d\u0183\u017c\u018a\u016c\u01a4\u0185\u0187\u0174\u01a7\u017b\u016e\u01a7\u01bc\u01c0\u018a\u019a\u01b4\u0187", (byte) 80, 65);
                        encodedValues[1] = ExceptionMessages.decode("\u0193\u0193\u0196\u019c\u0190\u0158\u015b\u0192\u015f\u0192\u015d\u0167", (byte) 80, 65);
                        break;
                    }
                    case 1: {
                        encodedValues[0] = TextDecoder.reveal("\u016c\u0174\u0179\u0166\u016f\u015a\u0192\u0177\u0171\u018f\u015e\u0194\u015e\u0161\u017e\u01a1\u01a9\u01a6\u017f\u0161\u0195\u01ad\u01a7\u01b0\u0189\u018d\u0183\u017c\u018a\u016c\u01a4\u0185\u0184\u0185\u01a8\u019c\u01ae\u019e\u01b8\u01be\u01a1\u019a\u01b4\u0187", (byte) 80, 66);
                        encodedValues[1] = DescriptorDecoder.reveal("\u018c\u016e\u0150\u015b\u0153\u0178\u0168\u016f\u0176\u0177\u018c\u0167", (byte) 80, 66);
                        break;
                    }
                    case 2: {
                        encodedValues[0] = ValueDecoder.reveal("\u0175\u018a\u0184\u0172\u0187\u0167\u0192\u017e\u018a\u0173\u019d\u0191\u019c\u019f\u01a1\u01a6\u01a3\u0197\u01a7\u01a1\u019f\u01ab\u0172\u0173", (byte) 80, 66);
                        break;
                    }
                    case 4: {
                        encodedValues[0] = EntryDecoder.reveal("\u0174\u0183\u018b\u0190\u0198\u017d\u017c\u0155\u017c\u017d\u0179\u0179\u016f\u016d\u019c\u0172\u0184\u0175\u017a\u019a\u0166\u0175\u017a\u01a6\u0191\u01b0\u01ab\u0188\u0190\u019e\u0195\u017f", (byte) 80, 66);
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedText.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.unmask("\u047c\u049e\u04a0\u0480\u04a4\u04c3\u04bb\u04d1\u04bd\u048c\u04ca\u04c0\u04ce\u04c8\u0491\u04b6\u04d8\u04d7\u04cf\u04d5\u04cf\u04a4", (byte) 53, 67), EncryptedText.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(BootstrapMessages.decode("\u014c\u0159\u0158\u011b\u015b\u0157\u0152\u015b\u0166\u0155\u0122\u0155\u0163\u016a\u0160\u015a\u0168\u016e\u012a\u04a2\u04c6\u04bd\u04c5\u04c5\u04b5\u04bb\u04c9\u04a7\u04ab\u0140", (byte) 53, 65) + string + DescriptorDecoder.decode("\u0123", (byte) 53, 65) + methodType.toString(), exception);
        }
    }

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
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        indexBase = Integer.reverse(0);
        keyBase = Long.reverse(6396988289625877764L);
        suffixIndex = Integer.reverse(Integer.MIN_VALUE);
        prefixMask = Long.reverse(-864691128455135232L);
        suffixKey = Long.reverse(-5996917884897727228L);
        decodedCapacity = 16384 >>> 13 | 16384 << -13;
        encodedCapacity = Integer.reverse(1073741824);
        decodedCache = new String[EncryptedText.decodedCapacity];
        encodedValues = new String[EncryptedText.encodedCapacity];
        EncryptedText.initialize();
    }
}
