/*
 * Watches player and console command events and checks whether a command's first word names one of
 * this plugin's own commands, which are built at construction from the plugin name and a
 * configured command name. Both event handlers share one check, onServerCommand, and on a match
 * they set the event's cancelled state from a flag. String constants such as the split pattern and
 * class names are kept encrypted; the static initializer fills encryptedStrings, and each linkSite
 * method reaches the caching decryptor a through a call site that the bootstrap method builds on
 * first use. Linkage stores each linked handle, or its linking error, in an atomic array, so each
 * slot is linked at most once. accept registers further sinks, fed with the unprefixed command
 * set, when named classes are present.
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

/**
 * Nearly all static ints and longs below are indexes, sizes, characters or key parts that the
 * static initializer computes; instance state is limited to the two final command sets.
 */
public class BlockedCommandListener implements AntiBotListener {
    private static long lookupKey2;
    private static int lookupMask1;
    private static int prefixChar4;
    private static int commandSlot3;
    private static long lookupKey1;
    private static int commandSlot1;
    private static int suffixChar4;
    private static int prefixedSlot3;
    private static int notBlockedFlag;
    private static int commandCount;
    /**
     * Cache of decrypted strings, indexed like encryptedStrings; a null slot means that string has
     * not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static long lookupMask2;
    private static int lookupIndex2;
    private static int prefixedSlot2;
    /**
     * Command words with their leading prefix character, compared against the first token of
     * incoming commands.
     */
    private final Set<String> prefixedCommands;
    private static int emptyArgs1;
    private static int emptySinks2;
    private static int prefixChar1;
    private static int prefixedSlot4;
    private static long splitKey;
    private static int prependedChar;
    private static int suffixChar3;
    private static int prefixChar3;
    private static int commandSlot2;
    private static long stringKeySeed;
    private static int consoleCancelFlag;
    private static int commandPrefixChar;
    private static int commandSlot4;
    private static int splitIndex;
    private static int prefixChar2;
    private static int separatorChar1;
    private static long splitMask;
    private static int separatorChar2;
    /**
     * The same four command names without the prefix character, handed to the sinks registered in
     * accept.
     */
    private final Set<String> plainCommands;
    private static int prefixedSlot1;
    private static int playerCancelFlag;
    private static int emptySinks1;
    private static int encryptedCount;
    private static int lookupIndex1;
    private static int suffixChar2;
    private static int firstWordIndex;
    private static int emptyArgs2;
    private static int decryptedCount;
    /**
     * Base64 ciphertexts that a decrypts; filled once by loadEncryptedStrings during class
     * initialization.
     */
    private static String[] encryptedStrings;
    private static int firstCharIndex;
    private static int suffixChar1 = Integer.reverse(-973078528);
    private static int prefixedCount;

    // Constants are kept in computed form (bit rotations and reversals)
    static {
        suffixChar2 = Integer.reverse(-973078528);
        // (x >>> n | x << -n) rotates x right by n, and ~n + 1 equals -n. Java keeps only the low
        // five bits of an int shift count, so 157 acts as 29. The trailing & ~0 changes nothing.
        separatorChar1 = (1073741831 >>> 157 | 1073741831 << -157) & ~0;
        suffixChar3 = Integer.reverse(-973078528);
        separatorChar2 = (-1610612733 >>> 220 | -1610612733 << ~220 + 1) & ~0;
        suffixChar4 = (50688 >>> 41 | 50688 << ~41 + 1) & ~0;
        commandCount = (1048576 >>> 18 | 1048576 << -18) & ~0;
        commandSlot1 = (0 >>> 179 | 0 << ~179 + 1) & ~0;
        commandSlot2 = Integer.reverse(Integer.MIN_VALUE);
        commandSlot3 = 1 >>> 63 | 1 << ~63 + 1;
        commandSlot4 = Integer.reverse(-1073741824);
        prefixedCount = (4194304 >>> 116 | 4194304 << ~116 + 1) & ~0;
        prefixedSlot1 = 0 >>> 50 | 0 << ~50 + 1;
        prefixChar1 = Integer.reverse(-201326592);
        prefixedSlot2 = 1 >>> 160 | 1 << -160;
        prefixChar2 = 24064 >>> 105 | 24064 << ~105 + 1;
        prefixedSlot3 = 128 >>> 70 | 128 << ~70 + 1;
        prefixChar3 = Integer.reverse(-201326592);
        prefixedSlot4 = 12288 >>> 12 | 12288 << ~12 + 1;
        prefixChar4 = Integer.reverse(-201326592);
        lookupIndex1 = 0 >>> 246 | 0 << -246;
        lookupMask1 = Integer.reverse(-1);
        // Long.reverse and Integer.reverse reverse the bit order of the whole value, so the stored
        // literal is the mirror image of the value actually used.
        lookupKey1 = Long.reverse(178849874080727520L);
        emptyArgs1 = (0 >>> 58 | 0 << -58) & ~0;
        emptySinks1 = Integer.reverse(0);
        lookupIndex2 = 536870912 >>> 29 | 536870912 << ~29 + 1;
        lookupKey2 = Long.reverse(-7315139905863777824L);
        lookupMask2 = Long.reverse(-7493989779944505344L);
        emptyArgs2 = (0 >>> 201 | 0 << -201) & ~0;
        emptySinks2 = Integer.reverse(0);
        playerCancelFlag = (0 >>> 28 | 0 << -28) & ~0;
        consoleCancelFlag = Integer.reverse(0);
        firstCharIndex = (0 >>> 138 | 0 << -138) & ~0;
        commandPrefixChar = (197132288 >>> 54 | 197132288 << ~54 + 1) & ~0;
        prependedChar = (6160384 >>> 145 | 6160384 << ~145 + 1) & ~0;
        splitIndex = 1 >>> 63 | 1 << -63;
        splitKey = Long.reverse(-7315139905863777824L);
        splitMask = Long.reverse(-7493989779944505344L);
        firstWordIndex = Integer.reverse(0);
        notBlockedFlag = 0 >>> 84 | 0 << -84;
        decryptedCount = (25165824 >>> 23 | 25165824 << -23) & ~0;
        encryptedCount = 1610612736 >>> 61 | 1610612736 << ~61 + 1;
        // Both arrays must exist before loadEncryptedStrings runs, because it writes into
        // encryptedStrings and a later reads from both arrays.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        loadEncryptedStrings();
    }

    /**
     * MONITOR priority makes this handler run after all other priorities have handled the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // The cancelled state is set to whether playerCancelFlag is non-zero, and only when the
        // command matches.
        if (onServerCommand(event.getMessage())) {
            event.setCancelled(playerCancelFlag != 0);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onConsoleCommand(ServerCommandEvent event) {
        // The instanceof test guards setCancelled at run time; the cast to Object lets the check
        // compile whatever the event's declared type is.
        if ((Object) event instanceof Cancellable && onServerCommand(event.getCommand())) {
            event.setCancelled(consoleCancelFlag != 0);
        }
    }

    /**
     * Returns true only when the first word, normalised to carry the command prefix, is in
     * prefixedCommands; in every other case it returns whether notBlockedFlag is non-zero.
     */
    private boolean onServerCommand(String message) {
        if (!message.isEmpty()) {
            // Input that does not start with the command prefix character, such as console input,
            // gets prependedChar added, so both sources reach the same lookup form.
            if (message.charAt(firstCharIndex) != commandPrefixChar) {
                message = (char) prependedChar + message;
            }
            // String.split treats the decrypted separator as a regular expression and drops
            // trailing empty pieces, so input made only of separators yields an empty array.
            String[] split = message.split(linkSite0(splitIndex, splitKey ^ splitMask));
            if (split.length > 0) {
                // Locale.ENGLISH keeps lower-casing independent of the server's default locale;
                // for example "HELLO" always becomes "hello".
                String command = split[firstWordIndex].toLowerCase(Locale.ENGLISH);
                return prefixedCommands.contains(command);
            }
        }
        return notBlockedFlag != 0;
    }

    // Decrypts and caches an encrypted string; looked up by name from the bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two fixed values, so the same index can be decrypted only
        // with the matching key.
        long derivedKey = key ^ 0x19L ^ 0xcb91388c1f3198a8L;
        // Decryption runs once per index, and later calls return the cached string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(FailureStrings.decodeName("",
                        (byte) 16, 70));
            }
            // Unpacks the 64-bit key big-endian into eight bytes: shifting left by i*8 and then
            // right by 56 isolates byte i, so 0x0102030405060708 gives 01, 02 … 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the initialisation vector is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8; an index outside the
            // arrays throws ArrayIndexOutOfBoundsException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Runs once from the static initializer and fills encryptedStrings. Any failure is rethrown
     * unchecked, which aborts class initialization.
     */
    private static void loadEncryptedStrings() {
        try {
            stringKeySeed = 540763126269140569L;
            // This builds and initialises a cipher the same way a does, but the loop below never
            // uses it.
            long key = stringKeySeed ^ 0xcb91388c1f3198a8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count fixed at 1, the loop performs only case 0, which fills slots 0 to 2.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderC.decodeEntry("",
                                (byte) 24, 69);
                        encryptedStrings[1] = StringDecoderC2.decodeText("",
                                (byte) 24, 66);
                        encryptedStrings[2] = ChatStrings.decodeText("",
                                (byte) 24, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderU.decodeString("",
                                (byte) 24, 65);
                        encryptedStrings[1] = TextStrings.decodeValue("",
                                (byte) 24, 68);
                        encryptedStrings[2] = StringDecoderU.decodeName("",
                                (byte) 24, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderH2.decodeValue("",
                                (byte) 24, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherStrings.decodeValue("",
                                (byte) 24, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions escape the static initializer without declaring them.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class, with a name built
     * from bytes and a decoded descriptor, adapted by asType to the requested call type. Any
     * lookup failure becomes a RuntimeException naming the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BlockedCommandListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decodeValue("",
                    (byte) 123, 68), BlockedCommandListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.decodeValue("",
                    (byte) 123, 68) + name + MessageStrings.decodeString("", (byte) 123, 65)
                    + type.toString(), e);
        }
    }

    /**
     * Derives four command spellings from the lower-cased plugin name and configured command name:
     * short and long, each also in a form with a separator prefix. The slot constants must be
     * distinct indexes below each array size, or entries are overwritten or the writes throw.
     */
    public BlockedCommandListener(BukkitBootstrap bukkitBootstrap) {
        String baseName = bukkitBootstrap.getName2().toLowerCase(Locale.ENGLISH);
        String extraName = bukkitBootstrap.getScheduler().getSettings().getCommandName()
                .toLowerCase(Locale.ENGLISH);
        String shortCommand = baseName + (char) suffixChar1;
        String longCommand = baseName + extraName + (char) suffixChar2;
        String namespacedShortCommand = baseName + (char) separatorChar1 + baseName + (char) suffixChar3;
        String namespacedLongCommand = baseName + (char) separatorChar2 + baseName + extraName + (char) suffixChar4;
        String[] commands = new String[commandCount];
        commands[commandSlot1] = shortCommand;
        commands[commandSlot2] = longCommand;
        commands[commandSlot3] = namespacedShortCommand;
        commands[commandSlot4] = namespacedLongCommand;
        // plainCommands and prefixedCommands hold the same four names, differing only by the
        // leading prefix character.
        plainCommands = WrappedSet.of(commands);
        String[] prefixed = new String[prefixedCount];
        prefixed[prefixedSlot1] = (char) prefixChar1 + shortCommand;
        prefixed[prefixedSlot2] = (char) prefixChar2 + longCommand;
        prefixed[prefixedSlot3] = (char) prefixChar3 + namespacedShortCommand;
        prefixed[prefixedSlot4] = (char) prefixChar4 + namespacedLongCommand;
        prefixedCommands = WrappedSet.of(prefixed);
    }

    @Override
    public void accept(Object o) {
        AntiBotListener.super.accept(o);
        BukkitBootstrap bukkitBootstrap = (BukkitBootstrap) o;
        // Each sink is registered only if the class whose name is decrypted here can be found.
        if (ClassFinder.hasClass(linkSite1(lookupIndex1 & lookupMask1, lookupKey1), new String[emptyArgs1])) {
            bukkitBootstrap.register(new AliasCommandSink(plainCommands),
                    new Sink[emptySinks1]);
        }
        if (ClassFinder.hasClass(linkSite2(lookupIndex2, lookupKey2 ^ lookupMask2), new String[emptyArgs2])) {
            bukkitBootstrap.register(new TabCompleteListener(plainCommands),
                    new Sink[emptySinks2]);
        }
    }

    /**
     * The type parameter T is inferred as an unchecked type at the call site, so any Throwable is
     * rethrown as is without being declared. The declared return type only lets callers write
     * throw, because the method always throws.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Lazily links a call site to the string decryption bootstrap
    private static String linkSite0(int index, long key) {
        // Cell 0 caches this site. Once a LinkageError is stored, every later call rethrows that
        // same error instead of retrying.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) returning String, which is what
            // decryptType describes, so the casts and argument types here must not change.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap method handle that all three linkSite methods share. A
     * reflective failure is converted into a matching LinkageError so that it is stored like one.
     */
    private static MethodHandle linkHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(BlockedCommandListener.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap method's parameters (Lookup, String, MethodType), with Object as the
     * return type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as linkSite0, cached in cell 2, and used for the first class name checked in
     * accept.
     */
    private static String linkSite1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme, cached in cell 3, and used for the second class name checked in accept.
     */
    private static String linkSite2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One linking result, holding either a value or the LinkageError that replaces it.
     */
    private static final class Linkage {
        /**
         * Four slots: 0, 2 and 3 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a cell. Racing threads then all read
            // back that one stored result, even if theirs was discarded.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Follows invokedynamic linking rules: the result must be a CallSite whose target type
         * equals the requested type in arguments[2]. Errors pass through unchanged, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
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

        /**
         * Requires a bootstrap that takes at least two parameters, the first being a Lookup, and
         * treats arguments[2] as the expected class. The identity handle then casts the
         * bootstrap's result to that class.
         */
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

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error:
         * NoSuchMethodException becomes NoSuchMethodError, and anything unmatched becomes
         * IncompatibleClassChangeError.
         */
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
            // The cause is the original exception's cause if it has one, otherwise the exception
            // itself. For example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError caused by that exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Works like rethrowUnchecked, passing failures from invokeExact through without wrapping
         * them.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
