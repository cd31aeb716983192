package com.ralmedor.blockcalculator;

import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.fraction.Fraction;
import org.apache.commons.math3.fraction.FractionConversionException;
import org.apache.commons.math3.util.FastMath;

/**
 * Helpers to split values into mantissa and exponent, build fractions and format decimal digit
 * strings.
 */
public class ConversionUtility {

    /**
     * This is log2(10), about 3.32. Dividing a binary exponent by it gives a decimal order one
     * too low at most: 2^9 for 1000 gives 9/3.32, floored to 2, which applyNotation raises to 3.
     */
    public static final double exponent_base10conv = Math.log(10d) / Math.log(2d);
    /**
     * Zero has binary exponent -1023, which gives order -308. Orders at or below this limit
     * therefore get exponent 0.
     */
    private static int LIMIT_LOW_EXPONENT = -308;
    /**
     * Sentinel for max_decimal_places. It means cutting to SettingsActivity.max_digits digits in
     * total instead of a count of decimal places.
     */
    public static final int CHECK_FOR_MAX_DIGITS = -10091;
    //
    private static final double FRAC_CONVERSION_MAX_ERROR = 1e-9;
    private static final int FRAC_CONVERSION_MAX_ITERATIONS = 1000;
	
	/**
	 * One part of a number as a mantissa times a power of base. The mantissa is made non-negative,
	 * with the sign kept in negative.
	 */
	static public class NotationConversion {
		
		public double base = 10, mantissa;
		public int exponent, exponent_order;
		public boolean usePowerNotation;
		public boolean negative;
		
		/**
		 * Resets to a plain zero; used to drop a part that is negligible next to the other.
		 */
		public void zero() {
			mantissa = 0;
			usePowerNotation = false;
			exponent = 0;
			negative = false;
			exponent_order = 0;
		}
	};

    static public class FractionConversion
    {
    	public int numerator = 0, denominator = 0;
    	public int multiplier = 0;
    }
	
	/**
	 * Always returns two entries, real then imaginary. A null value gives two NaN entries.
	 */
	public static List<NotationConversion> applyNotation(MathBlock.ResultFormat value, int notation) {

    	List<NotationConversion> list = new ArrayList<NotationConversion>();
    	
       	if(value!= null) {
           	NotationConversion nc_real = applyNotation(value.value.getReal(), notation);
           	NotationConversion nc_imag = applyNotation(value.value.getImaginary(), notation);
        	
           	// round zeros:
           	// we zero down the real part if its orders of magnitude precision is inferior to that of imaginary part and viceversa
           	if(nc_real.exponent_order < nc_imag.exponent_order - SettingsActivity.negligble_order_of_magnitude_difference)
           		nc_real.zero();
           	else if(nc_imag.exponent_order < nc_real.exponent_order - SettingsActivity.negligble_order_of_magnitude_difference)
           		nc_imag.zero();
           		
           	list.add(nc_real);
           	list.add(nc_imag);
       	}
       	else {
           	list.add(applyNotation(Double.NaN, notation));
           	list.add(applyNotation(Double.NaN, notation));
       	}

       	return list;
    }
    
    /**
     * scientific / engineering notation
     */
    @SuppressWarnings({"deprecation"})
    public static NotationConversion applyNotation(double value, int notation) {
    	
    	// The order comes from the binary exponent, so it is an estimate, one too low at most:
    	// 1000 has binary exponent 9, giving 2, which the check below raises to 3.
    	NotationConversion nc = new NotationConversion();
    	
    	// note : the order of magnitude is calculated on the unalterated value, so using the getExponent on its double bit representation
    	// and this is using the original base which is 2 (double is binary)
    	nc.exponent_order = (int) FastMath.floor( FastMath.getExponent(value) / exponent_base10conv );
    	if(FastMath.abs(value) >= FastMath.pow(10d, nc.exponent_order + 1)) nc.exponent_order++;

    	switch(notation)
    	{
	  	   	case SettingsActivity.SCIENTIFIC_NOTATION:
	  	   	{
	  	   		// exponent = order of magnitude
	  	   		if(nc.exponent_order <= LIMIT_LOW_EXPONENT) {
	    	   		nc.exponent = 0;
	  	   		}
	  	    	else {
	    	   		nc.exponent = nc.exponent_order;
	  	    	}
	  	   		
	  	   		// NaN and infinity always stay plain. Otherwise power notation is used only once
	  	   		// |exponent| reaches the settings limit.
	  	   		if(FastMath.abs(nc.exponent) < SettingsActivity.scientific_notation_limit_exponent
	  	   				|| Double.isNaN(value) || Double.isInfinite(value))
	  	   		{
	  	   			nc.usePowerNotation = false;
	  	   			nc.mantissa = value;
	  	   			nc.exponent = 0;
	  	   		} else {
	  	   			nc.exponent = nc.exponent_order;
	  	   			nc.usePowerNotation = true;
	  	   			// For example, 250000 has order 5 (binary exponent 17 divided by 3.32), giving
	  	   			// mantissa 2.5.
	  	   			nc.mantissa = value * FastMath.pow(10d, -nc.exponent);
		  	   	}
	  	   	}
	  	   	break;

	  	   	case SettingsActivity.ENGINEER_NOTATION:
	  	   	{
  	  	   		// exponent = order of magnitude
	  	   		if(nc.exponent_order <= LIMIT_LOW_EXPONENT) {
	    	   		nc.exponent = 0;
	  	   		}
	  	    	else {
	    	   		nc.exponent = nc.exponent_order;
	  	    	}
	  	        
	  	    	// round the exponent to multiple of three and move separating point accordingly
			  	if(nc.exponent > 0) {
					// exponent/3 is integer division before floor, so 7 becomes 6.
					nc.exponent = (int)(FastMath.floor(nc.exponent/3)*3); // round to multiple of 3
				}
			  	else if(nc.exponent < 0) {
			  		// Orders -1 and -2 stay plain; from -3 down the exponent is floored, so -7 becomes -9.
			  		nc.exponent = nc.exponent < -2 ? (int)(FastMath.floor(nc.exponent/3d)*3) : 0;  // round to multiple of 3
			  	}

				// Orders between -2 and 2 round to exponent 0 and stay plain.
				if(Math.abs(nc.exponent) > 0
						&& !Double.isNaN(value) && !Double.isInfinite(value)) {
					nc.usePowerNotation = true;
					nc.mantissa = value * FastMath.pow(10d, -nc.exponent);
				}
				else {
					nc.usePowerNotation = false;
					nc.mantissa = value;
  	  	   			nc.exponent = 0;
				}

	  	   	}
	  		break;
	  	   	
	  	   	default:
		  	{
	  	   		nc.usePowerNotation = false;
	  	   		nc.exponent = 0;
  	   			nc.mantissa = value;
		  	}
	  		break;
    	}
    	
    	// signed
    	if(nc.mantissa < 0) {
    		// The sign moves out of the mantissa into negative.
    		nc.mantissa = -nc.mantissa;
    		nc.negative = true;
    	}
    	else nc.negative = false;
    	
    	return nc;
    }
    
    /**
     * Returns the nearest fraction within 1e-9, after at most 1000 iterations. It returns null
     * when conversion fails or the result is whole. For example, 0.75 gives 3/4.
     */
    public static FractionConversion convertToFraction(double value) {
    	FractionConversion frc = null;
    	try {
        	Fraction fract = new Fraction(value, FRAC_CONVERSION_MAX_ERROR, FRAC_CONVERSION_MAX_ITERATIONS);
        	    		
	   		frc = new FractionConversion();
   			frc.numerator = fract.getNumerator();
    		frc.denominator = fract.getDenominator();
    		
    		if(frc.denominator == 1) // ignore values resulting in division by 1 (non fractional values)
        		frc = null;
    		
    	} catch (FractionConversionException e) {
    		Log.d("debug : fractionConversion", "failed");
			frc = null;
		}
    	
    	return frc;
    }
    
    /**
     * True when either part has a fractional remainder, e.g. 2.5, but not 3. For NaN and infinity
     * the difference is NaN, so they also count.
     */
    public static boolean makeSenseToBeConvertedToFraction(MathBlock.ResultFormat rf) {
    	double number = rf.value.getReal();
    	if(number - FastMath.floor(number) != 0)
    		return true;
    	
    	number = rf.value.getImaginary();
    	if(number - FastMath.floor(number) != 0)
    		return true;
    	
    	return false;
    }
	
	/**
	 * Normalises a plain decimal string. Empty becomes "0" and leading zeros are stripped. When
	 * there is a dot, the string is cut and rounded half up, then trailing zeros and the dot are
	 * removed.
	 */
	public static String validateDigitsChain(String digitschain, int max_decimal_places) {
		
		String final_chain = digitschain;
		
		if(final_chain.length() == 0)
			final_chain = "0";
		else {

	        // clean leading zeros on the left of the first non zero digit
	        while(final_chain.length() > 1 && final_chain.charAt(0) == '0' && final_chain.charAt(1) != '.')
	        	final_chain = final_chain.substring(1, final_chain.length());

	        // if the decimal portion is anyway used
	        if(final_chain.contains(".")) {
	        	
	        	int dot_idx = final_chain.indexOf('.');
	        	
	        	//
	        	// digits cut
	        	//
	        	boolean rounding = false;
	        	// The dot is not counted as a digit. Keeping max_digits + 2 characters leaves room
	        	// for the dot and one extra digit used for rounding.
	        	if(max_decimal_places == ConversionUtility.CHECK_FOR_MAX_DIGITS) {
	        		// we have to check also for dot symbol
	            	if( (final_chain.length() - 1) > SettingsActivity.max_digits ) {
		                final_chain = final_chain.substring(0, SettingsActivity.max_digits + 2);
		                rounding = true;
	            	}
	            }
	        	else
	        		if(max_decimal_places >= 0) {
	        			// Keeps max_decimal_places decimals plus one rounding digit. For example,
	        			// "3.14159" with 2 becomes "3.141".
	        			int i = dot_idx + max_decimal_places + 2; // we include also dot symbol
		        		if(i <= final_chain.length()) {
			                final_chain = final_chain.substring(0, dot_idx + max_decimal_places + 2);
			                rounding = true;
			        	}
			        }
	        	
	        	//
	        	// rounding check and operations
	        	//
	        	int last_idx = final_chain.length()-1;
                char last = final_chain.charAt(last_idx);
                // Rounding works on chars: '9' + 1 is ':' and means a carry, while '.' + 1 is '/'
                // and means the dot was crossed.
                if(rounding && last != '.' && last >= '5' && last_idx > 1) {
                	// the last digit have to be rounded
                	last_idx--;
                	last = (char) (final_chain.charAt(last_idx) + 1);
                	
                	int periodCrossedAt = -1;
                 	if(last == '/') {
                		periodCrossedAt = last_idx;
                		last_idx--;
                		last = (char) (final_chain.charAt(last_idx) + 1);
                	}
                 	                	
                	while(last == ':' && last_idx > 0)
                	{
                		last_idx--;
                		last = (char) (final_chain.charAt(last_idx) + 1);
                		
                		if(last == '/') {
                    		periodCrossedAt = last_idx;
                    		last_idx--;
                    		last = (char) (final_chain.charAt(last_idx) + 1);
                    	}
                	}
	                // The carry ran off the left end: a 1 goes in front and each integer digit becomes
	                // 0. For example, "99.96" with 1 decimal becomes "100".
	                if(last == ':') {
	                	final_chain = "10";
	                	for(int i=1; i<periodCrossedAt; i++)
	                		final_chain = final_chain.concat("0");
	                	final_chain = final_chain.concat(".");
	               	}
	               	else {
	               		if(periodCrossedAt > -1) {
	                		// Digits between the carry and the dot become zeros, and the dot is
	                		// put back. For example, "1.96" with 1 decimal becomes "2".
	                		final_chain = final_chain.substring(0, last_idx) + last;
	                		for(int i=last_idx + 1; i<periodCrossedAt; i++)
	    	                	final_chain = final_chain.concat("0"); 
	                		final_chain = final_chain.concat(".");
	                		
	                	} else 
	                		final_chain = final_chain.substring(0, last_idx) + last;
		            }
               	}
               	else {
               		// drop the extra digit kept for rounding, only if the chain was actually cut
               		if(rounding)
               			final_chain = final_chain.substring(0, last_idx);
               	}
                
                //
                // cleaning zeros on the right
                //
                while(final_chain.charAt(final_chain.length()-1) == '0')
                	final_chain = final_chain.substring(0, final_chain.length()-1);

                // clean ending dot if there is no fractional part
                if(final_chain.charAt(final_chain.length()-1) == '.')
                	final_chain = final_chain.substring(0, final_chain.length()-1);
	        }
		}

        return final_chain;
	}
	
	public static String valToDigitsChain(double value, int max_decimal_places) {
    	// new BigDecimal(double) gives the exact binary expansion, so 0.1 yields a long string
    	// that the cut shortens. NaN or infinite values throw NumberFormatException here.
    	BigDecimal bd = new BigDecimal(value);
    	
		String final_chain = bd.toPlainString();
		final_chain = validateDigitsChain(final_chain, max_decimal_places);
		
    	return final_chain;
	}
	
	/**
	 * Inserts the group separator every 3 characters, counting left from the dot. The decimal part
	 * is left unchanged.
	 */
	public static String separateDigitsGroups(String chain) {
		
		int slice = 3; // groups of 3 digits
		
		int dot_index = chain.indexOf('.');
		if(dot_index == -1) dot_index = chain.length();
		
		int i = dot_index - slice;
		for(; i>0; i-=slice)
			chain = chain.substring(0, i).concat(StylesBank.groups_separator_char).concat(
					     chain.substring(i, chain.length()));
		
		return chain;
	}

}
