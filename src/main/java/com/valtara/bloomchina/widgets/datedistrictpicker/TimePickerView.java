/*
 * Lets the user pick a date on year, month and day wheels in a bottom dialog and reports it as a
 * Date. Year index 0 is START_YEAR, and month index 0 is January, which matches Calendar's
 * zero-based months. fillDays rebuilds the day wheel whenever the year or month wheel reports a
 * selection. setTime maps a Date onto the three indices and submit maps them back, while cancel
 * only dismisses.
 */
package com.valtara.bloomchina.widgets.datedistrictpicker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.widgets.TimePicker.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Year, month and day wheels in a dialog at the bottom of the screen; the day wheel follows the
 * chosen year and month.
 */
public class TimePickerView implements View.OnClickListener {

	public enum Type {
		YEAR_MONTH_DAY
	}

	public interface OnTimeSelectListener {
		void onTimeSelect(Date date);
	}

	/**
	 * The year wheel runs from START_YEAR to END_YEAR inclusive, 201 entries; an index becomes a
	 * year by adding START_YEAR.
	 */
	private static final int START_YEAR = 1900;
	private static final int END_YEAR = 2100;

	private final Dialog dialog;
	private final WheelView wheelYear;
	private final WheelView wheelMonth;
	private final WheelView wheelDay;
	private final String daySuffix;
	private OnTimeSelectListener timeSelectListener;

	public TimePickerView(Context context, Type type) {
		View root = LayoutInflater.from(context).inflate(R.layout.pickerview_time, null);
		wheelYear = (WheelView) root.findViewById(R.id.year);
		wheelMonth = (WheelView) root.findViewById(R.id.month);
		wheelDay = (WheelView) root.findViewById(R.id.day);
		daySuffix = context.getString(R.string.pickerview_day);
		root.findViewById(R.id.btnCancel).setOnClickListener(this);
		root.findViewById(R.id.btnSubmit).setOnClickListener(this);
		List<String> years = new ArrayList<String>();
		for (int year = START_YEAR; year <= END_YEAR; year++) {
			years.add(year + context.getString(R.string.pickerview_year));
		}
		List<String> months = new ArrayList<String>();
		for (int month = 1; month <= 12; month++) {
			months.add(month + context.getString(R.string.pickerview_month));
		}
		wheelYear.setItems(years);
		wheelMonth.setItems(months);
		// The days are filled once here so the day wheel has items before any selection is made.
		fillDays();
		WheelView.OnWheelViewListener dayFiller = new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex) {
				fillDays();
			}
		};
		wheelYear.setOnWheelViewListener(dayFiller);
		wheelMonth.setOnWheelViewListener(dayFiller);
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
	}

	/** Refills the day wheel with the days of the chosen month, keeping the day where it fits. */
	private void fillDays() {
		// The current day index is read before the items are replaced, and a negative index is
		// treated as 0.
		int day = Math.max(wheelDay.getSeletedIndex(), 0);
		Calendar calendar = Calendar.getInstance();
		// clear() drops the current time fields, so only the chosen year and month, with day 1,
		// define the date. getActualMaximum then gives that month's length: for month index 1 it
		// is 29 in a leap year and 28 otherwise.
		calendar.clear();
		calendar.set(START_YEAR + wheelYear.getSeletedIndex(), wheelMonth.getSeletedIndex(), 1);
		List<String> days = new ArrayList<String>();
		for (int d = 1; d <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
			days.add(d + daySuffix);
		}
		wheelDay.setItems(days);
		wheelDay.setSeletion(day);
	}

	public void setTime(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Year minus START_YEAR, Calendar's zero-based month as is, and day of month minus 1 give
		// the three wheel indices.
		wheelYear.setSeletion(calendar.get(Calendar.YEAR) - START_YEAR);
		wheelMonth.setSeletion(calendar.get(Calendar.MONTH));
		wheelDay.setSeletion(calendar.get(Calendar.DAY_OF_MONTH) - 1);
	}

	public void setCyclic(boolean cyclic) {
		wheelYear.setCyclic(cyclic);
		wheelMonth.setCyclic(cyclic);
		wheelDay.setCyclic(cyclic);
	}

	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelable);
	}

	public void setOnTimeSelectListener(OnTimeSelectListener timeSelectListener) {
		this.timeSelectListener = timeSelectListener;
	}

	public void show() {
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		if (v.getId() == R.id.btnSubmit && timeSelectListener != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.clear();
			// This is the reverse of setTime: year index plus START_YEAR, month index as is, day
			// index plus 1. The cleared fields leave the time at midnight.
			calendar.set(START_YEAR + wheelYear.getSeletedIndex(), wheelMonth.getSeletedIndex(), wheelDay.getSeletedIndex() + 1);
			timeSelectListener.onTimeSelect(calendar.getTime());
		}
	}
}
