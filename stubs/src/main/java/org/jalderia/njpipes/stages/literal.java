// A replacement for the pipes library's literal stage, written for this project: the pipes
// library cannot be had here.
package org.jalderia.njpipes.stages;

import org.jalderia.njpipes.pipes.ThreadQ;
import org.jalderia.njpipes.pipes.stage;

/** literal string: writes its argument as one record, then copies its input to its output. */
public class literal extends stage
{
   public void run() throws ThreadQ
   {
      this.write(0, this.arg());
      for (String record; (record = this.read(0)) != null;)
         this.write(0, record);
   }
}
