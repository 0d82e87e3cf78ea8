package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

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

import lombok.Generated;

public class SignatureVerifier {
    private final String suffix;
    private static int prefixStart;
    private static int encryptedSize;
    private static int substringStart;
    private static int suffixOffset;
    private static long cipherSeed;
    private static int prefixCharOffset;
    private static int cacheSize;
    private static int payloadOffset;
    private static long keySeed;
    private static String[] decryptedCache;
    private static long keyBits;
    private static String[] encryptedStrings;
    private static int bytesOffset;
    private static int signatureOffset;
    private final String prefix;
    private static int jsonKeyIndex = Integer.reverse(0);

    // Bootstrap method (looked up by name) that binds the call site to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType methodType)
    {
      try {
        return new MutableCallSite(lookup.findStatic(SignatureVerifier.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStrings06.decrypt("\u051e\u0540\u0542\u0522\u0546\u0565\u055d\u0573\u055f\u052e\u056c\u0562\u0570\u056a\u0533\u0558\u057a\u0579\u0571\u0577\u0571\u0546", (byte)58, 69), SignatureVerifier.class.getClassLoader())).asType(methodType));
      } catch (Exception e) {
        throw new RuntimeException(ByteStringReader.decrypt("\u04c6\u04d3\u04d2\u0495\u04d5\u04d1\u04cc\u04d5\u04e0\u04cf\u049c\u04cf\u04dd\u04e4\u04da\u04d4\u04e2\u04e8\u04a4\u080a\u081d\u0836\u0822\u081d\u082c\u082f\u0838\u0836\u0834\u0813\u0833\u0849\u04bd", (byte)58, 68) + name + StringDecoderC3.decrypt("\u049d", (byte)58, 68) + methodType.toString(), e);
      }
    }

    @Generated
	public String getSuffix() {
		return this.suffix;
	}

	private static void initStrings() {
        try {
            keyBits = -526705831926141434L;
            long keyLong = keyBits ^ 0xf91527b64abd97a8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte)(67 + 2), (byte)(51 + 32), (byte)(2 + 45), (byte)(22 + 45), (byte)(41 + 25), (byte)(52 + 15), (byte)(32 + 15), (byte)(54 + 26), (byte)(65 + 10), (byte)(45 + 22), (byte)(47 + 36), (byte)(16 + 37), (byte)(18 + 62), (byte)(28 + 69), (byte)(59 + 41), (byte)(60 + 40), (byte)(7 + 98), (byte)((char)'n'), (byte)(93 + 10)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(56 + 12), (byte)(32 + 37), (byte)'S'}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyLong >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(keyLong << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0: {
                        encryptedStrings[0] = BootstrapTextsH.decrypt("\u058c\u0585\u058a\u0586\u058d\u0593\u0564\u058a\u0598\u0566\u055c\u054f\u057a\u055c\u0577\u059b\u0593\u057c\u0590\u0576\u0599\u0595\u056c\u056d", (byte)93, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderC3.decode("\u053f\u0538\u053d\u0539\u0540\u0546\u0517\u053d\u054b\u0519\u050f\u0525\u0551\u0553\u0541\u0540\u0544\u052d\u0520\u0531\u0536\u0522\u051f\u0520", (byte)93, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = EncodedStrings01.decrypt("\u0587\u0593\u058b\u057d\u056c\u057f\u056a\u0592\u0550\u059b\u055c\u059c\u059b\u0567\u058c\u056b\u058b\u0590\u055e\u057c\u0578\u0595\u056c\u056d", (byte)93, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = EncodedTextReader.decrypt("\u0565\u0566\u057c\u0563\u0572\u0570\u056f\u058f\u0559\u056e\u0589\u0559\u0594\u059e\u0571\u056a\u0571\u0599\u05a2\u057d\u0579\u056f\u056c\u056d", (byte)93, 70);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

	@Generated
	public SignatureVerifier(String prefix, String suffix) {
		this.prefix = prefix;
		this.suffix = suffix;
	}

	public boolean verify(JSONObject response, String nonce, byte[] payloadData) {
        String signatureHash = response.getString(callSite(jsonKeyIndex, cipherSeed ^ keySeed));
        byte[] nonceBytes = ((char)prefixCharOffset + nonce.substring(substringStart)).getBytes(StandardCharsets.UTF_8);
        byte[] prefixBytes = this.prefix.getBytes(StandardCharsets.UTF_8);
        byte[] suffixBytes = this.suffix.getBytes(StandardCharsets.UTF_8);
        byte[] combined = new byte[prefixBytes.length + payloadData.length + nonceBytes.length + suffixBytes.length];
        System.arraycopy(prefixBytes, prefixStart, combined, payloadOffset, prefixBytes.length);
        System.arraycopy(payloadData, signatureOffset, combined, prefixBytes.length, payloadData.length);
        System.arraycopy(nonceBytes, bytesOffset, combined, prefixBytes.length + payloadData.length, nonceBytes.length);
        System.arraycopy(suffixBytes, suffixOffset, combined, prefixBytes.length + payloadData.length + nonceBytes.length, suffixBytes.length);
        String computedHash = DigestHelper.digest.hash(combined);
        return computedHash.equals(signatureHash);
    }

    @Generated
	public String getPrefix() {
		return this.prefix;
	}

    // Decrypts the entry at the given index once and caches the result; looked up by name from c().
    private static String a(int idx, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long maskedSeed = seed ^ 0x69L;
        long keyMask = 0xf91527b64abd97a8L;
        long keyLong = maskedSeed ^ keyMask;
        if (decryptedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte)(47 + 21), (byte)(57 + 12), (byte)(53 + 30), (byte)(5 + 42), (byte)(37 + 30), (byte)(46 + 20), (byte)(33 + 34), (byte)(32 + 15), (byte)(17 + 63), (byte)(52 + 23), (byte)(53 + 14), (byte)(25 + 58), (byte)(38 + 15), (byte)(32 + 48), (byte)97, (byte)(99 + 1), (byte)100, (byte)(46 + 59), (byte)(49 + 61), (byte)(93 + 10)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)'D', (byte)(44 + 25), (byte)'S'}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoder9.decrypt("\u045a\u0467\u0466\u0429\u0469\u0465\u0460\u0469\u0474\u0463\u0430\u0463\u0471\u0478\u046e\u0468\u0476\u047c\u0438\u079e\u07b1\u07ca\u07b6\u07b1\u07c0\u07c3\u07cc\u07ca\u07c8\u07a7\u07c7\u07dd", (byte)22, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyLong >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(keyLong << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedCache[idx];
    }

    static {
        cipherSeed = Long.reverse(6950839026270276895L);
        keySeed = Long.reverse(-7638104968020361216L);
        prefixCharOffset = Integer.reverse(-570425344);
        substringStart = Integer.reverse(167772160);
        prefixStart = (0 >>> 143 | 0 << -143) & ~0;
        payloadOffset = (0 >>> 99 | 0 << ~99 + 1) + 0;
        signatureOffset = Integer.reverse(0);
        bytesOffset = (0 >>> 241 | 0 << ~241 + 1) & ~0;
        suffixOffset = (0 >>> 46 | 0 << -46) & ~0;
        cacheSize = Integer.reverse(Integer.MIN_VALUE);
        encryptedSize = Integer.reverse(Integer.MIN_VALUE);
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        SignatureVerifier.initStrings();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T)throwable;
	}

	private static String callSite(int index, long key) {
		CallSiteCache linked = CallSiteCache.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(0,
						CallSiteCache.site(
								handle(), MethodHandles.lookup(), "\u3e80",
								callSiteType()),
						null);
			} catch (LinkageError e) {
				linked = CallSiteCache.keep(0, null, e);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
	}

	private static MethodHandle handle() {
		CallSiteCache linked = CallSiteCache.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(1,
						MethodHandles.lookup().findStatic(SignatureVerifier.class, new String(new byte[] { 99 }, StandardCharsets.UTF_8),
								lookupType()),
						null);
			} catch (ReflectiveOperationException e) {
				linked = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
			} catch (LinkageError e) {
				linked = CallSiteCache.keep(1, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType lookupType() {
		Class<?>[] x = new Class<?>[3];
		x[0] = MethodHandles.Lookup.class;
		x[1] = String.class;
		x[2] = MethodType.class;
		return MethodType.methodType(Object.class, x);
	}

	private static MethodType callSiteType() {
		Class<?>[] x = new Class<?>[2];
		x[0] = int.class;
		x[1] = long.class;
		return MethodType.methodType(String.class, x);
	}

	private static final class CallSiteCache {

		static final AtomicReferenceArray<CallSiteCache> cells =
				new AtomicReferenceArray<>(2);

		final Object value;
	    final LinkageError error;

		CallSiteCache(Object v, LinkageError e) {
			this.value = v;
			this.error = e;
	    }

		static CallSiteCache keep(int i, Object v, LinkageError e) {
			cells.compareAndSet(i, null, new CallSiteCache(v, e));
			return cells.get(i);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object v = bootstrap.invokeWithArguments(arguments);
				if (!(v instanceof CallSite)) {
					throw new ClassCastException();
				}
				MethodHandle target = ((CallSite) v).getTarget();
				if (!target.type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return v;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		@SuppressWarnings({ "unused", "unchecked" })
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Class<Object> t = (Class<Object>) arguments[2];
				return MethodHandles.identity(t).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError t = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				t = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				t = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				t = new NoSuchFieldError(e.getMessage());
			}
			t.initCause(e.getCause() == null ? e : e.getCause());
			return t;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

}
