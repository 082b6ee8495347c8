/*
 * Performs a single network request described by a URL and a numeric mode, then reports the
 * outcome to a Handler. fetchText and fetchBitmap record the URL and mode and hand the task to the
 * RequestQueue singleton, which calls run on its own thread. run opens the connection, picks a
 * branch by requestMode (0 text GET, 1 form POST, 2 image GET, 3 body POST), reads the response,
 * and posts messages whose obj is a String or a Bitmap. The connection is kept in a field so the
 * finally block can disconnect whichever one a branch opened, and the last step tells the queue to
 * start the next task.
 */
package com.synenex.cleartoken;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * This runs one HTTP or HTTPS request on a worker thread started by RequestQueue. It replies to the
 * handler with what=0 at the start, then what=1 with the result or what=2 with the error text.
 */
public class HttpRequestTask implements Runnable  {
    /**
     * Receives every message of this task; they are sent from the worker thread, and the Handler
     * delivers them on its own looper's thread.
     */
    private Handler replyHandler;
    /**
     * Selects the branch in run: 0 text GET, 1 form POST, 2 bitmap GET, 3 body POST; any other
     * value matches no case, so only the what=0 message is sent.
     */
    private int requestMode;
    private String requestUrl;
    /**
     * Held in a field rather than a local so the finally block in run can reach it; stays null
     * when the URL fails to parse.
     */
    private HttpURLConnection connection = null;
    private Map<String, Object> bodyParams;
    private Map<String, String> formParams;

    // Below API 21 TLS 1.1 and 1.2 are off by default, so the https requests turn them on, once.
    static {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Installs the factory process-wide, so every HttpsURLConnection created
                // afterwards uses it, including those opened by other classes; this runs when the
                // class is first initialized.
                HttpsURLConnection.setDefaultSSLSocketFactory(new Tls12SocketFactory());
            } catch (Exception exception) {
                // A failure is only printed; connections then keep the platform's own default
                // factory.
                System.out.println(exception.getMessage());
            }
        }
    }

    HttpRequestTask(Handler handler) {
        this.replyHandler = handler;
    }

    /**
     * URL and mode are set before enqueue because the queue may start run on another thread at
     * once, and run reads both fields.
     */
    public void fetchText( String url) {
        requestUrl = url;
        requestMode = 0;    // mode : http get for text
        RequestQueue.getInstance().enqueue(this);
    }

    /**
     * Mode 2 replies with a Bitmap, not a String, as the obj of the what=1 message.
     */
    public void fetchBitmap( String url) {
        requestUrl = url;
        requestMode = 2;    // mode : http get for bitmap
        RequestQueue.getInstance().enqueue(this);
    }

    public void run() {
        // Sent before the URL is parsed, so the receiver gets it even when the request fails at
        // once.
        replyHandler.sendMessage(Message.obtain(replyHandler, 0));

        try {
            // A malformed string throws here, before any connection exists, so connection stays
            // null and only the error message follows.
            URL url = new URL(requestUrl);

            switch (requestMode) {
                case 0:     // http get for text
                {
                    connection = (HttpURLConnection) url.openConnection();
                    // HttpURLConnection throws from getInputStream for status 400 and above, so
                    // those failures arrive through the IOException catch with the exception text,
                    // not the server body.
                    InputStream inputStream = connection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String result = "";
                    String buffer = "";
                    // readLine strips line endings, so lines are joined with no separator: a body
                    // of "ok\nyes" is delivered as "okyes".
                    while ((buffer = bufferedReader.readLine()) != null) {
                        result += buffer;
                    }
                    bufferedReader.close();
                    inputStream.close();
                    Message response;
                    // Reached only when a body could be read, so codes such as 201, 204 or an
                    // unfollowed 3xx land here and go out as what=2 with that body.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        response = Message.obtain(replyHandler, 2, result);
                    } else {
                        response = Message.obtain(replyHandler, 1, result);
                    }
                    replyHandler.sendMessage(response);
                }
                break;
                case 1:     // http post with form data
                {
                    connection = (HttpURLConnection) url.openConnection();
                    // Timeouts are in milliseconds: 10 s waiting for data, 15 s to connect; the
                    // GET branches set none and keep the connection's defaults.
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    // setDoOutput(true) must be set before getOutputStream can be used to send the
                    // POST body.
                    connection.setDoOutput(true);

                    StringBuilder postData = new StringBuilder();
                    for (Map.Entry<String, String> param : this.formParams.entrySet()) {
                        // Adds '&' only between pairs: {"a":"1","b":"x y"} in that iteration order
                        // becomes a=1&b=x+y, since URLEncoder turns spaces into '+'.
                        if (postData.length() != 0) postData.append('&');
                        postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                        postData.append("=");
                        postData.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }

                    // The body is written and closed before getInputStream, which sends the
                    // request and waits for the reply.
                    OutputStream outputStream = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(outputStream, "UTF-8"));
                    writer.write(postData.toString());
                    writer.flush();
                    writer.close();
                    outputStream.close();
                    InputStream inputStream = connection.getInputStream();

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String result = "";
                    String buffer = "";
                    while ((buffer = bufferedReader.readLine()) != null) {
                        result += buffer;
                    }
                    bufferedReader.close();
                    inputStream.close();
                    Message response;
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        response = Message.obtain(replyHandler, 2, result);
                    } else {
                        response = Message.obtain(replyHandler, 1, result);
                    }
                    replyHandler.sendMessage(response);
                }
                break;
                case 2:     // http get for bitmap
                {
                    connection = (HttpURLConnection) url.openConnection();
                    InputStream inputStream = connection.getInputStream();
                    // decodeStream returns null when the bytes are not a decodable image; that
                    // null is still sent as a what=1 result, and this mode does not check the
                    // status code.
                    Bitmap img = BitmapFactory.decodeStream(inputStream);
                    replyHandler.sendMessage(Message.obtain(replyHandler, 1, img));
                    // Closed after the message is sent; the Bitmap is already fully decoded, so
                    // the receiver does not need the stream.
                    inputStream.close();
                }
                break;
                case 3:     // http post for JSON
                {
                    // Setup our connection properties
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(10000 /* milliseconds */);
                    connection.setConnectTimeout(15000 /* milliseconds */);
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    // Push data to our stream
                    StringBuilder postData = new StringBuilder();
                    for (Map.Entry<String, Object> param : bodyParams.entrySet()) {
                        if (postData.length() != 0) postData.append('&');
                        postData.append(param.getKey() + param.getValue());
                    }

                    byte[] postDataBytes = postData.toString().getBytes("UTF-8");
                    connection.getOutputStream().write(postDataBytes);

                    // Get output
                    InputStream inputStream = connection.getInputStream();

                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(inputStream));
                    String result = "";
                    String buffer = "";
                    while ((buffer = bufferedReader.readLine()) != null) {
                        result += buffer;
                    }
                    bufferedReader.close();
                    inputStream.close();

                    Message response;

                    if (connection.getResponseCode()!= HttpURLConnection.HTTP_OK){
                        response = Message.obtain(replyHandler, 2, result);
                    }
                    else {
                        response = Message.obtain(replyHandler, 1, result);
                    }
                    replyHandler.sendMessage(response);
                }
            }
        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException; both handlers send what=2 with
            // getMessage(), which can be null.
            replyHandler.sendMessage(Message.obtain(replyHandler, 2, e.getMessage()));
        } catch (IOException e) {
            replyHandler.sendMessage(Message.obtain(replyHandler, 2, e.getMessage()));
        }
        finally {
            if (connection != null) {
                // Runs on success and failure alike, releasing the connection before the queue is
                // told to move on.
                connection.disconnect();
            }
        }
        // Removes this task from the running list, which lets RequestQueue start the next pending
        // task on a new thread.
        RequestQueue.getInstance().onTaskFinished(this);
    }
}
