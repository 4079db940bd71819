// A replacement for the pipes library's abbrev stage, written for this project: the pipes library
// cannot be had here.
package org.jalderia.njpipes.stages;

import org.jalderia.njpipes.pipes.ThreadQ;
import org.jalderia.njpipes.pipes.stage;

/**
 * abbrev word [n]: passes a record whose first word is an abbreviation of word at least n
 * characters long, and drops the others.
 */
public class abbrev extends stage
{
   public void run() throws ThreadQ
   {
      String[] args = this.arg().trim().split(" +");
      String word = args[0];
      int min = args.length > 1 ? Integer.parseInt(args[1]) : 0;
      for (String record; (record = this.read(0)) != null;)
      {
         String first = record.trim().split(" +")[0];
         if (first.length() >= min && word.startsWith(first))
            this.write(0, record);
      }
   }
}
