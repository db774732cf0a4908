/*
 * Contract for building GET and POST requests from name/value pairs and executing them, either to
 * the response body as text or through a Parser that turns the body's stream into a model object;
 * SimpleHttpApi is the implementation used throughout.
 */
package com.aldevex.http;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.parsers.Parser;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Builds requests and executes them, giving back the body as a string or as the model read by a parser.
 */
public interface RestClient {

	HttpGet createGet(String url, NameValuePair... params);

	HttpPost createPost(String url, NameValuePair... params);

	String executeForString(HttpRequestBase request) throws IOException, AldeVexException;

	<T> T execute(HttpRequestBase request, Parser<InputStream, T> parser) throws IOException, AldeVexException;
}
