package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Keeps encrypted strings and decrypts each one once on demand. The static initializer sizes both
 * arrays before any step reads them.
 */
public class StringCipher5{
    private static int encryptedLength;
    private static long xorKey;
    private static String[] encryptedTexts;
    private static int cacheLength;
    private static int flagValue;
    private static long encKey;
    private static int maskBits;
    private static int flagMask;
    private static int seedValue;
    private static String[] decryptedCache;
    
    public static final String resolvedName;
    public static final long startMillis;
    public static final int flagMaskCopy;
    
    /**
     * The parameters shadow the static fields. cacheLength is the slot index into both arrays, and
     * xorKey is mixed with two constants to build the 8-byte key.
     */
    private static String decrypt(int cacheLength, long xorKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long cipher = xorKey ^ 0x13L ^ 0x9b3eef8be7371e7fL;
        // A slot is decrypted once and then served from decryptedCache. If decryption throws, the
        // slot stays null and the next call tries again.
        if (decryptedCache[cacheLength] == null) {
            Cipher c;
            javax.crypto.SecretKeyFactory fac;
            try {
                c = Cipher.getInstance(new String(new byte[]{(byte) (25 + 43), (byte) (39 + 30),
                        (byte) (22 + 61), (byte) (35 + 12), (byte) (32 + 35), (byte) (21 + 45), (byte) (45 + 22),
                        (byte) (8 + 39), (byte) (67 + 13), (byte) (21 + 54), (byte) (50 + 17), (byte) (72 + 11),
                        (byte) (50 + 3), (byte) (38 + 42), 97, (byte) (55 + 45), (byte) (6 + 94), (byte) (96 + 9),
                        (byte) (100 + 10), 103}, StandardCharsets.UTF_8));
                fac = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (47 + 21), 69, (byte) (64 + 19)}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Any failure to look up the cipher or key factory becomes an unchecked exception.
                throw new RuntimeException(com.prisarel.antibot.CipherMessageDecoder.decode("\u0106\u0113\u0112\u00d5\u0115\u0111\u010c\u0115\u0120\u010f\u00dc\u010f\u011d\u0124\u011a\u0114\u0122\u0128\u00e4\u0449\u044b\u0478\u0474\u046e\u046e\u0475\u0463\u0474\u0452\u045b\u0475\u047f", (byte)(18), 65));
            }
        
            byte[] keyBytes = new byte[8];
            // Splits the long big-endian: keyBytes[0] holds the top byte and keyBytes[7] the
            // lowest.
            keyBytes[0] = (byte)(cipher >>> 56);
            for(int i = 1; i < 8; i++)
                keyBytes[i] = (byte)(cipher << (i * 8) >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            c.init(2, fac.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text must be Base64, and the decrypted bytes are read as UTF-8.
            decryptedCache[cacheLength] = new String(c.doFinal(Base64.getDecoder().decode(encryptedTexts[cacheLength])), StandardCharsets.UTF_8);
        }
        return decryptedCache[cacheLength];
    }
    
    
    static {
        // Rotates 16 right by 132 mod 32 = 4 bits. 16 >>> 4 is 1 and 16 << 28 overflows to 0, so
        // the result is 1.
        encryptedLength = 16 >>> 132 | 16 << ~132 + 1;
        // 32 rotated right by 5 gives 1, so both arrays hold one slot.
        cacheLength = 32 >>> 5 | 32 << -5;
        // 2^26 rotated right by 218 mod 32 = 26 bits gives 1.
        flagValue = 67108864 >>> 218 | 67108864 << -218;
        seedValue = Integer.reverse(0);
        xorKey = Long.reverse(-8344542267277776486L);
        // 0x60000000 rotated right by 28 bits gives 6, and & ~0 keeps every bit.
        flagMask = (1610612736 >>> 60 | 1610612736 << -60) & ~0;
        
        // Both arrays must exist before initKeys writes encryptedTexts and before invokeLinked
        // runs.
        decryptedCache = new String[encryptedLength];
        encryptedTexts = new String[cacheLength];
        try {
            initKeys();
        } catch (GeneralSecurityException e) {
            // Rethrows the checked exception as it is, without wrapping it.
            throw CallSiteCell.pass(e);
        }
        flagMaskCopy = flagValue;
        // Passes slot 0 and xorKey. These must match the (int, long) -> String type from
        // decryptType.
        resolvedName = invokeLinked(seedValue, xorKey);
        maskBits = flagMask;
        startMillis = System.currentTimeMillis();
    }
    
    private static void initKeys() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        encKey = 6455687514066537506L;
        // Derives the key the same way as decrypt, but starts from encKey.
        long key = encKey ^ 0x9b3eef8be7371e7fL;
        Cipher c = Cipher.getInstance(new String(new byte[]{(byte) (19 + 49), 69, (byte) (54 + 29),
                (byte) (32 + 15), (byte) (61 + 6), (byte) (3 + 63), (byte) (8 + 59), (byte) (20 + 27), (byte) (69 + 11),
                (byte) (31 + 44), (byte) (25 + 42), (byte) (48 + 35), (byte) (18 + 35), (byte) (48 + 32),
                (byte) (29 + 68), (byte) (89 + 11), 100, (byte) (3 + 102), (byte) (59 + 51), (byte) (21 + 82)}, StandardCharsets.UTF_8));
        SecretKeyFactory fac = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (62 + 7), 83}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte)(key >>> 56);
        for(int i = 1; i < 8; i++)
            keyBytes[i] = (byte)(key << (i * 8) >>> 56);
        c.init(2, fac.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
    
        // With count at 1 the loop visits only index 0, so case 0 sets encryptedTexts[0].
        int count = 1;
        for (int index = 0; index < count; index++) {
            switch (index) {
                case 0:
                    encryptedTexts[0] = EncodedTextReader.decode("\u0568\u0580\u057e\u055a\u0561\u055d\u0591\u055f\u0584\u057b\u0570\u056d", (byte) 105, 70);
                    break;
                case 1:
                    encryptedTexts[0] = EncodedTextParser.decode("\u0571\u0578\u0589\u0576\u057b\u0594\u0571\u0565\u05a5\u059d\u05a6\u059e\u0582\u057c\u0588\u0586\u0576\u0588\u057b\u057b\u057b\u05a1\u0578\u0579", (byte) 105, 69);
                    break;
                case 2:
                    encryptedTexts[0] = EncodedTextMapper.decode("\u01a1\u01ab\u01b7\u0186\u01a2\u0181\u01c0\u01ac\u0192\u019c\u01ab\u01bf\u01a1\u01d2\u01c3\u01a4\u0192\u01d5\u01b4\u01ab\u01d2\u01b2\u01df\u01d6\u01b6\u01ac\u01df\u01de\u01ae\u01c6\u01dc\u01c9", (byte) 105, 65);
                    break;
                case 4:
                    encryptedTexts[0] = EncodedTextResolver.decode("\u0566\u0599\u059c\u055b\u058a\u0560\u05a5\u055e\u0584\u0563\u05a8\u0562\u05a2\u057c\u057b\u057d\u057d\u057f\u057f\u057b\u0568\u05b1\u0578\u0579", (byte) 105, 70);
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Records one linking outcome per slot: slot 0 holds the call site and slot 1 the bootstrap
     * handle.
     */
    private static final class CallSiteCell {
        final Object value;
        final LinkageError error;
        CallSiteCell(Object v, LinkageError e) {
            value = v;
            error = e;
        }
        /**
         * T is inferred as RuntimeException at call sites, so checked exceptions need no throws
         * clause. It never returns; the return type lets callers write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        
        static CallSiteCell keep(int i, Object v, LinkageError e) {
            // The first stored cell wins, and racing threads all get that same cell back. A stored
            // error is rethrown on every later get.
            cells.compareAndSet(i, null, new CallSiteCell(v, e));
            return cells.get(i);
        }
        
        Object get() {
            if (error != null) throw error;
            return value;
        }
        
        /**
         * The result must be a CallSite whose target type equals the MethodType in args[2]. Errors
         * pass through, and anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        
        /**
         * The handle's first parameter must be Lookup, and args[2] must be a Class. A cast
         * mismatch ends up as BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 ||
                        handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).
                        invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Maps each reflective exception to the matching LinkageError while keeping its cause. A
         * cause that is already a LinkageError is returned unchanged.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
    }
    
    // Links the call site once through the bootstrap method, then invokes its target.
    private static String invokeLinked(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long) -> String, so this cast and the argument types
            // must stay in step with decryptType.
            return (String) (((CallSite) linked.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
    
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null)
            try {
                // A lookup failure is cached as a LinkageError and rethrown on each later call.
                cell = CallSiteCell.keep(1, MethodHandles.lookup().
                        findStatic(StringCipher5.class,"c",bootstrapMethodType()), null);
            } catch (ReflectiveOperationException ex) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(ex));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        return (MethodHandle)(cell.get());
    }
    
    private static MethodType bootstrapMethodType() {
        Class<?>[] types = {MethodHandles.Lookup.class,String.class,MethodType.class};
        return MethodType.methodType(Object.class, types);
    }
    
    private static MethodType decryptType() {
        Class<?>[] types = {int.class,long.class};
        return MethodType.methodType(String.class, types);
    }
}
