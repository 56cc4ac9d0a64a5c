/*
 * Shows a screen that asks for permission to read external storage. The button sends the request
 * through the activity with request code 1, so the result goes to the activity's callback rather
 * than to this fragment. The explanation text appears only while the permission is missing; once
 * it is granted, the text view is empty.
 */
package callenia.music;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class PermissionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.view_initial_permissions, container, false);
        
        // Top padding equal to the status bar height keeps the content from starting under the
        // bar.
        view.setPadding(0, MusicUtils.getStatusBarHeight(getActivity()), 0, 0);
        
        final Button button = (Button) view.findViewById(android.R.id.button1);
        button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(getActivity(), 
                        new String [] {Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
        });
        
        // Starts empty, so a granted permission leaves the text view blank.
        String message = "";
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            message += getString(R.string.permission_storage);
        
        // Done before Html.fromHtml, so for example "[b]x[/b]" becomes "<b>x</b>" and renders as
        // bold.
        message = message.replace("[", "<"); // square brackets stand in for HTML tag brackets
        message = message.replace("]", ">");
        
        final TextView text = (TextView) view.findViewById(android.R.id.text1);
        text.setText(Html.fromHtml(message));
        
        return view;
    }
}
