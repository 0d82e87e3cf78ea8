/*
 * Listens for two Velocity proxy events. On the first permissions-setup event it runs a one-time
 * injection through the plugin's data holder, and when a Minecraft listener binds it starts the
 * plugin's motion tracker. If injection fails, it logs three messages whose text is decrypted at
 * runtime, then pauses. The static initializer sizes the caches and fills encrypted[]. Each
 * message accessor lazily links a MutableCallSite through the bootstrap c() to a(int, long), and
 * keeps the link, or the failure, in a Linkage cell. a() builds a DES key from its long argument,
 * decrypts the Base64 entry and caches the result per index.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.StringDecryptorL;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.ErrorMessageDecoder1;
import com.prisarel.antibot.StringCipherB;
import com.prisarel.antibot.VelocityListenerRegistrar;
import com.prisarel.antibot.ConstantDecoder;
import com.prisarel.antibot.DecryptErrorHelper;
import com.prisarel.antibot.StringCipherD;
import com.prisarel.antibot.StringCipherI;
import com.prisarel.antibot.ChatTextDecoder;
import com.prisarel.antibot.StringCipherC2;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringCipherA;
import com.prisarel.antibot.AntiBotInjector;
import com.prisarel.antibot.AntiBotPlugin;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.permission.PermissionsSetupEvent;
import com.velocitypowered.api.event.proxy.ListenerBoundEvent;
import com.velocitypowered.api.network.ListenerType;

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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntibotBootstrap implements VelocityListenerRegistrar {

    /**
     * Source of the plugin instance and of the defaults text inserted into the failure log line.
     */
    final AntibotVelocity velocity;
    /**
     * One-shot guard; once true, later permissions events skip injection entirely.
     */
    private final AtomicBoolean notified;

    public AntibotBootstrap(AntibotVelocity velocity) {
        this.velocity = velocity;
        notified = new AtomicBoolean();
    }

    /**
     * PostOrder.LAST runs this after other handlers of the same event, so injection sees
     * permissions as they finally stand.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onPermissionsSetup(PermissionsSetupEvent event) {
        // notifiedValue is Integer.reverse(Integer.MIN_VALUE) = 1, so this is getAndSet(true). It
        // returns false only for the first caller, even when several events race. The flag is set
        // before injecting, so a failed inject is not tried again by later events.
        if (notified.getAndSet(notifiedValue != 0)) {
            return;
        }
        // Both casts throw ClassCastException if the plugin or its holder is not the expected
        // type; that exception is not caught here.
        final AntiBotInjector antiBotInjector = (AntiBotInjector) ((AntiBotPlugin) velocity.getPlugin()).getDataStoreHolder();
        try {
            antiBotInjector.inject();
        } catch (Exception e) {
            e.printStackTrace();
            // The argument arrays have length 0 (firstMessageArgs, secondMessageArgs and
            // detailMessageArgs all evaluate to 0), so the messages are logged without format
            // arguments.
            Logger2.log(firstMessage(firstMessageIndex, firstMessageKey), new Object[AntibotBootstrap.firstMessageArgs]);
            Logger2.log(secondMessage(secondMessageIndex, secondMessageKey), new Object[secondMessageArgs]);
            // The third line wraps the proxy defaults text between a decrypted prefix and suffix.
            // The index arguments evaluate to 2 and 3, and each key is XORed with its mask before
            // decryption.
            Logger2.log(detailPrefix(detailPrefixIndex, detailPrefixKey ^ detailPrefixMask) + velocity.getDefaults()
                    + detailSuffix(detailSuffixIndex, detailSuffixKey ^ detailSuffixMask), new Object[detailMessageArgs]);

            try {
                // Blocks the event thread for retryDelay milliseconds and then returns normally;
                // nothing re-runs the injection.
                Thread.sleep(retryDelay);
            } catch (InterruptedException e1) {
                // An interrupt during the pause is surfaced as an unchecked exception, so the
                // event call fails.
                throw new RuntimeException(e1);
            }
        }
    }

    @Subscribe
    public void onListenerBound(ListenerBoundEvent event) {
        // Other listener types are ignored. Every bound MINECRAFT listener calls start() again,
        // once per bind.
        if (event.getListenerType() == ListenerType.MINECRAFT) {
            AntiBotPlugin plugin = (AntiBotPlugin) velocity.getPlugin();
            plugin.getMotionTracker().start();
        }
    }

    private static int secondMessageArgs;
    private static int firstMessageArgs;
    private static long firstMessageKey;
    private static int notifiedValue = Integer.reverse(Integer.MIN_VALUE);
    private static long detailPrefixMask;
    private static long retryDelay;
    private static int detailSuffixIndex;
    private static int detailPrefixIndex;
    private static long keySeed;
    private static int secondMessageIndex;
    private static long secondMessageKey;
    private static long detailPrefixKey;
    private static int encryptedCount;
    private static long detailSuffixKey;
    private static int detailMessageArgs;
    private static long detailSuffixMask;
    private static int decryptedCount;
    /**
     * Shifts of 0 are 0, so the first message uses index 0.
     */
    private static int firstMessageIndex = (0 >>> 241 | 0 << ~241 + 1) & ~0;
    private static String[] encrypted;
    private static String[] decrypted;

    static {
        firstMessageKey = Long.reverse(-74455894594733162L);
        firstMessageArgs = 0 >>> 47 | 0 << -47;
        // Integer.reverse(Integer.MIN_VALUE) gives 1, the second message's index.
        secondMessageIndex = Integer.reverse(Integer.MIN_VALUE);
        secondMessageKey = Long.reverse(-74455894594733162L);
        secondMessageArgs = Integer.reverse(0);
        // Shift counts are taken mod 32. 2^29 >>> 28 gives 2, and 2^29 << 4 overflows to 0, so the
        // index is 2.
        detailPrefixIndex = (536870912 >>> 156 | 536870912 << -156) & ~0;
        detailPrefixKey = Long.reverse(5978382004591213462L);
        detailPrefixMask = Long.reverse(-6052837899185946624L);
        // 12582912 is 3·2^22. >>> 22 gives 3, and << 10 pushes the bits past bit 31 to 0, so the
        // index is 3.
        detailSuffixIndex = 12582912 >>> 150 | 12582912 << -150;
        detailSuffixKey = Long.reverse(5978382004591213462L);
        detailSuffixMask = Long.reverse(-6052837899185946624L);
        detailMessageArgs = (0 >>> 33 | 0 << -33) & ~0;
        retryDelay = Long.reverse(1827335548805578752L);
        // Reversing 2^29 lands on bit 2, giving 4 cache slots, one per index 0 to 3.
        decryptedCount = Integer.reverse(536870912);
        // 2^20 >>> 18 gives 4, and the left term overflows to 0, so encrypted[] also holds 4
        // entries, matching decrypted[].
        encryptedCount = (1048576 >>> 82 | 1048576 << ~82 + 1) & ~0;
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        // Must run after both arrays exist, because loadStrings writes into encrypted[].
        loadStrings();
    }

    // Decrypts the string at the given index once and caches it; looked up by name from c().
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The long argument becomes the key material. A different key for the same index yields a
        // different key and usually a padding failure.
        long hash = key ^ 0x35L ^ 0xb733ebd563e79168L;
        // The cache check uses only the index. After the first successful call, later calls return
        // the cached text whatever key they pass.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (46 + 22), (byte) (66 + 3), (byte) (25 + 58), (byte) (36 + 11), (byte) (56 + 11), (byte) (14 + 52), (byte) (7 + 60), 47, (byte) (62 + 18), (byte) (6 + 69), (byte) (48 + 19), (byte) (9 + 74), 53, (byte) (41 + 39), (byte) (88 + 9), (byte) (28 + 72), (byte) (88 + 12), (byte) (28 + 77), (byte) (62 + 48), (byte) (12 + 91)}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (31 + 52)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Lookup failures of the cipher or key factory are turned into an unchecked
                // exception with a fixed message.
                throw new RuntimeException(StringCipherB.decode("\u0484\u0491\u0490\u0453\u0493\u048f\u048a\u0493\u049e\u048d\u045a\u048d\u049b\u04a2\u0498\u0492\u04a0\u04a6\u0462\u0496\u04a4\u04a5\u04ab\u04ab\u04ad\u04ac\u049c\u04ac\u046c\u07d2\u0806\u07fb\u07ea\u080a\u07f7\u07ff\u07e0\u07ff\u080e", (byte) 36, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (hash >>> 56);
            for (int i = 1; i < 8; i++) {
                // Big-endian split: byte i is bits 63−8i down to 56−8i. For example, hash
                // 0x0102030405060708 gives bytes 01 through 08.
                keyBytes[i] = (byte) (hash << (i * 8) >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = skf.generateSecret(keySpec);
            // A fixed all-zero IV, so the same key and ciphertext always decrypt to the same text.
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // encrypted[index] must be valid Base64 of a whole number of cipher blocks. Otherwise
            // decoding or doFinal throws, and nothing is cached.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    // Bootstrap that links each call site to a(int, long); looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The target is found by name and descriptor, then adapted with asType to the type the
            // caller asked for. That is what lets Linkage.site's type check pass.
            return new MutableCallSite(lookup.findStatic(AntibotBootstrap.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCipherC2.decode("\u0542\u0564\u0566\u0546\u056a\u0589\u0581\u0597\u0583\u0552\u0590\u0586\u0594\u058e\u0557\u057c\u059e\u059d\u0595\u059b\u0595\u056a",
                    (byte) 94, 70), AntibotBootstrap.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message includes the call-site name and requested type, with the
            // original exception kept as cause. Apart from this message, name is not used.
            throw new RuntimeException(StringCipherA.decode("\u019e\u01ab\u01aa\u016d\u01ad\u01a9\u01a4\u01ad\u01b8\u01a7\u0174\u01a7\u01b5\u01bc\u01b2\u01ac\u01ba\u01c0\u017c\u01b0\u01be\u01bf\u01c5\u01c5\u01c7\u01c6\u01b6\u01c6\u0186\u04ec\u0520\u0515\u0504\u0524\u0511\u0519\u04fa\u0519\u0528\u019c",
                    (byte) 94, 65) + name + StringCipherI.decode("\u0509", (byte) 94, 67) + type.toString(),
                    e);
        }
    }

    private static void loadStrings() {
        try {
            keySeed = 7628249788732862282L;
            // The seed is XORed with the same constant that a() uses in its own key derivation.
            long key = keySeed ^ 0xb733ebd563e79168L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (50 + 18), (byte) (65 + 4),
                    (byte) (67 + 16), (byte) (29 + 18), (byte) (36 + 31), (byte) (59 + 7), (byte) (33 + 34),
                    (byte) (12 + 35), 80, (byte) (61 + 14), (byte) (42 + 25), (byte) (32 + 51), (byte) (30 + 23),
                    (byte) (19 + 61), (byte) (7 + 90), (byte) (84 + 16), 100, (byte) (21 + 84), (byte) (66 + 44),
                    (byte) (36 + 67)}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (37 + 32), 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The key bytes are split the same way as in a().
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With stepCount 1 the loop runs once, at step 0, and that case fills encrypted slots
            // 0 to 3.
            int stepCount = 1;
            for (int step = 0; step < stepCount; step++) {
                switch (step) {
                    case 0:
                        // Each helper turns its masked literal into the text that a() later
                        // Base64-decodes for the same slot index.
                        encrypted[0] = StringDecryptorL.decode("\u015b\u01a3\u0190\u0178\u017a\u0161\u01a8\u015d\u0179\u0168\u0180\u019d\u01b0\u0191\u0171\u01b1\u01a7\u0171\u0188\u01ab\u0171\u0191\u0184\u0171\u0187\u01a8\u0179\u01b6\u01c0\u01a0\u01b9\u018b\u019c\u01bc\u0197\u01c2\u01bd\u0187\u01a7\u0196\u01bc\u01a1\u0196\u0197\u01c3\u0183\u01d3\u01a2\u01b2\u01b2\u01a0\u01d8\u01ca\u01b9\u01b7\u01a4\u01c8\u01de\u01ac\u01d5\u01d9\u01dc\u01b3\u01cb",
                                (byte) 86, 66);
                        encrypted[1] = StringCipherB.unmask("\u0505\u052e\u04f2\u0533\u04ed\u0527\u0530\u0515\u0515\u04f2\u052f\u0503\u052f\u0526\u0507\u0532\u0530\u051d\u050c\u050b\u0504\u052d\u051e\u0548\u0525\u0505\u0517\u0514\u0536\u0526\u054e\u0538\u050b\u054d\u050a\u051c\u052d\u0523\u052d\u0520\u0516\u0533\u052e\u055b\u054a\u054a\u052a\u0558\u055e\u052c\u0534\u051e\u051d\u053d\u053a\u055f\u0547\u0526\u0545\u054a\u0562\u0526\u052b\u0537\u053c\u0548\u0567\u056a\u052b\u0565\u0575\u0541\u054b\u0554\u0573\u0546\u0569\u0578\u056d\u0574\u0569\u056f\u0572\u055a\u056f\u0583\u054a\u054b",
                                (byte) 86, 67);
                        encrypted[2] = ChatTextDecoder.decode("\u0502\u04fb\u051b\u052e\u0532\u052e\u052c\u052a\u0511\u0503\u04f0\u050b\u0519\u0525\u050f\u0527\u0510\u0520\u051d\u0532\u0539\u0511\u0520\u053c\u0530\u0523\u0516\u0536\u053b\u0549\u054f\u0523",
                                (byte) 86, 67);
                        encrypted[3] = StringCipherD.decode("\u0563\u0549\u057c\u057d\u055a\u054f\u0567\u0588\u056d\u054d\u0569\u055a",
                                (byte) 86, 70);
                        break;
                    case 1:
                        encrypted[0] = DecryptErrorHelper.decode("\u0542\u058a\u0577\u055f\u0561\u0548\u058f\u0544\u0560\u054f\u0567\u0584\u0597\u0578\u0558\u0598\u058e\u0558\u056f\u0592\u0558\u0578\u056b\u0558\u056e\u058f\u0560\u059d\u05a7\u0587\u05a0\u0572\u0583\u05a3\u057e\u05a9\u05a4\u056e\u058e\u057d\u05a3\u0588\u057d\u057e\u05aa\u056a\u05ba\u0589\u0599\u0599\u0587\u05bf\u05b1\u059e\u059b\u0574\u05b8\u05bf\u059b\u0585\u0583\u05bb\u0598\u0598",
                                (byte) 86, 70);
                        encrypted[1] = ConstantDecoder.decode("\u0505\u052e\u04f2\u0533\u04ed\u0527\u0530\u0515\u0515\u04f2\u052f\u0503\u052f\u0526\u0507\u0532\u0530\u051d\u050c\u050b\u0504\u052d\u051e\u0548\u0525\u0505\u0517\u0514\u0536\u0526\u054e\u0538\u050b\u054d\u050a\u051c\u052d\u0523\u052d\u0520\u0516\u0533\u052e\u055b\u054a\u054a\u052a\u0558\u055e\u052c\u0534\u051e\u051d\u053d\u053a\u055f\u0547\u0526\u0545\u054a\u0562\u0526\u052b\u0537\u053c\u0548\u0567\u056a\u052b\u0565\u0575\u0541\u054b\u0554\u0570\u0570\u053a\u053b\u0551\u0580\u054f\u0578\u054a\u057b\u0584\u055d\u054a\u054b",
                                (byte) 86, 68);
                        encrypted[2] = ErrorMessageDecoder1.decode("\u0502\u04fb\u051b\u052e\u0532\u052e\u052c\u052a\u0511\u0503\u04f0\u050b\u0519\u0525\u050f\u0527\u0510\u0520\u051d\u0532\u0539\u0514\u051d\u051d\u0514\u053f\u0520\u0533\u0546\u0545\u0505\u0547",
                                (byte) 86, 67);
                        encrypted[3] = StringCipherA.unmask("\u0563\u0564\u054b\u057d\u057a\u058f\u0580\u0548\u0584\u057e\u0561\u055a",
                                (byte) 86, 70);
                        break;
                    case 2:
                        encrypted[0] = MessageDecoder.decode("\u04e9\u04f0\u04ed\u0534\u04ea\u0532\u0504\u052c\u0536\u04eb\u0502\u04ff",
                                (byte) 86, 67);
                        break;
                    case 4:
                        encrypted[0] = ErrorMessageDecoder1.decode("\u04fe\u04fb\u0527\u051c\u0520\u04f0\u050f\u0510\u052b\u052f\u0509\u0524\u050e\u053e\u04f4\u051b\u0516\u0534\u0502\u050e\u0533\u0543\u050a\u050b",
                                (byte) 86, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the static initializer as is. The JVM then
            // reports non-Error throwables as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased, so a checked Throwable is thrown without wrapping or declaration.
     * The RuntimeException return type only lets callers write throw rethrow(...); the method
     * never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String firstMessage(int index, long key) {
        // Cell 0 holds this accessor's call site. The site is built on first use and reused
        // afterwards.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Building a site runs the bootstrap c() with this name and the (int, long) →
                // String type. A LinkageError is stored instead, so every later call rethrows that
                // same error.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static types int, long → String. The cast to String
            // keeps the call's return type matching the site's type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from a() pass through unwrapped, including the checked crypto exceptions.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to c(), which all four message accessors share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(AntibotBootstrap.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is converted to the matching LinkageError and cached
                // like a direct linkage error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get() rethrows the cached error, if any, instead of returning a handle.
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

    /**
     * Same pattern as firstMessage, using cell 2.
     */
    private static String secondMessage(int index, long key) {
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

    /**
     * Same pattern, using cell 3.
     */
    private static String detailPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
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

    /**
     * Same pattern, using cell 4.
     */
    private static String detailSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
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

    /**
     * A write-once holder for either a linked value or the LinkageError raised while linking it.
     */
    private static final class Linkage {
        /**
         * Five slots: 0 and 2–4 for the message call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // Only the first writer wins. A racing caller discards its own result and returns the
            // stored one, so every caller sees the same site or error.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw this.error;
            }

            return value;
        }

        /**
         * args are (lookup, name, type). The bootstrap's result must be a CallSite whose target
         * type equals args[2]; otherwise linking fails.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object site = boot.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();

                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();

                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is Lookup and that takes at least two
         * parameters. It then passes the result through an identity handle for the class in
         * args[2], so the value must be of that type.
         */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();

            // Later checks override earlier ones, so a NoSuchFieldException becomes
            // NoSuchFieldError. IncompatibleClassChangeError is the fallback.
            LinkageError failure = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
                failure = new IllegalAccessError(cause.getMessage());

            if (cause instanceof NoSuchMethodException)
                failure = new NoSuchMethodError(cause.getMessage());

            if (cause instanceof NoSuchFieldException)
                failure = new NoSuchFieldError(cause.getMessage());

            // The cause is chained to the reflective exception's own cause when it has one, else
            // to the exception itself.
            failure.initCause(cause.getCause() == null ? cause : cause.getCause());
            return failure;
        }

        /**
         * Same erased-cast rethrow as the outer rethrow, so call-site failures escape unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }
}
