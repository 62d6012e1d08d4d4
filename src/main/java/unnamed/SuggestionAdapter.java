/*
 * Fetches suggestion strings from the configured server for the text typed into a SearchView and
 * shows each one as a row. runQueryOnBackgroundThread builds a two-column MatrixCursor from the
 * response. The CursorAdapter then calls newView and bindView for each row, and convertToString
 * gives the text the view takes for a chosen row. Nothing is cached: every call makes one request.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.player.tubevideo.R;

import org.json.JSONArray;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Search suggestions for the SearchView. The view's filter calls runQueryOnBackgroundThread with
 * the typed text; the server's "suggest?q=" answers a JSON array of strings, which becomes a
 * cursor with a "name" column.
 */
public class SuggestionAdapter extends CursorAdapter {

    private AppPreferences preferences;

    public SuggestionAdapter(Context context) {
        super(context, null, 0);
        preferences = new AppPreferences(context);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // CursorAdapter needs an "_id" column, so each row carries its index there next to the
        // suggestion.
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name" });
        // Blank or whitespace-only text returns the empty cursor without making a request.
        if (constraint == null || TextUtils.isEmpty(constraint.toString().trim())) {
            return cursor;
        }
        HttpURLConnection connection = null;
        try {
            // "suggest?q=" is appended directly, so the stored server URL must already end with a
            // separator. The trimmed text is URL-encoded as UTF-8 so that spaces and symbols
            // survive.
            URL url = new URL(preferences.getServerUrl() + "suggest?q="
                    + URLEncoder.encode(constraint.toString().trim(), "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without newlines, which JSON parsing does not need.
                text.append(line);
            }
            reader.close();
            // The body must be a JSON array; an object or a non-string entry throws and lands in
            // the catch.
            JSONArray names = new JSONArray(text.toString());
            for (int i = 0; i < names.length(); i++) {
                cursor.addRow(new Object[] { i, names.getString(i) });
            }
        } catch (Exception e) {
            // Any network or parse failure is only logged. The rows added so far, usually none,
            // are still returned, so the list just shows fewer suggestions or none.
            e.printStackTrace();
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on both success and failure.
                connection.disconnect();
            }
        }
        return cursor;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // The name column, not _id, becomes the chosen text.
        return cursor.getString(cursor.getColumnIndex("name"));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_suggestion, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView nameText = (TextView) view.findViewById(R.id.txt_name);
        nameText.setText(cursor.getString(cursor.getColumnIndex("name")));
    }
}
