// Stand-in for the phone's SMS service: under Robolectric SmsManager.divideMessage throws
// "Sms is not supported". This shadow divides a text as a phone would (160 or 153 GSM-7
// characters a part, 70 or 67 otherwise) and keeps Robolectric's recording of sent messages.
package stubs;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class DividingSmsManager extends ShadowSmsManager {
  /** The GSM 03.38 default alphabet, and the extension characters that take two septets. */
  private static final String GSM = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
      + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
  private static final String EXTENSION = "\f^{}\\[~]|€";

  @Implementation
  protected ArrayList<String> divideMessage(String text) {
    boolean gsm = text.chars().allMatch(c -> GSM.indexOf(c) >= 0 || EXTENSION.indexOf(c) >= 0);
    int units = 0;
    for (int index = 0; index < text.length(); index++) {
      units += gsm && EXTENSION.indexOf(text.charAt(index)) >= 0 ? 2 : 1;
    }
    int limit = gsm ? (units <= 160 ? 160 : 153) : (units <= 70 ? 70 : 67);
    ArrayList<String> parts = new ArrayList<>();
    int start = 0;
    int used = 0;
    for (int index = 0; index < text.length(); index++) {
      char c = text.charAt(index);
      // An escaped character or a surrogate pair is never cut in two.
      int need = gsm && EXTENSION.indexOf(c) >= 0 ? 2
          : Character.isHighSurrogate(c) && index + 1 < text.length() ? 2 : 1;
      if (used + need > limit) {
        parts.add(text.substring(start, index));
        start = index;
        used = 0;
      }
      used += need;
      if (need == 2 && !gsm) index++;
    }
    parts.add(text.substring(start));
    return parts;
  }
}
