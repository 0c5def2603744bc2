/*
 * Declares a two-step handler contract: canHandleRequest decides whether to take a request, then
 * handleRequest serves it onto an output stream.
 */
package org.calnevel.kws.handlers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.calnevel.kws.DirConfig;
import org.calnevel.kws.HttpRequest;
import org.calnevel.kws.HttpResponse;

public interface RequestHandler {	
	public boolean canHandleRequest(File homeDir, HttpRequest request, DirConfig config);
	
	public HttpResponse handleRequest(OutputStream out) throws IOException;
}
