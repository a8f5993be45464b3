/*
 * Builds a home screen with an auto-advancing news image carousel above a grid of bloom products,
 * both filled from HTTP JSON responses. requestBlooms starts in onAttach and requestSystemNews in
 * onActivityCreated, and pull-to-refresh runs both again. Each news response refills
 * arrayListNews, sets a new pager adapter and indicator dots, measures the dot spacing after
 * layout, and restarts a single-thread scheduler that advances curr every 3 seconds and posts to
 * handler, which turns the pager on the looper thread. Each bloom response refills arrayListBlooms
 * for the grid, and a grid click passes the chosen bloom's fields to a detail screen.
 */
package com.valtara.bloomchina.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.activities.BloomDetailActivity;
import com.valtara.bloomchina.activities.SettingDetailActivity;
import com.valtara.bloomchina.application.BloomChinaApplication;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.models.Bloom;
import com.valtara.bloomchina.models.DetailPhoto;
import com.valtara.bloomchina.models.NewsObject;
import com.valtara.bloomchina.utils.PublicMethod;
import com.valtara.bloomchina.widgets.adapters.HomePageGridAdapter;
import com.valtara.bloomchina.widgets.homepagegridview.HomePageGridView;
import com.valtara.bloomchina.widgets.pulltorefreshview.PullToRefreshBase;
import com.valtara.bloomchina.widgets.pulltorefreshview.PullToRefreshScrollView;
import com.valtara.bloomchina.widgets.sweetalertdialog.SweetAlertDialog;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The grid and the carousel each have their own request, parser and list, so a refresh of one
 * never clears the other's data.
 */
public class HomePageFragment extends Fragment {
    /**
     * Set inside MyPagerAdapter's constructor rather than here, so it stays null until the first
     * news response builds an adapter.
     */
    private DisplayImageOptions mDisplayImageOptions;

    private Context mContext;
    private ImageLoader mImageLoader;
    private LayoutInflater mInflater;

    private PullToRefreshScrollView pullToRefreshScrollview;

    private ViewPager viewPagerTop;
    private LinearLayout llContainer;
    private View mWhiteView;

    private HomePageGridView mGridBlooms;
    private HomePageGridAdapter mGridAdapter;

    /**
     * Pixel distance between the left edges of the first two dots, e.g. 8dp dot plus 8dp margin
     * gives 16dp. It stays 0 until the first measurement, so the white dot does not move before
     * then.
     */
    private int mPointWidth;// 圆点的间距

    private ScheduledExecutorService scheduled;

    /**
     * Both lists are refilled in place by the parsers; the grid adapter and click handlers read
     * these same instances.
     */
    private ArrayList<Bloom> arrayListBlooms = new ArrayList<Bloom>();
    private ArrayList<NewsObject> arrayListNews = new ArrayList<NewsObject>();

    /**
     * One photo URL per news item, in the same order as arrayListNews, so a page index also
     * indexes the news list.
     */
    private String[] detailPhotoUrls;
    /**
     * Index of the carousel page to show next; the scheduler thread writes it and the handler
     * reads it.
     */
    private int curr = 0;


    /**
     * A no-argument Handler uses the looper of the thread that builds the fragment, so the
     * scheduler thread can change the pager here by sending an empty message.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            viewPagerTop.setCurrentItem(curr);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The news request starts here, after the views from onCreateView exist, because its
        // callback uses viewPagerTop and llContainer.
        super.onActivityCreated(savedInstanceState);

        requestSystemNews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept as the application context so later callbacks and intents do not need the activity.
        mContext = getActivity().getApplicationContext();
        mInflater = inflater;

        View rootView = inflater.inflate(R.layout.fragment_homepage, container, false);

        pullToRefreshScrollview = (PullToRefreshScrollView) rootView.findViewById(R.id.pull_refresh_scrollview);
        // A pull reloads both sections; requestBlooms later ends the refresh state, while the news
        // callback does not touch it.
        pullToRefreshScrollview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                requestSystemNews();
                requestBlooms();
            }
        });

        viewPagerTop = (ViewPager) rootView.findViewById(R.id.viewpager_top);
        llContainer = (LinearLayout) rootView.findViewById(R.id.ll_container);
        mWhiteView = rootView.findViewById(R.id.v_guide_white_point);

        // Keeps the white dot over the gray dots in step with the pager's scroll position.
        viewPagerTop.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 当页面滑动的时候,移动白色圆点
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWhiteView.getLayoutParams();
                // Scaled by the fractional page so the dot slides between stops, and +0.5f rounds
                // to nearest. Example: mPointWidth 48, position 1, offset 0.5 gives 48 * 1.5 + 0.5
                // = 72.5, stored as 72.
                params.leftMargin = (int) (mPointWidth * (position + positionOffset) + 0.5f);
                // 更新圆点位置
                mWhiteView.setLayoutParams(params);// 重新给小白点设置布局参数
            }

            @Override
            public void onPageSelected(int arg0) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        mGridBlooms = (HomePageGridView) rootView.findViewById(R.id.grid_homepage_blooms);
        // The adapter is given arrayListBlooms itself, so it shows whatever the parser puts in
        // that list.
        mGridAdapter = new HomePageGridAdapter(getActivity(), mContext, BloomChinaApplication.mImageLoader, arrayListBlooms);
        mGridBlooms.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mGridBlooms.setAdapter(mGridAdapter);
        mGridBlooms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, BloomDetailActivity.class);
                // The grid position is used directly as the list index, so the grid order must
                // match arrayListBlooms.
                Bloom selBloom = arrayListBlooms.get(position);
                intent.putExtra("BloomName", selBloom.getName());
                intent.putExtra("BloomPrice", selBloom.getPrice());
                intent.putExtra("BloomId", selBloom.getId());
                intent.putExtra("introductions", selBloom.getIntroductions());
                // Detail photo objects are reduced to their URLs so they can travel in the intent
                // as a string array.
                String[] detailPaths = new String[selBloom.getDetailPhotos().size()];

                for (int i = 0; i < detailPaths.length; i++) {
                    detailPaths[i] = selBloom.getDetailPhotos().get(i).getUrl();
                }
                intent.putExtra("detailPhotoPaths", detailPaths);
                intent.putExtra("isFavicon", selBloom.isFavicon());
                startActivity(intent);
            }
        });
        return rootView;
    }

    /**
     * Adds size gray 8dp dots, each after the first with an 8dp left margin. Removing old views
     * first keeps repeated news responses from stacking extra dots.
     */
    private void addPoints(int size) {
        llContainer.removeAllViews();

        for (int i = 0; i < size; i++) {

            View point = new View(getActivity());
            point.setBackgroundResource(R.drawable.shape_point_gray);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(PublicMethod.dp2px(getActivity(), 8), PublicMethod.dp2px(
                    getActivity(), 8));

            if (i > 0) {
                params.leftMargin = PublicMethod.dp2px(getActivity(), 8);
            }

            point.setLayoutParams(params);
            llContainer.addView(point);
        }
    }


    // //system内部数据
    private void requestSystemNews() {

        // Requests the news list that feeds the carousel.
        String requestUrl = "http://api.example/1.6/news/get";
        API.genSystemNewsList(requestUrl, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // If the response has no news, or fails to parse before any item, arrayListNews
                // keeps its earlier entries and the carousel is rebuilt from them.
                parseNewsData(responseString);
                detailPhotoUrls = new String[arrayListNews.size()];

                for (int i = 0; i < arrayListNews.size(); i++) {
                    detailPhotoUrls[i] = arrayListNews.get(i).getPhotoUrl();
                }
                MyPagerAdapter adapter = new MyPagerAdapter(detailPhotoUrls, mInflater);
                viewPagerTop.setAdapter(adapter);

                // 跟 adapter 相关的操作,必须在 设置 adapter 方法后面调用
                addPoints(detailPhotoUrls.length);

                // 界面测量完成的监听
                llContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            // 一旦执行这个方法就是代表已经测量完成,一旦测量完成就是执行获取间距
                            @Override
                            public void onGlobalLayout() {
                                // 根据两个小白点获取每两个小白点的距离,获取一次就够
                                if (llContainer.getChildCount() > 1) {
                                    // Example: dots at left 0 and 48 px give mPointWidth 48. With
                                    // fewer than two dots the old value is kept.
                                    mPointWidth = llContainer.getChildAt(1).getLeft()
                                            - llContainer.getChildAt(0).getLeft();
                                }
                                // Removing the listener limits the measurement to the first layout
                                // after this response.
                                llContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        });

                // 停止上一次的轮播任务
                if (scheduled != null) {
                    // Without this each refresh would add another timer and the carousel would
                    // advance several times per period.
                    scheduled.shutdown();
                }
                // 1.创建一个线程池的对象
                scheduled = Executors.newSingleThreadScheduledExecutor();
                // 2.向线程池提交任务
                // 周期性地操作
                // 参数:1.执行什么任务
                // 2.第一次执行的延迟时间
                // 3.每次执行的间隔时间
                // 4.执行的时间单位
                scheduled.scheduleAtFixedRate(new Runnable() {

                    @Override
                    public void run() {
                        // curr is not reset for a new adapter; it continues from the old index and
                        // the modulo keeps it in range.
                        curr++;
                        // Wraps to the first page, e.g. with 4 URLs and curr 3 the increment gives
                        // 4 and 4 % 4 is 0.
                        curr %= detailPhotoUrls.length;
                        handler.sendEmptyMessage(0);
                    }
                }, 3, 3, TimeUnit.SECONDS);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        });
    }

    /**
     * Reads the "object" field as a string and parses it into an array. Each item must have
     * isDeleted, contentURL and photo.url, because the getX calls throw JSONException when a key
     * is missing; the exception is only logged, so the list may be left partly filled.
     */
    private void parseNewsData(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray arrayNews = new JSONArray(jsonObject.getString("object"));

            if (arrayNews.length() != 0) {
                // Cleared only when the new array is non-empty, so an empty response does not
                // blank the carousel.
                arrayListNews.clear();

                for (int i = 0; i < arrayNews.length(); i++) {
                    NewsObject newsObject = new NewsObject();
                    JSONObject objectNews = arrayNews.getJSONObject(i);

                    // isDeleted is stored on each item, but every parsed item is added to the
                    // list.
                    newsObject.setDeleted(objectNews.getBoolean("isDeleted"));
                    newsObject.setContentURL(objectNews.getString("contentURL"));
                    // The photo URL lives in a nested "photo" object.
                    newsObject.setPhotoUrl(objectNews.getJSONObject("photo").getString("url"));
                    arrayListNews.add(newsObject);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the bloom list for the grid, showing a loading dialog unless a pull-to-refresh already
     * shows progress.
     */
    private void requestBlooms() {
        String requestUrl = "http://api.example/1.6/commodity/search";

        SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(getActivity(), "加载中,请稍后");
        // The null check covers the first call from onAttach, which runs before onCreateView
        // assigns the view. During a pull the dialog is hidden at once so only the refresh header
        // shows.
        if (pullToRefreshScrollview != null && pullToRefreshScrollview.isRefreshing()) {
            PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
        }
        API.genBloomList(requestUrl, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                parseJsonData(responseString);
                updateWidget();
                // When a pull was in progress the dialog was hidden at the start, so it is hidden
                // here only for the other case.
                if (pullToRefreshScrollview != null && !pullToRefreshScrollview.isRefreshing()) {
                    PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
                }
                if (pullToRefreshScrollview != null) {
                    // Resets the pull header; this is the only place a successful refresh ends it.
                    pullToRefreshScrollview.onRefreshComplete();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failure hides the dialog whatever the refresh state and leaves arrayListBlooms
                // unchanged.
                PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
                if (pullToRefreshScrollview != null) {
                    pullToRefreshScrollview.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Required per item: name and objectId, whose getString throws when missing. introducePic,
     * detailPhotos, introductions, subname, price and isFavicon are optional with fallbacks.
     */
    private void parseJsonData(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray arrayBlooms = new JSONArray(jsonObject.getString("object"));

            if (arrayBlooms.length() != 0) {
                arrayListBlooms.clear();

                for (int i = 0; i < arrayBlooms.length(); i++) {
                    // Each element is cast to JSONObject, so a non-object entry throws
                    // ClassCastException, which this catch block does not handle.
                    JSONObject objectBloom = (JSONObject) arrayBlooms.get(i);

                    Bloom bloom = new Bloom();
                    bloom.setName(objectBloom.getString("name"));
                    if (objectBloom.has("introducePic")) {
                        bloom.setIntroducePic(objectBloom.getString("introducePic"));
                    }
                    if (objectBloom.has("detailPhotos")) {
                        ArrayList<DetailPhoto> detailPhotos = new ArrayList<DetailPhoto>();
                        JSONArray arrayDetailPhotos = objectBloom.getJSONArray("detailPhotos");
                        for (int j = 0; j < arrayDetailPhotos.length(); j++) {
                            JSONObject objectPhoto = arrayDetailPhotos.getJSONObject(j);
                            DetailPhoto photo = new DetailPhoto();
                            if (objectPhoto.has("name")) {
                                photo.setName(objectPhoto.getString("name"));
                            }
                            // Photo entries without a url are skipped; those with one must also
                            // carry width and height.
                            if (objectPhoto.has("url")) {
                                photo.setUrl(objectPhoto.getString("url"));
                                photo.setWidth(objectPhoto.getString("width"));
                                photo.setHeight(objectPhoto.getString("height"));
                                detailPhotos.add(photo);
                            }
                        }
                        bloom.setDetailPhotos(detailPhotos);
                    }
                    if (objectBloom.has("introductions")) {
                        bloom.setIntroductions(objectBloom.getString("introductions"));
                    }
                    // Stored as the bloom id that the grid click passes on as BloomId.
                    bloom.setId(objectBloom.getString("objectId"));
                    if (objectBloom.has("subname")) {
                        bloom.setSubName(objectBloom.getString("subname"));
                    } else {
                        // An empty string rather than null when subname is absent.
                        bloom.setSubName("");
                    }
                    if (objectBloom.has("price")) {
                        String price = objectBloom.getString("price");
                        // The price string is split before its last two characters and written as
                        // a decimal. For example, "12800" becomes "￥128.00". Fewer than three
                        // digits are padded with leading zeros first, so "0" becomes "￥0.00".
                        while (price.length() < 3) {
                            // Example: "5" becomes "005" and is shown as "￥0.05".
                            price = "0" + price;
                        }
                        bloom.setPrice("￥" + price.substring(0, price.length() - 2) + "."
                                + price.substring(price.length() - 2, price.length()));
                    } else {
                        bloom.setPrice("");
                    }
                    // Defaults to false when the response leaves out isFavicon.
                    boolean isFavicon = false;
                    if (objectBloom.has("isFavicon")) {
                        isFavicon = objectBloom.getBoolean("isFavicon");
                    }
                    bloom.setFavicon(isFavicon);

                    arrayListBlooms.add(bloom);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a fresh adapter on the same list; setAdapter alone already makes the grid redraw.
     */
    private void updateWidget() {
        mGridAdapter = new HomePageGridAdapter(getActivity(), mContext, BloomChinaApplication.mImageLoader, arrayListBlooms);
        mGridBlooms.setAdapter(mGridAdapter);
        mGridAdapter.notifyDataSetChanged();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The bloom request starts while attaching, before the view exists; its success callback
        // uses mGridBlooms, which onCreateView sets.
        requestBlooms();
    }

    @Override
    public void onStop() {
        // Stops the carousel timer while the fragment is not visible. Nothing restarts it on
        // return; only a later news response creates a new one.
        if (scheduled != null) {
            scheduled.shutdown();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (scheduled != null) {
            // A news response that came after onStop may have started a new carousel.
            scheduled.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Inner pager adapter showing one image page per news item; it shares the fragment's image
     * loader, options and lists.
     */
    private class MyPagerAdapter extends PagerAdapter {

        private String[] imgUrls;
        private LayoutInflater inflater;

        public MyPagerAdapter(String[] imgUrls, LayoutInflater inflater) {
            this.imgUrls = imgUrls;
            this.inflater = inflater;
            // Writes the fragment's loader and options fields, which instantiateItem then uses.
            mImageLoader = BloomChinaApplication.mImageLoader;
            // Scales in integer sample steps, decodes to RGB_565 (2 bytes per pixel) and caches in
            // memory and on disk.
            mDisplayImageOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisc(true).build();
        }

        @Override
        public int getCount() {
            return imgUrls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page views returned by instantiateItem are their own keys.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Inflated without a parent and then added to the container below, as the pager
            // adapter contract needs.
            View rootView = inflater.inflate(R.layout.viewpager_item_homepage_top, null);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.img_top_news_item);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            // Loads from the fragment's detailPhotoUrls at this position, which is the same array
            // passed in as imgUrls when the adapter was built.
            mImageLoader.displayImage(detailPhotoUrls[position], imageView, mDisplayImageOptions,
                    new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });


            // The page must be added to the container before it is returned, or the pager shows
            // nothing for it.
            container.addView(rootView);
            rootView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, SettingDetailActivity.class);
                    // position is captured per page, so a tap opens the contentURL of the news
                    // item at the same index in arrayListNews.
                    intent.putExtra("url", arrayListNews.get(position).getContentURL());
                    startActivity(intent);
                }
            });
            return rootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view when the pager drops it from its cached range.
            container.removeView((View) object);
        }
    }
}
