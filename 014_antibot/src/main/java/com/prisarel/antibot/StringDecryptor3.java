/*
 * Implements PacketHandler by delegating resolve to a PacketHandlerChain. When the chain finds
 * nothing, resolve throws an IllegalArgumentException whose message is a string decrypted on
 * demand. The static initializer loads Base64 ciphertext into es. resolveString links a
 * MutableCallSite once through bootstrap, whose target is a(int, long). That method derives an
 * eight-byte key from the long, decrypts es[idx] and caches the text in ds. Each linkage outcome,
 * success or LinkageError, is stored once in CallSiteLinkage.cells and reused by later calls.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor3 implements PacketHandler {

    /**
     * Key argument that resolve passes to resolveString together with messageIndex when it builds
     * the failure message.
     */
    private static long sk;
    private static long K;

    /**
     * ds caches decrypted strings by index and es holds their Base64 ciphertext at the same index.
     * Both arrays are sized in the static initializer.
     */
    private static String[] ds;
    private static int sc;
    private static String[] es;
    private final PacketHandlerChain chain;
    private static int ec;
    private static int messageIndex = Integer.reverse(0);
    private final KeyProvider keyProvider;
    static {
        // The arrays must exist before loadStrings writes es[0], so the sizing lines run first.
        sk = Long.reverse(3143843568718662138L);
        sc = (Integer.MIN_VALUE >>> 127 | Integer.MIN_VALUE << -127) & ~0;
        ec = 128 >>> 103 | 128 << -103;
        ds = new String[sc];
        es = new String[ec];
        loadStrings();
    }

    @Override
    public EncodedPacket resolve(PacketContext context) {
        // A null from the chain means no handler produced a packet. It is turned into an exception
        // rather than returned, so callers never see null.
        EncodedPacket packet = this.chain.selectHandler(context);
        if(packet==null) {
            throw new IllegalArgumentException(resolveString(messageIndex, sk));}
        return packet;
    }

    public KeyProvider getProvider() {
        return this.keyProvider;
    }
    // Looked up by name from the bootstrap method; decrypts and caches the string at idx.
    private static String a(int idx, long pk) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The two XORs turn the caller's long into key material. Its eight bytes, most significant
        // first, become the key below.
        pk^=0x27;
        pk^=0xf48c7d7cdf11cdf5L;
        // Decryption runs only on the first request for an index; later calls return the cached ds
        // entry without touching the cipher.
        if(ds[idx]==null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch(Exception ex) {
                throw new RuntimeException(AsmPacketDefiner1.decode("",(byte)113,67));
            }
            // key[i] is byte i of pk counted from the top: a left shift by 8*i followed by an
            // unsigned right shift by 56 isolates it. For pk 0x0102030405060708 the key is 01 02
            // 03 04 05 06 07 08.
            byte[] key = new byte[8];
            key[0] = (byte) (pk >>> 56);
            for(int i=1; i<key.length; i++) {
                key[i] = (byte) ((pk<<(i * 8)) >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(key));
            // An eight-byte all-zero IV. The mode argument 2 is Cipher.DECRYPT_MODE.
            IvParameterSpec spec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, spec);
            // es[idx] must already be filled by loadStrings; a null entry fails in the Base64
            // decoder.
            ds[idx]=new String(cipher.doFinal(Base64.getDecoder().decode(es[idx])), StandardCharsets.UTF_8);

        }

        return ds[idx];
    }
    /**
     * Stores its arguments as given; nothing checks lowerBound against upperBound.
     */
    public StringDecryptor3(PacketHandlerChain chain,KeyProvider keyProvider, int lowerBound, int upperBound) {
        this.chain =chain;
        this.keyProvider = keyProvider;
        this.triesLowerBound = lowerBound;
        this.triesUpperBound = upperBound;
    }
    private final int triesUpperBound;
    /**
     * Resolves the bootstrap handle once and records it, or the LinkageError from the lookup, in
     * cells slot 1. linkage.get() replays that outcome, so a failed lookup throws the same error
     * on every call.
     */
    private static MethodHandle bootstrapHandle() {
        MethodHandle target;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if(linkage==null) {
            try {
                target = MethodHandles.lookup().findStatic(
                        StringDecryptor3.class,
                        "",
                        bootstrapType());
                // keep uses compareAndSet, so if another thread stored an entry first, that entry
                // wins and is returned.
                linkage = CallSiteLinkage.keep(1, target, null);
            } catch(ReflectiveOperationException ex) {
                // failure maps the checked reflective exception to the matching LinkageError
                // before it is stored.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch(LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        target = (MethodHandle) linkage.get();
        return target;
    }
    /**
     * Matches bootstrap(Lookup, String, MethodType) with an Object result.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class};
        return MethodType.methodType(Object.class, types);
    }
    private final int triesLowerBound;

    /**
     * The unchecked cast to T lets a checked Throwable escape undeclared. The RuntimeException
     * return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T { throw (T) throwable;}

    public int getUpperBound() {
        return this.triesUpperBound;
    }
    /**
     * Slot 0 caches the CallSite. On the first call, CallSiteLinkage.site runs the bootstrap and
     * checks the site's target type against stringType(). Later calls reuse the cached site.
     */
    private static String resolveString(int idx, long pk) {
        CallSiteLinkage cached =CallSiteLinkage.cells.get(0);
        CallSite callSite;
        if(cached==null) {
            try {
                callSite = (CallSite) CallSiteLinkage.site(bootstrapHandle(),
                                                           MethodHandles.lookup(),
                                                           "",stringType());
                cached=CallSiteLinkage.keep(0, callSite, null);
            } catch(LinkageError error) {
                cached =CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite)cached.get()).getTarget();
            // invokeExact requires the exact (int, long)String shape, which is why the arguments
            // are primitive and the result is cast.
            return (String)  target.invokeExact(idx,pk);
        } catch(Throwable throwable) {
            // pass rethrows the original throwable unchanged, including checked cipher exceptions
            // from a.
            throw CallSiteLinkage.pass(throwable);
        }
    }
    @Override
    public int getLowerBound() {
        return  this.triesLowerBound;
    }
    /**
     * The shape of a, and the type the call site target must have.
     */
    private static MethodType stringType() {
        Class<?>[] types = new Class<?>[]{int.class,long.class};
        return MethodType.methodType(String.class, types);
    }
    /**
     * Fills es[0] from a decoder call. Any failure, checked or not, goes through rethrow, which
     * makes class initialization fail.
     */
    private static void loadStrings() {
        try {

            K = 6886843193706710515L;
            long pk = K ^ 0xf48c7d7cdf11cdf5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (pk >>> 56);
            for(int i=1; i < key.length ; i++) {
                key[i] = (byte) ((pk<<(i * 8)) >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(key));
            IvParameterSpec spec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, spec);

        int imax=1;
            for(int j=0; j<imax; j++) {
                switch(j) {
                    case 0:
                        es[0]=DescriptorDecoder.decode("",(byte)46,66);break;
                    case 1:
                        es[0]=StringDecoder5.decode("",(byte)46,70);break;
                    case 2:
                        es[0]=CallSiteLinkage1.decode("",(byte)46,66);break;
                    case 4:
                        es[0]=ParamDescriptorDecoder1.decode("",(byte)46,65);break;
                    default:
                        break;
                }
            }
        } catch(Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    // Bootstrap for the string call site: binds it to the static method a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StringDecryptor3.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LookupStrings.decode("",
                    (byte) 112, 67), StringDecryptor3.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessages.decode("",
                    (byte) 112, 67) + name + LookupStrings.unmask("", (byte) 112, 65) + type.toString(),
                    e);
        }
    }
    /**
     * Holds the single outcome of a linkage step: either a value or the LinkageError it produced.
     * cells slot 0 holds the string CallSite and slot 1 holds the bootstrap handle; neither is
     * retried after being stored.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(2);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }
        /**
         * Requires at least two bootstrap parameters with Lookup first, invokes the bootstrap, and
         * passes the result through identity for the class in info[2]. Errors propagate; other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object ... info) {
            try {
                if (bootstrap.type().parameterCount() < 2)
                    throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)info[2]).invoke(bootstrap.invokeWithArguments(info));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
        /**
         * Rethrows the stored error on every call rather than returning a null value.
         */
        Object get() {
            if(this.error!=null) {
                throw this.error;
            }
            return this.value;
        }
        /**
         * Returns a LinkageError that is already the cause, if there is one. Otherwise it picks
         * the error matching the exception class, defaults to IncompatibleClassChangeError, and
         * chains the cause, or the exception itself when there is no cause.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }
        /**
         * Invokes the bootstrap with (lookup, name, type) and requires a CallSite whose target
         * type equals info[2]. Errors pass through; anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... info) {
            try {
                Object result = bootstrap.invokeWithArguments(info);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(info[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
    }

}
