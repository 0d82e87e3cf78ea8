/*
 * Registers and unregisters Velocity plugin message channels on the server that the bootstrap
 * handler exposes, taking either a channel string or a ready ChannelIdentifier. The text used for
 * the channel separator and for error messages is stored encrypted in encodedStrings, which
 * initStrings fills once during class initialization. Each use of that text goes through one of
 * the linkedString methods. On first call, such a method runs bootstrap c, which binds a
 * MutableCallSite to the decryptor a, and keeps the call site, or the link failure, in a
 * CallSiteCache slot. Later calls reuse that slot, and a keeps each decrypted string in
 * decodedCache, so decryption happens once per index.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.LegacyChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Extends the packet filter with the proxy bootstrap as its handler; the inherited handler field
 * supplies the server whose channel registrar is changed.
 */
public class ChannelRegistrarBridge extends AbstractPacketFilter<AntiBotVelocityBootstrap> {

    // Registers the channel and, when given, the listener that handles its messages.
    @Override
    public void handle(Object channelObject, Object listener) {
        // A null listener is allowed and means register only. Any other object must be a
        // VelocityListener3; otherwise the exception message is decrypted text index 0 followed by
        // the listener's class name.
        if (listener != null && !(listener instanceof VelocityListener3)) {
            throw new IllegalArgumentException(
                    linkedString3(0, Long.reverse(6799773844210509348L)) + listener.getClass().getCanonicalName());
        }

        ChannelIdentifier channel;
        if (channelObject instanceof String) {
            String channelString = (String) channelObject;
            // The separator is decrypted text index 1. Exactly two pieces make a namespaced
            // identifier from the first and second piece. No separator, or more than one, gives a
            // piece count other than two, so the whole string is kept as a legacy identifier.
            String[] split = channelString.split(linkedString4(1, Long.reverse(6799773844210509348L)));
            if (split.length == 2) {
                channel = MinecraftChannelIdentifier.create(split[0], split[1]);
            } else {
                channel = new LegacyChannelIdentifier(channelString);
            }
        } else if (channelObject instanceof ChannelIdentifier) {
            channel = ((ChannelIdentifier) channelObject);
        } else {
            // Every other type ends here. A null channelObject also lands here, and building the
            // message then calls getClass on null, so the exception raised is a
            // NullPointerException from that call.
            throw new IllegalArgumentException(linkedString5(2,
                    Long.reverse(4926276399224383012L) ^ Long.reverse(1873497444986126336L))
                    + channelObject + linkedString6(3, Long.reverse(6799773844210509348L))
                    + channelObject.getClass().getCanonicalName());
        }

        // Registration happens before the listener is handed over, so if the sink call throws, the
        // channel stays registered.
        handler.getServer().getChannelRegistrar().register(channel);
        if (listener != null) {
            // The listener, already type-checked above, is passed alone with an empty array of
            // extra sinks.
            handler.registerSinks(((MessageSink4) listener), new MessageSink4[0]);
        }
    }

    @Override
    public void handleResponse(Object response) {
        // Passing null for the listener takes the register-only path of handle, so a response only
        // registers its channel.
        handle(response, null);
    }

    // Unregisters the channel.
    @Override
    public void dispatch(Object channel) {
        ChannelIdentifier identifier;
        if (channel instanceof String) {
            String channelString = (String) channel;
            String[] split;
            // Same two-piece rule as in handle, here with the separator taken from decrypted index
            // 4; a string that does not split into exactly two pieces becomes a legacy identifier.
            split = channelString.split(
                    linkedString0(4, Long.reverse(4926276399224383012L) ^ Long.reverse(1873497444986126336L)));
            if (split.length == 2) {
                identifier = MinecraftChannelIdentifier.create(split[0], split[1]);
            } else {
                identifier = new LegacyChannelIdentifier(channelString);
            }
        } else if (channel instanceof ChannelIdentifier) {
            identifier = ((ChannelIdentifier) channel);
        } else {
            // Unsupported types, and null, end here as in handle; the message joins decrypted
            // indexes 5 and 6 around the value and its class name.
            throw new IllegalArgumentException(linkedString1(5,
                    Long.reverse(6799773844210509348L))
                    + channel + linkedString2(6, Long.reverse(6799773844210509348L))
                    + channel.getClass().getCanonicalName());
        }
        handler.getServer().getChannelRegistrar().unregister((ChannelIdentifier) identifier);
    }

    // Decrypts and caches the string at index i; looked up by name from the bootstrap method c.
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory keyFactory;

        // The caller's long is mixed with fixed constants before use, so the value passed at a
        // call site is not itself the key bytes.
        key ^= 0x58L ^ 0x85f53ac407f62dcL;

        // Only the first call for an index builds a cipher and decrypts; later calls return the
        // cached string. The index must be one that initStrings filled, 0 through 6 here, or
        // decoding the empty entry fails.
        if (decodedCache[i] == null) {
            try {
                // Cipher and key factory lookups are wrapped so that any lookup failure becomes a
                // RuntimeException with a fixed message.
                cipher = Cipher.getInstance(new String(new byte[] { (byte) (54 + 14), (byte) (19 + 50),
                    (byte) (4 + 79), (byte) (33 + 14), (byte) (26 + 41), 66, (byte) (62 + 5), (byte) (16 + 31),
                    (byte) (44 + 36), (byte) (4 + 71), (byte) (47 + 20), (byte) (60 + 23), (byte) (13 + 40),
                    (byte) (31 + 49), (byte) (25 + 72), (byte) (74 + 26), (byte) (73 + 27), 105, (byte) (22 + 88),
                    (byte) (82 + 21) }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderJ2.unscramble("\u04e7\u04f4\u04f3\u04b6\u04f6\u04f2\u04ed\u04f6\u0501\u04f0\u04bd\u04f0\u04fe\u0505\u04fb\u04f5\u0503\u0509\u04c5\u0855\u0859\u0856\u084b\u082f\u0863\u0865\u085d\u0852\u0843\u085f\u0836\u086c",
                        (byte) 69, 68));
            }

            // Splits the long into eight big-endian bytes: byte 0 is the top eight bits, and for
            // each j from 1, shifting left by 8j and then right by 56 isolates the j-th byte from
            // the top. For a key of 0x0102030405060708, this yields 01, 02, through 08.
            byte[] keyBytes = new byte[Long.BYTES];

            keyBytes[0] = (byte) (key >>> (7 << 3));
            for (int j = 1; j < Long.BYTES; ++j)
                keyBytes[j] = (byte) (key << (j << 3) >>> (7 << 3));

            // The key bytes go through DESKeySpec and the factory, and the IV is a fixed eight
            // bytes, so the same key and input always decrypt to the same text.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[Long.BYTES]));

            // Stored entries are Base64, decoded to bytes before decryption, and the plaintext
            // bytes are read as UTF-8.
            decodedCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])),
                    StandardCharsets.UTF_8);
        }

        return decodedCache[i];
    }

    static void initStrings() {
        try {
            // initKey is assigned here, so it holds this value only once class initialization has
            // reached this point.
            initKey = 2623087964227746338L;
            long key = initKey ^ 0x85f53ac407f62dcL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (63 + 5), (byte) (66 + 3),
                    (byte) (51 + 32), (byte) (30 + 17), (byte) (49 + 18), (byte) (8 + 58), (byte) (14 + 53),
                    (byte) (30 + 17), (byte) (13 + 67), (byte) (54 + 21), (byte) (55 + 12), (byte) (68 + 15),
                    (byte) (41 + 12), (byte) (79 + 1), 97, (byte) (30 + 70), (byte) (97 + 3), (byte) (50 + 55),
                    (byte) (84 + 26), 103 }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 },
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[Long.BYTES];

            keyBytes[0] = (byte) (key >>> (7 << 3));
            for (int i = 1; i < Long.BYTES; ++i)
                keyBytes[i] = (byte) (key << (i << 3) >>> (7 << 3));

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[Long.BYTES]));

            // Only stage 0 runs; the other cases are never reached.
            int stages = 1;
            for (int i = 0; i < stages; i++) {
                switch (i) {
                    case 0:
                        // Slots 0 through 6 each receive their stored ciphertext from a helper
                        // decoder. Method a reads these entries by index, so the indexes set here
                        // must match the offsets that handle and dispatch pass.
                        encodedStrings[0] = TextDecoder.unscramble("\u0427\u0440\u046b\u0452\u0447\u046d\u044a\u0476\u044c\u044f\u045a\u0471\u0439\u046a\u046d\u045a\u044a\u043c\u0458\u0478\u045f\u045b\u047e\u0450\u0469\u0459\u0453\u0488\u0475\u0465\u0465\u0477",
                                (byte) 22, 68);
                        encodedStrings[1] = LiteralDecoder.unshift("\u0445\u0444\u042b\u0444\u043d\u0465\u044d\u0451\u0453\u042f\u0474\u043f",
                                (byte) 22, 67);
                        encodedStrings[2] = CharDecoder.decode("\u00db\u00f4\u011f\u0106\u00fb\u0121\u00fe\u012a\u0100\u0103\u0116\u011c\u00e7\u0101\u010e\u010b\u0125\u00ff\u0131\u00f3\u010c\u00f6\u012d\u010c\u012b\u0127\u012b\u0136\u0132\u0135\u0113\u0136\u0110\u00ff\u0143\u0141\u0134\u0120\u0140\u010b\u0106\u010b\u011a\u0113",
                                (byte) 22, 65);
                        encodedStrings[3] = SymbolDecoder.unshift("\u043f\u0442\u0443\u0443\u046d\u044b\u044b\u0473\u046f\u0452\u046c\u043f",
                                (byte) 22, 67);
                        encodedStrings[4] = LiteralDecoder.restore("\u0520\u051f\u0506\u051f\u0518\u0540\u0528\u052c\u052e\u050a\u054f\u051a",
                                (byte) 22, 70);
                        encodedStrings[5] = StringDecoderJ2.restore("\u0502\u051b\u0546\u052d\u0522\u0548\u0525\u0551\u0527\u052a\u053d\u0543\u050e\u0528\u0535\u0532\u054c\u0526\u0558\u051a\u0533\u051d\u0554\u0533\u0552\u054e\u0552\u055d\u0559\u055c\u053a\u055d\u0537\u0526\u056a\u0568\u055b\u0547\u0567\u0532\u052d\u0532\u0541\u053a",
                                (byte) 22, 70);
                        encodedStrings[6] = ConstantDecoder.unscramble("\u043f\u0442\u0443\u0443\u046d\u044b\u044b\u0473\u046f\u0452\u046c\u043f",
                                (byte) 22, 68);
                        break;
                    case 1:
                        encodedStrings[0] = PhraseDecoder.reveal("\u0502\u051b\u0546\u052d\u0522\u0548\u0525\u0551\u0527\u052a\u0535\u054c\u0514\u0545\u0548\u0535\u0525\u0517\u0533\u0553\u053a\u0537\u0553\u0533\u052c\u054c\u051f\u0539\u0539\u0524\u0536\u056a",
                                (byte) 22, 69);
                        encodedStrings[1] = StringDecoderJ2.unscramble("\u042c\u0459\u046c\u0451\u0465\u044b\u0442\u0471\u0464\u0465\u0474\u043f",
                                (byte) 22, 68);
                        encodedStrings[2] = WordDecoder.decode("\u00db\u00f4\u011f\u0106\u00fb\u0121\u00fe\u012a\u0100\u0103\u0116\u011c\u00e7\u0101\u010e\u010b\u0125\u00ff\u0131\u00f3\u010c\u00f6\u012d\u010c\u012b\u0127\u012b\u0136\u0132\u0135\u0113\u0136\u0137\u0134\u0125\u013c\u0104\u011b\u011b\u013e\u012b\u012e\u0146\u012a\u0144\u0144\u013e\u0133\u0123\u0107\u012b\u0125\u012c\u0121\u011e\u011f",
                                (byte) 22, 65);
                        encodedStrings[3] = PhraseDecoder.decode("\u0122\u0100\u00fb\u011f\u0121\u00e7\u011a\u00fd\u0122\u012b\u00ed\u00f3",
                                (byte) 22, 65);
                        encodedStrings[4] = TokenDecoder.unshift("\u044a\u044f\u044a\u046b\u042a\u0455\u0444\u044c\u0433\u0470\u0442\u043f",
                                (byte) 22, 67);
                        encodedStrings[5] = StringCipherF.reveal("\u0502\u051b\u0546\u052d\u0522\u0548\u0525\u0551\u0527\u052a\u053d\u0543\u050e\u0528\u0535\u0532\u054c\u0526\u0558\u051a\u0533\u051d\u0554\u0533\u0552\u054e\u0552\u055d\u0559\u055c\u053a\u055d\u0523\u054a\u0557\u052d\u053d\u0560\u0523\u0564\u0566\u0571\u0562\u052f\u0563\u0543\u0564\u0549\u0547\u056f\u0566\u0567\u0537\u0548\u0545\u0546",
                                (byte) 22, 69);
                        encodedStrings[6] = LabelDecoder.unmask("\u010d\u0114\u00f4\u00f7\u011f\u00fc\u0128\u012a\u0107\u010b\u00fa\u00f3",
                                (byte) 22, 66);
                        break;
                    case 2:
                        encodedStrings[0] = DescriptorDecoder.decode("\u00f4\u011c\u0105\u0122\u0101\u0124\u00fd\u00e9\u0118\u010b\u00f6\u00f3",
                                (byte) 22, 65);
                        break;
                    case 4:
                        encodedStrings[0] = ConstantDecoder.unmask("\u011e\u00f0\u00f8\u00df\u00e1\u0106\u00e9\u011a\u0103\u0129\u010d\u00fa\u0104\u0110\u0112\u00ef\u00e6\u0122\u0125\u0113\u012a\u0127\u00f3\u013a\u012d\u0130\u0128\u0130\u0141\u012b\u00fe\u011a",
                                (byte) 22, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged through rethrow. Because this
            // runs from the static initializer, a failure that is not an Error reaches the first
            // user of the class as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Bootstrap that links each string call site to the decryptor a(int, long).
    static Object c(MethodHandles.Lookup l, String n, MethodType t) {
        try {
            // The method is found by name and by a descriptor resolved with this class's loader.
            // It is then adapted by asType to the type t that the call site asks for, and the
            // MutableCallSite holds that handle as its target. The name n is used only in the
            // failure message.
            return new MutableCallSite(l.findStatic(ChannelRegistrarBridge.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.restore("\u051d\u053f\u0541\u0521\u0545\u0564\u055c\u0572\u055e\u052d\u056b\u0561\u056f\u0569\u0532\u0557\u0579\u0578\u0570\u0576\u0570\u0545", (byte) 57, 70),
                            ChannelRegistrarBridge.class.getClassLoader()))
                    .asType(t));
        } catch (Exception e) {
            // A lookup or type failure is wrapped with the requested name and type appended,
            // keeping the original exception as cause.
            throw new RuntimeException(StringCipherF.decode("\u0154\u0161\u0160\u0123\u0163\u015f\u015a\u0163\u016e\u015d\u012a\u015d\u016b\u0172\u0168\u0162\u0170\u0176\u0132\u04c2\u04c6\u04c3\u04b8\u049c\u04d0\u04d2\u04ca\u04bf\u04b0\u04cc\u04a3\u04d9\u014b", (byte) 57, 65)
                    + n + MessageDecoderF.restore("\u052f", (byte) 57, 70) + t.toString(), e);
        }
    }

    /**
     * At the call site the compiler infers T as an unchecked type, so no throws clause is needed.
     * At run time the erased cast does nothing, and the original throwable, checked or not, is
     * thrown as is. The RuntimeException return type only lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Caches one linking outcome per slot, either the linked value or the LinkageError from
     * linking. Each slot therefore links at most once, and a failure repeats on later uses.
     */
    private static final class CallSiteCache {

        /**
         * Eight slots: slot 1 holds the bootstrap handle, and slots 0 and 2 through 7 hold the
         * call sites of linkedString0 through linkedString6, one slot per method.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);

        final Object value;

        final LinkageError fault;

        CallSiteCache(Object value, LinkageError fault) {
            this.value = value;
            this.fault = fault;
        }

        static CallSiteCache keep(int slot, Object value, LinkageError fault) {
            // compareAndSet installs the entry only if the slot is still empty. Reading the slot
            // back afterwards means every racing thread returns the same stored entry, even one
            // created by another thread.
            cells.compareAndSet(slot, null, new CallSiteCache(value, fault));
            return cells.get(slot);
        }

        Object get() {
            // A stored failure is thrown again on every later use, so a link that failed once
            // keeps failing with no new attempt.
            if (fault != null)
                throw fault;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // The args are the lookup, the call-site name and the expected MethodType, in that
                // order, which is the parameter shape of c.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                // The target's type must equal the requested type exactly, because callers use
                // invokeExact; a mismatch is reported here at link time rather than at the call.
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective lookup exception into a matching LinkageError. A cause that is
         * already a LinkageError is reused. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, anything
         * else becomes IncompatibleClassChangeError, and the original exception or its cause is
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError m = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                m = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                m = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                m = new NoSuchFieldError(e.getMessage());
            m.initCause(e.getCause() == null ? e : e.getCause());
            return m;
        }

        /**
         * Same unchecked-rethrow approach as rethrow, used so that failures from invokeExact reach
         * callers of the linkedString methods unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }

    private static String linkedString0(int offset, long encoded) {
        // The first call links: bootstrap c runs with this class's lookup, a short name string and
        // the (int, long) to String type, and either the result or the LinkageError is kept in
        // slot 0.
        CallSiteCache slot = CallSiteCache.cells.get(0);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(0, CallSiteCache.site(ChannelRegistrarBridge.bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(), new String(new byte[]{
                        (byte) 0xE3, (byte) 0xBA, (byte) 0x80}, StandardCharsets.UTF_8),
                        ChannelRegistrarBridge.decryptType()), null);
            } catch (LinkageError e) {
                slot = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the symbolic type to match the target exactly. The String cast
            // plus the int and long arguments give (int, long)String, the type that site already
            // checked. The offset selects the entry, and encoded is the key value that a mixes
            // before use.
            return (String) ((CallSite) slot.get()).getTarget()
                    .invokeExact(offset, encoded);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Resolves the static bootstrap c once and keeps it in slot 1. Reflective failures become
     * LinkageErrors through failure, so every linkedString method sees the same stored outcome.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteCache slot = CallSiteCache.cells.get(1);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(1, java.lang.invoke.MethodHandles.lookup()
                        .findStatic(ChannelRegistrarBridge.class, "c", ChannelRegistrarBridge.bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                slot = CallSiteCache.keep(1, null,
                        CallSiteCache.failure(e));
            } catch (LinkageError e) {
                slot = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) slot.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Lookup, name and MethodType returning Object: the shape that c declares and that site
        // invokes with its three arguments.
        java.lang.invoke.MethodType out = java.lang.invoke.MethodType.methodType(Object.class,
                MethodHandles.Lookup.class, String.class, MethodType.class);
        return out;
    }

    private static java.lang.invoke.MethodType decryptType() {
        // (int, long) returning String, matching a; used both as the requested call-site type and
        // as the type that site compares against.
        java.lang.invoke.MethodType out = java.lang.invoke.MethodType.methodType(String.class,
                int.class,
                java.lang.Long.TYPE);
        return out;
    }

    /**
     * Links lazily in the same way as linkedString0, here in slot 2; the linkedString methods
     * differ only in their slot and in the name string passed to c.
     */
    private static String linkedString1(int offset, long encoded) {
        CallSiteCache slot = CallSiteCache.cells.get(2);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(2,
                        CallSiteCache.site(ChannelRegistrarBridge.bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(), new String(new byte[]{
                        (byte) 0xE3, (byte) 0xBA, (byte) 0x83}, StandardCharsets.UTF_8),
                        ChannelRegistrarBridge.decryptType()), null);
            } catch (LinkageError e) {
                slot = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget()
                    .invokeExact(offset, encoded);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString2(int offset, long encoded) {
        CallSiteCache slot = CallSiteCache.cells.get(3);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(3,
                        CallSiteCache.site(ChannelRegistrarBridge.bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(), new String(new byte[]{
                        (byte) 0xE3, (byte) 0xBA, (byte) 0x86}, StandardCharsets.UTF_8),
                        ChannelRegistrarBridge.decryptType()), null);
            } catch (LinkageError e) {
                slot = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget()
                    .invokeExact(offset, encoded);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString3(int offset, long encoded) {
        CallSiteCache slot = CallSiteCache.cells.get(4);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(4, CallSiteCache.site(ChannelRegistrarBridge.bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(), new String(new byte[]{
                        (byte) 0xE3, (byte) 0xBA, (byte) 0x80}, StandardCharsets.UTF_8),
                        ChannelRegistrarBridge.decryptType()), null);
            } catch (LinkageError e) {
                slot = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget()
                    .invokeExact(offset, encoded);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString4(int offset, long encoded) {
        CallSiteCache slot = CallSiteCache.cells.get(5);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(5, CallSiteCache.site(ChannelRegistrarBridge.bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(), new String(new byte[]{
                        (byte) 0xE3, (byte) 0xBA, (byte) 0x83}, StandardCharsets.UTF_8),
                        ChannelRegistrarBridge.decryptType()), null);
            } catch (LinkageError e) {
                slot = CallSiteCache.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget()
                    .invokeExact(offset, encoded);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString5(int offset, long encoded) {
        CallSiteCache slot = CallSiteCache.cells.get(6);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(6, CallSiteCache.site(ChannelRegistrarBridge.bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(), new String(new byte[]{
                        (byte) 0xE3, (byte) 0xBA, (byte) 0x86}, StandardCharsets.UTF_8),
                        ChannelRegistrarBridge.decryptType()), null);
            } catch (LinkageError e) {
                slot = CallSiteCache.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget()
                    .invokeExact(offset, encoded);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString6(int offset, long encoded) {
        CallSiteCache slot = CallSiteCache.cells.get(7);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(7, CallSiteCache.site(ChannelRegistrarBridge.bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(), new String(new byte[]{
                        (byte) 0xE3, (byte) 0xBA, (byte) 0x89}, StandardCharsets.UTF_8),
                        ChannelRegistrarBridge.decryptType()), null);
            } catch (LinkageError e) {
                slot = CallSiteCache.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget()
                    .invokeExact(offset, encoded);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    public ChannelRegistrarBridge(AntiBotVelocityBootstrap handler) {
        // Hands the bootstrap to the superclass, which provides the handler field used by handle
        // and dispatch.
        super(handler);
    }

    /**
     * Size of the decrypted cache; it must cover every index that initStrings fills and that
     * callers pass to the linkedString methods, 0 through 6.
     */
    static int cacheLength = Integer.reverse(-536870912);
    static String[] decodedCache = new String[cacheLength];
    static int encodedLength = Integer.reverse(-536870912);
    /**
     * Encrypted entries, written by initStrings and read by a on the first request for each index.
     */
    static String[] encodedStrings = new String[encodedLength];
    static long initKey;

    static {
        // The static fields appear earlier in the text than this block, so the arrays exist before
        // initStrings writes into them. Moving the block above them would leave encodedStrings
        // null during those writes.
        initStrings();
    }

}
