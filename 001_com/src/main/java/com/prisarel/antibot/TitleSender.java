/*
 * Sends and clears player titles through the Bukkit Player API, replacing an empty title or
 * subtitle with a fallback string held encrypted in a static table. Class initialization works out
 * small indices and counts, allocates the ciphertext and plaintext tables and fills the ciphertext
 * table before anything else can run. The constructor and verify get their strings through four
 * lazily linked MutableCallSites, which the bootstrap c binds to a; a DES-decrypts an entry on
 * first use and caches it. Linkage keeps each linked site, the bootstrap handle, or the error from
 * linking them, in one of five shared atomic cells.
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

public class TitleSender implements PlayerVerifier {

    // Throws NoSuchMethodException when Player lacks either of the two checked methods.
    public TitleSender() throws NoSuchMethodException {
        Class playerClass = Player.class;
        String name = checkedMethodName(checkedMethodIndex, checkedMethodKey ^ checkedMethodMask);
        // The slot fields evaluate to 0 through 4 in a five-element array, so the looked-up
        // signature is (String, String, int, int, int).
        Class[] parameterTypes = new Class[paramCount];
        parameterTypes[firstParamSlot] = String.class;
        parameterTypes[secondParamSlot] = String.class;
        parameterTypes[thirdParamSlot] = int.class;
        parameterTypes[fourthParamSlot] = int.class;
        parameterTypes[fifthParamSlot] = int.class;
        // The returned Method is not kept; the lookup only makes construction fail when the method
        // is missing.
        playerClass.getMethod(name, parameterTypes);
        // noParamCount is 0, so this looks for a public method with no parameters.
        Player.class.getMethod(noArgMethodName(noArgMethodIndex, noArgMethodKey ^ noArgMethodMask), new Class[noParamCount]);
    }

    @Override
    public void forget(Player player) {
        player.resetTitle();
    }

    @Override
    public void verify(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // When both are empty there is nothing to show, so the current title is cleared rather
        // than blanks being sent. A null title or subtitle throws NullPointerException here.
        if (title.isEmpty() && subtitle.isEmpty()) {
            forget(player);
        } else {
            // Only an empty part is replaced: a non-empty title with an empty subtitle sends that
            // title plus table entry 3, and an empty title takes table entry 2.
            if (title.isEmpty()) {
                title = fallbackTitle(fallbackTitleIndex, fallbackTitleKey ^ fallbackTitleMask);
            }
            if (subtitle.isEmpty()) {
                subtitle = fallbackSubtitle(fallbackSubtitleIndex, fallbackSubtitleKey ^ fallbackSubtitleMask);
            }

            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        }
    }

    // Indices and keys passed to the string call sites below.
    private static int checkedMethodIndex = (0 >>> 110 | 0 << ~110 + 1) & ~0;
    /**
     * Every key field holds this same reversed constant and every mask field the same other one,
     * so all four sites pass the same key ^ mask and a derives the same DES key for each.
     */
    private static long checkedMethodKey = Long.reverse(-8792792628568031739L);
    private static long checkedMethodMask;
    private static int noArgMethodIndex;
    private static long noArgMethodKey;
    private static long noArgMethodMask;
    private static int fallbackTitleIndex;
    private static long fallbackTitleKey;
    private static long fallbackTitleMask;
    private static int fallbackSubtitleIndex;
    private static long fallbackSubtitleKey;
    private static long fallbackSubtitleMask;
    private static int paramCount;
    private static int firstParamSlot;
    private static int secondParamSlot;
    private static int thirdParamSlot;
    private static int fourthParamSlot;
    private static int fifthParamSlot;
    private static int noParamCount;
    /**
     * Plaintext cache, one slot per index; a null slot means the entry has not been decrypted yet.
     */
    private static String[] cipherStringStore;
    private static int cipherStringsCounter;
    private static long decryptSeed;
    /**
     * Base64 ciphertext per index, written by initStrings and read by a.
     */
    private static String[] encStringStore;
    private static int encryptedCiphersCounter;

    // Fills the encrypted string table; only the first branch runs.
    private static void initStrings() {
        try {
            decryptSeed = -6881815365029093471L;
            long currentDecryptSeed = decryptSeed ^ 0xbeaa44e4bd51b8adL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{'D', 'E', 'S', '/', 'C', 'B', 'C', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g'}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{'D', 'E', 'S'}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            // Splits the 64-bit value into eight key bytes, most significant first: shifting left
            // by 8*i and then unsigned right by 56 isolates byte i.
            key[0] = (byte)(currentDecryptSeed >>> 56L);
            for (int i=1; i < 8; i++) key[i] = (byte)(currentDecryptSeed << (i*8) >>> 56L);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            for (int i=0, s = 1; i < s; i++) {
            switch (i) {
                case 0:
                    // Indices 0 to 3 are filled here, matching the four site indices set in the
                    // static block.
                    encStringStore[0] = CipherMessages.decode("\u01d0\u01dc\u01e0\u01c0\u019e\u01d9\u01cf\u01c0\u01b5\u01b2\u01a1\u01bd\u01db\u01a8\u01c4\u01a8\u01e8\u01c9\u01e5\u01d2\u01c2\u01bb\u01b8\u01b9",
                            (byte) 115, 66);
                    encStringStore[1] = ReasonMessages.restore("\u057a\u0567\u0589\u05a8\u055e\u058e\u0585\u05a8\u0579\u0567\u058b\u0585\u058e\u058a\u05a5\u0581\u05b5\u05b3\u0586\u0571\u05b0\u05bb\u0582\u0583",
                            (byte) 115, 70);
                    encStringStore[2] = EncodedTextP.decode("\u01cd\u01bc\u019b\u01ae\u01ac\u01dd\u01d0\u01e2\u01bc\u01b7\u01de\u01ad",
                            (byte) 115, 66);
                    encStringStore[3] = DetailText.reveal("\u0597\u0586\u0565\u0578\u0576\u05a7\u059a\u05ac\u0586\u0581\u05a8\u0577",
                            (byte) 115, 69);
                    break;
                case 1:
                    encStringStore[0] = EncodedTextN.decode("\u01d0\u01dc\u01e0\u01c0\u019e\u01d9\u01cf\u01c0\u01b5\u01b2\u019f\u01a4\u01a3\u01a9\u01cc\u01b7\u01ac\u01c7\u01db\u01c6\u01f1\u01cb\u01b8\u01b9",
                            (byte) 115, 66);
                    encStringStore[1] = DescriptorStrings.reveal("\u057a\u0567\u0589\u05a8\u055e\u058e\u0585\u05a8\u0579\u0567\u058d\u05a6\u058e\u05af\u0574\u058a\u05b3\u05a8\u05b4\u058b\u0588\u05ab\u0582\u0583",
                            (byte) 115, 69);
                    encStringStore[2] = EncodedTextH.unscramble("\u057c\u057d\u0566\u0575\u0556\u057c\u0583\u0589\u0569\u058c\u0583\u0556",
                            (byte) 115, 68);
                    encStringStore[3] = EncodedTextN.decipher("\u0539\u057d\u057a\u0578\u0547\u057f\u054d\u054a\u056b\u054b\u0550\u0556",
                            (byte) 115, 67);
                    break;
                case 2:
                    encStringStore[0] = EncodedTextO.unscramble("\u0579\u0576\u0560\u0584\u0541\u0577\u058e\u0559\u056b\u057a\u0582\u054b\u058e\u057d\u055e\u0591\u0553\u0561\u059a\u0566\u056a\u0574\u0561\u0562",
                            (byte) 115, 68);
                    break;
                case 4:
                    encStringStore[0] = DescriptorStrings.restore("\u055e\u0586\u0564\u0599\u059f\u059a\u058f\u056f\u058f\u0585\u05a4\u0577",
                            (byte) 115, 70);
                    break;
            }
        }
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    // Decrypts and caches table entry index; looked up by name "a" as the call-site target.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Two more XORs turn the caller's value into the key material; the same input always gives
        // the same key, so an index decrypts the same way on every call.
        long currentEncKey = key ^ 0x71 ^ 0xbeaa44e4bd51b8adL;

        // Decrypts only on the first use of an index and returns the cached string after that.
        // Without locking, two threads may both decrypt one entry, but they store equal strings.
        if (cipherStringStore[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            try {
            cipher = Cipher.getInstance(new String(new byte[]{'D', 'E', 'S', '/', 'C', 'B', 'C', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g'}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{'D', 'E', 'S'}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ReasonErrorMessages.unscramble("\u045a\u0467\u0466\u0429\u0469\u0465\u0460\u0469\u0474\u0463\u0430\u0463\u0471\u0478\u046e\u0468\u0476\u047c\u0438\u07c8\u07cb\u07ca\u07cb\u07d0\u07c9\u07c3\u07d8",
                        (byte) 22, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(currentEncKey >>> 56L);
            for (int i=1; i < 8; i++) keyBytes[i] = (byte)(currentEncKey << (i*8) >>> 56L);
            // CBC mode with an IV of eight zero bytes; DESKeySpec takes the eight bytes built
            // above.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts and strips the PKCS5 padding, and reads the
            // result as UTF-8; a mismatched key can fail here with BadPaddingException, which the
            // method declares.
            cipherStringStore[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encStringStore[index])), StandardCharsets.UTF_8);
        }

        return cipherStringStore[index];
    }

    static {
        checkedMethodMask = Long.reverse(-8214565720323784704L);
        // Int shift counts use only their low five bits: 248 gives 24 and -248 gives 8, and
        // 83886080 is 5 << 24, so >>> 24 yields 5 while << 8 pushes every bit out, leaving
        // paramCount = 5.
        paramCount = (83886080 >>> 248 | 83886080 << -248) & ~0;
        firstParamSlot = Integer.reverse(0);
        secondParamSlot = Integer.reverse(Integer.MIN_VALUE);
        // 170 reduces to 10 and ~170 + 1 = -170 to 22, so 2048 >>> 10 = 2 while 2048 << 22
        // overflows to 0; the other slot expressions give 0, 1, 3 and 4 in the same way.
        thirdParamSlot = 2048 >>> 170 | 2048 << ~170 + 1;
        fourthParamSlot = Integer.reverse(-1073741824);
        fifthParamSlot = (4194304 >>> 180 | 4194304 << -180) & ~0;
        // Integer.reverse mirrors the bit order, so MIN_VALUE, which has only bit 31 set, becomes
        // 1; the four site indices come out as 0, 1, 2 and 3, one per table entry.
        noArgMethodIndex = Integer.reverse(Integer.MIN_VALUE);
        noArgMethodKey = Long.reverse(-8792792628568031739L);
        noArgMethodMask = Long.reverse(-8214565720323784704L);
        noParamCount = (0 >>> 174 | 0 << ~174 + 1) & ~0;
        fallbackTitleIndex = Integer.reverse(1073741824);
        fallbackTitleKey = Long.reverse(-8792792628568031739L);
        fallbackTitleMask = Long.reverse(-8214565720323784704L);
        fallbackSubtitleIndex = 49152 >>> 238 | 49152 << ~238 + 1;
        fallbackSubtitleKey = Long.reverse(-8792792628568031739L);
        fallbackSubtitleMask = Long.reverse(-8214565720323784704L);
        // Both table sizes evaluate to 4 (2^29 >>> 27 = 4, and the left shift overflows to 0),
        // which covers site indices 0 to 3.
        cipherStringsCounter = 536870912 >>> 251 | 536870912 << ~251 + 1;
        encryptedCiphersCounter = (4096 >>> 202 | 4096 << -202) & ~0;
        // Both arrays have to exist before initStrings writes encStringStore and before any call
        // reaches a, so they are allocated before the call.
        cipherStringStore = new String[cipherStringsCounter];
        encStringStore = new String[encryptedCiphersCounter];
        initStrings();
    }

    // Bootstrap method for the string call sites, looked up by name "c"; links them to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // asType adapts the found handle to the call site's requested type, so a type mismatch
            // throws WrongMethodTypeException, which the catch below turns into a
            // RuntimeException.
            return new MutableCallSite(lookup.findStatic(TitleSender.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SignatureText.unmask("\u0139\u015b\u015d\u013d\u0161\u0180\u0178\u018e\u017a\u0149\u0187\u017d\u018b\u0185\u014e\u0173\u0195\u0194\u018c\u0192\u018c\u0161",
                    (byte) 73, 65), TitleSender.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message ends with the site name and type, and the original exception is kept as
            // the cause; the name s is used only here.
            throw new RuntimeException(LinkErrorText.unmask("\u0174\u0181\u0180\u0143\u0183\u017f\u017a\u0183\u018e\u017d\u014a\u017d\u018b\u0192\u0188\u0182\u0190\u0196\u0152\u04e2\u04e5\u04e4\u04e5\u04ea\u04e3\u04dd\u04f2\u0166",
                    (byte) 73, 65) + s + SeparatorText.decode("\u014b", (byte) 73, 66)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original throwable, checked or not, propagates
        // without wrapping; the RuntimeException return type lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }

    private static String checkedMethodName(int p0, long p1) {
        // Cell 0 holds this site. The first call bootstraps it through c and stores either the
        // site or the LinkageError; keep's compareAndSet makes a racing thread adopt whichever
        // result was stored first.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which site checked at link
            // time. A cached LinkageError is rethrown by get on every call, and anything thrown by
            // a leaves through pass unwrapped.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c that all four sites share; failure converts a reflective
        // exception into the matching LinkageError so it can be cached and rethrown like the
        // others.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(TitleSender.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches c's signature (Lookup, String, MethodType)Object, since findStatic needs the
        // exact type.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // The site type (int, long)String; site compares the bootstrapped target's type against
        // it.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String noArgMethodName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Same scheme as checkedMethodName but in cell 2; the name argument reaches c only
                // for its error message.
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fallbackTitle(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // Cell 3 passes the same name as cell 0 but links and caches its own
                // MutableCallSite.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fallbackSubtitle(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Cell 4 follows the same pattern, with its own separately linked site.
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each.
    private static final class Linkage {
        /**
         * Five cells: 0, 2, 3 and 4 hold call sites and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first store for a cell sticks; a later value or error is dropped and the
            // caller gets the stored one, so each cell keeps one outcome, success or failure.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every call, so a link that failed once is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are (lookup, name, type); a result that is not a CallSite, or whose
                // target type differs from arguments[2], is rejected before it can be cached.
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
         * A LinkageError cause is returned directly. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to the matching Error, and anything
         * else maps to IncompatibleClassChangeError.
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
            // The cause is the exception's own cause when it has one, and otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erasure cast as sneakyThrow, so invokeExact's Throwable leaves the name-fetching
         * methods without a throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
