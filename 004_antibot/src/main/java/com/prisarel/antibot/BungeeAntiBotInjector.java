/*
 * Hooks an anti-bot layer into a BungeeCord proxy's frontend Netty pipeline by wrapping the
 * proxy's existing channel initializer in a ChannelHostHolder that also receives the plugin's
 * core, captcha, session, connection-tracking and statistics services. Every text literal here is
 * fetched through linkedString, which links and caches one call site per cell and invokes the
 * decrypting method a with an index into a 30-slot table. The static initializer must fill that
 * table before resolving any constant, since a reads encryptedStrings lazily and caches results in
 * decryptedStrings. checkFactory is a separate startup path that may prompt the console, rewrite
 * the plugin jar and then park the calling thread while a timer task runs.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.netty.PipelineUtils;
import net.md_5.bungee.protocol.channel.BungeeChannelInitializer;

/**
 * Instances hold only the plugin reference; all string, key and linkage state is static and shared
 * by every instance.
 */
public class BungeeAntiBotInjector implements ConnectionInfo {

    /**
     * Bit-reversed constant passed as the key argument to most linkedString calls, which forwards
     * it unchanged to a.
     */
    private static final long PRIMARY_KEY = Long.reverse(-2208481468178257436L);
    /**
     * Second key, the XOR of two bit-reversed constants, used for the remaining entries such as
     * the pipeline handler names in addHandler.
     */
    private static final long SECONDARY_KEY = Long.reverse(7879581697131653604L) ^ Long.reverse(-8358680908399640576L);

    /**
     * Resolved once in the static block from table slots 26, 27 and 28; readable by other classes
     * only after this class has been initialized.
     */
    public static final String DESCRIPTOR_PIPELINE_UTILS_1;
    public static final String DESCRIPTOR_PIPELINE_UTILS_2;
    public static final String DESCRIPTOR_PIPELINE_UTILS_3;
    /**
     * Result of ClassUtil.isPresent for the name held in slot 29; it selects the initializer
     * strategy in inject and makes checkFactory return false at once.
     */
    private static final boolean RUNTIME_ANTI_AGENT_PROBABLY_ENABLED;
    /**
     * Written by initEncryptedStrings and XORed there with the same constant a uses; nothing else
     * in this class reads it.
     */
    private static long keySeed;
    /**
     * Per-index cache filled by a on first request, where null means not yet decrypted; its size
     * matches encryptedStrings, so valid indexes run from 0 to 29.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts set by initEncryptedStrings; a decodes and decrypts a slot only the first
     * time it is asked for.
     */
    private static String[] encryptedStrings;
    /**
     * Plugin whose services are handed to each ChannelHostHolder created by inject; inject
     * dereferences it, so it must not be null by then.
     */
    private final AntiBotPlugin listener;

    static {
        // Both tables must exist before initEncryptedStrings fills them and before any
        // linkedString call reaches a, so these assignments come first.
        decryptedStrings = new String[30];
        encryptedStrings = new String[30];
        initEncryptedStrings();

        // These calls need the table filled just above; each uses its own linkage cell (0, 2, 3,
        // 4), so every call site is linked only once.
        DESCRIPTOR_PIPELINE_UTILS_1 = linkedString(0, 26, PRIMARY_KEY);
        DESCRIPTOR_PIPELINE_UTILS_2 = linkedString(2, 27, PRIMARY_KEY);
        DESCRIPTOR_PIPELINE_UTILS_3 = linkedString(3, 28, SECONDARY_KEY);

        RUNTIME_ANTI_AGENT_PROBABLY_ENABLED = ClassUtil.isPresent(linkedString(4, 29, PRIMARY_KEY), new String[0]);
    }

    @Override
    public void inject() {
        try {
            if (RUNTIME_ANTI_AGENT_PROBABLY_ENABLED) {
                // The current initializer is passed into ChannelHostHolder together with two
                // decrypted strings and the plugin's services.
                ChannelInitializer<?> bungeeInitializer = ProxyServer.getInstance().unsafe().getFrontendChannelInitializer().getChannelInitializer();
                ChannelHostHolder newInitializer = new ChannelHostHolder(bungeeInitializer, linkedString(5, 0, PRIMARY_KEY), linkedString(6, 1, PRIMARY_KEY), listener.getCore(), listener.getCaptchaService(), listener.getSessionManager(), listener.getConnectionTracker(), listener.getStatistics());
                // BungeeChannelInitializer.create takes a function from channel to boolean; this
                // one always answers true, and checked exceptions from setupChannel are wrapped
                // because the lambda cannot throw them.
                ProxyServer.getInstance().unsafe().setFrontendChannelInitializer(BungeeChannelInitializer.create(channel -> {
                    try {
                        newInitializer.setupChannel(channel);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    return true;
                }));
                // Returning here skips the reflective path, so one call replaces the initializer
                // in only one way.
                return;
            }
            // findField gets a one-element array of candidate names; a null result is the failure
            // handled by the else branch.
            final Field initializerField1 = ReflectHelper.findField(PipelineUtils.class, new String[]{linkedString(7, 2, PRIMARY_KEY)});
            if (initializerField1 != null) {
                // The field is static, so null is given as the instance both here and in the set
                // below.
                ChannelInitializer<?> bungeeInitializer = (ChannelInitializer<?>) initializerField1.get(null);

                ChannelHostHolder newInitializer =
                        new ChannelHostHolder(bungeeInitializer, linkedString(8, 3, PRIMARY_KEY), linkedString(9, 4, PRIMARY_KEY), listener.getCore(), listener.getCaptchaService(), listener.getSessionManager(), listener.getConnectionTracker(), listener.getStatistics());

                // checkFactory proceeds past its early return only when this same field is
                // declared final.
                initializerField1.set(null, newInitializer);
            } else {
                // The message ends with the proxy version, so the log shows which build lacked the
                // field.
                throw new IllegalStateException(linkedString(10, 5, PRIMARY_KEY) + BungeeCord.getInstance().getVersion());
            }
        } catch (Throwable t) {
            // rethrow lets a checked throwable leave a method that declares none, unchanged and
            // unwrapped.
            throw rethrow(t);
        }
    }

    @Override
    public void uninject() {

    }

    @Override
    public void addHandler(Channel channel, BotSessionData sessionData) {
        channel.pipeline().addAfter(linkedString(11, 24, SECONDARY_KEY), linkedString(12, 25, SECONDARY_KEY),
                new BotSessionHandler(sessionData));
    }

    /**
     * Has the standard bootstrap shape (Lookup, String, MethodType): it finds a static method of
     * this class, adapts it with asType to the requested type and wraps it in a MutableCallSite.
     * Any failure becomes a RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BungeeAntiBotInjector.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(VictorStrings.fourth("", (byte) 14, 68),
                            BungeeAntiBotInjector.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(HotelStrings.fourth("", (byte) 14, 68) + name
                    + HotelStrings.first("", (byte) 14, 65) + type.toString(), e);
        }
    }

    // Looked up by its name "a" from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is computed on every call, but the cipher runs only while the slot is empty;
        // once cached, the stored string is returned whatever key is passed.
        long seed = key ^ 0x31L ^ 0x1208a2fdf699e0b1L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(LimaStrings.first("", (byte) 125, 65));
            }
            // Bytes are taken most significant first: shifting left by 8*i and then unsigned right
            // by 56 isolates the i-th byte from the top. For seed 0x0102030405060708, i=1 gives
            // 0x0203040506070800 >>> 56 = 0x02, so the key bytes are 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes and DESKeySpec uses the
            // first eight bytes of keyBytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 is decoded first, the bytes are decrypted, and the plaintext is read as UTF-8
            // and cached for later calls.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = 2852410387350395574L;
            // Same seed derivation as in a, minus the extra 0x31 mix.
            long seed = keySeed ^ 0x1208a2fdf699e0b1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Same most-significant-first byte split as in a.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int parts = 1;
            for (int part = 0; part < parts; part++) {
                switch (part) {
                    case 0:
                        // Each slot gets its ciphertext from a helper class; the slot number is
                        // the index later passed to linkedString and then to a.
                        encryptedStrings[0] = AlphaStrings.second("", (byte) 67, 66);
                        encryptedStrings[1] = BravoStrings.sixth("", (byte) 67, 70);
                        encryptedStrings[2] = CharlieStrings.third("", (byte) 67, 67);
                        encryptedStrings[3] = DeltaStrings.first("", (byte) 67, 65);
                        encryptedStrings[4] = EchoStrings.first("", (byte) 67, 65);
                        encryptedStrings[5] = FoxtrotStrings.first("", (byte) 67, 65);
                        encryptedStrings[6] = GolfStrings.first("", (byte) 67, 65);
                        encryptedStrings[7] = HotelStrings.first("", (byte) 67, 65);
                        encryptedStrings[8] = GolfStrings.sixth("", (byte) 67, 70);
                        encryptedStrings[9] = IndiaStrings.sixth("", (byte) 67, 70);
                        encryptedStrings[10] = JulietStrings.sixth("", (byte) 67, 70);
                        encryptedStrings[11] = KiloStrings.fifth("", (byte) 67, 69);
                        encryptedStrings[12] = LimaStrings.third("", (byte) 67, 67);
                        encryptedStrings[13] = MikeStrings.third("", (byte) 67, 67);
                        encryptedStrings[14] = CharlieStrings.first("", (byte) 67, 65);
                        encryptedStrings[15] = NovemberStrings.fifth("", (byte) 67, 69);
                        encryptedStrings[16] = GolfStrings.second("", (byte) 67, 66);
                        encryptedStrings[17] = MikeStrings.second("", (byte) 67, 66);
                        encryptedStrings[18] = NovemberStrings.fifth("", (byte) 67, 69);
                        encryptedStrings[19] = MikeStrings.first("", (byte) 67, 65);
                        encryptedStrings[20] = OscarStrings.first("", (byte) 67, 65);
                        encryptedStrings[21] = CharlieStrings.fifth("", (byte) 67, 69);
                        encryptedStrings[22] = NovemberStrings.fourth("", (byte) 67, 68);
                        encryptedStrings[23] = PapaStrings.fifth("", (byte) 67, 69);
                        encryptedStrings[24] = QuebecStrings.sixth("", (byte) 67, 70);
                        encryptedStrings[25] = EchoStrings.fourth("", (byte) 67, 68);
                        encryptedStrings[26] = IndiaStrings.second("", (byte) 67, 66);
                        encryptedStrings[27] = DeltaStrings.first("", (byte) 67, 65);
                        encryptedStrings[28] = JulietStrings.third("", (byte) 67, 67);
                        encryptedStrings[29] = RomeoStrings.fourth("", (byte) 67, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = FoxtrotStrings.third("", (byte) 67, 67);
                        encryptedStrings[1] = OscarStrings.third("", (byte) 67, 67);
                        encryptedStrings[2] = PapaStrings.fifth("", (byte) 67, 69);
                        encryptedStrings[3] = SierraStrings.first("", (byte) 67, 65);
                        encryptedStrings[4] = EchoStrings.sixth("", (byte) 67, 70);
                        encryptedStrings[5] = TangoStrings.sixth("", (byte) 67, 70);
                        encryptedStrings[6] = CharlieStrings.third("", (byte) 67, 67);
                        encryptedStrings[7] = LimaStrings.second("", (byte) 67, 66);
                        encryptedStrings[8] = UniformStrings.first("", (byte) 67, 65);
                        encryptedStrings[9] = VictorStrings.first("", (byte) 67, 65);
                        encryptedStrings[10] = RomeoStrings.first("", (byte) 67, 65);
                        encryptedStrings[11] = HotelStrings.fourth("", (byte) 67, 68);
                        encryptedStrings[12] = KiloStrings.sixth("", (byte) 67, 70);
                        encryptedStrings[13] = BravoStrings.first("", (byte) 67, 65);
                        encryptedStrings[14] = WhiskeyStrings.second("", (byte) 67, 66);
                        encryptedStrings[15] = DeltaStrings.fifth("", (byte) 67, 69);
                        encryptedStrings[16] = WhiskeyStrings.fifth("", (byte) 67, 69);
                        encryptedStrings[17] = BravoStrings.third("", (byte) 67, 67);
                        encryptedStrings[18] = KiloStrings.fifth("", (byte) 67, 69);
                        encryptedStrings[19] = XrayStrings.first("", (byte) 67, 65);
                        encryptedStrings[20] = BravoStrings.fifth("", (byte) 67, 69);
                        encryptedStrings[21] = HotelStrings.fifth("", (byte) 67, 69);
                        encryptedStrings[22] = RomeoStrings.fifth("", (byte) 67, 69);
                        encryptedStrings[23] = HotelStrings.fifth("", (byte) 67, 69);
                        encryptedStrings[24] = MikeStrings.fourth("", (byte) 67, 68);
                        encryptedStrings[25] = HotelStrings.second("", (byte) 67, 66);
                        encryptedStrings[26] = KiloStrings.second("", (byte) 67, 66);
                        encryptedStrings[27] = PapaStrings.first("", (byte) 67, 65);
                        encryptedStrings[28] = MikeStrings.second("", (byte) 67, 66);
                        encryptedStrings[29] = YankeeStrings.first("", (byte) 67, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = ZuluStrings.third("", (byte) 67, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = PapaStrings.first("", (byte) 67, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // A failure here propagates from the static initializer, so class initialization fails
            // with ExceptionInInitializerError, or with the Error itself if one was thrown.
            throw rethrow(t);
        }
    }

    /**
     * Returns false only when nothing has to be done: the flag is set or the PipelineUtils field
     * is not final. Every other path ends in blockThread.
     */
    public static boolean checkFactory(ClassLoaderFactory classLoaderFactory) {
        if (RUNTIME_ANTI_AGENT_PROBABLY_ENABLED) {
            return false;
        }
        // Created before the checks so every blocking path can schedule its ShutdownTask on it;
        // Timer(String) starts a non-daemon thread.
        Timer timer = new Timer(linkedString(13, 6, SECONDARY_KEY));
        try {
            // A missing field throws NoSuchFieldException, which the outer handler logs before
            // blocking with code 1.
            Field field = PipelineUtils.class.getDeclaredField(linkedString(14, 7, PRIMARY_KEY));
            if ((field.getModifiers() & Modifier.FINAL) == 0) {
                return false;
            }

            // The console prompt runs only when the system property from slot 8 is unset; setting
            // it skips straight to the rewrite.
            if (System.getProperty(linkedString(15, 8, PRIMARY_KEY)) == null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
                ConsoleLogger.info(linkedString(16, 9, PRIMARY_KEY));
                ConsoleLogger.info(linkedString(17, 10, SECONDARY_KEY));

                try {
                    String input = reader.readLine();
                    if (input != null) {
                        input = input.trim();
                    }
                    // End of input (null) or a non-empty answer matching neither accepted word
                    // aborts; answers are trimmed and compared ignoring case. Pressing Enter gives
                    // "" after trimming, so !input.isEmpty() is false and the rewrite goes ahead.
                    if (input == null || !input.isEmpty() &&
                            !linkedString(18, 11, PRIMARY_KEY).equalsIgnoreCase(input) &&
                            !linkedString(19, 12, PRIMARY_KEY).equalsIgnoreCase(input)) {
                        ConsoleLogger.print(linkedString(20, 13, PRIMARY_KEY));
                        // The abort path blocks with code 0, while a read error below blocks with
                        // code 1.
                        blockThread(timer, 0);
                        return true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    blockThread(timer, 1);
                    return true;
                }
            }

            // Started before the rewrite so the log line after it can report how long it took.
            ElapsedTimer elapsedTimer = new ElapsedTimer();

            ConsoleLogger.print(linkedString(21, 14, PRIMARY_KEY));
            ConsoleLogger.print(linkedString(22, 15, PRIMARY_KEY));

            // hasSpec picks between rewriting the jar and blocking with code 0, or warning and
            // blocking with code 1.
            boolean jarAvailable = StringCipher2.hasSpec(classLoaderFactory);
            if (jarAvailable) {
                ConsoleLogger.print(linkedString(23, 16, SECONDARY_KEY));
                // rewriteJar returns the written file; only its name goes into the log line.
                File jar = SelfUpdater.rewriteJar(classLoaderFactory);
                ConsoleLogger.info(linkedString(24, 17, SECONDARY_KEY) + jar.getName() + linkedString(25, 18, SECONDARY_KEY)
                        + elapsedTimer.formatSeconds() + linkedString(26, 19, PRIMARY_KEY));
                blockThread(timer, 0);
            } else {
                ConsoleLogger.warn(linkedString(27, 20, PRIMARY_KEY));
                ConsoleLogger.warn(linkedString(28, 21, SECONDARY_KEY));
                blockThread(timer, 1);
            }
        } catch (Throwable throwable) {
            // A RuntimeException thrown by blockThread on interrupt inside the try also lands
            // here, so it is logged and the thread blocks again with code 1.
            ConsoleLogger.error(linkedString(29, 22, PRIMARY_KEY), throwable);
            blockThread(timer, 1);
        }
        return true;
    }

    public BungeeAntiBotInjector(AntiBotPlugin listener) {
        this.listener = listener;
    }

    // Schedules the task and then keeps the calling thread waiting until it is interrupted.
    private static void blockThread(Timer timer, int code) {
        // ShutdownTask runs on the timer thread one second later. Joining the current thread waits
        // on itself, so the join never returns normally; an interrupt turns into a
        // RuntimeException.
        timer.schedule(new ShutdownTask(code), 1000L);
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            throw new RuntimeException(linkedString(30, 23, PRIMARY_KEY), e);
        }
    }

    /**
     * T is inferred as RuntimeException at each call site, so the compiler accepts the throw; the
     * cast is erased, so the original throwable propagates. The return type lets callers write
     * throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Links the decrypting call site of the given cell once and invokes it.
    private static String linkedString(int cell, int index, long key) {
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cached in cell 1, so the bootstrap method is looked up once no matter how many string
        // cells are linked.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(BungeeAntiBotInjector.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into a LinkageError, so the cell always
                // holds either a handle or an error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the (Lookup, String, MethodType) signature of bootstrap, returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringType() {
        // The (int index, long key) to String shape of a; linkedString passes this as the call
        // site type.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Immutable holder of either a linked value or the error from linking. keep publishes with
     * compareAndSet, so among racing threads the first stored result wins and all of them then
     * read that one.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(31);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // If another thread stored first, the CAS fails and that thread's Linkage is returned
            // instead of the new one.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * The stored error is thrown again on every call, so a failed cell never yields a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Rejects a result that is not a CallSite and one whose target type differs from
         * arguments[2]. Errors pass through as they are; any other throwable becomes a
         * BootstrapMethodError.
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
         * Requires at least two parameters with Lookup first. The bootstrap result is passed
         * through identity of the class in arguments[2], and invoke applies the casts or
         * conversions that type needs.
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
         * A LinkageError cause is returned as it is; otherwise the default
         * IncompatibleClassChangeError is replaced by the subclass matching the exception. For
         * example, a NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause
         * is that exception.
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

        /**
         * Same unchecked rethrow as the outer class's rethrow, so throwables from invokeExact
         * leave linkedString unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
