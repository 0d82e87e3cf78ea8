/*
 * Holds one immutable record of two ids, an issue time, a rank and an owning ConnectionState3,
 * plus one mutable flag, and copies it with a shallow clone that shares the owner. The static part
 * builds the text for the clone failure message. The static initializer fills the one-slot
 * encoded-string table, and decodeSite lazily links a MutableCallSite through the bootstrap method
 * c. The site's target, a, decrypts a Base64 entry with a DES key derived from the supplied long
 * and caches the result. Linked handles and link failures are kept in CallSiteLinker.cells, so
 * each one is created at most once.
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

public class PacketInfo implements Cloneable {
    private final int rank;
    private final long primaryId;
    /**
     * Package-visible, unlike the other ids, so code in the same package can read it directly as
     * well as through getSecondaryId.
     */
    final long secondaryId;
    private final long issuedAt;
    private final ConnectionState3 owner;
    /**
     * The only mutable field; it starts false and is carried into copies, since clone copies every
     * field value.
     */
    private boolean flag;

    public int getRank() {
        return rank;
    }

    public PacketInfo(long primaryId, long secondaryId, long issuedAt, int rank, ConnectionState3 owner) {
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.issuedAt = issuedAt;
        this.rank = rank;
        this.owner = owner;
    }

    public long getPrimaryId() {
        return this.primaryId;
    }

    /**
     * Delegates to copy, so both entry points return the same kind of shallow copy.
     */
    @Override
    public Object clone() {
        return this.copy();
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean isFlag() {
        return this.flag;
    }

    public PacketInfo copy() {
        try {
            // Object.clone copies each field, so the copy shares the same owner reference; because
            // the class implements Cloneable, this call does not throw CloneNotSupportedException.
            return (PacketInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // The message text comes from decodeSite, using table index linkSalt (which is 0) and
            // key linkKey.
            throw new RuntimeException(decodeSite(linkSalt, linkKey), e);
        }
    }

    public long getSecondaryId() {
        return this.secondaryId;
    }

    public long getIssuedAt() {
        return this.issuedAt;
    }

    public ConnectionState3 getOwner() {
        return this.owner;
    }

    /**
     * Returns the decoded string at index seed, with owner as the key input, by calling through
     * the call site cached in cell 0 instead of calling a directly.
     */
    private static String decodeSite(int seed, long owner) {
        // Cell 0 caches either the linked call site or the LinkageError raised while linking it,
        // so linking is attempted once.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // createSite invokes the bootstrap handle with a lookup, a site name and the (int,
                // long)String type, and rejects any site whose target has a different type.
                linked = CallSiteLinker.keep(0,
                        CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()),
                        null);
            } catch (LinkageError error) {
                // The error is stored so that later calls rethrow the same error instead of trying
                // to link again.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call's types to match exactly: seed is an int, owner is a
            // long, and the String cast fixes the return type, all matching decodeType. Anything
            // thrown, including a's checked cipher exceptions, is rethrown unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, owner);
        } catch (Throwable thrown) {
            throw CallSiteLinker.sneakyThrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the method handle for c, or the error raised while looking it up.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(PacketInfo.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflection failures are converted to the matching LinkageError before being
                // stored, because a cell holds only LinkageErrors.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        // get throws the stored error if the lookup failed.
        return (MethodHandle) linked.get();
    }

    /**
     * This type must match c's parameter and return types exactly, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        });
    }

    /**
     * The type of the decoder call: an int index and a long key in, a String out, which is the
     * same shape as a.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class[]{
                int.class,
                long.class
        });
    }

    // Bootstrap method, found by name; links the call site to the static decoder a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts a's handle to the type requested at link time; createSite then checks
            // that the resulting target type equals that request.
            return new MutableCallSite(lookup.findStatic(PacketInfo.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodTypeTexts.decode("\u014f\u0171\u0173\u0153\u0177\u0196\u018e\u01a4\u0190\u015f\u019d\u0193\u01a1\u019b\u0164\u0189\u01ab\u01aa\u01a2\u01a8\u01a2\u0177",
                            (byte) 84, 65), PacketInfo.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // On failure, the message names the requested site name and type; the name argument is
            // used nowhere else in c.
            throw new RuntimeException(LinkErrorTexts.decode("\u018a\u0197\u0196\u0159\u0199\u0195\u0190\u0199\u01a4\u0193\u0160\u0193\u01a1\u01a8\u019e\u0198\u01a6\u01ac\u0168\u04eb\u04ef\u04f4\u0501\u0506\u04e5\u04f6\u04e1\u04e5\u017d",
                    (byte) 84, 66) + name
                    + LinkErrorPartTexts.decode("\u054a", (byte) 84, 69)
                    + type.toString(), e);
        }
    }

    /**
     * Assigned in loadEncodedStrings, where it is XORed with the same constant that a also mixes
     * into its key.
     */
    private static long secretKey;
    /**
     * The key that decodeSite passes to a; the static initializer sets it from a bit-reversed
     * literal.
     */
    private static long linkKey;
    /**
     * Java masks shift distances to five bits (45 becomes 13, -45 becomes 19), and both shifts act
     * on 0, so the result is 0, the only valid index in the one-slot tables.
     */
    private static int linkSalt = 0 >>> 45 | 0 << -45;
    /**
     * The size of encodedStrings; the static initializer sets it to 1.
     */
    private static int encodedCount;
    private static int decodedCount;
    /**
     * A cache of decrypted texts, indexed like encodedStrings; a null slot means that entry has
     * not been decoded yet.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    static {
        // Order matters here: the counts must be set before the arrays are sized, and the arrays
        // must exist before loadEncodedStrings writes slot 0.
        linkKey = Long.reverse(7410740097435624402L);
        // -2147483648 has only bit 31 set, so Integer.reverse moves that bit to bit 0, giving 1.
        decodedCount = Integer.reverse(-2147483648);
        encodedCount = Integer.reverse(-2147483648);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
    }

    /**
     * Builds a decrypting cipher from secretKey, then stores the encoded text for slot 0; any
     * failure is rethrown unchanged, which makes class initialization fail.
     */
    private static void loadEncodedStrings() {
        try {
            secretKey = 5460375315744037700L;
            long key = secretKey ^ 0x66f5bd6908f263b5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (22 + 46), (byte) (20 + 49),
                    (byte) (2 + 81), (byte) (35 + 12), (byte) (32 + 35), (byte) (44 + 22), 67, (byte) (35 + 12),
                    (byte) (56 + 24), (byte) (69 + 6), (byte) (51 + 16), (byte) (3 + 80), (byte) (16 + 37),
                    (byte) (50 + 30), (byte) (67 + 30), 100, (byte) (97 + 3), (byte) (13 + 92), (byte) (107 + 3),
                    (byte) (62 + 41)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (67 + 2),
                    (byte) (24 + 59)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];

            for (int i = 0; i < 8; ++i) {
                // Unpacks the key big-endian: shifting left by i*8 and then right by 56 keeps byte
                // i counted from the top, so i = 0 takes bits 63 to 56 and i = 7 takes bits 7 to
                // 0.
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count set to 1, the loop runs once and takes only case 0.
            int count = 1;

            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0:
                        // Slot 0 receives the Base64 text that a decrypts later.
                        encodedStrings[0] = BootstrapTextsH.decode("\u0170\u0193\u017b\u0159\u01a1\u0181\u019d\u0192\u019f\u0180\u0199\u01ac\u0168\u0184\u019f\u01ae\u0170\u0182\u018e\u0172\u0182\u01aa\u0181\u016e\u0183\u01a3\u0187\u018b\u019a\u0176\u0179\u017a", (byte) 84, 66);
                        break;
                    case 1:
                        encodedStrings[0] = DescriptorText.decode("\u04fa\u051d\u0505\u04e3\u052b\u050b\u0527\u051c\u0529\u050a\u0523\u0536\u04f2\u050e\u0529\u0538\u04fa\u050c\u0518\u04fc\u050c\u053c\u0528\u0537\u050f\u0543\u04fa\u0544\u0520\u051b\u0529\u0538", (byte) 84, 67);
                        break;
                    case 2:
                        encodedStrings[0] = EncodedStrings06.decode("\u0587\u0578\u0577\u0557\u0587\u0582\u0557\u0547\u058e\u0587\u0553\u0573\u0553\u0576\u0586\u0569\u0566\u058a\u0553\u058a\u0571\u0576\u0563\u0564", (byte) 84, 70);
                        break;
                    case 4:
                        encodedStrings[0] = BootstrapTextsF.decode("\u0574\u057f\u0587\u0565\u0560\u0579\u0577\u0584\u058e\u0565\u056f\u0558", (byte) 84, 69);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable undeclared) {
            // rethrow lets a checked exception escape from a method that declares none.
            throw rethrow(undeclared);
        }
    }

    // Decodes and caches an encoded string; found by name from c(...).
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the DES key from the caller's key by XORing it with two constants; when called
        // from decodeSite, the caller's key is linkKey.
        long derivedKey = key ^ 0x22L ^ 0x66f5bd6908f263b5L;
        // Decrypts only on the first request for an index; later calls return the cached text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (55 + 13), (byte) (50 + 19), (byte) (75 + 8),
                        (byte) (46 + 1), (byte) (6 + 61), (byte) (48 + 18), (byte) (19 + 48), (byte) (16 + 31),
                        (byte) (15 + 65), 75, (byte) (47 + 20), (byte) (70 + 13), (byte) (36 + 17), (byte) (3 + 77),
                        (byte) (66 + 31), (byte) (81 + 19), 100, (byte) (90 + 15), (byte) (18 + 92), (byte) (12 + 91)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (19 + 64)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failures to create the cipher or key factory are wrapped as unchecked
                // exceptions; the declared checked exceptions cover key and decryption failures.
                throw new RuntimeException(ErrorTextsA.decode("\u0116\u0123\u0122\u00e5\u0125\u0121\u011c\u0125\u0130\u011f\u00ec\u011f\u012d\u0134\u012a\u0124\u0132\u0138\u00f4\u0477\u047b\u0480\u048d\u0492\u0471\u0482\u046d\u0471",
                        (byte) 26, 65));
            }
            byte[] keyBytes = new byte[8];
            // Uses the same big-endian unpacking as loadEncodedStrings; byte 0 is written
            // separately but equals the loop formula at i = 0.
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it in a single doFinal and reads the result
            // as UTF-8; any index other than 0 throws ArrayIndexOutOfBoundsException.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * The cast to the type parameter T is unchecked, so a checked exception passes through; the
     * RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds either a linked value or the LinkageError from linking, so each cell records one
     * result or one failure.
     */
    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;
        /**
         * Slot 0 holds the decoder call site, and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored; a thread that loses the race gets the
            // winner's entry back, so every caller sees the same result.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A recorded failure is thrown on every access and never retried.
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The arguments are (lookup, name, type); the bootstrap's result must be a CallSite whose
         * target type equals arguments[2]. Errors pass through, and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object createSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) made).getTarget().type().equals(arguments[2])) {
                    return made;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                } else if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                // Falls back to IncompatibleClassChangeError; the checks below choose a closer
                // error based on the exception type.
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

                // The new error's cause is the original cause if there is one, otherwise the
                // exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * The same unchecked rethrow as rethrow, used by decodeSite to pass on whatever the call
         * site throws.
         */
        static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
