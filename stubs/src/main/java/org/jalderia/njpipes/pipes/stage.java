// A replacement for the pipes library's stage class, written for this project: the pipes library
// cannot be had here. It holds only what abbrevtest1 and the stages call.
package org.jalderia.njpipes.pipes;

import java.util.HashMap;

/**
 * A stage of a pipe: run() does its work on its own thread, reading records from its input
 * streams and writing records to its output streams.
 */
public abstract class stage
{
   /** The return code of a stage whose output reached a stage that had ended. */
   public static final int EOF_RC = 12;

   String name;

   int relPriority;

   int rc;

   private Object arg;

   final HashMap<Integer, Stream> inputs = new HashMap<>();

   final HashMap<Integer, Stream> outputs = new HashMap<>();

   public void setName(String name)
   {
      this.name = name;
   }

   public void setArg(Object arg)
   {
      this.arg = arg;
   }

   public void setRelPriority(int relPriority)
   {
      this.relPriority = relPriority;
   }

   /** Drops the stream connections and the end state, so that the stage can run again. */
   public void stage_reset()
   {
      this.inputs.clear();
      this.outputs.clear();
      this.rc = 0;
   }

   public abstract void run() throws ThreadQ;

   /** @return the argument string, "" where none was set */
   protected String arg()
   {
      return this.arg == null ? "" : this.arg.toString();
   }

   /** @return the next record on the input stream, or null at end of file or where unconnected */
   protected String read(int stream) throws ThreadQ
   {
      Stream s = this.inputs.get(stream);
      try
      {
         return s == null ? null : s.take();
      }
      catch (InterruptedException e)
      {
         throw new ThreadQ(this.name + " stopped");
      }
   }

   /** Writes a record to the output stream, where connected; ends the stage if its reader has ended. */
   protected void write(int stream, String record) throws ThreadQ
   {
      Stream s = this.outputs.get(stream);
      if (s != null && !s.put(record))
      {
         this.rc = EOF_RC;
         throw new ThreadQ(this.name + " output " + stream + " at end of file");
      }
   }

   /** Runs the stage, then ends its streams: readers see end of file, writers are refused. */
   void runAndEnd()
   {
      try
      {
         this.run();
      }
      catch (ThreadQ e)
      {
      }
      finally
      {
         this.outputs.values().forEach(Stream::endWriter);
         this.inputs.values().forEach(Stream::endReader);
      }
   }
}
