// A replacement for the JaldeRia runtime's RexxParse class, written for this project: the
// language's runtime library cannot be had here. It holds only the member that the project calls.
package jalderia.lang;

/**
 * The REXX PARSE instruction, run on a compiled template: a list of segments ended by '\0'. A
 * segment is its end pattern, '\n', the count of its targets, then each target's index in vars.
 * Patterns: '\001' the end of the source; '\002', a count n and n chars, a literal string;
 * '\006' and an index, the string that that variable holds before the call.
 */
public class RexxParse
{
   public static void parse(Rexx source, char[] template, Rexx[] vars)
   {
      String text = source.toString();
      Rexx[] before = vars.clone();
      int cursor = 0;
      int i = 0;
      while (template[i] != '\0')
      {
         String pattern = null;
         char kind = template[i++];
         if (kind == '\002')
         {
            int n = template[i++];
            pattern = new String(template, i, n);
            i += n;
         }
         else if (kind == '\006')
            pattern = before[template[i++]].toString();
         i++; // the '\n' after the pattern
         int found = pattern == null || pattern.isEmpty() ? -1 : text.indexOf(pattern, cursor);
         int end = found < 0 ? text.length() : found;
         String piece = cursor < end ? text.substring(cursor, end) : "";
         int count = template[i++];
         for (int t = 0; t < count; t++)
         {
            int target = template[i++];
            if (t == count - 1)
               vars[target] = new Rexx(piece);
            else
            {
               // each target but the last takes the next word and the one blank after it
               int start = 0;
               while (start < piece.length() && piece.charAt(start) == ' ')
                  start++;
               int stop = piece.indexOf(' ', start);
               if (stop < 0)
                  stop = piece.length();
               vars[target] = new Rexx(piece.substring(start, stop));
               piece = stop < piece.length() ? piece.substring(stop + 1) : "";
            }
         }
         cursor = found < 0 ? text.length() : found + pattern.length();
      }
   }
}
