package org.peltator.extra.workpad;

import java.util.Hashtable;

import jalderia.lang.Rexx;

/**
 * The rules that Parser.rewrite passes each clause through; the caller of rewrite hands it in.
 */
public interface RuleSet
{
   /**
    * @param clause a clause of the parsed code
    * @param usedRules gets each Rule used as a key
    * @return the rewritten clause
    */
   Rexx rewrite(Rexx clause, Hashtable usedRules);
}
