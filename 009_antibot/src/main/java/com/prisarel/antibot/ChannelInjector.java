/*
 * Hooks the server's Netty channels for the antibot, and unhooks them when the plugin is turned
 * off. The static initializer resolves the server's internal classes and fields by reflection and
 * throws on the first one it cannot find. enable() builds the proxy-protocol settings, registers
 * the join listener, and inserts a shared handler at the front of each listening channel. It
 * retries once on the scheduler if that first attempt throws. disable() strips per-player handlers
 * by name prefix and removes the listening handler again. Message texts come from a Base64 table
 * that is decrypted lazily, through per-site call sites linked once and kept in Linkage cells.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.collect.Lists;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ChannelInjector implements AntibotSession {
    /**
     * Base64 ciphertexts, one per string index 0..27, filled by initStrings() before any string is
     * read.
     */
    private static String[] encryptedStrings = new String[28];
    /**
     * Parallel to encryptedStrings; a non-null slot means that index was already decrypted, so a()
     * skips the cipher work for it.
     */
    private static String[] decryptedCache = new String[28];

    // Key passed to every string call site
    private static final long SITE_KEY = Long.reverse(-5606274977332218266L);

    /**
     * Used as the string index for the first failed-injection log message, so with the value 0
     * that call reads slot 0 of the table.
     */
    private static int logMessageKey = 0;
    /**
     * Written only by initStrings(); a() derives its key from its own seed argument instead.
     */
    private static long cipherKey;

    /**
     * Listening channels that got the shared handler in injectIntoServer(); removeHandlers() walks
     * this list to take the handler out again.
     */
    private final List<Channel> injectedChannels = Lists.newArrayList();
    private static final Class<?> entityPlayerClass;
    private static final Class<?> nmsPlayerClass;
    /**
     * Filled from VersionUtil.isNettyEnabled() in the constructor and never changed afterwards.
     */
    final boolean legacy;
    private static final Class<?> connectionClass;
    private static final Method toListMethod;
    private static final Field handleField;
    private static final Field connectionField;
    private static final Field channelField;
    private static final Field serverField;
    private static final Field connectionListField;

    /**
     * Built together with packetInitializer and handler in initHandlers(), so all three stay null
     * until injectIntoServer() runs.
     */
    ChannelInitializer<Channel> loginInitializer;
    ChannelInitializer<Channel> packetInitializer;
    /**
     * Set only when toListMethod was found; it stays null otherwise.
     */
    private List<Object> connections;
    private ChannelInboundHandlerAdapter handler;
    final ConnectionEvent plugin;
    /**
     * Volatile, because disable() can run on a different thread from the handlers that read this
     * flag.
     */
    protected volatile boolean disabled;
    ProxyProtocolInjector settings;

    // Fills the table of encrypted strings
    private static void initStrings() {
        try {
            // The loop below needs the key as eight big-endian bytes for the DES key spec.
            cipherKey = 7380783380809468969L;
            long key = cipherKey ^ 0xb236227cc1c26ce2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Byte i is bits (56 - 8i) to (63 - 8i) of the key. For example, with key
            // 0x0102030405060708 and i = 3, the shift left by 24 gives 0x0405060708000000, and >>>
            // 56 leaves 0x04, so the array becomes 01 02 … 08.
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, and a() sets up its
            // cipher the same way.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop runs only for index 0, so the case-0 block is what fills
            // all 28 slots.
            int count = 1;
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = Cipher8.E("", (byte) 111, 69);
                        encryptedStrings[1] = ErrorTextDecoder.B("", (byte) 111, 66);
                        encryptedStrings[2] = StringDecoderB.F("", (byte) 111, 70);
                        encryptedStrings[3] = Cipher24.C("", (byte) 111, 67);
                        encryptedStrings[4] = Cipher5.E("", (byte) 111, 69);
                        encryptedStrings[5] = Cipher22.B("", (byte) 111, 66);
                        encryptedStrings[6] = StringDecoderC.B("", (byte) 111, 66);
                        encryptedStrings[7] = Cipher13.A("", (byte) 111, 65);
                        encryptedStrings[8] = StringDecoderB.D("", (byte) 111, 68);
                        encryptedStrings[9] = StringDecoderB.A("", (byte) 111, 65);
                        encryptedStrings[10] = Cipher20.D("", (byte) 111, 68);
                        encryptedStrings[11] = Cipher5.E("", (byte) 111, 69);
                        encryptedStrings[12] = Cipher2.B("", (byte) 111, 66);
                        encryptedStrings[13] = Cipher6.F("", (byte) 111, 70);
                        encryptedStrings[14] = Cipher17.C("", (byte) 111, 67);
                        encryptedStrings[15] = Cipher11.C("", (byte) 111, 67);
                        encryptedStrings[16] = StringDecoderB.A("", (byte) 111, 65);
                        encryptedStrings[17] = Cipher1.B("", (byte) 111, 66);
                        encryptedStrings[18] = Cipher1.F("", (byte) 111, 70);
                        encryptedStrings[19] = Cipher22.E("", (byte) 111, 69);
                        encryptedStrings[20] = Cipher10.D("", (byte) 111, 68);
                        encryptedStrings[21] = DebugMessages.B("", (byte) 111, 66);
                        encryptedStrings[22] = Cipher8.E("", (byte) 111, 69);
                        encryptedStrings[23] = Cipher13.F("", (byte) 111, 70);
                        encryptedStrings[24] = StringDecoderC.D("", (byte) 111, 68);
                        encryptedStrings[25] = Cipher3.A("", (byte) 111, 65);
                        encryptedStrings[26] = StringDecoderK.C("", (byte) 111, 67);
                        encryptedStrings[27] = Cipher3.F("", (byte) 111, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = Cipher7.F("", (byte) 111, 70);
                        encryptedStrings[1] = Cipher16.B("", (byte) 111, 66);
                        encryptedStrings[2] = StringDecoderF.A("", (byte) 111, 65);
                        encryptedStrings[3] = StringDecoderE.E("", (byte) 111, 69);
                        encryptedStrings[4] = StringTableDecoder.E("", (byte) 111, 69);
                        encryptedStrings[5] = Cipher11.C("", (byte) 111, 67);
                        encryptedStrings[6] = Cipher3.F("", (byte) 111, 70);
                        encryptedStrings[7] = Cipher6.D("", (byte) 111, 68);
                        encryptedStrings[8] = ProtocolStrings.B("", (byte) 111, 66);
                        encryptedStrings[9] = Cipher6.F("", (byte) 111, 70);
                        encryptedStrings[10] = ByteStringDecoder.A("", (byte) 111, 65);
                        encryptedStrings[11] = Cipher12.E("", (byte) 111, 69);
                        encryptedStrings[12] = Cipher17.B("", (byte) 111, 66);
                        encryptedStrings[13] = Cipher8.C("", (byte) 111, 67);
                        encryptedStrings[14] = Cipher12.C("", (byte) 111, 67);
                        encryptedStrings[15] = Cipher13.E("", (byte) 111, 69);
                        encryptedStrings[16] = Cipher5.D("", (byte) 111, 68);
                        encryptedStrings[17] = Cipher5.C("", (byte) 111, 67);
                        encryptedStrings[18] = Cipher1.C("", (byte) 111, 67);
                        encryptedStrings[19] = Cipher5.A("", (byte) 111, 65);
                        encryptedStrings[20] = ByteStringDecoder.A("", (byte) 111, 65);
                        encryptedStrings[21] = StringDecoderB.A("", (byte) 111, 65);
                        encryptedStrings[22] = Cipher7.F("", (byte) 111, 70);
                        encryptedStrings[23] = Cipher20.F("", (byte) 111, 70);
                        encryptedStrings[24] = Cipher20.E("", (byte) 111, 69);
                        encryptedStrings[25] = ProtocolStrings.C("", (byte) 111, 67);
                        encryptedStrings[26] = Cipher22.A("", (byte) 111, 65);
                        encryptedStrings[27] = Cipher24.E("", (byte) 111, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = Cipher13.C("", (byte) 111, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderK.A("", (byte) 111, 65);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            // sneakyThrow lets a checked exception from the JCE calls leave this method without a
            // throws clause. During class initialization it surfaces as an
            // ExceptionInInitializerError.
            throw sneakyThrow(throwable);
        }
    }

    // Decrypts and caches a string; linked by its name "a"
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with 100 and then with the same constant initStrings uses. Only the
        // first call for a given index uses the seed; after that the cached result is returned
        // whatever seed is passed.
        long key = seed ^ 100L ^ 0xb236227cc1c26ce2L;
        // The check and the store are separate steps. If two threads miss at once, both decrypt
        // and both write the same text.
        if (decryptedCache[index] == null) {
            SecretKeyFactory secretKeyFactory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Failing to get the cipher or key factory is turned into an unchecked exception,
                // so callers need not handle the JCE lookup exceptions.
                throw new RuntimeException(Cipher16.D("", (byte) 41, 68));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian split as in initStrings(): the top byte first, then each following
            // byte taken with a left shift and an unsigned right shift of 56.
            keyBytes[0] = (byte) (key >>> 56);
            int position = 1;
            while (position < 8) {
                keyBytes[position] = (byte) (key << position * 8 >>> 56);
                ++position;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted in one doFinal call, and read as UTF-8.
            // A padding or block-size error propagates as the declared checked exception.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Reaches the player's Netty channel through three chained reflective reads: handleField on
     * the player handle, then connectionField, then channelField. Each field comes from the static
     * initializer, so this only works after class loading has succeeded.
     */
    public Channel getChannel(Player player) {
        try {
            Object handle = handleField.get(ReflectiveSoundHandler.getPlayerHandle(player));
            Object connection = connectionField.get(handle);
            return (Channel) channelField.get(connection);
        }
        catch (ReflectiveOperationException exception) {
            // Wraps any reflective failure with a message that ends in the player's toString(),
            // and keeps the original exception as the cause.
            throw new RuntimeException(decryptSite18(4, SITE_KEY) + player, exception);
        }
    }

    /**
     * Each of the three objects receives this injector. injectIntoServer() calls this method right
     * before adding handler to pipelines, so the handler is never null when it is added.
     */
    private void initHandlers() {
        this.loginInitializer = new BotChannelInitializer(this);
        this.packetInitializer = new ChannelPipelineInitializer(this);
        this.handler = new AntiBotChannelHandler(this);
    }

    /**
     * Does no reflection or injection itself; the channels are touched only when enable() is
     * called.
     */
    public ChannelInjector(ConnectionEvent plugin) {
        this.legacy = VersionUtil.isNettyEnabled();
        this.plugin = plugin;
    }

    /**
     * Looks up a static method of this class, parses its type from a descriptor string with this
     * class's loader, and adapts it with asType to the type the call site asked for. A
     * MutableCallSite wraps the result. Any lookup or adaptation failure becomes a
     * RuntimeException whose message carries the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChannelInjector.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderK.C("", (byte) 107, 67), ChannelInjector.class.getClassLoader())).asType(type));
        }
        catch (Exception exception) {
            throw new RuntimeException(DebugMessages.D("", (byte) 107, 68) + name + Cipher8.D("", (byte) 107, 68) + type.toString(), exception);
        }
    }

    // Adds the handler to the first list of listening channels found on the server connection
    private void injectIntoServer() throws ReflectiveOperationException {
        // The Bukkit server object is read through serverField, and the value found there is read
        // through connectionListField. Both fields are resolved in the static initializer.
        Object server = serverField.get(Bukkit.getServer());
        Object connection = connectionListField.get(server);
        boolean searching = true;
        // toListMethod is optional. When the signature lookup found nothing, connections simply
        // stays null.
        if (toListMethod != null) {
            this.connections = (List) toListMethod.invoke(null, connection);
        }
        // Handlers are recreated on each call. After a retry from enable(), removeHandlers() only
        // sees the handler from the latest call.
        this.initHandlers();
        int index = 0;
        // Tries the List-typed fields of the connection object in order, index 0, 1, 2 and so on,
        // until one list yields a ChannelFuture. For example, if list 0 holds a non-future and
        // list 1 holds two futures, list 0 is left at its first element and both channels of list
        // 1 get the handler.
        while (searching) {
            Field field = ReflectionUtil.findFieldByIndex(connection.getClass(), List.class, index);
            // Running out of List fields without finding a future ends the search with an
            // exception. Its message names the index reached and the connection's class.
            if (field == null) {
                throw new RuntimeException(decryptSite19(1, SITE_KEY) + index + decryptSite20(2, SITE_KEY) + connection.getClass().getCanonicalName() + decryptSite21(3, SITE_KEY));
            }
            for (Object future : (List) field.get(connection)) {
                // The list is abandoned at its first element that is not a ChannelFuture. An empty
                // list also leaves searching true, so the next index is tried.
                if (!(future instanceof ChannelFuture)) {
                    break;
                }
                Channel channel = ((ChannelFuture) future).channel();
                this.injectedChannels.add(channel);
                // addFirst puts the handler ahead of every existing handler, so it sees inbound
                // events on the listening channel before anything else. The same instance goes
                // into every listening channel found.
                channel.pipeline().addFirst(this.handler);
                // Any successful injection ends the outer loop after the current list has been
                // walked.
                searching = false;
            }
            ++index;
        }
    }

    @Override
    public void initChannel(Channel channel, SessionHandler sessionHandler) {
        // Inserts a traffic counter for this session right after a named handler. Netty's addAfter
        // throws if no handler by that base name is present in the pipeline.
        channel.pipeline().addAfter(decryptSite22(5, SITE_KEY), decryptSite23(6, SITE_KEY), new TrafficCounterHandler(sessionHandler));
    }

    @Override
    public void disable() {
        // Setting the flag first makes a second disable() call a no-op once the first has started.
        if (!this.disabled) {
            this.disabled = true;
            // Per-player cleanup is queued on each channel's own event loop, so the pipeline is
            // only changed from that channel's thread. disable() therefore returns before the
            // removals have run.
            for (Player player : BukkitUtils.getOnlinePlayers2()) {
                Channel channel = this.getChannel(player);
                channel.eventLoop().execute(() -> {
                    ChannelPipeline channelPipeline = channel.pipeline();
                    // Removes every handler whose name starts with one shared prefix, so all
                    // handlers added under that prefix are cleared in one pass per channel.
                    channelPipeline.toMap().keySet().
                            stream().
                            filter(string -> string.startsWith(decryptSite24(7, SITE_KEY))).
                            forEach(channelPipeline::remove);
                });
            }
            // The listening-channel handler is removed after the per-player tasks have been
            // queued.
            this.removeHandlers();
        }
    }

    @Override
    public void enable() {
        // The settings object is built from five services taken from the plugin, and it is rebuilt
        // on every enable().
        this.settings = new ProxyProtocolInjector(this.plugin.getScheduler(), this.plugin.getCaptchaRegistry(), this.plugin.getPlayerTracker(), this.plugin.getCaptchaService(), this.plugin.getTaskManager());
        VerificationListener verificationListener = this.plugin.getEventBus();
        // The join listener gets this injector and the plugin's event bus. It is registered before
        // injection, so it is in place even if injection fails.
        this.plugin.registerListener(new AntiBotJoinListener(this, verificationListener));
        try {
            // Any exception on this first attempt is logged and leads to one retry on the
            // scheduler; it is not rethrown to the caller.
            this.injectIntoServer();
        } catch (Exception exception) {
            ActionLog.info(decryptSite25(logMessageKey, SITE_KEY));
            this.plugin.getTaskScheduler().runTask(false, () -> {
                try {
                    // The retry can fail again. Only reflective failures are caught and logged as
                    // errors; any other exception from this second call propagates out of the
                    // scheduled task.
                    this.injectIntoServer();
                    ActionLog.info(decryptSite26(8, SITE_KEY));
                }
                catch (ReflectiveOperationException retryException) {
                    ActionLog.error(decryptSite27(9, SITE_KEY));
                }
            });
        }
    }

    private void removeHandlers() {
        // A null handler means injectIntoServer() never reached initHandlers(), so no channel
        // holds the handler and there is nothing to remove.
        if (this.handler != null) {
            for (Channel channel : this.injectedChannels) {
                ChannelPipeline channelPipeline = channel.pipeline();
                // Removal runs on each channel's event loop, and the pipeline reference is
                // captured before the task is queued.
                channel.eventLoop().execute(() -> {
                    try {
                        // Netty throws NoSuchElementException when the handler is not in the
                        // pipeline, for example after the channel has already dropped it. That
                        // case is ignored so the other channels still get cleaned.
                        channelPipeline.remove(this.handler);
                    }
                    catch (NoSuchElementException noSuchElementException) {
                        // handler was already removed
                    }
                });
            }
        }
    }

    /**
     * The unchecked cast to T erases at run time, so any Throwable, checked or not, is rethrown
     * as-is. The RuntimeException return type lets callers write "throw sneakyThrow(x)", which the
     * compiler treats as ending the branch; the method itself never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    static {
        // Must run first: every message built later in this block goes through a(), which reads
        // encryptedStrings.
        initStrings();
        // The three classes resolved by ReflectiveSoundHandler are required. Each missing one
        // stops class loading with its own message.
        if (ReflectiveSoundHandler.handleClass == null) {
            throw new RuntimeException(decryptSite0(11, SITE_KEY));
        }
        if (ReflectiveSoundHandler.fieldTypeClass == null) {
            throw new RuntimeException(decryptSite1(12, SITE_KEY));
        }
        if (ReflectiveSoundHandler.entityClass == null) {
            throw new RuntimeException(decryptSite2(13, SITE_KEY));
        }
        // Each class lookup gets two candidate names, and a null result from findClassByName is
        // fatal.
        String[] names = new String[]{decryptSite3(14, SITE_KEY), decryptSite4(15, SITE_KEY)};
        entityPlayerClass = ReflectiveSoundHandler.findClassByName(names);
        if (entityPlayerClass == null) {
            throw new RuntimeException(decryptSite5(16, SITE_KEY));
        }
        names = new String[]{decryptSite6(17, SITE_KEY), decryptSite7(18, SITE_KEY)};
        nmsPlayerClass = ReflectiveSoundHandler.findClassByName(names);
        if (nmsPlayerClass == null) {
            throw new RuntimeException(decryptSite8(19, SITE_KEY));
        }
        // Finds the type returned by a public method of the player class that takes (InetAddress, int)
        Callable<Class> connectionClassFinder = () -> {
            // Runs only if resolveClassWithFallback calls the finder; a null playerClass then
            // throws from inside it.
            if (ReflectiveSoundHandler.playerClass == null) {
                throw new RuntimeException(decryptSite9(10, SITE_KEY));
            }
            // Looks at the return types of playerClass's public declared methods. It keeps a type
            // that has exactly one public constructor, taking a single playerClass argument, and
            // that declares a method with parameters (InetAddress, int). The first match wins, and
            // null is returned when none match.
            return Arrays.stream(ReflectiveSoundHandler.playerClass.getDeclaredMethods()).
                    filter(method -> Modifier.isPublic(method.getModifiers())).
                    map(Method::getReturnType).
                    filter(clazz -> clazz.getConstructors().length == 1).
                    filter(clazz -> {
                        Parameter[] parameters = clazz.getConstructors()[0].getParameters();
                        return parameters.length == 1 && parameters[0].getType().equals(ReflectiveSoundHandler.playerClass);
                    }).
                    filter(clazz -> Arrays.stream(clazz.getDeclaredMethods()).
                            anyMatch(method -> Arrays.equals(method.getParameterTypes(), new Class[]{InetAddress.class, int.class}))).
                    findFirst().
                    orElse(null);
        };
        names = new String[]{decryptSite10(20, SITE_KEY), decryptSite11(21, SITE_KEY)};
        // Both the structural finder and two candidate names go to
        // ReflectiveSoundHandler.resolveClassWithFallback; a null result aborts loading.
        connectionClass = ReflectiveSoundHandler.resolveClassWithFallback(connectionClassFinder, names);
        if (connectionClass == null) {
            throw new RuntimeException(decryptSite12(22, SITE_KEY));
        }
        // Gets the field of type fieldTypeClass at index 0 in handleClass. getChannel() reads this
        // field first.
        handleField = ReflectionUtil.findFieldByIndex(ReflectiveSoundHandler.handleClass, ReflectiveSoundHandler.fieldTypeClass, 0);
        if (handleField == null) {
            throw new RuntimeException(decryptSite13(23, SITE_KEY));
        }
        // The field on fieldTypeClass typed as entityPlayerClass is looked up on the class itself
        // first. If that fails, its direct superclass is tried, and only when both fail does
        // loading stop.
        Field field = ReflectionUtil.findFieldByIndex(ReflectiveSoundHandler.fieldTypeClass, entityPlayerClass, 0);
        if (field == null) {
            field = ReflectionUtil.findFieldByIndex(ReflectiveSoundHandler.fieldTypeClass.getSuperclass(), entityPlayerClass, 0);
            if (field == null) {
                throw new RuntimeException(decryptSite14(24, SITE_KEY));
            }
        }
        connectionField = field;
        // Last link of the getChannel() chain: a Channel-typed field in entityPlayerClass.
        channelField = ReflectionUtil.findFieldByIndex(entityPlayerClass, Channel.class, 0);
        if (channelField == null) {
            throw new RuntimeException(decryptSite15(25, SITE_KEY));
        }
        // injectIntoServer() reads this field from the Bukkit server object, and reads
        // connectionListField from the result.
        serverField = ReflectionUtil.findFieldByIndex(ReflectiveSoundHandler.entityClass, nmsPlayerClass, 0);
        if (serverField == null) {
            throw new RuntimeException(decryptSite16(26, SITE_KEY));
        }
        connectionListField = ReflectionUtil.findFieldByIndex(nmsPlayerClass, connectionClass, 0);
        if (connectionListField == null) {
            throw new RuntimeException(decryptSite17(27, SITE_KEY));
        }
        // Looked up with a null name, a List return type and one connectionClass parameter. A null
        // result is allowed here, because injectIntoServer() checks it before invoking.
        toListMethod = ReflectionUtil.findMethodBySignature(connectionClass, null, List.class, new Class[]{connectionClass});
    }

    // Each string site links once through the bootstrap method and then calls its target
    private static String decryptSite0(int index, long key) {
        // Cell 0 belongs to this site. Sites 1 to 27 use cells 2 to 28, and cell 1 holds the
        // bootstrap handle.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The link is made once, with this class's lookup, an empty name and the (int,
                // long) String site type. If linking fails, the LinkageError is stored, so every
                // later call rethrows the same error rather than relinking.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call-site type to match exactly: int and long in, String out,
            // which is why the result is cast to String. Linkage.site() has already checked that
            // the target has exactly that type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, unchanged and unwrapped, the same way
            // sneakyThrow does.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the static method handle that each site uses as its bootstrap. The first
     * caller to store into the cell wins, and every site then shares that handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ChannelInjector.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A failed reflective lookup is turned into the matching LinkageError before it is
                // stored, so Linkage.get() always has an Error to throw.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get() throws the stored error if the lookup failed, so every site that needs the handle
        // fails the same way.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The parameter list (Lookup, String, MethodType) with an Object result has the same shape
        // as bootstrap() above.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Every string site has this type: an int index and a long seed in, a String out, matching
        // the arguments passed to the decryptSite methods.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int index, long key) {
        // Same pattern as decryptSite0, using cell 2.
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

    private static String decryptSite2(int index, long key) {
        // Same pattern, cell 3.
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

    private static String decryptSite3(int index, long key) {
        // Same pattern, cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite4(int index, long key) {
        // Same pattern, cell 5.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite5(int index, long key) {
        // Same pattern, cell 6.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite6(int index, long key) {
        // Same pattern, cell 7.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite7(int index, long key) {
        // Same pattern, cell 8.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite8(int index, long key) {
        // Same pattern, cell 9.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite9(int index, long key) {
        // Same pattern, cell 10.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite10(int index, long key) {
        // Same pattern, cell 11.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite11(int index, long key) {
        // Same pattern, cell 12.
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite12(int index, long key) {
        // Same pattern, cell 13.
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite13(int index, long key) {
        // Same pattern, cell 14.
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite14(int index, long key) {
        // Same pattern, cell 15.
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite15(int index, long key) {
        // Same pattern, cell 16.
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite16(int index, long key) {
        // Same pattern, cell 17.
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite17(int index, long key) {
        // Same pattern, cell 18.
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite18(int index, long key) {
        // Same pattern, cell 19. getChannel() uses this site for its error message.
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite19(int index, long key) {
        // Same pattern, cell 20. This site and the next two build the "no more List fields"
        // message in injectIntoServer().
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite20(int index, long key) {
        // Same pattern, cell 21.
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite21(int index, long key) {
        // Same pattern, cell 22.
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite22(int index, long key) {
        // Same pattern, cell 23. It supplies the base handler name for addAfter in initChannel().
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite23(int index, long key) {
        // Same pattern, cell 24. It supplies the name given to the traffic counter in
        // initChannel().
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite24(int index, long key) {
        // Same pattern, cell 25. It supplies the prefix that disable() matches against handler
        // names.
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite25(int index, long key) {
        // Same pattern, cell 26. It is called with logMessageKey as its index.
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite26(int index, long key) {
        // Same pattern, cell 27. It supplies the message logged when the retry succeeds.
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite27(int index, long key) {
        // Same pattern, cell 28, the last of the 29 cells.
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Holds each linked call site, or the error that linking raised
    private static final class Linkage {
        /**
         * 29 slots: one per string site, plus one for the bootstrap handle. Each slot is written
         * at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(29);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first value stored. When threads race, the losers discard
         * their own result and every caller gets the cell's winner back, whether that is a success
         * or an error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every access, so a bad link fails each time instead of
         * only the first.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type). The result must be a CallSite whose
         * target type equals arguments[2], the requested type; otherwise it fails just as a bad
         * bootstrap would.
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
         * Only accepts a bootstrap whose first parameter is a Lookup and that has at least two
         * parameters. The bootstrap's result is passed through an identity handle for the Class in
         * arguments[2], which casts it to that class.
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
         * A LinkageError cause is returned as-is. Otherwise the exception type is mapped:
         * IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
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
            // The cause is set to the original exception's own cause when it has one, and
            // otherwise to the original exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow: it never returns, and the RuntimeException return
         * type only lets callers write "throw pass(x)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
