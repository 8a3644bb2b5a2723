/*
 * Turns a country button and a text field into a mobile-number entry. The constructor picks a
 * starting region, and listeners then reformat the text with libphonenumber's as-you-type
 * formatter on every edit and validate it. The mutable region is shared state: formatting,
 * validation, international() and the button label all read it, and only the constructor,
 * showStored and the country dialog change it. The formatting flag keeps the text watcher from
 * reacting to format()'s own rewrite. The static helpers work on saved numbers without an
 * instance, to render them for lists or to recover their region.
 */
package com.renrerix.miscobros;

import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

/** Entrada de celular con región y prefijo modificables, formateo al escribir y catálogo de países en español. */
final class ClientPhoneField {
  private final Context context;
  private final Button countryButton;
  private final EditText input;
  private final PhoneNumberUtil numbers = PhoneNumberUtil.getInstance();
  private final Locale spanish = Locale.forLanguageTag("es");
  /**
   * Every assignment either checks membership in getSupportedRegions, picks from that set or falls
   * back to "US", so the value is always a supported two-letter region code.
   */
  private String region;
  /**
   * True only while format() rewrites the Editable, so the afterTextChanged call caused by that
   * rewrite returns early instead of formatting recursively.
   */
  private boolean formatting;

  ClientPhoneField(Context context, Button countryButton, EditText input) {
    this.context = context;
    this.countryButton = countryButton;
    this.input = input;
    this.region = defaultRegion(context, numbers);
    updateButton();
    countryButton.setOnClickListener(view -> selectCountry());

    // Leaving the field counts as an explicit check, so the full international() rule runs and a
    // general error can appear.
    input.setOnFocusChangeListener((view, hasFocus) -> {
      if (!hasFocus) showValidation(true);
    });
    input.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
      @Override public void afterTextChanged(Editable text) {
        if (formatting) return;
        format(text);
        // While typing, validation is non-explicit, so only too-long input is flagged and a
        // half-typed number shows no error.
        showValidation(false);
      }
    });
  }

  /**
   * Parses relative to the device's default region and returns the input unchanged when it can't
   * be parsed or isn't valid. Otherwise it returns the international format, with a flag prefix
   * only when the number maps to a supported region. Non-geographic numbers, whose region code is
   * not in that set, get no flag.
   */
  static String listNumber(Context context, String value) {
    if (value == null || value.trim().isEmpty()) return "";
    PhoneNumberUtil numbers = PhoneNumberUtil.getInstance();
    try {
      Phonenumber.PhoneNumber parsed = numbers.parse(value, defaultRegion(context, numbers));
      if (!numbers.isValidNumber(parsed)) return value;
      String region = numbers.getRegionCodeForNumber(parsed);
      String international = numbers.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
      return region != null && numbers.getSupportedRegions().contains(region)
        ? flag(region) + "  " + international
        : international;
    } catch (NumberParseException invalid) {
      return value;
    }
  }

  static String storedRegion(String value) {
    // Parsing with a null default region needs a leading "+", so anything else returns null
    // without trying.
    if (value == null || !value.startsWith("+")) return null;
    PhoneNumberUtil numbers = PhoneNumberUtil.getInstance();
    try {
      Phonenumber.PhoneNumber parsed = numbers.parse(value, null);
      String region = numbers.getRegionCodeForNumber(parsed);
      return numbers.isValidNumber(parsed) && numbers.getSupportedRegions().contains(region)
        ? region
        : null;
    } catch (NumberParseException invalid) {
      return null;
    }
  }

  private static String defaultRegion(Context context, PhoneNumberUtil numbers) {
    TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
    // The network country ISO comes back in lower case, hence the upper-casing. An empty or
    // unknown value falls back to the locale's country, then to "US".
    String sim = telephony == null ? "" : telephony.getNetworkCountryIso();
    String region = sim == null ? "" : sim.toUpperCase(Locale.ROOT);
    if (!numbers.getSupportedRegions().contains(region)) {
      region = Locale.getDefault().getCountry();
    }
    return numbers.getSupportedRegions().contains(region) ? region : "US";
  }

  void showStored(String value) {
    if (value == null || value.trim().isEmpty()) {
      return;
    }
    try {
      // An empty value leaves the field as it is. Otherwise the number is parsed against the
      // current region.
      Phonenumber.PhoneNumber parsed = numbers.parse(value, region);
      if (!numbers.isValidNumber(parsed)) {
        input.setText(value);
        return;
      }
      String inferred = numbers.getRegionCodeForNumber(parsed);
      if (inferred != null && numbers.getSupportedRegions().contains(inferred)) {
        // The region switches to the number's own before setText, so the text watcher that setText
        // fires formats under the right region.
        region = inferred;
      }
      updateButton();
      input.setText(numbers.format(parsed, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
    } catch (NumberParseException invalid) {
      input.setText(value);
    }
  }

  /**
   * Returns "" for an empty field and the E.164 form for a valid number. It throws when the number
   * is invalid or belongs to another country than the chosen one: with region MX chosen, a valid
   * "+1…" number has country code 1, not 52, and is rejected.
   */
  String international() throws NumberParseException {
    String value = input.getText().toString().trim();
    if (value.isEmpty()) return "";
    Phonenumber.PhoneNumber parsed = numbers.parse(value, region);
    if (!numbers.isValidNumber(parsed)
        || parsed.getCountryCode() != numbers.getCountryCodeForRegion(region)) {
      throw new NumberParseException(NumberParseException.ErrorType.NOT_A_NUMBER, "Número inválido");
    }
    return numbers.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
  }

  private void showValidation(boolean explicit) {
    String value = input.getText().toString().trim();
    // Any old error is cleared first, so a fixed number stops showing its previous message.
    input.setError(null);
    if (value.isEmpty()) {
      return;
    }
    try {
      Phonenumber.PhoneNumber parsed = numbers.parse(value, region);
      PhoneNumberUtil.ValidationResult result = numbers.isPossibleNumberForTypeWithReason(
        parsed, PhoneNumberUtil.PhoneNumberType.UNKNOWN);
      if (result == PhoneNumberUtil.ValidationResult.TOO_LONG) {
        input.setError("Hay demasiados dígitos para " + name(region) + ".");
      } else if (explicit) {
        // The return value is unused. The call is made for its exception, which the catch below
        // turns into the general error.
        international();
      }
    } catch (NumberParseException invalid) {
      // During typing, only a parse failure of type TOO_LONG shows an error. Explicit checks show
      // it for any failure.
      if (explicit || invalid.getErrorType() == NumberParseException.ErrorType.TOO_LONG) {
        input.setError("Escribe un número válido para el país elegido.");
      }
    }
  }

  private void format(Editable text) {
    String before = text.toString();
    // getSelectionStart can be -1 when there is no selection, so it is clamped to 0.
    int cursor = Math.max(0, input.getSelectionStart());
    // Counts the digits and plus signs left of the cursor, because separators added by formatting
    // shift positions while that count stays fixed.
    int digitsBeforeCursor = before.substring(0, Math.min(cursor, before.length()))
      .replaceAll("[^0-9+]", "").length();
    // Feeding every kept character through a fresh formatter leaves the fully formatted text in
    // the last result. No digits gives "", which empties the field.
    String digits = before.replaceAll("[^0-9+]", "");
    AsYouTypeFormatter formatter = numbers.getAsYouTypeFormatter(region);
    String formatted = "";
    for (int index = 0; index < digits.length(); index++) {
      formatted = formatter.inputDigit(digits.charAt(index));
    }
    // Skipping identical text avoids a needless replace and a cursor jump.
    if (formatted.equals(before)) {
      return;
    }
    formatting = true;
    text.replace(0, text.length(), formatted);
    // Walks the formatted text until that many digits have passed. If "5512" with the cursor at 4
    // became "55 12", the walk passes '5','5',' ','1','2' and the cursor lands at 5.
    int nextCursor = 0;
    int remaining = digitsBeforeCursor;
    while (nextCursor < formatted.length() && remaining > 0) {
      char next = formatted.charAt(nextCursor++);
      if (Character.isDigit(next) || next == '+') {
        remaining--;
      }
    }
    input.setSelection(nextCursor);
    formatting = false;
  }

  private void selectCountry() {
    ArrayList<String> regions = new ArrayList<>(numbers.getSupportedRegions());
    // A Spanish Collator keeps accented country names in natural alphabetical order.
    regions.sort(Comparator.comparing(this::name, Collator.getInstance(spanish)));
    String[] options = new String[regions.size()];
    for (int index = 0; index < options.length; index++) {
      String region = regions.get(index);
      options[index] = flag(region) + "   " + name(region)
        + "   +" + numbers.getCountryCodeForRegion(region);
    }
    new AlertDialog.Builder(context)
      .setTitle("País o región")
      .setSingleChoiceItems(options, regions.indexOf(region), (dialog, index) -> {
        region = regions.get(index);
        updateButton();
        // The existing text is reformatted under the new region and checked explicitly, so a
        // mismatch shows at once.
        format(input.getText());
        showValidation(true);
        dialog.dismiss();
      })
      .setNegativeButton("Cancelar", null)
      .show();
  }

  private void updateButton() {
    countryButton.setText(flag(region) + "  +" + numbers.getCountryCodeForRegion(region) + "  ▾");
    countryButton.setContentDescription("Cambiar país. " + name(region)
      + ", prefijo " + numbers.getCountryCodeForRegion(region));
  }

  private String name(String region) {
    // A Locale with an empty language and only this country gives the country's Spanish display
    // name.
    return new Locale("", region).getDisplayCountry(spanish);
  }

  /**
   * Maps each letter A–Z onto the Unicode regional-indicator range. A pair of these renders as the
   * region's flag.
   */
  private static String flag(String region) {
    return new String(new int[] {
      0x1F1E6 + region.charAt(0) - 'A',
      0x1F1E6 + region.charAt(1) - 'A',
    }, 0, 2);
  }
}
