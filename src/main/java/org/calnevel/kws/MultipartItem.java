/*
 * Carries one parsed part between the parser, which fills it through the setters, and HttpRequest,
 * which keeps only field parts as parameters. A part counts as a file exactly when a file name has
 * been set. A field's text is in value, and a file's contents come through the input stream.
 */
package org.calnevel.kws;

import java.io.InputStream;

/**
 * One part of a multipart/form-data body: a field with its value, or a file with its contents.
 */
public class MultipartItem {
	private String name;
	private String value;
	private String fileName;
	private String contentType;
	private InputStream fileInputStream;

	public boolean isFileItem() {
		return fileName != null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public InputStream getFileInputStream() {
		return fileInputStream;
	}

	public void setFileInputStream(InputStream fileInputStream) {
		this.fileInputStream = fileInputStream;
	}
}
