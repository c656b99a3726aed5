package com.elbelix.fisheye.internal.service;

import org.xml.sax.ContentHandler;

/**
 * The internal contract for SAX handlers that produce a result for future
 * querying.
 * 
 * @param <T> The return type of the result.
 */
public interface Handler<T> extends ContentHandler {

	/**
	 * Obtains the result of the handler's parse.
	 * 
	 * @return The result of the handler's parse.
	 */
	public T getResult();
}
