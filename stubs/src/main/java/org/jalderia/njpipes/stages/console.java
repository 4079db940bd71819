// A replacement for the pipes library's console stage, written for this project: the pipes
// library cannot be had here.
package org.jalderia.njpipes.stages;

import org.jalderia.njpipes.pipes.ThreadQ;
import org.jalderia.njpipes.pipes.stage;

/** console: writes each record as a line to standard output, and copies it to its output. */
public class console extends stage
{
   public void run() throws ThreadQ
   {
      for (String record; (record = this.read(0)) != null;)
      {
         System.out.println(record);
         this.write(0, record);
      }
   }
}
