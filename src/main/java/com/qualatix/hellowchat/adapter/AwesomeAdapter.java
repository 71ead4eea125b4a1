/*
 * Binds a list of chat messages to chat-bubble rows for a ListView. getView reuses each row's
 * child views through a ViewHolder kept in the row's tag, then rearranges the same avatar and
 * bubble views for each message. Status messages become a plain left-aligned line, own messages a
 * right bubble with the own avatar on the right, and other messages a left bubble with the other
 * party's avatar and a sender name. Avatars load through the shared ImageLoader singleton with
 * memory and disk caching and a 500 ms fade-in.
 */
package com.qualatix.hellowchat.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatix.hellowchat.R;
import com.qualatix.hellowchat.model.Message;
import com.qualatix.hellowchat.views.CircularImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class AwesomeAdapter extends BaseAdapter {
	/**
	 * Formats times on a 12-hour clock with an AM/PM marker, so 13:05 shows as 01:05 followed by
	 * the locale's PM text.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
	private Context mContext;
	private List<Message> mMessages;
	DisplayImageOptions defaultOptions;
	/**
	 * from holds the avatar image location used for own messages, and to holds the one used for
	 * the other party.
	 */
	String from = null;
	String to = null;

	public AwesomeAdapter(Context context, List<Message> m, String from_img,
			String to_img) {
		mContext = context;
		// The caller's list is kept, not copied, so add and any outside change work on the same
		// list.
		mMessages = m;
		defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).displayer(new FadeInBitmapDisplayer(500))
				.build();
		from = from_img;
		to = to_img;
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	/**
	 * Only appends; the ListView redraws after the caller calls notifyDataSetChanged.
	 */
	public void add(Message m) {
		mMessages.add(m);
	}

	@Override
	public Message getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Message message = getItem(position);
		// Rows are inflated once and then recycled, so each branch below resets the views it
		// changes, since a recycled row still looks like the message it last showed.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.sms_row, parent, false);
			holder.avatar = (CircularImageView) convertView
					.findViewById(R.id.avatar);
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.layout);
			holder.msg_layout = (RelativeLayout) convertView
					.findViewById(R.id.message_layout);
			holder.msg_time = (TextView) holder.msg_layout
					.findViewById(R.id.msg_time);
			holder.message = (TextView) holder.msg_layout
					.findViewById(R.id.message_text);
			holder.msg_user = (TextView) holder.msg_layout
					.findViewById(R.id.msg_user);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.message.setText(message.getMessage());
		// The stored time is epoch milliseconds held as a string; a non-numeric value throws
		// NumberFormatException here.
		Date resultdate = new Date(Long.parseLong(message.getTime()));
		holder.msg_time.setText(sdf.format(resultdate));
		// Both params objects are edited in place below and reassigned for chat messages so the
		// views lay out again with the new gravity, margins and rules.
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) holder.msg_time
				.getLayoutParams();
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.layout
				.getLayoutParams();

		
		boolean isMe = message.isMine();
		
		if (message.isStatusMessage()) {
			holder.message.setBackgroundDrawable(null);
			// A recycled row may hold a chat message's bubble, avatar and sender label.
			holder.msg_layout.setBackgroundDrawable(null);
			holder.layout.removeAllViews();
			holder.layout.addView(holder.msg_layout);
			holder.msg_user.setText("");
			lp.gravity = Gravity.LEFT;
			holder.message.setTextColor(mContext.getResources().getColor(
					R.color.textFieldColor));

		} else {
			// Own message: bubble first and avatar second puts the avatar at the right, and the
			// left margin of 100 keeps the bubble away from the left edge.
			if (isMe) {
				holder.msg_layout
						.setBackgroundResource(R.drawable.right_bubble);
				lp.gravity = Gravity.RIGHT;
				lp.leftMargin = 100;
				lp.rightMargin = 0;
				holder.layout.removeAllViews();
				holder.layout.addView(holder.msg_layout);
				holder.layout.addView(holder.avatar);
				holder.msg_time.setGravity(Gravity.LEFT);
				ImageLoader.getInstance().displayImage(from, holder.avatar,
						defaultOptions);
				
				// An anchor of 0 clears a rule, so only one alignment stays active; own rows align
				// the time with the text's left edge and other rows with its right edge.
				rlp.addRule(RelativeLayout.ALIGN_LEFT,R.id.message_text);
				rlp.addRule(RelativeLayout.ALIGN_RIGHT, 0);
				holder.msg_user.setText("You");

			} else {
				holder.msg_layout
						.setBackgroundResource(R.drawable.left_bubble);
				lp.gravity = Gravity.LEFT;
				lp.rightMargin = 100;
				lp.leftMargin = 0;
				holder.layout.removeAllViews();
				holder.layout.addView(holder.avatar);
				holder.layout.addView(holder.msg_layout);
				holder.msg_time.setGravity(Gravity.RIGHT);
				ImageLoader.getInstance().displayImage(to, holder.avatar,
						defaultOptions);
				// Sender name is the part of the JID after the first "_"
				int pos = message.getFrom().indexOf("_");
				// Without a "_" in the sender, msg_user shows the sender's whole name.
				if(pos!=-1)
				holder.msg_user.setText(StringUtils.parseName(message.getFrom()
						.substring(pos + "_".length())));
				else
				holder.msg_user.setText(StringUtils.parseName(message.getFrom()));
				rlp.addRule(RelativeLayout.ALIGN_RIGHT,R.id.message_text);
				rlp.addRule(RelativeLayout.ALIGN_LEFT, 0);
			}
			

			holder.layout.setLayoutParams(lp);
			holder.msg_time.setLayoutParams(rlp);
			holder.message.setTextColor(mContext.getResources().getColor(
					R.color.textColor));
		}

		return convertView;
	}

	/**
	 * Holds the row's child views so findViewById runs only once per inflated row.
	 */
	private static class ViewHolder {
		TextView message;
		TextView msg_time;
		TextView msg_user;
		CircularImageView avatar;
		RelativeLayout msg_layout;
		LinearLayout layout;
	}

}
