/*
 * Enforces per-key rate limits and an address blocklist, both switched on and off from
 * configuration. refresh reads BotPunisher settings into static flags and creates, updates or
 * drops two AddressFilter instances; isRateLimited and isListedAddress then answer from that
 * state. The static initializer must finish first: it derives the numeric constants, fills the
 * string table and builds the limiter arrays. Text for log messages comes from lazily linked call
 * sites, each cached once in CallSiteCache and reused on later calls.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AddressGuard {

    /**
     * The three arrays are parallel and indexed by the same byte key: a counter, its limit and the
     * time its window last restarted.
     */
    private static final AtomicInteger[] limiters;
    private static final int[] limitValues;
    private static final long[] lastWindowStart;
    /**
     * These flags stay false until refresh first runs, because static booleans default to false.
     */
    private static boolean enabledFlag;
    private static boolean activeFlag;
    private static boolean overloadedFlag;
    private static boolean checkingFlag;
    private static boolean modeA;
    private static boolean modeB;
    private static int threshold;
    /**
     * Both filters are null whenever their feature is off or its list is empty; refresh stops a
     * filter's refresh before dropping it.
     */
    private static AddressFilter pageCache;
    private static AddressFilter addressMatcher;

    /**
     * Blank finals taken from the bytePrefix*Value ints in the initializer; the cast keeps only
     * the low eight bits.
     */
    public static final byte bytePrefixA;
    public static final byte bytePrefixB;
    public static final byte bytePrefixC;
    public static final byte bytePrefixD;

    private static String[] stringSlots;
    private static String[] stringCache;
    private static long cipherSeed;

    /**
     * Plain constants set once in the static initializer and read as masks, seeds, sizes and
     * indices by the code below.
     */
    private static int defaultThreshold;
    private static int maskK;
    private static int invertMaskA;
    private static long seedFive;
    private static int messageCount;
    private static int maskA;
    private static long rateWindowSeed;
    private static int maskE;
    private static long seedFour;
    private static long seedSix;
    private static int requiredFlag;
    private static int argCountA;
    private static int maskB;
    private static long seedEight;
    private static long seedTwo;
    private static int maskJ;
    private static int maskF;
    private static long stampSeed;
    private static int requiredCountA;
    private static int listMaskB;
    private static long seedSeven;
    private static long seedThree;
    private static int oneValue;
    private static int zeroValue;
    private static int listMaskA;
    private static int blockMaskB;
    private static long windowMillis;
    private static int zeroIndex;
    private static int allowedValue;
    private static int allowedFlag;
    private static int slotTableSize;
    private static int stringCacheSize;
    private static int bytePrefixCValue;
    private static int bytePrefixBValue;
    private static int bytePrefixAValue;
    private static int bytePrefixDValue;
    private static int sizeThree;
    private static int firstLimiterIndex;
    private static int secondLimiterIndex;
    private static int thirdLimiterIndex;
    private static int fourthLimiterIndex;
    private static int sizeOne;
    private static int firstLimitIndex;
    private static int firstLimit;
    private static int secondLimitIndex;
    private static int secondLimit;
    private static int thirdLimitIndex;
    private static int thirdLimit;
    private static int fourthLimitIndex;
    private static int fourthLimit;
    private static int sizeTwo;
    private static int firstWindowIndex;
    private static int secondWindowIndex;
    private static int thirdWindowIndex;
    private static int fourthWindowIndex;

    static {
        // Each value comes from Integer.reverse, Long.reverse or a rotation written as shifts;
        // Java masks int shift distances to five bits, so x >>> n | x << -n rotates x right by n
        // mod 32, ~n + 1 equals -n, and & ~0 changes nothing. A zero input therefore gives zero:
        // messageCount, argCountA, requiredCountA, allowedFlag and bytePrefixDValue are 0, as are
        // the reverse(0) fields, while reverse(-1) is -1 and reverse(MIN_VALUE) is 1.
        defaultThreshold = Integer.reverse(1024);
        maskK = Integer.reverse(0);
        invertMaskA = Integer.reverse(-1);
        seedFive = Long.reverse(-1820382796106022237L);
        messageCount = 0 >>> 139 | 0 << -139;
        maskA = Integer.reverse(Integer.MIN_VALUE);
        rateWindowSeed = Long.reverse(-1820382796106022237L);
        maskE = 128 >>> 230 | 128 << -230;
        seedFour = Long.reverse(4520685479231636131L);
        seedSix = Long.reverse(-2882303761517117440L);
        requiredFlag = Integer.reverse(0);
        argCountA = 0 >>> 96 | 0 << -96;
        maskB = 25165824 >>> 23 | 25165824 << -23;
        seedEight = Long.reverse(4520685479231636131L);
        seedTwo = Long.reverse(-2882303761517117440L);
        maskJ = Integer.reverse(536870912);
        maskF = Integer.reverse(-1);
        stampSeed = Long.reverse(-1820382796106022237L);
        requiredCountA = (0 >>> 126 | 0 << -126) & ~0;
        listMaskB = (2621440 >>> 147 | 2621440 << -147) & ~0;
        seedSeven = Long.reverse(4520685479231636131L);
        seedThree = Long.reverse(-2882303761517117440L);
        oneValue = Integer.reverse(Integer.MIN_VALUE);
        zeroValue = Integer.reverse(0);
        listMaskA = 67108864 >>> 154 | 67108864 << -154;
        blockMaskB = Integer.reverse(0);
        windowMillis = Long.reverse(684547143360315392L);
        zeroIndex = Integer.reverse(0);
        allowedValue = 32 >>> 165 | 32 << ~165 + 1;
        allowedFlag = (0 >>> 175 | 0 << ~175 + 1) & ~0;
        slotTableSize = Integer.reverse(1610612736);
        stringCacheSize = Integer.reverse(1610612736);
        bytePrefixCValue = Integer.reverse(1073741824);
        bytePrefixBValue = (524288 >>> 51 | 524288 << -51) & ~0;
        bytePrefixAValue = (196608 >>> 208 | 196608 << ~208 + 1) & ~0;
        bytePrefixDValue = 0 >>> 89 | 0 << -89;
        sizeThree = Integer.reverse(536870912);
        firstLimiterIndex = (0 >>> 7 | 0 << ~7 + 1) & ~0;
        secondLimiterIndex = (128 >>> 167 | 128 << -167) & ~0;
        thirdLimiterIndex = Integer.reverse(1073741824);
        fourthLimiterIndex = 201326592 >>> 90 | 201326592 << ~90 + 1;
        sizeOne = Integer.reverse(536870912);
        firstLimitIndex = Integer.reverse(0);
        firstLimit = Integer.reverse(536870912);
        secondLimitIndex = Integer.reverse(Integer.MIN_VALUE);
        secondLimit = Integer.reverse(1073741824);
        thirdLimitIndex = Integer.reverse(1073741824);
        thirdLimit = Integer.reverse(1073741824);
        fourthLimitIndex = Integer.reverse(-1073741824);
        fourthLimit = (67108864 >>> 90 | 67108864 << -90) & ~0;
        sizeTwo = Integer.reverse(536870912);
        firstWindowIndex = (0 >>> 121 | 0 << -121) & ~0;
        secondWindowIndex = (8388608 >>> 23 | 8388608 << ~23 + 1) & ~0;
        thirdWindowIndex = Integer.reverse(1073741824);
        fourthWindowIndex = (6291456 >>> 213 | 6291456 << ~213 + 1) & ~0;

        // Both tables must exist before loadStrings, which writes stringCache[0] through
        // stringCache[5], so stringCacheSize has to be at least six.
        stringSlots = new String[slotTableSize];
        stringCache = new String[stringCacheSize];

        // Any checked security failure becomes ExceptionInInitializerError, so class
        // initialization fails and the class cannot be used afterwards.
        try {
            loadStrings();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }

        // These finals are assigned after loadStrings because a blank static final must be
        // assigned exactly once in the initializer, on every path that completes normally.
        bytePrefixC = (byte) bytePrefixCValue;
        bytePrefixB = (byte) bytePrefixBValue;
        bytePrefixA = (byte) bytePrefixAValue;
        bytePrefixD = (byte) bytePrefixDValue;

        // Each array gets four slots at separate index fields, so every size field must be larger
        // than every index used with it, or the initializer throws ArrayIndexOutOfBoundsException.
        limiters = new AtomicInteger[sizeThree];
        limiters[firstLimiterIndex] = new AtomicInteger();
        limiters[secondLimiterIndex] = new AtomicInteger();
        limiters[thirdLimiterIndex] = new AtomicInteger();
        limiters[fourthLimiterIndex] = new AtomicInteger();

        limitValues = new int[sizeOne];
        limitValues[firstLimitIndex] = firstLimit;
        limitValues[secondLimitIndex] = secondLimit;
        limitValues[thirdLimitIndex] = thirdLimit;
        limitValues[fourthLimitIndex] = fourthLimit;

        // Window starts begin at 0, so a key's first check measures the full epoch time as
        // elapsed.
        lastWindowStart = new long[sizeTwo];
        lastWindowStart[firstWindowIndex] = 0L;
        lastWindowStart[secondWindowIndex] = 0L;
        lastWindowStart[thirdWindowIndex] = 0L;
        lastWindowStart[fourthWindowIndex] = 0L;
    }

    /**
     * These getters only read the flags; refresh is the only writer in this class.
     */
    public static boolean isEnabled() {
        return enabledFlag;
    }

    public static boolean isActive() {
        return activeFlag;
    }

    public static boolean isOverloaded() {
        return overloadedFlag;
    }

    public static boolean isChecking() {
        return checkingFlag;
    }

    // Prepares the DES cipher and fills the string table from the decoder classes.
    private static void loadStrings() throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        // The DES key comes from XOR-ing the seed with a fixed mask and then splitting the 64-bit
        // result into bytes.
        cipherSeed = -4232685151700828804L;
        long key = cipherSeed ^ 0xa2c0c6cb390adaadL;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                StandardCharsets.UTF_8));
        // Bytes are taken most significant first: for i = 1, key << 8 drops the top byte and >>>
        // 56 moves the next byte down to the low eight bits.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (int) (key >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
        }
        // DESKeySpec reads the first eight bytes of keyBytes, and the IV array matches the 8-byte
        // DES block length.
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));
        // With passes set to one the loop runs only pass 0, so case 0 fills entries 0 to 5 of
        // stringCache.
        int passes = 1;
        for (int pass = 0; pass < passes; pass++) {
            switch (pass) {
                case 0:
                    stringCache[0] = TextDecoder.decodeDelta("", (byte) 108, 68);
                    stringCache[1] = TextUnscrambler.decodeGamma("", (byte) 108, 67);
                    stringCache[2] = TextDecoder.decodeAlpha("", (byte) 108, 65);
                    stringCache[3] = StringUnpacker.decodeEpsilon("", (byte) 108, 69);
                    stringCache[4] = StringUnmasker.decodeEpsilon("", (byte) 108, 69);
                    stringCache[5] = LiteralDecoder.decodeEpsilon("", (byte) 108, 69);
                    break;
                case 1:
                    stringCache[0] = ConstantDecoder.decodeAlpha("", (byte) 108, 65);
                    stringCache[1] = NameDecoder.decodeDelta("", (byte) 108, 68);
                    stringCache[2] = CharDecoder.decodeZeta("", (byte) 108, 70);
                    stringCache[3] = ValueDecoder.decodeGamma("", (byte) 108, 67);
                    stringCache[4] = StringUnpacker.decodeZeta("", (byte) 108, 70);
                    stringCache[5] = StringRestorer.decodeBeta("", (byte) 108, 66);
                    break;
                case 2:
                    stringCache[0] = MessageDecoder.decodeDelta("", (byte) 108, 68);
                    break;
                case 4:
                    stringCache[0] = StringUnmasker.decodeAlpha("", (byte) 108, 65);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The key indexes all three arrays directly, so a negative byte or one at or past the array
     * sizes throws ArrayIndexOutOfBoundsException. When limiting is inactive the result is
     * allowedFlag != 0, which is false. When it is active and less than windowMillis has passed
     * since the window start, the result is also false.
     */
    public static boolean isRateLimited(byte key) {
        if (activeFlag) {
            long now = System.currentTimeMillis();
            long last = lastWindowStart[key];
            // Once the window has elapsed, each call bumps the counter and returns allowedValue !=
            // 0, which is true, since rotating a nonzero value keeps it nonzero. For example, with
            // a limit of 3, the call that finds the counter at 3 restarts the window at now and
            // zeroes the counter, so calls inside the new window return false again.
            if (now - last >= windowMillis) {
                AtomicInteger count = limiters[key];
                // getAndIncrement compares the count from before this call, so the reset happens
                // on the call after the limit is reached, not on the one that reaches it.
                if (count.getAndIncrement() >= limitValues[key]) {
                    lastWindowStart[key] = now;
                    count.set(zeroIndex);
                }
                return allowedValue != 0;
            }
        }
        return allowedFlag != 0;
    }

    /**
     * The result is false when no matcher is set or the matcher does not block the address, since
     * blockMaskB is zero. Otherwise the low bit of listMaskA decides.
     */
    public static boolean isListedAddress(InetAddress address) {
        return addressMatcher != null && addressMatcher.isBlocked(address)
                ? (listMaskA & 1) != 0
                : (blockMaskB & 1) != 0;
    }

    /**
     * Settings are applied in order: limiter and checking flags, threshold, overload mode, page
     * filter, then address filter. The overload check must settle overloadedFlag before the page
     * section reads it.
     */
    public static void refresh(AntiBotPlugin plugin, boolean obfuscatorDetected) {
        activeFlag = Logger2.isLimiterEnabled();
        checkingFlag = BotPunisher.CHECKING.asBoolean();

        modeA = BotPunisher.MODE_A.asBoolean();
        threshold = BotPunisher.THRESHOLD.asInt();
        // A negative configured threshold is replaced by defaultThreshold; zero and positive
        // values are kept.
        if (threshold < 0) {
            threshold = defaultThreshold;
        }

        // The decoded class name is used twice below, for the presence check and inside the log
        // message.
        String obfuscatedNames = decodeSite0(maskK & invertMaskA, seedFive);

        overloadedFlag = BotPunisher.OVERLOADED.asBoolean();
        modeB = BotPunisher.MODE_B.asBoolean();
        if (overloadedFlag) {
            // If the named class is absent, overload mode is turned off. The message is skipped
            // only when the build options are QUIET and the boolean argument is true.
            if (!ReflectionUtils2.isClassPresent(obfuscatedNames, new String[messageCount])) {
                if (plugin.getBuildInfo().getOptions() != BuildOptions.QUIET || !obfuscatorDetected) {
                    Logger2.log(decodeSite1(maskA, rateWindowSeed) + obfuscatedNames +
                            decodeSite2(maskE, seedFour ^ seedSix));
                }
                // requiredFlag is zero, so this always clears overloadedFlag.
                overloadedFlag = requiredFlag != 0;
            }
        }

        if (overloadedFlag) {
            // An empty page list logs two messages and drops the page filter, just as a disabled
            // mode does. Otherwise the existing filter is reused and only its list is replaced.
            List pages = BotPunisher.PAGES.asList(new Object[argCountA]);
            if (pages.isEmpty()) {
                Logger2.log(decodeSite3(maskB, seedEight ^ seedTwo));
                Logger2.log(decodeSite4(maskJ & maskF, stampSeed));
                if (pageCache != null) {
                    // stopRefresh runs before the reference is cleared, so the old filter's
                    // refresh is halted rather than left running without an owner.
                    pageCache.stopRefresh();
                }
                pageCache = null;
            } else {
                if (pageCache == null) {
                    pageCache = new AddressFilter(plugin);
                }
                pageCache.update(pages);
            }
        } else {
            if (pageCache != null) {
                pageCache.stopRefresh();
            }
            pageCache = null;
        }

        enabledFlag = BotPunisher.ENABLED.asBoolean();
        if (enabledFlag) {
            // Same pattern as the page filter: disabled or empty clears addressMatcher, and a
            // non-empty list creates it once and then updates it in place.
            List addresses = BotPunisher.ADDRESSES.asList(new Object[requiredCountA]);
            if (addresses.isEmpty()) {
                Logger2.log(decodeSite5(listMaskB, seedSeven ^ seedThree));
                if (addressMatcher != null) {
                    addressMatcher.stopRefresh();
                }
                addressMatcher = null;
            } else {
                if (addressMatcher == null) {
                    addressMatcher = new AddressFilter(plugin);
                }
                addressMatcher.update(addresses);
            }
        } else {
            if (addressMatcher != null) {
                addressMatcher.stopRefresh();
            }
            addressMatcher = null;
        }
    }

    // Invokedynamic call site linking ======================================================

    // Bootstrap method that binds the string call sites to this class's decoder.
    private static Object bootstrapLinkage(MethodHandles.Lookup caller, String name, MethodType type) {
		try {
			return new MutableCallSite(
					caller.findStatic(AddressGuard.class,
							new String(new byte[] { 97 },
									StandardCharsets.UTF_8),
							MethodType
									.fromMethodDescriptorString(
											StringDecoderB.decodeZeta(
													"",
													(byte) 102,
													70),
											AddressGuard.class
													.getClassLoader()))
							.asType(type));
		} catch (Exception x) {
			throw new RuntimeException(StringCipherF.decodeDelta("",
					(byte) 102, 68) + name + StringDecoderN2.decodeEpsilon("",
							(byte) 102, 69)
					+ type.toString(), x);
		}
	}

    /**
     * Returns zero until refresh has run once.
     */
    public static int getThreshold() {
		return threshold;
	}

	/**
	 * Slot 0 of CallSiteCache holds this site. The first call links it through the bootstrap
	 * handle, and later calls reuse the stored CallSite or rethrow the stored LinkageError.
	 * invokeExact needs the exact (int, long)String type, so the argument types and the String
	 * cast must match decodeType.
	 */
	private static String decodeSite0(int flag, long key) {
		CallSiteCache cache = CallSiteCache.cells.get(0);
		if (cache == null) {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), lookup, "", decodeType()), null);
			} catch (LinkageError error) {
				cache = CallSiteCache.keep(0, null, error);
			}
		}
		try {
			return (String)((CallSite)cache.get()).getTarget().invokeExact(flag, key);
		} catch (Throwable error) {
			// pass rethrows the Throwable unchanged without wrapping it, including checked ones;
			// the throw keyword only satisfies the compiler.
			throw CallSiteCache.pass(error);
		}
	}

	/**
	 * Slot 1 caches the bootstrap MethodHandle that all six decode sites share. Reflective
	 * failures are turned into the matching LinkageError so that they can be cached like linkage
	 * failures.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCache cache = CallSiteCache.cells.get(1);
		if (cache == null) {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cache = CallSiteCache.keep(1, lookup.findStatic(AddressGuard.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
			} catch (LinkageError error) {
				cache = CallSiteCache.keep(1, null, error);
			}
		}
		return (MethodHandle)cache.get();
	}

	/**
	 * The (Lookup, String, MethodType)Object shape matches the parameter list and return type of
	 * bootstrapLinkage.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Each decode site is typed (int, long)String; CallSiteCache.site rejects a bootstrap result
	 * whose target type differs.
	 */
	private static MethodType decodeType() {
		Class<?>[] parameters = { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same lazy linking as decodeSite0, using slot 2.
	 */
	private static String decodeSite1(int flag, long key) {
		CallSiteCache cache = CallSiteCache.cells.get(2);
		if (cache == null) {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), lookup, "", decodeType()), null);
			} catch (LinkageError error) {
				cache = CallSiteCache.keep(2, null, error);
			}
		}
		try {
			return (String)((CallSite)cache.get()).getTarget().invokeExact(flag, key);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	/**
	 * Same lazy linking, using slot 3.
	 */
	private static String decodeSite2(int flag, long key) {
		CallSiteCache cache = CallSiteCache.cells.get(3);
		if (cache == null) {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), lookup, "", decodeType()), null);
			} catch (LinkageError error) {
				cache = CallSiteCache.keep(3, null, error);
			}
		}
		try {
			return (String)((CallSite)cache.get()).getTarget().invokeExact(flag, key);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	/**
	 * Same lazy linking, using slot 4.
	 */
	private static String decodeSite3(int flag, long key) {
		CallSiteCache cache = CallSiteCache.cells.get(4);
		if (cache == null) {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), lookup, "", decodeType()), null);
			} catch (LinkageError error) {
				cache = CallSiteCache.keep(4, null, error);
			}
		}
		try {
			return (String)((CallSite)cache.get()).getTarget().invokeExact(flag, key);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	/**
	 * Same lazy linking, using slot 5.
	 */
	private static String decodeSite4(int flag, long key) {
		CallSiteCache cache = CallSiteCache.cells.get(5);
		if (cache == null) {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), lookup, "", decodeType()), null);
			} catch (LinkageError error) {
				cache = CallSiteCache.keep(5, null, error);
			}
		}
		try {
			return (String)((CallSite)cache.get()).getTarget().invokeExact(flag, key);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	/**
	 * Same lazy linking, using slot 6, the last of the seven cells.
	 */
	private static String decodeSite5(int flag, long key) {
		CallSiteCache cache = CallSiteCache.cells.get(6);
		if (cache == null) {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), lookup, "", decodeType()), null);
			} catch (LinkageError error) {
				cache = CallSiteCache.keep(6, null, error);
			}
		}
		try {
			return (String)((CallSite)cache.get()).getTarget().invokeExact(flag, key);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	/**
	 * Each cell is written at most once. It holds either a linked value or the LinkageError from
	 * linking, so a failure is reported the same way on every later call.
	 */
	private static final class CallSiteCache {
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(7);
		final Object value;
		final LinkageError error;

		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet installs only into an empty slot. When two threads race, both return
		 * whatever entry won, and the loser's value is dropped.
		 */
		static CallSiteCache keep(int slot, Object value, LinkageError error) {
			cells.compareAndSet(slot, null, new CallSiteCache(value, error));
			return cells.get(slot);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs the bootstrap with (lookup, name, type). It requires a CallSite whose target type
		 * equals args[2], and wraps non-Error failures in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		/**
		 * Checks that the bootstrap takes at least two parameters with a Lookup first. It then
		 * passes the bootstrap's result through an identity handle for the class in args[2], which
		 * casts it to that type.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		/**
		 * A LinkageError cause is returned as is. Otherwise the exception type picks the Error,
		 * with IncompatibleClassChangeError as the default. For example, a NoSuchMethodException
		 * becomes NoSuchMethodError, with its cause, or itself if it has none, attached.
		 */
		static LinkageError failure(ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError) {
				return (LinkageError)error.getCause();
			}
			LinkageError translated = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException) {
				translated = new IllegalAccessError(error.getMessage());
			}
			if (error instanceof NoSuchMethodException) {
				translated = new NoSuchMethodError(error.getMessage());
			}
			if (error instanceof NoSuchFieldException) {
				translated = new NoSuchFieldError(error.getMessage());
			}
			translated.initCause(error.getCause() == null ? error : error.getCause());
			return translated;
		}

		/**
		 * The unchecked cast to T lets a checked Throwable escape without being declared. The
		 * RuntimeException return type is never produced, because the method always throws.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
			throw (T)error;
		}
	}
}
