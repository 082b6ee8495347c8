/*
 * Performs one HTTPS request for a Handler, in the same shape as the plain HTTP task but queued on
 * HttpsRequestQueue and with a form POST entry point. fetchText, fetchBitmap and postForm store
 * the URL, the mode and, for postForm, the parameter map, then enqueue the task; the queue calls
 * run on a fresh thread. run sends what=0, switches on requestMode to read a text body, send a
 * URL-encoded form, decode a Bitmap or post bodyParams, and replies with what=1 or what=2. The
 * connection field lets the finally block release whichever connection a branch opened.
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

// HttpsRequestTask - runs a single HTTPS request (GET for text or bitmap, or a
// POST) on a worker thread, delivering results and failures back to the
// caller's Handler as String / Bitmap / error messages.
public class HttpsRequestTask implements Runnable  {
    /**
     * Target of all replies: what=0 when run starts, what=1 with a String or Bitmap, what=2 with
     * an error String.
     */
    private Handler replyHandler;
    /**
     * 0 text GET, 1 form POST, 2 bitmap GET, 3 body POST; another value matches no case and only
     * what=0 is sent.
     */
    private int requestMode;
    private String requestUrl;
    /**
     * Typed as HttpsURLConnection, so the URL must use https: an http URL makes the casts in run
     * throw ClassCastException, which the IOException handlers do not catch.
     */
    private HttpsURLConnection connection = null;
    private Map<String, Object> bodyParams;
    /**
     * Set only by postForm and read only by mode 1.
     */
    private Map<String, String> formParams;

    HttpsRequestTask(Handler handler) {
        this.replyHandler = handler;
    }

    /**
     * Fields are set before enqueue because the queue may start run on another thread at once.
     */
    public void fetchText( String url) {
        requestUrl = url;
        requestMode = 0;    // mode : https get for text
        HttpsRequestQueue.getInstance().enqueue(this);
    }

    public void fetchBitmap( String url) {
        requestUrl = url;
        requestMode = 2;    // mode : https get for bitmap
        HttpsRequestQueue.getInstance().enqueue(this);
    }

    /**
     * Keeps the caller's map itself and reads it only when run reaches mode 1 on the worker
     * thread, so the entries present at that moment are what gets sent.
     */
    public void postForm( String url, Map<String, String> paramsFromCaller) {
        requestUrl = url;
        requestMode = 1;    // mode : https post with form data
        this.formParams = paramsFromCaller;
        HttpsRequestQueue.getInstance().enqueue(this);
    }

    public void run() {
        // Posted before the URL is parsed, so the receiver sees it even when the request fails at
        // once.
        replyHandler.sendMessage(Message.obtain(replyHandler, 0));

        try {
            // A malformed string throws here, leaving connection null so the finally block skips
            // disconnect.
            URL url = new URL(requestUrl);

            switch (requestMode) {
                case 0:     // https get for text
                    {
                        connection = (HttpsURLConnection) url.openConnection();
                        // getInputStream throws an IOException for status 400 and above, so those
                        // reach the catch with the exception message rather than the response
                        // body.
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        String result = "";
                        String buffer = "";
                        // readLine drops line endings, so a body of "a\nb" is delivered as "ab".
                        while ((buffer = bufferedReader.readLine()) != null) {
                            result += buffer;
                        }
                        bufferedReader.close();
                        inputStream.close();
                        Message response;
                        // Only non-200 codes that still return a body get here, for example 201 or
                        // 204, and they are sent as what=2 carrying that body.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            response = Message.obtain(replyHandler, 2, result);
                        } else {
                            response = Message.obtain(replyHandler, 1, result);
                        }
                        replyHandler.sendMessage(response);
                    }
                    break;
                case 1:
                    {
                        connection = (HttpsURLConnection) url.openConnection();
                        // Read and connect timeouts in milliseconds, 10 s and 15 s; the GET modes
                        // leave the connection's defaults.
                        connection.setReadTimeout(10000);
                        connection.setConnectTimeout(15000);
                        connection.setRequestMethod("POST");
                        connection.setDoInput(true);
                        connection.setDoOutput(true);

						// Below API 21 the form POST sets Tls12SocketFactory on this connection
						// alone, before any I/O, since the factory must be in place before
						// connecting; the other modes use the default factory.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
							try {
								connection.setSSLSocketFactory(new Tls12SocketFactory());
							} catch (Exception exception) {
								// If the factory cannot be built, the message is printed and the
								// request goes ahead with the default factory.
								System.out.println(exception.getMessage());
							}
						}

                        StringBuilder postData = new StringBuilder();
                        // Pairs are URL-encoded and joined with '&': {"id":"7","note":"a b"}
                        // becomes id=7&note=a+b in the map's iteration order; an empty map sends
                        // an empty body.
                        for (Map.Entry<String, String> param : this.formParams.entrySet()) {
                            if (postData.length() != 0) postData.append('&');
                            postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                            postData.append("=");
                            postData.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                        }

                        // Send the POST request
                        OutputStream outputStream = connection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(outputStream, "UTF-8"));
                        writer.write(postData.toString());
                        writer.flush();
                        // Closing the writer completes the body; getInputStream below then sends
                        // the request and waits for the reply.
                        writer.close();
                        outputStream.close();
                        // Get a server response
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
                case 2:
                    {
                        connection = (HttpsURLConnection) url.openConnection();
                        InputStream inputStream = connection.getInputStream();
                        // Returns null for data that is not an image; the null is still sent as
                        // what=1, and the status code is not consulted in this mode.
                        Bitmap img = BitmapFactory.decodeStream(inputStream);
                        replyHandler.sendMessage(Message.obtain(replyHandler, 1, img));
                        inputStream.close();
                    }
                    break;
                case 3:
                    {
                        // Setup our connection properties
                        connection = (HttpsURLConnection) url.openConnection();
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

                        if (connection.getResponseCode()!= HttpsURLConnection.HTTP_OK){
                            response = Message.obtain(replyHandler, 2, result);
                        }
                        else {
                            response = Message.obtain(replyHandler, 1, result);
                        }
                        replyHandler.sendMessage(response);
                    }
            }
        } catch (MalformedURLException e) {
            // MalformedURLException extends IOException; both handlers send what=2 with
            // getMessage(), which may be null.
            replyHandler.sendMessage(Message.obtain(replyHandler, 2, e.getMessage()));
        } catch (IOException e) {
            replyHandler.sendMessage(Message.obtain(replyHandler, 2, e.getMessage()));
        }
        finally {
            if (connection != null) {
                // Frees the connection on success and on error alike.
                connection.disconnect();
            }
            // This must run after every request so the next queued task starts, whatever it threw.
            HttpsRequestQueue.getInstance().onTaskFinished(this);
        }
    }
}
