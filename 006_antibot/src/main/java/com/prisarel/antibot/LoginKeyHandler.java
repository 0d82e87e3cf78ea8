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
import java.security.PublicKey;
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

public class LoginKeyHandler implements PacketListener {
    private final PublicKey publicKey;
    private final ObfuscatedConnectionHandler connection;

    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static int packetId;
    private static long seedB;
    private static long seedC;
    private static int argCount;

    static {
        // Static fields are initialized in order, and b() runs last because it fills
        // encryptedStrings, which must already be allocated. Int shifts use only the low five bits
        // of the count, so 96 and -96 both shift by 0 and tableSize is 4, matching the four slots
        // b() writes.
        packetId = 10240 >>> 235 | 10240 << ~235 + 1;
        argCount = Integer.reverse(0);
        lengthA = (0 >>> 212 | 0 << -212) & ~0;
        seedB = Long.reverse(-7246365543411714036L);
        seedC = Long.reverse(-6052837899185946624L);
        // This is a rotate right by 86 & 31 = 22 bits, so 2^22 becomes 1. decryptCall0 therefore
        // reads slot 1, which is below cacheSize.
        lengthB = (4194304 >>> 86 | 4194304 << ~86 + 1) & ~0;
        keyA = Long.reverse(3994619126505043980L);
        // Integer.reverse moves bit 30 to bit 1, giving 2, and maskB rotates -1 to -1. So maskA &
        // maskB is 2, and maskC & maskD is reverse(0xC0000000) & -1 = 3. The four decrypt calls
        // read slots 0 to 3.
        maskA = Integer.reverse(1073741824);
        maskB = -1 >>> 153 | -1 << ~153 + 1;
        keyB = Long.reverse(3994619126505043980L);
        maskC = Integer.reverse(-1073741824);
        maskD = Integer.reverse(-1);
        keyC = Long.reverse(3994619126505043980L);
        // Rotating right by 139 & 31 = 11 bits makes 8192 into 4. decryptedStrings must have a
        // slot for every index handed to a().
        cacheSize = 8192 >>> 139 | 8192 << ~139 + 1;
        tableSize = 4 >>> 96 | 4 << -96;
        decryptedStrings = new String[LoginKeyHandler.cacheSize];
        encryptedStrings = new String[LoginKeyHandler.tableSize];
        b();
    }

    // Bootstrap for the string call sites; looked up by its name "c"
    private static Object c(MethodHandles.Lookup callerClass, String invokedName, MethodType invokedType) {
        try {
            // Whatever invokedName says, every call site is bound to the same static method.
            // asType adapts the handle to the caller's type, so the invokeExact in the decryptCall
            // methods matches (int, long) String exactly.
            return new MutableCallSite(callerClass.findStatic(LoginKeyHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringCodec.decipher("\u00db\u00fd\u00ff\u00df\u0103\u0122\u011a\u0130\u011c\u00eb\u0129\u011f\u012d\u0127\u00f0\u0115\u0137\u0136\u012e\u0134\u012e\u0103",
                                    (byte) 26, 66),
                            LoginKeyHandler.class.getClassLoader())).asType(invokedType));
        } catch (Exception e) {
            // The name and type of the call site go into the message, so a failed link can be
            // traced to its call site.
            throw new RuntimeException(TextCodec.unmask(
                    "\u0466\u0473\u0472\u0435\u0475\u0471\u046c\u0475\u0480\u046f\u043c\u046f\u047d\u0484\u047a\u0474\u0482\u0488\u0444\u07b6\u07dc\u07d2\u07cb\u07de\u07cf\u07d2\u07d5\u0458",
                    (byte) 26, 68) + invokedName + SymbolCodec.unscramble("\u00ed", (byte) 26, 65) + invokedType.toString(), e);
        }
    }

    // Decrypts and caches a string; looked up by its name "a" from c()
    private static String a(int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The int argument selects the slot, and the long argument only feeds the key. Different
        // seeds for the same index still return whatever the first call cached.
        long code = seed ^ 0x35L ^ 0xe245c97ab67add23L;
        // Each slot is decrypted once and then served from the cache. Without a lock, two threads
        // can both decrypt a slot, but each writes the same result.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                String cipherCode = new String(new byte[]{(byte) (46 + 22), (byte) (28 + 41), (byte) (47 + 36), 47, (byte) (65 + 2), (byte) (66), (byte) (41 + 26), (byte) (41 + 6), (byte) (80), (byte) (22 + 53), (byte) (67), (byte) (62 + 21), (byte) (44 + 9), (byte) (35 + 45), (byte) (18 + 79), (byte) (69 + 31), (byte) (34 + 66), (byte) (59 + 46), (byte) (52 + 58), (byte) (39 + 64)}, StandardCharsets.UTF_8);
                cipher = Cipher.getInstance(cipherCode);
                String algorithmParams = new String(new byte[]{(byte) (55 + 13), (byte) (69), (byte) (78 + 5)}, StandardCharsets.UTF_8);
                keyFactory = SecretKeyFactory.getInstance(algorithmParams);
            } catch (Exception e) {
                throw new RuntimeException(MessageCodec.unmask(
                        "\u04f0\u04fd\u04fc\u04bf\u04ff\u04fb\u04f6\u04ff\u050a\u04f9\u04c6\u04f9\u0507\u050e\u0504\u04fe\u050c\u0512\u04ce\u0840\u0866\u085c\u0855\u0868\u0859\u085c\u085f",
                        (byte) 72, 68));
            }
            byte[] keyB = new byte[8];
            keyB[0] = (byte) (code >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Byte i is the i-th most significant byte of code (big-endian). For example,
                // 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}. DESKeySpec reads exactly
                // these first 8 bytes.
                keyB[i] = (byte) (code << i * 8 >>> 56);
            }
            byte[] iv = new byte[8];
            IvParameterSpec iv2 = new IvParameterSpec(iv);
            DESKeySpec keySpec = new DESKeySpec(keyB);
            SecretKey key = keyFactory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, key, iv2);
            // The stored text must be Base64 and must decrypt under a key built from the same
            // seed. Otherwise this throws, and the slot stays null.
            String str = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
            decryptedStrings[index] = str;
        }
        return decryptedStrings[index];
    }

    @Override
    public LoginState getSessionInfo() {
        // This handler always reports the DEFAULT state.
        return LoginState.DEFAULT;
    }

    @Override
    public void onDisconnect() {
        // argCount is Integer.reverse(0) = 0, so settings are built from an empty array. packetId
        // is 10240 rotated right by 11 bits, which is 5.
        connection.getConnection().sendPacket(new IdNamePacket(packetId, GuardSettings.settings.build(new Object[argCount])));
    }

    public LoginKeyHandler(PublicKey publicKey, ObfuscatedConnectionHandler connection) {
        this.publicKey = publicKey;
        this.connection = connection;
    }

    private static long seedA;
    private static long keyA;
    private static int lengthA;
    private static long keyB;
    private static int lengthB;
    private static int maskA;
    private static int maskB;
    private static long keyC;
    private static int maskC;
    private static int maskD;

    private static int cacheSize;
    private static int tableSize;

    private static void b() {
        try {
            // The key is derived from this constant exactly as in a(). The slots are filled here,
            // before any decrypt call can read them.
            seedA = 3467219786008491737L;
            final long code = seedA ^ 0xe245c97ab67add23L;
            String cipherCode = new String(new byte[]{68, (byte) (11 + 58), (byte) (75 + 8), 47, (byte) (52 + 15), (byte) (55 + 11), (byte) (36 + 31), (byte) (29 + 18), (byte) (12 + 68), (byte) (5 + 70), (byte) (56 + 11), (byte) (33 + 50), (byte) (26 + 27), (byte) (10 + 70), (byte) (29 + 68), (byte) (41 + 59), (byte) (58 + 42), (byte) (58 + 47), (byte) (29 + 81), (byte) (72 + 31)}, StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance(cipherCode);
            String algorithmParams = new String(new byte[]{68, (byte) (69), (byte) (24 + 59)}, StandardCharsets.UTF_8);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithmParams);
            byte[] keyB = new byte[8];
            keyB[0] = (byte) (code >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyB[i] = (byte) (code << i * 8 >>> 56);
            }
            byte[] iv = new byte[8];
            IvParameterSpec iv2 = new IvParameterSpec(iv);
            DESKeySpec keySpec = new DESKeySpec(keyB);
            SecretKey key = keyFactory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, key, iv2);
            int size = 1;
            // Only steps below size run, and each case writes only into slots 0 to 3.
            for(int step = 0; step < size; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = PayloadCodec.unmask("\u050a\u0518\u051e\u0503\u053f\u0522\u054c\u051e\u0550\u0511\u0550\u0523\u0532\u0547\u051b\u0554\u055b\u054f\u051a\u053a\u051e\u0532\u0542\u051c\u0526\u0553\u0569\u0532\u0568\u0568\u0566\u0539\u055c\u056e\u0565\u0531\u054b\u0540\u0566\u0542\u0562\u0541\u0569\u0533\u0548\u056d\u056b\u0554\u055c\u057d\u053b\u0538\u0579\u0572\u0557\u0580\u053e\u056f\u0562\u0558\u057d\u0554\u0548\u054c",(byte)96, 68);
                        encryptedStrings[1] = LiteralCodec.decode("\u0546\u0518\u053e\u0527\u051a\u0505\u0521\u0554\u0526\u0513\u0557\u054b\u0545\u0543\u055a\u0535\u0534\u054e\u0536\u0540\u055b\u054d\u0550\u0560\u0547\u053e\u0554\u0562\u0568\u0542\u0522\u054b",(byte)96, 67);
                        encryptedStrings[2] = MessageCodec.restore("\u054d\u056c\u0591\u0565\u0577\u0585\u056e\u0566\u056b\u059d\u059f\u0571\u057d\u0579\u0572\u055d\u0557\u0571\u0597\u0579\u058a\u0598\u056f\u0570",(byte)96, 70);
                        encryptedStrings[3] = SymbolCodec.decode("\u0547\u0537\u051b\u053f\u0512\u0541\u051e\u0531\u0536\u0522\u0534\u051d",(byte)96, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = ConstantCodec.reveal("\u0551\u055f\u0565\u054a\u0586\u0569\u0593\u0565\u0597\u0558\u0597\u056a\u0579\u058e\u0562\u059b\u05a2\u0596\u0561\u0581\u0565\u0579\u0589\u0563\u056d\u059a\u05b0\u0579\u05af\u05af\u05ad\u0580\u05a3\u05b5\u05ac\u0578\u0592\u0587\u05ad\u0589\u05a9\u0588\u05b0\u057a\u058f\u05b4\u05b2\u059b\u05a3\u05c4\u0582\u057f\u05c0\u05ba\u059a\u0598\u057f\u05a4\u05c7\u058f\u058f\u05a3\u059c\u0592\u05a8\u05c8\u0596\u05a7\u058f\u05c3\u05c6\u05d5\u0599\u05bf\u05d1\u05a4", (byte)96, 69);
                        encryptedStrings[1] = TextCodec.restore("\u058d\u055f\u0585\u056e\u0561\u054c\u0568\u059b\u056d\u055a\u059e\u0592\u058c\u058a\u05a1\u057c\u057b\u0595\u057d\u0587\u05a2\u0597\u05a5\u0582\u05a8\u0597\u0579\u0599\u0586\u0591\u0580\u058a",(byte)96, 70);
                        encryptedStrings[2] = ResourceCodec.reveal("\u054d\u056c\u0591\u0565\u0577\u0585\u056e\u0566\u056b\u059d\u059f\u0559\u0574\u0597\u059a\u0579\u055f\u059b\u0597\u0588\u0581\u0582\u056f\u0570",(byte)96, 69);
                        encryptedStrings[3] = LiteralCodec.restore("\u058d\u0562\u0568\u0573\u058f\u058e\u056d\u0557\u0585\u0586\u0573\u0564",(byte)96, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = ConstantCodec.unmask("\u053d\u051f\u0508\u0507\u052e\u0521\u0522\u0523\u0532\u0538\u054b\u0513\u052c\u052b\u0514\u0527\u0516\u0511\u0549\u052e\u054f\u0561\u0528\u0529",(byte)96, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = PayloadCodec.unmask("\u0506\u0542\u053d\u0531\u054c\u054d\u052e\u0528\u0528\u0512\u0531\u0534\u0549\u0528\u0530\u0516\u0531\u054e\u053f\u055e\u051a\u0561\u0528\u0529",(byte)96, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure, checked exceptions included, propagates from the static initializer
            // unchanged.
            throw rethrow(throwable);
        }
    }

    @Override
    public void handleEvent(Packet2 packet) {
        // A login request passes the connection on to a SecureHandshakeHandler that holds the same
        // public key.
        if (packet instanceof LoginRequestPacket) {
            connection.register(new SecureHandshakeHandler(publicKey, connection));
        } else if (packet instanceof ModeNameMessage) {
            ModeNameMessage textPacket = (ModeNameMessage) packet;
            AntiBotLogger.log(decryptCall3(lengthA, seedB ^ seedC) + textPacket.getText());
        } else {
            // Any other packet type is rejected. getCanonicalName returns null for anonymous and
            // local classes, so the message may then contain "null".
            throw new IllegalArgumentException(decryptCall0(lengthB, keyA) + packet.getClass().getCanonicalName() + decryptCall1(maskA & maskB, keyB) + getSessionInfo() + decryptCall2(maskC & maskD, keyC));
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable escape without being declared. The
        // RuntimeException return type lets callers write "throw rethrow(t)", but the method never
        // returns.
        throw (T) thrown;
    }

    private static String decryptCall0(int param0, long param1) {
        // Linking is lazy: the first call bootstraps the site, and later calls reuse cell 0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            // invokeExact requires the static types (int, long) String exactly, which is why the
            // result is cast and the arguments are not widened.
            return (String) site.getTarget().invokeExact(param0, param1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LoginKeyHandler.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?> decryptParam0 = MethodHandles.Lookup.class;
        Class<?> decryptParam1 = String.class;
        Class<?> decryptParam2 = MethodType.class;
        return MethodType.methodType(Object.class, decryptParam0, decryptParam1, decryptParam2);
    }

    private static MethodType decryptType() {
        Class<?> param0 = int.class;
        Class<?> param1 = long.class;
        return MethodType.methodType(String.class, param0, param1);
    }

    private static String decryptCall1(int param0, long param1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(param0, param1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptCall2(int param0, long param1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(param0, param1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptCall3(int param0, long param1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(param0, param1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cells 0, 2, 3 and 4 hold the call sites for decryptCall0 to decryptCall3, and cell 1 holds
     * the bootstrap handle. Each cell is set at most once.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins, and later racers get its value back, so every thread links to
            // the same call site. A cached failure is also permanent: later calls rethrow the same
            // error without retrying.
            CallSiteLinkage.cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed link is replayed on every use instead of being retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object call = bootstrap.invokeWithArguments(arguments);
                // The bootstrap must return a CallSite whose target type equals the type it was
                // asked for, arguments[2]. Errors pass through unchanged, and other throwables
                // become BootstrapMethodError.
                if (!(call instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) call).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return call;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap needs at least two parameters, and the first must be a Lookup. The
                // result is converted to the class given in arguments[2] through an identity
                // handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned as is. Otherwise the exception type is
            // mapped to the matching error, with IncompatibleClassChangeError as the fallback.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) (thrown.getCause());
            } else {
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

                // The cause is the root cause if there is one, otherwise the reflective exception
                // itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same unchecked rethrow as rethrow(), so exceptions from the call target reach the caller
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
