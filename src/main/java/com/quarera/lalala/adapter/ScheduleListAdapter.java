/*
 * Shows a schedule as one list whose first row, when any event is recommended, is a grid of
 * recommended events; the other rows are the remaining events. notifyDataSetChanged splits the
 * events passed to setData into the grid list and the row list, then refreshes both adapters.
 * getCount, getItem, getItemViewType and getView all shift row positions by one whenever the grid
 * row exists. Follow and unfollow taps, in grid cells or rows, send a request. On success they
 * update the bean, store it, redraw, and copy the new relation into a linked adapter's event list
 * so both screens agree.
 */
package com.quarera.lalala.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarera.lalala.R;
import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.data.EventBean;
import com.quarera.lalala.device.AppConfig;
import com.quarera.lalala.otaku.ErrorCode;
import com.quarera.lalala.otaku.OtakuCommand;
import com.quarera.lalala.otaku.PgDlgReqHandler;
import com.quarera.utils.DialogUtils;
import com.quarera.utils.StringUtils;
import com.quarera.utils.ViewUtils;

import java.util.ArrayList;

public class ScheduleListAdapter extends BaseAdapter { 

	/**
	 * Used for inflating nothing directly, but for resources, toasts and requests.
	 */
	private Context mActivity;
	/**
	 * Set only when the grid row is inflated in getView; stays null until then, which makes
	 * notifyGvDateSetChange do nothing.
	 */
	private GridView mScheduleGridView;
	/**
	 * Must be set before the grid row is first inflated; getView attaches it only at inflation
	 * time.
	 */
	private AdapterView.OnItemClickListener mGvItemClickListener;
	/**
	 * All events as given to setData; the two lists below are rebuilt from it on every notify.
	 */
	private ArrayList<EventBean> mMyScheduleData = new ArrayList<EventBean>();
	/**
	 * This same list object is handed to the grid adapter in the constructor, so clearing and
	 * refilling it also changes what the grid adapter reads.
	 */
	private ArrayList<EventBean> mScheduleGridViewData = new ArrayList<EventBean>();
	private ArrayList<EventBean> mScheduleListViewData = new ArrayList<EventBean>();
	/**
	 * A second schedule adapter whose event list is kept in step after a follow or unfollow
	 * succeeds here.
	 */
	private ScheduleListAdapter mOtherAdapter;
	
	/**
	 * Row backgrounds, indexed by the position that ScheduleTagFilter.getResPosByType returns for
	 * an event's type name.
	 */
	private int[] mResRoot;
	private int[] mResTag;
	private int[] mColorTagText ;
	private int[] mResAddBtn;
	private String mStrRecommand;
	private SimpleGridViewAdapter mGridViewAdapter;
	
	/**
	 * View type codes; both must stay below getViewTypeCount, which returns 2.
	 */
	public static final int RECOMMAND_TYPE = 0;
	public static final int NORMAL_TYPE = 1;
	
	/**
	 * Resolves the label string and tag colors once, then builds the grid adapter over the shared
	 * recommended list.
	 */
	public ScheduleListAdapter(Context context) {
		mActivity = context;
		mStrRecommand = context.getString(R.string.a_label_recommand);
		
		mResRoot = new int[]{ R.drawable.bg_schedule_red, R.drawable.bg_schedule_yellow,
				R.drawable.bg_schedule_green, R.drawable.bg_schedule_blue,
				R.drawable.bg_schedule_pupper, R.drawable.bg_schedule_blueness,
				R.drawable.bg_schedule_magenta };
		mResTag = new int[] { R.drawable.bg_tag_red, R.drawable.bg_tag_orange,
				R.drawable.bg_tag_springgreen, R.drawable.bg_tag_blue, R.drawable.bg_tag_pupple };
		mColorTagText = new int[]{ mActivity.getResources().getColor(R.color.main_red),
				mActivity.getResources().getColor(R.color.main_orange),
				mActivity.getResources().getColor(R.color.main_springgreen),
				mActivity.getResources().getColor(R.color.main_blue),
				mActivity.getResources().getColor(R.color.main_purple)
				};
		
		mGridViewAdapter = new SimpleGridViewAdapter(mActivity, mScheduleGridViewData);
	}
	
	public void setOnGvItemClickListener(AdapterView.OnItemClickListener listener) {
		mGvItemClickListener = listener;
	}
	
	public void setCombineAdapter(ScheduleListAdapter adapter) {
		mOtherAdapter = adapter;
	}
	
	/**
	 * The list is kept by reference, so later changes to it by the caller show up on the next
	 * notify; null is allowed and yields an empty schedule.
	 */
	public void setData(ArrayList<EventBean> myScheduleData) {
		mMyScheduleData = myScheduleData;
		notifyDataSetChanged();
	}
	
	public ArrayList<EventBean> getEventList() {
		return mMyScheduleData;
	}
	
	public ArrayList<EventBean> getNormalEventList() {
		return mScheduleListViewData;
	}
	
	public ArrayList<EventBean> getRecommandEventList() {
		return mScheduleGridViewData;
	}
	
	/**
	 * Splits the events by isRecommand in their original order. For example, events
	 * A(recommended), B, C(recommended) give grid [A, C] and rows [B, C's neighbours excluded],
	 * that is rows [B].
	 */
	private void allotScheduleData() {
		// Both lists are cleared rather than replaced so the grid adapter keeps pointing at the
		// same object.
		mScheduleGridViewData.clear();
		mScheduleListViewData.clear();
		
		if(mMyScheduleData != null) {
			for(int i = 0; i < mMyScheduleData.size(); i++) {
				EventBean data = mMyScheduleData.get(i);
				if(data.isRecommand()) {
					mScheduleGridViewData.add(data);
				} else {
					mScheduleListViewData.add(data);
				}
			}
		}
	}
	
	/**
	 * Every refresh re-splits the data before the list asks for counts, so counts and views always
	 * match the current split.
	 */
	@Override
	public void notifyDataSetChanged() {
		allotScheduleData();
		notifyGvDateSetChange();
		super.notifyDataSetChanged();
	}

	/**
	 * One extra row holds the whole grid when any event is recommended: 2 recommended and 5 other
	 * events give 6 rows.
	 */
	@Override
	public int getCount() {
		int offset = 0;
		if(mScheduleGridViewData.size() > 0) {
			offset = 1;
		}
		
		return mScheduleListViewData.size() + offset;
	}

	/**
	 * Row 0 returns the entire recommended list instead of one event; with a grid present, row 3
	 * maps to row-list item 2.
	 */
	@Override
	public Object getItem(int position) {
		return mScheduleGridViewData.size() > 0 ? position == 0 ? mScheduleGridViewData : mScheduleListViewData.get(position - 1) 
												: mScheduleListViewData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mScheduleGridViewData.size() > 0 && position == 0 ? RECOMMAND_TYPE : NORMAL_TYPE;
	}

	/**
	 * Pushes the refreshed recommended list into the grid only once the grid view exists and has
	 * cells; before that, getView supplies the data when it binds the grid row.
	 */
	public void notifyGvDateSetChange() {
		if(mScheduleGridView != null && mScheduleGridView.getChildCount() > 0) {
			mGridViewAdapter.setData(mScheduleGridViewData);
		}
	}
	
	/**
	 * Adapter for the cells of the grid row, holding the recommended events.
	 */
	private class SimpleGridViewAdapter extends BaseAdapter {
		private ArrayList<EventBean> mScheduleData = new ArrayList<EventBean>();
		private int mImgViewWidth;
		private int mImgViewHeight;
		private Context mActivity;
		
		public SimpleGridViewAdapter(Context context, ArrayList<EventBean> scheduleData) {
			mActivity = context;
			// Two cells fit across the screen after 25dp of spacing. If dp2px(25) returned 75 on a
			// 1080-pixel screen, the width would be 1005 / 2 = 502. The height keeps a 168:110
			// ratio from the unrounded width, so 502.5 * 110 / 168 gives 329.
			mImgViewWidth = (int) ((AppConfig.SCREEN_WIDTH - AppConfig.dp2px(25)) / 2.0);
			mImgViewHeight = (int) ((AppConfig.SCREEN_WIDTH - AppConfig.dp2px(25)) / 2.0 * 110.0 / 168.0);
			
			mScheduleData = scheduleData;
		}
		
		public void setData(ArrayList<EventBean> scheduleData) {
			mScheduleData = scheduleData;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mScheduleData.size();
		}

		@Override
		public Object getItem(int position) {
			return mScheduleData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridViewHolder holder;
			
			if(convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recommand_single_event, parent, false);
				holder = new GridViewHolder();
				holder.ivRecommand = (ImageView) convertView.findViewById(R.id.iv_command_event);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_command_title);
				holder.tvTags = new TextView[] {
					(TextView) convertView.findViewById(R.id.tv_event_tag1),
					(TextView) convertView.findViewById(R.id.tv_event_tag2),
					(TextView) convertView.findViewById(R.id.tv_event_tag3)
				};
				holder.tvFollow = (TextView) convertView.findViewById(R.id.tv_command_follow);
				
				// The image size is applied once per inflated cell; recycled cells keep it.
				ViewGroup.LayoutParams layoutParams = holder.ivRecommand.getLayoutParams();
				layoutParams.width = mImgViewWidth;
				layoutParams.height = mImgViewHeight;
				holder.ivRecommand.requestLayout();
				
				convertView.setTag(holder);
			} else {
				holder = (GridViewHolder) convertView.getTag();
			}
			
			EventBean data = mScheduleData.get(position);
			int type_color = data.type_color;
			holder.tvTitle.setText(data.title);
			
			// A followed event shows an outlined button in the event's color. Otherwise the button
			// is filled with that color and has white text. mutate keeps the color change from
			// reaching other views that share the drawable.
			if (data.relation == ClubBean.Relation.FOLLOWER.ordinal()) {
				holder.tvFollow.setText(mActivity.getResources().getString(R.string.a_label_followed_schedule));
				holder.tvFollow.setBackgroundResource(R.drawable.shape_round_rect_border);
				GradientDrawable shape = (GradientDrawable) holder.tvFollow.getBackground().mutate();
				shape.setStroke((int) mActivity.getResources().getDimension(R.dimen.border_v_small), type_color);
				holder.tvFollow.setTextColor(type_color);
			} else {
				holder.tvFollow.setText(R.string.a_label_follow_schedule);
				holder.tvFollow.setBackgroundResource(R.drawable.shape_round_rect);
				holder.tvFollow.setTextColor(mActivity.getResources().getColor(R.color.white));
				GradientDrawable shape = (GradientDrawable) holder.tvFollow.getBackground().mutate();
				shape.setColor(type_color);
			}
			// When the icon is null the image is left as is, so a recycled cell can still show the
			// previous event's picture.
			if(data.icon != null) {
				data.icon.loadAvatar(holder.ivRecommand);
			}
			for(int i = 0; i < 3; i++) {
				if(data.tags == null) {
					holder.tvTags[i].setVisibility(View.GONE);
				} else if (i >= data.tags.length || data.tags[i] == null) {
					holder.tvTags[i].setVisibility(View.GONE);
				} else {
					holder.tvTags[i].setVisibility(View.VISIBLE);
					holder.tvTags[i].setText(data.tags[i].name);
				}
			}
			
			// A new listener per bind captures the current position, so a recycled cell never acts
			// on the event it showed before.
			SimpleGridViewListener simpleGridViewListener = new SimpleGridViewListener(position);
			holder.tvFollow.setOnClickListener(simpleGridViewListener);
			return convertView;
		}
		
		private class GridViewHolder{
			public TextView tvTitle;
			public TextView[] tvTags;
			public TextView tvFollow;
			public ImageView ivRecommand;
		}
		
		/**
		 * Handles taps on a cell's follow button by flipping the event's follow state on the
		 * server.
		 */
		class SimpleGridViewListener implements View.OnClickListener {
			private int position;
			
			public SimpleGridViewListener(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				// Only the follow button gets this listener, so this check passes for each tap it
				// receives.
				if(v.getId() == R.id.tv_command_follow) {
					final EventBean bean = mScheduleData.get(position);
					if(bean.relation != ClubBean.Relation.FOLLOWER.ordinal()) {
						// Not yet followed, so send a follow request; the handler runs once the
						// request finishes.
						OtakuCommand.followEventV2(mActivity, bean.uuid, new PgDlgReqHandler(mActivity, null) {
							
							@Override
							public void onSuccess(String userfulData) {
								ViewUtils.showToast(mActivity, R.string.a_msg_follow_event_success);
								// The local bean changes only after the server confirms, then it
								// is written to the database so the state survives a reload.
								bean.relation = ClubBean.Relation.FOLLOWER.ordinal();
								bean.writeToDB(mActivity, false);
								
								notifyDataSetChanged();
								
								// The linked adapter may hold its own copy of the event. It is
								// matched by uuid and given the new relation. If no copy is found,
								// this same bean object is appended so the event appears there.
								if(mOtherAdapter != null) {
									ArrayList<EventBean> eventBean = mOtherAdapter.getEventList();
									boolean contains = false;
									for(int i = 0; i < eventBean.size(); i++) {
										EventBean temp = eventBean.get(i);
										if(temp.uuid.equals(bean.uuid)) {
											temp.relation = ClubBean.Relation.FOLLOWER.ordinal();
											mOtherAdapter.notifyDataSetChanged();
											contains = true;
											break;
										}
									}
									
									if(!contains) {
										eventBean.add(bean);
										mOtherAdapter.notifyDataSetChanged();
									}
								}
							}
							
							@Override
							public void onFail(String errorId) {
								// A generic failure toast appears only when the error code has no
								// message of its own.
								if (!ErrorCode.showErrorMsgByCode(mActivity, errorId)) {
					            	ViewUtils.showToast(mActivity, R.string.a_msg_follow_event_fail);
					            }
							}
						});
					} else {
						// Already followed, so this request unfollows, and success resets the
						// relation to NONE.
						OtakuCommand.cancelFollowEventV2(mActivity, bean.uuid, new PgDlgReqHandler(mActivity, null) {
							
							@Override
							public void onSuccess(String userfulData) {
								bean.relation = ClubBean.Relation.NONE.ordinal();
								bean.writeToDB(mActivity, false);
								
								notifyDataSetChanged();
								
								// Mirrors the follow case: the relation is synced by uuid, or the
								// bean is appended, in the linked adapter.
								if(mOtherAdapter != null) {
									ArrayList<EventBean> eventBean = mOtherAdapter.getEventList();
									boolean contains = false;
									for(int i = 0; i < eventBean.size(); i++) {
										EventBean temp = eventBean.get(i);
										if(temp.uuid.equals(bean.uuid)) {
											temp.relation = ClubBean.Relation.NONE.ordinal();
											mOtherAdapter.notifyDataSetChanged();
											contains = true;
											break;
										}
									}
									if(!contains) {
										eventBean.add(bean);
										mOtherAdapter.notifyDataSetChanged();
									}
								}
							}
							
							@Override
							public void onFail(String errorId) {
								if (!ErrorCode.showErrorMsgByCode(mActivity, errorId)) {
					            	ViewUtils.showToast(mActivity, R.string.a_msg_unfollow_event_fail);
					            }
							}
						});  
					}
				}
			}
		}
	}
	
	/**
	 * Builds one event row and caches its child views in a ViewHolder tag. One shared listener is
	 * attached to the add button; drawLvByTag later tags that button with its event.
	 */
	private View inflateLvWithTag(ViewGroup parent) {
		View convertView = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.item_event, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.eventPanel = convertView.findViewById(R.id.rl_event_pannel);
		holder.timelineRoot= convertView.findViewById(R.id.rl_time_label);
		holder.timelineHead = (TextView) convertView.findViewById(R.id.tv_time_table);
		holder.title = (TextView) convertView.findViewById(R.id.tv_event_title);
		holder.addEvent = convertView.findViewById(R.id.view_add_to_schedule);
		holder.addEvent.setOnClickListener(mAddScheduleListener);
		holder.ivAddEvent = (ImageView) convertView.findViewById(R.id.iv_add_event);
		holder.ivCancelEvent = (ImageView) convertView.findViewById(R.id.iv_cancel_event);
		holder.tvRelation = (TextView) convertView.findViewById(R.id.tv_schedule_relation);
		holder.tags = new TextView[] {
				(TextView) convertView.findViewById(R.id.tv_event_tag1),
				(TextView) convertView.findViewById(R.id.tv_event_tag2),
				(TextView) convertView.findViewById(R.id.tv_event_tag3)
			};
		holder.icon = (ImageView) convertView.findViewById(R.id.iv_event_thumb);
		holder.brief = (TextView) convertView.findViewById(R.id.tv_event_subtitle);
		holder.eventStatus = (TextView) convertView.findViewById(R.id.tv_event_status);
		holder.eventChapter = (TextView) convertView.findViewById(R.id.tv_event_chapter);
		holder.hotSize = (TextView) convertView.findViewById(R.id.tv_hot_size);
		convertView.setTag(holder);
		return convertView;
	}
	
	/**
	 * Shared by every row. The event comes from the tapped view's tag, set in drawLvByTag, so the
	 * listener needs no position.
	 */
	private View.OnClickListener mAddScheduleListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Nothing is sent when the user is not logged in.
			if(DialogUtils.checkLoginAndShowDlg(mActivity)) {
				final EventBean bean = (EventBean) v.getTag();
				// The same follow and unfollow flow as the grid cells, including syncing the
				// linked adapter, with a login check in front.
				if(bean.relation != ClubBean.Relation.FOLLOWER.ordinal()) {
					OtakuCommand.followEventV2(mActivity, bean.uuid, new PgDlgReqHandler(mActivity, null) {
						
						@Override
						public void onSuccess(String userfulData) {
							ViewUtils.showToast(mActivity, R.string.a_msg_follow_event_success);
							bean.relation = ClubBean.Relation.FOLLOWER.ordinal();
							bean.writeToDB(mActivity, false);
							
							notifyDataSetChanged();
							
							// A followed event is added to, or updated in, the linked adapter so
							// it appears there without reloading.
							if(mOtherAdapter != null) {
								ArrayList<EventBean> eventBean = mOtherAdapter.getEventList();
								boolean contains = false;
								for(int i = 0; i < eventBean.size(); i++) {
									EventBean temp = eventBean.get(i);
									if(temp.uuid.equals(bean.uuid)) {
										temp.relation = ClubBean.Relation.FOLLOWER.ordinal();
										mOtherAdapter.notifyDataSetChanged();
										contains = true;
										break;
									}
								}
								if(!contains) {
									eventBean.add(bean);
									mOtherAdapter.notifyDataSetChanged();
								}
							}
						}
						
						@Override
						public void onFail(String errorId) {
							if (!ErrorCode.showErrorMsgByCode(mActivity, errorId)) {
				            	ViewUtils.showToast(mActivity, R.string.a_msg_follow_event_fail);
				            }
						}
					});
				} else {
					OtakuCommand.cancelFollowEventV2(mActivity, bean.uuid, new PgDlgReqHandler(mActivity, null) {
						
						@Override
						public void onSuccess(String userfulData) {
							bean.relation = ClubBean.Relation.NONE.ordinal();
							bean.writeToDB(mActivity, false);
							
							notifyDataSetChanged();
							
							// After unfollowing, the linked adapter's copy is set to NONE, or the
							// bean is appended if that adapter lacks it.
							if(mOtherAdapter != null) {
								ArrayList<EventBean> eventBean = mOtherAdapter.getEventList();
								boolean contains = false;
								for(int i = 0; i < eventBean.size(); i++) {
									EventBean temp = eventBean.get(i);
									if(temp.uuid.equals(bean.uuid)) {
										temp.relation = ClubBean.Relation.NONE.ordinal();
										mOtherAdapter.notifyDataSetChanged();
										contains = true;
										break;
									}
								}
								if(!contains) {
									eventBean.add(bean);
									mOtherAdapter.notifyDataSetChanged();
								}
							}
						}
						
						@Override
						public void onFail(String errorId) {
							if (!ErrorCode.showErrorMsgByCode(mActivity, errorId)) {
				            	ViewUtils.showToast(mActivity, R.string.a_msg_unfollow_event_fail);
				            }
						}
					});
				}
			}
		}
	};
	
	/**
	 * Same rule as in getCount: one leading row is taken by the grid when recommended events
	 * exist.
	 */
	private int getOffset() {
		int offset = 0;
		if(mScheduleGridViewData.size() > 0) {
			offset = 1;
		}
		return offset;
	}
	
	/**
	 * Binds row-list item position - offset into a recycled row. The view must come from
	 * inflateLvWithTag, because it relies on the ViewHolder tag.
	 */
	private void drawLvByTag(int position, View convertView, int offset) {
		int offsetPosition = position - offset;
		EventBean data = mScheduleListViewData.get(offsetPosition);
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// A date header starts each group of events. It is shown on the first row and wherever the
		// start time is later than the previous row's. Starts 10, 10, 20 show a header on rows 0
		// and 2 and hide it on row 1.
		if(offsetPosition == 0) {
			holder.timelineRoot.setVisibility(View.VISIBLE);
			holder.timelineHead.setText(StringUtils.getMyScheduleDateLabel(data.start));
		} else {
			EventBean before = mScheduleListViewData.get(offsetPosition - 1);
			// Row-list events were split off as not recommended, so this branch is the one that
			// sets the header's visibility.
			if(!data.isRecommand()) {
				if (before.start < data.start) {
					holder.timelineRoot.setVisibility(View.VISIBLE);
					holder.timelineHead.setText(StringUtils.getMyScheduleDateLabel(data.start));
				} else {
					holder.timelineRoot.setVisibility(View.GONE);
				}
			}
		}
		
		holder.title.setText(data.title);
		holder.brief.setText(data.brief);
		holder.hotSize.setText(data.hot_size + "");
		// The tags are shown as in the grid: a missing tag hides its slot.
		for(int i = 0; i < 3; i++) {
			if(data.tags == null) {
				holder.tags[i].setVisibility(View.GONE);
			} else if (i >= data.tags.length || data.tags[i] == null) {
				holder.tags[i].setVisibility(View.GONE);
			} else {
				holder.tags[i].setVisibility(View.VISIBLE);
				holder.tags[i].setText(data.tags[i].name);
			}
		}
		// As in the grid, a null icon leaves whatever image the recycled row held.
		if(data.icon != null) {
			data.icon.loadEvent(holder.icon);
		}
		
		// A chapter number of -1 means none. Such events show their start-to-end duration; the
		// others show the chapter count with an ended or updated-to status.
		if(data.chapter_num != -1) {
			holder.eventChapter.setVisibility(View.VISIBLE);
			holder.eventChapter.setText(data.chapter_num + "话");
			if(data.isEnd()) {
				holder.eventStatus.setText(R.string.a_label_end_event);
			} else {
				holder.eventStatus.setText(R.string.a_label_update_to);
			}
		} else {
			holder.eventChapter.setVisibility(View.GONE);
			holder.eventStatus.setText(StringUtils.getEventDuration(data.start, data.end));
		}

		// The index must fall within the seven entries of mResRoot.
		int resPos = ScheduleTagFilter.getResPosByType(data.type_name);
		holder.eventPanel.setBackgroundResource(mResRoot[resPos]);

		// The tag lets mAddScheduleListener find this row's event when the button is tapped.
		holder.addEvent.setTag(data);
		// Followed events offer removal in gray text; the others offer adding in the cyan title
		// color.
		if (data.relation == ClubBean.Relation.FOLLOWER.ordinal()) {
			holder.addEvent.setVisibility(View.VISIBLE);
			holder.ivAddEvent.setVisibility(View.GONE);
			holder.ivCancelEvent.setVisibility(View.VISIBLE);
			holder.tvRelation.setText(R.string.a_label_cancel_from_schedule);
			holder.tvRelation.setTextColor(Color.GRAY);
		} else {
			holder.ivAddEvent.setVisibility(View.VISIBLE);
			holder.ivCancelEvent.setVisibility(View.GONE);
			holder.addEvent.setVisibility(View.VISIBLE);
			holder.tvRelation.setText(R.string.a_label_add_to_schedule);
			holder.tvRelation.setTextColor(mActivity.getResources().getColor(R.color.main_title_cyan));
		}
	}
	
	/**
	 * Inflates by view type when nothing can be recycled, then binds by the same type, so recycled
	 * views are always bound too.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		
		if(convertView == null) {
			switch (viewType) {
			case RECOMMAND_TYPE:
				// The layout's root is itself a GridView. Keeping it in mScheduleGridView lets
				// later refreshes reach the grid through notifyGvDateSetChange.
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_recommand_event, parent, false);
				
				((GridView)convertView).setAdapter(mGridViewAdapter);
				mScheduleGridView = (GridView)convertView;
				if(mGvItemClickListener != null) {
					((GridView)convertView).setOnItemClickListener(mGvItemClickListener);
				}

				break;
			case NORMAL_TYPE:
				convertView = inflateLvWithTag(parent);
				break;
			}
		}
		
		switch (viewType) {
		case RECOMMAND_TYPE:
			// The grid row is rebound with the current recommended list on every call, including
			// when the view is recycled.
			mGridViewAdapter.setData(mScheduleGridViewData);
			break;
		case NORMAL_TYPE:
			int offset = getOffset();
			drawLvByTag(position, convertView, offset);
			break;
		}
		
		return convertView;
	}
	
	/**
	 * Caches a row's child views so recycled rows skip repeated view lookups.
	 */
	private class ViewHolder {
		public View eventPanel;
		public View timelineRoot;
		public TextView timelineHead;
		public TextView title;
		public View addEvent;
		public ImageView ivAddEvent;
		public ImageView ivCancelEvent;
		public TextView tvRelation;
		public TextView[] tags;
		public ImageView icon;
		public TextView brief;
		public TextView eventStatus;
		public TextView eventChapter;
		public TextView hotSize;
	}
}
