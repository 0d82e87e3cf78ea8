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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Setter
@Accessors(chain = true)
public class TimingOptions implements Cloneable {

    static TimingOptions defaultSettings;
    private static String[] decryptedCache;
    private static int cacheSize = 65536 >>> 47 | 65536 << ~47 + 1;
    private static String[] encryptedStrings;
    private static long keySeed;
    private static int cellCount;
    private static int siteIndex;
    private static long siteSeedA;
    private static long siteSeedB;
    private static int mask;
    private static long siteSeedC;
    private static long siteSeedD;
    private static int timeoutValue;
    String name;
    String separator;
    TimeUnit timeUnit;
    int limit;

    public static TimingOptions copyDefault() {
        try {
            return (TimingOptions) defaultSettings.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String callName, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(TimingOptions.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessages3.decode("", (byte) 0x12, 0x45), TimingOptions.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CipherStringsOne.decode("", (byte) 0x12, 0x43) + callName + BootstrapMessageText.decode("", (byte) 0x12, 0x42) + type.toString(), e);
        }
    }

    static {
        cellCount = Integer.reverse(0x40000000);
        siteIndex = Integer.reverse(0);
        siteSeedA = Long.reverse(-2894261824563141525L);
        siteSeedB = Long.reverse(2449958197289549824L);
        mask = 4096 >>> 108 | 4096 << ~108 + 1;
        siteSeedC = Long.reverse(-2894261824563141525L);
        siteSeedD = Long.reverse(2449958197289549824L);
        timeoutValue = Integer.reverse(-1073741824);
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[cellCount];
        initStrings();
        defaultSettings = new TimingOptions(siteString0(siteIndex, (siteSeedA ^ siteSeedB)), siteString1(mask, (siteSeedC ^ siteSeedD)), TimeUnit.MILLISECONDS, timeoutValue);
    }

    // Looked up by the name "a" from the bootstrap method, so the name must stay.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x44L ^ 0xb7b79a363345983cL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStringsSeven.decode("", (byte) 0x58, 0x46));
            }

            // Spread the 64-bit key over eight bytes, most significant first.
            byte[] decodedKey = new byte[8];
            decodedKey[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                decodedKey[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(decodedKey)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    private static void initStrings() {
        try {
            keySeed = -3015986928557118485L;
            long key = keySeed ^ 0xb7b79a363345983cL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Spread the 64-bit key over eight bytes, most significant first.
            byte[] decodedKey = new byte[8];
            decodedKey[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                decodedKey[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(decodedKey)), new IvParameterSpec(new byte[8]));
            int count = 1;

            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = CipherStringsFive.decode("", (byte) 0x62, 0x43);
                        encryptedStrings[1] = CipherStringsOne.decode("", (byte) 0x62, 0x43);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherStringsOne.decodeEntry("", (byte) 0x62, 0x41);
                        encryptedStrings[1] = EncodedStringTable.decode("", (byte) 0x62, 0x44);
                        break;
                    case 2:
                        encryptedStrings[0] = DecoderSeven.decode("", (byte) 0x62, 0x44);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageStringsH.decode("", (byte) 0x62, 0x46);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static final class BootstrapLinkage {
        static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        BootstrapLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static BootstrapLinkage keep(int idx, Object val, LinkageError fault) {
            cells.compareAndSet(idx, null, new BootstrapLinkage(val, fault));
            return cells.get(idx);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle mh, Object... args) {
            try {
                Object r = mh.invokeWithArguments(args);
                if (!(r instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) r).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return r;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Object r = mh.invokeWithArguments(args);
                    return MethodHandles.identity((Class<?>) args[2]).invoke(r);
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError r = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    r = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    r = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    r = new NoSuchFieldError(e.getMessage());
                }

                r.initCause(e.getCause() == null ? e : e.getCause());
                return r;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }

    private static String siteString1(int i, long s) {
        BootstrapLinkage l = BootstrapLinkage.cells.get(2);
        if (l == null) {
            try {
                l = BootstrapLinkage.keep(2, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = BootstrapLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(i, s);
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }

    private static String siteString0(int i, long s) {
        BootstrapLinkage l = BootstrapLinkage.cells.get(0);
        if (l == null) {
            try {
                l = BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = BootstrapLinkage.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(i, s);
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        BootstrapLinkage l = BootstrapLinkage.cells.get(1);
        if (l == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(TimingOptions.class, "", bootstrapType());
                l = BootstrapLinkage.keep(1, mh, null);
            } catch (ReflectiveOperationException error) {
                l = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(error));
            } catch (LinkageError error) {
                l = BootstrapLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) l.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] paramTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, paramTypes);
    }

    private static MethodType stringSiteType() {
        Class<?>[] paramTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, paramTypes);
    }
}
