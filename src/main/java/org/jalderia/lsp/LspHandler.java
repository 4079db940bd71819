/*
 * Dispatches each decoded JSON-RPC message by its method name. Requests that carry an id get
 * answers, and document notifications become work for the engine. Open and change notifications
 * store the latest full text in documentCache and schedule diagnostics. Close drops the text and
 * clears published diagnostics, and symbol requests are forwarded with their id so the engine can
 * answer them. All output goes through the transport shared with the engine.
 */
package org.jalderia.lsp;

import java.util.HashMap;

import jalderia.lang.Rexx;

import org.json.JSONObject;

public class LspHandler
{
   private static final String ID = "id";

   /**
    * Maps a document URI to its latest full text.
    */
   public HashMap documentCache = new HashMap();

   public LspTransport transport;

   public LspJaldeRiaEngine engine;

   public LspHandler(LspTransport transport)
   {
      this.transport = transport;
      this.engine = new LspJaldeRiaEngine(transport);
   }

   public void processMessage(String message)
   {
      // JSON parse exceptions from org.json are unchecked and not caught here, so they propagate
      // out through start's read loop.
      JSONObject json = new JSONObject(message);
      // optString gives an empty string when method is absent, so such messages fall through to
      // the Unhandled branch.
      String method = json.optString("method");
      JSONObject paramsObj = json.optJSONObject("params");

      if ((new Rexx(this.transport.logLsp)).toboolean())
         this.transport.log(Rexx.toRexx("Handling " + method));

      if (method.equals("initialize"))
      {
         this.handleInitialize(json.opt(ID));
      }
      else if (method.equals("textDocument/didOpen"))
      {
         JSONObject textDocument = paramsObj.getJSONObject("textDocument");
         String uri = textDocument.getString("uri");
         String text = textDocument.getString("text");
         this.documentCache.put(uri, text);
         // The explicit 100 ms delay bypasses the configured debounce, so a newly opened file gets
         // diagnostics even with --onChange=off.
         this.engine.scheduleDiagnostics(uri, text, 100); // to force timer behavior
      }
      else if (method.equals("textDocument/didClose"))
      {
         String uri = paramsObj.getJSONObject("textDocument").getString("uri");
         this.documentCache.remove(uri);
         this.engine.clearDiagnostics(uri);
      }
      else if (method.equals("textDocument/didChange"))
      {
         String uri = paramsObj.getJSONObject("textDocument").getString("uri");
         // Reading only the first change is enough because initialize advertises full sync, so
         // each change carries the whole document.
         String text = paramsObj.getJSONArray("contentChanges").getJSONObject(0).getString("text");
         this.documentCache.put(uri, text);
         // Uses the configured debounce: rapid edits keep cancelling the pending run, and nothing
         // is scheduled when the delay is 0.
         this.engine.scheduleDiagnostics(uri, text);
      }
      else if (method.equals("textDocument/didSave"))
      {
         String uri = paramsObj.getJSONObject("textDocument").getString("uri");
         // Null text makes the engine compile the file on disk named by the URI instead of an
         // in-memory buffer.
         this.engine.scheduleDiagnostics(uri, null, 100); // to force timer behavior
      }
      else if (method.equals("textDocument/documentSymbol"))
      {
         Object msgId = json.opt(ID);
         String uri = paramsObj.getJSONObject("textDocument").getString("uri");
         this.engine.runDocumentSymbols(uri, msgId);
      }
      else if (method.equals("shutdown"))
      {
         this.handleShutdown(json.opt(ID));
      }
      else if (method.equals("exit"))
      {
         // Ends the JVM at once without closing the transport.
         System.exit(0);
      }
      else if ((new Rexx(this.transport.logLsp)).toboolean())
         this.transport.log(Rexx.toRexx("Unhandled " + method));
   }

   public void handleInitialize(Object msgId)
   {
      JSONObject response = new JSONObject().put("jsonrpc", "2.0").put(ID, msgId);

      JSONObject capabilities = new JSONObject();

      capabilities.put("textDocumentSync", 1); // 1: full, 2: incremental

      JSONObject symbolProvider = new JSONObject();

      // An empty object is enough to advertise document symbol support.
      capabilities.put("documentSymbolProvider", symbolProvider);

      response.put("result", new JSONObject().put("capabilities", capabilities));

      this.transport.sendResponse(response.toString());

      if ((new Rexx(this.transport.logLsp)).toboolean())
         this.transport.log(Rexx.toRexx("-- Initialize -> " + response.toString(3)));
   }

   public void handleShutdown(Object msgId)
   {
      JSONObject response = new JSONObject();

      response.put("jsonrpc", "2.0");
      response.put(ID, msgId);
      // JSONObject.NULL is needed because putting a Java null removes the key, while the reply
      // must carry result: null.
      response.put("result", JSONObject.NULL);
      this.transport.sendResponse(response.toString());

      if ((new Rexx(this.transport.logLsp)).toboolean())
         this.transport.log(Rexx.toRexx("-- Shutdown -> " + response.toString(3)));
   }
}
