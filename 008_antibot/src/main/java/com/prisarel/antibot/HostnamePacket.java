/*
 * Packet codec that holds one hostname: read takes a string from the buffer and rejects null or
 * empty values, write puts it back, and getAddress resolves it. Exception messages and the
 * toString text are fetched through four helpers. Each helper links a call site on first use,
 * through bootstrapHandle, and then calls its target with an (int, long) pair. The decoder method
 * Base64-decodes and decrypts an entry of encryptedStrings and caches the result in
 * decodedStrings. Static blocks run top to bottom at class load, so all the index and key fields
 * are set before initStrings fills the arrays.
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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class HostnamePacket implements PacketCodec2 {

    // Links each message call site to the string decoder method "a".
    static Object bootstrap(MethodHandles.Lookup callerClass, String dynMethodName, MethodType dynMethodType) {
        // The method name is built from a single byte and the descriptor comes from
        // DescriptorDecoder. asType adapts the handle to dynMethodType so the call site's type
        // matches what the caller asked for.
        try {
            return new MutableCallSite(callerClass.findStatic(HostnamePacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.log_ValuesSRC("", (byte) 126, 69),
                    HostnamePacket.class.getClassLoader())).asType(dynMethodType));
        } catch (Exception e) {
            // The message joins decoded text with the requested name and type, and the original
            // exception is kept as the cause.
            throw new RuntimeException(LinkFailureDecoder.log_ValuesSRC("", (byte) 126, 69) + dynMethodName
                    + MessageJoinDecoder.log_ValuesSRC("", (byte) 126, 65) + dynMethodType.toString(), e);
        }
    }
    
    /**
     * Arguments for nullMessage: nullCheckSeed & nullCheckMask is 0 & -1 = 0, so index 0, with
     * nullCheckKey as the long key.
     */
    static int nullCheckSeed = Integer.reverse(0);
	static int nullCheckMask = Integer.reverse(-1);
	static long nullCheckKey = Long.reverse(4840809185347931532L);
    static int emptyCheckSeed;
	static long emptyCheckKey;
	static long emptyCheckMask;
    static {
		// Java masks int shift distances to five bits, so 97 acts as 1 and -97 as 31: 2 >>> 1 is 1
		// and 2 << 31 overflows to 0, giving index 1. The & ~0 changes nothing.
		emptyCheckSeed = (2 >>> 97 | 2 << -97) & ~0;
    	emptyCheckKey = Long.reverse(5849615501878922636L);
		emptyCheckMask = Long.reverse(1297036692682702848L);
    }

    /**
     * Set only by a successful read; until then getHostname, getAddress, write and toString all
     * see null.
     */
    String hostname;

    HostnamePacket() {}

    @Override
    public InetAddress getAddress() throws UnknownHostException {
        // InetAddress.getByName parses a literal IP string directly and otherwise does a name
        // lookup, throwing UnknownHostException when it cannot resolve.
        return InetAddress.getByName(hostname);
    }

    public String getHostname() {
        return hostname;
    }

    @Override
    public byte[] encode() {
        // This codec offers no byte-array form; bytes go out through write instead.
        throw new UnsupportedOperationException();
    }
    
    static int toStringSeed;
	static long toStringKeyA;
	static long toStringKeyB;
	static int toStringMaskA;
	static int toStringMaskB;
	static long toStringKeyC;
    
    static {
    	// ~176 + 1 is -176. The shifts act as 16 both ways, so 131072 >>> 16 is 2 and the left
    	// shift overflows to 0, giving prefix index 2.
    	toStringSeed = (131072 >>> 176 | 131072 << ~176 + 1) & ~0;
    	toStringKeyA = Long.reverse(5849615501878922636L);
    	toStringKeyB = Long.reverse(1297036692682702848L);
    	// The shifts act as 20 and 12: 3145728 >>> 20 is 3 and the left shift overflows to 0. The
    	// next line rotates -1, which stays -1, so the suffix index is 3 & -1 = 3.
    	toStringMaskA = 3145728 >>> 148 | 3145728 << ~148 + 1;
    	toStringMaskB = (-1 >>> 241 | -1 << ~241 + 1) & ~0;
    	toStringKeyC = Long.reverse(4840809185347931532L);
    }

    @Override
    public String toString() {
        // Each call goes through the linked call sites; after the first call for an index, the
        // decoder returns its cached string.
        return prefixText(toStringSeed, toStringKeyA ^ toStringKeyB) + this.getHostname() + suffixText(toStringMaskA & toStringMaskB, toStringKeyC);
    }

	/**
	 * Cell 1 caches the bootstrap handle, whose type is (Lookup, String, MethodType) to Object. A
	 * lookup failure becomes a LinkageError stored in the cell, so every later call rethrows it
	 * from get() instead of retrying.
	 */
	private static MethodHandle bootstrapHandle() {
	    CallSiteLinker lk = CallSiteLinker.cells.get(1);
	    if (lk == null) {
	        try {
	            lk = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(HostnamePacket.class, "", HostnamePacket.bootstrapType()), null);
	        } catch (ReflectiveOperationException e) {
	            lk = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
	        } catch (LinkageError e) {
	            lk = CallSiteLinker.keep(1, null, e);
	        }
	    }

	    return (MethodHandle)lk.get();
	}
	private static MethodType bootstrapType() {
	    Class<?>[] array = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
	    return MethodType.methodType(Object.class, array);
	}

	/**
	 * Cell 0 holds this helper's call site. The first call links it by running the bootstrap
	 * handle with this class's lookup, an empty name and the type (int, long) to String.
	 */
	private static String nullMessage(int k, long n) {
	    CallSiteLinker lk = CallSiteLinker.cells.get(0);
	    if (lk == null) {
	        try {
	            MethodType mt = MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
	            lk = CallSiteLinker.keep(0, CallSiteLinker.site(HostnamePacket.bootstrapHandle(), MethodHandles.lookup(), "", mt), null);
	        } catch (LinkageError e) {
	            // A failed link is cached like a success, so each later call rethrows the same
	            // error.
	            lk = CallSiteLinker.keep(0, null, e);
	        }
	    }
	
	    try {
	        // The target is read on every call, so a MutableCallSite that gets retargeted takes
	        // effect here. invokeExact works because site() already checked that the target type
	        // equals mt.
	        MethodHandle mh = ((CallSite)lk.get()).getTarget();
	        return (String)mh.invokeExact(k, n);
	    } catch (Throwable t) {
	        // pass rethrows any Throwable, checked or not, without wrapping it.
	        throw CallSiteLinker.pass(t);
	    }
	}

    @Override
    public void read(ByteBuf buf, int protocol) {
        // A null string and an empty one get different messages (indices 0 and 1). Because
        // this.hostname is assigned only after both checks, a rejected read leaves the old value
        // in place.
        String hostname = BufferUtil.readString(buf);

        if (hostname == null) {
            throw new IllegalArgumentException(nullMessage(nullCheckSeed & nullCheckMask, nullCheckKey));
        }

        if (hostname.isEmpty()) {
            throw new IllegalArgumentException(emptyMessage(emptyCheckSeed, emptyCheckKey ^ emptyCheckMask));
        }

        this.hostname = hostname;
    }

    @Override
    public void write(ByteBuf buf, int protocol) {
        BufferUtil.writeString(buf, hostname);
    }
    
	/**
	 * Same linking scheme as nullMessage, using cell 2.
	 */
	private static String emptyMessage(int k, long n) {
	    CallSiteLinker lk = CallSiteLinker.cells.get(2);
	    if (lk == null) {
	        try {
	            MethodType mt = MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
	            lk = CallSiteLinker.keep(2, CallSiteLinker.site(HostnamePacket.bootstrapHandle(), MethodHandles.lookup(), "", mt), null);
	        } catch (LinkageError e) {
	            lk = CallSiteLinker.keep(2, null, e);
	        }
	    }
	
	    try {
	        MethodHandle mh = ((CallSite)lk.get()).getTarget();
	        return (String)mh.invokeExact(k, n);
	    } catch (Throwable t) {
	        throw CallSiteLinker.pass(t);
	    }
	}

	/**
	 * Same linking scheme, using cell 3; toString calls it with index 2.
	 */
	private static String prefixText(int k, long n) {
	    CallSiteLinker lk = CallSiteLinker.cells.get(3);
	    if (lk == null) {
	        try {
	            MethodType mt = MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
	            lk = CallSiteLinker.keep(3, CallSiteLinker.site(HostnamePacket.bootstrapHandle(), MethodHandles.lookup(), "", mt), null);
	        } catch (LinkageError e) {
	            lk = CallSiteLinker.keep(3, null, e);
	        }
	    }
	
	    try {
	        MethodHandle mh = ((CallSite)lk.get()).getTarget();
	        return (String)mh.invokeExact(k, n);
	    } catch (Throwable t) {
	        throw CallSiteLinker.pass(t);
	    }
	}

	/**
	 * Same linking scheme, using cell 4; toString calls it with index 3.
	 */
	private static String suffixText(int k, long n) {
	    CallSiteLinker lk = CallSiteLinker.cells.get(4);
	    if (lk == null) {
	        try {
	            MethodType mt = MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
	            lk = CallSiteLinker.keep(4, CallSiteLinker.site(HostnamePacket.bootstrapHandle(), MethodHandles.lookup(), "", mt), null);
	        } catch (LinkageError e) {
	            lk = CallSiteLinker.keep(4, null, e);
	        }
	    }
	
	    try {
	        MethodHandle mh = ((CallSite)lk.get()).getTarget();
	        return (String)mh.invokeExact(k, n);
	    } catch (Throwable t) {
	        throw CallSiteLinker.pass(t);
	    }
	}
    
	static String[] decodedStrings;
	static String[] encryptedStrings;
	static int decodedCacheSize;
	static int encryptedStringCount;
	
	static {
		// Integer.reverse moves bit 29 to bit 2, so the cache holds 4 slots. The next line gives 4
		// encrypted slots too, because 32768 >>> 13 is 4 and the left shift overflows.
		decodedCacheSize = Integer.reverse(536870912);
    	encryptedStringCount = (32768 >>> 109 | 32768 << -109) & ~0;
    	decodedStrings = new String[decodedCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        // Must run after both arrays are allocated, or the stores in initStrings would fail.
        HostnamePacket.initStrings();
    }

    static long desKeySeed;
    /**
     * Builds an 8-byte key from desKeySeed and initializes a cipher with it, then stores the
     * encrypted entries. With stringCount 1 the loop runs once, with i = 0, and case 0 fills slots
     * 0 to 3, which are the indices the helpers use.
     */
    static void initStrings() {
        try {
            desKeySeed = 3580705260110378122L;
            long key = desKeySeed ^ 0xE20D48E1B44E1341L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The bytes are taken big-endian: shifting left by i*8 and then right by 56 isolates
            // byte i from the top. For example, 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),  new IvParameterSpec(new byte[8]));
            int stringCount = 1;
            for (int i = 0; i < stringCount; i++) {
                switch (i) {

                case 0:
                    encryptedStrings[0] = Decoder14.log_ValuesSRC("", (byte) 41, 65);

                    encryptedStrings[1] = DecryptorA.log_ValuesSRC("", (byte) 41, 67);

                    encryptedStrings[2] = MessageDecoderH.log_ValuesSRC("", (byte) 41, 70);

                    encryptedStrings[3] = MessageDecoderE.log_ValuesSRC("", (byte) 41, 66);

                    break;

                case 1:
                    encryptedStrings[0] = BitDecoder.log_ValuesSRC("", (byte) 41, 68);

                    encryptedStrings[1] = ChatStrings.log_ValuesSRC("", (byte) 41, 65);

                    encryptedStrings[2] = MessageDecoderE.log_ValuesSRC("", (byte) 41, 66);

                    encryptedStrings[3] = ErrorStrings.log_ValuesSRC("", (byte) 41, 68);

                    break;

                case 2:
                    encryptedStrings[0] = CountDecoder.log_ValuesSRC("", (byte) 41, 69);

                    break;

                case 4:
                    encryptedStrings[0] = MessageDecoderF.log_ValuesSRC("", (byte) 41, 70);

                    break;

                default:
                    break;
                }
            }
        } catch (Throwable t) {
            // A checked exception thrown here escapes the static initializer, so class loading
            // fails with ExceptionInInitializerError.
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast is erased, so this throws t unchanged without a throws clause. The return type lets
     * callers write throw sneakyThrow(t) so the compiler treats the branch as ended.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Immutable record of one link attempt: either a value or the LinkageError that replaced it.
     * cells has one slot each for the null, bootstrap, empty, prefix and suffix entries.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static CallSiteLinker keep(int i, Object value, LinkageError error) {
            // compareAndSet from null means the first thread to store wins. Returning the slot's
            // content gives a losing thread the winner's object, so all callers share one result.
            cells.compareAndSet(i, null, new CallSiteLinker(value, error));
            return cells.get(i);
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals args[2], the requested
         * type. Errors pass through as they are, and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object ... args) {
            try {
                Object callSite = handle.invokeWithArguments(args);
                if (callSite instanceof CallSite == false) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The handle must take at least two parameters, the first a Lookup. args[2] names the
         * result class, and the identity handle converts the bootstrap result to that class.
         */
        static Object constant(MethodHandle handle, Object ... args) {
            try {
                MethodType type = handle.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> constantType = (Class<?>)args[2];
                return MethodHandles.identity(constantType).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * An existing LinkageError cause is returned as it is. Otherwise the exception type is
         * mapped to the matching error, falling back to IncompatibleClassChangeError, and its
         * cause is set to the original cause or to e itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            IncompatibleClassChangeError lie = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                lie = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                lie = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                lie = new NoSuchFieldError(e.getMessage());
            }
            lie.initCause(e.getCause() == null ? e : e.getCause());
            return lie;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    // Looked up by name from the call site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants before it is used; index must be below 4,
        // the length of both arrays.
        key = (key ^ 0x48L ^ 0xE20D48E1B44E1341L);
        // Each slot is decrypted only once; later calls return the cached string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the key factory is reported with decoded text
                // and no cause.
                throw new RuntimeException(ChainDecoder.log_ValuesSRC("", (byte) 62, 67));
            }

            // Same big-endian byte split as initStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The entry is Base64-decoded, decrypted and read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }
}
