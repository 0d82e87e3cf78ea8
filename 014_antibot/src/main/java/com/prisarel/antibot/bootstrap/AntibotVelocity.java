/*
 * Bootstraps an anti-bot plugin on a Velocity proxy. It supplies fresh settings, the bound port, a
 * proxy adapter and listener registrar, the Netty channel of a joining player, and a session
 * injector. The texts it needs (a name, six options, a class to check and a warning) are held as
 * Base64 DES ciphertext in a nine-slot table that class loading fills, then are decrypted on
 * demand by index and cached. Each text is reached through its own accessor, which links a
 * MutableCallSite to the decrypting method on first use and memoizes that link, or its failure, in
 * a ten-cell atomic array.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.BaseVelocityBootstrap;
import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.VelocityProxyAdapter;
import com.prisarel.antibot.SettingsHolder;
import com.prisarel.antibot.ResourceKeyTable;
import com.prisarel.antibot.PipelineHelper;
import com.prisarel.antibot.ConnectionHandler;
import com.prisarel.antibot.StringDecoder9;
import com.prisarel.antibot.StringDecoder09;
import com.prisarel.antibot.StringDecoder08;
import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoder05;
import com.prisarel.antibot.Descriptor;
import com.prisarel.antibot.StringDecoder8;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.ChatTypes;
import com.prisarel.antibot.InjectorFactory;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.ArgumentMatcher;
import com.prisarel.antibot.LogCodec;
import com.prisarel.antibot.PlatformSettings;
import com.prisarel.antibot.JoinGuard;
import com.prisarel.antibot.BootstrapOptions;
import com.prisarel.antibot.StringDecoderL;
import com.prisarel.antibot.loader.platform.VelocityLoader;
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

public class AntibotVelocity extends BaseVelocityBootstrap implements NettyBridge {
    /**
     * Evaluates to 1 in the static block, so isActive reports true through okResult != 0;
     * failResult evaluates to 0 and yields false.
     */
    private static int okResult;
    private static long checkKey;
    private static long nameKeyMask;
    private static long optionKey5;
    private static int optionIndexMask3;
    /**
     * Ciphertext per slot, filled by initStrings; slot i here pairs with slot i of decodedStrings.
     */
    private static String[] encodedStrings;
    private static int registrarTypeCount;
    private static int optionIndex4;
    private static int optionIndex0;
    private static long cipherSeed;
    private static int optionIndexMask0;
    private static long optionKey3;
    private static int warnIndex;
    private static long optionKey4;
    private static int optionIndex5;
    /**
     * Lazily filled plaintext cache; a null slot means that index has not been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Integer.reverse(0) is 0, so the plugin name used by the constructor comes from slot 0.
     */
    private static int nameIndex = Integer.reverse(0);
    private static int checkArgCount;
    private static int checkIndex;
    private static int optionIndexMask4;
    private static long nameKey = Long.reverse(6493316478556658608L);
    private static int encodedCount;
    private static long optionKey1;
    private static long optionKeyMask5;
    private static long optionKey0;
    private static long optionKeyMask2;
    private static int optionIndex1;
    /**
     * Milliseconds that isActive sleeps after a failed class check before it returns false.
     */
    private static long retryDelay;
    private static int adapterTypeCount;
    private static int failResult;
    private static int decodedCount;
    private static long warnKey;
    private static long optionKeyMask1;
    private static int optionIndex3;
    private static long optionKey2;
    private static int optionIndex2;
    private static int warnArgCount;

    static {
        // Each index here resolves to a distinct slot, for example
        // Integer.reverse(Integer.MIN_VALUE) is 1 and Integer.reverse(1073741824) is 2. Each mask
        // resolves to -1 because rotating -1 leaves it -1, so index & mask keeps the index
        // unchanged.
        nameKeyMask = Long.reverse(7061644215716937728L);
        optionIndex0 = Integer.reverse(Integer.MIN_VALUE);
        optionIndexMask0 = (-1 >>> 225 | -1 << ~225 + 1) & ~0;
        optionKey0 = Long.reverse(4043358281267108784L);
        optionIndex1 = Integer.reverse(1073741824);
        optionKey1 = Long.reverse(6493316478556658608L);
        optionKeyMask1 = Long.reverse(7061644215716937728L);
        optionIndex2 = Integer.reverse(-1073741824);
        optionKey2 = Long.reverse(6493316478556658608L);
        optionKeyMask2 = Long.reverse(7061644215716937728L);
        // Java masks int shift distances to five bits, so >>> 225 shifts by 1 and << -225 shifts
        // by 31. 8 >>> 1 is 4 and 8 << 31 overflows to 0, giving slot 4.
        optionIndex3 = (8 >>> 225 | 8 << ~225 + 1) & ~0;
        optionIndexMask3 = Integer.reverse(-1);
        optionKey3 = Long.reverse(4043358281267108784L);
        optionIndex4 = Integer.reverse(-1610612736);
        optionIndexMask4 = (-1 >>> 228 | -1 << -228) & ~0;
        optionKey4 = Long.reverse(4043358281267108784L);
        // 85 & 31 is 21 and -85 & 31 is 11, so 12582912 >>> 21 is 6 while 12582912 << 11 leaves no
        // low 32 bits, giving slot 6.
        optionIndex5 = 12582912 >>> 85 | 12582912 << ~85 + 1;
        optionKey5 = Long.reverse(6493316478556658608L);
        optionKeyMask5 = Long.reverse(7061644215716937728L);
        // Integer.reverse(-536870912) moves the top three set bits to the bottom, giving slot 7;
        // warnIndex below gives slot 8.
        checkIndex = Integer.reverse(-536870912);
        checkKey = Long.reverse(4043358281267108784L);
        // Both argument counts are 0, so isActive passes empty arrays to the class check and to
        // the logger.
        checkArgCount = 0 >>> 183 | 0 << -183;
        warnIndex = Integer.reverse(268435456);
        warnKey = Long.reverse(4043358281267108784L);
        warnArgCount = Integer.reverse(0);
        retryDelay = Long.reverse(1281274093986906112L);
        failResult = (0 >>> 109 | 0 << -109) & ~0;
        okResult = Integer.reverse(Integer.MIN_VALUE);
        adapterTypeCount = Integer.reverse(0);
        registrarTypeCount = (0 >>> 108 | 0 << ~108 + 1) & ~0;
        // Integer.reverse(-1879048192) is 9, matching the nine slots 0 to 8 that initStrings
        // writes and that the accessors read.
        decodedCount = Integer.reverse(-1879048192);
        encodedCount = Integer.reverse(-1879048192);
        // The arrays must exist before initStrings writes into them, which is why that call comes
        // last in this block.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    private static void initStrings() {
        try {
            // The key is derived from this seed XOR a fixed constant. The a method XORs the same
            // constant into its key argument, so the two must stay in step.
            cipherSeed = 998375683361552474L;
            long key = cipherSeed ^ 0xca100d60d9e3d1b6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into eight big-endian bytes. For example, 0x0102030405060708
            // gives bytes 01 through 08, because byte i is (key << 8i) >>> 56.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The eight-byte key goes through DESKeySpec, and the
            // IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds set to 1, the loop body runs only for round 0, so case 0 alone fills
            // slots 0 to 8.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = LogCodec.unscramble("",
                                (byte) 101, 67);
                        encodedStrings[1] = StringDecoder05.decode("",
                                (byte) 101, 65);
                        encodedStrings[2] = StringDecoder09.resolve("",
                                (byte) 101, 69);
                        encodedStrings[3] = StringDecoder08.unmask("",
                                (byte) 101, 66);
                        encodedStrings[4] = LogCodec.decode("",
                                (byte) 101, 65);
                        encodedStrings[5] = StringDecoder08.resolve("",
                                (byte) 101, 69);
                        encodedStrings[6] = StringDecoderL.unscramble("",
                                (byte) 101, 67);
                        encodedStrings[7] = StringDecoder1.resolve("",
                                (byte) 101, 69);
                        encodedStrings[8] = StringDecoderL.unmask("",
                                (byte) 101, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder8.decode("",
                                (byte) 101, 65);
                        encodedStrings[1] = LogCodec.resolve("",
                                (byte) 101, 69);
                        encodedStrings[2] = StringDecoder15.restore("",
                                (byte) 101, 68);
                        encodedStrings[3] = StringDecoderJ.unmask("",
                                (byte) 101, 66);
                        encodedStrings[4] = StringDecoder3.reveal("",
                                (byte) 101, 70);
                        encodedStrings[5] = StringDecoder7.resolve("",
                                (byte) 101, 69);
                        encodedStrings[6] = PipelineHelper.unmask("",
                                (byte) 101, 66);
                        encodedStrings[7] = StringDecoder9.resolve("",
                                (byte) 101, 69);
                        encodedStrings[8] = StringDecoder.reveal("",
                                (byte) 101, 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder05.unmask("",
                                (byte) 101, 66);
                        break;
                    case 4:
                        encodedStrings[0] = ResourceKeyTable.resolve("",
                                (byte) 101, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared$) {
            // Any exception, checked or not, leaves unwrapped through rethrow$.
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public PlatformSettings getHandler() {
        // Returns a new SettingsHolder on every call, so callers do not share state through this
        // method.
        return new SettingsHolder();
    }

    // Bootstrap for the call sites below; links them to the string decryption method.
    private static Object linkSite(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // Looks up a static method of this class whose name and descriptor are built at run
            // time. It adapts the method with asType to the type the call site requests and wraps
            // it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(AntibotVelocity.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder09.reveal("",
                    (byte) 67, 70), AntibotVelocity.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message carries the requested name and the call-site type so that a failed link
            // can be traced.
            throw new RuntimeException(ErrorMessages.decode("",
                    (byte) 67, 65) + s
                    + Descriptor.unmask("", (byte) 67, 66)
                    + type.toString(), e);
        }
    }

    @Override
    public int getPort2() {
        // Reports the port the proxy is actually bound to, read from the proxy each time.
        return getProxy().getBoundAddress().getPort();
    }

    @Override
    public boolean isActive() {
        try {
            // Asks ArgumentMatcher whether the class named by slot 7 is available. If it is not,
            // the method logs slot 8, sleeps retryDelay milliseconds, and returns false.
            if (!ArgumentMatcher.isClassAvailable(site$0(checkIndex, checkKey), new String[checkArgCount])) {
                Logger2.log(site$1(warnIndex, warnKey), new Object[warnArgCount]);
                // An InterruptedException from this sleep is passed on unwrapped through rethrow$.
                Thread.sleep(retryDelay);
                return failResult != 0;
            }
            return okResult != 0;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds 0x46 and the same constant initStrings uses into the key, so every accessor passes
        // a key that is already pre-mixed.
        long mixedKey = key ^ 0x46L ^ 0xca100d60d9e3d1b6L;
        // Only the first call for an index decrypts. Later calls return the cached string without
        // touching the cipher.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The message is itself decoded, because this path runs only when the cipher or
                // key factory cannot be created.
                throw new RuntimeException(StringDecoder09.reveal("",
                        (byte) 8, 70));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian byte split as in initStrings, applied to mixedKey.
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the ciphertext for this index, decrypts it, and reads the result as
            // UTF-8 before caching it.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public void reset() {
        // Registers the proxy adapter before the listener registrar. Both get empty ChatTypes
        // arrays, because adapterTypeCount and registrarTypeCount both evaluate to 0.
        register(new VelocityProxyAdapter((AntiBotPlugin) getPlugin()),
                new ChatTypes[adapterTypeCount]);
        register(new ListenerRegistrar(this),
                new ChatTypes[registrarTypeCount]);
    }

    @Override
    public Channel createChannel(JoinGuard joinGuard) {
        // Casts whatever joinGuard.get2() returns to a Velocity Player, so any other object there
        // throws ClassCastException.
        return ChannelBinder.channelOf((Player) joinGuard.get2());
    }

    @Override
    @Nullable
    public ConnectionHandler findSession() {
        // Builds a new InjectorFactory on every call from the plugin cast to AntiBotPlugin and the
        // current proxy.
        return new InjectorFactory((AntiBotPlugin) getPlugin(),
                getProxy());
    }

    public AntibotVelocity(VelocityLoader loader) {
        // Slot 0 supplies the name and slots 1 to 6 supply the BootstrapOptions values. Each key
        // is XORed with its mask before it reaches the decrypting method.
        super(loader, site$2(nameIndex, nameKey ^ nameKeyMask),
                new BootstrapOptions(site$3(optionIndex0 & optionIndexMask0, optionKey0), site$4(optionIndex1, optionKey1 ^ optionKeyMask1),
                site$5(optionIndex2, optionKey2 ^ optionKeyMask2), site$6(optionIndex3 & optionIndexMask3, optionKey3),
                site$7(optionIndex4 & optionIndexMask4, optionKey4), site$8(optionIndex5, optionKey5 ^ optionKeyMask5)));
        // The plugin is created only after super returns, because AntiBotPlugin is handed this
        // bootstrap.
        setPlugin(new AntiBotPlugin(this));
    }

    /**
     * The unchecked cast to T is erased, so any Throwable is thrown as-is without being declared.
     * The RuntimeException return type lets callers write throw rethrow$(...) so the compiler sees
     * the method end.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Accessors site$0 to site$8 share one pattern and differ only in their cell. Cells 0 and 2 to
     * 9 hold call sites, and cell 1 holds the bootstrap handle.
     */
    private static String site$0(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Runs the bootstrap with this class's lookup and the (int, long) to String type.
                // A LinkageError is cached in the cell, so every later call rethrows it instead of
                // retrying.
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target's type to be exactly (int, long) to String.
            // Linkage$.site has already checked this.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method that has linkSite's shape (Lookup, String, MethodType) to
     * Object, once, and caches either the handle or the error.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(AntibotVelocity.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted to the matching LinkageError so it can be
                // cached and rethrown like any other linkage failure.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String site$1(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$2(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$3(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$4(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$5(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$6(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$7(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$8(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static final class Linkage$ {
        /**
         * Ten cells: nine call sites and one bootstrap handle, each written at most once.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer install an entry. A thread that loses the
            // race reads back the winner's entry, so all callers use the same link.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every access, so a cell never mixes a value with
            // a retry.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType. A call site whose target has any other
                // type is rejected before it is cached.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires the bootstrap to take at least two parameters with a Lookup first. It
                // then passes the bootstrap's result through an identity handle of the class given
                // in arguments[2].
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // If the reflective exception already wraps a LinkageError, that error is returned
            // directly.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Otherwise this default error is replaced by IllegalAccessError, NoSuchMethodError or
            // NoSuchFieldError when the exception is of the matching kind.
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
            // The cause is the wrapped exception's own cause when it has one, else the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erased-cast rethrow as rethrow$, so errors from an invoked target reach the
            // caller unwrapped.
            throw (T) thrown;
        }
    }
}
