/*
 * Holds a profile record in final fields: key, label, source, an optional note, enabled and
 * flagged switches and a list of tagged strings. Lombok generates the getters, and the class
 * writes its own equals and hashCode. The constructor rewrites key and label by replacing one
 * looked-up string with another. Each lookup goes through a decodeSite method, which links a call
 * site once through bootstrapHandle and bootstrap, stores it in the shared LinkageCell array and
 * then invokes its target. The string tables and every numeric input to these steps, and to equals
 * and hashCode, are static fields set by the static initialiser, which must finish before any
 * instance exists.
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
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

/**
 * Lombok generates a getter for each field (isX for the booleans), and equals and hashCode read
 * the fields through these getters.
 */
@Getter
public class ConnectionProfile implements ProfileSettings {

    private final boolean flagged, enabled;
    private final String label, key, source;
    @Nullable
    private final String note;
    /**
     * Holds the list Arrays.asList builds over the varargs array, so it cannot grow or shrink, and
     * writes to an array the caller passed in show through it.
     */
    private final List<TaggedString> items;

    /**
     * Delegates with enabled and flagged both set to true.
     */
    public ConnectionProfile(String key, String label, String source, @Nullable String note, TaggedString... items) {
        this(key, label, source, note, true, true, items);
    }

    public ConnectionProfile(String key, String label, String source, @Nullable String note, boolean enabled, boolean flagged, TaggedString... items) {
        // Replaces every occurrence of the first looked-up string in key with the second; a null
        // key throws NullPointerException here.
        this.key = key.replace(
				decodeSite0(seedC,
						seedD),
				decodeSite1(seedE,
						seedF ^ seedG));
        // Same rewrite for label. Its site index is seedH & seedI, which is 2 & -1 = 2, so the
        // four sites get the ints 0, 1, 2 and 3 in turn.
        this.label = label.replace(
				decodeSite2(seedH & seedI,
						seedJ),
				decodeSite3(seedK,
						seedL ^ seedM));
        this.source = source;
        this.note = note;
        this.enabled = enabled;
        this.flagged = flagged;
        this.items = Arrays.asList(items);
    }

	/**
	 * Call-site arguments: the int seeds are small indices and the long seeds are built in the
	 * static initialiser with Long.reverse and, for two of them, an XOR at the call.
	 */
	private static int seedC;
	private static long seedD;
	private static int seedE;
	private static long seedF;
	private static long seedG;
	private static int seedH;
	private static int seedI;
	private static long seedJ;
	private static int seedK;
	private static long seedL;
	private static long seedM;

	/**
	 * Links on first use and caches the result in LinkageCell slot 0, so later calls skip linking;
	 * a LinkageError is cached too, so every later call throws the same error again.
	 */
	private static String decodeSite0(int p0, long p1) {
		LinkageCell linked = LinkageCell.cells.get(0);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(0,
						LinkageCell.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								stringSiteType()),
						null);
			} catch (LinkageError e) {
				linked = LinkageCell.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the exact type (int, long) to String, which LinkageCell.site has
			// already checked against the target; the cast to String is part of that exact
			// signature.
			return (String) ((CallSite) linked.get())
					.getTarget()
					.invokeExact(p0, p1);
		} catch (Throwable t) {
			// Rethrows whatever the target threw without wrapping, including checked exceptions.
			throw LinkageCell.pass(t);
		}
	}

	private static String decodeSite1(int p0, long p1) {
		// Uses slot 2, because slot 1 holds the bootstrap handle.
		LinkageCell linked = LinkageCell.cells.get(2);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(2,
						LinkageCell.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								stringSiteType()),
						null);
			} catch (LinkageError e) {
				linked = LinkageCell.keep(2, null, e);
			}
		}
		try {
			return (String) ((CallSite) linked.get())
					.getTarget()
					.invokeExact(p0, p1);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static String decodeSite2(int p0, long p1) {
		// Uses slot 3.
		LinkageCell linked = LinkageCell.cells.get(3);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(3,
						LinkageCell.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								stringSiteType()),
						null);
			} catch (LinkageError e) {
				linked = LinkageCell.keep(3, null, e);
			}
		}
		try {
			return (String) ((CallSite) linked.get())
					.getTarget()
					.invokeExact(p0, p1);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static String decodeSite3(int p0, long p1) {
		// Uses slot 4, the last of the five slots.
		LinkageCell linked = LinkageCell.cells.get(4);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(4,
						LinkageCell.site(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								stringSiteType()),
						null);
			} catch (LinkageError e) {
				linked = LinkageCell.keep(4, null, e);
			}
		}
		try {
			return (String) ((CallSite) linked.get())
					.getTarget()
					.invokeExact(p0, p1);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	/**
	 * Resolves the bootstrap method once and caches it in slot 1; a reflective failure is turned
	 * into a LinkageError first, so that LinkageCell.get can rethrow it unchecked.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell linked = LinkageCell.cells.get(1);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(1,
						MethodHandles.lookup()
								.findStatic(ConnectionProfile.class,
										"",
										bootstrapType()),
						null);
			} catch (ReflectiveOperationException e) {
				linked = LinkageCell.keep(1, null, LinkageCell.failure(e));
			} catch (LinkageError e) {
				linked = LinkageCell.keep(1, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Standard bootstrap signature of (Lookup, String name, MethodType) returning Object.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class,
				new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	/**
	 * Type every string site must have: (int, long) to String.
	 */
	private static MethodType stringSiteType() {
		return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
	}

	/**
	 * One cached linkage outcome: a value, or the error that stopped linking.
	 */
	private static final class LinkageCell {
		/**
		 * Slot layout: 0, 2, 3 and 4 are the four string sites, and 1 is the bootstrap handle.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(5);

		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int index, Object value, LinkageError error) {
			// compareAndSet from null means the first thread to finish wins. A thread that loses
			// the race discards its own cell and returns the stored one, so all callers see one
			// shared outcome.
			cells.compareAndSet(index, null, new LinkageCell(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				// Makes a failed link permanent: every later call fails the same way.
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle boot, Object... args) {
			try {
				// args is (lookup, name, type), so args[2] is the MethodType the site must end up
				// with.
				Object site = boot.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle boot, Object... args) {
			try {
				if (boot.type().parameterCount() < 2
						|| boot.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2])
						.invoke(boot.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Prefers an existing LinkageError cause. The instanceof checks run in order and later
		 * matches overwrite earlier ones, so the most specific error wins, and any other exception
		 * becomes IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError linked = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				linked = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				linked = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				linked = new NoSuchFieldError(e.getMessage());
			}
			// Attaches the root cause, or the exception itself if it has none.
			linked.initCause(e.getCause() == null ? e : e.getCause());
			return linked;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	private static int seedAb;
	private static int seedAc;
	private static int seedAe;
	private static int seedAf;
	private static int seedAh;
	private static int seedAj;
	private static int seedAl;
	private static int seedAn;
	private static int seedAp;

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return seedN != 0;
		}
		if (!(o instanceof ConnectionProfile)) {
			return seedO != 0;
		}
		final ConnectionProfile other = (ConnectionProfile) o;
		// The canEqual check keeps equality symmetric when a subclass overrides canEqual.
		if (!other.canEqual(this)) {
			return seedP != 0;
		}
		if (this.isEnabled() != other.isEnabled()) {
			return seedQ != 0;
		}
		if (this.isFlagged() != other.isFlagged()) {
			return seedR != 0;
		}
		final Object $key = this.getKey();
		final Object $otherKey = other.getKey();
		if ($key == null ? $otherKey != null : !$key.equals($otherKey)) {
			return seedS != 0;
		}
		final Object $label = this.getLabel();
		final Object $otherLabel = other.getLabel();
		if ($label == null ? $otherLabel != null : !$label.equals($otherLabel)) {
			return seedT != 0;
		}
		final Object $source = this.getSource();
		final Object $otherSource = other.getSource();
		if ($source == null ? $otherSource != null : !$source.equals($otherSource)) {
			return seedU != 0;
		}
		final Object $note = this.getNote();
		final Object $otherNote = other.getNote();
		if ($note == null ? $otherNote != null : !$note.equals($otherNote)) {
			return seedV != 0;
		}
		final Object $items = this.getItems();
		final Object $otherItems = other.getItems();
		if ($items == null ? $otherItems != null : !$items.equals($otherItems)) {
			return seedW != 0;
		}
		return seedX != 0;
	}

	@Override
    public int hashCode() {
		// With seedY = 59 and seedZ = 1, this is the usual 59-based hash. For example, enabled and
		// flagged give 1*59+79 = 138, then 138*59+79 = 8221, and the five fields follow. A null
		// field adds 43, and false adds 97.
		int PRIME = seedY;
		int result = seedZ;
		result = result * PRIME + (isEnabled() ? seedAb : seedAc);
		result = result * PRIME + (isFlagged() ? seedAe : seedAf);
		final Object $key = this.getKey();
		result = result * PRIME + ($key == null ? seedAh : $key.hashCode());
		final Object $label = this.getLabel();
		result = result * PRIME + ($label == null ? seedAj : $label.hashCode());
		final Object $source = this.getSource();
		result = result * PRIME + ($source == null ? seedAl : $source.hashCode());
		final Object $note = this.getNote();
		result = result * PRIME + ($note == null ? seedAn : $note.hashCode());
		final Object $items = this.getItems();
		result = result * PRIME + ($items == null ? seedAp : $items.hashCode());
		return result;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof ConnectionProfile;
	}

	private static String[] encryptedStrings;
	private static int seedAr;

	// Fills the encrypted string table; only the first round of the loop runs.
	private static void initStrings() {
		try {
			// The derived key material is computed here, but the switch below does not use it.
			cipherKeySeed = -3133432604410481898L;
			final long secret = cipherKeySeed ^ 0xc174a1532b13ea84L;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
	        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

	        byte[] keyBytes = new byte[8];
            // Splits secret into 8 bytes, most significant first: byte i is (secret << 8i) >>> 56,
            // so i = 1 takes bits 55 to 48.
            keyBytes[0] = (byte) (secret >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (((secret << i * 8) >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
	        SecretKey key = keyFactory.generateSecret(keySpec);

	        IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);

			cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
			final int maxIndex = 1;
			for (int index = 0; index < maxIndex; index++) {

				switch (index) {
					case 2:
						encryptedStrings[1 - 1] = StringDecoder06.C("", (byte) 22, 67);
					break;
					case 4:
						encryptedStrings[1 - 1] = CipherErrorMessages.E("", (byte) 22, 69);
					break;
					case 0:
						encryptedStrings[1 - 1] = StringDecoder06.B("", (byte) 22, 66);
						encryptedStrings[1] = ConfigStringDecoder.A("", (byte) 22, 65);
						encryptedStrings[1 + 1] = DebugTextDecoder.E("", (byte) 22, 69);
						encryptedStrings[1 + 1 + 1] = ErrorStringDecoder.C("", (byte) 22, 67);
					break;
					case 1:
						encryptedStrings[1 - 1] = ActionStrings.F("", (byte) 22, 70);
						encryptedStrings[1] = FailureTextDecoder.D("", (byte) 22, 68);
						encryptedStrings[1 + 1] = StringDecoderQ.C("", (byte) 22, 67);
						encryptedStrings[1 + 1 + 1] = StringDecoder04.F("", (byte) 22, 70);
					break;
					default:
					break;
				}
			}
		} catch (Throwable exception) {
			throw rethrow(exception);
		}
	}

	// Looked up by name from bootstrap; decrypts and caches one table entry.
	private static String a(int stringId, long variableContents) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The key depends only on variableContents, so a cached entry is returned whatever long a
		// later call passes for the same stringId.
		final long secret = variableContents ^ 11 ^ 0xc174a1532b13ea84L;
		// Decrypts at most once per index (unless two threads race on the first call); a stringId
		// outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		if (decryptedCache[stringId] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;

			try {
				cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(FailureTextDecoder.E("", (byte) 29, 30 + 39));
			}

			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (secret >>> 56);

			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (((secret << i * 8) >>> 56));
			}

			DESKeySpec keySpec = new DESKeySpec(keyBytes);
			SecretKey key = keyFactory.generateSecret(keySpec);
			IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
			cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
			// Decodes the Base64 table entry, decrypts it under the derived key and a fixed
			// eight-byte IV, and reads the bytes as UTF-8; a padding or key failure propagates as
			// a checked exception.
			decryptedCache[stringId] = new String(
					cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringId])),
					StandardCharsets.UTF_8);
		}
		return decryptedCache[stringId];
	}

	private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
		try {
			// A MutableCallSite lets the target be replaced later. asType adapts the found handle
			// to the requested (int, long) to String type, and a mismatch fails here and is
			// wrapped.
			return new MutableCallSite(
					lookup.findStatic(
							ConnectionProfile.class,
					new String(new byte[]{97}, StandardCharsets.UTF_8),
							MethodType.fromMethodDescriptorString(FailureTextDecoder.E("", (byte) 27, 69),
									ConnectionProfile.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			// The message includes the requested name and type, to help locate the failing site.
			throw new RuntimeException(FieldNameStrings.B("", (byte) 27, 66) + name + ConfigTextDecoder.F("", (byte) 27, 70)
					+ type.toString(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Plain-text cache, one slot per encrypted entry, filled lazily by a.
	 */
	private static String[] decryptedCache;
	private static long cipherKeySeed;
	private static int seedO;
	private static int seedP;
	private static int seedQ;
	private static int seedR;
	private static int seedS;
	private static int seedT;
	private static int seedU;
	private static int seedV;
	private static int seedW;
	private static int seedX;
	private static int seedY;
	private static int seedZ;
	private static int seedN;
	private static int seedAq;

	// Values for the string sites, equals, hashCode and the string tables.
	static {
		// Everything the constructor, equals and hashCode read is assigned here, before any
		// instance can exist.
		seedC = 0;
		seedD = Long.reverse(-5130094224742301397L);
		seedE = 1;
		seedF = Long.reverse(7552042325933015339L);
		seedG = Long.reverse(-3458764513820540928L);
		seedH = 2;
		seedI = -1;
		seedJ = Long.reverse(-5130094224742301397L);
		seedK = 3;
		seedL = Long.reverse(7552042325933015339L);
		seedM = Long.reverse(-3458764513820540928L);
		seedN = 1;
		seedO = 0;
		seedP = 0;
		seedQ = 0;
		seedR = 0;
		seedS = 0;
		seedT = 0;
		seedU = 0;
		seedV = 0;
		seedW = 0;
		seedX = 1;
		seedY = 59;
		seedZ = 1;
		seedAb = 79;
		seedAc = 97;
		seedAe = 79;
		seedAf = 97;
		seedAh = 43;
		seedAj = 43;
		seedAl = 43;
		seedAn = 43;
		seedAp = 43;
		seedAq = 4;
		seedAr = 4;
		// Both arrays must be allocated before initStrings writes into encryptedStrings, so this
		// order matters.
		decryptedCache = new String[seedAq];
		encryptedStrings = new String[seedAr];
		// Runs last because it needs the arrays above; any failure escapes the initialiser and
		// stops the class from loading.
		initStrings();
	}
}
