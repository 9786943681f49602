package co.nordarex.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.nordarex.R;

import java.util.Calendar;

public class AboutFragment extends Fragment {

    private TextView gaiaLink;
    private LinearLayout infinityLink;
    private LinearLayout liamakLink;
    private RelativeLayout background;
    private TextView copyright;
    private TextView appName;
    private LinearLayout translateTheEarthLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        gaiaLink = (TextView) rootView.findViewById(R.id.jlptresLink);
        gaiaLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInBrowser("http://project.example/");
            }
        });

        infinityLink = (LinearLayout) rootView.findViewById(R.id.jwotdLogo);
        infinityLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInBrowser("http://vendor.example");
            }
        });

        liamakLink = (LinearLayout) rootView.findViewById(R.id.liamakLayout);
        liamakLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInBrowser("http://studio.example");
            }
        });

        background = (RelativeLayout) rootView.findViewById(R.id.background);
        // A tap anywhere on the background acts as back. The check skips the call if the fragment
        // is no longer attached to an activity.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        translateTheEarthLayout = ButterKnife.findById(rootView, R.id.translateTheEarthLayout);
        translateTheEarthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInBrowser("http://project.example");
            }
        });

        copyright = ButterKnife.findById(rootView, R.id.copyright);
        appName = ButterKnife.findById(rootView, R.id.appName);
        try {
            // Reads the version name of this app's own package. If NameNotFoundException is
            // thrown, the title keeps the text from the layout.
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = packageInfo.versionName;
            // about_app_name is a format string that takes the version name as its one argument.
            appName.setText(String.format(getString(R.string.about_app_name), version));
        } catch (PackageManager.NameNotFoundException e) {
            //shouldn't get here
        }

        setCopyright();
        return rootView;
    }

    /**
     * The year comes from a Calendar in the default time zone and locale. If formatting throws,
     * the fixed about_copyright_2015 string is used instead.
     */
    private void setCopyright() {
        try {
            copyright.setText(String.format(getString(R.string.about_copyright_format), Calendar.getInstance().get(Calendar.YEAR)));
        } catch (Exception e) {
            copyright.setText(getString(R.string.about_copyright_2015));
        }
    }

    @Override
    public void onDestroyView() {
        destroyViews();
        super.onDestroyView();
    }

    /**
     * appName is not cleared here. It is replaced the next time onCreateView runs.
     */
    private void destroyViews() {
        gaiaLink = null;
        infinityLink = null;
        liamakLink = null;
        background = null;
        copyright = null;
        translateTheEarthLayout = null;
    }

    /**
     * An implicit ACTION_VIEW intent lets the system choose an app that can show the URL.
     */
    private void openInBrowser(String url) {
        Intent showPage = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(showPage);
    }
}
