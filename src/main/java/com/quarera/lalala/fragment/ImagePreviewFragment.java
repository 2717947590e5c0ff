package com.quarera.lalala.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quarera.lalala.R;
import com.quarera.lalala.imgloader.BitmapLoaderUtil;

/**
 * Only the url constructor sets the image, and keeps its url in the arguments, from which an
 * instance rebuilt by the system through the no-arg constructor reads it.
 */
@SuppressLint("ValidFragment")
public class ImagePreviewFragment extends BaseFragment {

	private static final String TAG = "ImagePreviewFragment";
	private ImageView mIvCurrent = null;// 当前的大图
	private String mImageUrl = null;// 当前图片的地址

	public ImagePreviewFragment() {
		super();
	}
	
	public ImagePreviewFragment(String url) {
		super();
		this.mImageUrl = url;
		Bundle args = new Bundle();
		args.putString("url", url);
		setArguments(args);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate( R.layout.frag_image, null);
		mIvCurrent =  (ImageView) view.findViewById(R.id.scale_pic_item);
		mImageUrl = getArguments().getString("url");
		BitmapLoaderUtil.loadImgPickerThumb( mIvCurrent, mImageUrl, 0, 0,0);
	
		return view;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
