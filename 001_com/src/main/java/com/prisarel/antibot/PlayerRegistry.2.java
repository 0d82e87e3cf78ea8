/*
 * Wraps Bukkit server access for the anti-bot code: it schedules tasks through the bootstrap's
 * core settings, kicks players on the main thread, lists online players with a reflective
 * fallback, reads two boolean server settings and a static boolean field by reflection, and builds
 * name-based UUIDs. Class names, member names and error messages are not literals; each decodeText
 * helper runs a cached call site of type (int, long) to String, and linkSite binds such sites to
 * a, which decrypts entries of a string table. Class initialization runs top to bottom, so the two
 * arrays and the table are filled before the reflective static block asks for any string.
 * setScheduler must be called before any run or accept method.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PlayerRegistry {
    /**
     * Set once by setScheduler; every run and accept method dereferences it, so calling them while
     * it is still null throws NullPointerException.
     */
    private static BukkitAntiBotBootstrap scheduler;
    private static final Method getOnlinePlayersMethod;
    private static final Method getServerConfigMethod;
    private static final Method getConfigMethod;
    private static final Field onlineModeField;
    /**
     * The int fields from here on are read as booleans (non-zero or lowest bit) or as array sizes
     * and table indices. Integer.reverse(0) is 0, so syncRunnableFlag and asyncConsumerFlag are
     * false, while syncConsumerFlag and asyncRunnableFlag are 1 and therefore true.
     */
    private static int syncRunnableFlag = 0;
    private static int syncConsumerFlag = 1;
    private static int asyncRunnableFlag = 1;
    private static int asyncConsumerFlag = Integer.reverse(0);
    private static int errorMessageIndex = Integer.reverse(0);
    private static int firstFontSize = Integer.reverse(0);
    /**
     * The long fields are only passed as the key argument to the decodeText helpers, some XORed in
     * pairs first; they are used exactly as written.
     */
    private static long commandMapKey = Long.reverse(5340798188106799549L);
    private static int commandMapKeyLow = 1;
    private static int defaultResult = Integer.reverse(0);
    private static int fallbackResult = Integer.reverse(0);
    private static long inputOffset = Long.reverse(4764337435803376061L);
    private static long decryptedCacheSize = Long.reverse(576460752303423488L);
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves the top bit to bit 0, giving 1, so
     * readOnlineModeField's true branch yields true.
     */
    private static int encryptedTableSize2 = Integer.reverse(Integer.MIN_VALUE);
    private static int aliasSeparatorIndex = Integer.reverse(0);
    private static int aliasSeparatorKeyA = Integer.reverse(1073741824);
    private static long aliasSeparatorKeyB = Long.reverse(5340798188106799549L);
    private static int aliasPrefixIndex = Integer.reverse(0);
    private static int aliasPrefixKeyA = Integer.reverse(0);
    private static int aliasPrefixKeyB = Integer.reverse(-1073741824);
    private static long codeSeedBits = Long.reverse(5340798188106799549L);
    private static int decodeIndex = Integer.reverse(536870912);
    private static long asyncFlag = Long.reverse(4764337435803376061L);
    private static long ctorParamCount = Long.reverse(576460752303423488L);
    /**
     * disabledResult is 1 and imageWidth is 0, so isConfigFlagEnabled maps its OR test to true or
     * false unchanged.
     */
    private static int disabledResult = 1;
    private static int imageWidth = Integer.reverse(0);
    private static int imageType = Integer.reverse(-1610612736);
    private static long clearX = Long.reverse(5340798188106799549L);
    private static int clearWidth = Integer.reverse(-1342177280);
    private static int clearHeight = 13;
    private static int drawX = 6;
    private static long drawY = Long.reverse(4764337435803376061L);
    private static long readyWhenPending = Long.reverse(576460752303423488L);
    /**
     * Integer.reverse(0) is 0, so the Class array used for the online-players lookup is empty and
     * the lookup finds a no-argument method.
     */
    private static int encryptedTableSize = Integer.reverse(0);
    private static int wrapIndex = Integer.reverse(-536870912);
    private static long resetIndex = Long.reverse(5340798188106799549L);
    private static int codeBaseA = 8;
    private static int codeBaseB = Integer.reverse(-1);
    private static long codeExpOffsetA = Long.reverse(5340798188106799549L);
    private static int codeBaseC = 9;
    private static int codeExpOffsetB = Integer.reverse(-1);
    private static long runnableLoopStart = Long.reverse(5340798188106799549L);
    private static int serverConfigParamCount = 0;
    private static int imageKeyB = 10;
    private static long bufferSizeA = Long.reverse(5340798188106799549L);
    private static int bufferSizeB = Integer.reverse(0);
    private static int sumSeedA = Integer.reverse(-805306368);
    private static long sumSeedC = Long.reverse(4764337435803376061L);
    private static long sumSeedB = Long.reverse(576460752303423488L);
    private static int bufferLoopStart = Integer.reverse(805306368);
    private static long messageKeyA = Long.reverse(5340798188106799549L);
    /**
     * Assigned inside initEncryptedStrings rather than here, during the first static block.
     */
    private static long keySeed;

    /**
     * Both caches hold 13 entries (clearWidth is Integer.reverse(0xB0000000), which is 13;
     * clearHeight is 13). Field initializers run before the static blocks below, so the arrays
     * exist before initEncryptedStrings writes into them.
     */
    private static String[] decryptedStrings = new String[clearWidth];
    private static String[] encryptedStrings = new String[clearHeight];

    static {
        // Must run before the next static block, which decodes strings during class initialization
        // and needs encryptedStrings filled.
        initEncryptedStrings();
    }

    static {
        Method method = null;
        try {
            // The direct call is only a probe; if it throws anything, including a null server or
            // an incompatible return type, the reflective method is resolved instead.
            Bukkit.getServer().getOnlinePlayers();
        } catch (Throwable ignored) {
            try {
                // An empty Class array (encryptedTableSize is 0) selects the no-argument overload
                // on Server.
                method =
                        Server.class.getMethod(decodeText0(drawX, drawY ^ readyWhenPending), new Class[
                        encryptedTableSize]);
            } catch (Throwable t) {
                // A failure here aborts class initialization, because it escapes the static block
                // as an unchecked exception.
                throw new UnsupportedOperationException(decodeText1(wrapIndex, resetIndex), t);
            }
        }
        // Stays null when the probe succeeded, and getOnlinePlayers uses that null to choose the
        // direct call.
        getOnlinePlayersMethod = method;

        Method getServerConfig = null;
        Method getConfig = null;
        try {
            // The class and both method names come from decoded strings; the empty parameter
            // arrays (serverConfigParamCount and bufferSizeB are 0) select no-argument methods.
            Class<?> yamlConfiguration =
                    Class.forName(decodeText2(codeBaseA & codeBaseB, codeExpOffsetA));
            getServerConfig =
                    Server.class.getMethod(decodeText3(codeBaseC & codeExpOffsetB, runnableLoopStart), new Class[
                    serverConfigParamCount]);
            getConfig =
                    yamlConfiguration.getMethod(decodeText4(imageKeyB, bufferSizeA), new Class[
                    bufferSizeB]);
        } catch (ReflectiveOperationException ignored) {}
        getServerConfigMethod = getServerConfig;
        getConfigMethod = getConfig;

        Field field;
        try {
            // getField only returns public fields. readOnlineModeField reads it with a null
            // receiver, so it has to be static.
            field =
                    Class.forName(decodeText6(sumSeedA, sumSeedC ^ sumSeedB))
                            .getField(decodeText5(bufferLoopStart, messageKeyA));
        } catch (ReflectiveOperationException ignored) {
            // A missing class or field makes readOnlineModeField report false instead of failing.
            field = null;
        }
        onlineModeField = field;
    }

    public static void setScheduler(BukkitAntiBotBootstrap instance) {
        scheduler = instance;
    }

    /**
     * Passes false (syncRunnableFlag is 0) as the first argument of schedule.
     */
    public static void runSync(Runnable task) {
        scheduler.getCoreSettings().schedule(syncRunnableFlag != 0, task);
    }

    public static void acceptAsync(Consumer<ActionHandler> task) {
        // Passes true (syncConsumerFlag is 1) as the first argument of schedule, so the flag sent
        // does not follow the Async or Sync part of the method names.
        scheduler.getCoreSettings().schedule(syncConsumerFlag != 0, task);
    }

    public static void runAsync(Runnable task) {
        // Passes true (asyncRunnableFlag is 1).
        scheduler.getCoreSettings().schedule(asyncRunnableFlag != 0, task);
    }

    public static void acceptSync(Consumer<ActionHandler> task) {
        // Passes false (asyncConsumerFlag is Integer.reverse(0), which is 0).
        scheduler.getCoreSettings().schedule(asyncConsumerFlag != 0, task);
    }

    // Kicks on the main thread; the future completes once the kick has run.
    public static CompletableFuture<Void> kick(Player player, String reason) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // An offline player gets no kick, and the future completes at once, so callers can always
        // wait on it.
        if (player.isOnline()) {
            // On the primary thread the kick runs inline and the future is already done when
            // returned. Off it, completion waits for runSync to run the task.
            if (Bukkit.getServer().isPrimaryThread()) {
                player.kickPlayer(reason);
                future.complete(null);
            } else {
                runSync(() -> {
                    player.kickPlayer(reason);
                    future.complete(null);
                });
            }
        } else {
            future.complete(null);
        }
        return future;
    }

    // True when either of two boolean settings of the server's configuration is enabled.
    public static boolean isConfigFlagEnabled() {
        // If either reflective handle was not resolved, the result is defaultResult, which is 0,
        // so false.
        if (getServerConfigMethod == null || getConfigMethod == null) {
            return defaultResult != 0;
        }

        try {
            // Both invocations pass empty argument arrays (aliasPrefixIndex and aliasPrefixKeyA
            // are 0), matching the no-argument methods looked up at class initialization.
            Object holder = getServerConfigMethod.invoke(Bukkit.getServer(), new Object[
                    aliasPrefixIndex]);
            YamlConfiguration spigotConfig = (YamlConfiguration) getConfigMethod
                    .invoke(holder, new Object[aliasPrefixKeyA]);
            // The OR short-circuits, so the second key is only decoded and read when the first is
            // false. A result that is not a YamlConfiguration throws ClassCastException, which
            // this method does not catch.
            return (spigotConfig.getBoolean(decodeText7(aliasPrefixKeyB, codeSeedBits)) || spigotConfig
                    .getBoolean(decodeText8(decodeIndex, asyncFlag ^ ctorParamCount)))
                    ? (disabledResult & 1) != 0
                    : (imageWidth & 1) != 0;
        } catch (ReflectiveOperationException e) {
            // An exception thrown inside the invoked method arrives as InvocationTargetException
            // with the real exception as its cause. An UnsupportedOperationException there gives
            // fallbackResult, which is 0, so false.
            if (e.getCause() instanceof UnsupportedOperationException) {
                return fallbackResult != 0;
            }
            // Every other reflective failure is rethrown unchecked, with the cause attached.
            throw new RuntimeException(decodeText9(imageType, clearX), e);
        }
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        // the reflective method is only resolved when the direct call failed during class initialization;
        // it returns an array
        if (getOnlinePlayersMethod == null) {
            // The usual path: the probe worked at class initialization, so the live collection
            // from the API is returned.
            return Bukkit.getServer().getOnlinePlayers();
        }
        try {
            // The reflective method returns an array, so the cast is to Player[]. It is passed to
            // ReadOnlySet.of to return a Collection. The empty Object array (errorMessageIndex is
            // 0) matches the no-argument lookup.
            return ReadOnlySet.of((Player[]) getOnlinePlayersMethod.invoke(Bukkit
                    .getServer(), new Object[errorMessageIndex]));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(decodeText10(firstFontSize, commandMapKey), e);
        }
    }

    public static UUID uuidFromName(String name) {
        // UUID.nameUUIDFromBytes gives a type 3 (MD5) UUID, so the same name always maps to the
        // same UUID. The name follows a decoded prefix and is encoded as UTF-8 before hashing. A
        // null name is concatenated as the text "null" and does not throw.
        return UUID.nameUUIDFromBytes((decodeText11(commandMapKeyLow, decryptedCacheSize ^ inputOffset) + name)
                .getBytes(StandardCharsets.UTF_8));
    }

    public static boolean readOnlineModeField() {
        try {
            // With no resolved field, the ternary yields false (aliasSeparatorIndex is 0);
            // otherwise the static field's boolean maps to true (encryptedTableSize2 is 1) or
            // false. Only IllegalAccessException-type failures reach the catch; a non-boolean
            // field throws IllegalArgumentException.
            return (onlineModeField != null && onlineModeField.getBoolean(null))
                    ? (encryptedTableSize2 & 1) != 0
                    : (aliasSeparatorIndex & 1) != 0;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(decodeText12(aliasSeparatorKeyA, aliasSeparatorKeyB), e);
        }
    }

    // Decrypts an entry of the string table once and caches it; looked up by name from linkSite.
    private static String a(int index, long key) 
      throws InvalidAlgorithmParameterException, 
             InvalidKeyException, 
             InvalidKeySpecException, 
             BadPaddingException, 
             IllegalBlockSizeException
    {
        // The per-call key is the caller's key XORed with 0x10 and a fixed mask. The same mask is
        // applied to keySeed in initEncryptedStrings.
        long fullKey = key ^ 0x10L ^ 0xb06f78284d87f86bL;
        // Memoized per index: the first call decrypts and stores the result, and later calls
        // return the stored string without touching the cipher. The index must lie in 0 to 12 to
        // fit both 13-entry arrays.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CaptionText.decode(
  "", (byte) 12, 70));
            }
            // Builds the 8-byte DES key from the long in big-endian order. Shifting left by 8
            // times i drops the higher bytes, and the unsigned shift by 56 leaves byte i. For i =
            // 1 and a key of 0x1122334455667788, the left shift gives 0x2233445566778800, and >>>
            // 56 gives 0x22.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(fullKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(fullKey << i*8 >>> 56);
            }
            // The IV is always eight zero bytes, so decryption depends only on the key and the
            // stored Base64 text.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // encryptedStrings[index] holds Base64 text; it is decoded, decrypted and read as
            // UTF-8. Bad padding or a wrong key throws a checked exception declared by this
            // method.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = -4783978649126012862L;
            // Derives a key from keySeed with the same mask and byte layout that a uses.
            long key = keySeed ^ 0xb06f78284d87f86bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i*8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // passes is 1, so the loop runs once and case 0 fills all 13 table slots, 0 through
            // 12.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = KeyText.unmask("", (byte) 101, 66);
                        encryptedStrings[1] = CaptionText.unpack("", (byte) 101, 65);
                        encryptedStrings[2] = LabelText.restore("", (byte) 101, 67);
                        encryptedStrings[3] = PromptText.decode("", (byte) 101, 70);
                        encryptedStrings[4] = NoticeText.reveal("", (byte) 101, 69);
                        encryptedStrings[5] = HintText.restore("", (byte) 101, 67);
                        encryptedStrings[6] = TitleText.expand("", (byte) 101, 68);
                        encryptedStrings[7] = FooterText.unpack("", (byte) 101, 65);
                        encryptedStrings[8] = HeaderText.reveal("", (byte) 101, 69);
                        encryptedStrings[9] = StatusText.expand("", (byte) 101, 68);
                        encryptedStrings[10] = ReasonText.decode("", (byte) 101, 70);
                        encryptedStrings[11] = PathText.expand("", (byte) 101, 68);
                        encryptedStrings[12] = NodeText.expand("", (byte) 101, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = EntryText.unmask("", (byte) 101, 66);
                        encryptedStrings[1] = HeaderText.unmask("", (byte) 101, 66);
                        encryptedStrings[2] = HeaderText.decode("", (byte) 101, 70);
                        encryptedStrings[3] = SectionText.expand("", (byte) 101, 68);
                        encryptedStrings[4] = FooterText.expand("", (byte) 101, 68);
                        encryptedStrings[5] = TitleText.expand("", (byte) 101, 68);
                        encryptedStrings[6] = KeyText.restore("", (byte) 101, 67);
                        encryptedStrings[7] = ValueText.unmask("", (byte) 101, 66);
                        encryptedStrings[8] = FieldText.unmask("", (byte) 101, 66);
                        encryptedStrings[9] = SymbolText.expand("", (byte) 101, 68);
                        encryptedStrings[10] = TokenText.decode("", (byte) 101, 70);
                        encryptedStrings[11] = LabelText.unpack("", (byte) 101, 65);
                        encryptedStrings[12] = HintText.unmask("", (byte) 101, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = HeaderText.unmask("", (byte) 101, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageBundle.decode("", (byte) 101, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked exception leave the static initializer without being wrapped
            // here, so class initialization fails with the original throwable as its cause.
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the string call sites: binds them to the static method named "a".
    private static Object linkSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // findStatic resolves the one-letter method, its descriptor comes from a decoded
            // string, and asType adapts the handle to the type the call site asks for. The
            // MutableCallSite keeps that target for every later call through the site.
            return new MutableCallSite(lookup.findStatic(PlayerRegistry.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageBundle.unmask("",
                    (byte) 67, 66), PlayerRegistry.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message combines the requested name and the method type, and the original
            // exception is kept as the cause.
            throw new RuntimeException(ErrorText.restore("",
                    (byte) 67, 67) + name + TypeText.decode("", (byte) 67, 70)
                    + type.toString(), e);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked throwable can be thrown
     * without being declared. The RuntimeException return type only lets callers write throw
     * rethrow(x) so the compiler sees the branch end; the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        // Helper for cache cell 0: the first call builds the call site through bootstrapHandle and
        // stores it; a LinkageError while linking is stored too and rethrown by get on every later
        // call. invokeExact needs exactly (int, long) to String, which the cast and the primitive
        // arguments supply.
        throw (T) x;
    }private static String decodeText0(int hi, long lo) { CallSiteCache cache = CallSiteCache.cells.get(0); if (cache == null) { try { cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(0, null, error); } } try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(hi, lo); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); } }
  /**
   * Cell 1 is reserved for the bootstrap handle, a static method of this class with the (Lookup,
   * String, MethodType) to Object shape. A reflective failure is turned into the matching
   * LinkageError before it is cached, so every helper gets the same error.
   */
  private static MethodHandle bootstrapHandle() { CallSiteCache cache = CallSiteCache.cells.get(1); if (cache == null) { try { cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PlayerRegistry.class, "", bootstrapType()), null); } catch (ReflectiveOperationException error) { cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error)); } catch (LinkageError error) { cache = CallSiteCache.keep(1, null, error); } } return (MethodHandle) cache.get(); }
    private static MethodType bootstrapType() { Class<?>[] ptypes = { MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(Object.class, ptypes); }
    /**
     * The exact type every decodeText call site must have; CallSiteCache.site rejects a site whose
     * target type differs.
     */
    private static MethodType stringSiteType() { Class<?>[] ptypes = { int.class, long.class }; return MethodType.methodType(String.class, ptypes); }
    /**
     * Same pattern as decodeText0, on cell 2. Each later helper decodeTextN uses cell N + 1,
     * skipping cell 1, so decodeText12 uses cell 13, the last of the 14.
     */
    private static String decodeText1(int hi, long lo) { CallSiteCache cache = CallSiteCache.cells.get(2); if (cache == null) { try { cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(2, null, error); } } try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(hi, lo); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); } }
    private static String decodeText2(int hi, long lo) { CallSiteCache cache = CallSiteCache.cells.get(3); if (cache == null) { try { cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(3, null, error); } } try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(hi, lo); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); } }
    private static String decodeText3(int hi, long lo) { CallSiteCache cache = CallSiteCache.cells.get(4); if (cache == null) { try { cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(4, null, error); } } try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(hi, lo); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); } }
    private static String decodeText4(int hi, long lo) { CallSiteCache cache = CallSiteCache.cells.get(5); if (cache == null) { try { cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(5, null, error); } } try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(hi, lo); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); } }
    private static String decodeText5(int hi, long lo) { CallSiteCache cache = CallSiteCache.cells.get(6); if (cache == null) { try { cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(6, null, error); } } try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(hi, lo); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); } }
    private static String decodeText6(int hi, long lo) { CallSiteCache cache = CallSiteCache.cells.get(7); if (cache == null) { try { cache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(7, null, error); } } try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(hi, lo); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); } }
    private static String decodeText7(int hi, long lo) { CallSiteCache cache = CallSiteCache.cells.get(8); if (cache == null) { try { cache = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(8, null, error); } } try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(hi, lo); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); } }
    private static String decodeText8(int hi, long lo) { CallSiteCache cache = CallSiteCache.cells.get(9); if (cache == null) { try { cache = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(9, null, error); } } try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(hi, lo); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); } }
    private static String decodeText9(int hi, long lo) { CallSiteCache cache = CallSiteCache.cells.get(10); if (cache == null) { try { cache = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(10, null, error); } } try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(hi, lo); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); } }
    private static String decodeText10(int hi, long lo) { CallSiteCache cache = CallSiteCache.cells.get(11); if (cache == null) { try { cache = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(11, null, error); } } try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(hi, lo); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); } }
    private static String decodeText11(int hi, long lo) { CallSiteCache cache = CallSiteCache.cells.get(12); if (cache == null) { try { cache = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(12, null, error); } } try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(hi, lo); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); } }
    private static String decodeText12(int hi, long lo) { CallSiteCache cache = CallSiteCache.cells.get(13); if (cache == null) { try { cache = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(13, null, error); } } try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(hi, lo); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); } }

    /**
     * One immutable cell per call site or handle, holding either a value or the LinkageError from
     * linking it.
     */
    private static final class CallSiteCache {
        /**
         * 14 slots: 13 for the decodeText helpers plus one for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;
        CallSiteCache(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet stores only into an empty slot, so when threads race the first stored cell
         * wins. Returning cells.get makes every caller use that same cell, even if its own one was
         * discarded.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new CallSiteCache(value, error)); return cells.get(index); }
        Object get() { if (error != null) throw error; return value; }
        /**
         * Calls the bootstrap with (lookup, name, type). The result must be a CallSite whose
         * target type equals the requested type in args[2]. Errors pass through unchanged; any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) { try { Object result = bootstrap.invokeWithArguments(args); if (!(result instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return result; } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }
        /**
         * Requires a bootstrap whose first parameter is Lookup and that takes at least two
         * parameters. The result is passed through an identity handle of the requested type in
         * args[2], which converts it to that type or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... args) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }
        /**
         * A LinkageError already carried as the cause is returned as is. Otherwise the later
         * checks override the IncompatibleClassChangeError default, so NoSuchMethodException
         * becomes NoSuchMethodError, and the original cause, or the exception itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException reason) { if (reason.getCause() instanceof LinkageError) return (LinkageError) reason.getCause(); LinkageError error = new IncompatibleClassChangeError(reason.getMessage()); if (reason instanceof IllegalAccessException) error = new IllegalAccessError(reason.getMessage()); if (reason instanceof NoSuchMethodException) error = new NoSuchMethodError(reason.getMessage()); if (reason instanceof NoSuchFieldException) error = new NoSuchFieldError(reason.getMessage()); error.initCause(reason.getCause() == null ? reason : reason.getCause()); return error; }
        /**
         * Same unchecked rethrow as the outer rethrow, so helpers can pass on whatever invokeExact
         * throws without declaring Throwable.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }
}
