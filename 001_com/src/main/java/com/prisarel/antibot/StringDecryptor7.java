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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor7 extends ChainedHandler {


    private final EncodingContext allowedKey;

    public StringDecryptor7(Packet packet, EncodingContext allowedKey) {
        super(packet, null, null);
        this.allowedKey = allowedKey;
    }

    @Override
    @Nullable
    public Packet resolve(EncodingContext mode) {
        if (mode != allowedKey) {
            throw new IllegalStateException(new StringBuilder().append(decryptViaSiteA(keyOffset, keyPartA ^ keyPartB)).append(mode).append(decryptViaSiteB(siteSeed, keyPartC ^ keyPartD)).append(allowedKey).toString());
        }

        return super.primary;
    }

    // Call-site bootstrap: binds each site to the static string lookup method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {

            return new MutableCallSite(lookup.findStatic(StringDecryptor7.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.lookupDescriptor("", (byte) 117, 69), StringDecryptor7.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(AlertText.bootstrapFailurePrefix("", (byte) 117, 68) + name + EncodedTextN.bootstrapFailureSeparator("", (byte) 117, 67) + type.toString(), e);
        }
    }

    // Looked up by name from the call-site bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 42L ^ 0xcf3aff7f539f6920L;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(AlertText.cipherFailureMessage("", (byte) 60, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(derivedKey >>> 56));

            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte)((int)(derivedKey << j * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    private static void initTables() {
        try {
            desKey = -510648329439315129L;
            long derivedKey = desKey ^ 0xcf3aff7f539f6920L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(derivedKey >>> 56));

            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte)((int)(derivedKey << j * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            for (int step = 0; step < 1; ++step) {
                switch (step) {
                    case 0:
                        encryptedTable[0] = DescriptorStrings.encryptedEntry("", (byte) 55, 65);
                        encryptedTable[1] = EncodedTextL.encryptedEntry("", (byte) 55, 67);
                        break;
                    case 1:
                        encryptedTable[0] = FooterText.encryptedEntry("", (byte) 55, 70);
                        encryptedTable[1] = EncodedTextN.encryptedEntry("", (byte) 55, 70);
                        break;
                    case 2:
                        encryptedTable[0] = ProtocolStrings.encryptedEntry("", (byte) 55, 69);
                        break;
                    default:
                        break;
                    case 4:
                        encryptedTable[0] = ErrorText.encryptedEntry("", (byte) 55, 70);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptViaSiteA(int index, long key) {
        CallSiteLinkage k = CallSiteLinkage.cells.get(0);
        if (k == null) {
            try {
                k = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), siteType()), null);
            } catch (LinkageError error) {
                k = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            return (String)(((CallSite)k.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecryptor7.class, new String(new byte[] {}, StandardCharsets.UTF_8), bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String decryptViaSiteB(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String)(((CallSite)linked.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static long keyPartA = Long.reverse(-2098966171904927969L);

    private static long keyPartB = Long.reverse(6052837899185946624L);

    private static int keyOffset = (0 >>> 221 | 0 << -221) & ~0;

    private static int siteSeed = (67108864 >>> 58 | 67108864 << -58) & ~0;

    private static long keyPartC = Long.reverse(-2098966171904927969L);

    private static long keyPartD = Long.reverse(6052837899185946624L);

    private static long desKey;

    private static int stringCount = (16384 >>> 173 | 16384 << ~173 + 1) & ~0;

    private static int tableCount = (256 >>> 231 | 256 << ~231 + 1) & ~0;

    private static String[] decryptedCache = new String[stringCount];

    private static String[] encryptedTable = new String[tableCount];

    static {
        initTables();
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static CallSiteLinkage keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new CallSiteLinkage(v, e));
            return (CallSiteLinkage)cells.get(i);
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
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError)roe.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                error = new IllegalAccessError(roe.getMessage());
            }

            if (roe instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(roe.getMessage());
            }

            if (roe instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(roe.getMessage());
            }

            error.initCause(roe.getCause() == null ? roe : roe.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
