/*
 * Adapts a Velocity ProxyServer to the NameResolver interface: player lookups go through
 * VelocityPlayer.findPlayer, plugin queries read the proxy's plugin manager, and reset shuts the
 * proxy down. entries turns each loaded plugin into a ConnectionEntry and takes a fallback version
 * string from lookupString. lookupString links a MutableCallSite once through the bootstrap method
 * c and keeps the call site and the bootstrap handle in the two cells of CallSiteLinkage. The
 * static initializer must run first: it sizes the one-slot arrays decryptedCache and
 * encryptedStrings and fills slot 0 through initTables, which method a later Base64-decodes,
 * decrypts with a DES key and caches.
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
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class VelocityPlatform implements NameResolver {

    final ProxyServer proxy;
    final StringHandler settings;

    public VelocityPlatform(ProxyServer proxy, StringHandler settings) {
        this.proxy = proxy;
        this.settings = settings;
    }

    @Override
    public StringHandler getHandler() {
        return settings;
    }

    /**
     * XORed with seedKey in entries to form the input from which a derives its DES key.
     */
    static long keyMask = Long.reverse(-7926335344172072960L);
    static String[] decryptedCache;
    static int cacheCapacity;
    /**
     * Integer.MIN_VALUE has only the top bit set, so reversing it gives 1 and encryptedStrings
     * gets a single slot.
     */
    static int encryptedCount = Integer.reverse(Integer.MIN_VALUE);
    static String[] encryptedStrings = new String[encryptedCount];
    static {
        // Shift distances are taken mod 32, so 233 acts as 9 and -233 as 23. 512 >>> 9 is 1 and
        // 512 << 23 overflows to 0, so the OR is 1 and & ~0 keeps it. The cache therefore has one
        // slot, the same as encryptedStrings.
        cacheCapacity = (512 >>> 233 | 512 << -233) & ~0;
        decryptedCache = new String[cacheCapacity];
        // Runs only after both arrays exist, because initTables writes encryptedStrings[0].
        initTables();
    }

    /**
     * Static fields initialize in textual order, so this one is set after the static block;
     * initTables never reads it.
     */
    static long seedKey = Long.reverse(-959369001523546687L);
    /**
     * Reversing 0 gives 0, so entries fills its array from index 0.
     */
    static int pluginOffset = Integer.reverse(0);

    static void initTables() {
        try {
            // cipherKey is declared later without an initializer, so the value set here during
            // static initialization is not overwritten.
            cipherKey = -8957846594619312817L;
            long key = cipherKey ^ 0xFFADC7FF491E2C27L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (15 + 53), (byte) (37 + 32), (byte) (4 + 79), (byte) (18 + 29), (byte) (53 + 14), (byte) (22 + 44), 67, (byte) (33 + 14), 80, (byte) (61 + 14), (byte) (35 + 32), (byte) (20 + 63), (byte) (22 + 31), (byte) (79 + 1), (byte) (74 + 23), (byte) (74 + 26), (byte) (75 + 25), (byte) (73 + 32), (byte) (11 + 99), (byte) (21 + 82) }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, (byte) (14 + 69) }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // spread the 64-bit key over the eight DES key bytes
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by 8*i and then right by 56 isolates the i-th byte from the top;
                // for example, key 0x0102030405060708 yields keyBytes {1,2,3,4,5,6,7,8}.
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // initialize decrypt tables
            int count = 1;
            // count is 1, so the switch runs once with index 0 and stores the result of
            // StringDecoderF2.decode in slot 0, the only slot that a can read.
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringDecoderF2.decode("\u0539\u0529\u052c\u0530\u0560\u0545\u0534\u0555\u0521\u0561\u0564\u052f", (byte) 43, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder2.decodeEntry("\u0469\u049e\u0492\u048d\u048d\u04a9\u04a0\u047f\u048c\u04a8\u0494\u048b\u0497\u04b3\u04a6\u0495\u04c0\u04b7\u04bc\u049f\u04b8\u048c\u0489\u048a", (byte) 43, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderN2.decode("\u04a7\u046e\u049a\u0486\u046a\u04a0\u048f\u046c\u048a\u0476\u0473\u04ac\u049c\u04ab\u0477\u047a\u04a8\u048d\u0495\u049c\u047e\u04b5\u0498\u048e\u04c3\u0497\u04a1\u04a9\u049b\u04a6\u04a0\u04b7", (byte) 43, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecryptor8.decode("\u012b\u0107\u014b\u010e\u012a\u014b\u012f\u014a\u0136\u0117\u014a\u0144\u0144\u010d\u0159\u0130\u014a\u011c\u015b\u011f\u011c\u012b\u0128\u0129", (byte) 43, 65);
                        break;
                }
            }
        } catch (Throwable e) {
            // Passes any failure out of the static initializer unchanged, checked exceptions
            // included; the JVM then reports it as an initialization error of this class.
            throw rethrow(e);
        }
    }

    @Override
    public void reset() {
        // Stops the whole proxy, not just this plugin's state.
        proxy.shutdown();
    }

    /**
     * Shifting 0 by any distance gives 0, so the fallback version always uses table index 0.
     */
    static int versionOffset = 0 >>> 80 | 0 << ~80 + 1;

    @Override
    public ConnectionEntry[] entries() {
        Collection<PluginContainer> plugins = proxy.getPluginManager().getPlugins();
        ConnectionEntry[] entries = new ConnectionEntry[plugins.size()];
        int pluginIndex = pluginOffset;
        for (PluginContainer container : plugins) {
            PluginDescription description = container.getDescription();
            // pluginIndex starts at pluginOffset (0) and rises by one for each plugin, so the
            // array is filled in the collection's iteration order; this relies on the collection
            // still having the size read above.
            entries[pluginIndex++] = new ConnectionEntry(
                    description.getId(),
                    description.getVersion().orElse(lookupString(versionOffset, seedKey ^ keyMask)),
                    description.getAuthors(),
                    description.getSource().orElse(null)
            );
        }
        return entries;
    }

    // Decrypts the table entry at the given index once and caches it
    private static String a(int index, long input) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is the caller's input XORed with two constants; entries supplies seedKey ^
        // keyMask as that input.
        long key = input ^ 0x49L ^ 0xFFADC7FF491E2C27L;
        // No lock guards the cache, so two threads that miss at once may each decrypt before one
        // result is stored.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { (byte) (8 + 60), (byte) (52 + 17), (byte) (67 + 16), (byte) (45 + 2), (byte) (30 + 37), (byte) (11 + 55), (byte) (59 + 8), (byte) (29 + 18), 80, 75, (byte) (21 + 46), (byte) (79 + 4), (byte) (16 + 37), (byte) (14 + 66), (byte) (60 + 37), (byte) (23 + 77), (byte) (23 + 77), (byte) (42 + 63), (byte) (33 + 77), (byte) (76 + 27) }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, (byte) (23 + 60) }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Only failures to obtain the cipher or key factory are wrapped here; key, padding
                // and block errors from the later steps leave as the declared checked exceptions.
                throw new RuntimeException(ErrorMessages.decode("\u0136\u0143\u0142\u0105\u0145\u0141\u013c\u0145\u0150\u013f\u010c\u013f\u014d\u0154\u014a\u0144\u0152\u0158\u0114\u049d\u049d\u049f\u04ac\u048a\u048b\u04b5\u0480\u04af\u04a2\u04b0", (byte) 42, 65));
            }
            byte[] keyBytes = new byte[8];
            // spread the 64-bit key over the eight DES key bytes
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, then decrypted with a zero IV and read as UTF-8.
            // Both arrays have one slot, so any index other than 0 throws
            // ArrayIndexOutOfBoundsException.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    @Override
    public Collection<PlayerSender> getAll() {
        // Each online player is wrapped through resolve, so it goes through the same findPlayer
        // lookup as a single handle.
        return proxy.getAllPlayers().stream()
                .map(this::resolve)
                .collect(Collectors.toList());
    }

    @Override
    public TabCompleteSupport adapt(AbstractCheck<?> commandHandler) {
        return new AntiBotCommand2(proxy, commandHandler);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get3() {
        // The cast is unchecked, so a caller that asks for a type the proxy does not implement
        // gets ClassCastException at its own assignment.
        return (T) proxy;
    }

    @Override
    public PlayerSender resolve(Object handle) {
        return VelocityPlayer.findPlayer(proxy, handle);
    }

    @Override
    public boolean contains(String name) {
        // Matches by plugin id in the proxy's plugin manager.
        return proxy.getPluginManager().isLoaded(name);
    }

    @Override
    public PlayerSender find(String name) {
        return VelocityPlayer.findPlayer(proxy, name);
    }

    static long cipherKey;

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at run time and a checked exception escapes
        // undeclared. The RuntimeException return type lets callers write throw rethrow(e) so the
        // compiler treats that path as ending.
        throw (T) thrown;
    }

    // Calls the decryptor through a lazily linked call site
    private static String lookupString(int char0, long val) {
        // Cell 0 holds either the linked call site or the LinkageError from the first attempt, so
        // a failed link is rethrown on every later call instead of being retried.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError bootstrapError) {
                linked = CallSiteLinkage.keep(0, null, bootstrapError);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int,long)String; site has already
            // checked this against siteType.
            return (String) (((CallSite) linked.get()).getTarget()).invokeExact(char0, val);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Cell 0 caches the call site and cell 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored cell; a thread that loses the race gets the
            // winner's cell back, so every caller sees one result.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType, so a bootstrap that returns a site of
                // another type fails here rather than at invokeExact.
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters whose first is a Lookup, then
                // converts its result through an identity handle for the class in args[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }
        static LinkageError failure(ReflectiveOperationException nf) {
            // Later checks override earlier ones, so NoSuchFieldException becomes NoSuchFieldError
            // and any other type falls back to IncompatibleClassChangeError.
            if (nf.getCause() instanceof LinkageError) return (LinkageError) nf.getCause();
            LinkageError le = new IncompatibleClassChangeError(nf.getMessage());
            if (nf instanceof IllegalAccessException) le = new IllegalAccessError(nf.getMessage());
            if (nf instanceof NoSuchMethodException) le = new NoSuchMethodError(nf.getMessage());
            if (nf instanceof NoSuchFieldException) le = new NoSuchFieldError(nf.getMessage());
            le.initCause(nf.getCause() == null ? nf : nf.getCause());
            return le;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks up c with the type (Lookup, String, MethodType) returning Object, which is
                // the shape site invokes with three arguments.
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(VelocityPlatform.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException nf) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(nf));
            } catch (LinkageError bootstrapError) {
                linked = CallSiteLinkage.keep(1, null, bootstrapError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        Class<Object> retType = Object.class;
        return MethodType.methodType(retType, args);
    }

    private static MethodType siteType() {
        Class<?>[] args = new Class[] { int.class, long.class };
        Class<String> retType = String.class;
        return MethodType.methodType(retType, args);
    }

    // Bootstrap method for the decryptor call site
    static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by a byte-built name and a descriptor decoded by
            // StringDecoderJ2, then adapts it with asType to the type the call site asked for.
            return new MutableCallSite((
                    lookup.findStatic(
                            VelocityPlatform.class,
                            new String(new byte[] { 40 + 57 }, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoderJ2.decode("\u0163\u0185\u0187\u0167\u018b\u01aa\u01a2\u01b8\u01a4\u0173\u01b1\u01a7\u01b5\u01af\u0178\u019d\u01bf\u01be\u01b6\u01bc\u01b6\u018b", (byte) 94, 65), VelocityPlatform.class.getClassLoader())
                    )
            ).asType(type));
        } catch (Exception e) {
            // Any lookup failure is rethrown with the requested name and type added to the
            // message.
            throw new RuntimeException(StringDecoderF3.decode("\u019e\u01ab\u01aa\u016d\u01ad\u01a9\u01a4\u01ad\u01b8\u01a7\u0174\u01a7\u01b5\u01bc\u01b2\u01ac\u01ba\u01c0\u017c\u0505\u0505\u0507\u0514\u04f2\u04f3\u051d\u04e8\u0517\u050a\u0518\u0193", (byte) 94, 65) + name + StringDecoder2.decode("\u0175", (byte) 94, 65) + type.toString(), e);
        }
    }
}
