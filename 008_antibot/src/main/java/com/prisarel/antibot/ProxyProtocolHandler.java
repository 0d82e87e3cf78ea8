/*
 * Netty inbound handler that keeps the per-connection client address, display name and session for
 * the antibot layer. The constructor schedules closeIfIdle on the channel's event loop, and
 * channelRead records the socket address on the first message. During an active attack,
 * channelRead may swap that address for the source carried in an HAProxy header. exceptionCaught
 * closes the connection for one exception type, matched by name, and logs it. That name and both
 * log texts come from encrypted strings: initStrings fills the encoded table at class load, and
 * the methods a and c, reached through call sites cached in Linkage, decrypt and cache them on
 * first use.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.haproxy.HAProxyMessage;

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
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ProxyProtocolHandler extends ChannelInboundHandlerAdapter implements ChannelSession {

    /**
     * The index and key fields below are passed in pairs to the string lookups in exceptionCaught,
     * and each is fixed once by the static initializer.
     */
    static int firstIndex;
    static int indexMask;
    static long firstKey;
    static int secondIndex;
    static long secondKey;
    static long secondKeyMask;
    static int thirdIndex;
    static long thirdKey;
    static long thirdKeyMask;
    /**
     * These three are only ever tested against zero, which turns them into the boolean results of
     * shouldBlock and attach.
     */
    static int blockFlag;
    static int attachedFlag;
    static int rejectedFlag;
    /**
     * cacheSize sizes decodedCache and encodedCount sizes encodedStrings, so any index passed to a
     * must stay below both.
     */
    static int cacheSize;
    static int encodedCount;
    static int timeoutValue;
    static final int DEFAULT_TIMEOUT;
    static long keySeed;

    // Decrypted strings, filled lazily by a(int, long)
    static String[] decodedCache;
    // Base64 encoded, DES encrypted strings
    static String[] encodedStrings;

    /**
     * Read once per handler in the constructor, so changing it only affects connections created
     * afterwards.
     */
    static long disconnectDelayMs = 3000L;

    final Channel channel;
    ClientSession session;
    String username;

    /**
     * Null until the first read. After that it may be replaced by the source address from an
     * HAProxy header.
     */
    InetSocketAddress remoteAddress;
    PacketContext state;

    static {
        firstIndex = Integer.reverse(0);
        indexMask = Integer.reverse(-1);
        firstKey = Long.reverse(-3702521419565820443L);
        secondIndex = Integer.reverse(Integer.MIN_VALUE);
        secondKey = Long.reverse(5664965805364811237L);
        secondKeyMask = Long.reverse(-9079256848778919936L);
        thirdIndex = Integer.reverse(1073741824);
        thirdKey = Long.reverse(5664965805364811237L);
        thirdKeyMask = Long.reverse(-9079256848778919936L);
        blockFlag = Integer.reverse(0);
        // A 32-bit right rotation: Java uses only the low five bits of an int shift distance, and
        // ~69 + 1 equals -69.
        attachedFlag = (32 >>> 69 | 32 << ~69 + 1) & ~0;
        rejectedFlag = Integer.reverse(0);
        cacheSize = Integer.reverse(-1073741824);
        encodedCount = (100663296 >>> 185 | 100663296 << ~185 + 1) & ~0;
        timeoutValue = Integer.reverse(500170752);
        // Both arrays must be allocated before initStrings runs, because it writes into
        // encodedStrings directly.
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initStrings();
        // The blank final is assigned only here, after timeoutValue is set, so its value is fixed
        // for the life of the class.
        DEFAULT_TIMEOUT = timeoutValue;
    }

    /**
     * The idle check is scheduled on the channel's own event loop, so it runs on the same thread
     * as this handler's callbacks and needs no locking against them.
     */
    public ProxyProtocolHandler(Channel channel) {
        this.channel = channel;
        channel
                .eventLoop()
                .schedule(() -> {
                    closeIfIdle(channel);
                }, disconnectDelayMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public PacketContext getProfile() {
        return state;
    }

    /**
     * Both parameters are ignored: the result depends only on the static blockFlag, so it is the
     * same for every connection.
     */
    public boolean shouldBlock(ChannelHandlerContext ctx, InetSocketAddress address) {
        return blockFlag != 0;
    }

    public ClientSession getSession() {
        return session;
    }

    @Override
    public Channel getChannel() {
        return channel;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The null test limits this capture to the first message; the cast assumes the channel
        // uses an internet socket address.
        if (this.remoteAddress == null) {
            this.remoteAddress = ((InetSocketAddress) ctx.channel().remoteAddress());
            this.username = AddressHasher.formatAddress(remoteAddress.getAddress());
        }
        // An HAProxy header is inspected only while JoinGuard reports an active attack. Otherwise
        // every message passes straight through.
        if (JoinGuard.isAttackActive() && msg instanceof HAProxyMessage) {
            // When the connecting address is not in JoinGuard's blocked set, the header is
            // consumed here and never reaches later handlers.
            if (!JoinGuard.isAddressBlocked(remoteAddress.getAddress())) {
                return;
            }
            HAProxyMessage haproxy = (HAProxyMessage) msg;
            // From here on, the address and username describe the client reported by the proxy
            // header, not the socket peer.
            InetSocketAddress address = new InetSocketAddress(haproxy.sourceAddress(), haproxy.sourcePort());
            remoteAddress = address;
            username = AddressHasher.formatAddress(address.getAddress());
            if (shouldBlock(ctx, address)) return;
        }
        // Reached for every message that no early return above swallowed.
        super.channelRead(ctx, msg);
    }

    /**
     * Does nothing when no session was accepted by attach.
     */
    void releaseSession() {
        if (session != null) {
            session.updateEnabled();
        }
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // The exception's simple class name is compared with a decrypted string, so only that one
        // exception type gets the custom handling below.
        if (exceptionTypeName(firstIndex & indexMask, firstKey).equals(cause.getClass().getSimpleName())) {
            String message = cause.getMessage();
            if (message != null) {
                // With a message, only the prefix and the message text are logged. Without one,
                // the fallback text is logged together with the full throwable.
                Logger2.log(messagePrefix(secondIndex, secondKey ^ secondKeyMask) + message);
            } else {
                Logger2.logError(fallbackMessage(thirdIndex, thirdKey ^ thirdKeyMask), cause);
            }
            // Closing here ends the pipeline's handling, so a matched exception is not propagated
            // further.
            ctx.close();
        } else {
            // Any exception type that doesn't match is handed to the next handler unchanged.
            super.exceptionCaught(ctx, cause);
        }
    }

    @Override
    public boolean attach(ClientSession session) {
        // A session that isn't ready is not stored, so getSession keeps returning the previous
        // value, possibly null.
        if (session.isReady()) {
            this.session = session;
            return attachedFlag != 0;
        }
        return rejectedFlag != 0;
    }

    /**
     * Runs once, after the configured delay. Inactive channels, and channels without a
     * ConnectionHandler, are left alone.
     */
    static void closeIfIdle(Channel channel) {
        if (channel.isActive()) {
            ConnectionHandler handler = channel.pipeline().get(ConnectionHandler.class);
            if (handler != null) {
                switch (handler.getState()) {
                    // A pending connection is closed only if its handler agrees. An accepted one
                    // is always kept open.
                    case PENDING:
                        if (handler.shouldClose()) {
                            channel.close();
                        }
                        break;
                    case ACCEPTED:
                        break;
                    // Every other handler state closes the channel.
                    default:
                        {
                            channel.close();
                            break;
                        }
                }
            }
        }
    }

    private static void initStrings() {
        try {
            // The seed and the constant are mixed with XOR into the DES key, and the key's bytes
            // are derived the same way as in a.
            keySeed = -6365695423364957838L;
            long key = keySeed ^ 0x430104e62af45b6bL;

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Splits the long big-endian. For i = 1, the left shift by 8 drops the top byte, and
            // the unsigned shift by 56 leaves the second-highest byte in the low eight bits.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(
                    Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // With stringCount set to 1, only case 0 of the switch is executed.
            int stringCount = 1;
            for (int stringIndex = 0; stringIndex < stringCount; stringIndex++) {
                switch (stringIndex) {
                    case 0:
                        encodedStrings[0] = StringUnmasker.unmask("\u01d9\u01a7\u01d9\u01ca\u01dc\u01f1\u01be\u01dd\u01d1\u01c3\u01f7\u01b3\u01eb\u01fa\u01ef\u01f9\u01d4\u01c5\u01d3\u01e8\u0201\u01ec\u01da\u01f6\u01c0\u01dd\u01d9\u01db\u01ff\u01c9\u0203\u01ca\u01fb\u01df\u0209\u01ef\u01e9\u01e1\u01f0\u01f0\u0211\u01ee\u0204\u01db",
                                (byte) 122, 66);
                        // Case 0 writes slots 0 to 2, so encodedCount must be at least 3 or this
                        // throws ArrayIndexOutOfBoundsException.
                        encodedStrings[1] = TextDecoder.decode("\u01c3\u01e3\u01da\u01a5\u01c3\u01e4\u01c4\u01c6\u01e6\u01bd\u01b5\u01e7\u01ea\u01c4\u01e3\u01fb\u01dc\u01d1\u01d9\u01f5\u01da\u01f5\u01fe\u0201\u01e4\u01f5\u01e5\u0208\u01c4\u01c5\u01f2\u01f4\u01e0\u01e0\u01e9\u01dc\u01da\u01ce\u01df\u0202\u0215\u01f4\u01cd\u01db",
                                (byte) 122, 65);
                        encodedStrings[2] = CharDecoder.decode("\u01c3\u01e3\u01da\u01a5\u01c3\u01e4\u01c4\u01c6\u01e6\u01bd\u01b5\u01e7\u01ea\u01c4\u01e3\u01fb\u01dc\u01d1\u01d9\u01f5\u01da\u01f5\u01fe\u0201\u01e4\u01f5\u01e5\u0208\u01c4\u01c5\u01f2\u01f4\u01fe\u01eb\u01fb\u0202\u01eb\u0205\u01c8\u01f1\u01e6\u020f\u01e2\u01db",
                                (byte) 122, 65);
                        break;
                    case 1:
                        encodedStrings[0] = KeyedDecoder.decode("\u0589\u0557\u0589\u057a\u058c\u05a1\u056e\u058d\u0581\u0573\u05a7\u0563\u059b\u05aa\u059f\u05a9\u0584\u0575\u0583\u0598\u05b1\u059c\u058a\u05a6\u0570\u058d\u0589\u058b\u05af\u0579\u05b3\u057a\u0585\u05b9\u05b1\u05bd\u058a\u05ba\u058b\u058e\u05b8\u05b5\u05b8\u058b",
                                (byte) 122, 67);
                        encodedStrings[1] = MixedDecoder.decode("\u0586\u05a6\u059d\u0568\u0586\u05a7\u0587\u0589\u05a9\u0580\u0578\u05aa\u05ad\u0587\u05a6\u05be\u059f\u0594\u059c\u05b8\u059d\u05b8\u05c1\u05c4\u05a7\u05b8\u05a8\u05cb\u0587\u0588\u05b5\u05b7\u05c0\u05ac\u058c\u0589\u05d2\u058e\u058d\u05ac\u0593\u0597\u05cd\u05b2\u0599\u05c7\u05d0\u05df\u05d8\u05b1\u059b\u0594\u059a\u05ac\u05a9\u05aa",
                                (byte) 122, 69);
                        encodedStrings[2] = RollingDecoder.decode("\u0586\u05a6\u059d\u0568\u0586\u05a7\u0587\u0589\u05a9\u0580\u0578\u05aa\u05ad\u0587\u05a6\u05be\u059f\u0594\u059c\u05b8\u059d\u05b8\u05c1\u05c4\u05a7\u05b8\u05a8\u05cb\u0587\u0588\u05b5\u05b7\u058a\u058e\u05a4\u05cf\u05a9\u05bc\u05d3\u05a9\u05a4\u05ca\u05a3\u05d5\u05ae\u05a7\u05c7\u05c8\u05cd\u05bd\u05be\u059e\u05d4\u05ac\u05a9\u05aa",
                                (byte) 122, 70);
                        break;
                    case 2:
                        encodedStrings[0] = OffsetDecoder.decode("\u058c\u058a\u056d\u05ad\u0573\u0584\u05a9\u0574\u0583\u05ac\u0572\u0576\u0587\u05a9\u05b1\u057e\u0592\u05aa\u057b\u057d\u05b6\u059c\u0589\u058a",
                                (byte) 122, 70);
                        break;
                    case 4:
                        encodedStrings[0] = SeedDecoder.decode("\u0596\u0570\u059e\u055e\u0573\u0560\u0573\u0584\u0583\u057f\u058e\u05a6\u0564\u0585\u0574\u0589\u059a\u0584\u058d\u0569\u056e\u0579\u0576\u0577",
                                (byte) 122, 67);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable throwable) {
            // Any failure, checked or not, is rethrown unchanged. A failure during class
            // initialization surfaces as ExceptionInInitializerError.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so checked exceptions escape without
     * being declared. The return type lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable)
            throws T {
        throw (T) throwable;
    }

    // Decrypts and caches the string at the given index; the bootstrap method c looks it up by name
    private static String a(int stringIndex, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        Cipher cipher;
        SecretKeyFactory keyFactory;

        // The key depends only on the seed passed in. It differs from initStrings' key by the
        // extra XOR with 0x41.
        long retrievedValue = seed ^ 0x41L ^ 0x430104e62af45b6bL;

        // The cache is checked before any cipher is created, so repeat lookups of the same index
        // cost one array read.
        String decryptedString = decodedCache[stringIndex];
        if (decryptedString != null) {
            return decryptedString;
        }

        try {
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            keyFactory = SecretKeyFactory.getInstance("DES");
        } catch (Exception e) {
            throw new RuntimeException(
                    BlockDecoder.decode("\u00f6\u0103\u0102\u00c5\u0105\u0101\u00fc\u0105\u0110\u00ff\u00cc\u00ff\u010d\u0114\u010a\u0104\u0112\u0118\u00d4\u044f\u045b\u044e\u046c\u0473\u046b\u0463\u046c\u0463\u0471\u0462\u0470\u0478\u044e\u0478",
                            (byte) 10, 66));
        }

        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (retrievedValue >>> 56);

        // Same big-endian split as in initStrings. For i = 7, the left shift by 56 leaves the
        // lowest byte on top, and the unsigned shift moves it back down.
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (retrievedValue << (i * 8) >>> 56);
        }

        cipher.init(
                Cipher.DECRYPT_MODE,
                keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));

        // Base64 decoding comes first, then DES/CBC decryption with PKCS5 padding removed, then
        // UTF-8 decoding. A wrong key usually fails here with BadPaddingException.
        decryptedString =
                new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringIndex])),
                        StandardCharsets.UTF_8);
        decodedCache[stringIndex] = decryptedString;

        return decryptedString;
    }

    // Bootstrap method linking each string call site to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // asType adapts the handle to the type the call site asks for. The name s is used only
            // in the error message below.
            return new MutableCallSite(lookup.findStatic(ProxyProtocolHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MixedDecoder.unmask("\u0163\u0185\u0187\u0167\u018b\u01aa\u01a2\u01b8\u01a4\u0173\u01b1\u01a7\u01b5\u01af\u0178\u019d\u01bf\u01be\u01b6\u01bc\u01b6\u018b",
                    (byte) 94, 66), ProxyProtocolHandler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // A failed lookup is reported with the requested call-site name and type appended, and
            // the original exception kept as the cause.
            throw new RuntimeException(ShiftDecoder.decode("\u019e\u01ab\u01aa\u016d\u01ad\u01a9\u01a4\u01ad\u01b8\u01a7\u0174\u01a7\u01b5\u01bc\u01b2\u01ac\u01ba\u01c0\u017c\u04f7\u0503\u04f6\u0514\u051b\u0513\u050b\u0514\u050b\u0519\u050a\u0518\u0520\u04f6\u0520\u0197",
                    (byte) 94, 65) + s
                    + PairDecoder.decode("\u0554", (byte) 94, 69)
                    + type.toString(), e);
        }
    }

    private static String exceptionTypeName(int index, long key) {
        // Cell 0 holds this lookup's call site. It is created on first use and shared by later
        // calls.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String. Linkage.site
            // checks this before the site is cached.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c, shared by all three string lookups.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ProxyProtocolHandler.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflection exceptions from findStatic are converted to the matching LinkageError
                // before caching.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match c's signature exactly, or findStatic throws NoSuchMethodException, which becomes
     * a cached NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String type of a. It is handed to c as the call-site type and checked again
     * in Linkage.site.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String messagePrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decoderType()), null);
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

    private static String fallbackMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decoderType()), null);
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

    // Lazily linked call sites and handles, or the error raised while linking them
    private static final class Linkage {
        /**
         * Four slots: 0, 2 and 3 hold the string call sites, and slot 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The slot is set only while it is still null, so when threads race, the first stored
            // value wins and the others read it back.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every access, not just the first.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] must be the requested MethodType. The bootstrap result is rejected unless
         * it is a CallSite whose target has exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup. Its result is
         * passed through an identity handle for the class in arguments[2], which casts it to that
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type selects the
         * error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The underlying cause is attached when there is one; otherwise the reflection
            // exception itself becomes the cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable without wrapping it. Callers write throw pass(...) so the
         * compiler sees the method end there.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
