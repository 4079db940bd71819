// A replacement for the pipes library's compare stage, written for this project: the pipes
// library cannot be had here.
package org.jalderia.njpipes.stages;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalderia.njpipes.pipes.ThreadQ;
import org.jalderia.njpipes.pipes.stage;

/**
 * compare: reads its primary and secondary input streams a record at a time and writes one line
 * for the outcome: equal, notequal, less (the primary ended first) or more (the secondary ended
 * first). Its argument gives each line as a delimited string, such as equal /OK/, in which \c
 * stands for the record where the streams part, \b for the first character that differs, and
 * \p and \s for the records read on the primary and on the secondary stream.
 */
public class compare extends stage
{
   private static final Pattern OUTCOME = Pattern.compile("(\\w+)\\s+(\\S)(.*?)\\2");

   public void run() throws ThreadQ
   {
      HashMap<String, String> lines = new HashMap<>();
      Matcher m = OUTCOME.matcher(this.arg());
      while (m.find())
         lines.put(m.group(1).toLowerCase(), m.group(3));
      int primary = 0;
      int secondary = 0;
      String outcome;
      int differs = 0;
      while (true)
      {
         String p = this.read(0);
         String s = this.read(1);
         primary += p == null ? 0 : 1;
         secondary += s == null ? 0 : 1;
         if (p == null || s == null)
         {
            outcome = p == s ? "equal" : p == null ? "less" : "more";
            break;
         }
         if (!p.equals(s))
         {
            outcome = "notequal";
            while (differs < Math.min(p.length(), s.length()) && p.charAt(differs) == s.charAt(differs))
               differs++;
            differs++;
            break;
         }
      }
      String line = lines.get(outcome);
      if (line != null)
         this.write(0, line.replace("\\c", String.valueOf(Math.max(primary, secondary)))
            .replace("\\b", String.valueOf(differs))
            .replace("\\p", String.valueOf(primary))
            .replace("\\s", String.valueOf(secondary)));
   }
}
