/*
 * Supplies the JDBC settings for a HikariCP pool: configureHikari sets the driver class, a URL
 * built from the credentials' host, port and database, and the username and password. The driver
 * name and the fixed URL pieces are held as Base64 cipher text that the static initializer loads
 * into encryptedStrings. Each piece is decrypted on first use by a(int, long) and cached in
 * decryptedCache. The four site methods reach a(int, long) through MutableCallSites made by the
 * bootstrap c, linked lazily and stored once per slot in CallSiteCell.cells, so later calls reuse
 * the same site or rethrow the same linkage error.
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

public class JdbcConfigurer extends AbstractSqlDatabase {
    private static long urlMiddleMask;
    private static long urlSuffixMask;
    private static int encryptedStringsSize;
    private static long urlSuffixKey;
    /**
     * Shift counts are taken modulo 32, so both terms are 0 and the slot is 0; with driverSlotMask
     * at -1 the driver name comes from index 0.
     */
    private static int driverSlot = 0 >>> 192 | 0 << -192;
    private static int urlPrefixSlot;
    /**
     * 117 mod 32 is 21, so -1 >>> 21 keeps the low 11 bits and -1 << 11 sets the rest; the mask is
     * all ones (-1) and masking leaves the slot unchanged.
     */
    private static int driverSlotMask = (-1 >>> 117 | -1 << -117) & ~0;
    private static int urlSuffixSlot;
    /**
     * Plain text per index, filled lazily by a(int, long); a null entry means that index has not
     * been decrypted yet.
     */
    private static String[] decryptedCache;
    private static int urlMiddleSlot;
    private static long driverKey = Long.reverse(5115945728967310675L);
    private static long decryptKey;
    private static long urlPrefixKey;
    private static int decryptedCacheSize;
    private static long urlMiddleKey;
    private static int urlPrefixSlotMask;
    /**
     * Base64 cipher text per index, written by initCipherTable and read by a(int, long).
     */
    private static String[] encryptedStrings;

    static {
        // Integer.reverse moves bit 31 to bit 0, giving slot 1; likewise 1 << 30 reverses to 2 and
        // 0xC0000000 to 3, so prefix, middle and suffix read indices 1, 2 and 3.
        urlPrefixSlot = Integer.reverse(Integer.MIN_VALUE);
        // ~201 + 1 is -201, so the shifts are 9 and 23 (mod 32) and the mask is again -1.
        urlPrefixSlotMask = (-1 >>> 201 | -1 << ~201 + 1) & ~0;
        urlPrefixKey = Long.reverse(5115945728967310675L);
        urlMiddleSlot = Integer.reverse(1073741824);
        urlMiddleKey = Long.reverse(-3386850367508185773L);
        urlMiddleMask = Long.reverse(-7638104968020361216L);
        urlSuffixSlot = Integer.reverse(-1073741824);
        urlSuffixKey = Long.reverse(-3386850367508185773L);
        urlSuffixMask = Long.reverse(-7638104968020361216L);
        // 1 << 29 reverses to 4, matching the four indices 0 to 3.
        decryptedCacheSize = Integer.reverse(536870912);
        // 4096 >>> 10 is 4 and 4096 << 22 overflows to 0, so this table also has 4 entries.
        encryptedStringsSize = 4096 >>> 10 | 4096 << -10;
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedStringsSize];
        // Both arrays must exist before this call, since it writes into encryptedStrings and later
        // lookups read decryptedCache.
        initCipherTable();
    }

    // Fills the table of encrypted constants read later by a(int, long)
    private static void initCipherTable() {
        try {
            decryptKey = -3837169553415143669L;
            long key = decryptKey ^ 0x5d153e8d35d5bda2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (52 + 16), (byte) (48 + 21), (byte) (43 + 40), (byte) (39 + 8), (byte) (42 + 25), (byte) (48 + 18), (byte) (30 + 37), (byte) (3 + 44), 80, (byte) (30 + 45), (byte) (59 + 8), (byte) (8 + 75), (byte) (41 + 12), (byte) (28 + 52), (byte) (31 + 66), (byte) (35 + 65), (byte) (20 + 80), (byte) (7 + 98), (byte) (16 + 94), (byte) (59 + 44) }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (42 + 26), 69, 83 }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++)
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));
            int caseCount = 1;
            // caseCount is 1, so the loop runs once and case 0 fills indices 0 to 3, the ones
            // a(int, long) later reads.
            for (int caseIndex = 0; caseIndex < caseCount; caseIndex++)
                switch (caseIndex) {
                    case 0:
                        encryptedStrings[0] = StringDecrypterC.decode("\u00f1\u00af\u00f2\u0100\u00cd\u00cf\u00bb\u00ee\u00d5\u00f2\u0106\u00f6\u0107\u00f9\u0100\u0107\u00d4\u00c7\u010b\u00fa\u00e8\u0107\u0109\u0103\u00dc\u00e0\u010b\u0100\u00e2\u010b\u00e6\u010a\u010f\u00ec\u0110\u00da\u00ef\u0114\u011b\u0122\u00ee\u00ff\u0121\u00e7\u00f4\u00e7\u00dc\u011e\u010b\u0122\u00fa\u0124\u00fb\u012f\u00f6\u00f7", (byte) 2, 65);
                        encryptedStrings[1] = AlertText.decode("\u00b9\u00d7\u00cc\u0100\u00bc\u00bf\u00d7\u00be\u00fa\u00f0\u00cf\u0104\u00e7\u00e1\u00d5\u00c4\u010c\u0103\u00eb\u00ec\u00ef\u010f\u00d6\u00d7", (byte) 2, 65);
                        encryptedStrings[2] = MessageBundleFour.restore("\u04e9\u04f5\u052a\u0514\u053c\u04f6\u0534\u0536\u0533\u050a\u0500\u0506", (byte) 2, 70);
                        encryptedStrings[3] = ReasonMessages.reveal("\u0537\u0510\u053a\u04ec\u051b\u052b\u04f8\u0515\u050b\u0538\u051d\u0506", (byte) 2, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = AlertText.unmask("\u0429\u03e7\u042a\u0438\u0405\u0407\u03f3\u0426\u040d\u042a\u043e\u042e\u043f\u0431\u0438\u043f\u040c\u03ff\u0443\u0432\u0420\u043f\u0441\u043b\u0414\u0418\u0443\u0438\u041a\u0443\u041e\u0442\u0447\u0424\u0448\u0412\u0427\u044c\u0453\u045a\u0426\u0437\u045a\u042d\u0459\u0455\u042a\u043f\u0450\u045d\u0455\u0464\u0456\u0437\u046a\u0424\u043e\u0426\u045c\u043e\u0428\u0442\u0430\u046d", (byte) 2, 68);
                        encryptedStrings[1] = ButtonText.decrypt("\u00b9\u00d7\u00cc\u0100\u00bc\u00bf\u00d7\u00be\u00fa\u00f0\u00d1\u00f9\u00fe\u00d5\u00d3\u00e7\u0108\u00df\u00dc\u00ea\u00ff\u00c7\u0113\u00df\u00ff\u0114\u0107\u00f5\u010f\u010b\u00f4\u00e5", (byte) 2, 66);
                        encryptedStrings[2] = MessageBundleEight.unscramble("\u042c\u0415\u042b\u0434\u0402\u0434\u0408\u0417\u0438\u041d\u043c\u0403", (byte) 2, 67);
                        encryptedStrings[3] = FooterText.decrypt("\u00f1\u00b3\u00fb\u0100\u00f1\u00f6\u00fe\u00ce\u00d2\u00cd\u00c1\u00cb", (byte) 2, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedTextD.restore("\u0524\u0526\u051a\u050e\u052c\u052f\u0516\u0535\u04ff\u0534\u0519\u0506", (byte) 2, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = HintText.unmask("\u0409\u03f3\u03f1\u0405\u0420\u040b\u043a\u03f9\u0418\u03fa\u0407\u0439\u0414\u043c\u0410\u0434\u0420\u043a\u042f\u0434\u0411\u0421\u040e\u040f", (byte) 2, 68);
                        break;
                    default:
                        break;
                }
        } catch (Throwable $ex) {
            // Any failure, checked or not, leaves the static initializer as is; the JVM reports a
            // non-Error throwable as ExceptionInInitializerError.
            throw JdbcConfigurer.rethrow($ex);
        }
    }

    @Override
    protected void configureHikari(HikariConfig config, DatabaseCredentials credentials) {
        // Driver and URL come from the decrypted constants through the linked call sites, which
        // cache each decrypted index.
        config.setDriverClassName(getDriverClassName());
        config.setJdbcUrl(getJdbcUrl(credentials));
        config.setUsername(credentials.getUsername());
        config.setPassword(credentials.getPassword());
    }

    @Override
    protected String getDriverClassName() {
        return siteDriverName(driverSlot & driverSlotMask, driverKey);
    }

    @Override
    protected String getJdbcUrl(DatabaseCredentials credentials) {
        // Pieces join in a fixed order: prefix, host, middle, port, suffix, database; the middle
        // and suffix keys are XORed with their masks before the call, while the driver and prefix
        // slots are masked instead.
        return siteUrlPrefix(urlPrefixSlot & urlPrefixSlotMask, urlPrefixKey) + credentials.getHost() + siteUrlMiddle(urlMiddleSlot, urlMiddleKey ^ urlMiddleMask) + credentials.getPort() + siteUrlSuffix(urlSuffixSlot, urlSuffixKey ^ urlSuffixMask) + credentials.getDatabase();
    }

    public static JdbcConfigurer create(CheckModule<?> module, DatabaseCredentials credentials,
        Consumer<HikariConfig> consumer) {
        // Uses the DEFAULT config factory and passes the consumer on to the superclass.
        return new JdbcConfigurer(module, credentials, consumer, ConfigFactories.DEFAULT);
    }

    // Decrypts a cached constant; resolved by name from the bootstrap method c
    private static String a(int index, long key) throws InvalidAlgorithmParameterException,
        InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x69 and then with the constant initCipherTable also
        // uses, so a site's key must already carry both masks to yield the right DES key.
        long k1 = key ^ 0x69L;
        long mixedKey = k1 ^ 0x5d153e8d35d5bda2L;
        // A non-null entry is returned without touching the cipher; index must be 0 to 3 or the
        // array access throws.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { 68, (byte) (57 + 12), (byte) (9 + 74), (byte) (15 + 32), (byte) (59 + 8), (byte) (40 + 26), (byte) (37 + 30), (byte) (31 + 16), (byte) (74 + 6), (byte) (18 + 57), 67, (byte) (4 + 79), (byte) (34 + 19), (byte) (52 + 28), (byte) (7 + 90), (byte) (13 + 87), (byte) (58 + 42), (byte) (64 + 41), (byte) (42 + 68), (byte) (48 + 55) }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, (byte) (29 + 54) }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A provider lookup failure becomes an unchecked RuntimeException, while key and
                // cipher errors from init and doFinal stay checked and are declared.
                throw new RuntimeException(EncodedTextD.decrypt("\u0190\u019d\u019c\u015f\u019f\u019b\u0196\u019f\u01aa\u0199\u0166\u0199\u01a7\u01ae\u01a4\u019e\u01ac\u01b2\u016e\u04e6\u04e4\u04f3\u050c\u04f5\u04ed\u0509\u04e7\u0500\u04fa", (byte) 87, 66));
            }
            byte[] keyBytes = new byte[8];
            // The key is split big-endian: byte i is (key << 8i) >>> 56, so 0x0102030405060708
            // gives bytes 01 through 08.
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++)
                keyBytes[byteIndex] = (byte) (int) (mixedKey << byteIndex * 8 >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero eight-byte IV; DESKeySpec takes
            // these eight bytes as the key.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded, decrypted and read as UTF-8, then stored so later calls
            // for this index skip all of this.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    // Bootstrap for the call sites below; resolved by name from bootstrapHandle
    private static Object c(MethodHandles.Lookup lookup, String name,
        MethodType type) {
        try {
            // Looks up a static method of this class by a name and descriptor built at run time,
            // adapts it with asType to the requested type and wraps it in a MutableCallSite; the
            // name argument is used only in the error message.
            return new MutableCallSite(lookup.findStatic(JdbcConfigurer.class,
                new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType
                .fromMethodDescriptorString(EncodedTextL.restore("\u053e\u0560\u0562\u0542\u0566\u0585\u057d\u0593\u057f\u054e\u058c\u0582\u0590\u058a\u0553\u0578\u059a\u0599\u0591\u0597\u0591\u0566", (byte) 90, 70), JdbcConfigurer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup failure becomes a RuntimeException whose message includes the requested
            // name and type, with the original as cause.
            throw new RuntimeException(Result.decode("\u0196\u01a3\u01a2\u0165\u01a5\u01a1\u019c\u01a5\u01b0\u019f\u016c\u019f\u01ad\u01b4\u01aa\u01a4\u01b2\u01b8\u0174\u04ec\u04ea\u04f9\u0512\u04fb\u04f3\u050f\u04ed\u0506\u0500\u018a", (byte) 90, 65) + name
                + EncodedTextN.restore("\u0550", (byte) 90, 70) + type.toString(), e);
        }
    }

    private JdbcConfigurer(CheckModule<?> module, DatabaseCredentials credentials,
        Consumer<HikariConfig> consumer, ConfigFactories factory) {
        // Every instance uses ConnectionConfig.DEFAULT; only the factory and consumer differ
        // between create and createFallback.
        super(ConnectionConfig.DEFAULT, module, credentials, consumer, factory);
    }

    public static JdbcConfigurer create(CheckModule<?> module, DatabaseCredentials credentials) {
        // Passes a null consumer, leaving how that is handled to the superclass.
        return create(module, credentials, null);
    }

    public static JdbcConfigurer createFallback(CheckModule<?> module,
        DatabaseCredentials credentials) {
        // Like create without a consumer, but with the FALLBACK factory.
        return new JdbcConfigurer(module, credentials, null, ConfigFactories.FALLBACK);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so any Throwable, checked ones included, is thrown
        // unwrapped without a throws clause; the RuntimeException return type lets callers write
        // throw rethrow(...).
        throw (T) thrown;
    }

    private static String siteDriverName(int slot, long key) {
        // Cell 0 caches the driver call site; when empty, a site of type (int, long)String is
        // built through the bootstrap handle, or a LinkageError is cached so later calls fail the
        // same way.
        JdbcConfigurer.CallSiteCell linked = JdbcConfigurer.CallSiteCell.cells.get(0);
        if (linked == null)
            try {
                linked = JdbcConfigurer.CallSiteCell.keep(0, JdbcConfigurer.CallSiteCell.site(bootstrapHandle(),
                    MethodHandles
                        .lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = JdbcConfigurer.CallSiteCell.keep(0, null, error);
            }
        try {
            // invokeExact needs the call's types to match the target exactly: the int and long
            // arguments and the (String) cast must stay, or a WrongMethodTypeException is thrown.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, including the checked exceptions of a(int,
            // long), without wrapping.
            throw JdbcConfigurer.CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c, shared by all four sites; a reflective failure is turned
        // into the matching LinkageError by failure before it is cached.
        JdbcConfigurer.CallSiteCell linked = JdbcConfigurer.CallSiteCell.cells.get(1);
        if (linked == null)
            try {
                linked = JdbcConfigurer.CallSiteCell.keep(1,
                    MethodHandles.lookup().findStatic(JdbcConfigurer.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = JdbcConfigurer.CallSiteCell.keep(1, null, JdbcConfigurer.CallSiteCell
                    .failure(error));
            } catch (LinkageError error) {
                linked = JdbcConfigurer.CallSiteCell.keep(1, null, error);
            }
        // Returns the handle, or throws the cached error on every call instead of retrying the
        // lookup.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        // Matches c's parameter and return types exactly, as findStatic requires.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = { int.class, long.class };
        // The type every site must have; site() checks the built target against it.
        return MethodType.methodType(String.class, parameters);
    }

    private static String siteUrlPrefix(int slot, long key) {
        // Same linking pattern as siteDriverName, using cell 2.
        JdbcConfigurer.CallSiteCell linked = JdbcConfigurer.CallSiteCell.cells.get(2);
        if (linked == null)
            try {
                linked = JdbcConfigurer.CallSiteCell.keep(2, JdbcConfigurer.CallSiteCell.site(bootstrapHandle(),
                    MethodHandles
                        .lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = JdbcConfigurer.CallSiteCell.keep(2, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw JdbcConfigurer.CallSiteCell.pass(thrown);
        }
    }

    private static String siteUrlMiddle(int slot, long key) {
        // Cell 3; the name passed to the bootstrap differs from the other sites, but c uses it
        // only in error messages.
        JdbcConfigurer.CallSiteCell linked = JdbcConfigurer.CallSiteCell.cells.get(3);
        if (linked == null)
            try {
                linked = JdbcConfigurer.CallSiteCell.keep(3, JdbcConfigurer.CallSiteCell.site(bootstrapHandle(),
                    MethodHandles
                        .lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = JdbcConfigurer.CallSiteCell.keep(3, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw JdbcConfigurer.CallSiteCell.pass(thrown);
        }
    }

    private static String siteUrlSuffix(int slot, long key) {
        // Cell 4, for the URL piece just before the database name.
        JdbcConfigurer.CallSiteCell linked = JdbcConfigurer.CallSiteCell.cells.get(4);
        if (linked == null)
            try {
                linked = JdbcConfigurer.CallSiteCell.keep(4, JdbcConfigurer.CallSiteCell.site(bootstrapHandle(),
                    MethodHandles
                        .lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                linked = JdbcConfigurer.CallSiteCell.keep(4, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw JdbcConfigurer.CallSiteCell.pass(thrown);
        }
    }

    private static final class CallSiteCell {

        /**
         * One cell per linked item: 0 the driver site, 1 the bootstrap handle, 2 to 4 the URL
         * prefix, middle and suffix sites.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first thread to link wins; the stored cell is
            // returned, so racing threads all use the same one even if each built its own site.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cell holds either a value or an error; a failed link rethrows its stored error on
            // each call.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are the lookup, name and type, so arguments[2] is the expected
                // MethodType checked below.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first; the result
                // goes through an identity handle of the class in arguments[2], which casts it to
                // that type.
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap
                    .invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, with IncompatibleClassChangeError when none of the three checks match.
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            // The cause is the original cause when there is one, else the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The same unchecked rethrow as JdbcConfigurer.rethrow, kept in the holder class for
            // the site methods.
            throw (T) thrown;
        }
    }
}
