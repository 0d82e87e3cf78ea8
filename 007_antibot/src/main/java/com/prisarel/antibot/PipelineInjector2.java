/*
 * A one-shot Netty inbound handler: when its channel becomes active, it inserts the shared
 * INSTANCE handler directly after the holder's handler, then removes itself. The name for the
 * inserted handler is produced at run time. linkSite builds and caches a MutableCallSite through
 * bootstrap, then invokes its target with stringIndex and seedMask ^ keyMask. That target decrypts
 * a Base64 entry of encodedStrings with DES, deriving the 8-byte key from the seed, and caches the
 * text in decryptedStrings. The static initializer fills encodedStrings when the class is
 * initialized, so it is always ready before any instance handles a channel.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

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

class PipelineInjector2 extends ChannelInboundHandlerAdapter {

    /**
     * Assigned in initEncodedStrings; XOR with the fixed constant there gives the key bits.
     */
    private static long cipherKey;
    /**
     * Evaluates to 0, because every term shifts zero and & ~0 keeps all bits; it selects slot 0 of
     * both string tables.
     */
    private static int stringIndex = (0 >>> 121 | 0 << (~121 + 1)) & ~0;

    /**
     * XORed with seedMask to form the seed that channelActive passes to linkSite.
     */
    private static long keyMask = Long.reverse(5908722711110090752L);
    /**
     * Integer.MIN_VALUE has only bit 31 set, and reversing it leaves only bit 0, so the size is 1.
     */
    private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Shift counts are masked to five bits: 2^27 >>> 27 is 1, and << -123 becomes << 5, which
     * pushes 2^27 out to 0; 1 | 0 gives a length of 1.
     */
    private static int encodedCount = ((134217728 >>> 123) | (134217728 << -123)) & ~0;
    /**
     * Indexed in parallel with encodedStrings; a null slot means that entry has not been decrypted
     * yet.
     */
    private static String[] decryptedStrings = new String[cacheSize];
    private static String[] encodedStrings = new String[encodedCount];

    private static long seedMask = Long.reverse(-3722642184612260770L);

    static {
        initEncodedStrings();
    }

    // Links the call site to the static method "a" below
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves the static target with a method type parsed from a descriptor string, and
            // adapts it with asType to the type the call site was requested with.
            return new MutableCallSite(lookup.findStatic(PipelineInjector2.class, new String(new byte[] {(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorTextDecoder.decode("", (byte) 126, 68), PipelineInjector2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped, with the requested name and type added
            // to the message.
            throw new RuntimeException(BootstrapErrorTextDecoder.decode("", (byte) 126, 68) + name + BootstrapErrorSeparatorDecoder.decode("", (byte) 126, 70) + type.toString(), e);
        }
    }

    /**
     * The cache is keyed by index only, so once a slot is filled, later calls return that text
     * whatever seed they pass.
     */
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixed = seed ^ 0x4AL;
        // Two XORs turn the seed into the 64 bits that become the DES key.
        long keyBits = mixed ^ 0xD9C3A0134475B42BL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorTextDecoder.decode("", (byte) 1, 69));
            }

            byte[] key = new byte[8];
            key[0] = (byte) ((int) (keyBits >>> 56));

            // Shifting left by i*8 and then unsigned right by 56 isolates byte i in big-endian
            // order; for example, i = 1 takes bits 55 to 48.
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte) ((int) (keyBits << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec consumes the eight key bytes built above.
            cipher.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, and reads the plaintext as UTF-8
            // before caching it.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Sets cipherKey and builds a decrypting cipher the same way as a, then stores the encoded
     * text in slot 0.
     */
    private static void initEncodedStrings() {
        try {
            cipherKey = 8803044169433049651L;
            long keyBits = cipherKey ^ 0xD9C3A0134475B42BL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) ((int) (keyBits >>> 56));

            for (int i = 1; i < 8; ++i) {
                key[i] = (byte) ((int) (keyBits << i * 8 >>> 56));
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // With count set to 1, the loop runs only for i = 0.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = EncodedTextPartZero.decode("", (byte) 40, 70);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = EncodedTextPartOne.decode("", (byte) 40, 66);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = EncodedTextPartTwo.decode("", (byte) 40, 69);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = EncodedTextPartFour.decode("", (byte) 40, 66);
                        break;
                    }
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            // Any failure propagates unchanged out of the static initializer, so class
            // initialization fails and the class cannot be used.
            throw rethrow(thrown);
        }
    }
    /**
     * Supplies handlerName, the existing pipeline entry that the new handler is placed after.
     */
    final AntiBotInitializer holder;

    PipelineInjector2(AntiBotInitializer holder) {
        this.holder = holder;
    }

    public void channelActive(ChannelHandlerContext ctx) {
        // Netty's addAfter fails if no handler with holder.handlerName exists or if the new name
        // is already taken.
        ctx.pipeline().addAfter(this.holder.handlerName, (linkSite(stringIndex, (seedMask ^ keyMask))), ObfuscatedStringChannelHandler.INSTANCE);
        // Removing itself after the insertion means this handler injects at most once per channel.
        ctx.pipeline().remove(this);
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause, and the
     * RuntimeException return type lets callers write "throw rethrow(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Lazily links the call site in slot 0 and invokes its target
    private static String linkSite(int index, long seed) {
        // Slot 0 caches either the linked call site or the LinkageError raised while linking, so
        // later calls get the same site or rethrow the same error instead of linking again.
        CallSiteLinker cacheCell = (CallSiteLinker) CallSiteLinker.cells.get(0);
        if (cacheCell == null)
            try {
                // Runs the bootstrap handle with a lookup, an empty name and the (int, long)String
                // type.
                cacheCell = CallSiteLinker.keep(0, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError reason) {
                cacheCell = CallSiteLinker.keep(0, null, reason);
            }
        try {
            // invokeExact needs the target type to match (int, long)String exactly; site has
            // already checked that the target type equals decryptType.
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            // Rethrows whatever the target or the cached cell threw, without wrapping it.
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static MethodHandle linkHandle() {
        // Slot 1 caches the handle to the bootstrap method, or the error from finding it.
        CallSiteLinker cacheCell = (CallSiteLinker) CallSiteLinker.cells.get(1);
        if (cacheCell == null)
            try {
                cacheCell = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(PipelineInjector2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError before they
                // are stored.
                cacheCell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                cacheCell = CallSiteLinker.keep(1, null, error);
            }
        return (MethodHandle) cacheCell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] param = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches bootstrap's signature (Lookup, String, MethodType)Object.
        return MethodType.methodType(Object.class, param);
    }

    private static MethodType decryptType() {
        Class<?>[] param = new Class[] {int.class, long.class};
        // Matches a's signature (int, long)String.
        return MethodType.methodType(String.class, param);
    }

    /**
     * Write-once cells that each hold either a linked value or the LinkageError raised while
     * producing it.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError binding) {
            this.value = value;
            this.error = binding;
        }

        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            // compareAndSet from null means the first store to a slot wins; a thread that loses
            // the race gets the winner's cell back, so every caller sees one result per slot.
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }

        Object get() {
            // The stored error is thrown again on every get, so a failed link keeps failing.
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Calls the bootstrap handle with the arguments (lookup, name, type) and requires a
         * CallSite whose target type equals boot[2]; Errors pass through unchanged, and anything
         * else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle direct, Object... boot) {
            try {
                Object result = direct.invokeWithArguments(boot);
                if (!(result instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(boot[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error errEx) {
                throw errEx;
            } catch (Throwable thrEx) {
                throw new BootstrapMethodError(thrEx);
            }
        }

        static Object constant(MethodHandle direct, Object... boot) {
            try {
                // Accepts only a handle with at least two parameters whose first is a Lookup.
                if (direct.type().parameterCount() < 2 || direct.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // Invoking the identity of boot[2] converts the bootstrap result to that class,
                // failing if the result does not fit.
                return MethodHandles.identity((Class<?>)boot[2]).invoke(direct.invokeWithArguments(boot));
            } catch (Error errEx) {
                throw errEx;
            } catch (Throwable thrEx) {
                throw new BootstrapMethodError(thrEx);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and any
         * other exception maps to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException refEx) {
            if (refEx.getCause() instanceof LinkageError)
                return (LinkageError)refEx.getCause();
            LinkageError linkErr = new IncompatibleClassChangeError(refEx.getMessage());
            if (refEx instanceof IllegalAccessException)
                linkErr = new IllegalAccessError(refEx.getMessage());
            if (refEx instanceof NoSuchMethodException)
                linkErr = new NoSuchMethodError(refEx.getMessage());
            if (refEx instanceof NoSuchFieldException)
                linkErr = new NoSuchFieldError(refEx.getMessage());
            // Chains the original cause, or the exception itself when it has no cause.
            linkErr.initCause((refEx.getCause() == null) ? refEx : refEx.getCause());
            return linkErr;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
