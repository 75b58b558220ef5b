/*
 * Finds the machine's default gateway and runs a traceroute toward the host the program was
 * launched from. It shows both in a Swing text area and sends them to a repository over a plain
 * TCP socket. main checks the two dotted-quad arguments with isValidIP, asks Java Web Start for
 * the codebase host, picks route and traceroute commands by os.name, and runs them through
 * getOutput. It then scans the routing table with a regex for each OS, and transmitResults sends
 * the gateway and the traceroute text. Any fatal step calls die, which ends the JVM with status 1.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.swing.JFrame;
import javax.swing.JTextArea;

/* PROGRAM DESCRIPTION:
 *
 * The first-hop scout is meant to be launched through the user's web browser.
 * It identifies the user's first-hop router, runs a traceroute towards the
 * server, and communicates that data back to the data repository.
 *
 * This client transmits its report to the data repository immediately.
*/


public class FirstHopScout {

  /**
   * Sends text to the given area, or to standard output when the area is null; appending adds no
   * newline, so callers supply their own.
   */
  public static void say(String whatToSay, JTextArea whereToSay) {
    if (whereToSay == null)
      System.out.println(whatToSay);
    else
      whereToSay.append(whatToSay);
  }

  /**
   * Most diagnostic messages use this overload, so they reach the console rather than the window.
   */
  public static void say(String whatToSay) {
    FirstHopScout.say(whatToSay, null);
  }

  public static void die() {
    say("oooooooooooooooh, i'm dying..");
    // The five-second pause leaves the last messages and the window on screen before exiting with
    // status 1; an interrupted sleep is only logged.
    try { Thread.sleep(5000); }
    catch (Exception e) { e.printStackTrace(); }
    say("i'm done now.");
    System.exit(1);
  }

  /**
   * Collects only the process's standard output, one element per line with "\n" put back because
   * readLine strips it. Blocks until the command closes its output and ends.
   */
  public static Vector getOutput(String command) throws Exception {
    Vector lines = new Vector();
    String line = null;
    Process p = Runtime.getRuntime().exec(command);
    BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
    
    try {
      while ((line = br.readLine()) != null)
        lines.add(line + "\n");
    } finally {
      br.close();
      // Standard error is closed without being read, and stdin is closed because nothing is
      // written to the command.
      p.getErrorStream().close();
      p.getOutputStream().close();
    }
    // The exit status is not checked, so a failing command yields whatever lines it printed,
    // possibly none.
    p.waitFor();
    
    return lines;
  }

  /** Validates dotted-quad IP addresses whose last quad lies between 1 and 254.
   */
  public static boolean isValidIP(String str) {
    boolean ret = true;
    int i = 0, k = 0;
    // The pattern allows up to three digits per part, so ranges are checked numerically
    // afterwards; any other shape, such as a host name or five parts, fails here.
    String pattern = "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$"; 
    Pattern r = Pattern.compile(pattern);

    Matcher m1 = r.matcher(str);
    if (m1.matches()) {
      // groupCount is 4, so this loop covers only the first three parts, each of which must be
      // 0..255, and leaves i at 4 for the last-part check; every bad part is reported, not just
      // the first.
      for (i=1; i<m1.groupCount(); i++) {
	boolean invalid = false;
	String tst = m1.group(i);
	try {
	  k = Integer.parseInt(tst);
	  if ((k < 0) || (k > 255)) invalid = true;
	} catch (Exception e) { invalid = true; }
	if (invalid) {
	  say("ERROR: the number '" + tst + 
	      "' is not a valid element of a dotted-quad IP address.");
	  ret = false;
	}
      }

      // now, check the last quad
      try {
	k = Integer.parseInt(m1.group(i));
	if ((k < 1) || (k > 254)) {
	  say("ERROR: the number '" + k + 
	      "' is not a valid last-quad in an IP address.");
	  ret = false;
	}
      }catch (Exception e) {}

    } else {
      say("ERROR: unable to validate the well-formedness of your IP address ('" 
	  + str + "').");
      ret = false;
    }

    return ret;
  }

  /**
   * Opens a new connection for each call and writes the string in the platform default charset.
   * Any failure to connect or write is printed and yields false, and the socket is closed on every
   * path.
   */
  public static boolean transmitResults(String whereToGo, int port, 
					String dataToSend) {
    boolean retGood = true;
    Socket dataRepository = null;
    BufferedWriter dataRepoWriter = null;

    try {
      // establish a connection to the data repository
      dataRepository = new Socket(whereToGo, port);
      dataRepoWriter = new BufferedWriter(new OutputStreamWriter(dataRepository.getOutputStream()));

      // transmit data (and make sure it gets there).
      dataRepoWriter.write(dataToSend, 0, dataToSend.length());
      dataRepoWriter.flush();

      // clean up the connection
      dataRepoWriter.close();
    }catch (Exception e) {
      e.printStackTrace();
      retGood = false;
    } finally {
      try { if (dataRepository != null) dataRepository.close(); }
      catch (Exception e) { e.printStackTrace(); }
    }
    
    // The outcome goes only to the console; main ignores the return value.
    say("OKAY, i think that things worked? => " + retGood);
    return retGood;
  }


  public static void main(String[] arg) {
    // general var's
    String osName = System.getProperty("os.name");
    String route_command = null, trcrt_command = null,
      defaultGW = null, server = null, localhost = null, 
      anchor1 = null, anchor2 = null;
    Vector rt = null, tr = null;
    int i = 0;

    // anchor1 and anchor2 are only logged and shown; the traceroute target is the codebase host,
    // not either argument.
    if (arg.length != 2) {
      say("ERROR: i expect exactly 2 arguments -- the IP addresses of the first anchor host (the client) and the second anchor host (the target or far-endpoint of the test).\n");
      FirstHopScout.die();
    } else {
      // validate both addresses so that every problem gets reported
      boolean firstValid = FirstHopScout.isValidIP(arg[0]);
      boolean secondValid = FirstHopScout.isValidIP(arg[1]);
      if (!(firstValid && secondValid)) {
	say("ERROR: one of [" + arg[0] + ", " + arg[1] + 
	    "] isn't a valid IP. ");
	die();
      } else {
	anchor1 = arg[0];
	anchor2 = arg[1];
      }
    }
    
    // test if we were run via WebStart.
    try {
      // Outside Java Web Start the lookup throws, leaving both server and localhost null; with no
      // server, no traceroute command is built and main later reaches die.
      BasicService bs = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
      server = bs.getCodeBase().getHost();
      localhost = InetAddress.getLocalHost().getCanonicalHostName();
    }catch (Exception e) {
      say("WARNING: ServiceManager.lookup() failed.  This is okay if you ran this on your local machine, NOT over the web.\n");
    }

    JFrame f = new JFrame("NTAP/NDT first-hop scout");
    // Only the gateway and traceroute results are appended to this 30-by-80 area; other messages
    // go to standard output.
    JTextArea giantWindow = new JTextArea("This NTAP/NDT scout program does two things:\n" +
                                          "(1) it tries to identify your router's IP address and\n" +
                                          "(2) it tries to run a traceroute from your machine to the \n" +
                                          "   test destination (IP=" + anchor2 + ").\n\n" +
                                          "This application will not modify your machine or anything \n" +
                                          "   on it in any way.\n\n",
                                          30, 80);
    giantWindow.setEditable(false);
     
    f.setSize(600, 350);
    f.getContentPane().add(giantWindow);
    f.show();

    say ("INFO:  first-hop scout demo starting (" + osName + "/" + server + ")");
    say ("\nserver: " + server + "\nlocalhost: " + localhost + "\nanchor1: " + anchor1 + "\nanchor2: " + anchor2);

    // stores command strings
    if ("Linux".equals(osName)) {
      // route -n and netstat -rn both print numeric tables whose default-route line is matched
      // further down.
      route_command = "/sbin/route -n";
      if (server == null) {
        say("INFO:  unable to perform traceroute -- failed to identify serverHost.\n");
      } else {
        trcrt_command = "/usr/sbin/traceroute -n " + server;
      }
    } else if (("Mac OS X").equals(osName) || ("Darwin").equals(osName)) {
      route_command = "/usr/sbin/netstat -rn";
      if (server == null) {
        say("INFO:  unable to perform traceroute -- failed to find serverHost.\n");
      } else {
        trcrt_command = "/usr/sbin/traceroute -n " + server;
      }
    } else {
      // Any other os.name, including Windows, stops the program before any command runs.
      say("err... dunno that OS: " + osName);
      say("An error has occurred; sorry.  Exiting ...");
      die();
    }

    // If the traceroute command throws, the program dies even though the routing table was already
    // read.
    try {
      // gets the routing table output
      rt = FirstHopScout.getOutput(route_command);

      // if available
      if (trcrt_command != null)
	tr = FirstHopScout.getOutput(trcrt_command);
    }catch (Exception ie) {
      ie.printStackTrace();
      die();
    }

    if ("Linux".equals(osName)) {
      // read in the output using regexs to identify defaultGW's IP address.
      String pattern = "^0\\.0\\.0\\.0\\s*(\\S*).*$";
      Pattern r = null;
      Matcher m = null;
      
      for (i=0; i<rt.size(); i++) {
	r = Pattern.compile(pattern);
	m = r.matcher(((String) rt.get(i)).trim());
	if (m.matches()) {
	  defaultGW = m.group(1);
	  if (FirstHopScout.isValidIP(defaultGW)) {
	    break;
	  } else {
	    defaultGW = null;
	  }
	}
      }
    } else if (("Mac OS X").equals(osName) || ("Darwin").equals(osName)) {
      // read in the output using regexs to identify defaultGW's IP address.
      String pattern = "^default\\s*(\\S*).*$";
      Pattern r = null;
      Matcher m = null;
      
      for (i=0; i<rt.size(); i++) {
	r = Pattern.compile(pattern);
	m = r.matcher(((String) rt.get(i)).trim());
	if (m.matches()) {
	  defaultGW = m.group(1);
	  if (FirstHopScout.isValidIP(defaultGW)) {
	    break;
	  } else {
	    defaultGW = null;
	  }
	}
      }
    }
    
    // Without a gateway nothing is sent, because die exits before the traceroute step.
    if (defaultGW != null) {
      say("Your first-hop router's IP address seems to be:\n   " + defaultGW + "\n", giantWindow);
    } else {
      say("\nERROR:  sorry, unable to determine your first-hop router's IP address.", giantWindow);
      die();
    }
    
    if (tr != null) {
      say("\nThe traceroute (from " + localhost + " to " + server + ")\n" +
	       "   returned the following data :\n\n" + tr.toString(), giantWindow);

      // Vector.toString wraps the lines in brackets separated by ', ', and each line keeps its
      // newline, which becomes <br> for the repository.
      String txROUTEINFO = tr.toString().replaceAll("\n", "<br>").replaceAll("@@\\[", "@@<br>[");
      // The payload is '@@@' + gateway + '@@' + traceroute + '@@@'. The host comes from the
      // repository system property, and the port is fixed at 4443.
      FirstHopScout.transmitResults(System.getProperty("repository", "repository.example"), 4443, "@@@" + defaultGW + "@@" + txROUTEINFO + "@@@");
    } else {
      // This branch is reached whenever no codebase host was found, so runs outside Web Start end
      // here with status 1.
      say("\nERROR:  sorry, unable to retrieve any traceroute data.", giantWindow);
      die();
    }
  } //- main
} //- class
