/*
 * Parses command-line options to choose a transport, a diagnostic debounce delay and logging, then
 * runs the server's read loop. start first builds a stdio transport and lets each option replace
 * or adjust it. It then hands that transport to one LspHandler and sets the handler's engine
 * delay. Finally it reads framed messages one at a time on the calling thread and passes each to
 * the handler until the transport returns null.
 */
package org.jalderia.lsp;

import jalderia.lang.Rexx;
import jalderia.lang.RexxParse;

// main handler

public class JaldeRiaLspServer
{
   // '--' key '=' value
   private static final char[] OPTION_TEMPLATE = {'\002','\002','-','-','\n','\000', '\002','\001','=','\n','\001','\000',
      '\001','\n','\001','\001', '\000'};

   private static final Rexx SOCK = Rexx.toRexx("sock");

   private static final Rexx STDIO = Rexx.toRexx("stdio");

   private static final Rexx ON_CHANGE = Rexx.toRexx("onChange");

   private static final Rexx OFF = Rexx.toRexx("off");

   private static final Rexx EQUALS = new Rexx('=');

   private static final Rexx LOG = Rexx.toRexx("log");

   private static final String SOURCE_FILE = "JaldeRiaLspServer.nrx";

   /**
    * Options are applied in order to whichever transport is current, so --sock replaces the stdio
    * transport built before the option loop.
    */
   public LspTransport transport;

   /**
    * Debounce delay in milliseconds handed to the engine; --onChange=off sets it to 0, which turns
    * off change-driven diagnostics.
    */
   public int onChangeTimer = 1000;

   public JaldeRiaLspServer()
   {
   }

   public static void main(String[] args)
   {
      JaldeRiaLspServer lspServer = new JaldeRiaLspServer();

      lspServer.start(args);
   }

   public void start(String[] args)
   {
      Rexx key = null;
      Rexx value = null;

      // default stdio

      this.transport = new LspTransportStdio();

      for (String arg : args)
      {
         Rexx[] terms = new Rexx[2];

         // Splits one argument into key and value; for example --onChange=500 gives key onChange
         // and value 500.
         RexxParse.parse(Rexx.toRexx(arg), OPTION_TEMPLATE, terms);
         key = terms[0];
         value = terms[1];
         if (key.OpEq(null, SOCK))
         {
            // connect over a socket

            this.transport = new LspTransportSocket();
         }
         else if (key.OpEq(null, STDIO))
         {
            // we are there, do nothing

         }
         else if (key.OpEq(null, ON_CHANGE))
         {
            // A value passing the 'D' datatype check becomes the delay and off maps to 0. Anything
            // else is only logged, so the previous delay stays in place.
            if (value.datatype(new Rexx('D')).toboolean())
               this.onChangeTimer = value.toint();
            else if (value.OpEq(null, OFF))
               this.onChangeTimer = 0;
            else
               this.transport.log(Rexx.toRexx("Invalid option --").OpCc(null, key).OpCc(null, EQUALS).OpCc(null, value));
         }
         else if (key.OpEq(null, LOG))
            this.transport.logLsp = 1;
         else
         {
            // Unknown options are reported on stderr with a usage text but do not stop startup.
            this.transport.log(Rexx.toRexx("Invalid option " + arg));
            this.transport.log(Rexx.toRexx("Usage : --sock            connect over Socket\n        --onChange=nnnn   wait nnnn ms onChange\n        --onChange=off    discard onChange"));
         }
      }

      LspHandler lspHandler = new LspHandler(this.transport);

      // Must run after all options are parsed, since the delay is passed to the engine only here.
      lspHandler.engine.setTimer(new Rexx(this.onChangeTimer));

      String msg = "";

      while (true)
      {

         if ((new Rexx(this.transport.logLsp)).toboolean())
            this.transport.log(Rexx.toRexx("Reading message"));
         // Blocks until a full message arrives; null means end of input or an unreadable frame,
         // and ends start.
         msg = this.transport.readMessage();
         if (msg == null)
            break;
         lspHandler.processMessage(msg);
      }
   }
}
