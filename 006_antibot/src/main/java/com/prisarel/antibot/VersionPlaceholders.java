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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import org.bukkit.Bukkit;

public final class VersionPlaceholders {

    private static String[] decryptedStrings;
    private static String[] array;
    private static final Pattern PLACEHOLDER_PATTERN;
    private static final String SERVER_PACKAGE;
    private static final String PACKAGE_UNDERSCORE_NAME;
    private static final String PACKAGE_SLASH_NAME;
    private static final String BUKKIT_PACKAGE_VERSION;
    private static long encryptionSeed;
    private static int count;
    private static int length;
    private static int groupIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int lookupIndex;
    private static long lookupKey;
    private static long lookupMask;
    private static int unmatchedIndex;
    private static int underscoreNameIndex;
    private static long underscoreNameKey;
    private static int underscoreResult;
    private static int slashNameIndex;
    private static int slashNameMask;
    private static long slashNameKey;
    private static int slashResult;
    private static int serverNameIndex;
    private static long serverNameKey;
    private static long serverNameMask;
    private static int serverResult;
    private static int versionNameIndex;
    private static long versionNameKey;
    private static long versionNameMask;
    private static int versionResult;
    private static int errorMessageIndex;
    private static long errorMessageKey;
    private static int separator;
    private static int suffixIndex;
    private static long suffixKey;
    private static long suffixMask;
    private static int patternIndex;
    private static int patternMask;
    private static long patternKey;
    private static int underscoreFromIndex;
    private static long underscoreFromKey;
    private static long underscoreFromMask;
    private static int underscoreToIndex;
    private static int underscoreToMask;
    private static long underscoreToKey;
    private static int slashFromIndex;
    private static long slashFromKey;
    private static long slashFromMask;
    private static int slashToIndex;
    private static int slashToMask;
    private static long slashToKey;
    private static int versionFromIndex;
    private static long versionFromKey;
    private static int versionToIndex;
    private static long versionToKey;
    private static long versionToMask;
    private static int versionSecondFromIndex;
    private static long versionSecondFromKey;
    private static int versionSecondToIndex;
    private static long versionSecondToKey;
    private static long versionSecondToMask;
    
    // Looked up by its name from the bootstrap method; decrypts and caches one entry of the string table.
    private static String a(int key, long id) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    	long desKey = id ^ 0x3eL ^ 0xe7735ab6a20ab6ddL;
    	if (decryptedStrings[key] == null) {
    		Cipher localCipher;
    		SecretKeyFactory localSecretKeyFactory;
    		try {
    			localCipher = javax.crypto.Cipher.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
    			localSecretKeyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
    		} catch (Exception e1) {
    			throw new RuntimeException(SharedStringsP.fragment("", (byte) 102, 65));
    		}
    		byte[] arrayOfByte = new byte[8];
    		arrayOfByte[0] = ((byte) (int) (desKey >>> 56));
    		for (int i1 = 1; i1 < 8; i1++) {
    			arrayOfByte[i1] = ((byte) (int) (desKey << i1 * 8 >>> 56));
    		}
    		localCipher.init(2, localSecretKeyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(arrayOfByte)), new javax.crypto.spec.IvParameterSpec(
    						new byte[8]));
    		decryptedStrings[key] = new String(localCipher.doFinal(java.util.Base64.getDecoder().decode(
    						array[key])), java.nio.charset.StandardCharsets.UTF_8);
    	}
    	return decryptedStrings[key];
    }
    
    @Generated
    private VersionPlaceholders() {
    }
    
    public static String replacePlaceholders(String input) {
    	StringBuffer sb = new StringBuffer();
    	Matcher matcher = PLACEHOLDER_PATTERN.matcher(input);
    	while (matcher.find()) {
    		String key = matcher.group(groupIndex);
    		cipherLink9(lookupIndex, lookupKey ^ lookupMask);
    		int target = unmatchedIndex;
    		switch (key.hashCode()) {
    		case 3519:
    			if (key.equals(cipherLink10(slashNameIndex & slashNameMask, slashNameKey))) {
    				target = slashResult;
    			}
    			break;
    		case 109204:
    			if (key.equals(cipherLink11(underscoreNameIndex, underscoreNameKey))) {
    				target = underscoreResult;
    			}
    			break;
    		case 109808:
    			if (key.equals(cipherLink12(serverNameIndex, serverNameKey ^ serverNameMask))) {
    				target = serverResult;
    			}
    			break;
    		case 351608024:
    			if (key.equals(cipherLink13(versionNameIndex, versionNameKey ^ versionNameMask))) {
    				target = versionResult;
    			}
    			break;
    		default:
    			break;
    		}
    		String packageString;
    		switch (target) {
    		case 0: {
    			packageString = PACKAGE_UNDERSCORE_NAME;
    			break;
    		}
    		case 1: {
    			packageString = PACKAGE_SLASH_NAME;
    			break;
    		}
    		case 2: {
    			packageString = SERVER_PACKAGE;
    			break;
    		}
    		case 3: {
    			packageString = BUKKIT_PACKAGE_VERSION;
    			break;
    		}
    		default:
    			throw new IllegalArgumentException(cipherLink14(errorMessageIndex, errorMessageKey) + key);
    		}
    		if (!packageString.isEmpty() && (matcher.end() < input.length()) && (input.charAt(matcher.end()) != separator)) {
    			packageString = packageString + (cipherLink15(suffixIndex, suffixKey ^ suffixMask));
    		}
    		matcher.appendReplacement(sb, Matcher.quoteReplacement(packageString));
    	}
    	matcher.appendTail(sb);
    	return sb.toString();
    }
    
    private static void initEncryptedStrings() {
    	try {
    		encryptionSeed = 5965935195864652002L;
    		long key = encryptionSeed ^ 0xe7735ab6a20ab6ddL;
    		Cipher localCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
    		SecretKeyFactory localSecretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
    		byte[] arrayOfByte = new byte[8];
    		arrayOfByte[0] = ((byte) (int) (key >>> 56));
    		for (int i1 = 1; i1 < 8; i1++) {
    			arrayOfByte[i1] = ((byte) (int) (key << i1 * 8 >>> 56));
    		}
    		localCipher.init(2, localSecretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
    		int rounds = 1;
    		for (int i2 = 0; i2 < rounds; i2++) {
    			switch (i2) {
    			case 0:
    				array[0] = SharedStringsP.segment("", (byte) 4, 70);
    				array[1] = HeaderStrings.chunk("", (byte) 4, 67);
    				array[2] = LabelStrings.chunk("", (byte) 4, 67);
    				array[3] = BannerStrings.slice("", (byte) 4, 69);
    				array[4] = DecoderTwo.chunk("", (byte) 4, 67);
    				array[5] = SharedStringsP.chunk("", (byte) 4, 67);
    				array[6] = NoticeStrings.slice("", (byte) 4, 69);
    				array[7] = PromptStrings.slice("", (byte) 4, 69);
    				array[8] = StatusStrings.part("", (byte) 4, 68);
    				array[9] = FormatStrings.segment("", (byte) 4, 70);
    				array[10] = TokenStrings.piece("", (byte) 4, 66);
    				array[11] = SymbolStrings.part("", (byte) 4, 68);
    				array[12] = PhraseStrings.piece("", (byte) 4, 66);
    				array[13] = ResourceStrings.chunk("", (byte) 4, 67);
    				array[14] = ResourceStrings.part("", (byte) 4, 68);
    				array[15] = TableStrings.part("", (byte) 4, 68);
    				break;
    			case 2:
    				array[0] = SegmentStrings.segment("", (byte) 4, 70);
    				break;
    			case 1:
    				array[0] = ResourceStrings.piece("", (byte) 4, 66);
    				array[1] = RecordStrings.piece("", (byte) 4, 66);
    				array[2] = EntryStrings.slice("", (byte) 4, 69);
    				array[3] = RecordStrings.part("", (byte) 4, 68);
    				array[4] = FieldStrings.chunk("", (byte) 4, 67);
    				array[5] = ValueStrings.slice("", (byte) 4, 69);
    				array[6] = AccumulatorT.piece("", (byte) 4, 66);
    				array[7] = MessageStringsF.chunk("", (byte) 4, 67);
    				array[8] = DetailStrings.slice("", (byte) 4, 69);
    				array[9] = EntryStrings.slice("", (byte) 4, 69);
    				array[10] = StatusStrings.piece("", (byte) 4, 66);
    				array[11] = ValueStrings.slice("", (byte) 4, 69);
    				array[12] = SegmentStrings.piece("", (byte) 4, 66);
    				array[13] = LabelStrings.fragment("", (byte) 4, 65);
    				array[14] = DetailStrings.part("", (byte) 4, 68);
    				array[15] = BannerStrings.chunk("", (byte) 4, 67);
    				break;
    			case 4:
    				array[0] = FormatStrings.fragment("", (byte) 4, 65);
    				break;
    			}
    		}
    		return;
    	} catch (Throwable localThrowable) {
    		throw rethrow(localThrowable);
    	}
    }
    
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
    {
    	throw ((T)throwable);
    }
    
    private static String cipherLink0(final int original, final long decrypted)
    {
    	CallSiteCell cell = CallSiteCell.cells.get(0);
    	if (cell == null)
    	{
    		try
    		{
    			cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
    		}
    		catch (java.lang.LinkageError linkageError)
    		{
    			cell = CallSiteCell.keep(0, null, linkageError);
    		}
    	}
    	
    	try
    	{
    		return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(original, decrypted);
    	}
    	catch (Throwable throwable)
    	{
    		throw CallSiteCell.pass(throwable);
    	}
    }
    
    private static MethodHandle bootstrapHandle()
    {
    	CallSiteCell cell = CallSiteCell.cells.get(1);
    	
    	if (cell == null)
    	{
    		try
    		{
    			cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(VersionPlaceholders.class, "", bootstrapType()), null);
    		}
    		catch (ReflectiveOperationException exception)
    		{
    			cell = CallSiteCell.keep(1, null, CallSiteCell.failure(exception));
    		}
    		catch (java.lang.LinkageError linkageError)
    		{
    			cell = CallSiteCell.keep(1, null, linkageError);
    		}
    	}
    	
    	return (java.lang.invoke.MethodHandle)cell.get();
    }
    
    private static java.lang.invoke.MethodType bootstrapType()
    {
    	Class<?>[] ptypes = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class};
    	return java.lang.invoke.MethodType.methodType(java.lang.Object.class, ptypes);
    }
    
    private static java.lang.invoke.MethodType siteType()
    {
    	Class<?>[] ptypes = new Class<?>[]{int.class,long.class};
    	return java.lang.invoke.MethodType.methodType(java.lang.String.class, ptypes);
    }
    
    private static String cipherLink1(final int original, final long decrypted)
    {
    	CallSiteCell cell = CallSiteCell.cells.get(2);
    	if (cell == null)
    	{
    		try
    		{
    			cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
    		}
    		catch (java.lang.LinkageError linkageError)
    		{
    			cell = CallSiteCell.keep(2, null, linkageError);
    		}
    	}
    	
    	try
    	{
    		return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(original, decrypted);
    	}
    	catch (Throwable throwable)
    	{
    		throw CallSiteCell.pass(throwable);
    	}
    }
    
    private static String cipherLink2(final int original, final long decrypted)
    {
    	CallSiteCell cell = CallSiteCell.cells.get(3);
    	if (cell == null)
    	{
    		try
    		{
    			cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
    		}
    		catch (java.lang.LinkageError linkageError)
    		{
    			cell = CallSiteCell.keep(3, null, linkageError);
    		}
    	}
    	
    	try
    	{
    		return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(original, decrypted);
    	}
    	catch (Throwable throwable)
    	{
    		throw CallSiteCell.pass(throwable);
    	}
    }
    
    private static String cipherLink3(final int original, final long decrypted)
    {
    	CallSiteCell cell = CallSiteCell.cells.get(4);
    	if (cell == null)
    	{
    		try
    		{
    			cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
    		}
    		catch (java.lang.LinkageError linkageError)
    		{
    			cell = CallSiteCell.keep(4, null, linkageError);
    		}
    	}
    	
    	try
    	{
    		return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(original, decrypted);
    	}
    	catch (Throwable throwable)
    	{
    		throw CallSiteCell.pass(throwable);
    	}
    }
    
    private static String cipherLink4(final int original, final long decrypted)
    {
    	CallSiteCell cell = CallSiteCell.cells.get(5);
    	if (cell == null)
    	{
    		try
    		{
    			cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
    		}
    		catch (java.lang.LinkageError linkageError)
    		{
    			cell = CallSiteCell.keep(5, null, linkageError);
    		}
    	}
    	
    	try
    	{
    		return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(original, decrypted);
    	}
    	catch (Throwable throwable)
    	{
    		throw CallSiteCell.pass(throwable);
    	}
    }
    
    private static String cipherLink5(final int original, final long decrypted)
    {
    	CallSiteCell cell = CallSiteCell.cells.get(6);
    	if (cell == null)
    	{
    		try
    		{
    			cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
    		}
    		catch (java.lang.LinkageError linkageError)
    		{
    			cell = CallSiteCell.keep(6, null, linkageError);
    		}
    	}
    	
    	try
    	{
    		return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(original, decrypted);
    	}
    	catch (Throwable throwable)
    	{
    		throw CallSiteCell.pass(throwable);
    	}
    }
    
    private static String cipherLink6(final int original, final long decrypted)
    {
    	CallSiteCell cell = CallSiteCell.cells.get(7);
    	if (cell == null)
    	{
    		try
    		{
    			cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
    		}
    		catch (java.lang.LinkageError linkageError)
    		{
    			cell = CallSiteCell.keep(7, null, linkageError);
    		}
    	}
    	
    	try
    	{
    		return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(original, decrypted);
    	}
    	catch (Throwable throwable)
    	{
    		throw CallSiteCell.pass(throwable);
    	}
    }
    
    private static String cipherLink7(final int original, final long decrypted)
    {
    	CallSiteCell cell = CallSiteCell.cells.get(8);
    	if (cell == null)
    	{
    		try
    		{
    			cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
    		}
    		catch (java.lang.LinkageError linkageError)
    		{
    			cell = CallSiteCell.keep(8, null, linkageError);
    		}
    	}
    	
    	try
    	{
    		return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(original, decrypted);
    	}
    	catch (Throwable throwable)
    	{
    		throw CallSiteCell.pass(throwable);
    	}
    }
    
    private static String cipherLink8(final int original, final long decrypted)
    {
    	CallSiteCell cell = CallSiteCell.cells.get(9);
    	if (cell == null)
    	{
    		try
    		{
    			cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
    		}
    		catch (java.lang.LinkageError linkageError)
    		{
    			cell = CallSiteCell.keep(9, null, linkageError);
    		}
    	}
    	
    	try
    	{
    		return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(original, decrypted);
    	}
    	catch (Throwable throwable)
    	{
    		throw CallSiteCell.pass(throwable);
    	}
    }
    
    private static String cipherLink9(final int original, final long decrypted)
    {
    	CallSiteCell cell = CallSiteCell.cells.get(10);
    	if (cell == null)
    	{
    		try
    		{
    			cell = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
    		}
    		catch (java.lang.LinkageError linkageError)
    		{
    			cell = CallSiteCell.keep(10, null, linkageError);
    		}
    	}
    	
    	try
    	{
    		return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(original, decrypted);
    	}
    	catch (Throwable throwable)
    	{
    		throw CallSiteCell.pass(throwable);
    	}
    }
    
    private static String cipherLink10(final int original, final long decrypted)
    {
    	CallSiteCell cell = CallSiteCell.cells.get(11);
    	if (cell == null)
    	{
    		try
    		{
    			cell = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
    		}
    		catch (java.lang.LinkageError linkageError)
    		{
    			cell = CallSiteCell.keep(11, null, linkageError);
    		}
    	}
    	
    	try
    	{
    		return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(original, decrypted);
    	}
    	catch (Throwable throwable)
    	{
    		throw CallSiteCell.pass(throwable);
    	}
    }
    
    private static String cipherLink11(final int original, final long decrypted)
    {
    	CallSiteCell cell = CallSiteCell.cells.get(12);
    	if (cell == null)
    	{
    		try
    		{
    			cell = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
    		}
    		catch (java.lang.LinkageError linkageError)
    		{
    			cell = CallSiteCell.keep(12, null, linkageError);
    		}
    	}
    	
    	try
    	{
    		return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(original, decrypted);
    	}
    	catch (Throwable throwable)
    	{
    		throw CallSiteCell.pass(throwable);
    	}
    }
    
    private static String cipherLink12(final int original, final long decrypted)
    {
    	CallSiteCell cell = CallSiteCell.cells.get(13);
    	if (cell == null)
    	{
    		try
    		{
    			cell = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
    		}
    		catch (java.lang.LinkageError linkageError)
    		{
    			cell = CallSiteCell.keep(13, null, linkageError);
    		}
    	}
    	
    	try
    	{
    		return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(original, decrypted);
    	}
    	catch (Throwable throwable)
    	{
    		throw CallSiteCell.pass(throwable);
    	}
    }
    
    private static String cipherLink13(final int original, final long decrypted)
    {
    	CallSiteCell cell = CallSiteCell.cells.get(14);
    	if (cell == null)
    	{
    		try
    		{
    			cell = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
    		}
    		catch (java.lang.LinkageError linkageError)
    		{
    			cell = CallSiteCell.keep(14, null, linkageError);
    		}
    	}
    	
    	try
    	{
    		return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(original, decrypted);
    	}
    	catch (Throwable throwable)
    	{
    		throw CallSiteCell.pass(throwable);
    	}
    }
    
    private static String cipherLink14(final int original, final long decrypted)
    {
    	CallSiteCell cell = CallSiteCell.cells.get(15);
    	if (cell == null)
    	{
    		try
    		{
    			cell = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
    		}
    		catch (java.lang.LinkageError linkageError)
    		{
    			cell = CallSiteCell.keep(15, null, linkageError);
    		}
    	}
    	
    	try
    	{
    		return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(original, decrypted);
    	}
    	catch (Throwable throwable)
    	{
    		throw CallSiteCell.pass(throwable);
    	}
    }
    
    private static String cipherLink15(final int original, final long decrypted)
    {
    	CallSiteCell cell = CallSiteCell.cells.get(16);
    	if (cell == null)
    	{
    		try
    		{
    			cell = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
    		}
    		catch (java.lang.LinkageError linkageError)
    		{
    			cell = CallSiteCell.keep(16, null, linkageError);
    		}
    	}
    	
    	try
    	{
    		return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(original, decrypted);
    	}
    	catch (Throwable throwable)
    	{
    		throw CallSiteCell.pass(throwable);
    	}
    }

    // Links a call site to the string decryptor above.
    private static Object bootstrap(MethodHandles.Lookup bootstrapRef, String _placeholder, MethodType type) {
    	try {
    		return new MutableCallSite(bootstrapRef.findStatic(VersionPlaceholders.class, new String(new byte[] { 'a' }, StandardCharsets.UTF_8), MethodType
    				.fromMethodDescriptorString(DecoderTwo.chunk("", (byte) 19, 67), VersionPlaceholders.class.getClassLoader())).asType(type));
    	} catch (Exception ex) {
    		throw new RuntimeException(AccumulatorT.slice("", (byte) 19, 69) + _placeholder + MessageStringsF.fragment("", (byte) 19, 65) + type.toString(), ex);
    	}
    }

    static {
    	lookupIndex = Integer.reverse(0);
    	lookupKey = Long.reverse(5123620169083704138L);
    	lookupMask = Long.reverse(8935141660703064064L);
    	unmatchedIndex = (-1 >>> 158 | -1 << ~158 + 1) & ~0;
    	underscoreNameIndex = Integer.reverse(Integer.MIN_VALUE);
    	underscoreNameKey = Long.reverse(4258929040628568906L);
    	underscoreResult = Integer.reverse(0);
    	slashNameIndex = Integer.reverse(1073741824);
    	slashNameMask = Integer.reverse(-1);
    	slashNameKey = Long.reverse(4258929040628568906L);
    	slashResult = 16 >>> 164 | 16 << ~164 + 1;
    	serverNameIndex = Integer.reverse(-1073741824);
    	serverNameKey = Long.reverse(5123620169083704138L);
    	serverNameMask = Long.reverse(8935141660703064064L);
    	serverResult = Integer.reverse(1073741824);
    	versionNameIndex = (4096 >>> 42 | 4096 << -42) & ~0;
    	versionNameKey = Long.reverse(5123620169083704138L);
    	versionNameMask = Long.reverse(8935141660703064064L);
    	versionResult = 6291456 >>> 21 | 6291456 << -21;
    	errorMessageIndex = Integer.reverse(-1610612736);
    	errorMessageKey = Long.reverse(4258929040628568906L);
    	separator = Integer.reverse(1946157056);
    	suffixIndex = 402653184 >>> 154 | 402653184 << ~154 + 1;
    	suffixKey = Long.reverse(5123620169083704138L);
    	suffixMask = Long.reverse(8935141660703064064L);
    	count = (16777216 >>> 20 | 16777216 << ~20 + 1) & ~0;
    	length = Integer.reverse(134217728);
    	patternIndex = (1879048192 >>> 188 | 1879048192 << ~188 + 1) & ~0;
    	patternMask = -1 >>> 177 | -1 << -177;
    	patternKey = Long.reverse(4258929040628568906L);
    	underscoreFromIndex = Integer.MIN_VALUE >>> 156 | Integer.MIN_VALUE << ~156 + 1;
    	underscoreFromKey = Long.reverse(5123620169083704138L);
    	underscoreFromMask = Long.reverse(8935141660703064064L);
    	underscoreToIndex = Integer.reverse(-1879048192);
    	underscoreToMask = Integer.reverse(-1);
    	underscoreToKey = Long.reverse(4258929040628568906L);
    	slashFromIndex = (83886080 >>> 151 | 83886080 << ~151 + 1) & ~0;
    	slashFromKey = Long.reverse(5123620169083704138L);
    	slashFromMask = Long.reverse(8935141660703064064L);
    	slashToIndex = Integer.reverse(-805306368);
    	slashToMask = Integer.reverse(-1);
    	slashToKey = Long.reverse(4258929040628568906L);
    	versionFromIndex = 402653184 >>> 249 | 402653184 << ~249 + 1;
    	versionFromKey = Long.reverse(4258929040628568906L);
    	versionToIndex = Integer.reverse(-1342177280);
    	versionToKey = Long.reverse(5123620169083704138L);
    	versionToMask = Long.reverse(8935141660703064064L);
    	versionSecondFromIndex = Integer.reverse(1879048192);
    	versionSecondFromKey = Long.reverse(4258929040628568906L);
    	versionSecondToIndex = Integer.reverse(-268435456);
    	versionSecondToKey = Long.reverse(5123620169083704138L);
    	versionSecondToMask = Long.reverse(8935141660703064064L);
    	decryptedStrings = new String[count];
    	array = new String[length];
    	initEncryptedStrings();
    	PLACEHOLDER_PATTERN = Pattern.compile(cipherLink0(patternIndex & patternMask, patternKey));
    	SERVER_PACKAGE = Bukkit.getServer().getClass().getPackage().getName();
    	PACKAGE_UNDERSCORE_NAME = SERVER_PACKAGE.replace(cipherLink1(underscoreFromIndex, underscoreFromKey ^ underscoreFromMask), cipherLink2(underscoreToIndex & underscoreToMask, underscoreToKey));
    	PACKAGE_SLASH_NAME = SERVER_PACKAGE.replace(cipherLink3(slashFromIndex, slashFromKey ^ slashFromMask), cipherLink4(slashToIndex & slashToMask, slashToKey));
    	BUKKIT_PACKAGE_VERSION = SERVER_PACKAGE.replace(cipherLink7(versionFromIndex, versionFromKey), cipherLink8(versionToIndex, versionToKey ^ versionToMask)).replace(
    					cipherLink5(versionSecondFromIndex, versionSecondFromKey), cipherLink6(versionSecondToIndex, versionSecondToKey ^ versionSecondToMask));
    }
    
    private static final class CallSiteCell
	  {
	    static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(17);
	    final Object value;
	    final LinkageError error;
	    
	    CallSiteCell(Object value, java.lang.LinkageError error)
	    {
	      this.value = value;
	      this.error = error;
	    }
	    
	    static CallSiteCell keep(final int index, Object value, LinkageError error)
	    {
	      cells.compareAndSet(index, null, new CallSiteCell(value, error));
	      return (CallSiteCell)cells.get(index);
	    }
	    
	    Object get()
	    {
	      if (error != null) {
	        throw error;
	      }
	      return value;
	    }
	    
	    static Object site(MethodHandle handle, Object... args)
	    {
	      try
	      {
	        Object site = handle.invokeWithArguments(args);
	        if (!(site instanceof java.lang.invoke.CallSite)) {
	          throw new ClassCastException();
	        }
	        if (!((java.lang.invoke.CallSite)site).getTarget().type().equals(args[2])) {
	          throw new WrongMethodTypeException();
	        }
	        return site;
	      }
	      catch (Error error)
	      {
	        throw error;
	      }
	      catch (Throwable throwable)
	      {
	        throw new BootstrapMethodError(throwable);
	      }
	    }
	    
	    static Object constant(MethodHandle bootstrap, Object... args)
	    {
	      try
	      {
	        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
	          throw new BootstrapMethodError();
	        }
	        return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
	      }
	      catch (Error error)
	      {
	        throw error;
	      }
	      catch (Throwable throwable)
	      {
	        throw new BootstrapMethodError(throwable);
	      }
	    }
	    
	    static LinkageError failure(java.lang.ReflectiveOperationException exception)
	    {
	      if ((exception.getCause() instanceof LinkageError)) {
	        return (LinkageError)exception.getCause();
	      }
	      LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
	      if ((exception instanceof IllegalAccessException)) {
	        linkageError = new IllegalAccessError(exception.getMessage());
	      }
	      if ((exception instanceof NoSuchMethodException)) {
	        linkageError = new NoSuchMethodError(exception.getMessage());
	      }
	      if ((exception instanceof java.lang.NoSuchFieldException)) {
	        linkageError = new NoSuchFieldError(exception.getMessage());
	      }
	      linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
	      return linkageError;
	    }
	    
	    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
	    {
	      throw (T) throwable;
	    }
	  }

}
