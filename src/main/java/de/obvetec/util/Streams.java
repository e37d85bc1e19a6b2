/*
 * Static helpers that copy byte streams and character streams, either fully or up to a maximum
 * count, into one or several outputs, and return how many units were transferred. The copyAndClose
 * variants call the plain copy loops and then close every stream in a finally block, where close
 * logs and swallows any failure. DistributionOutputStream fans each write out to several streams.
 * AsyncOutputStream pumps its written bytes through a pipe to a background thread that writes them
 * to the real target. Because of this, callers must close an asynchronous stream before they join
 * it or ask for its error state.
 */
package de.obvetec.util;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.io.Writer;

public class Streams {

  /**
   * Shared by all helpers and nested classes for logging swallowed close failures, wrapped
   * throwables and background copy errors.
   */
  private static ErrorLogger logger = ErrorLogger.getLogger(Streams.class);

  public static long copy(InputStream in, OutputStream out) throws IOException {
    return copy(in, out, 8192);
  }

  /**
   * An IOException passes through unchanged. Any other Throwable is logged and rethrown as an
   * IOException that carries only its message. Both streams are closed even when the copy fails.
   */
  public static long copyAndClose(InputStream in, OutputStream out) throws IOException {
    try {
      return copy(in, out);
    } catch (IOException ioe) {
      throw ioe;
    } catch (Throwable t) {
      logger.error(t.getMessage(), t);
      throw new IOException(t.getMessage());
    } finally {
      close(in);
      close(out);
    }
  }

  public static long copyAndClose(InputStream in, OutputStream out, long maxBytes) throws IOException {
    try {
      return copy(in, out, 8192, maxBytes);
    } catch (IOException ioe) {
      throw ioe;
    } catch (Throwable t) {
      logger.error(t.getMessage(), t);
      throw new IOException(t.getMessage());
    } finally {
      close(in);
      close(out);
    }
  }

  /**
   * Reads until read returns -1, writes each chunk at once, and flushes a single time after the
   * end of input.
   */
  public static long copy(InputStream in, OutputStream out, int bufsize) throws IOException {
    byte[] data = new byte[bufsize];
    long bytesReadTotal = 0;
    int bytesRead;
    while ((bytesRead = in.read(data)) > -1) {
      bytesReadTotal += bytesRead;
      out.write(data, 0, bytesRead);
    }
    out.flush();
    return bytesReadTotal;

  }

  /**
   * The last read can overshoot the limit, so only its leading part is written. For example, with
   * maxBytes 10000 and bufsize 8192, the first read writes 8192 bytes and the second read of 8192
   * brings the total to 16384. Only 8192 - 6384 = 1808 bytes are written, and 10000 is returned.
   * The overshooting bytes are consumed from the input but dropped.
   */
  public static long copy(InputStream in, OutputStream out, int bufsize, long maxBytes) throws IOException {
    byte[] data = new byte[bufsize];
    long bytesReadTotal = 0;
    int bytesRead;
    while ((bytesRead = in.read(data)) > -1) {
      bytesReadTotal += bytesRead;
      if (bytesReadTotal >= maxBytes) {
        out.write(data, 0, bytesRead - (int) (bytesReadTotal - maxBytes));
        bytesReadTotal = maxBytes;
        break;
      } else {
        out.write(data, 0, bytesRead);
      }
    }
    out.flush();
    return bytesReadTotal;

  }

  public static long copy(InputStream in, OutputStream... outStreams) throws IOException {
    return copy(in, 8192, outStreams);
  }

  /**
   * Unlike the single-output variant, non-IO throwables are not wrapped. The input and both
   * outputs are closed in that order regardless of outcome.
   */
  public static long copyAndClose(InputStream in, OutputStream out1, OutputStream out2) throws IOException {
    long bytesReadTotal = 0;
    try {
      bytesReadTotal = copy(in, out1, out2);
    } finally {
      close(in);
      close(out1);
      close(out2);
    }
    return bytesReadTotal;
  }

  /**
   * Null is ignored. Because any Throwable from close is only logged, a close inside a finally
   * block never replaces the exception already in flight.
   */
  public static void close(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (Throwable e) {
        logger.error(e.getMessage(), e);
      }
    }
  }

  public static long copy(InputStream in, OutputStream out1, OutputStream out2, int bufsize) throws IOException {
    return copy(in, bufsize, out1, out2);
  }

  /**
   * Each chunk goes to every stream in array order before the next read. If one write throws, the
   * copy stops there, and later streams miss that chunk. With an empty array the input is only
   * drained and counted.
   */
  public static long copy(InputStream in, int bufsize, OutputStream... outStreams) throws IOException {
    byte[] data = new byte[bufsize];
    long bytesReadTotal = 0;
    int bytesRead;
    while ((bytesRead = in.read(data)) != -1) {
      bytesReadTotal += bytesRead;
      for (OutputStream stream : outStreams) {
        stream.write(data, 0, bytesRead);
      }
    }
    for (OutputStream out : outStreams)
      out.flush();
    return bytesReadTotal;
  }

  /**
   * A null input returns null without touching out. A null out is replaced by a new
   * ByteArrayOutputStream, which is returned so the caller can reach the bytes. Neither stream is
   * closed here.
   */
  public static OutputStream copySecure(InputStream in, OutputStream out) throws IOException {
    if (in == null) {
      return null;
    } else {
      if (out == null)
        out = new ByteArrayOutputStream();
      copy(in, out);
      return out;
    }
  }

  public static byte[] getAsByteArray(InputStream inStream) throws IOException {
    if (inStream == null) {
      return null;
    } else {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Closes inStream as well, so the caller must not reuse it.
      copyAndClose(inStream, baos);
      return baos.toByteArray();
    }
  }

  public static byte[] getAsByteArray(InputStream inStream, long maxBytes) throws IOException {
    if (inStream == null) {
      return null;
    } else {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The result holds at most maxBytes bytes, and the stream is closed even if data remains.
      copyAndClose(inStream, baos, maxBytes);
      return baos.toByteArray();
    }
  }

  public static String getAsString(Reader reader) throws IOException {
    if (reader == null) {
      return null;
    } else {
      CharArrayWriter caw = new CharArrayWriter();
      copyAndClose(reader, caw);
      return caw.toString();
    }
  }

  public static String getAsString(Reader reader, int maxChars) throws IOException {
    if (reader == null) {
      return null;
    } else {
      CharArrayWriter caw = new CharArrayWriter();
      // The copy stops after maxChars characters, and the reader is closed afterwards.
      copyAndClose(reader, caw, 8192, maxChars);
      return caw.toString();
    }

  }

  public static DistributionOutputStream getDistributionOutputStream(OutputStream... outStreams) {
    return new DistributionOutputStream(outStreams);
  }

  /**
   * The output streams are written, flushed and closed in array order. An exception from one
   * stream stops the operation before any later stream is reached.
   */
  public static class DistributionOutputStream extends OutputStream {

    private final OutputStream[] outStreams;

    public DistributionOutputStream(OutputStream[] outStreams) {
      this.outStreams = outStreams;
    }

    @Override
    public final void write(int b) throws IOException {
      for (OutputStream out : outStreams)
        out.write(b);
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
      for (OutputStream out : outStreams)
        out.write(b, off, len);
    }

    @Override
    public final void flush() throws IOException {
      for (OutputStream out : outStreams)
        out.flush();
    }

    @Override
    public final void close() throws IOException {
      for (OutputStream out : outStreams)
        out.close();
    }

    /**
     * AsyncOutputStream.join recurses into a target that is itself a distribution, so nested
     * fan-outs are waited for completely.
     */
    public void joinChildThreads() throws InterruptedException {
      for (OutputStream out : outStreams) {
        if (out instanceof AsyncOutputStream) {
          ((AsyncOutputStream) out).join();
        }
      }
    }

    /**
     * Returns false for an index out of range or a non-asynchronous child. For an asynchronous
     * child, it blocks until that child's thread has finished.
     */
    public boolean errorOccured(int index) throws InterruptedException {
      return (
          index >= 0 &&
              index < outStreams.length &&
              outStreams[index] instanceof AsyncOutputStream &&
              ((AsyncOutputStream) outStreams[index]).errorOccured()
      );
    }

    /**
     * The given default is returned only when the wait is interrupted. Otherwise the real error
     * state is returned.
     */
    public boolean errorOccured(int index, boolean interruptedDefault) {
      try {
        interruptedDefault = errorOccured(index);
      } catch (InterruptedException e) {
        logger.error(e.getMessage(), e);
      }
      return interruptedDefault;
    }

  }

  public static OutputStream getAsyncOutputStream(OutputStream outStream) {
    return getAsyncOutputStream(outStream, false);
  }

  public static OutputStream getAsyncOutputStream(OutputStream outStream, boolean ignoreError) {
    return new AsyncOutputStream(outStream, ignoreError);
  }

  /**
   * Bytes written here enter a pipe. A thread started by the constructor reads the connected
   * PipedInputStream and copies it into outStream, then closes both. That thread only ends once
   * this stream is closed or an error occurs, and writes block while the pipe buffer is full.
   */
  public static class AsyncOutputStream extends PipedOutputStream {

    /**
     * Set either by the background thread or by a failed write. The join in errorOccured lets the
     * thread's update be seen.
     */
    private boolean error = false;
    private boolean ignoreError;

    private final OutputStream outStream;
    private final Thread thread;

    private AsyncOutputStream(OutputStream out, boolean ignoreError) {
      this.ignoreError = ignoreError;
      this.outStream = out;
      final PipedInputStream pis;
      try {
        // Connecting the pipe cannot report a checked exception from a constructor, so a failure
        // becomes a RuntimeException.
        pis = new PipedInputStream(this);
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
        throw new RuntimeException(e.getMessage(), e);
      }
      this.thread = new Thread() {
        @Override
        public void run() {
          try {
            // An IOException from the copy is recorded in error rather than propagated, because
            // nothing waits on this thread's exceptions.
            copyAndClose(pis, outStream);
          } catch (IOException e) {
            error = true;
            logger.error(e.getMessage(), e);
          }
        }
      };
      thread.start();
    }

    public void join() throws InterruptedException {
      thread.join();
      if (outStream instanceof DistributionOutputStream) {
        ((DistributionOutputStream) outStream).joinChildThreads();
      }
    }

    @Override
    public void write(int b) throws IOException {
      // Writes are skipped only when an error is already recorded and ignoreError is true. With
      // ignoreError false, every write is attempted and any failure is rethrown after being
      // recorded.
      if (!error || !ignoreError) {
        try {
          super.write(b);
        } catch (IOException ie) {
          error = true;
          logger.error(ie.getMessage(), ie);
          if (!ignoreError) {
            throw ie;
          }
        }
      }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      if (!error || !ignoreError) {
        try {
          super.write(b, off, len);
        } catch (IOException ie) {
          error = true;
          logger.error(ie.getMessage(), ie);
          if (!ignoreError) {
            throw ie;
          }
        }
      }
    }

    /**
     * Waits for the copy thread first, so it must be called after this stream is closed, or it
     * blocks indefinitely.
     */
    public boolean errorOccured() throws InterruptedException {
      join();
      return error;
    }

  }

  public static long copyAndClose(Reader reader, Writer writer) throws IOException {
    return copyAndClose(reader, writer, 8192);
  }

  /**
   * No wrapping of non-IO throwables here. Reader and writer are closed even on failure.
   */
  public static long copyAndClose(Reader reader, Writer writer, int bufsize) throws IOException {
    try {
      return copy(reader, writer, bufsize);
    } finally {
      close(reader);
      close(writer);
    }
  }


  public static long copyAndClose(Reader reader, Writer writer, int bufsize, long maxBytes) throws IOException {
    try {
      return copy(reader, writer, bufsize, maxBytes);
    } finally {
      close(reader);
      close(writer);
    }
  }

  public static long copy(Reader reader, Writer writer) throws IOException {
    return copy(reader, writer, 8192);
  }

  public static long copy(Reader reader, Writer writer, int bufsize) throws IOException {
    char[] data = new char[bufsize];
    long bytesReadTotal = 0;
    int bytesRead;
    while ((bytesRead = reader.read(data)) > -1) {
      bytesReadTotal += bytesRead;
      writer.write(data, 0, bytesRead);
    }
    writer.flush();
    return bytesReadTotal;

  }

  /**
   * Each read asks for at most the remaining count, so the reader is never read past the limit.
   * With maxBytes 10000 and bufsize 8192, the second read requests only 1808 characters. With
   * maxBytes 0, a zero-length read returns 0, which meets the limit, so nothing is written and 0
   * is returned.
   */
  public static long copy(Reader reader, Writer writer, int bufsize, long maxBytes) throws IOException {
    char[] data = new char[bufsize];
    long bytesReadTotal = 0;
    int bytesRead;
    while ((bytesRead = reader.read(data, 0, (int) Math.min((long) bufsize, maxBytes - bytesReadTotal))) > -1) {
      bytesReadTotal += bytesRead;
      if (bytesReadTotal >= maxBytes) {
        writer.write(data, 0, bytesRead - (int) (bytesReadTotal - maxBytes));
        bytesReadTotal = maxBytes;
        break;
      } else
        writer.write(data, 0, bytesRead);
    }
    writer.flush();
    return bytesReadTotal;
  }

  public static long read(InputStream in) throws IOException {
    // Passes an empty output array, so the input is consumed and counted but nothing is stored.
    return copy(in, 8192, new OutputStream[0]);
  }

  /**
   * Counts bytes until the end of input without writing them anywhere, and leaves the stream open.
   */
  public static long read(InputStream in, int bufsize) throws IOException {
    byte[] data = new byte[bufsize];
    long bytesReadTotal = 0;
    int bytesRead;
    while ((bytesRead = in.read(data)) > -1) {
      bytesReadTotal += bytesRead;
    }
    return bytesReadTotal;
  }

  /**
   * Drains the stream for its byte count and always closes it, even when reading fails.
   */
  public static long readAndClose(InputStream in) throws IOException {
    try {
      return read(in);
    } finally {
      close(in);
    }
  }

}
