/*
 * Narrows Parser to InputStream input with no added methods; the XML pull parsers implement it.
 */
package com.aldevex.parsers;

import java.io.InputStream;

public interface XmlStreamParser<TOutput> extends Parser<InputStream, TOutput> {

}
