package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BotCheckHandler extends ConnectionGuardHandler2 {

    private static int initCounter = Integer.reverse(Integer.MIN_VALUE);
    private static int formatIndex = Integer.reverse(0);
    private static long missingFieldKey = Long.reverse(477630920010475529L);
    private static long initErrorKeyMask = Long.reverse(-1585267068834414592L);
    private static int infoArgCount = Integer.rotateLeft(0, 100);
    private static int pipelineMessageIndex = Integer.reverse(1073741824);
    private static int missingFieldMask = Integer.reverse(-1);
    private static long pipelineMessageKey = Long.reverse(477630920010475529L);
    private static int cacheSize = Integer.rotateLeft(12582912, -21);
    private static int encodedSize = Integer.reverse(1610612736);
    private static int pipelineMessageMask = Integer.reverse(-1);
    private static final MethodHandle connectHandle;
    private static int setterErrorIndex = Integer.rotateLeft(64, -4);
    private static String[] cache = new String[cacheSize];
    private static int fieldIndex = Integer.rotateLeft(0, -235);
    private static int startIndex = Integer.rotateLeft(0, 83);
    private static long formatKey  = Long.reverse(477630920010475529L);
    private static int formatArgSlot = Integer.reverse(0);
    private static int formatArgCount  = Integer.rotateLeft(32, -101);
    private static String[] encoded = new String[encodedSize];
    private static int missingFieldIndex = Integer.rotateLeft(50331648, -88);
    private static int allowedFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int setterErrorMask = Integer.reverse(-1);
    private static long separatorKey = Long.reverse(477630920010475529L);
    private static int initErrorIndex = Integer.reverse(-1610612736);
    private static long initErrorKey = Long.reverse(-1395866524975650807L);
    private static int separatorMask = Integer.rotateLeft(-1, 149) & ~0;
    private static long setterErrorKey = Long.reverse(477630920010475529L);
    private static int errorArgCount = Integer.rotateLeft(0, 126) & ~0;
    private static int formatMask = Integer.rotateLeft( -1, 204 - 256);
    static {
        initEncodedStrings();

        MethodHandle setter = null;
        try {
            Field field = ReflectionUtil.findFieldByIndex(PipelineInjector2.minecraftServerClass, SocketAddress.class, fieldIndex);
            if (field == null) {
                throw new RuntimeException(decodeSite0(missingFieldIndex & missingFieldMask, missingFieldKey)  + PipelineInjector2.minecraftServerClass.getCanonicalName());
            }

            try {
                setter = MethodHandles.lookup().unreflectSetter(field);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(decodeSite1(setterErrorIndex & setterErrorMask, setterErrorKey), e);
            }
        } catch (Exception e) {
            ConsoleLogger.error(decodeSite2(initErrorIndex, initErrorKey ^ initErrorKeyMask), e, new Object[errorArgCount]);
        }

        handlerClass = PipelineInjector2.minecraftServerClass;
        connectHandle = setter;
    }

    private static final Class<?> handlerClass;

    // Bootstrap for the string call sites; links them to the static decoder a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotCheckHandler.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderQ.decode("", (byte) 124, 69),
                            BotCheckHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessages.decode("", (byte) 124, 67) + name
                    + CallSiteMessages.decode("", (byte) 124, 69) + type.toString(), e);
        }
    }

    public BotCheckHandler(Channel channel) {
        super(channel);
    }

    @Override
    public boolean isProxyAllowed(ChannelHandlerContext context, InetSocketAddress inetSocketAddress) {
        try {
            if (connectHandle != null) {
                ChannelPipeline pipeline = context.pipeline();
                Object serverConnection = null;

                for (Map.Entry<String, ChannelHandler> entry : pipeline) {
                    if (handlerClass.isAssignableFrom(entry.getValue().getClass())) {
                        serverConnection = entry.getValue();
                        break;
                    }
                }

                if (serverConnection == null) {
                    StringBuilder message = new StringBuilder();
                    String format = decodeSite3(formatIndex & formatMask, formatKey);

                    int i = startIndex;
                    for (String name : pipeline.toMap().keySet()) {
                        message.append(decodeSite4(initCounter & separatorMask, separatorKey));
                        Object[] formatArgs = new Object[formatArgCount];
                        formatArgs[formatArgSlot] = i++;
                        message.append(String.format(format, formatArgs)).append(name);
                    }

                    ConsoleLogger.info(decodeSite5(pipelineMessageIndex & pipelineMessageMask, pipelineMessageKey) + message, new Object[infoArgCount]);
                } else {
                    try {
                        connectHandle.bindTo(serverConnection).invokeExact((SocketAddress) inetSocketAddress);
                    } catch (Throwable t) {
                        throw new Exception(t);
                    }
                }
            }
            return allowedFlag != 0;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static long keySeed;

    private static void initEncodedStrings() {
        try {
            keySeed = -8064276700046359241L;
            long key = keySeed ^ 0x20d01f3c8efc48ddL;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            for (int i = 0; i < 8; i++) {
                keyBytes[i] = (byte) (key >>> (56 - i * 8));
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int initCounter = 1;
            for (int i1 = 0; i1 < initCounter; i1++) {
                switch (i1) {
                    case 0:
                        encoded[0] = ExceptionMessages.decode("", (byte) 105, 66);
                        encoded[1] = BootstrapErrorPrefix.decode("", (byte) 105, 65);
                        encoded[2] = ConfigStringDecoder.decode("", (byte) 105, 65);
                        encoded[3] = StringDecoderE.decode("", (byte) 105, 67);
                        encoded[4] = ByteStringDecoder.decode("", (byte) 105, 70);
                        encoded[5] = CipherErrorMessages.decode("", (byte) 105, 67);
                        break;
                    case 1:
                        encoded[0] = LookupMessages.decode("", (byte) 105, 67);
                        encoded[1] = CaptchaLogStringDecoder.decode("", (byte) 105, 66);
                        encoded[2] = LookupMessages.decode("", (byte) 105, 67);
                        encoded[3] = StringDecoderQ.decode("", (byte) 105, 69);
                        encoded[4] = DescriptorDecoder.decode("", (byte) 105, 66);
                        encoded[5] = MessageDecoder.decode("", (byte) 105, 68);
                        break;
                    case 2:
                        encoded[0] = DescriptorDecoder2.decode("", (byte) 105, 68);
                        break;
                    case 4:
                        encoded[0] = FailureTextDecoder.decode("", (byte) 105, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Looked up by name from bootstrap(), so the name has to stay as it is.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x57L ^ 0x20d01f3c8efc48ddL;

        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorFactory.decode("", (byte) 34, 66));
            }

            byte[] keyBytes = new byte[8];
            for (int i = 0; i < 8; i++) {
                keyBytes[i] = (byte) (key >>> (56 - i * 8));
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

	private static <E extends Throwable> RuntimeException rethrow(Throwable t) throws E {
		throw (E) t;
	}

	private static String decodeSite0(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);

		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(0,
						CallSiteLinkage.site(
								bootstrapHandle0(), MethodHandles.lookup(), "", decodeType()
								),
						null);
			} catch (LinkageError e) {
				linkage = CallSiteLinkage.keep(0, null, e);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static MethodHandle bootstrapHandle0() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);

		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(1,

						MethodHandles.lookup().findStatic(BotCheckHandler.class, "", bootstrapType()),
						null);
			} catch (ReflectiveOperationException e) {
				linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
			} catch (LinkageError e) {
				linkage = CallSiteLinkage.keep(1, null, e);
			}
		}

		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] params = {
				MethodHandles.Lookup.class, String.class, MethodType.class
		};
		return MethodType.methodType(Object.class, params);
	}

	private static MethodType decodeType() {
		Class<?>[] params = {
				int.class, long.class
		};
		return MethodType.methodType(String.class, params);
	}

	private static String decodeSite1(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);

		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(2,
						CallSiteLinkage.site(
								bootstrapHandle0(), MethodHandles.lookup(), "", decodeType()
								),
						null);
			} catch (LinkageError e) {
				linkage = CallSiteLinkage.keep(2, null, e);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static String decodeSite2(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);

		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(3,
						CallSiteLinkage.site(
								bootstrapHandle0(), MethodHandles.lookup(), "", decodeType()
								),
						null);
			} catch (LinkageError e) {
				linkage = CallSiteLinkage.keep(3, null, e);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static String decodeSite3(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);

		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(4,
						CallSiteLinkage.site(
								bootstrapHandle0(), MethodHandles.lookup(), "", decodeType()
								),
						null);
			} catch (LinkageError e) {
				linkage = CallSiteLinkage.keep(4, null, e);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static String decodeSite4(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);

		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(5,
						CallSiteLinkage.site(
								bootstrapHandle0(), MethodHandles.lookup(), "", decodeType()
								),
						null);
			} catch (LinkageError e) {
				linkage = CallSiteLinkage.keep(5, null, e);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static String decodeSite5(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);

		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(6,
						CallSiteLinkage.site(
								bootstrapHandle0(), MethodHandles.lookup(), "", decodeType()
								),
						null);
			} catch (LinkageError e) {
				linkage = CallSiteLinkage.keep(6, null, e);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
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

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);

				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}

				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}

				return result;

			} catch (Error e) {
				throw e;

			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}

				Object value = bootstrap.invokeWithArguments(args);

				return MethodHandles.identity((Class<?>) args[2]).invoke(value);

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

			LinkageError result = new IncompatibleClassChangeError(e.getMessage());

			if (e instanceof IllegalAccessException) {
				result = new IllegalAccessError(e.getMessage());
			}

			if (e instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(e.getMessage());
			}

			if (e instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(e.getMessage());
			}

			result.initCause(e.getCause() == null ? e : e.getCause());

			return result;
		}

		static <E extends Throwable> RuntimeException pass(Throwable t) throws E {
			throw (E) t;
		}
	}
}
