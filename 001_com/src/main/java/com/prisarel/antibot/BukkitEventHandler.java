/*
 * Adapts a Bukkit plugin bootstrap to the EventRegistry interface: most methods return a new
 * adapter built around the plugin or its server, and the rest forward lifecycle calls to it. Text
 * used in log lines, server info and errors is kept as Base64 ciphertext. It becomes readable only
 * through per-wrapper call sites, linked lazily, whose target is the static method a; a decrypts
 * with a key built through DESKeySpec and caches the result by index. The static initializer must
 * size both string arrays and fill the ciphertext table before any wrapper runs. verifyDescription
 * compares the plugin description's name, authors and website against decrypted expected values,
 * logging each mismatch.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Instances hold only the plugin reference; all decryption tables, keys and linked call sites are
 * static and shared by every instance.
 */
final class BukkitEventHandler implements EventRegistry {

    /**
     * Base64 ciphertext per string index, written once by initEncodedStrings during class
     * initialization and read by a.
     */
    private static final String[] encodedStrings ;

    /**
     * Decrypted text per index; an entry stays null until a first decrypts it, after which later
     * calls return the stored string without touching the cipher.
     */
    private static final String[] decodedCache ;

    /**
     * Set once by the constructor; almost every interface method delegates to this bootstrap or to
     * its loader or server.
     */
    final BukkitAntiBotBootstrap plugin;

    /**
     * String indices and the flag values verifyDescription returns through; the initializers
     * written here run before the static block, which assigns the remaining fields.
     */
    private static int
    errorIndex = Integer.reverse(1073741824),
    verifyFlags = Integer.reverse(0),
    prefixIndex, suffixIndex, versionPrefixIndex = (0 >>> 150 | 0 << -150) & ~0, serverVersionIndex = Integer.reverse(Integer.MIN_VALUE), warnIndex, authorMask, authorIndex, nameMismatchFlag, authorMismatchFlag, websiteIndex, websitePrefixIndex, websiteSuffixIndex, decodedCacheSize, encodedCount, websiteMismatchFlag;

    /**
     * Key parts for the decrypt wrappers. Most call sites pass the XOR of an A and a B field, so
     * the key a receives is that combination rather than either field; the single-field keys are
     * passed as they are.
     */
    private static long prefixKeyA, prefixKeyB, suffixKeyA, suffixKeyB, errorKey = Long.reverse(4638970161211997721L), versionKey = Long.reverse(4638970161211997721L), serverVersionKeyA = Long.reverse(-4296171499491066343L), serverVersionKeyB = Long.reverse(-8935141660703064064L), warnKeyA, warnKeyB, authorKey, websiteKeyA, websiteKeyB, websitePrefixKey, websiteSuffixKeyA, websiteSuffixKeyB, cipherSeed;

    static {
        prefixIndex = Integer.reverse(-1073741824);
        prefixKeyA = Long.reverse(-4296171499491066343L);
        prefixKeyB = Long.reverse(-8935141660703064064L);
        suffixIndex = 2048 >>> 41 | 2048 << -41;
        suffixKeyA = Long.reverse(-4296171499491066343L);
        suffixKeyB = Long.reverse(-8935141660703064064L);
        nameMismatchFlag = 524288 >>> 243 | 524288 << -243;
        authorIndex = Integer.reverse(-1610612736);
        authorMask = -1 >>> 100 | -1 << -100;
        authorKey = Long.reverse(4638970161211997721L);
        warnIndex = Integer.reverse(1610612736);
        warnKeyA = Long.reverse(-4296171499491066343L);
        warnKeyB = Long.reverse(-8935141660703064064L);
        authorMismatchFlag = Integer.reverse(Integer.MIN_VALUE);
        websiteIndex = Integer.reverse(-536870912);
        websiteKeyA = Long.reverse(-4296171499491066343L);
        websiteKeyB = Long.reverse(-8935141660703064064L);
        websitePrefixIndex = Integer.reverse(268435456);
        websitePrefixKey = Long.reverse(4638970161211997721L);
        websiteSuffixIndex = Integer.reverse(-1879048192);
        websiteSuffixKeyA = Long.reverse(-4296171499491066343L);
        websiteSuffixKeyB = Long.reverse(-8935141660703064064L);
        websiteMismatchFlag = (2048 >>> 235 | 2048 << ~235 + 1) & ~0;
        decodedCacheSize = (-2147483646 >>> 62 | -2147483646 << -62) & ~0;
        encodedCount = (1073741825 >>> 125 | 1073741825 << -125) & ~0;
        // Both arrays must exist before initEncodedStrings writes into encodedStrings; calling it
        // earlier would hit a null array during class initialization.
        decodedCache = new String[decodedCacheSize];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }

    // Links a call site to the static string decryptor "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the found handle to the caller's requested type, so a type mismatch fails
        // here and is wrapped below rather than at invocation; the MutableCallSite holds that
        // handle as its target.
        try {
            return new MutableCallSite(lookup.findStatic(BukkitEventHandler.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoder.decode("", (byte)121, 67), BukkitEventHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is reported with the requested name and type
            // appended, and the original exception is kept as the cause.
            throw new RuntimeException(StringDecoderC.decodeToken("", (byte)121, 70) + name + ErrorMessageDecoder.decodeValue("", (byte)121, 69) + type.toString(), e);
        }
    }

    @Override
    public ConfigAccessor getCommandManager() {
        // Each call builds a new adapter; nothing is cached, so separate callers never share an
        // instance.
        return new CommandManagerAdapter(this.plugin);
    }

    @Override
    public ResultCallback getTaskScheduler() {
        // Like the other getters, returns a fresh object per call.
        return new BungeeChannelRegistrar(this.plugin);
    }

    @Override
    public TaskScheduler2 getDescription() {
        // Built from the plugin's loader, not from the bootstrap itself.
        return new AntiBotScheduler(this.plugin.getBukkitLoader());
    }

    @Override
    public void shutdown() {
        // Shutdown is handled entirely by the bootstrap's core shutdown.
        this.plugin.shutdownCore();
    }

    @Override
    public boolean verifyDescription(final String expectedName) {
        // flags starts from verifyFlags, and each failed check overwrites it instead of combining
        // bits. The result therefore reflects only the last failing check: a website mismatch
        // decides over an author mismatch, which decides over a name mismatch.
        int flags = verifyFlags;
        PluginDescriptionFile description = this.plugin.getBukkitLoader().getDescription();
        // Exact, case-sensitive comparison; the log line puts the loader's own name between a
        // decrypted prefix and suffix.
        if (!description.getName().equals(expectedName)) {
            Logger3.log(decryptPrefix(prefixIndex, prefixKeyA ^ prefixKeyB) + this.plugin.getBukkitLoader().getName() + decryptSuffix(suffixIndex, suffixKeyA ^ suffixKeyB));
            flags = nameMismatchFlag;
        }

        // The decrypted author must appear in the authors list; authorIndex is masked with
        // authorMask before it is used as the index.
        if (!description.getAuthors().contains(decryptAuthor(authorIndex & authorMask, authorKey))) {
            Logger3.log(decryptWarning(warnIndex, warnKeyA ^ warnKeyB));
            flags = authorMismatchFlag;
        }

        // A null website skips this check, so a description without a website is never flagged
        // here; when a website is present, the logged message includes it.
        if (description.getWebsite() != null && !description.getWebsite().equals(decryptWebsite(websiteIndex, websiteKeyA ^ websiteKeyB))) {
            Logger3.log(decryptWebsitePrefix(websitePrefixIndex, websitePrefixKey) + description.getWebsite() + decryptWebsiteSuffix(websiteSuffixIndex, websiteSuffixKeyA ^ websiteSuffixKeyB));
            flags = websiteMismatchFlag;
        }

        // Only the lowest bit of the surviving flag value decides the answer.
        return (flags & 1) != 0;
    }

    @Override
    public FileLocator[] getListeners() {
        // The bootstrap creates the array, so its length and contents are decided there.
        return this.plugin.newTaskArray();
    }

    @Override
    public PlayerRegistry getServerAccess() {
        Server server = this.plugin.getServer();
        // The console sender is wrapped together with its server before the adapter receives it.
        return new BukkitPlatformAdapter(server, ConsoleSenderWrapper.wrap(server, server.getConsoleSender()));
    }

    @Override
    public BotSession getServerInfo() {
        Server server = this.plugin.getServer();
        // The third field is built by joining a decrypted piece, the Bukkit API version, a second
        // decrypted piece and the full server version; Environment.detect runs again on every
        // call.
        return new BotSession(server.getName(), server.getVersion(), decryptVersionPrefix(versionPrefixIndex, versionKey) + server.getBukkitVersion() + decryptVersionMiddle(serverVersionIndex, serverVersionKeyA ^ serverVersionKeyB) + server.getVersion(), ProtectionMode.defaultMode, Environment.getInstance().detect());
    }

    @Override
    public void reload() {
        // Reload is delegated unchanged.
        this.plugin.reload();
    }

    @Override
    public void enable() {
        // Enabling reloads the plugin's tasks rather than calling a separate enable hook.
        this.plugin.reloadTasks();
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with fixed constants; the bytes of the resulting 64-bit seed
        // become the cipher key.
        long seed = key ^ 33L ^ 0xd730da5a40de88bfL;
        // Only the first call for an index sets up a cipher and decrypts. The index must lie
        // within both arrays and point to a filled ciphertext entry; otherwise an array or
        // null-pointer exception results.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Provider lookup failures are replaced by a RuntimeException with a decrypted
                // message and no cause attached.
                throw new RuntimeException(StringDecoder2.decode("", (byte)82, 67));
            }

            byte[] keyBytes = new byte[8];
            // Key bytes run from most to least significant. For seed 0x0102030405060708, position
            // 1 shifts left 8 and then right 56, giving 0x02, so the array ends as 01 02 03 04 05
            // 06 07 08.
            keyBytes[0] = (byte)((int)(seed >>> 56));

            for (int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte)((int)(seed << position * 8 >>> 56));
            }

            // DESKeySpec reads the first eight key bytes; the IV is eight zero bytes, so a given
            // index and key always decrypt to the same text.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8. Checked exceptions from
            // doFinal leave a unchanged and reach the wrapper's caller through pass.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedCache[index];
    }

    @Override
    public ConfigAccessor getEventBus() {
        // A new listener over the current server is created on each call.
        return new PlayerSessionListener(this.plugin.getServer());
    }

    @Override
    public void verifyIntegrity() {
        try {
            // The other singletons are touched only when the plugin state supports this version.
            // Calling their static accessors initializes their classes now, so an initialization
            // failure shows up here rather than later.
            if (PluginState.create().supports(PluginState.knownVersionQuebec)) {
                PluginState.create();
                PlayerVerifier.getInstance();
                MessageSender2.getInstance();
                Environment.getInstance();
                PreloadEnum.values();
                PacketSender2.noOp();
            }

            // Runs whether or not the version check passed.
            ServerCompat.setScheduler(this.plugin);
        } catch (Throwable e) {
            // Every Throwable, Errors included, is wrapped with a decrypted message; if that
            // decryption itself fails, its exception escapes instead.
            throw new RuntimeException(decryptError(errorIndex, errorKey), e);
        }
    }

    @Override
    public void stopTasks() {
        // Stopping tasks is left entirely to the bootstrap.
        this.plugin.stopTasks();
    }

    @Override
    public MessageCodec getConfig() {
        // The codec receives this handler rather than the plugin.
        return new BukkitMessageCodec(this);
    }

    public BukkitEventHandler(BukkitAntiBotBootstrap plugin) {
        this.plugin = plugin;
    }

    private static void initEncodedStrings() {
        try {
            // Key derivation mirrors a, most significant seed byte first, with a zero IV; here the
            // seed is cipherSeed XOR the same constant a uses, without a's extra XOR with 33.
            cipherSeed = -7458324504335940061L;
            long seed = cipherSeed ^ 0xd730da5a40de88bfL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(seed >>> 56));

            for (int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte)((int)(seed << position * 8 >>> 56));
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The round number selects the switch case to run; round 0 fills entries 0 to 9 of
            // encodedStrings.
            int rounds = 1;

            for (int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = CipherStringsD.decodeEntry("", (byte)3, 68);
                        encodedStrings[1] = StringDecoderEta.decodeEntry("", (byte)3, 68);
                        encodedStrings[2] = StringDecoder01.decodeBlock("", (byte)3, 66);
                        encodedStrings[3] = StringDecoder2.decodeToken("", (byte)3, 70);
                        encodedStrings[4] = StringDecoder14.decodeToken("", (byte)3, 70);
                        encodedStrings[5] = StringDecoder2.decodeBlock("", (byte)3, 66);
                        encodedStrings[6] = LookupStrings.decode("", (byte)3, 67);
                        encodedStrings[7] = Base64Decoder.decodeValue("", (byte)3, 69);
                        encodedStrings[8] = LookupStrings.decodeValue("", (byte)3, 69);
                        encodedStrings[9] = StringDecoderD.decodeBlock("", (byte)3, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderD.decodeText("", (byte)3, 65);
                        encodedStrings[1] = Base64Decoder.decodeValue("", (byte)3, 69);
                        encodedStrings[2] = ErrorMessageDecoder.decodeBlock("", (byte)3, 66);
                        encodedStrings[3] = CipherStringsD.decodeBlock("", (byte)3, 66);
                        encodedStrings[4] = ErrorMessageDecoder.decodeEntry("", (byte)3, 68);
                        encodedStrings[5] = StringDecryptorD.decodeToken("", (byte)3, 70);
                        encodedStrings[6] = Base64Decoder.decodeText("", (byte)3, 65);
                        encodedStrings[7] = LookupStrings.decodeValue("", (byte)3, 69);
                        encodedStrings[8] = StringDecoderEta.decodeEntry("", (byte)3, 68);
                        encodedStrings[9] = ChunkStringDecoder.decodeToken("", (byte)3, 70);
                        break;
                    case 2:
                        encodedStrings[0] = ErrorMessages.decodeBlock("", (byte)3, 66);
                        break;
                    case 4:
                        encodedStrings[0] = MessageDecoder.decodeToken("", (byte)3, 70);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the failure unchanged, checked or not. Because this runs during class
            // initialization, the JVM wraps a non-Error throwable in ExceptionInInitializerError,
            // and later uses of the class then fail.
            throw rethrow(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler allows a checked
     * exception to be thrown without being declared. The erased cast does nothing at runtime, and
     * the return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }

    private static String decryptPrefix(int index, long key) {
        // Cell 0 caches this wrapper's call site. The first caller links it through the bootstrap
        // handle, and a linkage failure is cached as well, so later calls rethrow that error
        // instead of linking again.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the static types to be exactly (int, long) returning String, which
            // the arguments and the String cast supply.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Anything thrown by the target, including checked exceptions from a, propagates
            // unwrapped.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle shared by all wrappers, which use cells 0 and 2 to 10;
        // every number must stay distinct.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        1, MethodHandles.lookup().findStatic(BukkitEventHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError so they can be cached and
                // rethrown like linkage errors.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, the shape bootstrap declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) returning String; site rejects a linked target of any other type, so this must
     * match a's parameters.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as decryptPrefix, using cell 2.
     */
    private static String decryptSuffix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; verifyDescription searches the authors list for its result.
     */
    private static String decryptAuthor(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4; the text is logged on an author mismatch.
     */
    private static String decryptWarning(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5; compared with the description's website.
     */
    private static String decryptWebsite(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptWebsitePrefix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; ends the website mismatch log line.
     */
    private static String decryptWebsiteSuffix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptVersionPrefix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9; placed between the Bukkit version and the server version in getServerInfo.
     */
    private static String decryptVersionMiddle(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10; provides the message for the exception thrown by verifyIntegrity.
     */
    private static String decryptError(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Holds a lazily linked value, or the error raised while linking it.
    private static final class CallSiteLinkage {
        /**
         * Eleven cells, each set at most once: one for the bootstrap handle and one call site per
         * wrapper.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(11);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps whichever result arrives first. A thread that loses the race
            // drops its own result and returns the winner's, so all callers share one call site or
            // one error.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A cached linkage failure is rethrown on every access, always as the same error
                // object.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    // arguments[2] is the requested MethodType; a call site whose target has any
                    // other type is rejected before it can be cached.
                    if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                        return made;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap with at least two parameters whose first is a Lookup. The
                // result goes through an identity handle for the class in arguments[2], which
                // casts it to that class or unboxes it for a primitive.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is rather than wrapped again.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                // The default is IncompatibleClassChangeError; the later instanceof tests replace
                // it with a closer match, such as NoSuchMethodError for NoSuchMethodException.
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

                // The cause is the exception's own cause when it has one, otherwise the exception
                // itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same unchecked throw as rethrow; it lets the wrappers rethrow whatever invokeExact
         * raised without declaring Throwable.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T)thrown;
        }
    }

}
