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

public class PacketReader implements NetworkSerializable {
    private static int fixedBlockLength;
    private static int shiftedSkipBase;
    private static int firstEntryIndex;
    private static int firstSkipLength;
    private static int defaultTextMaxLength;
    private static String[] encodedStrings;
    private static int altTextMaxLength;
    private static long prefixKey;
    private static String[] decodedStrings;
    private static int shiftOffset;
    private static int entryLengthLimit;
    private static long suffixKeyPart;
    private static int entryCountLimit;
    private DecodedText result;
    private static int decodedCacheSize;
    private static int suffixIndex;
    private static int flagLength;
    private static int secondSkipLength;
    private static int entryIdLength;
    private static int encodedTableSize;
    private static int headerTextMaxLength = (2097152 >>> 77 | 2097152 << -77) & ~0;
    private static long suffixKeyMask;
    private static int extraLength;
    private static int shiftBits;
    private static long keySeed;
    private static int trailerLengthLimit;
    private static int prefixIndex;

    static {
        firstSkipLength = Integer.reverse(268435456);
        secondSkipLength = Integer.reverse(268435456);
        fixedBlockLength = Integer.reverse(8388608);
        trailerLengthLimit = 98304 >>> 175 | 98304 << ~175 + 1;
        flagLength = Integer.reverse(Integer.MIN_VALUE);
        shiftedSkipBase = Integer.reverse(671088640);
        extraLength = 262144 >>> 82 | 262144 << ~82 + 1;
        altTextMaxLength = 8192 >>> 165 | 8192 << ~165 + 1;
        defaultTextMaxLength = Integer.reverse(637534208);
        shiftOffset = Integer.reverse(268435456);
        shiftBits = (6144 >>> 235 | 6144 << -235) & ~0;
        entryCountLimit = 67108864 >>> 186 | 67108864 << ~186 + 1;
        firstEntryIndex = Integer.reverse(0);
        entryIdLength = (32768 >>> 235 | 32768 << -235) & ~0;
        entryLengthLimit = Integer.reverse(-1073741824);
        prefixIndex = 0 >>> 151 | 0 << ~151 + 1;
        prefixKey = Long.reverse(-5376208465324271402L);
        suffixIndex = Integer.reverse(Integer.MIN_VALUE);
        suffixKeyPart = Long.reverse(-2782135079958865706L);
        suffixKeyMask = Long.reverse(7782220156096217088L);
        decodedCacheSize = (512 >>> 104 | 512 << ~104 + 1) & ~0;
        encodedTableSize = Integer.reverse(1073741824);
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedTableSize];
        loadEncodedStrings();
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void loadEncodedStrings() {
        try {
            keySeed = 7717031869526296219L;
            long key = keySeed ^ 0x9b5c119f56b2220bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 0: {
                        encodedStrings[0] = KeyStringDecoder.decode("", (byte) 61, 69);
                        encodedStrings[1] = CipherStringDecoder.decode("", (byte) 61, 67);
                        break;
                    }

                    case 1: {
                        encodedStrings[0] = StringDecoderD.decode("", (byte) 61, 66);
                        encodedStrings[1] = StringDecoderF.decode("", (byte) 61, 70);
                        break;
                    }

                    case 2: {
                        encodedStrings[0] = StringDecoderA.decode("", (byte) 61, 68);
                        break;
                    }

                    case 4: {
                        encodedStrings[0] = ErrorStringDecoder.decode("", (byte) 61, 68);
                        break;
                    }

                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public DecodedText getResult() {
        return this.result;
    }

    private void skipEntries(ByteBuf buf) {
        int count = ByteBufWriter.readVarIntLimited(buf, entryCountLimit);
        for (int index = PacketReader.firstEntryIndex; index < count; ++index) {
            buf.skipBytes(entryIdLength);
            int length = ByteBufWriter.readVarIntLimited(buf, entryLengthLimit);
            if (length > 0) {
                buf.skipBytes(length);
            }
        }
    }

    @Override
    public String toString() {
        return headerText(prefixIndex, prefixKey) + this.getResult() + footerText(suffixIndex, suffixKeyPart ^ suffixKeyMask);
    }

    // Decrypts the string table entry at the given index and caches it; looked up by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixedKey = key ^ 0x36L ^ 0x9b5c119f56b2220bL;
        if (decodedStrings[index] != null) {
            return decodedStrings[index];
        }
        Cipher cipher;
        SecretKeyFactory keyFactory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(ErrorTextDecoder.decode("", (byte) 125, 68));
        }
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (mixedKey >>> 56);
        for (int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte) (mixedKey << position * 8 >>> 56);
        }
        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        return decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    }

    @Override
    public void readFrom(ByteBuf buf, FieldSet fields) {
        if (!fields.has(FieldSet.HEADER)) {
            int maxLength = fields.has(FieldSet.ALT) ? PacketReader.altTextMaxLength : defaultTextMaxLength;
            this.result = new EncryptedText(ByteBufWriter.readString(buf, maxLength));
            return;
        }
        this.result = new ProtectedString(ByteBufWriter.readString(buf, headerTextMaxLength));
        buf.skipBytes(firstSkipLength);
        buf.skipBytes(secondSkipLength);
        if (!fields.has(FieldSet.FOOTER)) {
            int length = ByteBufWriter.readVarIntLimited(buf, trailerLengthLimit);
            if (length > 0) {
                buf.skipBytes(length);
            }
        } else if (buf.readBoolean()) {
            if (fields.has(FieldSet.LENGTH_PREFIXED)) {
                buf.skipBytes(ByteBufWriter.readVarInt(buf));
            } else {
                buf.skipBytes(fixedBlockLength);
            }
        }
        if (fields.lacks(FieldSet.FOOTER)) {
            buf.skipBytes(flagLength);
        }
        if (!fields.has(FieldSet.FOOTER)) {
            if (fields.has(FieldSet.ENTRIES)) {
                this.skipEntries(buf);
                if (buf.readBoolean()) {
                    this.skipEntries(buf);
                }
            }
            return;
        }
        ByteBufWriter.readVarInt(buf);
        this.skipShifted(shiftedSkipBase, buf);
        if (fields.has(FieldSet.EXTRA)) {
            buf.skipBytes(extraLength);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketReader.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderG2.decode("", (byte) 73, 70), PacketReader.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorTextDecoder.decodeAlternate("", (byte) 73, 67) + name + StringDecoderA2.decode("", (byte) 73, 70) + type.toString(), e);
        }
    }

    private void skipShifted(int base, ByteBuf buf) {
        buf.skipBytes(base + shiftOffset >> shiftBits);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String headerText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(PacketReader.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringCallType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String footerText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object chunk;
        final LinkageError failure;

        CallSiteLinker(Object chunk, LinkageError failure) {
            this.chunk = chunk;
            this.failure = failure;
        }

        static CallSiteLinker keep(int cell, Object chunk, LinkageError failure) {
            cells.compareAndSet(cell, null, new CallSiteLinker(chunk, failure));
            return cells.get(cell);
        }

        Object get() {
            if (this.failure != null) {
                throw this.failure;
            }
            return this.chunk;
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
