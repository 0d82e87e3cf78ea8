/*
 * Hooks an anti-bot layer into the server's Netty networking through reflection. The static
 * initializer resolves server classes and the chain of fields leading from a player or from the
 * server to Netty channels, and it makes class loading fail if any of them is missing. inject()
 * builds shared state, registers a listener and puts a handler at the head of each bound server
 * channel's pipeline, and it schedules a second try if the first one throws. injectChannel() adds
 * a per-connection interceptor, and uninject() removes the added handlers from player and server
 * channels. Messages and class names come from numbered string call sites that link lazily and
 * decrypt into a cache on first use.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.collect.Lists;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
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

/**
 * Bridges the platform to Netty. Every reflective handle it uses is static and resolved once for
 * each class loader, while the handlers, recorded channels and pipeline state belong to each
 * instance.
 */
public class ChannelInjector implements ConnectionBridge {

    /**
     * Resolved class whose instances hold the Netty Channel; handleClass has a field of this type,
     * and channelField reads the Channel out of it.
     */
    private static final Class<?> channelClass;
    /**
     * Resolved class reached from the versionClass object through serverField; it holds the object
     * that lists the bound server channels.
     */
    private static final Class<?> serverClass;
    /**
     * Type of the field that connectionsField reads from the server object; injectServerChannels
     * walks that object's List fields.
     */
    private static final Class<?> listFactoryClass;
    /**
     * Field of type channelClass, found on handleClass or else on its direct superclass; it is the
     * second step in getChannel.
     */
    private static final Field serverChannelField;
    /**
     * Field on serverClass whose value is the listFactoryClass object that injectServerChannels
     * scans for ChannelFuture lists.
     */
    private static final Field connectionsField;
    /**
     * Field on channelClass typed as io.netty.channel.Channel; it is the final step in getChannel.
     */
    private static final Field channelField;
    /**
     * Field on versionClass typed as serverClass; injectServerChannels reads it from the Bukkit
     * server object.
     */
    private static final Field serverField;
    /**
     * Field on playerClass typed as handleClass; it is the first step in getChannel after
     * ClassResolver.getHandle.
     */
    private static final Field playerHandleField;
    /**
     * Method that returns a List and takes a listFactoryClass argument. It may be null, which
     * injectServerChannels checks before calling it statically.
     */
    private static final Method listFactoryMethod;
    private static long cipherKey;
    /**
     * Lazily filled plaintext cache, indexed 0 to 27 like decryptedStrings; a(int, long) fills an
     * entry the first time its index is asked for.
     */
    private static String[] stringCache;
    /**
     * Base64 ciphertext for each string index. initStrings fills it, and a(int, long) decodes
     * entries from it.
     */
    private static String[] decryptedStrings;
    final Platform platform;
    /**
     * Server channels that received serverChannelHandler, kept so removeServerHandlers can take
     * the handler out again.
     */
    private final List<Channel> channels = Lists.newArrayList();
    /**
     * Computed once per instance at construction from AntiBotVersionCheck.isFlagged().
     */
    final boolean flagged = AntiBotVersionCheck.isFlagged();
    /**
     * Set to true by the first uninject() call so that later calls do nothing. It is volatile so
     * other threads reading it see the change.
     */
    protected volatile boolean enabled;
    /**
     * Created in initHandlers with this bridge as its argument, together with childHandler and
     * serverChannelHandler.
     */
    ChannelInitializer<Channel> connectionHandler;
    ChannelInitializer<Channel> childHandler;
    /**
     * Built in inject() from the platform's settings, messages, attack tracker, blacklist and
     * whitelist.
     */
    ProxyPipelineInjector state;
    /**
     * Result of listFactoryMethod on the server connection object; it stays null when that method
     * was not found.
     */
    private List<Object> serverConnections;
    /**
     * Handler added first to each bound server channel's pipeline; removeServerHandlers treats
     * null as "never injected".
     */
    private ChannelInboundHandlerAdapter serverChannelHandler;

    static {
        // Both arrays need room for indexes 0 to 27 before initStrings runs, because the string
        // sites used below read them during this same initializer.
        stringCache = new String[28];
        decryptedStrings = new String[28];
        // Must run before any stringSite call, because those calls reach a(int, long), which reads
        // decryptedStrings.
        initStrings();
        // Each RuntimeException thrown in this block aborts class initialization, so the first use
        // of ChannelInjector fails with ExceptionInInitializerError and later uses fail with
        // NoClassDefFoundError.
        if (ClassResolver.playerClass == null) {
            throw new RuntimeException(stringSite0(11, -1745775200969344988L));
        }
        if (ClassResolver.handleClass == null) {
            throw new RuntimeException(stringSite1(12, -1745775200969344988L));
        }
        if (ClassResolver.versionClass == null) {
            throw new RuntimeException(stringSite2(13, -1745775200969344988L));
        }
        // Two candidate names are handed to findClass, so more than one server layout can be
        // matched.
        String[] channelClassNames = new String[2];
        channelClassNames[0] = stringSite3(14, -1745775200969344988L);
        channelClassNames[1] = stringSite4(15, -1745775200969344988L);
        if ((channelClass = ClassResolver.findClass(channelClassNames)) == null) {
            throw new RuntimeException(stringSite5(16, -1745775200969344988L));
        }
        String[] serverClassNames = new String[2];
        serverClassNames[0] = stringSite6(17, -1745775200969344988L);
        serverClassNames[1] = stringSite7(18, -1745775200969344988L);
        if ((serverClass = ClassResolver.findClass(serverClassNames)) == null) {
            throw new RuntimeException(stringSite8(19, -1745775200969344988L));
        }
        // Fallback: a public return type with a single constructor taking the lookup class
        // and a method taking (InetAddress, int).
        Callable callable = () -> {
            if (ClassResolver.firstLookupClass == null) {
                throw new RuntimeException(stringSite9(10, -1745775200969344988L));
            }
            return (Class) Arrays.stream(ClassResolver.firstLookupClass.getDeclaredMethods())
                    .filter(method -> Modifier.isPublic(method.getModifiers())).map(Method::getReturnType)
                    .filter(c -> c.getConstructors().length == 1).filter(c -> {
                Parameter[] parameters = c.getConstructors()[0].getParameters();
                return parameters.length == 1 && parameters[0].getType().equals(ClassResolver.firstLookupClass);
            }).filter(c -> Arrays.stream(c.getDeclaredMethods()).anyMatch(method -> {
                Class[] parameterTypes = method.getParameterTypes();
                Class[] expected = new Class[2];
                expected[0] = InetAddress.class;
                expected[1] = int.class;
                return Arrays.equals(parameterTypes, expected);
            })).findFirst().orElse(null);
        };
        // Candidate names for the connection-holder class. If findClassWithFallback cannot use
        // them, the callable above gives it a structural search instead.
        String[] listFactoryClassNames = new String[2];
        listFactoryClassNames[0] = stringSite10(20, -1745775200969344988L);
        listFactoryClassNames[1] = stringSite11(21, -1745775200969344988L);
        if ((listFactoryClass = ClassResolver.findClassWithFallback(callable, listFactoryClassNames)) == null) {
            throw new RuntimeException(stringSite12(22, -1745775200969344988L));
        }
        // The trailing 0 asks for the first field of the given type; injectServerChannels raises
        // this index to reach later matches.
        if ((playerHandleField = ReflectionUtil2.findFieldByType(ClassResolver.playerClass,
                ClassResolver.handleClass, 0)) == null) {
            throw new RuntimeException(stringSite13(23, -1745775200969344988L));
        }
        Field field;
        // The field may be declared on a parent of handleClass, so the superclass is searched when
        // handleClass itself has no match.
        if ((field = ReflectionUtil2.findFieldByType(ClassResolver.handleClass, channelClass, 0)) == null
                && (field = ReflectionUtil2.findFieldByType(ClassResolver.handleClass.getSuperclass(),
                channelClass, 0)) == null) {
            throw new RuntimeException(stringSite14(24, -1745775200969344988L));
        }
        serverChannelField = field;
        if ((channelField = ReflectionUtil2.findFieldByType(channelClass, Channel.class, 0)) == null) {
            throw new RuntimeException(stringSite15(25, -1745775200969344988L));
        }
        if ((serverField = ReflectionUtil2.findFieldByType(ClassResolver.versionClass, serverClass, 0)) == null) {
            throw new RuntimeException(stringSite16(26, -1745775200969344988L));
        }
        if ((connectionsField = ReflectionUtil2.findFieldByType(serverClass, listFactoryClass, 0)) == null) {
            throw new RuntimeException(stringSite17(27, -1745775200969344988L));
        }
        // Parameter types for the lookup: a single listFactoryClass argument, with List.class as
        // the wanted return type.
        Class<?>[] classArray = new Class[1];
        classArray[0] = listFactoryClass;
        // The result is not null-checked here, unlike the fields above; injectServerChannels skips
        // the call when it is null.
        listFactoryMethod = ReflectionUtil2.findMethod(listFactoryClass, null, List.class, classArray);
    }

    /**
     * Only stores the platform. Handlers are created later by injectServerChannels, and the static
     * reflection above has already run by the time this constructor executes.
     */
    public ChannelInjector(Platform platform) {
        this.platform = platform;
    }

    // Fills the encrypted string table read by a(int, long).
    private static void initStrings() {
        try {
            cipherKey = -1745775200969344982L;
            long key = cipherKey ^ 0x170c8e3d82d8332cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The eight key bytes are the long taken from its most significant byte down: for
            // 0x0102030405060708 the array is 01 02 03 04 05 06 07 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the higher bytes, and the unsigned shift by 56 then
                // leaves byte i alone; for i = 1 and the value above this gives 0x02.
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the DES key comes from the eight bytes built
            // above.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    // Every entry from 0 to 27 is assigned, one by one, by a static decoder; each
                    // call takes an empty input, a byte and an int.
                    case 0:
                        decryptedStrings[0] = StringDecoderTwo.unscramble("", (byte) 10, 67);
                        decryptedStrings[1] = Base64TextDecoder.decode("", (byte) 10, 65);
                        decryptedStrings[2] = StringDecoderG2.restore("", (byte) 10, 70);
                        decryptedStrings[3] = StringDecoderG2.unmask("", (byte) 10, 68);
                        decryptedStrings[4] = StringDecoderE2.decode("", (byte) 10, 65);
                        decryptedStrings[5] = StringDecoderTwo.decrypt("", (byte) 10, 66);
                        decryptedStrings[6] = Base64TextDecoder.unscramble("", (byte) 10, 67);
                        decryptedStrings[7] = StringDecoderG2.decrypt("", (byte) 10, 66);
                        decryptedStrings[8] = StringDecoderF.unmask("", (byte) 10, 68);
                        decryptedStrings[9] = BaseDecryptorC.decode("", (byte) 10, 65);
                        decryptedStrings[10] = StringDecoderA2.decode("", (byte) 10, 65);
                        decryptedStrings[11] = StringDecoderB.unmask("", (byte) 10, 68);
                        decryptedStrings[12] = StringDecoderE2.restore("", (byte) 10, 70);
                        decryptedStrings[13] = StringDecoderF2.restore("", (byte) 10, 70);
                        decryptedStrings[14] = ChatStrings.restore("", (byte) 10, 70);
                        decryptedStrings[15] = StringDecoderF.unmask("", (byte) 10, 68);
                        decryptedStrings[16] = StringDecoderA3.restore("", (byte) 10, 70);
                        decryptedStrings[17] = StringDecoder04.decrypt("", (byte) 10, 66);
                        decryptedStrings[18] = StringDecoderE2.decrypt("", (byte) 10, 66);
                        decryptedStrings[19] = StringDecoderE.reveal("", (byte) 10, 69);
                        decryptedStrings[20] = StringDecoderE2.unscramble("", (byte) 10, 67);
                        decryptedStrings[21] = StringDecoderA.restore("", (byte) 10, 70);
                        decryptedStrings[22] = StringDecoderTwo.decrypt("", (byte) 10, 66);
                        decryptedStrings[23] = StringDecoderA.decrypt("", (byte) 10, 66);
                        decryptedStrings[24] = StringDecoderF.decode("", (byte) 10, 65);
                        decryptedStrings[25] = StringDecoderC2.decode("", (byte) 10, 65);
                        decryptedStrings[26] = ConfigStrings.restore("", (byte) 10, 70);
                        decryptedStrings[27] = DescriptorDecoder.unscramble("", (byte) 10, 67);
                        break;
                    case 1:
                        decryptedStrings[0] = BlockDecoder.unscramble("", (byte) 10, 67);
                        decryptedStrings[1] = DescriptorDecoder.restore("", (byte) 10, 70);
                        decryptedStrings[2] = StringDecoderE2.unmask("", (byte) 10, 68);
                        decryptedStrings[3] = ExceptionMessageDecoder.unscramble("", (byte) 10, 67);
                        decryptedStrings[4] = StringDecoderD3.restore("", (byte) 10, 70);
                        decryptedStrings[5] = StringDecoderTwo.reveal("", (byte) 10, 69);
                        decryptedStrings[6] = ErrorStringDecoder.decrypt("", (byte) 10, 66);
                        decryptedStrings[7] = StringDecoderF2.unscramble("", (byte) 10, 67);
                        decryptedStrings[8] = StringDecoderK.decrypt("", (byte) 10, 66);
                        decryptedStrings[9] = DescriptorDecoder.unscramble("", (byte) 10, 67);
                        decryptedStrings[10] = CipherStrings.reveal("", (byte) 10, 69);
                        decryptedStrings[11] = CipherStrings.reveal("", (byte) 10, 69);
                        decryptedStrings[12] = StringDecoderE2.unscramble("", (byte) 10, 67);
                        decryptedStrings[13] = DescriptorDecoder.unscramble("", (byte) 10, 67);
                        decryptedStrings[14] = StringDecoderA.restore("", (byte) 10, 70);
                        decryptedStrings[15] = StringDecoderD3.unmask("", (byte) 10, 68);
                        decryptedStrings[16] = StringDecoderE3.unmask("", (byte) 10, 68);
                        decryptedStrings[17] = StringDecoder04.restore("", (byte) 10, 70);
                        decryptedStrings[18] = StringDecoderK.decode("", (byte) 10, 65);
                        decryptedStrings[19] = Base64TextDecoder.decrypt("", (byte) 10, 66);
                        decryptedStrings[20] = StringDecoderF.restore("", (byte) 10, 70);
                        decryptedStrings[21] = StringDecoder04.decrypt("", (byte) 10, 66);
                        decryptedStrings[22] = ExceptionMessageDecoder.reveal("", (byte) 10, 69);
                        decryptedStrings[23] = StringDecoderD3.unmask("", (byte) 10, 68);
                        decryptedStrings[24] = StringDecoderA.unscramble("", (byte) 10, 67);
                        decryptedStrings[25] = StringDecoderF2.restore("", (byte) 10, 70);
                        decryptedStrings[26] = StringDecoderC2.unscramble("", (byte) 10, 67);
                        decryptedStrings[27] = MessageDecoder.unscramble("", (byte) 10, 67);
                        break;
                    case 2:
                        decryptedStrings[0] = StringDecoder4.unmask("", (byte) 10, 68);
                        break;
                    case 4:
                        decryptedStrings[0] = StringDecoderF2.decode("", (byte) 10, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Passes checked and unchecked throwables out unchanged without declaring them, so the
            // static initializer fails with the original cause.
            throw rethrow(thrown);
        }
    }

    /**
     * Creates the three handler objects, all bound to this bridge. It runs just before handlers
     * are attached, so serverChannelHandler is never null when addFirst uses it.
     */
    private void initHandlers() {
        connectionHandler = new ConnectionInitializer(this);
        childHandler = new ChildChannelInitializer(this);
        serverChannelHandler = new ServerChannelHandler(this);
    }

    /**
     * Undoes injection once: the guard flips enabled on the first call so that a repeated call is
     * a no-op.
     */
    @Override
    public void uninject() {
        if (!enabled) {
            enabled = true;
            for (Player player : PlayerUtil.getOnlinePlayers()) {
                // getChannel throws RuntimeException if a reflective read fails, which stops the
                // loop and skips removeServerHandlers.
                Channel channel = getChannel(player);
                // Pipeline edits run on the channel's own event loop, so they do not race with I/O
                // that the loop is handling on that pipeline.
                channel.eventLoop().execute(() -> {
                    ChannelPipeline pipeline = channel.pipeline();
                    // Names come from toMap(), a separate map, so removing handlers while
                    // streaming does not disturb the iteration; every handler whose name starts
                    // with the prefix is removed.
                    pipeline.toMap().keySet().stream()
                            .filter(name -> name.startsWith(stringSite18(7, -1745775200969344988L)))
                            .forEach(pipeline::remove);
                });
            }
            // Runs after the player tasks have been queued, not after they finish, because execute
            // only schedules them.
            removeServerHandlers();
        }
    }

    // Bootstrap binding each string call site to a static method of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChannelInjector.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LookupStrings.reveal("", (byte) 31, 69),
                    ChannelInjector.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.reveal("", (byte) 31, 69) + name
                    + StringDecoderC2.unscramble("", (byte) 31, 67) + type.toString(), e);
        }
    }

    @Override
    public void injectChannel(Channel channel, ConnectionContext context) {
        // The interceptor is placed directly behind the named handler, so it sees inbound data
        // after that handler has processed it.
        channel.pipeline().addAfter(stringSite19(5, -1745775200969344988L), stringSite20(6, -1745775200969344988L),
                new PacketInterceptor(context));
    }

    @Override
    public void inject() {
        state = new ProxyPipelineInjector(platform.getSettings(), platform.getMessages(), platform.getAttackTracker(),
                platform.getBlacklist(), platform.getWhitelist());
        ConnectionTracker connectionTracker = platform.getConnectionTracker();
        platform.registerListener(new InjectorListener(this, connectionTracker), new ListenerOption[0]);
        try {
            // Exceptions come out unchanged through rethrow, including checked reflective ones,
            // which is why catching Exception covers them.
            injectServerChannels();
        } catch (Exception e) {
            AntiBotLogger.info(stringSite21(0, -1745775200969344988L), new Object[0]);
            // The retry's handler catches only ReflectiveOperationException; any other throwable
            // from the second injectServerChannels escapes the scheduled task.
            platform.getScheduler(false).run(() -> {
                try {
                    if (false) {
                        throw (ReflectiveOperationException) null;
                    }
                    injectServerChannels();
                    AntiBotLogger.info(stringSite22(8, -1745775200969344988L), new Object[0]);
                } catch (ReflectiveOperationException e1) {
                    AntiBotLogger.warning(stringSite23(9, -1745775200969344988L), new Object[0]);
                }
            });
        }
    }

    /**
     * Follows three reflective fields from the player: handle to connection, connection to the
     * channelClass object, and that object to its Netty Channel. An access failure becomes a
     * RuntimeException whose message names the player.
     */
    public Channel getChannel(Player player) {
        try {
            Object connection = playerHandleField.get(ClassResolver.getHandle(player));
            Object networkManager = serverChannelField.get(connection);
            return (Channel) channelField.get(networkManager);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(stringSite24(4, -1745775200969344988L) + player, e);
        }
    }

    /**
     * Removes serverChannelHandler from each recorded server channel on that channel's event loop;
     * it does nothing if injection never reached initHandlers.
     */
    private void removeServerHandlers() {
        if (serverChannelHandler == null) {
            return;
        }
        for (Channel channel : channels) {
            ChannelPipeline pipeline = channel.pipeline();
            channel.eventLoop().execute(() -> {
                try {
                    // Netty throws NoSuchElementException when the handler is not in the pipeline,
                    // so a second removal or one that raced another is ignored.
                    pipeline.remove(serverChannelHandler);
                } catch (NoSuchElementException e) {
                    // handler is already gone
                }
            });
        }
    }

    /**
     * Returns the plaintext for a string index, decrypting it only the first time. The key is
     * derived by XOR from the caller's key, so every caller passing the same key gets the same
     * derived key. The ciphertext is Base64-decoded and decrypted, and the result is decoded as
     * UTF-8 and cached in stringCache. Two threads may both decrypt the same index, and the later
     * write replaces the earlier one.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0xeL ^ 0x170c8e3d82d8332cL;
        // A cached entry skips all cipher setup, so each index is decrypted and stored once, not
        // on every call.
        if (stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Cipher or key factory creation failures lose their cause here, and only the
                // decoded message is kept.
                throw new RuntimeException(ExceptionMessageDecoder.decrypt("", (byte) 35, 66));
            }
            byte[] keyBytes = new byte[8];
            // Builds the key bytes the same way as initStrings, from the most significant byte to
            // the least.
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 decoding throws IllegalArgumentException on malformed input, and a wrong key
            // or bad padding surfaces as BadPaddingException.
            stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    /**
     * Finds the server's connection object through serverField and connectionsField, then scans
     * its List fields in order until one gives at least one ChannelFuture. Each future's channel
     * is recorded and gets serverChannelHandler at the head of its pipeline. The scan throws when
     * it runs out of List fields, and all failures pass through rethrow unchanged.
     */
    private void injectServerChannels() {
        try {
            Object server = serverField.get(Bukkit.getServer());
            Object serverConnection = connectionsField.get(server);
            boolean found = false;
            // The list factory result is stored only for later use, and the scan below reads the
            // fields directly.
            if (listFactoryMethod != null) {
                Method method = listFactoryMethod;
                Object[] arguments = new Object[1];
                arguments[0] = serverConnection;
                serverConnections = (List<Object>) method.invoke(null, arguments);
            }
            // Handlers must exist before the loop, because each found channel gets
            // serverChannelHandler right away.
            initHandlers();
            int index = 0;
            // Walk the List fields until one holds the bound server channel futures.
            while (!found) {
                // Asks for the List field at the current index. For example, if field 0 holds
                // non-futures, the inner loop breaks on its first element and the scan moves to
                // index 1; if that list holds two futures, both channels are injected and the scan
                // stops.
                Field field = ReflectionUtil2.findFieldByType(serverConnection.getClass(), List.class, index);
                if (field == null) {
                    // Running out of List fields ends the scan with a message naming the index
                    // reached and the class searched.
                    throw new RuntimeException(stringSite25(1, -1745775200969344988L) + index
                            + stringSite26(2, -1745775200969344988L) + serverConnection.getClass().getCanonicalName()
                            + stringSite27(3, -1745775200969344988L));
                }
                for (Object element : (List) field.get(serverConnection)) {
                    // The first element that is not a ChannelFuture ends this list; an empty list
                    // also leaves found false, so the next field is tried.
                    if (!(element instanceof ChannelFuture)) {
                        break;
                    }
                    Channel channel = ((ChannelFuture) element).channel();
                    channels.add(channel);
                    ChannelPipeline pipeline = channel.pipeline();
                    ChannelHandler[] handlers = new ChannelHandler[1];
                    handlers[0] = serverChannelHandler;
                    // addFirst puts the handler ahead of every existing one, so it sees events on
                    // the server channel before the server's own handlers do.
                    pipeline.addFirst(handlers);
                    found = true;
                }
                index++;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Throws any throwable as an unchecked one: T is inferred as RuntimeException at call sites,
     * and the declared return type lets callers write throw rethrow(...) so the compiler knows the
     * path ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links its call site on first use, through cell 0 of Linkage.cells, and then invokes it with
     * the string index and key. Linking gives the bootstrap a lookup, a name and siteType(). A
     * linkage failure is cached in the cell, so every later call throws the same error.
     */
    private static String stringSite0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // bootstrapHandle() runs inside this try, so its cached LinkageError is also
                // stored in this site's cell.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String, which the int and long arguments
            // and the String cast match; any other shape throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Errors thrown by the target, such as decryption failures from a(int, long), pass
            // through unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method once and caches it in cell 1, which is why the string sites
     * skip that cell.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ChannelInjector.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // being cached, so get() can rethrow them as unchecked.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Standard invokedynamic bootstrap shape: (Lookup, String, MethodType) returning Object, which
     * bootstrap(...) matches.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type every string site is checked against in Linkage.site and called with through
     * invokeExact.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy link and call as stringSite0, using cell 2.
     */
    private static String stringSite1(int index, long key) {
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
     * Same lazy link and call as stringSite0, using cell 3.
     */
    private static String stringSite2(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 4.
     */
    private static String stringSite3(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 5.
     */
    private static String stringSite4(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 6.
     */
    private static String stringSite5(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 7.
     */
    private static String stringSite6(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 8.
     */
    private static String stringSite7(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 9.
     */
    private static String stringSite8(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 10; it is called from the fallback
     * callable, so it may run after class initialization.
     */
    private static String stringSite9(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 11.
     */
    private static String stringSite10(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 12.
     */
    private static String stringSite11(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 13.
     */
    private static String stringSite12(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 14.
     */
    private static String stringSite13(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 15.
     */
    private static String stringSite14(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 16.
     */
    private static String stringSite15(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 17.
     */
    private static String stringSite16(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 18.
     */
    private static String stringSite17(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 19; uninject uses it for the handler-name
     * prefix.
     */
    private static String stringSite18(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 20; it gives the base handler name for
     * injectChannel.
     */
    private static String stringSite19(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 21; it gives the interceptor's pipeline
     * name.
     */
    private static String stringSite20(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 22.
     */
    private static String stringSite21(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 23.
     */
    private static String stringSite22(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 24.
     */
    private static String stringSite23(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 25.
     */
    private static String stringSite24(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 26.
     */
    private static String stringSite25(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 27.
     */
    private static String stringSite26(int index, long key) {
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

    /**
     * Same lazy link and call as stringSite0, using cell 28, the last of the 29 cells.
     */
    private static String stringSite27(int index, long key) {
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

    // Lazily links the string call sites and caches either the result or the linkage error.
    private static final class Linkage {
        /**
         * 29 cells: cell 0 and cells 2 to 28 hold the 28 string sites, and cell 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(29);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first stored result when threads race, and reading the cell
         * back makes every racer use that same winner.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every call, so a site that could not link keeps
         * failing the same way instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals the requested type in arguments[2]. Errors pass
         * through, and anything else is wrapped in BootstrapMethodError, a LinkageError that the
         * string sites catch and cache.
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
         * Requires a bootstrap with at least two parameters and Lookup first, then passes its
         * result through an identity handle for the class in arguments[2], which casts the value
         * to that class.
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
         * Turns a reflective lookup exception into a LinkageError: a LinkageError cause is
         * returned as is, and otherwise the more specific checks below override the generic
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
            // The cause is the original exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow trick as rethrow, used so the string sites can pass on whatever
         * their call-site target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
