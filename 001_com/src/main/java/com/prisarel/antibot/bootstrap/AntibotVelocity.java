/*
 * Adapts the anti-bot plugin to a Velocity proxy. The constructor wires in an AntiBotPlugin, and
 * the overrides supply the proxy's port, a player's Netty channel, a channel injector, a codec and
 * the two event listeners. Text the class needs at run time comes from three private helpers. Each
 * helper links a call site once through CallSiteLinkage and then invokes it with an (int, long)
 * pair. The static block sizes and fills the string tables at class initialization, so this
 * happens before the constructor or any helper runs.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.prisarel.antibot.ReflectUtils;
import com.prisarel.antibot.AntiBotListener;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.NbtComponentCodec;
import com.prisarel.antibot.AntiBotHandler3;
import com.prisarel.antibot.VelocityAntiBotBootstrap;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.ButtonStrings;
import com.prisarel.antibot.StringDecoderEta;
import com.prisarel.antibot.StringDecryptor4;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.MessageDecoder2;
import com.prisarel.antibot.StringDecoderAlpha;
import com.prisarel.antibot.Base64Decoder;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.VelocityChannelInjector;
import com.prisarel.antibot.PlayerConnection;
import com.prisarel.antibot.ResultCallback;
import com.prisarel.antibot.Logger3;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.BufferMessageCodec;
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

public class AntibotVelocity extends VelocityAntiBotBootstrap implements BotConnection {

    /**
     * The superclass name comes from the string site in cell 3 with index 0, and the static block
     * has already filled the tables by then. setPlugin runs only after the superclass constructor
     * has finished.
     */
    public AntibotVelocity(VelocityLoader velocityLoader) {
        super(velocityLoader, bootstrapName(loaderKey, seedA ^ seedB));
        setPlugin(new AntiBotPlugin(this));
    }

    @Override
    public boolean isConnected() {
        // Returns true when the class named by index 1 can be found. Otherwise it logs the text at
        // index 2, sleeps for delayMillis and returns false, because waitFlag is 0. callSiteSeed
        // traces to 1: 0x8000 >>> 79 shifts by 79 mod 32 = 15, giving 1, while 0x8000 << -79
        // shifts by 17 and overflows to 0.
        try {
            if (!ReflectUtils.hasClass(lookupName(lookupKey, seedE), new String[emptyArgsCount])) {
                Logger3.log(logText(aliasKey, seedC ^ seedD));
                Thread.sleep(delayMillis);
                return waitFlag != 0;
            }
            return callSiteSeed != 0;
        } catch (Throwable throwable) {
            // Any Throwable, including InterruptedException from the sleep, leaves unwrapped
            // through sneakyThrow, which lets a checked exception escape a method that declares
            // none.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public @Nullable AntiBotHandler3 getSession() {
        // Builds a new injector on every call from the wrapped plugin and the proxy. The cast
        // fails with ClassCastException if getWrapped returns anything other than an
        // AntiBotPlugin.
        return new VelocityChannelInjector((AntiBotPlugin) getWrapped(), getProxy());
    }

    @Override
    public int getPort2() {
        // Reads the port from the proxy's bound address on each call rather than caching it.
        return getProxy().getBoundAddress().getPort();
    }

    @Override
    public Channel openChannel(PlayerConnection connection) {
        // The connection must wrap a Velocity Player; any other value fails this cast with
        // ClassCastException.
        Player player = (Player) connection.get3();
        return ChannelBootstrap.getChannel(player);
    }

    @Override
    public BufferMessageCodec getConfig2() {
        return new NbtComponentCodec();
    }

    @Override
    public void reset() {
        // readyFlag and firstListenerIndex both trace to 0, because rotating waitFlag's 0 by any
        // count stays 0. Each listener therefore gets an empty callback array, and the core
        // listener is registered before the Velocity-specific one.
        registerListener(new AntiBotListener((AntiBotPlugin) getWrapped()), new ResultCallback[readyFlag]);
        registerListener(new AntibotVelocityListener(this), new ResultCallback[firstListenerIndex]);
    }

    /**
     * These int keys select table slots in the string helpers. loaderKey reverses 0 to 0,
     * lookupKey reverses the sign bit to bit 0, giving 1, and aliasKey reverses bit 30 to bit 1,
     * giving 2.
     */
    private static final int loaderKey = Integer.reverse(0);
    private static final long seedA = Long.reverse(-540822016343211550L);
    private static final long seedB = Long.reverse(8070450532247928832L);
    private static final int lookupKey = Integer.reverse(Integer.MIN_VALUE);
    private static final long seedC = Long.reverse(-540822016343211550L);
    private static final long seedD = Long.reverse(8070450532247928832L);
    private static final long delayMillis = Long.reverse(1281274093986906112L);
    private static final int aliasKey = Integer.reverse(1073741824);
    private static final long seedE = Long.reverse(-8611272548591140382L);
    /**
     * Integer.reverse(0) is 0, so hasClass receives an empty array.
     */
    private static final int emptyArgsCount = Integer.reverse(0);

    private static final int callSiteSeed = (0x8000 >>> 79 | 0x8000 << ~79 + 1) & ~0;
    private static final int waitFlag = Integer.reverse(0);
    private static final int readyFlag = (waitFlag >>> 18 | waitFlag << -18) & ~0;

    private static long desKey;
    private static String[] encodedStrings;
    private static String[] decodedCache;
    private static final int firstListenerIndex = (waitFlag >>> 83 | waitFlag << ~83 + 1) & ~0;
    /**
     * Both sizes reverse 0xC0000000, whose top two bits land in bits 0 and 1, giving 3. They sit
     * above the static block because non-constant statics initialize in text order; below it, the
     * arrays would be created with length 0.
     */
    private static final int cacheSize2 = Integer.reverse(-1073741824);
    private static final int tableSize = Integer.reverse(-1073741824);

    static {
        // decodedCache holds the plain strings and encodedStrings the Base64 ciphertexts,
        // addressed by the same index, so both arrays must keep the same length.
        decodedCache = new String[cacheSize2];
        encodedStrings = new String[tableSize];
        initStrings();
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is mixed with two fixed constants before use. Only the index is
        // checked against the cache, so once a slot is filled, a later call with any other long
        // still returns the cached text.
        key = key ^ 14L ^ 0x8355411955d26bcL;
        // No locking is used: two threads may both decrypt the same slot before either stores it,
        // and the later write replaces the earlier. An index outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (6 + 62), 69, (byte) (36 + 47),
                        (byte) (3 + 44), (byte) (27 + 40), (byte) (6 + 60), (byte) (30 + 37), (byte) (36 + 11), 80,
                        (byte) (43 + 32), (byte) (2 + 65), (byte) (32 + 51), (byte) (28 + 25), (byte) (76 + 4),
                        (byte) (78 + 19), (byte) (61 + 39), (byte) (65 + 35), (byte) (17 + 88), (byte) (87 + 23),
                        (byte) (63 + 40)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (5 + 63), 69, (byte) (36 + 47)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory is rethrown as an unchecked RuntimeException,
                // separate from the checked exceptions in the signature.
                throw new RuntimeException(StringDecoder15.decode("\u0531\u053e\u053d\u0500\u0540\u053c\u0537\u0540\u054b\u053a\u0507\u053a\u0548\u054f\u0545\u053f\u054d\u0553\u050f\u0543\u0551\u0552\u0558\u0558\u055a\u0559\u0549\u0559\u0519\u052c\u055a\u0561\u0557\u0551\u055f\u0565\u0548\u0558\u0560\u0564\u0559\u0560\u056c\u0572", (byte) 18, 70));
            }

            // Splits the long into eight bytes, most significant first: byte i is the long shifted
            // left by 8i and then right by 56. So 0x0102030405060708 becomes 01 02 03 04 05 06 07
            // 08.
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                desKeyBytes[i] = (byte) (key << 8 * i >>> 56);

            // The IV is eight zero bytes, so the output depends only on the key bytes and the
            // ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));
            // Stores the result before returning, so later calls for this index skip the cipher
            // entirely.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    private static void initStrings() {
        try {
            // desKey is written here before anything reads it; the derived long is split into key
            // bytes the same way as in a(), most significant byte first.
            desKey = 5152369399968661023L;
            long key = desKey ^ 0x8355411955d26bcL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (50 + 19), (byte) (26 + 57),
                    (byte) (24 + 23), (byte) (2 + 65), (byte) (42 + 24), 67, (byte) (7 + 40), (byte) (55 + 25),
                    (byte) (4 + 71), (byte) (4 + 63), (byte) (39 + 44), (byte) (4 + 49), (byte) (18 + 62),
                    (byte) (20 + 77), (byte) (2 + 98), (byte) (22 + 78), (byte) (56 + 49), (byte) (8 + 102),
                    (byte) (64 + 39)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (4 + 64),
                    (byte) (44 + 25), 83}, StandardCharsets.UTF_8));
            byte[] encoded = new byte[8];
            encoded[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                encoded[i] = (byte) (key << 8 * i >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(encoded)), new IvParameterSpec(new byte[8]));
            // The loop runs once, with index 0, so case 0 fills table slots 0, 1 and 2, which are
            // the only indexes the string helpers pass.
            for (int index = 0; index < 1; index++) {
                switch (index) {
                    case 0: {
                        encodedStrings[0] = StringDecryptor4.decode("\u0438\u03fe\u042d\u03fb\u0420\u0410\u0435\u0440\u0410\u0415\u044b\u0447\u0408\u043c\u0439\u041e\u040e\u040e\u0448\u041d\u043d\u041d\u041a\u041b", (byte) 6, 68);
                        encodedStrings[1] = MessageDecoder2.decode("\u00c2\u00b7\u00c6\u00fd\u00fc\u00e3\u00fd\u00e2\u010c\u00bf\u00c5\u00db\u00d8\u00d9\u00e9\u00e1\u00ee\u00f1\u010f\u00c9\u0113\u00e6\u00eb\u00d8\u00d6\u00dc\u00f5\u00db\u0101\u0115\u0114\u0116\u00ee\u011c\u0110\u011b\u00e2\u0122\u0114\u011d\u0105\u0123\u00ed\u00e5\u011f\u010c\u0107\u0104\u00e6\u00ef\u0127\u0105\u00ee\u0119\u00f6\u0139\u0130\u0108\u00fc\u013b\u0137\u0136\u012e\u0140\u012e\u013a\u013e\u0110\u0107\u0113\u0121\u011d\u0119\u0126\u0138\u0144\u011c\u0128\u010e\u0129\u0147\u0127\u0129\u012d\u0123\u0131\u011e\u011f", (byte) 6, 65);
                        encodedStrings[2] = Base64Decoder.decode("\u00fc\u00c2\u00f1\u00bf\u00e4\u00d4\u00f9\u0104\u00d4\u00d9\u010f\u00f0\u00fd\u00db\u00ec\u00cf\u00e8\u00e6\u00c8\u0100\u0114\u0104\u00d5\u00e3\u0107\u0110\u010b\u00f1\u00d8\u00f2\u00ec\u0111\u0118\u00df\u00fd\u0105\u00fb\u0114\u0126\u00fe\u0115\u011e\u0103\u0130\u0118\u00eb\u0125\u0102\u0120\u0121\u012d\u0116\u0138\u0111\u00fe\u00ff", (byte) 6, 66);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoderEta.decode("\u0438\u03fe\u042d\u03fb\u0420\u0410\u0435\u0440\u0410\u0415\u044b\u0426\u0423\u040c\u0444\u044b\u0423\u040c\u043b\u0431\u0441\u042d\u041a\u041b", (byte) 6, 67);
                        encodedStrings[1] = StringDecoderEta.decrypt("\u03fe\u03f3\u0402\u0439\u0438\u041f\u0439\u041e\u0448\u03fb\u0401\u0417\u0414\u0415\u0425\u041d\u042a\u042d\u044b\u0405\u044f\u0422\u0427\u0414\u0412\u0418\u0431\u0417\u043d\u0451\u0450\u0452\u042a\u0458\u044c\u0457\u041e\u045e\u0450\u0459\u0441\u045f\u0429\u0421\u045b\u0448\u0443\u0440\u0422\u042b\u0463\u0441\u042a\u0455\u0432\u0475\u046c\u0444\u0438\u0477\u0473\u0472\u046a\u047c\u046a\u0476\u047a\u044c\u0443\u044f\u045d\u0459\u0455\u0462\u0475\u0447\u0489\u047e\u047a\u0469\u0459\u0470\u045c\u048b\u0462\u046d\u045a\u045b", (byte) 6, 68);
                        encodedStrings[2] = StringDecoderB.decode("\u00fc\u00c2\u00f1\u00bf\u00e4\u00d4\u00f9\u0104\u00d4\u00d9\u010f\u00f0\u00fd\u00db\u00ec\u00cf\u00e8\u00e6\u00c8\u0100\u0114\u0104\u00d5\u00e3\u0107\u0110\u010b\u00f1\u00d8\u00f2\u00ec\u0111\u0118\u00df\u00fd\u0105\u00fb\u0114\u0126\u00fe\u0115\u011e\u0105\u00ee\u0126\u00f0\u0124\u010c\u0129\u0128\u010f\u0137\u0103\u0137\u00fe\u00ff", (byte) 6, 66);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoderAlpha.decode("\u0506\u0509\u04f8\u0537\u04f6\u04fb\u051e\u0501\u0539\u0513\u0544\u051f\u0536\u053d\u0511\u0524\u0509\u0543\u053d\u0541\u0525\u050d\u0525\u0509\u0534\u0554\u0554\u0522\u0510\u052c\u054b\u052c", (byte) 6, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = ErrorMessageDecoder.decode("\u0507\u0515\u0505\u050b\u04fd\u0515\u04f7\u0515\u0537\u04fa\u0532\u051c\u0502\u0544\u0509\u0520\u0505\u053d\u0504\u0508\u0529\u0528\u0515\u0516", (byte) 6, 69);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // This runs from the static block, so a failure here surfaces as
            // ExceptionInInitializerError, and the class cannot be used for the rest of the run.
            throw sneakyThrow(throwable);
        }
    }

    // Bootstrap for the string call sites: binds them to the static decrypt method.
    private static Object f(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Looks up a static method of this class by the name in the byte array and a
            // descriptor from ButtonStrings, then adapts it with asType to the type the site
            // requests. The name argument is used only in the error message.
            return new MutableCallSite(lookup.findStatic(AntibotVelocity.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ButtonStrings.decode("\u04f3\u0515\u0517\u04f7\u051b\u053a\u0532\u0548\u0534\u0503\u0541\u0537\u0545\u053f\u0508\u052d\u054f\u054e\u0546\u054c\u0546\u051b", (byte) 15, 69), AntibotVelocity.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // The message carries the requested name and site type, so a failed lookup shows which
            // site could not be linked.
            throw new RuntimeException(ErrorMessages.decode("\u0445\u0452\u0451\u0414\u0454\u0450\u044b\u0454\u045f\u044e\u041b\u044e\u045c\u0463\u0459\u0453\u0461\u0467\u0423\u0457\u0465\u0466\u046c\u046c\u046e\u046d\u045d\u046d\u042d\u0440\u046e\u0475\u046b\u0465\u0473\u0479\u045c\u046c\u0474\u0478\u046d\u0474\u0480\u0486\u0448", (byte) 15, 67) + string + StringDecoderC.decode("\u00d7", (byte) 15, 66) + methodType.toString(), e);
        }
    }

    /**
     * The cast to T is unchecked and erased, so the original throwable is rethrown unchanged. The
     * RuntimeException return type exists only so callers can write throw sneakyThrow(...) and
     * satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String lookupName(int var0, long var1) {
        // Cell 0 caches this site: the first caller links it, and racing callers converge on
        // whichever result keep stored first. A LinkageError is stored as well, so every later
        // call rethrows it instead of retrying.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static type (int, long)String, which the (String) cast
            // and the two primitive arguments supply. site() has already checked that the target
            // has exactly that type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(var0, var1);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle lookupHandle() {
        // Cell 1 holds the bootstrap handle for f, shared by all three string sites.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntibotVelocity.class, "f", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted to the matching LinkageError and stored, so it
                // is rethrown on every later call, just like a direct linkage failure.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This (Lookup, String, MethodType)Object shape must match f's declared parameters, or
        // findStatic fails.
        Class<?>[] var0 = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, var0);
    }

    private static MethodType stringSiteType() {
        // site() compares each target against this type, so the int-then-long argument order of
        // the helpers must not change.
        Class<?>[] var0 = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, var0);
    }

    private static String logText(int var0, long var1) {
        // Follows the same pattern as lookupName, using cell 2 and its own call site.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(var0, var1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String bootstrapName(int var0, long var1) {
        // Cell 3 is a separate site from cell 0 even though the same name is passed to f, so each
        // helper links and caches independently.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(var0, var1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // One cell per linked call site or handle; keeps either the linked value or the linkage error.
    private static final class CallSiteLinkage {
        /**
         * There are four cells: 0, 2 and 3 hold call sites, and 1 holds the bootstrap handle. An
         * index of 4 or more throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet writes only into an empty cell, so the first stored result wins; the
            // value returned is read back from the cell, not the one just built.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every access, making a failed link permanent for the
            // life of the class.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the name and the site type, in the order f
                // declares them.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested site type. A target of any other type is rejected
                // with WrongMethodTypeException, which the catch below wraps as
                // BootstrapMethodError.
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
                // Requires a bootstrap with at least two parameters, the first a Lookup. Its
                // result is then passed through an identity handle for the class in arguments[2],
                // which converts it to that type.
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
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, with IncompatibleClassChangeError as the default. For example, a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
            // exception.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Performs the same unchecked rethrow as sneakyThrow for the string helpers, so checked
         * exceptions from a target escape without being declared or wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
