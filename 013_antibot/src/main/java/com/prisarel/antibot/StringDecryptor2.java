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
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor2 {
    private static int startIndex = (0 >>> 95 | 0 << ~95 + 1) & ~0;
    private static int zeroIndex = 0 >>> 49 | 0 << ~49 + 1;

    private static int maskA = -1 >>> 163 | -1 << ~163 + 1;
    private static int offsetA = 16 >>> 67 | 16 << ~67 + 1;
    private static int offsetB = 2 >>> 159 | 2 << -159;
    private static int offsetC = (96 >>> 5 | 96 << -5) & ~0;
    private static int sizeA = Integer.reverse(Integer.MIN_VALUE);
    private static int sizeB = (655360 >>> 241 | 655360 << ~241 + 1) & ~0;
    private static int sizeC = Integer.reverse(-536870912);
    private static int tableSize = 3670016 >>> 243 | 3670016 << ~243 + 1;
    private static long limitA = Long.reverse(-1441151880758558720L);
    private static long limitB = Long.reverse(-1441151880758558720L);
    private static long limitC = Long.reverse(4296434044511453184L);
    private static long limitD = Long.reverse(3422735716801576960L);
    private static long limitE = Long.reverse(7309342195222315008L);
    private static long limitF = Long.reverse(3654671097611157504L);
    private static long limitG = Long.reverse(6030392820495603547L);
    private static long limitH = Long.reverse(-1441151880758558720L);
    private static long limitI = Long.reverse(-4634131097117730981L);
    private static int keyPartA = Integer.reverse(1610612736);
    private static long keyPartB = Long.reverse(-4634131097117730981L);
    private static long keyPartC = Long.reverse(-1441151880758558720L);
    private static long keyPartD = Long.reverse(-4634131097117730981L);
    private static long keyPartE = Long.reverse(-1441151880758558720L);
    private static long keyPartF = Long.reverse(-4634131097117730981L);
    private static long keyPartG = Long.reverse(-4634131097117730981L);
    private static long keyPartH = Long.reverse(-4634131097117730981L);
    private static long keyPartI = Long.reverse(-1441151880758558720L);
    private static long cipherKey;
    private static String[] encodedStrings;
    private static String[] decodedStrings;
    private static final String secretText;

    static {
        decodedStrings = new String[sizeC];
        encodedStrings = new String[tableSize];
        initStrings();
        secretText = invokeDecrypt0(keyPartA, keyPartD ^ keyPartC);
    }

    // Decrypts and caches the table entry at the given index; the DES key is derived from the second argument
    private static String a(int accessIndex, long encryptedIndex) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long decryptionKey = encryptedIndex ^ 0x37L ^ 0x8379e8ba325584ceL;
        if (decodedStrings[accessIndex] == null) {
            Cipher cipher;
            SecretKeyFactory secret;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secret = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherErrorText.reveal("", (byte) 1, 69));
            }
            byte[] key = new byte[8];
            key[0] = (byte) (decryptionKey >>> 56);
            int j = 1;
            while (j < 8) {
                key[j] = (byte) (decryptionKey << j * 8 >>> 56);
                ++j;
            }
            cipher.init(2, secret.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            decodedStrings[accessIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[accessIndex])), StandardCharsets.UTF_8);
        }
        return decodedStrings[accessIndex];
    }

    // Fills the encoded table; only the first pass of the loop is ever taken
    private static void initStrings() {
        try {
            cipherKey = -2671991893750837763L;
            long decryptionKey = cipherKey ^ 0x8379e8ba325584ceL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secret = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (decryptionKey >>> 56);
            int n = 1;
            while (n < 8) {
                key[n] = (byte) (decryptionKey << n * 8 >>> 56);
                ++n;
            }
            cipher.init(2, secret.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            n = 1;
            int i = 0;
            while (i < n) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = PrimaryEntryZero.decode("", (byte) 68, 67);
                        encodedStrings[1] = PrimaryEntryOne.reveal("", (byte) 68, 69);
                        encodedStrings[2] = PrimaryEntryTwo.restore("", (byte) 68, 70);
                        encodedStrings[3] = PrimaryEntryThree.unscramble("", (byte) 68, 68);
                        encodedStrings[4] = PrimaryEntryFour.decode("", (byte) 68, 67);
                        encodedStrings[5] = PrimaryEntryFive.unmask("", (byte) 68, 65);
                        encodedStrings[6] = PrimaryEntrySix.reveal("", (byte) 68, 69);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = SecondaryEntryZero.reveal("", (byte) 68, 69);
                        encodedStrings[1] = SecondaryEntryOne.unmask("", (byte) 68, 65);
                        encodedStrings[2] = SecondaryEntryTwo.decode("", (byte) 68, 67);
                        encodedStrings[3] = SecondaryEntryThree.unscramble("", (byte) 68, 68);
                        encodedStrings[4] = SecondaryEntryFour.reveal("", (byte) 68, 69);
                        encodedStrings[5] = SecondaryEntryFive.decode("", (byte) 68, 67);
                        encodedStrings[6] = SecondaryEntrySix.reveal("", (byte) 68, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = PrimaryEntryFour.unpack("", (byte) 68, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = LateEntryText.restore("", (byte) 68, 70);
                        break;
                    }
                }
                ++i;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the call sites: links them to the table decryption method looked up by name
    private static Object bootstrap(MethodHandles.Lookup lookup, String callSite, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(StringDecryptor2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(SecondaryEntryFive.decode("", (byte) 33, 67), StringDecryptor2.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(LateEntryText.decode("", (byte) 33, 67) + callSite + BootstrapErrorText.unpack("", (byte) 33, 66) + methodType.toString(), e);
        }
    }

    public static long sumCounts(AtomicIntegerArray mcCounts) {
        long sum = 0L;
        for (int node = startIndex; node < mcCounts.length(); ++node) {
            sum += (long) mcCounts.get(node);
        }
        return sum;
    }

    public static String formatCount(long count) {
        if (count <= 0L) {
            return invokeDecrypt1(zeroIndex, keyPartB ^ keyPartE);
        } else if (count < limitD) {
            return invokeDecrypt2(sizeA, keyPartG ^ keyPartI) + count;
        } else {
            String text = TextFormatter.formatLong(count);
            if (count < limitC) {
                return invokeDecrypt3(offsetA & maskA, limitG) + text;
            } else if (count < limitE) {
                return invokeDecrypt4(offsetC, keyPartF ^ limitA) + text;
            } else if (count < limitF) {
                return invokeDecrypt5(offsetB, limitI ^ limitB) + text;
            } else {
                return invokeDecrypt6(sizeB, keyPartH ^ limitH) + text;
            }
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String invokeDecrypt0(int callSiteIndex, long accessIndex) {
        IndyLinkage linkage = IndyLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.store(0, IndyLinkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                linkage = IndyLinkage.store(0, null, err);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callSiteIndex, accessIndex);
        } catch (Throwable thrown) {
            throw IndyLinkage.propagate(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        IndyLinkage
        linkage = IndyLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.store(1, MethodHandles.lookup().findStatic(StringDecryptor2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException lookupError) {
                linkage = IndyLinkage.store(1, null, IndyLinkage.toLinkageError(lookupError));
            } catch (LinkageError err) {
                linkage = IndyLinkage.store(1, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String invokeDecrypt1(int callSiteIndex, long accessIndex) {
        IndyLinkage linkage = IndyLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.store(2, IndyLinkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                linkage = IndyLinkage.store(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callSiteIndex, accessIndex);
        } catch (Throwable thrown) {
            throw IndyLinkage.propagate(thrown);
        }
    }

    private static String invokeDecrypt2(int callSiteIndex, long accessIndex) {
        IndyLinkage linkage = IndyLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.store(3, IndyLinkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                linkage = IndyLinkage.store(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callSiteIndex, accessIndex);
        } catch (Throwable thrown) {
            throw IndyLinkage.propagate(thrown);
        }
    }

    private static String invokeDecrypt3(int callSiteIndex, long accessIndex) {
        IndyLinkage linkage = IndyLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.store(4, IndyLinkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                linkage = IndyLinkage.store(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callSiteIndex, accessIndex);
        } catch (Throwable thrown) {
            throw IndyLinkage.propagate(thrown);
        }
    }

    private static String invokeDecrypt4(int callSiteIndex, long accessIndex) {
        IndyLinkage linkage = IndyLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.store(5, IndyLinkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                linkage = IndyLinkage.store(5, null, err);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callSiteIndex, accessIndex);
        } catch (Throwable thrown) {
            throw IndyLinkage.propagate(thrown);
        }
    }

    private static String invokeDecrypt5(int callSiteIndex, long accessIndex) {
        IndyLinkage linkage = IndyLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.store(6, IndyLinkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                linkage = IndyLinkage.store(6, null, err);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callSiteIndex, accessIndex);
        } catch (Throwable thrown) {
            throw IndyLinkage.propagate(thrown);
        }
    }

    private static String invokeDecrypt6(int callSiteIndex, long accessIndex) {
        IndyLinkage linkage = IndyLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.store(7, IndyLinkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                linkage = IndyLinkage.store(7, null, err);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callSiteIndex, accessIndex);
        } catch (Throwable thrown) {
            throw IndyLinkage.propagate(thrown);
        }
    }

    // Caches the linked call site (or the linkage failure) for each invokeDecrypt slot
    private static final class IndyLinkage {
        final Object value;

        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(8);
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinkage store(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new IndyLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object linkCallSite(MethodHandle factory, Object... parameterArray) {
            try {
                Object result = factory.invokeWithArguments(parameterArray);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite) result).getTarget().type().equals(parameterArray[2]))) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object linkConstant(MethodHandle factory, Object... parameterArray) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) parameterArray[2]).invoke(factory.invokeWithArguments(parameterArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                err = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(cause.getMessage());
            }
            err.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return err;
        }

        static <T extends Throwable> RuntimeException propagate(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
