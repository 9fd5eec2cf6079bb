/*
 * Contract for turning one response string into a BaseType result, failing with BaseException
 * subtypes.
 */
package com.lorsanex.vdisk.parser;

import com.lorsanex.vdisk.exception.BaseException;
import com.lorsanex.vdisk.exception.ParseException;
import com.lorsanex.vdisk.model.BaseType;

public interface Parser<T extends BaseType> {

	T parse(String response) throws BaseException, ParseException;
}
