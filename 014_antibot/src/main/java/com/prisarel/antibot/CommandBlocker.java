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
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class CommandBlocker implements PluginListener {

    private static String linkSplitKey(int param, long key) {
        CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells
                .get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "",
                                decryptType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(param,
                    key);
        } catch (Throwable any) {
            throw CallSiteLinkage.pass(any);
        }
    }

    private static MethodHandle bootstrapHandle() {
        MethodHandle made;
        CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells
                .get(1);
        if (linked == null) {
            try {
                made = MethodHandles.lookup().findStatic(CommandBlocker.class,
                        "",
                        bootstrapType());
                linked = CallSiteLinkage.keep(1, made, null);
            } catch (ReflectiveOperationException defer) {
                linked = CallSiteLinkage.keep(1, null,
                        CallSiteLinkage.failure(defer));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{int.class, long.class
        };
        return MethodType.methodType(String.class, parameters);
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodType descriptor = MethodType.fromMethodDescriptorString(
                    BootstrapDescriptorText.decode("", (byte) 14, 66), CommandBlocker.class.getClassLoader());
            MethodHandle target = caller.findStatic(CommandBlocker.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8), descriptor);
            return new MutableCallSite(target.asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(LinkFailureText.decode("", (byte) 14, 69) + name
                    + LinkTypeText.decode("", (byte) 14, 69)
                    + type.toString(), ex);
        }
    }

    private static String linkPlayerClass(int param, long key) {
        CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells
                .get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "",
                                decryptType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(param,
                    key);
        } catch (Throwable any) {
            throw CallSiteLinkage.pass(any);
        }
    }

    private static String linkConsoleClass(int param, long key) {
        CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells
                .get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "",
                                decryptType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(param,
                    key);
        } catch (Throwable any) {
            throw CallSiteLinkage.pass(any);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object object = bootstrap.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable any) {
                throw new BootstrapMethodError(any);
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
            } catch (Throwable any) {
                throw new BootstrapMethodError(any);
            }
        }

        static LinkageError failure(ReflectiveOperationException defer) {
            if (defer.getCause() instanceof LinkageError) {
                return (LinkageError) defer.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(defer.getMessage());
            if (defer instanceof IllegalAccessException) {
                error = new IllegalAccessError(defer.getMessage());
            }
            if (defer instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(defer.getMessage());
            }
            if (defer instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(defer.getMessage());
            }
            error.initCause(defer.getCause() == null ? defer : defer.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable any) throws T {
            throw (T) any;
        }
    }

    private static final long SPLIT_PATTERN_KEY = Long.reverse(-8408461679879476357L) ^ Long.reverse(5764607523034234880L);
    private static final long COMMAND_SEND_CLASS_KEY = Long.reverse(-2643854156845241477L);
    private static final long TAB_COMPLETE_CLASS_KEY = Long.reverse(-2643854156845241477L);
    // decrypted values, filled lazily by a(int, long)
    private static String[] decryptedStrings;
    // Base64 cipher texts, indexed like decryptedStrings
    private static String[] encryptedStrings;
    private static long cipherSeed;
    private final Set<String> commandLabels;
    private final Set<String> slashCommandLabels;

    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerCommand(ServerCommandEvent event) {
        if ((Object) event instanceof Cancellable && isBlockedCommand(event.getCommand())) {
            event.setCancelled(false);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (isBlockedCommand(event.getMessage())) {
            event.setCancelled(false);
        }
    }

    private boolean isBlockedCommand(String command) {
        if (!command.isEmpty()) {
            // console commands come without the leading slash
            if (command.charAt(0) != '/') {
                command = '/' + command;
            }
            String[] pieces = command.split(linkSplitKey(2, SPLIT_PATTERN_KEY));
            if (pieces.length > 0) {
                String lower = pieces[0].toLowerCase(Locale.ENGLISH);
                return this.slashCommandLabels.contains(lower);
            }
        }
        return false;
    }

    @Override
    public void accept(Object instance) {
        PluginListener.super.accept(instance);
        AntiBotLoader service = (AntiBotLoader) instance;
        if (ArgumentMatcher.isClassAvailable(linkPlayerClass(0, COMMAND_SEND_CLASS_KEY),
                new String[0])) {
            service.registerListener(new CommandSendListener(this.commandLabels), new ChatTypes[0]);
        }
        if (ArgumentMatcher.isClassAvailable(linkConsoleClass(1, TAB_COMPLETE_CLASS_KEY),
                new String[0])) {
            service.registerListener(new TabCompleteFilter(this.commandLabels), new ChatTypes[0]);
        }
    }

    public CommandBlocker(AntiBotLoader service) {
        String accent = service.getName2().toLowerCase(Locale.ENGLISH);
        String suffix = service.getSettings().getCommandSettings().getCommandLabel().toLowerCase(Locale.ENGLISH);
        String basic = accent + 'c';
        String plus = accent + suffix + 'c';
        String swap = accent + ':' + accent + 'c';
        String both = accent + ':' + accent + suffix + 'c';
        this.commandLabels = SetFactory.newSet(new String[]{basic, plus, swap, both});
        // same labels as typed in chat, with the leading slash
        this.slashCommandLabels = SetFactory.newSet(new String[]{
                '/' + basic,
                '/' + plus,
                '/' + swap,
                '/' + both});
    }

    static {
        decryptedStrings = new String[3];
        encryptedStrings = new String[3];
        loadEncryptedStrings();
    }

    private static void loadEncryptedStrings() {
        try {
            cipherSeed = -2389947989114948911L;
            long seedKey = cipherSeed ^ 0x611864c819bc8503L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (seedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) (seedKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            int batches = 1;
            for (int batch = 0; batch < batches; batch++) {
                switch (batch) {
                    case 0:
                        encryptedStrings[0] = CommandSendClassText.decode("",
                                (byte) 98, 66);
                        encryptedStrings[1] = TabCompleteClassText.decode("",
                                (byte) 98, 65);
                        encryptedStrings[2] = SplitPatternText.decode("",
                                (byte) 98, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = SpareCommandSendText.decode("",
                                (byte) 98, 70);
                        encryptedStrings[1] = SpareTabCompleteText.decode("",
                                (byte) 98, 66);
                        encryptedStrings[2] = SpareSplitPatternText.decode("",
                                (byte) 98, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = ExtraCommandSendText.decode("",
                                (byte) 98, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = LateCommandSendText.decode("",
                                (byte) 98, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // looked up by name from bootstrapCallSite
    private static String a(int indexParam, long inputParam) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long decryptedKey = inputParam ^ 0xaL ^ 0x611864c819bc8503L;

        if (decryptedStrings[indexParam] == null) {
            Cipher decrypter;
            SecretKeyFactory factory;

            try {
                decrypter = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherFailureText.decode("", (byte) 18, 68));
            }

            byte[] desKey = new byte[8];
            desKey[0] = (byte) (decryptedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) (decryptedKey << i * Byte.SIZE >>> 56);
            }
            SecretKey key = factory.generateSecret(new DESKeySpec(desKey));
            decrypter.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            decryptedStrings[indexParam] = new String(decrypter.doFinal(Base64.getDecoder().decode(encryptedStrings[indexParam])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[indexParam];
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
