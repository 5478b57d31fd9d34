/*
 * Stand-in for the ClamAV daemon (clamd), the outside server that scans files for malware, which
 * base/security/ClamAVCheck and the loading thread reach at the global setting "malwareScanner".
 * It answers PING, VERSION and INSTREAM over TCP as clamd does (each command prefixed by "z" and
 * ended by a NUL, or prefixed by "n" and ended by a new line; one command a connection), and
 * reports the standard EICAR anti-virus test file as found. It has no virus signatures: every
 * other stream is clean. Start it with main (argument: the port, 3310 by default) or start(int).
 * Written from the clamd protocol as a client uses it.
 */
package org.obvavik.clamd;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A clamd stand-in listening on the loopback address.
 */
public final class ClamdStandIn implements Closeable {

  /** The standard EICAR anti-virus test file, without the white space that may end it. */
  private static final byte[] EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*"
      .getBytes(StandardCharsets.US_ASCII);

  /** The name that ClamAV gives the test file. */
  private static final String EICAR_SIGNATURE = "Eicar-Test-Signature";

  private final ServerSocket server;

  private ClamdStandIn(ServerSocket server) {
    this.server = server;
  }

  /**
   * Starts a stand-in, answering in threads of its own.
   *
   * @param port the port, 0 for a free one
   *
   * @return the stand-in, listening
   *
   * @throws IOException if the port cannot be used
   */
  public static ClamdStandIn start(int port) throws IOException {
    ClamdStandIn clamd = new ClamdStandIn(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
    Thread accept = new Thread(clamd::accept, "clamd-stand-in");
    accept.setDaemon(true);
    accept.start();
    return clamd;
  }

  /**
   * Runs a stand-in until the process is stopped.
   *
   * @param args the port (3310 by default)
   */
  public static void main(String[] args) throws IOException, InterruptedException {
    ClamdStandIn clamd = start(args.length > 0 ? Integer.parseInt(args[0]) : 3310);
    System.out.println("clamd stand-in listening on localhost:" + clamd.port());
    Thread.currentThread().join();
  }

  /**
   * @return the port it listens on
   */
  public int port() {
    return this.server.getLocalPort();
  }

  /**
   * Stops listening.
   */
  @Override
  public void close() throws IOException {
    this.server.close();
  }

  private void accept() {
    while (!this.server.isClosed()) {
      try {
        Socket client = this.server.accept();
        Thread answer = new Thread(() -> answer(client), "clamd-stand-in-client");
        answer.setDaemon(true);
        answer.start();
      } catch (IOException ex) {
        return;
      }
    }
  }

  /**
   * Reads one command, answers it and closes the connection.
   */
  private static void answer(Socket client) {
    try (client) {
      DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
      StringBuilder command = new StringBuilder();
      int first = in.read();
      char end = first == 'z' ? '\0' : '\n';
      if (first != 'z' && first != 'n' && first != -1) command.append((char) first);
      for (int b = in.read(); b != -1 && b != end; b = in.read()) command.append((char) b);
      String reply = switch (command.toString().trim()) {
        case "PING" -> "PONG";
        // This reply is fixed, unlike clamd, which puts its signature database version and date
        // after the slashes.
        case "VERSION" -> "ClamAV 1.0.0 (ObvaVik stand-in)/0/no signatures";
        case "INSTREAM" -> "stream: " + (isEicar(readStream(in)) ? EICAR_SIGNATURE + " FOUND" : "OK");
        default -> "UNKNOWN COMMAND";
      };
      OutputStream out = client.getOutputStream();
      out.write((reply + end).getBytes(StandardCharsets.US_ASCII));
      out.flush();
    } catch (IOException ex) {
      // the client went away
    }
  }

  /**
   * Reads the chunks of an INSTREAM command: each a length (4 bytes, big-endian) then its bytes,
   * until a length of 0.
   */
  private static byte[] readStream(DataInputStream in) throws IOException {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    // The chunks are gathered however long the stream is, unlike clamd, which answers "INSTREAM
    // size limit exceeded. ERROR" once the stream passes its StreamMaxLength.
    for (int length = in.readInt(); length > 0; length = in.readInt()) data.write(in.readNBytes(length));
    return data.toByteArray();
  }

  /**
   * @return whether the data is the EICAR test file: its 68 characters first, then only white
   *         space, 128 bytes at most
   */
  private static boolean isEicar(byte[] data) {
    if (data.length < EICAR.length || data.length > 128 || !Arrays.equals(data, 0, EICAR.length, EICAR, 0, EICAR.length))
      return false;
    for (int i = EICAR.length; i < data.length; i++) {
      if (" \t\r\n\u001a".indexOf(data[i]) < 0) return false;
    }
    return true;
  }

}
