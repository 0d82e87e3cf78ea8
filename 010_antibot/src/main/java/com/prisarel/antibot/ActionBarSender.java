/*
 * Sends text to a player's action bar by turning legacy-formatted text into chat components
 * through the Spigot player API. The constructor checks by reflection that Player has the expected
 * no-argument accessor and that Player.Spigot has a method taking a chat type and a component
 * array, so construction fails with NoSuchMethodException where either is absent. The method names
 * it looks up are held as Base64 ciphertext. The static initializer fills that table. Each lookup
 * helper links a call site on first use through the shared CallSiteLinkage cache, and the call
 * site's target is a DES decryption that caches its plaintext per index.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

public class ActionBarSender implements PlayerMessenger2 {

    /**
     * componentArrayIndex and chatTypeIndex are slots in the parameter-type array built in the
     * constructor; they must differ and both be below paramCount, or a slot stays null or the
     * store throws.
     */
    private static int componentArrayIndex = Integer.rotateRight(2097152, 53);
    private static int componentArrayLength = Integer.reverse(0);
    private static int chatTypeIndex = Integer.rotateRight(0, 0);
    /**
     * nameIndex and sendMethodId pick entries in the string tables, and the longs beside them are
     * passed as the key argument of the decrypt call; sendKeyA and sendKeyB are combined by XOR at
     * the call site.
     */
    private static int nameIndex = Integer.rotateRight(8192, 45);
    private static long nameKey = Long.reverse(2089872501711412167L);
    private static long sendKeyA = Long.reverse(-7782220156096217088L);
    private static long sendKeyB = Long.reverse(-8574651415901922361L);
    private static int sendMethodId = Integer.rotateRight(0, 156);

    /**
     * Looks up a static method of this class whose descriptor is itself decoded, adapts it to the
     * requested call type with asType (which throws if the types cannot convert), and wraps it in
     * a MutableCallSite so its target can be swapped later; any failure becomes a RuntimeException
     * naming the method and type.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            MethodType bootstrapType = MethodType.fromMethodDescriptorString(StringDecoder10.decode("", (byte) 112, 66), ActionBarSender.class.getClassLoader());
            MethodHandle handle = lookup.findStatic(ActionBarSender.class, new String(new byte[]{97}, StandardCharsets.UTF_8), bootstrapType);
            MethodHandle bridge = handle.asType(methodType);
            return new MutableCallSite(bridge);
        } catch (Exception ex) {
            throw new RuntimeException(ExceptionMessages.decode("", (byte) 112, 65) + methodName + BootstrapErrorSuffix.decode("", (byte) 112, 70) + methodType.toString(), ex);
        }
    }

    @Override
    public void send(Player player, String message) {
        // fromLegacyText splits the string at legacy colour codes into a BaseComponent array, and
        // ACTION_BAR routes it to the bar above the hotbar rather than to chat.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }

    public ActionBarSender() throws NoSuchMethodException {
        // getMethod throws NoSuchMethodException when no public no-argument method has the
        // decrypted name, and the constructor passes that on to its caller.
        Method spigotMessage = Player.class.getMethod(decryptPlayerName(sendMethodId, sendKeyB ^ sendKeyA), new Class[noParamCount]);
        Objects.requireNonNull(spigotMessage);
        String spigotName = decryptSpigotName(nameIndex, nameKey);
        // Builds the (ChatMessageType, BaseComponent[]) signature slot by slot.
        Class<?>[] parameterTypes = new Class<?>[paramCount];
        parameterTypes[chatTypeIndex] = ChatMessageType.class;
        // The new array is used only for getClass(), so its length matters only in that it must
        // not be negative.
        parameterTypes[componentArrayIndex] = Array.newInstance(BaseComponent.class, componentArrayLength).getClass();
        // Throws NoSuchMethodException if Player.Spigot has no public method with this name and
        // exact parameter list.
        Method nativeMessage = Player.Spigot.class.getMethod(spigotName, parameterTypes);
        Objects.requireNonNull(nativeMessage);
    }

    /**
     * decryptedStrings caches plaintext and encryptedStrings holds Base64 ciphertext at the same
     * indices; both are sized in the static initializer.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static int encryptedCount;
    private static int decryptedCount;
    private static int paramCount;
    private static int noParamCount;
    private static long desKeySeed;

    // Resolved by name from createCallSite.
    private static String a(int index, long keyFlip) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key argument is XORed with fixed constants to give the 64-bit DES key
        // material, so a different key argument yields a different key and doFinal then fails or
        // returns unusable text.
        long targetKey = keyFlip ^ 41L ^ 0x30b9928234d4b8b5L;
        String resolved = decryptedStrings[index];
        // A cache hit skips the cipher. The array is not synchronized, so two threads racing on a
        // first call may both decrypt and store the same value.
        if (resolved != null) {
            return decryptedStrings[index];
        }

        Cipher cipher;
        SecretKeyFactory keyFactory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new RuntimeException(LiteralDecoder.decodeMessage("", (byte) 23, 65));
        }

        // Splits the key big-endian: byte 0 is the top 8 bits, and for each later i a left shift
        // by i*8 and an unsigned right shift by 56 isolate byte i, so 0x0102030405060708 gives
        // bytes 01 through 08.
        byte[] keyData = new byte[8];
        keyData[0] = (byte) (targetKey >>> 56);
        for (int i = 1; i < 8; i++) {
            keyData[i] = (byte) (targetKey << i * 8 >>> 56);
        }

        Key key = keyFactory.generateSecret(new DESKeySpec(keyData));
        // Decryption uses an all-zero 8-byte IV, so it must match the IV the stored data was
        // encrypted with.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
        // The index must lie within both tables, and a null ciphertext entry makes the Base64
        // decoder throw.
        byte[] decoded = Base64.getDecoder().decode(encryptedStrings[index]);
        decryptedStrings[index] = new String(cipher.doFinal(decoded), StandardCharsets.UTF_8);
        return decryptedStrings[index];
    }

    static  {
        // Sizes the string tables and the constructor's parameter counts; this runs before any
        // constructor call, which depends on these values.
        decryptedCount = Integer.rotateRight(128, 134);
        encryptedCount = Integer.reverse(1073741824);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        paramCount = Integer.rotateRight(1, 63);
        noParamCount = Integer.reverse(0);

        // initStrings
        try {
            // Builds the key bytes in the same layout as a(); mode 2 is Cipher.DECRYPT_MODE.
            desKeySeed = -2028385244533686127L;
            long desKeyMaterial = desKeySeed ^ 0x30b9928234d4b8b5L;

            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

            byte[] keyComponents = new byte[8];
            keyComponents[0] = (byte) (desKeyMaterial >>> 56);
            for (int i = 1; i < 8; i++) {
                keyComponents[i] = (byte) (desKeyMaterial << i * 8 >>> 56);
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyComponents)), new IvParameterSpec(new byte[8]));

            int indexCount = 1;

            // Stores Base64 ciphertext into table slots; a(...) decrypts each slot lazily on first
            // request.
            for (int i = 0; i < indexCount; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = DebugTextDecoder.decode("", (byte) 9, 69);
                        encryptedStrings[1] = ConfigTextDecoder.decode("", (byte) 9, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = ErrorMessageDecoder.decode("", (byte) 9, 66);
                        encryptedStrings[1] = StringDecoder06.decode("", (byte) 9, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageDecoder.decode("", (byte) 9, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = LiteralDecoder.decodeData("", (byte) 9, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Rethrows any failure unwrapped, checked ones included; from a static initializer the
            // JVM wraps non-Error throwables in ExceptionInInitializerError, and later uses of the
            // class then fail.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Caches in slot 1 a handle to a static method with the bootstrap signature; a lookup failure
     * is turned into a LinkageError and cached as well, so later calls rethrow it without
     * retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(1, MethodHandles.lookup().findStatic(ActionBarSender.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(ex));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, (Class<?>[])types);
    }

    /**
     * T is inferred as RuntimeException at the call site, which lets a checked throwable escape
     * undeclared; the return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Matches a(int, long) returning String; invokeBootstrap rejects a call site whose target type
     * is not exactly this.
     */
    private static MethodType decryptType() {
        Class<?>[] types = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, (Class<?>[])types);
    }

    /**
     * Uses cache slot 2 and links it at most once; invokeExact needs the exact static type (int,
     * long) to String, hence the String cast.
     */
    private static String decryptSpigotName(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(2, CallSiteLinkage.invokeBootstrap(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.sneakyThrow(throwable);
        }
    }

    private static String decryptPlayerName(int index, long key) {
        String name;
        // Same scheme as decryptSpigotName but on cache slot 0, so each lookup keeps its own call
        // site.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(0, CallSiteLinkage.invokeBootstrap(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(0, null, error);
            }
        }

        try {
            name = (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.sneakyThrow(throwable);
        }
        return name;
    }

    /**
     * Immutable per-slot record that holds either a linked value or the LinkageError from linking
     * it.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage store(int index, Object value, LinkageError error) {
            CallSiteLinkage candidate = new CallSiteLinkage(value, error);
            // compareAndSet from null lets the first writer win; a losing thread drops its
            // candidate and returns the winner's, so all threads share one linkage.
            CallSiteLinkage.cells.compareAndSet(index, null, candidate);
            return CallSiteLinkage.cells.get(index);
        }

        /**
         * Rethrows the same stored error on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object invokeBootstrap(MethodHandle bootstrap, Object ... args) {
            try {
                // invokeWithArguments spreads args as (lookup, name, type), so args[2] must be the
                // expected MethodType.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object invokeConstantBootstrap(MethodHandle bootstrap, Object ... args) {
            try {
                // Requires at least two parameters with a Lookup first, then casts the bootstrap
                // result through an identity handle of the class given in args[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error throwable) {
                throw throwable;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns a LinkageError cause as it is, and otherwise maps the reflective exception to
         * the matching error subclass, with IncompatibleClassChangeError as the default and the
         * original cause, or the exception itself, set as the cause.
         */
        static LinkageError toLinkageError(ReflectiveOperationException ex) {
            LinkageError error;
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static {
            // Three slots: 0 for the player accessor call site, 1 for the bootstrap handle, 2 for
            // the Spigot method call site.
            cells = new AtomicReferenceArray<>(3);
        }
    }
}
