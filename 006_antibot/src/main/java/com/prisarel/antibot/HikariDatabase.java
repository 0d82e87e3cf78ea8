/*
 * Configures a remote database pool. configure fills a HikariConfig with a driver class, a JDBC
 * URL built from the settings' host, port and database, and the settings' user name and password.
 * applyLoginTimeout adds twelve name/value connection properties, each kept only if its name is
 * absent, when the parent reports connection-timeout support. Every literal among these comes from
 * one of twenty-eight callSiteN helpers, each of which links a (int, long)String call site once
 * through a shared bootstrap handle and caches the result in a CallSiteLinkage cell. a(int, long)
 * turns a Base64 entry of encryptedStrings7 into text with a DES key built from its long argument,
 * caching the result in decryptedStrings3. Class initialization must size both tables and fill
 * encryptedStrings7 before any of this runs.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instances come only from the static factories because the constructor is private; all table, key
 * and linkage state is static, so every instance shares it.
 */
public class HikariDatabase extends AbstractDatabase {

    /**
     * Joins three decrypted literals with host, port and database, in that order; string
     * concatenation turns a null host or database into the text null rather than throwing.
     */
    @Override
    protected String buildJdbcUrl(DataSourceSettingsBuilder settings) {
        return callSite0(logCode, logSeed ^ fileFlag) + settings.getHost() + callSite1(deferredFlag, indexOffset ^ delayFlag) + settings.getPort() + callSite2(loopStart, capacity) + settings.getDatabase();
    }

    /**
     * configure calls this before building the URL, so a linking or decryption failure here
     * surfaces before any URL work is done.
     */
    @Override
    protected String getDriverClassName() {
        return callSite3(driverNameKey, rejectedFlag ^ logFlag);
    }

    /**
     * The parent runs first, so any property it sets wins over the pairs below, because
     * putIfAbsent never replaces an existing key.
     */
    @Override
    protected void applyLoginTimeout(Properties properties, boolean connectionTimeoutSupported) {
        super.applyLoginTimeout(properties, connectionTimeoutSupported);
        // When support is reported false, only the parent's changes apply and none of the property
        // call sites is invoked on this path.
        if (connectionTimeoutSupported) {
            // Each pair evaluates the name helper first, then the value helper; their index and
            // key arguments are recomputed from static fields on every call with AND or XOR, so
            // changing any of those fields changes which table entry and key are used.
            properties.putIfAbsent(callSite4(windowSeed & windowMask, loggedFlag), callSite5(ignoredFlag, rawFlag ^ maxAge));
            properties.putIfAbsent(callSite6(sweepFlag, keepFlag ^ cacheCapacity), callSite7(decodeSlots & secondValueIndexMask, secondValueKey));
            properties.putIfAbsent(callSite8(thirdNameIndex, thirdNameKey), callSite9(thirdValueIndex, thirdValueKeyPart ^ thirdValueKeyMask));
            properties.putIfAbsent(callSite10(fourthNameIndex, writeIndex), callSite11(fourthValueIndex, fourthValueKeyPart ^ fourthValueKeyMask));
            properties.putIfAbsent(callSite12(fifthNameIndex, fifthNameKeyPart ^ fifthNameKeyMask), callSite13(fifthValueIndex, fifthValueKeyPart ^ fifthValueKeyMask));
            properties.putIfAbsent(callSite14(sixthNameIndex & sixthNameIndexMask, sixthNameKey), callSite15(sixthValueIndex & sixthValueIndexMask, sixthValueKey));
            properties.putIfAbsent(callSite16(seventhNameIndex, seventhNameKeyPart ^ seventhNameKeyMask), callSite17(seventhValueIndex, seventhValueKeyPart ^ seventhValueKeyMask));
            properties.putIfAbsent(callSite18(eighthNameIndex & eighthNameIndexMask, eighthNameKey), callSite19(eighthValueIndex, eighthValueKeyPart ^ eighthValueKeyMask));
            properties.putIfAbsent(callSite20(ninthNameIndex, ninthNameKeyPart ^ ninthNameKeyMask), callSite21(ninthValueIndex, ninthValueKeyPart ^ ninthValueKeyMask));
            properties.putIfAbsent(callSite22(tenthNameIndex & tenthNameIndexMask, tenthNameKey), callSite23(tenthValueIndex & tenthValueIndexMask, tenthValueKey));
            properties.putIfAbsent(callSite24(eleventhNameIndex & eleventhNameIndexMask, eleventhNameKey), callSite25(eleventhValueIndex, eleventhValueKey));
            // Twelve pairs in all, one helper for each name and each value, from callSite4 through
            // callSite27.
            properties.putIfAbsent(callSite26(twelfthNameIndex, twelfthNameKeyPart ^ twelfthNameKeyMask), callSite27(twelfthValueIndex, twelfthValueKeyPart ^ twelfthValueKeyMask));
        }
    }

    /**
     * Same as createConfigured with a null configurer, so both factories produce the DEFAULT pool
     * type.
     */
    public static HikariDatabase create(PluginAccess<?> pluginAccess, DataSourceSettingsBuilder settings) {
        return createConfigured(pluginAccess, settings, null);
    }

    /**
     * The configurer is handed to AbstractDatabase unchanged; nothing in this class calls it.
     */
    public static HikariDatabase createConfigured(PluginAccess<?> pluginAccess, DataSourceSettingsBuilder settings, Consumer<HikariConfig> configurer) {
        return new HikariDatabase(pluginAccess, settings, configurer, PoolType.DEFAULT);
    }

    /**
     * Differs from create only in selecting PoolType.ALTERNATE.
     */
    public static HikariDatabase createFor(PluginAccess<?> pluginAccess, DataSourceSettingsBuilder settings) {
        return new HikariDatabase(pluginAccess, settings, null, PoolType.ALTERNATE);
    }

    /**
     * Every instance is tagged DatabaseType.REMOTE regardless of which factory made it.
     */
    private HikariDatabase(PluginAccess<?> pluginAccess, DataSourceSettingsBuilder settings, Consumer<HikariConfig> configurer, PoolType poolType) {
        super(DatabaseType.REMOTE, pluginAccess, settings, configurer, poolType);
    }

    /**
     * Sets driver, URL, then credentials in that order; user name and password are copied from the
     * settings as they stand.
     */
    @Override
    protected void configure(HikariConfig config, DataSourceSettingsBuilder settings) {
        config.setDriverClassName(getDriverClassName());
        config.setJdbcUrl(buildJdbcUrl(settings));
        config.setUsername(settings.getUsername());
        config.setPassword(settings.getPassword());
    }

    // Caches each linked call site, or the error raised while linking it.
    private static final class CallSiteLinkage {

        /**
         * Twenty-nine slots: slot 1 holds the bootstrap method handle, slot 0 serves callSite0,
         * and callSiteN for N from 1 to 27 uses slot N + 1.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(29);

        /**
         * Callers of keep always pass one of value and error as null; get() checks error first.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error){
            this.value=value;
            this.error=error;
        }

        /**
         * Stores only into an empty slot, so when two threads link at once the later result is
         * dropped and both return the first stored entry. A stored error stays for good, so a
         * failed link is never retried for that slot.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error){
            cells.compareAndSet(slot,null,new CallSiteLinkage(value,error));
            return cells.get(slot);
        }

        /**
         * After a failed link, every call rethrows the same cached LinkageError instance.
         */
        Object get(){
            if(error!=null)throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2], the requested MethodType; that check is what lets callers use
         * invokeExact with the same type.
         */
        static Object site(MethodHandle bootstrap, Object... args){
            try{
                Object made=bootstrap.invokeWithArguments(args);
                if(!(made instanceof CallSite))throw new ClassCastException();
                if(!((CallSite)made).getTarget().type().equals(args[2]))throw new WrongMethodTypeException();
                return made;
            }catch(Error error){
                throw error;
            }catch(Throwable thrown){
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args){
            try{
                if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }catch(Error error){
                throw error;
            }catch(Throwable thrown){
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching linkage error; a cause that is already
         * a LinkageError is returned as it is. For example, a NoSuchMethodException with no cause
         * becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown){
            if(thrown.getCause() instanceof LinkageError)return (LinkageError)thrown.getCause();
            LinkageError result=new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException)result=new IllegalAccessError(thrown.getMessage());
            if(thrown instanceof NoSuchMethodException)result=new NoSuchMethodError(thrown.getMessage());
            if(thrown instanceof NoSuchFieldException)result=new NoSuchFieldError(thrown.getMessage());
            result.initCause(thrown.getCause()==null?thrown:thrown.getCause());
            return result;
        }

        /**
         * Throws its argument unwrapped; T is inferred as an unchecked type and the cast is
         * erased, so checked exceptions escape methods that do not declare them. The
         * RuntimeException return type only lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T{
            throw (T)thrown;
        }
    }

    private static long eleventhNameKey;

    private static long indexOffset;

    private static long keepFlag;

    private static long fourthValueKeyPart;

    /**
     * ANDed with decodeSlots to form the index of the first property value.
     */
    private static int secondValueIndexMask;

    private static int eighthValueIndex;

    private static long secondValueKey;

    /**
     * ANDed with windowSeed to form the index of the first property name.
     */
    private static int windowMask;

    /**
     * Assigned only in decryptStrings, where it is XORed with the same constant as ENCRYPTION_KEY
     * to form the table key.
     */
    private static long defaultBlocked;

    private static int ninthNameIndex;

    private static int seventhValueIndex;

    private static int sixthValueIndexMask;

    private static long seventhValueKeyPart;

    private static long rawFlag;

    private static long sixthNameKey;

    private static long ninthValueKeyMask;

    /**
     * Base64 entries, indexed by the same slot numbers as decryptedStrings3; filled during class
     * initialization by decryptStrings.
     */
    private static String[] encryptedStrings7;

    private static long twelfthNameKeyMask;

    private static int twelfthNameIndex;

    private static long seventhNameKeyMask;

    private static int twelfthValueIndex;

    private static long maxAge;

    private static long ninthNameKeyMask;

    private static int ninthValueIndex;

    private static int eighthNameIndexMask;

    private static long ninthValueKeyPart;

    private static long fifthNameKeyPart;

    private static long fifthValueKeyPart;

    private static long cacheCapacity;

    private static long delayFlag;

    private static long fileFlag;

    /**
     * Index argument for the URL piece between port and database; its key is capacity, used
     * without XOR.
     */
    private static int loopStart;

    private static int ignoredFlag;

    private static long sixthValueKey;

    /**
     * Initialized at its declaration, and such initializers run in textual order before the static
     * block. The form x >>> n | x << ~n + 1 rotates x right by n, since ~n + 1 equals -n and int
     * shift counts are taken mod 32.
     */
    private static int driverNameKey = (0 >>> 119 | 0 << ~119 + 1) & ~0;

    private static int fourthNameIndex;

    /**
     * Index argument for the URL piece between host and port, paired with the key indexOffset ^
     * delayFlag.
     */
    private static int deferredFlag;

    private static int eleventhValueIndex;

    private static int sixthNameIndex;

    private static int sweepFlag;

    private static long seventhValueKeyMask;

    private static int fifthNameIndex;

    private static int thirdNameIndex;

    private static long fourthValueKeyMask;

    private static long eighthNameKey;

    private static long seventhNameKeyPart;

    private static long loggedFlag;

    private static long fifthNameKeyMask;

    private static long thirdValueKeyPart;

    private static long tenthValueKey;

    /**
     * XORed with logFlag to form the key for the driver-name call site.
     */
    private static long rejectedFlag = Long.reverse(587840696785677166L);

    private static long eleventhValueKey;

    private static long twelfthValueKeyMask;

    /**
     * XORed with fileFlag to form the key for the first URL piece.
     */
    private static long logSeed;

    /**
     * Length of decryptedStrings3; any index passed to a(int, long) must be below both this and
     * encryptedSlots, or an ArrayIndexOutOfBoundsException follows.
     */
    private static int decryptedSlots;

    private static long twelfthValueKeyPart;

    private static int sixthNameIndexMask;

    private static long logFlag = Long.reverse(4755801206503243776L);

    private static int sixthValueIndex;

    private static int seventhNameIndex;

    /**
     * A null entry means that slot has not been decrypted yet; a(int, long) fills it on first use.
     */
    private static String[] decryptedStrings3;

    private static int tenthValueIndexMask;

    private static long fifthValueKeyMask;

    /**
     * Index argument for the first URL piece, read by buildJdbcUrl.
     */
    private static int logCode = 128 >>> 135 | 128 << ~135 + 1;

    private static int decodeSlots;

    private static long ninthNameKeyPart;

    private static long writeIndex;

    private static long thirdNameKey;

    private static long thirdValueKeyMask;

    private static int eleventhNameIndex;

    private static long eighthValueKeyMask;

    private static int encryptedSlots;

    private static int tenthValueIndex;

    private static int windowSeed;

    private static long eighthValueKeyPart;

    private static int tenthNameIndexMask;

    private static int fourthValueIndex;

    private static long twelfthNameKeyPart;

    private static int tenthNameIndex;

    private static int fifthValueIndex;

    private static long capacity;

    private static int eleventhNameIndexMask;

    private static int eighthNameIndex;

    private static long tenthNameKey;

    private static int thirdValueIndex;

    /**
     * Mixed into each caller-supplied key together with 0x42 in a(int, long); decryptStrings uses
     * the same literal.
     */
    private static final long ENCRYPTION_KEY = 0x2b4e876fec978389L;

    // Decrypts the string in the given slot once and caches it; the bootstrap looks this method up by name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key is the caller's key XORed with 0x42 and ENCRYPTION_KEY.
        long theKey = key ^ 0x42L ^ ENCRYPTION_KEY;
        // The key matters only on the first call for an index: once the entry is cached, later
        // calls return it whatever key they pass.
        if (decryptedStrings3[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(MaskedText.restore("", (byte) 73, 70));
            }
            // Splits theKey into eight bytes, most significant first: shifting left 8 * i and then
            // unsigned right 56 isolates byte i. For example 0x0102030405060708L yields 01, 02, 03
            // and so on up to 08.
            byte[] theKeyBytes = new byte[8];
            theKeyBytes[0] = (byte) (theKey >>> 56);
            for (int i = 1; i < 8; i++) {
                theKeyBytes[i] = (byte)(theKey << 8 * i >>> 56);
            }
            // DESKeySpec reads the first eight bytes of the array, which here is the whole array.
            SecretKey theDesKey = keyFactory.generateSecret(new DESKeySpec(theKeyBytes));
            // The IV is eight zero bytes, since a new byte array starts zeroed.
            cipher.init(Cipher.DECRYPT_MODE, theDesKey, new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the result as UTF-8; checked
            // exceptions from key creation and decryption propagate through this method's throws
            // clause.
            decryptedStrings3[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings7[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings3[index];
    }

    // Links a call site to the string decryptor, adapted to the requested type.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested type, so a request for (int,
            // long)String gets a target of exactly that type, wrapped in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(HikariDatabase.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CodedText.decipher("", (byte) 81, 68), HikariDatabase.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup or adaptation failures become a RuntimeException carrying the requested name
            // and type in its message and the original as cause; site() then turns that into a
            // BootstrapMethodError.
            throw new RuntimeException(SealedText.reveal("", (byte) 81, 69) + name + HiddenText.unmask("", (byte) 81, 65) + type.toString(), e);
        }
    }

    static {
        // Long.reverse mirrors all 64 bits, for example Long.reverse(1L) is Long.MIN_VALUE; the
        // key fields below are set this way and most are later paired by XOR in the call
        // arguments.
        logSeed = Long.reverse(587840696785677166L);
        fileFlag = Long.reverse(4755801206503243776L);
        // a >>> n | a << -n rotates a right by n mod 32; for example 1 >>> 1 | 1 << -1 gives
        // Integer.MIN_VALUE.
        deferredFlag = 32 >>> 36 | 32 << -36;
        indexOffset = Long.reverse(587840696785677166L);
        delayFlag = Long.reverse(4755801206503243776L);
        // Integer.reverse mirrors the 32 bits of its argument, the int counterpart of Long.reverse
        // above.
        loopStart = Integer.reverse(-1073741824);
        capacity = Long.reverse(5343641903288920942L);
        windowSeed = 4096 >>> 74 | 4096 << -74;
        windowMask = Integer.reverse(-1);
        loggedFlag = Long.reverse(5343641903288920942L);
        ignoredFlag = (5 >>> 160 | 5 << ~160 + 1) & ~0;
        rawFlag = Long.reverse(587840696785677166L);
        maxAge = Long.reverse(4755801206503243776L);
        sweepFlag = 96 >>> 132 | 96 << ~132 + 1;
        keepFlag = Long.reverse(587840696785677166L);
        cacheCapacity = Long.reverse(4755801206503243776L);
        decodeSlots = Integer.reverse(-536870912);
        secondValueIndexMask = -1 >>> 158 | -1 << -158;
        secondValueKey = Long.reverse(5343641903288920942L);
        thirdNameIndex = 64 >>> 3 | 64 << -3;
        thirdNameKey = Long.reverse(5343641903288920942L);
        thirdValueIndex = (536870913 >>> 157 | 536870913 << -157) & ~0;
        thirdValueKeyPart = Long.reverse(587840696785677166L);
        thirdValueKeyMask = Long.reverse(4755801206503243776L);
        fourthNameIndex = Integer.reverse(1342177280);
        writeIndex = Long.reverse(5343641903288920942L);
        fourthValueIndex = (184549376 >>> 216 | 184549376 << ~216 + 1) & ~0;
        fourthValueKeyPart = Long.reverse(587840696785677166L);
        fourthValueKeyMask = Long.reverse(4755801206503243776L);
        fifthNameIndex = 201326592 >>> 120 | 201326592 << ~120 + 1;
        fifthNameKeyPart = Long.reverse(587840696785677166L);
        fifthNameKeyMask = Long.reverse(4755801206503243776L);
        fifthValueIndex = Integer.reverse(-1342177280);
        fifthValueKeyPart = Long.reverse(587840696785677166L);
        fifthValueKeyMask = Long.reverse(4755801206503243776L);
        sixthNameIndex = Integer.reverse(1879048192);
        sixthNameIndexMask = Integer.reverse(-1);
        sixthNameKey = Long.reverse(5343641903288920942L);
        sixthValueIndex = Integer.reverse(-268435456);
        sixthValueIndexMask = -1 >>> 199 | -1 << -199;
        sixthValueKey = Long.reverse(5343641903288920942L);
        seventhNameIndex = Integer.reverse(134217728);
        seventhNameKeyPart = Long.reverse(587840696785677166L);
        seventhNameKeyMask = Long.reverse(4755801206503243776L);
        seventhValueIndex = Integer.reverse(-2013265920);
        seventhValueKeyPart = Long.reverse(587840696785677166L);
        seventhValueKeyMask = Long.reverse(4755801206503243776L);
        eighthNameIndex = Integer.reverse(1207959552);
        eighthNameIndexMask = Integer.reverse(-1);
        eighthNameKey = Long.reverse(5343641903288920942L);
        eighthValueIndex = 311296 >>> 46 | 311296 << ~46 + 1;
        eighthValueKeyPart = Long.reverse(587840696785677166L);
        eighthValueKeyMask = Long.reverse(4755801206503243776L);
        ninthNameIndex = Integer.reverse(671088640);
        ninthNameKeyPart = Long.reverse(587840696785677166L);
        ninthNameKeyMask = Long.reverse(4755801206503243776L);
        ninthValueIndex = Integer.reverse(-1476395008);
        ninthValueKeyPart = Long.reverse(587840696785677166L);
        ninthValueKeyMask = Long.reverse(4755801206503243776L);
        tenthNameIndex = 44 >>> 1 | 44 << -1;
        tenthNameIndexMask = -1 >>> 30 | -1 << -30;
        tenthNameKey = Long.reverse(5343641903288920942L);
        tenthValueIndex = 385875968 >>> 120 | 385875968 << ~120 + 1;
        tenthValueIndexMask = (-1 >>> 186 | -1 << -186) & ~0;
        tenthValueKey = Long.reverse(5343641903288920942L);
        eleventhNameIndex = -1073741824 >>> 155 | -1073741824 << ~155 + 1;
        eleventhNameIndexMask = Integer.reverse(-1);
        eleventhNameKey = Long.reverse(5343641903288920942L);
        eleventhValueIndex = 819200 >>> 143 | 819200 << -143;
        eleventhValueKey = Long.reverse(5343641903288920942L);
        twelfthNameIndex = (3407872 >>> 49 | 3407872 << ~49 + 1) & ~0;
        twelfthNameKeyPart = Long.reverse(587840696785677166L);
        twelfthNameKeyMask = Long.reverse(4755801206503243776L);
        twelfthValueIndex = Integer.reverse(-671088640);
        twelfthValueKeyPart = Long.reverse(587840696785677166L);
        twelfthValueKeyMask = Long.reverse(4755801206503243776L);
        // The sizes must be set before the arrays are created: allocating first would make
        // zero-length arrays and the writes in decryptStrings would throw
        // ArrayIndexOutOfBoundsException.
        decryptedSlots = Integer.reverse(939524096);
        encryptedSlots = 112 >>> 194 | 112 << ~194 + 1;
        decryptedStrings3 = new String[decryptedSlots];
        encryptedStrings7 = new String[encryptedSlots];
        // Must follow the allocation of encryptedStrings7, or its first write throws
        // NullPointerException; any exception thrown here makes class initialization fail.
        decryptStrings();
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void decryptStrings() {
        try {
            // The table key is this value XORed with the ENCRYPTION_KEY constant, laid out into
            // bytes most significant first, exactly as in a(int, long).
            defaultBlocked = 8562950600964576272L;
            long theKey = defaultBlocked ^ 0x2b4e876fec978389L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] theKeyBytes = new byte[8];
            theKeyBytes[0] = (byte) (theKey >>> 56);
            for (int i = 1; i < 8; i++) {
                theKeyBytes[i] = (byte)(theKey << 8 * i >>> 56);
            }
            SecretKey theDesKey = keyFactory.generateSecret(new DESKeySpec(theKeyBytes));
            cipher.init(Cipher.DECRYPT_MODE, theDesKey, new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch(pass) {
                    case 0:
                        // Fills slots 0 through 27 with the entries that a(int, long) later
                        // Base64-decodes and decrypts; each entry comes from its own text helper
                        // call.
                        encryptedStrings7[0] = ScrambledText.restore("", (byte) 71, 70);
                        encryptedStrings7[1] = ShuffledText.unscramble("", (byte) 71, 66);
                        encryptedStrings7[2] = PackedText.unscramble("", (byte) 71, 66);
                        encryptedStrings7[3] = FoldedText.decipher("", (byte) 71, 68);
                        encryptedStrings7[4] = WrappedText.reveal("", (byte) 71, 69);
                        encryptedStrings7[5] = VeiledText.decode("", (byte) 71, 67);
                        encryptedStrings7[6] = LockedText.reveal("", (byte) 71, 69);
                        encryptedStrings7[7] = CodedText.decode("", (byte) 71, 67);
                        encryptedStrings7[8] = HiddenText.unmask("", (byte) 71, 65);
                        encryptedStrings7[9] = SaltedText.decode("", (byte) 71, 67);
                        encryptedStrings7[10] = ShiftedText.restore("", (byte) 71, 70);
                        encryptedStrings7[11] = WrappedText.decipher("", (byte) 71, 68);
                        encryptedStrings7[12] = KeyedText.unmask("", (byte) 71, 65);
                        encryptedStrings7[13] = MixedText.decipher("", (byte) 71, 68);
                        encryptedStrings7[14] = SwappedText.reveal("", (byte) 71, 69);
                        encryptedStrings7[15] = TwistedText.decode("", (byte) 71, 67);
                        encryptedStrings7[16] = PaddedText.reveal("", (byte) 71, 69);
                        encryptedStrings7[17] = KeyedText.restore("", (byte) 71, 70);
                        encryptedStrings7[18] = SplitText.restore("", (byte) 71, 70);
                        encryptedStrings7[19] = ShuffledText.decipher("", (byte) 71, 68);
                        encryptedStrings7[20] = ShiftedText.restore("", (byte) 71, 70);
                        encryptedStrings7[21] = StoredText.decipher("", (byte) 71, 68);
                        encryptedStrings7[22] = TwistedText.decode("", (byte) 71, 67);
                        encryptedStrings7[23] = BoxedText.unmask("", (byte) 71, 65);
                        encryptedStrings7[24] = HiddenText.reveal("", (byte) 71, 69);
                        encryptedStrings7[25] = KeyedText.reveal("", (byte) 71, 69);
                        encryptedStrings7[26] = SplitText.decipher("", (byte) 71, 68);
                        encryptedStrings7[27] = SwappedText.restore("", (byte) 71, 70);
                        break;
                    case 1:
                        encryptedStrings7[0] = SplitText.decipher("", (byte) 71, 68);
                        encryptedStrings7[1] = FoldedText.unmask("", (byte) 71, 65);
                        encryptedStrings7[2] = ShuffledText.decode("", (byte) 71, 67);
                        encryptedStrings7[3] = PooledText.decode("", (byte) 71, 67);
                        encryptedStrings7[4] = BundledText.unscramble("", (byte) 71, 66);
                        encryptedStrings7[5] = MaskedText.unmask("", (byte) 71, 65);
                        encryptedStrings7[6] = ArchivedText.unscramble("", (byte) 71, 66);
                        encryptedStrings7[7] = BoxedText.decipher("", (byte) 71, 68);
                        encryptedStrings7[8] = MixedText.reveal("", (byte) 71, 69);
                        encryptedStrings7[9] = SealedText.unscramble("", (byte) 71, 66);
                        encryptedStrings7[10] = PackedText.restore("", (byte) 71, 70);
                        encryptedStrings7[11] = TwistedText.decode("", (byte) 71, 67);
                        encryptedStrings7[12] = ObscuredText.reveal("", (byte) 71, 69);
                        encryptedStrings7[13] = StoredText.decode("", (byte) 71, 67);
                        encryptedStrings7[14] = MaskedText.unmask("", (byte) 71, 65);
                        encryptedStrings7[15] = PooledText.restore("", (byte) 71, 70);
                        encryptedStrings7[16] = MaskedText.restore("", (byte) 71, 70);
                        encryptedStrings7[17] = LockedText.decode("", (byte) 71, 67);
                        encryptedStrings7[18] = FoldedText.restore("", (byte) 71, 70);
                        encryptedStrings7[19] = StoredText.decipher("", (byte) 71, 68);
                        encryptedStrings7[20] = SwappedText.restore("", (byte) 71, 70);
                        encryptedStrings7[21] = FoldedText.decipher("", (byte) 71, 68);
                        encryptedStrings7[22] = ScrambledText.reveal("", (byte) 71, 69);
                        encryptedStrings7[23] = CipherText.unmask("", (byte) 71, 65);
                        encryptedStrings7[24] = ScrambledText.decipher("", (byte) 71, 68);
                        encryptedStrings7[25] = ShuffledText.unmask("", (byte) 71, 65);
                        encryptedStrings7[26] = ScrambledText.decode("", (byte) 71, 67);
                        encryptedStrings7[27] = SealedText.unscramble("", (byte) 71, 66);
                        break;
                    case 2:
                        encryptedStrings7[0] = EncodedText.restore("", (byte) 71, 70);
                        break;
                    default:
                        break;
                    case 4:
                        encryptedStrings7[0] = EncryptedText.restore("", (byte) 71, 70);
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Failures leave unwrapped through rethrow; since this runs during class
            // initialization, a non-Error becomes an ExceptionInInitializerError and the class
            // stays unusable afterwards.
            throw rethrow(undeclared);
        }
    }

    /**
     * Same idiom as CallSiteLinkage.pass: throws its argument as it is, and the return type only
     * lets callers write throw rethrow(...).
     */
    private static<T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Backs the first URL piece through cell 0. On first use it links via bootstrapHandle() and
     * site(); a LinkageError from the handle lookup, the bootstrap or the type check is cached
     * instead, so later calls rethrow it. Any other Error leaves the cell empty, so the next call
     * tries to link again.
     */
    private static String callSite0(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(0);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(0,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(0,null,caught);
            }
        }
        try{
            // invokeExact needs exactly (int, long)String, which site() has already checked; any
            // throwable from the target, checked or not, reaches the caller unwrapped through
            // pass.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 1 holds the handle shared by all twenty-eight helpers; reflective failures are
     * converted by failure() and cached, so once a result is stored the lookup is not repeated.
     */
    private static MethodHandle bootstrapHandle(){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(1);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(1,MethodHandles.lookup().findStatic(HikariDatabase.class,"",bootstrapType()),null);
            }catch(ReflectiveOperationException caught){
                linked=CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(caught));
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(1,null,caught);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * (Lookup, String, MethodType)Object, the parameter shape of bootstrap and the order in which
     * site() passes its arguments.
     */
    private static MethodType bootstrapType(){
        Class<?>[] params={MethodHandles.Lookup.class,String.class,MethodType.class};
        return MethodType.methodType(Object.class,params);
    }

    /**
     * (int, long)String, the shape of a(int, long) and of every callSiteN; site() rejects a target
     * of any other type.
     */
    private static MethodType decryptType(){
        Class<?>[] params={int.class,long.class};
        return MethodType.methodType(String.class,params);
    }

    /**
     * Cell 2, because cell 1 holds the bootstrap handle; supplies the URL text between host and
     * port.
     */
    private static String callSite1(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(2);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(2,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(2,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 3; supplies the URL text between port and database.
     */
    private static String callSite2(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(3);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(3,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(3,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 4; supplies the driver class name returned by getDriverClassName.
     */
    private static String callSite3(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(4);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(4,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(4,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 5; supplies the first property name in applyLoginTimeout.
     */
    private static String callSite4(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(5);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(5,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(5,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 6; supplies the value paired with the first property name.
     */
    private static String callSite5(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(6);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(6,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(6,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 7; supplies the second property name.
     */
    private static String callSite6(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(7);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(7,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(7,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 8; supplies the second property value, indexed through the decodeSlots mask.
     */
    private static String callSite7(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(8);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(8,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(8,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 9; supplies the third property name.
     */
    private static String callSite8(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(9);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(9,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(9,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 10; supplies the third property value.
     */
    private static String callSite9(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(10);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(10,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(10,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 11; supplies the fourth property name, keyed by writeIndex without XOR.
     */
    private static String callSite10(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(11);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(11,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(11,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 12; supplies the fourth property value.
     */
    private static String callSite11(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(12);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(12,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(12,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 13; supplies the fifth property name.
     */
    private static String callSite12(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(13);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(13,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(13,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 14; supplies the fifth property value.
     */
    private static String callSite13(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(14);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(14,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(14,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 15; supplies the sixth property name, its index ANDed with sixthNameIndexMask.
     */
    private static String callSite14(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(15);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(15,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(15,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 16; supplies the sixth property value.
     */
    private static String callSite15(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(16);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(16,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(16,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 17; supplies the seventh property name.
     */
    private static String callSite16(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(17);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(17,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(17,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 18; supplies the seventh property value.
     */
    private static String callSite17(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(18);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(18,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(18,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 19; supplies the eighth property name.
     */
    private static String callSite18(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(19);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(19,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(19,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 20; supplies the eighth property value.
     */
    private static String callSite19(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(20);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(20,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(20,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 21; supplies the ninth property name.
     */
    private static String callSite20(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(21);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(21,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(21,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 22; supplies the ninth property value.
     */
    private static String callSite21(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(22);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(22,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(22,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 23; supplies the tenth property name.
     */
    private static String callSite22(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(23);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(23,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(23,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 24; supplies the tenth property value.
     */
    private static String callSite23(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(24);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(24,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(24,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 25; supplies the eleventh property name.
     */
    private static String callSite24(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(25);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(25,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(25,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 26; supplies the eleventh property value, keyed by eleventhValueKey without XOR.
     */
    private static String callSite25(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(26);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(26,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(26,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 27; supplies the twelfth property name.
     */
    private static String callSite26(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(27);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(27,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(27,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }

    /**
     * Cell 28, the last slot of the 29-slot table; supplies the twelfth and final property value.
     */
    private static String callSite27(int index, long key) {
        CallSiteLinkage linked=CallSiteLinkage.cells.get(28);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(28,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
            }catch(LinkageError caught){
                linked=CallSiteLinkage.keep(28,null,caught);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
        }catch(Throwable caught){
            throw CallSiteLinkage.pass(caught);
        }
    }
}
