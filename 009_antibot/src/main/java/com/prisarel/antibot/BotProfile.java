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

public class BotProfile implements StorageLocation {

    private final String name;
    private final String displayName;
    private final String host;
    @Nullable
    private final String token;
    private final boolean enabled;

    private final List<StringPair2> members;

    public BotProfile(String name, String displayName, String host, @Nullable String token, boolean enabled, StringPair2... members) {
        this.name = name.replace(nameTarget(zeroMask & allBitsMask, keyLongA), nameReplacement(minIntBits, keyLongB ^ keyLongC));
        this.displayName = displayName.replace(displayNameTarget(sizeBits, keyLongD ^ keyLongE), displayNameReplacement(flagBitsA & allBitsMaskB, keyLongF));
        this.host = host;
        this.token = token;
        this.enabled = enabled;
        this.members = Arrays.asList(members);
    }

    public BotProfile(String name, String displayName, String host, @Nullable String token, StringPair2... members) {
        this(name, displayName, host, token, true, members);
    }

    @Override
    @Generated
    public String getName() {
        return name;
    }

    @Override
    @Generated
    public String getPrefix() {
        return displayName;
    }

    @Override
    @Generated
    public String getSuffix() {
        return host;
    }

    @Override
    @Nullable
    @Generated
    public String getOwner() {
        return token;
    }

    @Override
    @Generated
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    @Generated
    public List<StringPair2> getEntries() {
        return members;
    }

    // Looked up by name ("a") from the call site bootstrap c.
    private static String a(int i, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        long keyLong = seed ^ 0x94372bba238cbe4L;
        long j = 5L;
        long keyLong2 = j ^ keyLong;
        if (decryptedStrings[i] == null) {
            Cipher cipher2 = null;
            SecretKeyFactory factory = null;
            try {
                cipher2 = Cipher.getInstance(new String(new byte[]{(byte) 68, (byte) 69, (byte) 83, (byte) 47, (byte) 67, (byte) 66, (byte) 67, (byte) 47, (byte) 80, (byte) 75, (byte) 67, (byte) 83, (byte) 53, (byte) 80, (byte) 97, (byte) 100, (byte) 100, (byte) 105, (byte) 110, (byte) 103}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) 68, (byte) 69, (byte) 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorDecoder2.decode("\u0162\u016f\u016e\u0131\u0171\u016d\u0168\u0171\u017c\u016b\u0138\u016b\u0179\u0180\u0176\u0170\u017e\u0184\u0140\u04d3\u04b6\u04d4\u04d5\u04d2\u04cd\u04d0\u04d5\u04da\u04d8\u04db\u04c0", (byte) 64, 65));
            }
            byte[] key = new byte[8];
            key[0] = (byte) (keyLong2 >>> 56);
            for (int i5 = 1; i5 < 8; i5++) {
                key[i5] = (byte) ((keyLong2 << (i5 * 8)) >>> 56);
            }
            cipher2.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            decryptedStrings[i] = new String(cipher2.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    private static void initStrings() {
        long keyLong;
        try {
            int i = 0;
            keyLong = 1862322815687019247L;
            keyLong ^= 0x94372bba238cbe4L;
            int length = 1;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) 68, (byte) 69, (byte) 83, (byte) 47, (byte) 67, (byte) 66, (byte) 67, (byte) 47, (byte) 80, (byte) 75, (byte) 67, (byte) 83, (byte) 53, (byte) 80, (byte) 97, (byte) 100, (byte) 100, (byte) 105, (byte) 110, (byte) 103}, StandardCharsets.UTF_8));
            SecretKeyFactory primarySecretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) 68, (byte) 69, (byte) 83}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (keyLong >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                key[i2] = (byte) ((keyLong << (i2 * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, primarySecretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            while (i < length) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = TextCodec.decode("\u011d\u0116\u0104\u0139\u0127\u0148\u0105\u013d\u0143\u013b\u0144\u0113", (byte) 38, 65);
                        encryptedStrings[1] = LiteralCodec.reveal("\u0559\u052f\u0515\u051d\u0548\u051e\u0533\u0533\u0559\u0540\u052d\u052a", (byte) 38, 69);
                        encryptedStrings[2] = ValueCodec.unscramble("\u0479\u0472\u0460\u0495\u0483\u04a4\u0461\u0499\u049f\u0497\u04a0\u046f", (byte) 38, 67);
                        encryptedStrings[3] = EntryCodec.deobfuscate("\u0559\u052f\u0515\u051d\u0548\u051e\u0533\u0533\u0559\u0540\u052d\u052a", (byte) 38, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = DescriptorDecoder2.deobfuscate("\u0557\u0554\u0539\u051e\u0527\u0557\u052e\u0555\u052d\u0530\u055b\u052a", (byte) 38, 70);
                        encryptedStrings[1] = TextCodec.unmask("\u046b\u049f\u048a\u047b\u0477\u0494\u049c\u0465\u0473\u0491\u0472\u046f", (byte) 38, 68);
                        encryptedStrings[2] = LabelCodec.reveal("\u054f\u0535\u0553\u0548\u055d\u0556\u0532\u0542\u0557\u0541\u0539\u052a", (byte) 38, 69);
                        encryptedStrings[3] = TokenCodec.unscramble("\u045f\u047e\u048d\u0462\u048f\u0476\u047a\u0488\u0471\u049f\u04a8\u046f", (byte) 38, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = FieldCodec.decrypt("\u011f\u0103\u00f8\u013a\u0126\u0139\u00fc\u010b\u0123\u014c\u014c\u0113", (byte) 38, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = Cipher20.decode("\u010f\u010f\u011a\u0101\u00fe\u0136\u013f\u00fd\u0140\u0136\u011a\u0113", (byte) 38, 65);
                        break;
                    }
                    default:
                        break;
                }
                i++;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    static {
        zeroMask = ((0 >>> 17) | (0 << -17)) & ~0;
        allBitsMask = ((-1 >>> 53) | (-1 << -53));
        keyLongA = Long.reverse(6292237296916896664L);
        minIntBits = Integer.reverse(Integer.MIN_VALUE);
        keyLongB = Long.reverse(-625291730724185192l);
        keyLongC = Long.reverse(-6917529027641081856l);
        sizeBits = (((0x100000 >>> 51)) | ((0x100000 << -51))) & ~0;
        keyLongD = Long.reverse(-625291730724185192l);
        keyLongE = Long.reverse(-6917529027641081856l);
        flagBitsA = Integer.reverse(-1073741824);
        allBitsMaskB = (((-1 >>> 13)) | ((-1 << -13))) & ~0;
        keyLongF = Long.reverse(6292237296916896664L);
        sameRefResult = Integer.reverse(Integer.MIN_VALUE);
        notInstanceResult = Integer.reverse(0);
        canEqualResult = Integer.reverse(0);
        classMismatchResult = Integer.reverse(0);
        nameMismatchResult = ((0 >>> 63) | (0 << ~63 + 1));
        displayNameMismatchResult = Integer.reverse(0);
        hostMismatchResult = (((0 >>> 91)) | ((0 << -91))) & ~0;
        tokenMismatchResult = ((0 >>> 40) | (0 << ~40 + 1));
        membersMismatchResult = ((0 >>> 20) | (0 << ~20 + 1));
        equalResult = Integer.reverse(Integer.MIN_VALUE);
        hashSeed = (((3866624 >>> 16)) | ((3866624 << -16))) & ~0;
        hashBase = ((0x20000000 >>> 125) | (0x20000000 << ~125 + 1));
        enabledHashMultiplier = (((1888 >>> 37)) | ((1888 << ~37 + 1))) & ~0;
        enabledHashTrue = ((-268435452 >>> 28) | (-268435452 << -28));
        enabledHashFalse = Integer.reverse(-2046820352);
        nameHashMultiplier = Integer.reverse(-603979776);
        nameNullHash = Integer.reverse(-738197504);
        displayNameHashMultiplier = Integer.reverse(-603979776);
        displayNameNullHash = (((688 >>> 4)) | ((688 << -4))) & ~0;
        hostHashMultiplier = ((118 >>> 129) | (118 << -129));
        hostNullHash = ((-1409286144 >>> 90) | (-1409286144 << ~90 + 1)) & ~0;
        tokenHashMultiplier = (((1979711488 >>> 25)) | ((1979711488 << -25)));
        tokenNullHash = ((43 >>> 96) | (43 << -96));
        membersHashMultiplier = (((59 >>> 96)) | ((59 << ~96 + 1))) & ~0;
        membersNullHash = Integer.reverse(-738197504);
        encryptedCount = (Integer.MIN_VALUE >>> 29) | (Integer.MIN_VALUE << ~29 + 1);
        decryptedCount = Integer.reverse(0x20000000);
        decryptedStrings = new String[BotProfile.encryptedCount];
        encryptedStrings = new String[BotProfile.decryptedCount];
        BotProfile.initStrings();
    }

    private static int zeroMask;
    private static int allBitsMask;
    private static long keyLongA;
    private static int minIntBits;
    private static long keyLongB;
    private static long keyLongC;
    private static int sizeBits;
    private static long keyLongD;
    private static long keyLongE;
    private static int flagBitsA;
    private static int allBitsMaskB;
    private static long keyLongF;
    private static int sameRefResult;
    private static int notInstanceResult;
    private static int canEqualResult;
    private static int classMismatchResult;
    private static int nameMismatchResult;
    private static int displayNameMismatchResult;
    private static int hostMismatchResult;
    private static int tokenMismatchResult;
    private static int membersMismatchResult;
    private static int equalResult;
    private static int hashSeed;
    private static int hashBase;
    private static int enabledHashMultiplier;
    private static int enabledHashTrue;
    private static int enabledHashFalse;
    private static int nameHashMultiplier;
    private static int nameNullHash;
    private static int displayNameHashMultiplier;
    private static int displayNameNullHash;
    private static int hostHashMultiplier;
    private static int hostNullHash;
    private static int tokenHashMultiplier;
    private static int tokenNullHash;
    private static int membersHashMultiplier;
    private static int membersNullHash;
    private static int encryptedCount;
    private static int decryptedCount;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;


    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) return sameRefResult != 0;
        if (!(o instanceof BotProfile)) return notInstanceResult != 0;
        BotProfile other = (BotProfile) o;
        if (!other.canEqual(this)) return canEqualResult != 0;
        if (this.isEnabled() != other.isEnabled()) return classMismatchResult != 0;
        final String this$name = this.getName();
        final String other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return nameMismatchResult != 0;
        final String this$displayName = this.getPrefix();
        final String other$displayName = other.getPrefix();
        if (this$displayName == null ? other$displayName != null : !this$displayName.equals(other$displayName))
            return displayNameMismatchResult != 0;
        final String this$host = this.getSuffix();
        final String other$host = other.getSuffix();
        if (this$host == null ? other$host != null : !this$host.equals(other$host)) return hostMismatchResult != 0;
        final String this$token = this.getOwner();
        final String other$token = other.getOwner();
        if (this$token == null ? other$token != null : !this$token.equals(other$token))
            return tokenMismatchResult != 0;
        final List this$members = this.getEntries();
        final List other$members = other.getEntries();
        if (this$members == null ? other$members != null : !this$members.equals(other$members))
            return membersMismatchResult != 0;
        return equalResult != 0;
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof BotProfile;
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = hashSeed;
        int result = hashBase;
        result = result * enabledHashMultiplier + (this.isEnabled() ? enabledHashTrue : enabledHashFalse);
        final String $name = this.getName();
        result = result * nameHashMultiplier + ($name == null ? nameNullHash : $name.hashCode());
        final String $displayName = this.getPrefix();
        result = result * displayNameHashMultiplier + ($displayName == null ? displayNameNullHash : $displayName.hashCode());
        final String $host = this.getSuffix();
        result = result * hostHashMultiplier + ($host == null ? hostNullHash : $host.hashCode());
        final String $token = this.getOwner();
        result = result * tokenHashMultiplier + ($token == null ? tokenNullHash : $token.hashCode());
        final List $members = this.getEntries();
        result = result * membersHashMultiplier + ($members == null ? membersNullHash : $members.hashCode());
        return result;
    }

    // Bootstrap for the string call sites; looked up by name ("c").
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotProfile.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextCodec.deobfuscate("\u04ff\u0521\u0523\u0503\u0527\u0546\u053e\u0554\u0540\u050f\u054d\u0543\u0551\u054b\u0514\u0539\u055b\u055a\u0552\u0558\u0552\u0527",
                    (byte) 27, 70), BotProfile.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageCodec.decrypt("\u0118\u0125\u0124\u00e7\u0127\u0123\u011e\u0127\u0132\u0121\u00ee\u0121\u012f\u0136\u012c\u0126\u0134\u013a\u00f6\u0489\u046c\u048a\u048b\u0488\u0483\u0486\u048b\u0490\u048e\u0491\u0476\u010e",
                    (byte) 27, 66) + name
                    + SymbolCodec.deobfuscate("\u0511", (byte) 27, 70)
                    + type.toString(), e);
        }
    }

    private static String nameTarget(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(BotProfile.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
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

    private static String nameReplacement(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String displayNameTarget(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String displayNameReplacement(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each linked call site (or its linkage error) once per cell.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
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
