/*
 * Runs the abbrevtest1 pipe twice with standard output captured in a buffer, expecting the same
 * three lines and return code 0 each time, and the same object from both get calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class abbrevtest1Test
{
   @Test
   public void runsTwiceTheSecondTimeFromThePool() throws Exception
   {
      PrintStream stdout = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      System.setOut(new PrintStream(out, true));
      try
      {
         abbrevtest1 first = abbrevtest1.get();
         first.runpipe();
         assertEquals(String.format("str%nstring%nOK%n"), out.toString());
         assertEquals(0, first.rc());

         // Clears the first run's lines, so the check below sees only what the second run prints.
         out.reset();
         abbrevtest1 second = abbrevtest1.get();
         assertSame(first, second);
         second.runpipe();
         assertEquals(String.format("str%nstring%nOK%n"), out.toString());
         assertEquals(0, second.rc());
      }
      finally
      {
         System.setOut(stdout);
      }
   }
}
