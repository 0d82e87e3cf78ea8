/*
 * Sends text to a player's action bar, and on construction checks through reflection that the
 * Player and Player.Spigot methods it relies on exist. The method names are not literals:
 * resolveNameA and resolveNameB link a call site that passes (index, key) to a. That method
 * decrypts the Base64 entry of encryptedStrings at that index and caches the text in
 * decryptedCache. The static block fills the encrypted table once, and CallSiteLinker stores each
 * linked object or linkage error in one of three shared slots, so each link is built at most once.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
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

public class ReflectionGuard implements MessageSender2 {
    private static int arrayDimension = Integer.reverse(0);
    private static int encryptedCount = Integer.reverse(1073741824);

    public ReflectionGuard() throws NoSuchMethodException {
        // getMethod throws NoSuchMethodException when the resolved no-argument method is missing,
        // so construction fails on a server without it. The key argument is the XOR of two static
        // keys.
        Player.class.getMethod(ReflectionGuard.resolveNameA(methodNameIndex, reflectKeyB ^ reflectKeyD), new Class[noParamCount]);
        Class spigotClass = Player.Spigot.class;
        String methodName = ReflectionGuard.resolveNameB(siteIndex, reflectKeyA);
        Class[] paramTypes = new Class[typesCount];
        paramTypes[paramIndexZero] = ChatMessageType.class;
        // Only the class of the array is used, so its length does not matter; it yields the
        // BaseComponent[] type the second lookup needs.
        paramTypes[paramIndexOne] = Array.newInstance(BaseComponent.class, arrayDimension).getClass();
        spigotClass.getMethod(methodName, paramTypes);
    }

    private static void initEncryptedStrings() {
        try {
            reflectKeyC = -4746496005075137880L;
            long keyValue = reflectKeyC ^ 0xAC21766020A8A059L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyValue >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((keyValue << i * 8) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int caseCount = 1;
            // With caseCount set to 1 the loop makes a single pass, so both table entries come
            // from case 0.
            for (int caseIndex = 0; caseIndex < caseCount; ++caseIndex) {
                switch (caseIndex) {
                    case 0: {
                        encryptedStrings[0] = StringDecoder2.C("", (byte)91, 67);
                        encryptedStrings[1] = StringDecoderEta.E("", (byte)91, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = ArrayTextDecoder.D("", (byte)91, 68);
                        encryptedStrings[1] = StringDecoderEta.D("", (byte)91, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoder15.D("", (byte)91, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringTableB.A("", (byte)91, 65);
                    }
                }
            }
        }
        catch (Throwable thrown) {
            // rethrow lets a checked exception leave this method unwrapped, because the cast to T
            // is erased at run time.
            throw rethrow(thrown);
        }
    }

    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The target is the static method a, adapted with asType to the type the caller asked
            // for. A MutableCallSite lets that target be swapped later without relinking.
            return new MutableCallSite(lookup.findStatic(ReflectionGuard.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoder2.F("", (byte) 79, 70), ReflectionGuard.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            // The message includes the requested name and type, so a failed link shows which call
            // site could not be bound.
            throw new RuntimeException(StringDecoder14.D("", (byte) 79, 68) + name + StringDecoderA.B("", (byte) 79, 66) + type.toString(), e);
        }
    }

    // Looked up reflectively by its name from createCallSite, so the name must stay "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key handed in through the call site is mixed with fixed constants before use, so
        // callers pass a pre-mixed value rather than the raw key.
        long keyMixed = key ^ 2L ^ 0xAC21766020A8A059L;
        // Decryption runs only on the first request for an index; later calls return the cached
        // text. Two threads racing here may both decrypt, but they store the same result.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(Base64Decoder.A("", (byte)121, 65));
            }
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into eight bytes, most significant first: byte i is taken from
            // bits 63−8i down to 56−8i.
            keyBytes[0] = (byte)(keyMixed >>> 56);
            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte)((keyMixed << byteIndex * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is all zeros.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            ReflectionGuard.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    @Override
    public void send(Player player, String s) {
        // Legacy colour codes in s are turned into components, which are then shown in the action
        // bar rather than in chat.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(s));
    }

    private static int noParamCount = 0 >>> 152 | 0 << -152;
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static long reflectKeyB = Long.reverse(1536278947018343549L);
    private static String[] encryptedStrings = new String[encryptedCount];
    private static long reflectKeyC;
    private static long reflectKeyD = Long.reverse(4611686018427387904L);
    private static String resolveNameA(int index, long key) {
        // Slot 0 caches the call site for resolveNameA. If linking fails, the error is stored so
        // that every later call rethrows it instead of trying again.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(ReflectionGuard.bootstrapHandle(), MethodHandles.lookup(), "", ReflectionGuard.decryptType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which decryptType supplies
            // when the site is linked. The cast to String is part of that type.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static int siteIndex = 8 >>> 99 | 8 << -99;
    private static long reflectKeyA = Long.reverse(6147964965445731453L);
    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle that both name resolvers share. A reflective failure
        // is first turned into a LinkageError by failure, so that get can throw it.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ReflectionGuard.class, "", ReflectionGuard.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static int typesCount = 536870912 >>> 124 | 536870912 << -124;
    private static int cacheSize = Integer.reverse(1073741824);
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int methodNameIndex = Integer.reverse(0);
    /**
     * Must be declared after cacheSize and before the static block. Static initializers run in
     * textual order, so moving either one would leave the array unsized or null when it is used.
     */
    private static String[] decryptedCache = new String[cacheSize];
    private static int paramIndexZero = Integer.reverse(0);
    private static int paramIndexOne = Integer.reverse(Integer.MIN_VALUE);

    static {
        // Runs after encryptedStrings and decryptedCache have been created, so
        // initEncryptedStrings and later calls to a find both arrays allocated.
        initEncryptedStrings();
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String resolveNameB(int index, long key) {
        // Slot 2 does the same as slot 0, but for resolveNameB.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(ReflectionGuard.bootstrapHandle(), MethodHandles.lookup(), "", ReflectionGuard.decryptType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static final class CallSiteLinker {
        /**
         * Holds three lazily set entries: slots 0 and 2 hold call sites and slot 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first entry stored win. A thread that loses the race reads
            // back that winning entry, so every caller sees the same object or the same error.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // Throwing the stored error makes a failed link fail the same way on each call.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, so a site whose target has any other
                // type is rejected before invokeExact could fail.
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                // Errors pass through unchanged, while any other throwable is wrapped, so callers
                // only have to handle LinkageError subtypes.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // matching error, with IncompatibleClassChangeError as the default.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // Uses the original cause when there is one, so the stack trace points at the real
            // failure and not at the reflective wrapper.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
