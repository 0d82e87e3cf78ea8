/*
 * Filters which command names players see and run on a Velocity proxy, keyed to a lowercased name
 * taken from the bootstrap. The constructor builds two name sets from that name and each
 * ActionKind. The command-tree and tab-complete listeners drop entries using those sets, and the
 * execute listener marks matching commands allowed. Matching depends on character codes and flag
 * bits held in static ints, and on a split pattern fetched at run time through a cached call site
 * that reaches the static decrypting method. The static initializer must fill the string arrays
 * before any lookup runs.
 */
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Each listener reads only the two sets and pluginName after construction, so one instance can
 * serve concurrent events without further locking.
 */
public class CommandFilter2 implements VelocityListener {

    private final String pluginName;
    private final Set<String> commandNames;
    private final Set<String> commandsWithPrefix;

    @Subscribe(order = PostOrder.EARLY)
    public void onPlayerAvailableCommands(PlayerAvailableCommandsEvent event) {
        // Edits the root node's child collection in place. A child whose lowercased name starts
        // with pluginName plus the separator character, or is in commandsWithPrefix, is removed
        // when allowBits has its low bit set. Every other child is removed when denyBits has its
        // low bit set.
        event.getRootNode().getChildren().removeIf(node -> {
            String nodeName = node.getName().toLowerCase(Locale.ENGLISH);
            if (nodeName.startsWith(pluginName + (char) argSeparatorChar) || commandsWithPrefix.contains(nodeName)) {
                return (allowBits & 1) != 0;
            } else {
                return (denyBits & 1) != 0;
            }
        });
    }

    public CommandFilter2(AbstractVelocityBootstrap bootstrap) {
        // Lowercased with Locale.ENGLISH so matching does not change with the server's default
        // locale; all names compared against it are lowercased the same way.
        pluginName = bootstrap.getVersion().toLowerCase(Locale.ENGLISH);

        // Holds two base entries plus two per ActionKind, so with three kinds there are at most
        // eight entries, fewer if any collide.
        Set<String> modifiable = new HashSet<>();
        modifiable.add(pluginName + (char) commandPrefixChar);
        modifiable.add(pluginName + (char) secondaryPrefixChar + pluginName + (char) tertiaryPrefixChar);

        for (ActionKind action : ActionKind.values()) {
            String actionName = action.getName().toLowerCase(Locale.ENGLISH);
            modifiable.add(pluginName + actionName + (char) suffixChar);
            modifiable.add(pluginName + (char) altPrefixChar + pluginName + actionName + (char) altSuffixChar);
        }

        commandsWithPrefix = WrappedSet.wrap(modifiable);
        // The same entries with namePrefixChar placed in front. isAllowedCommand checks against
        // this set, while the command-tree listener uses the unprefixed set.
        commandNames = WrappedSet.wrap(modifiable.stream().map(s -> (char) namePrefixChar + s).collect(Collectors.toSet()));
    }

    /**
     * Character codes and flag bits used by the filters. Character codes are cast to char where
     * they become part of a name. Flags are tested either by their low bit or against zero.
     */
    private static int commandPrefixChar = Integer.reverse(-973078528);

    private static int secondaryPrefixChar = ((7602176 >>> 17) | (7602176 << -17)) & ~0;

    private static int tertiaryPrefixChar = (1660944384 >>> 88) | (1660944384 << -88);

    private static int suffixChar = Integer.reverse(-973078528);

    private static int altPrefixChar = Integer.reverse(1543503872);

    private static int altSuffixChar = Integer.reverse(-973078528);

    private static int argSeparatorChar = (60817408 >>> 52) | (60817408 << -52);

    private static int namePrefixChar = Integer.reverse(-201326592);

    private static int nameIndex = (0 >>> 37) | (0 << 37);

    private static int tabPrefixChar = (192512 >>> 140) | (192512 << -140);

    private static int tabSeparatorChar = Integer.reverse(1543503872);

    private static int separatorChar = (94 >>> 161) | (94 << -161);

    private static int separatorSite = (0 >>> 236) | (0 << 236);

    private static int emptyAllowFlag = Integer.reverse(0);

    private static int emptyDenyFlag = Integer.reverse(0);

    private static int charIndex = (0 >>> 224) | (0 << 224);

    private static int checkIndex = (0 >>> 111) | (0 << 111);

    private static int checkChar = Integer.reverse(-201326592);

    private static int wordAllowBits = (16777216 >>> 152) | (16777216 << -152);

    private static int wordDenyBits = (0 >>> 17) | (0 << 17);

    private static int allowBits = (256 >>> 8) | (256 << -8);

    private static int denyBits = Integer.reverse(0);

    private static int tabAllowBits = (128 >>> 231) | (128 << -231);

    private static int tabDenyBits = Integer.reverse(0);

    /**
     * Assigned inside initStrings rather than here. Until that call it holds zero.
     */
    private static long decryptKeySeed;

    private static long separatorKeyHigh = Long.reverse(7085492436817165336L);

    private static long separatorKeyLow = Long.reverse(7638104968020361216L);

    /**
     * Filled lazily by a(), one slot per entry of decryptedStrings, with the same index.
     */
    private static String[] decryptCache;

    /**
     * Despite its name, holds Base64 cipher text; a() decodes and decrypts an entry only on first
     * request.
     */
    private static String[] decryptedStrings;

    private static int decryptArraySize;

    private static int stringArraySize;

    private static int loopStart;

    static {
        // Both arrays must exist before initStrings writes slot zero, or the static initializer
        // fails with a NullPointerException.
        loopStart = Integer.reverse(0);
        decryptArraySize = Integer.reverse(Integer.MIN_VALUE);
        stringArraySize = Integer.reverse(Integer.MIN_VALUE);
        decryptCache = new String[decryptArraySize];
        decryptedStrings = new String[stringArraySize];
        initStrings();
    }

    // Resolved by name through createCallSite
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's seed with fixed constants, so the same index with a different seed
        // yields a different key.
        seed ^= 0x56L ^ 0xe02f0bc009f1164bL;
        if (decryptCache[index] == null) {
            Cipher c;
            SecretKeyFactory f;
            try {
                c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any lookup failure is turned into an unchecked exception, so callers never see
                // the checked cause.
                throw new RuntimeException(MessageDecoder6.decode("", (byte) 13, 68));
            }
            byte[] bytes = new byte[8];
            // Spreads the 64-bit seed into an 8-byte key, most significant byte first. For
            // example, byte i is bits (63-8i) down to (56-8i).
            bytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (seed << (i * 8) >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // Results are cached per index. Two threads may both decrypt the same slot, but each
            // writes the same text.
            decryptCache[index] = new String(c.doFinal(Base64.getDecoder().decode(decryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    private static Object createCallSite(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        try {
            // Looks up a static method of this class by a name built from a byte array and a
            // descriptor from DecoderEight. It then adapts that method to the requested type and
            // wraps it in a MutableCallSite.
            MethodHandle handle = lookup.findStatic(CommandFilter2.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderEight.decodeDescriptor("", (byte) 82, 65), CommandFilter2.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // Wraps any lookup or adaptation failure, naming the requested method and type in the
            // message.
            throw new RuntimeException(DescriptorDecoder.decode("", (byte) 82, 67) + methodName + StringDecoderNine.decode("", (byte) 82, 66) + type.toString(), e);
        }
    }

    @Subscribe(order = PostOrder.EARLY)
    public void onTabComplete(TabCompleteEvent event) {
        List<String> in = event.getSuggestions();
        // With no suggestions there is nothing to filter.
        if (in.isEmpty()) {
            return;
        }
        String partialMessage = event.getPartialMessage().trim();
        // A blank message still proceeds to filtering. A non-blank one is filtered only when its
        // character at checkIndex equals checkChar; otherwise suggestions are left as they are.
        if (!partialMessage.isEmpty() && partialMessage.charAt(checkIndex) != checkChar) {
            return;
        }
        // Removes from the event's own list. A suggestion made of the prefix character, pluginName
        // and the separator character is removed by tabAllowBits. So is any suggestion that passes
        // isAllowedCommand. Anything else is removed by tabDenyBits.
        in.removeIf(key -> {
            if (key.startsWith((char) tabPrefixChar + pluginName + (char) tabSeparatorChar)) {
                return (tabAllowBits & 1) != 0;
            }
            if (isAllowedCommand(key)) {
                return (tabAllowBits & 1) != 0;
            }
            return (tabDenyBits & 1) != 0;
        });
    }

    private boolean isAllowedCommand(String key) {
        // An empty key returns before charAt is reached, which avoids a
        // StringIndexOutOfBoundsException.
        if (key.isEmpty()) {
            return emptyAllowFlag != 0;
        }
        if (key.charAt(charIndex) != separatorChar) {
            return emptyDenyFlag != 0;
        }
        // String.split treats the fetched text as a regular expression and drops trailing empty
        // strings. A key made only of separator matches therefore yields an empty array, which the
        // length check below handles.
        String[] split = key.split(invokeDecrypt(separatorSite, separatorKeyHigh ^ separatorKeyLow));
        // Only the element at nameIndex is compared, lowercased, against commandNames; any
        // remaining arguments are ignored.
        if (split.length <= 0 || !commandNames.contains(split[nameIndex].toLowerCase(Locale.ENGLISH))) {
            return (wordDenyBits & 1) != 0;
        }
        return (wordAllowBits & 1) != 0;
    }

    private static void initStrings() {
        try {
            decryptKeySeed = 1746320049584286278L;
            // Derives the key from the seed with the same constant a() uses.
            long seed = decryptKeySeed ^ 0xe02f0bc009f1164bL;
            Cipher c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (seed << (i * 8) >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // The loop runs once, so only the DecoderEight text is stored at slot zero.
            for (int i = 0, len = 1; i < len; i++) {
                switch (i) {
                    case 0: decryptedStrings[0] = DecoderEight.decode("", (byte) 114, 67); break;
                    case 1: decryptedStrings[0] = MessageDecoder1.decode("", (byte) 114, 69); break;
                    case 2: decryptedStrings[0] = DecoderFour.decode("", (byte) 114, 66); break;
                    case 4: decryptedStrings[0] = StringDecoderTwo.decode("", (byte) 114, 66); break;
                }
            }
        } catch (Throwable t) {
            // Rethrows the original throwable unwrapped, so a failure here surfaces as an
            // initializer error for this class.
            throw rethrow(t);
        }
    }

    /**
     * Registered LAST so this allowed result is set after earlier listeners. Commands that do not
     * match keep whatever result they already had.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onCommandExecute(CommandExecuteEvent event) {
        if (isAllowedCommand(event.getCommand())) {
            event.setResult(CommandExecuteEvent.CommandResult.allowed());
        }
    }

    /**
     * The type parameter is inferred as an unchecked exception at the call site, so checked
     * throwables pass through without a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

    private static String invokeDecrypt(int index, long seed) {
        // Slot zero caches the linked call site. The bootstrap is invoked only once, unless two
        // threads race, in which case keep returns the first stored entry.
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), new String(new byte[] {}, StandardCharsets.UTF_8), decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored too, so every later call rethrows the same error
                // instead of retrying.
                linker = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact (int, long) to String shape, which site has already
            // checked against decryptType.
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable ex) {
            throw CallSiteLinker.pass(ex);
        }
    }

    private static MethodHandle resolveHandle() {
        // Slot one caches the bootstrap handle. A ReflectiveOperationException is converted by
        // failure into a LinkageError before being stored.
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(CommandFilter2.class, new String(new byte[] {}, StandardCharsets.UTF_8), bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decryptType() { return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class }); }

    /**
     * A one-shot memo cell holding either a value or a LinkageError. The shared array has two
     * slots: zero for the decrypt call site and one for the bootstrap handle.
     */
    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int idx, Object value, LinkageError error) {
            CallSiteLinker linker = new CallSiteLinker(value, error);
            // compareAndSet lets only the first writer win. Reading the slot back returns that
            // winner even to a thread whose own entry was discarded.
            cells.compareAndSet(idx, null, linker);
            return cells.get(idx);
        }

        Object get() {
            // Returns the value or rethrows the same stored error object on each call.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                // Expects args as lookup, name and type. The result must be a CallSite whose
                // target type equals that type, or linking fails.
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                // Errors pass through unchanged. Any other throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                // The handle must take a Lookup first and have at least two parameters. Its result
                // is passed through identity for the class given as the third argument, which
                // casts it to that class.
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned directly. Otherwise the exception maps to the
            // matching error type, for example NoSuchMethodException to NoSuchMethodError with the
            // exception itself as cause.
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                err = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                err = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                err = new NoSuchFieldError(ex.getMessage());
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
