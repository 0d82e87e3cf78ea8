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

public class ServerEntry2 implements DataFileSource {

    /*
     * STRINGS
     */

    private static int decryptedCacheSize;
    private static int encryptedCacheSize;
    private static long cipherKey;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    private static int nameReplaceTargetA;
    private static int nameReplaceWithA;
    private static long nameReplaceTargetB;
    private static long nameReplaceWithB;
    private static long nameReplaceWithC;
    private static int descriptionReplaceMaskA;
    private static int descriptionReplaceTargetA;
    private static int descriptionReplaceWithA;
    private static int descriptionReplaceMaskB;
    private static long descriptionReplaceTargetB;
    private static long descriptionReplaceWithB;

    private static int equalsNotInstanceResult;
    private static int equalsCanEqualResult;
    private static int equalsSelfResult;

    private static int equalsEnabledResult;
    private static int equalsNameResult;
    private static int equalsDescriptionResult;
    private static int equalsPrefixResult;
    private static int equalsSuffixResult;
    private static int equalsAttributesResult;
    private static int equalsFinalResult;

    private static int hashBase;
    private static int hashSeed;
    private static int hashOffset;
    private static int hashTrueValue;
    private static int hashFalseValue;
    private static int hashMultiplierName;
    private static int hashNullName;
    private static int hashMultiplierDescription;
    private static int hashNullDescription;
    private static int hashMultiplierPrefix;
    private static int hashNullPrefix;
    private static int hashMultiplierSuffix;
    private static int hashNullSuffix;
    private static int hashMultiplierAttributes;
    private static int hashNullAttributes;

    private final String name;
    private final String description;
    private final String prefix;
    @Nullable
    private final String suffix;
    private final boolean enabled;
    private final List<Attribute> attributes;
    private static int defaultEnabled = Integer.reverse(Integer.MIN_VALUE);

    static {
        nameReplaceTargetA = Integer.reverse(0x00000000);
        nameReplaceTargetB = Long.reverse(-8290828449103549014L);
        nameReplaceWithA = ((8 >>> 67 | 8 << -67) & 0xFFFFFFFF);
        nameReplaceWithB = Long.reverse(7417727051164741034L);
        nameReplaceWithC = Long.reverse(-1585267068834414592L);
        descriptionReplaceTargetA = (256 >>> 103 | 256 << -103);
        descriptionReplaceMaskA = Integer.reverse(0xffffffff);
        descriptionReplaceTargetB = Long.reverse(-8290828449103549014L);
        descriptionReplaceWithA = 1536 >>> 105 | 1536 << -105;
        descriptionReplaceMaskB = -1 >>> 174 | -1 << 174;
        descriptionReplaceWithB = Long.reverse(-8290828449103549014L);
        equalsSelfResult = Integer.reverse(0x80000000);
        equalsNotInstanceResult = Integer.reverse(0x00000000);
        equalsCanEqualResult = (0 >>> 79 | 0 << 79) & 0xFFFFFFFF;
        equalsEnabledResult = Integer.reverse(0x00000000);
        equalsNameResult = (0 >>> 44 | 0 << 44) & 0xFFFFFFFF;
        equalsDescriptionResult = Integer.reverse(0x00000000);
        equalsPrefixResult = Integer.reverse(0x00000000);
        equalsSuffixResult = Integer.reverse(0x00000000);
        equalsAttributesResult = Integer.reverse(0x00000000);
        equalsFinalResult = Integer.reverse(0x80000000);
        hashBase = (61865984 >>> 52 | 61865984 << 52);
        hashSeed = Integer.reverse(0x80000000);
        hashOffset = Integer.reverse(-603979776);
        hashTrueValue = ((647168 >>> 237 | 647168 << -237) & 0xFFFFFFFF);
        hashFalseValue = ((3104 >>> 229 | 3104 << -229) & 0xFFFFFFFF);
        hashMultiplierName = (((7552 >>> 231 | 7552 << -231) & 0xFFFFFFFF));
        hashNullName = (((172 >>> 130 | 172 << -130)));
        hashMultiplierDescription = (Integer.reverse(-603979776));
        hashNullDescription = (((90177536 >>> 213 | 90177536 << -213) & 0xFFFFFFFF));
        hashMultiplierPrefix = (((30208 >>> 137 | 30208 << -137) & 0xFFFFFFFF));
        hashNullPrefix = (Integer.reverse(-738197504));
        hashMultiplierSuffix = (Integer.reverse(-603979776));
        hashNullSuffix = (((721420288 >>> 152 | 721420288 << 152)));
        hashMultiplierAttributes = (((472 >>> 99 | 472 << -99)));
        hashNullAttributes = (Integer.reverse(-738197504));
        decryptedCacheSize = (((32 >>> 163 | 32 << -163) & 0xFFFFFFFF));
        encryptedCacheSize = (Integer.reverse(0x20000000));
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedCacheSize];
        initStrings();
    }

    private static void initStrings() {
        try {
            cipherKey = 6176509471606476646L;

            // Cipher and SecretKey
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            long encryptWithCache = cipherKey ^ 0x973809321c9515caL;
            byte[] arr = new byte[8];
            arr[0] = (byte) (encryptWithCache >>> 56);
            for (int index = 1; index < arr.length; index++) {
                arr[index] = (byte) (encryptWithCache << ((index) * 8) >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(arr)), new IvParameterSpec(new byte[8]));

            applyDecryptWithQuantity(1);
        } catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

    private static void applyDecryptWithQuantity(int times) {
        for (int index = 0; index < times; index++) {
            applyDecryptWithQuantityMutate(index);
        }
    }

    // Only case 0 runs; later cases overwrite the same slots.
    private static void applyDecryptWithQuantityMutate(int index) {
        switch(index) {
            case 0:
                encryptedStrings[0] = StringTable.decode("", (byte) 118, 70);
                encryptedStrings[1] = TextDecoder.unmask("", (byte) 118, 65);
                encryptedStrings[2] = CharMask.unmask("", (byte) 118, 65);
                encryptedStrings[3] = StringPool.decode("", (byte) 118, 70);
                break;
            case 1:
                encryptedStrings[0] = TextVault.decode("", (byte) 118, 70);
                encryptedStrings[1] = ByteMask.reveal("", (byte) 118, 67);
                encryptedStrings[2] = StringCodec.decipher("", (byte) 118, 68);
                encryptedStrings[3] = TextCipher.unwrap("", (byte) 118, 69);
                break;
            case 2:
                encryptedStrings[0] = KeyedText.unscramble("", (byte) 118, 66);
                break;
            case 4:
                encryptedStrings[0] = StringScrambler.unwrap("", (byte) 118, 69);
                break;
            default:
                break;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /** Decrypts the string at the given index once and caches it; looked up by name from the bootstrap method. */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long encryptWithCache = key ^ 0x57L ^ 0x973809321c9515caL;
        if (decryptedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory skf;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCodec.unscramble("", (byte) 96, 66));
            }

            byte[] arr = new byte[8];
            arr[0] = (byte) (encryptWithCache >>> 56);
            for (int i = 1; i < arr.length; i++) {
                arr[i] = (byte) (encryptWithCache << (i * 8) >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(arr)),
                    new IvParameterSpec(new byte[8]));

            decryptedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(ServerEntry2.class, "a", MethodType.fromMethodDescriptorString(StringCodec.decode("", (byte) 107, 70), ServerEntry2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageCodec.decipher("", (byte) 107, 68) + name + CharMask.unmask("", (byte) 107, 65) + type.toString(), e);
        }
    }

    /** Constructs a new server entry with the given data. */
    public ServerEntry2(String name, String description, String prefix, @Nullable String suffix, Attribute... attributes) {
        this(name, description, prefix, suffix, defaultEnabled != 0, attributes);
    }

    /**
     * Constructs a new server entry with the given data.
     *
     * @param enabled whether the server is enabled
     */
    public ServerEntry2(String name, String description, String prefix, @Nullable String suffix, boolean enabled, Attribute... attributes) {
        this.name = name.replace(linkString0(nameReplaceTargetA, nameReplaceTargetB), linkString1(nameReplaceWithA, nameReplaceWithB ^ nameReplaceWithC));
        this.description = description.replace(linkString2(descriptionReplaceTargetA & descriptionReplaceMaskA, descriptionReplaceTargetB), linkString3(descriptionReplaceWithA & descriptionReplaceMaskB, descriptionReplaceWithB));
        this.prefix = prefix;
        this.suffix = suffix;
        this.enabled = enabled;
        this.attributes = Arrays.asList(attributes);
    }

    /*
     * GETTERS.
     */

    /**
     * Gets the name of this server.
     *
     * @return the name of this server
     */
    @Override
    @Generated
    public String getRootName() {
        return this.name;
    }

    /**
     * Gets the description of this server.
     *
     * @return the description of this server
     */
    @Override
    @Generated
    public String getBaseName() {
        return this.description;
    }

    /**
     * Gets the prefix of this server.
     *
     * @return the prefix of this server
     */
    @Override
    @Generated
    public String getSuffix() {
        return this.prefix;
    }

    /**
     * Gets the suffix of this server.
     *
     * @return the suffix of this server, or {@code null}
     */
    @Override
    @Nullable
    @Generated
    public String getParentName() {
        return this.suffix;
    }

    private static MethodHandle linkHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ServerEntry2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    // Links the call site on first use and caches it in its cell.
    private static String linkString0(int KEY, long QUANTITY){
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(KEY, QUANTITY);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] arrclass = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arrclass);
    }

    private static MethodType stringType() {
        Class<?>[] arrclass = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, arrclass);
    }

    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteCell(object, linkageError));
            return (CallSiteCell) cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object... arrobject) {
            try {
                Object object = methodHandle.invokeWithArguments(arrobject);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(arrobject[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... arrobject) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arrobject[2]).invoke(methodHandle.invokeWithArguments(arrobject));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Gets whether this server is enabled.
     *
     * @return {@code true} if enabled, {@code false} otherwise
     */
    @Override
    @Generated
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Gets the list of attributes in this server.
     *
     * @return the list of attributes in this server
     */
    @Override
    @Generated
    public List<Attribute> getEntries() {
        return this.attributes;
    }

    /*
     * EQUALS & HASHCODE METHODS.
     */

    /**
     * Tests whether {@code obj} equals this object.
     *
     * @param obj the object to check
     * @return {@code true} if them equal, {@code false} otherwise
     */
    @Override
    @Generated
    public boolean equals(Object obj) {
        if (obj == this) {
            return equalsSelfResult != 0;
        }
        if (!(obj instanceof ServerEntry2)) {
            return equalsNotInstanceResult != 0;
        }
        ServerEntry2 other = (ServerEntry2) obj;
        if (!other.canEqual(this)) {
            return equalsCanEqualResult != 0;
        }
        if (isEnabled() != other.isEnabled()) {
            return equalsEnabledResult != 0;
        }
        String thisName = getRootName();
        String otherName = other.getRootName();
        if (thisName == null ? otherName != null : !thisName.equals(otherName)) {
            return equalsNameResult != 0;
        }
        String thisDescription = getBaseName();
        String otherDescription = other.getBaseName();
        if (thisDescription == null ? otherDescription != null : !thisDescription.equals(otherDescription)) {
            return equalsDescriptionResult != 0;
        }
        String thisPrefix = getSuffix();
        String otherPrefix = other.getSuffix();
        if (thisPrefix == null ? otherPrefix != null : !thisPrefix.equals(otherPrefix)) {
            return equalsPrefixResult != 0;
        }
        String thisSuffix = getParentName();
        String otherSuffix = other.getParentName();
        if (thisSuffix == null ? otherSuffix != null : !thisSuffix.equals(otherSuffix)) {
            return equalsSuffixResult != 0;
        }
        List<Attribute> thisAttributes = getEntries();
        List<Attribute> otherAttributes = other.getEntries();
        if (thisAttributes == null ? otherAttributes != null : !thisAttributes.equals(otherAttributes)) {
            return equalsAttributesResult != 0;
        }
        return equalsFinalResult != 0;
    }

    @Generated
    protected boolean canEqual(Object other) {
        return other instanceof ServerEntry2;
    }

    @Generated
    @Override
    public int hashCode() {
        int prime = hashBase;
        int result = hashSeed * hashOffset + (isEnabled() ? hashTrueValue : hashFalseValue);
        String $name = getRootName();
        result = result * hashMultiplierName + ($name == null ? hashNullName : $name.hashCode());
        String $description = getBaseName();
        result = result * hashMultiplierDescription + ($description == null ? hashNullDescription : $description.hashCode());
        String $prefix = getSuffix();
        result = result * hashMultiplierPrefix + ($prefix == null ? hashNullPrefix : $prefix.hashCode());
        String $suffix = getParentName();
        result = result * hashMultiplierSuffix + ($suffix == null ? hashNullSuffix : $suffix.hashCode());
        List<Attribute> $attributes = getEntries();
        result = result * hashMultiplierAttributes + ($attributes == null ? hashNullAttributes : $attributes.hashCode());
        return result;
    }

    private static String linkString1(int KEY, long QUANTITY){
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(KEY, QUANTITY);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String linkString2(int KEY, long QUANTITY){
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(KEY, QUANTITY);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String linkString3(int KEY, long QUANTITY){
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(KEY, QUANTITY);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }
}
