/*
 * Configures a Hikari connection pool for one ServerEntry by filling in the hooks that
 * AbstractPoolConfig calls: extra property removal, an identifier, a JDBC URL and data source
 * properties. Every fixed text these hooks use is fetched through one of twelve resolve methods
 * with an int index and a long key. Each resolve method links once, caching the result in a shared
 * Linkage table, to a call site whose target is the static method a. Method a decrypts a Base64
 * entry of encryptedStrings on its first request and caches the plain text in decryptedStrings.
 * The static initializer must set the key fields and allocate both tables before any hook runs.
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
 * Subclass of AbstractPoolConfig whose instances are built only through the static factories,
 * because the constructor is private.
 */
public class ConnectionPoolConfig extends AbstractPoolConfig {

  /**
   * Creates a new {@link ConnectionPoolConfig} for the specified {@link ProjectDirectory} and {@link ServerEntry},
   * without a customizer.
   *
   * @param directory the project directory
   * @param serverEntry the {@link ServerEntry}
   * @return the new {@link ConnectionPoolConfig}
   */
  public static ConnectionPoolConfig create(ProjectDirectory<?> directory, ServerEntry serverEntry) {
    // Delegates to the three-argument factory, so a null customizer also gets the STANDARD
    // bootstrap table.
    return create(directory, serverEntry, null);
  }

  /**
   * Creates a new {@link ConnectionPoolConfig} for the specified {@link ProjectDirectory} and {@link ServerEntry},
   * passing the specified customizer on to the base configuration.
   *
   * @param directory the project directory
   * @param serverEntry the {@link ServerEntry}
   * @param customizer the specified customizer, may be null
   * @return the new {@link ConnectionPoolConfig}
   */
  public static ConnectionPoolConfig create(ProjectDirectory<?> directory, ServerEntry serverEntry,
                                            Consumer<HikariConfig> customizer) {
    // Passing BootstrapTable.STANDARD here is what separates this factory from createDefault,
    // which passes DEFAULT and never takes a customizer.
    return new ConnectionPoolConfig(directory, serverEntry, customizer, BootstrapTable.STANDARD);
  }

  /**
   * Creates a new {@link ConnectionPoolConfig} for the specified {@link ProjectDirectory} and {@link ServerEntry},
   * using the default bootstrap table and no customizer.
   *
   * @param directory the project directory
   * @param serverEntry the {@link ServerEntry}
   * @return the new {@link ConnectionPoolConfig}
   */
  public static ConnectionPoolConfig createDefault(ProjectDirectory<?> directory, ServerEntry serverEntry) {
    return new ConnectionPoolConfig(
        directory, serverEntry, null, BootstrapTable.DEFAULT);
  }

  private ConnectionPoolConfig(
      ProjectDirectory<?> directory,
      ServerEntry serverEntry,
      Consumer<HikariConfig> consumer,
      BootstrapTable bootstrapTable) {
    // ConnectionSettings.cipherKeySeed goes to the base class first; this class never reads that
    // value itself.
    super(ConnectionSettings.cipherKeySeed, directory, serverEntry, consumer, bootstrapTable);
  }

  @Override
  protected void configureProperties(Properties properties, boolean mcServer) {
    // The base properties are filled first so the two removals below can drop entries the base
    // class may have added; reversing the order would let the base class put them back.
    super.configureProperties(properties, mcServer);

    // Properties.remove on a missing key just returns null, so this is harmless when the base
    // class never set the key.
    properties.remove(resolve0(secondListEnabled, eighthIndex));
    properties.remove(resolve1(intTableIndexI, intTableIndexH));
  }

  @Override
  protected String getIdentifier() {
    // The identifier comes from slot 12 of the Linkage table, through resolve11.
    return resolve11(emptyArrayLength, intSeedI);
  }

  @Override
  protected String buildUrl(ServerEntry entry) {
    // Builds the URL by alternating decrypted literals with entry values: prefix, host, separator,
    // port, separator, database. The int keys are combined with & and the long keys with ^, so
    // each argument is computed afresh from static fields on every call.
    return resolve2(seedJ & timeSeedB, zeroFlag)
        + /* hostname */ entry.getHost()
        + resolve3(intSeedN & limitTable, maskAll)
        + /* port */ entry.getPort()
        + resolve4(seedS, intTableIndexE ^ timeSeedA)
        + /* database */ entry.getDatabase();
  }

  @Override
  protected void configureDataSource(HikariConfig config, ServerEntry entry) {
    // The data source class name is resolved before any property is added, then host, port,
    // database, username and password follow as data source properties.
    config.setDataSourceClassName(resolve5(seedW, allowedFlags ^ hostNameDefaultFlags));
    config.addDataSourceProperty(resolve6(blockedFlags, intervalMillis), /* hostname */ entry.getHost());
    // The port is converted with Integer.toString because addDataSourceProperty is given a String
    // value here, unlike buildUrl, which concatenates the int directly.
    config.addDataSourceProperty(resolve7(trueResult, deniedResult), Integer.toString(/* port */ entry.getPort()));
    config.addDataSourceProperty(resolve8(encryptedStringCount, seventhIndex ^ ninthIndex), /* database */ entry.getDatabase());
    config.addDataSourceProperty(resolve9(counterArrayLength, fifthIndex ^ sixthIndex), /* username */ entry.getUsername());
    config.addDataSourceProperty(resolve10(fourthCounterIndex, active), /* password */ entry.getPassword());
  }

    /**
     * Bootstrap with the (Lookup, String, MethodType) shape that linkageHandle asks for;
     * methodName only appears in the failure message.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, String methodName, MethodType type) {
    try {
      // Finds a static method of this class by the name decoded from the byte array and a
      // descriptor from ErrorMessages.reveal, adapts it with asType to the requested site type and
      // wraps it in a MutableCallSite. Linkage.link later checks that the target type equals that
      // requested type, and asType is what makes it match.
      return new MutableCallSite(lookup.findStatic(
            ConnectionPoolConfig.class,
                new String(new byte[]{97}, StandardCharsets.UTF_8),
				java.lang.invoke.MethodType.fromMethodDescriptorString(
                    ErrorMessages.reveal("", (byte) 25, 68),
                    ConnectionPoolConfig.class.getClassLoader()
                )
            )
            .asType(type)
        );
    } catch (Exception ex) {
      // Any lookup or adaptation failure becomes a RuntimeException whose message carries the
      // requested name and type, with the original exception kept as its cause.
      throw new RuntimeException(StringDecoderC.decode("", (byte) 25, 66) + methodName + MessageTextK.reveal("", (byte) 25, 68) + type.toString(), ex);
    }
  }
    
    /**
     * Int parts of the keys that the hooks pass to the resolve methods; they are set only in the
     * static initializer.
     */
    private static int seedJ, timeSeedB, seedS, seedW, intSeedN, limitTable;

    private static int secondListEnabled, encryptedStringCount, counterArrayLength, fourthCounterIndex, intTableIndexI, emptyArrayLength = Integer.reverse(0);

    /**
     * Long parts of the keys, also set only in the static initializer; several hold the same
     * computed value.
     */
    private static long fifthIndex, eighthIndex, zeroFlag, allowedFlags, deniedResult, intTableIndexE, timeSeedA, intervalMillis, seventhIndex, hostNameDefaultFlags, active, sixthIndex, intSeedI, ninthIndex, maskAll, intTableIndexH;
    
    private static int intTableIndexD, longTableSize, blockedFlags, trueResult;
    
    private static long intSeedF;
    
    /**
     * Cache of plain text for each index; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    
    /**
     * Base64 ciphertexts filled by initStrings; method a reads a slot only when the matching
     * decryptedStrings slot is empty.
     */
    private static String[] encryptedStrings;

    // Keys and table sizes for the encrypted string table
    static {
        // Runs once at class load. All key fields must be set before the two arrays are allocated
        // and initStrings runs, because the hooks may be called right after loading.
        intSeedI = Long.reverse(6588406910712896275L);
        // Each x >>> n | x << ~n + 1 form is a 32-bit rotate right: ~n + 1 equals -n, and Java
        // uses only the low five bits of an int shift distance. For n = 84 that gives 84 & 31 =
        // 20, so the value is rotated right by 20.
        seedJ = 1048576 >>> 84 | 1048576 << ~84 + 1;
        timeSeedB = -1 >>> 146 | -1 << ~146 + 1;
        zeroFlag = Long.reverse(6588406910712896275L);
        intSeedN = Integer.reverse(1073741824);
        limitTable = -1 >>> 174 | -1 << -174;
        maskAll = Long.reverse(6588406910712896275L);
        seedS = (6144 >>> 75 | 6144 << ~75 + 1) & ~0;
        intTableIndexE = Long.reverse(-761467681155753197L);
        timeSeedA = Long.reverse(-5908722711110090752L);
        seedW = (32 >>> 3 | 32 << ~3 + 1) & ~0;
        allowedFlags = Long.reverse(-761467681155753197L);
        hostNameDefaultFlags = Long.reverse(-5908722711110090752L);
        blockedFlags = 10240 >>> 11 | 10240 << ~11 + 1;
        intervalMillis = Long.reverse(6588406910712896275L);
        trueResult = Integer.reverse(1610612736);
        deniedResult = Long.reverse(6588406910712896275L);
        encryptedStringCount = Integer.reverse(-536870912);
        seventhIndex = Long.reverse(-761467681155753197L);
        ninthIndex = Long.reverse(-5908722711110090752L);
        counterArrayLength = 524288 >>> 16 | 524288 << ~16 + 1;
        fifthIndex = Long.reverse(-761467681155753197L);
        sixthIndex = Long.reverse(-5908722711110090752L);
        fourthCounterIndex = 1179648 >>> 81 | 1179648 << ~81 + 1;
        active = Long.reverse(6588406910712896275L);
        // The & ~0 on these rotations has no effect on the value, since ~0 has every bit set.
        secondListEnabled = (-2147483646 >>> 190 | -2147483646 << ~190 + 1) & ~0;
        eighthIndex = Long.reverse(6588406910712896275L);
        intTableIndexI = (1610612737 >>> 61 | 1610612737 << -61) & ~0;
        intTableIndexH = Long.reverse(6588406910712896275L);
        intTableIndexD = Integer.reverse(805306368);
        longTableSize = 12288 >>> 234 | 12288 << ~234 + 1;
        // The arrays are allocated before initStrings, which writes into encryptedStrings by fixed
        // index.
        decryptedStrings = new String[intTableIndexD];
        encryptedStrings = new String[longTableSize];
        initStrings();
    }

    // The name is fixed: the bootstrap method looks this method up as "a".
    private static String a(
            final int index,
            final long key
        ) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException
        {
            // Mixes the caller's key with two constants; the larger constant is the same one
            // initStrings uses on intSeedF.
            final long seed = key ^ 0x75L ^ 0x46c13c0a15d55480L;
            // Decryption runs only on the first request for an index, and later calls return the
            // cached string. Two threads that arrive together may each decrypt and store the same
            // slot.
            if (decryptedStrings[index] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
					cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                    keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                } catch (final Exception ex) {
                    // Failure to obtain the cipher or the key factory becomes an unchecked
                    // RuntimeException; errors from init, the key spec or doFinal instead leave as
                    // the checked exceptions this method declares.
                    throw new RuntimeException(StringDecoderA.expand("", (byte) 79, 69));
                }
                // Splits the 64-bit seed into eight bytes, most significant first. For a seed of
                // 0x0102030405060708, byte 0 is 0x01 and shifting left by 8 * i and then right by
                // 56 leaves byte i, ending with 0x08.
                final byte[] inputKey = new byte[8];
                inputKey[0] = (byte) (seed >>> 56);
                for (int i = 1; i < 8; ++i) {
                    inputKey[i] = (byte) (seed << (i * 8) >>> 56);
                }
                // Mode 2 is Cipher.DECRYPT_MODE; the eight key bytes go through DESKeySpec, which
                // needs at least eight bytes.
                cipher.init(2, keyFactory.generateSecret(new DESKeySpec(inputKey)), new IvParameterSpec(new byte[8]));
                // The stored ciphertext is Base64-decoded, decrypted and read as UTF-8 before
                // being cached.
                decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
            }
            return decryptedStrings[index];
        }
    /**
     * Fills encryptedStrings once from the static initializer; any failure, checked or not,
     * escapes through sneakyThrow and so fails class initialization.
     */
    private static void initStrings()
    {
        long seed;
        try {
            // intSeedF is assigned here, not in the static block, and the seed is derived from it
            // right away.
            ConnectionPoolConfig.intSeedF = -3973684270142228817L;
            seed = (ConnectionPoolConfig.intSeedF ^ 0x46c13c0a15d55480L);
            final Cipher cipher = Cipher.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
            final byte[] inputKey = new byte[8];
            inputKey[0] = (byte)(seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                inputKey[i] = (byte)(seed << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(inputKey)), new IvParameterSpec(new byte[8]));
            final int tableIndex = 1;
            // With tableIndex fixed at 1 the loop runs once, for i = 0, and the continue
            // statements only end that single pass.
            for (int i = 0; i < tableIndex; ++i) {
                switch (i) {
                    case 0: {
                        // Case 0 writes slots 0 through 11, one for each key that a hook passes
                        // through a resolve method.
                        ConnectionPoolConfig.encryptedStrings[0] = StringDecoderG.unscramble("", (byte) 38, 67);
                        ConnectionPoolConfig.encryptedStrings[1] = StringDecoderD.restore("", (byte) 38, 70);
                        ConnectionPoolConfig.encryptedStrings[2] = MessageTextV.decode("", (byte) 38, 66);
                        ConnectionPoolConfig.encryptedStrings[3] = LiteralDecoderFive.unscramble("", (byte) 38, 67);
                        ConnectionPoolConfig.encryptedStrings[4] = StringDecoderJ.unmask("", (byte) 38, 65);
                        ConnectionPoolConfig.encryptedStrings[5] = StringDecoderC.decode("", (byte) 38, 66);
                        ConnectionPoolConfig.encryptedStrings[6] = StringDecoderC.decode("", (byte) 38, 66);
                        ConnectionPoolConfig.encryptedStrings[7] = LabelDecoder.unscramble("", (byte) 38, 67);
                        ConnectionPoolConfig.encryptedStrings[8] = LiteralDecoderNine.decode("", (byte) 38, 66);
                        ConnectionPoolConfig.encryptedStrings[9] = StringDecoderG.restore("", (byte) 38, 70);
                        ConnectionPoolConfig.encryptedStrings[10] = ErrorDecoder.decode("", (byte) 38, 66);
                        ConnectionPoolConfig.encryptedStrings[11] = StringDecoderC.reveal("", (byte) 38, 68);
                        continue;
                    }
                    case 1: {
                        ConnectionPoolConfig.encryptedStrings[0] = StringDecoderD2.unmask("", (byte) 38, 65);
                        ConnectionPoolConfig.encryptedStrings[1] = MessageTextD.reveal("", (byte) 38, 68);
                        ConnectionPoolConfig.encryptedStrings[2] = StringDecoderG.unscramble("", (byte) 38, 67);
                        ConnectionPoolConfig.encryptedStrings[3] = MessageTextG.decode("", (byte) 38, 66);
                        ConnectionPoolConfig.encryptedStrings[4] = StringDecoderA.reveal("", (byte) 38, 68);
                        ConnectionPoolConfig.encryptedStrings[5] = StringDecoderJ.decode("", (byte) 38, 66);
                        ConnectionPoolConfig.encryptedStrings[6] = StringDecoderH.reveal("", (byte) 38, 68);
                        ConnectionPoolConfig.encryptedStrings[7] = LiteralDecoderTwo.decode("", (byte) 38, 66);
                        ConnectionPoolConfig.encryptedStrings[8] = MessageTextV.reveal("", (byte) 38, 68);
                        ConnectionPoolConfig.encryptedStrings[9] = LiteralDecoderFive.reveal("", (byte) 38, 68);
                        ConnectionPoolConfig.encryptedStrings[10] = DescriptorDecoder.reveal("", (byte) 38, 68);
                        ConnectionPoolConfig.encryptedStrings[11] = LiteralDecoderFive.reveal("", (byte) 38, 68);
                        continue;
                    }
                    case 2: {
                        ConnectionPoolConfig.encryptedStrings[0] = ErrorDecoder.decode("", (byte) 38, 66);
                        continue;
                    }
                    case 4: {
                        ConnectionPoolConfig.encryptedStrings[0] = StringDecoderJ.restore("", (byte) 38, 70);
                        continue;
                    }
                }
            }
        }
        catch (Throwable t) {
            // Rethrowing through sneakyThrow keeps the original throwable type instead of wrapping
            // it.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
    
    /**
     * Linkage slot 0 caches the call site for this method; the first call builds it and stores a
     * failure too, so a failed link is rethrown on every later call without another attempt.
     */
    private static String resolve0(final int index, final long key) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                // The first argument to link is the bootstrap handle from linkageHandle; the
                // remaining three become the bootstrap's lookup, name and type arguments.
                cell = Linkage.keep(0, Linkage.link(linkageHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the static call type to be exactly (int, long)String, which the
            // parameter types and the String cast supply; changing either would throw
            // WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable escaped) {
            // Whatever the target throws, including the checked exceptions declared by a, is
            // passed on unchanged.
            throw Linkage.pass(escaped);
        }
    }

    /**
     * Looks up, once, the static method of this class whose type is bootstrapType, which is also
     * the shape of bootstrap, and caches the handle or the failure in slot 1, shared by all twelve
     * resolve methods.
     */
    private static MethodHandle linkageHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(ConnectionPoolConfig.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                // A reflective failure is turned into the matching LinkageError so that only
                // LinkageError is ever stored in a cell.
                cell = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                cell = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Signature of a bootstrap method: it takes a Lookup, a name and a MethodType and returns a
     * call site as Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * Signature the resolve methods invoke with and that link checks the call site's target
     * against.
     */
    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    /**
     * Holds one linkage result, either a value or the LinkageError raised while producing it,
     * never replaced once stored.
     */
    private static final class Linkage {

        /**
         * Thirteen cells: slot 1 for the bootstrap handle, slot 0 for resolve0 and slots 2 through
         * 12 for resolve1 through resolve11.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first result into an empty cell; a thread that loses the
            // race gets back the stored cell, so all callers see the same call site or the same
            // error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on each access rather than returning a null value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the given arguments and checks the result the way an
         * invokedynamic link does: it must be a CallSite whose target type equals args[2].
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object linkage = bootstrap.invokeWithArguments(args);
                if (!(linkage instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) linkage).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return linkage;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError, returning the cause directly if it
         * already is one.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the checks below replace it for
            // access, missing-method and missing-field failures.
            LinkageError rebuilt = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                rebuilt = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                rebuilt = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                rebuilt = new NoSuchFieldError(failure.getMessage());
            }
            // The new error records the underlying cause when there is one, otherwise the
            // reflective exception itself.
            rebuilt.initCause(failure.getCause() == null ? failure : failure.getCause());
            return rebuilt;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, used by the resolve methods so checked
         * exceptions from the target pass unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

    /**
     * Same pattern as resolve0, cached in slot 2; configureProperties uses it for the second
     * removed key.
     */
    private static String resolve1(final int index, final long key) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, Linkage.link(linkageHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable escaped) {
            throw Linkage.pass(escaped);
        }
    }

    /**
     * Slot 3; gives buildUrl the text before the host.
     */
    private static String resolve2(final int index, final long key) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.link(linkageHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable escaped) {
            throw Linkage.pass(escaped);
        }
    }

    /**
     * Slot 4; gives buildUrl the text between host and port.
     */
    private static String resolve3(final int index, final long key) {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, Linkage.link(linkageHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable escaped) {
            throw Linkage.pass(escaped);
        }
    }

    /**
     * Slot 5; gives buildUrl the text between port and database.
     */
    private static String resolve4(final int index, final long key) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5, Linkage.link(linkageHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable escaped) {
            throw Linkage.pass(escaped);
        }
    }

    /**
     * Slot 6; supplies the data source class name.
     */
    private static String resolve5(final int index, final long key) {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, Linkage.link(linkageHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable escaped) {
            throw Linkage.pass(escaped);
        }
    }

    /**
     * Slot 7; supplies the key for the host property.
     */
    private static String resolve6(final int index, final long key) {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try {
                cell = Linkage.keep(7, Linkage.link(linkageHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable escaped) {
            throw Linkage.pass(escaped);
        }
    }

    /**
     * Slot 8; supplies the key for the port property.
     */
    private static String resolve7(final int index, final long key) {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
            try {
                cell = Linkage.keep(8, Linkage.link(linkageHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable escaped) {
            throw Linkage.pass(escaped);
        }
    }

    /**
     * Slot 9; supplies the key for the database property.
     */
    private static String resolve8(final int index, final long key) {
        Linkage cell = Linkage.cells.get(9);
        if (cell == null) {
            try {
                cell = Linkage.keep(9, Linkage.link(linkageHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable escaped) {
            throw Linkage.pass(escaped);
        }
    }

    /**
     * Slot 10; supplies the key for the username property.
     */
    private static String resolve9(final int index, final long key) {
        Linkage cell = Linkage.cells.get(10);
        if (cell == null) {
            try {
                cell = Linkage.keep(10, Linkage.link(linkageHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(10, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable escaped) {
            throw Linkage.pass(escaped);
        }
    }

    /**
     * Slot 11; supplies the key for the password property.
     */
    private static String resolve10(final int index, final long key) {
        Linkage cell = Linkage.cells.get(11);
        if (cell == null) {
            try {
                cell = Linkage.keep(11, Linkage.link(linkageHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(11, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable escaped) {
            throw Linkage.pass(escaped);
        }
    }

    /**
     * Slot 12, the last cell of the table; getIdentifier is its only caller.
     */
    private static String resolve11(final int index, final long key) {
        Linkage cell = Linkage.cells.get(12);
        if (cell == null) {
            try {
                cell = Linkage.keep(12, Linkage.link(linkageHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(12, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable escaped) {
            throw Linkage.pass(escaped);
        }
    }

}
