/*
 * Shows or clears titles on a Bukkit Player, filling an empty title or subtitle with a string from
 * an encrypted table. The static block must finish first, because it sets the keys, indexes and
 * parameter positions and fills the table. The constructor uses reflection to check that Player
 * has two methods, named by table strings. Table strings come from a(), which decrypts them with
 * DES and caches them, and is reached only through siteStringA to siteStringD. Each of those links
 * a MutableCallSite on its first call and keeps it, or keeps the linkage error, in the shared
 * CallSiteLinker.cells array.
 */
package com.prisarel.antibot;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;

public class TitleSender implements BotActionHandler {
    private static int encryptedTableSize;
    /**
     * Base64 ciphertexts, indexed by the int that a() receives.
     */
    private static String[] encryptedStrings;
    private static int firstStringArg;
    private static int secondStringArg;
    private static int firstIntArg;
    private static int emptyTitleIndex;
    /**
     * Each method key is XORed with its mask before it reaches a call site, and a() then XORs the
     * result with its own constants to get the DES key bits.
     */
    private static long noArgMethodKey;
    private static int fiveArgParamCount;
    private static int noArgParamCount;
    private static int decryptedCacheSize;
    private static long fiveArgMethodKey;
    private static int emptyTitleMask;
    /**
     * Set by loadEncryptedStrings and XORed there with a fixed constant to form the key bits for
     * that method's cipher.
     */
    private static long keySeed;
    private static int noArgMethodIndex;
    private static long emptySubtitleKey;
    private static int emptySubtitleIndex;
    private static long emptyTitleKey;
    /**
     * Plaintext cache that matches encryptedStrings by index: a() decrypts an entry the first time
     * it is asked for it and returns the cached string after that.
     */
    private static String[] decryptedStrings;
    private static int secondIntArg;
    private static long noArgMethodMask;
    private static int thirdIntArg;
    private static int fiveArgMethodIndex = Integer.reverse(0);
    private static long fiveArgMethodMask;

    /**
     * Clears the title the player currently sees, and is also the path taken when both strings
     * passed to processPlayerDetails are empty.
     */
    @Override
    public void processPlayer(Player player) {
        player.resetTitle();
    }

    /**
     * A null title or subTitle throws NullPointerException at isEmpty, because the empty checks
     * call methods on both strings before anything else.
     */
    @Override
    public void processPlayerDetails(final Player player, String title, String subTitle, int fadeIn, int stay, int fadeOut) {
        if (title.isEmpty() && subTitle.isEmpty()) {
            processPlayer(player);
        } else {
            // When only one of the two strings is empty, it is replaced with a table string, so
            // sendTitle always receives a title and a subtitle.
            if (title.isEmpty()) {
                // The index is ANDed with emptyTitleMask before a() uses it as an array position,
                // so the result must stay below the table size.
                title = siteStringC(emptyTitleIndex & emptyTitleMask, emptyTitleKey);
            }
            if (subTitle.isEmpty()) {
                subTitle = siteStringD(emptySubtitleIndex, emptySubtitleKey);
            }
            player.sendTitle(title, subTitle, fadeIn, stay, fadeOut);
        }
    }

    // Fails with NoSuchMethodException when the server's Player lacks the methods this sender relies on
    public TitleSender() throws NoSuchMethodException {
        // getMethod throws NoSuchMethodException when no public method matches, which is how a
        // missing method on Player surfaces from the constructor.
        Class<?> playerClass = Player.class;
        // The method name is a table string, and the key is XORed with its mask here before
        // siteStringA passes it on.
        String methodName = siteStringA(fiveArgMethodIndex, fiveArgMethodKey ^ fiveArgMethodMask);
        // The five position fields must be distinct and below fiveArgParamCount; otherwise a slot
        // stays null or the assignment throws ArrayIndexOutOfBoundsException.
        Class<?>[] parameterTypes = new Class<?>[fiveArgParamCount];
        parameterTypes[firstStringArg] = String.class;
        parameterTypes[secondStringArg] = String.class;
        parameterTypes[firstIntArg] = int.class;
        parameterTypes[secondIntArg] = int.class;
        parameterTypes[thirdIntArg] = int.class;
        // The returned Method is discarded, because the lookup serves only as an existence check.
        playerClass.getMethod(methodName, parameterTypes);
        // The parameter list is an array of noArgParamCount entries, and siteStringB receives the
        // same key and mask pair as siteStringA.
        Player.class.getMethod(siteStringB(noArgMethodIndex, noArgMethodKey ^ noArgMethodMask), new Class<?>[noArgParamCount]);
    }

    static {
        // The constants are stored as bit-rotated or bit-reversed literals
        fiveArgMethodKey = Long.reverse(-8510446238664977882L);
        fiveArgMethodMask = Long.reverse(-6773413839565225984L);
        fiveArgParamCount = (320 >>> 230 | 320 << -230) & ~0;
        firstStringArg = 0 >>> 212 | 0 << ~212 + 1;
        secondStringArg = 65536 >>> 208 | 65536 << ~208 + 1;
        firstIntArg = Integer.reverse(1073741824);
        secondIntArg = Integer.reverse(-1073741824);
        thirdIntArg = (1048576 >>> 178 | 1048576 << -178) & ~0;
        noArgMethodIndex = 16 >>> 228 | 16 << ~228 + 1;
        // These are the same literals as the five-argument key and mask, so siteStringA and
        // siteStringB pass a() equal keys.
        noArgMethodKey = Long.reverse(-8510446238664977882L);
        noArgMethodMask = Long.reverse(-6773413839565225984L);
        noArgParamCount = 0 >>> 19 | 0 << -19;
        emptyTitleIndex = Integer.reverse(1073741824);
        emptyTitleMask = -1 >>> 253 | -1 << ~253 + 1;
        emptyTitleKey = Long.reverse(3162883995479347750L);
        emptySubtitleIndex = (6291456 >>> 21 | 6291456 << ~21 + 1) & ~0;
        // This is the same literal as emptyTitleKey, so siteStringC and siteStringD pass a() equal
        // keys.
        emptySubtitleKey = Long.reverse(3162883995479347750L);
        decryptedCacheSize = Integer.reverse(536870912);
        encryptedTableSize = Integer.reverse(536870912);
        // Both arrays must exist before loadEncryptedStrings writes into them, and every index
        // later given to a() must fall below these sizes.
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedTableSize];
        loadEncryptedStrings();
    }

    /**
     * Fills encryptedStrings from the decoder classes while the class initializes; any failure
     * escapes unchecked through rethrow and aborts class initialization.
     */
    private static void loadEncryptedStrings() {
        try {
            keySeed = 7226318202069526417L;
            long keyBits = keySeed ^ 0xc75b80559dc5deb8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Unpacks the 64 key bits big-endian into eight bytes, high byte first. For example,
            // 0x0102030405060708 gives bytes 01 through 08: shifting left by i*8 and then right by
            // 56 isolates byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (keyBits << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int chunkCount = 1;
            for (int chunk = 0; chunk < chunkCount; chunk++) {
                switch (chunk) {
                    case 0:
                        encryptedStrings[0] = KeyedTextDecoder.reveal("",
                                (byte) 111, 67);
                        encryptedStrings[1] = ByteTextDecoder.unscramble("",
                                (byte) 111, 66);
                        encryptedStrings[2] = MaskedTextDecoder.reveal("",
                                (byte) 111, 67);
                        encryptedStrings[3] = ShiftedTextDecoder.unmask("",
                                (byte) 111, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = PackedTextDecoder.decode("",
                                (byte) 111, 65);
                        encryptedStrings[1] = HiddenTextDecoder.restore("",
                                (byte) 111, 69);
                        encryptedStrings[2] = SealedTextDecoder.unmask("",
                                (byte) 111, 68);
                        encryptedStrings[3] = Base64StringDecoder.reveal("",
                                (byte) 111, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = CodedTextDecoder.restore("",
                                (byte) 111, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = LockedTextDecoder.unmask("",
                                (byte) 111, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // The caught Throwable is rethrown unchanged even when it is checked, and writing it
            // as throw lets the compiler treat this path as ending.
            throw rethrow(undeclared);
        }
    }

    // Decrypts and caches an entry of the string table; linked to the call sites by its name
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the DES key bits from the call site's key with two fixed XORs, so the key
        // reaching a() must already be XORed with its mask.
        long keyBits = key ^ 0x45L ^ 0xc75b80559dc5deb8L;
        // Only a cache miss builds a cipher; later calls for the same index return the stored
        // plaintext whatever key they pass.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException with a decoded message.
                throw new RuntimeException(GuardedTextDecoder.decipher("",
                        (byte) 56, 70));
            }
            // This is the same big-endian byte unpacking as in loadEncryptedStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it, and reads the bytes as UTF-8. A null
            // entry or an index beyond the arrays makes this throw before anything is cached.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Bootstrap method used by siteStringA to siteStringD. It wraps a static method of this class,
     * found by name and a descriptor from StringDecoderB, in a MutableCallSite adapted by asType
     * to the requested (int, long)String type.
     */
    private static Object bootstrap(MethodHandles.Lookup lk, String name, MethodType type) {
        try {
            MutableCallSite cs = new MutableCallSite(lk.findStatic(TitleSender.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB.decipher("", (byte) 34, 70), TitleSender.class.getClassLoader())).asType(type));
            return cs;
        } catch (Exception e) {
            // The message carries the requested name and type, and the cause is kept.
            throw new RuntimeException(MessageTextDecoder.decipher("", (byte) 34, 70) + name + Base64StringDecoder.restore("", (byte) 34, 69) + type.toString(), e);
        }
    }

    /**
     * Lets a checked Throwable leave a method that does not declare it, because the cast to T is
     * erased and never checked.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Holds the result of one lazy link, a value or a LinkageError, in a slot of the shared cells
     * array, so each call site links once and then reuses that result.
     */
    private static final class CallSiteLinker {

        /**
         * Cell 1 holds the bootstrap handle, and cells 0, 2, 3 and 4 hold the call sites of
         * siteStringA, siteStringB, siteStringC and siteStringD.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, so when two threads link at once the first
         * result wins, and both return that stored result rather than their own.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every use, so a failed link fails the same way each
         * time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }
        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals args[2]. Errors pass through unchanged, and any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object createCallSite(MethodHandle handle, Object... args) {
            Object made = null;

            try {
                made = handle.invokeWithArguments(args);
                if (made instanceof CallSite) {
                    // invokeExact at the call sites needs this exact type, so a mismatch is caught
                    // here at link time rather than on every call.
                    if (!((CallSite) made).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object createConstant(MethodHandle h, Object... args) {
            try {
                if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(h
                        .invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A cause that is already a
         * LinkageError is returned as is, and any unmatched type becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();

            LinkageError result = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());

            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with
            // the same message, whose cause is the original exception.
            result.initCause(e.getCause() != null ? e.getCause() : e);
            return result;
        }
    }
    /**
     * Works the same way as rethrow, and lets checked exceptions from the call site target, such
     * as the crypto exceptions that a() declares, leave the siteString methods unchecked.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns table string index for key. The first call links the call site in cell 0 through the
     * bootstrap handle, and every later call reuses it.
     */
    private static String siteStringA(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // The type passed as args[2] must equal the target type that createCallSite
                // checks.
                linked = CallSiteLinker.keep(0, CallSiteLinker.createCallSite(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact requires the static types here, (int, long) in and String out through
            // the cast, to match the call site's type exactly.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Looks up the bootstrap method handle once, caches it in cell 1, and shares it among the four
     * siteString methods. A lookup failure is converted and cached, so later calls throw the same
     * error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup()
                                .findStatic(TitleSender.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.toLinkageError(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * The (Lookup, String, MethodType)Object shape of an invokedynamic bootstrap method, matching
     * bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String type that each call site exposes, matching the parameters of a().
     */
    private static MethodType stringIntLongType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like siteStringA but keeps its call site in cell 2, and the constructor uses it for
     * the name of the no-argument method.
     */
    private static String siteStringB(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.createCallSite(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Works like siteStringA but keeps its call site in cell 3, and supplies the title when the
     * caller passed an empty one.
     */
    private static String siteStringC(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.createCallSite(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Works like siteStringA but keeps its call site in cell 4, and supplies the subtitle when the
     * caller passed an empty one.
     */
    private static String siteStringD(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.createCallSite(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }
}
