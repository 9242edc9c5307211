package atws.shared.activity.booktrader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.control.FormattedPrice;
import app.control.PriceRule;

import atws.shared.R;

/**
 * BookTrader. Price editor: an edit field with the price, and under it one row per price step
 * around that price to pick from. Every edit is parsed through the pricing rules into the value.
 */
public class ApiSession {
	/**
	 * Price rows on each side of the price; the price list is sized for this many rows.
	 */
	public static final int SCALE = 5;

	public interface TextListener {
		void onTextChanged(CharSequence text);
	}

	private final PriceRule pricingRules;
	private final EditText priceView;
	private final LinearLayout rowsView;
	private final String basePrice;
	private final int selectedColor;
	private final double step;
	private double value;
	private TextListener textListener;

	/**
	 * Builds the editor into the price list of the given content view; the step is the price increment at the price.
	 */
	public ApiSession(View contentView, LayoutInflater inflater, PriceRule pricingRules, String basePrice, String formattedPrice, double step, int selectedColor) {
		this((ViewGroup) contentView.findViewById(R.id.price_list), inflater.getContext(), pricingRules, basePrice, formattedPrice, step, selectedColor);
	}

	/**
	 * Builds the editor into the activity's price list; the step is the price increment at the price.
	 */
	public ApiSession(Activity activity, LayoutInflater inflater, PriceRule pricingRules, String basePrice, String formattedPrice, double step, int selectedColor) {
		this((ViewGroup) activity.findViewById(R.id.price_list), activity, pricingRules, basePrice, formattedPrice, step, selectedColor);
	}

	private ApiSession(ViewGroup parent, Context context, PriceRule pricingRules, String basePrice, String formattedPrice, double step, int selectedColor) {
		this.pricingRules = pricingRules;
		this.basePrice = basePrice;
		this.selectedColor = selectedColor;
		this.step = step;
		this.value = pricingRules.parsePrice(formattedPrice).getValue();

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		priceView = new EditText(context);
		priceView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		priceView.setText(formattedPrice);
		panel.addView(priceView);
		rowsView = new LinearLayout(context);
		rowsView.setOrientation(LinearLayout.VERTICAL);
		panel.addView(rowsView);
		parent.removeAllViews();
		parent.addView(panel);

		fillRows();
		priceView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				onPriceText(s);
			}
		});
	}

	public double getValue() {
		return value;
	}

	public void setTextListener(TextListener textListener) {
		this.textListener = textListener;
	}

	/**
	 * Text the rules can't parse leaves the value as it was.
	 */
	private void onPriceText(CharSequence text) {
		FormattedPrice price = pricingRules.parsePrice(text.toString());
		if (price != null) {
			value = price.getValue();
		}
		markSelectedRow();
		if (textListener != null) {
			textListener.onTextChanged(text);
		}
	}

	/**
	 * Rows go from the highest price down, SCALE steps above and below the value; the row of the
	 * base price is bold. A click on a row puts its price into the edit field.
	 */
	private void fillRows() {
		rowsView.removeAllViews();
		for (int i = SCALE; i >= -SCALE; i--) {
			final String text = pricingRules.toFormattedPrice(value + i * step).toString();
			TextView row = new TextView(rowsView.getContext());
			row.setText(text);
			if (text.equals(basePrice)) {
				row.setTypeface(Typeface.DEFAULT_BOLD);
			}
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					priceView.setText(text);
				}
			});
			rowsView.addView(row);
		}
		markSelectedRow();
	}

	private void markSelectedRow() {
		String current = priceView.getText().toString();
		for (int i = 0; i < rowsView.getChildCount(); i++) {
			TextView row = (TextView) rowsView.getChildAt(i);
			row.setBackgroundColor(current.equals(row.getText().toString()) ? selectedColor : 0);
		}
	}
}
