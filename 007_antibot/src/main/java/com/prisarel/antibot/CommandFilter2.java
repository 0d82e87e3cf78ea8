/*
 * Decides which commands to block from the name and mode in a PluginContext, and conditionally
 * hooks two listeners into the plugin at registration. The constructor builds four lowercase alias
 * strings and a second set holding each alias behind a one-character prefix. Player and console
 * command events are then checked against the prefixed set at MONITOR priority. The class names
 * for register and the split delimiter are fetched through lazily linked call sites. Those reach
 * method a, which DES-decrypts Base64 text from decryptedStrings and caches the result in
 * decryptCache. CallSiteLinkage keeps one link outcome per cell, so each site is linked at most
 * once and a linkage failure is rethrown on every later use.
 */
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

import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class CommandFilter2 implements ListenerModule {

    /**
     * Unprefixed aliases; these go to the command-send and tab-complete listeners, not to the
     * blocking check.
     */
    private final Set<String> commandSet;
    /**
     * The same four aliases, each preceded by one prefix character; isBlockedCommand compares the
     * lowercased command label against this set.
     */
    private final Set<String> blockedCommands;

    /**
     * Reads static fields for character codes and array slots, which is valid because class
     * initialisation runs the static block before any constructor can run.
     */
    public CommandFilter2(PluginContext context) {
        String playerName = context.getName().toLowerCase(Locale.ENGLISH);
        String playerMode = context.getRuntime().getMode().getModeName().toLowerCase(Locale.ENGLISH);
        // The aliases combine the name, the mode and separator or suffix characters; with name
        // "abc" and mode "m", the second alias is "abcm" followed by its suffix character.
        String firstAlias = playerName + (char) firstAliasSuffix;
        String secondAlias = playerName + playerMode + (char) secondAliasSuffix;
        String thirdAlias = playerName + (char) thirdAliasSeparator + playerName + (char) thirdAliasSuffix;
        String fourthAlias = playerName + (char) fourthAliasSeparator + playerName + playerMode + (char) fourthAliasSuffix;
        // The array size and the four slots come from static fields, so each index must lie below
        // aliasCount or construction fails with ArrayIndexOutOfBoundsException.
        String[] aliases = new String[aliasCount];
        aliases[firstAliasIndex] = firstAlias;
        aliases[secondAliasIndex] = secondAlias;
        aliases[thirdAliasIndex] = thirdAlias;
        aliases[fourthAliasIndex] = fourthAlias;
        commandSet = ReadOnlySet.of(aliases);
        // Each command string is its alias with one leading prefix character, so the blocked set
        // mirrors commandSet one to one.
        String[] commands = new String[commandCount];
        commands[firstCommandIndex] = (char) firstCommandPrefix + firstAlias;
        commands[secondCommandIndex] = (char) secondCommandPrefix + secondAlias;
        commands[thirdCommandIndex] = (char) thirdCommandPrefix + thirdAlias;
        commands[fourthCommandIndex] = (char) fourthCommandPrefix + fourthAlias;
        blockedCommands = ReadOnlySet.of(commands);
    }

    /**
     * Three fields are set by their initialisers, in declaration order, before the static block
     * below assigns the rest.
     */
    private static int firstAliasSuffix = 1660944384 >>> 184 | 1660944384 << -184;
    private static int secondAliasSuffix = Integer.reverse(-973078528);
    private static int thirdAliasSeparator = Integer.reverse(1543503872);
    private static int thirdAliasSuffix;
    private static int fourthAliasSeparator;
    private static int fourthAliasSuffix;
    private static int aliasCount;
    private static int firstAliasIndex;
    private static int secondAliasIndex;
    private static int thirdAliasIndex;
    private static int fourthAliasIndex;
    private static int commandCount;
    private static int firstCommandIndex;
    private static int firstCommandPrefix;
    private static int secondCommandIndex;
    private static int secondCommandPrefix;
    private static int thirdCommandIndex;
    private static int thirdCommandPrefix;
    private static int fourthCommandIndex;
    private static int fourthCommandPrefix;
    private static int firstSiteIndex;
    /**
     * register passes firstSiteKey XOR firstSiteMask as the key, while the other two sites pass
     * their key unchanged.
     */
    private static long firstSiteKey;
    private static long firstSiteMask;
    private static int firstClassArgsLength;
    private static int firstListenerArgsLength;
    private static int secondSiteIndex;
    private static long secondSiteKey;
    private static int secondClassArgsLength;
    private static int secondListenerArgsLength;
    /**
     * The two cancel flags become booleans by comparing them with zero.
     */
    private static int playerCancelFlag;
    private static int serverCancelFlag;
    /**
     * prefixIndex, expectedPrefix and addedPrefix control how isBlockedCommand normalises a
     * command before the lookup.
     */
    private static int prefixIndex;
    private static int expectedPrefix;
    private static int addedPrefix;
    private static int delimiterSiteIndex;
    private static long delimiterSiteKey;
    private static int labelIndex;
    private static int emptyResult;
    /**
     * decryptCache and decryptedStrings are indexed in parallel by method a, so any index passed
     * in must be below both sizes.
     */
    private static int decryptCacheSize;
    private static int decryptedSize;
    private static long stringKey;
    private static String[] decryptCache;
    private static String[] decryptedStrings;

    static {
        // The sizes must be assigned before the arrays are allocated below, and initStrings must
        // run after allocation because it writes into decryptedStrings.
        thirdAliasSuffix = Integer.reverse(-973078528);
        fourthAliasSeparator = 121634816 >>> 245 | 121634816 << ~245 + 1;
        fourthAliasSuffix = (415236096 >>> 214 | 415236096 << ~214 + 1) & ~0;
        aliasCount = (134217728 >>> 57 | 134217728 << -57) & ~0;
        firstAliasIndex = 0 >>> 158 | 0 << ~158 + 1;
        secondAliasIndex = (2048 >>> 235 | 2048 << ~235 + 1) & ~0;
        thirdAliasIndex = Integer.reverse(1073741824);
        fourthAliasIndex = 25165824 >>> 183 | 25165824 << -183;
        commandCount = 262144 >>> 176 | 262144 << ~176 + 1;
        firstCommandIndex = Integer.reverse(0);
        firstCommandPrefix = Integer.reverse(-201326592);
        secondCommandIndex = Integer.reverse(Integer.MIN_VALUE);
        secondCommandPrefix = -1073741813 >>> 126 | -1073741813 << -126;
        thirdCommandIndex = Integer.reverse(1073741824);
        thirdCommandPrefix = Integer.reverse(-201326592);
        fourthCommandIndex = Integer.reverse(-1073741824);
        fourthCommandPrefix = Integer.reverse(-201326592);
        firstSiteIndex = Integer.reverse(0);
        firstSiteKey = Long.reverse(4411414179914969027L);
        firstSiteMask = Long.reverse(-1729382256910270464L);
        firstClassArgsLength = (0 >>> 174 | 0 << ~174 + 1) & ~0;
        firstListenerArgsLength = 0 >>> 229 | 0 << -229;
        secondSiteIndex = (16384 >>> 142 | 16384 << ~142 + 1) & ~0;
        secondSiteKey = Long.reverse(-3082575600029536317L);
        secondClassArgsLength = 0 >>> 229 | 0 << ~229 + 1;
        secondListenerArgsLength = (0 >>> 4 | 0 << -4) & ~0;
        playerCancelFlag = 0 >>> 16 | 0 << ~16 + 1;
        serverCancelFlag = Integer.reverse(0);
        prefixIndex = (0 >>> 211 | 0 << ~211 + 1) & ~0;
        expectedPrefix = 49283072 >>> 244 | 49283072 << -244;
        addedPrefix = 49283072 >>> 212 | 49283072 << -212;
        delimiterSiteIndex = Integer.reverse(1073741824);
        delimiterSiteKey = Long.reverse(-3082575600029536317L);
        labelIndex = Integer.reverse(0);
        emptyResult = Integer.reverse(0);
        decryptCacheSize = (201326592 >>> 218 | 201326592 << -218) & ~0;
        decryptedSize = (393216 >>> 241 | 393216 << -241) & ~0;

        decryptCache = new String[decryptCacheSize];
        decryptedStrings = new String[decryptedSize];

        initStrings();
    }

    /**
     * packageIndex starts at 0 and packageLen is 1, so the loop makes exactly one pass and only
     * case 0 runs. That case fills slots 0 to 2 of decryptedStrings, the slots method a later
     * decodes.
     */
    private static void initStrings() {
        try {
            stringKey = -4325760805787263812L;
            long key = stringKey ^ 0xd254bc404cf8b456L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] buffer = new byte[8];
            // Splits the 64-bit key big-endian; shifting left by 8*i then unsigned right by 56
            // isolates byte i, so 0x0102030405060708 becomes {1,2,3,4,5,6,7,8}.
            buffer[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                buffer[i] = (byte) (key << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(buffer);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            int packageIndex = 0;
            int packageLen = 0x1;
            while (packageIndex < packageLen) {
                switch(packageIndex) {
                    case 0b00000000000000000000000000000100: {
                        decryptedStrings[0] = DecoderState.decodeString("", (byte) 40, 66);
                        break;
                    }
                    case 0b00000000000000000000000000000010: {
                        decryptedStrings[0] = SocketAddressBuilder.decodeText("", (byte) 40, 68);
                        break;
                    }
                    case 0b00000000000000000000000000000000: {
                        decryptedStrings[0] = BungeeBuild6.decodeString("", (byte) 40, 66);
                        decryptedStrings[1] = BungeeBuild5.decodeText("", (byte) 40, 68);
                        decryptedStrings[2] = BungeeBuild6.decodeString("", (byte) 40, 66);
                        break;
                    }
                    case 0b00000000000000000000000000000001: {
                        decryptedStrings[0] = DecoderState.decodeString("", (byte) 40, 66);
                        decryptedStrings[1] = SessionData.decodeString("", (byte) 40, 66);
                        decryptedStrings[2] = BungeeBuild6.decodeText("", (byte) 40, 68);
                        break;
                    }
                }
                packageIndex += 1;
            }
        }
        catch (Throwable ex) {
            // An exception that is not an Error and escapes a static initializer surfaces as
            // ExceptionInInitializerError, and the class is then unusable.
            throw sneakyThrow(ex);
        }
    }

    @Override
    public void register(Object object) {
        // Runs the interface's default registration first, then casts the argument, so anything
        // other than a PluginContext fails with ClassCastException.
        ListenerModule.super.register(object);

        PluginContext bootstrap = (PluginContext) object;
        // Each listener is registered only if the class named by the decoded string is present, so
        // missing server classes simply skip that hook.
        if (ReflectionUtils.isClassPresent(linkClassA(firstSiteIndex, firstSiteKey ^ firstSiteMask), new String[firstClassArgsLength])) {
            bootstrap.registerListener(new CommandSendListener(commandSet), new CommandList[firstListenerArgsLength]);
        }
        if (ReflectionUtils.isClassPresent(linkClassB(secondSiteIndex, secondSiteKey), new String[secondClassArgsLength])) {
            bootstrap.registerListener(new TabCompleteFilter(commandSet), new CommandList[secondListenerArgsLength]);
        }
    }

    /**
     * An empty command returns emptyResult != 0. Otherwise a command lacking the expected first
     * character gets addedPrefix prepended, so both forms reach the same set entry. The label at
     * labelIndex is then lowercased and looked up.
     */
    private boolean isBlockedCommand(String command) {
        if (!command.isEmpty()) {
            if (command.charAt(prefixIndex) != expectedPrefix) {
                command = (char) addedPrefix + command;
            }
            // String.split treats the delimiter as a regular expression and can return an empty
            // array when the text holds only delimiter matches, which the length check below
            // guards.
            String[] split = command.split(linkDelimiter(delimiterSiteIndex, delimiterSiteKey));
            if (split.length > 0) {
                String lowercase = split[labelIndex].toLowerCase(Locale.ENGLISH);
                return blockedCommands.contains(lowercase);
            }
        }
        return emptyResult != 0;
    }

    /**
     * Erasure makes the cast to T unchecked at runtime, so checked exceptions leave without being
     * declared. The RuntimeException return type lets callers write throw sneakyThrow(ex),
     * although the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * MONITOR handlers run after all other priorities, so this sees the message as earlier
     * handlers left it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (isBlockedCommand(event.getMessage())) {
            event.setCancelled(playerCancelFlag != 0);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerCommand(ServerCommandEvent event) {
        // The && short-circuits, so the command is only parsed when the event is Cancellable.
        if (event instanceof Cancellable && isBlockedCommand(event.getCommand())) {
            event.setCancelled(serverCancelFlag != 0);
        }
    }

    // Each link method binds its call site once and then invokes the decryption method through it.
    private static String linkClassA(int index, long key) {
        // Cell 0 is empty until the first call. Racing first calls may each link, but keep stores
        // only the first record and every caller uses that stored one. A LinkageError is stored
        // too, so later calls rethrow it without retrying.
        CallSiteLinkage linked = CallSiteLinkage.LINKAGES.get(0);
        if (linked == null) try {
            linked = keep(0, site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
        } catch (LinkageError ex) {
            linked = keep(0, null, ex);
        }
        try {
            // invokeExact needs the call to match (int, long) String exactly; the String cast and
            // primitive arguments supply that type, and any mismatch throws
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw pass(ex);
        }
    }

    private static String linkClassB(int index, long key) {
        // Same scheme as linkClassA using cell 2.
        CallSiteLinkage linked = CallSiteLinkage.LINKAGES.get(2);
        if (linked == null) try {
            linked = keep(2, site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
        } catch (LinkageError ex) {
            linked = keep(2, null, ex);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw pass(ex);
        }
    }

    private static String linkDelimiter(int index, long key) {
        // Same scheme using cell 3; cell 1 holds the bootstrap handle, which together fill all
        // four LINKAGES cells.
        CallSiteLinkage linked = CallSiteLinkage.LINKAGES.get(3);
        if (linked == null) try {
            linked = keep(3, site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
        } catch (LinkageError ex) {
            linked = keep(3, null, ex);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw pass(ex);
        }
    }

    // Resolved by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Applies two further XOR constants to the caller's key, so the key a call site passes is
        // not used directly.
        long derivedKey = key ^ 0x17L ^ 0xd254bc404cf8b456L;
        // A null slot means the string has not been decoded yet; after the first success, calls
        // return the cached String without touching the cipher.
        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            // Initialise the algorithms
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoder1.decodeMessage("", (byte) 83, 70));
            }
            // Split the 64-bit key into 8 bytes
            byte[] buffer = new byte[8];
            // Same big-endian byte split as initStrings.
            buffer[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                buffer[i] = (byte) (derivedKey << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(buffer);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            // Initialise decryption cipher
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), ivSpec);
            // Run operations and store
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    /**
     * Caches the bootstrap MethodHandle in cell 1. A ReflectiveOperationException is converted by
     * failure into a LinkageError so it can be stored and rethrown like any other link failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.LINKAGES.get(1);
        if (linked == null) try {
            linked = keep(1, MethodHandles.lookup().findStatic(CommandFilter2.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException ex) {
            linked = keep(1, null, failure(ex));
        } catch (LinkageError ex) {
            linked = keep(1, null, ex);
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameters of bootstrap below: a Lookup, a name and a MethodType, returning
        // Object.
        Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Finds a static method of this class, adapts it with asType to the requested type, and wraps
     * it in a MutableCallSite. Any failure becomes a RuntimeException whose message includes the
     * requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CommandFilter2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decodeString("", (byte) 33, 65),
                            CommandFilter2.class.getClassLoader()))
                    .asType(type));
        }
        catch (Exception ex) {
            throw new RuntimeException(ErrorText.decodeString("", (byte) 33, 66) + name
                    + ErrorDetailText.decodeText("", (byte) 33, 68) + type.toString(), ex);
        }
    }

    private static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
        // compareAndSet writes only into an empty cell, so the first stored outcome wins.
        // Returning the cell's contents, not the new record, makes every caller agree on it.
        CallSiteLinkage.LINKAGES.compareAndSet(cell, null, new CallSiteLinkage(value, error));
        return CallSiteLinkage.LINKAGES.get(cell);
    }

    /**
     * Calls the bootstrap with the lookup, name and type, and requires a CallSite whose target
     * type equals the requested type. Errors pass through unchanged and other throwables become
     * BootstrapMethodError, as invokedynamic linking does.
     */
    private static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
            Object site = bootstrap.invokeWithArguments(arguments);
            if (!(site instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
            return site;
        } catch (Error error) {
            throw error;
        } catch (Throwable ex) {
            throw new BootstrapMethodError(ex);
        }
    }

    private static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
            // Requires a Lookup as the first of at least two parameters; the identity handle on
            // arguments[2] then casts the bootstrap result to that class.
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error error) {
            throw error;
        } catch (Throwable ex) {
            throw new BootstrapMethodError(ex);
        }
    }

    /**
     * Declared to return RuntimeException so callers can write throw pass(ex); sneakyThrow always
     * throws.
     */
    private static RuntimeException pass(Throwable ex) { throw sneakyThrow(ex); }

    private static LinkageError failure(ReflectiveOperationException ex) {
        // A LinkageError cause is returned as is; otherwise later checks override earlier ones, so
        // a NoSuchMethodException with no cause yields a NoSuchMethodError caused by that
        // exception.
        if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
        LinkageError out = new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException) out = new IllegalAccessError(ex.getMessage());
        if (ex instanceof NoSuchMethodException) out = new NoSuchMethodError(ex.getMessage());
        if (ex instanceof NoSuchFieldException) out = new NoSuchFieldError(ex.getMessage());
        out.initCause(ex.getCause() == null ? ex : ex.getCause());
        return out;
    }

    /**
     * Immutable record holding either a linked value or the LinkageError from linking; get
     * rethrows the stored error on every call.
     */
    private static final class CallSiteLinkage {
        private static final AtomicReferenceArray<CallSiteLinkage> LINKAGES = new AtomicReferenceArray<>(4);
        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        private Object get() {
            if (error != null) throw error;
            return value;
        }
    }
}
