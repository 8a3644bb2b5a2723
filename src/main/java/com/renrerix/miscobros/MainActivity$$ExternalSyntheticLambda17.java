package com.renrerix.miscobros;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.android.tools.r8.annotations.LambdaMethod;
import com.android.tools.r8.annotations.SynthesizedClassV2;

import java.time.LocalDate;

@LambdaMethod(holder = "Lcom/renrerix/miscobros/MainActivity;", method = "lambda$showWeeklyDays$2", proto = "(JILjava/lang/String;Ljava/time/LocalDate;Landroid/widget/TimePicker;II)V")
@SynthesizedClassV2(kind = 28, versionHash = "9c309e1fe0130a519f42d3ae97bdf2a57c6c84ce491b9cd262c375723ff28541", apiLevel = -2)
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda17 implements TimePickerDialog.OnTimeSetListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ LocalDate f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda17(MainActivity activity, long longValue, int intValue, String text, LocalDate date) {
        this.f$0 = activity;
        this.f$1 = longValue;
        this.f$2 = intValue;
        this.f$3 = text;
        this.f$4 = date;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // The captured f$1 to f$4 come first, then the picker, hourOfDay (0 to 23) and minute,
        // matching the proto in @LambdaMethod.
        this.f$0._lambda$showWeeklyDays$2$com_renrerix_miscobros_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, timePicker, hourOfDay, minute);
    }
}
