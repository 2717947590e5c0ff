/*
 * Full-screen pager for previewing a list of FileBean images passed in by intent, starting at a
 * chosen index. onCreate reads the list and start index into fields and finishes at once if the
 * list is empty; only otherwise does it build the views. ImagePagerAdapter makes one page per
 * image, a GifImageView loaded by a GifLoadTask for GIFs or a zoomable ImagePreView for others,
 * and keeps each live page by position. The raw and save buttons act on the pager's current item,
 * and each page change resets the counter, progress bar and raw button through
 * updateViewsOnPageSelected.
 */
package com.quarera.lalala;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarera.lalala.data.FileBean;
import com.quarera.lalala.imgloader.GifLoadTask;
import com.quarera.log.LogUtils;
import com.quarera.utils.BitmapUtils;
import com.quarera.utils.FileUtil;
import com.quarera.utils.ViewUtils;
import com.quarera.view.ImagePreView;
import com.quarera.view.MyViewPager;
import com.quarera.view.scaleimage.ScaleView;
import com.quarera.view.scaleimage.ScaleViewAttacher;

import java.util.ArrayList;
import java.util.HashMap;

import pl.droidsonroids.gif.GifImageView;

public class ImagePreviewActivity extends BaseActivity implements View.OnClickListener {

  private static final String TAG = "ImagePreviewActivity";

  /**
   * Intent extra key whose value must be a parcelable ArrayList of FileBean.
   */
  public static final String EXTRA_KEY_FILEBEAN = "filebean";
  // 第一张预览图的下标
  public static final String EXTRAS_KEY_FIRST_PHTOT_INDEX = "first_image_index";

  // 图片列表
  private ArrayList<FileBean> mImages = null;
  private TextView mTvCount; // 当前位置/总数
  private MyViewPager mViewPager;
  private ImagePagerAdapter mPagerAdapter;
  private View mTvRaw;
  private View mTvSaveToGallery;
  private ProgressBar mPbDownloading;

  /**
   * Defaults to 0 when the extra is absent; it must lie within 0..mTotalCount-1 because
   * updateViewsOnPageSelected indexes mImages with it directly.
   */
  private int mFirstShowIndex = 0;
  /**
   * Set once in initValues; it is the denominator of the page counter and a zero value stops the
   * views from being built.
   */
  private int mTotalCount = 0;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ac_image_preview);
    getSupportActionBar().hide();
    initValues();
    // finish() inside initValues does not end onCreate, so this return keeps initView from
    // indexing an empty mImages.
    if (mTotalCount == 0) {
      return;
    }
    initView();
  }

  /**
   * Copies the intent's list into a fresh list, so mImages is never null afterwards; a missing or
   * empty list leaves mTotalCount at 0.
   */
  private void initValues() {
    mImages = new ArrayList<FileBean>();
    Intent from = getIntent();
    if (from != null) { // 得到列表
      ArrayList<FileBean> fbs = from.getParcelableArrayListExtra(
              EXTRA_KEY_FILEBEAN);
      if (fbs != null && fbs.size() > 0) {
        mImages.addAll(fbs);
      }
      mFirstShowIndex = from.getIntExtra(EXTRAS_KEY_FIRST_PHTOT_INDEX, 0);
      mTotalCount = mImages.size();
    }
    if (mTotalCount == 0) {
      // 如果一张图片都没有，就不预览了
      finish();
    }
  }

  /**
   * The adapter is set before setCurrentItem so the pager has pages to jump to;
   * updateViewsOnPageSelected is called directly because selecting the item that is already
   * current (for example 0) raises no page-selected callback.
   */
  private void initView() {
    mViewPager = (MyViewPager) findViewById(R.id.vp_image_container);
    mTvCount = (TextView) findViewById(R.id.tv_preview_count);
    mTvRaw = findViewById(R.id.tv_raw);
    mTvSaveToGallery = findViewById(R.id.tv_save_to_gallery);
    mPbDownloading = (ProgressBar) findViewById(R.id.pb_raw_downloading);
    mTvRaw.setOnClickListener(this);
    mTvSaveToGallery.setOnClickListener(this);

    mPagerAdapter = new ImagePagerAdapter();

    mViewPager.setAdapter(mPagerAdapter);
    mViewPager.addOnPageChangeListener(mPageListener);
    mViewPager.setCurrentItem(mFirstShowIndex);
    updateViewsOnPageSelected(mFirstShowIndex);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tv_raw:
        downloadRaw();
        break;
      case R.id.tv_save_to_gallery:
        saveToGallery();
        break;
      default:
        break;
    }
  }

  /**
   * Only page selection matters here; the scroll callbacks are left empty.
   */
  private ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {

    @Override
    public void onPageSelected(int position) {
      updateViewsOnPageSelected(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
  };

  /**
   * Pages are built on demand; mViews maps each live position to its page so downloadRaw can reach
   * the current one, and destroyItem drops entries, so positions the pager has released look up as
   * null.
   */
  private class ImagePagerAdapter extends PagerAdapter {

      private HashMap<Integer, View> mViews = new HashMap<Integer, View>();

      public View getViewByPos(int position) {
          return mViews.get(position);
      }

    @Override public Object instantiateItem(ViewGroup container, int position) {
      FileBean fb = mImages.get(position);

      // A tap on any page closes the preview: GIF pages use this plain click listener, still pages
      // use the ScaleView view-tap listener below.
      View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          ImagePreviewActivity.this.finish();
        }
      };

      View view = null ;
      if (fb.isGif()){
        GifImageView giv = new GifImageView(ImagePreviewActivity.this);
        GifLoadTask task = new GifLoadTask(giv, fb, -1f);
        task.execute();
        // MATCH_PARENT on both axes makes the GIF view fill the page.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        ((ViewPager) container).addView(giv, params);
        view = giv ;
        view.setOnClickListener(clickListener);
      }else {
        ImagePreView viewPack = new ImagePreView(ImagePreviewActivity.this);
        ((ViewPager) container).addView(viewPack);
        ScaleView scaleView = viewPack.getImageView();
        // An image whose raw file is already downloaded loads it straight away, using the one
        // shared progress bar, so no raw button is needed for it.
        if (fb.hasDownloadRaw()) {
          fb.loadDocRawIcon(scaleView, mPbDownloading);
        } else {
          fb.loadDocIcon(scaleView);
        }
        scaleView.setOnViewTapListener(new ScaleViewAttacher.OnViewTapListener() {

          @Override
          public void onViewTap(View view, float x, float y) {
            ImagePreviewActivity.this.finish();
          }

        });
        view = viewPack ;
      }
      // Recorded by position so getViewByPos can return it later.
      mViews.put(position, view);
      return view;
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
      // Keeps mViews limited to pages still attached to the pager.
      mViews.remove(position);
    }

    @Override public boolean isViewFromObject(View view, Object obj) {
      // instantiateItem returns the page view itself as the key, so an identity check is enough.
      return view == obj;
    }

    @Override public int getCount() {
      return mImages == null ? 0 : mImages.size();
    }
  }

  /**
   * Acts only when the current page is an ImagePreView; GIF pages and positions missing from
   * mViews (null) are ignored. The progress bar is shown and the raw button hidden before the load
   * starts.
   */
  private void downloadRaw() {
    FileBean mCurrFile = mImages.get(mViewPager.getCurrentItem());
    View view = mPagerAdapter.getViewByPos(mViewPager.getCurrentItem());

    if(view instanceof ImagePreView) {
      ImagePreView ipv = (ImagePreView) view;
      mPbDownloading.setVisibility(View.VISIBLE);
      mTvRaw.setVisibility(View.GONE);
      mCurrFile.loadDocRawIcon(ipv.getImageView(), mPbDownloading);
      LogUtils.LOGD(TAG, "load raw image");
    }

  }

  /**
   * Prefers the raw file and falls back to the normal path; if neither file exists, path stays
   * null and a toast is shown instead of saving.
   */
  private void saveToGallery() {
    FileBean mCurrFile = mImages.get(mViewPager.getCurrentItem());
    if (mCurrFile != null) {
      String path = null;
      if (FileUtil.isExists(mCurrFile.raw_path)) {
        path = mCurrFile.raw_path;
      } else if (FileUtil.isExists(mCurrFile.path)) {
        path = mCurrFile.path;
      }
      if (TextUtils.isEmpty(path)) {
        ViewUtils.showToast(this, R.string.a_msg_save_gallery_page_not_exist);
      } else {
        BitmapUtils.saveToGallery(this, path);
      }
    }
  }

  /**
   * For example position 2 of 5 shows "3/5". The progress bar is hidden on every change, and the
   * raw button appears only for a non-GIF image whose raw file has not been downloaded.
   */
  private void updateViewsOnPageSelected(int position) {
    mTvCount.setVisibility(View.VISIBLE);
    mTvCount.setText(position + 1 + "/" + mTotalCount);
    mPbDownloading.setVisibility(View.GONE);
    FileBean mCurrFile = mImages.get(position);
    if (mCurrFile.isGif()) {
      mTvRaw.setVisibility(View.GONE);
    } else if (mCurrFile.hasDownloadRaw()) {
      mTvRaw.setVisibility(View.GONE);
    } else {
      mTvRaw.setVisibility(View.VISIBLE);
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
  }
}
