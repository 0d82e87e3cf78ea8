package com.prisarel.antibot;

import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.ProxyServer;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class VelocityConsoleSender implements MessageSink {

    private static final LegacyComponentSerializer serializer;
    private static String[] decryptedStrings;
    private static int decryptedStringCount;
    private static long keyHigh;
    private static int encryptedStringCount;
    private static long cipherKey;
    private static int commandPrefixMinLength = (256 >>> 135 | 256 << ~135 + 1) & ~0;
    private static String[] encryptedStrings;
    private static int commandPrefixLength;
    private static int commandPrefixIndex = Integer.reverse(0);
    private static long keyLow;
    private static int commandPrefixChar = (788529152 >>> 248 | 788529152 << ~248 + 1) & ~0;

    private final ProxyServer proxy;
    private final ConsoleCommandSource source;

    private static int nameCellIndex;

    static {
        commandPrefixLength = Integer.reverse(Integer.MIN_VALUE);
        nameCellIndex = Integer.reverse(0);
        keyHigh = Long.reverse(7385133191805807059L);
        keyLow = Long.reverse(5044031582654955520L);
        decryptedStringCount = 268435456 >>> 188 | 268435456 << ~188 + 1;
        encryptedStringCount = (32 >>> 165 | 32 << ~165 + 1) & ~0;
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        initStringTables();
        serializer = LegacyComponentSerializer.legacySection().toBuilder()
                .hexColors().build();
    }

    @Override
    public void sendRaw(String message) {
        source.sendMessage(serializer.deserialize(message));
    }

    @Override
    public void send(String command) {
        // Strips a leading slash before dispatching the command
        if (command.length() >= commandPrefixMinLength && command.charAt(commandPrefixIndex) == commandPrefixChar) {
            command = command.substring(commandPrefixLength);
        }
        proxy.getCommandManager().executeImmediatelyAsync(source, command);
    }

    @Override
    public boolean hasPermission(String permission) {
        return source.hasPermission(permission);
    }

    @Override
    public String getName() {
        return invokeNameSite(nameCellIndex, keyHigh ^ keyLow);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getValue() {
        return (T) source;
    }

    public static VelocityConsoleSender of(ProxyServer server, ConsoleCommandSource source) {
        return new VelocityConsoleSender(server, source);
    }

    // Named "a" because the call site bootstrap looks it up by that name
    private static String a(final int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 0x62;
        key ^= 0xabe99b4eb453071L;
        if (decryptedStrings[index] == null) {
            Cipher c = null;
            SecretKeyFactory sk = null;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                sk = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorStrings.decode("", (byte) 65, 66));
            }
            byte[] keyBuffer = new byte[8];
            keyBuffer[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBuffer.length; ++i) {
                keyBuffer[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBuffer);
            SecretKey k = sk.generateSecret(desKeySpec);
            IvParameterSpec spec = new IvParameterSpec(new byte[8]);
            c.init(2, k, spec);
            byte[] decoded = Base64.getDecoder().decode(encryptedStrings[index]);
            decryptedStrings[index] = new String(c.doFinal(decoded), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initStringTables() {
        try {
            cipherKey = -3777375352922128794L;
            long key = cipherKey;
            key ^= 0xabe99b4eb453071L;
            Cipher c = null;
            SecretKeyFactory sk = null;
            c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            sk = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBuffer = new byte[8];
            keyBuffer[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBuffer.length; ++i) {
                keyBuffer[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBuffer);
            SecretKey k = sk.generateSecret(desKeySpec);
            IvParameterSpec spec = new IvParameterSpec(new byte[8]);
            c.init(2, k, spec);
            int count = 1;
            for (int m = 0; m < count; ++m) {
                switch (m) {
                    case 0:
                        encryptedStrings[0] = StringPool.decode("", (byte) 55, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringVault.decode("", (byte) 55, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringStore.decode("", (byte) 55, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringArchive.decode("", (byte) 55, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static String invokeNameSite(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(VelocityConsoleSender.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static Object bootstrapStatic(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(VelocityConsoleSender.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 61, 69), VelocityConsoleSender.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorStrings.decode("", (byte) 61, 69) + name + ErrorStrings.decode("", (byte) 61, 66) + type.toString(), e);
        }
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType nameSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Generated
    private VelocityConsoleSender(ProxyServer proxy, ConsoleCommandSource source) {
        this.proxy = proxy;
        this.source = source;
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

}
