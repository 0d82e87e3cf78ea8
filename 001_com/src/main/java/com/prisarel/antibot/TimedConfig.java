/*
 * Holds a mutable, chainable configuration of two strings, a TimeUnit and a retry count, and
 * builds a shared default at class load that copy() clones. The default's two strings are not
 * literals. The static initializer first fills encodedStrings with Base64 text. Then decodeA and
 * decodeB each resolve a call site once, and its target, method a, decrypts an entry with a DES
 * key derived from a long and caches the result in decodedStrings. CallSiteLinker memoizes each
 * lookup result or linkage failure in an atomic slot, so later calls reuse it.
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TimedConfig implements Cloneable {

	/**
	 * Static fields are set in textual order before the static block runs, so cacheSize and
	 * encodedCount already hold their values when the two arrays below are sized from them.
	 */
	private static int cacheSize = Integer.reverse(1073741824);
	private static int encodedCount = Integer.reverse(1073741824);
	/**
	 * The four key parts are combined pairwise with XOR when defaultInstance is built, and a mixes
	 * the result with two more constants before using it.
	 */
	private static long keyPartA = Long.reverse(-5801360202470850044L);
	private static long keyPartB = Long.reverse(3314649325744685056L);
	private static long keyPartC = Long.reverse(-5801360202470850044L);
	private static long keyPartD = Long.reverse(3314649325744685056L);
	private static int defaultRetryCount = Integer.reverse(-1073741824);
	private static long seedValue = 2324074834095947509L;
	private static int firstIndex = Integer.reverse(0);
	private static int secondIndex = Integer.reverse(-2147483648);
	/**
	 * decodedStrings caches plaintext by index and encodedStrings holds the matching Base64
	 * ciphertext, and both are read with the same index passed to a.
	 */
	private static String[] decodedStrings = new String[cacheSize];
	private static String[] encodedStrings = new String[encodedCount];
	/**
	 * Shared template that copy() clones; it is package-visible and mutable, so changing it
	 * through a setter affects every later copy.
	 */
	static TimedConfig defaultInstance;

	String name, title;
	TimeUnit unit;
	int retryCount;

	static {
        // initEncodedStrings must run first, because a Base64-decodes encodedStrings entries and
        // would fail on a null entry.
        initEncodedStrings();
        defaultInstance = new TimedConfig(decodeA(firstIndex, keyPartA ^ keyPartB),
                decodeB(secondIndex, keyPartC ^ keyPartD), TimeUnit.MILLISECONDS, defaultRetryCount);
    }

    /**
     * The first argument is stored in name and the second in title; no value is checked, so nulls
     * are kept as given.
     */
    public TimedConfig(String text,
                        String name,
                        TimeUnit unit,
                        int retryCount) {
        this.name = text;
        this.title = name;
        this.unit = unit;
        this.retryCount = retryCount;
    }

    // Bootstrap method; looked up reflectively by its name "c" in bootstrapHandle().
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
		// Builds a MutableCallSite targeting static method a, adapted with asType to the requested
		// type; any failure becomes a RuntimeException naming the requested name and type, which
		// site then wraps in BootstrapMethodError.
		try {
			return new MutableCallSite(caller.findStatic(
	 			TimedConfig.class, "a",
	 				MethodType.fromMethodDescriptorString(EncodedTextF.decodeDescriptor("\u04f0\u0512\u0514\u04f4\u0518\u0537\u052f\u0545\u0531\u0500\u053e\u0534\u0542\u053c\u0505\u052a\u054c\u054b\u0543\u0549\u0543\u0518",
	 				(byte) 12, 70), TimedConfig.class.getClassLoader())
	 		).asType(type));
		} catch (Exception e) {
			throw new RuntimeException(EncodedTextF.decode("\u043c\u0449\u0448\u040b\u044b\u0447\u0442\u044b\u0456\u0445\u0412\u0445\u0453\u045a\u0450\u044a\u0458\u045e\u041a\u07a6\u0796\u0796\u078f\u0798\u07aa\u07bb\u07b0\u07a9\u042f",
				(byte) 12, 68) + name + EncodedTextJ.decode("\u0413", (byte) 12, 68) + type.toString(), e);
		}
	}

    // Decrypts and caches an encoded string; found by the bootstrap method under the name "a".
    private static String a(final int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants to form the DES key; on a cache hit the key
        // is never used, so only the first call per index depends on it.
        key = key ^ 0x74L ^ 0xe27a858f810e2797L;
        String result = decodedStrings[index];
        // Only the first request for an index decrypts; the result is stored, so later calls
        // return the same String instance.
        if (result == null) {
            final Cipher cipher;
            final SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83,
                        53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (final Exception ex) {
                throw new RuntimeException(EncodedTextI.decode("\u0490\u049d\u049c\u045f\u049f\u049b\u0496\u049f\u04aa\u0499\u0466\u0499\u04a7\u04ae\u04a4\u049e\u04ac\u04b2\u046e\u07fa\u07ea\u07ea\u07e3\u07ec\u07fe\u080f\u0804\u07fd", (byte) 40,
                        68));
            }
            // Splits the long into eight big-endian bytes, so 0x0102030405060708 gives 01 through
            // 08; the left shift drops higher bytes and the unsigned right shift keeps the top
            // remaining one.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded to bytes, decrypted in one doFinal call and read as
            // UTF-8; a wrong key usually shows up as BadPaddingException, which propagates to the
            // caller.
            decodedStrings[index] = result = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return result;
    }

    /**
     * Returns a shallow clone of defaultInstance, so the copy shares its String and TimeUnit
     * references but has its own fields to change through the setters.
     */
    public static TimedConfig copy() {
        try {
            return (TimedConfig) defaultInstance.clone();
        } catch (CloneNotSupportedException e) {
            // Object.clone does not throw this here, because the class implements Cloneable.
            throw new RuntimeException(e);
        }
    }

    /**
     * Setters return this so calls chain, for example copy().setName(x).setRetryCount(3).
     */
    public TimedConfig setName(String text) {
        this.name = text;
        return this;
    }

    private static void initEncodedStrings() {
        try {
            long key = seedValue ^ 0xe27a858f810e2797L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83,
                    53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) (key << (j * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The counter runs from 0 up to but not including states, taking the switch case for
            // each value in turn.
            int i = 0;
            int states = 1;
            while (i < states) {
                switch (i){
                    case 0 :
                        // Fills entries 0 and 1 with the Base64 ciphertext that a later decrypts.
                        encodedStrings[0] = EncodedTextN.decode("\u0125\u011d\u0127\u0111\u0153\u0115\u0151\u012e\u010a\u0128\u0158\u014c\u0117\u0157\u014c\u012a\u0140\u0120\u013b\u0119\u014d\u012d\u0118\u0135\u0146\u015d\u0166\u0163\u0128\u015d\u012a\u0149\u014d\u0140\u012a\u0153\u012b\u0165\u0135\u0134\u0166\u0176\u014f\u0175\u015c\u014d\u0138\u013c\u015b\u0151\u0171\u016d\u0184\u0185\u0187\u0152\u0189\u0143\u0165\u0180\u0157\u0185\u018f\u015e\u016d\u0159\u0171\u0164\u018a\u017d\u0156\u018b\u0188\u018e\u016a\u015f", (byte) 44,
                                66 );
                        encodedStrings[1] = DetailText.decode("\u047a\u04a6\u0487\u048d\u0475\u048e\u0485\u0487\u04ac\u048b\u04aa\u04ab\u0475\u04ae\u047e\u0480\u04ac\u0492\u0480\u047e\u04c4\u048f\u048c\u048d", (byte) 44,
                                68 );
                        break;
                    case 1 :
                        encodedStrings[0] = EncodedTextI.decode("\u0487\u047f\u0489\u0473\u04b5\u0477\u04b3\u0490\u046c\u048a\u04ba\u04ae\u0479\u04b9\u04ae\u048c\u04a2\u0482\u049d\u047b\u04af\u048f\u047a\u0497\u04a8\u04bf\u04c8\u04c5\u048a\u04bf\u048c\u04ab\u04af\u04a2\u048c\u04b5\u048d\u04c7\u0497\u0496\u04c8\u04d8\u04b1\u04d7\u04be\u04af\u049a\u049e\u04bd\u04b3\u04d3\u04cf\u04e6\u04e7\u04e9\u04b4\u04eb\u04a5\u04c7\u04e2\u04b9\u04e7\u04f1\u04c0\u04bf\u04c9\u04be\u04ee\u04ca\u04c2\u04d6\u04c3\u04b0\u04b1\u04ee\u04c1", (byte) 44,
                                68 );
                        encodedStrings[1] = FooterText.decode("\u0529\u0555\u0536\u053c\u0524\u053d\u0534\u0536\u055b\u053a\u055b\u0568\u054d\u0520\u0528\u0569\u0523\u053b\u0550\u0545\u0548\u052e\u0566\u056d\u054c\u056b\u054c\u0559\u0573\u054f\u0547\u0551", (byte) 44,
                                69 );
                        break;
                    case 2 :
                        encodedStrings[0] = EncodedTextD.decode("\u04b1\u049f\u049c\u04a3\u0488\u0485\u0475\u049a\u0488\u048d\u04b1\u049e\u04ab\u048f\u0480\u04b4\u04a1\u0492\u04c3\u04c3\u04c7\u048f\u048c\u048d", (byte) 44,
                                68 );
                        break;
                    case 4 :
                        encodedStrings[0] = ErrorTextTable.decode("\u013a\u0109\u010f\u012a\u0140\u010b\u0153\u0131\u0125\u0145\u0130\u0152\u0159\u0149\u015b\u0133\u012c\u014c\u015d\u0143\u0116\u012d\u012a\u012b", (byte) 44,
                                65 );
                        break;
                    default :
                        break;
                }
                ++i;
            }
        } catch (Throwable t) {
            // This runs from the static initializer, so the JVM wraps any non-Error thrown here in
            // ExceptionInInitializerError and the class fails to load.
            throw rethrow(t);
        }
    }

    public TimedConfig setUnit(TimeUnit unit) {
        this.unit = unit;
        return this;
    }

    public TimedConfig setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public TimedConfig setTitle(String name) {
        this.title = name;
        return this;
    }

    /**
     * The generic cast is erased, so the Throwable is thrown as it is, checked or not, without
     * being declared; the RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Memoizes, per slot, either a linked object or the LinkageError raised while linking it, so
     * each slot is resolved once and a failure is replayed rather than retried.
     */
    private static final class CallSiteLinker {

        /**
         * Slot 0 holds decodeA's call site, slot 1 the handle to c, and slot 2 decodeB's call
         * site.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(3);

        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first value stored, and a thread that loses the race
            // gets the winner's entry back from get, so all callers share one result.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is thrown again on every call, so a slot that failed once never
            // succeeds later.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrapMethod, Object caller, Object name, Object methodType) {
            try {
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type exactly, because callers use invokeExact; Errors pass through and anything
                // else becomes a BootstrapMethodError.
                Object result = bootstrapMethod.invokeWithArguments(caller, name, methodType);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(methodType)) throw new WrongMethodTypeException();
                return result;
            }
            catch (Error t) {
                throw t;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object caller, Object name, Object type) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) type).invoke(bootstrapMethod.invokeWithArguments(caller, name, type));
            }
            catch (Error t) {
                throw t;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective exception into a matching LinkageError, with
         * IncompatibleClassChangeError as the fallback; later matches overwrite earlier ones, and
         * a cause that is already a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the underlying cause when one exists, otherwise the
            // reflective exception itself.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Works like rethrow and is used so exceptions from invokeExact reach callers of decodeA
         * and decodeB unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }

    }

    private static String decodeA(int index, long name) {
        // The first call links slot 0 and stores either the site or the error, including a
        // LinkageError from bootstrapHandle; a cached failure makes every later call throw that
        // same error.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e80", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types to be exactly (int, long) returning String, which
            // is why the result is cast to String; changing an argument type would throw
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, name);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Looks up c once and caches the handle in slot 1; failure turns a
     * ReflectiveOperationException into a LinkageError, so the cache holds only LinkageErrors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(TimedConfig.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match c's signature exactly, Lookup, String and MethodType returning Object, or
     * findStatic throws NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] cls = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, cls);
    }

    /**
     * Type of both linked call sites, (int, long) returning String; c adapts its handle for a to
     * this type with asType.
     */
    private static MethodType decodeType() {
        Class<?>[] cls = new Class<?>[]{int.class,
                long.class };
        return MethodType.methodType(String.class, cls);
    }

    /**
     * Mirrors decodeA but caches its site in slot 2 and passes a different name, which c uses only
     * in its failure message.
     */
    private static String decodeB(int index, long name) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e83", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, name);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

}
