/*
 * Drives JaldeRiaLspServer as a language server over its standard streams. The test writes framed
 * JSON-RPC messages into a pipe that replaces System.in, and the server runs on its own thread.
 * Everything the server writes to standard output or standard error is collected in byte buffers.
 * next reads those buffers one framed message at a time, in the order the server wrote them, so
 * each test must expect replies and notifications in exactly that sequence. stop puts the original
 * streams back after every test.
 */
package org.jalderia.lsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JaldeRiaLspServerTest
{
   /**
    * The last end is one too many, and it is the error that the first test expects to find.
    */
   private static final String BAD = "class Hello\n  method main\n    loop i = 1 to 3\n      say i\n    end\n  end\n";

   /**
    * This is BAD without its extra end, so checking it gives no diagnostics.
    */
   private static final String GOOD = "class Hello\n  method main\n    loop i = 1 to 3\n      say i\n    end\n";

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private final InputStream stdin = System.in;

   private final PrintStream stdout = System.out;

   private final PrintStream stderr = System.err;

   private final ByteArrayOutputStream output = new ByteArrayOutputStream();

   private final ByteArrayOutputStream errors = new ByteArrayOutputStream();

   /**
    * This is the test's end of the pipe that the server reads as System.in; closing it in stop
    * ends the server's input.
    */
   private PipedOutputStream client;

   private Thread server;

   /**
    * Holds the bytes of output that next has already returned, so each call starts at the
    * following message.
    */
   private int consumed;

   private void start(String... args) throws Exception
   {
      this.client = new PipedOutputStream();
      System.setIn(new PipedInputStream(this.client));
      System.setOut(new PrintStream(this.output, true));
      System.setErr(new PrintStream(this.errors, true));
      this.server = new Thread(() -> new JaldeRiaLspServer().start(args));
      this.server.start();
   }

   @After
   public void stop() throws Exception
   {
      // sockReportsAPortInUse never calls start, so in that test there is no pipe to close and no
      // thread to join.
      if (this.client != null)
      {
         this.client.close();
         // Waits at most 5 seconds for the server to finish after its input closes, then goes on
         // even if it has not.
         this.server.join(5000);
      }
      System.setIn(this.stdin);
      System.setOut(this.stdout);
      System.setErr(this.stderr);
   }

   private void send(String method, Object id, JSONObject params) throws Exception
   {
      // org.json drops a key that is put with a null value, so a null id sends a notification with
      // no id, and null params sends no params.
      JSONObject message = new JSONObject().put("jsonrpc", "2.0").put("method", method).put("id", id).put("params", params);
      byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
      // The header gives the body's length in UTF-8 bytes, followed by a blank line, as the
      // Language Server Protocol's base framing requires.
      this.client.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      this.client.write(body);
      this.client.flush();
   }

   /** @return the next message that the server wrote, waiting up to 5 seconds for it */
   private JSONObject next() throws Exception
   {
      for (long deadline = System.currentTimeMillis() + 5000; System.currentTimeMillis() < deadline; Thread.sleep(10))
      {
         // US-ASCII maps each byte to one char, so char offsets here equal byte offsets in output
         // as long as the server writes only ASCII.
         String text = new String(this.output.toByteArray(), this.consumed, this.output.size() - this.consumed, StandardCharsets.US_ASCII);
         int header = text.indexOf("\r\n\r\n");
         if (header < 0)
            continue;
         // Takes the header to be a single Content-Length line: for "Content-Length: 2\r\n\r\n{}",
         // header is 17, length is 2, and consumed grows by 23.
         int length = Integer.parseInt(text.substring("Content-Length: ".length(), header));
         // If a header or body is still being written, the loop sleeps 10 ms and decodes again.
         if (text.length() < header + 4 + length)
            continue;
         this.consumed += header + 4 + length;
         return new JSONObject(text.substring(header + 4, header + 4 + length));
      }
      throw new AssertionError("no message from the server; it wrote to standard error: " + this.errors);
   }

   private static JSONObject document(String uri)
   {
      return new JSONObject().put("textDocument", new JSONObject().put("uri", uri));
   }

   private JSONArray nextDiagnostics(String uri) throws Exception
   {
      JSONObject message = this.next();
      assertEquals("textDocument/publishDiagnostics", message.getString("method"));
      assertEquals(uri, message.getJSONObject("params").getString("uri"));
      return message.getJSONObject("params").getJSONArray("diagnostics");
   }

   @Test
   public void servesADocumentFromOpenToShutdown() throws Exception
   {
      Path file = this.folder.newFile("Hello.jr").toPath();
      Files.writeString(file, BAD);
      String uri = file.toUri().toString();
      this.start("--onChange=50");

      this.send("initialize", 1, new JSONObject());
      JSONObject initialized = this.next();
      assertEquals(1, initialized.getInt("id"));
      assertEquals("2.0", initialized.getString("jsonrpc"));
      // In the protocol's codes, textDocumentSync 1 means the client sends the full text on each
      // change.
      assertEquals(1, initialized.getJSONObject("result").getJSONObject("capabilities").getInt("textDocumentSync"));

      this.send("textDocument/didOpen", null, new JSONObject().put("textDocument", new JSONObject().put("uri", uri).put("text", BAD)));
      JSONArray diagnostics = this.nextDiagnostics(uri);
      assertEquals(1, diagnostics.length());
      JSONObject end = diagnostics.getJSONObject(0);
      assertEquals(1, end.getInt("severity"));
      String range = "{\"start\":{\"line\":5,\"character\":2},\"end\":{\"line\":5,\"character\":5}}";
      assertTrue(end.toString(), end.getJSONObject("range").similar(new JSONObject(range)));

      this.send("textDocument/documentSymbol", 2, document(uri));
      JSONObject symbols = this.next();
      assertEquals(2, symbols.getInt("id"));
      JSONArray result = symbols.getJSONArray("result");
      assertEquals(2, result.length());
      assertEquals("Hello", result.getJSONObject(0).getString("name"));
      // Symbol kinds 5 and 6 are the protocol's class and method.
      assertEquals(5, result.getJSONObject(0).getInt("kind"));
      assertEquals("main", result.getJSONObject(1).getString("name"));
      assertEquals(6, result.getJSONObject(1).getInt("kind"));

      JSONObject change = document(uri).put("contentChanges", new JSONArray().put(new JSONObject().put("text", GOOD)));
      this.send("textDocument/didChange", null, change);
      // Under --onChange=50, a change by itself brings new diagnostics, which are now empty for
      // GOOD.
      assertEquals(0, this.nextDiagnostics(uri).length());

      Files.writeString(file, GOOD);
      this.send("textDocument/didSave", null, document(uri));
      assertEquals(0, this.nextDiagnostics(uri).length());

      this.send("textDocument/didClose", null, document(uri));
      assertEquals(0, this.nextDiagnostics(uri).length());

      // an unsaved buffer has no file to name
      this.send("textDocument/documentSymbol", 4, document("untitled:Untitled-1"));
      assertEquals(0, this.next().getJSONArray("result").length());

      this.send("shutdown", 3, null);
      JSONObject shutdown = this.next();
      assertEquals(3, shutdown.getInt("id"));
      // The reply must carry result as JSON null rather than leave it out.
      assertTrue(shutdown.has("result") && shutdown.isNull("result"));
   }

   @Test
   public void optionsTurnOffChangesAndReportWhatIsInvalid() throws Exception
   {
      // off must undo the 50 ms given before it; abc, being invalid, leaves it off
      this.start("--onChange=50", "--onChange=off", "--onChange=abc", "--what");

      this.send("initialize", 1, new JSONObject());
      assertEquals(1, this.next().getInt("id"));
      String uri = this.folder.getRoot().toPath().resolve("Changed.jr").toUri().toString();
      JSONObject change = document(uri).put("contentChanges", new JSONArray().put(new JSONObject().put("text", BAD)));
      this.send("textDocument/didChange", null, change);
      // Gives a 50 ms change timer, had it stayed on, ample time to fire.
      Thread.sleep(300);
      this.send("shutdown", 3, null);
      // Had a change check run, a publishDiagnostics notification with no id would come first and
      // getInt would throw, so this line checks that off stayed in force.
      assertEquals(3, this.next().getInt("id"));
      String logged = this.errors.toString();
      assertTrue(logged, logged.contains("Invalid option --onChange=abc"));
      assertTrue(logged, logged.contains("Invalid option --what"));
      assertTrue(logged, logged.contains("Usage"));
   }

   @Test
   public void sockReportsAPortInUse() throws Exception
   {
      // Holding port 5007 makes the bind that --sock does here fail. If another process already
      // holds that port, this constructor throws and the test errors instead.
      try (ServerSocket taken = new ServerSocket(5007))
      {
         // start runs on the test thread here, so its exception reaches assertThrows directly.
         UncheckedIOException failed = assertThrows(UncheckedIOException.class,
            () -> new JaldeRiaLspServer().start(new String[] { "--sock" }));
         assertTrue(failed.getCause() instanceof BindException);
      }
   }
}
