package com.prisarel.antibot;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.command.PlayerAvailableCommandsEvent;
import com.velocitypowered.api.event.player.TabCompleteEvent;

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

public class CommandFilter implements VelocityListener {

    private static int bareSuffixChar = 99;
    private static int stemSuffixChar = 99;
    private static int fullSuffixChar1 = 58;
    private static int fullSuffixChar2 = 99;
    private static int tabPrefixChar = 58;
    private static int tabSuffixChar = 99;
    private static int aliasCharA = 47;
    private static int aliasCharB = 47;
    private static int aliasCharC = 47;
    private static int aliasCharD = 47;
    private static int splitMask = 0;
    private static int splitModeMask = -1;
    private static long commandKey = Long.reverse(-8263322602449672735L);
    private static int splitCommandIndex = 0;
    private static int emptyCommandResult = 0;
    private static int emptyTabResult = 0;
    private static int tabSplitMask = 1;
    private static long tabKey = Long.reverse(-8263322602449672735L);
    private static int tabSplitIndex = 0;
    private static int tabFallbackResult = 0;
    private static long encodedStringsKey;
    private static String[] decryptedStrings = new String[2];
    private static String[] encodedStrings = new String[2];

    static {
        initEncodedStrings();
    }

    private final Set<String> blockedCommands;
    private final Set<String> blockedTabNames;

    public CommandFilter(VelocityBootstrap proxy) {
        String pluginId = proxy.getAuthor().toLowerCase(Locale.ENGLISH);
        String plugin = proxy.getConfiguration().getSettings().getCommandName().toLowerCase(Locale.ENGLISH);
        String command = pluginId + (char) bareSuffixChar;
        String commandSpacedPlugin = pluginId + plugin + (char) stemSuffixChar;
        String namespacedCommand = pluginId + (char) fullSuffixChar1 + pluginId + (char) fullSuffixChar2;
        String namespacedPluginCommand = pluginId + (char) tabPrefixChar + pluginId + plugin + (char) tabSuffixChar;
        this.blockedCommands = SetView.of(
                command,
                commandSpacedPlugin,
                namespacedCommand,
                namespacedPluginCommand
        );

        this.blockedTabNames = SetView.of(
                (char) aliasCharA + command,
                (char) aliasCharB + commandSpacedPlugin,
                (char) aliasCharC + namespacedCommand,
                (char) aliasCharD + namespacedPluginCommand
        );
    }

    @Subscribe(order = PostOrder.EARLY)
    public void onAvailableCommands(PlayerAvailableCommandsEvent event) {
        event.getRootNode().getChildren().removeIf(node -> {
            String nodeName = node.getName().toLowerCase(Locale.ENGLISH);
            return this.blockedCommands.contains(nodeName);
        });
    }

    @Subscribe(order = PostOrder.EARLY)
    public void onTabComplete(TabCompleteEvent event) {
        event.getSuggestions().removeIf(suggestion -> {
            if (suggestion.trim().isEmpty()) {
                return emptyTabResult != 0;
            }
            String[] args = suggestion.split(splitPatternB(tabSplitMask, tabKey));
            if (args.length > 0) {
                String command = args[tabSplitIndex].toLowerCase(Locale.ENGLISH);
                return this.blockedTabNames.contains(command);
            }
            return tabFallbackResult != 0;
        });
    }

    @Subscribe(order = PostOrder.LAST)
    public void onCommandExecute(CommandExecuteEvent event) {
        String command = event.getCommand();
        if (this.isBlocked(command)) {
            event.setResult(CommandExecuteEvent.CommandResult.allowed());
        }
    }

    private boolean isBlocked(String message) {
        if (!message.trim().isEmpty()) {
            String[] args = message.split(splitPatternA(splitMask & splitModeMask, commandKey));
            if (args.length > 0) {
                String command = args[splitCommandIndex].toLowerCase(Locale.ENGLISH);
                return this.blockedTabNames.contains(command);
            }
        }
        return emptyCommandResult != 0;
    }

    // Bootstrap for the call sites below; links them to the string lookup method "a".
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType mt) {
        try {
            return new MutableCallSite(lookup.findStatic(CommandFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.decode("\u00b7\u00d9\u00db\u00bb\u00df\u00fe\u00f6\u010c\u00f8\u00c7\u0105\u00fb\u0109\u0103\u00cc\u00f1\u0113\u0112\u010a\u0110\u010a\u00df", (byte) 8, 66), CommandFilter.class.getClassLoader())).asType(mt));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderF3.decode("\u00f2\u00ff\u00fe\u00c1\u0101\u00fd\u00f8\u0101\u010c\u00fb\u00c8\u00fb\u0109\u0110\u0106\u0100\u010e\u0114\u00d0\u0435\u043e\u045c\u0468\u046c\u045d\u046a\u0460\u0464\u00e5", (byte) 8, 65) + string + MessageCatalogJ.decode("\u00c9", (byte) 8, 65) + mt.toString(), e);
        }
    }

    // Decrypts and caches an encoded string; looked up by name from the bootstrap method.
    private static String a(int index, long keyIn) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = keyIn ^ 0x79L ^ 0x60c68750f96bae6aL;
        if ((decryptedStrings[index]) != null) return decryptedStrings[index];

        Cipher cipher;
        SecretKeyFactory keyFactory;

        try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (55 + 13), (byte) (65 + 4), (byte) (76 + 7), 47, (byte) (7 + 60), (byte) (56 + 10), 67, (byte) (46 + 1), (byte) (33 + 47), (byte) (60 + 15), (byte) (21 + 46), (byte) (49 + 34), (byte) (5 + 48), (byte) (3 + 77), (byte) (35 + 62), (byte) (74 + 26), (byte) (74 + 26), (byte) (91 + 14), (byte) (65 + 45), (byte) (44 + 59)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (58 + 10), 69, (byte) (56 + 27)}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderH.decode("\u013c\u0149\u0148\u010b\u014b\u0147\u0142\u014b\u0156\u0145\u0112\u0145\u0153\u015a\u0150\u014a\u0158\u015e\u011a\u047f\u0488\u04a6\u04b2\u04b6\u04a7\u04b4\u04aa\u04ae", (byte) 45, 65));
        }

        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);

        for (int idx = 1; idx < 8; ++idx) {
            keyBytes[idx] = (byte) ((key << idx * 8) >>> 56);
        }

        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        return decryptedStrings[index];
    }

    private static void initEncodedStrings() {
        try {
            encodedStringsKey = -8671715150251472184L;
            long maskedKey = encodedStringsKey ^ 0x60c68750f96bae6aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (22 + 47), (byte) (80 + 3), (byte) (41 + 6), (byte) (15 + 52), (byte) (56 + 10), (byte) (25 + 42), (byte) (17 + 30), (byte) (65 + 15), (byte) (43 + 32), (byte) (19 + 48), (byte) (53 + 30), (byte) (38 + 15), (byte) (67 + 13), (byte) (72 + 25), (byte) (76 + 24), (byte) (96 + 4), (byte) (20 + 85), (byte) (87 + 23), (byte) (26 + 77)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (26 + 43), (byte) (8 + 75)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (maskedKey >>> 56);

            for (int idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = (byte) ((maskedKey << idx * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            for (int id = 0; id < 1; id++) {
                switch (id) {
                    case 0:
                        encodedStrings[0] = StringDecoderB.decode("\u053a\u04f0\u0510\u04f6\u053a\u053d\u052c\u051b\u0522\u0534\u053d\u0508", (byte) 89, 67);
                        encodedStrings[1] = DescriptorDecoder.decode("\u053a\u04f0\u0510\u04f6\u053a\u053d\u052c\u051b\u0522\u0534\u053d\u0508", (byte) 89, 68);
                        break;
                    case 1:
                        encodedStrings[0] = DescriptorDecoder.decodeAlternate("\u0179\u0177\u0180\u01a7\u01a7\u017c\u0170\u01a0\u017b\u017b\u0184\u0179", (byte) 89, 66);
                        encodedStrings[1] = SecondaryStringDecoder.decode("\u0589\u055d\u057d\u0562\u055d\u0583\u0565\u0550\u0573\u0587\u0578\u055d", (byte) 89, 69);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderEpsilon.decode("\u055a\u0567\u0550\u054e\u0582\u0551\u0561\u0562\u056f\u0567\u056a\u058c\u056f\u0563\u0575\u0588\u0576\u0570\u057f\u0575\u0598\u05a1\u0568\u0569", (byte) 89, 69);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderA2.decode("\u0523\u0534\u0525\u0527\u050d\u050f\u053f\u051d\u052b\u050f\u0518\u0510\u0525\u0547\u0534\u0526\u0537\u0524\u0539\u0546\u04ff\u0526\u0513\u0514", (byte) 89, 67);
                    default:
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String splitPatternA(int a, long b) {
        IndyLinkage l = IndyLinkage.cells.get(0);
        if (l == null) try {
            l = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
        } catch (LinkageError e) {
            l = IndyLinkage.keep(0, null, e);
        }
        try { return (String) ((CallSite) l.get()).getTarget().invokeExact(a, b); } catch (Throwable t) { throw IndyLinkage.pass(t); }
    }

    private static MethodHandle bootstrapHandle() {
        IndyLinkage l = IndyLinkage.cells.get(1);
        if (l == null) try {
            l = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(CommandFilter.class, "c", bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            l = IndyLinkage.keep(1, null, IndyLinkage.failure(e));
        } catch (LinkageError e) {
            l = IndyLinkage.keep(1, null, e);
        }
        return (MethodHandle) l.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] a = new Class<?>[3];
        a[0] = MethodHandles.Lookup.class;
        a[1] = String.class;
        a[2] = MethodType.class;
        return MethodType.methodType(Object.class, a);
    }

    private static MethodType decryptType() {
        Class<?>[] a = new Class<?>[2];
        a[0] = int.class;
        a[1] = long.class;
        return MethodType.methodType(String.class, a);
    }

    private static String splitPatternB(int a, long b) {
        IndyLinkage l = IndyLinkage.cells.get(2);
        if (l == null) try {
            l = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
        } catch (LinkageError e) {
            l = IndyLinkage.keep(2, null, e);
        }
        try { return (String) ((CallSite) l.get()).getTarget().invokeExact(a, b); } catch (Throwable t) { throw IndyLinkage.pass(t); }
    }

    private static final class IndyLinkage {

        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<IndyLinkage>(3);

        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new IndyLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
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
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
