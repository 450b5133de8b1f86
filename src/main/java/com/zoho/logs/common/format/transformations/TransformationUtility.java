package com.zoho.logs.common.format.transformations;

import java.math.BigDecimal;

public class TransformationUtility {

	/**
	 * The value of a Number, or of a numeric String such as "1700000000000" or "1.7E12", as a long
	 * (fractions are dropped); null for anything else.
	 */
	public static Long getNumericLongValue(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			try {
				return new BigDecimal(((String) value).trim()).longValue();
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
