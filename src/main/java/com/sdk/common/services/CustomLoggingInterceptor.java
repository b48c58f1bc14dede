/*
 * OkHttp interceptor that appends a summary of each request and response to a daily log file under
 * external storage. intercept() opens the file through createWriter(), builds the whole entry in a
 * StringBuilder around the call, and writes it in a finally block so an entry is saved even when
 * the call throws. Only URL, method, body sizes and HTTP code are logged, not body contents.
 */
package com.sdk.common.services;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSource;

public final class CustomLoggingInterceptor implements Interceptor {

    /**
     * Creates the folder and a file named from the current month, day and year, so each calendar
     * day gets its own file; returns a writer in append mode, or null if any step fails.
     */
    private BufferedWriter createWriter() {
        File file;
        try {
            DateFormat df = new SimpleDateFormat("MM.dd.yyyy");
            File folder = new File(Environment.getExternalStorageDirectory(), "TORROVIK.POS");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            file = new File(folder, df.format(new Date()) + ".log");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                    file.setWritable(true);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            return new BufferedWriter(new FileWriter(file, true));
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        BufferedWriter bufferedWriter = createWriter();
        StringBuilder sb = new StringBuilder();
        Response response;
        try {
            Request request = chain.request();
            // Writing the body into a separate buffer gives its byte count without touching the
            // request sent onward; a request without a body logs 0 bytes.
            final Buffer requestBufferedLocalCopy = new Buffer();
            if (request.body() != null) {
                request.body().writeTo(requestBufferedLocalCopy);
            }
            sb.append("=== SERVER EXCHANGE START ==============================\n");
            sb.append(String.format("%1$s REQUEST: ----> START \n", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date())));
            sb.append(String.format("                    Address: %1$s \n", request.url().toString()));
            sb.append(String.format("                    Method: %1$s \n", request.method()));
            sb.append(String.format("                    Body: %1$d bytes \n", requestBufferedLocalCopy.size()));
            sb.append("                    REQUEST: ----> END\n");
            sb.append("-------------------------------------------------------\n");
            try {
                response = chain.proceed(request);
            } catch (Exception e) {
                // The stack trace goes into the entry, and the exception is rethrown so the caller
                // still sees the failure after the finally block writes the log.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                sb.append(sw.toString());
                throw e;
            }

            final Buffer responseBufferedLocalCopy;
            // For non-GET calls the whole body is buffered and cloned so its size can be logged
            // while the original stays unread for the caller; GET responses are not read and log 0
            // bytes.
            if (!request.method().equals("GET")){
                final BufferedSource source = response.body().source();
                source.request(Long.MAX_VALUE);
                responseBufferedLocalCopy = source.buffer().clone();
            } else
                responseBufferedLocalCopy = new Buffer();

            sb.append(String.format("%1$s RESPONSE: <---- START \n", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date())));
            sb.append(String.format("                    Address: %1$s \n", request.url().toString()));
            sb.append(String.format("                    Body: %1$d bytes \n", responseBufferedLocalCopy.size()));
            sb.append(String.format("                    Http code: %1$d\n", response.code()));
            sb.append("                    RESPONSE: <---- END\n");
            sb.append("=== SERVER EXCHANGE END ================================\n");
        } finally {
            // If createWriter() returned null or writing fails, the exception is swallowed here so
            // a logging failure does not replace the response or the exception.
            try {
                try {
                    bufferedWriter.write(sb.toString());
                    bufferedWriter.flush();
                } finally {
                    bufferedWriter.close();
                }
            } catch (Exception e) {
            }
        }
        return response;
    }

}
