/*
 * TitleSender sends and clears titles on a Bukkit Player, filling an empty title or subtitle with
 * a stored fallback string. The static initializer sets index and key constants, allocates the two
 * string arrays and runs initStrings, which fills encryptedStrings; this must finish before any
 * decryption is attempted. Each text is read through an accessor that, on first use, builds a
 * MutableCallSite via linkDecryption targeting a(), caches it in a CallSiteCell slot, and invokes
 * it with an index and key. a() decrypts the Base64 entry and memoizes the plain text in
 * decryptedStrings. The constructor uses two of these names to check by reflection that Player has
 * the needed methods.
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

public class TitleSender implements TitleHandler {
    /**
     * Cache of decrypted texts, filled lazily by a(); a null entry means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private static long checkedMethodNameKey;
    private static int fallbackTitleIndex;
    private static int thirdParameterSlot;
    private static long fallbackTitleMask;
    private static int noArgMethodNameIndex;
    private static long noArgMethodNameKey;
    /**
     * Base64 cipher texts indexed like decryptedStrings: 0 is the checked method name, 1 the
     * no-argument method name, 2 the fallback title, 3 the fallback subtitle.
     */
    private static String[] encryptedStrings;
    private static int checkedParameterCount;
    private static int encryptedStringCount;
    private static long fallbackTitleKey;
    private static int decryptedStringCount;
    private static long fallbackSubtitleKey;
    private static int secondParameterSlot;
    private static int fallbackSubtitleIndex;
    private static int noArgParameterCount;
    private static int fifthParameterSlot;
    private static int checkedMethodNameIndex = Integer.reverse(0);
    private static int firstParameterSlot;
    private static int fourthParameterSlot;
    private static long stringKeySeed;
    private static long checkedMethodNameMask;

    static {
        // Constants are set first and the arrays are allocated before initStrings runs, since
        // initStrings writes into encryptedStrings and would fail on a null array.
        checkedMethodNameKey = Long.reverse(5178066592442877411L);
        checkedMethodNameMask = Long.reverse(-7349874591868649472L);
        // Integer.reverse(0xA0000000) moves bits 31 and 29 to bits 0 and 2, giving 5, one per
        // parameter type filled in the constructor.
        checkedParameterCount = Integer.reverse(-1610612736);
        firstParameterSlot = Integer.reverse(0);
        secondParameterSlot = Integer.reverse(Integer.MIN_VALUE);
        thirdParameterSlot = Integer.reverse(1073741824);
        // Shift counts are taken mod 32: 192 >>> 6 is 3, and 192 << 26 overflows to 0, so the slot
        // is 3; the other slots reverse to 0, 1, 2 and 4.
        fourthParameterSlot = (192 >>> 70 | 192 << ~70 + 1) & ~0;
        fifthParameterSlot = Integer.reverse(536870912);
        noArgMethodNameIndex = Integer.reverse(Integer.MIN_VALUE);
        noArgMethodNameKey = Long.reverse(-2460038375577483805L);
        noArgParameterCount = (0 >>> 123 | 0 << -123) & ~0;
        fallbackTitleIndex = Integer.reverse(1073741824);
        fallbackTitleKey = Long.reverse(5178066592442877411L);
        fallbackTitleMask = Long.reverse(-7349874591868649472L);
        fallbackSubtitleIndex = Integer.reverse(-1073741824);
        fallbackSubtitleKey = Long.reverse(-2460038375577483805L);
        // 65536 >>> 14 is 4 and 65536 << 18 overflows to 0, so four decrypted slots match the four
        // encrypted entries.
        decryptedStringCount = (65536 >>> 206 | 65536 << ~206 + 1) & ~0;
        encryptedStringCount = Integer.reverse(536870912);
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        initStrings();
    }

    public TitleSender() throws NoSuchMethodException {
        // fails early when the server's Player lacks the title methods
        Class playerClass = Player.class;
        // Index 0 with the key combined with its mask yields the name of the five-parameter
        // method.
        String methodName = checkedMethodName(checkedMethodNameIndex, checkedMethodNameKey ^ checkedMethodNameMask);
        // The array gets (String, String, int, int, int), the same shape sendTitle passes to
        // Player.sendTitle.
        Class[] parameterTypes = new Class[checkedParameterCount];
        parameterTypes[firstParameterSlot] = String.class;
        parameterTypes[secondParameterSlot] = String.class;
        parameterTypes[thirdParameterSlot] = int.class;
        parameterTypes[fourthParameterSlot] = int.class;
        parameterTypes[fifthParameterSlot] = int.class;
        playerClass.getMethod(methodName, parameterTypes);
        // A zero-length parameter array asks for a method taking no arguments; getMethod throws
        // NoSuchMethodException if it is absent, so construction fails.
        Player.class.getMethod(noArgMethodName(noArgMethodNameIndex, noArgMethodNameKey), new Class[noArgParameterCount]);
    }

    // Looked up by its name "a" from linkDecryption, so the name must stay.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two further constants to get the 64-bit key actually
        // used.
        long desKey = key ^ 0x59L ^ 0x6e1e03a02e1e720L;
        // Only the first request per index decrypts; later calls return the cached String.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherFailureText.decode("",
                        (byte) 105, 69));
            }
            // Splits the long into eight bytes, most significant first: for byteIndex 1, shifting
            // left 8 drops the top byte and >>> 56 leaves the next one.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (desKey << byteIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, and reads the result as UTF-8 before
            // caching it.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Acts as the bootstrap for the accessors: it returns a MutableCallSite over the static a
     * method, adapted with asType to the type the caller asked for.
     */
    private static Object linkDecryption(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(TitleSender.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DecryptDescriptorText.decodeEntry("",
                    (byte) 44, 68), TitleSender.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Wraps any lookup failure in a RuntimeException whose message includes the requested
            // name and type.
            throw new RuntimeException(LinkFailureText.decode("",
                    (byte) 44, 69) + name + LinkFailureSeparator.decodePart("", (byte) 44, 65)
                    + type.toString(), e);
        }
    }

    /**
     * Runs once from the static initializer and prepares a cipher from stringKeySeed.
     */
    private static void initStrings() {
        try {
            stringKeySeed = -4062238507961402398L;
            long key = stringKeySeed ^ 0x6e1e03a02e1e720L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds equal to 1, the loop runs only round 0.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Fills all four slots used by the accessors.
                        encryptedStrings[0] = CheckedNameSource.decodeWhole("",
                                (byte) 67, 70);
                        encryptedStrings[1] = NoArgNameSource.decode("",
                                (byte) 67, 69);
                        encryptedStrings[2] = FallbackTitleSource.decodePart("",
                                (byte) 67, 65);
                        encryptedStrings[3] = FallbackSubtitleSource.decodeBlock("",
                                (byte) 67, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = AlternateNameSource.decodePart("",
                                (byte) 67, 65);
                        encryptedStrings[1] = LinkFailureText.decodeEntry("",
                                (byte) 67, 68);
                        encryptedStrings[2] = FallbackTitleSource.decode("",
                                (byte) 67, 69);
                        encryptedStrings[3] = AlternateSubtitleSource.decode("",
                                (byte) 67, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = ReserveNameSource.decode("",
                                (byte) 67, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = BackupNameSource.decode("",
                                (byte) 67, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // rethrow lets any Throwable, checked or not, leave unchanged, so a static-initializer
            // failure keeps its original type.
            throw rethrow(undeclared);
        }
    }

    @Override
    public void clearTitle(Player player) {
        player.resetTitle();
    }

    @Override
    public void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Both strings empty means there is nothing to show, so the title is reset; a null title
        // or subtitle throws NullPointerException here.
        if (title.isEmpty() && subtitle.isEmpty()) {
            this.clearTitle(player);
        } else {
            // Only the empty part is replaced: an empty title with a non-empty subtitle gets the
            // fallback title at index 2 and the given subtitle.
            player.sendTitle(title.isEmpty() ? fallbackTitle(fallbackTitleIndex, fallbackTitleKey ^ fallbackTitleMask) : title,
                    subtitle.isEmpty() ? fallbackSubtitle(fallbackSubtitleIndex, fallbackSubtitleKey) : subtitle,
                    fadeIn, stay, fadeOut);
        }
    }

    /**
     * Generic erasure makes the cast unchecked, so a checked exception is thrown without being
     * declared; callers write throw rethrow(...) to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses CallSiteCell slot 0; the first call links the call site, later calls reuse it, and a
     * cached LinkageError is rethrown on every call.
     */
    private static String checkedMethodName(int index, long key) {
        CallSiteCell cell = CallSiteCell.callSiteCells.get(0);
        if (cell == null) {
            try {
                // The bootstrap receives (lookup, "", (int,long)String), and site() checks that
                // the resulting target has exactly that type.
                cell = CallSiteCell.keep(0, CallSiteCell.site(linkDecryptionHandle(), MethodHandles.lookup(), "",
                        decryptionType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types to match (int, long) returning String exactly,
            // hence the cast to String.
            return (String) ((CallSite) cell.getTarget()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteCell.pass(ex);
        }
    }

    /**
     * Caches the handle to the bootstrap in slot 1, shared by all four accessors; a lookup failure
     * is stored as a LinkageError and rethrown by getTarget.
     */
    private static MethodHandle linkDecryptionHandle() {
        CallSiteCell cell = CallSiteCell.callSiteCells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(TitleSender.class, "", linkDecryptionType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.getTarget();
    }

    private static MethodType linkDecryptionType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String shape of a() is the type every accessor's call site must have.
     */
    private static MethodType decryptionType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as checkedMethodName, using slot 2, with the key passed without a mask.
     */
    private static String noArgMethodName(int index, long key) {
        CallSiteCell cell = CallSiteCell.callSiteCells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(linkDecryptionHandle(), MethodHandles.lookup(), "",
                        decryptionType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.getTarget()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteCell.pass(ex);
        }
    }

    /**
     * Same scheme using slot 3; sendTitle calls it only when the title is empty.
     */
    private static String fallbackTitle(int index, long key) {
        CallSiteCell cell = CallSiteCell.callSiteCells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(linkDecryptionHandle(), MethodHandles.lookup(), "",
                        decryptionType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.getTarget()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteCell.pass(ex);
        }
    }

    /**
     * Same scheme using slot 4; sendTitle calls it only when the subtitle is empty.
     */
    private static String fallbackSubtitle(int index, long key) {
        CallSiteCell cell = CallSiteCell.callSiteCells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(linkDecryptionHandle(), MethodHandles.lookup(), "",
                        decryptionType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.getTarget()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteCell.pass(ex);
        }
    }

    /**
     * Holds either a linked target or the LinkageError from linking it, so each slot is linked at
     * most once.
     */
    private static final class CallSiteCell {
        /**
         * Slots 0, 2, 3 and 4 hold call sites for the four accessors; slot 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteCell> callSiteCells = new AtomicReferenceArray<>(5);
        final Object target;
        final LinkageError bootstrapError;

        CallSiteCell(Object target, LinkageError bootstrapError) {
            this.target = target;
            this.bootstrapError = bootstrapError;
        }

        /**
         * compareAndSet stores a cell only if the slot is still empty, so when two threads race
         * the first stored cell wins and both return it.
         */
        static CallSiteCell keep(int index, Object target, LinkageError bootstrapError) {
            callSiteCells.compareAndSet(index, null, new CallSiteCell(target, bootstrapError));
            return callSiteCells.get(index);
        }

        /**
         * A stored error is thrown again on each call, so a failed link fails the same way every
         * time instead of retrying.
         */
        Object getTarget() {
            if (this.bootstrapError != null) {
                throw this.bootstrapError;
            }
            return this.target;
        }

        /**
         * Invokes the bootstrap and rejects a result that is not a CallSite or whose target type
         * differs from args[2], the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType passed by the accessors, so a site adapted to any
                // other type is refused with WrongMethodTypeException.
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Converts a reflective exception to the matching LinkageError subtype, as the JVM would
         * report it at link time.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned as it is rather than wrapped again.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the original exception's cause when present, otherwise the exception
            // itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as in the outer class, used by the accessors to pass errors from
         * invokeExact straight through.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
