/*
 * Holds a named value with an attached data object and hands that object out through
 * ValueSupplier. toString builds its text from name, value and data, placed between four strings
 * produced at run time. Those strings come from a small table of Base64 ciphertexts, filled during
 * class initialization and decrypted on first use by method a, which caches each result by slot.
 * Each of the four pieces is reached through a lazily linked CallSite: bootstrapHandle finds
 * bootstrap, bootstrap wraps a static target in a MutableCallSite, and CallSiteLinkage keeps each
 * link, or its linkage error, in a shared atomic array so later calls reuse it.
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

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class PluginDetails implements ValueSupplier
{
    /**
     * The pair of shifts is a rotate right, because ~n + 1 equals -n and Java masks int shift
     * counts to five bits, and & ~0 keeps every bit; a zero input stays zero.
     */
    private static int tagOffset = (0 >>> 60 | 0 << ~60 + 1) & ~0;

    /**
     * Holds the plaintext for each slot of encodedStrings, filled lazily by a; a null slot means
     * that slot is not yet decrypted.
     */
    private static String[] decryptedCache;
    private static int cacheSize;
    private static int encodedSize;
    private static String[] encodedStrings;
    private static long seedKey;

    /**
     * Assignments here may target fields declared further down, because a simple-name assignment
     * is legal in a static initializer before the declaration. initEncodedStrings must run last,
     * since it writes into encodedStrings, which is allocated just above it.
     */
    static
    {
        keyLow = Long.reverse(-3158728403855509964L);
        offsetA = Long.reverse(3458764513820540928L);
        tagSize = (16 >>> 4 | 16 << ~4 + 1) & ~0;
        offsetB = Long.reverse(-2005806899248662988L);
        flagMask = (65536 >>> 207 | 65536 << ~207 + 1) & ~0;
        flagBits = Integer.reverse(-1);
        offsetC = Long.reverse(-2005806899248662988L);
        maskB = (1610612736 >>> 189 | 1610612736 << ~189 + 1) & ~0;
        keyHigh = Long.reverse(-3158728403855509964L);
        keyMid = Long.reverse(3458764513820540928L);
        // Integer.reverse moves bit 29 to bit 2, so cacheSize is 4; encodedSize rotates 2^17 right
        // by 79, which Java masks to 15, also giving 4, matching the four slots written in
        // initEncodedStrings.
        cacheSize = Integer.reverse(536870912);
        encodedSize = (131072 >>> 79 | 131072 << ~79 + 1) & ~0;
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        initEncodedStrings();
    }

    // Decrypts and caches the encoded string at the given index; looked up by name from bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException
    {
        // The incoming key is masked with the same constant that initEncodedStrings uses, before
        // it becomes the DES key.
        key ^= 0xcL ^ 0x23c002a7dfa1f723L;

        // Only the first call for an index decrypts; later calls return the cached text whatever
        // key they pass.
        if (decryptedCache[index] == null)
        {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try
            {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception e)
            {
                // A lookup failure of the cipher or key factory is replaced by an unchecked
                // exception, and the original cause is not attached.
                throw new RuntimeException(MessageDecoder10.decode("", (byte) 14, 68));
            }
            // Splits the 64-bit key big-endian into eight bytes, since shifting left by i*8 and
            // then right by 56 isolates byte i: for key 0x0102030405060708, byte 0 is 0x01 and
            // byte 7 is 0x08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++)
            {
                keyBytes[byteIndex] = (byte)(key << byteIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; it is decoded to bytes, decrypted, then read as
            // UTF-8 before it is cached.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }
    /**
     * Lombok builds the constructor from these three non-static fields in this order and a getter
     * for each; static fields get neither.
     */
    private final String name;
    private final String value;
    private final Object data;

    private static long keyHigh, keyLow;
    private static int tagSize;

    private static long keyMid, offsetA;

    private static long offsetB;

    private static long offsetC;
    private static int maskB;

    private static int flagMask;
    private static int flagBits;

    @Override
    public <T> T supply()
    {
        // The cast is unchecked: T is whatever the caller assigns the result to, so a wrong type
        // shows up as ClassCastException at the caller, not here.
        return (T) data;
    }

    private static void initEncodedStrings()
    {
        try
        {
            // Uses the same key derivation as a: mask the seed, then split it big-endian into DES
            // key bytes.
            seedKey = 3201639703913665579L;
            long key = seedKey ^ 0x23c002a7dfa1f723L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++)
            {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++)
            {
                switch (step)
                {
                    case 0:
                        // Fills all four slots of encodedStrings, which the static block sized to
                        // 4.
                        encodedStrings[0] = StringDecryptor3.decrypt("", (byte) 126, 70);
                        encodedStrings[1] = DecoderOne.decode("", (byte) 126, 69);
                        encodedStrings[2] = MessageDecoder8.decode("", (byte) 126, 66);
                        encodedStrings[3] = DecoderEleven.decode("", (byte) 126, 69);
                        break;
                    case 1:
                        encodedStrings[0] = DecoderThree.decode("", (byte) 126, 65);
                        encodedStrings[1] = StringCipherZeta.decode("", (byte) 126, 67);
                        encodedStrings[2] = DecoderEight.decode("", (byte) 126, 68);
                        encodedStrings[3] = DecoderSeven.decode("", (byte) 126, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringCipherZeta.decrypt("", (byte) 126, 69);
                        break;
                    case 4:
                        encodedStrings[0] = MessageDecoder8.decrypt("", (byte) 126, 67);
                        break;
                }
            }
        }
        catch (Throwable thrown)
        {
            // Checked exceptions from the crypto calls leave this method unwrapped through
            // rethrow$, so the static block sees the original exception.
            throw rethrow$(thrown);
        }
    }

    @Override
    public String toString() {
        // Each callSiteN call links its target on first use and passes an index and key taken from
        // the static fields; the four returned pieces surround name, value and data.
        return callSite0(tagOffset, keyLow ^ offsetA) + getName() + callSite1(tagSize, offsetB) + getValue() + callSite2(flagMask & flagBits, offsetC) + getData() + callSite3(maskB, keyHigh ^ keyMid);
    }

    /**
     * Resolves a static method of this class from a name built from bytes and a decoded
     * descriptor, adapts it with asType to the requested type and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                            PluginDetails.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                        DecoderEleven.decode("", (byte) 100, 69),
                            PluginDetails.class.getClassLoader()
                    )
                )
                .asType(type)
            );
        } catch (Exception e) {
            // The failure message carries the requested name and type, and the original exception
            // is kept as the cause.
            throw new RuntimeException(StringDecryptor3.decode("", (byte) 100, 69) + name + DecoderSix.decode("", (byte) 100, 70) + type.toString(), e);
        }
    }


    /**
     * The cast to T is erased, so it never checks and the original throwable escapes; T is
     * inferred as RuntimeException at call sites, so no throws clause is forced, and the return
     * type lets callers write throw rethrow$(...) to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    private static String callSite0(int $index, long $key) {
        // Cell 0 caches this call site; the first caller links it.
        CallSiteLinkage $linkage = CallSiteLinkage.cells.get(0);
        if ($linkage == null) try {
            // site runs the bootstrap with a lookup, a name and callSiteType(), then checks the
            // returned site.
            Object $target$site = CallSiteLinkage.site(
                bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()
            );
            $linkage = CallSiteLinkage.keep(0, $target$site, null);
        } catch (LinkageError $e) {
             // A linkage failure is stored too, so every later call rethrows that same error
             // without trying to link again.
             $linkage = CallSiteLinkage.keep(0, null, $e);
        } 
        try {
            // invokeExact needs the static call type to match the target exactly; the (String)
            // cast and the int and long arguments give (int,long)String, which site() has already
            // verified.
            return (String) ((CallSite) $linkage.get())
                .getTarget()
                .invokeExact($index, $key);
        } catch (Throwable $t) {
            // Any failure thrown by the target is rethrown unwrapped through pass.
            throw CallSiteLinkage.pass($t);
        } 
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to bootstrap, which all four call sites share.
        CallSiteLinkage $linkage = CallSiteLinkage.cells.get(1);
        if ($linkage == null) try {
            Object $target$constant = MethodHandles.lookup()
                .findStatic(PluginDetails.class, "", bootstrapType());

            $linkage = CallSiteLinkage.keep(1, $target$constant, null);
        } catch (ReflectiveOperationException $e) {
             // Reflective failures become the matching LinkageError, so they can be cached like
             // other linking errors.
             $linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure($e));
        } catch (LinkageError $e) {
             $linkage = CallSiteLinkage.keep(1, null, $e);
        } 
        return (MethodHandle) $linkage.get();
    }

    private static final class CallSiteLinkage {
            /**
             * Has five cells: 0 and 2 to 4 hold the sites for callSite0 to callSite3, and 1 holds
             * the bootstrap handle; a null cell means not linked yet.
             */
            static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

            final Object value;

            final LinkageError error;

            CallSiteLinkage(Object $target, LinkageError $e) {
                this.value = $target;
                this.error = $e;
            }

            static CallSiteLinkage keep(int $cell, Object $target, LinkageError $e) {
                // compareAndSet keeps the first stored result when threads race, and each racer
                // then reads back that winner, so all callers share one link or one error.
                cells.compareAndSet($cell, null, new CallSiteLinkage($target, $e));
                return (CallSiteLinkage)cells.get($cell);
            }

            Object get() {
                // A cached error is thrown again on every access instead of returning a value.
                if (this.error != null)
                    throw this.error; 
                return this.value;
            }

            static Object site(MethodHandle $bootstrap, Object... $arguments) {
                try {
                    Object $site = $bootstrap.invokeWithArguments($arguments);
                    if (!($site instanceof CallSite))
                        throw new ClassCastException(); 
                    // The target must have exactly the requested type, $arguments[2], so later
                    // invokeExact calls cannot fail on type.
                    if (!((CallSite)$site).getTarget().type().equals($arguments[2]))
                        throw new WrongMethodTypeException(); 
                    return $site;
                } catch (Error $e) {
                     throw $e;
                } catch (Throwable $t) {
                     throw new BootstrapMethodError($t);
                } 
            }

            static Object constant(MethodHandle $bootstrap, Object... $arguments) {
                try {
                    // Requires a bootstrap with at least two parameters and Lookup first; the
                    // result then goes through identity on the class in $arguments[2], which casts
                    // it to that class.
                    if ($bootstrap.type().parameterCount() < 2 || $bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                        throw new BootstrapMethodError(); 
                    return MethodHandles.identity((Class<?>)$arguments[2]).invoke($bootstrap.invokeWithArguments($arguments));
                } catch (Error $e) {
                     throw $e;
                } catch (Throwable $t) {
                     throw new BootstrapMethodError($t);
                } 
            }

            static LinkageError failure(ReflectiveOperationException $e) {
                // A LinkageError cause is returned as is; otherwise the exception type picks
                // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and
                // IncompatibleClassChangeError is the fallback.
                if ($e.getCause() instanceof LinkageError)
                    return (LinkageError)$e.getCause(); 
                LinkageError $le = new IncompatibleClassChangeError($e.getMessage());
                if ($e instanceof IllegalAccessException)
                    $le = new IllegalAccessError($e.getMessage()); 
                if ($e instanceof NoSuchMethodException)
                    $le = new NoSuchMethodError($e.getMessage()); 
                if ($e instanceof NoSuchFieldException)
                    $le = new NoSuchFieldError($e.getMessage()); 
                // The cause is the original's cause if there is one, else the original, so a bare
                // NoSuchMethodException becomes a NoSuchMethodError caused by that exception.
                $le.initCause(($e.getCause() == null) ? (Throwable)$e : $e.getCause());
                return $le;
            }

            static <T extends Throwable> RuntimeException pass(Throwable $t) throws T {
                // Like rethrow$, the erased cast lets any throwable leave unwrapped.
                throw (T)$t;
    } }
    private static MethodType bootstrapType() {
        // Matches bootstrap's (Lookup, String, MethodType) parameters and Object return, since
        // findStatic needs the exact signature.
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType callSiteType() {
        // Gives (int,long)String, the shape of a and of each callSiteN; site() checks linked
        // targets against it.
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private static String callSite1(int $index, long $key) {
        // Follows the same pattern as callSite0, cached in cell 2.
        CallSiteLinkage $linkage = CallSiteLinkage.cells.get(2);
        if ($linkage == null) try {
            Object $target$site = CallSiteLinkage.site(
                bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()
            );
            $linkage = CallSiteLinkage.keep(2, $target$site, null);
        } catch (LinkageError $e) {
             $linkage = CallSiteLinkage.keep(2, null, $e);
        } 
        try {
            return (String) ((CallSite) $linkage.get())
                .getTarget()
                .invokeExact($index, $key);
        } catch (Throwable $t) {
            throw CallSiteLinkage.pass($t);
        } 
    }

    private static String callSite2(int $index, long $key) {
        // Follows the same pattern as callSite0, cached in cell 3.
        CallSiteLinkage $linkage = CallSiteLinkage.cells.get(3);
        if ($linkage == null) try {
            Object $target$site = CallSiteLinkage.site(
                bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()
            );
            $linkage = CallSiteLinkage.keep(3, $target$site, null);
        } catch (LinkageError $e) {
             $linkage = CallSiteLinkage.keep(3, null, $e);
        } 
        try {
            return (String) ((CallSite) $linkage.get())
                .getTarget()
                .invokeExact($index, $key);
        } catch (Throwable $t) {
            throw CallSiteLinkage.pass($t);
        } 
    }

    private static String callSite3(int $index, long $key) {
        // Follows the same pattern as callSite0, cached in cell 4.
        CallSiteLinkage $linkage = CallSiteLinkage.cells.get(4);
        if ($linkage == null) try {
            Object $target$site = CallSiteLinkage.site(
                bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()
            );
            $linkage = CallSiteLinkage.keep(4, $target$site, null);
        } catch (LinkageError $e) {
             $linkage = CallSiteLinkage.keep(4, null, $e);
        } 
        try {
            return (String) ((CallSite) $linkage.get())
                .getTarget()
                .invokeExact($index, $key);
        } catch (Throwable $t) {
            throw CallSiteLinkage.pass($t);
        } 
    }
}
