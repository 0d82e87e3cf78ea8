/*
 * Builds a SQL connection source whose constructor checks a task through an entry provider, fills
 * default JDBC properties on the server entry, and then creates either a pooled source or a direct
 * driver-backed source, depending on the ConfigFactories value. The four ConnectionSource methods
 * all forward to that chosen source. Subclasses supply the driver class name, JDBC URL and pool
 * tuning through abstract hooks. Property keys and error texts come from the stringSite methods,
 * which link once through LinkageCell to a decoder. The decoder, a, decrypts Base64 table entries
 * with DES and caches them, so the static initializer must set the key fields, size both tables
 * and run initCipherTable before any stringSite call.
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

public abstract class AbstractSqlDatabase implements ConnectionSource {

   /**
    * The static int and long fields below are set during class initialization and only read
    * afterwards. Most are passed in pairs to the stringSite methods as a table index and a key.
    * Others size the arrays, index into the task array, or supply pool settings and flags to the
    * constructor, so changing one alters which text is decoded or how the pool is built.
    */
   private static long messageKeyG;
   private static long keyMixA;
   private static int imageWidth;
   private static int sumSeedA;
   private static long messageMaskA;
   private static long messageKeyA;
   private static long codeBaseA;
   private static long aliasPrefixKeyA;
   /**
    * Holds the decrypted text per index, filled lazily by a; a null slot means that index has not
    * been decoded yet. Its length comes from keyMixB.
    */
   private static String[] decryptCache;
   private static int messageKeyH;
   private static long decryptedCacheSize;
   private static int encryptedTableSize2;
   private static long messageKeyI;
   private static long bufferSizeB;
   private static int loopStart;
   /**
    * Holds the source that every ConnectionSource method delegates to: a DatabaseConnection over a
    * ConnectionPool, or a DriverConnectionProvider. It is assigned once in the constructor, so the
    * delegating methods can only be used after construction has finished.
    */
   private final ConnectionSource decryptMode;
   private static long codeSeedBits;
   private static long messageOffsetB;
   private static long bufferSizeA;
   private static int keyMixB;
   private static int messageKeyF;
   private static int inputOffset;
   private static long wrapIndex;
   private static int messageKeyC;
   private static long sumSeedC;
   private static long ctorArgCount;
   private static long clearWidth;
   private static long aliasSeparatorKeyA;
   private static long firstFontNameKey;
   private static long messageKeyD;
   private static long errorMessageIndex;
   private static long ctorParamCount;
   private static int encryptedTableSize;
   private static int commandMapKey;
   private static long codeExpOffsetA;
   private static int aliasSeparatorIndex;
   private static int imageKeyB;
   private static long commandMapKeyLow;
   private static int clearX;
   private static int messageOffsetA;
   private static int clearY;
   private static long messageOffsetC;
   /**
    * Holds the Base64 ciphertexts that a decodes by index. It is sized from messageOffsetA and
    * filled by initCipherTable.
    */
   private static String[] encryptedStrings;
   private static int resetIndex;
   private static int aliasPrefixIndex;
   private static long imageType;
   private static int bufferLoopStart;
   private static long clearHeight;
   private static long messageMaskB;
   private static int sumSeedB;
   private static long readyWhenPending;
   private static int imageKeyA;
   private static int aliasPrefixKeyB;
   private static int drawX;
   private static int firstFontSize;
   private static int aliasSeparatorKeyB;
   private static int codeExpOffsetB;
   private static int commandNameIndex;
   private static int codeBaseC;
   private static int zeroIndex;
   private static long runnableLoopStart;
   private static int codeBaseB;
   /**
    * Sizes the PluginTask array that the constructor hands to tryLoad. This field initializer runs
    * before the static block because static initializers run in textual order.
    */
   private static int captchas = (67108864 >>> 250 | 67108864 << ~250 + 1) & ~0;
   private static long asyncFlag;
   private static int drawY;
   private static int cipherSeed;
   private static long allOnesMask;

   @Override
   public void releaseConnection(Connection connection) throws SQLException {
      // Forwards the connection to the chosen source, which decides whether to close it or return
      // it to a pool.
      this.decryptMode.releaseConnection(connection);
   }

   // Resolved reflectively by the name "a" from bootstrapCallSite, so the name must stay.
   private static String a(int idx, long argKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
           InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Mixes the caller's key with two fixed constants, so a wrong key for an index produces a
      // different DES key, and the decryption then fails or yields other bytes.
      long key = argKey ^ 0x16L ^ 0x529b056e6af9edf5L;

      // Decrypts only on the first request for an index; later calls return the cached String. An
      // index outside the array throws ArrayIndexOutOfBoundsException.
      if (decryptCache[idx] == null) {
         final Cipher desCipher;
         final SecretKeyFactory keyFactory;
         try {
            desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception ex) {
            throw new RuntimeException(DetailText.decode("", (byte)43, 65));
         }
         // Splits the 64-bit key into 8 big-endian bytes for DESKeySpec. For example,
         // 0x0102030405060708L gives bArr[0] = 0x01, and for i = 1 the value shifted left by 8 is
         // 0x0203040506070800L, whose top byte 0x02 becomes bArr[1], and so on up to 0x08.
         byte[] bArr = new byte[8];
         bArr[0] = (byte) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            bArr[i] = (byte) ((key << (i * 8)) >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE, and a fixed 8-byte IV is used, so each entry decodes the
         // same way on every run.
         desCipher.init(2, keyFactory.generateSecret(new DESKeySpec(bArr)), new IvParameterSpec(new byte[8]));
         decryptCache[idx] = new String(
                 desCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
      }
      return decryptCache[idx];
   }

   @Override
   public void shutdown() throws SQLException {
      // Closes down the chosen source. The field is not cleared, so later calls still reach the
      // same, now shut-down source.
      this.decryptMode.shutdown();
   }

   @Override
   public Connection getConnection() throws SQLException {
      // Each call asks the chosen source, which either borrows from the pool or opens a new driver
      // connection.
      return this.decryptMode.getConnection();
   }

   @Override
   public ConnectionConfig getSource() {
      // Returns the config of the chosen source rather than a copy kept here, so it reflects
      // whatever that source holds.
      return this.decryptMode.getSource();
   }

   /**
    * Derives its own DES key from allOnesMask and fills encryptedStrings. It must run after
    * encryptedStrings is allocated and before a is first used.
    */
   private static void initCipherTable() {
      try {
         // Assigns the field first so the key derivation on the next line reads the intended
         // value.
         allOnesMask = -3909090131198145651L;
         long key = allOnesMask ^ 0x529b056e6af9edf5L;
         final Cipher desCipher;
         final SecretKeyFactory keyFactory;
         desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] bArr = new byte[8];
         bArr[0] = (byte) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            bArr[i] = (byte) ((key << (i * 8)) >>> 56);
         }
         desCipher.init(2, keyFactory.generateSecret(new DESKeySpec(bArr)), new IvParameterSpec(new byte[8]));
         // The loop counter selects which switch case writes the entries. Case 0 writes entries 0
         // through 18, so encryptedStrings needs at least 19 slots.
         int count = 1;
         for (int i = 0; i < count; i++) {
            switch (i) {
               case 0:
                  encryptedStrings[0] = EncodedTextF.unscramble("", (byte)86, 67);
                  encryptedStrings[1] = AlertText.deobfuscate("", (byte)86, 68);
                  encryptedStrings[2] = EncodedTextO.reveal("", (byte)86, 70);
                  encryptedStrings[3] = StringDecoderAlpha.reveal("", (byte)86, 70);
                  encryptedStrings[4] = EncodedTextF.unscramble("", (byte)86, 67);
                  encryptedStrings[5] = CipherStrings.decrypt("", (byte)86, 66);
                  encryptedStrings[6] = ButtonText.deobfuscate("", (byte)86, 68);
                  encryptedStrings[7] = EncodedTextJ.unscramble("", (byte)86, 67);
                  encryptedStrings[8] = EncodedTextD.deobfuscate("", (byte)86, 68);
                  encryptedStrings[9] = CaptionText.deobfuscate("", (byte)86, 68);
                  encryptedStrings[10] = StringDecrypterC.deobfuscate("", (byte)86, 68);
                  encryptedStrings[11] = ErrorTextTable.decode("", (byte)86, 65);
                  encryptedStrings[12] = EncodedTextJ.deobfuscate("", (byte)86, 68);
                  encryptedStrings[13] = EncodedTextP.unscramble("", (byte)86, 67);
                  encryptedStrings[14] = MessageBundleSeven.decrypt("", (byte)86, 66);
                  encryptedStrings[15] = ReasonMessages.reveal("", (byte)86, 70);
                  encryptedStrings[16] = EncodedTextH.decode("", (byte)86, 65);
                  encryptedStrings[17] = EncodedTextE.unscramble("", (byte)86, 67);
                  encryptedStrings[18] = StringDecoderAlpha.unscramble("", (byte)86, 67);
                  break;
               case 2:
                  encryptedStrings[0] = EncodedTextJ.reveal("", (byte)86, 70);
                  break;
               case 4:
                  encryptedStrings[0] = EncodedTextJ.deobfuscate("", (byte)86, 68);
                  break;
               case 1:
                  encryptedStrings[0] = ButtonText.unscramble("", (byte)86, 67);
                  encryptedStrings[1] = ReasonMessages.decrypt("", (byte)86, 66);
                  encryptedStrings[2] = EncodedTextA.decode("", (byte)86, 65);
                  encryptedStrings[3] = EncodedTextJ.reveal("", (byte)86, 70);
                  encryptedStrings[4] = EncodedTextF.decrypt("", (byte)86, 66);
                  encryptedStrings[5] = EncodedTextP.unmask("", (byte)86, 69);
                  encryptedStrings[6] = StringDecrypterC.unmask("", (byte)86, 69);
                  encryptedStrings[7] = DetailText.decrypt("", (byte)86, 66);
                  encryptedStrings[8] = DescriptorStrings.unscramble("", (byte)86, 67);
                  encryptedStrings[9] = CipherMessages.unmask("", (byte)86, 69);
                  encryptedStrings[10] = DescriptorStrings.deobfuscate("", (byte)86, 68);
                  encryptedStrings[11] = EncodedTextE.decode("", (byte)86, 65);
                  encryptedStrings[12] = ErrorText.decode("", (byte)86, 65);
                  encryptedStrings[13] = EncodedTextH.reveal("", (byte)86, 70);
                  encryptedStrings[14] = EncodedTextE.reveal("", (byte)86, 70);
                  encryptedStrings[15] = EncodedTextE.decode("", (byte)86, 65);
                  encryptedStrings[16] = CipherStrings.decode("", (byte)86, 65);
                  encryptedStrings[17] = DescriptorStrings.reveal("", (byte)86, 70);
                  encryptedStrings[18] = EncodedTextI.deobfuscate("", (byte)86, 68);
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Passes any failure out of class initialization unchanged, including checked exceptions,
         // so the JVM reports it as the cause of the class failing to initialize.
         throw rethrow(thrown);
      }
   }

   /**
    * Bootstrap with the (Lookup, String, MethodType) to Object shape. It finds a static method of
    * this class by a name built from bytes and a descriptor decoded at runtime, then adapts it
    * with asType to the requested type. The result is wrapped in a MutableCallSite so its target
    * can be invoked directly.
    */
   private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String invokedName, MethodType invokedType) {
      try {
         return new MutableCallSite(lookup
                 .findStatic(
                         AbstractSqlDatabase.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                         MethodType.fromMethodDescriptorString(EncodedTextM.unmask("", (byte)119, 69),
                                 AbstractSqlDatabase.class.getClassLoader()
                         )
                 )
                 .asType(invokedType));
      } catch (Exception e) {
         // Lookup or adaptation failures become a RuntimeException naming the requested name and
         // type, with the reflective exception kept as the cause.
         throw new RuntimeException(
                 EncodedTextD.unscramble("", (byte)119, 67) + invokedName
                         + EncodedTextM.decode("", (byte)119, 65) + invokedType.toString(),
                 e);
      }
   }

   static {
      // Each int here is a rotation of a literal written as (x >>> n | x << -n). Java masks int
      // shift counts to 5 bits, so a count of 99 acts as 3, and ~n + 1 equals -n. Each long is
      // Long.reverse of a literal, so a field's value is not the literal shown.
      zeroIndex = (0 >>> 72 | 0 << -72) & ~0;
      cipherSeed = 0 >>> 231 | 0 << -231;
      firstFontNameKey = Long.reverse(-5633775100118957165L);
      errorMessageIndex = Long.reverse(7493989779944505344L);
      firstFontSize = (4194304 >>> 22 | 4194304 << -22) & ~0;
      commandMapKey = -1 >>> 222 | -1 << -222;
      commandMapKeyLow = Long.reverse(-2751471338601839725L);
      inputOffset = 16 >>> 99 | 16 << ~99 + 1;
      decryptedCacheSize = Long.reverse(-2751471338601839725L);
      encryptedTableSize2 = 12 >>> 130 | 12 << -130;
      aliasSeparatorIndex = -1 >>> 141 | -1 << ~141 + 1;
      aliasSeparatorKeyA = Long.reverse(-2751471338601839725L);
      aliasSeparatorKeyB = Integer.reverse(536870912);
      aliasPrefixIndex = -1 >>> 135 | -1 << ~135 + 1;
      aliasPrefixKeyA = Long.reverse(-2751471338601839725L);
      aliasPrefixKeyB = 655360 >>> 81 | 655360 << -81;
      codeSeedBits = Long.reverse(-2751471338601839725L);
      loopStart = (48 >>> 195 | 48 << -195) & ~0;
      asyncFlag = Long.reverse(-5633775100118957165L);
      ctorParamCount = Long.reverse(7493989779944505344L);
      commandNameIndex = (5242880 >>> 115 | 5242880 << ~115 + 1) & ~0;
      imageWidth = Integer.reverse(1342177280);
      ctorArgCount = Long.reverse(8646911284551352320L);
      imageType = Long.reverse(-6917529027641081856L);
      clearX = Integer.reverse(Integer.MIN_VALUE);
      clearY = (-1073741823 >>> 94 | -1073741823 << ~94 + 1) & ~0;
      clearWidth = Long.reverse(-5633775100118957165L);
      clearHeight = Long.reverse(7493989779944505344L);
      drawX = 64 >>> 195 | 64 << -195;
      drawY = Integer.reverse(-1);
      readyWhenPending = Long.reverse(-2751471338601839725L);
      encryptedTableSize = Integer.reverse(-1879048192);
      wrapIndex = Long.reverse(-2751471338601839725L);
      resetIndex = Integer.reverse(1342177280);
      codeBaseA = Long.reverse(-2751471338601839725L);
      codeBaseB = Integer.reverse(-805306368);
      codeExpOffsetA = Long.reverse(-2751471338601839725L);
      codeBaseC = 201326592 >>> 120 | 201326592 << -120;
      codeExpOffsetB = -1 >>> 234 | -1 << ~234 + 1;
      runnableLoopStart = Long.reverse(-2751471338601839725L);
      imageKeyA = 0 >>> 240 | 0 << ~240 + 1;
      imageKeyB = Integer.reverse(-1342177280);
      bufferSizeA = Long.reverse(-5633775100118957165L);
      bufferSizeB = Long.reverse(7493989779944505344L);
      sumSeedA = (0x1C0 >>> 229 | 0x1C0 << ~229 + 1) & ~0;
      sumSeedB = -1 >>> 253 | -1 << ~253 + 1;
      sumSeedC = Long.reverse(-2751471338601839725L);
      bufferLoopStart = (0x1E00 >>> 105 | 0x1E00 << ~105 + 1) & ~0;
      messageKeyA = Long.reverse(-5633775100118957165L);
      keyMixA = Long.reverse(7493989779944505344L);
      messageKeyC = (0x2000 >>> 201 | 0x2000 << -201) & ~0;
      messageKeyD = Long.reverse(-5633775100118957165L);
      messageMaskA = Long.reverse(7493989779944505344L);
      messageMaskB = Long.reverse(8646911284551352320L);
      keyMixB = 637534208 >>> 89 | 637534208 << -89;
      messageOffsetA = Integer.reverse(-939524096);
      messageKeyF = Integer.reverse(-2013265920);
      messageKeyG = Long.reverse(-5633775100118957165L);
      messageOffsetB = Long.reverse(7493989779944505344L);
      messageKeyH = 288 * 512 >>> 141 | 288 * 512 << ~141 + 1;
      messageOffsetC = Long.reverse(-5633775100118957165L);
      messageKeyI = Long.reverse(7493989779944505344L);
      // The arrays are sized from fields set just above, so these assignments must stay after
      // them. initCipherTable then writes into encryptedStrings.
      decryptCache = new String[keyMixB];
      encryptedStrings = new String[messageOffsetA];
      initCipherTable();

      try {
         // Requires a class, named by decoded text, to be loadable while this class initializes.
         // If it is not, the RuntimeException aborts initialization and every later use of this
         // class fails.
         Class.forName(stringSite0(messageKeyF, messageKeyG ^ messageOffsetB));
      } catch (ClassNotFoundException ex) {
         throw new RuntimeException(stringSite1(messageKeyH, messageOffsetC ^ messageKeyI), ex);
      }
   }

   /**
    * When enabled, adds one property key with a millisecond value derived from seconds; a field
    * value of 30 would store "30000". putIfAbsent keeps any value the server entry already
    * supplied. Subclasses may override this to add their own defaults.
    */
   protected void applyDataSourceProperties(Properties properties, boolean enabled) {
      if (enabled) {
         properties.putIfAbsent(
                 stringSite18(messageKeyC, messageKeyD ^ messageMaskA),
                 String.valueOf(TimeUnit.SECONDS.toMillis(messageMaskB))
         );
      }

   }

   /**
    * Lets the subclass set driver-specific pool options. It is called only on the TRY_TO_DETECT
    * path, before the pool size, idle, lifetime and timeout settings, so those fixed values
    * replace any the subclass sets for the same options.
    */
   protected abstract void configureHikari(HikariConfig config, ServerEntry server);

   /**
    * Supplies the fully qualified driver class name. It is used for loading the driver, for direct
    * instantiation on the APPLY_SPECIFIED path, and for matching drivers to deregister, so all
    * three need the exact same string.
    */
   protected abstract String getDriverClassName();

   /**
    * Supplies the JDBC URL for the server entry. It is called only on the APPLY_SPECIFIED path,
    * after loadDriver.
    */
   protected abstract String getJdbcUrl(ServerEntry server);

   /**
    * Loads and initializes the driver class through Class.forName. A missing class becomes a
    * RuntimeException that places the source name between two decoded message parts and keeps the
    * cause.
    */
   protected void loadDriver(ServerEntry server) {
      try {
         Class.forName(this.getDriverClassName());
      } catch (ClassNotFoundException ex) {
         throw new RuntimeException(
                 stringSite2(sumSeedA & sumSeedB, sumSeedC)
                         + this.getSource().getName()
                         + stringSite3(bufferLoopStart, messageKeyA ^ keyMixA),
                 ex
         );
      }
   }

   /**
    * Walks the drivers that DriverManager currently lists and removes those whose runtime class
    * name matches getDriverClassName exactly. A failed deregistration is ignored, so the loop
    * continues with the next driver.
    */
   protected void deregisterDrivers() {
      Enumeration<Driver> drivers = DriverManager.getDrivers();

      while (drivers.hasMoreElements()) {
         Driver driver = drivers.nextElement();
         if (driver.getClass().getName().equals(this.getDriverClassName())) {
            try {
               DriverManager.deregisterDriver(driver);
            } catch (SQLException ex) {
            }
         }
      }

   }

   /**
    * Checks the task, sets property defaults, then builds the delegate for the chosen factory
    * mode. Every branch either assigns decryptMode exactly once or throws, as the final field
    * requires.
    */
   protected AbstractSqlDatabase(
           ConnectionConfig config,
           ClassSourceRef<?> provider,
           ServerEntry server,
           @Nullable Consumer<HikariConfig> hikariCustomizer,
           ConfigFactories configFactory
   ) {
      // Places the config's task at zeroIndex in an array sized by captchas and asks the entry
      // provider to load it. A false result throws with the config name between two decoded parts,
      // before any property or driver work starts.
      EntryProvider source = provider.getEntryProvider();
      PluginTask[] searchArray = new PluginTask[captchas];
      searchArray[zeroIndex] = config.getTask();
      if (!source.tryLoad(searchArray)) {
         throw new RuntimeException(
                 stringSite4(cipherSeed, firstFontNameKey ^ errorMessageIndex)
                         + config.getName()
                         + stringSite5(firstFontSize & commandMapKey, commandMapKeyLow)
         );
      } else {
         // Writes defaults into the server entry's own Properties object, as returned by
         // getProperties, so the additions stay visible to whoever holds that entry. Because
         // putIfAbsent is used, values already present win.
         Properties properties = server.getProperties();
         properties.putIfAbsent(
                 stringSite6(inputOffset, decryptedCacheSize),
                 stringSite7(encryptedTableSize2 & aliasSeparatorIndex, aliasSeparatorKeyA)
         );
         properties.putIfAbsent(
                 stringSite8(aliasSeparatorKeyB & aliasPrefixIndex, aliasPrefixKeyA),
                 stringSite9(aliasPrefixKeyB, codeSeedBits)
         );
         switch (configFactory) {
            case TRY_TO_DETECT:
               // The pool name is the provider name lower-cased with Locale.ENGLISH, so the result
               // does not depend on the default locale, followed by a decoded suffix.
               HikariConfig hikariConfig = new HikariConfig();
               hikariConfig.setPoolName(
                       provider.getName()
                               .toLowerCase(Locale.ENGLISH)
                               + stringSite10(loopStart, asyncFlag ^ ctorParamCount)
               );
               this.configureHikari(hikariConfig, server);
               // These fixed pool limits are applied after configureHikari and before the
               // customizer. Minutes and seconds are converted to milliseconds, which is the unit
               // HikariConfig expects.
               hikariConfig.setMaximumPoolSize(commandNameIndex);
               hikariConfig.setMinimumIdle(imageWidth);
               hikariConfig.setMaxLifetime(TimeUnit.MINUTES.toMillis(ctorArgCount));
               hikariConfig.setConnectionTimeout(TimeUnit.SECONDS.toMillis(imageType));
               // The flag comes from a static field, so whether the extra property is added is
               // fixed for the whole class, not chosen per instance.
               this.applyDataSourceProperties(properties, clearX != 0);
               hikariConfig.setDataSourceProperties(properties);
               // The optional customizer runs last, after the data source properties are attached,
               // so it can override any setting made above. A null customizer is skipped.
               if (hikariCustomizer != null) {
                  hikariCustomizer.accept(hikariConfig);
               }

               ConnectionPool hds = new ConnectionPool(hikariConfig);
               this.decryptMode = new DatabaseConnection(config, hds);
               break;
            case APPLY_SPECIFIED:
               // Loads the driver through this class's loader and creates it with newInstance,
               // which needs an accessible no-argument constructor.
               ClassLoader classLoader = this.getClass().getClassLoader();
               Driver driver;
               try {
                  driver = (Driver) classLoader.loadClass(this.getDriverClassName()).newInstance();
               } catch (ClassNotFoundException ex) {
                  // A missing class is reported with the driver name and the loader's class name;
                  // this exception carries no cause.
                  throw new RuntimeException(
                          stringSite11(clearY, clearWidth ^ clearHeight)
                                  + this.getDriverClassName()
                                  + stringSite12(drawX & drawY, readyWhenPending)
                                  + classLoader.getClass().getCanonicalName()
                  );
               } catch (InstantiationException | IllegalAccessException ex) {
                  throw new RuntimeException(
                          stringSite13(encryptedTableSize, wrapIndex)
                                  + this.getDriverClassName()
                                  + stringSite14(resetIndex, codeBaseA),
                          ex
                  );
               }
               // The user and password are added under decoded keys only when absent. Properties
               // is a Hashtable, so a null user or password makes putIfAbsent throw
               // NullPointerException.
               properties.putIfAbsent(
                       stringSite15(codeBaseB, codeExpOffsetA),
                       server.getUser()
               );
               properties.putIfAbsent(stringSite16(codeBaseC & codeExpOffsetB, runnableLoopStart), server.getPassword());
               this.applyDataSourceProperties(properties, imageKeyA != 0);
               // Loads and initializes the driver class by name before the URL is built and the
               // driver-backed source is created with the properties gathered above.
               this.loadDriver(server);
               String jdbcUrl = this.getJdbcUrl(server);
               this.decryptMode = new DriverConnectionProvider(
                       config,
                       driver,
                       jdbcUrl,
                       properties
               );
               break;
            default:
               // Any other factory value is rejected, and its name is appended to the message.
               throw new UnsupportedOperationException(
                       stringSite17(imageKeyB, bufferSizeA ^ bufferSizeB)
                               + configFactory
               );
         }

         // Runs only after a delegate has been built. It removes matching drivers that
         // DriverManager lists for this caller, so later DriverManager lookups no longer see them.
         this.deregisterDrivers();
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Each stringSite method links once to the decoder and returns the text for the given index and key.
   private static String stringSite0(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(0);
      // The first call for this site links it and stores the outcome in cell 0; later calls reuse
      // that cell.
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    0,
                    LinkageCell.callSite(
                            AbstractSqlDatabase.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            AbstractSqlDatabase.stringSiteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            // A linkage failure is stored too, so every later call rethrows the same error instead
            // of trying to link again.
            cell = LinkageCell.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact (int, long) to String type, which the call site was checked
         // against when it was linked. The cast and the primitive argument types here must stay as
         // they are.
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable t) {
         // Exceptions thrown by the decoder, checked or not, pass through unchanged.
         throw LinkageCell.rethrow(t);
      }
   }

   /**
    * Resolves the bootstrap method handle once in cell 1, which all 19 string sites share, and
    * looks it up with the shape given by bootstrapType.
    */
   private static MethodHandle bootstrapHandle() {
      LinkageCell cell = LinkageCell.cells.get(1);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    1,
                    MethodHandles.lookup()
                            .findStatic(
                                    AbstractSqlDatabase.class,
                                    "",
                                    AbstractSqlDatabase.bootstrapType()
                            ),
                    null
            );
         } catch (ReflectiveOperationException error) {
            // Reflective lookup failures are turned into the matching LinkageError through
            // failure, so cell.get() can rethrow them like other linkage errors.
            cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            cell = LinkageCell.keep(1, null, error);
         }
      }
      return (MethodHandle) cell.get();
   }

   /**
    * Describes the bootstrap shape (Lookup, String, MethodType) returning Object, which matches
    * bootstrapCallSite's signature.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Describes the site type (int, long) returning String, which matches a's parameters and return
    * type.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern in cell 2; produces the error text used when the class loaded in the static
    * initializer is missing.
    */
   private static String stringSite1(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(2);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    2,
                    LinkageCell.callSite(
                            AbstractSqlDatabase.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            AbstractSqlDatabase.stringSiteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable t) {
         throw LinkageCell.rethrow(t);
      }
   }

   /**
    * Cell 3; produces the text placed before the source name in loadDriver's error.
    */
   private static String stringSite2(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(3);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    3,
                    LinkageCell.callSite(
                            AbstractSqlDatabase.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            AbstractSqlDatabase.stringSiteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable t) {
         throw LinkageCell.rethrow(t);
      }
   }

   /**
    * Cell 4; produces the text placed after the source name in loadDriver's error.
    */
   private static String stringSite3(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(4);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    4,
                    LinkageCell.callSite(
                            AbstractSqlDatabase.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            AbstractSqlDatabase.stringSiteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable t) {
         throw LinkageCell.rethrow(t);
      }
   }

   /**
    * Cell 5; produces the text placed before the config name when tryLoad fails.
    */
   private static String stringSite4(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(5);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    5,
                    LinkageCell.callSite(
                            AbstractSqlDatabase.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            AbstractSqlDatabase.stringSiteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable t) {
         throw LinkageCell.rethrow(t);
      }
   }

   /**
    * Cell 6; produces the text placed after the config name when tryLoad fails.
    */
   private static String stringSite5(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(6);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    6,
                    LinkageCell.callSite(
                            AbstractSqlDatabase.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            AbstractSqlDatabase.stringSiteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable t) {
         throw LinkageCell.rethrow(t);
      }
   }

   /**
    * Cell 7; produces the key of the first default server property.
    */
   private static String stringSite6(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(7);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    7,
                    LinkageCell.callSite(
                            AbstractSqlDatabase.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            AbstractSqlDatabase.stringSiteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable t) {
         throw LinkageCell.rethrow(t);
      }
   }

   /**
    * Cell 8; produces the value of the first default server property.
    */
   private static String stringSite7(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(8);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    8,
                    LinkageCell.callSite(
                            AbstractSqlDatabase.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            AbstractSqlDatabase.stringSiteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable t) {
         throw LinkageCell.rethrow(t);
      }
   }

   /**
    * Cell 9; produces the key of the second default server property.
    */
   private static String stringSite8(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(9);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    9,
                    LinkageCell.callSite(
                            AbstractSqlDatabase.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            AbstractSqlDatabase.stringSiteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable t) {
         throw LinkageCell.rethrow(t);
      }
   }

   /**
    * Cell 10; produces the value of the second default server property.
    */
   private static String stringSite9(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(10);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    10,
                    LinkageCell.callSite(
                            AbstractSqlDatabase.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            AbstractSqlDatabase.stringSiteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(10, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable t) {
         throw LinkageCell.rethrow(t);
      }
   }

   /**
    * Cell 11; produces the suffix appended to the lower-cased pool name.
    */
   private static String stringSite10(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(11);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    11,
                    LinkageCell.callSite(
                            AbstractSqlDatabase.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            AbstractSqlDatabase.stringSiteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(11, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable t) {
         throw LinkageCell.rethrow(t);
      }
   }

   /**
    * Cell 12; produces the text placed before the driver name when the driver class cannot be
    * found.
    */
   private static String stringSite11(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(12);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    12,
                    LinkageCell.callSite(
                            AbstractSqlDatabase.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            AbstractSqlDatabase.stringSiteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(12, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable t) {
         throw LinkageCell.rethrow(t);
      }
   }

   /**
    * Cell 13; produces the text placed between the driver name and the loader class name in that
    * error.
    */
   private static String stringSite12(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(13);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    13,
                    LinkageCell.callSite(
                            AbstractSqlDatabase.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            AbstractSqlDatabase.stringSiteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(13, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable t) {
         throw LinkageCell.rethrow(t);
      }
   }

   /**
    * Cell 14; produces the text placed before the driver name when instantiating the driver fails.
    */
   private static String stringSite13(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(14);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    14,
                    LinkageCell.callSite(
                            AbstractSqlDatabase.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            AbstractSqlDatabase.stringSiteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(14, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable t) {
         throw LinkageCell.rethrow(t);
      }
   }

   /**
    * Cell 15; produces the text placed after the driver name in that instantiation error.
    */
   private static String stringSite14(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(15);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    15,
                    LinkageCell.callSite(
                            AbstractSqlDatabase.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            AbstractSqlDatabase.stringSiteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(15, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable t) {
         throw LinkageCell.rethrow(t);
      }
   }

   /**
    * Cell 16; produces the property key under which the server user is stored.
    */
   private static String stringSite15(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(16);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    16,
                    LinkageCell.callSite(
                            AbstractSqlDatabase.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            AbstractSqlDatabase.stringSiteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(16, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable t) {
         throw LinkageCell.rethrow(t);
      }
   }

   /**
    * Cell 17; produces the property key under which the server password is stored.
    */
   private static String stringSite16(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(17);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    17,
                    LinkageCell.callSite(
                            AbstractSqlDatabase.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            AbstractSqlDatabase.stringSiteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(17, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable t) {
         throw LinkageCell.rethrow(t);
      }
   }

   /**
    * Cell 18; produces the text placed before the rejected factory value.
    */
   private static String stringSite17(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(18);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    18,
                    LinkageCell.callSite(
                            AbstractSqlDatabase.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            AbstractSqlDatabase.stringSiteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(18, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable t) {
         throw LinkageCell.rethrow(t);
      }
   }

   /**
    * Cell 19; produces the property key that applyDataSourceProperties fills.
    */
   private static String stringSite18(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(19);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(
                    19,
                    LinkageCell.callSite(
                            AbstractSqlDatabase.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            AbstractSqlDatabase.stringSiteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.keep(19, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable t) {
         throw LinkageCell.rethrow(t);
      }
   }

   /**
    * Holds the one-time outcome of linking a site: either a value or a LinkageError, never
    * replaced once stored.
    */
   private static final class LinkageCell {
      /**
       * Twenty slots: 0 for stringSite0, 1 for the bootstrap handle, and 2 through 19 for
       * stringSite1 through stringSite18. Adding a site needs a new index and a larger array.
       */
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(20);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Invokes the bootstrap with (lookup, name, type). It requires a CallSite whose target type
       * equals args[2], the requested MethodType. Errors propagate as they are, and any other
       * throwable is wrapped in BootstrapMethodError.
       */
      static Object callSite(MethodHandle target, Object... args) {
         try {
            Object candidate = target.invokeWithArguments(args);
            if (!(candidate instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) candidate).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return candidate;
         } catch (Error error) {
            throw error;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Requires a target with at least two parameters whose first is a Lookup. It invokes the
       * target with the arguments and passes the result through an identity handle of the class in
       * args[2], so a result of the wrong type fails there. Non-Error failures become
       * BootstrapMethodError.
       */
      static Object constant(MethodHandle target, Object... args) {
         try {
            if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(target.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * compareAndSet stores the cell only if the slot is still empty, and the method then returns
       * whatever the slot holds. Threads that link the same site at once all end up with the first
       * stored cell, even if their own attempt differed.
       */
      static LinkageCell keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new LinkageCell(value, error));
         return cells.get(index);
      }

      /**
       * Rethrows the stored error on every call, so a failed site fails the same way each time.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
         throw (T) t;
      }

      /**
       * Maps a reflective exception to a LinkageError. A LinkageError cause is returned directly.
       * Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
       * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
       * becomes IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         LinkageError failure;
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError) error.getCause();
         }
         failure = new IncompatibleClassChangeError(error.getMessage());
         if (error instanceof IllegalAccessException) {
            failure = new IllegalAccessError(error.getMessage());
         }
         if (error instanceof NoSuchMethodException) {
            failure = new NoSuchMethodError(error.getMessage());
         }
         if (error instanceof NoSuchFieldException) {
            failure = new NoSuchFieldError(error.getMessage());
         }
         // The original cause, or the exception itself when it has no cause, is attached, so the
         // stack trace still shows the reflective failure.
         failure.initCause(error.getCause() == null ? error : error.getCause());
         return failure;
      }
   }
}
