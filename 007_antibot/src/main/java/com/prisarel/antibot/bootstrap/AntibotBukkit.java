/*
 * Boots the anti-bot plugin on Bukkit. The constructor gives BukkitBootstrap a name and a
 * ModuleVerifier, then installs an AntiBotContext. reset() registers the player listener, rewrites
 * one setting in a YAML file in the server root and flushes the captcha session; when settings are
 * enabled it also picks which rule sets to verify from BotDetectionState and then refreshes
 * BotGuard. Every string the class uses comes from a 28-entry Base64 table that a(index, hash)
 * decrypts on first use, reached through call sites linked lazily into CallLinkage cells. The
 * static initializer must fill that table before building the three AntiBotRule constants, because
 * their constructor arguments already go through the decryptor.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BukkitLoader;
import com.prisarel.antibot.AntiBotContext;
import com.prisarel.antibot.BotGuard;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.ChatComponentWriter;
import com.prisarel.antibot.LookupStringDecoder;
import com.prisarel.antibot.StringDecoder17;
import com.prisarel.antibot.PacketInjector;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.ModuleVerifier;
import com.prisarel.antibot.CipherStringsDelta;
import com.prisarel.antibot.ConfigLoader;
import com.prisarel.antibot.PacketFactory;
import com.prisarel.antibot.BotDetectionState;
import com.prisarel.antibot.ConfigTextDecoder;
import com.prisarel.antibot.ClientSession2;
import com.prisarel.antibot.ChatMessageTable;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.CommandList;
import com.prisarel.antibot.CipherStringsTheta;
import com.prisarel.antibot.ResourceLocation;
import com.prisarel.antibot.TextDecoderC;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder5;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.PacketHandler2;
import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.BukkitBootstrap;
import com.prisarel.antibot.CredentialTexts;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.PlayerListener2;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.AntiBotRule;
import com.prisarel.antibot.StringDecoder8;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.EncryptedText;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.AntiBotUtil;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoder11;

import io.netty.channel.Channel;

import java.io.File;
import java.io.IOException;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class AntibotBukkit extends BukkitBootstrap implements ChannelBootstrap {

    /**
     * Rule set verified together with legacyStrings when the detection state's second value is
     * exactly 0; its four texts are table entries 16 to 19.
     */
    private static final ResourceLocation decodedStrings;

    /**
     * Rule set verified with decodedStrings when the second state value is 0; built from table
     * entries 20 to 23.
     */
    private static final ResourceLocation legacyStrings;

    /**
     * Rule set verified alone when the second state value is 1 or more, or when no detection state
     * is available; built from table entries 24 to 27.
     */
    private static final ResourceLocation encodedStrings3;

    /**
     * Seed assigned in initEncryptedStrings and XORed there with the same constant that a() uses.
     */
    private static long decodedCache;
    /**
     * Memo of decrypted texts by table index; null means that entry has not been decrypted yet.
     * Its length must match encryptedStrings.
     */
    private static String[] decryptCache;
    /**
     * Base64 ciphertexts indexed 0 to 27. Each index is read by exactly one accessor helper below,
     * so all 28 slots are in use.
     */
    private static String[] encryptedStrings;

    static {
        // Both arrays must exist and be filled before any AntiBotRule is built, because the rule
        // arguments call a() and it reads these arrays.
        decryptCache = new String[28];
        encryptedStrings = new String[28];
        initEncryptedStrings();
        // Each argument resolves through linkedString and then a(), so this single expression
        // triggers the first call-site linking for cells 0 and 2 to 4.
        decodedStrings = new AntiBotRule(
            decodedStringsFirst(16, 0xDF5FE83414CFC077L),
            decodedStringsSecond(17, 0xDF5FE83414CFC077L),
            decodedStringsThird(18, 0xDF5FE83414CFC077L),
            decodedStringsFourth(19, 0xDF5FE83414CFC077L),
            new EncryptedText[0]);
        legacyStrings = new AntiBotRule(
            legacyStringsFirst(20, 0xDF5FE83414CFC077L),
            legacyStringsSecond(21, 0xDF5FE83414CFC077L),
            legacyStringsThird(22, 0xDF5FE83414CFC077L),
            legacyStringsFourth(23, 0xDF5FE83414CFC077L),
            new EncryptedText[0]);
        encodedStrings3 = new AntiBotRule(
            encodedStringsFirst(24, 0xDF5FE83414CFC077L),
            encodedStringsSecond(25, 0xDF5FE83414CFC077L),
            encodedStringsThird(26, 0xDF5FE83414CFC077L),
            encodedStringsFourth(27, 0xDF5FE83414CFC077L),
            new EncryptedText[0]);
    }

    // Looked up by name from the call site bootstrap, so the name stays "a".
    private static String a(final int index, final long hash) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Every caller in this class passes the same hash, so all table entries are decrypted with
        // one shared key.
        final long decodedCacheKey = hash ^ 0x1bL ^ 0x4e1c70c4eb389542L;
        // A cached entry skips key setup and decryption entirely, so each index is decrypted at
        // most once once its result is stored.
        if (decryptCache[index] != null) {
            return decryptCache[index];
        } else {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key-factory provider turns into an unchecked
                // RuntimeException rather than the declared security exceptions.
                throw new RuntimeException(ErrorMessageDecoder.decodeA("", (byte) 102, 65));
            }
            // The loop lays the long out big-endian: byte i is (x << 8i) >>> 56. For x =
            // 0x0102030405060708 it yields {1, 2, 3, 4, 5, 6, 7, 8}, and DESKeySpec reads the
            // first eight bytes of that array.
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (decodedCacheKey >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKey[i] = (byte) (decodedCacheKey << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(rawKey);
            SecretKey key = secretKeyFactory.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // Base64 decoding runs before decryption. Malformed Base64 raises
            // IllegalArgumentException, and wrong key or padding surfaces as BadPaddingException
            // or IllegalBlockSizeException to the linked caller.
            byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index]));
            String decryptedText = new String(decrypted, StandardCharsets.UTF_8);
            // The plaintext is stored before returning, so later calls for this index return it
            // from the memo at the check above.
            decryptCache[index] = decryptedText;
            return decryptedText;
        }
    }

    /**
     * Runs once from the static initializer and fills encryptedStrings by index. It sets up a
     * cipher and key the same way a() does, and any failure escapes unchecked through rethrow.
     */
    private static void initEncryptedStrings() {
        try {
            decodedCache = -2350905170079006612L;
            final long decodedCacheKey = decodedCache ^ 0x4e1c70c4eb389542L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (decodedCacheKey >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKey[i] = (byte) (decodedCacheKey << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(rawKey);
            SecretKey key = secretKeyFactory.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            int length = 1;
            for (int i = 0; i < length; i++) {
                switch (i) {
                    case 0:
                        // Each slot must hold the ciphertext that matches the accessor helper
                        // using that index, for example slot 8 for configFileName and slot 21 for
                        // bootstrapName.
                        encryptedStrings[0] = ChatMessageTable.decodeD("", (byte) 124, 68);
                        encryptedStrings[1] = StringDecoder17.decodeF("", (byte) 124, 70);
                        encryptedStrings[2] = CredentialTexts.decodeF("", (byte) 124, 70);
                        encryptedStrings[3] = StringDecoderD.decodeA("", (byte) 124, 65);
                        encryptedStrings[4] = StringDecoder1.decodeD("", (byte) 124, 68);
                        encryptedStrings[5] = ConfigTextDecoder.decodeC("", (byte) 124, 67);
                        encryptedStrings[6] = CipherStringsDelta.decodeE("", (byte) 124, 69);
                        encryptedStrings[7] = StringDecoderJ.decodeB("", (byte) 124, 66);
                        encryptedStrings[8] = StringDecoder8.decodeE("", (byte) 124, 69);
                        encryptedStrings[9] = CredentialTexts.decodeF("", (byte) 124, 70);
                        encryptedStrings[10] = StringDecoder7.decodeF("", (byte) 124, 70);
                        encryptedStrings[11] = StringDecoderJ.decodeA("", (byte) 124, 65);
                        encryptedStrings[12] = StringDecoder12.decodeB("", (byte) 124, 66);
                        encryptedStrings[13] = StringDecoder2.decodeC("", (byte) 124, 67);
                        encryptedStrings[14] = ErrorMessageDecoder.decodeF("", (byte) 124, 70);
                        encryptedStrings[15] = StringDecoder15.decodeA("", (byte) 124, 65);
                        encryptedStrings[16] = StringDecoder7.decodeB("", (byte) 124, 66);
                        encryptedStrings[17] = StringDecoder12.decodeF("", (byte) 124, 70);
                        encryptedStrings[18] = StringDecoderH.decodeF("", (byte) 124, 70);
                        encryptedStrings[19] = StringDecoderH.decodeF("", (byte) 124, 70);
                        encryptedStrings[20] = StringDecoder2.decodeA("", (byte) 124, 65);
                        encryptedStrings[21] = StringDecoderA2.decodeD("", (byte) 124, 68);
                        encryptedStrings[22] = StringDecoder1.decodeF("", (byte) 124, 70);
                        encryptedStrings[23] = ConfigTextDecoder.decodeD("", (byte) 124, 68);
                        encryptedStrings[24] = StringDecoder12.decodeE("", (byte) 124, 69);
                        encryptedStrings[25] = StringDecoderA.decodeF("", (byte) 124, 70);
                        encryptedStrings[26] = StringDecoder11.decodeF("", (byte) 124, 70);
                        encryptedStrings[27] = StringDecoder15.decodeA("", (byte) 124, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderA3.decodeE("", (byte) 124, 69);
                        encryptedStrings[1] = StringDecoder17.decodeE("", (byte) 124, 69);
                        encryptedStrings[2] = CipherStringsTheta.decodeB("", (byte) 124, 66);
                        encryptedStrings[3] = CredentialTexts.decodeA("", (byte) 124, 65);
                        encryptedStrings[4] = StringDecoder15.decodeC("", (byte) 124, 67);
                        encryptedStrings[5] = LookupStringDecoder.decodeC("", (byte) 124, 67);
                        encryptedStrings[6] = ErrorMessageDecoder.decodeB("", (byte) 124, 66);
                        encryptedStrings[7] = TextDecoderC.decodeA("", (byte) 124, 65);
                        encryptedStrings[8] = StringDecoderJ.decodeB("", (byte) 124, 66);
                        encryptedStrings[9] = StringDecoderD2.decodeD("", (byte) 124, 68);
                        encryptedStrings[10] = StringDecoderJ.decodeF("", (byte) 124, 70);
                        encryptedStrings[11] = StringDecoderA2.decodeF("", (byte) 124, 70);
                        encryptedStrings[12] = StringDecoder5.decodeB("", (byte) 124, 66);
                        encryptedStrings[13] = StringDecoder13.decodeA("", (byte) 124, 65);
                        encryptedStrings[14] = StringDecoderJ.decodeB("", (byte) 124, 66);
                        encryptedStrings[15] = StringDecoder12.decodeD("", (byte) 124, 68);
                        encryptedStrings[16] = StringDecoder13.decodeD("", (byte) 124, 68);
                        encryptedStrings[17] = StringDecoderH.decodeA("", (byte) 124, 65);
                        encryptedStrings[18] = ConfigTextDecoder.decodeA("", (byte) 124, 65);
                        encryptedStrings[19] = StringDecoderA.decodeD("", (byte) 124, 68);
                        encryptedStrings[20] = ErrorMessageDecoder.decodeE("", (byte) 124, 69);
                        encryptedStrings[21] = StringDecoder2.decodeD("", (byte) 124, 68);
                        encryptedStrings[22] = StringDecoderC.decodeB("", (byte) 124, 66);
                        encryptedStrings[23] = StringDecoderD.decodeC("", (byte) 124, 67);
                        encryptedStrings[24] = StringDecoderD.decodeF("", (byte) 124, 70);
                        encryptedStrings[25] = StringDecoderH.decodeB("", (byte) 124, 66);
                        encryptedStrings[26] = StringDecoder13.decodeD("", (byte) 124, 68);
                        encryptedStrings[27] = StringDecoderA.decodeE("", (byte) 124, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder2.decodeE("", (byte) 124, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderA2.decodeC("", (byte) 124, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow lets checked exceptions from the crypto setup leave a static initializer
            // without wrapping, so class initialization fails with the original throwable as its
            // cause.
            throw rethrow(t);
        }
    }

    // Links each call site to the static string decryptor "a".
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            // Looks up a static method of this class with the type parsed from a decoded
            // descriptor, adapts it with asType to the type the call site requests, and wraps it
            // in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(AntibotBukkit.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder1.decodeB("", (byte) 56, 66), AntibotBukkit.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The error message joins decoded text with the requested name and type, and the
            // reflective failure is kept as its cause.
            throw new RuntimeException(StringDecoder13.decodeD("", (byte) 56, 68) + name + StringDecoder15.decodeD("", (byte) 56, 68) + type.toString(), e);
        }
    }

    @Override
    @Nullable
    public PacketHandler2 getSession() {
        // A new PacketInjector is created and has onRetry called on every invocation. Despite
        // @Nullable, this method never returns null.
        PacketInjector injector = new PacketInjector((AntiBotContext) this.getContext());
        injector.onRetry();
        return injector;
    }

    @Override
    public void reset() {
        // The context is set in the constructor after super returns, so the cast relies on reset
        // running only after construction.
        AntiBotContext context = ((AntiBotContext) this.getContext());

        this.register(new PlayerListener2(context, this), new CommandList[0]);

        // getDataFolder() is plugins/<name>, so two parents up is the server root; the YAML file
        // name comes from table entry 8.
        File configFile = new File(this.getDataFolder().getParentFile().getParentFile(), configFileName(8, 0xDF5FE83414CFC077L));
        // A missing file is skipped silently; when the file exists, the key from entry 9 is set to
        // -1 and the file is saved back.
        if (configFile.exists()) {
            YamlConfiguration configuration = YamlConfiguration.loadConfiguration(configFile);
            configuration.set(configKey(9, 0xDF5FE83414CFC077L), -1);
            try {
                configuration.save(configFile);
            } catch (IOException e) {
                // A failed save is only logged and startup continues, leaving the file unchanged
                // on disk.
                Logger2.warn(saveFailedMessage(10, 0xDF5FE83414CFC077L), e, new Object[0]);
            }
        }

        // The captcha session flush is passed as a task to the session created with true rather
        // than run inline.
        this.createSession(true).execute(() -> context.getCaptchaSession().flush());

        if (ConfigLoader.settings.isEnabled()) {
            ResourceLocation[] files;
            // A non-null state must hold at least two values, since indexes 0 and 1 are read
            // without a length check.
            int[] state = BotDetectionState.getCheckState();
            if (state != null) {
                int p1 = state[0];
                int p2 = state[1];
                // Worked cases: {4, 0} verifies legacyStrings and decodedStrings, {5, 2} verifies
                // encodedStrings3, and {3, 1} logs the version and verifies nothing.
                if (p1 >= 4 && p2 >= 0) {
                    files = (p2 >= 1) ? new ResourceLocation[]{encodedStrings3} : new ResourceLocation[]{legacyStrings, decodedStrings};
                } else {
                    Logger2.log(invalidStateMessage(11, 0xDF5FE83414CFC077L) + BotDetectionState.getVersion(), new Object[0]);
                    // A null file list makes the verification step below skip, but BotGuard is
                    // still refreshed.
                    files = null;
                }
            } else {
                Logger2.log(missingStateMessage(12, 0xDF5FE83414CFC077L), new Object[0]);
                files = new ResourceLocation[]{encodedStrings3};
            }

            // Verification failure does not stop startup: it logs the joined URIs, waits ten
            // seconds on the calling thread and then carries on.
            if (files != null && !this.getVerifier().isValid(files)) {
                String formatted = Arrays.stream(files)
                        .map(ResourceLocation::toFullUri)
                        .collect(Collectors.joining(listSeparator(13, 0xDF5FE83414CFC077L)));
                Logger2.log(invalidFilesPrefix(14, 0xDF5FE83414CFC077L) + formatted + invalidFilesSuffix(15, 0xDF5FE83414CFC077L), new Object[0]);
                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    // An interrupt during the wait becomes an unchecked RuntimeException, which
                    // aborts the rest of reset, including the BotGuard refresh.
                    throw new RuntimeException(e);
                }
            }

            // Runs whenever settings are enabled, whatever the verification result, and passes
            // false as its second argument.
            BotGuard.refreshState(context, false);
        }
    }

    @Override
    public int getProtocolVersion() {
        // The value returned is the server's listening port, not a protocol number.
        return this.getServer().getPort();
    }

    @Override
    protected void reloadCore() {
        // When either utility flag is set, the cache size is forced to 0 before the parent reload
        // runs.
        if (AntiBotUtil.isDebugMode() || AntiBotUtil.isProtectionEnabled()) applyCacheSize(0);
        super.reloadCore();
    }

    public AntibotBukkit(BukkitLoader loader) {
        // Entry 0 names the bootstrap, and entries 1 to 6 configure the verifier. These are the
        // first strings resolved after static initialization.
        super(loader, bootstrapName(0, 0xDF5FE83414CFC077L), new ModuleVerifier(
                verifierFirst(1, 0xDF5FE83414CFC077L),
                verifierSecond(2, 0xDF5FE83414CFC077L),
                verifierThird(3, 0xDF5FE83414CFC077L),
                verifierFourth(4, 0xDF5FE83414CFC077L),
                verifierFifth(5, 0xDF5FE83414CFC077L),
                verifierSixth(6, 0xDF5FE83414CFC077L)));
        // The context is created after super returns, so any getContext() use inside the parent
        // constructor would not see this instance.
        this.setContext(new AntiBotContext(this));
    }

    @Override
    public Channel createChannel(ClientSession2 botHandler) {
        // Assumes the context's logger object is a PacketInjector and the session's player is a
        // Bukkit Player; otherwise a ClassCastException is thrown.
        return ((PacketInjector) ((AntiBotContext) this.getContext()).getLogger()).getChannel((Player) botHandler.getPlayer());
    }

    @Override
    public boolean isConnected() {
        try {
            // Reports connected at once when neither flag is set; otherwise it warns, blocks the
            // calling thread for five seconds and reports not connected.
            if (!AntiBotUtil.isDebugMode() && !AntiBotUtil.isProtectionEnabled()) {
                return true;
            }
            Logger2.warning(disconnectNotice(7, 0xDF5FE83414CFC077L), new Object[0]);
            Thread.sleep(5000L);
            return false;
        } catch (Throwable t) {
            // An InterruptedException from the sleep escapes unchecked and unwrapped through
            // rethrow.
            throw rethrow(t);
        }
    }

    @Override
    public PacketFactory getSettings() {
        // A new writer is returned on each call; no instance is cached.
        return new ChatComponentWriter();
    }

    /**
     * The type variable is inferred as RuntimeException at each call site, so any throwable,
     * including checked ones, is thrown as is. The return type exists only so callers can write
     * throw rethrow(t); the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Caches one linking outcome per cell: either a linked value or the LinkageError that linking
     * raised, so a failure is rethrown on every later use instead of retried.
     */
    private static final class CallLinkage {
        /**
         * Twenty-nine cells: cell 1 holds the bootstrap handle from decryptHandle, and cells 0 and
         * 2 to 28 each hold one accessor's call site.
         */
        static final AtomicReferenceArray<CallLinkage> cells =
            new AtomicReferenceArray<>(29);

        final Object value;
        final LinkageError error;

        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet keeps only the first stored outcome. A thread that loses a linking
            // race gets the winner's entry back, so every caller of a cell sees the same call site
            // or error.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored linking failure is thrown again on each access, keeping the first
                // failure for the cell.
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, and the linked target must match it
                // exactly, or later invokeExact calls would fail.
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (final Error x) {
                throw x;
            } catch (final Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // Accepts only handles whose first parameter is a Lookup and that take at least
                // two parameters, then casts the bootstrap result to the class given in
                // arguments[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final MethodHandle converter = MethodHandles.identity(
                    (Class<?>) arguments[2]);
                return converter.invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error x) {
                throw x;
            } catch (final Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        static LinkageError failure(final ReflectiveOperationException x) {
            // A LinkageError already present as the cause is returned unchanged instead of being
            // wrapped again.
            if (x.getCause() instanceof LinkageError) {
                return (LinkageError) x.getCause();
            }
            // Defaults to IncompatibleClassChangeError; the three checks below replace it with the
            // matching error for illegal access, a missing method or a missing field.
            LinkageError error = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) {
                error = new IllegalAccessError(x.getMessage());
            }
            if (x instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(x.getMessage());
            }
            if (x instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(x.getMessage());
            }
            // The reflective cause, or the exception itself when it has none, is attached so the
            // original failure stays visible in stack traces.
            error.initCause(x.getCause() == null ? x : x.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used to pass the decryptor's declared
         * checked exceptions out of linkedString.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable x) throws T {
            throw (T) x;
        }
    }

    private static MethodType bootstrapType() {
        // Signature of a call-site bootstrap: (Lookup, String, MethodType) returning Object.
        return MethodType.methodType(Object.class,
            new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodHandle decryptHandle() {
        // The handle is looked up once and kept in cell 1, and a reflective failure is converted
        // by failure() and cached there too.
        CallLinkage cached = CallLinkage.cells.get(1);
        if (cached == null) {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                cached = CallLinkage.keep(1, lookup.findStatic(
                    AntibotBukkit.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException x) {
                cached = CallLinkage.keep(1, null, CallLinkage.failure(x));
            } catch (final LinkageError x) {
                cached = CallLinkage.keep(1, null, x);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType decryptType() {
        // Target type (int, long) to String, which site() checks the linked call site against and
        // invokeExact depends on.
        return MethodType.methodType(String.class,
            new Class<?>[]{int.class, long.class});
    }

    // Each call site below links once into its own cell and then calls the decryptor.
    private static String linkedString(final int cell, final int index, final long hash) {
        // The cell number selects the call site and is independent of the table index. For
        // example, configFileName uses cell 13 but table index 8.
        CallLinkage linked = CallLinkage.cells.get(cell);
        if (linked == null) {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = CallLinkage.keep(cell, CallLinkage.site(decryptHandle(),
                    lookup, "", decryptType()), null);
            } catch (final LinkageError x) {
                // Only linkage errors are cached here. site() already turns other bootstrap
                // failures into BootstrapMethodError, so every linking failure lands in this
                // branch.
                linked = CallLinkage.keep(cell, null, x);
            }
        }
        try {
            // invokeExact needs the static types int, long and String to match decryptType
            // exactly, which the String cast and the primitive parameters provide.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, hash);
        } catch (final Throwable x) {
            // Checked exceptions from the decryptor, such as BadPaddingException, leave through
            // pass without being wrapped.
            throw CallLinkage.pass(x);
        }
    }

    private static String decodedStringsFirst(final int index, final long hash) {
        // Cell 0 is used here because cell 1 is held by the bootstrap handle, which is why the
        // next helper starts at cell 2.
        return linkedString(0, index, hash);
    }

    private static String decodedStringsSecond(final int index, final long hash) {
        return linkedString(2, index, hash);
    }

    private static String decodedStringsThird(final int index, final long hash) {
        return linkedString(3, index, hash);
    }

    private static String decodedStringsFourth(final int index, final long hash) {
        return linkedString(4, index, hash);
    }

    private static String legacyStringsFirst(final int index, final long hash) {
        return linkedString(5, index, hash);
    }

    private static String legacyStringsSecond(final int index, final long hash) {
        return linkedString(6, index, hash);
    }

    private static String legacyStringsThird(final int index, final long hash) {
        return linkedString(7, index, hash);
    }

    private static String legacyStringsFourth(final int index, final long hash) {
        return linkedString(8, index, hash);
    }

    private static String encodedStringsFirst(final int index, final long hash) {
        return linkedString(9, index, hash);
    }

    private static String encodedStringsSecond(final int index, final long hash) {
        return linkedString(10, index, hash);
    }

    private static String encodedStringsThird(final int index, final long hash) {
        return linkedString(11, index, hash);
    }

    private static String encodedStringsFourth(final int index, final long hash) {
        return linkedString(12, index, hash);
    }

    private static String configFileName(final int index, final long hash) {
        // Returns the YAML file name that reset looks up in the server root.
        return linkedString(13, index, hash);
    }

    private static String configKey(final int index, final long hash) {
        // Returns the configuration key that reset sets to -1.
        return linkedString(14, index, hash);
    }

    private static String saveFailedMessage(final int index, final long hash) {
        return linkedString(15, index, hash);
    }

    private static String invalidStateMessage(final int index, final long hash) {
        return linkedString(16, index, hash);
    }

    private static String missingStateMessage(final int index, final long hash) {
        return linkedString(17, index, hash);
    }

    private static String listSeparator(final int index, final long hash) {
        // Returns the separator used to join rule-set URIs in the verification failure message.
        return linkedString(18, index, hash);
    }

    private static String invalidFilesPrefix(final int index, final long hash) {
        return linkedString(19, index, hash);
    }

    private static String invalidFilesSuffix(final int index, final long hash) {
        return linkedString(20, index, hash);
    }

    private static String bootstrapName(final int index, final long hash) {
        // Returns the name passed to the BukkitBootstrap constructor; table index 0 is resolved
        // through cell 21.
        return linkedString(21, index, hash);
    }

    private static String verifierFirst(final int index, final long hash) {
        return linkedString(22, index, hash);
    }

    private static String verifierSecond(final int index, final long hash) {
        return linkedString(23, index, hash);
    }

    private static String verifierThird(final int index, final long hash) {
        return linkedString(24, index, hash);
    }

    private static String verifierFourth(final int index, final long hash) {
        return linkedString(25, index, hash);
    }

    private static String verifierFifth(final int index, final long hash) {
        return linkedString(26, index, hash);
    }

    private static String verifierSixth(final int index, final long hash) {
        return linkedString(27, index, hash);
    }

    private static String disconnectNotice(final int index, final long hash) {
        // Returns the warning logged by isConnected before its five-second wait; it uses the last
        // cell, 28, and table index 7.
        return linkedString(28, index, hash);
    }

}
