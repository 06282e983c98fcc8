/*
 * Base fragment for screens that load over HTTP with Volley. It takes the application request
 * queue on creation, looks up common title and no-data views once the view exists, and sends GET
 * requests tagged with itself. A JSON request passes a success to the caller's listener and then
 * calls onComplate; a failure shows a toast, is logged and also calls onComplate. Destroying the
 * view cancels every request tagged with this fragment, so no callback runs after the view is
 * gone.
 */
package com.yixia.vopen.ui.base.volley;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.sina.eduvideo.R;
import com.yixia.vopen.VOpenApplication;
import com.yixia.vopen.log.Logger;
import com.yixia.vopen.ui.base.fragment.FragmentBase;
import com.yixia.vopen.utils.ToastUtils;

import org.json.JSONObject;

public class FragmentVolley extends FragmentBase {
    protected RequestQueue mQueue;
    protected ImageView titleLeft;
    protected ImageView titleRight;
    protected TextView titleText;
    protected View mNoData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestJson and requestString add to this queue, so they must not run before onCreate.
        mQueue = VOpenApplication.getRequestQueue();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each of these stays null when the layout lacks its id.
        titleLeft = (ImageView) view.findViewById(R.id.titleLeft);
        titleRight = (ImageView) view.findViewById(R.id.titleRight);
        titleText = (TextView) view.findViewById(R.id.titleText);
        mNoData = view.findViewById(R.id.nodata);
    }

    protected void requestJson(String url,
            final Response.Listener<JSONObject> l) {
        mQueue.add(new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (l != null) {
                            l.onResponse(response);
                        }
                        // Runs after the listener, so a subclass sees the new data in onComplate.
                        onComplate();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtils.showLongToast(R.string.maybe_know_load_failed);
                        Logger.e(error);
                        onComplate();
                    }
                }).setTag(this));
    }

    protected void onComplate() {

    }

    /**
     * Unlike requestJson, a success goes straight to l and a failure only shows a toast, so
     * onComplate is never called here.
     */
    protected void requestString(String url, final Response.Listener<String> l) {
        mQueue.add(new StringRequest(Request.Method.GET, url,
                l,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtils.showLongToast(R.string.maybe_know_load_failed);
                    }
                }).setTag(this));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mQueue != null) {
            // Matches the setTag(this) on every request made above.
            mQueue.cancelAll(this);
        }
    }
}
