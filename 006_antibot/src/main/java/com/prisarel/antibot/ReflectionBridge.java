/*
 * Resolves server classes, fields and methods by reflection once, when the class is first
 * initialized, and uses them to hand an object to a player's connection. The static initializer
 * first fills a table of encrypted strings and then resolves each reflective member in order.
 * Later members depend on earlier ones: the handle getter comes from the player class, the
 * connection types come from it, and the send method comes from those types. Every string argument
 * comes from a linkedStringN method. Each such method lazily links a MutableCallSite whose target
 * decrypts one table entry, and caches it in CallSiteLinkage.cells. injectValue then walks handle,
 * field and optional nested field to call the resolved send method.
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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * All members are static. Resolution runs in the static initializer, so a failure there surfaces
 * as an error when the class is first touched, such as through warmUp.
 */
public class ReflectionBridge {

    // Key handed to every encrypted string lookup below.
    private static final long STRING_KEY = Long.reverse(-6706931031204138218L);

    /**
     * Cache of plaintexts, indexed by the same constant id as encryptedStrings; a slot stays null
     * until a() decodes it the first time.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts, one per constant id 0 to 20. They must be filled before any
     * linkedStringN call, because a() reads them on first use.
     */
    private static String[] encryptedStrings;
    /**
     * Set once in the static initializer and mixed with a constant to form that block's 8-byte
     * key.
     */
    private static long stringSeed;

    @Nullable
    public static final Class<?> playerClass;

    @Nullable
    public static final Method getHandleMethod;
    /**
     * Not marked nullable, but it holds whatever ReflectUtils.findMethod returns for Sound with a
     * single String parameter.
     */
    public static final Method soundLookupMethod;

    @Nullable
    public static final Class<?> entityClass;
    @Nullable
    public static final Class<?> nmsClass;
    @Nullable
    public static final Class<?> connectionClass;
    @Nullable
    public static final Class<?> fieldTypeClass;
    @Nullable
    public static final Field connectionField;
    /**
     * Not final because it is assigned on both branches of a version check. It stays null on
     * servers below ServerVersion.MIN_SUPPORTED, where no nested hop is needed.
     */
    @Nullable
    public static Field nestedField;
    @Nullable
    public static final Method sendMethod;

    // Calling this forces the static initializer to run.
    public static void warmUp() {}

    /**
     * Returns null without invoking anything when the getter could not be resolved at class
     * initialization; otherwise it passes through whatever ReflectUtils.invokeOrNull yields.
     */
    @Nullable
    public static Object getHandle(Player player) {
        return getHandleMethod != null ? ReflectUtils.invokeOrNull(getHandleMethod, player, new Object[0]) : null;
    }

    /**
     * Delivers value to the player through connectionField, then through nestedField on newer
     * servers, and finally through sendMethod.
     */
    public static void injectValue(Player player, Object value) throws IllegalAccessException {
        // The three guards run in order, and each throws IllegalArgumentException with a message
        // from encrypted ids 3, 4 and 5. The third applies only when the running version is at
        // least MIN_SUPPORTED, matching when nestedField was resolved.
        if (value == null) throw new IllegalArgumentException(linkedString15(3, STRING_KEY));
        if (connectionField == null) throw new IllegalArgumentException(linkedString16(4, STRING_KEY));
        if (ServerVersion.current().isAtLeast(ServerVersion.MIN_SUPPORTED) && nestedField == null) throw new IllegalArgumentException(linkedString17(5, STRING_KEY));

        // A player whose handle cannot be obtained is skipped silently rather than treated as an
        // error.
        Object handle = getHandle(player);
        if (handle == null) return;

        // Field.get may throw IllegalAccessException, which is declared on this method and
        // propagates to the caller.
        Object serverPlayer = connectionField.get(handle);
        // This repeats the version test from the static initializer, so the same branch that chose
        // the class for sendMethod also chooses the receiver here.
        if (ServerVersion.current().isAtLeast(ServerVersion.MIN_SUPPORTED)) {
            Object connection = nestedField.get(serverPlayer);
            ReflectUtils.invokeOrNull(sendMethod, connection, new Object[]{value});
        } else {
            // On older servers the object read from connectionField is itself the receiver of
            // sendMethod.
            ReflectUtils.invokeOrNull(ReflectionBridge.sendMethod, serverPlayer, new Object[]{value});
        }
    }

    /**
     * Tries each candidate name in turn and returns the first class that ClassLookupHelper finds,
     * or null when none match or no names are given.
     */
    @Nullable
    public static Class<?> findClass(String ... args) {
        // Rewrites the caller's varargs array in place, so a passed-in array holds the
        // placeholder-expanded names afterwards.
        for (int i = 0; i < args.length; ++i) {
            args[i] = VersionPlaceholders.replacePlaceholders(args[i]);
        }

        // The name is expanded a second time before lookup. A throwable from one candidate is
        // printed and the loop moves on to the next name instead of aborting.
        for (String str : args) {
            try {
                Class<?> clazz;
                if ((clazz = ClassLookupHelper.findClass(VersionPlaceholders.replacePlaceholders(str), new String[0])) == null) continue;
                return clazz;
            }
            catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Falls back to a computed class only when none of the names resolve. A null from the fallback
     * is returned as is, and only a thrown exception turns into an error.
     */
    public static Class<?> findClassOr(Callable<Class<?>> fallback, String ... names) {
        Class<?> clazz = findClass(names);
        if (clazz != null) {
            return clazz;
        }
        // The fallback runs synchronously here, so a lambda that reads static fields sees the
        // values assigned before this call.
        try {
            return fallback.call();
        } catch (Exception e) {
            // The message is assembled from encrypted ids 0, 1 and 2, with the first candidate
            // name in the middle when one was given; the original exception is kept as the cause.
            throw new RuntimeException(linkedString18(0, STRING_KEY) + (names.length > 0 ? linkedString19(1, STRING_KEY) + names[0] : 0) + linkedString20(2, STRING_KEY), e);
        }
    }

    static {
        // Both arrays are sized 21 because the linkedString calls use ids 0 to 20, and each id is
        // used by exactly one call.
        decryptedStrings = new String[21];
        encryptedStrings = new String[21];
        try {
            // The key is derived as seed XOR constant and split into bytes for a DES key spec.
            stringSeed = 7551991254973429619L;
            long l = stringSeed ^ 0x159A4E76B99B42EDL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Big-endian split of l: shifting left by 8k drops the higher bytes, and >>> 56 brings
            // the next byte down. For l = 0x1122334455667788 the array is 11,22,33,44,55,66,77,88.
            byte[] byArray = new byte[]{(byte)(l >>> 56), (byte)(l << 8 >>> 56), (byte)(l << 16 >>> 56), (byte)(l << 24 >>> 56), (byte)(l << 32 >>> 56), (byte)(l << 40 >>> 56), (byte)(l << 48 >>> 56), (byte)(l << 56 >>> 56)};
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = AddressStrings.unscramble("", (byte) 19, 69);
                        encryptedStrings[1] = CipherTextPool.decode("", (byte) 19, 67);
                        encryptedStrings[2] = EncodedTable.expand("", (byte) 19, 70);
                        encryptedStrings[3] = ScrambledText.unscramble("", (byte) 19, 69);
                        encryptedStrings[4] = MaskedText.decode("", (byte) 19, 67);
                        encryptedStrings[5] = ObscuredText.unmask("", (byte) 19, 66);
                        encryptedStrings[6] = HiddenText.unscramble("", (byte) 19, 69);
                        encryptedStrings[7] = ErrorMessages2.unmask("", (byte) 19, 66);
                        encryptedStrings[8] = PackedText.unmask("", (byte) 19, 66);
                        encryptedStrings[9] = SealedText.reveal("", (byte) 19, 65);
                        encryptedStrings[10] = HiddenText.unmask("", (byte) 19, 66);
                        encryptedStrings[11] = CodedText.restore("", (byte) 19, 68);
                        encryptedStrings[12] = VeiledText.unscramble("", (byte) 19, 69);
                        encryptedStrings[13] = CodedText.restore("", (byte) 19, 68);
                        encryptedStrings[14] = AddressStrings.unscramble("", (byte) 19, 69);
                        encryptedStrings[15] = ShuffledText.unmask("", (byte) 19, 66);
                        encryptedStrings[16] = EncodedTable.decode("", (byte) 19, 67);
                        encryptedStrings[17] = AddressStrings.decode("", (byte) 19, 67);
                        encryptedStrings[18] = WrappedText.unmask("", (byte) 19, 66);
                        encryptedStrings[19] = HiddenText.expand("", (byte) 19, 70);
                        encryptedStrings[20] = ErrorMessages2.unscramble("", (byte) 19, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = GarbledText.reveal("", (byte) 19, 65);
                        encryptedStrings[1] = TangledText.unscramble("", (byte) 19, 69);
                        encryptedStrings[2] = BlurredText.expand("", (byte) 19, 70);
                        encryptedStrings[3] = ErrorMessages2.unscramble("", (byte) 19, 69);
                        encryptedStrings[4] = CodedText.decode("", (byte) 19, 67);
                        encryptedStrings[5] = GuardedText.unscramble("", (byte) 19, 69);
                        encryptedStrings[6] = EncryptedLiterals.expand("", (byte) 19, 70);
                        encryptedStrings[7] = EncryptedLiterals.expand("", (byte) 19, 70);
                        encryptedStrings[8] = HiddenText.unscramble("", (byte) 19, 69);
                        encryptedStrings[9] = ProtectedText.decode("", (byte) 19, 67);
                        encryptedStrings[10] = CloakedText.decode("", (byte) 19, 67);
                        encryptedStrings[11] = ErrorMessages2.unscramble("", (byte) 19, 69);
                        encryptedStrings[12] = EncodedLiterals.unscramble("", (byte) 19, 69);
                        encryptedStrings[13] = VeiledText.restore("", (byte) 19, 68);
                        encryptedStrings[14] = VeiledText.restore("", (byte) 19, 68);
                        encryptedStrings[15] = BlurredText.unscramble("", (byte) 19, 69);
                        encryptedStrings[16] = ErrorMessages2.restore("", (byte) 19, 68);
                        encryptedStrings[17] = HiddenText.unmask("", (byte) 19, 66);
                        encryptedStrings[18] = HiddenText.restore("", (byte) 19, 68);
                        encryptedStrings[19] = CloakedText.reveal("", (byte) 19, 65);
                        encryptedStrings[20] = ConcealedText.unmask("", (byte) 19, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = ScrambledText.reveal("", (byte) 19, 65);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ObscuredText.expand("", (byte) 19, 70);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            // Rethrows the original throwable unchanged through getException, without wrapping,
            // even when it is a checked exception.
            throw ReflectionBridge.getException(throwable);
        }
        // Field resolution starts only after the try block, because every linkedStringN call below
        // decrypts from encryptedStrings.
        entityClass = findClass(linkedString0(7, STRING_KEY), linkedString1(8, STRING_KEY));
        nmsClass = findClass(linkedString2(9, STRING_KEY));
        playerClass = findClass(linkedString3(10, STRING_KEY));
        // The getter is looked up by name with no parameters and only when playerClass resolved;
        // otherwise it stays null.
        getHandleMethod = playerClass != null ? ReflectUtils.findMethod(playerClass, linkedString4(11, STRING_KEY), new Class[0]) : null;
        // The fallback uses the return type of the handle getter as the connection holder class
        // when no candidate name resolves.
        Callable<Class<?>> classCallable = () -> getHandleMethod != null ? getHandleMethod.getReturnType() : null;
        // connectionClass is assigned here, before the next lambda, which reads it.
        connectionClass = findClassOr(classCallable, linkedString5(12, STRING_KEY), linkedString6(13, STRING_KEY), linkedString7(14, STRING_KEY));
        // The fallback scans the declared fields of connectionClass in declaration order and takes
        // the type of the first one whose simple name contains the decrypted id 6 text; it gives
        // null if none match.
        Callable<Class<?>> callable = () -> connectionClass != null ? Arrays.stream(connectionClass.getDeclaredFields()).map(Field::getType).filter(field -> field.getSimpleName().contains(linkedString8(6, STRING_KEY))).findFirst().orElse(null) : null;
        fieldTypeClass = findClassOr(callable, linkedString9(15, STRING_KEY), linkedString10(16, STRING_KEY));
        // Asks ReflectUtils.findFieldAt for the field of type fieldTypeClass at index 0 in
        // connectionClass. Both classes are required, or the field stays null and injectValue
        // later rejects every call.
        connectionField = connectionClass != null && fieldTypeClass != null ? ReflectUtils.findFieldAt(connectionClass, fieldTypeClass, 0) : null;

        // connection2 tracks the class that declares the send method: fieldTypeClass by default,
        // or the nested type on newer servers.
        Class<?> connection2 = fieldTypeClass;
        // On newer servers there is an extra hop: a field of nestedType inside fieldTypeClass. The
        // send method is then searched on nestedType instead.
        if (ServerVersion.current().isAtLeast(ServerVersion.MIN_SUPPORTED) && fieldTypeClass != null) {
            Class<?> nestedType = findClass(linkedString11(17, STRING_KEY));
            nestedField = ReflectUtils.findFieldAt(fieldTypeClass, nestedType, 0);
            connection2 = nestedType;
        } else {
            nestedField = null;
        }

        // The packet parameter type is tried under two candidate names.
        Class<?> packet = findClass(linkedString12(18, STRING_KEY), linkedString13(19, STRING_KEY));
        // Looks up a declared method on connection2 with a null name argument, a void return type
        // and exactly one parameter of the packet class. It stays null if either class is missing.
        sendMethod = packet != null && connection2 != null ? ReflectUtils.findDeclaredMethod(connection2, null, Void.TYPE, new Class[]{packet}) : null;

        // Resolved last and independently of the connection chain, from Bukkit's Sound type with a
        // single String parameter.
        soundLookupMethod = ReflectUtils.findMethod(Sound.class, linkedString14(20, STRING_KEY), new Class[]{String.class});
    }

    /**
     * Generic rethrow: the unchecked cast to T is erased, so any Throwable, checked or not, leaves
     * without wrapping. The RuntimeException return type only lets callers write throw
     * getException(t).
     */
    private static <T extends Throwable> RuntimeException getException(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Decrypts and caches the string at the given index; resolved by name from bootstrapCallSite.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key is the caller's key XOR 0x36 XOR the same constant used in the static
        // initializer, then split into bytes the same way.
        long l3 = key ^ 0x36L ^ 0x159A4E76B99B42EDL;
        // Decryption happens only on the first request for an index; later calls return the cached
        // plaintext. Repeated lookups of one id therefore cost a single array read.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(GuardedText.expand("", (byte) 24, 70));
            }
            // Same big-endian byte split as in the static initializer, applied to l3.
            byte[] byArray2 = new byte[]{(byte)(l3 >>> 56), (byte)(l3 << 8 >>> 56), (byte)(l3 << 16 >>> 56), (byte)(l3 << 24 >>> 56), (byte)(l3 << 32 >>> 56), (byte)(l3 << 40 >>> 56), (byte)(l3 << 48 >>> 56), (byte)(l3 << 56 >>> 56)};
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(byArray2)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8. A null
            // entry would make the Base64 decode fail, so the table must be filled first.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Links a call site to a static method of this class. The resolved handle is adapted with
     * asType to the type the caller requested, so invokeExact with that type matches.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // The method name and descriptor are built at run time, and the descriptor is parsed
            // against this class's loader.
            MethodHandle methodHandle = lookup.findStatic(ReflectionBridge.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessages2.expand("", (byte)79, 70), ReflectionBridge.class.getClassLoader()));
            // A MutableCallSite is used so the target is fixed here but could be replaced later.
            // Only getTarget is used in this class.
            return new MutableCallSite(methodHandle.asType(methodType));
        }
        catch (Exception exception) {
            // A failed lookup is reported with the requested name and method type in the message,
            // and the cause is kept.
            throw new RuntimeException(AddressStrings.unscramble("", (byte)79, 69) + string + MessageStrings.decode("", (byte)79, 67) + methodType.toString(), exception);
        }
    }

    /**
     * Holds the outcome of one lazy linkage, either a value or a LinkageError, so each cell links
     * at most once and failures repeat deterministically.
     */
    private static final class CallSiteLinkage {

        /**
         * Cell 1 holds the bootstrap handle. Cells 0 and 2 to 21 hold the call sites of
         * linkedString0 through linkedString20, which gives 22 cells.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(22);

        /**
         * The linked object: a MethodHandle in cell 1 and a CallSite in the other cells. It is
         * null when error is set.
         */
        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first stored outcome wins. A thread that loses the
         * race gets the winner's cell back, so every caller sees one shared result.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            CallSiteLinkage fresh = new CallSiteLinkage(value, error);
            cells.compareAndSet(cell, null, fresh);
            return cells.get(cell);
        }

        /**
         * Rethrows the same cached error on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != (MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type). The third argument, args[2], is the
         * requested MethodType that the site's target must equal.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = (Object) bootstrap.invokeWithArguments(args);
                // A type mismatch throws WrongMethodTypeException inside the try. The catch below
                // wraps it in BootstrapMethodError, which callers catch as a LinkageError and
                // cache.
                if (result instanceof CallSite site) {
                    if (!site.getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return site;
                }
                // A result that is not a CallSite becomes a ClassCastException, which is likewise
                // wrapped in BootstrapMethodError below.
                throw new ClassCastException();
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError subtype. For example,
         * NoSuchMethodException becomes NoSuchMethodError, and any other type falls back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned directly instead of being wrapped
            // again.
            if (exception.getCause() instanceof LinkageError failure) {
                return failure;
            }
            LinkageError failure = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                failure = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the underlying exception when there is one, otherwise the reflective
            // exception itself.
            failure.initCause(exception.getCause() == null ? exception : exception.getCause());
            return failure;
        }

        /**
         * Same generic rethrow as getException. It lets the linkedString methods propagate
         * whatever invokeExact throws without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Returns the plaintext for constantId by invoking the call site cached in cell 0; the static
     * initializer passes id 7 for the first entityClass candidate.
     */
    private static String linkedString0(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                // Linking errors, including a BootstrapMethodError from site(), are cached in the
                // cell, so later calls rethrow them from get().
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(0, null, throwable);
            }
        }
        try {
            // invokeExact needs the call's type to be exactly (int, long) to String. The String
            // cast and the primitive arguments supply that type, and changing either would throw
            // WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Resolves once, into cell 1, the static method shared by every string call site. It is looked
     * up by name with the (Lookup, String, MethodType) to Object shape from bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                // A ReflectiveOperationException is converted by failure() so that every cached
                // error is a LinkageError, which get() can throw unchecked.
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ReflectionBridge.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(1, null, throwable);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Shape required of the bootstrap: lookup, name and requested type in, an object (the call
     * site) out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Type of every string call site: an int constant id and a long key in, the decrypted String
     * out.
     */
    private static MethodType stringSiteType() {
        Class<?>[] args = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, args);
    }

    /**
     * Same pattern as linkedString0, cached in cell 2; used for the second entityClass candidate
     * with id 8.
     */
    private static String linkedString1(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(2, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 3; supplies the nmsClass name from id 9.
     */
    private static String linkedString2(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(3, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 4; supplies the playerClass name from id 10.
     */
    private static String linkedString3(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(4, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 5; supplies the getter name looked up on playerClass, from id 11.
     */
    private static String linkedString4(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(5, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 6; supplies the first connectionClass candidate from id 12.
     */
    private static String linkedString5(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(6, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 7; supplies the second connectionClass candidate from id 13.
     */
    private static String linkedString6(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(7, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 8; supplies the third connectionClass candidate from id 14.
     */
    private static String linkedString7(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(8, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 9. It is called inside the field-scanning fallback with id 6, once for each
     * declared field tested.
     */
    private static String linkedString8(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(9, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 10; supplies the first fieldTypeClass candidate from id 15.
     */
    private static String linkedString9(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(10, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 11; supplies the second fieldTypeClass candidate from id 16.
     */
    private static String linkedString10(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(11, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 12; supplies the nested type name from id 17, used only on newer servers.
     */
    private static String linkedString11(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(12, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 13; supplies the first packet class candidate from id 18.
     */
    private static String linkedString12(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(13, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 14; supplies the second packet class candidate from id 19.
     */
    private static String linkedString13(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(14, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 15; supplies the Sound method name from id 20.
     */
    private static String linkedString14(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(15, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 16; supplies the injectValue message for a null value, from id 3.
     */
    private static String linkedString15(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(16, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 17; supplies the injectValue message for a missing connectionField, from id
     * 4.
     */
    private static String linkedString16(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(17);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(17, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 18; supplies the injectValue message for a missing nestedField on newer
     * servers, from id 5.
     */
    private static String linkedString17(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(18);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(18, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 19; supplies the leading part of the findClassOr error message, from id 0.
     */
    private static String linkedString18(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(19);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(19, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 20; supplies the text placed before the first candidate name in findClassOr,
     * from id 1.
     */
    private static String linkedString19(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(20);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(20, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 21, the last cell; supplies the trailing part of the findClassOr error
     * message, from id 2.
     */
    private static String linkedString20(int constantId, long expectedHash) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(21);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                cell = CallSiteLinkage.keep(21, null, throwable);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantId, expectedHash);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

}
