/*
 * Builds the pool settings for a Hikari-backed database connection and hands them to the
 * AbstractDatabaseConnector superclass through the configurePool, putLoginTimeout, describe and
 * getDriverClassName overrides. Each literal the overrides need comes from a numbered stringSite
 * method, which links a call site once through bootstrapCallSite and caches it in a shared Linkage
 * cell. The call site's target is method a, which Base64-decodes an entry of encryptedStrings4,
 * decrypts it with a key derived from the seed, and caches the text in decryptedStrings. The
 * static initializer must allocate both arrays and fill the encrypted table before any override
 * runs.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

/**
 * Instances are made only through the create and create2 factories, which differ in the
 * configurator they pass and in which ConfigLookupHandles constant reaches the superclass.
 */
public class HikariDataSourceSettings extends AbstractDatabaseConnector {

    // Each string is fetched by its table index with a key built from the paired key/mask fields.
    private static long databasePropertyMask;
    private static int databasePropertyIndex;
    private static long portSeparatorKey;
    private static int descriptionPrefixIndex;
    private static long databaseSeparatorKey;
    private static int portPropertyIndexMask;
    private static int passwordPropertyIndex;
    private static long removedPropertyKey;
    private static long hostPropertyKey;
    /**
     * Length of encryptedStrings4; initStringTable writes slots 0 to 11 on its first pass, so this
     * must be at least 12.
     */
    private static int encryptedCount;
    private static int extraRemovedPropertyIndex;
    private static long hostPropertyMask;
    private static long desSeed;
    private static long descriptionPrefixKey;
    private static int driverClassIndex = Integer.reverse(0);
    private static int portSeparatorIndex;
    private static int databaseSeparatorIndexMask;
    private static int hostPropertyIndex;
    /**
     * Length of decryptedStrings; every index passed to method a must be below it.
     */
    private static int stringCacheSize;
    private static int databaseSeparatorIndex;
    private static long portPropertyKey;
    private static long descriptionPrefixMask;
    private static long databasePropertyKey;
    /**
     * Set in its declaration rather than the static block; field initializers run in textual order
     * before the static block, so it is ready before any string site is used.
     */
    private static long driverClassKey = Long.reverse(-8960234305393674370L);
    private static int removedPropertyIndex;
    private static int dataSourceClassIndex;
    private static long portSeparatorMask;
    /**
     * Lazily filled cache of decrypted text, indexed like encryptedStrings4; a null slot means not
     * yet decrypted.
     */
    private static String[] decryptedStrings;
    private static long userPropertyKey;
    private static long dataSourceClassMask;
    private static long passwordPropertyKey;
    private static long dataSourceClassKey;
    private static int extraRemovedPropertyIndexMask;
    private static int userPropertyIndex;
    private static long passwordPropertyMask;
    private static long userPropertyMask;
    private static long driverClassMask = Long.reverse(-1008806316530991104L);
    private static long extraRemovedPropertyKey;
    /**
     * Base64 ciphertext entries filled by initStringTable and read by method a.
     */
    private static String[] encryptedStrings4;
    private static int portPropertyIndex;

    // Looked up by name from bootstrapCallSite; decrypts and caches the string at the given index.
    private static String a(int idx, long seed) throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException {
        // The per-site seed is mixed with two constants to give the 64-bit key, so different seeds
        // yield different keys for the same table.
        long key = seed ^ 0x4fL ^ 0x935d6c363acf80d9L;

        byte[] desKeyBytes = new byte[8];
        // The cache check means each slot is decrypted once; later calls for the same index return
        // the stored String object.
        if (decryptedStrings[idx] == null) {
            javax.crypto.Cipher cipher; javax.crypto.SecretKeyFactory cipherStrings4;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
                cipherStrings4 = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Cipher lookup failures are replaced by an unchecked exception, so callers see no
                // checked exception from this step.
                throw new RuntimeException(TextSource.unscramble("",(byte) 96, 69));
            }

            // These lines lay out the key big-endian: byte 0 is the top 8 bits, and byte j is
            // found by shifting left j*8 bits and keeping the top 8. For example, key
            // 0x0102030405060708 gives bytes 01, 02 and so on up to 08.
            desKeyBytes[0] = (byte)((int)(key >>> 56));
            for (int j = 1; j < 8; ++j) desKeyBytes[j] = (byte)((int)(key << (j * 8) >>> 56));
            // Decrypt mode with an IV of eight zero bytes; DESKeySpec takes the eight key bytes
            // just built.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, cipherStrings4.generateSecret(new javax.crypto.spec.DESKeySpec(desKeyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded first, then decrypted, then read as UTF-8; a
            // padding or key mismatch throws from doFinal and leaves the slot null.
            decryptedStrings[idx] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings4[idx])), java.nio.charset.StandardCharsets.UTF_8);
        }
        return decryptedStrings[idx];
    }

    @Override
    protected void configurePool(HikariConfig config, PoolProperties poolProperties) {
        // Each key passed here is its key field XORed with its mask field. The result goes to
        // method a as its seed, and a turns the seed into the decryption key.
        config.setDataSourceClassName(stringSite0(dataSourceClassIndex, dataSourceClassKey ^ dataSourceClassMask));
        // The pool values come straight from PoolProperties in this order: host, port, database,
        // user, password.
        config.addDataSourceProperty(stringSite1(hostPropertyIndex, hostPropertyKey ^ hostPropertyMask), poolProperties.getHost());
        // Integer.reverse(-1) is -1, all 32 bits set, so the AND leaves the index unchanged. This
        // site passes its key without a mask.
        config.addDataSourceProperty(stringSite2(portPropertyIndex & portPropertyIndexMask, portPropertyKey), Integer.toString(poolProperties.getPort()));
        config.addDataSourceProperty(stringSite3(databasePropertyIndex, databasePropertyKey ^ databasePropertyMask), poolProperties.getDatabase());
        config.addDataSourceProperty(stringSite4(userPropertyIndex, userPropertyKey ^ userPropertyMask), poolProperties.getUser());
        config.addDataSourceProperty(stringSite5(passwordPropertyIndex, passwordPropertyKey ^ passwordPropertyMask), poolProperties.getPassword());

    }

    @Override
    protected void putLoginTimeout(Properties properties, boolean b) {
        // The superclass runs first, so the two removals below act on the properties as the
        // superclass left them.
        super.putLoginTimeout(properties, b);
        properties.remove(stringSite6(removedPropertyIndex, removedPropertyKey));
        properties.remove(stringSite7(extraRemovedPropertyIndex & extraRemovedPropertyIndexMask, extraRemovedPropertyKey));
    }

    public static HikariDataSourceSettings create2(PluginBridge<?> context, PoolProperties poolProperties) {
        // Passes no configurator and the SECONDARY handles; create uses PRIMARY.
        return new HikariDataSourceSettings(context, poolProperties, null, ConfigLookupHandles.SECONDARY);
    }

    private static void initStringTable() {
        try {
            // Only this method reads desSeed; the XOR with the same constant used in method a
            // gives the 64-bit value split into key bytes below.
            desSeed = 9146174530804999617L;
            long desSeedTmp = desSeed ^ 0x935d6c363acf80d9L;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory cipherStrings4 = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            final byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte)((int)(desSeedTmp >>> 56));
            // Same big-endian byte split as in method a.
            for (int j = 1; j < 8; ++j) desKeyBytes[j] = (byte)((int)(desSeedTmp << (j * 8) >>> 56));
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, cipherStrings4.generateSecret(new javax.crypto.spec.DESKeySpec(desKeyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));

            // With passCount set to 1 the loop makes one pass, pass 0, and that case fills slots 0
            // through 11 of encryptedStrings4.
            int passCount = 1;
            for (int pass = 0; pass < passCount; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings4[0] = StringVault.decipher("",(byte) 15, 68);
                        encryptedStrings4[1] = LiteralPool.recover("",(byte) 15, 70);
                        encryptedStrings4[2] = PhraseTable.decipher("",(byte) 15, 68);
                        encryptedStrings4[3] = WordStore.unscramble("",(byte) 15, 69);
                        encryptedStrings4[4] = TextArchive.unscramble("",(byte) 15, 69);
                        encryptedStrings4[5] = StringShelf.decode("",(byte) 15, 67);
                        encryptedStrings4[6] = LiteralBank.reveal("",(byte) 15, 65);
                        encryptedStrings4[7] = PhraseStore.unmask("",(byte) 15, 66);
                        encryptedStrings4[8] = PhraseStore.unmask("",(byte) 15, 66);
                        encryptedStrings4[9] = TextBundle.recover("",(byte) 15, 70);
                        encryptedStrings4[10] = LiteralBank.decode("",(byte) 15, 67);
                        encryptedStrings4[11] = StringDepot.decode("",(byte) 15, 67);
                        break;
                    case 1:
                        encryptedStrings4[0] = PhraseTable.unscramble("",(byte) 15, 69);
                        encryptedStrings4[1] = StringDepot.decode("",(byte) 15, 67);
                        encryptedStrings4[2] = LiteralCache.unmask("",(byte) 15, 66);
                        encryptedStrings4[3] = PhraseBook.unscramble("",(byte) 15, 69);
                        encryptedStrings4[4] = TextLedger.unmask("",(byte) 15, 66);
                        encryptedStrings4[5] = TextSource.reveal("",(byte) 15, 65);
                        encryptedStrings4[6] = StringRegistry.reveal("",(byte) 15, 65);
                        encryptedStrings4[7] = PhraseTable.recover("",(byte) 15, 70);
                        encryptedStrings4[8] = LiteralVault.recover("",(byte) 15, 70);
                        encryptedStrings4[9] = LiteralPool.decipher("",(byte) 15, 68);
                        encryptedStrings4[10] = LiteralVault.unmask("",(byte) 15, 66);
                        encryptedStrings4[11] = PhraseArchive.unscramble("",(byte) 15, 69);
                        break;
                    case 2:
                        encryptedStrings4[0] = TextCatalog.decode("",(byte) 15, 67);
                        break;
                    case 4:
                        encryptedStrings4[0] = LiteralBank.unscramble("",(byte) 15, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any Throwable leave unchanged without a throws clause; since this runs
            // from the static block, an escaping exception fails class initialization.
            throw rethrow(thrown);
        }
    }

    @Override
    protected String describe(PoolProperties target) {
        // Builds a text of the form prefix, host, separator, port, separator, database. The middle
        // site uses an index AND mask where the mask is all ones, so the index is unchanged.
        return stringSite8(descriptionPrefixIndex, descriptionPrefixKey ^ descriptionPrefixMask) + target.getHost() + stringSite9(portSeparatorIndex, portSeparatorKey ^ portSeparatorMask) + target.getPort() + stringSite10(databaseSeparatorIndex & databaseSeparatorIndexMask, databaseSeparatorKey) + target.getDatabase();
    }

    private static Object bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup caller, String dynMethodName, java.lang.invoke.MethodType type) {
        try {
            // Finds the static string method by name and by a descriptor built at runtime, then
            // asType adapts it to the type the caller asked for. A MutableCallSite wraps the
            // result, and Linkage.site then checks that the target's type equals the requested
            // one.
            return new java.lang.invoke.MutableCallSite(caller.findStatic(HikariDataSourceSettings.class, new String(new byte[]{97}, java.nio.charset.StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(LiteralPool.reveal("",(byte) 20, 65), HikariDataSourceSettings.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failing name and type are put into the message. Linkage.site wraps this
            // exception in a BootstrapMethodError, which the string sites store as their linkage
            // failure.
            throw new RuntimeException(StringRegistry.reveal("",(byte) 20, 65) + dynMethodName + LiteralPool.decode("",(byte) 20, 67) + type.toString(), e);
        }
    }

    @Override
    protected String getDriverClassName() {
        // Uses the three driverClass fields set in their declarations rather than in the static
        // block.
        return stringSite11(driverClassIndex, driverClassKey ^ driverClassMask);
    }

    public static HikariDataSourceSettings create(PluginBridge<?> context, PoolProperties poolProperties, Consumer<HikariConfig> configurator) {
        return new HikariDataSourceSettings(context, poolProperties, configurator, ConfigLookupHandles.PRIMARY);
    }

    public static HikariDataSourceSettings create(PluginBridge<?> context, PoolProperties poolProperties) {
        // Delegates with a null configurator, so callers who need no extra Hikari tweaks get the
        // PRIMARY handles.
        return create(context, poolProperties, null);
    }

    private HikariDataSourceSettings(PluginBridge<?> context, PoolProperties poolProperties, Consumer<HikariConfig> configurator, ConfigLookupHandles handles) {
        // DatabaseType.decodedCache, the context, the pool properties, the optional configurator
        // and the handles all go unchanged to AbstractDatabaseConnector.
        super(DatabaseType.decodedCache, context, poolProperties, configurator, handles);
    }

    static {
        // Each pair x >>> n | x << -n is a right rotation by n mod 32, because Java uses only the
        // low five bits of an int shift distance. For example, 8 >>> 1 | 8 << -1 gives 4, since 8
        // << 31 shifts every set bit out.
        descriptionPrefixIndex = 131072 >>> 81 | 131072 << -81;
        descriptionPrefixKey = Long.reverse(-8960234305393674370L);
        descriptionPrefixMask = Long.reverse(-1008806316530991104L);
        // ~0 is -1, so the trailing & ~0 keeps every bit; the same holds for the other & ~0 forms
        // below.
        portSeparatorIndex = (4194304 >>> 213 | 4194304 << ~213 + 1) & ~0;
        portSeparatorKey = Long.reverse(-8960234305393674370L);
        portSeparatorMask = Long.reverse(-1008806316530991104L);
        databaseSeparatorIndex = Integer.reverse(-1073741824);
        // Rotating -1, all ones, by any distance gives -1, so this mask is all ones.
        databaseSeparatorIndexMask = (-1 >>> 251 | -1 << -251) & ~0;
        databaseSeparatorKey = Long.reverse(8189473075633174398L);
        dataSourceClassIndex = 8 >>> 193 | 8 << ~193 + 1;
        dataSourceClassKey = Long.reverse(-8960234305393674370L);
        dataSourceClassMask = Long.reverse(-1008806316530991104L);
        hostPropertyIndex = 80 >>> 68 | 80 << -68;
        hostPropertyKey = Long.reverse(-8960234305393674370L);
        hostPropertyMask = Long.reverse(-1008806316530991104L);
        portPropertyIndex = 50331648 >>> 215 | 50331648 << -215;
        portPropertyIndexMask = Integer.reverse(-1);
        portPropertyKey = Long.reverse(8189473075633174398L);
        databasePropertyIndex = 29360128 >>> 22 | 29360128 << ~22 + 1;
        databasePropertyKey = Long.reverse(-8960234305393674370L);
        databasePropertyMask = Long.reverse(-1008806316530991104L);
        userPropertyIndex = Integer.MIN_VALUE >>> 124 | Integer.MIN_VALUE << ~124 + 1;
        userPropertyKey = Long.reverse(-8960234305393674370L);
        userPropertyMask = Long.reverse(-1008806316530991104L);
        passwordPropertyIndex = Integer.reverse(-1879048192);
        passwordPropertyKey = Long.reverse(-8960234305393674370L);
        passwordPropertyMask = Long.reverse(-1008806316530991104L);
        removedPropertyIndex = Integer.reverse(1342177280);
        removedPropertyKey = Long.reverse(8189473075633174398L);
        extraRemovedPropertyIndex = 23068672 >>> 53 | 23068672 << -53;
        extraRemovedPropertyIndexMask = Integer.reverse(-1);
        extraRemovedPropertyKey = Long.reverse(8189473075633174398L);
        // The arrays must be sized here before initStringTable, which writes into
        // encryptedStrings4, and before any string site reads decryptedStrings.
        stringCacheSize = (-2147483647 >>> 61 | -2147483647 << -61) & ~0;
        encryptedCount = 805306368 >>> 122 | 805306368 << -122;
        decryptedStrings = new String[stringCacheSize];
        encryptedStrings4 = new String[encryptedCount];
        initStringTable();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the Throwable is thrown as is. T is inferred as
        // RuntimeException at the call site, which lets checked exceptions pass without a
        // declaration, and the return type lets callers write throw.
        throw (T) thrown;
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle shared by every string site; the other twelve cells
        // hold one call site each.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks up a static method of this class that has the bootstrap signature Lookup,
                // String, MethodType returning Object.
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(HikariDataSourceSettings.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError and are stored, so later
                // calls rethrow the same error instead of retrying the lookup.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the stored error if linking failed; otherwise returns the handle.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Must match the int and long parameters and String result used at each invokeExact below,
        // or Linkage.site rejects the call site.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Each string site links its call site once through bootstrapCallSite and caches it in its own cell.
    private static String stringSite0(int index, long seed) {
        // Cell 0 belongs to this site. The first call links it and later calls reuse the stored
        // Linkage, which may hold a linking error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap gets the lookup, an empty name and siteType(); arguments[2] inside
                // Linkage.site is that MethodType.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // BootstrapMethodError and the other LinkageErrors are stored so every later call
                // fails the same way.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types at the call, int, long and a String result, to
            // match the target exactly. The (String) cast is part of that match; without it the
            // call would throw WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Passes any Throwable, checked or not, to the caller unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite1(int index, long seed) {
        // This site uses cell 2 because cell 1 is taken by the bootstrap handle; each later site
        // uses the next cell.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite2(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite3(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite4(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite5(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite6(int index, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite7(int index, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite8(int index, long seed) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite9(int index, long seed) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite10(int index, long seed) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite11(int index, long seed) {
        // Cell 12 is the last of the thirteen cells allocated in Linkage.cells.
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Holds a linked value or the linkage error that occurred, so a failed link is rethrown on every use.
    private static final class Linkage {
        /**
         * One slot per linked item: slot 1 for the bootstrap handle and slots 0 and 2 to 12 for
         * the twelve string sites. The atomic array lets concurrent first callers agree on one
         * value.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer for a cell wins; a thread that loses the race gets the stored
            // Linkage back, so all callers see the same handle or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A failed link is rethrown on each use, not just on the first.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap must return a CallSite whose target type equals the requested
                // MethodType. Any other result is rejected here and ends up wrapped as a
                // BootstrapMethodError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unwrapped; other throwables, including the checks above, are
                // wrapped in BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap with at least two parameters whose first is Lookup. The
                // bootstrap's result is passed through an identity handle for the class in
                // arguments[2], which converts it to that type or fails.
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
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError.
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
            // The cause is the original's cause when it has one, else the original exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erased-cast rethrow as the outer rethrow, used by the string sites to pass
            // invocation failures.
            throw (T) thrown;
        }
    }

}
