/*
 * Runs the inherited compiler on documents to produce LSP diagnostics and document symbols, and
 * posts the results through the transport. scheduleDiagnostics debounces per URI with one
 * java.util.Timer each; that timer's task later calls runDiagnostics on the timer's thread.
 * runDocumentSymbols runs on the caller's thread instead. Both build a compiler argument list and
 * call main2 under a shared lock, capturing its output in a StringWriter. They then parse that
 * text line by line into one JSON message.
 */
package org.jalderia.lsp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Timer;

import jalderia.lang.Rexx;
import jalderia.lang.RexxParse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jalderia.process.JaldeRiaC;

// JaldeRia based code engine

public class LspJaldeRiaEngine extends JaldeRiaC
{
   private static final Rexx ONE = new Rexx(1);

   private static final Rexx OPEN_BRACE = new Rexx('{');

   private static final Rexx OPEN_BRACKET = new Rexx('[');

   // '[' . lineNo ':' col ':' len ']' kind msgTxt
   private static final char[] MESSAGE_TEMPLATE = {'\002','\001','[','\n','\000', '\002','\001',':','\n','\002','\000','\001',
      '\002','\001',':','\n','\001','\002', '\002','\001',']','\n','\001','\003', '\001','\n','\002','\004','\005', '\000'};

   private static final Rexx ERROR_PREFIX = Rexx.toRexx("Error:");

   private static final Rexx WARNING_PREFIX = Rexx.toRexx("Warning:");

   private static final String SOURCE_FILE = "LspJaldeRiaEngine.nrx";

   /**
    * Milliseconds; set through setTimer before documents arrive, and 0 disables scheduling at the
    * default delay.
    */
   public int debounceTime = 1000;

   private LspTransport transport;

   /**
    * URI to the Timer of its pending diagnostics run; read and written in scheduleDiagnostics and
    * clearDiagnostics.
    */
   private HashMap debounceTimers = new HashMap();

   /**
    * Serializes main2 calls between timer threads and the message thread.
    */
   private Object lock;

   public LspJaldeRiaEngine(LspTransport transport)
   {
      this.transport = transport;
      this.lock = new Object();
   }

   public void setTimer(Rexx time)
   {
      this.debounceTime = time.toint();
   }

   public void scheduleDiagnostics(String uri, String text)
   {
      this.scheduleDiagnostics(uri, text, 0);
   }

   public void scheduleDiagnostics(String uri, String text, int delay)
   {
      // A delay of 0 means use the debounce time. For example, with debounceTime 0 a didChange
      // returns here without scheduling, while didOpen passes 100 and still runs.
      if (delay == 0)
      {
         delay = this.debounceTime;
         if (this.debounceTime == 0)
            return;
      }
      Timer existingTimer = (Timer) this.debounceTimers.get(uri);

      // Cancelling the previous Timer drops its pending task, so only the last edit within the
      // delay window is compiled.
      if (existingTimer != null)
         existingTimer.cancel();

      // A fresh Timer is needed each time because a cancelled Timer rejects new tasks.
      Timer timer = new Timer();

      this.debounceTimers.put(uri, timer);
      timer.schedule(new LspJaldeRiaEngineTask(this, uri, text), delay);
   }

   public void runDiagnostics(String uri, String text)
   {
      StringWriter sw = new StringWriter();

      // compile the doc

      Rexx options = Rexx.toRexx("-compact -verbose0 -noconsole -nocompile -nokeep -nocolor");

      // make the args strings

      Rexx wordCount = options.words();
      // One slot per option word plus one for the file path: the six option words give an array of
      // seven, with the path at index 6.
      String[] compilerArgs = new String[wordCount.OpAdd(null, LspJaldeRiaEngine.ONE).toint()];

      // word is 1-based, hence index + 1 for array slot index.
      for (int index = 0, limit = wordCount.OpSub(null, LspJaldeRiaEngine.ONE).toint(); index <= limit; index++)
         compilerArgs[index] = new String(Rexx.tochararray(options.word(new Rexx(index + 1))));
      compilerArgs[wordCount.toint()] = this.getFileNameFromURI(uri);

      synchronized (this.lock)
      {
         // Null text compiles the file from its path; otherwise the buffer text is passed as the
         // single source alongside the same path.
         if (text == null)
            this.main2(compilerArgs, new PrintWriter(sw, true));
         else
         {
            String[] sources = new String[1];
            sources[0] = text;
            this.main2(compilerArgs, sources, new PrintWriter(sw, true));
         }
      }

      String msgs = sw.toString();

      this.parseDiagnosticsAndSend(uri, msgs);
   }

   public void runDocumentSymbols(String uri,Object id)
   {
      StringWriter sw = new StringWriter();

      // compile the doc

      Rexx options = Rexx.toRexx("-compact -verbose0 -noconsole -nocompile -nokeep -nocolor -aslspserver");

      // make the args strings

      Rexx wordCount = options.words();
      // The extra -aslspserver word makes seven options, so the array holds eight and the path
      // goes at index 7.
      String[] compilerArgs = new String[wordCount.OpAdd(null, LspJaldeRiaEngine.ONE).toint()];

      for (int index = 0, limit = wordCount.OpSub(null, LspJaldeRiaEngine.ONE).toint(); index <= limit; index++)
         compilerArgs[index] = new String(Rexx.tochararray(options.word(new Rexx(index + 1))));
      compilerArgs[wordCount.toint()] = this.getFileNameFromURI(uri);

      synchronized (this.lock)
      {
         this.main2(compilerArgs, new PrintWriter(sw, true));
      }

      // Sent as a response carrying the request id, unlike diagnostics, which go out as a
      // notification.
      this.parseDocumentSymbolsAndSend(id, sw.toString());
   }

   private void parseDocumentSymbolsAndSend(Object id, String msgs)
   {
      Rexx line = null;

      BufferedReader br = new BufferedReader(new StringReader(msgs));

      JSONObject response = new JSONObject();

      response.put("jsonrpc", "2.0");
      response.put("id", id);


      JSONArray symbols = new JSONArray();

      try
      {
         // Only lines starting with '{' are kept, each parsed as one symbol object; other compiler
         // output is skipped.
         while ((line = Rexx.toRexx(br.readLine())) != null)
            if (line.substr(LspJaldeRiaEngine.ONE, LspJaldeRiaEngine.ONE).OpEq(null, LspJaldeRiaEngine.OPEN_BRACE))
               symbols.put(new JSONObject(line.toString()));
      }
      catch (IOException ex)
      {
      }

      response.put("result", symbols);

      if ((new Rexx(this.transport.logLsp)).toboolean())
         this.transport.log(Rexx.toRexx(response.toString()));
      this.transport.sendResponse(response.toString());
   }

   private void parseDiagnosticsAndSend(String uri, String msgs)
   {
      int severity = 0;
      Rexx line = null;
      Rexx msgTxt = null;
      Rexx lineNo = null;
      Rexx col = null;
      Rexx len = null;
      Rexx kind = null;

      BufferedReader br = new BufferedReader(new StringReader(msgs));

      JSONObject response = new JSONObject();

      response.put("jsonrpc", "2.0");
      response.put("method", "textDocument/publishDiagnostics");

      JSONObject params = new JSONObject();

      params.put("uri", uri);

      JSONArray diagnostics = new JSONArray();

      try
      {
         while ((line = Rexx.toRexx(br.readLine())) != null)
            if (line.substr(LspJaldeRiaEngine.ONE, LspJaldeRiaEngine.ONE).OpEq(null, LspJaldeRiaEngine.OPEN_BRACKET))
            {
               // [so line:col:re:error
               Rexx[] terms = new Rexx[6];

               // Fills terms from the message template; terms[0] is not used below.
               RexxParse.parse(line, MESSAGE_TEMPLATE, terms);
               lineNo = terms[1];
               col = terms[2];
               len = terms[3];
               kind = terms[4];
               msgTxt = terms[5];
               // Maps compiler message kinds to LSP severities: errors and severe errors 1,
               // warnings 2, information 3, anything else 4.
               if (kind.OpEq(null, LspJaldeRiaEngine.ERROR_PREFIX))
                  severity = 1;
               else if (kind.OpEq(null, LspJaldeRiaEngine.WARNING_PREFIX))
                  severity = 2;
               else if (kind.OpEq(null, Rexx.toRexx("Severe Error:")))
                  severity = 1;
               else if (kind.OpEq(null, Rexx.toRexx("Information:")))
                  severity = 3;
               else
                  severity = 4;

               JSONObject diag = new JSONObject();

               diag.put("severity", severity);
               diag.put("message", msgTxt);
               diag.put("source", "JaldeRia");

               JSONObject range = new JSONObject();

               range.put("start", new JSONObject().put("line", lineNo.OpSub(null, LspJaldeRiaEngine.ONE).toint()).put("character", col.OpSub(null, LspJaldeRiaEngine.ONE).toint()));
               range.put("end", new JSONObject().put("line", lineNo.OpSub(null, LspJaldeRiaEngine.ONE).toint()).put("character", col.OpAdd(null, len).OpSub(null, LspJaldeRiaEngine.ONE).toint()));

               diag.put("range", range);

               diagnostics.put(diag);
            }
      }
      catch (IOException ex)
      {
      }

      // An empty array is still sent when no line matched, which clears earlier diagnostics for
      // the URI on the client.
      params.put("diagnostics", diagnostics);

      response.put("params", params);

      this.transport.sendResponse(response.toString());
   }

   public String getFileNameFromURI(String uri)
   {
      try
      {
         URI uriObject = new URI(uri);

         // Paths.get(URI) turns a file URI into a local path string.
         return Paths.get(uriObject).toString();
      }
      catch (URISyntaxException | IllegalArgumentException | FileSystemNotFoundException ex)
      {
         // Malformed, relative or unsupported-scheme URIs yield an empty string instead of an
         // exception.
         return "";
      }
   }

   public void clearDiagnostics(String uri)
   {
      JSONObject response = new JSONObject();

      response.put("jsonrpc", "2.0");
      response.put("method", "textDocument/publishDiagnostics");

      JSONObject params = new JSONObject();

      params.put("uri", uri);
      params.put("diagnostics", new JSONArray());

      response.put("params", params);

      // Publishing an empty list removes the document's diagnostics on the client.
      this.transport.sendResponse(response.toString());

      Timer timer = (Timer) this.debounceTimers.get(uri);

      if (timer != null)
      {
         // Cancels a pending run so diagnostics are not republished for the document after this
         // clear.
         timer.cancel();
         this.debounceTimers.remove(uri);
      }
   }
}
