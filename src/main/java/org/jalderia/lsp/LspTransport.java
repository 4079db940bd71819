/*
 * Frames LSP messages over a stream pair supplied by subclasses. readMessage reads header lines up
 * to a blank line and takes Content-Length from them. It then reads exactly that many body bytes
 * and decodes them as UTF-8. sendResponse writes the same framing in reverse. Subclasses must set
 * inputStream and outputStream in their constructors before any call; logLsp gates tracing, which
 * goes to stderr, leaving stdout to protocol traffic.
 */
package org.jalderia.lsp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import jalderia.lang.Rexx;

// LSP protocol abstraction

public abstract class LspTransport
{
   private static final Rexx EMPTY = Rexx.toRexx("");

   private static final Rexx ONE = new Rexx(1);

   private static final Rexx NEWLINE = new Rexx('\n');

   private static final Rexx CARRIAGE_RETURN = new Rexx('\r');

   private static final String SOURCE_FILE = "LspTransport.nrx";

   protected DataInputStream inputStream;

   protected OutputStream outputStream;

   protected int logLsp = 0;

   public String readMessage()
   {
      Rexx line = null;
      byte[] buffer = null;
      String str = null;
      int contentLength = 0;

      while ((line = this.readHeaderLine()) != null)
      {
         if (line.strip().OpEq(null, LspTransport.EMPTY))
            break;
         // The header match is case-insensitive and must start the line; substr from 16 skips the
         // 15-character name, so Content-Length: 52 yields 52.
         if (line.lower().pos(Rexx.toRexx("content-length:")).OpEqS(null, LspTransport.ONE))
            contentLength = line.substr(new Rexx(16)).strip().toint();
      }
      // End of stream before the blank line ends the session.
      if (line == null)
         return null;
      // A message without a positive Content-Length returns null, as does a failed body read.
      if (contentLength > 0)
         try
         {
            buffer = this.readBody(contentLength);
            // Decoding only after reading whole bytes matters because Content-Length counts bytes,
            // not characters.
            str = new String(buffer, "UTF-8");
            if ((new Rexx(this.logLsp)).toboolean())
               this.log(Rexx.toRexx("Request   : " + str));
            return str;
         }
         catch (IOException ex)
         {
         }
      return null;
   }

   private byte[] readBody(int length) throws IOException
   {
      // Reads in chunks of at most 8192 bytes because read can return fewer bytes than asked; the
      // loop runs until exactly length bytes are collected.
      byte[] chunk = new byte[Math.min(length, 8192)];
      ByteArrayOutputStream body = new ByteArrayOutputStream(chunk.length);
      int remaining = length;

      while (remaining > 0)
      {
         int n = this.inputStream.read(chunk, 0, Math.min(remaining, chunk.length));
         // A stream that ends mid-body becomes an EOFException, which readMessage turns into null.
         if (n == -1)
            throw new EOFException();
         body.write(chunk, 0, n);
         remaining -= n;
      }
      return body.toByteArray();
   }

   private Rexx readHeaderLine()
   {
      int c = 0;
      String line = "";

      try
      {
         while (true)
         {
            c = this.inputStream.read();
            // end of stream
            if (c == -1)
               return null;

            Rexx rexxChar = new Rexx(c).d2c();

            // LF ends the line and CR is dropped, so both CRLF and bare LF headers work; each byte
            // is treated as one character.
            if (rexxChar.OpEq(null, LspTransport.NEWLINE))
               break;
            if (rexxChar.OpNotEq(null, LspTransport.CARRIAGE_RETURN))
               line = Rexx.toString(Rexx.toRexx(line).OpCc(null, rexxChar));
         }
      }
      catch (IOException ex)
      {
         return null;
      }

      return Rexx.toRexx(line);
   }

   public void sendResponse(String jsonBody)
   {
      if ((new Rexx(this.logLsp)).toboolean())
         this.log(Rexx.toRexx("Response:" + jsonBody));
      try
      {
         byte[] bodyBytes = jsonBody.getBytes("UTF-8");
         // The length comes from the UTF-8 bytes so that non-ASCII bodies are framed correctly.
         String headerStr = "Content-Length: " + bodyBytes.length + "\r\n\r\n";

         this.outputStream.write(headerStr.getBytes("ASCII"));
         this.outputStream.write(bodyBytes);
         // Flushing sends each message at once instead of leaving it buffered.
         this.outputStream.flush();
      }
      catch (IOException ex)
      {
      }
   }

   public void log(Rexx str)
   {
      System.err.println(str);
   }
}
