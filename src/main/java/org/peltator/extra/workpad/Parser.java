package org.peltator.extra.workpad;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jalderia.lang.NoOtherwiseException;
import jalderia.lang.Rexx;
import jalderia.lang.RexxIO;
import jalderia.lang.RexxParse;

/**
 * This class is a simple parser for JaldeRia programs.
 */
public class Parser {

private static final    Rexx EMPTY                  = Rexx.toRexx("");
private static final    Rexx ONE                    = new Rexx(1);
private static final    char[] PARSE_LINE           = {'\006','\001','\n','\001','\000','\001','\n','\001','\002','\000'};
private static final    Rexx DASH                   = new Rexx('-');
private static final    Rexx OPEN_BRACKET           = new Rexx('[');
private static final    Rexx CLOSE_BRACKET          = new Rexx(']');
private static final    Rexx SEMICOLON              = new Rexx(';');
private static final    Rexx METHOD                 = Rexx.toRexx("method");
private static final    Rexx CLASS                  = Rexx.toRexx("class");
private static final    Rexx PARSE                  = Rexx.toRexx("parse");
private static final    Rexx LOOP                   = Rexx.toRexx("loop");
private static final    Rexx EQUALS                 = new Rexx('=');
private static final    Rexx MESSAGE_MIDDLE         = Rexx.toRexx("] (");
private static final    Rexx CLOSE_PAREN            = new Rexx(')');
private static final    Rexx IF                     = Rexx.toRexx("if");
private static final    Rexx WHEN                   = Rexx.toRexx("when");
private static final    Rexx THEN                   = Rexx.toRexx("then");
private static final    Rexx ELSE                   = Rexx.toRexx("else");
private static final    Rexx OTHERWISE              = Rexx.toRexx("otherwise");
private static final    Rexx FINALLY                = Rexx.toRexx("finally");
private static final    Rexx THEN_WITH_SEMI         = Rexx.toRexx("then;");
private static final    Rexx TWO                    = new Rexx(2);
private static final    Rexx DOUBLE_QUOTE           = new Rexx('"');
private static final    Rexx SINGLE_QUOTE           = new Rexx('\'');
private static final    Rexx OPEN_PAREN             = new Rexx('(');
private static final    Rexx ZERO                   = new Rexx(0);
private static final    Rexx LINE_COMMENT           = Rexx.toRexx("--");
private static final    char[] PARSE_TOKEN          = {'\001','\n','\002','\000','\001','\000'};
private static final    char[] ASSIGN_TEMPLATE      = {'\002','\001','=','\n','\001','\000','\001','\n','\001','\001','\000'};
private static final    Rexx PROTECT                = Rexx.toRexx("protect");
private static final    Rexx LABEL                  = Rexx.toRexx("label");
private static final    Rexx SPACE                  = new Rexx(' ');
private static final    Rexx DOT                    = new Rexx('.');

private static final    String SOURCE_FILE = "Parser.nrx";

/**
 * Variables assigned outside of any method or class.
 */
protected       Rexx free;
/**
 * Holds one Rexx per clause. rewrite swaps in a new Vector rather than editing this one.
 */
protected       Vector clauses;
protected       Hashtable usedRules;

protected  boolean verbose;

/**
 * Line breaks are recognised only as this platform line separator.
 */
private static Rexx nl = Rexx.toRexx(System.getProperty("line.separator"));

    public Parser() {
        clauses = new Vector();
        usedRules = new Hashtable();
        }


    
    /**
     * @return the variables assigned outside of any method or class
     */
      public  Rexx getDandlingVars()
    {
        return free;
    }

    /**
     * @return the parsed clauses
     */
      public  Vector getClauses()
    {
        return clauses;
    }

      public  void rewrite()
    {
        rewrite(null);
        }


    
    /**
     * @param rs the rules to apply; nothing happens when null
     */
      public  void rewrite(RuleSet rs)
    {
        if (rs == null)
            {return;}
        Vector cl = new Vector();
        usedRules.clear();
        // first pass collects the rules that are used
        int count = clauses.size();
        int i = 0;
        // The results of this pass are discarded. It runs only so that usedRules holds every rule
        // before any introduce code is emitted.
        while (count > 0)
            {
                Rexx l = (Rexx)clauses.elementAt(i);
                if (l != null)
                    {rs.rewrite(l, usedRules);}
                count--;
                i++;}
        if (!usedRules.isEmpty())
            {
                // The rewritten clauses are wrapped in do; ... finally; ... end; so the conclude
                // code of each used rule sits in the finally part.
                cl.addElement(Rexx.toRexx("do;"));
                int k = 0;
                int size = usedRules.size();
                Object[] oa = new Object[size];
                // Keys are copied while holding the table's lock so the enumeration matches the
                // size read above. Rules are then emitted from the last key to the first.
                synchronized (usedRules)
                    {
                        Enumeration e = usedRules.keys();
                        while (k != size)
                            {
                                oa[k] = e.nextElement();
                                k++;}}
                int j = size;
                while (--j >= 0)
                    {cl.addElement(((Rule)oa[j]).introduce());}}
        i = 0;
        count = clauses.size();
        while (count > 0)
            {
                Rexx l = (Rexx)clauses.elementAt(i);
                if (l != null)
                    {
                        Object r = rs.rewrite(l, usedRules);
                        cl.addElement(r);}
                count--;
                i++;}
        if (usedRules.isEmpty() == false)
            {
                cl.addElement(Rexx.toRexx("finally;"));
                int k = 0;
                int size = usedRules.size();
                Object[] oa = new Object[size];
                synchronized (usedRules)
                    {
                        Enumeration e = usedRules.keys();
                        while (k != size)
                            {
                                oa[k] = e.nextElement();
                                k++;}}
                int j = size;
                // conclude is called in the same key order as introduce was.
                while (--j >= 0)
                    {cl.addElement(((Rule)oa[j]).conclude());}
                cl.addElement(Rexx.toRexx("end;"));}
        // clauses is replaced only after both passes, so a RuleSet that throws leaves the earlier
        // clauses in place.
        clauses = cl;
        }


    
    /**
     * @param code JaldeRia code
     * @return true if the code was parsed without error
     */
      public  boolean parse(Rexx code)
    {
        boolean allow_free = true;
        // Both results are reset so they reflect only this code.
        clauses.removeAllElements();
        free = EMPTY;
        
        Rexx nllen = nl.length();
        try
            {
                // an unmatched quote before a comment marker fails here, and is handled as below
                code = removeComments(code);
                // skip leading empty lines
                Rexx io = ONE;
                // Positions are 1-based, and each line separator found exactly at io moves io past it.
                // With "\n\nx;" io goes 1, 2, 3 and the code becomes "x;".
                while (code.pos(nl, io).OpEq(null, io))
                    {io = io.OpAdd(null, nllen);}
                code = code.substr(io);

                while (code.OpNotEq(null, EMPTY))
                    {
                        
                        Rexx line = getClause(code);
                        // Resume right after the clause, then skip blank lines as above.
                        io = line.length().OpAdd(null, ONE);
                        while (code.pos(nl, io).OpEq(null, io))
                            {io = io.OpAdd(null, nllen);}
                        code = code.substr(io);
                        Rexx l = EMPTY;
                        while (line.OpNotEq(null, EMPTY))
                            {
                                Rexx[] parts = new Rexx[3];
                                parts[1] = nl;
                                RexxParse.parse(line, PARSE_LINE, parts);
                                Rexx n = parts[0];
                                line = parts[2];
                                l = l.OpCc(null, n.strip(new Rexx('t')));
                                // A trailing dash marks a continued line, so the dash is dropped
                                // and the next line is appended directly.
                                if (l.right(ONE).OpEq(null, DASH))
                                    {l = l.left(l.length().OpSub(null, ONE));}}
                        Rexx il = l;
                        if (verbose) {
                            RexxIO.Say(OPEN_BRACKET.OpCc(null, il).OpCc(null, CLOSE_BRACKET));
                        }
                        // Clauses that are only ; are not kept; removeComments produces these from
                        // leading blank lines.
                        if (!il.OpNotEq(null, SEMICOLON))
                            {continue;}
                        clauses.addElement(il.strip());
                        l = il.word(ONE);
                        // method or class followed by a symbol ends the region where free
                        // variables are collected. After it, parse, loop and assignment clauses no
                        // longer add to free.
                        if (new Rexx(l.OpEq(null, METHOD) | l.OpEq(null, CLASS))
                            .OpAnd(null, il.word(TWO).left(ONE).datatype(new Rexx('S'))))
                            {allow_free = false;}
                        else if (allow_free & l.OpEq(null, PARSE))
                            {free = free.OpCcblank(null, doParse(il));}
                        else if (allow_free & l.OpEq(null, LOOP))
                            {free = free.OpCcblank(null, doLoop(il));}
                        else if (new Rexx(allow_free).OpAnd(null, l.datatype(new Rexx('S')))
                            & il.word(TWO).left(ONE).OpEq(null, EQUALS))
                            {free = free.OpCcblank(null, doAssign(il));}
                        else if (allow_free & l.pos(EQUALS).OpGt(null, ONE))
                            {
                                if (l.left(l.pos(EQUALS).OpSub(null, ONE))
                                    .datatype(new Rexx('S')).toboolean())
                                    {free = free.OpCcblank(null, doAssign(il));}}}}
        catch (RuntimeException r)
            {
                if (verbose) {
                    RexxIO.Say(OPEN_BRACKET.OpCc(null, code).OpCc(null, MESSAGE_MIDDLE)
                        .OpCc(null, new Rexx(String.valueOf(r))).OpCc(null, CLOSE_PAREN));
                }
                // On failure the unparsed remainder is kept as one clause and free is cleared.
                // Clauses parsed before the error stay in the list.
                clauses.addElement(code);
                free = EMPTY;
                r.printStackTrace();
                return false;}
        
        return true;}


    /**
     * @param code JaldeRia code
     * @return the lines joined, with continuation dashes removed
     */
    public  Rexx reflow( Rexx code)
    {
        Rexx l = EMPTY;
        while (code.OpNotEq(null, EMPTY))
            {
                Rexx[] parts = new Rexx[3];
                parts[1] = nl;
                RexxParse.parse(code, PARSE_LINE, parts);
                Rexx n = parts[0];
                code = parts[2];
                l = l.OpCc(null, n).strip();
                if (l.right(ONE).OpEq(null, DASH))
                    {l = l.left(l.length().OpSub(null, ONE));}}
        return l;}


    
    /**
     * @param code JaldeRia code
     * @return the first clause, with if/when conditions and then/else/otherwise/finally split off
     */
      public  Rexx getClause( Rexx code)
    {
        Rexx l = getClause2(code);
        Rexx w = l.word(ONE);
        if (!w.OpEq(null, IF) && !w.OpEq(null, WHEN) && !w.OpEq(null, THEN) && !w.OpEq(null, ELSE)
            && !w.OpEq(null, OTHERWISE) && !w.OpEq(null, FINALLY))
            {return l;}
        Rexx c = l.word(TWO).left(ONE);
        // the keyword is not used as a variable
        if (!c.OpEq(null, EQUALS) && !c.OpEq(null, SEMICOLON))
            {
                if (w.OpEq(null, IF) || w.OpEq(null, WHEN))
                    {
                        Rexx pos = l.wordindex(TWO);
                        for (;;)
                            {
                                Rexx s = l.substr(pos);
                                Rexx word0 = s.word(ONE);
                                Rexx sl = word0.left(ONE);
                                Rexx start = pos.OpAdd(null, s.wordindex(ONE)).OpSub(null, ONE);
                                if (word0.OpEq(null, THEN) || word0.OpEq(null, THEN_WITH_SEMI))
                                    {return l.left(start.OpSub(null, TWO)).OpCc(null, SEMICOLON);}
                                if (!sl.OpEq(null, SEMICOLON))
                                    {
                                        // move past any ; inside strings
                                        if (sl.OpEq(null, DOUBLE_QUOTE) || sl.OpEq(null, SINGLE_QUOTE))
                                            {pos = start.OpAdd(null, getLeadingString(l.substr(start)).length());}
                                        // move past any ; inside message expressions
                                        else if (sl.OpEq(null, OPEN_BRACKET) || sl.OpEq(null, OPEN_PAREN))
                                            {pos = start.OpAdd(null, getLeadingExpression(l.substr(start)).length());}
                                        else
                                            {
                                                // jump to the first special character in the word
                                                Rexx sp = word0.verify(
                                                    Rexx.toRexx("([;\"'"), new Rexx('M'));
                                                // A quote or bracket inside the word restarts the
                                                // scan at that character, so the branches above skip
                                                // it as a unit.
                                                if (sp.OpNotEq(null, ZERO))
                                                    {pos = start.OpAdd(null, sp).OpSub(null, ONE);
                                                    continue;}
                                                // otherwise go to the next word
                                                Rexx after = start.OpAdd(null, word0.length());
                                                pos = after.OpAdd(null, l.substr(after).wordindex(ONE)).OpSub(null, ONE);
                                                continue;}
                                        continue;}
                                // Reached only at a ; outside strings and brackets, and that ; is
                                // kept in the clause.
                                return l.left(start);}}
                    if (w.OpEq(null, THEN) || w.OpEq(null, ELSE) || w.OpEq(null, OTHERWISE))
                        {return SPACE.copies(l.wordindex(ONE).OpSub(null, ONE)).OpCc(null, w).OpCc(null, SEMICOLON);}
                    if (w.OpEq(null, FINALLY))
                        {return SPACE.copies(l.wordindex(ONE).OpSub(null, ONE)).OpCc(null, w).OpCc(null, SEMICOLON);}}
            else
                {return l;}
        throw new NoOtherwiseException();
    }

    
    /**
     * @param code JaldeRia code
     * @return the code up to and including the first ; outside of strings
     */
    public  Rexx getClause2(Rexx code)
    {
        // find first ; or opening quote
        Rexx m = code.verify(Rexx.toRexx(";\"'"), new Rexx('M'));
        // if none then it's the entire string 
        if (m.OpEq(null, ZERO))
            {return code;}
        // m is 1-based while charAt is 0-based.
        if (code.charAt(m.OpSub(null, ONE).toint()) == ';')
            {return code.left(m);}
        // skip the string and look further
        Rexx p = code.substr(m);
        Rexx q = getLeadingString(p);
        // The text before the quote and the whole string literal are kept, and the search
        // continues after the string through getClause.
        return code.left(m.OpSub(null, ONE)).OpCc(null, q)
            .OpCc(null, getClause(p.substr(q.length().OpAdd(null, ONE))));}
    
    /**
     * @param code JaldeRia code
     * @return the code without comments, one clause per line
     */
      public  Rexx removeComments(Rexx code)
    {
        Rexx x = null;
        Rexx cleanCode = EMPTY;
        while (code.OpNotEq(null, EMPTY))
            {
                
                Rexx[] parts = new Rexx[3];
                parts[1] = nl;
                RexxParse.parse(code, PARSE_LINE, parts);
                Rexx p = parts[0];
                code = parts[2];
                Rexx m = findComment(p);
                if (m.OpGt(null, ZERO))
                    {
                        // Support JaldeRia single-line comments
                        if (!p.substr(m, TWO).OpEq(null, LINE_COMMENT))
                            {
                                code = p.left(m.OpSub(null, ONE))
                                    .OpCcblank(null, removeBlockComment(
                                        p.substr(m.OpAdd(null, TWO)).OpCc(null, nl).OpCc(null, code)));
                            continue;}
                        p = stripTrailingComment(p);
                    }
                /* end the clause unless the line is continued or already ended */
                x = cleanCode.OpCc(null, p).strip();
                // Every line ends its clause unless it ends in the continuation dash or already
                // ends in ;.
                if (x.right(ONE).OpNotEq(null, DASH) &
                    x.right(ONE).OpNotEq(null, SEMICOLON))
                    {x = x.OpCc(null, SEMICOLON);}
                cleanCode = x.OpCc(null, nl);
            }
        return cleanCode;}

    
    /**
     * @param code a line of JaldeRia code
     * @return the position of the first comment outside of strings, or 0
     */
      public  Rexx findComment( Rexx code)
    {
        Rexx m = code.pos(LINE_COMMENT);
        Rexx nm = code.pos(Rexx.toRexx("/*"));
        if (m.OpEq(null, ZERO) & nm.OpEq(null, ZERO))
            {return ZERO;}
        // if string comes before comment then find next comment
        Rexx p = code.verify(Rexx.toRexx("\"'"), new Rexx('M'));
        if (p.OpGt(null, ZERO) & (nm.OpGt(null, p) | nm.OpEq(null, ZERO)) & (m.OpGt(null, p) | m.OpEq(null, ZERO)))
            {
                Rexx s = code.substr(p);
                Rexx end = p.OpAdd(null, getLeadingString(s).length()).OpSub(null, ONE);
                // A quote before a comment marker may hide it, so the whole string is skipped, the
                // rest is searched and the result is shifted back. For say "--" -- c the string
                // ends at 8 and the remainder " -- c" gives 2, so the result is 10.
                Rexx next = findComment(removeLeadingString(s));
                if (next.OpNotEq(null, ZERO))
                    {return end.OpAdd(null, next);}
                return ZERO;}
        // find first single-line comment 
        if (m.OpNotEq(null, ZERO) & (m.OpLt(null, nm) | nm.OpEq(null, ZERO)))
            {return m;}
        return nm;
    }

    
    /**
     * @param code code starting inside a block comment
     * @return the code after the end of the comment
     */
    public  Rexx removeBlockComment(Rexx code) {
        Rexx bPos = code.pos(Rexx.toRexx("/*"));
        Rexx n = code.pos(Rexx.toRexx("*/"));
        if (n.OpEq(null, ZERO))
            {return EMPTY;}

        // a nested comment opens before this one closes: remove the
        // nested one, then the rest of this one
        if (!bPos.OpEq(null, ZERO) && !n.OpLt(null, bPos))
            {return removeBlockComment(removeBlockComment(code.substr(bPos.OpAdd(null, TWO))));}

        return code.substr(n.OpAdd(null, TWO));}

    
    /**
     * @param code a line of JaldeRia code
     * @return the line without its trailing single-line comment
     */

    public  Rexx stripTrailingComment(Rexx code) {
        try {
            Rexx m = code.pos(LINE_COMMENT);
            if (m.OpEq(null, ZERO))
                return code; 
            Rexx m2 = code.verify(Rexx.toRexx("\"'"), new Rexx('M'));
            if (m.OpLt(null, m2) || m2.OpEq(null, ZERO)) {
                // The comment comes before any quote, so the line is cut there and trailing blanks
                // are dropped.
                return code.left(m.OpSub(null, ONE)).
                        strip(new Rexx('T'));
            }
            /* we've come across a string that precedes the next comment
            so we should skip to the end of the string and strip the 
            rest of the string */
            Rexx p = code.substr(m2);
            Rexx q = getLeadingString(p);
            // A string precedes the "--", so it is kept whole and a comment is stripped from what
            // follows it.
            return code.left(m2.OpSub(null, ONE)).
                    OpCc(null, q).OpCc(null, stripTrailingComment(
                    p.substr(q.length().OpAdd(null, ONE))));
        } catch (NullPointerException e) {
            return EMPTY;
        }
    }

    /**
     * @param code code starting with a quote
     * @return the leading string literal, quotes included
     */

      public  Rexx getLeadingString(Rexx code)
    {
        /* allow for strings that contain escaped quotes by checking 
           that there's an even number of preceding escape characters */
        Rexx quote = code.left(ONE);
        Rexx m2 = code.pos(quote, TWO);
        // A quote closes the string only when an even number of backslashes precedes it. Verify on
        // the reversed prefix gives that count plus one, and it is never 0 because the prefix
        // starts with the quote. For "a\"b" the quote at 4 has one backslash (verify 2), so it is
        // skipped and the string ends at 6.
        while (code.left(m2.OpSub(null, ONE)).reverse().verify(new Rexx('\\')).OpRem(null, TWO)
            .OpEq(null, ZERO))
            {m2 = code.pos(quote, m2.OpAdd(null, ONE));}

        return code.left(m2);}

    /**
     * @param code code starting with a quote
     * @return the code after the leading string literal
     */
      public  Rexx removeLeadingString(Rexx code)
    {
        /* allow for strings that contain escaped quotes by checking 
           that there's an even number of preceding escape characters */
        Rexx quote = code.left(ONE);
        Rexx m2 = code.pos(quote, TWO);
        // This is the same escaped-quote scan as getLeadingString. The result starts right after
        // the closing quote, so it may begin with a blank or with more of the same token.
        while (code.left(m2.OpSub(null, ONE)).reverse().verify(new Rexx('\\')).OpRem(null, TWO)
            .OpEq(null, ZERO))
            {m2 = code.pos(quote, m2.OpAdd(null, ONE));}

        return code.substr(m2.OpAdd(null, ONE));}

    
    /**
     * @param code code starting with ( or [
     * @return the leading bracketed expression
     */
      public  Rexx getLeadingExpression(Rexx code)
    {
        // Derived from the length of the remainder. For "(a) b" the remainder " b" has length 2,
        // so the first 3 characters "(a)" are returned.
        return code.left(code.length().OpSub(null, removeLeadingExpression(code).length()));}

    
    /**
     * @param code code starting with ( or [
     * @return the code after the leading bracketed expression
     */
      public  Rexx removeLeadingExpression(Rexx code)
    {
        // The opener is dropped and passed as type so the matching closer is known.
        return removeLeadingExpression2(code.substr(TWO), code.left(ONE));}

    

    
    /**
     * @param code code inside an expression
     * @param type begining char for expression
     * @return the code after the end of the expression
     */
      public  Rexx removeLeadingExpression2(Rexx code, Rexx type)
    {
        Rexx x = code.left(ONE);
        // if we're at the end
        if ((x.OpEq(null, CLOSE_PAREN) & type.OpEq(null, OPEN_PAREN))
            || (x.OpEq(null, CLOSE_BRACKET) & type.OpEq(null, OPEN_BRACKET)))
            {return code.substr(TWO);}
        // else if we hit another expression, skip past it and go on
        if (x.OpEq(null, OPEN_PAREN) || x.OpEq(null, OPEN_BRACKET))
            {return removeLeadingExpression2(removeLeadingExpression(code), type);}
        // else if we hit a string, get past it and see
        if (x.OpEq(null, DOUBLE_QUOTE) || x.OpEq(null, SINGLE_QUOTE))
            {return removeLeadingExpression2(removeLeadingString(code), type);}
        Rexx[] parts = new Rexx[2];
        RexxParse.parse(code, PARSE_TOKEN, parts);
        Rexx token = parts[0];
        Rexx rest = parts[1];
        // the positions below count from the token's start, so the code's leading blanks go
        code = code.strip(new Rexx('L'));
        // an expression left open runs to the end of the code, so nothing is left after it
        if (code.OpEqS(null, EMPTY))
            {return code;}
        // test the token for delims
        Rexx mDot = token.pos(DOT);
        Rexx mOpenParen = token.pos(OPEN_PAREN);
        Rexx mCloseParen = token.pos(CLOSE_PAREN);
        Rexx mOpenBracket = token.pos(OPEN_BRACKET);
        Rexx mCloseBracket = token.pos(CLOSE_BRACKET);
        // token without delims: move to next token
        if (mDot.OpEq(null, ZERO) & mOpenParen.OpEq(null, ZERO) & mCloseParen.OpEq(null, ZERO)
            & mOpenBracket.OpEq(null, ZERO) & mCloseBracket.OpEq(null, ZERO))
            {return removeLeadingExpression2(rest, type);} 
        // else we found a closing paren before any opening paren
        // so we're done
        if (type.OpEq(null, OPEN_PAREN) & mCloseParen.OpGt(null, ONE)
            & (mCloseParen.OpLt(null, mOpenParen) | mOpenParen.OpEq(null, ZERO)))
            {return code.substr(mCloseParen.OpAdd(null, ONE));}
        // else we have a closing bracket before any opening bracket
        if (type.OpEq(null, OPEN_BRACKET) & mCloseBracket.OpGt(null, ONE)
            & (mCloseBracket.OpLt(null, mOpenBracket) | mOpenBracket.OpEq(null, ZERO)))
            {return code.substr(mCloseBracket.OpAdd(null, ONE));}
        // else we have a '[' expression within an '(' expression
        if (type.OpEq(null, OPEN_PAREN) & mOpenBracket.OpGt(null, ONE)
            & (mOpenBracket.OpLt(null, mCloseParen) | mCloseParen.OpEq(null, ZERO)))
            {return removeLeadingExpression2(removeLeadingExpression(code.substr(mOpenBracket)), type);}
        // else we have a '(' expression within a '[' expression
        if (type.OpEq(null, OPEN_BRACKET) & mOpenParen.OpGt(null, ONE)
            & (mOpenParen.OpLt(null, mCloseBracket) | mCloseBracket.OpEq(null, ZERO)))
            {return removeLeadingExpression2(removeLeadingExpression(code.substr(mOpenParen)), type);}
        // else we have a '(' expression within an '(' expression
        if (type.OpEq(null, OPEN_PAREN) & mOpenParen.OpGt(null, ONE)
            & (mOpenParen.OpLt(null, mCloseParen) | mCloseParen.OpEq(null, ZERO)))
            {return removeLeadingExpression2(removeLeadingExpression(code.substr(mOpenParen)), type);}
        // else we have a '[' expression within a '[' expression
        if (type.OpEq(null, OPEN_BRACKET) & mOpenBracket.OpGt(null, ONE)
            & (mOpenBracket.OpLt(null, mCloseBracket) | mCloseBracket.OpEq(null, ZERO)))
            {return removeLeadingExpression2(removeLeadingExpression(code.substr(mOpenBracket)), type);}
        // else we have a '.' with no delims (method or attribute)
        if (mDot.OpGt(null, ZERO) & mOpenParen.OpEq(null, ZERO) & mCloseParen.OpEq(null, ZERO)
            & mOpenBracket.OpEq(null, ZERO) & mCloseBracket.OpEq(null, ZERO))
            {return removeLeadingExpression2(code.substr(mDot.OpAdd(null, ONE)), type);}
        // else the token must start with an expression
        if (!mOpenParen.OpEq(null, ONE) && !mOpenBracket.OpEq(null, ONE))
            {
                // An unrecognised token is reported and the expression ends with nothing left, so
                // callers get an empty remainder.
                RexxIO.Say(Rexx.toRexx("invalid pattern").OpCcblank(null, mDot).OpCcblank(null, mOpenParen)
                    .OpCcblank(null, mCloseParen).OpCcblank(null, mOpenBracket).OpCcblank(null, mCloseBracket)
                    .OpCcblank(null, DOUBLE_QUOTE).OpCc(null, type).OpCc(null, DOUBLE_QUOTE));
                return EMPTY;}
        // Reached when code starts with blanks, so x above was a blank and the token itself begins
        // with ( or [. The nested expression is removed and the scan goes on.
        return removeLeadingExpression2(removeLeadingExpression(token.OpCcblank(null, rest)), type);}

    /**
     * @param code an assignment clause
     * @return the assigned variable
     */
      protected  Rexx doAssign(Rexx code)
    {
        Rexx[] parts = new Rexx[2];
        RexxParse.parse(code, ASSIGN_TEMPLATE, parts);
        Rexx vars = parts[0];
        return vars;}
    
    /**
     * @param code a loop clause
     * @return the control variable, or an empty string
     */
      protected  Rexx doLoop(Rexx code)
    {
        // Without an = there is no control variable to record.
        if (code.pos(EQUALS).OpEq(null, ZERO))
            {return EMPTY;}
        code = code.subword(TWO);
        if (code.word(ONE).OpEq(null, PROTECT))
            {code = code.subword(TWO);}
        // label takes a name, so both words are dropped. protect is checked both before and after
        // it.
        if (code.word(ONE).OpEq(null, LABEL))
            {code = code.subword(new Rexx(3));}
        if (code.word(ONE).OpEq(null, PROTECT))
            {code = code.subword(TWO);}
        Rexx w = code.word(ONE);
        if (new Rexx(w.pos(EQUALS).OpEq(null, ZERO)).OpAnd(null, w.datatype(new Rexx('S'))))
            {
                // For "loop i = 1 to 5" the variable stands alone, so the next non-blank character
                // must be =.
                if (code.subword(TWO).strip().left(ONE).OpEq(null, EQUALS))
                    {return w;}
                return EMPTY;}
        Rexx[] parts = new Rexx[2];
        RexxParse.parse(w, ASSIGN_TEMPLATE, parts);
        Rexx var = parts[0];
        // In the "i=1" form the part before = is returned only if it is a symbol.
        if (var.datatype(new Rexx('S'))
            .toboolean())
            {return var;}
        return EMPTY;}

    /**
     * @param code a parse clause
     * @return the variables of the template
     */
      protected  Rexx doParse(Rexx code)
    {
        code = code.subword(TWO);
        return doParse2(code);}
    
    
    /**
     * @param code a parse clause without the parse keyword
     * @return the variables of the template
     */
    public  Rexx doParse2(Rexx code)
    {
        Rexx[] parts = new Rexx[2];
        RexxParse.parse(code, PARSE_TOKEN, parts);
        Rexx token = parts[0];
        Rexx rest = parts[1];

        // switch or delim
        token = token.strip();
        Rexx ret = token.OpCcblank(null, rest);
        // simple variable
        if (token.datatype(new Rexx('S')).toboolean())
            {return doTemplate(rest);}
        // literal number
        if (token.datatype(new Rexx('N')).toboolean())
            {return doTemplate(rest);}
        // literal string
        if (token.left(ONE).OpEq(null, DOUBLE_QUOTE) || token.left(ONE).OpEq(null, SINGLE_QUOTE))
            {
                // strip string and check the remaining token again
                Rexx q = removeLeadingString(ret);
                // Something follows the string with no blank in between, such as a method call, so
                // that text is parsed again.
                if (q.left(ONE).OpNotEqS(null, SPACE))
                    {return doParse2(q);}
                return doTemplate(q);}

        // handle method
        if (token.left(ONE).OpEq(null, DOT))
            {return doParse2(ret.substr(TWO));}
        Rexx mDot = token.pos(DOT);
        Rexx mOpenParen = token.pos(OPEN_PAREN);
        // A dot before any ( keeps the text from the dot onward, so the next round takes the
        // method branch. For "a.b(c) x y" the rounds see ".b(c) x y", "b(c) x y" and "(c) x y",
        // ending with the template " x y".
        if (mDot.OpGt(null, ZERO) & (mOpenParen.OpEq(null, ZERO) | mDot.OpLt(null, mOpenParen)))
            {return doParse2(ret.substr(mDot));}
        // skip a leading parenthesised expression
        if (mOpenParen.OpEq(null, ONE))
            {
                Rexx q = removeLeadingExpression(ret);
                if (q.left(ONE).OpNotEqS(null, SPACE))
                    {return doParse2(q);}
                return doTemplate(q);}

        if (mOpenParen.OpGt(null, ONE))
            {
                return doParse2(ret.substr(mOpenParen));}
        if (token.pos(OPEN_BRACKET).OpGt(null, ONE))
            {
                Rexx q = removeLeadingExpression(ret.substr(token.pos(OPEN_BRACKET)));
                if (q.left(ONE).OpNotEqS(null, SPACE))
                    {return doParse2(q);}
                return doTemplate(q);}
        return EMPTY;}

    /**
     * @param code JaldeRia template
     * @return all of the variable found in the template
     */
      public  Rexx doTemplate(Rexx code)
    {
        // Only a trailing ; is stripped.
        code = code.strip(new Rexx('T'), SEMICOLON);
        String cleanCode = "";
        while (code.OpNotEq(null, EMPTY))
            {
                Rexx[] parts = new Rexx[2];
                RexxParse.parse(code, PARSE_TOKEN, parts);
                Rexx l = parts[0];
                code = parts[1];
                // skip dots, operators and numbers, which are symbols too
                if (l.OpEq(null, DOT)
                    || Rexx.toRexx("-+=").pos(l.left(ONE)).OpGt(null, ZERO)
                    || l.datatype(new Rexx('N')).toboolean())
                    {continue;}
                if (l.datatype(new Rexx('S')).toboolean())
                    {cleanCode = Rexx.toString(Rexx.toRexx(cleanCode).OpCcblank(null, l));
                    continue;}
                // A string literal is removed whole, even if it contains blanks, by rejoining it
                // with the rest.
                if (l.left(ONE).OpEq(null, DOUBLE_QUOTE) || l.left(ONE).OpEq(null, SINGLE_QUOTE))
                    {code = removeLeadingString(l.OpCcblank(null, code));
                    continue;}
                // A parenthesised part is skipped up to the first ) found, and with no ) the rest
                // of the template is dropped. Tokens matching none of these cases are ignored, so
                // "a ',' b (x) c;" collects a, b and c.
                if (l.left(ONE).OpEq(null, OPEN_PAREN))
                    {
                        l = l.OpCcblank(null, code);
                        Rexx p = l.pos(CLOSE_PAREN);
                        if (p.OpGt(null, ZERO))
                            {code = l.substr(p.OpAdd(null, ONE));
                            continue;}
                        code = EMPTY;}
            }
        return Rexx.toRexx(cleanCode);}

}
