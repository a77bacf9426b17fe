/*
 * Shows an about dialog from an inflated layout. It fills in the version line from two string
 * resources and makes the privacy policy text follow links when tapped. Tapping the website text
 * opens a fixed web address in a browser.
 */
package com.ralnora.supercodes.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.ralnora.supercodes.R;

public class AboutDialogFragment extends AppCompatDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        View aboutDialogView = View.inflate(getActivity(), R.layout.dialog_about, null);
        TextView versionTextView = aboutDialogView.findViewById(R.id.textView_version);
        // The version number string is formatted into the version template, so both the wording
        // and the number come from resources.
        versionTextView.setText(getString(R.string.dialog_about_version, getString(R.string.dialog_about_version_number)));
        TextView privacyPolicyTextView = aboutDialogView.findViewById(R.id.textView_privacy_policy);
        // Without a link movement method, links inside the text would be drawn but would not
        // respond to taps.
        privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        aboutDialogView.findViewById(R.id.textView_website).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appvendor.example"));
                startActivity(websiteIntent);
            }
        });

        AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(getActivity());
        aboutDialogBuilder.setView(aboutDialogView);
        return aboutDialogBuilder.create();
    }
}
