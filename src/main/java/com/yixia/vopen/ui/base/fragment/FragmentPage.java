/*
 * Adds offset-based paging to FragmentList. loadData asks onPaged for mPageCount items starting at
 * mPageIndex. A refresh resets the offset and replaces the list, and later loads append. After
 * each page, onComplate advances the offset and adds or removes a "load more" footer whose click
 * calls load(). The list view must be a ListView, because onComplate casts it to one.
 */
package com.yixia.vopen.ui.base.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sina.eduvideo.R;
import com.yixia.vopen.utils.IsUtils;
import com.yixia.vopen.utils.ToastUtils;

import java.util.List;

public abstract class FragmentPage<T> extends FragmentList<T> implements AdapterView.OnItemClickListener {
    /**
     * mPageIndex is the offset of the next item to request, mPageCount is the page size, and mPage
     * counts non-empty pages starting at 1.
     */
    protected int mPageIndex = 0;
    protected int mPageCount = 20;
    protected int mPage = 1;
    protected View mFooterProgressbar;
    protected View mFooterText;
    protected LinearLayout mFooterLinearLayout;
    /**
     * When true, a page shorter than mPageCount ends paging and the offset grows by the real size;
     * when false, the footer stays and the offset always grows by mPageCount.
     */
    protected boolean mCheckCountEnable = true;

    @Override
    protected List<T> loadData() {
        return onPaged(mPageIndex, mPageCount);
    }

    @Override
    protected void onPreLoad() {
        // refresh sets isRefresh before the task starts, so this reset happens before onPaged
        // runs.
        if (isRefresh) {
            mPageIndex = 0;
            mPage = 1;
        }
    }

    @Override
    protected void onComplate(List<T> values, String errorMsg) {
        if (!TextUtils.isEmpty(errorMsg)) {
            ToastUtils.showToast(errorMsg);
        } else {
            ListView mListView = (ListView) this.mListView;
            int size = values.size();
            if (!IsUtils.isNullOrEmpty(values)) {
                mPage++;
                if (isRefresh) {
                    mObjects = values;
                    mListView.setAdapter(this);
                    // Example: a refresh returning 20 items with a page size of 20 moves the
                    // offset from 0 to 20 and adds the footer, while 12 items remove the footer
                    // and stop paging.
                    if (size >= mPageCount || !mCheckCountEnable) {
                        if (mCheckCountEnable) {
                            mPageIndex += size;
                        } else {
                            mPageIndex += mPageCount;
                        }

                        // The footer is inflated once and reused across refreshes.
                        if (mFooterLinearLayout == null) {
                            mFooterLinearLayout = (LinearLayout) mInflater.inflate(R.layout.include_list_footer, null);
                            mFooterText = mFooterLinearLayout.findViewById(R.id.refresh_list_footer_text);
                            mFooterProgressbar = mFooterLinearLayout.findViewById(R.id.refresh_list_footer_progressbar);
                            mFooterLinearLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mFooterText.setVisibility(View.GONE);
                                    mFooterProgressbar.setVisibility(View.VISIBLE);
                                    // isRefresh is false by now, so the next page is appended.
                                    load();
                                }
                            });
                        }
                        // Guards against adding the footer twice; it assumes the footer is the
                        // only one the list has.
                        if (mListView.getFooterViewsCount() == 0) {
                            mListView.addFooterView(mFooterLinearLayout);
                        }
                    } else if (mFooterLinearLayout != null) {
                        mListView.removeFooterView(mFooterLinearLayout);
                    }
                } else {
                    if (mCheckCountEnable) {
                        // Example: at offset 20, a page of 7 moves the offset to 27, and because 7
                        // is below 20 the footer is removed.
                        mPageIndex += size;
                    } else {
                        mPageIndex += mPageCount;
                    }
                    addAll(values);
                    values.clear();
                    // Otherwise the footer is switched back from its progress bar to its text,
                    // ready for the next click.
                    if (mCheckCountEnable && size < mPageCount && mListView.getFooterViewsCount() == 1) {
                        mListView.removeFooterView(mFooterLinearLayout);
                    } else {
                        if (mFooterText != null) {
                            mFooterText.setVisibility(View.VISIBLE);
                        }
                        if (mFooterProgressbar != null) {
                            mFooterProgressbar.setVisibility(View.GONE);
                        }
                    }
                    // Needed here because appending does not set the adapter again.
                    notifyDataSetChanged();
                }
            } else {
                // 没有数据：刷新时清空列表，加载更多时已无下一页
                if (isRefresh) {
                    mObjects = values;
                    mListView.setAdapter(this);
                }
                if (mFooterLinearLayout != null) {
                    mListView.removeFooterView(mFooterLinearLayout);
                }
            }
        }
    }

    public void setCheckEnable(boolean checkEnable) {
        mCheckCountEnable = checkEnable;
    }

    /**
     * Runs on a background thread and receives the item offset and the page size.
     */
    protected abstract List<T> onPaged(int pageIndex, int pageCount);
}
