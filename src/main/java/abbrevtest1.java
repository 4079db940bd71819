/*
 * Splits a literal word list into records, filters them through an abbrev stage given "string 3",
 * echoes them to a console and feeds them to compare input 0, while a second literal split at
 * semicolons feeds compare input 1. A second console receives compare's output. A static pool
 * recycles instances: get reuses or builds one and rewires it, and run returns it after the pipe
 * finishes.
 */
import jalderia.lang.Rexx;
import jalderia.lang.RexxIO;

import org.jalderia.njpipes.pipes.ThreadQ;
import org.jalderia.njpipes.pipes.pipe;
import org.jalderia.njpipes.pipes.stage;
import org.jalderia.njpipes.stages.abbrev;
import org.jalderia.njpipes.stages.compare;
import org.jalderia.njpipes.stages.console;
import org.jalderia.njpipes.stages.literal;
import org.jalderia.njpipes.stages.split;

/**
 * abbrevtest1 PIPE
 */
public final class abbrevtest1 extends pipe {
  private final static String  SOURCE_NAME="abbrevtest1.nrx";

/**
 * Shared between callers, so every pop and push happens inside a block synchronized on it.
 */
private static java.util.Stack pool=new java.util.Stack();

  private stage literal1;
  private stage split2;
  private stage abbrev3;
  private stage console4;
  private stage compare5;
  private stage console6;
  private stage literal7;
  private stage split8;

  public abbrevtest1(){
    this(null);
  }
  public abbrevtest1(Object arg){
    setup(arg);
  }
  // Reset pipe and stages
  private void reset(){
    // Clears the pipe and then every stage so a popped instance starts like a fresh one.
    stage_reset();
    pipe_reset();
    literal1.stage_reset();
    split2.stage_reset();
    abbrev3.stage_reset();
    console4.stage_reset();
    compare5.stage_reset();
    console6.stage_reset();
    literal7.stage_reset();
    split8.stage_reset();
  }
  /**
   * Get an instance from the pool
   * @return abbrevtest1
   */
  public static abbrevtest1 get(){
    return get(null);
  }
  /**
   * Get an instance from the pool
   * @return abbrevtest1
   */
  public static abbrevtest1 get(Object arg){
    // Get (new) instance...
    abbrevtest1 cmd=null;
    // An empty pool makes pop throw EmptyStackException, which falls through to constructing a new
    // instance.
    try {
      synchronized(pool){
        cmd=(abbrevtest1)pool.pop();
      }
      // reset all stages
      cmd.reset();
      cmd.setArg(arg);
    }
    catch (java.util.EmptyStackException e) {
      cmd=new abbrevtest1(arg);
    }
    // Runs for reused and new instances alike, so connections are made once per get, after setup
    // or reset.
    cmd.config();
    return cmd;
  }
  private void setup(Object arg) {
    setArg(arg);
    /*
    ** Instantiate pipe
    */
    setName("abbrevtest1");
    setRunaway(2000);
    /*
    ** Instantiate all stages
    */
    literal1=new literal();
    literal1.setName("literal_1");

    split2=new split();
    split2.setName("split_2");

    abbrev3=new abbrev();
    abbrev3.setName("abbrev_3");

    console4=new console();
    console4.setName("console_4");

    compare5=new compare();
    compare5.setName("compare_5");

    console6=new console();
    console6.setName("console_6");

    literal7=new literal();
    literal7.setName("literal_7");

    split8=new split();
    split8.setName("split_8");

    // Arguments and priorities are set before the stages are added to the pipe.
    setup2();
    /* 
    ** Add stages to the pipe
    */
    addstage(literal1);
    addstage(split2);
    addstage(abbrev3);
    addstage(console4);
    addstage(compare5);
    addstage(console6);
    addstage(literal7);
    addstage(split8);
  }

  private void config(){

    connect(literal1,0,split2,0);
    connect(split2,0,abbrev3,0);
    connect(abbrev3,0,console4,0);
    connect(console4,0,compare5,0);
    connect(compare5,0,console6,0);
    connect(literal7,0,split8,0);
    // compare5 thus gets the abbrev results on input 0 and the split second literal on input 1.
    connect(split8,0,compare5,1);

   
  }

  private void setup2(){
    console6.setRelPriority(2);
    compare5.setRelPriority(1);
    literal1.setArg(Rexx.toRexx("st str string strings"));
    abbrev3.setArg(Rexx.toRexx("string 3"));
    compare5.setArg(Rexx.toRexx("equal /OK/ notequal /BAD at \\c, \\b/ less /Less:\\p::\\s:/ more /More:\\p::\\s:/"));
    literal7.setArg(Rexx.toRexx("str;string;"));
    split8.setArg(Rexx.toRexx(";"));

  }

  public void run() throws ThreadQ {
    go();
    // The instance becomes available to get again only after go returns.
    synchronized(pool){
      pool.push(this);
    }
  }

  public static void main(String [] args) throws ThreadQ {
    abbrevtest1 x=abbrevtest1.get(buildArg(args));
    x.runpipe();
    // Return codes other than 0 and 12 are printed; either way the process exits with the pipe's
    // return code.
    if (x.rc()!=0 & x.rc()!=12){
      RexxIO.Say("RC="+x.rc());
    }
    System.exit(x.rc());
  }
}
