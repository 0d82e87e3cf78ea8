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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ConnectionTarget {

    private static String[] decodedStrings;

    private final String host;

    private final int port;

    private final String token;

    private final String secret;

    private final String identifier;

    private final Properties properties;

    public static ConnectionTarget create(String host, int port, String token, String secret, String identifier, Properties properties) {
        return new ConnectionTarget(host, port, token, secret, identifier, properties);
    }

    public static ConnectionTarget parse(String destination, String token, String secret, String identifier, Properties properties, int defaultPort) {
        String[] targetParts = destination.split(String.valueOf(linkSite0(splitMask, keySeedB ^ timeSeedA)));
        int port;
        try {
            port = targetParts.length > minPartCount ? Integer.parseInt(targetParts[portPartIndex]) : defaultPort;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(linkSite1(formatErrorIndex, timeSeedC ^ keyHigh) + targetParts[invalidPartIndex]);
        }
        String host = targetParts.length > 0 ? targetParts[hostPartIndex] : destination;
        return create(host, port, token, secret, identifier, properties);
    }

    private ConnectionTarget(String host, int port, String token, String secret, String identifier, Properties properties) {
        if (host == null || host.isEmpty()) throw new IllegalArgumentException(linkSite6(emptyHostMask, keyLow ^ keySeedC));
        if (port <= 0 || port > maxPort) throw new IllegalArgumentException(linkSite5(portErrorIndex & portErrorMask, portSeed) + port);
        if (token == null || token.isEmpty()) throw new IllegalArgumentException(linkSite4(hostErrorOffset & hostErrorMask, seedHigh));
        if (secret == null) throw new IllegalArgumentException(linkSite2(portMaskB & portErrorMaskB, timeSeedB));
        if (identifier == null) throw new IllegalArgumentException(linkSite3(portSeedA, seedD));

        this.host = host;
        this.port = port;
        this.token = token;
        this.secret = secret;
        this.identifier = identifier;
        this.properties = properties;
    }

    // Decrypts the encoded string at the given index once and caches it; looked up by name from c().
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 'A' ^ 0x8f2de65a42ca32eeL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (59 + 9), (byte) (31 + 38), (byte) (44 + 39),
                        (byte) (17 + 30), (byte) (19 + 48), (byte) (63 + 3), (byte) (56 + 11), 47, (byte) (22 + 58),
                        (byte) (42 + 33), (byte) (42 + 25), (byte) (41 + 42), (byte) (18 + 35), (byte) (58 + 22),
                        (byte) (91 + 6), (byte) (3 + 97), (byte) (55 + 45), (byte) (65 + 40), (byte) (47 + 63), 103},
                        StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrors.decipher("\u04ff\u050c\u050b\u04ce\u050e\u050a\u0505\u050e\u0519\u0508\u04d5\u0508\u0516\u051d\u0513\u050d\u051b\u0521\u04dd\u086d\u086d\u085a\u0873\u084e\u0867\u0867\u087e\u086c\u086e\u086e\u087c\u085b\u0876",
                        (byte) 77, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (key << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static String[] encodedStrings;
    private static long keyBits;
    private static void initStrings() {
        try {
            keyBits = -9067355046380319505L;
            long key = keyBits ^ 0x8f2de65a42ca32eeL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (61 + 8), (byte) (75 + 8),
                    (byte) (33 + 14), (byte) (30 + 37), (byte) (42 + 24), (byte) (63 + 4), (byte) (13 + 34),
                    (byte) (47 + 33), (byte) (62 + 13), (byte) (9 + 58), (byte) (11 + 72), (byte) (24 + 29),
                    (byte) (25 + 55), (byte) (87 + 10), (byte) (23 + 77), (byte) (7 + 93), (byte) (76 + 29),
                    (byte) (8 + 102), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (28 + 40),
                    (byte) (26 + 43), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (key << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = CipherTextDecoderOne.unscramble("\u01b1\u0171\u01a8\u018f\u017a\u01b2\u0198\u01b0\u01b7\u018b\u01a3\u01bf\u01be\u0192\u019f\u0195\u01a9\u01c6\u0184\u01c1\u01ba\u0199\u01cd\u01ac\u0192\u01b4\u018c\u0194\u018d\u01cf\u01b3\u01a5\u01d6\u01b0\u01dc\u01a7\u01c7\u01dd\u01b3\u01d6\u01de\u01dc\u01b4\u01a9", (byte) 97, 65);
                        encodedStrings[1] = ConfigTextDecoder.decode("\u0563\u0576\u0553\u0553\u0587\u0577\u0576\u059c\u0577\u058d\u0570\u057e\u0583\u058d\u055f\u0595\u058e\u0567\u059f\u0563\u05a4\u0599\u0570\u0571", (byte) 97, 69);
                        encodedStrings[2] = StringDecoder8.reveal("\u056e\u055f\u0582\u0550\u0592\u0559\u0589\u0577\u0566\u0579\u0571\u058d\u058b\u05a3\u0562\u0571\u0581\u05a3\u0585\u057e\u0563\u05a0\u058b\u057e\u057e\u059e\u056c\u05ac\u0570\u05b0\u05b4\u0574\u0597\u0577\u0577\u05b0\u05b0\u0596\u05b0\u0595\u05a7\u05a0\u057e\u05b5\u05c0\u05ad\u05bb\u059f\u0582\u05ba\u0585\u0586\u05b9\u05a3\u0590\u0591", (byte) 97, 70);
                        encodedStrings[3] = TextDecoderC.decipher("\u050e\u054b\u0511\u053c\u0512\u0533\u0554\u0516\u0546\u0551\u0513\u053b\u0525\u0536\u0530\u052e\u0531\u0541\u0539\u0562\u0533\u055f\u053a\u0541\u0522\u055d\u0560\u053a\u056e\u0560\u052a\u052d\u0544\u052c\u052d\u0555\u053d\u0534\u0535\u0554\u0557\u0575\u0543\u0540", (byte) 97, 67);
                        encodedStrings[4] = StringDecoder8.unscramble("\u01ac\u01ad\u01ad\u01bb\u017a\u01b3\u0198\u019f\u01be\u01ba\u0190\u018d\u01a7\u01b4\u01a1\u01c3\u01a9\u01b9\u0186\u01ca\u01a7\u01bf\u01ba\u01ad\u01bf\u01ad\u01a8\u01c4\u01a1\u018d\u01d3\u01af\u01bb\u01ac\u018e\u01a9\u01dd\u01bc\u01bc\u01af\u01a1\u01b3\u01d6\u01a9", (byte) 97, 65);
                        encodedStrings[5] = StringDecoder7.decipher("\u0549\u054b\u054c\u0542\u0526\u0535\u0548\u0534\u0517\u053a\u0527\u0520", (byte) 97, 67);
                        encodedStrings[6] = StringDecoderC.decipher("\u051e\u0531\u050e\u050e\u0542\u0532\u0531\u0557\u0532\u0548\u052b\u0539\u053e\u0548\u051a\u0550\u0549\u0522\u055a\u051e\u055f\u0554\u052b\u052c", (byte) 97, 67);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder.reveal("\u058d\u054d\u0584\u056b\u0556\u058e\u0574\u058c\u0593\u0567\u057f\u059b\u059a\u056e\u057b\u0571\u0585\u05a2\u0560\u059d\u0596\u0575\u05a9\u0588\u056e\u0590\u0568\u0570\u0569\u05ab\u058f\u0581\u058d\u05b6\u056a\u05aa\u0576\u0571\u0594\u0591\u05be\u05be\u0595\u057a\u05a1\u058e\u057f\u05a4\u05bf\u05c7\u05bb\u05c0\u05b3\u05c9\u0590\u0591", (byte) 97, 70);
                        encodedStrings[1] = StringDecoderC.reveal("\u0563\u0576\u0553\u0553\u0587\u0577\u0576\u059c\u0577\u058d\u0570\u057f\u057a\u057b\u0597\u057e\u057b\u0567\u0583\u05a2\u0592\u057f\u057b\u0577\u0566\u056e\u05ab\u05a1\u0592\u0565\u05ad\u0575", (byte) 97, 70);
                        encodedStrings[2] = StringDecoderA3.reveal("\u056e\u055f\u0582\u0550\u0592\u0559\u0589\u0577\u0566\u0579\u0571\u058d\u058b\u05a3\u0562\u0571\u0581\u05a3\u0585\u057e\u0563\u05a0\u058b\u057e\u057e\u059e\u056c\u05ac\u0570\u05b0\u05b4\u0574\u0597\u0577\u0577\u05b0\u05b0\u0596\u05b0\u0595\u05a7\u05a0\u057d\u05b2\u05bb\u058f\u058c\u0577\u05c5\u059c\u0583\u0580\u059e\u05c9\u0590\u0591", (byte) 97, 70);
                        encodedStrings[3] = AuxiliaryDecoder.decipher("\u050e\u054b\u0511\u053c\u0512\u0533\u0554\u0516\u0546\u0551\u0513\u053b\u0525\u0536\u0530\u052e\u0531\u0541\u0539\u0562\u0533\u055f\u053a\u0541\u0522\u055d\u0560\u053a\u056e\u0560\u052a\u052d\u0542\u052e\u054a\u0554\u0543\u0557\u054e\u052f\u0561\u0533\u0569\u0540", (byte) 97, 67);
                        encodedStrings[4] = StringDecoderC.unmask("\u01ac\u01ad\u01ad\u01bb\u017a\u01b3\u0198\u019f\u01be\u01ba\u0190\u018d\u01a7\u01b4\u01a1\u01c3\u01a9\u01b9\u0186\u01ca\u01a7\u01bf\u01ba\u01ad\u01bf\u01ad\u01a8\u01c4\u01a1\u018d\u01d3\u01af\u01d8\u01b9\u01b5\u01bc\u01dc\u01d3\u01b2\u01b3\u01e3\u01cb\u01c0\u01a9", (byte) 97, 66);
                        encodedStrings[5] = SpareDecoder.decode("\u0585\u058f\u0595\u0555\u055a\u058e\u059d\u0570\u0595\u058b\u0570\u0565", (byte) 97, 69);
                        encodedStrings[6] = StringDecoderC.decipher("\u051e\u0531\u050e\u050e\u0542\u0532\u0531\u0557\u0532\u0548\u052d\u051a\u0525\u051e\u0556\u0553\u0537\u0563\u051d\u0564\u0533\u055d\u0559\u0542\u0554\u051c\u054a\u0543\u051f\u0545\u053d\u0563", (byte) 97, 67);
                        break;
                    case 2:
                        encodedStrings[0] = BackupDecoder.decipher("\u050d\u050d\u0521\u0524\u0532\u0556\u0537\u052d\u0545\u0558\u054d\u0545\u054f\u0549\u052f\u054f\u0531\u053f\u0533\u0562\u054f\u051c\u0545\u055c\u0569\u055a\u055b\u0523\u055c\u0540\u055a\u0561", (byte) 97, 67);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder8.unscramble("\u018d\u0191\u01a9\u0193\u01be\u01ba\u0188\u01c1\u019c\u0198\u01c5\u01bc\u01a3\u0179\u0181\u0181\u01b2\u01a4\u01b8\u01b5\u019b\u01bf\u01be\u0190\u01ad\u0191\u01c5\u01a4\u01c2\u01b5\u01b0\u01cf", (byte) 97, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static int hostErrorOffset = 67108864 >>> 25 | 67108864 << ~25 + 1;
    private static int hostErrorMask = -1 >>> 145 | -1 << -145;

    private static long seedHigh = Long.reverse(8445344457935705153L);

    private static int portMaskB = Integer.reverse(-1073741824);
    private static int portErrorMaskB = (-1 >>> 114 | -1 << ~114 + 1) & ~0;

    private static long timeSeedB = Long.reverse(8445344457935705153L);

    private static int portSeedA = Integer.reverse(536870912);

    private static long seedD = Long.reverse(8445344457935705153L);

    private static int emptyHostMask = (0 >>> 255 | 0 << -255) & ~0;

    private static int splitMask = (671088640 >>> 91 | 671088640 << -91) & ~0;

    private static long keySeedB = Long.reverse(-633912390843214783L);

    private static long timeSeedA = Long.reverse(-9079256848778919936L);

    private static int minPartCount = 2048 >>> 107 | 2048 << ~107 + 1;

    private static int portPartIndex = 8 >>> 35 | 8 << ~35 + 1;

    private static int formatErrorIndex = Integer.reverse(1610612736);

    private static long timeSeedC = Long.reverse(-633912390843214783L);

    private static long keyHigh = Long.reverse(-9079256848778919936L);

    private static int invalidPartIndex = Integer.reverse(Integer.MIN_VALUE);

    private static int hostPartIndex = Integer.reverse(0);

    private static long keyLow = Long.reverse(-633912390843214783L);

    private static long keySeedC = Long.reverse(-9079256848778919936L);

    private static int maxPort = Integer.reverse(-65536);
    private static int portErrorIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int portErrorMask = Integer.reverse(-1);

    private static long portSeed = Long.reverse(8445344457935705153L);

    private static int stringCount = (7168 >>> 106 | 7168 << -106) & ~0;

    private static int encodedCount = Integer.reverse(-536870912);

    static {
        decodedStrings = new String[stringCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    private static <E extends Throwable> RuntimeException rethrow(Throwable t) throws E { throw (E) t; }

    private static String linkSite1(int i, long z) {
        CallLinkage cell = CallLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(2, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, z);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String linkSite0(int i, long z) {
        CallLinkage cell = CallLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, z);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String linkSite3(int i, long z) {
        CallLinkage cell = CallLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(4, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, z);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String linkSite2(int i, long z) {
        CallLinkage cell = CallLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(3, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, z);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String linkSite5(int i, long z) {
        CallLinkage cell = CallLinkage.cells.get(6);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(6, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, z);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String linkSite4(int i, long z) {
        CallLinkage cell = CallLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(5, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, z);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String linkSite6(int i, long z) {
        CallLinkage cell = CallLinkage.cells.get(7);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(7, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, z);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    // Bootstrap that binds each call site to the string decryptor; looked up by name from linkHandle().
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionTarget.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder11.decode("\u0545\u0567\u0569\u0549\u056d\u058c\u0584\u059a\u0586\u0555\u0593\u0589\u0597\u0591\u055a\u057f\u05a1\u05a0\u0598\u059e\u0598\u056d", (byte) 97, 69), ConnectionTarget.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder.unmask("\u01a4\u01b1\u01b0\u0173\u01b3\u01af\u01aa\u01b3\u01be\u01ad\u017a\u01ad\u01bb\u01c2\u01b8\u01b2\u01c0\u01c6\u0182\u0512\u0512\u04ff\u0518\u04f3\u050c\u050c\u0523\u0511\u0513\u0513\u0521\u0500\u051b\u019c", (byte) 97, 66) + name + StringDecoderA3.decode("\u0557", (byte) 97, 69) + type.toString(), e);
        }
    }

    @Generated
    public String getIdentifier() {
        return identifier;
    }

    @Generated
    public int getPort() {
        return port;
    }

    @Generated
    public String getToken() {
        return token;
    }

    @Generated
    public String getSecret() {
        return secret;
    }

    @Generated
    public String getHost() {
        return host;
    }

    @Generated
    public Properties getProperties() {
        return properties;
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells
                = new AtomicReferenceArray<CallLinkage>(8);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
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
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        static <E extends Throwable> RuntimeException pass(Throwable t) throws E {
            throw (E) t;
        }
    }

    private static java.lang.invoke.MethodType decryptType() {
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, new Class<?>[]{int.class, long.class});
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
    }

    private static java.lang.invoke.MethodHandle linkHandle() {
        CallLinkage cell = CallLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(
                        ConnectionTarget.class,
                        new String(new byte[] { 99 }, StandardCharsets.UTF_8),
                        bootstrapType()), null);

            } catch (ReflectiveOperationException e) {
                cell = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                cell = CallLinkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

}
