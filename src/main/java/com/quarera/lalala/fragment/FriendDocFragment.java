/*
 * Shows one friend's docs in a pull-to-refresh list, loading pages from the server and keeping the
 * list in step with the local doc database. onCreateView reads the friend uuid from the arguments,
 * builds the views, requests the first page and registers a content observer, which onDestroyView
 * unregisters. Server callbacks replace or append pages in mDocData, the observer edits, drops or
 * inserts single entries in it, and DocListAdapter renders it. Pull gestures go through
 * GetDataTask, which starts a request and ends the refresh indicator after a fixed pause.
 */
package com.quarera.lalala.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.quarera.lalala.DocDetailActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.adapter.DocViewHolder;
import com.quarera.lalala.data.DocBean;
import com.quarera.lalala.galgame.ActorControl;
import com.quarera.lalala.otaku.BasicRequsestCallback;
import com.quarera.lalala.otaku.OtakuBasic;
import com.quarera.lalala.otaku.OtakuQuery;
import com.quarera.lalala.provider.Acg;
import com.quarera.log.LogUtils;
import com.quarera.view.MoePullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor taking a uuid supplies the friend whose docs are listed and keeps it in the
 * arguments, from which a fragment the system rebuilds through the empty constructor reads it.
 */
@SuppressLint("ValidFragment")
public class FriendDocFragment extends BaseFragment {
	private static final String TAG = "FriendDocFragment";

	private String mFriendUuid;
	private MoePullToRefreshListView mListDocs;
	private DocListAdapter mDocAdapter;
	private ContentObserver mDocObserver;

	private View mContentView;
	private View mRlEmptyView;

	private TextView mTvEmptyInfo;
	private ImageView mIvEmpty;
	private ImageView mIvLeg;

	/**
	 * Backing list shared by the adapter, the server callback and the observer; each change to it
	 * is followed by notifyDataSetChanged.
	 */
	private ArrayList<DocBean> mDocData = new ArrayList<DocBean>();

	public FriendDocFragment(){}

    public FriendDocFragment(String uuid) {
		mFriendUuid = uuid;
		Bundle args = new Bundle();
		args.putString("uuid", uuid);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reading from the arguments rather than the field gives the uuid to a fragment the system
		// recreated through the empty constructor.
		mFriendUuid = getArguments().getString("uuid");
		mContentView = inflater.inflate(R.layout.ac_one_pulltorefresh_list, null);
		initView();
		// Offset 0 asks for the first page, which makes the callback clear the list before filling
		// it.
		requestDocList(0);
		// Runs on every onCreateView and pairs with the unregister in onDestroyView; the observer
		// object is built once and reused.
		registerDbObserver();
		return mContentView;
	}

	private void registerDbObserver() {
		if (mDocObserver == null) {
			// Reacts only to URIs with a "uuid" path segment and treats the last segment as the
			// doc uuid. A doc missing from the database or frozen ("Y") is dropped from the list.
			// A doc of this person not yet listed is put at the top.
			mDocObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange, Uri uri) {
					LogUtils.LOGD(TAG, "doc content uri change = " + selfChange + ", URI = " + uri);
					List<String> paths = uri.getPathSegments();
					if (paths.contains("uuid")) {
						// For a URI whose segments end in "uuid" then "abc", the doc uuid is
						// "abc".
						String uuid = paths.get(paths.size() - 1);
						boolean hasUpdate = false;
						DocBean newDoc = DocBean.readFromDB(getActivity(), uuid);
						DocBean tmp = null;
						for (int i = 0; i < mDocData.size(); i++) {
							DocBean ori = mDocData.get(i);
							if (uuid.equals(ori.uuid)) {
								hasUpdate = true;
								if (newDoc != null && !"Y".equals(newDoc.frozen_status)) {
									// A doc promoted to top moves to index 0; ori itself is
									// removed after the branch.
									if (newDoc.isTopDoc() && !ori.isTopDoc()) {
										mDocData.add(0, newDoc);
									} else if (ori.isTopDoc() && !newDoc.isTopDoc()) {
										// A doc that lost its top state is held in tmp and placed
										// later among the non-top entries.
										tmp = newDoc;
									} else {
										// Inserting at i pushes ori to i+1, so the remove below
										// leaves newDoc at ori's old index.
										mDocData.add(i, newDoc);
									}
									mDocData.remove(ori);
									mDocAdapter.notifyDataSetChanged();
									LogUtils.LOGD(TAG, "update doc " + uuid);
								} else {
									mDocData.remove(ori);
									mDocAdapter.notifyDataSetChanged();
									LogUtils.LOGD(TAG, "delete doc " + uuid);
								}
								// The loop continues past the changed entry only while a demoted
								// doc still needs a place, from the entry moved into its index.
								if (tmp == null){
									break;
								}
								// With the loop's i++, index i is checked again, now holding the
								// entry that followed ori. Example: in [T1, T2, N3] with T2
								// demoted, T2 is removed and N3 at index 1 is checked next.
								i--;
							} else {
								// The demoted doc goes in front of the first non-top entry whose
								// create_time is larger than its own; top entries are passed over.
								if (tmp != null && tmp.create_time < ori.create_time && !ori.isTopDoc()) {
									mDocData.add(i, tmp);
									mDocAdapter.notifyDataSetChanged();
									tmp = null;
									break;
								}
							}
						}
						// No later entry qualified, so the demoted doc goes to the end.
						if (tmp != null) {
							mDocData.add(tmp);
							mDocAdapter.notifyDataSetChanged();
						}
						// A doc absent from the list is shown only when the friend created it; it
						// goes on top and the list scrolls there.
						if (!hasUpdate && newDoc != null && mFriendUuid != null && mFriendUuid.equals(newDoc.creator_id)) {
							mDocData.add(0, newDoc);
							mDocAdapter.notifyDataSetChanged();
							// Posting defers the scroll to a later pass of the message queue,
							// after the data change is taken up.
							mListDocs.post(new Runnable() {
								@Override
								public void run() {
									ListView lv = mListDocs.getRefreshableView();
									lv.setSelection(0);
								}
							});
						}
					}
				}
			};
		}
		getActivity().getContentResolver().registerContentObserver(Acg.Doc.CONTENT_UUID, true, mDocObserver);
	}

	private void initView(){
		mIvLeg = (ImageView) mContentView.findViewById(R.id.iv_loli_leg);
		mIvLeg.setVisibility(View.GONE);

		mListDocs = (MoePullToRefreshListView) mContentView.findViewById(R.id.list);
		// Pull-down reloads from offset 0; pull-up asks for the page after the rows already
		// loaded.
		mListDocs.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetDataTask(true).execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetDataTask(false).execute();
			}
		});

		mListDocs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Going through the parent's adapter rather than mDocData lets a header or footer
				// position give null, which is skipped.
				Object obj = parent.getAdapter().getItem(position);
				if (obj != null) {
					DocBean bean = (DocBean) obj;
					Intent intent = new Intent(getActivity(), DocDetailActivity.class);
					intent.putExtra("uuid", bean.uuid);
					intent.putExtra("not_show_group_pack", false);
					startActivity(intent);
				}
			}
		});

		// Pull-up stays off until a full page arrives.
		mListDocs.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mDocAdapter = new DocListAdapter();
		mListDocs.setAdapter(mDocAdapter);

		mRlEmptyView = mContentView.findViewById(R.id.rl_list_empty_root);
		mTvEmptyInfo = (TextView) mContentView.findViewById(R.id.tv_empty_info);
		mIvEmpty = (ImageView) mContentView.findViewById(R.id.iv_empty_loli);
		mIvEmpty.setImageResource(ActorControl.getCurrentActorEmptyImg(getActivity()));
		// The list shows this view whenever the adapter count is 0.
		mListDocs.setEmptyView(mRlEmptyView);
		mTvEmptyInfo.setText(R.string.a_label_friend_doc_empty);
	}

	/**
	 * index is a row offset: 0 for a refresh, the loaded count for the next page.
	 */
	private void requestDocList(final int index){
		OtakuQuery.requestFriendDocList(getActivity(), mFriendUuid, index, new BasicRequsestCallback() {
            @Override
            public void onSuccess(String userfulData) {
                // Clearing only for offset 0 makes a refresh replace the list while a later page
                // appends.
                if (index == 0){
                    mDocData.clear();
                }
                ArrayList<DocBean> datas = DocBean.readFromJsonList(getActivity(), userfulData);
                mListDocs.onRefreshComplete();
                mDocData.addAll(datas);
				mDocAdapter.notifyDataSetChanged();
				// A full page of OtakuBasic.LENGTH or more means more may exist, so pull-up is
				// enabled; a shorter page turns it off.
				if (datas.size() >= OtakuBasic.LENGTH) {
					mListDocs.setMode(PullToRefreshBase.Mode.BOTH);
				} else {
					mListDocs.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
            }
        });
	}

	private class DocListAdapter extends BaseAdapter{
		private static final int VIEW_TYPE_DOC_OFFICAL = 0;
		private static final int VIEW_TYPE_DOC_NORMAL = 1;

		@Override
		public int getCount() {
			return mDocData == null ? 0 : mDocData.size();
		}

		@Override
		public Object getItem(int position) {
			return mDocData == null ? null : mDocData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are typed by isOfficePrivateDoc, so a recycled view always comes with the
			// layout its type needs.
			int type = getItemViewType(position);
			if (convertView == null){
				if (type == VIEW_TYPE_DOC_OFFICAL){
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_offical_class, parent, false);
					// The holder is read back below through convertView.getTag(), for new and
					// recycled rows alike.
					new DocViewHolder(convertView, com.quarera.lalala.adapter.DocListAdapter.PostStyle.STYLE_OFFICAL_POST, true);
				} else if (type == VIEW_TYPE_DOC_NORMAL){
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_club_class, parent, false);
					new DocViewHolder(convertView, com.quarera.lalala.adapter.DocListAdapter.PostStyle.STYLE_GROUP_POST, true);
				}
			}

			DocViewHolder vh = (DocViewHolder) convertView.getTag();
			// Labels are hidden on every row of this list.
			vh.setNeedShowLabel(false);
			DocBean post = mDocData.get(position);
			vh.loadData(getActivity(), post);
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			// Must match the two values getItemViewType returns, 0 and 1, or view recycling
			// breaks.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			DocBean bean = mDocData.get(position);
			return bean.isOfficePrivateDoc() ? VIEW_TYPE_DOC_OFFICAL : VIEW_TYPE_DOC_NORMAL;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops updates to this list once its view is gone; the next onCreateView registers again.
		getActivity().getContentResolver().unregisterContentObserver(mDocObserver);
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		private boolean mIsPullDown;

		GetDataTask(boolean isPullDown) {
			mIsPullDown = isPullDown;
		}

		@Override
		protected void onPreExecute() {
			// The request starts here on the main thread; the task itself only waits before ending
			// the refresh.
			if (mIsPullDown) {
				requestDocList(0);
			} else {
				requestDocList(mDocAdapter.getCount());
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Delays the refresh-complete callback.
			if (mIsPullDown) {
				try {
					// Both branches wait the same 2000 ms before onPostExecute runs.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}

			} else {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Ends the indicator after the pause even if the response has not arrived; the request
			// callback ends it as well.
			mListDocs.onRefreshComplete();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// mIvEmpty is null until initView runs; on resume the image is set again to whatever
		// getCurrentActorEmptyImg now returns.
		if (mIvEmpty != null)
			mIvEmpty.setImageResource(ActorControl.getCurrentActorEmptyImg(getActivity()));
	}
}
