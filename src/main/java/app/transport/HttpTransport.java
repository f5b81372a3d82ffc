/*
 * Sends Bayeux messages to baseUrl as JSON-array POST bodies, each batch on its own SendThread,
 * and hands parsed reply messages or a TransportException back to listeners. Two flags limit
 * traffic: s2cBusy lets one /meta/connect request run at a time, and c2sBusy lets one handshake or
 * queued batch run at a time. Batches added by enqueueBatch wait in pendingMessages until c2sBusy
 * is released. sendBatch posts through the shared NetworkApi when one exists, and otherwise over
 * an HttpURLConnection from a lazily made ConnectionFactory. The outcome handlers release the
 * matching flag through unlockClient before listeners are told, and a handshake reply's AWSALB
 * cookies are kept for setHeaders to merge into the cookie header.
 */
package app.transport;

import android.os.SystemClock;
import android.text.TextUtils;

import network.TransportException;
import messaging.message.BayeuxMessage;
import connection.ConnectionFactory;
import logging.Logger2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class HttpTransport extends ClientTransport {
    private final static String TAG = "fd.b";
    /**
     * Messages queued by enqueueBatch for the c2s path; only flushPendingMessages drains it. It
     * copies and clears the list under the list's lock, so a message added meanwhile is neither
     * sent twice nor lost between the copy and the clear.
     */
    private final List<BayeuxMessage> pendingMessages = Collections.synchronizedList(new ArrayList<BayeuxMessage>());

    /**
     * True while a handshake or a queued batch is in flight. It is claimed by compareAndSet in
     * send and flushPendingMessages, and cleared only in unlockClient.
     */
    private final AtomicBoolean c2sBusy = new AtomicBoolean(false);
    /**
     * True while a single /meta/connect request is in flight, so at most one connect runs at once.
     */
    private final AtomicBoolean s2cBusy = new AtomicBoolean(false);
    /**
     * Created on first use by sendBatch or sendOverHttpConnection, then reused for the
     * HttpURLConnection path. Locals named networkApi elsewhere hold the shared NetworkApi
     * instead.
     */
    private ConnectionFactory networkApi;
    /**
     * Cookie pairs kept from the last handshake reply, each ending in ';'. It is empty until then,
     * and setHeaders appends it to the cookie header only when non-empty.
     */
    String cookies = "";
    /**
     * Extra request headers for both send paths. setHeaders swaps in the caller's map, and
     * sendViaNetworkApi writes its User-Agent, Content-Type and Accept-Encoding into whichever map
     * is current.
     */
    private ConcurrentMap<String, String> headers = new ConcurrentHashMap<>();

    public HttpTransport(String baseUrl) {
        super(baseUrl);
    }

    /**
     * Starts one SendThread for everything queued, but only if it can claim c2sBusy. When the flag
     * is already held it just returns, and unlockClient calls back here once the running batch
     * ends.
     */
    private void flushPendingMessages() {
        if (c2sBusy.compareAndSet(false, true)) {

            if (pendingMessages.isEmpty()) {
                // The queue was empty, so release the flag and then look again. A message added
                // after the check, by a thread whose own flush found the flag taken, would
                // otherwise sit until the next flush.
                c2sBusy.set(false);
                if (!pendingMessages.isEmpty()) {
                    flushPendingMessages();
                }
                return;
            }

            List<BayeuxMessage> batchMessagesTowardsServer;
            synchronized (pendingMessages) {
                batchMessagesTowardsServer = new ArrayList<BayeuxMessage>(pendingMessages);
                pendingMessages.clear();
            }
            Thread sendThread = new SendThread(batchMessagesTowardsServer);
            sendThread.start();

            Logger2.info(TAG, "flush message mC2SBatchMessagesToSend ...");
        }
        else{
            Logger2.debug(TAG,"c2s HTTP client is busy");
        }
    }

    /**
     * Chooses the decoder from the reply header. Only a Content-Encoding of exactly lowercase gzip
     * is unzipped; any other value, or no header, gives a plain buffered stream.
     */
    private InputStream wrapResponseStream(HttpURLConnection connection, InputStream is) throws IOException {
        String contentEncoding = connection.getHeaderField("Content-Encoding");
        if (contentEncoding != null && contentEncoding.equals("gzip")) {
            return new GZIPInputStream(is);
        } else {
            return new BufferedInputStream(is);
        }
    }

    /**
     * Serialises each message with toJson into one JSON array in list order, so two messages give
     * [{...},{...}]. An empty list still gives [], which passes the callers' emptiness checks.
     */
    private String buildPostBody(List<BayeuxMessage> batchMessagesTowardsServer)
    {
        JSONArray mMessages = new JSONArray();
        for (int i = 0; i < batchMessagesTowardsServer.size(); i++) {
            mMessages.put(batchMessagesTowardsServer.get(i).toJson());
        }
        return mMessages.toString();
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and decodes the bytes with the platform
     * default charset. On success it closes the stream. On an IOException it returns whatever was
     * read before the failure, possibly an empty string, and leaves the stream open.
     */
    private String readResponseBody(InputStream inputStream)
    {
        String responseBody = "";
        ByteArrayOutputStream bytesRead = new ByteArrayOutputStream();
        int len;
        byte[] buffer = new byte[1024];
        try
        {
            while ((len = (inputStream).read(buffer)) != -1) {
                bytesRead.write(buffer, 0, len);
            }
            responseBody = bytesRead.toString();
            Logger2.debug(TAG,"Response body: ");
            Logger2.debug(TAG, responseBody);
            inputStream.close();
        }
        catch(IOException ioException)
        {
            Logger2.error(TAG,"Error happened reading response: " + ioException.getMessage());
            responseBody = bytesRead.toString();
        }
        return responseBody;
    }

    /**
     * Runs one batch off the caller's thread; send and flushPendingMessages start a new one per
     * batch. The flag the caller claimed stays set until the batch's outcome is handled.
     */
    private class SendThread extends Thread {
        private final List<BayeuxMessage> batchMessagesTowardsServer;

        SendThread(List<BayeuxMessage> batchMessagesTowardsServer)
        {
            this.batchMessagesTowardsServer = batchMessagesTowardsServer;
        }

        @Override
        public void run() {
            sendBatch(batchMessagesTowardsServer);
        }
    }

    /**
     * Releases the batch's busy flag before telling listeners, so queued c2s messages are already
     * being flushed when onFailure runs. Like the other outcome handlers it is synchronized on the
     * transport, so outcomes of concurrent batches are handled one at a time.
     */
    private synchronized void failBatch(TransportException transportException, List<BayeuxMessage> batchMessagesTowardsServer) {
        unlockClient(batchMessagesTowardsServer);
        notifyFailure(transportException, batchMessagesTowardsServer);
    }

    /**
     * Passes the failed request's elapsed milliseconds, HTTP status and error code to
     * NetworkApi.reportResponseError with no reply message, then fails the batch. Callers pass 0
     * for codes they do not have.
     */
    private synchronized void reportFailure(long reqFailTime, int rsp_http_code, int err_code, TransportException transportException, List<BayeuxMessage> batchMessagesTowardsServer) {
        NetworkApi.reportResponseError(this.baseUrl, reqFailTime, rsp_http_code, err_code, transportException.getMessage(), batchMessagesTowardsServer, null);
        failBatch(transportException, batchMessagesTowardsServer);
    }

    /**
     * Handles a 200 reply body. The flag is released first, then the body is parsed as a JSON
     * array of message objects. Each message is passed to reportResponseError with the timing and
     * codes, and the whole list is delivered through notifyResponse. A body that is not such an
     * array reaches the catch block, which delivers no partial list, though messages parsed before
     * the error were already reported.
     */
    private synchronized void handleResponse(String responseStr,  List<BayeuxMessage> batchMessagesTowardsServer, String baseUrl, Long reqResponseTime, int rsp_http_code, int err_code,  String err_msg) {
        unlockClient(batchMessagesTowardsServer);
        List<BayeuxMessage> result = new ArrayList<BayeuxMessage>();
        try {
            JSONArray json_msgs = new JSONArray(responseStr.trim());
            for (int i = 0; i < json_msgs.length(); i++) {
                BayeuxMessage currentMessage = new BayeuxMessage(json_msgs.getJSONObject(i));
                result.add(currentMessage);
                NetworkApi.reportResponseError(baseUrl, reqResponseTime, rsp_http_code, err_code, err_msg, batchMessagesTowardsServer, currentMessage);
            }
            notifyResponse(result);
        } catch (JSONException e) {
            Logger2.error(TAG, "JSON parse error: " + e.getMessage()+" response: " + responseStr);
            // The whole batch is reported as failed, even if no message could be parsed
            notifyFailure(new TransportException("JSON parse error:"+responseStr, e), batchMessagesTowardsServer);
        }

    }

    /**
     * Posts the batch through the shared NetworkApi, and each outcome ends in handleResponse,
     * reportFailure or failBatch, which release the busy flag. The get(0) calls rely on the batch
     * being non-empty, which holds because send wraps one message and flushPendingMessages sends
     * only a non-empty snapshot.
     */
    private void sendViaNetworkApi(String baseUrl,final long reqSendTime, final List<BayeuxMessage> batchMessagesTowardsServer) {
        // Only the first message decides whether this is a handshake, the only kind whose reply
        // cookies are kept.
        Boolean isHandshakeMsgRequest = "/meta/handshake".equals(batchMessagesTowardsServer.get(0).getChannel());
        NetworkApi networkApi = NetworkApi.getSharedInstance();

        if (networkApi != null) {
            String requestBodyStr = buildPostBody(batchMessagesTowardsServer);
            if (!TextUtils.isEmpty(requestBodyStr))
            {
                try {
                    String userAgent = System.getProperty("http.agent");
                    // These entries go into the shared headers map itself, so they remain for
                    // later requests on either path.
                    headers.put("User-Agent", userAgent);
                    headers.put("Content-Type","application/json");
                    headers.put("Accept-Encoding", "gzip");

                    Response response = networkApi.post2(networkApi.getContext(), baseUrl, headers, requestBodyStr);
                    processOkHttpResponse2(isHandshakeMsgRequest, reqSendTime, batchMessagesTowardsServer, response);
                } catch (NetworkException he) {
                    Logger2.error(TAG, "!!! HttpConnectionException error: " + he.getMessage()+", :msgHashCode:"+batchMessagesTowardsServer.get(0).hashCode());
                    int code = he.getResponseCode();
                    reportFailure(SystemClock.elapsedRealtime() - reqSendTime, code, code, new TransportException("HTTP connection error", he), batchMessagesTowardsServer);
                }catch(Exception e){
                    Logger2.error(TAG, "!!! HTTP error: " + e.getMessage()+", :msgHashCode:"+batchMessagesTowardsServer.get(0).hashCode());
                    reportFailure(SystemClock.elapsedRealtime() - reqSendTime, 0, 0,  new TransportException("HTTP connection error", e), batchMessagesTowardsServer);
                }catch(Throwable e){
                    Logger2.error(TAG,  " !!! exp " + e +";  in networkApiWithFlipper() msgHash: ("+batchMessagesTowardsServer.get(0).hashCode()+") Failed to generate post body: " + batchMessagesTowardsServer);
                    reportFailure(SystemClock.elapsedRealtime() - reqSendTime,0,0, new TransportException("HTTP connection error", e), batchMessagesTowardsServer);
                }
            }
            else{
                failBatch(new TransportException("Failed to generate post body"), batchMessagesTowardsServer);
            }
        }
        else {
            Logger2.error(TAG, "!!! networkApi == NULL; msgHash: ("+batchMessagesTowardsServer.get(0).hashCode()+") Failed to generate post body: " + batchMessagesTowardsServer);
            failBatch(new TransportException("!!! networkApi == NULL"), batchMessagesTowardsServer);
        }

    }

    /**
     * On 200 it keeps handshake cookies, reads the body through NetworkApi.readErrorBody, and
     * hands a non-empty body to handleResponse. An empty body, or any other status, becomes a
     * reportFailure with that status. The time passed in is when the request started, so each
     * elapsed value is now minus it.
     */
    private void processOkHttpResponse2(Boolean isHandshakeMsgRequest, long reqResponseTime, List<BayeuxMessage> batchMessagesTowardsServer,Response response) throws NetworkException {
        int responseCode = response.code();
        if(responseCode == HttpURLConnection.HTTP_OK) {
            final List<String> setCookies = response.headers().values("Set-Cookie");
            updateLastSetCookie2(isHandshakeMsgRequest, setCookies);

            NetworkApi networkApi = NetworkApi.getSharedInstance();
            String responseStr = networkApi.readErrorBody(response);
            Logger2.debug(TAG, "-apiWithFlipper.processOkHttpResponse(), responseStr: "+responseStr);

            if (!TextUtils.isEmpty(responseStr)) {
                handleResponse(responseStr,  batchMessagesTowardsServer,
                        this.baseUrl,
                        SystemClock.elapsedRealtime() - reqResponseTime, //timeTaken
                        responseCode, //statusCode
                        0, //errorCode
                        ""); //message
            }
            else {
                reportFailure(SystemClock.elapsedRealtime() - reqResponseTime, responseCode, 0, new TransportException("Empty response"), batchMessagesTowardsServer);
            }
        } else {
            Logger2.error(TAG, "processOkHttpResponse() HTTP status: " + responseCode);
            // The status message is read before the response is closed and is added to the failure
            // text when present, for example "HTTP not 200 OK: Not Found" for a 404.
            String retMsg = response.message();
            response.close();
            if (!TextUtils.isEmpty(retMsg)) {
                reportFailure(SystemClock.elapsedRealtime() - reqResponseTime, responseCode, 0, new TransportException("HTTP not 200 OK: " + retMsg), batchMessagesTowardsServer);
            }
            else {
                reportFailure(SystemClock.elapsedRealtime() - reqResponseTime, responseCode, 0, new TransportException("HTTP not 200 OK"), batchMessagesTowardsServer);
            }
        }
    }

    /**
     * Used when no shared NetworkApi exists: posts the batch over an HttpURLConnection, reads a
     * gzip or plain reply, and turns each outcome into handleResponse, reportFailure or failBatch.
     * The connection is disconnected in the finally block whatever happens.
     */
    private void sendOverHttpConnection(List<BayeuxMessage> batchMessagesTowardsServer)
    {
        // Request timing
        final long reqSendTime = SystemClock.elapsedRealtime();
        HttpURLConnection connection = null;
        try {
            // Double-checked creation so concurrent send threads make one ConnectionFactory. The
            // inner check under the lock stops a second thread that passed the outer check from
            // replacing the first thread's factory.
            if(networkApi == null)
            {
                synchronized (this) {
                    if(networkApi == null) {
                        networkApi = new ConnectionFactory(baseUrl);
                    }
                }
            }

            String userAgent = System.getProperty("http.agent");
            connection = networkApi.open();

            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type","application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", userAgent);
            // Applied after the defaults, so an entry with the same name replaces Content-Type,
            // Accept-Encoding or User-Agent. This is also how the cookie header built by
            // setHeaders reaches the server.
            for (Map.Entry<String, String> h : headers.entrySet()) {
                connection.setRequestProperty(h.getKey(), h.getValue());
            }

            // 5*60*1000 = 300000 ms, a five-minute connect timeout; no read timeout is set here.
            connection.setConnectTimeout(5*60*1000);
            String requestBodyStr = buildPostBody(batchMessagesTowardsServer);
            if (!TextUtils.isEmpty(requestBodyStr))
            {
                Map<String, List<String>> requestProperties = connection.getRequestProperties();
                Logger2.debug(TAG, "Request URL: "+this.baseUrl);
                Logger2.debug(TAG, "Request headers:");
                for (Map.Entry<String, List<String>> h : requestProperties.entrySet()) {
                    // Cookie values are session secrets and are not logged
                    Logger2.debug(TAG, h.getKey() + ": " + ("cookie".equalsIgnoreCase(h.getKey()) ? "<hidden>" : h.getValue()));
                }
                Logger2.debug(TAG, "Request body: ");
                Logger2.debug(TAG, requestBodyStr);


                OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                // getBytes uses the platform default charset, the same one readResponseBody uses
                // to decode the reply.
                os.write(requestBodyStr.getBytes());
                os.flush();
                os.close();

                int responseCode = connection.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    boolean isHandshakeMsgRequest = "/meta/handshake".equals(batchMessagesTowardsServer.get(0).getChannel());
                    // This local shadows the headers field and holds the reply headers. The key
                    // match ignores case, and if several keys match, the last one's values win.
                    Map<String, List<String>> headers = connection.getHeaderFields();
                    List<String> setCookies = new ArrayList<String>();
                    for (Map.Entry<String, List<String>> h : headers.entrySet()) {
                        if ("Set-Cookie".equalsIgnoreCase(h.getKey())) {
                            setCookies = h.getValue();
                        }
                    }
                    updateLastSetCookie2(isHandshakeMsgRequest, setCookies);

                    InputStream is = wrapResponseStream(connection, connection.getInputStream());
                    String responseStr = readResponseBody(is);

                    Logger2.debug(TAG," ### response, responseStr: " + responseStr);
                    if (!TextUtils.isEmpty(responseStr))
                    {
                        handleResponse(responseStr, batchMessagesTowardsServer,
                                this.baseUrl,
                                SystemClock.elapsedRealtime() - reqSendTime, //timeTaken
                                responseCode, //statusCode
                                0, //errorCode
                                ""); //message
                    }
                    else
                    {
                        reportFailure(SystemClock.elapsedRealtime() - reqSendTime, responseCode, 0, new TransportException("Empty response"), batchMessagesTowardsServer);
                    }
                } else {

                    Logger2.error(TAG, "HTTP status: " + responseCode);
                    // Non-200 replies are read from the error stream, and any body text becomes
                    // part of the failure message.
                    InputStream is = wrapResponseStream(connection, connection.getErrorStream());
                    String resriponseBody = readResponseBody(is);
                    if (!TextUtils.isEmpty(resriponseBody)) {
                        reportFailure(SystemClock.elapsedRealtime() - reqSendTime, responseCode, 0, new TransportException("HTTP not 200 OK: " + resriponseBody), batchMessagesTowardsServer);
                    }
                    else {
                        reportFailure(SystemClock.elapsedRealtime() - reqSendTime, responseCode, 0, new TransportException("HTTP not 200 OK"), batchMessagesTowardsServer);
                    }
                }
            }
            else
            {
                failBatch(new TransportException("Failed to generate post body"), batchMessagesTowardsServer);
            }
        } catch (MalformedURLException e) {
            // This catch and the two below report 0 for both the status and the error code.
            Logger2.error(TAG, "Malformed URL: " + this.baseUrl);
            reportFailure(SystemClock.elapsedRealtime() - reqSendTime, 0, 0,  new TransportException("Malformed URL: " + this.baseUrl, e), batchMessagesTowardsServer);
        } catch(SocketTimeoutException e)
        {
            Logger2.error(TAG, "HTTP timeout: " + e.getMessage()+", :msgHashCode:"+batchMessagesTowardsServer.get(0).hashCode());
            reportFailure(SystemClock.elapsedRealtime() - reqSendTime, 0, 0,  new TransportException("HTTP timeout", e), batchMessagesTowardsServer);
        }catch(Throwable e){
            Logger2.error(TAG, "HTTP error: " + e.getMessage()+", :msgHashCode:"+batchMessagesTowardsServer.get(0).hashCode());
            reportFailure(SystemClock.elapsedRealtime() - reqSendTime, 0, 0,  new TransportException("HTTP connection error", e), batchMessagesTowardsServer);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Entry point of each SendThread. It makes the ConnectionFactory on first use, then posts
     * through the shared NetworkApi if getSharedInstance returns one, otherwise over
     * HttpURLConnection. Each path reports its own outcome. The MalformedURLException caught here
     * can only come from the setup calls, since neither send method declares it.
     */
    private void sendBatch(List<BayeuxMessage> batchMessagesTowardsServer)
    {
        // Request timing
        final long reqSendTime = SystemClock.elapsedRealtime();
        try {
            // The factory is made here even when the NetworkApi path is then chosen.
            if(networkApi == null)
            {
                synchronized (this) {
                    if(networkApi == null) {
                        networkApi = new ConnectionFactory(baseUrl);
                    }
                }
            }

            NetworkApi networkApi = NetworkApi.getSharedInstance();

            if (networkApi != null) {
                sendViaNetworkApi(baseUrl, reqSendTime, batchMessagesTowardsServer);
            }
            else {
                sendOverHttpConnection(batchMessagesTowardsServer);
            }

        }catch (MalformedURLException e)
        {
            Logger2.error(TAG, "!!! Malformed URL: " + this.baseUrl);
            reportFailure(SystemClock.elapsedRealtime() - reqSendTime, 0, 0,  new TransportException("Malformed URL: " + this.baseUrl, e), batchMessagesTowardsServer);
        }catch(Throwable e){
            Logger2.error(TAG, "!!! HTTP error: " + e.getMessage()+", :msgHashCode:"+batchMessagesTowardsServer.get(0).hashCode());
            reportFailure(SystemClock.elapsedRealtime() - reqSendTime, 0, 0,  new TransportException("HTTP connection error", e), batchMessagesTowardsServer);
        }
    }


    /**
     * Works out which flag the finished batch held: a single /meta/connect message means the s2c
     * flag, and anything else, such as a one-message handshake or a queued batch, means the c2s
     * flag. Releasing c2s is followed by flushPendingMessages, which sends batches queued while it
     * was held.
     */
    private void unlockClient(List<BayeuxMessage> batchMessagesTowardsServer)
    {
        boolean isConnect_s2c =  (batchMessagesTowardsServer.size() <= 1 && "/meta/connect".equals(batchMessagesTowardsServer.get(0).getChannel()));
        if (isConnect_s2c) {
            s2cBusy.set(false);
            Logger2.info(TAG,"unlock s2c client");
        }
        else {
            c2sBusy.set(false);
            Logger2.info(TAG,"unlock c2s client");
            flushPendingMessages();
        }
    }

    /**
     * Keeps, from each Set-Cookie value, the text up to and including its first ';', so "AWSALB=v;
     * Path=/" gives "AWSALB=v;". A value with no ';' makes pos -1 and gives an empty string, so
     * that cookie adds nothing. Names are matched ignoring case.
     */
    private void updateLastSetCookie2(boolean isHandshake, List<String> setCookies)
    {
        String awsAlbCookies = "";
        String awsAlbCorsCookies = "";
        for (int i = 0; i < setCookies.size(); i++) {
            String setCookiei = setCookies.get(i);
            int pos = setCookiei.indexOf(";");
            String cookiei = setCookiei.substring(0, pos+1);
            // Only the cookie name is logged, its value is a session secret
            int nameEnd = cookiei.indexOf('=');
            String cookieName = nameEnd < 0 ? cookiei : cookiei.substring(0, nameEnd);
            Logger2.info(TAG, "updateLastSetCookie(), cookiePart{"+i+"]: " + cookieName);

            if (cookiei.toUpperCase().startsWith("AWSALB")) {
                awsAlbCookies += cookiei;
            }
            else if (cookiei.toUpperCase().startsWith("AWSALBCORS"))
            {
                awsAlbCorsCookies += cookiei;
            }
            else if (cookiei.toUpperCase().startsWith("BAYEUX_BROWSER"))
            {
            }
        }
        // Only a handshake reply replaces the kept cookies, so replies to other requests leave
        // them unchanged. A handshake reply with no matching cookies clears them.
        if (isHandshake)
        {
            cookies = awsAlbCookies + awsAlbCorsCookies;
        }
    }

    /**
     * Sends a /meta/connect or /meta/handshake message on its own SendThread; any other channel
     * throws AssertionError.
     */
    @Override
    public void send(BayeuxMessage bayeuxMessage) {
        String channel = bayeuxMessage.getChannel();
        if ("/meta/connect".equals(channel) || "/meta/handshake".equals(channel))
        {
            // A one-element list, so unlockClient can tell a connect batch from the rest by its
            // size and channel.
            List<BayeuxMessage> batchMessagesTowardsServer = Collections.synchronizedList(Collections.singletonList(bayeuxMessage));
            if ("/meta/connect".equals(channel)) {
                // A connect while one is already running is dropped with only a debug log, and
                // listeners are not told.
                if (s2cBusy.compareAndSet(false, true)) {
                    Logger2.info(TAG,"Sending connect message asynchronously ...");

                    Thread sendThreadConnect = new SendThread(batchMessagesTowardsServer);
                    sendThreadConnect.start();
                }
                else{
                    Logger2.debug(TAG,"There is already one connecting message ongoing");
                }
            }
            else {  //channel: "/meta/handshake"
                // A handshake shares c2sBusy with queued batches, so it cannot run while a batch
                // is in flight. In that case listeners get an immediate "http client busy"
                // failure, and the flag is left alone because this call never claimed it.
                if (c2sBusy.compareAndSet(false, true)) {
                    Logger2.info(TAG,"Sending handshake message asynchronously ...");

                    Thread sendThreadHandshake = new SendThread(batchMessagesTowardsServer);
                    sendThreadHandshake.start();
                }
                else{
                    notifyFailure(new TransportException("http client busy"), batchMessagesTowardsServer);
                    Logger2.debug(TAG,"c2s HTTP client is busy");
                }
            }

        }
        else {
            throw new AssertionError("Channel should either /meta/handshake or /meta/connect");
        }
    }

    /**
     * Queues messages for the c2s path and tries to flush them at once. Every message is checked
     * before any is queued, so a batch containing a connect or handshake message throws
     * AssertionError and adds nothing. An empty list queues nothing, and the flush finds the queue
     * empty.
     */
    @Override
    public void enqueueBatch(List<BayeuxMessage> batchMessagesTowardsServer)
    {
        for (int i = 0; i < batchMessagesTowardsServer.size(); i++) {
            String channel = batchMessagesTowardsServer.get(i).getChannel();
            if ("/meta/connect".equals(channel) || "/meta/handshake".equals(channel)) {
                throw new AssertionError("Channel should not be neither/meta/handshake nor /meta/connect");
            }
        }
        Logger2.info(TAG,"Add batch of messages to mC2SBatchMessagesToSend, waiting for sending ...");
        synchronized (pendingMessages) {
            pendingMessages.addAll(batchMessagesTowardsServer);
        }
        flushPendingMessages();
    }


    /**
     * Keeps the caller's own map as the header map. When handshake cookies are kept, it appends
     * them to the map's "cookie" entry, found by that exact lowercase key, adding ';' first if the
     * existing value lacks one. For example, "a=1" with kept cookies "AWSALB=v;" becomes
     * "a=1;AWSALB=v;". Cookies kept after this call reach requests only if setHeaders is called
     * again.
     */
    public void setHeaders(ConcurrentMap<String, String> headers) {
        this.headers = headers;
        if (!cookies.isEmpty()) {
            String headerCookie = headers.get("cookie");
            headerCookie = TextUtils.isEmpty(headerCookie) ? "" : headerCookie;
            if(!headerCookie.isEmpty() && headerCookie.charAt(headerCookie.length()-1) != ';') {
                headerCookie += ";";
            }
            headerCookie += cookies;
            headers.put("cookie", headerCookie);
        }
    }

}
