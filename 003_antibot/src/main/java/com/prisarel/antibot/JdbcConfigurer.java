/*
 * Builds the HikariConfig settings for a remote database connection. The driver class name and the
 * fixed parts of the JDBC URL are stored as encrypted Base64 strings and decrypted on first use.
 * Host, port, database, username and password come from a ConnectionInfo2. The static block works
 * out the string indexes and keys, sizes both string arrays and fills the ciphertext array. Each
 * decryptSite method links a MutableCallSite once through the bootstrap c, caches that link or its
 * failure in LinkageCell, and calls it; the linked method a derives a DES key from the long it
 * receives and caches the plaintext by index.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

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
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class JdbcConfigurer extends AbstractConnectionPool {

    /**
     * Evaluates to 0: shifting 0 either way gives 0, and & ~0 keeps every bit.
     */
    private static int driverIndex = (0 >>> 5 | 0 << ~5 + 1) & ~0;
    /**
     * Combined by XOR with driverSalt to form the key that getDriverClassName passes to the
     * decryptor.
     */
    private static long driverKey = Long.reverse(7871562473839098807L);
    private static long driverSalt;
    private static int urlIndex;
    private static int urlMask;
    private static long prefixKey;
    private static int hostIndex;
    private static long hostKey;
    private static int suffixIndex;
    private static long suffixKey;
    private static int cacheSize;
    private static int encryptedCount;
    /**
     * Assigned in initStrings and XORed with the same constant a uses, so it yields the key for
     * the ciphertexts.
     */
    private static long keySeed;
    // Decrypted values, filled lazily by a(int, long)
    private static String[] decryptedStrings;
    // Base64 DES ciphertexts, one per index
    private static String[] encryptedStrings;

    // Looked up by name from c(...); decrypts and caches the string at the given index
    private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key comes from the caller's long XORed with two constants. Each caller must
        // therefore pass a token that produces the right DES key for that index.
        long j2 = j ^ 0x3eL ^ 0x4a7f3fb1c3719148L;
        // The cache is keyed by index only. Once a slot is filled, later calls return it whatever
        // token they pass.
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (55 + 14), 83, (byte) (20 + 27), (byte) (52 + 15), (byte) (35 + 31), (byte) (14 + 53), (byte) (8 + 39), (byte) (72 + 8), (byte) (73 + 2), (byte) (42 + 25), (byte) (13 + 70), (byte) (24 + 29), (byte) (60 + 20), (byte) (95 + 2), (byte) (87 + 13), (byte) (87 + 13), (byte) (31 + 74), (byte) (60 + 50), (byte) (17 + 86)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (6 + 62), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to get the cipher or key factory becomes an unchecked
                // RuntimeException, not one of the declared checked exceptions.
                throw new RuntimeException(ReflectionUtil.decodeMessage("\u0102\u010f\u010e\u00d1\u0111\u010d\u0108\u0111\u011c\u010b\u00d8\u010b\u0119\u0120\u0116\u0110\u011e\u0124\u00e0\u0455\u0473\u045d\u046a\u045e\u0478\u0481\u0482\u044e\u047e\u0484\u046f", (byte) 16, 66));
            }
            // Splits j2 into 8 bytes, most significant first. For i2 = 1, the left shift by 8
            // drops the top byte and >>> 56 keeps the next one, and so on down to the lowest byte
            // at i2 = 7.
            byte[] bArr = new byte[8];
            bArr[0] = (byte) (j2 >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                bArr[i2] = (byte) (((j2 << (i2 * 8)) >>> 56) & 255);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes the 8 derived bytes as the key.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bArr)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, decrypted and read as UTF-8 before it is stored,
            // so a bad key surfaces here as BadPaddingException or a garbled string.
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    @Override
    protected String getDriverClassName() {
        // Reads slot 0 with the XOR of the two driver key fields.
        return decryptSite0(driverIndex, driverKey ^ driverSalt);
    }

    @Override
    protected String getJdbcUrl(ConnectionInfo2 connectionInfoSource) {
        // Joins decrypted segment 1 (urlIndex & urlMask), host, segment 2, port, segment 3 and
        // database in that order. The separators come only from the decrypted segments.
        return decryptSite1(urlIndex & urlMask, prefixKey) + connectionInfoSource.getHost() + decryptSite2(hostIndex, hostKey) + connectionInfoSource.getPort() + decryptSite3(suffixIndex, suffixKey) + connectionInfoSource.getDatabase();
    }

    /**
     * Private, so instances come only from the static factories, and every one targets
     * ConfigTarget.REMOTE.
     */
    private JdbcConfigurer(PluginFacade<?> plugin, ConnectionInfo2 connectionInfoSource, Consumer<HikariConfig> configConsumer, ConnectionOption DataSourceFactoryKind) {
        super(ConfigTarget.REMOTE, plugin, connectionInfoSource, configConsumer, DataSourceFactoryKind);
    }

    @Override
    protected void applyConfig(HikariConfig hikariConfig, ConnectionInfo2 connectionInfoSource) {
        // Each call recomputes the driver name and URL; decrypted strings are reused through the
        // cache in a, so only the first call pays for decryption.
        hikariConfig.setDriverClassName(getDriverClassName());
        hikariConfig.setJdbcUrl(getJdbcUrl(connectionInfoSource));
        hikariConfig.setUsername(connectionInfoSource.getUsername());
        hikariConfig.setPassword(connectionInfoSource.getPassword());
    }

    public static JdbcConfigurer createDefault(PluginFacade<?> plugin, ConnectionInfo2 connectionInfoSource) {
        // No config consumer, with ConnectionOption.DEFAULT.
        return new JdbcConfigurer(plugin, connectionInfoSource, null, ConnectionOption.DEFAULT);
    }

    public static JdbcConfigurer createWithConsumer(PluginFacade<?> plugin, ConnectionInfo2 connectionInfoSource, Consumer<HikariConfig> configConsumer) {
        // The consumer is handed to the superclass as is, with ConnectionOption.CUSTOM.
        return new JdbcConfigurer(plugin, connectionInfoSource, configConsumer, ConnectionOption.CUSTOM);
    }

    static {
        // Runs after the field initializers above, so driverIndex and driverKey are already set
        // here.
        driverSalt = Long.reverse(8935141660703064064L);
        // Shift distances are taken mod 32: 4 >>> 2 is 1, and 4 << 30 overflows to 0, so urlIndex
        // is 1.
        urlIndex = 4 >>> 130 | 4 << -130;
        // Reversing all 32 one-bits gives -1, so the mask in getJdbcUrl leaves urlIndex unchanged.
        urlMask = Integer.reverse(-1);
        prefixKey = Long.reverse(1242263822349728695L);
        // Reversing 2^30 gives 2^1, so hostIndex is 2.
        hostIndex = Integer.reverse(1073741824);
        hostKey = Long.reverse(1242263822349728695L);
        // 49152 is 3·2^14, so >>> 14 gives 3, while << 18 overflows to 0; suffixIndex is 3.
        suffixIndex = (49152 >>> 142 | 49152 << ~142 + 1) & ~0;
        suffixKey = Long.reverse(1242263822349728695L);
        // Reversing 2^29 gives 2^2, so the plaintext cache holds 4 slots, indexes 0 to 3.
        cacheSize = Integer.reverse(536870912);
        // 1 >>> 30 is 0 and 1 << 2 is 4, so there are 4 ciphertext slots to match the cache.
        encryptedCount = 1 >>> 94 | 1 << -94;
        // Both arrays must exist before initStrings writes into encryptedStrings and before any
        // decryptSite call reads them.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    private static void initStrings() {
        try {
            keySeed = -1306433004262474570L;
            long key = keySeed ^ 0x4a7f3fb1c3719148L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (20 + 48), 69, (byte) (78 + 5), (byte) (6 + 41), (byte) (48 + 19), (byte) (26 + 40), (byte) (8 + 59), (byte) (24 + 23), (byte) (30 + 50), (byte) (18 + 57), (byte) (54 + 13), 83, (byte) (25 + 28), (byte) (57 + 23), (byte) (70 + 27), (byte) (14 + 86), (byte) (99 + 1), (byte) (19 + 86), (byte) (41 + 69), (byte) (71 + 32)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (81 + 2)}, StandardCharsets.UTF_8));
            byte[] bArr = new byte[8];
            bArr[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bArr[i] = (byte) (((key << (i * 8)) >>> 56) & 255);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bArr)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop body runs once with index 0. Case 0 fills all four
            // ciphertext slots that a reads.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = DescriptorDecoder.decode("\u04fe\u04c2\u04d0\u04f3\u04e5\u04bf\u04e0\u04c2\u04bd\u04e2\u04e3\u0502\u04cb\u04e2\u04e8\u04d1\u04e7\u04e0\u04eb\u04cf\u04d7\u050a\u04e9\u04d1\u0515\u04d8\u0515\u04d7\u04f3\u04d7\u04eb\u04fe\u0512\u04f2\u04e5\u0512\u0504\u04f4\u0507\u0523\u0509\u0522\u0515\u04f7\u04ea\u052b\u0503\u050b\u04ee\u0513\u0525\u0521\u0522\u0526\u04fd\u04fe", (byte) 71, 68);
                        encryptedStrings[1] = ReflectionUtil.decode("\u04d5\u04d2\u04f8\u04bf\u04ef\u04d8\u04fa\u04c6\u04eb\u0506\u04c9\u04ef\u04e1\u050d\u0504\u04ff\u04d3\u04f5\u0516\u04e6\u04e5\u04e0\u04dd\u04de", (byte) 71, 67);
                        encryptedStrings[2] = StringDecoder7.decode("\u04dd\u04dc\u04ef\u04fc\u04d0\u04dd\u04e3\u04f4\u04c1\u0502\u04c4\u04d2", (byte) 71, 67);
                        encryptedStrings[3] = StringDecoderI.decode("\u04bc\u04ef\u04fd\u04fb\u04c3\u04f5\u04c9\u04c8\u0502\u04d4\u04e1\u04d2", (byte) 71, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = ChallengeStore.decode("\u0577\u053b\u0549\u056c\u055e\u0538\u0559\u053b\u0536\u055b\u055c\u057b\u0544\u055b\u0561\u054a\u0560\u0559\u0564\u0548\u0550\u0583\u0562\u054a\u058e\u0551\u058e\u0550\u056c\u0550\u0564\u0577\u058b\u056b\u055e\u058b\u057d\u056d\u0580\u059c\u0582\u059b\u0586\u0580\u0583\u0574\u058b\u05a0\u0565\u0587\u058a\u05a0\u05a0\u056f\u05a2\u05b4\u059d\u056d\u05ab\u0583\u05a9\u056b\u05b3\u0588", (byte) 71, 69);
                        encryptedStrings[1] = StringDecoder8.decode("\u054e\u054b\u0571\u0538\u0568\u0551\u0573\u053f\u0564\u057f\u0543\u053d\u0563\u053b\u0540\u0575\u0574\u058b\u054c\u057e\u0581\u0584\u0572\u0583\u0561\u054d\u0548\u0556\u058b\u0565\u0569\u0594", (byte) 71, 70);
                        encryptedStrings[2] = EncodedStringDecoder2.decode("\u015e\u0179\u0164\u0161\u015f\u0181\u0183\u015b\u0169\u018b\u0158\u0155", (byte) 71, 66);
                        encryptedStrings[3] = MessageDecoder.decode("\u054f\u057c\u0568\u056b\u0571\u057b\u0563\u0583\u0556\u0550\u0556\u054b", (byte) 71, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder22.decode("\u054f\u057b\u0534\u055d\u057e\u053a\u056d\u053d\u0572\u0577\u0543\u0541\u0580\u0578\u0565\u055f\u0580\u057d\u0580\u058f\u0559\u0559\u0556\u0557", (byte) 71, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = ConnectionLimiter.decode("\u017b\u0155\u0165\u0169\u0187\u0154\u0189\u017d\u017a\u018d\u016f\u015c\u0144\u017d\u0166\u016d\u0181\u0152\u0151\u016e\u0183\u0189\u0160\u0161", (byte) 71, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable th) {
            // Passes the original throwable through unchanged, so a failure here aborts class
            // initialization.
            throw rethrow(th);
        }
    }

    // Bootstrap for the decryption call sites; looked up by name from bootstrapHandle
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(JdbcConfigurer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderG.decode("\u0534\u0556\u0558\u0538\u055c\u057b\u0573\u0589\u0575\u0544\u0582\u0578\u0586\u0580\u0549\u056e\u0590\u058f\u0587\u058d\u0587\u055c", (byte) 80, 69), JdbcConfigurer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Wraps any lookup failure together with the requested name and type, keeping the
            // cause.
            throw new RuntimeException(MessageDecoder.decodeMessage("\u0508\u0515\u0514\u04d7\u0517\u0513\u050e\u0517\u0522\u0511\u04de\u0511\u051f\u0526\u051c\u0516\u0524\u052a\u04e6\u085b\u0879\u0863\u0870\u0864\u087e\u0887\u0888\u0854\u0884\u088a\u0875\u04fe", (byte) 80, 68) + name + StringDecoder8.decodeMessage("\u04df", (byte) 80, 67) + type.toString(), e);
        }
    }

    public static JdbcConfigurer createWithoutConsumer(PluginFacade<?> plugin, ConnectionInfo2 connectionInfoSource) {
        // Unlike createDefault, this selects ConnectionOption.CUSTOM even though no consumer is
        // supplied.
        return createWithConsumer(plugin, connectionInfoSource, null);
    }

    /**
     * Generic erasure removes the cast, so checked throwables escape without being declared. The
     * RuntimeException return type only lets callers write throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds one lazily computed link result per slot: either a value or the LinkageError met while
     * computing it.
     */
    private static final class LinkageCell {
        /**
         * Slot 0 is the driver call site, slot 1 the bootstrap handle, and slots 2 to 4 the three
         * URL call sites.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // Only the first writer for a slot succeeds. Racing threads all return whichever cell
            // won, so every caller sees one shared link.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on every use, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static CallSite site(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap is invoked with args as (lookup, name, type); args[2] must be the
                // MethodType the caller expects.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested one, because callers
                // use invokeExact.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return (CallSite) result;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap whose first parameter is a Lookup and that takes at least
                // two parameters.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity on the class in args[2] checks and casts it
                // to that type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError for any other reflective failure.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError latent = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                latent = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                latent = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                latent = new NoSuchFieldError(thrown.getMessage());
            }
            // Chains the original cause, or the exception itself when it has none.
            latent.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return latent;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Looks up c once and caches the handle in slot 1; a lookup failure is cached as the
        // matching LinkageError.
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(JdbcConfigurer.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Must match the signature of c exactly, since findStatic needs an exact type.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        // Must match the signature of a: (int, long) returning String.
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String decryptSite0(int index, long token) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                // The bootstrap uses this name only in its error message. A link failure is stored
                // in slot 0 and thrown again on every later call.
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "㾀", decryptType()), null);
            } catch (LinkageError kind) {
                cell = LinkageCell.keep(0, null, kind);
            }
        }
        try {
            CallSite site = (CallSite) cell.get();
            // invokeExact requires the call's static types (int, long) and String to match the
            // target type exactly, which is why the result is cast and the parameters are
            // primitives.
            return (String) site.getTarget().invokeExact(index, token);
        } catch (Throwable th) {
            // Rethrows the decryptor's checked crypto exceptions unchanged, although this method
            // declares none.
            throw LinkageCell.pass(th);
        }
    }

    private static String decryptSite1(int index, long token) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                // Same as decryptSite0 but cached in slot 2; used for the URL prefix.
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "㾀", decryptType()), null);
            } catch (LinkageError kind) {
                cell = LinkageCell.keep(2, null, kind);
            }
        }
        try {
            CallSite site = (CallSite) cell.get();
            return (String) site.getTarget().invokeExact(index, token);
        } catch (Throwable th) {
            throw LinkageCell.pass(th);
        }
    }

    private static String decryptSite2(int index, long token) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                // Cached in slot 3; used for the segment between host and port.
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "㾃", decryptType()), null);
            } catch (LinkageError kind) {
                cell = LinkageCell.keep(3, null, kind);
            }
        }
        try {
            CallSite site = (CallSite) cell.get();
            return (String) site.getTarget().invokeExact(index, token);
        } catch (Throwable th) {
            throw LinkageCell.pass(th);
        }
    }

    private static String decryptSite3(int index, long token) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                // Cached in slot 4; used for the segment between port and database.
                cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "㾆", decryptType()), null);
            } catch (LinkageError kind) {
                cell = LinkageCell.keep(4, null, kind);
            }
        }
        try {
            CallSite site = (CallSite) cell.get();
            return (String) site.getTarget().invokeExact(index, token);
        } catch (Throwable th) {
            throw LinkageCell.pass(th);
        }
    }
}
