/*
 * Serves the LSP connection over TCP. The constructor listens on a fixed port and blocks until one
 * client connects. It then wires that socket's streams into the inherited framing and turns
 * logging on. Setup IOExceptions are rethrown unchecked, so start aborts. close shuts the client
 * socket, then the listener.
 */
package org.jalderia.lsp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import jalderia.lang.Rexx;

public class LspTransportSocket extends LspTransport
{
   private static final String SOURCE_FILE = "LspTransportSocket.nrx";

   private ServerSocket serverSocket;

   private Socket clientSocket;

   public LspTransportSocket()
   {
      int port = 5007;

      try
      {
         this.serverSocket = new ServerSocket(port);
         System.err.println("Listening on port " + port + "...");

         this.clientSocket = this.serverSocket.accept();
         this.log(Rexx.toRexx("lsp4nrx connected from " + this.clientSocket.getInetAddress().toString()));
         this.inputStream = new DataInputStream(this.clientSocket.getInputStream());
         this.outputStream = this.clientSocket.getOutputStream();
         this.logLsp = 1;
      }
      catch (IOException e)
      {
         throw new UncheckedIOException(e);
      }
   }

   public void close()
   {
      try
      {
         this.clientSocket.close();
         this.serverSocket.close();
      }
      catch (IOException e)
      {
      }
   }
}
