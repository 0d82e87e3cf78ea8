/*
 * Adapts a Velocity ProxyServer to the PlayerManager interface: players are wrapped through
 * ProxyPlayer and PlayerWrapper, and plugin queries read the proxy's plugin manager. One text
 * value is held encrypted; the static initializer fills the table, and getAllRecords reaches the
 * plain text through linkedDecrypt. That method links a MutableCallSite once through the bootstrap
 * c, whose target a decrypts with DES and caches the result. Link results, good or failed, are
 * kept in LinkageCell slots, so later calls reuse them instead of linking again.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.proxy.ProxyServer;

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
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class VelocityPlatform implements PlayerManager {

    /**
     * Lazily filled cache of plain strings, indexed the same way as encryptedStrings.
     */
    private static String[] decryptedStrings;
    /**
     * xorKey and xorSeed are only used XORed together as the key argument passed to linkedDecrypt.
     */
    private static long xorKey = Long.reverse(2594073385365405696L);
    private final PluginBootstrap pluginBootstrap;
    private static int startIndex = (0 >>> 57 | 0 << -57) & ~0;
    /**
     * decryptedCount and encryptedCount both evaluate to 1, so index 0 is the only valid entry in
     * either table.
     */
    private static int decryptedCount = 65536 >>> 144 | 65536 << -144;
    private final ProxyServer proxy;
    private static int fallbackIndex = Integer.reverse(0);
    private static String[] encryptedStrings;
    private static long xorSeed = Long.reverse(2671470854380661669L);
    private final BotCheckHandler platformContext;
    private static int encryptedCount = Integer.reverse(Integer.MIN_VALUE);
    private static long cipherSeed;

    static {
        // Both arrays must exist before initStrings writes into encryptedStrings, which is why
        // they are created first.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    @Override
    public CommandLifecycle getSession(CommandHandler<?> commandHandler) {
        // A new wrapper is made on each call; nothing is cached.
        return new PlayerWrapper(proxy, commandHandler);
    }

    @Override
    public AntiBotPlayer getPlayerByUuid(UUID uuid) {
        // Returns null when no player with this UUID is connected.
        return proxy.getPlayer(uuid).map(this::getPlayer).orElse(null);
    }

    // Bootstrap for the call site; links to the static method named "a".
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // findStatic resolves the target from a descriptor decoded at run time, and asType
            // adapts it to the type the caller asked for; any failure is wrapped with the
            // requested name and type in the message.
            return new MutableCallSite(lookup.findStatic(VelocityPlatform.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStringsC.decode("\u00df\u0101\u0103\u00e3\u0107\u0126\u011e\u0134\u0120\u00ef\u012d\u0123\u0131\u012b\u00f4\u0119\u013b\u013a\u0132\u0138\u0132\u0107", (byte)28, 65), VelocityPlatform.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(StringCipherG.decode("\u011a\u0127\u0126\u00e9\u0129\u0125\u0120\u0129\u0134\u0123\u00f0\u0123\u0131\u0138\u012e\u0128\u0136\u013c\u00f8\u048e\u0474\u0482\u0491\u0483\u0493\u048d\u0486\u048a\u010d", (byte)28, 66) + string + DescriptorDecoder2.decode("\u00f1", (byte)28, 65) + methodType.toString(), exception);
        }
    }

    @Override
    public boolean hasPlayer(String string) {
        // Despite the name, this asks the plugin manager whether a plugin with the given id is
        // loaded.
        return this.proxy.getPluginManager().isLoaded(string);
    }

    @Override
    public AntiBotPlayer getPlayerByName(String string) {
        return ProxyPlayer.fromName(this.pluginBootstrap, this.proxy, string);
    }

    @Override
    public AntiBotPlayer getPlayer(Object object) {
        return ProxyPlayer.wrap(this.pluginBootstrap, this.proxy, object);
    }

    @Override
    public BotCheckHandler getSettings() {
        return this.platformContext;
    }

    // Fills the encrypted string table; only the first entry is set.
    private static void initStrings() {
        try {
            cipherSeed = -6497334297792395100L;
            long l = cipherSeed ^ 0x109894abf59900c7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)(10 + 58), (byte)69, (byte)(76 + 7), (byte)(30 + 17), (byte)(44 + 23), (byte)(29 + 37), (byte)(64 + 3), (byte)(40 + 7), (byte)(13 + 67), (byte)(62 + 13), (byte)(54 + 13), (byte)(53 + 30), (byte)(41 + 12), (byte)80, (byte)(76 + 21), (byte)(10 + 90), (byte)(45 + 55), (byte)(92 + 13), (byte)(106 + 4), (byte)(52 + 51)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(55 + 13), (byte)69, (byte)83}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            int n = 1;
            while (n < 8) {
                // Shifting left by 8n and then right by 56 isolates byte n counted from the top,
                // so byArray holds the long in big-endian order as the eight DES key bytes.
                byArray[n] = (byte)(l << n * 8 >>> 56);
                ++n;
            }
            // Mode 2 is Cipher.DECRYPT_MODE, paired with a fixed eight-byte IV.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            int n2 = 1;
            n = 0;
            // n2 is 1, so the body runs once with n equal to 0 and the other cases are never
            // reached.
            while (n < n2) {
                switch (n) {
                    case 0: {
                        encryptedStrings[0] = DescriptorDecoder2.decrypt("\u054c\u0572\u0574\u0566\u0598\u0577\u057a\u058f\u0577\u058b\u055c\u0562", (byte)94, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = EncodedStringTable5.decode("\u0570\u0567\u0585\u0593\u0595\u0565\u0550\u0598\u0590\u0568\u0589\u0579\u0570\u055d\u05a1\u0590\u0571\u0596\u0581\u059e\u0586\u05a6\u056d\u056e", (byte)94, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = ChannelIdentifierFactory.decode("\u0549\u04fb\u0527\u0522\u0505\u0545\u0520\u052e\u0528\u0541\u050e\u053e\u0522\u0544\u0513\u0542\u0515\u0549\u0558\u0548\u0539\u055b\u0522\u0523", (byte)94, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringCipherI.decode("\u01ae\u016e\u01a7\u0180\u0174\u01ad\u0199\u018f\u01a9\u01bd\u01ac\u0183", (byte)94, 66);
                        break;
                    }
                }
                ++n;
            }
        }
        catch (Throwable throwable) {
            // rethrowUnchecked throws the original throwable unchanged, whether checked or not;
            // the throw keyword here only satisfies the compiler.
            throw VelocityPlatform.rethrowUnchecked(throwable);
        }
    }

    // Decrypts and caches entry n of the string table; found by name from the bootstrap method.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is mixed with two constants to form the key; through getAllRecords it
        // starts as xorSeed ^ xorKey.
        long l2 = l ^ 0x24L ^ 0x109894abf59900c7L;
        // Only the first call for an index decrypts, and later calls return the cached string; an
        // index of 1 or more overflows the one-slot table.
        if (decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte)(16 + 52), (byte)(26 + 43), (byte)83, (byte)(38 + 9), (byte)(33 + 34), (byte)(42 + 24), (byte)(39 + 28), (byte)(7 + 40), (byte)(73 + 7), (byte)(41 + 34), (byte)(52 + 15), (byte)(27 + 56), (byte)(32 + 21), (byte)80, (byte)(62 + 35), (byte)(2 + 98), (byte)(64 + 36), (byte)(46 + 59), (byte)(38 + 72), (byte)(72 + 31)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)(22 + 47), (byte)83}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(PoolTexts.decode("\u04c9\u04d6\u04d5\u0498\u04d8\u04d4\u04cf\u04d8\u04e3\u04d2\u049f\u04d2\u04e0\u04e7\u04dd\u04d7\u04e5\u04eb\u04a7\u083d\u0823\u0831\u0840\u0832\u0842\u083c\u0835\u0839", (byte)59, 68));
            }
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l2 >>> 56);
            int n2 = 1;
            while (n2 < 8) {
                byArray[n2] = (byte)(l2 << n2 * 8 >>> 56);
                ++n2;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text, which is decoded to bytes, decrypted and read back
            // as UTF-8.
            VelocityPlatform.decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    @Override
    public FileEntry[] getAllRecords() {
        Collection<PluginContainer> collection = this.proxy.getPluginManager().getPlugins();
        FileEntry[] fileEntryArray = new FileEntry[collection.size()];
        // startIndex is 0, so entries fill the array from the front in the plugin manager's
        // iteration order.
        int n = startIndex;
        for (PluginContainer file : collection) {
            PluginDescription pluginDescription = file.getDescription();
            // A plugin without a version gets decrypted table entry 0 instead, and a missing
            // source becomes null.
            fileEntryArray[n++] = new FileEntry(pluginDescription.getId(), pluginDescription.getVersion().orElse(VelocityPlatform.linkedDecrypt(fallbackIndex, xorSeed ^ xorKey)), pluginDescription.getAuthors(), pluginDescription.getSource().orElse(null));
        }
        return fileEntryArray;
    }

    @Override
    @Nullable
    public StringVault findDataByName(String string) {
        // Returns null when no plugin has this id; otherwise the name and version may each be
        // null.
        return this.proxy.getPluginManager().getPlugin(string).map(pluginContainer -> {
            PluginDescription pluginDescription = pluginContainer.getDescription();
            // The identity map widens the Optional so that the container itself can serve as the
            // fallback when the plugin has no instance.
            Object object = pluginContainer.getInstance().<Object>map(instance -> instance).orElse(pluginContainer);
            return new StringVault(pluginDescription.getName().orElse(null), pluginDescription.getVersion().orElse(null), object);
        }).orElse(null);
    }

    @Override
    public void reload() {
        // Shuts the proxy down; nothing here starts it again.
        this.proxy.shutdown();
    }

    @Override
    public <T> T getProxy() {
        // Unchecked cast: a T that does not fit the proxy fails only where the caller uses the
        // result.
        return (T)this.proxy;
    }

    @Override
    public Collection<AntiBotPlayer> getPlayers() {
        // Builds a new list of wrappers for the players connected at the moment of the call.
        return this.proxy.getAllPlayers().stream().map(this::getPlayer).collect(Collectors.toList());
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        // Generic erasure lets a checked throwable leave a method that declares none.
        throw (T) throwable;
    }

    // Links the call site once, then invokes its target.
    private static String linkedDecrypt(int n, long l) {
        // Slot 0 holds the linked call site; once it is set, later calls skip linking.
        LinkageCell linkageCell = LinkageCell.states.get(0);
        if (linkageCell == null) {
            try {
                // Runs the bootstrap c with this class's lookup, a name and the (int,long)String
                // type; a LinkageError is stored, so every later call throws that same error.
                linkageCell = LinkageCell.keep(0, LinkageCell.site(linkHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String shape, which site checked against the
            // target type and which the String cast and argument types here match.
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodHandle linkHandle() {
        // Slot 1 caches the handle to c; bootstrapType must match c's parameters or findStatic
        // fails.
        LinkageCell linkageCell = LinkageCell.states.get(1);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(VelocityPlatform.class, "c", bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are turned into LinkageErrors so the cell can store them and
                // rethrow them.
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkageCell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    // Holds a linked value or the error raised while linking it.
    private static final class LinkageCell {
        /**
         * Two slots: 0 for the call site and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> states = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        LinkageCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static LinkageCell keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet lets only the first cell for a slot stick, so a racing thread gets
            // back the winner's cell, not its own.
            states.compareAndSet(n, null, new LinkageCell(object, linkageError));
            return states.get(n);
        }

        Object get() {
            if (this.error != null) {
                // A failed link is rethrown on every access rather than retried.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments((Object[])objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // objectArray[2] is the requested MethodType, and a site whose target type differs
                // is rejected.
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Requires at least two parameters with a Lookup first; the result is then passed
                // through identity for the class given as the third argument.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments((Object[])objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as it is; otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError for anything else.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original cause when there is one, else the exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The same unchecked rethrow as rethrowUnchecked, used here for invocation failures.
            throw (T) throwable;
        }
    }
}
