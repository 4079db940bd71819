/*
 * Uses the process's standard input and output as the LSP streams; close leaves them open.
 */
package org.jalderia.lsp;

import java.io.DataInputStream;

public class LspTransportStdio extends LspTransport
{
   private static final String SOURCE_FILE = "LspTransportStdio.nrx";

   public LspTransportStdio()
   {
      this.inputStream = new DataInputStream(System.in);
      this.outputStream = System.out;
   }
   
   public void close()
   {
   }
}
