// A replacement for the pipes library's ThreadQ, written for this project: the pipes library
// cannot be had here.
package org.jalderia.njpipes.pipes;

/** Ends a stage: thrown when its writes reach a stage that has ended, or when it is stopped. */
public class ThreadQ extends Exception
{
   public ThreadQ(String message)
   {
      super(message);
   }
}
