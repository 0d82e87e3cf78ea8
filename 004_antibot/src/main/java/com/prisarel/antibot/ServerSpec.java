package com.prisarel.antibot;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

/**
 * Validated host, port, token, path, label and settings of a server.
 */
@Getter
public class ServerSpec {

    private final String host;
    private final int port;
    private final String token;
    private final String path;
    private final String label;
    /**
     * Settings are never checked, so they may be null, and the reference is stored as given: later
     * changes the caller makes to the Properties object are visible through the getter.
     */
    private final Properties settings;

    /**
     * Factory method.
     *
     * @param host     non-empty server host
     * @param port     server port (1–65535)
     * @param token    non-empty token
     * @param path     non-null path
     * @param label    non-null display label
     * @param settings settings
     * @return new {@link ServerSpec}
     */
    public static ServerSpec create(String host, int port, String token, String path, String label, Properties settings) {
        // Adds no logic of its own; every check lives in the private constructor, so any invalid
        // argument surfaces here as an IllegalArgumentException.
        return new ServerSpec(host, port, token, path, label, settings);
    }

    /**
     * Splits an address into a host and an optional port part and creates a {@link ServerSpec}.
     *
     * @param hostPortPassword raw address; the first part is the host, the second part the port
     * @param token            non-empty token
     * @param path             non-null path
     * @param label            non-null display label
     * @param settings         settings
     * @param defaultPort      port used when the address has no port part
     * @return parsed {@link ServerSpec}
     * @throws IllegalArgumentException if the port part is present but not a valid integer
     */
    public static ServerSpec parse(String hostPortPassword, String token, String path, String label, Properties settings, int defaultPort) {
        // String.split treats the separator as a regular expression and drops trailing empty
        // strings. An empty input yields one empty part, and an input made only of separators
        // yields zero parts. A null input throws NullPointerException here.
        String[] parts = hostPortPassword.split(decryptSite0(maskO, seedP ^ seedQ));
        int port;
        try {
            // A port part is read only when the split produced more than minParts pieces;
            // otherwise defaultPort is used unchanged, and the constructor still range-checks it.
            port = parts.length > minParts ? Integer.parseInt(parts[splitIndex]) : defaultPort;
        } catch (NumberFormatException e) {
            // The message appends the raw part that failed to parse, so callers see the offending
            // text.
            throw new IllegalArgumentException(decryptSite1(maskT & maskU, seedV) + parts[indexW]);
        }
        // When the split returned no parts, the whole raw string becomes the host. That string can
        // only consist of separators, so it passes the non-empty host check.
        return create(parts.length > 0 ? parts[firstIndex] : hostPortPassword,
                port, token, path, label, settings);
    }

    /**
     * These long seeds and the int masks below are fixed at class initialization and are passed as
     * the int and long arguments of the decryptSite calls.
     */
    private static final long seedB = Long.reverse(-3699325076598241754L);
    private static final long seedF = Long.reverse(-3699325076598241754L);
    private static final long seedH = Long.reverse(-3699325076598241754L);
    private static final long seedJ = Long.reverse(-672906127005268442L);
    private static final long seedK = Long.reverse(4179340454199820288L);
    private static final long seedM = Long.reverse(-672906127005268442L);
    private static final long seedN = Long.reverse(4179340454199820288L);
    private static final long seedP = Long.reverse(-672906127005268442L);
    private static final long seedQ = Long.reverse(4179340454199820288L);
    private static final long seedV = Long.reverse(-3699325076598241754L);
    /**
     * The pattern (x >>> n | x << -n) rotates x right by n bits, the same as
     * Integer.rotateRight(x, n). Because shift counts are taken mod 32, ~n + 1 equals -n and n =
     * 171 acts like 11. A trailing & ~0 leaves the value unchanged.
     */
    private static final int maskA = (0 >>> 171 | 0 << -171) & ~0;
    private static final int maskE = (-1 >>> 241 | -1 << -241) & ~0;
    private static final int maskI = Integer.reverse(-1073741824);
    private static final int maskO = Integer.reverse(-1610612736);
    private static final int maskT = Integer.reverse(1610612736);
    private static final int maskU = Integer.reverse(-1);
    private static final int maxPort = Integer.reverse(-65536);
    private static final int maxLimit = Integer.reverse(Integer.MIN_VALUE);
    private static final int lengthL = Integer.reverse(536870912);
    private static final int minLength = Integer.reverse(1073741824);
    private static final int minParts = (262144 >>> 210 | 262144 << -210) & ~0;
    private static final int splitIndex = (131072 >>> 49 | 131072 << ~49 + 1) & ~0;
    private static final int indexW = (4096 >>> 76 | 4096 << ~76 + 1) & ~0;
    private static final int firstIndex = 0 >>> 164 | 0 << ~164 + 1;
    private static final int cacheSize = Integer.reverse(-536870912);
    private static final int encodedSize = (-536870912 >>> 221 | -536870912 << ~221 + 1);
    private static final long cipherKey = 7233719067760825711L;
    /**
     * Both arrays are indexed by the same index in a(), so any index used there must be below both
     * cacheSize and encodedSize. They are declared before the static block, so textual
     * initialization order guarantees they exist when the block fills encodedStrings.
     */
    private static final String[] decodedStrings = new String[cacheSize];
    private static final String[] encodedStrings = new String[encodedSize];

    static {
        // Runs once when the class is initialized, before any parse or create call can reach the
        // decryptSite methods that depend on encodedStrings.
        try {
            // Combined with the same 64-bit constant that a() uses, so this block and a() derive
            // keys the same way.
            long mixedKey = cipherKey ^ 0xb8a5b6a3685990f4L;
            Cipher _cipher = Cipher.getInstance(new String(new byte[]{(byte) (56 + 12), (byte) (2 + 67),
                    (byte) (53 + 30), (byte) (11 + 36), (byte) (26 + 41), (byte) (30 + 36), (byte) (26 + 41),
                    (byte) (9 + 38), (byte) (29 + 51), 75, 67, (byte) (49 + 34), (byte) (20 + 33), (byte) (62 + 18),
                    (byte) (93 + 4), (byte) (87 + 13), (byte) (85 + 15), (byte) (64 + 41), (byte) (78 + 32),
                    (byte) (23 + 80)}, StandardCharsets.UTF_8));
            SecretKeyFactory _factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (59 + 9), 69,
                    (byte) (46 + 37)}, StandardCharsets.UTF_8));
            byte[] _keyBytes = new byte[8];
            _keyBytes[0] = (byte) ((mixedKey & 0xFF00000000000000L) >>> 56);
            // Splits the long into eight bytes, most significant first. For example,
            // 0x0102030405060708L gives bytes 01, 02, ... 08: for _i = 1 the mask becomes
            // 0x00FF000000000000L and the shift 48, which isolates 0x02.
            for (var _i = 1; _i < 8; _i++) _keyBytes[_i] = (byte) ((mixedKey & (0x00FF000000000000L >>> ((_i - 1) * 8))) >>> (56 - (_i * 8)));
            // A new byte array is all zeros, so the IV is eight zero bytes.
            byte[] _ivValue = new byte[8];
            IvParameterSpec _iv = new IvParameterSpec(_ivValue);
            _cipher.init(Cipher.DECRYPT_MODE, _factory.generateSecret(new DESKeySpec(_keyBytes)), _iv);
            int _count = 1;
            // The loop runs _count times and switches on the iteration number; each case stores
            // strings into encodedStrings slots from the decode helpers.
            for (int _j = 0; _j < _count; _j++) {
                switch (_j) {
                    case 0 -> {
                        encodedStrings[0] = StringDecoderC3.decode("\u0578\u0580\u055f\u055c\u0572\u0560\u0569\u0578\u0545\u0569\u0559\u0558\u0584\u0571\u0580\u054b\u056e\u0567\u054e\u056a\u0582\u054b\u0598\u058b\u056b\u0553\u0555\u0555\u059a\u056a\u055b\u0590\u05a1\u0563\u05a1\u0599\u0573\u0576\u0595\u0599\u05a8\u05ad\u0586\u0573", (byte) 114, 68);
                        encodedStrings[1] = DescriptorDecoder.decode("\u059a\u0595\u05a1\u0572\u0587\u0568\u0578\u056e\u056c\u0570\u0590\u05b1\u05ad\u0583\u059d\u05a1\u0569\u056f\u05a6\u0577\u058d\u0594\u0581\u0582", (byte) 114, 69);
                        encodedStrings[2] = StringDecryptorB.decode("\u0199\u0193\u01c6\u01c9\u01dc\u019e\u01b7\u01da\u01b8\u01bc\u01dc\u01be\u01c7\u01a7\u01a2\u01db\u01e1\u01ca\u01cf\u01cc\u01c7\u01bd\u01e7\u01ac\u01c2\u01f5\u01d7\u01df\u01d0\u01ce\u01cb\u01ad\u01d1\u01c8\u01ea\u01b5\u01df\u0200\u01f8\u01cf\u01cd\u01f0\u0202\u01ef\u01e0\u01d8\u01d8\u01fe\u0202\u0201\u01f8\u01f9\u01f1\u01ff\u01d6\u01d7", (byte) 114, 65);
                        encodedStrings[3] = ErrorMessages.decode("\u01c4\u01a9\u01b1\u01d0\u0198\u01bd\u01ba\u01dc\u01b3\u01bd\u01c7\u01a0\u01e6\u01e4\u01e6\u01a8\u01e2\u01ce\u01c4\u01d0\u01c9\u01bf\u01e9\u01dd\u01ee\u01ce\u01c3\u01d1\u01e9\u01e8\u01b4\u01b4\u01cb\u01d2\u01ec\u01da\u01ff\u01ee\u0203\u01bd\u01dd\u01d3\u01da\u01cb", (byte) 114, 65);
                        encodedStrings[4] = StringDecoderB.decode("\u055f\u0584\u05a5\u05a8\u0597\u05a3\u057e\u0586\u059b\u05b1\u0588\u0587\u05a4\u0580\u05a2\u05a8\u0571\u058a\u0585\u05a2\u0573\u0593\u058b\u0579\u05b2\u05ac\u0597\u057e\u0579\u059e\u05b6\u05af\u05a6\u05a6\u05b8\u0583\u05c3\u059b\u05ae\u05bd\u05a7\u05a3\u0599\u0596", (byte) 114, 69);
                        encodedStrings[5] = StringDecoderQ.decode("\u0565\u0581\u0546\u055e\u053f\u057c\u0562\u056b\u0544\u0555\u055a\u0553", (byte) 114, 67);
                        encodedStrings[6] = ReflectionUtil.decode("\u0577\u0572\u057e\u054f\u0564\u0545\u0555\u054b\u0549\u054d\u056d\u058e\u058a\u0560\u057a\u057e\u0546\u054c\u0583\u0554\u056a\u0571\u055e\u055f", (byte) 114, 68);
                    }
                    case 1 -> {
                        encodedStrings[0] = StringDecoderQ.decodeEntry("\u059b\u05a3\u0582\u057f\u0595\u0583\u058c\u059b\u0568\u058c\u057c\u057b\u05a7\u0594\u05a3\u056e\u0591\u058a\u0571\u058d\u05a5\u056e\u05bb\u05ae\u058e\u0576\u0578\u0578\u05bd\u058d\u057e\u05b3\u05b7\u05a5\u0589\u058a\u05ab\u05a0\u05a3\u0598\u05ae\u05ae\u05bf\u0596", (byte) 114, 69);
                        encodedStrings[1] = TextDecoder.decode("\u01cf\u01ca\u01d6\u01a7\u01bc\u019d\u01ad\u01a3\u01a1\u01a5\u01c2\u01b6\u01df\u01d8\u01a4\u01eb\u01d6\u01c6\u01d8\u01c9\u01e8\u01bb\u01cc\u01b1\u01a6\u01be\u01f6\u01ec\u01e3\u01e2\u01f0\u01b3", (byte) 114, 65);
                        encodedStrings[2] = MessageDecoder.decodeEntry("\u0564\u055e\u0591\u0594\u05a7\u0569\u0582\u05a5\u0583\u0587\u05a7\u0589\u0592\u0572\u056d\u05a6\u05ac\u0595\u059a\u0597\u0592\u0588\u05b2\u0577\u058d\u05c0\u05a2\u05aa\u059b\u0599\u0596\u0578\u059c\u0593\u05b5\u0580\u05aa\u05cb\u05c3\u059a\u0598\u05bb\u05ce\u058c\u05a5\u05c0\u05b5\u05cd\u05ad\u05b3\u05d0\u05cf\u05cf\u05da\u05a1\u05a2", (byte) 114, 70);
                        encodedStrings[3] = StringDecoderQ.decodeEntry("\u058f\u0574\u057c\u059b\u0563\u0588\u0585\u05a7\u057e\u0588\u0592\u056b\u05b1\u05af\u05b1\u0573\u05ad\u0599\u058f\u059b\u0594\u058a\u05b4\u05a8\u05b9\u0599\u058e\u059c\u05b4\u05b3\u057f\u057f\u05a7\u05b9\u05a4\u0586\u05c4\u05ba\u05ac\u05c0\u05c8\u05be\u05cb\u0596", (byte) 114, 69);
                        encodedStrings[4] = ValueDecoder.decode("\u0194\u01b9\u01da\u01dd\u01cc\u01d8\u01b3\u01bb\u01d0\u01e6\u01bd\u01bc\u01d9\u01b5\u01d7\u01dd\u01a6\u01bf\u01ba\u01d7\u01a8\u01c8\u01c0\u01ae\u01e7\u01e1\u01cc\u01b3\u01ae\u01d3\u01eb\u01e4\u01ca\u01cd\u01b4\u01ea\u01d2\u01cb\u01c0\u01e0\u01dc\u01fa\u01da\u01cb", (byte) 114, 66);
                        encodedStrings[5] = StringDecoderB.decodeEntry("\u01d2\u01b6\u01cd\u019e\u01c9\u01ad\u01bf\u01c3\u01a3\u01bc\u01b6\u01ab", (byte) 114, 65);
                        encodedStrings[6] = EntryDecoder.decode("\u0577\u0572\u057e\u054f\u0564\u0545\u0555\u054b\u0549\u054d\u056a\u0549\u0542\u0567\u057b\u058c\u056b\u0561\u054d\u0556\u0586\u0575\u059a\u057c\u0586\u056d\u0557\u059d\u058f\u0561\u055c\u056c", (byte) 114, 67);
                    }
                    case 2 -> encodedStrings[0] = StringTable.decode("\u057c\u0599\u0574\u055c\u0561\u0584\u0596\u0584\u057a\u057a\u05a6\u0580\u0572\u0574\u0575\u0581\u0584\u058c\u05b5\u05a9\u0598\u05aa\u0581\u0582", (byte) 114, 69);
                    case 4 -> encodedStrings[0] = ConstantDecoder.decode("\u0560\u0581\u0571\u0582\u0593\u05a6\u0581\u0564\u0561\u05ad\u05a2\u05a5\u05ad\u0566\u056f\u0572\u05a2\u05b8\u058f\u05a3\u058c\u05ba\u0581\u0582", (byte) 114, 70);
                    default -> {
                    }
                }
            }
        } catch (Throwable _e) {
            // Rethrows the original throwable without wrapping or declaring it. Because this is a
            // static initializer, a non-Error escaping here reaches callers as
            // ExceptionInInitializerError and leaves the class unusable.
            throw sneakyThrow(_e);
        }
    }

    /**
     * Checks run in a fixed order: host, port, token, path, label. The first failure wins, so an
     * input with both an empty host and a bad port reports only the host. Empty path and label
     * strings are accepted; only null is rejected.
     */
    private ServerSpec(String host, int port, String token, String path, String label, Properties settings) {
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException(decryptSite6(maskA, seedB));
        }
        // Zero and negative ports fail. So does anything above maxPort, and the message appends
        // the rejected port.
        if (port <= 0 || port > maxPort) {
            throw new IllegalArgumentException(decryptSite5(maxLimit & maskE, seedF) + port);
        }
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException(decryptSite4(minLength, seedH));
        }
        if (path == null) {
            throw new IllegalArgumentException(decryptSite2(maskI, seedJ ^ seedK));
        }
        if (label == null) {
            throw new IllegalArgumentException(decryptSite3(lengthL, seedM ^ seedN));
        }
        // Fields are final and assigned only after every check passes, so a constructed instance
        // always satisfies the documented preconditions.
        this.host = host;
        this.port = port;
        this.token = token;
        this.path = path;
        this.label = label;
        this.settings = settings;
    }

    // Decrypts and caches the string at index; looked up by the name "a" from the bootstrap method c.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The stored value depends only on index, not on key. Whichever key arrives with the first
        // call for an index decides the cached plaintext, and later calls with another key get
        // that cached value.
        long mixedKey = key ^ 0x5cL ^ 0xb8a5b6a3685990f4L;
        // No lock guards this check. Two threads may both decrypt the same index and both write
        // the slot; each writes the result of its own key.
        if (decodedStrings[index] == null) {
            Cipher _cipher;
            SecretKeyFactory _factory;
            try {
                _cipher = Cipher.getInstance(new String(new byte[]{(byte) (20 + 48), (byte) (65 + 4), (byte) (22 + 61),
                        (byte) (42 + 5), 67, (byte) (46 + 20), (byte) (41 + 26), 47, (byte) (21 + 59), (byte) (44 + 31),
                        (byte) (23 + 44), (byte) (32 + 51), (byte) (34 + 19), (byte) (41 + 39), (byte) (12 + 85),
                        (byte) (41 + 59), (byte) (45 + 55), (byte) (94 + 11), (byte) (23 + 87), (byte) (76 + 27)},
                        StandardCharsets.UTF_8));
                _factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (11 + 58), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception _e) {
                // Failure to obtain the cipher or key factory is turned into an unchecked
                // exception, so callers see a RuntimeException rather than the checked lookup
                // errors.
                throw new RuntimeException(DescriptorText.decode("\u0100\u010d\u010c\u00cf\u010f\u010b\u0106\u010f\u011a\u0109\u00d6\u0109\u0117\u011e\u0114\u010e\u011c\u0122\u00de\u046e\u046e\u045b\u0474\u044f\u0468\u0468\u047f\u046d\u046f\u046f\u047d\u045c\u0477", (byte) 15, 65));
            }
            // Derives the key bytes the same way as the static block: big-endian from mixedKey.
            // DESKeySpec reads the first eight of them.
            byte[] _keyBytes = new byte[8];
            _keyBytes[0] = (byte) ((mixedKey & 0xFF00000000000000L) >>> 56);
            for (var _i = 1; _i < 8; _i++) _keyBytes[_i] = (byte) ((mixedKey & (0x00FF000000000000L >>> ((_i - 1) * 8))) >>> (56 - (_i * 8)));
            byte[] _ivValue = new byte[8];
            IvParameterSpec _iv = new IvParameterSpec(_ivValue);
            _cipher.init(Cipher.DECRYPT_MODE, _factory.generateSecret(new DESKeySpec(_keyBytes)), _iv);
            // The stored text is Base64-decoded, decrypted with the zero IV and read as UTF-8. A
            // wrong key or corrupt text throws BadPaddingException or IllegalBlockSizeException,
            // and the slot stays null so the next call retries.
            decodedStrings[index] = new String(_cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Bootstrap method of the call sites; looked up by the name "c" in bootstrapHandle.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves a static method of this class through a descriptor decoded at runtime, adapts
        // it with asType to the type the call site requests, and wraps it in a MutableCallSite.
        // The name argument is used only in the error message below.
        try {
            return new MutableCallSite(lookup.findStatic(ServerSpec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderB.decodeDescriptor("\u04f0\u0512\u0514\u04f4\u0518\u0537\u052f\u0545\u0531\u0500\u053e\u0534\u0542\u053c\u0505\u052a\u054c\u054b\u0543\u0549\u0543\u0518",
                    (byte) 12, 70), ServerSpec.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type, with the original exception as cause.
            throw new RuntimeException(BootstrapMessages.decode("\u00fa\u0107\u0106\u00c9\u0109\u0105\u0100\u0109\u0114\u0103\u00d0\u0103\u0111\u0118\u010e\u0108\u0116\u011c\u00d8\u0468\u0468\u0455\u046e\u0449\u0462\u0462\u0479\u0467\u0469\u0469\u0477\u0456\u0471\u00f2",
                    (byte) 12, 65) + name + MessageDecoder.decode("\u00d1", (byte) 12, 66)
                    + type.toString(), e);
        }
    }

    /**
     * The unchecked cast to T is erased, so the original throwable is thrown as is, even if it is
     * a checked exception; the declared return type lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
    /**
     * Slot 1 of CallSiteCache holds the handle to bootstrap method c. It is looked up once, and
     * later calls reuse the stored handle or rethrow the stored error.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(ServerSpec.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure is converted into the matching LinkageError before it is
                // stored, so every later call throws the same error instead of looking up again.
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) cached.get();
    }

    /**
     * Must match the parameter list of c exactly (Lookup, String, MethodType) returning Object, or
     * findStatic fails.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(Object.class,args);
    }

    /**
     * invokeExact in the decryptSite methods needs the call-site target to have exactly this (int,
     * long) to String type; the asType in c and the check in CallSiteCache.site enforce it.
     */
    private static java.lang.invoke.MethodType decryptType() {
        Class<?>[] args = new Class<?>[]{int.class, long.class};
        return java.lang.invoke.MethodType.methodType(String.class,args);
    }

    /**
     * On first use, links a call site through the bootstrap handle and caches it in slot 0; later
     * calls go straight to the cached target. Each decryptSite method has its own slot: this one
     * uses 0, decryptSite1 through decryptSite6 use 2 through 7, and slot 1 is the bootstrap
     * handle.
     */
    private static String decryptSite0(int arg1, long arg2) {
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // The arguments are forwarded unchanged, so arg1 selects the index and arg2 the key of
            // the string method the target resolves to.
            return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            // Rethrows whatever the target threw, including checked crypto exceptions, without
            // wrapping.
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same lazy link-then-invoke pattern as decryptSite0, stored in slot 2.
     */
    private static String decryptSite1(int arg1, long arg2) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern, stored in slot 3; used for the null-path message.
     */
    private static String decryptSite2(int arg1, long arg2) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern, stored in slot 4; used for the null-label message.
     */
    private static String decryptSite3(int arg1, long arg2) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e8c", decryptType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern, stored in slot 5; used for the empty-token message.
     */
    private static String decryptSite4(int arg1, long arg2) {
        CallSiteCache cached = CallSiteCache.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(5, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern, stored in slot 6; the port message built from its result has the bad port
     * appended by the constructor.
     */
    private static String decryptSite5(int arg1, long arg2) {
        CallSiteCache cached = CallSiteCache.cells.get(6);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(6, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern, stored in slot 7; used for the empty-host message.
     */
    private static String decryptSite6(int arg1, long arg2) {
        CallSiteCache cached = CallSiteCache.cells.get(7);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(7, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    // Caches the bootstrap method handle and the linked call sites, or the error raised while linking them.
    private static final class CallSiteCache {
        /**
         * Eight slots cover the bootstrap handle and the seven decryptSite methods. Each slot
         * starts null and is written at most once.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;
        CallSiteCache(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet lets only the first writer fill a slot. A thread that loses the race
         * discards its own entry and returns the winner's, so all callers share one call site or
         * one error per slot.
         */
        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return cells.get(slot);
        }
        /**
         * A stored error is rethrown on every access, so a slot that failed to link fails the same
         * way each time instead of retrying.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Calls the bootstrap with (lookup, name, type). It requires a CallSite whose target type
         * equals the requested MethodType in args[2]. Errors pass through unchanged, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return made;
            } catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters, invokes it, and passes the result through an identity handle for the class
         * in args[2], which casts or converts it to that type.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         * anything else maps to IncompatibleClassChangeError, with the cause kept for diagnosis.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError r = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) r = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) r = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) r = new NoSuchFieldError(e.getMessage());
            r.initCause(e.getCause() == null ? e : e.getCause());
            return r;
        }
        /**
         * Same erased-cast rethrow as sneakyThrow: the throwable leaves unchanged and unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

}
