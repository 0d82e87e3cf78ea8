package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

public class BotPacketDecoder implements BindingFactory {

    private static int trailerBits;
    private static int shiftAmount;
    private static int sizeFlagA;
    private static int prefixKey;
    private static int encodedSize;
    private static String[] stringCache;
    private static int suffixLength;
    private static int flagSkip;
    private static long keySeed;
    private static long flagsKey;
    private static long flagsMask;
    private static int secondLengthBits;
    private static int defaultSize;
    private static int lengthBits = Integer.reverse(8388608);
    private static int cacheSize;
    private static String[] encodedStrings;
    private static int bodyLengthBits = Integer.reverse(268435456);
    private static int bodyShift;
    private static int startIndex;
    private static int countBits;
    private static int skipLengthA;
    private static int trailerSkip;
    private static int skipPerEntry;
    private static int secondCountBits;
    private static long suffixKey;
    private static int bodySkip;

    private BotVerifyState state;

    private void skipBody(int length, ByteBuf buf) {
        buf.skipBytes(length + this.bodyShift >> shiftAmount);
    }

    @Override
    @Generated
    public String toString() {
        return decryptLinkedA(prefixKey, flagsKey ^ flagsMask) + this.getState() + decryptLinkedB(suffixLength, suffixKey);
    }

    private void skipEntries(ByteBuf buf) {
        int entryCount = VarIntWriter.readVarIntMax(buf, countBits);
        for (int n = this.startIndex; n < entryCount; n++) {
            buf.skipBytes(skipPerEntry);
            int bodyLength = VarIntWriter.readVarIntMax(buf, secondCountBits);
            if (bodyLength > 0) {
                buf.skipBytes(bodyLength);
            }
        }
    }

    @Generated
    public BotPacketDecoder() {
    }

    @Generated
    public BotVerifyState getState() {
        return this.state;
    }

    private static void initStrings() {
        try {
            keySeed = 2553169112298551676L;
            long l = BotPacketDecoder.keySeed ^ 0x7d1f4b7f96ef5915L;
            Cipher cipher = Cipher.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int n = 1;
            for (int k = 0; k < n; ++k) {
                switch (k) {
                    case 0: {
                        encodedStrings[0] = StringDecoder1.decode("", (byte) 40, 65);
                        encodedStrings[1] = HintStringDecoder.decrypt("", (byte) 40, 67);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoderE.decrypt("", (byte) 40, 67);
                        encodedStrings[1] = ErrorMessages.unscramble("", (byte) 40, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = HintStringDecoder.decode("", (byte) 40, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = LookupMessages.decode("", (byte) 40, 65);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw BotPacketDecoder.rethrow(throwable);
        }
    }

    static {
        trailerBits = (Integer.MIN_VALUE >>> 220 | Integer.MIN_VALUE << ~220 + 1) & ~0;
        skipLengthA = Integer.reverse(8388608);
        secondLengthBits = Integer.reverse(-1073741824);
        flagSkip = Integer.reverse(Integer.MIN_VALUE);
        bodySkip = (1310720 >>> 48 | 1310720 << -48) & ~0;
        trailerSkip = Integer.reverse(Integer.MIN_VALUE);
        sizeFlagA = Integer.reverse(8388608);
        defaultSize = (102400 >>> 138 | 102400 << -138) & ~0;
        bodyShift = (536870912 >>> 186 | 536870912 << ~186 + 1) & ~0;
        shiftAmount = 1610612736 >>> 93 | 1610612736 << -93;
        countBits = Integer.reverse(Integer.MIN_VALUE);
        startIndex = 0 >>> 67 | 0 << -67;
        skipPerEntry = (1024 >>> 70 | 1024 << ~70 + 1) & ~0;
        secondCountBits = Integer.reverse(-1073741824);
        prefixKey = Integer.reverse(0);
        flagsKey = Long.reverse(4512519294717097668L);
        flagsMask = Long.reverse(1297036692682702848L);
        suffixLength = Integer.reverse(Integer.MIN_VALUE);
        suffixKey = Long.reverse(3215482602034394820L);
        cacheSize = 268435456 >>> 59 | 268435456 << -59;
        encodedSize = Integer.reverse(1073741824);
        stringCache = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        initStrings();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Links an invokedynamic site to the static string decryptor "a"
    private static Object bootstrap(MethodHandles.Lookup callerLookup, String str, MethodType expectedType) {
        try {
            return new MutableCallSite(callerLookup.findStatic(BotPacketDecoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.unscramble("", (byte) 114, 69),
                            BotPacketDecoder.class.getClassLoader())).asType(expectedType));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorPrefix.decipher("", (byte) 114, 70) + str
                    + LinkErrorSeparator.deobfuscate("", (byte) 114, 66) + expectedType.toString(), e);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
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
                if (!(result instanceof CallSite cs)) {
                    throw new ClassCastException();
                }
                if (!cs.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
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

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static String a(int index, long secret) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = secret ^ 0x48L ^ 0x7d1f4b7f96ef5915L;
        if (stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(LookupMessages.unmask("", (byte) 22, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (key << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    private static String decryptLinkedA(int index, long secret) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = Linkage.keep(0, site, null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(0, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, secret);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptLinkedB(int index, long secret) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = Linkage.keep(2, site, null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, secret);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle bh = MethodHandles.lookup().findStatic(BotPacketDecoder.class, "", bootstrapType());
                linkage = Linkage.keep(1, bh, null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                linkage = Linkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
            MethodHandles.Lookup.class, String.class, MethodType.class
        });
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    @Override
    public void decode4(ByteBuf buf, DirectionFlags direction) {
        if (direction.isAtLeast(DirectionFlags.EXTENDED_LAYOUT)) {
            this.state = new EncryptedText(VarIntWriter.readLimitedString(buf, lengthBits));
            buf.skipBytes(bodyLengthBits);
            buf.skipBytes(trailerBits);
            if (direction.isAtLeast(DirectionFlags.OPTIONAL_FIELD)) {
                if (buf.readBoolean()) {
                    if (direction.isAtLeast(DirectionFlags.VARINT_PREFIX)) {
                        buf.skipBytes(VarIntWriter.readVarInt(buf));
                    } else {
                        buf.skipBytes(skipLengthA);
                    }
                }
            } else {
                int trailerLength = VarIntWriter.readVarIntMax(buf, secondLengthBits);
                if (trailerLength > 0) {
                    buf.skipBytes(trailerLength);
                }
            }
            if (direction.isBefore(DirectionFlags.OPTIONAL_FIELD)) {
                buf.skipBytes(flagSkip);
            }
            if (direction.isAtLeast(DirectionFlags.OPTIONAL_FIELD)) {
                VarIntWriter.readVarInt(buf);
                this.skipBody(bodySkip, buf);
                if (direction.isAtLeast(DirectionFlags.TRAILING_FIELD)) {
                    buf.skipBytes(trailerSkip);
                }
            } else if (direction.isAtLeast(DirectionFlags.ENTRY_LISTS)) {
                this.skipEntries(buf);
                if (buf.readBoolean()) {
                    this.skipEntries(buf);
                }
            }
        } else {
            int size = direction.isAtLeast(DirectionFlags.WIDE_NAMES) ? sizeFlagA : defaultSize;
            this.state = new CipherTextHolder(VarIntWriter.readLimitedString(buf, size));
        }
    }
}
