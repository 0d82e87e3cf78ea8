/*
 * Builds a connection backend for one driver kind and makes every SqlExecutor call forward to it.
 * The constructor loads the driver's storage location through the config's file cache and adds
 * default connection properties. It then either builds a Hikari pool or creates a JDBC Driver
 * directly, and stores the wrapped result in the final delegate. It finally removes DriverManager
 * registrations of the same driver class. Subclasses supply the driver class name, the JDBC URL
 * and the pool settings. Message texts and property names come from static helpers that lazily
 * link to a decrypting method through cached call sites, so the static initializer must set the
 * indices, seeds and arrays before any helper runs.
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
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Implements SqlExecutor only by forwarding, so openConnection, releaseConnection, getSession and
 * close behave however the wrapper chosen in the constructor behaves.
 */
public abstract class DatabaseConnectionFactory implements SqlExecutor {
   private static long requiredClassSalt;
   private static long unsupportedTypeSeed;
   private static int unsupportedTypeMask;
   private static long keyPropertyNameSeed;
   private static int secondPropertyValueIndex;
   private static long missingLocationPrefixSeed;
   /**
    * Plaintext cache indexed like encoded; an entry stays null until the decrypting method first
    * asks for that index, and from then on the stored string is returned.
    */
   private static String[] decoded;
   private static long driverMissingSuffixSeed;
   private static long driverNotFoundPrefixSalt;
   private static int keyPropertyNameMask;
   private static int timeoutPropertyNameIndex;
   private static int minimumIdle;
   private static long driverCreateSuffixSeed;
   private static int driverMissingSuffixIndex;
   private static long secondPropertyValueSeed;
   private static long driverCreatePrefixSeed;
   private static long missingLocationPrefixSalt;
   private static long timeoutPropertyNameSalt;
   /**
    * A nonzero value makes the direct-driver branch add the timeout property; zero leaves the
    * properties unchanged.
    */
   private static int driverTimeoutFlag;
   private static int driverNotFoundPrefixIndex;
   private static int driverCreateSuffixMask;
   /**
    * Kept in seconds and converted to milliseconds only when the timeout property is written.
    */
   private static long timeoutSeconds;
   private static long secondPropertyNameSalt;
   private static int missingLocationSuffixIndex;
   private static int locationIndex;
   private static long maxLifetimeMinutes;
   private static long pathPropertyNameSeed;
   private static int driverNotFoundSuffixIndex;
   private static int pathPropertyNameIndex;
   /**
    * Combined with its index by bitwise AND, so the slot passed to the decoder is index & mask
    * rather than the index alone.
    */
   private static int firstPropertyNameMask;
   private static long firstPropertyValueSeed;
   private static int driverCreateSuffixIndex;
   /**
    * Base64 cipher texts filled by initEncryptedStrings; they are read by index when a plaintext
    * is not cached yet.
    */
   private static String[] encoded;
   private static int missingLocationSuffixMask;
   private static int maximumPoolSize;
   private static int requiredClassErrorIndex;
   private static long firstPropertyNameSeed;
   private static int firstPropertyNameIndex;
   private static long poolNameSuffixSeed;
   private static int driverMissingPrefixIndex;
   private static int unsupportedTypeIndex;
   private static long requiredClassErrorSalt;
   /**
    * A nonzero value makes the Hikari branch add the timeout property before the properties are
    * handed to the pool config.
    */
   private static int pooledTimeoutFlag;
   private static int keyPropertyNameIndex;
   private static int secondPropertyNameIndex;
   private static long timeoutPropertyNameSeed;
   private static int missingLocationPrefixIndex;
   private static long driverNotFoundPrefixSeed;
   /**
    * Initialized at its declaration, which runs before the static block, and used as the length of
    * the locations array built in each constructor call.
    */
   private static int locationCount = Integer.reverse(Integer.MIN_VALUE);
   /**
    * Assigned exactly once, in whichever switch branch runs; the default branch throws, so a
    * constructed object never has this unset.
    */
   private final SqlExecutor delegate;
   private static long secondPropertyNameSeed;
   private static long driverNotFoundSuffixSeed;
   private static int driverCreatePrefixIndex;
   private static long missingLocationSuffixSeed;
   private static int poolNameSuffixIndex;
   private static int encodedCount;
   private static long driverMissingPrefixSalt;
   private static long driverNotFoundSuffixSalt;
   private static long requiredClassErrorSeed;
   private static int decodedCount;
   private static long connectionTimeoutSeconds;
   private static int requiredClassIndex;
   private static long requiredClassSeed;
   private static long cipherSeed;
   private static long driverMissingPrefixSeed;
   private static int poolNameSuffixMask;
   private static int firstPropertyValueIndex;

   /**
    * Calls the overridable configure, getDriverClassName and getJdbcUrl while the subclass
    * constructor has not run yet, so overrides should depend only on their arguments and static
    * state.
    */
   protected DatabaseConnectionFactory(DriverKind driverKind, DatabaseConfig<?> config, ServerEntry server, @Nullable Consumer<HikariConfig> consumer, ConfigFactories type) {
      FileRoot fileRoot = config.getCache();
      StorageLocation[] locations = new StorageLocation[locationCount];
      // Only the slot at locationIndex is filled; any other slots of the array stay null when it
      // is passed to load.
      locations[locationIndex] = driverKind.getStorageLocation();
      // A false result from load aborts construction with a message built from a prefix, the
      // driver kind's display name and a suffix.
      if (!fileRoot.load(locations)) {
         throw new RuntimeException(missingLocationPrefixText(missingLocationPrefixIndex, missingLocationPrefixSeed ^ missingLocationPrefixSalt) + driverKind.getDisplayName() + missingLocationSuffixText(missingLocationSuffixIndex & missingLocationSuffixMask, missingLocationSuffixSeed));
      } else {
         // The same Properties reference gets the defaults below and is later passed to the pool
         // config or to the driver wrapper.
         Properties properties = server.getProperties();
         // putIfAbsent keeps any value the server entry already set, so these defaults only fill
         // gaps.
         properties.putIfAbsent(firstPropertyNameText(firstPropertyNameIndex & firstPropertyNameMask, firstPropertyNameSeed), firstPropertyValueText(firstPropertyValueIndex, firstPropertyValueSeed));
         properties.putIfAbsent(secondPropertyNameText(secondPropertyNameIndex, secondPropertyNameSeed ^ secondPropertyNameSalt), secondPropertyValueText(secondPropertyValueIndex, secondPropertyValueSeed));
         switch(type) {
         case HIKARI:
            HikariConfig hikariConfig = new HikariConfig();
            // Locale.ENGLISH keeps the lowercased pool name independent of the default locale,
            // where a Turkish locale would otherwise turn "I" into a dotless i.
            hikariConfig.setPoolName(config.getName2().toLowerCase(Locale.ENGLISH) + poolNameSuffixText(poolNameSuffixIndex & poolNameSuffixMask, poolNameSuffixSeed));
            // The subclass configures first, so the fixed size, lifetime and timeout setters that
            // follow overwrite any values it set for those four settings.
            this.configure(hikariConfig, server);
            hikariConfig.setMaximumPoolSize(maximumPoolSize);
            hikariConfig.setMinimumIdle(minimumIdle);
            // Stored in minutes and converted here; a value of 30 would become 1,800,000
            // milliseconds.
            hikariConfig.setMaxLifetime(TimeUnit.MINUTES.toMillis(maxLifetimeMinutes));
            hikariConfig.setConnectionTimeout(TimeUnit.SECONDS.toMillis(connectionTimeoutSeconds));
            // The timeout property must be added before setDataSourceProperties, because that is
            // the point where the properties are handed to the config.
            this.setPropertyIfEnabled(properties, pooledTimeoutFlag != 0);
            hikariConfig.setDataSourceProperties(properties);
            // The optional consumer runs after every other setting, so it can override anything
            // set above, including pool size and properties.
            if (consumer != null) {
               consumer.accept(hikariConfig);
            }

            // The pool is built from the finished config, and the wrapper keeps it together with
            // the driver kind.
            DatabaseConnectionPool pool = new DatabaseConnectionPool(hikariConfig);
            this.delegate = new PooledConnectionWrapper(driverKind, pool);
            break;
         case DRIVER:
            // Uses the loader that defined the concrete subclass, so the driver class is looked up
            // where the subclass was loaded.
            ClassLoader classLoader = this.getClass().getClassLoader();

            Driver driver;
            try {
               // A missing class, a failed construction and a blocked constructor each become an
               // unchecked RuntimeException with a message of their own.
               driver = (Driver)classLoader.loadClass(this.getDriverClassName()).newInstance();
            } catch (ClassNotFoundException e) {
               // The message names the loader's class, which shows which loader failed to find the
               // driver.
               throw new RuntimeException(driverNotFoundPrefixText(driverNotFoundPrefixIndex, driverNotFoundPrefixSeed ^ driverNotFoundPrefixSalt) + this.getDriverClassName() + driverNotFoundSuffixText(driverNotFoundSuffixIndex, driverNotFoundSuffixSeed ^ driverNotFoundSuffixSalt) + classLoader.getClass().getCanonicalName());
            } catch (InstantiationException e) {
               // Instantiation and access failures share one message and keep the original
               // exception as the cause.
               throw new RuntimeException(driverCreatePrefixText(driverCreatePrefixIndex, driverCreatePrefixSeed) + this.getDriverClassName() + driverCreateSuffixText(driverCreateSuffixIndex & driverCreateSuffixMask, driverCreateSuffixSeed), e);
            } catch (IllegalAccessException e) {
               throw new RuntimeException(driverCreatePrefixText(driverCreatePrefixIndex, driverCreatePrefixSeed) + this.getDriverClassName() + driverCreateSuffixText(driverCreateSuffixIndex & driverCreateSuffixMask, driverCreateSuffixSeed), e);
            }

            // Properties inherits Hashtable's rule against null values, so a null path or key from
            // the server makes putIfAbsent throw NullPointerException here.
            properties.putIfAbsent(pathPropertyNameText(pathPropertyNameIndex, pathPropertyNameSeed), server.getPath());
            properties.putIfAbsent(keyPropertyNameText(keyPropertyNameIndex & keyPropertyNameMask, keyPropertyNameSeed), server.getKey());
            // Same timeout step as in the pool branch, but driven by the direct-driver flag.
            this.setPropertyIfEnabled(properties, driverTimeoutFlag != 0);
            // Initializes the driver class by name before the URL is built; a missing class fails
            // here with a message of its own.
            this.loadDriverClass(server);
            String jdbcUrl = this.getJdbcUrl(server);
            // The wrapper receives the Driver instance created above together with the URL and the
            // filled properties.
            this.delegate = new DriverConnectionWrapper(driverKind, driver, jdbcUrl, properties);
            break;
         default:
            // Any other ConfigFactories value ends construction, and the message appends the
            // value's string form.
            throw new UnsupportedOperationException(unsupportedTypeText(unsupportedTypeIndex & unsupportedTypeMask, unsupportedTypeSeed) + type);
         }

         // Reached only after a delegate was assigned, because every other path throws before this
         // point.
         this.deregisterDrivers();
      }
   }

   /**
    * Adds the timeout in milliseconds as a decimal string; for example, 5 seconds is written as
    * "5000". An existing entry under that name is kept, and subclasses may override this method.
    */
   protected void setPropertyIfEnabled(Properties properties, boolean enabled) {
      if (enabled) {
         properties.putIfAbsent(timeoutPropertyNameText(timeoutPropertyNameIndex, timeoutPropertyNameSeed ^ timeoutPropertyNameSalt), String.valueOf(TimeUnit.SECONDS.toMillis(timeoutSeconds)));
      }

   }

   @Override
   public Connection openConnection() throws SQLException {
      // Forwards to the delegate; whether a connection comes from the pool or from the driver
      // depends on which branch built the delegate.
      return this.delegate.openConnection();
   }

   @Override
   public void releaseConnection(Connection connection) throws SQLException {
      // The connection should be one obtained from openConnection, because the delegate that
      // handed it out is the one that receives it back.
      this.delegate.releaseConnection(connection);
   }

   @Override
   public DriverKind getSession() {
      // Comes from the delegate, so it is available only after the constructor has assigned one.
      return this.delegate.getSession();
   }

   /**
    * Called once from the static initializer after both arrays are allocated; it writes the
    * encoded entries that the decrypting method reads later.
    */
   private static void initEncryptedStrings() {
      try {
         cipherSeed = -2123644808277687262L;
         // XORs the fixed seed with a constant to get the 64-bit value that is split into the 8
         // key bytes.
         long key = cipherSeed ^ 0xdcc50b2561b6541dL;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Splits the key big-endian: byte i holds bits 63-8i down to 56-8i, so the key
         // 0x0102030405060708 gives bytes 01 through 08.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int position = 1; position < 8; position++) {
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the initialization vector is 8 bytes long, matching
         // the 8-byte block size this key spec uses.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;

         for(int round = 0; round < rounds; round++) {
            switch(round) {
            case 0:
               // Each slot gets the result of a static decoder call that takes a byte and an int;
               // the decrypting method later Base64-decodes and decrypts the entry at the same
               // index.
               encoded[0] = ShiftDecoder.decrypt("", (byte)24, 66);
               encoded[1] = MaskDecoder.reveal("", (byte)24, 69);
               encoded[2] = RotateDecoder.decode("", (byte)24, 65);
               encoded[3] = XorDecoder.decrypt("", (byte)24, 66);
               encoded[4] = SwapDecoder.decode("", (byte)24, 65);
               encoded[5] = OffsetDecoder.reveal("", (byte)24, 69);
               encoded[6] = PadDecoder.reveal("", (byte)24, 69);
               encoded[7] = RotateDecoder.restore("", (byte)24, 70);
               encoded[8] = Cipher9.unscramble("", (byte)24, 68);
               encoded[9] = MixDecoder.reveal("", (byte)24, 69);
               encoded[10] = Cipher9.restore("", (byte)24, 70);
               encoded[11] = FoldDecoder.unmask("", (byte)24, 67);
               encoded[12] = SplitDecoder.reveal("", (byte)24, 69);
               encoded[13] = Cipher9.unmask("", (byte)24, 67);
               encoded[14] = Cipher9.unscramble("", (byte)24, 68);
               encoded[15] = TrimDecoder.unscramble("", (byte)24, 68);
               encoded[16] = MaskDecoder.reveal("", (byte)24, 69);
               encoded[17] = Cipher9.unmask("", (byte)24, 67);
               encoded[18] = FlipDecoder.reveal("", (byte)24, 69);
               break;
            case 1:
               encoded[0] = ScrambleDecoder.restore("", (byte)24, 70);
               encoded[1] = TwistDecoder.reveal("", (byte)24, 69);
               encoded[2] = Cipher9.reveal("", (byte)24, 69);
               encoded[3] = MixDecoder.restore("", (byte)24, 70);
               encoded[4] = Cipher9.unmask("", (byte)24, 67);
               encoded[5] = FlipDecoder.reveal("", (byte)24, 69);
               encoded[6] = FoldDecoder.reveal("", (byte)24, 69);
               encoded[7] = PadDecoder.reveal("", (byte)24, 69);
               encoded[8] = ScrambleDecoder.unmask("", (byte)24, 67);
               encoded[9] = BlendDecoder.unscramble("", (byte)24, 68);
               encoded[10] = MixDecoder.reveal("", (byte)24, 69);
               encoded[11] = ShuffleDecoder.restore("", (byte)24, 70);
               encoded[12] = WeaveDecoder.unmask("", (byte)24, 67);
               encoded[13] = StirDecoder.unmask("", (byte)24, 67);
               encoded[14] = SwapDecoder.unscramble("", (byte)24, 68);
               encoded[15] = ChurnDecoder.decrypt("", (byte)24, 66);
               encoded[16] = TrimDecoder.unmask("", (byte)24, 67);
               encoded[17] = ScrambleDecoder.unscramble("", (byte)24, 68);
               encoded[18] = WeaveDecoder.unscramble("", (byte)24, 68);
               break;
            case 2:
               encoded[0] = ScrambleDecoder.unscramble("", (byte)24, 68);
               break;
            case 4:
               encoded[0] = FoldDecoder.unscramble("", (byte)24, 68);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure is rethrown unchanged, so class initialization fails with the original
         // exception rather than a wrapper added here.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * The single-argument Class.forName uses this class's defining loader and runs the driver's
    * static initializer; ClassNotFoundException is kept as the cause of the RuntimeException.
    */
   protected void loadDriverClass(ServerEntry server) {
      try {
         Class.forName(this.getDriverClassName());
      } catch (ClassNotFoundException e) {
         throw new RuntimeException(driverMissingPrefixText(driverMissingPrefixIndex, driverMissingPrefixSeed ^ driverMissingPrefixSalt) + this.getSession().getDisplayName() + driverMissingSuffixText(driverMissingSuffixIndex, driverMissingSuffixSeed), e);
      }
   }

   /**
    * Compares exact class names, so a subclass of the driver class registered under another name
    * is left in place.
    */
   protected void deregisterDrivers() {
      Enumeration drivers = DriverManager.getDrivers();

      while(drivers.hasMoreElements()) {
         Driver driver = (Driver)drivers.nextElement();
         if (driver.getClass().getName().equals(this.getDriverClassName())) {
            try {
               // A failed deregistration is ignored, so the loop still checks the remaining
               // drivers.
               DriverManager.deregisterDriver(driver);
            } catch (SQLException e) {
            }
         }
      }

   }

   @Override
   public void close() throws SQLException {
      // Closes whatever the delegate holds, which is the pool in the Hikari branch.
      this.delegate.close();
   }

   /**
    * Used only in the direct-driver branch, after the properties are filled.
    */
   protected abstract String getJdbcUrl(ServerEntry server);

   /**
    * Read in the direct-driver branch for loading and in error messages, and by deregisterDrivers
    * in both branches.
    */
   protected abstract String getDriverClassName();

   /**
    * Used only in the Hikari branch, before the fixed pool settings are applied.
    */
   protected abstract void configure(HikariConfig config, ServerEntry server);

   static {
      // The order matters here: every index, seed and count must be set before the arrays are
      // allocated and before initEncryptedStrings and the required-class check read them.
      locationIndex = Integer.reverse(0);
      missingLocationPrefixIndex = Integer.reverse(0);
      missingLocationPrefixSeed = Long.reverse(4909347619617300807L);
      missingLocationPrefixSalt = Long.reverse(-6773413839565225984L);
      missingLocationSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
      // The pattern x >>> n | x << -n (or << ~n + 1) rotates x right by n mod 32, because Java
      // keeps only the low 5 bits of an int shift count; & ~0 keeps all bits. Integer.reverse and
      // Long.reverse reverse the bit order.
      missingLocationSuffixMask = (-1 >>> 243 | -1 << ~243 + 1) & ~0;
      missingLocationSuffixSeed = Long.reverse(-1864066219947925177L);
      firstPropertyNameIndex = 536870912 >>> 220 | 536870912 << ~220 + 1;
      firstPropertyNameMask = Integer.reverse(-1);
      firstPropertyNameSeed = Long.reverse(-1864066219947925177L);
      firstPropertyValueIndex = 805306368 >>> 156 | 805306368 << -156;
      firstPropertyValueSeed = Long.reverse(-1864066219947925177L);
      secondPropertyNameIndex = Integer.reverse(536870912);
      secondPropertyNameSeed = Long.reverse(4909347619617300807L);
      secondPropertyNameSalt = Long.reverse(-6773413839565225984L);
      secondPropertyValueIndex = (1280 >>> 8 | 1280 << ~8 + 1) & ~0;
      secondPropertyValueSeed = Long.reverse(-1864066219947925177L);
      poolNameSuffixIndex = Integer.reverse(1610612736);
      poolNameSuffixMask = Integer.reverse(-1);
      poolNameSuffixSeed = Long.reverse(-1864066219947925177L);
      maximumPoolSize = Integer.reverse(1342177280);
      minimumIdle = Integer.reverse(1342177280);
      maxLifetimeMinutes = Long.reverse(8646911284551352320L);
      connectionTimeoutSeconds = Long.reverse(-6917529027641081856L);
      pooledTimeoutFlag = 4096 >>> 44 | 4096 << -44;
      driverNotFoundPrefixIndex = Integer.reverse(-536870912);
      driverNotFoundPrefixSeed = Long.reverse(4909347619617300807L);
      driverNotFoundPrefixSalt = Long.reverse(-6773413839565225984L);
      driverNotFoundSuffixIndex = Integer.reverse(268435456);
      driverNotFoundSuffixSeed = Long.reverse(4909347619617300807L);
      driverNotFoundSuffixSalt = Long.reverse(-6773413839565225984L);
      driverCreatePrefixIndex = (-1879048192 >>> 156 | -1879048192 << ~156 + 1) & ~0;
      driverCreatePrefixSeed = Long.reverse(-1864066219947925177L);
      driverCreateSuffixIndex = Integer.reverse(1342177280);
      driverCreateSuffixMask = Integer.reverse(-1);
      driverCreateSuffixSeed = Long.reverse(-1864066219947925177L);
      pathPropertyNameIndex = Integer.reverse(-805306368);
      pathPropertyNameSeed = Long.reverse(-1864066219947925177L);
      keyPropertyNameIndex = Integer.reverse(805306368);
      keyPropertyNameMask = (-1 >>> 213 | -1 << ~213 + 1) & ~0;
      keyPropertyNameSeed = Long.reverse(-1864066219947925177L);
      driverTimeoutFlag = Integer.reverse(0);
      unsupportedTypeIndex = Integer.reverse(-1342177280);
      unsupportedTypeMask = Integer.reverse(-1);
      unsupportedTypeSeed = Long.reverse(-1864066219947925177L);
      driverMissingPrefixIndex = 7 >>> 31 | 7 << ~31 + 1;
      driverMissingPrefixSeed = Long.reverse(4909347619617300807L);
      driverMissingPrefixSalt = Long.reverse(-6773413839565225984L);
      driverMissingSuffixIndex = Integer.reverse(-268435456);
      driverMissingSuffixSeed = Long.reverse(-1864066219947925177L);
      timeoutPropertyNameIndex = Integer.reverse(134217728);
      timeoutPropertyNameSeed = Long.reverse(4909347619617300807L);
      timeoutPropertyNameSalt = Long.reverse(-6773413839565225984L);
      timeoutSeconds = Long.reverse(8646911284551352320L);
      decodedCount = Integer.reverse(-939524096);
      encodedCount = Integer.reverse(-939524096);
      requiredClassIndex = (536870914 >>> 125 | 536870914 << -125) & ~0;
      requiredClassSeed = Long.reverse(4909347619617300807L);
      requiredClassSalt = Long.reverse(-6773413839565225984L);
      requiredClassErrorIndex = Integer.reverse(1207959552);
      requiredClassErrorSeed = Long.reverse(4909347619617300807L);
      requiredClassErrorSalt = Long.reverse(-6773413839565225984L);
      // Both tables are allocated here, after their counts are set and before anything fills or
      // reads them.
      decoded = new String[decodedCount];
      encoded = new String[encodedCount];
      initEncryptedStrings();

      try {
         // Needs a class whose name is decrypted at runtime; if it is missing, the
         // RuntimeException makes class initialization fail and the whole type becomes unusable.
         Class.forName(requiredClassText(requiredClassIndex, requiredClassSeed ^ requiredClassSalt));
      } catch (ClassNotFoundException e) {
         throw new RuntimeException(requiredClassErrorText(requiredClassErrorIndex, requiredClassErrorSeed ^ requiredClassErrorSalt), e);
      }
   }

   // Decrypts the stored string at the given index once and caches the result.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's seed, often already XORed with a salt, is XORed with two more constants to
      // give the DES key value.
      long key = seed ^ 0x45L ^ 0xdcc50b2561b6541dL;
      if (decoded[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failure to create the cipher or the key factory becomes an unchecked exception
            // whose message comes from a static decoder.
            throw new RuntimeException(Cipher9.decrypt("", (byte)108, 66));
         }

         byte[] keyBytes = new byte[8];
         // Uses the same big-endian split as initEncryptedStrings, so equal key values give equal
         // key bytes.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int position = 1; position < 8; position++) {
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8, then caches
         // the text so later calls skip the cipher work.
         decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
      }

      return decoded[index];
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the bootstrap handle; the text helpers use cell 0 and cells 2 to 19.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(DatabaseConnectionFactory.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // A reflective failure is turned into a matching LinkageError and stored, so later
            // calls rethrow the same error without looking up the handle again.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      // Throws the stored error if the lookup failed; otherwise returns the handle that each text
      // helper's linking step uses.
      return (MethodHandle)linked.get();
   }

   // Links a call site to the string decryption method.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Resolves the static target from a method descriptor, adapts it with asType to the
         // requested call type, and wraps it in a MutableCallSite.
         return new MutableCallSite(lookup.findStatic(DatabaseConnectionFactory.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MaskDecoder.unscramble("", (byte)90, 68), DatabaseConnectionFactory.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // The message includes the requested name and type, which shows which link failed.
         throw new RuntimeException(FlipDecoder.decrypt("", (byte)90, 66) + name + MixDecoder.unmask("", (byte)90, 67) + type.toString(), e);
      }
   }

   /**
    * Generic erasure removes the cast to T, so a checked Throwable passes through without being
    * declared; the return type lets callers write throw in front of the call.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static MethodType bootstrapType() {
      // Matches the parameter list of bootstrap, which is what findStatic needs to find it.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decoderType() {
      // The (int, long) -> String type is what Linkage.site compares against the call site's
      // target, and it matches the invokeExact calls in the text helpers.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Each text helper owns one cell, links it on the first call, and then reuses the stored call
    * site; a linking error is stored too and rethrown on every later call.
    */
   private static String requiredClassText(int index, long seed) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact (int, long) -> String shape, which the primitive arguments
         // and the String cast provide.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         // Rethrows the decrypt failure as it is, without adding a wrapper.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 2, because cell 1 belongs to the bootstrap handle.
    */
   private static String requiredClassErrorText(int index, long seed) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 3; it builds the start of the missing-location message, and its caller passes seed ^
    * salt.
    */
   private static String missingLocationPrefixText(int index, long seed) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 4; its caller passes the index already masked with index & mask.
    */
   private static String missingLocationSuffixText(int index, long seed) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 5; it gives the name of the first default property.
    */
   private static String firstPropertyNameText(int index, long seed) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String firstPropertyValueText(int index, long seed) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 7; its caller passes seed ^ salt, unlike the first-property helpers, which pass the seed
    * alone.
    */
   private static String secondPropertyNameText(int index, long seed) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String secondPropertyValueText(int index, long seed) {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 9; its text is appended to the lowercased pool name.
    */
   private static String poolNameSuffixText(int index, long seed) {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cells 10 and 11 supply the text before and after the driver class name when the class is not
    * found.
    */
   private static String driverNotFoundPrefixText(int index, long seed) {
      Linkage linked = Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String driverNotFoundSuffixText(int index, long seed) {
      Linkage linked = Linkage.cells.get(11);
      if (linked == null) {
         try {
            linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(11, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cells 12 and 13 supply the text around the class name when the driver cannot be instantiated.
    */
   private static String driverCreatePrefixText(int index, long seed) {
      Linkage linked = Linkage.cells.get(12);
      if (linked == null) {
         try {
            linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(12, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String driverCreateSuffixText(int index, long seed) {
      Linkage linked = Linkage.cells.get(13);
      if (linked == null) {
         try {
            linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(13, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 14; it gives the property name under which the server path is stored.
    */
   private static String pathPropertyNameText(int index, long seed) {
      Linkage linked = Linkage.cells.get(14);
      if (linked == null) {
         try {
            linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(14, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 15; it gives the property name under which the server key is stored.
    */
   private static String keyPropertyNameText(int index, long seed) {
      Linkage linked = Linkage.cells.get(15);
      if (linked == null) {
         try {
            linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(15, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 16; it starts the message for an unsupported ConfigFactories value.
    */
   private static String unsupportedTypeText(int index, long seed) {
      Linkage linked = Linkage.cells.get(16);
      if (linked == null) {
         try {
            linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(16, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 17; it gives the name of the property written by setPropertyIfEnabled.
    */
   private static String timeoutPropertyNameText(int index, long seed) {
      Linkage linked = Linkage.cells.get(17);
      if (linked == null) {
         try {
            linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(17, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cells 18 and 19 frame the message thrown by loadDriverClass.
    */
   private static String driverMissingPrefixText(int index, long seed) {
      Linkage linked = Linkage.cells.get(18);
      if (linked == null) {
         try {
            linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(18, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String driverMissingSuffixText(int index, long seed) {
      Linkage linked = Linkage.cells.get(19);
      if (linked == null) {
         try {
            linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(19, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Lazily linked call sites and bootstrap handle, each kept once per cell.
   private static final class Linkage {
      /**
       * Twenty cells: 0 and 2 to 19 belong to the nineteen text helpers, and 1 belongs to the
       * bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(20);
      /**
       * In a stored entry, either value holds the linked object or error holds the failure; get
       * checks error first.
       */
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet from null lets only the first writer store an entry; reading the cell back
       * makes racing threads all use that same entry.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Requires the bootstrap to return a CallSite whose target type equals arguments[2]. Errors
       * pass through unchanged, and any other Throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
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
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Prefers a LinkageError that is already the cause; otherwise the exception type picks the
       * subclass, so NoSuchMethodException becomes NoSuchMethodError. The cause is set to the
       * exception itself when it has none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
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
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Uses the same erasure trick as sneakyThrow, letting the helpers rethrow any Throwable
       * without declaring it.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
