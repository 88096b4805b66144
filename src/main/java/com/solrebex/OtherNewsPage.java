/*
 * Shows a second paged news list using the same refresh, load-more and main-thread update flow as
 * MyNewsPage. It has its own list, page counter, mode flag and static executor, and passes 3
 * rather than 2 as the last argument to HttpUtils.sendPostMessage. oRunnable fetches on the single
 * pool thread and reports codes 0 to 3 to mHandler. mHandler then builds a new adapter, notifies
 * the adapter or closes the pending indicator. Tapping a row opens NewInfoActivity with the item's
 * id and title.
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

public class OtherNewsPage extends Activity {

	CustomListView olistView;
	Adapter oAdapter;
	DisplayImageOptions options;// DisplayImageOptions是用于设置图片显示的类
	private int oType = 1;// 1为刷新数据，2为加载更多数据
	/**
	 * One thread, so fetches for this screen never overlap. onPause shuts it down, and each submit
	 * site creates a new pool when it is shut down.
	 */
	public static ExecutorService executorService = Executors
			.newFixedThreadPool(1);
	private int oCurPage = 0;// 记录刷新和加载的当前页
	/**
	 * A refresh points oList at a new parsed list, and a load-more appends to it in place.
	 */
	private ArrayList<NewsModl> oList = new ArrayList<NewsModl>();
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

		olistView = (CustomListView) findViewById(R.id.list);
		olistView.setCanLoadMore(true); // 开启加载更多功能
		olistView.setCanRefresh(true); // 开启刷新功能
		olistView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			public void onRefresh() {
				// Cleared before the request. The reply then gives oList a new list object, which
				// case 1 wraps in a new adapter.
				oList.clear();
				oType = 1;// 确定是刷新数据
				oCurPage = 0;// 刷新页标置零
				if (executorService.isShutdown()) {
					executorService = Executors.newFixedThreadPool(1);
				}
				executorService.submit(oRunnable);
			}
		});
		olistView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
			public void onLoadMore() {
				oType = 2;
				// Starts from 0 after a refresh, so the first load-more asks for page 1.
				oCurPage++;
				if (executorService.isShutdown()) {
					executorService = Executors.newFixedThreadPool(1);
				}
				executorService.submit(oRunnable);
			}
		});
		// Without a connection no fetch is started here, and a later gesture is needed to load the
		// list.
		if (!CheckNetwork.checkConnection(this)) {
			Toast.makeText(this, "网络未连接", Toast.LENGTH_SHORT).show();
		} else {
			if (executorService.isShutdown()) {
				executorService = Executors.newFixedThreadPool(1);
			}
			executorService.submit(oRunnable);
		}

	}

	/**
	 * Runs on the pool thread and sends only message codes, so every view change happens in
	 * mHandler.
	 */
	Runnable oRunnable = new Runnable() {

		@Override
		public void run() {

			Map<String, String> params = new HashMap<String, String>();
			params.put("Page", oCurPage + "");
			String result = HttpUtils.sendPostMessage(params,
					"utf-8", 3);
			// Replies of zero or one characters are treated as a failure and sent as code 3.
			if (result.length() > 1) {
				if (oType == 1) {
					oList = JsonUtil.getNewsModlList(result);
				} else {
					final ArrayList<NewsModl> list = JsonUtil.getNewsModlList(result);
					// oList backs the adapter, so the page is added on the main thread, before
					// code 2 below is handled.
					mHandler.post(new Runnable() {
						public void run() {
							oList.addAll(list);
						}
					});
				}
				// During load-more the new page is not in oList yet, so code 0 then means
				// nothing was held before it.
				if (oList.size() == 0) {
					Message msg = new Message();
					msg.what = 0;
					mHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					if (oType == 1) {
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
	 * Bound to the main looper because it is built while the activity is created, so it may update
	 * olistView.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:// 服务器无数据
				Toast.makeText(OtherNewsPage.this, "暂无数据...", Toast.LENGTH_SHORT)
						.show();
				// The pending gesture, recorded in oType, decides which indicator to close.
				if (oType == 1)
					olistView.onRefreshComplete();
				else if (oType == 2)
					olistView.onLoadMoreComplete();
				if (oAdapter != null)
					oAdapter.notifyDataSetChanged();
				break;
			case 1:// 刷新数据
				// Rebuilt on every refresh because the old adapter keeps the list it was given,
				// not the new oList.
				oAdapter = new Adapter(OtherNewsPage.this, oList);
				olistView.setAdapter(oAdapter);
				oAdapter.notifyDataSetChanged();
				if (oType == 1)
					olistView.onRefreshComplete();
				else if (oType == 2)
					olistView.onLoadMoreComplete();
				// Turns load-more back on after case 3 disabled it.
				olistView.setCanLoadMore(true);

				break;
			case 2:// 载入数据
				// The adapter already holds the appended list object, so a notify is enough.
				oAdapter.notifyDataSetChanged();
				olistView.onLoadMoreComplete();
				break;
			case 3:// 没网络或服务器异常
				if (oType == 1)
					olistView.onRefreshComplete();
				else if (oType == 2)
					olistView.onLoadMoreComplete();
				// Disabled until a successful refresh reaches case 1.
				olistView.setCanLoadMore(false);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Holds the caller's list reference directly, so row count and contents follow that list.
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
			// Each row returns id 0; items are looked up by position.
			return 0;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewgroup) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder from their tag. Only new rows are inflated and
			// have their views looked up.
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
			// The image loads only when the path is longer than four characters, from
			// HttpUtils.picHost plus the path.
			if (obj.getPic().length() > 4) {
				loader.displayImage(HttpUtils.picHost
						+ obj.getPic(), holder.pic, options);
			}
			holder.name.setText(obj.getName());
			holder.sm.setText(obj.getSm());
			holder.time.setText(obj.getTime());

			// Rebound on each call so that a recycled row opens its current item.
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
	 * Caches a row's four child views through setTag.
	 */
	class ViewHolder {
		ImageView pic;
		TextView name;
		TextView sm;
		TextView time;

	}

	@Override
	protected void onPause() {
		// Stops accepting fetches while paused. A task already submitted still runs to the end.
		executorService.shutdown();
		super.onPause();
	}

}
