/*
 * Shows a push message as a system-alert dialog. onPreExecute picks a builder by message type and
 * builds the dialog, onExecute shows it, and onPostExecute does nothing. onExecute has no effect
 * unless onPreExecute ran first and produced a dialog.
 */
package com.sina.push.packetprocess;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;

/**Dialog板块进行解析Packet、生成Dialog
 * function :
 * 	dialog显示：初始化弹出框和onExecute时候显示
 */
public class DialogProcess extends APacketProcess
{
	private AlertDialog mDialog;
	private ADialogBuilder mDialogBuilder = null;
	
	public DialogProcess(Context cx,PushDataPacket packet)
	{
		super(cx,packet);
	}

	@Override
	public void onPreExecute()
	{
		MPS mps = mPacket.getMPS();
		
		int type = mps.getType();
		
		// Types other than normal and image URL leave the builder null, so no dialog is built or
		// shown.
		switch (type)
		{
			case MPS.TYPE_NORMAL:
				mDialogBuilder = new NormalDialogBuilder(mContext, mPacket);
				break;
			case MPS.TYPE_IMAGE_URL:
				mDialogBuilder = new ImageDialogBuilder(mContext, mPacket);
				break;
		}
		if (mDialogBuilder!=null)
		{
			mDialog = mDialogBuilder.onBuildDialog();
		}
	}

	@Override
	public void onExecute()
	{
		if (mDialog!=null)
		{
    		LogUtil.debug("mdialog show");
    		Window win = mDialog.getWindow();       		
    		// Setting the window type to TYPE_SYSTEM_ALERT lets the dialog show from a
    		// non-activity Context; the platform requires the system-alert-window permission for
    		// this.
    		win.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT); 
    		mDialog.show();
    		LogUtil.debug("mdialog show end");
		}	
	}

	@Override
	public void onPostExecute()
	{
	}
}
