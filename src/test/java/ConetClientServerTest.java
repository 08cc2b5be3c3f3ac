/*
 * End-to-end tests that start ConetServer and ConetClient as separate JVMs and check the text they
 * print. Each process writes stdout and stderr to its own temp file, and it must exit with code 0
 * within 10 s. exchange starts the server and polls the kernel's raw socket table until the
 * server's socket is open. It then runs the client to completion, and only after that waits for
 * the server, so the server must end by itself after the exchange.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import local.conet.ConetHeader;

/**
 * ConetServer and ConetClient, run as users run them: two processes on loopback, as root.
 */
class ConetClientServerTest {

   /**
    * Client arguments with both addresses on loopback, shared by the tests that need no extra
    * client options.
    */
   static final String[] CLIENT={ "-s", "127.0.0.1", "-x", "127.0.0.1" };

   /** Starts a program of this class path; its stdout and stderr go to one file */
   static Process start(Path out, String main, String... args) throws Exception {
      // Uses the same java binary and class path as the test JVM, so the main classes resolve as
      // they do here.
      ArrayList<String> cmd=new ArrayList<>(Arrays.asList(System.getProperty("java.home")+"/bin/java", "-cp", System.getProperty("java.class.path"), main));
      cmd.addAll(Arrays.asList(args));
      // Merging stderr into the file lets tests match error messages and stack traces as well as
      // normal output.
      return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
   }

   /** Waits at most 10 s for the process to end with exit code 0, and returns its output */
   static String finish(Process p, Path out) throws Exception {
      // fail throws, so exitValue is never read on a process that is still running.
      if (!p.waitFor(10, TimeUnit.SECONDS)) {
         p.destroyForcibly();
         fail("no exit within 10 s: "+Files.readString(out));
      }
      // The output is the assertion message, so a nonzero exit shows what the program printed.
      assertEquals(0, p.exitValue(), Files.readString(out));
      return Files.readString(out);
   }

   static String run(String main, String... args) throws Exception {
      Path out=Files.createTempFile("conet", ".out");
      return finish(start(out, main, args), out);
   }

   /** Runs a server, and a client once the server's raw socket for protocol 253 is open; returns both outputs */
   static String[] exchange(String[] server_args, String... client_args) throws Exception {
      Path server_out=Files.createTempFile("conet", ".out");
      Process server=start(server_out, "ConetServer", server_args);
      long deadline=System.currentTimeMillis()+10000;
      // In /proc/net/raw a raw socket's protocol appears in hex after the address, so protocol 253
      // shows up as ":00FD ".
      while (!Files.readString(new File("/proc/net/raw").toPath()).contains(":00FD ")) {
         // Stops early if the server has died or 10 s have passed, and prints the server's output.
         assertTrue(server.isAlive() && System.currentTimeMillis()<deadline, "server socket not open: "+Files.readString(server_out));
         Thread.sleep(20);
      }
      String client=run("ConetClient", client_args);
      return new String[]{ finish(server, server_out), client };
   }

   /**
    * Two lowercase hex digits per byte; for example {0xca, 0xfe} gives "cafe".
    */
   static String hex(byte[] b) {
      StringBuffer s=new StringBuffer();
      for (byte x : b) s.append(String.format("%02x", x));
      return s.toString();
   }

   @Test
   void serverAnswersWithItsDefaultDataToTheLastPathAddress() throws Exception {
      // With no server options, the 8 bytes 1122334455667788 come back with a range of 0 to 7.
      String[] out=exchange(new String[0], CLIENT);
      assertTrue(out[0].contains("Conet Packet received: {127.0.0.1,127.0.0.1,"), out[0]);
      assertTrue(out[0].contains("Data CP: {{0,false,0,0,7},1122334455667788,{0,127.0.0.1}}"), out[0]);
      assertTrue(out[0].contains("Conet Packet: {null,127.0.0.1,"), out[0]);
      assertTrue(out[1].contains("Data CP: {{0,false,0,0,7},1122334455667788,{0,127.0.0.1}}"), out[1]);
   }

   @Test
   void serverDataFromTextOrHex() throws Exception {
      // "hello" is sent as 5 text bytes, so the range ends at 4; "0xcafe" is read as hex into 2
      // bytes, so it ends at 1.
      assertTrue(exchange(new String[]{ "-a", "hello" }, CLIENT)[1].contains("Data CP: {{0,false,0,0,4},68656c6c6f,"));
      assertTrue(exchange(new String[]{ "-a", "0xcafe" }, CLIENT)[1].contains("Data CP: {{0,false,0,0,1},cafe,"));
   }

   @Test
   void clientAsksForOneRangeAndPrintsTheAnswer() throws Exception {
      String[] out=exchange(new String[0], "-s", "127.0.0.1", "-x", "127.0.0.1", "-o", "155");
      String interest="Interest CP: {{0,false,false,0,999999},{0,127.0.0.1}}";
      assertTrue(out[0].contains(interest) && !out[0].contains("ERROR"), out[0]);
      int i=out[1].indexOf(interest);
      int sent=out[1].indexOf("Conet Packet sent: ");
      int received=out[1].indexOf("Conet Packet received: ");
      // Searching from the received line ensures that the Data CP printed is the one from the
      // answer.
      int data=out[1].indexOf("Data CP: ", received);
      assertTrue(i>=0 && i<sent && sent<received && received<data, out[1]);
   }

   @Test
   void conetHeaderFieldsGoToTheServerAndComeBack() throws Exception {
      String[] out=exchange(new String[0], "-s", "127.0.0.1", "-x", "127.0.0.1", "-n", "hello", "-q", "0x1234", "-c", "-t", "7");
      // The client must receive an option byte-identical to one built locally from the same type,
      // name, flag and numbers. This shows the header fields survive the trip to the server and
      // back.
      String data_opt=hex(new ConetHeader(ConetHeader.CIU_NDATA, "hello".getBytes(), true, 7, 0x1234).toIPv4Option());
      assertTrue(out[1].contains("Conet Packet received: {127.0.0.1,127.0.0.1,"+data_opt+","), out[1]);
   }

   @Test
   void optionMismatchTakesTheServersErrorPath() throws Exception {
      // 158 is 0x9e, a first byte that parseConetIPv4Option rejects, while 155 is 0x9b, the first
      // byte expected of a CONET option. The server logs the error and still answers with a
      // "no-name" option.
      String[] out=exchange(new String[0], "-s", "127.0.0.1", "-x", "127.0.0.1", "-o", "158");
      assertTrue(out[0].contains("ERROR: ConetHeader: parseConetIPv4Option(): No CONET IPv4 option type."), out[0]);
      String no_name_opt=hex(new ConetHeader(ConetHeader.CIU_NDATA, "no-name".getBytes(), false, 0, 0).toIPv4Option());
      assertTrue(out[1].contains("Conet Packet received: {127.0.0.1,127.0.0.1,"+no_name_opt+","), out[1]);
   }

   @Test
   void help() throws Exception {
      // run requires exit code 0, so -h must print the usage text and exit normally.
      assertTrue(run("ConetServer", "-h").contains("Usage:\n   java ConetServer [options]"));
      assertTrue(run("ConetClient", "-h").contains("Usage:\n   java ConetClient [options]"));
   }

   @Test
   void badOptionValuePrintsAStackTrace() throws Exception {
      // A non-numeric value still ends with exit code 0, and the exception text reaches the merged
      // output.
      assertTrue(run("ConetClient", "-q", "abc").contains("java.lang.NumberFormatException: For input string: \"abc\""));
      assertTrue(run("ConetServer", "-o", "abc").contains("java.lang.NumberFormatException: For input string: \"abc\""));
   }
}
