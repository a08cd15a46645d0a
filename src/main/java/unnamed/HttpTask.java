package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpTask implements Runnable {
   private String url;
   private GameClient context;
   private String smscAddress = null;
   private int purchaseCount;
   public int retryCount = 0;
   public String resultText = null;
   /**
    * Shared by all instances and filled once by the static block; every prepared request receives
    * this table as its header set.
    */
   private static Hashtable defaultHeaders = new Hashtable();
   private UrlBuilder request;

   public HttpTask(GameClient context) {
      this.context = context;
   }

   /**
    * count is only used later, when the success text reports how many units were bought.
    */
   public final void startGet(String host, String path, int count) {
      this.purchaseCount = count;
      if(path == null) {
         path = "";
      }

      this.url = new StringBuffer().append("http://").append(host).append(path).toString();
      Thread thread;
      (thread = new Thread(this)).start();
   }

   /**
    * Only HTTP 200 or 302 are accepted: a 302 returns the Location header as the result, a 200
    * returns the body decoded as UTF-8 and trimmed, and any other status throws. Streams and the
    * connection are closed in finally, even when the method throws.
    */
   private String fetch(String address) throws Throwable {
      ByteArrayOutputStream buffer = null;
      HttpConnection connection = null;
      InputStream input = null;
      OutputStream output = null;
      String result;

      try {
         connection = (HttpConnection)Connector.open(address);
         connection.setRequestProperty("User-Agent", "");
         connection.setRequestMethod("GET");
         // The reference comparison means the prepared method, headers and body apply only to the
         // first fetch of this.url; addresses followed from replies are new strings, so they are
         // fetched with a plain GET.
         if(this.request != null && address == this.url) {
            connection.setRequestMethod(this.request.method);
            for(Enumeration keys = this.request.metadata.keys(); keys.hasMoreElements();) {
               String key = (String)keys.nextElement();
               connection.setRequestProperty(key, (String)this.request.metadata.get(key));
            }
            if(this.request.payload != null && "POST".equals(this.request.method)) {
               output = connection.openOutputStream();
               output.write(this.request.payload);
            }
         }

         int status;
         if((status = connection.getResponseCode()) == 302) {
            result = connection.getHeaderField("Location");
         } else {
            if(status != 200) {
               throw new IOException(new StringBuffer().append("HTTP Status:").append(status).toString());
            }

            input = connection.openInputStream();
            buffer = new ByteArrayOutputStream();

            int value;
            // Reads one byte at a time until end of stream, so the whole body is held in memory
            // before decoding.
            while((value = input.read()) != -1) {
               buffer.write(value);
            }

            result = new String(buffer.toByteArray(), "UTF-8");
            result = result.trim();
         }
      } finally {
         if(buffer != null) {
            try {
               buffer.close();
            } catch (Exception e) {
               ;
            }
         }

         this.closeQuietly(output, input, connection);
      }

      return result;
   }

   /**
    * Any failure, including a non-200 status, leads to empty screen text, with the exception text
    * kept in resultText. In every case the screen is then shown.
    */
   private void runRequest() {
      RechargeScreen screen = this.context.getListScreen(22);

      try {
         String s = this.fetch(this.url);
         // a reply that is itself a URL is followed
         while (s != null && s.startsWith("http://")) {
            try {
               // Waits half a second before each followed address; an interrupt just skips the
               // wait.
               Thread.sleep(500L);
            } catch (Exception e) {
            }
            s = this.fetch(s);
         }
         if (s == null) {
            screen.setText("");
            screen.setHeaderText("");
         } else if (s.startsWith("fail")) {
            screen.setText("");
            screen.setHeaderText(s.substring(5));
         } else if (s.startsWith("error")) {
            screen.setText("");
            screen.setHeaderText(s.substring(6));
         } else if (s.startsWith("success")) {
            screen.setText("");
            StringBuffer sb;
            (sb = new StringBuffer()).append(new StringBuffer().append("\u8cfc\u8cb7\u524d\u7684\u86d9\u5e63\uff1a").append(this.context.getSetting(21)).toString());
            sb.append(new StringBuffer().append("\n\u672c\u6b21\u8cfc\u8cb7\u86d9\u5e63\uff1a").append(this.purchaseCount).toString());
            // The new balance is everything after the first colon: "success:120" stores "120".
            // With no colon, indexOf gives -1, so the whole reply is stored.
            this.context.setSetting(21, s.substring(s.indexOf(":") + 1));
            sb.append(new StringBuffer().append("\n\u6211\u73fe\u6709\u86d9\u5e63\uff1a").append(this.context.getSetting(21)).toString());
            screen.setHeaderText(sb.toString());
         } else {
            screen.setText("");
            screen.setHeaderText("");
         }
      } catch (Throwable e) {
         this.resultText = e.toString();
         screen.setText("");
         screen.setHeaderText("");
      }
      this.context.gameCanvas.setWindow(screen);
   }

   public final void startSms(String number, String text, int count) {
      this.url = new StringBuffer().append("sms://").append(number).toString();
      boolean hasSmsc = (this.smscAddress = System.getProperty("wireless.messaging.sms.smsc")) != null;
      boolean available = hasSmsc;
      if(!hasSmsc) {
         try {
            Class.forName("javax.wireless.messaging.Message");
            available = true;
         } catch (Exception e) {
            available = false;
         }
      }

      if(available) {
         Thread thread;
         (thread = new Thread(this)).start();
      }

   }

   /**
    * Does not start the thread, so start() must follow. A null host falls back to
    * SocketOpener.fallbackHost.
    */
   public final void startPost(String host, String path, boolean post, byte[] body, int serviceMode, int buttonRequest, String followUrl) {
      if(host == null) {
         host = SocketOpener.fallbackHost;
      }

      if(path == null) {
         path = "";
      }

      this.url = new StringBuffer().append("http://").append(host).append(path).toString();
      this.request = new UrlBuilder(this.url, post?"POST":"GET", body, defaultHeaders);
      // this.url is taken back from the builder so that fetch's identity check matches the address
      // it is given.
      this.url = this.request.url;
   }

   public final void start() {
      Thread thread;
      (thread = new Thread(this)).start();
   }

   public final void run() {
      this.runRequest();
   }

   /**
    * Closes the output, then the input, then the connection, ignoring any exception from each one
    * so the remaining ones still close.
    */
   private void closeQuietly(OutputStream output, InputStream input, HttpConnection connection) {
      if(output != null) {
         try {
            output.close();
            synchronized(this) {
            }
         } catch (Exception e) {
            ;
         }
      }

      if(input != null) {
         try {
            input.close();
            synchronized(this) {
            }
         } catch (Exception e) {
            ;
         }
      }

      if(connection != null) {
         try {
            connection.close();
         } catch (Exception e) {
            ;
         }
      }

   }

   static {
      // The connection is asked to close after each response, and the Accept headers list markup
      // text types.
      defaultHeaders.put("Connection", "Close");
      defaultHeaders.put("Accept", "text/xml, text/html,text/vnd.wap.wml");
      defaultHeaders.put("Accept-Charset", "gb2312,iso-8859-1, utf-8");
      defaultHeaders.put("Accept-Language", "");
   }
}
