package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;
import lombok.Generated;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

public @Getter @AllArgsConstructor @NoArgsConstructor class LongPacket implements Packet, BindingFactory {

    private long value;

    @Override
    public void read(ByteBuf byteBuf, ProtocolVersion2 protocolVersion) {
        this.value = protocolVersion.isAtLeast(ProtocolVersion2.LONG_VALUE_VERSION) ? byteBuf.readLong() : PacketBufferUtil.readVarInt(byteBuf);
    }

    @Override
    public void write(ByteBuf byteBuf, ProtocolVersion2 protocolVersion) {
        if (protocolVersion.isAtLeast(ProtocolVersion2.LONG_VALUE_VERSION)) {
            byteBuf.writeLong(this.value);
        } else {
            PacketBufferUtil.writeVarInt(byteBuf, (int) this.value);
        }
    }

    @Override
    public PacketType getType() {
        return PacketType.LONG_VALUE;
    }

    @Override
    @Generated
    public String toString() {
        // prefix and suffix are resolved through linked call sites
        return decryptPrefix(prefixCode, prefixSeedA ^ prefixSeedB) + getValue() + decryptSuffix(suffixCode, suffixSeedA ^ suffixSeedB);
    }

    // encrypted string tables and the seeds used to decrypt them
    private static int encodedLength, prefixCode = Integer.reverse(0), suffixCode, decodedLength;
    private static long desKey, prefixSeedA, prefixSeedB, suffixSeedA, suffixSeedB;
    private static String[] decodedStrings, encodedStrings;
    static {
        prefixSeedA = Long.reverse(1414536872979242823L);
        prefixSeedB = Long.reverse(-3170534137668829184L);
        suffixCode = (4096 >>> 172 | 4096 << -172) & ~0;
        suffixSeedA = Long.reverse(1414536872979242823L);
        suffixSeedB = Long.reverse(-3170534137668829184L);
        decodedLength = Integer.MIN_VALUE >>> 158 | Integer.MIN_VALUE << -158;
        encodedLength = Integer.reverse(1073741824);
        decodedStrings = new String[decodedLength];
        encodedStrings = new String[encodedLength];
        initStrings();
    }

    @SneakyThrows
    private static void initStrings() {
        desKey = -2091506577620171320L;
        var newKey = desKey ^ 0x35c9e66883d03a17L;
        var cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        var skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        // key bytes are taken from the long, most significant byte first
        var keyBytes = new byte[8]; keyBytes[0] = (byte) (newKey >>> 56);
        for (int i = 1; i < keyBytes.length; ++i) keyBytes[i] = (byte) (newKey << 8 * i >>> 56);
        var secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
        for (int i = 0, length = 1; i < length; ++i)
            switch (i) {
                case 4:
                    encodedStrings[0] = StringDecoder08.unscramble("", (byte) 117, 68);
                    break;
                case 2:
                    encodedStrings[0] = StringTableG.unmask("", (byte) 117, 70);
                    break;
                case 1:
                    encodedStrings[0] = ArrayDecoder.decrypt("", (byte) 117, 67);
                    encodedStrings[1] = ByteStringDecoder.unmask("", (byte) 117, 70);
                    break;
                case 0:
                    encodedStrings[0] = MessageDecoder.decode("", (byte) 117, 65);
                    encodedStrings[1] = StringTableG.decode("", (byte) 117, 65);
                    break;
            }
    }

    // looked up by name from $bootstrap
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        seed = seed ^ '+' ^ 0x35c9e66883d03a17L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(LiteralDecoder.unscramble("", (byte) 82, 68));
            }
            var keyBytes = new byte[8]; keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < keyBytes.length; ++i) keyBytes[i] = (byte) (seed << 8 * i >>> 56);
            var secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static java.lang.Object $bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String b_name, java.lang.invoke.MethodType b_type) {
        try {
            // targets the static method named "a"
            var method = lookup.findStatic(LongPacket.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoder.decrypt("", (byte) 109, 67), LongPacket.class.getClassLoader())).asType(b_type);
            return new java.lang.invoke.MutableCallSite(method);
        } catch (java.lang.Exception e) {
            throw new java.lang.RuntimeException(TextDecoder.decode("", (byte) 109, 65) + b_name + StringCipher.decode("", (byte) 109, 65) + b_type.toString(), e);
        }
    }

    private static java.lang.String decryptPrefix(int i1, long l1) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.store(0, LinkageCell.createCallSite(resolveBootstrap(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError e) {
                linked = LinkageCell.store(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i1, l1);
        } catch (java.lang.Throwable t) {
            throw LinkageCell.throwException(t);
        }
    }

    private static MethodHandle resolveBootstrap() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.store(1, MethodHandles.lookup().findStatic(LongPacket.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException call) {
                cell = LinkageCell.store(1, null, LinkageCell.toLinkageError(call));
            } catch (java.lang.LinkageError call) {
                cell = LinkageCell.store(1, null, call);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] arrayOfClass = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, arrayOfClass);
    }

    private static java.lang.invoke.MethodType decryptType() {
        Class<?>[] arrayOfClass = {int.class, long.class};
        return MethodType.methodType(String.class, arrayOfClass);
    }

    private static java.lang.String decryptSuffix(int i1, long l1) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.store(2, LinkageCell.createCallSite(resolveBootstrap(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError e) {
                linked = LinkageCell.store(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i1, l1);
        } catch (java.lang.Throwable t) {
            throw LinkageCell.throwException(t);
        }
    }

    private static final class LinkageCell {
        final java.lang.Object value;
        final java.lang.LinkageError error;
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells;

        static {
            cells = new java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell>(3);
        }

        LinkageCell(final java.lang.Object value, final java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell store(final int i, final java.lang.Object value, final java.lang.LinkageError error) {
            cells.compareAndSet(i, null, new LinkageCell(value, error));
            return cells.get(i);
        }

        java.lang.Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static java.lang.Object createCallSite(final java.lang.invoke.MethodHandle bootstrap,
                                                   final java.lang.Object... arguments) {
            try {
                final java.lang.Object done = bootstrap.invokeWithArguments(arguments);
                if (!(done instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite)done).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return done;
            }
            catch (final java.lang.Error e) {
                throw e;
            }
            catch (final java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static java.lang.Object createConstant(final java.lang.invoke.MethodHandle bootstrap,
                                                  final java.lang.Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (final java.lang.Error e) {
                throw e;
            }
            catch (final java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static java.lang.LinkageError toLinkageError(final java.lang.ReflectiveOperationException exception) {
            if (exception.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError)exception.getCause();
            }
            java.lang.LinkageError replacement = new java.lang.IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof java.lang.IllegalAccessException) {
                replacement = new java.lang.IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof java.lang.NoSuchMethodException) {
                replacement = new java.lang.NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof java.lang.NoSuchFieldException) {
                replacement = new java.lang.NoSuchFieldError(exception.getMessage());
            }
            replacement.initCause((exception.getCause() == null) ? exception : exception.getCause());
            return replacement;
        }

        static <T extends java.lang.Throwable> java.lang.RuntimeException throwException(final java.lang.Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
