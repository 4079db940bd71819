// A replacement for the pipes library's split stage, written for this project: the pipes library
// cannot be had here.
package org.jalderia.njpipes.stages;

import org.jalderia.njpipes.pipes.ThreadQ;
import org.jalderia.njpipes.pipes.stage;

/** split [c]: writes the pieces of each record split at blanks, or at the character given. */
public class split extends stage
{
   public void run() throws ThreadQ
   {
      String at = this.arg().trim();
      char c = at.isEmpty() ? ' ' : at.charAt(0);
      for (String record; (record = this.read(0)) != null;)
         for (String piece : record.split(java.util.regex.Pattern.quote(String.valueOf(c))))
            if (!piece.isEmpty())
               this.write(0, piece);
   }
}
