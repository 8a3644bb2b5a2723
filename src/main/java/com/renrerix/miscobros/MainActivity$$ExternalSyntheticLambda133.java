/*
 * Runnable that holds a MainActivity and seven values and, when run, passes them in that order to
 * showScheduleReview. The passenger, ride, days, time, code, date and summary are fixed at
 * construction, so every run() sees the same arguments.
 */
package com.renrerix.miscobros;

import com.android.tools.r8.annotations.LambdaMethod;
import com.android.tools.r8.annotations.SynthesizedClassV2;

import java.time.LocalDate;
import java.time.LocalTime;

@LambdaMethod(holder = "Lcom/renrerix/miscobros/MainActivity;", method = "showScheduleReview", proto = "(Ljava/lang/String;JILjava/time/LocalTime;Ljava/lang/String;Ljava/time/LocalDate;Ljava/lang/String;)V")
@SynthesizedClassV2(kind = 28, versionHash = "9c309e1fe0130a519f42d3ae97bdf2a57c6c84ce491b9cd262c375723ff28541", apiLevel = -2)
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda133 implements Runnable {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ String passenger;
    public final /* synthetic */ long ride;
    public final /* synthetic */ int days;
    public final /* synthetic */ LocalTime time;
    public final /* synthetic */ String code;
    public final /* synthetic */ LocalDate date;
    public final /* synthetic */ String summary;

    /**
     * Only stores the arguments. Nothing runs until run() is called, typically by whatever the
     * Runnable is posted to.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda133(MainActivity activity, String passenger, long ride, int days, LocalTime time, String code, LocalDate date, String summary) {
        this.activity = activity;
        this.passenger = passenger;
        this.ride = ride;
        this.days = days;
        this.time = time;
        this.code = code;
        this.date = date;
        this.summary = summary;
    }

    @Override
    public final void run() {
        // The argument order must match showScheduleReview's parameter order (String, long, int,
        // LocalTime, String, LocalDate, String). Swapping same-typed fields such as passenger and
        // code would compile but pass the wrong values.
        this.activity.showScheduleReview(this.passenger, this.ride, this.days, this.time, this.code, this.date, this.summary);
    }
}
