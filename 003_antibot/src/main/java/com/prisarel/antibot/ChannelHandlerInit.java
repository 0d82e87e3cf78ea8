/*
 * Installs a message-unwrapping handler into a Netty pipeline once a channel becomes active, then
 * removes itself. The name for the new handler comes from decryptSite, which links a
 * MutableCallSite through bootstrap on first use and caches it in CallSiteLinkage.cells. That call
 * site targets the static method a, which DES-decrypts a Base64 entry of encryptedStrings and
 * caches the text in decryptedStrings. The static initializer must run first: it sizes both arrays
 * and fills encryptedStrings through initStrings.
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

class ChannelHandlerInit extends ChannelInboundHandlerAdapter {

    /**
     * Supplies handlerName, the existing pipeline entry after which the unwrap handler is placed.
     */
    final ChannelChecker checker;

    ChannelHandlerInit(ChannelChecker checker) {
        this.checker = checker;
    }

    @Override
    public void channelActive(ChannelHandlerContext context) {
        // Netty's addAfter fails if checker.handlerName is not in the pipeline or the decrypted
        // name is already taken, so the later remove would then not run.
        context.pipeline().addAfter(this.checker.handlerName,
                decryptSite(siteIndex, xorKey ^ siteMask),
                MessageUnwrapHandler.INSTANCE);
        // Removing itself keeps this setup to a single run per channel.
        context.pipeline().remove(this);
    }

    /**
     * Both shifts of zero give 0, so the first string slot is used.
     */
    private static int siteIndex = 0 >>> 28 | 0 << -28;
    private static int stringCount;
    /**
     * Combined with siteMask by XOR at the call in channelActive to form the long key argument
     * passed to a.
     */
    private static long xorKey = Long.reverse(-697805735939525586L);
    private static long cipherSeed;
    private static long siteMask = Long.reverse(1585267068834414592L);
    /**
     * Shift distances are taken mod 32: 2 >>> 225 is 2 >>> 1 = 1, and 2 << -225 is 2 << 31, which
     * overflows to 0, so the value is 1.
     */
    private static int decryptedCount = 2 >>> 225 | 2 << -225;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    // Prepares the DES key and fills the table of encrypted strings.
    private static void initStrings() {
        long seed;
        long keyBits;
        Cipher cipher;
        SecretKeyFactory keyFactory;
        byte[] keyBytes;
        int index;
        byte firstByte;
        int count;
        try {
            // The stored seed is XORed with a fixed mask, and the result is used directly as the
            // 64 key bits.
            cipherSeed = 8371093134215940719L;
            seed = cipherSeed ^ 0x38a91d6b4d2d0dc9L;
            keyBits = seed;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyBytes = new byte[8];
            // Key bytes are taken big-endian: byte 0 is the top 8 bits, and byte i comes from
            // shifting left by 8*i and then right by 56.
            firstByte = (byte) ((int) (keyBits >>> 56));
            keyBytes[0] = firstByte;
            index = 1;
            while (index < 8) {
                keyBytes[index] = (byte) ((int) (keyBits << index * 8 >>> 56));
                ++index;
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked ones included, so class
            // initialization fails with it.
            throw sneakyThrow(thrown);
        }

        // With count set to 1, the loop body runs once, for index 0.
        count = 1;
        index = 0;

        while (index < count) {
            switch (index) {
                case 0:
                    encryptedStrings[0] = StringDecoderB.decrypt("", (byte) 66, 69);
                    break;
                case 1:
                    encryptedStrings[0] = MethodDescriptorDecoder.decode("", (byte) 66, 68);
                    break;
                case 2:
                    encryptedStrings[0] = StringDecoderB.decrypt("", (byte) 66, 69);
                    break;
                case 3:
                default:
                    break;
                case 4:
                    encryptedStrings[0] = MessageSender.unmask("", (byte) 66, 66);
            }

            ++index;
        }

    }

    static {
        // 2048 >>> 11 is 1, and 2048 << -11 shifts by 21, overflowing to 0, so stringCount is 1.
        stringCount = 2048 >>> 11 | 2048 << ~11 + 1;
        decryptedStrings = new String[decryptedCount];
        // Both arrays must exist before initStrings writes slot 0, which is why they are created
        // here first.
        encryptedStrings = new String[stringCount];
        initStrings();
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long keyEnc) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Rebuilds the key bits by XORing the caller's value with two fixed constants, the second
        // matching the mask used in initStrings.
        long keyBits = keyEnc ^ 0x68L ^ 0x38a91d6b4d2d0dc9L;
        // A filled slot is returned as is, so each index is decrypted at most once.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Wraps a failure to create the cipher or key factory as an unchecked exception
                // with a decoded message.
                throw new RuntimeException(ChannelStringsH.decode("", (byte) 20, 68));
            }

            byte[] keyBytes = new byte[8];
            byte firstByte = (byte) ((int) (keyBits >>> 56));
            keyBytes[0] = firstByte;
            int i = 1;

            while (i < 8) {
                keyBytes[i] = (byte) ((int) (keyBits << i * 8 >>> 56));
                ++i;
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, and reads the plaintext as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }


    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found method to the type the call site requests. A mismatch
            // throws, which the catch reports with the site's name and type.
            return new MutableCallSite(lookup.findStatic(ChannelHandlerInit.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.decrypt("", (byte) 103, 69), ChannelHandlerInit.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageSender.decode("", (byte) 103, 68) + name + StringDecoderC3.decode("", (byte) 103, 68) + type.toString(), e);
        }
    }

    /**
     * The unchecked cast to T is erased, so any throwable escapes without a throws clause. The
     * RuntimeException return type lets callers write throw so the compiler sees control end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    // Lazily links the string call site through the bootstrap method and invokes it.
    private static String decryptSite(int siteIndex_, long site_) {
        // Cell 0 holds the linked call site, or the LinkageError from linking it. A failure is
        // therefore stored and rethrown on every later call.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        new String(new byte[]{}, StandardCharsets.UTF_8), decryptType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String type that decryptType gives, hence
            // the int and long parameters and the String cast.
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(siteIndex_, site_);
        } catch (Throwable throwableSite) {
            throw CallSiteLinkage.pass(throwableSite);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap MethodHandle the same way cell 0 caches the call site.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ChannelHandlerInit.class,
                        new String(new byte[]{}, StandardCharsets.UTF_8), bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflection failures are turned into the matching LinkageError so the cell can
                // store them.
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class,
                MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }


    private static final class CallSiteLinkage {
        /**
         * Slot 0 is the call site and slot 1 is the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored linkage. Threads that race get back
            // whichever one won, so all callers share it.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage) cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // Rethrows the stored linkage error rather than returning a null value.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return callSite;
                }
            } catch (Error error) {
                // Errors propagate unchanged, while other throwables are wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // Passing the bootstrap result through identity for the class in args[2] casts
                    // it to that type.
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            LinkageError linkageError;
            // An underlying LinkageError is reused as it is. Otherwise the exception type picks
            // the error subclass, with IncompatibleClassChangeError as the fallback.
            if (exception.getCause() instanceof LinkageError) {
                linkageError = (LinkageError) exception.getCause();
            } else {
                linkageError = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(exception.getMessage());
                }

                if (exception instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(exception.getMessage());
                }

                if (exception instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(exception.getMessage());
                }

                // The cause is kept as the exception's own cause when one exists, otherwise the
                // exception itself.
                linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
            }

            return linkageError;
        }

        /**
         * Uses the same erased-cast rethrow as sneakyThrow, so decryptSite can rethrow checked
         * throwables from invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
