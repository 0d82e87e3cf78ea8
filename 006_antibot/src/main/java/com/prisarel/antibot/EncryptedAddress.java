/*
 * Wraps a raw IP address byte array as an IpAddress: it writes the bytes to a Netty buffer and
 * converts them to an InetAddress on demand. Its toString text is built from two strings that are
 * stored encrypted and decrypted at run time. The static initializer fills encryptedStrings. The
 * first call to decryptFirst or decryptSecond links a MutableCallSite through the bootstrap method
 * c, and the call site's target decrypts the string by index and caches it in decryptedCache. The
 * two call sites and the bootstrap handle are kept in CallSiteLinker.cells, so each is stored only
 * once.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedAddress implements IpAddress {

    /**
     * Each key passed to the decrypting method is the XOR of a masked value and its mask, such as
     * maskedKeyA ^ keyMaskA; all four are set in the static block.
     */
    private static long maskedKeyB;
    private static long keyMaskB;
    private static long maskedKeyA;
    private static long keyMaskA;

    /**
     * The index into encryptedStrings and decryptedCache used for the text after the address.
     */
    private static int stringIdB;
    private static int CACHE_SIZE;
    private static int ENCRYPTED_COUNT;
    private static int stringIdA;

    private static long cipherSeed;

    /**
     * Slot n holds the decrypted form of encryptedStrings[n]; null means it has not been decrypted
     * yet.
     */
    private static String[] decryptedCache;
    private static String[] encryptedStrings;

    /**
     * The array is stored without a copy, and toBytes and getAddressBytes return this same array,
     * so a caller that changes it changes this address.
     */
    private final byte[] address;

    EncryptedAddress(byte[] address) {
        this.address = address;
    }

    @Override
    public byte[] toBytes() {
        return address;
    }

    @Override
    public void readFrom(ByteBuf buf, int version) {

    }

    @Override
    public void writeTo(ByteBuf buf, int version) {
        PacketCodec.writeByteArray(buf, address);
    }

    @Override
    public InetAddress toInetAddress() throws UnknownHostException {
        // getByAddress accepts only 4-byte (IPv4) or 16-byte (IPv6) arrays and throws
        // UnknownHostException for any other length.
        return InetAddress.getByAddress(address);
    }

    public byte[] getAddressBytes() {
        return address;
    }

    @Override
    public String toString() {
        // Builds the text as the decrypted string at index stringIdA, then the bytes in
        // Arrays.toString form (for example [127, 0, 0, 1]), then the decrypted string at index
        // stringIdB.
        return decryptFirst(stringIdA, maskedKeyA ^ keyMaskA) + Arrays.toString(getAddressBytes()) + decryptSecond(stringIdB, maskedKeyB ^ keyMaskB);
    }

    static {
        // Order matters: the sizes must be set before the arrays are created, and initStrings must
        // run last because it writes into encryptedStrings. Traced: Integer.reverse(0x80000000) is
        // 1, Integer.reverse(0x40000000) is 2, the rotate moves 0x40000 right by 17 to give 2, and
        // Integer.reverse(0) is 0. So stringIdA is 0, stringIdB is 1, and both arrays have two
        // slots.
        maskedKeyB = Long.reverse(4202127349885193438L);
        keyMaskB = Long.reverse(-1297036692682702848L);
        maskedKeyA = Long.reverse(4202127349885193438L);
        keyMaskA = Long.reverse(-1297036692682702848L);
        stringIdB = Integer.reverse(0x80000000);
        CACHE_SIZE = Integer.reverse(0x40000000);
        ENCRYPTED_COUNT = 0x40000 >>> 17 | 0x40000 << -17;
        decryptedCache = new String[CACHE_SIZE];
        encryptedStrings = new String[ENCRYPTED_COUNT];
        stringIdA = Integer.reverse(0);
        initStrings();
    }

    /**
     * Because T is erased, this throws any Throwable, checked or not, without declaring it. The
     * RuntimeException return type lets callers write "throw rethrow(...)" so the compiler treats
     * the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static void initStrings() {
        try {
            // Stores the seed in cipherSeed and XORs it with a constant to form the 64-bit value
            // the key bytes come from.
            long l = (cipherSeed = 8877223141704665692L) ^ 0x6a7a22feda94036dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) 68, (byte) (57 + 12), (byte) (63 + 20), (byte) (22 + 25), (byte) (34 + 33), (byte) (51 + 15), (byte) (58 + 9), (byte) (15 + 32), (byte) (72 + 8), (byte) (32 + 43), (byte) (56 + 11), (byte) (46 + 37), (byte) (48 + 5), (byte) (74 + 6), (byte) (88 + 9), (byte) (75 + 25), (byte) (4 + 96), (byte) (73 + 32), (byte) (17 + 93), 0x67}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory2 = SecretKeyFactory.getInstance(new String(new byte[]{(byte) 68, (byte) (21 + 48), (byte) 83}, StandardCharsets.UTF_8));
            // Splits the long into eight bytes, most significant first. For each n, (l << 8n) >>>
            // 56 shifts out the top n bytes and keeps the next one; n = 1 yields the
            // second-highest byte.
            byte[] arrby2 = new byte[8];
            arrby2[0] = (byte) (l >>> 56);
            int n = 1;
            while (n < 8) {
                arrby2[n] = (byte) (l << n * 8 >>> 56);
                ++n;
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory2.generateSecret(new DESKeySpec(arrby2)), new IvParameterSpec(new byte[8]));

            n = 1;
            int n2 = 0;
            // With n set to 1, the loop runs once, for n2 = 0, and fills both slots of
            // encryptedStrings.
            while (n2 < n) {
                switch (n2) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderJ.decode("\u0585\u0585\u0572\u0560\u057f\u0549\u0558\u0559\u0549\u058f\u0549\u0585\u0554\u0586\u0576\u0573\u0597\u0551\u0562\u0578\u0587\u0594\u0597\u0578\u057d\u059d\u0577\u0580\u0564\u05a2\u059f\u059c", (byte) 83, 69);
                        encryptedStrings[1] = StringDecoderI.decode("\u04f3\u04f5\u04f1\u0509\u0518\u050d\u0525\u04eb\u04e5\u0511\u04ec\u04f6", (byte) 83, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderBeta.decode("\u0524\u0524\u0511\u04ff\u051e\u04e8\u04f7\u04f8\u04e8\u052e\u04e8\u0524\u04f3\u0525\u0515\u0512\u0536\u04f0\u0501\u0517\u0526\u052b\u0534\u053f\u0533\u052e\u051c\u0500\u0521\u0542\u050e\u053c\u0547\u0514\u0541\u0512\u050a\u051a\u054d\u0528\u053b\u054f\u0547\u0516", (byte) 83, 67);
                        encryptedStrings[1] = MessageStrings.decode("\u04f3\u04e0\u04fd\u0512\u04dd\u0501\u04fd\u04e0\u04e5\u0525\u050d\u04f6", (byte) 83, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = AddressStrings.decode("\u0506\u0514\u04f3\u0508\u04fa\u050c\u051b\u04fb\u052c\u050c\u04eb\u052c\u0529\u0512\u04eb\u0514\u050a\u0527\u0506\u0530\u04fa\u0514\u0501\u0502", (byte) 83, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = BlacklistTexts.decode("\u04d9\u04ff\u04f1\u04e0\u04fa\u04eb\u0508\u0509\u050b\u051d\u050a\u050e\u051e\u0504\u052d\u0533\u0514\u0535\u0513\u04f6\u051c\u053a\u0501\u0502", (byte) 83, 67);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                ++n2;
            }
            return;
        } catch (Throwable throwable) {
            // Any failure, including checked crypto exceptions, escapes the static initializer
            // unchanged through rethrow.
            throw rethrow(throwable);
        }
    }

    // Decrypts the string at the given index once and caches it; looked up by name from c
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key value is the argument XORed with two constants, then split into eight key bytes
        // in the same most-significant-first order as initStrings.
        long l2 = l ^ 0x77L ^ 0x6a7a22feda94036dL;
        // Decrypts only on the first request for an index; later calls return the cached string.
        if (decryptedCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (25 + 43), (byte) (38 + 31), (byte) (14 + 69), (byte) (4 + 43), (byte) (58 + 9), (byte) 66, (byte) (8 + 59), (byte) (30 + 17), (byte) (51 + 29), (byte) (38 + 37), (byte) (26 + 41), (byte) (72 + 11), (byte) (45 + 8), (byte) (46 + 34), (byte) (19 + 78), (byte) (57 + 43), (byte) (60 + 40), (byte) (52 + 53), (byte) (81 + 29), (byte) (11 + 92)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (34 + 34), (byte) 69, (byte) 83}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderC4.decode("\u0445\u0452\u0451\u0414\u0454\u0450\u044b\u0454\u045f\u044e\u041b\u044e\u045c\u0463\u0459\u0453\u0461\u0467\u0423\u07ac\u0789\u07c0\u07bd\u07be\u07b2\u078f\u07c1\u07b7\u07be", (byte) 15, 67));
            }
            byte[] arrby = new byte[8];
            arrby[0] = (byte) (l2 >>> 56);
            int n2 = 1;
            while (n2 < 8) {
                arrby[n2] = (byte) (l2 << n2 * 8 >>> 56);
                ++n2;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrby)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64; it is decoded, decrypted, and the result read as UTF-8.
            decryptedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedCache[n];
    }

    // Bootstrap for the string call sites; looked up by name from bootstrapHandle
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // Returns a MutableCallSite whose target is a static method of this class, found by a
            // name and descriptor built at run time. asType adapts that target to the type the
            // caller asked for.
            return new MutableCallSite(lookup.findStatic(EncryptedAddress.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherG.decode("\u011b\u013d\u013f\u011f\u0143\u0162\u015a\u0170\u015c\u012b\u0169\u015f\u016d\u0167\u0130\u0155\u0177\u0176\u016e\u0174\u016e\u0143", (byte) 58, 66), EncryptedAddress.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            // The error message includes the requested name and method type to help find which
            // site failed.
            throw new RuntimeException(CaptchaStringDecoder.decode("\u04c6\u04d3\u04d2\u0495\u04d5\u04d1\u04cc\u04d5\u04e0\u04cf\u049c\u04cf\u04dd\u04e4\u04da\u04d4\u04e2\u04e8\u04a4\u082d\u080a\u0841\u083e\u083f\u0833\u0810\u0842\u0838\u083f\u04ba", (byte) 58, 68) + name + StringDecryptorH.decode("\u0530", (byte) 58, 70) + methodType.toString(), exception);
        }
    }

    private static String decryptFirst(int n, long l) {
        // Slot 0 holds the linked call site for the first string.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(0);
        if (callSiteLinker == null) {
            try {
                // Links by calling the bootstrap with a Lookup, a name, and the (int, long) ->
                // String type; site checks that the result really has that type.
                callSiteLinker = CallSiteLinker.keep(0, CallSiteLinker.site(EncryptedAddress.bootstrapHandle(), (Object) MethodHandles.lookup(), (Object) "\u3e80", (Object)EncryptedAddress.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                // A link failure is kept in the slot, so every later call rethrows the same error
                // through get instead of retrying.
                callSiteLinker = CallSiteLinker.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact static signature (int, long) -> String, which the int
            // and long arguments and the String cast supply.
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            // Rethrows whatever the target threw, unchecked and unwrapped.
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the bootstrap method c, shared by both string call sites.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(1);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(EncryptedAddress.class, "c", EncryptedAddress.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // A reflective lookup failure is converted to the matching LinkageError before it
                // is stored.
                callSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinker.get();
    }

    /**
     * Matches the signature of c: (Lookup, String, MethodType) -> Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] arrclass = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arrclass);
    }

    /**
     * The type both string call sites must have: (int, long) -> String.
     */
    private static MethodType decryptType() {
        Class<?>[] arrclass = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, arrclass);
    }

    private static String decryptSecond(int n, long l) {
        // Slot 2 holds the linked call site for the second string, linked the same way as slot 0.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(2);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(2, CallSiteLinker.site(EncryptedAddress.bootstrapHandle(), (Object) MethodHandles.lookup(), (Object) "\u3e83", (Object)EncryptedAddress.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    // Lazily links and caches the call sites used to resolve the encrypted strings
    private static final class CallSiteLinker {
        /**
         * Three slots: 0 and 2 hold the two string call sites, 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells;
        final Object value;
        /**
         * Exactly one of value and error is meant to be used: get throws error when it is set.
         */
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray(3);
        }

        CallSiteLinker(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet keeps the first stored result when threads race, and returns whatever is
         * in the slot, so every caller sees the same winner.
         */
        static CallSiteLinker keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteLinker(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap handle and checks that it returned a CallSite whose target type equals
         * the expected type passed as the third argument.
         */
        static Object site(MethodHandle methodHandle, Object ... arrobject) {
            try {
                Object object = methodHandle.invokeWithArguments(arrobject);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(arrobject[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... arrobject) {
            try {
                // Requires a handle taking at least two parameters whose first is a Lookup.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Sends the bootstrap result through an identity handle for the class given as the
                // third argument, which casts it to that class.
                return MethodHandles.identity((Class)arrobject[2]).invoke(methodHandle.invokeWithArguments(arrobject));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError otherwise. An
         * existing LinkageError cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original exception's own cause when it has one, otherwise the
            // exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow trick as EncryptedAddress.rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
