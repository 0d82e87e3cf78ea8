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

public class PlayerListPacket implements BotEvent {

    private static long limitKeyA;
    private static int nameReadProtocol;
    private static int limitBase;
    private static long overflowKeyB;
    private static int readLoopStart;
    private static int maxEntries;
    private static int writeLoopStart;
    private static int nameWriteProtocol;
    private static int limitMessageIndex;
    private static int overflowMessageIndex;
    private static long limitKeyB;
    private static long keySeed;
    private static String[] decrypted;
    private static int encryptedCount;
    private static int cacheSize;
    private static long overflowKeyA;
    private static int limitOffset;
    private static String[] encrypted;

    private PendingAddress[] entries;

    static {
        readLoopStart = (0 >>> 36 | 0 << -36) & ~0;
        nameReadProtocol = (3145728 >>> 84 | 3145728 << -84);
        maxEntries = (-268431361 >>> 28 | -268431361 << ~28 + 1) & ~0;
        overflowMessageIndex = (0 >>> 6 | 0 << ~6 + 1) & ~0;
        overflowKeyA = Long.reverse(-1624828944393945524L);
        overflowKeyB = Long.reverse(6485183463413514240L);
        limitMessageIndex = (33554432 >>> 185 | 33554432 << ~185 + 1);
        limitKeyA = Long.reverse(-1624828944393945524L);
        limitKeyB = Long.reverse(6485183463413514240L);
        limitBase = (-524285 >>> 82 | -524285 << -82) & ~0;
        limitOffset = Integer.reverse(Integer.MIN_VALUE);
        writeLoopStart = (0 >>> 250 | 0 << -250) & ~0;
        nameWriteProtocol = Integer.reverse(-1073741824);
        cacheSize = (32768 >>> 110 | 32768 << -110);
        encryptedCount = Integer.reverse(1073741824);
        decrypted = new String[cacheSize];
        encrypted = new String[encryptedCount];
        init();
    }

    public PlayerListPacket() {
    }

    public PlayerListPacket(PendingAddress[] entries) {
        this.entries = entries;
    }

    @Override
    public void read(ByteBuf buf, int protocol) {
        int size = buf.readUnsignedShort();
        entries = new PendingAddress[size];

        for (int i = readLoopStart; i < size; i++) {
            IpAddress address = IpAddress.read(buf, protocol);

            String playerName = protocol >= nameReadProtocol ? ProtocolStrings.readJavaString(buf) : null;
            entries[i] = new PendingAddress(address, playerName);
        }
    }

    @Override
    public void write(ByteBuf buf, int protocol) {
        if (entries.length > maxEntries) {
            throw new IllegalArgumentException(linkDecodeString(overflowMessageIndex, (overflowKeyA ^ overflowKeyB)) + entries.length + linkDecodeSecond(limitMessageIndex, (limitKeyA ^ limitKeyB)) + (limitBase + limitOffset));
        }

        buf.writeShort(entries.length);

        PendingAddress[] all = entries;
        int length = all.length;
        for (int i = writeLoopStart; i < length; i++) {
            PendingAddress entry = all[i];
            entry.address.writeTo(buf, protocol);

            if (protocol >= nameWriteProtocol) {
                ProtocolStrings.writeJavaString(buf, entry.name);
            }
        }
    }

    public PendingAddress[] getEntries() {
        return entries;
    }
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallLinkage(value, error));
            return cells.get(slot);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object linked = bootstrap.invokeWithArguments(args);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) linked).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                failure = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(thrown.getMessage());
            }
            failure.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return failure;
        }
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(PlayerListPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 54, 68), PlayerListPacket.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(BootstrapErrorStrings.decode("", (byte) 54, 67) + name + TypeLabelStrings.decode("", (byte) 54, 70) + type.toString(), exception);
        }
    }
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(PlayerListPacket.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(thrown));
            } catch (LinkageError thrown) {
                linked = CallLinkage.keep(1, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType endpoint() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }
    private static String linkDecodeString(int v1, long v2) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                Object value = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", endpoint());
                linked = CallLinkage.keep(0, value, null);
            } catch (LinkageError thrown) {
                linked = CallLinkage.keep(0, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(v1, v2);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
    private static String linkDecodeSecond(int v1, long v2) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                Object value = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", endpoint());
                linked = CallLinkage.keep(2, value, null);
            } catch (LinkageError thrown) {
                linked = CallLinkage.keep(2, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(v1, v2);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Looked up by name ("a") from the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Calculate key
        long k3 = seed ^ 0x5aL ^ 0x182e468999a09e02L;

        // Cache string
        if(decrypted[index] == null) {
            // Decrypt
            Cipher c;
            SecretKeyFactory sk;

            try {
                c = Cipher.getInstance(
                        new String(new byte[]{}, StandardCharsets.UTF_8)
                );
                sk = SecretKeyFactory.getInstance(
                        new String(new byte[]{}, StandardCharsets.UTF_8)
                );
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorStrings.decode("", (byte)126, 67));
            }

            // Long to byte array
            byte[] bk = new byte[8];
            bk[0] = (byte)(k3 >>> 56);

            for(int i = 1; i < 8; i++) {
                bk[i] = (byte)(k3<<(i*8) >>> 56);
            }

            c.init(Cipher.DECRYPT_MODE,
                    sk.generateSecret(
                            new DESKeySpec(bk)
                    ),
                    new IvParameterSpec(new byte[8])
            );

            decrypted[index] = new String(
                    c.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8
            );
        }

        // Cached data
        return decrypted[index];
    }
    private static void init() {
        try {
            // Encrypted key data
            keySeed = 3637788306840669847L;
            // Calculate key
            final long k1 = keySeed^0x182e468999a09e02L;
            Cipher c = Cipher.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8)
            );
            SecretKeyFactory sk = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8)
            );
            // Long to byte array
            byte[] bk = new byte[8];
            bk[0] = (byte)(k1 >>> 56);
            for(int i = 1; i < 8; i++) {
                bk[i] = (byte)(k1<<(i*8) >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, sk.generateSecret(new DESKeySpec(bk)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // Encrypted strings
            for(int k0 = 0; k0 < count; k0++) {
                switch(k0) {
                    case 0:
                        encrypted[0] = FirstCipherText.decode("", (byte)14, 65);
                        encrypted[1] = SecondCipherText.decode("", (byte)14, 65);
                        break;
                    case 1:
                        encrypted[0] = SpareFirstCipherText.decode("", (byte)14, 65);
                        encrypted[1] = SpareSecondCipherText.decode("", (byte)14, 66);
                        break;
                    case 2:
                        encrypted[0] = ProtocolTextDecoder.decode("", (byte)14, 67);
                        break;
                    case 4:
                        encrypted[0] = FallbackCipherText.decode("", (byte)14, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
}
