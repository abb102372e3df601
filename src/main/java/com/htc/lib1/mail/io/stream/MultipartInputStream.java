/*
 * Reads one part of a multipart body from a source and returns -1 at the delimiter "--" plus
 * boundary. The delimiter counts at the very start or after a CRLF, and that CRLF is not returned
 * as data. matchBoundary consumes the rest of the delimiter line, records a closing "--" as
 * moreParts false and an ended source as eof. It leaves the source just after the line's CRLF.
 */
package com.htc.lib1.mail.io.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class MultipartInputStream extends InputStream
{
  private PushbackInputStream pushback = null;
  private byte[] boundary = null;
  private boolean atStart = true;
  private boolean boundaryReached = false;
  private boolean eof = false;
  private boolean moreParts = true;

  public MultipartInputStream(InputStream in, String boundaryStr) throws IOException
  {
    // Room for len+3 bytes: a failed match unreads up to the whole delimiter (len+2), and read()
    // then unreads its one lookahead byte.
    pushback = new PushbackInputStream(in, boundaryStr.length()+4);

    // Prepare boundry.
    boundaryStr = "--" + boundaryStr;
    boundary = new byte[boundaryStr.length()];
    for (int i = 0; i < boundary.length; i++)
    {
      boundary[i] = (byte)boundaryStr.charAt(i);
    }

    // Ahead read - Scan for simple EOF.
    int c = read();
    if (c != -1)
    {
      pushback.unread(c);
    }
  }

  public void close() throws IOException
  {
    pushback.close();
  }

  public boolean hasMoreParts()
  {
    return moreParts;
  }

  public boolean isEndOfStream()
  {
    return eof;
  }

  public void drain() throws IOException
  {
    for (;;)
    {
      if (read() == -1)
        return;
    }
  }

  public int read() throws IOException {
    int c;

    if (boundaryReached)
      return -1;

    if (atStart)
    {
      atStart = false;
      if (matchBoundary())
        return -1;
    }

    c = pushback.read();
    int d = pushback.read();
    if (c == '\r' && d == '\n' && matchBoundary())
    {
      return -1;
    }
    else
    if (d != -1)
    {
      pushback.unread(d);
    }

    eof = (c == -1);
    boundaryReached = eof;
    return c;
  }

  private boolean matchBoundary() throws IOException
  {
    int c, d, next;

    for (int i = 0; i < boundary.length; ++i)
    {
      c = pushback.read();
      if (c != boundary[i])
      {
        if (c != -1)
          pushback.unread(c);
        for (; --i >= 0;)
          pushback.unread(boundary[i]);

        return false;
      }
    }

    // If you get a "--" after the boundary, then it's the
    // end of stream with out more parts.
    c = pushback.read();
    d = pushback.read();

    if (c == '-' && d == '-')
      moreParts = false;

    // Skip the rest of the boundary line up to and including its CRLF.
    for (; d != '\n' || c != '\r'; c = d, d = next)
    {
      next = pushback.read();
      if (next == -1)
      {
        d = next;
        break;
      }
    }

    if (d == -1)
    {
      moreParts = false;
      eof = true;
    }

    boundaryReached = true;
    return true;
  }

}
