/*
 * Combines fixed mixes of String, long and int values into one int hash. Each value is folded in
 * with the multiply-by-31-and-add pattern, starting from a seed of 1, so the order and the types
 * of the arguments both change the result. Every public overload delegates to the three private
 * chain methods, which differ only in how one value is turned into an int before it is added. The
 * class keeps no state. Arithmetic wraps silently on int overflow.
 */
package com.zoho.logs.common.util;

public class HashUtil {
	
	/**
	 * Unlike the other overloads, this one seeds with the folded first value instead of 1. For
	 * longs a and b it returns 31*h(a)+h(b), while hash(long...) with {a, b} returns
	 * 961+31*h(a)+h(b). The two results therefore always differ by 961.
	 */
	public static int hash(long value1,long value2) {
		return chain(hashCode(value1),value2);
	}
	
	public static int hash(long value1,long value2,long value3) {
		
		return chain(chain(chain(1,value1),value2),value3);
	}
	
	public static int hash(String value1,long value2) {
		// Swapping the arguments changes the result because the first value gets multiplied by 31
		// once more than the second, so hash("a","b") and hash("b","a") are different.
		return chain(chain(1,value1),value2);
	}
	
	public static int hash(String value1, String value2) {
		return chain(chain(1, value1), value2);
	}
	
	public static int hash(String value1,long value2,long value3) {
		
		return chain(chain(chain(1,value1),value2),value3);
	}
	public static int hash(String value1,long value2,long value3,long value4) {
		
		return chain(chain(chain(chain(1,value1),value2),value3),value4);
	}
	
	public static int hash(String value1,long value2,String value3) {
		
		return chain(chain(chain(1,value1),value2),value3);
	}
	
	public static int hash(long value1,String value2,String value3) {
		
		return chain(chain(chain(1,value1),value2),value3);
	}
	
	public static int hash(String value1,String value2,String value3) {
		
		return chain(chain(chain(1,value1),value2),value3);
	}
	
	public static int hash(String value1,String value2,int value3) {
		
		return chain(chain(chain(1,value1),value2),value3);
	}
	
	public static int hash(String value1,String value2,long value3) {
		
		return chain(chain(chain(1,value1),value2),value3);
	}
	
	public static int hash(String value1,String value2,String value3,long value4) {
		
		return chain(chain(chain(chain(1,value1),value2),value3),value4);
	}
	
	public static int hash(String value1,String value2,String value3,int value4) {
		
		return chain(chain(chain(chain(1,value1),value2),value3),value4);
	}
	
	public static int hash(String value1,long value2,long value3,int value4) {
		
		return chain(chain(chain(chain(1,value1),value2),value3),value4);
	}
	
	public static  int hash(String value1,long value2,long value3,String value4) {
		
		return chain(chain(chain(chain(1,value1),value2),value3),value4);
	}
	
	public static int hash(String value1,long value2,String value3,String value4) {
		
		return chain(chain(chain(chain(1,value1),value2),value3),value4);
	}
	
	
	public static int hash(String value1,String value2,String value3,int value4,long value5) {
		
		return chain(chain(chain(chain(chain(1,value1),value2),value3),value4),value5);
	}
	
	public static int hash(String value1,long value2,long value3,String value4,int value5) {
		
		return chain(chain(chain(chain(chain(1,value1),value2),value3),value4),value5);
	}
	public static int hash(String value1,long value2,String value3,String value4,String value5) {
		
		return chain(chain(chain(chain(chain(1,value1),value2),value3),value4),value5);
	}
	
	
	public static int hash(String value1,long value2,String value3,String value4,String value5,String value6) {
		
		return chain(chain(chain(chain(chain(chain(1,value1),value2),value3),value4),value5),value6);
	}
	
	public static int hash(String value1,long value2,String value3,int value4,String value5,String value6) {
		
		return chain(chain(chain(chain(chain(chain(1,value1),value2),value3),value4),value5),value6);
	}
	public static int hash(String value1,long value2,long value3,String value4,int value5,String value6) {
		
		return chain(chain(chain(chain(chain(chain(1,value1),value2),value3),value4),value5),value6);
	}
	
	
	public static int hash(int value1,int value2,int value3) {
		
		// Worked example: hash(1,2,3) = ((1*31+1)*31+2)*31+3 = (32*31+2)*31+3 = 994*31+3 = 30817.
		return chain(chain(chain(1,value1),value2),value3);
	}
	
	public static int hash(long value1,long value2,long value3,long value4,int value5,int value6) {
		
		return chain(chain(chain(chain(chain(chain(1,value1),value2),value3),value4),value5),value6);
	}
	
	public static int hash(String value1,long value2,long value3,long value4,int value5,String value6,int value7,String value8) {
		
		return chain(chain(chain(chain(chain(chain(chain(chain(1,value1),value2),value3),value4),value5),value6),value7),value8);
	}
	
	
	/**
	 * Folds a long to an int by XORing its high 32 bits into its low 32 bits and then truncating.
	 * For example, 1L<<32 gives 1, and -1L gives 0. Public so callers can produce the same
	 * single-long hash that the chains use.
	 */
	public static int hashCode(long value)
	{
	    return (int)(value ^ (value >>> 32));
	}
	
	/**
	 * A null String throws NullPointerException from value.hashCode(), so every overload taking
	 * Strings needs non-null arguments.
	 */
	private static int chain(int hash,String value) {
		
		return 31*hash + value.hashCode();
	}
	
	/**
	 * For a non-negative value the long and int chains give the same result, because the high bits
	 * are zero. For -1, the int chain adds -1 but this one adds 0, so passing an int where a long
	 * is expected can change the hash.
	 */
	private static int chain(int hash,long value) {
		
		return 31*hash + hashCode(value);
	}
	
	private static int chain(int hash,int value) {
		
		// The int is added as-is, without any folding.
		return 31*hash + value;
	}


	public static int hash(String value1, long value2, long value3, long value4, long value5, int value6, String value7,
			int value8, String value9) {
		return chain(chain(chain(chain(chain(chain(chain(chain(chain(1,value1),value2),value3),value4),value5),value6),value7),value8),value9);
	}


	public static int hash(long value1, long value2, int value3, long value4) {
		
		return chain(chain(chain(chain(1,value1),value2),value3),value4);
	}
	
	public static int hash(long value1, long value2, long value3, int value4, long value5) {
		
		return chain(chain(chain(chain(chain(1,value1),value2),value3),value4),value5);
	}


	public static int hash(String value1, String value2, String value3, String value4, String value5) {
		
		return chain(chain(chain(chain(chain(1,value1),value2),value3),value4),value5);
	}


	/**
	 * Chains each value in order from seed 1. A single value v gives 31+hashCode(v). An empty
	 * array throws ArrayIndexOutOfBoundsException at values[0], because the first element is read
	 * unconditionally.
	 */
	public static int hash(long... values) {
		
		int result = 1;
		
		// Both branches give the same result, since the loop does nothing when there is only one
		// value.
		if(values.length==1){
			result = chain(result, values[0]);
		}
		else{
			result = chain(result, values[0]);
			for(int index=1;index<values.length;index++){
				result = chain(result, values[index]);
			}
		}
		return result;
	}


	public static int hash(long value1, String value2) {
		return chain(chain(1,value1),value2);
	}


	public static int hash(String value1, long value2, long value3, String value4,String value5) {
		return chain(chain(chain(chain(chain(1,value1),value2),value3),value4),value5);
	}


	public static int hash(String value1, long value2, long value3, String value4, String value5, long value6,
			long value7, long value8,long value9) {
		return chain(chain(chain(chain(chain(chain(chain(chain(chain(1,value1),value2),value3),value4),value5),value6),value7),value8),value9);
	}


	public static int hash(String value1, String value2, String value3, String value4) {
		return chain(chain(chain(chain(1,value1),value2),value3),value4);
	}


	public static int hash(String value1, String value2, String value3, long value4,long value5, String value6, String value7, long value8) {
		return chain(chain(chain(chain(chain(chain(chain(chain(1,value1),value2),value3),value4),value5),value6),value7),value8);
	}

}
