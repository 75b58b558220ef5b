import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.ServiceManagerStub;
import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class FirstHopScoutTest {

  @Test
  void addressRules() {
    assertTrue(FirstHopScout.isValidIP("192.0.2.10"));
    // Any quad over 255 fails, and a last quad of 0 or 255 fails too.
    assertFalse(FirstHopScout.isValidIP("192.256.2.10"), "quad over 255 among the first three");
    assertFalse(FirstHopScout.isValidIP("192.0.2.0"), "last quad 0");
    assertFalse(FirstHopScout.isValidIP("192.0.2.255"), "last quad 255");
    assertFalse(FirstHopScout.isValidIP("192.0.2"), "not a dotted quad");
    assertFalse(FirstHopScout.isValidIP("scout.example"), "not a dotted quad");
  }

  /** Web Start stand-in for the tests alone: the code base is the loopback web server. */
  static class LoopbackWebStart implements ServiceManagerStub, BasicService {
    /**
     * Every name, including "javax.jnlp.BasicService", resolves to this object.
     */
    public Object lookup(String name) { return this; }
    public String[] getServiceNames() { return new String[] { "javax.jnlp.BasicService" }; }
    public URL getCodeBase() {
      try { return new URL("http://127.0.0.1/"); }
      catch (Exception e) { throw new RuntimeException(e); }
    }
    public boolean isOffline() { return false; }
    public boolean showDocument(URL url) { return false; }
    public boolean isWebBrowserSupported() { return false; }
  }

  @Test
  void scoutReportsGatewayAndTracerouteToRepository() throws Exception {
    // Installed process-wide before main runs.
    ServiceManager.setServiceManagerStub(new LoopbackWebStart());
    System.setProperty("repository", "127.0.0.1");
    String report;
    try (ServerSocket repository = new ServerSocket(4443, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
      // If no report arrives within 30 seconds, accept throws SocketTimeoutException and the test
      // fails instead of hanging.
      repository.setSoTimeout(30000);
      FirstHopScout.main(new String[] { "192.0.2.10", "127.0.0.1" });
      try (Socket s = repository.accept(); InputStream in = s.getInputStream()) {
        // Reads until the scout closes its side.
        report = new String(in.readAllBytes());
      }
    }
    Matcher m = Pattern.compile("@@@(\\d+\\.\\d+\\.\\d+\\.\\d+)@@\\[traceroute to 127\\.0\\.0\\.1 .*\\]@@@").matcher(report);
    assertTrue(m.matches(), report);

    JTextArea window = null;
    // If no frame has the title, window stays null and the check below throws, failing the test.
    for (Frame f : Frame.getFrames())
      if (f.getTitle().equals("NTAP/NDT first-hop scout"))
        window = (JTextArea) ((JFrame) f).getContentPane().getComponent(0);
    assertTrue(window.getText().contains("Your first-hop router's IP address seems to be:\n   " + m.group(1) + "\n"));
  }

  @Test
  void transmitResultsFailsWhenNothingListens() throws Exception {
    int port;
    // The socket is closed at once, so the port it got is most likely free with nothing listening.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    assertFalse(FirstHopScout.transmitResults("127.0.0.1", port, "@@@report@@@"));
  }

  @Test
  void badArgumentsEndTheProgram() throws Exception {
    assertDies("ERROR: i expect exactly 2 arguments", "192.0.2.10");
    assertDies("ERROR: one of [192.0.2.10, 300.1.1.1] isn't a valid IP.", "192.0.2.10", "300.1.1.1");
  }

  private static void assertDies(String error, String... args) throws Exception {
    String[] command = new String[4 + args.length];
    command[0] = System.getProperty("java.home") + "/bin/java";
    command[1] = "-cp";
    command[2] = System.getProperty("java.class.path");
    command[3] = "FirstHopScout";
    System.arraycopy(args, 0, command, 4, args.length);
    // Merging stderr into stdout lets the error text be read from one stream.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    // A child still running after 30 seconds means the argument check did not stop the program.
    if (!p.waitFor(30, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      fail("the program went on after its argument check");
    }
    String out = new String(p.getInputStream().readAllBytes());
    assertNotEquals(0, p.exitValue(), out);
    assertTrue(out.contains(error), out);
    // The start message must never appear, which shows the program ended before starting.
    assertFalse(out.contains("first-hop scout demo starting"), out);
  }
}
