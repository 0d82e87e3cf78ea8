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

public class CheckResult {
    private static int siteFlagJ;

    private final int code;
    private static int siteSeed = 0 >>> 136 | 0 << ~136 + 1;

    private static int decryptedStringCount;

    private static int encryptedStringCount;

    private static String[] decryptedStrings;

    private static String[] encryptedStrings;

    static {
        siteKeyD = Long.reverse(1873497444986126336L);
        siteLengthE = (1024 >>> 234 | 1024 << -234) & ~0;
        siteKeyF = Long.reverse(1467979963498721538L);
        siteKeyG = Long.reverse(1873497444986126336L);
        siteLengthH = (512 >>> 72 | 512 << -72) & ~0;
        siteKeyI = Long.reverse(1035634399271153922L);
        siteFlagJ = Integer.reverse(-1073741824);
        siteKeyK = Long.reverse(1035634399271153922L);
        siteLengthL = 256 >>> 198 | 256 << ~198 + 1;
        siteKeyM = Long.reverse(1467979963498721538L);
        siteKeyN = Long.reverse(1873497444986126336L);
        decryptedStringCount = (5 >>> 0 | 5 << ~0 + 1) & ~0;
        encryptedStringCount = -2147483646 >>> 191 | -2147483646 << ~191 + 1;
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        initEncryptedStrings();
    }

    private static long desSeed;

    @Generated
    public int getCode() {
        return this.code;
    }

    @Override
    @Generated
    public String toString() {
        return site0(siteSeed, siteKeyB ^ siteKeyD) + isFatal() + site1(siteLengthE, siteKeyF ^ siteKeyG) + getCode()
                + site2(siteLengthH, siteKeyI) + getTimestamp() + site3(siteFlagJ, siteKeyK) + getCause()
                + site4(siteLengthL, siteKeyM ^ siteKeyN);
    }

    /**
     * Decrypts and caches the string at the given index. Looked up by the name "a" from {@link #bootstrap}.
     */
    private static String a(int index, long xorKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        byte[] seedBytes = new byte[0];
        long decryptedSeed;
        long key = xorKey;
        decryptedSeed = key ^ 0x58L ^ 0xcb1ee850e98bb268L;

        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(seedBytes, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(seedBytes, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStringsL.decode("",(byte)39,66));
            }
            byte[] des_key = new byte[8];
            des_key[0] = (byte) (decryptedSeed >>> 56);
            for (int i = 1; i < 8; i++) {
                des_key[i] = (byte) (decryptedSeed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(des_key)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    caller.findStatic(
                            CheckResult.class,
                            new String(new byte[]{(byte) 0x61}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    EncodedStringTable11.decode("",(byte)21,66), CheckResult.class.getClassLoader()
                            )
                    ).asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(ChannelIdentifierFactory.decode("",(byte)21,69) + name + DescriptorDecoder3.decode("",(byte)21,67) + type.toString(), e);
        }
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);

        static CallSiteLinkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Object site(MethodHandle mh, Object... parameters) {
            try {
                Object cs = mh.invokeWithArguments(parameters);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) cs).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle mh, Object... parameters) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) parameters[2]).invoke(mh.invokeWithArguments(parameters));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError)
                return (LinkageError) x.getCause();
            LinkageError LE = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException)
                LE = new IllegalAccessError(x.getMessage());
            if (x instanceof NoSuchMethodException)
                LE = new NoSuchMethodError(x.getMessage());
            if (x instanceof NoSuchFieldException)
                LE = new NoSuchFieldError(x.getMessage());
            LE.initCause((x.getCause() == null) ? x : x.getCause());
            return LE;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static long siteKeyF;
    private static long siteKeyG;
    private static long siteKeyI;
    private static int siteLengthE;
    private static int siteLengthL;
    private static int siteLengthH;
    private static long siteKeyK;
    private static long siteKeyN;
    private static long siteKeyM;
    private static long siteKeyD;
    private static long siteKeyB = Long.reverse(1467979963498721538L);

    private static MethodHandle handle0() {
        CallSiteLinkage masked = CallSiteLinkage.cells.get(1);
        if (masked == null) {
            try {
                masked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CheckResult.class, "", type0()), null);
            } catch (ReflectiveOperationException error) {
                masked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                masked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) masked.get();
    }

    private static MethodType type0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String site0(int callSiteId, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) linkage.get();
            MethodHandle mh = callSite.getTarget();
            return (String) mh.invokeExact(callSiteId, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String site1(int callSiteId, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) linkage.get();
            MethodHandle mh = callSite.getTarget();
            return (String) mh.invokeExact(callSiteId, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String site2(int callSiteId, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) linkage.get();
            MethodHandle mh = callSite.getTarget();
            return (String) mh.invokeExact(callSiteId, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String site3(int callSiteId, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) linkage.get();
            MethodHandle mh = callSite.getTarget();
            return (String) mh.invokeExact(callSiteId, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String site4(int callSiteId, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) linkage.get();
            MethodHandle mh = callSite.getTarget();
            return (String) mh.invokeExact(callSiteId, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    public CheckResult(boolean fatal, int code, long timestamp) {
        this(fatal, code, timestamp, null);
    }

    private static void initEncryptedStrings() {
        try {
            desSeed = 4651899161563822632L;
            long key = 0xcb1ee850e98bb268L ^ desSeed;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] des_key = new byte[8];
            des_key[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                des_key[k] = (byte) (key << k * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(des_key)), new IvParameterSpec(new byte[8]));
            int e = 1;
            for (int n = 0; n < e; n++) {
                switch (n) {
                    case 0:
                        encryptedStrings[0] = DescriptorStrings.decode("",(byte)8,65);
                        encryptedStrings[1] = CipherErrors.decode("",(byte)8,69);
                        encryptedStrings[2] = EncodedStringTable10.decode("",(byte)8,66);
                        encryptedStrings[3] = EncodedStringsK.decode("",(byte)8,68);
                        encryptedStrings[4] = EncodedStringTable2.decode("",(byte)8,67);
                        break;
                    case 1:
                        encryptedStrings[0] = EncodedStringTable3.decode("",(byte)8,66);
                        encryptedStrings[1] = StringDecoderA.decode("",(byte)8,70);
                        encryptedStrings[2] = EncodedStringTable1.decode("",(byte)8,67);
                        encryptedStrings[3] = EncodedStringTable13.decode("",(byte)8,66);
                        encryptedStrings[4] = DescriptorDecoder2.decode("",(byte)8,65);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedStringTable4.decode("",(byte)8,65);
                        break;
                    case 4:
                        encryptedStrings[0] = DescriptorDecoder.decode("",(byte)8,67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Generated
    public Throwable getCause() {
        return this.cause;
    }

    @Generated
    public long getTimestamp() {
        return this.timestamp;
    }

    @Generated
    public boolean isFatal() {
        return this.fatal;
    }

    @Generated
    public CheckResult(boolean fatal, int code, long timestamp, Throwable cause) {
        this.fatal = fatal;
        this.code = code;
        this.timestamp = timestamp;
        this.cause = cause;
    }

    private final boolean fatal;

    private static  <T extends Throwable> RuntimeException rethrow(Throwable t) throws T{
        throw (T)t;
    }

    private final long timestamp;

    private final Throwable cause;
}
