/*
 * String constants shared by the classes that implement this interface: HTTP method names, header
 * names in lower case, the UTF-8 charset name, the multipart form content type, and format and
 * archive type names.
 */
package org.calnevel.kws;

public interface KwsConstants {

	String HTTP_GET = "GET";
	String HTTP_HEAD = "HEAD";
	String HTTP_POST = "POST";
	String HEADER_CONTENT_LENGTH = "content-length";
	String HTTP_AUTHORIZATION = "authorization";
	String HEADER_CONTENT_TYPE = "content-type";
	String HEADER_RANGE = "range";
	String UTF_8 = "UTF-8";

	String HEADER_CT_MULTIPART_FORM_DATA = "multipart/form-data";

	String JSON = "json";
	String XML = "xml";
	String ZIP = "zip";
	String TAR = "tar";
	String TGZ = "tgz";
	String GZIP = "gzip";
}
