/*
 * Downloads an image from a URL on a background thread and hands the decoded drawable to the
 * abstract onImageReady on the UI thread. doInBackground delegates to downloadDrawable, which
 * buffers the whole response in memory before decoding it. onPostExecute then routes the result
 * through onDownloaded to the subclass.
 */
package welrenex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public abstract class ImageDownloadTask extends AsyncTask<Void, Void, Drawable> {
    private String imageUrl;
    public ImageDownloadTask(String url){
        imageUrl = url;
    }
    protected Drawable downloadDrawable(Void... params){
        Drawable d = null;
        try{
            URL url = new URL(imageUrl);
            URLConnection cn = url.openConnection();

            // The connection's content is cast to an InputStream. The loop copies it in 4096-byte
            // chunks until read returns -1, so the full body is in memory before BitmapFactory
            // decodes it.
            InputStream is = (InputStream)cn.getContent();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte b[] = new byte[4096];
            int read = 0;
            while ((read = is.read(b)) != -1) {
                os.write(b, 0, read);
            }
            byte[] bytes = os.toByteArray();
            Bitmap bp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            d = new BitmapDrawable(bp);
            is.close();
            os.close();
        }catch(MalformedURLException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Stays null when the URL is malformed or any I/O error occurs, so onImageReady must
        // handle a null drawable.
        return d;
    }
    protected void onDownloaded(Drawable d){
        super.onPostExecute(d);
        onImageReady(d);
    }
    public abstract void onImageReady(Drawable d);

    @Override
    protected Drawable doInBackground(Void... params) {
        return downloadDrawable(params);
    }

    @Override
    protected void onPostExecute(Drawable d){
        onDownloaded(d);
    }
}
