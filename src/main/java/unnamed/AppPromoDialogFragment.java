/*
 * Shows a promotion dialog for another app, with a thumbnail loaded by Picasso, the app name, a
 * description and an Ok button that opens the store details page for the package id. The
 * four-argument constructor stores the values in fields and also packs them into a string array
 * under the "promo" argument key. onCreateDialog reads that array back before building the dialog,
 * so the values are still there when the framework makes the fragment again through the empty
 * constructor.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.player.tubevideo.R;
import com.squareup.picasso.Picasso;

public class AppPromoDialogFragment extends DialogFragment {

    /**
     * The fields start as empty strings, so the dialog can still be built when no "promo" argument
     * exists.
     */
    private String imageUrl = "";
    private ImageView thumbnail;
    private String packageId = "";
    private TextView appNameText;
    private TextView descriptionText;
    private String description = "";
    private String appName = "";

    // The framework makes the fragment again with this one after a rotation or a process restore;
    // the values come back from the arguments.
    public AppPromoDialogFragment() {
    }

    public AppPromoDialogFragment(String imageUrl, String packageId, String description, String appName) {
        this.imageUrl = imageUrl;
        this.packageId = packageId;
        this.description = description;
        this.appName = appName;
        Bundle args = new Bundle();
        // The order is fixed: onCreateDialog reads index 0 as the image URL, 1 as the package id,
        // 2 as the description and 3 as the app name.
        args.putStringArray("promo", new String[] { imageUrl, packageId, description, appName });
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When the arguments hold the array, they replace the fields. Without arguments, the
        // fields keep the constructor values or their empty defaults.
        String[] promo = getArguments() == null ? null : getArguments().getStringArray("promo");
        if (promo != null) {
            imageUrl = promo[0];
            packageId = promo[1];
            description = promo[2];
            appName = promo[3];
        }
        return createDialog(getActivity());
    }

    private Dialog createDialog(final FragmentActivity activity) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.activity_marketing, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("New App");
        builder.setCancelable(false);
        builder.setView(view);

        thumbnail = (ImageView) view.findViewById(R.id.image_thumbnail);
        appNameText = (TextView) view.findViewById(R.id.tv_appName);
        descriptionText = (TextView) view.findViewById(R.id.tv_description);


        // Adding "" turns a null name or description into the text "null", so setText never gets a
        // null.
        appNameText.setText(appName + "");
        descriptionText.setText(description + "");
        // Any exception from the image request is printed and ignored, so the dialog still opens.
        // The launcher icon shows while the image loads and if it fails to load.
        try {
            Picasso.with(getActivity())
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_launcher)
                    .error(R.drawable.ic_launcher)
                    .into(thumbnail);

        } catch (Exception e) {
            e.printStackTrace();
        }


        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The package id is appended to the store details query. An empty id still opens
                // the page, with an empty id parameter.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageId));
                startActivity(i);
                // After the store page starts, this sends the "action.ACTION_FORCE" broadcast to
                // any receiver registered for it.
                getActivity().sendBroadcast(new Intent("action.ACTION_FORCE"));
            }
        });
        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
