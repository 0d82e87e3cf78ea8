/*
 * Wraps a Netty channel for one proxied connection. It reports the remote address, or an address
 * set once through setRemoteOverride, and writes packets on the channel's event loop. Error
 * messages for the override checks come from encrypted string tables: the static block sizes the
 * tables and calls initDecodeTables, and linkedDecodeA and linkedDecodeB resolve a call site
 * through bootstrap to the decoder a. CallSiteLinkage.cells caches each linkage or its failure.
 * Send calls can report the outcome of a write to an optional callback.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoop;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ProxyConnection {
    /**
     * These code and key pairs, set in the static block, are passed to linkedDecodeA and
     * linkedDecodeB to pick and decrypt an error message.
     */
    private static int nullArgCode;
    private static int nullArgMask;
    private static long nullArgKey;
    /**
     * encodedStrings holds Base64 ciphertext filled by initDecodeTables. decodedStrings caches the
     * plaintext per index and stays null until that index is first decoded.
     */
    private static String[] encodedStrings;
    private static String[] decodedStrings;
    private static int encodedTableSize;
    private static long cipherKey;
    /**
     * This value is handed to a send callback when the channel is missing or inactive. A nonzero
     * value reports true, and it starts at zero, so the callback gets false.
     */
    private static int fallbackActive = Integer.reverse(0);
    private static int decodeCacheSize;
    private static long stateErrKey;
    private static int stateErrCode;
    /**
     * This field is set at most once. When present, it replaces the channel's own remote address.
     */
    private InetSocketAddress remoteOverride;
    /**
     * This field may be null: sendPacketWithCallback treats a null channel as inactive.
     */
    private final Channel channel;

    // Decrypts entry i of the string table once and caches the result; looked up by name in bootstrap.
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two constants to form the DES key seed, and the second
        // constant also appears in initDecodeTables.
        long currentKey = key ^ 0x33L ^ 0x19207312ce956d38L;
        // Decryption runs only on a cache miss. Later calls with the same index return the stored
        // string, whatever key they pass.
        if (decodedStrings[i] == null) {
            Cipher decoder;
            SecretKeyFactory keyFactory;
            try {
                decoder = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(CaptionText.decode("", (byte) 77, 65));
            }
            // The 64-bit value is split into 8 bytes, most significant first: byte n is the value
            // shifted left by n*8 bits, then right by 56. For example, 0x0102030405060708 gives
            // the bytes 1 through 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (currentKey >>> 56);
            int position = 1;
            while (position < 8) {
                keyBytes[position] = (byte) (currentKey << position * 8 >>> 56);
                ++position;
            }
            KeySpec desKeySpec = new DESKeySpec(keyBytes);
            // The IV is eight zero bytes, so a given ciphertext and key always decrypt to the same
            // text.
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            // Mode 2 is Cipher.DECRYPT_MODE.
            decoder.init(2, secretKey, ivSpec);
            // The table entry is Base64-decoded before decryption, and the plaintext is read as
            // UTF-8.
            String decrypted = new String(decoder.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
            decodedStrings[i] = decrypted;
        }
        return decodedStrings[i];
    }

    /**
     * Builds a decrypting cipher from cipherKey in the same way a does, then fills encodedStrings
     * through a counter-driven switch. The switch runs while idx is below temp, so with temp at 1
     * only case 0 runs before the method returns.
     */
    private static void initDecodeTables() {
        int temp = 1;
        int idx = 0;
        Cipher dcipher = null;
        try {
            // cipherKey is assigned here rather than in the static block, so it is set whenever
            // the tables are built.
            cipherKey = -7306045287710898863L;
            long seed = cipherKey ^ 0x19207312ce956d38L;
            byte[] byArray = new byte[8];
            dcipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byArray[0] = (byte) (seed >>> 56);
            int i = 1;
            while (i < 8) {
                byArray[i] = (byte) (seed << i * 8 >>> 56);
                ++i;
            }
            KeySpec desKeySpec = new DESKeySpec(byArray);
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            SecretKey key = skf.generateSecret(desKeySpec);
            dcipher.init(2, key, ivSpec);
        } catch (Throwable thrown) {
            // rethrow passes any failure out unchanged, whether it is checked or not.
            throw rethrow(thrown);
        }
        while (true) {
            if (idx >= temp) {
                return;
            }
            int n = idx++;
            switch (n) {
                case 0: {
                    encodedStrings[0] = TableEntryText.decode("", (byte) 14, 65);
                    encodedStrings[1] = ErrorTextTable.decode("", (byte) 14, 67);
                    continue;
                }
                case 1: {
                    encodedStrings[0] = CipherMessages.decode("", (byte) 14, 69);
                    encodedStrings[1] = EncodedTextN.decode("", (byte) 14, 66);
                    continue;
                }
                case 2: {
                    encodedStrings[0] = EncodedTextL.decode("", (byte) 14, 66);
                    continue;
                }
                case 4: {
                    encodedStrings[0] = ButtonText.decode("", (byte) 14, 66);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Shows the effective remote address, so an override replaces the channel's address in the
        // string form.
        return this.getRemoteAddress().toString();
    }

    public void setRemoteOverride(InetSocketAddress address) {
        // A null address throws IllegalArgumentException and a second call throws
        // IllegalStateException. Each message is fetched through its own decoder call site.
        if (address == null) throw new IllegalArgumentException(ProxyConnection.linkedDecodeA(nullArgCode & nullArgMask, nullArgKey));
        if (this.remoteOverride != null) throw new IllegalStateException(ProxyConnection.linkedDecodeB(stateErrCode, stateErrKey));
        this.remoteOverride = address;
    }

    public ProxyConnection(Channel ch) {
        this.channel = ch;
    }

    public void sendPacket(PacketPart packetPart) {
        this.sendPacketWithCallback(packetPart, null);
    }

    public InetSocketAddress getRemoteAddress() {
        // The cast requires the channel's remote address to be an InetSocketAddress.
        return this.remoteOverride != null ? this.remoteOverride : (InetSocketAddress) this.channel.remoteAddress();
    }

    // Links the string decoding call sites to the static decoder.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class from a name built from bytes and a descriptor
            // string. It then adapts the method with asType to the call site's type and wraps it
            // in a MutableCallSite.
            MutableCallSite mutableCallSite = new MutableCallSite(lookup.findStatic(ProxyConnection.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DetailText.decode("", (byte) 85, 68), ProxyConnection.class.getClassLoader())).asType(type));
            return mutableCallSite;
        } catch (Exception exception) {
            // A lookup or adaptation failure becomes a RuntimeException that carries the requested
            // name and type.
            throw new RuntimeException(BootstrapErrorText.decode("", (byte) 85, 70) + name + BootstrapErrorDetail.decode("", (byte) 85, 70) + type.toString(), exception);
        }
    }

    public ChannelPipeline getPipeline() {
        return this.channel.pipeline();
    }

    /**
     * The consumer, when given, receives true or false for the write. If the write is queued and
     * the channel closes before the task runs, nothing is written and the consumer is not called.
     */
    public void sendPacketWithCallback(PacketPart packetPart, @Nullable Consumer<Boolean> consumer) {
        // A null or inactive channel skips the write and reports at once through fallbackActive.
        if (this.channel == null || !this.channel.isActive()) {
            if (consumer != null) {
                consumer.accept(fallbackActive != 0);
            }
            return;
        }
        EventLoop eventLoop = this.channel.eventLoop();
        // The write happens directly when the caller is already on the channel's event loop.
        // Otherwise it is queued to that loop, so all writes for the channel run on its thread.
        if (eventLoop.inEventLoop()) {
            ChannelFuture f = this.channel.writeAndFlush(packetPart);
            // FIRE_EXCEPTION_ON_FAILURE sends a failed write's cause down the pipeline as an
            // exception event, and the consumer still sees false.
            f.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
            if (consumer != null) {
                f.addListener(future -> consumer.accept(future.isSuccess()));
            }
        } else {
            eventLoop.execute(() -> {
                // Activity is checked again because the channel can close between queueing and
                // running.
                if (this.channel.isActive()) {
                    ChannelFuture f = this.channel.writeAndFlush(packetPart);
                    f.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
                    if (consumer != null) {
                        f.addListener(future -> consumer.accept(future.isSuccess()));
                    }
                }
            });
        }
    }

    public Channel getChannel() {
        return this.channel;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to an unchecked type parameter lets checked throwables escape without being
        // declared. The return type lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }

    private static String linkedDecodeA(int code, long key) {
        // Links slot 0 on first use by passing the bootstrap handle, a lookup, a name and
        // decodeType to site. A LinkageError is stored in the slot, so every later call rethrows
        // it instead of retrying.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature, which site has already
            // checked against decodeType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches a handle to a static method of this class with the signature from
        // bootstrapType. Reflective failures are converted by failure and cached as well.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ProxyConnection.class, "", bootstrapType()), null);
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

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedDecodeB(int code, long key) {
        // Works the same way as linkedDecodeA but is cached in slot 2, so the two messages keep
        // separate call sites.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static {
        // The codes and keys for the two error messages are set here, before the tables exist.
        nullArgCode = Integer.reverse(0);
        nullArgMask = Integer.reverse(-1);
        nullArgKey = Long.reverse(5089851086750996825l);
        stateErrCode = 131072 >>> 17 | 131072 << -17;
        stateErrKey = Long.reverse(5089851086750996825l);
        decodeCacheSize = 1048576 >>> 51 | 1048576 << ~51 + 1;
        encodedTableSize = Integer.reverse(1073741824);
        // Both arrays must exist before initDecodeTables writes into encodedStrings and a caches
        // into decodedStrings. An index past either size throws ArrayIndexOutOfBoundsException.
        decodedStrings = new String[decodeCacheSize];
        encodedStrings = new String[encodedTableSize];
        ProxyConnection.initDecodeTables();
    }

    /**
     * Each instance is one cached linkage result for a slot: either a value, or the LinkageError
     * that prevented it.
     */
    private static final class CallSiteLinkage {
        /**
         * There are three slots: 0 and 2 hold the two decoder call sites, and 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int i, Object object, LinkageError linkageError) {
            // compareAndSet lets only the first writer win, so racing threads all get back the
            // same stored cell.
            cells.compareAndSet(i, null, new CallSiteLinkage(object, linkageError));
            return cells.get(i);
        }

        Object get() {
            // The stored error is rethrown on every call, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Invokes the bootstrap and accepts the result only if it is a CallSite whose
                // target type equals the third argument. Errors pass through, and other throwables
                // become BootstrapMethodError.
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) throw new ClassCastException();
                if (((CallSite)object).getTarget().type().equals(objectArray[2])) return object;
                throw new WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Requires at least two parameters, with Lookup first. The handle is then called
                // and its result is cast through the identity of the class given as the third
                // argument.
                if (methodHandle.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                Object object = methodHandle.invokeWithArguments(objectArray);
                Object t = MethodHandles.identity((Class)objectArray[2]).invoke(object);
                return t;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            // Maps a reflective exception to a LinkageError. A cause that is already a
            // LinkageError is returned directly. Otherwise the type becomes NoSuchMethodError,
            // NoSuchFieldError, IllegalAccessError or, by default, IncompatibleClassChangeError.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The chained cause is the exception's own cause when it has one, and otherwise the
            // exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Uses the same unchecked rethrow as the outer class's rethrow.
            throw (T) throwable;
        }
    }
}
