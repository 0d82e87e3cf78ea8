package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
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

public class HostPacket implements AddressKeys {
    private String host;
    private static int introKey;
    private static String[] encodedStrings;
    private static long keyA;
    private static long keySeed;
    private static long suffixKey;
    private static int errorKey;
    private static long errorKeyLong;
    private static int nullKey = Integer.reverse(0);
    private static int encodedCount;
    private static int cacheSize;
    private static int suffixIndex;
    private static String[] decodedCache;
    private static long nullKeyLong = Long.reverse(-3742702264527766442L);
    private static long introKeyLong;

    static {
        keyA = Long.reverse(-4035225266123964416L);
        // Java masks int shift counts to five bits. 251 & 31 = 27 and -251 & 31 = 5, so 2^27 >>>
        // 27 = 1 and 2^27 << 5 overflows to 0, giving errorKey = 1.
        errorKey = 134217728 >>> 251 | 134217728 << ~251 + 1;
        errorKeyLong = Long.reverse(292523001596197974L);
        // Reversing bit 30 gives bit 1, so the intro index is 2.
        introKey = Integer.reverse(1073741824);
        introKeyLong = Long.reverse(292523001596197974L);
        // The counts mask to 3 and 29, so 24 >>> 3 = 3 and 24 << 29 overflows to 0. The suffix
        // index is 3, and & ~0 keeps it unchanged.
        suffixIndex = (24 >>> 195 | 24 << -195) & ~0;
        suffixKey = Long.reverse(292523001596197974L);
        // 2^24 >>> 22 = 4 and 2^24 << 10 overflows to 0, so the cache has 4 slots. Every index
        // passed to a() must stay below 4.
        cacheSize = 16777216 >>> 246 | 16777216 << -246;
        // Reversing bit 29 gives bit 2, so there are 4 encoded slots, matching cacheSize.
        encodedCount = Integer.reverse(536870912);
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        // The arrays above must exist before this call, since it fills encodedStrings. Any
        // throwable escaping here fails class initialization, so later uses of the class get
        // NoClassDefFoundError.
        HostPacket.initStrings();
    }

    @Override
    public void decode4(ByteBuf buffer, int protocolVersion) {
        // Both a null and an empty value reject the packet. host is only assigned once the value
        // is non-empty.
        String host = ByteBufCodec.readStringValue(buffer);
        if (host == null) {
            throw new IllegalArgumentException(HostPacket.decryptNullMessage(nullKey, nullKeyLong ^ keyA));
        }
        if (host.isEmpty()) {
            throw new IllegalArgumentException(HostPacket.decryptEmptyMessage(errorKey, errorKeyLong));
        }
        this.host = host;
    }

    @Override
    public InetAddress getAddress() throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    private static void initStrings() {
        try {
            keySeed = 7655454700879409203L;
            long key = keySeed ^ 0xc30337fac845ed25L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)0x44, (byte)0x45, (byte)0x53, (byte)0x2F, (byte)0x43, (byte)0x42, (byte)0x43, (byte)0x2F, (byte)0x50, (byte)0x4B, (byte)0x43, (byte)0x53, (byte)0x35, (byte)0x50, (byte)0x61, (byte)0x64, (byte)0x64, (byte)0x69, (byte)0x6E, (byte)0x67}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)0x44, (byte)0x45, (byte)0x53}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                // This lays the key out big-endian, one byte per shift. For example,
                // 0x0102030405060708 becomes bytes 01 through 08.
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int index = 1;
            int step = 0;
            while (step < index) {
                switch (step) {
                    case 0: {
                        // Case 0 writes all four slots, indices 0 to 3, which is every slot
                        // encodedCount allows.
                        encodedStrings[0] = MessageCatalogP.decode("\u0458\u0442\u045d\u0456\u0461\u046e\u0471\u0452\u047c\u0462\u0489\u046a\u0462\u0478\u0486\u0468\u049a\u049c\u0459\u048e\u049c\u0472\u0458\u0499\u0495\u0479\u0495\u049d\u0477\u04a4\u04a0\u047e\u049f\u0469\u0486\u047f\u0461\u0483\u046c\u04b2\u0483\u04b0\u0491\u047a", (byte)31, 68);
                        encodedStrings[1] = StringDecoderD.decode("\u0103\u00ed\u0108\u0101\u010c\u0119\u011c\u00fd\u0127\u010d\u0134\u0115\u010d\u0123\u0131\u0113\u0145\u0147\u0104\u0139\u0147\u011f\u012d\u0118\u0106\u011f\u010b\u0131\u012e\u014c\u013f\u012b\u0144\u0141\u0153\u0132\u0151\u0113\u0152\u0127\u0131\u0147\u012c\u0125", (byte)31, 66);
                        encodedStrings[2] = MessageCatalogQ.decode("\u0457\u048b\u045d\u045f\u0480\u048d\u044c\u0466\u0481\u0482\u0463\u0472\u0471\u0474\u0470\u0498\u046a\u046f\u0474\u0498\u0493\u0478\u0465\u0466", (byte)31, 67);
                        encodedStrings[3] = StringDecoderD.decodeVariant("\u047d\u0442\u0482\u047f\u044f\u0459\u0481\u0461\u045e\u047e\u048f\u045a", (byte)31, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = MessageCatalogC.decode("\u0521\u050b\u0526\u051f\u052a\u0537\u053a\u051b\u0545\u052b\u0552\u0533\u052b\u0541\u054f\u0531\u0563\u0565\u0522\u0557\u0565\u053b\u0521\u0562\u055e\u0542\u055e\u0566\u0540\u056d\u0569\u0547\u0554\u0569\u0536\u0548\u0562\u0532\u0566\u0545\u0565\u052f\u0568\u0543", (byte)31, 70);
                        encodedStrings[1] = MessageCatalogO.decode("\u0458\u0442\u045d\u0456\u0461\u046e\u0471\u0452\u047c\u0462\u0489\u046a\u0462\u0478\u0486\u0468\u049a\u049c\u0459\u048e\u049c\u0474\u0482\u046d\u045b\u0474\u0460\u0486\u0483\u04a1\u0494\u0480\u04a5\u0482\u047e\u0467\u048a\u047d\u04ac\u04a8\u049c\u048b\u0489\u047a", (byte)31, 68);
                        encodedStrings[2] = StringDecoderEleven.decode("\u0457\u048b\u045d\u045f\u0480\u048d\u044c\u0466\u0481\u0482\u0462\u047e\u046d\u0485\u0482\u0494\u0471\u0486\u0494\u048a\u048b\u0491\u0489\u04a1\u0462\u0460\u0482\u046f\u0490\u0499\u0477\u0495", (byte)31, 68);
                        encodedStrings[3] = ErrorMessageDecoder.decode("\u0513\u0528\u0545\u0553\u0534\u0523\u054b\u0525\u053b\u0552\u0558\u0523", (byte)31, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = MessageCatalogF.decode("\u0549\u0546\u0529\u0517\u0536\u0529\u055b\u053b\u0538\u0525\u0554\u0511\u0517\u0542\u0541\u052c\u0544\u0517\u0525\u0559\u0522\u0567\u052e\u052f", (byte)31, 69);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = MessageCatalogC.decodeVariant("\u0466\u0448\u0479\u048a\u0469\u0478\u048e\u0468\u046b\u0452\u048b\u0480\u0474\u0476\u048d\u045a\u049b\u0467\u047c\u046b\u049b\u049e\u0465\u0466", (byte)31, 68);
                        break;
                    }
                    default:
                        break;
                }
                ++step;
            }
        } catch (Throwable obfException) {
            // This rethrows the original throwable unwrapped, checked ones included.
            throw rethrow(obfException);
        }
    }

    @Override
    public String toString() {
        // This uses index 2 for the prefix and 3 for the suffix. A host that decode4 never set
        // appears as null.
        return HostPacket.decryptIntro(introKey, introKeyLong) + this.getHost() + HostPacket.decryptSuffix(suffixIndex, suffixKey);
    }

    @Override
    public byte[] toBytes() {
        // This packet only converts through encode; raw byte export is rejected.
        throw new UnsupportedOperationException();
    }

    public String getHost() {
        return this.host;
    }

    @Override
    public void encode(ByteBuf buffer, int protocolVersion) {
        // The host is written exactly as decoded, with no re-validation.
        ByteBufCodec.writeString(buffer, this.host);
    }

    // Looked up by name from the call-site bootstrap below.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key7 = 19L;
        // The caller's key is folded with these two constants. A key that yields the wrong bytes
        // makes doFinal throw BadPaddingException or return unrelated text.
        long seed = key ^ key7 ^ 0xc30337fac845ed25L;
        // Results are cached per index. A failed decryption leaves the slot null, so the next call
        // tries again.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte)0x44, (byte)0x45, (byte)0x53, (byte)0x2F, (byte)0x43, (byte)0x42, (byte)0x43, (byte)0x2F, (byte)0x50, (byte)0x4B, (byte)0x43, (byte)0x53, (byte)0x35, (byte)0x50, (byte)0x61, (byte)0x64, (byte)0x64, (byte)0x69, (byte)0x6E, (byte)0x67}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)0x44, (byte)0x45, (byte)0x53}, StandardCharsets.UTF_8));
            } catch (Exception obfException) {
                throw new RuntimeException(MessageCatalogU.decode("\u0192\u019f\u019e\u0161\u01a1\u019d\u0198\u01a1\u01ac\u019b\u0168\u019b\u01a9\u01b0\u01a6\u01a0\u01ae\u01b4\u0170\u0505\u0507\u04ed\u0503\u0504\u050e\u0502\u0502", (byte)88, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 decoding happens first, so a malformed entry throws IllegalArgumentException
            // before decryption starts.
            HostPacket.decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    HostPacket() {
    }

    // Bootstrap for the string call sites; looked up by name.
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // This returns a MutableCallSite around a static method of this class, adapted with
            // asType to the caller's requested type. Lookup or adaptation failures are rethrown
            // with the site name and type in the message.
            return new MutableCallSite(caller.findStatic(HostPacket.class, new String(new byte[]{(byte)0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogG.decode("\u0127\u0149\u014b\u012b\u014f\u016e\u0166\u017c\u0168\u0137\u0175\u016b\u0179\u0173\u013c\u0161\u0183\u0182\u017a\u0180\u017a\u014f", (byte)64, 65), HostPacket.class.getClassLoader())).asType(type));
        } catch (Exception obfException) {
            throw new RuntimeException(MessageCatalogN.decode("\u04d8\u04e5\u04e4\u04a7\u04e7\u04e3\u04de\u04e7\u04f2\u04e1\u04ae\u04e1\u04ef\u04f6\u04ec\u04e6\u04f4\u04fa\u04b6\u084b\u084d\u0833\u0849\u084a\u0854\u0848\u0848\u04ca", (byte)64, 68) + name + StringDecoder09.decode("\u0139", (byte)64, 66) + type.toString(), obfException);
        }
    }

    /**
     * The cast to T is erased, so any throwable, checked or not, leaves this method as-is without
     * being declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptNullMessage(int index, long key) {
        // Cell 0 caches this call site. Once a cell holds a failure, every later call rethrows
        // that same LinkageError and never relinks.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape. That is why the site is
            // built with decryptType() and the result is cast straight to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle that the four string sites share, so the reflective
        // lookup runs at most once per successful store.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(HostPacket.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static String decryptEmptyMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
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

    private static String decryptIntro(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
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

    private static String decryptSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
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

    // Lazily linked call sites and handles, one cell each.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first value stored in a cell is kept. A thread that loses the race returns
            // the winner's entry, so concurrent first calls all see one result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on each access rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type, which is arguments[2]. Anything else fails before the site is stored.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters. The result
                // is then converted to the class given as arguments[2].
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
            // An underlying LinkageError is returned directly. Otherwise each reflective exception
            // maps to its matching Error subtype, with IncompatibleClassChangeError as the
            // fallback.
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
            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Like rethrow, this throws the original throwable unchanged past checked-exception
            // rules.
            throw (T) thrown;
        }
    }
}
