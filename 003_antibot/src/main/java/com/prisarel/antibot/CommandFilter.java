/*
 * Lets the plugin's own commands run while keeping them out of tab completion and the command tree
 * sent to players. The constructor lowercases the configured prefix and builds two sets from it
 * and from each DefaultsHolder entry: bare names matched against tree nodes, and slash-prefixed
 * names matched against typed commands. The token separator used by isWhitelisted is fetched at
 * run time through callSite. That call site is linked by bootstrap to the static method a, which
 * decrypts an entry of encodedStrings and caches it. CallSiteLinkage stores each linked result or
 * linkage error once, and later calls reuse it.
 */
package com.prisarel.antibot;

import com.mojang.brigadier.tree.RootCommandNode;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CommandFilter implements VelocityListenerRegistrar {
    /**
     * Decrypted cache filled lazily by a; a null slot means not yet decrypted. Both arrays have
     * one slot, so 0 is the only usable index.
     */
    private static final String[] decodedStrings;
    private static final String[] encodedStrings;
    /**
     * Passed as the seed to a through callSite; a mixes it further before it becomes key bytes.
     */
    private static final long keyMaterial = Long.reverse(-1447227394694348900L);
    /**
     * Lowercased once, so matching against "prefix:" and built names is case-insensitive.
     */
    private final String prefix;
    /**
     * Names without a slash, compared with lowercased command tree node names.
     */
    private final Set<String> commandNames;
    /**
     * The same names with a leading slash, compared with the first token of a typed command.
     */
    private final Set<String> aliasNames;

    static {
        String[] allocA, allocB;

        allocA = new String[1];
        allocB = new String[1];

        // The arrays must be assigned before initStrings runs, because it writes into
        // encodedStrings.
        decodedStrings = allocA;
        encodedStrings = allocB;
        initStrings();
    }

    /**
     * Runs last so its allowed result overrides any earlier listener that denied a whitelisted
     * command; other commands keep whatever result they already had.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onCommandExecute(CommandExecuteEvent event) {
        if (isWhitelisted(event.getCommand())) {
            event.setResult(CommandExecuteEvent.CommandResult.allowed());
        }
    }

    @Subscribe(order = PostOrder.EARLY)
    public void onTabComplete(TabCompleteEvent event) {
        List<String> list = event.getSuggestions();
        if (list.isEmpty()) return;
        String trimmedMessage = event.getPartialMessage().trim();
        // Only a blank or slash-led partial message is filtered, so chat completion such as
        // "hello" is left untouched.
        if (!trimmedMessage.isEmpty() && trimmedMessage.charAt(0) != '/') return;
        list.removeIf(command -> {
            // With prefix "ab", a suggestion "/ab:kick" is dropped by this namespace test even
            // when it is not in the sets.
            boolean commandContainsPrefix = command.startsWith('/' + prefix + ':');
            return commandContainsPrefix || isWhitelisted(command);
        });
    }

    @Subscribe(order = PostOrder.EARLY)
    public void onAvailableCommands(PlayerAvailableCommandsEvent event) {
        RootCommandNode<?> rootNode = event.getRootNode();
        // Children are removed from the root before the tree reaches the client. With prefix "ab",
        // the nodes "abc" and "ab:abc" are removed and "help" stays.
        rootNode.getChildren().removeIf(node -> {
            String commandLower = node.getName().toLowerCase(Locale.ENGLISH);
            boolean containsPrefix = commandLower.startsWith(prefix + ':');
            return containsPrefix || commandNames.contains(commandLower);
        });
    }

    // Looked up by the name "a" in bootstrap(); the name must not change.
    private static String a(final int index, long seed)
        throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with two constants, so the same seed always yields the same key bytes.
        long mixed = seed ^ (long) 0x7C ^ 0x896AFEF5D09320F0L;
        // Each index is decrypted at most once; later calls return the cached string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A missing cipher or key factory becomes an unchecked exception, so callers need
                // not handle it.
                throw new RuntimeException(DescriptorDecoder.decode(new String(new byte[] {}, StandardCharsets.UTF_8), (byte) 121, 70));
            }
            // Key bytes are taken big-endian: byte k is the value shifted left k*8 bits, keeping
            // the top 8. For example, 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBuf = new byte[8];
            keyBuf[0] = (byte) (mixed >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBuf[k] = (byte) (mixed << k * 8 >>> 56);
            }
            SecretKey key = factory.generateSecret(new DESKeySpec(keyBuf));
            // The IV is eight zero bytes, the same for every entry.
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, key, ivSpec);
            // Stored entries are Base64 text; the decrypted bytes are read as UTF-8.
            byte[] encrypted = Base64.getDecoder().decode(encodedStrings[index]);
            byte[] decrypted = cipher.doFinal(encrypted);
            decodedStrings[index] = new String(decrypted, StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Example: a prefix of "AB" becomes "ab" and adds "abc" and "ab:abc". Each entry named "x"
     * adds "abxc" and "ab:abxc".
     */
    public CommandFilter(AbstractAntiBotPlugin plugin) {
        prefix = plugin.getCommandPrefix().toLowerCase(Locale.ENGLISH);
        Set<String> commands = new HashSet<>();
        commands.add(prefix + 'c');
        commands.add(prefix + ':' + prefix + 'c');
        DefaultsHolder[] enumValues = DefaultsHolder.values();
        int enumLen = enumValues.length;
        for (int idx = 0; idx < enumLen; idx++) {
            String entryName = enumValues[idx].getCommandName().toLowerCase(Locale.ENGLISH);
            commands.add(prefix + entryName + 'c');
            commands.add(prefix + ':' + prefix + entryName + 'c');
        }
        this.commandNames = WrappedSet.wrap(commands);
        // Prepends '/' to every name, giving "/abc" and "/ab:abc" in the example above.
        this.aliasNames = WrappedSet.wrap(commands.stream().map(entry -> '/' + entry).collect(Collectors.toSet()));
    }

    private boolean isWhitelisted(String command) {
        // Empty input or input without a leading slash is never whitelisted, which also guards the
        // charAt call.
        if (command.isEmpty()) {
            return false;
        } else if (command.charAt(0) != '/') {
            return false;
        } else {
            // Only the first token, lowercased, is checked, so any arguments after it do not
            // affect the result.
            String[] split = command.split(callSite(0, keyMaterial));
            return split.length > 0 && aliasNames.contains(split[0].toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * Finds the static method a with a decoded descriptor, adapts it to the requested type and
     * wraps it in a MutableCallSite. Any failure becomes a RuntimeException whose message includes
     * the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandles.Lookup lookup = caller;
            String targetMethodName = new String(new byte[] {97}, StandardCharsets.UTF_8);
            MethodType targetMethodType = MethodType.fromMethodDescriptorString(BootstrapDescriptorDecoder.decode(new String(new byte[] {}, StandardCharsets.UTF_8), (byte) 96, 66), CommandFilter.class.getClassLoader());
            return new MutableCallSite(lookup.findStatic(CommandFilter.class, targetMethodName, targetMethodType).asType(type));
        } catch (Exception err) {
            throw new RuntimeException(BootstrapErrorPrefixDecoder.decode(new String(new byte[] {}, StandardCharsets.UTF_8), (byte) 96, 65) + name + BootstrapErrorInfixDecoder.decode(new String(new byte[] {}, StandardCharsets.UTF_8), (byte) 96, 68) + type.toString(), err);
        }
    }

    /**
     * Builds a decrypting cipher from a fixed key in the same byte order as a, then loads the
     * single encoded entry into encodedStrings[0].
     */
    private static void initStrings() {
        try {
            int i;
            long initKey = (long) 4179024294582835115L;

            long cipherKey = initKey ^ 0x896AFEF5D09320F0L;
            Cipher cip = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            byte[] keyMat = new byte[8];
            keyMat[0] = (byte) (cipherKey >>> 56);
            for (i = 1; i < 8; i++) {
                keyMat[i] = (byte) (cipherKey << i * 8 >>> 56);
            }

            SecretKey sk = skf.generateSecret(new DESKeySpec(keyMat));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cip.init(2, sk, iv);

            // ── encoded strings ──
            int totalEncoded = 1;
            // With totalEncoded at 1, the loop runs once with idx 0.
            for (int idx = 0; idx < totalEncoded; idx++) {
                switch (idx) {
                    case 0:
                        encodedStrings[0] = EncodedStringSource.decode(new String(new byte[] {}, StandardCharsets.UTF_8), (byte) 59, 66);
                        break;
                    case 1:
                        encodedStrings[0] = AlternateEncodedStringSource.decode(new String(new byte[] {}, StandardCharsets.UTF_8), (byte) 59, 67);
                        break;
                    case 2:
                        encodedStrings[0] = SpareEncodedStringSource.decode(new String(new byte[] {}, StandardCharsets.UTF_8), (byte) 59, 69);
                        break;
                    case 4:
                        encodedStrings[0] = ReserveEncodedStringSource.decode(new String(new byte[] {}, StandardCharsets.UTF_8), (byte) 59, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Every throwable is rethrown unchanged, checked ones included, so the static
            // initializer fails with the original cause.
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Resolves a decrypted string through the lazily linked call site.
    private static String callSite(int arg0, long arg1) {
        // Cell 0 holds the linked call site. The first call links it with the (int, long)String
        // type, and a linkage failure is cached too, so later calls rethrow the same error.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[] {}, StandardCharsets.UTF_8), decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long)String, which site checks when
            // linking.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            // Rethrows anything from a unchanged, including its checked crypto exceptions.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to bootstrap. Reflective failures are turned into LinkageErrors
        // by failure, and those are cached as well.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, (MethodHandle) MethodHandles.lookup().findStatic(CommandFilter.class, new String(new byte[] {}, StandardCharsets.UTF_8), bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's signature: Lookup, name and requested type in, Object out.
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType decryptType() {
        // Matches the signature of a: an int index and a long seed, returning the String.
        return MethodType.methodType(String.class, new Class[] { int.class, long.class });
    }

    /**
     * A result-or-error holder per cell: index 0 is the call site and index 1 is the bootstrap
     * handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet makes the first stored holder win a race, and reading the cell back
            // gives every caller that same holder.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A stored error is rethrown on every access, not just the first.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // The result must be a CallSite whose target type equals args[2], the requested
                // type. Errors propagate as they are, and any other throwable is wrapped in
                // BootstrapMethodError.
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. Its result
                // is passed through identity on the class args[2], which converts it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned directly. Otherwise the default
            // IncompatibleClassChangeError is replaced by the subtype matching the exception, and
            // its cause is the original cause or the exception itself.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(error.getMessage());
            }
            mapped.initCause(error.getCause() == null ? error : error.getCause());
            return mapped;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            // Uses the same unchecked-cast trick as rethrow.
            throw (T) error;
        }
    }
}
