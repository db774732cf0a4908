/*
 * One-method contract turning a TInput into a TOutput; the stream parser interfaces fix TInput to
 * InputStream.
 */
package com.aldevex.parsers;

public interface Parser<TInput, TOutput> {
	TOutput parse(TInput input);
}
