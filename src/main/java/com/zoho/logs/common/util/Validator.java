package com.zoho.logs.common.util;

public interface Validator<I, O> {

    /**
     * Returns its input unchanged and never throws.
     */
    Validator<Object, Object> NO_OP = i -> i;

    /**
     * @return The validated output
     * @throws Exception if the input is malformed
     */
    O validate(I input) throws Exception;


}
