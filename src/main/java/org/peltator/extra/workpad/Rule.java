package org.peltator.extra.workpad;

import jalderia.lang.Rexx;

/**
 * A rule of a RuleSet. Parser.rewrite puts the clauses of each rule used around the rewritten code.
 */
public interface Rule
{
   /** @return the clause that goes before the rewritten clauses */
   Rexx introduce();

   /** @return the clause that goes in the finally part, after the rewritten clauses */
   Rexx conclude();
}
