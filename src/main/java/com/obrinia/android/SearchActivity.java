/*
 * Shows the search results for a keyword passed in the launching Intent, with a banner ad above
 * them. The list comes from the shared PlaceholderFragment instance. For tabs 1 and 2, the
 * activity waits for that fragment's pending parse, appends the matches and starts the next parse.
 * A footer then lets the user load older results in five more rounds on a background thread. Other
 * tabs show the returned list through a different adapter. Taps open WebActivity, and long presses
 * add or remove favorites or history entries. The tabIndex set in onCreate also decides which
 * adapter onResume refreshes.
 */
package com.obrinia.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.ads.AudienceNetworkAds;
import com.obrinia.android.ui.main.PlaceholderFragment;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity {
	
	
    private ADG adg;

    /**
     * Logs ad events and, on a failed load, restarts the banner except for NO_AD, NEED_CONNECTION
     * and EXCEED_LIMIT, which leave it idle.
     */
    class AdGListener extends ADGListener {
        private static final String TAG = "ADGListener";

        @Override
        public void onReceiveAd() {
            Log.d(TAG, "Received an ad.");
        }

        @Override
        public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
            Log.d(TAG, "Failed to receive an ad.");
            switch (errorCode) {
                case NO_AD:
                case NEED_CONNECTION:
                case EXCEED_LIMIT:
                    break;
                default:
                    if (adg != null) adg.start();
                    break;
            }
        }

        @Override
        public void onClickAd() {
            Log.d(TAG, "Did click ad.");
        }

    }
	/**
	 * Backs whichever adapter onCreate creates; adapters read it directly, so every change must be
	 * followed by notifyDataSetChanged on the main thread.
	 */
	List<RssItem> searchNewsList= new ArrayList<RssItem>();
	RowItemAdapter rowSearchItemAdapter;
	RegisterRowItemAdapter registerRowItemAdapter;
	private ListView searchNewsListview;
	View footerListView;
	/**
	 * Latest "load older" worker, kept so the next footer tap can join it before starting another.
	 */
	Thread multiJoinThread;
	View progressBarView;
	String searchKeyword;
	int tabIndex;
	WebView myWebView;
	private Handler handler;
	String myUserAgent;
	/**
	 * Completed rounds of the current footer load, from 1 to 6; written on the main thread and
	 * then by the worker.
	 */
	int newProgress;
	/**
	 * Items added by the latest footer load; reset when the worker starts and read in its final
	 * main-thread post.
	 */
	int addNewsListSize = 0;
	String tabName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		//バナー広告取得
        adg = new ADG(this.getApplicationContext());
        CommonParam commonParam = CommonParam.getInstance();
        adg.setLocationId(commonParam.GetAdgLocationId());
        adg.setAdFrameSize(ADG.AdFrameSize.SP);
		adg.setAdListener(new AdGListener());
		// The audience SDK is initialized once per process; later activities skip it.
		if(!AudienceNetworkAds.isInitialized(this.getApplicationContext())) {
			AudienceNetworkAds.initialize(this.getApplicationContext());
		}
		FrameLayout adContainer = findViewById(R.id.ad_search_container);
		adContainer.addView(adg);

        
        // Built once here so the footer click handler can reuse the same view and its bar.
        progressBarView = getProgressBar();
        
		// 前の画面からキーワード取得
		Intent intent = this.getIntent();
		searchKeyword = intent.getStringExtra("keyword");
		// tab_index arrives as a String extra; values other than 1 to 4 leave tabName empty.
		tabIndex = Integer.parseInt(""+intent.getStringExtra("tab_index"));
		switch(tabIndex) {
		case 1://自サイト検索
			tabName = this.getApplicationContext().getResources().getString(
					R.string.tab_text_1);
			break;
		case 2://カテゴリ更新管理
			tabName = this.getApplicationContext().getResources().getString(
					R.string.tab_text_2);
			break;
		case 3://お気に入り管理
			tabName = this.getApplicationContext().getResources().getString(
					R.string.tab_text_3);
			break;
		case 4://検索履歴
			tabName = this.getApplicationContext().getResources().getString(
					R.string.tab_text_4);
			break;
		}
		// For keyword "abc" on tab 1, the title becomes 「abc」の検索結果（ followed by the tab_text_1
		// string and ）.
		setTitle("「" + searchKeyword + "」の検索結果" + "（" + tabName + "）");
		
		handler = new Handler();
		//ユーザーエージェント取得用
		myWebView = new WebView(this);
		myUserAgent = myWebView.getSettings().getUserAgentString();
		myWebView.destroy();
		
		searchNewsList = PlaceholderFragment.getInstance().InitHtmlParseForOtherActivity(tabIndex, searchKeyword, myUserAgent);
		this.searchNewsListview = findViewById(R.id.listView);
		// データソース(テータの配列)をアダプターに格納
		if(tabIndex == 1 || tabIndex == 2
			) {//自サイトと、カテゴリ（ニュース、ブログ）は引っ掛かったものの中から検索、履歴・フェイバリットは全体の中から検索
			if(tabIndex == 1) {
				// The join makes the prefetched batch complete before GetNewsListForOtherActivity
				// reads it. The next parse starts only after that read, and a later footer tap
				// joins it.
				PlaceholderFragment.getInstance().MultiNextParseThreadJoinForOtherActivity();
			}else if(tabIndex == 2) {
				PlaceholderFragment.getInstance().MultiNextCategoryParseThreadJoinForOtherActivity();
			}
			List<RssItem> tempList = PlaceholderFragment.getInstance().GetNewsListForOtherActivity(tabIndex, searchKeyword);//先読みしたリストを取得
			searchNewsList.addAll(tempList);
			if(tabIndex == 1) {
				PlaceholderFragment.getInstance().NextHtmlParse();//次のパース開始
			}else if(tabIndex == 2) {
				PlaceholderFragment.getInstance().NextCategoryHtmlParse();//次のパース開始
			}
			
			//フッタ設置
			this.footerListView = getFooterView();
			TextView footerText = this.footerListView.findViewById(R.id.footerView);
			// Footers are added before setAdapter, so ListView wraps the adapter to include them;
			// the text footer sits above the progress footer.
			this.searchNewsListview.addFooterView(footerListView);
			footerText.setText("更に古い記事を検索");
			
			this.searchNewsListview.addFooterView(progressBarView);
			// Resource id 0 is passed; the adapter shares searchNewsList, so later addAll calls
			// appear after notifyDataSetChanged.
			this.rowSearchItemAdapter = new RowItemAdapter(this, 0, this.searchNewsList);
			this.searchNewsListview.setAdapter(this.rowSearchItemAdapter);
		}else {
			// Tabs 3, 4 and any other value get this adapter and no footers.
			this.registerRowItemAdapter = new RegisterRowItemAdapter(this, 0, this.searchNewsList);
			this.searchNewsListview.setAdapter(this.registerRowItemAdapter);
		}
		
		// 処理完了通知
		if(this.searchNewsList.size()==0) {
			Toast.makeText(this, "見つかりませんでした", Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(this, (this.searchNewsList.size()) + "件見つかりました", Toast.LENGTH_SHORT).show();
		}
        
		// ListViewのアイテムがクリックされた時に呼び出されるコールバックリスナーを登録
		this.searchNewsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ListView reports footer rows with id -1, so a negative id means the "load older"
				// footer was tapped.
				if(id >= 0) {//通常クリック
					// Disabling the list for one second keeps a double tap from opening
					// WebActivity twice.
					searchNewsListview.setEnabled(false);
	                Handler hdl = new Handler();
	                hdl.postDelayed(new Runnable() {
	                    @Override
	                    public void run() {
	                    	searchNewsListview.setEnabled(true);
	                    }
	                }, 1000);
					
					// listviewからクリックしたアイテムを選択
					ListView listview = (ListView) parent;
					RssItem rssItem = (RssItem) listview.getItemAtPosition(position);
					
					//自サイト、カテゴリからの選択の場合は、履歴に加えて表示済み表記にする（フェイバリットや、検索履歴の場合は元のリストに対して処理）
					if(tabIndex == 1 || tabIndex == 2) {
						PlaceholderFragment.getInstance().AddHistoryNewsList(rssItem);
					}
					
					// アクティビティ呼び出し
					Intent intent = new Intent(getApplication(), WebActivity.class);
					intent.putExtra("title", rssItem.getTitle());
					intent.putExtra("link", rssItem.getLink());
					startActivity(intent);
				}else {//フッタークリック（更に古い記事を検索）
					// The list stays disabled until the worker's final post re-enables it, so no
					// second footer tap or item tap starts meanwhile.
					searchNewsListview.setEnabled(false);
					
					TextView footerText = footerListView.findViewById(R.id.footerView);
					footerText.setText("検索中...");
					
					// Waits on the main thread for any earlier worker; a failure here is only
					// logged.
					try {//前回の検索スレッドの終了を待つ
						if(multiJoinThread != null) {
							multiJoinThread.join();
						}
					}catch(Exception e) {
						Log.d("Debug Main", "Multi nextJoin:" + e.getMessage());
					}
					newProgress = 1;
					
            		final ProgressBar progressBar = progressBarView.findViewById(R.id.progressBarDetail);
            		// Six steps over five rounds: the bar starts at 1*100/6 = 16, then each round
            		// gives 33, 50, 66, 83 and 100 by integer division.
            		final int PROGRESS_MAX_NUM = 6;//5回ループで、6ということで0から100になる
            		progressBar.setProgress(newProgress*100/PROGRESS_MAX_NUM);
            		// An opaque white background shows the bar; getProgressBar and the final post
            		// set it transparent.
            		progressBar.setBackgroundColor(Color.argb(255, 255, 255, 255));//表示する
            		
					multiJoinThread = new Thread() {
						@Override
						public void run() {
							// Results are gathered locally and appended to searchNewsList once,
							// after all five rounds, on the main thread just before the list view
							// is refreshed, so the adapter never sees the list change unnotified.
							List<RssItem> tempList = new ArrayList<RssItem>();
							addNewsListSize  = 0;
							
							// Each round repeats the onCreate pattern: join the pending parse,
							// take its matches, start the next one. Five rounds consume five
							// batches and leave one more parse running.
							for(int i = 0;i < 5;i++) {//5回ループ
		                		if(tabIndex == 1) {//全サイトに対してnew.join()
		                			PlaceholderFragment.getInstance().MultiNextParseThreadJoinForOtherActivity();
		                		}else if(tabIndex == 2) {
		                			PlaceholderFragment.getInstance().MultiNextCategoryParseThreadJoinForOtherActivity();
		                		}
		                		List<RssItem> tempList2 = PlaceholderFragment.getInstance().GetNewsListForOtherActivity(tabIndex, searchKeyword);//さっき先読みした際のリストを取得
		                		tempList.addAll(tempList2);
		                		
		                		if(tabIndex == 1) {//全サイトに対してパース開始
		                			PlaceholderFragment.getInstance().NextHtmlParse();
		                		}else if(tabIndex == 2) {
		                			PlaceholderFragment.getInstance().NextCategoryHtmlParse();
		                		}

		                		//応答データがあれば件数を加える
		                		if(tempList2.size() > 0) {
		                			addNewsListSize += tempList2.size();
		                		}
		            			newProgress += 1;//処理回数を保存
		                		progressBar.setProgress(newProgress*100/PROGRESS_MAX_NUM);
							}
							
	                		// handler was created on the main thread in onCreate, so this runnable
	                		// touches the list and views there.
	                		handler.post(new Runnable() {
	                			@Override
	                			public void run() {
	                				searchNewsList.addAll(tempList);//メインリストとして追加
	                				//一度リスト下部を削除
	                				searchNewsListview.removeFooterView(footerListView);
	                				searchNewsListview.addFooterView(footerListView);
	                				progressBar.setProgress(0);
	                				progressBar.setBackgroundColor(Color.argb(0, 255, 255, 255));//非表示する
	                				searchNewsListview.removeFooterView(progressBarView);
	                				searchNewsListview.addFooterView(progressBarView);

			            			rowSearchItemAdapter.notifyDataSetChanged();

	        		    			if(addNewsListSize == 0) {
	        		    				Toast.makeText(SearchActivity.this, "見つかりませんでした", Toast.LENGTH_SHORT).show();
	        		    			}else{
	        		    				Toast.makeText(SearchActivity.this, "追加で" + addNewsListSize + "件見つかりました", Toast.LENGTH_SHORT).show();
	        		    			}
	        						TextView footerText = footerListView.findViewById(R.id.footerView);
	        						footerText.setText("更に古い記事を検索");
	        						searchNewsListview.setEnabled(true);
	        					}
	        				});
	        			}
			        };
					multiJoinThread.start();			
				}
			}
		});
		
		// ListViewのアイテムが長押しされた時に呼び出されるコールバックリスナーを登録
		this.searchNewsListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				//フッダーかをまず判定
				if(id < 0) {
					// Footer long presses are consumed without action, which also keeps a click
					// from following.
					return true;
				}
				
				switch(tabIndex) {
				case 1://自サイト検索
				case 2://カテゴリ更新管理
					// listviewからクリックしたアイテムを選択
					ListView listview = (ListView) parent;
					RssItem rssItem = (RssItem) listview.getItemAtPosition(position);
					
					//文字色でお気に入り保存済みかを判定し、お気に入り追加か取消を選択
					TextView textView = view.findViewById(R.id.textView);
					// Favorite state is read from the row's text color: Color.BLUE counts as
					// saved, so the press removes it, and any other color adds it.
					if(textView.getCurrentTextColor() == Color.BLUE) {//お気に入り保存済み
						PlaceholderFragment.getInstance().RemoveFavoriteNewsOrAddBlockBlog(SearchActivity.this, rowSearchItemAdapter, rssItem);
					}else {
						PlaceholderFragment.getInstance().AddFavoriteNewsOrAddBlockBlog(SearchActivity.this, rowSearchItemAdapter, rssItem);				
					}
					break;
				case 3://お気に入り管理
					// Favorites are removed with a null adapter; onResume refreshes
					// registerRowItemAdapter later.
					PlaceholderFragment.getInstance().RemoveFavoriteNewsList(SearchActivity.this, null, (RssItem) parent.getItemAtPosition(position));
					break;
				case 4://検索履歴
					// The item's position in the stored history is found with indexOf; an item not
					// found gives -1.
					PlaceholderFragment.getInstance().RemoveHistoryNewsList(CommonParam.getInstance().LoadHistoryNewsList().indexOf(parent.getItemAtPosition(position)));
					break;
				default:
					break;
				}
				
				// Returning true marks the long press handled, so no item click follows it.
				return true;
			}
		});
		
		// アクションバーのホームボタンを表示する
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

	}
	
	public View getFooterView() {
		LayoutInflater inflater = getLayoutInflater();
		// Inflated with a null parent, so ListView supplies the layout params when the view is
		// added as a footer.
		return inflater.inflate(R.layout.util_footer, null);
	}
	
	private View getProgressBar() {
	    LayoutInflater inflater = getLayoutInflater();
	    View progressBar = inflater.inflate(R.layout.util_progressbar, null);
	    ProgressBar pb = progressBar.findViewById(R.id.progressBarDetail);

	    pb.setMax(100);//最大100
	    pb.setProgress(0);//最初は0なので非表示
		// A transparent background keeps the bar hidden until a footer load begins.
		pb.setBackgroundColor(Color.argb(0, 0, 0, 0));

		return progressBar;
	}

	//SearchActivityのオプションメニュー生成時に呼ばれるコールバック
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return true;
	}

	//オプションメニューが生成されるタイミングに呼ばれるコールバック
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return true;
	}
	
	//オプションメニューの項目（現状、ホームボタンのみ）に選択時に呼ばれるコールバック
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id) {
		// The action bar's up button simply finishes this activity.
		case android.R.id.home:
	        finish();
	        return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}
	
	//Activity復帰時にリストの表示を更新
	@Override
	public void onResume() {
		super.onResume();
		
		// Tabs 1 and 2 refresh the row adapter and all others the register adapter, matching the
		// one onCreate created.
		switch(tabIndex) {
		case 1://自サイト検索
		case 2://カテゴリ更新管理
			this.rowSearchItemAdapter.notifyDataSetChanged();//Activity復帰時に表示
			break;
		case 3://お気に入り管理
		case 4://検索履歴
		default:
			this.registerRowItemAdapter.notifyDataSetChanged();//Activity復帰時に表示
			break;
		}
		
        // The banner is started on resume, paused in onPause and stopped in onDestroy.
        if (this.adg != null) {
        	this.adg.start();
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (this.adg != null) {
			this.adg.pause();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.adg != null) {
            this.adg.stop();
        }
	}
	
	@Override
    public void onStart() {
        super.onStart();
    }
}
