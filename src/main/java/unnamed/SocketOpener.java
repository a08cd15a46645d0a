/*
 * Opens a socket connection on a worker thread so the caller waits no longer than a set timeout.
 * open starts the thread and blocks in awaitConnection on this object's monitor. run stores either
 * the connection or the error, then notifies the waiter. If the wait ends with neither, the caller
 * marks the attempt abandoned, and run closes a connection that arrives later. Errors are rethrown
 * on the caller's thread with their own type where possible.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketOpener extends Thread {

   private SocketConnection connection;
   private Throwable error;
   private boolean abandoned;
   private final String url;
   private final int mode;
   private final int timeoutMs;
   public static boolean reconnecting = false;
   public static boolean cancelled = false;
   public static String fallbackHost = null;


   private SocketOpener(String url, int mode, int timeoutMs) {
      this.url = url;
      this.mode = mode;
      this.timeoutMs = timeoutMs;
   }

   public static SocketConnection open(String url, int mode, int timeoutMs) throws IllegalArgumentException, ConnectionNotFoundException, IOException, SecurityException {
      SocketOpener opener;
      opener = new SocketOpener(url, mode, timeoutMs);

      opener.start();
      // A null result means the wait ended with neither a connection nor an error; it is reported
      // as ConnectionNotFoundException.
      Connection connection = opener.awaitConnection();
      if(connection == null) {
         throw new ConnectionNotFoundException(new StringBuffer().append("timeout:").append(url).toString());
      } else {
         return (SocketConnection)connection;
      }

   }

   public final void run() {
      try {
         // The final true asks Connector for timeout exceptions. Any Throwable is kept, so errors
         // never escape the worker thread.
         this.connection = (SocketConnection)Connector.open(this.url, this.mode, true);
      } catch (IOException e) {
         this.error = e;
      } catch (Throwable e) {
         this.error = e;
      }

      // Reading abandoned and notifying under the same lock as the waiter makes each side see the
      // other's final state.
      synchronized(this) {
         if(this.abandoned && this.connection != null) {
            try {
               this.connection.close();
            } catch (IOException e) {
            }
         }
         this.notify();
      }
   }

   private Connection awaitConnection() throws IOException, SecurityException {
      synchronized(this) {
         try {
            // Checking first covers a worker that finished before the lock was taken; otherwise
            // its notify would be missed and the wait would run the full timeout. A timeoutMs of 0
            // waits with no limit.
            if(this.connection == null && this.error == null) {
               this.wait(this.timeoutMs);
            }
         } catch (InterruptedException e) {
            // a null connection afterwards is reported as a timeout
         }
         // a connection that comes after the timeout is closed by run()
         this.abandoned = this.connection == null && this.error == null;
      }

      // Known exception types are rethrown as they are; any other Throwable is wrapped in a
      // RuntimeException carrying its text.
      if(this.error != null) {
         if(this.error instanceof ConnectionNotFoundException) {
            throw (ConnectionNotFoundException)this.error;
         } else if(this.error instanceof SecurityException) {
            throw (SecurityException)this.error;
         } else if(this.error instanceof IOException) {
            throw (IOException)this.error;
         } else if(this.error instanceof IllegalArgumentException) {
            throw (IllegalArgumentException)this.error;
         } else {
            throw this.error instanceof RuntimeException ? (RuntimeException)this.error : new RuntimeException(this.error.toString());
         }
      } else {
         return this.abandoned ? null : this.connection;
      }
   }
}
