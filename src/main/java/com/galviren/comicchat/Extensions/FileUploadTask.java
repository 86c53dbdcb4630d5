/*
 * Uploads a byte array to a URL in the background, tagging the request with user, device and
 * message keys from AppState. onPreExecute reserves a notification id, doInBackground writes the
 * body in 1024-byte chunks while publishing percent progress, and onPostExecute cancels the
 * notification with that id. Params are expected as message id, bytes, then URL.
 */
package com.galviren.comicchat.Extensions;

import android.os.AsyncTask;

import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class FileUploadTask extends AsyncTask<Object, Integer, Void> {

    /**
     * Assigned on the UI thread before the upload starts, and read afterwards to cancel the
     * matching notification.
     */
    private int _notifyId;

    protected void onPreExecute(){
        AppController appController = AppController.getInstance();
        _notifyId = appController.getNextNotifyId();
    }

    protected Void doInBackground(Object... params) {

        try {
            // With fewer than three params nothing is sent, but the notification is still
            // cancelled afterwards.
            if (params.length >= 3) {
                String messageId = params[0].toString();
                String attach_uri = params[2].toString();
                byte[] content = (byte[]) params[1];

                int step = 1024;

                URL url = new URL(attach_uri);
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

                httpConn.setRequestProperty("userKey", AppState.getUser().UID.toString());
                httpConn.setRequestProperty("deviceKey", AppState.getDevice().UID.toString());
                httpConn.setRequestProperty("messageId", messageId);

                httpConn.setDoOutput(true);

                OutputStream outStream = httpConn.getOutputStream();
                for (int i = 0; i < content.length; i += step) {
                    // Progress is the share written before this chunk, so 2048 of 5000 bytes gives
                    // 40.
                    int progress = (int) (((float) i / (float) content.length) * 100f);
                    publishProgress(progress);

                    // The last chunk may be shorter than step, so only the remaining bytes are
                    // written.
                    if (content.length - i >= step) {
                        outStream.write(content, i, step);
                    } else {
                        outStream.write(content, i, content.length - i);
                    }
                }

                publishProgress(100);

                outStream.close();
                outStream.flush();

                // The server's response is opened and then closed without its body being read.
                InputStream inputStream = httpConn.getInputStream();
                inputStream.close();

            }
        } catch (MalformedURLException malformedURLException) {
            malformedURLException.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        }
        return null;

    }

    protected void onProgressUpdate(Integer... result) {
    }

    protected void onPostExecute(Void result) {
        try {
            AppController.getInstance().notifyManager.cancel(_notifyId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
