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

public class ServerProfile implements LogFileLayout {

    private final String primary;
    private final String secondary;
    private final String third;
    private @Nullable final String alias;
    private final boolean enabled;
    private final List<TemplateValue> entries;

    public ServerProfile(String primary, String secondary, String third, @Nullable String alias,
            TemplateValue... entries) {
        this(primary, secondary, third, alias, defaultEnabledFlag != 0, entries);
    }

    public ServerProfile(String primary, String secondary, String third, @Nullable String alias, boolean enabled,
                         TemplateValue... entries) {
        this.primary = primary.replace(decryptSite0(mixA & maskA, seedA), decryptSite1(seedB, seedC));
        this.secondary = secondary.replace(decryptSite2(maskB & maskC, seedD), decryptSite3(maskD & maskE, seedE));
        this.third = third;
        this.alias = alias;
        this.enabled = enabled;
        this.entries = Arrays.asList(entries);
    }

    @Override
    @Nullable
    @Generated
    public String getPrefix() {
        return this.alias;
    }

    @Override
    @Generated
    public List<TemplateValue> getEntries() {
        return this.entries;
    }

    @Override
    @Generated
    public String getDirectory() {
        return this.primary;
    }

    @Override
    @Generated
    public String getBaseName() {
        return this.secondary;
    }

    @Override
    @Generated
    public String getFileName() {
        return this.third;
    }

    @Override
    @Generated
    public boolean isEnabled() {
        return this.enabled;
    }

    private static final int defaultEnabledFlag = 512 >>> 73 | 512 << -73;
    private static final int mixA = 0 >>> 19 | 0 << ~19 + 1;
    private static final int maskA = (-1 >>> 255 | -1 << -255) & ~0;
    private static final long seedA = Long.reverse(8979685535480100732L);
    private static final int seedB = Integer.reverse(Integer.MIN_VALUE);
    private static final long seedC = Long.reverse(8979685535480100732L);
    private static final int maskB = Integer.reverse(1073741824);
    private static final int maskC = -1 >>> 252 | -1 << -252;
    private static final long seedD = Long.reverse(8979685535480100732L);
    private static final int maskD = (3 >>> 32 | 3 << ~32 + 1) & ~0;
    private static final int maskE = Integer.reverse(-1);
    private static final long seedE = Long.reverse(8979685535480100732L);

    private static final int identityResult = (128 >>> 167 | 128 << ~167 + 1) & ~0;
    private static final int typeMismatchResult = Integer.reverse(0);
    private static final int canEqualResult = Integer.reverse(0);
    private static final int enabledMismatchResult = Integer.reverse(0);
    private static final int primaryMismatchResult = (0 >>> 11 | 0 << -11) & ~0;
    private static final int secondaryMismatchResult = (0 >>> 168 | 0 << ~168 + 1) & ~0;
    private static final int thirdMismatchResult = (0 >>> 77 | 0 << -77) & ~0;
    private static final int aliasMismatchResult = (0 >>> 74 | 0 << -74) & ~0;
    private static final int entriesMismatchResult = Integer.reverse(0);
    private static final int equalResult = Integer.reverse(Integer.MIN_VALUE);

    private static final int hashSeed = Integer.reverse(-603979776);
    private static final int hashBase = 262144 >>> 242 | 262144 << -242;
    private static final int enabledFactor = (118 >>> 1 | 118 << ~1 + 1) & ~0;
    private static final int enabledTrueHash = (79 >>> 160 | 79 << -160) & ~0;
    private static final int enabledFalseHash = (776 >>> 131 | 776 << -131) & ~0;
    private static final int primaryFactor = (30208 >>> 233 | 30208 << -233) & ~0;
    private static final int nullPrimaryHash = Integer.reverse(-738197504);
    private static final int secondaryFactor = 494927872 >>> 247 | 494927872 << -247;
    private static final int nullSecondaryHash = 88064 >>> 203 | 88064 << -203;
    private static final int thirdFactor = Integer.reverse(-603979776);
    private static final int nullThirdHash = Integer.reverse(-738197504);
    private static final int aliasFactor = (241664 >>> 204 | 241664 << -204) & ~0;
    private static final int nullAliasHash = Integer.reverse(-738197504);
    private static final int entriesFactor = Integer.reverse(-603979776);
    private static final int nullEntriesHash = Integer.reverse(-738197504);
    private static final int decryptedCount = Integer.reverse(536870912);
    private static final int encryptedCount = Integer.reverse(536870912);

    private static long keySeed;
    private static String[] decrypted;
    private static String[] encrypted;

    static {
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        initDecryptTables();
    }

    // Decrypts the string stored at the given index once and caches the result.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x36L ^ 0xb94b083b2a42b136L;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ErrorTextDecoder.decode("", (byte) 87, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int n = 1; n < 8; ++n) {
                keyBytes[n] = (byte) (key << 8 * n >>> 56);
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }

        return decrypted[index];
    }

    // Fills the table of encrypted strings.
    private static void initDecryptTables() {
        try {
            keySeed = 4534140284409379080L;
            long key = keySeed ^ 0xb94b083b2a42b136L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int n = 1; n < 8; ++n) {
                keyBytes[n] = (byte) (key << 8 * n >>> 56);
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 0:
                        encrypted[0] = ConfigStrings.decode("", (byte) 126, 66);
                        encrypted[1] = HostTextDecoder.decode("", (byte) 126, 66);
                        encrypted[2] = StringDecoderF2.decode("", (byte) 126, 69);
                        encrypted[3] = ChatStrings.decode("", (byte) 126, 66);
                        break;
                    case 1:
                        encrypted[0] = StringDecoder04.decode("", (byte) 126, 68);
                        encrypted[1] = CipherStrings.decode("", (byte) 126, 67);
                        encrypted[2] = StringDecoderC.decode("", (byte) 126, 65);
                        encrypted[3] = BlockDecoder.decode("", (byte) 126, 66);
                        break;
                    case 2:
                        encrypted[0] = BlockDecryptor.decode("", (byte) 126, 65);
                        break;
                    case 4:
                        encrypted[0] = StringDecoderE.decode("", (byte) 126, 70);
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
    protected boolean canEqual(Object other) {
        return other instanceof ServerProfile;
    }

    @Generated
    @Override
    public int hashCode() {
        int prime = ServerProfile.hashSeed;
        int result = hashBase * enabledFactor + (this.isEnabled() ? enabledTrueHash : enabledFalseHash);
        result = result * primaryFactor + (this.getDirectory() == null ? nullPrimaryHash : this.getDirectory().hashCode());
        result = result * secondaryFactor + (this.getBaseName() == null ? nullSecondaryHash : this.getBaseName().hashCode());
        result = result * thirdFactor + (this.getFileName() == null ? nullThirdHash : this.getFileName().hashCode());
        result = result * aliasFactor + (this.getPrefix() == null ? nullAliasHash : this.getPrefix().hashCode());
        result = result * entriesFactor + (this.getEntries() == null ? nullEntriesHash : this.getEntries().hashCode());
        return result;
    }

    @Generated
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return ServerProfile.identityResult != 0;
        }
        if (!(o instanceof ServerProfile)) {
            return ServerProfile.typeMismatchResult != 0;
        }
        ServerProfile that = (ServerProfile) o;
        if (!that.canEqual(this)) {
            return ServerProfile.canEqualResult != 0;
        }
        if (this.isEnabled() != that.isEnabled()) {
            return ServerProfile.enabledMismatchResult != 0;
        }
        Object directory = this.getDirectory();
        Object other$directory = that.getDirectory();
        if (directory == null ? (other$directory != null) : (!directory.equals(other$directory))) {
            return ServerProfile.primaryMismatchResult != 0;
        }
        Object baseName = this.getBaseName();
        Object other$baseName = that.getBaseName();
        if (baseName == null ? (other$baseName != null) : (!baseName.equals(other$baseName))) {
            return ServerProfile.secondaryMismatchResult != 0;
        }
        Object fileName = this.getFileName();
        Object other$fileName = that.getFileName();
        if (fileName == null ? (other$fileName != null) : (!fileName.equals(other$fileName))) {
            return ServerProfile.thirdMismatchResult != 0;
        }
        Object alias = this.getPrefix();
        Object other$alias = that.getPrefix();
        if (alias == null ? (other$alias != null) : (!alias.equals(other$alias))) {
            return ServerProfile.aliasMismatchResult != 0;
        }
        Object entries = this.getEntries();
        Object other$entries = that.getEntries();
        if (entries == null ? (other$entries != null) : (!entries.equals(other$entries))) {
            return ServerProfile.entriesMismatchResult != 0;
        }
        return ServerProfile.equalResult != 0;
    }

    // Links call sites to the string decryption method a(int, long).
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    caller.findStatic(ServerProfile.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoderH.decode("", (byte) 24, 66),
                                    ServerProfile.class.getClassLoader()))
                    .asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(DescriptorDecoder.decode("", (byte) 24, 68) + name + BlockDecoder.decodeMessage("", (byte) 24, 67) + type.toString(), ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class decodedStrings {

        static final AtomicReferenceArray<decodedStrings> cells = new AtomicReferenceArray<decodedStrings>(5);
        final Object value;
        final LinkageError error;

        decodedStrings(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static decodedStrings keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new decodedStrings(value, error));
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
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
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

    private static String decryptSite0(int idx, long key) {
        decodedStrings linked = decodedStrings.cells.get(0);
        if (linked == null) {
            try {
                linked = decodedStrings.keep(0,
                        decodedStrings.site(bootstrapHandle(), MethodHandles.lookup(),
                                "",
                                decryptType()), null);
            } catch (LinkageError error) {
                linked = decodedStrings.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked
                    .get())
                    .getTarget()
                    .invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw decodedStrings.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        decodedStrings linked = decodedStrings.cells.get(1);
        if (linked == null) {
            try {
                linked = decodedStrings.keep(
                        1,
                        MethodHandles.lookup()
                                .findStatic(ServerProfile.class, "",
                                        bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = decodedStrings.keep(1, null, decodedStrings.failure(error));
            } catch (LinkageError error) {
                linked = decodedStrings.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                new Class<?>[]{
                        MethodHandles.Lookup.class, String.class, MethodType.class
                });
    }

    private static MethodType decryptType() {
        return MethodType.methodType(
                String.class,
                new Class<?>[]{
                        int.class, long.class
                });
    }

    private static String decryptSite1(int idx, long key) {
        decodedStrings linked = decodedStrings.cells.get(2);
        if (linked == null) {
            try {
                linked = decodedStrings.keep(
                        2,
                        decodedStrings.site(bootstrapHandle(), MethodHandles.lookup(),
                                "",
                                decryptType()), null);
            } catch (LinkageError error) {
                linked = decodedStrings.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked
                    .get())
                    .getTarget()
                    .invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw decodedStrings.pass(thrown);
        }
    }

    private static String decryptSite2(int idx, long key) {
        decodedStrings linked = decodedStrings.cells.get(3);
        if (linked == null) {
            try {
                linked = decodedStrings.keep(3,
                        decodedStrings.site(bootstrapHandle(), MethodHandles.lookup(),
                                "",
                                decryptType()), null);
            } catch (LinkageError error) {
                linked = decodedStrings.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked
                    .get())
                    .getTarget()
                    .invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw decodedStrings.pass(thrown);
        }
    }

    private static String decryptSite3(int idx, long key) {
        decodedStrings linked = decodedStrings.cells.get(4);
        if (linked == null) {
            try {
                linked = decodedStrings.keep(4,
                        decodedStrings.site(bootstrapHandle(), MethodHandles.lookup(),
                                "",
                                decryptType()), null);
            } catch (LinkageError error) {
                linked = decodedStrings.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked
                    .get())
                    .getTarget()
                    .invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw decodedStrings.pass(thrown);
        }
    }

}
