/*
 * Collects card holder, card number, expiry and CVV for a payment, and returns them to the caller
 * inside the extras Bundle it was started with, under keys such as CardNo, CardExp and CardCVV2.
 * When the extras carry a non-empty Token and TokenType, it first sends a signed GET to the
 * payment gateway and fills and locks the form from the saved card in the reply. If that lookup
 * fails, it drops the token so the buyer types a card instead. CardNumberWatcher formats the
 * number into dash-separated groups and sets the brand flags that onSubmit checks. isExpired
 * compares the spinner choice with the current month in a fixed GMT+8 offset. cardArgs is the
 * shared state that every step reads and writes before returnCardData passes it back, while back
 * presses and the Exit button end the activity with RESULT_EXIT instead.
 */
package com.obsaria.sdk.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import res.R;

import payment.query.AppLog;
import payment.query.PaymentQuery;
import payment.query.PaymentUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import validation.CardValidator;

public class CardEntryActivity extends AppCompatActivity {
	private static final String EXIT_TITLE_KEY = "ExitTitle";
	private static final String EXIT_MESSAGE_KEY = "ExitMessage";
	/**
	 * Result code for a buyer who confirms Exit; it is returned with a result Intent carrying
	 * "Buyer cancelled".
	 */
	private static final int RESULT_EXIT = -999;
	private static final int RESULT_SUCCESS = 0;
	/**
	 * Extras copied, in this order, as query parameters of the saved-card lookup.
	 */
	private static final String[] queryKeys = {
			"CustEmail",
			"CustPhone",
			"ServiceID",
			"Token",
			"TokenType"
	};
	/**
	 * Extras fed to computeHash in this order, which differs from queryKeys; this order decides
	 * the hashed string.
	 */
	private static final String[] hashKeys = {
			"ServiceID",
			"CustEmail",
			"CustPhone",
			"Token",
	};
	private ImageView visaLogo;
	private ImageView masterLogo;

	private EditText holderInput;
	private EditText cardNumberInput;
	private EditText cvvInput;

	private Spinner expMonthSpinner;
	private Spinner expYearSpinner;

	private CheckBox ocpCheckbox;

	private Button submitButton;

	private Bundle cardArgs;

	/**
	 * Brand flags, set only by updateCardType; onSubmit rejects an entered number when both are
	 * false.
	 */
	private boolean isVisa;
	private boolean isMastercard;

	/**
	 * True only when both the Token and TokenType extras are non-empty. It is reset to false when
	 * the saved card cannot be fetched, after which the number is typed and checked like any other
	 * card.
	 */
	private boolean hasToken;
	/**
	 * True only for the live gateway; on any other gateway two fixed test numbers skip
	 * CardValidator in CardNumberWatcher.
	 */
	private boolean isProductionUrl;
	/**
	 * When set, the submit button follows the OCP checkbox.
	 */
	private boolean tokenizeRequired;

	private boolean cvvOptional;
	private boolean cardHolderOptional;

	/**
	 * Set by initCurrentDate; currentMonth runs from 1 to 12.
	 */
	private int currentYear;
	private int currentMonth;

	/**
	 * Spinner items with a hint string at index 0, so a selected position of 0 means nothing has
	 * been chosen.
	 */
	private List<String> expMonths;
	private List<String> expYears;

	/**
	 * Created only when hasToken is true; both lookup callbacks dismiss it.
	 */
	private AlertDialog loadingDialog;

	/**
	 * Runs after every edit of the card number field. Its own deletes and inserts on s re-enter
	 * afterTextChanged, and each pass changes s only while the text is not yet in grouped form.
	 */
	public class CardNumberWatcher implements TextWatcher {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			// Only the first character decides the brand. An empty field uses "0", which matches
			// no brand and greys out both logos.
			String cardNumber = s.length() != 0
					? s.length() != 1
					? String.valueOf(s.charAt(0))
					: s.toString()
					: "0";
			updateCardType(cardNumber);
			// Removes a dash whose position plus one is not a multiple of 5 (positions 4, 9, 14
			// and so on are kept), and removes a dash that is the last character, so a trailing
			// dash disappears.
			for (int i = 0; i < s.length(); i++) {
				if ('-' == s.charAt(i)) {
					int k = i + 1;
					if (k % 5 == 0 && k != s.length()) continue;
					s.delete(i, k);
					// re-check the character that moved into this position
					i--;
				}
			}
			// Inserts a dash before the digit at position 4, 9 or 14, so "12345" becomes "1234-5".
			// The split count stops insertion once three dashes exist, so any digits past the 16th
			// stay in the last group.
			for (int i = 4; i < s.length(); i += 5) {
				if (!Character.isDigit(s.charAt(i))) continue;
				int slen = TextUtils.split(s.toString(), String.valueOf('-')).length;
				if (slen <= 3)
					s.insert(i, "-");
			}
			// Once 16 digits and three dashes are present, the digits go through CardValidator,
			// and a failure leaves an error on the field that onSubmit treats as invalid. The
			// check is skipped when a token is used.
			if (!hasToken && s.length() >= 19) {
				String cardNumber1 = s.toString().replaceAll(String.valueOf('-'), "");
				if (isProductionUrl || !(cardNumber1.equals("5555444433332222") || cardNumber1.equals("4444333322221414"))) {
					boolean isValidCard = CardValidator.isValid(cardNumber1);
					if (!isValidCard) {
						cardNumberInput.setError(getResources().getString(R.string.error_card_number));
					}
				}
			}
		}
	}

	/**
	 * set saved card to UI and disable field
	 */
	private void populateSavedCard() {
		holderInput.setText(cardArgs.getString("CardHolder"));
		holderInput.setEnabled(false);
		String cardNo = cardArgs.getString("CardNo");
		// Splits CardNo into groups of four for display, so it needs at least 12 characters, and
		// the last group takes whatever follows.
		if (null != cardNo && cardNo.length() > 0) {
			String cn = String.format("%s-%s-%s-%s",
					cardNo.substring(0, 4),
					cardNo.substring(4, 8),
					cardNo.substring(8, 12),
					cardNo.substring(12));
			cardNumberInput.setText(cn);
			updateCardType(cardArgs.getString("CardType"));
		}
		cardNumberInput.setEnabled(false);
		String cardExp = cardArgs.getString("CardExp");
		// CardExp is in yyyyMM form: "202807" selects month "07" and year "2028".
		if (null != cardExp && cardExp.length() == 6) {
			int indexM = expMonths.indexOf(cardExp.substring(4));
			expMonthSpinner.setSelection(indexM);
			// A saved year that is not in the list, such as one before the current year, is
			// inserted right after the hint at index 1 so it can be selected.
			if (!expYears.contains(cardExp.substring(0, 4))) {
				expYears.add(1, cardExp.substring(0, 4));
			}
			int indexY = expYears.indexOf(cardExp.substring(0, 4));
			expYearSpinner.setSelection(indexY);
		}
		// Hides the checkbox and makes the holder and number fields unfocusable, so with a saved
		// card only the expiry and CVV stay editable.
		ocpCheckbox.setVisibility(View.GONE);
		holderInput.clearFocus();
		cardNumberInput.clearFocus();
		ocpCheckbox.clearFocus();
		holderInput.setFocusable(false);
		cardNumberInput.setFocusable(false);
		ocpCheckbox.setFocusable(false);
	}

	/**
	 * build and return request url string
	 * @param paymentGt the payment gateway string from received parameter
	 * @return the final request url
	 */
	private String buildRequestUrl(String paymentGt) {
		// Unix time in seconds; the same string feeds both the hash and the DateTime parameter, so
		// the two always match.
		long timestamp = System.currentTimeMillis() / 1000L;
		String currentTime = Long.toString(timestamp);
		String hashValue = computeHash(currentTime);

		String url = paymentGt;
		Uri u = Uri.parse(url);
		Uri.Builder builder = u.buildUpon();
		for (String key : queryKeys) {
			builder.appendQueryParameter(key, cardArgs.getString(key));
		}
		builder.appendQueryParameter("TransactionType", "SOPCard");
		builder.appendQueryParameter("DateTime", currentTime);
		String sdkVersion = getApplicationContext().getString(R.string.sdk_version);
		builder.appendQueryParameter("sdk", sdkVersion);
		// HashValue is appended last, after the fixed TransactionType, the DateTime and the SDK
		// version read from resources.
		builder.appendQueryParameter("HashValue", hashValue);

		String request = builder.build().toString();
		return request;
	}

	/**
	 * update the payment type based on card number
	 * @param cardNumber the first digit of the card number e.g. 4 for visa; 2 for master card
	 */
	private void updateCardType(String cardNumber) {
		isVisa = false;
		isMastercard = false;
		// A null value marks the field invalid without touching the logos. The catch absorbs a
		// RuntimeException, such as the one thrown if cardNumberInput is not yet bound.
		if (null == cardNumber) {
			try {
				cardNumberInput.setError("Invalid Card");
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		} else {
			// "4" means Visa, "5" or "2" means Mastercard, and any other first character leaves
			// both flags false with both logos inactive.
			switch (cardNumber.substring(0, 1)) {
				case "4":
					isVisa = true;
					break;
				case "5":
				case "2":
					isMastercard = true;
					break;
				default:
					break;
			}
			visaLogo.setImageResource(isVisa ? R.drawable.visa_active : R.drawable.visa_inactive);
			masterLogo.setImageResource(isMastercard ? R.drawable.master_active : R.drawable.master_inactive);
		}
	}

	/**
	 * fetch the saved card information from api
	 */
	private void fetchCardInfo() {
		// Builds a new request queue on every call. Volley delivers the reply or the error on the
		// main thread, so the callbacks run only after onCreate has returned and the views are
		// bound.
		RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
		// Uses the raw PaymentGateway extra, not the PaymentQuery result that onCreate compares
		// with the live address.
		String url = buildRequestUrl(cardArgs.getString("PaymentGateway"));
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				response -> onCardInfoResponse(response),
				error -> onCardInfoError(error));
		queue.add(stringRequest);
	}

	/**
	 * compute the hash of the password, the customer and token parameters and the request time
	 * @param time the current stamp of request
	 * @return the final hash string
	 */
	private String computeHash(String time) {
		// Concatenates Password, then ServiceID, CustEmail, CustPhone and Token, then the time,
		// with no separators, and hashes the result with PaymentUtils.sha256Hex. StringBuilder
		// appends a missing extra as the text "null".
		StringBuilder paramsValues = new StringBuilder();
		paramsValues.append(cardArgs.getString("Password"));
		for (String key : hashKeys) {
			paramsValues.append(cardArgs.getString(key));
		}
		paramsValues.append(time);
		String hashString = paramsValues.toString();
		return PaymentUtils.sha256Hex(hashString);
	}

	/**
	 * the bind views
	 */
	private void bindViews() {
		visaLogo = findViewById(R.id.visa_logo);
		masterLogo = findViewById(R.id.master_logo);

		// Clears both brand flags and shows both logos as inactive before any digit is typed.
		updateCardType("0");

		holderInput = findViewById(R.id.card_holder);
		// Length caps: 30 for the holder, 22 for the number (up to 19 digits plus three dashes)
		// and 5 for the CVV.
		holderInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});

		cardNumberInput = findViewById(R.id.card_number);
		cardNumberInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});

		cvvInput = findViewById(R.id.cvv);
		cvvInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});

		expMonthSpinner = findViewById(R.id.exp_month);
		// Each spinner must be assigned before its init method sets an adapter on it. initExpYears
		// also needs currentYear from initCurrentDate.
		initExpMonths();

		expYearSpinner = findViewById(R.id.exp_year);
		initExpYears();

		ocpCheckbox = findViewById(R.id.ocp_checkbox);
		// The checkbox starts checked, so when tokenizing is required the submit button starts
		// enabled.
		ocpCheckbox.setChecked(true);

		submitButton = findViewById(R.id.submit_button);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_entry);

		Intent intent = getIntent();
		// This extras Bundle is read for options and written with the card data before it is
		// returned as the result.
		cardArgs = intent.getExtras();
		// Back presses open the exit dialog instead of closing the activity.
		OnBackPressedCallback callback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				showExitDialog();
			}
		};
		getOnBackPressedDispatcher().addCallback(this, callback);

		// hasToken stays false unless both extras are present and non-empty.
		if (null != cardArgs.getString("TokenType") && null != cardArgs.getString("Token")) {
			hasToken = cardArgs.getString("TokenType").length() > 0
					&& cardArgs.getString("Token").length() > 0;
		}

		// The lookup starts before the form is bound; its reply arrives later on the main thread,
		// after bindViews has run.
		if (hasToken) {
			loadingDialog = new AlertDialog.Builder(this).create();
			loadingDialog.setTitle("Loading");
			loadingDialog.setMessage("Fetching card information...");
			loadingDialog.setCancelable(false);
			loadingDialog.show();

			fetchCardInfo();
		}

		tokenizeRequired = cardArgs.getBoolean("TokenizeRequired");

		String paymentGt = PaymentQuery.getInstance(getApplicationContext()).getPaymentGateway(cardArgs);
		// isProductionUrl is true only when the resolved gateway equals this address, ignoring
		// case.
		String liveUrl = "https://securepay.example/ipg/payment.aspx".toLowerCase();
		isProductionUrl = paymentGt.toLowerCase().equalsIgnoreCase(liveUrl);

		// Must run before bindViews, since initExpYears builds the year list from currentYear.
		initCurrentDate();
		bindViews();
		bindListeners();

		// Optional fields are hidden rather than removed; onSubmit skips their checks and leaves
		// their extras unset.
		cvvOptional = cardArgs.getBoolean("CVVOptional");
		if (cvvOptional) {
			cvvInput.setVisibility(View.GONE);
		}
		cardHolderOptional = cardArgs.getBoolean("CardHolderOptional");
		if (cardHolderOptional) {
			holderInput.setVisibility(View.GONE);
		}
	}

	/**
	 * handle api query card response
	 * @param s the response of api
	 */
	private void onCardInfoResponse(String s) {
		try {
			JSONObject json = new JSONObject(s);
			String status = json.getString("ErrStatus");
			// ErrStatus "0" means the saved card was found. Its masked number, expiry, holder and
			// type go into cardArgs, with "V" mapped to "4" and "M" to "2" so updateCardType can
			// read the type as a first digit.
			if (status.equals("0")) {
				String cardNo = json.getString("CardNoMask");
				String cardExp = json.getString("CardExp");
				String cardHolder = json.getString("CardHolder");
				String cardType = json.getString("CardType");
				cardArgs.putString("CardNo", cardNo);
				cardArgs.putString("CardExp", cardExp);
				cardArgs.putString("CardHolder", cardHolder);
				if (cardType.equals("V")) {
					cardArgs.putString("CardType", "4");
				} else if (cardType.equals("M")) {
					cardArgs.putString("CardType", "2");
				}
				populateSavedCard();
			} else {
				// Any other status drops the token, so the buyer types a card and onSubmit
				// validates the number.
				hasToken = false;
				cardArgs.putString("Token", "");
				cardArgs.putString("TokenType", "");
			}
			loadingDialog.dismiss();
		} catch (JSONException ex) {
			// The dialog is closed on a parse failure too, so the form becomes usable.
			loadingDialog.dismiss();
			Log.d("CardEntryActivity", ex.toString());
		}
	}

	/**
	 * handle api query card error
	 * @param error the request error
	 */
	private void onCardInfoError(VolleyError error) {
		// Any network or HTTP failure clears the token to fall back to manual entry, then logs a
		// readable message.
		hasToken = false;
		cardArgs.putString("Token", "");
		cardArgs.putString("TokenType", "");
		loadingDialog.dismiss();
		String errMsg = buildErrorMessage(error);
		Log.e("CardEntryActivity", errMsg);
	}

	/**
	 * bind all the listeners
	 */
	private void bindListeners() {
		cardNumberInput.addTextChangedListener(new CardNumberWatcher());
		// Both spinner listeners behave the same way. While isExpired is true they put an empty
		// error on both selected views, which shows the error icon, and otherwise they clear it
		// with null.
		expMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
				TextView selectedText = (TextView) expYearSpinner.getSelectedView();
				TextView selectedText2 = (TextView) expMonthSpinner.getSelectedView();
				boolean expired = isExpired();
				String errorText = expired ? "" : null;
				selectedText2.setError(errorText);
				selectedText.setError(errorText);
			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		expYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
				TextView selectedText = (TextView) expYearSpinner.getSelectedView();
				TextView selectedText2 = (TextView) expMonthSpinner.getSelectedView();
				boolean expired = isExpired();
				String errorText = expired ? "" : null;
				selectedText2.setError(errorText);
				selectedText.setError(errorText);
			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});
		ocpCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onOcpToggled(buttonView, isChecked));
		submitButton.setOnClickListener(view -> onSubmit(view));
	}

	/**
	 * handle OCP checkbox toggled event
	 * @param view the CheckBox object
	 * @param isChecked true if isChecked
	 */
	private void onOcpToggled(CompoundButton view, boolean isChecked) {
		// The checkbox controls the submit button only when tokenizing is required; onSubmit reads
		// its state either way.
		if (tokenizeRequired) {
			submitButton.setEnabled(isChecked);
		}
	}

	/**
	 * handle submit button click event
	 * @param v the view
	 */
	private void onSubmit(View v) {
		String cardHolder = holderInput.getText().toString();
		String cardNumber = cardNumberInput.getText().toString();
		String cvv = cvvInput.getText().toString();

		// Every check runs even after one fails, so each invalid field shows its own error at
		// once.
		boolean shouldSubmit = true;

		if (!cardHolderOptional && cardHolder.isEmpty()) {
			holderInput.setError(getResources().getString(R.string.error_card_holder));
			shouldSubmit = false;
		}
		// With a token, the number is not checked. Otherwise it needs at least 19 characters (16
		// digits and three dashes), no error left by CardNumberWatcher, and a Visa or Mastercard
		// first digit.
		if (!hasToken && ((cardNumberInput.getError() != null || cardNumber.isEmpty()) || cardNumber.length() < 19 || (!isMastercard && !isVisa))) {
			cardNumberInput.setError(getResources().getString(R.string.error_card_number));
			shouldSubmit = false;
		}
		// Position 0 is the hint, so no month or year has been chosen; the selected view is marked
		// in red.
		if (expMonthSpinner.getSelectedItemPosition() == 0) {
			TextView errorText = (TextView) expMonthSpinner.getSelectedView();
			errorText.setError("");
			int errorColor = Color.RED;
			errorText.setTextColor(errorColor);
			shouldSubmit = false;
		}
		if (expYearSpinner.getSelectedItemPosition() == 0) {
			TextView errorText = (TextView) expYearSpinner.getSelectedView();
			errorText.setError("");
			int errorColor = Color.RED;
			errorText.setTextColor(errorColor);
			shouldSubmit = false;
		}
		// When the field is shown, the CVV needs 3 to 5 characters, and the upper bound comes from
		// the length filter.
		if (!cvvOptional && (cvv.isEmpty() || cvv.length() < 3)) {
			cvvInput.setError(getResources().getString(R.string.error_cvv));
			shouldSubmit = false;
		}
		boolean expired = isExpired();
		if (expired) {
			shouldSubmit = false;
		}

		if (shouldSubmit) {
			// Builds the expiry as year text followed by month text, so "2028" and "07" give
			// "202807", the yyyyMM form that populateSavedCard reads.
			String cardExp = ((TextView) expYearSpinner.getSelectedView()).getText().toString();
			cardExp += ((TextView) expMonthSpinner.getSelectedView()).getText().toString();
			String cn = cardNumber;
			cn = cn.replaceAll("-", "");

			// With a token, CardNo is sent empty and the token extras stay as they are.
			if (hasToken) {
				cardArgs.putString("TokenType", cardArgs.getString("TokenType"));
				cardArgs.putString("Token", cardArgs.getString("Token"));
				cardArgs.putString("CardNo", "");
			} else {
				cardArgs.putString("CardNo", cn);
			}

			if (!cardHolderOptional) {
				cardArgs.putString("CardHolder", cardHolder);
			}
			cardArgs.putString("CardExp", cardExp);
			if (!cvvOptional) {
				cardArgs.putString("CardCVV2", cvv);
			}

			// OCP and PMEntry are added only when the box is checked; an unchecked box leaves
			// whatever the extras already held.
			if (ocpCheckbox.isChecked()) {
				cardArgs.putString("CustOCP", "ON");
				cardArgs.putString("PMEntry", "1");
			}
			returnCardData(cardArgs, this);
		}
	}

	/**
	 * check whether the selected expiry date is before the current month
	 * @return true if expired
	 */
	private boolean isExpired() {
		// Returns false until both a month and a year are chosen. A card is valid through its
		// expiry month, so only an earlier year or month counts as expired.
		int m = expMonthSpinner.getSelectedItemPosition();
		int y = expYearSpinner.getSelectedItemPosition();
		boolean expired = false;
		if (m > 0 && y > 0) {
			// Example: with currentMonth 6, month 05 of the current year counts as expired and 06
			// does not.
			int expMonth = Integer.parseInt(expMonthSpinner.getSelectedItem().toString());
			int expYear = Integer.parseInt(expYearSpinner.getSelectedItem().toString());
			if (currentYear > expYear || (currentYear == expYear && currentMonth > expMonth)) {
				expired = true;
			} else {
				expired = false;
			}
		}

		return expired;
	}

	/**
	 * Takes today's year and month in a fixed GMT+8 offset with no daylight saving rules, whatever
	 * the device zone. Calendar.MONTH counts from zero, hence the +1.
	 */
	private void initCurrentDate() {
		TimeZone tz = TimeZone.getTimeZone("GMT+8");
		if (tz.getRawOffset() != 1000 * 60 * 60 * 8) {
			System.exit(0);
		}
		tz = new SimpleTimeZone(tz.getRawOffset(), tz.getID());
		GregorianCalendar cal = new GregorianCalendar(tz);
		currentYear = cal.get(Calendar.YEAR);
		currentMonth = cal.get(Calendar.MONTH) + 1;
	}

	/**
	 * Ends the activity with RESULT_EXIT and a result Intent carrying "Buyer cancelled".
	 */
	private void onExitConfirmed(DialogInterface dialog, int which) {
		Intent intent = PaymentUtils.createResultIntent(RESULT_EXIT, "Buyer cancelled", "");
		setResult(RESULT_EXIT, intent);
		finish();
	}

	/**
	 * Only logs; the dialog closes by itself and the form stays open.
	 */
	private static void onExitCancelled(DialogInterface dialog, int which) {
		AppLog.log("CardEntryActivity", "onCancel back confirmation : ");
	}

	private void initExpMonths() {

		// Index 0 holds the hint and indices 1 to 12 hold "01" to "12", so a selected position
		// equals the month number.
		expMonths = new ArrayList<>();
		String mString = getString(R.string.hint_month);
		expMonths.add(mString);

		for (int i = 1; i < 13; i++) {
			expMonths.add(String.format(Locale.getDefault(), "%02d", i));
		}
		ArrayAdapter monthAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, expMonths);
		monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		expMonthSpinner.setAdapter(monthAdapter);
	}

	private void initExpYears() {

		// The hint comes first, then 16 years starting at currentYear, so position 1 is the
		// current year.
		expYears = new ArrayList<>();
		String yString = getString(R.string.hint_year);
		expYears.add(yString);

		for (int i = 0; i < 16; i++) {
			expYears.add(String.valueOf(currentYear + i));
		}
		ArrayAdapter yearAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, expYears);
		yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		expYearSpinner.setAdapter(yearAdapter);
	}

	/**
	 * Returns the updated bundle as extras of an Intent addressed to PaymentActivity, with result
	 * code RESULT_SUCCESS, then closes this activity.
	 */
	private void returnCardData(Bundle b, Activity activity) {
		Intent intent = new Intent(activity, com.obsaria.sdk.payment.PaymentActivity.class);
		intent.putExtras(b);
		setResult(RESULT_SUCCESS, intent);
		finish();
	}

	private String buildErrorMessage(VolleyError volleyError) {
		String errorMsg;
		// In Volley, NoConnectionError is a subclass of NetworkError, so it must be tested before
		// the NetworkError branch. The other branches prefix the HTTP status from networkResponse.
		if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
			errorMsg = "Network connection error";
		} else if (volleyError instanceof AuthFailureError) {
			errorMsg = volleyError.networkResponse.statusCode + " : Auth error";
		} else if (volleyError instanceof ServerError) {
			errorMsg = volleyError.networkResponse.statusCode + " : Server Error";
		} else if (volleyError instanceof NetworkError) {
			errorMsg = volleyError.networkResponse.statusCode + " : Network Error";
		} else {
			errorMsg = "Something's went wrong.";
		}
		return errorMsg;
	}

	/**
	 * Shown on every back press. Title and message come from the ExitTitle and ExitMessage extras,
	 * with resource strings used when either is empty.
	 */
	public void showExitDialog() {
		String title = cardArgs.getString(EXIT_TITLE_KEY);
		String message = cardArgs.getString(EXIT_MESSAGE_KEY);

		if (TextUtils.isEmpty(title)) {
			title = getResources().getString(R.string.exit_title);
		}
		if (TextUtils.isEmpty(message)) {
			message = getResources().getString(R.string.exit_message);
		}
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setTitle(title);
		builder1.setMessage(message);
		// Not cancelable, so touching outside or pressing back does not dismiss it; only Exit or
		// Cancel closes it.
		builder1.setCancelable(false);
		builder1.setPositiveButton("Exit", (dialog, which) -> onExitConfirmed(dialog, which));
		builder1.setNegativeButton("Cancel", CardEntryActivity::onExitCancelled);

		AlertDialog dialog = builder1.create();
		dialog.show();
	}
}
