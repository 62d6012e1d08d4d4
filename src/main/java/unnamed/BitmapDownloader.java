/*
 * Fetches an image with an HTTP GET on a new Apache HttpClient and decodes the body into a Bitmap.
 * Any exception, from a malformed URL to a network failure, is printed and null is returned; null
 * also comes back when BitmapFactory cannot decode the bytes.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class BitmapDownloader {
	public static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;

	public static Bitmap downloadBitmap(String url){
		Bitmap bitmap = null;
		try {
			URL imageUrl = new URL(url);
			HttpGet httpRequest = new HttpGet(imageUrl.toURI());
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);

			HttpEntity entity = response.getEntity();
			// The whole response body is read into memory before decoding starts.
			BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
			InputStream input = bufferedEntity.getContent();
			bitmap = BitmapFactory.decodeStream(input);
			// the client is made for this call: close its connection
			httpclient.getConnectionManager().shutdown();

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmap;
	}
}
