// Stand-in for the outside pull-to-refresh list widget (me.maxwin.view.CustomListView), which can't
// be had here: a ListView whose pull down from the top asks for a refresh and whose footer row asks
// for more. It uses no project resources.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class CustomListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnRefreshListener refreshListener;
	private OnLoadMoreListener loadMoreListener;
	private boolean canRefresh;
	private boolean canLoadMore;
	private boolean refreshing;
	private boolean loading;
	private float startY = -1;
	private boolean pulled;
	private TextView headText;
	private TextView footText;

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headText = addRow(true);
		footText = addRow(false);
		footText.setText("加载更多");
		footText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (canLoadMore && !loading && !refreshing && loadMoreListener != null) {
					loading = true;
					footText.setText("正在加载...");
					loadMoreListener.onLoadMore();
				}
			}
		});
		setFooterShown();
	}

	private TextView addRow(boolean head) {
		int pad = (int) (15 * getResources().getDisplayMetrics().density);
		LinearLayout row = new LinearLayout(getContext());
		TextView text = new TextView(getContext());
		text.setPadding(pad, pad, pad, pad);
		text.setVisibility(View.GONE);
		row.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		if (head) {
			addHeaderView(row, null, false);
		} else {
			addFooterView(row, null, false);
		}
		return text;
	}

	public void setCanRefresh(boolean canRefresh) {
		this.canRefresh = canRefresh;
	}

	public void setCanLoadMore(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
		setFooterShown();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setOnLoadListener(OnLoadMoreListener listener) {
		loadMoreListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		headText.setVisibility(View.GONE);
	}

	public void onLoadMoreComplete() {
		loading = false;
		footText.setText("加载更多");
	}

	private void setFooterShown() {
		footText.setVisibility(canLoadMore ? View.VISIBLE : View.GONE);
	}

	private boolean atTop() {
		// The refresh header row has no height while hidden, so the first row may stand at the top.
		return getChildCount() == 0 || (getFirstVisiblePosition() <= getHeaderViewsCount()
				&& getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (canRefresh && !refreshing && refreshListener != null) {
			float pull = (int) (60 * getResources().getDisplayMetrics().density);
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (startY < 0 && atTop()) {
					startY = ev.getY();
				}
				if (startY >= 0 && ev.getY() > startY) {
					pulled = ev.getY() - startY > pull;
					headText.setText(pulled ? "松开刷新" : "下拉刷新");
					headText.setVisibility(View.VISIBLE);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (pulled && ev.getAction() == MotionEvent.ACTION_UP) {
					refreshing = true;
					headText.setText("正在刷新...");
					refreshListener.onRefresh();
				} else {
					headText.setVisibility(View.GONE);
				}
				startY = -1;
				pulled = false;
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
