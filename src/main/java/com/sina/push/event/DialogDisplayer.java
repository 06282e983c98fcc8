/*
 * Shows a push message as a system alert dialog with one or two buttons. Open dialogs and their
 * app-ID keys are held in two static lists that stay index-aligned across all instances. Showing a
 * new dialog first dismisses one already listed for the same app ID, so each app has at most one
 * dialog on screen. onSetup must run before showMessage because it stores the packet and creates
 * the builder. Pressing any button removes the dialog from both lists.
 */
package com.sina.push.event;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;

import java.util.ArrayList;

public class DialogDisplayer extends BaseDisplayer {


    private static final String CLOSE = "关闭";
    private static final String VIEW = "查看";

    public static final String ACT_TYPE = "act_type";
    public static final String TITLE = "title";
    public static final String CONTENT = "content";
    public static final String PACKAGE = "package";
    public static final String DATA = "data";

    public static final int DIALOG_TYPE_ONE_BUTTON = 0x0001;// 单按钮
    public static final int DIALOF_TYPE_TWO_BUTTON = 0x0002;// 双按钮

    /**
     * Parallel static lists: mKeys.get(i) is the app ID string for mDialogs.get(i), so every add
     * and remove must touch both at the same index.
     */
    private static ArrayList<String> mKeys = new ArrayList<String>(4);
    private static ArrayList<AlertDialog> mDialogs = new ArrayList<AlertDialog>(4);
    /**
     * Created on each setup and set to null only once no dialogs remain listed.
     */
    private AlertDialog.Builder builder = null;

    private PushDataPacket mPacket = null;


    public DialogDisplayer(Context context) {
        super(context);
    }

    @Override
    protected void onSetup(PushDataPacket packet) {
        mPacket = packet;

        builder = new AlertDialog.Builder(mContext);
    }

    @Override
    protected void onClear() {
        mPacket = null;

        // The builder is kept while other dialogs are still listed.
        if(mDialogs.size() == 0) {
            builder = null;
        }
    }

    @Override
    protected void showMessage(Intent intent) {
        MPS mps = mPacket.getMPS();

        String buttonText = mps.getActButton();
        int buttonCount = DIALOG_TYPE_ONE_BUTTON;
        // Button rules: null text gives two buttons with the view label, empty text gives one
        // button labelled "OK", and any other text gives two buttons using that text.
        if (buttonText == null) {
            buttonCount = DIALOF_TYPE_TWO_BUTTON;
            buttonText = VIEW;
        } else if(buttonText.equals("")) {
            buttonCount = DIALOG_TYPE_ONE_BUTTON;
            buttonText = "OK";
        } else {
            buttonCount = DIALOF_TYPE_TWO_BUTTON;
        }

        /* 同一个appid，如果有已经在显示的对话池中的对话框，则先消除之前那个对话框 */
        int appId = mPacket.getAppID();
        int i = 0;
        // Stops at the first match; showMessage never adds a second entry for an app ID it has
        // just removed.
        for (i = 0; i < mKeys.size(); i++) {
            if (mKeys.get(i).equals(String.valueOf(appId))) {
                mKeys.remove(i);
                AlertDialog dlg = mDialogs.remove(i);
                if (dlg != null) {
                    dlg.dismiss();
                }
                break;
            }
        }

        AlertDialog dialog = buildDialog(buttonCount, buttonText, intent);
        // The system alert window type lets the dialog appear over other apps without an activity
        // window behind it.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();

        // Added after show(), with the key appended in the same step so both lists stay aligned.
        mDialogs.add(dialog);
        mKeys.add(String.valueOf(appId));

    }

    private AlertDialog buildDialog(int buttonCount, String button, final Intent intent) {
        // The two-button form is not cancelable, so it closes only through its buttons, which keep
        // the lists in step.
        if (DIALOF_TYPE_TWO_BUTTON == buttonCount) {
            builder.setTitle(mTitle).setMessage(mContent)
                    .setCancelable(false).setPositiveButton(button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The action runs before the dialog is removed from the lists.
                            excuteAct(intent);
                            deleteDialog(dialog);
                        }
                    }).setNegativeButton(CLOSE, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deleteDialog(dialog);
                        }
                    });
            if (mIconResId != 0)
                builder.setIcon(mContext.getResources().getDrawable(mIconResId));

        } else {
            // In the one-button form the single button only closes the dialog.
            builder.setTitle(mTitle).setMessage(mContent)
                    .setNegativeButton(button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deleteDialog(dialog);
                        }
                    });
            if (mIconResId != 0) {
            	builder.setIcon(mContext.getResources().getDrawable(mIconResId));
			}
        }

        return builder.create();
    }

    private void excuteAct(Intent intent) {
        if (intent != null) {
            try {
                // Starting an activity from a context that is not an activity needs the new-task
                // flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                LogUtil.error(ex.getMessage());
            }
        }
    }

    private void deleteDialog(DialogInterface dialog) {
        // The position is looked up once and the same index is removed from both lists.
        int index = mDialogs.indexOf(dialog);
        mDialogs.remove(index);
        mKeys.remove(index);
        dialog.dismiss();
        if (mDialogs.size() == 0) {
            builder = null;
        }
    }
}
