// A replacement for the pipes library's pipe class, written for this project: the pipes library
// cannot be had here. It holds only what abbrevtest1 calls.
package org.jalderia.njpipes.pipes;

import java.util.ArrayList;
import java.util.Comparator;

/** A pipe: stages connected by streams, each stage running on its own thread. */
public abstract class pipe extends stage
{
   /** The return code of a pipe whose stages ran past the runaway time. */
   public static final int RUNAWAY_RC = 16;

   private final ArrayList<stage> stages = new ArrayList<>();

   private int runaway;

   public static String buildArg(String[] args)
   {
      return String.join(" ", args);
   }

   /** @param ms how long the stages may run before they are stopped; 0 for no limit */
   public void setRunaway(int ms)
   {
      this.runaway = ms;
   }

   public void addstage(stage s)
   {
      this.stages.add(s);
   }

   public void connect(stage from, int outStream, stage to, int inStream)
   {
      Stream s = new Stream();
      from.outputs.put(outStream, s);
      to.inputs.put(inStream, s);
   }

   public void pipe_reset()
   {
      this.rc = 0;
   }

   /** Runs every stage at once and returns when all have ended or the runaway time has passed. */
   public void go() throws ThreadQ
   {
      ArrayList<stage> order = new ArrayList<>(this.stages);
      order.sort(Comparator.comparingInt(s -> s.relPriority));
      ArrayList<Thread> threads = new ArrayList<>();
      for (stage s : order)
      {
         Thread t = new Thread(s::runAndEnd, String.valueOf(s.name));
         t.setDaemon(true);
         threads.add(t);
         t.start();
      }
      long deadline = System.currentTimeMillis() + this.runaway;
      boolean stopped = false;
      try
      {
         for (Thread t : threads)
         {
            // join(0) waits without limit, so a deadline already passed still waits 1 ms
            t.join(this.runaway > 0 ? Math.max(1, deadline - System.currentTimeMillis()) : 0);
            if (t.isAlive())
            {
               stopped = true;
               t.interrupt();
            }
         }
      }
      catch (InterruptedException e)
      {
         throw new ThreadQ(this.name + " interrupted");
      }
      this.rc = stopped ? RUNAWAY_RC : 0;
      for (stage s : this.stages)
         this.rc = Math.max(this.rc, s.rc);
   }

   /** Runs the pipe as the top-level pipe. */
   public void runpipe() throws ThreadQ
   {
      this.run();
   }

   /** @return the highest return code of the stages, 0 when all ended normally */
   public int rc()
   {
      return this.rc;
   }
}
