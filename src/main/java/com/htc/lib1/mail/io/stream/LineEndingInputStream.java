package com.htc.lib1.mail.io.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * A wrapping stream that normalizes line endings to CRLF:
 * <ul>
 * <li>mode bit 1: a CR that is not followed by LF gets an LF after it
 * <li>mode bit 2: an LF that does not follow a CR gets a CR before it
 * </ul>
 */
public class LineEndingInputStream extends InputStream
{
  private PushbackInputStream pushback = null;
  private int lastByte = 0;
  private int mode = 3;

  public LineEndingInputStream(InputStream in, int m)
  {
    // Room for two bytes: the CR branch may push back both the peeked byte and an inserted LF.
    pushback = new PushbackInputStream(in, /*advance*/2);
    mode = m;
  }

  public LineEndingInputStream(InputStream in)
  {
    this(in, 3);
  }

  public void close() throws IOException
  {
    pushback.close();
  }

  public int read() throws IOException {
    int c = pushback.read();

    // Don't pollute mode logic with EOF handling logic.
    if (c == -1)
    {
      return c;
    }
    else
    if ( (mode & 1) != 0 && c == '\r')
    {
      int n = pushback.read();
      if (n != -1)
        pushback.unread(n);

      if (n != '\n')
        pushback.unread('\n');
    }
    else
    if ( (mode & 2) != 0 && c == '\n' && lastByte != '\r')
    {
      pushback.unread('\n');
      c = '\r';
    }
    // Recording the returned CR means the LF pushed back after it is not expanded again.
    lastByte = c;
    return c;
  }
}
