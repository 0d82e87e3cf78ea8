/*
 * Implements the event-handler API so that registering, unregistering and subscribing a handler
 * always fail with an UnsupportedOperationException whose message is decrypted at run time. The
 * static block sets an index and a key for each message, then fills encryptedStrings2 through
 * initStrings. Each public method passes its index and key to its own message helper. That helper
 * links a MutableCallSite once through the bootstrap c, keeps it in CallSiteCache and invokes its
 * target, the decrypting method a. That method turns the Base64 entry into text with a DES key
 * made from the long and caches it in stringCache2, so the static block must finish before any
 * message is built.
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

    private static int cacheSize;
    private static int cacheSize2;
    private static long keyA;
    private static int keyB;
    private static long keyC;
    private static long keyD;
    private static int keyE;
    private static long keyF;
    private static long subscribeMask;
    private static int keyG;
    private static long keyH;
    private static long keyI;
    private static String[] encryptedStrings2;
    private static String[] stringCache2;

    static {
        // Rotating zero by any amount leaves zero, so the register message uses string index 0.
        keyB = (0 >>> 147 | 0 << ~147 + 1) & ~0;
        // keyC and keyD are built from the same two constants as keyF with subscribeMask and keyH
        // with keyI, so all three messages pass the same XORed long to a.
        keyC = Long.reverse(-2194170230977927447L);
        keyD = Long.reverse(-7349874591868649472L);
        // Bit-reversing the sign bit gives 1, the string index of the subscribe message.
        keyE = Integer.reverse(Integer.MIN_VALUE);
        keyF = Long.reverse(-2194170230977927447L);
        subscribeMask = Long.reverse(-7349874591868649472L);
        // The shift counts act modulo 32, so this is 128 rotated right by 6 bits: 128 >>> 6 is 2
        // and 128 << 26 overflows to 0. That makes 2 the unregister message's string index.
        keyG = (128 >>> 70 | 128 << -70) & ~0;
        keyH = Long.reverse(-2194170230977927447L);
        keyI = Long.reverse(-7349874591868649472L);
        // 62 acts as 30 and ~62 + 1 = -62 acts as 2, so 0xC0000000 >>> 30 | 0xC0000000 << 2 gives
        // 3, one plain-text cache slot per message.
        cacheSize = (-1073741824 >>> 62 | -1073741824 << ~62 + 1) & ~0;
        // Bit-reversing 0xC0000000 also gives 3; both arrays have to cover indexes 0 to 2, or a
        // throws ArrayIndexOutOfBoundsException.
        cacheSize2 = Integer.reverse(-1073741824);
        // Both arrays have to exist before initStrings writes into encryptedStrings2, so they are
        // made just before that call.
        stringCache2 = new String[cacheSize];
        encryptedStrings2 = new String[cacheSize2];
        initStrings();
    }

    private final AntibotServices context;

    public AntiBotApiStub(final AntibotServices context) {
        this.context = context;
    }

    @Override
    public <T extends Event> void registerEventHandler(final Class<T> clazz, final EventHandler<T> eventHandler) {
        // The message is built before the exception, so a failure while decrypting it, even a
        // checked crypto exception passed through unchanged, escapes in place of the
        // UnsupportedOperationException.
        throw new UnsupportedOperationException(registerMessageSite(AntiBotApiStub.keyB, AntiBotApiStub.keyC ^ AntiBotApiStub.keyD));
    }

    @Override
    public <T extends Event> void unregisterEventHandler(final EventHandler<T> eventHandler) {
        // Index 2 selects the unregister message; the key is the same XORed pair as the other two
        // calls.
        throw new UnsupportedOperationException(unregisterMessageSite(AntiBotApiStub.keyG, AntiBotApiStub.keyH ^ AntiBotApiStub.keyI));
    }

    @Override
    public <T extends Event> void subscribeEventHandler(final Class<T> clazz, final EventHandler<T> eventHandler) {
        // Index 1 selects the subscribe message from the table.
        throw new UnsupportedOperationException(subscribeMessageSite(AntiBotApiStub.keyE, AntiBotApiStub.keyF ^ AntiBotApiStub.subscribeMask));
    }

    // Fills the encrypted string table; only the first case is reached.
    private static void initStrings() {
        try {
            AntiBotApiStub.keyA = -7536972252701707897L;
            // The long is split below into eight key bytes, most significant first.
            final long key = AntiBotApiStub.keyA ^ 0xfe5e9df4004bc815L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (11 + 57), (byte) (53 + 16),
                    (byte) (24 + 59), (byte) (2 + 45), (byte) (19 + 48), (byte) (63 + 3), 67, (byte) (16 + 31),
                    (byte) (56 + 24), 75, (byte) (16 + 51), (byte) (36 + 47), (byte) (34 + 19), (byte) (57 + 23),
                    (byte) (40 + 57), (byte) (62 + 38), (byte) (74 + 26), (byte) (101 + 4), (byte) (36 + 74),
                    (byte) (75 + 28)}, StandardCharsets.UTF_8));
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (48 + 21), 83},
                    StandardCharsets.UTF_8));
            final byte[] rawKey = new byte[8];
            // Byte i holds bits 63 - 8i down to 56 - 8i: the left shift drops the higher bytes and
            // >>> 56 keeps the next one, so 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
            rawKey[0] = (byte)(key >>> 56);
            rawKey[1] = (byte)(key << 8 >>> 56);
            rawKey[2] = (byte)(key << 16 >>> 56);
            rawKey[3] = (byte)(key << 24 >>> 56);
            rawKey[4] = (byte)(key << 32 >>> 56);
            rawKey[5] = (byte)(key << 40 >>> 56);
            rawKey[6] = (byte)(key << 48 >>> 56);
            rawKey[7] = (byte)(key << 56 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
            final int count = 1;
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0:
                        // Fills slots 0, 1 and 2, the indexes that the register, subscribe and
                        // unregister messages pass to a.
                        AntiBotApiStub.encryptedStrings2[0] = HiddenStrings.reveal("\u0580\u0575\u05ac\u05aa\u058c\u0579\u057a\u05a1\u0571\u056e\u0588\u0580\u05a1\u0597\u0570\u058c\u0588\u0598\u0588\u05bc\u0595\u058e\u0580\u0595\u0591\u05ad\u05b4\u0594\u05b7\u0586\u05c3\u05c2",
                                (byte) 119, 69);
                        AntiBotApiStub.encryptedStrings2[1] = PackedStrings.reveal("\u0580\u0575\u05ac\u05aa\u058c\u0579\u057a\u05a1\u0571\u056e\u0588\u0580\u05a1\u0597\u0570\u058c\u0588\u0598\u0588\u05bc\u0595\u058e\u0580\u0595\u0591\u05ad\u05b4\u0594\u05b7\u0586\u05c3\u05c2",
                                (byte) 119, 69);
                        AntiBotApiStub.encryptedStrings2[2] = MaskedStrings.decode("\u01ba\u01af\u01e6\u01e4\u01c6\u01b3\u01b4\u01db\u01ab\u01a8\u01c2\u01ba\u01db\u01d1\u01aa\u01c6\u01c2\u01d2\u01c2\u01f6\u01cf\u01c8\u01ba\u01cf\u01cb\u01e7\u01ee\u01ce\u01f1\u01c0\u01fd\u01fc",
                                (byte) 119, 66);
                        break;
                    case 1:
                        AntiBotApiStub.encryptedStrings2[0] = GuardedStrings.unscramble("\u0567\u055c\u0593\u0591\u0573\u0560\u0561\u0588\u0558\u0555\u056f\u0567\u0588\u057e\u0557\u0573\u056f\u057f\u056f\u05a3\u057c\u0570\u0563\u05a5\u0594\u058b\u057d\u0560\u0597\u0599\u057a\u05a6",
                                (byte) 119, 68);
                        AntiBotApiStub.encryptedStrings2[1] = LockedStrings.reveal("\u0580\u0575\u05ac\u05aa\u058c\u0579\u057a\u05a1\u0571\u056e\u0588\u0580\u05a1\u0597\u0570\u058c\u0588\u0598\u0588\u05bc\u0595\u0590\u05bb\u058b\u0582\u057e\u05b0\u0583\u05c3\u0581\u0582\u05be",
                                (byte) 119, 69);
                        AntiBotApiStub.encryptedStrings2[2] = ShieldedStrings.decode("\u01ba\u01af\u01e6\u01e4\u01c6\u01b3\u01b4\u01db\u01ab\u01a8\u01c2\u01ba\u01db\u01d1\u01aa\u01c6\u01c2\u01d2\u01c2\u01f6\u01cf\u01c6\u01d4\u01fe\u01da\u01fa\u01fb\u01ea\u01ed\u01b5\u01ee\u01f7",
                                (byte) 119, 66);
                        break;
                    case 2:
                        AntiBotApiStub.encryptedStrings2[0] = ScrambledStrings.unscramble("\u0580\u056f\u057f\u056f\u0580\u0550\u0599\u058e\u058c\u0557\u056b\u055d\u0569\u055a\u0581\u0575\u057c\u0576\u0561\u057a\u057b\u0578\u0597\u057d\u056a\u05ab\u057e\u0565\u0565\u05a7\u059b\u058d",
                                (byte) 119, 68);
                        break;
                    case 4:
                        AntiBotApiStub.encryptedStrings2[0] = LockedStrings.decode("\u01c5\u01e6\u01de\u01d7\u01b8\u01c2\u01a6\u01e5\u01ac\u01ea\u01cf\u01b1\u01f1\u01e5\u01e0\u01b5\u01b2\u01cc\u01d2\u01c5\u01eb\u01e5\u01f3\u01c7\u01d8\u01b5\u01d7\u01ea\u01cf\u01cb\u01df\u01c0",
                                (byte) 119, 66);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable t) {
            // The original throwable goes out unchanged; anything but an Error leaving the static
            // block becomes an ExceptionInInitializerError, and later uses of the class then fail
            // with NoClassDefFoundError.
            throw rethrow(t);
        }
    }

    /**
     * The cast to the type variable is erased, so checked throwables get through without being
     * declared; callers write throw rethrow(t) so the compiler sees the path end, though the
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable x) throws T {
        throw (T) x;
    }

    // Bootstrap for the call sites: binds them to a(int, long), found by name.
    private static Object c(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            // The descriptor is read against this class's loader, and asType adapts the found
            // handle to the type the site asks for.
            return new MutableCallSite(lookup.findStatic(AntiBotApiStub.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(PathStringC.decipher("\u04d0\u04f2\u04f4\u04d4\u04f8\u0517\u050f\u0525\u0511\u04e0\u051e\u0514\u0522\u051c\u04e5\u050a\u052c\u052b\u0523\u0529\u0523\u04f8",
                    (byte) 81, 67), AntiBotApiStub.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            // Lookup and descriptor failures become a RuntimeException whose message includes the
            // requested name and type; CallSiteCache.site wraps it in a BootstrapMethodError,
            // which the message helpers then cache.
            throw new RuntimeException(SealedStrings.decode("\u0184\u0191\u0190\u0153\u0193\u018f\u018a\u0193\u019e\u018d\u015a\u018d\u019b\u01a2\u0198\u0192\u01a0\u01a6\u0162\u04c8\u04fc\u04f1\u04e0\u0500\u04ed\u04f5\u04d6\u04f5\u0504\u0178",
                    (byte) 81, 66) + name + MaskedStrings.restore("\u0547", (byte) 81, 70)
                    + type.toString(), e);
        }
    }

    private static String registerMessageSite(final int index, final long key) {
        // Cell 0 holds this message's call site: the first caller links it, and a link failure is
        // cached so later calls throw the same error without retrying.
        CallSiteCache linked = CallSiteCache.sitecaches.get(0);
        if (linked == null) {
            try {
                // The name goes to the bootstrap, which uses it only in its error message.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call type to be exactly (int, long)String; site has already
            // checked that the target has that type, so a mismatch fails when linking rather than
            // here.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            // Whatever comes out is passed on unwrapped, including a cached LinkageError from get
            // and checked exceptions thrown by a.
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to c rather than a call site, and all three message helpers
        // share it.
        CallSiteCache linked = CallSiteCache.sitecaches.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotApiStub.class, "c", bootstrapType()),
                        null);
            }
            catch (ReflectiveOperationException ex) {
                // A failed lookup becomes the matching LinkageError and is cached, so each later
                // call throws it again from get.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Has to match c's parameter and return types exactly, or findStatic throws
     * NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int index, long key) returning String: the type of a and of each string call site.
     */
    private static MethodType stringSiteType() {
        final Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Decrypts and caches the string at the given index.
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with two fixed masks to get the key; a key that doesn't match
        // the table makes doFinal fail, typically with BadPaddingException.
        final long derivedKey = key ^ 0x59L ^ 0xfe5e9df4004bc815L;
        // Only the first call for an index decrypts; later calls return the cached text.
        if (AntiBotApiStub.stringCache2[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (61 + 7), 69, (byte) (5 + 78),
                        (byte) (20 + 27), (byte) (53 + 14), (byte) (2 + 64), (byte) (30 + 37), (byte) (15 + 32),
                        (byte) (8 + 72), (byte) (24 + 51), (byte) (37 + 30), (byte) (64 + 19), (byte) (36 + 17),
                        (byte) (73 + 7), 97, (byte) (75 + 25), (byte) (61 + 39), (byte) (47 + 58), (byte) (26 + 84),
                        (byte) (48 + 55)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (21 + 47), (byte) (2 + 67), 83},
                        StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(PackedStrings.unmask("\u011e\u012b\u012a\u00ed\u012d\u0129\u0124\u012d\u0138\u0127\u00f4\u0127\u0135\u013c\u0132\u012c\u013a\u0140\u00fc\u0462\u0496\u048b\u047a\u049a\u0487\u048f\u0470\u048f\u049e",
                        (byte) 30, 65));
            }
            // The same big-endian split as in initStrings, so a given long yields the same eight
            // key bytes in both places.
            final byte[] rawKey = new byte[8];
            rawKey[0] = (byte)(derivedKey >>> 56);
            rawKey[1] = (byte)(derivedKey << 8 >>> 56);
            rawKey[2] = (byte)(derivedKey << 16 >>> 56);
            rawKey[3] = (byte)(derivedKey << 24 >>> 56);
            rawKey[4] = (byte)(derivedKey << 32 >>> 56);
            rawKey[5] = (byte)(derivedKey << 40 >>> 56);
            rawKey[6] = (byte)(derivedKey << 48 >>> 56);
            rawKey[7] = (byte)(derivedKey << 56 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text; it is decoded, decrypted and read as UTF-8 before
            // being cached.
            AntiBotApiStub.stringCache2[index] = new String(cipher.doFinal(Base64.getDecoder().decode(AntiBotApiStub.encryptedStrings2[index])), StandardCharsets.UTF_8);
        }
        return AntiBotApiStub.stringCache2[index];
    }

    private static String unregisterMessageSite(final int index, final long key) {
        // Cell 2 holds the unregister message's call site, linked on first use like cell 0.
        CallSiteCache linked = CallSiteCache.sitecaches.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String subscribeMessageSite(final int index, final long key) {
        // Cell 3 holds the subscribe message's call site.
        CallSiteCache linked = CallSiteCache.sitecaches.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    // Lazily linked call sites, one cell per site; a link failure is kept and rethrown on use.
    private static final class CallSiteCache
    {
        /**
         * Four cells: 0, 2 and 3 hold the register, unregister and subscribe call sites, and 1
         * holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> sitecaches = new AtomicReferenceArray<>(4);
        /**
         * The shown callers set exactly one of the two fields: the linked object, or the error
         * from linking it.
         */
        final Object callSite;
        final LinkageError linkageError;

        CallSiteCache(final Object callSite, final LinkageError linkageError) {
            this.callSite = callSite;
            this.linkageError = linkageError;
        }

        static CallSiteCache keep(final int cell, final Object value, final LinkageError linkageError) {
            // compareAndSet fills only an empty cell, so when threads race, the first entry wins
            // and every caller gets that stored entry back rather than its own.
            CallSiteCache.sitecaches.compareAndSet(cell, null, new CallSiteCache(value, linkageError));
            return CallSiteCache.sitecaches.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every call, the same instance each time.
            if (this.linkageError != null) {
                throw this.linkageError;
            }
            return this.callSite;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // The arguments are lookup, name and type, in the order c declares them.
                final Object invoke = bootstrap.invokeWithArguments(arguments);
                if (!(invoke instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; the target has to match it exactly for
                // invokeExact to work.
                if (!((CallSite) invoke).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return invoke;
            }
            catch (Error error) {
                // Errors pass through as they are; the ClassCastException, the
                // WrongMethodTypeException and any other exception are wrapped in
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // Needs a Lookup as the first of at least two parameters; the result goes through
                // identity on the class in arguments[2], which casts it to that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as it is; otherwise the checks below pick the
            // closest error type, and the last match wins, with IncompatibleClassChangeError as
            // the default.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the wrapped cause when there is one, and otherwise the
            // reflective exception itself.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            // The same erased-cast rethrow as the outer rethrow, so call sites can throw checked
            // exceptions from a unchanged.
            throw (T) thrown;
        }
    }
}
