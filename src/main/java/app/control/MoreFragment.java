/*
 * Builds the screen's list of entries and routes each tap: first to the host's LockListener, then
 * to a browser link, an in-app activity or a version popup. onCreateView inflates the layout and
 * caches the views. onResume and onHiddenChanged later reuse those views to enable the version
 * entry only when the SDK singleton reports device type 2. The intent and uri fields are filled by
 * a link branch and read at the end of onClick.
 */
package app.control;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garmevik.sdk.core.Garmevik;
import com.albevo.garmevik.R;
import com.albevo.garmevik.activity.ChangeCodeActivity;
import com.albevo.garmevik.activity.NameDeviceActivity;
import app.popup.VersionPopup;
import app.listener.LockListener;

public class MoreFragment extends Fragment implements View.OnClickListener {

    private RelativeLayout mainLayout;
    private RelativeLayout supportLayout;
    private RelativeLayout policyLayout;
    private RelativeLayout nameLayout;
    private RelativeLayout changePwLayout;
    private RelativeLayout versionLayout;
    private Button websiteButton;
    private TextView versionText;
    private Intent intent;
    private Uri uri;
    /**
     * Optional; when null, taps still perform their own action but nobody is notified.
     */
    private LockListener listener;
    
    public void setListener(LockListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The version entry is only enabled for device type 2
        boolean canCheck = Garmevik.getInstance().getDeviceType() == 2;
        // Opaque white marks the entry as usable and dark grey as unavailable; the setEnabled call
        // below also keeps a disabled entry from reacting to taps.
        if (canCheck) {
            versionText.setTextColor(0xFFFFFFFF);
        } else {
            versionText.setTextColor(0xFF2E2E2E);
        }
        versionLayout.setEnabled(canCheck);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view itself.
        // Every view field that onResume and onClick read is set here, and the lifecycle runs this
        // before either of them.
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        versionText = view.findViewById(R.id.txt_version);
        websiteButton = view.findViewById(R.id.btn_go_website);
        mainLayout = view.findViewById(R.id.lay_more_main);
        versionLayout = view.findViewById(R.id.lay_version);
        changePwLayout = view.findViewById(R.id.lay_change_pw);
        supportLayout = view.findViewById(R.id.lay_support);
        nameLayout = view.findViewById(R.id.lay_name);
        policyLayout = view.findViewById(R.id.lay_policy);
        // All six entries share this fragment as their click listener, and onClick tells them
        // apart by view id.
        versionLayout.setOnClickListener(this);
        changePwLayout.setOnClickListener(this);
        supportLayout.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        websiteButton.setOnClickListener(this);
        policyLayout.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The listener hears every tap, including taps whose branch returns early. It gets false
        // for the name and change-password entries and true for all others, including the version
        // entry, the links and unknown ids.
        if (null != listener) {
            if (v.getId() == R.id.lay_name || v.getId() == R.id.lay_change_pw) {
                listener.onItemSelected(false);
            } else {
                listener.onItemSelected(true);
            }
        }
        // Link branches only fill intent and uri and then fall through to the shared launch at the
        // end; every other branch returns on its own.
        if (v.getId() == R.id.btn_go_website) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            uri = Uri.parse("http://www.company.example/");
        } else if (v.getId() == R.id.lay_name) {
            if (getActivity() != null) {
                // The broadcast is sent before the naming activity is started.
                getActivity().sendBroadcast(new Intent("intent_name"));
                // This local variable shadows the intent field, so the field is left unchanged.
                Intent intent = new Intent(getActivity(), NameDeviceActivity.class);
                getActivity().startActivity(intent);
            }
            return;
        } else if (v.getId() == R.id.lay_change_pw) {
            if (getActivity() != null) {
                getActivity().startActivity(new Intent(getActivity(), ChangeCodeActivity.class));
            }
            return;
        } else if (v.getId() == R.id.lay_support) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            uri = Uri.parse("https://company.example/support/");
        } else if (v.getId() == R.id.lay_policy) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            uri = Uri.parse("https://company.example/company/privacy-policy/");
        } else if (v.getId() == R.id.lay_version) {
            // The minor version is passed first, then the major; the popup is centred over the
            // main layout.
            new VersionPopup(getActivity(), Garmevik.getInstance().getMinorVersion(), Garmevik.getInstance().getMajorVersion()).showAtLocation(mainLayout, Gravity.CENTER,0,0);
            return;
        } else {
            // Unknown ids do nothing beyond the listener call above.
            return;
        }

        // Reached only from the website, support and policy branches, each of which has just set
        // both fields.
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e("MoreFragment", "onHiddenChanged: ");
        // Repeats the onResume check because showing or hiding the fragment calls this instead of
        // onResume. This keeps the version entry in step with a device type that changed while the
        // fragment was hidden.
        boolean canCheck = Garmevik.getInstance().getDeviceType() == 2;
        if (canCheck) {
            versionText.setTextColor(0xFFFFFFFF);
        } else {
            versionText.setTextColor(0xFF2E2E2E);
        }
        versionLayout.setEnabled(canCheck);
    }
}
