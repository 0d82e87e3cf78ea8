/*
 * Wraps a Velocity proxy Player behind the PlayerHandle interface. It forwards titles, action
 * bars, chat, messages, permissions, disconnects and plugin-channel packets to the Velocity API,
 * turning legacy-formatted text into components through LegacyComponents. Handles are obtained
 * through fromObject, which takes either a username or a Player. The text used in exception
 * messages and in toString is stored as Base64 ciphertext: the static initializer fills
 * encodedStrings through loadStrings, and each stringSiteN method links a call site once whose
 * target decrypts one slot on first use and caches it in decodedStrings. CallLinkage records, per
 * slot, either the linked object or the LinkageError hit while linking, so later calls reuse that
 * outcome.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.LegacyChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

public class VelocityPlayer implements PlayerHandle {

    /**
     * Player-keyed table that forPlayer consults to hand back an existing handle; a
     * ConcurrentHashMap so proxy threads can read it concurrently.
     */
    static final Map<Player, VelocityPlayer> PLAYERS = new ConcurrentHashMap<>();

    /**
     * encodedStrings holds the Base64 ciphertext written by loadStrings, and decodedStrings is the
     * plaintext cache that a fills slot by slot; both arrays are indexed by the same slot number,
     * and their sizes come from these expressions at class initialization.
     */
    private static String[] encodedStrings = new String[Integer.reverse(-1342177280)], decodedStrings = new String[(26624 >>> 235 | 26624 << ~235 + 1) & ~0];
    /**
     * Each sNIndex is the slot number handed to a through the matching stringSiteN call; the
     * values are only computed at class initialization and are used nowhere else.
     */
    private static int s0Index = Integer.reverse(-1879048192), s1Index = 40 >>> 66 | 40 << -66, s2Index = 1408 >>> 231 | 1408 << ~231+1, s3Index = 29360128 >>> 86 | 29360128 << ~86+1, s4Index = Integer.reverse(268435456), s5Index = 0 >>> 6 | 0 << ~6+1, s6Index = ((3072 >>> 138 | 3072 << -138) & ~0) & Integer.reverse(-1), s7Index = (8388608 >>> 245 | 8388608 << ~245+1) & ~0, s8Index = Integer.reverse(-1610612736), s9Index = (25165824 >>> 118 | 25165824 << -118) & ~0, s10Index = Integer.reverse(Integer.MIN_VALUE), s11Index = 4 >>> 65 | 4 << ~65+1, s12Index = 384 >>> 69 | 384 << ~69+1;
    /**
     * Each key travels with its index into a, which XORs it with two more constants to form the
     * 64-bit cipher key; s0Key to s4Key share one expression and s5Key to s12Key share another.
     */
    private static long s0Key = Long.reverse(-5783013094013275738L)^Long.reverse(1441151880758558720L), s1Key = Long.reverse(-5783013094013275738L)^Long.reverse(1441151880758558720L), s2Key = Long.reverse(-5783013094013275738L)^Long.reverse(1441151880758558720L), s3Key = Long.reverse(-5783013094013275738L)^Long.reverse(1441151880758558720L), s4Key = Long.reverse(-5783013094013275738L)^Long.reverse(1441151880758558720L), s5Key = Long.reverse(-4918321965558140506L), s6Key = Long.reverse(-4918321965558140506L), s7Key = Long.reverse(-4918321965558140506L), s8Key = Long.reverse(-4918321965558140506L), s9Key = Long.reverse(-4918321965558140506L), s10Key = Long.reverse(-4918321965558140506L), s11Key = Long.reverse(-4918321965558140506L), s12Key = Long.reverse(-4918321965558140506L);
    /**
     * Assigned at the start of loadStrings and mixed into the local key there.
     */
    private static long stringSeed;

    // Fills the encrypted string table
    private static void loadStrings() {
        // The whole body sits in one try so that checked crypto exceptions leave through rethrow
        // unchecked; because this runs from the static initializer, any failure here stops
        // VelocityPlayer from initializing.
        try {
            stringSeed = 7318322941173267957L;
            long k = stringSeed ^ 0xf67a940306ea642eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64-bit value into eight key bytes, most significant first: shifting left
            // by i*8 and then unsigned right by 56 isolates the i-th byte from the top, so for k
            // equal to 0x0102030405060708 the array becomes 1, 2, 3, 4, 5, 6, 7, 8.
            byte[] key64 = new byte[8];
            key64[0] = (byte)(k >>> 56);
            for (int i = 1; i < 8; i++)
                key64[i] = (byte)(k << i*8 >>> 56);
            // The DES key spec is built from those eight bytes, with an all-zero eight-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key64)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop body runs once, for i equal to 0.
            int count = 1;
            for (int i = 0; i < count; i++)
                switch (i) {
                    // Writes slots 0 through 12, the same range that the thirteen sNIndex and
                    // sNKey pairs feed into a; a later Base64-decodes and decrypts whatever these
                    // helper calls return.
                    case 0: {
                        encodedStrings[0] = StringVault.unpack("", (byte) 100, 70);
                        encodedStrings[1] = StringDecoderA3.unpack("", (byte) 100, 70);
                        encodedStrings[2] = CipherTextStore.unpack("", (byte) 100, 70);
                        encodedStrings[3] = ObfuscatedText.decrypt("", (byte) 100, 69);
                        encodedStrings[4] = TextCipher.unpack("", (byte) 100, 70);
                        encodedStrings[5] = StringMask.unscramble("", (byte) 100, 68);
                        encodedStrings[6] = StringScrambler.unscramble("", (byte) 100, 68);
                        encodedStrings[7] = KeyedStrings.unmask("", (byte) 100, 67);
                        encodedStrings[8] = StringSource.unmask("", (byte) 100, 67);
                        encodedStrings[9] = StringVault.decode("", (byte) 100, 65);
                        encodedStrings[10] = StringScrambler.decrypt("", (byte) 100, 69);
                        encodedStrings[11] = LiteralStore.unscramble("", (byte) 100, 68);
                        encodedStrings[12] = StringSource.unmask("", (byte) 100, 67);
                    }
                    break;
                    case 1: {
                        encodedStrings[0] = StringShuffler.unpack("", (byte) 100, 70);
                        encodedStrings[1] = KeyedStrings.decode("", (byte) 100, 65);
                        encodedStrings[2] = StringPacker.unscramble("", (byte) 100, 68);
                        encodedStrings[3] = StringDecoderA3.decode("", (byte) 100, 65);
                        encodedStrings[4] = KeyedStrings.decode("", (byte) 100, 65);
                        encodedStrings[5] = CharTable.unmask("", (byte) 100, 67);
                        encodedStrings[6] = StringDecoderA3.unscramble("", (byte) 100, 68);
                        encodedStrings[7] = CharTable.unscramble("", (byte) 100, 68);
                        encodedStrings[8] = EncodedLiterals.unpack("", (byte) 100, 70);
                        encodedStrings[9] = CharTable.unscramble("", (byte) 100, 68);
                        encodedStrings[10] = EncodedLiterals.unscramble("", (byte) 100, 68);
                        encodedStrings[11] = HiddenText.unscramble("", (byte) 100, 68);
                        encodedStrings[12] = StringCodec.decrypt("", (byte) 100, 69);
                    }
                    break;
                    case 2: {
                        encodedStrings[0] = CipherTextStore.decipher("", (byte) 100, 66);
                    }
                    break;
                    case 4: {
                        encodedStrings[0] = MaskedStrings.unpack("", (byte) 100, 70);
                    }
                    break;
                    default:
                        break;
                }
        } catch (Throwable thrown) {
            // Passes the original throwable on unchanged instead of wrapping it, so the static
            // initializer reports the real cause.
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the string call sites, linking them to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static method of this class whose name is built from a one-byte array and
        // whose descriptor comes from DescriptorStrings. It then adapts the handle with asType to
        // the type the call site asked for and wraps it in a MutableCallSite; any lookup or
        // adaptation failure becomes a RuntimeException that carries the requested name and type.
        try {
            return new MutableCallSite(lookup.findStatic(VelocityPlayer.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decrypt("", (byte) 59, 69),
                            VelocityPlayer.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(LinkErrorText.decrypt("", (byte) 59, 69) + name
                    + LinkErrorDetail.decipher("", (byte) 59, 66) + type.toString(), ex);
        }
    }

    /**
     * Because T is erased, the cast never checks anything, so any checked exception is thrown
     * without being declared; the RuntimeException return type only lets callers write throw
     * rethrow(x) so the compiler treats the statement as ending there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Resolves a string constant through the bootstrap method
    private static String stringSite0(int idx, long KEY) {
        // Slot 0 of CallLinkage.sites belongs to this method. The first caller links a call site
        // through bootstrapMethod with the (int, long) to String type and records either the site
        // or the LinkageError, and init keeps whichever entry was stored first. invokeExact needs
        // the target type to be exactly (int, long) String, which CallLinkage.indy has already
        // checked against stringSiteIndyType.
        CallLinkage linked = CallLinkage.sites.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.init(0, CallLinkage.indy(bootstrapMethod(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteIndyType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.init(0, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(idx, KEY);
        } catch (Throwable t) {
            throw CallLinkage.rethrow(t);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapMethod() {
        // Slot 1 caches the handle to the bootstrap method shared by every stringSiteN. Reflective
        // lookup failures are turned into the matching LinkageError by wrap, so get rethrows the
        // same error on every later call.
        CallLinkage linked = CallLinkage.sites.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.init(1, java.lang.invoke.MethodHandles.lookup().findStatic(VelocityPlayer.class, "", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.init(1, null, CallLinkage.wrap(error));
            } catch (LinkageError error) {
                linked = CallLinkage.init(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapMethodType() {
        // The (Lookup, String, MethodType) to Object shape, which matches c's signature and which
        // findStatic uses to select it.
        return java.lang.invoke.MethodType.methodType(Object.class,
                new Class[] {
                        java.lang.invoke.MethodHandles.Lookup.class,
                        String.class,
                        java.lang.invoke.MethodType.class
                });
    }

    private static java.lang.invoke.MethodType stringSiteIndyType() {
        // Used both as the call-site type passed to the bootstrap and as the type indy compares
        // the returned target against, so it must stay in step with a's parameters.
        return java.lang.invoke.MethodType.methodType(String.class,
                new Class[] {
                        int.class,
                        long.class
                });
    }

    /**
     * Same linking steps as stringSite0; each stringSiteN for N from 1 to 12 uses slot N+1,
     * because slot 1 is reserved for bootstrapMethod.
     */
    private static String stringSite1(int idx, long KEY) {
        CallLinkage linked = CallLinkage.sites.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.init(2, CallLinkage.indy(bootstrapMethod(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteIndyType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.init(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(idx, KEY);
        } catch (Throwable t) {
            throw CallLinkage.rethrow(t);
        }
    }

    private static String stringSite2(int idx, long KEY) {
        CallLinkage linked = CallLinkage.sites.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.init(3, CallLinkage.indy(bootstrapMethod(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteIndyType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.init(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(idx, KEY);
        } catch (Throwable t) {
            throw CallLinkage.rethrow(t);
        }
    }

    private static String stringSite3(int idx, long KEY) {
        CallLinkage linked = CallLinkage.sites.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.init(4, CallLinkage.indy(bootstrapMethod(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteIndyType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.init(4, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(idx, KEY);
        } catch (Throwable t) {
            throw CallLinkage.rethrow(t);
        }
    }

    private static String stringSite4(int idx, long KEY) {
        CallLinkage linked = CallLinkage.sites.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.init(5, CallLinkage.indy(bootstrapMethod(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteIndyType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.init(5, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(idx, KEY);
        } catch (Throwable t) {
            throw CallLinkage.rethrow(t);
        }
    }

    private static String stringSite5(int idx, long KEY) {
        CallLinkage linked = CallLinkage.sites.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.init(6, CallLinkage.indy(bootstrapMethod(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteIndyType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.init(6, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(idx, KEY);
        } catch (Throwable t) {
            throw CallLinkage.rethrow(t);
        }
    }

    private static String stringSite6(int idx, long KEY) {
        CallLinkage linked = CallLinkage.sites.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.init(7, CallLinkage.indy(bootstrapMethod(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteIndyType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.init(7, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(idx, KEY);
        } catch (Throwable t) {
            throw CallLinkage.rethrow(t);
        }
    }

    private static String stringSite7(int idx, long KEY) {
        CallLinkage linked = CallLinkage.sites.get(8);
        if (linked == null) {
            try {
                linked = CallLinkage.init(8, CallLinkage.indy(bootstrapMethod(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteIndyType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.init(8, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(idx, KEY);
        } catch (Throwable t) {
            throw CallLinkage.rethrow(t);
        }
    }

    private static String stringSite8(int idx, long KEY) {
        CallLinkage linked = CallLinkage.sites.get(9);
        if (linked == null) {
            try {
                linked = CallLinkage.init(9, CallLinkage.indy(bootstrapMethod(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteIndyType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.init(9, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(idx, KEY);
        } catch (Throwable t) {
            throw CallLinkage.rethrow(t);
        }
    }

    private static String stringSite9(int idx, long KEY) {
        CallLinkage linked = CallLinkage.sites.get(10);
        if (linked == null) {
            try {
                linked = CallLinkage.init(10, CallLinkage.indy(bootstrapMethod(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteIndyType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.init(10, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(idx, KEY);
        } catch (Throwable t) {
            throw CallLinkage.rethrow(t);
        }
    }

    private static String stringSite10(int idx, long KEY) {
        CallLinkage linked = CallLinkage.sites.get(11);
        if (linked == null) {
            try {
                linked = CallLinkage.init(11, CallLinkage.indy(bootstrapMethod(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteIndyType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.init(11, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(idx, KEY);
        } catch (Throwable t) {
            throw CallLinkage.rethrow(t);
        }
    }

    private static String stringSite11(int idx, long KEY) {
        CallLinkage linked = CallLinkage.sites.get(12);
        if (linked == null) {
            try {
                linked = CallLinkage.init(12, CallLinkage.indy(bootstrapMethod(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteIndyType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.init(12, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(idx, KEY);
        } catch (Throwable t) {
            throw CallLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 13, the last of the fourteen slots allocated in CallLinkage.sites.
     */
    private static String stringSite12(int idx, long KEY) {
        CallLinkage linked = CallLinkage.sites.get(13);
        if (linked == null) {
            try {
                linked = CallLinkage.init(13, CallLinkage.indy(bootstrapMethod(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteIndyType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.init(13, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(idx, KEY);
        } catch (Throwable t) {
            throw CallLinkage.rethrow(t);
        }
    }

    /**
     * A write-once record per slot that holds either a linked value or the LinkageError raised
     * while producing it, never both as set by the callers above.
     */
    private static final class CallLinkage {
        /**
         * Fourteen slots: 0 and 2 to 13 for the stringSiteN call sites, 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallLinkage> sites = new AtomicReferenceArray<>(14);
        private final Object value;
        private final LinkageError error;

        private CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage init(int idx, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so when threads race each one gets
            // back the first stored entry and the losers' results are dropped; a recorded error
            // therefore stays for good.
            sites.compareAndSet(idx, null, new CallLinkage(value, error));
            return sites.get(idx);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time
         * rather than being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Works like JVM invokedynamic linking: args are (lookup, name, type), the bootstrap
         * result must be a CallSite whose target type equals args[2], Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object indy(java.lang.invoke.MethodHandle bootstrapMethod, Object... args) {
            try {
                Object site = bootstrapMethod.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires the bootstrap to take at least two parameters with a Lookup first. It runs the
         * bootstrap, then passes the result through an identity handle of the class in args[2],
         * which casts or unboxes it to that type.
         */
        static Object condy(java.lang.invoke.MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * If the reflective exception's cause is already a LinkageError, that cause is returned as
         * it is. Otherwise the default is IncompatibleClassChangeError, replaced by the specific
         * error for access, method and field failures. For example, a NoSuchMethodException with
         * no cause becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError wrap(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * The wrapped Velocity player that nearly every method delegates to.
     */
    private final Player player;
    /**
     * Kept for sendChat, which runs commands through the proxy's command manager.
     */
    private final ProxyServer proxy;

    /**
     * Private so that instances are made only through create.
     */
    private VelocityPlayer(Player player, ProxyServer proxy) {
        this.player = player;
        this.proxy = proxy;
    }

    /**
     * Usernames are lowercased with Locale.ENGLISH so that the result does not depend on the JVM
     * default locale, and a name with no matching online player yields null. Any other argument,
     * null included, throws IllegalArgumentException, with the null case using separate text
     * instead of a class name.
     */
    public static VelocityPlayer fromObject(ProxyServer proxy, Object user) {
        if (user instanceof String) {
            return proxy.getPlayer(((String) user).toLowerCase(Locale.ENGLISH)).map(p -> forPlayer(proxy, p)).orElse(null);
        } else if (user instanceof Player) {
            return forPlayer(proxy, (Player) user);
        }
        throw new IllegalArgumentException(stringSite0(s0Index, s0Key) + user + stringSite1(s1Index, s1Key) + (user != null ? user.getClass().getCanonicalName() : stringSite2(s2Index, s2Key)));
    }

    /**
     * Synchronized on the class, so lookups and creation through this path are serialized; an
     * entry found in PLAYERS is returned as it is.
     */
    private static synchronized VelocityPlayer forPlayer(ProxyServer proxy, Player player) {
        VelocityPlayer cached = PLAYERS.get(player);
        if (cached != null) {
            return cached;
        }

        VelocityPlayer handle = VelocityPlayer.create(proxy, player);
        return handle;
    }

    static VelocityPlayer create(ProxyServer proxy, Player player) {
        return new VelocityPlayer(player, proxy);
    }

    /**
     * Random per handle and unrelated to the player's own UUID returned by getUniqueId; toString,
     * equals and hashCode use it, so two handles for the same Player never compare equal.
     */
    private final UUID uniqueId = UUID.randomUUID();

    /**
     * Created lazily by getProfile and then reused.
     */
    private PacketSink packetSink;

    @Override
    public void resetTitle() {
        player.resetTitle();
    }

    @Override
    public String getUsername() {
        return player.getUsername();
    }

    @Override
    public String getName() {
        return player.getUsername();
    }

    @Nullable
    @Override
    public InetSocketAddress getSocketAddress() {
        return player.getRemoteAddress();
    }

    /**
     * The multiplication by 50L is done in long, so large tick counts cannot overflow int; fadeIn
     * of 10, stay of 70 and fadeOut of 20 become 500 ms, 3500 ms and 1000 ms.
     */
    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Times are given in ticks of 50 ms
        player.showTitle(Title.title(LegacyComponents.deserialize2(title, true),
                LegacyComponents.deserialize2(subtitle, true),
                Title.Times.of(Duration.ofMillis(fadeIn * 50L), Duration.ofMillis(stay * 50L), Duration.ofMillis(fadeOut * 50L))));
    }

    @Override
    public void sendActionBar(String message) {
        player.sendActionBar(LegacyComponents.deserialize2(message, true));
    }

    @Override
    public boolean isActive() {
        return player.isActive();
    }

    @Override
    public String toString() {
        // Produces decrypted prefix text, the player, decrypted separator text, the handle's
        // random uniqueId and a closing brace.
        return stringSite3(s3Index, s3Key) + player + stringSite4(s4Index, s4Key) + uniqueId + '}';
    }

    @Override
    public boolean hasPermission(String node) {
        return player.hasPermission(node);
    }

    @Override
    public void sendRaw2(String command) {
        // Always throws, whatever the command.
        throw new UnsupportedOperationException(stringSite5(s5Index, s5Key));
    }

    @Override
    public void sendPacket(PluginWrapper<?> wrapper, ChannelType2 type, Object channel, byte[] bytesPacket) {
        // A String channel is split on a separator supplied by stringSite6. Exactly two parts
        // become a namespaced MinecraftChannelIdentifier, and any other count falls back to a
        // LegacyChannelIdentifier built from the whole string. A ChannelIdentifier is used as it
        // is, and a null channel reaches getClass in the else branch and throws
        // NullPointerException.
        ChannelIdentifier identifier;
        if (channel instanceof String) {
            String idStr = (String) channel;
            String[] idSplit = idStr.split(stringSite6(s6Index, s6Key));
            if (idSplit.length == 2) {
                identifier = MinecraftChannelIdentifier.create(idSplit[0], idSplit[1]);
            } else {
                identifier = new LegacyChannelIdentifier(idStr);
            }
        } else if (channel instanceof ChannelIdentifier) {
            identifier = (ChannelIdentifier) channel;
        } else {
            throw new IllegalArgumentException(stringSite7(s7Index, s7Key) + channel + stringSite8(s8Index, s8Key) + channel.getClass().getCanonicalName());
        }

        // DIRECT sends to the player's client, and BYPASS_SPIGOT sends through the player's
        // current backend connection. Nothing is sent when the player has no current server or
        // that server reports no connected players, and any other type throws.
        switch (type) {
            case DIRECT:
                player.sendPluginMessage(identifier, bytesPacket);
                break;
            case BYPASS_SPIGOT:
                player.getCurrentServer().ifPresent(c -> {
                    if (!c.getServer().getPlayersConnected().isEmpty()) {
                        c.sendPluginMessage(identifier, bytesPacket);
                    }
                });
                break;
            default: throw new IllegalArgumentException(stringSite9(s9Index, s9Key) + type);
        }
    }

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    // Kicks the player with the given message
    @Override
    public CompletableFuture<Void> sendCommand(String command) {
        // The future is completed as soon as disconnect has been called, so continuations attached
        // afterwards run at once on the attaching thread.
        CompletableFuture<Void> result = new CompletableFuture<>();
        player.disconnect(LegacyComponents.deserialize2(command, true));
        result.complete(null);
        return result;
    }

    // Returns the player's ping
    @Override
    public int getPort() {
        return (int) player.getPing();
    }

    @Override
    public boolean equals(Object object) {
        // Exact class match plus the same random uniqueId and player; with a fresh UUID per handle
        // this holds only when a handle is compared with itself.
        if (object == null || getClass() != object.getClass()) return false;

        VelocityPlayer that = (VelocityPlayer) object;
        return Objects.equals(uniqueId, that.uniqueId)
                && Objects.equals(player, that.player);
    }

    @Override
    public void write(Object message) {
        // Strings go through legacy deserialization and Components are sent as they are. Any other
        // type throws, and a null message throws NullPointerException from getClass while the
        // message is being built.
        if (message instanceof String) {
            player.sendMessage(LegacyComponents.deserialize2((String) message, true));
        } else if (message instanceof Component) {
            player.sendMessage((Component) message);
        } else {
            throw new IllegalArgumentException(stringSite10(s10Index, s10Key) + message + stringSite11(s11Index, s11Key) + message.getClass().getCanonicalName());
        }
    }

    @Override
    public void sendChat(String message) {
        // Only a single leading slash is removed, and only when at least one character follows:
        // "/help" becomes "help", while "/" on its own stays "/".
        if (message.length() >= 2 && message.charAt(0) == '/')
            message = message.substring(1);
        // Runs the command as the player, without waiting for the asynchronous result.
        proxy.getCommandManager().executeImmediatelyAsync(player, message);
    }

    // Decrypts the string in the given slot and caches it
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the per-call key with 0x28 and the same constant loadStrings uses, so the
        // resulting DES key depends only on the key argument.
        long k = key ^ 0x28L ^ 0xF67A940306EA642EL;
        try {
            // Decryption happens once per slot and the plaintext is then served from
            // decodedStrings; there is no locking, so concurrent first calls may each decrypt the
            // slot and store their result.
            if (decodedStrings[i] == null) {
                Cipher cipher;
                SecretKeyFactory factory;
                try {
                    cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                    factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                } catch (Exception ex) {
                    throw new RuntimeException(StringDecoderA3.decrypt("", (byte) 1, 69));
                }
                // Uses the same most-significant-first byte split as loadStrings.
                byte[] k64 = new byte[8];
                k64[0] = (byte)(k >>> 56);
                for (int j = 1; j < 8; j++)
                    k64[j] = (byte)(k << j*8 >>> 56);
                cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(k64)), new IvParameterSpec(new byte[8]));
                // The slot's text is Base64-decoded, decrypted with the zero IV and read as UTF-8.
                decodedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
            }
            return decodedStrings[i];
        } catch (Throwable $) {
            throw rethrow($);
        }
    }

    @Override
    public String getAlias() {
        // Returns the client's locale as a BCP 47 tag, for example "en-US".
        return player.getPlayerSettings().getLocale().toLanguageTag();
    }

    @Override
    public PacketSink getProfile() {
        // One lambda is made and kept; calling it always throws UnsupportedOperationException.
        if (packetSink == null) {
            packetSink = (serverAddress, serverPort) -> {
                throw new UnsupportedOperationException(stringSite12(s12Index, s12Key));
            };
        }
        return packetSink;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAttachment() {
        // The unchecked cast means a caller expecting a type that Player does not satisfy gets a
        // ClassCastException at its own assignment, not here.
        return (T) player;
    }

    @Override
    public void spoofChat(String message) {
        // Hands the text to Velocity's spoofChatInput, which submits it as the player's own chat
        // input.
        player.spoofChatInput(message);
    }

    static {
        // Static initializers run in textual order, so this block must follow the static array
        // declarations; run earlier, loadStrings would find encodedStrings still null.
        loadStrings();
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps the two consistent.
        return Objects.hash(uniqueId, player);
    }
}
