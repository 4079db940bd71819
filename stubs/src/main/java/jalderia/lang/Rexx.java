// A replacement for the JaldeRia runtime's Rexx class, written for this project: the language's
// runtime library cannot be had here. It holds only the members that the project's files call.
package jalderia.lang;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * A string value with REXX semantics: 1-based positions, blank-delimited words, whole-number
 * arithmetic and the REXX comparisons. The first argument of each operator is not used.
 */
public class Rexx
{
   private static final Pattern NUMBER = Pattern.compile(" *[+-]? *(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)? *");

   private final String value;

   public Rexx(String value)
   {
      this.value = value;
   }

   public Rexx(char c)
   {
      this.value = String.valueOf(c);
   }

   public Rexx(int i)
   {
      this.value = String.valueOf(i);
   }

   public Rexx(boolean b)
   {
      this.value = b ? "1" : "0";
   }

   public static Rexx toRexx(String s)
   {
      return s == null ? null : new Rexx(s);
   }

   public static String toString(Rexx r)
   {
      return r == null ? null : r.value;
   }

   public static char[] tochararray(Rexx r)
   {
      return r.value.toCharArray();
   }

   public String toString()
   {
      return this.value;
   }

   public int toint()
   {
      return this.number().intValueExact();
   }

   public boolean toboolean()
   {
      if (this.value.equals("1"))
         return true;
      if (this.value.equals("0"))
         return false;
      throw new NumberFormatException("Not a boolean: " + this.value);
   }

   public Rexx length()
   {
      return new Rexx(this.value.length());
   }

   public Rexx left(Rexx n)
   {
      int len = length(n);
      return new Rexx(len <= this.value.length() ? this.value.substring(0, len) : this.value + blanks(len - this.value.length()));
   }

   public Rexx right(Rexx n)
   {
      int len = length(n);
      int size = this.value.length();
      return new Rexx(len <= size ? this.value.substring(size - len) : blanks(len - size) + this.value);
   }

   public Rexx substr(Rexx n)
   {
      int start = position(n);
      return new Rexx(start > this.value.length() ? "" : this.value.substring(start - 1));
   }

   public Rexx substr(Rexx n, Rexx len)
   {
      return this.substr(n).left(len);
   }

   public Rexx pos(Rexx needle)
   {
      return this.pos(needle, new Rexx(1));
   }

   public Rexx pos(Rexx needle, Rexx start)
   {
      int from = position(start);
      if (needle.value.isEmpty() || from > this.value.length())
         return new Rexx(0);
      return new Rexx(this.value.indexOf(needle.value, from - 1) + 1);
   }

   public Rexx verify(Rexx ref)
   {
      return this.verify(ref, new Rexx('N'));
   }

   /** The position of the first character not in ref, or with option M of the first one in it. */
   public Rexx verify(Rexx ref, Rexx option)
   {
      boolean match = option.option() == 'M';
      for (int i = 0; i < this.value.length(); i++)
         if ((ref.value.indexOf(this.value.charAt(i)) >= 0) == match)
            return new Rexx(i + 1);
      return new Rexx(0);
   }

   public Rexx strip()
   {
      return this.strip(new Rexx('B'));
   }

   public Rexx strip(Rexx option)
   {
      return this.strip(option, new Rexx(' '));
   }

   public Rexx strip(Rexx option, Rexx c)
   {
      char opt = option.option();
      char ch = c.value.charAt(0);
      int start = 0;
      int end = this.value.length();
      if (opt != 'T')
         while (start < end && this.value.charAt(start) == ch)
            start++;
      if (opt != 'L')
         while (end > start && this.value.charAt(end - 1) == ch)
            end--;
      return new Rexx(this.value.substring(start, end));
   }

   public Rexx lower()
   {
      return new Rexx(this.value.toLowerCase());
   }

   public Rexx reverse()
   {
      return new Rexx(new StringBuilder(this.value).reverse().toString());
   }

   public Rexx copies(Rexx n)
   {
      return new Rexx(this.value.repeat(length(n)));
   }

   public Rexx d2c()
   {
      return new Rexx((char) this.toint());
   }

   public char charAt(int i)
   {
      return this.value.charAt(i);
   }

   public Rexx words()
   {
      int count = 0;
      while (this.wordStart(count + 1) >= 0)
         count++;
      return new Rexx(count);
   }

   public Rexx word(Rexx n)
   {
      int start = this.wordStart(position(n));
      if (start < 0)
         return new Rexx("");
      int end = this.value.indexOf(' ', start);
      return new Rexx(end < 0 ? this.value.substring(start) : this.value.substring(start, end));
   }

   public Rexx subword(Rexx n)
   {
      int start = this.wordStart(position(n));
      return start < 0 ? new Rexx("") : new Rexx(this.value.substring(start)).strip(new Rexx('T'));
   }

   public Rexx wordindex(Rexx n)
   {
      return new Rexx(this.wordStart(position(n)) + 1);
   }

   /** Gives "1" or "0": D, decimal digits only; N, a number; S, a symbol. */
   public Rexx datatype(Rexx option)
   {
      switch (option.option())
      {
         case 'D':
            return new Rexx(this.value.matches("[0-9]+"));
         case 'N':
            return new Rexx(this.isNumber());
         case 'S':
            return new Rexx(this.value.matches("[A-Za-z0-9._$]+"));
         default:
            throw new IllegalArgumentException("Bad datatype option: " + option);
      }
   }

   public Rexx OpCc(Object set, Rexx r)
   {
      return new Rexx(this.value + r.value);
   }

   public Rexx OpCcblank(Object set, Rexx r)
   {
      return new Rexx(this.value + " " + r.value);
   }

   /**
    * REXX arithmetic rounds each result to NUMERIC DIGITS significant digits, 9 by default. This
    * stub returns the exact BigDecimal sum in plain notation, so 999999999 + 1 gives 1000000000
    * here, where REXX gives 1.00000000E+9.
    */
   public Rexx OpAdd(Object set, Rexx r)
   {
      return new Rexx(this.number().add(r.number()).toPlainString());
   }

   public Rexx OpSub(Object set, Rexx r)
   {
      return new Rexx(this.number().subtract(r.number()).toPlainString());
   }

   public Rexx OpRem(Object set, Rexx r)
   {
      return new Rexx(this.number().remainder(r.number()).toPlainString());
   }

   public boolean OpAnd(Object set, Rexx r)
   {
      return this.toboolean() & r.toboolean();
   }

   public boolean OpEq(Object set, Rexx r)
   {
      return this.compare(r) == 0;
   }

   public boolean OpNotEq(Object set, Rexx r)
   {
      return this.compare(r) != 0;
   }

   public boolean OpLt(Object set, Rexx r)
   {
      return this.compare(r) < 0;
   }

   public boolean OpGt(Object set, Rexx r)
   {
      return this.compare(r) > 0;
   }

   public boolean OpEqS(Object set, Rexx r)
   {
      return this.value.equals(r.value);
   }

   public boolean OpNotEqS(Object set, Rexx r)
   {
      return !this.value.equals(r.value);
   }

   /** The normal comparison: as numbers, else blank-padded and stripped, ignoring case. */
   private int compare(Rexx r)
   {
      if (this.isNumber() && r.isNumber())
         return this.number().compareTo(r.number());
      String a = this.strip().value.toUpperCase();
      String b = r.strip().value.toUpperCase();
      int size = Math.max(a.length(), b.length());
      a = a + blanks(size - a.length());
      b = b + blanks(size - b.length());
      return a.compareTo(b);
   }

   private boolean isNumber()
   {
      return NUMBER.matcher(this.value).matches();
   }

   private BigDecimal number()
   {
      if (!this.isNumber())
         throw new NumberFormatException("Not a number: " + this.value);
      return new BigDecimal(this.value.replace(" ", ""));
   }

   /** The 0-based start of the n-th blank-delimited word, or -1. */
   private int wordStart(int n)
   {
      int i = 0;
      int size = this.value.length();
      while (true)
      {
         while (i < size && this.value.charAt(i) == ' ')
            i++;
         if (i == size)
            return -1;
         if (--n == 0)
            return i;
         while (i < size && this.value.charAt(i) != ' ')
            i++;
      }
   }

   private char option()
   {
      return Character.toUpperCase(this.value.charAt(0));
   }

   private static int position(Rexx n)
   {
      int i = n.toint();
      if (i < 1)
         throw new IllegalArgumentException("Position below 1: " + i);
      return i;
   }

   private static int length(Rexx n)
   {
      int i = n.toint();
      if (i < 0)
         throw new IllegalArgumentException("Negative length: " + i);
      return i;
   }

   private static String blanks(int n)
   {
      return " ".repeat(n);
   }
}
