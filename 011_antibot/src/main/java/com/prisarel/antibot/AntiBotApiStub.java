/*
 * Implements nAntiBotAPI so that each of its three handler methods throws
 * UnsupportedOperationException with a message decrypted on demand. At class load, initStrings
 * fills encryptedStrings; a() later Base64-decodes one entry, decrypts it with a key built from
 * its long argument and caches the text in decryptedCache. The message helpers reach a()
 * indirectly: each links a MutableCallSite through the bootstrap c() once, keeps it in a
 * LinkageCell slot, then calls its target with (int, long). Slots 0, 2 and 3 hold call sites, and
 * slot 1 holds the handle to c().
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.event.Event;
import com.prisarel.antibot.api.event.EventHandler;
import com.prisarel.antibot.api.nAntiBotAPI;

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

public class AntiBotApiStub implements nAntiBotAPI {

    private static long seedD = Long.reverse(-4899916394579099648L);
    private static long eventSeed = Long.reverse(6514129001109752244L);
    /**
     * Evaluates to 0, the string index registerHandler passes to a().
     */
    private static int defaultThreshold = 0 >>> 212 | 0 << ~212 + 1;
    private static long eventMaskLong = Long.reverse(-4899916394579099648L);
    private static long seedLow = Long.reverse(6514129001109752244L);
    /**
     * Reversing 0x40000000 gives 2, the string index used by registerDefaultHandler.
     */
    private static int handlerSlot = Integer.reverse(1073741824);
    /**
     * Reversing Integer.MIN_VALUE gives 1.
     */
    private static int eventMask = Integer.reverse(Integer.MIN_VALUE);
    private static long seedG = Long.reverse(-1844551907289888332L);
    /**
     * 210 & 31 is 18 and -210 & 31 is 14, so this is 0x3FFF | 0xFFFFC000, which is -1 (all bits
     * set); eventMask & intSeedF in unregisterHandler is therefore 1.
     */
    private static int intSeedF = -1 >>> 210 | -1 << -210;
    /**
     * 3145728 is 3 << 20, so the right shift gives 3 and the left shift by 12 overflows to 0,
     * leaving 3 cache slots.
     */
    private static int cacheSize = 3145728 >>> 20 | 3145728 << -20;
    private static String[] decryptedCache = new String[cacheSize];
    /**
     * Reversing 0xC0000000 gives 3, matching cacheSize so each encrypted index has a cache slot.
     */
    private static int stringCount = Integer.reverse(-1073741824);
    private static String[] encryptedStrings = new String[stringCount];
    private static long stringSeed;
    private final ConnectionGate source;

    static {
        // Static initializers run in text order, so both arrays above already exist when
        // initStrings writes into encryptedStrings.
        initStrings();
    }

    // Resolved by the name "a" from c(); decrypts the string at idx once and caches it.
    private static String a(int idx, long key)
        throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants before its bytes become the cipher key.
        key = key ^ 0x3dl ^ 0x47342f2c2f853b5dl;
        // Once a slot is filled, later calls return it without using key, so another key for the
        // same index has no effect.
        if (decryptedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // The cipher transformation and key factory names are built from byte values; a
                // failure to get either is wrapped in a RuntimeException.
                cipher = Cipher.getInstance(
                    new String(new byte[] { (byte)(30 + 38), (byte)(39 + 30), (byte)(76 + 7), (byte)(20 + 27), (byte)(30 + 37), (byte)(33 + 33),
                        (byte)(27 + 40), (byte)(44 + 3), (byte)(46 + 34), (byte)(38 + 37), (byte)(61 + 6), (byte)(24 + 59), (byte)(46 + 7),
                        (byte)(34 + 46), (byte)(79 + 18), (byte)(66 + 34), 100, (byte)(56 + 49), (byte)(66 + 44), 103 }, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, (byte)(79 + 4) }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderH.decode(
                    "\u019c\u01a9\u01a8\u016b\u01ab\u01a7\u01a2\u01ab\u01b6\u01a5\u0172\u01a5\u01b3\u01ba\u01b0\u01aa\u01b8\u01be\u017a\u04e0\u0514\u0509\u04f8\u0518\u0505\u050d\u04ee\u050d\u051c", (byte)93, 66));
            }
            // Takes the 8 key bytes most significant first: byte i is (key << 8i) >>> 56, so
            // 0x0102030405060708 gives {1, 2, ..., 8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // The IV is eight zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded, decrypted and read as UTF-8; padding or block errors from
            // doFinal propagate as the declared checked exceptions.
            decryptedCache[idx] =
                new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedCache[idx];
    }

    private static void initStrings() {
        try {
            stringSeed = 3283665311608039002L;
            long key = stringSeed ^ 0x47342f2c2f853b5dl;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte)(2 + 66), (byte)(63 + 6), (byte)(23 + 60), (byte)(29 + 18),
                (byte)(40 + 27), (byte)(54 + 12), (byte)(38 + 29), (byte)(31 + 16), (byte)(35 + 45), 75, (byte)(4 + 63), (byte)(71 + 12),
                (byte)(51 + 2), (byte)(58 + 22), (byte)(70 + 27), (byte)(37 + 63), (byte)(47 + 53), (byte)(54 + 51), (byte)(59 + 51), 103 },
                StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, (byte)(37 + 46) }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int n = 1, i = 0; i < n; i++) {
                switch (i) {
                    case 0:
                        // Case 0 fills all three slots that a() reads, from helper decoders; a()
                        // later Base64-decodes these values.
                        encryptedStrings[0] = LiteralDecoderTwo.decode(
                            "\u0167\u018c\u0156\u017a\u017c\u017c\u018d\u0176\u0171\u0196\u017a\u017f\u0163\u019d\u01a2\u01a2\u0161\u01ab\u018b\u01a1\u0196\u016f\u01b0\u01aa\u016d\u0187\u01b2\u01aa\u01aa\u0195\u01a6\u0191", (byte)81, 65);
                        encryptedStrings[1] = MessageTextK.decode(
                            "\u04ee\u0513\u04dd\u0501\u0503\u0503\u0514\u04fd\u04f8\u051d\u0501\u0506\u04ea\u0524\u0529\u0529\u04e8\u0532\u0512\u0528\u051d\u04f6\u0537\u0531\u04f4\u050e\u0539\u0531\u0531\u051c\u052d\u0518", (byte)81, 68);
                        encryptedStrings[2] = LiteralDecoderTwo.unscramble(
                            "\u0553\u0578\u0542\u0566\u0568\u0568\u0579\u0562\u055d\u0582\u0566\u056b\u054f\u0589\u058e\u058e\u054d\u0597\u0577\u058d\u0582\u055b\u059c\u0596\u0559\u0573\u059e\u0596\u0596\u0581\u0592\u057d", (byte)81, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = LiteralDecoderTwo.decode(
                            "\u0167\u018c\u0156\u017a\u017c\u017c\u018d\u0176\u0171\u0196\u017a\u017f\u0163\u019d\u01a2\u01a2\u0161\u01ab\u018b\u01a1\u0196\u016c\u0162\u01ad\u018b\u01a3\u01a7\u0185\u01b4\u0193\u01ae\u0193",
                            (byte)81, 65);
                        encryptedStrings[1] =
                            ErrorMessages.decode(
                                "\u0553\u0578\u0542\u0566\u0568\u0568\u0579\u0562\u055d\u0582\u0566\u056b\u054f\u0589\u058e\u058e\u054d\u0597\u0577\u058d\u0582\u0552\u058d\u0565\u0554\u055a\u059a\u058b\u059e\u05a1\u0578\u058f", (byte)81, 69);
                        encryptedStrings[2] =
                            ErrorMessages.unscramble(
                                "\u04ee\u0513\u04dd\u0501\u0503\u0503\u0514\u04fd\u04f8\u051d\u0501\u0506\u04ea\u0524\u0529\u0529\u04e8\u0532\u0512\u0528\u051d\u0536\u0535\u052d\u0522\u0507\u052c\u0524\u0538\u04fb\u053e\u0540", (byte)81,
                                67);
                        break;
                    case 2:
                        encryptedStrings[0] = CipherDecoder.decode(
                            "\u0154\u0195\u0152\u0175\u0190\u0180\u018f\u0182\u0162\u0174\u0162\u017f\u0160\u0190\u0196\u019d\u0194\u01a1\u0180\u019f\u0176\u01a8\u017c\u01ab\u01a7\u01b0\u01b2\u019e\u016c\u0197\u0174\u01ac", (byte)81, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = ErrorMessageDecoder.decode(
                            "\u0574\u0576\u0577\u0575\u0558\u0568\u055a\u0566\u0561\u0589\u0578\u0572\u055c\u0570\u0552\u0574\u0571\u0554\u0575\u0594\u0577\u058a\u0598\u058f\u058c\u05a0\u0596\u0570\u0581\u056d\u055a\u055b", (byte)81, 69);
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Failures are rethrown unchanged; a non-Error one thrown here reaches the class's
            // first user as ExceptionInInitializerError.
            throw sneakyThrow(throwable);
        }
    }

    public AntiBotApiStub(ConnectionGate source) {
        this.source = source;
    }

    @Override
    public <T extends Event> void registerHandler(Class<T> clazz, EventHandler<T> handler) {
        // Message is string 0, decrypted with key eventSeed ^ seedD.
        throw new UnsupportedOperationException(messageForRegister(defaultThreshold, eventSeed ^ seedD));
    }

    @Override
    public <T extends Event> void unregisterHandler(Class<T> clazz, EventHandler<T> handler) {
        // Message is string 1, since eventMask & intSeedF is 1.
        throw new UnsupportedOperationException(unregisterMessage(eventMask & intSeedF, seedG));
    }

    @Override
    public <T extends Event> void registerDefaultHandler(EventHandler<T> handler) {
        // Message is string 2, decrypted with key seedLow ^ eventMaskLong.
        throw new UnsupportedOperationException(messageForDefault(handlerSlot, seedLow ^ eventMaskLong));
    }

    // Call site bootstrap, resolved by the name "c"; binds the call site to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        // Looks up the static method named "a" with a descriptor decoded at run time, then uses
        // asType to adapt it to the requested type, String(int, long); name is used only in the
        // error message.
        try {
            return new MutableCallSite(lookup
                .findStatic(AntiBotApiStub.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType
                    .fromMethodDescriptorString(
                        StringDecoderJ.decode(
                            "\u04fe\u0520\u0522\u0502\u0526\u0545\u053d\u0553\u053f\u050e\u054c\u0542\u0550\u054a\u0513\u0538\u055a\u0559\u0551\u0557\u0551\u0526",
                            (byte)26, 70),
                        AntiBotApiStub.class.getClassLoader()))
                .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(
                ChannelDecoder.decode("\u0116\u0123\u0122\u00e5\u0125\u0121\u011c\u0125\u0130\u011f\u00ec\u011f\u012d\u0134\u012a\u0124\u0132\u0138\u00f4\u045a\u048e\u0483\u0472\u0492\u047f\u0487\u0468\u0487\u0496\u010a", (byte)26,
                    65) + name + MessageTextT.decode("\u00ed", (byte)26,
                        65) + methodType.toString(), e);
        }
    }

    /**
     * The unchecked cast to T erases to Throwable, so checked exceptions escape without being
     * declared; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Must match a(int, long) exactly, since the helpers call the site's target with invokeExact.
     */
    private static MethodType decryptStringType() { return MethodType.methodType(String.class, int.class, long.class); }

    /**
     * Matches c's parameter and return types so findStatic can resolve it.
     */
    private static MethodType createCallSiteType() { return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class); }

    /**
     * Caches the handle to c() in slot 1; a reflective failure is turned into a LinkageError and
     * stored, so each later call rethrows that same error instead of retrying the lookup.
     */
    private static MethodHandle createCallSiteHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.set(1, MethodHandles.lookup().findStatic(AntiBotApiStub.class, "c", createCallSiteType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.set(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.set(1, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Links slot 0 on first use; invokeExact needs the exact type (int, long)String, which the
     * cast and the argument types supply, and anything the target throws, including a()'s checked
     * exceptions, is rethrown unchanged through pass.
     */
    private static String messageForRegister(int threshold, long seed) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.set(0, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "\u3e80", decryptStringType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.set(0, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(threshold, seed);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Same scheme as messageForRegister, using slot 2.
     */
    private static String messageForDefault(int threshold, long seed) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.set(2, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "\u3e80", decryptStringType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.set(2, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(threshold, seed);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Same scheme as messageForRegister, using slot 3.
     */
    private static String unregisterMessage(int threshold, long seed) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.set(3, LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "\u3e80", decryptStringType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.set(3, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(threshold, seed);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    // Caches each linked call site (or its linkage failure) once per slot.
    private static final class LinkageCell {

        /**
         * Slots 0, 2 and 3 hold call sites and slot 1 holds the handle to c().
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;
        /**
         * compareAndSet keeps only the first cell stored at an index; a thread that loses the race
         * gets the winner's cell back.
         */
        static LinkageCell set(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }
        LinkageCell(Object value, LinkageError error) { this.value = value; this.error = error; }
        Object get() {
            // A stored error is thrown again on every get.
            if (error != null) throw error; return value;
        }
        /**
         * args are lookup, name and MethodType; the result must be a CallSite whose target type
         * equals args[2], Errors pass through, and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle factory, Object... args) {
            try {
                Object result = factory.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Requires a factory taking at least two parameters with a Lookup first, treats args[2] as
         * a Class, and casts the factory's result to it via identity.
         */
        static Object constant(MethodHandle factory, Object... args) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>)args[2];
                return MethodHandles.identity(type).invoke(factory.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * A LinkageError cause is returned as is; otherwise the later instanceof checks override
         * the IncompatibleClassChangeError default, and the cause is the source's cause or the
         * source itself.
         */
        static LinkageError failure(ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) return (LinkageError)source.getCause();
            LinkageError target = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) target = new IllegalAccessError(source.getMessage());
            if (source instanceof NoSuchMethodException) target = new NoSuchMethodError(source.getMessage());
            if (source instanceof NoSuchFieldException) target = new NoSuchFieldError(source.getMessage());
            target.initCause(source.getCause() == null ? source : source.getCause());
            return target;
        }
        /**
         * Same unchecked rethrow as sneakyThrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }
}
