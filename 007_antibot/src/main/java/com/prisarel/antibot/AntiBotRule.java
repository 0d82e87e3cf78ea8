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

public class AntiBotRule implements ResourceLocation {

    private static int defaultEnabled = Integer.reverse(Integer.MIN_VALUE);
    private static int nameSearchIndex = Integer.reverse(0);
    private static int nameSearchMask;
    private static long nameSearchKey;
    private static int nameReplacementIndex;
    private static int nameReplacementMask;
    private static long nameReplacementKey;
    private static int descriptionSearchIndex;
    private static long descriptionSearchKey;
    private static int descriptionReplacementIndex;
    private static long descriptionReplacementKey;
    private static long descriptionReplacementKeyMask;
    private static int equalsSame;
    private static int equalsOtherType;
    private static int equalsCannotEqual;
    private static int equalsEnabledDiffers;
    private static int equalsNameDiffers;
    private static int equalsDescriptionDiffers;
    private static int equalsPermissionDiffers;
    private static int equalsExtraDiffers;
    private static int equalsEntriesDiffer;
    private static int equalsMatch;
    private static int hashPrime;
    private static int hashInitial;
    private static int hashMultiplier;
    private static int hashTrue;
    private static int hashFalse;
    private static int hashMultiplierName;
    private static int hashNullName;
    private static int hashMultiplierDescription;
    private static int hashNullDescription;
    private static int hashMultiplierPermission;
    private static int hashNullPermission;
    private static int hashMultiplierExtra;
    private static int hashNullExtra;
    private static int hashMultiplierEntries;
    private static int hashNullEntries;
    private static int decodedCount;
    private static int encodedCount;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long cipherKeyBits;

    static {
        nameSearchMask = (-1 >>> 247 | -1 << -247) & ~0;
        nameSearchKey = Long.reverse(-3366583136596489571L);
        nameReplacementIndex = Integer.reverse(Integer.MIN_VALUE);
        nameReplacementMask = -1 >>> 52 | -1 << -52;
        nameReplacementKey = Long.reverse(-3366583136596489571L);
        descriptionSearchIndex = (134217728 >>> 122 | 134217728 << -122) & ~0;
        descriptionSearchKey = Long.reverse(-3366583136596489571L);
        descriptionReplacementIndex = 1572864 >>> 211 | 1572864 << ~211 + 1;
        descriptionReplacementKey = Long.reverse(5712673712182430365L);
        descriptionReplacementKeyMask = Long.reverse(-7061644215716937728L);
        equalsSame = 64 >>> 230 | 64 << ~230 + 1;
        equalsOtherType = 0 >>> 245 | 0 << -245;
        equalsCannotEqual = Integer.reverse(0);
        equalsEnabledDiffers = Integer.reverse(0);
        equalsNameDiffers = Integer.reverse(0);
        equalsDescriptionDiffers = (0 >>> 102 | 0 << ~102 + 1) & ~0;
        equalsPermissionDiffers = Integer.reverse(0);
        equalsExtraDiffers = (0 >>> 43 | 0 << -43) & ~0;
        equalsEntriesDiffer = 0 >>> 66 | 0 << ~66 + 1;
        equalsMatch = Integer.reverse(Integer.MIN_VALUE);
        hashPrime = (483328 >>> 173 | 483328 << ~173 + 1) & ~0;
        hashInitial = Integer.reverse(Integer.MIN_VALUE);
        hashMultiplier = 1610612743 >>> 253 | 1610612743 << -253;
        hashTrue = 5056 >>> 6 | 5056 << -6;
        hashFalse = Integer.reverse(-2046820352);
        hashMultiplierName = 247463936 >>> 214 | 247463936 << -214;
        hashNullName = Integer.reverse(-738197504);
        hashMultiplierDescription = Integer.reverse(-603979776);
        hashNullDescription = Integer.reverse(-738197504);
        hashMultiplierPermission = 15104 >>> 40 | 15104 << -40;
        hashNullPermission = Integer.reverse(-738197504);
        hashMultiplierExtra = Integer.reverse(-603979776);
        hashNullExtra = Integer.reverse(-738197504);
        hashMultiplierEntries = Integer.reverse(-603979776);
        hashNullEntries = Integer.reverse(-738197504);
        decodedCount = Integer.reverse(536870912);
        encodedCount = (65536 >>> 110 | 65536 << -110) & ~0;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initDecodeTables();
    }

    private final String name;
    private final String description;
    private final String permission;
    private final @Nullable String extra;
    private final boolean enabled;
    private final List<EncryptedText> entries;

    public AntiBotRule(String name, String description, String permission, @Nullable String extra, EncryptedText... blowfishStrings) {
        this(name, description, permission, extra, defaultEnabled != 0, blowfishStrings);
    }

    public AntiBotRule(String name, String description, String permission, @Nullable String extra, boolean enabled, EncryptedText... blowfishStrings) {
        this.name = name.replace(site$0(nameSearchIndex & nameSearchMask, nameSearchKey), site$1(nameReplacementIndex & nameReplacementMask, nameReplacementKey));
        this.description = description.replace(site$2(descriptionSearchIndex, descriptionSearchKey), site$3(descriptionReplacementIndex, descriptionReplacementKey ^ descriptionReplacementKeyMask));
        this.permission = permission;
        this.extra = extra;
        this.enabled = enabled;
        this.entries = Arrays.asList(blowfishStrings);
    }

    // Bootstrap that links each call site to the string decryptor a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotRule.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStringTable11.decode("\u0533\u0555\u0557\u0537\u055b\u057a\u0572\u0588\u0574\u0543\u0581\u0577\u0585\u057f\u0548\u056d\u058f\u058e\u0586\u058c\u0586\u055b", (byte) 79, 70), AntiBotRule.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(EncodedStringsA.decode("\u0505\u0512\u0511\u04d4\u0514\u0510\u050b\u0514\u051f\u050e\u04db\u050e\u051c\u0523\u0519\u0513\u0521\u0527\u04e3\u0876\u0859\u0877\u0878\u0875\u0870\u0873\u0878\u087d\u087b\u087e\u0863\u04fb", (byte) 79, 67) + name + StringCipherG.decode("\u0157", (byte) 79, 65) + type.toString(), ex);
        }
    }

    private static void initDecodeTables() {
        try {
            cipherKeyBits = -5093260950409125134L;
            long decodeKey = cipherKeyBits ^ 0x3594a52c1e224dabL;
            Cipher decodeCipher = Cipher.getInstance(new String(new byte[] {(byte) (53 + 15), (byte) (37 + 32), (byte) (55 + 28), (byte) (24 + 23), (byte) (15 + 52), (byte) (3 + 63), (byte) (56 + 11), 47, (byte) (49 + 31), (byte) (74 + 1), (byte) (43 + 24), (byte) (14 + 69), (byte) (27 + 26), (byte) (41 + 39), (byte) (4 + 93), (byte) (53 + 47), 100, (byte) (35 + 70), (byte) (72 + 38), (byte) (15 + 88)}, StandardCharsets.UTF_8));
            SecretKeyFactory decodeKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {(byte) (16 + 52), 69, 83}, StandardCharsets.UTF_8));
            byte[] decodeKeyBytes = new byte[8];
            decodeKeyBytes[0] = (byte) (int) (decodeKey >>> 56);
            for (int index = 1; index < 8; index++) {
                decodeKeyBytes[index] = (byte) (int) (decodeKey << index * 8 >>> 56);
            }
            decodeCipher.init(2, decodeKeyFactory.generateSecret(new DESKeySpec(decodeKeyBytes)), new IvParameterSpec(new byte[8]));
            int transformRounds = 1;
            for (int index = 0; index < transformRounds; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = DescriptorStrings.decode("\u014b\u014f\u0163\u0161\u014e\u0190\u0170\u0152\u0184\u0174\u0194\u0163", (byte) 78, 66);
                        encodedStrings[1] = EncodedStringsL.decode("\u014a\u0161\u0154\u0191\u014e\u0198\u0170\u017b\u015b\u0174\u019c\u0163", (byte) 78, 65);
                        encodedStrings[2] = DescriptorDecoder3.decode("\u04cf\u04d3\u04e7\u04e5\u04d2\u0514\u04f4\u04d6\u0508\u04f8\u0518\u04e7", (byte) 78, 68);
                        encodedStrings[3] = EncodedStringTable11.decrypt("\u0539\u0550\u0543\u0580\u053d\u0587\u055f\u056a\u054a\u0563\u058b\u0552", (byte) 78, 69);
                        break;
                    case 1:
                        encodedStrings[0] = EncodedStringsA.decrypt("\u0550\u0554\u0571\u055c\u0561\u057a\u057a\u0584\u0559\u057f\u0583\u0552", (byte) 78, 69);
                        encodedStrings[1] = ConnectionTexts.decode("\u04e7\u04d5\u0516\u04d5\u04d7\u04ee\u0513\u04e8\u04d2\u04d3\u0518\u04e7", (byte) 78, 67);
                        encodedStrings[2] = EncodedStringsL.decrypt("\u0542\u053d\u0577\u055d\u0585\u0555\u0553\u058b\u0542\u055f\u055d\u0552", (byte) 78, 69);
                        encodedStrings[3] = EncodedStringTable7.decode("\u04d0\u050b\u04ec\u0514\u04eb\u0511\u04d6\u04ea\u04f9\u04db\u0520\u04e7", (byte) 78, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringCipherB.decode("\u0552\u0584\u0564\u0579\u055d\u0577\u056a\u0582\u0580\u0584\u056d\u0589\u055e\u0570\u0586\u0552\u0572\u0575\u0574\u0576\u0564\u0570\u055d\u055e", (byte) 78, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderI.decode("\u056f\u055d\u0556\u0583\u055e\u0554\u0566\u055c\u057c\u055e\u0581\u055e\u0564\u0588\u0559\u054d\u0587\u0581\u0576\u0571\u0582\u0570\u055d\u055e", (byte) 78, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    @Generated
    public String getHostName() {
        return this.name;
    }

    @Override
    @Generated
    public String getProtocol() {
        return this.description;
    }

    @Override
    @Generated
    public String getPath() {
        return this.permission;
    }

    @Override
    @Generated
    @Nullable
    public String getQuery() {
        return this.extra;
    }

    @Override
    @Generated
    public boolean isLocal() {
        return this.enabled;
    }

    @Override
    @Generated
    public List<EncryptedText> getEntries() {
        return this.entries;
    }

    // Decrypts the encoded string at the given index once and caches the result
    private static String a(int index, long keyPiece) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long decryptKey = keyPiece ^ 0x79L ^ 0x3594a52c1e224dabL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory decryptKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {(byte) (48 + 20), 69, (byte) (25 + 58), (byte) (42 + 5), (byte) (42 + 25), (byte) (10 + 56), (byte) (21 + 46), (byte) (10 + 37), (byte) (14 + 66), (byte) (35 + 40), (byte) (4 + 63), 83, (byte) (17 + 36), (byte) (5 + 75), (byte) (90 + 7), (byte) (30 + 70), (byte) (21 + 79), (byte) (74 + 31), (byte) (86 + 24), (byte) (53 + 50)}, StandardCharsets.UTF_8));
                decryptKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {(byte) (39 + 29), 69, (byte) (36 + 47)}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(DescriptorDecoder2.decode("\u04c6\u04d3\u04d2\u0495\u04d5\u04d1\u04cc\u04d5\u04e0\u04cf\u049c\u04cf\u04dd\u04e4\u04da\u04d4\u04e2\u04e8\u04a4\u0837\u081a\u0838\u0839\u0836\u0831\u0834\u0839\u083e\u083c\u083f\u0824", (byte) 58, 67));
            }
            byte[] decryptKeyBytes = new byte[8];
            decryptKeyBytes[0] = (byte) (int) (decryptKey >>> 56);
            for (int i = 1; i < 8; i++) {
                decryptKeyBytes[i] = (byte) (int) (decryptKey << i * 8 >>> 56);
            }
            cipher.init(2, decryptKeyFactory.generateSecret(new DESKeySpec(decryptKeyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) {
            return equalsSame != 0;
        } else if (!(o instanceof AntiBotRule)) {
            return equalsOtherType != 0;
        } else {
            AntiBotRule other = (AntiBotRule) o;
            if (!other.canEqual(this)) {
                return equalsCannotEqual != 0;
            } else if (this.isLocal() != other.isLocal()) {
                return equalsEnabledDiffers != 0;
            } else {
                String this$hostName = this.getHostName();
                String other$hostName = other.getHostName();
                if (this$hostName == null) {
                    if (other$hostName != null) {
                        return equalsNameDiffers != 0;
                    }
                } else if (!this$hostName.equals(other$hostName)) {
                    return equalsNameDiffers != 0;
                }

                String this$protocol = this.getProtocol();
                String other$protocol = other.getProtocol();
                if (this$protocol == null) {
                    if (other$protocol != null) {
                        return equalsDescriptionDiffers != 0;
                    }
                } else if (!this$protocol.equals(other$protocol)) {
                    return equalsDescriptionDiffers != 0;
                }

                String this$path = this.getPath();
                String other$path = other.getPath();
                if (this$path == null) {
                    if (other$path != null) {
                        return equalsPermissionDiffers != 0;
                    }
                } else if (!this$path.equals(other$path)) {
                    return equalsPermissionDiffers != 0;
                }

                String this$query = this.getQuery();
                String other$query = other.getQuery();
                if (this$query == null) {
                    if (other$query != null) {
                        return equalsExtraDiffers != 0;
                    }
                } else if (!this$query.equals(other$query)) {
                    return equalsExtraDiffers != 0;
                }

                List<EncryptedText> this$entries = this.getEntries();
                List<EncryptedText> other$entries = other.getEntries();
                if (this$entries == null) {
                    if (other$entries != null) {
                        return equalsEntriesDiffer != 0;
                    }
                } else if (!this$entries.equals(other$entries)) {
                    return equalsEntriesDiffer != 0;
                }

                return equalsMatch != 0;
            }
        }
    }

    @Generated
    protected boolean canEqual(Object other) {
        return other instanceof AntiBotRule;
    }

    @Override
    @Generated
    public int hashCode() {
        int prime = hashPrime;
        int result = hashInitial * hashMultiplier + (this.isLocal() ? hashTrue : hashFalse);
        String hostName = this.getHostName();
        result = result * hashMultiplierName + (hostName == null ? hashNullName : hostName.hashCode());
        String protocol = this.getProtocol();
        result = result * hashMultiplierDescription + (protocol == null ? hashNullDescription : protocol.hashCode());
        String path = this.getPath();
        result = result * hashMultiplierPermission + (path == null ? hashNullPermission : path.hashCode());
        String query = this.getQuery();
        result = result * hashMultiplierExtra + (query == null ? hashNullExtra : query.hashCode());
        List<EncryptedText> entries = this.getEntries();
        return result * hashMultiplierEntries + (entries == null ? hashNullEntries : entries.hashCode());
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each site$ method resolves its call site once through c and calls the decryptor
    private static String site$0(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e80", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(AntiBotRule.class, "c", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String site$1(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e83", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$2(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e86", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$3(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e89", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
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
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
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
}
