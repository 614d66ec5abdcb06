/*
 * Shows an image in an ImageView from a copy kept in the app's files directory, downloading and
 * storing it the first time. load picks a local file name and, if that file exists, decodes it at
 * once on the calling thread. Otherwise it starts an AsyncTask whose background step fetches and
 * decodes the URL and whose onPostExecute writes the bitmap to that file and then displays it.
 */
package jp.renranex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SRLImageCache {
    ImageView _imageView;
    String _URLString;
    Context _context;
    /**
     * When null, the last path segment of the URL becomes the file name.
     */
    String _fileName;
    public SRLImageCache(Context context, ImageView imageView,String URLString,String fileName ){
        _imageView = imageView;
        _URLString = URLString;
        _context = context;
        _fileName = fileName;
    }
    public void load(){
        try {
            String fileName =_fileName;
            if( fileName == null ) {
                // Example: a URL ending in /img/logo.png gives logo.png.
                fileName = _URLString.substring(_URLString.lastIndexOf('/') + 1, _URLString.length());
            }
            String path = _context.getFilesDir().getPath() + "/" + fileName;
            File file = new File(path);
            // Only existence is checked, so a stored file is reused whatever its age.
            if( file.exists()){
                // Without an ImageView a stored file is left unread, while a missing one is still
                // downloaded and saved.
                if( _imageView != null) {
                    InputStream is = new FileInputStream(path);
                    Bitmap bm = BitmapFactory.decodeStream(is);
                    _imageView.setImageBitmap(bm);
                }
            } else {
                AsyncTask<Uri.Builder, Void, Bitmap> task = new AsyncTask<Uri.Builder, Void, Bitmap>()
                {
                    @Override
                    protected Bitmap doInBackground(Uri.Builder... params) {
                        HttpURLConnection urlConnection = null;

                        URL url = null;
                        Bitmap img = null;
                        try {
                            url = new URL(_URLString);
                            urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setDoInput(true);
                            urlConnection.connect();
                            InputStream is = urlConnection.getInputStream();
                            // A failed connection or an undecodable body leaves img null;
                            // onPostExecute then writes no file and leaves the view unchanged.
                            img = BitmapFactory.decodeStream(is);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        return img;
                    }
                    @Override
                    protected void onPostExecute(Bitmap result)
                    {
                        if( result != null) {
                            try {
                                String fileName = _fileName;
                                if( fileName==null) {
                                    fileName = _URLString.substring(_URLString.lastIndexOf('/') + 1, _URLString.length());
                                }
                                String path = _context.getFilesDir().getPath() + "/" + fileName;
                                FileOutputStream fos = new FileOutputStream(path);
                                // The file name picks the format: a .png suffix stores PNG, and
                                // anything else is stored as JPEG at quality 100.
                                if(fileName.endsWith(".png") ){
                                    result.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                } else {
                                    result.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                }
                                fos.flush();
                                fos.close();
                            } catch(IOException e) {
                                e.printStackTrace();
                            }
                            // The view is set even if saving failed, since the bitmap is already
                            // in memory.
                            if( _imageView != null) {
                                _imageView.setImageBitmap(result);
                            }
                        }
                    }
                };
                task.execute();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
