/*
 * Supplies the MySQL-specific pieces of an SQL database built on a relocated HikariCP pool: driver
 * class name, JDBC URL, data source class and connection properties, plus the removal of two
 * properties after the parent class fills them in. Every string literal these methods need is
 * fetched at runtime by passing an (int index, long key) pair to a call site that is linked once
 * per slot and cached in CallSiteLinkage.cells. The static initializer fills a table of Base64
 * ciphertexts, and the method a turns an entry into text with DES and caches it per index. The
 * static block must finish before any literal lookup, since the lookups read the arrays it
 * allocates and fills.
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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instances come only from the static factories, because the constructor is private; each factory
 * picks a ConfigFactories variant and optionally a HikariConfig consumer for the parent class.
 */
public class MysqlDatabase extends AbstractSqlDatabase {
    private static int hostPropertyIndex;
    /**
     * Base64 ciphertexts indexed by string slot; the static block fills slots 0 to 11, and a reads
     * them when a slot is first requested.
     */
    private static String[] encryptedStrings;
    private static int urlPortSeparatorIndexMask;
    private static long urlPrefixKey;
    private static int passwordPropertyIndex;
    private static long driverClassKey;
    private static long urlDatabaseSeparatorKey;
    private static int databasePropertyIndex;
    private static int encryptedStringCount;
    private static long urlDatabaseSeparatorMask;
    private static long hostPropertyKey;
    private static int urlPortSeparatorIndex;
    private static int databasePropertyIndexMask;
    private static long userPropertyMask;
    /**
     * Per-slot cache of decrypted text; a null entry means "not yet decrypted", so a decrypts each
     * slot at most once per thread that sees it empty.
     */
    private static String[] decryptedStrings;
    private static int firstRemovedPropertyIndex;
    private static long portPropertyKey;
    private static int passwordPropertyIndexMask;
    private static long userPropertyKey;
    private static int portPropertyIndex;
    private static int decryptedStringCount;
    private static long passwordPropertyKey;
    private static long secondRemovedPropertyKey;
    private static long urlPrefixMask;
    private static long dataSourceClassKey;
    private static int userPropertyIndex;
    /**
     * Slot index for the driver class name; reversing the bits of 0 still gives 0, so this is the
     * first slot.
     */
    private static int driverClassIndex = Integer.reverse(0);
    private static int secondRemovedPropertyIndex;
    private static long driverClassMask;
    /**
     * Seed that loadEncryptedStrings mixes with a fixed constant to build its 8-byte DES key.
     */
    private static long keySeed;
    private static int urlPrefixIndex;
    private static int urlDatabaseSeparatorIndex;
    private static int dataSourceClassIndex;
    private static long urlPortSeparatorKey;
    private static int dataSourceClassIndexMask;
    private static long portPropertyMask;
    private static long firstRemovedPropertyKey;
    private static long databasePropertyKey;

    static {
        // Each literal has an index and a key, and some also have a mask: the call sites combine
        // them as key ^ mask or index & mask before the lookup, so changing one half of a pair
        // without the other changes which text comes back.
        driverClassKey = Long.reverse(-3547799488859175418L);
        driverClassMask = Long.reverse(6917529027641081856L);
        urlPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
        urlPrefixKey = Long.reverse(-3547799488859175418L);
        urlPrefixMask = Long.reverse(6917529027641081856L);
        urlPortSeparatorIndex = Integer.reverse(1073741824);
        // Worked example: 253 mod 32 is 29, so -1 >>> 29 is 7; -253 mod 32 is 3, so -1 << 3 is -8;
        // 7 | -8 is -1, and AND with ~0 keeps -1, so index & mask leaves the index unchanged.
        urlPortSeparatorIndexMask = (-1 >>> 253 | -1 << ~253 + 1) & ~0;
        urlPortSeparatorKey = Long.reverse(-5853642498072869370L);
        urlDatabaseSeparatorIndex = (3 >>> 32 | 3 << ~32 + 1) & ~0;
        urlDatabaseSeparatorKey = Long.reverse(-3547799488859175418L);
        urlDatabaseSeparatorMask = Long.reverse(6917529027641081856L);
        dataSourceClassIndex = Integer.reverse(536870912);
        dataSourceClassIndexMask = Integer.reverse(-1);
        dataSourceClassKey = Long.reverse(-5853642498072869370L);
        hostPropertyIndex = Integer.reverse(-1610612736);
        hostPropertyKey = Long.reverse(-5853642498072869370L);
        portPropertyIndex = 100663296 >>> 216 | 100663296 << -216;
        portPropertyKey = Long.reverse(-3547799488859175418L);
        portPropertyMask = Long.reverse(6917529027641081856L);
        databasePropertyIndex = Integer.reverse(-536870912);
        // Here ~1 + 1 is -1, so -1 << -1 shifts by 31 to give Integer.MIN_VALUE, and OR with -1
        // >>> 1 (Integer.MAX_VALUE) gives -1, an all-ones mask.
        databasePropertyIndexMask = -1 >>> 1 | -1 << ~1 + 1;
        databasePropertyKey = Long.reverse(-5853642498072869370L);
        userPropertyIndex = (536870912 >>> 90 | 536870912 << -90) & ~0;
        userPropertyKey = Long.reverse(-3547799488859175418L);
        userPropertyMask = Long.reverse(6917529027641081856L);
        passwordPropertyIndex = (147456 >>> 14 | 147456 << -14) & ~0;
        passwordPropertyIndexMask = Integer.reverse(-1);
        passwordPropertyKey = Long.reverse(-5853642498072869370L);
        firstRemovedPropertyIndex = Integer.reverse(1342177280);
        firstRemovedPropertyKey = Long.reverse(-5853642498072869370L);
        secondRemovedPropertyIndex = Integer.reverse(-805306368);
        secondRemovedPropertyKey = Long.reverse(-5853642498072869370L);
        // Reversing 0x30000000 moves bits 28 and 29 to bits 3 and 2, giving 12; the next line
        // rotates 49152 right by 12 (108 mod 32) to also give 12, so both tables have slots 0 to
        // 11.
        decryptedStringCount = Integer.reverse(805306368);
        encryptedStringCount = 49152 >>> 108 | 49152 << -108;
        // Both arrays must exist before loadEncryptedStrings runs, because it writes into
        // encryptedStrings directly.
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        // Any throwable from the load step escapes the static initializer, so the class fails to
        // initialize and every later use of it fails too.
        loadEncryptedStrings();
    }

    // Bootstrap for the string call sites; binds them to the static decrypt method.
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Builds a MutableCallSite around a static method of this class, adapting it with asType
        // to the exact (int, long) -> String type the caller asked for. CallSiteLinkage.site then
        // checks that the target type matches.
        try {
            return new MutableCallSite(lookup.findStatic(MysqlDatabase.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decipher("",
                    (byte) 30, 68), MysqlDatabase.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type, keeping the original as the cause.
            throw new RuntimeException(MessageText.unpack("",
                    (byte) 30, 66) + name + ErrorText.restore("", (byte) 30, 70)
                    + type.toString(), e);
        }
    }

    private MysqlDatabase(ClassSourceRef<?> classRef, ServerEntry serverEntry, Consumer<HikariConfig> dataSourcePropertiesConsumer, ConfigFactories factories) {
        // The parent receives ConnectionConfig.MYSQL along with the caller's arguments; the
        // consumer may be null, as both create overloads without one show.
        super(ConnectionConfig.MYSQL, classRef, serverEntry, dataSourcePropertiesConsumer, factories);
    }

    @Override
    protected String getDriverClassName() {
        // The index is 0 and the key is the stored key XORed with its mask; the result is the JDBC
        // driver class name the parent loads.
        return driverClassLiteral(driverClassIndex, driverClassKey ^ driverClassMask);
    }

    private static void loadEncryptedStrings() {
        // Every step inside this try, including cipher setup, sits under the catch below, which
        // rethrows the original throwable unwrapped.
        try {
            keySeed = 6944898271147311987L;
            // The 64-bit key material is the seed XORed with the same constant that a uses, so
            // both places derive keys the same way.
            long keyMaterial = keySeed ^ 0x93fb8c65cbba8f65L;
            Cipher keyCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // The key is 8 bytes, which is what DESKeySpec reads.
            byte[] keyBytes = new byte[8];
            // The bytes are taken most significant first: byte 0 is the top 8 bits, and for i = 1
            // the shift left by 8 then unsigned right by 56 isolates the next byte;
            // 0x0102030405060708 would give bytes 1 through 8 in order.
            keyBytes[0] = (byte) (int) (keyMaterial >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyMaterial << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is an 8-byte array, matching the DES block
            // size.
            keyCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            // With rounds set to 1, the loop runs once with round equal to 0.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Each slot gets its ciphertext from a helper's decoding call, and slot
                        // numbers here must stay in line with the index fields above, since a
                        // decodes encryptedStrings[index] for whatever index a call site passes.
                        encryptedStrings[0] = EntryText.unmask("",
                                (byte) 40, 69);
                        encryptedStrings[1] = LabelText.unpack("",
                                (byte) 40, 66);
                        encryptedStrings[2] = TokenText.decode("",
                                (byte) 40, 65);
                        encryptedStrings[3] = PhraseText.unmask("",
                                (byte) 40, 69);
                        encryptedStrings[4] = ValueText.unmask("",
                                (byte) 40, 69);
                        encryptedStrings[5] = SymbolText.decipher("",
                                (byte) 40, 68);
                        encryptedStrings[6] = FragmentText.unmask("",
                                (byte) 40, 69);
                        encryptedStrings[7] = MessageText.unscramble("",
                                (byte) 40, 67);
                        encryptedStrings[8] = ValueText.unmask("",
                                (byte) 40, 69);
                        encryptedStrings[9] = RecordText.decipher("",
                                (byte) 40, 68);
                        encryptedStrings[10] = SymbolText.unmask("",
                                (byte) 40, 69);
                        encryptedStrings[11] = FragmentText.decipher("",
                                (byte) 40, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = PatternText.unscramble("",
                                (byte) 40, 67);
                        encryptedStrings[1] = ChunkText.unscramble("",
                                (byte) 40, 67);
                        encryptedStrings[2] = PatternText.decode("",
                                (byte) 40, 65);
                        encryptedStrings[3] = SegmentText.decipher("",
                                (byte) 40, 68);
                        encryptedStrings[4] = PieceText.unscramble("",
                                (byte) 40, 67);
                        encryptedStrings[5] = ChunkText.decipher("",
                                (byte) 40, 68);
                        encryptedStrings[6] = WordText.unpack("",
                                (byte) 40, 66);
                        encryptedStrings[7] = MessageText.unpack("",
                                (byte) 40, 66);
                        encryptedStrings[8] = PhraseText.decipher("",
                                (byte) 40, 68);
                        encryptedStrings[9] = LetterText.decipher("",
                                (byte) 40, 68);
                        encryptedStrings[10] = GlyphText.restore("",
                                (byte) 40, 70);
                        encryptedStrings[11] = GlyphText.unpack("",
                                (byte) 40, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = SegmentText.decipher("",
                                (byte) 40, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = EntryText.restore("",
                                (byte) 40, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions such as GeneralSecurityException leave a method that
            // declares none, and its RuntimeException return type makes the throw statement
            // compile.
            throw rethrow(thrown);
        }
    }

    @Override
    protected void applyDataSourceProperties(Properties properties, boolean useSSL) {
        // The parent runs first so that the two removals below act on whatever it added; reversing
        // the order would let the parent put those keys back.
        super.applyDataSourceProperties(properties, useSSL);
        // Properties.remove on a missing key does nothing, so this is harmless if the parent did
        // not set that entry.
        properties.remove(firstRemovedPropertyLiteral(firstRemovedPropertyIndex, firstRemovedPropertyKey));
        properties.remove(secondRemovedPropertyLiteral(secondRemovedPropertyIndex, secondRemovedPropertyKey));
    }

    @Override
    protected String getJdbcUrl(ServerEntry serverEntry) {
        // The URL is the prefix, host, a separator, port, a second separator and database name
        // joined in that order; for host "db", port 3306 and database "bans" the result is prefix
        // + "db" + separator + "3306" + separator + "bans". Null fields would appear as the text
        // "null".
        return urlPrefixLiteral(urlPrefixIndex, urlPrefixKey ^ urlPrefixMask) + serverEntry.getHost()
                + urlPortSeparatorLiteral(urlPortSeparatorIndex & urlPortSeparatorIndexMask, urlPortSeparatorKey)
                + serverEntry.getPort()
                + urlDatabaseSeparatorLiteral(urlDatabaseSeparatorIndex, urlDatabaseSeparatorKey ^ urlDatabaseSeparatorMask)
                + serverEntry.getDatabase();
    }

    @Override
    protected void configureHikari(HikariConfig config, ServerEntry serverEntry) {
        // Setting a data source class name makes HikariCP build that class and pass it the data
        // source properties below, instead of going through the JDBC URL.
        config.setDataSourceClassName(dataSourceClassLiteral(dataSourceClassIndex & dataSourceClassIndexMask, dataSourceClassKey));
        config.addDataSourceProperty(hostPropertyLiteral(hostPropertyIndex, hostPropertyKey), serverEntry.getHost());
        // The port is passed as its decimal string, so 3306 becomes "3306".
        config.addDataSourceProperty(portPropertyLiteral(portPropertyIndex, portPropertyKey ^ portPropertyMask),
                Integer.toString(serverEntry.getPort()));
        config.addDataSourceProperty(databasePropertyLiteral(databasePropertyIndex & databasePropertyIndexMask, databasePropertyKey),
                serverEntry.getDatabase());
        config.addDataSourceProperty(userPropertyLiteral(userPropertyIndex, userPropertyKey ^ userPropertyMask),
                serverEntry.getUsername());
        // The password goes in as a plain data source property, the same way as the user name
        // above.
        config.addDataSourceProperty(passwordPropertyLiteral(passwordPropertyIndex & passwordPropertyIndexMask, passwordPropertyKey),
                serverEntry.getPassword());
    }

    public static MysqlDatabase create(ClassSourceRef<?> classRef, ServerEntry serverEntry) {
        // Delegates with a null consumer, which still selects ConfigFactories.WITH_CONSUMER;
        // createNoConsumer is the variant that selects WITHOUT_CONSUMER.
        return create(classRef, serverEntry, null);
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The lookup key is mixed with 6 and the shared constant before use, so a call must pass
        // the key paired with that slot, or the DES padding check fails and doFinal throws
        // BadPaddingException.
        long keyMaterial = key ^ 6L ^ 0x93fb8c65cbba8f65L;
        // The cache check has no lock, so two threads may both decrypt the same slot; each writes
        // text derived from the same inputs. An index outside 0 to 11 throws
        // ArrayIndexOutOfBoundsException.
        if (decryptedStrings[index] == null) {
            Cipher keyCipher;
            SecretKeyFactory keyFactory;
            try {
                keyCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A cipher or key factory that cannot be obtained becomes an unchecked exception,
                // dropping the original as cause; the later crypto exceptions are declared and
                // thrown as they are.
                throw new RuntimeException(CryptoText.unmask("",
                        (byte) 110, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyMaterial >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyMaterial << i * 8 >>> 56);
            }
            keyCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted in one doFinal call, and read as UTF-8;
            // the result stays cached for the life of the class.
            decryptedStrings[index] = new String(keyCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public static MysqlDatabase createNoConsumer(ClassSourceRef<?> classRef, ServerEntry serverEntry) {
        // The only factory that uses ConfigFactories.WITHOUT_CONSUMER; the consumer is fixed to
        // null.
        return new MysqlDatabase(classRef, serverEntry, null, ConfigFactories.WITHOUT_CONSUMER);
    }

    public static MysqlDatabase create(ClassSourceRef<?> classRef, ServerEntry serverEntry, Consumer<HikariConfig> dataSourcePropertiesConsumer) {
        // The consumer is handed to the parent unchanged and may be null.
        return new MysqlDatabase(classRef, serverEntry, dataSourcePropertiesConsumer, ConfigFactories.WITH_CONSUMER);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The unchecked cast to T is erased at runtime, so this throws the given throwable itself
        // and never returns normally.
        throw (T) throwable;
    }

    private static String driverClassLiteral(int index, long key) {
        // Slot 0 holds the driver class call site; the first caller links it, and later callers
        // reuse the stored entry.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                // Linking builds the bootstrap handle from slot 1 if needed, then calls it with
                // this class's lookup, an empty name and the (int, long) -> String type.
                cached = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                // A linkage failure is stored instead of a call site, so every later call rethrows
                // the same error through get() without relinking.
                cached = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static types to match the target exactly: int and long in,
            // String out, which is why the result is cast to String right at the call.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            // Exceptions from the target propagate unwrapped, including checked ones from the
            // decryption.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 is the only slot that holds a MethodHandle rather than a CallSite; all twelve
        // literal call sites share it.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(MysqlDatabase.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveError) {
                // Reflective failures are turned into the matching LinkageError subclass before
                // being stored, so get() can throw them without a throws clause.
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        // Throws the stored error if linking failed, otherwise returns the handle.
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrapCallSite parameter list; a mismatch would make findStatic throw
        // NoSuchMethodException, which is then stored as a NoSuchMethodError.
        Class<?>[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, paramTypes);
    }

    private static MethodType stringSiteType() {
        // Every literal call site shares this type, which matches the (index, key) arguments
        // passed to invokeExact and the (int, long) parameters of a.
        Class<?>[] paramTypes = {int.class, long.class};
        return MethodType.methodType(String.class, paramTypes);
    }

    private static String firstRemovedPropertyLiteral(int index, long key) {
        // Slot 2 serves the first property key removed in applyDataSourceProperties.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            // Same exact-type invocation as the driver class lookup; the caller's index and key
            // reach the target unchanged.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String secondRemovedPropertyLiteral(int index, long key) {
        // Slot 3 serves the second removed property key; it is linked separately from slot 2, so a
        // failure here does not affect that lookup.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String urlPrefixLiteral(int index, long key) {
        // Slot 4 serves the JDBC URL prefix; getJdbcUrl passes the key XORed with its mask.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String urlPortSeparatorLiteral(int index, long key) {
        // Slot 5 serves the separator between host and port; its caller ANDs the index with an
        // all-ones mask and passes the key as stored.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String urlDatabaseSeparatorLiteral(int index, long key) {
        // Slot 6 serves the separator before the database name in the JDBC URL.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(6);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String dataSourceClassLiteral(int index, long key) {
        // Slot 7 serves the data source class name set in configureHikari.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(7);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String hostPropertyLiteral(int index, long key) {
        // Slot 8 serves the property key under which the host is stored.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(8);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String portPropertyLiteral(int index, long key) {
        // Slot 9 serves the property key for the port value.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(9);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String databasePropertyLiteral(int index, long key) {
        // Slot 10 serves the property key for the database name.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(10);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String userPropertyLiteral(int index, long key) {
        // Slot 11 serves the property key for the user name.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(11);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String passwordPropertyLiteral(int index, long key) {
        // Slot 12, the last of the 13 cells, serves the property key for the password.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(12);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Lazily linked call sites and method handles, one slot each.
    private static final class CallSiteLinkage {
        /**
         * Slots 0 and 2 to 12 hold the twelve literal call sites and slot 1 holds the bootstrap
         * handle; a cell stays null until first use and is then never replaced.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(13);
        /**
         * Either the linked object or, when linking failed, null with error set; the constructor
         * does not check that exactly one is present.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry written, so when threads race, the losers
            // discard their own result and return the winner's from the following get.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }
        Object get() {
            // A cached failure is thrown on every access, so one failed link stays failed for the
            // life of the class.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are passed to the bootstrap in order: lookup, name, then the MethodType
                // that the next checks compare against at index 2.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the requested type exactly; bootstrapCallSite meets
                // this by applying asType to the type it was given.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                // Errors, including the ClassCastException-free checks above that raise
                // WrongMethodTypeException, are handled in the next branch; only Error subclasses
                // pass through unchanged here.
                throw err;
            } catch (Throwable err) {
                // Any other throwable, including the ClassCastException and
                // WrongMethodTypeException thrown above, is wrapped in BootstrapMethodError with
                // the original as cause.
                throw new BootstrapMethodError(err);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must accept at least two parameters, the first being a Lookup;
                // otherwise it fails before being invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Runs the bootstrap with args and passes its result through an identity handle
                // for the class at args[2], which casts the value to that class or throws.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        static LinkageError failure(ReflectiveOperationException err) {
            // A cause that is already a LinkageError is returned as it is, with no wrapping.
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError) err.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for the
            // three reflective exception types that have a direct LinkageError counterpart.
            LinkageError le = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) le = new IllegalAccessError(err.getMessage());
            if (err instanceof NoSuchMethodException) le = new NoSuchMethodError(err.getMessage());
            if (err instanceof NoSuchFieldException) le = new NoSuchFieldError(err.getMessage());
            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself, so the original stack trace is kept.
            le.initCause(err.getCause() == null ? err : err.getCause());
            return le;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Like rethrow above: the erased cast lets any throwable, checked or not, escape
            // through callers that declare nothing.
            throw (T) throwable;
        }
    }
}
