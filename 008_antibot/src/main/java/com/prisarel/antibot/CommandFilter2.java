package com.prisarel.antibot;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import lombok.SneakyThrows;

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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CommandFilter2 implements VelocityListener3 {

    static String[] encodedStrings;
    static String[] decodedStrings;
    static long keyLow;
    static long keyHigh;
    static long stringsKey;
    static int stringCount;
    static int mode;
    static int defaultResult;
    static int separatorCode;
    static int allowFlag;
    static int nameSalt = Integer.reverse(-973078528);
    static int flags;
    static int argIndex;
    static int blockFlag;
    static {
        mode = Integer.reverse(-973078528);
        separatorCode = Integer.reverse(0);
        keyHigh = Long.reverse(-8970023457815538719L);
        keyLow = Long.reverse(-6773413839565225984L);
        argIndex = (0 >>> 114 | 0 << -114) & ~0;
        allowFlag = 67108864 >>> 90 | 67108864 << ~90 + 1;
        blockFlag = Integer.reverse(0);
        defaultResult = Integer.reverse(0);
        stringCount = 2 >>> 193 | 2 << ~193 + 1;
        flags = Integer.reverse(Integer.MIN_VALUE);
        decodedStrings = new String[stringCount];
        encodedStrings = new String[flags];
        initStrings();
    }
    // Links a call site to the static string decryption method named "a".
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            byte[] methodName = new byte[1];
            methodName[0] = (byte)97;
            MethodHandle handle = lookup.findStatic(
                    CommandFilter2.class,
                    new String(methodName, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(Decoder14.decode("", (byte)85, 66),
                            CommandFilter2.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder10.decode("", (byte)85, 68) + name
                    + CountDecoder.decode("", (byte)85, 68) + type.toString(), e);
        }
    }
    // Name is resolved reflectively by bootstrap.
    private static String a(int index, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
                   BadPaddingException, IllegalBlockSizeException {
        seed = seed ^ 0x45L ^ 0xc778eaef2dbd3203L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder7.decode("", (byte)41, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(int)(seed << i * 8 >>> 56);
            }
            SecretKey key = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, key, iv);
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }
    @Subscribe(order=PostOrder.LAST)
    public void onCommandExecute(CommandExecuteEvent event) {
        if (this.isBlocked(event.getCommand())) {
            event.setResult(CommandExecuteEvent.CommandResult.allowed());
        }
    }
    final String shortName;
    final String fullName;
    public CommandFilter2(AntiBotVelocityBootstrap bootstrap) {
        String name = bootstrap.getName().toLowerCase(Locale.ENGLISH);
        String label = bootstrap.getCommandManager().getSettings().getLabel().toLowerCase(Locale.ENGLISH);
        this.shortName = name + (char)nameSalt;
        this.fullName = name + label + (char)mode;
    }

    @SneakyThrows
    static void initStrings() {
        stringsKey = -8661583592699715135L;
        long key = stringsKey ^ 0xc778eaef2dbd3203L;
        Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte)(int)(key >>> 56);
        for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)(int)(key << i * 8 >>> 56);
        }
        SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
        cipher.init(2, secretKey, iv);
        int count = 1;
        for (int i = 0; i < count; ++i) {
            switch (i) {
                case 0: {
                    encodedStrings[0] = Decoder8.decode("", (byte)12, 67);
                    break;
                }
                case 1: {
                    encodedStrings[0] = Decoder11.decode("", (byte)12, 70);
                    break;
                }
                case 2: {
                    encodedStrings[0] = Decryptor.decode("", (byte)12, 68);
                    break;
                }
                case 4: {
                    encodedStrings[0] = ChainDecoder.decode("", (byte)12, 69);
                    break;
                }
                default: {
                     break;
                }
            }
        }
    }

    final boolean isBlocked(String command) {
        if (!command.isEmpty()) {
            String[] parts = command.split(invokeDecrypt(separatorCode, keyHigh ^ keyLow));
            if (parts.length > 0) {
                String label = parts[argIndex].toLowerCase(Locale.ENGLISH);
                return !label.equals(this.shortName) && !label.equals(this.fullName)
                        ? (blockFlag & 1) != 0 : (allowFlag & 1) != 0;
            }
        }
        return defaultResult != 0;
    }

    private static String invokeDecrypt(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(CommandFilter2.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(2);
        final LinkageError error;
        final Object value;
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
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodHandle target = ((CallSite)made).getTarget();
                if (!target.type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object made = bootstrap.invokeWithArguments(arguments);
                Object result = MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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
