/*
 * Sends on-screen titles to a Bukkit player through reflection. The constructor resolves a packet
 * class, a constructor on it that takes two Strings and three ints, and a Player method that takes
 * that packet class. sendTitle builds a packet with that constructor and invokes the method on the
 * player. Class names, method names, fallback texts and error texts come from the siteText
 * methods. Each one lazily links a MutableCallSite through bootstrap c to the decrypting method a,
 * and keeps the linkage, or its error, in CallSiteLinker.cells. Method a decrypts the Base64
 * entries that initTables puts in encodedTexts during static initialization, and memoizes the
 * plaintext in decodedTexts.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;

/**
 * Each instance holds only the two resolved reflective members. All text tables, keys and
 * call-site linkages are static and shared by every instance.
 */
public class ReflectiveTitleSender implements PlayerListener {
    private static int invokeArgCount;
    private static int titleArgIndex;
    private static int methodSiteId;
    private static int classArgIndex;
    private static int classArgCount;
    private static int encodedTextCount;
    private static int secondStringParamIndex;
    private static long keyPartE;
    private static int suffixSiteArg;
    private static int ctorParamCount;
    private static long classKeyMask;
    private static int intParamIndex3;
    private static long suffixKey;
    private static long keyPartD;
    private static int errorSiteArg;
    /**
     * Zero rotated by any distance is still zero, and & ~0 keeps every bit, so classIndex starts
     * at 0.
     */
    private static int classIndex = (0 >>> 87 | 0 << -87) & ~0;
    private static int siteArgB;
    private static long keyPartB;
    private static int intParamIndex2;
    private static int ctorArgCount;
    private static int fadeInArgIndex;
    private static int packetArgIndex;
    private static long errorSiteKey;
    private static int siteArgA;
    /**
     * Base64 ciphertext, one entry per text index. initTables writes it and a reads it.
     */
    private static String[] encodedTexts;
    private static int subtitleArgIndex;
    /**
     * Plaintext cache parallel to the indices used by a. A null entry means that index has not
     * been decrypted yet.
     */
    private static String[] decodedTexts;
    private static long keyPartC;
    private static int emptyArrayLength;
    private static int stringParamIndex;
    private static long keyPartF;
    private static long keyPartH;
    private static int stayArgIndex;
    /**
     * -1 has every bit set, so rotating it by any distance gives -1 again. ANDing a value with
     * allBitsMask therefore leaves the value unchanged.
     */
    private static int allBitsMask = -1 >>> 98 | -1 << -98;
    private static long siteKeyA;
    private static int decodedTextCount;
    private static int intParamIndex1;
    private static long encryptedKey;
    private static int fadeOutArgIndex;
    private final Method titleMethod;
    private final Constructor<?> packetConstructor;

    static {
        // Integer.reverse and Long.reverse flip bit order, so the stored value differs from the
        // literal. For example, Integer.reverse(Integer.MIN_VALUE) is 1, because the top bit moves
        // to the bottom.
        classKeyMask = Long.reverse(-1460735414866604792L);
        emptyArrayLength = Integer.reverse(0);
        ctorParamCount = Integer.reverse(-1610612736);
        stringParamIndex = Integer.reverse(0);
        secondStringParamIndex = Integer.reverse(Integer.MIN_VALUE);
        // An expression of the form x >>> n | x << -n rotates x right by n mod 32, since Java uses
        // only the low five bits of an int shift count. For example, 8 >>> 3 | 8 << -3 is 1 | 0,
        // which is 1.
        intParamIndex1 = 262144 >>> 177 | 262144 << -177;
        intParamIndex2 = (196608 >>> 16 | 196608 << ~16 + 1) & ~0;
        intParamIndex3 = 4096 >>> 74 | 4096 << ~74 + 1;
        methodSiteId = (268435456 >>> 188 | 268435456 << ~188 + 1) & ~0;
        keyPartF = Long.reverse(-2325426543321740024L);
        keyPartB = Long.reverse(3746994889972252672L);
        classArgCount = Integer.reverse(Integer.MIN_VALUE);
        classArgIndex = 0 >>> 88 | 0 << -88;
        siteArgA = 2048 >>> 42 | 2048 << ~42 + 1;
        siteKeyA = Long.reverse(-2325426543321740024L);
        keyPartD = Long.reverse(3746994889972252672L);
        siteArgB = 49152 >>> 142 | 49152 << ~142 + 1;
        keyPartC = Long.reverse(-2325426543321740024L);
        keyPartE = Long.reverse(3746994889972252672L);
        ctorArgCount = Integer.reverse(-1610612736);
        titleArgIndex = Integer.reverse(0);
        subtitleArgIndex = 33554432 >>> 217 | 33554432 << -217;
        fadeInArgIndex = 16 >>> 3 | 16 << -3;
        stayArgIndex = Integer.reverse(-1073741824);
        fadeOutArgIndex = 1048576 >>> 242 | 1048576 << -242;
        invokeArgCount = 1073741824 >>> 254 | 1073741824 << -254;
        packetArgIndex = 0 >>> 226 | 0 << -226;
        errorSiteArg = 268435456 >>> 26 | 268435456 << -26;
        errorSiteKey = Long.reverse(-1460735414866604792L);
        suffixSiteArg = Integer.reverse(-1610612736);
        keyPartH = Long.reverse(-2325426543321740024L);
        suffixKey = Long.reverse(3746994889972252672L);
        decodedTextCount = (384 >>> 6 | 384 << -6) & ~0;
        encodedTextCount = Integer.reverse(1610612736);
        // Both arrays must be allocated before initTables runs, because it writes into
        // encodedTexts by index.
        decodedTexts = new String[decodedTextCount];
        encodedTexts = new String[encodedTextCount];
        // This runs last, after every key and index field is set. The siteText methods called by
        // the constructor depend on the tables being filled.
        initTables();
    }

    // Looked up by name from the bootstrap method c; decrypts and caches the text at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants to get the 64-bit cipher key.
        // siteText callers pass a pair of key fields XORed together, so several XOR layers cancel
        // down to this one value.
        long decryptKey = key ^ 0x2cL ^ 0x617481253026e430L;
        if (decodedTexts[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // A new Cipher and SecretKeyFactory are created on every cache miss, for the
                // algorithm named by these byte tables.
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Only failure to obtain the cipher or factory is wrapped unchecked. Key, padding
                // and block-size failures escape as the checked exceptions this method declares.
                throw new RuntimeException(ErrorTextDecoder.decode("\u00f2\u00ff\u00fe\u00c1\u0101\u00fd\u00f8\u0101\u010c\u00fb\u00c8\u00fb\u0109\u0110\u0106\u0100\u010e\u0114\u00d0\u046a\u0467\u045f\u0462\u045e\u0465\u045a\u043c\u0464\u045c", (byte) 8, 65));
            }

            // The bytes are split out big-endian: byte 0 is the top eight bits, and byte i is (key
            // << 8i) >>> 56. For example, 0x0102030405060708L gives the bytes 01 through 08 in
            // order.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (decryptKey << i * 8 >>> 56);
            }

            // The IV is eight zero bytes, so decryption depends only on the derived key.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 is decoded first and then decrypted, and the plaintext is read as UTF-8. If
            // the Base64 or padding is bad, an exception is thrown before anything is cached, so a
            // later call retries.
            decodedTexts[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTexts[index])), StandardCharsets.UTF_8);
        }
        return decodedTexts[index];
    }

    // Bootstrap for the text call sites, looked up by name from bootstrapHandle.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The MutableCallSite's target is the static method named by the one-byte array, with
            // the descriptor given by StringDecryptorD. It is adapted with asType to the requested
            // call-site type, so CallSiteLinker.site sees a target whose type equals that type.
            return new MutableCallSite(lookup.findStatic(ReflectiveTitleSender.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecryptorD.deobfuscate("\u04b5\u04d7\u04d9\u04b9\u04dd\u04fc\u04f4\u050a\u04f6\u04c5\u0503\u04f9\u0507\u0501\u04ca\u04ef\u0511\u0510\u0508\u050e\u0508\u04dd", (byte) 72, 68), ReflectiveTitleSender.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The name and type arguments are used only here, to make the message on a lookup or
            // adaptation failure.
            throw new RuntimeException(LinkErrorTextDecoder.deobfuscate("\u04f0\u04fd\u04fc\u04bf\u04ff\u04fb\u04f6\u04ff\u050a\u04f9\u04c6\u04f9\u0507\u050e\u0504\u04fe\u050c\u0512\u04ce\u0868\u0865\u085d\u0860\u085c\u0863\u0858\u083a\u0862\u085a\u04e4", (byte) 72, 68) + name + JoinTextDecoder.decrypt("\u0149", (byte) 72, 66)
                    + type.toString(), e);
        }
    }

    /**
     * Fills encodedTexts during static initialization. tableCount is 1, so only case 0 ever
     * executes.
     */
    private static void initTables() {
        try {
            encryptedKey = 1202690230691716603L;

            // This is the same XOR-with-constant step that a applies. Here it is applied to
            // encryptedKey, and the result is split into eight bytes the same way.
            long decryptKey = encryptedKey ^ 0x617481253026e430L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (decryptKey << i * 8 >>> 56);
            }

            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            // Only the first table is filled in
            int tableCount = 1;
            for (int i = 0; i < tableCount; i++) {
                switch (i) {
                    case 0:
                        // Six entries, at indices 0 to 5, are each produced by a separate helper
                        // from its own escaped text and two numeric arguments. a later
                        // Base64-decodes and decrypts whatever these calls return.
                        encodedTexts[0] = StringCipherH.decrypt("\u0140\u012d\u015d\u013a\u012f\u0163\u0143\u016f\u0155\u016b\u0149\u0170\u0132\u0170\u0154\u0139\u016d\u014b\u014e\u014c\u0171\u016d\u014b\u0163\u0161\u015c\u015b\u0172\u0142\u0187\u018b\u0185\u015f\u015f\u0169\u0158\u0148\u0170\u0160\u014b\u014f\u014d\u0155\u015b", (byte) 58, 66);
                        encodedTexts[1] = StringCipherM.unmask("\u055b\u0560\u055c\u0540\u054a\u0554\u056f\u0549\u0571\u0559\u056e\u0536\u0574\u0567\u053d\u0574\u0555\u0568\u0553\u0555\u053a\u055c\u0549\u054a", (byte) 58, 69);
                        encodedTexts[2] = StringDecoderL.deobfuscate("\u04a9\u04cd\u049d\u04c7\u04b2\u04b1\u04ba\u04ae\u04bd\u04d3\u04a1\u04ab", (byte) 58, 68);
                        encodedTexts[3] = StringDecoderE.deobfuscate("\u04a9\u04cd\u049d\u04c7\u04b2\u04b1\u04ba\u04ae\u04bd\u04d3\u04a1\u04ab", (byte) 58, 68);
                        encodedTexts[4] = StringDecryptorM.deobfuscate("\u04b3\u04d9\u04db\u04d3\u04a8\u0499\u04d7\u04e1\u04b9\u04d8\u04b0\u04c6\u04b1\u04b7\u04c3\u04b7\u04e5\u04eb\u04e2\u04cf\u04cc\u04cc\u04ed\u04e0\u04dc\u04c3\u04cd\u04d1\u04d9\u04d1\u04d1\u04c8", (byte) 58, 68);
                        encodedTexts[5] = DecryptErrorHelper.unmask("\u0547\u0542\u0568\u0548\u0571\u052d\u0540\u054c\u0575\u0555\u0551\u053e", (byte) 58, 69);
                        break;
                    case 1:
                        encodedTexts[0] = MessageCipher.decrypt("\u0140\u012d\u015d\u013a\u012f\u0163\u0143\u016f\u0155\u016b\u0149\u0170\u0132\u0170\u0154\u0139\u016d\u014b\u014e\u014c\u0171\u016d\u014b\u0163\u0161\u015c\u015b\u0172\u0142\u0187\u018b\u0185\u0163\u0149\u018d\u016a\u0171\u0184\u0149\u0172\u0160\u0164\u0155\u015b", (byte) 58, 66);
                        encodedTexts[1] = StringDecoderE.decode("\u0158\u015d\u0159\u013d\u0147\u0151\u016c\u0146\u016e\u0156\u016a\u014f\u0165\u015a\u0144\u0174\u0176\u015d\u0139\u0148\u0158\u017f\u0146\u0147", (byte) 58, 65);
                        encodedTexts[2] = StringCipherH.deobfuscate("\u04cf\u04c9\u04b4\u04bf\u04cb\u04e2\u04cd\u04da\u04da\u04e0\u04e4\u04ab", (byte) 58, 68);
                        encodedTexts[3] = StringDecryptorK.unscramble("\u0492\u04da\u0496\u04b8\u04be\u04bb\u04b1\u04ac\u04dc\u04c5\u04ba\u04ab", (byte) 58, 67);
                        encodedTexts[4] = StringDecryptorL.deobfuscate("\u04b3\u04d9\u04db\u04d3\u04a8\u0499\u04d7\u04e1\u04b9\u04d8\u04b0\u04c6\u04b1\u04b7\u04c3\u04b7\u04e5\u04eb\u04e2\u04cf\u04cc\u04c9\u04a8\u04a9\u04f0\u04ee\u04b4\u04eb\u04b8\u04f6\u04d6\u04d3\u04b7\u04f1\u04df\u04ee\u04da\u04b7\u04ed\u04c3\u0504\u04c4\u04f0\u04cb", (byte) 58, 68);
                        encodedTexts[5] = StringDecryptorD.deobfuscate("\u04b6\u0499\u04c7\u04a8\u049a\u04b3\u04aa\u04cd\u04b6\u04e5\u04d8\u04ab", (byte) 58, 68);
                        break;
                    case 2:
                        encodedTexts[0] = StringDecoderJ.decode("\u0163\u0167\u0126\u015a\u015d\u0152\u012d\u014f\u016b\u0149\u012e\u0164\u0167\u016d\u0163\u0163\u014e\u0147\u0136\u0157\u0150\u0159\u0146\u0147", (byte) 58, 65);
                        break;
                    case 4:
                        encodedTexts[0] = StringCipherM.unmask("\u055e\u0559\u053f\u0572\u052a\u0565\u056b\u0550\u055f\u0543\u052b\u054c\u0558\u055d\u0578\u054a\u0571\u0576\u0580\u055b\u053f\u055c\u0549\u054a", (byte) 58, 69);
                        break;
                }
            }
        } catch (Throwable ex) {
            // Any throwable, checked ones included, is rethrown unchanged. Because this runs
            // inside the static initializer, the JVM wraps a non-Error in
            // ExceptionInInitializerError, and the class then cannot be used.
            throw sneakyThrow(ex);
        }
    }

    /**
     * A write-once cell holding either a linked value or the LinkageError met while linking. Once
     * a failure is stored, every later use rethrows that same error instead of retrying.
     */
    private static final class CallSiteLinker {
        /**
         * There are seven slots. Slot 1 holds the handle to bootstrap c. Slots 0 and 2 to 6 hold
         * the call sites of siteText0 to siteText5, in that order.
         */
        private static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot. If two threads link at once, the loser's
            // result is dropped and both return whatever the slot holds.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored error if linking failed, and otherwise returns the stored value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments is passed as (lookup, name, type), in the order c expects. A result that is
         * not a CallSite, or whose target type differs from the requested type, is rejected.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType. If an adapted target has a different
                // type, invokeExact in the siteText methods would fail.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                // Errors, including LinkageErrors, pass through as they are. Any other throwable
                // is wrapped in BootstrapMethodError, so callers only ever see Errors.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters and that the first is a Lookup.
         * It then runs the bootstrap and passes the result through an identity handle on
         * arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective lookup exception into the matching LinkageError:
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the default. A cause that is already a LinkageError is
         * returned as is.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the exception's own cause if it has one, and otherwise the
            // exception itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets any throwable leave without a throws clause. The declared
         * return type only lets callers write throw pass(t); the method never actually returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    public ReflectiveTitleSender() throws NoSuchMethodException {
        // The packet class name comes from siteText4. Because allBitsMask is all ones, classIndex
        // & allBitsMask is just classIndex.
        Class<?> packetTitleClass = ReflectionUtil.findClass(siteText4(classIndex & allBitsMask, classKeyMask), new String[emptyArrayLength]);
        // The parameter array is filled by index fields: two String slots and three int slots.
        // getConstructor needs an exact match, and throws NoSuchMethodException if none exists.
        Class<?>[] ctorParams = new Class[ctorParamCount];
        ctorParams[stringParamIndex] = String.class;
        ctorParams[secondStringParamIndex] = String.class;
        ctorParams[intParamIndex1] = int.class;
        ctorParams[intParamIndex2] = int.class;
        ctorParams[intParamIndex3] = int.class;
        packetConstructor = packetTitleClass.getConstructor(ctorParams);

        Class<?> playerClass = Player.class;
        // This must come after packetTitleClass is resolved, since the method is looked up by a
        // parameter list that contains that class.
        String methodName = siteText5(methodSiteId, keyPartF ^ keyPartB);
        Class<?>[] methodParams = new Class[classArgCount];
        methodParams[classArgIndex] = packetTitleClass;
        // getMethod finds only public methods, including inherited ones. A missing method throws
        // NoSuchMethodException out of this constructor.
        titleMethod = playerClass.getMethod(methodName, methodParams);
    }

    /**
     * Same unchecked-rethrow trick as CallSiteLinker.pass, used by initTables.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    @Override
    public void clearTitle(Player player) {
        player.resetTitle();
    }

    @Override
    public void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // A null title or subtitle throws NullPointerException here. When both are empty, the
        // title is cleared and no packet is sent.
        if (title.isEmpty() && subtitle.isEmpty()) {
            clearTitle(player);
        } else {
            // An empty part is replaced with a text from siteText0 or siteText1, so the packet
            // constructor always receives both strings.
            if (title.isEmpty()) {
                title = siteText0(siteArgA, siteKeyA ^ keyPartD);
            }
            if (subtitle.isEmpty()) {
                subtitle = siteText1(siteArgB, keyPartC ^ keyPartE);
            }

            // These locals copy the final fields, so a single packet is built and sent per call.
            try {
                Constructor<?> constructor = packetConstructor;
                Object[] constructorArgs = new Object[ctorArgCount];
                constructorArgs[titleArgIndex] = title;
                constructorArgs[subtitleArgIndex] = subtitle;
                constructorArgs[fadeInArgIndex] = fadeIn;
                constructorArgs[stayArgIndex] = stay;
                constructorArgs[fadeOutArgIndex] = fadeOut;
                // The boxed Integer arguments are unboxed by newInstance to match the three int
                // parameters.
                Object packet = constructor.newInstance(constructorArgs);
                Method method = titleMethod;
                Object[] methodArgs = new Object[invokeArgCount];
                methodArgs[packetArgIndex] = packet;
                // An exception thrown inside the invoked method arrives as
                // InvocationTargetException, a ReflectiveOperationException, so the catch below
                // handles it too.
                method.invoke(player, methodArgs);
            } catch (ReflectiveOperationException e) {
                // The message is a prefix text, then the player's name, then a suffix text. The
                // original exception is kept as the cause.
                throw new RuntimeException(siteText2(errorSiteArg, errorSiteKey) + player.getName() + siteText3(suffixSiteArg, keyPartH ^ suffixKey), e);
            }
        }
    }

    private static String siteText0(int arg, long key) {
        // Links lazily. The first call bootstraps through c and fills slot 0, and later calls
        // reuse the slot's CallSite or rethrow its stored error.
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        LinkageError potentialLambdaError;
        if (linker == null) {
            try {
                // The name string reaches c only for its failure message. Linking is checked
                // against stringSiteType, (int,long)String, the same shape as method a.
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError err) {
                potentialLambdaError = err;
                linker = CallSiteLinker.keep(0, null, potentialLambdaError);
            }
        }
        try {
            // invokeExact needs the call-site shape exactly: an int and a long in, with the result
            // cast to String. Any other argument types would throw WrongMethodTypeException.
            return(String)((CallSite)linker.get()).getTarget().invokeExact(arg, key);
        } catch (Throwable throwable) {
            // Throwables from decryption, checked ones included, are rethrown unchanged through
            // pass.
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to c, which is shared by all six siteText methods.
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        LinkageError potentialLambdaError;
        if (linker == null) {
            try {
                // Reflective lookup failures are converted by failure into LinkageErrors before
                // caching, so get() rethrows an Error.
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ReflectiveTitleSender.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                potentialLambdaError = CallSiteLinker.failure(ex);
                linker = CallSiteLinker.keep(1, null, potentialLambdaError);
            } catch (LinkageError err) {
                potentialLambdaError = err;
                linker = CallSiteLinker.keep(1, null, potentialLambdaError);
            }
        }
        return (MethodHandle) linker.get();
    }
    /**
     * This is the (Lookup, String, MethodType)Object signature that c declares. findStatic needs
     * that exact type.
     */
    private static final MethodType bootstrapType() {
        Class<?>[] arrayOfClass = new Class[3];
        arrayOfClass[0] = MethodHandles.Lookup.class;
        arrayOfClass[1] = String.class;
        arrayOfClass[2] = MethodType.class;
        return MethodType.methodType(Object.class, arrayOfClass);
    }

    /**
     * The shared shape of the six siteText methods and of a.
     */
    private static final MethodType stringSiteType() {
        Class<?>[] arrayOfClass = new Class[2];
        arrayOfClass[0] = int.class;
        arrayOfClass[1] = long.class;
        return MethodType.methodType(String.class, arrayOfClass);
    }

    private static String siteText1(int arg, long key) {
        // Same linking scheme as siteText0, using slot 2. It supplies the fallback text for an
        // empty subtitle.
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        LinkageError potentialLambdaError;
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError err) {
                potentialLambdaError = err;
                linker = CallSiteLinker.keep(2, null, potentialLambdaError);
            }
        }
        try {
            return(String)((CallSite)linker.get()).getTarget().invokeExact(arg, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String siteText2(int arg, long key) {
        // Uses slot 3, and supplies the prefix of the sendTitle error message.
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        LinkageError potentialLambdaError;
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            } catch (LinkageError err) {
                potentialLambdaError = err;
                linker = CallSiteLinker.keep(3, null, potentialLambdaError);
            }
        }
        try {
            return(String)((CallSite)linker.get()).getTarget().invokeExact(arg, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String siteText3(int arg, long key) {
        // Uses slot 4, and supplies the text that follows the player's name in that message.
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        LinkageError potentialLambdaError;
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            } catch (LinkageError err) {
                potentialLambdaError = err;
                linker = CallSiteLinker.keep(4, null, potentialLambdaError);
            }
        }
        try {
            return(String)((CallSite)linker.get()).getTarget().invokeExact(arg, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String siteText4(int arg, long key) {
        // Passes the same name string as siteText0 but keeps its own slot 5, so it is linked and
        // cached separately.
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        LinkageError potentialLambdaError;
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError err) {
                potentialLambdaError = err;
                linker = CallSiteLinker.keep(5, null, potentialLambdaError);
            }
        }
        try {
            return(String)((CallSite)linker.get()).getTarget().invokeExact(arg, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String siteText5(int arg, long key) {
        // Uses slot 6, and supplies the Player method name looked up in the constructor.
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        LinkageError potentialLambdaError;
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError err) {
                potentialLambdaError = err;
                linker = CallSiteLinker.keep(6, null, potentialLambdaError);
            }
        }
        try {
            return(String)((CallSite)linker.get()).getTarget().invokeExact(arg, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }
}
