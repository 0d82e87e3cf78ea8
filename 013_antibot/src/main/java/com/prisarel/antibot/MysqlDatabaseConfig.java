/*
 * Builds the MySQL flavour of DatabaseConnector: static factories pick a connection mode, and the
 * overridden hooks give the base class a JDBC URL, a driver class name, credentials and extra pool
 * properties for a HikariConfig. Every string literal these hooks need comes from a numbered
 * site$N method called with an int and a long. The first call to a site links a MutableCallSite
 * through the bootstrap c and stores the result in a shared Linkage$ cell, and later calls reuse
 * it. The static initializer must fill encryptedStrings8 through loadEncryptedStrings before a,
 * which reads that table by id, can return anything.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Passes ConnectionSource.MYSQL to the base class and overrides four of its hooks: URL, pool
 * setup, idle-timeout properties and driver name.
 */
public class MysqlDatabaseConfig extends DatabaseConnector {

	/**
	 * Private, so instances come only from the factories below. The consumer is forwarded as given
	 * and may be null, since the two-argument create and createAlt both pass null.
	 */
	private MysqlDatabaseConfig(PluginHost<?> plugin, ConnectionInfo2 connectionSettings,
			Consumer<HikariConfig> consumer, ConnectionMode mode) {
		super(ConnectionSource.MYSQL, plugin, connectionSettings, consumer, mode);
	}

	@Override
	protected String resolveJdbcUrl(ConnectionInfo2 connectionSettings) {
		// Builds the URL left to right: the piece from site 0, the host, the piece from site 1,
		// the port, the piece from site 2, then the database name. Each site links only on its
		// first call and reuses its Linkage$ cell afterwards. The port is joined through ordinary
		// string concatenation of whatever getPort returns.
		return site$0(site0Index, site0SeedA ^ site0SeedB) + connectionSettings.getHost() + site$1(site1MaskA & site1MaskB, site1Seed) + connectionSettings.getPort() + site$2(site2MaskA & site2MaskB, site2Seed) + connectionSettings.getName();
	}

	@Override
	protected void configurePool(HikariConfig config, ConnectionInfo2 connectionSettings) {
		// The driver name and the URL both come from sites, so the first configurePool call may
		// also be the first time these sites are linked.
		config.setDriverClassName(driverClassName());
		config.setJdbcUrl(resolveJdbcUrl(connectionSettings));
		// The username is read from getValue and the password from getKey, exactly as the
		// accessors stand. Swapping these two lines changes which value is sent as which
		// credential.
		config.setUsername(connectionSettings.getValue());
		config.setPassword(connectionSettings.getKey());
	}

	@Override
	protected void applyIdleTimeout(Properties properties, boolean enabled) {
		// The base class runs first, so its properties are already present; putIfAbsent below
		// never overwrites them or any key the caller set earlier.
		super.applyIdleTimeout(properties, enabled);
		// When enabled is false, only the base-class behaviour applies and none of the twelve
		// pairs below are added.
		if (enabled) {
			// Each of the twelve pairs takes its key from one site and its value from the next.
			// Properties is a Hashtable, so a null key or value from a site would throw
			// NullPointerException here.
			properties.putIfAbsent(site$3(site3MaskA & site3MaskB, site3Seed), site$4(site4Index, site4SeedA ^ site4SeedB));
			properties.putIfAbsent(site$5(site5Index, site5SeedA ^ site5SeedB), site$6(site6Index, site6Seed));
			properties.putIfAbsent(site$7(site7MaskA & site7MaskB, site7Seed), site$8(site8Index, site8SeedA ^ site8SeedB));
			properties.putIfAbsent(site$9(site9Index, site9SeedA ^ site9SeedB), site$10(site10MaskA & site10MaskB, site10Seed));
			properties.putIfAbsent(site$11(site11MaskA & site11MaskB, site11Seed), site$12(site12Index, site12SeedA ^ site12SeedB));
			properties.putIfAbsent(site$13(site13Index, site13SeedA ^ site13SeedB), site$14(site14MaskA & site14MaskB, site14Seed));
			properties.putIfAbsent(site$15(site15Index, site15SeedA ^ site15SeedB), site$16(site16Index, site16Seed));
			properties.putIfAbsent(site$17(site17MaskA & site17MaskB, site17Seed), site$18(site18MaskA & site18MaskB, site18Seed));
			properties.putIfAbsent(site$19(site19Index, site19Seed), site$20(site20Index, site20SeedA ^ site20SeedB));
			properties.putIfAbsent(site$21(site21Index, site21SeedA ^ site21SeedB), site$22(site22Index, site22SeedA ^ site22SeedB));
			properties.putIfAbsent(site$23(site23MaskA & site23MaskB, site23Seed), site$24(site24Index, site24Seed));
			properties.putIfAbsent(site$25(site25Index, site25SeedA ^ site25SeedB), site$26(site26Index, site26SeedA ^ site26SeedB));
		}
	}

	/**
	 * Uses STANDARD mode and passes the caller's HikariConfig consumer to the base class.
	 */
	public static MysqlDatabaseConfig create(PluginHost<?> plugin,
			ConnectionInfo2 connectionSettings, Consumer<HikariConfig> consumer) {
		return new MysqlDatabaseConfig(plugin, connectionSettings, consumer, ConnectionMode.STANDARD);
	}

	/**
	 * Same as the three-argument create, with no consumer.
	 */
	public static MysqlDatabaseConfig create(PluginHost<?> plugin, ConnectionInfo2 connectionSettings) {
		return create(plugin, connectionSettings, null);
	}

	/**
	 * Uses ALTERNATE mode; this factory offers no way to supply a consumer.
	 */
	public static MysqlDatabaseConfig createAlt(PluginHost<?> plugin,
			ConnectionInfo2 connectionSettings) {
		return new MysqlDatabaseConfig(plugin, connectionSettings, null, ConnectionMode.ALTERNATE);
	}

	@Override
	protected String driverClassName() {
		// Takes the mask form: site27MaskA & site27MaskB as the int and site27Seed as the long.
		return site$27(site27MaskA & site27MaskB, site27Seed);
	}

	// Decrypts the string stored at the given index and caches the result.
	private static String a(int id, long seed) throws InvalidAlgorithmParameterException,
			InvalidKeyException, InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException {
		// Key material for this call: the seed XOR 0x43 XOR a fixed constant. It matters only on
		// the first call for a given id.
		long j = seed ^ 0x43L ^ 0xc64d3ea6985090b2L;
		// Cache check. A later call with the same id returns the stored string at once and ignores
		// its seed. An id outside the array throws ArrayIndexOutOfBoundsException at this read.
		if (decryptedStrings6[id] == null) {
			Cipher cipher;
			SecretKeyFactory secretKeyFactory;
			try {
				// A new Cipher and SecretKeyFactory are built on each cache miss and are not
				// shared. Any failure to create them becomes a RuntimeException with a message
				// from MessageCatalogU.
				cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				secretKeyFactory =
						SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(
						MessageCatalogU.decodeLiteral("", (byte) 30, 69));
			}
			int i = 0;
			byte[] byteArray = new byte[8];
			// Splits j big-endian into eight key bytes. Element 0 is the top 8 bits, and for each
			// later index the left shift drops the higher bytes before >>> 56 keeps one. For
			// example, j = 0x1122334455667788L gives 0x11, 0x22, ..., 0x88.
			byteArray[i] = (byte) (j >>> 56);
			for (int i2 = 1; i2 < 8; i2++) {
				byteArray[i2] = (byte) (j << (i2 * 8) >>> 56);
			}
			// DESKeySpec uses the first eight bytes of the array. The IV is eight zero bytes, so
			// the same id and key always decrypt to the same text.
			cipher.init(Cipher.DECRYPT_MODE,
					secretKeyFactory.generateSecret(new DESKeySpec(byteArray)),
					new IvParameterSpec(new byte[8]));
			// The table entry is Base64-decoded, decrypted and read as UTF-8. A malformed entry
			// fails with IllegalArgumentException from the decoder, or with BadPaddingException or
			// IllegalBlockSizeException from doFinal, and nothing is cached.
			decryptedStrings6[id] = new String(
					cipher.doFinal(Base64.getDecoder().decode(encryptedStrings8[id])),
					StandardCharsets.UTF_8);
		}
		return decryptedStrings6[id];
	}

	/**
	 * The form (x >>> n | x << -n) is Integer.rotateRight(x, n), because int shifts use only the
	 * low five bits of the count. The trailing & ~0 leaves the value unchanged.
	 */
	private static int decryptedStringCount = (112 >>> 162 | 112 << -162) & ~0;
	/**
	 * Per-id cache for a. A null slot means that id has not been decrypted yet.
	 */
	private static String[] decryptedStrings6;
	/**
	 * Size of encryptedStrings8, given through Integer.reverse, which mirrors the 32-bit pattern.
	 */
	private static int encryptedStringCount = Integer.reverse(939524096);
	private static String[] encryptedStrings8;
	/**
	 * Each site has one of two field sets. The mask form passes MaskA & MaskB with one Seed; the
	 * index form passes Index with SeedA ^ SeedB. Every MaskB is a reverse or rotation of -1,
	 * which stays -1 (Integer.reverse(-1) is -1), so the AND yields MaskA unchanged.
	 */
	private static int site27MaskA = Integer.reverse(0);
	private static int site27MaskB = (-1 >>> 158 | -1 << -158) & ~0;
	/**
	 * The mask-form sites all repeat this same reversed constant as their seed.
	 */
	private static long site27Seed = Long.reverse(1148443348284445592L);
	private static int site0Index = (64 >>> 70 | 64 << -70);
	/**
	 * The index-form sites all repeat this pair, and the site passes SeedA ^ SeedB as its long.
	 */
	private static long site0SeedA = Long.reverse(-3607357858218798184L);
	private static long site0SeedB = Long.reverse(-4467570830351532032L);
	private static int site1MaskA = Integer.reverse(1073741824);
	private static int site1MaskB = (-1 >>> 112 | -1 << ~112 + 1);
	private static long site1Seed = Long.reverse(1148443348284445592L);
	private static int site2MaskA = Integer.reverse(-1073741824);
	private static int site2MaskB = (-1 >>> 61 | -1 << ~61 + 1) & ~0;
	private static long site2Seed = Long.reverse(1148443348284445592L);
	private static int site3MaskA = Integer.reverse(536870912);
	private static int site3MaskB = Integer.reverse(-1);
	private static long site3Seed = Long.reverse(1148443348284445592L);
	private static int site4Index = (1280 >>> 200 | 1280 << -200) & ~0;
	private static long site4SeedA = Long.reverse(-3607357858218798184L);
	private static long site4SeedB = Long.reverse(-4467570830351532032L);
	private static int site5Index = Integer.reverse(1610612736);
	private static long site5SeedA = Long.reverse(-3607357858218798184L);
	private static long site5SeedB = Long.reverse(-4467570830351532032L);
	private static int site6Index = (224 >>> 5 | 224 << -5);
	private static long site6Seed = Long.reverse(1148443348284445592L);
	private static int site7MaskA = Integer.reverse(268435456);
	private static int site7MaskB = Integer.reverse(-1);
	private static long site7Seed = Long.reverse(1148443348284445592L);
	private static int site8Index = Integer.reverse(-1879048192);
	private static long site8SeedA = Long.reverse(-3607357858218798184L);
	private static long site8SeedB = Long.reverse(-4467570830351532032L);
	private static int site9Index = (1342177280 >>> 251 | 1342177280 << -251) & ~0;
	private static long site9SeedA = Long.reverse(-3607357858218798184L);
	private static long site9SeedB = Long.reverse(-4467570830351532032L);
	private static int site10MaskA = (176 >>> 4 | 176 << ~4 + 1);
	private static int site10MaskB = Integer.reverse(-1);
	private static long site10Seed = Long.reverse(1148443348284445592L);
	private static int site11MaskA = (12288 >>> 74 | 12288 << -74) & ~0;
	private static int site11MaskB = (-1 >>> 154 | -1 << -154) & ~0;
	private static long site11Seed = Long.reverse(1148443348284445592L);
	private static int site12Index = Integer.reverse(-1342177280);
	private static long site12SeedA = Long.reverse(-3607357858218798184L);
	private static long site12SeedB = Long.reverse(-4467570830351532032L);
	private static int site13Index = Integer.reverse(1879048192);
	private static long site13SeedA = Long.reverse(-3607357858218798184L);
	private static long site13SeedB = Long.reverse(-4467570830351532032L);
	private static int site14MaskA = (1006632960 >>> 26 | 1006632960 << ~26 + 1) & ~0;
	private static int site14MaskB = (-1 >>> 206 | -1 << -206) & ~0;
	private static long site14Seed = Long.reverse(1148443348284445592L);
	private static int site15Index = (Integer.MIN_VALUE >>> 155 | Integer.MIN_VALUE << -155) & ~0;
	private static long site15SeedA = Long.reverse(-3607357858218798184L);
	private static long site15SeedB = Long.reverse(-4467570830351532032L);
	private static int site16Index = Integer.reverse(-2013265920);
	private static long site16Seed = Long.reverse(1148443348284445592L);
	private static int site17MaskA = (150994944 >>> 119 | 150994944 << -119);
	private static int site17MaskB = Integer.reverse(-1);
	private static long site17Seed = Long.reverse(1148443348284445592L);
	private static int site18MaskA = (2490368 >>> 177 | 2490368 << ~177 + 1);
	private static int site18MaskB = Integer.reverse(-1);
	private static long site18Seed = Long.reverse(1148443348284445592L);
	private static int site19Index = (5120 >>> 104 | 5120 << ~104 + 1) & ~0;
	private static long site19Seed = Long.reverse(1148443348284445592L);
	private static int site20Index = Integer.reverse(-1476395008);
	private static long site20SeedA = Long.reverse(-3607357858218798184L);
	private static long site20SeedB = Long.reverse(-4467570830351532032L);
	private static int site21Index = Integer.reverse(1744830464);
	private static long site21SeedA = Long.reverse(-3607357858218798184L);
	private static long site21SeedB = Long.reverse(-4467570830351532032L);
	private static int site22Index = Integer.reverse(-402653184);
	private static long site22SeedA = Long.reverse(-3607357858218798184L);
	private static long site22SeedB = Long.reverse(-4467570830351532032L);
	private static int site23MaskA = (6144 >>> 232 | 6144 << -232);
	private static int site23MaskB = Integer.reverse(-1);
	private static long site23Seed = Long.reverse(1148443348284445592L);
	private static int site24Index = (102400 >>> 236 | 102400 << ~236 + 1) & ~0;
	private static long site24Seed = Long.reverse(1148443348284445592L);
	private static int site25Index = Integer.reverse(1476395008);
	private static long site25SeedA = Long.reverse(-3607357858218798184L);
	private static long site25SeedB = Long.reverse(-4467570830351532032L);
	private static int site26Index = (55296 >>> 107 | 55296 << -107) & ~0;
	private static long site26SeedA = Long.reverse(-3607357858218798184L);
	private static long site26SeedB = Long.reverse(-4467570830351532032L);
	/**
	 * Assigned inside loadEncryptedStrings rather than at its declaration.
	 */
	private static long cipherKeySeed;

	static {
		// Static initializers run in textual order, so all the counts above are already set here.
		// Placing this block before those fields would allocate zero-length arrays, and every
		// table access would then fail.
		decryptedStrings6 = new String[decryptedStringCount];
		encryptedStrings8 = new String[encryptedStringCount];
		loadEncryptedStrings();
	}

	/**
	 * The cast to T is unchecked and erased, so any Throwable, checked or not, leaves without
	 * being declared. The RuntimeException return type lets callers write throw sneakyThrow(x),
	 * although the method never returns.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	// Fills the table of encrypted strings read by the decryptor.
	private static void loadEncryptedStrings() {
		// Any failure, including checked crypto exceptions, is rethrown unchanged. A non-Error
		// thrown during static initialization reaches callers as ExceptionInInitializerError.
		try {
			// Unlike a, the key here is only the seed XOR the fixed constant, with no extra 0x43
			// term.
			cipherKeySeed = 1858267970999422899L;
			long key = cipherKeySeed ^ 0xc64d3ea6985090b2L;
			Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			SecretKeyFactory secretKeyFactory =
					SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			byte[] byteArray = new byte[8];
			// Same big-endian byte split as in a.
			byteArray[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				byteArray[i] = (byte) (key << (i * 8) >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE,
					secretKeyFactory.generateSecret(new DESKeySpec(byteArray)),
					new IvParameterSpec(new byte[8]));
			// The loop runs passes times, and the switch chooses what each pass writes.
			int passes = 1;
			for (int pass = 0; pass < passes; pass++) {
				switch (pass) {
					// Fills slots 0 through 27 from the codec classes, so any id given to a must
					// fall in that range to find an entry.
					case 0:
						encryptedStrings8[0] = TextCodec.decode("", (byte) 2, 65);
						encryptedStrings8[1] = StringCodec.decodeEntry("", (byte) 2, 68);
						encryptedStrings8[2] = PhraseCodec.decodeLiteral("", (byte) 2, 69);
						encryptedStrings8[3] = WordCodec.decodeValue("", (byte) 2, 67);
						encryptedStrings8[4] = SymbolCodec.decodeToken("", (byte) 2, 70);
						encryptedStrings8[5] = TokenCodec.decode("", (byte) 2, 65);
						encryptedStrings8[6] = TextCodec.decodeValue("", (byte) 2, 67);
						encryptedStrings8[7] = LabelCodec.decodeEntry("", (byte) 2, 68);
						encryptedStrings8[8] = NameCodec.decodeLiteral("", (byte) 2, 69);
						encryptedStrings8[9] = TermCodec.decodeEntry("", (byte) 2, 68);
						encryptedStrings8[10] = StringCodec.decodeLiteral("", (byte) 2, 69);
						encryptedStrings8[11] = PhraseCodec.decode("", (byte) 2, 65);
						encryptedStrings8[12] = EntryCodec.decodeEntry("", (byte) 2, 68);
						encryptedStrings8[13] = KeyCodec.decodeEntry("", (byte) 2, 68);
						encryptedStrings8[14] = ValueCodec.decodeValue("", (byte) 2, 67);
						encryptedStrings8[15] = FieldCodec.decodeText("", (byte) 2, 66);
						encryptedStrings8[16] = RecordCodec.decodeLiteral("", (byte) 2, 69);
						encryptedStrings8[17] = LineCodec.decodeEntry("", (byte) 2, 68);
						encryptedStrings8[18] = NoteCodec.decodeEntry("", (byte) 2, 68);
						encryptedStrings8[19] = TagCodec.decode("", (byte) 2, 65);
						encryptedStrings8[20] = NoteCodec.decodeValue("", (byte) 2, 67);
						encryptedStrings8[21] = TokenCodec.decodeValue("", (byte) 2, 67);
						encryptedStrings8[22] = TextCodec.decodeEntry("", (byte) 2, 68);
						encryptedStrings8[23] = SignCodec.decodeToken("", (byte) 2, 70);
						encryptedStrings8[24] = KeyCodec.decodeEntry("", (byte) 2, 68);
						encryptedStrings8[25] = TagCodec.decodeEntry("", (byte) 2, 68);
						encryptedStrings8[26] = TagCodec.decodeEntry("", (byte) 2, 68);
						encryptedStrings8[27] = TextCodec.decodeToken("", (byte) 2, 70);
						break;
					case 1:
						encryptedStrings8[0] = LabelCodec.decodeText("", (byte) 2, 66);
						encryptedStrings8[1] = SignCodec.decodeText("", (byte) 2, 66);
						encryptedStrings8[2] = StringCodec.decodeValue("", (byte) 2, 67);
						encryptedStrings8[3] = TermCodec.decodeValue("", (byte) 2, 67);
						encryptedStrings8[4] = LabelCodec.decodeText("", (byte) 2, 66);
						encryptedStrings8[5] = StringCodec.decodeText("", (byte) 2, 66);
						encryptedStrings8[6] = MarkCodec.decodeEntry("", (byte) 2, 68);
						encryptedStrings8[7] = TextCodec.decodeLiteral("", (byte) 2, 69);
						encryptedStrings8[8] = GlyphCodec.decode("", (byte) 2, 65);
						encryptedStrings8[9] = TitleCodec.decodeText("", (byte) 2, 66);
						encryptedStrings8[10] = CaptionCodec.decode("", (byte) 2, 65);
						encryptedStrings8[11] = EntryCodec.decodeToken("", (byte) 2, 70);
						encryptedStrings8[12] = CaptionCodec.decodeLiteral("", (byte) 2, 69);
						encryptedStrings8[13] = LabelCodec.decode("", (byte) 2, 65);
						encryptedStrings8[14] = TextCodec.decodeEntry("", (byte) 2, 68);
						encryptedStrings8[15] = NoteCodec.decode("", (byte) 2, 65);
						encryptedStrings8[16] = TextCodec.decodeText("", (byte) 2, 66);
						encryptedStrings8[17] = SignCodec.decodeEntry("", (byte) 2, 68);
						encryptedStrings8[18] = PhraseCodec.decodeValue("", (byte) 2, 67);
						encryptedStrings8[19] = WordCodec.decodeText("", (byte) 2, 66);
						encryptedStrings8[20] = TokenCodec.decodeValue("", (byte) 2, 67);
						encryptedStrings8[21] = VerseCodec.decodeEntry("", (byte) 2, 68);
						encryptedStrings8[22] = TagCodec.decodeText("", (byte) 2, 66);
						encryptedStrings8[23] = NameCodec.decodeLiteral("", (byte) 2, 69);
						encryptedStrings8[24] = ChunkCodec.decodeEntry("", (byte) 2, 68);
						encryptedStrings8[25] = BlockCodec.decode("", (byte) 2, 65);
						encryptedStrings8[26] = SegmentCodec.decodeEntry("", (byte) 2, 68);
						encryptedStrings8[27] = TextCodec.decodeValue("", (byte) 2, 67);
						break;
					case 2:
						encryptedStrings8[0] = SegmentCodec.decodeEntry("", (byte) 2, 68);
						break;
					case 4:
						encryptedStrings8[0] = MarkCodec.decodeLiteral("", (byte) 2, 69);
						break;
					default:
						break;
				}
			}
		} catch (Throwable thrown) {
			// Exceptions from the codec calls or the cipher setup leave here unwrapped.
			throw sneakyThrow(thrown);
		}
	}

	// Bootstrap that links each call site to the string decryptor.
	private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
		// Finds a static method of this class whose descriptor is read from FragmentCodec and
		// resolved with this class's loader. asType adapts it to the requested type, so
		// Linkage$.site's check of the target type passes.
		try {
			return new MutableCallSite(lookup.findStatic(MysqlDatabaseConfig.class,
					new String(new byte[] {97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(FragmentCodec.decode("", (byte) 39, 65),
							MysqlDatabaseConfig.class.getClassLoader()))
					.asType(type));
		} catch (Exception e) {
			// The message joins the requested name and type, and the original exception is kept as
			// the cause.
			throw new RuntimeException(SignCodec.decodeText("", (byte) 39, 66) + name
					+ GlyphCodec.decodeToken("", (byte) 39, 70) + type.toString(), e);
		}
	}

	/**
	 * Links lazily into cell 0. The first caller runs the bootstrap through Linkage$.site with
	 * this class's lookup and type$1, and keep stores either the call site or the LinkageError so
	 * that later calls reuse it.
	 */
	private static String site$0(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				// A BootstrapMethodError from Linkage$.site is a LinkageError and lands in the
				// catch below, as does a cached error rethrown by handle$0.
				linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(0, null, error);
			}
		}
		try {
			// get rethrows a stored error on every call. invokeExact needs the call shape (int,
			// long) String exactly, which the parameter types and the String cast supply; any
			// other shape throws WrongMethodTypeException.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			// Rethrows whatever the target throws unchanged, checked or not.
			throw Linkage$.pass(thrown);
		}
	}

	/**
	 * Resolves the bootstrap handle once into cell 1, and every site method shares it.
	 */
	private static MethodHandle handle$0() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(1,
						MethodHandles.lookup().findStatic(MysqlDatabaseConfig.class, "", type$0()), null);
			} catch (ReflectiveOperationException error) {
				// Turns the reflective failure into the matching LinkageError so it can be cached
				// the same way as a linkage error.
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}
		// Throws the cached error on every call if the lookup failed.
		return (MethodHandle) linked.get();
	}

	private static MethodType type$0() {
		// The bootstrap shape (Lookup, String, MethodType) returning Object, which matches c's
		// parameter list.
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType type$1() {
		// The shape every site invokes, and the same parameter list as a: (int, long) returning
		// String.
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same as site$0 except for the cell: cell 1 holds the bootstrap handle, so from here on
	 * site$k uses cell k + 1.
	 */
	private static String site$1(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$2(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	/**
	 * The first of the sites that supply keys in applyIdleTimeout; the odd-numbered sites up to 25
	 * give keys and the even-numbered ones up to 26 give values.
	 */
	private static String site$3(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$4(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$5(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$6(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$7(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$8(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$9(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(10, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$10(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(11, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$11(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(12, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$12(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(13, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$13(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(14);
		if (linked == null) {
			try {
				linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(14, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$14(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(15);
		if (linked == null) {
			try {
				linked = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(15, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$15(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(16);
		if (linked == null) {
			try {
				linked = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(16, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$16(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(17);
		if (linked == null) {
			try {
				linked = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(17, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$17(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(18);
		if (linked == null) {
			try {
				linked = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(18, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$18(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(19);
		if (linked == null) {
			try {
				linked = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(19, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$19(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(20);
		if (linked == null) {
			try {
				linked = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(20, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$20(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(21);
		if (linked == null) {
			try {
				linked = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(21, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$21(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(22);
		if (linked == null) {
			try {
				linked = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(22, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$22(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(23);
		if (linked == null) {
			try {
				linked = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(23, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$23(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(24);
		if (linked == null) {
			try {
				linked = Linkage$.keep(24, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(24, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$24(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(25);
		if (linked == null) {
			try {
				linked = Linkage$.keep(25, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(25, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$25(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(26);
		if (linked == null) {
			try {
				linked = Linkage$.keep(26, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(26, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static String site$26(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(27);
		if (linked == null) {
			try {
				linked = Linkage$.keep(27, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(27, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	/**
	 * Uses cell 28, the last of the 29 in Linkage$.cells, so adding a site needs a larger array.
	 */
	private static String site$27(int p0, long p1) {
		Linkage$ linked = Linkage$.cells.get(28);
		if (linked == null) {
			try {
				linked = Linkage$.keep(28, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(28, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	/**
	 * Holds one linkage outcome, either a value or an error. Both fields are final, so an entry
	 * never changes once it is published.
	 */
	private static final class Linkage$ {
		/**
		 * Twenty-nine cells: cell 0 and cells 2 to 28 serve sites 0 to 27, and cell 1 holds the
		 * bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(29);
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet installs an entry only into an empty cell, so concurrent first callers
		 * race, and each then returns the winner's entry. An entry is never replaced, so a failure
		 * stays for the life of the class.
		 */
		static Linkage$ keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}

		/**
		 * A stored error takes priority, so a failed cell throws the same error on every access.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * The arguments are the lookup, the name and the requested type, in that order, which is
		 * why index 2 is compared with the target's type.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective failure to the matching LinkageError. A cause that is already a
		 * LinkageError is returned as it is.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			// IncompatibleClassChangeError is the default, and each check below replaces it for
			// its subtype. For example, a NoSuchMethodException becomes a NoSuchMethodError with
			// the same message.
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			// The cause is the underlying cause if there is one, otherwise the exception itself.
			// initCause is allowed because the message-only constructors leave the cause unset.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Same unchecked-cast rethrow as sneakyThrow, so a site method can pass on the Throwable
		 * from invokeExact without declaring it.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
