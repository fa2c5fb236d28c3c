package app.util;

import android.os.AsyncTask;
import android.util.Log;

import hu.renvidor.miskolc.renvidor;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the URL in downloadUrl to the path in downloadPath, then loads that file's text into
 * messageText. The String arguments are ignored.
 */
public final class FileDownloadTask extends AsyncTask<String, Integer, Object> {
    @Override
    protected final Object doInBackground(String[] strArr) {
        // downloadFailed is true when the download failed, and in that case the file is not read
        // back.
        boolean downloadFailed;
        try {
            URL url = new URL(renvidor.downloadUrl);
            url.openConnection().connect();
            // Both reads and writes pass through this 8192-byte buffer in 1024-byte chunks.
            InputStream bufferedInputStream = new BufferedInputStream(url.openStream(), 8192);
            OutputStream fileOutputStream = new FileOutputStream(renvidor.downloadPath);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = bufferedInputStream.read(buffer);
                if (read != -1) {
                    fileOutputStream.write(buffer, 0, read);
                } else {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    bufferedInputStream.close();
                    downloadFailed = false;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("Error: ", String.valueOf(e.getMessage()));
            renvidor.messageText = "HIBAhhhh: betöltés és mentés közben";
            downloadFailed = true;
        }
        // the downloaded file is read back into the shared text field
        if (!downloadFailed) {
            StringBuilder stringBuilder = new StringBuilder();
            try {
                FileReader fileReader = new FileReader(renvidor.downloadPath);
                while (true) {
                    // The file is read one char at a time using the platform default charset.
                    int ch = fileReader.read();
                    if (ch == -1) {
                        break;
                    }
                    stringBuilder.append((char) ch);
                }
                // messageText is replaced only after the whole file has been read. Both error
                // branches put the file path into the message instead.
                renvidor.messageText = stringBuilder.toString();
                fileReader.close();
            } catch (FileNotFoundException e2) {
                e2.printStackTrace();
                renvidor.messageText = "HIBAhhhh: beolvasáskor, nincs meg a fájl:" + renvidor.downloadPath;
            } catch (IOException e3) {
                e3.printStackTrace();
                renvidor.messageText = "HIBAhhhh: beolvasás közben:" + renvidor.downloadPath;
            }
        }
        // The result is always null, so callers see the outcome only through messageText.
        return null;
    }

    @Override
    protected final void onPreExecute() {
    }

    @Override
    protected final void onProgressUpdate(Integer[] numArr) {
        // Every progress update only resets progress to zero; the values in numArr are never read.
        renvidor.progressPercent = 0;
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
    }
}
