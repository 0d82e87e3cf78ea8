package com.prisarel.antibot;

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
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

/**
 * Records named timing entries and formats them with the configured templates.
 */
public class Profiler {

    private final TimedToken[] entries;
    private long createdAt;
    private int entryCount =  ((  0  >>> 196 )  | (  0 <<  -196   )) & ~ 0 ;
    private final TimeoutSettings config;
    private Long startTime;

    private static int alreadyStartedId;
    private static long alreadyStartedKey;
    private static long alreadyStartedMask;
    private static int notStartedId;
    private static long notStartedKey;
    private static long notStartedMask;
    private static int emptyTextId;
    private static long emptyTextKey;
    private static int separatorId;
    private static long separatorKey;
    private static long separatorMask;
    private static int indexPlaceholderId;
    private static int indexPlaceholderMask;
    private static long indexPlaceholderKey;
    private static int namePlaceholderId;
    private static long namePlaceholderKey;
    private static long namePlaceholderMask;
    private static int createdPlaceholderId;
    private static long createdPlaceholderKey;
    private static long createdPlaceholderMask;
    private static int expiresPlaceholderId;
    private static long expiresPlaceholderKey;
    private static long expiresPlaceholderMask;
    private static int durationPlaceholderId;
    private static long durationPlaceholderKey;
    private static int footerId;
    private static int footerMask;
    private static long footerKey;
    private static int cacheSize;
    private static int encryptedCount;
    private static long keySeed;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    static {
        alreadyStartedId = Integer.reverse(0);
        alreadyStartedKey = Long.reverse(-6995942042612715764L);
        alreadyStartedMask = Long.reverse(432345564227567616L);
        notStartedId = Integer.reverse(Integer.MIN_VALUE);
        notStartedKey = Long.reverse(-6995942042612715764L);
        notStartedMask = Long.reverse(432345564227567616L);
        emptyTextId = Integer.reverse(1073741824);
        emptyTextKey = Long.reverse(-7428287606840283380L);
        separatorId = (12288 >>> 236 | 12288 << ~236 + 1) & ~0;
        separatorKey = Long.reverse(-6995942042612715764L);
        separatorMask = Long.reverse(432345564227567616L);
        indexPlaceholderId = Integer.reverse(536870912);
        indexPlaceholderMask = Integer.reverse(-1);
        indexPlaceholderKey = Long.reverse(-7428287606840283380L);
        namePlaceholderId = (20 >>> 194 | 20 << -194) & ~0;
        namePlaceholderKey = Long.reverse(-6995942042612715764L);
        namePlaceholderMask = Long.reverse(432345564227567616L);
        createdPlaceholderId = 25165824 >>> 246 | 25165824 << ~246 + 1;
        createdPlaceholderKey = Long.reverse(-6995942042612715764L);
        createdPlaceholderMask = Long.reverse(432345564227567616L);
        expiresPlaceholderId = Integer.reverse(-536870912);
        expiresPlaceholderKey = Long.reverse(-6995942042612715764L);
        expiresPlaceholderMask = Long.reverse(432345564227567616L);
        durationPlaceholderId = Integer.reverse(268435456);
        durationPlaceholderKey = Long.reverse(-7428287606840283380L);
        footerId = Integer.reverse(-1879048192);
        footerMask = Integer.reverse(-1);
        footerKey = Long.reverse(-7428287606840283380L);
        cacheSize = (655360 >>> 80 | 655360 << ~80 + 1) & ~0;
        encryptedCount = Integer.reverse(1342177280);
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    public Profiler(int size) {
        this(size, System.nanoTime());
    }

    public Profiler(int size, long created) {
        this(size, created, TimeoutSettings.prototype);
    }

    public Profiler(int size, long created, TimeoutSettings config) {
        createdAt = created;
        entries = new TimedToken[size];
        this.config = config;
    }

    @Override
    public String toString() {
        switch (entries.length) {
            case 0: return emptyText(emptyTextId, emptyTextKey);
        }
        StringBuilder sb = new StringBuilder();
        StopWatch since = StopWatch.startingAt(createdAt);
        for (int i = ((  0  >>> 231 )  | (  0 <<  -231   )); i < entries.length; i++) {
            TimedToken token = entries[i];
            if (token == null) {
                break;
            }
            if (sb.length() > 0) {
                sb.append(separatorText(separatorId, separatorKey ^ separatorMask));
            }
            sb.append(config.primaryName
                    .replace(indexPlaceholder(indexPlaceholderId & indexPlaceholderMask, indexPlaceholderKey), Integer.toString(i))
                    .replace(namePlaceholder(namePlaceholderId, namePlaceholderKey ^ namePlaceholderMask), token.name)
                    .replace(createdPlaceholder(createdPlaceholderId, createdPlaceholderKey ^ createdPlaceholderMask),
                            since.formatSince(config.unit, token.createdAt, config.maxRetries))
                    .replace(expiresPlaceholder(expiresPlaceholderId, expiresPlaceholderKey ^ expiresPlaceholderMask),
                            since.formatSince(config.unit, token.expiresAt, config.maxRetries))
                    .replace(durationPlaceholder(durationPlaceholderId, durationPlaceholderKey),
                            StopWatch.startingAt(token.createdAt)
                                    .formatSince(config.unit, token.expiresAt, config.maxRetries)));
        }
        if (config.secondaryName != null) {
            sb.append(footerText(footerId & footerMask, footerKey));
            sb.append(String.format(config.secondaryName, since.formatElapsed(config.unit, config.maxRetries)));
        }
        return sb.toString();
    }

    public void begin(String action) {
        end(action);
        startTime = System.nanoTime();
    }

    public void end(String action) {
        if (startTime == null) {
            throw new IllegalArgumentException(notStartedMessage(notStartedId, notStartedKey ^ notStartedMask));
        }
        entries[entryCount++] = new TimedToken(action, startTime, System.nanoTime());
        startTime = null;
    }

    public void startTiming() {
        if (startTime != null) {
            throw new IllegalArgumentException(alreadyStartedMessage(alreadyStartedId, alreadyStartedKey ^ alreadyStartedMask));
        }
        startTime = System.nanoTime();
    }

    public <T> T measure(String action, Callable<T> callable) {
        try {
            startTiming();
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } finally {
            end(action);
        }
    }

    public void measure(String action, Runnable runnable) {
        try {
            startTiming();
            runnable.run();
        } finally {
            end(action);
        }
    }

    public void reset() {
        createdAt = System.nanoTime();
        entryCount = ((  0  >>> 197 )  | (  0 <<  -197   )) & ~ 0 ;
        startTime = null;
    }

    @Generated public TimedToken[] getEntries() { return this.entries ; }

    /**
     * Bootstrap that links every string call site to {@link #a(int, long)}.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(Profiler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCodec.decode("\u052a\u054c\u054e\u052e\u0552\u0571\u0569\u057f\u056b\u053a\u0578\u056e\u057c\u0576\u053f\u0564\u0586\u0585\u057d\u0583\u057d\u0552",
                    (byte) 70, 70), Profiler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageCodec.decipher("\u04ea\u04f7\u04f6\u04b9\u04f9\u04f5\u04f0\u04f9\u0504\u04f3\u04c0\u04f3\u0501\u0508\u04fe\u04f8\u0506\u050c\u04c8\u0852\u0860\u085a\u0860\u0853\u0845\u0868\u0866\u0854\u0837\u085a\u085d\u084c\u0869\u04e2",
                    (byte) 70, 68) + name
                    + TextCodec.unmask("\u0145", (byte) 70, 65)
                    + type.toString(), e);
        }
    }

    /**
     * Fills the table of encrypted strings.
     */
    private static void initStrings() {
        try {
            keySeed = 3527614844852672377L;
            long key = keySeed ^ 0x492039b99c03d2c2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (42 + 26), (byte) (10 + 59),
                    (byte) (51 + 32), (byte) (9 + 38), (byte) (26 + 41), (byte) (32 + 34), (byte) (30 + 37),
                    (byte) (3 + 44), (byte) (57 + 23), (byte) (46 + 29), (byte) (3 + 64), (byte) (10 + 73),
                    (byte) (20 + 33), 80, (byte) (55 + 42), (byte) (34 + 66), (byte) (70 + 30), (byte) (57 + 48),
                    (byte) (92 + 18), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (63 + 6), 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = KeyCodec.decipher("\u0415\u03fc\u0414\u0429\u042b\u041b\u03f5\u0444\u0419\u03fc\u0401\u043d\u0413\u0426\u044b\u0427\u0440\u0439\u044b\u0420\u0408\u0449\u0443\u042f\u0453\u0429\u0452\u0427\u0434\u042e\u0446\u041c\u0439\u0426\u0436\u0461\u044b\u0438\u043c\u0439\u0431\u045e\u0448\u0464\u0464\u0436\u0422\u0449\u042a\u0437\u045f\u044e\u0431\u0440\u042f\u0443\u042d\u046d\u0447\u0467\u0452\u0464\u046d\u045a",
                                (byte) 5, 68);
                        encryptedStrings[1] = CharCodec.decrypt("\u0512\u04f9\u0511\u0526\u0528\u0518\u04f2\u0541\u0516\u04f9\u04fe\u053a\u0510\u0523\u0548\u0524\u053d\u0536\u0548\u051d\u0505\u053e\u053a\u0549\u050a\u0528\u0548\u052d\u054b\u0513\u0549\u0514\u0523\u0547\u0557\u052f\u052e\u0519\u0538\u0519\u0514\u055d\u052f\u0561\u0534\u0550\u0564\u0558\u0545\u0542\u0555\u0559\u0563\u056d\u0534\u0535",
                                (byte) 5, 69);
                        encryptedStrings[2] = KeyCodec.unmask("\u00f0\u00f8\u00df\u00bf\u00e3\u0108\u00bf\u0102\u00de\u00d4\u0107\u00d9\u00ee\u00dd\u0103\u00ce\u00c8\u00ce\u00e0\u00e5\u0116\u00df\u00dc\u00dd",
                                (byte) 5, 65);
                        encryptedStrings[3] = ByteCodec.unscramble("\u0429\u040a\u0408\u0414\u043b\u03fb\u040c\u0439\u041e\u0432\u040f\u040c",
                                (byte) 5, 67);
                        encryptedStrings[4] = WordCodec.unscramble("\u0439\u042a\u041a\u041a\u040f\u0423\u043f\u0404\u0400\u0415\u0431\u040c",
                                (byte) 5, 67);
                        encryptedStrings[5] = LineCodec.unscramble("\u0426\u03f0\u042e\u0428\u0420\u0430\u0416\u0419\u0422\u0402\u0417\u040c",
                                (byte) 5, 67);
                        encryptedStrings[6] = ByteCodec.unshift("\u00ca\u00fe\u00dd\u0102\u0106\u00dd\u00bf\u00c1\u00c6\u00d4\u00ec\u00d1",
                                (byte) 5, 66);
                        encryptedStrings[7] = TokenCodec.unscramble("\u0425\u03f0\u0414\u03fd\u0401\u0430\u0418\u0435\u03ff\u0435\u0439\u040c",
                                (byte) 5, 67);
                        encryptedStrings[8] = SymbolCodec.decipher("\u042b\u041f\u0430\u0408\u0434\u0440\u041f\u043c\u03fc\u0404\u043d\u040c",
                                (byte) 5, 68);
                        encryptedStrings[9] = ByteCodec.unshift("\u00d9\u00d4\u00e5\u00f7\u00d5\u00c2\u00de\u00c9\u00f9\u00e0\u00e8\u00d1",
                                (byte) 5, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = PhraseCodec.decipher("\u0415\u03fc\u0414\u0429\u042b\u041b\u03f5\u0444\u0419\u03fc\u0401\u043d\u0413\u0426\u044b\u0427\u0440\u0439\u044b\u0420\u0408\u0449\u0443\u042f\u0453\u0429\u0452\u0427\u0434\u042e\u0446\u041c\u0439\u0426\u0436\u0461\u044b\u0438\u043c\u0439\u0431\u045e\u0448\u0464\u0464\u0436\u0422\u0449\u042a\u0437\u045f\u044e\u0431\u0447\u044c\u0448\u0435\u0449\u044e\u0455\u0446\u0468\u0472\u0479\u0453\u0469\u0469\u0438\u046c\u047c\u0472\u0477\u0456\u043d\u0485\u044c",
                                (byte) 5, 68);
                        encryptedStrings[1] = SymbolCodec.unmask("\u00da\u00c1\u00d9\u00ee\u00f0\u00e0\u00ba\u0109\u00de\u00c1\u00c6\u0102\u00d8\u00eb\u0110\u00ec\u0105\u00fe\u0110\u00e5\u00cd\u0106\u0102\u0111\u00d2\u00f0\u0110\u00f5\u0113\u00db\u0111\u00dc\u00eb\u010f\u011f\u00f7\u00f6\u00e1\u0100\u00e1\u00dc\u0125\u00f6\u00fa\u00e0\u012f\u010b\u0102\u0129\u0126\u0114\u0136\u010c\u0125\u00fc\u00fd",
                                (byte) 5, 65);
                        encryptedStrings[2] = GlyphCodec.unmask("\u00f0\u00f8\u00df\u00bf\u00e3\u0108\u00bf\u0102\u00de\u00d4\u0108\u00c3\u00d9\u00e2\u00c7\u00e5\u00ea\u00e7\u00c6\u0106\u00cc\u00df\u00dc\u00dd",
                                (byte) 5, 65);
                        encryptedStrings[3] = LetterCodec.unshift("\u00ff\u00fb\u00e0\u00e4\u00ef\u00dd\u0108\u00c4\u00de\u00ec\u0106\u00d1",
                                (byte) 5, 66);
                        encryptedStrings[4] = WordCodec.decipher("\u0415\u043b\u042b\u0433\u043d\u042b\u0436\u0415\u040f\u0400\u0426\u0442\u0406\u042b\u0414\u040b\u041d\u0416\u0438\u0438\u0445\u042a\u0417\u0418",
                                (byte) 5, 68);
                        encryptedStrings[5] = ValueCodec.decode("\u04f6\u04f1\u053b\u051d\u0508\u0518\u04f2\u052b\u053f\u050f\u0503\u0509",
                                (byte) 5, 70);
                        encryptedStrings[6] = LineCodec.unshift("\u00d5\u00f8\u00f8\u00de\u00ee\u00dd\u00d0\u00ff\u0103\u00e9\u00c3\u0105\u00e3\u00cf\u00cd\u00de\u010a\u0104\u00cf\u00de\u00e7\u0105\u00dc\u00dd",
                                (byte) 5, 66);
                        encryptedStrings[7] = LabelCodec.decode("\u0522\u0524\u0532\u0510\u051a\u0532\u0537\u053c\u0511\u0541\u051c\u0509",
                                (byte) 5, 70);
                        encryptedStrings[8] = StringCodec.decrypt("\u04fa\u0512\u051c\u052c\u0537\u052e\u0512\u050d\u0531\u052f\u050d\u0510\u053b\u0538\u0530\u0511\u0512\u0529\u052c\u0506\u0521\u0517\u0514\u0515",
                                (byte) 5, 69);
                        encryptedStrings[9] = NameCodec.unshift("\u00f9\u00f1\u00fd\u00ce\u00be\u00c0\u00db\u00c1\u00e2\u00c7\u00e4\u00d1",
                                (byte) 5, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = NameCodec.unscramble("\u040d\u0426\u0408\u0420\u042d\u0433\u0444\u0441\u0412\u040f\u040f\u040c",
                                (byte) 5, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = GlyphCodec.unscramble("\u0428\u03f8\u041f\u03f8\u042d\u03fc\u041f\u03fc\u0400\u043d\u0439\u040c",
                                (byte) 5, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Decrypts the string with the given index once and caches it.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 0x60L ^ 0x492039b99c03d2c2L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (11 + 58), (byte) (32 + 51),
                        (byte) (3 + 44), (byte) (35 + 32), (byte) (61 + 5), (byte) (45 + 22), (byte) (28 + 19),
                        (byte) (40 + 40), (byte) (22 + 53), (byte) (4 + 63), (byte) (43 + 40), (byte) (6 + 47),
                        (byte) (22 + 58), (byte) (95 + 2), (byte) (77 + 23), 100, (byte) (44 + 61), (byte) (32 + 78),
                        (byte) (84 + 19)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (55 + 14), (byte) (12 + 71)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CharCodec.unmask("\u0172\u017f\u017e\u0141\u0181\u017d\u0178\u0181\u018c\u017b\u0148\u017b\u0189\u0190\u0186\u0180\u018e\u0194\u0150\u04da\u04e8\u04e2\u04e8\u04db\u04cd\u04f0\u04ee\u04dc\u04bf\u04e2\u04e5\u04d4\u04f1",
                        (byte) 72, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String emptyText(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.cache(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.cache(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.ensure(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.cache(1,
                        MethodHandles.lookup().findStatic(Profiler.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.cache(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.cache(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType textType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String separatorText(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.cache(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.cache(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.ensure(thrown);
        }
    }

    private static String durationPlaceholder(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.cache(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.cache(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.ensure(thrown);
        }
    }

    private static String expiresPlaceholder(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.cache(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.cache(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.ensure(thrown);
        }
    }

    private static String createdPlaceholder(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.cache(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.cache(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.ensure(thrown);
        }
    }

    private static String namePlaceholder(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.cache(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.cache(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.ensure(thrown);
        }
    }

    private static String indexPlaceholder(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.cache(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.cache(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.ensure(thrown);
        }
    }

    private static String footerText(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.cache(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.cache(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.ensure(thrown);
        }
    }

    private static String notStartedMessage(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.cache(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.cache(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.ensure(thrown);
        }
    }

    private static String alreadyStartedMessage(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.cache(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.cache(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.ensure(thrown);
        }
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> sites = new AtomicReferenceArray<>(11);
        final Object constant;
        final LinkageError error;

        CallSiteLinkage(Object constant, LinkageError error) {
            this.constant = constant;
            this.error = error;
        }

        static CallSiteLinkage cache(int index, Object constant, LinkageError error) {
            sites.compareAndSet(index, null, new CallSiteLinkage(constant, error));
            return sites.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return constant;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object object = bootstrap.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException ensure(Throwable t) throws T {
            throw (T) t;
        }
    }
}
