package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderL;
import com.prisarel.antibot.StringCipherF;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.CipherErrorFactory;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder16;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.StringDecoderNine;
import com.prisarel.antibot.StringTableG;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringCipherH;

import java.io.DataOutputStream;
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

public class CaptchaMessage extends AbstractValue {

    private static int seedIntKey;
    private static long seedLongKeyA;
    private static String[] encodedStrings9;
    private static String[] decodedStrings6;
    private static long seedLongKeyB;
    private static long initLongKey;
    private static int encodedStringCount;
    private static int tailIntKey;
    private static int textIntKey;
    private static long tailLongKey;
    private static long textLongKeyA;
    private static long textLongKeyB;
    private static int prefixIntKey;
    private static long prefixLongKeyA;
    private static long prefixLongKeyB;
    private static int suffixChar;
    private static int infoIntKey;
    private static long infoLongKeyA;
    private static long infoLongKeyB;
    private static int errorIntKey;
    private static long errorLongKeyA;
    private static long errorLongKeyB;
    private static int errorTailIntKey;
    private static long errorTailLongKeyA;
    private static long errorTailLongKeyB;
    private static int kindIntKey;
    private static long kindLongKey;
    private static int stateFlagA;
    private static int stateFlagC;
    private static int stateFlagB;
    private static int decodedStringCount;
    public final String text;

    static {
        seedIntKey = 0 >>> 100 | 0 << -100;
        seedLongKeyA = Long.reverse(2183896273190625571L);
        seedLongKeyB = Long.reverse(5332261958806667264L);
        tailIntKey = (16 >>> 228 | 16 << ~228 + 1) & ~0;
        tailLongKey = Long.reverse(6075006351238734115L);
        textIntKey = Integer.reverse(1073741824);
        textLongKeyA = Long.reverse(2183896273190625571L);
        textLongKeyB = Long.reverse(5332261958806667264L);
        prefixIntKey = Integer.reverse(-1073741824);
        prefixLongKeyA = Long.reverse(2183896273190625571L);
        prefixLongKeyB = Long.reverse(5332261958806667264L);
        suffixChar = Integer.reverse(1140850688);
        infoIntKey = (131072 >>> 239 | 131072 << -239) & ~0;
        infoLongKeyA = Long.reverse(2183896273190625571L);
        infoLongKeyB = Long.reverse(5332261958806667264L);
        errorIntKey = Integer.reverse(-1610612736);
        errorLongKeyA = Long.reverse(2183896273190625571L);
        errorLongKeyB = Long.reverse(5332261958806667264L);
        errorTailIntKey = Integer.reverse(1610612736);
        errorTailLongKeyA = Long.reverse(2183896273190625571L);
        errorTailLongKeyB = Long.reverse(5332261958806667264L);
        kindIntKey = Integer.reverse(-536870912);
        kindLongKey = Long.reverse(6075006351238734115L);
        stateFlagA = Integer.reverse(Integer.MIN_VALUE);
        stateFlagC = (33554432 >>> 57 | 33554432 << ~57 + 1) & ~0;
        stateFlagB = (0 >>> 97 | 0 << ~97 + 1) & ~0;
        decodedStringCount = Integer.reverse(268435456);
        encodedStringCount = Integer.reverse(268435456);
        decodedStrings6 = new String[decodedStringCount];
        encodedStrings9 = new String[encodedStringCount];
        initStrings();
    }

    public CaptchaMessage(String text) {
        this.text = text;
    }

    @Override
    public boolean isStateFlagA() {
        return stateFlagA != 0;
    }

    private static Object bootstrapStatic(MethodHandles.Lookup lookup,
                                          String name,
                                          MethodType type) {
        try {
            MethodHandle mh = lookup.findStatic(CaptchaMessage.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderNine.decodeA("", (byte) 86, 65), CaptchaMessage.class.getClassLoader()));
            return new MutableCallSite(mh.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderB.decodeB("", (byte) 86, 66) + name + StringDecoder16.decodeD("", (byte) 86, 68) + type.toString(), e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return stateFlagB != 0;
    }

    @Override
    public String getSuffix() {
        return (invokeLinked0(prefixIntKey, prefixLongKeyA ^ prefixLongKeyB) + (this.getText() + (char) suffixChar));
    }

    // Looked up by name from the call site bootstrap.
    private static String a(int keyIndexOffset, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        seed ^= 82L;
        seed ^= 0xa94462c551b3083aL;
        if (decodedStrings6[keyIndexOffset] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD.decodeB("", (byte) 38, 66));
            }
            // Key bytes are taken from the seed, most significant byte first.
            byte[] key = new byte[8];
            key[0] = (byte) (int) (seed >>> 8 * 7);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (int) (seed << i * 8 >>> 8 * 7);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            decodedStrings6[keyIndexOffset] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings9[keyIndexOffset])), StandardCharsets.UTF_8);
        }
        return decodedStrings6[keyIndexOffset];
    }

    @Override
    public boolean isStateFlagC() {
        return stateFlagC != 0;
    }

    public String getText() {
        return this.text != null ? this.text : invokeLinked1(textIntKey, textLongKeyA ^ textLongKeyB);
    }

    @Override
    public String getLabel() {
        return this.getText();
    }

    private static void initStrings() {
        try {
            initLongKey = -4285795516144192904L;
            long seed = (initLongKey);
            seed ^= 0xa94462c551b3083aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (int) (seed >>> 8 * 7);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (int) (seed << i * 8 >>> 8 * 7);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encodedStrings9[0] = StringDecoderL.decodeC("", (byte) 53, 67);
                        encodedStrings9[1] = DescriptorStrings.decodeC("", (byte) 53, 67);
                        encodedStrings9[2] = StringDecoderL.decodeE("", (byte) 53, 69);
                        encodedStrings9[3] = StringDecoderNine.decodeF("", (byte) 53, 70);
                        encodedStrings9[4] = ErrorMessages.decodeA("", (byte) 53, 65);
                        encodedStrings9[5] = StringDecoderA.decodeF("", (byte) 53, 70);
                        encodedStrings9[6] = StringDecoderF.decodeD("", (byte) 53, 68);
                        encodedStrings9[7] = StringDecoder1.decodeF("", (byte) 53, 70);
                        break;
                    case 1:
                        encodedStrings9[0] = StringDecoder1.decodeF("", (byte) 53, 70);
                        encodedStrings9[1] = StringTableG.decodeC("", (byte) 53, 67);
                        encodedStrings9[2] = StringDecoderL.decodeD("", (byte) 53, 68);
                        encodedStrings9[3] = StringCipherF.decodeF("", (byte) 53, 70);
                        encodedStrings9[4] = DescriptorStrings.decodeB("", (byte) 53, 66);
                        encodedStrings9[5] = ErrorStrings.decodeB("", (byte) 53, 66);
                        encodedStrings9[6] = StringDecoderD.decodeA("", (byte) 53, 65);
                        encodedStrings9[7] = CipherErrorFactory.decodeA("", (byte) 53, 65);
                        break;
                    case 2:
                        encodedStrings9[0] = StringCipherH.decodeA("", (byte) 53, 65);
                        break;
                    case 4:
                        encodedStrings9[0] = ErrorStrings.decodeC("", (byte) 53, 67);
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public void write(DataOutputStream stream) {
        throw new RuntimeException(invokeLinked2(seedIntKey, seedLongKeyA ^ seedLongKeyB) + this.getText() + invokeLinked3(tailIntKey, tailLongKey));
    }

    @Override
    public int getType() {
        throw new Error(invokeLinked4(errorIntKey, errorLongKeyA ^ errorLongKeyB) + this.getText() + invokeLinked5(errorTailIntKey, errorTailLongKeyA ^ errorTailLongKeyB));
    }

    public String getInfo() {
        return invokeLinked6(infoIntKey, infoLongKeyA ^ infoLongKeyB);
    }

    @Override
    public String getPrefix() {
        return invokeLinked7(kindIntKey, kindLongKey);
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    private static String invokeLinked0(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get('\u0000');
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(
                        '\u0000',
                        CallSiteCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", callType()),
                        null
                );
            } catch (LinkageError linkage) {
                cell = CallSiteCell.keep('\u0000', null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.passThrough(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get('\u0001');
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(
                        '\u0001',
                        MethodHandles.lookup().findStatic(CaptchaMessage.class, "", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException reflective) {
                cell = CallSiteCell.keep('\u0001', null, CallSiteCell.toLinkageError(reflective));
            } catch (LinkageError linkage) {
                cell = CallSiteCell.keep('\u0001', null, linkage);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType callType() {
        Class<?>[] types = {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    private static String invokeLinked1(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get('\u0002');
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(
                        '\u0002',
                        CallSiteCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", callType()),
                        null
                );
            } catch (LinkageError linkage) {
                cell = CallSiteCell.keep('\u0002', null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.passThrough(throwable);
        }
    }

    private static String invokeLinked6(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get('\u0007');
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(
                        '\u0007',
                        CallSiteCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", callType()),
                        null
                );
            } catch (LinkageError linkage) {
                cell = CallSiteCell.keep('\u0007', null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.passThrough(throwable);
        }
    }

    private static String invokeLinked3(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get('\u0004');
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(
                        '\u0004',
                        CallSiteCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", callType()),
                        null
                );
            } catch (LinkageError linkage) {
                cell = CallSiteCell.keep('\u0004', null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.passThrough(throwable);
        }
    }

    private static String invokeLinked4(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get('\u0005');
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(
                        '\u0005',
                        CallSiteCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", callType()),
                        null
                );
            } catch (LinkageError linkage) {
                cell = CallSiteCell.keep('\u0005', null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.passThrough(throwable);
        }
    }

    private static String invokeLinked5(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get('\u0006');
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(
                        '\u0006',
                        CallSiteCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", callType()),
                        null
                );
            } catch (LinkageError linkage) {
                cell = CallSiteCell.keep('\u0006', null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.passThrough(throwable);
        }
    }

    private static String invokeLinked7(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get('\b');
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(
                        '\b',
                        CallSiteCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", callType()),
                        null
                );
            } catch (LinkageError linkage) {
                cell = CallSiteCell.keep('\b', null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.passThrough(throwable);
        }
    }

    private static String invokeLinked2(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get('\u0003');
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(
                        '\u0003',
                        CallSiteCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", callType()),
                        null
                );
            } catch (LinkageError linkage) {
                cell = CallSiteCell.keep('\u0003', null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCell.passThrough(throwable);
        }
    }

    // One lazily linked slot per call site, plus one for the bootstrap handle.
    private static final class CallSiteCell {

        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) value;
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflective.getMessage());
            }
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException passThrough(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
