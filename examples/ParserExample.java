// The Parser library's example: parses the JaldeRia file named, prints its clauses and its
// dangling variables, then rewrites it with a small rule set of its own and prints the result.
// Run it after the build as: java -cp target/classes examples/ParserExample.java FILE
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

import jalderia.lang.Rexx;

import org.peltator.extra.workpad.Parser;
import org.peltator.extra.workpad.Rule;
import org.peltator.extra.workpad.RuleSet;

public class ParserExample
{
   /** Times the program: say clauses are counted, and the time is printed at the end. */
   static class TimingRule implements Rule, RuleSet
   {
      /**
       * Emitted once, before the rewritten clauses, when this rule was used at least once.
       */
      public Rexx introduce()
      {
         return Rexx.toRexx("started = System.currentTimeMillis(); says = 0;");
      }

      /**
       * Emitted in the finally part, after all rewritten clauses.
       */
      public Rexx conclude()
      {
         return Rexx.toRexx("say says 'says in' System.currentTimeMillis() - started 'ms';");
      }

      @SuppressWarnings("unchecked")
      public Rexx rewrite(Rexx clause, Hashtable usedRules)
      {
         // Only clauses whose first word is say are changed; all others come back as they were.
         if (!clause.word(new Rexx(1)).OpEq(null, Rexx.toRexx("say")))
            return clause;
         // Recording itself in usedRules is what makes Parser.rewrite emit the introduce and
         // conclude code.
         usedRules.put(this, this);
         return Rexx.toRexx("says = says + 1; ").OpCc(null, clause);
      }
   }

   public static void main(String[] args) throws Exception
   {
      Parser parser = new Parser();
      // A failed parse still leaves the clauses read up to the error, followed by the unparsed
      // rest as one clause.
      boolean parsed = parser.parse(Rexx.toRexx(Files.readString(Paths.get(args[0]))));
      System.out.println(parsed ? "Clauses:" : "Clauses (parsed up to an error):");
      for (Object clause : parser.getClauses())
         System.out.println("  " + clause);
      System.out.println("Dangling variables: " + parser.getDandlingVars());
      // getClauses is read again because rewrite replaces the clause Vector rather than editing
      // it.
      parser.rewrite(new TimingRule());
      System.out.println("Rewritten:");
      for (Object clause : parser.getClauses())
         System.out.println("  " + clause);
   }
}
