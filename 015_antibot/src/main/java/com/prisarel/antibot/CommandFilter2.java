/*
 * Filters a set of plugin commands, built from the context's command prefix, out of what players
 * see and lets matching typed commands run. The constructor derives two name sets from the prefix
 * and from every CheckState's command name: bare names for the command tree, and the same names
 * with a leading character for typed input. onAvailableCommands prunes the player's command tree,
 * onTabComplete prunes suggestions, and onCommandExecute marks matching commands allowed; each
 * keep-or-drop choice is the low bit of a static int flag. The split delimiter used by
 * matchesCommand comes from a ciphered string table, filled in the static initializer and reached
 * through a lazily linked call site cached in Linkage.cells.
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
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CommandFilter2 implements VelocityListener {
    /**
     * The int fields below are computed from bit expressions at class load and used either as
     * flags, read by their low bit with (flag & 1) != 0, or cast to char to build pieces of
     * command names.
     */
    private static int noDelimiterResult = (0 >>> 174 | 0 << -174) & ~0;
    /**
     * Set by initStrings and XORed with a fixed constant to form the 64-bit value spread into the
     * DES key bytes.
     */
    private static long cipherKey;
    private static int allowFlagTab = Integer.reverse(0);
    private static int zeroIndex = Integer.reverse(0);
    private static int denyFlagTab = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Bare names compared against lowercased command-tree node names in onAvailableCommands.
     */
    private final Set<String> rootCommands;
    private static int denyFlagCommands = Integer.reverse(Integer.MIN_VALUE);
    private static int splitMask = (0 >>> 34 | 0 << ~34 + 1) & ~0;
    private static int partialChar = (192512 >>> 76 | 192512 << ~76 + 1) & ~0;
    private static int allowFlagNoMatch = (32 >>> 229 | 32 << -229) & ~0;
    private static int prefixChar1 = Integer.reverse(-973078528);
    private static int prefixChar2 = 48128 >>> 170 | 48128 << -170;
    private static int slashChar = Integer.reverse(-201326592);
    private static int defaultAllow = Integer.reverse(0);
    private static int charF = Integer.reverse(1543503872);
    /**
     * The same names as rootCommands, each with slashChar in front; matchesCommand looks up the
     * lowercased first token of the input here.
     */
    private final Set<String> knownCommands;
    /**
     * Base64 ciphertext slots sized by stringTableSize; initStrings fills slot 0 and a() decodes
     * slots on demand.
     */
    private static String[] encodedStrings;
    private static int stringTableSize = 268435456 >>> 28 | 268435456 << -28;
    private static int charX = 1073741831 >>> 61 | 1073741831 << -61;
    private static int emptyResult = (0 >>> 41 | 0 << -41) & ~0;
    private static int splitIndex = Integer.reverse(0);
    private static int charB = Integer.reverse(1543503872);
    private static long splitKey = Long.reverse(-7138364261131095859L);
    /**
     * Per-index plaintext cache for a(); a null slot means that index has not been decoded yet.
     */
    private static String[] decodedStrings;
    /**
     * Lowercased with Locale.ENGLISH so it matches the names lowercased the same way below,
     * whatever the default locale is.
     */
    private final String commandPrefix;
    private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);
    private static int charE = (-1073741800 >>> 94 | -1073741800 << ~94 + 1) & ~0;
    private static int splitMaskLong = -1 >>> 164 | -1 << ~164 + 1;
    private static int charT = Integer.reverse(1543503872);
    private static int charG = Integer.reverse(-973078528);
    private static int charC = Integer.reverse(-973078528);
    private static int partialIndex = 0 >>> 56 | 0 << -56;
    private static int charIndex = 0 >>> 109 | 0 << -109;
    private static int startChar = (96256 >>> 139 | 96256 << -139) & ~0;
    private static int denyFlagRoot = (0 >>> 78 | 0 << ~78 + 1) & ~0;

    public CommandFilter2(PluginContext context) {
        commandPrefix = context.getCommandPrefix().toLowerCase(Locale.ENGLISH);
        // A set, so if two CheckState values share a command name their entries collapse into one.
        Set commands = new HashSet<>();
        commands.add(commandPrefix + (char) prefixChar1);
        commands.add(commandPrefix + (char) charB + commandPrefix + (char) charC);
        CheckState[] checkStateArray = CheckState.values();
        int checkStateArrayLength = checkStateArray.length;
        // Each CheckState adds two names, so the set holds at most 2 + 2n entries for n states.
        for (int index = zeroIndex; index < checkStateArrayLength; ++index) {
            String commandName = checkStateArray[index].getCommandName().toLowerCase(Locale.ENGLISH);
            commands.add(commandPrefix + commandName + (char) charE);
            commands.add(commandPrefix + (char) charF + commandPrefix + commandName + (char) charG);
        }
        rootCommands = WrappedSet.of((Set) commands);
        // Built from the same set, so the two views stay in step: every root name has exactly one
        // slash-led counterpart.
        knownCommands = WrappedSet.of((Set) commands.stream().map(s -> (char) slashChar + (String) s).collect(Collectors.toSet()));
    }

    /**
     * EARLY order runs this before listeners registered with later orders, so they see the pruned
     * list.
     */
    @Subscribe(order=PostOrder.EARLY)
    public void onTabComplete(TabCompleteEvent context) {
        List list = context.getSuggestions();
        // Nothing to prune, and skipping avoids trimming the partial message.
        if (list.isEmpty()) {
            return;
        }
        String message = context.getPartialMessage().trim();
        // Suggestions are filtered only for an empty partial or one whose first character equals
        // partialChar; any other partial leaves the list untouched.
        if (message.isEmpty() || message.charAt(partialIndex) == partialChar) {
            list.removeIf((Predicate<String>) command -> {
                // A suggestion starting with the prefix pattern or accepted by matchesCommand is
                // removed by the low bit of denyFlagTab; any other suggestion by the low bit of
                // allowFlagTab.
                if (!command.startsWith((char) prefixChar2 + commandPrefix + (char) charX) && !this.matchesCommand((String) command)) {
                    return (allowFlagTab & 1) != 0;
                }
                return (denyFlagTab & 1) != 0;
            });
        }
    }

    /**
     * Runs once from the static initializer; any failure is rethrown unchecked, which aborts class
     * initialization.
     */
    private static void initStrings() {
        try {
            cipherKey = -5543940425368799442L;
            long key = cipherKey ^ 0xE71510EC2DCAED6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Spreads the key big-endian: byte i is (key << 8i) >>> 56, so i = 1 takes bits
                // 55..48 and i = 7 the lowest byte.
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an eight-byte IV of zeros.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop runs only once, so only case 0 fills slot 0.
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = DigestStringHelper.decodeB("", (byte)114, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringCrypt.decodeC("", (byte)114, 67);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder2.decodeB("", (byte)114, 66);
                        break;
                    case 2:
                        encodedStrings[0] = DecryptionErrors.decodeF("", (byte)114, 70);
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw CommandFilter2.rethrow(throwable);
        }
    }

    /**
     * Wraps a static method of this class, found by name and by a descriptor resolved with this
     * class's loader, in a MutableCallSite, adapting it with asType to the requested type; a
     * failed lookup becomes a RuntimeException naming the method and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(CommandFilter2.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder4.decodeD("", (byte)115, 68), CommandFilter2.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoder13.decodeD("", (byte)115, 68) + methodName + StringDecoder2.decodeF("", (byte)115, 70) + methodType.toString(), exception);
        }
    }

    /**
     * Reports whether input names one of the known commands, checking empty input, then the first
     * character, then the first token.
     */
    private boolean matchesCommand(String string) {
        if (string.isEmpty()) {
            return emptyResult != 0;
        }
        if (string.charAt(charIndex) != startChar) {
            return noDelimiterResult != 0;
        }
        // String.split takes a regular expression, and the pattern is fetched through linkSite on
        // every call; a() caches the decoded text.
        String[] stringArray = string.split(CommandFilter2.linkSite(splitMaskLong & splitMask, splitKey));
        // The length check matters because split returns an empty array when the input is made
        // only of delimiters.
        return stringArray.length > 0 && knownCommands.contains(stringArray[splitIndex].toLowerCase(Locale.ENGLISH)) ? (allowFlagNoMatch & 1) != 0 : (CommandFilter2.defaultAllow & 1) != 0;
    }

    /**
     * Prunes the top-level nodes of the command tree sent to the player, by lowercased name.
     */
    @Subscribe(order=PostOrder.EARLY)
    public void onAvailableCommands(PlayerAvailableCommandsEvent context) {
        context.getRootNode().getChildren().removeIf(commandNode -> {
            String string = commandNode.getName().toLowerCase(Locale.ENGLISH);
            // Nodes starting with the prefix plus charT or listed in rootCommands go by
            // denyFlagCommands; the rest go by denyFlagRoot.
            if (!string.startsWith(this.commandPrefix + (char) charT) && !this.rootCommands.contains(string)) {
                return (denyFlagRoot & 1) != 0;
            }
            return (denyFlagCommands & 1) != 0;
        });
    }

    // Decrypts and caches the string at the given index; resolved by the name "a" in bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The index-specific value is XORed with 0x17 and then with the same constant initStrings
        // uses, giving the 64-bit value spread into the key bytes.
        long mixedKey = key ^ 0x17L;
        long derivedKey = mixedKey ^ 0xE71510EC2DCAED6L;
        // Deciphers a slot only the first time; later calls return the cached string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ExceptionMessageDecoder1.decodeC("", (byte)59, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((derivedKey << i * 8) >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the slot, deciphers it and reads the bytes as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * LAST order lets this run after other listeners, so allowed() overrides a denial set earlier
     * for matching commands; non-matching commands keep whatever result they had.
     */
    @Subscribe(order=PostOrder.LAST)
    public void onCommandExecute(CommandExecuteEvent context) {
        if (this.matchesCommand(context.getCommand())) {
            context.setResult(CommandExecuteEvent.CommandResult.allowed());
        }
    }

    /**
     * Throws any Throwable without declaring it: T is inferred as unchecked at the call site, and
     * the RuntimeException return type lets callers write throw rethrow(t) even though it never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links cell 0 on first use by running the bootstrap handle through Linkage.site; a
     * LinkageError is cached as well, so later calls rethrow it instead of retrying.
     */
    private static String linkSite(int index, long key) {
        Linkage linkage = (Linkage) Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(CommandFilter2.bootstrapHandle(), MethodHandles.lookup(), "", CommandFilter2.siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long) to String, which siteType
            // supplies and Linkage.site checks.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Caches the lookup in cell 1; reflective failures become linkage errors through
     * Linkage.failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = (Linkage) Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(CommandFilter2.class, "", CommandFilter2.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    static {
        // Static fields initialize in textual order, so cacheSize and stringTableSize are set by
        // now; both arrays must exist before initStrings writes slot 0.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[stringTableSize];
        CommandFilter2.initStrings();
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; cells slot 0 keeps the call
     * site and slot 1 the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object object, LinkageError linkageError) {
            // Only the first writer's entry is kept; a racing thread reads back the winner, so all
            // callers share one result.
            cells.compareAndSet(index, null, new Linkage(object, linkageError));
            return (Linkage) cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A failed linkage rethrows the same error on every use.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... arguments) {
            try {
                Object object = methodHandle.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, so a call site whose target differs is
                // rejected before use.
                if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                // Errors pass through unchanged; anything else is wrapped as a
                // BootstrapMethodError.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                // The handle must take at least two parameters with a Lookup first; the result
                // passes through an identity handle of type arguments[2].
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as is; otherwise the error type follows the
            // exception type, defaulting to IncompatibleClassChangeError.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // Chains the underlying cause, or the exception itself when there is none.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
