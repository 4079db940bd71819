/*
 * Checks how the workpad Parser splits code into clauses that each end in a semicolon, which
 * dangling variables it collects, how comments, continued lines, quotes and brackets affect the
 * split, and how rewrite wraps the clauses with the rules that are used.
 */
package org.peltator.extra.workpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jalderia.lang.Rexx;

import org.junit.Test;

public class ParserTest
{
   private final Parser parser = new Parser();

   private static Rexx code(String... lines)
   {
      return Rexx.toRexx(String.join(System.lineSeparator(), lines));
   }

   private List<String> clauses()
   {
      List<String> clauses = new ArrayList<>();
      for (Object clause : this.parser.getClauses())
         clauses.add(clause.toString());
      return clauses;
   }

   private List<String> dandlingVars()
   {
      // The value is stripped first so that the split on runs of blanks gives no empty leading
      // entry. An empty value would still give one empty string.
      return Arrays.asList(this.parser.getDandlingVars().strip().toString().split(" +"));
   }

   @Test
   public void parseSplitsClausesAndCollectsDandlingVars()
   {
      assertTrue(this.parser.parse(code(
         "",
         "a = 1",
         "parse arg first second .",
         "loop i = 1 to a",
         "  if i = 2 then say 'two'",
         "end",
         "class Greeter",
         "  method greet",
         "    b = 2")));
      // The then of an if starts a clause of its own, and so does the instruction after it. b, set
      // after class Greeter, is not collected, and the template's dot names no variable.
      assertEquals(Arrays.asList("a = 1;", "parse arg first second .;", "loop i = 1 to a;", "if i = 2;", "then;",
         "say 'two';", "end;", "class Greeter;", "method greet;", "b = 2;"), this.clauses());
      assertEquals(Arrays.asList("a", "first", "second", "i"), this.dandlingVars());
   }

   @Test
   public void parseDropsCommentsAndJoinsContinuedLines()
   {
      assertTrue(this.parser.parse(code(
         "/* a block comment /* nested */",
         "   over lines */ x = 1 -- trailing",
         "say \"--; not a comment\" -- but this is",
         "w = 0 -- set \"w\" /* once",
         "y = 'it\\'s' ; z=x + -",
         "  2",
         "when f(a, \"then\") then nop")));
      assertEquals(Arrays.asList("x = 1;", "say \"--; not a comment\";", "w = 0;", "y = 'it\\'s' ;", "z=x +   2;",
         "when f(a, \"then\");", "then;", "nop;"), this.clauses());
      assertEquals(Arrays.asList("x", "w", "y", "z"), this.dandlingVars());
   }

   @Test
   public void parseFindsTheEndOfBracketedExpressions()
   {
      assertTrue(this.parser.parse(code("parse (x[1] y) i j", "if (a = 1 then say a", "b = 2")));
      // An unclosed bracket runs to the end of its line, so then stays inside the if clause.
      assertEquals(Arrays.asList("parse (x[1] y) i j;", "if (a = 1 then say a;", "b = 2;"), this.clauses());
      assertEquals(Arrays.asList("i", "j", "b"), this.dandlingVars());
   }

   @Test
   public void parseKeepsTheRestAfterAnUnmatchedQuote()
   {
      assertFalse(this.parser.parse(code("a = 1", "say \"open", "b = 2")));
      // Everything from the unclosed quote on is kept as one entry, each line ending with a
      // semicolon, and no variables are reported, not even a.
      assertEquals(Arrays.asList("a = 1;", String.join(System.lineSeparator(), "say \"open;", "b = 2;", "")), this.clauses());
      assertEquals("", this.parser.getDandlingVars().toString());

      // before a comment marker, the quote stops the comments' removal: the whole code is kept
      Rexx commented = code("a = 1", "say \"open -- x");
      assertFalse(this.parser.parse(commented));
      assertEquals(Arrays.asList(commented.toString()), this.clauses());
   }

   @Test
   public void rewriteWrapsTheClausesWithTheRulesUsed()
   {
      Rule rule = new Rule()
      {
         public Rexx introduce()
         {
            return Rexx.toRexx("count = 0;");
         }

         public Rexx conclude()
         {
            return Rexx.toRexx("say count;");
         }
      };
      this.parser.parse(code("say 'a'", "x = 1"));
      this.parser.rewrite((clause, usedRules) ->
      {
         if (!clause.word(new Rexx(1)).OpEq(null, Rexx.toRexx("say")))
            return clause;
         usedRules.put(rule, rule);
         return Rexx.toRexx("count = count + 1; ").OpCc(null, clause);
      });
      // introduce clauses follow do, and conclude clauses follow finally.
      assertEquals(Arrays.asList("do;", "count = 0;", "count = count + 1; say 'a';", "x = 1;", "finally;", "say count;",
         "end;"), this.clauses());
      // When no rule is marked as used, rewrite adds no wrapper.
      this.parser.rewrite((clause, usedRules) -> clause);
      assertEquals(Arrays.asList("do;", "count = 0;", "count = count + 1; say 'a';", "x = 1;", "finally;", "say count;",
         "end;"), this.clauses());
   }

   @Test
   public void reflowJoinsContinuedLines()
   {
      assertEquals("x = a +   b", this.parser.reflow(code("x = a + -", "  b")).toString());
   }
}
