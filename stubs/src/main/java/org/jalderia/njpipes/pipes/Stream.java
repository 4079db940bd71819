// Part of the replacement for the pipes library, written for this project: the pipes library
// cannot be had here.
package org.jalderia.njpipes.pipes;

import java.util.ArrayDeque;

/** A connection from one stage's output stream to another stage's input stream. */
class Stream
{
   private final ArrayDeque<String> records = new ArrayDeque<>();

   private boolean writerEnded;

   private boolean readerEnded;

   /** @return false when the reader has ended, and the record is dropped */
   synchronized boolean put(String record)
   {
      if (this.readerEnded)
         return false;
      this.records.add(record);
      this.notifyAll();
      return true;
   }

   /** @return the next record, or null at end of file */
   synchronized String take() throws InterruptedException
   {
      while (this.records.isEmpty() && !this.writerEnded)
         this.wait();
      return this.records.poll();
   }

   synchronized void endWriter()
   {
      this.writerEnded = true;
      this.notifyAll();
   }

   synchronized void endReader()
   {
      this.readerEnded = true;
      this.records.clear();
   }
}
