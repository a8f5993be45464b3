/*
 * Shows up to three wheels in a bottom dialog and reports the chosen indices. setPicker stores the
 * second- and third-level lists and fills the first wheel. A selection on the first wheel refills
 * the second and then the third, and a selection on the second refills the third; each refill goes
 * through pick, which falls back to an empty list. Without linkage the lower wheels always show
 * the lists at index 0. Both buttons dismiss the dialog, but only submit calls the listener.
 */
package com.valtara.bloomchina.widgets.datedistrictpicker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.widgets.TimePicker.WheelView;
import com.valtara.bloomchina.widgets.datedistrictpicker.bean.ProvinceBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Up to three linked wheels in a dialog at the bottom of the screen. With linkage the second
 * wheel shows the list of the first wheel's choice and the third the list of the first two.
 */
public class OptionsPickerView<T> implements View.OnClickListener {

	public interface OnOptionsSelectListener {
		void onOptionsSelect(int options1, int option2, int options3);
	}

	private final Dialog dialog;
	private final WheelView wheel1;
	private final WheelView wheel2;
	private final WheelView wheel3;
	private final TextView tvTitle;
	/**
	 * Second-level lists are indexed by the first wheel's choice, and third-level lists by the
	 * first choice and then the second. Null hides the matching wheel.
	 */
	private ArrayList<ArrayList<String>> items2;
	private ArrayList<ArrayList<ArrayList<String>>> items3;
	private boolean linkage;
	private OnOptionsSelectListener optionsSelectListener;

	public OptionsPickerView(Context context) {
		View root = LayoutInflater.from(context).inflate(R.layout.pickerview_options, null);
		wheel1 = (WheelView) root.findViewById(R.id.options1);
		wheel2 = (WheelView) root.findViewById(R.id.options2);
		wheel3 = (WheelView) root.findViewById(R.id.options3);
		tvTitle = (TextView) root.findViewById(R.id.tvTitle);
		root.findViewById(R.id.btnCancel).setOnClickListener(this);
		root.findViewById(R.id.btnSubmit).setOnClickListener(this);
		wheel1.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex) {
				fillSecond();
			}
		});
		wheel2.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex) {
				fillThird();
			}
		});
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
	}

	public void setPicker(ArrayList<T> options1Items, ArrayList<ArrayList<String>> options2Items,
			ArrayList<ArrayList<ArrayList<String>>> options3Items, boolean linkage) {
		this.items2 = options2Items;
		this.items3 = options3Items;
		this.linkage = linkage;
		// ProvinceBean items show their picker text; any other item shows String.valueOf, so a
		// null item shows the text null.
		List<String> texts = new ArrayList<String>();
		for (T item : options1Items) {
			texts.add(item instanceof ProvinceBean ? ((ProvinceBean) item).getPickerViewText() : String.valueOf(item));
		}
		wheel1.setItems(texts);
		wheel2.setVisibility(options2Items == null ? View.GONE : View.VISIBLE);
		wheel3.setVisibility(options3Items == null ? View.GONE : View.VISIBLE);
		// The fields are assigned before this call because fillSecond and fillThird read them.
		fillSecond();
	}

	/** Refills the second wheel (and then the third) for the first wheel's choice. */
	private void fillSecond() {
		if (items2 != null) {
			wheel2.setItems(pick(items2, linkage ? wheel1.getSeletedIndex() : 0));
		}
		fillThird();
	}

	private void fillThird() {
		if (items3 != null) {
			// Example with linkage: first choice 2 and second choice 1 give items3.get(2).get(1).
			// If the third-level data for choice 2 holds only one list, pick returns an empty list
			// and the third wheel is emptied.
			List<ArrayList<String>> lists = pick(items3, linkage ? wheel1.getSeletedIndex() : 0);
			wheel3.setItems(pick(lists, linkage ? wheel2.getSeletedIndex() : 0));
		}
	}

	/**
	 * Returns the list at index, or a new empty list when the index is negative or past the end.
	 */
	private static <E> List<E> pick(List<? extends List<E>> lists, int index) {
		return index >= 0 && index < lists.size() ? lists.get(index) : new ArrayList<E>();
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	public void setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
		wheel1.setCyclic(cyclic1);
		wheel2.setCyclic(cyclic2);
		wheel3.setCyclic(cyclic3);
	}

	public void setSelectOptions(int option1, int option2, int option3) {
		wheel1.setSeletion(option1);
		wheel2.setSeletion(option2);
		wheel3.setSeletion(option3);
	}

	public void setOnoptionsSelectListener(OnOptionsSelectListener optionsSelectListener) {
		this.optionsSelectListener = optionsSelectListener;
	}

	public void show() {
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// The dialog closes on either button; only submit reports, and it reads the wheels'
		// current selections.
		dialog.dismiss();
		if (v.getId() == R.id.btnSubmit && optionsSelectListener != null) {
			optionsSelectListener.onOptionsSelect(wheel1.getSeletedIndex(), wheel2.getSeletedIndex(), wheel3.getSeletedIndex());
		}
	}
}
