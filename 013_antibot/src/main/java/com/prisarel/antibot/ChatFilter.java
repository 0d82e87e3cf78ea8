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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class ChatFilter implements PluginListener {

    private final Set<String> blockedCommands;
    private final Set<String> blockedTabCommands;

    // Encoded constants, decoded in the static initializer
    private static int tabAuthorServerIndex;
    private static int chatCommandIndex;
    private static int authorPrefix;
    private static int tabCommandCount;
    private static long keySeed;
    private static int authorServerSeparator;
    private static int namespaceIndex;
    private static String[] decryptedStrings;
    private static int suggestionCommandIndex;
    private static int commandCount;
    private static int serverSuffix;
    private static int authorIndex;
    private static int namespaceSuffix = (12672 >>> 39 | 12672 << ~39 + 1) & ~0;
    private static int tabAuthorIndex;
    private static int namespacePrefix;
    private static String[] encryptedStrings;
    private static int tabNamespaceServerIndex;
    private static int encryptedCount;
    private static int authorSuffix;
    private static long chatSplitKey;
    private static int chatDefaultResult;
    private static long suggestionSplitKeyMask;
    private static int authorServerSuffix;
    private static int authorServerPrefix;
    private static int commandChar;
    private static int namespaceServerPrefix;
    private static int tabNamespaceIndex;
    private static int namespaceServerIndex;
    private static int eventTypeCount;
    private static int authorServerIndex;
    private static long probeNameKey;
    private static int commandCharIndex;
    private static int probeNameIndex;
    private static int decryptedCount;
    private static long suggestionSplitKeyPart;
    private static int chatSplitIndex;
    private static int suggestionSplitIndex;
    private static int cancelFlag;
    private static int probeArgumentCount;
    private static int suggestionDefaultResult;
    private static int authorSeparator;

    static {
        serverSuffix = (405504 >>> 172 | 405504 << ~172 + 1) & ~0;
        authorSeparator = Integer.reverse(1543503872);
        authorSuffix = Integer.reverse(-973078528);
        authorServerSeparator = (1946157056 >>> 25 | 1946157056 << -25) & ~0;
        authorServerSuffix = Integer.reverse(-973078528);
        commandCount = Integer.reverse(536870912);
        namespaceIndex = Integer.reverse(0);
        namespaceServerIndex = Integer.reverse(Integer.MIN_VALUE);
        authorIndex = Integer.reverse(1073741824);
        authorServerIndex = (1572864 >>> 19 | 1572864 << ~19 + 1) & ~0;
        tabCommandCount = 67108864 >>> 184 | 67108864 << -184;
        tabNamespaceIndex = Integer.reverse(0);
        namespacePrefix = (-2147483625 >>> 159 | -2147483625 << -159) & ~0;
        tabNamespaceServerIndex = Integer.reverse(Integer.MIN_VALUE);
        namespaceServerPrefix = Integer.reverse(-201326592);
        tabAuthorIndex = Integer.reverse(1073741824);
        authorPrefix = Integer.reverse(-201326592);
        tabAuthorServerIndex = (1610612736 >>> 157 | 1610612736 << -157) & ~0;
        authorServerPrefix = Integer.reverse(-201326592);
        probeNameIndex = 0 >>> 151 | 0 << ~151 + 1;
        probeNameKey = Long.reverse(7470052565026874991L);
        probeArgumentCount = Integer.reverse(0);
        eventTypeCount = Integer.reverse(0);
        cancelFlag = Integer.reverse(0);
        commandCharIndex = 0 >>> 43 | 0 << ~43 + 1;
        commandChar = Integer.reverse(-201326592);
        chatSplitIndex = Integer.reverse(Integer.MIN_VALUE);
        chatSplitKey = Long.reverse(7470052565026874991L);
        chatCommandIndex = Integer.reverse(0);
        chatDefaultResult = (0 >>> 235 | 0 << -235) & ~0;
        suggestionSplitIndex = 256 >>> 199 | 256 << ~199 + 1;
        suggestionSplitKeyPart = Long.reverse(-1465089095676189073L);
        suggestionSplitKeyMask = Long.reverse(-8358680908399640576L);
        suggestionCommandIndex = Integer.reverse(0);
        suggestionDefaultResult = (0 >>> 13 | 0 << ~13 + 1) & ~0;
        decryptedCount = -2147483647 >>> 63 | -2147483647 << -63;
        encryptedCount = Integer.reverse(-1073741824);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        loadEncryptedStrings();
    }

    public ChatFilter(BungeeAntiBotPlugin plugin) {
        String authorName = plugin.getAuthor().toLowerCase(Locale.ENGLISH);
        String serverName = plugin.getServerInfo().getSettings().getName().toLowerCase(Locale.ENGLISH);

        String namespaceCommand = authorName + (char) namespaceSuffix;
        String namespaceCommandServer = authorName + serverName + (char) serverSuffix;
        String authorCommand = authorName + (char) authorSeparator + authorName + (char) authorSuffix;
        String authorCommandServer = authorName + (char) authorServerSeparator + authorName + serverName + (char) authorServerSuffix;

        String[] commands = new String[commandCount];
        commands[namespaceIndex] = namespaceCommand;
        commands[namespaceServerIndex] = namespaceCommandServer;
        commands[authorIndex] = authorCommand;
        commands[authorServerIndex] = authorCommandServer;
        blockedCommands = CollectionUtil.setOf(commands);

        String[] tabCommands = new String[tabCommandCount];
        tabCommands[tabNamespaceIndex] = (char) namespacePrefix + namespaceCommand;
        tabCommands[tabNamespaceServerIndex] = (char) namespaceServerPrefix + namespaceCommandServer;
        tabCommands[tabAuthorIndex] = (char) authorPrefix + authorCommand;
        tabCommands[tabAuthorServerIndex] = (char) authorServerPrefix + authorCommandServer;
        blockedTabCommands = CollectionUtil.setOf(tabCommands);
    }

    // Bootstrap for the string call sites; links them to the static method a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChatFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("",
                    (byte) 83, 67), ChatFilter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decode("",
                    (byte) 83, 65) + name
                    + CipherStrings.decode("", (byte) 83, 68)
                    + type.toString(), e);
        }
    }

    @EventHandler(priority = 127)
    public void onChat(ChatEvent event) {
        if (isBlocked(event.getMessage())) {
            event.setCancelled(cancelFlag != 0);
        }
    }

    private static void loadEncryptedStrings() {
        try {
            keySeed = -692366958696376873L;
            long key = keySeed ^ 0x7c81081e15fcd4d8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = EncodedTextSource.decode("",
                                (byte) 104, 70);
                        encryptedStrings[1] = EncodedTextStore.decode("",
                                (byte) 104, 69);
                        encryptedStrings[2] = EncodedTextPool.decode("",
                                (byte) 104, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = EncodedTextBank.decode("",
                                (byte) 104, 67);
                        encryptedStrings[1] = EncodedTextShelf.decode("",
                                (byte) 104, 70);
                        encryptedStrings[2] = EncodedTextVault.decode("",
                                (byte) 104, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedTextArchive.decode("",
                                (byte) 104, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedTextPool.decodeText("",
                                (byte) 104, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void register(Object plugin) {
        PluginListener.super.register(plugin);

        if (ReflectionProbe.classExists(lookupProbeName(probeNameIndex, probeNameKey), new String[probeArgumentCount])) {
            ((BungeeAntiBotPlugin) plugin)
                    .registerListener(new CommandHidingListener(blockedCommands),
                    new EventType[eventTypeCount]);
        }
    }

    // Decrypts and caches the string at the given index; found by name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixedKey = key ^ 0x31L ^ 0x7c81081e15fcd4d8L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedTextStore.decodeText("",
                        (byte) 118, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (mixedKey << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private boolean isBlocked(String message) {
        if (!message.isEmpty() && message.charAt(commandCharIndex) == commandChar) {
            String[] arguments = message.split(chatSplitPattern(chatSplitIndex, chatSplitKey));
            if (arguments.length > 0) {
                String command = arguments[chatCommandIndex].toLowerCase(Locale.ENGLISH);
                return blockedTabCommands.contains(command);
            }
        }
        return chatDefaultResult != 0;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onTabComplete(TabCompleteEvent event) {
        if (event.isCancelled()) {
            return;
        }
        event.getSuggestions().removeIf(suggestion -> {
            String[] arguments = suggestion.split(suggestionSplitPattern(suggestionSplitIndex, suggestionSplitKeyPart ^ suggestionSplitKeyMask));
            if (arguments.length > 0) {
                String command = arguments[suggestionCommandIndex].toLowerCase(Locale.ENGLISH);
                return blockedTabCommands.contains(command);
            }
            return suggestionDefaultResult != 0;
        });
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String lookupProbeName(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ChatFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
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

    private static String chatSplitPattern(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String suggestionSplitPattern(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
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
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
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

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
