/*
 * TimePickerDialog listener that carries a ride id, a day count, a code and a date. When the user
 * confirms a time, it forwards them to MainActivity.onWeeklyTimeSet together with the picked hour
 * and minute. The carried values are final and set once, so each confirmation on the same listener
 * reports the same ride, days, code and date.
 */
package com.renrerix.miscobros;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.android.tools.r8.annotations.LambdaMethod;
import com.android.tools.r8.annotations.SynthesizedClassV2;

import java.time.LocalDate;

@LambdaMethod(holder = "Lcom/renrerix/miscobros/MainActivity;", method = "onWeeklyTimeSet", proto = "(JILjava/lang/String;Ljava/time/LocalDate;Landroid/widget/TimePicker;II)V")
@SynthesizedClassV2(kind = 28, versionHash = "9c309e1fe0130a519f42d3ae97bdf2a57c6c84ce491b9cd262c375723ff28541", apiLevel = -2)
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda17 implements TimePickerDialog.OnTimeSetListener {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ long ride;
    public final /* synthetic */ int days;
    public final /* synthetic */ String code;
    public final /* synthetic */ LocalDate date;

    /**
     * Captures the values when the dialog is built. Later changes in MainActivity don't reach this
     * listener.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda17(MainActivity activity, long ride, int days, String code, LocalDate date) {
        this.activity = activity;
        this.ride = ride;
        this.days = days;
        this.code = code;
        this.date = date;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // The captured ride, days, code and date come first, then the picker, hourOfDay (0 to 23)
        // and minute, matching the proto in @LambdaMethod.
        this.activity.onWeeklyTimeSet(this.ride, this.days, this.code, this.date, timePicker, hourOfDay, minute);
    }
}
