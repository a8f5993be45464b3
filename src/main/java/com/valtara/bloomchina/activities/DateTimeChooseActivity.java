/*
 * Lets the user pick a delivery day and a time slot on two wheels and returns both strings as the
 * activity result. onCreate fills the day list with DAY_COUNT dates starting today and the slot
 * list from TIME_SLOTS, then gives both to WheelView with one padding row above and below. When
 * the commit button is tapped, commit maps each wheel's index back into these lists. It refuses a
 * slot whose end on the chosen day has already passed, and otherwise finishes with RESULT_OK.
 */
package com.valtara.bloomchina.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.base.BaseActivity;
import com.valtara.bloomchina.utils.PublicMethod;
import com.valtara.bloomchina.widgets.TimePicker.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 选择收货时间: a day from today on and a time slot. Returns "DeliveryDate" (yyyy年MM月dd日) and
 * "DeliveryTime" (label(HH:mm-HH:mm)); the slot ending at 21:00 is the evening one, which
 * OrderDetailActivity charges extra for.
 */
public class DateTimeChooseActivity extends BaseActivity {
	/**
	 * Number of days offered, today included: with 30, the last entry is today plus 29 days.
	 */
	private static final int DAY_COUNT = 30;
	/**
	 * commit reads the end time back as the text between "-" and ")", so every slot must keep the
	 * label(HH:mm-HH:mm) shape.
	 */
	private static final String[] TIME_SLOTS = {"上午(09:00-12:00)", "下午(12:00-18:00)", "晚上(18:00-21:00)"};
	private WheelView wheelDay, wheelTime;
	private ArrayList<String> days = new ArrayList<String>();
	private ArrayList<String> slots = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datetime_choose);
		((TextView) findViewById(R.id.txt_page_title)).setText("选择收货时间");
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
		Calendar calendar = Calendar.getInstance();
		// Calendar.add moves across month and year ends, so 31 January is followed by 1 February
		// rather than an invalid day.
		for (int i = 0; i < DAY_COUNT; i++) {
			days.add(dayFormat.format(calendar.getTime()));
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		for (String slot : TIME_SLOTS) {
			slots.add(slot);
		}
		wheelDay = (WheelView) findViewById(R.id.day);
		// An offset of 1 gives one row above and one below the selected row, so the wheel is three
		// rows tall.
		wheelDay.setOffset(1);
		wheelDay.setItems(days);
		wheelTime = (WheelView) findViewById(R.id.wheel_view_time);
		wheelTime.setOffset(1);
		wheelTime.setItems(slots);
		findViewById(R.id.txt_commit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commit();
			}
		});
	}

	private void commit() {
		// getSeletedIndex returns -1 only for an empty list, and both lists are filled before the
		// wheels get them, so these indexes stay in range.
		String deliveryDate = days.get(wheelDay.getSeletedIndex());
		String deliveryTime = slots.get(wheelTime.getSeletedIndex());
		// A slot of today that is already over cannot be delivered in
		String slotEnd = deliveryTime.substring(deliveryTime.indexOf("-") + 1, deliveryTime.indexOf(")"));
		try {
			// The pattern is the day format plus HH:mm, matching the concatenation exactly. Only a
			// slot on today's date can end before now.
			Date end = new SimpleDateFormat("yyyy年MM月dd日HH:mm", Locale.CHINA).parse(deliveryDate + slotEnd);
			if (end.before(new Date())) {
				PublicMethod.showMessage(this, "该时段已过,请重新选择");
				return;
			}
		} catch (ParseException e) {
			// If parsing fails the time check is skipped and the choice is still returned.
			e.printStackTrace();
		}
		// The caller reads these two extras from the result Intent, under exactly these keys.
		Intent data = new Intent();
		data.putExtra("DeliveryDate", deliveryDate);
		data.putExtra("DeliveryTime", deliveryTime);
		setResult(RESULT_OK, data);
		finish();
	}
}
