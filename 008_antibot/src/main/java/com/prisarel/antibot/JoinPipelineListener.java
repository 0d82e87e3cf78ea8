/*
 * On a player join, this code inserts a ChannelPacketHandler into that player's Netty pipeline,
 * just ahead of a handler that is already there, and disconnects the player if that handler is
 * absent. The two pipeline names and the disconnect message are not held as plain text. Each comes
 * from a decrypt helper that builds a CallSite through the bootstrap method c on first use, keeps
 * it in a CallSiteLinkage slot and then invokes its target with an index and a long key. Method a
 * decrypts the Base64 DES text that initStrings stored in encryptedStrings and caches each
 * plaintext in decryptedStrings. Both static blocks run during class initialization, so the keys
 * and ciphertexts are ready before any event reaches onPlayerJoin.
 */
package com.prisarel.antibot;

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
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Bukkit listener that keeps the injector, the identity source and the settings that the new
 * packet handler needs at join time.
 */
class JoinPipelineListener implements ConfigurableListener {

    final NettyChannelInjector plugin;
    final AntiBotManager handlerSettings;
    final AntiBotPlugin verificationManager;

    JoinPipelineListener(NettyChannelInjector plugin, AntiBotPlugin verificationManager, AntiBotManager handlerSettings) {
        this.plugin = plugin;
        this.verificationManager = verificationManager;
        this.handlerSettings = handlerSettings;
    }

    /**
     * LOWEST priority makes this run before other listeners of the same event, so the handler is
     * in the pipeline early in the join.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Once the injector reports closed, no handler is added for any player.
        if (plugin.closed) return;

        final Player player = event.getPlayer();
        final Channel channel = plugin.getPlayerChannel(player);
        // Players whose identity reports no need for a packet handler keep their pipeline
        // unchanged.
        final PlayerIdentity identity = verificationManager.getIdentities().get(player);
        if (!identity.requiresPacketHandler()) return;

        try {
            // Netty's addBefore places the new handler directly in front of the handler named by
            // the first string and registers it under the second. zeroSeed is 0 and
            // handlerNameSeed is 1, so these are decrypted strings 0 and 1. Both key pairs hold
            // the same constants, so both calls pass the same key to a.
            channel.pipeline().addBefore(decryptBaseName(zeroSeed, pipelineKeyA ^ pipelineKeyB), decryptHandlerName(handlerNameSeed, handlerNameKeyA ^ handlerNameKeyB), new ChannelPacketHandler(handlerSettings, identity));
        } catch (NoSuchElementException ex) {
            // the base handler is missing from the pipeline
            identity.disconnect(decryptFailureMessage(catchSeed, catchKeySeed));
        }
    }

    /**
     * Plaintext cache indexed like encryptedStrings; a null entry means that index has not been
     * decrypted yet.
     */
    static String[] decryptedStrings;

    /**
     * Base64 ciphertexts written by initStrings and read only by a.
     */
    static String[] encryptedStrings;

    static int decryptedStringCount;

    static int encryptedStringCount;

    static {
        // Integer.reverse(0xC0000000) moves the top two bits to the bottom, which gives 3.
        decryptedStringCount = Integer.reverse(-1073741824);
        // An int shift uses only the low five bits of its count, so 80 and -80 both shift by 16.
        // 3<<16>>>16 is 3, and 3<<16<<16 overflows to 0, so the result is 3 | 0 = 3 and both
        // arrays get three slots.
        encryptedStringCount = (3 << 16 >>> 80 | 3 << 16 << -80) & ~0;
        encryptedStrings = new String[encryptedStringCount];
        decryptedStrings = new String[decryptedStringCount];
        // Called inside the first static block, so the ciphertexts exist before the second block
        // assigns the keys.
        initStrings();
    }

    static void initStrings() {
        try {
            // The field is declared further down without an initializer, so this assignment
            // survives class initialization.
            stringKeySeed = 431620333191771374L;
            long stringKey_ = stringKeySeed ^ 0xe988703ca477f34fL;
            Cipher cipher_ = Cipher.getInstance(new String(new byte[] {(byte) (56 + 12), (byte) (36 + 33), (byte) (28 + 55), (byte) (22 + 25), (byte) (52 + 15), (byte) (19 + 47), (byte) (46 + 21), (byte) (38 + 9), (byte) (3 + 77), (byte) (34 + 41), (byte) (35 + 32), (byte) (45 + 38), (byte) (33 + 20), (byte) (11 + 69), (byte) (86 + 11), 100, (byte) (10 + 90), 105, (byte) (98 + 12), (byte) (100 + 3)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory_ = SecretKeyFactory.getInstance(new String(new byte[] {68, (byte) (22 + 47), (byte) (38 + 45)}, StandardCharsets.UTF_8));
            byte[] stringKeyBuffer_ = new byte[8];
            stringKeyBuffer_[0] = (byte) (stringKey_ >>> 0 * 8 + 56);
            for (int i = 1; i < 8; i++) {
                stringKeyBuffer_[i] = (byte) (stringKey_ << i * 8 >>> 0 * 8 + 56);
            }
            cipher_.init(2, secretKeyFactory_.generateSecret(new DESKeySpec(stringKeyBuffer_)), new IvParameterSpec(new byte[8]));

            final int length = 1;
            for (int i = 0; i < length; i++)
            switch (i) {
                case 1 : {
                    encryptedStrings[0] = StringSetDecoder.decode("\u051a\u052b\u0524\u0523\u0524\u0544\u054c\u0554\u0521\u0545\u0537\u051a\u0551\u0555\u055b\u0530\u0559\u051a\u0529\u0558\u051b\u0552\u0535\u0551\u0537\u053d\u0549\u0533\u0544\u0523\u052d\u0557", (byte) 26, 70);
                    encryptedStrings[1] = TextSetDecoder.decode("\u046e\u0474\u0467\u0468\u044d\u043f\u046c\u043a\u0451\u0457\u045e\u045e\u047f\u0452\u0468\u0445\u0488\u0485\u046d\u045b\u045f\u046a\u0493\u044e\u0461\u0494\u0474\u0469\u046f\u0450\u047a\u049a\u0454\u0453\u048e\u0468\u0476\u045b\u0491\u046b\u04a4\u0476\u0482\u046b", (byte) 26, 67);
                    encryptedStrings[2] = LiteralSetDecoder.decode("\u00e7\u0116\u0109\u00ee\u0107\u0112\u0130\u00ec\u011f\u0100\u011f\u0102\u0100\u0137\u0122\u013b\u0109\u0134\u0115\u0137\u0117\u010b\u00f8\u0119\u011c\u0136\u0144\u0117\u0103\u0101\u0127\u0134\u00fe\u0139\u0104\u011a\u013e\u013e\u0109\u0133\u0152\u0136\u014a\u011f\u0144\u0126\u0115\u014d\u015d\u0126\u013f\u0136\u0135\u0150\u014a\u0134\u014f\u0160\u0158\u015d\u0140\u0148\u0159\u0146\u012c\u0129\u012a\u014e\u015c\u014b\u016c\u012e\u0155\u0166\u0143\u0169\u012a\u0169\u016e\u0157\u0139\u016e\u014d\u013d\u016c\u015a\u0151\u017a\u015f\u0181\u0176\u017b\u0170\u0184\u0188\u017d\u015a\u018b\u018c\u0164\u017c\u018d\u016d\u015b\u017c\u016b\u0155\u018c\u0160\u0193\u0150\u016a\u0186\u0155\u018e\u0190\u017c\u0179\u0166\u0167", (byte) 26, 66);
                    break;
                }
                case 4 : {
                    encryptedStrings[0] = TextEntryDecoder.decode("\u00fc\u00e4\u011c\u00e8\u011d\u00fc\u012d\u00ed\u011e\u012e\u00f5\u00fb", (byte) 26, 65);
                    break;
                }
                // Fills slots 0, 1 and 2, the indices that the three decrypt helpers pass to a.
                case 0 : {
                    encryptedStrings[0] = StringTableDecoder.decode("\u00f7\u0108\u0101\u0100\u0101\u0121\u0129\u0131\u00fe\u0122\u0115\u0134\u0110\u0138\u00f5\u0125\u0107\u013e\u0107\u0135\u0118\u013f\u0106\u0107", (byte) 26, 65);
                    encryptedStrings[1] = TextTableDecoder.decode("\u0541\u0547\u053a\u053b\u0520\u0512\u053f\u050d\u0524\u052a\u0531\u0531\u0552\u0525\u053b\u0518\u055b\u0558\u0540\u052e\u0532\u054f\u0562\u0560\u0522\u0556\u053a\u053f\u0536\u055b\u0569\u0565", (byte) 26, 70);
                    encryptedStrings[2] = LiteralTableDecoder.decode("\u0437\u0466\u0459\u043e\u0457\u0462\u0480\u043c\u046f\u0450\u046f\u0452\u0450\u0487\u0472\u048b\u0459\u0484\u0465\u0487\u0467\u045b\u0448\u0469\u046c\u0486\u0494\u0467\u0453\u0451\u0477\u0484\u044e\u0489\u0454\u046a\u048e\u048e\u0459\u0483\u04a2\u0486\u049a\u046f\u0494\u0476\u0465\u049d\u04ad\u0476\u048f\u0486\u0485\u04a0\u049a\u0484\u049f\u04b0\u04a8\u04ad\u0490\u0498\u04a9\u0496\u047c\u0479\u047a\u049e\u04ac\u049b\u04bc\u047e\u04a5\u04b6\u0493\u04b9\u047a\u04b9\u04be\u04a7\u0489\u04be\u049d\u048d\u04bc\u04aa\u04a1\u04ca\u04af\u04d1\u04c6\u04cb\u04c0\u04d4\u04d8\u04cd\u04b2\u04ac\u04d9\u04b7\u049a\u04b7\u04e1\u0495\u0496\u04be\u04b2\u04ab", (byte) 26, 68);
                    break;
                }
                case 2 : {
                    encryptedStrings[0] = StringEntryDecoder.decode("\u0474\u047c\u0479\u047a\u0448\u045b\u0434\u0460\u0440\u0465\u0479\u045c\u0471\u0487\u047c\u0483\u0466\u047d\u0448\u0480\u0468\u047f\u0456\u0457", (byte) 26, 67);
                    break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the failure unchanged, checked or not. Class initialization then fails; a
            // non-Error reaches callers wrapped in ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it; linked by name through c(...)
    private static String a(int i_, long stringKeyOne) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x5a and with the same constant that initStrings uses,
        // which gives the 64-bit key material.
        long stringKey_ = stringKeyOne ^ 0x5aL ^ 0xe988703ca477f34fL;
        // Decryption runs only on the first request for an index; later requests return the cached
        // string.
        if (decryptedStrings[i_] == null) {
            Cipher cipher_;
            SecretKeyFactory secretKeyFactory_;
            try {
                cipher_ = Cipher.getInstance(new String(new byte[] {(byte) (62 + 6), (byte) (11 + 58), (byte) (64 + 19), (byte) (23 + 24), (byte) (17 + 50), (byte) (21 + 45), (byte) (63 + 4), (byte) (3 + 44), (byte) (16 + 64), (byte) (57 + 18), (byte) (63 + 4), (byte) (43 + 40), (byte) (11 + 42), (byte) (48 + 32), (byte) (56 + 41), (byte) (93 + 7), (byte) (36 + 64), (byte) (39 + 66), (byte) (73 + 37), (byte) (76 + 27)}, StandardCharsets.UTF_8));
                secretKeyFactory_ = SecretKeyFactory.getInstance(new String(new byte[] {(byte) (32 + 36), (byte) (15 + 54), (byte) (26 + 57)}, StandardCharsets.UTF_8));
            } catch (Exception ex_) {
                // A failed cipher or key factory lookup becomes an unchecked exception whose
                // message is built by CipherErrorDecoder.
                throw new RuntimeException(CipherErrorDecoder.decode("\u0162\u016f\u016e\u0131\u0171\u016d\u0168\u0171\u017c\u016b\u0138\u016b\u0179\u0180\u0176\u0170\u017e\u0184\u0140\u04d3\u04ca\u04d8\u04d4\u04d1\u04cc\u04d7\u04ad\u04cf\u04ce", (byte) 64, 66));
            }
            byte[] stringKeyBuffer_ = new byte[8];
            // Packs the long into eight bytes, most significant first: byte i is (key << 8i) >>>
            // 56. For example, 0x0102030405060708L becomes {1, 2, 3, 4, 5, 6, 7, 8}.
            stringKeyBuffer_[0] = (byte) (stringKey_ >>> 0 * 8 + 56);
            for (int i = 1; i < 8; i++) {
                stringKeyBuffer_[i] = (byte) (stringKey_ << i * 8 >>> 0 * 8 + 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and DESKeySpec reads the eight packed bytes as the
            // key.
            cipher_.init(2, secretKeyFactory_.generateSecret(new DESKeySpec(stringKeyBuffer_)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8. A wrong
            // key or corrupt data makes doFinal throw BadPaddingException or
            // IllegalBlockSizeException, and nothing is cached.
            decryptedStrings[i_] = new String(cipher_.doFinal(Base64.getDecoder().decode(encryptedStrings[i_])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i_];
    }

    /**
     * Holds one linking outcome per slot: either the linked value or the LinkageError thrown while
     * linking. A failure is therefore thrown again on each call instead of being retried.
     */
    private static final class CallSiteLinkage {

        /**
         * Four slots: 0, 2 and 3 hold the CallSites of the three decrypt helpers, and slot 1 holds
         * the bootstrap MethodHandle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first stored outcome win. Callers that race here
         * all return the value that ends up in the cell, even when their own candidate was thrown
         * away.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            CallSiteLinkage candidate = new CallSiteLinkage(value, error);
            cells.compareAndSet(index, null, candidate);
            return cells.get(index);
        }

        /**
         * Throws the cached linkage error if there is one, otherwise returns the stored value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type). The result must be a CallSite whose
         * target type equals parameters[2], the requested MethodType. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, final Object... parameters) {
            try {
                Object result = bootstrap.invokeWithArguments(parameters);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bootstrap, final Object... paramters) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(paramters);
                return MethodHandles.identity((Class<?>) paramters[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Turns a reflective failure into a LinkageError. A LinkageError cause is returned as it
         * is. Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and any other
         * exception becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException bsme) {
            if (bsme.getCause() instanceof LinkageError) return (LinkageError) bsme.getCause();
            LinkageError ih = new IncompatibleClassChangeError(bsme.getMessage());
            if (bsme instanceof IllegalAccessException) ih = new IllegalAccessError(bsme.getMessage());
            if (bsme instanceof NoSuchMethodException) ih = new NoSuchMethodError(bsme.getMessage());
            if (bsme instanceof NoSuchFieldException) ih = new NoSuchFieldError(bsme.getMessage());
            // The cause is the original cause, or the exception itself when it has none.
            ih.initCause(bsme.getCause() == null ? bsme : bsme.getCause());
            return ih;
        }

        /**
         * The unchecked cast erases to Throwable, so any throwable leaves this method without
         * being declared or wrapped. The RuntimeException return type only lets callers write
         * throw in front of the call.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    // Bootstrap method, looked up by name, that links each call site to a(int, long)
    static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class, named by the one-byte array and typed by the
            // descriptor from DescriptorDecoder. It adapts that method with asType to the call
            // site's type and wraps it in a MutableCallSite. The name argument is used only in the
            // error message.
            return new MutableCallSite(lookup.findStatic(JoinPipelineListener.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u04fd\u051f\u0521\u0501\u0525\u0544\u053c\u0552\u053e\u050d\u054b\u0541\u054f\u0549\u0512\u0537\u0559\u0558\u0550\u0556\u0550\u0525", (byte) 25, 70), JoinPipelineListener.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // Any lookup or adaptation failure is reported with the requested name and type
            // appended.
            throw new RuntimeException(LinkErrorDecoder.decode("\u0114\u0121\u0120\u00e3\u0123\u011f\u011a\u0123\u012e\u011d\u00ea\u011d\u012b\u0132\u0128\u0122\u0130\u0136\u00f2\u0485\u047c\u048a\u0486\u0483\u047e\u0489\u045f\u0481\u0480\u0108", (byte) 25, 66) + name + SeparatorDecoder.decode("\u00eb", (byte) 25, 65) + type.toString(), ex);
        }
    }

    /**
     * Same unchecked rethrow as CallSiteLinkage.pass, used by initStrings.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    static long pipelineKeyA;
    static long pipelineKeyB;
    static int handlerNameSeed;
    static int zeroSeed;
    static long handlerNameKeyA;
    static long handlerNameKeyB;
    static {
        // Each key is stored bit-reversed and reversed back here. The handlerName pair uses the
        // same constants as the pipeline pair, so pipelineKeyA ^ pipelineKeyB equals
        // handlerNameKeyA ^ handlerNameKeyB.
        pipelineKeyB = 6485183463413514240L;
        pipelineKeyA = 8587482405759532960L;
        pipelineKeyB = Long.reverse(pipelineKeyB);
        pipelineKeyA = Long.reverse(pipelineKeyA);
        handlerNameSeed = -2147483648;
        // Integer.reverse(0x80000000) is 1, the index of the handler name.
        handlerNameSeed = Integer.reverse(handlerNameSeed);
        // Reversing 0 gives 0, the index of the base handler name.
        zeroSeed = Integer.reverse(0);
        handlerNameKeyB = 6485183463413514240L;
        handlerNameKeyA = 8587482405759532960L;
        handlerNameKeyB = Long.reverse(handlerNameKeyB);
        handlerNameKeyA = Long.reverse(handlerNameKeyA);
        // Integer.reverse(0x40000000) is 2, the index of the disconnect message. catchKeySeed is
        // passed to a as its key without further XOR.
        catchSeed = Integer.reverse(1073741824);
        catchKeySeed = Long.reverse(3255220446952865696L);
    }
    private static String decryptBaseName(int i0, long l0) {
        // Links on first use: builds a CallSite through the bootstrap handle in slot 1 and caches
        // it in slot 0, or caches the LinkageError instead.
        CallSiteLinkage l1 = CallSiteLinkage.cells.get(0);
        if (l1 == null) {
            try {
                // The name string only reaches c, which uses it for error text. decryptType fixes
                // the site type to (int, long) returning String.
                l1 = CallSiteLinkage.keep(0, CallSiteLinkage.site(JoinPipelineListener.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", JoinPipelineListener.decryptType()), null);
            } catch (LinkageError ie) {
                l1 = CallSiteLinkage.keep(0, null, ie);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature, which site has already
            // checked. Anything the target throws is rethrown unwrapped through pass.
            return (String) ((CallSite) l1.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Looks up c by name with bootstrapType once, and caches the handle, or the mapped
     * LinkageError, in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage l1 = CallSiteLinkage.cells.get(1);
        if (l1 == null) {
            try {
                l1 = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(JoinPipelineListener.class, "c", JoinPipelineListener.bootstrapType()), null);
            } catch (ReflectiveOperationException bsme) {
                l1 = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(bsme));
            } catch (LinkageError ie) {
                l1 = CallSiteLinkage.keep(1, null, ie);
            }
        }
        return (MethodHandle) l1.get();
    }
    /**
     * Matches the signature of c: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] components = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, components);
    }
    /**
     * The one signature that all three decrypt sites expose and that invokeExact relies on.
     */
    private static MethodType decryptType() {
        Class<?>[] components = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, components);
    }
    private static String decryptHandlerName(int i0, long l0) {
        // Same lazy linking as decryptBaseName, with its CallSite cached in slot 2.
        CallSiteLinkage l1 = CallSiteLinkage.cells.get(2);
        if (l1 == null) {
            try {
                l1 = CallSiteLinkage.keep(2, CallSiteLinkage.site(JoinPipelineListener.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", JoinPipelineListener.decryptType()), null);
            } catch (LinkageError ie) {
                l1 = CallSiteLinkage.keep(2, null, ie);
            }
        }
        try {
            return (String) ((CallSite) l1.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String decryptFailureMessage(int i0, long l0) {
        // Same lazy linking, with its CallSite cached in slot 3.
        CallSiteLinkage l1 = CallSiteLinkage.cells.get(3);
        if (l1 == null) {
            try {
                l1 = CallSiteLinkage.keep(3, CallSiteLinkage.site(JoinPipelineListener.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", JoinPipelineListener.decryptType()), null);
            } catch (LinkageError ie) {
                l1 = CallSiteLinkage.keep(3, null, ie);
            }
        }
        try {
            return (String) ((CallSite) l1.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * These fields have no initializers, so they keep the values assigned in the static blocks
     * above them.
     */
    static int catchSeed;
    static long catchKeySeed;
    static long stringKeySeed;
}
