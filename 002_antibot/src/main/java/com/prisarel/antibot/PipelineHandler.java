/*
 * Adds a per-player Netty inbound handler to a BungeeCord player's channel pipeline, and that
 * handler reports each ClientSettings packet's locale and view distance to the plugin logger.
 * protectPlayer reaches the player's ChannelWrapper through a UserConnection field found by type.
 * It inserts a new handler only when a named handler is already present; otherwise it kicks the
 * player and can log the pipeline's handler names. Names and messages come from the decodeStringN
 * methods, and each one links a MutableCallSite once and keeps the linkage, or its failure, in its
 * own slot of CallSiteLinkage.cells. The static initializer must set the index and key fields and
 * fill both string tables before handlerName and connectionField are computed.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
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

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.packet.ClientSettings;

/**
 * Sharable lets Netty accept the same instance in more than one pipeline; protectPlayer still
 * creates a new instance per player, bound to that player's plugin and session.
 */
@ChannelHandler.Sharable
public class PipelineHandler extends ChannelInboundHandlerAdapter {

    /**
     * Each xxxIndex field selects a string slot, and its key field, or the XOR of its A and B
     * keys, is the long passed with it to a decodeStringN method.
     */
    private static long accessKeyA;
    private static int missingFieldIndex;
    private static int formatIndex;
    private static long errorKickKeyA;
    private static long errorLogKey;
    /**
     * Cache of plaintexts filled lazily by a(); a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private static long newHandlerKeyA;
    private static long newHandlerKeyB;
    private static long debugPrefixKey;
    private static int baseHandlerIndex;
    private static int errorArgCount;
    private static long missingFieldKeyA;
    private static long formatKeyB;
    private static int kickMessageIndex;
    private static int checkedHandlerMask;
    private static int separatorIndex;
    private static int counterStart;
    private static long missingFieldKeyB;
    private static int decryptedCount;
    private static long handlerNameKeyB;
    private static long separatorKey;
    /**
     * Set once in the static initializer from decodeString0 and exposed publicly.
     */
    public static final String handlerName;
    /**
     * Base64 ciphertexts written by loadEncryptedStrings and read by a(); it must be filled before
     * any decodeStringN call.
     */
    private static String[] encryptedStrings;
    private static int fieldLookupFlag;
    private static long formatKeyA;
    private static int baseHandlerMask;
    private static int accessIndex;
    /**
     * The only field with a declaration initializer; it runs before the static block in textual
     * order and is not reassigned there.
     */
    private static int checkedHandlerIndex = Integer.reverse(0);
    private static long handlerNameKeyA;
    private static int errorLogIndex;
    /**
     * protectPlayer returns successFlag != 0 after an insertion and failureFlag != 0 on every
     * other path.
     */
    private static int successFlag;
    /**
     * UserConnection field whose type is ChannelWrapper; if it cannot be found the static
     * initializer throws, so the class never becomes usable.
     */
    private static final Field connectionField;
    private static int debugPrefixIndex;
    private static long kickMessageKeyB;
    private static int separatorMask;
    private static long kickMessageKeyA;
    private static long checkedHandlerKey;
    private static int formatArgSlot;
    private static long errorKickKeyB;
    private static int debugArgCount;
    private static int formatArgCount;
    private static long baseHandlerKey;
    private static int handlerNameIndex;
    private static int debugMiddleIndex;
    private static int newHandlerIndex;
    private static int errorKickIndex;
    private static long keySeed;
    private static long accessKeyB;
    private static int encryptedCount;
    private static long debugMiddleKey;
    private static int failureFlag;

    static {
        // Values come from Long.reverse, Integer.reverse or shift pairs; Java masks int shift
        // counts to 5 bits, so x >>> n | x << -n is a rotation of x.
        checkedHandlerMask = Integer.reverse(-1);
        checkedHandlerKey = Long.reverse(-1483661166787306232L);
        baseHandlerIndex = 1 >>> 128 | 1 << ~128 + 1;
        baseHandlerMask = Integer.reverse(-1);
        baseHandlerKey = Long.reverse(-1483661166787306232L);
        newHandlerIndex = Integer.reverse(1073741824);
        newHandlerKeyA = Long.reverse(-8401190194428388088L);
        newHandlerKeyB = Long.reverse(6917529027641081856L);
        successFlag = 1 >>> 160 | 1 << -160;
        kickMessageIndex = Integer.reverse(-1073741824);
        kickMessageKeyA = Long.reverse(-8401190194428388088L);
        kickMessageKeyB = Long.reverse(6917529027641081856L);
        formatIndex = 32768 >>> 77 | 32768 << -77;
        formatKeyA = Long.reverse(-8401190194428388088L);
        formatKeyB = Long.reverse(6917529027641081856L);
        counterStart = Integer.reverse(0);
        separatorIndex = Integer.reverse(-1610612736);
        separatorMask = (-1 >>> 49 | -1 << ~49 + 1) & ~0;
        separatorKey = Long.reverse(-1483661166787306232L);
        formatArgCount = Integer.reverse(Integer.MIN_VALUE);
        formatArgSlot = 0 >>> 54 | 0 << -54;
        debugPrefixIndex = (-1073741824 >>> 61 | -1073741824 << -61) & ~0;
        debugPrefixKey = Long.reverse(-1483661166787306232L);
        debugMiddleIndex = Integer.reverse(-536870912);
        debugMiddleKey = Long.reverse(-1483661166787306232L);
        debugArgCount = (0 >>> 172 | 0 << ~172 + 1) & ~0;
        errorLogIndex = Integer.reverse(268435456);
        errorLogKey = Long.reverse(-1483661166787306232L);
        errorArgCount = (0 >>> 1 | 0 << ~1 + 1) & ~0;
        errorKickIndex = 589824 >>> 80 | 589824 << ~80 + 1;
        errorKickKeyA = Long.reverse(-8401190194428388088L);
        errorKickKeyB = Long.reverse(6917529027641081856L);
        failureFlag = Integer.reverse(0);
        decryptedCount = (27262976 >>> 85 | 27262976 << ~85 + 1) & ~0;
        encryptedCount = 1744830464 >>> 187 | 1744830464 << -187;
        handlerNameIndex = 10 >>> 96 | 10 << -96;
        handlerNameKeyA = Long.reverse(-8401190194428388088L);
        handlerNameKeyB = Long.reverse(6917529027641081856L);
        fieldLookupFlag = Integer.reverse(0);
        accessIndex = (23068672 >>> 21 | 23068672 << -21) & ~0;
        accessKeyA = Long.reverse(-8401190194428388088L);
        accessKeyB = Long.reverse(6917529027641081856L);
        missingFieldIndex = (50331648 >>> 150 | 50331648 << ~150 + 1) & ~0;
        missingFieldKeyA = Long.reverse(-8401190194428388088L);
        missingFieldKeyB = Long.reverse(6917529027641081856L);
        // Both arrays must exist before loadEncryptedStrings writes into them and before the first
        // decode call reads them.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Runs before any decodeStringN call so that a() finds its ciphertext slots filled.
        loadEncryptedStrings();
        handlerName = decodeString0(handlerNameIndex, handlerNameKeyA ^ handlerNameKeyB);
        // The third argument is fieldLookupFlag; the lookup targets UserConnection fields declared
        // as ChannelWrapper.
        connectionField = ReflectionInvoker.findFieldByType(UserConnection.class, ChannelWrapper.class, fieldLookupFlag);
        // The result is discarded, but the call still links cell 2 of CallSiteLinkage.cells.
        decodeString1(accessIndex, accessKeyA ^ accessKeyB);
        // Throwing here fails class initialization, so protectPlayer can never run with a null
        // connectionField.
        if (connectionField == null) {
            throw new IllegalArgumentException(decodeString2(missingFieldIndex, missingFieldKeyA ^ missingFieldKeyB));
        }
    }

    /**
     * Requires player to be a UserConnection instance; otherwise Field.get throws
     * IllegalArgumentException, which the catch turns into a logged error and a kick.
     */
    public static boolean protectPlayer(AntiBotPlugin plugin, ProxiedPlayer player, LoginSession protectionSettings) {
        try {
            ChannelPipeline pipeline = ((ChannelWrapper) connectionField.get(player)).getHandle().pipeline();
            // Insertion is conditional on the checked handler being in the pipeline; addAfter then
            // throws NoSuchElementException if the base handler is absent, or
            // IllegalArgumentException if the new name is already taken, and both land in the
            // catch below.
            if (pipeline.get(decodeString3(checkedHandlerIndex & checkedHandlerMask, checkedHandlerKey)) != null) {
                pipeline.addAfter(decodeString4(baseHandlerIndex & baseHandlerMask, baseHandlerKey), decodeString5(newHandlerIndex, newHandlerKeyA ^ newHandlerKeyB), new PipelineHandler(plugin, protectionSettings));
                return successFlag != 0;
            }
            // Without the checked handler the player is kicked first, and the optional debug dump
            // below runs afterwards.
            player.disconnect(TextComponent.fromLegacyText(decodeString6(kickMessageIndex, kickMessageKeyA ^ kickMessageKeyB)));
            if (AppLogger.isDebugEnabled()) {
                StringBuilder pipelineStr = new StringBuilder();
                String format = decodeString7(formatIndex, formatKeyA ^ formatKeyB);
                // Counter begins at counterStart and rises by one per handler, so with a start of
                // 0 and three handlers the numbers 0, 1 and 2 are formatted.
                int counter = counterStart;
                for (String name : pipeline.toMap().keySet()) {
                    pipelineStr.append(decodeString8(separatorIndex & separatorMask, separatorKey));
                    // A new argument array of formatArgCount entries is built for each handler,
                    // and only formatArgSlot is filled with the boxed counter.
                    Object[] formatArgs = new Object[formatArgCount];
                    formatArgs[formatArgSlot] = counter++;
                    pipelineStr.append(String.format(format, formatArgs)).append(name);
                }
                // The dump joins a prefix, the player name, a middle text and the per-handler
                // lines into one debug message.
                AppLogger.log(decodeString9(debugPrefixIndex, debugPrefixKey) + player.getName() + decodeString10(debugMiddleIndex, debugMiddleKey) + pipelineStr, new Object[debugArgCount]);
            }
        } catch (Exception e) {
            // Any Exception here, including reflection and pipeline errors, is logged and the
            // player is kicked with the exception message appended; a null message appears as the
            // text null.
            AppLogger.logError(decodeString11(errorLogIndex, errorLogKey), e, new Object[errorArgCount]);
            player.disconnect(TextComponent.fromLegacyText(decodeString12(errorKickIndex, errorKickKeyA ^ errorKickKeyB) + e.getMessage()));
        }
        // Reached after a kick or after a caught exception, so only the insert branch returns the
        // success flag.
        return failureFlag != 0;
    }

    // Fills the table of encrypted strings; only the first stage is run.
    private static void loadEncryptedStrings() {
        try {
            // Stores the seed statically, and the key material is the seed XORed with a fixed
            // mask.
            keySeed = 1205725867827730129L;
            long keyMaterial = keySeed ^ 0xc77a3694fe7c39fbL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Key bytes are taken most significant first: material 0x0102030405060708 gives key
            // {1,2,3,4,5,6,7,8}.
            byte[] key = new byte[8];
            key[0] = (byte) (int) (keyMaterial >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (int) (keyMaterial << i * 8 >>> 56);
            }
            // Uses an all-zero 8-byte IV with an 8-byte DES key spec.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int stages = 1;
            for (int stage = 0; stage < stages; stage++) {
                switch (stage) {
                    case 0:
                        // Case 0 writes slots 0 through 12, each from a static helper called with
                        // an empty text, a byte and an int.
                        encryptedStrings[0] = TextCodec.decode("", (byte) 80, 67);
                        encryptedStrings[1] = StringCodec.decrypt("", (byte) 80, 68);
                        encryptedStrings[2] = ErrorStringDecoder.reveal("", (byte) 80, 69);
                        encryptedStrings[3] = ConfigCodec.reveal("", (byte) 80, 69);
                        encryptedStrings[4] = KeyCodec.reveal("", (byte) 80, 69);
                        encryptedStrings[5] = ByteCodec.decodeText("", (byte) 80, 66);
                        encryptedStrings[6] = HexCodec.unmask("", (byte) 80, 65);
                        encryptedStrings[7] = StringCodec.decodeText("", (byte) 80, 66);
                        encryptedStrings[8] = CipherCodec.decode("", (byte) 80, 67);
                        encryptedStrings[9] = ErrorStringDecoder.restore("", (byte) 80, 70);
                        encryptedStrings[10] = ConfigCodec.decodeText("", (byte) 80, 66);
                        encryptedStrings[11] = TypeTextCodec.decodeText("", (byte) 80, 66);
                        encryptedStrings[12] = ListTextDecoder.decrypt("", (byte) 80, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = CommandCodec.unmask("", (byte) 80, 65);
                        encryptedStrings[1] = TextCodec.decode("", (byte) 80, 67);
                        encryptedStrings[2] = ResourceCodec.restore("", (byte) 80, 70);
                        encryptedStrings[3] = ListTextDecoder.decrypt("", (byte) 80, 68);
                        encryptedStrings[4] = NameCodec.decode("", (byte) 80, 67);
                        encryptedStrings[5] = PathCodec.decode("", (byte) 80, 67);
                        encryptedStrings[6] = LabelCodec.restore("", (byte) 80, 70);
                        encryptedStrings[7] = StringCodec.decrypt("", (byte) 80, 68);
                        encryptedStrings[8] = CipherCodec.decode("", (byte) 80, 67);
                        encryptedStrings[9] = SymbolCodec.restore("", (byte) 80, 70);
                        encryptedStrings[10] = PacketCodec.decode("", (byte) 80, 67);
                        encryptedStrings[11] = FieldCodec.reveal("", (byte) 80, 69);
                        encryptedStrings[12] = TextCodec.reveal("", (byte) 80, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorDecoder.reveal("", (byte) 80, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = PacketCodec.decode("", (byte) 80, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped, so a checked exception escapes the static
            // initializer as an ExceptionInInitializerError cause.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Shared plugin instance whose logger receives the settings reports.
     */
    private final AntiBotPlugin plugin;
    /**
     * Per-player session passed to the logger and checked with isOnline before each report.
     */
    private final LoginSession protectionSettings;

    /**
     * Private so that instances come only from protectPlayer, which supplies both references.
     */
    private PipelineHandler(AntiBotPlugin plugin, LoginSession protectionSettings) {
        this.plugin = plugin;
        this.protectionSettings = protectionSettings;
    }

    /**
     * Inspects every inbound message, but only a PacketWrapper carrying ClientSettings is
     * reported, and only while the session reports online.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof PacketWrapper) {
            PacketWrapper packetWrapper = (PacketWrapper) msg;
            DefinedPacket defined = packetWrapper.packet;
            if (defined instanceof ClientSettings && this.protectionSettings.isOnline()) {
                ClientSettings clientSettings = (ClientSettings) defined;
                String locale = clientSettings.getLocale();
                byte viewDistance = clientSettings.getViewDistance();
                this.plugin.getLogger().onClientSettings(this.protectionSettings, locale, viewDistance);
            }
        }
        // Always forwards the message so later handlers still receive it; dropping this call would
        // stall the player's inbound traffic.
        super.channelRead(ctx, msg);
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class found by name and
     * descriptor, adapted with asType to the requested type; any failure becomes a
     * RuntimeException carrying the site name and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(PipelineHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.reveal("", (byte) 30, 69), PipelineHandler.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStringDecoder.decrypt("", (byte) 30, 68) + str + TypeTextCodec.reveal("", (byte) 30, 69) + methodType.toString(), e);
        }
    }

    /**
     * Holds either a linked value or the LinkageError met while linking; cell 1 belongs to
     * bootstrapHandle, and cells 0 and 2–13 belong to decodeString0 through decodeString12, so all
     * 14 are used.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null makes the first writer win; a racing caller gets the winning
         * cell back from get, and a stored failure is reused on every later call.
         */
        static CallSiteLinkage keepCell(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the cached error each time, so a failed link never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args holds lookup, name and MethodType in that order; the result must be a CallSite
         * whose target type equals args[2], which the asType in bootstrapCallSite ensures.
         */
        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects bootstrap handles with fewer than two parameters or a first parameter other than
         * Lookup, then converts the result to the class in args[2] through an identity handle,
         * which throws ClassCastException on a mismatch.
         */
        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                MethodType type = bootstrap.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the default is
         * IncompatibleClassChangeError, narrowed by exception type, so a NoSuchMethodException
         * without a cause becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError toLinkageError(ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError) source.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                error = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(source.getMessage());
            }
            error.initCause(source.getCause() == null ? source : source.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links cell 0 on first use; invokeExact needs the (int,long)String type, which holds because
     * createSite checked the target against decodeType.
     */
    private static String decodeString0(int stringIndex, long keyState) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keepCell(0, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keepCell(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, keyState);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Matches bootstrapCallSite's parameters: Lookup, String and MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Resolves the bootstrap method once into cell 1, turning a ReflectiveOperationException into
     * a LinkageError so that the failure is cached like any other.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keepCell(1, MethodHandles.lookup().findStatic(PipelineHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keepCell(1, null, CallSiteLinkage.toLinkageError(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keepCell(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Shared call-site type (int,long)String used by every decodeStringN and by a().
     */
    private static MethodType decodeType() {
        Class<?>[] params = new Class[2];
        params[0] = int.class;
        params[1] = long.class;
        return MethodType.methodType(String.class, params);
    }

    // Decrypts the string at the given index once and caches the result.
    private static String a(int index, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        // The cache key is the seed XORed with two constants, and the key bytes are then laid out
        // most significant first, as in loadEncryptedStrings.
        long stateKey = seed ^ 0x6L ^ 0xc77a3694fe7c39fbL;
        // The null check runs without a lock, so two first calls on one index may both decrypt and
        // store the same text.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ListTextDecoder.decode("", (byte) 117, 67));
            }
            byte[] key = new byte[8];
            key[0] = (byte) (int) (stateKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (int) ((stateKey << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Base64 is decoded first, so a malformed entry throws IllegalArgumentException before
            // decryption; the plaintext is read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Uses cell 2; its only caller is the static initializer, which discards the result.
     */
    private static String decodeString1(int stringIndex, long keyState) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keepCell(2, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keepCell(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringIndex, keyState);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Uses cell 3 and produces the message for the missing-field error.
     */
    private static String decodeString2(int stringIndex, long keyState) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keepCell(3, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keepCell(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringIndex, keyState);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Uses cell 4 and gives the name of the handler whose presence gates insertion in
     * protectPlayer.
     */
    private static String decodeString3(int stringIndex, long keyState) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keepCell(4, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keepCell(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringIndex, keyState);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Uses cell 5 and gives the name of the handler after which the new one is placed.
     */
    private static String decodeString4(int stringIndex, long keyState) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keepCell(5, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keepCell(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringIndex, keyState);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Uses cell 6 and gives the pipeline name under which each new PipelineHandler is registered.
     */
    private static String decodeString5(int stringIndex, long keyState) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keepCell(6, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keepCell(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringIndex, keyState);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Uses cell 7 and gives the kick text sent when the checked handler is absent.
     */
    private static String decodeString6(int stringIndex, long keyState) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keepCell(7, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keepCell(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringIndex, keyState);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Uses cell 8 and gives the format string applied to each handler's counter in the debug dump.
     */
    private static String decodeString7(int stringIndex, long keyState) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keepCell(8, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keepCell(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringIndex, keyState);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Uses cell 9 and gives the separator added before each handler entry.
     */
    private static String decodeString8(int stringIndex, long keyState) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keepCell(9, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keepCell(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringIndex, keyState);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Uses cell 10 and gives the text placed before the player name in the debug log line.
     */
    private static String decodeString9(int stringIndex, long keyState) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keepCell(10, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keepCell(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringIndex, keyState);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Uses cell 11 and gives the text between the player name and the handler list.
     */
    private static String decodeString10(int stringIndex, long keyState) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keepCell(11, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keepCell(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringIndex, keyState);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Uses cell 12 and gives the message for the error log in protectPlayer's catch.
     */
    private static String decodeString11(int stringIndex, long keyState) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keepCell(12, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keepCell(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringIndex, keyState);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Uses cell 13 and gives the kick prefix to which the exception message is appended.
     */
    private static String decodeString12(int stringIndex, long keyState) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keepCell(13, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keepCell(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringIndex, keyState);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }
}
