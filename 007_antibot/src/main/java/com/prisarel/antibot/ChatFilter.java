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

public class ChatFilter
        implements PluginListener {

    private static int countR;

    private static int encodedStrings2;

    private static int keyHighPart;

    private static long keySeed;

    private static int seedM;

    private static int cachedLinks;

    private final Set<String> commandNames;

    private static int emptySuggestionCancel;

    private static long chatKeyHigh;

    private static int splitCharCode;

    private static int tabMask;

    private static long splitKeyLow;

    private static int nameIndex;

    private static int flagN;

    private static int seedL;

    private static int cancelOnMiss;

    private static long splitKeyHigh;

    private static int maskO;

    private static int decodedCache;

    private static int nameIndexChat;

    private static int seedHighA;

    private static int nullCountJ;

    private static int oneIndex;

    private static int maskH;

    private static int handlerIndex;

    private static int chatCharIndex;

    private static long tabKey;

    private static String[] strings;

    private static int maskP;

    private static int seedQ;

    private static int cancelOnMatch;

    private static String[] encodedStrings;

    private static int tabSize = (0 >>> 254 | 0 << ~254 + 1) & ~0;

    private static int keyLowPart;

    private static int chatCharCode;

    private static int tabMaskAll;

    private static int chatCharValue;

    private static int seedLowA;

    private static long chatKeyLow;

    private static int stringsLen;

    private static int driverNameIndex;

    private static int stringArrayLen;

    private final Set<String> blockedNames;

    private static int chatSuffixChar;

    private static int commandSuffixChar;

    static {
        cachedLinks = (198 >>> 33 | 198 << -33) & ~0;
        keyLowPart = Integer.reverse(536870912);
        maskH = 0 >>> 235 | 0 << -235;
        stringsLen = Integer.reverse(-1073741824);
        oneIndex = Integer.reverse(Integer.MIN_VALUE);
        nullCountJ = (268435456 >>> 27 | 268435456 << -27) & ~0;
        seedLowA = (192 >>> 70 | 192 << -70) & ~0;
        seedL = Integer.reverse(536870912);
        seedM = Integer.reverse(0);
        flagN = Integer.reverse(-201326592);
        countR = -2147483625 >>> 127 | -2147483625 << ~127 + 1;
        maskO = Integer.reverse(Integer.MIN_VALUE);
        seedQ = (32 >>> 68 | 32 << -68) & ~0;
        maskP = Integer.reverse(-201326592);
        seedHighA = Integer.reverse(-1073741824);
        keyHighPart = 385024 >>> 205 | 385024 << -205;
        tabMask = 0 >>> 251 | 0 << -251;
        tabMaskAll = Integer.reverse(-1);
        tabKey = Long.reverse(-673135172866318938L);
        handlerIndex = Integer.reverse(0);
        cancelOnMatch = Integer.reverse(0);
        chatCharIndex = Integer.reverse(0);
        chatCharValue = (6016 >>> 71 | 6016 << ~71 + 1) & ~0;
        chatCharCode = (8192 >>> 141 | 8192 << -141) & ~0;
        splitCharCode = 8 >>> 226 | 8 << -226;
        chatKeyHigh = Long.reverse(4659126785940348326L);
        splitKeyHigh = Long.reverse(4659126785940348326L);
        chatKeyLow = Long.reverse(-5332261958806667264L);
        splitKeyLow = Long.reverse(-5332261958806667264L);
        nameIndex = 0 >>> 251 | 0 << -251;
        nameIndexChat = 0 >>> 86 | 0 << ~86 + 1;
        cancelOnMiss = 0 >>> 37 | 0 << ~37 + 1;
        driverNameIndex = Integer.reverse(1543503872);
        decodedCache = Integer.reverse(1543503872);
        encodedStrings2 = 1622016 >>> 110 | 1622016 << -110;
        emptySuggestionCancel = 0 >>> 149 | 0 << ~149 + 1;
        stringArrayLen = Integer.reverse(-1073741824);
        strings = new String[stringsLen];
        encodedStrings = new String[stringArrayLen];
        init();
    }

    public ChatFilter(final BungeeAntiBotPlugin plugin) {
        final String name = plugin.getAuthor().toLowerCase(Locale.ENGLISH);
        final String versionName = plugin.getProxyInfo()
                .getVersionInfo()
                .getVersionName()
                .toLowerCase(Locale.ENGLISH);
        final String command = name + (char) ChatFilter.chatSuffixChar;
        final String versionCommand = name + versionName + (char) ChatFilter.commandSuffixChar;
        final String namespacedCommand = name + (char) ChatFilter.decodedCache + name
                + (char) ChatFilter.encodedStrings2;
        final String namespacedVersionCommand = name + (char) ChatFilter.driverNameIndex + name
                + versionName + (char) ChatFilter.cachedLinks;
        final String[] commands = new String[ChatFilter.keyLowPart];
        commands[ChatFilter.maskH] = command;
        commands[ChatFilter.oneIndex] = versionCommand;
        commands[ChatFilter.nullCountJ] = namespacedCommand;
        commands[ChatFilter.seedLowA] = namespacedVersionCommand;
        commandNames = ReadOnlySet.of(commands);
        final String[] slashCommands = new String[ChatFilter.seedL];
        slashCommands[ChatFilter.seedM] = (char) ChatFilter.flagN + command;
        slashCommands[ChatFilter.maskO] = (char) ChatFilter.maskP + versionCommand;
        slashCommands[ChatFilter.seedQ] = (char) ChatFilter.countR + namespacedCommand;
        slashCommands[ChatFilter.seedHighA] = (char) ChatFilter.keyHighPart + namespacedVersionCommand;
        blockedNames = ReadOnlySet.of(slashCommands);
    }

    @EventHandler(priority = 127)
    public void onChat(final ChatEvent event) {
        if (this.isBlocked(event.getMessage())) {
            event.setCancelled(ChatFilter.cancelOnMatch != 0);
        }
    }

    // Fills the table of encoded strings that a(int, long) decrypts on demand.
    private static void init() {
        try {
            keySeed = 7330416491723035906L;
            final long key = keySeed ^ 0xa26389a7f480083eL;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final int passes = 1;
            for (int pass = 0; pass < passes; ++pass) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = PrimaryStringDecoder.decode("", (byte) 122, 65);
                        encodedStrings[1] = Subscribe2.decrypt("", (byte) 122, 70);
                        encodedStrings[2] = SecondaryStringDecoder.decode("", (byte) 122, 68);
                        break;
                    case 1:
                        encodedStrings[0] = Subscribe2.decryptNext("", (byte) 122, 68);
                        encodedStrings[1] = AlternateStringDecoder.decode("", (byte) 122, 69);
                        encodedStrings[2] = FallbackStringDecoder.decode("", (byte) 122, 67);
                        break;
                    case 2:
                        encodedStrings[0] = ReserveStringDecoder.decode("", (byte) 122, 66);
                        break;
                    case 4:
                        encodedStrings[0] = LateStringDecoder.decode("", (byte) 122, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Resolved by name from the bootstrap method c.
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long desKey = key ^ 0x6dL ^ 0xa26389a7f480083eL;
        if (strings[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorDecoder.decode("", (byte) 31, 70));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            strings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return strings[index];
    }

    private static Object c(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChatFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 97, 69),
                            ChatFilter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorPrefixDecoder.decode("", (byte) 97, 65) + name
                    + LinkErrorInfixDecoder.decode("", (byte) 97, 65)
                    + type.toString(), e);
        }
    }

    @EventHandler(priority = -32)
    public void onTabComplete(final TabCompleteEvent event) {
        if (event.isCancelled()) {
            return;
        }
        event.getSuggestions().removeIf(creeper -> {
            final String[] split2 = creeper.split(ChatFilter.decodeSplitKey(ChatFilter.splitCharCode, ChatFilter.splitKeyHigh ^ ChatFilter.splitKeyLow));
            if (split2.length > 0) {
                final String value = split2[ChatFilter.nameIndex].toLowerCase(Locale.ENGLISH);
                return this.blockedNames.contains(value);
            }
            else {
                return ChatFilter.emptySuggestionCancel != 0;
            }
        });
    }

    @Override
    public void registerPluginListener(Object plugin) {
        PluginListener.super.registerPluginListener(plugin);
        if (ReflectionUtils.isClassPresent(ChatFilter.decodeTabKey(ChatFilter.tabMask & ChatFilter.tabMaskAll, ChatFilter.tabKey), new String[ChatFilter.tabSize])) {
            ((BungeeAntiBotPlugin) plugin).registerCommands(new CommandNameView(this.commandNames), new ChannelDirection[ChatFilter.handlerIndex]);
        }
    }

    private boolean isBlocked(final String creeper) {
        if (!creeper.isEmpty() && creeper.charAt(ChatFilter.chatCharIndex) == ChatFilter.chatCharValue) {
            final String[] split = creeper.split(ChatFilter.decodeChatKey(ChatFilter.chatCharCode, ChatFilter.chatKeyHigh ^ ChatFilter.chatKeyLow));
            if (split.length > 0) {
                final String value = split[ChatFilter.nameIndexChat].toLowerCase(Locale.ENGLISH);
                return this.blockedNames.contains(value);
            }
        }
        return ChatFilter.cancelOnMiss != 0;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeSplitKey(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
                linked = CallSiteLinker.keep(1, MethodHandles.lookup()
                        .findStatic(ChatFilter.class, "", bootstrapType()), null);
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

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeTabKey(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decodeChatKey(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    static {
        chatSuffixChar = -973078528 >>> 185 | -973078528 << ~185 + 1;
        commandSuffixChar = Integer.reverse(-973078528);
    }

    // Keeps the first resolved value, or linkage error, for each call site slot.
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteLinker(value, error));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object... parameters) {
            try {
                Object result = methodHandle.invokeWithArguments(parameters);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... parameters) {
            try {
                if (!(methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    Object result = methodHandle.invokeWithArguments(parameters);
                    return MethodHandles.identity((Class<?>) parameters[2]).invoke(result);
                } else {
                    throw new BootstrapMethodError();
                }
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exc) {
            if (exc.getCause() instanceof LinkageError) {
                return (LinkageError) exc.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(exc.getMessage());
                if (exc instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exc.getMessage());
                }
                if (exc instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exc.getMessage());
                }
                if (exc instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exc.getMessage());
                }
                error.initCause(exc.getCause() == null ? exc : exc.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }
}
