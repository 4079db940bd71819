// A plain stand-in for the JaldeRia compiler, written for this project: the compiler is not in the
// tree and is a whole compiler. It compiles nothing; it checks a program's quotes and the nesting
// of do, loop, select and end, and lists its classes and methods, with just the members called.
package org.jalderia.process;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Iterator;

import org.json.JSONObject;

public class JaldeRiaC
{
   public JaldeRiaC()
   {
   }

   /**
    * Checks the program file named by the last argument.
    */
   public void main2(String[] args, PrintWriter out)
   {
      String file = args[args.length - 1];
      String source;
      try
      {
         source = Files.readString(Paths.get(file));
      }
      catch (IOException e)
      {
         out.println("[" + file + " 1:1:1] Error: cannot read the file: " + e);
         return;
      }
      this.main2(args, new String[] { source }, out);
   }

   /**
    * Checks the program text in sources[0]; the last argument names it. The options -compact
    * -verbose0 -noconsole -nocompile -nokeep -nocolor change nothing; with -aslspserver it writes
    * the program's classes and methods as LSP DocumentSymbols, one JSON object a line, instead of
    * its errors.
    */
   public void main2(String[] args, String[] sources, PrintWriter out)
   {
      String file = args[args.length - 1];
      boolean symbols = false;
      for (int i = 0; i < args.length - 1; i++)
         symbols |= args[i].equalsIgnoreCase("-aslspserver");
      String[] lines = sources[0].split("\r?\n", -1);
      ArrayDeque<int[]> open = new ArrayDeque<>(); // line, column and length of each open block
      int comment = 0; // the depth of /* */ comments
      for (int l = 0; l < lines.length; l++)
      {
         String line = lines[l];
         boolean clauseStart = true;
         String keyword = null; // class or method, waiting for its name
         int i = 0;
         while (i < line.length())
         {
            char c = line.charAt(i);
            if (comment > 0)
            {
               int step = line.startsWith("*/", i) ? -1 : line.startsWith("/*", i) ? 1 : 0;
               comment += step;
               i += step == 0 ? 1 : 2;
            }
            else if (line.startsWith("--", i))
               break;
            else if (line.startsWith("/*", i))
            {
               comment++;
               i += 2;
            }
            else if (c == ' ' || c == '\t')
               i++;
            else if (c == '"' || c == '\'')
            {
               int end = i + 1;
               while (end < line.length() && line.charAt(end) != c)
                  end += line.charAt(end) == '\\' ? 2 : 1;
               if (end >= line.length())
               {
                  if (!symbols)
                     error(out, file, l, i, line.length() - i, "the string is not closed on its line");
                  break;
               }
               i = end + 1;
               clauseStart = false;
            }
            else if (isSymbolChar(c))
            {
               int end = i;
               while (end < line.length() && isSymbolChar(line.charAt(end)))
                  end++;
               String word = line.substring(i, end).toLowerCase();
               if (keyword != null && symbols)
                  out.println(symbol(line.substring(i, end), keyword.equals("class") ? 5 : 6, l, line.length(), i, end));
               keyword = clauseStart && (word.equals("class") || word.equals("method")) ? word : null;
               if (clauseStart && (word.equals("do") || word.equals("loop") || word.equals("select")))
                  open.push(new int[] { l, i, word.length() });
               else if (clauseStart && word.equals("end"))
               {
                  if (open.isEmpty() && !symbols)
                     error(out, file, l, i, 3, "end has no do, loop or select to close");
                  open.poll();
               }
               clauseStart = word.equals("then") || word.equals("else") || word.equals("otherwise");
               i = end;
            }
            else
            {
               clauseStart = c == ';';
               keyword = null;
               i++;
            }
         }
      }
      if (!symbols)
         for (Iterator<int[]> it = open.descendingIterator(); it.hasNext();)
         {
            int[] block = it.next();
            error(out, file, block[0], block[1], block[2], lines[block[0]].substring(block[1], block[1] + block[2]) + " is not closed by an end");
         }
   }

   private static boolean isSymbolChar(char c)
   {
      return Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '$';
   }

   private static void error(PrintWriter out, String file, int line, int col, int len, String message)
   {
      out.println("[" + file + " " + (line + 1) + ":" + (col + 1) + ":" + len + "] Error: " + message);
   }

   private static String symbol(String name, int kind, int line, int lineEnd, int nameStart, int nameEnd)
   {
      return new JSONObject()
         .put("name", name)
         .put("kind", kind)
         .put("range", range(line, 0, lineEnd))
         .put("selectionRange", range(line, nameStart, nameEnd))
         .toString();
   }

   private static JSONObject range(int line, int start, int end)
   {
      return new JSONObject()
         .put("start", new JSONObject().put("line", line).put("character", start))
         .put("end", new JSONObject().put("line", line).put("character", end));
   }
}
