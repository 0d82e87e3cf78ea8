/*
 * Opens JDBC connections to a file-backed database through a driver class that the constructor
 * loads from a plugin class loader and that is then used only via reflection. The constructor
 * picks one of two public constructor signatures from the DriverKind, and openConnection later
 * fills an argument array laid out for that same signature. Text values such as the driver class
 * name, URL prefix and directory error message come from helpers that each link a MutableCallSite
 * through the bootstrap method c and cache it, or its linkage error, in one slot of Linkage.cells.
 * The static initializer fills encodedStrings with base64 ciphertext, and a decrypts an entry on
 * first request and caches the plaintext in decodedStrings.
 */
package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ReflectiveConnectionFactory extends AbstractConnectionProvider {
    // Obfuscated array sizes, indexes and seeds
    private static int singleArrayLength = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Shift distances on an int use only their low five bits, so counts such as 181 or -181 act
     * modulo 32; each field is a fixed constant computed once at class initialization.
     */
    private static int zeroIndex = 0 >>> 181 | 0 << -181;
    private static int nameMaskA = 0 >>> 218 | 0 << ~218 + 1;
    private static int nameMaskB = -1 >>> 210 | -1 << ~210 + 1;
    /**
     * The long seeds reach the string helpers either directly or XORed in pairs, as cipherSeed ^
     * keyHigh does in openConnection.
     */
    private static long classNameSeed = Long.reverse(-6172741067614004719L);
    private static int classArrayLength = Integer.reverse(1073741824);
    private static int paramIndexB = Integer.reverse(0);
    private static int paramIndexF = 256 >>> 72 | 256 << ~72 + 1;
    private static int paramArrayLength = (-2147483646 >>> 159 | -2147483646 << ~159 + 1) & ~0;
    private static int paramIndexD = Integer.reverse(0);
    private static int paramIndexG = (1073741824 >>> 254 | 1073741824 << ~254 + 1) & ~0;
    private static int paramIndex5 = 536870912 >>> 156 | 536870912 << -156;
    private static int paramIndexE = 201326592 >>> 186 | 201326592 << -186;
    private static int paramIndexC = 536870912 >>> 59 | 536870912 << -59;
    private static int errorMaskB = Integer.reverse(Integer.MIN_VALUE);
    private static int errorMask = (-1 >>> 20 | -1 << ~20 + 1) & ~0;
    private static long errorSeed = Long.reverse(-6172741067614004719L);
    private static int errorLengthSeed = Integer.reverse(1073741824);
    private static long secretSeed = Long.reverse(-6028625879538148847L);
    private static long keyConst = Long.reverse(432345564227567616L);
    private static int urlMask = (12288 >>> 44 | 12288 << ~44 + 1) & ~0;
    private static long cipherSeed = Long.reverse(-6028625879538148847L);
    private static long keyHigh = Long.reverse(432345564227567616L);
    private static int argsLengthA = Integer.reverse(1073741824);
    private static int argIndexA = (0 >>> 149 | 0 << -149) & ~0;
    private static int propsArgIndex = 1024 >>> 42 | 1024 << ~42 + 1;
    private static int argsLengthB = Integer.reverse(-1610612736);
    private static int argIndexB = Integer.reverse(0);
    private static int argIndexC = 131072 >>> 177 | 131072 << -177;
    private static int argIndexNullA = (8192 >>> 12 | 8192 << ~12 + 1) & ~0;
    private static int argIndexNullB = Integer.reverse(-1073741824);
    private static int flagArgIndex = (1024 >>> 8 | 1024 << ~8 + 1) & ~0;
    private static int flagValue = Integer.reverse(0);
    private static int decodedCount = (268435456 >>> 26 | 268435456 << ~26 + 1) & ~0;
    private static int encodedCount = Integer.reverse(536870912);
    /**
     * These are parallel caches indexed by the int argument of a: encodedStrings holds the
     * ciphertext, decodedStrings the plaintext, and null there means not yet decrypted.
     */
    private static String[] decodedStrings = new String[decodedCount];
    private static String[] encodedStrings = new String[encodedCount];
    /**
     * Set inside initEncodedStrings and XORed there with a fixed constant to form that method's
     * key.
     */
    private static long cipherKey;
    /**
     * Chooses both the constructor signature looked up and the argument layout openConnection
     * builds, so the two branches must stay in step.
     */
    private final DriverKind driverKind;
    /**
     * Looked up once by parameter types in the constructor and reused for every connection.
     */
    private final Constructor<?> connectionConstructor;
    /**
     * Captured at construction, so later working-directory changes do not alter the URL.
     */
    private final String absolutePath;
    private final Properties properties;

    static {
        // Must run before any helper reaches a, since a decodes encodedStrings and would find
        // nothing stored there otherwise.
        initEncodedStrings();
    }

    @Override
    protected Connection openConnection() throws SQLException {
        try {
            // The URL is a decoded prefix followed by the database file's absolute path; the
            // prefix is linked and decrypted on first use and cached afterward.
            String url = urlPrefixString(urlMask, cipherSeed ^ keyHigh) + this.absolutePath;
            // Legacy drivers take (url, properties); the others take five arguments
            if (this.driverKind == DriverKind.LEGACY) {
                Constructor constructor = this.connectionConstructor;
                // Slots must follow the (String, Properties) order chosen in the constructor;
                // newInstance checks count and types at call time and throws
                // IllegalArgumentException, which is not caught below, on a mismatch.
                Object[] args = new Object[argsLengthA];
                args[argIndexA] = url;
                args[propsArgIndex] = this.properties;
                return (Connection) constructor.newInstance(args);
            }
            Constructor extendedConstructor = this.connectionConstructor;
            Object[] extendedArgs = new Object[argsLengthB];
            extendedArgs[argIndexB] = url;
            extendedArgs[argIndexC] = this.properties;
            // These two slots are passed as null.
            extendedArgs[argIndexNullA] = null;
            extendedArgs[argIndexNullB] = null;
            // Autoboxed to Boolean, which newInstance unboxes for the primitive boolean parameter;
            // true only when flagValue is nonzero.
            extendedArgs[flagArgIndex] = flagValue != 0;
            return (Connection) extendedConstructor.newInstance(extendedArgs);
        } catch (ReflectiveOperationException e) {
            // newInstance reports a throwing driver constructor as InvocationTargetException, so
            // an SQLException raised by the driver is unwrapped and rethrown as itself; every
            // other reflective failure becomes a RuntimeException.
            if (e.getCause() instanceof SQLException) {
                throw ((SQLException) e.getCause());
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    private ReflectiveConnectionFactory(DatabaseSpec<?> databaseSpec, DriverKind driverKind, Properties properties, File file) {
        // A one-slot array carrying driverKind.info is handed to createClassLoader, and the
        // resulting loader supplies the driver class.
        ClassStringFactory classStringFactory = databaseSpec.getClassLoaderFactory();
        ServerInfo2[] instanceList = new ServerInfo2[singleArrayLength];
        instanceList[zeroIndex] = driverKind.info;
        PluginClassLoader PluginClassLoader = classStringFactory.createClassLoader(instanceList);
        try {
            // The class name comes through the same cached call-site path as the URL prefix, using
            // cell 2 of Linkage.cells.
            Class loadClass = PluginClassLoader.loadClass(driverClassName(nameMaskA & nameMaskB, classNameSeed));
            if (driverKind == DriverKind.LEGACY) {
                // Types must line up slot for slot with the argument array openConnection builds
                // for this kind; getConstructor finds only public constructors and throws
                // NoSuchMethodException, wrapped below, when none matches.
                Class[] paramTypes = new Class[classArrayLength];
                paramTypes[paramIndexB] = String.class;
                paramTypes[paramIndexF] = Properties.class;
                this.connectionConstructor = loadClass.getConstructor(paramTypes);
            } else {
                Class[] extendedParamTypes = new Class[paramArrayLength];
                extendedParamTypes[paramIndexD] = String.class;
                extendedParamTypes[paramIndexG] = Properties.class;
                extendedParamTypes[paramIndex5] = String.class;
                extendedParamTypes[paramIndexE] = Object.class;
                // Boolean.TYPE is the primitive boolean class, so this matches a boolean
                // parameter, not a Boolean one.
                extendedParamTypes[paramIndexC] = Boolean.TYPE;
                this.connectionConstructor = loadClass.getConstructor(extendedParamTypes);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // Creating the parent directory here makes that failure surface at construction rather
        // than in openConnection; mkdirs returning false while the directory is still missing
        // aborts.
        File parentFile = file.getParentFile();
        if (!parentFile.exists() && !parentFile.mkdirs()) {
            // The message is a decoded prefix, the directory path and a decoded suffix, each from
            // its own Linkage cell.
            throw new RuntimeException(directoryErrorPrefix(errorMaskB & errorMask, errorSeed) + parentFile + directoryErrorSuffix(errorLengthSeed, secretSeed ^ keyConst));
        }
        // Fields are assigned only after every check passes; any earlier exception leaves no
        // instance.
        this.driverKind = driverKind;
        this.absolutePath = file.getAbsolutePath();
        this.properties = properties;
    }

    // Resolved by name from the bootstrap method c
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's seed with two fixed constants, so each index must be
        // requested with its matching seed; a wrong seed gives a different key and decryption
        // fails or yields other text.
        long key = seed ^ 0x60L ^ 0x84b8a000eca2c1a7L;
        // Only the first request for an index decrypts; later requests return the cached string
        // whatever seed they pass.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (56 + 12), (byte) (60 + 9), 83,
                        (byte) (9 + 38), (byte) (4 + 63), (byte) (25 + 41), (byte) (35 + 32), (byte) (36 + 11),
                        (byte) (24 + 56), (byte) (2 + 73), (byte) (17 + 50), (byte) (47 + 36), 53, (byte) (42 + 38),
                        (byte) (59 + 38), (byte) (88 + 12), (byte) (59 + 41), (byte) (16 + 89), (byte) (61 + 49),
                        (byte) (22 + 81)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (8 + 61), 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes unchecked, so callers see
                // only the declared key and block exceptions from the steps below.
                throw new RuntimeException(StringCipherG.decode("\u01a0\u01ad\u01ac\u016f\u01af\u01ab\u01a6\u01af\u01ba\u01a9\u0176\u01a9\u01b7\u01be\u01b4\u01ae\u01bc\u01c2\u017e\u0514\u0517\u050a\u051a\u04e8\u0506\u04f9\u050a\u051c\u051f\u051c", (byte) 95, 65));
            }
            // Spread the 64-bit key over eight bytes, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));
            // Byte i is the top eight bits after shifting the key left by 8*i; for key
            // 0x0102030405060708 this yields bytes 01 through 08 in order.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) ((key << (i * 8)) >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes the eight bytes as the key, and
            // every entry uses the same IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is base64 text, decoded to bytes, decrypted, then read as UTF-8
            // before caching.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public ConnectionPool2 getSource() {
        // Every instance reports the same shared constant, whatever its driver kind or file.
        return ConnectionPool2.DEFAULT;
    }

    private static void initEncodedStrings() {
        try {
            cipherKey = -8621184395331474891L;
            // The key is formed like the one in a, from a long XORed with a fixed constant, then
            // split into eight big-endian bytes below.
            long key = cipherKey ^ 0x84b8a000eca2c1a7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (21 + 47), (byte) (50 + 19),
                    (byte) (15 + 68), 47, (byte) (6 + 61), (byte) (49 + 17), (byte) (23 + 44), (byte) (11 + 36),
                    (byte) (53 + 27), (byte) (58 + 17), (byte) (32 + 35), (byte) (7 + 76), (byte) (28 + 25),
                    (byte) (26 + 54), (byte) (94 + 3), (byte) (92 + 8), (byte) (72 + 28), (byte) (26 + 79),
                    (byte) (34 + 76), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (8 + 61), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) ((key << (i * 8)) >>> 56));
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Each entry comes from a decoder helper given an escaped literal and two
                        // small arguments; the stored result is the base64 ciphertext a later
                        // decrypts.
                        encodedStrings[0] = StringCipherF.deobfuscate("\u0584\u0571\u0572\u0584\u0563\u0597\u0598\u0577\u059b\u0578\u058d\u055d\u059c\u0584\u057f\u055e\u0594\u05a6\u0578\u0596\u059b\u0567\u05ac\u05ad\u0586\u0579\u059e\u056d\u05a2\u05a0\u0591\u059d\u0582\u05ae\u05b5\u05a6\u0576\u05bc\u05bc\u05a8\u059d\u058f\u0577\u0585", (byte) 97, 70);
                        encodedStrings[1] = MessageDecoder.decode("\u0172\u0173\u01a9\u01a7\u017e\u01be\u01ad\u01b5\u01b9\u017c\u019a\u019f\u01ae\u01b3\u017f\u01a4\u01b6\u0197\u0186\u01bf\u01ab\u01af\u01bd\u01c4\u019f\u01d1\u01ce\u0195\u0190\u01b0\u01b6\u01c1\u01c8\u01c4\u01a5\u01d5\u01c6\u01d7\u01d3\u0199\u01ca\u0195\u01b8\u01a9", (byte) 97, 65);
                        encodedStrings[2] = MethodDescriptorDecoder.deobfuscate("\u054c\u0549\u054f\u0582\u0553\u0574\u056d\u0558\u0567\u059e\u058a\u0565", (byte) 97, 70);
                        encodedStrings[3] = StringCipherB3.reveal("\u0581\u054d\u0561\u0565\u056f\u0572\u0564\u0592\u055e\u0595\u057a\u0559\u0562\u05a1\u058c\u0562\u0587\u059d\u05a6\u0598\u0592\u0573\u0570\u0571", (byte) 97, 69);
                        break;
                    case 1:
                        encodedStrings[0] = StringCipherB.decrypt("\u01a8\u0195\u0196\u01a8\u0187\u01bb\u01bc\u019b\u01bf\u019c\u01b1\u0181\u01c0\u01a8\u01a3\u0182\u01b8\u01ca\u019c\u01ba\u01bf\u018b\u01d0\u01d1\u01aa\u019d\u01c2\u0191\u01c6\u01c4\u01b5\u01c1\u01da\u01d0\u0195\u01bc\u01d6\u019f\u01d2\u01c1\u01a0\u01d1\u01e2\u01a9", (byte) 97, 66);
                        encodedStrings[1] = StringCipherB.unmask("\u0509\u050a\u0540\u053e\u0515\u0555\u0544\u054c\u0550\u0513\u0531\u0536\u0545\u054a\u0516\u053b\u054d\u052e\u051d\u0556\u0542\u0546\u0554\u055b\u0536\u0568\u0565\u052c\u0527\u0547\u054d\u0558\u054c\u053d\u054c\u0573\u0545\u0564\u0537\u056c\u055a\u056f\u0575\u0540", (byte) 97, 68);
                        encodedStrings[2] = StringCipherD.unscramble("\u0542\u050c\u0532\u0510\u0546\u0552\u052b\u0520\u0526\u0550\u054d\u0520", (byte) 97, 67);
                        encodedStrings[3] = StringDecoderI.unscramble("\u053c\u0508\u051c\u0520\u052a\u052d\u051f\u054d\u0519\u0550\u0535\u0548\u0546\u054d\u054b\u0518\u0551\u0537\u055e\u0554\u0560\u053e\u052b\u052c", (byte) 97, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringCipherB.deobfuscate("\u0565\u056b\u0591\u058d\u0565\u0556\u057a\u0597\u055e\u0572\u0572\u0594\u0596\u0577\u0592\u05a4\u05a6\u0576\u05a1\u0588\u0581\u0574\u058c\u059c\u057c\u0577\u0588\u05ac\u05a7\u05ad\u059c\u0584", (byte) 97, 70);
                        break;
                    case 4:
                        encodedStrings[0] = MessageCipher.deobfuscate("\u0573\u0585\u056d\u054b\u0574\u0590\u0599\u0568\u056f\u0571\u057c\u0596\u0554\u0592\u05a1\u05a1\u059b\u055e\u0568\u0584\u0589\u0573\u0570\u0571", (byte) 97, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow passes the failure on unchanged, checked or not; the JVM wraps a non-Error
            // in ExceptionInInitializerError and the class then fails to initialize.
            throw rethrow(thrown);
        }
    }

    // Bootstrap method, looked up by name from bootstrapHandle()
    private static Object c(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        try {
            // Looks up a static method of this class by a fixed name and a decoded descriptor,
            // adapts it with asType to the caller's type and wraps it in a MutableCallSite; str
            // plays no part in the lookup.
            return new MutableCallSite(lookup.findStatic(ReflectiveConnectionFactory.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherG.unmask("\u03e6\u0408\u040a\u03ea\u040e\u042d\u0425\u043b\u0427\u03f6\u0434\u042a\u0438\u0432\u03fb\u0420\u0442\u0441\u0439\u043f\u0439\u040e", (byte) 3, 68), ReflectiveConnectionFactory.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // The message ends with the requested name and type; Linkage.site then wraps this
            // RuntimeException in a BootstrapMethodError.
            throw new RuntimeException(MessageDecoder.decode("\u00e8\u00f5\u00f4\u00b7\u00f7\u00f3\u00ee\u00f7\u0102\u00f1\u00be\u00f1\u00ff\u0106\u00fc\u00f6\u0104\u010a\u00c6\u045c\u045f\u0452\u0462\u0430\u044e\u0441\u0452\u0464\u0467\u0464\u00dd", (byte) 3, 65) + str + StringCipherB2.decode("\u00bf", (byte) 3, 65) + methodType.toString(), e);
        }
    }

    public static ReflectiveConnectionFactory create(DatabaseSpec<?> databaseSpec, DriverKind driverKind, File file, Properties properties) {
        // create takes file before properties, while the constructor takes them in the reverse
        // order.
        return new ReflectiveConnectionFactory(databaseSpec, driverKind, properties, file);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is while the compiler
        // sees no checked exception; the return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    private static String urlPrefixString(int p0, long p1) {
        // Cell 0 holds this helper's call site; the first call links it through the bootstrap
        // handle, and later calls reuse it or rethrow its cached LinkageError.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The name argument is only used in c's error message; the type passed is what
                // site checks against the call site's target type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static types to equal the target type exactly, which is
            // why p0 stays int, p1 long and the result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // Throwables from the target, such as the decryption exceptions, pass through
            // unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c, shared by all four string helpers, which call this before
        // their own cell is filled.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ReflectiveConnectionFactory.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into the matching LinkageError so it can
                // be cached and rethrown like any linkage failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches c's parameters and Object return type exactly, as findStatic requires.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptorType() {
        // (int, long) returning String, the type every string helper's call site must have,
        // checked in Linkage.site.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String driverClassName(int p0, long p1) {
        // Same pattern as urlPrefixString on cell 2; the distinct cell index keeps each helper's
        // call site separate.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String directoryErrorPrefix(int p0, long p1) {
        // Same pattern on cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String directoryErrorSuffix(int p0, long p1) {
        // Same pattern on cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches linked call sites or the linkage error per cell
    private static final class Linkage {
        /**
         * One slot for each index 0 to 4 used by the helpers above; a null slot means not yet
         * linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot, so when threads race the first
            // result wins and every caller returns that stored entry, not its own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is rethrown on each use, so a failed link is never retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Arguments are lookup, name and type in that order, so arguments[2] is the
                // requested MethodType.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A target type differing from the request is rejected here, before any
                // invokeExact runs against it.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors, including LinkageError subclasses, pass through; anything else is
                // wrapped, so the helpers' catch of LinkageError covers every linking failure.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already carried as the cause is returned as is; otherwise the
            // exception type picks the error, defaulting to IncompatibleClassChangeError.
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
            // The new error's cause is the underlying cause when present, else the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erased-cast technique as rethrow, letting the helpers pass on target throwables
            // without declaring them.
            throw (T) thrown;
        }
    }
}
