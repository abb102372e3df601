package com.htc.lib1.mail.io.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * A PartHandler receives the structured results of parsing a message stream.
 */
public interface PartHandler {
	/**
	 * Members without modifiers are still public and abstract, as in every interface.
	 */
	void start();
	public abstract void setHeader(Header header);
	public abstract void setHeaderData(Header header, InputStream in) throws IOException;
	public abstract void parseHeader(InputStream in) throws IOException;
	public abstract void setBoundary(String boundary);
	/**
	 * This method is called when parsing finishes.
	 */
	public abstract void finish();
	/**
	 * Parses the body InputStream.
	 */
	public abstract void parseBody(InputStream in) throws IOException;
	/**
	 * Resets the PartHandler for the next part.
	 */
	public abstract void reset();

	/**
	 * Unlike the parse methods, writeBody declares no IOException, so implementations must handle
	 * read failures themselves.
	 */
	public abstract void writeBody(InputStream dataInputStream);
	void begin();
	void flush();
	public void complete();
  public void release();
}
