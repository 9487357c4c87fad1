package com.cyvevik.app.util;

/**
 * Status codes returned by Graphic2DUtil.g2duFrameGet, and the interpolation modes it accepts as
 * its last argument.
 */
public class G2DUConstants {
	//===============================================================================
	//      Return values
	//===============================================================================

	public final static int G2DU_OK                  = 0x0000; //API successful.

	/**
	 * The high byte groups the errors: 0x01 argument or operation, 0x02 stack, state or memory,
	 * 0x03 warp.
	 */
	public final static int G2DU_INVALID_OPERATION   = 0x0100; //Operation is not valid in the current state.
	public final static int G2DU_INVALID_ARGUMENT    = 0x0101; //Argument has a value which cannot be handled.
	public final static int G2DU_STACK_OVERFLOW      = 0x0200; //Stack is full.
	public final static int G2DU_STACK_UNDERFLOW     = 0x0201; //Stack is empty.
	public final static int G2DU_INVALID_STATE       = 0x0204; // Can't execute the function in the current state.
	public final static int G2DU_NOT_ENOUGH_MEMORY   = 0x0205; // Not enough memory for calculations.

	public final static int G2DU_BAD_WARP            = 0x0300; // Warp is not valid in the current context.

	//===============================================================================
	//                        INTERPOLATION TYPES
	//===============================================================================
	public final static int G2DU_INTERPOLATION_STEP =    0x00;
	public final static int G2DU_INTERPOLATION_LINEAR =  0X01;
	public final static int G2DU_INTERPOLATION_SPLINE =  0X02;

}
