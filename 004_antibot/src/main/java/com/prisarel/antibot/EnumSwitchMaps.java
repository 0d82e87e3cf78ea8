/*
 * Declares fourteen private static int fields and sets each to a constant expression built from
 * bit reversals, shifts and masks: three in their declarations, the rest in the static
 * initializer.
 */
package com.prisarel.antibot;

class EnumSwitchMaps {

    private static int slotA = ((~168 & Integer.reverse(Integer.MIN_VALUE)) | Integer.reverse(Integer.MIN_VALUE)) & ((~168 | Integer.reverse(Integer.MIN_VALUE)) & Integer.reverse(Integer.MIN_VALUE));
	private static int slotB = Integer.reverse(1073741824);
	/**
	 * Java uses only the low five bits of an int shift distance, and ~166 + 1 equals -166, so the
	 * right and left shifts by matching distances combine into a rotation of 192.
	 */
	private static int slotC = 192 >>> 166 | 192 << ~166 + 1;
	private static int slotD;
	private static int slotE;
	private static int slotF;
	private static int slotG;
	private static int slotH;
	private static int slotI;
	private static int slotJ;

	
	static {
		
		
	    slotD = Integer.reverse(Integer.MIN_VALUE);
	    
	    slotE = Integer.reverse(1073741824);
	    
	    slotF = Integer.reverse(-1073741824);
	    
	    slotG = 4 >>> 128 | 4 << -128;
	    
	    slotH = Integer.reverse(-1610612736);
	    
	    slotI = 1 >>> 96 | 1 << -96;
	    
	    slotJ = Integer.reverse(1073741824);
	    
	    slotK = (256 >>> 168 | 256 << ~168 + 1 & ~0);
	    
	    slotL = Integer.reverse(1073741824);
	    
	    slotM = Integer.reverse(-1073741824);
	    
	    slotN = 2048 >>> 9 | 2048 << ~9 + 1;
	    
	}

	/**
	 * Static initializers run in source order, so the block above assigns these four first; they
	 * have no initializer of their own, so nothing overwrites those values.
	 */
	private static int slotK;
	private static int slotL;
	private static int slotM;
	private static int slotN;
}
