/*
 * Keys of the parameter maps that SparkApi turns into query strings; the leading underscore is
 * part of each name.
 */
package com.aldevex.apis.spark.core;

/**
 * Query parameters of the Spark API; each constant is sent under its own name.
 */
public enum ApiParameter {
	_filter,
	_orderby,
	_page,
	_limit,
	_pagination
}
