/*
 * Narrows Parser to InputStream input and adds no methods of its own.
 */
package com.aldevex.parsers;

import java.io.InputStream;

public interface JsonStreamParser<TOutput> extends Parser<InputStream, TOutput> {

}
