/*
 * Hides a plugin's own commands from players and forces their execution through. The constructor
 * builds two four-entry sets from the lowercased plugin prefix and configured command name: hidden
 * entries are matched against command-tree node names sent to clients, and blocked entries are
 * matched against the first token of tab suggestions and executed commands. The token separator
 * for both comes from `a`, reached through a method handle that `CallSiteCell` links lazily on
 * first use and caches per slot. The static initializer must size the string tables before
 * `loadEncryptedStrings` fills them.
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
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CommandFilter implements VelocityRegistrable {

    private static int blockedCount;
    private static int namedSuffixChar;
    private static long keySeed;
    private static int hiddenCount;
    private static int firstBlockedIndex;
    private static int windowMask;
    /**
     * Character constants are stored as rotated or bit-reversed ints and cast to char in the
     * constructor, so their values are not visible as literals.
     */
    private static int prefixChar = 792 >>> 3 | 792 << ~3 + 1;
    private static int loopStart;
    private static int suffixChar = Integer.reverse(-973078528);
    private static int emptySize;
    private static int stepSize = Integer.reverse(1543503872);
    private static int suggestionSeparatorIndex;
    private static int expiryDuration = Integer.reverse(-973078528);
    private static long windowLength;
    private static int expiryMaskLow;
    private static int commandSeparatorIndex;
    private static int thirdHiddenIndex;
    private static int thirdSlashChar;
    private static int fourthSlashChar;
    private static int secondSlashChar;
    private static long commandSeed;
    /**
     * Cache for `a`, indexed like `encryptedStrings`; a null slot means that string has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int secondBlockedIndex;
    private static int fourthHiddenIndex;
    private static int fourthBlockedIndex;
    private static int firstSlashChar;
    private static int checkFlag;
    private static long windowSeed;
    private static int secondHiddenIndex;
    private static int copyStart;
    private static int firstHiddenIndex;
    /**
     * Compared against node names in the client command tree.
     */
    private final Set<String> hiddenCommands;
    private static int thirdBlockedIndex;
    private static long commandLength;
    private static int loggedFlag;
    private static int ignoredFlag;
    /**
     * Compared against the first token of tab suggestions and executed commands.
     */
    private final Set<String> blockedCommands;
    /**
     * Base64 ciphertexts that `a` decodes and deciphers on demand.
     */
    private static String[] encryptedStrings;

    static {
        // Java masks int shift distances to five bits, so for example `>>> 109` acts as `>>> 13`
        // and `~109 + 1` (that is -109) as a left shift by 19.
        emptySize = 475136 >>> 109 | 475136 << ~109 + 1;
        namedSuffixChar = 402653187 >>> 155 | 402653187 << ~155 + 1;
        hiddenCount = Integer.reverse(536870912);
        firstHiddenIndex = (0 >>> 55 | 0 << -55) & ~0;
        secondHiddenIndex = Integer.reverse(Integer.MIN_VALUE);
        thirdHiddenIndex = (67108864 >>> 25 | 67108864 << -25) & ~0;
        fourthHiddenIndex = (6291456 >>> 85 | 6291456 << ~85 + 1) & ~0;
        blockedCount = (4 >>> 32 | 4 << -32) & ~0;
        firstBlockedIndex = (0 >>> 0 | 0 << -0) & ~0;
        firstSlashChar = 385024 >>> 13 | 385024 << -13;
        secondBlockedIndex = (8388608 >>> 151 | 8388608 << -151) & ~0;
        secondSlashChar = (2013265921 >>> 155 | 2013265921 << -155) & ~0;
        thirdBlockedIndex = Integer.reverse(1073741824);
        thirdSlashChar = (98566144 >>> 181 | 98566144 << ~181 + 1) & ~0;
        fourthBlockedIndex = Integer.reverse(-1073741824);
        fourthSlashChar = Integer.reverse(-201326592);
        commandSeparatorIndex = 0 >>> 181 | 0 << -181;
        commandSeed = Long.reverse(-3377081711864258540L);
        commandLength = Long.reverse(1441151880758558720L);
        loopStart = (0 >>> 176 | 0 << -176) & ~0;
        copyStart = (0 >>> 133 | 0 << -133) & ~0;
        checkFlag = Integer.reverse(0);
        suggestionSeparatorIndex = Integer.reverse(Integer.MIN_VALUE);
        windowSeed = Long.reverse(-3377081711864258540L);
        windowLength = Long.reverse(1441151880758558720L);
        windowMask = Integer.reverse(0);
        expiryMaskLow = 0 >>> 68 | 0 << ~68 + 1;
        loggedFlag = Integer.reverse(1073741824);
        ignoredFlag = Integer.reverse(1073741824);
        // Both tables must exist before `loadEncryptedStrings` runs, or its writes would hit null
        // arrays.
        decryptedStrings = new String[loggedFlag];
        encryptedStrings = new String[ignoredFlag];
        loadEncryptedStrings();
    }

    /**
     * Both prefix and name are lowercased with `Locale.ENGLISH` so the later case-insensitive
     * lookups do not depend on the server's default locale.
     */
    public CommandFilter(VelocityAntiBot plugin) {
        String prefix = plugin.getPrefix().toLowerCase(Locale.ENGLISH);
        String name = plugin.getConfiguration().getCommandSettings().getCommandName().toLowerCase(Locale.ENGLISH);
        // Four forms are built: bare prefix, prefix plus name, and a namespaced variant of each,
        // joining the prefix twice around a separator character.
        String plainCommand = prefix + (char) prefixChar;
        String namedCommand = prefix + name + (char) suffixChar;
        String namespacedCommand = prefix + (char) stepSize + prefix + (char) expiryDuration;
        String namespacedNamedCommand = prefix + (char) emptySize + prefix + name + (char) namedSuffixChar;
        String[] hidden = new String[hiddenCount];
        hidden[firstHiddenIndex] = plainCommand;
        hidden[secondHiddenIndex] = namedCommand;
        hidden[thirdHiddenIndex] = namespacedCommand;
        hidden[fourthHiddenIndex] = namespacedNamedCommand;
        this.hiddenCommands = WrappedSet.of(hidden);
        // the same commands, prefixed with a slash
        String[] blocked = new String[blockedCount];
        blocked[firstBlockedIndex] = (char) firstSlashChar + plainCommand;
        blocked[secondBlockedIndex] = (char) secondSlashChar + namedCommand;
        blocked[thirdBlockedIndex] = (char) thirdSlashChar + namespacedCommand;
        blocked[fourthBlockedIndex] = (char) fourthSlashChar + namespacedNamedCommand;
        this.blockedCommands = WrappedSet.of(blocked);
    }

    /**
     * Runs early so suggestions are removed before later listeners see the list.
     */
    @Subscribe(order = PostOrder.EARLY)
    public void onTabComplete(TabCompleteEvent event) {
        event.getSuggestions().removeIf(suggestion -> {
            // `checkFlag` is zero, so blank suggestions return false and are kept.
            if (suggestion.trim().isEmpty()) return checkFlag != 0;
            // `String.split` treats the separator as a regex; both lookups here and in
            // `isAllowedServerCommand` pass the same key, because the seed and length fields hold
            // identical literals, and differ only in the index.
            String[] splittedCommand = suggestion.split(getFirstDecryptedString(suggestionSeparatorIndex, windowSeed ^ windowLength));
            // Split can return an empty array when the text consists only of separator matches;
            // `expiryMaskLow` is zero, so such suggestions are kept.
            if (splittedCommand.length > 0) {
                String cmdName = splittedCommand[windowMask].toLowerCase(Locale.ENGLISH);
                return blockedCommands.contains(cmdName);
            }
            return expiryMaskLow != 0;
        });
    }

    @Subscribe(order = PostOrder.EARLY)
    public void onPlayerAvailableCommands(PlayerAvailableCommandsEvent event) {
        // Removing children from the root node keeps the client from offering or highlighting
        // these commands at all.
        event.getRootNode().getChildren().removeIf(child -> {
            String cmdName = child.getName().toLowerCase(Locale.ENGLISH);
            return hiddenCommands.contains(cmdName);
        });
    }

    /**
     * `LAST` lets this handler overwrite any denial set by earlier listeners; non-matching
     * commands keep whatever result they already had.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onCommandExecute(CommandExecuteEvent event) {
        if (isAllowedServerCommand(event.getCommand())) {
            event.setResult(CommandExecuteEvent.CommandResult.allowed());
        }
    }

    /**
     * Returns true only when the first token, lowercased, is one of the blocked forms; blank input
     * falls through to `copyStart`, which is zero, so it yields false.
     */
    private boolean isAllowedServerCommand(String command) {
        if (!command.trim().isEmpty()) {
            String[] splittedCommand = command.split(getSecondDecryptedString(commandSeparatorIndex, commandSeed ^ commandLength));
            if (splittedCommand.length > 0) {
                // transform all cmd to lower case
                String cmdName = splittedCommand[loopStart].toLowerCase(Locale.ENGLISH);
                return blockedCommands.contains(cmdName);
            }
        }
        return copyStart != 0;
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The two XORs turn the caller's key into the cipher key; a different key at a call site
        // decrypts to garbage or throws `BadPaddingException`.
        key ^= 0x28L;
        key ^= 0x1bf0fb336cc91f29L;
        // Only the first call per index decrypts; later calls return the cached string.
        if (decryptedStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(DecoderStringC4.unscramble("", (byte) 3, 69));
            }
            // Splits the 64-bit key big-endian into eight bytes: key 0x0102030405060708 gives
            // bytes 01, 02, … 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Decodes Base64 first, then deciphers and reads the plaintext as UTF-8.
            decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[idx];
    }

    // Fills the table of encrypted strings
    private static void loadEncryptedStrings() {
        try {
            // Derives an eight-byte DES key the same way as `a`, although only the table entries
            // below are written here.
            keySeed = 2884339347447628939L;
            long d = keySeed ^ 0x1bf0fb336cc91f29L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (d >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (d << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With `start` at 1 the loop body runs with `ix` of 0, so case 0 supplies both table
            // slots.
            int start = 1;
            for (int ix = 0; ix < start; ix++) {
                switch (ix) {
                    case 0:
                        encryptedStrings[0] = CipherTextProvider.decode("", (byte) 124, 65);
                        encryptedStrings[1] = StringDecoderC.unmask("", (byte) 124, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringCipherM.decipher("", (byte) 124, 66);
                        encryptedStrings[1] = CipherTextSupplier.decipher("", (byte) 124, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = ConfigStringDecoder.decipher("", (byte) 124, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherTextSource.decode("", (byte) 124, 65);
                        break;
                }
            }
        } catch (Throwable e) {
            // Any failure, checked or not, propagates out of the static initializer and so
            // prevents the class from loading.
            throw rethrow(e);
        }
    }

    /**
     * The unchecked cast lets a checked exception escape without being declared; the
     * `RuntimeException` return type only lets callers write `throw rethrow(e)`.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Bootstrap that links the string call sites to the decryption method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Wraps the resolved static method, adapted to the requested type, in a `MutableCallSite`
        // so callers can invoke it via `getTarget()`.
        try {
            return new MutableCallSite(lookup.findStatic(CommandFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStringDecoder.unmask("", (byte) 126, 68),
                            CommandFilter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The message includes the call-site name and type to identify which link failed.
            throw new RuntimeException(StringDecoderC.decode("", (byte) 126, 65) + name
                    + MessageStringDecoder.unscramble("", (byte) 126, 69) + type.toString(), e);
        }
    }

    private static String getFirstDecryptedString(int index, long key) {
        // Slot 0 of `CallSiteCell.cells` caches this call site; slot 1 holds the bootstrap handle
        // and slot 2 the second call site.
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // `invokeExact` needs the static signature to match the target type exactly;
            // `siteType()` is (int, long) to String, which `site` checks during linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same lazy linking as `getFirstDecryptedString` but cached in slot 2, so the two lookups do
     * not share a call site.
     */
    private static String getSecondDecryptedString(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method once and stores either the handle or the converted linkage
     * error in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(CommandFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // `failure` maps the reflective exception to the matching `LinkageError` so it can
                // be stored and rethrown through `get`.
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the (Lookup, String, MethodType) to Object signature that `bootstrap` declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Holds a linked call site or method handle, or the error raised while linking it
    private static final class CallSiteCell {

        /**
         * Three slots, one per cached link; entries are set once and never cleared.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        /**
         * Exactly one of `value` and `error` is meant to be non-null for each cell that `keep`
         * stores.
         */
        CallSiteCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * `compareAndSet` keeps only the first cell stored in a slot; a losing racer reads back
         * and returns the winner's cell, so all callers share one result.
         */
        static CallSiteCell keep(final int slot, final Object site, final LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteCell(site, error));
            return cells.get(slot);
        }

        Object get() {
            // Cached errors are rethrown on every access rather than once.
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Invokes a bootstrap whose first parameter is a `Lookup` and casts the result through an
         * identity handle of the class in `args[2]`; any other bootstrap shape raises
         * `BootstrapMethodError`.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));

                throw new BootstrapMethodError();

            } catch (final Error error) {
                throw error;

            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                // `args` is (lookup, name, type), forwarded as the bootstrap's three arguments.
                final Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();

                // The target type must equal the requested `MethodType` exactly, which
                // `invokeExact` in the getters relies on.
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();

                return site;

            } catch (final Error error) {
                throw error;

            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            // A `LinkageError` cause is returned as is; otherwise the exception type selects the
            // closest error, defaulting to `IncompatibleClassChangeError`.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();

            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // The cause is preserved, falling back to the reflective exception itself when it has
            // none.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer `rethrow`, used so getters can `throw` whatever
         * `invokeExact` raised without wrapping it.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
