/*
 * Adapts the antibot core to a BungeeCord proxy: the instance answers the platform's questions
 * (bot state, listening port, a player's Netty channel) and starts and stops the pipeline session
 * and bot detector through the AntiBotConfig handler it registers. Every decoded string it uses
 * goes through one chain: a decodeSiteN method links its own slot in CallSiteCell, which gets the
 * shared bootstrap handle, which builds a MutableCallSite aimed at a static decrypting method that
 * caches each result. Class initialisation must finish first, because it fills encodedStrings and
 * resolves handleField before any instance or decode call runs.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BungeeLoader;
import com.prisarel.antibot.AntiBotConfig;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.PluginAccess;
import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.PipelineHook;
import com.prisarel.antibot.ObjectConsumer;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.ErrorMessages2;
import com.prisarel.antibot.AntiBotBungeePlugin;
import com.prisarel.antibot.AntiBotListener;
import com.prisarel.antibot.ResourceStrings;
import com.prisarel.antibot.ConfigStringDecoder;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringCipherG;
import com.prisarel.antibot.ErrorLogger;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.ConnectedPlayer;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.BlacklistTexts;
import com.prisarel.antibot.StringDecoderSeven;
import com.prisarel.antibot.ResourceVerifier;
import com.prisarel.antibot.ReflectUtils;
import com.prisarel.antibot.MessageStringsJ;
import com.prisarel.antibot.ChatComponentEncoder;
import com.prisarel.antibot.AntiBotHandler2;
import com.prisarel.antibot.StringDecryptorH;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.XorStringDecoder;
import com.prisarel.antibot.PacketBuilder;
import com.prisarel.antibot.StringDecoderC4;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.netty.ChannelWrapper;

/**
 * Platform bootstrap for BungeeCord; the base class supplies getServer, getHandler, registerHook
 * and registerListener used below.
 */
public class AntibotBungee extends AntiBotBungeePlugin implements BootstrapHandler {

    /**
     * The super arguments are evaluated before the superclass runs, so all seven decodes happen
     * during construction, each linking its own call-site slot on first use.
     */
    public AntibotBungee(BungeeLoader injector) {
        // Three of the seeds are the XOR of two reversed longs rather than one constant; the
        // decode step receives only the combined value.
        super(injector, decodeSite3(rootIndex, rootKey), new ResourceVerifier(
                decodeSite4(channelIndex, channelKey),
                decodeSite5(poolIndex, poolKey),
                decodeSite6(sliceIndex, sliceKeyA ^ sliceKeyB),
                decodeSite7(clientIndex, clientKey),
                decodeSite8(sizeIndex, sizeKeyA ^ sizeKeyB),
                decodeSite9(bufferIndex, bufferKey))
        );

        // Registering the config here matters because close, findSession and isClosed later cast
        // getHandler() to AntiBotConfig and fail with ClassCastException if the handler is
        // anything else.
        registerHook(new AntiBotConfig(this));
    }

    @Override
    public boolean isEnabled3() {
        // The cast to PluginAccess throws ClassCastException at runtime if the class hierarchy
        // stops implementing that interface.
        return AntiBotHandler2.isBotDetected(((PluginAccess) this).getServer());
    }

    @Override
    public PacketBuilder getState() {
        // Builds a new encoder on every call; nothing is cached, so callers should keep the
        // instance if they need the same one.
        return new ChatComponentEncoder();
    }

    @Override
    public void close() {
        AntiBotConfig plugin = (AntiBotConfig) getHandler();
        // consumerCount is Integer.reverse(0), which is 0, so the listener is registered with an
        // empty consumer array.
        registerListener(new AntiBotListener(plugin), new ObjectConsumer[consumerCount]);
        // Stopping the detector comes after the listener is registered, so the listener exists
        // before detection halts.
        plugin.getBotDetector().stop();
    }

    @Override
    public boolean isClosed() {
        try {
            // handleField is assigned only after the static block, and ReflectUtils may leave it
            // null when UserConnection has no matching field; that case logs the server name,
            // waits sleepMillis and reports the fallback result.
            if (handleField == null) {
                ErrorLogger.log(decodeSite1(nameIndex, nameSeed) + getServer().getName() + decodeSite2(suffixIndex, suffixKeyA ^ suffixKeyB));
                Thread.sleep(sleepMillis);
                // fallbackFlag is Integer.reverse(0), which is 0, so this branch returns false.
                return fallbackFlag != 0;
            }
            // closedFlag is Integer.reverse(Integer.MIN_VALUE), which is 1, so the normal branch
            // returns true.
            return closedFlag != 0;
        } catch (Throwable throwable) {
            // rethrow never returns; writing it as a throw expression satisfies the compiler's
            // flow check while an InterruptedException from sleep propagates unchecked.
            throw rethrow(throwable);
        }
    }

    @Override
    public int getPort2() {
        // Only the first configured listener is examined; with several listeners, later ones never
        // affect the port.
        Collection<ListenerInfo> targets = getServer().getConfig().getListeners();
        if (targets != null) {
            Iterator<ListenerInfo> iterator = targets.iterator();
            if (iterator.hasNext()) {
                SocketAddress address = iterator.next().getSocketAddress();
                // Any non-inet socket address falls through to the default, as do a null or empty
                // listener collection.
                if (address instanceof InetSocketAddress) {
                    return ((InetSocketAddress) address).getPort();
                }
            }
        }
        return defaultPort;
    }

    @Override
    @Nullable
    public PipelineHook findSession() {
        // A new session is created per call, bound to the registered config handler.
        AntiBotHandler2 session = new AntiBotHandler2((AntiBotConfig) getHandler());
        // install runs before the session is returned, so callers always receive an installed
        // hook; this body never returns null despite the annotation.
        session.install();
        return session;
    }

    @Override
    public Channel getChannel(ConnectedPlayer player) {
        // player.getValue() must hold a ProxiedPlayer or the cast fails with ClassCastException.
        ProxiedPlayer proxiedPlayer = (ProxiedPlayer) player.getValue();
        ChannelWrapper wrapper;
        try {
            // Reads the UserConnection field of type ChannelWrapper chosen by captchaIndex (0, the
            // first matching field); if the player object is not a UserConnection, Field.get
            // throws an unchecked IllegalArgumentException that is not caught here.
            wrapper = (ChannelWrapper) handleField.get(proxiedPlayer);
        } catch (ReflectiveOperationException e) {
            // Only reflective failures such as IllegalAccessException are wrapped, with a decoded
            // message and the original as cause.
            throw new RuntimeException(decodeSite0(errorIndex, errorKeyA ^ errorKeyB), e);
        }
        // The ChannelWrapper's handle is the Netty channel the pipeline hook works on.
        return wrapper.getHandle();
    }

    /**
     * Each index and key pair below feeds one decodeSiteN call; indexes come from Integer.reverse
     * or bit rotation so they are computed at class load rather than stored as plain literals.
     */
    private static final long rootKey = Long.reverse(8235482631061267565L);
    private static final int rootIndex = Integer.reverse(0);
    private static final long channelKey = Long.reverse(8235482631061267565L);
    private static final int channelIndex = Integer.reverse(Integer.MIN_VALUE);
    private static final long poolKey = Long.reverse(8235482631061267565L);
    /**
     * Java masks int shift distances to five bits and ~75 + 1 equals -75, so this is a rotate
     * right by 75 mod 32 = 11 bits; the trailing & ~0 keeps every bit.
     */
    private static final int poolIndex = (4096 >>> 75 | 4096 << ~75 + 1) & ~0;
    private static final long sliceKeyA = Long.reverse(-2429041286552066963L);
    private static final long sliceKeyB = Long.reverse(-6052837899185946624L);
    private static final int sliceIndex = Integer.reverse(-1073741824);
    private static final long clientKey = Long.reverse(8235482631061267565L);
    /**
     * A shift by -187 acts as a shift by 5 and >>> 187 as >>> 27, so together they rotate left by
     * 5 bits.
     */
    private static final int clientIndex = 536870912 >>> 187 | 536870912 << -187;
    private static final long sizeKeyA = Long.reverse(-2429041286552066963L);
    private static final long sizeKeyB = Long.reverse(-6052837899185946624L);
    private static final int sizeIndex = 160 >>> 101 | 160 << ~101 + 1;
    private static final long bufferKey = Long.reverse(8235482631061267565L);
    private static final int bufferIndex = Integer.reverse(1610612736);
    private static final long nameSeed = Long.reverse(8235482631061267565L);
    private static final int nameIndex = Integer.reverse(-536870912);
    private static final long suffixKeyA = Long.reverse(-2429041286552066963L);
    private static final long suffixKeyB = Long.reverse(-6052837899185946624L);
    private static final int suffixIndex = Integer.reverse(268435456);
    private static final long errorKeyA = Long.reverse(-2429041286552066963L);
    private static final long errorKeyB = Long.reverse(-6052837899185946624L);
    private static final int errorIndex = Integer.reverse(-1879048192);
    /**
     * Pause in milliseconds that isClosed takes before reporting the fallback result.
     */
    private static final long sleepMillis = Long.reverse(1281274093986906112L);
    private static final int fallbackFlag = Integer.reverse(0);
    private static final int closedFlag = Integer.reverse(Integer.MIN_VALUE);
    private static final int consumerCount = Integer.reverse(0);
    private static final int defaultPort = Integer.reverse(-1144651776);
    /**
     * Same rotation pattern, giving the number of decrypted-string cache slots; any index passed
     * to the decrypting method must be below this and below encodedSize.
     */
    private static final int poolSize = (163840 >>> 238 | 163840 << -238) & ~0;
    private static final int encodedSize = Integer.reverse(1342177280);
    private static final int captchaIndex = Integer.reverse(0);
    /**
     * Null entries mark strings not yet decrypted; they are filled on first lookup.
     */
    private static final String[] cachedStrings = new String[poolSize];
    /**
     * Base64 ciphertexts indexed the same way as cachedStrings; initDecodedStrings writes slots 0
     * to 9, so encodedSize must be at least 10.
     */
    private static final String[] encodedStrings = new String[encodedSize];
    /**
     * Written once in initDecodedStrings and mixed with a fixed constant to derive that method's
     * DES key.
     */
    private static long keySeed;
    static {
        // Runs after the arrays above exist, because field initialisers and static blocks execute
        // in textual order.
        initDecodedStrings();
    }

    /**
     * Declared after the static block, so it is still null while initDecodedStrings runs.
     */
    private static final Field handleField = ReflectUtils.findFieldAt(UserConnection.class, ChannelWrapper.class, captchaIndex);

    /**
     * Fills the ciphertext table at class load; any failure propagates unchecked and, coming from
     * a static initialiser, surfaces as ExceptionInInitializerError for non-Error throwables.
     */
    private static void initDecodedStrings() {
        try {
            keySeed = -5321440206535896453L;
            long conditionSwitch3 = keySeed ^ 0xc69b5acf5778d91cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            // Splits the 64-bit value into eight big-endian bytes. For example,
            // 0x0102030405060708L gives keyBytes[0] = 0x01 from >>> 56; at i = 1, shifting left by
            // 8 brings 0x02 to the top and >>> 56 extracts it, continuing to 0x08 at i = 7.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (conditionSwitch3 >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((conditionSwitch3 << (i * 8)) >>> 56);
            }
            // DES in this mode takes an eight-byte IV; an all-zero one is supplied.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int loopLimit0 = 1;
            // loopLimit0 is 1, so only the case 0 branch runs and writes encodedStrings 0 to 9.
            for (int i = 0; i < loopLimit0; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoderC4.decode("", (byte) 48, 68);
                        encodedStrings[1] = XorStringDecoder.decode("", (byte) 48, 70);
                        encodedStrings[2] = StringDecoderC.decode("", (byte) 48, 70);
                        encodedStrings[3] = StringDecoderC2.decode("", (byte) 48, 69);
                        encodedStrings[4] = StringDecoderA.decode("", (byte) 48, 70);
                        encodedStrings[5] = StringDecoderSeven.decode("", (byte) 48, 68);
                        encodedStrings[6] = BlacklistTexts.decode("", (byte) 48, 68);
                        encodedStrings[7] = ErrorMessages.decode("", (byte) 48, 70);
                        encodedStrings[8] = ConfigStringDecoder.decode("", (byte) 48, 69);
                        encodedStrings[9] = StringDecoderC.unmask("", (byte) 48, 68);
                        break;
                    case 1:
                        encodedStrings[0] = BlacklistTexts.unmask("", (byte) 48, 65);
                        encodedStrings[1] = StringDecryptorH.decode("", (byte) 48, 69);
                        encodedStrings[2] = StringDecoder3.decode("", (byte) 48, 68);
                        encodedStrings[3] = StringDecoderN.decode("", (byte) 48, 68);
                        encodedStrings[4] = StringDecryptorH.decode("", (byte) 48, 69);
                        encodedStrings[5] = StringDecoderSeven.unmask("", (byte) 48, 65);
                        encodedStrings[6] = ErrorMessages2.decode("", (byte) 48, 69);
                        encodedStrings[7] = StringDecoderE.decode("", (byte) 48, 68);
                        encodedStrings[8] = ResourceStrings.decode("", (byte) 48, 68);
                        encodedStrings[9] = MessageStringsJ.decode("", (byte) 48, 66);
                        break;
                    case 2:
                        encodedStrings[0] = CaptchaStringDecoder.decode("", (byte) 48, 66);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderD.decode("", (byte) 48, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Checked exceptions leave through rethrow without being declared on this method.
            throw rethrow(throwable);
        }
    }

    // Decrypts the encoded string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's seed with 0x35 and the same constant used in
        // initDecodedStrings; a caller passing the wrong seed for an index gets a different key
        // and decryption fails, typically with BadPaddingException.
        long key = seed ^ 0x35L ^ 0xc69b5acf5778d91cL;
        // Decrypts at most once per slot under normal use; later calls return the cached string
        // without touching the cipher.
        if (cachedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The original exception is not attached; only the decoded message is carried.
                throw new RuntimeException(StringCipherG.decode("", (byte) 92, 66));
            }
            // Same big-endian key-byte expansion as in initDecodedStrings, traced there with an
            // example.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 decoding precedes decryption, and the plaintext bytes are read as UTF-8; an
            // index outside either array throws ArrayIndexOutOfBoundsException.
            cachedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return cachedStrings[index];
    }

    /**
     * Generic cast trick: T is inferred as RuntimeException at the call site, so a checked
     * throwable is thrown without wrapping and this method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Lazily linked call sites and method handles, cached per slot.
    private static final class CallSiteCell
    {
        /**
         * Eleven slots: slot 1 holds the bootstrap handle, slot 0 serves decodeSite0, and slots 2
         * to 10 serve decodeSite1 to decodeSite9.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(11);
        /**
         * Holds either the linked object or the LinkageError from linking, never both, as every
         * keep call passes one of them as null.
         */
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error) {
            // First writer wins; a thread that loses the race returns the already stored cell, so
            // every caller of a slot sees the same result.
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        /**
         * A failed link is stored and rethrown on every later access, so linking is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are (lookup, name, MethodType) as passed by the decodeSite methods.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target's type must equal the requested MethodType exactly, because callers
                // use invokeExact, which would reject any other type.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Links a constant value instead of a call site, applying the same error wrapping as site.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects a bootstrap whose first parameter is not a Lookup or that takes fewer
                // than two arguments.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the class in args[2] casts it to that
                // type; a mismatch throws ClassCastException, which is wrapped below.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError: access to
         * IllegalAccessError, missing method to NoSuchMethodError, missing field to
         * NoSuchFieldError, anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            // An already wrapped LinkageError is returned as is, without a new wrapper.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The cause is the underlying exception when present, otherwise the reflective
            // exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same undeclared-throw trick as rethrow, used by the linking paths.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Bootstrap target looked up by bootstrapHandle: it finds a static method of this class, named
     * from a byte array and typed by a descriptor decoded through StringDecoderJ, and adapts it to
     * the invoked type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            MethodHandle action = caller.findStatic(AntibotBungee.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderJ.decode("", (byte) 51, 66), AntibotBungee.class.getClassLoader()));
            // asType converts between the found method's type and invokedType; site then checks
            // that the target type equals the requested one exactly.
            return new MutableCallSite(action.asType(invokedType));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException naming the invoked name
            // and type; site passes it on wrapped in BootstrapMethodError.
            throw new RuntimeException(StringDecoderI.decode("", (byte) 51, 65) + invokedName + CaptchaStringDecoder.unmask("", (byte) 51, 67) + invokedType.toString(), e);
        }
    }

    /**
     * Decodes through call-site slot 0; decodeSite1 to decodeSite9 repeat this pattern on slots 2
     * to 10.
     */
    private static String decodeSite0(int index, long seed) {
      // A racy read is acceptable because keep publishes only one cell per slot.
      CallSiteCell linked = CallSiteCell.cells.get(0);
      if (linked == null) {
        try {
          // Links with a fresh lookup, an empty name and the (int, long) to String type.
          linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError linkage) {
          // A linking failure is stored so later calls fail the same way without relinking.
          linked = CallSiteCell.keep(0, null, linkage);
        }
      }
      try {
        // invokeExact requires the static argument types int and long and the String cast to match
        // decodeType exactly; passing boxed values would throw WrongMethodTypeException.
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable throwable) {
        // Exceptions from the decrypting target, including checked crypto exceptions, propagate
        // unchanged.
        throw CallSiteCell.pass(throwable);
      }
    }

    /**
     * Shared by all ten decode slots; resolved once and cached in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
      CallSiteCell linked = CallSiteCell.cells.get(1);
      if (linked == null) {
        try {
          // Looks up a static method on this class with the Lookup, String, MethodType to Object
          // shape from bootstrapType.
          linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(AntibotBungee.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
          // Reflective lookup failures are converted to a LinkageError before being stored, so
          // get() can rethrow them unchecked.
          linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
        } catch (LinkageError linkage) {
          linked = CallSiteCell.keep(1, null, linkage);
        }
      }
      // Throws the stored LinkageError if the lookup failed.
      return (MethodHandle) linked.get();
    }

    /**
     * Standard bootstrap shape: lookup, name and requested type in, call site out as Object.
     */
    private static MethodType bootstrapType() {
      Class<?>[] args = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
      return MethodType.methodType(Object.class, args);
    }

    /**
     * Every decode site has this type: index and seed in, decrypted string out.
     */
    private static MethodType decodeType() {
      Class<?>[] args = new Class<?>[] { int.class, long.class };
      return MethodType.methodType(String.class, args);
    }

    /**
     * Slot 2; used for the first half of the log message in isClosed.
     */
    private static String decodeSite1(int index, long seed) {
      CallSiteCell linked = CallSiteCell.cells.get(2);
      if (linked == null) {
        try {
          linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError linkage) {
          linked = CallSiteCell.keep(2, null, linkage);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable throwable) {
        throw CallSiteCell.pass(throwable);
      }
    }

    /**
     * Slot 3; used for the second half of the log message in isClosed.
     */
    private static String decodeSite2(int index, long seed) {
      CallSiteCell linked = CallSiteCell.cells.get(3);
      if (linked == null) {
        try {
          linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError linkage) {
          linked = CallSiteCell.keep(3, null, linkage);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable throwable) {
        throw CallSiteCell.pass(throwable);
      }
    }

    /**
     * Slot 4; decodes the string passed to the superclass constructor.
     */
    private static String decodeSite3(int index, long seed) {
      CallSiteCell linked = CallSiteCell.cells.get(4);
      if (linked == null) {
        try {
          linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError linkage) {
          linked = CallSiteCell.keep(4, null, linkage);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable throwable) {
        throw CallSiteCell.pass(throwable);
      }
    }

    /**
     * Slot 5; decodes the first ResourceVerifier argument.
     */
    private static String decodeSite4(int index, long seed) {
      CallSiteCell linked = CallSiteCell.cells.get(5);
      if (linked == null) {
        try {
          linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError linkage) {
          linked = CallSiteCell.keep(5, null, linkage);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable throwable) {
        throw CallSiteCell.pass(throwable);
      }
    }

    /**
     * Slot 6; decodes the second ResourceVerifier argument.
     */
    private static String decodeSite5(int index, long seed) {
      CallSiteCell linked = CallSiteCell.cells.get(6);
      if (linked == null) {
        try {
          linked = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError linkage) {
          linked = CallSiteCell.keep(6, null, linkage);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable throwable) {
        throw CallSiteCell.pass(throwable);
      }
    }

    /**
     * Slot 7; decodes the third ResourceVerifier argument, whose seed is an XOR of two keys.
     */
    private static String decodeSite6(int index, long seed) {
      CallSiteCell linked = CallSiteCell.cells.get(7);
      if (linked == null) {
        try {
          linked = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError linkage) {
          linked = CallSiteCell.keep(7, null, linkage);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable throwable) {
        throw CallSiteCell.pass(throwable);
      }
    }

    /**
     * Slot 8; decodes the fourth ResourceVerifier argument.
     */
    private static String decodeSite7(int index, long seed) {
      CallSiteCell linked = CallSiteCell.cells.get(8);
      if (linked == null) {
        try {
          linked = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError linkage) {
          linked = CallSiteCell.keep(8, null, linkage);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable throwable) {
        throw CallSiteCell.pass(throwable);
      }
    }

    /**
     * Slot 9; decodes the fifth ResourceVerifier argument, whose seed is an XOR of two keys.
     */
    private static String decodeSite8(int index, long seed) {
      CallSiteCell linked = CallSiteCell.cells.get(9);
      if (linked == null) {
        try {
          linked = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError linkage) {
          linked = CallSiteCell.keep(9, null, linkage);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable throwable) {
        throw CallSiteCell.pass(throwable);
      }
    }

    /**
     * Slot 10, the last index of the eleven-slot cell array; decodes the sixth ResourceVerifier
     * argument.
     */
    private static String decodeSite9(int index, long seed) {
      CallSiteCell linked = CallSiteCell.cells.get(10);
      if (linked == null) {
        try {
          linked = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError linkage) {
          linked = CallSiteCell.keep(10, null, linkage);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable throwable) {
        throw CallSiteCell.pass(throwable);
      }
    }
}
