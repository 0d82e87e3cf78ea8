/*
 * Netty inbound handler that forwards each ByteWriter message to a pluggable BotModule, and closes
 * the channel when an exception arrives while the channel is still active. The module is installed
 * or removed through setDelegate, which also activates or deactivates it. Reads that arrive with
 * no module are dropped. The error text for an unexpected message type comes from two call sites
 * that are linked on first use and cached in a shared atomic array. Only one linked result or
 * error is kept per slot, and later calls reuse it.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class AbstractPacketHandler extends ChannelInboundHandlerAdapter {

    private static String[] strings;
    private static int keyInt;
    private static int counter;
    private static String[] decodedStrings;
    private static int flags;
    private static long keyLong;
    private static int keyIntTwo;
    private static long keyLongTwo;
    protected ChannelWrapper3 codec;
    protected BotModule botModule;
    /**
     * Reads the field through a cast to AbstractAuthHandler, so it throws ClassCastException
     * unless this instance is an AbstractAuthHandler; every accessor below relies on the same
     * cast.
     */
    public ChannelWrapper3 getCodec() {
        return ((AbstractAuthHandler) (Object) this).codec;
    }

    @Override
    public void channelRead(@Nonnull ChannelHandlerContext context, @Nonnull Object object) {
        // With no module installed the message is dropped: it is neither handed to a module nor
        // passed further down the pipeline.
        if (((AbstractAuthHandler) (Object) this).botModule == null) {
            return;
        }

        // Any other message type is rejected with a QuietException whose text joins two decrypted
        // fragments around the object's class and its string form.
        if (!(object instanceof ByteWriter)) {
            throw new QuietException(decryptString(AbstractAuthHandler.keyInt, AbstractAuthHandler.keyLong)
                    + object.getClass() + decryptStringTwo(AbstractAuthHandler.keyIntTwo, AbstractAuthHandler.keyLongTwo)
                    + object
            );
        }

        // The read ends here because fireChannelRead is never called, so handlers after this one
        // never see the packet.
        ByteWriter packet = (ByteWriter) object;
        ((AbstractAuthHandler) (Object) this).botModule.handlePacket(packet);
    }

    /**
     * Called by exceptionCaught only while the channel is active and a module is installed, just
     * before the channel is closed.
     */
    public abstract void handleException(ChannelHandlerContext context, Throwable throwable);

    public abstract void channelActive(@Nonnull ChannelHandlerContext context);

    public BotModule getDelegate() {
        return ((AbstractAuthHandler) (Object) this).botModule;
    }

    /**
     * The module is stored before activate runs, so it is already the delegate during activation;
     * passing null deactivates the current module and then clears it, which throws
     * NullPointerException if none is installed.
     */
    public void setDelegate(@Nullable BotModule handler) {
        if (handler != null) {
            ((AbstractAuthHandler) (Object) this).botModule = handler;
            handler.activate();
        } else {
            ((AbstractAuthHandler) (Object) this).botModule.deactivate();
            ((AbstractAuthHandler) (Object) this).botModule = null;
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable throwable) {
        // On an inactive channel the exception is ignored: nothing is reported and close is not
        // called.
        if (context.channel().isActive()) {
            if (((AbstractAuthHandler) (Object) this).botModule != null) {
                ((AbstractAuthHandler) (Object) this).handleException(context, throwable);
            }

            // The channel is closed whether or not a module was there to handle the exception.
            context.close();
        }
    }

    /**
     * Builds a cipher in mode 2 (Cipher.DECRYPT_MODE) with a DES key derived from a fixed seed and
     * an eight-byte zero IV, then fills decodedStrings.
     */
    private static void initCipher() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        AbstractAuthHandler.seed = -3786052029930347620L;
        long key = AbstractAuthHandler.seed ^ 0xd827215eb5f15324L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        // big-endian bytes of the derived key
        byte[] keyBytes = new byte[8];
        // The top byte is taken directly; for each later byte i, shifting left by i*8 moves that
        // byte to the top and >>>56 isolates it, so i=1 yields bits 55..48.
        keyBytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (key << i * 8 >>> 56);
        }
        cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // With count fixed at 1 the loop runs once with index 0, so only the first case assigns
        // anything.
        int count = 1;
        for (int index = 0; index < count; index++) {
            switch (index) {
                case 0:
                    AbstractAuthHandler.decodedStrings[0] = ChainDecoder.E("", (byte) 61, 69);
                    AbstractAuthHandler.decodedStrings[1] = StringDecoderD2.F("", (byte) 61, 70);
                    break;
                case 1:
                    AbstractAuthHandler.decodedStrings[0] = ErrorMessages.A("", (byte) 61, 65);
                    AbstractAuthHandler.decodedStrings[1] = StringDecoderF2.A("", (byte) 61, 65);
                    break;
                case 2:
                    AbstractAuthHandler.decodedStrings[0] = StringDecoderB2.D("", (byte) 61, 68);
                    break;
                case 4:
                    AbstractAuthHandler.decodedStrings[0] = DescriptorDecoder.D("", (byte) 61, 68);
                    break;
                default:
                    break;
            }
        }
    }

    // lazily links and caches the call site, then invokes it
    private static String decryptString(int keyInt, long keyLong) {
        // Slot 0 of the shared cells caches this call site.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A LinkageError during linking is stored in the slot as well, so every later call
                // rethrows that same error instead of retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to match siteType exactly; the (String)
            // cast and the int,long arguments make it (int,long)String, and any Throwable from the
            // target is rethrown unchanged through pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyInt, keyLong);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Finds the static bootstrap method on AbstractAuthHandler with the bootstrapType signature
     * and caches it in slot 1; a reflective failure is turned into the matching LinkageError and
     * cached, so every caller then gets that error from get.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AbstractAuthHandler.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Both call sites share this (int,long)String type, and site checks the linked target against
     * it.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like decryptString but caches in slot 2, so the two sites link separately while
     * sharing the bootstrap handle from slot 1.
     */
    private static String decryptStringTwo(int keyIntTwo, long keyLongTwo) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyIntTwo, keyLongTwo);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(3);

        final Object value; // CallSite (when error == null), or MH (for const)
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first cell written to a slot survive; re-reading the slot
         * makes racing threads all return that winner, even if their own attempt produced a
         * different value or error.
         */
        static CallSiteLinkage keep(int which, Object value, LinkageError er) {
            CallSiteLinkage cell = new CallSiteLinkage(value, er);
            cells.compareAndSet(which, null, cell);
            return cells.get(which);
        }

        /**
         * A stored error is thrown again on every access, so a failed link never yields a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }


        /**
         * Runs the bootstrap with (lookup, name, type), and args[2] must be the MethodType the
         * target is compared against; a non-CallSite result or a mismatched target type is wrapped
         * in BootstrapMethodError by the Throwable catch, while any Error propagates unchanged.
         */
        static Object site(MethodHandle mh, Object... args) {
            try {
                Object s = mh.invokeWithArguments(args);
                if (!(s instanceof CallSite)) {
                    throw new ClassCastException(); // let outer catch rethrow as BSME
                }
                if (!((CallSite) s).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return s;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first; its result goes
         * through identity of args[2], taken as a Class, so a result of another type fails with
         * ClassCastException and is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns the LinkageError the exception already wraps as its cause, if there is one;
         * otherwise it picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError by
         * exception type, else IncompatibleClassChangeError, keeping the message and chaining the
         * cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (!(e.getCause() instanceof LinkageError)) {
                LinkageError le = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    le = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    le = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    le = new NoSuchFieldError(e.getMessage());
                }
                le.initCause(e.getCause() != null ? e.getCause() : e);
                return le;
            } else {
                return (LinkageError) e.getCause();
            }
        }

        /**
         * The unchecked cast to T lets any Throwable, checked ones included, escape without a
         * throws clause; the method never returns, and its RuntimeException return type only lets
         * callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
