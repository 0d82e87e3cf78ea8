package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;
import com.prisarel.antibot.lib.hikari.HikariDataSource;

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
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ConnectionPoolWrapper {

    private static long cipherKey;
    private static int decodedCount;
    private static int encodedCount;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static int decodeIndex = Integer.reverse(0);
    static {
        cipherKey = 6273175530236217608L;
        decodedCount = 1 >>> 63 | 1 << ~63 + 1;
        encodedCount = (134217728 >>> 250 | 134217728 << ~250 + 1) & ~0;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        ConnectionPoolWrapper.loadEncodedStrings();
    }
    private final HikariDataSource dataSource;

    public Connection getConnection() {
        try {
            try {
                return dataSource.getConnection();
            } catch (Exception ex) {
                throw new SQLException(connectionErrorMessage(stringIndexBase & mask, keyMaterial), ex);
            }
        } catch (Throwable t) {
            throw throwsMethod(t);
        }
    }

    public ConnectionPoolWrapper(HikariConfig config) {
        dataSource = new HikariDataSource(config);
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand
    private static void loadEncodedStrings() {
        try {
            long keyBits = cipherKey ^ 0xb77198de234242d0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {(byte) (44 + 24), (byte) (50 + 19), (byte) (69 + 14), (byte) (45 + 2), (byte) (50 + 17), (byte) (4 + 62),
                    (byte) (32 + 35), (byte) (15 + 32), 80, (byte) (40 + 35), (byte) (63 + 4), (byte) (23 + 60), (byte) (11 + 42), (byte) (34 + 46), 97,
                    (byte) (54 + 46), (byte) (62 + 38), (byte) (95 + 10), (byte) (84 + 26), (byte) (72 + 31)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {68, (byte) (40 + 29), 83}, StandardCharsets.UTF_8));
            byte[] arr = new byte[8];
            arr[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) arr[i] = (byte) ((keyBits << i * 8) >>> 56);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(arr)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = EncodedTextDecoder.decode("\u0522\u0552\u0546\u0553\u051c\u054f\u051b\u052b\u055d\u052f\u0540\u0554\u0546\u0566\u0521\u0552\u0541\u056c\u053b\u0549\u0543\u053d\u054d\u052b\u0540\u056b\u0531\u054c\u054d\u0555\u0555\u0533\u057a\u056f\u057b\u0571\u0539\u0560\u0573\u0533\u054d\u053e\u053f\u0549",
                                (byte) 100, 67);
                        encodedStrings[1] = ResourceTextDecoder.decode("\u0550\u0550\u0559\u0577\u0588\u059e\u0594\u0597\u0599\u0597\u056f\u0577\u0574\u0576\u057e\u05a5\u0584\u0566\u058a\u0563\u0568\u05a2\u05a7\u059a\u05ac\u0586\u05b1\u059e\u0589\u0581\u0571\u0596\u05a9\u05aa\u0589\u05a7\u05b2\u0598\u0597\u0578\u058a\u05a3\u058d\u05c3\u0593\u05c7\u05a4\u05ba\u05b1\u05bc\u0586\u05a5\u05a2\u05ad\u05aa\u05a2\u05a1\u05a8\u05d4\u05b0\u05a4\u0592\u05c3\u05a5",
                                (byte) 100, 69);
                        break;
                    case 1:
                        encodedStrings[0] = HintStringDecoder.decode("\u0522\u0552\u0546\u0553\u051c\u054f\u051b\u052b\u055d\u052f\u0540\u0554\u0546\u0566\u0521\u0552\u0541\u056c\u053b\u0549\u0543\u053d\u054d\u052b\u0540\u056b\u0531\u054c\u054d\u0555\u0555\u0533\u0579\u0566\u0547\u054b\u0566\u055d\u0553\u0570\u055e\u053c\u054c\u0549",
                                (byte) 100, 67);
                        encodedStrings[1] = FallbackTextDecoder.decode("\u0550\u0550\u0559\u0577\u0588\u059e\u0594\u0597\u0599\u0597\u056f\u0577\u0574\u0576\u057e\u05a5\u0584\u0566\u058a\u0563\u0568\u05a2\u05a7\u059a\u05ac\u0586\u05b1\u059e\u0589\u0581\u0571\u0596\u05a9\u05aa\u0589\u05a7\u05b2\u0598\u0597\u0578\u058a\u05a3\u058d\u05c3\u0593\u05c7\u05a4\u05ba\u05b1\u05bc\u0586\u05a5\u05a2\u05af\u05bd\u05c3\u05a5\u05c2\u0592\u05d0\u05d2\u05ca\u059f\u058e\u058b\u05b4\u05c6\u05d4\u05be\u05d8\u05cb\u059c\u05c9\u059a\u059e\u05a8",
                                (byte) 100, 70);
                        break;
                    case 2:
                        encodedStrings[0] = DetailMessageDecoder.decode("\u019a\u0195\u0181\u01b3\u0181\u019b\u019e\u01a2\u0196\u01b4\u018a\u01ca\u01ad\u01ad\u01aa\u018c\u01b8\u01aa\u01ce\u01af\u01ce\u01b4\u01c4\u01c8\u0193\u01da\u0197\u019a\u01ce\u0196\u01a9\u019f",
                                (byte) 100, 65);
                        break;
                    case 4:
                        encodedStrings[0] = HintStringDecoder.decode("\u054f\u0551\u051b\u0553\u0549\u054a\u051a\u053e\u0555\u053b\u053a\u055b\u0546\u0568\u0535\u0525\u0553\u056c\u0526\u055a\u0569\u056d\u0534\u0535",
                                (byte) 100, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw throwsMethod(t);
        }
    }

    // Bootstrap that links each call site to the string decoder a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            Class<?> clazz = ConnectionPoolWrapper.class;
            MethodHandle decoderHandle = lookup.findStatic(clazz, new String(new byte[] {/*a*/ 97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(HintStringDecoder.decodeDescriptor("\u04ef\u0511\u0513\u04f3\u0517\u0536\u052e\u0544\u0530\u04ff\u053d\u0533\u0541\u053b\u0504\u0529\u054b\u054a\u0542\u0548\u0542\u0517", (byte) 11, 69), clazz.getClassLoader()));
            return new MutableCallSite(decoderHandle.asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(BootstrapErrorSuffix.decode("\u0439\u0446\u0445\u0408\u0448\u0444\u043f\u0448\u0453\u0442\u040f\u0442\u0450\u0457\u044d\u0447\u0455\u045b\u0417\u07ad\u07a1\u0794\u07a9\u079f\u078e\u07a0\u07a5\u07af\u07ad\u07ad\u07b8\u042f", (byte) 11, 67)
                    + name + BootstrapErrorSuffix.decodeFragment("\u0501", (byte) 11, 70) + type.toString(), ex);
        }
    }

    public void close() {
        if (dataSource.isClosed()) {
            throw new IllegalStateException(alreadyClosedMessage(decodeIndex, siteKeyBase ^ siteKeyMask));
        }
        dataSource.close();
    }

    // Lombok

    @Generated
    public HikariDataSource getDataSource() {
        return this.dataSource;
    }

    // Decoding
    private static long siteKeyBase = Long.reverse(1193707536651612394L);
    private static long siteKeyMask = Long.reverse(-7782220156096217088L);
    private static int stringIndexBase = 4096 >>> 172 | 4096 << -172;
    private static int mask = Integer.reverse(-1);
    private static long keyMaterial = Long.reverse(-8894355628658298646L);

    // Decrypts and caches the string at the given index; looked up by name from c(...)
    private static String a(int stringIndex, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyBits = key ^ 0x29L ^ 0xb77198de234242d0L;
        if (decodedStrings[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {(byte) (22 + 46), (byte) (47 + 22), (byte) (27 + 56), 47, (byte) (24 + 43), 66, (byte) (46 + 21),
                        (byte) (10 + 37), (byte) (42 + 38), (byte) (7 + 68), (byte) (42 + 25), (byte) (48 + 35), (byte) (18 + 35), (byte) (78 + 2), (byte) (92 + 5),
                        (byte) (37 + 63), (byte) (18 + 82), (byte) (31 + 74), (byte) (32 + 78), (byte) (88 + 15)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {(byte) (63 + 5), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ConfigStringDecoder.decode("\u0196\u01a3\u01a2\u0165\u01a5\u01a1\u019c\u01a5\u01b0\u019f\u016c\u019f\u01ad\u01b4\u01aa\u01a4\u01b2\u01b8\u0174\u050a\u04fe\u04f1\u0506\u04fc\u04eb\u04fd\u0502\u050c\u050a\u050a\u0515", (byte) 90, 65));
            }
            byte[] arr = new byte[8];
            arr[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) arr[i] = (byte) ((keyBits << i * 8) >>> 56);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(arr)), new IvParameterSpec(new byte[8]));
            decodedStrings[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringIndex])), StandardCharsets.UTF_8);
        }
        return decodedStrings[stringIndex];
    }

    private static <T extends Throwable> RuntimeException throwsMethod(final Throwable exception) throws T {
        throw (T) exception;
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object callSite, LinkageError bootstrapFailure) {
            this.value = callSite;
            this.error = bootstrapFailure;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object linked = bootstrap.invokeWithArguments(arguments);
                if (!(linked instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) linked).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class<?>) arguments[2]);
                return identity.invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
            LinkageError note = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) note = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) note = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) note = new NoSuchFieldError(failure.getMessage());
            note.initCause(failure.getCause() == null ? failure : failure.getCause());
            return note;
        }

        static RuntimeException pass(Throwable failure) {
            return throwsMethod(failure);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached != null) return (MethodHandle) cached.get();
        try {
            CallSiteLinkage linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ConnectionPoolWrapper.class, "c", bootstrapType()), null);
            return (MethodHandle) linked.get();
        } catch (ReflectiveOperationException failure) {
            CallSiteLinkage linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            return (MethodHandle) linked.get();
        } catch (LinkageError failure) {
            CallSiteLinkage linked = CallSiteLinkage.keep(1, null, failure);
            return (MethodHandle) linked.get();
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String connectionErrorMessage(int stringIndex, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                Object linked = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType());
                cached = CallSiteLinkage.keep(0, linked, null);
            } catch (LinkageError failure) {
                cached = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(stringIndex, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String alreadyClosedMessage(int stringIndex, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                Object linked = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType());
                cached = CallSiteLinkage.keep(2, linked, null);
            } catch (LinkageError failure) {
                cached = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(stringIndex, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }
}
