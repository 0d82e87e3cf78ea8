/*
 * Sends and clears player titles through the Bukkit Player API. When only one of title or subtitle
 * is empty, it puts a stored fallback string in place of the empty one. Its text constants are
 * kept Base64-encoded in a static array, which is filled at class initialization. The private
 * method a decrypts each one on first use and caches it by index. Callers reach a only through
 * accessors: each links a call site once via bootstrap, stores the site or its linkage error in a
 * CallSiteCell slot, then invokes the target with an index and key.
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
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;

public class PlayerTitleSender implements TitleHandler {

    /**
     * The int fields are indices into the five-element parameter-type array the constructor
     * builds: slots 0 and 1 take String and slots 2 to 4 take int.
     */
    private static int stringParamSlot0;
    private static int intParamSlot2;
    private static int subtitleDefaultIndex;
    private static int intParamSlot0;
    private static int paramArrayLength;
    /**
     * Key pairs are XORed by callers to form the key argument for a, while titleDefaultKey and
     * subtitleDefaultKey are passed directly.
     */
    private static long titleDefaultKey;
    private static long resetTitleKeyA;
    private static long decryptKey;
    private static long resetTitleKeyB;
    private static long subtitleDefaultKey;
    private static int titleDefaultIndex;
    private static int intParamSlot1;
    private static long sendTitleKeyB;
    private static long sendTitleKeyA;
    /**
     * Base64 ciphertexts written by loadEncryptedStrings; entry i pairs with entry i of
     * decryptedStrings.
     */
    private static String[] encryptedStrings;
    private static int stringParamSlot1;
    private static int encryptedStringCount;
    private static int sendTitleIndex = 0;
    /**
     * Plaintext cache, null at each index until a decrypts it; its size of 4 makes 0 to 3 the only
     * valid indices.
     */
    private static String[] decryptedStrings;
    private static int noParamCount;
    private static int resetTitleIndex;
    private static int stringCacheSize;

    static {
        // Each key literal is restored with Long.reverse, and the sendTitle and resetTitle pairs
        // reverse the same two literals.
        sendTitleKeyA = Long.reverse(1828406471398624111L);
        sendTitleKeyB = Long.reverse(-2305843009213693952L);
        paramArrayLength = 5;
        stringParamSlot0 = 0;
        stringParamSlot1 = 1;
        intParamSlot0 = 2;
        intParamSlot1 = 3;
        intParamSlot2 = 4;
        resetTitleIndex = 1;
        resetTitleKeyA = Long.reverse(1828406471398624111L);
        resetTitleKeyB = Long.reverse(-2305843009213693952L);
        noParamCount = 0;
        titleDefaultIndex = 2;
        titleDefaultKey = Long.reverse(-477436537815069841L);
        subtitleDefaultIndex = 3;
        subtitleDefaultKey = Long.reverse(-477436537815069841L);
        stringCacheSize = 4;
        encryptedStringCount = 4;
        // Both arrays must exist before loadEncryptedStrings runs, because it writes into
        // encryptedStrings by index.
        decryptedStrings = new String[stringCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        loadEncryptedStrings();
    }

    private static void loadEncryptedStrings() {
        try {
            decryptKey = -661539750884935016L;
            long key = decryptKey ^ 0x61a9d71852c7736eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Splits the 64-bit key into eight bytes, most significant first: shifting left by 8*i
            // drops the higher bytes and >>> 56 keeps the next one, so 0x0102030405060708 yields
            // bytes 1 through 8.
            byte[] byteKey = new byte[8];
            byteKey[0] = (byte) ((int) (key >>> 56));
            for (int i = 1; i < 8; ++i) {
                byteKey[i] = (byte) ((int) ((key << i * 8) >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and DESKeySpec reads its key material from the first
            // eight bytes of byteKey.
            cipher.init(2, skf.generateSecret(new DESKeySpec(byteKey)), new IvParameterSpec(new byte[8]));
            // Only the first pass runs; the other cases are never reached.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Slots 0 to 3 hold the ciphertexts that a later reads at sendTitleIndex,
                        // resetTitleIndex, titleDefaultIndex and subtitleDefaultIndex
                        // respectively.
                        encryptedStrings[0] = FiveArgMethodNameText.decode("", (byte) 105, 67);
                        encryptedStrings[1] = NoArgMethodNameText.decode("", (byte) 105, 69);
                        encryptedStrings[2] = TitleFallbackText.decode("", (byte) 105, 67);
                        encryptedStrings[3] = SubtitleFallbackText.decode("", (byte) 105, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = SpareFiveArgMethodNameText.decode("", (byte) 105, 66);
                        encryptedStrings[1] = SpareNoArgMethodNameText.decode("", (byte) 105, 65);
                        encryptedStrings[2] = SubtitleFallbackText.decodeSpare("", (byte) 105, 70);
                        encryptedStrings[3] = SpareSubtitleFallbackText.decode("", (byte) 105, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = ExtraMethodNameText.decode("", (byte) 105, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = SpareSubtitleFallbackText.decodeSpare("", (byte) 105, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Any failure is rethrown unchanged, without wrapping, so it aborts class
            // initialization.
            throw rethrow(undeclared);
        }
    }

    public PlayerTitleSender() throws NoSuchMethodException {
        // Resolves string 0 through its linked call site and pairs it with a (String, String, int,
        // int, int) signature built from the slot fields.
        String methodName = fiveArgMethodName(sendTitleIndex, sendTitleKeyA ^ sendTitleKeyB);
        Class[] parameterTypes = new Class[paramArrayLength];
        parameterTypes[stringParamSlot0] = String.class;
        parameterTypes[stringParamSlot1] = String.class;
        parameterTypes[intParamSlot0] = int.class;
        parameterTypes[intParamSlot1] = int.class;
        parameterTypes[intParamSlot2] = int.class;
        // getMethod throws NoSuchMethodException when Player has no public method of that name and
        // signature, so construction fails before any title is sent; the returned Method itself is
        // discarded.
        Objects.requireNonNull(Player.class.getMethod(methodName, parameterTypes));
        // The second check looks up string 1 with an empty parameter list, since noParamCount is
        // 0.
        Objects.requireNonNull(Player.class.getMethod(noArgMethodName(resetTitleIndex, resetTitleKeyA ^ resetTitleKeyB), new Class[noParamCount]));
    }

    @Override
    public void sendTitle(Player p, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // title and subtitle must be non-null, as isEmpty is called on both; when both are empty
        // the title is cleared instead of sent.
        if (title.isEmpty() && subtitle.isEmpty()) {
            this.resetTitle(p);
        } else {
            // An empty half is replaced by its cached fallback string, so Player.sendTitle gets
            // that stored text instead of an empty one.
            if (title.isEmpty()) {
                title = titleFallback(titleDefaultIndex, titleDefaultKey);
            }

            if (subtitle.isEmpty()) {
                subtitle = subtitleFallback(subtitleDefaultIndex, subtitleDefaultKey);
            }

            p.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        }
    }

    // Resolved by name ("a") from the bootstrap method.
    private static String a(int index, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Rebuilds the cipher key from keyPart by XOR with two constants; a keyPart that does not
        // match the index gives another key, so doFinal throws or yields different text.
        long key = keyPart ^ 7L ^ 0x61a9d71852c7736eL;
        // Decrypts only on a cache miss, and later calls with the same index return the stored
        // string without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Lookup failures become an unchecked RuntimeException, so callers need not handle
                // algorithm errors.
                throw new RuntimeException(CipherErrorText.decode("", (byte) 12, 67));
            }

            byte[] byteKey = new byte[8];
            byteKey[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                byteKey[i] = (byte) ((int) ((key << i * 8) >>> 56));
            }

            cipher.init(2, skf.generateSecret(new DESKeySpec(byteKey)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, decrypted and read as UTF-8, then cached at the
            // same index it came from.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    @Override
    public void resetTitle(Player p) {
        p.resetTitle();
    }

    /**
     * Called by CallSiteCell.site with (lookup, name, type). It finds the static method a, adapts
     * it with asType to the requested type and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PlayerTitleSender.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecryptDescriptorText.decode("", (byte) 101, 69), PlayerTitleSender.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A link failure reports the requested name and type and keeps the original exception
            // as its cause.
            throw new RuntimeException(LinkErrorPrefixText.decode("", (byte) 101, 69) + name + LinkErrorDetailText.decode("", (byte) 101, 70) + type.toString(), e);
        }
    }

    /**
     * Erasure makes the cast a no-op, so a checked Throwable escapes a method that does not
     * declare it. The return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String fiveArgMethodName(int index, long key) {
        // Cell 0 holds this accessor's call site. Cells 2, 3 and 4 serve the other three
        // accessors, and cell 1 holds the bootstrap handle.
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                // Linking happens once: a LinkageError is stored in the cell, so every later call
                // rethrows that same error instead of linking again.
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the static types to match (int, long)String exactly, which is why
            // the result is cast to String here.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Anything the target throws, including the checked cipher exceptions declared by a,
            // propagates unwrapped.
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Caches the MethodHandle for bootstrap in cell 1, which all four accessors share. A
     * reflective failure is turned into the matching LinkageError before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(PlayerTitleSender.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of bootstrap: a Lookup, a name and a MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type of every call site target and every invokeExact call: (int, long) returning String.
     */
    private static MethodType stringIntLongType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String noArgMethodName(int index, long key) {
        // Same link-once-then-invoke pattern as fiveArgMethodName, using cell 2.
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String titleFallback(int index, long key) {
        // Same link-once-then-invoke pattern, using cell 3.
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String subtitleFallback(int index, long key) {
        // Same link-once-then-invoke pattern, using cell 4.
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each.
    private static final class CallSiteCell {
        /**
         * Five slots, each null until first linked; once set, a slot never changes, because keep
         * only writes into a null slot.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first thread that finishes linking win. A losing thread drops its
         * own result and returns the winner's cell, so all callers see one site or one error.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored LinkageError instead of returning a value, so a failed link keeps
         * failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType. A result that is not a CallSite, or whose
         * target type differs, is rejected. Errors pass through as they are, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A LinkageError cause is
         * returned as is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException become their Error counterparts, and anything else becomes
         * IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause becomes
         * a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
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
         * Same unchecked rethrow as the outer rethrow, used by the accessors for failures from
         * their targets.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
