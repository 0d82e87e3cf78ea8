/*
 * Adapts the anti-bot core to a BungeeCord proxy: the constructor registers the core plugin, and
 * the overrides supply the listener port, each player's Netty channel, a pipeline injector, a chat
 * listener and a started task. Text values sit in encrypted as Base64 ciphertext and become plain
 * strings on first use through a, which caches them in decoded. The four linkedDecode methods
 * reach a through a MutableCallSite built by bootstrap and memoised in CallSiteCache. The static
 * block fills encrypted before any decode call can run.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BungeeLoader;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.MessageCatalogJ;
import com.prisarel.antibot.ChannelInjector;
import com.prisarel.antibot.BungeeAntiBotPlugin;
import com.prisarel.antibot.ChatGuardListener;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ReflectionUtil;
import com.prisarel.antibot.MessageCatalogA;
import com.prisarel.antibot.DescriptorStringDecoder;
import com.prisarel.antibot.MessageCatalogC;
import com.prisarel.antibot.StringDecoderEleven;
import com.prisarel.antibot.PlayerConnection;
import com.prisarel.antibot.EventType;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.ChatSerializer;
import com.prisarel.antibot.MessageCatalogV;
import com.prisarel.antibot.CaseTextDecoderC;
import com.prisarel.antibot.PipelineInjector;
import com.prisarel.antibot.ExceptionMessages;
import com.prisarel.antibot.PacketEncoder;
import com.prisarel.antibot.DescriptorCatalog;

import io.netty.channel.Channel;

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
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.netty.ChannelWrapper;

/**
 * Extends the shared Bungee plugin base and implements the platform contract; instance methods
 * reach proxy state through getHandles, getNativeAdapter or getRegistryAdapter from the base
 * class.
 */
public class AntibotBungee extends BungeeAntiBotPlugin implements AntibotPlatform {

    private static int         supportedResult;
    /**
     * Size of the ciphertext table; a reads encrypted and decoded at the same index, so an index
     * must be below both sizes or an ArrayIndexOutOfBoundsException is raised.
     */
    private static int         ENC_COUNT;
    private static int         unsupportedPrefixIndex;
    private static long        nameKey;
    /**
     * Plain-text cache parallel to encrypted; a null slot means that entry has not been decrypted
     * yet.
     */
    private static String[]    decoded;
    private static String[]    encrypted;
    private static int         defaultPort;
    private static long        fieldErrorKey;
    private static int         channelFieldIndex;
    private static int         tableOffset = Integer.reverse(0);
    private static int         eventTypeCount;
    private static int         fieldErrorIndex;
    /**
     * Size of the plain-text cache, set before the array is allocated.
     */
    private static int         DEC_COUNT;
    private static long        unsupportedPrefixMask;
    private static long        unsupportedPrefixKey;
    private static long        unsupportedDelay;
    private static long        unsupportedSuffixMask;
    private static long        nameMask;
    private static int         unsupportedResult;
    /**
     * Reflective handle to the ChannelWrapper held by a UserConnection; isOnline treats a null
     * value as the unsupported case.
     */
    private static final Field channelWrapperField;
    private static long        tableSeed;
    private static int         unsupportedSuffixIndex;
    private static int         fieldErrorMask;
    private static long        unsupportedSuffixKey;

    // Constants are kept in an encoded form and unpacked at class load
    static {
        nameKey = Long.reverse(2370654852848755090L);
        nameMask = Long.reverse(-9079256848778919936L);
        unsupportedPrefixIndex = (536870912 >>> 29 | 536870912 << -29) & ~0;
        unsupportedPrefixKey = Long.reverse(2370654852848755090L);
        unsupportedPrefixMask = Long.reverse(-9079256848778919936L);
        unsupportedSuffixIndex = Integer.reverse(1073741824);
        unsupportedSuffixKey = Long.reverse(2370654852848755090L);
        unsupportedSuffixMask = Long.reverse(-9079256848778919936L);
        unsupportedDelay = Long.reverse(1281274093986906112L);
        unsupportedResult = Integer.reverse(0);
        supportedResult = 64 >>> 6 | 64 << -6;
        eventTypeCount = (0 >>> 140 | 0 << ~140 + 1) & ~0;
        defaultPort = 6544640 >>> 8 | 6544640 << ~8 + 1;
        fieldErrorIndex = -1073741824 >>> 94 | -1073741824 << ~94 + 1;
        fieldErrorMask = Integer.reverse(-1);
        fieldErrorKey = Long.reverse(-6708601995930164846L);
        DEC_COUNT = 1024 >>> 8 | 1024 << -8;
        ENC_COUNT = 33554432 >>> 247 | 33554432 << -247;
        channelFieldIndex = 0 >>> 133 | 0 << ~133 + 1;
        // Both tables are allocated only after their counts are set and before
        // initEncryptedStrings writes into encrypted.
        decoded = new String[DEC_COUNT];
        encrypted = new String[ENC_COUNT];
        // Runs before channelWrapperField is resolved, so later decode calls find their ciphertext
        // in place.
        initEncryptedStrings();
        // Passes UserConnection, ChannelWrapper and channelFieldIndex to the lookup helper; the
        // one field found serves every player.
        channelWrapperField = ReflectionUtil.findFieldOfType(UserConnection.class, ChannelWrapper.class, channelFieldIndex);
    }

    @Override
    public PacketEncoder getSettings2() {
		// Returns a new ChatSerializer on each call rather than a shared instance.
		return new ChatSerializer();
	}

    public AntibotBungee(BungeeLoader loader) {
        // The name for the base class is decrypted via linkedDecode0 from entry tableOffset, with
        // the key formed by XOR of nameKey and nameMask; this works because class initialisation
        // has already filled encrypted.
        super(loader, linkedDecode0(tableOffset, nameKey ^ nameMask));
        // Registers the core plugin built around this platform; the casts in getProfile and
        // shutdown assume getNativeAdapter then yields an AntiBotPlugin.
        register(new com.prisarel.antibot.AntiBotPlugin(this));
    }

    @Override
    public @Nullable ChannelInjector getProfile() {
        // install is called before the injector is returned, so callers get one that is already
        // installed; this path returns a non-null value despite the annotation.
        PipelineInjector channelInjector = new PipelineInjector((com.prisarel.antibot.AntiBotPlugin) getNativeAdapter());
        channelInjector.install();
        return channelInjector;
    }

    // Looked up by name from the call site bootstrap; decrypts and caches one table entry
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with two fixed constants; idx alone selects which ciphertext is
        // read.
        long fullKey = key ^ 0x41L ^ 0xad4e3b32c24ba24fL;
        // The cipher is built only on a cache miss, so repeat calls for the same idx cost just an
        // array read.
        if (decoded[idx] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed algorithm lookup surfaces as an unchecked RuntimeException carrying a
                // decoded message, outside a's declared checked exceptions.
                throw new RuntimeException(DescriptorStringDecoder.decode(
					"",
					(byte) 44,
					66
				));
            }
            // Splits the 64-bit key into eight bytes, most significant first: for a key
            // 0x0102030405060708, byte 0 is 0x01 from the shift right by 56, and byte 3 is 0x04
            // because shifting left by 24 and then right by 56 isolates the fourth byte.
            byte[] derivation = new byte[8];
            derivation[0] = (byte) (fullKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                derivation[i] = (byte) (fullKey << i * 8 >>> 56);
            }
            // If init or doFinal throws, nothing is stored, the slot stays null and the next call
            // tries again.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(derivation)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded to bytes, decrypted and read as UTF-8 before being stored
            // in the slot.
            decoded[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[idx])), StandardCharsets.UTF_8);
        }
        return decoded[idx];
    }

    @Override
    public int getPort2() {
        // Only the first configured listener is consulted; any later listeners are ignored.
        Collection<ListenerInfo> listeners = getHandles().getConfig().getListeners();
        if (listeners != null) {
            Iterator<ListenerInfo> iterator = listeners.iterator();
            if (iterator.hasNext()) {
                SocketAddress socketAddress = iterator.next().getSocketAddress();
                // Any other SocketAddress type falls through to defaultPort, as does a null or
                // empty listener collection.
                if (socketAddress instanceof InetSocketAddress) {
                    return ((InetSocketAddress) socketAddress).getPort();
                }
            }
        }
        return defaultPort;
    }

    @Override
    public Channel createChannel(PlayerConnection playerConnection) {
        // The connection's value is cast to ProxiedPlayer; any other type raises
        // ClassCastException here, outside the try.
        ProxiedPlayer proxiedPlayer = (ProxiedPlayer) playerConnection.getValue();
        try {
            // Reads the wrapper through the reflective field, so the player object must be an
            // instance of the class that declares that field.
            ChannelWrapper channelWrapper = (ChannelWrapper) channelWrapperField.get(proxiedPlayer);
            return channelWrapper.getHandle();
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rewrapped with a decoded message, keeping the original
            // exception as the cause.
            throw new RuntimeException(linkedDecode1(fieldErrorIndex & fieldErrorMask, fieldErrorKey), e);
        }
    }

    @Override
    public boolean isOnline() {
        try {
            // Without the channel field the check cannot work: warn, pause and report it as unavailable
            if (channelWrapperField == null) {
                // The warning joins a decoded prefix, the proxy name from getHandles and a decoded
                // suffix.
                Logger2.log2(linkedDecode2(unsupportedPrefixIndex, unsupportedPrefixKey ^ unsupportedPrefixMask)
                        + getHandles().getName()
                        + linkedDecode3(unsupportedSuffixIndex, unsupportedSuffixKey ^ unsupportedSuffixMask));
                // Blocks the calling thread for unsupportedDelay milliseconds; an interruption
                // leaves through rethrow unchanged rather than wrapped.
                Thread.sleep(unsupportedDelay);
                // The two answers come from int constants compared with zero, so unsupportedResult
                // and supportedResult alone decide what each branch reports.
                return unsupportedResult != 0;
            }
            return supportedResult != 0;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Fills the encrypted table from helper decoders once at class load; any failure, checked or
     * not, escapes through rethrow and aborts initialisation of the class.
     */
    private static void initEncryptedStrings() {
        try {
            tableSeed = 5297597255753295620L;
            // Derives a key from tableSeed with the same XOR constant a uses, and splits it into
            // bytes the same way.
            long key = tableSeed ^ 0xad4e3b32c24ba24fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bArr = new byte[8];
            bArr[0]     = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                bArr[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bArr)), new IvParameterSpec(new byte[8]));
            // Each switch case writes helper-decoded text straight into encrypted, so the stored
            // entries are the Base64 ciphertext that a later decrypts.
            int count = 1;
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0:
                        encrypted[0] = CaseTextDecoderC.decode(
							"",
							(byte) 0b00101000,
							0b01000001
						);
                        encrypted[1] = CaseTextDecoderC.decode(
							"",
							(byte) 0b00101000,
							0b01000001
						);
                        encrypted[2] = MessageCatalogV.decode(
							"",
							(byte) 0b00101000,
							0b01000010
						);
                        encrypted[3] = StringDecoderE.decode(
							"",
							(byte) 0b00101000,
							0b01000001
						);
                        break;
						
                    case 4:
                        encrypted[0] = ExceptionMessages.decode(
							"",
							(byte) 0b00101000,
							0b01000100
						);
                        break;
						
                    case 1:
                        encrypted[0] = MessageCatalogJ.decode(
							"",
							(byte) 0b00101000,
							0b01000101
						);
                        encrypted[1] = DescriptorCatalog.decode(
							"",
							(byte) 0b00101000,
							0b01000010
						);
                        encrypted[2] = StringDecoderEleven.decode(
							"",
							(byte) 0b00101000,
							0b01000101
						);
                        encrypted[3] = MessageCatalogA.decode(
							"",
							(byte) 0b00101000,
							0b01000001
						);
                        break;
						
                    case 2:
                        encrypted[0] = MessageCatalogC.decode(
							"",
							(byte) 0b00101000,
							0b01000010
						);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

	/**
	 * Builds a MutableCallSite whose target is the static decrypt method, found by name and
	 * descriptor and adapted with asType to the type the caller asked for; a lookup failure
	 * becomes a RuntimeException naming the requested name and type.
	 */
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			return new MutableCallSite(
				lookup.findStatic(
					AntibotBungee.class,
					new String(new byte[]{97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(
						MessageCatalogC.decodeDescriptor(
							"",
							(byte) 77,
							65
						),
						AntibotBungee.class.getClassLoader()
					)
				).asType(type)
			);
		} catch(Exception e) {
			throw new RuntimeException(
				MessageCatalogA.decodeMessage(
					"",
					(byte) 77,
					70
				) + name + StringDecoderD.decode(
					"",
					(byte) 77,
					66
				) + type.toString(),
				e
			);
		}
	}

    @Override
    public boolean isBlocked() {
        // The result is exactly what PipelineInjector.isAllowed reports for the registry adapter.
        return PipelineInjector.isAllowed(getRegistryAdapter());
    }

    @Override
    public void shutdown() {
        com.prisarel.antibot.AntiBotPlugin antibot = (com.prisarel.antibot.AntiBotPlugin) getNativeAdapter();
        // The listener is registered before the core task starts, so chat events are wired by the
        // time the task runs.
        ChatGuardListener chatGuardListener = new ChatGuardListener(antibot);
        // The EventType array has eventTypeCount elements, all null, since Java fills new object
        // arrays with null.
        registerEvents(chatGuardListener, new EventType[eventTypeCount]);
        antibot.getTask().start();
    }

	/**
	 * Throws its argument unchecked by casting to the inferred type; it never returns, and the
	 * RuntimeException return type only lets callers write throw rethrow(th).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	/**
	 * Resolves cell 0 to a CallSite on first use, then invokes its target; a linkage failure is
	 * stored so later calls rethrow the same error instead of linking again.
	 */
	private static String linkedDecode0(int value, long key) {
		CallSiteCache cache = CallSiteCache.cells.get(0);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
					0,
					CallSiteCache.site(
						bootstrapHandle(),
						MethodHandles.lookup(),
						"",
						decodeType()
					),
					null
				);
			} catch(LinkageError error) {
				cache = CallSiteCache.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the call to match decodeType exactly, which the String cast and
			// the int and long arguments give; site has already checked the target type.
			return (String) ((CallSite) cache.get()).getTarget().invokeExact(value, key);
		} catch(Throwable throwable) {
			// pass rethrows without wrapping, so decryption exceptions from a reach the caller
			// unchanged.
			throw CallSiteCache.pass(throwable);
		}
	}

	/**
	 * Cell 1 holds a handle found by findStatic with bootstrapType, shared by all four
	 * linkedDecode methods; a reflective failure is converted by failure and cached like a linkage
	 * error.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCache cache = CallSiteCache.cells.get(1);
		if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AntibotBungee.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cache = CallSiteCache.keep(
                    1,
					null,
					CallSiteCache.failure(reflectiveOperationException)
				);
            } catch(LinkageError error) {
				cache = CallSiteCache.keep(1, null, error);
			}
		}
		return (MethodHandle) cache.get();
	}

	/**
	 * Matches the Lookup, String, MethodType to Object shape of bootstrap.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, params);
	}

	/**
	 * The int, long to String shape shared by a and every linkedDecode method.
	 */
	private static MethodType decodeType() {
		Class<?>[] params = {int.class, long.class};
		return MethodType.methodType(String.class, params);
	}

	/**
	 * Same scheme as linkedDecode0 using cell 2; supplies the createChannel error message.
	 */
	private static String linkedDecode1(int value, long key) {
		CallSiteCache cache = CallSiteCache.cells.get(2);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
					2,
					CallSiteCache.site(
						bootstrapHandle(),
						MethodHandles.lookup(),
						"",
						decodeType()
					),
					null
				);
			} catch(LinkageError error) {
				cache = CallSiteCache.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) cache.get()).getTarget().invokeExact(value, key);
		} catch(Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	/**
	 * Same scheme using cell 3; supplies the prefix of the isOnline warning.
	 */
	private static String linkedDecode2(int value, long key) {
		CallSiteCache cache = CallSiteCache.cells.get(3);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
					3,
					CallSiteCache.site(
						bootstrapHandle(),
						MethodHandles.lookup(),
						"",
						decodeType()
					),
					null
				);
			} catch(LinkageError error) {
				cache = CallSiteCache.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) cache.get()).getTarget().invokeExact(value, key);
		} catch(Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	/**
	 * Same scheme using cell 4; supplies the suffix of the isOnline warning.
	 */
	private static String linkedDecode3(int value, long key) {
		CallSiteCache cache = CallSiteCache.cells.get(4);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(
					4,
					CallSiteCache.site(
						bootstrapHandle(),
						MethodHandles.lookup(),
						"",
						decodeType()
					),
					null
				);
			} catch(LinkageError error) {
				cache = CallSiteCache.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) cache.get()).getTarget().invokeExact(value, key);
		} catch(Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	/**
	 * Write-once holder for either a linked value or the LinkageError that linking raised, kept in
	 * five shared slots: 0, 2, 3 and 4 for call sites and 1 for the bootstrap handle.
	 */
	private static final class CallSiteCache {
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);

		final Object value;

		final LinkageError error;

		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet installs the entry only if the slot is still empty, and the slot is then
		 * reread, so threads racing to link all use whichever entry was stored first.
		 */
		static CallSiteCache keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(
				index,
				null,
				new CallSiteCache(value, error)
			);
			return cells.get(index);
		}

		/**
		 * A cached error is thrown again on every call, so a failed link fails the same way each
		 * time.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * The arguments are the lookup, the name and the expected type, so arguments[2] is the
		 * MethodType the target must equal; Errors pass through and other throwables become
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object kept = bootstrap.invokeWithArguments(arguments);
				if (!(kept instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) kept).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return kept;
			} catch(Error error) {
				throw error;
			} catch(Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch(Error error) {
				throw error;
			} catch(Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * Maps a reflective exception to the nearest LinkageError: a LinkageError cause is
		 * returned as is, otherwise the subclass follows the exception type with
		 * IncompatibleClassChangeError as fallback, and the cause is chained.
		 */
		static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
			if (reflectiveOperationException.getCause() instanceof LinkageError) {
				return (LinkageError) reflectiveOperationException.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
			if (reflectiveOperationException instanceof IllegalAccessException) {
				error = new IllegalAccessError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(reflectiveOperationException.getMessage());
			}
			error.initCause(
				reflectiveOperationException.getCause() == null ?
					reflectiveOperationException :
					reflectiveOperationException.getCause()
			);
			return error;
		}

		/**
		 * Same unchecked rethrow as the outer rethrow, for use inside the nested class.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}

}
