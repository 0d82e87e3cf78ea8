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
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ServerProfile implements StorageConfig {

    private static int defaultActive = 1;
    private static int defaultVerified = 1;

    private static int addressFromIndex = 0;
    private static long addressFromKey = Long.reverse(-2080663186867842508L);
    private static int addressToIndex = 1;
    private static long addressToKeyA = Long.reverse(-2657123939171265996L);
    private static long addressToKeyB = Long.reverse(4035225266123964416L);
    private static int labelFromIndex = 2;
    private static long labelFromKey = Long.reverse(-2080663186867842508L);
    private static int labelToIndex = 3;
    private static long labelToKey = Long.reverse(-2080663186867842508L);

    private static int selfEqualResult = 1;
    private static int notInstanceResult = 0;
    private static int canEqualFalseResult = 0;
    private static int activeNotEqualResult = 0;
    private static int verifiedNotEqualResult = 0;
    private static int addressNotEqualResult = 0;
    private static int labelNotEqualResult = 0;
    private static int hostNotEqualResult = 0;
    private static int tokenNotEqualResult = 0;
    private static int entriesNotEqualResult = 0;
    private static int equalResult = 1;

    private static int hashSeed = 59;
    private static int hashBase = 1;
    private static int activeMultiplier = 59;
    private static int activeTrueHash = 79;
    private static int activeFalseHash = 97;
    private static int verifiedMultiplier = 59;
    private static int verifiedTrueHash = 79;
    private static int verifiedFalseHash = 97;
    private static int addressMultiplier = 59;
    private static int nullAddressHash = 43;
    private static int labelMultiplier = 59;
    private static int nullLabelHash = 43;
    private static int hostNameMultiplier = 59;
    private static int nullHostNameHash = 43;
    private static int tokenMultiplier = 59;
    private static int nullTokenHash = 43;
    private static int entriesMultiplier = 59;
    private static int nullEntriesHash = 43;

    private static int decodedSize = 4;
    private static int encodedSize = 4;

    private static long keySeed;

    private static String[] decodedStrings = new String[decodedSize];
    private static String[] encodedStrings = new String[encodedSize];

    static {
        initStrings();
    }

    private final String address;
    private final String label;
    private final String hostName;
    private final @Nullable String token;
    private final boolean active, verified;
    private final List<ProtectedString> entries;

    public ServerProfile(String address, String label, String hostName, @Nullable String token, ProtectedString... entries) {
        this(address, label, hostName, token, defaultActive != 0, defaultVerified != 0, entries);
    }

    public ServerProfile(String address, String label, String hostName, @Nullable String token, boolean active, boolean verified, ProtectedString... entries) {
        // Replaces an encrypted character sequence in the address and label.
        this.address = address.replace(decryptAddressFrom(addressFromIndex, addressFromKey), decryptAddressTo(addressToIndex, addressToKeyA ^ addressToKeyB));
        this.label = label.replace(decryptLabelFrom(labelFromIndex, labelFromKey), decryptLabelTo(labelToIndex, labelToKey));
        this.hostName = hostName;
        this.token = token;
        this.active = active;
        this.verified = verified;
        this.entries = Arrays.asList(entries);
    }

    @Override
    @Generated
    public List<ProtectedString> getEntries() {
        return entries;
    }

    @Override
    @Nullable
    @Generated
    public String getToken() {
        return token;
    }

    @Override
    @Generated
    public String getLabel() {
        return label;
    }

    @Override
    @Generated
    public String getAddress() {
        return address;
    }

    @Override
    @Generated
    public boolean isActive() {
        return active;
    }

    @Override
    @Generated
    public String getHostName() {
        return hostName;
    }

    @Override
    @Generated
    public boolean isVerified() {
        return verified;
    }

    @Override
    @Generated
    public int hashCode() {
        int seed = hashSeed;
        int result = (hashBase * activeMultiplier + (isActive() ? activeTrueHash : activeFalseHash)) * verifiedMultiplier + (isVerified() ? verifiedTrueHash : verifiedFalseHash);
        String address = getAddress();
        result = result * addressMultiplier + (address == null ? nullAddressHash : address.hashCode());
        String label = getLabel();
        result = result * labelMultiplier + (label == null ? nullLabelHash : label.hashCode());
        String hostName = getHostName();
        result = result * hostNameMultiplier + (hostName == null ? nullHostNameHash : hostName.hashCode());
        String token = getToken();
        result = result * tokenMultiplier + (token == null ? nullTokenHash : token.hashCode());
        List<ProtectedString> entries = getEntries();
        return result * entriesMultiplier + (entries == null ? nullEntriesHash : entries.hashCode());
    }

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) {
            return selfEqualResult != 0;
        }
        if (!(o instanceof ServerProfile)) {
            return notInstanceResult != 0;
        }
        ServerProfile other = (ServerProfile) o;
        if (!other.canEqual(this)) {
            return canEqualFalseResult != 0;
        }
        if (isActive() != other.isActive()) {
            return activeNotEqualResult != 0;
        }
        if (isVerified() != other.isVerified()) {
            return verifiedNotEqualResult != 0;
        }
        String address = getAddress();
        String otherAddress = other.getAddress();
        if (address == null ? otherAddress != null : !address.equals(otherAddress)) {
            return addressNotEqualResult != 0;
        }
        String label = getLabel();
        String otherLabel = other.getLabel();
        if (label == null ? otherLabel != null : !label.equals(otherLabel)) {
            return labelNotEqualResult != 0;
        }
        String hostName = getHostName();
        String otherHostName = other.getHostName();
        if (hostName == null ? otherHostName != null : !hostName.equals(otherHostName)) {
            return hostNotEqualResult != 0;
        }
        String token = getToken();
        String otherToken = other.getToken();
        if (token == null ? otherToken != null : !token.equals(otherToken)) {
            return tokenNotEqualResult != 0;
        }
        List<ProtectedString> entries = getEntries();
        List<ProtectedString> otherEntries = other.getEntries();
        if (entries == null ? otherEntries != null : !entries.equals(otherEntries)) {
            return entriesNotEqualResult != 0;
        }
        return equalResult != 0;
    }

    @Generated
    protected boolean canEqual(Object o) {
        return o instanceof ServerProfile;
    }

    private static void initStrings() {
        try {
            keySeed = 3191153963667814619L;
            long key = keySeed ^ 0xa744713ac5ebd741L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (63 + 5), (byte) (63 + 6), (byte) (6 + 77), (byte) (17 + 30), (byte) (11 + 56), 66, (byte) (59 + 8), (byte) (13 + 34), (byte) (51 + 29), (byte) (68 + 7), (byte) (51 + 16), (byte) (49 + 34), (byte) (38 + 15), (byte) (68 + 12), (byte) (74 + 23), (byte) (36 + 64), (byte) (21 + 79), (byte) (48 + 57), (byte) (75 + 35), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (63 + 5), (byte) (3 + 66), 83}, StandardCharsets.UTF_8));
            byte[] keyArray = new byte[8];
            keyArray[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyArray.length; ++i)
                keyArray[i] = (byte) (key << 8 * i >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyArray)), new IvParameterSpec(new byte[8]));
            int resourceCount = 1;
            for (int resourceIndex = 0; resourceIndex < resourceCount; ++resourceIndex) {
                switch (resourceIndex) {
                    case 0:
                        encodedStrings[0] = StringSource.decipher("\u0568\u0567\u0561\u0543\u0562\u053c\u056c\u0560\u056c\u0577\u0551\u053e", (byte) 107, 68);
                        encodedStrings[1] = StringCrypt.decipher("\u055b\u052c\u0540\u054c\u0552\u0568\u0561\u054f\u0544\u0565\u0545\u053e", (byte) 107, 68);
                        encodedStrings[2] = StringPool.reveal("\u0599\u0598\u0592\u0574\u0593\u056d\u059d\u0591\u059d\u05a8\u0582\u056f", (byte) 107, 69);
                        encodedStrings[3] = StringMask.decipher("\u055b\u052c\u0540\u054c\u0552\u0568\u0561\u054f\u0544\u0565\u0545\u053e", (byte) 107, 68);
                        break;
                    case 1:
                        encodedStrings[0] = StringBank.decipher("\u0529\u0571\u0546\u0529\u0550\u0548\u0552\u054f\u0560\u0561\u0545\u053e", (byte) 107, 68);
                        encodedStrings[1] = StringSource.restore("\u0590\u0582\u0554\u0591\u059b\u05a2\u055e\u0590\u05a3\u0571\u05a4\u056f", (byte) 107, 70);
                        encodedStrings[2] = StringShield.unscramble("\u054c\u055e\u054b\u0552\u0572\u0573\u055f\u0528\u0576\u0545\u0545\u053e", (byte) 107, 67);
                        encodedStrings[3] = StringGuard.reveal("\u0581\u0581\u058f\u058e\u058c\u0562\u0593\u0592\u059a\u0569\u0594\u056f", (byte) 107, 69);
                        break;
                    case 2:
                        encodedStrings[0] = StringBank.unmask("\u01bb\u01a0\u01cd\u01a8\u01c3\u01b1\u01aa\u01af\u0192\u01d3\u01c6\u01ce\u01ad\u01da\u01b0\u01d5\u01ba\u01c7\u01e1\u01d0\u01bd\u01e1\u01d1\u01d0\u01c5\u01bf\u01a0\u01d9\u01c5\u01d4\u01ec\u01d7", (byte) 107, 66);
                        break;
                    case 4:
                        encodedStrings[0] = StringMask.decode("\u01b9\u018b\u0198\u019a\u01ab\u01b4\u01a3\u01bd\u01b7\u01b4\u01ca\u019d", (byte) 107, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Bootstrap that links a call site to the string decryptor, looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String value, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ServerProfile.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringPool.decipher("\u04d0\u04f2\u04f4\u04d4\u04f8\u0517\u050f\u0525\u0511\u04e0\u051e\u0514\u0522\u051c\u04e5\u050a\u052c\u052b\u0523\u0529\u0523\u04f8", (byte) 81, 68), ServerProfile.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(StringVault.unscramble("\u050b\u0518\u0517\u04da\u051a\u0516\u0511\u051a\u0525\u0514\u04e1\u0514\u0522\u0529\u051f\u0519\u0527\u052d\u04e9\u0878\u087a\u0850\u0887\u0853\u0854\u0874\u087d\u087d\u0880\u04ff", (byte) 81, 67) + value + StringBank.decode("\u015b", (byte) 81, 65) + type.toString(), exception);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = keyPart ^ 28L ^ 0xa744713ac5ebd741L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (13 + 55), (byte) (57 + 12), (byte) (71 + 12), (byte) (18 + 29), (byte) (33 + 34), 66, (byte) (35 + 32), (byte) (19 + 28), (byte) (15 + 65), (byte) (9 + 66), (byte) (12 + 55), (byte) (13 + 70), 53, (byte) (12 + 68), (byte) (95 + 2), (byte) (13 + 87), (byte) (73 + 27), (byte) (19 + 86), (byte) (108 + 2), (byte) (4 + 99)}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (11 + 58), (byte) (74 + 9)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringStore.decipher("\u0508\u0515\u0514\u04d7\u0517\u0513\u050e\u0517\u0522\u0511\u04de\u0511\u051f\u0526\u051c\u0516\u0524\u052a\u04e6\u0875\u0877\u084d\u0884\u0850\u0851\u0871\u087a\u087a\u087d", (byte) 80, 68));
            }
            byte[] keyArray = new byte[8];
            keyArray[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyArray.length; ++i)
                keyArray[i] = (byte) (key << 8 * i >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyArray)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static String decryptAddressFrom(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(0, CallSiteCache.createSite(bootstrapMethodHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    private static MethodHandle bootstrapMethodHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(1, MethodHandles.lookup().findStatic(ServerProfile.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                cache = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(exception));
            } catch (LinkageError error) {
                cache = CallSiteCache.store(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String decryptAddressTo(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(2, CallSiteCache.createSite(bootstrapMethodHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    private static String decryptLabelFrom(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(3, CallSiteCache.createSite(bootstrapMethodHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    private static String decryptLabelTo(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(4, CallSiteCache.createSite(bootstrapMethodHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    // Holds linked call sites and the bootstrap handle, or the error raised while linking them.
    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache store(int ordinal, Object value, LinkageError error) {
            cells.compareAndSet(ordinal, null, new CallSiteCache(value, error));
            return cells.get(ordinal);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object createSite(MethodHandle handle, Object... arguments) {
            try {
                Object result = handle.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (java.lang.Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object createConstant(MethodHandle handle, Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (java.lang.Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
