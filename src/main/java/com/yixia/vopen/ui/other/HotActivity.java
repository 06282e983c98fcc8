/*
 * Detail screen for one POHot passed as the serializable "hot" intent extra: it shows the item's
 * image, content text and title, sets a back arrow on the left title button, and opens search from
 * the right one.
 */
package com.yixia.vopen.ui.other;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.yixia.vopen.po.POHot;
import com.yixia.vopen.ui.base.BaseActivity;

public class HotActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot);
        POHot hot = null;
        // A failed read or cast leaves hot null, so the screen opens with only the title bar set
        // up.
        try {
            hot = (POHot) getIntent().getSerializableExtra("hot");
        } catch (Exception e) {
            hot = null;
        }
        if (hot != null) {
            requestImage(hot.image, (ImageView) findViewById(R.id.cover));
            ((TextView) findViewById(R.id.content)).setText(hot.content);
            titleText.setText(hot.title);
        }
        titleLeft.setImageResource(R.drawable.ic_tb_back);
        titleLeft.setOnClickListener(this);
        titleRight.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == titleLeft) {
            finish();
        } else if (v == titleRight) {
            startActivity(SearchActivity.class);
        }
    }
}
