/*
 * Connects the anti-bot plugin to a BungeeCord proxy. The constructor hands an AntiBotPlugin
 * dispatcher to the base bootstrap, and the overrides report the listener port and readiness, read
 * each player's Netty channel by reflection from UserConnection, and register the listener in
 * close(). Static setup runs first, in textual order: it derives small indices and keys from bit
 * operations, allocates two four-slot string tables, fills the encrypted table and resolves the
 * channel field. Messages are fetched by index through lazily linked call sites whose target is
 * the static method a, which decrypts one Base64 entry and caches it. Each link result, including
 * a failure, is stored once in a five-cell atomic array.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BungeeLoader;
import com.prisarel.antibot.ConsoleLogger;
import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.AntiBotListener;
import com.prisarel.antibot.VariantDecoder;
import com.prisarel.antibot.PlayerSender;
import com.prisarel.antibot.ChatStrings;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringPacketFactory;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.LegacyTextConverter;
import com.prisarel.antibot.SignatureDecoder;
import com.prisarel.antibot.PipelineInjector;
import com.prisarel.antibot.ConnectionHandle5;
import com.prisarel.antibot.BitDecoder;
import com.prisarel.antibot.ShiftDecoder;
import com.prisarel.antibot.TableDecoder;
import com.prisarel.antibot.BungeeBootstrap;
import com.prisarel.antibot.ExceptionStrings;
import com.prisarel.antibot.CipherMessageDecoder;
import com.prisarel.antibot.LinkErrorDecoder;
import com.prisarel.antibot.MessageSink;
import com.prisarel.antibot.AntiBotPlugin;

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

public class AntibotBungee extends BungeeBootstrap implements NetworkBridge {
    /**
     * Equals loaderKeyMask, since both reverse the same literal; XORed with keyHigh to form the
     * seed for the warning prefix.
     */
    public static long warningKeyMask;
    public static long keyMid;
    public static long cipherSeed;
    /**
     * Integer.reverse(0) is 0; passed as the position argument of
     * ReflectionHelper.findFieldByIndex.
     */
    public static int fieldIndex;
    /**
     * Filled lazily by a; a null slot means that entry has not been decrypted yet.
     */
    public static String[] decryptedCache;
    /**
     * Table index 0, the text given to the base constructor; declared before the static block, so
     * it is set before that block runs.
     */
    public static int loaderOffset = Integer.reverse(0);
    public static long loaderKeyMask;
    /**
     * Stays 0, so close() passes an empty MessageSink array.
     */
    public static int handlerIndex;
    /**
     * Shift counts are taken mod 32: 130 gives 2, so 4>>>2 is 1, and -130 gives 30, so 4<<30
     * overflows to 0; the result 1 makes isConnected return true once the field is resolved.
     */
    public static int readyFlag;
    /**
     * Can be null when the lookup finds nothing; isConnected checks for that, openChannel does
     * not.
     */
    public static final Field playerChannelField;
    /**
     * Stays 0, so isConnected returns false when the channel field is missing.
     */
    public static int pendingFlag;
    /**
     * -1073741824 is 0xC0000000; 254 mod 32 is 30, so the right shift yields 3 and the 2-bit left
     * shift yields 0; index 3 names the reflection access error.
     */
    public static int errorCode;
    /**
     * Rotates the literal right by 12 bits (172 mod 32 is 12, -172 mod 32 is 20); getPort2 returns
     * it when no listener port is found.
     */
    public static int defaultPort;
    /**
     * Integer.reverse(2^29) is 4, so both tables have four slots, covering indices 0 to 3.
     */
    public static int cacheSize;
    /**
     * Reversing MIN_VALUE gives 1, the table index of the warning prefix.
     */
    public static int siteSeedInt;
    /**
     * Same literal as keyHigh, so keyLow ^ loaderKeyMask equals the warning seed.
     */
    public static long keyLow = Long.reverse(-680960322722623469L);
    /**
     * 2^30 >>> 29 is 2 and 2^30 << 3 overflows to 0, so this is 2, the index of the warning
     * suffix.
     */
    public static int siteOffset;
    public static int encryptedSize;
    /**
     * Equals keyMid; passed unchanged as the seed for index 2.
     */
    public static long siteSeedLong;
    public static String[] encryptedStrings;
    /**
     * How long isConnected blocks before reporting that the field is missing.
     */
    public static long retryDelayMillis;
    public static long keyHigh;

    static {
        // Field initializers and this block run in textual order, so loaderOffset and keyLow are
        // already set here.
        loaderKeyMask = Long.reverse(-7061644215716937728L);
        siteSeedInt = Integer.reverse(Integer.MIN_VALUE);
        keyHigh = Long.reverse(-680960322722623469L);
        warningKeyMask = Long.reverse(-7061644215716937728L);
        siteOffset = (1073741824 >>> 61 | 1073741824 << ~61 + 1) & ~0;
        siteSeedLong = Long.reverse(7533605397601161235L);
        retryDelayMillis = Long.reverse(1281274093986906112L);
        pendingFlag = Integer.reverse(0);
        readyFlag = (4 >>> 130 | 4 << -130) & ~0;
        handlerIndex = Integer.reverse(0);
        defaultPort = 104714240 >>> 172 | 104714240 << -172;
        errorCode = -1073741824 >>> 254 | -1073741824 << ~254 + 1;
        keyMid = Long.reverse(7533605397601161235L);
        cacheSize = Integer.reverse(536870912);
        encryptedSize = Integer.reverse(536870912);
        fieldIndex = Integer.reverse(0);
        // Both tables must exist before initCipherTable writes encryptedStrings and before any
        // call to a reads them.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        initCipherTable();
        // Resolved last, after every index it needs is set; isConnected handles a null result.
        playerChannelField = ReflectionHelper.findFieldByIndex(UserConnection.class, ChannelWrapper.class,
                fieldIndex);
    }

    @Override
    public StringPacketFactory getConnectionHandler() {
        // Each call returns a new converter.
        return new LegacyTextConverter();
    }

    @Override
    public boolean isConnected() {
        // Catching Throwable also covers InterruptedException from the sleep, which rethrow passes
        // on without wrapping.
        try {
            // the player channel field could not be resolved
            if (playerChannelField == null) {
                // Message is decrypted prefix (index 1) plus the proxy name plus decrypted suffix
                // (index 2).
                ConsoleLogger.log(decodeWarningPrefix(siteSeedInt, keyHigh ^ warningKeyMask) + getProxy().getName()
                        + decodeWarningSuffix(siteOffset, siteSeedLong));
                // Blocks the calling thread for retryDelayMillis before answering.
                Thread.sleep(retryDelayMillis);
                return pendingFlag != 0;
            }
            return readyFlag != 0;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public Channel openChannel(PlayerSender sender) {
        ProxiedPlayer player = (ProxiedPlayer) sender.getHandle();
        ChannelWrapper channelWrapper;
        try {
            // Reads the ChannelWrapper held by the player object; needs playerChannelField to be
            // non-null, which isConnected reports.
            channelWrapper = (ChannelWrapper) playerChannelField.get(player);
        } catch (ReflectiveOperationException e) {
            // Access failures are wrapped with the text at index 3, decrypted with seed keyMid.
            throw new RuntimeException(decodeAccessError(errorCode, keyMid), e);
        }
        // Unwraps the proxy wrapper to the underlying Netty Channel.
        return channelWrapper.getHandle();
    }

    // Bootstrap that links a string call site to the static method "a"
    public static Object f(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        // findStatic resolves the target through the given lookup, and asType adapts it to
        // methodType so that CallSiteLinker.site's type check passes; methodName only appears in
        // the error text.
        try {
            return new MutableCallSite(lookup.findStatic(AntibotBungee.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SignatureDecoder.decipher("\u04fb\u051d\u051f\u04ff\u0523\u0542\u053a\u0550\u053c\u050b\u0549\u053f\u054d\u0547\u0510\u0535\u0557\u0556\u054e\u0554\u054e\u0523",
                    (byte) 23, 70), AntibotBungee.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException naming the requested
            // name and type.
            throw new RuntimeException(LinkErrorDecoder.decipher("\u0536\u0543\u0542\u0505\u0545\u0541\u053c\u0545\u0550\u053f\u050c\u053f\u054d\u0554\u054a\u0544\u0552\u0558\u0514\u0548\u0556\u0557\u055d\u055d\u055f\u055e\u054e\u055e\u051e\u0531\u055f\u0566\u055c\u0556\u0564\u056a\u0539\u056d\u0567\u0561\u0560\u0561\u0537",
                    (byte) 23, 70) + methodName + ChatStrings.unmask("\u00e7", (byte) 23, 65) + methodType.toString(),
                    e);
        }
    }

    public AntibotBungee(BungeeLoader loader) {
        // Class initialization has already filled the tables, so the loader text at index 0 can be
        // decrypted before super runs.
        super(loader, decodeLoaderText(loaderOffset, keyLow ^ loaderKeyMask));
        // The dispatcher wraps this bridge, so plugin code can reach the port, channel and
        // readiness methods.
        setDispatcher(new AntiBotPlugin(this));
    }

    @Override
    public int getPort2() {
        // Only the first listener in iteration order is considered.
        Collection<ListenerInfo> listeners = getProxy().getConfig().getListeners();
        if (listeners != null) {
            Iterator<ListenerInfo> iterator = listeners.iterator();
            if (iterator.hasNext()) {
                SocketAddress socketAddress = iterator.next().getSocketAddress();
                // Any other SocketAddress kind, such as a domain socket address, falls through to
                // defaultPort.
                if (socketAddress instanceof InetSocketAddress) {
                    return ((InetSocketAddress) socketAddress).getPort();
                }
            }
        }
        // Also reached when the listener collection is null or empty.
        return defaultPort;
    }

    @Override
    @Nullable
    public ConnectionHandle5 getSession() {
        // The cast fails unless self() returns an AntiBotPlugin.
        return new PipelineInjector((AntiBotPlugin) self());
    }

    @Override
    public boolean isEncrypted() {
        // The answer comes entirely from PipelineInjector.verifyOperator applied to the base
        // context.
        return PipelineInjector.verifyOperator(getContext());
    }

    @Override
    public void close() {
        // Same cast as in getSession: ClassCastException unless self() returns an AntiBotPlugin.
        AntiBotPlugin dispatcher = (AntiBotPlugin) self();
        // handlerIndex is 0, so the listener is registered with an empty MessageSink array.
        registerListener(new AntiBotListener(dispatcher), new MessageSink[handlerIndex]);
        // Initialized only after registration, on the listener the dispatcher returns.
        dispatcher.getListener().initialize();
    }

    // Fills the table of encrypted strings
    public static void initCipherTable() {
        try {
            // Stored in the static field before use, so later readers see this seed.
            cipherSeed = -4032446235242843793L;
            // a derives its keys from the same constant, with the seed first XORed with 0x79.
            long key = cipherSeed ^ 0xfb46bcc1d153f0f9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (45 + 23), 69, (byte) (54 + 29),
                    (byte) (34 + 13), (byte) (43 + 24), (byte) (60 + 6), (byte) (60 + 7), (byte) (39 + 8),
                    (byte) (73 + 7), (byte) (54 + 21), (byte) (11 + 56), (byte) (79 + 4), 53, (byte) (53 + 27),
                    (byte) (30 + 67), (byte) (47 + 53), (byte) (44 + 56), (byte) (44 + 61), (byte) (62 + 48),
                    (byte) (3 + 100)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (33 + 35),
                    (byte) (14 + 55), 83}, StandardCharsets.UTF_8));
            // Expands the long big-endian: byte 0 is bits 63..56 and byte pos is (key << pos*8)
            // >>> 56, so 0x0102030405060708 gives bytes 1 through 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (int) (key << pos * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With variantCount 1 the loop runs once, with variant 0, so case 0 fills slots 0 to
            // 3.
            int variantCount = 1;
            for (int variant = 0; variant < variantCount; variant++) {
                switch (variant) {
                    case 0:
                        // Each slot holds a decoder's output; a later Base64-decodes and decrypts
                        // it.
                        encryptedStrings[0] = BitDecoder.unmask("\u0150\u0161\u0175\u0155\u018a\u0168\u0160\u014d\u0181\u0190\u0149\u018a\u0170\u0185\u014e\u0188\u014f\u016a\u0191\u0162\u015a\u0163\u0160\u0161",
                                (byte) 71, 65);
                        encryptedStrings[1] = CipherMessageDecoder.unscramble("\u0163\u0182\u0181\u0160\u0141\u015d\u013e\u0167\u0189\u015c\u016d\u017f\u0168\u0162\u0184\u0170\u0156\u0187\u0177\u018c\u016d\u016f\u0168\u0178\u018e\u0178\u0180\u0194\u015e\u016f\u0183\u0183",
                                (byte) 71, 66);
                        encryptedStrings[2] = TableDecoder.unmask("\u015e\u0167\u0183\u0168\u015f\u0183\u013e\u017c\u015a\u018d\u0184\u0168\u0186\u017f\u014a\u016c\u0192\u0184\u0174\u0170\u015a\u0191\u017a\u0157\u0187\u017b\u0196\u019e\u015c\u015d\u0190\u0184\u01a3\u0160\u0168\u01a3\u01a1\u0186\u019f\u0179\u016d\u017e\u016b\u01b1\u017e\u01a3\u0166\u0191\u01b1\u01b6\u0180\u0188\u0196\u0199\u017c\u0197\u017e\u017a\u01b2\u01ba\u0181\u0194\u01ac\u0180\u0178\u0187\u019e\u01c8\u0184\u017d\u01b7\u01cb\u01ac\u01c6\u01aa\u019b\u018d\u018a\u01c7\u01c7\u01be\u0194\u0192\u01c6\u01c2\u01cb\u018e\u0199\u019c\u01a8\u01a9\u01a9\u01de\u01e4\u019d\u01d8",
                                (byte) 71, 65);
                        encryptedStrings[3] = ExceptionStrings.unshift("\u04bc\u04d8\u04fa\u04e5\u04e6\u04d5\u04f8\u04f7\u050b\u0507\u04c7\u04dc\u04d8\u04fc\u0511\u0513\u04eb\u04ef\u04de\u04d6\u04d6\u0510\u04f5\u04f1\u04ed\u04f3\u04ea\u04d4\u04f0\u04d8\u04df\u0501\u04fe\u0515\u04f7\u04ef\u0521\u0508\u0502\u04dc\u0513\u0517\u04e8\u04f2",
                                (byte) 71, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = BitDecoder.decipher("\u0546\u0557\u056b\u054b\u0580\u055e\u0556\u0543\u0577\u0586\u053e\u0562\u0578\u0547\u0552\u0582\u0561\u057f\u0580\u0577\u0570\u0569\u0556\u0557",
                                (byte) 71, 70);
                        encryptedStrings[1] = ShiftDecoder.reveal("\u04e0\u04ff\u04fe\u04dd\u04be\u04da\u04bb\u04e4\u0506\u04d9\u04ea\u04fc\u04e5\u04df\u0501\u04ed\u04d3\u0504\u04f4\u0509\u04ea\u04ed\u0511\u0511\u04fa\u04e6\u04cf\u0512\u04ec\u04ed\u04de\u04f9",
                                (byte) 71, 68);
                        encryptedStrings[2] = ErrorStrings.unscramble("\u015e\u0167\u0183\u0168\u015f\u0183\u013e\u017c\u015a\u018d\u0184\u0168\u0186\u017f\u014a\u016c\u0192\u0184\u0174\u0170\u015a\u0191\u017a\u0157\u0187\u017b\u0196\u019e\u015c\u015d\u0190\u0184\u01a3\u0160\u0168\u01a3\u01a1\u0186\u019f\u0179\u016d\u017e\u016b\u01b1\u017e\u01a3\u0166\u0191\u01b1\u01b6\u0180\u0188\u0196\u0199\u017c\u0197\u017e\u017a\u01b2\u01ba\u0181\u0194\u01ac\u0180\u0178\u0187\u019e\u01c8\u0184\u017d\u01b7\u01cb\u01ac\u01c6\u01aa\u019b\u018d\u018a\u01c7\u01c7\u01be\u0194\u0192\u01c6\u01c2\u01c9\u01c4\u01cb\u01ce\u01b8\u01d1\u01bc\u01cb\u01da\u01ae\u01c5",
                                (byte) 71, 66);
                        encryptedStrings[3] = DescriptorDecoder.unshift("\u04bc\u04d8\u04fa\u04e5\u04e6\u04d5\u04f8\u04f7\u050b\u0507\u04c7\u04dc\u04d8\u04fc\u0511\u0513\u04eb\u04ef\u04de\u04d6\u04d6\u0510\u04f5\u04f1\u04ed\u04f3\u04ea\u04d4\u04f0\u04d8\u04df\u0501\u04f5\u04fa\u04f4\u04f0\u04e1\u04df\u0516\u04fc\u051d\u0502\u052e\u0521\u050a\u050d\u04e9\u050c\u04ee\u0535\u0506\u0504\u0530\u0500\u04fd\u04fe",
                                (byte) 71, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = VariantDecoder.reveal("\u04ec\u04d4\u04bb\u04f0\u04de\u04db\u04c9\u04f8\u04df\u04e3\u04d5\u04d2",
                                (byte) 71, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = VariantDecoder.restore("\u0547\u0577\u0566\u053c\u057c\u055c\u055a\u053d\u053d\u053e\u0559\u0540\u0575\u056a\u057d\u055e\u0561\u0543\u055c\u055c\u057a\u0571\u056d\u0594\u0593\u0591\u0582\u0551\u0570\u0577\u0567\u0563",
                                (byte) 71, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Checked provider or key exceptions escape unwrapped and make class initialization
            // fail.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Only indices 0 to 3 fit the tables; a different seed yields a different DES key for the
        // same entry.
        long key = seed ^ 0x79L ^ 0xfb46bcc1d153f0f9L;
        // Two threads can both see null and both decrypt; each stores the same result, derived
        // from the same entry and seed.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (24 + 44), (byte) (15 + 54),
                        (byte) (63 + 20), (byte) (3 + 44), (byte) (4 + 63), (byte) (28 + 38), (byte) (51 + 16),
                        (byte) (8 + 39), (byte) (49 + 31), (byte) (69 + 6), (byte) (8 + 59), (byte) (13 + 70), 53,
                        (byte) (38 + 42), (byte) (75 + 22), (byte) (17 + 83), (byte) (29 + 71), (byte) (50 + 55),
                        (byte) (105 + 5), 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (15 + 54), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory becomes a RuntimeException carrying a decoded
                // message.
                throw new RuntimeException(TableDecoder.unscramble("\u01dc\u01e9\u01e8\u01ab\u01eb\u01e7\u01e2\u01eb\u01f6\u01e5\u01b2\u01e5\u01f3\u01fa\u01f0\u01ea\u01f8\u01fe\u01ba\u01ee\u01fc\u01fd\u0203\u0203\u0205\u0204\u01f4\u0204\u01c4\u01d7\u0205\u020c\u0202\u01fc\u020a\u0210\u01df\u0213\u020d\u0207\u0206\u0207",
                        (byte) 125, 66));
            }
            // Same big-endian key expansion as in initCipherTable.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (int) (key << pos * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted with doFinal and read as UTF-8; padding or
            // block errors propagate as the declared exceptions.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * The generic cast lets any Throwable, checked or not, leave undeclared; it never returns, and
     * the return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeWarningPrefix(int index, long key) {
        // Cell 0 caches this call site; the first call links it by calling f through
        // bootstrapHandle with a name and the (int,long)String type.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so later calls rethrow the same error instead
                // of retrying.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which the int and long arguments
            // and the String cast supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to f and is shared by the four decode methods.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(AntibotBungee.class, "f", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are turned into matching LinkageErrors before
                // caching.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        // Matches the signature of a, so f's asType result has exactly the type site checks for.
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeWarningSuffix(int index, long key) {
        // Same linking path as decodeWarningPrefix, cached in cell 2.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeAccessError(int index, long key) {
        // Cell 3; used by openChannel's error path.
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeLoaderText(int index, long key) {
        // Cell 4; called from the constructor.
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it.
     */
    private static final class CallSiteLinker {
        /**
         * One cell per call point: 0 warning prefix, 1 bootstrap handle, 2 warning suffix, 3
         * access error, 4 loader text.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // The first writer wins; rereading the cell makes a thread that lost a race use the
            // winner's entry.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on every access, so a failed link keeps failing.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are lookup, name and type; arguments[2] must be the MethodType
                // compared below.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged and any other Throwable becomes a
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
            // A LinkageError cause is returned as it is; otherwise later checks override earlier
            // ones, starting from IncompatibleClassChangeError.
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
            // The new error's cause is the original cause, or the exception itself when it has
            // none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked throw as the outer rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
