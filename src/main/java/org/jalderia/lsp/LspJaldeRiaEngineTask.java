/*
 * Timer task that, once its delay expires, runs diagnostics on the Timer's thread for the URI and
 * text captured when it was scheduled.
 */
package org.jalderia.lsp;

import java.util.TimerTask;

class LspJaldeRiaEngineTask extends TimerTask
{
   private static final String SOURCE_FILE = "LspJaldeRiaEngine.nrx";

   private LspJaldeRiaEngine parent;

   private String uri;

   private String text;

   public LspJaldeRiaEngineTask(LspJaldeRiaEngine parent, String uri, String text)
   {
      this.parent = parent;
      this.uri = uri;
      this.text = text;
   }

   public void run()
   {
      this.parent.runDiagnostics(this.uri, this.text);
   }
}
