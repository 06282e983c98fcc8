/*
 * Settings screen with two active rows: one toggles the course auto-play preference and shows its
 * state as an on/off icon, and the other shows the app version name and runs an update check when
 * tapped. The preference store is the only state, and updateStatus always redraws the icon from it
 * rather than from a field. The update check registers a listener and then starts the request. The
 * listener either opens a confirmation dialog that can start the download or shows a "no update"
 * toast.
 */
package com.yixia.vopen.ui.other;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.yixia.vopen.preference.PreferenceKeys;
import com.yixia.vopen.preference.PreferenceUtils;
import com.yixia.vopen.ui.base.fragment.FragmentBase;
import com.yixia.vopen.utils.ApplicationUtils;
import com.yixia.vopen.utils.ToastUtils;

public class FragmentSetting extends FragmentBase implements View.OnClickListener {

    private TextView mSettingAutoPlay;
    private TextView mSettingVesion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSettingAutoPlay = (TextView) view.findViewById(R.id.setting_auto);
        mSettingVesion = (TextView) view.findViewById(R.id.setting_version_value);
        mSettingAutoPlay.setOnClickListener(this);
        view.findViewById(R.id.setting_version).setOnClickListener(this);
        bindMenuToggle(view);
        titleRight.setVisibility(View.INVISIBLE);
        titleText.setText(R.string.menu_setting);

        updateStatus();

        mSettingVesion.setText(ApplicationUtils.getVerName(getApplicationContext()));
    }

    private void updateStatus() {
        // Reads the stored flag, falling back to the default constant when it is unset, and puts
        // the matching drawable on the right side of the row.
        boolean auto = PreferenceUtils.getBoolean(PreferenceKeys.COURSE_AUTO_PLAY, PreferenceKeys.COURSE_AUTO_PLAY_DEFAULT);
        if (auto) {
            mSettingAutoPlay.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.setting_enable, 0);
        } else {
            mSettingAutoPlay.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.setting_disable, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_auto:
                // Toggles by reading the stored value and writing its negation, then refreshes the
                // icon from storage; for example, a stored true becomes false and shows the
                // disable icon.
                boolean auto = PreferenceUtils.getBoolean(PreferenceKeys.COURSE_AUTO_PLAY, PreferenceKeys.COURSE_AUTO_PLAY_DEFAULT);
                PreferenceUtils.putBoolean(PreferenceKeys.COURSE_AUTO_PLAY, !auto);
                updateStatus();
                break;
            case R.id.setting_version:
                checkVersion();
                break;

            default:
                break;
        }
    }

    private void checkVersion() {
        // Checks are limited to Wi-Fi and the agent's own popup is turned off, so the listener
        // below alone decides what the user sees; it is registered before update() starts the
        // request.
        UmengUpdateAgent.setUpdateOnlyWifi(true);
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                if (updateStatus == 0 && updateInfo != null) { // has update
                    // Any status other than these two shows nothing.
                    showUpdateDialog(updateInfo.path, updateInfo.updateLog, updateInfo);
                } else if (updateStatus == 1) { // has no update
                    ToastUtils.showToast(R.string.update_no);
                }
            }
        });
        if (getActivity() != null) {
            UmengUpdateAgent.update(getActivity());
        }
    }

    private void showUpdateDialog(String path, String updateLog, final UpdateResponse updateInfo) {
        if (getActivity() != null) {
            AlertDialog.Builder updateAlertDialog = new AlertDialog.Builder(getActivity());
            updateAlertDialog.setIcon(R.drawable.app_icon);
            updateAlertDialog.setTitle(R.string.app_name);
            updateAlertDialog.setMessage(getString(R.string.update_hint, updateLog));
            // The negative-slot button, labelled update_ok, dismisses the dialog and starts the
            // download for the returned response; the positive-slot button has no listener and
            // only closes the dialog.
            updateAlertDialog.setNegativeButton(R.string.update_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    UmengUpdateAgent.startDownload(getApplicationContext(), updateInfo);
                }
            }).setPositiveButton(R.string.dialog_no, null);
            // The dialog is shown only while the activity is not finishing, since a window cannot
            // be shown for an activity that is going away.
            if (!getActivity().isFinishing()) {
                updateAlertDialog.show();
            }
        }
    }

}
