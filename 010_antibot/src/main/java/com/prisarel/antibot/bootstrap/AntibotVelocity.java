/*
 * Velocity-side bootstrap of the anti-bot plugin: the constructor hands the base class the plugin
 * and a ResourceIntegrityChecker, and the overridden hooks supply channels, a pipeline injector, a
 * packet writer and listeners. Most constant strings it passes on are kept encrypted. The static
 * initializer fills a Base64 table, and each stringSiteN method lazily links a MutableCallSite
 * through $bootstrap, then invokes it with an index and a key. The decrypting method a derives a
 * key from that long, decrypts the entry once and caches the result. LinkageCell keeps each linked
 * site or linking error in a shared atomic slot, so linking happens at most once per slot.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.CipherErrorMessages;
import com.prisarel.antibot.DetailMessageDecoder;
import com.prisarel.antibot.ResourceIntegrityChecker;
import com.prisarel.antibot.AntiBotListener;
import com.prisarel.antibot.PacketWriter;
import com.prisarel.antibot.LookupMessages;
import com.prisarel.antibot.StringDecoder08;
import com.prisarel.antibot.ChannelHandler2;
import com.prisarel.antibot.BotSession;
import com.prisarel.antibot.FieldNameStrings;
import com.prisarel.antibot.FailureTextDecoder;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.StringMatcher;
import com.prisarel.antibot.MessageKey;
import com.prisarel.antibot.ConfigTextDecoder;
import com.prisarel.antibot.ConsoleLogger;
import com.prisarel.antibot.ProfileSettings;
import com.prisarel.antibot.StringDecoderQ;
import com.prisarel.antibot.ErrorStringDecoder;
import com.prisarel.antibot.ActionStrings;
import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.PipelineInjector3;
import com.prisarel.antibot.AbstractVelocityBootstrap;
import com.prisarel.antibot.BootstrapErrorSuffix;
import com.prisarel.antibot.TextComponentEncoder;
import com.velocitypowered.api.proxy.Player;

import io.netty.channel.Channel;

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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Plugs into AbstractVelocityBootstrap and also serves as the ChannelBridge that maps a BotSession
 * to its Netty channel.
 */
public class AntibotVelocity extends AbstractVelocityBootstrap implements ChannelBridge {

    /**
     * Each long field below feeds the key argument of a string site, alone or XORed with a partner
     * (for example cipherSeedL ^ cipherSeedN). Each int field is an index, or a mask ANDed with
     * another int to form one.
     */
    private static long stringKeyHigh;
    private static long stringKeyMid;
    private static long stringKeyLow;
    private static long cipherSeedA;
    private static int cipherOffsetA;
    /**
     * Cache of decrypted strings, indexed like encodedStrings; a null entry means that index has
     * not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static long cipherSeedB;
    private static int siteOffsetA;
    private static int siteMaskB;
    private static int siteMaskA;
    private static long cipherSeedC;
    private static int decodeTableSize;
    private static long cipherSeedE;
    /**
     * Evaluates to 1, so isOpen reports true when its class check succeeds. enabledFlag2 evaluates
     * to 0, so the fallback path reports false.
     */
    private static int retryFlag;
    private static int enabledFlag2;
    private static int eventPriorityIndex;
    private static int siteOffsetB;
    private static int channelArraySize;
    private static int siteMaskC;
    private static long cipherSeedN;
    private static int siteOffsetC;
    private static int siteOffsetD;
    private static int emptyArgCount;
    private static int siteMaskD;
    private static long cipherSeedT;
    private static long cipherSeedQ;
    private static long cipherSeedAE;
    private static int decodedCacheSize;
    /**
     * Base64 ciphertexts that initEncodedStrings fills and a decrypts on demand.
     */
    private static String[] encodedStrings;
    private static int priorityIndexHigh;
    private static long cipherSeedV;
    /**
     * Milliseconds that isOpen blocks the calling thread before it reports failure.
     */
    private static long retryDelayMillis;
    private static int siteOffsetE;
    private static int siteMaskE;
    /**
     * Rotating 0 gives 0, so the constructor's first string site gets index 0. This initializer
     * runs before the static block because it comes earlier in the text.
     */
    private static int cipherOffsetJ = 0 >>> 215 | 0 << -215;
    private static int siteOffsetF;
    private static long cipherSeedAH;
    private static long cipherSeedAD;
    private static int siteOffsetG;
    private static long cipherSeedL = Long.reverse(3766542844579604957L);
    private static long cipherSeedAB;

    static {
        cipherSeedN = Long.reverse(-1297036692682702848L);
        // Each x >>> n | x << -n is a rotate right by n. Only the low 5 bits of an int shift count
        // are used, ~n + 1 equals -n, and & ~0 changes nothing.
        siteMaskA = (536870912 >>> 125 | 536870912 << ~125 + 1) & ~0;
        siteMaskB = Integer.reverse(-1);
        cipherSeedQ = Long.reverse(-2718640618833909283L);
        siteOffsetB = Integer.reverse(1073741824);
        cipherSeedT = Long.reverse(-2718640618833909283L);
        // Worked: 35 & 31 = 3 and -35 & 31 = 29, so 24 >>> 3 = 3 and 24 << 29 overflows to 0,
        // giving 3.
        siteOffsetA = 24 >>> 35 | 24 << -35;
        cipherSeedV = Long.reverse(3766542844579604957L);
        stringKeyLow = Long.reverse(-1297036692682702848L);
        siteOffsetD = Integer.reverse(536870912);
        stringKeyMid = Long.reverse(-2718640618833909283L);
        siteMaskD = (167772160 >>> 217 | 167772160 << -217) & ~0;
        siteMaskE = -1 >>> 203 | -1 << -203;
        cipherSeedAB = Long.reverse(-2718640618833909283L);
        siteOffsetG = 12288 >>> 11 | 12288 << -11;
        cipherSeedAD = Long.reverse(3766542844579604957L);
        cipherSeedAE = Long.reverse(-1297036692682702848L);
        siteOffsetC = Integer.reverse(-536870912);
        cipherSeedC = Long.reverse(3766542844579604957L);
        cipherSeedAH = Long.reverse(-1297036692682702848L);
        siteOffsetE = 1024 >>> 71 | 1024 << ~71 + 1;
        siteMaskC = (-1 >>> 216 | -1 << -216) & ~0;
        cipherSeedA = Long.reverse(-2718640618833909283L);
        cipherOffsetA = (0 >>> 131 | 0 << -131) & ~0;
        siteOffsetF = (288 >>> 197 | 288 << ~197 + 1) & ~0;
        cipherSeedB = Long.reverse(3766542844579604957L);
        stringKeyHigh = Long.reverse(-1297036692682702848L);
        emptyArgCount = 0 >>> 77 | 0 << -77;
        retryDelayMillis = Long.reverse(1281274093986906112L);
        enabledFlag2 = 0 >>> 34 | 0 << ~34 + 1;
        retryFlag = 8 >>> 131 | 8 << ~131 + 1;
        priorityIndexHigh = (0 >>> 139 | 0 << ~139 + 1) & ~0;
        eventPriorityIndex = 0 >>> 234 | 0 << -234;
        channelArraySize = 0 >>> 83 | 0 << -83;
        // 122 & 31 = 26, 671088640 >>> 26 = 10, and the left shift by 6 overflows to 0, so the
        // cache holds 10 entries.
        decodedCacheSize = 671088640 >>> 122 | 671088640 << ~122 + 1;
        // 144 & 31 = 16, 655360 >>> 16 = 10, and the left shift overflows, so both tables have 10
        // slots (indices 0 to 9).
        decodeTableSize = (655360 >>> 144 | 655360 << -144) & ~0;
        // Both arrays must exist before initEncodedStrings writes into encodedStrings; reversing
        // these steps would throw a NullPointerException during class initialization.
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[decodeTableSize];
        initEncodedStrings();
    }

    @Override
    public boolean isOpen() {
        try {
            // Passes a decrypted class name and a zero-length String array (cipherOffsetA is 0) to
            // the presence check. A hit returns true at once with no delay.
            if (StringMatcher.isClassPresent(stringSite0((siteOffsetE & siteMaskC), cipherSeedA),
                    new String[cipherOffsetA])) return retryFlag != 0;
            // On a miss, logs a decrypted message with no arguments (emptyArgCount is 0).
            ConsoleLogger.log(stringSite1(siteOffsetF, (cipherSeedB ^ stringKeyHigh)),
                    new Object[emptyArgCount]);
            // Blocks the caller for retryDelayMillis. An InterruptedException is rethrown
            // unchanged through rethrow rather than wrapped.
            Thread.sleep(retryDelayMillis);
            return enabledFlag2 != 0;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public Channel openChannel(BotSession session) {
        // The session's provided object must be a Velocity Player, otherwise the cast throws
        // ClassCastException.
        return PlayerChannelResolver.getChannel(
                (Player) session.provide());
    }

    // Bootstrap that links each string call site to a(int, long).
    private static Object $bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves a static method of this class whose descriptor comes from
            // DescriptorDecoder. asType adapts it to the type the caller asked for, and the handle
            // is wrapped in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(AntibotVelocity.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(
                            DescriptorDecoder.decode("", (byte) 42, 65), AntibotVelocity.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type.
            throw new RuntimeException(
                    StringDecoderQ.resolve("", (byte) 42, 68)
                            + name + ConfigTextDecoder.expand("", (byte) 42, 69) + type.toString(), e);
        }
    }

    @Override
    @Nullable
    public ChannelHandler2 getProfile() {
        // Builds a new injector on each call from the plugin set in the constructor and the
        // running server; the shown body never returns null.
        return new PipelineInjector3(
                (AntiBotPlugin) getPlugin(), getServer());
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // The key material is the caller's key XORed with two constants, so each string site's key
        // field must be paired with the matching index.
        long mixedSeed = seed ^ 0x77L ^ 0x6a9cfe4b7c3ba6b6L;
        // Each index is decrypted only on its first request; later calls return the cached string.
        // No lock guards this check.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain the cipher or key factory is reported as a RuntimeException
                // with a decoded message, and the cause is dropped.
                throw new RuntimeException(
                        StringDecoder10.resolve("", (byte) 53, 68));
            }
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit value into 8 key bytes, most significant first. For b = 1, << 8
            // discards the top byte and >>> 56 keeps the former bits 48 to 55.
            keyBytes[0] = (byte) (int) (mixedSeed >>> 56);
            for (int b = 1; b < 8; b++) {
                keyBytes[b] = (byte) (int) (mixedSeed << b * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, so decryption depends
            // only on the key and the ciphertext.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted, and read as UTF-8 before it is cached.
            decodedStrings[index] = new String(
                    cipher.doFinal(
                            Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public AntibotVelocity(VelocityLoader loader) {
        // The base class receives one decrypted string. The integrity checker receives seven more,
        // each from its own string site with its own index and key pairing.
        super(loader, stringSite2(cipherOffsetJ, (cipherSeedL ^ cipherSeedN)),
                new ResourceIntegrityChecker(stringSite3((siteMaskA & siteMaskB), cipherSeedQ),
                        stringSite4(siteOffsetB, cipherSeedT),
                        stringSite5(siteOffsetA, (cipherSeedV ^ stringKeyLow)),
                        stringSite6(siteOffsetD, stringKeyMid),
                        stringSite7((siteMaskD & siteMaskE), cipherSeedAB),
                        stringSite8(siteOffsetG, (cipherSeedAD ^ cipherSeedAE)),
                        stringSite9(siteOffsetC, (cipherSeedC ^ cipherSeedAH))));
        // The plugin is created only after the base constructor finishes, so it receives a fully
        // built bootstrap. getPlugin callers later cast the value back to AntiBotPlugin.
        setPlugin(new AntiBotPlugin(this));
    }

    @Override
    public void close() {
        // Registers the anti-bot listener bound to the plugin, then a StartupListener bound to
        // this bootstrap, each with an empty MessageKey array because both sizes evaluate to 0.
        registerListener(new AntiBotListener(
                (AntiBotPlugin) getPlugin()), new MessageKey[priorityIndexHigh]);
        registerListener(new StartupListener(this), new MessageKey[eventPriorityIndex]);
    }

    @Override
    protected ProfileSettings[] onStart() {
        // channelArraySize is 0, so this always returns an empty array.
        return new ProfileSettings[channelArraySize];
    }

    @Override
    public int getProtocolVersion() {
        // Returns the port of the address the proxy server is bound to.
        return getServer().getBoundAddress().getPort();
    }

    @Override
    public PacketWriter getSession() {
        // Returns a new encoder on every call; no instance is shared.
        return new TextComponentEncoder();
    }

    // Fills the table of encrypted strings read by a(int, long).
    private static void initEncodedStrings() {
        try {
            // Derives the key from this seed XORed with the same constant a uses, but without the
            // extra 0x77 term.
            cipherSeedE = -4929420297627590100L;
            long seed = cipherSeedE ^ 0x6a9cfe4b7c3ba6b6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (seed << index * 8 >>> 56);
            }
            // Sets up decrypt mode with a zero IV, following the same key layout as a.
            cipher.init(2,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The loop runs while step < i. With i at 1, only step 0 executes before step++ ends
            // it.
            int i = 1;
            int step = 0;
            while (step < i) {
                switch (step) {
                    case 0: {
                        // Step 0 fills every slot from 0 to 9, so a finds a Base64 string at each
                        // index the string sites pass.
                        encodedStrings[0] = BootstrapErrorSuffix.resolve("", (byte) 105, 68);
                        encodedStrings[1] = BootstrapErrorSuffix.resolve("", (byte) 105, 68);
                        encodedStrings[2] = ActionStrings.decode("", (byte) 105, 65);
                        encodedStrings[3] = FieldNameStrings.restore("", (byte) 105, 70);
                        encodedStrings[4] = ErrorStringDecoder.restore("", (byte) 105, 70);
                        encodedStrings[5] = ErrorStringDecoder.decode("", (byte) 105, 65);
                        encodedStrings[6] = FieldNameStrings.restore("", (byte) 105, 70);
                        encodedStrings[7] = BootstrapErrorSuffix.unscramble("", (byte) 105, 67);
                        encodedStrings[8] = DescriptorDecoder.decode("", (byte) 105, 65);
                        encodedStrings[9] = StringDecoderQ.expand("", (byte) 105, 69);
                    }
                    break;
                    case 1: {
                        encodedStrings[0] = StringDecoder14.expand("", (byte) 105, 69);
                        encodedStrings[1] = DetailMessageDecoder.resolve("", (byte) 105, 68);
                        encodedStrings[2] = StringDecoder08.decode("", (byte) 105, 65);
                        encodedStrings[3] = BootstrapErrorSuffix.decrypt("", (byte) 105, 66);
                        encodedStrings[4] = FailureTextDecoder.decrypt("", (byte) 105, 66);
                        encodedStrings[5] = StringDecoder14.decrypt("", (byte) 105, 66);
                        encodedStrings[6] = DescriptorDecoder.resolve("", (byte) 105, 68);
                        encodedStrings[7] = ActionStrings.decode("", (byte) 105, 65);
                        encodedStrings[8] = LookupMessages.unscramble("", (byte) 105, 67);
                        encodedStrings[9] = FieldNameStrings.decrypt("", (byte) 105, 66);
                    }
                    break;
                    case 2: {
                        encodedStrings[0] = ErrorStringDecoder.resolve("", (byte) 105, 68);
                    }
                    break;
                    case 4: {
                        encodedStrings[0] = CipherErrorMessages.decrypt("", (byte) 105, 66);
                    }
                    break;
                    default:
                        break;
                }
                step++;
            }
        } catch (Throwable thrown) {
            // Any failure here, checked or not, escapes the static initializer unchanged and
            // leaves the class unusable.
            throw rethrow(thrown);
        }
    }

    /**
     * Generic sneaky throw: the cast to T is erased, so checked Throwables pass through without
     * being wrapped. The RuntimeException return type lets callers write throw rethrow(x), so the
     * compiler treats the call as ending the method.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Supplies the class name for isOpen. It links slot 0 on first use, then invokes the linked
     * target with the index and key.
     */
    private static String stringSite0(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                // Links through the bootstrap handle with a Lookup, an empty name and decryptType.
                // site checks that the result is a CallSite of exactly that type.
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linking failure is cached as well, so every later call rethrows the same error
                // instead of retrying.
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // The (String) cast and the int and long arguments set the invokeExact signature. They
            // must match decryptType exactly, or a WrongMethodTypeException is thrown.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Resolves, once and into slot 1, a static method of this class whose shape matches
     * $bootstrap; all ten string sites share this handle.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1,
                        MethodHandles.lookup().findStatic(AntibotVelocity.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // A reflective lookup failure is turned into the matching LinkageError before it
                // is stored.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(ex));
            } catch (LinkageError err) {
                linked = LinkageCell.keep(1, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Shape (Lookup, String, MethodType) returning Object, the same signature $bootstrap declares.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Shape (int, long) returning String, which every string site's target must match exactly.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class,
                new Class<?>[]{int.class, long.class});
    }

    // Holds lazily linked call sites and handles, or the error raised while linking them.
    private static final class LinkageCell {
        /**
         * Slot 0 and slots 2 to 10 belong to stringSite0 through stringSite9, and slot 1 holds the
         * bootstrap handle, giving 11 slots.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(11);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // compareAndSet from null means the first thread to store wins. A racing thread
            // discards its own result and reads back the winner, so all callers share one site or
            // one error.
            cells.compareAndSet(index, (LinkageCell) null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cell that recorded a failure rethrows that same error on every read.
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Runs a bootstrap method. It requires a CallSite result whose target type equals
         * arguments[2], the MethodType that was passed in.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                MethodHandle target = ((CallSite) result).getTarget();
                if (!target.type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Runs a bootstrap that must take at least two parameters with a Lookup first, and returns
         * its result.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // Passing the result through identity for the Class in arguments[2] converts it to
                // that type, or fails if it does not fit.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Keeps an existing LinkageError cause. Otherwise it maps access, missing-method and
         * missing-field exceptions to their Error counterparts, with IncompatibleClassChangeError
         * as the default.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) err = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) err = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) err = new NoSuchFieldError(ex.getMessage());
            // The cause is the original exception's cause when one exists, else the exception
            // itself.
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }

        /**
         * Same sneaky throw as rethrow, so a failure inside the invoked target reaches the string
         * site's caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Same linking as stringSite0, cached in slot 2; supplies the message isOpen logs on a miss.
     */
    private static String stringSite1(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 3; supplies the string the constructor passes to the base class.
     */
    private static String stringSite2(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 4; supplies the first ResourceIntegrityChecker argument, keyed by siteMaskA & siteMaskB
     * with cipherSeedQ.
     */
    private static String stringSite3(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 5; second integrity-checker argument.
     */
    private static String stringSite4(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 6; third integrity-checker argument, whose key is cipherSeedV ^ stringKeyLow.
     */
    private static String stringSite5(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 7; fourth integrity-checker argument.
     */
    private static String stringSite6(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 8; fifth integrity-checker argument, whose index is siteMaskD & siteMaskE.
     */
    private static String stringSite7(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 9; sixth integrity-checker argument, whose key is cipherSeedAD ^ cipherSeedAE.
     */
    private static String stringSite8(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 10, the last of the 11 cells; seventh integrity-checker argument, whose key is
     * cipherSeedC ^ cipherSeedAH.
     */
    private static String stringSite9(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }
}
