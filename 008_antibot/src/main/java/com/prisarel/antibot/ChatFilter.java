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
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.event.EventHandler;

public class ChatFilter implements PluginListener2 {

    static int fallbackResult;
    static int nickPrefixChar;
    static int splitSeed;
    static int commandPrefix;
    static int botSuffixChar;
    static String[] stringCache;
    static int tokenIndex;
    static int firstIndex;
    static long splitMask;
    final String nickKey;
    static int nickSuffixChar;
    static int mismatchResult;
    final String lowerKey;
    static int matchResult;
    static int cacheSize;
    static long desKeyBits;
    static int botPrefixChar = (98566144 >>> 117 | 98566144 << ~117 + 1) & ~0;
    static String[] encryptedStrings;
    static int encryptedCount;
    static int cancelFlag;

    static {
        botSuffixChar = Integer.reverse(-973078528);
        nickPrefixChar = 12320768 >>> 114 | 12320768 << -114;
        nickSuffixChar = Integer.reverse(-973078528);
        cancelFlag = Integer.reverse(0);
        firstIndex = (0 >>> 240 | 0 << ~240 + 1) & ~0;
        commandPrefix = Integer.reverse(-201326592);
        splitSeed = (0 >>> 118 | 0 << ~118 + 1) & ~0;
        splitMask = Long.reverse(1903737965200793993L);
        tokenIndex = (0 >>> 188 | 0 << ~188 + 1) & ~0;
        matchResult = (128 >>> 199 | 128 << ~199 + 1) & ~0;
        mismatchResult = (0 >>> 113 | 0 << ~113 + 1) & ~0;
        fallbackResult = (0 >>> 94 | 0 << ~94 + 1) & ~0;
        cacheSize = (8388608 >>> 215 | 8388608 << ~215 + 1) & ~0;
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        stringCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    // Bootstrap for the call site that decrypts strings; links to the static method a(int, long).
    static Object bootstrapDecrypt(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChatFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("",
                    (byte) 118, 69), ChatFilter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(LinkFailureText.decode("",
                    (byte) 118, 68) + name + LinkTypeText.decode("", (byte) 118, 66)
                    + type.toString(), exception);
        }
    }

    public ChatFilter(BungeeBootstrap bootstrap) {
        String name = bootstrap.getPluginName().toLowerCase(Locale.ENGLISH);
        String commandName = bootstrap.getCore().getConfig().getCommandName().toLowerCase(Locale.ENGLISH);
        this.lowerKey = ((char) botPrefixChar) + name + ((char) botSuffixChar);
        this.nickKey = ((char) nickPrefixChar) + name + commandName + ((char) nickSuffixChar);
    }

    @EventHandler(priority = 127)
    public void onChat(ChatEvent event) {
        if (!isBotMessage(event.getMessage())) {
            return;
        }
        boolean cancel = cancelFlag != 0;
        event.setCancelled(cancel);
    }

    final boolean isBotMessage(String message) {
        if (!message.isEmpty() && message.charAt(firstIndex) == commandPrefix) {
            String[] parts = message.split(decryptSite(splitSeed, splitMask));
            if (parts.length > 0) {
                String token = parts[tokenIndex].toLowerCase(Locale.ENGLISH);
                return !token.equals(lowerKey) && !token.equals(nickKey)
                        ? (mismatchResult & 1) != 0
                        : (matchResult & 1) != 0;
            }
        }
        return fallbackResult != 0;
    }

    // Looked up by name from bootstrapDecrypt.
    private static String a(int index, long extraKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = extraKey ^ 123L ^ 0x444DAD875A9A086DL;
        if (stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(CipherFailureText.decode("",
                        (byte) 49, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    static void initStrings() {
        try {
            desKeyBits = -7960133696324446685L;
            long key = desKeyBits ^ 0x444DAD875A9A086DL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (key << (index * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    default:
                        break;
                    case 0:
                        encryptedStrings[0] = DelimiterText.decode("",
                                (byte) 39, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = AlternateDelimiterText.decode("",
                                (byte) 39, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = BackupDelimiterText.decode("",
                                (byte) 39, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = FallbackDelimiterText.decode("",
                                (byte) 39, 65);
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Invokes a(int, long) through a lazily linked call site.
    private static String decryptSite(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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
                        .findStatic(ChatFilter.class, "", bootstrapType()), null);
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

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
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
