/*
 * Registers and unregisters proxy plugin-message channels for its VelocityBootstrap owner,
 * accepting either a ChannelIdentifier or a string that becomes a namespaced or legacy identifier.
 * Its separator and error-message strings are not literals: each comes from a helper that lazily
 * links a call site through the Linkage cache, then invokes it with an (index, key) pair. The call
 * site targets a static method that bootstrap resolves. Decrypted text comes from Base64
 * ciphertexts that the static initializer loads into cipherTexts. The static fields must be
 * initialized before the static block, because it sizes both string tables from them.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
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
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PluginInfoAdapter extends AbstractChannelHandler<VelocityBootstrap> {

    /**
     * Each static here is fixed at class load by shifts, rotations or bit reversals. The ints
     * serve as array sizes and as indices into split results, and the int and long pairs go to the
     * string helpers as (index, key), so changing one changes which table slot or key a call uses.
     */
    private static long allowedFlags = (Long.reverse(6488480879426798121L));
    private static String[] decryptedStringCache;
    private static int limitTable = (0 >>> 112 | 0 << ~112 + 1);
    private static int intSeedI = ((65536 >>> 176 | 65536 << ~176 + 1) & ~0);
    private static int hostNameDefaultFlags = (8 >>> 163 | 8 << ~163 + 1);
    private static long resetValue = (Long.reverse(-5905425295096806871L));
    private static int ninthIndex = (96 >>> 36 | 96 << -36);
    private static int intSeedC = (Integer.reverse(-(-(-0 + -(-0))))) / 65537;
    private static long trueResult = (Long.reverse(-864691128455135232L));
    private static long seedH = (Long.reverse(-864691128455135232L));
    private static int fourthCounterIndex = ((1835008 >>> 114 | 1835008 << -114) & ~0);
    private static long zeroFlag = (Long.reverse(-864691128455135232L));
    private static int stringCacheSize = (0 >>> 21 | 0 << (-21));
    private static int keyByteT = (-1 >>> (30 + 155) | -1 << -(30 + 155));
    /**
     * Stays zero until initStringTables assigns it, and that method derives its key from it.
     */
    private static long emptyArrayLength;
    private static int timeSeedA = ((3145728 >>> 20 | 3145728 << ~20 + 1) & ~0);
    private static long intSeedF = (Long.reverse(-5905425295096806871L));
    private static int counterArrayLength = (-1 >>> 129 | -1 << -129);
    private static int deniedResult = (Integer.reverse(1073741824));
    private static long firstCounterIndex = (Long.reverse(6488480879426798121L));
    private static long timeSeedB = (Long.reverse(-5905425295096806871L));
    private static int intervalMillis = (Integer.reverse(536870912));
    private static int channelMaskS = (Integer.reverse(1073741824));
    private static int seedP = (Integer.reverse(1073741824));
    private static int active = (469762048 >>> 90 | 469762048 << -90);
    private static long keyByteU = (Long.reverse(6488480879426798121L));
    private static int seventhIndex = (2621440 >>> 51 | 2621440 << ~51 + 1);
    private static int blockedFlags = (Integer.reverse(-(-(-0 + -(-0))))) / 65537;
    private static int intTableIndexJ = (-1 >>> (122 + -62) | -1 << -(122 + -62));
    private static int maskAll = (Integer.reverse(Integer.MIN_VALUE));
    private static int fifthIndex = (Integer.reverse(Integer.MIN_VALUE));
    private static int defaultAddressFlags = ((0 >>> 197 | 0 << (-197)) & ~0);
    private static int seedW = (Integer.reverse(-1));
    /**
     * Holds the Base64 ciphertexts written by initStringTables and read by index in a; each
     * decrypted result is stored in the slot with the same index of decryptedStringCache.
     */
    private static String[] cipherTexts;
    private static int encryptedStringCount = (Integer.reverse(Integer.MIN_VALUE));
    private static long intTableIndexE = (Long.reverse(6488480879426798121L));
    private static int sixthIndex = (0 >>> 21 | 0 << -21);

    static {
        // Static initialization follows source order, so this block runs after every field
        // initializer above. Both array sizes come from those fields, and cipherTexts must exist
        // before initStringTables writes into it.
        decryptedStringCache = new String[fourthCounterIndex];
        cipherTexts = new String[active];
        initStringTables();
    }

    public PluginInfoAdapter(VelocityBootstrap owner) {
        super(owner);
    }

    @Override
    public void onConnect(Object channel) {
        // A connect only registers the channel, with no handler, reusing the parsing and type
        // checks of send.
        this.send(channel, null);
    }

    /**
     * Bootstrap for the linked decryption call sites.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String dynamicName, MethodType type) {
        try {
            // The method name is built from a byte array and the signature from a descriptor
            // string, resolved with this class's loader so the types it names can be found.
            MethodHandle method = lookup.findStatic(
                    PluginInfoAdapter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageTextX.D("", (byte) 76, 68),
                            PluginInfoAdapter.class.getClassLoader())
            );
            // asType adapts the found handle to the exact type the caller asked for, because
            // Linkage.site rejects a site whose target type differs from the requested one.
            return new MutableCallSite(method.asType(type));
        } catch (Exception e) {
            // A lookup failure is reported with the dynamic name and requested type in the
            // message, and the original exception is kept as the cause.
            throw new RuntimeException(StringDecoderA.C("", (byte) 76, 67) + dynamicName +
                    MessageTextK.B("", (byte) 76, 66) + type.toString(), e);
        }
    }

    @Override
    public void onDisconnect(Object channel) {
        ChannelIdentifier identifier;
        // A string is split on a separator from disconnectSeparator. When the part count equals
        // deniedResult, the pieces become the namespace and name of a MinecraftChannelIdentifier;
        // otherwise the whole string is used as a legacy identifier.
        if (channel instanceof String) {
            String str = (String) channel;
            String[] split = str.split(disconnectSeparator(intervalMillis, resetValue ^ trueResult));
            if (split.length == deniedResult) {
                identifier = MinecraftChannelIdentifier.create(split[stringCacheSize], split[encryptedStringCount]);
            } else {
                identifier = new LegacyChannelIdentifier(str);
            }
        } else {
            // A null channel also reaches this branch, but it surfaces as a NullPointerException
            // from getClass while the message is being built.
            if (!(channel instanceof ChannelIdentifier)) {
                throw new IllegalArgumentException(disconnectTypePrefix(seventhIndex & intTableIndexJ,
                        keyByteU) + channel + disconnectTypeInfix(ninthIndex & counterArrayLength, firstCounterIndex) + channel.getClass().getCanonicalName());
            }
            identifier = (ChannelIdentifier) channel;
        }
        // The identifier is passed to the owner's proxy registrar inside an array, which is the
        // form its varargs unregister takes.
        ChannelRegistrar channelRegistrar = this.owner.getProxy().getChannelRegistrar();
        ChannelIdentifier[] identifiers = new ChannelIdentifier[fifthIndex];
        identifiers[sixthIndex] = identifier;
        channelRegistrar.unregister(identifiers);
    }

    @Override
    public void send(Object channel, Object handler) {
        // The handler check runs before any parsing or registration, so a handler of the wrong
        // type leaves the registrar unchanged. A null handler means the channel is registered
        // alone.
        if (handler != null && !(handler instanceof ChannelFilter)) {
            throw new IllegalArgumentException(handlerTypePrefix(intSeedC, intSeedF ^ seedH) + handler.getClass().getCanonicalName());
        }

        ChannelIdentifier identifier;
        if (channel instanceof String) {
            String str = (String) channel;
            // Parsing matches onDisconnect, but uses its own separator helper and its own index
            // fields.
            String[] split = str.split(sendSeparator(intSeedI, timeSeedB ^ zeroFlag));
            if (split.length == seedP) {
                identifier = MinecraftChannelIdentifier.create(split[limitTable], split[maskAll]);
            } else {
                identifier = new LegacyChannelIdentifier(str);
            }
        } else {
            // As in onDisconnect, a null channel fails with a NullPointerException from getClass
            // rather than with the IllegalArgumentException.
            if (!(channel instanceof ChannelIdentifier)) {
                throw new IllegalArgumentException(sendTypePrefix(channelMaskS & keyByteT,
                        intTableIndexE) + channel + sendTypeInfix(timeSeedA & seedW, allowedFlags) + channel.getClass().getCanonicalName());
            }
            identifier = (ChannelIdentifier) channel;
        }

        ChannelRegistrar channelRegistrar = this.owner.getProxy().getChannelRegistrar();
        ChannelIdentifier[] identifiers = new ChannelIdentifier[hostNameDefaultFlags];
        identifiers[blockedFlags] = identifier;
        channelRegistrar.register(identifiers);
        // The handler goes to the owner only after the register call for its channel has returned.
        if (handler != null) {
            this.owner.registerHandler((ChannelCallback) handler, new ChannelCallback[defaultAddressFlags]);
        }
    }

    /**
     * Fills the table of encrypted strings.
     */
    private static void initStringTables() {
        try {
            // The key is this field XORed with a fixed constant; a applies the same constant
            // together with its own key argument.
            emptyArrayLength = -7764095261509562251L;

            long key = emptyArrayLength ^ 0x6668be539c6e9acaL;
            Cipher decryptCipher =
                    Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory =
                    SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // The 64-bit key is split into eight bytes, most significant first: byte j is (key <<
            // 8j) >>> 56, so 0x0102030405060708L yields bytes 01 through 08.
            byte[] decodedKey = new byte[8];
            decodedKey[0] = (byte) (key >>> 56);
            int j = 1;
            while (j < 8) {
                decodedKey[j] = (byte) (key << j * 8 >>> 56);
                j++;
            }
            Key decipherKey = secretKeyFactory.generateSecret(new DESKeySpec(decodedKey));
            decryptCipher.init(Cipher.DECRYPT_MODE, decipherKey,
                    new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}));
            int t = 0;
            int u = 1;
            // With u at 1 the body runs once, for t equal to 0, which fills slots 0 through 6 of
            // cipherTexts.
            while (t < u) {
                switch (t) {
                    case 0:
                        cipherTexts[0] = StringTableDecoder.D("", (byte) 8, 68);
                        cipherTexts[1] = StringDecoderC.A("", (byte) 8, 65);
                        cipherTexts[2] = MessageTextK.D("", (byte) 8, 68);
                        cipherTexts[3] = MessageTextT.B("", (byte) 8, 66);
                        cipherTexts[4] = ErrorDecoder2.F("", (byte) 8, 70);
                        cipherTexts[5] = LiteralDecoderSeven.F("", (byte) 8, 70);
                        cipherTexts[6] = LabelDecoder.E("", (byte) 8, 69);
                        break;
                    case 1:
                        cipherTexts[0] = MessageDecoder.F("", (byte) 8, 70);
                        cipherTexts[1] = ErrorDecoder.C("", (byte) 8, 67);
                        cipherTexts[2] = StringDecoderD.C("", (byte) 8, 67);
                        cipherTexts[3] = StringDecoderL.C("", (byte) 8, 67);
                        cipherTexts[4] = MessageDecoder.C("", (byte) 8, 67);
                        cipherTexts[5] = ErrorDecoder2.B("", (byte) 8, 66);
                        cipherTexts[6] = StringDecoderC.E("", (byte) 8, 69);
                        break;
                    case 2:
                        cipherTexts[0] = MessageTextK.C("", (byte) 8, 67);
                        break;
                    case 4:
                        cipherTexts[0] = StringDecoderJ.D("", (byte) 8, 68);
                        break;
                }
                t++;
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged. Thrown from the static
            // initializer, it reaches callers wrapped in ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Decrypts and caches the string at the given index.
     */
    private static String a(int n, long n2)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-string key mixes the caller's key with two fixed constants. Only the first call
        // for an index decrypts, so that call's n2 decides what is cached.
        long key = n2 ^ 0x2fL ^ 0x6668be539c6e9acaL;
        // Slots are filled on first request and never cleared, so later calls with the same n skip
        // the cipher work and ignore n2. The check and the store are not synchronized, so two
        // threads may both decrypt one slot.
        if (decryptedStringCache[n] == null) {
            Cipher decryptCipher;
            SecretKeyFactory keyFactory;
            try {
                decryptCipher =
                        Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException with a decoded message and no cause attached.
                throw new RuntimeException(
                        ErrorDecoder2.E("", (byte) 21, 69));
            }
            // The key bytes are derived the same way as in initStringTables: byte g is (key << 8g)
            // >>> 56.
            byte[] decodedKey = new byte[8];
            decodedKey[0] = (byte) (key >>> 56);
            int g = 1;
            while (g < 8) {
                decodedKey[g] = (byte) (key << g * 8 >>> 56);
                g++;
            }
            Key key2 = keyFactory.generateSecret(new DESKeySpec(decodedKey));
            decryptCipher.init(Cipher.DECRYPT_MODE, key2, new IvParameterSpec(new byte[]{0, 0, 0,
                    0, 0, 0, 0, 0}));
            // The entry is Base64-decoded, decrypted with the derived key and an IV of eight zero
            // bytes, and read as UTF-8. A bad entry or key surfaces as the BadPaddingException or
            // IllegalBlockSizeException declared above.
            decryptedStringCache[n] = new String(decryptCipher.doFinal(Base64.getDecoder()
                    .decode(cipherTexts[n])), StandardCharsets.UTF_8);
        }
        return decryptedStringCache[n];
    }

    /**
     * The cast to T is erased at runtime, so any Throwable, including a checked one, is thrown as
     * is without being declared. The RuntimeException return type lets callers write throw
     * rethrow(e), so the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String disconnectSeparator(int index, long key) {
        // Cell 0 is checked first. On a miss, a call site is linked by running the bootstrap
        // handle with a fresh lookup and the (int, long) to String type. Either the site or the
        // LinkageError is cached, so a failed link is not retried.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call shape to match decryptType exactly, so the int and
            // long arguments and the String cast must stay as written.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Whatever the target throws propagates unchanged, checked exceptions included.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle of the static method with bootstrapType's signature. Reflective
        // failures are turned into LinkageErrors by Linkage.failure so they can be cached and
        // rethrown like link errors.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PluginInfoAdapter.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        // get rethrows a cached failure instead of returning null.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String disconnectTypePrefix(int index, long key) {
        // This helper links and invokes like disconnectSeparator, but caches its site in cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    private static String disconnectTypeInfix(int index, long key) {
        // Cell 3 holds this helper's site, linked on the first call.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    private static String handlerTypePrefix(int index, long key) {
        // Cell 4 holds this helper's site, linked on the first call.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    private static String sendSeparator(int index, long key) {
        // Cell 5 holds this helper's site; send takes its split separator from it.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    private static String sendTypePrefix(int index, long key) {
        // Cell 6 holds this helper's site, linked on the first call.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    private static String sendTypeInfix(int index, long key) {
        // Cell 7, the last slot of cells, holds this helper's site.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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
     * Each Linkage records one linking outcome, holding either a value or the LinkageError it
     * failed with. cells has one slot per helper, indexed 0 to 7.
     */
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object v, LinkageError err) {
            this.value = v;
            this.error = err;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so when threads race the first outcome
            // stored wins. Reading the slot back makes every caller use that same outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every call, as the same error object each time.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle mathBody, Object... args) {
            try {
                // The helpers pass (lookup, name, type), so args[2] is the requested MethodType
                // that the target type is checked against.
                Object bootstrapped = mathBody.invokeWithArguments(args);
                if (!(bootstrapped instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) bootstrapped).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return bootstrapped;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle mathBody, Object... args) {
            try {
                if (mathBody.type().parameterCount() < 2 || mathBody.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> c = (Class<?>) args[2];
                return MethodHandles.identity(c).invoke(mathBody.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is reused as is. Otherwise IncompatibleClassChangeError is the
         * default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError when the
         * exception has the matching type.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError err;
            if (e.getCause() instanceof LinkageError) {
                err = (LinkageError) e.getCause();
            } else {
                err = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    err = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(e.getMessage());
                }
                // The new error keeps the underlying cause, or the exception itself when it has
                // none.
                err.initCause(e.getCause() == null ? e : e.getCause());
            }
            return err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }

}
