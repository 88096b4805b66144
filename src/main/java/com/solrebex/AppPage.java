/*
 * Shows a list of apps fetched from a server, marks each row for download, update or open by
 * comparing it with the installed packages, and starts downloads that end by handing the file to
 * the package installer. onCreate reads the settings, creates the download folder, sets up the
 * image loader and, when online, starts a background thread. That thread posts message 0 (nothing
 * to show) or 1 (build the adapter) to mHandler, which touches the views on the UI thread. Row
 * click handlers read the shared preferences and write the static url field. A separate path,
 * download(), splits one file across four threads that share a RandomAccessFile, a byte counter
 * and a CountDownLatch.
 */
package com.solrebex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.update.UmengUpdateAgent;
import com.solrebex.modl.AppModl;
import com.solrebex.updowner.AddTaskException;
import com.solrebex.updowner.DownLoadTask;
import com.solrebex.updowner.Task;
import com.solrebex.updowner.TaskListener;
import com.solrebex.updowner.UpDownLoadHelper;
import com.solrebex.updowner.progress.NotificationTaskListener;
import com.solrebex.util.CheckNetwork;
import com.solrebex.util.HttpUtils;
import com.solrebex.util.JsonUtil;
import com.solrebex.util.PakageInfoService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AppPage extends Activity {
	ListView listView;
	LinearLayout llayout1;
	LinearLayout llayout2;
	Adapter mAdapter;
	List<PackageInfo> packList;
    DisplayImageOptions options;
    ImageLoader loader = ImageLoader.getInstance();
    /**
     * Reassigned by the background thread with the parse result; the handler passes this reference
     * to a new adapter in its message-1 branch.
     */
    private ArrayList<AppModl> list = new ArrayList<AppModl>();
    public static String SaveFile = Environment.getExternalStorageDirectory()
            + "/DownFile/";
    /**
     * Static and rewritten by every download or update click, so it holds the address from the
     * last clicked row.
     */
    public static String url = "";
    /**
     * Folder for downloads started from list rows; onCreate creates it with mkdir, which makes
     * only the last path level.
     */
    public static File tmpFile;
    private static final int THREAD_COUNT = 4;
    /**
     * Starts at THREAD_COUNT; each DownloadThread counts it down once when it ends, whether it
     * succeeded or failed, and download() waits for zero.
     */
    private CountDownLatch latch = new CountDownLatch(THREAD_COUNT);
    /**
     * Total size reported by the connection, read by every DownloadThread to print its percentage.
     */
    private  long fileLength;
    private static final String SETTINGS = "settings";
    SharedPreferences sharedata;
    SharedPreferences.Editor sharedataEdit;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.app_act);
        sharedata = getSharedPreferences(SETTINGS, Activity.MODE_PRIVATE);
        // The update check runs unless the "update" preference is stored as false; a missing key
        // counts as true.
        if (sharedata.getBoolean("update", true)) {
			UmengUpdateAgent.update(this);
		}
        tmpFile = new File(Environment.getExternalStorageDirectory() + "/downapk/");
	    if (!tmpFile.exists()) {
	      tmpFile.mkdir();
	    }
        packList = PakageInfoService.getAllApps(this);
        options = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
    	.cacheOnDisc(true)
    	.displayer(new RoundedBitmapDisplayer(20))
    	.build();
        // The loader is a shared singleton, so it is configured only on first use.
        if(!loader.isInited()) {
        	loader.init(ImageLoaderConfiguration.createDefault(this));
        }
        findView();
        // Without a connection the fetch thread is never started and the list stays unset.
        if (!CheckNetwork.checkConnection(this)) {
			Toast.makeText(this, "网络未连接", Toast.LENGTH_SHORT).show();
		}else {
	        new Thread(runnable).start();
		}
    }
    
    Runnable runnable = new Runnable() {

  		@Override
  		public void run() {
  			// Network call made off the UI thread with an empty parameter map.
  			String result = HttpUtils.sendPostMessage(new HashMap<String, String>(),"utf-8", 1);
  			list = JsonUtil.getAppsModlList(result);
  			// An unreachable server or an unreadable reply gives no list at all.
  			if (list == null || list.size() == 0) {
  				Message msg = new Message();
  				msg.what = 0;
  				mHandler.sendMessage(msg);
  			}else{
  				Message msg = new Message();
  				msg.what = 1;
  				mHandler.sendMessage(msg);
  			}
  		}
  	};
  	
/**
 * Created during field initialisation on the UI thread, so handleMessage runs there and may touch
 * views that the fetch thread must not.
 */
private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(AppPage.this, "暂无数据...", Toast.LENGTH_SHORT).show();
				// mAdapter stays null until a first successful load, so an empty reply before that
				// only shows the toast.
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 1:
				// A fresh adapter is built so it takes the list reference the background thread
				// just assigned.
				mAdapter = new Adapter(AppPage.this, list);
				listView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}

	};

    private void findView() {
    	listView = (ListView) findViewById(R.id.list);
	}

    /**
     * Position 0 is a header row from app_top_item; positions 1 to n show list entries 0 to n-1.
     */
    public class Adapter extends BaseAdapter {
		private ArrayList<AppModl> list = new ArrayList<AppModl>();
		Context context;
		public Adapter(Context context,ArrayList<AppModl> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			// One extra row for the header, e.g. 3 apps give 4 rows.
			return list.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 View view;
			// Each call inflates a new view without reusing convertView, so every row's listeners
			// capture the AppModl for that position.
			if (position == 0) {
					view = LayoutInflater.from(context).inflate(
							R.layout.app_top_item, null);
				} else {
					view = LayoutInflater.from(context).inflate(R.layout.app_item, null);
					final ViewHolder holder = new ViewHolder();
					holder.logo = (ImageView) view.findViewById(R.id.logo);
					holder.xing = (ImageView) view.findViewById(R.id.xing);
					holder.openBtn = (ImageView) view.findViewById(R.id.openBtn);
					holder.downBtn = (ImageView) view.findViewById(R.id.downBtn);
					holder.updateBtn = (ImageView) view.findViewById(R.id.updateBtn);
					holder.name = (TextView) view.findViewById(R.id.appName);
					holder.down = (TextView) view.findViewById(R.id.downloadNum);
					holder.version = (TextView) view.findViewById(R.id.version);
					holder.size = (TextView) view.findViewById(R.id.size);
					holder.content = (TextView) view.findViewById(R.id.content);
					holder.contentMax = (TextView) view.findViewById(R.id.contentMax);
					holder.open = (TextView) view.findViewById(R.id.open);
					holder.close = (TextView) view.findViewById(R.id.close);
					holder.openLayout = (RelativeLayout) view.findViewById(R.id.openLayout);
					holder.downLayout = (RelativeLayout) view.findViewById(R.id.downLayout);
					holder.downLayout.setVisibility(View.VISIBLE);
					holder.updateLayout = (RelativeLayout) view.findViewById(R.id.updateLayout);
					view.setTag(holder);
					// Shifted by one because row 0 is the header.
					final AppModl obj = list.get(position - 1);
					// 图标
		  			if (obj.getLogo().length() > 4) {
		  				// Only logos whose path is longer than four characters are loaded, and the
		  				// path is appended to the picture host.
		  				loader.displayImage(HttpUtils.picHost+obj.getLogo(), holder.logo, options);
		  			}
		  			//App大小
		  			holder.size.setText(obj.getSize());
		  			
		  			holder.name.setText(obj.getName());
		  			// The count string must parse as an int.
		  			int num = Integer.parseInt(obj.getSl());
		  			String downNum;
		  			// Thresholds are strict and division truncates: 25000 fails the first four
		  			// tests, passes > 10000 and gives 2 in the ten-thousand unit; exactly 10000
		  			// falls through to the thousand branch and gives 10.
		  			if (num > 100000000) {
		  				downNum = num/100000000+"亿";
		  			}else if (num > 10000000) {
		  				downNum = num/10000000+"千万";
		  			}else if (num > 1000000) {
		  				downNum = num/1000000+"百万";
		  			}else if (num > 10000) {
		  				downNum = num/10000+"万";
		  			}else if (num > 1000) {
		  				downNum = num/1000+"千";
		  			}else {
		  				downNum = num+"";
					}
		  			holder.down.setText(downNum+"次下载");
		  			holder.version.setText("版本"+obj.getV());
		  			holder.content.setText("介绍："+obj.getBz());
		  			holder.contentMax.setText("介绍："+obj.getBz());
		  			
		  			// Levels other than 2 to 5 leave the star image as the layout sets it.
		  			if(obj.getLevel().equals("2")){
		  				holder.xing.setImageResource(R.drawable.xing2);
		  			}else if (obj.getLevel().equals("3")) {
		  				holder.xing.setImageResource(R.drawable.xing3);
					}else if (obj.getLevel().equals("4")) {
						holder.xing.setImageResource(R.drawable.xing4);
					}else if (obj.getLevel().equals("5")) {
						holder.xing.setImageResource(R.drawable.xing5);
					}

		  			//下载
		  			holder.downBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
			  				// Downloading is refused only when the wifi-only preference is true
			  				// and the current network is not Wi-Fi; the preference defaults to
			  				// false.
			  				if (sharedata.getBoolean("wifi", false) && !HttpUtils.isWifi(AppPage.this)) {
								Toast.makeText(AppPage.this, "您设置了非Wifi下不许下载，如需下载请在管理里面修改设置。", Toast.LENGTH_SHORT).show();
							}else{
					  			url = obj.getUrl();
					  			if (!url.contains("http://") && !url.contains("https://")) {
					  				url = "http://" +url;
								}
					  			String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
					  			//下载
					  			UpDownLoadHelper helper = UpDownLoadHelper.getLoadHelper();
					  			try {
									DownLoadTask dt = new DownLoadTask(2, url, fileName,
											tmpFile.getPath());
									dt.setTaskListener(new TaskListener() {

										@Override
										public void onTaskFinished(Task task) {
										}

										@Override
										public void onProgressUpdate(Task task,
												int progress, int contentLength) {
										}

										@Override
										public void onFileDownloaded(Task task,
												String fileName, String filePath) {
											// The path is rebuilt from tmpFile and the reported
											// name rather than from the filePath argument.
											File fileApk = new File(tmpFile.getPath()
													+ "/" + fileName);
											openFile(fileApk);
										}

										@Override
										public void onTaskError(Task task, String msg) {
											Log.d("APK更新下载失败!", msg);
										}

									});
									// Progress notifications are tied to the tab host's static
									// instance, so MainActivity must have been created first.
									dt.setNotificationTaskListener(new NotificationTaskListener(MainActivity.getActivityInstance(), 1));
									helper.addTask(dt);
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (AddTaskException e) {
									e.printStackTrace();
								}
							}
						}
					});
		  			
		  			// Rows start in the download state; a matching installed package switches to
		  			// open when its versionName equals the server version string exactly,
		  			// otherwise to update.
		  			for(int i = 0; i < packList.size(); i++) {  
		  				PackageInfo info = packList.get(i); 
		  				  if(info.packageName.equals(obj.getApp())){  
		  	                  //匹配成功  
		  					  if (info.versionName.equals(obj.getV())) {
		  						holder.openLayout.setVisibility(View.VISIBLE);
								  holder.downLayout.setVisibility(View.GONE);
								  holder.updateLayout.setVisibility(View.GONE);
							  }else {
								  holder.openLayout.setVisibility(View.GONE);
								  holder.downLayout.setVisibility(View.GONE);
								  holder.updateLayout.setVisibility(View.VISIBLE);
							  }
		  	              }
		  			}
		  			
		  			//更新
		  			holder.updateBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
			  				if (sharedata.getBoolean("wifi", false) && !HttpUtils.isWifi(AppPage.this)) {
								Toast.makeText(AppPage.this, "您设置了非Wifi下不许下载，如需下载请在管理里面修改设置。", Toast.LENGTH_SHORT).show();
							}else{
					  			// Same download steps as the download button, started from the
					  			// update button.
					  			url = obj.getUrl();
					  			if (!url.contains("http://") && !url.contains("https://")) {
					  				url = "http://" +url;
								}
					  			String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
					  			//下载
					  			UpDownLoadHelper helper = UpDownLoadHelper.getLoadHelper();
					  			try {
									DownLoadTask dt = new DownLoadTask(2, url, fileName,
											tmpFile.getPath());
									dt.setTaskListener(new TaskListener() {

										@Override
										public void onTaskFinished(Task task) {
										}

										@Override
										public void onProgressUpdate(Task task,
												int progress, int contentLength) {
										}

										@Override
										public void onFileDownloaded(Task task,
												String fileName, String filePath) {
											File fileApk = new File(tmpFile.getPath()
													+ "/" + fileName);
											openFile(fileApk);
										}

										@Override
										public void onTaskError(Task task, String msg) {
											Log.d("APK更新下载失败!", msg);
										}

									});
									dt.setNotificationTaskListener(new NotificationTaskListener(MainActivity.getActivityInstance(), 1));
									helper.addTask(dt);
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (AddTaskException e) {
									e.printStackTrace();
								}
							}
						}
					});
		  			
		  			
		  			// The open and close labels swap between the short and the full description
		  			// and show only the label that reverses the current state.
		  			holder.open.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							holder.contentMax.setVisibility(View.VISIBLE);
							holder.content.setVisibility(View.GONE);
							holder.open.setVisibility(View.GONE);
							holder.close.setVisibility(View.VISIBLE);
						}
					});
		  			holder.close.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							holder.contentMax.setVisibility(View.GONE);
							holder.content.setVisibility(View.VISIBLE);
							holder.close.setVisibility(View.GONE);
							holder.open.setVisibility(View.VISIBLE);
						}
					});
		  			
		  			holder.openBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Launches the installed app by the package name taken from the row's
							// data.
							startActivity(getPackageManager().getLaunchIntentForPackage(obj.getApp()));
						}
					});
		  			return view;
				}
			// Reached only for the header row.
			return view;
		}
    }
    
    class ViewHolder{
    	ImageView logo,openBtn,downBtn,xing,updateBtn;
    	TextView name,down,size,version,content,contentMax,open,close;
    	RelativeLayout downLayout,openLayout,updateLayout;
    }
    
	/**
	 * Bytes written by all DownloadThreads together, updated inside the lock on the shared file.
	 */
	private long completeLength = 0;
	/**
	 * Volatile so download() sees an exception a thread stored before counting down; a later
	 * failure overwrites an earlier one.
	 */
	private volatile Exception error;
    //打开APK程序   
    private  void openFile(File file)      
    {
        Log.e("OpenFile", file.getName());         
        Intent intent = new Intent();         
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);         
        intent.setAction(Intent.ACTION_VIEW);         
        // The APK MIME type makes the system open the file with the package installer.
        intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");         
        startActivity(intent);      
     } 
    
    public ProgressDialog pBar;
    /**
     * Shows a horizontal progress dialog that the task listener fills in while the file downloads
     * to the external storage root.
     */
    private void downLoadAPK(String name,final String url) {  
        pBar = new ProgressDialog(AppPage.this);      
        pBar.setTitle("");      
        pBar.setMessage("");      
        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);      
        pBar.show(); 
        UpDownLoadHelper helper = UpDownLoadHelper.getLoadHelper();
        DownLoadTask dt;
		try {
			dt = new DownLoadTask(2, url,"",Environment.getExternalStorageDirectory().getAbsolutePath() );
	        dt.setTaskListener(new TaskListener(){
				
				@Override
				public void onTaskFinished(Task task) {
				}

				@Override
				public void onProgressUpdate(Task task, int progress,
						int contentLength) {
						// Maximum is set to the content length, so progress is counted in bytes.
						pBar.setMax(contentLength);
						pBar.setProgress(progress);
				}

				@Override
				public void onFileDownloaded(Task task, String fileName,
						String filePath) {
					// The two parts are joined without a separator, so filePath has to end with
					// one.
					File installFile = new File(filePath + fileName);
					openFile(installFile);
				}

				@Override
				public void onTaskError(Task task, String msg) {
					Log.d("APK更新下载失败!", msg);
				}
	        	
	        });
			helper.addTask(dt);
		} catch (AddTaskException e1) {
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
          
    } 
    
	// 按Range分段，多线程写入同一个文件，全部完成后打开
	public void download(String address) throws Exception
	{
		URL url=new URL(address);
		URLConnection cn=url.openConnection();
		fileLength=cn.getContentLength();
		// Splits the length into four parts and gives the remainder out one byte at a time; for 10
		// bytes, packageLength 2 and leftLength 2 give threads the ranges 0-2, 3-5, 6-8 and 8-10,
		// because each thread receives endPos before the extra byte is added.
		long packageLength=fileLength/THREAD_COUNT,leftLength=fileLength%THREAD_COUNT;
		String fileName=address.substring(address.lastIndexOf("/")+1, address.length());
		File fileFolder=new File(SaveFile);
		if(!fileFolder.exists())		
			fileFolder.mkdirs();
		RandomAccessFile file=new RandomAccessFile(SaveFile+fileName,"rw");
		System.out.println(fileLength);
		long startPos=0;
		for(int i=0;i<THREAD_COUNT;i++)
		{
			long endPos=startPos+packageLength;
			DownloadThread downloadThread = new DownloadThread(url,file,startPos,endPos);
			downloadThread.start();
			if(leftLength>0)
			{
				endPos=endPos+1;
				leftLength--;
			}
			startPos=endPos;
		}
		// Blocks the calling thread until all four threads have counted down, so the call belongs
		// off the UI thread.
		latch.await();
		file.close();
		// The file is closed first and then the stored thread error, if any, is rethrown instead
		// of opening the file.
		if(error!=null)
			throw error;
		openFile(new File(SaveFile+fileName));		
	}
	class DownloadThread extends Thread
	{
		private URL url;
		private RandomAccessFile file;
		private long from,end;

		DownloadThread(URL url,RandomAccessFile file,long from,long end)
		{
			this.url=url;
			this.file=file;
			this.from=from;
			this.end=end;
		}
		public void run()
		{
			HttpURLConnection cn=null;
			try
			{
				long pos=from;
				byte[] buf=new byte[8192];
				cn=(HttpURLConnection)url.openConnection();
				// The Range header asks the server for bytes from..end inclusive; the loop writes
				// them from position from onward.
				cn.setRequestProperty("Range","bytes="+from+"-"+end);
				BufferedInputStream bis =new BufferedInputStream(cn.getInputStream()) ;
				int len=0;
				while((len=bis.read(buf))>0)
				{
					// All threads share one file pointer, so seek and write are kept together
					// under the lock.
					synchronized(file)
					{
						file.seek(pos);
						file.write(buf,0,len);
						completeLength=completeLength+len;
					}
					pos=pos+len;
					// E.g. 5000 of 20000 bytes prints 25%.
					System.out.println(completeLength*100/fileLength+"%");
				}
			}catch(Exception e){e.printStackTrace();error=e;}
			finally{if(cn!=null)cn.disconnect();}
			// Runs after the finally block on success and failure alike, so download() never waits
			// on a thread that already ended.
			latch.countDown();
		}	
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
}
