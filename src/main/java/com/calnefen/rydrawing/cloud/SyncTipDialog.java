/*
 * A two-button cloud tip dialog with a title, a message and a never-remind checkbox, inflated from
 * one layout. initViews finds and stores every view, and each setter, adjustDimensions and
 * isAutoDismiss use those fields, so it must run first. Taps on the two buttons are forwarded to
 * the inherited clickListener, and the checkbox state decides isAutoDismiss.
 */
package com.calnefen.rydrawing.cloud;

import androidx.annotation.NonNull;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class SyncTipDialog extends CloudDialog implements View.OnClickListener {

	private CheckBox neverRemindCheckBox;

	private Button negativeButton;
	private Button positiveButton;
	private TextView titleView;
	private TextView messageView;

	private View buttonLayout;
	private View centerAnchor;

	public SyncTipDialog(@NonNull Context context, DialogInterface.OnClickListener clickListener) {
		super(context, clickListener);
	}

	public SyncTipDialog(@NonNull Context context, int themeResId) {
		super(context, themeResId);
	}

	@Override
	public void setTitle(int titleId) {
		// titleView is assigned only in initView, so this relies on initView having already run.
		titleView.setText(titleId);
	}

	@Override
	protected void initViews(Context context) {
		// Inflated without a parent and set as the content view only at the end, after every view
		// is found and wired.
		View view = getLayoutInflater().inflate(R.layout.note_dialog_sync_tip_layout, null);

		buttonLayout = view.findViewById(R.id.btn_layout);
		centerAnchor = view.findViewById(R.id.center_anchor);
		negativeButton = (Button) view.findViewById(R.id.negativeButton);
		negativeButton.setOnClickListener(this);
		positiveButton = (Button) view.findViewById(R.id.positiveButton);
		positiveButton.setOnClickListener(this);
		positiveButton.setSelected(true);
		titleView = (TextView) view.findViewById(R.id.title);
		messageView = (TextView) view.findViewById(R.id.message);

		neverRemindCheckBox = (CheckBox) view.findViewById(R.id.cb_never_remind);

		// An analytics event fires each time the box becomes unchecked; checking it sends nothing.
		neverRemindCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					MobclickAgent.onEvent(context, "tap_no_notification");
				}
			}
		});
		// When isLanguageSupported is true, both buttons take the european_text_size dimension,
		// applied in pixels as getDimension returns it.
		if (CommonUtils.isLanguageSupported()) {
			final float textSize = getContext().getResources().getDimension(R.dimen.european_text_size);
			negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		setContentView(view);

	}

	/**
	 * Follows the checkbox directly, so ticking never-remind turns auto dismiss on.
	 */
	@Override
	public boolean isAutoDismiss() {
		return neverRemindCheckBox.isChecked();
	}

	/**
	 * The configuration argument is not read; every value comes from getContext().getResources().
	 * sizeMap is cleared between views so each view gets only its own keys, while both buttons
	 * share one map and so get the same width.
	 */
	@Override
	public void adjustDimensions(Configuration configuration) {
		Map<Integer, Integer> sizeMap = new HashMap<>();
		Resources resources = getContext().getResources();
		// map keys: 0 left margin, 1 top margin, 3 bottom margin, 4 width, 5 height
		sizeMap.put(1, R.dimen.note_cloud_tip_message_top_margin);
		LayoutParamsUtils.updateLayoutParams(resources, messageView, sizeMap);
		// Sets horizontal padding only; top and bottom padding are reset to 0.
		int hp = resources.getDimensionPixelSize(R.dimen.note_cloud_tip_message_horizontal_padding);
		messageView.setPadding(hp, 0, hp, 0);

		sizeMap.clear();
		sizeMap.put(0, R.dimen.note_cloud_tip_checkbox_left_margin);
		sizeMap.put(1, R.dimen.note_cloud_tip_checkbox_top_margin);
		LayoutParamsUtils.updateLayoutParams(resources, neverRemindCheckBox, sizeMap);

		// The other sides' padding is reset to 0, and the text size is applied in pixels.
		int lp = resources.getDimensionPixelSize(R.dimen.note_cloud_tip_checkbox_left_padding);
		int s = resources.getDimensionPixelSize(R.dimen.note_cloud_tip_checkbox_text_size);
		neverRemindCheckBox.setPadding(lp, 0, 0, 0);
		neverRemindCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, s);

		sizeMap.clear();
		sizeMap.put(5, R.dimen.cloud_dialog_btn_height);
		sizeMap.put(1, R.dimen.note_cloud_tip_btn_top_margin);
		sizeMap.put(3, R.dimen.note_cloud_tip_btn_bottom_margin);
		LayoutParamsUtils.updateLayoutParams(resources, buttonLayout, sizeMap);

		sizeMap.clear();
		sizeMap.put(4, R.dimen.cloud_dialog_btn_width);
		LayoutParamsUtils.updateLayoutParams(resources, negativeButton, sizeMap);
		LayoutParamsUtils.updateLayoutParams(resources, positiveButton, sizeMap);

		sizeMap.clear();
		sizeMap.put(4, R.dimen.note_cloud_tip_button_anchor_width);
		LayoutParamsUtils.updateLayoutParams(resources, centerAnchor, sizeMap);

	}

	/**
	 * Only shows or hides the never-remind checkbox; GONE also removes its space from the layout.
	 */
	@Override
	public void setLoadingState(boolean visible) {
		neverRemindCheckBox.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sets the never-remind tick, which also drives isAutoDismiss and fires the analytics event
	 * when it clears a ticked box.
	 */
	@Override
	public void setRetryState(boolean checked) {
		neverRemindCheckBox.setChecked(checked);
	}

	@Override
	public void setTipsText(int resId) {
		messageView.setText(resId);
	}

	@Override
	public void setTipsText(String message) {
		messageView.setText(message);
	}

	@Override
	public void setLeftButtonText(int resId) {
		negativeButton.setText(resId);
	}

	@Override
	public void setLeftButtonText(String text) {
		negativeButton.setText(text);
	}

	@Override
	public void setRightButtonText(int resId) {
		positiveButton.setText(resId);
	}

	@Override
	public void setRightButtonText(String text) {
		positiveButton.setText(text);
	}

	@Override
	public void setTitleText(String title) {
		titleView.setText(title);
	}

	/**
	 * Forwards taps to the inherited clickListener as BUTTON_NEGATIVE or BUTTON_POSITIVE, and does
	 * nothing when no listener is set.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.negativeButton) {
			if (clickListener != null) {
				clickListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);

			}
		} else if (v.getId() == R.id.positiveButton) {
			if (clickListener != null) {
				clickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
			}
		}
	}
}
