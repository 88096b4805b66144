/*
 * Shows a paged news list with pull-to-refresh and load-more. Pages are fetched on one background
 * thread, and the list is updated on the main thread. Each gesture sets mType and mCurPage and
 * then submits mRunnable. mRunnable posts the page number, parses the reply into NewsModl items
 * and sends a code from 0 to 3 to mHandler. mHandler builds a new adapter after a refresh,
 * notifies the adapter after a load-more, and closes whichever list indicator is pending. Rows
 * show an image from the shared ImageLoader, and a tap opens NewInfoActivity with the item's id
 * and title.
 */
package com.solrebex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.solrebex.modl.NewsModl;
import com.solrebex.util.CheckNetwork;
import com.solrebex.util.HttpUtils;
import com.solrebex.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.maxwin.view.CustomListView;

public class MyNewsPage extends Activity {

	CustomListView mlistView;
	Adapter mAdapter;
	DisplayImageOptions options;// DisplayImageOptions是用于设置图片显示的类
	private int mType = 1;// 1为刷新数据，2为加载更多数据
	/**
	 * Static and single-threaded, so fetches run one at a time in the order they were submitted.
	 * onPause shuts the pool down, and each submit site creates a new pool first if it finds the
	 * old one shut down.
	 */
	public static ExecutorService executorService = Executors
			.newFixedThreadPool(1);
	private int mCurPage = 0;// 记录刷新和加载的当前页
	/**
	 * Shared by mRunnable and the adapter. A refresh replaces this reference with a newly parsed
	 * list, while a load-more appends to the same list object.
	 */
	private ArrayList<NewsModl> myList = new ArrayList<NewsModl>();
	/**
	 * A process-wide ImageLoader singleton. onCreate configures it only if no other screen has
	 * already initialized it.
	 */
	ImageLoader loader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list);

		// 使用DisplayImageOption.Builder()创建DisplayImageOptions
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(20))
				.build();
		// ImageLoader只初始化一次
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(this));
		}

		mlistView = (CustomListView) findViewById(R.id.list);
		mlistView.setCanLoadMore(true); // 开启加载更多功能
		mlistView.setCanRefresh(true); // 开启刷新功能
		mlistView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			public void onRefresh() {
				// Emptied before the fetch. mRunnable then points myList at a freshly parsed page,
				// which is why case 1 builds a new adapter.
				myList.clear();
				mType = 1;// 确定是刷新数据
				mCurPage = 0;// 刷新页标置零
				// A submit to a shut-down executor is rejected, so a new pool is created after
				// onPause has closed the old one.
				if (executorService.isShutdown()) {
					executorService = Executors.newFixedThreadPool(1);
				}
				executorService.submit(mRunnable);
			}
		});
		mlistView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
			public void onLoadMore() {
				mType = 2;
				// Pages count from 0. A refresh requests page 0, and two load-mores after it
				// request pages 1 and 2.
				mCurPage++;
				if (executorService.isShutdown()) {
					executorService = Executors.newFixedThreadPool(1);
				}
				executorService.submit(mRunnable);
			}
		});
		// With no connection, only a toast is shown and no first fetch is made. The list stays
		// empty until a gesture submits mRunnable.
		if (!CheckNetwork.checkConnection(this)) {
			Toast.makeText(this, "网络未连接", Toast.LENGTH_SHORT).show();
		} else {
			if (executorService.isShutdown()) {
				executorService = Executors.newFixedThreadPool(1);
			}
			executorService.submit(mRunnable);
		}

	}

	/**
	 * Runs on the executor thread and never touches views. It reports the outcome to mHandler
	 * through msg.what: 0 for an empty result, 1 for a refresh, 2 for an appended page and 3 for a
	 * failed request.
	 */
	Runnable mRunnable = new Runnable() {

		@Override
		public void run() {

			Map<String, String> params = new HashMap<String, String>();
			// The page number goes into the POST body as a decimal string, for example "2" for the
			// third page.
			params.put("Page", mCurPage + "");
			String result = HttpUtils.sendPostMessage(params,
					"utf-8", 2);
			// A reply of zero or one characters counts as a failure and is reported with code 3.
			if (result.length() > 1) {
				if (mType == 1) {
					// The reference is replaced rather than the old list being filled. The current
					// adapter therefore does not see these items until case 1 wraps the new list.
					myList = JsonUtil.getNewsModlList(result);
				} else {
					final ArrayList<NewsModl> list = JsonUtil.getNewsModlList(result);
					// myList backs the adapter, so the page is added on the main thread, before
					// code 2 below is handled.
					mHandler.post(new Runnable() {
						public void run() {
							myList.addAll(list);
						}
					});
				}
				// During load-more the new page is not in myList yet, so code 0 is sent only if
				// nothing was held before it.
				if (myList.size() == 0) {
					Message msg = new Message();
					msg.what = 0;
					mHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					if (mType == 1) {
						msg.what = 1;
					} else {
						msg.what = 2;
					}
					mHandler.sendMessage(msg);
				}
			} else {
				Message msg = new Message();
				msg.what = 3;
				mHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Created as a field on the main thread, so handleMessage runs on the UI thread and may change
	 * mlistView and the adapter.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:// 服务器无数据
				// The adapter is null before the first successful refresh. The notify shows a list
				// that a refresh's clear() has emptied.
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
				Toast.makeText(MyNewsPage.this, "暂无数据...", Toast.LENGTH_SHORT)
						.show();
				// mType tells which gesture is pending, so only that gesture's indicator is
				// closed.
				if (mType == 1)
					mlistView.onRefreshComplete();
				else if (mType == 2)
					mlistView.onLoadMoreComplete();
				break;
			case 1:// 刷新数据
				// A new adapter is needed because the old one still holds the list that myList
				// pointed to before the refresh.
				mAdapter = new Adapter(MyNewsPage.this, myList);
				mlistView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				if (mType == 1)
					mlistView.onRefreshComplete();
				else if (mType == 2)
					mlistView.onLoadMoreComplete();
				// Re-enables load-more, which case 3 turns off after a failed request.
				mlistView.setCanLoadMore(true);
				break;
			case 2:// 载入数据
				// Only a notify is needed, because the items were appended to the same list object
				// this adapter holds.
				mAdapter.notifyDataSetChanged();
				mlistView.onLoadMoreComplete();
				break;
			case 3:// 没网络或服务器异常
				if (mType == 1)
					mlistView.onRefreshComplete();
				else if (mType == 2)
					mlistView.onLoadMoreComplete();
				// Load-more stays off after a failure until case 1 turns it back on after a
				// successful refresh.
				mlistView.setCanLoadMore(false);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Keeps the list reference it is given rather than a copy, so items appended to that list
	 * appear after notifyDataSetChanged.
	 */
	public class Adapter extends BaseAdapter {

		Context context;
		private ArrayList<NewsModl> list = new ArrayList<NewsModl>();
		Intent intent;

		public Adapter(Context c, ArrayList<NewsModl> list) {
			context = c;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int i) {
			return list.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0. The click handler finds its item by position through
			// list.get(i).
			return 0;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewgroup) {
			ViewHolder holder;
			// The list offers recycled row views. A new row is inflated only when none is offered,
			// and its child views are cached in a ViewHolder tag so a reused row skips
			// findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.news_item, null);
				holder = new ViewHolder();

				holder.pic = (ImageView) convertView.findViewById(R.id.pic);

				holder.name = (TextView) convertView.findViewById(R.id.name);

				holder.sm = (TextView) convertView.findViewById(R.id.sm);

				holder.time = (TextView) convertView.findViewById(R.id.time);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final NewsModl obj = list.get(i);
			// Paths of four characters or fewer skip loading. Otherwise the URL is
			// HttpUtils.picHost followed by the path.
			if (obj.getPic().length() > 4) {
				loader.displayImage(HttpUtils.picHost
						+ obj.getPic(), holder.pic, options);
			}
			holder.name.setText(obj.getName());
			holder.sm.setText(obj.getSm());
			holder.time.setText(obj.getTime());

			// A new listener is set on every bind, so a reused row opens the item it now shows.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					intent = new Intent();
					intent.setClassName(context,
							"com.solrebex.NewInfoActivity");
					Bundle b = new Bundle();
					b.putString("newsId", obj.getId());
					b.putString("newsTitle", obj.getName());
					intent.putExtras(b);
					context.startActivity(intent);
				}
			});
			return convertView;
		}
	}

	/**
	 * Holds one row's four child views and is attached to the row with setTag.
	 */
	class ViewHolder {
		ImageView pic;
		TextView name;
		TextView sm;
		TextView time;

	}

	@Override
	protected void onPause() {
		// shutdown refuses new tasks but still runs a fetch that was already submitted, so its
		// message can still arrive.
		executorService.shutdown();
		super.onPause();
	}

}
