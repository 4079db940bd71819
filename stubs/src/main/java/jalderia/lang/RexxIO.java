// A replacement for the JaldeRia runtime's RexxIO class, written for this project: the language's
// runtime library cannot be had here. It holds only the members that the project calls.
package jalderia.lang;

public class RexxIO
{
   public static void Say(String line)
   {
      System.out.println(line);
   }

   public static void Say(Rexx line)
   {
      System.out.println(line);
   }
}
