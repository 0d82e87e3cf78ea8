/*
 * Recognises commands addressed to this module by their first word and, on matching player or
 * console commands, sets the event's cancelled flag from a static field. The constructor derives
 * the accepted words from the context name and every Alias label, and accept registers matchers
 * for them with the CommandContext. The split pattern and the strings accept tests come from
 * linkStringA, linkStringB and linkStringC, which link a call site once and then call through it
 * into a. That method decrypts a slot of encryptedStrings, which the static initializer must fill
 * before any lookup.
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
import java.util.HashSet;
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

import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class CommandFilter2 implements Module {

    private static final int matchFlag;
    private static final int noMatchFlag;

    private static final long splitKeyA;
    private static final int splitIndex;
    private static final long splitKeyB;

    private static final int slashChar;
    private static final int commandPrefixChar;
    private static final int labelIndex;
    private static final int zeroIndex;
    private static final int emptyResult;
    private static final int playerCancel;
    private static final int serverCancel;
    private static final int labelPrefixChar;

    private static final int joinChar;
    /**
     * Only initStrings writes this field; a takes a parameter of the same name, so its reads never
     * see this value.
     */
    private static long decryptKey;
    private static final int separatorChar;
    private static final int prefixChar = (-1946157055 >>> 58 | -1946157055 << ~58 + 1) & ~0;
    private static final int startIndex;
    private static final int aliasSeedA;
    private static final int aliasSeedB;
    private static final int hashSeedC;
    private static final int hashSeedA;
    private static final int loopBound;
    private static final long decryptSeed;
    private static final int registerCount;
    private static final int registerIndexA;
    private static final int hashSeedB;
    private static final long decryptSeedB;
    private static final int moduleLength;
    private static final int registerIndexB;

    /**
     * Cache for a, indexed like encryptedStrings; a null slot means not yet decrypted.
     */
    private static final String[] decodedStrings;
    private static final String[] encryptedStrings;
    private static final int encryptedCount;
    private static final int stringCount;

    /**
     * Lower-cased context name; every variant and label begins with it.
     */
    private final String name;
    private final Set<String> commandVariants;
    private final Set<String> commandLabels;

    static {
        joinChar = Integer.reverse(1543503872);
        separatorChar = Integer.reverse(-973078528);
        startIndex = (0 >>> 146 | 0 << ~146 + 1) & ~0;
        aliasSeedA = -2147483599 >>> 159 | -2147483599 << ~159 + 1;
        aliasSeedB = Integer.reverse(1543503872);
        hashSeedC = 415236096 >>> 150 | 415236096 << -150;
        hashSeedA = Integer.reverse(0);
        loopBound = Integer.reverse(-1);
        decryptSeed = Long.reverse(1168204296710637346L);
        registerCount = Integer.reverse(0);
        registerIndexA = Integer.reverse(0);
        hashSeedB = Integer.reverse(Integer.MIN_VALUE);
        decryptSeedB = Long.reverse(1168204296710637346L);
        moduleLength = (0 >>> 10 | 0 << ~10 + 1) & ~0;
        registerIndexB = (0 >>> 185 | 0 << ~185 + 1) & ~0;
        playerCancel = 0 >>> 150 | 0 << ~150 + 1;
        serverCancel = 0 >>> 81 | 0 << -81;
        emptyResult = Integer.reverse(0);
        zeroIndex = Integer.reverse(0);
        commandPrefixChar = 6160384 >>> 145 | 6160384 << -145;
        slashChar = Integer.reverse(-201326592);
        splitIndex = Integer.reverse(1073741824);
        splitKeyA = Long.reverse(-3299366533640894686L);
        splitKeyB = Long.reverse(-4467570830351532032L);
        labelIndex = 0 >>> 39 | 0 << -39;
        matchFlag = Integer.reverse(Integer.MIN_VALUE);
        noMatchFlag = Integer.reverse(0);
        labelPrefixChar = 24064 >>> 201 | 24064 << ~201 + 1;
        stringCount = (393216 >>> 113 | 393216 << ~113 + 1) & ~0;
        encryptedCount = Integer.reverse(-1073741824);
        decodedStrings = new String[stringCount];
        encryptedStrings = new String[encryptedCount];
        // An exception thrown here leaves the class unusable, since it surfaces as an
        // ExceptionInInitializerError.
        initStrings();
    }

    /**
     * Tests only the first whitespace-free token of the message; the rest of the command line is
     * ignored.
     */
    private boolean isPluginCommand(String message) {
        if (message.isEmpty()) {
            return emptyResult != 0;
        }

        // A message not starting with commandPrefixChar gets slashChar in front, so console input
        // and player input reach the same label form.
        if (message.charAt(zeroIndex) != commandPrefixChar) {
            message = (char)slashChar + message;
        }
        // The split pattern is resolved on every call through the call site in cell 0; after the
        // first call a returns it from cache.
        String[] commandArgs = message.split(linkStringA(splitIndex, splitKeyA ^ splitKeyB));
        // The length check covers String.split returning an empty array when every character of
        // the message matches the pattern; the English locale keeps lower-casing stable under
        // locales such as Turkish. The answer is the low bit of matchFlag or noMatchFlag.
        return commandArgs.length > 0 && commandLabels.contains(commandArgs[labelIndex].toLowerCase(Locale.ENGLISH)) ?
                (matchFlag & 1) != 0 : (noMatchFlag & 1) != 0;
    }

    /**
     * MONITOR handlers run after all other priorities, so the value written here is the one left
     * on the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (isPluginCommand(event.getMessage())) {
            event.setCancelled(playerCancel != 0);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerCommand(ServerCommandEvent event) {
        // The instanceof test guards the cast; it is false for an event that does not implement
        // Cancellable.
        if (event instanceof Cancellable && isPluginCommand(event.getCommand())) {
            ((Cancellable) event).setCancelled(serverCancel != 0);
        }
    }

    /**
     * Bootstrap for the string call sites: it finds a static method of this class by a name built
     * from bytes and a descriptor from ErrorStringDecoder, then adapts it with asType to the
     * requested type. A MutableCallSite is returned because Linkage.site accepts only a CallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            MethodHandle methodHandle = lookup.findStatic(CommandFilter2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorStringDecoder.resolve("", (byte)64, 68), CommandFilter2.class.getClassLoader()));
            return new MutableCallSite(methodHandle.asType(methodType));
        } catch (Exception e) {
            // The message adds the requested name and type, so a failed link can be traced to its
            // call site.
            throw new RuntimeException(HintStringDecoder.restore("", (byte)64, 70) + name + MethodNameStrings.decode("", (byte)64, 65) + methodType.toString(), e);
        }
    }

    @Override
    public void accept(Object obj) {
        // The interface's default behaviour runs before any registration here.
        Module.super.accept(obj);
        // A ClassCastException follows if the argument is not a CommandContext.
        CommandContext ctx = (CommandContext) obj;

        // Whether the variant matcher is registered depends on StringMatcher.matches for a string
        // resolved through the call site in cell 2.
        if (StringMatcher.matches(linkStringB(hashSeedA & loopBound, decryptSeed), new String[registerCount])) {
            ctx.register(new CommandMatcher(name, commandVariants), new MessageKey[registerIndexA]);
        }

        // Same test as above, but through cell 3; it decides whether the label matcher, with the
        // slash-form labels, is registered.
        if (StringMatcher.matches(linkStringC(hashSeedB, decryptSeedB), new String[moduleLength])) {
            ctx.register(new LabelMatcher(name, commandLabels), new MessageKey[registerIndexB]);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap method looks this method up by name.
    private static String a(int index, long decryptKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The parameter, not the static field, is mixed with two constants, so each caller's key
        // gives a different cipher key.
        long key = decryptKey ^ 67 ^ 0x107F6CC6BBE79E9DL;
        // Decryption runs once per index; later calls return the cached string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CaptchaLogStringDecoder.resolve("", (byte)72, 68));
            }
            // Key bytes come out most significant first: for key 0x0102030405060708, shifting left
            // by i*8 and then right by 56 gives 01, 02 up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // DESKeySpec reads the first eight bytes of the array, which is exactly eight bytes
            // long here.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot must hold Base64 text; a slot never filled by initStrings is null and makes
            // the decode call fail.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void initStrings() {
        try {
            // Sets the static field once, during class initialization.
            decryptKey = 4963988555535903819L;
            long key = decryptKey ^ 0x107F6CC6BBE79E9DL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With a bound of 1 only case 0 runs, so slots 0 to 2 are filled and encryptedCount
            // must be at least 3.
            int arrayLength = 1;
            for (int i = 0; i < arrayLength; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoder10.unpack("", (byte)44, 69);
                        encryptedStrings[1] = DescriptorDecoder.decrypt("", (byte)44, 67);
                        encryptedStrings[2] = DescriptorDecoder.decode("", (byte)44, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = BootstrapErrorSuffix.restore("", (byte)44, 70);
                        encryptedStrings[1] = MethodNameStrings.restore("", (byte)44, 70);
                        encryptedStrings[2] = StringDecoderE.decrypt("", (byte)44, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder06.decode("", (byte)44, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder10.unpack("", (byte)44, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked ones included, instead of
            // wrapping it.
            throw rethrow(thrown);
        }
    }

    /**
     * Builds two variants from the name alone and, for each alias from startIndex onward, two more
     * that insert its lower-cased label. The HashSet drops repeats, so an alias label that yields
     * an existing variant adds nothing.
     */
    public CommandFilter2(CommandContext ctx) {
        this.name = ctx.getName().toLowerCase(Locale.ENGLISH);

        Set<String> variants = new HashSet<>();
        variants.add(name + (char)prefixChar);
        variants.add(name + (char)joinChar + name + (char)separatorChar);

        Alias[] alias = Alias.values();
        for (int i = startIndex, length = alias.length; i < length; ++i) {
            String aliasName = alias[i].getLabel().toLowerCase(Locale.ENGLISH);
            variants.add(name + aliasName + (char)aliasSeedA);
            variants.add(name + (char)aliasSeedB + name + aliasName + (char)hashSeedC);
        }
        this.commandVariants = SetUtil.wrap(variants);

        // Labels are the variants with labelPrefixChar in front; isPluginCommand compares the
        // first token of a message against these.
        this.commandLabels = SetUtil.wrap(variants.stream()
                .map(str -> (char)labelPrefixChar + str)
                .collect(Collectors.toSet()));
    }

    /**
     * Generic rethrow: the unchecked cast to T lets a checked exception escape without a throws
     * clause. The RuntimeException return type lets callers write throw so the compiler sees the
     * path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Resolves the string through the bootstrap call site, linked on first use.
    private static String linkStringA(int index, long key) {
        // Cell 0 belongs to this method only; a lost race in Linkage.keep still returns the stored
        // entry, so every thread uses one call site.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A linking error is stored, so later calls rethrow it from get rather than link
                // again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String; the int and long arguments and
            // the String cast give it, and Linkage.site has already checked the target's type
            // against siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle that all three string call sites share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(CommandFilter2.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure becomes a LinkageError so it can be stored and rethrown
                // like one.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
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

    /**
     * Same as linkStringA but with its own cell, 2, so each caller has a separate call site.
     */
    private static String linkStringB(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Same as linkStringA but cached in cell 3.
     */
    private static String linkStringC(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    // Caches each linked call site, or the error that linking raised.
    private static final class Linkage {
        /**
         * Four cells: 0, 2 and 3 for the call sites, 1 for the bootstrap handle; a null cell means
         * not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored entry; the return value is whatever the cell holds,
         * which may differ from the entry just made.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on each call, so a failed link fails the same way every
         * time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Arguments are lookup, name and type, so arguments[2] is the MethodType the call site's
         * target must equal.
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
         * Later instanceof checks override earlier ones, and IncompatibleClassChangeError stays
         * for other reflective exceptions. The new error's cause is the exception's own cause if
         * it has one, else the exception.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
