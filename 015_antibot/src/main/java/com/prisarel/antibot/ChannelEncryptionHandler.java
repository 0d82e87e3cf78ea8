package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ChannelEncryptionHandler implements PacketListener {

    private final PublicKey publicKey;
    private final AntiBotHandler connection;
    private byte[] payload;

    // String table: encrypted entries and their lazily decrypted values
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
	private static long desKeySeed;

    // Index and key parts passed to each decryptSite call
    private static int site0Index = Integer.reverse(0);
    private static long site0KeyA;
    private static long site0KeyB;
    private static int site1Index;
    private static long site1KeyA;
    private static long site1KeyB;
    private static int site2Index;
    private static long site2KeyA;
    private static long site2KeyB;
    private static int site3IndexA;
    private static int site3IndexB;
    private static long site3Key;
    private static int site4Index;
    private static long site4KeyA;
    private static long site4KeyB;
    private static int site5Index;
    private static long site5KeyA;
    private static long site5KeyB;
    private static int site6IndexA;
    private static int site6IndexB;
    private static long site6Key;
    private static int site7IndexA;
    private static int site7IndexB;
    private static long site7Key;
    private static int site8Index;
    private static long site8KeyA;
    private static long site8KeyB;
    private static int site9Index;
    private static long site9Key;
    private static int site10Index;
    private static long site10Key;
    private static int site11Index;
    private static long site11Key;
    private static int site12Index;
    private static long site12Key;
    private static int decryptedCount;
    private static int encryptedCount;

    // Resolved by name from createBootstrapSite
	private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyPart0 = key ^ 0x70L;
        long keyPart1 = keyPart0 ^ 0x8d59cfd00310dc73L;
        long keyPart2 = keyPart1;
        long finalKey = keyPart2;
        // Lazy
        if (decryptedStrings[index] != null) return decryptedStrings[index];

        Cipher cipher;
        SecretKeyFactory skf;
        
        try {
            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(StringDecryptorC.decodeC("", (byte) 53, 67));
        }
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (finalKey >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (finalKey << (i * 8) >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        return decryptedStrings[index];
    }
    
    private static void initStringTable() {
        try {
            desKeySeed = -7893085790833350339L;

            long keyPart0 = desKeySeed ^ 0x8d59cfd00310dc73L;
            long keyPart1 = keyPart0;
            long keyPart2 = keyPart1;
            long finalKey = keyPart2;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (finalKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (finalKey << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int passCount = 1;
            for (int pass = 0; pass < passCount; pass++) {
                switch (pass) {
                case 0:
                    encryptedStrings[0] = StringDecryptorA.decodeD("", (byte) 109, 68);
                    encryptedStrings[1] = StringDecryptorD.decodeF("", (byte) 109, 70);
                    encryptedStrings[2] = StringDecryptorE.decodeE("", (byte) 109, 69);
                    encryptedStrings[3] = StringDecryptorF.decodeA("", (byte) 109, 65);
                    encryptedStrings[4] = StringDecryptorD.decodeD("", (byte) 109, 68);
                    encryptedStrings[5] = StringDecryptorG.decodeC("", (byte) 109, 67);
                    encryptedStrings[6] = StringDecryptorH.decodeB("", (byte) 109, 66);
                    encryptedStrings[7] = StringDecryptorI.decodeC("", (byte) 109, 67);
                    encryptedStrings[8] = StringDecryptorJ.decodeA("", (byte) 109, 65);
                    encryptedStrings[9] = StringDecryptorK.decodeC("", (byte) 109, 67);
                    encryptedStrings[10] = StringDecryptorI.decodeA("", (byte) 109, 65);
                    encryptedStrings[11] = StringDecryptorE.decodeA("", (byte) 109, 65);
                    encryptedStrings[12] = StringDecryptorL.decodeE("", (byte) 109, 69);
                    break;
                case 1:
                    encryptedStrings[0] = StringDecryptorM.decodeF("", (byte) 109, 70);
                    encryptedStrings[1] = StringDecryptorK.decodeD("", (byte) 109, 68);
                    encryptedStrings[2] = StringDecryptorN.decodeD("", (byte) 109, 68);
                    encryptedStrings[3] = StringDecryptorO.decodeD("", (byte) 109, 68);
                    encryptedStrings[4] = StringDecryptorO.decodeB("", (byte) 109, 66);
                    encryptedStrings[5] = StringDecryptorA.decodeE("", (byte) 109, 69);
                    encryptedStrings[6] = StringDecryptorH.decodeE("", (byte) 109, 69);
                    encryptedStrings[7] = StringDecryptorE.decodeB("", (byte) 109, 66);
                    encryptedStrings[8] = StringDecryptorJ.decodeD("", (byte) 109, 68);
                    encryptedStrings[9] = StringDecryptorP.decodeF("", (byte) 109, 70);
                    encryptedStrings[10] = StringDecryptorC.decodeF("", (byte) 109, 70);
                    encryptedStrings[11] = StringDecryptorF.decodeA("", (byte) 109, 65);
                    encryptedStrings[12] = StringDecryptorQ.decodeF("", (byte) 109, 70);
                    break;
                case 2:
                    encryptedStrings[0] = StringDecryptorA.decodeF("", (byte) 109, 70);
                    break;
                case 4:
                    encryptedStrings[0] = StringDecryptorI.decodeF("", (byte) 109, 70);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable problem) {
            throw rethrowUnchecked(problem);
        }
    }

    @Override
    public AddressSource getSource() {
        return AddressSource.ENCRYPTION;
    }

    static {
        site0KeyA = Long.reverse(-4857257648442806711L);
        site0KeyB = Long.reverse(1008806316530991104L);
        site4Index = 524288 >>> 115 | 524288 << ~115 + 1;
        site4KeyA = Long.reverse(-4857257648442806711L);
        site4KeyB = Long.reverse(1008806316530991104L);
        site5Index = (8 >>> 34 | 8 << -34) & ~0;
        site5KeyA = Long.reverse(-4857257648442806711L);
        site5KeyB = Long.reverse(1008806316530991104L);
        site6IndexA = Integer.reverse(-1073741824);
        site6IndexB = Integer.reverse(-1);
        site6Key = Long.reverse(-5577833588822086071L);
        site7IndexA = 64 >>> 4 | 64 << -4;
        site7IndexB = Integer.reverse(-1);
        site7Key = Long.reverse(-5577833588822086071L);
        site8Index = 327680 >>> 48 | 327680 << -48;
        site8KeyA = Long.reverse(-4857257648442806711L);
        site8KeyB = Long.reverse(1008806316530991104L);
        site9Index = Integer.reverse(1610612736);
        site9Key = Long.reverse(-5577833588822086071L);
        site10Index = 939524096 >>> 27 | 939524096 << ~27 + 1;
        site10Key = Long.reverse(-5577833588822086071L);
        site11Index = Integer.reverse(268435456);
        site11Key = Long.reverse(-5577833588822086071L);
        site12Index = (-2147483644 >>> 63 | -2147483644 << ~63 + 1) & ~0;
        site12Key = Long.reverse(-5577833588822086071L);
        site1Index = (640 >>> 38 | 640 << ~38 + 1) & ~0;
        site1KeyA = Long.reverse(-4857257648442806711L);
        site1KeyB = Long.reverse(1008806316530991104L);
        site2Index = Integer.reverse(-805306368);
        site2KeyA = Long.reverse(-4857257648442806711L);
        site2KeyB = Long.reverse(1008806316530991104L);
        site3IndexA = Integer.reverse(805306368);
        site3IndexB = (-1 >>> 138 | -1 << ~138 + 1) & ~0;
        site3Key = Long.reverse(-5577833588822086071L);
        decryptedCount = Integer.reverse(-1342177280);
        encryptedCount = (208 >>> 100 | 208 << -100) & ~0;
        // String Table Init
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStringTable();
    }
    
    private static Object createBootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChannelEncryptionHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecryptorA.decodeA("",(byte) 74, 65), ChannelEncryptionHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecryptorB.decodeB("",(byte) 74, 66) + name + StringDecryptorA.decodeA("",(byte) 74, 65) + type.toString(), e);
        }
    }

	@Override
    public void handle(Packet packet) {
        if (packet instanceof IntPair) {
            IntPair keyRequest = (IntPair) packet;
            int keyLength = keyRequest.getSecond();
            if (keyLength <= 0) {
                throw new IllegalArgumentException(decryptSite0(site0Index, site0KeyA ^ site0KeyB) + keyLength);
            }
            payload = StringCrypto2.randomBytes(keyLength);
            byte[] keyHash = RsaCipherHelper.encryptSafe(payload, publicKey);
            connection.getChannel().send(new PayloadPacket2(keyHash));
        } else if (packet instanceof PayloadPacket) {
            if (payload == null) {
                throw new QuietException(decryptSite4(site4Index, site4KeyA ^ site4KeyB));
            }

            PayloadPacket payloadPacket = (PayloadPacket) packet;
            int iv = payloadPacket.getWidth();
            if (iv <= 0) {
                throw new IllegalArgumentException(decryptSite5(site5Index, site5KeyA ^ site5KeyB) + iv);
            }

            int key = payloadPacket.getHeight();
            if (key <= 0) {
                throw new IllegalArgumentException(decryptSite6(site6IndexA & site6IndexB, site6Key) + key);
            }

            byte[] hash = CipherUtil.decryptWithIv(payloadPacket.getPayload(), payload, iv);
            if (hash.length != key) {
                throw new IllegalArgumentException(decryptSite7(site7IndexA & site7IndexB, site7Key) + hash.length + decryptSite8(site8Index, site8KeyA ^ site8KeyB) + key);
            }

            ChannelPipeline pipeline = connection.getChannel().getPipeline();
            pipeline.addBefore(decryptSite9(site9Index, site9Key), decryptSite10(site10Index, site10Key), CipherEncoder.fromKeyAndIv(hash, iv));
            pipeline.addBefore(decryptSite11(site11Index, site11Key), decryptSite12(site12Index, site12Key), EncryptedPacketDecoder.createFromSeed(hash, iv));
            connection.setHandler(new EncryptionHandler(connection));
        } else {
            throw new IllegalArgumentException(decryptSite1(site1Index, site1KeyA ^ site1KeyB) + packet.getClass().getCanonicalName() + decryptSite2(site2Index, site2KeyA ^ site2KeyB) + getSource() + decryptSite3(site3IndexA & site3IndexB, site3Key));
        }
    }

	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable problem) throws T {
		throw (T) problem;
		}

	private static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(
		14);

	private static final class CallSiteLinker {
		final Object value;
		final LinkageError error;

		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... data) {
			try {
				Object made = bootstrap.invokeWithArguments(data);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(data[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable problem) {
				throw new BootstrapMethodError(problem);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... data) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) data[2]).invoke(bootstrap.invokeWithArguments(data));
			} catch (Error error) {
				throw error;
			} catch (Throwable problem) {
				throw new BootstrapMethodError(problem);
			}
		}

		static LinkageError failure(ReflectiveOperationException problem) {
			if (problem.getCause() instanceof LinkageError) {
				return (LinkageError) problem.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(problem.getMessage());
			if (problem instanceof IllegalAccessException) {
				result = new IllegalAccessError(problem.getMessage());
			}
			if (problem instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(problem.getMessage());
			}
			if (problem instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(problem.getMessage());
			}
			result.initCause(problem.getCause() == null ? problem : problem.getCause());
			return result;
		}

		static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
			throw (T) problem;
		}
	}

	private static MethodType bootstrapType() {
		Class<?> arg0 = java.lang.invoke.MethodHandles.Lookup.class;
		Class<?> arg1 = java.lang.String.class;
		Class<?> arg2 = java.lang.invoke.MethodType.class;
		Class<?>[] mtArgs = {
			arg0, arg1, arg2
		};
		return java.lang.invoke.MethodType.methodType(Object.class, mtArgs);
	}

	private static MethodHandle bootstrapHandle() {
		CallSiteLinker cell = cells.get(1);
		if (cell == null) {
			try {
				Class<?> target = ChannelEncryptionHandler.class;
				cell = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(target, "", bootstrapType()), null);
			} catch (ReflectiveOperationException problem) {
				cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(problem));
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(1, null, error);
			}
		}
		return (MethodHandle)cell.get();
	}

	private static MethodType decryptType() {
		Class<?> arg0 = int.class;
		Class<?> arg1 = long.class;
		Class<?>[] mtArgs = { arg0, arg1 };
		return java.lang.invoke.MethodType.methodType(String.class, mtArgs);
	}

	private static String decryptSite0(int param0, long param1) {
		CallSiteLinker cellz = cells.get(0);
		if (cellz == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cellz = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrap, lookup, "", decryptType()), null);
			} catch (LinkageError ex) {
				cellz = CallSiteLinker.keep(0, null, ex);
			}
		}
		try {
			CallSite site = (CallSite)cellz.get();
			return (String)site.getTarget().invokeExact(param0, param1);
		} catch (Throwable ex) {
			throw CallSiteLinker.pass(ex);
		}
	}

	private static String decryptSite1(int param0, long param1) {
		CallSiteLinker cellz = cells.get(2);
		if (cellz == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cellz = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrap, lookup, "", decryptType()), null);
			} catch (LinkageError ex) {
				cellz = CallSiteLinker.keep(2, null, ex);
			}
		}
		try {
			CallSite site = (CallSite)cellz.get();
			return (String)site.getTarget().invokeExact(param0, param1);
		} catch (Throwable ex) {
			throw CallSiteLinker.pass(ex);
		}
	}

	private static String decryptSite2(int param0, long param1) {
		CallSiteLinker cellz = cells.get(3);
		if (cellz == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cellz = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrap, lookup, "", decryptType()), null);
			} catch (LinkageError ex) {
				cellz = CallSiteLinker.keep(3, null, ex);
			}
		}
		try {
			CallSite site = (CallSite)cellz.get();
			return (String)site.getTarget().invokeExact(param0, param1);
		} catch (Throwable ex) {
			throw CallSiteLinker.pass(ex);
		}
	}

	private static String decryptSite3(int param0, long param1) {
		CallSiteLinker cellz = cells.get(4);
		if (cellz == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cellz = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrap, lookup, "", decryptType()), null);
			} catch (LinkageError ex) {
				cellz = CallSiteLinker.keep(4, null, ex);
			}
		}
		try {
			CallSite site = (CallSite)cellz.get();
			return (String)site.getTarget().invokeExact(param0, param1);
		} catch (Throwable ex) {
			throw CallSiteLinker.pass(ex);
		}
	}

	private static String decryptSite4(int param0, long param1) {
		CallSiteLinker cellz = cells.get(5);
		if (cellz == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cellz = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrap, lookup, "", decryptType()), null);
			} catch (LinkageError ex) {
				cellz = CallSiteLinker.keep(5, null, ex);
			}
		}
		try {
			CallSite site = (CallSite)cellz.get();
			return (String)site.getTarget().invokeExact(param0, param1);
		} catch (Throwable ex) {
			throw CallSiteLinker.pass(ex);
		}
	}

	private static String decryptSite5(int param0, long param1) {
		CallSiteLinker cellz = cells.get(6);
		if (cellz == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cellz = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrap, lookup, "", decryptType()), null);
			} catch (LinkageError ex) {
				cellz = CallSiteLinker.keep(6, null, ex);
			}
		}
		try {
			CallSite site = (CallSite)cellz.get();
			return (String)site.getTarget().invokeExact(param0, param1);
		} catch (Throwable ex) {
			throw CallSiteLinker.pass(ex);
		}
	}

	private static String decryptSite6(int param0, long param1) {
		CallSiteLinker cellz = cells.get(7);
		if (cellz == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cellz = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrap, lookup, "", decryptType()), null);
			} catch (LinkageError ex) {
				cellz = CallSiteLinker.keep(7, null, ex);
			}
		}
		try {
			CallSite site = (CallSite)cellz.get();
			return (String)site.getTarget().invokeExact(param0, param1);
		} catch (Throwable ex) {
			throw CallSiteLinker.pass(ex);
		}
	}

	private static String decryptSite7(int param0, long param1) {
		CallSiteLinker cellz = cells.get(8);
		if (cellz == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cellz = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrap, lookup, "", decryptType()), null);
			} catch (LinkageError ex) {
				cellz = CallSiteLinker.keep(8, null, ex);
			}
		}
		try {
			CallSite site = (CallSite)cellz.get();
			return (String)site.getTarget().invokeExact(param0, param1);
		} catch (Throwable ex) {
			throw CallSiteLinker.pass(ex);
		}
	}

	private static String decryptSite8(int param0, long param1) {
		CallSiteLinker cellz = cells.get(9);
		if (cellz == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cellz = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrap, lookup, "", decryptType()), null);
			} catch (LinkageError ex) {
				cellz = CallSiteLinker.keep(9, null, ex);
			}
		}
		try {
			CallSite site = (CallSite)cellz.get();
			return (String)site.getTarget().invokeExact(param0, param1);
		} catch (Throwable ex) {
			throw CallSiteLinker.pass(ex);
		}
	}

	private static String decryptSite9(int param0, long param1) {
		CallSiteLinker cellz = cells.get(10);
		if (cellz == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cellz = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrap, lookup, "", decryptType()), null);
			} catch (LinkageError ex) {
				cellz = CallSiteLinker.keep(10, null, ex);
			}
		}
		try {
			CallSite site = (CallSite)cellz.get();
			return (String)site.getTarget().invokeExact(param0, param1);
		} catch (Throwable ex) {
			throw CallSiteLinker.pass(ex);
		}
	}

	private static String decryptSite10(int param0, long param1) {
		CallSiteLinker cellz = cells.get(11);
		if (cellz == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cellz = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrap, lookup, "", decryptType()), null);
			} catch (LinkageError ex) {
				cellz = CallSiteLinker.keep(11, null, ex);
			}
		}
		try {
			CallSite site = (CallSite)cellz.get();
			return (String)site.getTarget().invokeExact(param0, param1);
		} catch (Throwable ex) {
			throw CallSiteLinker.pass(ex);
		}
	}

	private static String decryptSite11(int param0, long param1) {
		CallSiteLinker cellz = cells.get(12);
		if (cellz == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cellz = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrap, lookup, "", decryptType()), null);
			} catch (LinkageError ex) {
				cellz = CallSiteLinker.keep(12, null, ex);
			}
		}
		try {
			CallSite site = (CallSite)cellz.get();
			return (String)site.getTarget().invokeExact(param0, param1);
		} catch (Throwable ex) {
			throw CallSiteLinker.pass(ex);
		}
	}

	private static String decryptSite12(int param0, long param1) {
		CallSiteLinker cellz = cells.get(13);
		if (cellz == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cellz = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrap, lookup, "", decryptType()), null);
			} catch (LinkageError ex) {
				cellz = CallSiteLinker.keep(13, null, ex);
			}
		}
		try {
			CallSite site = (CallSite)cellz.get();
			return (String)site.getTarget().invokeExact(param0, param1);
		} catch (Throwable ex) {
			throw CallSiteLinker.pass(ex);
		}
	}
}
