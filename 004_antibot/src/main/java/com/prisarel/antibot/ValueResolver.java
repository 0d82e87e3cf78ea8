/*
 * Resolves a request by delegating to a HandlerSelector and, on a null result, throws with a
 * message produced through lazily linked method handles. At class load, the static initializer
 * builds a DES cipher from keySeed and fills the encoded-string table. On first use, invokeSite
 * finds a bootstrap-shaped static method, calls it through CallSiteLinker to obtain a CallSite
 * whose target takes (int, long), and stores the site or its LinkageError in a shared two-slot
 * atomic array. The target, a, decrypts the Base64 entry at the given index with a key derived
 * from linkSeed, then caches the text in strings.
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

/**
 * Pairs a selector with a context and a start/end range; resolve never returns null.
 */
public class ValueResolver implements HandlerResolver {
    
    private final HandlerSelector delegate;
    private final ResolveContext context;
    private final int start;
    private final int end;
    
    public ValueResolver(HandlerSelector delegate, ResolveContext context, int start, int end) { 
        this.delegate = delegate;
        this.context = context;
        this.start = start;
        this.end = end;
    }

    @Override
    public Packet2 resolve(Request request) {
        // A null selection is a failure: the exception message comes from invokeSite with the
        // static siteIndex and linkSeed, so the first failing request also performs linking and
        // decryption.
        Packet2 result = delegate.select(request);
        if (result == null) {
            throw new IllegalArgumentException(invokeSite(siteIndex , linkSeed));
        }
        return result;
    }

    @Override
    public ResolveContext getContext() {
        return context;
    }
    
    @Override
    public int getStart() {
        return start;
    }
    
    @Override
    public int getEnd() {
        return end;
    }
    
    private static int stringCount = ((~168 & Integer.reverse(Integer.MIN_VALUE)) | Integer.reverse(Integer.MIN_VALUE)) & ((~168 | Integer.reverse(Integer.MIN_VALUE)) & Integer.reverse(Integer.MIN_VALUE));

	private static int mapSize = (67108864 >>> 154 | 67108864 << ~154 + 1) & ~0;

    
    /**
     * strings caches decrypted text by the same index as encodedStrings; an entry stays null until
     * a fills it.
     */
    private static String[] strings = new String[stringCount];
    private static String[] encodedStrings = new String[mapSize];
    private static long keySeed;

    static {
        // Runs once during class initialization; any failure escapes through rethrow, so
        // initialization of the class fails.
        initEncodedStrings();
    }

    private static void initEncodedStrings() {
        try {
            keySeed = -6075684887328787578L;
            // The eight key bytes come from keySeed XORed with a fixed mask.
            long key = keySeed ^ 0xC60C29A88BBE6A91L;
            Cipher DES = Cipher.getInstance("");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("");
            byte[] atob = new byte[8];
            // Splits the key big-endian: byte 0 is the top 8 bits, and byte i shifts left by i*8
            // and keeps the new top 8 bits, so key 0x0102030405060708 gives bytes 01 through 08.
            atob[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                atob[i] = (byte) (key << i * 8 >>> 56);
            }
            DES.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(atob)), new IvParameterSpec(new byte[8]));

			// The switch chooses which decoder fills the table entry for each value of i.
			int i = 0;for (int count = 1; i < count; ++i) {
				
				switch (i) {
				
				case 0: {
					encodedStrings[0] = AccountTexts.decode("", (byte) 0x6C, 0x43);
					
				}
				break;
				case 1: {
					encodedStrings[0] = BootstrapTextsF.decode("", (byte) 0x6C, 0x42);
					
				}
				break;
				case 2: {
					encodedStrings[0] = StringDecoderE.decode("", (byte) 0x6C, 0x43);
					
				}
				break;
				case 4: {
					encodedStrings[0] = ErrorMessageDecoder.decode("", (byte) 0x6C, 0x45);
					
				}
				break;
				default:
				break;
				}
			}
        } catch (Throwable t) {
            // rethrow throws the original Throwable unchanged, so checked exceptions pass without
            // being declared.
            throw rethrow(t);
        }
    }
    
    // Found by name ("a") through makeCallSite.
    private static String a(int index, long linkSeed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, 
            IllegalBlockSizeException {
        // Depends on the caller's linkSeed, combined with 0x27 and the same mask used at class
        // load.
        final long key = linkSeed ^ 0x27 ^ 0xC60C29A88BBE6A91L;
        // Decrypts lazily, once per index; index must lie within both arrays.
        if (strings[index] == null) {
            Cipher DES;
            SecretKeyFactory skf;
            try {
                DES = Cipher.getInstance("");
                skf = SecretKeyFactory.getInstance("");
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderG.decode("",
                        (byte) 0x29, 0x43));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DES.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, and reads the bytes as UTF-8 before
            // caching the result.
            strings[index] = new String(DES.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return strings[index];
    }

    private static long linkSeed = Long.reverse(-8804693605849795115L);
    private static int siteIndex = Integer.reverse(0);

    /**
     * Has the bootstrap shape (Lookup, String, MethodType): it finds a static method of this
     * class, adapts it to the requested type with asType and wraps it in a MutableCallSite, and on
     * failure reports the name and type.
     */
    private static Object makeCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ValueResolver.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderK.decode("", (byte) 0x75, 0x45), ValueResolver.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderE.decodeMessage("", (byte) 0x75, 0x41) + name +
                    StringDecoderC.decode("", (byte) 0x75, 0x42) + type.toString(), ex);
        }
    }

    /**
     * Slot 0 holds the linked CallSite, or the error from linking it; only the first call links,
     * and later calls reuse the stored outcome.
     */
    private static String invokeSite(int siteIndex, long linkSeed) {
        CallSiteLinker cs = CallSiteLinker.cells.get(0);
        if (cs == null) {
            MethodHandle bootstrapHandle;
            try {
                bootstrapHandle = bootstrapHandle();
                // The type argument becomes arguments[2], which site checks against the target's
                // type so that the invokeExact below matches.
                cs = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle, MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                // Caching the LinkageError makes every later call rethrow that error instead of
                // linking again.
                cs = CallSiteLinker.keep(0, null, err);
            }
        }
        MethodHandle handle;
        try {
            handle = ((CallSite) cs.get()).getTarget();
        } catch (Throwable e) {
            throw CallSiteLinker.<RuntimeException>pass(e);
        }

        String string;

        try {
            // invokeExact needs the exact (int, long)String signature, which the cast and argument
            // types here supply.
            string = (String) handle.invokeExact(siteIndex , linkSeed);
        } catch (Throwable e) {
            throw CallSiteLinker.<RuntimeException>pass(e);
        }

        return string;
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap method handle, or the error from looking it up.
        CallSiteLinker cs = CallSiteLinker.cells.get(1);
        if (cs == null) {
            MethodHandle linker;
            try {
                linker = MethodHandles.lookup().findStatic(ValueResolver.class, "", bootstrapType());
                cs = CallSiteLinker.keep(1, linker, null);
            } catch (NoSuchMethodException | IllegalAccessException ex) {
                // Reflective lookup exceptions become LinkageErrors through failure, so they can
                // be cached like link errors.
                cs = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
            } catch (LinkageError err) {
                cs = CallSiteLinker.keep(1, null, err);
            }
        }

        try {
            return (MethodHandle) cs.get();
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallSiteLinker {
        /**
         * Slot 0 holds the call site and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps only the first published outcome; a thread that loses the race
            // reads the winner's entry, so all callers share one result.
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap method with (lookup, name, type) and accepts only a CallSite whose
         * target type equals arguments[2]; Errors pass through, and any other throwable is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... arguments) {
            try {
                Object value = bsm.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return value;
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... arguments) {
            try {
                // Requires at least two parameters with Lookup first; identity of the class in
                // arguments[2] then checks the bootstrap result against that type.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bsm.invokeWithArguments(arguments));
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already present as the cause is returned unchanged; otherwise the
            // error type follows the exception type, defaulting to IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            } else {
                LinkageError err = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    err = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(cause.getMessage());
                }

                // Chains the underlying cause when there is one, otherwise the reflective
                // exception itself.
                err.initCause(cause.getCause() == null ? cause : cause.getCause());
                return err;
            }
        }

        /**
         * The cast to T is unchecked after erasure, so any Throwable leaves here without a throws
         * clause; callers write throw pass(e) so the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
