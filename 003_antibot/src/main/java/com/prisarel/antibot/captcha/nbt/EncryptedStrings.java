/*
 * Holds one string as a Tag and builds its messages, suffix, type name and description from
 * encrypted texts that are decrypted at runtime. The static initializer fills the Base64 table
 * strings once, at class initialization. Each textSiteN helper links a call site on its first use,
 * through bootstrapHandle and bootstrap, to the decryptor a(int, long), and keeps it in its own
 * Linkage cell. Every later call invokes that site with an index and a key; a(int, long) decrypts
 * strings[index] once and serves decryptionCache from then on. writeTo and getTypeId never return
 * normally: both throw with text built around getText().
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.CipherTextDecoder;
import com.prisarel.antibot.StringDecoder8;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.MethodTypeDecoder;
import com.prisarel.antibot.ChannelStringsE;
import com.prisarel.antibot.MessageSender;
import com.prisarel.antibot.EncodedStringDecoder;
import com.prisarel.antibot.ChannelStringsB;
import com.prisarel.antibot.ChannelStringsH;
import com.prisarel.antibot.ChannelStringsG;
import com.prisarel.antibot.MethodDescriptorDecoder;
import com.prisarel.antibot.ChallengeStore;
import com.prisarel.antibot.CipherUtil;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.ChannelStringsC;
import com.prisarel.antibot.AddressFilter;

import java.io.DataOutputStream;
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

/**
 * A Tag whose only instance state is text; every other value it returns comes from static, shared
 * decryption state.
 */
public class EncryptedStrings extends Tag {

    /**
     * Each index names a slot in both strings and decryptionCache. Callers XOR each key with its
     * mask before passing it, and a(int, long) XORs the result again to get the key bytes.
     */
    private static int writePrefixIndex = Integer.reverse(0);
    private static long writePrefixKey = Long.reverse(-2615800302452965860L);
    private static long writePrefixMask = Long.reverse(6341068275337658368L);

    private static int writeSuffixIndex = (1 >>> 224 | 1 << -224) & ~0;
    private static long writeSuffixKey = Long.reverse(-2615800302452965860L);
    private static long writeSuffixMask = Long.reverse(6341068275337658368L);

    private static int defaultTextIndex = 65536 >>> 15 | 65536 << ~15 + 1;
    private static long defaultTextKey = Long.reverse(-2615800302452965860L);
    private static long defaultTextMask = Long.reverse(6341068275337658368L);

    private static int suffixIndex = (96 >>> 197 | 96 << ~197 + 1) & ~0;
    private static int suffixIndexMask = -1 >>> 161 | -1 << ~161 + 1;
    private static long suffixKey = Long.reverse(-8956868577790624228L);
    private static int suffixChar = Integer.reverse(1140850688);

    private static int describeIndex = Integer.reverse(536870912);
    private static int describeIndexMask = -1 >>> 201 | -1 << ~201 + 1;
    private static long describeKey = Long.reverse(-8956868577790624228L);

    private static int typeIdPrefixIndex = Integer.reverse(-1610612736);
    private static long typeIdPrefixKey = Long.reverse(-2615800302452965860L);
    private static long typeIdPrefixMask = Long.reverse(6341068275337658368L);
    private static int typeIdSuffixIndex = 196608 >>> 175 | 196608 << ~175 + 1;
    private static long typeIdSuffixKey = Long.reverse(-8956868577790624228L);

    private static int typeNameIndex = (896 >>> 135 | 896 << ~135 + 1) & ~0;
    private static long typeNameKey = Long.reverse(-8956868577790624228L);

    private static int flagR = Integer.reverse(Integer.MIN_VALUE);
    private static int flagS = Integer.reverse(Integer.MIN_VALUE);

    private static int equalsResult = (0 >>> 232 | 0 << -232) & ~0;

    private static int cacheSize = Integer.reverse(268435456);
    private static int stringCount = 2 >>> 254 | 2 << ~254 + 1;

    /**
     * Set only inside initCipherTable, and XORed there with the same constant that a(int, long)
     * uses.
     */
    private static long desKeySeed;
    /**
     * One slot per decrypted string; null means the slot is not decrypted yet, so a slot is
     * decrypted only on its first request.
     */
    private static String[] decryptionCache = new String[cacheSize];
    /**
     * Base64 ciphertexts, filled by the static initializer; a(int, long) reads a slot only when
     * that slot is still null in decryptionCache.
     */
    private static String[] strings = new String[stringCount];

    /**
     * Stores the value unchanged; a null here makes getText fall back to the decrypted default
     * text.
     */
    public EncryptedStrings(String x) {
        this.text = x;
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void initCipherTable() {
        try {
            // The eight key bytes are taken most significant first: for a key 0x0102030405060708,
            // array[0] is 0x01 from the >>> 56, and the loop gives array[3] = 0x04 because << 24
            // moves that byte to the top before the >>> 56.
            desKeySeed = 4070822057597947355L;
            long key = desKeySeed ^ 0x2b8ebbbaf99940c2L;
            Cipher t = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory sk = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] array = new byte[8];
            array[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                array[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, matching the setup
            // that a(int, long) repeats for each string.
            t.init(2, sk.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));

            int i = 1;
            // Case 0 writes slots 0 to 7, so stringCount must be at least 8 or class
            // initialization fails with an index error.
            for (int counterEnd = 0; counterEnd < i; counterEnd++) {
                switch (counterEnd) {
                    case 0: {
                        strings[0] = ChannelStringsC.B("", (byte) 29, 66);
                        strings[1] = StringDecoder7.A("", (byte) 29, 65);
                        strings[2] = MethodDescriptorDecoder.E("", (byte) 29, 69);
                        strings[3] = MethodDescriptorDecoder.E("", (byte) 29, 69);
                        strings[4] = CipherTextDecoder.F("", (byte) 29, 70);
                        strings[5] = EncodedStringDecoder.C("", (byte) 29, 67);
                        strings[6] = ChannelStringsH.F("", (byte) 29, 70);
                        strings[7] = MethodTypeDecoder.F("", (byte) 29, 70);
                    } break;
                    case 1: {
                        strings[0] = MessageSender.F("", (byte) 29, 70);
                        strings[1] = EncodedStringDecoder.F("", (byte) 29, 70);
                        strings[2] = MessageSender.F("", (byte) 29, 70);
                        strings[3] = ErrorMessageDecoder.B("", (byte) 29, 66);
                        strings[4] = AddressFilter.D("", (byte) 29, 68);
                        strings[5] = StringDecoderC3.E("", (byte) 29, 69);
                        strings[6] = ChallengeStore.F("", (byte) 29, 70);
                        strings[7] = ChannelStringsE.E("", (byte) 29, 69);
                    } break;
                    case 2: {
                        strings[0] = ChannelStringsG.E("", (byte) 29, 69);
                    } break;
                    case 4: {
                        strings[0] = CipherTextDecoder.B("", (byte) 29, 66);
                    } break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable is rethrown unchanged without being declared; because this runs in the
            // static initializer, the class then fails to initialize.
            throw rethrow(thrown);
        }
    }

    public final String text;

    public String getText() {
        // A null text falls back to a decrypted default string; after the first call, that string
        // comes from decryptionCache without another decryption.
        return this.text != null ? this.text : textSite4(defaultTextIndex, defaultTextKey ^ defaultTextMask);
    }

    // Decrypts and caches one string; found by its name "a" from bootstrap, so the name must stay.
    private static String a(int index, long keyA) throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // Both XORs undo the mask applied at the call site, so each caller's key and mask pair
        // must stay consistent with these constants or the key bytes will differ.
        long key = keyA ^ 0x1aL ^ 0x2b8ebbbaf99940c2L;
        // The check-then-store has no lock, so two threads that miss at once may each decrypt the
        // same slot; each writes the result of decrypting the same slot.
        if (decryptionCache[index] == null) {
            Cipher t;
            SecretKeyFactory sk;
            try {
                t = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                sk = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // A failed cipher or key factory lookup is turned into an unchecked exception, so
                // the declared checked exceptions cover only the key and decryption steps.
                throw new RuntimeException(ChannelStringsB.A("", (byte) 103, 65));
            }
            byte[] array = new byte[8];
            array[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                array[i] = (byte) (key << i * 8 >>> 56);
            }

            t.init(2, sk.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));

            // The text is Base64-decoded, then decrypted, then read as UTF-8; a bad ciphertext
            // surfaces here as BadPaddingException or IllegalBlockSizeException, and nothing is
            // cached.
            decryptionCache[index] = new String(t.doFinal(Base64.getDecoder().decode(strings[index])), StandardCharsets.UTF_8);
        }

        return decryptionCache[index];
    }

    @Override
    public void writeTo(DataOutputStream out) {
        // Throws instead of writing: the message is a decrypted prefix, then getText(), then a
        // decrypted suffix, and nothing reaches out.
        throw new RuntimeException(textSite1(writePrefixIndex, writePrefixKey ^ writePrefixMask) + this.getText() + textSite2(writeSuffixIndex, writeSuffixKey ^ writeSuffixMask));
    }

    @Override
    public int getTypeId() {
        // Throws an Error, not an exception, so handlers that catch only Exception will not stop
        // it.
        throw new Error(textSite5(typeIdPrefixIndex, typeIdPrefixKey ^ typeIdPrefixMask) + this.getText() + textSite6(typeIdSuffixIndex, typeIdSuffixKey));
    }

    @Override
    public boolean hasFlagS() {
        return flagS != 0;
    }

    @Override
    public boolean hasFlagR() {
        return flagR != 0;
    }

    @Override
    public String decodeKey() {
        return this.getText();
    }

    @Override
    public String decodeSuffix() {
        // The int suffixChar is narrowed to char, keeping only its low 16 bits, and is appended
        // after the decrypted prefix and the text.
        return textSite7(suffixIndex & suffixIndexMask, suffixKey) + this.getText() + (char) suffixChar;
    }

    @Override
    public String typeName() {
        // A fixed decrypted string, the same for every instance, since the call passes no instance
        // state.
        return textSite3(typeNameIndex, typeNameKey);
    }

    public String describe() {
        // The index is ANDed with its mask before the lookup, like decodeSuffix does; the result
        // does not depend on text.
        return textSite0(describeIndex & describeIndexMask, describeKey);
    }

    @Override
    public boolean equals(Object o) {
        return equalsResult != 0;
    }

    /**
     * Generic erasure makes the cast do nothing at runtime, so a checked Throwable escapes without
     * a throws clause; the RuntimeException return type lets callers write throw rethrow(...) to
     * satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String textSite0(int sargs0, long sargs1) {
        // Cell 0 belongs to this site; bootstrapHandle uses cell 1, and textSite1 to textSite7 use
        // cells 2 to 8, which is why the cell array has nine slots.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(),
                        "", textType()), null);

            } catch (LinkageError error) {
                // A failed link is stored, so every later call rethrows the same error instead of
                // trying to link again.
                linked = Linkage.keep(0, null, error);
            }

        }

        try {
            // invokeExact needs the target type to be exactly (int, long)String; Linkage.link has
            // already checked that type against textType().
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(sargs0, sargs1);
        } catch (Throwable t) {
            // Exceptions from decryption, checked ones included, propagate unwrapped.
            throw Linkage.sneakyThrow(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks up a static method of this class with the (Lookup, String,
                // MethodType)Object shape given by bootstrapType, the same shape bootstrap has.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        EncryptedStrings.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflective) {
                // Linkage.failure maps the reflective exception to the matching LinkageError, so a
                // miss here is kept and rethrown like any link failure.
                linked = Linkage.keep(1, null, Linkage.failure(reflective));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Links a call site to the string decryptor a(int, long).
    private static Object bootstrap(MethodHandles.Lookup methodHandles, String pos, MethodType type) {
        try {
            // asType adapts the decryptor handle to the type the site asked for, which textSiteN
            // passes as textType(); the MutableCallSite wraps that adapted handle.
            return new MutableCallSite(methodHandles.findStatic(EncryptedStrings.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherUtil.E("", (byte) 23, 69), EncryptedStrings.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // Any lookup or adaptation failure is reported with the requested name and type;
            // Linkage.link then wraps this exception in a BootstrapMethodError.
            throw new RuntimeException(StringDecoder.E("", (byte) 23, 69) + pos + StringDecoder8.A("", (byte) 23, 65) + type.toString(), exception);
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType textType() {
        Class<?>[] types = {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    private static String textSite1(int sargs0, long sargs1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);

            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }

        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(sargs0, sargs1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    private static String textSite2(int sargs0, long sargs1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);

            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }

        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(sargs0, sargs1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    private static String textSite3(int sargs0, long sargs1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);

            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }

        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(sargs0, sargs1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    private static String textSite4(int sargs0, long sargs1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);

            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }

        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(sargs0, sargs1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    private static String textSite5(int sargs0, long sargs1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);

            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }

        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(sargs0, sargs1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    private static String textSite6(int sargs0, long sargs1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);

            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }

        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(sargs0, sargs1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    private static String textSite7(int sargs0, long sargs1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);

            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }

        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(sargs0, sargs1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    // Lazily linked call sites and handles, one cell each, with any linkage error kept for rethrow.
    private static final class Linkage {
        /**
         * Each slot is written once by compareAndSet and never cleared, so a value or an error in
         * a cell lasts as long as the class does.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // Only the first store into an empty cell wins; returning cells.get rather than the
            // new object means racing first callers all use the same Linkage.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on every access, so one link failure makes that site
            // fail on every later call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the requested MethodType; the target type check below compares
                // against it.
                Object linked = bootstrap.invokeWithArguments(arguments);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) linked).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The handle must take at least two parameters and a Lookup first; otherwise it
                // fails before being invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity of the class in arguments[2] casts the bootstrap result to that class,
                // so a mismatch fails there and is wrapped like any other failure.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflective) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, with IncompatibleClassChangeError when no branch matches.
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflective.getMessage());
            }
            // The cause is the original cause if one exists, else the reflective exception; a
            // NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is
            // that exception.
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    static {
        // Placed after every static field initializer, so cacheSize, stringCount and both arrays
        // already exist when the table is filled.
        initCipherTable();
    }
}
