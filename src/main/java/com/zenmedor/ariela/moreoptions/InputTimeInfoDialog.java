/*
 * Extends the generic dialog for a date/time input entity by adding date and time picker buttons,
 * each shown only when has_date or has_time is set. A picked value is sent as a set_datetime
 * request with time as "HH:mm:00" and date as "yyyy-MM-dd". The part that was not picked is filled
 * from the entity's current attributes, so an entity with both parts always gets both sent.
 */
package com.zenmedor.ariela.moreoptions;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.requests.ServiceRequest;

public class InputTimeInfoDialog extends GenericInfoDialog{

    private static final String TAG = Utils.makeTAG(InputTimeInfoDialog.class);

    /**
     * super already runs updateView once, and it runs again at the end after the buttons are set
     * up.
     */
    public InputTimeInfoDialog(Context context, Entity entity) {
        super(context, entity);
        boolean hasTime = mEntity.attributes.getBool("has_time");
        boolean hasDate = mEntity.attributes.getBool("has_date");

        Button chooseDateBtn = findViewById(R.id.chooseDateBtn);
        // The picker starts from the year, month and day attributes, with the month lowered by one
        // because DatePickerDialog counts months from zero; the listener adds one back. Passing
        // (-1, -1) as the time sends the entity's current time unchanged.
        if(hasDate) {
            if(chooseDateBtn != null)
                chooseDateBtn.setOnClickListener(view -> new DatePickerDialog(
                        mContext, (datePicker, year, month, day) -> mServiceClient.send(
                        new SetInputDateTimeRequest(mEntity, getInputTime(-1,-1),
                                getInputDate(year, month + 1, day)), null),
                        mEntity.attributes.getInt("year"), mEntity.attributes.getInt("month") - 1,
                        mEntity.attributes.getInt("day")).show());
        } else {
            if(chooseDateBtn != null)
                chooseDateBtn.setVisibility(View.GONE);
        }
        Button chooseTimeBtn = findViewById(R.id.chooseTimeBtn);
        // The time picker uses 24-hour mode, and (-1, -1, -1) as the date keeps the current date
        // attributes.
        if(hasTime) {
            if(chooseTimeBtn != null)
                chooseTimeBtn.setOnClickListener(view -> new TimePickerDialog(
                        mContext, (timePicker, hour, minute) -> mServiceClient.send(
                        new SetInputDateTimeRequest(mEntity, getInputTime(hour, minute),
                                getInputDate(-1,-1,-1)), null),
                        mEntity.attributes.getInt("hour"),
                        mEntity.attributes.getInt("minute"), true).show());
        } else {
            if(chooseTimeBtn != null)
                chooseTimeBtn.setVisibility(View.GONE);
        }
        updateView();
    }

    /**
     * An empty time or date string is left out of the request data, which is how an entity without
     * that part avoids sending it.
     */
    private static class SetInputDateTimeRequest extends ServiceRequest{
        SetInputDateTimeRequest(Entity entity, String time, String date){
            super(entity.getDomain(), "set_datetime", entity.id);
            if(!TextUtils.isEmpty(time))
                data.put("time", time);
            if(!TextUtils.isEmpty(date))
                data.put("date", date);
        }
    }

    /**
     * Treats (-1, -1) as a request for the entity's current hour and minute, and returns "" when
     * the entity has no time. Values below 10 get a leading zero, so 7 and 5 give "07:05:00".
     */
    private String getInputTime(int hour, int minute){
        StringBuilder stringBuilder = new StringBuilder();
        if(hour == -1 && minute == -1){
            if(mEntity.attributes.getBool("has_time")) {
                hour = mEntity.attributes.getInt("hour");
                minute = mEntity.attributes.getInt("minute");
            } else {
                return "";
            }
        }
        if(hour < 10)
            stringBuilder.append("0");
        stringBuilder.append(hour);
        stringBuilder.append(":");
        if(minute < 10)
            stringBuilder.append("0");
        stringBuilder.append(minute);
        stringBuilder.append(":00");
        return stringBuilder.toString();
    }

    /**
     * Treats (-1, -1, -1) as a request for the current date attributes, and returns "" when the
     * entity has no date. The month and day are padded to two digits, so 3 and 9 become "03" and
     * "09", while the year is appended as given.
     */
    private String getInputDate(int year, int month, int day){
        StringBuilder dateString = new StringBuilder();
        if(year == -1 && month == -1 && day == -1){
            if(mEntity.attributes.getBool("has_date")){
                year = mEntity.attributes.getInt("year");
                month = mEntity.attributes.getInt("month");
                day = mEntity.attributes.getInt("day");
            } else {
                return "";
            }
        }
        dateString.append(year).append("-");
        if(month < 10)
            dateString.append("0");
        dateString.append(month).append("-");
        if(day < 10)
            dateString.append("0");
        dateString.append(day);
        return dateString.toString();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_info_dialog_time_input;
    }
}
