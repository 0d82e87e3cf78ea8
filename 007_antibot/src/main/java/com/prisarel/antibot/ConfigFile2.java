package com.prisarel.antibot;

import java.io.File;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ConfigFile2 implements KeyValueStore<String>, ObjectStore {

    private static ObjectSerializer decodedStrings;
    private static int flagAm;
    private static int siteMaskA;
    private static long indexZ;
    private static long siteKeyB;
    private static int seedAe;
    private static int seedLowA;
    private static long decodedCache;
    private static long seedL;
    private Object zeroB;
    private static int countW;
    private static long driverNameIndex;
    private static int siteMaskB;
    private static int zeroIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int zeroFlagA;
    private static int flagAp;
    private static int flagV;
    private static long maskP;
    private static int zeroCodeA;
    private static long flagY;
    private static long flagsB;
    private static int siteMaskC;
    private static int charCode;
    private static int defaultLoadFile;
    private static int encodedStrings2;
    private static int decodedArraySize;
    private static long maskH;
    private static int cacheSize;
    private static int flagAl;
    private static long encodedCount;
    private static int keyHighPart;
    private static int keyMidPart;
    private static int nullCountJ;
    private static long seedAb;
    private static int encodedStrings = (512 >>> 9 | 512 << ~9 + 1) & ~0;
    private static int keyLowPart;
    private static int countR;
    private static long seedM;
    private static String[] encodedStringArray;
    private static long siteKeyA;
    private static long stringCacheSize;
    private static int flagN;
    private static int flagAc;
    private static int flagAq;
    private static int encodedSize;
    private final File file;
    private static long seedAh;
    private static int seedHighA;
    private static long cachedLinks;
    private static long maskO;
    private static int seedAa;
    private static int seedQ;
    private static int flagAo;
    private static String[] decodedStringArray;
    private static int flagAr;
    private static int encodedArraySize;
    private static int flagAd;
    private static int flagAn;

    static {
        defaultLoadFile = (262144 >>> 82 | 262144 << ~82 + 1) & ~0;
        encodedStrings2 = Integer.reverse(0);
        driverNameIndex = Long.reverse(7376324219115734624L);
        cachedLinks = Long.reverse(4323455642275676160L);
        keyLowPart = (8 >>> 67 | 8 << ~67 + 1) & ~0;
        maskH = Long.reverse(6511633090660599392L);
        keyMidPart = Integer.reverse(Integer.MIN_VALUE);
        nullCountJ = Integer.reverse(Integer.MIN_VALUE);
        seedLowA = Integer.reverse(1073741824);
        seedL = Long.reverse(7376324219115734624L);
        seedM = Long.reverse(4323455642275676160L);
        flagN = (384 >>> 71 | 384 << ~71 + 1) & ~0;
        maskO = Long.reverse(7376324219115734624L);
        maskP = Long.reverse(4323455642275676160L);
        seedQ = 0 >>> 20 | 0 << ~20 + 1;
        countR = (0 >>> 224 | 0 << ~224 + 1) & ~0;
        seedHighA = Integer.reverse(0);
        keyHighPart = Integer.reverse(Integer.MIN_VALUE);
        cacheSize = 524288 >>> 211 | 524288 << ~211 + 1;
        flagV = 0 >>> 102 | 0 << ~102 + 1;
        countW = Integer.reverse(Integer.MIN_VALUE);
        encodedSize = Integer.reverse(536870912);
        flagY = Long.reverse(7376324219115734624L);
        indexZ = Long.reverse(4323455642275676160L);
        seedAa = (5242880 >>> 244 | 5242880 << -244) & ~0;
        seedAb = Long.reverse(6511633090660599392L);
        flagAc = Integer.reverse(0);
        flagAd = Integer.reverse(0);
        seedAe = Integer.reverse(0);
        zeroCodeA = Integer.reverse(1610612736);
        flagsB = Long.reverse(7376324219115734624L);
        seedAh = Long.reverse(4323455642275676160L);
        zeroFlagA = 7340032 >>> 148 | 7340032 << ~148 + 1;
        stringCacheSize = Long.reverse(7376324219115734624L);
        encodedCount = Long.reverse(4323455642275676160L);
        flagAl = Integer.reverse(0);
        flagAm = (0 >>> 62 | 0 << ~62 + 1) & ~0;
        flagAn = 524288 >>> 243 | 524288 << -243;
        flagAo = 8388608 >>> 87 | 8388608 << ~87 + 1;
        flagAp = Integer.reverse(0);
        flagAq = Integer.reverse(Integer.MIN_VALUE);
        flagAr = 0 >>> 105 | 0 << ~105 + 1;
        siteMaskA = Integer.reverse(268435456);
        siteMaskB = Integer.reverse(-1);
        siteKeyA = Long.reverse(6511633090660599392L);
        siteMaskC = Integer.reverse(-1879048192);
        siteKeyB = Long.reverse(6511633090660599392L);
        charCode = Integer.reverse(-1107296256);
        decodedArraySize = 327680 >>> 47 | 327680 << ~47 + 1;
        encodedArraySize = Integer.reverse(1342177280);
        decodedStringArray = new String[decodedArraySize];
        encodedStringArray = new String[encodedArraySize];
        initEncryptedStrings();
    }

    public ConfigFile2(String name, File dir, boolean loadIt) {
        this(new File(dir, name), loadIt);
    }

    public ConfigFile2(String name, File dir) {
        this(name, dir, encodedStrings != 0);
    }

    public ConfigFile2(String name) {
        this(name, zeroIndex != 0);
    }

    public static void setSerializer(ObjectSerializer serializer) {
        decodedStrings = serializer;
    }

    public ConfigFile2(File file) {
        this(file, defaultLoadFile != 0);
    }

    public ConfigFile2(String name, boolean loadIt) {
        this(new File(decodedStrings.getFile(), name), loadIt);
    }

    public ConfigFile2(File file, boolean loadIt) {
        this.file = file;
        if (loadIt) {
            load();
        }
    }

    public synchronized boolean ensureResource(String path) {
        return ensureResource(path, keyHighPart != 0);
    }

    public synchronized boolean ensureResourceRaw(String path) {
        return ensureResource(path, seedHighA != 0);
    }

    private synchronized boolean ensureResource(String path, boolean loadIt) {
        boolean existsFile = file.exists();
        if (!existsFile) {
            delete();
            try {
                FileUtil.extractResource(path, file);
            } catch (IOException th) {
                throw new RuntimeException(th);
            }
        }
        if (loadIt) {
            load();
        }
        return !existsFile ? (cacheSize & 1) != 0 : (flagV & 1) != 0;
    }

    public synchronized boolean save() {
        try {
            if (zeroB != null) {
                decodedStrings.save2(zeroB, file);
                return nullCountJ != 0;
            }
            if (!FileUtil.createFileSafely(file)) {
                throw new IOException(decodeSite0(encodedStrings2, driverNameIndex ^ cachedLinks) + file + decodeSite1(keyLowPart, maskH));
            }
            load();
            return keyMidPart != 0;
        } catch (IOException th) {
            ErrorLogger.error(decodeSite2(seedLowA, seedL ^ seedM) + file + decodeSite3(flagN, maskO ^ maskP), th, new Object[seedQ]);
            return countR != 0;
        }
    }

    public synchronized boolean exists() {
        return file.exists();
    }

    public synchronized boolean load() {
        if (file.exists()) {
            try {
                zeroB = decodedStrings.load2(file);
                return countW != 0;
            } catch (Exception th) {
                ErrorLogger.error(decodeSite4(encodedSize, flagY ^ indexZ) + file + decodeSite5(seedAa, seedAb), th, new Object[flagAc]);
            }
        }
        return flagAd != 0;
    }

    public synchronized boolean delete() {
        if (!file.exists()) {
            return seedAe != 0;
        }
        if (!file.delete()) {
            ErrorLogger.warn(decodeSite6(zeroCodeA, flagsB ^ seedAh) + file + decodeSite7(zeroFlagA, stringCacheSize ^ encodedCount), new Object[flagAl]);
            return flagAm != 0;
        }
        zeroB = null;
        return flagAn != 0;
    }

    public boolean isLoaded() {
        return zeroB != null ? (flagAo & 1) != 0 : (flagAp & 1) != 0;
    }

    public boolean contains(String path) {
        return isLoaded() && decodedStrings.contains(zeroB, path) ? (flagAq & 1) != 0 : (flagAr & 1) != 0;
    }

    public boolean hasValue(@Nonnull String path) {
        return contains(path);
    }

    public Object getRawValue(@Nonnull String path) {
        return isLoaded() ? decodedStrings.get2(zeroB, path) : null;
    }

    @Nonnull
    public List<?> getList(String path) {
        return getList(path, CaptchaLoader.EMPTY_LIST);
    }

    @Nullable
    public List<?> getList(String path, @Nullable List<?> defValue) {
        if (isLoaded()) {
            List value = decodedStrings.filter(zeroB, path, defValue);
            return value == null ? defValue : value;
        }
        return defValue;
    }

    @Nonnull
    public List<String> getStringList(String path) {
        return getStringList(path, CaptchaLoader.EMPTY_STRING_LIST);
    }

    @Nullable
    public List<String> getStringList(String path, @Nullable List<String> defValue) {
        if (isLoaded()) {
            List value = decodedStrings.merge(zeroB, path, defValue);
            return value == null ? defValue : value;
        }
        return defValue;
    }

    public void remove(String path) {
        if (!isLoaded()) {
            save();
        }
        if (isLoaded()) {
            decodedStrings.remove(zeroB, path);
        }
    }

    public void set(String path, Object value) {
        if (!isLoaded()) {
            save();
        }
        if (isLoaded()) {
            decodedStrings.set2(zeroB, path, value);
        }
    }

    public Set<String> keys(String path) {
        return isLoaded() ? decodedStrings.keys(zeroB, path) : new HashSet<>();
    }

    @Override
    public <T> T getObject() {
        return isLoaded() ? (T) zeroB : null;
    }

    @Override
    public String toString() {
        return decodeSite8(siteMaskA & siteMaskB, siteKeyA) + file + decodeSite9(siteMaskC, siteKeyB) + zeroB + (char) charCode;
    }

    private static void initEncryptedStrings() {
        try {
            decodedCache = 459509264540482150L;
            long key = decodedCache ^ 0xc6cbed38ac2101b3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int tableCount = 1;
            // Only table 0 is filled in; the other cases are never reached.
            for (int table = 0; table < tableCount; table++) {
                switch (table) {
                    case 0:
                        encodedStringArray[0] = EncodedStringTable10.D("", (byte) 118, 68);
                        encodedStringArray[1] = EncodedStringsF.F("", (byte) 118, 70);
                        encodedStringArray[2] = EncodedStringTable10.E("", (byte) 118, 69);
                        encodedStringArray[3] = StringCipherG.B("", (byte) 118, 66);
                        encodedStringArray[4] = EncodedStringTable11.A("", (byte) 118, 65);
                        encodedStringArray[5] = StringDecoderA.A("", (byte) 118, 65);
                        encodedStringArray[6] = DescriptorDecoder.A("", (byte) 118, 65);
                        encodedStringArray[7] = DescriptorStrings.E("", (byte) 118, 69);
                        encodedStringArray[8] = EncodedStringsF.F("", (byte) 118, 70);
                        encodedStringArray[9] = EncodedStringsD.E("", (byte) 118, 69);
                        break;
                    case 1:
                        encodedStringArray[0] = StringDecoderI.C("", (byte) 118, 67);
                        encodedStringArray[1] = StringDecoderI.F("", (byte) 118, 70);
                        encodedStringArray[2] = EncodedStringTable13.A("", (byte) 118, 65);
                        encodedStringArray[3] = EncodedStringsK.A("", (byte) 118, 65);
                        encodedStringArray[4] = CredentialTexts.C("", (byte) 118, 67);
                        encodedStringArray[5] = EncodedStringsA.F("", (byte) 118, 70);
                        encodedStringArray[6] = EncodedStringTable7.F("", (byte) 118, 70);
                        encodedStringArray[7] = EncodedStringTable11.F("", (byte) 118, 70);
                        encodedStringArray[8] = CipherErrors.C("", (byte) 118, 67);
                        encodedStringArray[9] = StringCipherG.A("", (byte) 118, 65);
                        break;
                    case 2:
                        encodedStringArray[0] = DescriptorDecoder.B("", (byte) 118, 66);
                        break;
                    case 4:
                        encodedStringArray[0] = EncodedStringTable11.B("", (byte) 118, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Looked up by name from the call-site bootstrap, so the name stays.
    private static String a(int i, long b) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyx = b ^ 0x3cL;
        long key = keyx ^ 0xc6cbed38ac2101b3L;
        if (decodedStringArray[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception th) {
                throw new RuntimeException(EncodedStringTable12.E("", (byte) 44, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                keyBytes[i2] = (byte) (key << i2 * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStringArray[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStringArray[i])), StandardCharsets.UTF_8);
        }
        return decodedStringArray[i];
    }

    // Bootstrap for the string call sites; looked up by name, so the name stays.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConfigFile2.class, new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodDescriptorTexts.C("", (byte) 94, 67), ConfigFile2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception th) {
            throw new RuntimeException(BootstrapErrorTexts.E("", (byte) 94, 69) + name
                    + EncodedStringTable11.C("", (byte) 94, 67)
                    + type.toString(), th);
        }
    }

    private static String decodeSite0(int i, long b) {
        CallSiteCache currentCallSiteCache = CallSiteCache.cells.get(0);
        if (currentCallSiteCache == null) {
            try {
                currentCallSiteCache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError th) {
                currentCallSiteCache = CallSiteCache.keep(0, null, th);
            }
        }
        try {
            return (String) ((CallSite) currentCallSiteCache.get()).getTarget().invokeExact(i, b);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache currentCallSiteCache = CallSiteCache.cells.get(1);
        if (currentCallSiteCache == null) {
            try {
                currentCallSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ConfigFile2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException th) {
                currentCallSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(th));
            } catch (LinkageError th) {
                currentCallSiteCache = CallSiteCache.keep(1, null, th);
            }
        }
        return (MethodHandle) currentCallSiteCache.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String decodeSite1(int i, long b) {
        CallSiteCache currentCallSiteCache = CallSiteCache.cells.get(2);
        if (currentCallSiteCache == null) {
            try {
                currentCallSiteCache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError th) {
                currentCallSiteCache = CallSiteCache.keep(2, null, th);
            }
        }
        try {
            return (String) ((CallSite) currentCallSiteCache.get()).getTarget().invokeExact(i, b);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    private static String decodeSite2(int i, long b) {
        CallSiteCache currentCallSiteCache = CallSiteCache.cells.get(3);
        if (currentCallSiteCache == null) {
            try {
                currentCallSiteCache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError th) {
                currentCallSiteCache = CallSiteCache.keep(3, null, th);
            }
        }
        try {
            return (String) ((CallSite) currentCallSiteCache.get()).getTarget().invokeExact(i, b);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    private static String decodeSite3(int i, long b) {
        CallSiteCache currentCallSiteCache = CallSiteCache.cells.get(4);
        if (currentCallSiteCache == null) {
            try {
                currentCallSiteCache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError th) {
                currentCallSiteCache = CallSiteCache.keep(4, null, th);
            }
        }
        try {
            return (String) ((CallSite) currentCallSiteCache.get()).getTarget().invokeExact(i, b);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    private static String decodeSite4(int i, long b) {
        CallSiteCache currentCallSiteCache = CallSiteCache.cells.get(5);
        if (currentCallSiteCache == null) {
            try {
                currentCallSiteCache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError th) {
                currentCallSiteCache = CallSiteCache.keep(5, null, th);
            }
        }
        try {
            return (String) ((CallSite) currentCallSiteCache.get()).getTarget().invokeExact(i, b);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    private static String decodeSite5(int i, long b) {
        CallSiteCache currentCallSiteCache = CallSiteCache.cells.get(6);
        if (currentCallSiteCache == null) {
            try {
                currentCallSiteCache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError th) {
                currentCallSiteCache = CallSiteCache.keep(6, null, th);
            }
        }
        try {
            return (String) ((CallSite) currentCallSiteCache.get()).getTarget().invokeExact(i, b);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    private static String decodeSite6(int i, long b) {
        CallSiteCache currentCallSiteCache = CallSiteCache.cells.get(7);
        if (currentCallSiteCache == null) {
            try {
                currentCallSiteCache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError th) {
                currentCallSiteCache = CallSiteCache.keep(7, null, th);
            }
        }
        try {
            return (String) ((CallSite) currentCallSiteCache.get()).getTarget().invokeExact(i, b);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    private static String decodeSite7(int i, long b) {
        CallSiteCache currentCallSiteCache = CallSiteCache.cells.get(8);
        if (currentCallSiteCache == null) {
            try {
                currentCallSiteCache = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError th) {
                currentCallSiteCache = CallSiteCache.keep(8, null, th);
            }
        }
        try {
            return (String) ((CallSite) currentCallSiteCache.get()).getTarget().invokeExact(i, b);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    private static String decodeSite8(int i, long b) {
        CallSiteCache currentCallSiteCache = CallSiteCache.cells.get(9);
        if (currentCallSiteCache == null) {
            try {
                currentCallSiteCache = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError th) {
                currentCallSiteCache = CallSiteCache.keep(9, null, th);
            }
        }
        try {
            return (String) ((CallSite) currentCallSiteCache.get()).getTarget().invokeExact(i, b);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    private static String decodeSite9(int i, long b) {
        CallSiteCache currentCallSiteCache = CallSiteCache.cells.get(10);
        if (currentCallSiteCache == null) {
            try {
                currentCallSiteCache = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError th) {
                currentCallSiteCache = CallSiteCache.keep(10, null, th);
            }
        }
        try {
            return (String) ((CallSite) currentCallSiteCache.get()).getTarget().invokeExact(i, b);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int i, Object obj, LinkageError th) {
            cells.compareAndSet(i, null, new CallSiteCache(obj, th));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error th2) {
                throw th2;
            } catch (Throwable th3) {
                throw new BootstrapMethodError(th3);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error th2) {
                throw th2;
            } catch (Throwable th3) {
                throw new BootstrapMethodError(th3);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
            throw (T) value;
        }
    }

    @Generated
    public File getFile() {
        return this.file;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
