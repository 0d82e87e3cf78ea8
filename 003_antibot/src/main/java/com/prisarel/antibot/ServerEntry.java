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

public class ServerEntry implements DataFileSource {

    private static int hashFactorAk;

    private static int equalsNullFalseResult;

    private static int reverseSentinelA;

    private static int hashFactorAf;

    private static int hashFactorZ;

    private static int hashFactorAo;

    private static int hashNullFactorAn;

    private static long cipherKeyE;

    private static int hashFactorAa;

    private static int hashFactorAd;

    private static int equalsCheckMaskD;

    private static int cipherMaskH;

    private static int equalsClassDiffResult;

    private static long cipherKeyJ;

    private static long cipherKeyG;

    private static int cipherMaskL;

    private static int hashFactorAb;

    private static int hashFactorAc;

    private final String host;

    private final boolean active;

    private static int equalsLabelNullResult;

    private static int hashFactorAe;

    private static int equalsNotCanEqualResult;

    private final String label;

    private static int equalsSelfResult;

    private static int equalsFinalResult;

    private final String name;

    private static long cipherKeyC;

    private static int cipherMaskF;

    private static int cipherStartC;

    private static int hashFactorAm;

    private static int equalsHostNullResult;

    private static String[] decodedStrings;

    private static int hashFactorAi;

    private static int encodedCount;

    private static String[] encodedStrings;

    private static int hashNullFactorAj;

    private static int hashFactorK;

    private static int hashNullFactorAl;

    private static int equalsNameDiffResult;

    private static int hashNullFactorAh;

    private static int equalsEntriesDiffResult;

    private static int decodedCount;

    private static long cipherKeyM;

    private static int hashFactorI;

    private static int equalsTokenDiffResult;

    private static int hashSeedY;

    @Nullable
    private final String token;

    private final boolean enabled;

    private static int defaultActiveFlag;

    private static int hashNullFactorAg;

    private static int hashNullFactorAp;

    private final List<TextPair> entries;

    private static int equalsNotEntryResult;

    static {
        cipherStartC = 0 >>> 85 | 0 << -85;
        equalsCheckMaskD = -1 >>> 190 | -1 << ~190 + 1;
        equalsSelfResult = Integer.reverse(Integer.MIN_VALUE);
        equalsNullFalseResult = (0 >>> 58 | 0 << -58) & ~0;
        equalsNotCanEqualResult = Integer.reverse(0);
        equalsNotEntryResult = Integer.reverse(0);
        equalsClassDiffResult = 0 >>> 93 | 0 << ~93 + 1;
        equalsNameDiffResult = (0 >>> 92 | 0 << -92) & ~0;
        equalsHostNullResult = 0 >>> 208 | 0 << -208;
        equalsTokenDiffResult = Integer.reverse(0);
        equalsLabelNullResult = Integer.reverse(0);
        equalsEntriesDiffResult = (0 >>> 160 | 0 << -160) & ~0;
        equalsFinalResult = Integer.reverse(Integer.MIN_VALUE);
        defaultActiveFlag = (134217728 >>> 59 | 134217728 << ~59 + 1) & ~0;
        cipherKeyE = Long.reverse(-5764050497003765962L);
        cipherMaskF = (1024 >>> 138 | 1024 << -138) & ~0;
        cipherKeyG = Long.reverse(-5764050497003765962L);
        reverseSentinelA = Integer.reverse(Integer.MIN_VALUE);
        hashSeedY = Integer.reverse(-603979776);
        hashFactorZ = Integer.reverse(Integer.MIN_VALUE);
        hashFactorAa = Integer.reverse(-603979776);
        hashFactorAb = Integer.reverse(-234881024);
        hashFactorAc = Integer.reverse(-2046820352);
        hashFactorAd = 966656 >>> 174 | 966656 << -174;
        hashFactorAe = Integer.reverse(-234881024);
        hashFactorAf = Integer.reverse(-2046820352);
        hashNullFactorAg = Integer.reverse(-603979776);
        hashNullFactorAh = (5504 >>> 71 | 5504 << -71) & ~0;
        hashFactorAi = (123731968 >>> 245 | 123731968 << -245) & ~0;
        hashNullFactorAj = (11008 >>> 8 | 11008 << -8) & ~0;
        hashFactorAk = Integer.reverse(-603979776);
        hashNullFactorAl = (2818048 >>> 144 | 2818048 << ~144 + 1) & ~0;
        hashFactorAm = Integer.reverse(-603979776);
        hashNullFactorAn = 5636096 >>> 81 | 5636096 << -81;
        hashFactorAo = (118 >>> 1 | 118 << -1) & ~0;
        hashNullFactorAp = 22544384 >>> 179 | 22544384 << -179;
        cipherMaskH = Integer.reverse(1073741824);
        hashFactorI = Integer.reverse(-1);
        cipherKeyJ = Long.reverse(-5764050497003765962L);
        hashFactorK = 201326592 >>> 186 | 201326592 << ~186 + 1;
        cipherMaskL = Integer.reverse(-1);
        cipherKeyM = Long.reverse(-5764050497003765962L);
        decodedCount = 524288 >>> 209 | 524288 << ~209 + 1;
        encodedCount = 32 >>> 67 | 32 << ~67 + 1;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initDecoders();
    }

    // Fills the table of encoded strings that are decrypted lazily later on
    private static void initDecoders() {
        try {
            cipherKeyC = 7853351262226448437L;
            long key = cipherKeyC ^ 0x2bcb2eb052df1b63L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bs = new byte[8];
            bs[0] = (byte) (int) (key >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                bs[idx] = (byte) (int) (key << idx * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int caseIndex = 0; caseIndex < count; caseIndex++) {
                switch (caseIndex) {
                    case 0:
                        encodedStrings[0] = StringDecoderA.decodeLiteral("", (byte) 119, 69);
                        encodedStrings[1] = ErrorMessageDecoder.decodeString("", (byte) 119, 66);
                        encodedStrings[2] = KeyedTextDecoder.decodeText("", (byte) 119, 67);
                        encodedStrings[3] = KeyedTextDecoder.decodeLiteral("", (byte) 119, 69);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder8.decodeString("", (byte) 119, 66);
                        encodedStrings[1] = StringDecoder8.decodeChars("", (byte) 119, 70);
                        encodedStrings[2] = AddressFilter.decode("", (byte) 119, 65);
                        encodedStrings[3] = MethodTypeDecoder.decodeChars("", (byte) 119, 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder.decodeLiteral("", (byte) 119, 69);
                        break;
                    default:
                        break;
                    case 4:
                        encodedStrings[0] = ChannelStringsD.decode("", (byte) 119, 65);
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index
    private static String a(
            int index,
            long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        long mixed = key ^ 0x38L ^ 0x2bcb2eb052df1b63L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(
                        new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(
                        EncodedStringDecoder.decode("", (byte) 18, 65));
            }
            byte[] bs = new byte[8];
            bs[0] = (byte) (int) (mixed >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                bs[idx] = (byte) (int) (mixed << idx * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public ServerEntry(
            String name,
            String host,
            String label,
            @Nullable String token,
            TextPair... entries) {
        this(name, host, label, token, reverseSentinelA != 0, defaultActiveFlag != 0, entries);
    }

    public ServerEntry(
            String name,
            String host,
            String label,
            @Nullable String token,
            boolean enabled,
            boolean active,
            TextPair... entries) {
        this.name = name.replace(linkedString0(cipherStartC & equalsCheckMaskD, cipherKeyE),
                linkedString1(cipherMaskF, cipherKeyG));
        this.host = host.replace(linkedString2(cipherMaskH & hashFactorI, cipherKeyJ),
                linkedString3(hashFactorK & cipherMaskL, cipherKeyM));
        this.label = label;
        this.token = token;
        this.enabled = enabled;
        this.active = active;
        this.entries = Arrays.asList(entries);
    }

    @Override
    @Generated
    public List<TextPair> getEntries() {
        return entries;
    }

    @Override
    @Generated
    public String getBaseName() {
        return name;
    }

    @Override
    @Nullable
    @Generated
    public String getComment() {
        return token;
    }

    @Override
    @Generated
    public String getPrefix() {
        return host;
    }

    @Override
    @Generated
    public String getSuffix() {
        return label;
    }

    @Override
    @Generated
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    @Generated
    public boolean isHidden() {
        return active;
    }

    @Override
    @Generated
    public boolean equals(Object other) {
        if (other == this) {
            return equalsSelfResult != 0;
        } else if (!(other instanceof ServerEntry)) {
            return equalsNullFalseResult != 0;
        } else {
            ServerEntry otherEntry = (ServerEntry) other;
            if (!otherEntry.canEqual(this)) {
                return equalsNotCanEqualResult != 0;
            } else if (this.isEnabled() != otherEntry.isEnabled()) {
                return equalsNotEntryResult != 0;
            } else if (this.isHidden() != otherEntry.isHidden()) {
                return equalsClassDiffResult != 0;
            } else {
                label140:
                {
                    String thisName = this.getBaseName();
                    String otherName = otherEntry.getBaseName();
                    if (thisName == null) {
                        if (otherName == null) {
                            break label140;
                        }
                    } else if (thisName.equals(otherName)) {
                        break label140;
                    }

                    return equalsNameDiffResult != 0;
                }

                label133:
                {
                    String thisHost = this.getPrefix();
                    String otherHost = otherEntry.getPrefix();
                    if (thisHost == null) {
                        if (otherHost == null) {
                            break label133;
                        }
                    } else if (thisHost.equals(otherHost)) {
                        break label133;
                    }

                    return equalsHostNullResult != 0;
                }

                label126:
                {
                    String thisLabel = this.getSuffix();
                    String otherLabel = otherEntry.getSuffix();
                    if (thisLabel == null) {
                        if (otherLabel == null) {
                            break label126;
                        }
                    } else if (thisLabel.equals(otherLabel)) {
                        break label126;
                    }

                    return equalsTokenDiffResult != 0;
                }

                label119:
                {
                    String thisToken = this.getComment();
                    String otherToken = otherEntry.getComment();
                    if (thisToken == null) {
                        if (otherToken == null) {
                            break label119;
                        }
                    } else if (thisToken.equals(otherToken)) {
                        break label119;
                    }

                    return equalsLabelNullResult != 0;
                }

                List thisEntries = this.getEntries();
                List otherEntries = otherEntry.getEntries();
                if (thisEntries == null) {
                    if (otherEntries == null) {
                        return equalsFinalResult != 0;
                    }
                } else if (thisEntries.equals(otherEntries)) {
                    return equalsFinalResult != 0;
                }

                return equalsEntriesDiffResult != 0;
            }
        }
    }

    @Generated
    protected boolean canEqual(Object other) {
        return other instanceof ServerEntry;
    }

    @Override
    @Generated
    public int hashCode() {
        int hashSeed = ServerEntry.hashSeedY;

        int hash =
                hashFactorZ * hashFactorAa
                        + (this.isEnabled() ? hashFactorAb : hashFactorAc);

        hash = hash * hashFactorAd + (this.isHidden() ? hashFactorAe : hashFactorAf);

        String thisName = this.getBaseName();
        hash = hash * hashNullFactorAg + (thisName == null ? hashNullFactorAh : thisName.hashCode());

        String thisHost = this.getPrefix();
        hash = hash * hashFactorAi + (thisHost == null ? hashNullFactorAj : thisHost.hashCode());

        String thisLabel = this.getSuffix();
        hash = hash * hashFactorAk + (thisLabel == null ? hashNullFactorAl : thisLabel.hashCode());

        String thisToken = this.getComment();
        hash = hash * hashFactorAm + (thisToken == null ? hashNullFactorAn : thisToken.hashCode());

        List thisEntries = this.getEntries();
        return hash * hashFactorAo + (thisEntries == null ? hashNullFactorAp : thisEntries.hashCode());
    }

    // Links a call site to the static string decryption method
    private static Object bootstrap(
            MethodHandles.Lookup lookup,
            String name,
            MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            ServerEntry.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    ErrorMessageDecoder.decode("", (byte) 5, 65),
                                    ServerEntry.class.getClassLoader()))
                            .asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(
                    ErrorMessageDecoder.decodeText("", (byte) 5, 67)
                            + name
                            + StringDecoder8.decodeMessage("", (byte) 5, 68)
                            + type.toString(),
                    ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Caches the outcome of linking each call site, including a linkage failure
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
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

    private static MethodHandle resolveHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
                        ServerEntry.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String linkedString0(int mask, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(
                        resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedString1(int mask, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(
                        resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString2(int mask, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(
                        resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString3(int mask, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(
                        resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
